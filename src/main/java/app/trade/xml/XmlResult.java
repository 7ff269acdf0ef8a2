/*
 * A plain data holder with public mutable fields and no behaviour; each field stays null until
 * something assigns it.
 */
package app.trade.xml;

/**
 * The broker info document: its result code and text, the session and the service addresses.
 */
public class XmlResult {
    public String code;
    public String description;
    public String session;
    public String serverName;
    public String serverNameOrder;
    public String serverNameUser;
    public String serverNameAlert;
    public String serverNamed;
}
