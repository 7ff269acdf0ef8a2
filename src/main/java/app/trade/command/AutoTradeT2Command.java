/*
 * Encodes a header group of account, symbol, side, validSeconds and the leg count, then appends
 * each leg's packed fields in list order.
 */
package app.trade.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-leg (T2) auto-trade command on one symbol: take profit, trailing stop and cut loss legs.
 */
public class AutoTradeT2Command implements CommandPadder.Command {
    public String account = "";
    public String symbol = "";
    public String side = "";
    public int validSeconds;
    public List<OrderDetail> subItems = new ArrayList<>();

    @Override
    public String encode() {
        // The count is taken from subItems.size() when encoding, so it always equals the number of
        // leg groups appended after it. An empty list sends a count of 0 and no legs.
        StringBuilder text = new StringBuilder(CommandPadder.pack(account, symbol, side, String.valueOf(validSeconds),
                String.valueOf(subItems.size())));
        for (OrderDetail item : subItems) {
            text.append(CommandPadder.pack(item.fields()));
        }
        return text.toString();
    }
}
