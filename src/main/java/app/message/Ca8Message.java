/*
 * Parses a "CA8" payload into a name, a settlement price and a precision, taken from the semicolon
 * fields after a four-character header.
 */
package app.message;

import app.format.ValueFormatter;

public class Ca8Message implements Message {

    /**
     * Until parse is called, name is null, settlePrice is 0 and precision is 2.
     */
    public Ca8Message() {
    }

    public Ca8Message(String payload) {
        parse(payload);
    }

    public String name;
    public double settlePrice = 0;
    public int precision = 2;

    public void parse(String payload) {
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        settlePrice = ValueFormatter.toDouble(fields[1]);
        precision = ValueFormatter.toInt(fields[2]);
    }

    @Override
    public String getCode() {
        return "CA8";
    }
}
