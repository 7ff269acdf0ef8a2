package app.message;

import app.format.ValueFormatter;
import java.util.Arrays;

/**
 * Parsed "LS" payload with nineteen fields.
 */
public class LastSaleMessage implements Message {

    public LastSaleMessage() {
    }

    public LastSaleMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double amount = 0;
    public int countA = 0;
    private String flag = "";
    public String kind;
    public int countB = 0;
    public int countC = 0;
    public int countD = 0;
    public int countE = 0;
    public double valueA = 0;
    public int countF = 0;
    public double valueB = 0;
    public double valueC = 0;
    public double valueD = 0;
    public int countG = 0;
    public double valueE = 0;
    public double valueF = 0;
    public double valueG = 0;
    public double valueH = 0;

    /**
     * "B" only when the flag is exactly "1"; any other value, including empty, gives "S".
     */
    public String getSide() {
        return flag.equals("1") ? "B" : "S";
    }

    public void parse(String payload) {
        // kind comes from the last field, index 18, even though it is declared earlier.
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        amount = ValueFormatter.toDouble(fields[1]);
        countA = ValueFormatter.toInt(fields[2]);
        flag = fields[3];
        countB = ValueFormatter.toInt(fields[4]);
        countC = ValueFormatter.toInt(fields[5]);
        countD = ValueFormatter.toInt(fields[6]);
        countE = ValueFormatter.toInt(fields[7]);
        valueA = ValueFormatter.toDouble(fields[8]);
        countF = ValueFormatter.toInt(fields[9]);
        valueB = ValueFormatter.toDouble(fields[10]);
        valueC = ValueFormatter.toDouble(fields[11]);
        valueD = ValueFormatter.toDouble(fields[12]);
        countG = ValueFormatter.toInt(fields[13]);
        valueE = ValueFormatter.toDouble(fields[14]);
        valueF = ValueFormatter.toDouble(fields[15]);
        valueG = ValueFormatter.toDouble(fields[16]);
        valueH = ValueFormatter.toDouble(fields[17]);
        kind = fields[18];
        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "LS";
    }
}
