/*
 * SAX handler that fills an XmlResult from attributes only, so text and end tags are ignored. Each
 * known element's "value" attribute goes to one field. A "result" element starts a fresh object,
 * and the other elements must follow it. "servergrade" is the one case that writes to shared
 * AppSession state.
 */
package app.trade.xml;

import app.auth.AppSession;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ServerXmlHandler extends DefaultHandler
{
    private XmlResult result;

    public ServerXmlHandler() {

    }

    public XmlResult getResult()
    {
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
    {
        switch (localName) {
            case "result":
                result = new XmlResult();
                break;
            case "servername":
                result.serverName = attributes.getValue("value");
                break;
            case "servernamealert":
                result.serverNameAlert = attributes.getValue("value");
                break;
            case "servernameorder":
                result.serverNameOrder = attributes.getValue("value");
                break;
            case "servernameuser":
                result.serverNameUser = attributes.getValue("value");
                break;
            case "servernamed":
                result.serverNamed = attributes.getValue("value");
                break;
            case "servergrade":
                // When brokerId is 4, the grade value fills both serverName and serverNameUser,
                // overwriting any earlier servername; a later servername element overwrites it
                // again. Otherwise the value is stored in AppSession.backupFeeProfile and
                // registered as a host name, and the result is left unchanged.
                if (AppSession.brokerId == 4) {
                    result.serverName = result.serverNameUser = attributes.getValue("value");
                } else {
                    AppSession.backupFeeProfile = attributes.getValue("value");
                    AppSession.addHostName(AppSession.backupFeeProfile);
                }
                break;
            case "session":
                result.session = attributes.getValue("value");
                break;
            case "code":
                result.code = attributes.getValue("value");
                break;
            case "description":
                result.description = attributes.getValue("value");
                break;
        }
    }

    @Override
    public void characters(char[] ac, int i, int j) {
    }

    @Override
    public void endElement(String s, String s1, String s2) {
    }

}
