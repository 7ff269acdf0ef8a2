/*
 * Drives a two-page auto-trade screen drawn on a host view. On the place-order page the user picks
 * a symbol, a side and an algorithm, fills one of two condition panels and sends; on the
 * order-status page auto-trade orders are listed in a grid and the selected one can be cancelled.
 * Every tap on a named control goes through one listener, which opens a dialog on the host view;
 * the answer comes back through onMessage and is written into the matching control, so control
 * text is the form state that validation later reads. Sending is two-step: SendAutoTradeTask "V"
 * validates and stores pendingRequest behind a confirm dialog, and the confirm result starts "S",
 * which checks the pin and posts the stored request. Network work runs in BackgroundTask jobs or a
 * plain thread, and repaints use postInvalidate so those threads can request them.
 */
package sti.i2trade.android.viewEx;

import app.auth.ChartListener;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;

import app.trade.command.AutoTradeCancelCommand;
import app.trade.command.AutoTradeT1Command;
import app.trade.command.AutoTradeT2Command;
import app.trade.command.CommandPadder;
import app.trade.command.OrderDetail;
import app.trade.command.StatusConverter;
import app.data.DataSet;
import app.data.ValueIndex;
import app.message.DealMessage;
import app.message.LastSaleMessage;
import app.message.Message;
import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AutoTradePage implements ChartListener {

    /**
     * Fill color of the side buttons and of the header strip when no side is chosen; initView sets
     * it to a near-black grey.
     */
    int panelColor;
    int textColor;
    /**
     * Host view used for dialogs, for the drawing context and for every repaint request.
     */
    private final MainViewEx view;
    private final float scale;
    /**
     * Device width, used only as the right edge of panelRect.
     */
    private final float bodyWidth;
    /**
     * Cleared while openPage rebuilds the layout and by clear(), and set again at the end of
     * openPage. handleOrder drops ticks while it is false, and handleQuote drops them only when
     * both this and isLoading are false.
     */
    private boolean pageOpen = false;
    private ControlPanel orderButtonPanel;
    private ChartView quotePanel = null;
    private ControlPanel stockPanel = null;
    private ControlPanel actionPanel = null;
    private ControlPanel pinPanel = null;
    private ControlPanel t1Panel = null;
    private ControlPanel t2Panel = null;
    private ControlPanel headerPanel;
    private TableView orderGrid = null;
    private ControlPanel filterPanel;
    private final float unitHeight;
    private final float panelWidth;
    private DataSet stockInfoData = null;
    /**
     * Empty until setNewStockInfo accepts a symbol. The "V" validation step refuses to send while
     * it is empty, and clear() saves it to AppSession.lastStockCode so the next openPage can
     * restore it.
     */
    private String stockCode = "";
    /**
     * Selects the equity path (quote store, quote info, equity credit) or the derivative path
     * (derivative store, series info, derivative credit). setNewStockInfo sets it when a symbol is
     * accepted, and the "V" step sets it again before building the order.
     */
    private boolean isEquity = false;
    /**
     * Set when the search field is tapped. onMessage applies a symbol-selected message (code 1) to
     * this page only while it is true.
     */
    private boolean stockSelected = false;

    /**
     * Active place-order type: "ALG1", "ALGTS" and "ALGSF" use t1Panel, and "ALG2" uses t2Panel.
     * Only setActiveControlByType writes it, after it has turned an ALGSF request that is not
     * allowed into ALG1.
     */
    private String algorithm = "ALG1";
    /**
     * Side letter for the next order: "B", "S", "H" or "C" for entry accounts, "L" or "S"
     * otherwise, or "" when none is chosen. setActiveControlByType normalises it per algorithm,
     * and the "V" step turns "B" into "L" for non-entry accounts.
     */
    private String sideCode = "";

    /**
     * Condition labels offered for the type-1 family. It is null until setActiveControlByType
     * fills it, and the labels are parsed back by toConditionCode and the operator checks, so
     * their wording is part of the protocol.
     */
    private List<String> timingOptions = null;
    private List<String> expireOptions;
    private List<String> takeProfitConditions;
    private List<String> trailStopConditions;
    private List<String> cutLossConditions;
    /**
     * One list reused by the filter dropdowns. Each tap clears and refills it before it is handed
     * to the popup.
     */
    private final List<String> dropdownItems;

    private int activeTextColor;
    private int inactiveTextColor;

    /**
     * Body area below the tabs. draw fills its background per page, and onMessage invalidates it
     * after every message so changed fields repaint.
     */
    private Rect panelRect;
    /**
     * Original bounds of the Sell and Cover buttons, captured in initView. ALG2 for entry accounts
     * moves those buttons, and the type-1 branch of setActiveControlByType puts these rectangles
     * back.
     */
    private Rect sellRect;
    private Rect coverRect;

    /**
     * Fill color of the currently selected type button and side button.
     */
    int activeColor = Color.rgb(32, 32, 32);
    /**
     * Checkbox images swapped into the ALG2 leg checkboxes and the group-cancel box as they
     * toggle. The decoded bitmaps are also passed to t2Panel when it is built.
     */
    Bitmap checkedBitmap = null;
    Bitmap uncheckedBitmap = null;
    /**
     * 0 is the place-order page and 1 is the order-status page. It is set at the end of openPage,
     * and draw and the tab handlers read it.
     */
    private int pageMode = 0;
    /**
     * Algorithm of the order list currently shown on the status page, taken from the "Type"
     * filter. It is separate from algorithm: cancel requests send it as their market, and
     * updateAutoTradeOrder uses it to format rows.
     */
    private String tradeAlgo = "ALG1";
    private String historyFilter = "Active";
    /**
     * Tells onMessage what an OK from the confirm dialog means: 0 sends the pending order, and 1
     * runs the cancel of cancelRequest. btnSend sets it to 0 and btnCancel sets it to 1 right
     * before their dialogs are shown.
     */
    private int pendingAction = 0;

    /**
     * Cancel command built from the selected grid row when Cancel is tapped, then sent by
     * CancelAutoTradeTask after the user confirms.
     */
    private AutoTradeCancelCommand cancelRequest;
    /**
     * Order built by the "V" validation step and posted by the "S" step. It stays null until the
     * first successful validation, and each later validation replaces it.
     */
    private CommandPadder pendingRequest = null;

    /**
     * Guards reloadCreditAsync so only one credit load is in flight. reloadCredit clears it after
     * its try block, so it is cleared even when the load throws.
     */
    private boolean creditLoading = false;
    /**
     * Credit responses are kept after reloadCredit so updateOnHand can re-read positions when only
     * the side changes, without another request.
     */
    private DataSet equityDataset = null;
    private DataSet tfexDataset = null;
    /**
     * Credit type read from the first CUSTOMER_CREDIT row. It decides which label and amount show
     * in the limit field.
     */
    private int creditType = 0;
    private double buyCreditLimit = 0;
    private double totalCreditLimit = 0;

    // order grid
    private long lastRefNo = -1;
    /**
     * lastRefNo and lastAvgText carry state from one grid row to the next while an ALG2 list is
     * filled, so legs that share a ref number collapse into one command. LoadAutoTradeOrdersTask
     * resets both before each pass.
     */
    private String lastAvgText = "";
    /**
     * Parsed order list. It is reused between loads and emptied once the rows are copied into the
     * grid.
     */
    private DataSet autoTradeDataset = null;

    /**
     * True while LoadStockInfoTask runs; setNewStockInfo ignores new symbols until it clears.
     */
    private boolean stockLoading = false;
    /**
     * Set through setLoading while the order list loads or an order is posted. reloadOrders skips
     * a new load while it is true.
     */
    private boolean isLoading = false;

    /**
     * Single tap handler shared by every panel on the page. A first switch handles names common to
     * both algorithms and returns; names it does not match fall through to a second switch chosen
     * by the active algorithm. Most branches only open a dialog, and the value chosen arrives
     * later in onMessage.
     */
    private final SelectionListener pageButtonListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control item) {
            try {
                // Taps on hidden controls are ignored, because fields that share one spot (value
                // box and period dropdown, for example) are told apart only by visibility.
                if (!item.visible) {
                    return;
                }
                AppSession.logDebug("control = " + item.name);

                switch (item.name) {
                    case "stock":
                        stockSelected = true;
                        view.showFindStockDialog(item.name, item.text);
                        return;
                    case "btnCancel":
                        // Once pin attempts reach the limit, cancel is refused until the user logs
                        // in again. pinRetryCount is raised by failed pin checks in both send and
                        // cancel.
                        if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
                            showAlertAsync("*** Pincode Locked. ***\nPlease logout and login again!");
                            return;
                        }
                        // Cancel needs a selected row. The status cell holds display text, so it
                        // is turned back into a code, and only "P", "W" and "PM" orders can be
                        // cancelled; other rows are ignored without a message.
                        if (orderGrid.selectedRow > -1) {
                            String status = orderGrid.getRow(orderGrid.selectedRow).getState("status").label;
                            status = StatusConverter.nameToCode(status.trim());
                            if (!status.equals("P") && !status.equals("W") && !status.equals("PM")) {
                                return;
                            }
                            // Ref number and symbol come from the hidden row state that
                            // updateAutoTradeOrder stored, not from visible cells.
                            long refNo = ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("ref_no").label);
                            String symbol = orderGrid.getRow(orderGrid.selectedRow).getState("stock").label;
                            AutoTradeCancelCommand.CancelItem orderItem = new AutoTradeCancelCommand.CancelItem(refNo, symbol);
                            cancelRequest = new AutoTradeCancelCommand();
                            cancelRequest.account = AppSession.loginUserId;
                            // The market sent is tradeAlgo, the algorithm of the list on screen,
                            // so a cancel matches the orders being viewed rather than the
                            // place-order type.
                            cancelRequest.market = tradeAlgo;
                            cancelRequest.items.add(orderItem);
                            // Marks the coming confirm result as a cancel, so onMessage code 4
                            // runs cancelOrderTask instead of posting an order.
                            pendingAction = 1;
                            view.showSecondConfirmDialogAsync("Cancel Auto Trade Ref# " + orderItem.itemId + "?");
                        }
                        return;
                    case "cbPosition":
                        // Position choices for non-entry accounts; ALG2 offers only "Close", while
                        // the other types also offer "Open". The choice feeds sendSide in the "V"
                        // step.
                        List<String> cbItems = new ArrayList<>();
                        if (!algorithm.equals("ALG2")) {
                            cbItems.add("Open");
                        }
                        cbItems.add("Close");
                        view.showPopupDialog(item.name, cbItems, item.text);
                        return;
                    case "btnType1":
                        // Type buttons keep the current side; setActiveControlByType may still
                        // change it to fit the new type.
                        setActiveControlByType("ALG1", sideCode);
                        AppSession.saveInternalFunctionAccessLog("Auto_PlaceOrd", "BarType1");
                        return;
                    case "btnType2":
                        // Entry accounts without a credit balance enter ALG2 on the sell side.
                        // setActiveControlByType applies the same rule again, so this pre-choice
                        // only sets where the normalising starts.
                        if (AppSession.isEntryAccount) {
                            if (AppSession.isCreditBalanceAccount()) {
                                setActiveControlByType("ALG2", sideCode);
                            } else {
                                setActiveControlByType("ALG2", "S");
                            }
                        } else {
                            setActiveControlByType("ALG2", sideCode);
                        }
                        AppSession.saveInternalFunctionAccessLog("Auto_PlaceOrd", "BarType2");
                        return;
                    case "btnType3":
                        setActiveControlByType("ALGTS", sideCode);
                        return;
                    case "btnType4":
                        setActiveControlByType("ALGSF", sideCode);
                        return;
                    case "btnBuy":
                        // Non-entry accounts label this button "Long" and use "L"; entry accounts
                        // use "B". updateOnHand then refreshes the on-hand figure, which for entry
                        // accounts depends on the side.
                        if (!AppSession.isEntryAccount) {
                            setActiveControlByType(algorithm, "L");
                        } else {
                            setActiveControlByType(algorithm, "B");
                        }
                        updateOnHand();
                        return;
                    case "btnSell":
                        setActiveControlByType(algorithm, "S");
                        updateOnHand();
                        return;
                    case "btnShort":
                        setActiveControlByType(algorithm, "H");
                        updateOnHand();
                        return;
                    case "btnCover":
                        setActiveControlByType(algorithm, "C");
                        updateOnHand();
                        return;
                    case "cbExpire":
                        view.showPopupDialog(item.name, expireOptions, item.text);
                        return;
                    case "btnSend":
                        // Resets the confirm routing to "send" before validating. The "V" task
                        // disables Send and checks the form in onResult on the UI thread; it makes
                        // no server call.
                        pendingAction = 0;
                        new BackgroundTask().execute(new SendAutoTradeTask("V"), "");
                        return;
                    case "pin":
                        view.showInputPinAsync(item.name, "Input Pincode", item.text);
                        return;
                    case "btnClear":
                        clearAutoTrade();
                        return;
                    case "youtube":
                        // Opens a fixed external page in the app's web view dialog.
                        AppSession.showWebviewDialog("http://www.youtube.com");
                        return;
                    case "view_order":
                        // Tapping the tab of the page already shown does nothing, so the page is
                        // not rebuilt and reloaded twice.
                        if (pageMode == 1) {
                            return;
                        }
                        openPage(1);
                        return;
                    case "place_order":
                        if (pageMode == 0) {
                            return;
                        }
                        openPage(0);
                        return;
                    case "cbStatus":
                        // The status filter offers "ALL" plus the display names of eight status
                        // codes. The chosen text returns through onMessage, and
                        // LoadAutoTradeOrdersTask turns it back into a code with nameToCode.
                        dropdownItems.clear();
                        dropdownItems.add("ALL");
                        dropdownItems.add(StatusConverter.statusText("X"));
                        dropdownItems.add(StatusConverter.statusText("D"));
                        dropdownItems.add(StatusConverter.statusText("F"));
                        dropdownItems.add(StatusConverter.statusText("R"));
                        dropdownItems.add(StatusConverter.statusText("P"));
                        dropdownItems.add(StatusConverter.statusText("S"));
                        dropdownItems.add(StatusConverter.statusText("W"));
                        dropdownItems.add(StatusConverter.statusText("SF"));
                        view.showPopupDialog(item.name, dropdownItems, item.text);
                        return;
                    case "cbHistory":
                        dropdownItems.clear();
                        dropdownItems.add("Active");
                        dropdownItems.add("History");
                        view.showPopupDialog(item.name, dropdownItems, item.text);
                        return;
                    case "cbAutotradeType":
                        // The type filter offers "1", "2" and "MM"; each branch adds the same "MM"
                        // entry. LoadAutoTradeOrdersTask maps these labels to algorithm codes.
                        dropdownItems.clear();
                        dropdownItems.add("1");
                        dropdownItems.add("2");
                        if (AppSession.isEntryAccount) {
                            if (AppSession.isCreditBalanceAccount()) {
                                dropdownItems.add("MM");
                            } else {
                                dropdownItems.add("MM");
                            }
                        } else {
                            dropdownItems.add("MM");
                        }
                        view.showPopupDialog(item.name, dropdownItems, item.text);
                        return;
                }

                // Fields of the single-condition panel, shared by ALG1, ALGTS and ALGSF.
                if (algorithm.equals("ALG1")
                        || algorithm.equals("ALGTS")
                        || algorithm.equals("ALGSF")) {

                    switch (item.name) {
                        case "volumeT1":
                            // The dialog gets the volume without thousands separators. The last
                            // argument is "E" for entry accounts and "T" otherwise.
                            view.showInputVolumeAsync(item.name, "Input Volume", item.text.replace(",", ""), AppSession.isEntryAccount ? "E" : "T");
                            break;
                        case "tbPriceT1":
                            // ALGSF has no price entry; setActiveControlByType greys the field for
                            // that type.
                            if (!algorithm.equals("ALGSF")) {
                                view.showInputPriceAsync(item.name, "Input Price", stockPanel.getControl("stock").text, item.text.replace(",", ""));
                            }
                            break;
                        case "cbT1Cond":
                            view.showPopupDialog(item.name, timingOptions, item.text);
                            break;
                        case "tbT1CondValue":
                            // The prompt reuses the current caption, which is "Value" or "Periods"
                            // depending on the condition picked.
                            view.showSingleLineInputAsync(item.name, "Input " + t1Panel.getControl("@lbT1CondValue").text, item.text.replace(",", ""));
                            break;
                        case "cbT1CondValue":
                            // Periods offered depend on the chosen condition, via getValueItems. A
                            // plain "Last" condition gets an empty list, but that case shows the
                            // typed value box instead of this dropdown.
                            view.showPopupDialog(item.name, getValueItems(t1Panel.getControl("cbT1Cond").text), item.text);
                            break;
                        // MP and a typed price exclude each other: toggling MP clears the price,
                        // and a price typed later clears MP in onMessage. ALGSF ignores the
                        // toggle.
                        case "chbPriceMPT1":
                            if (!algorithm.equals("ALGSF")) {
                                item.highlighted = !item.highlighted;
                                invalidateRect(t1Panel.getBounds(item.name));
                                t1Panel.getControl("tbPriceT1").text = "";
                                invalidateRect(t1Panel.getBounds("tbPriceT1"));
                            }
                            break;
                        case "slippage1":
                            view.showSingleLineInputAsync(item.name, "Input Slippage(%).", item.text);
                            break;
                        case "stoptime":
                            // Fixed stop times for the timing-stop type; non-entry accounts get
                            // two later sessions as well. The "V" step strips the colon, so
                            // "12:20" is sent as "1220".
                            List<String> timeOptions = new ArrayList<>();
                            timeOptions.add("12:20");
                            timeOptions.add("12:25");
                            timeOptions.add("16:20");
                            timeOptions.add("16:25");
                            if (!AppSession.isEntryAccount) {
                                timeOptions.add("22:20");
                                timeOptions.add("22:25");
                            }
                            view.showPopupDialog(item.name, timeOptions, item.text);
                            break;
                    }
                } else if (algorithm.equals("ALG2")) {

                    // Fields of the three-leg ALG2 panel: take profit, trailing stop and cut loss.
                    switch (item.name) {
                        case "tbValueT2TackeProfit":
                            view.showSingleLineInputAsync(item.name, "Input Value", item.text);
                            break;
                        case "tbPriceT2TakeProfit":
                            view.showTextBoxAsync(item.name, "Input Price", item.text);
                            break;
                        case "cbT2CondTakeProfit":
                            view.showPopupDialog(item.name, takeProfitConditions, item.text);
                            break;
                        case "cbT2CondTrailStop":
                            view.showPopupDialog(item.name, trailStopConditions, item.text);
                            break;
                        case "valueT2TrailStop":
                            // Trailing-stop and cut-loss periods come from getValueItems, chosen
                            // by the selected condition.
                            view.showPopupDialog(item.name, getValueItems(t2Panel.getControl("cbT2CondTrailStop").text), item.text);
                            break;
                        case "tbT2TrailStopPrice":
                            view.showTextBoxAsync(item.name, "Input Price", item.text);
                            break;
                        case "cbT2CondCutLoss":
                            view.showPopupDialog(item.name, cutLossConditions, item.text);
                            break;
                        case "valueT2CutLoss":
                            view.showPopupDialog(item.name, getValueItems(t2Panel.getControl("cbT2CondCutLoss").text), item.text);
                            break;
                        case "valueT2CutLoss_1":
                            view.showSingleLineInputAsync(item.name, "Input Value", item.text);
                            break;
                        case "tbT2CutlossPrice":
                            view.showTextBoxAsync(item.name, "Input Price", item.text);
                            break;
                        case "volumeLastT2":
                            view.showInputVolumeAsync(item.name, "Input Volume", item.text.replace(",", ""), AppSession.isEntryAccount ? "E" : "T");
                            break;
                        case "tbSlippage2":
                            view.showSingleLineInputAsync(item.name, "Input Slippage(%).", item.text);
                            break;
                        // Leg checkboxes keep their state in highlighted, which the "V" step reads
                        // to decide which legs to build. The image is swapped to match.
                        case "chbTakeProfit":
                        case "chbTrailingStop":
                        case "chbCutLoss":
                            item.highlighted = !item.highlighted;
                            item.setImage(item.highlighted ? checkedBitmap : uncheckedBitmap);
                            invalidateRect(t2Panel.getBounds(item.name));
                            break;
                        // Group cancel is sent as "Y" when highlighted and "N" otherwise on every
                        // ALG2 leg.
                        case "chkGroupcancel":
                            item.highlighted = !item.highlighted;
                            if (item.highlighted) {
                                t2Panel.getControl("chkGroupcancel").setImage(checkedBitmap);
                            } else {
                                t2Panel.getControl("chkGroupcancel").setImage(uncheckedBitmap);
                            }
                            invalidateRect(t2Panel.getBounds(item.name));
                            break;
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("OnButtonClick", ex);
            }
        }
    };

    /**
     * Repaints only the area of the quote chart or table that changed.
     */
    private final app.chart.ChartListener quoteListener = new app.chart.ChartListener() {
        @Override
        public void onViewUpdated(ChartView chart) {
            invalidateRect(chart.bounds);
        }

        @Override
        public void onItemClicked(TableView table) {
            invalidateRect(table.getBounds());
        }
    };

    /**
     * Single task objects reused for every run. SendAutoTradeTask is created anew each time
     * because it carries its action, "V" or "S".
     */
    private final LoadStockInfoTask loadStockTask = new LoadStockInfoTask();
    private final DisclaimerCheckTask disclaimerCheckTask = new DisclaimerCheckTask();
    private final LoadAutoTradeOrdersTask loadOrdersTask = new LoadAutoTradeOrdersTask();
    private final GridRowListener gridRowListener = this::refreshGridRow;
    private final ClickListener recordClickListener = this::onRecordClick;
    private final CancelAutoTradeTask cancelOrderTask = new CancelAutoTradeTask();

    /**
     * unitHeight is the vertical unit; panelWidth and scale are handed to each panel and set its
     * text size and horizontal scale. The take-profit, trailing-stop and cut-loss condition lists
     * start empty and are filled when ALG2 is activated.
     */
    public AutoTradePage(MainViewEx view, float deviceWidth, float unitHeight, float panelWidth, float scale) {
        this.view = view;
        this.unitHeight = unitHeight;
        this.panelWidth = panelWidth;
        this.scale = scale;
        this.bodyWidth = deviceWidth;

        // The "V" step maps these labels to days by substring, so changing the wording also
        // changes the days sent.
        expireOptions = new ArrayList<>();
        expireOptions.add("End Day");
        expireOptions.add("30 Days");
        expireOptions.add("60 Days");
        expireOptions.add("90 Days");
        expireOptions.add("180 Days");

        takeProfitConditions = new ArrayList<>();
        trailStopConditions = new ArrayList<>();
        cutLossConditions = new ArrayList<>();
        dropdownItems = new ArrayList<>();
        initView();
    }

    /**
     * Runs one step of the send flow. With "V", doInBackground only disables Send, and onResult
     * validates the form, builds pendingRequest and asks for confirmation. With "S",
     * doInBackground checks the pin and posts pendingRequest, and onResult shows the server's
     * answer. Send stays disabled until a warning is dismissed, the confirm dialog is declined, or
     * the "S" result is handled.
     */
    private class SendAutoTradeTask implements BackgroundWork<Boolean> {

        private String responseText = "";
        private String statusText = "";
        private final String action;

        public SendAutoTradeTask(String action) {
            this.action = action;
        }

        @Override
        public Boolean doInBackground(Object... objects) {
            Boolean success = true;
            try {
                // Disabling Send first blocks a second submit while a step is in flight.
                // invalidateRect uses postInvalidate, so it can be called from this background
                // thread.
                pinPanel.getControl("btnSend").enabled = false;
                invalidateRect(pinPanel.getBounds("btnSend"));

                if (action.equals("S")) {
                    // checkPinCode sets AppSession.isPinVerified and returns the text shown on
                    // failure. The order is posted only when the pin passes.
                    statusText = AppSession.checkPinCode();
                    if (AppSession.isPinVerified) {
                        setLoading(true, "loading...");
                        // Posts the request built by the last "V" run.
                        responseText = AppSession.orderServerApi.sendOrder(pendingRequest.render());
                    }
                }
            } catch (Exception ex) {
                // The exception message becomes the text of the "Fail::" warning shown in
                // onResult.
                responseText = ex.getMessage();
                success = false;
            }
            return success;
        }

        @Override
        public void onResult(Boolean ret) {
            try {
                // A failed step also clears the loading splash that "S" may have shown.
                if (!ret) {
                    setLoading(false, "");
                    showWarningAsync("Fail::" + responseText);
                    return;
                }

                // Checks run in this order and stop at the first failure. Each failure shows a
                // warning box, and its Ok re-enables Send through enableSend.
                if (action.equals("V")) {
                    if (!AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
                        showWarningAsync(AppSession.currentAccount + " is not allowed to buy / sell.");
                        return;
                    }

                    if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
                        showWarningAsync("*** Pincode Locked. ***\nPlease logout and login again!");
                        return;
                    }

                    if (sideCode.equals("")) {
                        showWarningAsync("Invalid Side!.");
                        return;
                    }

                    if (stockCode.equals("")) {
                        showWarningAsync("Symbol is empty!!!");
                        return;
                    }

                    // The symbol is checked again against the store of its kind, and isEquity is
                    // set from the account type rather than from the symbol search.
                    if (AppSession.isEntryAccount) {
                        if (AppSession.stockStore.getQuoteBySymbol(stockCode).quoteId <= 0) {
                            showWarningAsync("Invalid order symbol '" + stockCode + "'");
                            return;
                        }
                        isEquity = true;
                    } else {
                        OrderBook.Order order = AppSession.derivStore.getByName(stockCode);
                        if (order.orderId.intValue() <= 0 || !order.isActive()) {
                            showWarningAsync("Invalid order symbol '" + stockCode + "'");
                            return;
                        }
                        isEquity = false;
                    }

                    String sendSide;
                    // Entry accounts send no position. Other accounts send "O" for Open and "C"
                    // for Close, and an empty choice is refused.
                    if (AppSession.isEntryAccount) {
                        sendSide = "";
                    } else {
                        String sideText = actionPanel.getControl("cbPosition").text;
                        if (sideText.toLowerCase().equals("open")) {
                            sendSide = "O";
                        } else if (sideText.toLowerCase().equals("close")) {
                            sendSide = "C";
                        } else {
                            showWarningAsync("Invalid Position!");
                            return;
                        }
                    }

                    int validDays;
                    // Expiry text is read by substring; "End" is checked first. For example "End
                    // Day" gives 1 and "60 Days" gives 60, and text matching none gives 0. The day
                    // count is stored in the validSeconds field.
                    if (pinPanel.getControl("cbExpire").text.toLowerCase().contains("end")) {
                        validDays = 1;
                    } else if (pinPanel.getControl("cbExpire").text.contains("30")) {
                        validDays = 30;
                    } else if (pinPanel.getControl("cbExpire").text.contains("60")) {
                        validDays = 60;
                    } else if (pinPanel.getControl("cbExpire").text.contains("90")) {
                        validDays = 90;
                    } else if (pinPanel.getControl("cbExpire").text.contains("180")) {
                        validDays = 180;
                    } else {
                        validDays = 0;
                    }

                    if (algorithm.equals("ALG1")
                            || algorithm.equals("ALGTS")
                            || algorithm.equals("ALGSF")) {

                        AutoTradeT1Command cmd1 = new AutoTradeT1Command();
                        cmd1.account = AppSession.loginUserId;
                        cmd1.validSeconds = validDays;
                        // toConditionCode returns "" when the label names no known condition, for
                        // example before any condition is picked.
                        String condCode = toConditionCode(t1Panel.getControl("cbT1Cond").text);

                        if (condCode.equals("")) {
                            showWarningAsync("Conditions is empty!");
                            return;
                        }

                        int condOperator;
                        // Two-character operators are tested before one-character ones, because
                        // ">=" also contains ">". indexOf must be above 0, so the symbol has to
                        // follow a prefix. For example "Last > SMA (Day)" has ">" at index 5 and
                        // gives 3.
                        if (t1Panel.getControl("cbT1Cond").text.indexOf(">=") > 0) {
                            condOperator = 1;
                        } else if (t1Panel.getControl("cbT1Cond").text.indexOf("<=") > 0) {
                            condOperator = 2;
                        } else if (t1Panel.getControl("cbT1Cond").text.indexOf(">") > 0) {
                            condOperator = 3;
                        } else if (t1Panel.getControl("cbT1Cond").text.indexOf("<") > 0) {
                            condOperator = 4;
                        } else {
                            condOperator = 0;
                        }

                        // Volume must parse as a positive whole number once commas are removed.
                        long volumeLong = ValueFormatter.toLong(t1Panel.getControl("volumeT1").text.replace(",", ""));
                        if (volumeLong <= 0) {
                            showWarningAsync("Invalid volume");
                            return;
                        }

                        String priceText = t1Panel.getControl("tbPriceT1").text;
                        priceText = priceText.replace(",", "");

                        // empty price falls back to market price unless short
                        if (priceText.equals("") && !sideCode.equals("H")) {
                            if (t1Panel.getControl("chbPriceMPT1").highlighted) {
                                priceText = "MP";
                            } else {
                                priceText = "";
                            }
                        }

                        priceText = ValueFormatter.formatNumber(priceText);

                        if (priceText.equals("")) {
                            showWarningAsync("Price is empty!");
                            return;
                        }

                        // isValidPrice shows its own warning, so this only stops the flow.
                        if (!isValidPrice(priceText, true)) {
                            return;
                        }

                        double conditionValue;
                        double conditionPrice;
                        // Plain "Last" conditions take a typed value, which is also sent as the
                        // condition price. Indicator conditions take a period from the dropdown
                        // and send -1 as the condition price.
                        if (!condCode.equals("SMA") && !condCode.equals("HHV") && !condCode.equals("LLV")
                                && !condCode.equals("DISH") && !condCode.equals("RBLOW")) {
                            conditionValue = ValueFormatter.toDouble(t1Panel.getControl("tbT1CondValue").text.replace(",", ""));
                            // short
                            if (sideCode.equals("H") && ValueFormatter.toDouble(priceText) < conditionValue) {
                                showWarningAsync("Invalid short price. [Price >= Value]");
                                return;
                            }
                            conditionPrice = conditionValue;
                        } else {
                            conditionValue = ValueFormatter.toDouble(t1Panel.getControl("cbT1CondValue").text);
                            conditionPrice = -1;
                        }

                        // Covers both a zero entry and text that does not parse, since both give a
                        // value of 0 or less.
                        if (conditionValue <= 0) {
                            showWarningAsync("Invalid value condition");
                            return;
                        }

                        if (priceText.equals("MP") && sideCode.equals("H")) {
                            showWarningAsync("MP doesn't support in Short!");
                            return;
                        }

                        String time;
                        // Only the timing-stop type sends a stop time, as HHMM; the others send
                        // "".
                        if (algorithm.equals("ALGTS")) {
                            time = t1Panel.getControl("stoptime").text;
                            time = time.replace(":", "");
                            if (time.equals("")) {
                                showWarningAsync("Invalid Stop Time!");
                                return;
                            }
                        } else {
                            time = "";
                        }

                        double slippage = 0;
                        // Slippage is needed only for the discount-high and rebound-low conditions
                        // and must lie from 0.01 to 99 percent. For example 0.005 is refused.
                        if (condCode.equals("DISH") || condCode.equals("RBLOW")) {
                            slippage = ValueFormatter.toDouble(t1Panel.getControl("slippage1").text);
                            if (slippage == 0) {
                                showWarningAsync("Invalid Slippage [More than Zero]!");
                                return;
                            } else if (!(slippage >= 0.01F && slippage <= 99F)) {
                                showWarningAsync("Invalid Slippage! [0.01% - 99%]");
                                return;
                            }
                        }

                        if (!AppSession.isEntryAccount) {
                            // For non-entry accounts "B" becomes "L". The field itself is changed,
                            // so the new side stays in effect after this send.
                            if (sideCode.equals("B")) {
                                sideCode = "L";
                            }
                        } else {
                            // short
                            if (sideCode.equals("H") && condCode.equals("LAST") && condOperator == 4 && !priceText.equals("MP")) {
                                double chkPrice;
                                double condPrice = conditionValue;
                                double price = ValueFormatter.toDouble(priceText);
                                QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(stockCode);
                                double ts = TradeHelper.getTickSize(quote.enabled, condPrice);
                                chkPrice = condPrice - ts;
                                if (price < chkPrice) {
                                    showWarningAsync("Invalid short price,[>=" + chkPrice + "]");
                                    return;
                                }
                            }
                        }

                        // Type-1 orders go out as one detail with sub-index 0. The slot that ALG2
                        // fills with the group-cancel flag is "N" here, and the slippage, stop
                        // time, market kind and position slots carry the values checked above.
                        cmd1.detail = new OrderDetail(0L, 0, algorithm, AppSession.loginUserId, stockCode,
                                condCode, condOperator, conditionValue, conditionPrice, AppSession.currentAccount,
                                sideCode, volumeLong, priceText, "", AppSession.currentPcCode, "N", slippage, time, isEquity, sendSide, "", "", AppSession.getIpAddress(true));
                        // The request is only stored here; it is posted after the user confirms,
                        // by the "S" step.
                        pendingRequest = new CommandPadder();
                        pendingRequest.formatWith("T1", cmd1);
                        // Builds the condition line for the confirm text. For example ALG1 with
                        // "LAST", operator 3 and value 12.5 gives "Last " plus the ">" symbol and
                        // the formatted 12.5; indicator conditions show their name and period
                        // instead.
                        String condTxt;
                        if (algorithm.equals("ALGSF")) {
                            condTxt = "SET ";
                        } else {
                            condTxt = "Last ";
                        }

                        condTxt += StatusConverter.operatorSymbol(condOperator) + " ";
                        switch (condCode) {
                            case "SMA":
                                condTxt += "SMA (" + conditionValue + ")";
                                break;
                            case "HHV":
                                condTxt += "Break High (" + conditionValue + ")";
                                break;
                            case "LLV":
                                condTxt += "Break Low (" + conditionValue + ")";
                                break;
                            case "DISH":
                                condTxt += "Discount High (" + conditionValue + ")";
                                break;
                            case "RBLOW":
                                condTxt += "Rebound Low (" + conditionValue + ")";
                                break;
                            default:
                                condTxt += ValueFormatter.formatNumber(conditionValue);
                                break;
                        }

                        if (algorithm.equals("ALGTS")) {
                            condTxt += "\nTiming : " + ValueFormatter.formatTime(time);
                        }

                        String alg = "";
                        switch (algorithm) {
                            case "ALG1":
                                alg = "Simple";
                                break;
                            case "ALGTS":
                                alg = "Timing Stop";
                                break;
                            case "ALGSF":
                                alg = "SET Filter";
                                break;
                        }

                        String conformString = "Auto Trade : " + alg + "\nAccount : " + AppSession.currentAccount + "\n"
                                + TradeHelper.getSideName(sideCode) + " : \u2018" + stockCode + "\u2019"
                                + "\nVolume : " + ValueFormatter.formatAmount(volumeLong, true) + "\nPrice : " + priceText
                                + "\nCondition : " + condTxt;

                        // The dialog's answer comes back as onMessage code 4. "OK" runs the "S"
                        // step, and anything else re-enables Send.
                        view.showConfirmDialogAsync(conformString);

                    } else if (algorithm.equals("ALG2")) {
                        // subCmdTxt grows by one line per checked leg. If it is still empty at the
                        // end, no leg was chosen and nothing is stored.
                        String subCmdTxt = "";
                        String groupCancel;

                        if (t2Panel.getControl("chkGroupcancel").highlighted) {
                            groupCancel = "Y";
                        } else {
                            groupCancel = "N";
                        }

                        // One volume is shared by every leg of the ALG2 order.
                        long volume = ValueFormatter.toLong(t2Panel.getControl("volumeLastT2").text.replace(",", ""));
                        if (volume <= 0) {
                            showWarningAsync("Invalid volume");
                            return;
                        }

                        List<OrderDetail> subItems = new ArrayList<>();

                        AutoTradeT2Command cmd2 = new AutoTradeT2Command();
                        cmd2.account = AppSession.loginUserId;
                        cmd2.symbol = stockCode;
                        cmd2.side = sideCode;
                        cmd2.validSeconds = validDays;

                        // The price comes from the take-profit price field and is required even
                        // when take profit is not checked. clearAutoTrade resets that field to
                        // "MP".
                        String priceText = ValueFormatter.formatNumber(t2Panel.getControl("tbPriceT2TakeProfit").text);
                        if (priceText.equals("")) {
                            showWarningAsync("Price is empty!");
                            return;
                        }

                        // Take Profit
                        if (t2Panel.getControl("chbTakeProfit").highlighted) {
                            int condOperator = toComparisonCode(t2Panel.getControl("cbT2CondTakeProfit").text);
                            String condCode = toConditionCode(t2Panel.getControl("cbT2CondTakeProfit").text);
                            if (condCode.equals("")) {
                                showWarningAsync("Take Profit : Invalid condition");
                                return;
                            }
                            double conditionValue = ValueFormatter.toDouble(t2Panel.getControl("tbValueT2TackeProfit").text);
                            if (conditionValue <= 0) {
                                showWarningAsync("Take Profit : Invalid value condition");
                                return;
                            }
                            subItems.add(new OrderDetail(0L, 1, "ALG2", AppSession.loginUserId, stockCode,
                                    condCode, condOperator, conditionValue, conditionValue, AppSession.currentAccount,
                                    sideCode, volume, priceText, "", AppSession.currentPcCode, groupCancel, 0.0, "", isEquity, sendSide, "", "", AppSession.getIpAddress(true)));

                            subCmdTxt = "\nTake Profit : Last " + StatusConverter.operatorSymbol(condOperator) + " " + ValueFormatter.formatNumber(conditionValue);
                        }

                        // Trail Stop
                        if (t2Panel.getControl("chbTrailingStop").highlighted) {
                            int condOperator = toComparisonCode(t2Panel.getControl("cbT2CondTrailStop").text);
                            String condCode = toConditionCode(t2Panel.getControl("cbT2CondTrailStop").text);
                            if (condCode.equals("")) {
                                showWarningAsync("Trailing Stop : Conditions is empty!");
                                return;
                            }
                            int period = ValueFormatter.toInt(t2Panel.getControl("valueT2TrailStop").text);
                            if (period <= 0) {
                                showWarningAsync("Trailing Stop : Invalid value condition");
                                return;
                            }

                            double slippage = 0;
                            if (condCode.equals("DISH") || condCode.equals("RBLOW")) {
                                slippage = ValueFormatter.toDouble(t2Panel.getControl("tbSlippage2").text);
                                if (slippage == 0) {
                                    showWarningAsync("Invalid Slippage [More than Zero]!");
                                    return;
                                } else if (!(slippage >= 0.01F && slippage <= 99F)) {
                                    showWarningAsync("Invalid Slippage! [0.01% - 99%]");
                                    return;
                                }
                            }
                            subItems.add(new OrderDetail(0L, 2, "ALG2", AppSession.loginUserId, stockCode,
                                    condCode, condOperator, period, -1.0, AppSession.currentAccount,
                                    sideCode, volume, "MP", "", AppSession.currentPcCode, groupCancel, slippage, "", isEquity, sendSide, "", "", AppSession.getIpAddress(true)));

                            subCmdTxt += "\nTrailing Stop : " + t2Panel.getControl("cbT2CondTrailStop").text + " Period(" + period + ")";
                        }

                        // Cut Loss
                        if (t2Panel.getControl("chbCutLoss").highlighted) {
                            int condOperator = toComparisonCode(t2Panel.getControl("cbT2CondCutLoss").text);
                            String condCode = toConditionCode(t2Panel.getControl("cbT2CondCutLoss").text);
                            if (condCode.equals("")) {
                                showWarningAsync("Cut Loss : Conditions is empty!");
                                return;
                            }
                            double conditionValue = ValueFormatter.toDouble(t2Panel.getControl("valueT2CutLoss").text);

                            if (conditionValue <= 0) {
                                conditionValue = ValueFormatter.toDouble(t2Panel.getControl("valueT2CutLoss_1").text);
                            }

                            if (conditionValue <= 0) {
                                showWarningAsync("Cut Loss : Invalid value condition");
                                return;
                            }

                            subItems.add(new OrderDetail(0L, 3, "ALG2", AppSession.loginUserId, stockCode,
                                    condCode, condOperator, conditionValue, -1.0, AppSession.currentAccount,
                                    sideCode, volume, "MP", "", AppSession.currentPcCode, groupCancel, 0.0, "", isEquity, sendSide, "", "", AppSession.getIpAddress(true)));
                            // The confirm line shows a plain price for a "Last" cut loss and
                            // "Period(n)" for break-high or break-low.
                            subCmdTxt += "\nCut loss : " + t2Panel.getControl("cbT2CondCutLoss").text
                                    + (condCode.equals("LAST")
                                            ? " " + ValueFormatter.formatNumber(Double.valueOf(conditionValue))
                                            : " Period(" + ValueFormatter.formatNumber(Double.valueOf(conditionValue)) + ")");
                        }

                        if (!subCmdTxt.equals("")) {
                            // Legs are attached only when at least one was built, so a request
                            // with no legs is never stored.
                            cmd2.subItems = subItems;
                            pendingRequest = new CommandPadder();
                            pendingRequest.formatWith("T2", cmd2);
                            String conformString
                                    = "Auto Trade : "
                                    + "Account : " + AppSession.currentAccount + "\n"
                                    + TradeHelper.getSideName(sideCode) + " : \u2018" + stockCode + "\u2019" + "\n"
                                    + "Volume : " + ValueFormatter.formatAmount(volume, true) + "\n"
                                    + "Price : " + priceText + "\n"
                                    + "<Condition>" + subCmdTxt;
                            view.showConfirmDialogAsync(conformString);

                        } else {
                            showWarningAsync("Conditions is empty!");
                        }
                    }

                } else if (action.equals("S")) {
                    // A failed pin check adds one to the retry count; at the limit, both send and
                    // cancel refuse to go on. The warning's Ok re-enables Send.
                    if (!AppSession.isPinVerified) {
                        AppSession.pinRetryCount++;
                        showWarningAsync(statusText);
                        return;
                    }

                    // An empty reply and an "INVALID_SESSION_KEY" reply get their own warnings.
                    // Any other reply is parsed, and the first "Results" row's message decides the
                    // outcome: "ok" reports success and clears the form, and any other message is
                    // shown as the failure.
                    if (responseText.trim().equals("")) {
                        showWarningAsync("Request fail , return empty!!!");

                    } else if (responseText.trim().toUpperCase().equals("INVALID_SESSION_KEY")) {

                        showWarningAsync("Invalid session key!!!");

                    } else {
                        DataSet results = new DataSet();
                        DataSetParser.parseDataSet(responseText, results);
                        if ((results.containsRecord("Results")) && (results.getRecord("Results").getRows().size() > 0)) {
                            String msg = (results.getRecord("Results").getRow(0).lookup("message").toString());
                            if (msg.equals("ok")) {
                                showWarningAsync("Command successfull.");
                                clearAutoTrade();
                            } else {
                                showWarningAsync("Request fail : \n" + msg);
                            }
                        }
                        results.clearRecords();
                    }
                    // Clears the splash and re-enables Send after every answered post, whatever
                    // the outcome.
                    setLoading(false, "");
                    pinPanel.getControl("btnSend").enabled = true;
                    invalidateRect(pinPanel.getBounds("btnSend"));
                }
            } catch (Exception ex) {
                // Errors while building or showing the result are logged and shown. Send stays
                // disabled until that warning's Ok calls enableSend.
                AppSession.logError("DoSendAutoTradeAsyncTask", ex);
                showWarningAsync("ERR::" + ex.getMessage());
            }
        }
    }

    /**
     * Bound to the Ok button of every warning box. That is how a failed validation, which leaves
     * Send disabled from doInBackground, gives the button back.
     */
    private void enableSend(DialogInterface dialog, int which) {
        try {
            pinPanel.getControl("btnSend").enabled = true;
            invalidateRect(pinPanel.getBounds("btnSend"));
        } catch (Exception ex) {
            AppSession.logError("ShowWarningBox", ex);
        }
    }

    private void showWarningBox(String text) {
        // Not cancelable, so the only way out is Ok, which always runs enableSend.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(text).setCancelable(false).
                setNeutralButton("Ok", (dialog, which) -> enableSend(dialog, which)).create();
        builder.show();
    }

    /**
     * Scroll listener for the order grid; repaints the whole grid area.
     */
    private void refreshGridRow(TableView t) {
        invalidateRect(t.getBounds());
    }

    /**
     * Grid click listener. Selecting the row is what btnCancel later reads through
     * orderGrid.selectedRow; clicks outside any row (index -1) are ignored.
     */
    private void onRecordClick(String key, int rowIndex, Object tag) {
        if (rowIndex > -1) {
            try {
                orderGrid.selectRow(rowIndex, true);
                invalidateRect(orderGrid.getBounds());
            } catch (Exception ex) {
                AppSession.logError("onRecordClick", ex);
            }
        }
    }

    /**
     * Plain alert with an Ok that does nothing else, so unlike showWarningBox it leaves Send as it
     * is.
     */
    private void showAlertBox(String text) {
        new AlertDialog.Builder(view.getContext())
                .setMessage(text).setCancelable(false)
                .setNegativeButton("Ok", null).show();
    }

    private void showAlertAsync(String text) {
        // new Handler() binds to the calling thread's looper, so the dialog is posted to the
        // thread that called this, which must have a looper.
        new Handler().post(() -> showAlertBox(text));
    }

    /**
     * Resets only the panel of the active algorithm and the position choice; symbol, side, pin and
     * expiry stay. Type 1 returns to MP pricing with the value box shown. ALG2 unchecks all legs,
     * sets the take-profit price back to "MP" and turns group cancel on.
     */
    private void clearAutoTrade() {
        try {
            if (algorithm.equals("ALG1")
                    || algorithm.equals("ALGTS")
                    || algorithm.equals("ALGSF")) {
                t1Panel.getControl("volumeT1").text = "";
                t1Panel.getControl("tbPriceT1").text = "";
                t1Panel.getControl("chbPriceMPT1").highlighted = true;
                t1Panel.getControl("cbT1Cond").text = "";
                t1Panel.getControl("@slippage1").visible = false;
                t1Panel.getControl("slippage1").visible = false;
                t1Panel.getControl("@lbT1CondValue").text = "Value";
                t1Panel.getControl("tbT1CondValue").text = "";
                t1Panel.getControl("tbT1CondValue").visible = true;
                t1Panel.getControl("cbT1CondValue").text = "";
                t1Panel.getControl("cbT1CondValue").visible = false;
                t1Panel.getControl("slippage1").text = "";

                t1Panel.getControl("stoptime").text = "";

            } else if (algorithm.equals("ALG2")) {
                t2Panel.getControl("cbT2CondTakeProfit").text = "";
                t2Panel.getControl("cbT2CondTrailStop").text = "";
                t2Panel.getControl("cbT2CondCutLoss").text = "";

                // Take Profit
                t2Panel.getControl("chbTakeProfit").highlighted = false;
                t2Panel.getControl("chbTakeProfit").setImage(uncheckedBitmap);
                t2Panel.getControl("tbPriceT2TakeProfit").text = "MP";
                // Trail Stop
                t2Panel.getControl("chbTrailingStop").highlighted = false;
                t2Panel.getControl("chbTrailingStop").setImage(uncheckedBitmap);

                // Cut Loss
                t2Panel.getControl("chbCutLoss").highlighted = false;
                t2Panel.getControl("chbCutLoss").setImage(uncheckedBitmap);

                t2Panel.getControl("tbValueT2TackeProfit").text = "";
                t2Panel.getControl("valueT2TrailStop").text = "";

                t2Panel.getControl("valueT2CutLoss").text = "";
                t2Panel.getControl("valueT2CutLoss_1").text = "";
                t2Panel.getControl("volumeLastT2").text = "";

                t2Panel.getControl("cbT2CondTakeProfit").text = "";
                t2Panel.getControl("cbT2CondTrailStop").text = "";
                t2Panel.getControl("cbT2CondCutLoss").text = "";

                t2Panel.getControl("chkGroupcancel").highlighted = true;
                t2Panel.getControl("chkGroupcancel").setImage(checkedBitmap);

                t2Panel.getControl("tbSlippage2").text = "";
                t2Panel.getControl("tbSlippage2").visible = false;
                t2Panel.getControl("@lbSlippage2").visible = false;
                t2Panel.getControl("volumeLastT2").text = "";

            }

            actionPanel.getControl("cbPosition").text = "";
            invalidateView();

        } catch (Exception ex) {
            AppSession.logError("DoClearAutoTrade", ex);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void updateAutoTradeOrder(ValueIndex order, int row, boolean repaint) {
        try {
            long refNo = ValueFormatter.toLong(order.lookup("ref_no").toString());
            String side = order.lookup("ord_side").toString();
            long volume = ValueFormatter.toLong(order.lookup("ord_volume").toString());
            String status = order.lookup("status").toString();
            int operator = ValueFormatter.toInt(order.lookup("operator_type").toString());
            double conditionPrice = ValueFormatter.toDouble(order.lookup("check_price").toString());
            double conditionValue = ValueFormatter.toDouble(order.lookup("value").toString());

            GridRow r;
            // indexOfRow needs the grid's keyColumn, which initView sets to "ref_no".
            if (row == -1) {
                int rowIndex = orderGrid.indexOfRow("ref_no", order.lookup("ref_no").toString());
                r = orderGrid.getRow(rowIndex);
            } else {
                r = orderGrid.getRow(row);
            }

            r.getState("ref_no").label = ValueFormatter.formatAmount(refNo, false);
            r.getState("stock").label = order.lookup("stock").toString();
            r.cells.get("ref_no").text = ValueFormatter.formatAmount(refNo, false);
            String avg = ValueFormatter.formatNumber(order.lookup("ord_price").toString());
            avg += "@";

            String sideStr;
            // Entry accounts show the side letter as a word. Other accounts show Long or Short
            // followed by the position in braces, for example "Long{O}" for position "O".
            if (AppSession.isEntryAccount) {
                switch (side) {
                    case "B":
                        side = "Buy";
                        break;
                    case "S":
                        side = "Sell";
                        break;
                    case "H":
                        side = "Short";
                        break;
                    case "C":
                        side = "Cover";
                        break;
                    default:
                        side = "";
                        break;
                }
                sideStr = side;
            } else {
                if (side.equals("L")) {
                    sideStr = "Long";
                } else if (side.equals("S")) {
                    sideStr = "Short";
                } else {
                    sideStr = "";
                }
                sideStr += "{" + order.lookup("tfex_position").toString() + "}";

            }

            String stockcode = order.lookup("stock").toString();
            // Long symbols are cut so the command fits; for example "ABCDEFGH" shows as
            // "ABCDEF..".
            if (stockcode.length() > 6) {
                stockcode = stockcode.substring(0, 6) + "..";
            }

            String com = sideStr + " " + stockcode + " "
                    + ValueFormatter.formatAmount(volume, true) + " " + avg;
            // ALG2 orders come as one row per leg sharing a ref number. The first row of a ref
            // shows the full command; later rows of the same ref show only the price, padded, when
            // it differs from the price saved for that ref, and nothing when it matches.
            // lastAvgText is updated only when a new ref starts.
            if (tradeAlgo.equals("ALG2")) {
                // rows of the same ref no only show the price when it changes
                if (lastRefNo == refNo) {
                    if (!lastAvgText.equals(avg)) {
                        com = "               " + avg;
                    } else {
                        com = "";
                    }
                } else {
                    lastAvgText = ValueFormatter.formatNumber(order.lookup("ord_price").toString());
                    lastAvgText += "@";
                }
                lastRefNo = refNo;
            }

            r.getState("command").label = com;
            r.getState("command").color = Color.WHITE;
            String condText
                    = TradeHelper.buildConditionText(order.lookup("type_id").toString(),
                            order.lookup("field_type").toString(), operator, conditionValue, conditionPrice, true);
            r.getState("condition").label = condText;
            r.getState("status").label = StatusConverter.statusText(status);

            String ptxt = "...";
            ptxt = ValueFormatter.formatNumber(conditionPrice, 3, ptxt);
            r.cells.get("cond_price").text = ptxt;

            // Expiry comes as yyyyMMdd: the current day shows "Today" and any other day uses the
            // "dd MMM yy" pattern with US month names. An empty expiry leaves the cell as it was.
            if (!order.lookup("expire_date").toString().equals("")) {
                String date = "Today";
                if (!order.lookup("expire_date").toString().equals(new SimpleDateFormat("yyyyMMdd").format(new Date()))) {
                    Date orderDate = new SimpleDateFormat("yyyyMMdd").parse(order.lookup("expire_date").toString());
                    if (orderDate != null) {
                        date = new SimpleDateFormat("dd MMM yy", Locale.US).format(orderDate);
                    }
                }
                r.cells.get("limit").text = date;
            }

            String sentTime = order.lookup("time").toString();
            sentTime = ValueFormatter.formatTime(sentTime);

            // Time values of exactly six characters are treated as a time of day; any other length
            // is parsed as a yyyyMMdd date. An unparseable date throws, and the catch below then
            // skips the rest of the row.
            if (order.lookup("time").toString().length() != 6) {
                Date orderDate = new SimpleDateFormat("yyyyMMdd").parse(order.lookup("time").toString());
                if (orderDate != null) {
                    sentTime = new SimpleDateFormat("dd MMM yy", Locale.US).format(orderDate);
                }
            }
            r.cells.get("sent_time").text = sentTime;

            sentTime = order.lookup("mtime").toString();
            sentTime = ValueFormatter.formatTime(sentTime);
            // An empty match time shows "-". A non-empty one that is not six characters is read as
            // a date, like the sent time.
            if (order.lookup("mtime").toString().length() != 6) {
                if (!order.lookup("mtime").toString().equals("")) {
                    Date orderDate = new SimpleDateFormat("yyyyMMdd").parse(order.lookup("mtime").toString());
                    if (orderDate != null) {
                        sentTime = new SimpleDateFormat("dd MMM yy", Locale.US).format(orderDate);
                    }
                } else {
                    sentTime = "-";
                }
            }
            r.cells.get("matched_time").text = sentTime;

            // Group cancel is shown as Yes or No only for ALG2 lists; every other list shows "-".
            if (tradeAlgo.equals("ALG2")) {
                if (order.lookup("group_cancel").toString().equals("Y")) {
                    r.cells.get("group_cancel").text = "Yes";
                } else if (order.lookup("group_cancel").toString().equals("N")) {
                    r.cells.get("group_cancel").text = "No";
                } else {
                    r.cells.get("group_cancel").text = "-";
                }
            } else {
                r.cells.get("group_cancel").text = "-";
            }
            // Order number "0" means no order has been placed yet, so the cell is left blank.
            r.cells.get("order_no").text = (order.lookup("order_number").toString().equals("0"))
                    ? "" : order.lookup("order_number").toString();
            r.cells.get("error").text = order.lookup("message").toString();
            r.getState("condition").color = AppSession.ColorPalette.yellowColor;
            r.getState("status").color = Color.WHITE;

            // The spare cell's caption and value depend on the list type: MM lists show their
            // source order number, and the others show slippage with two decimals.
            if (tradeAlgo.equals("ALGMM")) {
                r.cells.get("@tmp1").text = "MM Order No";
                r.cells.get("tmp1").text = order.lookup("mm_src_ordno").toString();

            } else {
                r.cells.get("@tmp1").text = "%Slip Page";
                r.cells.get("tmp1").text = ValueFormatter.formatNumber(order.lookup("slip_page").toString(), 2, "");

            }

            // The list loader passes false and repaints once after all rows, instead of once per
            // row.
            if (repaint) {
                invalidateRect(orderGrid.getBounds());
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateAutoTradeOrderToGrid", ex);
        }
    }

    /**
     * postInvalidate queues a redraw of the given area and may be called from background threads,
     * which is why task bodies use these helpers.
     */
    private void invalidateRect(Rect rect) {
        try {
            view.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
        } catch (Exception ex) {
            AppSession.logError("EndUpdate", ex);
        }
    }

    private void invalidateView() {
        try {
            view.postInvalidate();
        } catch (Exception ex) {
            AppSession.logError("EndUpdateAll", ex);
        }
    }

    /**
     * Maps a condition label to a server condition code. Order matters: "sma" is tested before
     * "last", because labels such as "Last > SMA (Day)" contain both. Likewise "Last > Rebound Low
     * " contains "low" but not "break low", so it becomes "RBLOW". Labels with "set" also match
     * "set50". A label with none of these words gives "", which callers refuse.
     */
    private String toConditionCode(String condition) {
        String code = "";
        condition = condition.toLowerCase();

        if (condition.contains("sma")) {
            code = "SMA";
        } else if (condition.contains("break low")) {
            code = "LLV";
        } else if (condition.contains("break high")) {
            code = "HHV";
        } else if (condition.contains("discount")) {
            code = "DISH";
        } else if (condition.contains("rebound")) {
            code = "RBLOW";
        } else if (condition.contains("last") || condition.contains("set") || condition.contains("set50")) {
            code = "LAST";

        }
        return code;
    }

    /**
     * Same operator scan as the inline one in the "V" step, except that no match gives -1 instead
     * of 0. For example "Last < Break Low" gives 4.
     */
    private int toComparisonCode(String condition) {
        int code = -1;
        if (condition.indexOf(">=") > 0) {
            code = 1;
        } else if (condition.indexOf("<=") > 0) {
            code = 2;
        } else if (condition.indexOf(">") > 0) {
            code = 3;
        } else if (condition.indexOf("<") > 0) {
            code = 4;
        }
        return code;
    }

    /**
     * "MP" passes at once. Otherwise the price must be numeric and, if it has a decimal point,
     * exactly two decimals; for example "10.505" always fails, "10.5" fails unless brokerId is 11,
     * and "10" passes. It must also be above zero. An exception is logged and the price is then
     * accepted.
     */
    private boolean isValidPrice(String p, boolean showError) {
        try {
            if (p.equals("MP")) {
                return true;
            }
            p = p.replace(",", "");
            if (!ValueFormatter.isNumeric(p)) {
                if (showError) {
                    this.showWarningAsync("Invalid price.");
                }
                return false;
            }

            int i = p.indexOf('.');
            if (i > -1) {
                String precision = p.substring(i + 1);
                if (precision.length() < 2) {
                    if (AppSession.brokerId != 11) {
                        if (showError) {
                            this.showWarningAsync("Invalid price format [2 digits]!.");
                        }
                        return false;
                    }
                } else if (precision.length() > 2) {
                    if (showError) {
                        this.showWarningAsync("Invalid price format [2 digits]!.");
                    }
                    return false;
                }
            }

            double dp = ValueFormatter.toDouble(p);
            if (dp <= 0) {
                if (showError) {
                    this.showWarningAsync("Invalid price [More than 0]!.");
                }
                return false;
            }
        } catch (Exception ex) {
            AppSession.logError("IsValidPrice", ex);
        }
        return true;
    }

    /**
     * Builds every panel once. Vertical positions are multiples of unitHeight, and horizontal ones
     * are in panel units across a width of 45, matching the grid's scale * 45. Controls of both
     * pages and both algorithms are all created here, and later code only shows, hides, enables or
     * moves them.
     */
    private void initView() {
        try {
            // Header icon for the current menu entry, drawn at the left of the top bar.
            Bitmap header = BitmapFactory.decodeResource(AppSession.appResources, AppSession.getMenuIconActive(AppSession.orderFilterQty));

            activeTextColor = AppSession.appResources.getColor(R.color.colorActiveText);
            inactiveTextColor = Color.LTGRAY;

            // panel color
            panelColor = Color.rgb(30, 30, 30);
            textColor = Color.LTGRAY;

            headerPanel = new ControlPanel(scale, panelWidth);
            headerPanel.addButton(7, "@bar", "", 0F, 0F, 45F, unitHeight * 1.6f, AppSession.appResources.getColor(R.color.dark_background), 0, 0);
            float barHeight = unitHeight * 1.6f;
            float iconSize = 0.7f * barHeight;
            // Centres the icon in the bar: the bar is 1.6 units high and the icon 0.7 of that. For
            // example, with unitHeight 40 the bar is 64, the icon 44.8 and the top margin 9.6.
            float topMargin = (barHeight - iconSize) / 2;
            headerPanel.addImageButton("img", "", header, new Rect((int) scale, (int) topMargin, (int) (scale + iconSize), (int) (topMargin + iconSize)), 0F, 0F, true);
            headerPanel.getControl("img").fillColor = 0;
            headerPanel.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty), 5, unitHeight * 0.3f, 5, unitHeight, 0, Color.LTGRAY, 0);
            // Page tabs "Place Order" and "Order Status" with a separator between them; openPage
            // recolors the active tab.
            orderButtonPanel = new ControlPanel(scale, panelWidth);
            orderButtonPanel.addButton(2, "place_order", "Place Order", 22, unitHeight * 0.3f, 10, unitHeight, 0, activeTextColor, 0);
            orderButtonPanel.getControl("place_order").textAlign = Paint.Align.RIGHT;
            orderButtonPanel.getControl("place_order").textSize = panelWidth - 5;
            orderButtonPanel.addButton(2, "page_sep", "|", 33, unitHeight * 0.3f, 1, unitHeight, 0, inactiveTextColor, 0);
            orderButtonPanel.getControl("page_sep").textAlign = Paint.Align.CENTER;
            orderButtonPanel.addButton(2, "view_order", "Order Status", 34, unitHeight * 0.3f, 10, unitHeight, 0, Color.LTGRAY, 0);
            orderButtonPanel.getControl("view_order").textAlign = Paint.Align.LEFT;
            orderButtonPanel.getControl("view_order").textSize = panelWidth - 5;
            orderButtonPanel.setListener(this.pageButtonListener);

            this.stockPanel = new ControlPanel(this.scale, this.panelWidth + 5);

            double barRatio = 1.6F;
            // Symbol search field spanning 0.5 to 19 units across and 2.7 to 3.9 units down, under
            // the top bar.
            Rect searchRect = new Rect((int) (0.5f * this.scale), (int) (this.unitHeight * (1.1 + barRatio)),
                    (int) (19f * this.scale), (int) ((barRatio + 2.3) * this.unitHeight));

            this.stockPanel.addSearchField("stock", searchRect);
            this.stockPanel.setListener(this.pageButtonListener);

            // Quote area whose labels (name, last, change, percent change, average) are filled by
            // updateLastPrice and updateLastPriceTfex.
            quotePanel = new ChartView("intzaPrice", unitHeight, scale, panelWidth, 0, 1.6f, 45, 4.2f);
            quotePanel.addLabel("stockName", "", 0, 1.6f, 1, 25, Color.LTGRAY, -12, false, Paint.Align.LEFT);
            quotePanel.addLabel("last", "", 19, 3f, 1, 9, Color.YELLOW, 12, false, Paint.Align.RIGHT);
            quotePanel.addLabel("chg", "", 29f, 2.25f, 1f, 7, Color.YELLOW, 0, false, Paint.Align.LEFT);
            quotePanel.addLabel("pchg", "", 29f, 3f, 1f, 7, Color.YELLOW, 0, false, Paint.Align.LEFT);
            quotePanel.addLabel("@avg", "Avg", 40.5F, 2f, 1, 4, Color.LTGRAY, -1, false, Paint.Align.RIGHT);
            quotePanel.addLabel("avg", "", 37.5F, 3f, 1, 7, Color.YELLOW, -1, false, Paint.Align.RIGHT);
            quotePanel.setListener(quoteListener);

            uncheckedBitmap = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.checkbox_uncheck);
            checkedBitmap = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.checkbox_checked);

            // Body rectangle from 6.8 to 22.3 units down, covering both condition panels and the
            // pin row.
            panelRect = new Rect(0, (int) (this.unitHeight * 6.8f), (int) this.bodyWidth, (int) (this.unitHeight * 22.3f));
            float actionTop = this.unitHeight * 4.3f;
            actionPanel = new ControlPanel(this.scale, this.panelWidth);

            // Side buttons in one row at 4.3 units down. setActiveControlByType relabels them
            // (Buy/Sell or Long/Short), hides some and moves some for ALG2.
            actionPanel.addSimpleButton(1, "btnBuy", "Buy", 0.5f, actionTop, 7, 1.2f * this.unitHeight);
            actionPanel.addSimpleButton(1, "btnSell", "Sell", 8f, actionTop, 7, 1.2f * this.unitHeight);
            actionPanel.addSimpleButton(1, "btnShort", "Short", 15.5f, actionTop, 7, 1.2f * this.unitHeight);
            actionPanel.addSimpleButton(1, "btnCover", "Cover", 23, actionTop, 7, 1.2f * this.unitHeight);

            actionPanel.getControl("btnBuy").fillColor = panelColor;
            actionPanel.getControl("btnSell").fillColor = panelColor;
            actionPanel.getControl("btnShort").fillColor = panelColor;
            actionPanel.getControl("btnCover").fillColor = panelColor;

            actionPanel.getControl("btnBuy").textColor = textColor;
            actionPanel.getControl("btnSell").textColor = textColor;
            actionPanel.getControl("btnShort").textColor = textColor;
            actionPanel.getControl("btnCover").textColor = textColor;

            actionPanel.getControl("btnBuy").strokeColor = textColor;
            actionPanel.getControl("btnSell").strokeColor = textColor;
            actionPanel.getControl("btnShort").strokeColor = textColor;
            actionPanel.getControl("btnCover").strokeColor = textColor;

            actionPanel.getControl("btnBuy").textSize = AppSession.chartLineWidth - 2;
            actionPanel.getControl("btnSell").textSize = AppSession.chartLineWidth - 2;
            actionPanel.getControl("btnShort").textSize = AppSession.chartLineWidth - 2;
            actionPanel.getControl("btnCover").textSize = AppSession.chartLineWidth - 2;

            // Position label and picker start hidden; setActiveControlByType shows them for
            // non-entry accounts only.
            actionPanel.addSimpleButton(2, "lbPosition", "Pos", 14.5f, actionTop, 4, 1.2f * this.unitHeight);
            actionPanel.addSimpleButton(3, "cbPosition", "", 18.5f, actionTop, 8, 1.2f * this.unitHeight);
            actionPanel.getControl("lbPosition").visible = false;

            actionPanel.getControl("lbPosition").textColor = Color.WHITE;
            actionPanel.getControl("cbPosition").visible = false;

            // Captured before any layout change, so these are the default places of Sell and
            // Cover.
            this.sellRect = actionPanel.getControl("btnSell").bounds;
            this.coverRect = actionPanel.getControl("btnCover").bounds;

            // Colored strip behind the side and type buttons. setActiveControlByType tints it by
            // side, and it takes no taps.
            headerPanel.addButton(7, "bar", "", 0f, 4.2f * this.unitHeight, 45, this.unitHeight * 1.4f, panelColor, Color.LTGRAY, 0);
            headerPanel.getControl("bar").clickable = false;
            float typeTop = 4.3f * this.unitHeight;
            // Type buttons start at fixed places from right to left; setActiveControlByType hides
            // them and re-places the ones the account's flags allow.
            actionPanel.addSimpleButton(1, "btnType4", "4", 39.5F, typeTop, 5, 1.2f * this.unitHeight);
            actionPanel.addSimpleButton(1, "btnType3", "3", 34F, typeTop, 5, 1.2f * this.unitHeight);
            actionPanel.addSimpleButton(1, "btnType2", "2", 28.5F, typeTop, 5, 1.2f * this.unitHeight);
            actionPanel.addSimpleButton(1, "btnType1", "1", 23F, typeTop, 5, 1.2f * this.unitHeight);

            actionPanel.getControl("btnType4").textAlign = Paint.Align.CENTER;
            actionPanel.getControl("btnType3").textAlign = Paint.Align.CENTER;
            actionPanel.getControl("btnType2").textAlign = Paint.Align.CENTER;
            actionPanel.getControl("btnType1").textAlign = Paint.Align.CENTER;

            actionPanel.getControl("btnType4").fillColor = activeColor;
            actionPanel.getControl("btnType3").fillColor = activeColor;
            actionPanel.getControl("btnType2").fillColor = activeColor;
            actionPanel.getControl("btnType1").fillColor = activeColor;

            actionPanel.getControl("btnType4").textColor = textColor;
            actionPanel.getControl("btnType3").textColor = textColor;
            actionPanel.getControl("btnType2").textColor = textColor;
            actionPanel.getControl("btnType1").textColor = textColor;

            actionPanel.getControl("btnType4").strokeColor = textColor;
            actionPanel.getControl("btnType3").strokeColor = textColor;
            actionPanel.getControl("btnType2").strokeColor = textColor;
            actionPanel.getControl("btnType1").strokeColor = textColor;
            actionPanel.setListener(pageButtonListener);

            pinPanel = new ControlPanel(this.scale, this.panelWidth);

            // PIN + ONHAND
            float limitTop = 5.6099997F * this.unitHeight;
            pinPanel.addButton(7, "@buylimit", "Buy Limit", 0, limitTop, 11, 1.2f * this.unitHeight, Color.DKGRAY, Color.LTGRAY, 0);
            pinPanel.addButton(7, "buylimit", "Loading...", 10, limitTop, 15, 1.2f * this.unitHeight, Color.DKGRAY, Color.YELLOW, 0);
            pinPanel.addButton(7, "@onhand", "OnHand", 24, limitTop, 10, 1.2f * this.unitHeight, Color.DKGRAY, Color.LTGRAY, 0);
            pinPanel.addButton(7, "onhand", "Loading...", 33, limitTop, 12, 1.2f * this.unitHeight, Color.DKGRAY, Color.YELLOW, 0);
            pinPanel.getControl("buylimit").textAlign = Paint.Align.CENTER;
            pinPanel.getControl("onhand").textAlign = Paint.Align.CENTER;

            pinPanel.addButton(7, "@pin", "Pin", 28, 18.8f * this.unitHeight, 5, this.unitHeight, Color.BLACK, Color.WHITE, 0);

            String pinText = "";
            // The pin field shows a mask when a pin is already saved in the session.
            if (!AppSession.savedPinCode.equals("")) {
                pinText = "*****";
            }
            pinPanel.addSimpleButton(4, "pin", pinText, 33, 18.8f * this.unitHeight, 11, this.unitHeight);
            pinPanel.addSimpleButton(2, "@lbExpire", "Expire", 1, 20.5f * this.unitHeight, 6, 1.2f * this.unitHeight);
            // Default expiry is "180 Days", which the "V" step sends as 180.
            pinPanel.addSimpleButton(3, "cbExpire", "180 Days", 8, 20.5f * this.unitHeight, 13, 1.2f * this.unitHeight);

            pinPanel.addSimpleButton(1, "btnSend", "Send", 25, 20.5f * this.unitHeight, 9, 1.3f * this.unitHeight);
            pinPanel.addSimpleButton(1, "btnClear", "Clear", 35, 20.5f * this.unitHeight, 9, 1.3f * this.unitHeight);
            pinPanel.setListener(this.pageButtonListener);

            // ALG1 Type 1
            float t1Top = 7.1000004F * this.unitHeight;
            t1Panel = new ControlPanel(this.scale, this.panelWidth);
            t1Panel.addButton(7, "@lbT1Cond", "Conditions", 1f, t1Top, 20, 1.2f * this.unitHeight, Color.BLACK, Color.WHITE, 0);
            t1Panel.addSimpleButton(3, "cbT1Cond", "", 1f, t1Top + (this.unitHeight * 1.3f), 29, 1.2f * this.unitHeight);
            t1Panel.addButton(7, "@lbT1CondValue", "Value", 31f, t1Top, 8, 1.2f * this.unitHeight, Color.BLACK, Color.WHITE, 0);
            t1Panel.addSimpleButton(4, "tbT1CondValue", "", 31f, t1Top + (this.unitHeight * 1.3f), 12, 1.2f * this.unitHeight);
            t1Panel.addSimpleButton(3, "cbT1CondValue", "", 31f, t1Top + (this.unitHeight * 1.3f), 12, 1.2f * this.unitHeight);

            t1Panel.getControl("cbT1CondValue").visible = false;

            // Volume
            t1Panel.addButton(7, "@volumeT1", "Volume", 1f, t1Top + (2.6f * this.unitHeight), 10, 1.2f * this.unitHeight, Color.BLACK, Color.WHITE, 0);
            t1Panel.addSimpleButton(4, "volumeT1", "", 1f, t1Top + (this.unitHeight * 3.9f), 16, 1.2f * this.unitHeight);

            // Price
            t1Panel.addButton(7, "@priceT1", "Price", 18f, t1Top + (2.6f * this.unitHeight), 8, 1.2f * this.unitHeight, Color.BLACK, Color.WHITE, 0);
            t1Panel.addSimpleButton(4, "tbPriceT1", "", 18f, t1Top + (this.unitHeight * 3.9f), 12, 1.2f * this.unitHeight);
            t1Panel.addSimpleButton(8, "chbPriceMPT1", "MP", 31f, t1Top + (3.9f * this.unitHeight), 12, 1.2f * this.unitHeight);

            // Slippage
            t1Panel.addButton(7, "@slippage1", "Slippage(%)", 1f, t1Top + (5.2f * this.unitHeight), 8, 1.2f * this.unitHeight, Color.BLACK, Color.WHITE, 0);
            t1Panel.addSimpleButton(4, "slippage1", "", 1f, t1Top + (6.5f * this.unitHeight), 12, 1.2f * this.unitHeight);

            t1Panel.getControl("@slippage1").visible = false;
            t1Panel.getControl("slippage1").visible = false;

            // Stop time
            t1Panel.addButton(7, "@stoptime", "Timing", 1f, t1Top + (5.2f * this.unitHeight), 8, 1.2f * this.unitHeight, Color.BLACK, Color.WHITE, 0);
            t1Panel.addSimpleButton(3, "stoptime", "", 1f, t1Top + (6.5f * this.unitHeight), 12, 1.2f * this.unitHeight);

            t1Panel.getControl("@stoptime").visible = false;
            t1Panel.getControl("stoptime").visible = false;

            t1Panel.setListener(this.pageButtonListener);
            // Stays disabled until setActiveControlByType picks a type-1 algorithm.
            t1Panel.enabled = false;

            // ALG2 Type 2
            t2Panel = new ControlPanel(this.scale, this.panelWidth);
            // Take Profit
            float rowTop = 7.1000004F * this.unitHeight;
            // ALG2 rows step down by 1.4 units: take profit, its value and price, trailing stop,
            // its period and price, slippage, cut loss, its value and price, volume, then group
            // cancel.
            t2Panel.addIconButton(9, "chbTakeProfit", this.uncheckedBitmap, "", 1.5f, rowTop, 2.5f, this.unitHeight * 0.9f, 0, 0, true);
            t2Panel.addSimpleButton(2, "@chkLast", "Take Profit", 5f, rowTop, 10, this.unitHeight);
            t2Panel.getControl("@chkLast").textColor = Color.GREEN;

            t2Panel.addSimpleButton(3, "cbT2CondTakeProfit", "", 18, rowTop, 25, this.unitHeight);
            rowTop += this.unitHeight * 1.4f;
            t2Panel.addButton(7, "@tbValueT2TackeProfit", "Value", 10f, rowTop, 6, this.unitHeight * 1.2f, Color.BLACK, Color.LTGRAY, 0);
            t2Panel.addSimpleButton(4, "tbValueT2TackeProfit", "", 18f, rowTop, 9, this.unitHeight);

            t2Panel.addButton(7, "@priceLastT2", "Price", 28f, rowTop, 6, this.unitHeight * 1.2f, Color.BLACK, Color.LTGRAY, 0);
            t2Panel.addSimpleButton(4, "tbPriceT2TakeProfit", "MP", 34f, rowTop, 9, this.unitHeight);

            // Trail Stop
            rowTop += this.unitHeight * 1.4f;
            t2Panel.addIconButton(9, "chbTrailingStop", this.uncheckedBitmap, "", 1.5f, rowTop, 2.5f, this.unitHeight * 0.9f, 0, 0, true);
            t2Panel.addSimpleButton(2, "@chkT2TrailStop", "Trailing Stop", 5f, rowTop, 10, this.unitHeight);
            t2Panel.getControl("@chkT2TrailStop").textColor = Color.YELLOW;
            t2Panel.addSimpleButton(3, "cbT2CondTrailStop", "", 18f, rowTop, 25, this.unitHeight);
            rowTop += this.unitHeight * 1.4f;
            t2Panel.addButton(7, "@valueT2TrailStop", "Period", 10f, rowTop, 6, this.unitHeight * 1.2f, Color.BLACK, Color.LTGRAY, 0);
            t2Panel.addSimpleButton(3, "valueT2TrailStop", "", 18f, rowTop, 9, this.unitHeight);
            t2Panel.addButton(7, "@priceT2TrailStop", "Price", 28f, rowTop, 6, this.unitHeight * 1.2f, Color.BLACK, Color.LTGRAY, 0);
            t2Panel.addSimpleButton(4, "tbT2TrailStopPrice", "MP", 34f, rowTop, 9, this.unitHeight);

            // Slippage
            rowTop += this.unitHeight * 1.4f;
            t2Panel.addSimpleButton(2, "@lbSlippage2", "Slippage(%)", 10f, rowTop, 8, this.unitHeight);
            t2Panel.addSimpleButton(4, "tbSlippage2", "", 23f, rowTop, 10, this.unitHeight);
            t2Panel.getControl("@lbSlippage2").visible = false;
            t2Panel.getControl("tbSlippage2").visible = false;

            // Cut Loss
            rowTop += this.unitHeight * 1.4f;
            t2Panel.addIconButton(9, "chbCutLoss", this.uncheckedBitmap, "", 1.5f, rowTop, 2.5f, this.unitHeight * 0.9f, 0, 0, true);
            t2Panel.addSimpleButton(2, "@chbCutLoss", "Cut Loss", 5f, rowTop, 10, this.unitHeight);
            t2Panel.getControl("@chbCutLoss").textColor = Color.RED;

            t2Panel.addSimpleButton(3, "cbT2CondCutLoss", "", 18f, rowTop, 25, this.unitHeight);
            rowTop += this.unitHeight * 1.4f;
            t2Panel.addButton(7, "@valueT2CutLoss", "Period", 10f, rowTop, 6, this.unitHeight * 1.2f, Color.BLACK, Color.LTGRAY, 0);
            // Cut-loss period dropdown and typed value box share one spot; only the dropdown shows
            // at first.
            t2Panel.addSimpleButton(3, "valueT2CutLoss", "", 18f, rowTop, 9, this.unitHeight);
            t2Panel.addSimpleButton(4, "valueT2CutLoss_1", "", 18f, rowTop, 9, this.unitHeight);
            t2Panel.getControl("valueT2CutLoss_1").visible = false;

            t2Panel.addButton(7, "@priceT2CutLoss", "Price", 28f, rowTop, 6, this.unitHeight * 1.2f, Color.BLACK, Color.LTGRAY, 0);
            t2Panel.addSimpleButton(4, "tbT2CutlossPrice", "MP", 34f, rowTop, 9, this.unitHeight);

            // Volume
            rowTop += this.unitHeight * 1.4f;
            t2Panel.addButton(7, "@volumeLastT2", "Volume", 1f, rowTop, 6, this.unitHeight * 1.2F, Color.BLACK, Color.LTGRAY, 0);
            t2Panel.addSimpleButton(4, "volumeLastT2", "", 10f, rowTop, 15, this.unitHeight);

            // The group-cancel box is sized from scale on both axes, so it stays square, and it
            // sits one row below the volume row.
            float groupTop = this.unitHeight * 1.4f + rowTop;
            t2Panel.addImageButton("chkGroupcancel", "", this.checkedBitmap,
                    new Rect((int) (scale * 2), (int) groupTop, (int) (scale * 5), (int) (scale * 3 + groupTop)),
                    0F, 0F, true);
            t2Panel.addSimpleButton(2, "@chkGroupcancel", "Group Cancel", 6f, groupTop, 10, this.unitHeight);

            t2Panel.setListener(this.pageButtonListener);

            // Starts checked, the same as after clearAutoTrade.
            t2Panel.getControl("chkGroupcancel").highlighted = true;
            t2Panel.enabled = false;

            float groupPanelY = this.unitHeight * 1.8F;
            // Filters for the status page. Each selector's text is replaced by a caption ("Type",
            // "View", "Status") until the user picks a value. LoadAutoTradeOrdersTask reads that
            // text, so before a pick tradeAlgo keeps its last value ("ALG1" at start) and history
            // stays off.
            this.filterPanel = new ControlPanel(this.scale, this.panelWidth - 2F);
            this.filterPanel.addSimpleButton(13, "cbAutotradeType", "1", 1f, groupPanelY, 10, 1.2f * this.unitHeight);
            this.filterPanel.getControl("cbAutotradeType").text = "Type";

            this.filterPanel.addSimpleButton(13, "cbHistory", historyFilter, 17f, groupPanelY, 20, 1.2f * this.unitHeight);
            this.filterPanel.getControl("cbHistory").text = "View";
            groupPanelY += 1.6f * this.unitHeight;

            this.filterPanel.addSimpleButton(13, "cbStatus", "ALL", 1f, groupPanelY, 25, 1.2f * this.unitHeight);
            this.filterPanel.getControl("cbStatus").text = "Status";
            this.filterPanel.addSimpleButton(7, "btnCancel", "Cancel", 38.5f, groupPanelY, 6, 1.2f * this.unitHeight);
            this.filterPanel.getControl("btnCancel").textSize -= 2F;
            // Loading splash over the grid, shown and hidden by setLoading.
            this.filterPanel.addSimpleButton(5, "splash", "Loading...", 13f, this.unitHeight * 12, 19, 1.2f * this.unitHeight);
            this.filterPanel.getControl("splash").visible = false;
            this.filterPanel.setListener(this.pageButtonListener);
            // Cancel is enabled only for account type "C" with cancelAllowed set.
            if (!AppSession.currentAccountType.equals("C") || !AppSession.cancelAllowed) {
                this.filterPanel.getControl("btnCancel").enabled = false;
            }

            // Order grid with 1.3-unit rows. The hidden ref_no and stock columns hold the values
            // that Cancel reads back, and the cell overrides lay out detail lines from 1.0 to 4.5
            // units inside each row.
            Rect gridRect = new Rect(0, (int) (this.unitHeight * 5F), (int) (this.scale * 45F), (int) (this.unitHeight * 22.5F));
            float gridRowHeight = this.unitHeight * 1.3f;
            float gridWidth = this.panelWidth - 2F;
            this.orderGrid = new TableView("intzaAutoTrade", gridRect, gridRowHeight, gridWidth, this.scale, 11, 11, true, true, 4.6f);
            this.orderGrid.addColumn("selected", "", 3, -5, Paint.Align.LEFT);
            this.orderGrid.addColumnAligned("command", "Command", 50, -3, Paint.Align.LEFT, Paint.Align.LEFT);
            this.orderGrid.addColumnAligned("condition", "Cond (Last)", 30, -3, Paint.Align.LEFT, Paint.Align.LEFT);
            this.orderGrid.addColumnAligned("status", "Status", 17, -6, Paint.Align.CENTER, Paint.Align.CENTER);
            this.orderGrid.addColumnAligned("stock", "Status", 17, -5, Paint.Align.CENTER, Paint.Align.CENTER);
            this.orderGrid.addColumn("ref_no", "RefNo", 13, -1, Paint.Align.LEFT);

            this.orderGrid.addSimpleCellOverride("@ref_no", "Ref#", 2, 1.0f, 7, 1.7f, Color.LTGRAY, 0, this.panelWidth - 3, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("ref_no", "", 7, 1.0f, 21, 1.7f, Color.WHITE, 0, this.panelWidth - 2, false, Paint.Align.RIGHT, true);
            this.orderGrid.addSimpleCellOverride("@cond_price", "Condition Price", 23, 1.0f, 30, 1.7f, Color.LTGRAY, 0, this.panelWidth - 4, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("cond_price", "", 30, 1.0f, 44.5f, 1.7F, Color.CYAN, 0, this.panelWidth - 2, false, Paint.Align.RIGHT, true);

            this.orderGrid.addSimpleCellOverride("@limit", "Expire", 2, 1.7f, 7, 2.4f, Color.LTGRAY, 0, this.panelWidth - 3, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("limit", "", 7, 1.7f, 21, 2.47f, Color.WHITE, 0, this.panelWidth - 2, false, Paint.Align.RIGHT, true);
            this.orderGrid.addSimpleCellOverride("@sent_time", "Time", 23f, 1.7f, 30, 2.4f, Color.LTGRAY, 0, this.panelWidth - 3, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("sent_time", "", 30, 1.7f, 44.5f, 2.4f, Color.WHITE, 0, this.panelWidth - 2, false, Paint.Align.RIGHT, true);

            this.orderGrid.addSimpleCellOverride("@order_no", "Order#", 2, 2.4f, 7, 3.1f, Color.LTGRAY, 0, this.panelWidth - 3, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("order_no", "", 7, 2.4f, 21, 3.1f, Color.WHITE, 0, this.panelWidth - 2, false, Paint.Align.RIGHT, true);
            this.orderGrid.addSimpleCellOverride("@matched_time", "Send Time", 23, 2.4f, 30, 3.1f, Color.LTGRAY, 0, this.panelWidth - 3, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("matched_time", "", 30, 2.4f, 44.5f, 3.1f, Color.WHITE, 0, this.panelWidth - 2, false, Paint.Align.RIGHT, true);

            this.orderGrid.addSimpleCellOverride("@group_cancel", "Group Cancel", 2, 3.1f, 7, 3.8f, Color.LTGRAY, 0, this.panelWidth - 3, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("group_cancel", "", 7, 3.1f, 21, 3.8f, Color.WHITE, 0, this.panelWidth - 2, false, Paint.Align.RIGHT, true);
            this.orderGrid.addSimpleCellOverride("@tmp1", "Stop Time", 23, 3.1f, 30, 3.8f, Color.LTGRAY, 0, this.panelWidth - 3, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("tmp1", "", 30f, 3.1f, 44.5f, 3.8f, Color.WHITE, 0, this.panelWidth - 2, false, Paint.Align.RIGHT, true);
            this.orderGrid.addSimpleCellOverride("@error", "Error", 2, 3.8f, 5, 4.5f, Color.LTGRAY, 0, this.panelWidth - 3, false, Paint.Align.LEFT, true);
            this.orderGrid.addSimpleCellOverride("error", "", 7f, 3.8f, 44, 4.5f, Color.WHITE, 0, this.panelWidth - 12, false, Paint.Align.LEFT, true);

            this.orderGrid.setColumnVisible("ref_no", false);
            this.orderGrid.setColumnVisible("stock", false);

            // Key column used by indexOfRow when updateAutoTradeOrder is called with row -1.
            this.orderGrid.keyColumn = "ref_no";
            this.orderGrid.reload();
            this.orderGrid.footerLineColor = Color.GRAY;
            this.orderGrid.showRowBorder = true;
            this.orderGrid.setScrollListener(gridRowListener);
            this.orderGrid.setClickListener(recordClickListener);
        } catch (Exception ex) {
            AppSession.logError("InitView", ex);
        }
    }

    /**
     * Called from both background and UI threads. It only changes fields and visibility; the
     * splash shows at the next repaint.
     */
    private void setLoading(boolean loading, String text) {
        try {
            this.isLoading = loading;
            this.filterPanel.getControl("splash").text = text;
            this.filterPanel.getControl("splash").visible = loading;
        } catch (Exception ex) {
            AppSession.logError("SetLoading", ex);
        }
    }

    /**
     * Cancels the order held in cancelRequest after a pin check, sending it with the "AX" command.
     * onResult shows the pin or session problem, and its finally block parses a real reply,
     * reloading the list on "ok". Because that parsing sits in finally, it still runs when the
     * alert code throws.
     */
    private class CancelAutoTradeTask implements BackgroundWork<Boolean> {

        String respText = "";
        String statusText = "";

        @Override
        public Boolean doInBackground(Object... objects) {
            boolean ret = false;
            try {
                this.statusText = AppSession.checkPinCode();
                if (AppSession.isPinVerified) {
                    // btnCancel adds exactly one item, so the first item names the order being
                    // cancelled.
                    setLoading(true, "Send Cancel Auto Trade ref#" + cancelRequest.items.get(0).itemId + "...");
                    CommandPadder command = new CommandPadder();
                    command.formatWith("AX", cancelRequest);
                    respText = AppSession.orderServerApi.sendOrder(command.render());
                    AppSession.logDebug("_doSendResultStr = " + respText);
                    ret = true;
                }
            } catch (Exception ex) {
                respText = ex.getMessage();
            }
            return ret;
        }

        @Override
        public void onResult(Boolean ret) {
            try {
                setLoading(false, "");
                // A failed pin check adds one to the retry count. A network error shows its
                // exception message. A session-key reply shows its own alert.
                if (AppSession.isPinVerified) {
                    if (ret) {
                        if (respText.toUpperCase().equals("INVALID_SESSION_KEY")) {
                            showAlertAsync("Invalid session key!!!");
                        }
                    } else {
                        showAlertAsync(respText);
                    }
                } else {
                    AppSession.pinRetryCount++;
                    showAlertAsync(statusText);
                }
            } catch (Exception ex) {
                AppSession.logError("DoSendCancelAutoTradeAsyncTask", ex);
            } finally {
                if (AppSession.isPinVerified) {
                    if (ret && !respText.equals("")) {
                        DataSet results = new DataSet();
                        DataSetParser.parseDataSet(respText, results);
                        if ((results.containsRecord("Results")) && (results.getRecord("Results").getRows().size() > 0)) {
                            String msg = (results.getRecord("Results").getRow(0).lookup("message").toString());
                            if (msg.equals("ok")) {
                                reloadOrders();
                            } else {
                                view.showAlertAsync("", "Fail >> " + results.getRecord("Results").getRow(0).lookup("message").toString());
                            }
                        } else {
                            view.showAlertAsync("", "Unknow error");
                        }
                        results.clearRecords();
                    }
                }
            }
        }

    }

    /**
     * Loads the order list for the current filters. doInBackground turns the type label into
     * tradeAlgo, sets the condition column title and parses the reply. onResult sizes the grid,
     * resets the ALG2 row grouping state and fills every row. An empty reply leaves the grid as it
     * was.
     */
    private class LoadAutoTradeOrdersTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... os) {
            Boolean b = false;
            String status;

            try {
                AppSession.logDebug("Loading AutoTrade Order ....");
                setLoading(true, "Loading...");

                status = filterPanel.getControl("cbStatus").text;
                status = status.trim();
                // Labels map to algorithm codes; any other text, such as the "Type" caption,
                // leaves tradeAlgo unchanged.
                switch (filterPanel.getControl("cbAutotradeType").text) {
                    case "1":
                        tradeAlgo = "ALG1";
                        break;
                    case "2":
                        tradeAlgo = "ALG2";
                        break;
                    case "3":
                        tradeAlgo = "ALGTS";
                        break;
                    case "4":
                        tradeAlgo = "ALGSF";
                        break;
                    case "MM":
                        tradeAlgo = "ALGMM";
                        break;
                }

                // The condition column names what ALGSF conditions compare against, which differs
                // between entry and other accounts; all other types compare against the last
                // price.
                if (tradeAlgo.equals("ALGSF")) {
                    if (AppSession.isEntryAccount) {
                        orderGrid.setColumnTitle("condition", "Cond (SET)");
                    } else {
                        orderGrid.setColumnTitle("condition", "Cond (SET50)");
                    }
                } else {
                    orderGrid.setColumnTitle("condition", "Cond (Last)");
                }

                historyFilter = filterPanel.getControl("cbHistory").text;

                // The status name is turned back into a code for the request, and "History"
                // selects past orders instead of active ones.
                String respond = AppSession.orderServerApi.getAutoTradeOrders(AppSession.loginUserId, AppSession.currentAccount, tradeAlgo, "", "",
                        StatusConverter.nameToCode(status), historyFilter.toLowerCase().equals("history"));

                if ((respond != null) && (!respond.equals(""))) {
                    if (autoTradeDataset == null) {
                        autoTradeDataset = new DataSet();
                    } else {
                        autoTradeDataset.clearRecords();
                    }
                    DataSetParser.parseDataSet(respond, autoTradeDataset);
                    b = true;
                }

            } catch (Exception ex) {
                AppSession.logError("doWork", ex);
            }

            return b;
        }

        @Override
        public void onResult(Boolean ret) {
            try {
                // The dataset must hold an "AUTO" record; it is emptied after copying so the next
                // load starts clean.
                if (Boolean.parseBoolean(ret.toString()) && (autoTradeDataset.containsRecord("AUTO"))) {
                    orderGrid.setRowCount(autoTradeDataset.getRecord("AUTO").getRows().size());
                    // Reset so the first row of this pass is never taken as a repeat of a row from
                    // the previous list.
                    lastRefNo = -1;
                    lastAvgText = "";
                    for (int i = 0; i < autoTradeDataset.getRecord("AUTO").getRows().size(); i++) {
                        updateAutoTradeOrder(autoTradeDataset.getRecord("AUTO").getRow(i), i, false);
                    }
                    invalidateRect(orderGrid.getBounds());
                    autoTradeDataset.clearRecords();
                }
            } catch (Exception ex) {
                AppSession.logError("doWorkCompleted", ex);
            }
            setLoading(false, "");
        }
    }

    /**
     * Loads quote details for the chosen symbol. Equities are looked up by the symbol passed in,
     * and derivatives by stockCode. The reply is parsed into stockInfoData, and onResult copies
     * name, last price and totals into the quote panel.
     */
    private class LoadStockInfoTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... os) {
            Boolean b = true;
            try {
                // Shows "loading..." in the search field; setNewStockInfo ignores new picks until
                // the finally in onResult clears this.
                setStockLoading(true);
                String symbol = String.valueOf(os[0]);
                if (isEquity) {
                    QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(symbol);
                    String respond = AppSession.serverApi.getQuoteInfo(quote.quoteId, 0);
                    if (stockInfoData == null) {
                        stockInfoData = new DataSet();
                    } else {
                        stockInfoData.clearRecords();
                    }

                    if ((respond != null) && (!respond.equals(""))) {
                        DataSetParser.parseDataSet(respond, stockInfoData);
                    }
                } else {
                    OrderBook.Order detail = AppSession.derivStore.getByName(stockCode);
                    String respond = AppSession.secondFactorState.getSeriesInfo(stockCode, detail.code, 0);
                    if (stockInfoData == null) {
                        stockInfoData = new DataSet();
                    } else {
                        stockInfoData.clearRecords();
                    }

                    if ((respond != null) && (!respond.equals(""))) {
                        DataSetParser.parseDataSet(respond, stockInfoData);
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("doWork", ex);
                b = false;
            }
            return b;
        }

        @Override
        public void onResult(Boolean ret) {
            try {
                if (Boolean.parseBoolean(ret.toString())) {
                    quotePanel.resetText();
                    if (isEquity) {
                        // Equity data needs at least one security_stat row; otherwise the quote
                        // panel stays reset.
                        if ((stockInfoData != null) && (stockInfoData.getItems().size() > 0) && (stockInfoData.containsRecord("security_stat")) && (stockInfoData.getRecord("security_stat").getRows().size() > 0)) {
                            ValueIndex row = stockInfoData.getRecord("security_stat").getRow(0);
                            quotePanel.getItem("stockName").text = row.lookup("security_name").toString();
                            QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(stockCode);
                            updateLastPrice(ValueFormatter.toDouble(row.lookup("last_sale_price").toString()),
                                    ValueFormatter.toLong(row.lookup("accvolume").toString()),
                                    ValueFormatter.toDouble(row.lookup("accvalue").toString()),
                                    quote);
                        }
                    } else {
                        if ((stockInfoData.containsRecord("series_info")) && (stockInfoData.getRecord("series_info").getRows().size() > 0)) {
                            ValueIndex row = stockInfoData.getRecord("series_info").getRow(0);
                            double lastPrice = ValueFormatter.toDouble(row.lookup("LastPrice").toString());
                            long accVol = ValueFormatter.toLong(row.lookup("TurnOverQty").toString());
                            double accValue = ValueFormatter.toDouble(row.lookup("TurnOverValue").toString());
                            OrderBook.Order detail = AppSession.derivStore.getByName(stockCode);
                            // Derivative names are shown with a product suffix taken from the
                            // store entry.
                            quotePanel.getItem("stockName").text = AppSession.getProductSuffix(detail.state) + " " + stockCode;
                            updateLastPriceTfex(lastPrice, accVol, accValue, detail);
                        }
                    }
                    invalidateRect(quotePanel.bounds);
                }
            } catch (Exception ex) {
                AppSession.logError("doWorkCompleted", ex);
            } finally {
                // Runs on every outcome, so the search field shows the symbol again and new picks
                // are accepted.
                setStockLoading(false);
            }

        }
    }

    /**
     * Checks whether the user has accepted the auto-trade terms: it asks for the account name and
     * stores acceptance when the reply equals the login id, ignoring case. Its result is not used;
     * onResult repaints so draw, which shows nothing until acceptance, can show the page.
     */
    private class DisclaimerCheckTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... os) {
            Boolean b = false;
            try {
                AppSession.isAutoTradeAccepted = AppSession.orderServerApi.getAccountName(AppSession.loginUserId, true).toLowerCase().equals(AppSession.loginUserId.toLowerCase());

            } catch (Exception ex) {
                AppSession.logError("doWork", ex);
            }
            return b;
        }

        @Override
        public void onResult(Boolean ret) {
            try {
                invalidateView();
            } catch (Exception ex) {
                AppSession.logError("doWorkCompleted", ex);
            }
        }
    }

    /**
     * Swaps the search field text between "loading..." and the current symbol and repaints that
     * field.
     */
    private void setStockLoading(boolean loading) {
        this.stockLoading = loading;
        if (loading) {
            stockPanel.getControl("stock").text = "loading...";
        } else {
            stockPanel.getControl("stock").text = stockCode;
        }
        invalidateRect(stockPanel.getControl("stock").bounds);
    }

    /**
     * Symbols longer than 8 characters get a text size 3 smaller so they fit the search field.
     */
    private void resizeSymbol(String text) {
        try {
            if (text.length() > 8) {
                this.stockPanel.getControl("stock").textSize = this.panelWidth + 5;
            } else {
                this.stockPanel.getControl("stock").textSize = this.panelWidth + 8;
            }

        } catch (Exception ex) {
            AppSession.logError("ResizeSymbol", ex);

        }
    }

    /**
     * Loads the buying limit and positions for the current account and symbol on the calling
     * thread, which reloadCreditAsync makes a plain background thread. Entry accounts read the
     * CUSTOMER_CREDIT record; others read a customer-info record and label it "Line Avaiable".
     * Both paths finish with updateOnHand, which reads the positions kept in the same dataset.
     */
    private void reloadCredit() {
        try {
            creditLoading = true;

            if (AppSession.isEntryAccount) {
                String ret;

                // Accounts with derivatives enabled ask for credit by account type.
                if (AppSession.isDerivativeAccount) {
                    ret = AppSession.accountServerApi.getCustomerCreditByType(AppSession.currentAccount, AppSession.currentAccountType, stockCode);
                } else {
                    ret = AppSession.accountServerApi.getCustomerCredit(AppSession.currentAccount, stockCode);
                }

                if (equityDataset == null) {
                    equityDataset = new DataSet();

                } else {
                    equityDataset.clearRecords();
                }
                if (!ret.equals("")) {
                    DataSetParser.parseDataSet(ret, equityDataset);
                    if ((equityDataset != null)) {
                        if (equityDataset.containsRecord("CUSTOMER_CREDIT")) {
                            if (equityDataset.getRecord("CUSTOMER_CREDIT").getRows().size() > 0) {

                                ValueIndex creditRecord = equityDataset.getRecord("CUSTOMER_CREDIT").getRow(0);

                                creditType = ValueFormatter.toInt(creditRecord.lookup("credit_type").toString());

                                // The limit is read only when the column exists; otherwise the
                                // previous value is kept and shown again.
                                if (equityDataset.getRecord("CUSTOMER_CREDIT").hasColumn("buy_credit_limit")) {
                                    buyCreditLimit = ValueFormatter.toDouble(creditRecord.lookup("buy_credit_limit").toString());
                                    totalCreditLimit = buyCreditLimit;

                                }

                                String txt1;
                                String limitType = "";
                                // Credit types 1, 2, 6, 7 and 8 show the buy limit, type 3 shows
                                // it as a total limit, and any other type shows no amount.
                                if ((creditType == 1) || (creditType == 2) || (creditType == 6)
                                        || (creditType == 7) || (creditType == 8)) {

                                    // Account types "C" and "H" call the figure "BuyLimit"; others
                                    // call it "PP".
                                    if ((AppSession.currentAccountType.equals("C")) || (AppSession.currentAccountType.equals("H"))) {
                                        limitType = "BuyLimit";
                                    } else {
                                        limitType = "PP";

                                    }
                                    txt1 = ValueFormatter.formatAmount(buyCreditLimit, true);

                                } else if (creditType == 3) {
                                    limitType = "Total Limit :";
                                    txt1 = ValueFormatter.formatAmount(totalCreditLimit, true);

                                } else {
                                    txt1 = "";
                                }

                                pinPanel.getControl("@buylimit").text = limitType;
                                pinPanel.getControl("buylimit").text = txt1;
                                invalidateRect(pinPanel.getBounds("@buylimit"));
                                invalidateRect(pinPanel.getBounds("buylimit"));
                                updateOnHand();
                            }
                        }
                    }
                }
            } else {
                String ret;

                if (tfexDataset == null) {
                    tfexDataset = new DataSet();
                } else {
                    tfexDataset.clearRecords();
                }

                ret = AppSession.secondFactorState.viewCustomerCreditOnSendbox(AppSession.currentAccount, stockCode);

                if (!ret.equals("")) {
                    DataSetParser.parseDataSet(ret, tfexDataset);
                    if ((tfexDataset != null)) {
                        if (tfexDataset.containsRecord("ITDSD_Get_Cust_Info")) {
                            if (tfexDataset.getRecord("ITDSD_Get_Cust_Info").getRows().size() > 0) {

                                ValueIndex creditRecord = tfexDataset.getRecord("ITDSD_Get_Cust_Info").getRow(0);

                                pinPanel.getControl("@buylimit").text = "Line Avaiable";
                                pinPanel.getControl("buylimit").text = ValueFormatter.formatAmount(creditRecord.lookup("BuyLimit").toString(), true);

                                invalidateRect(pinPanel.getBounds("@buylimit"));
                                invalidateRect(pinPanel.getBounds("buylimit"));
                                updateOnHand();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReloadCredit", ex);

        }
        creditLoading = false;
    }

    /**
     * Shows the quantity held for the symbol. Entry accounts look for a STOCK_POSITION row with
     * trustee 0 and a position type that depends on the side; other accounts take CurrentQty from
     * the first position row. Without matching data it shows 0.
     */
    private void updateOnHand() {
        try {
            long onHand = 0;
            if (AppSession.isEntryAccount) {
                if (equityDataset != null && equityDataset.containsRecord("STOCK_POSITION")) {
                    // short positions are matched against the buy side, cover against the sell side
                    String pos;
                    // Short looks for the "B" position row and cover for the "S" row. Buy and sell
                    // look for a row with an empty position type.
                    if (sideCode.equals("H")) {
                        pos = "B";
                    } else if (sideCode.equals("C")) {
                        pos = "S";
                    } else {
                        pos = "";
                    }

                    for (ValueIndex row : equityDataset.getRecord("STOCK_POSITION").getRows()) {
                        if (row.lookup("trustee_id").toString().trim().equals("0")
                                && row.lookup("position_type").toString().trim().equals(pos)) {
                            onHand = ValueFormatter.toLong(row.lookup("onhand").toString());
                            break;
                        }
                    }
                }
            } else {
                if (tfexDataset != null && tfexDataset.containsRecord("ITDSD_Get_Cust_Posi")
                        && tfexDataset.getRecord("ITDSD_Get_Cust_Posi").getRows().size() > 0) {
                    ValueIndex record = tfexDataset.getRecord("ITDSD_Get_Cust_Posi").getRow(0);
                    onHand = ValueFormatter.toLong(record.lookup("CurrentQty").toString());
                }
            }
            this.pinPanel.getControl("onhand").text = ValueFormatter.formatDecimal(onHand, true, "");
            invalidateRect(this.pinPanel.getBounds("onhand"));

        } catch (Exception ex) {
            AppSession.logError("GetOnHand", ex);
        }
    }

    /**
     * Period choices for indicator conditions: 1 to 60, then 70, 75, 80 and every ten up to 200,
     * which is 75 entries. Both branches build the same list. Labels with none of the keywords,
     * such as plain "Last >", get an empty list.
     */
    private List<String> getValueItems(String condition) {
        List<String> items = new ArrayList<>();
        try {
            condition = condition.toLowerCase();
            if (condition.contains("sma")) {
                for (int i = 1; i <= 200; i++) {
                    if ((i >= 1 && i <= 60)) {
                        items.add(String.valueOf(i));
                    } else if ((i == 70) || (i == 75) || (i == 80)
                            || (i == 90) || (i == 100) || (i == 110)
                            || (i == 120) || (i == 130) || (i == 140)
                            || (i == 150) || (i == 160) || (i == 170)
                            || (i == 180) || (i == 190) || (i == 200)) {
                        items.add(String.valueOf(i));
                    }
                }
            } else if (condition.contains("break") || condition.contains("hhv")
                    || condition.contains("llv") || condition.contains("discount")
                    || condition.contains("rebound")) {

                for (int i = 1; i <= 200; i++) {
                    if ((i >= 1 && i <= 60)) {
                        items.add(String.valueOf(i));
                    } else if ((i == 70) || (i == 75) || (i == 80)
                            || (i == 90) || (i == 100) || (i == 110)
                            || (i == 120) || (i == 130) || (i == 140)
                            || (i == 150) || (i == 160) || (i == 170)
                            || (i == 180) || (i == 190) || (i == 200)) {
                        items.add(String.valueOf(i));
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("SetValueItems", ex);
        }
        return items;
    }

    private void showWarningAsync(String text) {
        // Posts the warning box to the caller's looper, like showAlertAsync; its Ok also
        // re-enables Send.
        new Handler().post(() -> showWarningBox(text));
    }

    /**
     * Starts the terms check; the disclaimer answer arrives in onMessage code 5, and
     * "confirmdisclaimer" leads here.
     */
    private void checkDisclaimer() {
        try {
            new BackgroundTask().execute(disclaimerCheckTask, "");
        } catch (Exception ex) {
            AppSession.logError("StopOrderRegister", ex);
        }
    }

    /**
     * avgQuote is the last trade price. When it is 0, the change is shown as 0. The change is
     * measured against quote.priorClose, for example 10.50 against 10.00 gives +0.50 and +5%. The
     * average price is total value divided by total quantity, and 0 when the quantity is 0.
     */
    private void updateLastPrice(double avgQuote, long totalQty, double totalValue, QuoteBook.Quote quote) {
        int priceColor;
        double lastPriceChange;
        double lastPriceChangePercent;
        double avgPrice;

        if (quote != null) {
            try {
                priceColor = AppSession.ColorPalette.yellowColor;
                // With no trade yet, the prior close is shown as the last price, with zero change
                // and the default yellow.
                if (avgQuote == 0) {
                    avgQuote = quote.priorClose;
                    lastPriceChange = 0;
                    lastPriceChangePercent = 0;
                } else {
                    double prevClose = quote.priorClose;
                    // Change, percent and trend color are computed only when the prior close is
                    // positive, which avoids dividing by zero.
                    if (prevClose > 0) {
                        lastPriceChange = avgQuote - prevClose;
                        lastPriceChangePercent = (avgQuote - prevClose) / prevClose * 100;
                        priceColor = TradeHelper.getOptionPriceTrend(avgQuote, quote);

                    } else {
                        lastPriceChange = 0;
                        lastPriceChangePercent = 0;
                    }
                }

                // No volume gives an average of 0 rather than a division by zero. handleQuote
                // passes volume already multiplied by the lot size.
                if (totalQty > 0) {
                    avgPrice = totalValue / totalQty;
                } else {
                    avgPrice = 0;
                }

                this.quotePanel.getItem("avg").setText(ValueFormatter.formatNumber(avgPrice, 2, ""));
                this.quotePanel.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avgPrice, 2, ""), quote);
                this.quotePanel.getItem("last").setText(ValueFormatter.formatNumber(avgQuote));
                this.quotePanel.getItem("last").color = priceColor;
                this.quotePanel.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(lastPriceChange, true, ""));
                this.quotePanel.getItem("chg").color = priceColor;
                this.quotePanel.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(lastPriceChangePercent, true, "%"));
                this.quotePanel.getItem("pchg").color = priceColor;

                invalidateRect(quotePanel.bounds);
            } catch (Exception ex) {
                AppSession.logError("UpdateLastPrice", ex);
            }
        }
    }

    /**
     * Same as updateLastPrice, but the change is measured against order.prevSettlePrice, and both prices
     * must be positive for a change to be computed.
     */
    private void updateLastPriceTfex(double avgQuote, long totalQty, double totalValue, OrderBook.Order order) {
        int priceColor;
        double lastPriceChange;
        double lastPriceChangePercent;
        double avgPrice;

        if (order != null) {
            try {

                // Unlike the equity version, the trend color always comes from getPriceTrend, even
                // when no change is computed. This method does not repaint;
                // LoadStockInfoTask.onResult invalidates the quote panel after calling it.
                if (avgQuote == 0) {
                    avgQuote = order.prevSettlePrice;
                }

                double closeLastPrice = order.prevSettlePrice;
                if ((closeLastPrice > 0) && (avgQuote > 0)) {
                    lastPriceChange = avgQuote - closeLastPrice;
                    lastPriceChangePercent = (avgQuote - closeLastPrice) / closeLastPrice * 100;
                } else {
                    lastPriceChange = 0;
                    lastPriceChangePercent = 0;
                }

                if (totalQty > 0) {
                    avgPrice = totalValue / totalQty;
                } else {
                    avgPrice = 0;
                }

                priceColor = TradeHelper.getPriceTrend(avgQuote, order);

                this.quotePanel.getItem("avg").setText(ValueFormatter.formatNumber(avgPrice, 2, ""));
                this.quotePanel.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(avgPrice, 2, ""), order);
                this.quotePanel.getItem("last").setText(ValueFormatter.formatNumber(avgQuote));
                this.quotePanel.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(lastPriceChange, true, ""));
                this.quotePanel.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(lastPriceChangePercent, true, "%"));

                this.quotePanel.getItem("last").color = priceColor;
                this.quotePanel.getItem("chg").color = priceColor;
                this.quotePanel.getItem("pchg").color = priceColor;

            } catch (Exception ex) {
                AppSession.logError("UpdateLastPriceTfex", ex);
            }
        }
    }

    /**
     * Rebuilds the screen for page 0 (place order) or 1 (order status). Everything is disabled and
     * hidden first, then only the chosen page's parts are turned back on. pageOpen is false during
     * the rebuild, so live price updates are dropped until it ends. Page 0 reapplies the type and
     * side, reloads the last symbol and starts a credit load; page 1 loads the order list.
     */
    private void openPage(int index) {
        try {

            AppSession.logDebug("Application.IsAutoTradeAccepted = " + AppSession.isAutoTradeAccepted);

            // Asks for the terms until they are accepted; the answer comes back as onMessage code
            // 5. The page is still built, but draw shows nothing until acceptance.
            if (!AppSession.isAutoTradeAccepted) {
                AppSession.mainActivity.createConfirmDialogAsync("Auto Trade Disclaimer.");
            }

            pageOpen = false;

            orderButtonPanel.getControl("place_order").textColor = inactiveTextColor;
            orderButtonPanel.getControl("view_order").textColor = inactiveTextColor;

            stockPanel.enabled = false;
            quotePanel.enabled = false;
            actionPanel.enabled = false;
            pinPanel.enabled = false;

            t1Panel.enabled = false;
            t2Panel.enabled = false;

            filterPanel.getControl("cbAutotradeType").visible = false;
            filterPanel.getControl("cbHistory").visible = false;
            filterPanel.getControl("cbStatus").visible = false;
            filterPanel.getControl("btnCancel").visible = false;

            headerPanel.getControl("bar").visible = false;

            orderGrid.visible = false;

            // index : 0 == place order page, 1 == order status page
            if (index == 1) {
                // Open Order Status Page
                orderButtonPanel.getControl("view_order").textColor = activeTextColor;

                filterPanel.getControl("cbAutotradeType").visible = true;
                filterPanel.getControl("cbHistory").visible = true;
                filterPanel.getControl("cbStatus").visible = true;
                filterPanel.getControl("btnCancel").visible = true;

                orderGrid.visible = true;

                // Skipped when a list load or a post is already running, because reloadOrders
                // checks isLoading.
                reloadOrders();

            } else {
                // Open Place Order Page
                orderButtonPanel.getControl("place_order").textColor = activeTextColor;

                stockPanel.enabled = true;
                quotePanel.enabled = true;
                actionPanel.enabled = true;
                pinPanel.enabled = true;
                headerPanel.getControl("bar").visible = true;

                // Reapplies the current type and side, so labels, option lists and colors match
                // any account change since the last visit.
                setActiveControlByType(algorithm, sideCode);
                setNewStockInfo(AppSession.lastStockCode);
                reloadCreditAsync();
            }

            pageMode = index;
            pageOpen = true;

            invalidateView();

        } catch (Exception ex) {
            AppSession.logError("OpenPage", ex);

        }
    }

    private void reloadCreditAsync() {
        // Skips the request while a load is running. The flag is set inside reloadCredit on the
        // new thread, so two calls in quick succession can both start.
        if (creditLoading) {
            return;
        }

        Thread thread = new Thread(() -> {
            reloadCredit();
        });
        thread.start();

    }

    /**
     * Starts a list load unless one (or a post) is already marked as loading.
     */
    private void reloadOrders() {
        try {
            if (!isLoading) {
                new BackgroundTask().execute(loadOrdersTask, "");
            }

        } catch (Exception ex) {
            AppSession.logError("ReloadOrder", ex);
        }
    }

    /**
     * Makes a type and side current. It first normalises the side for the type and may replace a
     * disallowed ALGSF with ALG1, then stores both and shows the matching panel, side labels,
     * condition lists, colors and type-button layout. Every side or type change passes through
     * here, so later steps can rely on sideCode being valid for algorithm.
     */
    private void setActiveControlByType(String type, String side) {
        try {
            int header;

            // ALG2 for entry accounts allows only sell, or cover when the account has a credit
            // balance; any other side becomes "S". Non-entry accounts keep "L" or "S", and
            // anything else becomes "S".
            if (type.equals("ALG2")) {
                if (AppSession.isEntryAccount) {
                    if (!side.equals("C") || (!AppSession.isCreditBalanceAccount())) {
                        side = "S";
                    }
                } else {
                    if (!side.equals("L") && !side.equals("S")) {
                        side = "S";
                    }
                }
            } else if (type.equals("ALGSF")) {
                // ALGSF needs session flag 64, and entry accounts with a credit balance may not
                // use it; in either case the type falls back to ALG1.
                if (AppSession.hasFlag(64)) {
                    if (AppSession.isEntryAccount && AppSession.isCreditBalanceAccount()) {
                        type = "ALG1";
                    }
                } else {
                    type = "ALG1";
                }
            } else {
                if (AppSession.isEntryAccount) {
                    // && binds tighter than ||, so the side becomes "B" when it is empty, or when
                    // the account has a credit balance and the side is not C, S or H. For example
                    // a credit-balance account passing "L" gets "B", while a plain account keeps
                    // whatever it passed except "".
                    if (((!side.equals("C")) && (!side.equals("S")) && (!side.equals("H"))) && (AppSession.isCreditBalanceAccount()) || (side.equals(""))) {
                        side = "B";
                    }

                } else {
                    // Non-entry accounts keep only "L" or "S"; any other side is cleared.
                    if (!side.equals("L") && !side.equals("S")) {
                        side = "";
                    }
                }
            }

            sideCode = side;
            algorithm = type;

            t1Panel.enabled = false;
            t2Panel.enabled = false;

            pinPanel.getControl("@pin").visible = true;
            pinPanel.getControl("pin").visible = true;
            pinPanel.getControl("btnSend").visible = true;
            pinPanel.getControl("btnClear").visible = true;
            actionPanel.getControl("lbPosition").visible = !AppSession.isEntryAccount;
            actionPanel.getControl("cbPosition").visible = !AppSession.isEntryAccount;

            // Tints the strip behind the buttons by side; no side gets the plain panel color.
            switch (sideCode) {
                case "B":
                case "L":
                    headerPanel.getControl("bar").fillColor = AppSession.ColorPalette.limeGreen;
                    break;

                case "S":
                    headerPanel.getControl("bar").fillColor = AppSession.ColorPalette.coralColor;
                    break;

                case "H":
                    headerPanel.getControl("bar").fillColor = AppSession.ColorPalette.lightPinkColor;
                    break;

                case "C":
                    headerPanel.getControl("bar").fillColor = AppSession.ColorPalette.aquaColor;
                    break;

                default:
                    headerPanel.getControl("bar").fillColor = panelColor;
                    break;
            }

            if (algorithm.equals("ALG1")
                    || algorithm.equals("ALGTS")
                    || algorithm.equals("ALGSF")) {

                t1Panel.enabled = true;

                actionPanel.getControl("btnBuy").visible = true;

                if (AppSession.isEntryAccount) {
                    actionPanel.getControl("btnBuy").text = "Buy";
                    actionPanel.getControl("btnSell").text = "Sell";

                    // Short and Cover
                    if (((AppSession.primaryAccountFlag.equals("Y"))) && (AppSession.isCreditBalanceAccount())
                            && (!algorithm.equals("ALGSF"))) {
                        actionPanel.getControl("btnShort").visible = true;
                        actionPanel.getControl("btnCover").visible = true;

                    } else {
                        actionPanel.getControl("btnShort").visible = false;
                        actionPanel.getControl("btnCover").visible = false;
                    }

                    // MP is hidden for a short on a credit-balance account, matching the "V"
                    // step's refusal of MP shorts.
                    t1Panel.getControl("chbPriceMPT1").visible = !((AppSession.isCreditBalanceAccount())
                            && (sideCode.equals("H")));

                } else {
                    actionPanel.getControl("btnShort").visible = false;
                    actionPanel.getControl("btnCover").visible = false;
                    actionPanel.getControl("btnBuy").text = "Long";
                    actionPanel.getControl("btnSell").text = "Short";
                }

                t1Panel.getControl("tbPriceT1").fillColor = Color.WHITE;
                if (algorithm.equals("ALGTS")) {
                    // Condition labels per type: timing stop offers only plain "Last" comparisons,
                    // ALGSF compares an index with wording that depends on the account, and ALG1
                    // adds the indicator conditions. toConditionCode and the operator checks
                    // depend on this wording.
                    timingOptions = Arrays.asList(
                            "Last >",
                            "Last <"
                    );

                } else if (algorithm.equals("ALGSF")) {
                    if (AppSession.isEntryAccount) {
                        timingOptions = Arrays.asList(
                                "SET >",
                                "SET <",
                                "SET > SMA (Day)",
                                "SET < SMA (Day)",
                                "SET > Break High (Day)",
                                "SET < Break High (Day)",
                                "SET > Break Low (Day)",
                                "SET < Break Low (Day)",
                                "SET < Discount High (Day)",
                                "SET > Rebound Low (Day)"
                        );
                    } else {
                        timingOptions = Arrays.asList(
                                "SET50 >",
                                "SET50 <",
                                "SET50 > SMA (Day)",
                                "SET50 < SMA (Day)",
                                "SET50 > Break High (Day)",
                                "SET50 < Break High (Day)",
                                "SET50 > Break Low (Day)",
                                "SET50 < Break Low (Day)",
                                "SET50 < Discount High (Day)",
                                "SET50 > Rebound Low (Day)"
                        );

                    }
                    t1Panel.getControl("tbPriceT1").fillColor = Color.GRAY;

                } else {
                    timingOptions = Arrays.asList(
                            "Last >",
                            "Last <",
                            "Last > SMA (Day)",
                            "Last < SMA (Day)",
                            "Last > Break High (Day)",
                            "Last < Break High (Day)",
                            "Last > Break Low (Day)",
                            "Last < Break Low (Day)",
                            "Last < Discount High (Day)",
                            "Last > Rebound Low (Day)"
                    );
                }

                t1Panel.getControl("@stoptime").visible = algorithm.equals("ALGTS");
                t1Panel.getControl("stoptime").visible = algorithm.equals("ALGTS");

                // Puts back the Sell and Cover bounds that the ALG2 entry layout moved.
                actionPanel.getControl("btnSell").bounds = sellRect;
                actionPanel.getControl("btnCover").bounds = coverRect;

            } else if (algorithm.equals("ALG2")) {
                t2Panel.enabled = true;

                // ALG2 entry layout hides Buy and moves Sell into Buy's place, and moves Cover
                // into Sell's place when cover is allowed.
                if (AppSession.isEntryAccount) {
                    actionPanel.getControl("btnBuy").text = "Buy";
                    actionPanel.getControl("btnSell").text = "Sell";
                    actionPanel.getControl("btnBuy").visible = false;

                    actionPanel.getControl("btnShort").visible = false;
                    if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {
                        actionPanel.getControl("btnCover").visible = true;
                        actionPanel.getControl("btnCover").bounds = sellRect;
                    } else {
                        actionPanel.getControl("btnCover").visible = false;
                    }
                    actionPanel.getControl("btnSell").bounds = actionPanel.getControl("btnBuy").bounds;
                } else {
                    actionPanel.getControl("btnBuy").visible = true;
                    actionPanel.getControl("btnShort").visible = false;
                    actionPanel.getControl("btnCover").visible = false;
                    actionPanel.getControl("btnBuy").text = "Long";
                    actionPanel.getControl("btnSell").text = "Short";
                    actionPanel.getControl("btnSell").bounds = sellRect;
                }

                // Entry ALG2 lists depend on side; the side is "S" or "C" after the normalising
                // above, so one of the two branches runs. Sell takes profit above and cuts loss
                // below, and cover does the opposite. Non-entry accounts get every choice.
                if (AppSession.isEntryAccount) {
                    if (sideCode.equals("S")) {
                        takeProfitConditions = Collections.singletonList("Last >");
                        trailStopConditions = Arrays.asList("Last < SMA", "Last < Break Low",
                                "Last < Discount High", "Last > Rebound Low ");
                        cutLossConditions = Arrays.asList("Last <", "Last < Break Low");
                    } else if (sideCode.equals("C")) {
                        takeProfitConditions = Collections.singletonList("Last <");
                        trailStopConditions = Arrays.asList("Last > SMA", "Last > Break High", "Last > Rebound Low ");
                        cutLossConditions = Arrays.asList("Last >", "Last > Break High");
                    }
                } else {
                    takeProfitConditions = Arrays.asList("Last >", "Last <");
                    trailStopConditions = Arrays.asList("Last < SMA", "Last > SMA", "Last < Break Low", "Last > Break High"
                            , "Last < Discount High", "Last > Rebound Low ");
                    cutLossConditions = Arrays.asList("Last >", "Last <", "Last < Break Low", "Last > Break High");
                }
            }

            // Colors for the type and side buttons. header starts as the field textColor and
            // becomes the side color; a local textColor shadows the field from here on and turns
            // dark once a side is chosen.
            header = textColor;
            int priceColor = activeColor;
            int borderColor = panelColor;
            int textColor = -7829368;
            switch (sideCode) {
                case "B":
                case "L":
                    header = AppSession.ColorPalette.limeGreen;
                    borderColor = header;
                    textColor = -16777216;
                    break;

                case "S":
                    header = AppSession.ColorPalette.coralColor;
                    borderColor = header;
                    textColor = -16777216;
                    break;

                case "H":
                    header = AppSession.ColorPalette.lightPinkColor;
                    borderColor = header;
                    textColor = -16777216;
                    break;

                case "C":
                    header = AppSession.ColorPalette.aquaColor;
                    borderColor = header;
                    textColor = -16777216;
                    break;

            }

            actionPanel.getControl("btnType4").fillColor = borderColor;
            actionPanel.getControl("btnType3").fillColor = borderColor;
            actionPanel.getControl("btnType2").fillColor = borderColor;
            actionPanel.getControl("btnType1").fillColor = borderColor;

            actionPanel.getControl("btnType4").textColor = textColor;
            actionPanel.getControl("btnType3").textColor = textColor;
            actionPanel.getControl("btnType2").textColor = textColor;
            actionPanel.getControl("btnType1").textColor = textColor;

            actionPanel.getControl("btnType4").strokeColor = textColor;
            actionPanel.getControl("btnType3").strokeColor = textColor;
            actionPanel.getControl("btnType2").strokeColor = textColor;
            actionPanel.getControl("btnType1").strokeColor = textColor;

            // All type buttons are hidden first and then re-shown by the account's feature flags.
            actionPanel.getControl("btnType1").visible = false;
            actionPanel.getControl("btnType2").visible = false;
            actionPanel.getControl("btnType3").visible = false;
            actionPanel.getControl("btnType4").visible = false;

            // Non-entry accounts without derivative trading get a read-only form: action, both
            // condition panels and the pin row are disabled.
            if (!AppSession.isEntryAccount && !AppSession.derivativeTradeEnabled) {
                actionPanel.enabled = false;
                t1Panel.enabled = false;
                t2Panel.enabled = false;
                pinPanel.enabled = false;
                invalidateView();
            } else {
                actionPanel.enabled = true;
                pinPanel.enabled = true;

                // type buttons are laid out right to left by enabled flags
                float left;
                if ((AppSession.hasFlag(64)) && ((!AppSession.isEntryAccount) || (!AppSession.isCreditBalanceAccount()))) {
                    actionPanel.getControl("btnType4").visible = true;
                    left = 34F;
                } else {
                    left = 39.5F;
                }

                if ((AppSession.hasFlag(32))) {
                    actionPanel.getControl("btnType3").visible = true;
                    actionPanel.setLeft("btnType3", left);
                    left -= 5.5F;
                }

                if (AppSession.hasFlag(2)) {
                    actionPanel.getControl("btnType2").visible = true;
                    actionPanel.setLeft("btnType2", left);
                    left -= 5.5F;
                }

                if (AppSession.hasFlag(1)) {
                    actionPanel.getControl("btnType1").visible = true;
                    actionPanel.setLeft("btnType1", left);
                }

                // The current type's button gets the selected fill, with the side color for its
                // text and border.
                switch (algorithm) {
                    case "ALG1":
                        actionPanel.getControl("btnType1").fillColor = priceColor;
                        actionPanel.getControl("btnType1").textColor = header;
                        actionPanel.getControl("btnType1").strokeColor = header;
                        break;

                    case "ALG2":
                        actionPanel.getControl("btnType2").fillColor = priceColor;
                        actionPanel.getControl("btnType2").textColor = header;
                        actionPanel.getControl("btnType2").strokeColor = header;
                        break;

                    case "ALGTS":
                        actionPanel.getControl("btnType3").fillColor = priceColor;
                        actionPanel.getControl("btnType3").textColor = header;
                        actionPanel.getControl("btnType3").strokeColor = header;
                        break;

                    case "ALGSF":
                        actionPanel.getControl("btnType4").fillColor = priceColor;
                        actionPanel.getControl("btnType4").textColor = header;
                        actionPanel.getControl("btnType4").strokeColor = header;
                        break;

                    case "ALGMM":
                        actionPanel.getControl("btnType1").fillColor = priceColor;
                        actionPanel.getControl("btnType1").textColor = header;
                        actionPanel.getControl("btnType1").strokeColor = header;

                        actionPanel.getControl("btnType3").fillColor = priceColor;
                        actionPanel.getControl("btnType3").textColor = header;
                        actionPanel.getControl("btnType3").strokeColor = header;

                        actionPanel.getControl("btnType3").fillColor = priceColor;
                        actionPanel.getControl("btnType3").textColor = header;
                        actionPanel.getControl("btnType3").strokeColor = header;

                        actionPanel.getControl("btnType4").fillColor = priceColor;
                        actionPanel.getControl("btnType4").textColor = header;
                        actionPanel.getControl("btnType4").strokeColor = header;

                        actionPanel.getControl("btnTypeMM").fillColor = borderColor;
                        actionPanel.getControl("btnTypeMM").textColor = textColor;
                        actionPanel.getControl("btnTypeMM").strokeColor = textColor;
                        break;
                }

                // Side buttons get the base colors, and then the chosen side's button is marked as
                // selected in the switch below.
                actionPanel.getControl("btnBuy").fillColor = borderColor;
                actionPanel.getControl("btnSell").fillColor = borderColor;
                actionPanel.getControl("btnShort").fillColor = borderColor;
                actionPanel.getControl("btnCover").fillColor = borderColor;

                actionPanel.getControl("btnBuy").textColor = textColor;
                actionPanel.getControl("btnSell").textColor = textColor;
                actionPanel.getControl("btnShort").textColor = textColor;
                actionPanel.getControl("btnCover").textColor = textColor;

                actionPanel.getControl("btnBuy").strokeColor = textColor;
                actionPanel.getControl("btnSell").strokeColor = textColor;
                actionPanel.getControl("btnShort").strokeColor = textColor;
                actionPanel.getControl("btnCover").strokeColor = textColor;

                switch (sideCode) {
                    case "B":
                    case "L":
                        actionPanel.getControl("btnBuy").fillColor = priceColor;
                        actionPanel.getControl("btnBuy").textColor = header;
                        actionPanel.getControl("btnBuy").strokeColor = header;
                        break;

                    case "S":
                        actionPanel.getControl("btnSell").fillColor = priceColor;
                        actionPanel.getControl("btnSell").textColor = header;
                        actionPanel.getControl("btnSell").strokeColor = header;
                        break;

                    case "H":
                        actionPanel.getControl("btnShort").fillColor = priceColor;
                        actionPanel.getControl("btnShort").textColor = header;
                        actionPanel.getControl("btnShort").strokeColor = header;
                        break;

                    case "C":
                        actionPanel.getControl("btnCover").fillColor = priceColor;
                        actionPanel.getControl("btnCover").textColor = header;
                        actionPanel.getControl("btnCover").strokeColor = header;
                        break;
                }

                invalidateView();
            }
        } catch (Exception ex) {
            AppSession.logError("SetActiveControlByType", ex);
        }
    }

    /**
     * Accepts an equity symbol first and a derivative symbol second. An unknown or inactive symbol
     * leaves stockCode unchanged and shows a warning, and one picked while a quote load runs is
     * ignored.
     */
    private void setNewStockInfo(String stock) {
        try {
            // Empty input, or a pick made while a quote load is running, is ignored.
            if (stock.equals("") || this.stockLoading) {
                return;
            }
            QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(stock);
            if (quote.quoteId > 0) {
                isEquity = true;
                stockCode = quote.symbol;

            } else {
                OrderBook.Order order = AppSession.derivStore.getByName(stock);
                if (order.orderId.intValue() <= 0 || !order.isActive()) {
                    this.showWarningAsync("Unknow symbol '" + stock + "'");
                    return;
                }
                isEquity = false;
                stockCode = order.orderName;
            }

            // The field shows the symbol as typed, while stockCode holds the store's spelling.
            // AppSession.lastStockCode is updated so openPage restores the same symbol later.
            if (!this.stockLoading && !this.stockCode.equals("")) {
                this.stockPanel.setText("stock", stock);
                AppSession.lastStockCode = stock;
                this.resizeSymbol(stock);

                new BackgroundTask().execute(this.loadStockTask, this.stockCode);
            }
        } catch (Exception ex) {
            AppSession.logError("SetNewStockInfo", ex);
        }
    }

    @Override
    public void reset() {
        try {
            this.openPage(pageMode);
            AppSession.saveFunctionAccess("AutoTrade");

        } catch (Exception ex) {
            AppSession.logError("AutoTradeEx.OnInit", ex);
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        try {
            if (!AppSession.isAutoTradeAccepted) {
                return;
            }

            Rect repaintRect = canvas.getClipBounds();
            this.headerPanel.draw(canvas, paint);
            this.orderButtonPanel.draw(canvas, paint);
            if (pageMode == 1) {
                if (panelRect.intersects(repaintRect.left, repaintRect.top, repaintRect.right, repaintRect.bottom)) {
                    paint.setColor(0);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRect(this.panelRect, paint);
                }
            } else {
                if (panelRect.intersects(repaintRect.left, repaintRect.top, repaintRect.right, repaintRect.bottom)) {
                    paint.setColor(Color.rgb(35, 35, 35));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRect(this.panelRect, paint);
                }
            }
            this.quotePanel.draw(canvas, paint);
            this.stockPanel.draw(canvas, paint);
            this.actionPanel.draw(canvas, paint);
            this.t1Panel.draw(canvas, paint);
            this.t2Panel.draw(canvas, paint);
            this.pinPanel.draw(canvas, paint);

            this.orderGrid.draw(canvas, paint);

            this.filterPanel.draw(canvas, paint);

        } catch (Exception ex) {
            AppSession.logError("OnRepaint", ex);

        }
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            filterPanel.onTouch(event);
            this.stockPanel.onTouch(event);
            this.actionPanel.onTouch(event);

            this.pinPanel.onTouch(event);

            this.t1Panel.onTouch(event);
            this.t2Panel.onTouch(event);

            this.orderButtonPanel.onTouch(event);

            this.orderGrid.onTouchEvent(event);
            this.handleTouch(event);
        } catch (Exception ex) {
            AppSession.logError("onTouch", ex);
        }
    }

    public void handleTouch(MotionEvent event) {
        try {
            if (this.view.isShown()) {
                event.getAction();
            }
        } catch (Exception ex) {
            AppSession.logError("AutoTradeEx.OnTouch", ex);
        }
    }

    @Override
    public void onMessage(String messageId, int messageCode, String messageData) {
        try {
            int controlId;
            switch (messageCode) {
                case 1:
                    // symbol selected
                    if (this.stockSelected) {
                        this.setNewStockInfo(messageData);
                    }
                    // Credit reloads for every symbol message, even when stockSelected kept the
                    // symbol from being applied.
                    this.reloadCreditAsync();

                    AppSession.saveInternalFunctionAccessLog("SearchSymbol", messageData);
                    AppSession.saveSymbolLog(AppSession.stockStore.getQuoteBySymbol(messageData).quoteId, "AutoTrade");

                    break;

                case 2:
                    switch (messageId) {
                        case "cbStatus":
                            // Each filter change stores the choice and reloads the list; the
                            // loader reads the stored text.
                            this.filterPanel.setText("cbStatus", messageData);
                            this.invalidateRect(this.filterPanel.getBounds("cbStatus"));
                            AppSession.saveInternalFunctionAccessLog("Auto_OrdStatus", StatusConverter.nameToCode(messageData));
                            this.reloadOrders();
                            break;

                        case "cbAutotradeType":
                            this.filterPanel.setText("cbAutotradeType", messageData);
                            this.invalidateRect(this.filterPanel.getBounds("cbAutotradeType"));
                            this.reloadOrders();
                            break;

                        case "cbHistory":
                            this.filterPanel.setText("cbHistory", messageData);
                            this.invalidateRect(this.filterPanel.getBounds("cbHistory"));
                            this.reloadOrders();
                            break;
                    }
                    break;

                case 4:
                    // confirm dialog result
                    if (this.pendingAction == 0) {
                        if (messageId.equals("OK")) {
                            new BackgroundTask().execute(new SendAutoTradeTask("S"), "");
                        } else {
                            this.pinPanel.getControl("btnSend").enabled = true;
                            this.invalidateRect(pinPanel.getBounds("btnSend"));
                        }
                    } else if (this.pendingAction == 1) {
                        if (messageId.equals("OK")) {

                            // The cancel goes out only for accounts allowed to place orders.
                            if (AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
                                new BackgroundTask().execute(this.cancelOrderTask, "");
                            } else {
                                this.view.showAlertAsync("", AppSession.currentAccount + " is not allowed to buy / sell.");
                            }
                        }
                    }
                    break;

                case 5:
                    if (messageId.equals("confirmdisclaimer")) {
                        // Acceptance starts the terms check; refusal leaves for the Quote page.
                        this.checkDisclaimer();

                    } else if (messageId.equals("canceldisclaimer")) {
                        ((MainActivity) this.view.getContext()).openMainPage("Quote");

                    }
                    break;

                case 7:
                    this.openPage(pageMode);
                    break;

            }

            // True when the chosen label names a discount or rebound condition; it is used only
            // when the message is a type-1 or trailing-stop condition, where it shows the slippage
            // field.
            boolean discountMode = messageData.toLowerCase().contains("discount") || messageData.toLowerCase().contains("rebound");

            controlId = -1;

            // Maps the algorithm to a number used only to pick the field switch below; 0 to 2 are
            // the type-1 family and 3 is ALG2.
            switch (this.algorithm) {
                case "ALG1":
                    controlId = 0;
                    break;

                case "ALGTS":
                    controlId = 1;
                    break;

                case "ALGSF":
                    controlId = 2;
                    break;

                case "ALG2":
                    controlId = 3;
                    break;

                case "ALGMM":
                    controlId = 4;
                    break;
            }

            if ((controlId == 0) || (controlId == 1) || (controlId == 2)) {
                switch (messageId) {
                    case "volumeT1":
                        this.t1Panel.getControl("volumeT1").text = ValueFormatter.formatAmount(messageData, true);
                        this.invalidateRect(t1Panel.getBounds(messageId));
                        break;
                    case "tbPriceT1":
                        // A typed price turns MP off, so the "V" step sends the typed price.
                        this.t1Panel.getControl("chbPriceMPT1").highlighted = false;
                        this.t1Panel.getControl("tbPriceT1").text = ValueFormatter.formatNumber(messageData);
                        this.invalidateRect(t1Panel.getBounds(messageId));
                        break;
                    case "cbT1Cond":
                        this.t1Panel.getControl(messageId).text = messageData;
                        // Labels with "Day" (for example "Last > SMA (Day)") take a period from
                        // the dropdown and relabel the caption "Periods"; others take a typed
                        // value.
                        if (messageData.contains("Day")) {
                            this.t1Panel.getControl("tbT1CondValue").visible = false;
                            this.t1Panel.getControl("cbT1CondValue").visible = true;
                            this.t1Panel.getControl("@lbT1CondValue").text = "Periods";
                        } else {
                            this.t1Panel.getControl("tbT1CondValue").visible = true;
                            this.t1Panel.getControl("cbT1CondValue").visible = false;
                            this.t1Panel.getControl("@lbT1CondValue").text = "Value";
                        }

                        if (discountMode) {
                            this.t1Panel.getControl("@slippage1").visible = true;
                            this.t1Panel.getControl("slippage1").visible = true;
                        } else {
                            this.t1Panel.getControl("@slippage1").visible = false;
                            this.t1Panel.getControl("slippage1").visible = false;
                        }

                        this.invalidateRect(this.panelRect);
                        break;
                    case "tbT1CondValue":
                        this.t1Panel.getControl("tbT1CondValue").text = ValueFormatter.formatNumber(messageData);
                        this.invalidateRect(t1Panel.getBounds(messageId));
                        break;
                    case "cbT1CondValue":
                        this.t1Panel.getControl("cbT1CondValue").text = ValueFormatter.formatNumber(messageData);
                        this.invalidateRect(t1Panel.getBounds(messageId));
                        break;
                    case "cbExpire":
                        this.pinPanel.getControl("cbExpire").text = messageData;
                        this.invalidateRect(pinPanel.getBounds(messageId));
                        break;
                    case "slippage1":
                    case "stoptime":
                        this.t1Panel.getControl(messageId).text = messageData;
                        this.invalidateRect(t1Panel.getBounds(messageId));
                        break;
                }
            } else if (controlId == 3) {
                switch (messageId) {
                    case "cbT2CondTakeProfit":
                    case "tbSlippage2":
                    case "tbValueT2TackeProfit":
                    case "cbT2CondTrailStop":
                    case "valueT2TrailStop":
                    case "cbT2CondCutLoss":
                    case "valueT2CutLoss":
                    case "valueT2CutLoss_1":
                        this.t2Panel.getControl(messageId).text = messageData;
                        if (messageId.equals("cbT2CondTrailStop")) {
                            if (discountMode) {
                                this.t2Panel.getControl("@lbSlippage2").visible = true;
                                this.t2Panel.getControl("tbSlippage2").visible = true;
                            } else {
                                this.t2Panel.getControl("@lbSlippage2").visible = false;
                                this.t2Panel.getControl("tbSlippage2").visible = false;
                            }
                        }

                        if (messageId.equals("cbT2CondCutLoss")) {
                            // Break-low and break-high cut losses use the period dropdown, and a
                            // "Last" cut loss uses the typed value box. For example "Last < Break
                            // Low" contains "low" and shows the dropdown.
                            if ((this.t2Panel.getControl("cbT2CondCutLoss").text.toLowerCase().contains("low"))
                                    || (this.t2Panel.getControl("cbT2CondCutLoss").text.toLowerCase().contains("high"))) {
                                this.t2Panel.getControl("@valueT2CutLoss").text = "Period";
                                this.t2Panel.getControl("valueT2CutLoss").visible = true;
                                this.t2Panel.getControl("valueT2CutLoss_1").visible = false;

                            } else if ((this.t2Panel.getControl("cbT2CondCutLoss").text.toLowerCase().contains("last"))) {
                                this.t2Panel.getControl("@valueT2CutLoss").text = "Value";
                                this.t2Panel.getControl("valueT2CutLoss").visible = false;
                                this.t2Panel.getControl("valueT2CutLoss_1").visible = true;
                            }

                        }

                        break;

                    case "tbPriceT2TakeProfit":
                    case "tbT2CutlossPrice":
                    case "tbT2TrailStopPrice":
                        // Prices are upper-cased first, so a typed "mp" is stored as "MP".
                        this.t2Panel.getControl(messageId).text = ValueFormatter.formatNumber(messageData.toUpperCase());
                        break;

                    case "volumeLastT2":
                        this.t2Panel.getControl(messageId).text = ValueFormatter.formatAmount(messageData, true);
                        break;
                    case "cbExpire":
                        this.pinPanel.getControl("cbExpire").text = messageData;
                        this.invalidateRect(pinPanel.getBounds(messageId));
                        break;
                }
            }

            if (messageId.equals("pin")) {
                // The pin is kept in the session for checkPinCode, and the field shows only a
                // mask.
                AppSession.setPinCode(messageData);
                this.pinPanel.getControl("pin").text = "*****";
                this.invalidateRect(pinPanel.getBounds("pin"));

            } else if (messageId.equals("cbPosition")) {
                this.actionPanel.getControl(messageId).text = messageData;
                this.invalidateRect(actionPanel.getBounds(messageId));
            }

            this.invalidateRect(this.panelRect);

        } catch (Exception ex) {
            AppSession.logError("ReceiveSymbol", ex);

        }
    }

    @Override
    public void clear() {
        try {
            this.pageOpen = false;
            if (!this.stockCode.equals("")) {
                AppSession.lastStockCode = this.stockCode;
            }
            this.quotePanel.release();
            this.actionPanel.dispose();

            this.pinPanel.dispose();

            this.t1Panel.dispose();
            this.t2Panel.dispose();

            if (this.stockPanel != null) {
                this.stockPanel.dispose();
                this.stockPanel = null;
            }

            if (this.stockInfoData != null) {
                this.stockInfoData.clearRecords();
                this.stockInfoData = null;
            }

            if (timingOptions != null) {
                timingOptions = null;
            }

            if (expireOptions != null) {
                expireOptions = null;
            }
            if (takeProfitConditions != null) {
                takeProfitConditions = null;
            }

            if (trailStopConditions != null) {
                trailStopConditions = null;
            }

            if (cutLossConditions != null) {
                cutLossConditions = null;
            }
        } catch (Exception ex) {
            AppSession.logError("OnExit", ex);
        }
    }

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {
        try {
            if (!this.pageOpen) {
                return;
            }
            if ((order != null) && (order.orderName.equals(this.stockCode)) && message.getCode().equals("LS")) {
                LastSaleMessage lastSaleMessage = (LastSaleMessage) message;
                this.updateLastPriceTfex(lastSaleMessage.price, lastSaleMessage.accVolume, lastSaleMessage.accValue, order);
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessageTFEX", ex);
        }
    }

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
        try {
            // Ticks pass while the page is open or while a load is running.
            if ((!this.pageOpen) && (!this.isLoading)) {
                return;
            }
            if (message.getCode().equals("L+")) {
                DealMessage dealMessage = (DealMessage) message;
                if (quote.symbol.equals(this.stockCode)) {
                    double price = dealMessage.price;
                    long volume = dealMessage.getAccVolume();
                    // The deal volume is multiplied by the lot size before averaging; for example,
                    // lot size 100 and an accumulated volume of 50 gives 5000.
                    this.updateLastPrice(price, quote.lotSize * volume, dealMessage.accValue, quote);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessage", ex);
        }
    }
}
