/*
 * Parses an "SU" payload of ten semicolon fields after a four-character header. The fields fill a
 * name, four doubles, int flags, a limit, a rank, a level and a trailing text tag. Numbers go
 * through ValueFormatter. limit is a boxed Double and is null until parse assigns it.
 */
package app.message;

import app.format.ValueFormatter;

public class SuMessage implements Message {

    public SuMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double valueA = 0;
    public double valueB = 0;
    public double valueC = 0;
    public double valueD = 0;
    public int flags = 0;
    public Double limit;
    public int rank = 0;
    public int level = 0;
    public String tag;

    public void parse(String payload) {
        // Trailing empty fields are kept so an empty tag still yields fields[9].
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        valueA = ValueFormatter.toDouble(fields[1]);
        valueB = ValueFormatter.toDouble(fields[2]);
        valueC = ValueFormatter.toDouble(fields[3]);
        valueD = ValueFormatter.toDouble(fields[4]);
        flags = ValueFormatter.toInt(fields[5]);
        limit = ValueFormatter.toDouble(fields[6]);
        rank = ValueFormatter.toInt(fields[7]);
        level = ValueFormatter.toInt(fields[8]);
        tag = fields[9];
    }

    @Override
    public String getCode() {
        return "SU";
    }
}
