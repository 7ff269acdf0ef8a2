/*
 * Renders and drives a portfolio screen with two layouts, chosen by AppSession.isEntryAccount. The
 * first has an info panel, three report tables (setCurrentTab shows the one named by
 * currentSubSelect) and a plain or expanded total panel; the second has the Tfex info panel, a
 * position table and its own pair of total panels. switchAccount, run from reset and from message
 * event 7, returns the layout to its collapsed default, zeroes the running totals and starts a
 * BackgroundTask whose listener downloads server text and parses it into a DataSet field. The
 * listener's onResult copies those records into grid rows and labels, adds each row into the total
 * fields that setTotalPort formats, then clears the records. Buttons reach setControlPosition
 * through buttonClickListener, popup choices return through onMessage, and clear saves both
 * selections and releases every view.
 */
package sti.i2trade.android.viewEx;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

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
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Driven only through the ChartListener callbacks at the end of the class (reset, draw, onTouch,
 * onMessage, clear); handleOrder and handleQuote do nothing. Every public and listener entry wraps
 * its work in try/catch and reports failures through AppSession.logError, so one bad record or
 * missing label stops the rest of that method without reaching the caller.
 */
public class PortfolioView implements ChartListener {

    // style constants
    float tabRowTop;
    /**
     * Layout factors are assigned in initView, not here. Vertical factors are multiplied by scale
     * and horizontal ones by viewWidth to get pixels. For example, infoPanelHeight 2.2 with scale
     * 40 gives an info panel 88 pixels tall, and expandedInfoHeight 4.2 gives 168 pixels once the
     * panel is expanded.
     */
    float infoPanelHeight;
    float expandedInfoHeight;
    float expandedInfoHeightTfex;
    float labelColumnX;
    float valueColumnX;
    float rightColumnX;
    float reportTopFactor;
    float totalRowTop;
    float totalExpandTop;
    /**
     * Side length in pixels of every square image button, computed as (int)(0.9f * scale), so
     * scale 40 gives 36. initView computes it again, to the same value, before building the Tfex
     * buttons, and setControlPosition reuses it when it moves them.
     */
    int buttonSize;
    // total variables
    private double totalCost = 0;
    /**
     * Equity-side totals. updatePortfolioReport adds one row at a time into them and setTotalPort
     * formats them. switchAccount zeroes them, and onResult zeroes them again before a Profit/Loss
     * reload, so that reloading the same rows does not count them twice. totalUnrealizedPct is
     * derived in setTotalPort rather than summed.
     */
    private double totalCurrentValue = 0;
    private double totalUnrealized = 0;
    private double totalUnrealizedPct = 0;
    private double totalRealized = 0;

    /**
     * Tfex-side totals. updateTfexPosition adds every filled row, and reloadReportTfex zeroes the
     * five running sums before its row loop. totalShortPl sums each row's cost-based unrealized
     * value and totalLongPl sums each row's mark-price value, whatever the row's side, so
     * setTotalPort can pick one by isSettlementMode. The two percentage fields are only derived in
     * setTotalPort.
     */
    private double totalAmount = 0;
    private double totalMarketValue = 0;
    private double totalShortPl = 0;
    private double totalLongPl = 0;
    private double totalPlPct = 0;
    private double totalLongPlPct = 0;
    private double totalRealize = 0;
    // current tab
    String currentTab = "Profit/Loss";
    String currentTfexTab = "Portfolio - Cost";
    /**
     * Written by onSliding, which keeps it within 1 to 3, and set back to 1 by switchAccount and
     * by a recognised tab choice in onMessage.
     */
    private int slideLevel = 1;
    // button layers
    private ControlPanel loadingOverlay = null;
    /**
     * Holds sub_select and the four expand/collapse image buttons of the equity layout. draw and
     * onTouch use it in both layouts, and switchAccount sets its enabled flag to
     * AppSession.isEntryAccount.
     */
    private ControlPanel portfolioButtonLayer = null;
    // 1st row display
    private ChartView infoPanel = null;
    // 2nd row display
    private TableView stockReport = null;
    private TableView realizeReport = null;
    /**
     * The three equity tables share the same bounds and are all drawn and all given touch events.
     * Only their visible flags, set in setCurrentTab, decide which one appears.
     */
    private TableView confirmReport = null;
    // 3rd row display
    private ChartView totalPanel = null;
    private ChartView totalExpandPanel = null;
    //tfex
    private ChartView infoPanelTfex = null;
    /**
     * Position table of the Tfex layout. Its row count is set in reloadReportTfex, and
     * updateTfexPosition fills the rows one at a time.
     */
    private TableView reportTfex = null;
    private ControlPanel buttonLayerTfex = null;
    private ChartView totalPanelTfex = null;
    private ChartView totalExpandPanelTfex = null;
    // SettlementMode
    private boolean isSettlementMode = false;

    /**
     * Images that swap between the cost and settlement buttons in buttonClickListener to show
     * which one is active. clear recycles them.
     */
    Bitmap pressedBitmap = null;
    Bitmap unpressedBitmap = null;
    /**
     * Filled by ViewCustomerTfexListener in the background and read in onResult by
     * updateCustomerDataTfex, updateMarginInfo and reloadReportTfex. Its records are cleared right
     * after those calls, so these readers must run inside that onResult.
     */
    private DataSet customerTfexData = null;
    private MainViewEx mainView;
    /**
     * Pixels per vertical layout unit. Every top and bottom factor in this class is multiplied by
     * it.
     */
    private final float scale;
    private final float viewHeight;
    private final float viewWidth;
    /**
     * The equity tab name ("Profit/Loss", "Confirm Summary" or "Total Realized"). It decides which
     * table is visible, which data ViewPortfolioListener fetches and which table
     * setControlPosition moves. The constructor restores it from preferences and clear saves it
     * back.
     */
    private String currentSubSelect;
    private String currentTfexSubSelect;
    // button selections
    List<String> subSelectOptions;
    /**
     * Option lists handed to mainView.showPopupDialog. Their strings must match exactly the case
     * labels used in setCurrentTab, tabIndexOf, getTabCode, onMessage and the fetch switch,
     * because those compare by string equality.
     */
    List<String> tfexSubSelectOptions;

    /**
     * Reads the saved selections before calling initView, because initView uses them as the
     * initial text of the sub_select buttons.
     */
    public PortfolioView(MainViewEx mainView, float viewLeft, float scale, float viewHeight, float viewWidth) {
        this.mainView = mainView;
        this.scale = scale;
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        // When the key is not in preferences yet, the first entry of each option list is used.
        currentSubSelect = AppSession.prefs.getString("m_sub_select", "Profit/Loss");
        currentTfexSubSelect = AppSession.prefs.getString("m_sub_select_tfex", "Portfolio - Cost");
        // The order of these lists is the order the popup offers them in.
        subSelectOptions = new ArrayList<>();
        subSelectOptions.add("Profit/Loss");
        subSelectOptions.add("Confirm Summary");
        subSelectOptions.add("Total Realized");
        tfexSubSelectOptions = new ArrayList<>();
        tfexSubSelectOptions.add("Portfolio - Cost");
        tfexSubSelectOptions.add("Portfolio - Settlement");
        initView();
    }

    /**
     * Appends the grouped confirm rows to confirmReport. Groups come in a fixed order (bought,
     * sold, cover, short), each colored differently, and each non-empty group is followed by its
     * own TOTAL row. A TOTAL NET row is always added, even when all four lists are empty. Example:
     * buy amount 1000 with commVat 10 and sold amount 1500 with commVat 15, and no server total,
     * give 1500 - 1000 = 500, less 25 commission, so a net of 475.
     */
    private void updateConfirmReport(List<ConfirmRow> buy, List<ConfirmRow> sold, List<ConfirmRow> cover, List<ConfirmRow> sell) {
        double sumAmount;
        double sumNetAmount;
        double sumCommVAT;
        double sumAmount_Buy = 0;
        double sumAmount_Sold = 0;
        double sumAmount_COver = 0;
        double sumAmount_Sell = 0;
        double sumNetAmount_Buy = 0;
        double sumNetAmount_Sold = 0;
        double sumNetAmount_Cover = 0;
        double sumNetAmount_Sell = 0;
        double sumCommVAT_Buy = 0;
        double sumCommVAT_Sold = 0;
        double sumCommVAT_Cover = 0;
        double sumCommVAT_Sell = 0;
        try {
            //Buy
            if (buy.size() > 0) {
                // The shared running sums are reset at the start of every group so one group's
                // total does not carry into the next. Each group's values are copied into its own
                // per-group variables once the loop ends.
                sumNetAmount = 0;
                sumAmount = 0;
                sumCommVAT = 0;
                for (int i = 0; i < buy.size(); i++) {
                    sumAmount += buy.get(i).amount;
                    sumCommVAT += buy.get(i).commVat;
                    sumNetAmount += buy.get(i).netAmount;
                    addConfirmRow(buy.get(i).side, buy.get(i).symbol, buy.get(i).market, buy.get(i).volume, buy.get(i).price, buy.get(i).amount, buy.get(i).commVat, buy.get(i).netAmount, AppSession.ColorPalette.brightGreenColor);
                }
                sumAmount_Buy = sumAmount;
                sumCommVAT_Buy = sumCommVAT;
                sumNetAmount_Buy = sumNetAmount;
                // Group total rows pass 0 for volume and price and put the summed net amount into
                // both the amount and net columns.
                addConfirmRow("", "** TOTAL BOUGHT **", "", 0,
                        0, sumNetAmount_Buy,
                        sumCommVAT_Buy, sumNetAmount_Buy, AppSession.ColorPalette.brightGreenColor);
            }
            //Sold
            if (sold.size() > 0) {
                sumNetAmount = 0;
                sumAmount = 0;
                sumCommVAT = 0;
                for (int i = 0; i < sold.size(); i++) {
                    sumAmount += sold.get(i).amount;
                    sumCommVAT += sold.get(i).commVat;
                    sumNetAmount += sold.get(i).netAmount;
                    addConfirmRow(sold.get(i).side, sold.get(i).symbol, sold.get(i).market, sold.get(i).volume, sold.get(i).price, sold.get(i).amount, sold.get(i).commVat, sold.get(i).netAmount, AppSession.ColorPalette.brightRedColor);
                }
                sumAmount_Sold = sumAmount;
                sumCommVAT_Sold = sumCommVAT;
                sumNetAmount_Sold = sumNetAmount;
                addConfirmRow("", "** TOTAL SOLD **", "", 0,
                        0, sumNetAmount_Sold,
                        sumCommVAT_Sold, sumNetAmount_Sold, AppSession.ColorPalette.brightRedColor);
            }
            //COver
            if (cover.size() > 0) {
                sumNetAmount = 0;
                sumAmount = 0;
                sumCommVAT = 0;
                for (int i = 0; i < cover.size(); i++) {
                    sumAmount += cover.get(i).amount;
                    sumCommVAT += cover.get(i).commVat;
                    sumNetAmount += cover.get(i).netAmount;
                    addConfirmRow(cover.get(i).side, cover.get(i).symbol, cover.get(i).market, cover.get(i).volume, cover.get(i).price, cover.get(i).amount, cover.get(i).commVat, cover.get(i).netAmount, AppSession.ColorPalette.pinkColor);
                }
                sumAmount_COver = sumAmount;
                sumCommVAT_Cover = sumCommVAT;
                sumNetAmount_Cover = sumNetAmount;
                addConfirmRow("", "** TOTAL COVER **", "", 0,
                        0, sumNetAmount_Cover,
                        sumCommVAT_Cover, sumNetAmount_Cover, AppSession.ColorPalette.pinkColor);
            }
            //Short
            if (sell.size() > 0) {
                sumNetAmount = 0;
                sumAmount = 0;
                sumCommVAT = 0;
                for (int i = 0; i < sell.size(); i++) {
                    sumAmount += sell.get(i).amount;
                    sumCommVAT += sell.get(i).commVat;
                    sumNetAmount += sell.get(i).netAmount;
                    addConfirmRow(sell.get(i).side, sell.get(i).symbol, sell.get(i).market, sell.get(i).volume, sell.get(i).price, sell.get(i).amount, sell.get(i).commVat, sell.get(i).netAmount, AppSession.ColorPalette.magentaColor);
                }
                sumAmount_Sell = sumAmount;
                sumCommVAT_Sell = sumCommVAT;
                sumNetAmount_Sell = sumNetAmount;
                addConfirmRow("", "** TOTAL SHORT **", "", 0,
                        0, sumNetAmount_Sell,
                        sumCommVAT_Sell, sumNetAmount_Sell, AppSession.ColorPalette.magentaColor);
            }
            //TotalNet
            double sumTotNet = sumAmount_Sold + sumAmount_Sell - (sumAmount_Buy + sumAmount_COver);
            // A TotalCommVAT supplied by the server in the RETURN record takes precedence. Only
            // when it reads 0 (record missing, empty or zero) is the sum of the four group
            // commissions used instead. This must run before updateConfirmByStock clears
            // confirmData.
            sumCommVAT = getSpTotalCommVat(confirmData);
            if (sumCommVAT == 0) {
                sumCommVAT = sumCommVAT_Buy + sumCommVAT_Sold + sumCommVAT_Cover + sumCommVAT_Sell;
            }
            // Net equals sales (sold plus short) minus purchases (buy plus cover) from the gross
            // amounts, minus the chosen commission total.
            sumNetAmount = sumTotNet - sumCommVAT;
            addConfirmRow("", "** TOTAL NET **", "", 0,
                    0, sumNetAmount,
                    sumCommVAT, sumNetAmount, Color.YELLOW);
        } catch (Exception ex) {
            // An exception here ends the method, so rows added before it stay in the table and the
            // TOTAL NET row is not appended.
            AppSession.logError("UpdateToReport6", ex);
        }
    }

    /**
     * Fills row rowIndex of reportTfex from one position record and adds its figures into the Tfex
     * totals. pl is the realized amount already scaled by the caller, and order supplies status,
     * multiplier, decimals and the settle prices. The row must already exist, so reloadReportTfex
     * sets the row count before calling this.
     */
    private void updateTfexPosition(int rowIndex, ValueIndex record, double pl, OrderBook.Order order) {
        try {
            String series = record.lookup("Series").toString().trim();
            long onhand = ValueFormatter.toLong(record.lookup("CurrentQty").toString());
            long sellable = ValueFormatter.toLong(record.lookup("SellableQty").toString());
            double last = ValueFormatter.toDouble(record.lookup("LastPrice").toString());
            double avg = ValueFormatter.toDouble(record.lookup("MarkAvgPrice").toString());
            double curravg = ValueFormatter.toDouble(record.lookup("CurrentAvgPrice").toString());

            //3C Price
            String Tag3C = "";
            // order.status 1 to 6 picks one of six price-mode strings from AppSession.indexStore.
            // Any other status leaves Tag3C empty, which takes the normal price path below.
            switch (order.status) {
                case 1:
                    Tag3C = AppSession.indexStore.firstPriceMode;
                    break;
                case 2:
                    Tag3C = AppSession.indexStore.secondPriceMode;
                    break;
                case 3:
                    Tag3C = AppSession.indexStore.thirdPriceMode;
                    break;
                case 4:
                    Tag3C = AppSession.indexStore.fourthPriceMode;
                    break;
                case 5:
                    Tag3C = AppSession.indexStore.fifthPriceMode;
                    break;
                case 6:
                    Tag3C = AppSession.indexStore.sixthPriceMode;
                    break;
                default:
                    break;
            }

            // In "3C" mode a positive order.settlePrice replaces the quoted last price. Otherwise, as
            // in the normal path, the base price is used only when last is not positive. Writing
            // !(last > 0) also catches NaN, which a plain last <= 0 test would miss.
            if (Tag3C.equals("3C")) {
                if (order.settlePrice > 0)
                    last = order.settlePrice;
                else if (!(last > 0))
                    last = order.prevSettlePrice;
            } else {
                if (!(last > 0))
                    last = order.prevSettlePrice;
            }

            // Cost amount and market value scale the sellable quantity by the contract multiplier.
            // Example: sellable 2, curravg 100 and multiplier 200 give 40000; a last price of 105
            // gives a market value of 42000.
            double amount = sellable * curravg * order.multiplier;
            double marketValue = sellable * last * order.multiplier;
            double currentPl = 0;
            String side = "";
            double unrealpct = 0;
            double currentUnrealized = 0;
            double currentUnrealizedPct = 0;
            GridRow grid = reportTfex.getRow(rowIndex);
            // A long position gains when last is above the average and a short position when it is
            // below. Continuing the example with avg 98: currentPl = (105-98)*2*200 = 2800, and
            // currentUnrealized = (105-100)*400 = 2000. A side other than L or S leaves both at 0,
            // the side label empty and the side color unchanged.
            if (record.lookup("Side").toString().equals("L")) {
                currentPl = (last - avg) * sellable * order.multiplier;
                currentUnrealized = (last - curravg) * sellable * order.multiplier;
                side = "L";
                grid.getState("side").color = Color.CYAN;
            } else if (record.lookup("Side").toString().equals("S")) {
                currentPl = (avg - last) * sellable * order.multiplier;
                currentUnrealized = (curravg - last) * sellable * order.multiplier;
                side = "S";
                grid.getState("side").color = Color.MAGENTA;
            }
            // The percentages are computed only when amount is positive, so a row with no sellable
            // quantity shows 0% instead of dividing by zero. In the example, 2000/40000*100 =
            // 5.00%.
            if (amount > 0) {
                unrealpct = (currentPl / amount) * 100;
                currentUnrealizedPct = (currentUnrealized / amount) * 100;
            }
            grid.getState("series").label = series;
            grid.getState("side").label = side;
            grid.getState("onhand").label = ValueFormatter.formatKiloCount(onhand, true, 8);
            grid.getState("last").label = ValueFormatter.formatNumber(last, order.decimals);
            // Settlement mode shows the mark average and mark-based P/L; cost mode shows the
            // current average and cost-based P/L. The pl cell written here is also what
            // setColorPortTfex reads back to color the row.
            if (isSettlementMode) {
                grid.getState("avg").label = ValueFormatter.formatNumber(avg, order.decimals);
                grid.getState("unrealpct").label = ValueFormatter.formatSignedWithSuffixDigits(unrealpct, true, "", 2);
                grid.cells.get("pl").text = ValueFormatter.formatNumber(currentPl);
            } else {
                grid.getState("avg").label = ValueFormatter.formatNumber(curravg, order.decimals);
                grid.getState("unrealpct").label = ValueFormatter.formatSignedWithSuffixDigits(currentUnrealizedPct, true, "", 2);
                grid.cells.get("pl").text = ValueFormatter.formatNumber(currentUnrealized);
            }
            grid.cells.get("sellable").text = ValueFormatter.formatKiloCount(sellable, true, 8);
            grid.cells.get("amount").text = ValueFormatter.formatNumber(amount);
            grid.cells.get("marketvalue").text = ValueFormatter.formatNumber(marketValue);
            grid.cells.get("realize").text = ValueFormatter.formatNumber(pl);
            // accumulate totals
            totalAmount += amount;
            totalMarketValue += marketValue;
            totalRealize += pl;
            totalShortPl += currentUnrealized;
            totalLongPl += currentPl;

        } catch (Exception ex) {
            AppSession.logError("UpdateToReportTFEX", ex);
        }
    }

