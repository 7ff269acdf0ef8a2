package app.message;

import app.format.ValueFormatter;

/**
 * Parsed top-price payload; it reports "TP", the same code as DepthUpdate.
 */
public class TopPriceUpdate implements Message {
    public TopPriceUpdate(String payload) {
        parse(payload);
    }

    public Integer index;
    public String name;
    public double valueA = 0, valueB = -1, valueC = 0, valueD = 0, valueE = 0;
    public long timeA = -1, timeB = -1, timeC = -1, timeD = -1, timeE = -1;

    public void parse(String payload) {
        // Twelve fields after the four-character header: index, name, then five time and value
        // pairs.
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        index = Integer.parseInt(fields[0]);
        name = fields[1];
        timeA = ValueFormatter.toLong(fields[2]);
        valueA = ValueFormatter.toDouble(fields[3]);
        timeB = ValueFormatter.toLong(fields[4]);
        valueB = ValueFormatter.toDouble(fields[5]);
        timeC = ValueFormatter.toLong(fields[6]);
        valueC = ValueFormatter.toDouble(fields[7]);
        timeD = ValueFormatter.toLong(fields[8]);
        valueD = ValueFormatter.toDouble(fields[9]);
        timeE = ValueFormatter.toLong(fields[10]);
        valueE = ValueFormatter.toDouble(fields[11]);
    }

    @Override
    public String getCode() {
        return "TP";
    }
}
