package sti.i2trade.android.viewEx;
import android.graphics.Paint;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.TableView;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.graph.VolumeProfileView;
import java.util.List;

public class CustomerDataView implements ChartListener {

    private double totalCost = 0;
    private double cashBalance = 0;
    private double totalUnreal = 0;
    private double totalCost2 = 0;
    private double adjustment = 0;
    private double totalNetSettle = 0;
    private double equityValue = 0;
    private double marginValue = 0;
    private double exposure = 0;
    private double riskRatio = 0;
    private double beta = 0;
    private double fScore = 0;
    private double cautionLevel = 0;

    private ControlPanel mainView = null;
    private ControlPanel detailView = null;
    private ChartView accountTable = null;
    private ChartView cashBalanceTable = null;
    private ChartView balanceGrid = null;
    private TableView columnSet = null;
    private ChartView mainSelector = null;
    private VolumeProfileView holdingChartTab = null;
    private VolumeProfileView futuresSection = null;
    private ChartView equityPanel = null;
    private ChartView depositInfo = null;
    private TableView portfolioRows = null;
    private TableView positionTable = null;
    private ControlPanel costPanel = null;
    private boolean settleMode = false;
    private boolean pendingResult = false;

    private BackgroundTask pendingTask = null;

    /**
     * Colors every value cell of a position row by the sign of its unrealized figure, read from
     * the settle-based column in settle mode or the cost-based column otherwise. Thousands
     * separators are stripped before parsing. The realized cell is colored separately by its own
     * sign. An exception on any row stops the loop and leaves later rows uncolored.
     */
    private void colorPositionRows() {
        try {
            for (int i = 0, n = positionTable.getRowCount(); i < n; i++) {
                // neutral color unless the row has a non-zero unrealized value
                int color = -256;
                double val = 0;
                if (settleMode) {
                    val = ValueFormatter.toDouble(
                            positionTable.getCell(i, "unrealsettle").text.replace(",", ""));
                } else {
                    val = ValueFormatter.toDouble(
                            positionTable.getCell(i, "unrealpl").text.replace(",", ""));
                }
                if (val > 0) {
                    color = AppSession.ColorPalette.greenColor;
                } else if (val < 0) {
                    color = AppSession.ColorPalette.redColor;
                }

                positionTable.getCell(i, "series").color = color;
                positionTable.getCell(i, "costavg").color = color;
                positionTable.getCell(i, "settle").color = color;
                positionTable.getCell(i, "onhand").color = color;
                positionTable.getCell(i, "sellable").color = color;
                positionTable.getCell(i, "last").color = color;
                positionTable.getCell(i, "marketval").color = color;
                positionTable.getCell(i, "currvalue").color = color;
                positionTable.getCell(i, "unrealsettle").color = color;
                positionTable.getCell(i, "unrealpl").color = color;
                positionTable.getCell(i, "unrealpctcost").color = color;
                positionTable.getCell(i, "unrealpctsettle").color = color;

                double realPL = ValueFormatter.toDouble(
                        positionTable.getCell(i, "realpl").text.replace(",", ""));
                positionTable.getCell(i, "realpl").color = TradeHelper.compareTrend(realPL, 0);
            }
        } catch (Exception ex) {
            AppSession.logError("SetColorPortTFEX", ex);
        }
    }

    /**
     * Repaints only the splash control's area, not the whole view.
     */
    private void setLoading(boolean b) {
        try {
            mainView.getControl("splash").visible = b;
            invalidateRect(mainView.getBounds("splash"));
        } catch (Exception ex) {
            AppSession.logError("SetLoading", ex);
        }
    }

