package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.belronia.i2trade.DroidExtra.MainActivity;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.DragListener;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.chart.ViewChangeListener;
import app.trade.command.StatusConverter;
import app.data.DataSet;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import java.util.ArrayList;
import java.util.List;

public class OrderEntryView implements ChartListener {
    private Rect bounds;
    private String orderKey;
    private int backgroundColor;
    private boolean initialized = false;
    private QuoteBook.Quote quote = null;
    private OrderBook.Order series = null;
    private ChartView averageTable = null;
    private ChartView askTable = null;
    private ChartView dataPanel = null;
    private TableView bidAskPanel = null;
    private TableView accountPanel = null;
    private ControlPanel splashPanel = null;
    private ControlPanel buttonPanel = null;
    private ControlPanel mmPanel = null;
    private ControlPanel actionPanel = null;
    private TableView alertRequest = null;
    private ChartView bidView = null;
    private ChartView askView = null;
    private TableView bidRequest = null;
    private TableView askRequest = null;
    private ControlPanel derivativesPanel = null;
    private TableView depthRequest = null;
    private BackgroundTask chartRequest = null;
    private boolean autoRefresh = true;
    private boolean canSend = false;
    private boolean historyOpen = false;
    Bitmap backgroundBitmap = null;
    Bitmap autoStopIcon = null;
    private OrderParam orderRequest = new OrderParam();
    private long lastRefreshMillis = 0L;
    private String lastMessage = "";
    private String equityFlag = "N";
    private String marketText = "";
    private String dealCode = "";
    private String lastOrderRef = "";
    private DataSet accountPanel2 = null;
    final float defaultHeight;
    private final GridRowListener orderListener;
    private final ClickListener bidListener;
    private final ClickListener askListener;
    private final SelectionListener buttonListener;
    private final DragListener dataFormat;
    private final ViewChangeListener pageData;
    private boolean busy;
    private final WarningBoxTask warningTask;
    private boolean loading;
    private double equityValue;
    private double lastEquityValue;
    private final GetEquityListener getEquityListener;
    private DataSet orderData;
    private final ViewOrderTask openCloseListener;
    private final SendTfexTask cancelListener;
    private boolean refreshing;
    private DataSet historyData;
    private DataSet dealData;
    private int selectedIndex;
    private double lastPrice;
    private double stopLevel;
    private final SendEquityTask confirmCallback;
    private final ViewOrderTfexTask closeListener;
    private final DealTask dealListener;
    private final DealInfoTfexTask dealInfoTfexTask;
    private final ModeListener modeListener;
    private final HistoryTask historyTask;
    private final RefreshTask refreshTask;
    private String symbol;
    private long orderNumber;
    private String sendDate;
    private long volume;
    private long publicVolume;
    private int rowIndex;
    private String side;
    private DataSet statusData;
    private final StatusTask statusTask;
    private String dealSymbol;
    private long dealOrderNumber;
    private String dealSendDate;
    private String dealStatus;
    private DataSet accountData;
    private final AccountTask accountTask;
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

    private static class OrderItem {
        public long orderNumber;
        public long volume;
        public long matchedVolume;
        public long publicVolume;
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String status = "";
        public String time = "";
        public String sendDate = "";
        public String validity = "";
        public String condition = "";
        public String account = "";
        public String priceType = "";
        public Boolean offline = Boolean.FALSE;
        public String stopCondition = "";
        public String stopSeries = "";
        public String stopPrice = "";
    }

    /**
     * Fetches equity in the background. Only entry accounts query the service; other accounts, and
     * any failure, yield "".
     */
    private class GetEquityListener implements BackgroundWork<String> {
        @Override
        public String doWork(Object... args) {
            String result = "";
            try {
                // The progress indicator is shown from doWork and hidden in onWorkCompleted only
                // after a successful refresh.
                showProgress(true, "Get Equity...");
                if (AppSession.isEntryAccount) {
                    result = AppSession.webService.getEquity(AppSession.currentAccount, AppSession.currentPin);
                }
            } catch (Exception e) {
                AppSession.logError("GeEquityListener.doWork", e);
            }
            return result;
        }

        @Override
        public void onWorkCompleted(String result) {
            try {
                // An empty or failed result is still converted to a double before the view
                // refreshes.
                equityValue = ValueFormatter.toDouble(result);
                AppSession.logDebug("doWorkCompleted = " + equityValue);
                refreshView();
                showProgress(false, "");
            } catch (Exception e) {
                AppSession.logError("GeEquityListener.doWorkCompleted", e);
            }
        }
    }

