/*
 * Parses a "B+" payload by dropping its first two characters and splitting the rest on semicolons.
 * It stores level, price, volume and count as raw strings, with no number conversion. Fewer than
 * four fields throws ArrayIndexOutOfBoundsException.
 */
package app.message;

public class BPlusMessage implements Message {

    private String level;
    private String price = "";
    private String volume = "";
    private String count = "";

    public BPlusMessage(String payload) {
        parse(payload);
    }

    public void parse(String payload) {
        String[] fields = payload.substring(2).split(";", -1); //exclude header D=2 characters
        level = fields[0];
        price = fields[1];
        volume = fields[2];
        count = fields[3];
    }

    @Override
    public String getCode() {
        return "B+";
    }
}
