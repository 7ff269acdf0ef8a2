/*
 * Parses an order event payload at construction into public fields. The two characters after the
 * header give msgType, and the semicolon-separated remainder maps by position onto the fields in
 * declaration order. Quantities and values go through ValueFormatter. orderNo is read directly
 * with Long.parseLong, so a blank or non-numeric order number throws NumberFormatException.
 */
package app.message;

import app.format.ValueFormatter;

/**
 * Parsed "0I" (order event) payload: msgType in the two characters after the header, then
 * account;orderNo;sendDate;side;symbol;volume;price;matchedVolume;matchedValue;pubVolume;status;
 * orderTime;trusteeId;quote;approval;dealVolume;dealPrice;clientRef;validity;priceValue;sequence.
 */
public class OrderConfirmMessage implements Message {

    public OrderConfirmMessage(String payload) {
        parse(payload);
    }

    public String msgType = "";
    public String account = "";
    public long orderNo = 0;
    public String sendDate = "";
    public String side = "";
    public String symbol = "";
    public long volume = 0;
    public String price = "";
    public long matchedVolume = 0;
    public double matchedValue = 0;
    public long pubVolume = 0;
    public String status = "";
    public String orderTime = "";
    public String trusteeId = "";
    public String quote = "";
    public String approval = "";
    public long dealVolume = 0;
    public String dealPrice = "";
    public String clientRef = "";
    public String validity = "";
    public double priceValue = 0;
    public String sequence = "";

    public void parse(String payload) {
        // Split keeps trailing empty fields, so an empty sequence or validity still parses.
        msgType = payload.substring(2, 4);
        // At least 21 fields, indices 0 to 20, are required. Fewer throws
        // ArrayIndexOutOfBoundsException, and any fields past index 20 are ignored.
        String[] fields = payload.substring(4).split(";", -1); //exclude header and msgType, 4 characters
        account = fields[0];
        orderNo = Long.parseLong(fields[1]);
        sendDate = fields[2];
        side = fields[3];
        symbol = fields[4];
        volume = ValueFormatter.toLong(fields[5]);
        // price and dealPrice stay as raw text, while priceValue is converted to a double.
        price = fields[6];
        matchedVolume = ValueFormatter.toLong(fields[7]);
        matchedValue = ValueFormatter.toDouble(fields[8]);
        pubVolume = ValueFormatter.toLong(fields[9]);
        status = fields[10];
        orderTime = fields[11];
        trusteeId = fields[12];
        quote = fields[13];
        approval = fields[14];
        dealVolume = ValueFormatter.toLong(fields[15]);
        dealPrice = fields[16];
        clientRef = fields[17];
        validity = fields[18];
        priceValue = ValueFormatter.toDouble(fields[19]);
        sequence = fields[20];
    }

    @Override
    public String getCode() {
        return "0I";
    }
}
