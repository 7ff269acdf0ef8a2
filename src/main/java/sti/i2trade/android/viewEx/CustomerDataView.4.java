package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRowListener;
import app.chart.TableView;
import app.graph.VolumeProfileView;
import app.trade.command.CommandTask;

public class CustomerDataView implements ChartListener {
    private MainViewEx mainView;
    private TableView columnSet = null;
    private TableView netSettleColumn = null;
    private double totalNetSettle = 0;
    private double exposure = 0;
    private ControlPanel chartOverlay = null;
    private ChartView accountTable = null;
    private ChartView cashBalanceTable = null;
    private ChartView balanceGrid = null;
    private TableView cashBalanceTableView = null;
    private TableView confirmGrid = null;
    private ChartView mainSelector = null;
    private TableView creditGrid = null;
    private ChartView detailTable = null;
    private TableView betaReport = null;
    private ChartView betaSumTable = null;
    private TableView riskTable = null;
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
    Bitmap pressButtonImage = null;
    Bitmap costIcon = null;
    private final float density;
    private final float height;
    private final float fontScale;
    /**
     * A single listener instance is shared by every table, so all of them route their layout
     * changes through invalidateRegion with the table that changed.
     */
    private final GridRowListener layoutListener = table -> invalidateRegion(table);
    double avgVolatility = 0.0;

    boolean autoTradeEnabled = false;
    double balance = 0.0;
    private final SaveCallback autoTradeTask = new SaveCallback();
    private CommandTask pendingTask = null;

    private final AutoTradeTask autoTradeListener = new AutoTradeTask();

    private void initView() {
        // Any exception in this method is only logged. Every field assigned after the failing step
        // stays null, so later code that uses these views cannot assume they exist.
        try {
            chartOverlay = new ControlPanel(fontScale, height);
            // The splash control is created hidden. It exists so it can be shown later without
            // being rebuilt.
            chartOverlay.addControl(5, "splash", "Loading...", 45, 13.5f * density, 12, density);
            chartOverlay.getControl("splash").visible = false;

            // Both bitmaps must be decoded before costPanel is built below, because its image
            // controls take them as arguments.
            pressButtonImage = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.pressbt);
            costIcon = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.unpressbt);

            redrawMenu();

            // ------------- PORTFOLIO TABLE ------------

