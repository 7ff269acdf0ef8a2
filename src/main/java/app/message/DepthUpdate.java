package app.message;

import java.util.Arrays;

/**
 * Parsed "TP" depth payload with twelve fields; the five volumes are boxed Longs.
 */
public class DepthUpdate implements Message {
    public DepthUpdate(String payload) {
        parse(payload);
    }

    public int index;
    public String side;
    public String price1;
    public Long volume1;
    public String price2;
    public Long volume2;
    public String price3;
    public Long volume3;
    public String price4;
    public Long volume4;
    public String price5;
    public Long volume5;

    public void parse(String payload) {
        // Every volume field goes through Long.parseLong, so an empty one throws
        // NumberFormatException.
        String[] fields = payload.substring(2).split(";");
        index = Integer.parseInt(fields[0]);
        side = fields[1];
        price1 = fields[2];
        volume1 = Long.parseLong(fields[3]);
        price2 = fields[4];
        volume2 = Long.parseLong(fields[5]);
        price3 = fields[6];
        volume3 = Long.parseLong(fields[7]);
        price4 = fields[8];
        volume4 = Long.parseLong(fields[9]);
        price5 = fields[10];
        volume5 = Long.parseLong(fields[11]);

        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "TP";
    }
}
