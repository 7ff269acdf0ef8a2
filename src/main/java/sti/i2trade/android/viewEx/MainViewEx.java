/*
 * A custom Android View that hosts the trading screens. It draws the shared menu helper, the
 * current page controller and an account bar, all held in AppSession, and it swaps the page
 * controller when openPage is called. Lines from the tunnel reach messageListener and are posted
 * to the view's Handler. onDataIn parses each one as an equity or derivative message, updates the
 * quote, order or position stores, then passes it to the menu helper and page. start3 needs the
 * stores to exist first; it builds the splash and account bar, picks a start page and, for
 * deviceId "T", starts the tunnel and heartbeat. Pages ask for input through the Async helpers,
 * get answers back via portfolioController.onMessage, and stop, pause and destroy release the
 * shared resources.
 */
package sti.i2trade.android.viewEx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.Dialog.Volume.InputVolumeDialog;
import com.belronia.i2trade.DroidExtra.dialogs.confirm.ConfirmOrderDialog;
import com.belronia.i2trade.DroidExtra.dialogs.confirm.ConfirmOrderMobileDialog;
import com.belronia.i2trade.DroidExtra.dialogs.edit.EditOrderDialog;
import com.belronia.i2trade.DroidExtra.input.InputNumericDialog;
import com.belronia.i2trade.DroidExtra.input.InputPasswordDialog;
import com.belronia.i2trade.DroidExtra.input.InputPinDialog;
import com.belronia.i2trade.DroidExtra.input.InputTextDialog;
import com.belronia.i2trade.DroidExtra.input.InputTimeDialog;
import com.belronia.i2trade.DroidExtra.inputprice.InputPriceDialog;
import com.belronia.i2trade.DroidExtra.symbolsearch.SetSymbolDialog;
import com.belronia.i2trade.DroidExtra.symbolsearch.SymbolSearchDialog;
import com.belronia.i2trade.DroidExtra.symbolsearch.TfexSymbolDialog;

import app.auth.AppSession;
import app.auth.LoginConfig;
import app.trade.core.data.MessageParser;
import app.auth.OrderBook;
import app.auth.PositionStore;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.chart.SelectionListener;
import app.data.DataSet;
import app.format.DataSetParser;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.tunnel.LineListener;
import app.tunnel.StateListener;

