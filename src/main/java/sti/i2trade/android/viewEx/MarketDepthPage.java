/*
 * Drives a four-tab market summary (in-play price ladder, trades by price, trades by time, odd-lot
 * depth and trades) for an equity quote (stockInfo) or a derivative order (seriesInfo), chosen by
 * isEquity. Tab taps and symbol changes go through setPage or a set...Stock method. That method
 * picks the instrument and starts a loader whose doInBackground parses a server response into the
 * shared pageData and whose onResult rebuilds the grid and price card, then clears pageData and
 * the loading flag. handleQuote and handleOrder patch the shown page from live messages, only
 * between reset and clear and outside a load.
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

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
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
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.OddLotMessage;
import app.message.TopPriceUpdate;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements the ChartListener callbacks. All state lives in instance fields touched both by those
 * callbacks and by loader results. Every public callback catches and logs its own exceptions
 * except onMessage and reset.
 */
public class MarketDepthPage implements ChartListener{

    /**
     * Dark background strip behind the title row. It is only drawn; onTouch never forwards events
     * to it.
     */
    private ControlPanel menuBar;

    /**
     * Holds the summary icon and its Summary label. onTouch does not forward events here, so these
     * controls only draw.
     */
    private ControlPanel summaryButton;
    /**
     * Holds the Loading splash plus the Sale by Time page label, time picker and Clear button.
     * setPage shows the last four only on the by-time tab, and their clicks go to clickListener.
     */
    private ControlPanel headerPanel = null;
    /**
     * Holds the single search field named stock. The set...Stock methods write the chosen symbol
     * into it, and tapping it opens the find-stock dialog through clickListener.
     */
    private ControlPanel symbolPanel = null;

    /**
     * Four tab buttons whose control names (inplay, byprice, bytime, oddlot) are switched on in
     * clickListener and recoloured in setPage, so the names must match in all three places.
     */
    private ControlPanel tabPanel = null;
    /**
     * One grid per tab, except Odd Lot which uses both oddLotGrid and oddLotTradesGrid. setPage
     * toggles their visible flags, and draw picks which to paint from currentPage.
     */
    private TableView stockInPlayGrid = null;
    private TableView salePriceGrid = null;
    private TableView saleTimeGrid = null;
    private TableView oddLotGrid = null;
    private TableView oddLotTradesGrid = null;
    /**
     * Shared price card (name, last, change, percent change, average) rewritten by whichever tab
     * is shown. The set...Stock methods call resetText on it before each reload.
     */
    private ChartView priceCard = null;

    /**
     * These strings are the page identifiers compared with equals throughout. They are also the
     * value saved in AppSession.orderFilterPrice, so reset can reopen the last tab by name.
     */
    private final String pageStockInPlay = "Stock In Play";
    private final String pageSaleByPrice = "Sale by Price";
    private final String pageSaleByTime = "Sale by Time";
    private final String pageViewOddLot = "View OddLot";

    /**
     * Layout sizes from the constructor. unit scales vertical positions and width scales
     * horizontal ones in the search field bounds. height is also the base for the symbol text
     * size.
     */
    private final float height;
    private final float unit;
    private final float width;

    /**
     * Edge prices of the loaded in-play ladder, taken from its price list; the drag handler pages
     * the ladder from them. Zero means no list was loaded, and the drag handler then sends no
     * request.
     */
    private double lowerPriceLimit = 0;
    private double upperPriceLimit = 0;
    /**
     * Single DataSet reused by every loader: doInBackground creates or clears it and parses into
     * it, and onResult reads it and clears it again. The update methods therefore only see the
     * records of the latest response.
     */
    private DataSet pageData = null;

    /**
     * Buy deal total shown in the totals row. It is set from buy_deals when the ladder loads, then
     * raised by the count of each live buy deal.
     */
    private int buyDealCount = 0;

    /**
     * Sell-side counterpart of buyDealCount, fed from sell_deals and live sell deals.
     */
    private int sellDealCount = 0;

    /**
     * Equity quote for the shown symbol; on the Odd Lot tab it is the symbol's _ODD quote.
     * handleQuote compares its quoteId with incoming quotes, and the by-price, by-time and odd-lot
     * loaders read quoteId when they run.
     */
    private QuoteBook.Quote stockInfo = null;

    /**
     * Derivative order for the shown symbol. Its decimals, floor, ceiling and prevSettlePrice
     * drive formatting, ladder filtering and change values on the Tfex paths.
     */
    private OrderBook.Order seriesInfo = null;

    /**
     * Symbol text currently shown. The set...Stock methods compare against it to skip redundant
     * reloads, and handleOrder matches incoming orderName against it.
     */
    private String currentSymbol = "";
    /**
     * Chooses between the equity paths (stockInfo, formatNumber without decimals) and the Tfex
     * paths (seriesInfo and its decimals). The choice applies in the reload calls, the drag
     * handler and price-key formatting.
     */
    private boolean isEquity = true;
    /**
     * True only between reset and clear; handleQuote and handleOrder return immediately while it
     * is false.
     */
    private boolean active = false;
    /**
     * Last known bid and ask prices for levels one to five on the Tfex ladder.
     * updateTopPriceLevels compares new prices with them to find which row's volume must be
     * blanked, then stores the new ones.
     */
    private double bidPrice1 = 0, bidPrice2 = 0, bidPrice3 = 0, bidPrice4 = 0, bidPrice5 = 0;
    private double askPrice1 = 0,askPrice2 = 0,askPrice3 = 0, askPrice4 = 0, askPrice5 =0;

    /**
     * Empty until the first setPage, so before reset runs draw paints no grid and onMessage
     * matches no page.
     */
    private String currentPage = "";

    /**
     * Host view. Every redraw goes through its postInvalidate, which Android allows to be called
     * from any thread.
     */
    private final MainViewEx view;

    /**
     * Builds the controls but loads no data; the first request is sent when reset calls setPage.
     */
    public MarketDepthPage(MainViewEx view, float scaledDensity, float unit, float height, float width){
        this.view = view;
        this.unit = unit;
        this.height = height;
        this.width = width;
        initView();
    }

    /**
     * Switches the visible tab and reloads its data for currentSymbol with force set, so returning
     * to a tab always refetches even when the symbol is unchanged.
     */
    private void setPage(final String page){
        try{
            this.currentPage = page;
            // Saved so that a later reset returns to this tab.
            AppSession.orderFilterPrice = page;
            // Everything is hidden first; each branch then shows only its own grid or grids.
            stockInPlayGrid.visible = false;
            salePriceGrid.visible = false;
            saleTimeGrid.visible = false;
            oddLotGrid.visible = false;
            oddLotTradesGrid.visible = false;
            // The active tab's text turns green and the others light gray.
            tabPanel.getControl("inplay").textColor = currentPage.equals(pageStockInPlay) ? Color.GREEN : Color.LTGRAY;
            tabPanel.getControl("byprice").textColor = currentPage.equals(pageSaleByPrice) ? Color.GREEN : Color.LTGRAY;
            tabPanel.getControl("bytime").textColor = currentPage.equals(pageSaleByTime) ? Color.GREEN : Color.LTGRAY;
            tabPanel.getControl("oddlot").textColor = currentPage.equals(pageViewOddLot) ? Color.GREEN : Color.LTGRAY;
            if(page.equals(pageStockInPlay)){
                stockInPlayGrid.visible = true;
                // Paging and time controls belong to Sale by Time only, so every other branch
                // hides them.
                headerPanel.getControl("@page").visible=false;
                headerPanel.getControl("@time").visible=false;
                headerPanel.getControl("time").visible=false;
                headerPanel.getControl("clear").visible=false;

                setStockInPlayStock(currentSymbol, true);
            }else if(page.equals(pageSaleByPrice)){
                salePriceGrid.visible = true;
                headerPanel.getControl("@page").visible=false;
                headerPanel.getControl("@time").visible=false;
                headerPanel.getControl("time").visible=false;
                headerPanel.getControl("clear").visible=false;

                setSaleByPriceStock(currentSymbol, true);
            }else if(page.equals(pageSaleByTime)){
                // The by-time tab shows the page label, the time picker and Clear, which drive
                // pageNumber and timeFilter.
                headerPanel.getControl("@page").visible=true;
                headerPanel.getControl("@time").visible=true;
                headerPanel.getControl("time").visible=true;
                headerPanel.getControl("clear").visible=true;

                saleTimeGrid.visible = true;
                setSaleByTimeStock(currentSymbol, 0, 0,true);
            }else if(page.equals(pageViewOddLot)){
                oddLotGrid.visible = true;
                headerPanel.getControl("@page").visible=false;
                headerPanel.getControl("@time").visible=false;
                headerPanel.getControl("time").visible=false;
                headerPanel.getControl("clear").visible=false;

                // Odd Lot is the only tab with two grids: five-level depth above and the recent
                // trades list below.
                oddLotTradesGrid.visible = true;
                setOddLotStock(currentSymbol, true);
            }
            // Whole-view redraw, because tabs, header controls and the grid area all change
            // together.
            invalidateView();
        }catch(Exception ex){
            AppSession.logError("SetPage", ex);
        }
    }

