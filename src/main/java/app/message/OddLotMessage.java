/*
 * Parses an "LO" odd-lot payload of ten semicolon fields after a two-character header. The fields
 * fill index, price, volume, deal count, accumulated volume and value, side, high, low and trade
 * time. Numbers use the standard Java parsers with no handling for empty fields, so an empty
 * numeric field throws NumberFormatException from the constructor.
 */
package app.message;

import java.util.Arrays;

public class OddLotMessage implements Message {


    public OddLotMessage(String payload) {
        parse(payload);
    }

    public int index = 0;
    public double price = 0;
    public long volume = 0;
    public int deals = 0;
    public long accVolume = 0;
    public double accValue = 0;
    public String side = "";
    public double high = 0;
    public double low = 0;
    public String tradeTime = "";

    public void parse(String payload) {
        // Trailing empty fields are kept, so an empty tradeTime is still read as fields[9].
        String[] fields = payload.substring(2).split(";", -1); //exclude header D=2 characters
        index = Integer.parseInt(fields[0]);
        price = Double.parseDouble(fields[1]);
        // Volumes go through Long.parseLong, so a value like "1.5" throws instead of being
        // rounded.
        volume = Long.parseLong(fields[2]);
        deals = Integer.parseInt(fields[3]);
        accVolume = Long.parseLong(fields[4]);
        accValue = Double.parseDouble(fields[5]);
        side = fields[6];
        high = Double.parseDouble(fields[7]);
        low = Double.parseDouble(fields[8]);
        tradeTime = fields[9];
        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "LO";
    }
}
