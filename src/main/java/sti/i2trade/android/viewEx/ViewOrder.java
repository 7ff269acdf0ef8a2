package sti.i2trade.android.viewEx;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.QuoteBook.Quote;
import app.trade.core.auth.SeriesBook.Series;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;

public class ViewOrder implements ChartListener {

    private static class OrderRecord {
        public long orderNumber;
        public long volume;
        public long matchedVolume;
        public long publishVolume;
        public String stock = "";
        public String side = "";
        public String price = "";
        public String auxiliary = "";
        public String status = "";
        public String ttf = "";
        public String orderTime = "";
        public String quote = "";
        public String approval = "";
        public String sendDate = "";
        public Boolean offline = false;
        public String position = "";
        public String series = "";
        public String condition = "";
    }

    private static class OrderParam {
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String account = "";
        public long volume = 0L;
        public long icebergVolume = 0L;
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

    private int backgroundColor;
    private boolean initialized = false;
    private Rect bounds;
    private Series series = null;
    private Quote stockQuote = null;
    private ChartView averageTable = null;
    private ChartView askTable = null;
    private ChartView dataPanel = null;
    private TableView bidAskPanel = null;
    private TableView accountPanel = null;
    private TableView orderGrid = null;
    private TableView tfexOrderGrid = null;
    private ControlPanel derivativesPanel = null;
    private DataSet dataSet = null;
    private BackgroundTask chartRequest = null;
    private boolean autoRefresh = true;
    private boolean canSend = false;
    private boolean historyOpen = false;

    Bitmap bitmapOne = null;
    Bitmap backgroundBitmap = null;
    Bitmap autoStopIcon = null;

    private OrderParam orderRequest = new OrderParam();
    private long lastRefreshMillis = 0L;
    private String lastMessage = "";
    private String equityFlag = "N";
    private String marketText = "";
    private String offlineFlag = "N";

    private long editOrderNumber;
    private String currentSymbol;
    private final float cellWidth;
    private final float bottomPadding;

