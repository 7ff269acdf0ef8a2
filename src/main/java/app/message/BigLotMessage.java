/*
 * Parses a big lot payload as soon as it is constructed, skipping a two-character header and
 * splitting the rest on semicolons into public numeric fields.
 */
package app.message;

/**
 * Parsed "PD" (big lot) payload: index;deals;volume;value.
 */
public class BigLotMessage implements Message {

    public BigLotMessage(String payload) {
        parse(payload);
    }

    public int index = 0;
    public int deals = 0;
    public long volume = 0;
    public double value = 0;

    public void parse(String payload) {
        // If the text after the header is 12;3;500;1250.5, the fields become index 12, deals 3,
        // volume 500 and value 1250.5. Fewer than four fields throws
        // ArrayIndexOutOfBoundsException.
        String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
        index = Integer.parseInt(fields[0]);
        deals = Integer.parseInt(fields[1]);
        volume = Long.parseLong(fields[2]);
        value = Double.parseDouble(fields[3]);
    }

    @Override
    public String getCode() {
        return "PD";
    }
}
