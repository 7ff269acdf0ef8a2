/*
 * Parses a "BU10" payload by skipping a four-character header and converting the semicolon fields
 * through ValueFormatter into ints and a double amount.
 */
package app.message;

import app.format.ValueFormatter;

public class Bu10Message implements Message {

    public Bu10Message(String payload) {
        parse(payload);
    }

    public int first = -1;
    public int second = -1;
    public double amount = 0;

    public void parse(String payload) {
        // A payload with fewer than four fields after the header throws
        // ArrayIndexOutOfBoundsException.
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        first = ValueFormatter.toInt(fields[0]);
        second = ValueFormatter.toInt(fields[1]);
        amount = ValueFormatter.toDouble(fields[2]);
        second = ValueFormatter.toInt(fields[3]);
    }

    @Override
    public String getCode() {
        return "BU10";
    }
}
