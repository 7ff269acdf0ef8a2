/*
 * Parses a projected open payload for a named series at construction. After a four-character
 * header, the first semicolon field is the name and the second is converted to a price by
 * ValueFormatter.
 */
package app.message;

import app.format.ValueFormatter;

/**
 * Parsed derivative "PO" payload: name;price, the projected open of a series.
 */
public class ProjectedOpenMessage implements Message {

    public ProjectedOpenMessage(String payload) {
        parse(payload);
    }

    public String name = "";
    public double price = 0;

    public void parse(String payload) {
        String[] fields = payload.substring(4).split(";"); //exclude header D=4 characters
        name = fields[0];
        price = ValueFormatter.toDouble(fields[1]);
    }

    @Override
    public String getCode() {
        return "PO";
    }
}
