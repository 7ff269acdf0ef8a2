/*
 * Parses an "MI" payload into six required long values and an optional seventh, read from the
 * semicolon fields after a four-character header. split drops trailing empty strings. An empty
 * seventh field therefore leaves fields.length at 6, and timeG is not assigned.
 */
package app.message;

import app.format.ValueFormatter;

public class MiMessage implements Message {

    public MiMessage(String payload) {
        parse(payload);
    }

    public long timeA;
    public long timeB;
    public long timeC;
    public long timeD;
    public long timeE;
    public long timeF;
    public long timeG; // optional seventh field

    public void parse(String payload) {
        String[] fields = payload.substring(4).split(";"); //exclude header D=4 characters
        timeA = ValueFormatter.toLong(fields[0]);
        timeB = ValueFormatter.toLong(fields[1]);
        timeC = ValueFormatter.toLong(fields[2]);
        timeD = ValueFormatter.toLong(fields[3]);
        timeE = ValueFormatter.toLong(fields[4]);
        timeF = ValueFormatter.toLong(fields[5]);
        if (fields.length > 6) {
            timeG = ValueFormatter.toLong(fields[6]);
        }
    }

    @Override
    public String getCode() {
        return "MI";
    }
}
