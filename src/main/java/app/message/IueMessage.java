/*
 * Parses an "IUE" payload into a name, six doubles and a trailing tag, read from the semicolon
 * fields after a four-character header. The doubles go straight to Double.parseDouble. An empty or
 * comma-grouped field therefore throws NumberFormatException out of the constructor.
 */
package app.message;

public class IueMessage implements Message {
    public IueMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double valueA = 0;
    public double valueB = 0;
    public double valueC = 0;
    public double valueD = 0;
    public double valueE = 0;
    public double valueF = 0;
    public String tag;

    public void parse(String payload) {
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        valueA = Double.parseDouble(fields[1]);
        valueB = Double.parseDouble(fields[2]);
        valueC = Double.parseDouble(fields[3]);
        valueD = Double.parseDouble(fields[4]);
        valueE = Double.parseDouble(fields[5]);
        valueF = Double.parseDouble(fields[6]);
        tag = fields[7];
    }

    @Override
    public String getCode() {
        return "IUE";
    }
}
