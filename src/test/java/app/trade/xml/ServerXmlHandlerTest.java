/*
 * Parses small server XML documents through ServerXmlHandler and checks the addresses and session
 * it collects. It also checks how AppSession.brokerId changes which address serves as the main
 * server.
 */
package app.trade.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.auth.AppSession;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ServerXmlHandlerTest {

    /**
     * A namespace-aware SAX parser runs the handler over the whole string, and the result is read
     * only after parsing ends.
     */
    private static XmlResult parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        ServerXmlHandler handler = new ServerXmlHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler.getResult();
    }

    @Test
    public void infoDocumentGivesTheServiceAddresses() throws Exception {
        // brokerId is static session state and is set before parsing, because the handler's output
        // depends on it.
        AppSession.brokerId = 1;
        XmlResult result = parse("<info><result/><code value=\"0\"/><servername value=\"http://127.0.0.1:1/svc\"/>"
                + "<servernameorder value=\"http://127.0.0.1:1/order\"/><servernamed value=\"\"/>"
                + "<servergrade value=\"https://grade.test/g\"/><session value=\"S1\"/></info>");

        assertEquals("0", result.code);
        assertEquals("http://127.0.0.1:1/svc", result.serverName);
        assertEquals("http://127.0.0.1:1/order", result.serverNameOrder);
        assertEquals("", result.serverNamed);
        assertEquals("S1", result.session);
        // For broker 1, the grade address goes to AppSession.backupFeeProfile and its host is
        // added to AppSession.hostNames.
        assertEquals("https://grade.test/g", AppSession.backupFeeProfile);
        assertTrue(AppSession.hostNames.contains("grade.test"));
    }

    @Test
    public void gradeServerIsTheMainServerForBrokerFour() throws Exception {
        AppSession.brokerId = 4;
        XmlResult result = parse("<result><servername value=\"a\"/><servergrade value=\"http://g/\"/></result>");
        // For broker 4, the grade address fills both serverName and serverNameUser.
        assertEquals("http://g/", result.serverName);
        assertEquals("http://g/", result.serverNameUser);
    }
}