    //update grid with the retrieved transaction info
    private void updateOrder(int i, OrderRecord o) {
        try {
            GridRow xRow;

            // An index of -1 means a new order. Its row is inserted at position 0 straight away,
            // so the newest orders sit at the top. Any other index must point at an existing row
            // of orderGrid.
            if (i == -1) {
                xRow = orderGrid.createRow();
                orderGrid.insertRow(0, xRow, false);
            } else {
                xRow = orderGrid.getRow(i);
            }

            //update values
            xRow.getState("order_number").text = Long.toString(o.orderNumber);
            xRow.getState("side").text = o.side;
            xRow.getState("stock").text = o.stock;
            xRow.getState("volume").text = ValueFormatter.formatAmount(o.volume, true);
            xRow.getState("price").text = TradeHelper.mapOrderType(ValueFormatter.formatNumber(o.price));
            xRow.getState("matched").text = ValueFormatter.formatAmount(o.matchedVolume, true);
            xRow.getState("time").text = ValueFormatter.toTwentyFourHour(o.orderTime);
            xRow.getState("pubvol").text = ValueFormatter.formatAmount(TradeHelper.getPublishVolume(o.volume, o.publishVolume, o.matchedVolume, o.status), true);

            String xStatus = o.status;

            // An order with a nonblank approval value gets "A" appended to its status. For
            // example, "O" becomes "OA". A status that is already exactly "A" is left alone so it
            // does not become "AA".
            if (!xStatus.equals("A")) {
                if (!o.approval.trim().equals("")) {
                    xStatus += "A";
                }
            }

            // The status is trimmed after the suffix is added, so a padded status such as "O "
            // with an approval shows as "O A" trimmed at the ends only.
            xRow.getState("status").text = xStatus.trim();
            // A time-to-fill of "0", even with surrounding spaces, is shown as blank. Any other
            // value, including an empty one, is shown as received.
            if (o.ttf.trim().equals("0")) {
                xRow.getState("ttf").text = "";
            } else {
                xRow.getState("ttf").text = o.ttf ;
            }

            xRow.getState("quote").text = o.quote;
            xRow.getState("send_date").text = o.sendDate;
            // The key joins order number and send date, so the same order number sent on different
            // dates gives different rows. For example, order 1234 sent on day D gives "1234_D".
            xRow.getState("key").text = o.orderNumber + "_" + o.sendDate;

            xRow.getState("order_number").textColor = Color.WHITE;

            //set color based on side
            switch (o.side) {
                case "S":
                    xRow.getState("side").textColor = AppSession.ColorPalette.redColor;
                    break;
                case "B":
                    xRow.getState("side").textColor = AppSession.ColorPalette.greenColor;
                    break;
                case "C":
                    xRow.getState("side").textColor = Color.CYAN;
                    break;
                case "H":
                    xRow.getState("side").textColor = Color.MAGENTA;
                    break;
                default:
                    xRow.getState("side").textColor = AppSession.ColorPalette.yellowColor;
                    break;
            }

            //set default colors for the rest of the columns
            xRow.getState("stock").textColor = Color.WHITE;
            xRow.getState("volume").textColor = Color.WHITE;
            xRow.getState("price").textColor = Color.WHITE;
            xRow.getState("matched").textColor = Color.CYAN;
            xRow.getState("pubvol").textColor = Color.WHITE;
            xRow.getState("time").textColor = Color.WHITE;
            xRow.getState("status").textColor = Color.CYAN;
            xRow.getState("ttf").textColor = Color.CYAN;
            xRow.getState("quote").textColor = AppSession.ColorPalette.yellowColor;

            // The offline column reads "Y" only when the offline feature is enabled and the order
            // itself is flagged offline. Otherwise it always reads "N".
            if (AppSession.isOfflineEnabled) {
                xRow.getState("offline").text = (o.offline) ? "Y" : "N";
            } else {
                xRow.getState("offline").text = "N";
            }

            // Only the grid's own area is redrawn. Other panels are not refreshed by an order
            // update.
            invalidateRect(orderGrid.getBounds());
        } catch (Exception ex) {
            AppSession.logError("ViewOrder.UpdateOrderToGrid", ex);
        }
    }

