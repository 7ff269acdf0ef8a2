package app.message;

import java.util.Arrays;

/**
 * Parsed "TP" depth payload with twelve fields; the times are boxed Longs.
 */
public class DepthUpdate implements Message {
    public DepthUpdate(String payload) {
        parse(payload);
    }

    public int index;
    public String first;
    public String second;
    public Long startTime;
    public String label;
    public Long endTime;
    public String tag;
    public Long createdAt;
    public String name;
    public Long updatedAt;
    public String status;
    public Long version;

    public void parse(String payload) {
        // Every time field goes through Long.parseLong, so an empty one throws
        // NumberFormatException.
        String[] fields = payload.substring(2).split(";");
        index = Integer.parseInt(fields[0]);
        first = fields[1];
        second = fields[2];
        startTime = Long.parseLong(fields[3]);
        label = fields[4];
        endTime = Long.parseLong(fields[5]);
        tag = fields[6];
        createdAt = Long.parseLong(fields[7]);
        name = fields[8];
        updatedAt = Long.parseLong(fields[9]);
        status = fields[10];
        version = Long.parseLong(fields[11]);

        Arrays.fill(fields, null);
        fields = null;
    }

    @Override
    public String getCode() {
        return "TP";
    }
}
