/*
 * Parses a "TCF" payload into a name, a ceiling, a floor and a previous settlement price, read
 * from the semicolon fields after a four-character header. The empty constructor keeps name as ""
 * and the three prices at 0.
 */
package app.message;

import app.format.ValueFormatter;

public class TcfMessage implements Message {

    public TcfMessage() {
    }

    public TcfMessage(String payload) {
        parse(payload);
    }

    public String name = "";
    public double ceiling = 0;
    public double floor = 0;
    public double prevSettlePrice = 0;

    public void parse(String payload) {
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        ceiling = ValueFormatter.toDouble(fields[1]);
        floor = ValueFormatter.toDouble(fields[2]);
        prevSettlePrice = ValueFormatter.toDouble(fields[3]);
    }

    @Override
    public String getCode() {
        return "TCF";
    }
}
