/*
 * Parses an "SS" payload of nine semicolon fields after a two-character header. The fields fill
 * index, symbol, lot size, prior close, ceiling, floor, label, int flags and a note. The numeric
 * fields use the standard Java parsers, so an empty or malformed one throws NumberFormatException
 * out of parse. The empty constructor leaves all fields at their defaults.
 */
package app.message;

import java.util.Arrays;

public class SsMessage implements Message {

    public SsMessage() {
    }

    public SsMessage(String payload) {
        parse(payload);
    }

    public int index = 0;
    public String symbol;
    public int lotSize;
    public double priorClose;
    public double ceiling;
    public double floor;
    public String label;
    public int flags;
    public String note;

    public void parse(String payload) {
        // a negative limit keeps trailing empty strings, so an empty final note reads as "".
        String[] fields = payload.substring(2).split(";", -1); //exclude header D=2 characters
        index = Integer.parseInt(fields[0]);
        symbol = fields[1];
        lotSize = Integer.parseInt(fields[2]);
        priorClose = Double.parseDouble(fields[3]);
        ceiling = Double.parseDouble(fields[4]);
        floor = Double.parseDouble(fields[5]);
        label = fields[6];
        flags = Integer.parseInt(fields[7]);
        note = fields[8];
        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "SS";
    }
}
