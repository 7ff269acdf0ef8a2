/*
 * Parses a series definition payload at construction into a name, numeric status fields, price,
 * last trading date and multiplier. The header is four characters, and the integers and the price
 * go through ValueFormatter instead of the standard parsers.
 */
package app.message;

import app.format.ValueFormatter;

/**
 * Parsed "SD" (series definition) payload: name;status;state;flag;price;lastTradingDate;multiplier.
 */
public class RowSpec implements Message {

    public RowSpec(String payload) {
        parse(payload);
    }

    public String name = "";
    public int status = 0;
    public int state = 0;
    public int flag = 0;
    public double price = 0;
    public String lastTradingDate = "";
    public int multiplier = 0;

    public void parse(String payload) {
        // Limit -1 keeps trailing empty fields, so an empty multiplier still counts as the seventh
        // field. Fewer than seven fields throws ArrayIndexOutOfBoundsException.
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        status = ValueFormatter.toInt(fields[1]);
        state = ValueFormatter.toInt(fields[2]);
        flag = ValueFormatter.toInt(fields[3]);
        price = ValueFormatter.toDouble(fields[4]);
        lastTradingDate = fields[5];
        multiplier = ValueFormatter.toInt(fields[6]);
    }

    @Override
    public String getCode() {
        return "SD";
    }
}