    private void updateTotals() {
        try {
            if (AppSession.isEntryAccount) {
                // The percentage is only recomputed for a positive cost; at zero or below the old
                // totalCost2 is shown again. For example, unrealized 250 on cost 5000 gives 5.
                if (totalCost > 0) {
                    totalCost2 = (totalUnreal / totalCost) * 100;
                }
                mainSelector.getItem("totcost").text = ValueFormatter.formatAmount(totalCost, true);
                mainSelector.getItem("totcurrentval").text = ValueFormatter.formatAmount(cashBalance, true);
                mainSelector.getItem("totunreal").text = ValueFormatter.formatAmount(totalUnreal, true);
                mainSelector.getItem("totunrealpct").text = ValueFormatter.formatNumber(totalCost2);

                int color = 0;
                // A zero total shares the negative color here, unlike the realized figure below,
                // which gets a third color for zero.
                if (totalUnreal > 0) {
                    color = AppSession.ColorPalette.greenColor;
                } else {
                    color = AppSession.ColorPalette.redColor;
                }
                mainSelector.getItem("totunreal").color = color;
                mainSelector.getItem("totunrealpct").color = color;

                // The totreal cell shows whichever summary column is currently visible, checked in
                // the order real, netsettle, f_score. If none of them is visible the cell keeps
                // its previous text.
                if (columnSet.isColumnVisible("real")) {
                    mainSelector.getItem("totreal").text = ValueFormatter.formatAmount(adjustment, true);
                    if (adjustment > 0) {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.brightGreenColor;
                    } else if (adjustment < 0) {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.brightRedColor;
                    } else {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.yellowColor;
                    }
                    mainSelector.getItem("totreal").align = Paint.Align.RIGHT;
                } else if (columnSet.isColumnVisible("netsettle")) {
                    mainSelector.getItem("totreal").text = ValueFormatter.formatAmount(totalNetSettle, true);
                    if (totalNetSettle > 0) {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.brightGreenColor;
                    } else if (totalNetSettle < 0) {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.brightRedColor;
                    } else {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.yellowColor;
                    }
                    mainSelector.getItem("totreal").align = Paint.Align.RIGHT;
                } else if (columnSet.isColumnVisible("f_score")) {
                    // map the numeric score to a letter grade
                    String score = "";
                    // The grade reads the field balance, not fScore. Each band starts at a .5
                    // boundary, so 8.5 and above gives A+ and 1.5 up to 2.5 gives D. A value of
                    // zero or below leaves the text empty.
                    if (balance >= 8.5) {
                        score = "A+";
                    } else if (balance >= 7.5) {
                        score = "A";
                    } else if (balance >= 6.5) {
                        score = "B+";
                    } else if (balance >= 5.5) {
                        score = "B";
                    } else if (balance >= 4.5) {
                        score = "C+";
                    } else if (balance >= 3.5) {
                        score = "C";
                    } else if (balance >= 2.5) {
                        score = "D+";
                    } else if (balance >= 1.5) {
                        score = "D";
                    } else if (balance > 0) {
                        score = "F";
                    }

                    // Grades A+ through B are shown in one color, D+ through F in another, and C+,
                    // C or an empty grade keep the starting color.
                    int c = -256;
                    if (score.equals("A+") || score.equals("A")
                            || score.equals("B+") || score.equals("B")) {
                        c = -16711936;
                    } else if (score.equals("D+") || score.equals("D")
                            || score.equals("F")) {
                        c = -65536;
                    }
                    mainSelector.getItem("totreal").text = score;
                    mainSelector.getItem("totreal").color = c;
                    mainSelector.getItem("totreal").align = Paint.Align.CENTER;
                }
            } else {
                // Both percentages are only recomputed when equityValue is positive, so a zero or
                // negative equity keeps the previous beta and fScore instead of dividing by zero.
                // For example, exposure 500 on equity 10000 gives beta 5.
                if (equityValue > 0) {
                    beta = (exposure / equityValue) * 100;
                    fScore = (riskRatio / equityValue) * 100;
                }
                equityPanel.getItem("totalamount").text = ValueFormatter.formatAmount(equityValue, true);
                equityPanel.getItem("totalmkt").text = ValueFormatter.formatAmount(marginValue, true);
                // In settle mode the unrealized figures come from riskRatio and fScore; otherwise
                // they come from exposure and beta. This pairing must match the columns chosen in
                // swapPortColumns.
                if (settleMode) {
                    equityPanel.getItem("totalunreal").text = ValueFormatter.formatAmount(riskRatio, true);
                    equityPanel.getItem("totalunrealpct").text = ValueFormatter.formatNumber(fScore);
                    if (riskRatio > 0) {
                        equityPanel.getItem("totalunreal").color = equityPanel.getItem("totalunrealpct").color = AppSession.ColorPalette.greenColor;
                    } else {
                        equityPanel.getItem("totalunreal").color = equityPanel.getItem("totalunrealpct").color = AppSession.ColorPalette.redColor;
                    }
                } else {
                    equityPanel.getItem("totalunreal").text = ValueFormatter.formatAmount(exposure, true);
                    equityPanel.getItem("totalunrealpct").text = ValueFormatter.formatNumber(beta);
                    if (exposure > 0) {
                        equityPanel.getItem("totalunreal").color = equityPanel.getItem("totalunrealpct").color = AppSession.ColorPalette.greenColor;
                    } else {
                        equityPanel.getItem("totalunreal").color = equityPanel.getItem("totalunrealpct").color = AppSession.ColorPalette.redColor;
                    }
                }
                equityPanel.getItem("totalreal").text = ValueFormatter.formatNumber(cautionLevel);
                if (cautionLevel > 0) {
                    equityPanel.getItem("totalreal").color = AppSession.ColorPalette.greenColor;
                } else {
                    equityPanel.getItem("totalreal").color = AppSession.ColorPalette.redColor;
                }
            }
        } catch (Exception ex) {
            AppSession.logError("SetTotalPort", ex);
        }
    }

