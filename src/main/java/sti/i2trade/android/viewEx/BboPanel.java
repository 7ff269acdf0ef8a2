/*
 * Drives a market list panel with two tables: a main grid of price, change, projected, bid/offer,
 * bid-share and accumulated columns, and a %CMPR grid comparing traded volume with a five-day
 * average. A group and filter picked from a list menu are stored in AppSession, BboLoadTask
 * fetches a snapshot for that pair into DataSets, and its result step copies the rows into
 * whichever grid the group uses. Streamed quote and series messages then update single rows found
 * by symbol key, while touches, swipes and toolbar taps page through column sets and edit favorite
 * slots. Updates only request repaints of the host view; draw then paints the visible grid, the
 * page markers and the toolbar.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import app.auth.AppSession;
import app.auth.OrderBook.Order;
import app.auth.QuoteBook.Quote;

import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.ControlPanel.Control;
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
import app.message.ProjectedPriceMessage;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.TopPriceUpdate;
import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.twofa.MyListMenuDialog;

/**
 * Implements the listener contract the host view calls: reset to load the stored page, draw and
 * onTouch per frame and gesture, handleQuote and handleOrder per streamed message, onMessage for
 * symbol picks and clear on exit. Every field declared further down, including priceMode and the
 * listener fields, gets its initializer before the constructor body runs, which is why initView
 * can already register them.
 */
public class BboPanel implements app.auth.ChartListener {

    /**
     * Codes sent to the favorites fetch: either the comma-joined list for a whole favorites page
     * from getFavListByPage, or the single quoteId of a symbol just added by setNewStock. An empty
     * value means no quote fetch.
     */
    private String favoriteListCode = "";
    /**
     * Series codes for the favorites or series fetch; setNewStock wraps a single name in single
     * quotes, and setBboPage may fill it from the favorites list or from a filter containing
     * Futures. An empty value skips the series fetch.
     */
    private String tfexSeriesCode = "";
    /**
     * Set false while reset rebuilds the page and true afterwards; handleQuote ignores messages
     * unless this or loading is true.
     */
    private boolean running = false;
    /**
     * Row slots of the main grid and of each favorites page; favorite entries at index 15 or
     * beyond are never written to the grid.
     */
    private final int rowCount = 15;
    /**
     * Rows allotted to the %CMPR grid, matching the 40 rows requested from the server.
     */
    private final int cmprRowCount = 40;
    /**
     * True while a load is under way; it shows the splash label and makes handleOrder drop
     * messages. It starts true, so order messages are ignored until the first load finishes.
     */
    private boolean loading = true;
    /**
     * Visible column set, 1 to 3 for the main grid and 1 to 2 for %CMPR; shared by swipes, the
     * prev/next buttons and the page markers in draw.
     */
    private int columnPage = 1;
    /**
     * Favorites page number 1 to 5 after setFavoritesPage, -1 for an unrecognised name, 0 before
     * any favorites page is opened.
     */
    private int favoritePage = 0;

    private MainViewEx view;
    private TableView mainGrid = null;
    private TableView cmprGrid = null;
    private ControlPanel toolbar = null;

    /**
     * Snapshot for every group except Favorite; the load task reuses it, clearing its records
     * before each parse.
     */
    private DataSet tradeData = null;
    /**
     * Quote rows of a favorites snapshot, emptied by updateToControlFav once they are applied.
     */
    private DataSet favoriteData = null;
    /**
     * Series rows of a favorites snapshot, emptied by updateFavoritesTfex once they are applied.
     */
    private DataSet tfexData = null;

    /**
     * Screen area of the column-page markers; draw repaints the markers only when the clip
     * rectangle meets it.
     */
    private Rect bounds = null;
    private int activeColor = Color.CYAN;
    /**
     * Arrow images swapped by draw: the inactive version marks the first or last column page.
     */
    Bitmap backActiveBitmap = null;
    Bitmap nextActiveBitmap = null;
    Bitmap backInactiveBitmap = null;
    Bitmap nextInactiveBitmap = null;

    /**
     * Latest started load; startDataLoad replaces it with a new task on each call.
     */
    private BackgroundTask loadTask = null;
    /**
     * Toggled by the expand_row button and reset to false by setBboPage, which also restores the
     * expand icon.
     */
    boolean expanded = false;
    /**
     * Layout unit sizes; every rectangle and column position in the panel is a multiple of these.
     */
    private final float unitHeight;
    private final float viewHeight;
    private final float unitWidth;

    /**
     * Keeps the host view and unit sizes before calling initView, because initView sizes every
     * control from them.
     */
    public BboPanel(MainViewEx view, float width, float unitHeight, float viewHeight, float unitWidth) {
        this.view = view;
        this.unitHeight = unitHeight;
        this.viewHeight = viewHeight;
        this.unitWidth = unitWidth;

        initView();
    }

    /**
     * Applies the series rows of a favorites snapshot. Each row's sSeries is resolved to an Order,
     * and its position in the current favorites list picks the grid row; a series missing from the
     * list, or at index 15 or more, is skipped. A kept row gets its key, the TMKT market tag, bid
     * and ask, last price against the previous settlement, turnover and the long/short bar. The
     * grid area is repainted even when no Table record came back.
     */
    private void updateFavoritesTfex() {
        try {
            String series;
            Order order;
            int index;

            if (tfexData != null && tfexData.containsRecord("Table")) {
                for (int i = 0; i < tfexData.getRecord("Table").getRows().size(); i++) {
                    ValueIndex row = tfexData.getRecord("Table").getRow(i);
                    series = row.lookup("sSeries").toString();
                    order = AppSession.derivStore.getByName(series);

                    // indexOf gives -1 for a series not on the page; for a page list [A, B, C] and
                    // series C the row is 2.
                    index = AppSession.getFavoriteList(favoritePage).indexOf(order.orderName);
                    if (index > -1 && index < rowCount) {
                        mainGrid.setKeyValue(index, order.orderName);
                        // The hidden market column carries the TMKT tag on series rows.
                        mainGrid.getRow(index).getState("market").label = "TMKT";

                        updateTopPriceBboTfex(index, "B", row.lookup("nmrBidPrice1").toString(),
                                ValueFormatter.toLong(row.lookup("iBidQuantity1").toString()), order);

                        updateTopPriceBboTfex(index, "A", row.lookup("nmrAskPrice1").toString(),
                                ValueFormatter.toLong(row.lookup("iAskQuantity1").toString()), order);

                        // Last price is measured against the Order's previous settlement price
                        // rather than a prior close.
                        updateLastPriceBboTfex(index, ValueFormatter.toDouble(row.lookup("nmrPrice").toString()), order.prevSettlePrice,
                                ValueFormatter.toLong(row.lookup("iTurnOver").toString()),
                                ValueFormatter.toDouble(row.lookup("AccValue").toString()), order);

                        // ISUMLONGVOL and ISUMSHORTVOL feed the bid and offer sides of the %Bid
                        // bar.
                        updateBarChartBidPct(index, ValueFormatter.toLong(row.lookup("ISUMLONGVOL").toString()),
                                ValueFormatter.toLong(row.lookup("ISUMSHORTVOL").toString()));
                    }
                }

                // Cleared so that a later call finds no records and cannot reapply the same rows.
                tfexData.clearRecords();
            }

            invalidateRect(mainGrid.getBounds());
        } catch (Exception e) {
            AppSession.logError("UpdateToControlFavTfex", e);
        }
    }

