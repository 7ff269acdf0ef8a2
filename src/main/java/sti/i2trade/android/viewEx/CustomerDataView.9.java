package sti.i2trade.android.viewEx;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

/**
 * Listens for chart events and fetches customer account data in the background, keeping one
 * reusable DataSet per report and filling its table once the fetch completes.
 */
public class CustomerDataView implements ChartListener {

    private static class Point {
        public double x;
        public double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class ConfirmRow {
        public String symbol;
        public String currency;
        public String name;
        public long quantity;
        public double price;
        public double amount;
        public double commVat;
        public double netAmount;
    }

    private final float height;
    private MainViewEx mainView;

    private String mainSelect;
    private String subSelect;

    private double cashBalance = 0;
    private double totalNetSettle = 0;
    private double exposure = 0;
    private double riskRatio = 0;
    private double fScore = 0;
    private ControlPanel detailView = null;

    private ChartView accountTable = null;
    private TableView cashBalanceTableView = null;
    private TableView columnSet = null;
    private TableView netSettleColumn = null;
    private TableView confirmGrid = null;
    /**
     * Set when the customer summary must be fetched again on the next refresh. It is cleared only
     * after the grid has been updated, so a refresh that returns FALSE keeps it set and fetches
     * the summary again next time.
     */
    private boolean pendingResult = false;

    private final BcMessageCallback bcMessageHandler = new BcMessageCallback();
    private DataSet mainChart = null;
    private DataSet customerResponse = null;

    private int pageIndex = 0;
    private String accountNo = "";
    private DataSet equityChart = null;
    private DataSet levelChart = null;
    private DataSet holdingResult = null;
    private DataSet creditData = null;
    private DataSet confirmData = null;
    private DataSet financialGradeResult = null;
    private DataSet betaResult = null;
    private DataSet configData = null;
    String conditionKeyB = "";

    double betaWeightedRisk;
    double buyValue = 0;
    double avgVolatility = 0;
    double balance = 0;

    private BackgroundTask pendingTask = null;

    /**
     * Does the network fetch in doInBackground and the table updates in doWorkCompleted.
     * doWorkCompleted runs only its update branch when doInBackground returned TRUE.
     */
    private class RefreshCallback implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                setLoading(true);

                // The account summary is fetched only on request, on top of the sub-page report
                // below.
                if (pendingResult) {
                    String result = AppSession.accountServerApi.viewCustomersInfo(AppSession.currentAccount);

                    AppSession.logDebug("result = " + result);

                    // A null or empty reply leaves the previous equityChart contents untouched.
                    if (result != null && !result.equals("")) {
                        // DataSets are created once and then cleared and refilled, so views
                        // holding a reference keep the same object.
                        if (equityChart == null)
                            equityChart = new DataSet();
                        else
                            equityChart.clearRecords();

                        DataSetParser.parseDataSet(result, equityChart);
                    }
                }

