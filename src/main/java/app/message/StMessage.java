/*
 * Parses an "ST" payload into a name and two ints, read from the semicolon fields after a
 * four-character header. The empty constructor leaves name null and both ints at 0.
 */
package app.message;

import app.format.ValueFormatter;

public class StMessage implements Message {

    public StMessage() {
    }

    public StMessage(String payload) {
        parse(payload);
    }

    public String name;
    public int first = 0;
    public int second = 0;

    public void parse(String payload) {
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        first = ValueFormatter.toInt(fields[1]);
        second = ValueFormatter.toInt(fields[2]);
    }

    @Override
    public String getCode() {
        return "ST";
    }
}