    /**
     * Rebuilds the main grid from a list snapshot. All text is cleared first, then the grid gets
     * one row per security_info_stat record and row i takes record i, keyed by the symbol of the
     * quote found by security_number. Each row gets the display flag, bid and offer, last and
     * change, the %Bid bar and both projected prices. If the record is absent or empty the grid
     * stays cleared with its old row count. Unlike the favorites path, the records are not cleared
     * afterwards.
     */
    private void updateTradeStats() {
        try {
            int securityNumber;
            double lastPrice;
            int index;

            if (tradeData != null) {
                mainGrid.clearAllText();

                if (tradeData.containsRecord("security_info_stat") && tradeData.getRecord("security_info_stat").getRows().size() > 0) {
                    mainGrid.setRowCount(tradeData.getRecord("security_info_stat").getRows().size());
                    index = 0;
                    for (ValueIndex row : tradeData.getRecord("security_info_stat").getRows()) {
                        securityNumber = ValueFormatter.toInt(row.lookup("security_number").toString());
                        Quote quote = AppSession.stockStore.getQuoteById(securityNumber);
                        mainGrid.setKeyValue(index, quote.symbol);

                        lastPrice = ValueFormatter.toDouble(row.lookup("last_sale_price").toString());
                        showDisplayFlag(index, row.lookup("display_flag").toString());
                        updateTopPriceBbo(index, "B", row.lookup("bid_price1").toString(), ValueFormatter.toLong(row.lookup("bid_volume1").toString()), quote);

                        // updateTopPriceBbo sends every side other than B to the Offer cell, so S
                        // lands there.
                        updateTopPriceBbo(index, "S", row.lookup("offer_price1").toString(), ValueFormatter.toLong(row.lookup("offer_volume1").toString()), quote);

                        updateLastPriceBbo(index, lastPrice, ValueFormatter.toLong(row.lookup("accvolume").toString()),
                                ValueFormatter.toDouble(row.lookup("accvalue").toString()), quote);

                        updateBarChartBidPct(index, ValueFormatter.toDouble(row.lookup("sumbidvol").toString()),
                                ValueFormatter.toDouble(row.lookup("sumoffervol").toString()));

                        // Projected open and close fill the po and pc cells; zero or negative
                        // values leave those cells unchanged.
                        updateProjectPrice(index, "po", ValueFormatter.toDouble(row.lookup("projected_open").toString()), quote);
                        updateProjectPrice(index, "pc", ValueFormatter.toDouble(row.lookup("projected_close").toString()), quote);

                        index++;
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControlTA", e);
        }
    }

    /**
     * Rebuilds the main grid from a series snapshot. The grid gets one row per Table record, each
     * keyed by order name and tagged TMKT. Bid and ask come from level 1, while all five quantity
     * levels are stored on the Order and the Order's totals, not the row fields, drive the %Bid
     * bar. Records are cleared after use; with no Table record the grid text is cleared instead.
     */
    private void updateTfexTable(DataSet tradeData) {
        try {
            if (tradeData != null && tradeData.containsRecord("Table")) {
                mainGrid.setRowCount(tradeData.getRecord("Table").getRows().size());
                int index = 0;
                for (ValueIndex row : tradeData.getRecord("Table").getRows()) {
                    Order order = AppSession.derivStore.getByName(row.lookup("sSeries").toString());
                    mainGrid.setKeyValue(index, order.orderName);
                    mainGrid.getRow(index).getState("market").label = "TMKT";
                    double lastPriceTFEX = ValueFormatter.toDouble(row.lookup("nmrPrice").toString());

                    updateTopPriceBboTfex(index, "B", row.lookup("nmrBidPrice1").toString(),
                            ValueFormatter.toLong(row.lookup("iBidQuantity1").toString()), order);

                    updateTopPriceBboTfex(index, "A", row.lookup("nmrAskPrice1").toString(),
                            ValueFormatter.toLong(row.lookup("iAskQuantity1").toString()), order);

                    // Stores the five bid and ask levels on the Order so getTotalBidVolume and
                    // getTotalAskVolume reflect this snapshot.
                    order.updateBidVolumes(ValueFormatter.toLong(row.lookup("iBidQuantity1").toString()),
                            ValueFormatter.toLong(row.lookup("iBidQuantity2").toString()),
                            ValueFormatter.toLong(row.lookup("iBidQuantity3").toString()),
                            ValueFormatter.toLong(row.lookup("iBidQuantity4").toString()),
                            ValueFormatter.toLong(row.lookup("iBidQuantity5").toString()));

                    order.updateAskVolumes(ValueFormatter.toLong(row.lookup("iAskQuantity1").toString()),
                            ValueFormatter.toLong(row.lookup("iAskQuantity2").toString()),
                            ValueFormatter.toLong(row.lookup("iAskQuantity3").toString()),
                            ValueFormatter.toLong(row.lookup("iAskQuantity4").toString()),
                            ValueFormatter.toLong(row.lookup("iAskQuantity5").toString()));

                    updateBarChartBidPct(index, order.getTotalBidVolume(), order.getTotalAskVolume());

                    updateLastPriceBboTfex(index, lastPriceTFEX, order.prevSettlePrice,
                            ValueFormatter.toLong(row.lookup("iTurnOver").toString()),
                            ValueFormatter.toDouble(row.lookup("AccValue").toString()), order);

                    index++;
                }

                tradeData.clearRecords();
            } else {
                mainGrid.clearAllText();
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControlTA_TFEX", e);
        }
    }

    /**
     * Writes one side of a quote row's best price. resolveCode turns the raw price and volume into
     * the cell text, and the trend color is taken from that same text, so label and color agree.
     * Type B goes to Bid and any other type to Offer; a negative index, from a symbol not in the
     * grid, does nothing.
     */
    private void updateTopPriceBbo(int index, String type, String price, long vol, Quote quote) {
        if (index > -1) {
            try {
                String priceText = ValueFormatter.resolveCode(price, vol);
                if (type.equals("B")) {
                    mainGrid.getRow(index).getState("bid").setLabel(priceText);
                    mainGrid.getRow(index).getState("bid").color = TradeHelper.getOptionTrendFromText(priceText, quote);
                } else {
                    mainGrid.getRow(index).getState("offer").setLabel(priceText);
                    mainGrid.getRow(index).getState("offer").color = TradeHelper.getOptionTrendFromText(priceText, quote);
                }
            } catch (Exception e) {
                AppSession.logError("UpdateTopPriceBBO", e);
            }
        }
    }

    /**
     * Series version of the best-price writer. Only types B and A are handled, and only when the
     * volume is positive; otherwise the cell keeps its old text and color. When isEmptyVolume
     * reports the level empty the cell shows 0.00, else the price is formatted to the order's
     * decimals, and the color comes from the raw price text.
     */
    private void updateTopPriceBboTfex(int index, String type, String price, long vol, Order order) {
        if (index > -1) {
            try {
                if (type.equals("B")) {
                    if (vol > 0) {
                        if (TradeHelper.isEmptyVolume(vol, price)) {
                            mainGrid.getRow(index).getState("bid").setLabel("0.00");
                        } else {
                            mainGrid.getRow(index).getState("bid").setLabel(ValueFormatter.formatNumber(price, order.decimals));
                        }

                        mainGrid.getRow(index).getState("bid").color = TradeHelper.getPriceTrendFromText(price, order);
                    }
                } else if (type.equals("A")) {
                    if (vol > 0) {
                        if (TradeHelper.isEmptyVolume(vol, price)) {
                            mainGrid.getRow(index).getState("offer").setLabel("0.00");
                        } else {
                            mainGrid.getRow(index).getState("offer").setLabel(ValueFormatter.formatNumber(price, order.decimals));
                        }

                        mainGrid.getRow(index).getState("offer").color = TradeHelper.getPriceTrendFromText(price, order);
                    }
                }
            } catch (Exception e) {
                AppSession.logError("UpdateTopPriceBBOTFEX", e);
            }
        }
    }

    /**
     * Builds the toolbar and both grids from the unit sizes and wires their listeners. The main
     * grid starts on column page 1 with only the marker, symbol, last, one change column and one
     * price column visible; bid, offer, the bar and the accumulated columns belong to later pages.
     * The %CMPR grid starts hidden. If AppSession.isUserChanged is set, the pending or last market
     * symbol is loaded into the selected row. An exception is logged and leaves the remaining
     * controls unbuilt.
     */
    private void initView() {
        try {
            activeColor = AppSession.appResources.getColor(R.color.colorActiveText);
            backActiveBitmap = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.back_green);
            nextActiveBitmap = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.next_green);
            backInactiveBitmap = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.back_gray);
            nextInactiveBitmap = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.next_gray);

            // Font scale shared by the toolbar rows and both grids; the button heights and offsets
            // below multiply it.
            float toolbarFont = 1;
            toolbar = new ControlPanel(unitWidth, viewHeight - 2);
            // Splash text for setLoading; it is hidden and made three size units smaller further
            // down.
            toolbar.addSimpleButton(5, "splashBBO", "Loading...", 16, unitHeight * 13, 12, unitHeight * 1.1f);

            toolbar.addSimpleButton(13, "selection", "", 0.5f, unitHeight * (toolbarFont / 5), 22, unitHeight * (toolbarFont * 1.2f));
            // Add and Remove stay hidden here; setBboPage shows them only for the Favorite group.
            toolbar.addSimpleButton(7, "plus", "Add", 22, unitHeight * (toolbarFont / 5), 6, unitHeight * (toolbarFont * 1.2f));
            toolbar.addSimpleButton(7, "remove", "Remove", 29, unitHeight * (toolbarFont / 5), 7, unitHeight * (toolbarFont * 1.2f));
            toolbar.getControl("plus").textAlign = Align.CENTER;
            toolbar.getControl("remove").textAlign = Align.CENTER;
            toolbar.getControl("plus").visible = false;
            toolbar.getControl("remove").visible = false;

            // Expand button geometry in pixels: with unitWidth 20 and unitHeight 40, left is 830,
            // top 12 and the square spans 830 to 870 by 12 to 52.
            int left = (int) (unitWidth * 41.5f);
            int top = (int) (0.3f * unitHeight);
            int height = (int) (unitHeight * toolbarFont);
            int buttonSize = (int) (unitHeight * (toolbarFont * 0.6f));
            int buttonTop = (int) (unitHeight * (0.5f));
            toolbar.addImageButton("expand_row", "expand", BitmapFactory.decodeResource(view.getResources(), R.drawable.expand_all), new Rect(left, top, left + height, top + height), 0, 0, true);
            toolbar.getControl("expand_row").visible = false;
            toolbar.getControl("splashBBO").visible = false;
            toolbar.getControl("splashBBO").textSize = toolbar.getControl("splashBBO").textSize - 3;


            // Prev and next arrows are squares 0.6 units high at 38 and 42 width units; with
            // unitHeight 40 that is 24 pixels starting 20 down. Prev starts inactive because page
            // 1 is shown.
            toolbar.getControl("selection").order = 3;
            left = (int) (unitWidth * 38);
            Rect rect = new Rect(left, buttonTop, left + buttonSize, buttonTop + buttonSize);
            toolbar.addImageButton("prev", "", backInactiveBitmap, rect, 0, 0, true);
            left = (int) (unitWidth * 42);
            rect = new Rect(left, buttonTop, left + buttonSize, buttonTop + buttonSize);
            toolbar.addImageButton("next", "", nextActiveBitmap, rect, 0, 0, true);
            toolbar.setListener(toolbarListEvent);

            float headerHeight = unitHeight * 1.35f;
            // The main grid is given rowCount for both row arguments, while the %CMPR grid below
            // passes 40 and then rowCount.
            mainGrid = new TableView("intzaBBO", 0, 1, 45, headerHeight, unitWidth, viewHeight + 1, rowCount, rowCount, true, true, toolbarFont);
            mainGrid.addColumnAligned("selected", "", 3, 0, Align.LEFT, Align.LEFT);
            mainGrid.addColumnAligned("stock", "Symbol", 30, 0, Align.LEFT, Align.LEFT);
            mainGrid.addColumnAligned("last", "Last", 22, 0, Align.RIGHT, Align.RIGHT);

            mainGrid.addColumnAligned("chg", "Chg", 22, 0, Align.RIGHT, Align.RIGHT);
            mainGrid.addColumnAligned("chg_pct", "%Chg", 22, 0, Align.RIGHT, Align.RIGHT);
            mainGrid.addColumnAligned("avg", "Avg", 21, 0, Align.RIGHT, Align.RIGHT);
            mainGrid.addColumnAligned("po", "PO", 21, 0, Align.RIGHT, Align.RIGHT);
            mainGrid.addColumnAligned("pc", "PC", 21, 0, Align.RIGHT, Align.RIGHT);
            mainGrid.addColumnAligned("bid", "Bid", 21, 0, Align.RIGHT, Align.RIGHT);
            mainGrid.addColumnAligned("offer", "Offer", 21, 0, Align.RIGHT, Align.RIGHT);
            mainGrid.addColumn("bid_pct", "%Bid", 20, 0, Align.RIGHT);
            mainGrid.enablePercentBar("bid_pct");
            mainGrid.addColumn("accval", "AccVal", 24, 0, Align.RIGHT);
            mainGrid.addColumn("accvol", "AccVol", 24, 0, Align.RIGHT);

            // The cyan titles mark exactly the columns whose header click swaps them with a
            // partner in recordClick.
            mainGrid.setColumnTitleColor("chg", Color.CYAN);
            mainGrid.setColumnTitleColor("chg_pct", Color.CYAN);
            mainGrid.setColumnTitleColor("avg", Color.CYAN);
            mainGrid.setColumnTitleColor("po", Color.CYAN);
            mainGrid.setColumnTitleColor("pc", Color.CYAN);
            mainGrid.setColumnTitleColor("accval", Color.CYAN);
            mainGrid.setColumnTitleColor("accvol", Color.CYAN);

            // Only one of chg and chg_pct is shown, chosen by the session-wide priceChangeMode
            // that header clicks flip.
            mainGrid.setColumnVisible("chg", (columnPage == 1) && (AppSession.priceChangeMode.equals("chg")));
            mainGrid.setColumnVisible("chg_pct", (columnPage == 1) && (AppSession.priceChangeMode.equals("chg_pct")));
            mainGrid.setColumnVisible("po", false);
            mainGrid.setColumnVisible("pc", false);
            mainGrid.setColumnVisible("avg", false);

            // lastErrorMessage picks the starting price column: P shows po, M shows pc, anything
            // else avg.
            if (AppSession.lastErrorMessage.equals("P")) {
                priceMode = "po";
            } else if (AppSession.lastErrorMessage.equals("M")) {
                priceMode = "pc";
            } else {
                priceMode = "avg";
            }
            mainGrid.setColumnVisible(priceMode, true);

            // Hidden column that holds the TMKT tag on series rows.
            mainGrid.addColumnAligned("market", "", 21, 0, Align.RIGHT, Align.RIGHT);
            mainGrid.setColumnVisible("market", false);
            mainGrid.setColumnVisible("bid", false);
            mainGrid.setColumnVisible("offer", false);
            mainGrid.setColumnVisible("bid_pct", false);
            mainGrid.setColumnVisible("accval", false);
            mainGrid.setColumnVisible("accvol", false);

            // Rows are found by symbol through indexOfKey, which is how streamed messages reach
            // the right row.
            mainGrid.keyColumn = "stock";
            mainGrid.showRowBorder = true;
            mainGrid.reload();

            // Both grids share the same click, drag, refresh and scroll listeners; recordClick and
            // the others branch on which grid is visible.
            mainGrid.setClickListener(recordClick);
            mainGrid.setDragListener(slideListener);
            mainGrid.setRefreshListener(chartListener);
            mainGrid.setScrollListener(refreshListener);

            // In the %CMPR grid, last, chg and pchg form column page 2 and start hidden; onSliding
            // and the arrows swap them with page 1.
            cmprGrid = new TableView("intzaBBOcmpr", 0, 1, 45, unitHeight * 1.35f, unitWidth, viewHeight + 1, cmprRowCount, rowCount, true, true, toolbarFont);
            cmprGrid.addColumnAligned("selected", "", 3, 0, Align.LEFT, Align.LEFT);
            cmprGrid.addColumnAligned("stock", "Symbol", 30, -1, Align.LEFT, Align.LEFT);

            cmprGrid.addColumnAligned("avgvol5", "AVG Vol5", 23, -1, Align.RIGHT, Align.RIGHT);
            cmprGrid.addColumnAligned("avgvol5_disp", "AVG Vol5", 23, -1, Align.RIGHT, Align.RIGHT);

            cmprGrid.addColumnAligned("tradevol", "TradeVol", 24, -1, Align.RIGHT, Align.RIGHT);
            cmprGrid.addColumnAligned("cmpr", "%CMPR", 19, -1, Align.RIGHT, Align.RIGHT);

            cmprGrid.addColumn("last", "Last", 23, 0, Align.RIGHT);
            cmprGrid.addColumn("chg", "Chg", 23, 0, Align.RIGHT);
            cmprGrid.addColumn("pchg", "%Chg", 23, 0, Align.RIGHT);

            cmprGrid.setColumnVisible("avgvol5_disp", false);
            cmprGrid.setColumnVisible("last", false);
            cmprGrid.setColumnVisible("chg", false);
            cmprGrid.setColumnVisible("pchg", false);
            cmprGrid.keyColumn = "stock";
            cmprGrid.showRowBorder = true;
            cmprGrid.reload();
            cmprGrid.visible = false;

            cmprGrid.setClickListener(recordClick);
            cmprGrid.setRefreshListener(chartListener);
            cmprGrid.setScrollListener(refreshListener);
            cmprGrid.setDragListener(slideListener);

            // Marker area: 18 to 26.9 width units across and 21.1 to 21.9 height units down.
            bounds = new Rect((int) (unitWidth * 18), (int) (unitHeight * 21.1f), (int) (unitWidth * 26.9), (int) (unitHeight * 21.9f));

            // A pending order symbol wins over the last market symbol; blank or whitespace-only
            // pending text falls back to orderFilterMarket.
            if (AppSession.isUserChanged) {
                if (!TextUtils.isEmpty(AppSession.pendingOrderQty.trim())) {
                    setNewStock(AppSession.pendingOrderQty);
                } else {
                    setNewStock(AppSession.orderFilterMarket);
                }
            }
        } catch (Exception e) {
            AppSession.logError("InitView", e);
        }
    }