    private static class OrderParam {
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String validity = "";
        public long volume = 0L;
        public long publicVolume = 0L;
        public int decimals = 0;
        public String condition = "";
        public double stopPrice = 0.0;
        public boolean isMarket = false;
        public String account = "";
        public String position = "";
        public String stopCondition = "";
        public String stopSeries = "";
        public String pin = "";
        public String depositType = "";
    }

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
        this.pageData = new ViewChangeListener() {
            @Override
            public void onChartClicked(ChartView chart) {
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
        this.equityValue = -1.0;
        this.lastEquityValue = -1.0;
        this.getEquityListener = new GetEquityListener();
        this.orderData = null;
        this.openCloseListener = new ViewOrderTask();
        this.cancelListener = new SendTfexTask();
        this.refreshing = false;
        this.historyData = null;
        this.dealData = null;
        this.selectedIndex = 0;
        this.lastPrice = 0.0;
        this.stopLevel = 0.0;
        this.confirmCallback = new SendEquityTask();
        this.closeListener = new ViewOrderTfexTask();
        this.dealListener = new DealTask();
        this.dealInfoTfexTask = new DealInfoTfexTask();
        this.modeListener = new ModeListener();
        this.historyTask = new HistoryTask();
        this.refreshTask = new RefreshTask();
        this.symbol = "";
        this.orderNumber = 0L;
        this.sendDate = "";
        this.volume = 0L;
        this.publicVolume = 0L;
        this.rowIndex = 0;
        this.side = "";
        this.statusData = null;
        this.statusTask = new StatusTask();
        this.dealSymbol = "";
        this.dealOrderNumber = 0L;
        this.dealSendDate = "";
        this.dealStatus = "";
        this.accountData = null;
        this.accountTask = new AccountTask();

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
                                        showAlertMessage("*** Pincode Locked. ***\nPlease logout and login again!");
                                        return;
                                    }

                                    if (AppSession.isEntryAccount) {
                                        if (alertRequest.selectedRow > -1) {
                                            String status = alertRequest.getRow(alertRequest.selectedRow).cell("status").value.trim();
                                            // Only these statuses open the cancel confirmation for
                                            // entry accounts; any other status leaves the tap
                                            // without effect.
                                            if (status.equals("PO") || status.equals("O") || status.equals("OA") || status.equals("OAC") || status.equals("OC") || status.equals("A") || status.equals("POA") || status.equals("AM")) {
                                                // The selected order's fields are kept in these
                                                // members so the asynchronous confirm dialog can act
                                                // on them after it returns.
                                                lastRefreshMillis = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).cell("order_number").value);
                                                lastMessage = alertRequest.getRow(alertRequest.selectedRow).cell("send_date").value;
                                                equityFlag = alertRequest.getRow(alertRequest.selectedRow).cell("offline").value;
                                                marketText = alertRequest.getRow(alertRequest.selectedRow).cell("time").value;
                                                mainView.showConfirmDialogAsync("Cancel Order " + lastRefreshMillis + "?");
                                            }
                                        }
                                    } else {
                                        if (askRequest.selectedRow > -1) {
                                            // The order number and send date are stored before the
                                            // status check, so they are overwritten even when the
                                            // status then blocks the cancel.
                                            lastRefreshMillis = ValueFormatter.toLong(askRequest.getRow(askRequest.selectedRow).cell("order_number").value);
                                            lastMessage = askRequest.getRow(askRequest.selectedRow).cell("send_date").value;
                                            String status = askRequest.getRow(askRequest.selectedRow).cell("status").value.trim();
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
                                                String status = alertRequest.getRow(alertRequest.selectedRow).cell("status").value.trim();
                                                // Thousands separators are stripped before parsing
                                                // so values such as "1,000" read as 1000.
                                                long avail = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).cell("matched").value.replaceAll(",", ""));
                                                // Java binds && tighter than ||, so X and C statuses
                                                // qualify only when the matched volume is above
                                                // zero, while the other listed statuses qualify
                                                // regardless of matched volume.
                                                if (status.equals("O") || status.equals("M") || status.equals("OC") || status.equals("MA") || status.equals("MC") || (status.equals("X") || status.equals("C")) && avail > 0 || status.equals("PO")) {
                                                    long orderNumber = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).cell("order_number").value);
                                                    String side = alertRequest.getRow(alertRequest.selectedRow).cell("side").value.trim();
                                                    String stk = alertRequest.getRow(alertRequest.selectedRow).cell("stock").value.trim();
                                                    long vol = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).cell("volume").value.replaceAll(",", ""));
                                                    // The price cell may carry commas and a "*" marker;
                                                    // both are removed before the value is passed to the
                                                    // edit dialog.
                                                    String pr = alertRequest.getRow(alertRequest.selectedRow).cell("price").value.trim().replaceAll(",", "").replace("*", "");
                                                    long pvol = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).cell("pubvol").value.replaceAll(",", ""));
                                                    String ttf = alertRequest.getRow(alertRequest.selectedRow).cell("ttf").value.trim();
                                                    String acc = alertRequest.getRow(alertRequest.selectedRow).cell("send_date").value;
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
                                    refreshOrderOptions();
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
}
