/*
 * Parses an "OS" payload into an index, a price, a quantity and a count from the first four
 * semicolon fields after a two-character header. The empty constructor keeps the defaults until
 * parse is called. quantity is a double, so "2.5" is accepted.
 */
package app.message;

import java.util.Arrays;

public class OsMessage implements Message {
    public int index = 0;
    public double price = 0;
    public double quantity;
    public int count = 0;

    public OsMessage() {
    }

    public void parse(String payload) {
        String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
        index = Integer.parseInt(fields[0]);
        price = Double.parseDouble(fields[1]);
        quantity = Double.parseDouble(fields[2]);
        count = Integer.parseInt(fields[3]);
        Arrays.fill(fields, null);
        fields = null;
    }

    public OsMessage(String payload) {
        parse(payload);
    }

    @Override
    public String getCode() {
        return "OS";
    }
}
