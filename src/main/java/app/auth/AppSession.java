package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;

import androidx.fragment.app.FragmentManager;

import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.twofa.PdpaWebviewDialogFragment;
import com.belronia.i2trade.DroidExtra.twofa.TwoFaWebDialogFragment;

import app.tunnel.TunnelClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The app's global state: the session, the screen objects and the helpers every part shares.
 */
public class AppSession {

    private static final String TAG = "i2Trade";

    // Set by MainActivity when it starts.
    public static MainActivity mainActivity;
    public static Resources appResources;
    public static FragmentManager fragmentManager;

    // Hosts the HTTPS hostname verifier accepts (ConnectionHelper), filled by addHostName.
    public static final Set<String> hostNames = new HashSet<String>();

    public static int brokerId;
    public static String backupFeeProfile = "";
    // The current account is an equity (SET) account rather than a TFEX one.
    public static boolean isEntryAccount;
    // Multi-market (TFEX) mode, on when the info document names a derivatives server.
    public static boolean isExtendedFavorites;
    // The market session number and state code from market_status.
    public static int tradeModeIndex;
    public static String lastErrorMessage = "";
    // Market data loaded after login (InfoLoader) and the stream that keeps it current.
    public static PositionStore settingsStore;
    public static IndexStore indexStore;
    public static TunnelClient activeConnection;
    public static ArrayList<String> watchlistMain;
    public static ArrayList<String> watchlistFourth;
    public static ArrayList<String> watchlistFifth;
    public static String currentStock = "";
    public static boolean isOrderSorting;
    public static String lastLoginMessage = "";
    public static String orderFilterDate = "";
    public static String orderFilterStatus = "";
    // Push (true) or pull connection mode of the tunnel.
    public static boolean isCacheEnabled;
    // The page the main screen shows.
    public static String orderFilterQty = "";
    // The trading PIN the user entered last.
    public static String savedPinCode = "";

    public static int accessFlags;
    public static String accountCode = "";
    public static TreeMap<String, String> accountEntryMap = new TreeMap<String, String>();
    public static String accountName = "";
    public static String accountRegion = "";
    public static TradeWebService accountServerApi;
    public static String accountTypeCode = "";
    public static LinkedHashMap<String, String> accountTypeMap = new LinkedHashMap<String, String>();
    // Login channel codes sent with the login request.
    public static String appCode = "AD";
    public static String bioAppCode = "ADB";
    public static String brokerName = "";
    public static String[] brokerNames = new String[]{"AECS", "AIRA", "ASP", "AWS", "CGS-CIMB", "CNS", "KINGSFORD", "KTZ",
            "LHSEC", "MAYBANK KIMENG", "RHBS", "YUANTA", "efin Staff", "MOU", "KS"};
    public static String cashFeeProfile = "";
    public static float chartMinZoom;
    public static float chartTextSize = 14f;
    public static String clientCode = "";
    public static String clientLevel = "";
    public static String clientName = "";
    public static String clientRefId = "";
    public static String clientRegion = "";
    public static String clientStatus = "";
    public static String clientType = "";
    public static String creditFeeProfile = "";
    public static String cryptoIv = "";
    public static String cryptoKey = "";
    public static String currentAccount = "";
    public static LoginConfig currentUser;
    public static String defaultAccount = "";
    public static String defaultWarningText = "";
    public static OrderBook derivStore;
    public static String deviceId = "";
    public static String deviceModel = "";
    public static double feePercent;
    public static double feeTaxPercent;
    public static String functionLogPage = "";
    public static String futuresAccountName = "";
    public static String futuresSessionId = "";
    public static String futuresSessionKey = "";
    public static boolean ifisEnabled;
    public static boolean isAccessLogEnabled;
    public static boolean isAccountLoaded;
    public static boolean isAccountSwitchPending;
    public static boolean isAppInBackground;
    public static boolean isAutoRefresh;
    public static boolean isDebugMode;
    public static boolean isDerivativeEnabled;
    public static boolean isFirstLaunch;
    public static boolean isFunctionLogEnabled;
    public static boolean isGraphEnabled;
    public static boolean isNotificationEnabled;
    public static boolean isNotificationShowing;
    public static boolean isPriceAlertOn;
    public static boolean isRememberUser;
    public static boolean isSecureLogin;
    public static boolean isSessionCleared;
    public static boolean isSslWarningShown;
    public static boolean isSyncing;
    public static boolean isThirdPartyOpened;
    public static boolean isTradingEnabled;
    public static boolean isUserChanged;
    public static boolean isUserListLoaded;
    public static boolean isWaitingForRetry;
    public static String lastAccountCode = "";
    public static String lastAccountName = "";
    public static String lastAccountType = "";
    public static String lastSearchTerm = "";
    public static String loginAppCode = "AD";
    public static int loginCount;
    public static TradeWebService loginServerApi;
    public static String loginUserId = "";
    public static FingerprintHelper mainScreen;
    public static String marginFeeProfile = "";
    public static String newsDate = "";
    public static String newsSource = "";
    public static String newsTitle = "";
    public static String newsUrl = "";
    public static TradeWebService orderServerApi;
    public static String orderSide = "";
    public static String orderType = "";
    public static String pendingDeepLink = "";
    public static String pendingOrderPrice = "";
    public static String pendingOrderRef = "";
    public static String pendingOrderSymbol = "";
    public static int pendingRequestCount;
    public static int pinRetryLimit;
    public static SharedPreferences prefs;
    // The app version the login request reports.
    public static String priceSymbol = "5.1.8";
    public static String primaryAccountFlag = "";
    public static String quoteChange = "";
    public static String quoteCode = "";
    public static String quoteName = "";
    public static String quotePrice = "";
    public static String quoteVolume = "";
    public static ArrayList<String> recentSymbols = new ArrayList<String>();
    public static int refreshIntervalSeconds;
    public static HashMap<String, LoginConfig> rememberedUsers = new HashMap<String, LoginConfig>();
    public static int retryAttempts;
    public static int retryCount;
    public static TfexWebService secondFactorState;
    public static String secondaryAccountFlag = "";
    public static TradeWebService serverApi;
    public static String sessionId = "";
    public static QuoteBook stockStore;
    public static TradeWebService symbolLogServerApi;
    public static int tabIndex;
    public static String thirdPartyBaseUrl = "";
    public static String thirdPartyMode = "AD3";
    public static String thirdPartyType = "AD3";
    public static String tickerCode = "";
    public static String timeInForce = "";
    public static int timeoutMillis;
    public static int timeoutSeconds;
    public static String tradeSessionKey = "";
    public static String tradeSideFlag = "";
    public static boolean useSecondarySession;
    public static int userBrokerId;
    public static String userId = "";
    public static String validity = "";
    public static ArrayList<String> watchlistSecondary;
    public static ArrayList<String> watchlistThird;
    public static WindowManager windowManager;

