package sti.i2trade.android.viewEx;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;
import app.trade.command.StatusConverter;
import app.data.DataSet;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.graph.VolumeProfileView;
import app.message.Message;
import java.util.ArrayList;
import java.util.List;

public class CustomerDataView implements ChartListener {
    int accountType;
    private double cashBalance = 0.0;
    private double adjustment = 0.0;
    private double totalNetSettle = 0.0;
    private double cashBalance2 = 0.0;
    private double exposure = 0.0;
    private double riskRatio = 0.0;
    private double fScore = 0.0;
    private double cautionLevel = 0.0;

    private ControlPanel chartOverlay = null;
    private ControlPanel detailView = null;
    private ChartView accountTable = null;

    private ChartView cashBalanceTable = null;
    private ChartView balanceGrid = null;
    private TableView cashBalanceTableView = null;

    private TableView columnSet = null;
    private TableView netSettleColumn = null;
    private TableView confirmGrid = null;

    private ChartView mainSelector = null;

    private TableView creditGrid = null;

    private ChartView detailTable = null;
    private TableView betaReport = null;
    private ChartView betaSumTable = null;

    private TableView riskGrid = null;
    private ChartView riskCondSelector = null;

    private ControlPanel confirmPanel = null;
    private ControlPanel autoTradeView = null;

    private ControlPanel riskPanel = null;

    private VolumeProfileView holdingChartTab = null;
    private VolumeProfileView futuresSection = null;

    private ChartView equityPanel = null;
    private ChartView depositInfo = null;

    private TableView portfolioRows = null;
    private TableView positionTable = null;

    private ControlPanel costPanel = null;

    String profitLossLabel = "Profit/Loss";
    String riskLabel = "Risk Management";

    private DataSet infoChart = null;


    Rect clipBounds = null;
    Bitmap pressButtonImage = null;
    Bitmap costIcon = null;


    private DataSet mainChart = null;
    private DataSet customerResponse = null;
    private DataSet equityChart = null;
    private DataSet levelChart = null;
    private DataSet financialGradeResult = null;

    private DataSet betaResult = null;
    private DataSet configData = null;


    double buyAmount = 0.0;
    String level = "";
    String conditionKeyB = "";
    double buyValue = 0.0;
    double sellValue = 0.0;
    double avgVolatility = 0.0;
    double expectedPlRatio = 0.0;
    double levelFactorD = 0.0;
    List<String> autoTradeOrders = null;
    String titleText = "";
    String conditionName = "";
    String footerText = "";
    boolean autoTradeEnabled = false;
    double balance = 0.0;

    private final SaveCallback autoTradeTask = new SaveCallback();
    private BackgroundTask pendingTask = null;
    private final AutoTradeTask autoTradeListener = new AutoTradeTask();

    private MainViewEx mainView;

    private final float density;
    private final float height;
    private final float fontScale;