    /**
     * Keeps a symbol from appearing twice on a favorites page. When the current filter is a
     * favorites page, AppSession removes any slot already holding the code and returns its
     * position, and that grid row is cleared; -1 means it was absent and nothing changes. Called
     * before the symbol is written into the selected slot.
     */
    private void checkExist(String stockCode) {
        try {
            if (isFavoritesPage(AppSession.orderFilterStatus)) {
                int position = AppSession.removeFavoriteIfExists(favoritePage, stockCode);
                if (position > -1) {
                    mainGrid.clearRow(position);
                }
            }
        } catch (Exception e) {
            AppSession.logError("CheckExist", e);
        }
    }

    /**
     * Swipe handler for both grids. A horizontal offset beyond 100 in either direction moves one
     * column page: negative goes back, stopping at 1, positive goes forward, stopping at 2 for
     * %CMPR or 3 otherwise. For example, offset 150 on page 2 moves to page 3, and offset -40 does
     * nothing. Visibility is then recomputed for every paged column, and the whole view is
     * repainted because the markers and arrows change too.
     */
    private void onSliding(int leftMargin, int rightMargin) {
        try {
            AppSession.logDebug("onSliding");
            if (Math.abs(leftMargin) > 100) {
                if (AppSession.orderFilterDate.equals("%CMPR")) {
                    if (leftMargin < 0) {
                        columnPage = columnPage - 1 > 0 ? columnPage - 1 : 1;
                    } else if (leftMargin > 0) {
                        columnPage = Math.min(columnPage + 1, 2);
                    }

                    cmprGrid.setColumnVisible("avgvol5", (columnPage == 1));
                    cmprGrid.setColumnVisible("tradevol", (columnPage == 1));
                    cmprGrid.setColumnVisible("cmpr", (columnPage == 1));

                    cmprGrid.setColumnVisible("last", (columnPage == 2));
                    cmprGrid.setColumnVisible("chg", (columnPage == 2));
                    cmprGrid.setColumnVisible("pchg", (columnPage == 2));

                } else {
                    if (leftMargin < 0) {
                        columnPage = columnPage - 1 > 0 ? columnPage - 1 : 1;
                    } else if (leftMargin > 0) {
                        columnPage = Math.min(columnPage + 1, 3);
                    }

                    // Page 1 keeps the chosen change and price columns, page 2 bid and offer, page
                    // 3 the %Bid bar plus whichever accumulated column volumeMode picks.
                    mainGrid.setColumnVisible("chg", (columnPage == 1) && (AppSession.priceChangeMode.equals("chg")));
                    mainGrid.setColumnVisible("chg_pct", (columnPage == 1) && (AppSession.priceChangeMode.equals("chg_pct")));

                    mainGrid.setColumnVisible("avg", (columnPage == 1) && (priceMode.equals("avg")));
                    mainGrid.setColumnVisible("po", (columnPage == 1) && (priceMode.equals("po")));
                    mainGrid.setColumnVisible("pc", (columnPage == 1) && (priceMode.equals("pc")));

                    mainGrid.setColumnVisible("bid", columnPage == 2);
                    mainGrid.setColumnVisible("offer", columnPage == 2);

                    mainGrid.setColumnVisible("bid_pct", columnPage == 3);
                    mainGrid.setColumnVisible("accval", (columnPage == 3) && (volumeMode.equals("accval")));
                    mainGrid.setColumnVisible("accvol", (columnPage == 3) && (volumeMode.equals("accvol")));
                }

                invalidateView();
            }
        } catch (Exception e) {
            AppSession.logError("", e);
        }
    }

    /**
     * Routes toolbar taps by control name: selection opens the group menu, expand_row flips row
     * expansion of the visible grid, plus and remove edit favorite slots, and prev and next step
     * columnPage with the same limits and visibility rules as onSliding.
     */
    private SelectionListener toolbarListEvent = new SelectionListener() {
        @Override
        public void onSelected(Control button) {
            try {
                switch (button.name) {
                    case "selection": {
                        showListMenu();
                        break;
                    }
                    case "expand_row": {
                        // Only the visible grid is expanded; the icon shows collapse_all while
                        // rows are expanded and expand_all otherwise.
                        if (mainGrid.visible) {
                            expanded = !expanded;
                            if (expanded) {
                                toolbar.getControl("expand_row").setImage(BitmapFactory.decodeResource(AppSession.appResources, R.drawable.collapse_all));
                            } else {
                                toolbar.getControl("expand_row").setImage(BitmapFactory.decodeResource(AppSession.appResources, R.drawable.expand_all));
                            }
                            mainGrid.expandAllRows(expanded);
                            invalidateRect(toolbar.getBounds("expand_row"));
                        } else if (cmprGrid.visible) {
                            expanded = !expanded;
                            if (expanded) {
                                toolbar.getControl("expand_row").setImage(BitmapFactory.decodeResource(AppSession.appResources, R.drawable.collapse_all));
                            } else {
                                toolbar.getControl("expand_row").setImage(BitmapFactory.decodeResource(AppSession.appResources, R.drawable.expand_all));
                            }
                            cmprGrid.expandAllRows(expanded);
                            invalidateRect(toolbar.getBounds("expand_row"));
                        }

                        break;
                    }
                    case "plus": {
                        // Finds the first of the 15 slots with an empty symbol, selects it and
                        // opens the symbol search; stockSelectMode false lets the resulting
                        // onMessage call place the pick into that slot. When every slot is filled
                        // nothing happens.
                        for (int i = 0; i < rowCount; i++) {
                            if (mainGrid.getRow(i).getState("stock").label.equals("")) {
                                mainGrid.selectRow(i);
                                invalidateRect(mainGrid.getBounds());
                                stockSelectMode = false;
                                view.showFindStockDialog("", "");
                                break;
                            }
                        }
                        break;
                    }
                    case "stock": {
                        // Sets stockSelectMode so onMessage ignores the pick from this dialog.
                        stockSelectMode = true;
                        view.showFindStockDialog(button.name, toolbar.getControl("stock").text);
                        break;
                    }
                    case "remove": {
                        // selectedRow -1 means no row is selected, so nothing is removed.
                        if (mainGrid.selectedRow > -1) {
                            clearStockBbo(mainGrid.selectedRow);
                        }
                        break;
                    }
                    case "prev": {
                        // Steps back one column page, never below 1.
                        if (AppSession.orderFilterDate.equals("%CMPR")) {
                            columnPage = columnPage - 1 > 0 ? columnPage - 1 : 1;
                            cmprGrid.setColumnVisible("avgvol5", (columnPage == 1));
                            cmprGrid.setColumnVisible("tradevol", (columnPage == 1));
                            cmprGrid.setColumnVisible("cmpr", (columnPage == 1));

                            cmprGrid.setColumnVisible("last", (columnPage == 2));
                            cmprGrid.setColumnVisible("chg", (columnPage == 2));
                            cmprGrid.setColumnVisible("pchg", (columnPage == 2));
                        } else {
                            columnPage = columnPage - 1 > 0 ? columnPage - 1 : 1;
                            mainGrid.setColumnVisible("chg", (columnPage == 1) && (AppSession.priceChangeMode.equals("chg")));
                            mainGrid.setColumnVisible("chg_pct", (columnPage == 1) && (AppSession.priceChangeMode.equals("chg_pct")));

                            mainGrid.setColumnVisible("avg", (columnPage == 1) && (priceMode.equals("avg")));
                            mainGrid.setColumnVisible("po", (columnPage == 1) && (priceMode.equals("po")));
                            mainGrid.setColumnVisible("pc", (columnPage == 1) && (priceMode.equals("pc")));

                            mainGrid.setColumnVisible("bid", columnPage == 2);
                            mainGrid.setColumnVisible("offer", columnPage == 2);

                            mainGrid.setColumnVisible("bid_pct", columnPage == 3);
                            mainGrid.setColumnVisible("accval", (columnPage == 3) && (volumeMode.equals("accval")));
                            mainGrid.setColumnVisible("accvol", (columnPage == 3) && (volumeMode.equals("accvol")));
                        }

                        invalidateView();
                        break;
                    }
                    case "next": {
                        // Steps forward one page, at most to 2 for %CMPR and 3 otherwise.
                        if (AppSession.orderFilterDate.equals("%CMPR")) {
                            columnPage = Math.min(columnPage + 1, 2);
                            cmprGrid.setColumnVisible("avgvol5", (columnPage == 1));
                            cmprGrid.setColumnVisible("tradevol", (columnPage == 1));
                            cmprGrid.setColumnVisible("cmpr", (columnPage == 1));

                            cmprGrid.setColumnVisible("last", (columnPage == 2));
                            cmprGrid.setColumnVisible("chg", (columnPage == 2));
                            cmprGrid.setColumnVisible("pchg", (columnPage == 2));
                        } else {
                            columnPage = Math.min(columnPage + 1, 3);
                            mainGrid.setColumnVisible("chg", (columnPage == 1) && (AppSession.priceChangeMode.equals("chg")));
                            mainGrid.setColumnVisible("chg_pct", (columnPage == 1) && (AppSession.priceChangeMode.equals("chg_pct")));

                            mainGrid.setColumnVisible("avg", (columnPage == 1) && (priceMode.equals("avg")));
                            mainGrid.setColumnVisible("po", (columnPage == 1) && (priceMode.equals("po")));
                            mainGrid.setColumnVisible("pc", (columnPage == 1) && (priceMode.equals("pc")));

                            mainGrid.setColumnVisible("bid", columnPage == 2);
                            mainGrid.setColumnVisible("offer", columnPage == 2);

                            mainGrid.setColumnVisible("bid_pct", columnPage == 3);
                            mainGrid.setColumnVisible("accval", (columnPage == 3) && (volumeMode.equals("accval")));
                            mainGrid.setColumnVisible("accvol", (columnPage == 3) && (volumeMode.equals("accvol")));
                        }

                        invalidateView();
                        break;
                    }
                }
            } catch (Exception e) {
                AppSession.logError("onButtonClick", e);
            }
        }
    };