    /**
     * Asks the host view to redraw only the given rectangle instead of the whole screen.
     */
    private void invalidateRect(Rect bounds) {
        mainView.postInvalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    private void invalidateView() {
        mainView.postInvalidate();
    }

    /**
     * One listener serves loadingOverlay, portfolioButtonLayer and buttonLayerTfex, dispatching on
     * the control name. A name that matches no case still reaches the redraw at the end.
     */
    private final SelectionListener buttonClickListener = new SelectionListener() {

        @Override
        public void onSelected(ControlPanel.Control button) {
            try {
                // Popup and text-input cases return without redrawing. The chosen value comes back
                // through onMessage under the same control name passed here.
                switch (button.name) {
                    case "sub_select":
                        mainView.showPopupDialog(button.name, subSelectOptions, button.text);
                        return;
                    case "sub_select_tfex":
                        mainView.showPopupDialog(button.name, tfexSubSelectOptions, button.text);
                        return;
                    // Every expand/collapse button goes to setControlPosition with isReset false.
                    // That method reads the button's current text to decide which way to toggle.
                    case "info_expand":
                    case "total_contract":
                    case "grid_expand":
                    case "info_expand_tfex":
                    case "total_expand_tfex":
                    case "total_contract_tfex":
                    case "grid_expand_tfex":
                        setControlPosition(button.name, false);
                        break;
                    // Same as the other toggles, and it also records the access.
                    case "total_expand":
                        setControlPosition(button.name, false);
                        AppSession.saveInternalFunctionAccessLog("Prt_ExpPortTotal", "");
                        break;
                    // Thousands separators are removed so the input dialog opens with a plain
                    // number.
                    case "tbStartedEquity":
                        mainView.showSingleLineInputAsync(button.name, "Input Start Equity", button.text.replace(",", ""));
                        return;
                    // Switching between cost and settlement only swaps the button images, sets
                    // isSettlementMode, recolors rows and reformats totals. Row cell texts keep
                    // the values computed at the last reload until reloadCustomerDataTfex runs
                    // again.
                    case "cost":
                        buttonLayerTfex.getControl("settlement").setImage(unpressedBitmap);
                        buttonLayerTfex.getControl("cost").setImage(pressedBitmap);
                        buttonLayerTfex.getControl(button.name).selected = true;
                        isSettlementMode = false;
                        setColorPortTfex();
                        setCurrentTab();
                        break;
                    case "settlement":
                        buttonLayerTfex.getControl("settlement").setImage(pressedBitmap);
                        buttonLayerTfex.getControl("cost").setImage(unpressedBitmap);
                        buttonLayerTfex.getControl(button.name).selected = true;
                        isSettlementMode = true;
                        setColorPortTfex();
                        setCurrentTab();
                        break;
                }
                // Redraws the whole view after any layout or mode change made above.
                invalidateView();

            } catch (Exception ex) {
                AppSession.logError("OnButtonClick", ex);
            }
        }
    };

    /**
     * Reads TotalCommVAT from the first row of the RETURN record. It returns 0 when the data set
     * is null, the record is absent or empty, or parsing throws, and updateConfirmReport treats 0
     * as "no server total".
     */
    private double getSpTotalCommVat(DataSet dataSet) {
        double SpTotolCommVAT = 0;
        if (dataSet != null) {
            try {
                if (dataSet.containsRecord("RETURN")) {
                    if (dataSet.getRecord("RETURN").getRows().size() > 0)
                        SpTotolCommVAT = ValueFormatter.toDouble(dataSet.getRecord("RETURN").getRow(0).lookup("TotalCommVAT").toString());
                }
            } catch (Exception ex) {
                AppSession.logError("GetSpTotolCommVAT", ex);
            }
        }
        return SpTotolCommVAT;
    }

    /**
     * The settlement flag is taken from the selection string before the fetch starts, so rows
     * built in onResult use the matching prices. Any string other than "Portfolio - Settlement"
     * means cost mode.
     */
    private void reloadCustomerDataTfex() {
        try {
            isSettlementMode = currentTfexSubSelect.equals("Portfolio - Settlement");
            new BackgroundTask().execute(customerTfexListener, "");
        } catch (Exception ex) {
            AppSession.logError("RealoadCustDataTFEX", ex);
        }
    }

    /**
     * Starts the background fetch. Which report gets filled is decided from currentSubSelect, both
     * when the request is made and again when the result is applied.
     */
    private void reloadReport() {
        try {
            new BackgroundTask().execute(portfolioListener, "");
        } catch (Exception ex) {
            AppSession.logError("ReloadReport", ex);
        }
    }

    /**
     * Rebuilds the Tfex position table from customerTfexData. Margin labels are refreshed first
     * and the running totals zeroed before the row loop. When the position record is missing or
     * empty, the totals are still zeroed but the table, its colors and the totals panel are left
     * unchanged.
     */
    private void reloadReportTfex() {
        try {
            updateMarginInfo();
            totalAmount = 0;
            totalMarketValue = 0;
            totalRealize = 0;
            totalShortPl = 0;
            totalLongPl = 0;
            if (customerTfexData != null) {
                if (customerTfexData.getItems().containsKey("ITDSD_GET_CUST_POSI")) {
                    if (customerTfexData.getRecord("ITDSD_GET_CUST_POSI").getRows().size() > 0) {
                        reportTfex.setRowCount(customerTfexData.getRecord("ITDSD_GET_CUST_POSI").getRows().size());
                        int rowIndex = 0;
                        for (ValueIndex record : customerTfexData.getRecord("ITDSD_GET_CUST_POSI").getRows()) {
                            String series = record.lookup("Series").toString().trim();
                            OrderBook.Order order = AppSession.derivStore.getByName(series);
                            // The inner loop takes the first Realize row with the same trimmed
                            // series and the same side, scales its realize value by the contract
                            // multiplier and stops. If nothing matches, both amounts stay 0.
                            // Example: realize 1.5 with multiplier 200 gives 300 for that row.
                            double shortPl = 0;
                            double lonPl = 0;
                            // realized P/L of the same series and side
                            for (ValueIndex records : customerTfexData.getRecord("Realize").getRows()) {
                                String position = records.lookup("Side").toString();
                                if (!series.equals(records.lookup("Series").toString().trim()) || !position.equals(record.lookup("Side").toString())) {
                                    continue;
                                }
                                if (position.equals("L")) {
                                    lonPl = ValueFormatter.toDouble(records.lookup("realize").toString()) * order.multiplier;
                                    shortPl = 0;
                                } else {
                                    shortPl = ValueFormatter.toDouble(records.lookup("realize").toString()) * order.multiplier;
                                    lonPl = 0;
                                }
                                break;
                            }
                            // A record whose side is neither L nor S is not written, but rowIndex
                            // still advances, so its row keeps whatever text it had.
                            if (record.lookup("Side").toString().equals("L"))
                                updateTfexPosition(rowIndex, record, lonPl, order);
                            else if (record.lookup("Side").toString().equals("S"))
                                updateTfexPosition(rowIndex, record, shortPl, order);
                            rowIndex++;
                        }
                        // Coloring and totals run only after every row is written, because the
                        // totals are sums over all rows.
                        setColorPortTfex();
                        setTotalPort();
                        reportTfex.keyColumn = "series";
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReloadReportTFEX", ex);
        }
    }

    /**
     * Colors each filled Tfex row from the number in its pl cell, read after removing thousands
     * separators: above 0 is green, below 0 red, and exactly 0 yellow. The side cell is not
     * recolored, so it keeps the cyan or magenta set in updateTfexPosition.
     */
    private void setColorPortTfex() {
        try {
            int color;
            GridRow grid;
            for (int i = 0, limit = reportTfex.getRowCount(); i < limit; i++) {
                grid = reportTfex.getRow(i);
                if (grid != null) {
                    color = Color.YELLOW;
                    // The pl text was produced by formatNumber, so separators must be removed
                    // before it is parsed back.
                    double pl = ValueFormatter.toDouble(grid.cells.get("pl").text.replace(",", ""));
                    // background color switch by trend
                    if (pl > 0)
                        color = Color.GREEN;
                    else if (pl < 0)
                        color = Color.RED;
                    // Every value cell of the row gets the same trend color.
                    grid.getState("series").color = color;
                    grid.getState("onhand").color = color;
                    grid.getState("avg").color = color;
                    grid.getState("last").color = color;
                    grid.getState("unrealpct").color = color;
                    grid.cells.get("sellable").color = color;
                    grid.cells.get("amount").color = color;
                    grid.cells.get("marketvalue").color = color;
                    grid.cells.get("pl").color = color;
                    grid.cells.get("realize").color = color;
                }
            }
        } catch (Exception ex) {
            AppSession.logError("SetColorPortTFEX", ex);
        }
    }

    /**
     * In the equity layout, shows the one table that matches currentSubSelect and turns on the
     * total panel only for Profit/Loss. In the Tfex layout it only updates the selector label and
     * the totals. Both paths redraw.
     */
    private void setCurrentTab() {
        try {
            if (AppSession.isEntryAccount) {
                // "Total Realized" is matched with endsWith, while the other two tables use
                // equals.
                stockReport.visible = currentSubSelect.equals("Profit/Loss");
                totalPanel.enabled = currentSubSelect.equals("Profit/Loss");
                portfolioButtonLayer.getControl("grid_expand").visible = true;
                portfolioButtonLayer.getControl("total_expand").visible = currentSubSelect.equals("Profit/Loss");
                confirmReport.visible = currentSubSelect.equals("Confirm Summary");
                realizeReport.visible = currentSubSelect.endsWith("Total Realized");
                //title text
                portfolioButtonLayer.getControl("sub_select").text = currentSubSelect;
                currentTab = currentSubSelect;
                switch (currentSubSelect) {
                    case "Profit/Loss":
                        setTotalPort();
                        break;
                    case "Total Realized":
                        break;
                    case "Confirm Summary":
                        break;
                }
                invalidateView();
            } else {
                // The chained assignment sets the selector button text and currentTfexTab to the
                // same string.
                currentTfexTab = buttonLayerTfex.getControl("sub_select_tfex").text = currentTfexSubSelect;
                setTotalPort();
                invalidateView();
            }
        } catch (Exception ex) {
            AppSession.logError("SetCurrentTab", ex);
        }
    }

    /**
     * Turns a displayed tab name into the code passed to saveInternalFunctionAccessLog. Any
     * unlisted name returns an empty string.
     */
    private String getTabCode(String tab) {
        switch (tab) {

            case "Total Realized":
                return "E_Total_Realize";
            case "Confirm Summary":
                return "E_C-Summary";
            case "Profit/Loss":
                return "E_Profit_Loss";
            case "Portfolio - Cost":
                return "T_Port_cost";
            case "Portfolio - Settlement":
                return "T_Port_Settle";
        }
        return "";
    }

    /**
     * Shows or hides the "Loading..." splash and redraws only its rectangle. Both listeners call
     * it with true at the start of doInBackground and with false at the end of onResult.
     */
    private void setLoading(boolean visible) {
        // show loading image
        try {
            loadingOverlay.getControl("splash").visible = visible;
            invalidateRect(loadingOverlay.getBounds("splash"));
        } catch (Exception ex) {
            AppSession.logError("SetLoading", ex);
        }
    }

    /**
     * Builds every panel, button layer and table for both layouts once, whichever layout is
     * active. Later code only changes bounds, visibility and text. Horizontal positions are
     * factors of viewWidth and vertical ones factors of scale. An exception part way leaves every
     * view after that point null.
     */
    private void initView() {
        try {
            // loading overlay
            loadingOverlay = new ControlPanel(viewWidth, viewHeight - 2.0f);
            // loading title
            loadingOverlay.addSimpleButton(5, "splash", "Loading...", 16, 14 * scale, 12, scale);
            // The splash starts hidden and its text is set 3 units smaller than given.
            loadingOverlay.getControl("splash").visible = false;
            loadingOverlay.getControl("splash").textSize -= 3;
            loadingOverlay.setListener(buttonClickListener);

            // Decoded once here and reused whenever the cost/settlement buttons swap state.
            pressedBitmap = BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.pressbt);
            unpressedBitmap = BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.unpressbt);
            tabRowTop = 2.4f;
            portfolioButtonLayer = new ControlPanel(viewWidth, viewHeight - 3);
            // sub select
            portfolioButtonLayer.addSimpleButton(13, "sub_select", currentSubSelect, 1.0f, tabRowTop * scale, 21.5f, 1.1f * scale);
            // expand
            int btnX = (int) (viewWidth * 41.0f);
            // The two header buttons sit on the tab row: info_expand at x factor 41 and
            // grid_expand at 36. With scale 40 and buttonSize 36, info_expand spans y 96 to 132.
            int btnY = (int) (tabRowTop * scale);
            buttonSize = (int) (0.9f * scale);
            // The text "expand" works as state, not as a caption: setControlPosition compares it
            // to decide whether the next toggle expands or collapses.
            portfolioButtonLayer.addImageButton(
                    "info_expand",
                    "expand",
                    BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand),
                    new Rect(btnX, btnY, btnX + buttonSize, btnY + buttonSize),
                    0,
                    0,
                    true);
            // total row expand
            btnX = (int) (viewWidth * 36.0f);
            portfolioButtonLayer.addImageButton(
                    "grid_expand",
                    "expand",
                    BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand_all),
                    new Rect(btnX, btnY, btnX + buttonSize, btnY + buttonSize),
                    0,
                    0,
                    true);
            //Total Expand
            btnX = (int) (viewWidth * 1);
            // The two total buttons share x but differ in row. At 21.45 the button sits inside the
            // plain total row, which spans 21.3 to 22.5; at 18.55 it sits inside the expanded
            // total panel, which spans 18.4 to 22.5.
            btnY = (int) (scale * 21.45);
            portfolioButtonLayer.addImageButton(
                    "total_expand",
                    "",
                    BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.collapse),
                    new Rect(btnX, btnY, btnX + buttonSize, btnY + buttonSize),
                    0,
                    0,
                    true);
            //Total Collapse
            btnX = (int) (viewWidth * 1);
            btnY = (int) (scale * 18.55);
            portfolioButtonLayer.addImageButton(
                    "total_contract",
                    "",
                    BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand),
                    new Rect(btnX, btnY, btnX + buttonSize, btnY + buttonSize),
                    0,
                    0,
                    true);

