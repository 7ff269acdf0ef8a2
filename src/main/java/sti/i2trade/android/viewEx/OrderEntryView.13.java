package sti.i2trade.android.viewEx;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import app.chart.ControlPanel;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.auth.AppSession;
import app.auth.ChartListener;
import app.data.DataSet;
import app.chart.ChartView;
import app.chart.TableView;
import app.chart.ClickListener;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.format.DataSetParser;
import app.format.ValueFormatter;
import app.trade.command.OrderDetail;
import app.trade.command.AutoTradeMmCommand;
import app.trade.command.CommandPadder;
import java.util.List;

public class OrderEntryView implements ChartListener {
  private boolean initialized = false;

  // ui control handle
  private OrderBook.Order series = null;
  private QuoteBook.Quote altQuote = null;
  private ChartView averageTable = null;
  private ChartView askTable = null;
  private ChartView dataPanel = null;
  private TableView bidAskPanel = null;
  private ControlPanel barPanel = null;
  private ControlPanel buttonPanel = null;
  private ControlPanel tfexPanel = null;
  private ControlPanel dealsView = null;
  private ControlPanel equityStatusView = null;
  private ControlPanel closeListener2 = null;
  private ControlPanel actionPanel = null;
  private TableView alertRequest = null;

  // panel & handle

  private ChartView bidView = null;
  private ChartView askView = null;

  private TableView bidRequest = null;
  private TableView askRequest = null;
  private DataSet stockInfo = null;

  // event sync

  private BackgroundTask chartRequest = null;
  private boolean autoRefresh = true;
  private boolean canSend = false;

  private final float cellWidth;
  private final float bottomPadding;
  private final MainViewEx mainView;

  Bitmap bitmapOne = null;
  Bitmap bitmapDown = null;
  Bitmap bitmapFlat = null;

  // request info

  private static class OrderParam {
    public String symbol = "";
    public String side = "";
    public String price = "";
    public String account = "";
    public long volume = 0;
    public long icebergVolume = 0;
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

  private static class OrderRecord {
    public long orderNumber;
    public long dealTime;
    public long volume;
    public long matchedVolume;
    public String stock = "";
    public String side = "";
    public String price = "";
    public String auxiliary = "";
    public String status = "";
    public String dealAccount = "";
    public String dealBranch = "";
    public String quote = "";
    public String dealText = "";
    public String approval = "";
    public Boolean approved = Boolean.FALSE;
    public String position = "";
    public String condition = "";
    public String remark = "";
  }

  private OrderParam orderRequest = new OrderParam();
  private List<String> accountNames;
  private List<String> fieldNames;
  private List<String> depositTypes;
  private String lastMessage = "";
  private String equityFlag = "N";
  private String offlineFlag = "N";
  private String dealCode = "";
  private long dealNo;
  private String orderKey;

