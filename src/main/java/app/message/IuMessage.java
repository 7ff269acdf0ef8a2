/*
 * Parses an "IU" payload into a name, five doubles and an integer id, read from the semicolon
 * fields after a four-character header. Each double field has its commas removed before
 * ValueFormatter converts it, so "1,234.56" is read as 1234.56. The id field is converted without
 * removing commas.
 */
package app.message;

import app.format.ValueFormatter;

public class IuMessage implements Message {
    public IuMessage() {
    }

    public IuMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double indexValue = 0;
    public double valueB = 0;
    public double valueC = 0;
    public double valueD = 0;
    public double valueE = 0;
    public int indexId = 0;

    public void parse(String payload) {

        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        indexValue = ValueFormatter.toDouble(fields[1].replace(",", ""));
        valueB = ValueFormatter.toDouble(fields[2].replace(",", ""));
        valueC = ValueFormatter.toDouble(fields[3].replace(",", ""));
        valueD = ValueFormatter.toDouble(fields[4].replace(",", ""));
        valueE = ValueFormatter.toDouble(fields[5].replace(",", ""));
        indexId = ValueFormatter.toInt(fields[6]);
    }

    @Override
    public String getCode() {
        return "IU";
    }
}
