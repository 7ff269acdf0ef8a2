/*
 * Parses an "LS" last-sale payload of nineteen semicolon fields after a four-character header. The
 * fields fill price, volume, a side flag, volume breakdowns, accumulated totals, high, low and
 * trade time. Numeric fields go through ValueFormatter, while name, flag and tradeTime stay as raw
 * text.
 */
package app.message;

import app.format.ValueFormatter;
import java.util.Arrays;

public class LastSaleMessage implements Message {

    /**
     * Until parse is called, name and tradeTime are null and every number is 0.
     */
    public LastSaleMessage() {
    }

    public LastSaleMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double price = 0;
    public int volume = 0;
    /**
     * Raw side code taken from fields[3]; it is only read through getSide.
     */
    private String flag = "";
    public String tradeTime;
    public int priceType = 0;
    public int longVolume = 0;
    public int shortVolume = 0;
    public int openVolume = 0;
    public double basis = 0;
    public int deals = 0;
    public double valueB = 0;
    public double valueC = 0;
    public double valueD = 0;
    public int accVolume = 0;
    public double accValue = 0;
    public double valueF = 0;
    public double high = 0;
    public double low = 0;

    /**
     * Maps "1" to "B" and any other flag to "S", including the default "".
     */
    public String getSide() {
        return flag.equals("1") ? "B" : "S";
    }

    public void parse(String payload) {
        // tradeTime comes from the last field, index 18, even though it is declared earlier.
        String[] fields = payload.substring(4).split(";", -1); //exclude header D=4 characters
        name = fields[0];
        price = ValueFormatter.toDouble(fields[1]);
        volume = ValueFormatter.toInt(fields[2]);
        flag = fields[3];
        priceType = ValueFormatter.toInt(fields[4]);
        longVolume = ValueFormatter.toInt(fields[5]);
        shortVolume = ValueFormatter.toInt(fields[6]);
        openVolume = ValueFormatter.toInt(fields[7]);
        basis = ValueFormatter.toDouble(fields[8]);
        deals = ValueFormatter.toInt(fields[9]);
        valueB = ValueFormatter.toDouble(fields[10]);
        valueC = ValueFormatter.toDouble(fields[11]);
        valueD = ValueFormatter.toDouble(fields[12]);
        accVolume = ValueFormatter.toInt(fields[13]);
        accValue = ValueFormatter.toDouble(fields[14]);
        valueF = ValueFormatter.toDouble(fields[15]);
        high = ValueFormatter.toDouble(fields[16]);
        low = ValueFormatter.toDouble(fields[17]);
        tradeTime = fields[18];
        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "LS";
    }
}