    // Broker ids by the names in brokerNames.
    private static final int[] brokerIds = new int[]{14, 7, 8, 10, 11, 1, 20, 2, 13, 4, 3, 12, 88, 90, 19};
    // Broker logos, in the order of brokerNames.
    private static final int[] brokerLogos = new int[]{R.drawable.broker_logo_aecs, R.drawable.broker_logo_aira,
            R.drawable.broker_logo_asp, R.drawable.broker_logo_aws, R.drawable.broker_logo_cgs_cimb, R.drawable.broker_logo_cns,
            R.drawable.broker_logo_kingsford, R.drawable.broker_logo_ktz, R.drawable.broker_logo_lhsec,
            R.drawable.broker_logo_maybank_kimeng, R.drawable.broker_logo_rhbs, R.drawable.broker_logo_yuanta,
            R.drawable.broker_logo_efin_staff, R.drawable.broker_logo_mou, R.drawable.broker_logo_ks};
    // The five favourite lists, each a ","-separated list of symbols.
    private static String[] favoritePages = new String[]{"", "", "", "", ""};

    public static final class ColorPalette {
        public static int yellowColor = 0xFFFFD700;
        public static int pinkColor = 0xFFFF69B4;
        public static int amberColor = 0xFFFFBF00;
        public static int greenColor = 0xFF00C853;
        public static int redColor = 0xFFE53935;
        public static int brightRedColor = 0xFFFF1744;
        public static int brightGreenColor = 0xFF00E676;
        public static int orangeColor = 0xFFFF9800;
        public static int magentaColor = 0xFFFF00FF;
        public static int purpleColor = 0xFF9C27B0;
        public static int cyanColor = 0xFF00E5FF;
    }

    public static void logError(String tag, Exception ex) {
        Log.e(TAG, tag, ex);
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        logDebug("Used memory (KB) = " + (runtime.totalMemory() - runtime.freeMemory()) / 1024);
    }

