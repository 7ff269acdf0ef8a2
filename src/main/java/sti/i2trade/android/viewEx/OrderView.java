/*
 * Runs the order screen, which has a top panel with a status filter, Edit and Cancel buttons, and
 * one of two widget sets: the equity set (orderGrid, orderInfo, dealGrid) or the Tfex set
 * (orderGridTfex, orderInfoTfex, dealGridTfex). AppSession.isEntryAccount picks the set.
 * Background tasks fetch orders, deals and edit history, or send cancels and edits. A load task
 * fills a shared DataSet in doInBackground, and its onResult copies the data into grid rows or
 * labels, then clears the DataSet. Live messages reach handleQuote and handleOrder, which update
 * or insert rows found by the key "orderNumber_sendDate". The host calls reset to switch account
 * and reload, draw and onTouch to render and route input, onMessage for dialog results, and clear
 * to release everything.
 */
package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.DragListener;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.SubClickListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.message.Message;
import app.message.OrderConfirmMessage;
import app.message.OrderUpdateMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Both widget sets are built once in initView. AppSession.isEntryAccount decides which set is
 * drawn, reloaded and acted on by the buttons, while onTouch feeds events to both sets.
 */
public class OrderView implements ChartListener {
    /**
     * The host view. It serves redraw requests and opens the popup, confirm, alert and edit
     * dialogs. clear sets it to null, so no redraw can be posted after that.
     */
    private MainViewEx view;

    /**
     * Holds the status filter button, the Edit and Cancel buttons and the two splash labels. It is
     * drawn after the grids and disabled while a detail is open.
     */
    private ControlPanel topPanel = null;
    /**
     * Carries only the Close button of the equity detail. It is enabled by onFieldClick on
     * "view_detail" and disabled again by "btnDetailClose".
     */
    private ControlPanel detailPanel = null;
    private ControlPanel detailPanelTfex = null;
    /**
     * Equity order list. Each row has a hidden "key" cell holding "orderNumber_sendDate", which
     * live messages use to find the row.
     */
    private TableView orderGrid = null;
    /**
     * Label board for the equity detail. showInfo, updateOrderInfo and EditHistoryTask fill it,
     * and its "orderno" text tells live messages which order is open.
     */
    private ChartView orderInfo = null;
    private TableView dealGrid = null;
    private TableView orderGridTfex = null;
    private ChartView orderInfoTfex = null;
    private TableView dealGridTfex = null;
    private Bitmap bitmapFirst = null;
    private Bitmap bitmapSecond = null;
    /**
     * Shared by OrderTask and OrderTfexTask. doInBackground parses the reply into it,
     * updateToControl or updateToControlTfex reads it in onResult, and it is then cleared so no
     * stale rows are reused.
     */
    private DataSet orderList = null;

