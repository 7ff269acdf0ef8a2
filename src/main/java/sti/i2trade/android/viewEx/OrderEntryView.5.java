package sti.i2trade.android.viewEx;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belronia.i2trade.DroidExtra.MainActivity;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class OrderEntryView implements ChartListener {
    private Rect bounds;
    private int backgroundColor;
    private boolean initialized = false;
    private OrderBook.Order series = null;
    private QuoteBook.Quote altQuote = null;
    private ChartView averageTable = null;
    private ChartView askTable = null;
    private ChartView dataPanel = null;
    private TableView accountPanel = null;
    private ControlPanel dealsView = null;
    private TableView alertRequest = null;
    private TableView askRequest = null;
    private ControlPanel derivativesPanel = null;
    private TableView depthRequest = null;
    private DataSet depthDataSet = null;
    private BackgroundTask chartRequest = null;
    private boolean autoRefresh = true;
    private boolean canSend = false;
    private boolean historyOpen = false;

    Bitmap bitmapOne = null;
    Bitmap bitmapDown = null;
    Bitmap bitmapFlat = null;
    Bitmap backgroundBitmap = null;
    Bitmap autoStopIcon = null;
    private DataSet dataResponse;
    private String accountText;
    private String currentSymbol;
    private DataSet depthHolder;
    private final HistoryLoadTask historyTask;
    private final float cellWidth;
    private final float bottomPadding;
    MainActivity activity;

    private static class OrderRecord {
        public long orderNumber;
        public String stock = "";
        public String side = "";
        public long volume;
        public long matchedVolume;
        public String price = "";
        public long dealTime;
        public String auxiliary = "";
        public String status = "";
        public String dealAccount = "";
        public String dealBranch = "";
        public String quote = "";
        public String approval = "";
        public String dealText = "";
        public Boolean approved = false;
        public String position = "";
        public String series = "";
        public String condition = "";
    }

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

    /**
     * A row of -1 creates a new row at the top of the grid. Any other value overwrites that
     * existing row. Zero or negative volumes are shown as blank cells rather than as "0".
     */
    private void updateOrderInGrid(int row, String account, String ttf, String price, long volume, long icebergVolume, String entryId, String dealTime, String changeDetail, int textColor) {
        try {
            GridRow orderRow;
            if (row == -1) {
                orderRow = this.depthRequest.createRow();
                this.depthRequest.insertRow(0, orderRow, false);
            } else {
                orderRow = this.depthRequest.getRow(row);
            }
            orderRow.getState("account").text = account;
            orderRow.getState("ttf").text = ttf;
            orderRow.getState("price").text = TradeHelper.mapOrderType(ValueFormatter.formatPriceText(price));
            if (volume > 0) {
                orderRow.getState("volume").text = ValueFormatter.formatAmount(volume, true);
            } else {
                orderRow.getState("volume").text = "";
            }

            if (icebergVolume > 0) {
                orderRow.getState("iceberg").text = ValueFormatter.formatAmount(icebergVolume, true);
            } else {
                orderRow.getState("iceberg").text = "";
            }

            orderRow.getState("entry_id").text = entryId;
            orderRow.getState("time").text = dealTime;
            orderRow.getState("change_detail").text = changeDetail;
            orderRow.getState("account").fillColor = textColor;
            orderRow.getState("ttf").fillColor = textColor;
            orderRow.getState("price").fillColor = textColor;
            orderRow.getState("volume").fillColor = textColor;
            orderRow.getState("iceberg").fillColor = textColor;
            orderRow.getState("entry_id").fillColor = textColor;
            orderRow.getState("time").fillColor = textColor;
            orderRow.getState("change_detail").fillColor = textColor;
            // The grid is redrawn once, after every cell has been set.
            invalidateRect(this.depthRequest.getBounds());
        } catch (Exception error) {
            AppSession.logError("ViewOrder.UpdateOrderToGrid", error);
        }
    }

    private void updatePriceInfo(double price, double last, QuoteBook.Quote refitem) {
        try {
            this.askTable.getItem("high").setText(ValueFormatter.formatNumber(price));
            this.askTable.getItem("high").color = TradeHelper.getOptionPriceTrend(price, refitem);
            this.askTable.getItem("low").setText(ValueFormatter.formatNumber(last));
            this.askTable.getItem("low").color = TradeHelper.getOptionPriceTrend(last, refitem);
        } catch (Exception error) {
            AppSession.logError("UpdatePriceInfo", error);
        }
    }

    private void updateTfexPriceInfo(double price, double last, OrderBook.Order refitem) {
        try {
            this.dataPanel.getItem("high").text = ValueFormatter.formatNumber(price);
            this.dataPanel.getItem("high").color = TradeHelper.getPriceTrend(price, refitem);
            this.dataPanel.getItem("low").text = ValueFormatter.formatNumber(last);
            this.dataPanel.getItem("low").color = TradeHelper.getPriceTrend(last, refitem);
        } catch (Exception error) {
            AppSession.logError("UpdatePriceInfoTFEX", error);
        }
    }

    /**
     * A lastPrice of 0 means no trade yet. The reference price (last for equities, minPrice for
     * the series) is shown instead, with a zero change.
     */
    private void updateLastPrice(double lastPrice) {
        double lastDiff;
        double diff;
        try {
            if (AppSession.isEntryAccount) {
                QuoteBook.Quote refitem = this.altQuote;
                if (refitem != null) {
                    int trend = AppSession.ColorPalette.yellowColor;
                    if (lastPrice == 0.0d) {
                        lastPrice = refitem.last;
                        diff = 0.0d;
                        lastDiff = 0.0d;
                    } else {
                        double baseLast = refitem.last;
                        // A zero or negative reference keeps both changes at 0 and avoids dividing
                        // by zero. The trend then stays yellow.
                        if (baseLast > 0.0d) {
                            lastDiff = lastPrice - baseLast;
                            // Percent change from the reference. For example, a last of 10.5
                            // against a reference of 10 gives a change of 0.5 and 5%.
                            diff = ((lastPrice - baseLast) / baseLast) * 100.0d;
                            trend = TradeHelper.getOptionPriceTrend(lastPrice, refitem);
                        } else {
                            diff = 0.0d;
                            lastDiff = 0.0d;
                        }
                    }
                    this.averageTable.getItem("last").setText(ValueFormatter.formatNumber(lastPrice));
                    this.averageTable.getItem("last").color = trend;
                    this.averageTable.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(lastDiff, true, ""));
                    this.averageTable.getItem("chg").color = trend;
                    this.averageTable.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(diff, true, "%"));
                    this.averageTable.getItem("pchg").color = trend;
                    // This is a one-shot action. The price field is prefilled once, and the flag
                    // is cleared so that later ticks do not overwrite what the user types.
                    if (this.activity != null && this.activity.intelliMenuOpen) {
                        this.dealsView.getControl("price").text = ValueFormatter.formatNumber(lastPrice);
                        this.activity.intelliMenuOpen = false;
                    }
                }
            } else if (this.series != null) {
                if (lastPrice == 0.0d) {
                    lastPrice = this.series.minPrice;
                }
                double baseMin = this.series.minPrice;
                if (baseMin != 0.0d) {
                    lastDiff = lastPrice - baseMin;
                    diff = 100.0d * ((lastPrice - baseMin) / baseMin);
                } else {
                    diff = 0.0d;
                    lastDiff = 0.0d;
                }
                this.averageTable.getItem("last").setText(ValueFormatter.formatDecimal(lastPrice, this.series.side));
                this.averageTable.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(lastDiff, true, "", this.series.side));
                this.averageTable.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits(diff, true, "%", this.series.side));
                int trend = TradeHelper.getPriceTrend(lastPrice, this.series);
                this.averageTable.getItem("last").color = trend;
                this.averageTable.getItem("chg").color = trend;
                this.averageTable.getItem("pchg").color = trend;
                if (this.activity != null && this.activity.intelliMenuOpen) {
                    this.derivativesPanel.getControl("pricetfex").text = ValueFormatter.formatNumber(lastPrice);
                    this.activity.intelliMenuOpen = false;
                }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateLastPrice", error);
        }
    }

    /**
     * Passing -1 builds a new row and inserts it at the top only after it has been filled. Any
     * other index updates that row in place.
     */
    private void updateLastSaleTicker(double price, String side, long vol, String time, int selectedRow, QuoteBook.Quote refitem) {
        try {
            GridRow historyRow;
            if (selectedRow == -1) {
                historyRow = this.accountPanel.createRow();
            } else {
                historyRow = this.accountPanel.getRow(selectedRow);
            }
            historyRow.getState("volume").text = ValueFormatter.formatAmount(vol, true);
            historyRow.getState("price").text = ValueFormatter.formatNumber(price);
            historyRow.getState("side").text = side;
            historyRow.getState("time").text = ValueFormatter.toTwentyFourHour(time);

            int priceTrend = TradeHelper.getOptionPriceTrend(price, refitem);
            historyRow.getState("price").fillColor = priceTrend;
            // Buys are amber, sells are pink, and any other side gets -1.
            int sideColor = side.equals("B")
                    ? AppSession.ColorPalette.amberColor
                    : (side.equals("S") ? AppSession.ColorPalette.pinkColor : -1);
            historyRow.getState("volume").fillColor = sideColor;
            historyRow.getState("side").fillColor = sideColor;
            if (selectedRow == -1) {
                this.accountPanel.insertRow(0, historyRow, true);
            }
        } catch (Exception error) {
            AppSession.logError("UpdateLastSaleTickerInfo", error);
        }
    }

    private void updateLastSaleTickerTfex(double price, String first, long second, String third, int fifth, OrderBook.Order refitem) {
        try {
            GridRow rowView;
            if (fifth == -1) {
                rowView = this.accountPanel.createRow();
            } else {
                rowView = this.accountPanel.getRow(fifth);
            }
            rowView.getState("volume").updateText(ValueFormatter.formatAmount(second, true));
            rowView.getState("price").updateText(ValueFormatter.formatDecimal(price, refitem.side));
            rowView.getState("side").updateText(first);
            rowView.getState("time").updateText(ValueFormatter.toTwentyFourHour(third));
            int trendColor = TradeHelper.getPriceTrend(price, refitem);
            rowView.getState("price").fillColor = trendColor;
            rowView.getState("time").fillColor = trendColor;
            if (first.equals("B")) {
                int amberColor = AppSession.ColorPalette.amberColor;
                rowView.getState("volume").fillColor = amberColor;
                rowView.getState("side").fillColor = amberColor;
            } else if (first.equals("S")) {
                int tealColor = AppSession.ColorPalette.pinkColor;
                rowView.getState("volume").fillColor = tealColor;
                rowView.getState("side").fillColor = tealColor;
            } else {
                rowView.getState("volume").fillColor = -1;
                rowView.getState("side").fillColor = -1;
            }

            if (fifth == -1) {
                this.accountPanel.insertRow(0, rowView, true);
            }
        } catch (Exception error) {
            AppSession.logError("UpdateLastSaleTickerInfo", error);
        }
    }

    /**
     * A projected open ("P") is shown as black text on a trend-coloured background, and is blanked
     * when the price is not positive. An actual open ("O") is shown as trend-coloured text on the
     * normal background. head picks the open1 or open2 cell, and any other value is ignored.
     */
    private void updateOpenOrProjectOpenPrice(String openType, int head, double price, QuoteBook.Quote refitem) {
        try {
            // Equity open prices always use two decimals here, unlike the derivatives variant,
            // which uses refitem.side.
            String value = ValueFormatter.formatDecimal(price, 2);
            if (openType.trim().equals("P")) {
                int trendColor = TradeHelper.getOptionPriceTrend(price, refitem);
                if (head == 1) {
                    if (price > 0.0d) {
                        this.askTable.getItem("open1").text = value;
                        this.askTable.getItem("open1").color = -16777216;
                        this.askTable.getItem("open1").fillColor = trendColor;
                    } else {
                        this.askTable.getItem("open1").text = "";
                        this.askTable.getItem("open1").color = -16777216;
                        this.askTable.getItem("open1").fillColor = this.backgroundColor;
                    }
                } else if (head == 2) {
                    if (price > 0.0d) {
                        this.askTable.getItem("open2").text = value;
                        this.askTable.getItem("open2").color = -16777216;
                        this.askTable.getItem("open2").fillColor = trendColor;
                    } else {
                        this.askTable.getItem("open2").text = "";
                        this.askTable.getItem("open2").color = -16777216;
                        this.askTable.getItem("open2").fillColor = this.backgroundColor;
                    }
                }
            } else if (openType.trim().equals("O")) {
                if (head == 1) {
                    this.askTable.getItem("open1").text = value;
                    this.askTable.getItem("open1").color = TradeHelper.getOptionPriceTrend(price, refitem);
                    this.askTable.getItem("open1").fillColor = this.backgroundColor;
                } else if (head == 2) {
                    this.askTable.getItem("open2").text = value;
                    this.askTable.getItem("open2").color = TradeHelper.getOptionPriceTrend(price, refitem);
                    this.askTable.getItem("open2").fillColor = this.backgroundColor;
                }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateOpenOrProjectOpenPrice", error);
        }
    }

    private void updateOpenPriceTfex(String priceCode, double price, OrderBook.Order refitem) {
        try {
            char c = 0xffff;
            int trendColor;
            // Java compiles a switch on strings into a switch on hashCode() followed by equals();
            // 55, 57, 1567, 1568, 1601 and 1602 are the hash codes of "7", "9", "10", "11", "23"
            // and "24". A code that matches none of them leaves c at 0xffff, so the second switch
            // does nothing.
            switch (priceCode.hashCode()) {
                case 55:
                    if (priceCode.equals("7")) {
                        c = 0;
                    }
                    break;
                case 57:
                    if (priceCode.equals("9")) {
                        c = 1;
                    }
                    break;
                case 1567:
                    if (priceCode.equals("10")) {
                        c = 3;
                    }
                    break;
                case 1568:
                    if (priceCode.equals("11")) {
                        c = 2;
                    }
                    break;
                case 1601:
                    if (priceCode.equals("23")) {
                        c = 4;
                    }
                    break;
                case 1602:
                    if (priceCode.equals("24")) {
                        c = 5;
                    }
                    break;
                default:
                    break;
            }
            // Codes 7, 9 and 23 highlight the cell background; 11, 10 and 24 colour the text instead
            switch (c) {
                case 0:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open1").text = ValueFormatter.formatDecimal(price, refitem.side);
                        this.dataPanel.getItem("open1").fillColor = TradeHelper.getPriceTrend(price, refitem);
                        this.dataPanel.getItem("open1").color = -16777216;
                    } else {
                        this.dataPanel.getItem("open1").fillColor = this.backgroundColor;
                    }
                    break;
                case 1:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open2").text = ValueFormatter.formatDecimal(price, refitem.side);
                        this.dataPanel.getItem("open2").fillColor = TradeHelper.getPriceTrend(price, refitem);
                        this.dataPanel.getItem("open2").color = -16777216;
                    } else {
                        this.dataPanel.getItem("open2").fillColor = this.backgroundColor;
                    }
                    break;
                case 2:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open1").text = ValueFormatter.formatDecimal(price, refitem.side);
                        this.dataPanel.getItem("open1").fillColor = this.backgroundColor;
                        this.dataPanel.getItem("open1").color = TradeHelper.getPriceTrend(price, refitem);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open2").text = ValueFormatter.formatDecimal(price, refitem.side);
                        this.dataPanel.getItem("open2").fillColor = this.backgroundColor;
                        this.dataPanel.getItem("open2").color = TradeHelper.getPriceTrend(price, refitem);
                        break;
                    } else {
                        break;
                    }
                case 4:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open3").text = ValueFormatter.formatDecimal(price, refitem.side);
                        this.dataPanel.getItem("open3").fillColor = TradeHelper.getPriceTrend(price, refitem);
                        this.dataPanel.getItem("open3").color = -16777216;
                        break;
                    } else {
                        this.dataPanel.getItem("open3").fillColor = this.backgroundColor;
                        break;
                    }
                case 5:
                    if (price != 0.0d) {
                        this.dataPanel.getItem("open3").text = ValueFormatter.formatDecimal(price, refitem.side);
                        int backgroundColor = this.backgroundColor;
                        this.dataPanel.getItem("open3").fillColor = backgroundColor;
                        trendColor = TradeHelper.getPriceTrend(price, refitem);
                        this.dataPanel.getItem("open3").color = trendColor;
                        break;
                    } else {
                        break;
                    }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateOpenOrProjectOpenPriceTFEX", error);
        }
    }

    private void updateOrdersToControl() {
        try {
            this.alertRequest.clearAllText();
            // Nothing is filled in when there is no response or it has no ORDERS record. The grid
            // then keeps only the cleared text from the line above.
            if (!(this.dataResponse == null || !this.dataResponse.containsRecord("ORDERS"))) {

                // Approval columns are read only when the ORDERS record contains bitApproval.
                // Otherwise approval stays as an empty string.
                boolean bitApprovalExist = this.dataResponse.getRecord("ORDERS").containsRecord("bitApproval");
                int i = 0;
                if (AppSession.isOnlineMode) {
                    if (this.dataResponse.containsRecord("OFFLINE")) {
                        // The row count must cover both the OFFLINE and ORDERS records, because
                        // both loops below write into the same grid with one running index.
                        this.alertRequest.setRowCount(this.dataResponse.getRecord("ORDERS").getRows().size() + this.dataResponse.getRecord("OFFLINE").getRows().size());
                        this.alertRequest.selectRow(0);
                        for (ValueIndex row : this.dataResponse.getRecord("OFFLINE").getRows()) {
                            OrderRecord br = new OrderRecord();
                            String order = row.lookup("OrderNo").toString();
                            br.orderNumber = ValueFormatter.toLong(order);
                            // A buy with order type "S" is shown as "C", and a sell with order
                            // type "S" is shown as "H". Any other side is shown unchanged.
                            if (row.lookup("side").toString().trim().equals("B")
                                    && row.lookup("ordertype").toString().trim().equals("S")) {
                                br.side = "C";
                            } else if (row.lookup("side").toString().trim().equals("S")
                                    && row.lookup("ordertype").toString().trim().equals("S")) {
                                br.side = "H";
                            } else {
                                br.side = row.lookup("side").toString();
                            }
                            br.stock = row.lookup("SecSymbol").toString();
                            br.volume = ValueFormatter.toLong(row.lookup("volume").toString());
                            br.matchedVolume = ValueFormatter.toLong(row.lookup("matchvolume").toString());
                            br.dealTime = ValueFormatter.toLong(row.lookup("pubvolume").toString());
                            br.status = row.lookup("orderstatus").toString();
                            // Condition-price codes are replaced by their labels. Only when no
                            // code matches is the numeric price formatted.
                            if (row.lookup("conditionprice").toString().trim().equals("A")) {
                                br.price = "ATO";
                            } else if (row.lookup("conditionprice").toString().trim().equals("C")) {
                                br.price = "ATC";
                            } else if (row.lookup("conditionprice").toString().trim().equals("M")) {
                                br.price = "MP";
                            } else if (row.lookup("conditionprice").toString().trim().equals("K")) {
                                br.price = "MO";
                            } else if (row.lookup("conditionprice").toString().trim().equals("L")) {
                                br.price = "ML";
                            } else {
                                br.price = ValueFormatter.formatPriceText(row.lookup("price").toString().trim());
                            }
                            br.dealBranch = row.lookup("ordertime").toString();
                            br.dealAccount = row.lookup("TrusteeId").toString();
                            br.quote = "";
                            br.approval = "";
                            br.dealText = row.lookup("OrderDate").toString();
                            // Offline rows are always marked approved and have no quote or
                            // approval text.
                            br.approved = true;
                            updateOrder(i, br);
                            i++;
                        }
                    } else {
                        this.alertRequest.setRowCount(this.dataResponse.getRecord("ORDERS").getRows().size());
                        this.alertRequest.selectRow(0);
                    }
                } else {
                    this.alertRequest.setRowCount(this.dataResponse.getRecord("ORDERS").getRows().size());
                    this.alertRequest.selectRow(0);
                }
                // Regular orders continue the row index i from the OFFLINE loop, so in online mode
                // they are listed after the offline ones. In offline mode they start at row 0.
                for (ValueIndex row2 : this.dataResponse.getRecord("ORDERS").getRows()) {
                    OrderRecord br2 = new OrderRecord();
                    br2.orderNumber = ValueFormatter.toLong(row2.lookup("order_number").toString());
                    if (AppSession.isOnlineMode) {
                        if (row2.lookup("side").toString().trim().equals("B")
                                && row2.lookup("ordertype").toString().trim().equals("S")) {
                            br2.side = "C";
                        } else if (row2.lookup("side").toString().trim().equals("S")
                                && row2.lookup("ordertype").toString().trim().equals("S")) {
                            br2.side = "H";
                        } else {
                            br2.side = row2.lookup("side").toString();
                        }
                    } else {
                        br2.side = row2.lookup("side").toString();
                    }
                    br2.stock = row2.lookup("stock").toString();
                    br2.volume = ValueFormatter.toLong(row2.lookup("volume").toString());
                    br2.matchedVolume = ValueFormatter.toLong(row2.lookup("matched_volume").toString());
                    br2.dealTime = ValueFormatter.toLong(row2.lookup("pub_vol").toString());
                    br2.status = row2.lookup("status").toString();
                    // The displayed price comes from price_to_set. The raw price is read
                    // separately so it can be checked against the matched value.
                    br2.price = ValueFormatter.formatPriceValue(row2.lookup("price_to_set")).trim();
                    double p = ValueFormatter.toDouble(row2.lookup("price").toString());
                    double m = ValueFormatter.toDouble(row2.lookup("matched_value").toString());
                    if (!AppSession.isOnlineMode) {
                        // Mark the price when price times matched volume disagrees with the matched value
                        NumberFormat df = new DecimalFormat("#.####");
                        // Both sides are rounded to four decimals before they are compared, so
                        // small floating-point error does not set the mark. For example, 1.1 × 3
                        // gives 3.3000000000000003, which formats as "3.3" and matches a matched
                        // value of 3.3.
                        if (!df.format(p * ((double) br2.matchedVolume)).equals(df.format(m))) {
                            br2.price = "*" + br2.price;
                        }
                    }
                    br2.dealBranch = row2.lookup("order_time").toString();
                    br2.dealAccount = row2.lookup("trustee_id").toString();
                    br2.quote = row2.lookup("quote").toString();
                    // Approval is accepted as "TRUE" in any case, or as "1". Any other value
                    // leaves approval empty.
                    if (bitApprovalExist && (row2.lookup("bitApproval").toString().toUpperCase().equals("TRUE") || row2.lookup("bitApproval").toString().equals("1"))) {
                        br2.approval = "True";
                    }
                    br2.dealText = row2.lookup("sSendDate").toString();
                    updateOrder(i, br2);
                    i++;
                }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateOrderToControl", error);
        }
    }

    private void updateOrdersToControlTfex() {
        try {
            this.askRequest.clearAllText();
            // Unlike updateOrdersToControl, this method does not test dataResponse for null. A
            // null response ends up in the catch block and is only logged.
            if (this.dataResponse.containsRecord("ORDERS")) {
                this.askRequest.setRowCount(this.dataResponse.getRecord("ORDERS").getRows().size());
                this.askRequest.selectRow(0);
                int i = 0;
                for (ValueIndex row : this.dataResponse.getRecord("ORDERS").getRows()) {
                    OrderRecord br = new OrderRecord();
                    br.orderNumber = ValueFormatter.toLong(row.lookup("order_number").toString());
                    br.position = row.lookup("position").toString();
                    br.side = row.lookup("side").toString();
                    br.series = row.lookup("series").toString();
                    br.volume = ValueFormatter.toLong(row.lookup("volume").toString());
                    br.matchedVolume = ValueFormatter.toLong(row.lookup("matched_volume").toString());
                    br.status = row.lookup("status").toString();
                    br.price = ValueFormatter.formatPriceValue(row.lookup("price"));
                    br.dealBranch = row.lookup("order_time").toString();
                    br.quote = row.lookup("quote").toString();
                    br.dealText = row.lookup("sSendDate").toString();
                    br.condition = row.lookup("sOrdType").toString();
                    // Under the "EFIN" search term, any price type other than LIMIT replaces the
                    // numeric price in the row.
                    if (AppSession.lastSearchTerm.equals("EFIN")) {
                        br.auxiliary = row.lookup("price_type").toString().trim().toUpperCase();
                        if (!br.auxiliary.equals("LIMIT")) {
                            br.price = br.auxiliary;
                        }
                        br.dealTime = ValueFormatter.toLong(row.lookup("pub_vol_disp").toString());
                        // Here the displayed volume is taken from pub_vol_disp as it is. It is
                        // cleared only when the order is fully matched. Overfills are not checked,
                        // unlike in the other branch.
                        if (br.volume - br.matchedVolume == 0) {
                            br.dealTime = 0;
                        }
                    } else {
                        long dealTime = ValueFormatter.toLong(row.lookup("pub_vol").toString());
                        // A zero slice would divide by zero below, and nothing left unmatched
                        // means nothing is shown, so both cases give 0.
                        if (br.volume - br.matchedVolume <= 0 || dealTime == 0) {
                            br.dealTime = 0;
                        } else {
                            // The remaining volume modulo the published slice gives the part still
                            // showing. For example, 10 remaining with a slice of 3 gives 1. An
                            // exact multiple gives 0, and then the whole slice is shown instead.
                            // For example, 9 remaining with a slice of 3 gives 3.
                            br.dealTime = (br.volume - br.matchedVolume) % dealTime;
                            if (br.dealTime == 0) {
                                br.dealTime = dealTime;
                            }
                        }
                    }
                    updateOrderTfex(i, br);
                    i++;
                }
            }
        } catch (Exception error) {
            AppSession.logError("UpdateOrderToControlTFEX", error);
        }
    }
}