    private void initView(){
        try{

            Bitmap barMenu = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.menu_summary);

            menuBar = new ControlPanel(width, height);
            menuBar.addButton(7, "bar", "", 0, 0, 45, unit * 1.6f, AppSession.appResources.getColor(R.color.dark_background),0, 0);

            summaryButton = new ControlPanel(width, height);
            summaryButton.addIconButton(9, "img", barMenu, "", 1, unit * 0.3f, 3, unit, 0, 0, true);

            summaryButton.getControl("img").fillColor =0;

            summaryButton.addButton(2, "menu", "Summary", 5, unit * 0.3f, 5, unit, 0, Color.LTGRAY, 0);

            priceCard =new ChartView("intzaPrice", unit, width, height, 0, 1.7f, 45, 4.3f);
            priceCard.addLabel("stockName", "", 0, 1.5f, 1.0f, 25, Color.LTGRAY, -10, false, Paint.Align.LEFT);
            priceCard.addLabel("last", "", 19, 3.1f, 1.0f, 9, Color.YELLOW, 10, false, Paint.Align.RIGHT);
            priceCard.addLabel("chg", "", 31, 2.35f, 1.0f, 7, Color.YELLOW, 1, false, Paint.Align.LEFT);
            priceCard.addLabel("pchg", "", 31, 3.1f, 1.0f, 7, Color.YELLOW, 1, false, Paint.Align.LEFT);
            priceCard.addLabel("@avg", "Avg", 41, 2.1000001f, 1.0f, 4, Color.LTGRAY, 0, false, Paint.Align.RIGHT);
            priceCard.addLabel("avg", "", 38, 3.1f, 1.0f, 7,Color.YELLOW, 0, false, Paint.Align.RIGHT);

            symbolPanel = new ControlPanel(width, height + 5);

            // width acts as a horizontal unit here: the field spans from 0.5 to 19 of them across
            // and from 2.7 to 3.9 units of height down.
            Rect searchBounds = new Rect((int)(width * 0.5f), (int)(unit * 2.7f), (int)(width * 19), (int)(unit * 3.9f));

            symbolPanel.addSearchField("stock", searchBounds);
            symbolPanel.setListener(clickListener);

            // All four tabs share one row five units down.
            float posY = 0 + unit * 5;
            tabPanel = new ControlPanel(width, height - 4);
            tabPanel.addAlignedButton(1, "inplay", "In Play", 1, posY, 10, unit * 1.1f, Paint.Align.CENTER);
            tabPanel.addAlignedButton(1, "byprice", "By Price", 12, posY, 10, unit * 1.1f, Paint.Align.CENTER);
            tabPanel.addAlignedButton(1, "bytime", "By Time", 23, posY, 10, unit * 1.1f, Paint.Align.CENTER);
            tabPanel.addAlignedButton(1, "oddlot", "Odd Lot", 34, posY, 10, unit * 1.1f, Paint.Align.CENTER);
            tabPanel.getControl("inplay").order = 1;
            tabPanel.getControl("byprice").order = 1;
            tabPanel.getControl("bytime").order = 1;
            tabPanel.getControl("oddlot").order = 1;
            tabPanel.getControl("inplay").textColor = Color.LTGRAY;
            tabPanel.getControl("byprice").textColor = Color.LTGRAY;
            tabPanel.getControl("bytime").textColor = Color.LTGRAY;
            tabPanel.getControl("oddlot").textColor = Color.LTGRAY;
            tabPanel.setListener(clickListener);

            // The splash starts hidden; setLoading toggles it around every server request.
            headerPanel = new ControlPanel(width, height - 2);
            headerPanel.addSimpleButton(5, "splash", "Loading...", 15, unit * 12, 15, unit * 1.1f);
            headerPanel.getControl("splash").visible = false;
            headerPanel.getControl("splash").textSize-=3;
            headerPanel.setListener(clickListener);

            // Ladder columns mirror each other around the price. Buy deals, buy volume and bid
            // volume are on the left; offer volume, sell volume and sell deals are on the right.
            // keyColumn price lets setKeyValue and indexOfKey address rows by formatted price
            // text.
            stockInPlayGrid = new TableView("intzaInPlay", 0, 6.8f, 45, unit, width, height, 16, 16, true, false);
            stockInPlayGrid.addColumn("buydeal", "Deal", 10, -3, Paint.Align.RIGHT);
            stockInPlayGrid.addColumnAligned("buyvol", "BuyV", 16, -2, Paint.Align.RIGHT, Paint.Align.RIGHT);
            stockInPlayGrid.addColumnAligned("bidvol", "BidV", 16, -2, Paint.Align.RIGHT, Paint.Align.RIGHT);

            stockInPlayGrid.addColumn("price", "Price", 16, -3, Paint.Align.CENTER);
            stockInPlayGrid.addColumnAligned("offervol", "OfferV", 16, -2, Paint.Align.RIGHT, Paint.Align.RIGHT);
            stockInPlayGrid.addColumnAligned("sellvol", "SellV", 16, -2, Paint.Align.RIGHT, Paint.Align.RIGHT);
            stockInPlayGrid.addColumn("selldeal", "Deal", 10, -3, Paint.Align.RIGHT);

            stockInPlayGrid.keyColumn = "price";
            stockInPlayGrid.showRowBorder = true;
            stockInPlayGrid.reload();

            // Sale by Price grid. Rows are created on demand, one per price, by
            // updateSaleByPriceBuySell and kept sorted by price.
            salePriceGrid = new TableView("intzaByPrice", 0, 6.8f, 45, unit, width, height - 1, 16, 16, true, true);
            salePriceGrid.addColumn("buydeal", "Deal", 12, 0, Paint.Align.RIGHT);
            salePriceGrid.addColumnAligned("buyvol", "BuyV", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);

            salePriceGrid.addColumn("price", "Price", 16, 0, Paint.Align.CENTER);
            salePriceGrid.addColumnAligned("sellvol", "SellV", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            salePriceGrid.addColumn("selldeal", "Deal", 12, 0, Paint.Align.RIGHT);
            salePriceGrid.addColumnAligned("vol", "Vol", 16, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            salePriceGrid.addColumnAligned("val", "Val", 20, -1, Paint.Align.RIGHT, Paint.Align.RIGHT);
            salePriceGrid.keyColumn = "price";
            salePriceGrid.showRowBorder = true;
            // The vol column is kept but hidden; only its colour and an emptied label are ever
            // written.
            salePriceGrid.setColumnVisible("vol", false);
            salePriceGrid.reload();


            // Five fixed rows, indexed 0 to 4 by updateOddLotTopPrice, with bids on the left and
            // offers on the right.
            oddLotGrid = new TableView("intzaViewOddLot", 0, 6.8f, 45, unit, width, height - 1, 5, 5, true, false);
            oddLotGrid.addColumn("bidvol", "Volume", 30, 0, Paint.Align.RIGHT);
            oddLotGrid.addColumnAligned("bid", "Bid", 20,0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            oddLotGrid.addColumnAligned("offer", "Offer", 20,0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            oddLotGrid.addColumnAligned("offvol", "Volume", 30, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            oddLotGrid.reload();

            // Recent odd-lot trades, built at 12.8 where the depth grid above uses 6.8.
            oddLotTradesGrid = new TableView("intzaLSOddLot", 0, 12.8f, 45, unit, width, height - 1, 10, 10, true, false);
            oddLotTradesGrid.addColumn("side", "B/S", 15, 0, Paint.Align.RIGHT);
            oddLotTradesGrid.addColumn("volume", "Volume", 35, 0, Paint.Align.RIGHT);
            oddLotTradesGrid.addColumn("price", "Price", 25, 0, Paint.Align.RIGHT);
            oddLotTradesGrid.addColumn("time", "Time", 25, 0, Paint.Align.RIGHT);


            // They sit at 6.8 units, the value the ladder grids are built at, while the by-time
            // grid is built at 8. setPage shows them only on the by-time tab.
            headerPanel.addSimpleButton(2, "@page", "Page :", 0, 6.8f * unit, 8, unit);
            headerPanel.addSimpleButton(2, "@time", "Time :", 10, 6.8f * unit, 6, unit);
            headerPanel.addSimpleButton(4, "time", "00:00", 17, 6.8f * unit, 10, unit * 1.1f);
            headerPanel.addSimpleButton(1, "clear", "Clear", 30, 6.8f * unit, 8, unit);
            headerPanel.getControl("@page").visible = false;
            headerPanel.getControl("@time").visible = false;
            headerPanel.getControl("time").visible = false;
            headerPanel.getControl("clear").visible = false;

            // Fifteen trades per page. updateSaleByTimeView fills rows 0 to 14, and the drag
            // handler checks row 14 to tell whether the page is full.
            saleTimeGrid = new TableView("intzaSaleByTime", 0, 8, 45, unit, width, height, 15, 15, true, false);
            saleTimeGrid.addColumn("time", "Time", 20, 0, Paint.Align.LEFT);
            saleTimeGrid.addColumn("side", "B/S", 10, 0, Paint.Align.CENTER);
            saleTimeGrid.addColumnAligned("volume", "Vol", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            saleTimeGrid.addColumnAligned("price", "Price", 25, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            saleTimeGrid.addColumnAligned("chg", "Chg", 25, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            saleTimeGrid.reload();
            saleTimeGrid.showRowBorder = true;

            // Refresh and item callbacks only repaint the affected bounds, and the scroll listener
            // repaints one grid. Drags on the ladder and the by-time grid page their data through
            // slideListener.
            oddLotTradesGrid.reload();
            oddLotTradesGrid.setRefreshListener(selectionListener);
            oddLotTradesGrid.setScrollListener(gridSelectListener);
            stockInPlayGrid.setRefreshListener(selectionListener);
            salePriceGrid.setRefreshListener(selectionListener);
            priceCard.setListener(selectionListener);
            oddLotGrid.setRefreshListener(selectionListener);
            salePriceGrid.setScrollListener(gridSelectListener);
            stockInPlayGrid.setDragListener(slideListener);
            saleTimeGrid.setDragListener(slideListener);
        }catch(Exception ex){
            AppSession.logError("InitView", ex);
        }
    }

    /**
     * Makes the page live by restoring the symbol and tab saved in AppSession (Stock In Play when
     * none), reloading through setPage, then setting active and logging the access. active turns
     * true after the load starts, but loading stays true until that load's onResult, so live
     * messages are still dropped until data arrives.
     */
    @Override
    public void reset(){
        currentSymbol = AppSession.orderFilterMarket;
        // Text size depends on symbol length, so it is refitted before the symbol is shown.
        resizeSymbolPanel(currentSymbol);

        if(AppSession.orderFilterPrice.equals("")){
            AppSession.orderFilterPrice = pageStockInPlay;
        }
        setPage(AppSession.orderFilterPrice);
        active = true;
        AppSession.saveFunctionAccess("Summary");
        AppSession.saveInternalFunctionAccessLog("Sum_InPlay", "");
    }

    /**
     * Sets the loading flag that makes handleQuote and handleOrder drop messages, and shows or
     * hides the splash. Only the splash's rectangle is repainted.
     */
    private void setLoading(boolean state){
        try{
            loading = state;
            headerPanel.getControl("splash").visible = state;
            invalidateRect(headerPanel.getBounds("splash"));
        }catch(Exception ex){
            AppSession.logError("SetLoading", ex);
        }
    }

    /**
     * Starts true, so live messages are ignored until the first load finishes.
     */
    private boolean loading = true;

    /**
     * Repaints only the grid that reported the event.
     */
    private void onGridRowSelected(TableView table){
        invalidateRect(table.getBounds());
    }

    /**
     * Writes Tfex depth volumes into the ladder's bidvol or offervol column and blanks rows that a
     * level has moved away from. Only levels with a nonzero price and a volume other than -1 are
     * handled. If the price changed, the row at the stored old price is blanked. The new price's
     * row then gets the volume in the price cell's colour, and the stored price is updated; prices
     * not on the ladder are skipped. A level's old row is kept when it equals a better level's
     * price, so a volume just written there survives.
     */
    private void updateTopPriceLevels(String side, double p1, double p2, double p3, double p4, double p5, long v1, long v2, long v3, long v4, long v5){
        try{
            int pos;
            String column;
            // Only B and A are handled; any other side returns without touching the grid.
            if(side.equals("B")){
                column = "bidvol";
            }else if(side.equals("A")){
                column = "offervol";
            }else{
                return;
            }
            double tempPrice = ValueFormatter.toDouble(p1);

            if(side.equals("B")){
                // Example: bids move from 10.0/9.9 to 10.1/10.0. Level one blanks the 10.0 row,
                // writes v1 at 10.1 and stores 10.1. Level two sees that 9.9 differs from both,
                // blanks 9.9 and writes v2 at 10.0.
                if(tempPrice != 0 && v1 != -1){
                    if(tempPrice != bidPrice1){
                        pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(bidPrice1, seriesInfo.decimals));
                        if(pos > -1){
                            stockInPlayGrid.getRow(pos).getState(column).label = "";
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(tempPrice, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v1, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    bidPrice1 = tempPrice;
                }

                if(p2 != 0 && v2 != -1){
                    if(p2 != bidPrice2){
                        // The old level-two price is left alone when it is now level one's price,
                        // since level one has just written there.
                        if(bidPrice2 != bidPrice1){
                            pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(bidPrice2, seriesInfo.decimals));
                            if(pos > -1){
                                stockInPlayGrid.getRow(pos).getState(column).label = "";
                            }
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(p2, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v2, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    bidPrice2 = p2;
                }

                if(p3 != 0 && v3 != -1){
                    if(p3 != bidPrice3){
                        // Each deeper level checks against every better level already processed,
                        // for the same reason.
                        if(bidPrice3 != bidPrice1 && bidPrice3 != bidPrice2){
                            pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(bidPrice3, seriesInfo.decimals));
                            if(pos > -1){
                                stockInPlayGrid.getRow(pos).getState(column).label = "";
                            }
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(p3, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v3, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    bidPrice3 = p3;
                }

                if(p4 != 0 && v4 != -1){
                    if(p4 != bidPrice4){
                        if(bidPrice4 != bidPrice1 && bidPrice4 != bidPrice2 && bidPrice4 != bidPrice3){
                            pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(bidPrice4, seriesInfo.decimals));
                            if(pos > -1){
                                stockInPlayGrid.getRow(pos).getState(column).label = "";
                            }
                        }
                    }

                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(p4, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v4, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }

                    bidPrice4 = p4;
                }
                if(p5 != 0 && v5 != -1){
                    if(p5 != bidPrice5){
                        if(bidPrice5 != bidPrice1 && bidPrice5 != bidPrice2 && bidPrice5 != bidPrice3 && bidPrice5 != bidPrice4){
                            pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(bidPrice5, seriesInfo.decimals));
                            if(pos > -1){
                                stockInPlayGrid.getRow(pos).getState(column).label = "";
                            }
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(p5, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v5, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    bidPrice5 = p5;
                }
            }else{
                // The ask side mirrors the bid logic, using the askPrice fields and the offervol
                // column.
                if(tempPrice != 0 && v1 != -1){
                    if(tempPrice != askPrice1){
                        pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(askPrice1, seriesInfo.decimals));
                        if(pos > -1){
                            stockInPlayGrid.getRow(pos).getState(column).label = "";
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(tempPrice, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v1, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    askPrice1 = tempPrice;
                }

                if(p2 != 0 && v2 != -1){
                    if(p2 != askPrice2){
                        if(askPrice2 != askPrice1){
                            pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(askPrice2, seriesInfo.decimals));
                            if(pos > -1){
                                stockInPlayGrid.getRow(pos).getState(column).label = "";
                            }
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(p2, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v2, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    askPrice2 = p2;
                }

                if(p3 != 0 && v3 != -1){
                    if(p3 != askPrice3){
                        if(askPrice3 != askPrice1 && askPrice3 != askPrice2){
                            pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(askPrice3, seriesInfo.decimals));
                            if(pos > -1){
                                stockInPlayGrid.getRow(pos).getState(column).label = "";
                            }
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(p3, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v3, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    askPrice3 = p3;
                }

                if(p4 != 0 && v4 != -1){
                    if(p4 != askPrice4){
                        if(askPrice4 != askPrice1 && askPrice4 != askPrice2 && askPrice4 != askPrice3){
                            pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(askPrice4, seriesInfo.decimals));
                            if(pos > -1){
                                stockInPlayGrid.getRow(pos).getState(column).label = "";
                            }
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(p4, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v4, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    askPrice4 = p4;
                }

                if(p5 != 0 && v5 != -1){
                    if(p5 != askPrice5){
                        if(askPrice5 != askPrice1 && askPrice5 != askPrice2 && askPrice5 != askPrice3 && askPrice5 != askPrice4){
                            pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(askPrice5, seriesInfo.decimals));
                            if(pos > -1){
                                stockInPlayGrid.getRow(pos).getState(column).label = "";
                            }
                        }
                    }
                    pos = stockInPlayGrid.indexOfRow("price", ValueFormatter.formatNumber(p5, seriesInfo.decimals));
                    if(pos > -1){
                        stockInPlayGrid.getRow(pos).getState(column).label = ValueFormatter.formatAmount(v5, false);
                        stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                    }
                    askPrice5 = p5;
                }
            }
        }catch(Exception ex){
            AppSession.logError("StockInPlayUpdateTopPrice", ex);
        }
    }

    /**
     * Equity counterpart of updateTopPriceLevels that keeps no stored prices. It blanks the side's
     * column on every ladder row except the totals row whose price is none of the five given, then
     * writes the five volumes by key. price is level one and p1 to p4 are levels two to five, so
     * v1 goes with price, v2 with p1, and so on.
     */
    private void updateTopPriceVolume(String side, Object price, double p1, double p2, double p3, double p4, long v1, long v2, long v3, long v4, long v5){

        try{
            int pos;
            String column = "";
            // Offers are marked S here, not the A used on the Tfex path; any other side returns.
            if(side.equals("B")){
                column = "bidvol";
            }else if(side.equals("S")){
                column = "offervol";
            }else{
                return;
            }

            double tempPrice = ValueFormatter.toDouble(price.toString());

            // The loop stops before the last row, which holds totals, and skips rows whose price
            // parses as 0.
            for(int i = 0; i < stockInPlayGrid.getRowCount()-1;i++){
                double p = ValueFormatter.toDouble(stockInPlayGrid.getRow(i).getState("price").label);
                if(p != 0){
                    if(p != tempPrice && p != p1 && p != p2 && p != p3 && p != p4){
                        stockInPlayGrid.getRow(i).getState(column).label = "";
                    }
                }
            }

            // Level one is written only for a positive price; levels two to five are written
            // whenever indexOfKey finds their price.
            if(tempPrice > 0){
                // Keys are built with formatNumber without a decimals argument, the same form that
                // fills the equity ladder, so the texts match.
                pos = stockInPlayGrid.indexOfKey(ValueFormatter.formatNumber(price));
                if(pos > -1){
                    stockInPlayGrid.getRow(pos).getState(column).setLabel(ValueFormatter.formatKiloCount(v1, true, 6));
                    stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
                }
            }

            pos = stockInPlayGrid.indexOfKey(ValueFormatter.formatNumber(p1));
            if(pos > -1){
                stockInPlayGrid.getRow(pos).getState(column).setLabel(ValueFormatter.formatKiloCount(v2, true, 6));
                stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
            }

            pos = stockInPlayGrid.indexOfKey(ValueFormatter.formatNumber(p2));
            if(pos > -1){
                stockInPlayGrid.getRow(pos).getState(column).setLabel(ValueFormatter.formatKiloCount(v3, true, 6));
                stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
            }

            pos = stockInPlayGrid.indexOfKey(ValueFormatter.formatNumber(p3));
            if(pos > -1){
                stockInPlayGrid.getRow(pos).getState(column).setLabel(ValueFormatter.formatKiloCount(v4, true, 6));
                stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
            }

            pos = stockInPlayGrid.indexOfKey(ValueFormatter.formatNumber(p4));
            if(pos > -1){
                stockInPlayGrid.getRow(pos).getState(column).setLabel(ValueFormatter.formatKiloCount(v5, true, 6));
                stockInPlayGrid.getRow(pos).getState(column).color = stockInPlayGrid.getRow(pos).getState("price").color;
            }
        }catch(Exception ex){
            AppSession.logError("StockInPlayUpdateTopPrice", ex);
        }
    }

    /**
     * Fills the totals row with deal counts and each side's share of all volume, in yellow.
     * Example: buy 600, sell 300 and open 100 give a total of 1000, so BuyV shows 60% and SellV
     * 30%. A zero total leaves both at 0%.
     */
    private void updateTotalVolumeAndDeals(long buyVolume, long sellVolume, long openVolume){
        long totalVolume = buyVolume + sellVolume + openVolume;

        try{
            double buy = ValueFormatter.toDouble(buyVolume);
            double sell = ValueFormatter.toDouble(sellVolume);
            double total = ValueFormatter.toDouble(totalVolume);
            double buyPct = 0;
            double sellPct = 0;

            if(totalVolume > 0){
                buyPct = (buy/total)*100;
                sellPct = (sell/total)*100;
            }
            // Row 15 follows the fifteen price rows, 0 to 14, that the ladder fills.
            stockInPlayGrid.getRow(15).getState("buydeal").setLabel(ValueFormatter.formatAmount(buyDealCount, false));
            stockInPlayGrid.getRow(15).getState("selldeal").setLabel(ValueFormatter.formatAmount(sellDealCount, false));
            stockInPlayGrid.getRow(15).getState("buyvol").setLabel(ValueFormatter.formatWithSuffix(buyPct, "%"));
            stockInPlayGrid.getRow(15).getState("sellvol").setLabel(ValueFormatter.formatWithSuffix(sellPct, "%"));

            stockInPlayGrid.getRow(15).getState("buydeal").color = AppSession.ColorPalette.yellowColor;
            stockInPlayGrid.getRow(15).getState("selldeal").color = AppSession.ColorPalette.yellowColor;
            stockInPlayGrid.getRow(15).getState("buyvol").color = AppSession.ColorPalette.yellowColor;
            stockInPlayGrid.getRow(15).getState("sellvol").color = AppSession.ColorPalette.yellowColor;
            stockInPlayGrid.getRow(15).count = -12303292;
        }catch(Exception ex){
            AppSession.logError("StockInPlayUpdateTotalVolumeAndTotalDeals", ex);
        }
    }

    /**
     * Rebuilds the equity ladder from pageData in a fixed order: clear, lay out prices, totals,
     * traded volumes per price, bid and offer depth, then the price card. Prices must be laid out
     * first, because every later step finds its row by the price key and takes the price cell's
     * colour.
     */
    private void updateStockInPlayView(){
        try{
            // Per-price totals are rebuilt from sale_by_price below, so old accumulations must go
            // or they would be counted twice.
            volumeByPrice.clear();
            // With stat data every label is cleared; without it only the price rows are cleared
            // and the totals row is kept.
            if(pageData.containsRecord("security_stat") && pageData.getRecord("security_stat").getRows().size() > 0){
                stockInPlayGrid.clearAllText();
            }else{
                for(int i = 0; i < stockInPlayGrid.getRowCount() - 1; i++){
                    stockInPlayGrid.clearRow(i);
                }
            }

            // Reset so that a response without a price list leaves the drag handler with nothing
            // to page from.
            upperPriceLimit = 0;
            lowerPriceLimit = 0;

            if(pageData.getItems().size() > 0){
                if(pageData.containsRecord("stockinplay_price") && pageData.getRecord("stockinplay_price").getRows().size() > 0){
                    ValueIndex rec = pageData.getRecord("stockinplay_price").getRow(0);
                    // price_list is a ";"-separated list read from the end, so the grid is filled
                    // in reverse list order. A price of 0 is always accepted; other prices must
                    // lie between stockInfo.floor and stockInfo.ceiling inclusive. At most 15 rows are
                    // filled.
                    String[] prices = rec.lookup("price_list").toString().split(";");
                    int k = 0;
                    for(int i = prices.length - 1; i > -1; i--){
                        double price = ValueFormatter.toDouble(prices[i]);
                        // Entries whose parsed value is -1 or less are skipped without using a
                        // row; k counts only the rows actually filled.
                        if(price > -1){
                            if(k < 15){
                                if((price >= stockInfo.floor && price <= stockInfo.ceiling) || price == 0){
                                    stockInPlayGrid.setKeyValue(k, ValueFormatter.formatNumber(prices[i]));
                                    stockInPlayGrid.getRow(k).getState("price").color = TradeHelper.getOptionPriceTrend(price, stockInfo);
                                    k += 1;
                                }
                            }
                        }
                    }
                    // With entries a;b;c;d;e, rows 0 to 4 get e, d, c, b, a and the limits become
                    // b (upper) and d (lower). Java's split without a limit drops trailing empty
                    // entries. A list with fewer than two entries makes prices[1] throw, and the
                    // outer catch then skips the rest of the rebuild.
                    upperPriceLimit = ValueFormatter.toDouble(prices[1]);
                    lowerPriceLimit = ValueFormatter.toDouble(prices[prices.length - 2]);

                    // parseInt throws on empty or non-numeric text; the outer catch then logs, and
                    // the rest of the rebuild, including the price card, is skipped.
                    buyDealCount = Integer.parseInt(rec.lookup("buy_deals").toString());
                    sellDealCount = Integer.parseInt(rec.lookup("sell_deals").toString());
                }

                if(pageData.containsRecord("security_stat") && pageData.getRecord("security_stat").getRows().size() > 0){
                    updateTotalVolumeAndDeals(ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("buy_volume").toString()), ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("sell_volume").toString()), ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("open_volume").toString()));
                }

                // Each sale_by_price row adds its buy and sell volume and deals into
                // volumeByPrice, and onto the ladder row at that price when the ladder shows it.
                if(pageData.containsRecord("sale_by_price")){
                    for(ValueIndex rec : pageData.getRecord("sale_by_price").getRows()){

                        double price = ValueFormatter.toDouble(rec.lookup("price").toString());
                        updateBuySellVolume("B", price, ValueFormatter.toLong(rec.lookup("buy_volume").toString()), Integer.parseInt(rec.lookup("buy_deals").toString()));
                        updateBuySellVolume("S", price, ValueFormatter.toLong(rec.lookup("sell_volume").toString()), Integer.parseInt(rec.lookup("sell_deals").toString()));
                    }
                }

                if(pageData.containsRecord("security_stat") && pageData.getRecord("security_stat").getRows().size() > 0){
                    double bidPrice1 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("bid_price1").toString());
                    double bidPrice2 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("bid_price2").toString());
                    double bidPrice3 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("bid_price3").toString());
                    double bidPrice4 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("bid_price4").toString());
                    double bidPrice5 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("bid_price5").toString());

                    long bidPrice1Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("bid_volume1").toString());
                    long bidPrice2Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("bid_volume2").toString());
                    long bidPrice3Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("bid_volume3").toString());
                    long bidPrice4Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("bid_volume4").toString());
                    long bidPrice5Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("bid_volume5").toString());
                    // Called with bid level one as price and levels two to five as p1 to p4,
                    // matching updateTopPriceVolume's shifted parameters.
                    updateTopPriceVolume("B", bidPrice1, bidPrice2, bidPrice3, bidPrice4, bidPrice5, bidPrice1Vol, bidPrice2Vol, bidPrice3Vol, bidPrice4Vol, bidPrice5Vol);

                    double askPrice1 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("offer_price1").toString());
                    double askPrice2 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("offer_price2").toString());
                    double askPrice3 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("offer_price3").toString());
                    double askPrice4 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("offer_price4").toString());
                    double askPrice5 = ValueFormatter.toDouble(pageData.getRecord("security_stat").getRow(0).lookup("offer_price5").toString());

                    long askPrice1Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("offer_volume1").toString());
                    long askPrice2Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("offer_volume2").toString());
                    long askPrice3Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("offer_volume3").toString());
                    long askPrice4Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("offer_volume4").toString());
                    long askPrice5Vol = ValueFormatter.toLong(pageData.getRecord("security_stat").getRow(0).lookup("offer_volume5").toString());

                    updateTopPriceVolume("S", askPrice1, askPrice2, askPrice3, askPrice4, askPrice5, askPrice1Vol, askPrice2Vol, askPrice3Vol, askPrice4Vol, askPrice5Vol);
                }

                // The price card comes last, from the same security_stat row.
                updateStockInfo(pageData);
            }
        }catch(Exception ex){
            AppSession.logError("UpdateToControl", ex);
        }
    }