  private String lastOrderRef = "";
  private DataSet accountPanel2 = null;
  private double askPrice;
  private final ClickListener askListener;
  private double bidPrice;
  private double equity;
  private final EquityLoader equityTask;
  private DataSet dataResponse = null;
  private final ViewOrderTask openCloseListener;
  private DataSet itdsdData = null;
  private final SendTfexTask cancelListener;
  private final SendCallbackTask sendCallback;
  private final WarningBoxTask warningTask;
  private long editOrderNumber;
  private String currentSymbol;
  private final ViewDealsTask dealInfoTask;
  private String customerCode;
  private List<String> columnNames;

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
          if (AppSession.useNewServer) {
            response = AppSession.accountServerApi.verifyOrder(orderRequest.symbol, orderRequest.side, orderRequest.volume, orderRequest.price, orderRequest.icebergVolume, orderRequest.account2);
          }
          else {
            response = AppSession.accountServerApi.verifyOrderBasic(orderRequest.symbol, orderRequest.side, orderRequest.volume, orderRequest.price, AppSession.currentAccount);
          }
        }
        else if (_sendType.equals("S")) {
          setSendingState(true, "Sending ...");
          // The PIN check runs before every send. If it fails, no order is sent, and the message
          // it returned is shown when the task completes.
          pinCode = AppSession.checkPinCode();
          if (AppSession.isPinVerified) {
            response = AppSession.accountServerApi.sendOrder(orderRequest.symbol, orderRequest.side, orderRequest.volume, orderRequest.price, orderRequest.icebergVolume, orderRequest.account2,orderRequest.decimals,orderRequest.account);
            AppSession.saveFunctionAccessLog(getBuyTypeTag());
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
    public void doWorkCompleted(String _sendType) {
      StringBuilder orderInfo;
      DataSet orderResult;
      String statusMessage;
      int verifyResult;
      long orderNo;
      try {
        if (!success) {
          postStatus("Fail::" + response);
          return;
        }
        else {
          if (_sendType.equals("V")) {
            orderResult = new DataSet();
            DataSetParser.parseDataSet(response, orderResult);
            // A verify response without a "verify_result" record, or with an empty one, shows
            // nothing and leaves the form as it is.
            if ((orderResult.containsRecord("verify_result")) && (orderResult.getRecord("verify_result").getItems().size() > 0)) {
              verifyResult = ValueFormatter.toInt(orderResult.getRecord("verify_result").get(0).getValue("result_code"));
              statusMessage = orderResult.getRecord("verify_result").get(0).getValue("result_message").toString();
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
                  if ((orderResult.containsRecord("Results")) && (orderResult.getRecord("Results").getItems().size() > 0)) {
                    orderNo = ValueFormatter.toLong(orderResult.getRecord("Results").get(0).getValue("code"));
                    statusMessage = orderResult.getRecord("Results").get(0).getValue("message").toString();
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
                      if (AppSession.useNewServer) {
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
                    else postStatus("Request fail : \n" + orderResult.getRecord("Results").get(0).getValue("message").toString());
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
      // Clears the sending state after every path that does not return early.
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
          AppSession.saveFunctionAccessLog(getBtTxTag());
        }
        // As in the equity path, this is set even when the PIN check fails.
        success = true;
      }
      catch (Exception ex) { success = false;                                                  response = ex.getMessage(); }
      return result;
    }

    @Override
    public void doWorkCompleted(String result) {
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
              if((orderResult.containsRecord("Results")) && (orderResult.getRecord("Results").getItems().size() > 0)) {
                orderNo = ValueFormatter.toLong(orderResult.getRecord("Results").get(0).getValue("code"));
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
                else postStatus("Request fail : \n" + orderResult.getRecord("Results").get(0).getValue("message").toString());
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
          stockData = AppSession.secondFactorState.seriesByPricePage(series.orderName, series.code, 7);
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
    public void doWorkCompleted(Boolean result) {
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
        String orderFilter = actionPanel.getControl("status").value;
        AppSession.orderFilterType = orderFilter;
        orderFilter = orderFilter.equals("ALL") ? "" : orderFilter;
        // The request asks for rows 0 to 9999 of orders for the current account.
        String xmlString = AppSession.accountServerApi.fetchOrders(AppSession.currentAccount, AppSession.accountTypeCode, 0, AppSession.currentAccount, "", "", "", orderFilter, 0, 9999, 0);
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
    public void doWorkCompleted(Boolean result) {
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
        String orderFilter = actionPanel.getControl("status").value;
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
    public void doWorkCompleted(Boolean result) {
    try {
      if(Boolean.parseBoolean(result.toString())) {
        updateOrdersToControlTfex();
        dataResponse.clearRecords();
      }
      invalidateRect(askRequest.getBounds());
    }
      catch (Exception e) { AppSession.logError("ViewOrderTFEXListener.doWorkCompleted", e); }
  }}

  private class EquityLoader implements BackgroundWork<String> {

    @Override
    public String doInBackground(Object... params) {
      String result = "";
      try {
        // The sending state is shown while equity loads. Only entry accounts make the request; all
        // others parse an empty string.
        setSendingState(true, "Get Equity...");
        if(AppSession.isEntryAccount)
          result = AppSession.orderServerApi.getEquity(AppSession.currentAccount, AppSession.currentAccountType);
      }
      catch (Exception e) {
        AppSession.logError("GeEquityListener.doWork", e);
      }
      return result;
    }

    @Override
    public void doWorkCompleted(String result) {
      try {
        equity = ValueFormatter.toDouble(result);
        AppSession.logDebug("doWorkCompleted = " + equity);
        refreshView();
        setSendingState(false, "");
      }
      catch (Exception e) { AppSession.logError("GeEquityListener.doWorkCompleted", e); }
    }
  }

  private class ViewDealsTask implements BackgroundWork<Boolean> {

    @Override
    public Boolean doInBackground(Object... params) {
      String xmlString;
      try {
        if(AppSession.useNewServer) {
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
    public void doWorkCompleted(Boolean result) {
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
    public void doWorkCompleted(String data) {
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
}