    public static void addHostName(String url) {
        if (url == null) {
            return;
        }
        String host = Uri.parse(url.trim()).getHost();
        if (host != null && host.length() > 0) {
            hostNames.add(host);
        }
    }

    /**
     * Points a broker server address at the server the setting i2trade.server names (such as
     * http://127.0.0.1:8080), keeping its path and query; with no setting the address stays.
     */
    public static String toConfiguredServer(String url) {
        String server = System.getProperty("i2trade.server", "");
        if (server.equals("")) {
            return url;
        }
        Uri uri = Uri.parse(url);
        return server + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
    }

    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static LoginConfig getLastUser() {
        return new LoginConfig(prefs.getString("LastUser", ""));
    }

    public static HashMap<String, LoginConfig> getRememberedUsers() {
        HashMap<String, LoginConfig> users = new HashMap<String, LoginConfig>();
        for (String config : prefs.getStringSet("RememberedUsers", new HashSet<String>())) {
            LoginConfig user = new LoginConfig(config);
            users.put(user.toSummary(), user);
        }
        return users;
    }

    public static void updateRememberedUsers() {
        Set<String> configs = new HashSet<String>();
        for (LoginConfig user : rememberedUsers.values()) {
            configs.add(user.toConfigString());
        }
        prefs.edit().putStringSet("RememberedUsers", configs).apply();
    }

    /**
     * Keeps the user as the last one logged in and, with "remember me" on, among the remembered
     * users (a user typed in, "B", is remembered as a user entry, "U"); otherwise the user is
     * forgotten.
     */
    public static void saveCurrentUserInfo(LoginConfig user) {
        if (isRememberUser) {
            if (user.type.equals("B")) {
                user.type = "U";
            }
            rememberedUsers.put(user.toSummary(), user);
        } else {
            rememberedUsers.remove(user.toSummary());
        }
        prefs.edit().putString("LastUser", user.toConfigString()).putBoolean("IsRememberUser", isRememberUser).apply();
        updateRememberedUsers();
    }

