package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.DragListener;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataRecord;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.message.Ca8Message;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.IuMessage;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.OrderConfirmMessage;
import app.message.OrderUpdateMessage;
import app.message.OsMessage;
import app.message.ProjectedOpenMessage;
import app.message.ProjectedPriceMessage;
import app.message.RawMessage;
import app.message.RowSpec;
import app.message.TopPriceUpdate;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.trade.command.AutoTradeMmCommand;
import app.trade.command.CommandPadder;
import app.trade.command.OrderDetail;
import app.trade.command.StatusConverter;
import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;


public class OrderEntryView implements app.auth.ChartListener {

	// Loads the account equity in the background and refreshes the view.
	private class EquityLoader implements BackgroundWork<String> {

		@Override
		public String doInBackground(Object... args) {
			// Stays empty when the account is not an entry account or the server call throws, so
			// onResult always receives a non-null string.
			String result = "";

			try {
				// Sets the sending state before the request. Every path through onResult calls
				// setSendingState(false, "") unless an earlier step throws.
				setSendingState(true, "Get Equity...");
				if (AppSession.isEntryAccount) {
					result = AppSession.orderServerApi.getEquity(
							AppSession.currentAccount,
							AppSession.currentAccountType);
				}
			} catch (Exception ex) {
				// Failures are only logged. The task still finishes and onResult gets the empty
				// result.
				AppSession.logError("GeEquityListener.doWork", ex);
			}

			return result;
		}

		@Override
		public void onResult(String data) {
			try {
				// The equity field is replaced before the redraw, so refreshView shows the value
				// just loaded.
				equity = ValueFormatter.toDouble(data);
				
				AppSession.logDebug("doWorkCompleted = " + equity);

				refreshView();

				// Cleared only after refreshView returns. If parsing or refreshing throws, the
				// catch below skips this call and the sending state stays set.
				setSendingState(false, "");
			} catch (Exception ex) {
				AppSession.logError("GeEquityListener.doWorkCompleted", ex);
			}
		}
	}

	/**
	 * Holds the fields of one order request. Defaults are empty strings and zeros, never null, so
	 * readers need no null checks.
	 */
	private static class OrderParam {
		public String symbol = "";
		public String side = "";
		public String price = "";
		public String account = "";
		/**
		 * Whole units as a long. Zero means no volume has been entered yet.
		 */
		public long volume = 0;
		public long icebergVolume = 0;
		/**
		 * Number of decimal places used with price, which is kept as text.
		 */
		public int decimals = 0;
		public String account2 = "";
		public double stopPrice = 0;
		public boolean isMarket = false;
		public String priceType = "";
		public String position = "";
		public String activityTime = "";
		public String expiry = "";
		public String channel = "";
		public String remark = "";
	}

	private Rect bounds;

	private long requestTime;

	private String requestText;

	private int backgroundColor;

	private boolean initialized = false;

	private OrderBook.Order series = null;

	private QuoteBook.Quote altQuote = null;

	private ChartView averageTable = null;

	private ChartView askTable = null;

	private ChartView dataPanel = null;

	private TableView bidAskPanel = null;

	private TableView accountPanel = null;

	private ControlPanel splashPanel = null;

	private ControlPanel barPanel = null;

	private ControlPanel buttonPanel = null;

	private ControlPanel tfexPanel = null;

	private ControlPanel dealsView = null;

	private ControlPanel equityStatusView = null;

	private ControlPanel closeListener2 = null;

	private ControlPanel mmPanel = null;

	private ControlPanel actionPanel = null;

	private TableView alertRequest = null;

	private ChartView bidView = null;

	private ChartView askView = null;

	private TableView bidRequest = null;

	private TableView askRequest = null;

	private ControlPanel derivativesPanel = null;

	private TableView depthRequest = null;

	private DataSet equityData = null;

	private BackgroundTask chartRequest = null;

	private boolean autoRefresh = true;

	private boolean canSend = false;

	private boolean historyOpen = false;

	Bitmap bitmapOne = null;

	Bitmap bitmapDown = null;

	Bitmap bitmapFlat = null;

	Bitmap backgroundBitmap = null;

	Bitmap autoStopIcon = null;

	/**
	 * A single instance is reused across requests, so fields left over from a previous order stay
	 * set until they are overwritten.
	 */
	private OrderParam orderRequest = new OrderParam();

	private long lastRefreshMillis = 0;

	private String lastMessage = "";

	/**
	 * Yes/no flags are stored as the strings "N" and, presumably, "Y" instead of booleans.
	 */
	private String equityFlag = "N";

	private String marketText = "";

	private String offlineFlag = "N";

	private String dealCode = "";

	private String lastOrderRef = "";

	private DataSet accountPanel2 = null;

	/**
	 * The float dimension fields are final, so each must be assigned exactly once in every
	 * constructor.
	 */
	final float defaultHeight;

	private final GridRowListener orderListener;
	private final ClickListener bidListener;
	private final ClickListener askListener;
	private final SelectionListener buttonListener;
	private final DragListener dataFormat;
	private final ChartListener pageData;
	private boolean busy;
	private final LoadStockInfoTask callback;
	private boolean loading;
	private double equity;
	private double availableCash;
	private final EquityLoader equityTask;
	private DataSet dataResponse;
	private final ViewOrderTask openCloseListener;
	private final ViewOrderTfexTask closeListener;
	private boolean cancelPending;
	private DataSet buyOrder;
	private DataSet itdsdData;
	private int creditType;
	private double bidPrice;
	private double askPrice;
	private final SendEquityTask confirmCallback;
	private final SendTfexTask cancelListener;
	private final WarningBoxTask warningTask;
	private final ViewDealsTask dealInfoTask;
	private final ViewDealsTfexTask dealInfoTfexTask;
	private final CancelOrderTask modeListener;
	private final DoSendAutoTradeTask sendCallback;
	private String editMessage;
	private long editOrderNo;
	private String editSymbol;
	private long editVolume;
	private long editPubVolume;
	private int editTrustType;
	private String editPrice;
	private DataSet dealData;
	private final SendEditOrderTask dealListener;
	private String customerCode;
	private long editOrderNumber;
	private String accountText;
	private String currentSymbol;
	private DataSet depthHolder;
	private final ViewEditHistoryTask historyTask;
	private final MainViewEx mainView;

	private final float cellWidth;

	private final float baseHeight;

	private final float marginBottom;

	private final float bottomPadding;

	MainActivity activity;

	private List<String> accountNames;
	private List<String> fieldNames;
	private List<String> depositTypes;
	private List<String> columnNames;
	private List<String> fifthKeys;


    private String orderKey;




