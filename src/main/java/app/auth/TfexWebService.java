/*
 * Adds the derivatives service calls to TradeWebService. Each method passes its server method name
 * and its arguments, in order, to the inherited call, which turns them to text, packs them and
 * sends a GET to endpoint/method. Replies come back as raw text for the caller to parse.
 * setEndpointUrl must be called first, and a failed connection or any non-200 reply arrives as an
 * IOException.
 */
package app.auth;

import java.io.IOException;

/**
 * Client of the broker's derivatives (TFEX) web services, called as TradeWebService calls its own.
 */
public class TfexWebService extends TradeWebService {

    public String getTfexInfo() throws IOException {
        return call("getTfexInfo");
    }

    public String getTfexMarketState() throws IOException {
        return call("getTfexMarketState");
    }

    public String getSeriesInfo(String series, String productCode, int type) throws IOException {
        // type is sent as its decimal text. Parameter order is the order on the wire, so
        // reordering these parameters changes what the server receives.
        return call("getSeriesInfo", series, productCode, type);
    }

    public String viewCustomerCreditOnSendbox(String account, String series) throws IOException {
        return call("viewCustomerCreditOnSendbox", account, series);
    }

    public String viewOrderTransaction(String account, String accountType, int market, String subAccount, String userId, String series, String side, String status, long fromOrder, int count, int page) throws IOException {
        // Eleven arguments go in this exact order; count and page are sent as decimal text.
        return call("viewOrderTransaction", account, accountType, market, subAccount, userId, series, side, status, fromOrder, count, page);
    }

    public String getDealInfo(long orderNo, int page, int count, int offset, String orderType, String sendDate) throws IOException {
        return call("getDealInfo", orderNo, page, count, offset, orderType, sendDate);
    }

    /**
     * This keeps the inherited cancelOrder overload, because that one starts with a String
     * sendDate and this one with a long. Both call the server method "cancelOrder", but with
     * different argument orders.
     */
    public String cancelOrder(long orderNo, String account, String sendDate, String pin, String sessionKey, String ip, String userId, String deviceInfo) throws IOException {
        return call("cancelOrder", orderNo, account, sendDate, pin, sessionKey, ip, userId, deviceInfo);
    }

    public String getSwitchAccountInfo(String account) throws IOException {
        return call("getSwitchAccountInfo", account);
    }

    /**
     * Sends a new TFEX order: symbol, side (L/S), volume, price, account, public volume, position
     * (O/C), then the stop and session fields in the order the order pages pass them; the PIN the
     * order pages saved in the session goes last.
     */
    public String sendTfexNewOrder(String symbol, String side, long volume, String price, String account, long publicVolume, String position,
                                   String stopPrice, String stopCondition, String stopSeries, String validity, String session, String orderType,
                                   String expiry, String guid, String pin, String ip, String deviceInfo, String suffix, String userId,
                                   String channel, String remark) throws IOException {
        // The 22 caller arguments are followed by the session PIN as a 23rd. That PIN is separate
        // from the pin parameter, so both are sent.
        return call("sendTfexNewOrder", symbol, side, volume, price, account, publicVolume, position, stopPrice, stopCondition, stopSeries,
                validity, session, orderType, expiry, guid, pin, ip, deviceInfo, suffix, userId, channel, remark, AppSession.getPinCode());
    }

    /** Top prices of the listed series ('S1','S2'). */
    public String fetchTopBboTfex(String series, int lastN) throws IOException {
        // series is passed through as one string, already quoted and comma-joined by the caller,
        // and lastN as decimal text.
        return call("fetchTopBboTfex", series, lastN);
    }

    public String getRankingList(String type, boolean ascending) throws IOException {
        // The boolean is sent as "true" or "false" by String.valueOf.
        return call("getRankingList", type, ascending);
    }

    /** Series of an underlying, futures ("FU") or options ("OPT"). */
    public String getSeriesByUnderlying(int underlyingId, String type) throws IOException {
        return call("getSeriesByUnderlying", underlyingId, type);
    }

    /** Table rows of the listed series ('S1','S2'). */
    public String getFuturesRaw(String series) throws IOException {
        return call("getFuturesRaw", series);
    }

    public String getPortfolioPrice(String account) throws IOException {
        return call("getPortfolioPrice", account);
    }

    /**
     * The doubles go through String.valueOf, so 1.5 is sent as "1.5" and 2 as "2.0".
     */
    public String getStockInPlayTfex(String series, String seriesType, double prior, int page, double price, String side, int rows, int start) throws IOException {
        return call("getStockInPlayTfex", series, seriesType, prior, page, price, side, rows, start);
    }

    public String getSaleByPriceTfex(String series, String seriesType, int start) throws IOException {
        return call("getSaleByPriceTfex", series, seriesType, start);
    }

    public String getSaleByTimeTfex(String series, String seriesType, int page, int rows, int start, String timeFilter) throws IOException {
        // timeFilter goes last, after the three int paging values.
        return call("getSaleByTimeTfex", series, seriesType, page, rows, start, timeFilter);
    }

    /** Market states: Table rows of MarketCode, sStateNumber. */
    public String getTfexMarketInfoData() throws IOException {
        return call("getTfexMarketInfoData");
    }
}
