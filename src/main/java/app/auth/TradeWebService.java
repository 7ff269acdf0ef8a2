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

    // Members the order, portfolio and auto-trade pages use.
    public String saveFunctionAccessLog(String userId, String function, String detail, String deviceId) throws IOException {
        return call("saveFunctionAccessLog", userId, function, detail, deviceId);
    }

    // Members the market, news, finance and alert pages use.
}