                // Switching on a null subSelect throws a NullPointerException. The catch below
                // logs it, and the refresh returns FALSE.
                String subPage = subSelect;
                int selectSub = -1;
                // These indexes apply only to this method. doWorkCompleted numbers the same labels
                // differently: "Total Realized" is 3 here and 2 there, and "Risk Management" is 7
                // here and 4 there. Change each mapping only together with its own switch. An
                // unknown label stays at -1, so nothing is fetched and FALSE is returned.
                switch (subPage)
                {
                    case "Profit/Loss":
                        selectSub = 0;
                        break;
                    case "Holding Chart":
                        selectSub = 1;
                        break;
                    case "Credit Balance":
                        selectSub = 2;
                        break;
                    case "Total Realized":
                        selectSub = 3;
                        break;
                    case "Confirm Summary":
                        selectSub = 4;
                        break;
                    case "Financial Grade":
                        selectSub = 5;
                        break;
                    case "Beta Analysis":
                        selectSub = 6;
                        break;
                    case "Risk Management":
                        selectSub = 7;
                        break;
                }
                switch (selectSub)
                {
                    case 0:
                        //set profit/loss parameter
                        String parameter = "";
                        // The empty parameter string is passed as is to the report call.
                        String statement = AppSession.accountServerApi.viewCustomerMainSummaryReport(AppSession.currentAccount, parameter);
                        if (statement != null && !statement.equals(""))
                        {
                            if (levelChart == null)
                                levelChart = new DataSet();
                            else
                                levelChart.clearRecords();

                            DataSetParser.parseDataSet(statement, levelChart);
                            // TRUE is returned only after a non-empty reply has been parsed. An
                            // empty reply falls through to FALSE, and the view then skips its
                            // update.
                            return Boolean.TRUE;
                        }
                        break;
                    case 1:
                        parameter = "";
                        String customerCash = AppSession.accountServerApi.viewCustomerProjectedProfitLoss(AppSession.currentAccount, parameter, 0, 0);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (holdingResult == null)
                                holdingResult = new DataSet();
                            else
                                holdingResult.clearRecords();

                            DataSetParser.parseDataSet(customerCash, holdingResult);
                            return Boolean.TRUE;
                        }
                        break;
                    case 2:
                        // "Credit Balance" fetches nothing, yet it reports success so the view is
                        // redrawn.
                        return Boolean.TRUE;
                    case 3:
                        parameter = "";
                        customerCash = AppSession.accountServerApi.viewCustomerRealizeProfitLoss(AppSession.currentAccount, parameter, 0, 0);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (creditData == null)
                                creditData = new DataSet();
                            else
                                creditData.clearRecords();

                            DataSetParser.parseDataSet(customerCash, creditData);
                            return Boolean.TRUE;
                        }
                        break;
                    case 4:
                        parameter = "";
                        // pageIndex chooses which page of confirmations is requested.
                        customerCash = AppSession.accountServerApi.viewCustomerConfirmSummary(AppSession.currentAccount, pageIndex, parameter, 0, 0);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (confirmData == null)
                                confirmData = new DataSet();
                            else
                                confirmData.clearRecords();