            columnSet = new TableView("intzaTable", 0.5f, 6.7f, 99, density, fontScale, height, 14, 14, true, true);
            columnSet.addAlignedColumn("stock", "Symbol", 14.0f, -1.5f, Paint.Align.LEFT, Paint.Align.LEFT);
            columnSet.addColumn("type", "Type", 4.0f, -1.5f, Paint.Align.CENTER);
            columnSet.addColumn("ttf", "TTF", 4.0f, -1.5f, Paint.Align.CENTER);
            columnSet.addAlignedColumn("onhand", "OnHand", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("sellable", "Sellable", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("avg", "Avg", 7.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("last", "Last", 7.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("cost", "Cost", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("currvalue", "Current Val", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("pl", "Unreal P/L", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("unrealpct", "%Unreal", 8.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("real", "Real P/L", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addAlignedColumn("netsettle", "NetSettle", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumn("f_score", "F-Score", 10.0f, -1.5f, Paint.Align.CENTER);
                    columnSet.setHeaderColor("real", Color.argb(255, 0, 128, 255));
                    columnSet.setHeaderColor("netsettle", Color.argb(255, 0, 128, 255));
                    columnSet.setHeaderColor("f_score", Color.argb(255, 0, 128, 255));

                    // last P/L column chosen by the user; netsettle falls back to real in simple mode
                    String lastColName = AppSession.prefs.getString("m_pl_last_col_", "real");
                    // In simple mode a saved "netsettle" choice is not honoured and the Real P/L
                    // column is shown instead. In every other case exactly one of real, f_score
                    // and netsettle is made visible. An unknown saved value hides all three.
                    if (!AppSession.simpleMode || !lastColName.equals("netsettle")) {
                        columnSet.setColumnVisible("real", lastColName.equals("real"));
                        columnSet.setColumnVisible("f_score", lastColName.equals("f_score"));
                        columnSet.setColumnVisible("netsettle", lastColName.equals("netsettle"));
                    } else
                    {
                        // Only the local choice is replaced here. The saved preference keeps
                        // "netsettle", so leaving simple mode later shows that column again.
                        lastColName = "real";
                        columnSet.setColumnVisible("real", lastColName.equals("real"));
                        columnSet.setColumnVisible("f_score", lastColName.equals("f_score"));
                        columnSet.setColumnVisible("netsettle", lastColName.equals("netsettle"));
                    }

                    // With "type" hidden and only one of the three end columns visible, the widths
                    // add to 100. The full total is 124, minus 4 for type and 10 each for the two
                    // hidden end columns. Keep that sum in mind when adding or resizing columns.
                    columnSet.setColumnVisible("type", false);
                    columnSet.selectable = true;
                    // Columns and visibility are set before createRows, and listeners are attached
                    // after it.
                    columnSet.createRows();
                    columnSet.setGridRowListener(layoutListener);
                    columnSet.setRecordListener(recordListener);

                    // --------------- Totalize Table ----------------
                    netSettleColumn = new TableView("intzaTotalRealize", 0.0f, 6.7f, 100, density, fontScale, height, 15, 15, true, true);
                    // These widths are 15 + 5 + 8 × 10 = 100, so no column needs hiding to fill
                    // the row.
                    netSettleColumn.addColumn("stock", "Symbol", 15.0f, -1.5f, Paint.Align.LEFT);
                    netSettleColumn.addColumn("ttf", "TTF", 5.0f, -1.5f, Paint.Align.CENTER);

                    netSettleColumn.addColumn("start", "Start", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("bhtoday", "B/H Today", 10.0f, -1.5f, Paint.Align.CENTER);
                    netSettleColumn.addColumn("sctoday", "S/C Today", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("scavg", "S/C Avg", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("costavg", "Cost Avg", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("scamount", "S/C Amount", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("cosramount", "Cost Amount", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("real", "Real P/L", 10.0f, -1.5f, Paint.Align.RIGHT);
                    // This summary table is fixed and does not scroll.
                    netSettleColumn.scrollable = false;
                    netSettleColumn.selectable = true;
                    netSettleColumn.createRows();
                    netSettleColumn.setGridRowListener(layoutListener);
                    netSettleColumn.setRecordListener(recordListener);

                    // --------------- CONFIRM SUMMARY ----------------
                    confirmGrid = new TableView("intzaConfirmSum", 0.0f, 6.7f, 100, density, fontScale, height, 15, 15, true, true);
                    // These widths are 8 + 18 + 10 + 12 + 12 + 14 + 12 + 14 = 100.
                    confirmGrid.addColumn("side", "Side", 8.0f, -1.5f, Paint.Align.CENTER);
                    confirmGrid.addColumn("stock", "Symbol", 18.0f, -1.5f, Paint.Align.LEFT);
                    confirmGrid.addColumn("ttf", "TTF", 10.0f, -1.5f, Paint.Align.CENTER);
                    confirmGrid.addColumn("volume", "Volume", 12.0f, -1.5f, Paint.Align.RIGHT);

                    confirmGrid.addColumn("price", "Price", 12.0f, -1.5f, Paint.Align.RIGHT);
                    confirmGrid.addColumn("amount", "Amount", 14.0f, -1.5f, Paint.Align.RIGHT);
                    confirmGrid.addColumn("comvat", "Comm + Vat", 12.0f, -1.5f, Paint.Align.RIGHT);
                    confirmGrid.addColumn("netamount", "Net Amt", 14.0f, -1.5f, Paint.Align.RIGHT);
                    confirmGrid.selectable = true;
                    confirmGrid.scrollable = false;
                    confirmGrid.createRows();
                    confirmGrid.setGridRowListener(layoutListener);
                    confirmGrid.setRecordListener(recordListener);

                    //>>>>>>>>>>>>>>>>>>>>>FSCORE<<<<<<<<<<<<<<<<<<<<<<<
                    creditGrid = new TableView("intzaFScore", 0.0f, 6.7f, 100, density, fontScale, height, 14, 14, true, true);
                    // These widths add to exactly 100.
                    creditGrid.addColumn("stock", "Symbol", 14.0f, -1.5f, Paint.Align.LEFT);
                    creditGrid.addColumn("ttf", "TTF", 4.0f, -1.5f, Paint.Align.CENTER);
                    creditGrid.addColumn("onhand", "OnHand", 10.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("sellable", "Sellable", 10.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("avg", "Avg", 7.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("last", "Last", 7.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("cost", "Cost", 10.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("currvalue", "Current Val", 10.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("pl", "P/L(%)", 9.0f, -1.5f, Paint.Align.CENTER);
                    creditGrid.addColumn("invest", "Invest(%)", 10.0f, -1.5f, Paint.Align.CENTER);
                    creditGrid.addColumn("grade", "Grade", 9.0f, -1.5f, Paint.Align.CENTER);
                    creditGrid.createRows();
                    creditGrid.setGridRowListener(layoutListener);
                    creditGrid.setRecordListener(recordListener);

                    // F-Score total row
                    detailTable = new ChartView("intzaFScoreSum", density, fontScale, height - 1, 0, 24.0f - 2.2f, 100, 24.0f - 1.2f);
                    detailTable.addLabel("@text", "Total", 0, 24.0f - 2.2f, 1, 91, Color.YELLOW, -2.0f, false, Paint.Align.LEFT);
                    detailTable.addLabel("bal_score_pct", "", 91, 24.0f - 2.2f, 1, 9, Color.YELLOW, -2.0f, false, Paint.Align.CENTER);
                    detailTable.backgroundColor = Color.rgb(40, 40, 40);

                    //-------------BETA----------------
                    betaReport = new TableView("intzaBeta", 0.0f, 6.7f, 100, density, fontScale, height, 14, 14, true, true);
                    betaReport.addColumn("stock", "Symbol", 14.0f, -1.5f, Paint.Align.LEFT);
                    betaReport.addColumn("ttf", "TTF", 4.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.addColumn("onhand", "OnHand", 10.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("avg", "Avg", 8.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("last", "Last", 8.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("beta6", "Beta 6Day", 9.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("beta30", "Beta 30Day", 9.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("beta90", "Beta 90Day", 9.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.addColumn("beta_avg", "Avg Beta", 10.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.addColumn("invest", "Invest(%)", 10.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.addColumn("risk", "Risk of Volatility", 10.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.createRows();
                    betaReport.setGridRowListener(layoutListener);
                    betaReport.setRecordListener(recordListener);

                    // Beta total row
                    betaSumTable = new ChartView("intzaBetaSum", density, fontScale, height - 1, 0, 24.0f - 2.2f, 100, 24.0f - 1.2f);
                    betaSumTable.addLabel("@text", "Total", 0, 24.0f - 2.2f, 1, 90, Color.YELLOW, -2.0f, false, Paint.Align.LEFT);
                    betaSumTable.addLabel("beta_score", "", 90, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.CENTER);
                    betaSumTable.backgroundColor = Color.rgb(40, 40, 40);

                    //-------------------RISK Indicator LISTS-------------
                    riskTable = new TableView("intzaRisk", 0.0f, 6.7f, 100, density, fontScale, height, 8, 8, true, true);
                    riskTable.addColumn("stock", "Symbol", 10.0f, -1.5f, Paint.Align.LEFT);
                    riskTable.addColumn("ttf", "TTF", 4.0f, -1.5f, Paint.Align.CENTER);

                    riskTable.addColumn("caution", "Caution", 7.0f, -1.5f, Paint.Align.CENTER);
                    riskTable.addColumn("beta", "Beta", 7.0f, -1.5f, Paint.Align.CENTER);
                    riskTable.addColumn("f_score", "F-Score", 7.0f, -1.5f, Paint.Align.CENTER);
                    riskTable.setHeaderColor("caution", Color.argb(255, 0, 128, 255));
                    riskTable.setHeaderColor("beta", Color.argb(255, 0, 128, 255));
                    riskTable.setHeaderColor("f_score", Color.argb(255, 0, 128, 255));

                    riskTable.addColumn("onhand", "OnHand", 9.0f, -1.5f, Paint.Align.RIGHT);
                    riskTable.addColumn("avg", "Avg", 6.0f, -1.5f, Paint.Align.RIGHT);
                    riskTable.addColumn("last", "Last", 6.0f, -1.5f, Paint.Align.RIGHT);
                    riskTable.addColumn("unreal", "Unrl P/L", 9.0f, -1.5f, Paint.Align.RIGHT);
                    riskTable.addColumn("unreal_pct", "Unrl P/L(%)", 9.0f, -1.5f, Paint.Align.RIGHT);

                    riskTable.addColumn("realize", "Real P/L", 9.0f, -1.5f, Paint.Align.RIGHT);
                    riskTable.setHeaderColor("unreal", Color.argb(255, 0, 128, 255));
                    riskTable.setHeaderColor("unreal_pct", Color.argb(255, 0, 128, 255));
                    riskTable.setHeaderColor("realize", Color.argb(255, 0, 128, 255));

                    riskTable.addColumn("impact_pct", "Impact(%)", 7.0f, -1.5f, Paint.Align.RIGHT);
                    riskTable.addColumn("condition", "Condition", 13.0f, -1.5f, Paint.Align.LEFT);
                    riskTable.addColumn("stop_price", "Stop Price", 7.0f, -1.5f, Paint.Align.RIGHT);
                    riskTable.addColumn("target_price", "Target", 6.0f, -1.5f, Paint.Align.RIGHT);
                    riskTable.addColumn("pl", "P/L", 9.0f, -1.5f, Paint.Align.RIGHT);

                    riskTable.addColumn("p_impact_pct", "Impact(%)", 7.0f, -1.5f, Paint.Align.RIGHT);

                    // The shown widths add to 132. Hiding beta, f_score, unreal_pct and realize (7
                    // + 7 + 9 + 9 = 32) brings the visible set to exactly 100.
                    riskTable.setColumnVisible("beta", false);
                    riskTable.setColumnVisible("f_score", false);
                    riskTable.setColumnVisible("unreal_pct", false);
                    riskTable.setColumnVisible("realize", false);
                    // These five columns share one colour, which groups the condition columns
                    // apart from the position columns before them.
                    int lbcolor = Color.rgb(153, 63, 108);
                    riskTable.setColumnColor("condition", lbcolor);
                    riskTable.setColumnColor("stop_price", lbcolor);
                    riskTable.setColumnColor("target_price", lbcolor);
                    riskTable.setColumnColor("pl", lbcolor);
                    riskTable.setColumnColor("p_impact_pct", lbcolor);
                    riskTable.createRows();
                    riskTable.setGridRowListener(layoutListener);
                    riskTable.setRecordListener(recordListener);

                    // Risk total row
                    riskCondSelector = new ChartView("intzaRiskSum", density, fontScale, height, 0, 16.5f - 0.7f, 100, 16.8f);
                    riskCondSelector.addLabel("@text", "Total", 0, 16.5f - 0.7f, 1, 10, Color.YELLOW, -1.5f, false, Paint.Align.LEFT);
                    riskCondSelector.addLabel("@l1", "", 10, 16.5f - 0.7f, 1, 32, Color.YELLOW, -1.5f, false, Paint.Align.LEFT);
                    riskCondSelector.addLabel("total_pl", "", 41.5f, 16.5f - 0.7f, 1, 9, Color.YELLOW, -1.5f, false, Paint.Align.RIGHT);
                    riskCondSelector.addLabel("@lb2", "", 51, 16.5f - 0.7f, 1, 31, Color.YELLOW, -1.5f, false, Paint.Align.CENTER);
                    riskCondSelector.addLabel("total", "", 83,16.5f - 0.7f, 1, 9, Color.YELLOW, -1.5f, false, Paint.Align.RIGHT);
                    riskCondSelector.addLabel("@blank", "", 93, 16.5f - 0.7f, 1, 7, Color.YELLOW, -1.5f, false, Paint.Align.CENTER);
                    riskCondSelector.backgroundColor = Color.rgb(40, 40, 40);

                    riskPanel = new ControlPanel(fontScale, height);
                    // This panel background is added first so the labels and combo boxes added
                    // after it, placed inside its span from 31 to 70, sit on top of it.
                    riskPanel.addControl(7, "panel", "", 31, 10 * density, 39, 3 * density);
                    riskPanel.getControl("panel").backgroundColor = Color.rgb(95, 158, 160);
                    riskPanel.getControl("panel").bordered = false;
                    riskPanel.addAlignedControl(2, "@lbRiskCond", "Condition", 32, 10.3f * density, 10, density, Paint.Align.CENTER);
                    riskPanel.addAlignedControl(2, "@lbRiskCondVal", "Value", 43, 10.3f * density, 10, density, Paint.Align.CENTER);
                    riskPanel.addAlignedControl(3, "cbRiskCond", "", 32, 11.5f * density, 10, density, Paint.Align.CENTER);
                    riskPanel.addAlignedControl(3, "cbRiskCondVal", "", 43, 11.5f * density, 10, density, Paint.Align.CENTER);
                    riskPanel.addAlignedControl(1, "btnRiskIndiOk", "Ok", 54, 11.5f * density, 7, density, Paint.Align.CENTER);
                    riskPanel.addAlignedControl(1, "btnRiskIndiCancel", "Cancel", 62, 11.5f * density, 7, density, Paint.Align.CENTER);
                    riskPanel.setControlListener(buttonListener);

                    autoTradeView = new ControlPanel(fontScale,height);
                    autoTradeView.addAlignedControl(1,"btnRiskAutoTrade","AutoTrade",70,5.5f*density,9,1.1f*density,Paint.Align.CENTER);
                    autoTradeView.addAlignedControl(1,"btnRiskEdit","Edit",80,5.5f*density,9,1.1f*density,Paint.Align.CENTER);
                    autoTradeView.addAlignedControl(1,"btnRiskSave","Save",90,5.5f*density,9,1.1f*density,Paint.Align.CENTER);
                    // Visibility is decided once, at build time. If the account loads later, this
                    // button stays hidden until something else resets it.
                    autoTradeView.getControl("btnRiskAutoTrade").visible = AppSession.isAccountLoaded;
                    autoTradeView.setControlListener(buttonListener);

                    //==========================RISK PROFILE CONTROLS ==================
                    confirmPanel = new ControlPanel(fontScale, height);
                    // Controls are laid out as four rows, at 17.3, 18.5, 19.7 and 20.9, a step of
                    // 1.2 scaled by density. Each row has three label and value pairs starting at
                    // 1, 40 and 72.
                    confirmPanel.addAlignedControl(2, "@lbLevel", "Level", 1, 17.3f * density, 20, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addControl(3, "cbLevel", "Beginner", 22, 17.3f * density, 13, 1.1f * density);
                    confirmPanel.addAlignedControl(2, "@start_equity", "Start Equity(Baht)", 40, 17.3f * density, 10, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(4, "tbStartedEquity", "", 51, 17.3f * density, 17, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.addAlignedControl(2, "@perform", "Performance", 72, 17.3f * density, 13, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbPerformance", "", 86, 17.3f * density, 12, 1.1f * density, Paint.Align.CENTER);
                    // Display-only value boxes get a dark grey background to set them apart from
                    // the editable controls on the level and start-equity row.
                    confirmPanel.getControl("tbPerformance").backgroundColor = Color.DKGRAY;

                    confirmPanel.addAlignedControl(2, "@expect_pl", "Expect Profit(%)", 1, 18.5f * density, 20, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbExpProfit", "", 22, 18.5f * density, 13, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbExpProfit").backgroundColor = Color.DKGRAY;
                    confirmPanel.addAlignedControl(2, "@max_loss", "Max Loss(%)", 40, 18.5f * density, 10, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbMaxLoss", "", 51, 18.5f * density, 17, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbMaxLoss").backgroundColor = Color.DKGRAY;
                    confirmPanel.addAlignedControl(2, "@f_grade", "Financial Grade", 72, 18.5f * density, 13, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbFinanceGrade", "", 86, 18.5f * density, 12, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbFinanceGrade").backgroundColor = Color.DKGRAY;

                    confirmPanel.addAlignedControl(2, "@expect_win", "Expect Win(%)", 1, 19.7f * density, 20, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbExpWin", "", 22, 19.7f * density, 13, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbExpWin").backgroundColor = Color.DKGRAY;
                    confirmPanel.addAlignedControl(2, "@able_loss", "Able to Loss(Baht)", 40, 19.7f * density, 10, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbAbleToLoss", "", 51, 19.7f * density, 17, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbAbleToLoss").backgroundColor = Color.DKGRAY;
                    confirmPanel.addAlignedControl(2, "@r_vol", "Risk of Volatility", 72, 19.7f * density, 13, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbRiskVolatility", "", 86, 19.7f * density, 12, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbRiskVolatility").backgroundColor = Color.DKGRAY;

                    confirmPanel.addAlignedControl(2, "@pl_ratio", "Expect Profit/Loss Ratio(%)", 1, 20.9f * density, 20, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbExpPLRatio", "", 22, 20.9f * density, 13, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbExpPLRatio").backgroundColor = Color.DKGRAY;
                    confirmPanel.addAlignedControl(2, "@regain", "Regain(%)", 40, 20.9f * density, 10, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbRegain", "", 51, 20.9f * density, 17, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbRegain").backgroundColor = Color.DKGRAY;
                    confirmPanel.addAlignedControl(2, "@r_pos", "Risk of Position Size", 72, 20.9f * density, 13, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedControl(7, "tbRiskPosSize", "", 86, 20.9f * density, 12, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbRiskPosSize").backgroundColor = Color.DKGRAY;
                    // One buttonListener serves riskPanel, autoTradeView, confirmPanel and
                    // costPanel, so control names must stay unique across all four panels.
                    confirmPanel.setControlListener(buttonListener);

                    // ----------------- TOTAL PORTFOLIO LABEL---------------
                    mainSelector = new ChartView("intzaTotalPort", density, fontScale, height - 1, 0, 24.0f - 2.2f, 100, 24.0f - 1.2f);
                    mainSelector.addLabel("@total", "Total", 0, 24.0f - 2.2f, 1, 52, Color.YELLOW, 0.0f, true, Paint.Align.LEFT);
                    mainSelector.addLabel("totcost", "", 52, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.addLabel("totcurrentval", "", 62, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.addLabel("totunreal", "", 72, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.addLabel("totunrealpct", "", 82, 24.0f - 2.2f, 1, 8, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.addLabel("totreal", "", 90, 24.0f - 2.2f, 1, 9, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.backgroundColor = Color.rgb(40, 40, 40);

                    // The label widths below add to 99, from 45 to 99, after the 45-wide Total
                    // label.
                    equityPanel = new ChartView("intzaTFEXTotalPort", density, fontScale, height - 1, 0, 24.0f - 2.2f, 100, 24.0f - 1.2f);
                    // TFEX ----------------- TOTAL PORTFOLIO LABEL---------------
                    equityPanel.addLabel("@total", "Total", 0, 24.0f - 2.2f, 1, 45, Color.YELLOW, 0.0f, true, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalamount", "", 45, 24.0f - 2.2f, 1, 12, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalmkt", "", 57, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalunreal", "", 67, 24.0f - 2.2f, 1, 11, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalunrealpct", "", 78, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalreal", "", 88, 24.0f - 2.2f, 1, 11, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.backgroundColor = Color.rgb(40, 40, 40);

                    // ------------------- ACCOUNT NAME TABLE--------------------
                    accountTable = new ChartView("intza", density, fontScale, height - 1, 0, 2.25f, 100, 5.45f);

                    accountTable.addLabel("@account", "Name", 0.5f, 2.25f, 1, 8, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("account", "", 9, 2.25f, 1, 50, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("@trader", "Trader", 40, 2.25f, 1, 6, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("trader", "", 47, 2.25f, 1, 19, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("@cust_flag", "Cust Flag", 80, 2.25f, 1, 10, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("cust_flag", "", 90, 2.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

                    accountTable.addLabel("@custtype", "Cust Type", 0.5f, 3.25f, 1, 8, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("custtype", "", 10, 3.25f, 1, 10, Color.YELLOW, 0.0f, false, Paint.Align.LEFT);

                    accountTable.addLabel("@buylimit", "Buy Limit", 0.5f, 4.25f, 1, 8, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("buylimit", "", 10, 4.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

                    // ============ CUSTOMER TYPE ACCOUNT TYPE =======================
                    accountTable.addLabel("@acctype", "Acc Type", 25.0f, 3.25f, 1, 10, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("acctype", "", 35, 3.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("@highlimit", "High Limit", 25.0f, 4.25f, 1, 8, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("highlimit", "", 35, 4.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

                    accountTable.addLabel("@credittype", "Credit Type", 50.0f, 3.25f, 1, 11, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("credittype", "", 60, 3.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("@creditline", "Credit Line", 50.0f, 4.25f, 1, 11, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("creditline", "", 60, 4.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

                    accountTable.addLabel("@equity", "Equity", 75.0f, 4.25f, 1, 8, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("equity", "", 85, 4.25f, 1, 10, Color.YELLOW, 0.0f, false, Paint.Align.LEFT);

                    // In simple mode the customer-flag pair is hidden rather than left out, so the
                    // label keys still exist for code that sets them.
                    if (AppSession.simpleMode) {
                        accountTable.getLabel("@cust_flag").visible = false;
                        accountTable.getLabel("cust_flag").visible = false;
                    }
                    //--------------- CASHBALANCE TABLE----------------
                    cashBalanceTable = new ChartView("intzaCB", density, fontScale, height - 1, 0, 6.7f, 100, 6.7f + 1);
                    cashBalanceTable.addLabel("@marginrate", "Margin Rate", 0.0f, 6.7f, 1, 9, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    cashBalanceTable.addLabel("marginrate", "", 8.9f, 6.7f, 1, 15.5f, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    cashBalanceTable.addLabel("@loanlimit", "Loan Limit", 24.0f, 6.7f, 1, 9.5f, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    cashBalanceTable.addLabel("loanlimit", "", 33, 6.7f, 1, 67, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    // -------- CREDIT BALANCE ----------------
                    balanceGrid = new ChartView("intzaCBFreewill", density, fontScale, height - 1, 0, 6.7f, 100, 6.7f + 8);
                    balanceGrid.addLabel("@accee", "Acc EE", 0.5f, 6.7f, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("accee", "", 13, 6.7f, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@bcd50", "BCrd 50%", 25, 6.7f, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("bcd50", "", 38, 6.7f, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@bcd60", "BCrd 60%", 50, 6.7f, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("bcd60", "", 63, 6.7f, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@bcd70", "BCrd 70%", 75, 6.7f, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("bcd70", "", 88, 6.7f, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    // -------------NORMAL - CASHBALANCE TABLE----------------------
                    balanceGrid.addLabel("@asset", "Asset", 0.5f, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("asset", "", 13, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@mr", "MR", 25, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("mr", "", 38, 6.7f + 1, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@callforce", "Call Force", 50, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("callforce", "", 63, 6.7f + 1, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@shortageforce", "Shortage Force", 75, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("shortageforce", "", 88, 6.7f + 1, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@liabilities", "Liabilities", 0.5f, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("liabilities", "", 13, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@equity", "Equity", 25, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("equity", "", 38, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@buymr", "Buy MR", 50, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("buymr", "", 63, 6.7f + 2, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@sellmr", "Sell MR", 75, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("sellmr", "", 88, 6.7f + 2, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@cashbal", "Cash Bal", 0.5f, 6.7f + 3, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("cashbal", "", 13, 6.7f + 3, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@ee", "EE", 25, 6.7f + 3, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("ee", "", 38, 6.7f + 3, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@pp", "PP", 50, 6.7f + 3, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("pp", "", 63, 6.7f + 3, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@calllmv", "Call LMV", 75, 6.7f + 3, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("calllmv", "", 88, 6.7f + 3, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@lmv", "LMV", 0.5f, 6.7f + 4, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("lmv", "", 13, 6.7f + 4, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@colletteral", "Collateral", 25, 6.7f + 4, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("colletteral", "", 38, 6.7f + 4, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@callmargin", "Call Margin", 50, 6.7f + 4, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("callmargin", "", 63, 6.7f + 4, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@callsmv", "Call SMV", 75, 6.7f + 4, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("callsmv", "", 88, 6.7f + 4, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@smv", "SMV", 0.5f, 6.7f + 5, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("smv", "", 13, 6.7f + 5, 1, 10, AppSession.ColorPalette.redColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@debt", "DEBT", 25, 6.7f + 5, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("debt", "", 38, 6.7f + 5, 1, 10, AppSession.ColorPalette.redColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@shortagecall", "Shortage Call", 50, 6.7f + 5, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("shortagecall", "", 63, 6.7f + 5, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@forcelmv", "Force LMV", 75, 6.7f + 5, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("forcelmv", "", 88, 6.7f + 5, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@bmv", "BMV", 0.5f, 6.7f + 6, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("bmv", "", 13, 6.7f + 6, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@action", "Action", 25, 6.7f + 6, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("action", "", 38, 6.7f + 6, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@borrowmr", "Borrow MR", 50, 6.7f + 6, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("borrowmr", "", 63, 6.7f + 6, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@forcesmv", "Force SMV", 75, 6.7f + 6, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("forcesmv", "", 88, 6.7f + 6, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@withdrawal", "Withdrawal", 0.5f, 6.7f + 7, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("withdrawal", "", 13, 6.7f + 7, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.RIGHT);
                    // The key "marginrate" also exists in cashBalanceTable. The two are separate
                    // views, so the key is unique within each.
                    balanceGrid.addLabel("@marginrate", "Margin Rate", 25, 6.7f + 7, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("marginrate", "", 38, 6.7f + 7, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    // The column widths add to 15 + 15 + 35 + 35 = 100. The first two columns have
                    // empty headers.
                    cashBalanceTableView = new TableView("intzaTableCB", 0.0f, 6.7f + 1, 100, density, fontScale, height, 12, 12, true, false);
                    cashBalanceTableView.addColumn("1", "", 15, -1.5f, Paint.Align.LEFT);
                    cashBalanceTableView.addAlignedColumn("2", "", 15, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    cashBalanceTableView.addAlignedColumn("3", "Previous", 35, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    cashBalanceTableView.addAlignedColumn("4", "Current", 35, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    cashBalanceTableView.createRows();

                    //VOLUMEPROFILE
                    Rect holdingChartBounds = columnSet.getBounds();
                    holdingChartTab = new VolumeProfileView(mainView, holdingChartBounds.left, holdingChartBounds.top + 10, holdingChartBounds.right, holdingChartBounds.top + holdingChartBounds.height() / 2);
                    // Both volume profile views use drawMode 1 and the same near-black background.
                    holdingChartTab.drawMode = 1;
                    holdingChartTab.setTextScale(height);
                    holdingChartTab.setBackColor(Color.argb(255, 12, 12, 12));
                    holdingChartTab.setFrameColor(Color.argb(255, 12, 12, 12));

                    // This starts at the first view's bottom edge rather than recomputing the
                    // midpoint, so the two views stay flush if the first view's bounds change.
                    futuresSection = new VolumeProfileView(mainView, holdingChartBounds.left, holdingChartTab.bounds.bottom, holdingChartBounds.right, holdingChartBounds.bottom);
                    futuresSection.drawMode = 1;
                    futuresSection.setTextScale(height);
                    futuresSection.setBackColor(Color.argb(255, 12, 12, 12));

                    // ======== TFEX ===============
                    depositInfo = new ChartView("intzaTFEX", density, fontScale, height, 0, 2.3f, 100, 6.5f);
                    depositInfo.addLabel("@name", "Customer Name :", 0.5f, 2.5f, 1, 14, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("name", "", 14, 2.5f, 1, 35, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    depositInfo.addLabel("@trader", "Trader :", 50, 2.5f, 1, 10, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("trader", "", 60, 2.5f, 1, 30, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    depositInfo.addLabel("@custtype", "Customer Type :", 0.5f, 3.6f, 1, 14, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("custtype", "", 14, 3.6f, 1, 6, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@acctype", "Account Type :", 27, 3.6f, 1, 11, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("acctype", "", 38, 3.6f, 1, 8, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@creditline", "Credit Line :", 50, 3.6f, 1, 10, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("creditline", "", 63, 3.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@depositwithdraw", "Deposit Withdraw :", 75, 3.6f, 1, 13, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("depositwithdraw", "", 88, 3.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    depositInfo.addLabel("@buylimit", "Line Available   :", 0.5f, 4.6f, 1, 14, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("buylimit", "", 14, 4.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@prevcashbal", "Prev Cash Bal :", 27, 4.6f, 1, 11, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("prevcashbal", "", 38, 4.6f, 1, 11, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@comvat", "Commision+Vat :", 50, 4.6f, 1, 13, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("comvat", "", 63, 4.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@noncash", "Non-Cash Collateral :", 75, 4.6f, 1, 13, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("noncash", "", 88, 4.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    // The widths add to 40 + 3 × 20 = 100.
                    portfolioRows = new TableView("intzaTFEXBal", 0, 5.9f, 100, density, fontScale, height, 5, 5, true, false);
                    portfolioRows.addColumn("balance", "", 40, 0, Paint.Align.RIGHT);
                    portfolioRows.addColumn("previous", "Previous", 20, 0, Paint.Align.RIGHT);
                    portfolioRows.addColumn("currentexpect", "Current (Expected)", 20, 0, Paint.Align.RIGHT);
                    portfolioRows.addColumn("currentport", "Current (Port)", 20, 0, Paint.Align.RIGHT);
                    portfolioRows.createRows();
                    // Rows 0 through 4 are addressed directly, so createRows must have produced at
                    // least five rows. The labels below fix what each row means.
                    portfolioRows.getRow(0).getCell("balance").label = "Equity Balance";
                    portfolioRows.getRow(0).getCell("balance").color = Color.LTGRAY;
                    // This assigns a colour constant to the cell's flags field, the same way for
                    // all five label rows.
                    portfolioRows.getRow(0).getCell("balance").flags = Color.DKGRAY;

                    portfolioRows.getRow(1).getCell("balance").label = "Excess Equity Balance";
                    portfolioRows.getRow(1).getCell("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(1).getCell("balance").flags = Color.DKGRAY;

                    portfolioRows.getRow(2).getCell("balance").label = "Unrealized P/L";
                    portfolioRows.getRow(2).getCell("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(2).getCell("balance").flags = Color.DKGRAY;

                    portfolioRows.getRow(3).getCell("balance").label = "Margin Balance";
                    portfolioRows.getRow(3).getCell("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(3).getCell("balance").flags = Color.DKGRAY;

                    portfolioRows.getRow(4).getCell("balance").label = "Call Force Flag / Amount";
                    portfolioRows.getRow(4).getCell("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(4).getCell("balance").flags = Color.DKGRAY;
                    // This is set after createRows, unlike the other tables, which set scrollable
                    // before it.
                    portfolioRows.scrollable = false;

                    costPanel = new ControlPanel(fontScale, height);
                    // The two image buttons sit side by side, 0.1 to 50.1 and 50.2 to 99.9. Both
                    // start with different bitmaps.
                    costPanel.addImageControl(9, "cost", pressButtonImage, "Portfolio - (Cost)", 0.1f, 11.8f * density, 50, density, 0, 0, true);
                    costPanel.addImageControl(9, "settlement", costIcon, "Portfolio - (Settlement)", 50.2f, 11.8f * density, 49.7f, density, 0, 0, true);
                    costPanel.setControlListener(buttonListener);
                    // The panel starts disabled, so its buttons do not respond until something
                    // enables it.
                    costPanel.enabled = false;

                    // This table starts at 12.9, just below costPanel's buttons at 11.8 × density
                    // with a height of one density unit.
                    positionTable = new TableView("intzaTableTFEX", 0, 12.9f, 100, density, fontScale, height - 2, 8, 8, true, true);
                    positionTable.addColumn("series", "Symbol", 13, 0, Paint.Align.LEFT);
                    positionTable.addColumn("side", "L/S", 3, 0, Paint.Align.CENTER);
                    positionTable.addColumn("onhand", "OnHand", 7, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("sellable", "Sellable", 7, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("costavg", "CostAvg", 8, 0, Paint.Align.CENTER);
                    positionTable.addColumn("settle", "PriceAvg", 8, 0, Paint.Align.CENTER);
                    positionTable.addColumn("last", "Last", 8, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("currvalue", "Amount", 11, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("marketval", "Mkt Val", 11, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("unrealpl", "Unreal P/L", 11, 0, Paint.Align.RIGHT);
                    // Each cost-based column has a settlement-based twin with the same header:
                    // unrealpl/unrealsettle and unrealpctcost/unrealpctsettle.
                    positionTable.addColumn("unrealsettle", "Unreal P/L", 11, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("unrealpctcost", "%Unreal", 10, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("unrealpctsettle", "%Unreal", 10, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("realpl", "Real P/L", 11, 0, Paint.Align.RIGHT);
                    positionTable.createRows();
                    // Unlike the other position tables, no record listener is attached here, so
                    // only layout changes are reported.
                    positionTable.setGridRowListener(layoutListener);
        } catch (Exception e) {
            AppSession.logError("InitView", e);
        }
    }
}
