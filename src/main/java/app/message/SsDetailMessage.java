/*
 * Parses an "SS" detail payload with a four-character header into a name, four doubles and four
 * int flags, using ValueFormatter. SsMessage returns the same "SS" code but drops a two-character
 * header and reads a different layout. The code alone does not tell the two apart.
 */
package app.message;

import app.format.ValueFormatter;

public class SsDetailMessage implements Message {

    public SsDetailMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double valueA;
    public double valueB;
    public double valueC;
    public double valueD;
    public int flagsA = 0;
    public int flagsB = 0;
    public int flagsC = 0;
    public int flagsD = 0;

    public void parse(String payload) {
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        valueA = ValueFormatter.toDouble(fields[1]);
        valueB = ValueFormatter.toDouble(fields[2]);
        valueC = ValueFormatter.toDouble(fields[3]);
        valueD = ValueFormatter.toDouble(fields[4]);
        flagsA = ValueFormatter.toInt(fields[5]);
        flagsB = ValueFormatter.toInt(fields[6]);
        flagsC = ValueFormatter.toInt(fields[7]);
        flagsD = ValueFormatter.toInt(fields[8]);
    }

    @Override
    public String getCode() {
        return "SS";
    }
}
