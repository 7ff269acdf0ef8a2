/*
 * Drives an odd-lot quote screen drawn onto the parent MainViewEx: a toolbar, a symbol search
 * field, a price panel, a five-level bid/offer table and a nine-row last-sale table. reset or a
 * symbol search calls setPage, which looks up the symbol's "_ODD" quote and starts a background
 * fetch through OddLotListener. doInBackground raises the loading flag and parses the snapshot
 * into oddLotInfo; onResult fills the panels through updateToControl and then lowers the flag.
 * Live updates come in through handleQuote and handleOrder, which drop messages while the screen
 * is inactive or loading, or when they belong to another symbol. Each update rewrites label text
 * and colors and then asks the parent to redraw the bounds it touched.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.R;

import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;

import app.chart.SelectionListener;
import app.chart.TableView;
import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.data.DataSet;
import app.data.ValueIndex;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.OddLotMessage;
import app.message.TcfMessage;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

public class OddLotView implements ChartListener {
    /**
     * Parent view that supplies resources and the search dialog, and that receives every redraw
     * request made by this screen.
     */
    private final MainViewEx mainView;
    /**
     * Layout height passed to every panel; resizeSymbol also derives the symbol field's text size
     * from it.
     */
    private final float height;
    private final float width;
    /**
     * Unit size that scales vertical offsets, such as the toolbar button height and the search
     * field rectangle.
     */
    private final float unit;
    /**
     * Scroll listener on the last-sale table that redraws the whole table's bounds.
     */
    private final GridRowListener rowListener;
    /**
     * Tap handler for the symbol panel; only the control named "stock" opens the search dialog.
     */
    private final SelectionListener symbolClickListener;
    /**
     * Background worker that fetches and applies the snapshot; reloadData passes it to a fresh
     * BackgroundTask on every call.
     */
    private final OddLotListener dataListener;
    /**
     * One refresh listener shared by the price panel and both tables, so each of them redraws only
     * its own bounds.
     */
    private final app.chart.ChartListener refreshListener;
    private ControlPanel symbolView = null;
    private ControlPanel barView;
    private ControlPanel imageView;
    private TableView bidOfferView = null;
    private TableView lastSaleView = null;
    private ChartView priceView = null;
    /**
     * Reused container for the parsed snapshot: created on the first fetch, emptied after each
     * onResult, and released in clear.
     */
    private DataSet oddLotInfo = null;
    /**
     * Odd-lot quote of the current symbol. setPage sets it only when the lookup finds a quoteId
     * above zero, and handleQuote compares incoming quotes against its quoteId.
     */
    private QuoteBook.Quote stockInfo = null;
    private OrderBook.Order tfexStockInfo = null;
    /**
     * Plain symbol without the "_ODD" suffix. It stays empty until the first successful setPage,
     * and handleOrder matches order names against it.
     */
    private String currentPage = "";
    /**
     * Set by reset and cleared by clear; both message handlers return at once while it is false.
     */
    private boolean active = false;
    /**
     * Starts true, so updates that arrive before the first snapshot is shown are ignored.
     * doInBackground sets it and onResult clears it.
     */
    private boolean loading = true;

    /**
     * Builds the odd-lot screen: toolbar, symbol field, price panel,
     * bid/offer table and last-sale table. The second size argument is not
     * used; u is the unit size, h the height and w the width used for layout.
     */
    public OddLotView(MainViewEx parent, float unused, float u, float h, float w) {


        // Redraws only the scrolled table instead of the whole parent view.
        rowListener = table -> invalidateRow(table);


        symbolClickListener = new SelectionListener() {
            @Override
            public void onSelected(ControlPanel.Control ctl) {
                // Exceptions from opening the dialog are logged, so a failed tap leaves the screen
                // unchanged.
                try {
                    // Passing currentPage gives the dialog the symbol now shown; taps on other
                    // controls of the panel do nothing.
                    if (ctl.name.equals("stock"))
                        mainView.showFindStockAltDialog(ctl.name, currentPage);
                } catch (Exception e) {
                    AppSession.logError("OnClick", e);
                }
            }
        };


        dataListener = new OddLotListener();


        // Chart updates redraw the changed item's bounds and table clicks redraw the whole table.
        refreshListener = new app.chart.ChartListener() {

            @Override
            public void onViewUpdated(ChartView item) {
                invalidateRect(item.bounds);
            }

            @Override
            public void onItemClicked(TableView table) {
                invalidateRect(table.getBounds());
            }

        };

        // initViews reads mainView.getResources() and the size fields, so it must run after these
        // assignments; the listeners above only touch mainView once events fire.
        mainView = parent;
        unit = u;
        height = h;
        width = w;

        initViews();
    }

    /**
     * Creates the toolbar, symbol field, price panel, bid/offer table and
     * last-sale table, and wires their redraw listeners.
     */
    private void initViews() {
        try {

            // The icon is chosen by AppSession.orderFilterQty, the same key that chooses the menu
            // label added below.
            Bitmap barImage = BitmapFactory.decodeResource(mainView.getResources(), AppSession.getMenuIconActive(AppSession.orderFilterQty));


            // Toolbar strip painted in the dark background color and unit * 1.6 tall. No listener
            // is set on it, and onTouch does not forward events to it, so it only paints.
            barView = new ControlPanel(width, height);
            barView.addButton(7, "bar", "", 0, 0, 45, unit * 1.6f, AppSession.appResources.getColor(R.color.dark_background), Color.TRANSPARENT, Color.TRANSPARENT);


            // Icon and menu label drawn over the toolbar. Like barView, it receives no touch
            // events from onTouch.
            imageView = new ControlPanel(width, height);

            imageView.addIconButton(9, "img", barImage, "", 1, unit * 0.3f, 3, unit, 0, 0, true);
            // The icon button's fill is cleared so that only the bitmap shows over the toolbar
            // color.
            imageView.getControl("img").fillColor = Color.TRANSPARENT;

            imageView.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty), 5, unit * 0.3f, 5, unit, Color.TRANSPARENT, Color.LTGRAY, Color.TRANSPARENT);


            symbolView = new ControlPanel(width, height + 5);


            symbolView = new ControlPanel(width, height + 5);
            // The field sits just below the toolbar because 1.6 units, the toolbar height, are
            // added to both edges. With unit 40, the top is (1.1 + 1.6) * 40 = 108 and the bottom
            // is (2.3 + 1.6) * 40 = 156.
            symbolView.addSearchField("stock", new Rect((int) (width * 0.5f), (int) (unit * (1.1 + 1.6f)), (int) (width * 19), (int) (unit * (2.3 + 1.6f))));
            // Routes taps on the search field to symbolClickListener, which opens the search
            // dialog.
            symbolView.setListener(symbolClickListener);


            // Price panel. Labels whose names start with "@" hold fixed captions; the unprefixed
            // ones hold values written by the update methods, looked up by the same names.
            priceView = new ChartView("intzaPrice", unit, width, height, 0, 1.6f, 45, 4.2f);


            priceView.addLabel("stockName", "", 0, 1.6f, 1, 25, Color.LTGRAY, -12, false, Paint.Align.LEFT);


            // Last, change and percent change begin yellow; the update methods recolor them by
            // trend once a price is known.
            priceView.addLabel("last", "", 19, 3f, 1, 9, Color.YELLOW, 12, false, Paint.Align.RIGHT);
            priceView.addLabel("chg", "", 29f, 2.25f, 1, 7, Color.YELLOW, 0, false, Paint.Align.LEFT);
            priceView.addLabel("pchg", "", 29f, 3, 1, 7, Color.YELLOW, 0, false, Paint.Align.LEFT);

            priceView.addLabel("@avg", "Avg", 40.5f, 2, 1, 4, Color.LTGRAY, -1, false, Paint.Align.RIGHT);
            priceView.addLabel("avg", "", 37.5f, 3, 1, 7, Color.YELLOW, -1, false, Paint.Align.RIGHT);


            // Ceiling and floor values are filled from the quote in updateToControl, or from TCF
            // messages in handleOrder.
            priceView.addLabel("@ceiling", "Ceil", 0, 4.2f, 1, 6, Color.LTGRAY, -3, false, Paint.Align.LEFT);
            priceView.addLabel("ceiling", "", 9, 4.2f, 1, 13, Color.CYAN, -2, false, Paint.Align.CENTER);
            priceView.addLabel("@floor", "Floor", 0, 5.2f, 1, 5, Color.LTGRAY, -3, false, Paint.Align.LEFT);
            priceView.addLabel("floor", "", 9, 5.2f, 1, 13, Color.MAGENTA, -2, false, Paint.Align.CENTER);


            priceView.addLabel("@high", "High", 23f, 4.2f, 1, 5, Color.LTGRAY, -3, false, Paint.Align.LEFT);
            priceView.addLabel("high", "", 32, 4.2f, 1, 13, Color.YELLOW, -2, false, Paint.Align.CENTER);
            priceView.addLabel("@low", "Low", 23f, 5.2f, 1, 5, Color.LTGRAY, -3, false, Paint.Align.LEFT);
            priceView.addLabel("low", "", 32, 5.2f, 1, 13, Color.YELLOW, -2, false, Paint.Align.CENTER);


            // showTopPrice writes rows 0 to 4, one per price level, so this table needs at least
            // five rows.
            bidOfferView = new TableView("intzaViewOddLot", 0, 6.5f, 45, unit, width, height, 5, 5, true, false);
            bidOfferView.addColumnAligned("bidvol", "Volume", 25, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bidOfferView.addColumnAligned("bid", "Bid", 25, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bidOfferView.addColumnAligned("offer", "Offer", 25, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bidOfferView.addColumnAligned("offvol", "Volume", 24, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            // Reloaded after the columns are added so the table builds its rows with all four
            // columns.
            bidOfferView.reload();


            // Nine rows, matching the cap of nine last-sale records that updateToControl applies.
            lastSaleView = new TableView("intzaLSOddLot", 0, 13, 45, unit, width, height, 9, 9, true, false);
            lastSaleView.addColumnAligned("side", "B/S", 15, 0, Paint.Align.CENTER, Paint.Align.CENTER);
            lastSaleView.addColumnAligned("volume", "Volume", 35, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSaleView.addColumnAligned("price", "Price", 25, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSaleView.addColumnAligned("time", "Time", 25, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSaleView.reload();


            // The last-sale table gets both the shared refresh listener and the scroll listener;
            // the price panel and bid/offer table get only the refresh listener.
            lastSaleView.setRefreshListener(refreshListener);
            lastSaleView.setScrollListener(rowListener);

            priceView.setListener(refreshListener);
            bidOfferView.setRefreshListener(refreshListener);
        } catch (Exception e) {
            // An exception here leaves later views null, so calls that use them afterwards fail
            // and are logged by their own catch blocks.
            AppSession.logError("InitView", e);
        }
    }

    /**
     * Redraws the bounds of the given table.
     */
    private void invalidateRow(TableView table) {
        invalidateRect(table.getBounds());
    }

    /**
     * Requests a redraw of the given area of the parent view.
     */
    private void invalidateRect(Rect rect) {
        // postInvalidate is the View method meant for use from any thread, so this helper also
        // works from the background worker through setLoading.
        mainView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Requests a redraw of the whole parent view.
     */
    private void invalidate() {
        mainView.postInvalidate();
    }


    /**
     * Updates the average, last, change, percent change, high and low labels
     * of the price panel from an equity last-sale update. The average is the
     * traded value divided by volume times the quote's level.
     */
    private void updateLastSalePrice(double price, double dayHigh, double dayLow
            , double total, long volume, QuoteBook.Quote stockInfo) {
        try {

            // Stays yellow unless both the prior close and the price are positive.
            int color = AppSession.ColorPalette.yellowColor;
        try {


            // The average is only recomputed for a positive volume; otherwise the previous avg
            // label is kept. Example: total 15000, volume 100 and lotSize 1 give 150.00.
            if (volume > 0) {
                double avg = total / (volume * stockInfo.lotSize);
                priceView.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
                // Colored from the formatted text, so the trend is judged on the rounded value
                // that is shown.
                priceView.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), stockInfo);
            }
            double chg = 0.0;
            double pchg = 0.0;
            // Example: price 10.5 with prior close 10 gives chg 0.5 and pchg (0.5 / 10) * 100 =
            // 5.0.
            if ((stockInfo.priorClose > 0) && (price > 0)) {
                color = TradeHelper.getOptionPriceTrend(price, stockInfo);
                chg = price - stockInfo.priorClose;
                pchg = ((price - stockInfo.priorClose) / stockInfo.priorClose) * 100.0;
            }
            if (price > 0) {
                priceView.getItem("last").setText(ValueFormatter.formatSignedWithSuffix(price, false, ""));
                priceView.getItem("last").color = TradeHelper.getOptionPriceTrend(price, stockInfo);
            } else {
                priceView.getItem("last").setText(ValueFormatter.formatSignedWithSuffix(stockInfo.priorClose, false, ""));
                priceView.getItem("last").color = color;
            }
            priceView.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(chg, true, ""));
            priceView.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(pchg, true, "%"));

            priceView.getItem("chg").color = color;
            priceView.getItem("pchg").color = color;

            // High and low are formatted without the two-decimal argument that the average uses.
            priceView.getItem("high").setText(ValueFormatter.formatNumber(dayHigh));
            priceView.getItem("low").setText(ValueFormatter.formatNumber(dayLow));
            priceView.getItem("high").color = TradeHelper.getOptionPriceTrend(dayHigh, stockInfo);
            priceView.getItem("low").color = TradeHelper.getOptionPriceTrend(dayLow, stockInfo);
        } catch (Exception e) {
            AppSession.logError("MainUpdateLastSalePrice", e);
        }
        }
        catch (Exception e){
            AppSession.logError("MainUpdateLastSalePrice", e);
        }
    }


    /**
     * Updates the price panel from a TFEX last-sale update. A zero price falls
     * back to the order's prevSettlePrice, which is also the base of the change.
     */
    private void updateLastSalePriceTfex(double price, double dayHigh, double dayLow
            , double total, long volume, OrderBook.Order stockInfo) {
        try {


            int color = AppSession.ColorPalette.yellowColor;
        try {
            if (volume > 0) {
                // Unlike the equity path, the average divides by volume alone, with no lot size.
                double avg = total / (volume);
                priceView.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
                priceView.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), stockInfo);
            }
            double chg = 0.0;
            double pchg = 0.0;


            // With no trade price, the last price shows prevSettlePrice, so the change and percent change
            // come out as zero. Example: price 0 and prevSettlePrice 12.5 give last 12.5 and chg 0.
            if (price == 0) price = stockInfo.prevSettlePrice;
            // Guards the percent change against division by zero. With prevSettlePrice 0 the change stays
            // 0 and the color stays yellow.
            if (stockInfo.prevSettlePrice != 0) {
                chg = price - stockInfo.prevSettlePrice;
                pchg = ((price - stockInfo.prevSettlePrice) / stockInfo.prevSettlePrice) * 100.0;
                color = TradeHelper.getPriceTrend(price, stockInfo);
            }


            // Every TFEX value is formatted with the order's own decimal count instead of a fixed
            // precision.
            priceView.getItem("last").setText(ValueFormatter.formatSignedWithSuffixDigits(price, false, "", stockInfo.decimals));
            // The last price is colored by trend even when it came from the prevSettlePrice
            // fallback.
            priceView.getItem("last").color = TradeHelper.getPriceTrend(price, stockInfo);
            priceView.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(chg, true, "", stockInfo.decimals));
            priceView.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits(pchg, true, "%", stockInfo.decimals));

            priceView.getItem("chg").color = color;
            priceView.getItem("pchg").color = color;

            priceView.getItem("high").setText(ValueFormatter.formatNumber(dayHigh, stockInfo.decimals));
            priceView.getItem("low").setText(ValueFormatter.formatNumber(dayLow, stockInfo.decimals));
            priceView.getItem("high").color = TradeHelper.getPriceTrend(dayHigh, stockInfo);
            priceView.getItem("low").color = TradeHelper.getPriceTrend(dayLow, stockInfo);
        } catch (Exception e) {
            AppSession.logError("MainUpdateLastSalePriceTFEX", e);
        }
        }
        catch (Exception e){
            AppSession.logError("MainUpdateLastSalePriceTFEX", e);
        }
    }


    /**
     * Uses a smaller text size in the symbol field for symbols longer than
     * eight characters.
     */
    private void resizeSymbol(String code) {
        try {
            // A symbol of exactly eight characters still gets the larger size; a nine-character
            // symbol gets height + 5.
            if (code.length() > 8)
                symbolView.getControl("stock").textSize = height + 5;
            else
                symbolView.getControl("stock").textSize = height + 8;
        } catch (Exception e) {
            AppSession.logError("ResizeSymbol", e);
        }
    }

    /**
     * Sets the loading flag and shows "loading..." or the current symbol in
     * the symbol field, then redraws that field.
     */
    private void setLoading(boolean state) {
        try {
            // The flag is written before the text so that the message handlers see the new state
            // at once.
            loading = state;
            if (state)
                symbolView.getControl("stock").text = "loading...";
            else
                symbolView.getControl("stock").text = currentPage;

            // Only the symbol field is redrawn, because that is the one area this method changes.
            invalidateRect(symbolView.getControl("stock").bounds);
        } catch (Exception e) {
            AppSession.logError("SetLoading", e);
        }
    }

    /**
     * Switches to the odd-lot quote of the given symbol (symbol + "_ODD"),
     * clears the panels and reloads the data. An unknown symbol only clears
     * the symbol field and the panels.
     */
    private void setPage(String code) {
        try {


            // Selecting the symbol already shown does nothing, so it does not trigger a reload.
            if (!code.equals(currentPage)) {

                // Runs before the symbol is validated, so even an unknown symbol changes the
                // field's text size.
                resizeSymbol(code);


                AppSession.logDebug("SetPage = " + code);


                // Odd-lot quotes are stored under the plain symbol plus "_ODD"; a quoteId above
                // zero marks a found quote.
                QuoteBook.Quote locQ = AppSession.stockStore.getQuoteBySymbol(code + "_ODD");
                if (locQ.quoteId > 0) {
                    stockInfo = locQ;


                    // orderFilterMarket keeps the plain symbol, which reset reads on the next
                    // visit to reopen it.
                    currentPage = code;
                    AppSession.orderFilterMarket = code;


                    symbolView.setText("stock", code);

                    // The bid/offer table is not cleared here; updateToControl clears it when the
                    // snapshot arrives.
                    lastSaleView.clearAllText();


                    priceView.resetText();


                    // Must follow the stockInfo assignment, because the worker fetches by
                    // stockInfo.quoteId.
                    reloadData();
                } else {
                    // On this path currentPage and stockInfo keep their previous values; only the
                    // display is blanked.
                    AppSession.logDebug("SetPage = " + code);
                    symbolView.setText("stock", "");

                    lastSaleView.clearAllText();


                    priceView.resetText();
                }


                // A full redraw, because the symbol field, the price panel and the last-sale table
                // all changed.
                invalidate();
            }
        } catch (Exception e) {
            AppSession.logError("SetPage", e);
        }
    }

    /**
     * Fetches the odd-lot snapshot of the current quote in the background.
     */
    private void reloadData() {
        try {

            // A new task is created on each call; doInBackground does not read the empty argument
            // passed to it.
            BackgroundTask task = new BackgroundTask();
            task.execute(dataListener, "");
        } catch (Exception e) {
            AppSession.logError("ViewOddLotReloadData", e);
        }
    }


    /**
     * Shows the average, last, change, percent change, high and low prices of
     * the current odd-lot quote. The average is the traded value divided by
     * the volume; the deal count is not used.
     */
    private void showStockVolume(double price, int dealCount, long volume, double value,
                                 double high, double low) {
        // Stays 0 when volume is 0, so the avg label then shows 0.00. Example: value 4500 and
        // volume 30 give 150.00.
        double avg = 0;
        try {
            if (volume > 0)
                avg = value / volume;
        } catch (Exception e) {
            AppSession.logError("ViewOddLotShowStockVolume", e);
            // Returns without touching the panel when the average cannot be computed.
            return;
        }

        try {
            priceView.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
            priceView.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), this.stockInfo);

            double chg = 0.0;
            double pchg = 0.0;
            int color = AppSession.ColorPalette.yellowColor;
            // The same rule as the equity update: a change is shown only when both the prior close
            // and the price are positive.
            if ((this.stockInfo.priorClose > 0) && (price > 0)) {
                color = TradeHelper.getOptionPriceTrend(price, this.stockInfo);
                chg = price - this.stockInfo.priorClose;
                pchg = ((price - this.stockInfo.priorClose) / this.stockInfo.priorClose) * 100.0;
            }
            if (price > 0) {
                priceView.getItem("last").setText(ValueFormatter.formatSignedWithSuffix(price, false, ""));
                priceView.getItem("last").color = TradeHelper.getOptionPriceTrend(price, this.stockInfo);
            } else {
                priceView.getItem("last").setText(ValueFormatter.formatSignedWithSuffix(this.stockInfo.priorClose, false, ""));
                priceView.getItem("last").color = color;
            }
            priceView.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(chg, true, ""));
            priceView.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(pchg, true, "%"));

            priceView.getItem("chg").color = color;
            priceView.getItem("pchg").color = color;

            // High and low are written straight to the text with two decimals, instead of through
            // setText as the other labels are.
            priceView.getItem("high").text = ValueFormatter.formatNumber(high, 2, "");
            priceView.getItem("high").color = TradeHelper.getOptionPriceTrend(high, this.stockInfo);
            priceView.getItem("low").text = ValueFormatter.formatNumber(low, 2, "");
            priceView.getItem("low").color = TradeHelper.getOptionPriceTrend(low, this.stockInfo);
        } catch (Exception e) {
            AppSession.logError("ViewOddLotShowStockVolume", e);
        }
    }


    /**
     * Fills the price panel, the bid/offer table and up to nine last-sale
     * rows from a downloaded data set.
     */
    private void updateToControl(DataSet dataSet) {
        try {

            // Both tables are cleared first, so rows from the previous symbol never remain when a
            // record is missing or shorter.
            bidOfferView.clearAllText();
            lastSaleView.clearAllText();


            // Ceiling and floor come from the quote object rather than from the snapshot.
            priceView.getItem("ceiling").text = ValueFormatter.formatNumber(stockInfo.ceiling);
            priceView.getItem("floor").text = ValueFormatter.formatNumber(stockInfo.floor);


            if (dataSet.containsRecord("oddlot_info_stat")) {
                if (dataSet.getRecord("oddlot_info_stat").getRows().size() > 0) {

                    // Only the first row of the statistics record is read.
                    ValueIndex hInfo = dataSet.getRecord("oddlot_info_stat").getRow(0);


                    int totalDeal = ValueFormatter.toInt(hInfo.lookup("deal_in_oddlot").toString());
                    double lastSale = ValueFormatter.toDouble(hInfo.lookup("last_sale_price"));
                    double tValue = ValueFormatter.toDouble(hInfo.lookup("oddlot_accvalue"));
                    long tVolume = ValueFormatter.toLong(hInfo.lookup("oddlot_accvolume"));
                    double high = ValueFormatter.toDouble(hInfo.lookup("high_price"));
                    double low = ValueFormatter.toDouble(hInfo.lookup("low_price"));


                    priceView.getItem("stockName").text = hInfo.lookup("security_name").toString();


                    // The price panel uses the same routine as live LO messages, so snapshot and
                    // live values share one format and color rule.
                    showStockVolume(lastSale, totalDeal, tVolume, tValue, high, low);


                    // Five bid levels are read as price text and volume; showTopPrice colors each
                    // level by its price.
                    showTopPrice("B", hInfo.lookup("bid_price1").toString(), hInfo.lookup("bid_price2").toString(), hInfo.lookup("bid_price3").toString(), hInfo.lookup("bid_price4").toString(), hInfo.lookup("bid_price5").toString(),
                            ValueFormatter.toLong(hInfo.lookup("bid_volume1").toString()), ValueFormatter.toLong(hInfo.lookup("bid_volume2").toString()), ValueFormatter.toLong(hInfo.lookup("bid_volume3").toString()), ValueFormatter.toLong(hInfo.lookup("bid_volume4").toString()), ValueFormatter.toLong(hInfo.lookup("bid_volume5").toString()));


                    // The offer side uses the same five-level layout, with "S" selecting the offer
                    // columns.
                    showTopPrice("S", hInfo.lookup("offer_price1").toString(), hInfo.lookup("offer_price2").toString(), hInfo.lookup("offer_price3").toString(), hInfo.lookup("offer_price4").toString(), hInfo.lookup("offer_price5").toString(),
                            ValueFormatter.toLong(hInfo.lookup("offer_volume1").toString()), ValueFormatter.toLong(hInfo.lookup("offer_volume2").toString()), ValueFormatter.toLong(hInfo.lookup("offer_volume3").toString()), ValueFormatter.toLong(hInfo.lookup("offer_volume4").toString()), ValueFormatter.toLong(hInfo.lookup("offer_volume5").toString()));
                }
            }


            if (dataSet.containsRecord("last_sale")) {
                // Takes the smaller of nine and the record's row count. Example: with 4 rows,
                // table rows 0 to 3 are filled and rows 4 to 8 stay blank after clearAllText.
                int iCount = 9;
                if (dataSet.getRecord("last_sale").getRows().size() < iCount)
                    iCount = dataSet.getRecord("last_sale").getRows().size();


                for (int i = 0; i < iCount; i++) {

                    // Data row i goes into table row i, so the record's order is kept from the top
                    // down.
                    ValueIndex hLS = dataSet.getRecord("last_sale").getRow(i);
                    double lastPrice = ValueFormatter.toDouble(hLS.lookup("price").toString());
                    long lastVolume = ValueFormatter.toLong(hLS.lookup("volume").toString());
                    // Passes the current quote field so that each price is colored against this
                    // symbol's reference prices.
                    showLastSaleTicker(lastPrice, hLS.lookup("side").toString(),
                            lastVolume, hLS.lookup("last_update").toString(), i, stockInfo);

                }
            }
        } catch (Exception e) {
            AppSession.logError("ViewOddLotUpdateToControl", e);
        }
    }

    /**
     * Writes five bid ("B") or offer ("S") levels into the bid/offer table,
     * coloring each level by the trend of its price.
     */
    private void showTopPrice(String mode, String price1, String price2, String price3, String price4, String price5
            , long qty1, long qty2, long qty3, long qty4, long qty5) {
        try {
            // A mode other than "B" or "S" writes nothing.
            if (mode.equals("B")) {

                // The volume and price cells of a level share one color, taken from the trend of
                // that level's price text.
                int color = TradeHelper.getOptionTrendFromText(price1, stockInfo);
                bidOfferView.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(qty1, true, 9));
                // The price cell label is built by resolveCode from both the price text and the
                // quantity, rather than shown raw.
                bidOfferView.getCell(0, "bid").label = ValueFormatter.resolveCode(price1, qty1);
                bidOfferView.getCell(0, "bidvol").color = color;
                bidOfferView.getCell(0, "bid").color = color;


                color = TradeHelper.getOptionTrendFromText(price2, stockInfo);
                bidOfferView.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(qty2, true, 9));
                bidOfferView.getCell(1, "bid").label = ValueFormatter.resolveCode(price2, qty2);
                bidOfferView.getCell(1, "bidvol").color = color;
                bidOfferView.getCell(1, "bid").color = color;


                color = TradeHelper.getOptionTrendFromText(price3, stockInfo);
                bidOfferView.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(qty3, true, 9));
                bidOfferView.getCell(2, "bid").label = ValueFormatter.resolveCode(price3, qty3);
                bidOfferView.getCell(2, "bidvol").color = color;
                bidOfferView.getCell(2, "bid").color = color;


                color = TradeHelper.getOptionTrendFromText(price4, stockInfo);
                bidOfferView.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(qty4, true, 9));
                bidOfferView.getCell(3, "bid").label = ValueFormatter.resolveCode(price4, qty4);
                bidOfferView.getCell(3, "bidvol").color = color;
                bidOfferView.getCell(3, "bid").color = color;


                color = TradeHelper.getOptionTrendFromText(price5, stockInfo);
                bidOfferView.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(qty5, true, 9));
                bidOfferView.getCell(4, "bid").label = ValueFormatter.resolveCode(price5, qty5);
                bidOfferView.getCell(4, "bidvol").color = color;
                bidOfferView.getCell(4, "bid").color = color;
            } else if (mode.equals("S")) {


                // Mirrors the bid branch on the offer and offvol columns of the same five rows.
                int color = TradeHelper.getOptionTrendFromText(price1, stockInfo);
                bidOfferView.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(qty1, true, 9));
                bidOfferView.getCell(0, "offer").label = ValueFormatter.resolveCode(price1, qty1);
                bidOfferView.getCell(0, "offvol").color = color;
                bidOfferView.getCell(0, "offer").color = color;


                color = TradeHelper.getOptionTrendFromText(price2, stockInfo);
                bidOfferView.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(qty2, true, 9));
                bidOfferView.getCell(1, "offer").label = ValueFormatter.resolveCode(price2, qty2);
                bidOfferView.getCell(1, "offvol").color = color;
                bidOfferView.getCell(1, "offer").color = color;


                color = TradeHelper.getOptionTrendFromText(price3, stockInfo);
                bidOfferView.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(qty3, true, 9));
                bidOfferView.getCell(2, "offer").label = ValueFormatter.resolveCode(price3, qty3);
                bidOfferView.getCell(2, "offvol").color = color;
                bidOfferView.getCell(2, "offer").color = color;


                color = TradeHelper.getOptionTrendFromText(price4, stockInfo);
                bidOfferView.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(qty4, true, 9));
                bidOfferView.getCell(3, "offer").label = ValueFormatter.resolveCode(price4, qty4);
                bidOfferView.getCell(3, "offvol").color = color;
                bidOfferView.getCell(3, "offer").color = color;


                color = TradeHelper.getOptionTrendFromText(price5, stockInfo);
                bidOfferView.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(qty5, true, 9));
                bidOfferView.getCell(4, "offer").label = ValueFormatter.resolveCode(price5, qty5);
                bidOfferView.getCell(4, "offvol").color = color;
                bidOfferView.getCell(4, "offer").color = color;
            }
        } catch (Exception e) {
            AppSession.logError("ViewOddLot_TopPrice", e);
        }

    }

    /**
     * Fills the last-sale row at rowIndex, or inserts a new row at the top
     * when rowIndex is -1. Side and volume are colored by the side (B or S),
     * the price by its trend.
     */
    private void showLastSaleTicker(double price, String side, long volume, String time, int rowIndex, QuoteBook.Quote stockInfo) {

        try {
            GridRow row;
            // Index -1 means a live trade, which gets a fresh row; any other index edits an
            // existing row in place.
            if (rowIndex == -1)
                row = lastSaleView.createRow();
            else
                row = lastSaleView.getRow(rowIndex);

            row.getState("side").label = side;
            // Side and volume are colored alike below, so a row's side can be read from its volume
            // color as well.
            row.getState("volume").label = ValueFormatter.formatAmount(volume, true);

            row.getState("price").label = ValueFormatter.formatNumber(price);
            row.getState("time").label = ValueFormatter.toTwentyFourHour(time);


            row.getState("price").color = TradeHelper.getOptionPriceTrend(price, stockInfo);
            int color = Color.WHITE;
            // B is amber, S is pink, and any other side text stays white.
            if (side.equals("B"))
                color = AppSession.ColorPalette.amberColor;
            else if (side.equals("S"))
                color = AppSession.ColorPalette.pinkColor;
            row.getState("side").color = color;
            row.getState("volume").color = color;
            row.getState("time").color = Color.LTGRAY;

            // The new row is inserted at the top only after all of its cells are set, so it is
            // never drawn half-filled.
            if (rowIndex == -1)
                lastSaleView.insertRow(0, row, true);

        } catch (Exception e) {
            AppSession.logError("MainUpdateLastSaleTicker", e);
        }
    }

    @Override

    /**
     * Opens the last used symbol if it is in the list, otherwise BBL, logs
     * the function access and marks the screen active.
     */
    public void reset() {

        try {
            // Reopens the last symbol only if it is in watchlistThird; otherwise it falls back to
            // BBL.
            if (AppSession.watchlistThird.contains(AppSession.orderFilterMarket))
                setPage(AppSession.orderFilterMarket);
            else
                setPage("BBL");

            AppSession.saveFunctionAccess("OddLot");


            // Set after setPage; handlers still ignore updates until onResult lowers the loading
            // flag.
            active = true;
        } catch (Exception e) {
            AppSession.logError("OnInit", e);
        }
    }


    @Override

    /**
     * Draws both tables, the price panel when it intersects the clip area,
     * the symbol field and the toolbar.
     */
    public void draw(Canvas canvas, Paint paint) {
        try {


            // Only the price panel is skipped when it lies outside the clip area; the other views
            // are drawn on every pass.
            Rect bound = canvas.getClipBounds();

            bidOfferView.draw(canvas, paint);
            lastSaleView.draw(canvas, paint);
            if (priceView.bounds.intersects(bound.left, bound.top, bound.right, bound.bottom))
                priceView.draw(canvas, paint);

            // The symbol field, toolbar and icon are drawn last, so they paint over anything drawn
            // earlier in the same area.
            symbolView.draw(canvas, paint);
            barView.draw(canvas, paint);
            imageView.draw(canvas, paint);


        } catch (Exception e) {
            AppSession.logError("onDraw", e);
        }
    }

    @Override

    /**
     * Opens the symbol chosen in the symbol search (request 1) and logs the
     * search.
     */
    public void onMessage(String name, int request, String message) {
        // Requests other than 1 are ignored.
        if (request == 1) {
            setPage(message);
            AppSession.saveInternalFunctionAccessLog("SearchSymbol", message);
            // Looks the "_ODD" quote up again only to log its id against this screen.
            AppSession.saveSymbolLog(AppSession.stockStore.getQuoteBySymbol(message + "_ODD").quoteId, "OddLot");
        }
    }


    @Override

    /**
     * Marks the screen inactive and releases the views and cached data.
     */
    public void clear() {

        try {

            // Cleared first so that handlers running during teardown return before touching views
            // that are being released.
            active = false;

            lastSaleView.destroy();
            priceView.release();
            bidOfferView.destroy();


            symbolView.dispose();


            // Records are emptied before the reference is dropped, releasing the parsed snapshot.
            if (oddLotInfo != null) {
                oddLotInfo.clearRecords();
                oddLotInfo = null;
            }

            if (stockInfo != null)
                stockInfo = null;

            if (tfexStockInfo != null)
                tfexStockInfo = null;
        } catch (Exception e) {
            AppSession.logError("OnExit", e);
        }
    }

    @Override

    /**
     * Applies ceiling/floor (TCF) and last-sale (LS) updates for the current
     * TFEX symbol and redraws the price panel.
     */
    public void handleOrder(Message message, OrderBook.Order order) {
        try {


            String key;


            // The message is dropped while the screen is inactive or loading, when there is no
            // order, or when the order belongs to another symbol.
            if (!active) return;
            if (loading) return;
            if (order == null) return;
            if (!order.orderName.equals(currentPage)) return;

            key = message.getCode();

            // TCF carries new ceiling and floor values; only the price panel is redrawn.
            if (key.equals("TCF")) {
                TcfMessage msg = (TcfMessage) message;
                priceView.getItem("ceiling").text = ValueFormatter.formatNumber(msg.ceiling);
                priceView.getItem("floor").text = ValueFormatter.formatNumber(msg.floor);
                invalidateRect(priceView.bounds);
            } else if (key.equals("LS")) {
                // LS updates last, change, average, high and low through the TFEX formatter, which
                // uses prevSettlePrice as its base.
                LastSaleMessage msg = (LastSaleMessage) message;
                updateLastSalePriceTfex(msg.price, msg.high, msg.low, msg.accValue, msg.accVolume, order);
                invalidateRect(priceView.bounds);
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveMessageTFEX", e);
        }
    }


    @Override

    /**
     * Applies top price (TP), last-sale (L+), price limit (SS) and odd-lot
     * trade (LO) updates for the current quote.
     */
    public void handleQuote(Message message, QuoteBook.Quote stockInfo) {
        try {


            String key;
            DepthUpdate msg;
            DealMessage msgS;


            // Drops updates while inactive, while a snapshot is loading, before any quote is
            // chosen, or for a different quote.
            if (!active) return;
            if (loading) return;
            if (stockInfo == null) return;
            if (this.stockInfo == null) return;
            // Quotes are matched by quoteId rather than by object, so a different instance of the
            // same quote still updates the screen.
            if (this.stockInfo.quoteId != stockInfo.quoteId) return;

            key = message.getCode();


            switch (key) {
                // The message's side picks the bid or the offer columns.
                case "TP":

                    msg = (DepthUpdate) message;
                    showTopPrice(msg.side, msg.price1, msg.price2, msg.price3, msg.price4, msg.price5
                            , msg.volume1, msg.volume2, msg.volume3, msg.volume4, msg.volume5);
                    invalidateRect(bidOfferView.getBounds());

                    break;
                // The deal message's running value and volume feed the average, using the lot size
                // of the quote passed in.
                case "L+":

                    msgS = (DealMessage) message;
                    updateLastSalePrice(msgS.price, msgS.high, msgS.low, msgS.accValue, msgS.getAccVolume(), stockInfo);
                    invalidateRect(priceView.bounds);
                    break;
                // Reads the limits from the quote passed in; this case requests no redraw, so the
                // change shows on the next repaint.
                case "SS":

                    priceView.getItem("ceiling").text = ValueFormatter.formatNumber(stockInfo.ceiling);
                    priceView.getItem("floor").text = ValueFormatter.formatNumber(stockInfo.floor);
                    priceView.getItem("prior").text = ValueFormatter.formatNumber(stockInfo.priorClose);

                    break;
                // An odd-lot trade updates the price panel and adds a new top row to the last-sale
                // table; both areas are redrawn.
                case "LO":

                    OddLotMessage mO = (OddLotMessage) message;
                    showStockVolume(mO.price, mO.deals, mO.accVolume, mO.accValue, mO.high, mO.low);
                    showLastSaleTicker(mO.price, mO.side, mO.volume, mO.tradeTime, -1, stockInfo);
                    invalidateRect(priceView.bounds);
                    invalidateRect(lastSaleView.getBounds());
                    break;
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveMessage", e);
        }
    }

    @Override

    /**
     * Passes touch events to the symbol field and both tables.
     */
    public void onTouch(View v, MotionEvent event) {
        try {

            // The same event goes to all three views, and each one decides whether the touch falls
            // inside its own bounds.
            symbolView.onTouch(event);
            bidOfferView.onTouchEvent(event);
            lastSaleView.onTouchEvent(event);

        } catch (Exception e) {
            AppSession.logError("OnTouch", e);
        }
    }

    /**
     * BackgroundTask drives this worker: doInBackground fetches and parses the snapshot, then
     * onResult applies it and ends loading.
     */
    private class OddLotListener implements BackgroundWork<Boolean> {

        @Override
        /**
         * Downloads and parses the odd-lot snapshot of the current quote.
         * Returns false only when an exception occurs.
         */
        public Boolean doInBackground(Object... data) {
            // Becomes false only in the catch block; an empty response still counts as success.
            boolean result = true;

            try {

                // Raised before the fetch so that live updates are dropped until the snapshot has
                // been shown.
                setLoading(true);


                // One DataSet is reused across fetches, emptied before each parse.
                if (oddLotInfo == null)
                    oddLotInfo = new DataSet();
                else
                    oddLotInfo.clearRecords();


                String packets = AppSession.serverApi.fetchQuoteData(stockInfo.quoteId, 100);

                // A null or empty response leaves the set empty; updateToControl then only clears
                // the tables and sets ceiling and floor.
                if ((packets != null) && (!packets.equals("")))
                    DataSetParser.parseDataSet(packets, oddLotInfo);


            } catch (Exception e) {
                AppSession.logError("ViewOddLotListener.doWork", e);

                result = false;
            }
            return result;
        }

        @Override
        /**
         * Shows the downloaded data, clears it, redraws the screen and ends
         * the loading state.
         */
        public void onResult(Boolean result) {
            try {


                // result is not read here, so whatever oddLotInfo holds, even after a failed
                // fetch, is applied.
                updateToControl(oddLotInfo);
                // Records are emptied once shown; the DataSet object itself is kept for the next
                // fetch.
                oddLotInfo.clearRecords();


                invalidate();


                // Lowered last, so live updates resume only after the snapshot is on screen.
                setLoading(false);
            } catch (Exception e) {
                AppSession.logError("ViewOddLotListener.doWorkCompleted", e);
            }
        }
    }
}