import app.message.ProjectedPriceMessage;
import app.message.Ca8Message;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.IsMessage;
import app.message.IuMessage;
import app.message.PayloadHolder;
import app.message.LastSaleMessage;
import app.message.MiMessage;
import app.message.MarketStateMessage;
import app.message.MtMessage;
import app.message.Message;
import app.message.OddLotMessage;
import app.message.OsMessage;
import app.message.RowSpec;
import app.message.ProjectedOpenMessage;
import app.message.SsDetailMessage;
import app.message.SsMessage;
import app.message.StMessage;
import app.message.SuMessage;
import app.message.TopPriceUpdate;
import app.message.TcfMessage;
import app.message.BigLotMessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainViewEx extends View {
    /**
     * The search and confirm dialogs are built on their first show and then reused, so each show
     * only refreshes the tag, text and title. pause and destroy null these references, and the
     * next show then builds a new dialog.
     */
    private SymbolSearchDialog findStockDialog;
    private SetSymbolDialog findStockAltDialog;
    private TfexSymbolDialog findSeriesDialog;
    private ConfirmOrderDialog confirmDialog;
    private ConfirmOrderMobileDialog secondConfirmDialog;

    /**
     * Context kept from the constructor. Every dialog and AlertDialog.Builder in this class is
     * created against it, so the dialogs open over whatever hosts this view.
     */
    private Context context;
    /**
     * One Paint shared by every draw call made from onDraw. The constructor gives it
     * chartLineWidth as its text size when that value is at least 1.
     */
    private Paint paint = null;
    /**
     * Panel built by initSplash with a single "splash" button that starts hidden. onDraw draws it
     * whatever the value of isDeviceRooted, and draws it last, on top of everything else.
     */
    private ControlPanel splashView = null;
    /**
     * Account bar built lazily by updateCurrentAccount, with a different layout for deviceId "T".
     * setPage and setTabletPage flip its enabled flag, so only some pages let the user work the
     * bar.
     */
    private ControlPanel accountView = null;

    /**
     * Labels such as "111(Equity)", built once in start3 from accountTypeMap. The switch dialog
     * shows them in this order, and onAccountSelected reads them back by the same index.
     */
    private List<String> accountNames = null;
    /**
     * Null whenever no heartbeat is scheduled. start3 starts a heartbeat only while this is null,
     * and stopHeartbeat and destroy cancel the timer and null it again. A cancelled Timer cannot
     * take new tasks, so it has to be replaced rather than reused.
     */
    private Timer heartbeatTimer = null;

    /**
     * Feature key handed to saveFunctionAccessLogIfChanged. Each page switch resets it to "", and
     * only some pages set it, so most pages log with an empty key.
     */
    private String currentPageKey = "";
    /**
     * Monitor shared by start3 and calculateDisplayScale. start3 waits on it, and
     * calculateDisplayScale notifies it once the font and row sizes are stored.
     */
    private final Object lock = new Object();

    /**
     * One listener serves both the menu bar of chartHelper and the account bar, so every
     * ControlPanel selection reaches onButtonClick. destroy nulls it.
     */
    private SelectionListener buttonClickListener = control -> onButtonClick(control);
    /**
     * Built on the first showTimeDialog call and reused after that.
     */
    private InputTimeDialog timeDialog = null;

    /**
     * popupDialog and accountSwitchDialog are rebuilt on every show, so their single-choice lists
     * always match the items passed in at that moment.
     */
    private Dialog popupDialog = null;
    Dialog accountSwitchDialog = null;
    private EditOrderDialog editOrderDialog;
    private InputVolumeDialog volumeDialog;
    private InputPriceDialog priceDialog;
    private InputTextDialog textBoxDialog;
    private InputPasswordDialog inputBoxDialog;
    private InputPinDialog pinDialog;
    private InputNumericDialog singleLineInputDialog;
    /**
     * Both loaders keep no state of their own. The same instance is handed to a new BackgroundTask
     * on every refreshMarket or openPage call.
     */
    private final MarketStatusLoader marketStatusLoader = new MarketStatusLoader();
    private final PageLoader pageLoader = new PageLoader();

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view. postMessage
     * uses it, so onDataIn and all store updates run on that thread one at a time.
     */
    private Handler handler = new Handler();
    /**
     * startTunnel3 gives these two lambdas to the activity. Lines go to postMessage and connection
     * state goes to onConnectionChanged. destroy nulls them, and for "T" it also clears them from
     * activeConnection.
     */
    private LineListener messageListener = line -> postMessage(line);
    private StateListener connectionListener = state -> onConnectionChanged(state);

    /**
     * Every callback raises retryCount first, whatever the state. While AppSession.isSyncing is
     * set, a disconnect moves serverIndex to the next server and wraps it to 0. Example with 3
     * servers and serverIndex 2: the first failure makes retryCount 1 and serverIndex 3, which
     * wraps to 0, and the splash reads "Retry connect ... 1". Once retryCount reaches the server
     * count, the splash is hidden and isCacheEnabled is cleared. When not syncing, the splash
     * follows activeConnection.isConnected(). All exceptions are logged.
     */
    private void onConnectionChanged(boolean isConnected) {
        try {
            AppSession.logDebug("mainviewex connectionListenner");
            AppSession.activeConnection.retryCount++;
            if (AppSession.isSyncing) {
                if (!isConnected) {
                    // The retry count is compared after it has been raised. With 3 servers, the
                    // third failure gives retryCount 3 and ends the rotation.
                    if (AppSession.activeConnection.retryCount < AppSession.activeConnection.servers.size()) {
                        AppSession.activeConnection.serverIndex++;
                        if (AppSession.activeConnection.serverIndex >= AppSession.activeConnection.servers.size()) {
                            AppSession.activeConnection.serverIndex = 0;
                        }
                        showSplash(true, "Retry connect ... " + AppSession.activeConnection.retryCount);
                    } else {
                        showSplash(false, "");
                        AppSession.isCacheEnabled = false;
                    }
                    // The reconnect runs in both disconnect branches. After the retries run out,
                    // it reconnects at the current serverIndex with isCacheEnabled now false.
                    startTunnel3();
                } else {
                    showSplash(false, "");
                }
        } else {
            // Outside a sync, the connection's own isConnected() decides the splash. The callback
            // flag only decides whether the splash shows when the connection reports it is down.
            if (!AppSession.activeConnection.isConnected()) {
                showSplash(!isConnected, "Retry connect ... " + AppSession.activeConnection.retryCount);
            } else {
                showSplash(false, "");
            }
        }
            // The push colour follows isCacheEnabled, so the display shows when the retries have
            // cleared it.
            if (AppSession.chartHelper != null) {
                AppSession.chartHelper.setPushColor(AppSession.isCacheEnabled);
            }
        } catch (Exception e) {
            AppSession.logError("onConnected", e);
        }
    }

    /**
     * The font size is taken from chartLineWidth. A value below 1 means calculateDisplayScale has
     * not run yet. Then, only for deviceId "T", the calculation is posted to run later on the UI
     * thread. Any exception is logged, and the view is still built.
     */
    public MainViewEx(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        try {
            AppSession.logDebug("new MainViewEx");
            this.context = context;

            // The field initializer sets paint to null, so this branch always runs in the
            // constructor. The Paint is made with ANTI_ALIAS_FLAG.
            if (paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setAntiAlias(true);
            }

            // calculateDisplayScale stores its fitted font size in chartLineWidth, so a value of 1
            // or more is used directly as the text size.
            if (AppSession.chartLineWidth < 1) {
                if (AppSession.deviceId.equals("T")) {
                    scheduleDisplayScale();
                }
            } else {
                paint.setTextSize(AppSession.chartLineWidth);
            }

            AppSession.logDebug("***Application.FM_fontSize = " + AppSession.chartLineWidth);
            // In the layout editor the constructor returns here, so the getUsedMemory call below
            // does not run.
            if (isInEditMode()) {
                return;
            }

        } catch (Exception ex) {
            AppSession.logError("MainViewEx.Constructor", ex);
        }

        AppSession.getUsedMemory();
    }

    /**
     * Session teardown used by logout. The page controller is cleared on every device, but
     * everything else runs only for deviceId "T". For "T" it sets the flags, disconnects, and
     * saves orderFilterMarket under a per-user key. It then calls destroy and releases the stock,
     * derivative and settings stores, nulls the index store, and clears and nulls the five
     * watchlists. destroy runs before the stores are released, so pages and listeners are detached
     * before their data goes away.
     */
    private void stop() {
        try {
            if (AppSession.portfolioController != null) {
                AppSession.portfolioController.clear();
                AppSession.portfolioController = null;
            }

            AppSession.logDebug("Stop MainView");

            // These flags halt the rest of the view. With isDeviceRooted false, onDraw skips the
            // pages. With isPriceAlertOn true, the heartbeat task, setPage and setTabletPage
            // return early. With isBiometricEnabled false, onDataIn drops every line.
            if (AppSession.deviceId.equals("T")) {
                AppSession.isDeviceRooted = false;
                AppSession.isPriceAlertOn = true;
                AppSession.isBiometricEnabled = false;

                if (AppSession.activeConnection != null) {
                    AppSession.activeConnection.disconnect();
                }

                SharedPreferences.Editor prefsEditor = AppSession.prefs.edit();

                // The key depends on isExtendedFavorites. For user id "u1" it is
                // "CurrentStockMultiMarketu1" or "CurrentStocku1". apply() writes the value in the
                // background and does not block this call.
                if (AppSession.isExtendedFavorites) {
                    prefsEditor.putString("CurrentStockMultiMarket" + AppSession.loginUserId, AppSession.orderFilterMarket);
                } else {
                    prefsEditor.putString("CurrentStock" + AppSession.loginUserId, AppSession.orderFilterMarket);
                }

                prefsEditor.apply();

                destroy();
                if (AppSession.stockStore != null)
                    AppSession.stockStore.release();
                AppSession.stockStore = null;
                if (AppSession.derivStore != null)
                    AppSession.derivStore.release();
                AppSession.derivStore = null;
                if (AppSession.settingsStore != null)
                    AppSession.settingsStore.releaseAll();
                AppSession.indexStore = null;
                if (AppSession.watchlistMain != null)
                    AppSession.watchlistMain.clear();
                AppSession.watchlistMain = null;

                if (AppSession.watchlistSecondary != null)
                    AppSession.watchlistSecondary.clear();
                AppSession.watchlistSecondary = null;

                if (AppSession.watchlistThird != null)
                    AppSession.watchlistThird.clear();
                AppSession.watchlistThird = null;

                if (AppSession.watchlistFourth != null)
                    AppSession.watchlistFourth.clear();
                AppSession.watchlistFourth = null;

                if (AppSession.watchlistFifth != null)
                    AppSession.watchlistFifth.clear();
                AppSession.watchlistFifth = null;
            }
        } catch (Exception e) {
            AppSession.logError("Stop", e);
        }
    }

    /**
     * Assumes the view's context is a MainActivity. If it is not, the ClassCastException is caught
     * and logged and no splash changes.
     */
    private void showSplash(boolean isShow, String message) {
        try {
            ((MainActivity) getContext()).showSplashWithMessage(isShow, message);
        } catch (Exception e) {
            AppSession.logError("MainViewEx.ShowSplash", e);
        }
    }

    /**
     * The task runs on the Timer's own thread, first after timeoutMillis and then every
     * timeoutMillis. Timer rejects a period that is not positive. Each run is skipped while
     * isPriceAlertOn or isLocked is set. Otherwise it sends pipe-joined key=value pairs, for
     * example "user_id=U|session=S|web_ip=H|conn_mode=1|tunnel_info=HOST:PORT". The server answers
     * "kick" or "expire", which leads to logoutAsync and a message box; any other answer is
     * ignored.
     */
    private void startHeartbeat() {
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
        }
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (AppSession.isPriceAlertOn) {
                        return;
                    }

                    if (!AppSession.isLocked) {
                        AppSession.logDebug("check heartbeat!");
                        // web_ip is the host part of clientCode, read through java.net.URL. A
                        // clientCode that is not an absolute URL throws MalformedURLException, and
                        // the catch below logs it, so that run sends nothing.
                        String response = AppSession.loginServerApi.checkHeartbeat(
                                "user_id=" + AppSession.loginUserId +
                                        "|session=" + AppSession.userBrokerId +
                                        "|web_ip=" + (new URL(AppSession.clientCode)).getHost() +
                                        "|conn_mode=" + (AppSession.isCacheEnabled ? "1" : "0") +
                                        "|tunnel_info=" + AppSession.activeConnection.host + ":" + AppSession.activeConnection.port
                        );
                        if (response.equals("kick")) {
                            logoutAsync();
                            // logoutAsync only starts a thread and returns, so the box is shown as
                            // long as isLocked is still false at this point.
                            if (!AppSession.isLocked) {
                                AppSession.mainActivity.showKickedBox();
                            }
                        } else if (response.equals("expire")) {
                            logoutAsync();
                            if (!AppSession.isLocked) {
                                AppSession.mainActivity.showExpiredBox();
                            }
                        }
                    }
                } catch (Exception e) {
                    AppSession.logError("SendHeartBeatThread", e);
                }
            }
        }, AppSession.timeoutMillis, AppSession.timeoutMillis);
    }


    /**
     * The activity opens the tunnel with this view's two listeners, so connection state flows to
     * onConnectionChanged and lines flow to postMessage. The push colour is refreshed at once to
     * match the current isCacheEnabled.
     */
    private void startTunnel3() {
        try {
            AppSession.logDebug("***** startTunnel() ***** [IsPushMode " + AppSession.isCacheEnabled + "]");

            AppSession.mainActivity.startTunnel2(connectionListener, messageListener);

            if (AppSession.chartHelper != null) {
                AppSession.chartHelper.setPushColor(AppSession.isCacheEnabled);
            }
        } catch (Exception e) {
            AppSession.logError("startTunnel", e);
        }
    }

    /**
     * View.post queues the call on the UI thread's message queue, so calculateDisplayScale runs
     * after the constructor has finished.
     */
    private void scheduleDisplayScale() {
        post(() -> calculateDisplayScale());
    }

    /**
     * Timer.cancel drops every future run, but a run already in progress finishes. The null lets
     * start3 create a new timer, because a cancelled Timer cannot be scheduled again.
     */
    private void stopHeartbeat() {
        try {
            AppSession.logDebug("stopHeartbeat");
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }
        } catch (Exception e) {
            AppSession.logError("stopHeartbeat", e);
        }
    }

    /**
     * Runs on the Handler's thread through postMessage. All input is dropped while
     * isBiometricEnabled is false, which covers page switches and pause. The first character picks
     * the parser, and the rest of the line is parsed. Equity messages update a quote or market
     * state and go to onReceiveTradeMessage. Derivative messages update an order, index state or
     * position and go to onReceiveMessage. Any exception, such as a failed cast or a missing
     * store, is logged, and that message is not delivered.
     */
    private void onDataIn(String content) {
        try {
            if (!AppSession.isBiometricEnabled) {
                return;
            }

            // A line needs at least three characters, the prefix plus two more. For example "EL"
            // is ignored.
            if (content != null && content.length() > 2) {
                // A leading 'E' marks an equity message, anything else is a derivative message
                boolean isEquity = content.charAt(0) == 'E';
                // "KC" is checked before parsing. A payload equal to the logged-in user id shows
                // the kicked box and stops. Any other "KC" line does not start with 'E', so it
                // falls through to the derivative parser.
                if (content.startsWith("KC")) {
                    PayloadHolder system = new PayloadHolder(content);
                    if (system.getPayload().equals(AppSession.loginUserId)) {
                        AppSession.mainActivity.showKickedBox();
                        return;
                    }
                }

                Message message;
                if (isEquity) message = MessageParser.parseEquity(content.substring(1));
                else message = MessageParser.parseDerivative(content.substring(1));

                if (message != null) {
                    QuoteBook.Quote quote = null;
                    OrderBook.Order order = null;

                    if (isEquity) {
                        switch (message.getCode()) {
                            // Only "L+" writes to the quote, setting lastPrice. Most other equity
                            // codes just look up the quote so that the page receives it together
                            // with the message.
                            case "L+":
                                DealMessage volumeUpdate = (DealMessage) message;
                                quote = AppSession.stockStore.getQuoteById(volumeUpdate.index);
                                if (quote != null) quote.lastPrice = volumeUpdate.price;

                                break;
                            case "PD":
                                BigLotMessage deal = (BigLotMessage) message;
                                quote = AppSession.stockStore.getQuoteById(deal.index);
                                break;
                            case "OS":
                                OsMessage OS = (OsMessage) message;
                                quote = AppSession.stockStore.getQuoteById(OS.index);
                                break;
                            case "PO":
                                ProjectedPriceMessage po = (ProjectedPriceMessage) message;
                                quote = AppSession.stockStore.getQuoteById(po.index);
                                break;
                            case "SS":
                                SsMessage ss = (SsMessage) message;
                                quote = AppSession.stockStore.getQuoteById(ss.index);
                                quote.lotSize = ss.lotSize;
                                quote.ceiling = ss.ceiling;
                                quote.floor = ss.floor;
                                quote.priorClose = ss.priorClose;
                                break;
                            case "LO":
                                OddLotMessage multi = (OddLotMessage) message;
                                quote = AppSession.stockStore.getQuoteById(multi.index);
                                break;
                            // The position is found by name, and an id above -1 marks a known
                            // position. The mapping is valueB to maxPrice, valueC to lastPrice,
                            // valueA to closePrice and valueE to minPrice.
                            case "IS":
                                IsMessage si = (IsMessage) message;
                                PositionStore.Position position = AppSession.settingsStore.getPosition(si.name);
                                if (position.id > -1) {
                                    position.maxPrice = si.valueB;
                                    position.lastPrice = si.valueC;
                                    position.closePrice = si.valueA;
                                    position.minPrice = si.valueE;
                                }
                                break;
                            // "SC" and "MT" write the trimmed state text to lastErrorMessage and
                            // the session number to tradeModeIndex. MarketStatusLoader fills the
                            // same two fields from the server, so push data and polled data end up
                            // in one place.
                            case "SC":
                                MarketStateMessage price = (MarketStateMessage) message;
                                AppSession.lastErrorMessage = price.marketState.trim();
                                AppSession.tradeModeIndex = price.session;
                                break;
                            case "TP":
                                DepthUpdate tp = (DepthUpdate) message;
                                quote = AppSession.stockStore.getQuoteById(tp.index);
                                break;
                            case "MT":
                                MtMessage mt = (MtMessage) message;
                                AppSession.lastActivityTime = mt.time;
                                AppSession.lastErrorMessage = mt.name.trim();
                                AppSession.tradeModeIndex = mt.count;
                                break;
                        }

                        // Called for every parsed equity message, including codes this switch does
                        // not name. For those, the quote is null.
                        onReceiveTradeMessage(message, quote);
                    } else  {
                        switch (message.getCode()) {
                            // st.second picks which index fields of indexStore take the state name
                            // and session. Values outside 1 to 6 change nothing. Example: second
                            // 2, name "X" and first 5 give txsState "X" and txsSession 5.
                            case "ST":
                                StMessage st = (StMessage) message;
                                switch (st.second) {
                                    case 1:
                                        AppSession.logDebug("TXI : " + st.name + "," + st.first);
                                        AppSession.indexStore.txiState = st.name;
                                        AppSession.indexStore.txiSession = st.first;
                                        break;
                                    case 2:
                                        AppSession.logDebug("TXS : " + st.name + "," + st.first);
                                        AppSession.indexStore.txsState = st.name;
                                        AppSession.indexStore.txsSession = st.first;
                                        break;
                                    case 3:
                                        AppSession.logDebug("TXR : " + st.name + "," + st.first);
                                        AppSession.indexStore.txrState = st.name;
                                        AppSession.indexStore.txrSession = st.first;
                                        break;
                                    case 4:
                                        AppSession.logDebug("TXM : " + st.name + "," + st.first);
                                        AppSession.indexStore.txmState = st.name;
                                        AppSession.indexStore.txmSession = st.first;
                                        break;
                                    case 5:
                                        AppSession.logDebug("TXE : " + st.name + "," + st.first);
                                        AppSession.indexStore.txeState = st.name;
                                        AppSession.indexStore.txeSession = st.first;
                                        break;
                                    case 6:
                                        AppSession.logDebug("TXC : " + st.name + "," + st.first);
                                        AppSession.indexStore.txcState = st.name;
                                        AppSession.indexStore.txcSession = st.first;
                                        break;
                                }
                                break;
                            case "PO":
                                ProjectedOpenMessage po = (ProjectedOpenMessage) message;
                                order = AppSession.derivStore.getByName(po.name);
                                break;
                            case "IU":
                                IuMessage iu = (IuMessage) message;
                                // Only indexId 902 is handled. It updates a fixed index position,
                                // and only when the value is above zero, so zero or negative
                                // values keep the last closePrice.
                                if (iu.indexId == 902) {
                                    PositionStore.Position idndex = AppSession.settingsStore.getPosition(".SET50");
                                    if (idndex != null && iu.indexValue > 0) idndex.closePrice = iu.indexValue;
                                }
                                break;
                            case "CA8":
                                Ca8Message ca8 = (Ca8Message) message;
                                order = AppSession.derivStore.getByName(ca8.name);
                                // When txiStatus is 2 the settle price goes to settlePrice, and to prevSettlePrice
                                // as well if the series status is 4. Otherwise it goes only to
                                // prevSettlePrice.
                                if (AppSession.indexStore.txiSession == 2) {
                                    order.settlePrice = ca8.settlePrice;
                                    if (order.status == 4) order.prevSettlePrice = ca8.settlePrice;
                                } else {
                                    order.prevSettlePrice = ca8.settlePrice;
                                }
                                // decimals is set from the message precision in both branches
                                // above.
                                order.decimals = ca8.precision;
                                break;
                            // "BU10" changes no store, but it still reaches onReceiveMessage, with
                            // a null order.
                            case "BU10":
                                break;
                            case "TCF":
                                TcfMessage tcf = (TcfMessage) message;
                                order = AppSession.derivStore.getByName(tcf.name);
                                // Orders with an empty orderName are skipped, so ceiling, floor
                                // and prevSettlePrice change only for series that have a name.
                                if (order != null && !order.orderName.equals("")) {
                                    order.ceiling = tcf.ceiling;
                                    order.floor = tcf.floor;
                                    order.prevSettlePrice = tcf.prevSettlePrice;
                                }
                                break;
                            case "SS":
                                SsDetailMessage ss = (SsDetailMessage) message;
                                order = AppSession.derivStore.getByName(ss.name);
                                break;
                            case "MI":
                                if (AppSession.indexStore != null) {
                                    MiMessage mi = (MiMessage) message;
                                    AppSession.indexStore.timeA = mi.timeA;
                                    AppSession.indexStore.timeB = mi.timeB;
                                    AppSession.indexStore.timeC = mi.timeC;
                                    AppSession.indexStore.timeD = mi.timeD;
                                    AppSession.indexStore.timeE = mi.timeE;
                                    AppSession.indexStore.timeF = mi.timeF;
                                    AppSession.indexStore.timeG = mi.timeG;
                                }
                                break;
                            // A name not yet in derivStore becomes a new order only when flag is
                            // above 0. Its trimmed name is then added to the main and secondary
                            // watchlists. Example: an unseen "S1 " with flag 3 creates an order
                            // and adds "S1" to both lists. A known name only has status, state,
                            // underlyingId and multiplier refreshed. The membership check uses the
                            // untrimmed name.
                            case "SD":
                                RowSpec sd = (RowSpec) message;
                                if (!AppSession.derivStore.getOrderIdsByName().containsKey(sd.name)) {
                                    if (sd.flag > 0) {
                                        order = new OrderBook().createOrder();
                                        order.orderName = sd.name;
                                        order.status = sd.status;
                                        order.state = sd.state;
                                        order.underlyingId = sd.flag;
                                        order.multiplier = sd.price;
                                        AppSession.derivStore.addOrder(order);
                                        AppSession.watchlistMain.add(sd.name.trim());
                                        AppSession.watchlistSecondary.add(sd.name.trim());
                                    }
                                    // This break leaves the switch with either the new order or
                                    // null, and onReceiveMessage still runs.
                                    break;
                                }

                                order = AppSession.derivStore.getByName(sd.name);
                                order.status = sd.status;
                                order.state = sd.state;
                                order.underlyingId = sd.flag;
                                order.multiplier = sd.price;
                                break;
                            case "TP":
                                TopPriceUpdate tp = (TopPriceUpdate) message;
                                // TP finds the order by numeric index. The other derivative codes
                                // find it by name.
                                order = AppSession.derivStore.getById(tp.index);
                                // "B" updates bidPrice and "A" updates askPrice. A volume1 of -1
                                // leaves the price as it is.
                                if (tp.side.equals("B")) {
                                    if (tp.volume1 != -1) {
                                        order.bidPrice = tp.price1;
                                    }
                                } else if (tp.side.equals("A")) {
                                    if (tp.volume1 != -1) {
                                        order.askPrice = tp.price1;
                                    }
                                }
                                break;
                            case "LS":
                                LastSaleMessage ls = (LastSaleMessage) message;
                                order = AppSession.derivStore.getByName(ls.name);
                                order.lastPrice = ls.price;
                                break;
                            case "SU":
                                SuMessage su = (SuMessage) message;
                                order = AppSession.derivStore.getByName(su.name);
                                order.orderType = su.rank;
                                break;
                        }

                        // Every parsed derivative message reaches the page, including codes not
                        // named above, which arrive with a null order.
                        onReceiveMessage(message, order);
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("onDataIn::", e);
        }
    }

    /**
     * postInvalidate can be called from any thread. Only the rectangle from the rect's left, top,
     * right and bottom is redrawn.
     */
    private void invalidateRect(Rect rect) {
        postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void invalidateView() {
        postInvalidate();
    }

    /**
     * doInBackground just returns its first argument as text. The whole page switch happens in
     * onResult, which picks setTabletPage for deviceId "T" and setPage otherwise. If the argument
     * fails, "" is returned, and the switch then maps to no page.
     */
    private class PageLoader implements BackgroundWork<String> {
        @Override
        public String doInBackground(Object... objects) {
            try {
                return objects[0].toString();
            } catch (Exception e) {
                AppSession.logError("doWork", e);
                return "";
            }
        }

        @Override
        public void onResult(String result) {
            try {
                if (AppSession.deviceId.equals("T")) setTabletPage(result);
                else setPage(result);
            } catch (Exception e) {
                AppSession.logError("LoadMarketStatusListener.doWorkCompleted", e);
            }
        }
    }
  
    /**
     * The panel's text size is one above chartLineWidth. The splash button is placed differently
     * for deviceId "T", and its height in both layouts is 1.4 times chartZoom. It starts hidden.
     */
    private void initSplash() {
        try {
            splashView = new ControlPanel(
                    AppSession.chartPadding,
                    AppSession.chartLineWidth + 1);

            if (AppSession.deviceId.equals("T")) {
                splashView.addSimpleButton(5, "splash", "", 35, 7 * AppSession.chartZoom, 30, 1.4f * AppSession.chartZoom);
            } else {
                splashView.addSimpleButton(5, "splash", "", 10, 12 * AppSession.chartZoom, 25, 1.4f * AppSession.chartZoom);
            }

            splashView.getControl("splash").visible = false;
        } catch (Exception e) {
            AppSession.logError("initSplash", e);
        }
    }

    /**
     * Runs on the thread started by logoutAsync. isDeviceRooted is cleared first so onDraw stops
     * drawing pages while stop tears the session down. If an exception escapes to this catch, the
     * process exits.
     */
    private void logout() {
        try {
            AppSession.logDebug("Logout.");
            AppSession.isDeviceRooted = false;
            stop();
        } catch (Exception e) {
            AppSession.logError("Logout", e);
            System.exit(0);
        }
    }

    /**
     * Tablet-only pause. Clearing isBiometricEnabled and setting isLocked first stops data
     * handling and heartbeat checks before the connection and views are torn down. pauseAsync runs
     * this off the calling thread; it and destroy hold the view's lock, so the two never release
     * the same panels and bitmaps at once.
     */
    private synchronized void pause() {
        try {
            if (AppSession.deviceId.equals("T")) {

                AppSession.isBiometricEnabled = false;
                AppSession.isLocked = true;
                AppSession.isDeviceRooted = false;

                if (AppSession.activeConnection != null) {
                    AppSession.activeConnection.disconnect();
                }

                if (AppSession.portfolioController != null) {
                    AppSession.portfolioController.clear();
                    AppSession.portfolioController = null;
                }

                if (AppSession.chartHelper != null) {
                    AppSession.chartHelper.onExit();
                    AppSession.chartHelper = null;
                }

                if (accountView != null) {
                    accountView.dispose();
                    accountView = null;
                }

                // Cancelling and nulling the timer lets the next start3 schedule a fresh
                // heartbeat, because start3 only does that while heartbeatTimer is null.
                stopHeartbeat();

                if (splashView != null) {
                    splashView.dispose();
                    splashView = null;
                }

                // The dialogs named here are rebuilt on their next show. accountNames is left
                // alone, so start3 reuses the list after a pause.
                popupDialog = null;
                accountSwitchDialog = null;
                findStockDialog = null;
                findStockAltDialog = null;
                findSeriesDialog = null;

                confirmDialog = null;
                secondConfirmDialog = null;
                textBoxDialog = null;
                inputBoxDialog = null;
                singleLineInputDialog = null;

                AppSession.updateLoginTime();
            }
        } catch (Exception e) {
            AppSession.logError("PauseMainThread", e);
        }
    }


    /**
     * Order of work: blank and hide the web view, build the splash, clear isDeviceRooted, require
     * stockStore, wait briefly for the display scale, then build the account names and pick an
     * account. It then restores a third-party user, picks the start page and, for deviceId "T",
     * creates chartHelper, opens the page, starts the tunnel and heartbeat and clears isLocked. An
     * exception in the inner part is logged and skips the remaining steps.
     */
    public void start3() {
        try {
            if (AppSession.mainWebView != null) {
                AppSession.mainWebView.loadUrl("about:blank");
                AppSession.mainWebView.setVisibility(View.INVISIBLE);
            }

            try {
                AppSession.logDebug("MainViewEx.Start");
                initSplash();

                // With isDeviceRooted false, onDraw draws only the splash. The flag comes back on
                // when setPage or setTabletPage finishes a switch.
                AppSession.isDeviceRooted = false;
                if (AppSession.stockStore == null) {
                    AppSession.mainActivity.showExitBoxOnUi("An error that can not be explained.");
                    return;
                } else {
                    // Gives calculateDisplayScale a short chance to finish first
                    synchronized (lock) {
                        // wait needs the monitor, hence the synchronized block. It returns at the
                        // latest after 100 ms, or sooner when calculateDisplayScale calls
                        // notifyAll, so start3 never blocks for long.
                        lock.wait(100);
                    }
                }
                try {
                    if (accountNames == null) {
                        accountNames = new ArrayList<>();
                        // Type "E" gives "key(Equity)". Type "T" gives "key(Derivative)", but only
                        // when isExtendedFavorites is set, and other types are skipped. Example:
                        // {"111":"E","222":"T"} with the flag off gives ["111(Equity)"]. The order
                        // follows the map's iteration order.
                        for (Map.Entry<String, String> each : AppSession.accountTypeMap.entrySet()) {
                            if (each.getValue().equals("E")) {
                                accountNames.add(each.getKey() + "(Equity)");
                            } else if (each.getValue().equals("T")) {
                                if (AppSession.isExtendedFavorites)
                                    accountNames.add(each.getKey() + "(Derivative)");
                            }
                        }
                    }

                    // The account is chosen in order: currentAccount, then defaultAccount, then
                    // the first key of accountTypeMap. An empty map makes iterator().next() throw
                    // NoSuchElementException, which the catch below only logs.
                    if (!AppSession.currentAccount.equals("")) {
                        updateCurrentAccount(AppSession.currentAccount);
                    } else if (!AppSession.defaultAccount.equals("")) {
                        updateCurrentAccount(AppSession.defaultAccount);
                    } else {
                        if (AppSession.accountTypeMap != null) {
                            String defaultAccount = AppSession.accountTypeMap.keySet().iterator().next();
                            AppSession.logDebug("Application.AccountList = " + defaultAccount);
                            updateCurrentAccount(defaultAccount);
                        } else {
                            AppSession.logDebug("Application.AccountList is null!!!");
                        }
                    }

                } catch (Exception ex) {
                    AppSession.logDebug("Error call updateCurrentAccount" + ex.getMessage());
                }

                // Builds a type "3" LoginConfig from the pending fields when the user changed and
                // no current user is set. destroy later looks for that type "3". pendingOrderRef
                // must parse as an int, or the outer catch ends start3 here.
                if (AppSession.isUserChanged && AppSession.currentUser == null) {
                    if (!AppSession.pendingOrderPrice.equals("")) {
                        AppSession.currentUser = new LoginConfig();
                        AppSession.currentUser.type = "3";
                        AppSession.currentUser.brokerName = AppSession.getBrokerCodeById(Integer.parseInt(AppSession.pendingOrderRef));
                        AppSession.currentUser.userId = AppSession.pendingOrderPrice;
                        AppSession.currentUser.password = AppSession.pendingOrderSymbol;
                    }
                }

                AppSession.logDebug("MainViewEx : Application.CurrentPage = " + AppSession.orderFilterQty);
                // orderFilterQty holds the last page name, which setPage and setTabletPage write.
                // An empty value or "Home" becomes "My List" for deviceId "T" and "Quote"
                // otherwise. It is cleared before openPage, which switches later through
                // BackgroundTask. updateCurrentAccount above still saw the old value for its
                // AutoTrade check.
                String currentPage = AppSession.orderFilterQty;
                if (currentPage.length() == 0 || currentPage.equals("Home")) {
                    if (AppSession.deviceId.equals("T")) {
                        currentPage = "My List";
                    } else {
                        currentPage = "Quote";
                    }
                }

                AppSession.orderFilterQty = "";
                if (AppSession.deviceId.equals("T")) {
                    // chartHelper is built once and kept. pause and destroy null it, so start3
                    // rebuilds it after either one. onEnter runs only on that creation.
                    if (AppSession.chartHelper == null) {
                        AppSession.chartHelper = new MarketMenuView(this,
                                AppSession.chartMinZoom,
                                AppSession.chartZoom,
                                AppSession.chartLineWidth,
                                AppSession.chartPadding);

                        AppSession.chartHelper.menuBar.setListener(buttonClickListener);
                        AppSession.chartHelper.onEnter();
                    }

                    // pause sets isLocked, so a resume first reloads market status through
                    // MarketStatusLoader. isLocked is cleared at the end of this branch.
                    if (AppSession.isLocked) {
                        refreshMarket();
                    }

                    openPage(currentPage);
                    // isCacheEnabled is set before startTunnel3 so the tunnel start and the push
                    // colour see it. onConnectionChanged may clear it again after the retries run
                    // out.
                    AppSession.isCacheEnabled = true;

                    try {
                        startTunnel3();
                    } catch (Exception ex) {
                        AppSession.logError("Start.startTunnel()", ex);
                    }

                    // Scheduling only when no timer exists avoids adding a second heartbeat task
                    // after a start3 that had no pause or destroy before it.
                    if (heartbeatTimer == null) {
                        startHeartbeat();
                    }

                    AppSession.isLocked = false;
                } else {
                    // On other devices only the page is opened. No tunnel or heartbeat is started
                    // here.
                    openPage(currentPage);
                }
            } catch (Exception ex) {
                AppSession.logError("MainViewEx : StartMainThread", ex);
            }
        } catch (Exception e) {
            AppSession.logError("MainViewEx : Start", e);
        }
    }

    /**
     * The caller passes touches in explicitly. The same event goes to chartHelper, the account bar
     * and the current page in that order, and none of them stops the rest from seeing it.
     */
    public void onTouch(View view, MotionEvent event) {
        try {
            if (AppSession.chartHelper != null) {
                AppSession.chartHelper.onTouch(event);
            }

            if (accountView != null) {
                accountView.onTouch(event);
            }

            if (AppSession.portfolioController != null) {
                AppSession.portfolioController.onTouch(view, event);
            }
        } catch (Exception e) {
            AppSession.logError("MainView.OnTouch", e);
        }
    }

    /**
     * Built once, with a listener that passes the confirmed edit to setEditOrder with kind 8. The
     * page class must be exactly OrderEntryView or OrderView, otherwise the confirm is dropped.
     * setOrderData refreshes the contents on every show.
     */
    private void showEditOrderDialog(long index, String orderNo, String symbol, long amount, String side, long price, String user, String session, String priceLock) {
        if (editOrderDialog == null) {
            editOrderDialog = new EditOrderDialog(context, new EditOrderDialog.EditOrderListener() {
                @Override
                public void onConfirm(long orderId, String orderNo, long amount, String symbol, long price, String side, String user) {
                    try {
                        if (AppSession.portfolioController != null) {
                            if (AppSession.portfolioController.getClass().equals(OrderEntryView.class)) {
                                ((OrderEntryView) AppSession.portfolioController).setEditOrder(orderId, 8, amount, symbol, price, side, user);
                            } else if (AppSession.portfolioController.getClass().equals(OrderView.class)) {
                                ((OrderView) AppSession.portfolioController).setEditOrder(orderId, 8, amount, symbol, price, side, user);
                            }
                        }
                    } catch (Exception e) {
                        AppSession.logError("createEditOrderDialog", e);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }

        editOrderDialog.setOrderData(index, orderNo, symbol, amount, side, price, user, session, priceLock);
        editOrderDialog.show();
    }

    /**
     * Page switch used when deviceId is not "T". It maps the page name to a menu number, builds
     * and resets the matching controller, and enables the account bar only where n is set. It then
     * logs the access and turns drawing and data back on. An unknown name maps to -1, which leaves
     * no controller but still restores the flags. The graph, finance and news pages return early
     * when isGraphEnabled is false, which leaves both flags false until the next switch.
     */
    private void setPage(String newPage) {
        try {
            // stop sets isPriceAlertOn, so once teardown has begun no new page is built.
            if (AppSession.isPriceAlertOn) {
                return;
            }

            int menu = -1;

            AppSession.isDeviceRooted = false;
            // With both flags cleared, onDataIn drops lines and onDraw skips pages while the old
            // controller is cleared and the new one is built.
            AppSession.isBiometricEnabled = false;

            if (AppSession.portfolioController != null) {
                AppSession.portfolioController.clear();
            }

            AppSession.portfolioController = null;

            currentPageKey = "";

            // Recording the name here lets start3 reopen this page next time.
            AppSession.orderFilterQty = newPage;
            AppSession.isOrderFilterActive = false;

            boolean n = false;

            if (accountView != null) {
                accountView.enabled = false;
            }

            // The menu numbers are local to this method and only feed the second switch. Example:
            // "Portfolio" maps to 7, which builds PortfolioView and sets n.
            switch (newPage) {
                case "My List":
                    menu = 0;
                    break;
                case "Quote":
                    menu = 1;
                    break;
                case "Market":
                    menu = 5;
                    break;
                case "Ticker":
                    menu = 2;
                    break;
                case "Summary":
                    menu = 3;
                    break;
                case "Notification":
                    menu = 9;
                    break;
                case "AutoTrade":
                    menu = 10;
                    break;
                case "Bids":
                    menu = 4;
                    break;
                case "Finance":
                    menu = 12;
                    break;
                case "News":
                    menu = 11;
                    break;
                case "Portfolio":
                    menu = 7;
                    break;
                case "Graph":
                    menu = 13;
                    break;
                case "Buy/Sell":
                    menu = 8;
                    break;
                case "ViewOrder":
                    menu = 6;
                    break;
                case "KS Service":
                    menu = 17;
                    break;
                case "gService":
                    menu = 15;
                    break;
                case "YT Services":
                    menu = 16;
                    break;
                case "e-Service":
                    menu = 18;
                    break;
                case "NOMURA":
                    menu = 14;
                    break;
                case ".":
                    menu = 19;
                    break;
                case "Learning History":
                    menu = 20;
                    break;
                case "OddLot":
                    menu = 21;
                    break;
                case "portfolio_management":
                    menu = 22;
                    break;
            }

            switch (menu) {
                // Learning History is built only when isFunctionLogEnabled is set. Otherwise menu
                // 20 leaves no controller.
                case 20: {
                    if (AppSession.isFunctionLogEnabled) {
                        currentPageKey = "LearningHistory";
                        AppSession.orderFilterQty = "Learning History";

                        AppSession.portfolioController = new NewsTabEx(this,
                                AppSession.chartMinZoom,
                                AppSession.chartZoom,
                                AppSession.chartLineWidth,
                                AppSession.chartPadding);

                        n = true;
                        AppSession.portfolioController.reset();
                    }
                }
                break;
                // "." opens the third-party app when isThirdPartyOpened is set. No controller is
                // created, so the page area stays empty.
                case 19: {
                    if (AppSession.isThirdPartyOpened) {
                        AppSession.callThirdPartyApp(getContext());
                    }
                }
                break;
                case 18:
                case 17:
                case 16:
                case 15:
                // The five service pages share EServiceView. Only one of their names also sets
                // AppSession.serverHost first.
                case 14: {
                    if (newPage.equals("KS Service")) {
                        AppSession.serverHost = "KsService";
                    }
                    AppSession.portfolioController = new EServiceView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                }
                break;
                // Unlike setTabletPage, these pages return when isGraphEnabled is false. That
                // skips the flag restore, the access log and the getUsedMemory call.
                case 13:
                    if (!AppSession.isGraphEnabled) {
                        return;
                    }
                    currentPageKey = "Graph";
                    AppSession.portfolioController = new GraphViewEx(
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding
                    );
                    AppSession.portfolioController.reset();
                    break;
                case 12:
                    if (!AppSession.isGraphEnabled) {
                        return;
                    }
                    currentPageKey = "Finance";
                    AppSession.portfolioController = new FinanceViewEx(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 11:
                    if (!AppSession.isGraphEnabled) {
                        return;
                    }
                    currentPageKey = "News";
                    AppSession.portfolioController = new NewsViewEx(this,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 10:
                    n = true;
                    currentPageKey = "AutoTrade";
                    AppSession.portfolioController = new AutoTradePage(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                // With isNotificationEnabled false, no controller is built, but the flags are
                // still restored below.
                case 9:

                    if (AppSession.isNotificationEnabled) {
                        AppSession.portfolioController = new PriceAlertView(this,
                                AppSession.chartMinZoom,
                                AppSession.chartZoom,
                                AppSession.chartLineWidth,
                                AppSession.chartPadding);
                        AppSession.portfolioController.reset();
                    }
                    break;
                case 8:
                    n = true;
                    AppSession.portfolioController = new SendOrderView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 22:
                    n = true;
                    AppSession.portfolioController = new RiskView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 7:
                    n = true;
                    AppSession.portfolioController = new PortfolioView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 6:
                    n = true;
                    AppSession.portfolioController = new OrderView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 5:
                    AppSession.portfolioController = new MarketIndicatorEx(this,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 4:
                    AppSession.portfolioController = new FavoritesView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 3:
                    AppSession.portfolioController = new MarketDepthPage(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 2:
                    AppSession.portfolioController = new MarketTicker(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 1:
                    AppSession.portfolioController = new QuoteViewEx(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 0:
                    AppSession.portfolioController = new BboPanel(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;

                case 21:
                    AppSession.portfolioController = new OddLotView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
            }


            // The account bar stays enabled only on pages that set n: Learning History, AutoTrade,
            // Buy/Sell, portfolio_management, Portfolio and ViewOrder.
            if (accountView != null) {
                accountView.enabled = n;
            }

            // Passes the page key, the previous page from accessLogUrl and the new page name.
            // Example: going from "Quote" to "News" passes ("News", "Quote", "News"). accessLogUrl
            // is updated right after, so the next switch compares against this page.
            AppSession.saveFunctionAccessLogIfChanged(
                    currentPageKey, AppSession.accessLogUrl, newPage
            );
            AppSession.accessLogUrl = newPage;

            AppSession.isBiometricEnabled = true;
            AppSession.isDeviceRooted = true;
            invalidateView();
        } catch (Exception e) {
            AppSession.logError("SetPage", e);
        }

        // Runs after a normal switch and after a caught exception, but not after the early returns
        // inside the try.
        AppSession.getUsedMemory();
    }

    /**
     * The answer goes to the page as onMessage(extra, 5, text), with the extra acting as the field
     * tag. The dismiss listener nulls volumeDialog after every close, so each call after a dismiss
     * builds a new dialog.
     */
    private void showInputVolumeDialog(String extra, String title, String initialStr, String mode) {
        try {
            if (volumeDialog == null) {
                volumeDialog = new InputVolumeDialog(context, new InputVolumeDialog.InputListener() {
                    @Override
                    public void onConfirm(String text, String extra) {
                        if (AppSession.portfolioController != null) {
                            AppSession.portfolioController.onMessage(extra, 5, text);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                volumeDialog.setOnDismissListener(dialog -> onVolumeDialogDismissed(dialog));
            }

            volumeDialog.setExtra(extra);
            volumeDialog.setCaption(title);
            volumeDialog.setInitialText(initialStr);
            volumeDialog.setMode(mode);
            volumeDialog.show();
        } catch (Exception e) {
            AppSession.logError("ShowInputVolumeDialog", e);
        }
    }

    /**
     * Builds the account bar once, with a layout for "T" or the other devices. It strips any
     * "(...)" suffix and falls back to defaultAccount or the first key when the result is empty.
     * It then looks up the account type: a known type allows the switch unless it is "T" and the
     * current page is AutoTrade, while an unknown type or a null map shows an alert. On success it
     * updates AppSession and the bar texts and redraws two buttons.
     */
    public void updateCurrentAccount(String currentAccount) {
        try {
            AppSession.logDebug("updateCurrentAccount = " + currentAccount);

            // n starts at 0, so an account missing from accountTypeMap also ends in the alert
            // instead of a switch.
            int n = 0;
            if (AppSession.deviceId.equals("T")) {

                if (accountView == null) {
                    // The switch-account icon is decoded only when the panel is first built,
                    // because accountView is then kept.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_account_horizontal);
                    accountView = new ControlPanel(AppSession.chartPadding, AppSession.chartLineWidth);
                    accountView.addButton(7, "lbAcc", "Trading A/C", 0.5f, 22.7f * AppSession.chartZoom,
                            10, 1.3f * AppSession.chartZoom, Color.BLACK, Color.WHITE, 0);
                    accountView.addButton(7, "acc", "", 11.5f, 22.7f * AppSession.chartZoom,
                            10, 1.3f * AppSession.chartZoom, Color.BLACK, AppSession.ColorPalette.greenColor, 0);
                    accountView.addButton(7, "market", "", 22, 22.7f * AppSession.chartZoom,
                            7, 1.3f * AppSession.chartZoom, Color.BLACK, Color.WHITE, 0);

                    accountView.addIconButton(9, "selAcc", bitmap, "", 29, 22.7f * AppSession.chartZoom,
                            5, 1.3f * AppSession.chartZoom, 1f, 1f, true);

                    accountView.getControl("selAcc").fillColor = 0;
                    accountView.getControl("market").textAlign = Paint.Align.RIGHT;
                    accountView.setListener(buttonClickListener);
                }
            } else {
                if (accountView == null) {
                    accountView = new ControlPanel(AppSession.chartPadding, AppSession.chartLineWidth);
                    accountView.addSimpleButton(2, "lbAcc", "Trading A/C :", 0.5f, (22.6f * AppSession.chartZoom), 10, AppSession.chartZoom);
                    accountView.addSimpleButton(2, "acc", "", 13, (22.6f * AppSession.chartZoom), 10, AppSession.chartZoom);
                    accountView.addSimpleButton(2, "market", "", 30, (22.6f * AppSession.chartZoom), 8, AppSession.chartZoom);

                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_account_horizontal);
                    accountView.addIconButton(9, "selAcc", bitmap, "", 39, (22.6f * AppSession.chartZoom), 5, AppSession.chartZoom, 1f, 1f, true);
                    accountView.getControl("lbAcc").textSize = AppSession.chartLineWidth - 2;
                    accountView.getControl("lbAcc").textColor = Color.GRAY;
                    accountView.getControl("selAcc").fillColor = 0;
                    accountView.setListener(buttonClickListener);
                }
            }

            // Example: "222(Derivative)" gives "222", and "222" with no bracket is kept as it is
            // after trimming.
            int n2 = currentAccount.indexOf("(");
            String account = "";
            if (n2 > -1) {
                account = currentAccount.substring(0, n2).trim();
            } else {
                account = currentAccount.trim();
            }

            if (account.equals("")) {
                if (!AppSession.defaultAccount.equals("")) {
                    account = AppSession.defaultAccount;
                } else {
                    if (AppSession.accountTypeMap != null) {
                        account = AppSession.accountTypeMap.keySet().iterator().next();
                    }
                }
            }

            String accountType = "";
            if (AppSession.accountTypeMap != null) {
                accountType = AppSession.accountTypeMap.get(account);
                if (accountType != null) {
                    // Example: "222" mapped to "T" is refused while orderFilterQty is "AutoTrade"
                    // and accepted on any other page.
                    if ((accountType.equals("T")) && (AppSession.orderFilterQty.equals("AutoTrade"))) {
                        n = 0;
                    } else {
                        n = 1;
                    }
                }
            }

            if (n == 0) {
                showAlertAsync("", "This page is not support tfex.");
            } else {
                // AppSession receives the full label, suffix included. The bar then shows whatever
                // AppSession.currentAccount holds.
                AppSession.updateCurrentAccount(currentAccount);
                accountView.getControl("lbAcc").text = "Trading A/C :";
                accountView.setText("acc", AppSession.currentAccount);
                // isEntryAccount picks "Equity" or "Derivative" for the market label.
                // onButtonClick joins it back into the "acc(market)" form that accountNames uses.
                if (AppSession.isEntryAccount) {
                    accountView.setText("market", "Equity");
                } else {
                    accountView.setText("market", "Derivative");
                }

                // Only the two changed buttons are redrawn, through postInvalidate on their
                // bounds.
                invalidateRect(accountView.getControl("acc").bounds);
                invalidateRect(accountView.getControl("market").bounds);
            }

        } catch (Exception e) {
            AppSession.logError("updateCurrentAccount", e);
        }
    }

    /**
     * Synchronized with pause, so the two never dispose the same panels at once. It cancels the
     * heartbeat, disposes both panels, clears the account names, and nulls the listeners, the
     * handler and the shared dialogs. For deviceId "T" it also detaches the connection listeners,
     * recycles and nulls seven shared bitmaps, exits chartHelper, clears the page and settles a
     * third-party user. Code that needs those bitmaps later finds null.
     */
    public synchronized void destroy() {
        try {
            AppSession.logDebug("MainViewEx.Destroy()");
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }

            if (splashView != null) {
                splashView.dispose();
                splashView = null;
            }

            if (accountView != null) {
                accountView.dispose();
                accountView = null;
            }

            if (accountNames != null) {
                accountNames.clear();
                accountNames = null;
            }

            // After this, messageListener and handler are null. For "T" the connection's listeners
            // are cleared below so the tunnel stops calling into this view.
            connectionListener = null;
            messageListener = null;
            handler = null;
            buttonClickListener = null;

            popupDialog = null;
            accountSwitchDialog = null;
            findStockDialog = null;
            findStockAltDialog = null;
            findSeriesDialog = null;

            confirmDialog = null;
            secondConfirmDialog = null;
            textBoxDialog = null;
            inputBoxDialog = null;
            singleLineInputDialog = null;

            if (AppSession.deviceId.equals("T")) {
                if (AppSession.activeConnection != null) {
                    AppSession.activeConnection.lineListener = null;
                    AppSession.activeConnection.stateListener = null;
                }

                if (AppSession.logoBitmap != null) {
                    AppSession.logoBitmap.recycle();
                    AppSession.logoBitmap = null;
                }

                if (AppSession.iconBitmap != null) {
                    AppSession.iconBitmap.recycle();
                    AppSession.iconBitmap = null;
                }

                if (AppSession.bannerBitmap != null) {
                    AppSession.bannerBitmap.recycle();
                    AppSession.bannerBitmap = null;
                }

                if (AppSession.avatarBitmap != null) {
                    AppSession.avatarBitmap.recycle();
                    AppSession.avatarBitmap = null;
                }

                if (AppSession.overlayBitmap != null) {
                    AppSession.overlayBitmap.recycle();
                    AppSession.overlayBitmap = null;
                }

                if (AppSession.watermarkBitmap != null) {
                    AppSession.watermarkBitmap.recycle();
                    AppSession.watermarkBitmap = null;
                }

                if (AppSession.backgroundBitmap != null) {
                    AppSession.backgroundBitmap.recycle();
                    AppSession.backgroundBitmap = null;
                }

                if (AppSession.chartHelper != null) {
                    AppSession.chartHelper.onExit();
                    AppSession.chartHelper = null;
                }

                if (AppSession.portfolioController != null) {
                    AppSession.portfolioController.clear();
                    AppSession.portfolioController = null;
                }

                // Applies only when the current user has type "3", the kind start3 builds from
                // pending fields. That entry is removed from rememberedUsers. If a type "U" entry
                // with the same broker and user id is remembered, it becomes current with
                // isRememberUser true; otherwise currentUser becomes null. saveCurrentUserInfo
                // then stores the result.
                if (AppSession.isUserChanged || !AppSession.pendingOrderPrice.equals("")) {
                    AppSession.logDebug("Thirdparty User");
                    if (AppSession.currentUser != null) {
                        if (AppSession.currentUser.type.equals("3")) {
                            LoginConfig otherUserSummary = new LoginConfig(
                                    "U",
                                    AppSession.currentUser.brokerName,
                                    AppSession.currentUser.userId, "", "N");

                            if (AppSession.rememberedUsers.containsKey(otherUserSummary.toSummary())) {
                                AppSession.rememberedUsers.remove(AppSession.currentUser.toSummary());
                                AppSession.updateRememberedUsers();
                                AppSession.currentUser = AppSession.rememberedUsers.get(otherUserSummary.toSummary());
                                AppSession.isRememberUser = true;
                                AppSession.saveCurrentUserInfo(AppSession.currentUser);
                            } else {
                                AppSession.rememberedUsers.remove(AppSession.currentUser.toSummary());
                                AppSession.updateRememberedUsers();
                                AppSession.currentUser = null;
                                AppSession.isRememberUser = false;
                            }
                            AppSession.saveCurrentUserInfo(AppSession.currentUser);
                        }
                    }
                }
            }

        } catch (Exception e) {
            AppSession.logError("Destroy", e);
        }
    }


    /**
     * Static, so it holds no reference to the view. doInBackground fetches the market status,
     * parses it into a DataSet and copies the first row of two records into AppSession. It returns
     * false on any exception and true otherwise. onResult ignores that flag and asks chartHelper
     * to update.
     */
    private static class MarketStatusLoader implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... objects) {
            try {
                String serverResponse = AppSession.serverApi.getMarketStatus();
                // A null or empty response skips parsing but still returns true, so the earlier
                // market values stay in place.
                if (serverResponse != null && !serverResponse.equals("")) {
                    DataSet dataset = new DataSet();
                    DataSetParser.parseDataSet(serverResponse, dataset);
                    if (dataset.containsRecord("SectorInformation") && dataset
                            .getRecord("SectorInformation")
                            .getRows()
                            .size() > 0) {
                        // The first SectorInformation row feeds a fixed index position:
                        // index_value becomes closePrice and accvalue becomes minPrice.
                        PositionStore.Position idndex = AppSession.settingsStore.getPosition(".SET");
                        idndex.closePrice = Double.parseDouble(dataset.getRecord("SectorInformation").getRow(0).lookup("index_value").toString());
                        idndex.minPrice = Double.parseDouble(dataset.getRecord("SectorInformation").getRow(0).lookup("accvalue").toString());
                    }
                    if (dataset.containsRecord("market_status") && dataset.getRecord("market_status").getRows().size() > 0) {
                        AppSession.lastErrorMessage = dataset.getRecord("market_status").getRow(0).lookup("market_state").toString().trim();
                        // lastErrorMessage is written before market_session is parsed. A bad
                        // number therefore leaves the new state text with the old session and
                        // returns false.
                        AppSession.tradeModeIndex = Integer.parseInt(dataset.getRecord("market_status").getRow(0).lookup("market_session").toString());
                    }
                    // Records are cleared once their values are copied, since only scalars are
                    // kept.
                    dataset.clearRecords();
                }
            } catch (Exception e) {
                AppSession.logError("LoadMarketStatusListener.doWork", e);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (AppSession.chartHelper != null) {
                    AppSession.chartHelper.onUpdate();
                }
                AppSession.logDebug("Market = " + AppSession.lastErrorMessage + " ,Session = " + AppSession.tradeModeIndex);
            } catch (Exception e) {
                AppSession.logError("LoadMarketStatusListener.doWorkCompleted", e);
            }
        }
    }

    /**
     * "Logout" asks the activity to confirm. "MobileNextMenu" moves chartHelper to the next menu
     * page, currentPage + 1, and throws, then logs, if chartHelper is null. Any other name goes
     * through pageLoader, which picks setTabletPage or setPage.
     */
    public void openPage(String newPage) {
        try {
            AppSession.logDebug("OpenPage() pageName = " + newPage);

            if (newPage.equals("Logout")) {
                AppSession.mainActivity.confirmLogout();
            } else if (newPage.equals("MobileNextMenu")) {
                AppSession.chartHelper.setMobileMenu(AppSession.chartHelper.currentPage + 1);
            } else {
                new BackgroundTask().execute(pageLoader, newPage);
            }
        } catch (Exception ex) {
            AppSession.logError("OpenPage", ex);
        }
    }


    /**
     * Page switch for deviceId "T". Like setPage, it clears and restores isDeviceRooted and
     * isBiometricEnabled around building the controller. It also moves the menu bar selection to
     * the new page. "More" returns early to the activity. The gated pages skip creation instead of
     * returning, so the flags are always restored unless an exception or "More" ends the method.
     * The account bar is enabled for Buy/Sell, AutoTrade, Portfolio and Learning History.
     */
    private void setTabletPage(String newPage) {
        try {
            AppSession.logDebug("newPage = " + newPage);
            if (AppSession.isPriceAlertOn) {
                return;
            }

            AppSession.logDebug("currentPage = " + AppSession.orderFilterQty);
            if (AppSession.portfolioController != null) {
                AppSession.portfolioController.clear();
                AppSession.portfolioController = null;
            } else {
                AppSession.logDebug("CurrentView = null");
            }

            // "More" is handled after the old controller is cleared but before orderFilterQty
            // changes, so openMorePage gets the previous page name. No controller is left, and
            // both flags keep their earlier values.
            if (newPage.equals("More")) {
                AppSession.isPinLocked = true;
                AppSession.mainActivity.openMorePage(AppSession.orderFilterQty);
                return;
            }

            currentPageKey = "";

            int menu = -1;

            AppSession.orderFilterQty = newPage;
            AppSession.isDeviceRooted = false;
            AppSession.isBiometricEnabled = false;

            if (accountView != null) {
                accountView.enabled = false;
            }

            // The selection is cleared first, then set on the control named after the page. Names
            // with no menu control leave nothing selected.
            if (AppSession.chartHelper != null) {
                AppSession.chartHelper.menuBar.clearSelection();
                if (AppSession.chartHelper.menuBar.getControl(newPage) != null) {
                    AppSession.chartHelper.menuBar.getControl(newPage).selected = true;
                }
            }

            // These numbers differ from setPage's. For example "Market" is 2 here and 5 there.
            // They only feed the switch below.
            switch (newPage) {
                case "My List":
                    menu = 0;
                    break;
                case "Graph":
                    menu = 11;
                    break;
                case "News":
                    menu = 9;
                    break;
                case "Finance":
                    menu = 10;
                    break;
                case "Bids":
                    menu = 1;
                    break;
                case "Buy/Sell":
                    menu = 3;
                    break;
                case "Ticker":
                    menu = 7;
                    break;
                case "Market":
                    menu = 2;
                    break;
                case "Portfolio":
                    menu = 5;
                    break;
                case "Summary":
                    menu = 8;
                    break;
                case "AutoTrade":
                    menu = 4;
                    break;
                case "Notification":
                    menu = 6;
                    break;
                case "KS Service":
                    menu = 16;
                    break;
                case "YT Services":
                    menu = 15;
                    break;
                case "gService":
                    menu = 14;
                    break;
                case "e-Service":
                    menu = 17;
                    break;
                case ".":
                    menu = 18;
                    break;
                case "NOMURA":
                    menu = 13;
                    break;
                case "Learning History":
                    menu = 19;
                    break;
                case "Setting":
                    menu = 12;
                    break;
            }

            switch (menu) {
                case 0:
                    AppSession.portfolioController = new QuoteViewTab(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 1:
                    AppSession.portfolioController = new StockBoardView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 2:
                    AppSession.portfolioController = new MarketIndicatorView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 3: {
                    if (accountView != null) {
                        accountView.enabled = true;
                    }

                    AppSession.portfolioController = new OrderEntryView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                }

                break;
                case 4: {
                    if (accountView != null) {
                        accountView.enabled = true;
                    }
                    currentPageKey = "AutoTrade";
                    AppSession.portfolioController = new AutoTradeView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);

                    AppSession.portfolioController.reset();
                }
                break;
                case 5: {
                    if (accountView != null) accountView.enabled = true;
                    AppSession.portfolioController = new CustomerDataView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                }
                break;
                case 6:
                    if (AppSession.isNotificationEnabled) {
                        AppSession.portfolioController = new AlertSettingTab(this,
                                AppSession.chartMinZoom,
                                AppSession.chartZoom,
                                AppSession.chartLineWidth,
                                AppSession.chartPadding);
                        AppSession.portfolioController.reset();
                    }
                    break;
                case 7:
                    AppSession.portfolioController = new TickerView(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 8:
                    AppSession.portfolioController = new SummaryViewTab(this,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 9: {
                    if (AppSession.isGraphEnabled) {
                        currentPageKey = "News";
                        AppSession.portfolioController = new NewsTab(this,
                                AppSession.chartMinZoom,
                                AppSession.chartZoom,
                                AppSession.chartLineWidth,
                                AppSession.chartPadding);
                        AppSession.portfolioController.reset();
                    }
                }
                break;
                case 10:
                    if (AppSession.isGraphEnabled) {
                        currentPageKey = "Finance";
                        AppSession.portfolioController = new FinanceTabEx(this,
                                AppSession.chartMinZoom,
                                AppSession.chartZoom,
                                AppSession.chartLineWidth,
                                AppSession.chartPadding);
                        AppSession.portfolioController.reset();
                    }
                    break;
                case 11:
                    if (AppSession.isGraphEnabled) {
                        currentPageKey = "Graph";
                        AppSession.portfolioController = new GraphTabEx(this,
                                AppSession.chartMinZoom,
                                AppSession.chartZoom,
                                AppSession.chartLineWidth,
                                AppSession.chartPadding);
                        AppSession.portfolioController.reset();
                    }
                    break;
                // The five service names share EServiceWebEx on this layout.
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    AppSession.portfolioController = new EServiceWebEx(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                case 12:
                    AppSession.portfolioController = new TabMarginEx(this,
                            AppSession.chartMinZoom,
                            AppSession.chartZoom,
                            AppSession.chartLineWidth,
                            AppSession.chartPadding);
                    AppSession.portfolioController.reset();
                    break;
                // orderFilterQty is reset to "My List", so the page start3 remembers is never ".".
                case 18://Third Party
                    if (AppSession.isThirdPartyOpened) {
                        AppSession.orderFilterQty = "My List";

                        AppSession.callThirdPartyApp(getContext());
                    }
                    break;
                case 19:
                    if (AppSession.isFunctionLogEnabled) {
                        if (accountView != null) accountView.enabled = true;
                        currentPageKey = "LearningHistory";
                        AppSession.orderFilterQty = "Learning History";

                        AppSession.portfolioController = new NewsWebViewEx(
                                this,
                                AppSession.chartMinZoom,
                                AppSession.chartZoom,
                                AppSession.chartLineWidth,
                                AppSession.chartPadding);
                        AppSession.portfolioController.reset();
                    }
                    break;
            }

            AppSession.saveFunctionAccessLogIfChanged(
                    currentPageKey, AppSession.accessLogUrl, newPage);
            AppSession.accessLogUrl = newPage;
            AppSession.isBiometricEnabled = true;
            AppSession.isDeviceRooted = true;

            invalidateView();
        } catch (Exception e) {
            AppSession.logError("SetTabletPage", e);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through "Ok". The null listener makes that
     * button just dismiss it. The parameters are message and then title, the reverse of
     * showAlertAsync.
     */
    private void showAlert(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setNeutralButton("Ok", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The chosen text goes to the page as kind 2 under the caller's tag, and the dialog closes on
     * the first tap.
     */
    private void onPopupItemSelected(String tag, List items, DialogInterface dialog, int which) {
        if (AppSession.portfolioController != null) {
            AppSession.portfolioController.onMessage(tag, 2, (String) items.get(which));
        }

        popupDialog.dismiss();
    }

    /**
     * which indexes accountNames, because showSwitchAccountDialog built its array from the same
     * list in the same order.
     */
    private void onAccountSelected(DialogInterface dialog, int which) {
        updateCurrentAccount(accountNames.get(which));
        accountSwitchDialog.dismiss();
    }

    /**
     * The tunnel may call in from another thread. Posting moves onDataIn onto the Handler's
     * thread, so store updates run one after another there.
     */
    private void postMessage(String json) {
        handler.post(() -> onMessageReceived(json));
    }

    private void onMessageReceived(String json) {
        onDataIn(json);
    }

    /**
     * chartHelper sees every equity message. The page also gets the looked-up quote, which may be
     * null.
     */
    public void onReceiveTradeMessage(Message message, QuoteBook.Quote quote) {
        try {
            if (AppSession.chartHelper != null) {
                AppSession.chartHelper.onMessage(message);
            }

            if (AppSession.portfolioController != null) {
                AppSession.portfolioController.handleQuote(message, quote);
            }
        } catch (Exception ex) {
            AppSession.logError("MainView.ReceiveMessage", ex);
        }
    }

    /**
     * Derivative messages go only to the page, not to chartHelper.
     */
    public void onReceiveMessage(Message message, OrderBook.Order order) {
        try {
            if (AppSession.portfolioController != null) {
                AppSession.portfolioController.handleOrder(message, order);
            }
        } catch (Exception ex) {
            AppSession.logError("MainView.ReceiveMessage", ex);
        }

    }

    /**
     * Built once with its title set, while setPin refreshes the content on every show. The page
     * gets onMessage("OK", 4, text) or onMessage("CANCEL", 4, ""). The dialog cannot be cancelled,
     * so one of the two always follows.
     */
    private void showConfirmDialog(String content) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmOrderDialog(context, new ConfirmOrderDialog.ConfirmOrderListener() {
                @Override
                public void onPinConfirmed(String text) {
                    try {
                        if (AppSession.portfolioController != null) {
                            AppSession.portfolioController.onMessage("OK", 4, text);
                        }
                    } catch (Exception e) {
                        AppSession.logError("createConfirmDialog", e);
                    }
                }

                @Override
                public void cancel() {
                    if (AppSession.portfolioController != null) {
                        AppSession.portfolioController.onMessage("CANCEL", 4, "");
                    }
                }
            });
            confirmDialog.setTitle("Confirmation.");
        }

        confirmDialog.setCancelable(false);
        confirmDialog.setPin(content);
        confirmDialog.show();
    }

    private void showSecondConfirmDialog(String content) {
        if (secondConfirmDialog == null) {
            secondConfirmDialog = new ConfirmOrderMobileDialog(context, new ConfirmOrderMobileDialog.ConfirmOrderMobileListener() {
                @Override
                public void onPinConfirmed(String text) {
                    try {
                        // Unlike showConfirmDialog, this one first stores the entered text with
                        // AppSession.setPinCode and then forwards it.
                        AppSession.setPinCode(text);
                        if (AppSession.portfolioController != null) {
                            AppSession.portfolioController.onMessage("OK", 4, text);
                        }
                    } catch (Exception e) {
                        AppSession.logError("createConfirmDialog", e);
                    }
                }

                @Override
                public void cancel() {
                    if (AppSession.portfolioController != null) {
                        AppSession.portfolioController.onMessage("CANCEL", 4, "");
                    }
                }
            });
            secondConfirmDialog.setTitle("Confirmation.");
        }

        secondConfirmDialog.setCancelable(false);
        secondConfirmDialog.setPin(content);
        secondConfirmDialog.show();
    }

    /**
     * Draws the layout on to the surface.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Drawing order is chartHelper, then the page, then the account bar, so each later layer
        // paints over the earlier ones. All three depend on isDeviceRooted. The splash is drawn
        // regardless, and last.
        try {
            if (AppSession.isDeviceRooted) {

                if (AppSession.chartHelper != null) {
                    AppSession.chartHelper.draw(canvas, paint);
                }

                if (AppSession.portfolioController != null) {
                    AppSession.portfolioController.draw(canvas, paint);
                }

                if (accountView != null) {
                    accountView.draw(canvas, paint);
                }
            }

            if (splashView != null) {
                splashView.draw(canvas, paint);
            }

        } catch (Exception e) {
            AppSession.logError("Main.onDraw()", e);
        }
    }

    private void refreshMarket() {
        try {
            AppSession.logDebug("MainViewEx.refreshMarket");
            // The "" argument is not read by MarketStatusLoader.
            new BackgroundTask().execute(marketStatusLoader, "");
        } catch (Exception e) {
            AppSession.logError("refreshMarket", e);
        }
    }

    public void pauseAsync() {
        // Each call starts its own thread. pause is synchronized, so overlapping calls run one
        // after another.
        Thread pauseThread = new Thread(() -> pause());
        pauseThread.start();
    }

    /**
     * These async helpers post to the main thread's Looper, so pages call them from background
     * work too.
     */
    public void showConfirmDialogAsync(String content) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showConfirmDialog(content));
    }

    public void showSecondConfirmDialogAsync(String content) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showSecondConfirmDialog(content));
    }

    /**
     * The parameters are captured by the posted lambda and handed on unchanged to
     * showEditOrderDialog.
     */
    public void showEditOrderDialogAsync(final long index, String orderNo, String symbol, final long amount, String side, final long price, String user, String session, String priceLock) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showEditOrderDialog(index, orderNo, symbol, amount, side, price, user, session, priceLock));
    }


    /**
     * Text answers go to the page as onMessage(extra, 5, text). Kind 5 is shared by the text,
     * password, numeric, PIN, price and volume dialogs, so the tag is what tells the page which
     * field was answered.
     */
    private void showTextBoxDialog(String tag, String title, String initialText) {
        try {
            if (textBoxDialog == null) {
                textBoxDialog = new InputTextDialog(context, new InputTextDialog.InputTextListener() {
                    @Override
                    public void onConfirm(String text, String extra) {
                        if (AppSession.portfolioController != null) {
                            AppSession.portfolioController.onMessage(extra, 5, text);
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }
            textBoxDialog.setTag(tag);
            textBoxDialog.setTitle(title);
            textBoxDialog.setInitialText(initialText);
            textBoxDialog.show();
        } catch (Exception e) {
            AppSession.logError("ShowInputTextBoxDialog", e);
        }
    }

    /**
     * The answer is routed by the tag given to the dialog, not by the final tag parameter. setTag
     * refreshes it on every show.
     */
    private void showInputBoxDialog(final String tag, String title, String initialText) {
        try {
            if (inputBoxDialog == null) {
                inputBoxDialog = new InputPasswordDialog(context, new InputPasswordDialog.InputPasswordListener() {
                    @Override
                    public void onConfirm(String text, String tag) {
                        if (AppSession.portfolioController != null) {
                            AppSession.portfolioController.onMessage(tag, 5, text);
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }
            inputBoxDialog.setTag(tag);
            inputBoxDialog.setTitle(title);
            inputBoxDialog.setInitialText(initialText);
            inputBoxDialog.show();
        } catch (Exception e) {
            AppSession.logError("ShowInputTextBoxDialog", e);
        }
    }

    private void showSingleLineInputDialog(final String tag, String title, String initialText) {
        try {
            if (singleLineInputDialog == null) {
                singleLineInputDialog = new InputNumericDialog(context, new InputNumericDialog.InputNumericListener() {
                    @Override
                    public void onConfirm(String text, String tag) {
                        if (AppSession.portfolioController != null) {
                            AppSession.portfolioController.onMessage(tag, 5, text);
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }
            singleLineInputDialog.setTag(tag);
            singleLineInputDialog.setTitle(title);
            singleLineInputDialog.setInitialText(initialText);
            singleLineInputDialog.show();
        } catch (Exception e) {
            AppSession.logError("ShowInputBoxDialog", e);
        }
    }

    public void showSingleLineInputAsync(final String tag, final String title, final String initialStr) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showSingleLineInputDialog(tag, title, initialStr));
    }


    public void showInputBoxAsync(final String tag, final String title, final String initialStr) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showInputBoxDialog(tag, title, initialStr));
    }

    /**
     * Same pattern as the other input dialogs: built once, then given a new tag, title and initial
     * text, with the answer sent to the page as kind 5.
     */
    private void showInputPinDialog(final String tag, String title, String initialText) {
        try {
            if (pinDialog == null) {
                pinDialog = new InputPinDialog(context, new InputPinDialog.InputPinListener() {
                    @Override
                    public void onConfirm(String text, String tag) {
                        if (AppSession.portfolioController != null) {
                            AppSession.portfolioController.onMessage(tag, 5, text);
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }
            pinDialog.setTag(tag);
            pinDialog.setTitle(title);
            pinDialog.setInitialText(initialText);
            pinDialog.show();
        } catch (Exception e) {
            AppSession.logError("ShowInputPinDialog", e);
        }
    }

    public void showInputPinAsync(final String tag, final String title, final String initialStr) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showInputPinDialog(tag, title, initialStr));
    }

    /**
     * Same kind-5 path, plus a symbol for the dialog. Like the volume dialog, the dismiss listener
     * nulls priceDialog, so the next call builds a new one.
     */
    private void showInputPriceDialog(final String tag, String title, String symbol, String initialText) {
        try {
            if (priceDialog == null) {
                priceDialog = new InputPriceDialog(context, new InputPriceDialog.OnPriceInputListener() {
                    @Override
                    public void onConfirm(String text, String tag) {
                        if (AppSession.portfolioController != null) {
                            AppSession.portfolioController.onMessage(tag, 5, text);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                priceDialog.setOnDismissListener(dialog -> onPriceDialogDismissed(dialog));
            }
            priceDialog.setExtra(tag);
            priceDialog.setDialogTitle(title);
            priceDialog.setSymbol(symbol);
            priceDialog.setPrice(initialText);
            priceDialog.show();
        } catch (Exception e) {
            AppSession.logError("ShowInputPriceDialog", e);
        }
    }

    public void showInputPriceAsync(final String tag, final String title, final String symbol, final String initialStr) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showInputPriceDialog(tag, title, symbol, initialStr));
    }

    public void showTextBoxAsync(final String tag, final String title, final String initialStr) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showTextBoxDialog(tag, title, initialStr));
    }


    public void showInputVolumeAsync(final String tag, final String title, final String initialStr, final String mode) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showInputVolumeDialog(tag, title, initialStr, mode));
    }

    public void showAlertAsync(String title, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showAlert(message, title));
    }

    /**
     * Rebuilt on every call. If currentIndex is not in items, indexOf gives -1 and no item is
     * preselected. The dialog cannot be closed with back, so the user has to pick an item or press
     * Cancel, which just dismisses it.
     */
    public void showPopupDialog(final String tag, final List<String> items, final String currentIndex) {
        try {
            if (popupDialog != null) {
                popupDialog = null;
            }

            int n = items.indexOf(currentIndex);
            String[] itemArray = items.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Please Select")
                    .setSingleChoiceItems(itemArray, n, (dialog, which) -> onPopupItemSelected(tag, items, dialog, which))
                    .setNegativeButton("Cancel", (dialog, which) -> {
                    });

            popupDialog = builder.create();
            popupDialog.setCancelable(false);
            popupDialog.show();
        } catch (Exception ex) {
            AppSession.logError("ShowPopupDialog", ex);
        }
    }

    /**
     * The symbol is sent upper-cased as kind 1 under currentStock, which setTag stores as the
     * dialog's tag. The other two search dialogs use the same kind and the same upper-casing.
     */
    public void showFindStockDialog(String currentStock, String initialStr) {
        if (findStockDialog == null) {
            findStockDialog = new SymbolSearchDialog(context, new SymbolSearchDialog.SymbolSearchListener() {
                @Override
                public void onSymbolSet(String result, String tag) {
                    if (AppSession.portfolioController != null) {
                        AppSession.portfolioController.onMessage(tag, 1, result.toUpperCase());
                    }
                }

                @Override
                public void onCancel() {

                }
            });

            findStockDialog.setTitle("Find Stock");
        }
        findStockDialog.setTag(currentStock);
        findStockDialog.setInitialText(initialStr);
        findStockDialog.show();
    }

    public void showFindStockAltDialog(String currentStock, String initialStr) {
        if (findStockAltDialog == null) {
            findStockAltDialog = new SetSymbolDialog(context, new SetSymbolDialog.SetSymbolListener() {
                @Override
                public void onSymbolSet(String result, String tag) {
                    if (AppSession.portfolioController != null) {
                        AppSession.portfolioController.onMessage(tag, 1, result.toUpperCase());
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            findStockAltDialog.setTitle("Find Stock");
        }
        findStockAltDialog.setTag(currentStock);
        findStockAltDialog.setInitialText(initialStr);
        findStockAltDialog.show();
    }

    public void showFindSeriesDialog(String currentSeries, String initialStr) {
        if (findSeriesDialog == null) {

            findSeriesDialog = new TfexSymbolDialog(context, new TfexSymbolDialog.TfexSymbolListener() {
                @Override
                public void onSymbolSet(String result, String tag) {
                    if (AppSession.portfolioController != null) {
                        AppSession.portfolioController.onMessage(tag, 1, result.toUpperCase());
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            findSeriesDialog.setTitle("Find Series");
        }
        findSeriesDialog.setTag(currentSeries);
        findSeriesDialog.setInitialText(initialStr);
        findSeriesDialog.show();
    }

    /**
     * The time reaches the page as kind 3 with an empty tag, in "hour:minute" form with no zero
     * padding. For example 9 and 5 give "9:5".
     */
    public void showTimeDialog(int hour, int minute) {
        try {
            if (timeDialog == null) {
                timeDialog = new InputTimeDialog(context, new InputTimeDialog.InputTimeListener() {
                    @Override
                    public void onConfirm(int hour, int minute) {
                        AppSession.portfolioController.onMessage("", 3, hour + ":" + minute);
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
                timeDialog.setTitle("Input Time");
            }
            timeDialog.setTime(hour, minute);
            timeDialog.show();
        } catch (Exception e) {
            AppSession.logError("ShowTimeDialog", e);
        }
    }

    /**
     * Dropping the reference makes the next showInputVolumeDialog build a new dialog and listener.
     */
    private void onVolumeDialogDismissed(DialogInterface dialog) {
        if (volumeDialog != null) {
            volumeDialog = null;
        }
    }

    private void onPriceDialogDismissed(DialogInterface dialog) {
        if (priceDialog != null) {
            priceDialog = null;
        }
    }

    /**
     * logout, then stop, then destroy run on a new thread instead of the caller's. When called
     * from the heartbeat, the caller is the Timer thread.
     */
    private void logoutAsync(){
        new Thread(() -> logout()).start();
    }

    /**
     * Width goes to chartMinZoom, and height minus the status bar goes to chartMaxZoom. Padding is
     * width/100, and the row height chartZoom is a 26th of chartMaxZoom, rounded to 2 decimals.
     * Example: 1000 x 1610 with a 50 px status bar gives padding 10, height 1560 and row 60. The
     * font then grows until a capital "X" is 27 px tall. That size becomes chartLineWidth, with
     * chartTextSize in dp, and notifyAll releases start3's wait.
     */
    private void calculateDisplayScale() {
        try {
            AppSession.logDebug("calculateDisplayScale");
            Rect bounds;
            Paint test_paint;
            float fontSize;
            float maxSize;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            AppSession.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int statusBarHeight = 0;
            int resourceId = AppSession.appResources.getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when no such resource exists. The height then stays 0 and
            // nothing is subtracted.
            if (resourceId > 0) statusBarHeight = AppSession.appResources.getDimensionPixelSize(resourceId);
            AppSession.logDebug("statusBarHeight = " + statusBarHeight);

            AppSession.chartMinZoom = displayMetrics.widthPixels;
            AppSession.chartMaxZoom = displayMetrics.heightPixels;
            AppSession.logDebug("Application.FM_width = " + AppSession.chartMinZoom);
            AppSession.logDebug("Application.FM_height = " + AppSession.chartMaxZoom);

            AppSession.chartMaxZoom -= statusBarHeight;
            AppSession.chartPadding = AppSession.chartMinZoom / 100;
            AppSession.chartZoom = ValueFormatter.roundTo(AppSession.chartMaxZoom / 26, 2);

            AppSession.logDebug("Application.FM_rowHeight = " + AppSession.chartZoom);
            bounds = new Rect();
            test_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            test_paint.setAntiAlias(true);
            fontSize = 10;

            test_paint.getTextBounds("X", 0, 1, bounds);
            maxSize = AppSession.chartZoom * 0.45f;

            // Grow the font until a capital letter fills 45% of a row
            while (bounds.height() < maxSize) {
                // Each step adds 0.25, so the first measured size is 10.25. The first measure
                // before the loop uses the paint's default size.
                fontSize += 0.25f;
                test_paint.setTextSize(fontSize);
                test_paint.getTextBounds("X", 0, 1, bounds);
            }

            AppSession.chartLineWidth = fontSize;
            AppSession.chartTextSize = AppSession.pxToDp(getContext(), fontSize);

            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception ex) {
            AppSession.logError("calculateDisplayScale", ex);
        }
    }

    /**
     * "i" toggles the intelli menu, but only for deviceId "T". "Logout" asks for confirmation, and
     * "selAcc" opens the account switch. Names of labels and empty controls return with no action.
     * Any other control name is passed to openPage, so menu buttons are named after pages.
     */
    private void onButtonClick(ControlPanel.Control control) {
        try {
            if (control.name.equals("i")) {
                if (AppSession.deviceId.equals("T")) {
                    AppSession.logDebug(" onButtonClick = " + control.name);
                    if (AppSession.mainActivity.intelliMenuOpen) {
                        AppSession.mainActivity.hideIntelliMenu();
                    } else {
                        AppSession.mainActivity.openIntelliMenu();
                    }
                }
            } else if (control.name.equals("Logout")) {
                AppSession.mainActivity.confirmLogout();
            } else if (control.name.equals("selAcc")) {
                // Builds "acc(market)", for example "111(Equity)", which matches the entries in
                // accountNames so the switch dialog can preselect the current account.
                String accountName = accountView.getControl("acc").text + "(" + accountView.getControl("market").text + ")";
                showSwitchAccountDialog(accountName);
            } else if (control.name.equals("")) {
                return;
            } else if (control.name.equals("pull")) {
                return;
            } else if (control.name.equals("lbAcc")) {
                return;
            } else if (control.name.equals("acc")) {
                return;
            } else if (control.name.equals("market")) {
                return;
            } else if (control.name.equals("push")) {
                return;
            } else {
                openPage(control.name);
            }
        } catch (Exception e) {
            AppSession.logError("onButtonClick", e);
        }
    }

    /**
     * Rebuilt on every call from accountNames. A label not in the list gives index -1 and no
     * preselection. The dialog is not made non-cancelable, so back also closes it. Picking an
     * entry goes through onAccountSelected to updateCurrentAccount.
     */
    private void showSwitchAccountDialog(String selected) {
        try {

            if (accountSwitchDialog != null) {
                accountSwitchDialog = null;
            }


            int index = accountNames.indexOf(selected);
            String[] selectArray = accountNames.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Please Select")
                    .setSingleChoiceItems(selectArray, index, (dialog, which) -> onAccountSelected(dialog, which))
                    .setNegativeButton("Cancel", (dialog, which) -> {
                    });

            accountSwitchDialog = builder.create();
            accountSwitchDialog.show();

        } catch (Exception ex) {
            AppSession.logError("ShowSwitchAccountDialog", ex);
        }
    }

}