            // Only one button of the total pair is visible at a time, starting with the expand
            // button.
            portfolioButtonLayer.getControl("total_contract").visible = false;
            portfolioButtonLayer.setListener(buttonClickListener);
            // stock row
            infoPanelHeight = 2.2f;
            expandedInfoHeight = 4.2f;
            expandedInfoHeightTfex = 6.1f;
            labelColumnX = 1.0f;
            valueColumnX = 17.0f;
            rightColumnX = 32.0f;
            // The info panel is a three-column grid at x factors 1, 17 and 32. Names starting with
            // @ are captions and plain names are values, placed at row pairs 0/1, 2/3 and 4/5. At
            // the collapsed height of 2.2 only the first pair fits.
            infoPanel = new ChartView("intzaInfo", scale, viewWidth, viewHeight + 1.0f, new Rect(0, 0, (int) (viewWidth * 45.0f), (int) (infoPanelHeight * scale)));
            // Credit Line 1st row
            infoPanel.addLabel("@creditline", "Credit Line", labelColumnX, 0.0f, 1.0f, 14.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("creditline", "", labelColumnX, 1.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, 1f, false, Paint.Align.LEFT);
            infoPanel.addLabel("@buylimit", "", valueColumnX, 0.0f, 1.0f, 10.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("buylimit", "", valueColumnX, 1.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, 1f, false, Paint.Align.LEFT);
            infoPanel.addLabel("@equity", "Equity", rightColumnX, 0.0f, 1.0f, 10.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("equity", "", rightColumnX, 1.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.LEFT);
            // 2nd row
            infoPanel.addLabelOnce("@highlimit", "", labelColumnX, 2.0f, 1.0f, 14.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT, false);
            // Items in the second and third rows are the ones setControlPosition shows or hides as
            // the panel expands and collapses.
            infoPanel.addLabelOnce("highlimit", "", labelColumnX, 3.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, 1f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("@mm", "%MM", valueColumnX, 2.0f, 1.0f, 14.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("mm", "", valueColumnX, 3.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("@cash_bal", "Cash Balance", rightColumnX, 2.0f, 1.0f, 14.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("cash_bal", "", rightColumnX, 3.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.LEFT, false);
            // 3rd row
            infoPanel.addLabelOnce("@magin_req", "Margin Required", labelColumnX, 4.0f, 1.0f, 14.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("magin_req", "", labelColumnX, 5.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("@loan", "Liabilities(Loan)", valueColumnX, 4.0f, 1.0f, 14.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("loan", "", valueColumnX, 5.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.LEFT, false);

            //Acc Type
            infoPanel.addLabelOnce("@acctypeR2", "Acc Type", valueColumnX, 2.0f, 1.0f, 14.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT, false);
            // Account type appears twice. setControlPosition shows the third-row copy for credit
            // account types, whose second row holds %MM and cash balance, and the second-row copy
            // otherwise.
            infoPanel.addLabelOnce("acctypeR2", "", valueColumnX, 3.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, -3.0f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("@acctypeR3", "Acc Type", rightColumnX, 4.0f, 1.0f, 14.00f, Color.WHITE, -2.0f, false, Paint.Align.LEFT, false);
            infoPanel.addLabelOnce("acctypeR3", "", rightColumnX, 5.0f, 1.0f, 14.00f, AppSession.ColorPalette.yellowColor, -3.0f, false, Paint.Align.LEFT, false);

            // line color
            infoPanel.lineColor = Color.GRAY;
            // holding report
            // grid bottom
            reportTopFactor = 3.6f;
            // The report tables start at row 3.6, just under the tab row (2.4 plus a 1.1 high
            // button). The Profit/Loss table ends at 21.3, where the plain total row begins, and
            // it ends at 18.4 while the 4.1 row expanded panel is open. Both total panels
            // therefore end at 22.5.
            totalRowTop = 21.3f;
            totalExpandTop = 18.4f;
            // The detail cell overrides sit at row offsets 1.0 to 1.8, 1.8 to 2.6 and 2.6 to 3.4,
            // below the 3.5 passed as the last argument. confirmReport, whose only detail line
            // ends at 1.8, passes 1.8 there instead.
            stockReport = new TableView(
                    "intzaReport",
                    new Rect(0, (int) (reportTopFactor * scale), (int) (viewWidth * 45.0f), (int) (totalRowTop * scale)),
                    scale * 1.25f,
                    viewHeight + 1.0f, viewWidth,
                    10, 10,
                    true,
                    true,
                    3.5f);
            // report columns
            stockReport.addColumnAligned("stock", "Symbol", 25.0f, -1.0f, Paint.Align.LEFT, Paint.Align.LEFT);
            // Captions of the detail cells start with @ and show fixed text; the value cells next
            // to them are filled per row by updatePortfolioReport.
            stockReport.addColumnAligned("onhand", "OnHand", 24.0f, -2.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            stockReport.addColumnAligned("avg", "Avg", 17.0f, -1.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            stockReport.addColumnAligned("last", "Last", 17.0f, -1.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            stockReport.addColumnAligned("unrealpct", "%UnRL", 17.0f, -1.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            // cell layout override
            stockReport.addSimpleCellOverride("@sellable", "Sellable", 2.0f, 1.0f, 10.0f, 1.8f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            // Value cells are right-aligned, and each is paired with the caption on its left in
            // the same line.
            stockReport.addSimpleCellOverride("sellable", "", 12.0f, 1.0f, 22.0f, 1.8f, Color.WHITE, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            stockReport.addSimpleCellOverride("@cost", "Cost", 23.0f, 1.0f, 32.0f, 1.8f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            stockReport.addSimpleCellOverride("cost", "", 33.0f, 1.0f, 44.0f, 1.8f, Color.WHITE, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            stockReport.addSimpleCellOverride("@real", "Realized", 2.0f, 1.8f, 10.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            stockReport.addSimpleCellOverride("real", "", 12.0f, 1.8f, 22.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            stockReport.addSimpleCellOverride("@currvalue", "Current Val", 23.0f, 1.8f, 32.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 3.0f, false, Paint.Align.LEFT, true);
            stockReport.addSimpleCellOverride("currvalue", "", 33.0f, 1.8f, 44.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            stockReport.addSimpleCellOverride("@netsettle", "NetSettle", 2.0f, 2.6f, 10.0f, 3.4f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            stockReport.addSimpleCellOverride("netsettle", "", 12.0f, 2.6f, 22.0f, 3.4f, Color.rgb(190, 94, 28), 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            stockReport.addSimpleCellOverride("@pl", "Unreal P/L", 23.0f, 2.6f, 32.0f, 3.4f, Color.LTGRAY, 0, viewHeight - 3.0f, false, Paint.Align.LEFT, true);
            stockReport.addSimpleCellOverride("pl", "", 33.0f, 2.6f, 44.0f, 3.4f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            // do init layout
            stockReport.reload();
            // Scrolling is turned off on every table here; layout changes are reported through
            // layoutListener, which redraws the table's bounds.
            stockReport.showSelectionMarker = true;
            stockReport.scrollEnabled = false;
            // Unlike realizeReport and confirmReport, this table gets no drag listener, so
            // horizontal drags over it never reach onSliding.
            stockReport.setScrollListener(layoutListener);
            // set record click listener
            stockReport.setClickListener(recordClickListener);
            // The column named as key here is the same column recordClickListener reads to set the
            // order filter.
            stockReport.keyColumn = "stock";
            // total row
            totalPanel = new ChartView("intzaTotalPort", scale, viewWidth, viewHeight, 0.0f, totalRowTop, 45.0f, totalRowTop + 1.2f);
            // portfolio
            totalPanel.addLabel("@total", "Total", 5.0f, totalRowTop, 1.0f, 20.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            // The plain total row holds only the unrealized percentage. The expanded panel adds
            // cost, current value, realized and unrealized amounts.
            totalPanel.addLabel("totunrealpct", "", 29.0f, totalRowTop, 1.0f, 16.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            // line color
            totalPanel.borderColor = Color.GRAY;
            // Runs from 18.4 to 22.5, so it covers the lower part of where the table would
            // otherwise be. setControlPosition shortens stockReport to match when it opens this
            // panel.
            totalExpandPanel = new ChartView("intzaTotalPortExpand", scale, viewWidth, viewHeight, 0.0f, totalExpandTop, 45.0f, totalExpandTop + 4.1f);
            //portfolio expand
            totalExpandPanel.addLabel("@total", "Total", 5.0f, totalExpandTop, 1.0f, 20.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanel.addLabel("@totcost", "Cost", 23.0f, totalExpandTop + 1, 1.0f, 16.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanel.addLabel("totcost", "", 29.0f, totalExpandTop + 1, 1.0f, 16.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            totalExpandPanel.addLabel("@totunrealpct", "%Unrealized", 1.0f, totalExpandTop + 1, 1.0f, 10.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanel.addLabel("totunrealpct", "", 10.0f, totalExpandTop + 1, 1.0f, 12.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            totalExpandPanel.addLabel("@totcurrentval", "Current Val", 23.0f, totalExpandTop + 2, 1.0f, 10.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanel.addLabel("totcurrentval", "", 30.0f, totalExpandTop + 2, 1.0f, 15.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            totalExpandPanel.addLabel("@totreal", "Realized", 1.0f, totalExpandTop + 2, 1.0f, 8.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanel.addLabel("totreal", "", 10.0f, totalExpandTop + 2, 1.0f, 12.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            totalExpandPanel.addLabel("@totunreal", "Unrealized", 23.0f, totalExpandTop + 3, 1.0f, 10.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanel.addLabel("totunreal", "", 30.0f, totalExpandTop + 3, 1.0f, 15.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            // line color
            totalExpandPanel.borderColor = Color.GRAY;
            totalExpandPanel.backgroundColor = Color.rgb(20, 20, 20);
            // Starts hidden; only the total_expand button turns it on.
            totalExpandPanel.enabled = false;
            // bounds shared by the realize, confirm and tfex reports
            Rect reportBounds = new Rect(0, (int) (reportTopFactor * scale), (int) (viewWidth * 45.0f), (int) ((totalRowTop + 1.2f) * scale));
            // realize report
            realizeReport = new TableView(
                    "intzaRealize",
                    reportBounds,
                    scale * 1.25f,
                    viewHeight + 1.0f, viewWidth,
                    11, 11,
                    true,
                    true,
                    3.5f);
            // report columns
            realizeReport.addColumnAligned("stock", "Symbol", 25.0f, -2.0f, Paint.Align.LEFT, Paint.Align.LEFT);
            // The realize and confirm tables reach down to 22.5, over the total row area, because
            // no total panel is shown on their tabs.
            realizeReport.addColumnAligned("sc_avg", "S/C Avg", 25.0f, -2.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            realizeReport.addColumnAligned("cost_avg", "Cost Avg", 25.0f, -2.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            realizeReport.addColumnAligned("real_pl", "Real P/L", 25.0f, -2.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            // cell layout override
            realizeReport.addSimpleCellOverride("@start", "Start", 1.0f, 1.0f, 10.0f, 1.8f, Color.LTGRAY, 0, viewHeight - 4.0f, false, Paint.Align.LEFT, true);
            // Detail lines: start volume and cost amount, sell/cover volume and amount, buy/hold
            // volume and the type/trustee text built in updateRealizeReport.
            realizeReport.addSimpleCellOverride("start", "", 12.0f, 1.0f, 20.0f, 1.8f, Color.WHITE, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            realizeReport.addSimpleCellOverride("@cost_amount", "Cost Amount", 21.0f, 1.0f, 32.0f, 1.8f, Color.LTGRAY, 0, viewHeight - 4.0f, false, Paint.Align.LEFT, true);
            realizeReport.addSimpleCellOverride("cost_amount", "", 31.0f, 1.0f, 44.0f, 1.8f, Color.WHITE, 0, viewHeight - 3.0f, false, Paint.Align.RIGHT, true);
            realizeReport.addSimpleCellOverride("@sc", "S/C Today", 1.0f, 1.8f, 10.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 4.0f, false, Paint.Align.LEFT, true);
            realizeReport.addSimpleCellOverride("sc", "", 12.0f, 1.8f, 20.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            realizeReport.addSimpleCellOverride("@sc_amount", "S/C Amount", 21.0f, 1.8f, 32.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 4.0f, false, Paint.Align.LEFT, true);
            realizeReport.addSimpleCellOverride("sc_amount", "", 31.0f, 1.8f, 44.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 3.0f, false, Paint.Align.RIGHT, true);
            realizeReport.addSimpleCellOverride("@bh", "B/H Today", 1.0f, 2.6f, 10.0f, 3.4f, Color.LTGRAY, 0, viewHeight - 4.0f, false, Paint.Align.LEFT, true);
            realizeReport.addSimpleCellOverride("bh", "", 12.0f, 2.6f, 20.0f, 3.4f, Color.TRANSPARENT, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            realizeReport.addSimpleCellOverride("@type", "Type/TTF", 21.0f, 2.6f, 32.0f, 3.4f, Color.LTGRAY, 0, viewHeight - 4.0f, false, Paint.Align.LEFT, true);
            realizeReport.addSimpleCellOverride("type", "", 31.0f, 2.6f, 44.0f, 3.4f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            // do init layout
            realizeReport.reload();
            // line color
            realizeReport.outlineColor = Color.GRAY;
            realizeReport.showSelectionMarker = true;
            realizeReport.scrollEnabled = false;
            // Horizontal drags on the realize and confirm tables go to onSliding through
            // slideListener.
            realizeReport.setDragListener(slideListener);
            realizeReport.setScrollListener(layoutListener);
            // set record click listener
            realizeReport.setClickListener(recordClickListener);
            realizeReport.keyColumn = "stock";
            // confirm summary report
            confirmReport = new TableView(
                    "intzaSummary",
                    reportBounds,
                    scale * 1.25f,
                    viewHeight + 1.0f, viewWidth,
                    11, 11,
                    true,
                    true,
                    1.8f);
            // report columns
            confirmReport.addColumn("side", "Side", 10.0f, -3, Paint.Align.CENTER);
            // The side column is the key column of this table, while recordClickListener still
            // reads the stock column for the order filter.
            confirmReport.addColumnAligned("stock", "Symbol", 25.0f, -2.0f, Paint.Align.LEFT, Paint.Align.LEFT);
            confirmReport.addColumnAligned("volume", "Volume", 24.0f, -3.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            confirmReport.addColumnAligned("price", "Price", 16.0f, -3.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            confirmReport.addColumnAligned("amount", "Amount", 24.0f, -3.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            // cell layout override
            confirmReport.addSimpleCellOverride("@commvat", "CommVat", 2.0f, 1.0f, 10.0f, 1.8f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            confirmReport.addSimpleCellOverride("commvat", "", 12.0f, 1.0f, 22.0f, 1.8f, Color.WHITE, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            confirmReport.addSimpleCellOverride("@netamount", "Net Amount", 23.0f, 1.0f, 32.0f, 1.8f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            // Only commission and net amount are detail cells. addConfirmRow leaves them in their
            // default white, whereas the column cells get the group color.
            confirmReport.addSimpleCellOverride("netamount", "", 33.0f, 1.0f, 44.5f, 1.8f, Color.WHITE, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            // line color
            confirmReport.outlineColor = Color.GRAY;
            confirmReport.showSelectionMarker = true;
            confirmReport.scrollEnabled = false;
            // do init layout
            confirmReport.reload();
            confirmReport.setDragListener(slideListener);
            confirmReport.setScrollListener(layoutListener);
            // set record click listener
            confirmReport.setClickListener(recordClickListener);
            // Selecting a row here sets the order filter from the stock column, which is blank on
            // the group total rows.
            confirmReport.keyColumn = "side";

            //TFEX
            buttonLayerTfex = new ControlPanel(viewWidth, viewHeight - 3.5f);
            // sub select
            buttonLayerTfex.addSimpleButton(13, "sub_select_tfex", currentTfexSubSelect, 1.0f, tabRowTop * scale, 21.5f, 1.1f * scale);
            // expand
            btnX = (int) (viewWidth * 41.0f);
            // The Tfex buttons copy the positions used on the equity layer, so the two layers line
            // up when switching layouts.
            btnY = (int) (tabRowTop * scale);
            buttonSize = (int) (0.9f * scale);
            buttonLayerTfex.addImageButton(
                    "info_expand_tfex",
                    "expand",
                    BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand),
                    new Rect(btnX, btnY, btnX + buttonSize, btnY + buttonSize),
                    0,
                    0,
                    true);
            // total row expand
            btnX = (int) (viewWidth * 36.0f);
            buttonLayerTfex.addImageButton(
                    "grid_expand_tfex",
                    "expand",
                    BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand_all),
                    new Rect(btnX, btnY, btnX + buttonSize, btnY + buttonSize),
                    0,
                    0,
                    true);
            //Total Expand
            btnX = (int) (viewWidth * 1);
            btnY = (int) (scale * 21.45);
            buttonLayerTfex.addImageButton(
                    "total_expand_tfex",
                    "",
                    BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.collapse),
                    new Rect(btnX, btnY, btnX + buttonSize, btnY + buttonSize),
                    0,
                    0,
                    true);

            //Total Collapse
            btnX = (int) (viewWidth * 1);
            btnY = (int) (scale * 18.55);
            buttonLayerTfex.addImageButton(
                    "total_contract_tfex",
                    "",
                    BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand),
                    new Rect(btnX, btnY, btnX + buttonSize, btnY + buttonSize),
                    0,
                    0,
                    true);
            // As on the equity layer, only the expand button of the total pair starts visible.
            buttonLayerTfex.getControl("total_contract_tfex").visible = false;
            buttonLayerTfex.setListener(buttonClickListener);
            // Same column factors and row pairs as the equity info panel, with Tfex figures in
            // place of credit figures.
            infoPanelTfex = new ChartView("intzaInfoTFEX", scale, viewWidth, viewHeight + 1.0f, 0, 0, (int) (viewWidth * 45.0f), (int) (infoPanelHeight * scale));
            // Credit Line 1st row
            infoPanelTfex.addLabel("@lineavailable", "Line Available", labelColumnX, 0.0f, 1.0f, 14.00f, Color.WHITE, -3.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("lineavailable", "", labelColumnX, 1.0f, 1.0f, 14.00f, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("@ee", "Excess Equity", valueColumnX, 0.0f, 1.0f, 14.00f, Color.WHITE, -3.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("ee", "", valueColumnX, 1.0f, 1.0f, 14.00f, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("@equity", "Equity", rightColumnX, 0.0f, 1.0f, 14.00f, Color.WHITE, -3.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("equity", "", rightColumnX, 1.0f, 1.0f, 14.00f, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
            // 2nd row
            infoPanelTfex.addLabel("@Margin", "Margin", labelColumnX, 2.0f, 1.0f, 14.00f, Color.WHITE, -3.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("Margin", "", labelColumnX, 3.0f, 1.0f, 14.00f, Color.YELLOW, -2.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("@comvat", "ComVat", valueColumnX, 2.0f, 1.0f, 14.00f, Color.WHITE, -3.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("comvat", "", valueColumnX, 3.0f, 1.0f, 14.00f, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("@depositwithdraw", "Deposit", rightColumnX, 2.0f, 1.0f, 14.00f, Color.WHITE, -3.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("depositwithdraw", "", rightColumnX, 3.0f, 1.0f, 14.00f, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
            // 3rd row
            infoPanelTfex.addLabel("@creditlinetfex", "Cr-Line", labelColumnX, 4.0f, 1.0f, 14.00f, Color.WHITE, -3.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("creditlinetfex", "", labelColumnX, 5.0f, 1.0f, 14.00f, Color.YELLOW, -2.0f, false, Paint.Align.LEFT);
            // The credit line item is only shown when the Tfex info panel is expanded.
            infoPanelTfex.getItem("@creditlinetfex").visible = false;
            infoPanelTfex.getItem("creditlinetfex").visible = false;
            // Width 28 makes the call/force text run over the middle and right columns, since the
            // third row has nothing in the right column.
            infoPanelTfex.addLabel("@callfoce", "Call/Force", valueColumnX, 4.0f, 1.0f, 28.00f, Color.WHITE, -3.0f, false, Paint.Align.LEFT);
            infoPanelTfex.addLabel("callfoce", "", valueColumnX, 5.0f, 1.0f, 28.00f, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

            // line color
            infoPanelTfex.lineColor = Color.GRAY;

            // holding report
            reportTfex = new TableView(
                    "intzaReportTFEX",
                    reportBounds,
                    scale * 1.25f,
                    viewHeight + 1.0f, viewWidth,
                    10, 10,
                    true,
                    true,
                    3.5f);
            // These keys must match the names updateTfexPosition and setColorPortTfex look up in
            // each row.
            reportTfex.addColumnAligned("series", "Symbol", 23.0f, -3.0f, Paint.Align.LEFT, Paint.Align.LEFT);
            reportTfex.addColumnAligned("side", "L/S", 12.0f, -3.0f, Paint.Align.CENTER, Paint.Align.CENTER);
            reportTfex.addColumnAligned("onhand", "OnHand", 13.0f, -3.0f, Paint.Align.RIGHT, Paint.Align.CENTER);
            reportTfex.addColumnAligned("avg", "Avg", 19.0f, -5.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            reportTfex.addColumnAligned("last", "Last", 17.0f, -5.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            reportTfex.addColumnAligned("unrealpct", "%UnRL", 15.0f, -3.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            // cell layout override
            reportTfex.addSimpleCellOverride("@sellable", "Sellable", 2.0f, 1.0f, 10.0f, 1.8f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            reportTfex.addSimpleCellOverride("sellable", "", 12.0f, 1.0f, 22.0f, 1.8f, Color.WHITE, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            reportTfex.addSimpleCellOverride("@amount", "Amount", 23.0f, 1.0f, 32.0f, 1.8f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            reportTfex.addSimpleCellOverride("amount", "", 33.0f, 1.0f, 44.0f, 1.8f, Color.WHITE, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            reportTfex.addSimpleCellOverride("@realize", "Realized", 2.0f, 1.8f, 10.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.LEFT, true);
            reportTfex.addSimpleCellOverride("realize", "", 12.0f, 1.8f, 22.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            reportTfex.addSimpleCellOverride("@marketvalue", "Market Val", 23.0f, 1.8f, 32.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 3.0f, false, Paint.Align.LEFT, true);
            reportTfex.addSimpleCellOverride("marketvalue", "", 33.0f, 1.8f, 44.0f, 2.6f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            reportTfex.addSimpleCellOverride("@pl", "Unreal P/L", 23.0f, 2.6f, 32.0f, 3.4f, Color.LTGRAY, 0, viewHeight - 3.0f, false, Paint.Align.LEFT, true);
            reportTfex.addSimpleCellOverride("pl", "", 33.0f, 2.6f, 44.0f, 3.4f, Color.LTGRAY, 0, viewHeight - 2.0f, false, Paint.Align.RIGHT, true);
            // do init layout
            reportTfex.reload();
            reportTfex.showSelectionMarker = true;
            reportTfex.scrollEnabled = false;
            reportTfex.setScrollListener(layoutListener);
            // set record click listener
            reportTfex.setClickListener(recordClickListener);
            // total row
            totalPanelTfex = new ChartView("intzaTFEXTotalPort", scale, viewWidth, viewHeight, 0.0f, totalRowTop, 45.0f, totalRowTop + 1.2f);
            // portfolio
            totalPanelTfex.addLabel("@total", "Total", 5.0f, totalRowTop, 1.0f, 20.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            // The Tfex total labels use names ("totalunrealpct", "totalamount" and others)
            // different from the equity ones, and setTotalPort uses the matching set for each
            // layout.
            totalPanelTfex.addLabel("totalunrealpct", "", 29.0f, totalRowTop, 1.0f, 16.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            // line color
            totalPanelTfex.borderColor = Color.GRAY;
            totalExpandPanelTfex = new ChartView("intzaTFEXTotalPortExpand", scale, viewWidth, viewHeight, 0.0f, totalExpandTop, 45.0f, totalExpandTop + 4.1f);
            //portfolio expand
            totalExpandPanelTfex.addLabel("@total", "Total", 5.0f, totalExpandTop, 1.0f, 20.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanelTfex.addLabel("@totalunrealpct", "%Unrealized", 1.0f, totalExpandTop + 1, 1.0f, 10.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanelTfex.addLabel("totalunrealpct", "", 10.0f, totalExpandTop + 1, 1.0f, 12.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            totalExpandPanelTfex.addLabel("@totalamount", "Amount", 23.0f, totalExpandTop + 1, 1.0f, 16.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanelTfex.addLabel("totalamount", "", 29.0f, totalExpandTop + 1, 1.0f, 16.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            totalExpandPanelTfex.addLabel("@totalmkt", "Market Val", 23.0f, totalExpandTop + 2, 1.0f, 10.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanelTfex.addLabel("totalmkt", "", 30.0f, totalExpandTop + 2, 1.0f, 15.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            totalExpandPanelTfex.addLabel("@totalreal", "Realized", 1.0f, totalExpandTop + 2, 1.0f, 8.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanelTfex.addLabel("totalreal", "", 10.0f, totalExpandTop + 2, 1.0f, 12.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            totalExpandPanelTfex.addLabel("@totalunreal", "Unrealized", 23.0f, totalExpandTop + 3, 1.0f, 10.0f, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            totalExpandPanelTfex.addLabel("totalunreal", "", 30.0f, totalExpandTop + 3, 1.0f, 15.0f, Color.YELLOW, 0.0f, false, Paint.Align.RIGHT);
            // line color
            totalExpandPanelTfex.borderColor = Color.GRAY;
            // Starts hidden, like the equity expanded total.
            totalExpandPanelTfex.enabled = false;
        } catch (Exception ex) {
            AppSession.logError("InitView", ex);
        }
    }

    /**
     * Formats the running totals into whichever total panels belong to the active layout. It does
     * not sum anything itself; it only divides, to get percentages, and picks colors.
     */
    private void setTotalPort() {
        String txt;
        try {
            if (AppSession.isEntryAccount) {
                // The percentage is recomputed only when cost is positive; otherwise the last
                // stored value, which resets zero, is shown. Example: cost 100000 and unrealized
                // -2500 give -2.5.
                if (totalCost > 0) {
                    totalUnrealizedPct = (totalUnrealized / totalCost) * 100;
                }
                txt = ValueFormatter.formatNumber(totalUnrealizedPct);
                totalPanel.getItem("totunrealpct").text = txt;
                totalPanel.getItem("totunrealpct").color = TradeHelper.compareTrend(totalUnrealized, 0.0);
                //
                txt = ValueFormatter.formatNumber(totalUnrealizedPct);
                totalExpandPanel.getItem("totunrealpct").text = txt;
                // The expanded label is green only when unrealized is above 0, so exactly 0 shows
                // red, while the plain row uses compareTrend.
                totalExpandPanel.getItem("totunrealpct").color = totalUnrealized > 0 ? Color.GREEN : Color.RED;
                //
                txt = ValueFormatter.formatAmount(totalCost, true);
                totalExpandPanel.getItem("totcost").text = txt;
                //
                txt = ValueFormatter.formatAmount(totalCurrentValue, true);
                totalExpandPanel.getItem("totcurrentval").text = txt;
                //
                txt = ValueFormatter.formatAmount(totalUnrealized, true);
                totalExpandPanel.getItem("totunreal").text = txt;
                totalExpandPanel.getItem("totunreal").color = TradeHelper.compareTrend(totalUnrealized, 0.0);
                //
                txt = ValueFormatter.formatAmount(totalRealized, true);
                totalExpandPanel.getItem("totreal").text = txt;
                totalExpandPanel.getItem("totreal").color = TradeHelper.compareTrend(totalRealized, 0.0);
            } else {
                // Both percentages are derived from totalAmount. Example: totalAmount 40000 with
                // totalShortPl 2000 gives 5.00 for the cost view; totalLongPl 2800 gives 7.00 for
                // the settlement view. Neither changes while totalAmount is not positive.
                if (totalAmount > 0) {
                    totalPlPct = (totalShortPl / totalAmount) * 100;
                    totalLongPlPct = (totalLongPl / totalAmount) * 100;
                }
                // Settlement mode shows the mark-price total and cost mode the cost-based total.
                if (isSettlementMode) {
                    txt = ValueFormatter.formatSignedWithSuffixDigits(totalLongPlPct, true, "", 2);
                    totalPanelTfex.getItem("totalunrealpct").text = txt;
                    totalPanelTfex.getItem("totalunrealpct").color = TradeHelper.compareTrend(totalLongPlPct, 0.0);
                    //
                    txt = ValueFormatter.formatSignedWithSuffixDigits(totalLongPl, true, "", 2);
                    totalExpandPanelTfex.getItem("totalunrealpct").text = txt;
                    totalExpandPanelTfex.getItem("totalunrealpct").color = TradeHelper.compareTrend(totalLongPl, 0.0);
                    //
                    txt = ValueFormatter.formatAmount(totalLongPl, true);
                    totalExpandPanelTfex.getItem("totalunreal").text = txt;
                    totalExpandPanelTfex.getItem("totalunreal").color = TradeHelper.compareTrend(totalLongPl, 0.0);

                } else {
                    txt = ValueFormatter.formatSignedWithSuffixDigits(totalPlPct, true, "", 2);
                    totalPanelTfex.getItem("totalunrealpct").text = txt;
                    totalPanelTfex.getItem("totalunrealpct").color = TradeHelper.compareTrend(totalPlPct, 0.0);
                    //
                    txt = ValueFormatter.formatSignedWithSuffixDigits(totalPlPct, true, "", 2);
                    totalExpandPanelTfex.getItem("totalunrealpct").text = txt;
                    totalExpandPanelTfex.getItem("totalunrealpct").color = TradeHelper.compareTrend(totalPlPct, 0.0);
                    //
                    txt = ValueFormatter.formatAmount(totalShortPl, true);
                    totalExpandPanelTfex.getItem("totalunreal").text = txt;
                    totalExpandPanelTfex.getItem("totalunreal").color = TradeHelper.compareTrend(totalShortPl, 0.0);
                }

                // Amount, market value and realized totals are shown the same way in both modes.
                txt = ValueFormatter.formatAmount(totalAmount, true);
                totalExpandPanelTfex.getItem("totalamount").text = txt;

                txt = ValueFormatter.formatAmount(totalMarketValue, true);
                totalExpandPanelTfex.getItem("totalmkt").text = txt;

                txt = ValueFormatter.formatAmount(totalRealize, true);
                totalExpandPanelTfex.getItem("totalreal").text = txt;
                totalExpandPanelTfex.getItem("totalreal").color = TradeHelper.compareTrend(totalRealize, 0.0);
            }
        } catch (Exception ex) {
            AppSession.logError("SetTotalPort", ex);
        }
    }

    /**
     * Used by layoutListener to redraw only the table that reported a layout change.
     */
    private void onReportLayoutChanged(TableView grid) {
        // redraw
        invalidateRect(grid.getBounds());
    }

    /**
     * Shared by all four tables; hands the table that reported a change to onReportLayoutChanged.
     */
    private final GridRowListener layoutListener = new GridRowListener() {

        @Override
        public void handle(TableView grid) {
            onReportLayoutChanged(grid);
        }
    };

    /**
     * Rebuilds the screen for the current account. It first resets the button layout to its
     * collapsed default, then zeroes all totals and hides every panel of both layouts, then turns
     * on only the panels of the active layout and starts the matching data fetch. Calling the
     * fetch before the reset would let old bounds and stale totals mix with new rows.
     */
    private void switchAccount() {
        try {
            // reset control positions
            setControlPosition("", true);
            slideLevel = 1;
            // total variables
            totalCost = 0;
            totalCurrentValue = 0;
            totalUnrealized = 0;
            totalUnrealizedPct = 0;
            totalRealized = 0;
            //TFEX
            buttonLayerTfex.enabled = !AppSession.isEntryAccount;
            // Only one button layer is enabled at a time, chosen by account type.
            portfolioButtonLayer.enabled = AppSession.isEntryAccount;
            infoPanelTfex.enabled = false;
            reportTfex.visible = false;
            totalPanelTfex.enabled = false;
            totalPlPct = 0;
            totalLongPlPct = 0;
            totalShortPl = 0;
            totalLongPl = 0;
            totalAmount = 0;
            totalMarketValue = 0;
            totalRealize = 0;
            //
            infoPanel.enabled = false;
            stockReport.visible = false;
            totalPanel.enabled = false;
            realizeReport.visible = false;
            confirmReport.visible = false;
            // set selection
            infoPanel.resetText();
            // Equity accounts mark the customer info as pending so the next portfolio fetch
            // downloads it along with the tab data.
            if (AppSession.isEntryAccount) {
                customerDataPending = true;
                AppSession.logDebug("port : SwitchAccount");
                // set controls
                if (AppSession.isCreditBalanceAccount()) {
                    // Credit-balance accounts relabel the first-row captions to Excess Equity and
                    // PP, and move the credit line down to the second row.
                    infoPanel.getItem("@buylimit").text = "Excess Equity";
                    infoPanel.getItem("@highlimit").text = "PP";
                    // Bounds are built from the same factors: x is column times viewWidth and y is
                    // row times scale. Example: labelColumnX 1 and width 10 give x from
                    // 1*viewWidth to 11*viewWidth, and row 0 to 1 gives y from 0 to scale.
                    infoPanel.getItem("@buylimit").bounds = new RectF(labelColumnX * viewWidth, 0.0f, (labelColumnX + 10.00f) * viewWidth, 1.0f * scale);
                    infoPanel.getItem("buylimit").bounds = new RectF(labelColumnX * viewWidth, 1.0f * scale, (labelColumnX + 14.00f) * viewWidth, 2.0f * scale);
                    infoPanel.getItem("@highlimit").bounds = new RectF(valueColumnX * viewWidth, 0.0f * scale, (valueColumnX + 10.00f) * viewWidth, 1.0f * scale);
                    infoPanel.getItem("highlimit").bounds = new RectF(valueColumnX * viewWidth, 1.0f * scale, (valueColumnX + 14.00f) * viewWidth, 2.0f * scale);
                    infoPanel.getItem("@creditline").bounds = new RectF(labelColumnX * viewWidth, 2.0f * scale, (labelColumnX + 10.00f) * viewWidth, 3.0f * scale);
                    infoPanel.getItem("creditline").bounds = new RectF(labelColumnX * viewWidth, 3.0f * scale, (labelColumnX + 14.00f) * viewWidth, 4.0f * scale);
                } else {
                    infoPanel.getItem("@buylimit").text = "Buy Limit";
                    infoPanel.getItem("@highlimit").text = "High Limit";
                    // Other accounts restore the standard layout: credit line and buy limit in the
                    // first row, high limit in the second.
                    infoPanel.getItem("@creditline").bounds = new RectF(labelColumnX * viewWidth, 0.0f * scale, (labelColumnX + 10.00f) * viewWidth, 1.0f * scale);
                    infoPanel.getItem("creditline").bounds = new RectF(labelColumnX * viewWidth, 1.0f * scale, (labelColumnX + 14.00f) * viewWidth, 2.0f * scale);
                    infoPanel.getItem("@buylimit").bounds = new RectF(valueColumnX * viewWidth, 0.0f, (valueColumnX + 10.00f) * viewWidth, 1.0f * scale);
                    infoPanel.getItem("buylimit").bounds = new RectF(valueColumnX * viewWidth, 1.0f * scale, (valueColumnX + 14.00f) * viewWidth, 2.0f * scale);
                    infoPanel.getItem("@highlimit").bounds = new RectF(labelColumnX * viewWidth, 2.0f * scale, (labelColumnX + 14.00f) * viewWidth, 3.0f * scale);
                    infoPanel.getItem("highlimit").bounds = new RectF(labelColumnX * viewWidth, 3.0f * scale, (labelColumnX + 14.00f) * viewWidth, 4.0f * scale);
                }
                infoPanel.enabled = true;
                setCurrentTab();
                reloadReport();
            } else {
                // The Tfex layout fetches through reloadCustomerDataTfex instead of reloadReport.
                infoPanelTfex.enabled = true;
                reportTfex.visible = true;
                totalPanelTfex.enabled = true;
                // Clears any button left selected from the previous account.
                buttonLayerTfex.clearSelection();
                // update report for tfex
                setCurrentTab();
                reloadCustomerDataTfex();
            }
            invalidateView();
        } catch (Exception ex) {
            AppSession.logError("SwitchAccount", ex);
        }
    }

    /**
     * Counts only horizontal drags longer than 100 pixels; dy is ignored. Dragging left lowers
     * slideLevel to no less than 1. Dragging right raises it to no more than 3, and only outside
     * the equity layout. Example: level 1 and dx -150 stays at 1; level 1 and dx 150 in the Tfex
     * layout becomes 2.
     */
    private void onSliding(int dx, int dy) {
        try {
            // Shorter drags change nothing and cause no redraw.
            if (Math.abs(dx) > 100)// move more than 100 pixels
            {
                if (dx < 0)
                {
                    // 1 - 1 = 0 fails the "> 0" test, so the level stays at 1.
                    slideLevel = slideLevel - 1 > 0 ? slideLevel - 1 : 1;
                } else if (dx > 0 && !AppSession.isEntryAccount) {
                    // At level 3 a further right drag keeps it at 3.
                    slideLevel = slideLevel < 3 ? slideLevel + 1 : 3;
                }
                setCurrentTab();
                invalidateView();
            }
        } catch (Exception ex) {
            AppSession.logError("onSliding", ex);
        }
    }

    /**
     * Writes customer info into the info panel, reading different field names for derivative and
     * other accounts. Credit account types take excess equity, purchasing power and cash balance
     * from ITDS_Get_Cust_CrdtBal; the others take buy and high limits from ITDS_Get_Cust_Info.
     * Every number is formatted before it is shown.
     */
    private void updateCustomerDataToGrid() {
        String data;
        ValueIndex cust;
        double limit;
        String type;
        String subType;
        boolean allowTurnover;
        try {
            // Derivative accounts read ACCTYPE and creditlimit from the same info record, and they
            // have no turnover flag or sub type.
            if (AppSession.isDerivativeAccount) {
                if (customerData != null) {
                    if (customerData.containsRecord("ITDS_Get_Cust_Info")) {
                        if (customerData.getRecord("ITDS_Get_Cust_Info").getRows().size() > 0) {
                            cust = customerData.getRecord("ITDS_Get_Cust_Info").getRow(0);
                            type = cust.lookup("ACCTYPE").toString().trim();

                            data = ValueFormatter.formatNumber(ValueFormatter.toDouble(cust.lookup("PortEquity").toString()), 0, "0");
                            infoPanel.getItem("equity").text = data;

                            data = ValueFormatter.formatAmount(cust.lookup("creditlimit").toString(), true);
                            infoPanel.getItem("creditline").text = data;
                            infoPanel.getItem("acctypeR2").text = AppSession.getAccountTypeLabel(type, false, "");
                            infoPanel.getItem("acctypeR3").text = AppSession.getAccountTypeLabel(type, false, "");

                            // For credit types, "buylimit" holds excess equity and "highlimit"
                            // holds PP, matching the captions switchAccount set for credit-balance
                            // accounts.
                            if (!AppSession.isCreditAccountType(type)) {
                                limit = ValueFormatter.toDouble(cust.lookup("buycredit").toString());
                                data = ValueFormatter.formatNumber(limit, 0, "0");
                                infoPanel.getItem("buylimit").text = data;
                            } else {
                                // This branch reads the first credit-balance row directly, without
                                // checking that the record exists first.
                                limit = ValueFormatter.toDouble(customerData.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0).lookup("EE").toString());
                                double PP = ValueFormatter.toDouble(customerData.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0).lookup("PP").toString());
                                data = ValueFormatter.formatNumber(limit, 0, "0");
                                infoPanel.getItem("buylimit").text = data;
                                infoPanel.getItem("highlimit").text = ValueFormatter.formatNumber(PP, 0, "0");
                                data = customerData.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0).lookup("Cash_balance").toString();
                                data = ValueFormatter.formatNumber(data, 0, "0");
                                infoPanel.getItem("cash_bal").text = data;
                            }
                        }
                    }
                }
            } else {
                double equity;
                if (customerData != null) {
                    if (customerData.containsRecord("ITDS_Get_Cust_Info")) {
                        if (customerData.getRecord("ITDS_Get_Cust_Info").getRows().size() > 0) {
                            cust = customerData.getRecord("ITDS_Get_Cust_Info").getRow(0);
                            // Set to 1 when sServiceTypeFlag is G and to 0 otherwise. It is passed
                            // to later confirm summary requests.
                            serviceTypeFlag = cust.lookup("sServiceTypeFlag").toString().trim().equals("G") ? 1 : 0;
                            type = cust.lookup("sAccType").toString().trim();
                            subType = cust.lookup("AccSubType").toString().trim();
                            infoPanel.getItem("creditline").text = ValueFormatter.formatAmount(cust.lookup("nmrOrigBuy").toString(), true);
                            equity = ValueFormatter.toDouble(cust.lookup("PortEquity").toString());
                            data = ValueFormatter.formatNumber(equity, 0, "0");
                            infoPanel.getItem("equity").text = data;
                            allowTurnover = false;
                            // A missing cCanTurnover field counts as no turnover; otherwise only
                            // Y, ignoring case and spaces, allows it.
                            if (cust.lookup("cCanTurnover") != null) {
                                allowTurnover = cust.lookup("cCanTurnover").toString().trim().toUpperCase().equals("Y");
                            }
                            infoPanel.getItem("acctypeR2").text = AppSession.getAccountTypeLabel(type, allowTurnover, subType);
                            infoPanel.getItem("acctypeR3").text = AppSession.getAccountTypeLabel(type, allowTurnover, subType);

                            // Non-credit types show the buy limit and high limit from the info
                            // record itself.
                            if (!AppSession.isCreditAccountType(type)) {
                                limit = ValueFormatter.toDouble(cust.lookup("nmrBuyLmt").toString());
                                data = ValueFormatter.formatNumber(limit, 0, "0");
                                infoPanel.getItem("buylimit").text = data;
                                data = ValueFormatter.formatAmount(cust.lookup("nmrHighLmt").toString(), true);
                                infoPanel.getItem("highlimit").text = data;
                            } else {
                                // Credit types fill six values from the first credit-balance row:
                                // buy limit, high limit, cash balance, %MM (with a % suffix), loan
                                // and margin required.
                                if (customerData.containsRecord("ITDS_Get_Cust_CrdtBal")) {
                                    if (customerData.getRecord("ITDS_Get_Cust_CrdtBal").getRows().size() > 0) {
                                        cust = customerData.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0);

                                        limit = ValueFormatter.toDouble(cust.lookup("CurEE").toString());
                                        double PP = ValueFormatter.toDouble(cust.lookup("PP").toString());

                                        data = ValueFormatter.formatNumber(limit, 0, "0");
                                        infoPanel.getItem("buylimit").text = data;
                                        infoPanel.getItem("highlimit").text = ValueFormatter.formatNumber(PP, 0, "0");

                                        data = cust.lookup("CurCashBal").toString();
                                        data = ValueFormatter.formatNumber(data, 0, "0");
                                        infoPanel.getItem("cash_bal").text = data;

                                        data = cust.lookup("MM%").toString();
                                        infoPanel.getItem("mm").text = ValueFormatter.formatNumber(data, 0, "0") + "%";

                                        data = cust.lookup("CurLoan").toString();
                                        data = ValueFormatter.formatDecimal(data, true, "0");
                                        infoPanel.getItem("loan").text = data;

                                        data = cust.lookup("CurMR").toString();
                                        data = ValueFormatter.formatDecimal(data, true, "0");
                                        infoPanel.getItem("magin_req").text = data;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateCustomerDataToGrid", ex);
        }
    }

    /**
     * Fills the Tfex info panel from ViewCustomers (credit line) and ITDSD_GET_CUST_INFO (line
     * available, excess equity, equity, commission). It then rebuilds the position table from the
     * same data set, before onResult clears its records.
     */
    private void updateCustomerDataTfex() {
        ValueIndex cust;
        try {
            if (customerTfexData != null) {
                if (customerTfexData.containsRecord("ViewCustomers")) {
                    if (customerTfexData.getRecord("ViewCustomers").getRows().size() > 0) {
                        cust = customerTfexData.getRecord("ViewCustomers").getRow(0);

                        String credit_line = cust.lookup("credit_line").toString();
                        credit_line = ValueFormatter.formatAmount(credit_line, true);
                        infoPanelTfex.getItem("creditlinetfex").text = credit_line;
                    }
                }
            }
            // Each record is checked on its own, so missing customer info still lets the credit
            // line and the positions be shown.
            if (customerTfexData != null) {
                if (customerTfexData.containsRecord("ITDSD_GET_CUST_INFO")) {
                    if (customerTfexData.getRecord("ITDSD_GET_CUST_INFO").getRows().size() > 0) {
                        cust = customerTfexData.getRecord("ITDSD_GET_CUST_INFO").getRow(0);

                        String lineavailable = cust.lookup("BuyLimit").toString();
                        lineavailable = ValueFormatter.formatAmount(lineavailable, true);
                        infoPanelTfex.getItem("lineavailable").text = lineavailable;

                        String ee = cust.lookup("EE").toString();
                        ee = ValueFormatter.formatAmount(ee, true);
                        infoPanelTfex.getItem("ee").text = ee;

                        String equity = cust.lookup("LiquidationValue").toString();
                        equity = ValueFormatter.formatAmount(equity, true);
                        infoPanelTfex.getItem("equity").text = equity;

                        String comvat = cust.lookup("ActualComm").toString();
                        comvat = ValueFormatter.formatNumber(comvat);
                        infoPanelTfex.getItem("comvat").text = comvat;

                    }
                }
            }
            // Runs even when neither record exists, so margin info and positions still refresh.
            reloadReportTfex();

        } catch (Exception ex) {
            AppSession.logError("UpdateCustomerDataToGrid", ex);
        }
    }

    /**
     * Set controls position
     *
     * @param btnName  expand/contract button name
     * @param isReset  set to default position
     */
    private void setControlPosition(String btnName, boolean isReset) {
        // Each expand button's text records its state: "expand" means the next press expands and
        // "contract" means it collapses. A reset first forces the text to "contract", so the
        // toggle then collapses and sets it back to "expand". Trace: reset, then contract to
        // collapse with the text left as expand; a press expands and sets the text to contract;
        // another press collapses again.
        AppSession.logDebug("setControlPosition name = " + btnName + ", isReset " + isReset);
        float subTop;
        try {
            // The total expand/contract buttons carry no text state; they are handled by name
            // below.
            if (isReset) {
                portfolioButtonLayer.getControl("info_expand").text = "contract";
                portfolioButtonLayer.getControl("grid_expand").text = "contract";
                //TFEX
                buttonLayerTfex.getControl("info_expand_tfex").text = "contract";
                buttonLayerTfex.getControl("grid_expand_tfex").text = "contract";
            }
            // Every call also shows or hides the total panels and header buttons by account type,
            // so a reset after switching layouts leaves the other layout's controls off.
            totalPanel.enabled = AppSession.isEntryAccount;
            totalPanelTfex.enabled = !AppSession.isEntryAccount;
            portfolioButtonLayer.getControl("info_expand").visible = AppSession.isEntryAccount;
            portfolioButtonLayer.getControl("grid_expand").visible = AppSession.isEntryAccount;
            buttonLayerTfex.getControl("info_expand_tfex").visible = !AppSession.isEntryAccount;
            buttonLayerTfex.getControl("grid_expand_tfex").visible = !AppSession.isEntryAccount;

            if (AppSession.isEntryAccount) {
                // The info panel changes only for its own button or a reset. Other button names
                // skip to the total and grid handling.
                if (btnName.equals("info_expand") || isReset) {
                    AppSession.logDebug("info_expand text = " + portfolioButtonLayer.getControl("info_expand").text);
                    if (portfolioButtonLayer.getControl("info_expand").text.equals("expand")) {
                        // set info panel
                        float infoPanelHeight2 = expandedInfoHeight;

                        infoPanel.getItem("@creditline").visible = true;
                        infoPanel.getItem("creditline").visible = true;
                        infoPanel.getItem("@highlimit").visible = true;
                        infoPanel.getItem("highlimit").visible = true;
                        // Credit account types show the third row and use the taller 6.1 height;
                        // others expand to 4.2.
                        if (AppSession.isCreditAccountType(AppSession.currentAccountType)) {
                            infoPanel.getItem("@mm").visible = true;
                            infoPanel.getItem("mm").visible = true;
                            infoPanel.getItem("@cash_bal").visible = true;
                            infoPanel.getItem("cash_bal").visible = true;
                            infoPanel.getItem("@magin_req").visible = true;
                            infoPanel.getItem("magin_req").visible = true;
                            infoPanel.getItem("@loan").visible = true;
                            infoPanel.getItem("loan").visible = true;

                            //Acc Type
                            infoPanel.getItem("@acctypeR3").visible = true;
                            infoPanel.getItem("acctypeR3").visible = true;

                            infoPanelHeight2 = expandedInfoHeightTfex;

                        } else {
                            //Acc Type
                            infoPanel.getItem("@acctypeR2").visible = true;
                            infoPanel.getItem("acctypeR2").visible = true;

                        }
                        infoPanel.setBounds(new Rect(0, 0, (int) (viewWidth * 45.0f), (int) (infoPanelHeight2 * scale)));

                        // The selector and buttons move to just under the expanded panel, and the
                        // table starts 1.3 rows lower still. Example: height 4.2 puts the selector
                        // at 4.4 rows and the table top at 5.5 rows.
                        subTop = (infoPanelHeight2 + 0.2f) * scale;
                        portfolioButtonLayer.getControl("sub_select").bounds = new Rect((int) (1.0f * viewWidth), (int) subTop, (int) (viewWidth * 22.5f), (int) (1.1f * scale + subTop));
                        portfolioButtonLayer.getControl("info_expand").setImage(BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.collapse));
                        portfolioButtonLayer.getControl("grid_expand").bounds = new Rect((int) (viewWidth * 36.0f), (int) subTop, (int) (viewWidth * 36.0f + buttonSize), (int) (subTop + buttonSize));
                        portfolioButtonLayer.getControl("info_expand").bounds = new Rect((int) (viewWidth * 41.0f), (int) subTop, (int) (viewWidth * 41.0f + buttonSize), (int) (subTop + buttonSize));
                        portfolioButtonLayer.getControl("info_expand").text = "contract";
                        float reportRowTop = infoPanelHeight2 + 1.3f;

                        // Only the table for currentSubSelect moves; tabIndexOf returns -1 for any
                        // other string, which matches no case. Each table keeps its own bottom
                        // edge.
                        switch (tabIndexOf(currentSubSelect)) {
                            case 0:
                                // expand report
                                stockReport.setBounds(new Rect(0, (int) (reportRowTop * scale), stockReport.getBounds().right, stockReport.getBounds().bottom));
                                break;
                            case 1:
                                // expand report
                                realizeReport.setBounds(new Rect(0, (int) (reportRowTop * scale), realizeReport.getBounds().right, realizeReport.getBounds().bottom));
                                break;
                            case 2:
                                // expand report
                                confirmReport.setBounds(new Rect(0, (int) (reportRowTop * scale), confirmReport.getBounds().right, confirmReport.getBounds().bottom));
                                break;
                        }
                    } else {
                        // Collapsing returns to the 2.2 height and hides every second- and
                        // third-row item. Of the first-row items, it keeps the ones that
                        // switchAccount placed there for this account kind.
                        infoPanel.setBounds(new Rect(0, 0, (int) (viewWidth * 45.0f), (int) (infoPanelHeight * scale)));

                        boolean isCreditBalanceAccount = AppSession.isCreditBalanceAccount();

                        // Credit-balance accounts moved the credit line to the second row and PP
                        // to the first, so the visible pair is the reverse of other accounts.
                        infoPanel.getItem("@creditline").visible = !isCreditBalanceAccount;
                        infoPanel.getItem("creditline").visible = !isCreditBalanceAccount;
                        infoPanel.getItem("@highlimit").visible = isCreditBalanceAccount;
                        infoPanel.getItem("highlimit").visible = isCreditBalanceAccount;
                        infoPanel.getItem("@mm").visible = false;
                        infoPanel.getItem("mm").visible = false;
                        infoPanel.getItem("@cash_bal").visible = false;
                        infoPanel.getItem("cash_bal").visible = false;
                        infoPanel.getItem("@magin_req").visible = false;
                        infoPanel.getItem("magin_req").visible = false;
                        infoPanel.getItem("@loan").visible = false;
                        infoPanel.getItem("loan").visible = false;

                        //Acc Type
                        infoPanel.getItem("@acctypeR2").visible = false;
                        infoPanel.getItem("acctypeR2").visible = false;
                        infoPanel.getItem("@acctypeR3").visible = false;
                        infoPanel.getItem("acctypeR3").visible = false;

                        // Selector and buttons go back to the tab row, and the table top goes back
                        // to reportTopFactor.
                        subTop = tabRowTop * scale;
                        portfolioButtonLayer.getControl("sub_select").bounds = new Rect((int) (1.0f * viewWidth), (int) subTop, (int) (viewWidth * 22.5f), (int) ((tabRowTop + 1.1f) * scale));
                        portfolioButtonLayer.getControl("info_expand").setImage(BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand));
                        portfolioButtonLayer.getControl("grid_expand").bounds = new Rect((int) (viewWidth * 36.0f), (int) subTop, (int) (viewWidth * 36.0f + buttonSize), (int) (tabRowTop * scale + buttonSize));
                        portfolioButtonLayer.getControl("info_expand").bounds = new Rect((int) (viewWidth * 41.0f), (int) subTop, (int) (viewWidth * 41.0f + buttonSize), (int) (tabRowTop * scale + buttonSize));
                        portfolioButtonLayer.getControl("info_expand").text = "expand";
                        switch (tabIndexOf(currentSubSelect)) {
                            case 0:
                                stockReport.setBounds(new Rect(0, (int) (reportTopFactor * scale), stockReport.getBounds().right, stockReport.getBounds().bottom));
                                break;
                            case 1:
                                realizeReport.setBounds(new Rect(0, (int) (reportTopFactor * scale), realizeReport.getBounds().right, realizeReport.getBounds().bottom));
                                break;
                            case 2:
                                confirmReport.setBounds(new Rect(0, (int) (reportTopFactor * scale), confirmReport.getBounds().right, confirmReport.getBounds().bottom));
                                break;
                        }
                    }
                }
                // Total panels and their buttons exist only on the Profit/Loss tab. On other tabs
                // all four are hidden.
                if (currentSubSelect.equals("Profit/Loss")) {
                    // Opening the expanded total also raises the table's bottom to 18.4 rows so
                    // the two do not overlap.
                    if (btnName.equals("total_expand")) {
                        // set total display
                        totalPanel.enabled = false;
                        totalExpandPanel.enabled = true;
                        portfolioButtonLayer.getControl("total_expand").visible = false;
                        portfolioButtonLayer.getControl("total_contract").visible = true;
                        // set for grid display
                        stockReport.setBounds(new Rect(0, stockReport.getBounds().top, stockReport.getBounds().right, (int) (totalExpandTop * scale)));
                    }
                    // Contracting, or a reset, brings back the one-line total and moves the table
                    // bottom back down to 21.3 rows.
                    if (btnName.equals("total_contract") || isReset) {
                        // set total display
                        totalPanel.enabled = true;
                        totalExpandPanel.enabled = false;
                        portfolioButtonLayer.getControl("total_expand").visible = true;
                        portfolioButtonLayer.getControl("total_contract").visible = false;
                        // set for grid display
                        stockReport.setBounds(new Rect(0, stockReport.getBounds().top, stockReport.getBounds().right, (int) (totalRowTop * scale)));
                    }
                } else {
                    // set total display
                    totalPanel.enabled = false;
                    totalExpandPanel.enabled = false;
                    portfolioButtonLayer.getControl("total_expand").visible = false;
                    portfolioButtonLayer.getControl("total_contract").visible = false;
                }
                // Expands or collapses the detail lines of every row in the current tab's table.
                // The text decides the direction just as for info_expand, and only expanding is
                // recorded in the access log.
                if (btnName.equals("grid_expand") || isReset) {
                    if (portfolioButtonLayer.getControl("grid_expand").text.equals("expand")) {
                        portfolioButtonLayer.getControl("grid_expand").setImage(BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.collapse_all));
                        portfolioButtonLayer.getControl("grid_expand").text = "contract";
                        switch (tabIndexOf(currentSubSelect)) {
                            case 0:
                                stockReport.expandAllRows(true);
                                break;
                            case 1:
                                realizeReport.expandAllRows(true);
                                break;
                            case 2:
                                confirmReport.expandAllRows(true);
                                break;
                        }
                        AppSession.saveInternalFunctionAccessLog("Prt_ExpCustInfo", "E");
                    } else {
                        portfolioButtonLayer.getControl("grid_expand").setImage(BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand_all));
                        portfolioButtonLayer.getControl("grid_expand").text = "expand";
                        switch (tabIndexOf(currentSubSelect)) {
                            case 0:
                                stockReport.expandAllRows(false);
                                break;
                            case 1:
                                realizeReport.expandAllRows(false);
                                break;
                            case 2:
                                confirmReport.expandAllRows(false);
                                break;
                        }
                    }
                }
            } else {
                // The first info row is always shown in the Tfex layout; only the rows below it
                // toggle.
                infoPanelTfex.getItem("@lineavailable").visible = true;
                infoPanelTfex.getItem("lineavailable").visible = true;
                infoPanelTfex.getItem("@ee").visible = true;
                infoPanelTfex.getItem("ee").visible = true;
                infoPanelTfex.getItem("@equity").visible = true;
                infoPanelTfex.getItem("equity").visible = true;
                // info panel
                if (btnName.equals("info_expand_tfex") || isReset) {

                    // Unlike the equity panel, the Tfex panel always expands to the 6.1 height,
                    // and it shows all items of its second and third rows.
                    if (buttonLayerTfex.getControl("info_expand_tfex").text.equals("expand")) {
                        // set info panel
                        infoPanelTfex.getItem("@Margin").visible = true;
                        infoPanelTfex.getItem("Margin").visible = true;
                        infoPanelTfex.getItem("@comvat").visible = true;
                        infoPanelTfex.getItem("comvat").visible = true;
                        infoPanelTfex.getItem("@depositwithdraw").visible = true;
                        infoPanelTfex.getItem("depositwithdraw").visible = true;
                        infoPanelTfex.getItem("@callfoce").visible = true;
                        infoPanelTfex.getItem("callfoce").visible = true;
                        infoPanelTfex.getItem("@creditlinetfex").visible = true;
                        infoPanelTfex.getItem("creditlinetfex").visible = true;

                        // Example: scale 40 gives a 244 pixel panel, the selector at 6.3 rows and
                        // the table top at 7.4 rows.
                        infoPanelTfex.setBounds(new Rect(0, 0, (int) (viewWidth * 45.0f), (int) (expandedInfoHeightTfex * scale)));
                        subTop = (expandedInfoHeightTfex + 0.2f) * scale;
                        buttonLayerTfex.getControl("sub_select_tfex").bounds = new Rect((int) (1.0f * viewWidth), (int) subTop, (int) (viewWidth * 22.5f), (int) (1.1f * scale + subTop));
                        buttonLayerTfex.getControl("info_expand_tfex").setImage(BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.collapse));
                        buttonLayerTfex.getControl("grid_expand_tfex").bounds = new Rect((int) (viewWidth * 36.0f), (int) subTop, (int) (viewWidth * 36.0f + buttonSize), (int) (subTop + buttonSize));
                        buttonLayerTfex.getControl("info_expand_tfex").bounds = new Rect((int) (viewWidth * 41.0f), (int) subTop, (int) (viewWidth * 41.0f + buttonSize), (int) (subTop + buttonSize));
                        buttonLayerTfex.getControl("info_expand_tfex").text = "contract";
                        float reportRowTop = expandedInfoHeightTfex + 1.3f;
                        reportTfex.setBounds(new Rect(0, (int) (reportRowTop * scale), reportTfex.getBounds().right, reportTfex.getBounds().bottom));
                    } else {
                        infoPanelTfex.setBounds(new Rect(0, 0, (int) (viewWidth * 45.0f), (int) (infoPanelHeight * scale)));
                        infoPanelTfex.getItem("@Margin").visible = false;
                        infoPanelTfex.getItem("Margin").visible = false;
                        infoPanelTfex.getItem("@comvat").visible = false;
                        infoPanelTfex.getItem("comvat").visible = false;
                        infoPanelTfex.getItem("@depositwithdraw").visible = false;
                        infoPanelTfex.getItem("depositwithdraw").visible = false;
                        infoPanelTfex.getItem("@callfoce").visible = false;
                        infoPanelTfex.getItem("callfoce").visible = false;
                        infoPanelTfex.getItem("@creditlinetfex").visible = false;
                        infoPanelTfex.getItem("creditlinetfex").visible = false;
                        buttonLayerTfex.getControl("sub_select_tfex").bounds = new Rect((int) (1.0f * viewWidth), (int) (tabRowTop * scale), (int) (viewWidth * 22.5f), (int) ((tabRowTop + 1.1f) * scale));
                        buttonLayerTfex.getControl("info_expand_tfex").setImage(BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand));
                        buttonLayerTfex.getControl("grid_expand_tfex").bounds = new Rect((int) (viewWidth * 36.0f), (int) (tabRowTop * scale), (int) (viewWidth * 36.0f + buttonSize), (int) (tabRowTop * scale + buttonSize));
                        buttonLayerTfex.getControl("info_expand_tfex").bounds = new Rect((int) (viewWidth * 41.0f), (int) (tabRowTop * scale), (int) (viewWidth * 41.0f + buttonSize), (int) (tabRowTop * scale + buttonSize));
                        buttonLayerTfex.getControl("info_expand_tfex").text = "expand";
                        reportTfex.setBounds(new Rect(0, (int) (reportTopFactor * scale), reportTfex.getBounds().right, reportTfex.getBounds().bottom));
                    }
                }
                // total
                if (btnName.equals("total_expand_tfex")) {
                    // set total display
                    totalPanelTfex.enabled = false;
                    // Same pattern as the equity totals: the table bottom rises to 18.4 rows while
                    // the expanded panel is showing.
                    totalExpandPanelTfex.enabled = true;
                    buttonLayerTfex.getControl("total_expand_tfex").visible = false;
                    buttonLayerTfex.getControl("total_contract_tfex").visible = true;

                    reportTfex.setBounds(new Rect(0, reportTfex.getBounds().top, reportTfex.getBounds().right, (int) (totalExpandTop * scale)));
                }
                // A reset also contracts the Tfex totals.
                if (btnName.equals("total_contract_tfex") || isReset) {
                    //set total display
                    totalPanelTfex.enabled = true;
                    totalExpandPanelTfex.enabled = false;
                    buttonLayerTfex.getControl("total_expand_tfex").visible = true;
                    buttonLayerTfex.getControl("total_contract_tfex").visible = false;

                    reportTfex.setBounds(new Rect(0, reportTfex.getBounds().top, reportTfex.getBounds().right, (int) (totalRowTop * scale)));
                }
                // grid expand
                if (btnName.equals("grid_expand_tfex") || isReset) {
                    // The Tfex detail toggle is recorded with "T", where the equity one uses "E".
                    if (buttonLayerTfex.getControl("grid_expand_tfex").text.equals("expand")) {
                        buttonLayerTfex.getControl("grid_expand_tfex").setImage(BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.collapse_all));
                        buttonLayerTfex.getControl("grid_expand_tfex").text = "contract";
                        reportTfex.expandAllRows(true);
                        AppSession.saveInternalFunctionAccessLog("Prt_ExpCustInfo", "T");
                    } else {
                        buttonLayerTfex.getControl("grid_expand_tfex").setImage(BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand_all));
                        buttonLayerTfex.getControl("grid_expand_tfex").text = "expand";

                        reportTfex.expandAllRows(false);
                    }
                }
            }
            // Any change above needs a full redraw because panels, buttons and tables may all have
            // moved.
            invalidateView();
        } catch (Exception ex) {
            AppSession.logError("setControlPosition", ex);
        }
    }

    /**
     * The numbers here are used by the table switches in setControlPosition; the fetch switch in
     * ViewPortfolioListener uses the same mapping.
     */
    private int tabIndexOf(String currentSubSelect) {
        switch (currentSubSelect) {
            case "Profit/Loss":
                return 0;
            case "Total Realized":
                return 1;
            case "Confirm Summary":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Scans the margin rows. PortType 1 sets the deposit label; the first PortType 3 row supplies
     * margin balance, call/force amount and flag, and ends the scan, so any PortType 1 row after
     * it is never read. When there is no PortType 3 row, margin and call/force show 0 and the flag
     * reads "Normal".
     */
    private void updateMarginInfo() {
        String data;
        double flagAmount = 0;
        String flag = "";
        double marginAmount = 0;
        try {
            if ((customerTfexData != null) && customerTfexData.containsRecord("ITDSD_GET_CUST_MARGININFO")) {
                if (customerTfexData.getRecord("ITDSD_GET_CUST_MARGININFO").getRows().size() > 0) {
                    for (ValueIndex record : customerTfexData.getRecord("ITDSD_GET_CUST_MARGININFO").getRows()) {
                        // Comparing trimmed text means a padded PortType still matches.
                        if (record.lookup("PortType").toString().trim().equals("3")) {
                            marginAmount = ValueFormatter.toDouble(record.lookup("MarginBal").toString());
                            flagAmount = ValueFormatter.toDouble(record.lookup("CallForceAmount").toString()); //call/force
                            // C maps to Call, F to Force, and any other flag to Normal; the label
                            // becomes, for example, "Call / " followed by the formatted amount.
                            flag = record.lookup("CallForceFlag").toString().equals("C") ? "Call" : record.lookup("CallForceFlag").toString().equals("F") ? "Force" : "Normal";
                            break;
                        } else if (record.lookup("PortType").toString().trim().equals("1")) {
                            data = ValueFormatter.formatNumber(record.lookup("DepositWithdraw").toString());
                            infoPanelTfex.getItem("depositwithdraw").text = data;
                        }
                    }
                    // Runs only when margin rows exist, so with no rows the previous Margin and
                    // call/force text stays.
                    data = ValueFormatter.formatSignedWithSuffix(marginAmount, false, "");
                    infoPanelTfex.getItem("Margin").text = data;

                    data = ValueFormatter.formatSignedWithSuffix(flagAmount, false, "");
                    infoPanelTfex.getItem("callfoce").text = flag + " / " + data;
                    invalidateRect(infoPanelTfex.bounds);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateCustomerDataToGrid", ex);
        }
    }

    // confirm summary row

    private static class ConfirmRow {

        /**
         * One confirm line. netAmount is not read from the record; updateConfirmByStock derives it
         * from amount and commission by side.
         */
        public String side;
        public String symbol;
        public String market;
        public long volume;
        public double price;
        public double amount;
        public double commVat;
        public double netAmount;
    }

    /**
     * Appends one line to the end of confirmReport and formats each figure. The market tag goes
     * into the stock cell's name, with "0" shown as blank. Only the five column cells get the row
     * color.
     */
    private void addConfirmRow(String side, String symbol, String mkt, long volume, double price, double amt, double commVAT, double netAmt, int color) {
        try {
            // Inserting at getRowCount() puts every row at the bottom, so the order of calls is
            // the display order.
            GridRow grid = confirmReport.createRow();
            confirmReport.insertRow(confirmReport.getRowCount(), grid, false);
            grid.getState("side").label = side;
            grid.getState("stock").label = symbol;
            // A market of "0" becomes an empty tag.
            grid.getState("stock").name = mkt.equals("0") ? "" : mkt;

            grid.getState("volume").label = ValueFormatter.formatAmount(volume, true);
            grid.getState("price").label = ValueFormatter.formatNumber(price);
            grid.getState("amount").label = ValueFormatter.formatNumber(amt);
            // Commission always shows two decimals, and "0" is passed as the third formatting
            // argument.
            grid.cells.get("commvat").text = ValueFormatter.formatNumber(commVAT, 2, "0");
            grid.cells.get("netamount").text = ValueFormatter.formatNumber(netAmt);

            // The commvat and netamount detail cells are left at the white set in initView.
            grid.getState("side").color = color;
            grid.getState("stock").color = color;
            grid.getState("volume").color = color;
            grid.getState("price").color = color;
            grid.getState("amount").color = color;
        } catch (Exception ex) {
            AppSession.logError("UpdateR9toGrid", ex);
        }
    }

    /**
     * Rebuilds the confirm table. The table is emptied, the view_customer_confirm rows are grouped
     * by side letter (b, s, c or h, compared in lower case) with other sides dropped, and
     * updateConfirmReport writes the groups. Buy and cover add commission to the net amount; sold
     * and short subtract it. Example: b, amount 1000 with commission 10, gives net 1010.
     */
    private void updateConfirmByStock() {
        List<ConfirmRow> buy;
        List<ConfirmRow> sold;
        List<ConfirmRow> cover;
        List<ConfirmRow> sell;
        ConfirmRow row;
        try {
            // Emptied first so that rows from a previous fetch are not followed by the new ones.
            confirmReport.setRowCount(0);
            if (confirmData.containsRecord("view_customer_confirm")) {
                if (confirmData.getRecord("view_customer_confirm").getRows().size() > 0) {
                    buy = new ArrayList<>();
                    sold = new ArrayList<>();
                    cover = new ArrayList<>();
                    sell = new ArrayList<>();
                    for (ValueIndex item : confirmData.getRecord("view_customer_confirm").getRows()) {
                        row = new ConfirmRow();
                        row.side = item.lookup("side").toString();
                        if (AppSession.isDerivativeAccount) {
                            // For derivative accounts the symbol's ':' or '+' is removed and
                            // turned into market tag "2" or "1"; other symbols get an empty tag.
                            if (item.lookup("stock").toString().contains(":")) {
                                row.symbol = item.lookup("stock").toString().replace(":", "");
                                row.market = "2";
                            } else if (item.lookup("stock").toString().contains("+")) {
                                row.symbol = item.lookup("stock").toString().replace("+", "");
                                row.market = "1";
                            } else {
                                row.symbol = item.lookup("stock").toString();
                                row.market = "";
                            }
                        } else {
                            row.symbol = item.lookup("stock").toString();
                            row.market = item.lookup("trustee_id").toString();
                        }
                        row.volume = ValueFormatter.toLong(item.lookup("volume").toString());
                        row.price = ValueFormatter.toDouble(item.lookup("price").toString());
                        row.amount = ValueFormatter.toDouble(item.lookup("amount").toString());
                        row.commVat = ValueFormatter.toDouble(item.lookup("Comm_Vat").toString());
                        // A side letter matching none of the four is not added to any group, so it
                        // appears in no total either.
                        if(item.lookup("side").toString().toLowerCase().equals("b")) {
                            row.netAmount = row.amount + row.commVat;
                            buy.add(row);
                        } else if(item.lookup("side").toString().toLowerCase().equals("s")) {
                            row.netAmount = row.amount - row.commVat;
                            sold.add(row);
                        } else if(item.lookup("side").toString().toLowerCase().equals("c")) {
                            row.netAmount = row.amount + row.commVat;
                            cover.add(row);
                        } else if(item.lookup("side").toString().toLowerCase().equals("h")) {  // 'h' is short
                            row.netAmount = row.amount - row.commVat;
                            sell.add(row);
                        }
                    }
                    // Runs before confirmData is cleared, because updateConfirmReport reads the
                    // RETURN record from it.
                    updateConfirmReport(buy, sold, cover, sell);
                    buy.clear();
                    sold.clear();
                    cover.clear();
                    sell.clear();
                }
            }
            // Records are dropped once shown; onResult clears them again afterwards.
            confirmData.clearRecords();
        } catch (Exception ex) {
            AppSession.logError("UpdateToConfirmByStock", ex);
        }
    }

    /**
     * Fills stockReport from view_projected_pl, one row per record in order. Records whose
     * position_type is exactly "B" get symbol, quantities and color but no prices or amounts, and
     * they are left out of the totals. Every record is colored by the sign of its unrealized P/L.
     * The totals it adds to must be zeroed beforehand, which onResult does.
     */
    private void updatePortfolioReport() {
        int color;
        ValueIndex item;
        GridRow grid;
        int index = 0;
        double onh;
        double average;
        double lastprice;
        double sellable;
        double amt_comm;
        double marketVal;
        double pl;
        double amt_comm_diff;
        double plpct;
        double cash_adj;
        String position_type;
        int trustee_id;
        try {
            // Row count is set first so getRow(index) has a row for each record.
            stockReport.setRowCount(portfolioData.getRecord("view_projected_pl").getRows().size());
            for (ValueIndex item2 : portfolioData.getRecord("view_projected_pl").getRows()) {
                item = item2;
                grid = stockReport.getRow(index);
                onh = ValueFormatter.toDouble(item.lookup("onhand").toString());
                average = ValueFormatter.toDouble(item.lookup("average").toString());
                lastprice = ValueFormatter.toDouble(item.lookup("last_price").toString());
                sellable = ValueFormatter.toDouble(item.lookup("sellable").toString());
                amt_comm = ValueFormatter.toDouble(item.lookup("Cost").toString());
                marketVal = ValueFormatter.toDouble(item.lookup("Curr_val").toString());
                pl = ValueFormatter.toDouble(item.lookup("realize_pl").toString());
                amt_comm_diff = ValueFormatter.toDouble(item.lookup("Unrl_pl").toString());
                plpct = ValueFormatter.toDouble(item.lookup("Unrl_pl_pct").toString());
                // Non-"B" rows add into the four equity totals and fill the price, P/L, cost,
                // current value and realized cells.
                boolean b1 = item.lookup("position_type").toString().equals("B");
                if (!b1) {
                    totalUnrealized += amt_comm_diff;
                    totalRealized += pl;
                    totalCurrentValue += marketVal;
                    totalCost += amt_comm;
                    grid.getState("avg").label = ValueFormatter.formatNumber(average, 2);
                    grid.getState("last").label = ValueFormatter.formatNumber(lastprice);
                    grid.getState("unrealpct").label = ValueFormatter.formatNumber(plpct);
                    grid.cells.get("pl").text = ValueFormatter.formatNumber(amt_comm_diff, 2);
                    grid.cells.get("cost").text = ValueFormatter.formatAmount(amt_comm, true);
                    grid.cells.get("currvalue").text = ValueFormatter.formatAmount(marketVal, true);
                    grid.cells.get("real").text = ValueFormatter.formatNumber(pl, 2);
                }
                // Net settlement is shown only for non-derivative accounts.
                if (!AppSession.isDerivativeAccount) {
                    cash_adj = ValueFormatter.toDouble(item.lookup("nmrNetSettlementVal").toString());
                    grid.cells.get("netsettle").text = ValueFormatter.formatNumber(cash_adj, 2);
                }
                // Green when unrealized P/L is above 0, red below 0, yellow at exactly 0.
                color = AppSession.ColorPalette.yellowColor;
                if (amt_comm_diff > 0) {
                    color = AppSession.ColorPalette.brightGreenColor;
                } else if (amt_comm_diff < 0) {
                    color = AppSession.ColorPalette.brightRedColor;
                }
                grid.getState("stock").label = item.lookup("stock").toString().trim();
                // The stock cell's name combines the letter code and the trustee id: an empty code
                // with trustee 3 gives "3", code C with trustee 3 gives "C,3". A trustee id of 0
                // or less adds nothing, and an empty result leaves the name as it was.
                position_type = TradeHelper.toLetterCode(item.lookup("position_type").toString().trim());
                trustee_id = ValueFormatter.toInt(item.lookup("trustee_id").toString().trim());
                if (trustee_id > 0) {
                    if (position_type.equals("")) {
                        position_type = Integer.toString(trustee_id);
                    } else {
                        position_type += "," + trustee_id;
                    }
                }
                if (!position_type.equals("")) {
                    grid.getState("stock").name = position_type;
                }
                grid.getState("onhand").label = ValueFormatter.formatKiloCount(onh, true, 8);
                grid.cells.get("sellable").text = ValueFormatter.formatKiloCount(sellable, true, 8);
                // background color switch by trend
                grid.getState("stock").color = color;
                grid.getState("onhand").color = color;
                grid.getState("avg").color = color;
                grid.getState("last").color = color;
                grid.getState("unrealpct").color = color;
                grid.cells.get("currvalue").color = color;
                grid.cells.get("pl").color = color;
                // Realized P/L is colored by its own sign, apart from the unrealized trend color
                // used on the other cells.
                grid.cells.get("real").color = TradeHelper.compareTrend(pl, 0.0);
                index++;
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToReport3", ex);
        }
    }

    /**
     * Fills realizeReport from view_realize_pl. Derivative accounts use the server's realize_pl.
     * For others it is worked out from amounts: "S" positions take cost minus sell, other
     * positions sell minus cost, and commissions are subtracted unless brokerId is one of the two
     * listed ids. The sign of the result colors the whole row.
     */
    private void updateRealizeReport() {
        int color;
        ValueIndex item;
        GridRow grid;
        int index = 0;
        long start;
        long bh;
        long sc;
        double real_avg;
        double av_cost;
        double real_pl;
        double sc_amt;
        double bh_amt;
        double cost_comm_vat;
        double sc_comm_vat;
        String positionType;
        String trusteeId;
        try {
            // confirmData holds the realize result here, because the Total Realized fetch parses
            // into that field.
            realizeReport.setRowCount(confirmData.getRecord("view_realize_pl").getRows().size());
            for (ValueIndex item2 : confirmData.getRecord("view_realize_pl").getRows()) {
                item = item2;
                start = ValueFormatter.toLong(item.lookup("start_share").toString());
                bh = ValueFormatter.toLong(item.lookup("buy_volume").toString());
                sc = ValueFormatter.toLong(item.lookup("sell_volume").toString());
                real_avg = ValueFormatter.toDouble(item.lookup("sell_avg").toString());
                av_cost = ValueFormatter.toDouble(item.lookup("cost_avg").toString());
                sc_amt = ValueFormatter.toDouble(item.lookup("sell_total_amount").toString());
                bh_amt = ValueFormatter.toDouble(item.lookup("cost_total_amount").toString());
                if(AppSession.isDerivativeAccount) {
                    real_pl = ValueFormatter.toDouble(item.lookup("realize_pl").toString());
                } else {
                    cost_comm_vat = ValueFormatter.toDouble(item.lookup("costCommVat").toString());
                    sc_comm_vat = ValueFormatter.toDouble(item.lookup("sellComVat").toString());
                    // Example: sell 12000, cost 10000, commissions 50 and 60 give 1890; for the
                    // two listed ids the commissions are not subtracted, giving 2000.
                    if (AppSession.brokerId == 2 || AppSession.brokerId == 88)
                        real_pl = item.lookup("position_type").toString().equals("S") ? (bh_amt - sc_amt) : (sc_amt - bh_amt);
                    else
                        real_pl = (item.lookup("position_type").toString().equals("S") ? (bh_amt - sc_amt) : (sc_amt - bh_amt)) - (cost_comm_vat + sc_comm_vat);
                }
                color = TradeHelper.compareTrend(real_pl, 0.0);
                grid = realizeReport.getRow(index);
                grid.getState("stock").label = item.lookup("stock").toString().trim();
                positionType = TradeHelper.toLetterCode(item.lookup("position_type").toString().trim());
                // Trustee "0" shows as blank, so the cell reads like "C / " instead of "C / 0".
                trusteeId = item.lookup("trustee_id").toString().equals("0") ? "" : item.lookup("trustee_id").toString();
                grid.cells.get("type").text = positionType + " / " + trusteeId;
                // As in the portfolio table, "B" rows keep only their symbol, type and color.
                boolean b1 = item.lookup("position_type").toString().equals("B");
                if (!b1) {
                    grid.getState("sc_avg").label = ValueFormatter.formatNumber(real_avg, 4);
                    grid.getState("cost_avg").label = ValueFormatter.formatNumber(av_cost, 4);
                    grid.getState("real_pl").label = ValueFormatter.formatNumber(real_pl, 0, "");
                    grid.cells.get("start").text = ValueFormatter.formatAmount(start, true);
                    grid.cells.get("bh").text = ValueFormatter.formatAmount(bh, true);
                    grid.cells.get("sc").text = ValueFormatter.formatAmount(sc, true);
                    grid.cells.get("sc_amount").text = ValueFormatter.formatAmount(sc_amt, true);
                    grid.cells.get("cost_amount").text = ValueFormatter.formatAmount(bh_amt, true);
                }
                // background color switch by trend
                grid.getState("stock").color = color;
                grid.cells.get("start").color = color;
                grid.cells.get("bh").color = color;
                grid.cells.get("sc").color = color;
                grid.cells.get("sc_amount").color = color;
                grid.getState("sc_avg").color = color;
                grid.getState("cost_avg").color = color;
                grid.cells.get("cost_amount").color = color;
                grid.getState("real_pl").color = color;
                index++;
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToReport4", ex);
        }
    }

    /**
     * Background half of the equity reload. doInBackground downloads text and parses it into
     * DataSet fields; onResult writes those into the grids. It returns true only when the current
     * tab's data arrived non-empty. Customer info is fetched only while customerDataPending is
     * set, and a failure there does not change the result.
     */
    private class ViewPortfolioListener implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            try {
                String data;
                int code;
                // The splash is shown from the work step and hidden at the end of onResult.
                setLoading(true);
                // The customer DataSet is reused and cleared instead of replaced, and only when
                // the downloaded text is non-empty.
                if(customerDataPending) {
                    data = AppSession.accountServerApi.viewCustomersInfo(AppSession.currentAccount);
                    if ((data != null) && !data.equals("")) {
                        // post to customer info data
                        if (customerData == null)
                            customerData = new DataSet();
                        else
                            customerData.clearRecords();
                        // parse customer data
                        DataSetParser.parseDataSet(data, customerData);
                    }
                }
                // code follows the same mapping as tabIndexOf; an unknown tab leaves it at -1, so
                // nothing is fetched and the result is false.
                code = -1;
                switch (currentSubSelect) {
                    case "Profit/Loss":
                        code = 0;
                        break;
                    case "Total Realized":
                        code = 1;
                        break;
                    case "Confirm Summary":
                        code = 2;
                        break;
                }
                switch (code) {
                    case 0:
                        // The old portfolio set is cleared and replaced with a new one before
                        // parsing, so no records from the last reload remain.
                        data = AppSession.accountServerApi.viewCustomerProjectedProfitLoss(AppSession.currentAccount, "", 0, 0);
                        if ((data != null) && !data.equals("")) {
                            // post to portfolio data
                            if (portfolioData != null) {
                                portfolioData.clearRecords();
                                portfolioData = null;
                            }
                            portfolioData = new DataSet();
                            // parse portfolio data
                            DataSetParser.parseDataSet(data, portfolioData);
                            return true;
                        }
                        break;
                    case 1:
                        data = AppSession.accountServerApi.viewCustomerRealizeProfitLoss(AppSession.currentAccount, "", 0, 0);
                        if ((data != null) && !data.equals("")) {
                            if (confirmData != null) {
                                confirmData.clearRecords();
                                confirmData = null;
                            }
                            confirmData = new DataSet();
                            // parse realize data
                            DataSetParser.parseDataSet(data, confirmData);
                            return true;
                        }
                        break;
                    case 2:
                        // Uses serviceTypeFlag, which starts at 1 and is updated whenever customer
                        // info is applied.
                        data = AppSession.accountServerApi.viewCustomerConfirmSummary(AppSession.currentAccount, serviceTypeFlag,"", 0,0);
                        if ((data != null) && !data.equals("")) {
                            if (confirmData != null) {
                                confirmData.clearRecords();
                                confirmData = null;
                            }
                            confirmData = new DataSet();
                            // parse confirm data
                            DataSetParser.parseDataSet(data, confirmData);
                            return true;
                        }
                        break;
                }
            } catch (Exception ex) {
                AppSession.logError("ViewPortfolioListener.doWork", ex);
            }
            return false;
        }

        /**
         * Applies the fetched data in a fixed order: zero the equity totals (Profit/Loss only),
         * apply pending customer info, and on success reset the layout before filling the tab's
         * table. After that the records are cleared and the screen redrawn. setLoading(false) sits
         * outside the try so the splash is hidden even when an exception is logged.
         */
        @Override
        public void onResult(Boolean data) {
            try {
                // Zeroing here keeps totals from a previous reload out of the sums
                // updatePortfolioReport is about to make.
                if (currentSubSelect.equals("Profit/Loss")) {
                    // total variables
                    totalCost = 0;
                    totalCurrentValue = 0;
                    totalUnrealized = 0;
                    totalUnrealizedPct = 0;
                    totalRealized = 0;
                }
                AppSession.logDebug("doWorkCompleted = " + customerDataPending);
                // Customer info is applied even when the tab data fetch failed, and the pending
                // flag is cleared only after it has been shown.
                if (customerDataPending) {
                    updateCustomerDataToGrid();
                    customerDataPending = false;
                }
                if (Boolean.parseBoolean(data.toString())) {
                    // Resetting collapses expanded panels, totals and detail rows before new rows
                    // are written.
                    setControlPosition("", true);

                    switch (currentSubSelect) {
                        case "Profit/Loss":
                            updatePortfolioReport();
                            setTotalPort();
                            // clean temporarily used data
                            portfolioData.clearRecords();
                            // The tab is read from currentSubSelect again here, so the table
                            // filled is the one selected when the result arrives.
                            break;
                        case "Total Realized":
                            updateRealizeReport();
                            confirmData.clearRecords();
                            break;
                        case "Confirm Summary":
                            updateConfirmByStock();
                            confirmData.clearRecords();
                            break;
                    }
                }
                invalidateView();
            } catch (Exception ex) {
                AppSession.logError("ViewPortfolioListener.doWorkCompleted", ex);
            }
            // Always hides the splash, including after a failed fetch.
            setLoading(false);
        }
    }

    /**
     * Background half of the Tfex reload. The work step empties or creates customerTfexData and
     * parses the switch-account info into it; the result step clears the old text and, only on
     * success, fills the panel and positions and then drops the records.
     */
    private class ViewCustomerTfexListener implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            String data;
            try {
                setLoading(true);
                // The set is emptied before the download, so a failed fetch leaves it empty rather
                // than holding old data.
                if (customerTfexData == null) {
                    customerTfexData = new DataSet();
                } else {
                    customerTfexData.clearRecords();
                }
                // Returns true only for non-empty text; null or empty text returns false.
                data = AppSession.secondFactorState.getSwitchAccountInfo(AppSession.currentAccount);
                if ((data != null) && !data.equals("")) {
                    // parse data
                    DataSetParser.parseDataSet(data, customerTfexData);
                    return true;
                }
            } catch (Exception ex) {
                AppSession.logError("ViewCustomerTFEXListener.doWork", ex);
            }
            return false;
        }

        /**
         * Old text is removed even when the fetch failed, so the screen never shows the previous
         * account's figures.
         */
        @Override
        public void onResult(Boolean data) {
            try {
                // The info panel and table are blanked before updateCustomerDataTfex writes new
                // values.
                infoPanelTfex.resetText();
                reportTfex.clearAllText();
                if (Boolean.parseBoolean(data.toString())) {
                    updateCustomerDataTfex();
                    customerTfexData.clearRecords();
                    invalidateView();
                }
            } catch (Exception ex) {
                AppSession.logError("ViewCustomerTFEXListener.doWorkCompleted", ex);
            }
            setLoading(false);
        }
    }

    /**
     * Clicks on empty space in the Profit/Loss table are deliberately ignored.
     */
    private void onEmptyRecordClick(String gridName) {
        // do nothing on empty record click
    }

    /**
     * On a row click, selects it in the visible table, redraws only that table and stores the
     * row's symbol or series in AppSession.orderFilterMarket. Only the Profit/Loss case checks for
     * index -1; the Tfex branch acts only for indexes above -1.
     */
    private final ClickListener recordClickListener = new ClickListener() {

        @Override
        public void handle(String gridName, int index, Object record) {
            try {
                if(AppSession.isEntryAccount)
                {
                    switch (currentSubSelect) {
                        case "Profit/Loss":
                            // An index of -1 means the click hit no row.
                            if (index == -1)
                                onEmptyRecordClick(gridName);
                            else {
                                stockReport.selectRow(index);
                                invalidateRect(stockReport.getBounds());
                                AppSession.orderFilterMarket = stockReport.getRow(index).getState("stock").label.trim();
                            }
                                break;
                        // The realize and confirm cases pass the index straight to selectRow and
                        // getRow, with no check for -1.
                        case "Total Realized":
                            realizeReport.selectRow(index);
                            invalidateRect(realizeReport.getBounds());
                            AppSession.orderFilterMarket = realizeReport.getRow(index).getState("stock").label.trim();
                            break;
                        case "Confirm Summary":
                            confirmReport.selectRow(index);
                            invalidateRect(confirmReport.getBounds());
                            AppSession.orderFilterMarket = confirmReport.getRow(index).getState("stock").label.trim();
                            break;
                        default:
                            break;
                    }
                }
                else if (index > -1) {
                    // Tfex rows are keyed by series, so the filter gets the series text.
                    reportTfex.selectRow(index);
                    invalidateRect(reportTfex.getBounds());
                    AppSession.orderFilterMarket = reportTfex.getRow(index).getState("series").label.trim();

                }
            } catch (Exception ex) {
                AppSession.logError("onRecordClick", ex);
            }
        }
    };

    /**
     * Hands drags from the realize and confirm tables to onSliding.
     */
    private final DragListener slideListener = new DragListener() {
        @Override
        public void handle(int dx, int dy) {
            onSliding(dx, dy);
        }
    };

    /**
     * Although declared after the constructor, these field initializers run before the constructor
     * body, so every listener exists by the time initView passes it to the views.
     */
    private final ViewCustomerTfexListener customerTfexListener = new ViewCustomerTfexListener();

    /**
     * Starts at 1 and is changed only when non-derivative customer info is applied.
     */
    private int serviceTypeFlag = 1;

    private DataSet customerData = null;
    private DataSet portfolioData = null;
    /**
     * Set by switchAccount for equity accounts and cleared in onResult once the customer info has
     * been shown.
     */
    private boolean customerDataPending = false;
    private DataSet confirmData = null;
    private final ViewPortfolioListener portfolioListener = new ViewPortfolioListener();

    /**
     * Entry point when the screen is shown. If the user changed, the account label is updated
     * first and the flag cleared; then the screen is rebuilt and the selected tab of the active
     * layout is recorded.
     */
    @Override
    public void reset() {
        try {
            // A blank account name skips the label update but still clears the flag.
            if (AppSession.isUserChanged) {
                if (!AppSession.accountName.equals(""))
                    mainView.updateCurrentAccount(AppSession.accountName);
                AppSession.isUserChanged = false;
            }
            switchAccount();
            AppSession.saveFunctionAccess("Portfolio");
            // Each layout records its own selection's code.
            if(AppSession.isEntryAccount)
                AppSession.saveInternalFunctionAccessLog("Prt_Selection", getTabCode(currentSubSelect));
            else
                AppSession.saveInternalFunctionAccessLog("Prt_Selection", getTabCode(currentTfexSubSelect));
        } catch (Exception ex) {
            AppSession.logError("OnInit", ex);
        }
    }

    /**
     * Later draws paint over earlier ones. The active layout's panels go first, then the loading
     * overlay and the equity button layer, which are drawn in both layouts. Each equity table is
     * drawn here; its visible flag decides whether it actually shows.
     */
    @Override
    public void draw(Canvas g, Paint p) {
        try {
            if(AppSession.isEntryAccount)
            {
                infoPanel.draw(g, p);
                stockReport.draw(g, p);
                totalPanel.draw(g, p);
                totalExpandPanel.draw(g, p);
                realizeReport.draw(g, p);
                confirmReport.draw(g, p);
            }
            else
            {
                infoPanelTfex.draw(g, p);
                reportTfex.draw(g, p);
                totalPanelTfex.draw(g, p);
                totalExpandPanelTfex.draw(g, p);
                buttonLayerTfex.draw(g, p);
            }
            // Drawn after the panels so the splash and buttons appear on top.
            loadingOverlay.draw(g, p);
            portfolioButtonLayer.draw(g, p);
        } catch (Exception ex) {
            AppSession.logError("onDraw", ex);
        }
    }

    /**
     * Order and quote updates are not used by this screen.
     */
    @Override
    public void handleOrder(Message message, OrderBook.Order order) {
        // do nothing
    }

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
        // do nothing
    }

    /**
     * Message dispatch. Event 7 rebuilds the screen for the current account, event 4 is ignored,
     * and any other event is treated as a popup reply: name is the control that opened it and data
     * is the chosen option.
     */
    @Override
    public void onMessage(String name, int event, String data) {
        try {
            // A full switchAccount runs here, not only a data reload.
            if (event == 7) {
                // reload account
                switchAccount();
            } else if (event != 4) {
                // A recognised equity tab resets slideLevel, updates visibility, refetches and
                // records the choice. Any other string only updates the tab display.
                if (name.equals("sub_select")) {
                    currentSubSelect = data;
                    // reload report
                    if (currentSubSelect.equals("Profit/Loss") || currentSubSelect.equals("Total Realized") || currentSubSelect.equals("Confirm Summary")) {
                        slideLevel = 1;
                        setCurrentTab();
                        reloadReport();
                        AppSession.saveInternalFunctionAccessLog("Prt_Selection", getTabCode(currentSubSelect));
                    } else
                        setCurrentTab();
                } else if (name.equals("sub_select_tfex")) {
                    // The Tfex choice is recorded in the access log whether or not it is one of
                    // the two known options.
                    currentTfexSubSelect = data;
                    // reload report
                    if (currentTfexSubSelect.equals("Portfolio - Cost") || currentTfexSubSelect.equals("Portfolio - Settlement")) {
                        slideLevel = 1;
                        setCurrentTab();
                        reloadCustomerDataTfex();
                    } else
                        setCurrentTab();
                    // Recorded after the reload has started, using the newly stored selection.
                    AppSession.saveInternalFunctionAccessLog("Prt_Selection", getTabCode(currentTfexSubSelect));
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveSymbol", ex);
        }
    }

    /**
     * Teardown. Saves both selections, releases every data set, table, panel, button layer and
     * bitmap, and nulls the fields, including mainView. No other method of this object is expected
     * to run afterwards, since each would fail on a null field and only log it.
     */
    @Override
    public void clear() {
        try {
            // save settings
            SharedPreferences.Editor ed = AppSession.prefs.edit();
            // Saved first, before the selection strings are nulled at the end.
            ed.putString("m_sub_select", currentSubSelect);
            ed.putString("m_sub_select_tfex", currentTfexSubSelect);
            // apply writes the preferences asynchronously and does not report failure.
            ed.apply();
            // clear data sets
            if (customerData != null) {
                // Each data set is released and its field nulled; a null field is skipped.
                customerData.release();
                customerData = null;
            }
            if (portfolioData != null) {
                portfolioData.release();
                portfolioData = null;
            }
            if (confirmData != null) {
                confirmData.release();
                confirmData = null;
            }
            //TFEX
            if(customerTfexData != null) {
                customerTfexData.release();
                customerTfexData = null;
            }
            // children variables
            if (subSelectOptions != null) {
                subSelectOptions.clear();
                subSelectOptions = null;
            }
            //TFEX
            if (tfexSubSelectOptions != null) {
                tfexSubSelectOptions.clear();
                tfexSubSelectOptions = null;
            }
            if (stockReport != null)
            {
                stockReport.destroy();
                stockReport = null;
            }
            //TFEX
            if (reportTfex != null)
            {
                reportTfex.destroy();
                reportTfex = null;
            }
            if (totalPanel != null)
            {
                totalPanel.release();
                totalPanel = null;
            }
            if (totalExpandPanel != null)
            {
                totalExpandPanel.release();
                totalExpandPanel = null;
            }
            if (infoPanel != null)
            {
                infoPanel.release();
                infoPanel = null;
            }
            //TFEX
            if (infoPanelTfex != null)
            {
                infoPanelTfex.release();
                infoPanelTfex = null;
            }
            if (confirmReport != null)
            {
                confirmReport.destroy();
                confirmReport = null;
            }
            if (realizeReport != null)
            {
                realizeReport.destroy();
                realizeReport = null;
            }
            //TFEX
            if (totalPanelTfex != null)
            {
                totalPanelTfex.release();
                totalPanelTfex = null;
            }
            //TFEX
            if (totalExpandPanelTfex != null)
            {
                totalExpandPanelTfex.release();
                totalExpandPanelTfex = null;
            }
            if(buttonLayerTfex != null) {
                buttonLayerTfex.dispose();
                buttonLayerTfex = null;
            }
            //General
            if (loadingOverlay != null)
            {
                loadingOverlay.dispose();
                loadingOverlay = null;
            }
            if (portfolioButtonLayer != null)
            {
                portfolioButtonLayer.dispose();
                portfolioButtonLayer = null;
            }

            if (pressedBitmap != null)
            {
                pressedBitmap.recycle();
                pressedBitmap = null;
            }

            if (unpressedBitmap != null)
            {
                unpressedBitmap.recycle();
                unpressedBitmap = null;
            }

            // Dropping the strings and the host reference ends this object's use.
            currentTab = null;
            currentTfexTab = null;
            mainView = null;
            currentSubSelect = null;
            currentTfexSubSelect = null;
        } catch (Exception ex) {
            AppSession.logError("OnExit", ex);
        }
    }

    /**
     * Passes each touch to the loading overlay first, then to the active layout's tables and
     * panels, and last to the equity button layer, which gets every event in both layouts. Tfex
     * buttons reach buttonClickListener through buttonLayerTfex in its branch.
     */
    @Override
    public void onTouch(View v, MotionEvent e) {
        try {
            // The overlay sees every event first, whichever layout is active.
            loadingOverlay.onTouch(e);
            if(AppSession.isEntryAccount)
            {
                stockReport.onTouchEvent(e);
                realizeReport.onTouchEvent(e);
                confirmReport.onTouchEvent(e);
                totalPanel.onTouch(e);
                totalExpandPanel.onTouch(e);
            }
            else
            {
                reportTfex.onTouchEvent(e);
                buttonLayerTfex.onTouch(e);
                totalPanelTfex.onTouch(e);
                totalExpandPanelTfex.onTouch(e);
            }
            // Given the event in both layouts; switchAccount sets its enabled flag only for the
            // equity layout.
            portfolioButtonLayer.onTouch(e);
        } catch (Exception ex) {
            AppSession.logError("onTouch", ex);
        }
    }
}
