/*
 * Holds the app's process-wide state in static fields: session identity, accounts, server API
 * handles, screen references, preferences and display settings, all read and written directly by
 * every screen. The helper methods work on that state. Remembered users, per-broker client GUIDs
 * and login times go through the SharedPreferences in prefs, which must be set before those
 * helpers run. Favourites live in a five-slot string array that is edited by position and saved to
 * prefs and the server. The function-access log is collected under a lock and flushed to
 * symbolLogServerApi by a one-minute timer. Parallel arrays and a table map broker names to ids
 * and logos, and page keys to labels and icons.
 */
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

    /**
     * The single tag every log helper here writes under; the tag argument of logError and
     * logErrorMessage becomes part of the message text instead.
     */
    private static final String TAG = "i2Trade";

    // Set by MainActivity when it starts.
    public static MainActivity mainActivity;
    public static Resources appResources;
    /**
     * The dialog helpers pass this to DialogFragment.show, so it must be set before any of them is
     * called.
     */
    public static FragmentManager fragmentManager;

    // Hosts the HTTPS hostname verifier accepts (ConnectionHelper), filled by addHostName.
    public static final Set<String> hostNames = new HashSet<String>();

    /**
     * Read by getEServiceName, getBrokerLogoRes(), the access-log senders and callThirdPartyApp,
     * so it must hold the logged-in broker's id before any of those run.
     */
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
    // The user holds the stop-order (auto-trade) agreement; the buy/sell page then offers the auto stop.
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
    /**
     * Account code to its order-entry flag from the login reply; isEntryOrdAccount treats only "Y"
     * as allowed. A TreeMap keeps the accounts sorted by code.
     */
    public static TreeMap<String, String> accountEntryMap = new TreeMap<String, String>();
    public static String accountName = "";
    public static String accountRegion = "";
    public static TradeWebService accountServerApi;
    // Each account's type ("C", "H", "B" ...) as its customer info gives it at login.
    public static HashMap<String, String> accountTypeCodes = new HashMap<String, String>();
    /**
     * Account code to its market letter. Insertion order is kept, so when updateCurrentAccount
     * falls back to the first key it gets the first account added.
     */
    public static LinkedHashMap<String, String> accountTypeMap = new LinkedHashMap<String, String>();
    // Login channel codes sent with the login request.
    public static String appCode = "AD";
    public static String bioAppCode = "ADB";
    public static String brokerName = "";
    /**
     * Parallel with brokerIds and brokerLogos: index i of all three describes the same broker. An
     * entry added here needs one at the same index in both other arrays, or the lookups pair names
     * with the wrong ids and logos.
     */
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
    /**
     * Together with cryptoIv, it must be non-empty for buildNewsUrl to encrypt the user id; if
     * either is empty the id is sent as it is.
     */
    public static String cryptoIv = "";
    public static String cryptoKey = "";
    public static String currentAccount = "";
    public static LoginConfig currentUser;
    public static String defaultAccount = "";
    public static String defaultWarningText = "";
    public static OrderBook derivStore;
    public static String deviceId = "";
    public static String deviceModel = "";
    /**
     * A percentage, not a fraction; calcTotalFee divides it by 100.
     */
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
    /**
     * checkPinCode reports the lock once pinRetryCount reaches this. If it is left at zero, the
     * test 0 >= 0 locks every check.
     */
    public static int pinRetryLimit;
    /**
     * Dereferenced without a null check by getLastUser, getRememberedUsers, updateRememberedUsers,
     * saveCurrentUserInfo, getClientGuid and updateLoginTime; only addRecentSymbol and
     * saveFavoritesToFile test it first.
     */
    public static SharedPreferences prefs;
    // The app version the login request reports.
    public static String priceSymbol = "5.1.8";
    public static String primaryAccountFlag = "";
    public static String quoteChange = "";
    public static String quoteCode = "";
    public static String quoteName = "";
    public static String quotePrice = "";
    public static String quoteVolume = "";
    /**
     * Most recent first, each entry "symbol:system", trimmed to maxRecentSymbols by
     * addRecentSymbol.
     */
    public static ArrayList<String> recentSymbols = new ArrayList<String>();
    public static int refreshIntervalSeconds;
    /**
     * In-memory copy keyed by LoginConfig.toSummary(); updateRememberedUsers writes every value
     * back as one string set.
     */
    public static HashMap<String, LoginConfig> rememberedUsers = new HashMap<String, LoginConfig>();
    public static int retryAttempts;
    public static int retryCount;
    public static TfexWebService secondFactorState;
    public static String secondaryAccountFlag = "";
    public static TradeWebService serverApi;
    public static String sessionId = "";
    public static QuoteBook stockStore;
    /**
     * When null, saveAccessLog, saveSymbolLog and the log flush send nothing.
     */
    public static TradeWebService symbolLogServerApi;
    public static int tabIndex;
    /**
     * Base address for buildNewsUrl and the fallback target of callThirdPartyApp when no app
     * answers to thirdPartyType.
     */
    public static String thirdPartyBaseUrl = "";
    public static String thirdPartyMode = "AD3";
    /**
     * Used by callThirdPartyApp as the package name whose launch intent it asks for.
     */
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

    /**
     * Opaque ARGB colour ints. The fields are not final, so each reader gets whatever value they
     * hold at the time of reading.
     */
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
        public static int limeGreen = 0xFF76FF03;
        public static int coralColor = 0xFFFF7F50;
        public static int lightPinkColor = 0xFFFFB6C1;
        public static int aquaColor = 0xFF18FFFF;
    }

    /**
     * Logs ex with its stack trace; the tag argument becomes the message under the shared TAG.
     */
    public static void logError(String tag, Exception ex) {
        Log.e(TAG, tag, ex);
    }

    public static void logDebug(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.d.
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Returns nothing; it only logs heap in use (total minus free) in whole kilobytes. For
     * example, 30,000,000 bytes in use logs 29296 after the integer division.
     */
    public static void getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        logDebug("Used memory (KB) = " + (runtime.totalMemory() - runtime.freeMemory()) / 1024);
    }

    /**
     * Only the host part is kept, so every path on one host shares a single entry, and the set
     * drops duplicates. A null url, or a string that parses with no host (such as one without a
     * scheme), adds nothing.
     */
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
        // A JVM system property; when it is missing, the default "" leaves every url untouched.
        String server = System.getProperty("i2trade.server", "");
        if (server.equals("")) {
            return url;
        }
        Uri uri = Uri.parse(url);
        return server + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
    }

    /**
     * Walks the chain of base contexts until it meets an Activity. It returns null for an
     * application context or for any context that is not a ContextWrapper.
     */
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
        // With no stored entry, the LoginConfig is built from an empty string.
        return new LoginConfig(prefs.getString("LastUser", ""));
    }

    /**
     * Rebuilds the map from the stored string set, keyed by summary. Two stored configs with the
     * same summary collapse into one, and which survives depends on the set's iteration order.
     */
    public static HashMap<String, LoginConfig> getRememberedUsers() {
        HashMap<String, LoginConfig> users = new HashMap<String, LoginConfig>();
        for (String config : prefs.getStringSet("RememberedUsers", new HashSet<String>())) {
            LoginConfig user = new LoginConfig(config);
            users.put(user.toSummary(), user);
        }
        return users;
    }

    /**
     * Replaces the whole stored set with the current map; apply writes it in the background.
     */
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
        // The type is changed on the passed object itself and before toSummary is taken. The key
        // therefore reflects "U", and the LastUser saved below also carries "U".
        if (isRememberUser) {
            if (user.type.equals("B")) {
                user.type = "U";
            }
            rememberedUsers.put(user.toSummary(), user);
        } else {
            // With remember-me off, removal uses the summary of the user as given, so it finds the
            // entry only if the summary matches the one it was stored under.
            rememberedUsers.remove(user.toSummary());
        }
        prefs.edit().putString("LastUser", user.toConfigString()).putBoolean("IsRememberUser", isRememberUser).apply();
        // The flag and last user are saved first, then the whole remembered map is rewritten.
        updateRememberedUsers();
    }

    /**
     * The key is per broker (broker 7 uses "ClientGuid7"). A random UUID is made on first request
     * and stored, so the same value comes back on later launches until the preferences are
     * cleared.
     */
    public static String getClientGuid(int brokerId) {
        String key = "ClientGuid" + brokerId;
        String guid = prefs.getString(key, "");
        if (guid.equals("")) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString(key, guid).apply();
        }
        return guid;
    }

    /**
     * Despite its name, this maps a broker name to its id by index: the name at brokerNames[1]
     * gives brokerIds[1], which is 7. The comparison is case-sensitive, and an unknown name gives
     * -1.
     */
    public static int getBrokerCodeById(String brokerName) {
        for (int i = 0; i < brokerNames.length; i++) {
            if (brokerNames[i].equals(brokerName)) {
                return brokerIds[i];
            }
        }
        return -1;
    }

    /**
     * An unknown name gives 0, which is not a drawable id; the no-argument overload falls back to
     * R.drawable.logo instead.
     */
    public static int getBrokerLogoRes(String brokerName) {
        for (int i = 0; i < brokerNames.length; i++) {
            if (brokerNames[i].equals(brokerName)) {
                return brokerLogos[i];
            }
        }
        return 0;
    }

    public static int getScreenIconByName(String screenName) {
        // Only the exact text "Tablet Screen" picks the tablet icon; any other name, including "",
        // gets the mobile one.
        return screenName.equals("Tablet Screen") ? R.drawable.screen_tablet : R.drawable.screen_mobile;
    }

    public static int getNavIcon(String deviceId) {
        // A device code of "T" means tablet and anything else means mobile. The int overload of
        // getNavIcon is unrelated: it resolves drawer item ids.
        return getScreenIconByName(deviceId.equals("T") ? "Tablet Screen" : "Mobile Screen");
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getDisplaySessionId() {
        // Returns the same value as getSessionId.
        return sessionId;
    }

    public static String getPinCode() {
        return savedPinCode;
    }

    public static String buildDeviceInfo() {
        // Gives text of the form "model=M;os=Android R;device=D", where R is the platform's
        // release string from Build.VERSION.RELEASE.
        return "model=" + deviceModel + ";os=Android " + Build.VERSION.RELEASE + ";device=" + deviceId;
    }

    public static String getEncryptedDeviceInfo() {
        // The plain text from buildDeviceInfo is passed to CryptoUtil.encrypt.
        return CryptoUtil.encrypt(buildDeviceInfo());
    }

    public static void setFavorites(String favs) {
        // The limit of -1 keeps empty and trailing pages. For example, "A,B;;C" fills the slots
        // with "A,B", "", "C", "" and "". Segments past the fifth are ignored, and missing ones
        // become "".
        String[] pages = favs.split(";", -1);
        for (int i = 0; i < favoritePages.length; i++) {
            favoritePages[i] = i < pages.length ? pages[i] : "";
        }
    }

    /**
     * Forgets the session of the user logged in before a partner app handed over another one.
     */
    public static void clearThirdPartyInfo() {
        // Only these five fields are reset; tokens, accounts maps and other session state stay as
        // they were.
        loginUserId = "";
        sessionId = "";
        userBrokerId = 0;
        currentAccount = "";
        currentAccountType = "";
    }

    /**
     * Ends a session on the server; the reply is not used.
     */
    public static void logOutOldUser(String userId, int sessionNumber, String sessionKey, boolean secondary, String account, String accountType) {
        // Runs the server call on the caller's thread. Any exception is logged and swallowed, so
        // the caller carries on whether or not the logout went through, and nothing is sent while
        // loginServerApi is null.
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
        // The fragment tag lets the FragmentManager find this dialog again later.
        dialog.show(fragmentManager, "TwoFaWebDialogFragment");
    }

    public static void showWebviewPdpaDialog(String url, String javascript, PdpaWebviewDialogFragment.OnPdpaListener listener, int orientation) {
        PdpaWebviewDialogFragment dialog = PdpaWebviewDialogFragment.newInstance(url, javascript, orientation);
        dialog.setListener(listener);
        dialog.show(fragmentManager, "PdpaWebviewDialogFragment");
    }

    public static void showSslErrorDialog(Context context, SslErrorHandler handler, SslError error) {
        // The load is refused before the dialog appears, so the page never loads whatever the user
        // does; the OK button only dismisses the box.
        handler.cancel();
        new AlertDialog.Builder(context)
                .setMessage("The certificate of this page is not trusted. The page was not loaded.")
                .setPositiveButton("OK", null)
                .show();
    }

    // The page the main screen shows now (MainViewEx swaps it) and the screens that host pages.
    public static ChartListener portfolioController;
    public static sti.i2trade.android.viewEx.MainViewEx mainView;
    public static sti.i2trade.android.viewEx.MarketMenuView chartHelper;
    public static sti.i2trade.android.view.SettingView settingView;
    public static sti.i2trade.android.control.Webview.CustomWebView customWebView;
    public static sti.i2trade.android.control.ListView.Custom.CustomListView stockListView;
    public static android.webkit.WebView mainWebView;
    // The page fragment MainFragment shows, dropped when it goes away.
    public static Object pageController;
    // Loads the pictures of the news feed.
    public static app.format.ImageLoader appFragment;
    // Page sizes, set from the screen by MainViewEx (tablet) and MainFragment (phone).
    public static float chartZoom;
    public static float chartLineWidth;
    public static float chartPadding;
    public static float chartMaxZoom;
    // The current symbol of the pages.
    public static String orderFilterMarket = "";
    // The sub-page and the page name of the phone page host (MainViewExFragment).
    public static String orderFilterRef = "";
    public static String pageName = "";
    // The page shows (true once the new page's controller exists) and takes stream data.
    public static boolean isDeviceRooted;
    public static boolean isBiometricEnabled;
    public static boolean isLocked;
    public static boolean isOrderFilterActive;
    public static boolean isPinLocked;
    public static boolean isSaveTimerRunning;
    /**
     * Starts true, so code that reads it before any network check assumes a connection.
     */
    public static boolean isNetworkAvailable = true;
    // The page key whose use was logged last (saveFunctionAccessLogIfChanged).
    public static String accessLogUrl = "";
    // The message the "session ended" box shows.
    public static String currentPage = "Your session has ended. Please log in again.";
    // The portfolio style of Settings ("W" or "S").
    public static String sideFilter = "W";
    // Page of the e-service site ("KsService") buildNewsUrl opens.
    public static String serverHost = "";
    // The market time of the last stream update.
    public static java.util.Date lastActivityTime;
    // The investor-relations page the phone menu "ir" opens.
    public static String portfolioId = "";
    // Third-party launch: the account to switch to and the page to open.
    public static String pendingOrderSide = "";
    public static String pendingOrderValidity = "";
    /**
     * The cap addRecentSymbol trims to; lowering it shortens the list on the next add.
     */
    public static int maxRecentSymbols = 10;
    // The quote page shows the par value (nothing in the first commit sets it).
    public static boolean isParValueMode;
    // The picture of a news item that has none of its own.
    public static android.graphics.Bitmap defaultNewsBitmap;
    // Index pictures of the market overview (.SET, .SET50, .SET100, .SETHD, .SETCLMV, .SETTHSI, .MAI).
    public static android.graphics.Bitmap logoBitmap;
    public static android.graphics.Bitmap iconBitmap;
    public static android.graphics.Bitmap bannerBitmap;
    public static android.graphics.Bitmap avatarBitmap;
    public static android.graphics.Bitmap overlayBitmap;
    public static android.graphics.Bitmap watermarkBitmap;
    public static android.graphics.Bitmap backgroundBitmap;
    /**
     * Built once when AppSession is first loaded, so it copies the ColorPalette values at that
     * moment; later changes to ColorPalette do not reach it.
     */
    public static final StatusColors colorPalette = new StatusColors();
    // The use of one function, from when it was opened to when it was left.
    public static FunctionAccessLogItem functionAccessLogItem;
    /**
     * Every read and write of this list happens inside synchronized on the list itself, because
     * the timer thread flushes it while the UI thread adds entries.
     */
    private static final ArrayList<FunctionAccessLogItem> functionAccessLog = new ArrayList<FunctionAccessLogItem>();
    private static java.util.Timer saveFunctionTimer;

    /**
     * Colours of the connection mark (push connected / not) and of unchanged prices.
     */
    public static final class StatusColors {
        /**
         * Field initialisers copy ColorPalette ints when the instance is created.
         */
        public int yellowColor = ColorPalette.yellowColor;
        public int connectedColor = ColorPalette.greenColor;
        public int disconnectedColor = ColorPalette.redColor;
    }

    /**
     * One entry of the function-access log: the function, when it was opened and left, and a detail.
     */
    public static final class FunctionAccessLogItem {
        public String functionName;
        public String detail;
        public String startTime;
        /**
         * An empty endTime marks the entry still open; the flush sends only entries that are
         * closed or are no longer the current one.
         */
        public String endTime = "";

        FunctionAccessLogItem(String functionName, String detail) {
            this.functionName = functionName;
            this.detail = detail;
            // Stamped when the entry is built, so start times follow the order of
            // saveInternalFunctionAccessLog calls.
            this.startTime = accessLogTime();
        }
    }

    private static String accessLogTime() {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe and
        // both the UI and timer threads call this. The output is a 24-hour, millisecond-precision
        // time in the device zone, and Locale.US keeps the digits ASCII.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US).format(new java.util.Date());
    }

    public static void logErrorMessage(String tag, String detail) {
        Log.e(TAG, tag + " : " + detail);
    }

    public static float pxToDp(Context context, float px) {
        // Divides by the screen density: 48 px at density 2.0 gives 24 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Logs the device's offset from GMT, which the web pages' times are read against.
     */
    public static void gmt() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The offset is taken at the current instant, so it includes daylight saving. It is
        // converted from milliseconds to minutes: an offset of 25,200,000 ms logs 420 min.
        logDebug("GMT offset = " + zone.getOffset(System.currentTimeMillis()) / 60000 + " min (" + zone.getID() + ")");
    }

    public static float dpToPx(Context context, float dp) {
        // Multiplies by the screen density: 24 dp at density 3.0 gives 72 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The pages of the tablet tab bar in their first order: the fixed tabs, the broker's
     * e-service tab when the broker has one, and Learning History when it is on.
     */
    public static String getDefaultMenu() {
        // The result is one ";"-joined string of page keys that getMenuLabel and getMenuIcon
        // resolve. For example, with both flags on and a broker id not in getEServiceName's
        // switch, the string ends ";e-Service;Learning History".
        String menu = "My List;Bids;Summary;Market;Buy/Sell;AutoTrade;Portfolio;Graph;Notification;Ticker;News;Finance;Setting";
        if (isDerivativeEnabled) {
            menu += ";" + getEServiceName();
        }
        if (isFunctionLogEnabled) {
            menu += ";Learning History";
        }
        return menu;
    }

    /**
     * The name the broker's e-service page goes by.
     */
    public static String getEServiceName() {
        // Every name returned here is also a key in menuItems, so the label and icon lookups find
        // it; a new case needs a matching menu row. Ids 19 and 89 share one name, and any other id
        // gives "e-Service".
        switch (brokerId) {
            case 1:
                return "NOMURA";
            case 16:
                return "gService";
            case 19:
            case 89:
                return "KS Service";
            case 12:
                return "YT Services";
            default:
                return "e-Service";
        }
    }

    // Page key, label, icon and active icon of every page the menus open.
    private static final Object[][] menuItems = new Object[][]{
            {"Home", "Home", R.drawable.menu_home, R.drawable.menu_home_active},
            {"My List", "My List", R.drawable.bar_mylist, R.drawable.bar_mylist_roll},
            {"Quote", "Quote", R.drawable.menu_quote, R.drawable.menu_quote_active},
            {"Bids", "Bids", R.drawable.bar_bids, R.drawable.bar_bids_roll},
            {"Summary", "Summary", R.drawable.bar_summary, R.drawable.bar_summary_roll},
            {"Market", "Market", R.drawable.bar_market, R.drawable.bar_market_roll},
            {"Buy/Sell", "Buy/Sell", R.drawable.bar_buy_sell, R.drawable.bar_buy_sell_roll},
            {"ViewOrder", "View Order", R.drawable.menu_vieworder, R.drawable.menu_vieworder_active},
            {"AutoTrade", "AutoTrade", R.drawable.bar_autotrade, R.drawable.bar_autotrade_roll},
            {"Portfolio", "Portfolio", R.drawable.bar_portfolio, R.drawable.bar_portfolio_roll},
            {"portfolio_management", "Portfolio Management", R.drawable.bar_portfolio, R.drawable.bar_portfolio_roll},
            {"Graph", "Graph", R.drawable.bar_graph, R.drawable.bar_graph_roll},
            {"Notification", "Notification", R.drawable.bar_notification, R.drawable.bar_notification_roll},
            {"Ticker", "Ticker", R.drawable.bar_ticker, R.drawable.bar_ticker_roll},
            {"News", "News", R.drawable.bar_news, R.drawable.bar_news_roll},
            {"Finance", "Finance", R.drawable.bar_finance, R.drawable.bar_finance_roll},
            {"Setting", "Setting", R.drawable.bar_setting, R.drawable.bar_setting_roll},
            {"NOMURA", "NOMURA", R.drawable.bar_e_service_nomura, R.drawable.bar_e_service_nomura_roll},
            {"gService", "gService", R.drawable.bar_e_service, R.drawable.bar_e_service_roll},
            {"KS Service", "KS Service", R.drawable.bar_e_service, R.drawable.bar_e_service_roll},
            {"YT Services", "YT Services", R.drawable.bar_e_service, R.drawable.bar_e_service_roll},
            {"e-Service", "e-Service", R.drawable.bar_e_service, R.drawable.bar_e_service_roll},
            {"Learning History", "Learning History", R.drawable.bar_lh, R.drawable.bar_lh_roll},
            {"OddLot", "Odd Lot", R.drawable.bar_buy_sell, R.drawable.bar_buy_sell_roll},
            {".", "Research", R.drawable.bar_research_tns, R.drawable.bar_research_asp},
            {"More", "More", R.drawable.bar_more, R.drawable.bar_more_roll},
            {"Logout", "Logout", R.drawable.bar_logout, R.drawable.bar_logout_roll},
            {"Scan", "Scan", R.drawable.menu_scan, R.drawable.menu_scan_active},
            {"Calendar", "Calendar", R.drawable.menu_calendar, R.drawable.menu_calendar_active},
            {"RightsAndBenefit", "Rights & Benefit", R.drawable.menu_rights, R.drawable.menu_rights_active},
            {"WhatsNew", "What's New", R.drawable.menu_whatsnew, R.drawable.menu_whatsnew_active},
            {"Blueprint", "Blueprint", R.drawable.menu_blueprint, R.drawable.menu_blueprint_active},
    };

    private static Object[] getMenuItem(String pageKey) {
        // A linear search where the first matching key wins, so keys must be unique. The getters
        // cast elements 1 to 3 to String and Integer, so every row must keep that layout. An
        // unknown key gives null.
        for (Object[] item : menuItems) {
            if (item[0].equals(pageKey)) {
                return item;
            }
        }
        return null;
    }

    public static String getMenuLabel(String pageKey) {
        Object[] item = getMenuItem(pageKey);
        // An unknown key is shown as itself, so "Foo" displays "Foo"; the key "." shows
        // "Research".
        return item == null ? pageKey : (String) item[1];
    }

    public static int getMenuIcon(String pageKey) {
        Object[] item = getMenuItem(pageKey);
        // Unknown keys, including the "" that getNavPage returns for an unknown drawer id, get the
        // home icon.
        return item == null ? R.drawable.menu_home : (Integer) item[2];
    }

    public static int getMenuIconActive(String pageKey) {
        Object[] item = getMenuItem(pageKey);
        return item == null ? R.drawable.menu_home_active : (Integer) item[3];
    }

    // Drawer entries of the phone main screen and the pages they open.
    public static String getNavPage(int itemId) {
        // Maps drawer item ids to menuItems keys. The e-service entry follows the broker through
        // getEServiceName, and an id not listed gives "".
        if (itemId == R.id.nav_scan) return "Scan";
        if (itemId == R.id.nav_calendar) return "Calendar";
        if (itemId == R.id.nav_eservice) return getEServiceName();
        if (itemId == R.id.nav_finance) return "Finance";
        if (itemId == R.id.nav_rights_and_benefit) return "RightsAndBenefit";
        if (itemId == R.id.nav_news) return "News";
        if (itemId == R.id.nav_setting) return "Setting";
        if (itemId == R.id.nav_research) return ".";
        if (itemId == R.id.nav_auto_trade) return "AutoTrade";
        if (itemId == R.id.nav_whats_new) return "WhatsNew";
        if (itemId == R.id.nav_blueprint) return "Blueprint";
        if (itemId == R.id.nav_ticker) return "Ticker";
        if (itemId == R.id.nav_market) return "Market";
        if (itemId == R.id.nav_notification) return "Notification";
        if (itemId == R.id.nav_bids) return "Bids";
        if (itemId == R.id.nav_odd_lot) return "OddLot";
        if (itemId == R.id.nav_portfolio_management) return "portfolio_management";
        return "";
    }

    public static int getNavIcon(int itemId) {
        // Chains getNavPage and getMenuIcon, so an unknown id ends up with the home icon.
        return getMenuIcon(getNavPage(itemId));
    }

    public static int getNavActiveIcon(int itemId) {
        return getMenuIconActive(getNavPage(itemId));
    }

    /**
     * The name of the broker with this id.
     */
    public static String getBrokerCodeById(int id) {
        // The reverse of the name-to-id lookup by index: id 7 sits at brokerIds[1] and gives
        // brokerNames[1]. An id not in the table gives "".
        for (int i = 0; i < brokerIds.length; i++) {
            if (brokerIds[i] == id) {
                return brokerNames[i];
            }
        }
        return "";
    }

    /**
     * The logo of the broker logged in.
     */
    public static int getBrokerLogoRes() {
        // Uses the brokerId field instead of a name, and falls back to the generic R.drawable.logo
        // when the id is unknown.
        for (int i = 0; i < brokerIds.length; i++) {
            if (brokerIds[i] == brokerId) {
                return brokerLogos[i];
            }
        }
        return R.drawable.logo;
    }

    /**
     * Makes the account (a name such as "12345(Equity)" gives "12345") the current one, with its
     * market: "E" accounts trade equities, "T" accounts derivatives; its type (read at login) and
     * its cancel right come with it. The page on screen hears a switch to another account.
     */
    public static void updateCurrentAccount(String account) {
        int n = account.indexOf("(");
        // Text from the first "(" on is cut and the rest trimmed, so "  12345 (Equity)" gives
        // "12345", while " (x)" gives "".
        account = (n > -1 ? account.substring(0, n) : account).trim();
        if (account.equals("")) {
            // An empty account falls back to defaultAccount, then to the first account in
            // accountTypeMap, and stays "" only when both are empty.
            account = !defaultAccount.equals("") ? defaultAccount
                    : accountTypeMap.size() > 0 ? accountTypeMap.keySet().iterator().next() : "";
        }
        // Compared before currentAccount is overwritten; re-selecting the same account does not
        // notify the page.
        boolean switched = !account.equals(currentAccount);
        currentAccount = account;
        String type = accountTypeMap.get(account);
        // An account missing from accountTypeMap counts as equity, so only a stored type other
        // than "E" (any case) clears the flag.
        isEntryAccount = type == null || type.equalsIgnoreCase("E");
        currentAccountType = accountTypeCodes.containsKey(account) ? accountTypeCodes.get(account) : "";
        // Taken from the account's "Y" flag in accountEntryMap; an account missing there may not
        // cancel.
        cancelAllowed = isEntryOrdAccount(account);
        // The page on screen reloads for another account (message code 7).
        if (switched && portfolioController != null) {
            portfolioController.onMessage("", 7, account);
        }
    }

    /**
     * The e-service page (ChangePassword, ChangePin, ReGeneratePin, KsService or the home page)
     * for the user logged in; the user travels encrypted with the broker's e-service key.
     */
    public static String buildNewsUrl(String page) {
        try {
            String user = loginUserId;
            if (!cryptoKey.equals("") && !cryptoIv.equals("")) {
                user = CryptoUtil.encryptWithKey(loginUserId, cryptoKey, cryptoIv);
            }
            // URLEncoder uses form encoding, so a space in page or user becomes "+".
            return thirdPartyBaseUrl + (thirdPartyBaseUrl.contains("?") ? "&" : "?") + "page="
                    + java.net.URLEncoder.encode(page, "UTF-8") + "&user=" + java.net.URLEncoder.encode(user, "UTF-8");
        } catch (Exception ex) {
            logError("buildNewsUrl", ex);
            // Any failure, such as an encryption error, falls back to the bare base address
            // without page or user.
            return thirdPartyBaseUrl;
        }
    }

    public static void showWebviewDialog(String url) {
        // Opens the page with no injected script (an empty string) and the default dialog options.
        com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment dialog = com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment.newInstance(url, "");
        dialog.show(fragmentManager, "WebviewDialogFragment");
    }

    public static void showWebviewDialogWithOptions(String url, String javascript, com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment.OnDialogActionListener listener,
                                                    boolean showBack, boolean showReload, boolean showOrientation, int orientation) {
        com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment dialog = com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment.newInstanceWithOptions(url, javascript, showBack, showReload, showOrientation, orientation);
        // A null listener is not set, so the dialog keeps whatever listener it starts with.
        if (listener != null) {
            dialog.setListener(listener);
        }
        dialog.show(fragmentManager, "WebviewDialogFragment");
    }

    public static void showMessageBox(Context context, String title, String message) {
        // The OK button has no listener; it only dismisses the box.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Opens the partner app that handed the user over, when it is installed.
     */
    public static void callThirdPartyApp(Context context) {
        try {
            // getLaunchIntentForPackage returns null when no such package is installed. In that
            // case the base address is opened in a viewer, and nothing is started when that
            // address is empty too.
            android.content.Intent intent = context.getPackageManager().getLaunchIntentForPackage(thirdPartyType);
            if (intent == null && !thirdPartyBaseUrl.equals("")) {
                intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(thirdPartyBaseUrl));
            }
            if (intent != null) {
                intent.putExtra("UserId", loginUserId);
                // The broker id travels as a string extra, so broker 7 is sent as "7".
                intent.putExtra("BrokerId", String.valueOf(brokerId));
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            // A start failure, such as no activity able to handle the intent, is logged and
            // swallowed.
            logError("callThirdPartyApp", ex);
        }
    }

    /**
     * Remembers the date and time of this login for the next one.
     */
    public static void updateLoginTime() {
        // One Date feeds both keys so the date and time come from the same instant; they are
        // stored as yyyyMMdd and 24-hour HHmmss digits.
        java.util.Date now = new java.util.Date();
        prefs.edit().putString("LastDateLogin", new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(now))
                .putString("LastTimeLogin", new java.text.SimpleDateFormat("HHmmss", java.util.Locale.US).format(now)).apply();
    }

    /**
     * Starts a new function-access log for this session.
     */
    public static void createAccessLog() {
        synchronized (functionAccessLog) {
            // Unsent entries from the previous session are discarded, not flushed.
            functionAccessLog.clear();
        }
        functionAccessLogItem = null;
    }

    /**
     * The user opened a function: the one open before is closed and kept for the log.
     */
    public static void saveFunctionAccess(String function) {
        saveInternalFunctionAccessLog(function, "");
    }

    public static void saveInternalFunctionAccessLog(String function, String detail) {
        // While logging is off nothing is recorded, and the open entry is not closed either, so
        // its end time is stamped only by a later call made with logging on.
        if (!isAccessLogEnabled) {
            return;
        }
        synchronized (functionAccessLog) {
            if (functionAccessLogItem != null && functionAccessLogItem.endTime.equals("")) {
                // The old entry's end and the new entry's start are stamped by separate calls, so
                // they can differ by a few milliseconds.
                functionAccessLogItem.endTime = accessLogTime();
            }
            functionAccessLogItem = new FunctionAccessLogItem(function, detail);
            functionAccessLog.add(functionAccessLogItem);
        }
    }

    /**
     * Logs the page key when the page changed from the one logged last.
     */
    public static void saveFunctionAccessLogIfChanged(String pageKey, String lastPage, String newPage) {
        // The page key is logged, not newPage, and an empty key is never logged.
        if (!pageKey.equals("") && !newPage.equals(lastPage)) {
            saveFunctionAccess(pageKey);
        }
    }

    /**
     * Sends the function-access log every minute while the main screen runs.
     */
    public static void startSaveFunctionTimer() {
        // Any earlier timer is cancelled first so only one flush schedule runs. The first flush
        // comes 60 s after the start and then every 60 s on the timer's own thread.
        if (saveFunctionTimer != null) {
            saveFunctionTimer.cancel();
        }
        isSaveTimerRunning = true;
        saveFunctionTimer = new java.util.Timer();
        saveFunctionTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                // Clearing isSaveTimerRunning stops the schedule at the next tick rather than at
                // once; TimerTask.cancel prevents further runs.
                if (!isSaveTimerRunning) {
                    cancel();
                    return;
                }
                saveFunctionAccessLogItem();
            }
        }, 60000, 60000);
    }

    /**
     * Sends the closed entries of the function-access log to the access-log server.
     */
    public static void saveFunctionAccessLogItem() {
        ArrayList<FunctionAccessLogItem> items = new ArrayList<FunctionAccessLogItem>();
        synchronized (functionAccessLog) {
            for (FunctionAccessLogItem item : functionAccessLog) {
                // Holds back only the current entry while it is open. For example, a log of closed
                // A and open current B sends A and keeps B; once B is closed, the next flush sends
                // it too.
                if (!item.endTime.equals("") || item != functionAccessLogItem) {
                    items.add(item);
                }
            }
            // Entries leave the list before any send, so each is sent at most once: one whose send
            // throws is only logged, and all are dropped when no API is set.
            functionAccessLog.removeAll(items);
        }
        if (symbolLogServerApi == null) {
            return;
        }
        // Sending happens outside the lock, so the UI thread can add entries while the network
        // calls run.
        for (FunctionAccessLogItem item : items) {
            try {
                symbolLogServerApi.saveFunctionAccessLog(loginUserId, brokerId, deviceId, item.functionName, item.detail,
                        item.startTime, item.endTime);
            } catch (Exception ex) {
                logError("saveFunctionAccessLogItem", ex);
            }
        }
    }

    /**
     * Closes the open entry of the log (the app goes to the background or the user leaves).
     */
    public static void saveNotificationAccessLogItem(String endTime) {
        synchronized (functionAccessLog) {
            if (functionAccessLogItem != null && functionAccessLogItem.endTime.equals("")) {
                // An empty endTime argument stamps the current time. The flush that follows then
                // sends this entry as well, on the caller's thread.
                functionAccessLogItem.endTime = endTime.equals("") ? accessLogTime() : endTime;
            }
        }
        saveFunctionAccessLogItem();
    }

    /**
     * Logs the session's login on the access-log server.
     */
    public static void saveAccessLog(String userId, int session, String brokerId) {
        // The brokerId parameter is a string and shadows the int field; the server call runs on
        // the caller's thread.
        if (symbolLogServerApi == null || !isAccessLogEnabled) {
            return;
        }
        try {
            symbolLogServerApi.saveAccessLog(userId, session, brokerId, deviceId);
        } catch (Exception ex) {
            logError("saveAccessLog", ex);
        }
    }

    /**
     * Logs which security a screen showed.
     */
    public static void saveSymbolLog(int securityId, String screen) {
        if (symbolLogServerApi == null || !isAccessLogEnabled) {
            return;
        }
        // A new thread per call keeps the network request off the caller's thread. loginUserId and
        // brokerId are read when the thread runs, not when the method is called.
        new Thread(() -> {
            try {
                symbolLogServerApi.saveSymbolLog(loginUserId, brokerId, securityId, screen, deviceId);
            } catch (Exception ex) {
                logError("saveSymbolLog", ex);
            }
        }).start();
    }

    public static void setPinCode(String pin) {
        savedPinCode = pin;
    }

    /**
     * Puts the symbol first in the recent-symbol list ("symbol:system"), keeping at most
     * maxRecentSymbols, and saves the list when asked.
     */
    public static void addRecentSymbol(String symbol, String system, boolean save) {
        // An empty symbol is ignored, but an empty system is accepted and gives an entry such as
        // "ABC:".
        if (symbol.equals("")) {
            return;
        }
        String entry = symbol + ":" + system;
        // Removing first moves a repeat to the front instead of duplicating it. For example, [B:S,
        // A:S] plus A:S gives [A:S, B:S].
        recentSymbols.remove(entry);
        recentSymbols.add(0, entry);
        // A loop, not a single removal, so a list longer than a newly lowered cap is cut down
        // fully.
        while (recentSymbols.size() > maxRecentSymbols) {
            recentSymbols.remove(recentSymbols.size() - 1);
        }
        if (save && prefs != null) {
            // Stored as a set, so the preference does not keep the most-recent-first order.
            prefs.edit().putStringSet("RecentSymbol", new HashSet<String>(recentSymbols)).apply();
        }
    }

    /**
     * The name of a TFEX product type: futures, options or spreads.
     */
    public static String getProductSuffix(int type) {
        // Any code other than 1, 2 or 3 gives "".
        switch (type) {
            case 1:
                return "Futures";
            case 2:
                return "Options";
            case 3:
                return "Spread";
            default:
                return "";
        }
    }

    // The broker turns on the second auto-trade gate.
    public static boolean derivativeTradeEnabled;
    // Status filter of the auto-trade order list ("ALL" ...).
    public static String statusFilter = "";
    // The current account may cancel its orders (and auto-trade orders): its Y in the login's account list.
    public static boolean cancelAllowed;

    // The order box type last chosen ("1", "2", "3", "MM"), kept as the LastOrdBoxType preference.
    public static String orderFilterSymbol = "";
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
    public static String pendingOrderQty = "";
    public static String pendingOrderType = "";
    /**
     * Checks the PIN entered before an order is sent: it must be there, be digits only, and the
     * failed tries must not have reached the limit. Sets isPinVerified and returns the message to
     * show when it is not verified.
     */
    public static String checkPinCode() {
        String message = "";
        isPinVerified = false;
        // The lock is tested first, so a locked user sees the lock message even with a valid PIN.
        // This method reads pinRetryCount but never changes it.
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
        // Only "B" and "M" are credit types; null and any other code give false.
        return type != null && (type.equals("B") || type.equals("M"));
    }

    public static boolean isCreditBalanceAccount() {
        return isCreditAccountType(currentAccountType);
    }

    public static boolean isCashAccount(String type) {
        // Only "C" and "H" count as cash; null gives false.
        return type != null && (type.equals("C") || type.equals("H"));
    }

    // An account may send orders when the login reply marks it "Y".
    public static boolean isEntryOrdAccount(String account) {
        // Writing the literal first means a missing account, whose map value is null, gives false
        // instead of throwing.
        return "Y".equals(accountEntryMap.get(account));
    }

    // Feature bits the broker turns on with the autotrade control (2, 16, 32, 64 ...).
    public static boolean hasFlag(int bit) {
        // For example, with accessFlags 18 (16 | 2), hasFlag(16) is true and hasFlag(32) is false.
        // A multi-bit argument is true if any one of its bits is set.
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
                    // The first match in interface enumeration order wins; link-local addresses
                    // are not skipped. With ipv4 false, any non-IPv4 address qualifies, and a
                    // scoped IPv6 address comes back with its "%scope" suffix.
                    if (!address.isLoopbackAddress() && (address instanceof java.net.Inet4Address) == ipv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is logged and the method falls through to "".
            logError("getIpAddress", ex);
        }
        return "";
    }

    public static String getAndroidId() {
        if (mainActivity == null) {
            // Before MainActivity is set there is no content resolver, so the stored deviceId is
            // returned instead.
            return deviceId;
        }
        return android.provider.Settings.Secure.getString(mainActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    // Commission and VAT, as a fraction of the order value.
    public static double calcTotalFee() {
        // For example, feePercent 0.15 and feeTaxPercent 7 give 0.0015 × 1.07 = 0.001605, so an
        // order of 100,000 costs 160.5.
        return (feePercent / 100) * (1 + feeTaxPercent / 100);
    }

    /**
     * The name shown for an account type; a credit account that may turn over is marked so, and
     * the sub type follows in brackets when there is one.
     */
    public static String getAccountTypeLabel(String type, boolean allowTurnover, String subType) {
        // Turnover is marked only for credit types, so allowTurnover on a cash type adds nothing.
        // For example, type "B" with subType "X" and turnover on gives the base name + " (T/O)
        // [X]".
        String label = app.format.TradeHelper.getAccountTypeName(type);
        if (allowTurnover && isCreditAccountType(type)) {
            label = label + " (T/O)";
        }
        if (subType != null && subType.length() > 0) {
            label = label + " [" + subType + "]";
        }
        return label;
    }

    // A status of the order list filter, as the order book lists it ("Open Order"), to its code;
    // "ALL" and unknown names give "".
    public static String getOrderStatusCode(String statusName) {
        // Trimmed and upper-cased before matching, so " open order " gives "O". A null name throws
        // NullPointerException from trim.
        switch (statusName.trim().toUpperCase()) {
            case "OPEN ORDER":
                return "O";
            case "PRE-OPEN ORDER":
                return "PO";
            case "MATCHED ORDER":
                return "M";
            case "CANCEL FROM SET":
                return "C";
            case "CANCELED ORDER":
                return "X";
            case "PENDING CANCEL":
                return "PX";
            case "REJECTED ORDER":
                return "R";
            case "APPROVE ORDER":
                return "A";
            case "DISAPPROVED ORDER":
                return "D";
            default:
                return "";
        }
    }

    // Rounds a price down to the tick size of its price band.
    public static double roundPriceToTick(String symbol, double price) {
        // stockStore and the symbol's quote must exist, since both are dereferenced here.
        double tick = app.format.TradeHelper.getTickSize(stockStore.getQuoteBySymbol(symbol).enabled, price);
        // The 1e-9 absorbs floating-point error: 1.15 / 0.01 is 114.99999999999999, which would
        // otherwise floor to 114. For example, 25.37 with tick 0.25 gives floor(101.48) = 101, so
        // 25.25. A tick of zero or less returns the price unchanged.
        return tick > 0 ? Math.floor(price / tick + 1e-9) * tick : price;
    }

    // Letter grade of an F-score (0-9), in the steps RiskView grades the portfolio's weighted score by.
    public static String getGradeFromScore(int score) {
        String[] grades = {"F", "F", "D", "D+", "C", "C+", "B", "B+", "A", "A+"};
        // Scores are clamped into 0 to 9 before indexing, so -3 gives "F", 12 gives "A+" and 5
        // gives "C+".
        return grades[Math.max(0, Math.min(9, score))];
    }

    // Volatility risk of a beta as RiskView rates the portfolio's: with the SET index at or above
    // its SMA20 a beta above 1.1 is "Low", 0.9 to 1.1 "Medium", below "High"; below it, reversed.
    public static String classifySpread(double setIndex, double sma20, double beta) {
        // The bounds are inclusive for "Medium": beta 1.1 and 0.9 are both "Medium", 1.11 is
        // "High" and 0.89 is "Low".
        String level = beta > 1.1 ? "High" : beta >= 0.9 ? "Medium" : "Low";
        // Below the SMA20 the raw level stands. At or above it, "High" and "Low" swap: beta 1.3
        // with the index 1500 over an SMA20 of 1450 gives "Low". "Medium" never changes.
        return setIndex < sma20 || level.equals("Medium") ? level : level.equals("High") ? "Low" : "High";
    }

    public static void saveOrderAccessLog(String function, String symbol, String side, String position, String barType, int brokerId, String deviceId, String extra) {
        // The seven values are joined with "|" into one detail string, such as "ABC|B|..."; the
        // entry is subject to isAccessLogEnabled like any other.
        saveInternalFunctionAccessLog(function, symbol + "|" + side + "|" + position + "|" + barType + "|" + brokerId + "|" + deviceId + "|" + extra);
    }

    public static String orderFilterPrice = "";
    public static String priceChangeMode = "";
    public static String currentStockSymbol = "";
    public static String defaultPortfolioName = "";
    public static boolean isParValue;
    public static int selectedTab;
    public static android.graphics.Bitmap thumbBitmap;
    public static android.graphics.Bitmap splashBitmap;
    public static long lastQuoteTime;
    public static long lastOrderTime;
    public static long lastNewsTime;
    public static long lastLoginTime;
    public static long lastAccountTime;
    public static long lastLogoutTime;
    public static long lastRefreshTime;
    public static long lastPingTime;
    public static long lastPortfolioTime;

    /**
     * The symbols of favourite page 1-5 by position; an empty string is a free position.
     */
    public static java.util.List<String> getFavoriteList(int page) {
        // Returns a fresh mutable list, so callers may change it without touching favoritePages.
        // The -1 limit keeps empty positions: "A,,B" gives [A, "", B]. A page outside 1 to 5 or an
        // empty page gives an empty list.
        java.util.List<String> list = new ArrayList<String>();
        if (page < 1 || page > favoritePages.length || favoritePages[page - 1].length() == 0) {
            return list;
        }
        for (String symbol : favoritePages[page - 1].split(",", -1)) {
            list.add(symbol.trim());
        }
        return list;
    }

    public static void setFavoriteStock(int page, int position, String symbol) {
        java.util.List<String> list = getFavoriteList(page);
        // Pads with "" up to the position, so setting position 3 on a page "A" gives "A,,,X". The
        // page must be 1 to 5, since the write below indexes page - 1. Nothing is saved until
        // saveFavoritesToFile.
        while (list.size() <= position) {
            list.add("");
        }
        list.set(position, symbol);
        favoritePages[page - 1] = android.text.TextUtils.join(",", list);
    }

    /**
     * Frees the position of symbol on the page and returns it, or -1 when the page lacks it.
     */
    public static int removeFavoriteIfExists(int page, String symbol) {
        java.util.List<String> list = getFavoriteList(page);
        // Matches the exact trimmed symbol, and only its first occurrence is freed. The slot is
        // blanked rather than removed, so the other stocks keep their positions.
        int position = list.indexOf(symbol);
        if (position > -1) {
            list.set(position, "");
            favoritePages[page - 1] = android.text.TextUtils.join(",", list);
        }
        return position;
    }

    /**
     * Fills out[0] with the security numbers of the page's first count stocks joined by separator,
     * and out[1] with its TFEX series as 'S1','S2'.
     */
    public static void getFavListByPage(int page, String separator, int count, String[] out, boolean tablePage) {
        StringBuilder stocks = new StringBuilder();
        StringBuilder series = new StringBuilder();
        java.util.List<String> list = getFavoriteList(page);
        // Count limits positions, not matches: blanks and unknown symbols use up positions too.
        // out must have at least two elements.
        for (int i = 0; i < list.size() && i < count; i++) {
            String symbol = list.get(i);
            QuoteBook.Quote quote = stockStore == null ? null : stockStore.getQuoteBySymbol(symbol);
            if (quote != null && quote.quoteId > -1) {
                // For example, a page [A, "", S1] where A has quoteId 42 and S1 is a known series
                // gives out[0] = "42" and out[1] = "'S1'". The separator goes only between stock
                // ids; series always use ",".
                stocks.append(stocks.length() > 0 ? separator : "").append(quote.quoteId);
            } else if (derivStore != null && derivStore.getByName(symbol) != null) {
                series.append(series.length() > 0 ? "," : "").append("'").append(symbol).append("'");
            }
        }
        out[0] = stocks.toString();
        out[1] = series.toString();
    }

    /**
     * Fills out[0] with the page's first count stock symbols and out[1] with its TFEX series, each
     * joined by separator.
     */
    public static void getFavListByPageForNews(int page, String separator, int count, String[] out) {
        StringBuilder stocks = new StringBuilder();
        StringBuilder series = new StringBuilder();
        java.util.List<String> list = getFavoriteList(page);
        for (int i = 0; i < list.size() && i < count; i++) {
            String symbol = list.get(i);
            QuoteBook.Quote quote = stockStore == null ? null : stockStore.getQuoteBySymbol(symbol);
            // Unlike getFavListByPage, symbols are written as names and both lists use the given
            // separator; series are not quoted.
            if (quote != null && quote.quoteId > -1) {
                stocks.append(stocks.length() > 0 ? separator : "").append(symbol);
            } else if (derivStore != null && derivStore.getByName(symbol) != null) {
                series.append(series.length() > 0 ? separator : "").append(symbol);
            }
        }
        out[0] = stocks.toString();
        out[1] = series.toString();
    }

    /**
     * Keeps the favourite pages in the preferences and on the server for the user (the login
     * reply's CONFIG FAV1..5 brings them back), in the ";"-joined form setFavorites reads.
     */
    public static void saveFavoritesToFile() {
        // Joining all five slots with ";" gives the exact form setFavorites splits, empty pages
        // included.
        String favorites = android.text.TextUtils.join(";", favoritePages);
        if (prefs != null) {
            prefs.edit().putString("favorites", favorites).apply();
        }
        if (serverApi != null) {
            // The user id is copied before the thread starts, so a later change to loginUserId
            // does not redirect the save. A failed server save is only logged; the preference copy
            // is already written.
            String user = loginUserId;
            new Thread(() -> {
                try {
                    serverApi.saveFavorites(user, favorites);
                } catch (Exception ex) {
                    logError("saveFavorites", ex);
                }
            }).start();
        }
    }

    /**
     * Whether the two addresses have different hosts.
     */
    public static boolean isDomainChanged(String url, String pageUrl) {
        // A null address counts as a change.
        if (url == null || pageUrl == null) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        return host == null || !host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
    }

    public static void saveNotificationInternalFunction(String function, String detail) {
        // Goes through saveInternalFunctionAccessLog, so it closes the open entry and obeys
        // isAccessLogEnabled like a page change.
        saveInternalFunctionAccessLog(function, detail);
    }
}