    //update grid with the retrieved transaction info
    private void updateOrderTfex(int i, OrderRecord o) {
        try {
            GridRow xRow;
            boolean isNewRecord;

            //get series info
            Series xSeries = AppSession.derivStore.getSeries(o.series);

            // An index of -1 means the order is not in the grid yet and gets a new row. Any other
            // index reuses the row at that position, so it must be a valid row of tfexOrderGrid.
            if (i == -1) {
                xRow = tfexOrderGrid.createRow();
                isNewRecord = true;
            } else {
                xRow = tfexOrderGrid.getRow(i);
                isNewRecord = false;
            }

            //update columns
            xRow.getState("order_number").text = Long.toString(o.orderNumber);
            xRow.getState("series").text = o.series;
            xRow.getState("volume").text = ValueFormatter.formatAmount(o.volume, true);
            xRow.getState("matched").text = ValueFormatter.formatAmount(o.matchedVolume, true);
            xRow.getState("time").text = o.orderTime;
            // This value is provisional. The status rules further down always overwrite pubvol.
            xRow.getState("pubvol").text = ValueFormatter.formatAmount(o.publishVolume, true);

            // Only position "1" shows as Open. Any other value, including empty, shows as Close.
            if (o.position.equals("1")) {
                xRow.getState("pos").text = "Open";
            } else {
                xRow.getState("pos").text = "Close";
            }

            xRow.getState("side").text = o.side;

            // For this broker, non-numeric prices are shown verbatim and no condition mapping is
            // done. Other brokers map a price of -1 to a condition code below.
            if (AppSession.brokerCode.equals("EFIN")) {
                if (!ValueFormatter.isNumeric(o.price)) {
                    xRow.getState("price").text = o.price;
                } else {
                    //use the series' decimals for formatter precision
                    if (xSeries != null) {
                        xRow.getState("price").text = ValueFormatter.formatNumber(o.price, xSeries.decimals);
                    } else {
                        xRow.getState("price").text = ValueFormatter.formatNumber(o.price);
                    }
                }
            } else {
                //set conditional order value
                if (ValueFormatter.formatNumber(o.price).equals("-1")) {
                    switch (o.condition) {
                        case "M":
                            xRow.getState("price").text = "MO";
                            break;
                        case "T":
                            xRow.getState("price").text = "ML";
                            break;
                        case "P":
                            xRow.getState("price").text = "MP";
                            break;
                        default: {
                            //use the series' decimals for precision
                            if (xSeries != null) {
                                xRow.getState("price").text = ValueFormatter.formatNumber(o.price, xSeries.decimals);
                            } else {
                                xRow.getState("price").text = ValueFormatter.formatNumber(o.price);
                            }
                            break;
                        }
                    }
                } else {
                    //set normal price with proper formatting
                    if (xSeries != null) { //use the series' decimals for precision
                        xRow.getState("price").text = ValueFormatter.formatNumber(o.price, xSeries.decimals);
                    } else {
                        xRow.getState("price").text = ValueFormatter.formatNumber(o.price);
                    }
                }
            }

            // An empty formatted price is shown as "0", so the column is never blank.
            if (xRow.getState("price").text.equals("")) {
                xRow.getState("price").text = "0";
            }

            //set publish quantity
            if (o.status.equals("M") || o.status.equals("O")) {

                //nothing left to publish once fully matched
                if ((o.volume - o.matchedVolume) == 0L) {
                    xRow.getState("pubvol").text = "";
                } else {
                    xRow.getState("pubvol").text = ValueFormatter.formatAmount(o.publishVolume, true);
                }
            } else if (o.status.equals("R")) { //empty pub vol
                xRow.getState("pubvol").text = "";
            } else {
                xRow.getState("pubvol").text = ValueFormatter.formatAmount(o.publishVolume, true);
            }

            xRow.getState("status").text = o.status;
            xRow.getState("quote").text = o.quote;
            xRow.getState("send_date").text = o.sendDate;
            xRow.getState("key").text = o.orderNumber + "_" + o.sendDate;
            xRow.getState("ordType").text = o.condition;

            xRow.getState("order_number").textColor = Color.WHITE;

            //set color based on side
            if (o.side.toLowerCase().equals("l")) {
                xRow.getState("side").textColor = Color.CYAN;
            } else if (o.side.toLowerCase().equals("s")) {
                xRow.getState("side").textColor = Color.MAGENTA;
            } else {
                xRow.getState("side").textColor = Color.YELLOW;
            }

            xRow.getState("series").textColor = Color.WHITE;
            xRow.getState("volume").textColor = Color.WHITE;
            xRow.getState("price").textColor = Color.WHITE;
            xRow.getState("matched").textColor = Color.CYAN;
            xRow.getState("pubvol").textColor = Color.WHITE;
            xRow.getState("time").textColor = Color.WHITE;
            xRow.getState("status").textColor = Color.CYAN;
            xRow.getState("pos").textColor = AppSession.ColorPalette.yellowColor;
            xRow.getState("quote").textColor = Color.YELLOW;

            // The row is inserted only after every column is filled, so the grid never shows a
            // half-built new TFEX row. updateOrder inserts first and fills afterwards.
            if (isNewRecord) {
                tfexOrderGrid.insertRow(0, xRow, false);
            }
        } catch (Exception ex) {
            AppSession.logError("ViewOrder.UpdateOrderToGridTFEX", ex);
        }
    }

    /**
     * The trend colour compares the projected close against stockQuote. So it reflects the ceiling
     * and floor most recently stored there.
     */
    private void updateProjectedClosePrice(double uClose) {
        try {
            askTable.getItem("poclose").text = ValueFormatter.formatNumber(uClose);
            askTable.getItem("poclose").trendColor = TradeHelper.getPriceColor(uClose, stockQuote);
        } catch (Exception ex) {
            AppSession.logError("UpdateProjectedClosePrice", ex);
        }
    }

