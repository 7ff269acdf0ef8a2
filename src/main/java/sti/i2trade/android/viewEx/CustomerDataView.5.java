package sti.i2trade.android.viewEx;

import android.graphics.Color;
import android.graphics.Rect;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;
import app.trade.command.StatusConverter;
import app.data.DataSet;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.graph.VolumeProfileView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class CustomerDataView implements ChartListener {

    double initialEquity;
    private final float density;
    private final float height;
    private final float fontScale;
    private String mainSelect;
    private String subSelect;
    private double totalCost = 0.0;
    private double cashBalance = 0.0;
    private double totalUnreal = 0.0;
    private double totalCost2 = 0.0;
    private double adjustment = 0.0;
    private double totalNetSettle = 0.0;
    private double cashBalance2 = 0.0;
    private double equityValue = 0.0;
    private double marginValue = 0.0;
    private double exposure = 0.0;
    private double riskRatio = 0.0;
    private MainViewEx mainView;
    private ControlPanel menuPanel = null;
    private ChartView cashChart = null;
    private ChartView creditChart = null;
    private TableView cashBalanceTableView = null;
    private TableView columnSet = null;
    private TableView netSettleColumn = null;
    private TableView confirmGrid = null;
    private ChartView mainSelector = null;
    private TableView creditGrid = null;
    private  ChartView detailTable = null;
    private TableView betaReport = null;
    private ChartView betaSumTable = null;
    private TableView riskTable = null;
    private ChartView riskCondSelector = null;
    private ControlPanel confirmPanel = null;
    private ControlPanel autoTradeView = null;
    private ControlPanel riskPanel = null;
    private VolumeProfileView holdingChartTab = null;
    private VolumeProfileView futuresSection = null;
    double betaWeightedRisk;

    String profitLossLabel = "Profit/Loss";
    String riskLabel = "Risk Management";
    Rect clipBounds = null;
    private final BcMessageCallback bcMessageHandler = new BcMessageCallback();
    private final RefreshCallback refreshCallback = new RefreshCallback();
    private int confirmCount = 0;
    String conditionName = "";
    String footerText = "";
    double balance = 0.0;
    private final ConditionCallback conditionListener = new ConditionCallback();
    private final AutoTradeTask autoTradeTask = new AutoTradeTask();
    private BackgroundTask runningTask = null;
    private final UpdateCallback updateCallback = new UpdateCallback();
    List<String> valueItems;

    private void invalidateRegion(TableView view){
        invalidateRect(view.getBounds());
    }

    /**
     * Rounds half up using the exact binary value of the double, so 2.675 at precision 2 gives
     * 2.67 because the stored value is slightly below 2.675. A negative precision throws
     * IllegalArgumentException; a NaN or infinite value makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    public static double roundHalfUp(double value, int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal bigDecimal = new BigDecimal(value);
        return bigDecimal.setScale(precision, RoundingMode.HALF_UP).doubleValue();
    }

 
    int accountType;

    /**
     * Sums the risk grid into the two summary cells and then rescores the confirm panel. buyValue
     * always totals the "pl" column, while sellValue totals "unreal" if that column is visible,
     * else "realize", else stays 0. Any parse failure is logged and leaves the totals partly
     * summed.
     */
    private void setSummaryRiskTab(){
        try {
 
            String key = "unreal";

            // Both totals are reset before summing, so calling this again never doubles the
            // figures.
            buyValue = sellValue = 0.0;
            if (!riskTable.isColumnVisible("unreal"))
                key = riskTable.isColumnVisible("realize") ? "realize" : "";
 
            int count = riskTable.getRowCount();
            for (int i = 0; i < count; i++) {
                GridRow row = riskTable.getRow(i);
                // Thousands separators are stripped before parsing, so "1,250" is read as 1250.
                double value = ValueFormatter.toDouble(row.getState("pl").label.replace(",", ""));

                    buyValue += value;
                if (!key.equals("")) {
                    double value2 = ValueFormatter.toDouble(row.getState(key).label.replace(",", ""));
                                        sellValue += value2;
                }
            }

            riskCondSelector.getItem("total").text = ValueFormatter.formatAmount(buyValue,true);
            // Positive totals show green, negative red, and exactly zero yellow.
            riskCondSelector.getItem("total").color = buyValue > 0 ? Color.GREEN : buyValue < 0 ? Color.RED : Color.YELLOW;
            riskCondSelector.getItem("total_pl").text = ValueFormatter.formatAmount(sellValue,true);
            riskCondSelector.getItem("total_pl").color = sellValue > 0 ? Color.GREEN : sellValue < 0 ? Color.RED : Color.YELLOW;
            // calculateScore reads buyValue, so it has to run after the loop has finished.
            calculateScore();
        } catch (Exception e) {
            AppSession.logError("setSummaryRiskTab", e);
        }
    }

    /**
     * Copies the selected row's condition into the edit panel and enables the panel. Nothing
     * happens when no row is selected, which is index -1 or below.
     */
    private  void  showItemToEditBox(){
        try {
            int rowIdx = riskTable.selectedRow;
            if (rowIdx <= -1) {
                return;
            }

            GridRow row = riskTable.getRow(rowIdx);
            int value = ValueFormatter.toInt(row.getState("condition").name);
            long onhand = ValueFormatter.toLong(row.getState("onhand").label.replace(",", ""));
            // Entry accounts may only edit rows with a positive on-hand quantity whose position
            // type is blank or "S"; any other row is refused with an alert.
            if (AppSession.isEntryAccount && !(onhand > 0 && (row.getState("stock").name.trim().equals("") || row.getState("stock").name.equals("S")))) {
                mainView.showAlertAsync("", "This stock is not supported, [OnHand > 0 or Position type must be '', S]");
                return;
            }

            riskPanel.getControl("cbRiskCond").text = row.getState("condition").label;
            riskPanel.getControl("cbRiskCondVal").text = Integer.toString(value);
            riskPanel.enabled = true;
        } catch (Exception e) {
            AppSession.logError("showItemToEditBox", e);
        } finally {
            invalidateView();
        }

    }

    /**
     * Writes the edited condition back to the selected row. Indicator conditions are resolved in
     * the background; all others get a stop price computed here. The labelled block is left by
     * break when no row is selected, so the finally still repaints.
     */
    private void saveRiskEdit()
    {
        try {
            completedBlock:
            {
                int rowIndex = riskTable.selectedRow;
                if (rowIndex <= -1) {
                    break completedBlock;
                }

                GridRow row = riskTable.getRow(rowIndex);
                int newValue = ValueFormatter.toInt(riskPanel.getControl("cbRiskCondVal").text);
                String condLabel = riskPanel.getControl("cbRiskCond").text;
                // The label and value are written into the row before the value is checked, so a
                // value of zero or less stays in the row even after the alert. The return also
                // skips disabling the panel, which keeps it open for another try.
                row.getState("condition").label = condLabel;
                row.getState("condition").name = ValueFormatter.formatNumber(newValue);

                if (newValue <= 0) {
                    mainView.showAlertAsync("", "Invalid Condition Value!");
                    return;
                }

                if (condLabel.equals(StatusConverter.codeToLabel("SMA")) || condLabel.equals(StatusConverter.codeToLabel("HHV")) || condLabel.equals(StatusConverter.codeToLabel("LLV"))) {
                    // indicator based conditions are resolved in the background
                    conditionName = StatusConverter.labelToCode(condLabel);
                    footerText = row.getState("stock").label;
                    // accountType holds the period count and footerText the stock label for the
                    // background task to read; conditionName is set just above for the same
                    // reason.
                    accountType = newValue;
                    new BackgroundTask().execute(conditionListener, "");
                } else {
                    double avgPrice = ValueFormatter.toDouble(row.getState("avg").label);
                    double resultPrice;
                    if (row.getState("stock").name.equals("S")) {
                        // For a short position ("S") the stop sits above the average price and for
                        // other positions below it. Example: avg 100 with a value of 5 gives a
                        // stop of 105 for a short and 95 otherwise.
                        resultPrice = avgPrice + (double) newValue * avgPrice / 100.0;
                    } else {
                        resultPrice = avgPrice - (double) newValue * avgPrice / 100.0;
                    }

                    // The stop is rounded to the instrument's tick before it is stored, and
                    // calcProfitLoss then reads this stored value.
                    row.getState("stop_price").label = ValueFormatter.formatNumber(AppSession.roundPriceToTick(row.getState("stock").label, resultPrice));
                    calcProfitLoss(row);
                    // The totals must be rebuilt after the row's profit/loss has changed.
                    setSummaryRiskTab();
                }
                riskPanel.enabled = false;
            }
        }
        catch (Exception e) {
            AppSession.logError("btnSave_Click", e);
        }
        finally
        {
            invalidateView();
        }
    }

    /**
     * Recomputes one risk row's target price, projected profit/loss, its share of initial equity
     * and the caution flag from the row's stop, average, last price and on-hand quantity.
     */
    private void calcProfitLoss(GridRow row)
    {
        try
        {
            double stopPrice = ValueFormatter.toDouble(row.getState("stop_price").label.replace(",",""));
            long onhand = ValueFormatter.toLong(row.getState("onhand").label.replace(",", ""));
            double avgPrice = ValueFormatter.toDouble(row.getState("avg").label.replace(",", ""));
            QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(row.getState("stock").label);

            // A negative quote id means the symbol has no quote, so every derived cell is shown as
            // " - ".
            if (quote.quoteId <= -1) {
                row.getState("target_price").label = " - ";
                row.getState("pl").label = " - ";
                row.getState("p_impact_pct").label = " - ";
                row.getState("caution").label = " - ";
                return;
            }

            // A zero stop means no stop has been set; the row keeps its previous derived values.
            if (stopPrice == 0.0) {
                return;
            }

            double lastPrice = ValueFormatter.toDouble(row.getState("last").label.replace(",", ""));
            String condtion = StatusConverter.labelToCode(row.getState("condition").label);
            double priceResult;
            boolean isShort = row.getState("stock").name.equals("S");

            // For a short, when the stop is above the average or the condition is PCHG, the target
            // is placed below the average by the stop distance times the expected P/L ratio.
            // Example: avg 100, stop 105 and ratio 2 give a target of 90. Longs mirror this: avg
            // 100, stop 95 and ratio 2 give 110.
            if (isShort) {
                if (stopPrice > avgPrice || condtion.equals("PCHG")) {
                    priceResult = avgPrice - Math.abs(stopPrice - avgPrice) * expectedPlRatio;
                } else if (stopPrice > lastPrice) {
                    priceResult = lastPrice - Math.abs(stopPrice - lastPrice) * expectedPlRatio;
                } else {
                    priceResult = stopPrice;
                }
            } else {
                if (stopPrice < avgPrice || condtion.equals("PCHG")) {
                    priceResult = avgPrice + Math.abs(stopPrice - avgPrice) * expectedPlRatio;
                } else if (stopPrice < lastPrice) {
                    priceResult = lastPrice + Math.abs(stopPrice - lastPrice) * expectedPlRatio;
                } else {
                    priceResult = stopPrice;
                }
            }

            double tickSize = TradeHelper.getTickSizeForPrice(priceResult, quote.last, quote.enabled);

            // align the target price to the instrument's tick size
            double roundedPrice = ValueFormatter.toDouble(ValueFormatter.formatNumber(priceResult));
            double targetPrice = roundedPrice;
            // A price that is not a whole multiple of the tick is moved to the tick below and then
            // one tick is added, which lands the target on the next tick. Note that the remainder
            // is taken from the unrounded priceResult.
            if (ValueFormatter.valueToLong(roundedPrice % tickSize) != 0) {
                targetPrice = roundedPrice - priceResult % tickSize + TradeHelper.getTickSizeBelow(quote.enabled, priceResult);
            }

            row.getState("target_price").label = ValueFormatter.formatNumber(targetPrice);

            double profitLossResult;
            if (row.getState("stock").name.equals("S")) {

                // The stop is pushed 1% against the position to allow for slippage. Example: a
                // long with avg 100, stop 95 and 10 held gives (95 - 0.95 - 100) * 10 = -59.5.
                profitLossResult = (avgPrice - (stopPrice + (stopPrice * 0.01))) * (double) onhand;
            } else {

                profitLossResult = (stopPrice - (stopPrice * 0.01) - avgPrice) * (double) onhand;
            }

            if (!AppSession.isEntryAccount) {
                // Only non-entry accounts are scaled by the derivative contract multiplier.
                profitLossResult *= AppSession.derivStore.getBySymbol(row.getState("stock").label).multiplier;
            }

            row.getState("pl").label = ValueFormatter.formatDecimal(profitLossResult,0,"0");
            row.getState("pl").color = profitLossResult > 0.0 ? Color.GREEN : profitLossResult < 0.0 ? Color.RED : Color.YELLOW;
            // When initial equity is 0 or less the impact shows 0 instead of dividing by zero.
            double percentVal = initialEquity > 0 ? (profitLossResult / initialEquity) * 100.0 : 0.0;
            row.getState("p_impact_pct").label = ValueFormatter.formatDecimal(percentVal,2,percentVal > 0 ? "0.01" : "-0.01");
            if (lastPrice > 0) {
                if (row.getState("stock").name.equals("S")) {

                    // Critical means the last price has already reached the stop. Warn means it is
                    // within 3% of the stop. Example: a long with stop 100 warns at a last price
                    // of 103 or below.
                    if (lastPrice >= stopPrice) {
                        row.getState("caution").label = "Critical";
                        row.getState("caution").color = Color.RED;
                    } else if (stopPrice - (0.03 * stopPrice) <= lastPrice) {
                        row.getState("caution").label = "Warn";
                        row.getState("caution").color = Color.YELLOW;
                    } else {
                        row.getState("caution").label = "";
                    }
                } else {
                    if (lastPrice <= stopPrice) {
                        row.getState("caution").label = "Critical";
                        row.getState("caution").color = Color.RED;
                    } else if (stopPrice + (0.03 * stopPrice) >= lastPrice) {
                        row.getState("caution").label = "Warn";
                        row.getState("caution").color = Color.YELLOW;
                    } else {
                        row.getState("caution").label = "";
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("CalcProfitLoss", ex);
        }
    }


 
    double expectedProfitPct = 0.0;                  
    double expectedWinPct = 0.0;                     
    double expectedPlRatio = 0.0;                   
    double levelFactorD = 0.0;                       
    double levelFactorE = 0.0;                       
    double buyValue = 0.0;                           
    double sellValue = 0.0;                          
    double avgVolatility = 0.0;                      
    double betaLimit = 0.0;   
 
    String level = "";                       

    double buyAmount = 0.0;

    /**
     * Rebuilds every confirm-panel score from the chosen level, the starting equity,
     * initialEquity, balance, the beta fields and buyValue. applyLevel must run first because it
     * sets the expected percentages and levelFactorD that are read below.
     */
    private void calculateScore()
    {
        try
        {
            level = confirmPanel.getControl("cbLevel").text;

            buyAmount = ValueFormatter.toDouble(confirmPanel.getControl("tbStartedEquity").text.replace(",", ""));

            applyLevel();

            confirmPanel.getControl("tbExpProfit").text = expectedProfitPct + "%";
            confirmPanel.getControl("tbExpWin").text = expectedWinPct + "%";
            confirmPanel.getControl("tbExpPLRatio").text = ValueFormatter.formatNumber(expectedPlRatio);

            double maxLoss = 0.0;
            double regain = 0.0;

            if (buyAmount > 0.0) {
                // levelFactorD is a percentage of the starting equity. Example: 100000 at 10
                // allows a maximum loss of 10000.
                maxLoss = buyAmount * levelFactorD / 100.0;
                if (initialEquity > 0.0 && initialEquity < buyAmount) {
                    // Regain is the gain needed to return to the starting equity, and it only
                    // applies when current equity is below the start. Example: a start of 100000
                    // with 80000 now gives 25%.
                    regain = ((buyAmount - initialEquity) / initialEquity) * 100.0;
                }
                confirmPanel.getControl("tbMaxLoss").text = levelFactorD + "%";
                if (buyValue < 0.0) {
                    confirmPanel.getControl("tbAbleToLoss").text = ValueFormatter.formatKiloCount(Math.abs(buyValue),true, 8) + " / " + ValueFormatter.formatKiloCount(maxLoss,true, 8);
                } else {
                    confirmPanel.getControl("tbAbleToLoss").text = "0 / " + ValueFormatter.formatAmount(maxLoss,true);
                }
                confirmPanel.getControl("tbRegain").text = ValueFormatter.formatDecimal(regain,2,"0.00") + "%";
            } else {
                confirmPanel.getControl("tbMaxLoss").text = 0 + "%";
                confirmPanel.getControl("tbAbleToLoss").text = ValueFormatter.formatKiloCount(Math.abs(buyValue),true, 8) + " / " + 0;
                confirmPanel.getControl("tbRegain").text = "N/A";
            }

            String performance = "N/A";
            if (buyAmount > 0.0) {

                double maxLossAmt = buyAmount * levelFactorD / 100;
                // Example: expected profit 20% on a start of 100000 sets the Excellent threshold
                // at 120000. With a max loss of 10000, Fair needs more than 95000 and Poor needs
                // more than 90000.
                double targetPl = (expectedProfitPct + 100.0) / 100.0 * buyAmount;

                if (initialEquity >= targetPl) {
                    performance = "Excellent";
                } else if (initialEquity >= buyAmount) {
                    performance = "Good";
                } else if (initialEquity > (buyAmount - (maxLossAmt * 0.5))) {
                    performance = "Fair";
                } else if (initialEquity > (buyAmount - (maxLossAmt * 1.0))) {
                    performance = "Poor";
                } else {
                    performance = "Fail";
                }
            }

            confirmPanel.getControl("tbPerformance").text = performance;
            confirmPanel.getControl("tbPerformance").textColor = Color.YELLOW;

            String financeGrade = "N/A";
            int financeColor = Color.YELLOW;

            // The grade steps down one notch per point of balance; a balance of 0 or less shows
            // N/A rather than F.
            if (balance >= 8.5) {
                financeGrade = "A+";
            } else if (balance >= 7.5) {
                financeGrade = "A";
            } else if (balance >= 6.5) {
                financeGrade = "B+";
            } else if (balance >= 5.5) {
                financeGrade = "B";
            } else if (balance >= 4.5) {
                financeGrade = "C+";
            } else if (balance >= 3.5) {
                financeGrade = "C";
            } else if (balance >= 2.5) {
                financeGrade = "D+";
            } else if (balance >= 1.5) {
                financeGrade = "D";
            } else if (balance > 0.0) {
                financeGrade = "F";
            } else {
                financeGrade = "N/A";
            }

 
            if (financeGrade.equals("A+") || financeGrade.equals("A") || financeGrade.equals("B+") || financeGrade.equals("B")) {
                financeColor = Color.GREEN;
            } else if (financeGrade.equals("D+") || financeGrade.equals("D") || financeGrade.equals("F")) {
                financeColor = Color.RED;
            }

            confirmPanel.getControl("tbFinanceGrade").text = financeGrade;
            confirmPanel.getControl("tbFinanceGrade").textColor = financeColor;

            String riskVolatility = "Low";

            // The beta reading is inverted when betaLimit falls below the average volatility, so
            // the same beta above 1.1 reads Low in the first case and High in the second.
            if (betaLimit >= avgVolatility) {
                if (betaWeightedRisk > 1.1) {
                    riskVolatility = "Low";
                } else if (betaWeightedRisk >= 0.9) {
                    riskVolatility = "Medium";
                } else {
                    riskVolatility = "High";
                }
            } else {
                if (betaWeightedRisk > 1.1) {
                    riskVolatility = "High";
                } else if (betaWeightedRisk >= 0.9) {
                    riskVolatility = "Medium";
                } else {
                    riskVolatility = "Low";
                }
            }

            confirmPanel.getControl("tbRiskVolatility").text = riskVolatility;
            confirmPanel.getControl("tbRiskVolatility").textColor = riskVolatility.equals("High") ? Color.RED : riskVolatility.equals("Low") ? Color.GREEN : Color.YELLOW;
            String riskSize = "Low";
            int riskSizeColor = Color.YELLOW;
            double ddPerc = 0.0;

            if (buyValue < 0.0) {
                if (maxLoss > 0.0) {
                    // Drawdown is the current loss as a share of the allowed max loss. Example:
                    // buyValue -4000 against maxLoss 10000 gives 40%, which is Low. With no max
                    // loss, any loss counts as 100%.
                    ddPerc = Math.abs((buyValue / maxLoss) * 100.0);
                } else {
                    ddPerc = buyValue < 0.0 ? 100 : 0;
                }

                if (ddPerc <= 20) {
                    riskSize = "Very Low";
                    riskSizeColor = Color.GREEN;
                } else if (ddPerc <= 40) {
                    riskSize = "Low";
                    riskSizeColor = Color.GREEN;
                } else if (ddPerc <= 60) {
                    riskSize = "Normal";
                    riskSizeColor = Color.YELLOW;
                } else if (ddPerc <= 80) {
                    riskSize = "High";
                    riskSizeColor = Color.RED;
                } else {
                    riskSize = "Very High";
                    riskSizeColor = Color.RED;
                }
            } else {
                riskSize = "Very Low";
                riskSizeColor = Color.GREEN;
            }


            confirmPanel.getControl("tbRiskPosSize").text = riskSize;
            confirmPanel.getControl("tbRiskPosSize").textColor = riskSizeColor;
        }
        catch (Exception ex)
        {
            AppSession.logError("CalculateScore", ex);
        }
    }

    /**
     * Zeroes the portfolio running totals before a report is rebuilt. cashBalance2, equity,
     * margin, exposure and risk ratio are not reset here.
     */
    private void clearTotalPort()
    {
        try
        {
            totalCost = 0.0;
            cashBalance = 0.0;
            totalUnreal = 0.0;
            totalCost2 = 0.0;
            adjustment = 0.0;
            totalNetSettle = 0.0;
           }
        catch (Exception ex)
        {
            AppSession.logError("ClearTotalPort", ex);
        }
    }


    private void invalidateRect(Rect r){
        mainView.postInvalidate(r.left, r.top, r.right, r.bottom);
    }
    
    private void invalidateView(){
        mainView.postInvalidate();
    }

    
    /**
     * Returns TotalCommVAT from the first row of the RETURN record. A missing dataset, a missing
     * record, no rows or a parse error all give 0.
     */
    private double getSpTotalCommVAT(DataSet dsSP) {
        double r = 0;

        try {
            if (dsSP != null && dsSP.containsRecord("RETURN")) {
                if(dsSP.getRecord("RETURN").getRows().size() > 0) {
                    r = ValueFormatter.toDouble(dsSP.getRecord("RETURN").getRow(0).getValue("TotalCommVAT").toString());
                }
            }
        } catch (Exception e) {
            AppSession.logError("GetSpTotolCommVAT", e);
        }

        return r;
    }


    /**
     * Builds the value list for a condition label by case-insensitive substring match. SMA and the
     * break, HHV, LLV, discount and rebound labels get 1 to 60, then 70, 75 and each ten up to
     * 200. %change gets 1 to 50, and any other label gets an empty list.
     */
    private List<String> setValueItems(String scoreLabel) {

        List<String> list = new ArrayList<>();

        try {
            if (scoreLabel.toLowerCase().contains("sma")) {
                for (int nCnt = 1; nCnt <= 200; nCnt++) {
                    if (nCnt <= 60) {
                        list.add(Integer.toString(nCnt));
                    } else if (nCnt == 70 || nCnt == 75 || nCnt == 80 || nCnt == 90 || nCnt == 100 || nCnt == 110 || nCnt == 120 || nCnt == 130 || nCnt == 140 || nCnt == 150 || nCnt == 160 || nCnt == 170 || nCnt == 180 || nCnt == 190 || nCnt == 200) {
                        list.add(Integer.toString(nCnt));
                    }
                }
            } else if (scoreLabel.toLowerCase().contains("break") || scoreLabel.toLowerCase().contains("hhv") || scoreLabel.toLowerCase().contains("llv") || scoreLabel.toLowerCase().contains("discount") || scoreLabel.toLowerCase().contains("rebound")) {
                for (int nCnt = 1; nCnt <= 200; nCnt++) {
                    if (nCnt <= 60) {
                        list.add(Integer.toString(nCnt));
                    } else if (nCnt == 70 || nCnt == 75 || nCnt == 80 || nCnt == 90 || nCnt == 100 || nCnt == 110 || nCnt == 120 || nCnt == 130 || nCnt == 140 || nCnt == 150 || nCnt == 160 || nCnt == 170 || nCnt == 180 || nCnt == 190 || nCnt == 200) {
                        list.add(Integer.toString(nCnt));
                    }
                }
            } else if (scoreLabel.toLowerCase().contains("%change")) {

                for (int nCnt = 1; nCnt <= 50; nCnt++) {

                    list.add(Integer.toString(nCnt));

                }
            }

        } catch (Exception ex) {

            AppSession.logError("SetValueItems", ex);

        }

        return list;
    }


    private void reloadBcMessageData() {
        try {
            new BackgroundTask().execute(bcMessageHandler, "");
        } catch (Exception ex) {
            AppSession.logError("ReloadBcMessageData", ex);
        }
    }

    private void redrawMenu() {
        try {
            // The clip rect covers only the menu strip, so just that band is repainted.
            clipBounds = new Rect(0, (int) (density * 5.5F), (int) fontScale, (int) (density * 6.6F));

            menuPanel = new ControlPanel(fontScale, height - 3.0f);
            menuPanel.addSimpleButton(3, "main_select", mainSelect, 0.5f, (density * 5.5F), 19.0F, density);
            menuPanel.addSimpleButton(3, "sub_select", subSelect, 20.0f, (density * 5.5F), 19.0F, density);

            menuPanel.setListener(buttonListener);

            // The totals are cleared here because the menu is rebuilt before a report is reloaded.
            clearTotalPort();

            invalidateRect(clipBounds);

        } catch (Exception ex) {

            AppSession.logError("RedrawMenu", ex);
        }
    }


    private void reloadReport() {

        try {
            AppSession.logDebug("ReloadReport > " + mainSelect + ", " + subSelect);
            if (mainSelect.equals("Portfolio")) {
                // Accounts without credit balance cannot stay on that tab and fall back to
                // Profit/Loss.
                if (!AppSession.isCreditBalanceAccount() && subSelect.equals("Credit Balance")) {
                    subSelect = "Profit/Loss";
                }

                // The chosen tab is remembered per main menu so each menu can restore its last
                // tab.
                profitLossLabel = subSelect;

            } else {
                riskLabel = subSelect;
            }

            menuPanel.getControl("main_select").text = mainSelect;
            menuPanel.getControl("sub_select").text = subSelect;

            // Every panel is hidden first so that exactly one report's views are shown after the
            // switch.
            columnSet.visible = false;
            netSettleColumn.visible = false;
            confirmGrid.visible = false;
            mainSelector.enabled = false;
            creditGrid.visible = false;
            detailTable.enabled = false;
            betaReport.visible = false;
            betaSumTable.enabled = false;
            riskTable.visible = false;
            riskCondSelector.enabled = false;
            confirmPanel.enabled = false;
            autoTradeView.enabled = false;
            riskPanel.enabled = false;
            holdingChartTab.visible = false;
            futuresSection.visible = false;
            cashChart.enabled = false;
            creditChart.enabled = false;
            cashBalanceTableView.visible = false;

            switch (subSelect) {
                case "Confirm Summary":
                    confirmCount = 0;
                    confirmGrid.visible = true;
                    clearTotalPort();
                    break;
                case "Profit/Loss":
                    columnSet.visible = true;
                    mainSelector.enabled = true;
                    clearTotalPort();
                    break;
                case "Total Realized":
                    netSettleColumn.visible = true;
                    clearTotalPort();
                    break;
                case "Credit Balance":
                    if (!AppSession.isCreditLayout) {
                        cashChart.enabled = true;
                        cashBalanceTableView.visible = true;
                    } else {
                        creditChart.enabled = true;
                    }
                    break;
 
                case "Holding Chart":
                    holdingChartTab.visible = true;
                    futuresSection.visible = true;
                    break;
                case "Financial Grade":
                    creditGrid.visible = true;
                    detailTable.enabled = true;
                    break;
                case "Beta Analysis":
                    betaReport.visible = true;
                    betaSumTable.enabled = true;
                    break;
                case "Risk Management":
                    riskTable.visible = true;
                    riskCondSelector.enabled = true;
                    confirmPanel.enabled = true;
                    autoTradeView.enabled = true;
                    break;
                // An unknown tab only repaints and skips the background refresh. The finally
                // repaints again anyway.
                default:
                    invalidateView();
                    return;
            }
            new BackgroundTask().execute(refreshCallback, "");

            }
        catch (Exception ex) {

            AppSession.logError("ReloadReport", ex);
        }
        finally{
            invalidateView();
        }
    }
}
