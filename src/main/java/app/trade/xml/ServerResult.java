/*
 * Plain holder for the code, message and user grade carried by a login reply; fields that are not
 * set stay null.
 */
package app.trade.xml;

public class ServerResult {
    public String code;
    public String message;
    public String userGrade;
    public ServerResult(){

    }
}
