/*
 * Parses an "IS" summary payload of twenty-two semicolon fields after a two-character header. The
 * fields fill a name, several doubles, up/down/unchanged counts and volumes, and
 * main/odd/big/foreign volume and value pairs. Any exception is swallowed, so fields before the
 * failing one are updated and the rest keep their earlier values.
 */
package app.message;

import java.util.Arrays;

public class IsMessage implements Message {
    /**
     * Until parse is called, every number is 0 and name is null.
     */
    public IsMessage() {
    }

    public IsMessage(String payload) {
        parse(payload);
    }

    public String name;
    public double valueA = 0;
    public double valueB = 0;
    public int count = 0;
    public double valueC = 0;
    public int tick = 0;
    public double trin = 0;
    public long upVolume = 0;
    public long downVolume = 0;
    public long unchangedVolume = 0;
    public int up = 0;
    public int down = 0;
    public int unchanged = 0;
    public double valueE = 0;
    public long mainVolume = 0;
    public double mainValue = 0;
    public long oddVolume = 0;
    public double oddValue = 0;
    public long bigVolume = 0;
    public double bigValue = 0;
    public long foreignVolume = 0;
    public double foreignValue = 0;

    public void parse(String payload) {
        try {
            // split without a limit drops trailing empty strings. If the last field is empty,
            // reading fields[21] throws, the catch swallows it, and count is not updated.
            String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
            name = fields[0];
            valueA = Double.parseDouble(fields[1]);
            valueB = Double.parseDouble(fields[2]);
            valueC = Double.parseDouble(fields[3]);
            tick = Integer.parseInt(fields[4]);
            trin = Double.parseDouble(fields[5]);
            // This volume is read as a double and rounded, so "12.6" becomes 13.
            upVolume = Math.round(Double.parseDouble(fields[6]));
            // This volume and every later one use Long.parseLong, unlike upVolume. A decimal such
            // as "12.6" here throws and stops parsing at this field.
            downVolume = Long.parseLong(fields[7]);
            unchangedVolume = Long.parseLong(fields[8]);
            up = Integer.parseInt(fields[9]);
            down = Integer.parseInt(fields[10]);
            unchanged = Integer.parseInt(fields[11]);
            valueE = Double.parseDouble(fields[12]);
            mainVolume = Long.parseLong(fields[13]);
            mainValue = Double.parseDouble(fields[14]);
            oddVolume = Long.parseLong(fields[15]);
            oddValue = Double.parseDouble(fields[16]);
            bigVolume = Long.parseLong(fields[17]);
            bigValue = Double.parseDouble(fields[18]);
            foreignVolume = Long.parseLong(fields[19]);
            foreignValue = Double.parseDouble(fields[20]);
            // count is taken from the last field even though it is declared fourth.
            count = Integer.parseInt(fields[21]);
            Arrays.fill(fields, null);
            fields = null;
        } catch (Exception e) {
            //squelch
        }
    }

    @Override
    public String getCode() {
        return "IS";
    }
}
