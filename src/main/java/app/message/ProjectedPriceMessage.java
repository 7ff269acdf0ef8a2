/*
 * Parses a projected price payload at construction. After a two-character header, three semicolon
 * fields give index, price and volume, read with the standard Integer, Double and Long parsers,
 * which throw on empty or malformed text.
 */
package app.message;

/**
 * Parsed equity "PO" payload: index;price;volume, the projected open (the projected close in
 * market state "M").
 */
public class ProjectedPriceMessage implements Message {

    public ProjectedPriceMessage(String payload) {
        parse(payload);
    }

    public int index = 0;
    public double price = 0;
    public long volume = 0;

    public void parse(String payload) {
        String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
        index = Integer.parseInt(fields[0]);
        price = Double.parseDouble(fields[1]);
        volume = Long.parseLong(fields[2]);
    }

    @Override
    public String getCode() {
        // Returns the same code as ProjectedOpenMessage, so getCode alone does not tell the two
        // apart.
        return "PO";
    }
}