    String level = "";
    double expectedProfitPct = 0.0;
    double expectedWinPct = 0.0;
    double expectedPlRatio = 0.0;
    double levelFactorD = 0.0;
    double levelFactorE = 0.0;
    double balance = 0.0;
    boolean autoTradeEnabled = false;

    // sets the target figures for the current level name
    private void applyLevel() {
        if (level.toLowerCase().equals("beginner")) {
            expectedProfitPct = 7.0;
            expectedWinPct = 40.0;
            expectedPlRatio = 1.68;
            levelFactorD = 10.0;
            levelFactorE = 37.0;
        } else if (level.toLowerCase().equals("amateur")) {
            expectedProfitPct = 9.0;
            expectedWinPct = 45.0;
            expectedPlRatio = 1.42;
            levelFactorD = 15.0;
            levelFactorE = 51.0;
        } else if (level.toLowerCase().equals("survivor")) {
            expectedProfitPct = 12.0;
            expectedWinPct = 50.0;
            expectedPlRatio = 1.24;
            levelFactorD = 20.0;
            levelFactorE = 65.0;
        } else if (level.toLowerCase().equals("professional 1")) {
            expectedProfitPct = 15.0;
            expectedWinPct = 55.0;
            expectedPlRatio = 1.09;
            levelFactorD = 25.0;
            levelFactorE = 77.0;
        } else if (level.toLowerCase().equals("professional 2")) {
            expectedProfitPct = 20.0;
            expectedWinPct = 60.0;
            expectedPlRatio = 1.0;
            levelFactorD = 25.0;
            levelFactorE = 75.0;
        } else if (level.toLowerCase().equals("professional 3")) {
            expectedProfitPct = 25.0;
            expectedWinPct = 60.0;
            expectedPlRatio = 1.08;
            levelFactorD = 30.0;
            levelFactorE = 93.0;
        }
    }

    /**
     * Shows either the settle-based or the cost-based set of position columns, never both. Each
     * pair is switched together so the price, amount and percentage columns stay consistent with
     * colorPositionRows.
     */
    private void swapPortColumns() {
        try {
            if (settleMode) {
                positionTable.setColumnVisible("costavg", false);
                positionTable.setColumnVisible("settle", true);

                positionTable.setColumnVisible("unrealpl", false);
                positionTable.setColumnVisible("unrealsettle", true);

                positionTable.setColumnVisible("unrealpctsettle", true);
                positionTable.setColumnVisible("unrealpctcost", false);
            } else {
                positionTable.setColumnVisible("costavg", true);
                positionTable.setColumnVisible("settle", false);

                positionTable.setColumnVisible("unrealpl", true);
                positionTable.setColumnVisible("unrealsettle", false);

                positionTable.setColumnVisible("unrealpctsettle", false);
                positionTable.setColumnVisible("unrealpctcost", true);
            }

            invalidateRect(positionTable.getBounds());
        } catch (Exception ex) {
            AppSession.logError("SwapPortTFEX", ex);
        }
    }

