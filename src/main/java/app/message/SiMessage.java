/*
 * Parses an "SI" payload into an index, five doubles and a long timestamp from seven semicolon
 * fields after a two-character header. split drops trailing empty strings and every field is
 * required. An empty last field therefore throws ArrayIndexOutOfBoundsException, and any empty
 * numeric field throws NumberFormatException.
 */
package app.message;

import java.util.Arrays;

public class SiMessage implements Message {

    public SiMessage(String payload) {
        parse(payload);
    }

    public int index = 0;

    public double rateB;
    public double rateC;
    public double rateD;
    public long timestamp;
    public double rateF;
    public double rateG = 0;

    public void parse(String payload) {
        String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
        index = Integer.parseInt(fields[0]);
        rateB = Double.parseDouble(fields[1]);
        rateC = Double.parseDouble(fields[2]);
        rateD = Double.parseDouble(fields[3]);
        timestamp = Long.parseLong(fields[4]);
        rateF = Double.parseDouble(fields[5]);
        rateG = Double.parseDouble(fields[6]);
        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "SI";
    }
}