    /**
     * Order number for the Tfex deal fetch. viewDealInfoTfex sets it and DealsTfexTask reads it.
     */
    private long tfexOrderNo;
    /**
     * Order number for the equity deal fetch. viewDealInfo sets it, updateToControl resets it to
     * 0, and DealsTask reads it.
     */
    private long dealOrderNo;
    /**
     * While false, handleOrder and handleQuote drop every message. It is false while switchAccount
     * runs and after clear.
     */
    private boolean ready = false;
    /**
     * The cancel fields are copied from the selected row when Cancel is pressed. CancelOrderTask
     * reads them only after the confirm dialog returns "OK" through onMessage with id 4.
     */
    private long cancelOrderNo = 0L;
    private String cancelSendDate = "";
    /**
     * "Y" marks an order read from the OFFLINE record. CancelOrderTask then calls
     * cancelPendingOrder, which needs cancelTime, instead of cancelOrder.
     */
    private String cancelOffline = "N";
    private String cancelTime = "";
    /**
     * Holds the description part of the filter button text, such as "ALL" or "Open Order". The
     * load tasks turn it into a code with AppSession.getOrderStatusCode before fetching.
     */
    private String filterStatus = "ALL";
    /**
     * Number of rows in the equity deal grid. initView lowers it from 7 to 3 when it adds the
     * change history labels.
     */
    private int rowCount = 7;
    /**
     * Rebuilt each time the status button is pressed. The content depends on the account kind.
     */
    private List<String> statusOptions;
    /**
     * Vertical layout unit, taken from the textScaleY argument. Positions such as fontScale *
     * 21.1f for the Close buttons scale with it.
     */
    private final float fontScale;
    private final float viewHeight;
    private final float viewWidth;
    /**
     * View Order Detail
     */
    boolean showDetail = false;
    /**
     * A scroll in any grid repaints only that grid's bounds, not the whole view.
     */
    private final GridRowListener rowListener = row -> refreshRow(row);
    /**
     * Shared by topPanel, detailPanel and detailPanelTfex. It branches on control.name, and any
     * exception inside a branch is logged rather than thrown to the panel.
     */
    private final SelectionListener buttonListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control control) {
            try {
                AppSession.logDebug("onButtonClick" + control.name);
                switch (control.name) {
                    // Each option has the form "code : description", apart from "ALL". onMessage
                    // cuts the code off again when the dialog returns a choice.
                    case "cbStatus":
                        statusOptions.clear();
                        if (AppSession.isEntryAccount) {
                            statusOptions.add("ALL");
                            statusOptions.add("O : Open Order");
                            statusOptions.add("PO : Pre-Open Order");
                            statusOptions.add("M : Matched Order");
                            statusOptions.add("C : Cancel from SET");
                            statusOptions.add("X : Canceled Order");
                            statusOptions.add("PX : Pending Cancel");
                            statusOptions.add("R : Rejected Order");
                        } else {
                            statusOptions.add("ALL");
                            statusOptions.add("A : Approve Order");
                            statusOptions.add("C : Cancel from SET");
                            statusOptions.add("D : Disapproved Order");
                            statusOptions.add("M : Matched Order");
                            statusOptions.add("O : Open Order");
                            statusOptions.add("R : Rejected Order");
                            statusOptions.add("X : Canceled Order");
                            statusOptions.add("PO : Pre-Open Order");
                        }

                        // The button reads "Status : <description>", for example "Status : Open
                        // Order". That gives "Open Order", which is rebuilt as "<code> : Open
                        // Order" through getOrderStatusCode so the dialog can preselect the
                        // matching option.
                        String selectedStatus = control.text.replace("Status : ", "");
                        String selectedCode = "ALL";
                        if (!selectedStatus.equals("ALL"))
                            selectedCode = AppSession.getOrderStatusCode(selectedStatus) + " : " + selectedStatus;

                        view.showPopupDialog(control.name, statusOptions, selectedCode);
                        break;
                    // Closing a Tfex detail turns the Tfex detail widgets off and shows the Tfex
                    // list again. The repaint happens through a full invalidate.
                    case "buttonDetailCloseTFEX":
                        showDetail = false;
                        detailPanelTfex.enabled = false;
                        dealGridTfex.visible = false;
                        orderInfoTfex.enabled = false;
                        orderGridTfex.visible = true;
                        invalidate();
                        break;
                    case "btnDetailClose":
                        showDetail = false;
                        detailPanel.enabled = false;
                        dealGrid.visible = false;
                        orderInfo.enabled = false;
                        orderGrid.visible = true;
                        invalidate();
                        break;
                    // Checks the PIN lock first, because CancelOrderTask raises pinRetryCount on
                    // every failed PIN check. The order is only sent later, from onMessage, after
                    // the confirm dialog.
                    case "btnCancel":
                        if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
                            AppSession.mainActivity.showMessage("*** Pincode Locked. ***\nPlease logout and login again!");
                            return;
                        }

                        if (AppSession.isEntryAccount) {
                            if (orderGrid.selectedRow > -1) {
                                String status = orderGrid.getRow(orderGrid.selectedRow).getState("status").label.trim();

                                // Only these equity statuses open the confirm. Forms with an "A"
                                // at the end come from updateToGrid, which appends "A" to approved
                                // orders; for example "O" becomes "OA" and "OC" becomes "OAC".
                                if ((status.equals("PO") || status.equals("O") || status.equals("OA") || status.equals("OAC") || status.equals("OC") || status.equals("A") || status.equals("POA") || status.equals("AM"))) {
                                    cancelOrderNo = ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("order_number").label);
                                    cancelSendDate = orderGrid.getRow(orderGrid.selectedRow).getState("send_date").label;
                                    cancelOffline = orderGrid.getRow(orderGrid.selectedRow).getState("offline").label;
                                    cancelTime = orderGrid.getRow(orderGrid.selectedRow).getState("time").label;
                                    view.showSecondConfirmDialogAsync("Cancel Order " + cancelOrderNo + "?");
                                }
                            }
                        } else {
                            // Tfex branch. The order number and send date are stored before the
                            // status test, but only status "O" or "PO" opens the confirm.
                            if (orderGridTfex.selectedRow > -1) {
                                cancelOrderNo = ValueFormatter.toLong(orderGridTfex.getRow(orderGridTfex.selectedRow).getState("order_number").label);
                                cancelSendDate = orderGridTfex.getRow(orderGridTfex.selectedRow).getState("send_date").label;

                                String status = orderGridTfex.getRow(orderGridTfex.selectedRow).getState("status").label.trim();

                                if (status.equals("O") || status.equals("PO")) {
                                    view.showSecondConfirmDialogAsync("Cancel Order " + cancelOrderNo + "?");
                                }
                            }
                        }

                        break;
                    // Editing is offered only for equity. The account must pass isEntryOrdAccount,
                    // the PIN must not be locked, and a row must be selected.
                    case "btnEdit":
                        if (AppSession.isEntryAccount) {
                            if (AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
                                if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
                                    view.showAlertAsync("Warning!", "*** Pincode Locked. ***\nPlease logout and login again!");
                                    return;
                                }
                                if (orderGrid.selectedRow > -1) {
                                    String status = orderGrid.getRow(orderGrid.selectedRow).getState("status").label.trim();
                                    // The matched label is formatted with thousands separators,
                                    // for example "1,200", so the commas are removed before
                                    // toLong.
                                    long matched = ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("matched").label.replaceAll(",", ""));
                                    // Editable statuses are O, M, OC, MA, MC and PO. X or C count
                                    // only when some volume has matched (matched > 0).
                                    if (status.equals("O") || status.equals("M") || status.equals("OC") || status.equals("MA") || status.equals("MC") || ((status.equals("X") || status.equals("C")) && matched > 0) || status.equals("PO")) {
                                        long orderNo = ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("order_number").label);
                                        String side = orderGrid.getRow(orderGrid.selectedRow).getState("side").label.trim();
                                        String symbol = orderGrid.getRow(orderGrid.selectedRow).getState("stock").label.trim();
                                        long vol = ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("volume").label.replaceAll(",", ""));
                                        // The price label may carry commas and the "*" marker from
                                        // the matched value check. For example "*1,234.50" becomes
                                        // "1234.50" before it reaches the dialog.
                                        String price = orderGrid.getRow(orderGrid.selectedRow).getState("price").label.trim().replaceAll(",", "").replace("*", "");
                                        long pubvol = ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("pubvol").label.replaceAll(",", ""));
                                        String ttf = orderGrid.getRow(orderGrid.selectedRow).getState("ttf").label.trim();
                                        String sendDate = orderGrid.getRow(orderGrid.selectedRow).getState("send_date").label;
                                        // The dialog result comes back through setEditOrder, which
                                        // starts EditOrderSendTask.
                                        view.showEditOrderDialogAsync(orderNo, side, symbol, vol, price, pubvol, ttf, sendDate, status);
                                    } else
                                        AppSession.mainActivity.showMessage("Invalid order status to change.");
                                }
                            } else {
                                AppSession.mainActivity.showMessage(AppSession.currentAccount + " is not allowed to edit order.");
                            }
                        }
                        break;

                }
            } catch (Exception e) {
                AppSession.logError("OnButtonClick", e);
            }
        }
    };
    /**
     * Sub cell clicks, such as a "View Detail" override, go to onFieldClick.
     */
    private final SubClickListener fieldListener = (name, i, s) -> onFieldClick(name, i, s);
    /**
     * Plain row taps go to onRecordClick, which handles selection.
     */
    private final ClickListener recordListener = (name, i, value) -> onRecordClick(name, i, value);
    /**
     * Does nothing. It is attached as the grids' drag listener and as the ChartView click
     * listener.
     */
    private final DragListener noopListener = (posX, posY) -> {
    };
    /**
     * One reusable instance per task kind. Every run wraps it in a new BackgroundTask.
     */
    private final OrderTask orderLoadTask;
    private final OrderTfexTask orderTfexLoadTask;
    /**
     * Deal data
     */
    private String dealSendDate = "";
    /**
     * Offline flag of the row opened in the equity detail. With altService, DealsTask uses it to
     * choose fetchDealById, and showInfo uses it to choose the order type and command texts.
     */
    private String dealOffline = "N";
    /**
     * Shared by DealsTask and DealsTfexTask. Each onResult clears it right after it is shown.
     */
    private DataSet dealsResult = null;
    private final DealsTask dealsLoader;
    private final DealsTfexTask dealsTfexLoader;
    /**
     * Set by setLoading. The order and deal load tasks raise it in doInBackground and lower it in
     * onResult; while it is true, reloads and live messages are skipped.
     */
    private boolean loading = false;
    private final CancelOrderTask cancelTask;

    /**
     * The tasks are created before initView. The fontScale argument is not stored; the field takes
     * textScaleY.
     */
    public OrderView(MainViewEx view, float fontScale, float textScaleY, float height, float width) {
        orderLoadTask = new OrderTask();
        orderTfexLoadTask = new OrderTfexTask();
        dealsLoader = new DealsTask();
        dealsTfexLoader = new DealsTfexTask();
        this.cancelTask = new CancelOrderTask();
        this.view = view;
        this.fontScale = textScaleY;
        this.viewHeight = height;
        this.viewWidth = width;
        this.statusOptions = new ArrayList<>();
        // initView catches and logs its own failures, so a failure there leaves the later widgets
        // null.
        this.initView();
    }

    /**
     * Nothing happens without a selected row. Otherwise the selected row's order number, send date
     * and offline flag are stored for DealsTask, and the old detail is blanked before the fetch
     * starts.
     */
    private void viewDealInfo() {
        try {
            if (orderGrid.selectedRow > -1) {
                long orderNo = ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("order_number").label);
                String sendDate = orderGrid.getRow(orderGrid.selectedRow).getState("send_date").label;
                AppSession.logDebug("tmpDeal = " + orderNo);
                AppSession.logDebug("tmpDate = " + sendDate);
                AppSession.logDebug("1");
                dealOrderNo = orderNo;
                dealSendDate = sendDate;
                dealOffline = orderGrid.getRow(orderGrid.selectedRow).getState("offline").label;
                AppSession.logDebug("2");

                // Clears the previous order's texts first, so they do not show while the new deals
                // load. The result arrives through DealsTask.onResult and showInfo.
                dealGrid.clearAllText();
                orderInfo.resetText();
                invalidateRect(orderInfo.bounds);
                invalidateRect(dealGrid.getBounds());
                AppSession.logDebug("3");
                (new BackgroundTask()).execute(dealsLoader, "");
            }
        } catch (Exception e) {
            AppSession.logError("ViewDealInfo()", e);
        }
    }

    /**
     * An order number of 0 or less leaves tfexSendDate and tfexOrderType at their previous values,
     * but the deal fetch still runs with them.
     */
    private void viewDealInfoTfex() {
        try {
            if (orderGridTfex.selectedRow > -1) {
                tfexOrderNo = ValueFormatter.toLong(orderGridTfex.getRow(orderGridTfex.selectedRow).getState("order_number").label);
                if (tfexOrderNo > 0) {
                    tfexSendDate = orderGridTfex.getRow(orderGridTfex.selectedRow).getState("send_date").label;
                    tfexOrderType = orderGridTfex.getRow(orderGridTfex.selectedRow).getState("orderType").label;
                }

                dealGridTfex.clearAllText();
                orderInfoTfex.resetText();
                invalidateRect(orderInfoTfex.bounds);
                invalidateRect(dealGridTfex.getBounds());
                (new BackgroundTask()).execute(dealsTfexLoader, "");
            }
        } catch (Exception e) {
            AppSession.logError("ViewDealInfoTFEX()", e);
        }
    }

    private String tfexSendDate = "";
    private String tfexOrderType = "";

    /**
     * Edit history state. viewEditHistory fills the request fields, EditHistoryTask reads them,
     * and the parsed reply lands in historyResult.
     */
    private DataSet historyResult = null;
    private final EditHistoryTask historyTask = new EditHistoryTask();
    private String historyAccount = "";
    private String historySendDate = "";
    private long historyOrderNo = 0L;
    private String historyType = "";

    private void viewEditHistory() {
        try {
            if (orderGrid.selectedRow > -1) {
                historyAccount = AppSession.currentAccount;
                historySendDate = orderGrid.getRow(orderGrid.selectedRow).getState("send_date").label;
                historyOrderNo = ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("order_number").label);
                // The history request always uses type "U".
                historyType = "U";

                // The history fetch is skipped when the order number is 0 or less or when the send
                // date is empty.
                if (historyOrderNo > 0 && !historySendDate.equals("")) {
                    (new BackgroundTask()).execute(historyTask, "");
                }
            }
        } catch (Exception e) {
            AppSession.logError("ViewEditHistory", e);
        }
    }

    // ========================== UI and Event Handler  ==========================

    private void initView() {
        try {
            // Small top offset, one fifth of the layout unit, shared by the three top buttons.
            float bottomTop1 = fontScale * 0.2f;
            topPanel = new ControlPanel(viewWidth, viewHeight - 1);
            // The text always starts with "Status : ". The load tasks, the cbStatus branch and
            // onMessage all strip or rebuild that prefix, so changing it affects all four.
            topPanel.addSimpleButton(13, "cbStatus", "Status : " + filterStatus, 1, bottomTop1, 13f, fontScale * 1.1f);

            // EDIT ORDER and CANCEL ORDER Button
            topPanel.addSimpleButton(1, "btnEdit", "Edit", 32, bottomTop1, 6, fontScale * 1.2f);
            topPanel.addSimpleButton(1, "btnCancel", "Cancel", 38.5f, bottomTop1, 6, fontScale * 1.2f);
            // Edit and Cancel are drawn one size smaller than the default, with no fill.
            topPanel.getControl("btnEdit").textSize = topPanel.getControl("btnEdit").textSize - 1;
            topPanel.getControl("btnCancel").textSize = topPanel.getControl("btnCancel").textSize - 1;
            topPanel.getControl("btnEdit").fillColor = 0;
            topPanel.getControl("btnCancel").fillColor = 0;

            topPanel.addSimpleButton(5, "splash", "Loading...", 13f, fontScale * 12.0f, 19, fontScale * 1.2f);       // SPLASH SCREEN (LOADING) MESSAGE
            topPanel.addSimpleButton(5, "splashCancel", "Loading...", 8f, fontScale * 12.0f, 29, fontScale * 1.2f);   // CANCEL SPLASH SCREEN (LOADING) MESSAGE
            topPanel.setListener(buttonListener);

            // "splashCancel" is shown only by showSplash during CancelOrderTask. "splash" is
            // driven by setLoading.
            topPanel.getControl("splashCancel").visible = false;
            topPanel.getControl("cbStatus").textAlign = Paint.Align.CENTER;

            // Cancel is disabled unless the account type is "C" and cancelAllowed is on.
            // showOrderButtons later changes only visibility, so this stays in force.
            if (!AppSession.currentAccountType.equals("C") || !AppSession.cancelAllowed) {
                topPanel.getControl("btnCancel").enabled = false;
            }

            //  EQUITY
            // <editor-fold defaultstate="collapsed" desc="EQUITY ORDER">
            // Equity ORDER VIEW
            orderGrid = new TableView("intza", 0, 1.3f, 45, fontScale * 1.3f, viewWidth, viewHeight - 1, 15, 15, true, true, 3.2f);
            // Only side, symbol, volume, price and status are visible list columns.
            orderGrid.addColumnAligned("side", "Side", 12, 0, Align.CENTER, Align.CENTER);
            orderGrid.addColumnAligned("stock", "Symbol", 25, 0, Align.LEFT, Align.CENTER);
            orderGrid.addColumnAligned("volume", "Volume", 26, 0, Align.RIGHT, Align.RIGHT);
            orderGrid.addColumnAligned("price", "Price", 20, 0, Align.RIGHT, Align.RIGHT);
            orderGrid.addColumnAligned("status", "Status", 17, 0, Align.CENTER, Align.CENTER);

            // The columns from here on are hidden by setColumnVisible below but still hold per-row
            // data. The buttons and the detail read order number, send date, time, offline flag
            // and key from them.
            orderGrid.addColumn("order_number", "OrderNo", 20, -1, Align.LEFT);
            orderGrid.addColumn("quote", "Qt", 10, 0, Align.CENTER);
            orderGrid.addColumn("matched", "Matched", 12, 0, Align.RIGHT);
            orderGrid.addColumn("pubvol", "Iceberg", 12, 0, Align.CENTER);
            orderGrid.addColumn("time", "Time", 10, 0, Align.CENTER);
            orderGrid.addColumn("ttf", "TTF", 12, 0, Align.CENTER);
            orderGrid.addColumn("send_date", "", 7, 0, Align.RIGHT);
            // The key is "orderNumber_sendDate". indexOfRow("key", ...) uses it to find an order
            // for live updates.
            orderGrid.addColumn("key", "", 7, 0, Align.RIGHT);
            orderGrid.addColumn("offline", "", 7, 0, Align.RIGHT);

            orderGrid.setColumnVisible("order_number", false);
            orderGrid.setColumnVisible("matched", false);
            orderGrid.setColumnVisible("pubvol", false);
            orderGrid.setColumnVisible("quote", false);
            orderGrid.setColumnVisible("time", false);
            orderGrid.setColumnVisible("ttf", false);
            orderGrid.setColumnVisible("send_date", false);
            orderGrid.setColumnVisible("key", false);
            orderGrid.setColumnVisible("offline", false);

            // ORDER NUMBER
            orderGrid.addSimpleCellOverride("@order_number", "Order#", 1, 1, 10, 1.7f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            // Override cells use the same names as the hidden columns. updateToGrid writes both
            // getState(name).label and cells.get(name).text for order number, time, quote, pubvol
            // and matched.
            orderGrid.addSimpleCellOverride("order_number", "", 10, 1, 22, 1.7f, Color.YELLOW, 0, viewHeight - 2, false, Align.LEFT, true);
            // TIME
            orderGrid.addSimpleCellOverride("@time", "Time", 1, 1.7f, 10, 2.4f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGrid.addSimpleCellOverride("time", "", 10, 1.7f, 22, 2.4f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            // QUOTE
            orderGrid.addSimpleCellOverride("@quote", "Quote", 1, 2.4f, 10, 3.1f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGrid.addSimpleCellOverride("quote", "", 10, 2.4f, 22, 3.1f, Color.YELLOW, 0, viewHeight - 2, false, Align.LEFT, true);
            // PUBLIC VOL
            orderGrid.addSimpleCellOverride("@pubvol", "Iceberg", 23, 1, 30, 1.7f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGrid.addSimpleCellOverride("pubvol", "", 33, 1, 44, 1.7f, Color.YELLOW, 0, viewHeight - 2, false, Align.LEFT, true);
            // MATCHED VOL
            orderGrid.addSimpleCellOverride("@matched", "Matched", 23, 1.7f, 30, 2.4f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGrid.addSimpleCellOverride("matched", "", 33, 1.7f, 44, 2.4f, Color.YELLOW, 0, viewHeight - 2, false, Align.LEFT, true);
            // VIEW DETAIL
            orderGrid.addCellOverride(3, "view_detail", "View Detail", 23, 2.4f, 44, 3.1f, Color.rgb(49, 121, 240), 0, viewHeight - 2, false, Align.RIGHT, true);

            orderGrid.keyColumn = "stock";
            orderGrid.footerLineColor = Color.GRAY;
            orderGrid.showRowBorder = true;
            // reload is called after the columns, overrides and flags are set, so the grid uses
            // the full layout.
            orderGrid.reload();

            orderGrid.setScrollListener(rowListener);
            orderGrid.setClickListener(recordListener);
            orderGrid.setSubClickListener(fieldListener);
            // </editor-fold>

            //DETAIL PANEL EQUITY ORD
            detailPanel = new ControlPanel(viewWidth, viewHeight - 2);
            // The Close button sits low on the panel, at 21.1 layout units. Pressing it goes
            // through buttonListener as "btnDetailClose".
            detailPanel.addSimpleButton(1, "btnDetailClose", "Close", 5, fontScale * 21.1f, 35, fontScale * 1.2f);
            detailPanel.getControl("btnDetailClose").fillColor = Color.DKGRAY;
            detailPanel.setListener(buttonListener);

            //DETAIL PANEL TFEX ORD
            detailPanelTfex = new ControlPanel(viewWidth, viewHeight - 2);

            // No fill color is set, unlike the equity Close button.
            detailPanelTfex.addSimpleButton(1, "buttonDetailCloseTFEX", "Close", 5, fontScale * 21.1f, 35, fontScale * 1.2f);
            detailPanelTfex.setListener(buttonListener);

            // VIEW ORDER INFO
            orderInfo = new ChartView("intzaDeal", fontScale, viewWidth, viewHeight - 1, 0.1f, 0, 44.9f, 7);     // LEFT SIDE
            // Labels come in pairs: an "@name" caption with fixed text and a "name" value that
            // showInfo, updateOrderInfo and EditHistoryTask fill. The fourth argument is the row
            // slot.
            orderInfo.addLabel("@title", "Order Detail", 0, 0, 1, 45, Color.WHITE, 0, false, Align.LEFT);
            orderInfo.getItem("@title").color = AppSession.appResources.getColor(R.color.colorInactiveText);
            orderInfo.getItem("@title").align = Align.CENTER;

            orderInfo.addLabel("@orderno", "OrderNo", 0, 1, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("orderno", "", 11, 1, 1, 10, Color.CYAN, 0, false, Align.LEFT);
            orderInfo.addLabel("@side", "Side", 22, 1, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("side", "", 34, 1, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@symbol", "Symbol", 0, 2, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("symbol", "", 11, 2, 1, 10, Color.CYAN, 0, false, Align.LEFT);
            orderInfo.addLabel("@volume", "Volume", 22, 2, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("volume", "", 34, 2, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@price", "Price", 0, 3, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("price", "", 11, 3, 1, 10, Color.CYAN, 0, false, Align.LEFT);
            orderInfo.addLabel("@pubvol", "Iceberg", 22, 3, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("pubvol", "", 34, 3, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@trusteeIDe", "TrusteeID", 0, 4, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("trusteeID", "", 11, 4, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@matched", "Matched", 22, 4, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("matched", "", 34, 4, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@status", "Status", 0, 5, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("status", "", 11, 5, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@quote", "Quote", 22, 5, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("quote", "", 34, 5, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@sendtime", "Send Time", 0, 6, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("sendtime", "", 11, 6, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@entryid", "Entry Id", 22, 6, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("entryid", "", 34, 6, 1, 10, Color.CYAN, 0, false, Align.LEFT);
            orderInfo.addLabel("@canceller", "Canceller", 0, 7, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("canceller", "", 11, 7, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@canceltime", "Cancel Time", 22, 7, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("canceltime", "", 34, 7, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@condition", "Condition", 0, 8, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("condition", "", 11, 8, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@orgprice", "Orig Price", 22, 8, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("orgprice", "", 34, 8, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@quotetime", "Quote Time", 0, 9, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("quotetime", "", 11, 9, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@commandtype", "Type", 22, 9, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("commandtype", "", 34, 9, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfo.addLabel("@terminal", "Terminal", 0, 10, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("terminal", "", 11, 10, 1, 10, Color.YELLOW, -2, false, Align.LEFT);
            orderInfo.addLabel("@reject", "Reject", 0, 11, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfo.addLabel("reject", "", 11, 11, 1, 35, Color.YELLOW, 0, false, Align.LEFT);

            // ORDER CHANGE DETAIL
            if (AppSession.isFirstLaunch) {
                // These labels exist only when isFirstLaunch is true. onFieldClick calls
                // viewEditHistory under the same flag, so EditHistoryTask writes only to labels
                // added here.
                orderInfo.addLabel("@edit_title", "Change History", 0, 16.8f, 1, 45, Color.WHITE, 0, false, Align.LEFT);
                orderInfo.getItem("@edit_title").color = AppSession.appResources.getColor(R.color.colorInactiveText);
                orderInfo.getItem("@edit_title").align = Align.CENTER;

                orderInfo.addLabel("@edit_volume", "Volume", 0, 17.8f, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
                orderInfo.addLabel("edit_volume", "", 11, 17.8f, 1, 35, Color.YELLOW, -2, false, Align.LEFT);
                orderInfo.addLabel("@edit_pubvol", "Iceberg", 22, 17.8f, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
                orderInfo.addLabel("edit_pubvol", "", 34, 17.8f, 1, 10, Color.YELLOW, -2, false, Align.LEFT);
                orderInfo.addLabel("@edit_price", "Price", 0, 18.8f, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
                orderInfo.addLabel("edit_price", "", 11, 18.8f, 1, 35, Color.YELLOW, -2, false, Align.LEFT);
                orderInfo.addLabel("@edit_ttf", "TrusteeID", 22, 18.8f, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
                orderInfo.addLabel("edit_ttf", "", 34, 18.8f, 1, 10, Color.YELLOW, -2, false, Align.LEFT);
                orderInfo.addLabel("@edit_time", "Time", 0, 19.8f, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
                orderInfo.addLabel("edit_time", "", 11, 19.8f, 1, 35, Color.YELLOW, -2, false, Align.LEFT);
                orderInfo.addLabel("@edit_trader", "Trader ID", 22, 19.8f, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
                orderInfo.addLabel("edit_trader", "", 34, 19.8f, 1, 10, Color.YELLOW, -2, false, Align.LEFT);

                // Fewer deal rows fit once the change history block takes the space from 16.8 rows
                // down.
                rowCount = 3;
            }
            // <editor-fold defaultstate="collapsed" desc="EQUITY ORDER DEAL">
            // DEAL CONFIRM
            dealGrid = new TableView("intzaMD", 0, 12.8f, 45, fontScale, viewWidth, viewHeight, rowCount, rowCount, true, true);     // ไว้ใต้ ORDER_INFO
            // Rows come from the DEAL_CONFIRM record in showInfo, or from live "2E" messages
            // inserted at the top by handleQuote.
            dealGrid.addColumnAligned("volume", "Volume", 38, 0, Align.RIGHT, Align.RIGHT);
            dealGrid.addColumnAligned("price", "Price", 29, 0, Align.RIGHT, Align.RIGHT);
            dealGrid.addColumnAligned("time", "Time", 33, 0, Align.CENTER, Align.CENTER);
            dealGrid.outlineColor = Color.GRAY;
            dealGrid.reload();
            // </editor-fold>

            //  TFEX
            // <editor-fold defaultstate="collapsed" desc="TFEX ORDER">
            // draw TFEX ORDER VIEW
            orderGridTfex = new TableView("intzaTFEX", 0, 1.3f, 45, 1.3f * fontScale, viewWidth, viewHeight - 1, 15, 15, true, true, 3.2f);
            // The Tfex list shows side, series, position, volume, price and status. The rest are
            // hidden and shown through the overrides below.
            orderGridTfex.addColumnAligned("side", "Side", 10, 0, Align.CENTER, Align.CENTER);
            orderGridTfex.addColumnAligned("series", "Series", 30, 0, Align.LEFT, Align.CENTER);
            orderGridTfex.addColumnAligned("position", "Pos", 10, 0, Align.CENTER, Align.CENTER);
            orderGridTfex.addColumnAligned("volume", "Vol", 13, 0, Align.RIGHT, Align.RIGHT);
            orderGridTfex.addColumnAligned("price", "Price", 20, 0, Align.RIGHT, Align.RIGHT);
            orderGridTfex.addColumnAligned("status", "Status", 17, 0, Align.CENTER, Align.CENTER);
            orderGridTfex.addColumnAligned("order_number", "OrderNo", 20, -1, Align.LEFT, Align.LEFT);
            orderGridTfex.addColumnAligned("quote", "Qt", 10, 0, Align.CENTER, Align.CENTER);
            orderGridTfex.addColumnAligned("matched", "Matched", 12, 0, Align.RIGHT, Align.RIGHT);
            orderGridTfex.addColumnAligned("pubvol", "Iceberg", 12, 0, Align.CENTER, Align.CENTER);
            orderGridTfex.addColumnAligned("time", "Time", 10, 0, Align.CENTER, Align.CENTER);
            orderGridTfex.addColumnAligned("orderType", "OrderType", 12, 0, Align.CENTER, Align.CENTER);

            orderGridTfex.addColumnAligned("send_date", "", 7, 0, Align.RIGHT, Align.RIGHT);
            orderGridTfex.addColumnAligned("key", "", 7, 0, Align.RIGHT, Align.RIGHT);
            // "valid" is hidden like "send_date" and "key".
            orderGridTfex.addColumnAligned("valid", "", 7, 0, Align.RIGHT, Align.RIGHT);

            orderGridTfex.setColumnVisible("order_number", false);
            orderGridTfex.setColumnVisible("quote", false);
            orderGridTfex.setColumnVisible("matched", false);
            orderGridTfex.setColumnVisible("pubvol", false);
            orderGridTfex.setColumnVisible("time", false);
            orderGridTfex.setColumnVisible("orderType", false);
            orderGridTfex.setColumnVisible("send_date", false);
            orderGridTfex.setColumnVisible("key", false);
            orderGridTfex.setColumnVisible("valid", false);

            orderGridTfex.addSimpleCellOverride("@order_number", "Order#", 1, 1, 10, 1.7f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGridTfex.addSimpleCellOverride("order_number", "", 10, 1, 22, 1.7f, Color.YELLOW, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGridTfex.addSimpleCellOverride("@pubvol", "Iceberg", 23, 1, 30, 1.7f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGridTfex.addSimpleCellOverride("pubvol", "", 33, 1, 44, 1.7f, Color.YELLOW, 0, viewHeight - 2, false, Align.LEFT, true);

            orderGridTfex.addSimpleCellOverride("@time", "Time", 1, 1.7f, 10, 2.4f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGridTfex.addSimpleCellOverride("time", "", 10, 1.7f, 22, 2.4f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGridTfex.addSimpleCellOverride("@matched", "Matched", 23, 1.7f, 30, 2.4f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGridTfex.addSimpleCellOverride("matched", "", 33, 1.7f, 44, 2.4f, Color.YELLOW, 0, viewHeight - 2, false, Align.LEFT, true);

            orderGridTfex.addSimpleCellOverride("@quote", "Quote", 1, 2.4f, 10, 3.1f, Color.LTGRAY, 0, viewHeight - 2, false, Align.LEFT, true);
            orderGridTfex.addSimpleCellOverride("quote", "", 10, 2.4f, 22, 3.1f, Color.YELLOW, 0, viewHeight - 2, false, Align.LEFT, true);
            // Tapping this override sends the sub click mode "view_detail_tfex" to onFieldClick.
            orderGridTfex.addCellOverride(3, "view_detail_tfex", "View Detail", 23, 2.4f, 44, 3.1f, Color.rgb(49, 121, 240), 0, viewHeight - 2, false, Align.RIGHT, true);

            // Rows are keyed on series here and on stock in the equity grid, while live updates
            // match on the "key" column.
            orderGridTfex.keyColumn = "series";
            orderGridTfex.footerLineColor = Color.GRAY;
            orderGridTfex.showRowBorder = true;
            orderGridTfex.reload();

            orderGridTfex.setScrollListener(rowListener);
            orderGridTfex.setClickListener(recordListener);
            orderGridTfex.setSubClickListener(fieldListener);
            // </editor-fold>

            // VIEW ORDER INFO
            orderInfoTfex = new ChartView("intzaDealTFEX", fontScale, viewWidth, viewHeight - 1, 0.1f, 0, 44.9f, 7);       // LEFT SIDE
            orderInfoTfex.addLabel("@titleTFEX", "Order Detail", 0, 0, 1, 45, Color.WHITE, 0, false, Align.LEFT);
            orderInfoTfex.getItem("@titleTFEX").color = Color.GRAY;
            orderInfoTfex.getItem("@titleTFEX").align = Align.CENTER;

            // Same caption and value pairing as the equity detail. showInfoTfex and
            // updateOrderInfoTfex fill the values.
            orderInfoTfex.addLabel("@orderno", "OrderNo", 0, 1, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("orderno", "", 11, 1, 1, 10, Color.CYAN, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("@side", "Side", 22, 1, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("side", "", 34, 1, 1, 10, Color.YELLOW, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@symbol", "Symbol", 0, 2, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("symbol", "", 11, 2, 1, 10, Color.CYAN, -7, false, Align.LEFT);
            orderInfoTfex.addLabel("@volume", "Volume", 22, 2, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("volume", "", 34, 2, 1, 10, Color.YELLOW, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@price", "Price", 0, 3, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("price", "", 11, 3, 1, 10, Color.CYAN, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("@pubvol", "Iceberg", 22, 3, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("pubvol", "", 34, 3, 1, 10, Color.YELLOW, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@matched", "Matched", 0, 4, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("matched", "", 11, 4, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("@status", "Status", 22, 4, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("status", "", 34, 4, 1, 10, Color.YELLOW, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@position", "Position", 0, 5, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("position", "", 11, 5, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("@quote", "Quote", 22, 5, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("quote", "", 34, 5, 1, 10, Color.YELLOW, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@entrytime", "Entry Time", 0, 6, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("entrytime", "", 11, 6, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("@entryid", "Entry Id", 22, 6, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("entryid", "", 34, 6, 1, 10, Color.CYAN, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@validate", "Validate", 0, 7, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("validate", "", 11, 7, 1, 10, Color.YELLOW, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@type", "Type", 22, 7, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("type", "", 34, 7, 1, 10, Color.YELLOW, -5, false, Align.LEFT);

            orderInfoTfex.addLabel("@canceller", "Canceller", 0, 8, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("canceller", "", 11, 8, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("@canceltime", "Cancel Time", 22, 8, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("canceltime", "", 34, 8, 1, 10, Color.YELLOW, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@quotetime", "Quote Time", 0, 9, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("quotetime", "", 11, 9, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("@stopseries", "Stop Series", 22, 9, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("stopseries", "", 34, 9, 1, 10, Color.YELLOW, 0, false, Align.LEFT);

            orderInfoTfex.addLabel("@stopprice", "Stop Price", 0, 10, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("stopprice", "", 11, 10, 1, 10, Color.YELLOW, -2, false, Align.LEFT);
            orderInfoTfex.addLabel("@stopcond", "Stop Cond", 22, 10, 1, 12, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("stopcond", "", 34, 10, 1, 10, Color.YELLOW, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("@reject", "Reject", 0, 11, 1, 10, Color.LTGRAY, 0, false, Align.LEFT);
            orderInfoTfex.addLabel("reject", "", 11, 11, 1, 35, Color.YELLOW, 0, false, Align.LEFT);

            // DEAL CONFIRM
            dealGridTfex = new TableView("intzaMDTFEX", 0, 12.8f, 45, fontScale, viewWidth, viewHeight, 7, 7, true, true);    // ไว้ใต้ ORDER_INFO
            // The Tfex deal grid always has 7 rows; the equity grid's count depends on rowCount.
            dealGridTfex.addColumnAligned("volume", "Volume", 38, 0, Align.RIGHT, Align.RIGHT);
            dealGridTfex.addColumnAligned("price", "Price", 29, 0, Align.RIGHT, Align.RIGHT);
            dealGridTfex.addColumnAligned("time", "Time", 33, 0, Align.CENTER, Align.CENTER);
            dealGridTfex.outlineColor = Color.GRAY;
            dealGridTfex.reload();

            // The equity deal grid starts hidden; onFieldClick and switchAccount decide its
            // visibility from then on.
            dealGrid.visible = false;

            // Drags on the lists and deal grids, and clicks on the detail boards, are absorbed by
            // the no-op listener.
            orderGrid.setDragListener(noopListener);
            orderInfo.setClickListener(noopListener);
            dealGrid.setDragListener(noopListener);
            // Scrolling a deal grid repaints it through refreshRow.
            dealGrid.setScrollListener(rowListener);

            orderGridTfex.setDragListener(noopListener);
            orderInfoTfex.setClickListener(noopListener);
            dealGridTfex.setDragListener(noopListener);
            dealGridTfex.setScrollListener(rowListener);
        } catch (Exception e) {
            AppSession.logError("ViewOrderViewEx : InitView", e);
        }
    }

    /**
     * Repaints just the grid that scrolled.
     */
    private void refreshRow(TableView grid) {
        invalidateRect(grid.getBounds());
    }

    /**
     * mode holds the name of the tapped override, either "view_detail" or "view_detail_tfex". Both
     * branches hide both lists and enable one detail set, and the method always ends with a full
     * invalidate.
     */
    private void onFieldClick(String id, int index, String mode) {
        AppSession.logDebug("onFieldClick " + index + ", " + mode);
        if (mode.equals("view_detail")) {
            showDetail = true;
            detailPanelTfex.enabled = false;
            dealGridTfex.visible = false;
            orderInfoTfex.enabled = false;
            detailPanel.enabled = true;
            dealGrid.visible = true;
            orderInfo.enabled = true;
            orderGrid.visible = false;
            orderGridTfex.visible = false;
            // viewDealInfo reads orderGrid.selectedRow, so the detail shows the currently selected
            // row.
            viewDealInfo();

            if (AppSession.isFirstLaunch) {
                // The history fetch runs under the same flag that added the change history labels
                // in initView.
                viewEditHistory();
            }
            AppSession.saveInternalFunctionAccessLog("Ord_ViewDetail", "");
        } else if (mode.equals("view_detail_tfex")) {
            showDetail = true;
            detailPanel.enabled = false;
            dealGrid.visible = false;
            orderInfo.enabled = false;
            detailPanelTfex.enabled = true;
            dealGridTfex.visible = true;
            orderInfoTfex.enabled = true;
            orderGrid.visible = false;
            orderGridTfex.visible = false;
            viewDealInfoTfex();
        }

        invalidate();
    }

    /**
     * For equity the row is selected only while the list is visible, so taps while a detail is
     * open do not move the selection. For Tfex the selection always happens.
     */
    private void onRecordClick(String name, final int row, Object selection) {
        try {
            AppSession.logDebug("onRecordClick : " + name + " = " + selection.toString());
            if (AppSession.isEntryAccount) {
                if (orderGrid.visible) {
                    orderGrid.selectRow(row, true);
                    invalidate();
                }
            } else {
                orderGridTfex.selectRow(row, true);
                invalidate();
            }
        } catch (Exception e) {
            AppSession.logError("onRecordClick", e);
        }
    }

    /**
     * Called from CancelOrderTask's doInBackground and onResult. It repaints only the splash
     * label's bounds.
     */
    private void showSplash(boolean enabled, final String message) {
        try {
            topPanel.getControl("splashCancel").visible = enabled;
            topPanel.setText("splashCancel", message);
            invalidateRect(topPanel.getControl("splashCancel").bounds);
        } catch (Exception ex) {
            AppSession.logError("showSplash", ex);
        }
    }

    /**
     * postInvalidate asks for a redraw on the UI thread, so the many callers inside doInBackground
     * can use it.
     */
    private void invalidateRect(final Rect bounds) {
        view.postInvalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    private void invalidate() {
        view.postInvalidate();
    }

    /**
     * If a load is already running the request is dropped, not queued, so only one fetch writes
     * orderList at a time.
     */
    private void reloadOrder() {
        try {
            if (!loading)
                (new BackgroundTask()).execute(orderLoadTask, "");
        } catch (Exception e) {
            AppSession.logError("ReloadOrder", e);
        }
    }

    private void reloadOrderTfex() {
        try {
            if (!loading)
                (new BackgroundTask()).execute(orderTfexLoadTask, "");
        } catch (Exception e) {
            AppSession.logError("ReloadOrderTFEX", e);
        }
    }

    /**
     * Shows or hides the "splash" label and sets loading, which reloadOrder, reloadOrderTfex,
     * handleOrder and handleQuote all check.
     */
    private void setLoading(boolean enabled, final String message) {
        try {
            loading = enabled;
            topPanel.getControl("splash").text = message;
            topPanel.getControl("splash").visible = enabled;
            invalidateRect(orderGrid.getBounds());
        } catch (Exception e) {
            AppSession.logError("SetLoading", e);
        }
    }

    /**
     * Fills the equity detail from row 0 of ORDER_INFO. With no result, or no such row, only the
     * repaint at the end runs.
     */
    private void showInfo() {
        try {

            if (dealsResult != null && dealsResult.containsRecord("ORDER_INFO") && dealsResult.getRecord("ORDER_INFO").getRows().size() > 0) {
                ValueIndex info = dealsResult.getRecord("ORDER_INFO").getRow(0);

                long orderVolume = ValueFormatter.toLong(info.lookup("volume").toString());
                long pubVol = ValueFormatter.toLong(info.lookup("pub_vol").toString());
                long matched = ValueFormatter.toLong(info.lookup("matched_volume").toString());
                String status = info.lookup("status").toString();
                // The Iceberg value comes from TradeHelper.getLotSize using volume, published
                // volume, matched volume and status. It is the same helper updateToGrid uses for
                // the list.
                long displayVol = TradeHelper.getLotSize(orderVolume, pubVol, matched, status);

                orderInfo.getItem("orderno").text = info.lookup("order_number").toString();
                orderInfo.getItem("side").text = info.lookup("side").toString();

                String symbol = info.lookup("stock").toString();
                orderInfo.getItem("symbol").text = symbol;
                // Symbols of 8 or more characters are drawn 7 units smaller. For example
                // "ABCDEFGH" gets chartLineWidth - 7.
                orderInfo.getItem("symbol").textSize = (symbol.length() >= 8) ? AppSession.chartLineWidth - 7f : AppSession.chartLineWidth;

                orderInfo.getItem("volume").text = ValueFormatter.formatAmount(orderVolume, true);
                orderInfo.getItem("price").text = info.lookup("price_to_set").toString();
                orderInfo.getItem("status").text = status;
                orderInfo.getItem("quote").text = info.lookup("quote").toString();
                orderInfo.getItem("pubvol").text = ValueFormatter.formatAmount(displayVol, true);
                orderInfo.getItem("matched").text = ValueFormatter.formatAmount(matched, true);

                String ttf = info.lookup("ttf").toString().trim();
                // A trustee id of "0" is shown blank. updateToGrid and handleQuote apply the same
                // rule.
                if (ttf.equals("0"))
                    ttf = "";

                // updateOrderInfo writes quote, pubvol and matched again, plus trustee id and send
                // time. handleQuote uses the same helper for live updates.
                updateOrderInfo(info.lookup("quote").toString(), displayVol, matched, ttf, info.lookup("order_time").toString());

                orderInfo.getItem("canceltime").text = ValueFormatter.toTwentyFourHour(info.lookup("cancel_time").toString());
                orderInfo.getItem("canceller").text = info.lookup("cancel_entry").toString().replace('`', ' ');
                orderInfo.getItem("entryid").text = info.lookup("entry_id").toString();

                // Only "I" and "F" are mapped. Any other value leaves the label as resetText left
                // it in viewDealInfo.
                if (info.lookup("condition").toString().trim().equals("I")) {
                    orderInfo.getItem("condition").text = "IOC";
                } else if (info.lookup("condition").toString().trim().equals("F")) {
                    orderInfo.getItem("condition").text = "FOK";
                }
                // With altService, quote time is shown as "-".
                orderInfo.getItem("quotetime").text = (AppSession.altService ? "-" : (ValueFormatter.toTwentyFourHour(info.lookup("quote_time").toString())));

                // The else below belongs to the inner offline test. Without altService the
                // formatted sOPrice is shown unmapped; offline rows map single letters themselves
                // and other rows use TradeHelper.mapOrderType.
                String OrderType = ValueFormatter.formatNumber(info.lookup("sOPrice").toString());
                if (AppSession.altService)
                    if (dealOffline.equals("Y")) {
                        switch (OrderType) {
                            case "A":
                                OrderType = "ATO";
                                break;
                            case "C":
                                OrderType = "ATC";
                                break;
                            case "M":
                                OrderType = "MP";
                                break;
                            case "K":
                                OrderType = "MO";
                                break;
                            case "L":
                                OrderType = "ML";
                                break;
                            default:
                                break;
                        }
                    } else {
                        OrderType = TradeHelper.mapOrderType(OrderType.trim());
                    }
                orderInfo.getItem("orgprice").text = OrderType;

                // With altService the type comes only from the offline flag. Otherwise
                // command_type letters are mapped, and unknown codes are shown as received.
                if (AppSession.altService) {
                    if (dealOffline.equals("Y")) {
                        orderInfo.getItem("commandtype").text = "After close";
                    } else {
                        orderInfo.getItem("commandtype").text = "Normal";
                    }
                } else {
                    String str = info.lookup("command_type").toString();
                    switch (str) {
                        case "L":
                            orderInfo.getItem("commandtype").text = "Normal";
                            break;
                        case "F":
                            orderInfo.getItem("commandtype").text = "After close";
                            break;
                        case "M":
                            orderInfo.getItem("commandtype").text = "MP";
                            break;
                        case "A":
                            orderInfo.getItem("commandtype").text = "ATO/ATC";
                            break;
                        case "P":
                            orderInfo.getItem("commandtype").text = "Put-Through";
                            break;
                        case "D":
                            orderInfo.getItem("commandtype").text = "DMA";
                            break;
                        default:
                            orderInfo.getItem("commandtype").text = str;
                            break;
                    }
                }

                // The device code is upper cased first. Codes not listed are shown as the upper
                // cased value.
                String device = info.lookup("sDevice").toString().toUpperCase();
                switch (device) {
                    case "M":
                        device = "Mobile";
                        break;
                    case "T":
                        device = "Tablet";
                        break;
                    case "C":
                        device = "Classic";
                        break;
                    case "P":
                        device = "iPad";
                        break;
                    case "X":
                        device = "iPhone";
                        break;
                    case "S":
                        device = "Plus";
                        break;
                    case "A":
                        device = "Auto";
                        break;
                }
                orderInfo.getItem("terminal").text = device;

                // The reject text is taken from sDesc of the first REJECT row only for reject
                // statuses; with altService, "XA" counts too. Texts of 40 or more characters are
                // drawn 12 units smaller.
                String statusOrder = info.lookup("status").toString().trim();
                if (AppSession.altService) {
                    if (statusOrder.equals("R") || statusOrder.equals("RA") || statusOrder.equals("XA")) {
                        if (dealsResult.containsRecord("REJECT") && dealsResult.getRecord("REJECT").getRows().size() > 0) {
                            String rejectStr = dealsResult.getRecord("REJECT").getRow(0).lookup("sDesc").toString();

                            orderInfo.getItem("reject").text = rejectStr;
                            orderInfo.getItem("reject").textSize = (rejectStr.length() >= 40) ? AppSession.chartLineWidth - 12f : AppSession.chartLineWidth;
                        }
                    }
                } else {
                    if (statusOrder.equals("R") || statusOrder.equals("RA")) {
                        if (dealsResult.containsRecord("REJECT") && dealsResult.getRecord("REJECT").getRows().size() > 0) {
                            String rejectStr = dealsResult.getRecord("REJECT").getRow(0).lookup("sDesc").toString();

                            orderInfo.getItem("reject").text = rejectStr;
                            orderInfo.getItem("reject").textSize = (rejectStr.length() >= 40) ? AppSession.chartLineWidth - 12f : AppSession.chartLineWidth;
                        }
                    }
                }

                // The row count is set to the size of DEAL_CONFIRM, then each row is filled in
                // place by index. A missing record empties the grid.
                if (!dealsResult.containsRecord("DEAL_CONFIRM")) {
                    dealGrid.setRowCount(0);
                } else {
                    dealGrid.setRowCount(dealsResult.getRecord("DEAL_CONFIRM").getRows().size());
                    for (int i = 0; i < dealsResult.getRecord("DEAL_CONFIRM").getRows().size(); i++) {
                        ValueIndex deal = dealsResult.getRecord("DEAL_CONFIRM").getRow(i);
                        updateDealConfirm(i,
                                ValueFormatter.toLong(deal.lookup("volume").toString()),
                                ValueFormatter.toDouble(deal.lookup("price").toString()),
                                deal.lookup("match_time").toString()
                        );
                    }
                }
            }
            // The repaint runs even when no ORDER_INFO row came, so the blanked detail is shown.
            invalidateRect(dealGrid.getBounds());
            invalidateRect(orderInfo.bounds);
        } catch (Exception e) {
            AppSession.logError("ShowInfo", e);
        }
    }

    /**
     * Unlike showInfo, this returns without any repaint when there is no ORDER_INFO record.
     */
    private void showInfoTfex() {
        try {

            if (dealsResult == null || !dealsResult.containsRecord("ORDER_INFO"))
                return;

            if (dealsResult.getRecord("ORDER_INFO").getRows().size() > 0) {
                ValueIndex info = dealsResult.getRecord("ORDER_INFO").getRow(0);
                String seriesStr = info.lookup("series").toString();
                // The series entry from derivStore supplies the price decimals. When the series is
                // unknown, prices go through formatNumber with no digit count.
                OrderBook.Order series = AppSession.derivStore.getByName(seriesStr);
                String order = info.lookup("order_number").toString();
                orderInfoTfex.getItem("orderno").text = order;

                orderInfoTfex.getItem("symbol").text = seriesStr;
                orderInfoTfex.getItem("symbol").textSize = (seriesStr.length() >= 8) ? AppSession.chartLineWidth - 7f : AppSession.chartLineWidth;

                String side = info.lookup("side").toString();
                orderInfoTfex.getItem("side").text = side;

                String quoteTime = info.lookup("quote_time").toString();
                // Values that already contain ':' are kept as they are; only the others go through
                // toTwentyFourHour. entry_time, cancel_time and deal times use the same rule.
                if (!quoteTime.contains(":"))
                    quoteTime = ValueFormatter.toTwentyFourHour(quoteTime);

                orderInfoTfex.getItem("quotetime").text = quoteTime;

                long org_volume = ValueFormatter.toLong(info.lookup("volume").toString());
                long published = ValueFormatter.toLong(info.lookup("published").toString());
                long matched = ValueFormatter.toLong(info.lookup("matched").toString());
                String status = info.lookup("status").toString();

                // The published field is passed as the Iceberg value.
                updateOrderInfoTfex(info.lookup("quote").toString(), published, matched, info.lookup("entry_time").toString());

                orderInfoTfex.getItem("volume").text = ValueFormatter.formatAmount(org_volume, true);

                String trade_type = info.lookup("type").toString();
                // price decimals of the series, 2 when the series is unknown
                int digits = (series != null) ? series.decimals : 2;
                String price = "";

                // For EFIN, the detail shows price_type, and only a "LIMIT" type is replaced by
                // the formatted price.
                if (AppSession.lastSearchTerm.equals("EFIN")) {
                    price = info.lookup("price_type").toString();
                    if (price.toUpperCase().equals("LIMIT")) {
                        if (series != null)
                            price = ValueFormatter.formatNumber(info.lookup("price").toString(), digits, "");
                        else
                            price = ValueFormatter.formatNumber(info.lookup("price").toString());
                    }
                } else {
                    // Otherwise, types M, T and P give the price texts MO, ML and MP and the type
                    // text "Market Order". Any other type shows the formatted price.
                    switch (trade_type) {
                        case "M":
                            price = "MO";
                            trade_type = "Market Order";
                            break;
                        case "T":
                            price = "ML";
                            trade_type = "Market Order";
                            break;
                        case "P":
                            price = "MP";
                            trade_type = "Market Order";
                            break;
                        default:
                            if (series != null)
                                price = ValueFormatter.formatNumber(info.lookup("price").toString(), digits, "");
                            else
                                price = ValueFormatter.formatNumber(info.lookup("price").toString());
                            break;
                    }
                }

                // The L and F type texts are applied after the price is chosen. On the EFIN path,
                // any other type code stays raw.
                if (trade_type.equals("L"))
                    trade_type = "Life Order(L)";
                else if (trade_type.equals("F"))
                    trade_type = "After Close";
                // An empty price is shown as "0", the same rule updateToGridTfex uses.
                if (price.equals("")) price = "0";

                orderInfoTfex.getItem("price").text = price;
                orderInfoTfex.getItem("type").text = trade_type;
                orderInfoTfex.getItem("status").text = status;

                orderInfoTfex.getItem("canceller").text = info.lookup("cancel_trader").toString().replace('`', ' ');
                String ct = info.lookup("cancel_time").toString();
                if (!ct.contains(":"))
                    ct = ValueFormatter.toTwentyFourHour(ct);
                orderInfoTfex.getItem("canceltime").text = ct;
                orderInfoTfex.getItem("entryid").text = info.lookup("entry_trade").toString();
                orderInfoTfex.getItem("validate").text = info.lookup("validity").toString();

                // Position "1" means Open; anything else, including empty, shows Close.
                String position = info.lookup("position").toString().equals("1") ? "Open" : "Close";
                orderInfoTfex.getItem("position").text = position;
                orderInfoTfex.getItem("stopseries").text = info.lookup("stop_series").toString();

                String stopPrice = ValueFormatter.formatWithSuffix(info.lookup("stop_price").toString(), "");
                orderInfoTfex.getItem("stopprice").text = stopPrice;

                // Stop conditions 1 to 6 map to bid, ask or last comparisons. Other non-blank
                // codes leave the label unchanged.
                String st = info.lookup("stop_cond").toString().trim();
                if (!st.equals("")) {
                    switch (st) {
                        case "1":
                            orderInfoTfex.getItem("stopcond").text = "Bid >=";
                            break;
                        case "2":
                            orderInfoTfex.getItem("stopcond").text = "Bid <=";
                            break;
                        case "3":
                            orderInfoTfex.getItem("stopcond").text = "Ask >=";
                            break;
                        case "4":
                            orderInfoTfex.getItem("stopcond").text = "Ask <=";
                            break;
                        case "5":
                            orderInfoTfex.getItem("stopcond").text = "Last >=";
                            break;
                        case "6":
                            orderInfoTfex.getItem("stopcond").text = "Last <=";
                            break;
                    }
                }

                // The text after the first '-' is kept. If there is no '-', the text after the
                // first ':' is kept, and with neither the trimmed whole text. For example "12-Bad
                // volume" gives "Bad volume".
                String rejectStr = info.lookup("RejectMeaning").toString();

                int rejectLoc = rejectStr.indexOf('-');
                if (rejectLoc < 0)
                    rejectLoc = rejectStr.indexOf(':');
                if (rejectLoc > -1)
                    rejectStr = info.lookup("RejectMeaning").toString().substring(rejectLoc + 1);
                else
                    rejectStr = info.lookup("RejectMeaning").toString().trim();

                orderInfoTfex.getItem("reject").text = rejectStr;
                orderInfoTfex.getItem("reject").textSize = (rejectStr.length() >= 40) ? AppSession.chartLineWidth - 12f : AppSession.chartLineWidth;

                // Deal rows are filled the same way as in showInfo, using the Tfex grid and time
                // handling.
                if (!dealsResult.containsRecord("DEAL_CONFIRM")) {
                    dealGridTfex.setRowCount(0);
                } else {
                    dealGridTfex.setRowCount(dealsResult.getRecord("DEAL_CONFIRM").getRows().size());
                    for (int i = 0; i < dealsResult.getRecord("DEAL_CONFIRM").getRows().size(); i++) {
                        ValueIndex deal = dealsResult.getRecord("DEAL_CONFIRM").getRow(i);
                        updateDealConfirmTfex(i,
                                ValueFormatter.toLong(deal.lookup("volume").toString()),
                                ValueFormatter.toDouble(deal.lookup("price").toString()),
                                deal.lookup("match_time").toString()
                        );
                    }
                }

                invalidateRect(orderInfoTfex.bounds);
                invalidateRect(dealGridTfex.getBounds());
            }
        } catch (Exception e) {
            AppSession.logError("ShowInfoTFEX", e);
        }

    }

    /**
     * Cancel is always made visible here; whether it is enabled was decided in initView. Edit is
     * visible only for equity accounts when isFirstLaunch is set.
     */
    private void showOrderButtons() {
        try {
            topPanel.getControl("btnCancel").visible = true;
            topPanel.getControl("btnEdit").visible = AppSession.isEntryAccount && AppSession.isFirstLaunch;

            invalidateRect(topPanel.getBounds("btnCancel"));
            invalidateRect(topPanel.getBounds("btnEdit"));
        } catch (Exception e) {
            AppSession.logError("ShowViewOrderButton", e);
        }
    }

    /**
     * Returns to list mode for the current account kind and starts the matching reload. ready is
     * false while the widgets are switched, so live messages ignore the half changed state.
     */
    private void switchAccount() {
        try {
            showDetail = false;
            ready = false;
            showOrderButtons();
            if (AppSession.isEntryAccount) {
                orderGrid.visible = true;
                orderInfo.enabled = false;
                dealGrid.visible = false;
                orderGridTfex.visible = false;
                orderInfoTfex.enabled = false;
                dealGridTfex.visible = false;
                reloadOrder();
            } else {
                orderGrid.visible = false;
                orderInfo.enabled = false;
                dealGrid.visible = false;
                orderGridTfex.visible = true;
                orderInfoTfex.enabled = false;
                dealGridTfex.visible = false;
                reloadOrderTfex();
            }
            ready = true;
        } catch (Exception e) {
            AppSession.logError("SwitchAccount", e);
        }
    }

    /**
     * A row of -1 builds a new row and inserts it at the top, as used for live "2E" deals. Any
     * other row overwrites the existing row at that index. Prices use 2 decimals.
     */
    private void updateDealConfirm(int row, long volume, double price, String time) {
        try {
            GridRow r = (row == -1) ? dealGrid.createRow() : dealGrid.getRow(row);

            r.getState("volume").label = ValueFormatter.formatAmount(volume, true);
            r.getState("price").label = ValueFormatter.formatNumber(price, 2);
            r.getState("time").label = ValueFormatter.toTwentyFourHour(time);

            if (row == -1)
                dealGrid.insertRow(0, r, false);
        } catch (Exception e) {
            AppSession.logError("UpdateDealConfirm", e);
        }
    }

    private void updateDealConfirmTfex(int row, long volume, double price, String time) {
        try {

            GridRow r = (row == -1) ? dealGridTfex.createRow() : dealGridTfex.getRow(row);

            r.getState("volume").label = ValueFormatter.formatAmount(volume, true);
            r.getState("price").label = ValueFormatter.formatNumber(price, 2);
            // Times that already contain ':' are kept; others go through toTwentyFourHour.
            r.getState("time").label = time.contains(":") ? time : ValueFormatter.toTwentyFourHour(time);

            if (row == -1)
                dealGridTfex.insertRow(0, r, false);
        } catch (Exception e) {
            AppSession.logError("UpdateDealConfirmTFEX", e);
        }
    }

    /**
     * Shared by showInfo and the live handleQuote path. It only changes the fields an order update
     * can change.
     */
    private void updateOrderInfo(String quote, long pubvol, long matched, String ttf, String time) {
        try {
            orderInfo.getItem("quote").text = quote;
            orderInfo.getItem("pubvol").text = ValueFormatter.formatAmount(pubvol, true);
            orderInfo.getItem("matched").text = ValueFormatter.formatAmount(matched, true);
            orderInfo.getItem("trusteeID").text = ttf;
            orderInfo.getItem("sendtime").text = ValueFormatter.toTwentyFourHour(time);
        } catch (Exception e) {
            AppSession.logError("UpdateOrderInfo", e);
        }
    }

    private void updateOrderInfoTfex(String quote, long pubvol, long matched, String time) {
        try {
            orderInfoTfex.getItem("quote").text = quote;
            orderInfoTfex.getItem("pubvol").text = ValueFormatter.formatAmount(pubvol, true);
            orderInfoTfex.getItem("matched").text = ValueFormatter.formatAmount(matched, true);
            orderInfoTfex.getItem("entrytime").text = (time.contains(":") ? time : ValueFormatter.toTwentyFourHour(time));
        } catch (Exception e) {
            AppSession.logError("UpdateOrderInfoTFEX", e);
        }
    }

    /**
     * Rebuilds the equity list from orderList. With altService and an OFFLINE record, the offline
     * rows take the first indexes and the ORDERS rows follow. For example, 2 offline and 3 orders
     * give 5 rows, with offline rows at 0 to 1 and orders at 2 to 4.
     */
    private void updateToControl() {

        boolean bitApprove;

        try {

            if (!orderList.containsRecord("ORDERS"))
                return;

            int count = 0;
            orderGrid.clearAllText();
            // Clears the deal target, so no deal fetch uses an order from the previous list.
            dealOrderNo = 0L;
            dealSendDate = "";

            orderGrid.setRowCount(orderList.getRecord("ORDERS").getRows().size());

            // bitApproval is read only when the ORDERS record has that column.
            bitApprove = orderList.getRecord("ORDERS").hasColumn("bitApproval");

            if (AppSession.altService) {
                if (orderList.containsRecord("OFFLINE")) {

                    // With offline rows present, the row count is raised to hold both records
                    // before any row is written.
                    orderGrid.setRowCount(orderList.getRecord("ORDERS").getRows().size() + orderList.getRecord("OFFLINE").getRows().size());
                    for (ValueIndex row : orderList.getRecord("OFFLINE").getRows()) {
                        OrderRecord rec = new OrderRecord();

                        rec.orderNumber = ValueFormatter.toLong(row.lookup("OrderNo").toString());
                        if (AppSession.altService) {
                            // With altService, side B with ordertype S is shown as "C" and side S
                            // with ordertype S as "H". updateToGrid colors them cyan and magenta.
                            if (row.lookup("side").toString().trim().equals("B") && row.lookup("ordertype").toString().trim().equals("S")) {
                                rec.side = "C";
                            } else if (row.lookup("side").toString().trim().equals("S") && row.lookup("ordertype").toString().trim().equals("S")) {
                                rec.side = "H";
                            } else {
                                rec.side = row.lookup("side").toString();
                            }
                        } else {
                            rec.side = row.lookup("side").toString();
                        }
                        rec.stock = row.lookup("SecSymbol").toString();
                        rec.volume = ValueFormatter.toLong(row.lookup("volume").toString());
                        rec.matchedVolume = ValueFormatter.toLong(row.lookup("matchvolume").toString());
                        rec.pubVolume = ValueFormatter.toLong(row.lookup("pubvolume").toString());
                        rec.status = row.lookup("orderstatus").toString();

                        // Condition codes A, C, M, K and L replace the price with a market term.
                        // Otherwise the trimmed price is formatted.
                        if (row.lookup("conditionprice").toString().trim().equals("A")) {
                            rec.price = "ATO";
                        } else if (row.lookup("conditionprice").toString().trim().equals("C")) {
                            rec.price = "ATC";
                        } else if (row.lookup("conditionprice").toString().trim().equals("M")) {
                            rec.price = "MP";
                        } else if (row.lookup("conditionprice").toString().trim().equals("K")) {
                            rec.price = "MO";
                        } else if (row.lookup("conditionprice").toString().trim().equals("L")) {
                            rec.price = "ML";
                        } else {
                            rec.price = ValueFormatter.formatNumber(row.lookup("price").toString().trim());
                        }
                        rec.orderTime = row.lookup("ordertime").toString();
                        rec.trusteeId = row.lookup("TrusteeId").toString();
                        rec.quote = "";
                        rec.approval = "";
                        rec.sendDate = row.lookup("OrderDate").toString();
                        // Becomes "Y" in the hidden offline column. Cancel and deal lookups read
                        // that column later.
                        rec.offline = true;

                        updateToGrid(count, rec);
                        count++;
                    }
                }
            } else {
                orderGrid.setRowCount(orderList.getRecord("ORDERS").getRows().size());
            }
            for (ValueIndex row : orderList.getRecord("ORDERS").getRows()) {
                OrderRecord rec = new OrderRecord();

                rec.orderNumber = ValueFormatter.toLong(row.lookup("order_number").toString());
                if (AppSession.altService) {
                    if (row.lookup("side").toString().trim().equals("B") && row.lookup("ordertype").toString().trim().equals("S")) {
                        rec.side = "C";
                    } else if (row.lookup("side").toString().trim().equals("S") && row.lookup("ordertype").toString().trim().equals("S")) {
                        rec.side = "H";
                    } else {
                        rec.side = row.lookup("side").toString();
                    }
                } else {
                    rec.side = row.lookup("side").toString();
                }
                rec.stock = row.lookup("stock").toString();
                rec.volume = ValueFormatter.toLong(row.lookup("volume").toString());
                rec.matchedVolume = ValueFormatter.toLong(row.lookup("matched_volume").toString());
                rec.pubVolume = ValueFormatter.toLong(row.lookup("pub_vol").toString());
                rec.status = row.lookup("status").toString();
                // The list shows price_to_set. The numeric price below is used only for the
                // matched value check.
                rec.price = ValueFormatter.formatNumber(row.lookup("price_to_set")).trim();

                final double pri = ValueFormatter.toDouble(row.lookup("price").toString());
                final double matchVolume = ValueFormatter.toDouble(row.lookup("matched_value").toString());
                final double total = pri * rec.matchedVolume;

                // mark the price when the matched value does not equal price * matched volume
                if (!AppSession.altService) {
                    // The comparison is done as float so small double rounding differences do not
                    // mark the row. For example 0.1 * 3 and 0.3 differ as doubles but give the
                    // same float. A price of 10.5 with 100 matched (1050) against a matched_value
                    // of 1048 is marked "*".
                    if ((float) total != (float) matchVolume) {
                        rec.price = "*" + rec.price;
                    }
                }

                rec.orderTime = row.lookup("order_time").toString();
                rec.trusteeId = row.lookup("trustee_id").toString();
                rec.quote = row.lookup("quote").toString();

                // "TRUE" in any case, or "1", sets approval. updateToGrid then adds "A" to the
                // status.
                if (bitApprove) {
                    if (row.lookup("bitApproval").toString().toUpperCase().equals("TRUE") || row.lookup("bitApproval").toString().equals("1"))
                        rec.approval = "True";
                }
                rec.sendDate = row.lookup("sSendDate").toString();

                updateToGrid(count, rec);
                count++;
            }

            // With no rows, the detail and deal grid are blanked, so an order that is gone no
            // longer shows.
            if (count == 0) {
                orderInfo.resetText();
                dealGrid.clearAllText();
                invalidateRect(orderInfo.bounds);
            }

        } catch (Exception e) {
            AppSession.logError("UpdateToControl", e);
        }
    }

    /**
     * Rebuilds the Tfex list. Unlike the equity path there is no OFFLINE record, and the Iceberg
     * value is worked out here.
     */
    private void updateToControlTfex() {
        try {

            if (orderList.containsRecord("ORDERS")) {
                int i = 0;
                orderGridTfex.setRowCount(orderList.getRecord("ORDERS").getRows().size());

                for (ValueIndex row : orderList.getRecord("ORDERS").getRows()) {
                    OrderRecord rec = new OrderRecord();

                    rec.orderNumber = ValueFormatter.toLong(row.lookup("order_number").toString());
                    rec.position = row.lookup("position").toString();
                    rec.side = row.lookup("side").toString();
                    rec.series = row.lookup("series").toString().trim();
                    rec.volume = ValueFormatter.toLong(row.lookup("volume").toString());
                    rec.price = ValueFormatter.formatNumber(row.lookup("price"));
                    rec.matchedVolume = ValueFormatter.toLong(row.lookup("matched_volume").toString());
                    rec.status = row.lookup("status").toString();
                    rec.status = row.lookup("status").toString();
                    rec.orderTime = row.lookup("order_time").toString();
                    rec.quote = row.lookup("quote").toString();
                    rec.orderType = row.lookup("sOrdType").toString();
                    rec.sendDate = row.lookup("sSendDate").toString();

                    // For EFIN, a price_type other than "LIMIT" replaces the price text, and the
                    // shown Iceberg value drops to 0 once the order is fully matched.
                    if (AppSession.lastSearchTerm.equals("EFIN")) {
                        rec.priceType = row.lookup("price_type").toString().trim().toUpperCase();
                        if (!rec.priceType.equals("LIMIT"))
                            rec.price = rec.priceType;
                        rec.pubVolume = ValueFormatter.toLong(row.lookup("pub_vol_disp").toString());
                        if ((rec.volume - rec.matchedVolume) == 0) {
                            rec.pubVolume = 0;
                        }
                    } else {
                        // Otherwise the Iceberg value is the remainder of the unmatched volume
                        // over pub_vol, with 0 replaced by pub_vol. For example, volume 100,
                        // matched 30 and pub_vol 20 give 70 % 20 = 10; matched 40 gives 60 % 20 =
                        // 0, so 20 is shown.
                        long pub_vol = ValueFormatter.toLong(row.lookup("pub_vol").toString());
                        if (((rec.volume - rec.matchedVolume) > 0 && pub_vol != 0)) {
                            rec.pubVolume = (rec.volume - rec.matchedVolume) % pub_vol;
                            if (rec.pubVolume == 0) {
                                rec.pubVolume = pub_vol;
                            }
                        } else rec.pubVolume = 0;
                    }

                    updateToGridTfex(i, rec);
                    i++;
                }
                // An empty ORDERS record blanks the Tfex detail; a missing record leaves
                // everything as it was.
                if (i == 0) {
                    orderInfoTfex.resetText();
                    dealGridTfex.clearAllText();

                    invalidateRect(orderInfoTfex.bounds);
                }
            }

        } catch (Exception e) {
            AppSession.logError("UpdateToControlTFEX", e);
        }
    }

    /**
     * An index of -1 builds a new row and inserts it at the top, as live "1I" messages need. Any
     * other index overwrites that row in place.
     */
    private void updateToGrid(int index, OrderRecord rec) {
        try {
            int insert = 0;
            GridRow row;

            if (index == -1) {
                row = orderGrid.createRow();
                insert = 1;
            } else {
                row = orderGrid.getRow(index);
            }

            row.getState("order_number").label = Long.toString(rec.orderNumber);
            row.cells.get("order_number").text = Long.toString(rec.orderNumber);
            row.getState("side").label = rec.side;
            row.getState("stock").label = rec.stock;
            row.getState("volume").label = ValueFormatter.formatAmount(rec.volume, true);
            // The price label passes through TradeHelper.mapOrderType after formatNumber, so the
            // "*" marker and market terms set upstream also go through it.
            row.getState("price").label = TradeHelper.mapOrderType(ValueFormatter.formatNumber(rec.price));
            row.getState("matched").label = ValueFormatter.formatAmount(rec.matchedVolume, true);
            row.cells.get("matched").text = ValueFormatter.formatAmount(rec.matchedVolume, true);

            row.getState("time").label = ValueFormatter.toTwentyFourHour(rec.orderTime);
            row.cells.get("time").text = ValueFormatter.toTwentyFourHour(rec.orderTime);

            String vol = ValueFormatter.formatAmount(TradeHelper.getLotSize(rec.volume, rec.pubVolume, rec.matchedVolume, rec.status), true);

            row.getState("pubvol").label = vol;
            row.cells.get("pubvol").text = vol;

            // An approved order gets "A" added unless its status is already "A". For example "O"
            // with approval "True" becomes "OA", which the Cancel button accepts.
            String stat = rec.status;
            if (!stat.equals("A"))
                if (!rec.approval.trim().equals(""))
                    stat += "A";

            row.getState("status").label = stat.trim();

            if (rec.trusteeId.trim().equals("0"))
                row.getState("ttf").label = "";
            else
                row.getState("ttf").label = rec.trusteeId;

            row.getState("quote").label = rec.quote;
            row.cells.get("quote").text = rec.quote;
            row.getState("send_date").label = rec.sendDate;
            // Must match the form handleQuote searches for: order number, underscore, send date.
            row.getState("key").label = rec.orderNumber + "_" + rec.sendDate;

            row.getState("order_number").color = Color.WHITE;

            // S is red, C cyan, H magenta, B green, and any other side yellow.
            switch (rec.side) {
                case "S":
                    row.getState("side").color = AppSession.ColorPalette.redColor;
                    break;
                case "C":
                    row.getState("side").color = Color.CYAN;
                    break;
                case "H":
                    row.getState("side").color = Color.MAGENTA;
                    break;
                case "B":
                    row.getState("side").color = AppSession.ColorPalette.greenColor;
                    break;
                default:
                    row.getState("side").color = AppSession.ColorPalette.yellowColor;
                    break;
            }

            row.getState("stock").color = Color.WHITE;
            row.getState("volume").color = Color.WHITE;
            row.getState("price").color = Color.WHITE;
            row.getState("matched").color = Color.CYAN;
            row.getState("pubvol").color = Color.WHITE;
            row.getState("time").color = Color.WHITE;
            row.getState("status").color = Color.CYAN;
            row.getState("ttf").color = Color.CYAN;
            row.getState("quote").color = AppSession.ColorPalette.yellowColor;

            // Without altService every row is marked "N", so Cancel and the deal lookup always
            // take the online paths.
            if (AppSession.altService) {
                row.getState("offline").label = rec.offline ? "Y" : "N";
            } else {
                row.getState("offline").label = "N";
            }

            if ((insert == 1)) orderGrid.insertRow(0, row, false);
        } catch (Exception e) {
            AppSession.logError("ViewOrder.UpdateToGrid", e);
        }
    }

    /**
     * Fills or inserts a Tfex row like updateToGrid does. derivStore supplies the price decimals
     * of the series.
     */
    private void updateToGridTfex(int index, OrderRecord rec) {
        try {

            int insert = 0;
            GridRow row;

            OrderBook.Order ts = AppSession.derivStore.getByName(rec.series);

            if (index == -1) {
                row = orderGridTfex.createRow();
                insert = 1;
            } else {
                row = orderGridTfex.getRow(index);
            }

            row.getState("order_number").label = Long.toString(rec.orderNumber);
            row.cells.get("order_number").text = Long.toString(rec.orderNumber);
            row.getState("side").label = rec.side;
            row.getState("series").label = rec.series;
            row.getState("volume").label = ValueFormatter.formatAmount(rec.volume, true);
            row.getState("matched").label = ValueFormatter.formatAmount(rec.matchedVolume, true);
            row.cells.get("matched").text = ValueFormatter.formatAmount(rec.matchedVolume, true);
            row.getState("time").label = ValueFormatter.toTwentyFourHour(rec.orderTime);
            row.cells.get("time").text = ValueFormatter.toTwentyFourHour(rec.orderTime);

            // This switch works on the untrimmed status and also fills the pubvol cell text. The
            // block further down repeats the rule on the trimmed status and sets the label last.
            switch (rec.status) {
                case "M":
                case "O":
                    if ((rec.volume - rec.matchedVolume) == 0) {
                        row.getState("pubvol").label = "";
                        row.cells.get("pubvol").text = "";
                    } else {
                        row.getState("pubvol").label = ValueFormatter.formatAmount(rec.pubVolume, true);
                        row.cells.get("pubvol").text = ValueFormatter.formatAmount(rec.pubVolume, true);
                    }
                    break;
                case "R":
                    row.getState("pubvol").label = "";
                    row.cells.get("pubvol").text = "";
                    break;
                default:
                    row.getState("pubvol").label = ValueFormatter.formatAmount(rec.pubVolume, true);
                    row.cells.get("pubvol").text = ValueFormatter.formatAmount(rec.pubVolume, true);
                    break;
            }

            if (rec.position.equals("1")) {
                row.getState("position").label = "Open";
            } else {
                row.getState("position").label = "Close";
            }

            // For EFIN, a non-numeric price, such as a price type text set by updateToControlTfex,
            // is shown raw.
            if (AppSession.lastSearchTerm.equals("EFIN")) {
                if (!ValueFormatter.isNumeric(rec.price)) {
                    row.getState("price").label = rec.price;
                } else {
                    if (ts != null) {
                        row.getState("price").label = ValueFormatter.formatNumber(rec.price, ts.decimals);
                    } else {
                        row.getState("price").label = ValueFormatter.formatNumber(rec.price);
                    }
                }
            } else {
                // A formatted price of "-1" means a market order. Order types M, T and P show MO,
                // ML and MP; other types format the number.
                if (ValueFormatter.formatNumber(rec.price).equals("-1")) {

                    switch (rec.orderType) {
                        case "M":
                            row.getState("price").label = "MO";
                            break;
                        case "T":
                            row.getState("price").label = "ML";
                            break;
                        case "P":
                            row.getState("price").label = "MP";
                            break;
                        default:
                            if (ts != null) {
                                row.getState("price").label = ValueFormatter.formatNumber(rec.price, ts.decimals);
                            } else {
                                row.getState("price").label = ValueFormatter.formatNumber(rec.price);
                            }
                            break;
                    }
                } else {
                    if (ts != null) {
                        row.getState("price").label = ValueFormatter.formatNumber(rec.price, ts.decimals);
                    } else {
                        row.getState("price").label = ValueFormatter.formatNumber(rec.price);
                    }
                }
            }

            if (row.getState("price").label.equals(""))
                row.getState("price").label = "0";

            // orderTime is set to "" when null.
            if (rec.orderTime == null)
                rec.orderTime = "";

            String pubvol;
            String status = rec.status.trim();

            if (status.equals("M") || status.equals("O")) {
                if ((rec.volume - rec.matchedVolume) == 0) {
                    pubvol = "";
                } else {
                    pubvol = ValueFormatter.formatAmount(rec.pubVolume, true);
                }
            } else if (status.equals("R")) {
                pubvol = "";
            } else {
                pubvol = ValueFormatter.formatAmount(rec.pubVolume, true);
            }

            row.getState("pubvol").label = pubvol;

            if (rec.quote == null) rec.quote = "";

            // The quote label shows only "Y" and is blank for anything else, while the cell text
            // gets the raw quote.
            if (!rec.quote.equals("Y"))
                row.getState("quote").label = "";
            else
                row.getState("quote").label = rec.quote;
            row.cells.get("quote").text = rec.quote;

            row.getState("send_date").label = rec.sendDate;
            row.getState("key").label = rec.orderNumber + "_" + rec.sendDate;
            row.getState("orderType").label = rec.orderType;

            row.getState("status").label = status;
            row.getState("send_date").label = rec.sendDate;
            row.getState("key").label = rec.orderNumber + "_" + rec.sendDate;
            row.getState("order_number").color = Color.WHITE;
            row.getState("position").color = AppSession.ColorPalette.yellowColor;

            // L is cyan, S magenta, and any other side yellow.
            if (rec.side.equals("L"))
                row.getState("side").color = Color.CYAN;
            else if (rec.side.equals("S"))
                row.getState("side").color = Color.MAGENTA;
            else
                row.getState("side").color = Color.YELLOW;

            row.getState("series").color = Color.WHITE;
            row.getState("volume").color = Color.WHITE;
            row.getState("price").color = Color.WHITE;
            row.getState("matched").color = Color.CYAN;
            row.getState("pubvol").color = Color.WHITE;
            row.getState("time").color = Color.WHITE;
            row.getState("status").color = Color.CYAN;
            row.getState("quote").color = Color.YELLOW;

            if ((insert == 1)) orderGridTfex.insertRow(0, row, false);

        } catch (Exception e) {
            AppSession.logError("ViewOrder.UpdateToGridTFEX", e);
        }
    }

    /**
     * One record type for equity, offline and Tfex rows. Fields that a source does not fill keep
     * "" or 0, and updateToGrid calls trim on approval and trusteeId.
     */
    private static class OrderRecord {

        public long orderNumber;
        public String stock = "";
        public String side = "";
        public String price = "";
        public String priceType = "";
        public long volume;
        public long matchedVolume;
        public long pubVolume;
        public String status = "";
        public String trusteeId = "";
        public String orderTime = "";
        public String quote = "";
        public String approval = "";
        public String sendDate = "";
        public Boolean offline = false;
        public String position = "";
        public String series = "";
        public String orderType = "";
    }

    /**
     * Sends an equity edit. The inputs are taken from the edit fields set by setEditOrder. A
     * negative code in TAB is a failure and its message is kept for display. Without a TAB record,
     * the service specific result is checked: it must report success, and an empty reply fails.
     */
    private class EditOrderSendTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                // Cleared first, so a message from an earlier edit is not shown for this one.
                editMessage = "";
                String xml = AppSession.accountServerApi.sendEditOrder(AppSession.guid, AppSession.getSessionId(), editOrderNo, editPrice, editVolume, editSymbol, AppSession.currentAccount,
                        editPubVolume, editTrustType, AppSession.savedPinCode, AppSession.getAndroidId(), AppSession.deviceId);
                // The DataSet is created on first use and reused afterwards. onResult clears it
                // after display.
                if (editResult == null)
                    editResult = new DataSet();
                else
                    editResult.clearRecords();

                if (xml != null && !xml.equals("")) {
                    DataSetParser.parseDataSet(xml, editResult);
                    if (editResult.containsRecord("TAB") && editResult.getRecord("TAB").getRows().size() > 0) {
                        ValueIndex row = editResult.getRecord("TAB").getRow(0);
                        // A negative code means failure. The message is kept for onResult even
                        // when the code is zero or higher.
                        int resultCode = ValueFormatter.toInt(row.lookup("code").toString().trim());
                        editMessage = row.lookup("message").toString().trim();
                        if (resultCode < 0)
                            return false;
                    }
                    if (AppSession.altService) {
                        if (editResult.containsRecord("Results") && editResult.getRecord("Results").getRows().size() > 0) {
                            // Success only when the first cell of Results is exactly "0".
                            return editResult.getRecord("Results").getRow(0).getAt(0).equals("0");
                        }
                    } else {
                        if (editResult.containsRecord("TABLE") && editResult.getRecord("TABLE").getRows().size() > 0) {
                            ValueIndex row = editResult.getRecord("TABLE").getRow(0);

                            // Success only when Column1 reads "Y", ignoring case and surrounding
                            // spaces.
                            return row.lookup("Column1").toString().toUpperCase().trim().equals("Y");
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                AppSession.logError("SendEditrOrderListener.doWork", e);
                return false;
            }
            // Reached when the reply has no failing TAB code and no service record to check; that
            // counts as success.
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // Shows success with editOrderNo. On failure it shows the server message, or a
                // generic text that includes the order number.
                if (Boolean.parseBoolean(result.toString())) {
                    AppSession.mainActivity.showMessage("Send Edit Order successful , Order Number is " + editOrderNo);
                } else {
                    if (editMessage.equals(""))
                        editMessage = "Failed to Edit Order , Order Number is " + editOrderNo;
                    AppSession.mainActivity.showMessage(editMessage);
                }
                editResult.clearRecords();
            } catch (Exception ex) {
                AppSession.logError("SendEditrOrderListener.doWorkCompleted", ex);
            }

        }
    }

    // =================================================================================================================================
    private long editOrderNo = 0;
    private String editSymbol = "";
    private long editVolume = 0;
    private long editPubVolume = 0;
    /**
     * setEditOrder fills these fields and EditOrderSendTask reads them.
     */
    private int editTrustType = 0;
    private String editPrice = "";
    private String editMessage = "";
    private DataSet editResult = null;
    private final EditOrderSendTask editOrderTask = new EditOrderSendTask();
    // =================================================================================================================================

    private class CancelOrderTask implements BackgroundWork<Boolean> {
        /**
         * These fields keep their values between runs. onResult reads all three to choose the
         * message.
         */
        private String cancelResult = "";
        private boolean cancelSuccess = false;

        private String cancelMessage = "";

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                // Shows the cancel splash from the background thread; onResult hides it again.
                showSplash(true, "Send Cancel #" + cancelOrderNo + "...");
                if (AppSession.isEntryAccount) {

                    // checkPinCode returns the message to show, and isPinVerified is read right
                    // after it. The cancel is sent only when the PIN passes.
                    cancelMessage = AppSession.checkPinCode();
                    if (AppSession.isPinVerified) {
                        // Offline orders are cancelled as pending orders, with the time's colons
                        // removed; for example "10:15:30" is sent as "101530".
                        if (cancelOffline.equals("Y"))
                            cancelResult = AppSession.accountServerApi.cancelPendingOrder(cancelSendDate, cancelTime.replace(":", ""), cancelOrderNo, AppSession.savedPinCode, AppSession.guid);
                        else
                            cancelResult = AppSession.accountServerApi.cancelOrder(cancelSendDate, cancelOrderNo, AppSession.currentAccount, AppSession.getSessionId(), AppSession.guid, AppSession.savedPinCode, AppSession.deviceId, AppSession.getAndroidId());
                        // Means only that the call returned. onResult still parses the reply to
                        // decide what to show.
                        cancelSuccess = true;
                    }
                } else {

                    cancelMessage = AppSession.checkPinCode();
                    if (AppSession.isPinVerified) {
                        String user = AppSession.currentAccount;
                        cancelResult = AppSession.secondFactorState.cancelOrder(cancelOrderNo, user, cancelSendDate, AppSession.savedPinCode, AppSession.guid, AppSession.getAndroidId(), AppSession.getSessionId(), AppSession.deviceId);
                        cancelSuccess = true;
                    }
                }
            } catch (Exception e) {
                // The exception text becomes the "Fail:" message in onResult.
                cancelResult = e.getMessage();
                cancelSuccess = false;
            }
            return cancelSuccess;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // A failed PIN increments pinRetryCount, which the Cancel and Edit buttons compare
                // with pinRetryLimit to lock further attempts.
                if (!AppSession.isPinVerified) {
                    AppSession.pinRetryCount++;
                    AppSession.mainActivity.showMessage(cancelMessage);
                } else if (!cancelSuccess) {
                    AppSession.mainActivity.showMessage("Fail:" + cancelResult);
                } else {
                    if (AppSession.isEntryAccount) {
                        // A reply of INVALID_SESSION_KEY, in any case, is reported directly
                        // without parsing.
                        if (cancelResult.toUpperCase().equals("INVALID_SESSION_KEY")) {
                            AppSession.mainActivity.showMessage("Invalid session key!!!");
                        } else {
                            DataSet ds = new DataSet();
                            DataSetParser.parseDataSet(cancelResult, ds);
                            if (cancelOffline.equals("Y")) {
                                if (ds.containsRecord("Results") && ds.getRecord("Results").getRows().size() > 0) {
                                    // A code of -1 or less shows the server's message; any higher
                                    // code reports success.
                                    if (ValueFormatter.toLong(ds.getRecord("Results").getRow(0).lookup("code").toString()) > -1) {
                                        AppSession.mainActivity.showMessage("Cancel Order #" + cancelOrderNo + " successful.");
                                    } else {
                                        AppSession.mainActivity.showMessage(ds.getRecord("Results").getRow(0).lookup("message").toString());
                                    }
                                } else {
                                    AppSession.mainActivity.showMessage("Unknow error");
                                }
                            } else {
                                if (ds.containsRecord("Results") && ds.getRecord("Results").getRows().size() > 0) {
                                    if (ValueFormatter.toLong(ds.getRecord("Results").getRow(0).lookup("code").toString()) > -1) {
                                        AppSession.mainActivity.showMessage("Cancel Order #" + cancelOrderNo + " successful.");
                                    } else {
                                        AppSession.mainActivity.showMessage(ds.getRecord("Results").getRow(0).lookup("message").toString());
                                    }
                                } else {
                                    AppSession.mainActivity.showMessage("Unknow error");
                                }
                            }
                            ds.release();
                        }
                    } else {
                        if (cancelResult.toUpperCase().equals("INVALID_SESSION_KEY")) {
                            AppSession.mainActivity.showMessage("Invalid session key!!!");
                        } else {
                            DataSet ds = new DataSet();
                            DataSetParser.parseDataSet(cancelResult, ds);
                            if (ds.containsRecord("Results") && ds.getRecord("Results").getRows().size() > 0) {
                                if (ValueFormatter.toLong(ds.getRecord("Results").getRow(0).lookup("code").toString()) > -1) {
                                    AppSession.mainActivity.showMessage("Cancel Order #" + cancelOrderNo + " successful.");
                                } else {
                                    AppSession.mainActivity.showMessage(ds.getRecord("Results").getRow(0).lookup("message").toString());
                                }
                            } else {
                                AppSession.mainActivity.showMessage("Unknow error");
                            }
                            ds.release();
                        }
                    }
                }
            } catch (Exception e) {
                AppSession.logError("onPostExecute", e);
            }
            // Runs after any outcome, so the splash never stays on.
            showSplash(false, "");
        }
    }

    private class DealsTfexTask implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            try {

                // Uses the order number, type and send date stored by viewDealInfoTfex.
                String xml = AppSession.secondFactorState.getDealInfo(tfexOrderNo, 1, 50, 0, tfexOrderType, tfexSendDate);

                // A null or empty reply skips parsing but still returns true at the end.
                if (xml != null && !xml.equals("")) {
                    if (dealsResult == null)
                        dealsResult = new DataSet();
                    else
                        dealsResult.clearRecords();

                    DataSetParser.parseDataSet(xml, dealsResult);
                    return true;
                }

            } catch (Exception e) {
                AppSession.logError("ViewDealsTFEXListener.doWork", e);
                return false;
            }

            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    showInfoTfex();
                    // dealsResult is emptied right after it is shown. The panel keeps only the
                    // copied texts.
                    dealsResult.clearRecords();
                }
            } catch (Exception ex) {
                AppSession.logError("ViewDealsTFEXListener.doWorkCompleted", ex);
            }

            // Hides the "splash" label and clears the loading flag.
            setLoading(false, "");
        }
    }

    private class OrderTfexTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                // Runs on the background thread. The redraw it asks for goes through
                // postInvalidate.
                setLoading(true, "Loading...");

                // Strips the button prefix. For example "Status : Open Order" becomes " : Open
                // Order" and then "Open Order", while "Status : ALL" becomes "ALL".
                filterStatus = topPanel.getControl("cbStatus").text.replace("Status", "").replace(" : ", "");
                AppSession.logDebug("T:_filterStatus = " + filterStatus);

                // Fetches orders for the current account with the status code as the filter.
                String xml = AppSession.secondFactorState.viewOrderTransaction(AppSession.currentAccount, AppSession.currentAccountType, 0, AppSession.currentAccount, AppSession.loginUserId, "", "", AppSession.getOrderStatusCode(filterStatus), 0L, 9999, 0);

                if (xml != null && !xml.equals("")) {
                    if (orderList == null)
                        orderList = new DataSet();
                    else
                        orderList.clearRecords();

                    DataSetParser.parseDataSet(xml, orderList);
                    return true;
                }
            } catch (Exception e) {
                AppSession.logError("ViewOrderTFEXListener.doWork", e);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    updateToControlTfex();
                    // Clearing after the copy leaves orderList empty for the next fetch.
                    orderList.clearRecords();
                }
            } catch (Exception ex) {
                AppSession.logError("ViewOrderTFEXListener.doWorkCompleted", ex);
            }

            setLoading(false, "");
        }
    }

    /**
     * Equity version of OrderTfexTask. It uses the same filter handling and calls fetchOrders on
     * the account server.
     */
    private class OrderTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                setLoading(true, "Loading...");
                filterStatus = topPanel.getControl("cbStatus").text.replace("Status", "").replace(" : ", "");
                AppSession.logDebug("E:_filterStatus = " + filterStatus);
                String xml = AppSession.accountServerApi.fetchOrders(AppSession.currentAccount, AppSession.currentAccountType, 0, AppSession.currentAccount, AppSession.loginUserId, "", "", AppSession.getOrderStatusCode(filterStatus), 0L, 9999, 0);

                if (xml != null && !xml.equals("")) {
                    if (orderList == null)
                        orderList = new DataSet();
                    else
                        orderList.clearRecords();

                    DataSetParser.parseDataSet(xml, orderList);
                    return true;
                }
            } catch (Exception e) {
                AppSession.logError("ViewOrderListener.doWork", e);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    updateToControl();
                    orderList.clearRecords();
                }
            } catch (Exception ex) {
                AppSession.logError("ViewOrderListener.doWorkCompleted", ex);
            }
            setLoading(false, "");
        }
    }

    private class DealsTask implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            try {

                setLoading(true, "Loading deal...");
                String xml;
                // With altService, offline rows are fetched by order number alone; online rows,
                // and every row without altService, use the send date and order number.
                if (AppSession.altService) {
                    if (dealOffline.toUpperCase().equals("N")) {
                        xml = AppSession.accountServerApi.fetchDeals(dealSendDate, dealOrderNo, 1, 50, 0);
                    } else {
                        xml = AppSession.accountServerApi.fetchDealById(dealOrderNo);
                    }
                } else {
                    xml = AppSession.accountServerApi.fetchDeals(dealSendDate, dealOrderNo, 1, 50, 0);
                }
                if (xml != null && !xml.equals("")) {
                    if (dealsResult == null)
                        dealsResult = new DataSet();
                    else
                        dealsResult.clearRecords();

                    DataSetParser.parseDataSet(xml, dealsResult);
                    return true;
                }

            } catch (Exception e) {
                AppSession.logError("ViewDealsListener.doWork", e);
                return false;
            }

            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    showInfo();
                    dealsResult.clearRecords();
                }
                // Repaints the detail even when the fetch failed, so the blanked texts show.
                invalidateRect(orderInfo.bounds);
                invalidateRect(dealGrid.getBounds());
            } catch (Exception ex) {
                AppSession.logError("ViewDealsListener.doWorkCompleted", ex);
            }

            setLoading(false, "");
        }
    }

    private class EditHistoryTask implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            try {

                // Uses the account, send date, order number and type "U" stored by
                // viewEditHistory.
                String xml = AppSession.accountServerApi.getEditOrderHistory(historyAccount, historyOrderNo, historySendDate, historyType);

                if (xml != null && !xml.equals("")) {
                    if (historyResult == null)
                        historyResult = new DataSet();
                    else
                        historyResult.clearRecords();

                    DataSetParser.parseDataSet(xml, historyResult);
                    return true;
                }

            } catch (Exception e) {
                AppSession.logError("ViewEditOrderHistoryListener.doWork", e);
                return false;
            }

            return true;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    if (historyResult != null && historyResult.containsRecord("Table") && historyResult.getRecord("Table").getRows().size() > 0) {

                        String userNo = "";
                        boolean update = false;
                        String time = "";
                        String trustType = "";
                        String priceStr = "";
                        long vol = 0;
                        long pubvol = 0;

                        // the last record of the history is the one shown
                        for (ValueIndex row : historyResult.getRecord("Table").getRows()) {
                            // Each row overwrites the previous values, so only the last history
                            // row is shown.
                            update = row.lookup("cAction").toString().trim().toUpperCase().equals("U");
                            userNo = row.lookup("sActivityUserNo").toString().trim();
                            // Turns a time like "093015" into "09:30:15". A text that cannot be
                            // parsed throws ParseException, which ends onResult before the labels
                            // are written or historyResult is cleared.
                            Date d = new SimpleDateFormat("HHmmss").parse(row.lookup("sActivityTime").toString().trim());
                            if (d != null)
                                time = new SimpleDateFormat("HH:mm:ss").format(d);
                            trustType = row.lookup("iTrustNo").toString().trim();
                            priceStr = row.lookup("sPrice").toString().trim();
                            vol = ValueFormatter.toLong(row.lookup("iVol").toString());
                            pubvol = ValueFormatter.toLong(row.lookup("iPublishVol").toString());
                        }

                        // The change history is written only when the last action is "U";
                        // otherwise the labels keep their blanked texts.
                        if (update) {
                            orderInfo.getItem("edit_time").text = time;
                            orderInfo.getItem("edit_price").text = ValueFormatter.formatNumber(priceStr);
                            orderInfo.getItem("edit_pubvol").text = ValueFormatter.formatDecimal(pubvol, true, "");
                            orderInfo.getItem("edit_volume").text = ValueFormatter.formatDecimal(vol, true, "");
                            orderInfo.getItem("edit_trader").text = userNo;

                            // Trust type 0, 1 or 2 maps to Normal, TTF or NVDR. Other values leave
                            // the label unchanged.
                            switch (trustType) {
                                case "0":
                                    orderInfo.getItem("edit_ttf").text = "Normal";
                                    break;
                                case "1":
                                    orderInfo.getItem("edit_ttf").text = "TTF";
                                    break;
                                case "2":
                                    orderInfo.getItem("edit_ttf").text = "NVDR";
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    invalidateRect(orderInfo.bounds);

                    historyResult.clearRecords();
                }
            } catch (Exception ex) {
                AppSession.logError("ViewEditOrderHistoryListener.doWorkCompleted", ex);
            }
        }
    }

    // ========================== ChartListener Override ==========================

    @Override
    public void onMessage(String target, int msgId, String msg) {
        try {
            // Id 2 returns a status choice from the popup dialog opened by cbStatus.
            if (msgId == 2) {
                if (target.equals("cbStatus")) {
                    if (!msg.equals("ALL")) {
                        // Keeps the description. For example "O : Open Order" gives "Open Order",
                        // which matches the text the load tasks read back from the button.
                        String[] ms = msg.split(" : ");
                        if (ms.length > 0)
                            msg = ms[1];
                        AppSession.logDebug("cbStatus = " + msg);
                    }
                    topPanel.setText("cbStatus", "Status : " + msg);

                    invalidateRect(topPanel.getBounds("cbStatus"));

                    // The new filter takes effect through a reload for the current account kind. A
                    // reload already running causes this one to be dropped.
                    if (AppSession.isEntryAccount) {
                        reloadOrder();
                    } else {
                        reloadOrderTfex();
                    }
                    AppSession.saveInternalFunctionAccessLog("Ord_ViewStatus", msg);
                }
            } else if (msgId == 4) {
                // Id 4 with "OK" confirms the cancel prepared by the Cancel button, for both
                // account kinds, provided isEntryOrdAccount accepts the account.
                if (target.equals("OK")) {
                    if (AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
                        (new BackgroundTask()).execute(cancelTask, "");
                    } else {
                        view.showAlertAsync("", AppSession.currentAccount + " is not allowed to buy / sell.");
                    }
                }
            } else if (msgId == 7) {
                // Id 7 switches the screen to the current account and reloads.
                switchAccount();
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveSymbol", ex);
        }
    }

    @Override
    public void clear() {
        try {
            // Lowered first, so live messages arriving during teardown return before touching
            // released widgets.
            ready = false;
            if (orderGrid != null) {
                orderGrid.destroy();
                orderGrid = null;
            }
            if (orderInfo != null) {
                orderInfo.release();
                orderInfo = null;
            }
            if (dealGrid != null) {
                dealGrid.destroy();
                dealGrid = null;
            }
            if (dealGridTfex != null) {
                dealGridTfex.destroy();
                dealGridTfex = null;
            }
            if (orderGridTfex != null) {
                orderGridTfex.destroy();
                orderGridTfex = null;
            }
            if (orderInfoTfex != null) {
                orderInfoTfex.release();
                orderInfoTfex = null;
            }
            if (statusOptions != null) {
                statusOptions.clear();
                statusOptions = null;
            }
            if (topPanel != null) {
                topPanel.dispose();
                topPanel = null;
            }
            if (dealsResult != null) {
                dealsResult.release();
                dealsResult = null;
            }
            if (orderList != null) {
                orderList.release();
                orderList = null;
            }
            if (bitmapFirst != null) {
                bitmapFirst.recycle();
                bitmapFirst = null;
            }
            if (bitmapSecond != null) {
                bitmapSecond.recycle();
                bitmapSecond = null;
            }
            filterStatus = null;
            view = null;
        } catch (Exception e) {
            AppSession.logError("OnExit", e);
        }
    }

    @Override
    public void reset() {
        // Reset reuses switchAccount and records the access.
        this.switchAccount();
        AppSession.saveFunctionAccess("Order");
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        try {
            // The detail panel is drawn first, then the grids and boards of the current account
            // kind, and the top panel last so the splash labels stay on top.
            if (showDetail) {
                if (AppSession.isEntryAccount) {
                    detailPanel.draw(canvas, paint);
                } else {
                    detailPanelTfex.draw(canvas, paint);
                }
            }
            if (AppSession.isEntryAccount) {
                orderGrid.draw(canvas, paint);
                orderInfo.draw(canvas, paint);
                dealGrid.draw(canvas, paint);
            } else {
                orderGridTfex.draw(canvas, paint);
                orderInfoTfex.draw(canvas, paint);
                dealGridTfex.draw(canvas, paint);
            }

            // The top panel is disabled while a detail is open, so its buttons do nothing until
            // Close is pressed.
            topPanel.enabled = !showDetail;
            topPanel.draw(canvas, paint);
        } catch (Exception e) {
            AppSession.logError("onDraw", e);
        }
    }

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {
        if (!ready || loading)
            return;

        String code = message.getCode();
        // Only "#T9I" messages are handled; they carry Tfex order updates.
        if (code.equals("#T9I")) {
            try {
                OrderUpdateMessage m = (OrderUpdateMessage) message;
                // Updates for other accounts are ignored.
                if (!m.account.trim().equals(AppSession.currentAccount))
                    return;
                OrderRecord rec = new OrderRecord();
                rec.orderNumber = m.orderNumber;
                rec.position = m.position;
                rec.side = m.side;
                rec.series = m.series.trim();
                rec.volume = m.volume;
                rec.price = m.price;
                rec.matchedVolume = m.matchedVolume;

                // For EFIN the display value is used, matching updateToControlTfex.
                if (AppSession.lastSearchTerm.equals("EFIN")) {
                    rec.pubVolume = m.pubVolumeDisplay;
                } else {
                    rec.pubVolume = m.pubVolume;
                }
                rec.status = m.status;
                rec.quote = m.quote;
                rec.sendDate = m.sendDate.trim();
                rec.orderType = m.orderType;
                rec.orderTime = m.orderTime.trim();

                final int row = orderGridTfex.indexOfRow("key", rec.orderNumber + "_" + rec.sendDate);
                // This local ready only affects this method. An existing row is updated in place;
                // an unknown order is inserted at the top only for msgType "1I" or "2G", and
                // dropped otherwise.
                final boolean ready = row > -1 || m.msgType.equals("1I") || m.msgType.equals("2G");
                if (ready) {
                    // No row is changed while tradeTypeCode is "3C".
                    if (!AppSession.indexStore.tradeTypeCode.equals("3C")) {
                        updateToGridTfex(row, rec);
                        // If the order is open in the Tfex detail, its quote, Iceberg, matched and
                        // entry time are refreshed too.
                        if (rec.orderNumber == ValueFormatter.toLong(orderInfoTfex.getItem("orderno").text))
                            updateOrderInfoTfex(rec.quote, rec.pubVolume, rec.matchedVolume, rec.orderTime);
                        invalidate();
                    }
                }

            } catch (Exception e) {
                AppSession.logError("ReceiveMessageTFEX", e);
            }

        }
    }

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
        if (!ready || loading)
            return;

        String code = message.getCode();
        if (code.equals("0I")) {    //order info message
            try {
                OrderConfirmMessage m = (OrderConfirmMessage) message;
                // Messages for other accounts are ignored.
                String eid = m.account.trim();
                if (!eid.equals(AppSession.currentAccount))
                    return;
                OrderRecord rec = new OrderRecord();

                rec.orderNumber = m.orderNo;
                rec.side = m.side;
                rec.stock = m.symbol;
                rec.volume = m.volume;
                rec.price = ValueFormatter.formatNumber(m.price);
                final double totalAmt = m.matchedValue;
                final double volField = m.matchedVolume * m.priceValue;         // matched * price

                // Uses the same float comparison and "*" marker as updateToControl, so live rows
                // and loaded rows agree.
                if ((float) totalAmt != (float) volField) {
                    rec.price = "*" + rec.price;
                }

                rec.matchedVolume = m.matchedVolume;
                rec.pubVolume = m.pubVolume;
                rec.orderTime = ValueFormatter.toTwentyFourHour(m.orderTime.trim());
                rec.trusteeId = m.trusteeId;
                rec.quote = m.quote;
                rec.status = m.status;
                rec.approval = m.approval;
                rec.sendDate = m.sendDate.trim();

                // Finds the row by "orderNumber_sendDate". A result of -1 means the order is not
                // listed.
                final int row = orderGrid.indexOfRow("key", rec.orderNumber + "_" + rec.sendDate);
                // An unlisted order is inserted at the top only for msgType "1I". Other messages
                // for unlisted orders are dropped.
                final boolean ready = row > -1 || m.msgType.equals("1I");

                if (ready) {
                    updateToGrid(row, rec);

                    String ttf = m.trusteeId;
                    if (ttf.equals("0"))
                        ttf = "";

                    // If the order is open in the detail, its fields are refreshed. A "2E" message
                    // also adds one deal at the top of dealGrid.
                    if (rec.orderNumber == ValueFormatter.toLong(orderInfo.getItem("orderno").text)) {
                        updateOrderInfo(m.quote, m.pubVolume, m.matchedVolume, ttf, m.orderTime);

                        if (m.msgType.equals("2E")) {
                            updateDealConfirm(-1, m.dealVolume, ValueFormatter.toDouble(m.dealPrice), m.orderTime);
                        }
                    }
                    invalidate();
                }
            } catch (Exception e) {
                AppSession.logError("ReceiveOrderInfo", e);
            }
        }
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            // Every panel, grid and board gets the event, whichever account kind is on screen.
            topPanel.onTouch(event);
            detailPanel.onTouch(event);
            detailPanelTfex.onTouch(event);

            orderGrid.onTouchEvent(event);
            dealGrid.onTouchEvent(event);
            orderInfo.onTouch(event);

            orderGridTfex.onTouchEvent(event);
            dealGridTfex.onTouchEvent(event);
            orderInfoTfex.onTouch(event);

        } catch (Exception ex) {
            AppSession.logError("onTouch", ex);
        }
    }

    // ===================================================================================
    // === ReceiveSymbol Interface (for equity trade -> this) part  =========================
    // ===================================================================================

    public void setEditOrder(long orderNo, int trustType, long vol, String symbol, long pubvol, String price, String ctx) {
        // Calls with any trustType other than 8 are ignored.
        if (trustType == 8) {
            try {
                editOrderNo = orderNo;
                editSymbol = symbol.trim().toUpperCase();
                editVolume = vol;
                editPubVolume = pubvol;
                // The price argument is parsed as an int into editTrustType, and ctx is stored as
                // editPrice. These are the values EditOrderSendTask sends. A price that does not
                // parse throws NumberFormatException, which is logged, and no edit is sent.
                editTrustType = Integer.parseInt(price);
                editPrice = ctx;
                (new BackgroundTask()).execute(editOrderTask, "");
            } catch (Exception ex) {
                AppSession.logError("ReceiveSymbolEditOrder", ex);
            }
        }
    }

}