    /**
     * Empties favorite slot position on the current page, clears the same grid row and repaints
     * the grid.
     */
    private void clearStockBbo(int position) {
        try {
            AppSession.setFavoriteStock(favoritePage, position, "");
            mainGrid.clearRow(position);
            invalidateRect(mainGrid.getBounds());
        } catch (Exception e) {
            AppSession.logError("ClearStockBBO", e);
        }
    }

    /**
     * Repaints only the given area; postInvalidate may be called from outside the UI thread.
     */
    private void invalidateRect(Rect rect) {
        view.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Scroll listener target: repaints the area of the scrolled table.
     */
    private void onTableRefresh(TableView view) {
        invalidateRect(view.getBounds());
    }

    private void invalidateView() {
        view.postInvalidate();
    }

    /**
     * True only for the five names Favorites-1 to Favorites-5; setFavoritesPage maps the same
     * names to page numbers.
     */
    private boolean isFavoritesPage(String stockFilter) {
        return stockFilter.equals("Favorites-1") || stockFilter.equals("Favorites-2") || stockFilter.equals("Favorites-3")
                || stockFilter.equals("Favorites-4") || stockFilter.equals("Favorites-5");
    }

    /**
     * Starts a new run of the shared dataLoader, which reads the group and filter from AppSession
     * when it runs.
     */
    private void startDataLoad() {
        loadTask = new BackgroundTask();
        loadTask.execute(dataLoader, "");
    }

    /**
     * Shows or hides the splash label and repaints the grid area; the flag also gates handleOrder
     * and handleQuote.
     */
    private void setLoading(boolean isLoading) {
        try {
            loading = isLoading;
            toolbar.getControl("splashBBO").visible = isLoading;
            invalidateRect(mainGrid.getBounds());
        } catch (Exception e) {
            AppSession.logError("SetBBOLoading", e);
        }
    }

    /**
     * Puts a chosen symbol into the selected favorite slot and loads only that symbol. Both fetch
     * codes are reset first, so the Favorite load asks for this one item. A quote with a positive
     * quoteId is tried first; otherwise an Order needs positive orderId and underlyingId. Either
     * way any older copy is removed, the selected row cleared, orderFilterMarket and the slot
     * updated, and a load started. An unknown code only leaves the codes reset; an empty code
     * clears the selected slot.
     */
    private void setNewStock(String stockCode) {
        try {
            if (!stockCode.equals("")) {
                favoriteListCode = "";
                tfexSeriesCode = "";
                Quote quote = AppSession.stockStore.getQuoteBySymbol(stockCode);

                if (quote != null && quote.quoteId > 0) {
                    checkExist(quote.symbol);
                    mainGrid.clearRow(mainGrid.selectedRow);
                    // The quoteId, as text, becomes the quote fetch code.
                    favoriteListCode = Integer.toString(quote.quoteId);
                    AppSession.orderFilterMarket = stockCode;
                    AppSession.setFavoriteStock(favoritePage, mainGrid.selectedRow, quote.symbol);
                    startDataLoad();
                } else {
                    Order order = AppSession.derivStore.getByName(stockCode);
                    if (order != null && order.orderId > 0 && order.underlyingId > 0) {
                        checkExist(order.orderName);
                        mainGrid.clearRow(mainGrid.selectedRow);
                        // The series name is wrapped in single quotes, so ABC becomes 'ABC',
                        // before it reaches getFuturesRaw.
                        tfexSeriesCode = "'" + order.orderName + "'";
                        AppSession.orderFilterMarket = stockCode;
                        AppSession.setFavoriteStock(favoritePage, mainGrid.selectedRow, order.orderName);
                        startDataLoad();
                    }
                }
            } else {
                clearStockBbo(mainGrid.selectedRow);
            }
        } catch (Exception e) {
            AppSession.logError("SetBBONewStock", e);
        }
    }

    /**
     * Switches the panel to a group and filter. It stores both in AppSession, returns to column
     * page 1, updates the selection caption, shows Add and Remove only for Favorite, collapses
     * rows and makes either the %CMPR grid or the main grid visible. It then decides whether the
     * pair has a loader: favorites pages, My Port, %CMPR, the listed ranking filters per group,
     * filters containing Futures and filters starting with a dot start a load; any other pair only
     * changes the display.
     */
    private void setBboPage(String group, String filter) {
        try {
            // An empty group falls back to My Port, and an empty filter there to the current
            // account.
            if (group.equals("")) {
                group = "My Port";
                if (filter.equals("")) {
                    filter = AppSession.currentAccount;
                }
            }

            AppSession.orderFilterDate = group;
            AppSession.orderFilterStatus = filter;
            columnPage = 1;

            // Caption: Favorite shows just the filter, such as Favorites-2; other groups show
            // group : filter, such as SET : Gainer, or only the group when the filter is empty.
            String text = group.equals("Favorite") ? filter : (group + (filter.equals("") ? "" : " : " + filter));
            toolbar.setText("selection", text);
            invalidateRect(toolbar.getBounds("selection"));
            toolbar.getControl("plus").visible = AppSession.orderFilterDate.equals("Favorite");
            toolbar.getControl("remove").visible = AppSession.orderFilterDate.equals("Favorite");

            boolean startLoad = false;
            expanded = false;
            toolbar.getControl("expand_row").setImage(BitmapFactory.decodeResource(AppSession.appResources, R.drawable.expand_all));

            if (AppSession.orderFilterDate.equals("%CMPR")) {
                cmprGrid.visible = true;
                mainGrid.visible = false;
            } else {
                mainGrid.visible = true;
                cmprGrid.visible = false;
            }

            // A favorites page always uses 15 rows. setFavoritesPage runs first so favoritePage
            // names the page being read; getFavListByPage then fills result with the comma-joined
            // quote codes and the series codes, the second used only when
            // AppSession.isExtendedFavorites is set.
            if (isFavoritesPage(filter)) {
                mainGrid.setRowCount(rowCount);
                invalidateRect(mainGrid.getBounds());
                setFavoritesPage(filter);
                tfexSeriesCode = "";
                favoriteListCode = "";
                String[] result = {"", ""};
                AppSession.getFavListByPage(favoritePage, ",", rowCount, result, true);
                favoriteListCode = result[0];
                if (AppSession.isExtendedFavorites) {
                    tfexSeriesCode = result[1];
                }

                startLoad = true;
            } else if (AppSession.orderFilterDate.equals("My Port")) {
                startLoad = true;
            } else if (AppSession.orderFilterDate.equals("SET") && (filter.equals("Most Active Value") ||
                    filter.equals("Most Active Volume") ||
                    filter.equals("Gainer") ||
                    filter.equals("Loser") ||
                    filter.equals("Turnover List") ||
                    filter.equals("Benefit"))) {
                startLoad = true;
            } else {
                // ranking pages are the only ones loaded for MAI and warrant groups
                boolean isRanking = filter.equals("Most Active Value") ||
                        filter.equals("Most Active Volume") ||
                        filter.equals("Gainer") ||
                        filter.equals("Loser");

                if (AppSession.orderFilterDate.equals("MAI") && isRanking) {
                    startLoad = true;
                } else if (AppSession.orderFilterDate.equals("Warrant") && isRanking) {
                    startLoad = true;
                } else if (AppSession.orderFilterDate.equals("DerivativeWarrant") && isRanking) {
                    startLoad = true;
                } else if (AppSession.orderFilterDate.equals("%CMPR")) {
                    startLoad = true;
                } else if (AppSession.orderFilterDate.equals("Futures") && (filter.equals("Most Active Value") ||
                        filter.equals("Most Active Volume") ||
                        filter.equals("Gainer") ||
                        filter.equals("Loser") ||
                        filter.equals("Most Swing") ||
                        filter.equals("Swing"))) {
                    startLoad = true;
                } else if (AppSession.orderFilterDate.equals("Option") && (filter.equals("Most Active Value") ||
                        filter.equals("Most Active Volume") ||
                        filter.equals("Gainer") ||
                        filter.equals("Loser") ||
                        filter.equals("Most Swing") ||
                        filter.equals("Swing") ||
                        filter.equals("All Counters"))) {
                    startLoad = true;
                } else if (filter.contains("Futures")) {
                    // Takes the text from the second character up to the first space as the series
                    // code, so #ABC Futures gives ABC. A filter without a space makes substring
                    // throw, which the catch logs, and no load starts.
                    tfexSeriesCode = filter.substring(1, filter.indexOf(" ")).trim();
                    startLoad = true;
                } else if (filter.startsWith(".")) {
                    startLoad = true;
                }
            }

            if (startLoad) {
                startDataLoad();
            }
        } catch (Exception e) {
            AppSession.logError("SetBBOPage", e);
        }
    }

    /**
     * Maps Favorites-1 to Favorites-5 onto page numbers 1 to 5 and any other name to -1, clearing
     * the grid text before the page is stored so old rows do not show under the new page.
     */
    private void setFavoritesPage(String pageName) {
        try {
            AppSession.logDebug("SetFavCurrentPage");
            int page = -1;

            switch (pageName) {
                case "Favorites-1": {
                    page = 1;
                    break;
                }
                case "Favorites-2": {
                    page = 2;
                    break;
                }
                case "Favorites-3": {
                    page = 3;
                    break;
                }
                case "Favorites-4": {
                    page = 4;
                    break;
                }
                case "Favorites-5": {
                    page = 5;
                    break;
                }
            }

            mainGrid.clearAllText();
            favoritePage = page;
        } catch (Exception e) {
            AppSession.logError("SetFavCurrentPage", e);
        }
    }

    /**
     * Stores a non-empty display flag as the name of the row's stock cell; a negative position or
     * empty flag is ignored.
     */
    private void showDisplayFlag(int position, String flag) {
        try {
            if (position > -1 && !flag.equals("")) {
                mainGrid.getRow(position).getState("stock").setName(flag);
            }
        } catch (Exception e) {
            AppSession.logError("ShowDisplayFlagBBO", e);
        }
    }

    /**
     * Opens the group menu, creating the dialog and its listener on the first call and reusing
     * them afterwards. A pick arrives as group, subgroup and value and is turned into a setBboPage
     * group and filter; each top-level branch also writes an access-log entry.
     */
    private void showListMenu() {
        try {
            if (listMenu == null) {
                listMenu = MyListMenuDialog.newInstance();
                listMenu.setListener(new MyListMenuDialog.MyListMenuListener() {
                    @Override
                    public void onMyListMenuSelected(String group, String subGroup, String value) {
                        switch (group) {
                            case "Favorites": {
                                if (subGroup.equals("Favorites")) {
                                    setBboPage("Favorite", value);
                                    AppSession.saveInternalFunctionAccessLog("List_Favorite", value);
                                }

                                break;
                            }
                            case "My Port": {
                                if (subGroup.equals("My Port")) {
                                    String account = "";
                                    // The account is the text before the first parenthesis, so A1
                                    // (Main) gives A1; a value without both parentheses yields an
                                    // empty account.
                                    if (value.contains("(") && value.contains(")")) {
                                        account = value.substring(0, value.indexOf("(")).trim();
                                    }

                                    AppSession.logDebug("account = " + account);
                                    view.updateCurrentAccount(account);
                                    setBboPage("My Port", account);
                                    AppSession.saveInternalFunctionAccessLog("List_MyPort", "");
                                }

                                break;
                            }
                            case "SET": {
                                switch (subGroup) {
                                    // Both MAI subgroups load as the MAI group.
                                    case "MAI Industry Index":
                                    case "MAI": {
                                        setBboPage("MAI", value);
                                        break;
                                    }
                                    case "SET": {
                                        // %CMPR under SET opens the comparison grid with an empty
                                        // filter.
                                        if (value.equals("%CMPR")) {
                                            setBboPage("%CMPR", "");
                                        } else {
                                            setBboPage("SET", value);
                                        }

                                        break;
                                    }
                                    case "Stock Type":
                                    case "Sector Index": {
                                        setBboPage("SET", value);
                                        break;
                                    }
                                    case "Warrant": {
                                        setBboPage("Warrant", value);
                                        break;
                                    }
                                    case "Derivative Warrant": {
                                        setBboPage("DerivativeWarrant", value);
                                        break;
                                    }
                                }

                                // Logged for every SET pick, including subgroups that match no
                                // branch.
                                AppSession.saveInternalFunctionAccessLog("List_SET", "");
                                break;
                            }
                            case "TFEX": {
                                if (subGroup.equals("Futures")) {
                                    setBboPage("Futures", value);
                                } else if (subGroup.equals("Option")) {
                                    setBboPage("Option", value);
                                }

                                AppSession.saveInternalFunctionAccessLog("List_TFEX", "");
                                break;
                            }
                        }
                    }

                    // The listener type requires these; they return 0 and write nothing.
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                    }
                });
            }

            listMenu.show(AppSession.fragmentManager, "MyListMenuDialog");
        } catch (Exception e) {
            AppSession.logError("ShowMenu", e);
        }
    }

