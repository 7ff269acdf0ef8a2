package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.chart.ControlPanel;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.auth.AppSession;
import app.auth.ChartListener;
import app.chart.ChartView;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderEntryView implements ChartListener {

    private static class OrderParam
    {
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String  account = "";
        public long volume = 0;
        public long icebergVolume = 0;
        public int decimals = 0;
        public String account2 = "";
        public double stopPrice = 0.0;
        public boolean isMarket = false;
        public String priceType = "";
        public String position = "";
        public String activityTime = "";
        public String expiry = "";
        public String channel = "";
        public String remark = "";
    }

    private final MainViewEx mainView;

    private boolean initialized = false;
    private OrderBook.Order series = null;
    private QuoteBook.Quote altQuote = null;
    private ChartView averageTable = null;
    private ChartView askTable = null;
    private ChartView dataPanel = null;
    private TableView bidAskPanel = null;
    private ControlPanel buttonPanel = null;
    private ControlPanel tfexPanel = null;
    private ControlPanel dealsView = null;
    private ControlPanel equityStatusView = null;
    private ControlPanel closeListener2 = null;
    private ControlPanel mmPanel = null;
    private ControlPanel actionPanel = null;
    private TableView alertRequest = null;
    private ChartView bidView = null;
    private TableView askRequest = null;
    private ControlPanel derivativesPanel = null;
    private TableView depthRequest = null;
    private boolean historyOpen = false;

    private OrderParam orderRequest = new OrderParam();

    private String offlineFlag = "N";
    private String  dealCode = "";
    private long dealNo;
    private String orderKey;
    private int displayMode;
    private String lastOrderRef = "";

    private DataSet accountPanel2 = null;
    final float defaultHeight;
    private double equity;
    private double availableCash;
    private final float cellWidth;
    private final float baseHeight;
    private final float bottomPadding;

    private final EquityLoader equityTask ;
    private final ViewOrderTask openCloseListener;
    private final ViewOrderTfexTask closeListener;

    private void refreshView()
    {
        mainView.postInvalidate();
    }

    private boolean cancelPending;
    private DataSet buyOrder;
    private DataSet itdsdData;
    private int creditType;
    private double bidPrice;
    private double askPrice;

    private final WarningBoxTask warningTask;
    private final ViewDealsTask dealInfoTask;
    private final DealInfoTfexTask dealInfoTfexTask;

    private String   customerCode;
    private long editOrderNumber;
    private String accountText;
    private String currentSymbol;
    private DataSet depthHolder;

    private final EditHistoryTask historyTask;

    private void loadDealInfo()
    {
        try
        {
            // selectedRow is -1 when no row is chosen, and then nothing is read or started.
            if (alertRequest.selectedRow > -1)
            {
                dealCode = alertRequest.getRow(alertRequest.selectedRow).getCell("send_date").text;
                // The send date, order number and offline flag are stored in fields before the
                // task starts because the background task reads them from there.
                dealNo = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getCell("order_number").text);
                offlineFlag = alertRequest.getRow(alertRequest.selectedRow).getCell("offline").text;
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
                String result = AppSession.isTfexAccount ?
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
                            if (buyOrder.getRecord("CUSTOMER_CREDIT").containsRecord("buy_credit_limit")) {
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
                dealCode = askRequest.getRow(askRequest.selectedRow).getCell("send_date").text;
                dealNo = ValueFormatter.toLong(askRequest.getRow(askRequest.selectedRow).getCell("order_number").text);
                // Unlike the equity path, the order type is kept here in place of the offline flag
                // for the derivatives task.
                orderKey = askRequest.getRow(askRequest.selectedRow).getCell("ordType").text;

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
                accountText = alertRequest.getRow(alertRequest.selectedRow).getCell("send_date").text;
                editOrderNumber = ValueFormatter.toLong(alertRequest.getRow(alertRequest.selectedRow).getCell("order_number").text);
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
                        actionPanel.getControl("history").color = 0XFFFFFFFF;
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
                        if (dealsView.getControl("ttf").checked)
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
                            if (dealsView.getControl("dep").selected && dealsView.getControl("dep").checked) {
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
            if (series.amount > 0 && series.quantity > 0)
            {
                if (priceEx < series.amount || priceEx > series.quantity) {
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

            if (series.amount > 0 && series.quantity > 0)
            {
                if (priceEx < series.amount || priceEx > series.quantity) {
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
                    setNewSymbol(alertRequest.getRow(rowIndex).getCell("stock").text.trim());
                }
            }
            else {
                askRequest.selectRow(rowIndex);
                invalidateRect(askRequest.getBounds());
                setNewSymbol(askRequest.getRow(rowIndex).getCell("series").text.trim());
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
            actionPanel.getControl("history").color = color;
            actionPanel.getControl("edit").color = color;
            actionPanel.getControl("dealinfo").color = color;
            actionPanel.getControl("cancel").color = color;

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

}
