/*
 * Parses a "TP" payload into an index, a side and five volume and price pairs, each pair converted
 * through ValueFormatter. The index is boxed and parsed with Integer.parseInt. A non-numeric index
 * therefore throws NumberFormatException before any volume or price is read.
 */
package app.message;

import app.format.ValueFormatter;

public class TopPriceUpdate implements Message {
    public TopPriceUpdate(String payload) {
        parse(payload);
    }

    public Integer index;
    public String side;
    public double price1 = 0, price2 = -1, price3 = 0, price4 = 0, price5 = 0;
    public long volume1 = -1, volume2 = -1, volume3 = -1, volume4 = -1, volume5 = -1;

    public void parse(String payload) {
        // Twelve fields after the four-character header: index, side, then five volume and price
        // pairs.
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        index = Integer.parseInt(fields[0]);
        side = fields[1];
        // Each pair arrives volume first, then price, so fields[2] fills volume1 and fields[3]
        // fills price1.
        volume1 = ValueFormatter.toLong(fields[2]);
        price1 = ValueFormatter.toDouble(fields[3]);
        volume2 = ValueFormatter.toLong(fields[4]);
        price2 = ValueFormatter.toDouble(fields[5]);
        volume3 = ValueFormatter.toLong(fields[6]);
        price3 = ValueFormatter.toDouble(fields[7]);
        volume4 = ValueFormatter.toLong(fields[8]);
        price4 = ValueFormatter.toDouble(fields[9]);
        volume5 = ValueFormatter.toLong(fields[10]);
        price5 = ValueFormatter.toDouble(fields[11]);
    }

    @Override
    public String getCode() {
        return "TP";
    }
}
