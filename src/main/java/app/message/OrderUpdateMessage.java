/*
 * Parses an order event payload at construction. Unlike OrderConfirmMessage the header is four
 * characters, so msgType is read from characters 4 and 5 and the field list starts at character 6.
 * The remaining semicolon fields map in declaration order onto the public fields.
 */
package app.message;

import app.format.ValueFormatter;

/**
 * Parsed "#T9I" (TFEX order event) payload: msgType in the two characters after the header, then
 * account;orderNumber;sendDate;side;series;position;volume;price;matchedVolume;pubVolume;
 * pubVolumeDisplay;status;quote;orderType;orderTime.
 */
public class OrderUpdateMessage implements Message {

    public OrderUpdateMessage(String payload) {
        parse(payload);
    }

    public String msgType = "";
    public String account = "";
    public long orderNumber = 0;
    public String sendDate = "";
    public String side = "";
    public String series = "";
    public String position = "";
    public long volume = 0;
    public String price = "";
    public long matchedVolume = 0;
    public long pubVolume = 0;
    public long pubVolumeDisplay = 0;
    public String status = "";
    public String quote = "";
    public String orderType = "";
    public String orderTime = "";

    public void parse(String payload) {
        // Split keeps trailing empty fields, so an empty orderTime still parses.
        msgType = payload.substring(4, 6);
        // Fifteen fields, indices 0 to 14, are needed. Only orderNumber uses Long.parseLong and so
        // rejects an empty value; the other numeric fields go through ValueFormatter.
        String[] fields = payload.substring(6).split(";", -1); //exclude header D=4 characters and msgType
        account = fields[0];
        orderNumber = Long.parseLong(fields[1]);
        sendDate = fields[2];
        side = fields[3];
        series = fields[4];
        position = fields[5];
        volume = ValueFormatter.toLong(fields[6]);
        price = fields[7];
        matchedVolume = ValueFormatter.toLong(fields[8]);
        pubVolume = ValueFormatter.toLong(fields[9]);
        pubVolumeDisplay = ValueFormatter.toLong(fields[10]);
        status = fields[11];
        quote = fields[12];
        orderType = fields[13];
        orderTime = fields[14];
    }

    @Override
    public String getCode() {
        return "#T9I";
    }
}
