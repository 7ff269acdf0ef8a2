package sti.i2trade.android.viewEx;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.PositionStore;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;
import app.trade.command.AutoTradeT2Command;
import app.trade.command.OrderDetail;
import app.trade.command.StatusConverter;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.graph.VolumeProfileView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomerDataView implements ChartListener {
    double initialEquity;
    double betaWeightedRisk;
    private double totalAmount = 0.0;
    private double cashBalance2 = 0.0;
    private double equityValue = 0.0;
    private double marginValue = 0.0;
    private double exposure = 0.0;
    private double riskRatio = 0.0;
    private double totalBalance = 0.0;
    private double cautionLevel = 0.0;
    private ChartView summaryChart = null;
    private ChartView detailChart = null;
    private TableView summaryTable = null;
    private TableView detailTable = null;
    private TableView confirmGrid = null;
    private ControlPanel confirmPanel = null;
    private ControlPanel autoTradeView = null;
    private VolumeProfileView holdingChartTab = null;
    private VolumeProfileView futuresSection = null;
    private TableView positionTable = null;
    private String accountNo = "";
    private DataSet confirmData = null;
    private DataSet configData = null;
    double buyAmount = 0.0;
    String level = "";
    String conditionKeyB = "";
    double expectedWinPct = 0.0;
    List<String> autoTradeOrders = null;
    String titleText = "";
    boolean autoTradeEnabled = false;
    private final ConditionCallback conditionCallback = new ConditionCallback();
    private final SaveCallback saveCallback = new SaveCallback();
    private BackgroundTask pendingTask = null;
    private final AutoTradeTask autoTradeListener = new AutoTradeTask();
    private MainViewEx mainView;
    List<String> symbolList;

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

    /**
     * Writes each group's rows followed by its total line, in the fixed order bought, sold, cover,
     * short, and then a grand net line. Each group has its own colour. Empty groups write neither
     * rows nor a total. Null lists end in the catch block, which logs the error, and in that case
     * rows already written stay in place.
     */
    private void reportConfirmSummary(ArrayList<ConfirmRow> boughtRows,
            ArrayList<ConfirmRow> soldRows,
            ArrayList<ConfirmRow> cashRows,
            ArrayList<ConfirmRow> shortRows) {
        try {
            double totalBought;
            double totalBoughtVat;
            double totalBoughtNet = totalBoughtVat = totalBought = 0.0;

            if (boughtRows.size() > 0) {
                int boughtCount = boughtRows.size();
                for (int index = 0; index < boughtCount; ++index) {
                    ConfirmRow row = boughtRows.get(index);
                    totalBought = totalBought + row.amount;
                    totalBoughtVat = totalBoughtVat + row.commVat;
                    totalBoughtNet += row.netAmount;
                    fillRow(row.symbol, row.name, row.currency, row.quantity, row.price,
                            row.amount, row.commVat, row.netAmount, AppSession.ColorPalette.greenColor);
                }
                fillRow("", "*** TOTAL BOUGHT ***", "", 0L, 0.0,
                        totalBought, totalBoughtVat, totalBoughtNet,
                        AppSession.ColorPalette.greenColor);
            }

            double totalSold;
            double totalSoldVat;
            double totalSoldNet = totalSoldVat = totalSold = 0.0;

            if (soldRows.size() > 0) {
                int soldCount = soldRows.size();
                for (int index = 0; index < soldCount; ++index) {
                    ConfirmRow row = soldRows.get(index);
                    totalSold += row.amount;
                    totalSoldVat += row.commVat;
                    totalSoldNet += row.netAmount;
                    fillRow(row.symbol, row.name, row.currency, row.quantity, row.price,
                            row.amount, row.commVat, row.netAmount, 0xFFFF0000);
                }
                fillRow("", "*** TOTAL SOLD ***", "", 0L, 0.0,
                        totalSold, totalSoldVat, totalSoldNet, 0xFFFF0000);
            }

            double totalCover;
            double totalCoverVat;
            double totalCoverNet = totalCoverVat = totalCover = 0.0;

            if (cashRows.size() > 0) {
                int cashCount = cashRows.size();
                for (int index = 0; index < cashCount; ++index) {
                    ConfirmRow row = cashRows.get(index);
                    totalCover += row.amount;
                    totalCoverVat += row.commVat;
                    totalCoverNet += row.netAmount;
                    fillRow(row.symbol, row.name, row.currency, row.quantity, row.price,
                            row.amount, row.commVat, row.netAmount, 0xFF00FFFF);
                }
                fillRow("", "*** TOTAL COVER ***", "", 0L, 0.0,
                        totalCover, totalCoverVat, totalCoverNet, 0xFF00FFFF);
            }

            double totalShort;
            double totalShortVat;
            double totalShortNet = totalShortVat = totalShort = 0.0;

            if (shortRows.size() > 0) {
                int shortCount = shortRows.size();
                for (int index = 0; index < shortCount; ++index) {
                    ConfirmRow row = shortRows.get(index);
                    totalShort += row.amount;
                    totalShortVat += row.commVat;
                    totalShortNet += row.netAmount;
                    fillRow(row.symbol, row.name, row.currency, row.quantity, row.price,
                            row.amount, row.commVat, row.netAmount, 0xFFFF00FF);
                }
                fillRow("", "*** TOTAL SHORT ***", "", 0L, 0.0,
                        totalShort, totalShortVat, totalShortNet, 0xFFFF00FF);
            }

            // Sell and short proceeds count as inflow, and buy and cover amounts count as outflow.
            // For example, sold 100,000 plus short 20,000, minus bought 80,000 and cover 0, gives
            // 40,000.
            double netTotal = totalSold + totalShort - (totalBought + totalCover);
            // The commission and VAT figure from the confirm data takes priority. Only an exact
            // 0.0 falls back to the sum of the per-section VAT totals.
            double tfexCommVat = getSpTotalCommVAT(confirmData);
            if (tfexCommVat == 0.0) {
                tfexCommVat = totalBoughtVat + totalSoldVat + totalCoverVat + totalShortVat;
            }

            // The net row is always written, even when all four lists are empty, in which case it
            // shows zeros unless the confirm data gives a commission.
            fillRow("", "*** TOTAL NET ***", "", 0L, 0.0,
                    netTotal, tfexCommVat, netTotal - tfexCommVat,
                    AppSession.ColorPalette.orangeColor);
        } catch (Exception exception) {
            AppSession.logError("UpdateToReportConfirmSummary", exception);
        }
    }

    private void reportTfexRow(int position, ValueIndex rowRef, double realizedPl, OrderBook.Order orderNode) {
        try {
            String seriesLabel = rowRef.lookup("Series").toString().trim();
            long currentQty = ValueFormatter.toLong(rowRef.lookup("CurrentQty").toString());
            long mySellable = ValueFormatter.toLong(rowRef.lookup("SellableQty").toString());
            double lastPrice = ValueFormatter.toDouble(rowRef.lookup("LastPrice").toString());
            double markAvgPrice = ValueFormatter.toDouble(rowRef.lookup("MarkAvgPrice").toString());
            double costAvgPrice = ValueFormatter.toDouble(rowRef.lookup("CurrentAvgPrice").toString());
            // price mode configured for the series' product type
            int seriesType = orderNode.status;
            String statusCode = seriesType == 1 ? AppSession.indexStore.type1
                    : seriesType == 4 ? AppSession.indexStore.type4
                    : seriesType == 6 ? AppSession.indexStore.type6
                    : seriesType == 5 ? AppSession.indexStore.type5
                    : seriesType == 3 ? AppSession.indexStore.type3
                    : seriesType == 2 ? AppSession.indexStore.type2 : "";
            // Series types 1 to 6 map to their own price-mode codes and any other type maps to the
            // empty string, so only a "3C" mode uses the order's max price. Every other mode keeps
            // the row's last price when it is positive.
            if (statusCode.equals("3C")) {
                // In "3C" mode a positive max price overrides the last price. Otherwise a last
                // price that is zero, negative or NaN (the negated comparison catches NaN) falls
                // back to the order's min price.
                if (orderNode.maxPrice > 0.0)
                    lastPrice = orderNode.maxPrice;
                else if (!(lastPrice > 0.0))
                    lastPrice = orderNode.minPrice;
            } else if (!(lastPrice > 0.0))
                lastPrice = orderNode.minPrice;

            // Values use the sellable quantity, not the on-hand quantity, and orderNode.price acts
            // as the per-contract multiplier. For example, 10 sellable at a cost average of 950.0
            // with a multiplier of 200 gives 1,900,000.
            double netCostAvg = (double) mySellable * costAvgPrice * orderNode.price;
            double markReprice = (double) mySellable * lastPrice * orderNode.price;
            GridRow row = positionTable.getRow(position);

            double executionCost;
            double netCostDiff;
            String sideLabel;
            if (rowRef.lookup("Side").toString().equals("L")) {
                // For a long position, profit is the last price minus the average. For example, a
                // last price of 960, a settle average of 950, 10 sellable and a multiplier of 200
                // give 20,000.
                executionCost = (lastPrice - markAvgPrice) * (double) mySellable * orderNode.price;
                netCostDiff = (lastPrice - costAvgPrice) * (double) mySellable * orderNode.price;
                row.getState("side").color = 0xFF00FFFF;
                sideLabel = "L";
            } else if (rowRef.lookup("Side").toString().equals("S")) {
                // For a short position the sign is flipped, so a falling price yields a positive
                // figure.
                executionCost = (markAvgPrice - lastPrice) * (double) mySellable * orderNode.price;
                netCostDiff = (costAvgPrice - lastPrice) * (double) mySellable * orderNode.price;
                row.getState("side").color = 0xFFFF00FF;
                sideLabel = "S";
            } else {
                sideLabel = "";
                executionCost = 0.0;
                netCostDiff = 0.0;
            }

            double executionPct = 0.0;
            double costAvgPct = 0.0;
            // The percentages stay 0 when the cost value is zero or negative, which avoids
            // dividing by zero for rows with nothing sellable.
            if (netCostAvg > 0.0) {
                executionPct = 100.0 * (executionCost / netCostAvg);
                costAvgPct = netCostDiff / netCostAvg * 100.0;
            }

            row.getState("series").label = seriesLabel;
            row.getState("side").label = sideLabel;
            row.getState("costavg").label = ValueFormatter.formatNumber(costAvgPrice, 2);
            row.getState("settle").label = ValueFormatter.formatNumber(markAvgPrice, 2);
            row.getState("onhand").label = ValueFormatter.formatKiloCount(currentQty, true, 8);
            row.getState("sellable").label = ValueFormatter.formatKiloCount(mySellable, true, 8);
            row.getState("last").label = ValueFormatter.formatNumber(lastPrice, orderNode.side);
            row.getState("marketval").label = ValueFormatter.formatAmount(markReprice, true);
            row.getState("currvalue").label = ValueFormatter.formatAmount(netCostAvg, true);
            row.getState("unrealpl").label = ValueFormatter.formatAmount(netCostDiff, true);
            row.getState("unrealsettle").label = ValueFormatter.formatAmount(executionCost, true);
            row.getState("unrealpctcost").label = ValueFormatter.formatSignedWithSuffixDigits(costAvgPct, true, "", 2);
            row.getState("unrealpctsettle")
                    .label = ValueFormatter.formatSignedWithSuffixDigits(executionPct, true, "", 2);
            row.getState("realpl").label = ValueFormatter.formatValue(realizedPl);

            // These are running totals across every row of the call sequence, so whoever starts a
            // report must reset them first or the sums carry over. The field names do not match
            // what is added into them, for example realized P/L goes into cautionLevel.
            this.equityValue += netCostAvg;
            this.marginValue += markReprice;
            this.cautionLevel += realizedPl;
            this.exposure += netCostDiff;
            this.riskRatio += executionCost;
        } catch (Exception exception) {
            AppSession.logError("UpdateToReportTFEX", exception);
        }
    }

    private void reportRisk() {
        try {
            // Only entry accounts get the risk report. For any other account nothing is reset or
            // shown.
            if (AppSession.isEntryAccount) {
                buyAmount = 0.0;
                level = "";
                conditionKeyB = "";

                DataSet config = configData;
                if (config != null) {
                    if (config.containsRecord("CONFIG")) {
                        if (config.getRecord("CONFIG").getRows().size() > 0) {
                            ValueIndex record = config.getRecord("CONFIG").getRow(0);
                            buyAmount = ValueFormatter.toDouble(record.lookup("start_equity").toString());
                            level = record.lookup("level").toString();
                            // An empty level in the config is shown as "Beginner".
                            if (level.equals("")) {
                                level = "Beginner";
                            }
                            conditionKeyB = level;
                            initialEquity = ValueFormatter.toDouble(record.lookup("port_equity").toString());
                            // A start equity of zero or below falls back to port_equity. If CONFIG
                            // is missing or empty, both the start equity and the level stay blank
                            // or zero but are still written to the panel.
                            if (buyAmount <= 0.0) {
                                buyAmount = initialEquity;
                            }
                        }
                    }
                }

                confirmPanel.getControl("tbStartedEquity").text = ValueFormatter.formatAmount(buyAmount, true);
                confirmPanel.getControl("cbLevel").text = level;
                updateEquityRiskReport(configData);
            }
        } catch (Exception exception) {
            AppSession.logError("UpdateToReport_Risk", exception);
        }

    }

    /**
     * Rebuilds two breakdowns from the first record of the report. The per-stock breakdown sums
     * cost and P/L by symbol. The sector breakdown then regroups those sums, and a "Credit" slice
     * makes up the remainder to 100%.
     */
    private void updateVolumeChart(DataSet report) {
        try {
            holdingChartTab.reset();
            futuresSection.reset();

            Map<String, Point> stockGroups = new HashMap<>();
            Map<String, Point> quoteStockGroups = new HashMap<>();

            Iterator<ValueIndex> iterator = report.getRecord(report.getFirstName(0)).getRows().iterator();

            while (iterator.hasNext()) {
                ValueIndex row = iterator.next();
                String stockSymbol = row.lookup("stock").toString().trim();
                double costNetAmount = ValueFormatter.toDouble(row.lookup("Cost").toString());
                double currValue = ValueFormatter.toDouble(row.lookup("Curr_val").toString());
                long sellableVolume = ValueFormatter.toLong(row.lookup("sellable").toString());
                double closePriceNetAmount = ValueFormatter.toDouble(row.lookup("last_price").toString());

                double netSettle;
                // A positive last price uses the server's unrealized P/L when useNameAsAvailableId
                // is set. Otherwise P/L comes from cost and current value, rounded to whole units,
                // with the sign flipped for "S" positions.
                if (closePriceNetAmount > 0.0) {
                    if (AppSession.useNameAsAvailableId) {
                        netSettle = ValueFormatter.toDouble(row.lookup("Unrl_pl").toString());
                    } else if (row.lookup("position_type").toString().equals("S")) {
                        netSettle = roundHalfUp(costNetAmount - currValue, 0);
                    } else {
                        netSettle = roundHalfUp(currValue - costNetAmount, 0);
                    }
                } else {
                    // estimate from the last price with fee and tax deducted
                    double marketValue = closePriceNetAmount * (double) sellableVolume;
                    double fee = AppSession.totalFeeRate * marketValue / 100.0;
                    double buyNetValue = fee + AppSession.feeTaxPercent * fee / 100.0;
                    if (costNetAmount != 0.0) {
                        netSettle = row.lookup("position_type").toString().equals("20")
                                ? costNetAmount - (marketValue + buyNetValue)
                                : marketValue - buyNetValue - costNetAmount;
                    } else {
                        netSettle = 0.0;
                    }
                }

                // Rows with a cost of zero or below are left out of both breakdowns, although
                // their P/L is still computed above.
                if (costNetAmount > 0.0) {
                    if (stockGroups.containsKey(stockSymbol)) {
                        Point pPoint = stockGroups.get(stockSymbol);
                        pPoint.y += netSettle;
                        pPoint.x += costNetAmount;
                    } else {
                        stockGroups.put(stockSymbol, new Point(costNetAmount, netSettle));
                    }
                }
            }

            Iterator<Map.Entry<String, Point>> iterator2 = stockGroups.entrySet().iterator();
            while (iterator2.hasNext()) {
                Map.Entry<String, Point> data = iterator2.next();
                QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(data.getKey());

                // Symbols with no valid quote id are dropped from the sector breakdown but still
                // appear in the per-stock breakdown.
                if (quote.quoteId > 0) {
                    String sectorGroupName;
                    PositionStore.Position position = AppSession.settingsStore.findShortPosition(quote.market);
                    // A sector match from the settings store wins. Otherwise the currency code "W"
                    // or "F" picks a fixed group name, and everything else goes to "OTHER".
                    if (position != null) {
                        sectorGroupName = position.key;
                    } else if (quote.currency.equals("W")) {
                        sectorGroupName = "WARRANT";
                    } else if (quote.currency.equals("F")) {
                        sectorGroupName = "FOREIGN";
                    } else {
                        sectorGroupName = "OTHER";
                    }

                    if (!quoteStockGroups.containsKey(sectorGroupName)) {
                        quoteStockGroups.put(sectorGroupName,
                                new Point(data.getValue().x, data.getValue().y));
                    } else {
                        quoteStockGroups.get(sectorGroupName).x += data.getValue().x;
                        quoteStockGroups.get(sectorGroupName).y += data.getValue().y;
                    }
                }
            }

            Iterator<Map.Entry<String, Point>> iterator6 = stockGroups.entrySet().iterator();
            while (iterator6.hasNext()) {
                Map.Entry<String, Point> data = iterator6.next();
                double percentage = 0.0;
                // The share of the cash balance is rounded to 2 places. A zero share is bumped to
                // 0.01 so that every holding still gets a visible slice. For example, a cost of
                // 25,000 against a balance of 200,000 gives 12.5.
                if (cashBalance2 > 0.0) {
                    percentage = data.getValue().x / cashBalance2 * 100.0;
                    percentage = roundHalfUp(percentage, 2);
                }

                if (percentage == 0.0) {
                    percentage = 0.01;
                }
                holdingChartTab.addLabel(data.getKey(), percentage, data.getValue().y);
            }

            double accumulatedPercentage = 0.0;
            Iterator<Map.Entry<String, Point>> sectorGroupIterator = quoteStockGroups.entrySet().iterator();

            while (sectorGroupIterator.hasNext()) {
                Map.Entry<String, Point> sectorGroupData = sectorGroupIterator.next();
                double sectorPercentage = 0.0;
                if (cashBalance2 > 0.0) {
                    sectorPercentage = sectorGroupData.getValue().x / cashBalance2 * 100.0;
                    sectorPercentage = roundHalfUp(sectorPercentage, 2);
                }
                if (sectorPercentage == 0.0) {
                    sectorPercentage = 0.01;
                }

                accumulatedPercentage += sectorPercentage;
                futuresSection.addLabel(sectorGroupData.getKey(), sectorPercentage, sectorGroupData.getValue().y);
            }
            // The remainder is 100 minus the rounded sector shares. It can turn negative when
            // holdings exceed the cash balance or when several 0.01 bumps add up.
            futuresSection.addLabel("Credit", 100.0 - accumulatedPercentage, 0.0);

            stockGroups.clear();
            quoteStockGroups.clear();

            holdingChartTab.refresh();
            futuresSection.refresh();
        } catch (Exception exception) {
            AppSession.logError("UpdateToVolumeChart", exception);
        }
    }

    /**
     * Builds one encoded T2 command per confirm row that has no "ttf" label and a stock name of ""
     * or "S". Each command carries an entry order and a condition order. The button stays disabled
     * after a successful start and is re-enabled only when an exception is thrown.
     */
    private void buildAutoTradeOrders() {
        List<OrderDetail> subItems;

        try {
            titleText = "CH";
            autoTradeView.getControl("btnRiskAutoTrade").enabled = false;
            autoTradeEnabled = false;

            if (autoTradeOrders == null) {
                autoTradeOrders = new ArrayList<>();
            } else {
                autoTradeOrders.clear();
            }

            int size = confirmGrid.getRowCount();
            for (int index = 0; index < size; index++) {
                GridRow row = confirmGrid.getRow(index);
                if (row.getState("ttf").label.equals("")
                        && (row.getState("stock").name.equals("") || row.getState("stock").name.equals("S"))) {
                    AutoTradeT2Command command = new AutoTradeT2Command();
                    command.side = AppSession.loginUserId;
                    command.market = row.getState("stock").label;

                    // A stock name of "S" produces command symbol "C", and any other name produces
                    // "S". The entry and condition sides below are mirror images, 3 and 4 or 4 and
                    // 3.
                    command.symbol = row.getState("stock").name.equals("S") ? "C" : "S";
                    command.validSeconds = 180;
                    subItems = new ArrayList<>();
                    command.subItems = subItems;

                    double targetPrice = ValueFormatter.toDouble(row.getState("target_price").label);
                    // The on-hand quantity is read back from its formatted label, so the thousands
                    // separators must be stripped before parsing.
                    long loadQty = ValueFormatter.toLong(row.getState("onhand").label.replace(",", ""));

                    int side1 = command.symbol.equals("S") ? 3 : 4;
                    OrderDetail detail = new OrderDetail(0L, 1, "ALG2", AppSession.loginUserId,
                            row.getState("stock").label, "LAST", side1, targetPrice, targetPrice,
                            AppSession.currentAccount, command.symbol, loadQty,
                            Double.toString(targetPrice), "", accountNo, "Y", 0.0, "", true, "", "", "",
                            AppSession.getIpAddress(true));

                    String condition = StatusConverter.labelToCode(row.getState("condition").label);
                    double conditionPrice;
                    double stopPrice;
                    // Conditions outside the SMA, HHV, LLV, DISH and RBLOW set are sent as LAST,
                    // triggered at the stop price. Those five instead take their parameter from
                    // the condition cell's name and use -1 as the stop price.
                    if (!condition.equals("SMA") && !condition.equals("HHV") && !condition.equals("LLV")
                            && !condition.equals("DISH") && !condition.equals("RBLOW")) {
                        conditionPrice = ValueFormatter.toDouble(row.getState("stop_price").label);
                        condition = "LAST";
                        stopPrice = conditionPrice;
                    } else {
                        conditionPrice = ValueFormatter.toDouble(row.getState("condition").name);
                        stopPrice = -1.0;
                    }

                    int side2 = command.symbol.equals("S") ? 4 : 3;
                    OrderDetail detail2 = new OrderDetail(0L, 3, "ALG2", AppSession.loginUserId,
                            row.getState("stock").label, condition, side2, conditionPrice,
                            stopPrice, AppSession.currentAccount, command.symbol, loadQty, "MP", "",
                            accountNo, "Y", 0.0, "", true, "", "", "", AppSession.getIpAddress(true));

                    subItems.add(detail);
                    subItems.add(detail2);
                    autoTradeOrders.add(command.encode());
                }
            }

            // Submission runs on a background task only when at least one order was built.
            // Otherwise an alert is shown.
            if (autoTradeOrders.size() > 0) {
                pendingTask = new BackgroundTask();
                pendingTask.execute(autoTradeListener, "");
            } else {
                mainView.showAlertAsync("", "ไม่พบรายการ!");
            }
        } catch (Exception exception) {
            AppSession.logError("btnAutoTradeRisk_Click", exception);
            autoTradeView.getControl("btnRiskAutoTrade").enabled = true;
        }
    }
}
