/*
 * Makes a new TradeWebService for each call and points it at the address held in
 * AppSession.backupFeeProfile. It parses the XML text the service returns with a namespace-aware
 * SAX parser that feeds LoginXmlHandler, and returns that handler's result. Any service or parse
 * failure is thrown to the caller.
 */
package com.belronia.i2trade.DroidExtra.grade;

import app.auth.AppSession;
import app.auth.TradeWebService;
import app.trade.xml.LoginXmlHandler;
import app.trade.xml.ServerResult;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Asks the grade server that the broker's info document names (servergrade) for the user's grade.
 */
public class GradeFetcher {

    public ServerResult fetchGrade(String userId, String password, String app) throws Exception {
        TradeWebService service = new TradeWebService();
        service.setEndpointUrl(AppSession.backupFeeProfile);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        LoginXmlHandler handler = new LoginXmlHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(service.fetchGrade(userId, password, app))), handler);
        return handler.getResult();
    }
}
