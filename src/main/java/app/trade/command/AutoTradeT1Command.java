/*
 * Encodes account and validSeconds as one packed group followed by the packed leg fields. detail
 * has no default and must be set before encoding.
 */
package app.trade.command;

/**
 * Single-condition (T1) auto-trade command: one leg valid for a number of days.
 */
public class AutoTradeT1Command implements CommandPadder.Command {
    public String account = "";
    public int validSeconds;
    public OrderDetail detail;

    @Override
    public String encode() {
        return CommandPadder.pack(account, String.valueOf(validSeconds)) + CommandPadder.pack(detail.fields());
    }
}