                            DataSetParser.parseDataSet(customerCash, confirmData);
                            return Boolean.TRUE;
                        }
                        break;
                    // The financial grade and beta results are fetched here, but doWorkCompleted
                    // has no case for them, so the view is only invalidated.
                    case 5:
                        customerCash = AppSession.logoutServerApi.viewCustomerFscoreAnalysis(AppSession.currentAccount);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (financialGradeResult == null)
                                financialGradeResult = new DataSet();
                            else
                                financialGradeResult.clearRecords();

                            DataSetParser.parseDataSet(customerCash, financialGradeResult);
                            return Boolean.TRUE;
                        }
                        break;
                    case 6:
                        customerCash = AppSession.logoutServerApi.viewCustomerBetaAnalysis(AppSession.currentAccount);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (betaResult == null)
                                betaResult = new DataSet();
                            else
                                betaResult.clearRecords();

                            DataSetParser.parseDataSet(customerCash, betaResult);
                            return Boolean.TRUE;
                        }
                        break;
                    case 7:
                        // Unlike the other reports, this one is keyed by the login user and the
                        // account type as well as the account.
                        customerCash = AppSession.logoutServerApi.viewCustomerRiskManagement(AppSession.loginUserId, AppSession.currentAccount, AppSession.currentAccountType);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (configData == null)
                                configData = new DataSet();
                            else
                                configData.clearRecords();

                            DataSetParser.parseDataSet(customerCash, configData);
                            return Boolean.TRUE;
                        }
                        break;
                }
            } catch (Exception ex) {
                AppSession.logError("ViewPortfolioListener.doWork", ex);
            }
            // Reached after an exception, an empty reply, or an unknown sub-page.
            return Boolean.FALSE;
        }

        @Override
        public void doWorkCompleted(Boolean result) {
            try {
                // When the fetch failed, only the loading state is cleared and no table is
                // touched.
                if (Boolean.parseBoolean(result.toString())) {
                    // pendingResult is cleared only after the grid has been filled, so a failure
                    // inside updateCustomerDataToGrid leaves it set for the next refresh.
                    if (pendingResult) {
                        updateCustomerDataToGrid();
                        pendingResult = false;
                    }

                    String subPage = subSelect;
                    int selectSub = -1;
                    // This numbering differs from the one in doInBackground and is used only by
                    // this switch. Labels not listed here still reach invalidateView.
                    switch (subPage)
                    {
                        case "Profit/Loss":
                            selectSub = 0;
                            break;
                        case "Holding Chart":
                            selectSub = 1;
                            break;
                        case "Total Realized":
                            selectSub = 2;
                            break;
                        case "Confirm Summary":
                            selectSub = 3;
                            break;
                        case "Risk Management":
                            selectSub = 4;
                            break;
                    }
                    switch (selectSub)
                    {
                        case 0:
                            if (levelChart != null && levelChart.containsRecord("view_projected_pl"))
                            {
                                // The row count must be set before updateReport3 fills the rows.
                                columnSet.setRowCount(levelChart.getRecord("view_projected_pl").getRows().size() );
                                updateReport3();
                                updateTotals();
                                // Records are cleared after rendering, so the next fetch always
                                // starts from an empty set.
                                levelChart.clearRecords();
                            }
                            break;
                        case 1:
                            updateVolumeChart(holdingResult);
                            holdingResult.clearRecords();
                            break;
                        case 2:
                            if (creditData != null && creditData.containsRecord("view_realize_pl"))
                            {
                                netSettleColumn.setRowCount(creditData.getRecord("view_realize_pl").getRows().size());
                                int index = 0;
                                // Each realized row is written to the grid row at the same
                                // position, starting at 0.
                                for (ValueIndex record : creditData.getRecord("view_realize_pl").getRows())
                                {
                                    updateReport4(record, index);
                                    index++;
                                }
                                creditData.clearRecords();
                            }
                            break;
                        case 3:
                            if (confirmData != null && confirmData.containsRecord("view_customer_confirm"))
                            {
                                int row = confirmData.getRecord("view_customer_confirm").getRows().size();
                                // Five extra grid rows are added only when there is data. For
                                // example, 10 confirmations give 15 grid rows, and 0 confirmations
                                // give 0 rows.
                                if (row > 0)
                                    row += 5;

                                confirmGrid.setRowCount(row);
                                updateConfirmByStock();
                                confirmData.clearRecords();
                            }
                            break;
                        case 4:
                            reportRisk();
                            break;
                    }

                    invalidateView();
                }

                // This runs only when no exception was thrown above.
                setLoading(false);
            } catch (Exception ex) {
                AppSession.logError("ViewPortfolioListener.doWorkCompleted", ex);
            }
        }
    }

    /**
     * Fetches the switch-account information into customerResponse and fills the TFEX grid from
     * it.
     */
    private class BcMessageCallback implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                // A null or empty reply returns false, so customerResponse keeps its previous
                // records and the grid is not updated.
                String result = AppSession.secondFactorState.getSwitchAccountInfo(AppSession.currentAccount);
                if (result != null && !result.equals("")) {
                    if (customerResponse == null)
                        customerResponse = new DataSet();
                    else
                        customerResponse.clearRecords();

                    DataSetParser.parseDataSet(result, customerResponse);
                    return true;
                }
            } catch (Exception ex) {
                AppSession.logError("ViewCustomerTFEXListener.doWork", ex);
            }
            return false;
        }

        @Override
        public void doWorkCompleted(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {

                    updateCustomerDataToGridTfex();
                    // Cleared after the grid update, so stale records are never shown again.
                    customerResponse.clearRecords();

                    invalidateView();
                }
            } catch (Exception ex) {
                AppSession.logError("ViewCustomerTFEXListener.doWorkCompleted", ex);
            }
            // Unlike RefreshCallback, loading is cleared even when an exception was logged.
            setLoading(false);
        }
    }
}
