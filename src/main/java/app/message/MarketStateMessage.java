/*
 * Parses a market state payload at construction. After a two-character header, the first semicolon
 * field is kept as text and the second is read as the session number.
 */
package app.message;

/**
 * Parsed "SC" (market state change) payload: marketState;session.
 */
public class MarketStateMessage implements Message {

    public MarketStateMessage(String payload) {
        parse(payload);
    }

    public String marketState = "";
    public int session = 0;

    public void parse(String payload) {
        String[] fields = payload.substring(2).split(";"); //exclude header D=2 characters
        marketState = fields[0];
        session = Integer.parseInt(fields[1]);
    }

    @Override
    public String getCode() {
        return "SC";
    }
}
