package app.message;

import java.util.Arrays;

/**
 * Parsed "IS" payload with twenty-two fields.
 */
public class IsMessage implements Message {
    public IsMessage() {
    }

    public IsMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double valueA = 0;
    public double valueB = 0;
    public int count = 0;
    public double valueC = 0;
    public int countA = 0;
    public double valueD = 0;
    public long timeA = 0;
    public long timeB = 0;
    public long timeC = 0;
    public int countB = 0;
    public int countC = 0;
    public int countD = 0;
    public double valueE = 0;
    public long timeD = 0;
    public double valueF = 0;
    public long timeE = 0;
    public double valueG = 0;
    public long timeF = 0;
    public double valueH = 0;
    public long timeG = 0;
    public double valueI = 0;

    public void parse(String payload) {
        // Any failure is silently ignored, leaving earlier fields updated and later ones at their
        // previous values.
        try {
            String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
            name = fields[0];
            valueA = Double.parseDouble(fields[1]);
            valueB = Double.parseDouble(fields[2]);
            valueC = Double.parseDouble(fields[3]);
            countA = Integer.parseInt(fields[4]);
            valueD = Double.parseDouble(fields[5]);
            // This time is read as a double and rounded, so "12.6" becomes 13.
            timeA = Math.round(Double.parseDouble(fields[6]));
            timeB = Long.parseLong(fields[7]);
            timeC = Long.parseLong(fields[8]);
            countB = Integer.parseInt(fields[9]);
            countC = Integer.parseInt(fields[10]);
            countD = Integer.parseInt(fields[11]);
            valueE = Double.parseDouble(fields[12]);
            timeD = Long.parseLong(fields[13]);
            valueF = Double.parseDouble(fields[14]);
            timeE = Long.parseLong(fields[15]);
            valueG = Double.parseDouble(fields[16]);
            timeF = Long.parseLong(fields[17]);
            valueH = Double.parseDouble(fields[18]);
            timeG = Long.parseLong(fields[19]);
            valueI = Double.parseDouble(fields[20]);
            // count comes from the last field even though it is declared near the top.
            count = Integer.parseInt(fields[21]);
            Arrays.fill(fields, null);
            fields = null;
        } catch (Exception e) {
            //squelch
        }
    }

    @Override
    public String getCode() {
        return "IS";
    }
}