    /**
     * Sets the %Bid bar of a row from bid and offer volume. A value below 0, such as the -1 passed
     * by depth updates, keeps the side already stored on the cell, so one side can change alone;
     * NaN counts as 0. The shares go into minBound and maxBound: bid 300 and offer 100 give a
     * total of 400, so 300 / 4 = 75 and 100 / 4 = 25. A zero total sets both to 0.
     */
    private void updateBarChartBidPct(int pos, double bidVol, double offerVol) {
        try {
            if (bidVol > -1) {
                mainGrid.getRow(pos).getState("bid_pct").rangeA = bidVol;
            } else {
                bidVol = mainGrid.getRow(pos).getState("bid_pct").rangeA;
            }

            if (offerVol > -1) {
                mainGrid.getRow(pos).getState("bid_pct").rangeB = offerVol;
            } else {
                offerVol = mainGrid.getRow(pos).getState("bid_pct").rangeB;
            }

            double bidVolume = Double.isNaN(bidVol) ? 0 : bidVol;
            double offerVolume = Double.isNaN(offerVol) ? 0 : offerVol;
            double total = bidVolume + offerVolume;
            double bidVal = total > 0 ? bidVolume / (total / 100) : 0;
            double offerVal = total > 0 ? offerVolume / (total / 100) : 0;

            mainGrid.getRow(pos).getState("bid_pct").minBound = bidVal;
            mainGrid.getRow(pos).getState("bid_pct").maxBound = offerVal;
        } catch (Exception e) {
            AppSession.logError("UpdateBarChartBidPCT", e);
        }
    }

    /**
     * Writes last price, change, percent change, accumulated value and volume, average price and
     * trend colors for a quote row. A zero last shows the prior close with zero change in the
     * default yellow. Otherwise change is taken against priorClose when that is positive: last
     * 10.50 and prior close 10.00 give 0.50 and 5.00%. Zero or negative totals leave the AccVal
     * and AccVol cells unchanged. If the first block fails, the method returns before touching avg
     * or colors.
     */
    private void updateLastPriceBbo(int pos, double newLast, long accVol, double accVal, Quote quote) {
        double last = 0, change = 0, pctChange = 0;
        int defaultColor = AppSession.ColorPalette.yellowColor;
        int color = defaultColor;
        GridRow row;

        try {
            row = mainGrid.getRow(pos);
            if (newLast == 0) {
                last = quote.priorClose;
            } else {
                last = newLast;
                if (quote.priorClose > 0) {
                    change = last - quote.priorClose;
                    pctChange = ((last - quote.priorClose) / quote.priorClose) * 100;
                    color = TradeHelper.getOptionPriceTrend(last, quote);
                }
            }

            row.getState("last").setLabel(ValueFormatter.formatNumber(last));
            if (accVal > 0) {
                row.getState("accval").setLabel(ValueFormatter.formatMegaCount(accVal, true, 8));
                row.getState("accval").color = defaultColor;
            }

            if (accVol > 0) {
                row.getState("accvol").setLabel(ValueFormatter.formatMegaCount(accVol, true, 8));
                row.getState("accvol").color = defaultColor;
            }

            row.getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(change, true, ""));
            row.getState("chg_pct").setLabel(ValueFormatter.formatSignedWithSuffix(pctChange, true, "%"));
        } catch (Exception e) {
            AppSession.logError("UpdateLastPriceBBO", e);
            return;
        }

        // Average price is value over volume, so 1,050,000 over 100,000 gives 10.50; zero volume
        // leaves it at 0.
        double avgPrice = 0;
        if (accVol > 0) {
            avgPrice = accVal / (double) accVol;
        }

        try {
            row.getState("avg").setLabel(ValueFormatter.formatNumber(avgPrice, 2, ""));
            // The avg color is taken from the same two-decimal text that is shown.
            row.getState("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avgPrice, 2, ""), quote);

            // Symbol, last and both change cells share one trend color.
            row.getState("stock").color = color;
            row.getState("last").color = color;
            row.getState("chg").color = color;
            row.getState("chg_pct").color = color;
        } catch (Exception e) {
            AppSession.logError("UpdateLastPriceBBO", e);
        }
    }

    /**
     * Series version of the last-price writer. Change is taken against prevClose, the caller's
     * previous settlement: last 1,010 against 1,000 gives 10 and 1.00%, and a prevClose of 0 gives
     * 0%. A zero last shows prevClose with zero change in yellow. AccVol uses the kilo formatter
     * with width 7, and the average is accVal over accVol. If the first block fails, the rest is
     * skipped.
     */
    private void updateLastPriceBboTfex(int pos, double newLast, double prevClose, long accVol, double accVal, Order order) {
        double last, change, pctChange;
        int defaultColor = AppSession.ColorPalette.yellowColor;
        int color = defaultColor;
        GridRow row = null;
        double avgPrice = 0;

        try {
            row = mainGrid.getRow(pos);
            if (newLast == 0) {
                last = prevClose;
                change = 0;
                pctChange = 0;
            } else {
                last = newLast;
                change = last - prevClose;
                color = TradeHelper.getPriceTrend(last, order);
                pctChange = prevClose > 0 ? (change / prevClose) * 100 : 0;
            }

            row.getState("last").setLabel(ValueFormatter.formatNumber(last));
            if (accVol > 0) {
                avgPrice = accVal / (double) accVol;
                row.getState("accvol").setLabel(ValueFormatter.formatKiloCount(accVol, true, 7));
                row.getState("accvol").color = defaultColor;
            }
        } catch (Exception e) {
            AppSession.logError("UpdateLastPriceBBOTfex", e);
            return;
        }

        try {
            if (accVal > 0) {
                // Accumulated value is scaled by the contract multiplier and divided by 1000
                // before compact formatting, so multiplier 200 and 5,000 give 1,000; the average
                // above was already computed from the unscaled value.
                accVal = (order.multiplier * accVal) / 1000;
                row.getState("accval").setLabel(ValueFormatter.formatCompact(accVal, ""));
                row.getState("accval").color = defaultColor;
            }

            row.getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(change, true, ""));
            row.getState("chg_pct").setLabel(ValueFormatter.formatSignedWithSuffix(pctChange, true, "%"));

            row.getState("avg").setLabel(ValueFormatter.formatNumber(avgPrice, 2, ""));
            row.getState("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(avgPrice, 2, ""), order);

            row.getState("stock").color = color;
            row.getState("last").color = color;
            row.getState("chg").color = color;
            row.getState("chg_pct").color = color;
        } catch (Exception e) {
            AppSession.logError("UpdateLastPriceBBOTfex", e);
        }
    }

