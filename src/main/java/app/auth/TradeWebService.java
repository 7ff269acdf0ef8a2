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

    protected String call(String method, Object... args) throws IOException {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        return get(endpointUrl + "/" + method + "?p=" + URLEncoder.encode(WebParamFormatter.pack(params), "UTF-8"));
    }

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

    public XmlResult fetchXmlByDevice(String infoUrl, String deviceId) throws Exception {
        return fetchXml(infoUrl + "?device=" + deviceId);
    }

    public XmlResult fetchXmlByDeviceAndGrade(String infoUrl, String deviceId, String grade) throws Exception {
        return fetchXml(infoUrl + "?device=" + deviceId + "&grade=" + URLEncoder.encode(grade, "UTF-8"));
    }

    private XmlResult fetchXml(String url) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        ServerXmlHandler handler = new ServerXmlHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(get(url))), handler);
        return handler.getResult();
    }

    public String userAuthen(String request) throws IOException, XmlPullParserException {
        return call("userAuthen", request);
    }

    public String changePassword(String userId, String oldPassword, String newPassword, String confirmPassword) throws IOException {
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
        return call("logout", userId, session, sessionKey, account, accountType);
    }

    public String getAllInfo() throws IOException {
        return call("getAllInfo");
    }

    public String getTunnelConfig(boolean extended) throws IOException {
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

    // Members the main screens' frame uses.
    public String getSecurityInfo(int securityId, int type) throws IOException {
        return call("getSecurityInfo", securityId, type);
    }

    public String setStopOrderRegister(String userId, Boolean register) throws IOException {
        return call("setStopOrderRegister", userId, register);
    }

    public String getUserAlert(String userId) throws IOException {
        return call("getUserAlert", userId);
    }

    public String saveUserAlert(String userId, String alertType, boolean enabled) throws IOException {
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
        return call("saveFunctionAccessLog", userId, brokerId, deviceId, function, detail, startTime, endTime);
    }

    public String saveSymbolLog(String userId, int brokerId, int securityId, String screen, String deviceId) throws IOException {
        return call("saveSymbolLog", userId, brokerId, securityId, screen, deviceId);
    }

    // Members the order, portfolio and auto-trade pages use.

    // Members the market, news, finance and alert pages use.

    /** Snapshots of the listed securities (',' or '.' separated numbers) with their last sales. */
    public String fetchTopBbo(String securityNumbers, int lastN) throws IOException {
        return call("fetchTopBbo", securityNumbers, lastN);
    }

    /** Odd-lot snapshot: oddlot_info_stat and last_sale. */
    public String fetchQuoteData(int securityNumber, int lastN) throws IOException {
        return call("fetchQuoteData", securityNumber, lastN);
    }

    public String getStockInPlay(int securityNumber, double price, String side, int rows, int start) throws IOException {
        return call("getStockInPlay", securityNumber, price, side, rows, start);
    }

    public String getSaleByPrice(int securityNumber, int firstRow, int rows, int start) throws IOException {
        return call("getSaleByPrice", securityNumber, firstRow, rows, start);
    }

    public String getSaleByTime(int securityNumber, int firstRow, int rows, int start, String timeFilter) throws IOException {
        return call("getSaleByTime", securityNumber, firstRow, rows, start, timeFilter);
    }

    /** security_info_stat rows of the listed securities ("secNo,secNo,..."). */
    public String getFavoriteStats(String securityNumbers) throws IOException {
        return call("getFavoriteStats", securityNumbers);
    }

    /** Top list (MA, MV, GN, LN) of a board (S, M, W, V). */
    public String getTopList(String type, String mode, String board, int count) throws IOException {
        return call("getTopList", type, mode, board, count);
    }

    public String getTurnoverList() throws IOException {
        return call("getTurnoverList");
    }

    public String getBenefitList() throws IOException {
        return call("getBenefitList");
    }

    public String getMarketListByType(int marketId) throws IOException {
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
        return call("requestChart", index, prior, width, height);
    }

    public boolean setRegistrationId(String userId, String token, String deviceId, String accounts) throws IOException {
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
        return call("savePriceAlert", userId, symbol, field, operator, enabled, value, alertId, memo);
    }

    public String savePortAlert(String userId, String account, String stock, String type, int ttf, double costPercent, double changePercent, double onhand) throws IOException {
        return call("savePortAlert", userId, account, stock, type, ttf, costPercent, changePercent, onhand);
    }

    public String saveConfig(String userId, boolean receiveBroker, boolean receiveMarket, boolean receiveOrder, String deviceId, int value) throws IOException {
        return call("saveConfig", userId, receiveBroker, receiveMarket, receiveOrder, deviceId, value);
    }

    /** Records a page or function the user opened, on the access-log service. */
    public String saveFunctionLog(String userId, String function, String detail) throws IOException {
        return call("saveFunctionLog", userId, function, detail);
    }

    /** Records a security the user looked at, on the access-log service. */
    public String saveSymbolLog(String userId, int securityNumber, String screen) throws IOException {
        return call("saveSymbolLog", userId, securityNumber, screen);
    }
}