    /**
     * Fills a trade row on the odd-lot trades grid. A row of -1 builds a new row and inserts it on
     * top, as live trades do. Any other index overwrites that row in place, as the initial load
     * does.
     */
    private void updateLastSaleTicker(double price, String side, long volume, String time, int row, QuoteBook.Quote info){
        try{
            GridRow rec;
            if(row == -1){
                rec = oddLotTradesGrid.createRow();
            }else{
                rec = oddLotTradesGrid.getRow(row);
            }

            rec.getState("side").label = side;
            rec.getState("volume").label = ValueFormatter.formatAmount(volume, true);
            rec.getState("price").label = ValueFormatter.formatNumber(price);
            rec.getState("time").label = ValueFormatter.toTwentyFourHour(time);

            int priceColor = TradeHelper.getOptionPriceTrend(price, info);
            rec.getState("price").color = priceColor;

            // -1 is Color.WHITE as an Android colour int, used for sides other than B and S.
            int color = -1;
            if(side.equals("B")){
                color = AppSession.ColorPalette.amberColor;
            }else if(side.equals("S")){
                color = AppSession.ColorPalette.pinkColor;
            }

            rec.getState("side").color = color;
            rec.getState("volume").color = color;

            rec.getState("time").color = Color.LTGRAY;
            if(row == -1){
                oddLotTradesGrid.insertRow(0, rec, true);
            }
        }catch(Exception ex){
            AppSession.logError("MainUpdateLastSaleTicker", ex);
        }
    }