    /**
     * Updates a %CMPR row from a trade. The five-day average is read back from the avgvol5 cell
     * text, so that cell must be filled first: commas and M are dropped and K becomes 000, so
     * 1,200K becomes 1200000. %CMPR is accumulated volume over that average times 100, so 600,000
     * over 1,200,000 gives 50; a zero average gives 0. Last, change and percent change follow the
     * same priorClose rule as quote rows.
     */
    private void updateLastPriceBboCmpr(int pos, double newLast, long accVol, Quote quote) {
        double last, change = 0, pctChange;
        double avgVol5 = 0;
        int color = AppSession.ColorPalette.yellowColor;

        try {
            GridRow row = cmprGrid.getRow(pos);

            avgVol5 = Double.parseDouble(row.getState("avgvol5").label.replace(",", "").replace("M", "").replace("K", "000"));
            double cmpr = avgVol5 > 0 ? (accVol / avgVol5) * 100 : 0;

            if (newLast == 0) {
                last = quote.priorClose;
                pctChange = 0;
            } else {
                last = newLast;
                if (quote.priorClose > 0) {
                    change = last - quote.priorClose;
                    color = TradeHelper.getOptionPriceTrend(last, quote);
                    pctChange = 100 * ((last - quote.priorClose) / quote.priorClose);
                } else {
                    pctChange = 0;
                }
            }

            row.getState("tradevol").setLabel(ValueFormatter.formatKiloCount(accVol, true, 9));
            row.getState("cmpr").setLabel(ValueFormatter.formatNumber(cmpr));

            row.getState("last").setLabel(ValueFormatter.formatNumber(last));
            row.getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(change, true, ""));
            row.getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(pctChange, true, "%"));

            row.getState("stock").color = color;
            // Volume cells stay light gray and %CMPR white whatever the trend.
            row.getState("avgvol5").color = Color.LTGRAY;
            row.getState("tradevol").color = Color.LTGRAY;
            row.getState("cmpr").color = Color.WHITE;

