/*
 * Encodes a cancel request as a packed header of account, market and item count, followed by one
 * packed pair of id and symbol for each item.
 */
package app.trade.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Cancels auto-trade orders by reference number.
 */
public class AutoTradeCancelCommand implements CommandPadder.Command {

    /**
     * One auto-trade order to cancel.
     */
    public static class CancelItem {
        public long itemId;
        public String symbol;

        public CancelItem(long itemId, String symbol) {
            this.itemId = itemId;
            this.symbol = symbol;
        }
    }

    public String account = "";
    public String market = "";
    public List<CancelItem> items = new ArrayList<>();

    @Override
    public String encode() {
        // The count comes from items.size() at encode time, so it always matches the number of
        // pairs appended. An empty list encodes only the header, with count 0.
        StringBuilder text = new StringBuilder(CommandPadder.pack(account, market, String.valueOf(items.size())));
        for (CancelItem item : items) {
            text.append(CommandPadder.pack(String.valueOf(item.itemId), item.symbol));
        }
        return text.toString();
    }
}