    /**
     * A zero or negative projected volume clears the cell instead of showing 0.
     */
    private void updateProjectedVolume(long uPr) {
        try {
            if (uPr > 0) {
                // The volume is shown in kilo units with a width argument of 7.
                askTable.getItem("prjvol").text = ValueFormatter.formatKiloCount(uPr, true, 7);
            } else {
                askTable.getItem("prjvol").text = "";
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateProjectedVolume", ex);
        }
    }

    //----- Updates stock statistics and order book --------------------------

    private void updateToControl() {
        try {
            averageTable.resetText();
            askTable.resetText();
            bidAskPanel.clearAllText();
            accountPanel.clearAllText();

            // An empty data set leaves all panels cleared.
            if (dataSet.getItems().size() > 0) {
                if (dataSet.containsRecord("security_stat")) {
                    // Only the first security_stat row is used. Further rows are ignored.
                    if (dataSet.getRecord("security_stat").getCells().size() > 0) {
                        //show relevant stock statistics
                        ValueIndex statRow = dataSet.getRecord("security_stat").getCell(0);

                        // The five bid levels are passed price-first, then volume. Volumes are
                        // parsed to long and prices are passed as text.
                        updateTopPrice("B", statRow.lookup("bid_price1").toString(), statRow.lookup("bid_price2").toString(),
                                statRow.lookup("bid_price3").toString(), statRow.lookup("bid_price4").toString(),
                                statRow.lookup("bid_price5").toString(), ValueFormatter.toLong(statRow.lookup("bid_volume1").toString()),
                                ValueFormatter.toLong(statRow.lookup("bid_volume2").toString()), ValueFormatter.toLong(statRow.lookup("bid_volume3").toString()),
                                ValueFormatter.toLong(statRow.lookup("bid_volume4").toString()), ValueFormatter.toLong(statRow.lookup("bid_volume5").toString()), stockQuote);

                        updateTopPrice("S", statRow.lookup("offer_price1").toString(), statRow.lookup("offer_price2").toString(),
                                statRow.lookup("offer_price3").toString(), statRow.lookup("offer_price4").toString(),
                                statRow.lookup("offer_price5").toString(), ValueFormatter.toLong(statRow.lookup("offer_volume1").toString()),
                                ValueFormatter.toLong(statRow.lookup("offer_volume2").toString()), ValueFormatter.toLong(statRow.lookup("offer_volume3").toString()),
                                ValueFormatter.toLong(statRow.lookup("offer_volume4").toString()), ValueFormatter.toLong(statRow.lookup("offer_volume5").toString()), stockQuote);

                        averageTable.getItem("stockname").text = statRow.lookup("security_name").toString();
                        // Ceiling and floor are stored into stockQuote before any of the update
                        // calls below that receive stockQuote. Moving these lines later would
                        // colour prices against the previous stock's limits.
                        stockQuote.ceiling = ValueFormatter.toDouble(statRow.lookup("ceiling").toString());
                        stockQuote.floor = ValueFormatter.toDouble(statRow.lookup("floor").toString());

                        askTable.getItem("ceiling").text = ValueFormatter.formatNumber(stockQuote.ceiling);
                        askTable.getItem("floor").text = ValueFormatter.formatNumber(stockQuote.floor);
                        askTable.getItem("prev").text = ValueFormatter.formatNumber(stockQuote.prevClose);
                        askTable.getItem("h52w").text = ValueFormatter.formatNumber(statRow.lookup("high52w").toString());
                        askTable.getItem("l52w").text = ValueFormatter.formatNumber(statRow.lookup("low52w").toString());

                        // With offline enabled, the IM cell is relabelled to show par value at 5
                        // decimals. Otherwise it shows the margin rate with a percent sign.
                        if (AppSession.isOfflineEnabled) {
                            askTable.getItem("@im").text = "Par";
                            askTable.getItem("im").text = ValueFormatter.formatNumber(statRow.lookup("par_value"), 5); //show par value
                        } else {
                            askTable.getItem("@im").text = "IM%";
                            askTable.getItem("im").text = statRow.lookup("margin_rate").toString() + "%";
                        }
                    }
                }

                if (dataSet.containsRecord("security_stat")) {
                    if (dataSet.getRecord("security_stat").getCells().size() > 0) {
                        ValueIndex data = dataSet.getRecord("security_stat").getCell(0);
                        updateLastPrice(ValueFormatter.toDouble(data.lookup("last_sale_price").toString()));
                        updateHighLowPrice(ValueFormatter.toDouble(data.lookup("high_price").toString()),
                                ValueFormatter.toDouble(data.lookup("low_price").toString()), stockQuote);

                        // Trade mode 1 has a single open. Mode 2 always shows open 1 and then the
                        // second open. During market state P, the last open slot shows the
                        // projected open instead. Other mode values leave the open slots as
                        // cleared.
                        switch (AppSession.tradeModeIndex) {
                            case 1:
                                if (AppSession.marketState.equals("P")) {
                                    updateOpenOrProjectOpenPrice("P", 1, ValueFormatter.toDouble(data.lookup("projected_open").toString()), stockQuote);
                                } else {
                                    updateOpenOrProjectOpenPrice("O", 1, ValueFormatter.toDouble(data.lookup("open_price1").toString()), stockQuote);
                                }
                                break;
                            case 2: {
                                updateOpenOrProjectOpenPrice("O", 1, ValueFormatter.toDouble(data.lookup("open_price1").toString()), stockQuote);
                                if (AppSession.marketState.equals("P")) {
                                    updateOpenOrProjectOpenPrice("P", 2, ValueFormatter.toDouble(data.lookup("projected_open").toString()), stockQuote);
                                } else {
                                    updateOpenOrProjectOpenPrice("O", 2, ValueFormatter.toDouble(data.lookup("open_price2").toString()), stockQuote);
                                }
                                break;
                            }
                        }

                        // Both the pre-open and the main-session paths write the same prjvol cell.
                        // State P shows projected open volume and state M shows projected close
                        // volume. In any other state the cell stays cleared.
                        if (AppSession.marketState.equals("P")) {
                            updateProjectedVolume(ValueFormatter.toLong(data.lookup("projected_open_volume").toString()));
                        }

                        //close
                        updateProjectedClosePrice(ValueFormatter.toDouble(data.lookup("projected_close").toString()));

                        if (AppSession.marketState.equals("M")) {
                            updateProjectedVolume(ValueFormatter.toLong(data.lookup("projected_close_volume").toString()));
                        }

                        updateAllVolume(ValueFormatter.toInt(data.lookup("deals").toString()),
                                ValueFormatter.toLong(data.lookup("accvolume").toString()),
                                ValueFormatter.toDouble(data.lookup("accvalue").toString()),
                                ValueFormatter.toLong(data.lookup("open_volume").toString()),
                                ValueFormatter.toLong(data.lookup("buy_volume").toString()),
                                ValueFormatter.toLong(data.lookup("sell_volume").toString()), stockQuote);
                    }
                }

                accountPanel.clearAllText();

                if (dataSet.containsRecord("last_sale")) {
                    // Each last_sale row is passed with its index, which is its position in the
                    // ticker. Row 0 therefore goes to the first slot.
                    for (int iRecord = 0; iRecord < dataSet.getRecord("last_sale").getCells().size(); iRecord++) {
                        ValueIndex a = dataSet.getRecord("last_sale").getCell(iRecord);
                        updateLastSaleTicker(ValueFormatter.toDouble(a.lookup("price").toString()), a.lookup("side").toString(),
                                ValueFormatter.toLong(a.lookup("volume").toString()), a.lookup("last_update").toString(), iRecord, stockQuote);
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControl", ex);
        }
    }

    //----- Updates series statistics and order book --------------------------

    private void updateToControlTfex() {
        try {
            averageTable.resetText();
            dataPanel.resetText();
            bidAskPanel.clearAllText();
            accountPanel.clearAllText();

            if (dataSet.getItems().size() > 0) {
                if (dataSet.containsRecord("series_info")) {
                    if (dataSet.getRecord("series_info").getCells().size() > 0) {

                        ValueIndex statRow = dataSet.getRecord("series_info").getCell(0);

                        // The caption is built from the series state suffix and the current market
                        // filter, not from data in the record.
                        averageTable.getItem("stockname").setCaption(AppSession.getProductSuffix(series.state) + " " + AppSession.orderFilterMarket);

                        double xCeiling = ValueFormatter.toDouble(statRow.lookup("CeilingPrice").toString());
                        double xFloor = ValueFormatter.toDouble(statRow.lookup("FloorPrice").toString());
                        double xBasis = ValueFormatter.toDouble(statRow.lookup("Basis").toString());
                        int xoi = ValueFormatter.toInt(statRow.lookup("OpenInterest").toString());
                        double xlast = ValueFormatter.toDouble(statRow.lookup("LastPrice").toString());
                        double xhigh = ValueFormatter.toDouble(statRow.lookup("HighPrice").toString());
                        double xlow = ValueFormatter.toDouble(statRow.lookup("LowPrice").toString());
                        double xMultiplier = ValueFormatter.toDouble(statRow.lookup("Multiplier").toString());

                        long xTurnOverQty = ValueFormatter.toLong(statRow.lookup("TurnOverQty").toString());
                        double xTurnOverValue = ValueFormatter.toDouble(statRow.lookup("TurnOverValue").toString());
                        long xTotalOpenQty = ValueFormatter.toLong(statRow.lookup("TotalOpenQty").toString());
                        long xLongOpenQty = ValueFormatter.toLong(statRow.lookup("LongQty").toString());
                        long xShortOpenQty = ValueFormatter.toLong(statRow.lookup("ShortQty").toString());
                        double xPrevFixingPrice = ValueFormatter.toDouble(statRow.lookup("PrevFixing").toString());

                        // Ceiling and floor go into series before the price updates below, which
                        // receive series and colour against these limits.
                        series.ceiling = xCeiling;
                        series.floor = xFloor;

                        dataPanel.getItem("basis").text = ValueFormatter.formatNumber(xBasis);
                        dataPanel.getItem("ceiling").text = ValueFormatter.formatNumber(xCeiling);
                        dataPanel.getItem("floor").text = ValueFormatter.formatNumber(xFloor);
                        dataPanel.getItem("oi").text = ValueFormatter.formatAmount(xoi, true);

                        // The previous settlement uses the series' decimals. The current
                        // settlement uses default precision.
                        dataPanel.getItem("psettle").text = ValueFormatter.formatNumber(xPrevFixingPrice, series.decimals);
                        dataPanel.getItem("settle").text = ValueFormatter.formatNumber(statRow.lookup("FixingPrice").toString());

                        //get open prices
                        double xOpenPrice = ValueFormatter.toDouble(statRow.lookup("PriceOpen1").toString());
                        double xOpenPrice2 = ValueFormatter.toDouble(statRow.lookup("PriceOpen2").toString());
                        double xOpenPrice3 = ValueFormatter.toDouble(statRow.lookup("PriceOpen3").toString());

                        double xPrjOpenPrice = ValueFormatter.toDouble(statRow.lookup("PrjOpenPrice").toString());
                        double xPrjOpenPrice2 = ValueFormatter.toDouble(statRow.lookup("PrjOpenPrice2").toString());
                        double xPrjOpenPrice3 = ValueFormatter.toDouble(statRow.lookup("PrjOpenPrice3").toString());

                        // Session mode 1 has one open slot and mode 2 has three. A received price
                        // of 0 means "not yet opened".
                        int tradePhase = AppSession.indexStore.sessionMode;

                        //display open prices, or projected ones while not yet open
                        if (tradePhase == 1) {
                            // A real open price wins. A projected open is shown only while the
                            // session state matches its pre-open phase. Otherwise the cell text is
                            // painted in the background colour so it is hidden without clearing
                            // the layout.
                            if (xOpenPrice != 0) {
                                updateOpenPriceTfex("11", xOpenPrice, series);
                            } else {
                                if ((xPrjOpenPrice != 0) && (AppSession.indexStore.sessionState.equals("7"))) {
                                    updateOpenPriceTfex("7", xPrjOpenPrice, series);
                                } else {
                                    dataPanel.getItem("open1").textColor = backgroundColor;
                                }
                            }

                        } else if (tradePhase == 2) {

                            if (xOpenPrice != 0) {
                                updateOpenPriceTfex("11", xOpenPrice, series);
                            }

                            if (xOpenPrice2 != 0) {
                                updateOpenPriceTfex("10", xOpenPrice2, series);
                            } else {
                                if ((xPrjOpenPrice2 != 0) && AppSession.indexStore.sessionState.equals("9")) {
                                    updateOpenPriceTfex("9", xPrjOpenPrice2, series);
                                } else {
                                    dataPanel.getItem("open2").textColor = backgroundColor;
                                }
                            }

                            if (xOpenPrice3 != 0) {
                                updateOpenPriceTfex("24", xOpenPrice3, series);
                            } else {
                                if ((xPrjOpenPrice3 != 0) && AppSession.indexStore.lateSessionState.equals("23")) {
                                    updateOpenPriceTfex("23", xPrjOpenPrice3, series);
                                } else {
                                    dataPanel.getItem("open3").textColor = backgroundColor;
                                }
                            }
                        }

                        updateLastPrice(xlast);
                        updateTfexPriceInfo(xhigh, xlow, series);

                        // Volume statistics are skipped when the multiplier is zero or missing.
                        // The volume fields then stay as cleared above.
                        if (xMultiplier > 0) {
                            updateAllVolumeTFEX(xTurnOverQty, xTurnOverValue, xTotalOpenQty, xLongOpenQty, xShortOpenQty, xBasis, series);
                        }
                    }
                }

                if (dataSet.containsRecord("last_sale")) {
                    for (int iRecord = 0; iRecord < dataSet.getRecord("last_sale").getCells().size(); iRecord++) {
                        ValueIndex a = dataSet.getRecord("last_sale").getCell(iRecord);

                        // Ticker times are converted to 24-hour form here. In the cash view the
                        // time is passed through unchanged.
                        long iVolume = ValueFormatter.toLong(a.lookup("iQuantity").toString());

                        updateLastSaleTickerTfex(ValueFormatter.toDouble(a.lookup("nmrPrice").toString()), a.lookup("sSide").toString(), iVolume, ValueFormatter.toTwentyFourHour(a.lookup("dtLastUpd").toString()), iRecord, series);
                    }
                }

                if (dataSet.containsRecord("top_price")) {
                    // Only the first top_price row is used. Bid and ask use side codes "B" and "A"
                    // and are tagged with the trimmed series name from the record.
                    if (dataSet.getRecord("top_price").getCells().size() > 0) {
                        ValueIndex a = dataSet.getRecord("top_price").getCell(0);

                        updateTopPriceTfex(a.lookup("Series").toString().trim(), "B", a.lookup("BidPrice1").toString(),
                                a.lookup("BidPrice2").toString(), a.lookup("BidPrice3").toString(), a.lookup("BidPrice4").toString(),
                                a.lookup("BidPrice5").toString(), ValueFormatter.toLong(a.lookup("BidQty1").toString()),
                                ValueFormatter.toLong(a.lookup("BidQty2").toString()), ValueFormatter.toLong(a.lookup("BidQty3").toString()),
                                ValueFormatter.toLong(a.lookup("BidQty4").toString()), ValueFormatter.toLong(a.lookup("BidQty5").toString()), series);

                        updateTopPriceTfex(a.lookup("Series").toString().trim(), "A", a.lookup("AskPrice1").toString(),
                                a.lookup("AskPrice2").toString(), a.lookup("AskPrice3").toString(), a.lookup("AskPrice4").toString(),
                                a.lookup("AskPrice5").toString(), ValueFormatter.toLong(a.lookup("AskQty1").toString()),
                                ValueFormatter.toLong(a.lookup("AskQty2").toString()), ValueFormatter.toLong(a.lookup("AskQty3").toString()),
                                ValueFormatter.toLong(a.lookup("AskQty4").toString()), ValueFormatter.toLong(a.lookup("AskQty5").toString()), series);
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControlTFEX", ex);
        }
    }

}