            row.getState("last").color = color;
            row.getState("chg").color = color;
            row.getState("pchg").color = color;
        } catch (Exception e) {
            AppSession.logError("UpdateLastPriceBBOcmpr", e);
        }
    }

    /**
     * Writes a projected price into the column named by type, po or pc; a price of 0 or less
     * leaves the cell unchanged.
     */
    private void updateProjectPrice(int pos, String type, double projPrice, Quote quote) {
        try {
            if (projPrice > 0) {
                GridRow row = mainGrid.getRow(pos);
                row.getState(type).setLabel(ValueFormatter.formatNumber(projPrice, 2, ""));
                row.getState(type).color = TradeHelper.getOptionPriceTrend(projPrice, quote);
            }
        } catch (Exception e) {
            AppSession.logError("UpdateProjectPrice", e);
        }
    }

    /**
     * Fills the %CMPR grid with one row per security_cmpr record, keyed by trimmed symbol. The
     * avgvol5 label is set before updateLastPriceBboCmpr because that method parses it back to
     * compute %CMPR. Records are not cleared afterwards.
     */
    private void updateToControlCmpr() {
        try {
            if (tradeData != null && tradeData.containsRecord("security_cmpr")) {
                cmprGrid.setRowCount(tradeData.getRecord("security_cmpr").getRows().size());
                int index = 0;
                for (ValueIndex nVal : tradeData.getRecord("security_cmpr").getRows()) {
                    Quote quote = AppSession.stockStore.getQuoteById(ValueFormatter.toInt(nVal.lookup("security_number").toString()));
                    cmprGrid.setKeyValue(index, quote.symbol.trim());

                    double lastSalePrice = ValueFormatter.toDouble(nVal.lookup("last_sale_price").toString());
                    long avgVol5 = ValueFormatter.toLong(nVal.lookup("nmrAvgVol5").toString());
                    long accVol = ValueFormatter.toLong(nVal.lookup("accvolume").toString());

                    cmprGrid.getRow(index).getState("stock").setLabel(quote.symbol);
                    cmprGrid.getRow(index).getState("stock").setName(nVal.lookup("display_flag").toString());
                    cmprGrid.getRow(index).getState("avgvol5").setLabel(ValueFormatter.formatKiloCount(avgVol5, true, 7));
                    updateLastPriceBboCmpr(index, lastSalePrice, accVol, quote);

                    index++;
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControlCMPR", e);
        }
    }

    /**
     * Applies the quote rows of a favorites snapshot. Records arrive in server order, so each is
     * placed at its symbol's index in the current favorites list; symbols missing from the list or
     * at index 15 or more are skipped. A kept row gets flag, bid and offer, last and accumulated
     * figures, projected prices and the %Bid bar, and the records are cleared afterwards.
     */
    private void updateToControlFav() {
        try {
            if (favoriteData != null && favoriteData.containsRecord("security_info_stat")) {
                int index;
                for (ValueIndex nVal : favoriteData.getRecord("security_info_stat").getRows()) {
                    int securityNumber = ValueFormatter.toInt(nVal.lookup("security_number").toString());
                    Quote quote = AppSession.stockStore.getQuoteById(securityNumber);
                    index = AppSession.getFavoriteList(favoritePage).indexOf(quote.symbol);

                    if (index > -1 && index < rowCount) {
                        mainGrid.setKeyValue(index, quote.symbol);
                        showDisplayFlag(index, nVal.lookup("display_flag").toString());
                        updateTopPriceBbo(index, "B", nVal.lookup("bid_price1").toString(), ValueFormatter.toLong(nVal.lookup("bid_volume1").toString()), quote);
                        updateTopPriceBbo(index, "S", nVal.lookup("offer_price1").toString(), ValueFormatter.toLong(nVal.lookup("offer_volume1").toString()), quote);
                        updateLastPriceBbo(index, ValueFormatter.toDouble(nVal.lookup("last_sale_price").toString()), ValueFormatter.toLong(nVal.lookup("accvolume").toString()),
                                ValueFormatter.toDouble(nVal.lookup("accvalue").toString()), quote);

                        updateProjectPrice(index, "po", ValueFormatter.toDouble(nVal.lookup("projected_open").toString()), quote);
                        updateProjectPrice(index, "pc", ValueFormatter.toDouble(nVal.lookup("projected_close").toString()), quote);
                        updateBarChartBidPct(index, ValueFormatter.toDouble(nVal.lookup("sumbidvol").toString()),
                                ValueFormatter.toDouble(nVal.lookup("sumoffervol").toString()));
                    }
                }

                favoriteData.clearRecords();
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControlFav", e);
        }
    }

    /**
     * Reloads the page stored in AppSession. running is false while setBboPage rebuilds the state,
     * so handleQuote passes messages only if loading is also set, and it turns true afterwards.
     * For My Port the filter is refreshed to the current account first, so a changed account is
     * picked up.
     */
    @Override
    public void reset() {
        running = false;
        if (AppSession.orderFilterDate.equals("My Port")) {
            AppSession.orderFilterStatus = AppSession.currentAccount;
        }

        AppSession.logDebug("Application.CurrentBBOGroup = " + AppSession.orderFilterDate);
        AppSession.logDebug("Application.CurrentBBOPage = " + AppSession.orderFilterStatus);
        setBboPage(AppSession.orderFilterDate, AppSession.orderFilterStatus);
        AppSession.saveFunctionAccess("MyList");
        running = true;
    }

    /**
     * Paints the visible grid, then the column-page markers when the clip meets bounds, then the
     * toolbar on top. The markers are bars 0.05 units high at 23.4 units down, one per page: two
     * for %CMPR and three otherwise, with the current page in the active color and the rest light
     * gray. The arrow images are refreshed on every draw: back is inactive on page 1, next on the
     * last page.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        try {
            Rect clip = canvas.getClipBounds();
            float top;
            if (AppSession.orderFilterDate.equals("%CMPR")) {
                cmprGrid.draw(canvas, paint);

                if (bounds.intersects(clip.left, clip.top, clip.right, clip.bottom)) {
                    top = unitHeight * 23.4f;
                    paint.setStyle(Style.FILL);
                    paint.setColor(columnPage == 1 ? activeColor : Color.LTGRAY);
                    canvas.drawRect(unitWidth * 21f, top, unitWidth * 22.5f, top + unitHeight * 0.05f, paint);
                    paint.setColor(columnPage == 2 ? activeColor : Color.LTGRAY);
                    canvas.drawRect(unitWidth * 23.5f, top, unitWidth * 25, top + unitHeight * 0.05f, paint);
                }

                toolbar.getControl("prev").setImage(columnPage == 1 ? backInactiveBitmap : backActiveBitmap);
                toolbar.getControl("next").setImage(columnPage == 2 ? nextInactiveBitmap : nextActiveBitmap);
            } else {
                mainGrid.draw(canvas, paint);

                if (bounds.intersects(clip.left, clip.top, clip.right, clip.bottom)) {
                    top = unitHeight * 23.4f;
                    paint.setStyle(Style.FILL);
                    paint.setColor(columnPage == 1 ? activeColor : Color.LTGRAY);
                    canvas.drawRect(unitWidth * 19.5f, top, unitWidth * 21f, top + unitHeight * 0.05f, paint);
                    paint.setColor(columnPage == 2 ? activeColor : Color.LTGRAY);
                    canvas.drawRect(unitWidth * 22f, top, unitWidth * 23.5f, top + unitHeight * 0.05f, paint);
                    paint.setColor(columnPage == 3 ? activeColor : Color.LTGRAY);
                    canvas.drawRect(unitWidth * 24.5f, top, unitWidth * 26, top + unitHeight * 0.05f, paint);
                }

                toolbar.getControl("prev").setImage(columnPage == 1 ? backInactiveBitmap : backActiveBitmap);
                toolbar.getControl("next").setImage(columnPage == 3 ? nextInactiveBitmap : nextActiveBitmap);
            }

            toolbar.draw(canvas, paint);
        } catch (Exception e) {
            AppSession.logError("onDraw", e);
        }
    }

    /**
     * priceMode names the shown price column (avg, po or pc) and volumeMode the shown accumulated
     * column (accval or accvol); header clicks flip them and column paging reads them.
     */
    private String priceMode = "avg", volumeMode = "accval";
    /**
     * Swipes on either grid go to onSliding with the two margins.
     */
    private final DragListener slideListener = this::onSliding;

    private final GridRowListener refreshListener = this::onTableRefresh;

    /**
     * Click handler shared by both grids. On the %CMPR grid a row click selects the row and makes
     * its symbol the market symbol. On the main grid a header click, position -1, swaps a column
     * with its partner: chg and chg_pct, avg to po or pc, po or pc back to avg, accval and accvol.
     * Row clicks select the row and set the market symbol; on favorites pages a click on the
     * symbol cell opens the search dialog instead.
     */
    private final ClickListener recordClick = new ClickListener() {
        @Override
        public void handle(String columnKey, int position, Object value) {
            try {
                if (cmprGrid.visible) {
                    if (position > -1) {
                        cmprGrid.selectRow(position);
                        invalidateRect(cmprGrid.getBounds());
                        if (!cmprGrid.getCell(position, "stock").label.equals("")) {
                            AppSession.orderFilterMarket = cmprGrid.getCell(position, "stock").label;
                        }
                    }
                } else {
                    if (position == -1) {
                        switch (columnKey) {
                            case "chg": {
                                // priceChangeMode lives in AppSession, so the chosen change column
                                // survives page switches and swipes.
                                AppSession.priceChangeMode = "chg_pct";
                                mainGrid.setColumnVisible("chg_pct", true);
                                mainGrid.setColumnVisible("chg", false);
                                break;
                            }
                            case "chg_pct": {
                                AppSession.priceChangeMode = "chg";
                                mainGrid.setColumnVisible("chg", true);
                                mainGrid.setColumnVisible("chg_pct", false);
                                break;
                            }
                            case "avg": {
                                mainGrid.setColumnVisible("avg", false);
                                // From avg, session flags M, R and C switch to pc; any other flag
                                // switches to po.
                                if (AppSession.lastErrorMessage.equals("M") || AppSession.lastErrorMessage.equals("R")
                                        || AppSession.lastErrorMessage.equals("C")) {
                                    priceMode = "pc";
                                    mainGrid.setColumnVisible("pc", true);
                                    mainGrid.setColumnVisible("po", false);
                                } else {
                                    priceMode = "po";
                                    mainGrid.setColumnVisible("po", true);
                                    mainGrid.setColumnVisible("pc", false);
                                }

                                break;
                            }
                            case "po": {
                                priceMode = "avg";
                                mainGrid.setColumnVisible("avg", true);
                                mainGrid.setColumnVisible("po", false);
                                break;
                            }
                            case "pc": {
                                priceMode = "avg";
                                mainGrid.setColumnVisible("pc", false);
                                mainGrid.setColumnVisible("avg", true);
                                break;
                            }
                            case "accval": {
                                volumeMode = "accvol";
                                mainGrid.setColumnVisible("accval", false);
                                mainGrid.setColumnVisible("accvol", true);
                                break;
                            }
                            case "accvol": {
                                volumeMode = "accval";
                                mainGrid.setColumnVisible("accvol", false);
                                mainGrid.setColumnVisible("accval", true);
                                break;
                            }
                        }

                        invalidateRect(mainGrid.getBounds());
                    } else if (isFavoritesPage(AppSession.orderFilterStatus)) {
                        mainGrid.selectRow(position);
                        invalidateRect(mainGrid.getBounds());
                        if (columnKey.equals("stock")) {
                            // stockSelectMode false lets the dialog's pick reach setNewStock for
                            // the selected slot; the current symbol prefills the search.
                            stockSelectMode = false;
                            view.showFindStockDialog("", value.toString());
                        } else {
                            // Empty slots leave the market symbol unchanged.
                            if (!mainGrid.getCell(position, "stock").label.equals("")) {
                                AppSession.orderFilterMarket = mainGrid.getCell(position, "stock").label;
                            }
                        }
                    } else {
                        mainGrid.selectRow(position);
                        invalidateRect(mainGrid.getBounds());
                        if (!mainGrid.getCell(position, "stock").label.equals("")) {
                            AppSession.orderFilterMarket = mainGrid.getCell(position, "stock").label;
                        }
                    }
                }
            } catch (Exception e) {
                AppSession.logError("onRecordClick", e);
            }
        }
    };

    /**
     * Refresh listener: repaints only the area of the updated chart or table.
     */
    private final ChartListener chartListener = new ChartListener() {
        @Override
        public void onViewUpdated(ChartView chart) {
            invalidateRect(chart.bounds);
        }

        @Override
        public void onItemClicked(TableView table) {
            invalidateRect(table.getBounds());
        }
    };

    /**
     * Tears the panel down: saves favorites, releases the three datasets, destroys both grids and
     * the toolbar, drops the codes and the view, and hides the shared stock list. running is
     * cleared first so handleQuote ignores messages unless loading is still set. Only initView
     * builds these fields and only the constructor calls it, so the panel cannot be used after
     * this call.
     */
    @Override
    public void clear() {
        try {
            running = false;
            AppSession.saveFavoritesToFile();

            if (tradeData != null) {
                tradeData.release();
                tradeData = null;
            }

            if (favoriteData != null) {
                favoriteData.release();
                favoriteData = null;
            }

            if (tfexData != null) {
                tfexData.release();
                tfexData = null;
            }

            if (mainGrid != null) {
                mainGrid.destroy();
                mainGrid = null;
            }

            if (cmprGrid != null) {
                cmprGrid.destroy();
                cmprGrid = null;
            }

            if (toolbar != null) {
                toolbar.dispose();
                toolbar = null;
            }

            favoriteListCode = null;
            tfexSeriesCode = null;
            bounds = null;

            loadTask = null;
            view = null;
            AppSession.stockListView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            AppSession.logError("OnExit.", e);
        }
    }

    /**
     * Set true by the stock toolbar case and false by the plus button and symbol-cell clicks;
     * while true, onMessage ignores picks.
     */
    private boolean stockSelectMode = false;

    /**
     * A pick with action 1 becomes the symbol of the selected slot unless stockSelectMode is set;
     * other actions are ignored.
     */
    @Override
    public void onMessage(String filterName, int action, String filterStatus) {
        if (action == 1 && !stockSelectMode) {
            setNewStock(filterStatus);
        }
    }

    /**
     * Applies streamed series messages to the main grid. TP carries five depth levels: level 1
     * goes to updateTopPriceBboTfex with the message side, and their sum refreshes the bar on side
     * L as bid or S as offer while the other side keeps its stored value. LS updates last price
     * and accumulated figures against the previous settlement. A series not in the grid is
     * ignored, and the grid repaints only when the row is on screen.
     */
    @Override
    public void handleOrder(Message value, Order orderInfo) {
        try {
            int position;

            // Messages that arrive during a load are dropped, not queued.
            if (loading) {
                return;
            }

            if (value.getCode().equals("TP")) {
                TopPriceUpdate msg = (TopPriceUpdate) value;
                position = mainGrid.indexOfKey(orderInfo.orderName);
                if (position > -1) {
                    updateTopPriceBboTfex(position, msg.side.trim(), String.valueOf(msg.price1), msg.volume1, orderInfo);
                    double totalVolume = msg.volume1 + msg.volume2 + msg.volume3 + msg.volume4 + msg.volume5;
                    if (msg.side.trim().equals("L")) {
                        updateBarChartBidPct(position, totalVolume, -1);
                    } else if (msg.side.trim().equals("S")) {
                        updateBarChartBidPct(position, -1, totalVolume);
                    }

                    if (mainGrid.isRowVisible(position)) {
                        invalidateRect(mainGrid.getBounds());
                    }
                }
            } else if (value.getCode().equals("LS")) {
                LastSaleMessage msg = (LastSaleMessage) value;
                position = mainGrid.indexOfKey(orderInfo.orderName);
                if (position > -1) {
                    updateLastPriceBboTfex(position, msg.price, orderInfo.prevSettlePrice, msg.accVolume, msg.accValue, orderInfo);
                    if (mainGrid.isRowVisible(position)) {
                        invalidateRect(mainGrid.getBounds());
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveMessageTFEX[" + value.getCode() + "." + orderInfo.orderName + "]", e);
        }
    }

    /**
     * Applies streamed quote messages while the panel is running or loading. PO updates the
     * projected column chosen by the session flag, L+ a deal's last price and accumulated figures
     * in whichever grid is shown, TP one side of the best price and the bar, and SC resets
     * price-column visibility from the session flag. Grid volumes are lot counts times lotSize, so
     * 5 lots of 100 give 500.
     */
    @Override
    public void handleQuote(Message value, Quote stockInfo) {
        try {
            if (running || loading) {
                int position;
                switch (value.getCode()) {
                    case "PO": {
                        if (!AppSession.orderFilterDate.equals("%CMPR")) {
                            ProjectedPriceMessage msg = (ProjectedPriceMessage) value;
                            position = mainGrid.indexOfKey(stockInfo.symbol);
                            if (position > -1) {
                                // Flag P sends the projected price to po, anything else to pc.
                                updateProjectPrice(position, AppSession.lastErrorMessage.equals("P") ? "po" : "pc", msg.price, stockInfo);

                                if (mainGrid.isRowVisible(position)) {
                                    invalidateRect(mainGrid.getBounds());
                                }
                            }
                        }

                        break;
                    }
                    case "L+": {
                        DealMessage msg = (DealMessage) value;
                        if (AppSession.orderFilterDate.equals("%CMPR")) {
                            position = cmprGrid.indexOfKey(stockInfo.symbol);
                            if (position > -1) {
                                // The accumulated volume is converted from lots to units before
                                // %CMPR compares it with the five-day average.
                                updateLastPriceBboCmpr(position, msg.price, stockInfo.lotSize * msg.getAccVolume(), stockInfo);
                                if (cmprGrid.isRowVisible(position)) {
                                    invalidateRect(cmprGrid.getBounds());
                                }
                            }
                        } else {
                            position = mainGrid.indexOfKey(stockInfo.symbol);
                            if (position > -1) {
                                updateLastPriceBbo(position, msg.price, stockInfo.lotSize * msg.getAccVolume(), msg.accValue, stockInfo);

                                if (mainGrid.isRowVisible(position)) {
                                    invalidateRect(mainGrid.getBounds());
                                }
                            }
                        }

                        break;
                    }
                    case "TP": {
                        if (!AppSession.orderFilterDate.equals("%CMPR")) {
                            DepthUpdate msg = (DepthUpdate) value;
                            position = mainGrid.indexOfKey(stockInfo.symbol);
                            if (position > -1) {
                                updateTopPriceBbo(position, msg.side.trim(), msg.price1, stockInfo.lotSize * msg.volume1, stockInfo);
                                // The five levels are summed in lots and scaled once: 10, 20 and
                                // 30 lots with lotSize 100 give 6,000.
                                double totalVolume = (msg.volume1 + msg.volume2 + msg.volume3 + msg.volume4 + msg.volume5) * stockInfo.lotSize;

                                // Side B refreshes the bid share and S the offer share; the other
                                // side keeps its stored volume.
                                if (msg.side.trim().equals("B")) {
                                    updateBarChartBidPct(position, totalVolume, -1);
                                } else if (msg.side.trim().equals("S")) {
                                    updateBarChartBidPct(position, -1, totalVolume);
                                }
                                if (mainGrid.isRowVisible(position)) {
                                    invalidateRect(mainGrid.getBounds());
                                }
                            }
                        }

                        break;
                    }
                    case "SC": {
                        // Only visibility changes here; priceMode keeps its value.
                        if (AppSession.lastErrorMessage.equals("P")) {
                            mainGrid.setColumnVisible("po", true);
                            mainGrid.setColumnVisible("pc", false);
                            mainGrid.setColumnVisible("avg", false);
                        } else if (AppSession.lastErrorMessage.equals("M")) {
                            mainGrid.setColumnVisible("pc", true);
                            mainGrid.setColumnVisible("po", false);
                            mainGrid.setColumnVisible("avg", false);
                        } else {
                            mainGrid.setColumnVisible("avg", true);
                            mainGrid.setColumnVisible("pc", false);
                            mainGrid.setColumnVisible("po", true);
                        }

                        invalidateRect(mainGrid.getBounds());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveMessage[" + value.getCode() + "." + stockInfo.symbol + "]", e);
        }
    }

    /**
     * Passes each touch to the toolbar and then to the grid that is shown; the hidden grid gets
     * none.
     */
    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            toolbar.onTouch(event);
            if (AppSession.orderFilterDate.equals("%CMPR")) {
                cmprGrid.onTouchEvent(event);
            } else {
                mainGrid.onTouchEvent(event);
            }
        } catch (Exception e) {
            AppSession.logError("onTouch", e);
        }
    }

    /**
     * One loader instance is reused for every load; the data it fills lives in the panel fields.
     */
    private final BboLoadTask dataLoader = new BboLoadTask();

    /**
     * Created on the first showListMenu call and kept for later ones.
     */
    MyListMenuDialog listMenu = null;

    /**
     * Loads the snapshot for the stored group and filter. doInBackground fetches the server text
     * and parses it into tradeData, or into favoriteData and tfexData for Favorite; onResult then
     * hands the data to the matching grid writer. Loading is switched on at the start and off at
     * the very end of onResult, even if a writer throws.
     */
    private class BboLoadTask implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... values) {
            // Shows the splash and makes handleOrder drop messages before any fetch begins.
            BboPanel.this.setLoading(true);
            try {
                switch (AppSession.orderFilterDate) {
                    case "%CMPR": {
                        // Asks for the top 40, matching the 40-row %CMPR grid.
                        String message = AppSession.serverApi.getCmprList(40);
                        // The dataset is created once and reused, with old records cleared before
                        // each parse; an empty reply leaves it empty.
                        if (tradeData == null) {
                            tradeData = new DataSet();
                        } else {
                            tradeData.clearRecords();
                        }

                        if (!message.equals("")) {
                            DataSetParser.parseDataSet(message, tradeData);
                        }

                        return true;
                    }
                    case "SET": {
                        String message;
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value": {
                                // The top-list calls differ only in list kind and market letter: S
                                // here, M for MAI, W for Warrant and V for DerivativeWarrant.
                                message = AppSession.serverApi.getTopList("MA", "M", "S", 40);
                                break;
                            }
                            case "Most Active Volume": {
                                message = AppSession.serverApi.getTopList("MV", "M", "S", 40);
                                break;
                            }
                            case "Gainer": {
                                message = AppSession.serverApi.getTopList("GN", "M", "S", 40);
                                break;
                            }
                            case "Loser": {
                                message = AppSession.serverApi.getTopList("LN", "M", "S", 40);
                                break;
                            }
                            case "Turnover List": {
                                message = AppSession.serverApi.getTurnoverList();
                                break;
                            }
                            case "Benefit": {
                                message = AppSession.serverApi.getBenefitList();
                                break;
                            }
                            default: {
                                // Any other filter is looked up as a settings position; an id of 0
                                // or less sends no request and leaves an empty dataset.
                                int indexId = AppSession.settingsStore.getPosition(AppSession.orderFilterStatus).id;
                                if (indexId > 0) {
                                    message = AppSession.serverApi.getSectorStats(indexId);
                                } else {
                                    message = "";
                                }

                                break;
                            }
                        }

                        if (tradeData == null) {
                            tradeData = new DataSet();
                        } else {
                            tradeData.clearRecords();
                        }

                        if (!message.equals("")) {
                            DataSetParser.parseDataSet(message, tradeData);
                        }

                        return true;
                    }
                    case "MAI": {
                        String message;
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value": {
                                message = AppSession.serverApi.getTopList("MA", "M", "M", 40);
                                break;
                            }
                            case "Most Active Volume": {
                                message = AppSession.serverApi.getTopList("MV", "M", "M", 40);
                                break;
                            }
                            case "Gainer": {
                                message = AppSession.serverApi.getTopList("GN", "M", "M", 40);
                                break;
                            }
                            case "Loser": {
                                message = AppSession.serverApi.getTopList("LN", "M", "M", 40);
                                break;
                            }
                            default: {
                                int indexId = AppSession.settingsStore.getPosition(AppSession.orderFilterStatus).id;
                                if (indexId > 0) {
                                    message = AppSession.serverApi.getSectorStats(indexId);
                                } else {
                                    message = "";
                                }

                                break;
                            }
                        }

                        if (tradeData == null) {
                            tradeData = new DataSet();
                        } else {
                            tradeData.clearRecords();
                        }

                        if (!message.equals("")) {
                            DataSetParser.parseDataSet(message, tradeData);
                        }

                        return true;
                    }
                    case "Warrant": {
                        String message;
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value": {
                                message = AppSession.serverApi.getTopList("MA", "M", "W", 40);
                                break;
                            }
                            case "Most Active Volume": {
                                message = AppSession.serverApi.getTopList("MV", "M", "W", 40);
                                break;
                            }
                            case "Gainer": {
                                message = AppSession.serverApi.getTopList("GN", "M", "W", 40);
                                break;
                            }
                            case "Loser": {
                                message = AppSession.serverApi.getTopList("LN", "M", "W", 40);
                                break;
                            }
                            // Unlisted Warrant filters load nothing but still return true, so
                            // onResult runs updateTradeStats on an empty dataset and the grid is
                            // cleared.
                            default: {
                                message = "";
                                break;
                            }
                        }

                        if (tradeData == null) {
                            tradeData = new DataSet();
                        } else {
                            tradeData.clearRecords();
                        }

                        if (!message.equals("")) {
                            DataSetParser.parseDataSet(message, tradeData);
                        }

                        return true;
                    }
                    case "DerivativeWarrant": {
                        String message;
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value": {
                                message = AppSession.serverApi.getTopList("MA", "M", "V", 40);
                                break;
                            }
                            case "Most Active Volume": {
                                message = AppSession.serverApi.getTopList("MV", "M", "V", 40);
                                break;
                            }
                            case "Gainer": {
                                message = AppSession.serverApi.getTopList("GN", "M", "V", 40);
                                break;

                            }
                            case "Loser": {
                                message = AppSession.serverApi.getTopList("LN", "M", "V", 40);
                                break;
                            }
                            default: {
                                message = "";
                                break;
                            }
                        }

                        if (tradeData == null) {
                            tradeData = new DataSet();
                        } else {
                            tradeData.clearRecords();
                        }

                        if (!message.equals("")) {
                            DataSetParser.parseDataSet(message, tradeData);
                        }

                        return true;
                    }
                    case "Futures": {
                        String message;
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value": {
                                // Futures calls pass true and Option calls pass false as the
                                // second argument.
                                message = AppSession.secondFactorState.getRankingList("MA", true);
                                break;
                            }
                            case "Most Active Volume": {
                                message = AppSession.secondFactorState.getRankingList("MV", true);
                                break;
                            }
                            case "Gainer": {
                                message = AppSession.secondFactorState.getRankingList("GN", true);
                                break;
                            }
                            case "Loser": {
                                message = AppSession.secondFactorState.getRankingList("LN", true);
                                break;
                            }
                            case "Most Swing": {
                                message = AppSession.secondFactorState.getRankingList("SW", true);
                                break;
                            }
                            default: {
                                // Other Futures filters treat tfexSeriesCode as a series name and
                                // load the FU series under that order's id.
                                Order order = AppSession.derivStore.getByName(tfexSeriesCode);
                                if (order != null && order.orderId > 0) {
                                    message = AppSession.secondFactorState.getSeriesByUnderlying(order.orderId, "FU");
                                } else {
                                    message = "";
                                }

                                break;
                            }
                        }

                        if (tradeData == null) {
                            tradeData = new DataSet();
                        } else {
                            tradeData.clearRecords();
                        }

                        if (!message.equals("")) {
                            DataSetParser.parseDataSet(message, tradeData);
                        }

                        return true;
                    }
                    case "Option": {
                        String message;
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value": {
                                message = AppSession.secondFactorState.getRankingList("MA", false);
                                break;
                            }
                            case "Most Active Volume": {
                                message = AppSession.secondFactorState.getRankingList("MV", false);
                                break;
                            }
                            case "Gainer": {
                                message = AppSession.secondFactorState.getRankingList("GN", false);
                                break;
                            }
                            case "Loser": {
                                message = AppSession.secondFactorState.getRankingList("LN", false);
                                break;
                            }
                            case "Most Swing":
                            case "Swing":
                                message = AppSession.secondFactorState.getRankingList("SW", false);
                                break;
                            case "All Counters":
                                message = AppSession.secondFactorState.getSeriesByUnderlying(0, "OPT");
                                break;
                            default:
                                // An unlisted Option filter returns false, so onResult skips the
                                // grid update.
                                return false;
                        }

                        if (tradeData == null) {
                            tradeData = new DataSet();
                        }

                        tradeData.clearRecords();
                        if (!message.equals("")) {
                            DataSetParser.parseDataSet(message, tradeData);
                        }

                        return true;
                    }
                    case "Favorite": {
                        String message;
                        if (tfexData == null) {
                            tfexData = new DataSet();
                        } else {
                            tfexData.clearRecords();
                        }

                        if (favoriteData == null) {
                            favoriteData = new DataSet();
                        } else {
                            favoriteData.clearRecords();
                        }

                        // Series and quote favorites are fetched separately, each only when its
                        // code string is non-empty.
                        if (!tfexSeriesCode.equals("")) {
                            message = AppSession.secondFactorState.getFuturesRaw(tfexSeriesCode);
                            if (!message.equals("")) {
                                DataSetParser.parseDataSet(message, tfexData);
                            }
                        }

                        if (!favoriteListCode.equals("")) {
                            message = AppSession.serverApi.getFavoriteStats(favoriteListCode);
                            if (!message.equals("")) {
                                DataSetParser.parseDataSet(message, favoriteData);
                            }
                        }

                        return true;
                    }
                    case "My Port": {
                        String message;
                        // Entry accounts load a portfolio from serverApi and other accounts one
                        // from secondFactorState; onResult picks the matching writer on the same
                        // flag.
                        if (AppSession.isEntryAccount) {
                            message = AppSession.serverApi.getPortfolio(AppSession.currentAccount);
                        } else {
                            message = AppSession.secondFactorState.getPortfolioPrice(AppSession.currentAccount);
                        }

                        if (tradeData == null) {
                            tradeData = new DataSet();
                        } else {
                            tradeData.clearRecords();
                        }

                        if (!message.equals("")) {
                            DataSetParser.parseDataSet(message, tradeData);
                        }

                        return true;
                    }
                }
            } catch (Exception e) {
                AppSession.logError("doWork", e);
            }

            // Reached after an exception or for a group with no branch; onResult then skips the
            // grid update.
            return false;
        }

        /**
         * Runs the grid writer for the group when the load succeeded, repaints the whole view
         * either way, and then clears the loading state.
         */
        @Override
        public void onResult(Boolean value) {
            try {
                if (Boolean.parseBoolean(value.toString())) {
                    switch (AppSession.orderFilterDate) {
                        case "Favorite": {
                            if (!favoriteListCode.equals("")) {
                                updateToControlFav();
                            }

                            if (!tfexSeriesCode.equals("")) {
                                updateFavoritesTfex();
                            }

                            break;
                        }
                        case "SET":
                        case "MAI":
                        case "Warrant":
                        case "DerivativeWarrant": {
                            updateTradeStats();
                            break;
                        }
                        case "Futures":
                        case "Option": {
                            updateTfexTable(tradeData);
                            break;
                        }
                        case "%CMPR": {
                            updateToControlCmpr();
                            break;
                        }
                        case "My Port": {
                            if (AppSession.isEntryAccount) {
                                updateTradeStats();
                            } else {
                                updateTfexTable(tradeData);
                            }

                            break;
                        }
                    }
                }

                invalidateView();
            } catch (Exception e) {
                AppSession.logError("doWorkCompleted", e);
            }

            // Outside the try, so the splash always hides and handleOrder resumes even when a
            // writer throws.
            BboPanel.this.setLoading(false);
        }
    }
}