    public static String getClientGuid(int brokerId) {
        String key = "ClientGuid" + brokerId;
        String guid = prefs.getString(key, "");
        if (guid.equals("")) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString(key, guid).apply();
        }
        return guid;
    }

    public static int getBrokerCodeById(String brokerName) {
        for (int i = 0; i < brokerNames.length; i++) {
            if (brokerNames[i].equals(brokerName)) {
                return brokerIds[i];
            }
        }
        return -1;
    }

    public static int getBrokerLogoRes(String brokerName) {
        for (int i = 0; i < brokerNames.length; i++) {
            if (brokerNames[i].equals(brokerName)) {
                return brokerLogos[i];
            }
        }
        return 0;
    }

    public static int getScreenIconByName(String screenName) {
        return screenName.equals("Tablet Screen") ? R.drawable.screen_tablet : R.drawable.screen_mobile;
    }

    public static int getNavIcon(String deviceId) {
        return getScreenIconByName(deviceId.equals("T") ? "Tablet Screen" : "Mobile Screen");
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getDisplaySessionId() {
        return sessionId;
    }

    public static String getPinCode() {
        return savedPinCode;
    }

    public static String buildDeviceInfo() {
        return "model=" + deviceModel + ";os=Android " + Build.VERSION.RELEASE + ";device=" + deviceId;
    }

    public static String getEncryptedDeviceInfo() {
        return CryptoUtil.encrypt(buildDeviceInfo());
    }

    public static void setFavorites(String favs) {
        String[] pages = favs.split(";", -1);
        for (int i = 0; i < favoritePages.length; i++) {
            favoritePages[i] = i < pages.length ? pages[i] : "";
        }
    }

    /**
     * Forgets the session of the user logged in before a partner app handed over another one.
     */
    public static void clearThirdPartyInfo() {
        loginUserId = "";
        sessionId = "";
        userBrokerId = 0;
        currentAccount = "";
        accountTypeCode = "";
    }

    /**
     * Ends a session on the server; the reply is not used.
     */
    public static void logOutOldUser(String userId, int sessionNumber, String sessionKey, boolean secondary, String account, String accountType) {
        try {
            if (loginServerApi != null) {
                loginServerApi.logout(userId, sessionNumber, sessionKey, account, accountType);
            }
        } catch (Exception ex) {
            logError("logOutOldUser", ex);
        }
    }

    public static void showWebview2faDialog(String url, String javascript, TwoFaWebDialogFragment.TwoFaCallback callback, int orientation) {
        TwoFaWebDialogFragment dialog = TwoFaWebDialogFragment.newInstance(url, javascript, orientation);
        dialog.setCallback(callback);
        dialog.show(fragmentManager, "TwoFaWebDialogFragment");
    }

    public static void showWebviewPdpaDialog(String url, String javascript, PdpaWebviewDialogFragment.OnPdpaListener listener, int orientation) {
        PdpaWebviewDialogFragment dialog = PdpaWebviewDialogFragment.newInstance(url, javascript, orientation);
        dialog.setListener(listener);
        dialog.show(fragmentManager, "PdpaWebviewDialogFragment");
    }

    public static void showSslErrorDialog(Context context, SslErrorHandler handler, SslError error) {
        new AlertDialog.Builder(context)
                .setMessage("The certificate of this page is not trusted. Continue anyway?")
                .setPositiveButton("Continue", (dialog, which) -> handler.proceed())
                .setNegativeButton("Cancel", (dialog, which) -> handler.cancel())
                .show();
    }

    // Members the main screens' frame uses.

    // Members the order, portfolio and auto-trade pages use.
    // Opens a web page (such as a help video) in the web-view dialog.
    public static void showWebviewDialog(String url) {
        com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment.newInstance(url, "").show(fragmentManager, "WebviewDialogFragment");
    }
    // The page shown in the main view; it gets the stream messages, touches and dialog results.
    public static ChartListener portfolioController;
    // The broker turns on the second auto-trade gate.
    public static boolean derivativeTradeEnabled;
    // Status filter of the auto-trade order list ("ALL" ...).
    public static String statusFilter = "";
    // The broker lets open orders (and auto-trade orders) be cancelled from the order lists.
    public static boolean cancelAllowed;
    // The broker lets the buy/sell page send an auto stop after an order.
    public static boolean autoStopEnabled;

    // Logs the symbol a screen opened on the access-log service.
    public static void saveSymbolLog(int securityId, String screen) {
        saveInternalFunctionAccessLog(screen, Integer.toString(securityId));
    }
    // The order box type last chosen ("1", "2", "3", "MM"), kept as the LastOrdBoxType preference.
    public static String orderFilterSymbol = "";
    // The stock or series symbol the order pages show.
    public static String orderFilterMarket = "";
    // The order status filter the order list shows.
    public static String orderFilterType = "";
    // The market the portfolio shows ("SET", "TFEX" or "ALL").
    public static String orderFilterSide = "";
    // Failed PIN checks since login; sending stops at pinRetryLimit.
    public static int pinRetryCount;
    // Set by checkPinCode before each order, edit or cancel.
    public static boolean isPinVerified;
    // Type of the current account ("C" cash, "H" cash balance, "B" credit balance, ...).
    public static String currentAccountType = "";
    // PC code of the current account, the order channel of auto-trade legs.
    public static String currentPcCode = "";
    // Order request keys sent with edits, cancels and TFEX orders.
    public static String guid = "";
    public static String guidValue = "";
    public static String sessionSuffix = "";
    // The current account is a derivatives (credit by type) account.
    public static boolean isDerivativeAccount;
    // The broker shows the alternate order information (offline orders, other columns).
    public static boolean altService;
    // The ITDS reports use the alternate field names.
    public static boolean alternateMode;
    // The net-settle column is hidden.
    public static boolean hideNetSettle;
    // The auto-trade disclaimer was accepted.
    public static boolean isAutoTradeAccepted;
    public static boolean isCreditLayout;
    public static boolean isCodeMapEnabled;
    public static boolean useNameAsAvailableId;
    public static boolean useStockMarkers;
    // The symbol last chosen on the auto-trade and portfolio pages.
    public static String lastStockCode = "";
    public static String selectedSymbol = "";
    // Order data handed over by a partner app: account, symbol and side.
    public static String pendingOrderSide = "";
    public static String pendingOrderQty = "";
    public static String pendingOrderType = "";
    // Bar height and text size of the tablet pages.
    public static float chartLineWidth;

    public static void setPinCode(String pin) {
        savedPinCode = pin;
    }

    /**
     * Checks the PIN entered before an order is sent: it must be there, be digits only, and the
     * failed tries must not have reached the limit. Sets isPinVerified and returns the message to
     * show when it is not verified.
     */
    public static String checkPinCode() {
        String message = "";
        isPinVerified = false;
        if (pinRetryCount >= pinRetryLimit) {
            message = "*** Pincode Locked. ***\nPlease logout and login again!";
        } else if (savedPinCode == null || savedPinCode.trim().length() == 0) {
            message = "Please input Pincode.";
        } else if (!savedPinCode.trim().matches("[0-9]+")) {
            message = "Invalid Pincode.";
        } else {
            isPinVerified = true;
        }
        return message;
    }

    public static boolean isCreditAccountType(String type) {
        return type != null && (type.equals("B") || type.equals("M"));
    }

    public static boolean isCreditBalanceAccount() {
        return isCreditAccountType(currentAccountType);
    }

    public static boolean isCashAccount(String type) {
        return type != null && (type.equals("C") || type.equals("H"));
    }

    // An account may send orders when the login reply marks it "Y".
    public static boolean isEntryOrdAccount(String account) {
        return "Y".equals(accountEntryMap.get(account));
    }

    // Feature bits the broker turns on with the autotrade control (2, 16, 32, 64 ...).
    public static boolean hasFlag(int bit) {
        return (accessFlags & bit) != 0;
    }

    /**
     * The device's first IP address that is not a loopback one, IPv4 or IPv6; "" when there is
     * none.
     */
    public static String getIpAddress(boolean ipv4) {
        try {
            for (java.net.NetworkInterface face : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress address : java.util.Collections.list(face.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof java.net.Inet4Address) == ipv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            logError("getIpAddress", ex);
        }
        return "";
    }

    public static String getAndroidId() {
        if (mainActivity == null) {
            return deviceId;
        }
        return android.provider.Settings.Secure.getString(mainActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    // Commission and VAT, as a fraction of the order value.
    public static double calcTotalFee() {
        return (feePercent / 100) * (1 + feeTaxPercent / 100);
    }

    /**
     * The name shown for an account type; a credit account that may turn over is marked so, and
     * the sub type follows in brackets when there is one.
     */
    public static String getAccountTypeLabel(String type, boolean allowTurnover, String subType) {
        String label = app.format.TradeHelper.getAccountTypeName(type);
        if (allowTurnover && isCreditAccountType(type)) {
            label = label + " (T/O)";
        }
        if (subType != null && subType.length() > 0) {
            label = label + " [" + subType + "]";
        }
        return label;
    }

    // A status name of the order list filter to its code; "ALL" and unknown names give "".
    public static String getOrderStatusCode(String statusName) {
        switch (statusName.trim().toUpperCase()) {
            case "OPEN":
                return "O";
            case "MATCHED":
                return "M";
            case "CANCELLED":
                return "X";
            case "REJECTED":
                return "R";
            case "PENDING":
                return "PO";
            default:
                return "";
        }
    }

    // Rounds a price down to the tick size of its price band.
    public static double roundPriceToTick(String symbol, double price) {
        double tick = app.format.TradeHelper.getTickSize(false, price);
        return tick > 0 ? Math.floor(price / tick + 1e-9) * tick : price;
    }

    // Letter grade (A best .. E) of a score from 0 to 100.
    public static String getGradeFromScore(int score) {
        if (score >= 80) return "A";
        if (score >= 60) return "B";
        if (score >= 40) return "C";
        if (score >= 20) return "D";
        return "E";
    }

    // Level of a value against a low and a high bound: "Low", "Medium" or "High".
    public static String classifySpread(double value, double low, double high) {
        if (value < low) return "Low";
        if (value > high) return "High";
        return "Medium";
    }

    // Logs the use of a function on the access-log service when the broker turns it on.
    public static void saveFunctionAccess(String function) {
        saveInternalFunctionAccessLog(function, "");
    }

    public static void saveInternalFunctionAccessLog(final String function, final String detail) {
        if (!isAccessLogEnabled || symbolLogServerApi == null) {
            return;
        }
        new Thread(() -> {
            try {
                symbolLogServerApi.saveFunctionAccessLog(loginUserId, function, detail, deviceId);
            } catch (Exception ex) {
                logError("saveInternalFunctionAccessLog", ex);
            }
        }).start();
    }

    public static void saveOrderAccessLog(String function, String symbol, String side, String position, String barType, int brokerId, String deviceId, String extra) {
        saveInternalFunctionAccessLog(function, symbol + "|" + side + "|" + position + "|" + barType + "|" + brokerId + "|" + deviceId + "|" + extra);
    }

    // Members the market, news, finance and alert pages use.
}
