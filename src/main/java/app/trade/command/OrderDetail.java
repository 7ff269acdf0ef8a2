/*
 * Holds one auto-trade leg and flattens it into the ordered string array that the commands pack.
 * The full constructor delegates to the shorter one for the shared fields, then sets reference,
 * sub type, expiry, slippage and stop time. Legs built with the shorter constructor keep 0 or
 * empty text for those five. fields() always returns 23 entries in a fixed order, with numbers
 * rendered by String.valueOf and isEquity as Y or N.
 */
package app.trade.command;

/**
 * One auto-trade order leg: the condition that triggers it and the order it then sends. Its
 * fields are written in this order into the command text (see CommandPadder).
 */
public class OrderDetail {
    public long refNo;
    public int subType;
    public String typeId = "";
    public String userId = "";
    public String symbol = "";
    public String fieldType = "";
    public int operatorType;
    public double value;
    public double checkPrice;
    public String account = "";
    public String side = "";
    public long volume;
    public String price = "";
    public String expireDate = "";
    public String channel = "";
    public String groupCancel = "";
    /**
     * Defaults to 0 and is written as 0.0 when the shorter constructor is used.
     */
    public double slippage;
    public String stopTime = "";
    public boolean isEquity;
    public String position = "";
    public String message = "";
    public String sourceOrderNo = "";
    public String deviceInfo = "";

    public OrderDetail(long refNo, int subType, String typeId, String userId, String symbol, String fieldType, int operatorType,
                       double value, double checkPrice, String account, String side, long volume, String price, String expireDate,
                       String channel, String groupCancel, double slippage, String stopTime, boolean isEquity, String position,
                       String message, String sourceOrderNo, String deviceInfo) {
        // Java requires the delegating call to come first, so the five extra fields are assigned
        // after the shorter constructor has filled the rest.
        this(typeId, userId, symbol, fieldType, operatorType, value, checkPrice, account, side, volume, price, channel, groupCancel,
                isEquity, position, message, sourceOrderNo, deviceInfo);
        this.refNo = refNo;
        this.subType = subType;
        this.expireDate = expireDate;
        this.slippage = slippage;
        this.stopTime = stopTime;
    }

    /**
     * A leg with no reference, sub type, expiry, slippage or stop time, as the money-management
     * (auto stop) command sends it.
     */
    public OrderDetail(String typeId, String userId, String symbol, String fieldType, int operatorType, double value,
                       double checkPrice, String account, String side, long volume, String price, String channel,
                       String groupCancel, boolean isEquity, String position, String message, String sourceOrderNo,
                       String deviceInfo) {
        this.typeId = typeId;
        this.userId = userId;
        this.symbol = symbol;
        this.fieldType = fieldType;
        this.operatorType = operatorType;
        this.value = value;
        this.checkPrice = checkPrice;
        this.account = account;
        this.side = side;
        this.volume = volume;
        this.price = price;
        this.channel = channel;
        this.groupCancel = groupCancel;
        this.isEquity = isEquity;
        this.position = position;
        this.message = message;
        this.sourceOrderNo = sourceOrderNo;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Entry order is positional in the packed output, so moving or inserting one entry shifts
     * every later field. Doubles go through String.valueOf, so a value of 5 becomes 5.0, and very
     * large or very small values can appear in exponent form such as 1.0E7. refNo and subType are
     * written as 0 for legs from the shorter constructor.
     */
    String[] fields() {
        return new String[]{String.valueOf(refNo), String.valueOf(subType), typeId, userId, symbol, fieldType,
                String.valueOf(operatorType), String.valueOf(value), String.valueOf(checkPrice), account, side,
                String.valueOf(volume), price, expireDate, channel, groupCancel, String.valueOf(slippage), stopTime,
                isEquity ? "Y" : "N", position, message, sourceOrderNo, deviceInfo};
    }
}
