/*
 * Encodes the enabled flag as Y or N together with the order id, then appends the packed fields of
 * detail, which must be set before encode is called.
 */
package app.trade.command;

/**
 * Money-management (auto stop) command sent after an order: the order it follows and the stop leg.
 */
public class AutoTradeMmCommand implements CommandPadder.Command {
    public boolean enabled;
    public long orderId;
    public OrderDetail detail;

    @Override
    public String encode() {
        return CommandPadder.pack(enabled ? "Y" : "N", String.valueOf(orderId)) + CommandPadder.pack(detail.fields());
    }
}
