/*
 * Parses an "IE" payload into a name, three doubles, a long volume and a double value, read from
 * the semicolon fields after a two-character header. Any exception is caught and its stack trace
 * printed. The fields assigned before the failure keep their new values, and the rest keep their
 * old ones.
 */
package app.message;

import java.util.Arrays;

public class IeMessage implements Message {
    public IeMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double last;
    public double valueB;
    public double valueC;
    public long volume;
    public double value;

    public void parse(String payload) {
        try {
            String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
            name = fields[0];
            last = Double.parseDouble(fields[1]);
            valueB = Double.parseDouble(fields[2]);
            valueC = Double.parseDouble(fields[3]);
            volume = Long.parseLong(fields[4]);
            value = Double.parseDouble(fields[5]);
            Arrays.fill(fields, null);
            fields = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getCode() {
        return "IE";
    }
}