    public OrderEntryView(MainViewEx mainView, float titleHeight, float cellWidth, float baseHeight, float marginBottom) {
        // The default height is fixed at -5 regardless of the constructor arguments.
        this.defaultHeight = -5f;
        this.mainView = mainView;
        this.cellWidth = cellWidth;
        this.baseHeight = baseHeight;
        this.marginBottom = marginBottom;
        // The title height passed in is stored as the bottom padding.
        this.bottomPadding = titleHeight;
        this.activity = (MainActivity) mainView.getContext();

        this.orderListener = (table) -> {
            refreshControl(table);
        };

        this.bidListener = (code, index, value) -> {
            onRecordClick(code, index, value);
        };

        this.askListener = (code, index, value) -> {
            onHistoryRecordClick(code, index, value);
        };
        // Drag events are accepted but ignored.
        this.dataFormat = (from, to) -> {
        };
        // Clicks on charts and tables only request a redraw of the clicked area.
        this.pageData = new ChartListener() {
            @Override
            public void onViewUpdated(ChartView chart) {
                invalidateRect(chart.bounds);
            }

            @Override
            public void onItemClicked(TableView args) {
                invalidateRect(args.getBounds());
            }
        };
        this.busy = false;
        this.warningTask = new WarningBoxTask();
        this.loading = false;
        // An equity value of -1 marks that no equity has been loaded yet.
        this.equity = -1.0;
        this.availableCash = -1.0;
        this.equityTask = new EquityLoader();
        this.dataResponse = null;
        this.openCloseListener = new ViewOrderTask();
        this.cancelListener = new SendTfexTask();
        this.cancelPending = false;
        this.buyOrder = null;
        this.itdsdData = null;
        this.creditType = 0;
        this.bidPrice = 0.0;
        this.askPrice = 0.0;
        this.confirmCallback = new SendEquityTask();
        this.closeListener = new ViewOrderTfexTask();
        this.dealListener = new SendEditOrderTask();
        this.dealInfoTfexTask = new ViewDealsTfexTask();
        this.modeListener = new CancelOrderTask();
        this.historyTask = new ViewEditHistoryTask();
        this.callback = new LoadStockInfoTask();
        this.editMessage = "";
        this.editOrderNo = 0L;
        this.editSymbol = "";
        this.editVolume = 0L;
        this.editPubVolume = 0L;
        this.editTrustType = 0;
        this.editPrice = "";
        this.dealData = null;
        this.dealInfoTask = new ViewDealsTask();
        this.customerCode = "";
        this.editOrderNumber = 0L;
        this.accountText = "";
        this.currentSymbol = "";
        this.depthHolder = null;
        this.sendCallback = new DoSendAutoTradeTask();

        this.accountNames = new ArrayList<>();
        this.fieldNames = new ArrayList<>();
        this.depositTypes = new ArrayList<>();
        this.columnNames = new ArrayList<>();
        this.fifthKeys = new ArrayList<>();

        this.buttonListener = new SelectionListener() {
            @Override
            public void onSelected(ControlPanel.Control control) {
                try {
                    // Taps on hidden controls are ignored.
                    if (control.visible) {
                        // Order list buttons
                        switch (control.name) {
                            case "reload":
                                // Order-list actions are ignored while deal info (canSend) or edit
                                // history is shown.
                                if (!canSend && !historyOpen) {
                                    if (AppSession.isEntryAccount) {
                                        reloadOrder();
                                    } else {
                                        reloadOrderTfex();
                                    }
                                }
                                break;
                            case "cancel":
                                if (!canSend && !historyOpen) {
                                    // Auto refresh is turned off before the PIN check, so it stays
                                    // off even when the cancel is refused.
                                    autoRefresh = false;
                                    // Once the PIN retry count reaches the limit, cancel is
                                    // refused until the user logs in again.
                                    if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
                                        showAlert("*** Pincode Locked. ***\nPlease logout and login again!");
                                        return;
                                    }

                                    if (AppSession.isEntryAccount) {
                                        if (alertRequest.selectedRow > -1) {
                                            String status = alertRequest.getRow(alertRequest.selectedRow).getState("status").label.trim();
                                            // Only these statuses open the cancel confirmation for
                                            // entry accounts; any other status leaves the tap
                                            // without effect.
                                            if (status.equals("PO") || status.equals("O") || status.equals("OA") || status.equals("OAC") || status.equals("OC") || status.equals("A") || status.equals("POA") || status.equals("AM")) {
                                                // The selected order's fields are kept in these
                                                // members so the asynchronous confirm dialog can act
                                                // on them after it returns.
                                                lastRefreshMillis = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getState("order_number").label);
                                                lastMessage = alertRequest.getRow(alertRequest.selectedRow).getState("send_date").label;
                                                equityFlag = alertRequest.getRow(alertRequest.selectedRow).getState("offline").label;
                                                marketText = alertRequest.getRow(alertRequest.selectedRow).getState("time").label;
                                                mainView.showConfirmDialogAsync("Cancel Order " + lastRefreshMillis + "?");
                                            }
                                        }
                                    } else {
                                        if (askRequest.selectedRow > -1) {
                                            // The order number and send date are stored before the
                                            // status check, so they are overwritten even when the
                                            // status then blocks the cancel.
                                            lastRefreshMillis = ValueFormatter.toLong(askRequest.getRow(askRequest.selectedRow).getState("order_number").label);
                                            lastMessage = askRequest.getRow(askRequest.selectedRow).getState("send_date").label;
                                            String status = askRequest.getRow(askRequest.selectedRow).getState("status").label.trim();
                                            // Non-entry accounts can cancel only orders in O or PO
                                            // status.
                                            if (status.equals("O") || status.equals("PO")) {
                                                mainView.showConfirmDialogAsync("Cancel Order " + lastRefreshMillis + "?");
                                            }
                                        }
                                    }
                                }
                                break;
                            case "status":
                                if (!canSend && !historyOpen) {
                                    // The filter list is rebuilt on each tap and always begins
                                    // with "ALL"; the status codes that follow depend on the
                                    // account kind.
                                    fifthKeys.clear();
                                    fifthKeys.add("ALL");
                                    if (AppSession.isEntryAccount) {
                                        fifthKeys.add("O");
                                        fifthKeys.add("PO");
                                        fifthKeys.add("M");
                                        fifthKeys.add("X");
                                        fifthKeys.add("PX");
                                        fifthKeys.add("R");
                                    } else {
                                        fifthKeys.add("A");
                                        fifthKeys.add("C");
                                        fifthKeys.add("D");
                                        fifthKeys.add("M");
                                        fifthKeys.add("O");
                                        fifthKeys.add("R");
                                        fifthKeys.add("X");
                                        fifthKeys.add("PO");
                                    }
                                    mainView.showPopupDialog(control.name, fifthKeys, control.text);
                                }
                                // This returns rather than breaks, so the status popup skips the
                                // type-specific switches below.
                                return;
                            case "edit":
                                if (!canSend && !historyOpen) {
                                    if (AppSession.isEntryAccount) {
                                        if (AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
                                            // The same PIN lock check guards edits, but it runs
                                            // only after the account has passed the edit
                                            // permission check.
                                            if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
                                                mainView.showAlertAsync("Warning!", "*** Pincode Locked. ***\nPlease logout and login again!");
                                                return;
                                            }
                                            if (alertRequest.selectedRow > -1) {
                                                String status = alertRequest.getRow(alertRequest.selectedRow).getState("status").label.trim();
                                                // Thousands separators are stripped before parsing
                                                // so values such as "1,000" read as 1000.
                                                long avail = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getState("matched").label.replaceAll(",", ""));
                                                // Java binds && tighter than ||, so X and C statuses
                                                // qualify only when the matched volume is above
                                                // zero, while the other listed statuses qualify
                                                // regardless of matched volume.
                                                if (status.equals("O") || status.equals("M") || status.equals("OC") || status.equals("MA") || status.equals("MC") || (status.equals("X") || status.equals("C")) && avail > 0 || status.equals("PO")) {
                                                    long orderNumber = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getState("order_number").label);
                                                    String side = alertRequest.getRow(alertRequest.selectedRow).getState("side").label.trim();
                                                    String stk = alertRequest.getRow(alertRequest.selectedRow).getState("stock").label.trim();
                                                    long vol = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getState("volume").label.replaceAll(",", ""));
                                                    // The price cell may carry commas and a "*" marker;
                                                    // both are removed before the value is passed to the
                                                    // edit dialog.
                                                    String pr = alertRequest.getRow(alertRequest.selectedRow).getState("price").label.trim().replaceAll(",", "").replace("*", "");
                                                    long pvol = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getState("pubvol").label.replaceAll(",", ""));
                                                    String ttf = alertRequest.getRow(alertRequest.selectedRow).getState("ttf").label.trim();
                                                    String acc = alertRequest.getRow(alertRequest.selectedRow).getState("send_date").label;
                                                    mainView.showEditOrderDialogAsync(orderNumber, side, stk, vol, pr, pvol, ttf, acc, status);
                                                } else {
                                                    scheduleSymbolUpdate("Invalid order status to change.");
                                                }
                                            }
                                        } else {
                                            scheduleSymbolUpdate(AppSession.currentAccount + " is not allowed to edit order.");
                                        }
                                    }
                                }
                                break;
                            case "history":
                                // History toggles only while deal info is closed; opening it is
                                // done by loadEditHistory, and only for entry accounts.
                                if (!canSend) {
                                    if (!historyOpen) {
                                        if (AppSession.isEntryAccount) {
                                            loadEditHistory();
                                        }
                                    } else {
                                        actionPanel.getControl("history").text = "History";
                                        historyOpen = false;
                                        setButtonEnable(true);
                                        // The order table and history table are shown as opposites
                                        // of historyOpen, so exactly one is visible.
                                        alertRequest.visible = !historyOpen;
                                        depthRequest.visible = historyOpen;
                                        actionPanel.getControl("history").textColor = Color.WHITE;
                                        invalidateRect(actionPanel.getBounds("history"));
                                        invalidateRect(depthRequest.getBounds());
                                        invalidateRect(alertRequest.getBounds());
                                    }
                                }
                                break;
                            case "dealinfo":
                                if (!historyOpen) {
                                    if (AppSession.isEntryAccount) {
                                        if (alertRequest.selectedRow > -1) {
                                            // Deal info toggles open and closed on each tap and
                                            // needs a selected row; the order table is hidden
                                            // while it is open.
                                            canSend = !canSend;
                                            bidRequest.visible = canSend;
                                            if (canSend) {
                                                actionPanel.getControl("dealinfo").text = "Close Deal Info";
                                                // Other buttons are disabled while deal info is
                                                // open, but only on the entry-account path; the
                                                // other path leaves them unchanged.
                                                setButtonEnable(false);
                                            } else {
                                                actionPanel.getControl("dealinfo").text = "Deal Info";
                                                setButtonEnable(true);
                                            }
                                            alertRequest.visible = !canSend;
                                            bidView.enabled = canSend;

                                            loadDealInfo();
                                            actionPanel.getControl("dealinfo").textColor = Color.WHITE;
                                            invalidateRect(actionPanel.getBounds("dealinfo"));
                                            invalidateRect(bidView.bounds);
                                            invalidateRect(alertRequest.getBounds());
                                        }
                                    } else {
                                        if (askRequest.selectedRow > -1) {
                                            canSend = !canSend;
                                            bidRequest.visible = canSend;
                                            if (canSend) {
                                                actionPanel.getControl("dealinfo").text = "Close Deal Info";
                                            } else {
                                                actionPanel.getControl("dealinfo").text = "Deal Info";
                                            }
                                            askRequest.visible = !canSend;
                                            askView.enabled = canSend;

                                            loadDealInfoTfex();
                                            invalidateRect(actionPanel.getBounds("dealinfo"));
                                        }
                                    }
                                }
                                break;
                        }

                        // MM
                        if (AppSession.orderFilterSymbol.equals("MM")) {
                            switch (control.name) {
                                case "mmprice":
                                    mainView.showInputPriceAsync(control.name, "Input Price", splashPanel.getControl("stock").text.trim(), control.text.replace(",", ""));
                                    return;
                                case "mmstopprice":
                                    mainView.showInputPriceAsync(control.name, "Input Stop Price", splashPanel.getControl("stock").text.trim(), control.text.replace(",", ""));
                                    return;
                                case "mmgiveup":
                                    mainView.showSingleLineInputAsync(control.name, "Input Give Up", control.text.replace(",", ""));
                                    return;
                                case "mmsellpct":
                                    mainView.showSingleLineInputAsync(control.name, mmPanel.getControl("@mmsellpct").text, control.text.replace(",", ""));
                                    return;
                                case "mmautostop":
                                    // The auto-stop toggle swaps the control image between the two
                                    // bitmaps according to its new highlight state.
                                    control.highlighted = !control.highlighted;
                                    if (control.highlighted) {
                                        mmPanel.getControl("mmautostop").setImage(backgroundBitmap);
                                    } else {
                                        mmPanel.getControl("mmautostop").setImage(autoStopIcon);
                                    }
                                    invalidateRect(mmPanel.getBounds(control.name));
                                    return;
                                case "mm_open_pos":
                                    control.highlighted = !control.highlighted;
                                    // Open and close positions exclude each other: highlighting
                                    // one clears the other and sets position to "O" or "C".
                                    if (mmPanel.getControl("mm_open_pos").highlighted) {
                                        orderRequest.position = "O";
                                        mmPanel.getControl("mm_close_pos").highlighted = false;
                                    }
                                    applyTfexControls(AppSession.orderFilterSymbol, orderRequest.side);
                                    refreshView();
                                    return;
                                case "mm_close_pos":
                                    control.highlighted = !control.highlighted;
                                    if (mmPanel.getControl("mm_close_pos").highlighted) {
                                        orderRequest.position = "C";
                                        mmPanel.getControl("mm_open_pos").highlighted = false;
                                    }
                                    applyTfexControls(AppSession.orderFilterSymbol, orderRequest.side);
                                    refreshView();
                                    return;
                                default:
                                    break;
                            }
                        }

                        if (AppSession.isEntryAccount) {
                            // T3
                            if (AppSession.orderFilterSymbol.equals("3")) {
                                switch (control.name) {
                                    case "t3price":
                                        mainView.showInputPriceAsync(control.name, "Input Price", splashPanel.getControl("stock").text.trim(), control.text.replace(",", ""));
                                        return;
                                    case "t3budget":
                                        mainView.showSingleLineInputAsync(control.name, "Input Budget", control.text.replace(",", ""));
                                        return;
                                    case "t3sellpct":
                                        mainView.showSingleLineInputAsync(control.name, "Input % Sell", control.text.replace(",", ""));
                                        return;
                                    case "t3sellvalidate":
                                        fieldNames.clear();
                                        fieldNames.add("");
                                        fieldNames.add("ATO");
                                        fieldNames.add("ATC");
                                        fieldNames.add("MP");
                                        fieldNames.add("MO");
                                        fieldNames.add("ML");
                                        mainView.showPopupDialog(control.name, fieldNames, control.text);
                                        return;
                                    default:
                                        break;
                                }
                            }

                            switch (control.name) {
                                case "stock":
                                    mainView.showFindStockDialog(control.name, control.text);
                                    break;
                                case "ttf":
                                case "dep":
                                    control.highlighted = !control.highlighted;
                                    showEquityCreditValue();
                                    break;
                                case "volume":
                                case "volume2":
                                    // The last argument tells the volume dialog which account kind
                                    // is active: "E" for entry accounts, otherwise "T".
                                    mainView.showInputVolumeAsync(control.name, "Input Volume", control.text.replace(",", ""), (AppSession.isEntryAccount) ? "E" : "T");
                                    break;
                                case "price":
                                case "price2":
                                    mainView.showInputPriceAsync(control.name, "Input Price", splashPanel.getControl("stock").text.trim(), control.text.replace(",", ""));
                                    break;
                                case "pubvol":
                                    mainView.showInputVolumeAsync(control.name, "Input Iceberg Volume", control.text.replace(",", ""), (AppSession.isEntryAccount) ? "E" : "T");
                                    break;
                                case "pin":
                                    mainView.showInputBoxAsync(control.name, "Input Pincode", control.text);
                                    break;
                                case "btnType1":
                                    applyTypeControls("1", orderRequest.side);
                                    // Changing the order type also clears the form, while the buy,
                                    // sell, short and cover buttons keep the current entries.
                                    clearForm();
                                    break;
                                case "btnType2":
                                    applyTypeControls("2", orderRequest.side);
                                    clearForm();
                                    break;
                                case "btnType3":
                                    applyTypeControls("3", orderRequest.side);
                                    clearForm();
                                    break;
                                case "btnTypeMM":
                                    applyTypeControls("MM", orderRequest.side);
                                    clearForm();
                                    break;
                                case "btnBuy":
                                    applyTypeControls(AppSession.orderFilterSymbol, "B");
                                    break;
                                case "btnSell":
                                    applyTypeControls(AppSession.orderFilterSymbol, "S");
                                    break;
                                case "btnShort":
                                    applyTypeControls(AppSession.orderFilterSymbol, "H");
                                    break;
                                case "btnCover":
                                    applyTypeControls(AppSession.orderFilterSymbol, "C");
                                    break;
                                case "btnSend":
                                    // Sending turns auto refresh back on; when validation fails,
                                    // the send button is re-enabled and redrawn instead.
                                    autoRefresh = true;
                                    if (validateEquityOrder()) {
                                        // The "V" argument is passed to the equity send task to
                                        // start the send in the background.
                                        new BackgroundTask().execute(confirmCallback, "V");
                                    } else {
                                        buttonPanel.getControl("btnSend").enabled = true;
                                        invalidateRect(buttonPanel.getBounds("btnSend"));
                                    }
                                    break;
                                case "clear":
                                    clearForm();
                                    break;
                                case "condition":
                                    accountNames.clear();
                                    accountNames.add("DAY");
                                    accountNames.add("IOC");
                                    accountNames.add("FOK");
                                    mainView.showPopupDialog(control.name, accountNames, control.text);
                                    break;
                                case "depositasp":
                                    depositTypes.clear();
                                    depositTypes.add("");
                                    depositTypes.add("Deposit");
                                    depositTypes.add("Collateral");
                                    mainView.showPopupDialog(control.name, depositTypes, control.text);
                                    break;
                                case "pricecond":
                                case "pricecond2":
                                    fieldNames.clear();
                                    fieldNames.add("");
                                    fieldNames.add("ATO");
                                    fieldNames.add("ATC");
                                    fieldNames.add("MP");
                                    fieldNames.add("MO");
                                    fieldNames.add("ML");
                                    mainView.showPopupDialog(control.name, fieldNames, control.text);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (control.name) {
                                case "stock":
                                case "stopseries":
                                    mainView.showFindSeriesDialog(control.name, control.text);
                                    break;
                                case "buytfex":
                                    applyTfexControls(AppSession.orderFilterSymbol, "L");
                                    refreshView();
                                    break;
                                case "selltfex":
                                    applyTfexControls(AppSession.orderFilterSymbol, "S");
                                    refreshView();
                                    break;
                                case "tfex_t1":
                                    applyTfexControls("1", orderRequest.side);
                                    refreshView();
                                    break;
                                case "tfex_mm":
                                    applyTfexControls("MM", orderRequest.side);
                                    refreshView();
                                    break;
                                case "volumetfex":
                                    mainView.showInputVolumeAsync(control.name, "Input Volume", control.text.replace(",", ""), (AppSession.isEntryAccount) ? "E" : "T");
                                    break;
                                case "pricetfex":
                                    mainView.showInputPriceAsync(control.name, "Input Price", splashPanel.getControl("stock").text.trim(), control.text.replace(",", ""));
                                    break;
                                case "pubvoltfex":
                                    mainView.showInputVolumeAsync(control.name, "Input Iceberg Volume", control.text.replace(",", ""), (AppSession.isEntryAccount) ? "E" : "T");
                                    break;
                                case "type":
                                    accountNames.clear();
                                    accountNames.add("Limit");
                                    accountNames.add("MP");
                                    accountNames.add("MO");
                                    accountNames.add("ML");
                                    mainView.showPopupDialog(control.name, accountNames, control.text);
                                    break;
                                case "validity":
                                    accountNames.clear();
                                    accountNames.add("DAY");
                                    accountNames.add("FAK");
                                    accountNames.add("FOK");
                                    mainView.showPopupDialog(control.name, accountNames, control.text);
                                    break;
                                case "open":
                                    // Choosing the already highlighted position does nothing;
                                    // otherwise position becomes "O" and the close control is
                                    // cleared.
                                    if (!derivativesPanel.getControl("open").highlighted) {
                                        orderRequest.position = "O";
                                        derivativesPanel.getControl("open").highlighted = true;
                                        derivativesPanel.getControl("close").highlighted = false;
                                        invalidateRect(derivativesPanel.getControl("open").bounds);
                                        invalidateRect(derivativesPanel.getControl("close").bounds);
                                        // Only the open branch also invalidates the whole view
                                        // bounds; the close branch redraws just the two controls.
                                        invalidateRect(bounds);
                                    }
                                    break;
                                case "close":
                                    if (!derivativesPanel.getControl("close").highlighted) {
                                        orderRequest.position = "C";
                                        derivativesPanel.getControl("close").highlighted = true;
                                        derivativesPanel.getControl("open").highlighted = false;
                                        invalidateRect(derivativesPanel.getControl("open").bounds);
                                        invalidateRect(derivativesPanel.getControl("close").bounds);
                                    }
                                    break;
                                case "stopOrdertfex":
                                    // The stop-order switch is passed the opposite of the current
                                    // loading flag, so it toggles the stop-order state.
                                    switchStopOrder(!loading);
                                    break;
                                case "stopcond":
                                    accountNames.clear();
                                    accountNames.add("Bid >=");
                                    accountNames.add("Bid <=");
                                    accountNames.add("Ask >=");
                                    accountNames.add("Ask <=");
                                    accountNames.add("Last >=");
                                    accountNames.add("Last <=");
                                    mainView.showPopupDialog(control.name, accountNames, control.text);
                                    break;
                                case "stopprice":
                                    mainView.showInputPriceAsync(control.name, "Input Stop Price", derivativesPanel.getControl("stopseries").text, control.text.replace(",", ""));
                                    break;
                                case "sendtfex":
                                    autoRefresh = true;
                                    // The confirmation dialog is shown only when prepareOrder
                                    // accepts the form; a rejected form shows nothing here.
                                    if (prepareOrder()) {
                                        // The stop loss compares against the opposite side: 3 for a short, 4 for a long
                                        String ps = (!orderRequest.side.equals("L")) ? "L" : "S";
                                        String ts = (ps.equals("L")) ? "BUY" : "SELL";
                                        // Operator 3 is used when the opposite side is a buy and 4
                                        // when it is a sell; the chosen value is only used to
                                        // render the comparison symbol in the confirmation text.
                                        int operator = (ts.equals("BUY")) ? 3 : 4;
                                        // The confirmation text shows "Market" when the price is
                                        // "-1" and appends the stop-loss clause only when isMarket
                                        // is set, e.g. "Long(Open) S50, Volume 2, Price Market".
                                        String message = ((orderRequest.side.equals("L")) ? "Long" : "Short") + ((orderRequest.position.equals("O")) ? "(Open)" : "(Close)") + " " + orderRequest.symbol + ", Volume " + orderRequest.volume + ", Price "
                                                + ((orderRequest.price.equals("-1")) ? "Market" : orderRequest.price)
                                                + "\n, Account " + AppSession.currentAccount + (orderRequest.isMarket ? ",  <Stop Loss>  " + ("Last " + StatusConverter.operatorSymbol(operator) + " " + ValueFormatter.formatNumber(Double.valueOf(orderRequest.stopPrice))) : "");

                                        mainView.showSecondConfirmDialogAsync(message);
                                    }
                                    break;
                                case "cleartfex":
                                    clearForm();
                                    break;
                                case "pintfex":
                                    mainView.showInputBoxAsync(control.name, "Input Pincode", control.text);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    AppSession.logError("OnButtonClick", e);
                }
            }
        };

        // initView runs last, after every listener and task field has been assigned.
        initView();
    }










    /**
     * Rebuilds the equity order form for an order type ("1", "2", "3" or "MM") and a side ("B",
     * "S", "H", "C"). Any exception stops the remaining updates part-way; it is logged under
     * "SetControlByType" and not rethrown.
     */
    private void applyTypeControls(String orderType, String orderSelect) {
        try  {
            String orderSide = orderSelect;
            // Stored before the switch below, which reads this field rather than the orderType
            // parameter.
            AppSession.orderFilterSymbol = orderType;

            // Short and cover are only allowed for equity or MM orders on credit balance accounts
            if (orderSide.equals("C") || orderSide.equals("H")) {
                if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {
                    if (!orderType.equals("1") && !orderType.equals("MM")) {
                        // An empty side matches no side button and takes the default colours
                        // further down, so the form shows no side chosen.
                        orderSide = "";
                    }
                }
                else {
                    orderSide = "";
                }
            }

            // Later checks use this adjusted side, not orderSelect, so a rejected short or cover
            // behaves as if no side were picked.
            orderRequest.side = orderSide;
            // All four type panels are hidden first so that only the matching one is shown. An
            // unknown type leaves all of them hidden.
            dealsView.enabled = false;
            equityStatusView.enabled = false;
            closeListener2.enabled = false;
            mmPanel.enabled = false;

            // Set controls visibility
            switch (AppSession.orderFilterSymbol) {
                case "1":
                    // Deposit controls for sell orders
                    dealsView.enabled = true;
                    // The deposit controls start hidden. Only a sell order shows one of them: the
                    // "depositasp" pair when the secondary flag is "Y", otherwise the "dep"
                    // checkbox. Both depend on the account being a primary credit balance account.
                    dealsView.getControl("dep").visible = false;
                    dealsView.getControl("@depositasp").visible = false;
                    dealsView.getControl("depositasp").visible = false;
                    if (orderRequest.side.equals("S")) {
                        if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {
                            if (AppSession.secondaryAccountFlag.equals("Y")) {
                                dealsView.getControl("@depositasp").visible = true;
                                dealsView.getControl("depositasp").visible = true;
                                // Cleared on each call so a value typed for an earlier order does
                                // not carry over.
                                dealsView.getControl("depositasp").text = "";
                            }
                            else {
                                dealsView.getControl("dep").visible = true;
                                dealsView.getControl("dep").selected = false;
                            }
                        }
                        else {
                            if (AppSession.secondaryAccountFlag.equals("Y")) {
                                dealsView.getControl("@depositasp").visible = false;
                                dealsView.getControl("depositasp").visible = false;
                            }
                            else {
                                dealsView.getControl("dep").visible = false;
                            }
                        }
                    }
                    else {
                        dealsView.getControl("dep").visible = false;
                        dealsView.getControl("@depositasp").visible = false;
                        dealsView.getControl("depositasp").visible = false;
                    }
                    break;
                case "2":
                    equityStatusView.enabled = true;
                    break;
                case "3":
                    closeListener2.enabled = true;
                    // The budget pair shows for every side except sell. The sell-percentage and
                    // validation pairs show only for sell.
                    closeListener2.getControl("@t3budget").visible = !orderRequest.side.equals("S");
                    closeListener2.getControl("t3budget").visible = !orderRequest.side.equals("S");
                    closeListener2.getControl("@t3sellpct").visible = orderRequest.side.equals("S");
                    closeListener2.getControl("t3sellpct").visible = orderRequest.side.equals("S");
                    closeListener2.getControl("@t3sellvalidate").visible = orderRequest.side.equals("S");
                    closeListener2.getControl("t3sellvalidate").visible = orderRequest.side.equals("S");
                    break;
                case "MM":
                    // Runs first so field positions match the account kind before the fields are
                    // made visible.
                    setMmPosition();
                    mmPanel.enabled = true;
                    // Every optional MM field is hidden first. The branches below then show only
                    // the ones that apply to the side.
                    mmPanel.getControl("@mmstopprice").visible = false;
                    mmPanel.getControl("mmstopprice").visible = false;
                    mmPanel.getControl("@mmgiveup").visible = false;
                    mmPanel.getControl("mmgiveup").visible = false;
                    mmPanel.getControl("@mmloss").visible = false;
                    mmPanel.getControl("mmloss").visible = false;
                    mmPanel.getControl("mmautostop").visible = false;
                    mmPanel.getControl("@mmautostop").visible = false;
                    mmPanel.getControl("mmautostop").selected = false;
                    mmPanel.getControl("mmautostop").setImage(autoStopIcon);
                    mmPanel.getControl("@mmsellpct").visible = false;
                    mmPanel.getControl("mmsellpct").visible = false;
                    // Sell and cover close a position and ask for a percentage. Other sides open
                    // one and ask for loss, stop price and give-up instead.
                    if (orderRequest.side.equals("S") || orderRequest.side.equals("C")) {
                        mmPanel.getControl("@mmsellpct").visible = true;
                        mmPanel.getControl("mmsellpct").visible = true;
                        if (orderRequest.side.equals("S")) {
                            mmPanel.getControl("@mmsellpct").text = "Sell% (0-100%)";
                        }
                        else if (orderRequest.side.equals("C")) {
                            mmPanel.getControl("@mmsellpct").text = "Cover% (0-100%)";
                        }
                    }
                    else {
                        mmPanel.getControl("@mmloss").visible = true;
                        mmPanel.getControl("mmloss").visible = true;
                        mmPanel.getControl("@mmstopprice").visible = true;
                        mmPanel.getControl("mmstopprice").visible = true;
                        mmPanel.getControl("@mmgiveup").visible = true;
                        mmPanel.getControl("mmgiveup").visible = true;
                    }

                    // Auto-stop requires session flag 16. Even then it shows only for buy or
                    // short, and it is unticked whenever the flag is absent.
                    if (!AppSession.hasFlag(16)) {
                        mmPanel.getControl("mmautostop").selected = false;
                        mmPanel.getControl("mmautostop").visible = false;
                        mmPanel.getControl("@mmautostop").visible = false;
                    }
                    else {
                        mmPanel.getControl("mmautostop").visible = (orderRequest.side.equals("B") || orderRequest.side.equals("H"));
                        mmPanel.getControl("@mmautostop").visible = (orderRequest.side.equals("B") || orderRequest.side.equals("H"));
                    }

                    // The MM inputs are cleared on each type or side change.
                    mmPanel.getControl("mmvolume").text = "";
                    mmPanel.getControl("mmloss").text = "";
                    mmPanel.getControl("mmstopprice").text = "";
                    mmPanel.getControl("mmsellpct").text = "";
                    mmPanel.getControl("mmgiveup").text = "";

                    reloadEquity();
                    break;
            }

            // Set short/cover button visibility
            buttonPanel.getControl("btnShort").visible = false;
            buttonPanel.getControl("btnCover").visible = false;
            buttonPanel.setLeft("@buylimit", 22f);
            buttonPanel.setLeft("buylimit", 31f);
            buttonPanel.setLeft("@onhand", 46f);
            buttonPanel.setLeft("onhand", 54f);
            // This uses the same condition that allows a short or cover side above, so those
            // buttons appear exactly when they can be chosen.
            if ((AppSession.orderFilterSymbol.equals("1") || AppSession.orderFilterSymbol.equals("MM")) &&
                    AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {

                buttonPanel.getControl("btnShort").visible = true;
                buttonPanel.getControl("btnCover").visible = true;
                // Shifts the limit and on-hand labels right, for example "@buylimit" from 22 to
                // 40, to leave room for the two extra buttons.
                buttonPanel.setLeft("@buylimit", 40f);
                buttonPanel.setLeft("buylimit", 47f);
                buttonPanel.setLeft("@onhand", 59f);
                buttonPanel.setLeft("onhand", 67f);
            }

            // Set color styles
            int bgColor = AppSession.appResources.getColor(R.color.dark_background);
            int fgColor = Color.rgb(32, 32, 32);
            // The side picks the accent colour. With no side, the background stays dark and the
            // foreground becomes light grey (0xFFCCCCCC).
            switch (orderRequest.side) {
                case "B": bgColor = AppSession.ColorPalette.limeGreen; break;
                case "S": bgColor = AppSession.ColorPalette.coralColor; break;
                case "H": bgColor = AppSession.ColorPalette.lightPinkColor; break;
                case "C": bgColor = AppSession.ColorPalette.aquaColor; break;
                default: fgColor = 0xFFCCCCCC;
            }
            barPanel.getControl("bar").fillColor = bgColor;
            // The selected button is drawn inverted: its text takes the accent colour and its fill
            // the foreground colour.
            buttonPanel.getControl("btnType1").textColor = (orderType.equals("1")) ? bgColor : fgColor;
            buttonPanel.getControl("btnType2").textColor = (orderType.equals("2")) ? bgColor : fgColor;
            buttonPanel.getControl("btnType3").textColor = (orderType.equals("3")) ? bgColor : fgColor;
            buttonPanel.getControl("btnTypeMM").textColor = (orderType.equals("MM")) ? bgColor : fgColor;
            buttonPanel.getControl("btnType1").fillColor = (orderType.equals("1")) ? fgColor : bgColor;
            buttonPanel.getControl("btnType2").fillColor = (orderType.equals("2")) ? fgColor : bgColor;
            buttonPanel.getControl("btnType3").fillColor = (orderType.equals("3")) ? fgColor : bgColor;
            buttonPanel.getControl("btnTypeMM").fillColor = (orderType.equals("MM")) ? fgColor : bgColor;
            buttonPanel.getControl("btnBuy").textColor = (orderRequest.side.equals("B")) ? bgColor : fgColor;
            buttonPanel.getControl("btnSell").textColor = (orderRequest.side.equals("S")) ? bgColor : fgColor;
            buttonPanel.getControl("btnShort").textColor = (orderRequest.side.equals("H")) ? bgColor : fgColor;
            buttonPanel.getControl("btnCover").textColor = (orderRequest.side.equals("C")) ? bgColor : fgColor;
            buttonPanel.getControl("btnBuy").fillColor = (orderRequest.side.equals("B")) ? fgColor : bgColor;
            buttonPanel.getControl("btnSell").fillColor = (orderRequest.side.equals("S")) ? fgColor : bgColor;
            buttonPanel.getControl("btnShort").fillColor = (orderRequest.side.equals("H")) ? fgColor : bgColor;
            buttonPanel.getControl("btnCover").fillColor = (orderRequest.side.equals("C")) ? fgColor : bgColor;
            buttonPanel.getControl("btnBuy").strokeColor = (orderRequest.side.equals("B")) ? bgColor : fgColor;
            buttonPanel.getControl("btnSell").strokeColor = (orderRequest.side.equals("S")) ? bgColor : fgColor;
            buttonPanel.getControl("btnShort").strokeColor = (orderRequest.side.equals("H")) ? bgColor : fgColor;
            buttonPanel.getControl("btnCover").strokeColor = (orderRequest.side.equals("C")) ? bgColor : fgColor;

            // Send is re-enabled on every call, whatever the side.
            buttonPanel.getControl("btnSend").enabled = true;
            buttonPanel.getControl("btnSend").fillColor = bgColor;
            buttonPanel.getControl("btnSend").textColor = fgColor;
            buttonPanel.getControl("@buylimit").textColor = fgColor;
            buttonPanel.getControl("buylimit").textColor = fgColor;
            buttonPanel.getControl("@onhand").textColor = fgColor;
            buttonPanel.getControl("onhand").textColor = fgColor;

            showEquityCreditValue();
        }
        catch (Exception e) {
            AppSession.logError("SetControlByType", e);
        }
    }

    /**
     * new Handler() binds to the looper of the calling thread. showAlert runs later on that same
     * thread, after the current message finishes.
     */
    private void scheduleSymbolUpdate(String sym) {
        final Handler handler = new Handler();
        handler.post(() -> {
            showAlert(sym);
        });
    }

    /**
     * Derivatives form. Only types "1" and "MM" exist here, and any other type is stored as "1".
     * Buy is sent as side "L". Short and cover clear the side. Exceptions are logged under
     * "SetControlByTypeTfex".
     */
    private void applyTfexControls(String orderType, String orderSelect) {
        String orderSide = orderSelect;
        try {
            if (!orderType.equals("1") && !orderType.equals("MM")) {
                AppSession.orderFilterSymbol = "1";
            }
            else {
                AppSession.orderFilterSymbol = orderType;
            }
            if (orderSelect.equals("B")) {
                orderSide = "L";
            }
            else if (orderSelect.equals("C") || orderSelect.equals("H")) {
                orderSide = "";
            }

            orderRequest.side = orderSide;

            int bgColor = AppSession.appResources.getColor(R.color.dark_background);
            int fgColor = Color.rgb(32, 32, 32);
            if (orderSide.equals("L")) {
                bgColor = AppSession.ColorPalette.limeGreen;
            }
            else if (orderSide.equals("S")) {
                bgColor = AppSession.ColorPalette.coralColor;
            }
            else {
                fgColor = 0xFFCCCCCC;
            }
            barPanel.getControl("bar").fillColor = bgColor;

            // This compares the original orderType, so a type stored as "1" by the fallback above
            // does not highlight tfex_t1.
            tfexPanel.getControl("tfex_t1").textColor = (orderType.equals("1")) ? bgColor : fgColor;
            tfexPanel.getControl("tfex_mm").textColor = (orderType.equals("MM")) ? bgColor : fgColor;
            tfexPanel.getControl("tfex_t1").fillColor = (orderType.equals("1")) ? fgColor : bgColor;
            tfexPanel.getControl("tfex_mm").fillColor = (orderType.equals("MM")) ? fgColor : bgColor;

            tfexPanel.getControl("buytfex").textColor = (orderRequest.side.equals("L")) ? bgColor : fgColor;
            tfexPanel.getControl("selltfex").textColor = (orderRequest.side.equals("S")) ? bgColor : fgColor;
            tfexPanel.getControl("buytfex").fillColor = (orderRequest.side.equals("L")) ? fgColor : bgColor;
            tfexPanel.getControl("selltfex").fillColor = (orderRequest.side.equals("S")) ? fgColor : bgColor;
            tfexPanel.getControl("buytfex").strokeColor = (orderRequest.side.equals("L")) ? bgColor : fgColor;
            tfexPanel.getControl("selltfex").strokeColor = (orderRequest.side.equals("S")) ? bgColor : fgColor;

            mmPanel.enabled = false;
            derivativesPanel.enabled = false;
            // MM and the derivatives panel are mutually exclusive. MM shows the MM panel and any
            // other type shows derivativesPanel.
            if (orderType.equals("MM")) {
                setMmPosition();
                mmPanel.enabled = true;

                // The derivatives MM fields depend on orderRequest.position ("C" for close), not
                // on the side. Auto-stop is always hidden here.
                mmPanel.getControl("@mmsellpct").visible = orderRequest.position.equals("C");
                mmPanel.getControl("mmsellpct").visible = orderRequest.position.equals("C");
                mmPanel.getControl("@mmloss").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("mmloss").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("@mmstopprice").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("mmstopprice").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("@mmgiveup").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("mmgiveup").visible = !orderRequest.position.equals("C");

                mmPanel.getControl("mmautostop").selected = false;
                mmPanel.getControl("mmautostop").setImage(autoStopIcon);
                mmPanel.getControl("mmautostop").visible = false;
                mmPanel.getControl("@mmautostop").visible = false;

                mmPanel.getControl("mmvolume").text = "";
                mmPanel.getControl("mmloss").text = "";
                mmPanel.getControl("mmstopprice").text = "";
                mmPanel.getControl("mmsellpct").text = "";
                mmPanel.getControl("mmgiveup").text = "";
                if (orderRequest.position.equals("C")) {
                    mmPanel.getControl("@mmsellpct").text = "Close% (0-100%)";
                }
            }
            else {
                derivativesPanel.enabled = true;
            }

            tfexPanel.getControl("sendtfex").enabled = true;
            tfexPanel.getControl("sendtfex").fillColor = bgColor;
            tfexPanel.getControl("sendtfex").textColor = fgColor;
            tfexPanel.getControl("@lineavailable").textColor = fgColor;
            tfexPanel.getControl("lineavailable").textColor = fgColor;
            tfexPanel.getControl("@ee").textColor = fgColor;
            tfexPanel.getControl("ee").textColor = fgColor;

            // Called at the end so the stop-order controls are reset after every type or side
            // change.
            switchStopOrder(false);
        }
        catch (Exception e) {
            AppSession.logError("SetControlByTypeTfex", e);
        }
    }

    /**
     * busy also blocks setNewSymbol, so no symbol change is accepted while the splash is shown.
     */
    private void setSplashVisible(boolean isVisible) {
        this.busy = isVisible;
        splashPanel.getControl("splashInfo").visible = isVisible;
        invalidateRect(splashPanel.getControl("splashInfo").bounds);
    }

    /**
     * Positions the MM fields. Entry accounts hide the open/close position buttons and pull every
     * field 20 units left; for example mmprice moves from 27.5 to 7.5.
     */
    private void setMmPosition() {
        try {
            if (AppSession.isEntryAccount) {
                mmPanel.getControl("mm_open_pos").visible = false;
                mmPanel.getControl("mm_close_pos").visible = false;
                mmPanel.setLeft("@mmprice", 0.5f);
                mmPanel.setLeft("mmprice", 7.5f);
                mmPanel.setLeft("@mmstopprice", 20.5f);
                mmPanel.setLeft("mmstopprice", 29.5f);
                mmPanel.setLeft("@mmgiveup", 41.5f);
                mmPanel.setLeft("mmgiveup", 48.5f);
                mmPanel.setLeft("@mmsellpct", 20.5f);
                mmPanel.setLeft("mmsellpct", 32.5f);
                mmPanel.setLeft("@mmvolume", 0.5f);
                mmPanel.setLeft("mmvolume", 7.5f);
                mmPanel.setLeft("@mmloss", 20.5f);
                mmPanel.setLeft("mmloss", 29.5f);
                mmPanel.setLeft("mmautostop", 42f);
                mmPanel.setLeft("@mmautostop", 44.5f);
            }
            else {
                mmPanel.getControl("mm_open_pos").visible = true;
                mmPanel.getControl("mm_close_pos").visible = true;
                mmPanel.setLeft("@mmprice", 20.5f);
                mmPanel.setLeft("mmprice", 27.5f);
                mmPanel.setLeft("@mmstopprice", 40.5f);
                mmPanel.setLeft("mmstopprice", 49.5f);
                mmPanel.setLeft("@mmgiveup", 61.5f);
                mmPanel.setLeft("mmgiveup", 68.5f);
                mmPanel.setLeft("@mmsellpct", 40.5f);
                mmPanel.setLeft("mmsellpct", 52.5f);
                mmPanel.setLeft("@mmvolume", 20.5f);
                mmPanel.setLeft("mmvolume", 27.5f);
                mmPanel.setLeft("@mmloss", 40.5f);
                mmPanel.setLeft("mmloss", 49.5f);
                mmPanel.setLeft("mmautostop", 62f);
                mmPanel.setLeft("@mmautostop", 64.5f);
            }
        }
        catch (Exception e) {
            AppSession.logError("SetMMPosition", e);
        }
    }

    /**
     * Loads a symbol, trimmed, and does nothing while busy. Entry accounts look it up as a stock
     * quote and other accounts as a derivative. An unknown symbol leaves the form unchanged.
     */
    private void setNewSymbol(final String findCode) {
        try {
            if (!busy) {
                if (AppSession.isEntryAccount) {
                    QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(findCode.trim());
                    // quoteId > 0 marks a found quote. Exactly one of series and altQuote is set,
                    // depending on which kind was loaded.
                    if (quote.quoteId > 0) {
                        dataPanel.enabled = false;
                        askTable.enabled = true;
                        series = null;
                        altQuote = quote;
                        AppSession.orderFilterMarket = quote.symbol;
                        resizeSymbol(AppSession.orderFilterMarket);
                        splashPanel.getControl("stock").text = AppSession.orderFilterMarket;
                        chartRequest = new BackgroundTask();
                        // Stocks are requested by numeric quote id, while derivatives are
                        // requested by trimmed name. clearForm then runs right away, without
                        // waiting for the task.
                        chartRequest.execute(callback, quote.quoteId);
                        clearForm();
                    }
                }
                else {
                    OrderBook.Order deriv = AppSession.derivStore.getByName(findCode.trim());
                    // A derivative needs both a positive id and a positive flag to be loaded.
                    if (deriv.orderId > 0 && deriv.underlyingId > 0) {
                        dataPanel.enabled = true;
                        askTable.enabled = false;
                        AppSession.orderFilterMarket = deriv.orderName;
                        series = deriv;
                        altQuote = null;
                        resizeSymbol(AppSession.orderFilterMarket);

                        dataPanel.enabled = true;
                        splashPanel.getControl("stock").text = AppSession.orderFilterMarket;
                        chartRequest = new BackgroundTask();
                        chartRequest.execute(callback, deriv.orderName.trim());
                        clearForm();
                    }
                }
            }
        }
        catch (Exception e) {
            AppSession.logError("SetNewSymbol", e);
        }
    }

    private void setViewOrderVisible(boolean isVisibleOrder) {
        splashPanel.getControl("splashVieworder").visible = isVisibleOrder;
        // Repaints only the alertRequest area, where the view-order splash is drawn.
        invalidateRect(alertRequest.getBounds());
    }

    private void setSendingState(boolean isVisible, String sendingText) {
        try {
            splashPanel.getControl("splashSend").text = sendingText;
            splashPanel.getControl("splashSend").visible = isVisible;
            // Repaints the whole view, because the sending text can change its size.
            invalidateRect(bounds);
        } catch (Exception e) {
            AppSession.logError("SendOrder.SetSending", e);
        }
    }


    
    
    
  
    

    private void showOrderInfo()
    {
        // Any failure is logged and swallowed. The view may then be left partly filled.
        try
        {
            // Both views are cleared before the data checks, so missing or empty data leaves blank
            // fields instead of the previous order.
            bidView.resetText();
            bidRequest.clearAllText();
            
            
            if (accountPanel2 == null)
            {
                return;
            }
            else if (!accountPanel2.containsRecord("ORDER_INFO"))
            {
                return;
            }
            else if (accountPanel2.getRecord("ORDER_INFO").getRows().size() <= 0)
            {
                return;
            }
            
            DataRecord order = accountPanel2.getRecord("ORDER_INFO");
            ValueIndex sObject = order.getRow(0);
            bidView.getItem("orderno").text = sObject.lookup("order_number").toString();
            bidView.getItem("side").text = sObject.lookup("side").toString();
            bidView.getItem("stock").text = sObject.lookup("stock").toString().trim();
            bidView.getItem("volume").text = ValueFormatter.formatAmount(sObject.lookup("volume").toString(), true);
            bidView.getItem("price").text = TradeHelper.mapOrderType(sObject.lookup("price_to_set").toString().trim());
            bidView.getItem("matched").text = ValueFormatter.formatAmount(sObject.lookup("matched_volume").toString(), true);
            
            // Published volume is not read directly. It is derived from total, published and
            // matched volume together with the order status.
            bidView.getItem("published").text = ValueFormatter.formatAmount(TradeHelper.getLotSize(
                ValueFormatter.toLong(sObject.lookup("volume").toString()), ValueFormatter.toLong(sObject.lookup("pub_vol").toString()),
                ValueFormatter.toLong(sObject.lookup("matched_volume").toString()), sObject.lookup("status").toString()), true);
            
            // Only "I" and "F" are mapped. Any other condition leaves the field as resetText left
            // it.
            if (sObject.lookup("condition").toString().trim().equals("I"))
            {
                bidView.getItem("condition").text = "IOC";
            }
            else if (sObject.lookup("condition").toString().trim().equals("F"))
            {
                bidView.getItem("condition").text = "FOK";
            }
            bidView.getItem("quote").text = sObject.lookup("quote").toString();
            // In alternate mode the quote time is always shown as "-".
            bidView.getItem("quotetime").text = AppSession.altService ? "-"
                                                                 : ValueFormatter.toTwentyFourHour(sObject.lookup("quote_time").toString());
            bidView.getItem("canceltime").text = ValueFormatter.toTwentyFourHour(sObject.lookup("cancel_time").toString());
            String status = sObject.lookup("status").toString().trim();
            if (AppSession.altService)
            {
                // In alternate mode "XA" also counts as a rejected status. In both modes the
                // reason is shown only when a non-empty REJECT record is present.
                if ((status.equals("R") || status.equals("RA") || status.equals("XA")) && accountPanel2.containsRecord("REJECT")
                                                                  && accountPanel2.getRecord("REJECT").getRows().size() > 0)
                {
                    bidView.getItem("rejectdes").text = accountPanel2.getRecord("REJECT").getRow(0).lookup("sDesc").toString();
                }
            }
            else
            {
                if ((status.equals("R") || status.equals("RA")) && accountPanel2.containsRecord("REJECT") && accountPanel2.getRecord("REJECT")
                                                                                                                          .getRows().size() > 0)
                {
                    bidView.getItem("rejectdes").text = accountPanel2.getRecord("REJECT").getRow(0).lookup("sDesc").toString();
                }
            }
            bidView.getItem("entryid").text = sObject.lookup("entry_id").toString();
            bidView.getItem("canceller").text = sObject.lookup("cancel_entry").toString().replace('`', ' ');
            bidView.getItem("canceltime").text = ValueFormatter.toTwentyFourHour(sObject.lookup("cancel_time").toString());
            if (AppSession.altService)
            {
                // In alternate mode the type comes from offlineFlag, not from command_type. Only
                // "Y" counts as after close.
                if (offlineFlag.equals("Y"))
                {
                    bidView.getItem("type").text = "After close";
                }
                else
                {
                    bidView.getItem("type").text = "Normal";
                }
            }
            else
            {
                String commandType = sObject.lookup("command_type").toString();
                switch (commandType)
                {
                    case "L":
                        bidView.getItem("type").text = "Normal";
                        break;
                    case "M":
                        bidView.getItem("type").text = "MP";
                        break;
                    case "P":
                        bidView.getItem("type").text = "Put-Through";
                        break;
                    case "A":
                        bidView.getItem("type").text = "ATO/ATC";
                        break;
                    case "F":
                        bidView.getItem("type").text = "After close";
                        break;
                    case "D":
                        bidView.getItem("type").text = "DMA";
                        break;
                    // Unknown command types are shown as their raw code.
                    default:
                        bidView.getItem("type").text = commandType;
                        break;
                }
            }
            // Device codes are compared upper-cased. An unknown code is shown as that upper-cased
            // code.
            String dev = sObject.lookup("sDevice").toString().toUpperCase();
            switch (dev)
            {
                case "C":
                    dev = "Classic";
                    break;
                case "X":
                    dev = "iPhone";
                    break;
                case "P":
                    dev = "iPad";
                    break;
                case "T":
                    dev = "Tablet";
                    break;
                case "M":
                    dev = "Mobile";
                    break;
                case "A":
                    dev = "Auto";
                    break;
                case "S":
                    dev = "Plus";
            }
            
            bidView.getItem("terminal").text = dev;
            
            if (accountPanel2.containsRecord("DEAL_CONFIRM"))
            {
                // The row count is set before filling so that getRow(i) exists for every deal.
                bidRequest.setRowCount(accountPanel2.getRecord("DEAL_CONFIRM").getRows().size());
                for (int i = 0; i < accountPanel2.getRecord("DEAL_CONFIRM").getRows().size(); i++)
                {
                    ValueIndex dObject = accountPanel2.getRecord("DEAL_CONFIRM").getRow(i);
                    GridRow pRow = bidRequest.getRow(i);
                    pRow.getState("confirm").label = dObject.lookup("confirm_number").toString();
                    pRow.getState("volume").label = ValueFormatter.formatAmount(dObject.lookup("volume").toString(), true);
                    pRow.getState("price").label = ValueFormatter.formatNumber(dObject.lookup("price").toString());
                    pRow.getState("time").label = ValueFormatter.toTwentyFourHour(dObject.lookup("match_time").toString());
                }
            }
            else
            {
                bidRequest.setRowCount(0);
            }
        } catch (Exception e)
        {
            AppSession.logError("ShowInfo", e);
        }
    }
    private void showTfexOrderInfo()
    {
        try
        {
            // This clears before the checks for the same reason as the equity view: no stale order
            // stays visible.
            bidRequest.clearAllText();
            askView.resetText();
            
            if (accountPanel2 == null)
            {
                return;
            }
            else if (!accountPanel2.containsRecord("ORDER_INFO"))
            {
                return;
            }
            else if (accountPanel2.getRecord("ORDER_INFO").getRows().size() <= 0)
            {
                return;
            }
            ValueIndex sObject = accountPanel2.getRecord("ORDER_INFO").getRow(0);
            String series = sObject.lookup("series").toString().trim();

            OrderBook.Order command = AppSession.derivStore.getByName(series);
            askView.getItem("orderno").text = sObject.lookup("order_number").toString();
            askView.getItem("side").text = sObject.lookup("side").toString();
            askView.getItem("stock").text = series;
            askView.getItem("volume").text = ValueFormatter.formatAmount(sObject.lookup("volume").toString(), true);
            askView.getItem("canceller").text = sObject.lookup("cancel_trader").toString().replace('`', ' ');
            askView.getItem("canceltime").text = ValueFormatter.toTwentyFourHour(sObject.lookup("cancel_time").toString());
            
            if(sObject.lookup("status").toString().trim().equals("R"))
            {
                String des =sObject.lookup("RejectMeaning").toString();
                // The reject reason is the text after the first '-', or after the first ':' if
                // there is no '-'. For example, "E12-Bad price" shows "Bad price". Text after the
                // separator is not trimmed, so "E12 - Bad" keeps its leading space.
                int indx = des.indexOf('-');
                if (indx < 0)
                {
                    indx = des.indexOf(':');
                }
                if(indx>-1)
                {
                    askView.getItem("rejectdes").text =sObject.lookup("RejectMeaning").toString().substring(indx+1);
                }
                else
                {
                    // With no separator, the whole meaning is shown, trimmed.
                    askView.getItem("rejectdes").text =sObject.lookup("RejectMeaning").toString().trim();
                }
            }
            askView.getItem("entryid").text = sObject.lookup("entry_trade").toString();
            askView.getItem("validate").text = sObject.lookup("validity").toString().trim();
           
            
            String type = sObject.lookup("type").toString();
            
            String price;
            // Two decimals is only a fallback. When the series is not found, the price is
            // formatted with formatNumber's own default instead.
            int decimal = 2;
            if (command != null)
            {
                decimal = command.decimals;
            }
            // For EFIN the type is shown raw. The price column shows the price type text unless it
            // is LIMIT, and only then the numeric price.
            if (AppSession.lastSearchTerm.equals("EFIN"))
            {
                price = sObject.lookup("price_type").toString();
                if(price.toUpperCase().equals("LIMIT"))
                {
                    if(command!=null)
                    {
                        price =ValueFormatter.formatNumber(sObject.lookup("price").toString(),decimal,"");
                    }
                    else
                    {
                        price =ValueFormatter.formatNumber(sObject.lookup("price").toString());
                    }
                }
            }
            else
            {
                // P, M and T are market orders and show a code instead of a number. Any other type
                // shows the numeric price, with L and F given readable labels.
                switch (type)
                {
                    case "P":
                        type = "Market Order";
                        price = "MP";
                        break;
                    case "M":
                        price = "MO";
                        type = "Market Order";
                        
                        break;
                    case "T":
                        price = "ML";
                        type = "Market Order";
                        
                        break;
                    
                    default:
                        if (type.equals("L"))
                        {
                            type = "Life Order(L)";
                        }
                        else if (type.equals("F"))
                        {
                            type = "After Close";
                        }
                        if (command != null)
                        {
                            price = ValueFormatter.formatNumber(sObject.lookup("price").toString(), decimal, "");
                        }
                        else
                        {
                            price = ValueFormatter.formatNumber(sObject.lookup("price").toString());
                        }
                        break;
                }
            }
            askView.getItem("price").text = price;
            askView.getItem("type").text = type;
            
            askView.getItem("quotetime").text = sObject.lookup("quote_time").toString();
            askView.getItem("matched").text = ValueFormatter.formatAmount(sObject.lookup("matched").toString(), true);
            askView.getItem("stopseries").text = sObject.lookup("stop_series").toString().trim();
            askView.getItem("stopprice").text = ValueFormatter.formatNumber(sObject.lookup("stop_price").toString().trim());
            
            String stopCond = sObject.lookup("stop_cond").toString().trim();
            // Only codes 1 to 6 are mapped. An empty or unknown condition leaves the field blank.
            if(!stopCond.equals(""))
            {
                switch (stopCond)
                {
                    case "1":
                        askView.getItem("stopcon").text = "Bid >=" ;
                        break;
                    case "2":
                        askView.getItem("stopcon").text = "Bid <=";
                        break;
                    case "3":
                        askView.getItem("stopcon").text = "Ask >=";
                        break;
                    case "4":
                        askView.getItem("stopcon").text = "Ask <=";
                        break;
                    case "5":
                        askView.getItem("stopcon").text = "Last >=";
                        break;
                    case "6":
                        askView.getItem("stopcon").text = "Last <=";
                        break;
                }
            }
            
            
            if (accountPanel2.containsRecord("DEAL_CONFIRM"))
            {
                bidRequest.setRowCount(accountPanel2.getRecord("DEAL_CONFIRM").getRows().size());
                for (int i = 0; i < accountPanel2.getRecord("DEAL_CONFIRM").getRows().size(); i++)
                {
                    ValueIndex dObject = accountPanel2.getRecord("DEAL_CONFIRM").getRow(i);
                    GridRow pRow = bidRequest.getRow(i);
                    pRow.getState("confirm").label = dObject.lookup("confirm_number").toString();
                    pRow.getState("volume").label = ValueFormatter.formatAmount(dObject.lookup("volume").toString(), true);
                    pRow.getState("price").label = ValueFormatter.formatNumber(dObject.lookup("price").toString());
                    // Unlike the equity deals, the TFEX match time is shown as received, without
                    // 24-hour conversion.
                    pRow.getState("time").label = dObject.lookup("match_time").toString();
                }
            }
            else
            {
                bidRequest.setRowCount(0);
            }
        } catch (Exception e)
        {
            AppSession.logError("ShowInfo", e);
        }
    }
    /**
     * This runs only for entry accounts. Credit types 1, 2, 6, 7 and 8 show bidPrice, type 3 shows
     * askPrice as a total limit, and any other type blanks the value.
     */
    private void showEquityCreditValue()
    {
        try
        {
            if (AppSession.isEntryAccount)
            {
                String price = "";
                switch (creditType)
                {
                    case 1:
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                        if (AppSession.currentAccountType.equals("C") || AppSession.currentAccountType.equals("H")
                                || AppSession.currentAccountType.equals("I"))
                        {
                            price = "Buy Limit";
                        }
                        else
                        {
                            price = "PP";
                        }
                        
                        price = price + " : ";
                        buttonPanel.getControl("@buylimit").text = price;
                        buttonPanel.getControl("buylimit").text =(ValueFormatter.formatAmount(bidPrice, true));
                        break;
                    case 3:
                        price = "Total Limit";
                        price = price + " : ";
                        buttonPanel.getControl("@buylimit").text = price;
                        price = (ValueFormatter.formatAmount(askPrice, true));
                        buttonPanel.getControl("buylimit").text = price;
                        break;
                    default:
                        buttonPanel.getControl("@buylimit").text = "Buy Limit : ";
                        buttonPanel.getControl("buylimit").text = "";
                        break;
                }
                buttonPanel.getControl("onhand").text = ValueFormatter.formatDecimal(getOnHand(), true, "");
                refreshView();
            }
        } catch (Exception e)
        {
            AppSession.logError("ShowEquityCreditValue", e);
        }
    }

    private void postStatus(String text)
    {
         // Handler() binds to the calling thread's Looper, so this must be called on a thread that
         // has one. The box is shown on a later pass of that loop, not inline.
         new Handler().post(()->showWarningBox(text));
    }

    /**
     * Every panel is disabled and hidden first, and then only the set for the current account kind
     * is turned back on. This way no control from the other market stays usable.
     */
    private void switchAccount()
    {
        try
        {
            
            // -1 marks equity and cash as not yet loaded until the credit reload fills them.
            equity = -1;
            availableCash = -1;
            
            dealsView.enabled = false;
            equityStatusView.enabled = false;
            closeListener2.enabled = false;
            mmPanel.enabled = false;
            
            
            alertRequest.visible = false;
            bidView.enabled = false;
            derivativesPanel.enabled = false;
            askRequest.visible = false;
            askView.enabled = false;
            bidRequest.visible = false;
            depthRequest.visible = false;
            buttonPanel.enabled = false;
            tfexPanel.enabled = false;
           
            // A saved PIN is never shown. Any non-empty PIN appears as five asterisks.
            buttonPanel.getControl("pin").text = (AppSession.savedPinCode.equals("") ? "" : "*****");
            tfexPanel.getControl("pintfex").text = (!AppSession.savedPinCode.equals("") ? "*****" : "");
            if (AppSession.isEntryAccount)
            {
                actionPanel.getControl("edit").enabled = AppSession.isFirstLaunch;
                actionPanel.getControl("history").enabled = AppSession.isWaitingForRetry;
                
                buttonPanel.enabled = true;
                alertRequest.visible = true;
                
                actionPanel.getControl("dealinfo").text = "Deal Info";
                this.applyTypeControls(AppSession.orderFilterSymbol, orderRequest.side);
                // orderFilterSide records which market the screen is in. It is set before
                // applyAccountType and the reload that follow.
                AppSession.orderFilterSide = "SET";
                applyAccountType(AppSession.isEntryAccount);
                reloadOrder();
            }
            else
            {
                // TFEX entry defaults to an opening position, matching the "open" box checked
                // below.
                orderRequest.position = "O";
                
                actionPanel.getControl("edit").enabled = false;
                actionPanel.getControl("history").enabled = false;
                
                tfexPanel.enabled = true;
                derivativesPanel.enabled = true;
                this.applyTfexControls(AppSession.orderFilterSymbol, orderRequest.side);
                actionPanel.getControl("dealinfo").text = "Deal Info";
                derivativesPanel.getControl("open").selected = true;
                askRequest.visible = true;
                AppSession.orderFilterSide = "TFEX";
                applyAccountType(AppSession.isEntryAccount);
                reloadOrderTfex();
                
            }
            // The form is cleared and redrawn before the symbol is set and credit is reloaded, so
            // the new symbol and credit land on an empty form.
            this.clearForm();
            this.refreshView();
            setNewSymbol(AppSession.orderFilterMarket);
            startReloadCredit();
        } catch (Exception e)
        {
            AppSession.logError("SwitchAccount", e);
        }
    }

    private void switchStopOrder(boolean checked)
    {
        try
        {
            // loading holds the stop-order state here. The stop fields are usable only while it is
            // true.
            loading = checked;
            derivativesPanel.getControl("stopOrdertfex").selected = loading;
            derivativesPanel.getControl("stopseries").enabled = loading;
            derivativesPanel.getControl("stopcond").enabled = loading;
            derivativesPanel.getControl("stopprice").enabled = loading;
            this.refreshView();
        } catch (Exception e)
        {
            AppSession.logError("SwitchStopOrderTFEX", e);
        }
    }
    private void updateAllVolume(int _iOpenInt, long _lTotalVolume, double _dTotalValue, long _lOVolume, long _lLVolume,
                                 long _lSVolume, QuoteBook.Quote _quote)
    {
        double openVol = 0;
        double longVol = 0;
        double shortVol = 0;
        double total = 0;
        try
        {
            // This guard avoids division by zero. When no volume has traded, every share and the
            // average stay 0, so the pie reads "0.0#0.0#0.0".
            if (_lTotalVolume > 0)
            {
                openVol = (_lOVolume / (double) _lTotalVolume) * 100;
                longVol = (_lLVolume / (double) _lTotalVolume) * 100;
                // Short share is the remainder, so the three pie shares always add up to 100 and
                // _lSVolume itself is ignored. For example, total 200, open 50, long 90 gives open
                // 25, long 45, short 30.
                shortVol = (100 - longVol) - openVol;
                // The average price is total value over total volume. For example, 1500.0 over 300
                // gives 5.0, shown as "5.00".
                total = _dTotalValue / _lTotalVolume;
            }
            
            askTable.getItem("open_vol").setText(ValueFormatter.formatAmount(_lOVolume, true));
            askTable.getItem("buy_vol").setText(ValueFormatter.formatAmount(_lLVolume, true));
            askTable.getItem("sell_vol").setText(ValueFormatter.formatAmount(_lSVolume, true));
            
            // pie chart shares in percent, separated by '#'
            askTable.getItem("pie").text = openVol + "#" + longVol + "#" + shortVol;
            
            averageTable.getItem("avg").setText(ValueFormatter.formatNumber(total, 2, ""));
            // The trend is worked out from the same 2-decimal text that is shown, so rounding
            // can't make the arrow disagree with the figure.
            averageTable.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(total, 2, ""), _quote);
        } catch (Exception e)
        {
            AppSession.logError("UpdateAllVolume", e);
        }
    }
    
    private void updateAllVolumeTFEX(long _lTotalVolume, double _dTotalValue, long _lOVolume,
                                     long _lLVolume, long _lSVolume, double _dAverage, OrderBook.Order _Deriv)
    {
        double openVol = 0;
        double longVol = 0;
        double shortVol = 0;
        double total = 0;
        try
        {
            // With zero or negative total volume, the divisions are skipped and the pie, average
            // and shares all stay 0.
            if (_lTotalVolume > 0)
            {
                
                total = _dTotalValue / _lTotalVolume;
                if (_lOVolume > 0)
                {
                    openVol = (_lOVolume / (double) _lTotalVolume) * 100;
                }
                if (_lLVolume > 0)
                {
                    longVol = (_lLVolume / (double) _lTotalVolume) * 100;
                }
                if (_lSVolume > 0)
                {
                    // The short share is set only when short volume is positive, and then as a
                    // remainder like the equity pie. With no short volume it stays 0, so open and
                    // long may not add up to 100.
                    shortVol = (100 - longVol) - openVol;
                }
                
            }
            
            dataPanel.getItem("open_vol").setText(ValueFormatter.formatAmount(_lOVolume, true));
            dataPanel.getItem("long_vol").setText(ValueFormatter.formatAmount(_lLVolume, true));
            dataPanel.getItem("short_vol").setText(ValueFormatter.formatAmount(_lSVolume, true));
            
            // pie chart shares in percent, separated by '#'
            dataPanel.getItem("pietfex").text = openVol + "#" + longVol + "#" + shortVol;
            
            // The average is rounded to 2 decimals as text first, and that text is then passed
            // through formatNumber again.
            averageTable.getItem("avg").setText(ValueFormatter.formatNumber(ValueFormatter.formatNumber(total, 2, "")));
            averageTable.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(total, 2, ""), _Deriv);
            
            dataPanel.getItem("basis").setText(ValueFormatter.formatNumber(_dAverage));
            // The basis trend comes only from the sign of _dAverage against zero.
            dataPanel.getItem("basis").color = TradeHelper.compareTrend(_dAverage, 0);
        } catch (Exception e)
        {
            AppSession.logError("UpdateAllVolumeTFEX", e);
        }
    }

    /**
     * This is one order row. Strings default to empty, and approved starts false rather than null.
     */
    private static class OrderRecord
    {
        public long orderNumber = 0;
        public String stock = "";
        public String side = "";
        public long volume = 0;
        public long matchedVolume = 0;
        public String price = "";
        public String auxiliary = "";
        public String status = "";
        public String dealAccount = "";
        public String dealBranch = "";
        public String quote = "";
        public String approval = "";
        public long dealTime = 0;
        public String dealText = "";
        public Boolean approved = false;
        public String position = "";
        public String series = "";
        public String condition = "";
        
    }

    private DataSet depthDataSet = null;




    /**
     * A row of -1 creates a new row at the top of the grid. Any other value overwrites that
     * existing row. Zero or negative volumes are shown as blank cells rather than as "0".
     */
    private void updateOrderInGrid(int row, String account, String ttf, String price, long volume, long icebergVolume, String entryId, String dealTime, String changeDetail, int textColor) {
        try {
            GridRow orderRow;
            if (row == -1) {
                orderRow = this.depthRequest.createRow();
                this.depthRequest.insertRow(0, orderRow, false);
            } else {
                orderRow = this.depthRequest.getRow(row);
            }
            orderRow.getState("account").label = account;
            orderRow.getState("ttf").label = ttf;
            orderRow.getState("price").label = TradeHelper.mapOrderType(ValueFormatter.formatNumber(price));
            if (volume > 0) {
                orderRow.getState("volume").label = ValueFormatter.formatAmount(volume, true);
            } else {
                orderRow.getState("volume").label = "";
            }

            if (icebergVolume > 0) {
                orderRow.getState("iceberg").label = ValueFormatter.formatAmount(icebergVolume, true);
            } else {
                orderRow.getState("iceberg").label = "";
            }

            orderRow.getState("entry_id").label = entryId;
            orderRow.getState("time").label = dealTime;
            orderRow.getState("change_detail").label = changeDetail;
            orderRow.getState("account").color = textColor;
            orderRow.getState("ttf").color = textColor;
            orderRow.getState("price").color = textColor;
            orderRow.getState("volume").color = textColor;
            orderRow.getState("iceberg").color = textColor;
            orderRow.getState("entry_id").color = textColor;
            orderRow.getState("time").color = textColor;
            orderRow.getState("change_detail").color = textColor;
            // The grid is redrawn once, after every cell has been set.
            invalidateRect(this.depthRequest.getBounds());
        } catch (Exception error) {
            AppSession.logError("ViewOrder.UpdateOrderToGrid", error);
        }
    }

    private void updatePriceInfo(double price, double last, QuoteBook.Quote refitem) {
        try {
            this.askTable.getItem("high").setText(ValueFormatter.formatNumber(price));
            this.askTable.getItem("high").color = TradeHelper.getOptionPriceTrend(price, refitem);
            this.askTable.getItem("low").setText(ValueFormatter.formatNumber(last));
            this.askTable.getItem("low").color = TradeHelper.getOptionPriceTrend(last, refitem);
        } catch (Exception error) {
            AppSession.logError("UpdatePriceInfo", error);
        }
    }

    private void updateTfexPriceInfo(double price, double last, OrderBook.Order refitem) {
        try {
            this.dataPanel.getItem("high").text = ValueFormatter.formatNumber(price);
            this.dataPanel.getItem("high").color = TradeHelper.getPriceTrend(price, refitem);
            this.dataPanel.getItem("low").text = ValueFormatter.formatNumber(last);
            this.dataPanel.getItem("low").color = TradeHelper.getPriceTrend(last, refitem);
        } catch (Exception error) {
            AppSession.logError("UpdatePriceInfoTFEX", error);
        }
    }

    /**
     * A lastPrice of 0 means no trade yet. The reference price (last for equities, prevSettlePrice for
     * the series) is shown instead, with a zero change.
     */
    private void updateLastPrice(double lastPrice) {
        double lastDiff;
        double diff;
        try {
            if (AppSession.isEntryAccount) {
                QuoteBook.Quote refitem = this.altQuote;
                if (refitem != null) {
                    int trend = AppSession.ColorPalette.yellowColor;
                    if (lastPrice == 0.0d) {
                        lastPrice = refitem.priorClose;
                        diff = 0.0d;
                        lastDiff = 0.0d;
                    } else {
                        double baseLast = refitem.priorClose;
                        // A zero or negative reference keeps both changes at 0 and avoids dividing
                        // by zero. The trend then stays yellow.
                        if (baseLast > 0.0d) {
                            lastDiff = lastPrice - baseLast;
                            // Percent change from the reference. For example, a last of 10.5
                            // against a reference of 10 gives a change of 0.5 and 5%.
                            diff = ((lastPrice - baseLast) / baseLast) * 100.0d;
                            trend = TradeHelper.getOptionPriceTrend(lastPrice, refitem);
                        } else {
                            diff = 0.0d;
                            lastDiff = 0.0d;
                        }
                    }
                    this.averageTable.getItem("last").setText(ValueFormatter.formatNumber(lastPrice));
                    this.averageTable.getItem("last").color = trend;
                    this.averageTable.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(lastDiff, true, ""));
                    this.averageTable.getItem("chg").color = trend;
                    this.averageTable.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(diff, true, "%"));
                    this.averageTable.getItem("pchg").color = trend;
                    // This is a one-shot action. The price field is prefilled once, and the flag
                    // is cleared so that later ticks do not overwrite what the user types.
                    if (this.activity != null && this.activity.intelliMenuOpen) {
                        this.dealsView.getControl("price").text = ValueFormatter.formatNumber(lastPrice);
                        this.activity.intelliMenuOpen = false;
                    }
                }
            } else if (this.series != null) {
                if (lastPrice == 0.0d) {
                    lastPrice = this.series.prevSettlePrice;
                }
                double baseMin = this.series.prevSettlePrice;
                if (baseMin != 0.0d) {
                    lastDiff = lastPrice - baseMin;
                    diff = 100.0d * ((lastPrice - baseMin) / baseMin);
                } else {
                    diff = 0.0d;
                    lastDiff = 0.0d;
                }
                this.averageTable.getItem("last").setText(ValueFormatter.formatNumber(lastPrice, this.series.decimals));
                this.averageTable.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(lastDiff, true, "", this.series.decimals));
                this.averageTable.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits(diff, true, "%", this.series.decimals));
                int trend = TradeHelper.getPriceTrend(lastPrice, this.series);
                this.averageTable.getItem("last").color = trend;
                this.averageTable.getItem("chg").color = trend;
                this.averageTable.getItem("pchg").color = trend;
                if (this.activity != null && this.activity.intelliMenuOpen) {
                    this.derivativesPanel.getControl("pricetfex").text = ValueFormatter.formatNumber(lastPrice);
                    this.activity.intelliMenuOpen = false;
                }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateLastPrice", error);
        }
    }

    /**
     * Passing -1 builds a new row and inserts it at the top only after it has been filled. Any
     * other index updates that row in place.
     */
    private void updateLastSaleTicker(double price, String side, long vol, String time, int selectedRow, QuoteBook.Quote refitem) {
        try {
            GridRow historyRow;
            if (selectedRow == -1) {
                historyRow = this.accountPanel.createRow();
            } else {
                historyRow = this.accountPanel.getRow(selectedRow);
            }
            historyRow.getState("volume").label = ValueFormatter.formatAmount(vol, true);
            historyRow.getState("price").label = ValueFormatter.formatNumber(price);
            historyRow.getState("side").label = side;
            historyRow.getState("time").label = ValueFormatter.toTwentyFourHour(time);

            int priceTrend = TradeHelper.getOptionPriceTrend(price, refitem);
            historyRow.getState("price").color = priceTrend;
            // Buys are amber, sells are pink, and any other side gets -1.
            int sideColor = side.equals("B")
                    ? AppSession.ColorPalette.amberColor
                    : (side.equals("S") ? AppSession.ColorPalette.pinkColor : -1);
            historyRow.getState("volume").color = sideColor;
            historyRow.getState("side").color = sideColor;
            if (selectedRow == -1) {
                this.accountPanel.insertRow(0, historyRow, true);
            }
        } catch (Exception error) {
            AppSession.logError("UpdateLastSaleTickerInfo", error);
        }
    }

    private void updateLastSaleTickerTfex(double price, String first, long second, String third, int fifth, OrderBook.Order refitem) {
        try {
            GridRow rowView;
            if (fifth == -1) {
                rowView = this.accountPanel.createRow();
            } else {
                rowView = this.accountPanel.getRow(fifth);
            }
            rowView.getState("volume").setLabel(ValueFormatter.formatAmount(second, true));
            rowView.getState("price").setLabel(ValueFormatter.formatNumber(price, refitem.decimals));
            rowView.getState("side").setLabel(first);
            rowView.getState("time").setLabel(ValueFormatter.toTwentyFourHour(third));
            int trendColor = TradeHelper.getPriceTrend(price, refitem);
            rowView.getState("price").color = trendColor;
            rowView.getState("time").color = trendColor;
            if (first.equals("B")) {
                int amberColor = AppSession.ColorPalette.amberColor;
                rowView.getState("volume").color = amberColor;
                rowView.getState("side").color = amberColor;
            } else if (first.equals("S")) {
                int tealColor = AppSession.ColorPalette.pinkColor;
                rowView.getState("volume").color = tealColor;
                rowView.getState("side").color = tealColor;
            } else {
                rowView.getState("volume").color = -1;
                rowView.getState("side").color = -1;
            }

            if (fifth == -1) {
                this.accountPanel.insertRow(0, rowView, true);
            }
        } catch (Exception error) {
            AppSession.logError("UpdateLastSaleTickerInfo", error);
        }
    }

    /**
     * A projected open ("P") is shown as black text on a trend-coloured background, and is blanked
     * when the price is not positive. An actual open ("O") is shown as trend-coloured text on the
     * normal background. head picks the open1 or open2 cell, and any other value is ignored.
     */
    private void updateOpenOrProjectOpenPrice(String openType, int head, double price, QuoteBook.Quote refitem) {
        try {
            // Equity open prices always use two decimals here, unlike the derivatives variant,
            // which uses refitem.decimals.
            String value = ValueFormatter.formatNumber(price, 2);
            if (openType.trim().equals("P")) {
                int trendColor = TradeHelper.getOptionPriceTrend(price, refitem);
                if (head == 1) {
                    if (price > 0.0d) {
                        this.askTable.getItem("open1").text = value;
                        this.askTable.getItem("open1").color = -16777216;
                        this.askTable.getItem("open1").fillColor = trendColor;
                    } else {
                        this.askTable.getItem("open1").text = "";
                        this.askTable.getItem("open1").color = -16777216;
                        this.askTable.getItem("open1").fillColor = this.backgroundColor;
                    }
                } else if (head == 2) {
                    if (price > 0.0d) {
                        this.askTable.getItem("open2").text = value;
                        this.askTable.getItem("open2").color = -16777216;
                        this.askTable.getItem("open2").fillColor = trendColor;
                    } else {
                        this.askTable.getItem("open2").text = "";
                        this.askTable.getItem("open2").color = -16777216;
                        this.askTable.getItem("open2").fillColor = this.backgroundColor;
                    }
                }
            } else if (openType.trim().equals("O")) {
                if (head == 1) {
                    this.askTable.getItem("open1").text = value;
                    this.askTable.getItem("open1").color = TradeHelper.getOptionPriceTrend(price, refitem);
                    this.askTable.getItem("open1").fillColor = this.backgroundColor;
                } else if (head == 2) {
                    this.askTable.getItem("open2").text = value;
                    this.askTable.getItem("open2").color = TradeHelper.getOptionPriceTrend(price, refitem);
                    this.askTable.getItem("open2").fillColor = this.backgroundColor;
                }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateOpenOrProjectOpenPrice", error);
        }
    }

    private void updateOpenPriceTfex(String priceCode, double price, OrderBook.Order refitem) {
        try {
            char c = 0xffff;
            int trendColor;
            // Java compiles a switch on strings into a switch on hashCode() followed by equals();
            // 55, 57, 1567, 1568, 1601 and 1602 are the hash codes of "7", "9", "10", "11", "23"
            // and "24". A code that matches none of them leaves c at 0xffff, so the second switch
            // does nothing.
            switch (priceCode.hashCode()) {
                case 55:
                    if (priceCode.equals("7")) {
                        c = 0;
                    }
                    break;
                case 57:
                    if (priceCode.equals("9")) {
                        c = 1;
                    }
                    break;
                case 1567:
                    if (priceCode.equals("10")) {
                        c = 3;
                    }
                    break;
                case 1568:
                    if (priceCode.equals("11")) {
                        c = 2;
                    }
                    break;
                case 1601:
                    if (priceCode.equals("23")) {
                        c = 4;
                    }
                    break;
                case 1602:
                    if (priceCode.equals("24")) {
                        c = 5;
                    }
                    break;
                default:
                    break;
            }
            // Codes 7, 9 and 23 highlight the cell background; 11, 10 and 24 colour the text instead
            switch (c) {
                case 0:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open1").text = ValueFormatter.formatNumber(price, refitem.decimals);
                        this.dataPanel.getItem("open1").fillColor = TradeHelper.getPriceTrend(price, refitem);
                        this.dataPanel.getItem("open1").color = -16777216;
                    } else {
                        this.dataPanel.getItem("open1").fillColor = this.backgroundColor;
                    }
                    break;
                case 1:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open2").text = ValueFormatter.formatNumber(price, refitem.decimals);
                        this.dataPanel.getItem("open2").fillColor = TradeHelper.getPriceTrend(price, refitem);
                        this.dataPanel.getItem("open2").color = -16777216;
                    } else {
                        this.dataPanel.getItem("open2").fillColor = this.backgroundColor;
                    }
                    break;
                case 2:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open1").text = ValueFormatter.formatNumber(price, refitem.decimals);
                        this.dataPanel.getItem("open1").fillColor = this.backgroundColor;
                        this.dataPanel.getItem("open1").color = TradeHelper.getPriceTrend(price, refitem);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open2").text = ValueFormatter.formatNumber(price, refitem.decimals);
                        this.dataPanel.getItem("open2").fillColor = this.backgroundColor;
                        this.dataPanel.getItem("open2").color = TradeHelper.getPriceTrend(price, refitem);
                        break;
                    } else {
                        break;
                    }
                case 4:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open3").text = ValueFormatter.formatNumber(price, refitem.decimals);
                        this.dataPanel.getItem("open3").fillColor = TradeHelper.getPriceTrend(price, refitem);
                        this.dataPanel.getItem("open3").color = -16777216;
                        break;
                    } else {
                        this.dataPanel.getItem("open3").fillColor = this.backgroundColor;
                        break;
                    }
                case 5:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open3").text = ValueFormatter.formatNumber(price, refitem.decimals);
                        int backgroundColor = this.backgroundColor;
                        this.dataPanel.getItem("open3").fillColor = backgroundColor;
                        trendColor = TradeHelper.getPriceTrend(price, refitem);
                        this.dataPanel.getItem("open3").color = trendColor;
                        break;
                    } else {
                        break;
                    }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateOpenOrProjectOpenPriceTFEX", error);
        }
    }

    private void updateOrdersToControl() {
        try {
            this.alertRequest.clearAllText();
            // Nothing is filled in when there is no response or it has no ORDERS record. The grid
            // then keeps only the cleared text from the line above.
            if (!(this.dataResponse == null || !this.dataResponse.containsRecord("ORDERS"))) {

                // Approval columns are read only when the ORDERS record contains bitApproval.
                // Otherwise approval stays as an empty string.
                boolean bitApprovalExist = this.dataResponse.getRecord("ORDERS").hasColumn("bitApproval");
                int i = 0;
                if (AppSession.altService) {
                    if (this.dataResponse.containsRecord("OFFLINE")) {
                        // The row count must cover both the OFFLINE and ORDERS records, because
                        // both loops below write into the same grid with one running index.
                        this.alertRequest.setRowCount(this.dataResponse.getRecord("ORDERS").getRows().size() + this.dataResponse.getRecord("OFFLINE").getRows().size());
                        this.alertRequest.selectRow(0);
                        for (ValueIndex row : this.dataResponse.getRecord("OFFLINE").getRows()) {
                            OrderRecord br = new OrderRecord();
                            String order = row.lookup("OrderNo").toString();
                            br.orderNumber = ValueFormatter.toLong(order);
                            // A buy with order type "S" is shown as "C", and a sell with order
                            // type "S" is shown as "H". Any other side is shown unchanged.
                            if (row.lookup("side").toString().trim().equals("B")
                                    && row.lookup("ordertype").toString().trim().equals("S")) {
                                br.side = "C";
                            } else if (row.lookup("side").toString().trim().equals("S")
                                    && row.lookup("ordertype").toString().trim().equals("S")) {
                                br.side = "H";
                            } else {
                                br.side = row.lookup("side").toString();
                            }
                            br.stock = row.lookup("SecSymbol").toString();
                            br.volume = ValueFormatter.toLong(row.lookup("volume").toString());
                            br.matchedVolume = ValueFormatter.toLong(row.lookup("matchvolume").toString());
                            br.dealTime = ValueFormatter.toLong(row.lookup("pubvolume").toString());
                            br.status = row.lookup("orderstatus").toString();
                            // Condition-price codes are replaced by their labels. Only when no
                            // code matches is the numeric price formatted.
                            if (row.lookup("conditionprice").toString().trim().equals("A")) {
                                br.price = "ATO";
                            } else if (row.lookup("conditionprice").toString().trim().equals("C")) {
                                br.price = "ATC";
                            } else if (row.lookup("conditionprice").toString().trim().equals("M")) {
                                br.price = "MP";
                            } else if (row.lookup("conditionprice").toString().trim().equals("K")) {
                                br.price = "MO";
                            } else if (row.lookup("conditionprice").toString().trim().equals("L")) {
                                br.price = "ML";
                            } else {
                                br.price = ValueFormatter.formatNumber(row.lookup("price").toString().trim());
                            }
                            br.dealBranch = row.lookup("ordertime").toString();
                            br.dealAccount = row.lookup("TrusteeId").toString();
                            br.quote = "";
                            br.approval = "";
                            br.dealText = row.lookup("OrderDate").toString();
                            // Offline rows are always marked approved and have no quote or
                            // approval text.
                            br.approved = true;
                            updateOrder(i, br);
                            i++;
                        }
                    } else {
                        this.alertRequest.setRowCount(this.dataResponse.getRecord("ORDERS").getRows().size());
                        this.alertRequest.selectRow(0);
                    }
                } else {
                    this.alertRequest.setRowCount(this.dataResponse.getRecord("ORDERS").getRows().size());
                    this.alertRequest.selectRow(0);
                }
                // Regular orders continue the row index i from the OFFLINE loop, so in online mode
                // they are listed after the offline ones. In offline mode they start at row 0.
                for (ValueIndex row2 : this.dataResponse.getRecord("ORDERS").getRows()) {
                    OrderRecord br2 = new OrderRecord();
                    br2.orderNumber = ValueFormatter.toLong(row2.lookup("order_number").toString());
                    if (AppSession.altService) {
                        if (row2.lookup("side").toString().trim().equals("B")
                                && row2.lookup("ordertype").toString().trim().equals("S")) {
                            br2.side = "C";
                        } else if (row2.lookup("side").toString().trim().equals("S")
                                && row2.lookup("ordertype").toString().trim().equals("S")) {
                            br2.side = "H";
                        } else {
                            br2.side = row2.lookup("side").toString();
                        }
                    } else {
                        br2.side = row2.lookup("side").toString();
                    }
                    br2.stock = row2.lookup("stock").toString();
                    br2.volume = ValueFormatter.toLong(row2.lookup("volume").toString());
                    br2.matchedVolume = ValueFormatter.toLong(row2.lookup("matched_volume").toString());
                    br2.dealTime = ValueFormatter.toLong(row2.lookup("pub_vol").toString());
                    br2.status = row2.lookup("status").toString();
                    // The displayed price comes from price_to_set. The raw price is read
                    // separately so it can be checked against the matched value.
                    br2.price = ValueFormatter.formatNumber(row2.lookup("price_to_set")).trim();
                    double p = ValueFormatter.toDouble(row2.lookup("price").toString());
                    double m = ValueFormatter.toDouble(row2.lookup("matched_value").toString());
                    if (!AppSession.altService) {
                        // Mark the price when price times matched volume disagrees with the matched value
                        NumberFormat df = new DecimalFormat("#.####");
                        // Both sides are rounded to four decimals before they are compared, so
                        // small floating-point error does not set the mark. For example, 1.1 × 3
                        // gives 3.3000000000000003, which formats as "3.3" and matches a matched
                        // value of 3.3.
                        if (!df.format(p * ((double) br2.matchedVolume)).equals(df.format(m))) {
                            br2.price = "*" + br2.price;
                        }
                    }
                    br2.dealBranch = row2.lookup("order_time").toString();
                    br2.dealAccount = row2.lookup("trustee_id").toString();
                    br2.quote = row2.lookup("quote").toString();
                    // Approval is accepted as "TRUE" in any case, or as "1". Any other value
                    // leaves approval empty.
                    if (bitApprovalExist && (row2.lookup("bitApproval").toString().toUpperCase().equals("TRUE") || row2.lookup("bitApproval").toString().equals("1"))) {
                        br2.approval = "True";
                    }
                    br2.dealText = row2.lookup("sSendDate").toString();
                    updateOrder(i, br2);
                    i++;
                }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateOrderToControl", error);
        }
    }

    private void updateOrdersToControlTfex() {
        try {
            this.askRequest.clearAllText();
            // Unlike updateOrdersToControl, this method does not test dataResponse for null. A
            // null response ends up in the catch block and is only logged.
            if (this.dataResponse.containsRecord("ORDERS")) {
                this.askRequest.setRowCount(this.dataResponse.getRecord("ORDERS").getRows().size());
                this.askRequest.selectRow(0);
                int i = 0;
                for (ValueIndex row : this.dataResponse.getRecord("ORDERS").getRows()) {
                    OrderRecord br = new OrderRecord();
                    br.orderNumber = ValueFormatter.toLong(row.lookup("order_number").toString());
                    br.position = row.lookup("position").toString();
                    br.side = row.lookup("side").toString();
                    br.series = row.lookup("series").toString();
                    br.volume = ValueFormatter.toLong(row.lookup("volume").toString());
                    br.matchedVolume = ValueFormatter.toLong(row.lookup("matched_volume").toString());
                    br.status = row.lookup("status").toString();
                    br.price = ValueFormatter.formatNumber(row.lookup("price"));
                    br.dealBranch = row.lookup("order_time").toString();
                    br.quote = row.lookup("quote").toString();
                    br.dealText = row.lookup("sSendDate").toString();
                    br.condition = row.lookup("sOrdType").toString();
                    // Under the "EFIN" search term, any price type other than LIMIT replaces the
                    // numeric price in the row.
                    if (AppSession.lastSearchTerm.equals("EFIN")) {
                        br.auxiliary = row.lookup("price_type").toString().trim().toUpperCase();
                        if (!br.auxiliary.equals("LIMIT")) {
                            br.price = br.auxiliary;
                        }
                        br.dealTime = ValueFormatter.toLong(row.lookup("pub_vol_disp").toString());
                        // Here the displayed volume is taken from pub_vol_disp as it is. It is
                        // cleared only when the order is fully matched. Overfills are not checked,
                        // unlike in the other branch.
                        if (br.volume - br.matchedVolume == 0) {
                            br.dealTime = 0;
                        }
                    } else {
                        long dealTime = ValueFormatter.toLong(row.lookup("pub_vol").toString());
                        // A zero slice would divide by zero below, and nothing left unmatched
                        // means nothing is shown, so both cases give 0.
                        if (br.volume - br.matchedVolume <= 0 || dealTime == 0) {
                            br.dealTime = 0;
                        } else {
                            // The remaining volume modulo the published slice gives the part still
                            // showing. For example, 10 remaining with a slice of 3 gives 1. An
                            // exact multiple gives 0, and then the whole slice is shown instead.
                            // For example, 9 remaining with a slice of 3 gives 3.
                            br.dealTime = (br.volume - br.matchedVolume) % dealTime;
                            if (br.dealTime == 0) {
                                br.dealTime = dealTime;
                            }
                        }
                    }
                    updateOrderTfex(i, br);
                    i++;
                }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateOrderToControlTFEX", error);
        }
    }




    /**
     * Fills the five price levels of one side of bidAskPanel for an equity quote: "B" writes the
     * bid and bidvol columns, "S" the offer and offvol columns; any other option changes nothing.
     * Each level's price and volume cells share one trend from getQuoteTrend.
     */
    private void updateTopPrice(String optionF2, String f4bid, String f5bid, String f6bid, String f7bid, String f8bid, long bv1, long bv2, long bv3, long bv4, long bv5, QuoteBook.Quote det)
    {
        try
        {
            if (optionF2.equals("B"))
            {
                int tendency = 0;
                tendency  = TradeHelper.getOptionTrendFromText(f4bid, det);
                bidAskPanel.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv1, true, 9));
                bidAskPanel.getCell(0, "bid").label = ValueFormatter.resolveCode(f4bid, bv1);
                bidAskPanel.getCell(0, "bidvol").color = tendency;
                bidAskPanel.getCell(0, "bid").color = tendency;

                tendency  = TradeHelper.getOptionTrendFromText(f5bid, det);
                bidAskPanel.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv2, true, 9));
                bidAskPanel.getCell(1, "bid").label = ValueFormatter.resolveCode(f5bid, bv2);
                bidAskPanel.getCell(1, "bidvol").color = tendency;
                bidAskPanel.getCell(1, "bid").color = tendency;

                tendency  = TradeHelper.getOptionTrendFromText(f6bid, det);
                bidAskPanel.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv3, true, 9));
                bidAskPanel.getCell(2, "bid").label = ValueFormatter.resolveCode(f6bid, bv3);
                bidAskPanel.getCell(2, "bidvol").color = tendency;
                bidAskPanel.getCell(2, "bid").color = tendency;

                tendency  = TradeHelper.getOptionTrendFromText(f7bid, det);
                bidAskPanel.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv4, true, 9));
                bidAskPanel.getCell(3, "bid").label = ValueFormatter.resolveCode(f7bid, bv4);
                bidAskPanel.getCell(3, "bidvol").color = tendency;
                bidAskPanel.getCell(3, "bid").color = tendency;

                tendency  = TradeHelper.getOptionTrendFromText(f8bid, det);
                bidAskPanel.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv5, true, 9));
                bidAskPanel.getCell(4, "bid").label = ValueFormatter.resolveCode(f8bid, bv5);
                bidAskPanel.getCell(4, "bidvol").color = tendency;
                bidAskPanel.getCell(4, "bid").color = tendency;
            }
            else if (optionF2.equals("S"))
            {
                int tendency = 0;
                tendency  = TradeHelper.getOptionTrendFromText(f4bid, det);
                bidAskPanel.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(bv1, true, 9));
                bidAskPanel.getCell(0, "offer").label = ValueFormatter.resolveCode(f4bid, bv1);
                bidAskPanel.getCell(0, "offvol").color = tendency;
                bidAskPanel.getCell(0, "offer").color = tendency;

                tendency  = TradeHelper.getOptionTrendFromText(f5bid, det);
                bidAskPanel.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(bv2, true, 9));
                bidAskPanel.getCell(1, "offer").label = ValueFormatter.resolveCode(f5bid, bv2);
                bidAskPanel.getCell(1, "offvol").color = tendency;
                bidAskPanel.getCell(1, "offer").color = tendency;

                tendency  = TradeHelper.getOptionTrendFromText(f6bid, det);
                bidAskPanel.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(bv3, true, 9));
                bidAskPanel.getCell(2, "offer").label = ValueFormatter.resolveCode(f6bid, bv3);
                bidAskPanel.getCell(2, "offvol").color = tendency;
                bidAskPanel.getCell(2, "offer").color = tendency;

                tendency  = TradeHelper.getOptionTrendFromText(f7bid, det);
                bidAskPanel.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(bv4, true, 9));
                bidAskPanel.getCell(3, "offer").label = ValueFormatter.resolveCode(f7bid, bv4);
                bidAskPanel.getCell(3, "offvol").color = tendency;
                bidAskPanel.getCell(3, "offer").color = tendency;

                tendency  = TradeHelper.getOptionTrendFromText(f8bid, det);
                bidAskPanel.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(bv5, true, 9));
                bidAskPanel.getCell(4, "offer").label = ValueFormatter.resolveCode(f8bid, bv5);
                bidAskPanel.getCell(4, "offvol").color = tendency;
                bidAskPanel.getCell(4, "offer").color = tendency;
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateTopPrice", ex);
        }
    }
    
    /**
     * Returns the order value, quantity times price, as text with two decimals. Returns an empty
     * string when the quote is null, has no positive last price, or the calculation throws.
     */
    private String calculateValue(long quantity, String priceType, String side, QuoteBook.Quote q)
    {
        String result = "";
        try
        {
            if (q == null)
                return result;
            if (q.priorClose <= 0)
                return result;
            double price = 0;
            // For these price types no explicit price is given, so the opposite best quote is
            // used: best offer for "B"/"C", best bid for "S"/"H". Other sides leave price 0 and
            // the value is "0.00".
            if (priceType.equals("ATO") || priceType.equals("ATC") || priceType.equals("MP") || priceType.equals("MO") || priceType.equals("ML"))
            {
                if (side.equals("B") || side.equals("C"))
                    price = q.floor;
                else if (side.equals("S") || side.equals("H"))
                    price = q.ceiling;
            }
            else
                price = ValueFormatter.toDouble(priceType);
            double value = quantity * price;
            result = ValueFormatter.formatNumber(value, 2, "");
        }
        catch (Exception ex)
        {
            AppSession.logError("CalculateValue", ex);
        }
        return result;
    }

    /**
     * Derivatives variant: does nothing unless the trimmed symbol s equals det.symbol. "B" fills
     * bids, "A" fills offers. A level whose volume is -1 is skipped and keeps its old cells, so
     * partial updates leave other levels as they were.
     */
    private void updateTopPriceTfex(String s, String optionF2, String f3bid, String f4bid, String f5bid, String f6bid, String f7bid, long bv1, long bv2, long bv3, long bv4, long bv5, OrderBook.Order det)
    {
        try
        {
            if (s.trim().equals(det.orderName))
            {
                //Bid
                int tendency = 0;
                // In the bid branch the first level's trend is computed outside its -1 check,
                // unlike the other levels.
                if (optionF2.equals("B"))
                {
                    tendency  = TradeHelper.getPriceTrendFromText(f3bid, det);
                    if (bv1 != -1)
                    {
                        bidAskPanel.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv1, true, 9));
                        // When isZeroPrice reports the level as empty, a literal "0.00" is shown
                        // instead of formatting with det.priceDecimals.
                        if (TradeHelper.isEmptyVolume(bv1, f3bid))
                            bidAskPanel.getCell(0, "bid").label = "0.00";
                        else
                            bidAskPanel.getCell(0, "bid").label = ValueFormatter.formatNumber(f3bid, det.decimals);
                        bidAskPanel.getCell(0, "bidvol").color = tendency;
                        bidAskPanel.getCell(0, "bid").color = tendency;
                    }
                    if (bv2 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f4bid, det);
                        bidAskPanel.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv2, true, 9));
                        if (TradeHelper.isEmptyVolume(bv2, f4bid))
                            bidAskPanel.getCell(1, "bid").label = "0.00";
                        else
                            bidAskPanel.getCell(1, "bid").label = ValueFormatter.formatNumber(f4bid, det.decimals);
                        bidAskPanel.getCell(1, "bidvol").color = tendency;
                        bidAskPanel.getCell(1, "bid").color = tendency;
                    }
                    if (bv3 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f5bid, det);
                        bidAskPanel.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv3, true, 9));
                        if (TradeHelper.isEmptyVolume(bv3, f5bid))
                            bidAskPanel.getCell(2, "bid").label = "0.00";
                        else
                            bidAskPanel.getCell(2, "bid").label = ValueFormatter.formatNumber(f5bid, det.decimals);

                        bidAskPanel.getCell(2, "bidvol").color = tendency;
                        bidAskPanel.getCell(2, "bid").color = tendency;
                    }
                    if (bv4 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f6bid, det);
                        bidAskPanel.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv4, true, 9));
                        if (TradeHelper.isEmptyVolume(bv4, f6bid))
                            bidAskPanel.getCell(3, "bid").label = "0.00";
                        else
                            bidAskPanel.getCell(3, "bid").label = ValueFormatter.formatNumber(f6bid, det.decimals);
                        bidAskPanel.getCell(3, "bidvol").color = tendency;
                        bidAskPanel.getCell(3, "bid").color = tendency;
                    }
                    if (bv5 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f7bid, det);
                        bidAskPanel.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(bv5, true, 9));
                        if (TradeHelper.isEmptyVolume(bv5, f7bid))
                            bidAskPanel.getCell(4, "bid").label = "0.00";
                        else
                            bidAskPanel.getCell(4, "bid").label = ValueFormatter.formatNumber(f7bid, det.decimals);
                        bidAskPanel.getCell(4, "bidvol").color = tendency;
                        bidAskPanel.getCell(4, "bid").color = tendency;
                    }
                }
                else if (optionF2.equals("A"))
                {
                    if (bv1 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f3bid, det);
                        bidAskPanel.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(bv1, true, 9));
                        if (TradeHelper.isEmptyVolume(bv1, f3bid))
                            bidAskPanel.getCell(0, "offer").label = "0.00";
                        else
                            bidAskPanel.getCell(0, "offer").label = ValueFormatter.formatNumber(f3bid, det.decimals);
                        bidAskPanel.getCell(0, "offvol").color = tendency;
                        bidAskPanel.getCell(0, "offer").color = tendency;
                    }
                    if (bv2 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f4bid, det);
                        bidAskPanel.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(bv2, true, 9));
                        if (TradeHelper.isEmptyVolume(bv2, f4bid))
                            bidAskPanel.getCell(1, "offer").label = "0.00";
                        else
                            bidAskPanel.getCell(1, "offer").label =ValueFormatter.formatNumber(f4bid, det.decimals);
                        bidAskPanel.getCell(1, "offvol").color = tendency;
                        bidAskPanel.getCell(1, "offer").color = tendency;
                    }
                    if (bv3 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f5bid, det);
                        bidAskPanel.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(bv3, true, 9));
                        if (TradeHelper.isEmptyVolume(bv3, f5bid))
                            bidAskPanel.getCell(2, "offer").label = "0.00";
                        else
                            bidAskPanel.getCell(2, "offer").label =ValueFormatter.formatNumber(f5bid, det.decimals);
                        bidAskPanel.getCell(2, "offvol").color = tendency;
                        bidAskPanel.getCell(2, "offer").color = tendency;
                    }
                    if (bv4 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f6bid, det);
                        bidAskPanel.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(bv4, true, 9));
                        if (TradeHelper.isEmptyVolume(bv4, f6bid))
                            bidAskPanel.getCell(3, "offer").label = "0.00";
                        else
                            bidAskPanel.getCell(3, "offer").label =ValueFormatter.formatNumber(f6bid, det.decimals);

                        bidAskPanel.getCell(3, "offvol").color = tendency;
                        bidAskPanel.getCell(3, "offer").color = tendency;
                    }
                    if (bv5 != -1)
                    {
                        tendency  = TradeHelper.getPriceTrendFromText(f7bid, det);
                        bidAskPanel.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(bv5, true, 9));
                        if (TradeHelper.isEmptyVolume(bv5, f7bid))
                            bidAskPanel.getCell(4, "offer").label = "0.00";
                        else
                            bidAskPanel.getCell(4, "offer").label =ValueFormatter.formatNumber(f7bid, det.decimals);
                        bidAskPanel.getCell(4, "offvol").color = tendency;
                        bidAskPanel.getCell(4, "offer").color = tendency;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateTopPriceTFEX", ex);
        }
    }

    /**
     * Recomputes the money-management volume and max loss from the mm panel fields. Equity market
     * long entries size by equity times give-up percent; derivatives opening positions size by
     * availableCash and series.multiplier. Close/sell paths size as a percent of getOnHand(). Any
     * exception, including a null series, altQuote or missing panel item, is logged and leaves the
     * panel values unchanged.
     */
    private void calculateMmVolume()
    {
        try
        {
            AppSession.logDebug("calculateMMVolume");
            long volume = 0;
            double maxLoss = 0;
            if (AppSession.isEntryAccount)
            {
                AppSession.logDebug("_ordParam.Side = " + orderRequest.side);
                if (orderRequest.side.equals("B") || orderRequest.side.equals("H"))
                {
                    AppSession.logDebug("_ordParam.Side1 = " + orderRequest.side);
                    double buyPrice = ValueFormatter.toDouble(mmPanel.getControl("mmprice").text.replace(",", ""));
                    double stopPrice = ValueFormatter.toDouble(mmPanel.getControl("mmstopprice").text.replace(",", ""));
                    double giveUpRate = ValueFormatter.toDouble(mmPanel.getControl("mmgiveup").text.replace(",", ""));
                    AppSession.logDebug("buyPrice = " + buyPrice);
                    AppSession.logDebug("stopPrice = " + stopPrice);
                    AppSession.logDebug("giveUpPct = " + giveUpRate);
                    AppSession.logDebug("_portEquity = " + equity);
                    AppSession.logDebug("Application.UserCommRate  = " + AppSession.feePercent);
                    AppSession.logDebug("Application.UserVAT  = " + AppSession.feeTaxPercent);
                    // Both a stop price and a give-up rate must be positive, otherwise volume and
                    // maxLoss stay 0 and are written as 0 below.
                    if (stopPrice > 0 && giveUpRate > 0) {
                        maxLoss = equity * giveUpRate / 100;

                        AppSession.logDebug("maxLoss1 = " + maxLoss);
                        if (orderRequest.side.equals("B"))
                        {
                            if (buyPrice > stopPrice)
                            {
                                // Volume is the loss budget divided by the per-share risk,
                                // truncated toward zero. Example: equity 100,000, give-up 2 gives
                                // maxLoss 2,000; buy 10.00, stop 9.50 gives 2,000 / 0.50 = 4,000
                                // shares.
                                volume = (long) (maxLoss / (buyPrice - stopPrice));
                            }
                        }
                        else
                        {
                            if (stopPrice > buyPrice)
                            {
                                // For side "H" the stop sits above the entry, so the risk per
                                // share is stop minus price.
                                volume = (long) (maxLoss / (stopPrice - buyPrice));
                            }
                        }

                        if (volume > 0)
                        {
                            double value = volume * buyPrice;
                            // Fee rate is commission plus VAT on the commission, both given as
                            // percents. Example: comm 0.25 and VAT 7 gives 0.0025 + 0.0025 * 0.07
                            // = 0.002675.
                            double fee = (AppSession.feePercent / 100.0 + AppSession.feePercent / 100.0 * AppSession.feeTaxPercent / 100.0);
                            // The cap compares against bidPrice, not availableCash; if value plus
                            // fee exceeds it, the volume is cut to what bidPrice covers after
                            // fees.
                            if (value + (value * fee) > bidPrice)
                            {
                                //situation : Buy price > avaliable cash; Set volumn to avaliable cash
                                double newVolume = (bidPrice - (bidPrice * fee)) / buyPrice;
                                volume = (long) newVolume;
                            }
                            // Rounds down to a whole number of lots; altQuote must be set and
                            // lotSize non-zero or this throws and the update is skipped. Example:
                            // 4,130 with lot 100 becomes 4,100.
                            volume -= volume % altQuote.lotSize; //set lot size
                            // Max loss is recomputed from the final, rounded volume so the shown
                            // loss matches the shown volume.
                            maxLoss = volume * Math.abs(buyPrice - stopPrice);
                        }
                        else
                        {
                            maxLoss = 0;
                            volume = 0;
                        }
                    }


                }
                else if (orderRequest.side.equals("S") || orderRequest.side.equals("C"))
                {
                    // Sell and close sides ignore price and stop; volume is a percent of the
                    // quantity on hand.
                    double giveUpRate = ValueFormatter.toDouble(mmPanel.getControl("mmsellpct").text.replace(",", ""));
                    if (giveUpRate > 0)
                    {
                        // Rates above 100 are clamped and written back to the field so the user
                        // sees the applied value.
                        if (giveUpRate > 100)
                        {
                            mmPanel.getControl("mmsellpct").text = "100";
                            giveUpRate = 100;
                        }
                        long onHand = getOnHand();
                        volume = (long) (onHand * giveUpRate / 100);
                        volume -= volume % altQuote.lotSize;
                    }
                    mmPanel.getControl("mmvolume").text = ValueFormatter.formatAmount(volume, true);
                    invalidateRect(mmPanel.getControl("mmvolume").bounds);
                    // This path returns early, so mmloss is not updated for equity sells.
                    return;

                }
                else
                {
                    // Any other side leaves the panel untouched.
                    return;
                }
            }
            else
            {
                if (orderRequest.position.equals("O"))
                {
                    double stopPrice = ValueFormatter.toDouble(mmPanel.getControl("mmstopprice").text.replace(",", ""));
                    double giveUpRate = ValueFormatter.toDouble(mmPanel.getControl("mmgiveup").text.replace(",", ""));
                    double limitPrice = ValueFormatter.toDouble(mmPanel.getControl("mmprice").text.replace(",", ""));
                    // Requires a selected series because its multiplier is used; without one
                    // volume and loss are written as 0.
                    if (giveUpRate > 0 && series != null)
                    {
                        if (orderRequest.side.equals("L"))
                        {
                            if (limitPrice > stopPrice)
                            {
                                double avaiableLoss = availableCash * giveUpRate / 100;
                                // Per-contract risk is the price gap times series.multiplier.
                                // Example: cash 50,000, give-up 4 gives 2,000; limit 900, stop
                                // 890, multiplier 200 gives 2,000 / 2,000 = 1 contract.
                                volume = (long) (avaiableLoss / ((limitPrice - stopPrice) * series.multiplier));
                            }
                        }
                        else
                        {
                            if (stopPrice > limitPrice)
                            {
                                double avaiableLoss = availableCash * giveUpRate / 100;
                                volume = (long) (avaiableLoss / ((stopPrice - limitPrice) * series.multiplier));
                            }
                        }

                        if (volume > 0)
                        {
                            double orderValue = volume * limitPrice;
                            double feeRate = AppSession.calcTotalFee();
                            // Unlike the equity path, this check uses availableCash and
                            // AppSession.calcTotalFee(), and the order value is not scaled by the
                            // multiplier.
                            if (orderValue + (orderValue * feeRate) > availableCash)
                            {
                                //situation : Buy price > avaliable cash; Set volumn to avaliable cash
                                double newVolume = (availableCash - (availableCash * feeRate)) / limitPrice;
                                volume = (long) newVolume;
                            }
                            // No lot rounding on derivatives; whole contracts come from the long
                            // casts above.
                            maxLoss = volume * (Math.abs(limitPrice - stopPrice) * series.multiplier);
                        }
                        else
                        {
                            maxLoss = 0;
                            volume = 0;
                        }

                    }

                    mmPanel.getControl("mmloss").text = ValueFormatter.formatDecimal(maxLoss, true, "0");
                    mmPanel.getControl("mmvolume").text = ValueFormatter.formatDecimal(volume, true, "0");
                    // Returns before the invalidateRect calls at the end, so the panel is written
                    // but no redraw of these items is requested here.
                    return;
                }
                else if (orderRequest.position.equals("C"))
                {
                    double giveUpRate = ValueFormatter.toDouble(mmPanel.getControl("mmsellpct").text.replace(",", ""));

                    if (giveUpRate > 0)
                    {
                        if (giveUpRate > 100)
                        {
                            mmPanel.getControl("mmsellpct").text = "100";
                            giveUpRate = 100;
                        }
                        long onHand = getOnHand();
                        // Derivatives close volume is not rounded to a lot size, unlike the equity
                        // sell path.
                        volume = (long) (onHand * giveUpRate / 100);
                    }
                    mmPanel.getControl("mmvolume").text = ValueFormatter.formatDecimal(volume, true, "0");
                    return;
                }
                else
                {
                    // Positions other than "O" and "C" leave the panel untouched.
                    return;
                }

            }

            // Reached only by the equity buy/"H" path; every other branch returns earlier.
            AppSession.logDebug("volume = " + volume);
            AppSession.logDebug("maxLoss = " + maxLoss);

            mmPanel.getControl("mmvolume").text = ValueFormatter.formatDecimal(volume, true, "0");
            mmPanel.getControl("mmloss").text = ValueFormatter.formatDecimal(maxLoss, true, "0");

            invalidateRect(mmPanel.getControl("mmvolume").bounds);
            invalidateRect(mmPanel.getControl("mmloss").bounds);
        }
        catch (Exception ex)
        {
            AppSession.logError("calculateMMVolume", ex);
        }
    }

	
	
	
	
	
	
	
	
	
	
	private boolean validateEquityOrder() {
		String msg;
		
		try
		{
			String currAccount = AppSession.currentAccount.trim();
			if(!AppSession.isEntryOrdAccount(currAccount))
			{
				msg = AppSession.currentAccount + " is not allowed to buy / sell.";
				postStatus(msg);
				return false;
			}
			//////////
			if(AppSession.pinRetryCount >= AppSession.pinRetryLimit) { 
				msg = "*** Pincode Locked. ***"
						+ "\nPlease logout and login again!";
				postStatus(msg);
				return false;
			}
			//////////
			buttonPanel.getControl("btnSend").enabled = false;
			invalidateRect(buttonPanel.getBounds("btnSend"));	
			
			orderRequest.isMarket = false;
			
			if (orderRequest.side.equals("")) {
				postStatus("Invalid Side!.");
				return false;
			}			
			
			// The symbol always comes from altQuote, whatever the current series is. With no
			// quote, validation stops here.
			orderRequest.symbol = (altQuote != null? altQuote.symbol : "" );
			if(orderRequest.symbol.equals("")) {
				postStatus("Invalid Symbol!.");
				return false;
			}
								
			// The form type picks which panel the fields are read from. "MM" is handed off whole
			// to validateMmOrder.
			switch (AppSession.orderFilterSymbol) {
			case "MM":				
				return validateMmOrder();
			case "1":
				orderRequest.decimals = 0;
				if(dealsView.getControl("ttf").selected == true) orderRequest.decimals = 2;
					
				orderRequest.account = "";
				if(AppSession.isCreditBalanceAccount()) {
					if (AppSession.secondaryAccountFlag.equals("Y")) {
						String depo = dealsView.getControl("depositasp").text;
						if( depo.equals("Deposit") )
							orderRequest.account = "D";
						else if( depo.equals("Collateral") )
							orderRequest.account = "C";
						else
							orderRequest.account = "";
					}
					else {
						orderRequest.account = (dealsView.getControl("dep").selected == true? "D":"");						
					}
				}				
				
				// This check repeats the earlier symbol check, so it can't fail here.
				if(orderRequest.symbol.equals("")) {
					postStatus("Invalid  Symbol!.");
					return false;
				}
				
				//Volume
				orderRequest.volume = ValueFormatter.toLong(dealsView.getControl("volume").text.replace(",", ""));
				if(orderRequest.volume <= 0L) { // invalid
					postStatus("Invalid volume.");
					return false;
				}
				
				//Price
				orderRequest.price = getValidPrice();
				if(orderRequest.price.equals("")) {
					postStatus("Invalid Price.");
					return false;
				}
			
				//Iceberg
				orderRequest.icebergVolume = ValueFormatter.toLong(dealsView.getControl("pubvol").text.replace(",", ""));
				if(orderRequest.icebergVolume <= 0L) {
					postStatus("Invalid Iceberg volume");
					return false;
				}
				if(orderRequest.icebergVolume == orderRequest.volume) {
					// Entering the full volume as the iceberg volume means no iceberg, so it is
					// sent as 0.
					orderRequest.icebergVolume = 0L;
				}
				
				//Condition (DAY, IOC, FOK)
				orderRequest.account2 = dealsView.getControl("condition").text;
				// After this switch, account2 holds the condition code: "O" or "" for DAY, "I" for
				// IOC and "F" for FOK. Any other text rejects the order.
				switch (orderRequest.account2) {
				case "DAY":
					if (AppSession.isDerivativeAccount) {					
						// With odd lots enabled, a volume below the quote's level becomes the
						// odd-lot condition "O". For example, with a level of 100, a volume of 50
						// gives "O" and a volume of 100 gives "".
						if(orderRequest.volume < altQuote.lotSize)
							orderRequest.account2 = "O";
						else
							orderRequest.account2 = "";
					}
					else {
						orderRequest.account2 = "";
					}
					break;
				case "IOC":
					orderRequest.account2 = "I";
					break;
				case "FOK":
					orderRequest.account2 = "F";
					break;
				default:
					postStatus("Invalid Condition!");
					return false;
				}
				
				if (AppSession.currentAccount.equals("")) {
					postStatus("Invalid Account!");
					return false;
				}
				
				return true;
			
			case "2":
				orderRequest.decimals = 0;
				orderRequest.account = "";
				
				orderRequest.volume = ValueFormatter.toLong(equityStatusView.getControl("volume2").text.replace(",", ""));
				if(orderRequest.volume <= 0L) {//invalid volume
					postStatus("Invalid volume.");
					return false;
				}
				
				orderRequest.price = getValidPrice();
				if(orderRequest.price.equals("")) {
					postStatus("Invalid Price.");
					return false;
				}
				
				orderRequest.icebergVolume = 0L;
				
				if (AppSession.isDerivativeAccount) {
					if(orderRequest.volume < altQuote.lotSize)
						orderRequest.account2 = "O";
					else
						orderRequest.account2 = "";
				}
				else {
					orderRequest.account2 = "";
				}

				if (AppSession.currentAccount.equals("")) {
					postStatus("Invalid Account!");
					return false;
				}
				
				return true;				
				
			case "3": //Budget
				orderRequest.decimals = 0;
				orderRequest.account = "";
				orderRequest.icebergVolume = 0L;
				
				orderRequest.price = closeListener2.getControl("t3price").text.trim().replace(",", "");
				
				// On a sell, when no price is entered, the price falls back to the sell validation
				// field.
				if (orderRequest.side.equals("S") && orderRequest.price.equals("")) {
					orderRequest.price = closeListener2.getControl("t3sellvalidate").text.trim().replace(",", "");
				}				
				if(orderRequest.price.equals("")) {
					postStatus("Invalid Price.");
					return false;
				}
				
				// On this form the volume is the figure calculateT3Volume already wrote into
				// t3volume, not something typed in directly.
				orderRequest.volume = ValueFormatter.toLong(closeListener2.getControl("t3volume").text.replace(",", ""));
				if (orderRequest.volume <= 0L){ 
					if (orderRequest.side.equals("B")) {
						postStatus("Invalid Budget.");
					}
					else if (orderRequest.side.equals("S")) {
						postStatus("Invalid Sell(%).");
					}
					return false;
				}
				
				if(AppSession.isDerivativeAccount) {
					if (orderRequest.volume < altQuote.lotSize) 
						orderRequest.account2 = "O";
					else 
						orderRequest.account2 = "";
					}
				else {
					orderRequest.account2 = "";
				}
				
				if (AppSession.currentAccount.equals("")) {
					postStatus("Invalid Account!");
					return false;
				}
				
				return true;
				
			default:
				postStatus("Please select type.");
				return false;
			}
		}
		catch (Exception ex) {
			AppSession.logError("VerifyEquityParam", ex);
			return false; 
		} 
	}
	
	@SuppressLint("SimpleDateFormat")
	private boolean validateMmOrder() { 
		long vol;
		try
		{				
			orderRequest.decimals = 0;
			// The fields shared with other forms are reset first, so values left over from an
			// earlier form type are not sent.
			orderRequest.icebergVolume = 0;
			orderRequest.account2 = "";
			orderRequest.account = "";
			
			vol = ValueFormatter.toLong(mmPanel.getControl("mmvolume").text.replace(",", ""));
			
			orderRequest.volume = vol;			
			orderRequest.isMarket = mmPanel.getControl("mmautostop").selected;
			
			if (AppSession.isEntryAccount) { 
				// For entry accounts, the volume must be at least one quote level. This also
				// rejects zero.
				if (vol < altQuote.lotSize) {
					postStatus("Invalid volume.");
					return false;
				}
				orderRequest.price = mmPanel.getControl("mmprice").text.trim().replace(",", "");						
			}
			else {
				if(vol > 0) {
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					// Non-entry orders get today's date as a yyyyMMdd remark and a DAY validity.
					orderRequest.remark = sdf.format(cal.getTime());
					orderRequest.account2 = "DAY";
					// position is set by clearForm and other UI code, not here. An empty position
					// rejects the order.
					if(orderRequest.position.equals("")) {
						postStatus("Invalid Position!");
						return false;
					}
					orderRequest.price = mmPanel.getControl("mmprice").text.trim().replace(",", "");					
					AppSession.logDebug("_ordParam.Price1 = " + orderRequest.price);
					orderRequest.priceType = "L";					
				}
				else {
					postStatus("Invalid volume.");
					return false;
				}
			}
			
			if(orderRequest.price.equals("")) {
				postStatus("Invalid Price.");
				return false;
			}
			
			if (AppSession.isEntryAccount) {
				if(orderRequest.side.equals("B") ||  orderRequest.side.equals("H") ){
					orderRequest.stopPrice 
						= ValueFormatter.toDouble(
								mmPanel.getControl("mmstopprice")
								.text.replace(",", ""));
												
					if(orderRequest.stopPrice <= 0D) {
						postStatus("Invalid stop price.");
						return false;
					}				
					// volume still equals vol here. The line reloads it after the stop-price
					// parse.
					vol = orderRequest.volume;
					
					// Market (auto-stop) orders are capped at 5,000,000 in volume.
					if(vol > 5000000L && orderRequest.isMarket) {
						postStatus("\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e0b\u0e37\u0e49\u0e2d/\u0e02\u0e32\u0e22 \u0e40\u0e01\u0e34\u0e19\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e17\u0e35\u0e48\u0e01\u0e33\u0e2b\u0e19\u0e14 [\u0e2a\u0e39\u0e07\u0e2a\u0e38\u0e14 5,000,000 \u0e2b\u0e38\u0e49\u0e19]");
						return false;
					}
						
					double value = 0;
					
					// This is the notional value. For example, a stop price of 2.5 times 5,000,000
					// is 12,500,000, which is over the 10,000,000 cap, so the order is rejected
					// only when it is a market order.
					value = orderRequest.stopPrice * vol; // stop price * volume
											
					if (value > 10000000d) {
						if(orderRequest.isMarket) {
							postStatus("\u0e21\u0e39\u0e25\u0e04\u0e48\u0e32\u0e0b\u0e37\u0e49\u0e2d/\u0e02\u0e32\u0e22 \u0e40\u0e01\u0e34\u0e19\u0e21\u0e39\u0e25\u0e04\u0e48\u0e32\u0e17\u0e35\u0e48\u0e01\u0e33\u0e2b\u0e19\u0e14 [\u0e2a\u0e39\u0e07\u0e2a\u0e38\u0e14 10,000,000 \u0e1a\u0e32\u0e17]");
							return false;					
						}							
					}
					
					return true;				
				}	
				else {
					return true;
				}
			}		
			else {				
				if(orderRequest.position.equals("O")) {
					orderRequest.stopPrice =
						ValueFormatter.toDouble(
								mmPanel.getControl("mmstopprice")
									.text.replace(",", ""));						
					
					if(orderRequest.stopPrice <= 0.00d) {
						postStatus("Invalid stop price.");
						return false;
					}
				}					
				return true;
			}
		}
		catch(Exception ex) {
			postStatus("MM-Error : " + ex.getMessage());
			return false;
		}
		
	}	
	
	/**
	 * This fills t3volume from either the budget (buy) or a percentage of on-hand volume (sell).
	 * Other sides leave it unchanged.
	 */
	private void calculateT3Volume() {
		try
		{
			long units = 0;
			double budget;
			double price;
			if(orderRequest.side.equals("B"))
			{				
				budget = ValueFormatter.toDouble(closeListener2.getControl("t3budget").text.replace(",", ""));
				price = ValueFormatter.toDouble(closeListener2.getControl("t3price").text.replace(",", ""));
				
				if(price > 0) {
					double brokerageFee = AppSession.calcTotalFee();
					// The fee rate is taken off the budget before dividing by the price. For
					// example, a budget of 10000, a fee of 0.002 and a price of 5 give (10000 -
					// 20) / 5 = 1996, which the next line rounds down to 1900 with a level of 100.
					long vol =  (long)((budget - (brokerageFee * budget)) / price);
					// This rounds down to a whole multiple of the quote's level. A price of zero
					// or less leaves the volume at 0.
					units = (vol - (vol % altQuote.lotSize));
				}
				
				// Errors are logged only, and the field keeps its previous value.
				closeListener2.getControl("t3volume").text = ValueFormatter.formatDecimal(units, true, "0");
			}
			else if (orderRequest.side.equals("S")) 
			{
				double percent =  ValueFormatter.toDouble(closeListener2.getControl("t3sellpct").text.replace(",", ""));					
				
				if(percent > 0)
				{
					// Percentages over 100 are clamped, and the field is rewritten so the form
					// shows the value that was used.
					if (percent > 100)
					{
						closeListener2.getControl("t3sellpct").text = "100";
						percent = 100D;
					}
					
					long onhand = getOnHand();
					// This takes a share of the on-hand volume. For example, 1250 on hand at 50%
					// gives 625, which rounds down to 600 with a level of 100.
					long pctVolume = (long)((double)onhand * percent / 100D);
					units = (pctVolume - (pctVolume % altQuote.lotSize));
				}
				closeListener2.getControl("t3volume").text = ValueFormatter.formatDecimal(units, true, "0");
			}
		}
		catch( Exception ex )
		{
			AppSession.logError("calculateT3Volume", ex);
		}
	}
	
	
	private void clearForm(){
		try
		{		
			// loading is reset so the cleared fields are not treated as part of a data load.
			orderRequest.isMarket = false;
			loading = false;
			
			// Which panel is cleared follows the same form type as validation. "MM" is checked
			// before the account type.
			if(AppSession.orderFilterSymbol.equals("MM"))
			{
				mmPanel.getControl("mmprice").text = "";
				mmPanel.getControl("mmstopprice").text = "";
				mmPanel.getControl("mmgiveup").text = "";
				mmPanel.getControl("mmvolume").text = "";
				mmPanel.getControl("mmloss").text = "";
				mmPanel.getControl("mmsellpct").text = "";
				mmPanel.getControl("mmautostop").setImage(autoStopIcon);
				mmPanel.getControl("mmautostop").selected = false;				
				// This turns Send back on after validateEquityOrder turned it off.
				buttonPanel.getControl("btnSend").enabled = true;
				tfexPanel.getControl("sendtfex").enabled = true;
			}
			else if(AppSession.isEntryAccount) 
			{
				switch (AppSession.orderFilterSymbol) {	
				case "1":
					dealsView.getControl("price").text = "";
					dealsView.getControl("pricecond").text = "";
					dealsView.getControl("condition").text = "DAY"; 		//DAY default
					dealsView.getControl("condition").enabled = true;
					dealsView.getControl("volume").text = "";
					dealsView.getControl("pubvol").text = "";
					dealsView.getControl("pubvol").enabled = true;
					dealsView.getControl("ttf").selected = false;
					dealsView.getControl("dep").selected = false;
					dealsView.getControl("depositasp").text = "";
					break;
				case "2":								
					equityStatusView.getControl("volume2").text = "";
					equityStatusView.getControl("price2").text = "";
					equityStatusView.getControl("pricecond2").text = "";
					break;
				case "3":	
					closeListener2.getControl("t3price").text = "";
					closeListener2.getControl("t3volume").text = "";
					closeListener2.getControl("t3budget").text = "";
					closeListener2.getControl("t3sellvalidate").text = "";
					closeListener2.getControl("t3sellpct").text = "";
					break;
				}
				buttonPanel.getControl("btnSend").enabled = true;
			}			
			else
			{
				orderRequest.channel = "";
				orderRequest.expiry = "";
				orderRequest.activityTime = "";
				derivativesPanel.getControl("open").selected = true;
				// The derivatives form resets to an open position to match the "open" checkbox.
				// validateMmOrder reads position, so clearing it would reject orders.
				orderRequest.position = "O";
				derivativesPanel.getControl("close").selected = false;
				derivativesPanel.getControl("pricetfex").text = "";
				derivativesPanel.getControl("volumetfex").text = "";
				derivativesPanel.getControl("pubvoltfex").text = "";
				derivativesPanel.getControl("type").text = "Limit"; 		//orderType default
				derivativesPanel.getControl("validity").text = "DAY";	//validity default
				derivativesPanel.getControl("pubvoltfex").enabled = true;								
				
				// Stop-order fields are switched off and locked read-only until stop orders are
				// turned on again.
				switchStopOrder(false);
				derivativesPanel.getControl("stopcond").text = "Last >=";
				derivativesPanel.getControl("stopprice").text = "";
				derivativesPanel.getControl("stopseries").enabled = false;
				derivativesPanel.getControl("stopcond").enabled = false;
				derivativesPanel.getControl("stopprice").enabled = false;
				tfexPanel.getControl("sendtfex").enabled = true;
			}
			// This runs last so every control change above is drawn at once.
			refreshView();
		}
		catch (Exception ex) {
			AppSession.logError("DoClear", ex);
		}	
	}

	private long dealNo;
	
	
	
	private String currentSeries;
	
	
	
	
	
	// ------------------------------- Initialization ---------------------------
	private void initOrderBox()
	{
		// Any exception during layout is logged and swallowed, so panels created before the
		// failure stay and the later ones stay null.
		try {			
			// Initialize Order Entry Panels				
			dealsView = new ControlPanel(marginBottom, baseHeight);
			equityStatusView = new ControlPanel(marginBottom, baseHeight);
			closeListener2 = new ControlPanel(marginBottom, baseHeight);	
			mmPanel = new ControlPanel(marginBottom, baseHeight);
						
			float posY = 0;
			// All sizes derive from cellWidth, so the layout scales with it; e.g. with cellWidth
			// 20 a row step is 34, buttons are 22 high and the top button row sits at y 208.
			float rowHeight = cellWidth * 1.7f;
			float rowHeight45 = cellWidth * 0.8f; 
			float btnHeight = cellWidth * 1.1f;
			float btnHeightL = cellWidth * 1.2f;						
			
			// The side buttons and account figures share one row at 10.4 cells; input rows start
			// at 12.1 cells and the next row is one rowHeight lower.
			posY = cellWidth * 10.4f;
						
			buttonPanel = new ControlPanel(marginBottom, baseHeight);
			buttonPanel.addAlignedButton(1, "btnBuy", "Buy", 0.5f, posY, 9, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(1, "btnSell", "Sell", 10, posY, 9, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(1, "btnCover", "Cover", 19.5f, posY, 9, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(1, "btnShort", "Short", 29, posY, 9, btnHeight, Paint.Align.CENTER); 
						
			buttonPanel.addSimpleButton(2, "@buylimit", "Buy Limit:", 38, posY, 8, btnHeight);
			buttonPanel.addSimpleButton(2, "buylimit", "", 46, posY, 10, btnHeight);
			buttonPanel.addSimpleButton(2, "@onhand", "OnHand : ", 60, posY, 6, btnHeight);
			buttonPanel.addSimpleButton(2, "onhand", "", 68, posY, 12, btnHeight);					
			buttonPanel.getControl("@buylimit").textColor = Color.BLACK;
			buttonPanel.getControl("buylimit").textColor = Color.BLACK;
			buttonPanel.getControl("@onhand").textColor = Color.BLACK;
			buttonPanel.getControl("onhand").textColor = Color.BLACK;						
			
			buttonPanel.addAlignedButton(7, "btnType1", "1", 82f, posY, 4, btnHeight, Paint.Align.CENTER);	
			buttonPanel.addAlignedButton(7, "btnType2", "2", 86.5f, posY, 4, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(7, "btnType3", "3", 91.0f, posY, 4, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(7, "btnTypeMM", "MM", 95.5f, posY, 4, btnHeight, Paint.Align.CENTER);

			posY = cellWidth * 12.1f;			
			buttonPanel.addSimpleButton(2, "@pin", "Pin", 86, posY, 5, cellWidth);					
			// The PIN field shows a mask when a PIN is already saved, without putting the saved
			// value on screen.
			buttonPanel.addSimpleButton(4, "pin", AppSession.savedPinCode.equals("") ? "" : "*****", 89.5f, posY, 9, cellWidth);											
			
			posY += rowHeight;											
			buttonPanel.addAlignedButton(7, "btnSend", "Send", 80, posY, 9, btnHeightL, Paint.Align.CENTER);					   
			buttonPanel.addAlignedButton(7, "clear", "Clear", 89.5f, posY, 9, cellWidth * 1.2f, Paint.Align.CENTER);						
			
			// Send starts disabled and is enabled elsewhere once an order can be sent.
			buttonPanel.getControl("btnSend").enabled = false;
			
			buttonPanel.setListener(buttonListener);
						
			// Order panel														
			posY = cellWidth * 12.1f;						
			dealsView.addSimpleButton(2, "@volume", "Volume", 0.5f, posY, 6, cellWidth);
			dealsView.addSimpleButton(4, "volume", "", 7.5f, posY, 11, cellWidth);
			dealsView.addSimpleButton(2, "@price", "Price", 20.5f, posY, 5, cellWidth);
			dealsView.addSimpleButton(4, "price", "", 26.5f, posY, 9, cellWidth);
			dealsView.addSimpleButton(2, "@pricecond", "Validate", 36.5f, posY, 7, cellWidth);
			dealsView.addSimpleButton(3, "pricecond", "", 44.5f, posY, 7, cellWidth);
			dealsView.addSimpleButton(2, "@condition", "Cond.", 53.5f, posY, 5, cellWidth);
			dealsView.addSimpleButton(3, "condition", "DAY", 59.5f, posY, 7, cellWidth);
			dealsView.addSimpleButton(8, "ttf", "NVDR", 69.5f, posY, 7, cellWidth);
						
			posY += rowHeight;			
			dealsView.addSimpleButton(2, "@pubvol", "Iceberg", 0.5f, posY, 6, cellWidth);
			dealsView.addSimpleButton(4, "pubvol", "", 7.5f, posY, 11, cellWidth);			
			// "dep" and "@depositasp" overlap in x; both start hidden, so which one shows is
			// decided outside this method.
			dealsView.addSimpleButton(8, "dep", "Deposit", 21, posY, 11, cellWidth);
			dealsView.addSimpleButton(2, "@depositasp", "Type", 20.5f, posY, 6, cellWidth);
			dealsView.addSimpleButton(3, "depositasp", "", 26.5f, posY, 9, cellWidth);
			
			// broker 12 has no iceberg orders
			if (AppSession.brokerId == 12) {
				dealsView.getControl("@pubvol").visible = false;
				dealsView.getControl("pubvol").visible = false;
			}
			
			dealsView.getControl("@depositasp").visible = false;
			dealsView.getControl("depositasp").visible = false;
			
			dealsView.getControl("dep").visible = false;
			
			dealsView.setListener(buttonListener);
						
			// Second order panel					
			posY = cellWidth * 12.1f;						
			equityStatusView.addSimpleButton(2, "@volume2", "Volume", 0.5f, posY, 6, cellWidth);
			equityStatusView.addSimpleButton(4, "volume2", "", 7.5f, posY, 11, cellWidth);
			equityStatusView.addSimpleButton(2, "@price2", "Price", 20.5f, posY, 5, cellWidth);
			equityStatusView.addSimpleButton(4, "price2", "", 26.5f, posY, 9, cellWidth);
			equityStatusView.addSimpleButton(2, "@pricecond2", "Validate", 36.5f, posY, 7, cellWidth);
			equityStatusView.addSimpleButton(3, "pricecond2", "", 44.5f, posY, 7, cellWidth);			
			
			equityStatusView.setListener(buttonListener);
								
			posY = cellWidth * 12.1f;
			// T3 order panel				
			closeListener2.addSimpleButton(2, "@t3price", "Price", 0.5f, posY, 6, cellWidth);
			closeListener2.addSimpleButton(4, "t3price", "", 7.5f, posY, 11, cellWidth);
			
			closeListener2.addSimpleButton(2, "@t3sellvalidate", "Validate", 20.5f, posY, 6, cellWidth);
			closeListener2.addSimpleButton(3, "t3sellvalidate", "", 27.5f, posY, 11, cellWidth);
			
			closeListener2.addSimpleButton(2, "@t3budget", "Budget", 20.5f, posY, 7, cellWidth);
			closeListener2.addSimpleButton(4, "t3budget", "", 27.5f, posY, 11, cellWidth);
			
			closeListener2.addSimpleButton(2, "@t3sellpct", "Sell(%)", 41.5f, posY, 7, cellWidth);
			closeListener2.addSimpleButton(4, "t3sellpct", "", 49.5f, posY, 11, cellWidth);
			
			posY += rowHeight;
			
			closeListener2.addSimpleButton(2, "@t3volume", "Volume", 0.5f, posY, 6, cellWidth);
			// t3volume and mmvolume are type 7 with dark background, shown as computed read-only
			// values rather than typed input.
			closeListener2.addSimpleButton(7, "t3volume", "0", 7.5f, posY, 11, cellWidth);
											
			closeListener2.getControl("t3volume").fillColor = Color.DKGRAY;
			closeListener2.getControl("t3volume").textColor = AppSession.ColorPalette.yellowColor;			
			closeListener2.getControl("t3volume").textAlign = Paint.Align.CENTER;			

			closeListener2.setListener(buttonListener);					
			
			posY = cellWidth * 12.1f;
			
			// MM order panel		
			mmPanel.addSimpleButton(8, "mm_open_pos", "Open", 1, posY + cellWidth * 0.1f, 8, cellWidth);
			mmPanel.addSimpleButton(8, "mm_close_pos", "Close", 9, posY + cellWidth * 0.1f, 8, cellWidth);			
			mmPanel.getControl("mm_open_pos").visible = false;
			mmPanel.getControl("mm_close_pos").visible = false;

			mmPanel.addSimpleButton(2, "@mmprice", "Price", 0.5f, posY, 6, cellWidth);
			mmPanel.addSimpleButton(4, "mmprice", "", 7.5f, posY, 11, cellWidth);			
			mmPanel.addSimpleButton(2, "@mmstopprice", "Stop Price", 20.5f, posY, 6, cellWidth);
			mmPanel.addSimpleButton(4, "mmstopprice", "", 29.5f, posY, 10, cellWidth);			
			mmPanel.addSimpleButton(2, "@mmgiveup", "Give Up", 41.5f, posY, 7, cellWidth);
			mmPanel.addSimpleButton(4, "mmgiveup", "", 49.0f, posY, 11, cellWidth);
			mmPanel.addSimpleButton(2, "@mmsellpct", "Sell(%)", 20.5f, posY, 10, cellWidth);		
			mmPanel.addSimpleButton(4, "mmsellpct", "", 29.5f, posY, 7, cellWidth);
			
			posY += rowHeight;
			
			mmPanel.addSimpleButton(2, "@mmvolume", "Volume", 0.5f, posY, 6, cellWidth);
			mmPanel.addSimpleButton(7, "mmvolume", "", 7.5f, posY, 11, cellWidth);
			mmPanel.getControl("mmvolume").fillColor = Color.DKGRAY;
			mmPanel.getControl("mmvolume").textColor = AppSession.ColorPalette.yellowColor;			
			mmPanel.getControl("mmvolume").textAlign = Paint.Align.CENTER;
			
			mmPanel.addSimpleButton(2, "@mmloss", "Loss(Baht)", 20.5f, posY, 6, cellWidth);
			mmPanel.addSimpleButton(7, "mmloss", "", 29.5f, posY, 10, cellWidth);				
			mmPanel.getControl("mmloss").fillColor = Color.DKGRAY;					
			mmPanel.getControl("mmloss").textColor = AppSession.ColorPalette.brightRedColor;			
			mmPanel.getControl("mmloss").textAlign = Paint.Align.CENTER;
						
			// rowHeight45 is 0.8 cell, so the auto-stop icon is slightly shorter than the text row
			// beside it.
			mmPanel.addIconButton(9, "mmautostop", autoStopIcon, "", 42, posY, 1.8f, rowHeight45, 0.0f, 0.0f, true);			
			mmPanel.addSimpleButton(2, "@mmautostop", "Auto Stop Loss", 44.5f, posY, 15, cellWidth);								
									
			mmPanel.setListener(buttonListener);
									
			// Initialize TFEX Panel
			posY = cellWidth * 10.4f;	
			float posX;
			tfexPanel = new ControlPanel(marginBottom, baseHeight);
			tfexPanel.addAlignedButton(1, "buytfex", "Long", 0.5f, posY, 9, btnHeight, Paint.Align.CENTER);  
			tfexPanel.addAlignedButton(1, "selltfex", "Short", 10, posY, 9, btnHeight, Paint.Align.CENTER);
			
			posX = 21f;									
			tfexPanel.addSimpleButton(2, "@lineavailable", "Line Available :", posX, posY, 10, btnHeight);
			tfexPanel.addButton(7, "lineavailable", "", posX + 11, posY, 10, btnHeight, Color.BLACK, Color.YELLOW, 0);
			
			posX = 42f;									
			tfexPanel.addSimpleButton(2, "@ee", "EE :", posX, posY, 3, btnHeight);
			tfexPanel.addButton(7, "ee", "", posX + 4f, posY, 10, btnHeight, Color.BLACK, Color.YELLOW, 0);
			
			tfexPanel.addAlignedButton(7, "tfex_t1", "1", 90f, posY, 4, btnHeight, Paint.Align.CENTER);  
			tfexPanel.addAlignedButton(7, "tfex_mm", "MM", 95, posY, 4, btnHeight, Paint.Align.CENTER);
									
			posY = cellWidth * 12.1f;									
			tfexPanel.addSimpleButton(2, "@pintfex", "Pin", 86, posY, 5, cellWidth);					
			tfexPanel.addSimpleButton(4, "pintfex", AppSession.savedPinCode.equals("") ? "" : "*****", 89.5f, posY, 9, cellWidth);								
							
			posY += rowHeight;											
			tfexPanel.addAlignedButton(7, "sendtfex", "Send", 80, posY, 9, btnHeightL, Paint.Align.CENTER);					   
			tfexPanel.addAlignedButton(7, "cleartfex", "Clear", 89.5f, posY, 9, btnHeightL, Paint.Align.CENTER);						
																										
			tfexPanel.getControl("sendtfex").enabled = false;
			
			tfexPanel.setListener(buttonListener);
			
			posY = cellWidth * 12.1f;
			// The derivatives panel takes a base height half a unit larger than the other panels.
			derivativesPanel = new ControlPanel(marginBottom, baseHeight + 0.5f);
			derivativesPanel.addSimpleButton(2, "@volume", "Volume", 0.5f, posY, 6, cellWidth);					   
			derivativesPanel.addSimpleButton(4, "volumetfex", "", 7.5f, posY, 13, cellWidth);			
						
			derivativesPanel.addSimpleButton(2, "@price", "Price", 23f, posY, 6, cellWidth);
			derivativesPanel.addSimpleButton(4, "pricetfex", "", 30f, posY, 9, cellWidth);
			
			
			derivativesPanel.addSimpleButton(2, "@type", "Type", 40.5f, posY, 7, cellWidth);
			derivativesPanel.addSimpleButton(3, "type", "Limit", 45.5f, posY, 8, cellWidth);
			
			derivativesPanel.addSimpleButton(2, "@validity", "Validity", 55.5f, posY, 5, cellWidth);
			derivativesPanel.addSimpleButton(3, "validity", "DAY", 62, posY, 8, cellWidth);
			
			derivativesPanel.getControl("type").textAlign = Paint.Align.CENTER;
			derivativesPanel.getControl("validity").textAlign = Paint.Align.CENTER;
						
			posY += rowHeight;			
			derivativesPanel.addSimpleButton(2, "@position", "Position", 0.5f, posY, 6, cellWidth);			
			derivativesPanel.addSimpleButton(8, "open", "Open", 7f, posY, 6, cellWidth);
			derivativesPanel.addSimpleButton(8, "close", "Close", 15.0f, posY, 6, cellWidth);
			
			derivativesPanel.addSimpleButton(2, "@pubvol", "Iceberg", 23f, posY, 6, cellWidth);
			derivativesPanel.addSimpleButton(4, "pubvoltfex", "", 30f, posY, 9, cellWidth);
			
			// The stop-order toggle controls the three hidden stop fields; they must be filled
			// only when stopOrderMode is on, since prepareOrder reads them only then.
			derivativesPanel.addSimpleButton(8, "stopOrdertfex", "StopOrd", 40.5f, posY, 9, cellWidth);
			derivativesPanel.addSimpleButton(4, "stopseries", "", 50f, posY, 11, cellWidth);
			derivativesPanel.addSimpleButton(3, "stopcond", "Last >=", 61.3f, posY, 8, cellWidth);
			derivativesPanel.addSimpleButton(4, "stopprice", "", 69.6f, posY, 8, cellWidth);
			
			derivativesPanel.getControl("stopseries").visible = false;
			derivativesPanel.getControl("stopcond").visible = false;
			derivativesPanel.getControl("stopprice").visible = false;
						
			derivativesPanel.setListener(buttonListener);
			
		} catch (Exception e) {
			AppSession.logError("InitOrderBox", e);
		}
	}
	
	/**
	 * Repaints just the given rectangle, posted so it can run off the UI thread.
	 */
	private void invalidateRect(Rect r)
	{
		mainView.postInvalidate(r.left, r.top, r.right, r.bottom);
	}
	
	/**
	 * Validates derivatives input into orderRequest. Returns false after posting a status message
	 * on the first failed check; any unexpected exception also ends in false with its message
	 * posted. Account and PIN-lock checks run before anything is read.
	 */
	private boolean prepareOrder() 
	{
		try {			
			if (!AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
				postStatus(AppSession.currentAccount + " is not allowed to long / short.");				
				return false;
			} 
					
			if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
				postStatus("*** Pincode Locked. ***\nPlease logout and login again!");				
				return false;
			}			
					
			// Send is disabled before validation and is not re-enabled here on any path, which
			// stops a second send while this one is being checked.
			tfexPanel.getControl("sendtfex").enabled = false;				
			invalidateRect(tfexPanel.getBounds("sendtfex"));			
							
			orderRequest.symbol = series != null ? series.orderName : "";
			if (orderRequest.symbol.equals("")) {				
				postStatus("Invalid Series.");					
				return false;
			} 
						
			if (!(orderRequest.side.equals("L") || orderRequest.side.equals("S"))) {
				postStatus("Invalid Side.");
				return false;
			}
								
			if (AppSession.currentAccount.equals("")) {								
				postStatus("Invalid Account!");	
				return false;
			}
									
			orderRequest.isMarket = false;
						
			// MM mode hands all field checks to validateMmOrder; the volume, price, validity and
			// stop fields below apply only to other modes.
			if (AppSession.orderFilterSymbol.equals("MM")) {				
				boolean valid = validateMmOrder();
				if (!valid) return false;				
			}
			else {
				orderRequest.volume = 0;
				if (!ValueFormatter.isNumeric(derivativesPanel.getControl("volumetfex").text)) {
					postStatus("Invalid Volume.");
					return false;
				}
				
				try {
					// Thousands separators are stripped before parsing, so "1,000" gives volume
					// 1000; zero or negative volume is rejected.
					orderRequest.volume = ValueFormatter.toInt(derivativesPanel.getControl("volumetfex").text.replace(",", ""));
					
					if (orderRequest.volume <= 0) {
						postStatus("Invalid Volume.");
						return false;
					}
				} catch (Exception e) {
					postStatus("Invalid Volume.");
					return false;
				}					
				
				// A type outside the four cases falls through with price and priceType left from
				// an earlier call; the type check further down then rejects it before returning
				// true.
				switch (derivativesPanel.getControl("type").text) {		
				case "Limit":				
					if (!isValidPrice(true, derivativesPanel.getControl("pricetfex").text)) return false;
					
					orderRequest.price = derivativesPanel.getControl("pricetfex").text.replace(",", "");
					orderRequest.priceType = "L";
					break;
					
				case "MP":
					// Market-style types send price "-1" with a type code instead of a typed
					// price.
					orderRequest.price = "-1";
					orderRequest.priceType = "P";
					break;
					
				case "MO":
					orderRequest.price = "-1";
					orderRequest.priceType = "M";
					break;
					
				case "ML":
					orderRequest.price = "-1";
					orderRequest.priceType = "T";
					break;
				}
											
				orderRequest.icebergVolume = 0;				
				if (!ValueFormatter.isNumeric(derivativesPanel.getControl("pubvoltfex").text)) {
					postStatus("Invalid Iceberg volume");	
					return false;
				}
				
				try {
					// Unlike volume, commas are not stripped here, and zero is allowed and means
					// no iceberg.
					orderRequest.icebergVolume = ValueFormatter.toLong(derivativesPanel.getControl("pubvoltfex").text);																			
				} catch (Exception e) {
					postStatus("Invalid Iceberg volume");
					return false;
				}
													
				// An iceberg equal to the full volume is the same as no iceberg, so it is sent as
				// 0.
				if (orderRequest.icebergVolume == orderRequest.volume) orderRequest.icebergVolume = 0;					
				// An empty validity is accepted as well as DAY, FAK and FOK; the stored value
				// keeps the user's case, only trimmed.
				if (!derivativesPanel.getControl("validity").text.toUpperCase().trim().equals("DAY")
						&& !derivativesPanel.getControl("validity").text.toUpperCase().trim().equals("FAK")
						&& !derivativesPanel.getControl("validity").text.toUpperCase().trim().equals("FOK")
						&& !derivativesPanel.getControl("validity").text.toUpperCase().trim().equals("")) {
					postStatus("Invalid Condition!");	
					return false;
				}
				
				orderRequest.account2 = derivativesPanel.getControl("validity").text.trim();
				
				if (orderRequest.position.equals("")) {
					postStatus("Invalid Position!");
					return false;
				}
				
				if (!derivativesPanel.getControl("type").text.equals("Limit")
						&& !derivativesPanel.getControl("type").text.equals("MP")
						&& !derivativesPanel.getControl("type").text.equals("MO")
						&& !derivativesPanel.getControl("type").text.equals("ML")) {
					postStatus("Invalid Type");
					return false;
				}
				
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				// Order date is today on the device clock as yyyyMMdd, e.g. 20240105.
				orderRequest.remark = df.format(c.getTime());
				if (loading) {
					orderRequest.activityTime = derivativesPanel.getControl("stopseries").text.trim();
					if (orderRequest.activityTime.equals("")) {
						postStatus("Stop Series empty!.");
						return false;
					}
					
					// This local series shadows the field; stop price ticks are checked against
					// the stop series, not the traded one.
					OrderBook.Order series = AppSession.derivStore.getByName(orderRequest.activityTime);
					if (series == null || series.orderId.intValue() <= 0) {
						postStatus("Invalid Stop Series!.");
						return false;
					}
									
					orderRequest.channel = derivativesPanel.getControl("stopcond").text.trim();						
					// An empty stop condition skips the stop-price check, leaving the stop price
					// from any earlier call in place.
					if (!orderRequest.channel.equals("")) {
						orderRequest.expiry = derivativesPanel.getControl("stopprice").text.trim().replace(",", "");
						
						if (orderRequest.expiry.equals("") || !isValidPriceTfex(false, orderRequest.expiry, series)) {
							postStatus("Invalid Stop Price!.");
							return false;
						}
						
						// stop condition is sent as its numeric code
						switch (orderRequest.channel) {
						case "Bid >=":
							orderRequest.channel = "1";
							break;
						case "Bid <=":
							orderRequest.channel = "2";
							break;
						case "Ask >=":
							orderRequest.channel = "3";
							break;
						case "Ask <=":
							orderRequest.channel = "4";
							break;
						case "Last >=":
							orderRequest.channel = "5";
							break;
						case "Last <=":
							orderRequest.channel = "6";
							break;
						}
					}									
				}
				
			}			
					
			return true;	
		} catch (Exception e) {
			postStatus("Error:" + e.getMessage());
			return false;
		}
	}	
	
	





  /**
   * Builds every panel, table and bitmap in one try block. If any step throws, the exception is
   * only logged and every later step is skipped, so the fields built after the failure stay null
   * and initOrderBox is never reached. Callers that draw or route events must cope with partly
   * built state.
   */
  private void initView() {
    try {
      // Local copies of the layout metrics. All the panels are sized from these values.
      float cell = cellWidth;
      float base = baseHeight;
      float bottomY = marginBottom;
      backgroundColor =
          AppSession.appResources.getColor(R.color.colorBackground);
      bitmapOne =
          BitmapFactory.decodeResource(AppSession.appResources,
              R.drawable.search_symbol);
      bitmapDown =
          BitmapFactory.decodeResource(AppSession.appResources, R.drawable.pressbt);
      bitmapFlat =
          BitmapFactory.decodeResource(AppSession.appResources, R.drawable.unpressbt);
      autoStopIcon =
          BitmapFactory.decodeResource(AppSession.appResources,
              R.drawable.checkbox_uncheck);
      backgroundBitmap =
          BitmapFactory.decodeResource(AppSession.appResources,
              R.drawable.checkbox_checked);

      // ===== Top Price Panel =====
      averageTable =
          new ChartView("intzaPrice", cell, bottomY, base, 0.0F, 2.2F,
              38.0F, 4.2F);

      // Named labels whose text is "" are value slots filled later by name. Labels whose names
      // start with "@" hold fixed captions. Keep each name unique within its view, because lookups
      // go by name.
      averageTable.addLabel("stockname", "", 0.5F, 2.0F,
          1.0F, 20.0F, 0xFFCCCCCC, -10.0F, false, Paint.Align.LEFT);

      averageTable.addLabel("last", "", 15.0F, 3.2F,
          1.0F, 9.0F, AppSession.ColorPalette.yellowColor, 9.0F, false,
          Paint.Align.RIGHT);

      averageTable.addLabel("chg", "", 25.5F, 2.6000001F,
          1.0F, 7.0F, AppSession.ColorPalette.yellowColor, -1.0F, false,
          Paint.Align.LEFT);

      averageTable.addLabel("pchg", "", 25.5F, 3.2F,
          1.0F, 7.0F, AppSession.ColorPalette.yellowColor, -1.0F,
          false, Paint.Align.LEFT);

      // The caption and the value share x = 31 and right alignment, one row apart (2.3 and 3.2),
      // so they line up on the right edge.
      averageTable.addLabel("@avg", "Avg", 31.0F, 2.3F,
          1.0F, 7.0F, 0xFFCCCCCC, 0.0F, false, Paint.Align.RIGHT);

      averageTable.addLabel("avg", "", 31.0F, 3.2F,
          1.0F, 7.0F, AppSession.ColorPalette.yellowColor, 0.0F, false,
          Paint.Align.RIGHT);

      // ===== Bid / Ask Table =====
      bidAskPanel =
          new TableView("intzaTP", 0.5F, 4.2F, 37.5F, cell,
              bottomY, base, 5, 5, true, false);
      // Column widths add up to 100 (30 + 20 + 20 + 30). They appear to be shares of the table
      // width, so keep the total at 100 when columns change.
      bidAskPanel.addColumnAligned("bidvol", "Volume", 30.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
      bidAskPanel.addColumnAligned("bid", "Bid", 20.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);
      bidAskPanel.addColumnAligned("offer", "Offer", 20.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);
      bidAskPanel.addColumnAligned("offvol", "Volume", 30.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);
      bidAskPanel.reload();

      // ===== Real-Time Info Panel =====
      askTable =
          new ChartView("intzaInfo", cell, bottomY, base, 38.5F, 2.2F,
              67.0F, 10.2F);

      // This panel uses two columns of captions at 38.5 and 50 with values at 43 and 57. A new row
      // needs a y that is not already taken in that column. Row 8.2, for example, is already used
      // by both IM% and Open1/2.
      askTable.addLabel("@open", "Open", 38.5F, 2.2F,
          1.0F, 5.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("open_vol", "", 43.0F, 2.2F,
          1.0F, 11.0F, Color.WHITE, 0f, false, Paint.Align.RIGHT);

      askTable.addLabel("@buy", "Buy", 38.5F, 3.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("buy_vol", "", 43.0F, 3.2F, 1.0F, 11.0F,
          AppSession.ColorPalette.amberColor, 0.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@sell", "Sell", 38.5F, 4.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("sell_vol", "", 43.0F, 4.2F, 1.0F, 11.0F,
          AppSession.ColorPalette.pinkColor, 0.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@prev", "Prev", 38.5F, 5.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("prev", "", 43.0F, 5.2F, 1.0F, 6.0F,
          AppSession.ColorPalette.yellowColor, -1.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@high", "High", 38.5F, 6.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("high", "", 43.0F, 6.2F, 1.0F, 6.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@low", "Low", 38.5F, 7.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("low", "", 43.0F, 7.2F, 1.0F, 6.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@open1", "Open1/2", 50.0F, 8.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("open1", "", 57.0F, 8.2F, 1.0F, 4.0F,
          0xFF00FFFF, -5.0F, false, Paint.Align.RIGHT);

      // The "/" label sits between two value slots that meet at x = 61 and 62. The left value is
      // right aligned and the right value is left aligned, so the pair reads as "a / b".
      askTable.addLabel("@open2", "/", 61.0F, 8.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("open2", "", 62.0F, 8.2F, 1.0F, 5.0F,
          0xFFFF00FF, -5.0F, false, Paint.Align.LEFT);

      askTable.addLabel("@im", "IM%", 38.5F, 8.2F, 1.0F, 5.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("im", "", 43.0F, 8.2F, 1.0F, 6.0F,
          0xFFFFFF00, -1.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@hl52w", "H/L 52W", 50.0F, 6.2F, 1.0F, 6.0F,
          0xFFCCCCCC, -3.0F, false, Paint.Align.LEFT);

      askTable.addLabel("h52w", "", 57.0F, 6.2F, 1.0F, 4.0F,
          AppSession.ColorPalette.greenColor, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@sep52w", "/", 61.0F, 6.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("l52w", "", 62.0F, 6.2F, 1.0F, 5.0F,
          AppSession.ColorPalette.redColor, -5.0F, false, Paint.Align.LEFT);

      askTable.addLabel("@ceiling", "C/F", 50.0F, 7.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("ceiling", "", 57.0F, 7.2F, 1.0F, 4.0F,
          0xFF00FFFF, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@floor", "/", 61.0F, 7.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("floor", "", 62.0F, 7.2F, 1.0F, 5.0F,
          0xFFFF00FF, -5.0F, false, Paint.Align.LEFT);

      askTable.addLabel("@poclose", "Prj.Cls", 38.5F, 9.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("poclose", "", 43.0F, 9.2F, 1.0F, 6.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@prjvol", "Prj.Vol", 50.0F, 9.2F, 1.0F, 6.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("prjvol", "", 58.0F, 9.2F, 1.0F, 8.5F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      // The pie sits in the right part of the panel, starting at x = 56, between the caption
      // columns. Labels added near that spot would overlap it.
      askTable.addPie("pie", 56.0F, 2.3F, 3.9F, 9.0F, 0.0F);

      // ===== Last Sale Table =====
      accountPanel = new TableView("intzaInfoLS", 67.5F, 2.2F, 32.0F,
          cell, bottomY, base, 7, 7, true, false);
      // Widths 15 + 35 + 20 + 30 again total 100.
      accountPanel.addColumn("side", "B/S", 15.0F, 0.0F, Paint.Align.CENTER);

      accountPanel.addColumnAligned("volume", "Volume", 35.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      accountPanel.addColumnAligned("price", "Price", 20.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      accountPanel.addColumnAligned("time", "Time", 30.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
      accountPanel.reload();

      // ===== TFEX Info Panel =====
      dataPanel =
          new ChartView("intzaInfoTFEX", cell, bottomY, base, 38.5F, 2.2F,
              67.0F, 10.2F);

      dataPanel.addLabel("@open", "Open", 38.5F, 2.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("open_vol", "", 43.0F, 2.2F, 1.0F, 9.0F,
          -1, -2.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@long", "Long", 38.5F, 3.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("long_vol", "", 43.0F, 3.2F, 1.0F, 9.0F,
          AppSession.ColorPalette.amberColor, -2.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@short", "Short", 38.5F, 4.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("short_vol", "", 43.0F, 4.2F, 1.0F, 9.0F,
          AppSession.ColorPalette.pinkColor, -2.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@psettle", "P.Settle", 38.5F, 5.2F, 1.0F, 5.0F,
          -1, -2.0F, false, Paint.Align.LEFT);

      // TFEX values start at 43.5 rather than 43, half a unit right of the stock panel's values.
      dataPanel.addLabel("psettle", "", 43.5F, 5.2F, 1.0F, 7.0F,
          AppSession.ColorPalette.yellowColor, -2.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@basis", "Basis", 38.5F, 6.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("basis", "", 43.5F, 6.2F, 1.0F, 7.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@open1", "Open1", 38.5F, 7.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("open1", "", 43.5F, 7.2F, 1.0F, 7.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@open2", "Open2", 38.5F, 8.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("open2", "", 43.5F, 8.2F, 1.0F, 7.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@open3", "Open3", 38.5F, 9.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("open3", "", 43.5F, 9.2F, 1.0F, 7.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@ceiling", "C/F", 51.0F, 6.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("ceiling", "", 56.0F, 6.2F, 1.0F, 4.0F,
          0xFF00FFFF, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@floor", "/", 60.0F, 6.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("floor", "", 62.0F, 6.2F, 1.0F, 4.5F,
          0xFFFF00FF, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@high", "H/L", 51.0F, 7.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("high", "", 56.0F, 7.2F, 1.0F, 4.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@low", "/", 60.0F, 7.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("low", "", 62.0F, 7.2F, 1.0F, 4.5F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@settle", "Settle", 51.0F, 8.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("settle", "", 57.0F, 8.2F, 1.0F, 9.5F,
          AppSession.ColorPalette.yellowColor, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@oi", "OI", 51.0F, 9.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("oi", "", 57.0F, 9.2F, 1.0F, 9.5F,
          AppSession.ColorPalette.yellowColor, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addPie("pietfex", 56.0F, 2.3F, 3.9F, 9.0F, 0.0F);

      // ===== Splash Messages and Symbol Search =====
      splashPanel = new ControlPanel(bottomY, base - 0.5F);
      splashPanel.addSimpleButton(5, "splashInfo", "Loading...", 45.0F,
          6.0F * cell, 12.0F, cell * 1.1F);

      splashPanel.addSimpleButton(5, "splashVieworder", "Loading...", 45.0F,
          20.0F * cell, 12.0F, cell * 1.1F);

      splashPanel.addSimpleButton(5, "splashSend", "Sending...", 42.0F,
          13.0F * cell, 16.0F, cell * 1.1F);

      splashPanel.addSimpleButton(5, "splashCancel", "", 10.0F,
          9.0F * cell, 25.0F, cell * 1.2F);

      // All four splash buttons are created hidden. Other code shows them while loading, viewing
      // orders, sending or cancelling, and must hide them again.
      splashPanel.getControl("splashInfo").visible = false;
      splashPanel.getControl("splashVieworder").visible = false;
      splashPanel.getControl("splashSend").visible = false;
      splashPanel.getControl("splashCancel").visible = false;

      // The search icon button is 14 units wide at row 3 and uses black text, so the typed symbol
      // shows against the icon image.
      splashPanel.addIconButton(9, "stock", bitmapOne, "", 0.5F,
          3.0F * cell, 14.0F, cell, 0.0F, 0.0F, true);

      splashPanel.getControl("stock").textColor = Color.BLACK;
      splashPanel.setListener(buttonListener);

      // ===== Order Action Bar =====
      float actionY = 15.6F * cell;
      // Decoded through mainView's resources, not AppSession.appResources like the other bitmaps,
      // so mainView must be non-null by the time initView runs.
      Bitmap refreshBitmap =
          BitmapFactory.decodeResource(mainView.getResources(), R.drawable.refresh);

      // The height is base - 1.0, one unit less than the splash panel and two less than the bar
      // panel. All three share bottomY.
      actionPanel = new ControlPanel(bottomY, base - 1.0F);
      actionPanel.addSimpleButton(2, "@status", "Status :", 0.0F,
          actionY, 6.0F, cell);

      // Shows the current filter text as the button label. The string is read once here.
      actionPanel.addSimpleButton(3, "status", AppSession.orderFilterType, 7.0F,
          actionY, 12.0F, cell);

      actionPanel.addIconButton(9, "reload", refreshBitmap, "", 20.0F,
          actionY, 3.0F, cell, 1.0F, 1.0F, true);

      // A zero background makes the refresh icon button fully transparent. Only its dark gray
      // border outlines it.
      actionPanel.getControl("reload").fillColor = 0x0;

      actionPanel.addAlignedButton(1, "history", "History",
          52.0F, actionY, 11.0F, cell, Paint.Align.CENTER);

      actionPanel.addAlignedButton(1, "edit", "Edit",
          64.0F, actionY, 11.0F, cell, Paint.Align.CENTER);

      actionPanel.addAlignedButton(1, "dealinfo", "Deal Info",
          76.0F, actionY, 11.0F, cell, Paint.Align.CENTER);

      actionPanel.addAlignedButton(1, "cancel", "Cancel",
          88.0F, actionY, 11.0F, cell, Paint.Align.CENTER);

      // These visibilities copy the session flags once, at build time. Later changes to
      // isWaitingForRetry or isFirstLaunch do not show until something else sets visible again.
      actionPanel.getControl("history").visible = AppSession.isWaitingForRetry;
      actionPanel.getControl("edit").visible = AppSession.isFirstLaunch;
      actionPanel.getControl("reload").strokeColor = Color.DKGRAY;

      actionPanel.setListener(buttonListener);

      // ===== Order Table =====
      alertRequest =
          new TableView("intzaOrder", 0.5F, 16.8F, 99.0F, cell,
              bottomY, base, 9999, 5, true, true);

      // The widths of the visible columns add up to 100. The three hidden columns are extra and do
      // not count.
      alertRequest.addColumnAligned("order_number", "OrderNo", 11.0F,
          0.0F, Paint.Align.LEFT, Paint.Align.LEFT);

      alertRequest.addColumn("side", "B/S", 5.0F, 0.0F, Paint.Align.CENTER);

      alertRequest.addColumnAligned("stock", "Symbol", 13.0F,
          0.0F, Paint.Align.LEFT, Paint.Align.LEFT);

      alertRequest.addColumn("ttf", "TrusteeID", 7.0F, 0.0F,
          Paint.Align.CENTER);

      alertRequest.addColumnAligned("volume", "Volume", 11.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("price", "Price", 8.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("matched", "Matched", 11.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("pubvol", "Iceberg", 11.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumn("status", "Status", 8.0F, 0.0F,
          Paint.Align.CENTER);

      alertRequest.addColumn("time", "Time", 9.0F, 0.0F, Paint.Align.CENTER);

      alertRequest.addColumn("quote", "Quote", 6.0F, 0.0F, Paint.Align.CENTER);

      alertRequest.addColumnAligned("send_date", "", 7.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("key", "", 7.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("offline", "", 7.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      // These columns are still declared, so rows can carry send date, key and offline values for
      // lookups while they take no screen space. Hide them only after they have been added.
      alertRequest.setColumnVisible("send_date", false);
      alertRequest.setColumnVisible("key", false);
      alertRequest.setColumnVisible("offline", false);

      alertRequest.reload();
      alertRequest.setScrollListener(orderListener);
      alertRequest.setClickListener(bidListener);

      // ===== Order History Table =====
      depthRequest =
          new TableView("intzaHistory", 0.5F, 16.8F, 99.5F, cell,
              bottomY, base, 5, 5, true, true);

      // Widths add up to 100 across the eight history columns.
      depthRequest.addColumn("account", "Account", 10.0F, 0.0F,
          Paint.Align.CENTER);

      depthRequest.addColumnAligned("price", "Price", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      depthRequest.addColumnAligned("volume", "Volume", 15.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      depthRequest.addColumnAligned("iceberg", "Iceberg", 15.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      depthRequest.addColumn("ttf", "TrusteeID", 10.0F, 0.0F,
          Paint.Align.CENTER);

      depthRequest.addColumn("time", "Time", 10.0F, 0.0F, Paint.Align.CENTER);

      depthRequest.addColumn("entry_id", "Change Trader", 15.0F,
          0.0F, Paint.Align.CENTER);

      depthRequest.addColumn("change_detail", "Change Detail", 15.0F,
          0.0F, Paint.Align.CENTER);

      // Title colors are set per column by name, so each new history column needs its own call
      // here.
      depthRequest.setColumnTitleColor("account", Color.WHITE);
      depthRequest.setColumnTitleColor("price", Color.WHITE);
      depthRequest.setColumnTitleColor("volume", Color.WHITE);
      depthRequest.setColumnTitleColor("iceberg", Color.WHITE);
      depthRequest.setColumnTitleColor("ttf", Color.WHITE);
      depthRequest.setColumnTitleColor("time", Color.WHITE);
      depthRequest.setColumnTitleColor("entry_id", Color.WHITE);
      depthRequest.setColumnTitleColor("change_detail", Color.WHITE);

      // Hidden before reload, so the first layout pass does not show it over the order table.
      depthRequest.visible = false;
      depthRequest.reload();
      depthRequest.setScrollListener(orderListener);
      depthRequest.setClickListener(askListener);

      // ===== Deal Info View =====
      bidView =
          new ChartView("intzaDeal", cell, bottomY, base, 0.0F,
              17.0F, 70.0F, 23.0F);

      // The labels form three caption groups at x = 0, 23 and 47, each with a ":" separator 7 or 8
      // units to the right and a value one unit later. Reject Desc gets a width of 62 so it can
      // run across all three groups.
      bidView.addLabel("@orderno", "Order No", 0.0F, 17.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep1", ":", 7.0F, 17.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("orderno", "", 8.0F, 17.0F, 1.0F, 14.0F,
          AppSession.ColorPalette.yellowColor, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@side", "Side", 0.0F, 18.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep2", ":", 7.0F, 18.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("side", "", 8.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@stock", "Symbol", 0.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep3", ":", 7.0F, 19.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("stock", "", 8.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@volume", "Volume", 0.0F, 20.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep4", ":", 7.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("volume", "", 8.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@price", "Price", 0.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep5", ":", 7.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("price", "", 8.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@rejectdes", "Reject Desc", 0.0F, 22.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep6", ":", 7.0F, 22.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("rejectdes", "", 8.0F, 22.0F, 1.0F, 62.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@published", "Iceberg", 23.0F, 17.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep7", ":", 31.0F, 17.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("published", "", 32.0F, 17.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@condition", "Condition", 23.0F, 18.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep8", ":", 31.0F, 18.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("condition", "", 32.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@quote", "Quote", 23.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep9", ":", 31.0F, 19.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("quote", "", 32.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@quotetime", "Quote Time", 23.0F, 20.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep10", ":", 31.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("quotetime", "", 32.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@matched", "Matched", 23.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep11", ":", 31.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("matched", "", 32.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@entryid", "Entry ID", 47.0F, 17.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep13", ":", 55.0F, 17.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("entryid", "", 56.0F, 17.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@canceller", "Canceller", 47.0F, 18.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep14", ":", 55.0F, 18.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("canceller", "", 56.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@canceltime", "Cancel Time", 47.0F, 19.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep15", ":", 55.0F, 19.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("canceltime", "", 56.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@type", "Type", 47.0F, 20.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep16", ":", 55.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("type", "", 56.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@terminal", "Terminal", 47.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep17", ":", 55.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("terminal", "", 56.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      // The deal view is display only. With enabled false it shows the selected order's fields and
      // takes no input.
      bidView.enabled = false;

      // ===== Matched Deal Table =====
      bidRequest =
          new TableView("intzaMD", 70.5F, 17.0F, 29.5F, cell,
              bottomY, base - 2.0F, 5, 5, true, true);

      // Widths 22 + 30 + 22 + 26 add up to 100.
      bidRequest.addColumn("confirm", "Confirm", 22.0F, 0f,
          Paint.Align.CENTER);

      bidRequest.addColumnAligned("volume", "Volume", 30.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      bidRequest.addColumnAligned("price", "Price", 22.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      bidRequest.addColumnAligned("time", "Time", 26.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);

      bidRequest.reload();
      bidRequest.setScrollListener(orderListener);
      // Hidden at start, like the history table. Only the scroll listener is attached, so rows
      // here get no click handler.
      bidRequest.visible = false;

      // ===== TFEX Order Table =====
      askRequest =
          new TableView("intzaTFEX", 0.5F, 16.9F, 99.5F, cell,
              bottomY, base, 9999, 5, true, true);

      askRequest.addColumnAligned("order_number", "OrderNo", 10.0F,
          0.0F, Paint.Align.LEFT, Paint.Align.LEFT);

      askRequest.addColumn("pos", "Pos", 7.0F, 0.0F, Paint.Align.CENTER);

      askRequest.addColumn("side", "L/S", 5.0F, 0.0F, Paint.Align.CENTER);

      askRequest.addColumnAligned("series", "Symbol", 13.0F,
          0.0F, Paint.Align.LEFT, Paint.Align.LEFT);

      askRequest.addColumnAligned("volume", "Volume", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("price", "Price", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("matched", "Matched", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("pubvol", "Iceberg", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumn("status", "Status", 9.0F, 0.0F,
          Paint.Align.CENTER);

      askRequest.addColumn("time", "Time", 10.0F, 0.0F, Paint.Align.CENTER);

      askRequest.addColumn("quote", "Quote", 6.0F, 0.0F, Paint.Align.CENTER);

      askRequest.addColumnAligned("send_date", "", 7.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("ordType", "", 7.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("key", "", 7.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);

      // send_date and key are hidden here, and ordType stays as declared.
      askRequest.setColumnVisible("send_date", false);
      askRequest.setColumnVisible("key", false);
      askRequest.setScrollListener(orderListener);
      askRequest.setClickListener(bidListener);
      askRequest.reload();

      // ===== TFEX Deal Info View =====
      askView =
          new ChartView("intzaDealTFEX", cell, bottomY, base, 0.0F,
              17.0F, 70.0F, 23.0F);

      // This mirrors the stock deal view's grid. Only the middle and right groups hold different
      // fields.
      askView.addLabel("@orderno", "Order No", 0.0F, 17.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep1", ":", 7.0F, 17.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("orderno", "", 8.0F, 17.0F, 1.0F, 14.0F,
          AppSession.ColorPalette.yellowColor, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@side", "Side", 0.0F, 18.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep2", ":", 7.0F, 18.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("side", "", 8.0F, 18.0F, 1.0F, 14.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@stock", "Symbol", 0.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep3", ":", 7.0F, 19.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("stock", "", 8.0F, 19.0F, 1.0F, 14.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@volume", "Volume", 0.0F, 20.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep4", ":", 7.0F, 20.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("volume", "", 8.0F, 20.0F, 1.0F, 14.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      // Uses an offset of -3 where the other captions use -2.
      askView.addLabel("@price", "Price", 0.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -3.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep5", ":", 7.0F, 21.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("price", "", 8.0F, 21.0F, 1.0F, 14.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@rejectdes", "Reject Desc", 0.0F, 22.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep6", ":", 7.0F, 22.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("rejectdes", "", 8.0F, 22.0F, 1.0F, 62.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@entryid", "Entry Id", 23.0F, 17.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep7", ":", 31.0F, 17.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("entryid", "", 32.0F, 17.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@validate", "Validate", 23.0F, 18.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep8", ":", 31.0F, 18.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("validate", "", 32.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@type", "Type", 23.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep9", ":", 31.0F, 19.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("type", "", 32.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@quotetime", "Quote Time", 23.0F, 20.0F, 1.0F,
          7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep10", ":", 31.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("quotetime", "", 32.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@matched", "Matched", 23.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep11", ":", 31.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("matched", "", 32.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@stopseries", "Stop Series", 47.0F, 17.0F, 1.0F,
          7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep13", ":", 55.0F, 17.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("stopseries", "", 56.0F, 17.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@stopprice", "Stop Price", 47.0F, 18.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep14", ":", 55.0F, 18.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("stopprice", "", 56.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@stopcon", "Stop Cond", 47.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep15", ":", 55.0F, 19.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("stopcon", "", 56.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@canceller", "Canceller", 47.0F, 20.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep16", ":", 55.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("canceller", "", 56.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@canceltime", "Cancel Time", 47.0F, 21.0F, 1.0F,
          7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep17", ":", 55.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("canceltime", "", 56.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      // Display only, like the stock deal view above.
      askView.enabled = false;

      // Listeners are attached only after all panels exist, so no callback fires against a
      // half-built view. pageData serves both the stock and TFEX info panels.
      bidAskPanel.setRefreshListener(pageData);
      askTable.setListener(pageData);
      averageTable.setListener(pageData);
      dataPanel.setListener(pageData);
      // askTable gets the click listener while accountPanel gets the same object as a drag
      // listener. Both go through one dataFormat instance.
      askTable.setClickListener(dataFormat);
      accountPanel.setDragListener(dataFormat);

      // ===== Separator Bars =====
      barPanel = new ControlPanel(bottomY, base);

      // Both bars span the full 100 width from x = 0 and act only as separators. They are disabled
      // below so they never take touches.
      barPanel.addAlignedButton(7, "bar", "", 0.0F,
          10.3F * cell, 100.0F, cell * 1.3F, Paint.Align.LEFT);

      barPanel.addAlignedButton(7, "barview", "", 0.0F,
          15.4F * cell, 100.0F, cell * 1.4F, Paint.Align.LEFT);

      barPanel.getControl("bar").enabled = false;
      barPanel.getControl("barview").enabled = false;
      barPanel.getControl("barview").fillColor =
          AppSession.appResources.getColor(R.color.dark_background);

      // Marks the strip between the two separator bars, from 10.3 to 15.3 rows. For example, with
      // cell = 20 this gives top = 206 and bottom = 306. The right edge is bottomPadding truncated
      // to int, so 719.8 becomes 719.
      bounds =
          new Rect(0, (int) (10.3F * cell), (int) bottomPadding,
              (int) (15.3F * cell));

      // Runs last so that every panel above already exists when the order box is set up. It is
      // skipped whenever any earlier step throws.
      initOrderBox();
    } catch (Exception e) {
      AppSession.logError("InitView", e);
    }
  }







    private int displayMode;



    private void refreshView()
    {
        mainView.postInvalidate();
    }





    private void loadDealInfo()
    {
        try
        {
            // selectedRow is -1 when no row is chosen, and then nothing is read or started.
            if (alertRequest.selectedRow > -1)
            {
                dealCode = alertRequest.getRow(alertRequest.selectedRow).getState("send_date").label;
                // The send date, order number and offline flag are stored in fields before the
                // task starts because the background task reads them from there.
                dealNo = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getState("order_number").label);
                offlineFlag = alertRequest.getRow(alertRequest.selectedRow).getState("offline").label;
                BackgroundTask task = new BackgroundTask();
                task.execute(dealInfoTask, "");
            }
        }
        catch (Exception e)
        {
            AppSession.logError("ViewDealInfo", e);
        }
    }

    private void reloadCredit()
    {
        try
        {
            // Set before the fetch and cleared only after the whole body, including the catch, so
            // startReloadCredit skips starting a second credit load while this one is still
            // running.
            cancelPending = true;

            if (AppSession.isEntryAccount)
            {
                // The data set is reused across reloads; clearing it first keeps records from the
                // previous account or market from mixing into the new result.
                if (buyOrder == null) buyOrder = new DataSet();
                else buyOrder.clearRecords();
                String result = AppSession.isDerivativeAccount ?
                        AppSession.accountServerApi.getCustomerCreditByType(AppSession.currentAccount, AppSession.currentAccountType,
                                AppSession.orderFilterMarket)
                        : AppSession.accountServerApi.getCustomerCredit(AppSession.currentAccount, AppSession.orderFilterMarket);
                // An empty reply leaves creditType, bidPrice and askPrice at their previous values
                // rather than resetting them.
                if (!result.equals("")) {
                    DataSetParser.parseDataSet(result, buyOrder);
                    if (buyOrder != null && buyOrder.containsRecord("CUSTOMER_CREDIT")) {
                        if (buyOrder.getRecord("CUSTOMER_CREDIT").getRows().size() > 0) {
                            ValueIndex rx = buyOrder.getRecord("CUSTOMER_CREDIT").getRow(0);
                            creditType = ValueFormatter.toInt(rx.lookup("credit_type").toString());
                            // Both bidPrice and askPrice are filled from the same buy_credit_limit
                            // field; the check is made on the record, not on the row that is read.
                            if (buyOrder.getRecord("CUSTOMER_CREDIT").hasColumn("buy_credit_limit")) {
                                bidPrice = ValueFormatter.toDouble(rx.lookup("buy_credit_limit").toString());
                                askPrice = ValueFormatter.toDouble(rx.lookup("buy_credit_limit").toString());
                            }
                            showEquityCreditValue();
                        }
                    }
                }
            }
            else {
                // Placeholders are shown and repainted before the blocking call so the user sees
                // that the figures are being refreshed.
                tfexPanel.getControl("lineavailable").text = "loading...";
                tfexPanel.getControl("ee").text = "loading...";
                invalidateRect(tfexPanel.getControl("lineavailable").bounds);
                invalidateRect(tfexPanel.getControl("ee").bounds);

                if (itdsdData == null) itdsdData = new DataSet();
                else itdsdData.clearRecords();

                // With no series selected an empty name is passed, so the lookup is still made for
                // the account alone.
                String result = AppSession.secondFactorState.viewCustomerCreditOnSendbox(AppSession.currentAccount,
                        series != null ? series.orderName : "");
                if (!result.equals("")) {
                    DataSetParser.parseDataSet(result, itdsdData);
                    if (itdsdData != null && itdsdData.containsRecord("ITDSD_Get_Cust_Info")) {
                        if (itdsdData.getRecord("ITDSD_Get_Cust_Info").getRows().size() > 0) {
                            ValueIndex rx = itdsdData.getRecord("ITDSD_Get_Cust_Info").getRow(0);
                            tfexPanel.getControl("lineavailable").text = ValueFormatter.formatAmount(rx.lookup("BuyLimit").toString(), true);
                            tfexPanel.getControl("ee").text = ValueFormatter.formatAmount(rx.lookup("EE").toString(), true);
                            availableCash = ValueFormatter.toDouble(rx.lookup("LiquidationValue").toString());
                            invalidateRect(tfexPanel.getBounds("lineavailable"));
                            invalidateRect(tfexPanel.getBounds("ee"));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            AppSession.logError("ReloadCredit", e);
        }
        cancelPending = false;
    }

    private String getBuyTypeTag()
    {
        switch (AppSession.orderFilterSymbol) {
            case "1":
                return "BT_1";
            case "2":
                return "BT_2";
            case "3":
                return "BT_3";
            case "MM":
                return "BT_MM";
            default:
                return "";
        }
    }

    private void loadDealInfoTfex()
    {
        try
        {
            if (askRequest.selectedRow > -1)
            {
                dealCode = askRequest.getRow(askRequest.selectedRow).getState("send_date").label;
                dealNo = ValueFormatter.toLong(askRequest.getRow(askRequest.selectedRow).getState("order_number").label);
                // Unlike the equity path, the order type is kept here in place of the offline flag
                // for the derivatives task.
                orderKey = askRequest.getRow(askRequest.selectedRow).getState("ordType").label;

                BackgroundTask task = new BackgroundTask();
                task.execute(dealInfoTfexTask, "");
            }
        }
        catch (Exception e) {
            AppSession.logError("ViewDealInfoTFEX", e);
        }
    }

    private String getBtTxTag()
    {
        switch (AppSession.orderFilterSymbol) {
            case "1":
                return "BT_TX_1";
            case "2":
                return "BT_TX_2";
            case "3":
                return "BT_TX_3";
            case "MM":
                return "BT_TX_MM";
            default:
                return "";
        }
    }

    private void loadEditHistory()
    {
        try
        {
            if (alertRequest.selectedRow > -1)
            {
                customerCode = AppSession.currentAccount;
                accountText = alertRequest.getRow(alertRequest.selectedRow).getState("send_date").label;
                editOrderNumber = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getState("order_number").label);
                // The edit-history request always uses the fixed code "U".
                currentSymbol = "U";

                // A history lookup needs both a positive order number and a send date; a row
                // missing either starts no task.
                if (editOrderNumber > 0 && !accountText.equals(""))
                {
                    BackgroundTask task = new BackgroundTask();
                    task.execute(historyTask, "");
                }
            }
        }
        catch (Exception e)
        {
            AppSession.logError("ViewEditHistory", e);
        }
    }

    private void onWarningOk(DialogInterface dialog, int which)
    {
        try {
            if (AppSession.isEntryAccount) {
                // Only the send button of the active account kind is enabled again, matching the
                // panel that is on screen.
                buttonPanel.getControl("btnSend").enabled = true;
                invalidateRect(buttonPanel.getBounds("btnSend"));
            }
            else
            {
                tfexPanel.getControl("sendtfex").enabled = true;
                invalidateRect(tfexPanel.getBounds("sendtfex"));
            }
        } catch (Exception e) {
            AppSession.logError("ShowWarningBox", e);
        }
    }

    private void reloadEquity()
    {
        try {
            // A value of -1 marks equity as not yet loaded; any other value, including zero, skips
            // the fetch.
            if (equity == -1) {
                BackgroundTask task = new BackgroundTask();
                task.execute(equityTask, "");
            }
        }
        catch (Exception e)
        {
            AppSession.logError("GetEquity", e);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void loadEditHistoryToControl()
    {
        try
        {
            // The history grid is cleared first so rows from an earlier lookup never remain when
            // the new result is shorter or empty.
            depthRequest.clearAllText();
            if (depthHolder != null &&depthHolder.containsRecord("Table")) {
                if (depthHolder.getRecord("Table").getRows().size() > 0) {
                    int color = AppSession.ColorPalette.yellowColor;
                    depthRequest.setRowCount(depthHolder.getRecord("Table").getRows().size());
                    // The first row is selected up front so a selection exists as soon as the grid
                    // is filled.
                    depthRequest.selectRow(0);
                    // Set only when some row is a change; a history that holds only the placement
                    // counts as not found.
                    boolean isEdited = false;
                    int rowIndex = 0;
                    String customerId = "";
                    String trustType = "";
                    String price = "";
                    long volume = 0;
                    long publishVolume = 0;
                    String userNo = "";
                    String time = "";
                    String action = "";
                    for (ValueIndex x : depthHolder.getRecord("Table").getRows()) {
                        String status = x.lookup("cAction").toString().trim().toUpperCase();
                        if (status.equals("I")) {
                            color = AppSession.ColorPalette.brightGreenColor;
                            action = "Place Order";
                            userNo = x.lookup("sActivityUserNo").toString().trim();
                            // Activity time comes as six digits, e.g. "093015", and is shown as
                            // "09:30:15"; a bad value throws and ends the whole fill through the
                            // catch.
                            Date localTime = new SimpleDateFormat("HHmmss").parse(x.lookup("sActivityTime").toString().trim());
                            if (localTime != null) {
                                time = new SimpleDateFormat("HH:mm:ss").format(localTime);
                            }
                            customerId = x.lookup("sCustID").toString().trim();
                            // Trust numbers 0, 1 and 2 get names; any other value is shown as it
                            // came.
                            switch (x.lookup("iTrustNo").toString().trim()) {
                                case "0":
                                    trustType = "Normal";
                                    break;
                                case "1":
                                    trustType = "TTF";
                                    break;
                                case "2":
                                    trustType = "NVDR";
                                    break;
                                default:
                                    trustType = x.lookup("iTrustNo").toString().trim();
                                    break;
                            }
                            price = x.lookup("sPrice").toString().trim();
                            volume = ValueFormatter.toLong(x.lookup("iVol").toString());
                            publishVolume = ValueFormatter.toLong(x.lookup("iPublishVol").toString());
                        } else if (status.equals("U")) {
                            action = "Change Order";
                            isEdited = true;
                            color = AppSession.ColorPalette.yellowColor;
                            userNo = x.lookup("sActivityUserNo").toString().trim();
                            Date localTime = new SimpleDateFormat("HHmmss").parse(x.lookup("sActivityTime").toString().trim());
                            if (localTime != null) {
                                time = new SimpleDateFormat("HH:mm:ss").format(localTime);
                            }
                            customerId = x.lookup("sCustID").toString().trim();
                            switch (x.lookup("iTrustNo").toString().trim()) {
                                case "0":
                                    trustType = "Normal";
                                    break;
                                case "1":
                                    trustType = "TTF";
                                    break;
                                case "2":
                                    trustType = "NVDR";
                                    break;
                                default:
                                    trustType = x.lookup("iTrustNo").toString().trim();
                                    break;
                            }
                            price = x.lookup("sPrice").toString().trim();
                            volume = ValueFormatter.toLong(x.lookup("iVol").toString());
                            publishVolume = ValueFormatter.toLong(x.lookup("iPublishVol").toString());
                        }
                        updateOrderInGrid(rowIndex, customerId, trustType, price, volume, publishVolume, userNo, time, action, color);
                        rowIndex += 1;
                    }
                    // Showing the history hides the order list and turns the action buttons grey,
                    // while the history button stays white so it can close the view again.
                    if (isEdited) {
                        historyOpen = true;
                        actionPanel.getControl("history").text = "Close History";
                        alertRequest.visible = !historyOpen;
                        depthRequest.visible = historyOpen;

                        setButtonEnable(false);
                        actionPanel.getControl("history").textColor = 0XFFFFFFFF;
                        invalidateRect(actionPanel.getBounds("history"));

                        invalidateRect(alertRequest.getBounds());
                        invalidateRect(depthRequest.getBounds());
                    }
                    else {
                        scheduleSymbolUpdate("Change history not found.");
                    }
                }
                else
                    scheduleSymbolUpdate("Change history not found.");
            }
            else
                scheduleSymbolUpdate("Change history not found.");
        }
        catch (Exception e) {
            AppSession.logError("ViewEditHistoryToControl", e);
        }
    }

    private long getOnHand() {

        long count = 0;

        try {
            if (AppSession.isEntryAccount) {
                if (buyOrder != null && buyOrder.containsRecord("STOCK_POSITION")) {
                    // Trustee "0" is the default; it becomes "2" only for the first order filter
                    // when the ttf box is checked.
                    String trusteeId = "0";
                    String type = "";
                    // The position type depends on the filter, the secondary-account flag and the
                    // deposit controls; side "H" maps to B and "C" to S, and any other side leaves
                    // the type empty so nothing matches.
                    if (AppSession.orderFilterSymbol.equals("1"))
                    {
                        if (dealsView.getControl("ttf").selected)
                            trusteeId = "2";

                        if (AppSession.secondaryAccountFlag.equals("Y"))
                        {
                            if (dealsView.getControl("depositasp").selected)
                            {
                                if (dealsView.getControl("depositasp").text.equals("Deposit"))
                                    type = "D";
                                else if (dealsView.getControl("depositasp").text.equals("Collateral"))
                                    type = "C";
                            }
                            else
                            {
                                if (orderRequest.side.equals("H"))
                                    type = "B";
                                else if (orderRequest.side.equals("C"))
                                    type = "S";
                            }
                        }
                        else
                        {
                            if (dealsView.getControl("dep").selected && dealsView.getControl("dep").selected) {
                                type = "D";
                            }
                            else
                            {
                                if (orderRequest.side.equals("H"))
                                    type = "B";
                                else if (orderRequest.side.equals("C"))
                                    type = "S";
                            }
                        }
                    }
                    else
                    {
                        if (orderRequest.side.equals("H"))
                            type = "B";
                        else if (orderRequest.side.equals("C"))
                            type = "S";
                    }

                    // Only the first row matching both trustee and type is used; if none matches,
                    // the on-hand count stays 0.
                    for (ValueIndex x : buyOrder.getRecord("STOCK_POSITION").getRows()) {
                        if (x.lookup("trustee_id").toString().trim().equals(trusteeId)) {
                            if (x.lookup("position_type").toString().trim().equals(type)) {
                                count = ValueFormatter.toLong(x.lookup("onhand").toString());
                                break;
                            }
                        }
                    }
                }
            } else {
                // For the derivatives account the quantities of all position rows are summed, e.g.
                // rows of 5 and -2 give 3.
                if (itdsdData != null && itdsdData.containsRecord("ITDSD_Get_Cust_Posi")) {
                    if (itdsdData.getRecord("ITDSD_Get_Cust_Posi").getRows().size() > 0) {
                        for (ValueIndex x : itdsdData.getRecord("ITDSD_Get_Cust_Posi").getRows()) {
                            count += ValueFormatter.toLong(x.lookup("CurrentQty").toString());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppSession.logError("GetOnHand", e);
        }

        // Any failure while reading returns the count built so far, which is 0 when nothing was
        // read.
        return count;
    }

    private void showWarningBox(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainView.getContext());
        // The dialog cannot be dismissed without pressing Ok, which is where the send button is
        // enabled again.
        builder.setMessage(message)
                .setCancelable(false)
                .setNeutralButton("Ok", (dialog, which) -> onWarningOk(dialog, which))
                .create();

        builder.show();
    }

    private String getValidPrice()
    {
        // On an exception an empty string is returned, the same as an unknown filter.
        String tag = "";
        try {
            String price = "";
            switch (AppSession.orderFilterSymbol) {
                case "1":
                    price = dealsView.getControl("price").text.trim().replace(",", "");
                    // With no typed price, the text of the condition control is returned
                    // unchanged, without trimming or comma removal.
                    if (price.equals(""))
                        return dealsView.getControl("pricecond").text;
                    break;
                case "2":
                    price = equityStatusView.getControl("price2").text.trim().replace(",", "");
                    if (price.equals(""))
                        return equityStatusView.getControl("pricecond2").text;
                    break;
                case "3":
                    price = closeListener2.getControl("t3price").text.trim().replace(",", "");
                    if (price.equals(""))
                        return closeListener2.getControl("t3sellvalidate").text;
                    break;
                // The MM filter has no condition fallback, so an empty price stays empty.
                case "MM":
                    price = mmPanel.getControl("mmprice").text.trim().replace(",", "");
                    break;
                default:
                    price = "";
                    break;
            }

            return price;
        }
        catch (Exception e)
        {
            AppSession.logError("IsValidPrice", e);
            return tag;
        }
    }

    private boolean isValidPrice(boolean isSubmit, String pPrice)
    {
        try
        {
            // "MP" passes without any numeric or range check.
            if (pPrice.equals("MP"))
                return true;

            String price = pPrice.replace(",", "");
            if (!ValueFormatter.isNumeric(price)) {
                if (isSubmit)
                    postStatus("Invalid Price");

                return false;
            }
            else
            {
                // At most four digits may follow the decimal point, e.g. "12.3456" passes and
                // "12.34567" fails.
                int ipos = price.indexOf('.');
                if (ipos > -1) {
                    if (price.substring(ipos + 1).length() > 4) {
                        if (isSubmit)
                            postStatus("Invalid price decimal!");

                        return false;
                    }
                }
            }

            double priceEx = ValueFormatter.toDouble(price);

            // The range check runs only when both bounds are positive; a zero bound turns it off.
            // The range message is posted even when isSubmit is false.
            if (series.floor > 0 && series.ceiling > 0)
            {
                if (priceEx < series.floor || priceEx > series.ceiling) {
                    postStatus("Check Floor price or Ceiling price!!");

                    return false;
                }
            }
        }
        catch (Exception e)
        {
            AppSession.logError("IsValidPrice_TFEX", e);
        }

        return true;
    }

    private void refreshControl(TableView rxView)
    {
        invalidateRect(rxView.getBounds());
    }

    /**
     * Same rules as isValidPrice, but the series is given by the caller instead of the current
     * field.
     */
    private boolean isValidPriceTfex(boolean isSubmit, String pPrice, OrderBook.Order series)
    {
        try
        {
            if (pPrice.equals("MP"))
                return true;

            String price = pPrice.replace(",", "");
            if (!ValueFormatter.isNumeric(price)) {
                if (isSubmit)
                    postStatus("Invalid Price");

                return false;
            }
            else
            {
                int ipos = price.indexOf('.');
                if (ipos > -1) {
                    if (price.substring(ipos + 1).length() > 4) {
                        if (isSubmit)
                            postStatus("Invalid price decimal!");

                        return false;
                    }
                }
            }

            double priceEx = ValueFormatter.toDouble(price);

            if (series.floor > 0 && series.ceiling > 0)
            {
                if (priceEx < series.floor || priceEx > series.ceiling) {
                    postStatus("Check Floor price or Ceiling price!!");

                    return false;
                }
            }
        }
        catch (Exception e)
        {
            AppSession.logError("IsValidPrice_TFEX", e);
        }

        return true;
    }

    private void onRecordClick(String ctrlName, int rowIndex, Object tag) {
        try {
            if (AppSession.isEntryAccount) {
                // in terms of Equity trade
                if (rowIndex > -1) {
                    alertRequest.selectRow(rowIndex);
                    invalidateRect(alertRequest.getBounds());
                    setNewSymbol(alertRequest.getRow(rowIndex).getState("stock").label.trim());
                }
            }
            else {
                askRequest.selectRow(rowIndex);
                invalidateRect(askRequest.getBounds());
                setNewSymbol(askRequest.getRow(rowIndex).getState("series").label.trim());
            }
        }
        catch (Exception e)
        {
            AppSession.logError("onRecordClick", e);
        }
    }

    private void startReloadCredit()
    {
        // Only one credit reload runs at a time; a request that arrives while a load is in flight
        // is dropped, not queued, so the caller gets no second refresh.
        if (cancelPending)
            return;

        // The credit lookup is a blocking server call, so it runs on its own thread; UI updates
        // from it go through invalidateRect rather than touching the screen directly.
        Thread thread = new Thread(this::reloadCredit);
        thread.start();
    }

    private void onHistoryRecordClick(String ctrlName, int rowIndex, Object tag)
    {
        try
        {
            depthRequest.selectRow(rowIndex);
            invalidateRect(depthRequest.getBounds());
        }
        catch (Exception e)
        {
            AppSession.logError("onHistoryRecordClick", e);
        }
    }

    private void reloadOrder()
    {
        try
        {
            BackgroundTask task = new BackgroundTask();
            task.execute(openCloseListener, "");

        }
        catch (Exception e)
        {
            AppSession.logError("ReloadOrder", e);
        }
    }

    private void reloadOrderTfex()
    {
        try
        {
            BackgroundTask task = new BackgroundTask();
            task.execute(closeListener, "");
        }
        catch (Exception e)
        {
            AppSession.logError("ReloadOrder", e);
        }
    }

    private void resizeSymbol(String symbol)
    {
        try {
            // Names longer than eight characters get a smaller font so they fit in the stop-series
            // control.
            if (symbol.length() > 8)
                derivativesPanel.getControl("stopseries").textSize = baseHeight - 4;
            else
                derivativesPanel.getControl("stopseries").textSize = baseHeight + 0.5f;
        } catch (Exception e) {
            AppSession.logError("ResizeSymbol", e);
        }
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainView.getContext());
        builder.setMessage(message).setCancelable(false).setNegativeButton("Ok", null).show();
    }

    private void setButtonEnable(boolean isEnabled)
    {
        // Grey marks the action buttons as disabled and white as enabled; only their colour
        // changes.
        int color = 0XFFCCCCCC;
        if (isEnabled)
            color = 0XFFFFFFFF;
        try {
            actionPanel.getControl("history").textColor = color;
            actionPanel.getControl("edit").textColor = color;
            actionPanel.getControl("dealinfo").textColor = color;
            actionPanel.getControl("cancel").textColor = color;

            invalidateRect(actionPanel.getBounds("history"));
            invalidateRect(actionPanel.getBounds("edit"));
            invalidateRect(actionPanel.getBounds("dealinfo"));
            invalidateRect(actionPanel.getBounds("cancel"));
        } catch (Exception e) {
            AppSession.logError("SetButtonEnable", e);
        }
    }

    /**
     * The message is handed to the warning task so the dialog is shown from the background-task
     * path rather than the caller's thread.
     */
    public void showWarningBoxAsync(String message)
    {
        try {
            BackgroundTask task = new BackgroundTask();
            task.execute(warningTask, message);
        } catch (Exception e) {
            AppSession.logError("ShowWarningBoxAsync", e);
        }
    }








    private boolean unusedFlag;
    private DataSet selectedDeal;





    @Override
    public void reset()
    {
        try
        {
            // Stays false until the end of reset, so handleOrder ignores feed messages while the
            // panels are being set up. It also stays false if setup throws.
            initialized = false;

            // Restores the order box type that clear() saved under the same key. It falls back to
            // "1" when nothing was saved.
            AppSession.orderFilterSymbol = AppSession.prefs.getString("LastOrdBoxType", "1");

            if (AppSession.isUserChanged)
            {
                if (!AppSession.pendingOrderSide.equals(""))
                    mainView.updateCurrentAccount(AppSession.pendingOrderSide);
                // Any side other than "B" or "S", including an empty one, is replaced by "B".
                orderRequest.side = AppSession.pendingOrderType.toUpperCase();

                if (orderRequest.side.equals(""))
                    orderRequest.side = "B";
                else if (!orderRequest.side.equals("B") && !orderRequest.side.equals("S"))
                    orderRequest.side = "B";

                // A blank pending quantity leaves the current filter market unchanged.
                if (!TextUtils.isEmpty(AppSession.pendingOrderQty.trim()))
                    AppSession.orderFilterMarket = AppSession.pendingOrderQty;

                // Cleared so the next reset takes the normal branch unless another user change is
                // flagged.
                AppSession.isUserChanged = false;
            }
            else
            {
                // Equity accounts start with type "1" and side "B". TFEX accounts start with type
                // "1" and position "L", and their credit value is refreshed as well.
                if (AppSession.isEntryAccount)
                {
                    applyTypeControls("1", "B");
                    refreshView();
                }
                else
                {
                    applyTfexControls("1", "L");
                    showEquityCreditValue();
                    refreshView();
                }
            }

            // Runs in both branches so the account-dependent panels match the current account.
            switchAccount();

            if (activity != null)
                setLoading(activity.intelliMenuOpen, activity.intelliMenuAction);

            initialized = true;

        }
        catch (Exception ex)
        {
            // Errors are only logged. Because initialized is still false, incoming messages stay
            // ignored.
            AppSession.logError("SendOrderViewTab.OnInit", ex);
        }


    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        try
        {
            // Panels are painted in this order, so later ones cover earlier ones. mmPanel,
            // splashPanel and actionPanel are painted last and stay on top.
            barPanel.draw(canvas, paint);
            averageTable.draw(canvas, paint);
            bidAskPanel.draw(canvas, paint);
            askTable.draw(canvas, paint);
            accountPanel.draw(canvas, paint);
            dataPanel.draw(canvas, paint);
            alertRequest.draw(canvas, paint);
            askRequest.draw(canvas, paint);
            depthRequest.draw(canvas, paint);
            bidView.draw(canvas, paint);
            askView.draw(canvas, paint);
            bidRequest.draw(canvas, paint);

            // Only the input panels of the current mode are painted.
            if (AppSession.isEntryAccount)
            {
                buttonPanel.draw(canvas, paint);
                dealsView.draw(canvas, paint);
                equityStatusView.draw(canvas, paint);
                closeListener2.draw(canvas, paint);
            }
            else
            {
                tfexPanel.draw(canvas, paint);
                derivativesPanel.draw(canvas, paint);
            }
            mmPanel.draw(canvas, paint);
            splashPanel.draw(canvas, paint);
            actionPanel.draw(canvas, paint);
        }
        catch (Exception ex)
        {
            AppSession.logError("OnRepaint", ex);
        }
    }


    @Override
    public void onMessage(String controlName, int action, String data)
    {
        try
        {
            // answer to the send confirmation
            if (action == 4)
            {
                if (controlName.equals("OK"))
                {
                    if (AppSession.isEntryAccount)
                    {
                        if (autoRefresh)
                            new BackgroundTask().execute(confirmCallback, "S");
                        else
                            new BackgroundTask().execute(modeListener, "");
                    }
                    else
                    {
                        if (autoRefresh)
                            new BackgroundTask().execute(cancelListener, "");
                        else
                            new BackgroundTask().execute(modeListener, "");
                    }
                }
                else
                {
                    // Any other answer cancels the send and turns both send buttons back on.
                    buttonPanel.getControl("btnSend").enabled = true;
                    tfexPanel.getControl("sendtfex").enabled = true;
                }

                // Returns after refreshing, so a confirmation answer is never treated as a field
                // edit below.
                refreshView();

                return;
            }

            // Action 7 re-applies the current account and skips the field handling.
            if (action == 7)
            {
                switchAccount();
                refreshView();
                return;
            }

            // A symbol change applies to both modes and returns early. It reloads credit once
            // without running the per-field switches.
            if (controlName.equals("stock"))
            {
                setNewSymbol(data);
                startReloadCredit();
                refreshView();
                return;
            }

            // MM fields update the MM volume but do not return. Processing continues into the mode
            // switches, and the refresh at the end still runs.
            if (AppSession.orderFilterSymbol.equals("MM"))
            {
                if (controlName.equals("mmprice"))
                {
                    mmPanel.getControl("mmprice").text = ValueFormatter.formatNumber(data);
                    calculateMmVolume();
                }
                else if (controlName.equals("mmstopprice") || controlName.equals("mmgiveup") || controlName.equals("mmsellpct"))
                {
                    mmPanel.getControl(controlName).text = data;
                    calculateMmVolume();
                }
            }

            if (AppSession.isEntryAccount)
            {
                if (AppSession.orderFilterSymbol.equals("3"))
                {
                    // Maps the T3 control name to a case. Names not listed stay at -1 and match no
                    // case.
                    int typeT3 = -1;

                    switch (controlName)
                    {
                        case "t3volume":
                            typeT3 = 0;
                            break;
                        case "t3price":
                            typeT3 = 1;
                            break;
                        case "t3sellvalidate":
                            typeT3 = 2;
                            break;
                        case "t3budget":
                            typeT3 = 3;
                            break;
                        case "t3sellpct":
                            typeT3 = 4;
                            break;
                    }

                    switch (typeT3)
                    {
                        case 0:
                            closeListener2.getControl("t3volume").text = ValueFormatter.formatDecimal(data, true, "0");
                            break;
                        case 1:
                            // The T3 price and the sell-validate fields exclude each other.
                            // Setting one clears the other, and only price, budget and percent
                            // edits recompute the volume.
                            closeListener2.getControl(controlName).text = ValueFormatter.formatNumber(data);
                            closeListener2.getControl("t3sellvalidate").text = "";
                            calculateT3Volume();
                            break;
                        case 2:
                            closeListener2.getControl(controlName).text = data;
                            closeListener2.getControl("t3price").text = "";
                            break;
                        case 3:
                        case 4:
                            closeListener2.getControl(controlName).text = ValueFormatter.formatNumber(data);
                            calculateT3Volume();
                            break;
                    }
                }

                switch (controlName)
                {
                    case "volume":
                        dealsView.getControl("volume").text = ValueFormatter.formatAmount(data, true);
                        dealsView.getControl("pubvol").text = ValueFormatter.formatAmount(data, true);
                        break;
                    case "price":
                        dealsView.getControl("pricecond").text = "";
                        dealsView.getControl("price").text = ValueFormatter.formatNumber(data);

                        dealsView.getControl("condition").enabled = true;
                        dealsView.getControl("pubvol").enabled = true;
                        break;
                    case "pubvol":
                        dealsView.getControl("pubvol").text = ValueFormatter.formatAmount(data, true);
                        break;
                    case "condition":
                        dealsView.getControl("condition").text = ValueFormatter.formatAmount(data, true);
                        // For IOC or FOK the displayed volume is forced to the full volume and
                        // locked, and any price condition is cleared.
                        if (data.equals("IOC") || data.equals("FOK"))
                        {
                            dealsView.getControl("pricecond").text = "";
                            dealsView.getControl("pubvol").text = dealsView.getControl("volume").text;
                            dealsView.getControl("pubvol").enabled = false;
                        }
                        else
                        {
                            dealsView.getControl("pubvol").enabled = true;
                        }
                        break;
                    case "pricecond":
                        dealsView.getControl("pricecond").text = ValueFormatter.formatAmount(data, true);
                        // Market-style price conditions drop the typed price, force validity to
                        // "DAY" and lock the displayed volume to the full volume.
                        if (data.equals("ATO") || data.equals("ATC") || data.equals("MP") || data.equals("MO") || data.equals("ML"))
                        {
                            dealsView.getControl("price").text = "";
                            dealsView.getControl("condition").text = "DAY";
                            dealsView.getControl("pubvol").text = dealsView.getControl("volume").text;
                            dealsView.getControl("pubvol").enabled = false;
                        }
                        else
                        {
                            dealsView.getControl("price").enabled = true;
                            dealsView.getControl("pubvol").enabled = true;
                        }
                        break;
                    case "depositasp":
                        dealsView.getControl("depositasp").text = data;
                        showEquityCreditValue();
                        break;
                    case "pin":
                        // The PIN is kept in the session. The field only shows a mask.
                        AppSession.setPinCode(data);
                        buttonPanel.getControl("pin").text = "*****";
                        break;
                    case "volume2":
                        equityStatusView.getControl("volume2").text = ValueFormatter.formatAmount(data, true);
                        break;
                    case "price2":
                        equityStatusView.getControl("pricecond2").text = "";
                        equityStatusView.getControl("price2").text = ValueFormatter.formatNumber(data);
                        break;
                    case "pricecond2":
                        equityStatusView.getControl("pricecond2").text = ValueFormatter.formatAmount(data, true);
                        // For the second order, market-style conditions clear the price. Other
                        // conditions re-enable the price field.
                        if (data.equals("ATO") || data.equals("ATC") || data.equals("MP") || data.equals("MO") || data.equals("ML"))
                        {
                            equityStatusView.getControl("price2").text = "";
                        }
                        else
                        {
                            equityStatusView.getControl("price2").enabled = true;
                        }
                        break;
                    case "status":
                        actionPanel.setText(controlName, data);
                        // Only the status area is invalidated before the order list is reloaded
                        // for the new status.
                        invalidateRect(actionPanel.getBounds(controlName));
                        reloadOrder();
                        break;
                }
            }
            else
            {
                switch (controlName)
                {
                    case "volumetfex":
                        derivativesPanel.getControl("volumetfex").text = ValueFormatter.formatAmount(data, true);
                        derivativesPanel.getControl("pubvoltfex").text = ValueFormatter.formatAmount(data, true);
                        break;
                    case "pubvoltfex":
                        derivativesPanel.getControl("pubvoltfex").text = ValueFormatter.formatAmount(data, true);
                        break;
                    case "pricetfex":
                        // An empty TFEX price is ignored. A price that formats to "" is shown as
                        // "0", and entering a price switches the type to "Limit".
                        if (!data.equals(""))
                        {
                            derivativesPanel.getControl("pricetfex").text = ValueFormatter.formatNumber(data);
                            if (derivativesPanel.getControl("pricetfex").text.equals(""))
                            {
                                derivativesPanel.getControl("pricetfex").text = "0";
                            }
                            derivativesPanel.getControl("type").text = "Limit";
                        }
                        break;
                    case "type":
                        derivativesPanel.getControl("type").text = data;
                        // The type is compared case-insensitively. These types clear the typed
                        // price and reset validity to "DAY".
                        if (data.toLowerCase().equals("limit") || data.toLowerCase().equals("mp") || data.toLowerCase().equals("mo") || data.toLowerCase().equals("ml"))
                        {
                            derivativesPanel.getControl("pricetfex").text = "";
                            derivativesPanel.getControl("validity").text = "DAY";
                        }
                        break;
                    case "validity":
                        derivativesPanel.getControl("validity").text = data;
                        break;
                    case "stopcond":
                        derivativesPanel.getControl("stopcond").text = data;
                        break;
                    case "stopseries":
                        // The stop series is resized before it is stored in the field.
                        resizeSymbol(data);
                        derivativesPanel.getControl("stopseries").text = data;
                        break;
                    case "stopprice":
                        derivativesPanel.getControl("stopprice").text = ValueFormatter.formatNumber(data);
                        break;
                    case "pintfex":
                        AppSession.setPinCode(data);
                        tfexPanel.getControl("pintfex").text = "*****";

                        break;
                    case "status":
                        actionPanel.setText(controlName, data);
                        invalidateRect(actionPanel.getBounds(controlName));
                        // TFEX status changes reload the TFEX order list rather than the equity
                        // one.
                        reloadOrderTfex();
                        break;
                }
            }

            // Every field edit ends with a refresh. The early-return paths above refresh on their
            // own.
            refreshView();
        }
        catch (Exception ex)
        {
            AppSession.logError("SendOrder.ReceiveSymbol", ex);
        }

    }

    @Override
    public void clear()
    {
        try
        {
            initialized = false;

            // Saves the order box type so the next reset can restore it.
            SharedPreferences.Editor editor = AppSession.prefs.edit();
            editor.putString("LastOrdBoxType", AppSession.orderFilterSymbol);
            editor.apply();


            // The equity input panels and mmPanel are disposed only in equity mode.
            if (AppSession.isEntryAccount)
            {
                buttonPanel.dispose();
                dealsView.dispose();
                equityStatusView.dispose();
                closeListener2.dispose();
                mmPanel.dispose();
            }

            averageTable.release();
            bidAskPanel.destroy();
            askTable.release();
            dataPanel.release();
            alertRequest.destroy();
            askRequest.destroy();
            bidView.release();
            bidRequest.destroy();
            accountPanel.destroy();
            depthRequest.destroy();
            barPanel.dispose();
            splashPanel.dispose();

            actionPanel.dispose();
            derivativesPanel.dispose();

            // References are dropped after release. Any later draw then throws, and the exception
            // is caught and logged there.
            averageTable = null;
            bidAskPanel = null;
            askTable = null;
            dataPanel = null;
            alertRequest = null;
            askRequest = null;
            bidView = null;
            bidRequest = null;
            accountPanel = null;
            depthRequest = null;
            barPanel = null;
            splashPanel = null;

            actionPanel = null;
            derivativesPanel = null;

            if (accountNames != null)
            {
                accountNames.clear();
                accountNames = null;
            }

            if (fieldNames != null)
            {
                fieldNames.clear();
                fieldNames = null;
            }

            if (columnNames != null)
            {
                columnNames.clear();
                columnNames = null;
            }

            if (fifthKeys != null)
            {
                fifthKeys.clear();
                fifthKeys = null;
            }

            if (depositTypes != null)
            {
                depositTypes.clear();
                depositTypes = null;
            }

            series = null;
            altQuote = null;

            if (accountPanel2 != null)
            {
                accountPanel2.clearRecords();
                accountPanel2 = null;
            }

            if (selectedDeal != null)
            {
                selectedDeal.clearRecords();
                selectedDeal = null;
            }

            if (depthHolder != null)
            {
                depthHolder.clearRecords();
                depthHolder = null;
            }

            chartRequest = null;
            bounds = null;

            orderRequest = null;

            // Each bitmap is recycled once and then nulled, so running clear again skips it.
            if (bitmapOne != null)
            {
                bitmapOne.recycle();
                bitmapOne = null;
            }

            if (bitmapDown != null)
            {
                bitmapDown.recycle();
                bitmapDown = null;
            }

            if (bitmapFlat != null)
            {
                bitmapFlat.recycle();
                bitmapFlat = null;
            }

            if (backgroundBitmap != null)
            {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }

            if (autoStopIcon != null)
            {
                autoStopIcon.recycle();
                autoStopIcon = null;
            }

        }
        catch (Exception ex)
        {
            AppSession.logError("SendOrderViewTabEx.OnExit.", ex);
        }
    }

    @Override
    public void handleOrder(Message m, OrderBook.Order r)
    {
        try
        {
            // This handler serves the TFEX mode only.
            if (AppSession.isEntryAccount) return;

            // Messages that arrive before reset completes or while busy are dropped, not queued.
            if (!initialized || busy) return;

            // Without a selected series or order, only index updates ("IU") and order updates
            // ("#T9I") are handled. Everything else returns here.
            if (series == null || r == null)
            {
                if (m.getCode().equals("IU"))
                {
                    IuMessage updateMessage = (IuMessage) m;

                    // The basis is shown only for the index that matches series.underlyingId, and only
                    // when a market price exists. State 1 shows index minus filled price, for
                    // example 905.5 - 900 = 5.5. State 2 shows filled price minus index. Other
                    // states show market price minus index, and only when both are non-zero.
                    if (series != null && series.underlyingId == updateMessage.indexId)
                    {
                        if (series.state == 1 && series.lastPrice != 0.0)
                        {
                            dataPanel.getItem("basis").setText(ValueFormatter.formatNumber(updateMessage.indexValue - series.strikePrice));
                            dataPanel.getItem("basis").color = TradeHelper.compareTrend(updateMessage.indexValue - series.strikePrice, 0.0);
                        }
                        else if (series.state == 2 && series.lastPrice != 0.0)
                        {
                            dataPanel.getItem("basis").setText(ValueFormatter.formatNumber(series.strikePrice - updateMessage.indexValue));
                            dataPanel.getItem("basis").color = TradeHelper.compareTrend(series.strikePrice - updateMessage.indexValue, 0.0);
                        }
                        else if (series.state != 1 && series.state != 2)
                        {
                            if (series.lastPrice != 0.0 && updateMessage.indexValue != 0.0)
                            {
                                dataPanel.getItem("basis").setText(ValueFormatter.formatNumber(series.lastPrice - updateMessage.indexValue));
                                dataPanel.getItem("basis").color = TradeHelper.compareTrend(series.lastPrice - updateMessage.indexValue, 0.0);
                            }
                        }
                        invalidateRect(dataPanel.bounds);
                    }
                }
                else if (m.getCode().equals("#T9I"))
                {
                    OrderUpdateMessage tradeMessage = (OrderUpdateMessage) m;

                    // Updates for other accounts are ignored.
                    if (tradeMessage.account.trim().equals(AppSession.currentAccount))
                    {
                        final OrderRecord record = new OrderRecord();

                        record.orderNumber = tradeMessage.orderNumber;
                        record.side = tradeMessage.side;
                        record.series = tradeMessage.series;
                        record.volume = tradeMessage.volume;
                        record.position = tradeMessage.position;
                        record.price = ValueFormatter.formatNumber(tradeMessage.price);
                        record.matchedVolume = tradeMessage.matchedVolume;

                        // For the "EFIN" broker the deal time comes from altDealTime.
                        if (AppSession.brokerName.equals("EFIN"))
                        {
                            record.dealTime = tradeMessage.pubVolumeDisplay;
                        }
                        else
                        {
                            record.dealTime = tradeMessage.pubVolume;
                        }

                        record.dealBranch = ValueFormatter.toTwentyFourHour(tradeMessage.orderTime.trim());
                        record.quote = tradeMessage.quote;
                        record.status = tradeMessage.status;
                        record.dealText = tradeMessage.sendDate.trim();
                        record.condition = tradeMessage.orderType;

                        // Rows are keyed as "<orderNumber>_<dealText>", for example "1234_X".
                        int rowIndex = askRequest.indexOfRow("key", String.valueOf(record.orderNumber) + "_" + String.valueOf(record.dealText));

                        boolean markerRefresh;
                        // The table is touched only for an order already listed or for event codes
                        // "1I" and "2G". Nothing is updated while the trade type code is "3C".
                        if ((rowIndex > -1) || (tradeMessage.msgType.equals("1I") || tradeMessage.msgType.equals("2G")))
                        {
                            markerRefresh = true;
                        }
                        else
                        {
                            markerRefresh = false;
                        }

                        if (markerRefresh)
                        {
                            if (!AppSession.indexStore.tradeTypeCode.equals("3C"))
                            {
                                updateOrderTfex(rowIndex, record);
                                invalidateRect(askRequest.getBounds());
                                startReloadCredit();
                            }
                        }
                    }

                    return;
                }
                return;
            }

            switch (m.getCode())
            {
                case "TP":

                    TopPriceUpdate priceCellgroup = (TopPriceUpdate) m;

                    // Price messages for any series other than the selected filter market are
                    // ignored.
                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    updateTopPriceTfex(r.orderName, priceCellgroup.side, Double.toString(priceCellgroup.price1),
                            Double.toString(priceCellgroup.price2), Double.toString(priceCellgroup.price3),
                            Double.toString(priceCellgroup.price4), Double.toString(priceCellgroup.price5), priceCellgroup.volume1, priceCellgroup.volume2, priceCellgroup.volume3,
                            priceCellgroup.volume4, priceCellgroup.volume5, r);

                    invalidateRect(bidAskPanel.getBounds());

                    break;

                case "LS":

                    LastSaleMessage priceFeedsMessage = (LastSaleMessage) m;

                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    // When priceType is 20 the open price is also updated, keyed by tradeTypeCode
                    // when it is not "3C" and by alternateCode when it is.
                    if (priceFeedsMessage.priceType == 20)
                    {
                        if (!AppSession.indexStore.tradeTypeCode.equals("3C"))
                            updateOpenPriceTfex(AppSession.indexStore.tradeTypeCode, priceFeedsMessage.price, r);
                        else
                            updateOpenPriceTfex(AppSession.indexStore.alternateCode, priceFeedsMessage.price, r);
                    }

                    updateLastPrice(priceFeedsMessage.price);

                    updateTfexPriceInfo(priceFeedsMessage.high, priceFeedsMessage.low, r);

                    updateAllVolumeTFEX(priceFeedsMessage.accVolume, priceFeedsMessage.accValue, priceFeedsMessage.openVolume,
                            priceFeedsMessage.longVolume, priceFeedsMessage.shortVolume, priceFeedsMessage.basis, r);


                    updateLastSaleTickerTfex(priceFeedsMessage.price, priceFeedsMessage.getSide(), priceFeedsMessage.volume, priceFeedsMessage.tradeTime, -1, r);

                    invalidateRect(dataPanel.bounds);
                    invalidateRect(accountPanel.getBounds());
                    invalidateRect(averageTable.bounds);
                    break;

                case "PO":

                    ProjectedOpenMessage priceElement = (ProjectedOpenMessage) m;

                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    // As for LS: tradeTypeCode is used when the code is not "3C", and alternateCode
                    // when it is.
                    if (!AppSession.indexStore.tradeTypeCode.equals("3C"))
                    {
                        updateOpenPriceTfex(AppSession.indexStore.tradeTypeCode, priceElement.price, r);
                    }
                    else
                    {
                        updateOpenPriceTfex(AppSession.indexStore.alternateCode, priceElement.price, r);
                    }

                    invalidateRect(dataPanel.bounds);

                    break;


                case "SD":

                    RowSpec refRow = (RowSpec) m;

                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    // Only 8-character deal dates are shown. Anything else leaves the last trade
                    // date unchanged.
                    if (refRow.lastTradingDate.length() == 8)
                        dataPanel.getItem("lastTrade").setText(ValueFormatter.toDisplayDate(refRow.lastTradingDate));

                    invalidateRect(dataPanel.bounds);

                    break;


                case "CA8":

                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    Ca8Message pe = (Ca8Message) m;

                    // In trade mode 2 the settlement price is shown with its trend against
                    // r.prevSettlePrice. For status 4 or 5 it is also written straight into psettle's
                    // text without setText. In other modes only psettle is set.
                    if (AppSession.indexStore.tradeMode == 2)
                    {
                        dataPanel.getItem("settle").setText(ValueFormatter.formatNumber(pe.settlePrice, r.decimals));
                        dataPanel.getItem("settle").color = TradeHelper.compareTrend(pe.settlePrice, r.prevSettlePrice);

                        switch (r.status)
                        {
                            case 4:
                            case 5:
                                dataPanel.getItem("psettle").text = ValueFormatter.formatNumber(pe.settlePrice, r.decimals);
                                break;
                        }
                    }
                    else
                        dataPanel.getItem("psettle").setText(ValueFormatter.formatNumber(pe.settlePrice, r.decimals));

                    invalidateRect(dataPanel.bounds);

                    break;


            }
        }
        catch (Exception ex)
        {
            AppSession.logError("ReceiveMessageTFEX", ex);
        }
    }





    @Override
    //.........................................................................
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
        try {
            // Quote and order traffic is ignored entirely unless the session is an entry account,
            // even though onTouch and selectSide also serve the other account type.
            if (!AppSession.isEntryAccount) {
                return;
            }
            // Updates are dropped until the view is initialized and while updates are paused; the
            // panels used below can be null before initialization.
            if (!this.initialized || this.busy) {
                return;
            }

            switch (msg.getCode()) {
                case "TP":
                    // Depth volumes arrive in raw units and are scaled by quote.multiplier before
                    // display; the same scaling is applied to every volume in the "L+" branch, so
                    // a new volume field must be multiplied too or it will show in the wrong unit.
                    DepthUpdate depthMsg = (DepthUpdate) msg;            //cast price message
                    // Messages for any symbol reach this listener; only those whose quoteId
                    // matches the quote on screen update the view, and a null incoming or current
                    // quote skips the update.
                    if ((quote != null) && (this.altQuote != null) && (quote.quoteId == this.altQuote.quoteId)) {

                        this.updateTopPrice(depthMsg.side, depthMsg.price1, depthMsg.price2, depthMsg.price3, depthMsg.price4,
                                depthMsg.price5, depthMsg.volume1 * quote.lotSize, depthMsg.volume2 * quote.lotSize, depthMsg.volume3 * quote.lotSize,
                                depthMsg.volume4 * quote.lotSize, depthMsg.volume5 * quote.lotSize, quote);

                        this.invalidateRect(this.bidAskPanel.getBounds());
                    }
                    break;

                case "L+":
                    DealMessage dealMsg = (DealMessage) msg;
                    if ((quote != null) && (this.altQuote != null) && (quote.quoteId == this.altQuote.quoteId)) {
                        this.updateLastPrice(dealMsg.price);
                        this.updatePriceInfo(dealMsg.high, dealMsg.low, quote);
                        this.updateAllVolume(dealMsg.level, dealMsg.getAccVolume() * quote.lotSize, dealMsg.accValue,
                                dealMsg.openVolume * quote.lotSize, dealMsg.buyVolume * quote.lotSize, dealMsg.sellVolume * quote.lotSize, quote);

                        this.updateLastSaleTicker(dealMsg.price, dealMsg.side, dealMsg.volume * quote.lotSize,
                                dealMsg.tradeTime, -1, quote);

                        this.invalidateRect(this.averageTable.bounds);
                        this.invalidateRect(this.accountPanel.getBounds());
                        this.invalidateRect(this.bidAskPanel.getBounds());
                    }
                    break;

                case "PO":
                    if ((quote != null) && (this.altQuote != null) && (quote.quoteId == this.altQuote.quoteId)) {
                        final ProjectedPriceMessage projectedMessage = (ProjectedPriceMessage) msg;

                        // In trade mode "M" a projected price is shown as the projected close; in
                        // every other mode it feeds the open/projected-open field, which depends
                        // on the mode and its index.
                        if (AppSession.lastErrorMessage.equals("M")) {
                            this.updateProjectedClosePrice(projectedMessage.price);

                        } else {
                            this.updateOpenOrProjectOpenPrice(AppSession.lastErrorMessage, AppSession.tradeModeIndex, projectedMessage.price, quote);
                        }
                        // The "PO" branch shows the projected volume from the message, while the
                        // "OS" branch passes -1 to updateProjectedVolume.
                        this.updateProjectedVolume(projectedMessage.volume);
                        this.invalidateRect(this.askTable.bounds);
                    }
                    break;

                case "OS":
                    if ((quote != null) && (this.altQuote != null) && (quote.quoteId == this.altQuote.quoteId)) {
                        final OsMessage priceMessage = (OsMessage) msg;

                        this.updateOpenOrProjectOpenPrice(AppSession.lastErrorMessage, AppSession.tradeModeIndex, priceMessage.price, quote);

                        this.updateProjectedVolume(-1L);
                        this.invalidateRect(this.askTable.bounds);
                    }
                    break;

                case "0I":
                    OrderConfirmMessage newMsg = (OrderConfirmMessage) msg;
                    // Order events for other accounts return at once rather than break, so nothing
                    // after the switch runs for them.
                    if (!newMsg.account.equals(AppSession.currentAccount)) {
                        return;
                    }

                    // The empty check keeps an event with an empty clientRef from matching when no
                    // order is pending; the reference is cleared after the first match, so the
                    // success box appears only once per sent order.
                    if (!AppSession.isEntryAccount && !this.lastOrderRef.equals("") && this.lastOrderRef.equals(newMsg.clientRef)) {
                        this.lastOrderRef = "";
                        this.showWarningBoxAsync("Send successful, Order No. " + newMsg.orderNo);
                    }

                    OrderRecord newOrder = new OrderRecord();
                    newOrder.orderNumber = newMsg.orderNo;
                    newOrder.side = newMsg.side;
                    newOrder.stock = newMsg.symbol;
                    newOrder.volume = newMsg.volume;

                    newOrder.price = ValueFormatter.formatNumber(newMsg.price).trim();
                    if (AppSession.isEntryAccount) {
                        // mark the price when the matched value differs from match price times match volume
                        if (newMsg.matchedValue != (newMsg.priceValue * newMsg.matchedVolume)) {
                            newOrder.price = "*" + newOrder.price;
                        }
                    }
                    newOrder.matchedVolume = newMsg.matchedVolume;
                    newOrder.dealTime = newMsg.pubVolume;
                    newOrder.dealBranch = ValueFormatter.toTwentyFourHour(newMsg.orderTime.trim());
                    newOrder.dealAccount = newMsg.account;
                    newOrder.quote = newMsg.quote;

                    newOrder.status = newMsg.status.trim();
                    newOrder.approval = newMsg.approval;
                    newOrder.dealText = newMsg.sendDate.trim();

                    // Rows are keyed by order number and order reference joined by "_", for
                    // example order 123 with reference "A1" is "123_A1"; the reference is trimmed
                    // first so the key matches the stored one.
                    int recordIndex = this.alertRequest.indexOfRow("key", newOrder.orderNumber + "_" + newOrder.dealText);
                    // An event of type "1I" is applied even if no row matches, in which case
                    // recordIndex stays -1 and updateOrder gets that index.
                    boolean hasRecord = (recordIndex > -1) || newMsg.msgType.trim().equals("1I");

                    if (hasRecord) {
                        this.updateOrder(recordIndex, newOrder);
                        this.invalidateRect(this.alertRequest.getBounds());
                        // Credit is reloaded after each applied order change, since a fill or
                        // cancel can change the available credit.
                        this.startReloadCredit();
                    }
                    break;

                case "0B":
                    RawMessage replyMessage = (RawMessage) msg;
                    // Reply text is shown only for the current account and only in TFEX mode; in
                    // other modes this message has no visible effect.
                    if (replyMessage.fieldF.equals(AppSession.currentAccount)) {
                        if (!AppSession.isEntryAccount) {
                            this.showWarningBoxAsync(replyMessage.fieldG);
                        }
                    }
                    break;
            }
        } catch (Exception e1) {
            // Any failure while handling one message is logged and swallowed, so a bad message
            // cannot stop later messages from being processed.
            AppSession.logError("SendOrder.ReceiveMessage", e1);
        }
    }

    //.........................................................................
    @Override
    public void onTouch(View sender, MotionEvent event) {
        try {
            // Touch events are passed to every panel in turn; the splash, summary, execution and
            // main panels always get them, the rest depend on the account type, matching which
            // panels that mode shows.
            this.splashPanel.onTouch(event);
            this.accountPanel.onTouchEvent(event);
            this.actionPanel.onTouch(event);
            this.mmPanel.onTouch(event);

            if (AppSession.isEntryAccount) {
                this.buttonPanel.onTouch(event);
                this.dealsView.onTouch(event);
                this.equityStatusView.onTouch(event);
                this.closeListener2.onTouch(event);
                this.askTable.onTouch(event);
                this.alertRequest.onTouchEvent(event);
                this.bidRequest.onTouchEvent(event);
                this.depthRequest.onTouchEvent(event);
            } else {
                this.tfexPanel.onTouch(event);
                this.derivativesPanel.onTouch(event);
                this.dataPanel.onTouch(event);
                this.askRequest.onTouchEvent(event);
            }
        } catch (Exception e1) {
            AppSession.logError("onTouch", e1);
        }
    }

    /**
     * Selecting a side simulates a press on the buy or sell control of the panel for the current
     * account type; sides other than "B" or "S", or select set to false, do nothing.
     */
    public void setLoading(boolean select, String side) {
        if (select) {
            if (AppSession.isEntryAccount) {
                if (side.equals("B")) {
                    this.buttonListener.onSelected(this.buttonPanel.getControl("btnBuy"));
                } else if (side.equals("S")) {
                    this.buttonListener.onSelected(this.buttonPanel.getControl("btnSell"));
                }
            } else {
                if (side.equals("B")) {
                    this.buttonListener.onSelected(this.tfexPanel.getControl("buytfex"));
                } else if (side.equals("S")) {
                    this.buttonListener.onSelected(this.tfexPanel.getControl("selltfex"));
                }
            }
        }
    }

    public void setEditOrder(long orderNo, int orderType, long volume, String symbol, long publicVolume, String trustType, String price) {
        try {
            // Only order type 8 starts an edit; other types are ignored without notice.
            if (orderType == 8) {
                this.editOrderNo = orderNo;
                this.editSymbol = symbol.toUpperCase();
                this.editVolume = volume;
                this.editPubVolume = publicVolume;
                // trustType must be an integer string; a non-number throws, which is logged
                // and leaves the edit unsent, though the fields set above keep their new values.
                this.editTrustType = Integer.parseInt(trustType);
                this.editPrice = price;

                // The edit is sent in the background from the fields stored above, so they must be
                // fully set before execute is called.
                new BackgroundTask().execute(this.dealListener, "");
            }
        } catch (Exception e1) {
            AppSession.logError("ReceiveSymbolEditOrder", e1);
        }
    }

    //-----------------------------------------------------------------------------
    private void updateLoading(boolean loading) {
    }

    //================================================================================================
    private class ViewEditHistoryTask implements BackgroundWork<Boolean> {
        //-------------------------------------------------------------------------------------------
        @Override
        public Boolean doInBackground(Object... arguments) {
            try {
                setSplashVisible(true);
                String returnString = AppSession.orderServerApi.getEditOrderHistory(
                        customerCode,
                        editOrderNumber,
                        currentSymbol,
                        accountText);

                if ((returnString != null) && !returnString.equals("")) {
                    // The DataSet is created on first use and then reused, cleared before each
                    // parse so old rows never mix with the new reply.
                    if (depthHolder == null) {
                        depthHolder = new DataSet();
                    } else {
                        depthHolder.clearRecords();
                    }
                    DataSetParser.parseDataSet(returnString, depthHolder);
                    return true;
                }
            } catch (Exception e1) {
                AppSession.logError("ViewEditOrderHistoryListener.doWork", e1);
            }
            return false;
        }
        //-------------------------------------------------------------------------------------------
        @Override
        @SuppressLint("SimpleDateFormat")
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    loadEditHistoryToControl();
                    // Records are cleared after showing the history, so the data only lasts for
                    // the display call.
                    depthHolder.clearRecords();
                }
                // The loading state is turned off on every completed result, whether or not
                // history was shown.
                setSplashVisible(false);
            } catch (Exception e1) {
                AppSession.logError("ViewEditOrderHistoryListener.doWorkCompleted", e1);
            }
        }
    }

    //================================================================================================
    private class SendEditOrderTask implements BackgroundWork<Boolean> {
        //-------------------------------------------------------------------------------------------
        @Override
        public Boolean doInBackground(Object... arguments) {
            try {
                // The message is reset first so text from an earlier edit is never shown for this
                // one.
                editMessage = "";
                String returnString =
                        AppSession.orderServerApi.sendEditOrder(
                        AppSession.guid,
                        AppSession.getSessionId(),
                        editOrderNo,
                        editPrice,
                        editVolume,
                        editSymbol,
                        AppSession.currentAccount,
                        editPubVolume,
                        editTrustType,
                        AppSession.savedPinCode,
                        AppSession.getAndroidId(),
                        AppSession.deviceId);

                if (dealData == null) {
                    dealData = new DataSet();
                } else {
                    dealData.clearRecords();
                }

                if ((returnString != null) && !returnString.equals("")) {
                    DataSetParser.parseDataSet(returnString, dealData);
                    // A "TAB" record with a negative code fails at once with its message; a zero
                    // or positive code goes on to the mode-specific check below.
                    if (dealData.containsRecord("TAB") && (dealData.getRecord("TAB").getRows().size() > 0)) {
                        ValueIndex tabRow = dealData.getRecord("TAB").getRow(0);
                        int code = ValueFormatter.toInt(tabRow.lookup("code").toString().trim());
                        editMessage = tabRow.lookup("message").toString().trim();
                        if (code < 0) {
                            return false;
                        }
                    }
                    if (!AppSession.isEntryAccount) {
                        if (dealData.containsRecord("Results") && (dealData.getRecord("Results").getRows().size() > 0)) {
                            int code = ValueFormatter.toInt(dealData.getRecord("Results").getRow(0).lookup("code").toString());
                            editMessage = dealData.getRecord("Results").getRow(0).lookup("message").toString().trim();
                            // In TFEX mode only a "Results" code of exactly 0 counts as success.
                            return code == 0;
                        }

                    } else {
                        if (dealData.containsRecord("TABLE") && (dealData.getRecord("TABLE").getRows().size() > 0)) {

                            // In other modes "Y" in the first column of "TABLE" means success;
                            // anything else fails.
                            if (dealData.getRecord("TABLE").getRow(0).lookup("Column1").toString().toUpperCase().trim().equals("Y")) {
                                return true;
                            }

                            // On failure the first value of every record that is not "N" becomes
                            // the message, so the last such record wins.
                            for (DataRecord obj : dealData.getItems().values()) {
                                if (obj.getRows().size() > 0) {
                                    if (!obj.getRow(0).getAt(0).toString().trim().equals("N")) {
                                        editMessage = obj.getRow(0).getAt(0).toString().trim();
                                    }
                                }
                            }
                            return false;
                        }
                    }
                }
            } catch (Exception e1) {
                AppSession.logError("SendEditrOrderListener.doWork", e1);
            }
            // An empty or unmatched reply, or an exception, ends here with the message cleared, so
            // the dialog falls back to the generic failure text.
            editMessage = "";
            return false;
        }
        //-------------------------------------------------------------------------------------------
        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    showWarningBoxAsync("Send Edit Order successful , Order Number is " + editOrderNo);
                    dealData.clearRecords();
                } else {
                    // A failure with no server text gets a generic message that still names the
                    // order number.
                    if (editMessage.equals("")) {
                        editMessage = "Failed to Edit Order , Order Number is " + editOrderNo;
                    }
                    showWarningBoxAsync(editMessage);
                }
            } catch (Exception e1) {
                AppSession.logError("SendEditrOrderListener.doWorkCompleted", e1);
            }
        }
    }

    //.........................................................................
    private class DoSendAutoTradeTask implements BackgroundWork<String> {
        private String resultText = "";
        private boolean isSuccess = false;
        private String pinMessage = "";

        @Override
        public String doInBackground(Object... arguments) {
            String orderNo = String.valueOf(arguments[0]);
            try {
                this.isSuccess = false;
                // The sending state is switched off when the result comes back, whatever it is.
                setSendingState(true, "Send Auto Stop Loss...");
                this.resultText = AppSession.orderServerApi.sendOrder(orderNo);
                this.isSuccess = true;
            } catch (Exception e1) {
                this.isSuccess = false;
                // On an exception the exception text becomes the result text, so the failure
                // status shows it.
                this.resultText = e1.getMessage();
            }
            return orderNo;
        }

        @Override
        public void onResult(String orderNo) {
            try {
                setSendingState(false, "");
                if (!this.isSuccess) {
                    postStatus("Auto Stop Loss fail : " + this.resultText);
                } else if (!AppSession.isPinVerified) {
                    AppSession.pinRetryCount++;
                    postStatus(this.pinMessage);
                } else {
                    if (this.resultText.trim().equals("")) {
                        postStatus("Request fail , return empty!!!");

                    } else {
                        DataSet newDataSet = new DataSet();

                        DataSetParser.parseDataSet(this.resultText, newDataSet);
                        if (newDataSet.containsRecord("Results") && (newDataSet.getRecord("Results").getRows().size() > 0)) {

                            // Only a "Results" message of exactly "ok" counts as success; a reply
                            // without "Results" posts nothing.
                            if (newDataSet.getRecord("Results").getRow(0).lookup("message").toString().equals("ok")) {
                                postStatus("Auto Stop Loss command successfull.");
                            } else {
                                postStatus("Auto Stop Loss fail : \n" + newDataSet.getRecord("Results").getRow(0).lookup("message").toString());
                            }
                        }
                        newDataSet.clearRecords();
                    }
                    setSendingState(false, "");
                }
            } catch (Exception e1) {
                AppSession.logError("DoSendAutoTradeListener.doWorkCompleted", e1);
            }
        }
    }

    //.........................................................................
    private class CancelOrderTask implements BackgroundWork<Boolean> {
        private String resultText = "";
        private boolean isSuccess = false;
        private String pinMessage = "";
        //-------------------------------------------------------------------------------------------
        private void showCancelSplash(boolean visible, String message) {
            try {
                splashPanel.getControl("splashCancel").visible = visible;
                splashPanel.setText("splashCancel", message);
                invalidateRect(alertRequest.getBounds());
            } catch (Exception e1) {
                AppSession.logError("showCancelOrderSplash", e1);
            }
        }
        //-------------------------------------------------------------------------------------------
        @Override
        public Boolean doInBackground(Object... args) {
            try {
                // Accounts not allowed to enter orders are refused before any PIN check or request
                // is made.
                if (!AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
                    this.resultText = AppSession.currentAccount + " is not allowed to long / short.";
                    this.isSuccess = false;

                } else {
                    if (AppSession.isEntryAccount) {
                        this.showCancelSplash(true, "Send Cancel #" + lastRefreshMillis + "...");
                        // checkPinCode sets AppSession.isPinVerified, which decides both whether
                        // the request is sent and how onResult reports.
                        this.pinMessage = AppSession.checkPinCode();
                        if (AppSession.isPinVerified) {
                            String account = AppSession.currentAccount;

                            // A "Y" flag routes to the pending-order cancel, which needs the order
                            // time without colons, for example "10:15:30" becomes "101530".
                            if (equityFlag.equals("Y")) {
                                this.resultText = AppSession.orderServerApi
                                        .cancelPendingOrder(lastMessage,
                                            marketText.replace(":", ""),
                                            lastRefreshMillis,
                                            AppSession.savedPinCode,
                                            AppSession.guid);
                            } else {
                                this.resultText = AppSession.orderServerApi
                                        .cancelOrder(lastMessage,
                                            lastRefreshMillis,
                                            account,
                                            AppSession.getSessionId(),
                                            AppSession.guid,
                                            AppSession.savedPinCode,
                                            AppSession.deviceId,
                                            AppSession.getAndroidId());
                            }
                            this.isSuccess = true;
                        }   // isPinVerified
                    } else {
                        this.showCancelSplash(true, "Send Cancel #" + lastRefreshMillis + "...");
                        this.pinMessage = AppSession.checkPinCode();
                        if (AppSession.isPinVerified) {
                            this.resultText = AppSession.secondFactorState
                                    .cancelOrder(lastRefreshMillis,
                                            AppSession.currentAccount,
                                            lastMessage,
                                            AppSession.savedPinCode,
                                            AppSession.guid,
                                            AppSession.getAndroidId(),
                                            AppSession.getSessionId(),
                                            AppSession.deviceId);
                            this.isSuccess = true;
                        }   // isPinVerified
                    }
                }
            } catch (Exception e1) {
                this.resultText = e1.getMessage();
                this.isSuccess = false;
            }
            // Always returns true; the real outcome is carried in isSuccess and resultText.
            return true;
        }
        //-------------------------------------------------------------------------------------------
        @Override
        public void onResult(Boolean result) {
            // An unverified PIN counts one more retry and shows the PIN message in place of any
            // cancel result.
            if (!AppSession.isPinVerified) {
                AppSession.pinRetryCount++;
                postStatus(this.pinMessage);
            } else {
                if (this.isSuccess) {
                    if (AppSession.isEntryAccount) {
                        // The server can answer with the plain text "INVALID_SESSION_KEY" in place
                        // of a DataSet, in any letter case.
                        if (this.resultText.toUpperCase().equals("INVALID_SESSION_KEY")) {
                            postStatus("Invalid session key!!!");
                        } else {
                            DataSet newDataSet = new DataSet();

                            DataSetParser.parseDataSet(this.resultText, newDataSet);
                            if (equityFlag.equals("Y")) {
                                if (newDataSet.containsRecord("Results") && (newDataSet.getRecord("Results").getRows().size() > 0)) {
                                    // Any code of 0 or more counts as a successful cancel;
                                    // negative codes show the server message.
                                    if (ValueFormatter.toLong(newDataSet.getRecord("Results").getRow(0).lookup("code").toString()) > -1L) {
                                        postStatus("Cancel Order #" + lastRefreshMillis + " successful.");
                                    } else {
                                        postStatus(newDataSet.getRecord("Results").getRow(0).lookup("message").toString());
                                    }
                                } else {
                                    postStatus("Unknow error");
                                }
                            } else {
                                if (newDataSet.containsRecord("Results") && (newDataSet.getRecord("Results").getRows().size() > 0)) {
                                    if (ValueFormatter.toLong(newDataSet.getRecord("Results").getRow(0).lookup("code").toString()) > -1L) {
                                        postStatus("Cancel Order #" + lastRefreshMillis + " successful.");
                                    } else {
                                        postStatus(newDataSet.getRecord("Results").getRow(0).lookup("message").toString());
                                    }
                                } else {
                                    postStatus("Unknow error");
                                }
                            }
                            newDataSet.clearRecords();
                        }
                    } else {
                        if (this.resultText.toUpperCase().equals("INVALID_SESSION_KEY")) {
                            postStatus("Invalid session key!!!");
                        } else {
                            DataSet newDataSet = new DataSet();

                            DataSetParser.parseDataSet(this.resultText, newDataSet);
                            if (newDataSet.containsRecord("Results") && (newDataSet.getRecord("Results").getRows().size() > 0)) {
                                if (ValueFormatter.toLong(newDataSet.getRecord("Results").getRow(0).lookup("code").toString()) > -1L) {
                                    postStatus("Cancel Order #" + lastRefreshMillis + " successful.");
                                } else {
                                    postStatus(newDataSet.getRecord("Results").getRow(0).lookup("message").toString());
                                }
                            } else {
                                postStatus("Unknow error");
                            }
                            newDataSet.clearRecords();
                        }
                    }
                } else {
                    postStatus(this.resultText);
                }
            }
            // The cancel splash is hidden on every path, including PIN failure, once the result is
            // handled.
            this.showCancelSplash(false, "");
        }
    }

    //.........................................................................
    private class ViewDealsTfexTask implements BackgroundWork<Boolean> {
        //-------------------------------------------------------------------------------------------
        @Override
        public Boolean doInBackground(Object... arguments) {
            try {
                String returnString =
                        AppSession.secondFactorState
                                .getDealInfo(dealNo,
                                        1,
                                        50,
                                        0,
                                        orderKey,
                                        dealCode);

                AppSession.logDebug("ViewDealInfoTFEX = " + returnString);
                AppSession.logDebug("ViewDealInfoTFEX._orderNoDealInfo = " + dealNo);
                AppSession.logDebug("ViewDealInfoTFEX._ordType = " + orderKey);
                AppSession.logDebug("ViewDealInfoTFEX._sendDateDealInfo = " + dealCode);

                if ((returnString != null) && !returnString.equals("")) {
                    // The shared execution DataSet is created once, then cleared before each parse
                    // so deals from an earlier order are not kept.
                    if (accountPanel2 == null) {
                        accountPanel2 = new DataSet();
                    } else {
                        accountPanel2.clearRecords();
                    }
                    DataSetParser.parseDataSet(returnString, accountPanel2);
                    return true;
                }
            } catch (Exception e1) {
                AppSession.logError("ViewDealsTFEXListener.doWork", e1);
            }
            return false;
        }
        //-------------------------------------------------------------------------------------------
        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    showTfexOrderInfo();
                    // Records are cleared once shown, so the data only lasts for the display call.
                    accountPanel2.clearRecords();
                }

                // Both deal views are redrawn even when loading failed.
                invalidateRect(askView.bounds);
                invalidateRect(bidRequest.getBounds());
            } catch (Exception e1) {
                AppSession.logError("ViewDealsTFEXListener.doWorkCompleted", e1);
            }
        }
    }




  private DataSet stockInfo = null;








  private class SendEquityTask implements BackgroundWork<String> {
    private String response = "";
    private boolean success = false;
    private String pinCode = "";

    /**
     * Runs the verify ("V") or send ("S") request off the UI thread. It returns the same type code
     * so the completion step knows which branch to take. Any other code skips both requests and
     * still counts as success.
     */
    @Override
    public String doInBackground(Object... params) {
      String _sendType = String.valueOf(params[0]);
      try {
        if (_sendType.equals("V")) {
          setSendingState(true, "Verify ...");
          if (AppSession.isDerivativeAccount) {
            response = AppSession.accountServerApi.verifyOrder(orderRequest.symbol, orderRequest.side, orderRequest.volume, orderRequest.price, orderRequest.icebergVolume, orderRequest.account2);
          }
          else {
            response = AppSession.accountServerApi.verifyStockOrder(orderRequest.symbol, orderRequest.side, orderRequest.volume, orderRequest.price, AppSession.currentAccount);
          }
        }
        else if (_sendType.equals("S")) {
          setSendingState(true, "Sending ...");
          // The PIN check runs before every send. If it fails, no order is sent, and the message
          // it returned is shown when the task completes.
          pinCode = AppSession.checkPinCode();
          if (AppSession.isPinVerified) {
            response = AppSession.accountServerApi.sendStockOrder(orderRequest.symbol, orderRequest.side, orderRequest.volume, orderRequest.price, orderRequest.icebergVolume, orderRequest.account2,orderRequest.decimals,orderRequest.account);
            AppSession.saveFunctionAccess(getBuyTypeTag());
          }
        }
        // The send button is disabled after both verify and send. It is enabled again only when
        // the warning dialog is dismissed.
        buttonPanel.getControl("btnSend").enabled = false;
        invalidateRect(buttonPanel.getBounds("btnSend"));
        // Success only means no exception was thrown. A failed PIN check still sets it, and the
        // completion step looks at the PIN state separately.
        success = true;
      }
      catch (Exception ex) {
        success = false;
        response = ex.getMessage();
      }
      return _sendType;
    }

    @Override
    public void onResult(String _sendType) {
      StringBuilder orderInfo;
      DataSet orderResult;
      String statusMessage;
      int verifyResult;
      long orderNo;
      try {
        if (!success) {
          postStatus("Fail::" + response);
          setSendingState(false, "");
          return;
        }
        else {
          if (_sendType.equals("V")) {
            orderResult = new DataSet();
            DataSetParser.parseDataSet(response, orderResult);
            // A verify response without a "verify_result" record, or with an empty one, shows
            // nothing and leaves the form as it is.
            if ((orderResult.containsRecord("verify_result")) && (orderResult.getRecord("verify_result").getRows().size() > 0)) {
              verifyResult = ValueFormatter.toInt(orderResult.getRecord("verify_result").getRow(0).lookup("result_code"));
              statusMessage = orderResult.getRecord("verify_result").getRow(0).lookup("result_message").toString();
              // Only result code 1 leads to the confirmation dialog. Any other code just shows the
              // server's message.
              if (verifyResult == 1) {
                orderInfo = new StringBuilder();
                switch (orderRequest.side) {
                  case "B":
                    orderInfo.append("Buy");
                    break;
                  case "S":
                    orderInfo.append("Sell");
                    break;
                  case "C":
                    orderInfo.append("Cover short sell");
                    break;
                  case "H":
                    orderInfo.append("Short sell");
                    break;
                }
                orderInfo.append(" ").append(orderRequest.symbol);
                // A decimals value of 2 marks the order as NVDR in the confirmation text.
                if (orderRequest.decimals == 2) orderInfo.append(" [Nvdr]");
                // Account "D" is labelled Deposit and "C" is labelled Collateral. Any other value
                // adds no label.
                if (orderRequest.account.equals("D")) orderInfo.append("[Deposit]");
                else if (orderRequest.account.equals("C")) orderInfo.append("[Collateral]");
                orderInfo.append(" ");
                orderInfo.append(",Volume ").append(ValueFormatter.formatAmount(orderRequest.volume, true));
                orderInfo.append(", Price ").append(orderRequest.price);
                orderInfo.append(", Account ").append(AppSession.currentAccount);
                // The shown value comes from volume, price and side, using the alternate quote.
                orderInfo.append("\nValue ").append(calculateValue(orderRequest.volume, orderRequest.price, orderRequest.side, altQuote));
                orderInfo.append("\n").append(statusMessage);
                mainView.showConfirmDialogAsync(orderInfo.toString());
              }
              else postStatus(statusMessage);
              orderResult.clearRecords();
            }
          }
          else if (_sendType.equals("S")) {
            if (!AppSession.isPinVerified) {
              // Every failed PIN check raises the shared retry counter.
              AppSession.pinRetryCount++;
              postStatus(pinCode);
            }
            else {
              // A blank reply and an invalid-session reply are reported before any parsing is
              // tried.
              if (response.trim().equals("")) postStatus("Request fail , return empty!!!");
              else {
                if (response.trim().toUpperCase().equals("INVALID_SESSION_KEY")) postStatus("Invalid session key!!!");
                else {
                  orderResult = new DataSet();
                  DataSetParser.parseDataSet(response, orderResult);
                  if ((orderResult.containsRecord("Results")) && (orderResult.getRecord("Results").getRows().size() > 0)) {
                    orderNo = ValueFormatter.toLong(orderResult.getRecord("Results").getRow(0).lookup("code"));
                    statusMessage = orderResult.getRecord("Results").getRow(0).lookup("message").toString();
                    // Only a positive order number counts as accepted. Zero or a negative number
                    // shows the server's message as a failure.
                    if (orderNo > 0) {
                      // place the follow-up market order for the auto trade
                      if (orderRequest.isMarket) {
                        // Picks the closing side for the follow-up market order: a buy ("B") is
                        // closed with "S" and a short sell ("H") with "C". Any other side,
                        // including "S" and "C", gives an empty side.
                        String locSide = !(orderRequest.side.equals("B")) ? (orderRequest.side.equals("H") ? "C" : "") : "S";
                        // Trade type 3 is used only when the closing side is "C". Every other
                        // closing side, including the empty one, gets 4.
                        int tradeType = locSide.equals("C") ? 3 : 4;
                        // Both price arguments are the stop price and the quantity is the original
                        // volume, so the follow-up order closes exactly what was just placed.
                        OrderDetail detail = new OrderDetail("MM", AppSession.loginUserId, altQuote.symbol, "LAST", tradeType, orderRequest.stopPrice, orderRequest.stopPrice, AppSession.currentAccount, locSide, orderRequest.volume, "MP", AppSession.currentPcCode, "N", AppSession.isEntryAccount, "", "", "", AppSession.getIpAddress(true));
                        AutoTradeMmCommand cmd = new AutoTradeMmCommand();
                        // The command is built disabled and tied to the new order number. It is
                        // sent in its own background task, so the form is cleared without waiting
                        // for it.
                        cmd.enabled = false;
                        cmd.orderId = orderNo;
                        cmd.detail = detail;
                        CommandPadder padder = new CommandPadder();
                        BackgroundTask autoTask = new BackgroundTask();
                        autoTask.execute(sendCallback, padder.formatWith("MM", cmd));
                      }
                      clearForm();
                      if (AppSession.isDerivativeAccount) {
                        // With the new server the order reference is "R" followed by the number,
                        // so order 1234 becomes "R1234".
                        lastOrderRef = "R" + orderNo;
                        // With the new server a success message appears only when the reply is
                        // "ok_offline". The old server always shows it.
                        if (statusMessage.toLowerCase().equals("ok_offline")) {
                          postStatus("Send successful, Order Number is " + orderNo);
                          // The half-second pause keeps the status message on screen before the
                          // next update.
                          Thread.sleep(500);
                        }
                      }
                      else {
                        postStatus("Send successful, Order Number is " + orderNo);
                        Thread.sleep(500);
                      }
                    }
                    else postStatus("Request fail : \n" + orderResult.getRecord("Results").getRow(0).lookup("message").toString());
                    orderResult.clearRecords();
                  }
                }
              }
            }
          }
        }
      }
      catch (Exception ex) {
        AppSession.logError("DoSendEquityListener.doWorkCompleted", ex);
      }
      // Clears the sending state after every path; the early failure return clears it itself.
      setSendingState(false, "");
    }
  }

  /**
   * Sends a TFEX order. Unlike the equity path there is no verify step, and the order goes out as
   * soon as the PIN check passes.
   */
  private class SendTfexTask implements BackgroundWork<String> {
    private String response = "";
    private boolean success = false;
    private String pinCode = "";
    @Override
    public String doInBackground(Object... args) {
      String result = String.valueOf(args[0]);
      try {
        setSendingState(true, "Sending ...");
        pinCode = AppSession.checkPinCode();
        AppSession.logDebug("_ordParam.Price = " + orderRequest.price);
        if(AppSession.isPinVerified) {
          response = AppSession.secondFactorState.sendTfexNewOrder(orderRequest.symbol, orderRequest.side, orderRequest.volume, orderRequest.price, AppSession.currentAccount,
              orderRequest.icebergVolume, orderRequest.position, orderRequest.expiry, orderRequest.channel, orderRequest.activityTime, orderRequest.account2, orderRequest.remark, Integer.toString(AppSession.userBrokerId),
              "", "", AppSession.guidValue, AppSession.creditFeeProfile, AppSession.getAndroidId(), AppSession.getSessionId(), AppSession.sessionSuffix, AppSession.deviceId, orderRequest.priceType);
          AppSession.saveFunctionAccess(getBtTxTag());
        }
        // As in the equity path, this is set even when the PIN check fails.
        success = true;
      }
      catch (Exception ex) { success = false;                                                  response = ex.getMessage(); }
      return result;
    }

    @Override
    public void onResult(String result) {
      String locPosition;
      String locSide;
      int tradeType;
      DataSet orderResult;
      long orderNo;
      OrderDetail detail;
      AutoTradeMmCommand cmd;
      CommandPadder padder;
      BackgroundTask autoTask;
      try {
        if(!success) {
          postStatus("Fail::" + response);
          setSendingState(false, "");
          return;
        }
        else{
          if(!AppSession.isPinVerified) {
            AppSession.pinRetryCount++;
            postStatus(pinCode);
          }
          else {
            if(response.trim().equals("")) postStatus("Request fail , return empty!!!");
            else if(response.toUpperCase().equals("INVALID_SESSION_KEY")) postStatus("Invalid Session key!");
            else {
              orderResult = new DataSet();
              DataSetParser.parseDataSet(response, orderResult);
              if((orderResult.containsRecord("Results")) && (orderResult.getRecord("Results").getRows().size() > 0)) {
                orderNo = ValueFormatter.toLong(orderResult.getRecord("Results").getRow(0).lookup("code"));
                if(orderNo > 0) {
                  // place the opposite market order for the auto trade
                  if(orderRequest.isMarket) {
                    // For TFEX the follow-up order flips the position, so "O" becomes "C" and
                    // anything else becomes "O".
                    locPosition = orderRequest.position.equals("O") ? "C" : "O";
                    // It also flips the side: "L" becomes "S", and every other side becomes "L".
                    locSide = (orderRequest.side.equals("L")) ? "S" : "L";
                    // Trade type 3 is used only when the follow-up side is "L". Every other side
                    // gets 4.
                    tradeType = locSide.equals("L") ? 3 : 4;
                    detail = new OrderDetail("MM", AppSession.loginUserId, orderRequest.symbol, "LAST", tradeType
                        , orderRequest.stopPrice, orderRequest.stopPrice, AppSession.currentAccount, locSide, orderRequest.volume
                        , "MP", AppSession.currentPcCode, "N", AppSession.isEntryAccount, locPosition, "", "", AppSession.getIpAddress(true));
                    cmd = new AutoTradeMmCommand();
                    cmd.enabled = false;
                    cmd.orderId = orderNo;
                    cmd.detail = detail;
                    padder = new CommandPadder();
                    autoTask = new BackgroundTask();
                    autoTask.execute(sendCallback, padder.formatWith("MM", cmd));
                  }

                  clearForm();
                  postStatus("Send successful, Order Number is " + orderNo);
                  Thread.sleep(500);
                }
                else postStatus("Request fail : \n" + orderResult.getRecord("Results").getRow(0).lookup("message").toString());
              }
            }
          }
          // The TFEX send button is enabled again after any reply that passed the first success
          // check, whether the order was accepted or rejected.
          tfexPanel.getControl("sendtfex").enabled = true;
          invalidateRect(tfexPanel.getBounds("sendtfex"));
        }
      }
      catch(Exception ex) { AppSession.logError("DoSendTFEXListener.doWorkCompleted", ex); }
      setSendingState(false, "");
    }
  }

  private class LoadStockInfoTask implements BackgroundWork<Boolean> {

    @Override
    public Boolean doInBackground(Object... params) {
      try {
        // The splash screen stays up until loading completes, and it is hidden even when loading
        // fails.
        setSplashVisible(true);
        String stockData;
        // Entry accounts load stock info by market code. All other accounts load the series by
        // price page.
        if(AppSession.isEntryAccount) {
          int marketCode = ValueFormatter.toInt(params[0].toString());
          stockData = AppSession.serverApi.getStockInfo(marketCode, 7);
        }
        else {
          stockData = AppSession.secondFactorState.getSeriesInfo(series.orderName, series.code, 7);
        }
        // The same data set is reused and cleared, so earlier records never mix with new ones. An
        // empty reply leaves it empty and returns false.
        if(stockInfo == null) stockInfo = new DataSet();
        else stockInfo.clearRecords();
        if((stockData != null) && (!stockData.equals(""))) {
          DataSetParser.parseDataSet(stockData, stockInfo);
          return Boolean.TRUE;
        }
      }
      catch (Exception ex) { AppSession.logError("LoadStockInfoListener.doWork", ex); }
      return Boolean.FALSE;
    }

    @Override
    public void onResult(Boolean result) {
      try {
        if(Boolean.parseBoolean(result.toString())) {
          // Fills the equity controls or the TFEX controls, matching the account kind used to load
          // the data.
          if(AppSession.isEntryAccount) updateToControl();
          else {
            updateToControlTfex();
          }
        }
        refreshView();
        setSplashVisible(false);
      }
      catch (Exception e) { AppSession.logError("LoadStockInfoListener.doWorkCompleted", e); }
    }
  }

  private class ViewOrderTask implements BackgroundWork<Boolean> {
    @Override
    public Boolean doInBackground(Object... objects) {
      try {
        setViewOrderVisible(true);
        // The raw filter value is saved to the session, while "ALL" is sent to the server as an
        // empty filter.
        String orderFilter = actionPanel.getControl("status").text;
        AppSession.orderFilterType = orderFilter;
        orderFilter = orderFilter.equals("ALL") ? "" : orderFilter;
        // The request asks for rows 0 to 9999 of orders for the current account.
        String xmlString = AppSession.accountServerApi.fetchOrders(AppSession.currentAccount, AppSession.currentAccountType, 0, AppSession.currentAccount, "", "", "", orderFilter, 0, 9999, 0);
        if((xmlString != null) && (!xmlString.equals(""))) {
          if (dataResponse == null) dataResponse = new DataSet();
          else dataResponse.clearRecords();
          DataSetParser.parseDataSet(xmlString, dataResponse);
          return Boolean.TRUE;
        }
      }
      catch (Exception ex) { AppSession.logError("ViewOrderListener.doWork", ex); }
      return Boolean.FALSE;
    }

    @Override
    public void onResult(Boolean result) {
      try {
        if(Boolean.parseBoolean(result.toString())) {
          updateOrdersToControl();
          // Records are cleared once they have been copied into the controls, so the shared data
          // set holds nothing between loads.
          dataResponse.clearRecords();
        }
        setViewOrderVisible(false);
        invalidateRect(alertRequest.getBounds());
      }
      catch (Exception e) { AppSession.logError("ViewOrderListener.doWorkCompleted", e); }
    }
  }

  /**
   * This is the TFEX version of the order list. It shares the same data set as the equity list, so
   * the two must not run at the same time.
   */
  private class ViewOrderTfexTask implements BackgroundWork<Boolean> {
    @Override
    public Boolean doInBackground(Object... objects) {
      try {
        String orderFilter = actionPanel.getControl("status").text;
        AppSession.orderFilterType = orderFilter;
        orderFilter = orderFilter.equals("ALL") ? "" : orderFilter;
        String xmlString = AppSession.secondFactorState.viewOrderTransaction(AppSession.currentAccount, AppSession.currentAccount, 0, AppSession.currentAccount
            , "", "", "", orderFilter, 0, 9999, 0);
        if((xmlString != null) && (!xmlString.equals(""))) {
          if (dataResponse == null) dataResponse = new DataSet();
          else dataResponse.clearRecords();
          DataSetParser.parseDataSet(xmlString, dataResponse);
          return Boolean.TRUE;
        }
      }
      catch (Exception ex) { AppSession.logError("ViewOrderTFEXListener.doWork", ex); }
      return Boolean.FALSE;
    }


    @Override
    public void onResult(Boolean result) {
    try {
      if(Boolean.parseBoolean(result.toString())) {
        updateOrdersToControlTfex();
        dataResponse.clearRecords();
      }
      invalidateRect(askRequest.getBounds());
    }
      catch (Exception e) { AppSession.logError("ViewOrderTFEXListener.doWorkCompleted", e); }
  }}


  private class ViewDealsTask implements BackgroundWork<Boolean> {

    @Override
    public Boolean doInBackground(Object... params) {
      String xmlString;
      try {
        if(AppSession.isDerivativeAccount) {
          // With the new server, an offline flag of "N" loads the first page of deals, 50 at a
          // time. Any other flag loads a single deal by number.
          if(offlineFlag.toUpperCase().equals("N"))
            xmlString = AppSession.accountServerApi.fetchDeals(dealCode, dealNo, 1, 50, 0);
          else xmlString = AppSession.accountServerApi.fetchDealById(dealNo);
        }
        else xmlString = AppSession.accountServerApi.fetchDeals(dealCode, dealNo, 1, 50, 0);
        if((xmlString != null) && (!xmlString.equals(""))) {
          if (accountPanel2 == null) accountPanel2 = new DataSet();
          else accountPanel2.clearRecords();
          DataSetParser.parseDataSet(xmlString, accountPanel2);
          return Boolean.TRUE;
        }
      }
      catch(Exception ex) { AppSession.logError("ViewDealsListener.doWork", ex); }
      return Boolean.FALSE;
    }

    @Override
    public void onResult(Boolean result) {
      try {
        if(Boolean.parseBoolean(result.toString())) {
          showOrderInfo();
          accountPanel2.clearRecords();
        }
        // Both deal areas are redrawn even when loading fails, so old content gets repainted.
        invalidateRect(bidView.bounds);
        invalidateRect(bidRequest.getBounds());
      }
      catch (Exception e) { AppSession.logError("ViewDealsListener.doWorkCompleted", e); }
    }
  }

  private class WarningBoxTask implements BackgroundWork<String> {
    @Override
    public String doInBackground(Object... params) {
      // Only passes the message through, so the dialog is built in the completion step instead of
      // in the background.
      return String.valueOf(params[0]);
    }

    @Override
    public void onResult(String data) {
      try {
        AlertDialog.Builder alert = new AlertDialog.Builder(mainView.getContext());
        // The dialog cannot be cancelled, so the only way to re-enable sending is the Ok button.
        alert.setMessage(data).setCancelable(false)
            .setNeutralButton("Ok", (arg0, arg1) -> onOkClicked(arg0, arg1))
            .create();
        alert.show();
        Thread.sleep(500);
      }
      catch (Exception e) { AppSession.logError("ShowWarningBoxAsync", e); }
    }

    // re-enable the send button once the warning is dismissed
    private void onOkClicked(DialogInterface dialog, int which) {
      try {
        if(AppSession.isEntryAccount) {
          buttonPanel.getControl("btnSend").enabled = true;
          invalidateRect(buttonPanel.getBounds("btnSend"));
        }
        else {
          tfexPanel.getControl("sendtfex").enabled = true;
          invalidateRect(tfexPanel.getBounds("sendtfex"));
        }
      }
      catch (Exception ex) { AppSession.logError("ShowWarningBox", ex); }
    }
  }

    /**
     * Shows the order list of the market the account trades: the equity list for an equity
     * account, the TFEX list otherwise.
     */
    private void applyAccountType(boolean isEquity) {
        alertRequest.visible = isEquity;
        askRequest.visible = !isEquity;
        invalidateRect(alertRequest.getBounds());
        invalidateRect(askRequest.getBounds());
    }

    //update grid with the retrieved transaction info
    private void updateOrder(int i, OrderRecord o) {
        try {
            GridRow xRow;

            // An index of -1 means a new order. Its row is inserted at position 0 straight away,
            // so the newest orders sit at the top. Any other index must point at an existing row
            // of alertRequest.
            if (i == -1) {
                xRow = alertRequest.createRow();
                alertRequest.insertRow(0, xRow, false);
            } else {
                xRow = alertRequest.getRow(i);
            }

            //update values
            xRow.getState("order_number").label = Long.toString(o.orderNumber);
            xRow.getState("side").label = o.side;
            xRow.getState("stock").label = o.stock;
            xRow.getState("volume").label = ValueFormatter.formatAmount(o.volume, true);
            xRow.getState("price").label = TradeHelper.mapOrderType(ValueFormatter.formatNumber(o.price));
            xRow.getState("matched").label = ValueFormatter.formatAmount(o.matchedVolume, true);
            xRow.getState("time").label = ValueFormatter.toTwentyFourHour(o.dealBranch);
            xRow.getState("pubvol").label = ValueFormatter.formatAmount(TradeHelper.getLotSize(o.volume, o.dealTime, o.matchedVolume, o.status), true);

            String xStatus = o.status;

            // An order with a nonblank approval value gets "A" appended to its status. For
            // example, "O" becomes "OA". A status that is already exactly "A" is left alone so it
            // does not become "AA".
            if (!xStatus.equals("A")) {
                if (!o.approval.trim().equals("")) {
                    xStatus += "A";
                }
            }

            // The status is trimmed after the suffix is added, so a padded status such as "O "
            // with an approval shows as "O A" trimmed at the ends only.
            xRow.getState("status").label = xStatus.trim();
            // A trustee id of "0", even with surrounding spaces, is shown as blank. Any other
            // value, including an empty one, is shown as received.
            if (o.dealAccount.trim().equals("0")) {
                xRow.getState("ttf").label = "";
            } else {
                xRow.getState("ttf").label = o.dealAccount ;
            }

            xRow.getState("quote").label = o.quote;
            xRow.getState("send_date").label = o.dealText;
            // The key joins order number and send date, so the same order number sent on different
            // dates gives different rows. For example, order 1234 sent on day D gives "1234_D".
            xRow.getState("key").label = o.orderNumber + "_" + o.dealText;

            xRow.getState("order_number").color = Color.WHITE;

            //set color based on side
            switch (o.side) {
                case "S":
                    xRow.getState("side").color = AppSession.ColorPalette.redColor;
                    break;
                case "B":
                    xRow.getState("side").color = AppSession.ColorPalette.greenColor;
                    break;
                case "C":
                    xRow.getState("side").color = Color.CYAN;
                    break;
                case "H":
                    xRow.getState("side").color = Color.MAGENTA;
                    break;
                default:
                    xRow.getState("side").color = AppSession.ColorPalette.yellowColor;
                    break;
            }

            //set default colors for the rest of the columns
            xRow.getState("stock").color = Color.WHITE;
            xRow.getState("volume").color = Color.WHITE;
            xRow.getState("price").color = Color.WHITE;
            xRow.getState("matched").color = Color.CYAN;
            xRow.getState("pubvol").color = Color.WHITE;
            xRow.getState("time").color = Color.WHITE;
            xRow.getState("status").color = Color.CYAN;
            xRow.getState("ttf").color = Color.CYAN;
            xRow.getState("quote").color = AppSession.ColorPalette.yellowColor;

            // The offline column reads "Y" only when the offline feature is enabled and the order
            // itself is flagged offline. Otherwise it always reads "N".
            if (AppSession.altService) {
                xRow.getState("offline").label = (o.approved) ? "Y" : "N";
            } else {
                xRow.getState("offline").label = "N";
            }

            // Only the grid's own area is redrawn. Other panels are not refreshed by an order
            // update.
            invalidateRect(alertRequest.getBounds());
        } catch (Exception ex) {
            AppSession.logError("ViewOrder.UpdateOrderToGrid", ex);
        }
    }

    //update grid with the retrieved transaction info
    private void updateOrderTfex(int i, OrderRecord o) {
        try {
            GridRow xRow;
            boolean isNewRecord;

            //get series info
            OrderBook.Order xSeries = AppSession.derivStore.getByName(o.series);

            // An index of -1 means the order is not in the grid yet and gets a new row. Any other
            // index reuses the row at that position, so it must be a valid row of askRequest.
            if (i == -1) {
                xRow = askRequest.createRow();
                isNewRecord = true;
            } else {
                xRow = askRequest.getRow(i);
                isNewRecord = false;
            }

            //update columns
            xRow.getState("order_number").label = Long.toString(o.orderNumber);
            xRow.getState("series").label = o.series;
            xRow.getState("volume").label = ValueFormatter.formatAmount(o.volume, true);
            xRow.getState("matched").label = ValueFormatter.formatAmount(o.matchedVolume, true);
            xRow.getState("time").label = o.dealBranch;
            // This value is provisional. The status rules further down always overwrite pubvol.
            xRow.getState("pubvol").label = ValueFormatter.formatAmount(o.dealTime, true);

            // Only position "1" shows as Open. Any other value, including empty, shows as Close.
            if (o.position.equals("1")) {
                xRow.getState("pos").label = "Open";
            } else {
                xRow.getState("pos").label = "Close";
            }

            xRow.getState("side").label = o.side;

            // For this broker, non-numeric prices are shown verbatim and no condition mapping is
            // done. Other brokers map a price of -1 to a condition code below.
            if (AppSession.lastSearchTerm.equals("EFIN")) {
                if (!ValueFormatter.isNumeric(o.price)) {
                    xRow.getState("price").label = o.price;
                } else {
                    //use the series' decimals for formatter precision
                    if (xSeries != null) {
                        xRow.getState("price").label = ValueFormatter.formatNumber(o.price, xSeries.decimals);
                    } else {
                        xRow.getState("price").label = ValueFormatter.formatNumber(o.price);
                    }
                }
            } else {
                //set conditional order value
                if (ValueFormatter.formatNumber(o.price).equals("-1")) {
                    switch (o.condition) {
                        case "M":
                            xRow.getState("price").label = "MO";
                            break;
                        case "T":
                            xRow.getState("price").label = "ML";
                            break;
                        case "P":
                            xRow.getState("price").label = "MP";
                            break;
                        default: {
                            //use the series' decimals for precision
                            if (xSeries != null) {
                                xRow.getState("price").label = ValueFormatter.formatNumber(o.price, xSeries.decimals);
                            } else {
                                xRow.getState("price").label = ValueFormatter.formatNumber(o.price);
                            }
                            break;
                        }
                    }
                } else {
                    //set normal price with proper formatting
                    if (xSeries != null) { //use the series' decimals for precision
                        xRow.getState("price").label = ValueFormatter.formatNumber(o.price, xSeries.decimals);
                    } else {
                        xRow.getState("price").label = ValueFormatter.formatNumber(o.price);
                    }
                }
            }

            // An empty formatted price is shown as "0", so the column is never blank.
            if (xRow.getState("price").label.equals("")) {
                xRow.getState("price").label = "0";
            }

            //set publish quantity
            if (o.status.equals("M") || o.status.equals("O")) {

                //nothing left to publish once fully matched
                if ((o.volume - o.matchedVolume) == 0L) {
                    xRow.getState("pubvol").label = "";
                } else {
                    xRow.getState("pubvol").label = ValueFormatter.formatAmount(o.dealTime, true);
                }
            } else if (o.status.equals("R")) { //empty pub vol
                xRow.getState("pubvol").label = "";
            } else {
                xRow.getState("pubvol").label = ValueFormatter.formatAmount(o.dealTime, true);
            }

            xRow.getState("status").label = o.status;
            xRow.getState("quote").label = o.quote;
            xRow.getState("send_date").label = o.dealText;
            xRow.getState("key").label = o.orderNumber + "_" + o.dealText;
            xRow.getState("ordType").label = o.condition;

            xRow.getState("order_number").color = Color.WHITE;

            //set color based on side
            if (o.side.toLowerCase().equals("l")) {
                xRow.getState("side").color = Color.CYAN;
            } else if (o.side.toLowerCase().equals("s")) {
                xRow.getState("side").color = Color.MAGENTA;
            } else {
                xRow.getState("side").color = Color.YELLOW;
            }

            xRow.getState("series").color = Color.WHITE;
            xRow.getState("volume").color = Color.WHITE;
            xRow.getState("price").color = Color.WHITE;
            xRow.getState("matched").color = Color.CYAN;
            xRow.getState("pubvol").color = Color.WHITE;
            xRow.getState("time").color = Color.WHITE;
            xRow.getState("status").color = Color.CYAN;
            xRow.getState("pos").color = AppSession.ColorPalette.yellowColor;
            xRow.getState("quote").color = Color.YELLOW;

            // The row is inserted only after every column is filled, so the grid never shows a
            // half-built new TFEX row. updateOrder inserts first and fills afterwards.
            if (isNewRecord) {
                askRequest.insertRow(0, xRow, false);
            }
        } catch (Exception ex) {
            AppSession.logError("ViewOrder.UpdateOrderToGridTFEX", ex);
        }
    }

    /**
     * The trend colour compares the projected close against altQuote. So it reflects the ceiling
     * and floor most recently stored there.
     */
    private void updateProjectedClosePrice(double uClose) {
        try {
            askTable.getItem("poclose").text = ValueFormatter.formatNumber(uClose);
            askTable.getItem("poclose").color = TradeHelper.getOptionPriceTrend(uClose, altQuote);
        } catch (Exception ex) {
            AppSession.logError("UpdateProjectedClosePrice", ex);
        }
    }

    /**
     * A zero or negative projected volume clears the cell instead of showing 0.
     */
    private void updateProjectedVolume(long uPr) {
        try {
            if (uPr > 0) {
                // The volume is shown in kilo units with a width argument of 7.
                askTable.getItem("prjvol").text = ValueFormatter.formatKiloCount(uPr, true, 7);
            } else {
                askTable.getItem("prjvol").text = "";
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateProjectedVolume", ex);
        }
    }

    //----- Updates stock statistics and order book --------------------------

    private void updateToControl() {
        try {
            averageTable.resetText();
            askTable.resetText();
            bidAskPanel.clearAllText();
            accountPanel.clearAllText();

            // An empty data set leaves all panels cleared.
            if (stockInfo.getItems().size() > 0) {
                if (stockInfo.containsRecord("security_stat")) {
                    // Only the first security_stat row is used. Further rows are ignored.
                    if (stockInfo.getRecord("security_stat").getRows().size() > 0) {
                        //show relevant stock statistics
                        ValueIndex statRow = stockInfo.getRecord("security_stat").getRow(0);

                        // The five bid levels are passed price-first, then volume. Volumes are
                        // parsed to long and prices are passed as text.
                        updateTopPrice("B", statRow.lookup("bid_price1").toString(), statRow.lookup("bid_price2").toString(),
                                statRow.lookup("bid_price3").toString(), statRow.lookup("bid_price4").toString(),
                                statRow.lookup("bid_price5").toString(), ValueFormatter.toLong(statRow.lookup("bid_volume1").toString()),
                                ValueFormatter.toLong(statRow.lookup("bid_volume2").toString()), ValueFormatter.toLong(statRow.lookup("bid_volume3").toString()),
                                ValueFormatter.toLong(statRow.lookup("bid_volume4").toString()), ValueFormatter.toLong(statRow.lookup("bid_volume5").toString()), altQuote);

                        updateTopPrice("S", statRow.lookup("offer_price1").toString(), statRow.lookup("offer_price2").toString(),
                                statRow.lookup("offer_price3").toString(), statRow.lookup("offer_price4").toString(),
                                statRow.lookup("offer_price5").toString(), ValueFormatter.toLong(statRow.lookup("offer_volume1").toString()),
                                ValueFormatter.toLong(statRow.lookup("offer_volume2").toString()), ValueFormatter.toLong(statRow.lookup("offer_volume3").toString()),
                                ValueFormatter.toLong(statRow.lookup("offer_volume4").toString()), ValueFormatter.toLong(statRow.lookup("offer_volume5").toString()), altQuote);

                        averageTable.getItem("stockname").text = statRow.lookup("security_name").toString();
                        // Ceiling and floor are stored into altQuote before any of the update
                        // calls below that receive altQuote. Moving these lines later would
                        // colour prices against the previous stock's limits.
                        altQuote.ceiling = ValueFormatter.toDouble(statRow.lookup("ceiling").toString());
                        altQuote.floor = ValueFormatter.toDouble(statRow.lookup("floor").toString());

                        askTable.getItem("ceiling").text = ValueFormatter.formatNumber(altQuote.ceiling);
                        askTable.getItem("floor").text = ValueFormatter.formatNumber(altQuote.floor);
                        askTable.getItem("prev").text = ValueFormatter.formatNumber(altQuote.priorClose);
                        askTable.getItem("h52w").text = ValueFormatter.formatNumber(statRow.lookup("high52w").toString());
                        askTable.getItem("l52w").text = ValueFormatter.formatNumber(statRow.lookup("low52w").toString());

                        // With offline enabled, the IM cell is relabelled to show par value at 5
                        // decimals. Otherwise it shows the margin rate with a percent sign.
                        if (AppSession.altService) {
                            askTable.getItem("@im").text = "Par";
                            askTable.getItem("im").text = ValueFormatter.formatNumber(statRow.lookup("par_value"), 5); //show par value
                        } else {
                            askTable.getItem("@im").text = "IM%";
                            askTable.getItem("im").text = statRow.lookup("margin_rate").toString() + "%";
                        }
                    }
                }

                if (stockInfo.containsRecord("security_stat")) {
                    if (stockInfo.getRecord("security_stat").getRows().size() > 0) {
                        ValueIndex data = stockInfo.getRecord("security_stat").getRow(0);
                        updateLastPrice(ValueFormatter.toDouble(data.lookup("last_sale_price").toString()));
                        updatePriceInfo(ValueFormatter.toDouble(data.lookup("high_price").toString()),
                                ValueFormatter.toDouble(data.lookup("low_price").toString()), altQuote);

                        // Trade mode 1 has a single open. Mode 2 always shows open 1 and then the
                        // second open. During market state P, the last open slot shows the
                        // projected open instead. Other mode values leave the open slots as
                        // cleared.
                        switch (AppSession.tradeModeIndex) {
                            case 1:
                                if (AppSession.lastErrorMessage.equals("P")) {
                                    updateOpenOrProjectOpenPrice("P", 1, ValueFormatter.toDouble(data.lookup("projected_open").toString()), altQuote);
                                } else {
                                    updateOpenOrProjectOpenPrice("O", 1, ValueFormatter.toDouble(data.lookup("open_price1").toString()), altQuote);
                                }
                                break;
                            case 2: {
                                updateOpenOrProjectOpenPrice("O", 1, ValueFormatter.toDouble(data.lookup("open_price1").toString()), altQuote);
                                if (AppSession.lastErrorMessage.equals("P")) {
                                    updateOpenOrProjectOpenPrice("P", 2, ValueFormatter.toDouble(data.lookup("projected_open").toString()), altQuote);
                                } else {
                                    updateOpenOrProjectOpenPrice("O", 2, ValueFormatter.toDouble(data.lookup("open_price2").toString()), altQuote);
                                }
                                break;
                            }
                        }

                        // Both the pre-open and the main-session paths write the same prjvol cell.
                        // State P shows projected open volume and state M shows projected close
                        // volume. In any other state the cell stays cleared.
                        if (AppSession.lastErrorMessage.equals("P")) {
                            updateProjectedVolume(ValueFormatter.toLong(data.lookup("projected_open_volume").toString()));
                        }

                        //close
                        updateProjectedClosePrice(ValueFormatter.toDouble(data.lookup("projected_close").toString()));

                        if (AppSession.lastErrorMessage.equals("M")) {
                            updateProjectedVolume(ValueFormatter.toLong(data.lookup("projected_close_volume").toString()));
                        }

                        updateAllVolume(ValueFormatter.toInt(data.lookup("deals").toString()),
                                ValueFormatter.toLong(data.lookup("accvolume").toString()),
                                ValueFormatter.toDouble(data.lookup("accvalue").toString()),
                                ValueFormatter.toLong(data.lookup("open_volume").toString()),
                                ValueFormatter.toLong(data.lookup("buy_volume").toString()),
                                ValueFormatter.toLong(data.lookup("sell_volume").toString()), altQuote);
                    }
                }

                accountPanel.clearAllText();

                if (stockInfo.containsRecord("last_sale")) {
                    // Each last_sale row is passed with its index, which is its position in the
                    // ticker. Row 0 therefore goes to the first slot.
                    for (int iRecord = 0; iRecord < stockInfo.getRecord("last_sale").getRows().size(); iRecord++) {
                        ValueIndex a = stockInfo.getRecord("last_sale").getRow(iRecord);
                        updateLastSaleTicker(ValueFormatter.toDouble(a.lookup("price").toString()), a.lookup("side").toString(),
                                ValueFormatter.toLong(a.lookup("volume").toString()), a.lookup("last_update").toString(), iRecord, altQuote);
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControl", ex);
        }
    }

    //----- Updates series statistics and order book --------------------------

    private void updateToControlTfex() {
        try {
            averageTable.resetText();
            dataPanel.resetText();
            bidAskPanel.clearAllText();
            accountPanel.clearAllText();

            if (stockInfo.getItems().size() > 0) {
                if (stockInfo.containsRecord("series_info")) {
                    if (stockInfo.getRecord("series_info").getRows().size() > 0) {

                        ValueIndex statRow = stockInfo.getRecord("series_info").getRow(0);

                        // The caption is built from the series state suffix and the current market
                        // filter, not from data in the record.
                        averageTable.getItem("stockname").setText(AppSession.getProductSuffix(series.state) + " " + AppSession.orderFilterMarket);

                        double xCeiling = ValueFormatter.toDouble(statRow.lookup("CeilingPrice").toString());
                        double xFloor = ValueFormatter.toDouble(statRow.lookup("FloorPrice").toString());
                        double xBasis = ValueFormatter.toDouble(statRow.lookup("Basis").toString());
                        int xoi = ValueFormatter.toInt(statRow.lookup("OpenInterest").toString());
                        double xlast = ValueFormatter.toDouble(statRow.lookup("LastPrice").toString());
                        double xhigh = ValueFormatter.toDouble(statRow.lookup("HighPrice").toString());
                        double xlow = ValueFormatter.toDouble(statRow.lookup("LowPrice").toString());
                        double xMultiplier = ValueFormatter.toDouble(statRow.lookup("Multiplier").toString());

                        long xTurnOverQty = ValueFormatter.toLong(statRow.lookup("TurnOverQty").toString());
                        double xTurnOverValue = ValueFormatter.toDouble(statRow.lookup("TurnOverValue").toString());
                        long xTotalOpenQty = ValueFormatter.toLong(statRow.lookup("TotalOpenQty").toString());
                        long xLongOpenQty = ValueFormatter.toLong(statRow.lookup("LongQty").toString());
                        long xShortOpenQty = ValueFormatter.toLong(statRow.lookup("ShortQty").toString());
                        double xPrevFixingPrice = ValueFormatter.toDouble(statRow.lookup("PrevFixing").toString());

                        // Ceiling and floor go into series before the price updates below, which
                        // receive series and colour against these limits.
                        series.ceiling = xCeiling;
                        series.floor = xFloor;

                        dataPanel.getItem("basis").text = ValueFormatter.formatNumber(xBasis);
                        dataPanel.getItem("ceiling").text = ValueFormatter.formatNumber(xCeiling);
                        dataPanel.getItem("floor").text = ValueFormatter.formatNumber(xFloor);
                        dataPanel.getItem("oi").text = ValueFormatter.formatAmount(xoi, true);

                        // The previous settlement uses the series' decimals. The current
                        // settlement uses default precision.
                        dataPanel.getItem("psettle").text = ValueFormatter.formatNumber(xPrevFixingPrice, series.decimals);
                        dataPanel.getItem("settle").text = ValueFormatter.formatNumber(statRow.lookup("FixingPrice").toString());

                        //get open prices
                        double xOpenPrice = ValueFormatter.toDouble(statRow.lookup("PriceOpen1").toString());
                        double xOpenPrice2 = ValueFormatter.toDouble(statRow.lookup("PriceOpen2").toString());
                        double xOpenPrice3 = ValueFormatter.toDouble(statRow.lookup("PriceOpen3").toString());

                        double xPrjOpenPrice = ValueFormatter.toDouble(statRow.lookup("PrjOpenPrice").toString());
                        double xPrjOpenPrice2 = ValueFormatter.toDouble(statRow.lookup("PrjOpenPrice2").toString());
                        double xPrjOpenPrice3 = ValueFormatter.toDouble(statRow.lookup("PrjOpenPrice3").toString());

                        // Session mode 1 has one open slot and mode 2 has three. A received price
                        // of 0 means "not yet opened".
                        int tradePhase = AppSession.indexStore.indexType;

                        //display open prices, or projected ones while not yet open
                        if (tradePhase == 1) {
                            // A real open price wins. A projected open is shown only while the
                            // session state matches its pre-open phase. Otherwise the cell fill is
                            // painted in the background colour, so no projected-open highlight
                            // is left.
                            if (xOpenPrice != 0) {
                                updateOpenPriceTfex("11", xOpenPrice, series);
                            } else {
                                if ((xPrjOpenPrice != 0) && (AppSession.indexStore.indexCode.equals("7"))) {
                                    updateOpenPriceTfex("7", xPrjOpenPrice, series);
                                } else {
                                    dataPanel.getItem("open1").fillColor = backgroundColor;
                                }
                            }

                        } else if (tradePhase == 2) {

                            if (xOpenPrice != 0) {
                                updateOpenPriceTfex("11", xOpenPrice, series);
                            }

                            if (xOpenPrice2 != 0) {
                                updateOpenPriceTfex("10", xOpenPrice2, series);
                            } else {
                                if ((xPrjOpenPrice2 != 0) && AppSession.indexStore.indexCode.equals("9")) {
                                    updateOpenPriceTfex("9", xPrjOpenPrice2, series);
                                } else {
                                    dataPanel.getItem("open2").fillColor = backgroundColor;
                                }
                            }

                            if (xOpenPrice3 != 0) {
                                updateOpenPriceTfex("24", xOpenPrice3, series);
                            } else {
                                if ((xPrjOpenPrice3 != 0) && AppSession.indexStore.indexCodeAlt.equals("23")) {
                                    updateOpenPriceTfex("23", xPrjOpenPrice3, series);
                                } else {
                                    dataPanel.getItem("open3").fillColor = backgroundColor;
                                }
                            }
                        }

                        updateLastPrice(xlast);
                        updateTfexPriceInfo(xhigh, xlow, series);

                        // Volume statistics are skipped when the multiplier is zero or missing.
                        // The volume fields then stay as cleared above.
                        if (xMultiplier > 0) {
                            updateAllVolumeTFEX(xTurnOverQty, xTurnOverValue, xTotalOpenQty, xLongOpenQty, xShortOpenQty, xBasis, series);
                        }
                    }
                }

                if (stockInfo.containsRecord("last_sale")) {
                    for (int iRecord = 0; iRecord < stockInfo.getRecord("last_sale").getRows().size(); iRecord++) {
                        ValueIndex a = stockInfo.getRecord("last_sale").getRow(iRecord);

                        // Ticker times are converted to 24-hour form here. In the cash view the
                        // time is passed through unchanged.
                        long iVolume = ValueFormatter.toLong(a.lookup("iQuantity").toString());

                        updateLastSaleTickerTfex(ValueFormatter.toDouble(a.lookup("nmrPrice").toString()), a.lookup("sSide").toString(), iVolume, ValueFormatter.toTwentyFourHour(a.lookup("dtLastUpd").toString()), iRecord, series);
                    }
                }

                if (stockInfo.containsRecord("top_price")) {
                    // Only the first top_price row is used. Bid and ask use side codes "B" and "A"
                    // and are tagged with the trimmed series name from the record.
                    if (stockInfo.getRecord("top_price").getRows().size() > 0) {
                        ValueIndex a = stockInfo.getRecord("top_price").getRow(0);

                        updateTopPriceTfex(a.lookup("Series").toString().trim(), "B", a.lookup("BidPrice1").toString(),
                                a.lookup("BidPrice2").toString(), a.lookup("BidPrice3").toString(), a.lookup("BidPrice4").toString(),
                                a.lookup("BidPrice5").toString(), ValueFormatter.toLong(a.lookup("BidQty1").toString()),
                                ValueFormatter.toLong(a.lookup("BidQty2").toString()), ValueFormatter.toLong(a.lookup("BidQty3").toString()),
                                ValueFormatter.toLong(a.lookup("BidQty4").toString()), ValueFormatter.toLong(a.lookup("BidQty5").toString()), series);

                        updateTopPriceTfex(a.lookup("Series").toString().trim(), "A", a.lookup("AskPrice1").toString(),
                                a.lookup("AskPrice2").toString(), a.lookup("AskPrice3").toString(), a.lookup("AskPrice4").toString(),
                                a.lookup("AskPrice5").toString(), ValueFormatter.toLong(a.lookup("AskQty1").toString()),
                                ValueFormatter.toLong(a.lookup("AskQty2").toString()), ValueFormatter.toLong(a.lookup("AskQty3").toString()),
                                ValueFormatter.toLong(a.lookup("AskQty4").toString()), ValueFormatter.toLong(a.lookup("AskQty5").toString()), series);
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControlTFEX", ex);
        }
    }
}
