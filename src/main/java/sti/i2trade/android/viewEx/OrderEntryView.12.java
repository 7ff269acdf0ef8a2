package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataRecord;
import app.client.core.data.DataRow;
import app.data.DataSet;
import app.format.DataSetParser;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.Message;
import app.message.OrderConfirmMessage;
import app.message.OsMessage;
import app.message.ProjectedPriceMessage;
import app.message.RawMessage;
import java.util.List;

//=========================================================================
public class OrderEntryView implements ChartListener {
    private Rect bounds;
    private long dealInfoOrderNo;
    private String dealInfoOrderType;
    private boolean isInitialized = false;
    private QuoteBook.Quote currentQuote = null;
    private ChartView depthView = null;
    private ChartView baseChart = null;
    private ChartView copyView = null;
    private TableView priceView = null;
    private TableView summaryView = null;
    private ControlPanel splashPanel = null;
    private ControlPanel rightView = null;
    private ControlPanel pinPanel = null;
    private ControlPanel equityPanel = null;
    private ControlPanel detailPanel = null;
    private ControlPanel alertPanel = null;
    private ControlPanel mainPanel = null;
    private ControlPanel executionView = null;
    private TableView orderTable = null;
    private ChartView priceChart = null;
    private ChartView dealChart = null;
    private TableView dealTable = null;
    private TableView tfexOrderTable = null;
    private ControlPanel reviewView = null;
    private TableView statusTable = null;
    private DataSet mainDataSet = null;
    private BackgroundTask backgroundTask = null;
    private boolean isFirstDraw = true;
    private boolean showLegs = false;
    Bitmap backgroundBitmap = null;
    private OrderParam orderObj = new OrderParam();
    private long cancelOrderNo = 0L;
    private String cancelOrderKey = "";
    private String cancelPendingFlag = "N";
    private String cancelOrderTime = "";
    private String dealInfoSendDate = "";
    private String pendingOrderRef = "";
    private DataSet executionOrderData = null;
    final float scaleFactor;
    private final ClickListener clickListener;
    private final SelectionListener controlListener;
    private boolean isUpdatePaused;
    private double lastPrice;
    private final ViewOrderTask viewOrderListener;
    private boolean isLoading;
    private double referencePrice;
    private final WarningBoxTask warningBoxListener;
    private final ViewDealsTask viewDealsListener;
    private final ViewPositionTask viewPositionListener;
    private String editOrderMessage;
    private long editOrderNo;
    private String editSymbol;
    private long editPrice;
    private long editVolume;
    private int editPublishVolume;
    private String editValidity;
    private DataSet editOrderData;
    private final SendEditOrderTask sendEditOrderListener;
    private String historyOrderKey;
    private long historyOrderNo;
    private String historyOrderType;
    private String historySendDate;
    private DataSet editHistoryData;
    private final float elementHeight;
    private final float rowHeight;
    private List<String> headerColumns;
    private List<String> receiveColumns;
    private List<String> sourceFields;
    private List<String> sourceColumns;

    private static class OrderStatusRow {
        public long orderNo;
        public long volume;
        public long matchVolume;
        public long orderTime;
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String note = "";
        public String status = "";
        public String account = "";
        public String tradeTime = "";
        public String validity = "";
        public String sequence = "";
        public String orderRef = "";
        public Boolean checked = Boolean.FALSE;
        public String condition = "";
        public String sendDate = "";
        public String sendTime = "";
    }

