package app.message;

import java.util.Arrays;

/**
 * Parsed "LO" payload with ten fields.
 */
public class OddLotMessage implements Message {


    public OddLotMessage(String payload) {
        parse(payload);
    }

    public int count = 0;
    public double scale = 0;
    public long timeA = 0;
    public int countB = 0;
    public long timeB = 0;
    public double valueA = 0;
    public String label = "";
    public double valueB = 0;
    public double valueC = 0;
    public String note = "";

    public void parse(String payload) {
        // Trailing empty fields are kept, so an empty note is still read as fields[9].
        String[] fields = payload.substring(2).split(";", -1); //exclude header D=2 characters
        count = Integer.parseInt(fields[0]);
        scale = Double.parseDouble(fields[1]);
        timeA = Long.parseLong(fields[2]);
        countB = Integer.parseInt(fields[3]);
        timeB = Long.parseLong(fields[4]);
        valueA = Double.parseDouble(fields[5]);
        label = fields[6];
        valueB = Double.parseDouble(fields[7]);
        valueC = Double.parseDouble(fields[8]);
        note = fields[9];
        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "LO";
    }
}
