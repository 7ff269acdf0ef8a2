/*
 * Calls the broker's web services over HTTP GET. Every named method hands its server method name
 * and arguments to call. call turns each argument to text and packs them with WebParamFormatter
 * into one URL-encoded p parameter, then get fetches the URL and returns the body only on status
 * 200. fetchXmlByDevice and fetchXmlByDeviceAndGrade instead build their own query, and fetchXml
 * SAX-parses the reply into an XmlResult. Instances hold only the endpoint, which setEndpointUrl
 * must set before the first request.
 */
package app.auth;

import app.format.ConnectionHelper;
import app.trade.xml.ServerXmlHandler;
import app.trade.xml.XmlResult;

import f.a.a.webmethod.WebParamFormatter;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client of the broker's web services. A method call is a GET of
 * {@code <endpoint>/<method>?p=<arguments>}, the arguments packed by WebParamFormatter in call
 * order; the reply is the DataSet text or a single value.
 */
public class TradeWebService {

    private String endpointUrl = "";

    public void setEndpointUrl(String url) {
        endpointUrl = url;
    }

    /**
     * Each argument becomes text through String.valueOf: ints become decimal, booleans "true" or
     * "false", and a null becomes "null". The array is packed by WebParamFormatter.pack and
     * URL-encoded as UTF-8 into the single p value. For example, call("getPortfolio", "A1")
     * requests endpoint/getPortfolio?p= followed by the encoded pack of {"A1"}.
     */
    protected String call(String method, Object... args) throws IOException {
        // The array is sized to args, so a call with no arguments still packs an empty array.
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        return get(endpointUrl + "/" + method + "?p=" + URLEncoder.encode(WebParamFormatter.pack(params), "UTF-8"));
    }

    /**
     * A null connection becomes an IOException naming the URL. Only status 200 returns the body.
     * Any other status throws with the code and message, for example "500 Internal Server Error".
     * The finally disconnects whether reading succeeded or threw, so no connection is left open
     * after a call.
     */
    protected static String get(String url) throws IOException {
        URLConnection connection = ConnectionHelper.openConnection2(url);
        if (connection == null) {
            throw new IOException("Cannot open " + url);
        }
        try {
            ConnectionHelper.HttpResult result = ConnectionHelper.readResponse(connection);
            if (result.responseCode != 200) {
                throw new IOException(result.responseCode + " " + result.responseMessage);
            }
            return result.body;
        } finally {
            ConnectionHelper.disconnect(connection);
        }
    }

    /**
     * deviceId is appended as given, with no URL encoding, unlike grade in the next method.
     */
    public XmlResult fetchXmlByDevice(String infoUrl, String deviceId) throws Exception {
        return fetchXml(infoUrl + "?device=" + deviceId);
    }

    public XmlResult fetchXmlByDeviceAndGrade(String infoUrl, String deviceId, String grade) throws Exception {
        // grade is URL-encoded as UTF-8 and deviceId is not.
        return fetchXml(infoUrl + "?device=" + deviceId + "&grade=" + URLEncoder.encode(grade, "UTF-8"));
    }