    private static class OrderParam {
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String account = "";
        public long volume = 0L;
        public long chart_time = 0L;
        public int decimals = 0;
        public String account2 = "";
        public double stopLossPrice = 0.0;
        public boolean isMarketClose = false;
        public String orderType = "";
        public String openClose = "";
        public String orderTimeType = "";
        public String orderExpireDate = "";
        public String model = "";
        public String remark = "";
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
            if (!this.isInitialized || this.isUpdatePaused) {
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
                    if ((quote != null) && (this.currentQuote != null) && (quote.quoteId == this.currentQuote.quoteId)) {

                        this.updateTopPrice(depthMsg.first, depthMsg.second, depthMsg.label, depthMsg.tag, depthMsg.name,
                                depthMsg.status, depthMsg.startTime * quote.multiplier, depthMsg.endTime * quote.multiplier, depthMsg.createdAt * quote.multiplier,
                                depthMsg.updatedAt * quote.multiplier, depthMsg.version * quote.multiplier, quote);

                        this.invalidateRect(this.priceView.getBounds());
                    }
                    break;

                case "L+":
                    DealMessage dealMsg = (DealMessage) msg;
                    if ((quote != null) && (this.currentQuote != null) && (quote.quoteId == this.currentQuote.quoteId)) {
                        this.updateLastPrice(dealMsg.amount);
                        this.updateQuotePrice(dealMsg.valueA, dealMsg.valueB, quote);
                        this.updateAllVolume(dealMsg.level, dealMsg.totalTime() * quote.multiplier, dealMsg.valueC,
                                dealMsg.timeA * quote.multiplier, dealMsg.timeB * quote.multiplier, dealMsg.timeC * quote.multiplier, quote);

                        this.updateLastSaleTicker(dealMsg.amount, dealMsg.name, dealMsg.time * quote.multiplier,
                                dealMsg.extra, -1, quote);

                        this.invalidateRect(this.depthView.bounds);
                        this.invalidateRect(this.summaryView.getBounds());
                        this.invalidateRect(this.priceView.getBounds());
                    }
                    break;

                case "PO":
                    if ((quote != null) && (this.currentQuote != null) && (quote.quoteId == this.currentQuote.quoteId)) {
                        final ProjectedPriceMessage projectedMessage = (ProjectedPriceMessage) msg;

                        // In trade mode "M" a projected price is shown as the projected close; in
                        // every other mode it feeds the open/projected-open field, which depends
                        // on the mode and its index.
                        if (AppSession.tradeMode.equals("M")) {
                            this.updateProjectedClosePrice(projectedMessage.price);

                        } else {
                            this.updateOpenOrProjectOpenPrice(AppSession.tradeMode, AppSession.tradeModeIndex, projectedMessage.price, quote);
                        }
                        // The "PO" branch shows the projected volume from the message, while the
                        // "OS" branch passes -1 to updateProjectedVolume.
                        this.updateProjectedVolume(projectedMessage.volume);
                        this.invalidateRect(this.baseChart.bounds);
                    }
                    break;

                case "OS":
                    if ((quote != null) && (this.currentQuote != null) && (quote.quoteId == this.currentQuote.quoteId)) {
                        final OsMessage priceMessage = (OsMessage) msg;

                        this.updateOpenOrProjectOpenPrice(AppSession.tradeMode, AppSession.tradeModeIndex, priceMessage.price, quote);

                        this.updateProjectedVolume(-1L);
                        this.invalidateRect(this.baseChart.bounds);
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
                    if (AppSession.isTfexMode && !this.pendingOrderRef.equals("") && this.pendingOrderRef.equals(newMsg.clientRef)) {
                        this.pendingOrderRef = "";
                        this.showWarningBoxAsync("Send successful, Order No. " + newMsg.orderNo);
                    }

                    OrderStatusRow newOrder = new OrderStatusRow();
                    newOrder.orderNo = newMsg.orderNo;
                    newOrder.side = newMsg.side;
                    newOrder.symbol = newMsg.symbol;
                    newOrder.volume = newMsg.volume;

                    newOrder.price = ValueFormatter.formatNumber(newMsg.price).trim();
                    if (!AppSession.isTfexMode) {
                        // mark the price when the matched value differs from match price times match volume
                        if (newMsg.matchedValue != (newMsg.priceValue * newMsg.matchedVolume)) {
                            newOrder.price = "*" + newOrder.price;
                        }
                    }
                    newOrder.matchVolume = newMsg.matchedVolume;
                    newOrder.orderTime = newMsg.pubVolume;
                    newOrder.tradeTime = ValueFormatter.toTwentyFourHour(newMsg.orderTime.trim());
                    newOrder.account = newMsg.account;
                    newOrder.validity = newMsg.validity;

                    newOrder.status = newMsg.status.trim();
                    newOrder.sequence = newMsg.sequence;
                    newOrder.orderRef = newMsg.sendDate.trim();

                    // Rows are keyed by order number and order reference joined by "_", for
                    // example order 123 with reference "A1" is "123_A1"; the reference is trimmed
                    // first so the key matches the stored one.
                    int recordIndex = this.orderTable.indexOfRow("key", newOrder.orderNo + "_" + newOrder.orderRef);
                    // An event of type "1I" is applied even if no row matches, in which case
                    // recordIndex stays -1 and updateOrder gets that index.
                    boolean hasRecord = (recordIndex > -1) || newMsg.msgType.trim().equals("1I");

                    if (hasRecord) {
                        this.updateOrder(recordIndex, newOrder);
                        this.invalidateRect(this.orderTable.getBounds());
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
                        if (AppSession.isTfexMode) {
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
            this.summaryView.onTouchEvent(event);
            this.executionView.onTouch(event);
            this.mainPanel.onTouch(event);

            if (AppSession.isEntryAccount) {
                this.rightView.onTouch(event);
                this.equityPanel.onTouch(event);
                this.detailPanel.onTouch(event);
                this.alertPanel.onTouch(event);
                this.baseChart.onTouch(event);
                this.orderTable.onTouchEvent(event);
                this.dealTable.onTouchEvent(event);
                this.statusTable.onTouchEvent(event);
            } else {
                this.pinPanel.onTouch(event);
                this.reviewView.onTouch(event);
                this.copyView.onTouch(event);
                this.tfexOrderTable.onTouchEvent(event);
            }
        } catch (Exception e1) {
            AppSession.logError("onTouch", e1);
        }
    }

    /**
     * Selecting a side simulates a press on the buy or sell control of the panel for the current
     * account type; sides other than "B" or "S", or select set to false, do nothing.
     */
    public void selectSide(boolean select, String side) {
        if (select) {
            if (AppSession.isEntryAccount) {
                if (side.equals("B")) {
                    this.controlListener.onSelected(this.rightView.getControl("btnBuy"));
                } else if (side.equals("S")) {
                    this.controlListener.onSelected(this.rightView.getControl("btnSell"));
                }
            } else {
                if (side.equals("B")) {
                    this.controlListener.onSelected(this.pinPanel.getControl("buytfex"));
                } else if (side.equals("S")) {
                    this.controlListener.onSelected(this.pinPanel.getControl("selltfex"));
                }
            }
        }
    }

    public void onSymbolEdit(long orderNo, int orderType, long price, String symbol, long volume, String publishVolume, String validity) {
        try {
            // Only order type 8 starts an edit; other types are ignored without notice.
            if (orderType == 8) {
                this.editOrderNo = orderNo;
                this.editSymbol = symbol.toUpperCase();
                this.editPrice = price;
                this.editVolume = volume;
                // publishVolume must be an integer string; a non-number throws, which is logged
                // and leaves the edit unsent, though the fields set above keep their new values.
                this.editPublishVolume = Integer.parseInt(publishVolume);
                this.editValidity = validity;

                // The edit is sent in the background from the fields stored above, so they must be
                // fully set before execute is called.
                new BackgroundTask().execute(this.sendEditOrderListener, "");
            }
        } catch (Exception e1) {
            AppSession.logError("ReceiveSymbolEditOrder", e1);
        }
    }

    //-----------------------------------------------------------------------------
    private void updateLoading(boolean isLoading) {
    }

    //================================================================================================
    private class ViewEditHistoryTask implements BackgroundWork<Boolean> {
        //-------------------------------------------------------------------------------------------
        @Override
        public Boolean doInBackground(Object... arguments) {
            try {
                showLoading(true);
                String returnString = AppSession.orderServerApi.getEditOrderHistory(
                        historyOrderKey,
                        historyOrderNo,
                        historyOrderType,
                        historySendDate);

                if ((returnString != null) && !returnString.equals("")) {
                    // The DataSet is created on first use and then reused, cleared before each
                    // parse so old rows never mix with the new reply.
                    if (editHistoryData == null) {
                        editHistoryData = new DataSet();
                    } else {
                        editHistoryData.clearRecords();
                    }
                    DataSetParser.parseDataSet(returnString, editHistoryData);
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
                    showEditOrderHistory();
                    // Records are cleared after showing the history, so the data only lasts for
                    // the display call.
                    editHistoryData.clearRecords();
                }
                // The loading state is turned off on every completed result, whether or not
                // history was shown.
                showLoading(false);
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
                editOrderMessage = "";
                String returnString =
                        AppSession.orderServerApi.sendEditOrder(
                        AppSession.guid,
                        AppSession.getSessionId(),
                        editOrderNo,
                        editValidity,
                        editPrice,
                        editSymbol,
                        AppSession.currentAccount,
                        editVolume,
                        editPublishVolume,
                        AppSession.activeFeeProfile,
                        AppSession.getAndroidId(),
                        AppSession.deviceId);

                if (editOrderData == null) {
                    editOrderData = new DataSet();
                } else {
                    editOrderData.clearRecords();
                }

                if ((returnString != null) && !returnString.equals("")) {
                    DataSetParser.parseDataSet(returnString, editOrderData);
                    // A "TAB" record with a negative code fails at once with its message; a zero
                    // or positive code goes on to the mode-specific check below.
                    if (editOrderData.containsRecord("TAB") && (editOrderData.getRecord("TAB").getCells().size() > 0)) {
                        DataRow tabRow = editOrderData.getRecord("TAB").getCell(0);
                        int code = ValueFormatter.toInt(tabRow.lookup("code").toString().trim());
                        editOrderMessage = tabRow.lookup("message").toString().trim();
                        if (code < 0) {
                            return false;
                        }
                    }
                    if (AppSession.isTfexMode) {
                        if (editOrderData.containsRecord("Results") && (editOrderData.getRecord("Results").getCells().size() > 0)) {
                            int code = ValueFormatter.toInt(editOrderData.getRecord("Results").getCell(0).lookup("code").toString());
                            editOrderMessage = editOrderData.getRecord("Results").getCell(0).lookup("message").toString().trim();
                            // In TFEX mode only a "Results" code of exactly 0 counts as success.
                            return code == 0;
                        }

                    } else {
                        if (editOrderData.containsRecord("TABLE") && (editOrderData.getRecord("TABLE").getCells().size() > 0)) {

                            // In other modes "Y" in the first column of "TABLE" means success;
                            // anything else fails.
                            if (editOrderData.getRecord("TABLE").getCell(0).lookup("Column1").toString().toUpperCase().trim().equals("Y")) {
                                return true;
                            }

                            // On failure the first value of every record that is not "N" becomes
                            // the message, so the last such record wins.
                            for (DataRecord obj : editOrderData.getItems().values()) {
                                if (obj.getCells().size() > 0) {
                                    if (!obj.getCell(0).getAt(0).toString().trim().equals("N")) {
                                        editOrderMessage = obj.getCell(0).getAt(0).toString().trim();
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
            editOrderMessage = "";
            return false;
        }
        //-------------------------------------------------------------------------------------------
        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    showMessageDialog("Send Edit Order successful , Order Number is " + editOrderNo);
                    editOrderData.clearRecords();
                } else {
                    // A failure with no server text gets a generic message that still names the
                    // order number.
                    if (editOrderMessage.equals("")) {
                        editOrderMessage = "Failed to Edit Order , Order Number is " + editOrderNo;
                    }
                    showMessageDialog(editOrderMessage);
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
                // The sending state is switched off only on the path where the request succeeded
                // and the PIN is verified; the other paths leave it on.
                setSendingState(true, "Send Auto Stop Loss...");
                this.resultText = AppSession.autoTradeApi.sendAutoStopLoss(orderNo);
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
                        if (newDataSet.containsRecord("Results") && (newDataSet.getRecord("Results").getCells().size() > 0)) {

                            // Only a "Results" message of exactly "ok" counts as success; a reply
                            // without "Results" posts nothing.
                            if (newDataSet.getRecord("Results").getCell(0).lookup("message").toString().equals("ok")) {
                                postStatus("Auto Stop Loss command successfull.");
                            } else {
                                postStatus("Auto Stop Loss fail : \n" + newDataSet.getRecord("Results").getCell(0).lookup("message").toString());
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
                invalidateRect(orderTable.getBounds());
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
                        this.showCancelSplash(true, "Send Cancel #" + cancelOrderNo + "...");
                        // checkPinCode sets AppSession.isPinVerified, which decides both whether
                        // the request is sent and how onResult reports.
                        this.pinMessage = AppSession.checkPinCode();
                        if (AppSession.isPinVerified) {
                            String account = AppSession.currentAccount;

                            // A "Y" flag routes to the pending-order cancel, which needs the order
                            // time without colons, for example "10:15:30" becomes "101530".
                            if (cancelPendingFlag.equals("Y")) {
                                this.resultText = AppSession.orderServerApi
                                        .cancelPendingOrder(cancelOrderKey,
                                            cancelOrderTime.replace(":", ""),
                                            cancelOrderNo,
                                            AppSession.activeFeeProfile,
                                            AppSession.guid);
                            } else {
                                this.resultText = AppSession.orderServerApi
                                        .cancelOrder(cancelOrderKey,
                                            cancelOrderNo,
                                            account,
                                            AppSession.getSessionId(),
                                            AppSession.guid,
                                            AppSession.activeFeeProfile,
                                            AppSession.deviceId,
                                            AppSession.getAndroidId());
                            }
                            this.isSuccess = true;
                        }   // isPinVerified
                    } else {
                        this.showCancelSplash(true, "Send Cancel #" + cancelOrderNo + "...");
                        this.pinMessage = AppSession.checkPinCode();
                        if (AppSession.isPinVerified) {
                            this.resultText = AppSession.tfexServerApi
                                    .cancelOrder(cancelOrderNo,
                                            AppSession.currentAccount,
                                            cancelOrderKey,
                                            AppSession.brokerCode,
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
                            if (cancelPendingFlag.equals("Y")) {
                                if (newDataSet.containsRecord("Results") && (newDataSet.getRecord("Results").getCells().size() > 0)) {
                                    // Any code of 0 or more counts as a successful cancel;
                                    // negative codes show the server message.
                                    if (ValueFormatter.toLong(newDataSet.getRecord("Results").getCell(0).lookup("code").toString()) > -1L) {
                                        postStatus("Cancel Order #" + cancelOrderNo + " successful.");
                                    } else {
                                        postStatus(newDataSet.getRecord("Results").getCell(0).lookup("message").toString());
                                    }
                                } else {
                                    postStatus("Unknow error");
                                }
                            } else {
                                if (newDataSet.containsRecord("Results") && (newDataSet.getRecord("Results").getCells().size() > 0)) {
                                    if (ValueFormatter.toLong(newDataSet.getRecord("Results").getCell(0).lookup("code").toString()) > -1L) {
                                        postStatus("Cancel Order #" + cancelOrderNo + " successful.");
                                    } else {
                                        postStatus(newDataSet.getRecord("Results").getCell(0).lookup("message").toString());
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
                            if (newDataSet.containsRecord("Results") && (newDataSet.getRecord("Results").getCells().size() > 0)) {
                                if (ValueFormatter.toLong(newDataSet.getRecord("Results").getCell(0).lookup("code").toString()) > -1L) {
                                    postStatus("Cancel Order #" + cancelOrderNo + " successful.");
                                } else {
                                    postStatus(newDataSet.getRecord("Results").getCell(0).lookup("message").toString());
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
                        AppSession.tfexServerApi
                                .getDealInfo(dealInfoOrderNo,
                                        1,
                                        50,
                                        0,
                                        dealInfoOrderType,
                                        dealInfoSendDate);

                AppSession.logDebug("ViewDealInfoTFEX = " + returnString);
                AppSession.logDebug("ViewDealInfoTFEX._orderNoDealInfo = " + dealInfoOrderNo);
                AppSession.logDebug("ViewDealInfoTFEX._ordType = " + dealInfoOrderType);
                AppSession.logDebug("ViewDealInfoTFEX._sendDateDealInfo = " + dealInfoSendDate);

                if ((returnString != null) && !returnString.equals("")) {
                    // The shared execution DataSet is created once, then cleared before each parse
                    // so deals from an earlier order are not kept.
                    if (executionOrderData == null) {
                        executionOrderData = new DataSet();
                    } else {
                        executionOrderData.clearRecords();
                    }
                    DataSetParser.parseDataSet(returnString, executionOrderData);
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
                    executionOrderData.clearRecords();
                }

                // Both deal views are redrawn even when loading failed.
                invalidateRect(dealChart.bounds);
                invalidateRect(dealTable.getBounds());
            } catch (Exception e1) {
                AppSession.logError("ViewDealsTFEXListener.doWorkCompleted", e1);
            }
        }
    }
}
