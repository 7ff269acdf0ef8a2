/*
 * Parses a generic payload. Its first two characters become the code, and the next six semicolon
 * fields are trimmed into fieldF, fieldG, fieldH, fieldB, fieldC and fieldD, in that order. The
 * code starts as "0B" and each parse overwrites it.
 */
package app.message;

public class RawMessage implements Message {
    private String code = "0B";

    public String fieldB = "";
    public String fieldC = "";
    public String fieldD = "";
    public String fieldE = "";

    public String fieldF = "";
    public String fieldG = "";
    public String fieldH = "";

    public RawMessage(String payload) {
        parse(payload);
    }

    public String getCode() {
        return code;
    }

    public void parse(String payload) {
        code = payload.substring(0, 2);
        String[] fields = payload.substring(2).split(";", -1);
        fieldF = fields[0].trim();
        fieldG = fields[1].trim();
        fieldH = fields[2].trim();
        fieldB = fields[3].trim();
        fieldC = fields[4].trim();
        fieldD = fields[5].trim();
    }
}