    /**
     * Reads the whole reply with get before parsing, so non-200 replies fail before any XML is
     * touched. The namespace-aware parser streams events to the handler, and getResult is read
     * only after parse returns. Network, status and parse errors all surface as the declared
     * Exception.
     */
    private XmlResult fetchXml(String url) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        ServerXmlHandler handler = new ServerXmlHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(get(url))), handler);
        return handler.getResult();
    }

    public String userAuthen(String request) throws IOException, XmlPullParserException {
        // The whole request string goes as one packed argument.
        return call("userAuthen", request);
    }

    public String changePassword(String userId, String oldPassword, String newPassword, String confirmPassword) throws IOException {
        // The three password values are sent in order: old, new, confirmation.
        return call("changePassword", userId, oldPassword, newPassword, confirmPassword);
    }

    public String changePincode(String oldPincode, String newPincode) throws IOException {
        return call("changePincode", oldPincode, newPincode);
    }

    public String sendOtp(String phone, String session, String userId, String password, String token, String deviceInfo) throws IOException {
        return call("sendOtp", phone, session, userId, password, token, deviceInfo);
    }

    public String verifyOtp(String phone, String otp, String session, String userId, String password, String refCode, String brokerParams, String deviceInfo) throws IOException {
        return call("verifyOtp", phone, otp, session, userId, password, refCode, brokerParams, deviceInfo);
    }

    public String skipOtp(String userId, String sessionId) throws IOException {
        return call("skipOtp", userId, sessionId);
    }

    public String savePdpaUser(String userId) throws IOException {
        return call("savePdpaUser", userId);
    }

    public String checkHeartbeat(String info) throws IOException {
        return call("checkHeartbeat", info);
    }

    public String logout(String userId, int session, String sessionKey, String account, String accountType) throws IOException {
        // session is sent as decimal text between userId and sessionKey.
        return call("logout", userId, session, sessionKey, account, accountType);
    }

    public String getAllInfo() throws IOException {
        return call("getAllInfo");
    }

    public String getTunnelConfig(boolean extended) throws IOException {
        // extended is sent as "true" or "false".
        return call("getTunnelConfig", extended);
    }

    public String getCommentAddress() throws IOException {
        return call("getCommentAddress");
    }

    public String getMarketStatus() throws IOException {
        return call("getMarketStatus");
    }

    public String getAccountUserId(String userId) throws IOException {
        return call("getAccountUserId", userId);
    }

    public String fetchGrade(String userId, String password, String app) throws IOException {
        return call("fetchGrade", userId, password, app);
    }

    public String getSecurityInfo(int securityId, int type) throws IOException {
        return call("getSecurityInfo", securityId, type);
    }

    public String setStopOrderRegister(String userId, Boolean register) throws IOException {
        // register is a boxed Boolean, so a null is sent as the text "null".
        return call("setStopOrderRegister", userId, register);
    }

    public String getUserAlert(String userId) throws IOException {
        return call("getUserAlert", userId);
    }

    public String saveUserAlert(String userId, String alertType, boolean enabled) throws IOException {
        // enabled is sent as "true" or "false".
        return call("saveUserAlert", userId, alertType, enabled);
    }

    public String getNews(String sourceMode, String account, String portfolio, String favorite, String symbol, String lastNewsId) throws IOException {
        return call("getNews", sourceMode, account, portfolio, favorite, symbol, lastNewsId);
    }

    public String getUserNews(String userId, String account, String lastNewsId) throws IOException {
        return call("getUserNews", userId, account, lastNewsId);
    }

    public String saveAccessLog(String userId, int session, String brokerId, String deviceId) throws IOException {
        return call("saveAccessLog", userId, session, brokerId, deviceId);
    }

    public String saveFunctionAccessLog(String userId, int brokerId, String deviceId, String function, String detail,
                                        String startTime, String endTime) throws IOException {
        // This saveFunctionAccessLog overload sends seven arguments with brokerId second; the
        // other overload sends four to the same server method name.
        return call("saveFunctionAccessLog", userId, brokerId, deviceId, function, detail, startTime, endTime);
    }

    public String saveSymbolLog(String userId, int brokerId, int securityId, String screen, String deviceId) throws IOException {
        // This saveSymbolLog overload sends five arguments; the three-argument overload further
        // down uses the same server method name.
        return call("saveSymbolLog", userId, brokerId, securityId, screen, deviceId);
    }

    public String verifyStockOrder(String symbol, String side, long volume, String price, String account) throws IOException {
        // The account goes last here, after the order fields.
        return call("verifyStockOrder", symbol, side, volume, price, account);
    }

    public String verifyOrder(String symbol, String side, long volume, String price, long publicVolume, String condition) throws IOException {
        // Unlike verifyStockOrder, this sends publicVolume and condition and no account.
        return call("verifyOrder", symbol, side, volume, price, publicVolume, condition);
    }

    // The order goes for the current account with the PIN the order pages saved in the session.
    public String sendStockOrder(String symbol, String side, long volume, String price, long publicVolume, String condition, int flag, String depositType) throws IOException {
        // AppSession.currentAccount and the PIN are read when this runs and appended after
        // depositType, making ten arguments. Changing the current account before the call changes
        // where the order goes.
        return call("sendStockOrder", symbol, side, volume, price, publicVolume, condition, flag, depositType, AppSession.currentAccount, AppSession.getPinCode());
    }

    public String fetchOrders(String account, String accountType, int market, String subAccount, String userId, String symbol, String side, String status, long fromOrder, int count, int page) throws IOException {
        // Eleven arguments in this exact order; fromOrder, count and page are sent as decimal
        // text.
        return call("fetchOrders", account, accountType, market, subAccount, userId, symbol, side, status, fromOrder, count, page);
    }

    public String fetchDeals(String sendDate, long orderNo, int page, int count, int offset) throws IOException {
        // sendDate comes first here, then orderNo and the three paging ints.
        return call("fetchDeals", sendDate, orderNo, page, count, offset);
    }

    public String fetchDealById(long orderNo) throws IOException {
        return call("fetchDealById", orderNo);
    }

    public String cancelOrder(String sendDate, long orderNo, String account, String userId, String sessionKey, String pin, String deviceInfo, String clientIp) throws IOException {
        // Starts with sendDate, unlike TfexWebService's cancelOrder, which starts with orderNo.
        return call("cancelOrder", sendDate, orderNo, account, userId, sessionKey, pin, deviceInfo, clientIp);
    }

    public String cancelPendingOrder(String sendDate, String time, long orderNo, String pin, String sessionKey) throws IOException {
        // time goes between sendDate and orderNo.
        return call("cancelPendingOrder", sendDate, time, orderNo, pin, sessionKey);
    }

    public String sendEditOrder(String sessionKey, String userId, long orderNo, String price, long volume, String symbol, String account, long publicVolume, int trusteeType, String pin, String ip, String deviceInfo) throws IOException {
        // Twelve arguments, with sessionKey and userId ahead of the order fields, and pin, ip and
        // deviceInfo last.
        return call("sendEditOrder", sessionKey, userId, orderNo, price, volume, symbol, account, publicVolume, trusteeType, pin, ip, deviceInfo);
    }

    public String getEditOrderHistory(String account, long orderNo, String sendDate, String type) throws IOException {
        return call("getEditOrderHistory", account, orderNo, sendDate, type);
    }

    public String getCustomerCredit(String account, String symbol) throws IOException {
        return call("getCustomerCredit", account, symbol);
    }

    public String getCustomerCreditByType(String account, String accountType, String symbol) throws IOException {
        // accountType sits between account and symbol.
        return call("getCustomerCreditByType", account, accountType, symbol);
    }

    public String getEquity(String account, String accountType) throws IOException {
        return call("getEquity", account, accountType);
    }

    public String viewCustomersInfo(String account) throws IOException {
        return call("viewCustomersInfo", account);
    }

    public String viewCustomerProjectedProfitLoss(String account, String param, int page, int count) throws IOException {
        // page and count are sent as the last two arguments; the three report methods that follow
        // use the same paging pair.
        return call("viewCustomerProjectedProfitLoss", account, param, page, count);
    }

    public String viewCustomerRealizeProfitLoss(String account, String param, int page, int count) throws IOException {
        return call("viewCustomerRealizeProfitLoss", account, param, page, count);
    }

    public String viewCustomerConfirmSummary(String account, int serviceType, String param, int page, int count) throws IOException {
        return call("viewCustomerConfirmSummary", account, serviceType, param, page, count);
    }

    public String viewCustomerMainSummaryReport(String account, String param) throws IOException {
        return call("viewCustomerMainSummaryReport", account, param);
    }

    public String viewCustomerFscoreAnalysis(String account) throws IOException {
        return call("viewCustomerFscoreAnalysis", account);
    }

    public String viewCustomerBetaAnalysis(String account) throws IOException {
        return call("viewCustomerBetaAnalysis", account);
    }

    public String loadRiskReport(String userId, String account, String accountType) throws IOException {
        return call("loadRiskReport", userId, account, accountType);
    }

    public String loadIndicatorPrice(String indicator, String symbol, int value) throws IOException {
        // value is sent as decimal text after the symbol.
        return call("loadIndicatorPrice", indicator, symbol, value);
    }

    public String getStockInfo(int securityId, int market) throws IOException {
        // getStockInfo and getQuoteInfo take the same two ints and differ only in the server
        // method name.
        return call("getStockInfo", securityId, market);
    }

    public String getQuoteInfo(int securityId, int market) throws IOException {
        return call("getQuoteInfo", securityId, market);
    }

    public String getAccountName(String userId, boolean register) throws IOException {
        return call("getAccountName", userId, register);
    }

    public String getAutoTradeOrders(String userId, String account, String algorithm, String fromDate, String toDate, String status, boolean history) throws IOException {
        // history is sent as "true" or "false" after the date range and status.
        return call("getAutoTradeOrders", userId, account, algorithm, fromDate, toDate, status, history);
    }

    public String sendOrder(String command) throws IOException {
        // command goes through as one argument.
        return call("sendOrder", command);
    }

    // The lists go as one argument, their items joined by "|".
    public String saveRiskConfig(String account, java.util.List<String> values) throws IOException {
        // String.join gives "" for an empty list and "a|b" for ["a","b"]. A null item becomes
        // "null", and a null list throws NullPointerException before any request is made.
        return call("saveRiskConfig", account, String.join("|", values));
    }

    public String checkAutoTrade(String account, java.util.List<String> orders) throws IOException {
        // Same joining as saveRiskConfig: the orders travel as one "|"-joined argument.
        return call("checkAutoTrade", account, String.join("|", orders));
    }

    public String sendAutoTrade(String userId, String account, java.util.List<String> orders) throws IOException {
        // userId precedes the account here, unlike checkAutoTrade.
        return call("sendAutoTrade", userId, account, String.join("|", orders));
    }
    public String saveFunctionAccessLog(String userId, String function, String detail, String deviceId) throws IOException {
        // This overload omits brokerId and the times, so it sends four arguments.
        return call("saveFunctionAccessLog", userId, function, detail, deviceId);
    }

    /** Snapshots of the listed securities (',' or '.' separated numbers) with their last sales. */
    public String fetchTopBbo(String securityNumbers, int lastN) throws IOException {
        // securityNumbers travels as one string, already joined by the caller.
        return call("fetchTopBbo", securityNumbers, lastN);
    }

    /** Odd-lot snapshot: oddlot_info_stat and last_sale. */
    public String fetchQuoteData(int securityNumber, int lastN) throws IOException {
        return call("fetchQuoteData", securityNumber, lastN);
    }

    public String getStockInPlay(int securityNumber, double price, String side, int rows, int start) throws IOException {
        // price goes through String.valueOf, so 12.5 is sent as "12.5" and 12 as "12.0".
        return call("getStockInPlay", securityNumber, price, side, rows, start);
    }

    public String getSaleByPrice(int securityNumber, int firstRow, int rows, int start) throws IOException {
        return call("getSaleByPrice", securityNumber, firstRow, rows, start);
    }

    public String getSaleByTime(int securityNumber, int firstRow, int rows, int start, String timeFilter) throws IOException {
        // timeFilter goes after the three paging ints.
        return call("getSaleByTime", securityNumber, firstRow, rows, start, timeFilter);
    }

    /** security_info_stat rows of the listed securities ("secNo,secNo,..."). */
    public String getFavoriteStats(String securityNumbers) throws IOException {
        return call("getFavoriteStats", securityNumbers);
    }

    /** Top list (MA, MV, GN, LN) of a board (S, M, W, V). */
    public String getTopList(String type, String mode, String board, int count) throws IOException {
        // count is sent as decimal text after the type, mode and board codes.
        return call("getTopList", type, mode, board, count);
    }

    public String getTurnoverList() throws IOException {
        return call("getTurnoverList");
    }

    public String getBenefitList() throws IOException {
        return call("getBenefitList");
    }

    public String getMarketListByType(int marketId) throws IOException {
        // marketId is sent as decimal text.
        return call("getMarketListByType", marketId);
    }

    public String getSectorStats(int sectorNumber) throws IOException {
        return call("getSectorStats", sectorNumber);
    }

    public String getCmprList(int count) throws IOException {
        return call("getCmprList", count);
    }

    public String getPortfolio(String account) throws IOException {
        return call("getPortfolio", account);
    }

    /** The account's symbols as 'A','B',... */
    public String getPortfolioSymbols(String account) throws IOException {
        return call("getPortfolioSymbols", account);
    }

    public String getMarketInfoData() throws IOException {
        return call("getMarketInfoData");
    }

    public String getSectorInfoData() throws IOException {
        return call("getSectorInfoData");
    }

    public String getIndustryInfoData() throws IOException {
        return call("getIndustryInfoData");
    }

    /** Base64 of the index chart image. */
    public String requestChart(String index, double prior, int width, int height) throws IOException {
        // prior is sent as text and width and height as decimal text.
        return call("requestChart", index, prior, width, height);
    }

    public boolean setRegistrationId(String userId, String token, String deviceId, String accounts) throws IOException {
        // The reply is trimmed and then parsed case-insensitively, so " TRUE\n" gives true. Any
        // other text, including an empty reply, gives false.
        return Boolean.parseBoolean(call("setRegistrationId", userId, token, deviceId, accounts).trim());
    }

    public String getPriceAlerts(String userId) throws IOException {
        return call("getPriceAlerts", userId);
    }

    public String getPortAlerts(String account) throws IOException {
        return call("getPortAlerts", account);
    }

    /** The price-alert log: TAB rows. */
    public String getLogList(String userId) throws IOException {
        return call("getLogList", userId);
    }

    /** The user's alert settings: TABLE1. */
    public String getAlertSnapshot(String userId) throws IOException {
        return call("getAlertSnapshot", userId);
    }

    public String loadNotificationLog(String userId, int page) throws IOException {
        return call("loadNotificationLog", userId, page);
    }

    public String savePriceAlert(String userId, String symbol, String field, int operator, String enabled, double value, int alertId, String memo) throws IOException {
        // operator and alertId are sent as decimal text and value as double text; enabled is
        // passed as the caller's own string.
        return call("savePriceAlert", userId, symbol, field, operator, enabled, value, alertId, memo);
    }

    public String savePortAlert(String userId, String account, String stock, String type, int ttf, double costPercent, double changePercent, double onhand) throws IOException {
        // ttf is sent as an int and the three percentages or amounts as double text.
        return call("savePortAlert", userId, account, stock, type, ttf, costPercent, changePercent, onhand);
    }

    public String saveConfig(String userId, boolean receiveBroker, boolean receiveMarket, boolean receiveOrder, String deviceId, int value) throws IOException {
        // The three flags are sent as "true" or "false"; value goes last, after deviceId.
        return call("saveConfig", userId, receiveBroker, receiveMarket, receiveOrder, deviceId, value);
    }

    /** The user's five favourite pages, ";"-joined, each a ","-joined list of symbols. */
    public String saveFavorites(String userId, String favorites) throws IOException {
        // favorites is sent as one string.
        return call("saveFavorites", userId, favorites);
    }

    /** Records a security the user looked at, on the access-log service. */
    public String saveSymbolLog(String userId, int securityNumber, String screen) throws IOException {
        // Three arguments, with no brokerId or deviceId, unlike the five-argument overload.
        return call("saveSymbolLog", userId, securityNumber, screen);
    }
}
