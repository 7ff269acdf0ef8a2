/*
 * Parses a "BC" payload by dropping the first four characters and storing the first two semicolon
 * fields as strings.
 */
package app.message;

public class BcMessage implements Message {
    private String msgC = "";
    private String msgD = "";

    public BcMessage(String payload) {
        parse(payload);
    }

    public void parse(String payload) {
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        msgC = fields[0];
        msgD = fields[1];
    }

    @Override
    public String getCode() {
        return "BC";
    }
}
