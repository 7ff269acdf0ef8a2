/*
 * Parses an "L+" trade payload. It drops the two-character header and reads fifteen semicolon
 * fields in a fixed order into index, side, prices, volumes, kind, total and trade time. Numeric
 * fields use the standard Java parsers, with an empty string mapped to 0. getAccVolume builds its
 * sum from the three volume fields each time it is called.
 */
package app.message;

import app.format.ValueFormatter;
import java.util.Arrays;

public class DealMessage implements Message {

    public DealMessage(String payload) {
        parse(payload);
    }

    /**
     * Until parse is called, the numbers stay at 0 and side, kind and tradeTime stay "".
     */
    public DealMessage() {
    }

    public int index;
    public String side = "";
    public String kind = "";

    public double price;
    public long volume;
    public int count;
    public double high;
    public double low;
    public int level;
    public double accValue;

    public double total;
    public long openVolume;
    public long buyVolume;
    public long sellVolume;

    public String tradeTime = "";

    /**
     * Sum of the open, buy and sell volumes, such as 1 + 2 + 3 = 6.
     */
    public long getAccVolume() {
        return openVolume + buyVolume + sellVolume;
    }

    public void parse(String payload) {
        String[] fields = payload.substring(2).split(";", -1);
        // When the index is not numeric, no field is written. A fresh instance keeps its defaults,
        // and an instance parsed before keeps the previous payload's values.
        if (ValueFormatter.isNumeric(fields[0])) { //only payloads starting with a numeric index are read
            index = Integer.parseInt(fields[0]);
            side = fields[1];
            // Only the empty string becomes 0. A non-empty field that is not a valid number, such
            // as "abc", still throws NumberFormatException.
            price = fields[2].length() > 0 ? Double.parseDouble(fields[2]) : 0;
            volume = fields[3].length() > 0 ? Long.parseLong(fields[3]) : 0;
            count = fields[4].length() > 0 ? Integer.parseInt(fields[4]) : 0;
            high = fields[5].length() > 0 ? Double.parseDouble(fields[5]) : 0;
            low = fields[6].length() > 0 ? Double.parseDouble(fields[6]) : 0;
            level = fields[7].length() > 0 ? Integer.parseInt(fields[7]) : 0;
            accValue = fields[8].length() > 0 ? Double.parseDouble(fields[8]) : 0;

            openVolume = fields[9].length() > 0 ? Long.parseLong(fields[9]) : 0;
            buyVolume = fields[10].length() > 0 ? Long.parseLong(fields[10]) : 0;
            sellVolume = fields[11].length() > 0 ? Long.parseLong(fields[11]) : 0;
            kind = fields[12].length() > 0 ? fields[12] : "";
            // Commas are stripped before parsing, so "1,234.5" gives 1234.5.
            total = fields[13].length() > 0 ? Double.parseDouble(fields[13].replace(",", "")) : 0;

            // tradeTime is the fifteenth field; split keeps trailing empty fields, so an empty one
            // reads as "".
            tradeTime = fields[14];
        }
        // Clears the array slots after every value has been copied into the fields.
        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "L+";
    }
}