    /**
     * Rotates which summary column is visible. With net settle hidden it toggles between real and
     * f_score; otherwise it cycles real, then netsettle, then f_score, then back to real. An
     * unknown id changes no column but still refreshes totals and repaints.
     */
    private void switchColumns(String id) {
        try {
            if (AppSession.hideNetSettle) {
                if (id.equals("real")) {
                    columnSet.setColumnVisible("real", false);
                    columnSet.setColumnVisible("f_score", true);
                } else if (id.equals("f_score")) {
                    columnSet.setColumnVisible("real", true);
                    columnSet.setColumnVisible("f_score", false);
                }
            } else {
                switch (id) {
                    case "real":
                        columnSet.setColumnVisible("real", false);
                        columnSet.setColumnVisible("netsettle", true);
                        columnSet.setColumnVisible("f_score", false);
                        break;
                    case "netsettle":
                        columnSet.setColumnVisible("netsettle", false);
                        columnSet.setColumnVisible("real", false);
                        columnSet.setColumnVisible("f_score", true);
                        break;
                    case "f_score":
                        columnSet.setColumnVisible("real", true);
                        columnSet.setColumnVisible("netsettle", false);
                        columnSet.setColumnVisible("f_score", false);
                        break;
                }
            }

            // Totals are recomputed after the visibility change because updateTotals picks its
            // figure from whichever column is now visible.
            updateTotals();

            invalidateRect(columnSet.getBounds());
            invalidateRect(mainSelector.bounds);
        } catch (Exception ex) {
            AppSession.logError("SwitchColumns", ex);
        }
    }

    List<String> levelNames;

    /**
     * Moves between the two account layouts. The entry-account branch enables the account, balance
     * and detail panels, hides the position tables and reloads the report. The other branch does
     * the reverse and selects the cost view. The order filter side is set before the reload calls,
     * which happen after the panels are switched.
     */
    private void switchMarket() {
        try {
            if (AppSession.isEntryAccount) {
                // Set before the report reload so that an incoming result is expected.
                pendingResult = true;

                // Credit-balance accounts relabel the two limit rows; every other account restores
                // the default labels, so switching account types never leaves stale labels behind.
                if (AppSession.isCreditBalanceAccount()) {
                    accountTable.getItem("@buylimit").text = "Excess Equity";
                    accountTable.getItem("@highlimit").text = "PP";
                } else {
                    accountTable.getItem("@buylimit").text = "Buy Limit";
                    accountTable.getItem("@highlimit").text = "High Limit";
                }

                accountTable.enabled = true;
                balanceGrid.enabled = true;
                cashBalanceTable.enabled = true;
                detailView.enabled = true;

                equityPanel.enabled = false;
                depositInfo.enabled = false;

                portfolioRows.visible = false;
                positionTable.visible = false;

                costPanel.enabled = false;

                columnSet.clearAllText();
                accountTable.resetText();

                AppSession.orderFilterSide = "SET";
                clearTotalPort();
                reloadReport();

                invalidateView();
            } else {
                positionTable.clearAllText();

                accountTable.enabled = false;
                balanceGrid.enabled = false;
                cashBalanceTable.enabled = false;
                detailView.enabled = false;

                mainSelector.enabled = false;
                columnSet.visible = false;

                holdingChartTab.visible = false;
                futuresSection.visible = false;

                depositInfo.enabled = true;
                portfolioRows.visible = true;
                positionTable.visible = true;

                costPanel.enabled = true;
                equityPanel.enabled = true;

                AppSession.orderFilterSide = "TFEX";
                costPanel.clearSelection();
                // The cost view is selected before swapPortColumns runs, but which columns appear
                // depends on settleMode, not on this selection.
                costPanel.getControl("cost").selected = true;
                swapPortColumns();
                // Clearing cautionLevel before the reload means a failed or empty reload shows
                // zero instead of the previous account's value.
                cautionLevel = 0;
                reloadBcMessageData();

                invalidateView();
            }
        } catch (Exception ex) {
            AppSession.logError("SwitchMarket", ex);
        }
    }
}