    /**
     * Posts a redraw of just this rectangle to the host view.
     */
    private void invalidateRect(Rect bounds){
        view.postInvalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    private void invalidateView(){
        view.postInvalidate();
    }

    /**
     * Updates the price card for an equity. The average is accValue divided by volume times
     * info.lotSize. Change is measured against info.priorClose and is only computed when both prices are
     * positive; otherwise chg and pchg show 0 in yellow.
     */
    private void updateLastSalePrice(double lastPrice, double high, double low, double accValue, long totalVolume, QuoteBook.Quote info){
        // Example: accValue 150,000 over 10 units of lotSize 100 gives an average of 150.00. With
        // zero volume the avg label keeps its previous text.
        try{
            int color = AppSession.ColorPalette.yellowColor;
            double change = 0;
            double changePct = 0;
            double avg;

            if(totalVolume > 0){
                avg = accValue/(totalVolume*info.lotSize);
                priceCard.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
                priceCard.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avg,2, ""), info);
            }

            // Example: priorClose 10.00 and last 10.50 give a change of +0.50 and +5.00%.
            if(info.priorClose > 0 && lastPrice > 0){
                change = lastPrice - info.priorClose;
                changePct = (change/info.priorClose)*100;
                color = TradeHelper.getOptionPriceTrend(lastPrice, info);
            }

            // With no trade yet, the card shows priorClose as the last price, in yellow.
            if(lastPrice > 0){
                priceCard.getItem("last").setText(ValueFormatter.formatSignedWithSuffix(lastPrice, false, ""));
                priceCard.getItem("last").color = TradeHelper.getOptionPriceTrend(lastPrice, info);
            }else{
                priceCard.getItem("last").setText(ValueFormatter.formatSignedWithSuffix(info.priorClose, false, ""));
                priceCard.getItem("last").color = color;
            }

            priceCard.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(change, true, ""));
            priceCard.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(changePct, true, "%"));
            priceCard.getItem("chg").color = color;
            priceCard.getItem("pchg").color = color;
        }catch(Exception ex){
            AppSession.logError("MainUpdateLastSalePrice", ex);
        }
    }

    /**
     * Tfex price card: average is turnover value / quantity, and change is measured against
     * info.prevSettlePrice. A last price of 0 falls back to prevSettlePrice, giving a change of 0.
     */
    private void updateLastSalePriceTfex(double lastPrice, double high, double low, double turnOverValue, long turnOverQty, OrderBook.Order info){
        // Example: prevSettlePrice 900 and last 910 give a change of +10 and about +1.11%, while a
        // last of 0 shows 900 with change 0. A zero prevSettlePrice leaves change at 0 in yellow.
        try{
            int color = AppSession.ColorPalette.yellowColor;
            double change = 0;
            double changePct = 0;
            double avg = 0;

            // A zero quantity leaves the avg label as it was.
            if(turnOverQty > 0){
                avg = turnOverValue/(double)turnOverQty;
                priceCard.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
                priceCard.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(avg, 2,""), info);
            }

            if(lastPrice == 0){
                lastPrice = info.prevSettlePrice;
            }

            if(info.prevSettlePrice != 0){
                change = lastPrice - info.prevSettlePrice;
                changePct = ((lastPrice - info.prevSettlePrice)/info.prevSettlePrice)*100;

                color = TradeHelper.getPriceTrend(lastPrice, info);
            }

            priceCard.getItem("last").setText(ValueFormatter.formatSignedWithSuffixDigits(lastPrice, false, "", info.decimals));
            priceCard.getItem("last").color = TradeHelper.getPriceTrend(lastPrice, info);
            priceCard.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(change, true, "", info.decimals));
            priceCard.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits(changePct, true, "%", info.decimals));
            priceCard.getItem("chg").color = color;
            priceCard.getItem("pchg").color = color;
        }catch(Exception ex){
            AppSession.logError("MainUpdateLastSalePriceTFEX", ex);
        }
    }

    /**
     * Reads the equity stat row and passes the name, last price and accumulated value and volume
     * to the price card.
     */
    private void updateStockInfo(DataSet dataSet){
        try{
            if(dataSet.containsRecord("security_stat") && dataSet.getRecord("security_stat").getRows().size() > 0){
                ValueIndex rec = dataSet.getRecord("security_stat").getRow(0);

                priceCard.getItem("stockName").text = rec.lookup("security_name").toString();

                double lastSalePrice = ValueFormatter.toDouble(rec.lookup("last_sale_price"));
                double highPrice = ValueFormatter.toDouble(rec.lookup("high_price"));
                double lowPrice = ValueFormatter.toDouble(rec.lookup("low_price"));

                double accValue = ValueFormatter.toDouble(rec.lookup("accvalue"));
                long accVolume = ValueFormatter.toLong(rec.lookup("accvolume"));

                // accVolume is divided by lotSize here and updateLastSalePrice multiplies by
                // lotSize again. For a whole number of lots the average is therefore accValue over
                // the raw accVolume: 5,000 with lotSize 100 passes 50, which becomes 5,000 again.
                updateLastSalePrice(lastSalePrice, highPrice, lowPrice, accValue, accVolume / stockInfo.lotSize, stockInfo);
            }
        }catch(Exception ex){
            AppSession.logError("MainUpdateStockInfo", ex);
        }
    }

    /**
     * Tfex counterpart reading series_info_stat; the average uses TurnOverValue over TurnOverQty.
     */
    private void updateSeriesInfoTfex(DataSet dataSet){
        try{
            if(dataSet.containsRecord("series_info_stat") && dataSet.getRecord("series_info_stat").getRows().size() > 0){
                ValueIndex rec = dataSet.getRecord("series_info_stat").getRow(0);

                double lastSalePrice = ValueFormatter.toDouble(rec.lookup("LastPrice"));
                double highPrice = ValueFormatter.toDouble(rec.lookup("HighPrice"));
                double lowPrice = ValueFormatter.toDouble(rec.lookup("LowPrice"));

                double turnOverValue = ValueFormatter.toDouble(rec.lookup("TurnOverValue"));
                long turnOverQty = ValueFormatter.toLong(rec.lookup("TurnOverQty"));

                updateLastSalePriceTfex(lastSalePrice, highPrice, lowPrice, turnOverValue, turnOverQty, seriesInfo);
            }
        }catch(Exception ex){
            AppSession.logError("MainUpdateSeriesInfoTFEX", ex);
        }
    }

    /**
     * Starts the equity ladder load; quoteId, price and side reach StockInPlayLoader as args 0 to
     * 2. Price 0 with an empty side is the initial request, and the drag handler passes an edge
     * price with + or -.
     */
    private void reloadStockInPlayData(int quoteId, double price, String side){
        try{
            new BackgroundTask().execute(stockInPlayLoader, quoteId, price, side);
        }catch(Exception ex){
            AppSession.logError("ReloadBcMessageData", ex);
        }
    }

    /**
     * Same for Tfex; StockInPlayTfexLoader reads the six values in this order.
     */
    private void reloadStockInPlayTfexData(String orderName, String sessionId, double minPrice, int page, double price, String side){

        try{
            new BackgroundTask().execute(stockInPlayTfexLoader, orderName, sessionId, minPrice, page, price, side);
        }catch(Exception ex){
            AppSession.logError("ReloadBcMessageData", ex);
        }
    }

    /**
     * Symbols longer than eight characters get a text size of height + 3 instead of height + 6, so
     * a nine-letter symbol uses the smaller size.
     */
    private void resizeSymbolPanel(String symbol){

        try{
            if(symbol.length() > 8){
                symbolPanel.getControl("stock").textSize = height + 3;
            }else{
                symbolPanel.getControl("stock").textSize = height + 6;
            }
        }catch(Exception ex){
            AppSession.logError("ResizeSymbol", ex);
        }
    }

    /**
     * StockByPriceLoader reads stockInfo when it runs, so stockInfo must be set before this call.
     */
    private void reloadSaleByPriceData(){
        try{
            new BackgroundTask().execute(stockByPriceLoader, "");
        }catch(Exception ex){
            AppSession.logError("SaleByPriceReloadData", ex);
        }
    }

    /**
     * The loader reads seriesInfo when it runs, so seriesInfo must be set first.
     */
    private void reloadSaleByPriceTfexData(){
        try{
            new BackgroundTask().execute(stockByPriceTfexLoader, "");
        }catch(Exception ex){
            AppSession.logError("SaleByPriceReloadDataTFEX", ex);
        }
    }

    /**
     * Adds one side's deals and volume at a price into volumeByPrice and shows the running totals
     * on the Sale by Price grid. A price with no row yet gets a new row, which is inserted and
     * sorted in. Every call adds its volume to value whatever the side, and val shows value ×
     * price. Example: buy 1,000, sell 500 and other 200 at price 10 give value 1,700 and val
     * 17,000.
     */
    private void updateSaleByPriceBuySell(double price, String side, int deals, long volume, boolean addToValue){

        try{
            PriceLevel summary;
            String key;
            // The key must match the price column text, so its format follows the instrument:
            // plain for equities, the order's decimals for Tfex.
            if(isEquity){
                key = ValueFormatter.formatNumber(price);
            }else{
                key = ValueFormatter.formatNumber(price, seriesInfo.decimals);
            }

            if(volumeByPrice.containsKey(key)){
                summary = volumeByPrice.get(key);
            }else{
                summary = new PriceLevel();
                volumeByPrice.put(key, summary);
            }

            // value counts every call's volume, including the side-less other volume, so val
            // covers all trading at this price.
            if(summary != null){
                double v = summary.value;
                summary.value = v + volume;
            }

            try{

                if(summary != null){
                    // Side B or S updates its own totals; an empty side only adds to value.
                    if(side.equals("B")){
                        summary.buyDeals += deals;
                        summary.buyVolume += volume;
                    }else if(side.equals("S")){
                        summary.sellVolume += volume;
                        summary.sellDeals += deals;
                    }
                }
                int i = salePriceGrid.indexOfRow("price", key);
                GridRow rec;
                boolean initField = false;
                if(i == -1){
                    rec = salePriceGrid.createRow();
                    initField = true;
                }else{
                    rec = salePriceGrid.getRow(i);
                }

                if(summary != null){
                    if(side.equals("B")){
                        rec.getState("buyvol").setLabel(ValueFormatter.formatKiloCount(summary.buyVolume, true, 5));
                        rec.getState("buydeal").setLabel(ValueFormatter.formatKiloCount(summary.buyDeals, false, 5));
                    }else if(side.equals("S")){
                        rec.getState("sellvol").setLabel(ValueFormatter.formatKiloCount(summary.sellVolume, true, 5));
                        rec.getState("selldeal").setLabel(ValueFormatter.formatKiloCount(summary.sellDeals, false, 5));
                    }
                    // On a full reload the vol and val labels are blanked before val is rewritten;
                    // live updates skip the blanking.
                    if(addToValue){
                        rec.getState("vol").label = "";
                        rec.getState("val").label = "";
                    }
                    rec.getState("val").setLabel(ValueFormatter.formatKiloCount(summary.value*price, true, 5));
                }

                // A new row gets the price text and one trend colour for every column, then is
                // inserted and the grid is re-sorted on the price column.
                if(initField){
                    rec.getState("price").label = key;
                    int color;

                    if(isEquity){
                        color = TradeHelper.getOptionPriceTrend(price, stockInfo);
                    }else{
                        color = TradeHelper.getPriceTrend(price, seriesInfo);
                    }
                    rec.getState("buyvol").color = color;
                    rec.getState("buydeal").color = color;
                    rec.getState("sellvol").color = color;
                    rec.getState("selldeal").color = color;
                    rec.getState("price").color = color;
                    rec.getState("vol").color = color;
                    rec.getState("val").color = color;
                    salePriceGrid.insertRow(0, rec, false);
                    salePriceGrid.sortByColumn("price", 1);
                    salePriceGrid.sortByColumn("price", 2);
                }
            }catch(Exception ex){
                AppSession.logError("SaleByPriceUpdateBuySell", ex);
            }

        }catch(Exception ex){
            AppSession.logError("SaleByPriceUpdateBuySell", ex);
        }
    }

    /**
     * Rebuilds Sale by Price from the sale_by_price records. Each record adds its buy side, sell
     * side and other_volume in three calls, and the price card is refreshed afterwards.
     */
    private void updateSaleByPriceView(){

        try{
            salePriceGrid.clearAllText();
            if(pageData.getItems().size() > 0){
                if(pageData.containsRecord("sale_by_price")){
                    // Drops all rows so that updateSaleByPriceBuySell creates them afresh.
                    salePriceGrid.setRowCount(0);
                    for(ValueIndex r : pageData.getRecord("sale_by_price").getRows()){

                        double price = ValueFormatter.toDouble(r.lookup("price").toString());
                        updateSaleByPriceBuySell(price, "B", ValueFormatter.toInt(r.lookup("buy_deals").toString()), ValueFormatter.toLong(r.lookup("buy_volume").toString()), true);

                        int sdeal = ValueFormatter.toInt(r.lookup("sell_deals").toString());
                        long svol = ValueFormatter.toLong(r.lookup("sell_volume").toString());
                        long chgdeal = ValueFormatter.toLong(r.lookup("other_volume").toString());
                        updateSaleByPriceBuySell(price, "S", sdeal, svol, true);
                        // other_volume goes in with an empty side, so it only adds to value and
                        // val.
                        updateSaleByPriceBuySell(price, "", 0, chgdeal, true);
                    }
                }
                updateStockInfo(pageData);
            }
        }catch(Exception ex){
            AppSession.logError("SaleByPriceUpdateToControl", ex);
        }
    }

    private void updateSaleByPriceTfexView(){

        try{
            salePriceGrid.clearAllText();
            if(pageData != null && pageData.getItems().size() > 0){
                if(pageData.containsRecord("Sell_by_price")){
                    salePriceGrid.setRowCount(0);
                    for(ValueIndex r : pageData.getRecord("Sell_by_price").getRows()){

                        double price = ValueFormatter.toDouble(r.lookup("nmrPrice").toString());
                        int deals = ValueFormatter.toInt(r.lookup("LongDeal").toString());
                        long volume = ValueFormatter.toLong(r.lookup("LongVolume").toString());
                        updateSaleByPriceBuySell(price, "B", deals, volume, true);

                        int sdeal = ValueFormatter.toInt(r.lookup("ShortDeal").toString());
                        long svol = ValueFormatter.toLong(r.lookup("ShortVolume").toString());
                        // Volume booked as neither long nor short is derived: TotalVolume 1,000
                        // with 400 long and 350 short gives 250.
                        long chgdeal = ValueFormatter.toLong(r.lookup("TotalVolume").toString()) - (volume + svol);

                        updateSaleByPriceBuySell(price, "S", sdeal, svol, true);
                        updateSaleByPriceBuySell(price, "", 0, chgdeal, true);
                    }
                }

                updateSeriesInfoTfex(pageData);
            }
        }catch(Exception ex){
            AppSession.logError("SaleByPriceUpdateToControlTFEX", ex);
        }
    }

    /**
     * Switches the by-price tab to a symbol: equity lookup first, derivative order only when
     * isExtendedFavorites is set. Each success clears volumeByPrice, sets one of stockInfo and
     * seriesInfo and nulls the other, saves the symbol, resets the card and starts the matching
     * loader. An unknown symbol changes nothing.
     */
    private void setSaleByPriceStock(String stockSymbol, boolean force){

        try{
            // Without force, a reload happens only for a non-empty symbol different from
            // currentSymbol.
            if(force || ((!stockSymbol.equals(currentSymbol)) && (!stockSymbol.equals("")))){

                QuoteBook.Quote newStock = AppSession.stockStore.getQuoteBySymbol(stockSymbol);

                if(newStock != null && newStock.quoteId > 0){
                    volumeByPrice.clear();
                    stockInfo = newStock;
                    seriesInfo = null;

                    symbolPanel.setText("stock", stockInfo.symbol);

                    // Also saved in AppSession, so reset reopens the same symbol.
                    AppSession.orderFilterMarket = currentSymbol = stockInfo.symbol;
                    isEquity = true;
                    priceCard.resetText();

                    reloadSaleByPriceData();
                }else{

                    if(AppSession.isExtendedFavorites){

                        OrderBook.Order org = AppSession.derivStore.getByName(stockSymbol);
                        if(org != null && org.orderId > 0){
                            volumeByPrice.clear();
                            seriesInfo = org;
                            stockInfo = null;
                            symbolPanel.setText("stock", seriesInfo.orderName);
                            AppSession.orderFilterMarket = currentSymbol = seriesInfo.orderName;
                            isEquity = false;
                            priceCard.resetText();
                            reloadSaleByPriceTfexData();
                        }
                    }
                }
            }
        }catch(Exception ex){
            AppSession.logError("SaleByPriceSetNewStock", ex);
        }
    }

    private void reloadSaleByTimeData(){
        try{
            new BackgroundTask().execute(saleByTimeLoader, "");
        }catch(Exception ex){
            AppSession.logError("SaleByPriceReloadData", ex);
        }
    }

    private void reloadSaleByTimeTfexData(){
        try{
            new BackgroundTask().execute(saleByTimeTfexLoader, "");
        }catch(Exception ex){
            AppSession.logError("SaleByTimeReloadDataTFEX", ex);
        }
    }

    /**
     * One-based page for Sale by Time. The equity loader turns it into a start row; the Tfex
     * loader sends it unchanged.
     */
    private int pageNumber = 1;

    /**
     * Refills the fifteen by-time rows from the last_sale_time records and relabels the page. i is
     * the grid row and k the record index, and they move together. The loop stops at 15 rows, at
     * the end of the records, or when a row update fails.
     */
    private void updateSaleByTimeView(){

        try{
            saleTimeGrid.clearAllText();
            headerPanel.setText("@page", "Page : " + pageNumber);
            invalidateRect(headerPanel.getBounds("@page"));

            if(pageData.getItems().size() > 0){
                if(pageData.containsRecord("last_sale_time")){
                    int i = 0, k = 0;

                    while(i < 15){
                        if(k >= pageData.getRecord("last_sale_time").getRows().size()) break;
                        ValueIndex rec = pageData.getRecord("last_sale_time").getRow(k);
                        // updateSaleByTimeRow returns false only after logging an exception, which
                        // ends the fill early.
                        if(!updateSaleByTimeRow(rec.lookup("side").toString(), ValueFormatter.toDouble(rec.lookup("price")), ValueFormatter.toLong(rec.lookup("volume")), ValueFormatter.toDouble(rec.lookup("change_price")), ValueFormatter.toDouble(rec.lookup("average_price")), rec.lookup("last_update").toString(), i)){
                            break;
                        }
                        k += 1;
                        i += 1;
                    }
                }
                updateStockInfo(pageData);
            }
        }catch(Exception ex){
            AppSession.logError("SaleByTimeUpdateToControl", ex);
        }
    }

    /**
     * Tfex version; change is computed here as trade price minus seriesInfo.prevSettlePrice, because the
     * record carries none.
     */
    private void updateSaleByTimeTfexView(){

        // Reads last_sale_time_tfex. Sides are trimmed so that a padded side still matches B or S
        // in the row update.
        try{
            saleTimeGrid.clearAllText();
            headerPanel.setText("@page", "Page : " + pageNumber);
            invalidateRect(headerPanel.getBounds("@page"));

            if(pageData.getItems().size() > 0){
                if(pageData.containsRecord("last_sale_time_tfex")){
                    int i = 0, k = 0;

                    while(i < 15){
                        if(k >= pageData.getRecord("last_sale_time_tfex").getRows().size()) break;
                        ValueIndex rec = pageData.getRecord("last_sale_time_tfex").getRow(k);
                        if(!updateSaleByTimeRowTfex(rec.lookup("sSide").toString().trim(), ValueFormatter.toDouble(rec.lookup("nmrPrice")), ValueFormatter.toLong(rec.lookup("iQuantity")), ValueFormatter.toDouble(rec.lookup("nmrPrice")) - seriesInfo.prevSettlePrice, ValueFormatter.toDouble(rec.lookup("nmrAvgPrice")), rec.lookup("dtLastUpd").toString(), i)){
                            break;
                        }
                        k += 1;
                        i += 1;
                    }
                }
                updateSeriesInfoTfex(pageData);
            }
        }catch(Exception ex){
            AppSession.logError("SaleByTimeUpdateToControl", ex);
        }
    }

    /**
     * Switches the by-time tab to a symbol, trying the derivative lookup whenever the equity
     * lookup fails. Either way it clears timeFilter, the grid and the card and returns to page 1
     * before loading.
     */
    private void setSaleByTimeStock(String str, int pd, int size, boolean force){

        try{
            if(force || ((!str.equals(currentSymbol)) && (!str.equals("")))){

                QuoteBook.Quote newStock = AppSession.stockStore.getQuoteBySymbol(str);

                if(newStock != null && newStock.quoteId > 0){
                    stockInfo = newStock;
                    seriesInfo = null;

                    symbolPanel.setText("stock", stockInfo.symbol);

                    AppSession.orderFilterMarket = currentSymbol = stockInfo.symbol;
                    isEquity = true;
                    timeFilter = "";
                    saleTimeGrid.clearAllText();
                    priceCard.resetText();

                    pageNumber = 1;

                    reloadSaleByTimeData();
                }else{
                    OrderBook.Order org = AppSession.derivStore.getByName(str);

                    if(org != null && org.orderId > 0){
                        stockInfo = null;
                        seriesInfo = org;

                        symbolPanel.setText("stock", seriesInfo.orderName);

                        AppSession.orderFilterMarket = currentSymbol = seriesInfo.orderName;
                        isEquity = false;
                        timeFilter = "";
                        saleTimeGrid.clearAllText();
                        priceCard.resetText();

                        pageNumber = 1;

                        reloadSaleByTimeTfexData();
                    }
                }
            }
        }catch(Exception ex){
            AppSession.logError("SaleByTimeSetNewStock", ex);
        }
    }

    /**
     * Writes one equity trade into the by-time grid: row -1 creates a new top row for a live
     * trade, and other values overwrite that row. Returns false after logging when anything
     * throws, which stops updateSaleByTimeView's fill.
     */
    private boolean updateSaleByTimeRow(String side, double price, long volume, double chg, double avg, String time, int row){

        try{
            GridRow rec;
            if(row == -1){
                rec = saleTimeGrid.createRow();
            }else{
                rec = saleTimeGrid.getRow(row);
            }

            int priceColor = TradeHelper.getOptionPriceTrend(price, stockInfo);

            rec.getState("side").label = side;
            rec.getState("volume").label = ValueFormatter.formatKiloCount(volume, true, 6);
            rec.getState("price").label = ValueFormatter.formatNumber(price);
            rec.getState("chg").label = ValueFormatter.formatSignedWithSuffix(chg, true, "");
            rec.getState("time").label = ValueFormatter.toTwentyFourHour(time);

            rec.getState("price").color = priceColor;
            rec.getState("time").color = priceColor;
            rec.getState("chg").color = priceColor;

            // This later assignment leaves the time text light gray, while price and chg keep the
            // trend colour.
            rec.getState("time").color = Color.LTGRAY;

            if(side.equals("B")){
                rec.getState("side").color = AppSession.ColorPalette.amberColor;
                rec.getState("volume").color = AppSession.ColorPalette.amberColor;
            }else if(side.equals("S")){
                rec.getState("side").color = AppSession.ColorPalette.pinkColor;
                rec.getState("volume").color = AppSession.ColorPalette.pinkColor;
            }else{
                rec.getState("side").color = -1;
                rec.getState("volume").color = -1;
            }
            if(row == -1){
                saleTimeGrid.insertRow(0, rec, true);
            }
            return true;

        }catch(Exception ex){
            AppSession.logError("SaleByTimeUpdateGridData", ex);
            return false;
        }
    }

    /**
     * Tfex counterpart: colours come from getPriceTrend with seriesInfo, price and change use its
     * decimals, and sides other than B and S show in yellow.
     */
    private boolean updateSaleByTimeRowTfex(String side, double price, long volume, double chg, double avg, String time, int row){

        try{
            GridRow rec;
            if(row == -1){
                rec = saleTimeGrid.createRow();
            }else{
                rec = saleTimeGrid.getRow(row);
            }

            int priceColor = TradeHelper.getPriceTrend(price, seriesInfo);

            rec.getState("side").label = side;
            rec.getState("volume").label = ValueFormatter.formatKiloCount(volume, true, 6);
            rec.getState("price").label = ValueFormatter.formatNumber(price, seriesInfo.decimals);
            rec.getState("chg").label = ValueFormatter.formatSignedWithSuffixDigits(chg, true, "", seriesInfo.decimals);
            rec.getState("time").label = ValueFormatter.toTwentyFourHour(time);

            rec.getState("price").color = priceColor;
            rec.getState("time").color = priceColor;
            rec.getState("chg").color = priceColor;

            if(side.equals("B")){
                rec.getState("side").color = AppSession.ColorPalette.amberColor;
                rec.getState("volume").color = AppSession.ColorPalette.amberColor;
            }else if(side.equals("S")){
                rec.getState("side").color = AppSession.ColorPalette.pinkColor;
                rec.getState("volume").color = AppSession.ColorPalette.pinkColor;
            }else{
                rec.getState("side").color = AppSession.ColorPalette.yellowColor;
                rec.getState("volume").color = AppSession.ColorPalette.yellowColor;
            }

            if(row == -1) saleTimeGrid.insertRow(0, rec, true);

            return true;

        }catch(Exception ex){
            AppSession.logError("SaleByTimeUpdateGridDataTFEX", ex);
            return false;
        }
    }

    /**
     * Handles values reported by the panels: 1 when the symbol text changes, 3 when the time
     * dialog returns a time. It has no try block, so an exception here reaches the caller.
     */
    @Override
    public void onMessage(String controlName, int value, String text){

        if(value == 1 /*STOCK TEXT CHANGE*/){
            resizeSymbolPanel(text);
            if(currentPage.equals(pageStockInPlay)){

                setStockInPlayStock(text, false);
            }else if(currentPage.equals(pageSaleByPrice)){

                setSaleByPriceStock(text, false);
            }else if(currentPage.equals(pageSaleByTime)){
                // A new symbol starts with no time filter and with 00:00 shown.
                timeFilter = "";
                headerPanel.setText("time", "00:00");
                invalidateRect(headerPanel.getBounds("time"));
                setSaleByTimeStock(text, 0, 0, false);
            }else if(currentPage.equals(pageViewOddLot)){

                setOddLotStock(text, false);
            }
        }else if(value == 3 /* TIME CHANGE*/){
            if(currentPage.equals(pageSaleByTime)){
                // Expects H:M text, and each part is zero-padded to two digits, so 9:5 becomes
                // 09:05.
                String[] time = text.split(":");

                String hour = time[0];

                if(hour.length()<2){
                    hour = "0"+hour;
                }
                String min = time[1];

                if(min.length()<2){
                    min = "0"+min;
                }

                headerPanel.setText("time", hour+":"+min);
                invalidateRect(headerPanel.getBounds("time"));
                // A new time filter starts again from page 1.
                pageNumber = 1;

                // The filter format differs by market: 09:05 becomes 09:05:59 for equities and
                // 090559 for Tfex.
                if(isEquity){
                    timeFilter = hour+":"+min+":59";
                    reloadSaleByTimeData();
                }else{
                    timeFilter = hour+""+min+"59";
                    reloadSaleByTimeTfexData();
                }

            }
        }
    }

    /**
     * Repaints a grid after it scrolls.
     */
    private final GridRowListener gridSelectListener = table -> onGridRowSelected(table);

    /**
     * Tfex in-play rebuild. Ladder prices must lie between seriesInfo.floor and
     * seriesInfo.ceiling (or be 0), and depth comes from top_price.
     */
    private void updateStockInPlayTfexView(){
        // Same order as the equity rebuild: clear, lay out the price list, totals, traded volumes,
        // depth, then the card.
        try{
            ValueIndex rec;

            volumeByPrice.clear();
            if(pageData.containsRecord("series_info_stat") && pageData.getRecord("series_info_stat").getRows().size() > 0){
                stockInPlayGrid.clearAllText();
            }else{
                for(int i = 0; i < stockInPlayGrid.getRowCount() - 1; i++){
                    stockInPlayGrid.clearRow(i);
                }
            }

            upperPriceLimit = 0;
            lowerPriceLimit = 0;

            if(pageData.getItems().size() > 0){
                if(pageData.containsRecord("seriesinplay_price") && pageData.getRecord("seriesinplay_price").getRows().size() > 0){
                    rec = pageData.getRecord("seriesinplay_price").getRow(0);
                    // split with limit -1 keeps trailing empty entries. With entries a;b;c;d;e,
                    // rows 0 to 4 get e, d, c, b, a, formatted with the order's decimals, and the
                    // limits below become a (upper) and e (lower).
                    String[] prices = rec.lookup("price_list").toString().split(";", -1);
                    int k = 0;
                    for(int i = prices.length - 1; i > -1; i--){
                        double price = ValueFormatter.toDouble(prices[i]);
                        if(price > -1){
                            if(k < 15){
                                if((price >= seriesInfo.floor && price <= seriesInfo.ceiling) || price == 0){
                                    stockInPlayGrid.setKeyValue(k, ValueFormatter.formatNumber(price, seriesInfo.decimals));
                                    stockInPlayGrid.getRow(k).getState("price").color = TradeHelper.getPriceTrend(price, seriesInfo);
                                    k += 1;
                                }
                            }
                        }
                    }

                    upperPriceLimit = ValueFormatter.toDouble(prices[0]);
                    lowerPriceLimit = ValueFormatter.toDouble(prices[prices.length - 1]);

                    buyDealCount = Integer.parseInt(rec.lookup("buy_deals").toString());
                    sellDealCount = Integer.parseInt(rec.lookup("sell_deals").toString());
                }

                // Totals come from LongQty, ShortQty and TotalOpenQty.
                if(pageData.containsRecord("series_info_stat") && pageData.getRecord("series_info_stat").getRows().size() > 0){
                    updateTotalVolumeAndDeals(ValueFormatter.toLong(pageData.getRecord("series_info_stat").getRow(0).lookup("LongQty").toString()), ValueFormatter.toLong(pageData.getRecord("series_info_stat").getRow(0).lookup("ShortQty").toString()), ValueFormatter.toLong(pageData.getRecord("series_info_stat").getRow(0).lookup("TotalOpenQty").toString()));
                }

                if(pageData.containsRecord("sale_by_price")){
                    for(int i = 0; i < pageData.getRecord("sale_by_price").getRows().size(); i++){
                        rec = pageData.getRecord("sale_by_price").getRow(i);
                        double price = ValueFormatter.toDouble(rec.lookup("price").toString());
                        // Long and short volumes take the buy and sell sides of the ladder.
                        updateBuySellVolume("B", price, ValueFormatter.toLong(rec.lookup("long_volume").toString()), Integer.parseInt(rec.lookup("long_deals").toString()));
                        updateBuySellVolume("S", price, ValueFormatter.toLong(rec.lookup("short_volume").toString()), Integer.parseInt(rec.lookup("short_deals").toString()));
                    }
                }

                if(pageData.containsRecord("top_price") && pageData.getRecord("top_price").getRows().size() > 0){
                    rec = pageData.getRecord("top_price").getRow(0);

                    double bidPrice1 = ValueFormatter.toDouble(rec.lookup("BidPrice1").toString());
                    double bidPrice2 = ValueFormatter.toDouble(rec.lookup("BidPrice2").toString());
                    double bidPrice3 = ValueFormatter.toDouble(rec.lookup("BidPrice3").toString());
                    double bidPrice4 = ValueFormatter.toDouble(rec.lookup("BidPrice4").toString());
                    double bidPrice5 = ValueFormatter.toDouble(rec.lookup("BidPrice5").toString());

                    long bidPrice1Vol = ValueFormatter.toLong(rec.lookup("BidQty1").toString());
                    long bidPrice2Vol = ValueFormatter.toLong(rec.lookup("BidQty2").toString());
                    long bidPrice3Vol = ValueFormatter.toLong(rec.lookup("BidQty3").toString());
                    long bidPrice4Vol = ValueFormatter.toLong(rec.lookup("BidQty4").toString());
                    long bidPrice5Vol = ValueFormatter.toLong(rec.lookup("BidQty5").toString());

                    // The new prices are stored before updateTopPriceLevels runs, so its
                    // changed-price test fails at every level and it only writes volumes. The
                    // price rows were cleared at the start, so nothing needs blanking. Later live
                    // updates compare against these values.
                    this.bidPrice1 = bidPrice1;
                    this.bidPrice2 = bidPrice2;
                    this.bidPrice3 = bidPrice3;
                    this.bidPrice4 = bidPrice4;
                    this.bidPrice5 = bidPrice5;
                    updateTopPriceLevels("B", bidPrice1, bidPrice2, bidPrice3, bidPrice4, bidPrice5, bidPrice1Vol, bidPrice2Vol, bidPrice3Vol, bidPrice4Vol, bidPrice5Vol);

                    double askPrice1 = ValueFormatter.toDouble(rec.lookup("AskPrice1").toString());
                    double askPrice2 = ValueFormatter.toDouble(rec.lookup("AskPrice2").toString());
                    double askPrice3 = ValueFormatter.toDouble(rec.lookup("AskPrice3").toString());
                    double askPrice4 = ValueFormatter.toDouble(rec.lookup("AskPrice4").toString());
                    double askPrice5 = ValueFormatter.toDouble(rec.lookup("AskPrice5").toString());

                    long askPrice1Vol = ValueFormatter.toLong(rec.lookup("AskQty1").toString());
                    long askPrice2Vol = ValueFormatter.toLong(rec.lookup("AskQty2").toString());
                    long askPrice3Vol = ValueFormatter.toLong(rec.lookup("AskQty3").toString());
                    long askPrice4Vol = ValueFormatter.toLong(rec.lookup("AskQty4").toString());
                    long askPrice5Vol = ValueFormatter.toLong(rec.lookup("AskQty5").toString());
                    this.askPrice1 = askPrice1;
                    this.askPrice2 = askPrice2;
                    this.askPrice3 = askPrice3;
                    this.askPrice4 = askPrice4;
                    this.askPrice5 = askPrice5;
                    updateTopPriceLevels("A", askPrice1, askPrice2, askPrice3, askPrice4, askPrice5, askPrice1Vol, askPrice2Vol, askPrice3Vol, askPrice4Vol, askPrice5Vol);
                }

                // The price card is refreshed from series_info_stat once the ladder is filled.
                updateSeriesInfoTfex(pageData);
            }
        }catch(Exception ex){
            AppSession.logError("StockInPlayUpdateToControlTFEX", ex);
        }
    }

    /**
     * Adds traded volume and deals at a price into volumeByPrice and shows them on the ladder row
     * with that price key, if there is one. Volume shows the accumulated entry, while deals are
     * added to whatever the row's deal label already shows. Example: a label of 1,204 plus 3 deals
     * becomes 1,207, since commas are stripped before parsing.
     */
    private void updateBuySellVolume(String side, double price, long volume, int deals){
        try{
            PriceLevel entry;
            String key;
            // Keys use the same formatting as the ladder's price column for the current market, so
            // indexOfKey can find the row.
            if(isEquity){
                key = ValueFormatter.formatNumber(price);
            }else{
                key = ValueFormatter.formatNumber(price, seriesInfo.decimals);
            }

            if(volumeByPrice.containsKey(key)){
                entry = volumeByPrice.get(key);
            }else{
                entry = new PriceLevel();
                volumeByPrice.put(key, entry);
            }

            if(entry != null){
                if(side.equals("B")){
                    entry.buyDeals += deals;
                    entry.buyVolume += volume;
                }else if(side.equals("S")){
                    entry.sellVolume += volume;
                    entry.sellDeals += deals;
                }
            }

            try{
                if(entry != null){
                    int i = stockInPlayGrid.indexOfKey(key);
                    if(i > -1){
                        GridRow rec = stockInPlayGrid.getRow(i);
                        // Volume and deal cells take the price cell's trend colour.
                        int priceColor = rec.getState("price").color;
                        if(side.equals("B")){
                            int dv = ValueFormatter.toInt(rec.getState("buydeal").label.replace(",", ""));

                            rec.getState("buydeal").setLabel(ValueFormatter.formatKiloCount(dv + deals, false, 5));
                            rec.getState("buyvol").setLabel(ValueFormatter.formatKiloCount(entry.buyVolume, true, 5));
                            rec.getState("buydeal").color = priceColor;
                            rec.getState("buyvol").color = priceColor;
                        }else if(side.equals("S")){
                            int dv = ValueFormatter.toInt(rec.getState("selldeal").label.replace(",", ""));
                            rec.getState("selldeal").setLabel(ValueFormatter.formatKiloCount(dv + deals, false, 5));
                            rec.getState("sellvol").setLabel(ValueFormatter.formatKiloCount(entry.sellVolume, true, 5));

                            rec.getState("sellvol").color = priceColor;
                            rec.getState("selldeal").color = priceColor;
                        }
                    }
                }
            }catch(Exception ex){
                AppSession.logError("StockInPlayUpdateBuySellVolume", ex);
            }
        }catch(Exception ex){
            AppSession.logError("StockInPlayUpdateBuySellVolume", ex);
        }
    }

    /**
     * Switches the in-play tab to a symbol. Equity lookup comes first; a derivative order is tried
     * only when isExtendedFavorites is set. The Tfex request uses the order's code, tickSize
     * and the current index page.
     */
    private void setStockInPlayStock(String stockSymbol, boolean force){
        try{
            // Without force, only a non-empty symbol different from currentSymbol triggers a
            // reload.
            if(force || ((!stockSymbol.equals(currentSymbol)) && (!stockSymbol.equals("")))){

                QuoteBook.Quote newStock = AppSession.stockStore.getQuoteBySymbol(stockSymbol);

                if(newStock != null && newStock.quoteId > 0){
                    stockInfo = newStock;
                    seriesInfo = null;

                    volumeByPrice.clear();
                    symbolPanel.setText("stock", stockInfo.symbol);

                    AppSession.orderFilterMarket = currentSymbol = stockInfo.symbol;
                    isEquity = true;
                    priceCard.resetText();

                    // Price 0 and an empty side request the initial ladder.
                    reloadStockInPlayData(stockInfo.quoteId, 0, "");
                }else{

                    if(AppSession.isExtendedFavorites){

                        OrderBook.Order org = AppSession.derivStore.getByName(stockSymbol);
                        if(org.orderId > 0){
                            seriesInfo = org;
                            stockInfo = null;
                            volumeByPrice.clear();

                            symbolPanel.setText("stock", seriesInfo.orderName);

                            AppSession.orderFilterMarket = currentSymbol = seriesInfo.orderName;
                            isEquity = false;
                            priceCard.resetText();

                            reloadStockInPlayTfexData(seriesInfo.orderName, seriesInfo.code, seriesInfo.tickSize, AppSession.indexStore.page, 0, "");
                        }
                    }
                }
            }
        }catch(Exception ex){
            AppSession.logError("StockInPlaySetNewStock", ex);
        }
    }

    /**
     * Loaders are created once and reused for every request.
     */
    private final StockInPlayLoader stockInPlayLoader = new StockInPlayLoader();

    private final StockInPlayTfexLoader stockInPlayTfexLoader = new StockInPlayTfexLoader();

    /**
     * Vertical drags page the data. On Stock In Play they shift the ladder from a stored edge
     * price; on Sale by Time they move pageNumber. A drag with ty of 100 or less either way is
     * ignored, and only the branch for the current market runs.
     */
    private final DragListener slideListener = new DragListener(){
        @Override
        public void handle(int tx, int ty){
            try{
                if(Math.abs(ty) > 100){
                    if(isEquity){
                        if(currentPage.equals(pageStockInPlay)){
                            if(stockInfo != null && stockInfo.quoteId > 0){
                                // A negative ty asks for prices from lowerPriceLimit with side +,
                                // only while that limit is positive and below the quote's ceiling.
                                // A positive ty uses upperPriceLimit with side - while it is above
                                // the floor.
                                if(ty < 0){
                                    if(lowerPriceLimit > 0){
                                        if(lowerPriceLimit < stockInfo.ceiling){
                                            reloadStockInPlayData(stockInfo.quoteId, lowerPriceLimit, "+");
                                        }
                                    }
                                }else if(ty > 0){
                                    if(upperPriceLimit > 0){
                                        if(upperPriceLimit > stockInfo.floor){
                                            reloadStockInPlayData(stockInfo.quoteId, upperPriceLimit, "-");
                                        }
                                    }
                                }
                            }
                        }else if(currentPage.equals(pageSaleByTime)){

                            if(stockInfo != null && stockInfo.quoteId > 0){
                                if(ty > 0){
                                    // The next page is requested only when row 14 has a price,
                                    // meaning the current page holds a full fifteen trades.
                                    if(!saleTimeGrid.getRow(14).getState("price").label.equals("")){
                                        pageNumber += 1;
                                        reloadSaleByTimeData();
                                    }
                                }else if(ty < 0){
                                    // The previous page is requested only while pageNumber is
                                    // above 1.
                                    if((pageNumber - 1) > 0){
                                        pageNumber -= 1;
                                        reloadSaleByTimeData();
                                    }
                                }
                            }
                        }
                    }else{
                        // Tfex branch: the same gestures, sent through the Tfex loaders with the
                        // order's name, code, tickSize and the index page. Ladder requests go out
                        // only while lowerPriceLimit is below seriesInfo.floor or upperPriceLimit
                        // is above seriesInfo.ceiling.
                        if(currentPage.equals(pageStockInPlay)){
                            if(seriesInfo != null && !seriesInfo.orderName.equals("")){
                                if(ty < 0){
                                    if(lowerPriceLimit > 0){
                                        if(lowerPriceLimit < seriesInfo.floor){
                                            reloadStockInPlayTfexData(seriesInfo.orderName, seriesInfo.code, seriesInfo.tickSize, AppSession.indexStore.page, lowerPriceLimit, "+");
                                        }
                                    }
                                }else if(ty > 0){
                                    if(upperPriceLimit > 0){
                                        if(upperPriceLimit > seriesInfo.ceiling){
                                            reloadStockInPlayTfexData(seriesInfo.orderName, seriesInfo.code, seriesInfo.tickSize, AppSession.indexStore.page, upperPriceLimit, "-");
                                        }
                                    }
                                }
                            }
                        }else if(currentPage.equals(pageSaleByTime)){

                            if(seriesInfo != null && !seriesInfo.orderName.equals("")){
                                if(ty > 0){
                                    if(!saleTimeGrid.getRow(14).getState("price").label.equals("")){
                                        pageNumber += 1;
                                        reloadSaleByTimeTfexData();
                                    }
                                }else if(ty < 0){
                                    if((pageNumber - 1) > 0){
                                        pageNumber -= 1;
                                        reloadSaleByTimeTfexData();
                                    }
                                }
                            }
                        }
                    }
                    // Full redraw after any drag past the threshold, even when no request was
                    // sent.
                    invalidateView();
                }
            }catch(Exception ex){
                AppSession.logError("onSliding", ex);
            }
        }
    };

    /**
     * Running totals for one price, shared by the ladder and Sale by Price updates. value sums
     * every volume added at that price, whatever its side.
     */
    private static class PriceLevel
    {
        public long buyDeals;
        public long sellDeals;
        public long buyVolume;
        public long sellVolume;
        public double value;
    }

    /**
     * Per-price totals keyed by formatted price text. The set...Stock methods clear it on each
     * symbol switch, and updateStockInPlayView clears it before re-adding sale_by_price rows.
     */
    private final HashMap<String, PriceLevel> volumeByPrice = new HashMap<>();

    /**
     * Routes panel clicks by control name. The search field opens the stock dialog, the time field
     * opens the time dialog, Clear drops the time filter, and the four tabs switch pages. Unknown
     * names fall through the switch.
     */
    private final SelectionListener clickListener = new SelectionListener()
    {
        @Override
        public void onSelected(ControlPanel.Control control){
            try{
                switch (control.name)
                {
                    case "stock":
                        view.showFindStockDialog(control.name, currentSymbol);
                        break;
                    case "time":
                        // The time control text is H:M. 00:00 means no time was chosen, so the
                        // dialog opens at the current hour and minute instead.
                        String[] times = control.text.split(":");

                        int selectedHour = ValueFormatter.toInt(times[0]);
                        int selectedMinute = ValueFormatter.toInt(times[1]);

                        if(selectedHour == 0 && selectedMinute == 0){
                            Calendar calendar = Calendar.getInstance();
                            selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
                            selectedMinute = calendar.get(Calendar.MINUTE);
                        }
                        view.showTimeDialog(selectedHour, selectedMinute);
                        break;
                    // Clear resets the filter and the label, then reloads page 1 for the current
                    // market.
                    case "clear":
                        timeFilter = "";
                        headerPanel.setText("time", "00:00");
                        invalidateRect(headerPanel.getBounds("time"));
                        pageNumber = 1;
                        if(isEquity){
                            reloadSaleByTimeData();
                        }else{

                            reloadSaleByTimeTfexData();
                        }
                        break;
                    case "inplay":
                        // Logged before setPage changes currentPage, only when the tab changes.
                        if(!currentPage.equals(pageStockInPlay)){
                            AppSession.saveInternalFunctionAccessLog("Sum_InPlay", "");
                        }
                        setPage(pageStockInPlay);
                        break;
                    case "byprice":
                        if(!currentPage.equals(pageSaleByPrice)){
                            AppSession.saveInternalFunctionAccessLog("Sum_ByPrice", "");
                        }
                        setPage(pageSaleByPrice);
                        break;
                    case "bytime":
                        if(!currentPage.equals(pageSaleByTime)){
                            AppSession.saveInternalFunctionAccessLog("Sum_InTime", "");
                        }
                        setPage(pageSaleByTime);
                        break;
                    case "oddlot":
                        if(!currentPage.equals(pageViewOddLot)){
                            AppSession.saveInternalFunctionAccessLog("Sum_OddLot", "");
                        }
                        setPage(pageViewOddLot);
                        break;
                }
            }catch(Exception ex){
                AppSession.logError("OnClick", ex);
            }
        }
    };

    /**
     * Equity ladder loader: doInBackground fetches the stock-in-play response and parses it into
     * pageData, and onResult rebuilds the ladder and card from it.
     */
    private class StockInPlayLoader implements BackgroundWork<Boolean>{

        @Override
        public Boolean doInBackground(Object... args){
            try{
                setLoading(true);
                String response;
                // pageData is created on first use and cleared on later ones, dropping the records
                // of any earlier response.
                if(pageData == null){
                    pageData = new DataSet();
                }else
                    pageData.clearRecords();
                // Arguments arrive in reloadStockInPlayData's order: quoteId, price, side.
                int quoteId = Integer.parseInt(args[0].toString());
                double price = ValueFormatter.toDouble(args[1].toString());
                String side = args[2].toString().trim();

                response = AppSession.serverApi.getStockInPlay(quoteId, price, side, 15, 0);

                // A null or empty response leaves pageData empty; the rebuild then clears the
                // price rows and fills nothing.
                if(response != null && !response.equals("")){
                    DataSetParser.parseDataSet(response, pageData);
                }
            }catch(Exception ex){
                AppSession.logError("ViewStockInPlayListener.doWork", ex);
                return false;
            }

            return true;
        }

        /**
         * onResult does not look at result, so a failed fetch still clears and redraws.
         */
        @Override
        public void onResult(Boolean result){

            try{
                updateStockInPlayView();
                pageData.clearRecords();

                invalidateRect(stockInPlayGrid.getBounds());
                invalidateRect(priceCard.bounds);
            }catch(Exception ex){
                AppSession.logError("ViewStockInPlayListener.doWorkCompleted", ex);
            }
            // Placed outside the try, so loading drops even when the rebuild throws.
            setLoading(false);
        }
    }

    /**
     * Tfex ladder loader, reading the six arguments that reloadStockInPlayTfexData passes.
     */
    private class StockInPlayTfexLoader implements BackgroundWork<Boolean>{

        @Override
        public Boolean doInBackground(Object... args){
            try{
                setLoading(true);
                String response;

                if(pageData == null){
                    pageData = new DataSet();
                }else
                    pageData.clearRecords();

                String orderName = args[0].toString().trim();
                String sessionNumber = args[1].toString().trim();
                double minPrice = ValueFormatter.toDouble(args[2].toString());
                int page = ValueFormatter.toInt(args[3].toString());
                double price = ValueFormatter.toDouble(args[4].toString());
                String side = args[5].toString().trim();

                response = AppSession.secondFactorState.getStockInPlayTfex(orderName, sessionNumber, minPrice, page, price, side, 15, 0);

                if(response != null && !response.equals("")){
                    DataSetParser.parseDataSet(response, pageData);
                }
            }catch(Exception ex){
                AppSession.logError("ViewStockInPlayTFEXListener.doWork", ex);
                return false;
            }

            return true;
        }

        @Override
        public void onResult(Boolean result){
            try{
                updateStockInPlayTfexView();
                pageData.clearRecords();
                invalidateRect(stockInPlayGrid.getBounds());
                invalidateRect(priceCard.bounds);
                setLoading(false);
            }catch(Exception ex){
                AppSession.logError("ViewStockInPlayTFEXListener.doWorkCompleted", ex);
            }
        }
    }

    /**
     * Sale by Price loader for equities; the quote comes from stockInfo at run time, not from the
     * arguments.
     */
    private class StockByPriceLoader implements BackgroundWork<Boolean>{

        @Override
        public Boolean doInBackground(Object... args){
            try{
                setLoading(true);
                String response;
                if(pageData == null){
                    pageData = new DataSet();
                }else
                    pageData.clearRecords();

                response = AppSession.serverApi.getSaleByPrice(stockInfo.quoteId, 1, 999, 0);

                if(response != null && !response.equals("")){
                    DataSetParser.parseDataSet(response, pageData);
                }
            }catch(Exception ex){
                AppSession.logError("ViewStockByPriceListener.doWork", ex);
                return false;
            }

            return true;
        }

        @Override
        public void onResult(Boolean result){
            try{
                updateSaleByPriceView();
                pageData.clearRecords();
                invalidateRect(salePriceGrid.getBounds());
                invalidateRect(priceCard.bounds);
                setLoading(false);
            }catch(Exception ex){
                AppSession.logError("ViewStockByPriceListener.doWorkCompleted", ex);
            }
        }
    }

    private final StockByPriceLoader stockByPriceLoader = new StockByPriceLoader();

    /**
     * Tfex by-price loader, keyed by seriesInfo's orderName and code.
     */
    private class StockByPriceTfexLoader implements BackgroundWork<Boolean>{

        @Override
        public Boolean doInBackground(Object... args){
            try{
                setLoading(true);
                String response;

                if(pageData == null){
                    pageData = new DataSet();
                }else
                    pageData.clearRecords();

                response = AppSession.secondFactorState.getSaleByPriceTfex(seriesInfo.orderName, seriesInfo.code, 0);

                if(response != null && !response.equals("")){
                    DataSetParser.parseDataSet(response, pageData);
                }
            }catch(Exception ex){
                AppSession.logError("ViewStockByPriceTFEXListener.doWork.doWork", ex);
                return false;
            }

            return true;
        }

        @Override
        public void onResult(Boolean result){
            try{
                updateSaleByPriceTfexView();
                pageData.clearRecords();
                invalidateRect(salePriceGrid.getBounds());
                invalidateRect(priceCard.bounds);
                setLoading(false);
            }catch(Exception ex){
                AppSession.logError("ViewStockByPriceTFEXListener.doWorkCompleted", ex);
            }
        }
    }

    private final StockByPriceTfexLoader stockByPriceTfexLoader = new StockByPriceTfexLoader();

    /**
     * Odd-lot loader; stockInfo here is the _ODD quote set by setOddLotStock.
     */
    private class OddLotLoader implements BackgroundWork<Boolean>{
        @Override
        public Boolean doInBackground(Object... args){
            try{
                setLoading(true);
                String response;

                if(pageData == null){
                    pageData = new DataSet();
                }else
                    pageData.clearRecords();

                response = AppSession.serverApi.fetchQuoteData(stockInfo.quoteId, 100);

                if(response != null && !response.equals("")){
                    DataSetParser.parseDataSet(response, pageData);
                }
            }catch(Exception ex){
                AppSession.logError("ViewOddLotListener.doWork", ex);
                return false;
            }

            return true;
        }

        @Override
        public void onResult(Boolean result){
            try{

                // updateOddLotView takes the DataSet as a parameter; the shared buffer is cleared
                // right after.
                updateOddLotView(pageData);
                pageData.clearRecords();
                // Full redraw, since both odd-lot grids and the card change.
                invalidateView();
                setLoading(false);
            }catch(Exception ex){
                AppSession.logError("ViewOddLotListener.doWorkCompleted", ex);
            }
        }
    }

    private final OddLotLoader oddLotLoader = new OddLotLoader();

    /**
     * Starts the odd-lot load through a new BackgroundTask.
     */
    private void reloadOddLotData(){
        try{
            new BackgroundTask().execute(oddLotLoader, "");
        }catch(Exception ex){
            AppSession.logError("ViewOddLotReloadData", ex);
        }
    }

    /**
     * Odd-lot price card. The average is value / volume, shown as 0 when there is no volume.
     * Change is measured against stockInfo.priorClose, the "_ODD" quote's reference.
     */
    private void showOddLotStockVolume(double tp, int deals, long volume, double val, double high, double low){
        // Example: value 25,000 over volume 1,000 shows an average of 25.00. Zero volume shows the
        // formatted 0.
        double avg = 0;
        try{
            if(volume > 0){
                avg = val / (double)volume;
            }
            priceCard.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
            priceCard.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), stockInfo);

            int color = AppSession.ColorPalette.yellowColor;
            double change = 0;
            double changePct = 0;

            // Change needs both a positive reference and a positive price. Otherwise it stays 0 in
            // yellow, and the card shows priorClose as the last price.
            if(stockInfo.priorClose > 0 && tp > 0){
                color = TradeHelper.getOptionPriceTrend(tp, stockInfo);
                change = tp - stockInfo.priorClose;
                changePct = (change / stockInfo.priorClose) * 100;
            }

            if(tp > 0){
                priceCard.getItem("last").setText(ValueFormatter.formatSignedWithSuffix(tp, false, ""));
                priceCard.getItem("last").color = TradeHelper.getOptionPriceTrend(tp, stockInfo);
            }else{
                priceCard.getItem("last").setText(ValueFormatter.formatSignedWithSuffix(stockInfo.priorClose, false, ""));
                priceCard.getItem("last").color = color;
            }
            priceCard.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(change, true, ""));
            priceCard.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(changePct, true, "%"));
            priceCard.getItem("chg").color = color;
            priceCard.getItem("pchg").color = color;
        }catch(Exception ex){
            AppSession.logError("ViewOddLotShowStockVolume", ex);
        }
    }

    /**
     * Refreshes the Odd Lot tab. It clears both grids, fills the card and five-level depth from
     * oddlot_info_stat, then shows up to ten recent trades from last_sale.
     */
    private void updateOddLotView(DataSet results){

        try{
            oddLotGrid.clearAllText();
            oddLotTradesGrid.clearAllText();

            if(results.containsRecord("oddlot_info_stat") && results.getRecord("oddlot_info_stat").getRows().size() > 0){
                ValueIndex r = results.getRecord("oddlot_info_stat").getRow(0);

                int deals = ValueFormatter.toInt(r.lookup("deal_in_oddlot").toString());
                double tp = ValueFormatter.toDouble(r.lookup("last_sale_price"));
                double val = ValueFormatter.toDouble(r.lookup("oddlot_accvalue"));
                long volume = ValueFormatter.toLong(r.lookup("oddlot_accvolume"));
                double high = ValueFormatter.toDouble(r.lookup("high_price"));
                double low = ValueFormatter.toDouble(r.lookup("low_price"));

                priceCard.getItem("stockName").text = r.lookup("security_name").toString();
                showOddLotStockVolume(tp, deals, volume, val, high, low);

                // Prices are passed as text because updateOddLotTopPrice colours and labels from
                // text; volumes are parsed.
                updateOddLotTopPrice("B", r.lookup("bid_price1").toString(), r.lookup("bid_price2").toString(), r.lookup("bid_price3").toString(), r.lookup("bid_price4").toString(), r.lookup("bid_price5").toString(),
                        ValueFormatter.toLong(r.lookup("bid_volume1").toString()), ValueFormatter.toLong(r.lookup("bid_volume2").toString()), ValueFormatter.toLong(r.lookup("bid_volume3").toString()), ValueFormatter.toLong(r.lookup("bid_volume4").toString()), ValueFormatter.toLong(r.lookup("bid_volume5").toString()));

                updateOddLotTopPrice("S", r.lookup("offer_price1").toString(), r.lookup("offer_price2").toString(), r.lookup("offer_price3").toString(), r.lookup("offer_price4").toString(), r.lookup("offer_price5").toString(),
                        ValueFormatter.toLong(r.lookup("offer_volume1").toString()), ValueFormatter.toLong(r.lookup("offer_volume2").toString()), ValueFormatter.toLong(r.lookup("offer_volume3").toString()), ValueFormatter.toLong(r.lookup("offer_volume4").toString()), ValueFormatter.toLong(r.lookup("offer_volume5").toString()));
            }

            // At most ten trades are shown, filling rows 0 to 9 in record order.
            if(results.containsRecord("last_sale")){
                int limit = results.getRecord("last_sale").getRows().size();
                int max = (limit > 10) ? 10 : limit;

                for(int i = 0; i < max; i++){

                    ValueIndex r = results.getRecord("last_sale").getRow(i);
                    double price = ValueFormatter.toDouble(r.lookup("price").toString());
                    long volume = ValueFormatter.toLong(r.lookup("volume").toString());
                    updateLastSaleTicker(price, r.lookup("side").toString(), volume, r.lookup("last_update").toString(), i, stockInfo);
                }
            }
        }catch(Exception ex){
            AppSession.logError("ViewOddLotUpdateToControl", ex);
        }
    }

    /**
     * Switches the odd-lot tab to the symbol's _ODD quote. It compares with stockInfo.symbol
     * rather than currentSymbol, and an empty symbol is ignored even with force.
     */
    private void setOddLotStock(String stockSymbol, boolean force){

        try{

            if(!stockSymbol.equals("")){
                if(stockInfo == null || force || !stockSymbol.equals(stockInfo.symbol)){

                    // odd-lot trading is listed under the symbol with an "_ODD" suffix
                    QuoteBook.Quote newStock = AppSession.stockStore.getQuoteBySymbol(stockSymbol + "_ODD");

                    // When the _ODD quote has no positive quoteId, the field and both grids are
                    // cleared but stockInfo and currentSymbol stay as they were.
                    if(newStock.quoteId > 0){
                        stockInfo = newStock;
                        currentSymbol = stockSymbol;

                        AppSession.orderFilterMarket = stockSymbol;
                        symbolPanel.setText("stock", stockSymbol);

                        oddLotTradesGrid.clearAllText();
                        oddLotGrid.clearAllText();
                        priceCard.resetText();
                        reloadOddLotData();
                    }else{
                        symbolPanel.setText("stock", "");

                        oddLotTradesGrid.clearAllText();
                        oddLotGrid.clearAllText();
                        priceCard.resetText();
                    }
                }
            }
        }catch(Exception ex){
            AppSession.logError("ViewOddLot_SetNewStock", ex);
        }
    }

    /**
     * Fills one side of the five-row odd-lot depth grid. Row n gets level n+1's volume and the
     * label resolveCode builds from that price text and volume, both in the price's trend colour.
     * Side B writes bidvol and bid, S writes offvol and offer; other sides do nothing.
     */
    private void updateOddLotTopPrice(String side, String p1, String p2, String p3, String p4, String p5, long v1, long v2, long v3, long v4, long v5){
        try{
            if(side.equals("B")){
                int color;

                color = TradeHelper.getOptionTrendFromText(p1, stockInfo);
                oddLotGrid.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(v1, true, 9));
                oddLotGrid.getCell(0, "bid").label = ValueFormatter.resolveCode(p1, v1);

                oddLotGrid.getCell(0, "bidvol").color = color;
                oddLotGrid.getCell(0, "bid").color = color;

                color = TradeHelper.getOptionTrendFromText(p2, stockInfo);
                oddLotGrid.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(v2, true, 9));
                oddLotGrid.getCell(1, "bid").label = ValueFormatter.resolveCode(p2, v2);

                oddLotGrid.getCell(1, "bidvol").color = color;
                oddLotGrid.getCell(1, "bid").color = color;

                color = TradeHelper.getOptionTrendFromText(p3, stockInfo);
                oddLotGrid.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(v3, true, 9));
                oddLotGrid.getCell(2, "bid").label = ValueFormatter.resolveCode(p3, v3);
                oddLotGrid.getCell(2, "bidvol").color = color;
                oddLotGrid.getCell(2, "bid").color = color;

                color = TradeHelper.getOptionTrendFromText(p4, stockInfo);
                oddLotGrid.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(v4, true, 9));
                oddLotGrid.getCell(3, "bid").label = ValueFormatter.resolveCode(p4, v4);
                oddLotGrid.getCell(3, "bidvol").color = color;
                oddLotGrid.getCell(3, "bid").color = color;

                color = TradeHelper.getOptionTrendFromText(p5, stockInfo);
                oddLotGrid.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(v5, true, 9));
                oddLotGrid.getCell(4, "bid").label = ValueFormatter.resolveCode(p5, v5);
                oddLotGrid.getCell(4, "bidvol").color = color;
                oddLotGrid.getCell(4, "bid").color = color;
            }else if(side.equals("S")){
                int color;
                color = TradeHelper.getOptionTrendFromText(p1, stockInfo);
                oddLotGrid.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(v1, true, 9));
                oddLotGrid.getCell(0, "offer").label = ValueFormatter.resolveCode(p1, v1);
                oddLotGrid.getCell(0, "offvol").color = color;
                oddLotGrid.getCell(0, "offer").color = color;

                color = TradeHelper.getOptionTrendFromText(p2, stockInfo);
                oddLotGrid.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(v2, true, 9));
                oddLotGrid.getCell(1, "offer").label = ValueFormatter.resolveCode(p2, v2);
                oddLotGrid.getCell(1, "offvol").color = color;
                oddLotGrid.getCell(1, "offer").color = color;

                color = TradeHelper.getOptionTrendFromText(p3, stockInfo);
                oddLotGrid.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(v3, true, 9));
                oddLotGrid.getCell(2, "offer").label = ValueFormatter.resolveCode(p3, v3);
                oddLotGrid.getCell(2, "offvol").color = color;
                oddLotGrid.getCell(2, "offer").color = color;

                color = TradeHelper.getOptionTrendFromText(p4, stockInfo);
                oddLotGrid.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(v4, true, 9));
                oddLotGrid.getCell(3, "offer").label = ValueFormatter.resolveCode(p4, v4);
                oddLotGrid.getCell(3, "offvol").color = color;
                oddLotGrid.getCell(3, "offer").color = color;

                color = TradeHelper.getOptionTrendFromText(p5, stockInfo);
                oddLotGrid.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(v5, true, 9));
                oddLotGrid.getCell(4, "offer").label = ValueFormatter.resolveCode(p5, v5);
                oddLotGrid.getCell(4, "offvol").color = color;
                oddLotGrid.getCell(4, "offer").color = color;
            }
        }catch(Exception ex){
            AppSession.logError("ViewOddLot_TopPrice", ex);
        }
    }

    /**
     * Every panel and grid gets each touch event whatever the tab, including the grids of hidden
     * tabs.
     */
    @Override
    public void onTouch(View bc, MotionEvent event){

        try{
            headerPanel.onTouch(event);
            symbolPanel.onTouch(event);
            tabPanel.onTouch(event);
            salePriceGrid.onTouchEvent(event);
            stockInPlayGrid.onTouchEvent(event);
            saleTimeGrid.onTouchEvent(event);
            oddLotGrid.onTouchEvent(event);
            oddLotTradesGrid.onTouchEvent(event);
        }catch(Exception ex){
            AppSession.logError("OnTouch", ex);
        }
    }

    /**
     * Paints in layers: background bar and summary button, then the current tab's grid or grids,
     * then the price card, with the header, symbol and tab panels on top.
     */
    @Override
    public void draw(Canvas canvas, Paint paint){
        try{
            // The clip bounds give the area being repainted; the by-time grid and the card are
            // skipped when they lie outside it.
            Rect bounds = canvas.getClipBounds();
            menuBar.draw(canvas,paint);
            summaryButton.draw(canvas, paint);
            if(currentPage.equals(pageStockInPlay)){
                stockInPlayGrid.draw(canvas, paint);
            }else if(currentPage.equals(pageSaleByPrice)){
                salePriceGrid.draw(canvas, paint);
            }else if(currentPage.equals(pageSaleByTime)){
                if(saleTimeGrid.getBounds().intersects(bounds.left,bounds.top, bounds.right, bounds.bottom)){
                    saleTimeGrid.draw(canvas, paint);
                }
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 8, 0, 100, paint);
            }else if(currentPage.equals(pageViewOddLot)){
                oddLotGrid.draw(canvas, paint);
                oddLotTradesGrid.draw(canvas, paint);
            }

            if(priceCard.bounds.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)){
                priceCard.draw(canvas, paint);
            }

            headerPanel.draw(canvas, paint);
            symbolPanel.draw(canvas, paint);
            tabPanel.draw(canvas, paint);
        }catch(Exception ex){
            AppSession.logError("onDraw", ex);
        }
    }

    /**
     * Equity by-time loader; pageNumber and timeFilter are read when it runs.
     */
    private class SaleByTimeLoader implements BackgroundWork<Boolean>{

        @Override
        public Boolean doInBackground(Object... args){
            try{
                setLoading(true);
                String response;
                if(pageData == null){
                    pageData = new DataSet();
                }else
                    pageData.clearRecords();

                // The start row is (pageNumber - 1) × 15 + 1, so page 3 asks for 15 trades from
                // row 31. timeFilter is sent as it is.
                response = AppSession.serverApi.getSaleByTime(stockInfo.quoteId, ((pageNumber - 1) * 15) + 1, 15, 0, timeFilter);

                if(response != null && !response.equals("")){
                    DataSetParser.parseDataSet(response, pageData);
                }
            }catch(Exception ex){
                AppSession.logError("ViewSaleByTimeListener.doWork", ex);
                return false;
            }

            return true;
        }

        @Override
        public void onResult(Boolean result){
            try{
                updateSaleByTimeView();
                pageData.clearRecords();
                invalidateRect(saleTimeGrid.getBounds());
                invalidateRect(priceCard.bounds);
                setLoading(false);
            }catch(Exception ex){
                AppSession.logError("ViewSaleByTimeListener.doWorkCompleted", ex);
            }
        }
    }

    private class SaleByTimeTfexLoader implements BackgroundWork<Boolean>{

        @Override
        public Boolean doInBackground(Object... args){
            try{
                setLoading(true);
                String response;

                if(pageData == null){
                    pageData = new DataSet();
                }else
                    pageData.clearRecords();

                // The Tfex request takes pageNumber itself rather than a start row.
                response = AppSession.secondFactorState.getSaleByTimeTfex(seriesInfo.orderName, seriesInfo.code, pageNumber, 15, 0, timeFilter);
                if(response != null && !response.equals("")){
                    DataSetParser.parseDataSet(response, pageData);
                }
            }catch(Exception ex){
                AppSession.logError("ViewSaleByTimeTFEXListener.doWork", ex);
                return false;
            }

            return true;
        }

        @Override
        public void onResult(Boolean result){
            try{
                updateSaleByTimeTfexView();
                pageData.clearRecords();
                invalidateRect(saleTimeGrid.getBounds());
                invalidateRect(priceCard.bounds);
                setLoading(false);
            }catch(Exception ex){
                AppSession.logError("ViewSaleByTimeTFEXListener.doWorkCompleted", ex);
            }
        }
    }

    private final SaleByTimeLoader saleByTimeLoader = new SaleByTimeLoader();

    private final SaleByTimeTfexLoader saleByTimeTfexLoader = new SaleByTimeTfexLoader();

    /**
     * Empty, or a time built in onMessage (HH:MM:59 for equities, HHMM59 for Tfex). It is cleared
     * on a symbol change and by Clear.
     */
    private String timeFilter = "";

    /**
     * Repaints only the bounds of the chart or table that reports a change or a click.
     */
    private final app.chart.ChartListener selectionListener = new app.chart.ChartListener(){
        @Override
        public void onViewUpdated(ChartView view){
            invalidateRect(view.bounds);
        }

        @Override
        public void onItemClicked(TableView table){
            invalidateRect(table.getBounds());
        }
    };

    /**
     * Live equity messages for the displayed quote only. They are dropped while inactive, while
     * loading, or when the quote differs. Volumes are multiplied by t.lotSize before use.
     */
    @Override
    public void handleQuote(Message message, QuoteBook.Quote t){
        DealMessage deal;
        double avgQty = 0;
        double chg;
        try{
            if(!active) return;
            if(loading) return;

            if(t == null){
                return;
            }

            if(stockInfo == null || stockInfo.quoteId != t.quoteId){
                return;
            }

            // Three message codes are handled: TP for depth, L+ for deals and LO for odd-lot
            // trades. Others are ignored.
            switch (message.getCode())
            {
                case "TP":

                    DepthUpdate update = (DepthUpdate) message;

                    if(currentPage.equals(pageStockInPlay)){
                        String side = update.side;
                        // For the ladder, level one's price text is passed as the price object and
                        // levels two to five as parsed doubles.
                        String column = update.price1;
                        double p1 = ValueFormatter.toDouble(update.price2);
                        double p2 = ValueFormatter.toDouble(update.price3);
                        double p3 = ValueFormatter.toDouble(update.price4);
                        double p4 = ValueFormatter.toDouble(update.price5);

                        long v1, v2, v3, v4, v5;
                        v1 = update.volume1 * t.lotSize;
                        v2 = update.volume2 * t.lotSize;
                        v3 = update.volume3 * t.lotSize;
                        v4 = update.volume4 * t.lotSize;
                        v5 = update.volume5 * t.lotSize;

                        updateTopPriceVolume(side, column, p1, p2, p3, p4, v1, v2, v3, v4, v5);
                        invalidateRect(stockInPlayGrid.getBounds());
                    }else if(currentPage.equals(pageViewOddLot)){

                        // Odd-lot depth uses the raw message volumes and price texts, with no
                        // lotSize factor.
                        updateOddLotTopPrice(update.side, update.price1, update.price2, update.price3, update.price4, update.price5, update.volume1, update.volume2, update.volume3, update.volume4, update.volume5);
                        invalidateRect(oddLotGrid.getBounds());
                    }
                    break;

                case "L+":

                    deal = (DealMessage) message;

                    if(currentPage.equals(pageStockInPlay)){

                        // The deal is added to the ladder and its side's deal count grows by
                        // deal.count. The totals row is then rewritten from the message's
                        // cumulative buy, sell and open volumes.
                        updateBuySellVolume(deal.side, deal.price, deal.volume * t.lotSize, deal.count);
                        if(deal.side.equals("B")){
                            buyDealCount += deal.count;
                        }else if(deal.side.equals("S")){
                            sellDealCount += deal.count;
                        }
                        updateTotalVolumeAndDeals(deal.buyVolume, deal.sellVolume, deal.openVolume);
                        invalidateRect(stockInPlayGrid.getBounds());
                    }else if(currentPage.equals(pageSaleByPrice)){

                        updateSaleByPriceBuySell(deal.price, deal.side, deal.count, deal.volume * t.lotSize, false);
                        invalidateRect(salePriceGrid.getBounds());
                    }else if(currentPage.equals(pageSaleByTime)){
                        // Example: accValue 1,500,000 with accumulated volume 100 and lotSize 100
                        // gives 150. With no volume the average stays 0.
                        if(deal.getAccVolume() > 0){
                            avgQty = deal.accValue / (deal.getAccVolume() * t.lotSize);
                        }

                        // Change is measured against priorClose, and is 0 when there is none.
                        chg = t.priorClose > 0 ? deal.price - t.priorClose : 0;
                        updateSaleByTimeRow(deal.side, deal.price, deal.volume * t.lotSize, chg, avgQty, deal.tradeTime, -1);
                        invalidateRect(saleTimeGrid.getBounds());
                    }

                    // The price card is updated for every L+ message, whatever the tab.
                    updateLastSalePrice(deal.price, deal.high, deal.low, deal.accValue, deal.getAccVolume(), t);
                    invalidateRect(priceCard.bounds);
                    break;

                case "LO":

                    // LO messages only matter on the Odd Lot tab, where they update the card and
                    // insert the trade at the top of the trades list.
                    OddLotMessage tk = (OddLotMessage) message;
                    if(currentPage.equals(pageViewOddLot)){
                        showOddLotStockVolume(tk.price, tk.deals, tk.accVolume, tk.accValue, tk.high, tk.low);
                        updateLastSaleTicker(tk.price, tk.side, tk.volume, tk.tradeTime, -1, t);
                        invalidateRect(priceCard.bounds);
                        invalidateRect(oddLotTradesGrid.getBounds());
                    }
                    break;
            }
        }catch(Exception ex){
            AppSession.logError("ReceiveMessage", ex);
        }
    }

    /**
     * Live derivative messages for the order whose name equals currentSymbol. Like handleQuote, it
     * drops everything while inactive or loading. Codes TP and LS are handled.
     */
    @Override
    public void handleOrder(Message message, OrderBook.Order o){
        try{
            if(!active) return;
            if(loading) return;

            if(o == null){
                return;
            }

            if(!o.orderName.equals(currentSymbol)){
                return;
            }
            double avg = 0;
            double chg;

            switch (message.getCode()){
                case "TP":

                    TopPriceUpdate priceUpdate = (TopPriceUpdate) message;
                    if(currentPage.equals(pageStockInPlay)){
                        // Tfex depth goes through updateTopPriceLevels, which keeps the stored
                        // level prices current.
                        updateTopPriceLevels(priceUpdate.side, ValueFormatter.toDouble(priceUpdate.price1), ValueFormatter.toDouble(priceUpdate.price2), ValueFormatter.toDouble(priceUpdate.price3), ValueFormatter.toDouble(priceUpdate.price4), ValueFormatter.toDouble(priceUpdate.price5), priceUpdate.volume1, priceUpdate.volume2, priceUpdate.volume3, priceUpdate.volume4, priceUpdate.volume5);
                        invalidateRect(stockInPlayGrid.getBounds());
                    }
                    break;

                case "LS":

                    LastSaleMessage tf = (LastSaleMessage) message;

                    if(currentPage.equals(pageStockInPlay)){

                        // Each LS message counts as exactly one deal on its side.
                        updateBuySellVolume(tf.getSide(), tf.price, tf.volume, 1);
                        if(tf.getSide().equals("B")){
                            buyDealCount += 1;
                        }else if(tf.getSide().equals("S")){
                            sellDealCount += 1;
                        }
                        updateTotalVolumeAndDeals(tf.longVolume, tf.shortVolume, tf.openVolume);
                        invalidateRect(stockInPlayGrid.getBounds());
                    }else if(currentPage.equals(pageSaleByPrice)){

                        updateSaleByPriceBuySell(tf.price, tf.getSide(), 1, tf.volume, false);
                        invalidateRect(salePriceGrid.getBounds());
                    }else if(currentPage.equals(pageSaleByTime)){
                        // The average is accValue over accVolume with no lot factor; zero volume
                        // leaves it at 0.
                        if(tf.accVolume > 0){
                            avg = tf.accValue / (tf.accVolume);
                        }

                        // Change for live Tfex trades is measured against the order's prevSettlePrice,
                        // the same reference the page load uses.
                        chg = tf.price - o.prevSettlePrice;
                        updateSaleByTimeRowTfex(tf.getSide(), tf.price, tf.volume, chg, avg, tf.tradeTime, -1);
                        invalidateRect(saleTimeGrid.getBounds());
                    }

                    // The card is updated on every tab except Odd Lot.
                    if(!currentPage.equals(pageViewOddLot)){
                        updateLastSalePriceTfex(tf.price, tf.high, tf.low, tf.accValue, tf.accVolume, o);
                        invalidateRect(priceCard.bounds);
                    }
                    break;
            }
        }catch(Exception ex){
            AppSession.logError("ReceiveMessageTFEX", ex);
        }
    }

    /**
     * Deactivates first so that any later live message returns early. Then it destroys the grids
     * and panels and drops the loaded data and the instrument references.
     */
    @Override
    public void clear(){
        try{
            active = false;
            stockInPlayGrid.destroy();
            salePriceGrid.destroy();

            oddLotTradesGrid.destroy();
            priceCard.release();
            oddLotGrid.destroy();
            saleTimeGrid.destroy();
            headerPanel.dispose();
            symbolPanel.dispose();
            tabPanel.dispose();

            // pageData is cleared and nulled; a loader that runs afterwards would create a new
            // one.
            if(pageData != null){
                pageData.clearRecords();
                pageData = null;
            }

            if(stockInfo != null){
                stockInfo = null;
            }

            if(seriesInfo != null){
                seriesInfo = null;
            }
        }catch(Exception ex){
            AppSession.logError("OnExit", ex);
        }
    }

}