    /**
     * Children are drawn in order, with later ones painted over earlier ones. chartOverlay is
     * drawn last, so it is always on top. An exception from any child stops the rest of the frame
     * and is only logged.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        try{
            if(AppSession.isTradingEnabled) {
                detailView.draw(canvas, paint);
                accountTable.draw(canvas, paint);

                if (mainSelect.equals("Portfolio")) {
                    {
                        columnSet.draw(canvas, paint);
                        mainSelector.draw(canvas, paint);
                        holdingChartTab.draw(canvas, paint);
                        futuresSection.draw(canvas, paint);

                        balanceGrid.draw(canvas, paint);
                        cashBalanceTable.draw(canvas, paint);
                        cashBalanceTableView.draw(canvas, paint);
                        netSettleColumn.draw(canvas, paint);
                        confirmGrid.draw(canvas, paint);
                    }
                } else {

                    {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.rgb(30, 30, 30));
                        // This fills the strip behind the risk controls before they draw. It spans
                        // 16.9 to 22.4 density units vertically.
                        canvas.drawRect(0.5f, 16.9f * density, 99.5f * fontScale, 22.4f * density, paint);

                        riskGrid.draw(canvas, paint);
                        riskCondSelector.draw(canvas, paint);
                        confirmPanel.draw(canvas, paint);
                        autoTradeView.draw(canvas, paint);
                        riskPanel.draw(canvas, paint);
                    }
                }

            }else{
                costPanel.draw(canvas, paint);
                positionTable.draw(canvas, paint);
                equityPanel.draw(canvas, paint);
                depositInfo.draw(canvas, paint);
                portfolioRows.draw(canvas, paint);
            }

            chartOverlay.draw(canvas, paint);

        }catch(Exception ex){
            AppSession.logError("OnRepaint",ex);
        }
    }

    private String mainSelect;
    private String subSelect;
    private String lastMainTab;
    List<String> levelNames;



    @Override
    public void onMessage(String message, int messageType, String value) {
        try{

            switch (messageType){
                case 7: {
                    switchMarket();
                    return;
                }
                case 4:{
                    // Only an "OK" answer starts the send. Setting titleText to "NW" makes
                    // AutoTradeTask call the send API rather than the check API.
                    if (message.equals("OK")) {
                        titleText = "NW";
                        pendingTask = new BackgroundTask();
                        pendingTask.execute(autoTradeListener, "");
                    }
                    return;
                }

            }

            // The switch on the message text runs only for message types other than 7 and 4.
            switch (message) {
                case "main_select": {
                    mainSelect = value;
                    if(value.equals("Portfolio")) {
                        // An empty profitLossLabel falls back to the literal default, so subSelect
                        // is never left empty here.
                        subSelect = !profitLossLabel.equals("")?profitLossLabel:"Profit/Loss";

                    }else{
                        subSelect = !riskLabel.equals("") ? riskLabel : "Risk Management";
                        // Access is recorded only when the tab actually changes from lastMainTab,
                        // so choosing the same tab again is not counted twice.
                        if(!value.equals("") && !lastMainTab.equals(value)){
                            if(value.equals("Portfolio Management")) AppSession.saveFunctionAccess("Portfolio_Management");
                        }
                    }
                    // lastMainTab must be updated after the comparison above, or the change check
                    // would always see the new value.
                    lastMainTab = value;
                    reloadReport();
                }
                break;

                case "sub_select": {
                    subSelect = value;
                    // Picking a sub tab resets lastMainTab to "Portfolio", so a later main_select
                    // to another tab counts as a change.
                    lastMainTab = "Portfolio";
                    reloadReport();
                }
                break;

                case "cbLevel": {
                    confirmPanel.getControl("cbLevel").value = value;
                    // The score is recalculated before the report is rebuilt from configData, so
                    // the report uses the new level.
                    calculateScore();
                    updateEquityRiskReport(configData);
                    invalidateView();
                }
                break;
                case "tbStartedEquity":{
                    // The typed equity is stored in formatted form, so later reads must parse it
                    // back.
                    confirmPanel.getControl("tbStartedEquity").value = ValueFormatter.formatAmount(value, true);
                    calculateScore();
                    invalidateView();
                }
                break;

                case "cbRiskCond":{
                    riskPanel.getControl("cbRiskCond").value = value;
                    invalidateView();
                }
                break;
                case "cbRiskCondVal":{
                    riskPanel.getControl("cbRiskCondVal").value = value;
                    invalidateView();
                }
                break;
            }

        }catch(Exception ex) {
            AppSession.logError("ReceiveSymbol", ex);
        }
    }

    /**
     * Tab choices are saved before any view is released, because the column check below needs
     * columnSet to still exist.
     */
    @Override
    public void clear() {
        try{
            SharedPreferences.Editor editor = AppSession.prefs.edit();
            editor.putString("tab_main_select", mainSelect);
            editor.putString("tab_sub_select",subSelect);
            // Only the first visible column is stored, in the priority real, then netsettle, then
            // f_score. If none of them is visible, the stored key keeps its old value.
            if(columnSet.isColumnVisible("real")) editor.putString("tab_pl_last_col_","real");
            else if(columnSet.isColumnVisible("netsettle")) editor.putString("tab_pl_last_col_","netsettle");
            else if(columnSet.isColumnVisible("f_score")) editor.putString("tab_pl_last_col_","f_score");
            // apply() writes asynchronously, so teardown continues without waiting for disk.
            editor.apply();

            // Tables use release() or destroy(), panels use dispose() and datasets use
            // clearRecords(). Each reference is nulled afterwards, so a repeated call skips the
            // guarded blocks.
            accountTable.release();
            accountTable = null;
            columnSet.destroy();
            columnSet = null;
            if(netSettleColumn != null){
                netSettleColumn.destroy();
                netSettleColumn = null;
            }
            if(confirmGrid != null){
                confirmGrid.destroy();
                confirmGrid = null;
            }
            if(creditGrid != null){
                creditGrid.destroy();
                creditGrid = null;
            }
            if(betaReport != null){
                betaReport.destroy();
                betaReport = null;
            }
            if(betaSumTable != null){
                betaSumTable.release();
                betaSumTable = null;
            }
            if(mainSelector != null){
                mainSelector.release();
                mainSelector = null;
            }

            if(detailTable != null){
                detailTable.release();
                detailTable = null;
            }
            if(equityPanel != null){
                equityPanel.release();
                equityPanel = null;
            }
            if(riskGrid != null){
                riskGrid.destroy();
                riskGrid = null;
            }
            if(riskCondSelector != null){
                riskCondSelector.release();
                riskCondSelector = null;
            }

            chartOverlay.dispose();
            chartOverlay = null;



            if(detailView != null){
                detailView.dispose();
                detailView = null;
            }
            if(costPanel != null){
                costPanel.dispose();
                costPanel = null;
            }
            if(positionTable != null){
                positionTable.destroy();
                positionTable = null;
            }
            if(depositInfo != null){
                depositInfo.release();
                depositInfo = null;
            }
            if(portfolioRows != null){
                portfolioRows.destroy();
                portfolioRows = null;
            }

            if(riskGrid != null){
                riskGrid.destroy();
                riskGrid = null;
            }
            if(riskCondSelector != null){
                riskCondSelector.release();
                riskCondSelector = null;
            }
            if(confirmPanel != null){
                confirmPanel.dispose();
                confirmPanel = null;
            }
            if(autoTradeView != null){
                autoTradeView.dispose();
                autoTradeView = null;
            }
            if(riskPanel != null){
                riskPanel.dispose();
                riskPanel = null;
            }
            if(infoChart != null){
                infoChart.clearRecords();
                infoChart = null;
            }
            if(cashBalanceTable != null){
                cashBalanceTable.release();
                cashBalanceTable = null;
            }

            if(mainChart != null) {
                mainChart.clearRecords();
                mainChart = null;
            }
            if(equityChart!= null) {
                equityChart.clearRecords();
                equityChart = null;
            }
            if(levelChart != null) {
                levelChart.clearRecords();
                levelChart = null;
            }
            if(customerResponse != null) {
                customerResponse.clearRecords();
                customerResponse = null;
            }
            if(financialGradeResult != null) {
                financialGradeResult.clearRecords();
                financialGradeResult = null;
            }
            if(betaResult != null) {
                betaResult.clearRecords();
                betaResult = null;
            }
            // The bitmaps are recycled here, so this object must not be drawn again after clear.
            if(pressButtonImage != null){
                pressButtonImage.recycle();
                pressButtonImage = null;
            }
            if(costIcon!= null){
                costIcon.recycle();
                costIcon = null;
            }
            holdingChartTab = null;
            futuresSection = null;
            pendingTask = null;
            clipBounds = null;
            mainView = null;
        }catch(Exception ex){
            AppSession.logError("OnExit",ex);
        }
    }

    @Override
    public void onTouch(View view, MotionEvent me) {
        try {
            // The trading layout and the other layout forward touches to different children. The
            // touch goes to every child of the current layout, not just the one under the finger.
            if (AppSession.isTradingEnabled) {
                detailView.onTouch(me);
                columnSet.onTouchEvent(me);

                netSettleColumn.onTouchEvent(me);
                confirmGrid.onTouchEvent(me);
                creditGrid.onTouchEvent(me);
                betaReport.onTouchEvent(me);
                // The risk grid takes touches only while riskPanel is not enabled, so the panel
                // and the grid never both react to one gesture.
                if(!riskPanel.enabled) riskGrid.onTouchEvent(me);
                confirmPanel.onTouch(me);
                autoTradeView.onTouch(me);
                riskPanel.onTouch(me);
            } else {
                costPanel.onTouch(me);
                positionTable.onTouchEvent(me);
            }
        }catch(Exception ex) {
            AppSession.logError("onTouch", ex);
        }
    }

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
    }

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {

    }




    private class SaveCallback implements BackgroundWork<Boolean> {
        private String result = "";

        /**
         * Codes are translated only when the code map is enabled. Unknown codes are returned
         * unchanged, and "2" becomes an empty code.
         */
        private String toConditionCode(String code){

            if(AppSession.isCodeMapEnabled){
                switch(code){
                    case "2": code = "";break;
                    case "4": code = "P";break;
                    case "8": code = "N";break;
                    case "9": code = "E";break;
                    case "12": code = "R";break;
                    case "20": code = "S";break;
                    case "21": code = "p";break;
                    case "22": code = "B";break;
                    case "23": code = "r";break;
                }
            }
            return code;
        }

        /**
         * The boolean result is always false. The server reply is handed to doWorkCompleted
         * through the result field instead.
         */
        @Override
        public Boolean doInBackground(Object... parameters) {
            try {
                setLoading(true);

                int itemCount = riskGrid.getRowCount();
                // With no grid rows nothing is sent, and result keeps its previous value.
                if (itemCount > 0) {
                    List<String> items = new ArrayList<>();
                    items.add("rk_level|" + level);
                    // Commas are stripped from the formatted amount, e.g. "1,250,000" is sent as
                    // "1250000".
                    items.add("rk_st_equity|" + ValueFormatter.formatAmount(Double.valueOf(buyAmount),true).replace(",",""));

                    for (int i=0; i<itemCount; i++) {
                        GridRow item = riskGrid.getRow(i);
                        // Only rows whose stock name is empty or "S" are sent.
                        if(item.getState("stock").name.equals("") || item.getState("stock").name.equals("S")){
                            int ttf = ValueFormatter.toInt(item.getState("ttf").label);
                            int condVal = ValueFormatter.toInt(item.getState("condition").name);
                            // The default code is "S". Outside trading mode, a row whose ttf label
                            // is "long" (any case) is sent as "L".
                            String symbolCode = "S";
                            if(AppSession.isTradingEnabled) {
                                symbolCode = toConditionCode(item.getState("stock").name);
                            }else{
                                if(item.getState("ttf").label.toLowerCase().equals("long"))symbolCode = "L";
                            }
                            String conditionKey = StatusConverter.labelToCode(item.getState("condition").label);
                            // A PCHG condition whose value equals levelFactorD is left out. Every
                            // other condition is always sent.
                            if(!conditionKey.equals("PCHG") || condVal != levelFactorD){
                                // Item format:
                                // item|stockLabel|symbolCode|ttf|conditionKey|condValue.
                                items.add("item|" + item.getState("stock").label + "|" + symbolCode + "|" + ttf + "|" + conditionKey + "|" + condVal);
                            }
                        }
                    }

                    result = AppSession.loginServerApi.viewCustomerRiskManagementSaveValue(AppSession.currentAccount,items);
                }
            } catch (Exception ex) {
                AppSession.logError("doWork", ex);
            }
            return false;
        }

        @Override
        public void doWorkCompleted(Boolean result) {
            try {


                // The reply is pipe separated. A first field of "ok" means success; otherwise the
                // second field holds the message.
                String[] arrayResult = this.result.split("\\|");
                if (arrayResult[0].equals("ok")) {
                    if (autoTradeEnabled)mainView.showAlertAsync("Save Config", "Successfully.");
                    // The confirmed level is kept only after a successful save.
                    conditionKeyB = confirmPanel.getControl("cbLevel").value;
                    int itemCount = riskGrid.getRowCount();
                    for (int i = 0; i < itemCount; i++) {
                        GridRow item = riskGrid.getRow(i);
                        String condType = StatusConverter.labelToCode(item.getState("condition").label);
                        int condValue = ValueFormatter.toInt(item.getState("condition").name);
                        double stopPrice = ValueFormatter.toDouble(item.getState("stop_price").label);

                        // Grid row i is written back to record i of view_projected_pl, so grid
                        // rows and records must stay in the same order.
                        configData.getRecord("view_projected_pl").at(i).put("cond_type",condType);
                        configData.getRecord("view_projected_pl").at(i).put("cond_value",condValue);
                        configData.getRecord("view_projected_pl").at(i).put("stop_price",stopPrice);
                    }
                }else mainView.showAlertAsync("Save Config", "Fail, " + arrayResult[1]);
            } catch (Exception ex) {
                AppSession.logError("doWorkCompleted", ex);
            }finally {
                setLoading(false);
            }
        }
    }


    /**
     * Fetches a stop price for conditionName and footerText, then applies it to the matching grid
     * row.
     */
    private class ConditionCallback implements BackgroundWork<Boolean> {
        private String result = "";

        @Override
        public Boolean doInBackground(Object... parameters) {
            try {
                setLoading(true);
                result = AppSession.loginServerApi.getStockIndicator(conditionName,footerText,accountType);
            } catch (Exception ex) {
                AppSession.logError("doWork", ex);
            }
            return false;
        }

        @Override
        public void doWorkCompleted(Boolean result) {
            try {

                if (!this.result.equals("")) {
                    String[] arrayResult = this.result.split("\\|");
                    // The reply must have exactly four fields:
                    // stock|conditionCode|conditionValue|stopPrice. Any other shape is ignored
                    // without an alert.
                    if(arrayResult.length==4){
                        for(int i=0;i<riskGrid.getRowCount();i++) {
                            GridRow item = riskGrid.getRow(i);

                            // A row matches only if the stock label, the condition code and the
                            // condition value all match. Only the first match is updated.
                            if(item.getState("stock").label.equals(arrayResult[0].trim()) && StatusConverter.labelToCode(item.getState("condition").label).equals(arrayResult[1]) && item.getState("condition").name.equals(arrayResult[2])){
                                double stopPrice = ValueFormatter.toDouble(arrayResult[3]);
                                if(stopPrice > 0) {
                                    // The price is rounded to the symbol's tick before display,
                                    // and the row P/L and summary are recomputed from it.
                                    item.getState("stop_price").label = ValueFormatter.formatNumber(AppSession.roundPriceToTick(item.getState("stock").label,stopPrice));
                                    calcProfitLoss(item);
                                    setSummaryRiskTab();
                                    invalidateView();
                                }else mainView.showAlertAsync("", "Stop price is empty!!!");
                                break;
                            }
                        }
                    }
                } else mainView.showAlertAsync("", "Result is empty!!!");

            } catch (Exception ex) {
                AppSession.logError("doWorkCompleted", ex);
            }finally {
                setLoading(false);
            }
        }
    }
    /**
     * titleText picks the call: "CH" checks for existing conditions, "NW" sends the orders. Any
     * other value makes no call.
     */
    private class AutoTradeTask implements BackgroundWork<Boolean> {
        private String result = "";

        @Override
        public Boolean doInBackground(Object... parameters) {
            try {
                setLoading(true);
                // result is reset so a failed call is not mistaken for the previous reply.
                result = "";
                if (titleText.equals("CH")) {
                    result = AppSession.orderServerApi.checkExitsCondAutoRisk(AppSession.currentAccount, autoTradeOrders);
                } else if (titleText.equals("NW")) {
                    result = AppSession.orderServerApi.sendAutoTradeRiskManagement(AppSession.loginUserId, AppSession.currentAccount, autoTradeOrders);
                }
            } catch (Exception ex) {
                AppSession.logError("SendAutoTradeRiskListener.doWork", ex);
            }

            return false;
        }

        @Override
        public void doWorkCompleted(Boolean result) {
            try {
                if (titleText.equals("CH")) {
                    // An "ok" check asks for confirmation. Any other non-empty reply lists the
                    // conflicting orders in the confirmation prompt.
                    if (this.result.equals("ok"))mainView.showConfirmDialogAsync("ยืนยันการส่งสั่งหรือไม่?");
                    else {
                        if (!this.result.equals("")) {
                            mainView.showConfirmDialogAsync("ตรวจพบคำสั่งที่ซ้ำซ้อนและต้องทำการยกเลิก ได้แก่ \n" +this.result+"\n"
                                    + "ต้องการดำเนิกการต่อหรือไม่?");
                        } else mainView.showAlertAsync("", "Result is empty!!!");
                    }
                }else if (titleText.equals("NW")) {
                    // Pipe separators in the send reply are shown as separate lines.
                    mainView.showAlertAsync("",this.result.replace("|","\n"));
                }
                // titleText is cleared after each run, so the next run must set it again.
                titleText = "";
            } catch (Exception ex) {
                AppSession.logError("SendAutoTradeRiskListener.doWorkCompleted", ex);
            }finally {
                setLoading(false);
                // The auto trade button is re-selected even when the call or the dialogs fail.
                autoTradeView.getControl("btnRiskAutoTrade").selected = true;
            }
        }
    }

    /**
     * Holds one order line for confirmation: quantity and prices, with commission plus VAT kept
     * apart from the net amount.
     */
    public static class ConfirmRow {
        public String symbol;
        public String name;
        public String currency;
        public long quantity;
        public double price;
        public double amount;
        public double commVat;
        public double netAmount;
    }
    private static class Point {
        public double x, y;
        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
