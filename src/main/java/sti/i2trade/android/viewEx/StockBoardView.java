/*
 * Shows a page of four instruments from the user's favorites, each in its own slot with a price
 * row, a five-level bid/offer grid, a last-sale ticker, a bid/offer ratio bar and a volume row.
 * Choosing a page in setFavPage clears all slots, asks AppSession for the page's symbols and
 * starts a background load. When the load finishes, updateToControl or updateToControlTfex fills
 * each slot from the parsed snapshot. After that, handleQuote and handleOrder apply live messages
 * to the slot whose position in the page's favorite list matches the instrument. Messages are
 * dropped while the view is inactive or a load is running. The static bidTotals and offerTotals
 * maps, keyed by slot, carry the depth sums that the ratio bar reads.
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

import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.ProgressBarView;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.TopPriceUpdate;
import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;

import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Equity instruments come through the QuoteBook path and the other store through the OrderBook
 * path. Each path has its own loader, data set, depth accumulators and update methods, but both
 * write into the same four slot panels. Both paths find the slot in the same way: the symbol's
 * position in AppSession.getFavoriteList(pageIndex), where only positions 0 to 3 are shown.
 */
public class StockBoardView implements app.auth.ChartListener
{
    //--- Layout metrics ---
    private final float viewWidth;
    /**
     * The width, height and scale are set once in the constructor and handed to every panel. The
     * row numbers in initViews are multiplied by scale to get pixel Y positions. resizeSymbol also
     * uses viewWidth as the base text size of the stock buttons.
     */
    private final float viewHeight;
    private final float scale;
    private final int stockCount = 4;   // 4 instruments per page
    private final int lineCount = 6;
    //--- Device info objects ---
    private MainViewEx host = null;

    //--- UI controls ---
    private ControlPanel sheet = null;   // header: 4 stock buttons, page selector and loading label

    // Per-instrument panels: price bar, bid/offer grid, last-sale ticker, volume bar, progress bar
    // Index 0-3 corresponds to stock slot 1-4
    private ChartView pricePanel1 = null, pricePanel2 = null, pricePanel3 = null,
                      pricePanel4 = null;
    /**
     * The numbered fields and the lists further down refer to the same objects. Slot n in a field
     * name is element n-1 of the list, and that is also position n-1 in the page's favorite list.
     * draw and clear go through the numbered fields, while the update paths go through the lists.
     */
    private TableView tradePanel1 = null, tradePanel2 = null, tradePanel3 = null,
                      tradePanel4 = null;
    private TableView lastSalePanel1 = null, lastSalePanel2 = null, lastSalePanel3 = null,
                      lastSalePanel4 = null;
    private ChartView volumePanel1 = null, volumePanel2 = null, volumePanel3 = null,
                      volumePanel4 = null;
    private ProgressBarView barChart1 = null, barChart2 = null, barChart3 = null,
                            barChart4 = null;

    //--- State ---
    private boolean active = false;
    /**
     * When set, this data set is emptied and dropped in clear().
     */
    private DataSet pendingData = null;
    /**
     * These strings are the choices passed to the popup behind the "select" button. They must
     * match the case labels in setFavPage exactly, or a chosen page is ignored there.
     */
    List<String> favoriteNames;

    /**
     * The icon is decoded once in initViews and shared by the four stock buttons. It is recycled
     * and set to null in clear().
     */
    Bitmap searchIcon = null;

    //--- Control callbacks ---
    private final SelectionListener buttonListener = new SelectionListener()
    {
        // The "select" control opens the page popup, showing the page names and the current page
        // text. Any other control name, which in this layout means stock1 to stock4, opens the
        // find-stock dialog with that name. onMessage type 1 later passes its sender on to
        // setNewStock as the control name, and setNewStock maps "stock1" to "stock4" to slots 1 to
        // 4.
        @Override
        public void onSelected(ControlPanel.Control sender)
        {
            try
            {
                if (sender.name.equals("select"))
                    host.showPopupDialog(sender.name, favoriteNames, sender.text);
                else
                    host.showFindStockDialog(sender.name, sender.text);
            }
            catch (Exception ex)
            {
                AppSession.logError("OnButtonClick", ex);
            }
        }
    };
    /**
     * One listener serves every panel. Each callback invalidates only the bounds of the panel that
     * changed rather than the whole host, so a single panel refresh does not redraw all four
     * slots.
     */
    private final ChartListener priceListener = new ChartListener()
    {
        @Override
        public void onViewUpdated(ChartView item)
        {
            invalidateRect(item.bounds);
        }

        @Override
        public void onItemClicked(TableView item)
        {
            Rect rc = item.getBounds();
            invalidateRect(rc);
        }
    };

    //--- Per-instrument component lists (indexed 0-3) ---
    List<ChartView> pricePanels = null;   // price bar per instrument
    /**
     * These lists are filled in initViews in slot order, so get(0) is slot 1 and get(3) is slot 4.
     * Every update method indexes them with the favorite-list position, which is therefore
     * required to be 0 to 3. The callers check this before indexing.
     */
    List<TableView> tradePanels = null;   // bid/offer grid per instrument
    List<ChartView> volumePanels = null;  // volume bar per instrument
    List<TableView> lastSalePanels = null;
    List<ProgressBarView> barCharts = null;  // bid/offer ratio bar per instrument
    //--- Volume accumulators for aggregate totals ---
    double bidVolume1, bidVolume2, bidVolume3, bidVolume4, bidVolume5;
    /**
     * These are the equity depth volumes of the most recent updateTopPrice call, one field per
     * level and side. The fields are shared by all four slots. Each call overwrites all five
     * fields of its side before adding them up, so the sum stored in bidTotals or offerTotals
     * comes from that one call.
     */
    double offerVolume1, offerVolume2, offerVolume3, offerVolume4, offerVolume5;

    /**
     * The value is 0 until the first successful setFavPage, which sets it to 1 to 5. It is the
     * page key for every AppSession favorite lookup, so it is set before any load of the new page
     * starts.
     */
    int pageIndex = 0;   // active favorites page (1-5)

    // Total bid / offer volume per instrument slot
    private static Map<Integer, Double> bidTotals = null;
    /**
     * The two maps are static, so all instances share them. The constructor creates them only when
     * they are null, and clear() empties them but keeps the objects. Keys are slot indexes 0 to 3,
     * and values are the summed five-level volume of the latest update for that side.
     * updateTopPrice and updateTopPriceTfex both read and write them.
     */
    private static Map<Integer, Double> offerTotals = null;

    //--- Runtime state ---
    private boolean loading = false;
    /**
     * While loading is true, handleQuote and handleOrder return at once and the "splash" label is
     * shown. topBboData is created on first use by TopBboLoader, filled from the server response,
     * consumed by updateToControl and then emptied with clearRecords.
     */
    private DataSet topBboData = null;
    private final TopBboLoader topBboLoader = new TopBboLoader();
    private DataSet tfexTopBboData = null;
    private final TfexTopBboLoader tfexTopBboLoader = new TfexTopBboLoader();
    /**
     * These mirror bidVolume1 to bidVolume5 and offerVolume1 to offerVolume5 for the OrderBook
     * path. updateTopPriceTfex skips any level sent with volume -1, so that level's field keeps
     * the value stored by an earlier call.
     */
    double tfexBidVolume1, tfexBidVolume2, tfexBidVolume3, tfexBidVolume4, tfexBidVolume5;
    double tfexOfferVolume1, tfexOfferVolume2, tfexOfferVolume3, tfexOfferVolume4,
           tfexOfferVolume5;

    //---- constructor ----

    public StockBoardView(MainViewEx mainView, float glassTop, float glassScale,
            float width, float height)
    {
        // host must be assigned before initViews runs, because initViews decodes the search icon
        // through host.getResources(). scale must also be set first, because every row position is
        // multiplied by it.
        host = mainView;
        scale = glassScale;
        viewWidth = width;
        viewHeight = height;
        // Favorite page labels; setFavPage() maps these to pageIndex 1-5
        favoriteNames = new ArrayList<String>();
        // The five page names appear in the popup in this order. setFavPage maps "Favorites-1" to
        // page 1, and so on up to page 5.
        favoriteNames.add("Favorites-1");
        favoriteNames.add("Favorites-2");
        favoriteNames.add("Favorites-3");
        favoriteNames.add("Favorites-4");
        favoriteNames.add("Favorites-5");

        // Creating the maps only when they are null keeps totals that an earlier instance stored,
        // unless that instance's clear() emptied them.
        if (bidTotals == null) bidTotals = new LinkedHashMap<Integer, Double>();
        if (offerTotals == null) offerTotals = new LinkedHashMap<Integer, Double>();

        initViews();
    }

    //---- block methods ----

    private void initViews()
    {
        //--- Layout rows (multiplied by scale) ---
        final float priceRow1Y = (float) (3.7f + 0.2);
        // The rows for one slot are stacked from its price row. For the top slots, priceRow1Y is
        // about 3.9, so tradeRow1Y is 5.1, barRow1Y is 11.1, barRow1Bottom is 12.1, volRow1Y is
        // 12.2 and volRow1Bottom is 13.2. The six-unit gap between the grid and the bar is the
        // space given to the five-row grid.
        final float tradeRow1Y = priceRow1Y + 1.2f;
        final float barRow1Y = tradeRow1Y + 6.0f;
        final float barRow1Bottom = barRow1Y + 1.0f;
        final float volRow1Y = barRow1Y + 1.1f;
        final float volRow1Bottom = volRow1Y + 1.0f;

        // The bottom slots use the same offsets from about 14.2. That gives tradeRow2Y 15.4,
        // barRow2Y 21.4, barRow2Bottom 22.4, and both volRow2Y and volRow4Y at about 22.5.
        final float priceRow2Y = (float) (14.0f + 0.2);
        final float tradeRow2Y = 1.2f + priceRow2Y;
        final float barRow2Y = 6.0f + tradeRow2Y;
        final float barRow2Bottom = barRow2Y + 1.0f;
        final float volRow2Y = (float) (barRow2Y + 1.1);
        final float volRow4Y = 1.1f + barRow2Y;
        try
        {
            // Everything below runs in one try block. If any step throws, the rest of the panels
            // stay null and the exception is only logged as "InitView".
            sheet = new ControlPanel(viewHeight , viewWidth );
            searchIcon = BitmapFactory.decodeResource(host.getResources(),
                    com.belronia.i2trade.DroidExtra.R.drawable.search_symbol);
            // The stock buttons are named "stock1" to "stock4". setNewStock, setFavPage,
            // updateToControl and resizeSymbol all rebuild these names as "stock" plus the slot
            // number. Slots 1 and 2 sit at x 1.0, slots 3 and 4 at x 50.4, and the two Y values
            // line up with the top and bottom rows.
            sheet.addIconButton(9, "stock1", searchIcon,
                    "", 1.0f, 3.8500001f * scale, 14.0f,
                    scale, 0.0f, 0.0f,true);
            sheet.addIconButton(9, "stock2", searchIcon,
                    "", 1.0f, 14.2f * scale, 14.0f,
                    scale, 0.0f, 0.0f,true);
            sheet.addIconButton(9, "stock3", searchIcon,
                    "", 50.4f, 3.8500001f * scale, 14.0f,
                    scale, 0.0f, 0.0f,true);
            sheet.addIconButton(9, "stock4", searchIcon,
                    "", 50.4f, 14.2f * scale, 14.0f,
                    scale, 0.0f, 0.0f,true);

            // The stock button text is set to black. updateToControl later writes the instrument
            // symbol into these buttons through sheet.setText.
            sheet.getControl("stock1").textColor = Color.BLACK;
            sheet.getControl("stock2").textColor = Color.BLACK;
            sheet.getControl("stock3").textColor = Color.BLACK;
            sheet.getControl("stock4").textColor = Color.BLACK;

            // The "splash" label is hidden right after it is created. Only setLoading shows it,
            // for as long as a background load runs.
            sheet.addSimpleButton(5, "splash", "Loading...",
                    44.0f, 9.0f * scale, 12.0f, scale);
            // The "select" button carries the current page name. setFavPage writes it with
            // sheet.setText and then invalidates only this control's bounds.
            sheet.addSimpleButton(3, "select", "", 84.0f,
                    2.4f * scale, 15.0f, scale);

            sheet.setListener(buttonListener);
            sheet.getControl("splash").visible = false;

            //--- Instrument panel 1 — top-left: price, bid/offer grid, last sale, progress bar, volume ---
            pricePanel1 = new ChartView("intzaPrice1", scale, viewHeight, viewWidth - 1.0f, 0.5f, 3.7f, 49.4f, 5.0f);
            // The label keys "last", "chg", "pchg", "high" and "low" are looked up by name in
            // updateLastSalePrice and updateLastPriceTfex, so renaming one breaks those lookups.
            // "@h" and "@l" are fixed captions that nothing updates.
            pricePanel1.addLabel("last", "", 16.0f, priceRow1Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel1.addLabel("chg", "", 22.5f, priceRow1Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel1.addLabel("pchg", "", 28.0f, priceRow1Y, 1.0f, 7.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel1.addLabel("@h", "H:", 34.0f, priceRow1Y, 1.0f, 2.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            pricePanel1.addLabel("high", "", 36.0f, priceRow1Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel1.addLabel("@l", "L:", 42.0f, priceRow1Y, 1.0f, 2.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            pricePanel1.addLabel("low", "", 44.0f, priceRow1Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);

            // Bid/offer grid: bidvol | bid | offer | offvol  (5 rows)
            tradePanel1 = new TableView("intzaTP1", 0.5f, tradeRow1Y, 30.0f , scale, viewHeight, viewWidth - 1.0f, 5, 5, true, false);
            // Grid rows 0 to 4 hold depth levels 1 to 5. Column names must stay "bidvol", "bid",
            // "offer" and "offvol", because the depth update methods address cells by these names.
            // The widths 27, 23, 23 and 27 add up to 100.
            tradePanel1.addColumnAligned("bidvol", "Volume", 27.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel1.addColumnAligned("bid", "Bid", 23.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel1.addColumnAligned("offer", "Offer", 23.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel1.addColumnAligned("offvol", "Volume", 27.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel1.reload();

            // Last-sale ticker: col0 B/S(20), col1 volume(45), col2 price(35) = 100%
            lastSalePanel1 = new TableView("intzaInfoLS1", 30.7f, tradeRow1Y, 18.7f, scale, viewHeight, viewWidth - 1.0f, 6, 6, true, false);
            // Snapshot loads overwrite rows 0, 1, 2 and so on in order, while live trades insert a
            // new row at position 0. The column keys "side", "volume" and "price" are what the
            // ticker update methods write.
            lastSalePanel1.addColumn("side", "B/S", 20.0f, 0.0f, Paint.Align.CENTER);
            lastSalePanel1.addColumnAligned("volume", "Volume", 45.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSalePanel1.addColumnAligned("price", "Price", 35.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSalePanel1.reload();

            // Progress bar: total bid vs total offer volume ratio
            barChart1 = new ProgressBarView("intzaBarChart1", new Rect((int) (viewHeight * 0.5f), (int) (barRow1Y * scale), (int) (viewHeight * 30.5f), (int) (scale * barRow1Bottom)), viewWidth - 5.0f, false);
            // The bar's text is the bid share of total depth as a whole-number percent, set by
            // updateTopPrice or updateTopPriceTfex. resetValue clears it when the slot changes.
            barChart1.strokeColor = 0;

            // Volume bar: open/buy/sell volumes; updated by updateAllVolume()
            volumePanel1 = new ChartView("intzaVol1", scale, viewHeight, viewWidth - 1.0f, 0.5f, volRow1Y, 49.4f, volRow1Bottom);
            // Only "openvol", "buyvol" and "sellvol" are updated, by updateAllVolume and
            // updateAllVolumeTfex. The "@" labels are fixed captions.
            volumePanel1.addLabel("@openvol", "OpenVol", 0.5f, volRow1Y, 1.0f, 7.0f, Color.LTGRAY, -1, false, Paint.Align.LEFT);
            volumePanel1.addLabel("openvol", "", 7f, volRow1Y, 1.0f, 8.0f, Color.WHITE, 0, false, Paint.Align.LEFT);
            volumePanel1.addLabel("@buyvol", "BuyVol", 17f, volRow1Y, 1.0f, 6.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            volumePanel1.addLabel("buyvol", "", 23.0f, volRow1Y, 1.0f, 8.0f, AppSession.ColorPalette.amberColor, 0, false, Paint.Align.LEFT);
            volumePanel1.addLabel("@sellvol", "SellVol", 33f, volRow1Y, 1.0f, 6.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            volumePanel1.addLabel("sellvol", "", 39.0f, volRow1Y, 1.0f, 8.0f, AppSession.ColorPalette.pinkColor, 0, false, Paint.Align.LEFT);

            //--- Instrument panel 2 — bottom-left: same layout as panel 1, on the lower rows ---
            pricePanel2 = new ChartView("intzaPrice2", scale, viewHeight, viewWidth - 1.0f, 0.5f, 14.0f, 49.4f, 15.3f);
            // Slot 2 repeats slot 1's label set on the lower price row, with the panel spanning
            // 14.0 to 15.3.
            pricePanel2.addLabel("last",  "", 16.0f, priceRow2Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel2.addLabel("chg",   "", 22.5f, priceRow2Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel2.addLabel("pchg",  "", 28.0f, priceRow2Y, 1.0f, 7.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel2.addLabel("@h",    "H:", 34.0f, priceRow2Y, 1.0f, 2.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            pricePanel2.addLabel("high",  "", 36.0f, priceRow2Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel2.addLabel("@l",   "L:", 42.0f, priceRow2Y, 1.0f, 2.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            pricePanel2.addLabel("low",   "", 44.0f, priceRow2Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);

            // Slot 2's grid uses the same column names and widths as slot 1, starting at the lower
            // trade row.
            tradePanel2 = new TableView("intzaTP1", 0.5f, tradeRow2Y, 30.0f, scale, viewHeight, viewWidth - 1.0f, 5, 5, true, false);
            tradePanel2.addColumnAligned("bidvol", "Volume", 27.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel2.addColumnAligned("bid",  "Bid", 23.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel2.addColumnAligned("offer", "Offer", 23.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel2.addColumnAligned("offvol", "Volume", 27.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel2.reload();

            // Slot 2's ticker has the same three columns as slot 1, on the lower trade row.
            lastSalePanel2 = new TableView("intzaInfoLS2", 30.7f, tradeRow2Y, 18.7f, scale, viewHeight, viewWidth - 1.0f, 6, 6, true, false);
            lastSalePanel2.addColumn("side", "B/S", 20.0f, 0.0f, Paint.Align.CENTER);
            lastSalePanel2.addColumnAligned("volume", "Volume", 45.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSalePanel2.addColumnAligned("price", "Price", 35.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSalePanel2.reload();

            // Slot 2's ratio bar uses the same horizontal span as slot 1, between barRow2Y and
            // barRow2Bottom.
            barChart2 = new ProgressBarView("intzaBarChart2", new Rect((int) (viewHeight * 0.5f), (int) (barRow2Y * scale), (int) (viewHeight * 30.5f), (int) (scale * barRow2Bottom)), viewWidth - 5.0f, false);
            barChart2.strokeColor = 0;
            // The bottom edge is computed inline as volRow2Y + 1.0, which is about 23.5.
            volumePanel2 = new ChartView("intzaVol2", scale, viewHeight, viewWidth - 1.0f, 0.5f, volRow2Y, 49.4f, volRow2Y + 1.0f);
            volumePanel2.addLabel("@openvol", "OpenVol", 0.5f, volRow2Y, 1.0f, 7.0f, Color.LTGRAY, -1, false, Paint.Align.LEFT);
            volumePanel2.addLabel("openvol", "", 7.0f, volRow2Y, 1.0f, 8.0f, Color.WHITE, 0, false, Paint.Align.LEFT);
            volumePanel2.addLabel("@buyvol", "BuyVol", 17f, volRow2Y, 1.0f, 6.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            volumePanel2.addLabel("buyvol", "", 23.0f, volRow2Y, 1.0f, 8.0f, AppSession.ColorPalette.amberColor, 0, false, Paint.Align.LEFT);
            volumePanel2.addLabel("@sellvol", "SellVol", 33f, volRow2Y, 1.0f, 6.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            volumePanel2.addLabel("sellvol", "", 39.0f, volRow2Y, 1.0f, 8.0f, AppSession.ColorPalette.pinkColor, 0, false, Paint.Align.LEFT);

            //--- Instrument panel 3 — top-right (x=50.1%): same layout, offset col positions ---
            pricePanel3 = new ChartView("intzaPrice3", scale, viewHeight, viewWidth - 1.0f, 50.1f, 3.7f, 99.5f, 5.0f);
            // Slot 3 uses slot 1's column positions moved to the right half of the view: each X is
            // about 49.5 to 50 larger, for example "last" at 65.5 instead of 16.0.
            pricePanel3.addLabel("last",  "", 65.5f, priceRow1Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel3.addLabel("chg",   "", 72.5f, priceRow1Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel3.addLabel("pchg",  "", 78.0f, priceRow1Y, 1.0f, 7.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel3.addLabel("@h",    "H:", 84.0f, priceRow1Y, 1.0f, 2.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            pricePanel3.addLabel("high",  "", 86.0f, priceRow1Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel3.addLabel("@l",   "L:", 92.0f, priceRow1Y, 1.0f, 2.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            pricePanel3.addLabel("low",   "", 94.0f, priceRow1Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);

            // Slot 3's grid starts at x 50.1 and is 30.2 wide, a little wider than the left grids.
            // The column percentages stay the same.
            tradePanel3 = new TableView("intzaTP3", 50.1f, tradeRow1Y, 30.2f, scale, viewHeight, viewWidth - 1.0f, 5, 5, true, false);
            tradePanel3.addColumnAligned("bidvol",  "Volume", 27.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel3.addColumnAligned("bid", "Bid", 23.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel3.addColumnAligned("offer", "Offer", 23.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel3.addColumnAligned("offvol", "Volume", 27.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel3.reload();

            // The right-hand tickers start at 80.5 and are 19 wide, compared with 30.7 and 18.7 on
            // the left.
            lastSalePanel3 = new TableView("intzaInfoLS3", 80.5f, tradeRow1Y, 19f, scale, viewHeight, viewWidth - 1.0f, 6, 6, true, false);
            lastSalePanel3.addColumn("side", "B/S", 20.0f, 0.0f, Paint.Align.CENTER);
            lastSalePanel3.addColumnAligned("volume", "Volume", 45.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSalePanel3.addColumnAligned("price", "Price", 35.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSalePanel3.reload();

            // Slot 3's ratio bar uses the same bar rows as slot 1, with the right-half X span.
            barChart3 = new ProgressBarView("intzaBarChart3", new Rect((int) (viewHeight * 50.1f), (int) (barRow1Y * scale), (int) (viewHeight * 80.3f), (int) (scale * barRow1Bottom)),viewWidth - 5.0f , false);
            barChart3.strokeColor = 0;
            // The volume labels are moved right by exactly 50 units from slot 1, except
            // "@openvol", which starts at the panel's left edge of 50.1.
            volumePanel3 = new ChartView("intzaVol3", scale, viewHeight, viewWidth - 1.0f, 50.1f, volRow1Y, 99.5f, volRow1Bottom);
            volumePanel3.addLabel("@openvol", "OpenVol", 50.1f, volRow1Y, 1.0f, 7.0f, Color.LTGRAY, -1, false, Paint.Align.LEFT);
            volumePanel3.addLabel("openvol", "", 57f, volRow1Y, 1.0f, 8.0f, Color.WHITE, 0, false, Paint.Align.LEFT);
            volumePanel3.addLabel("@buyvol", "BuyVol", 67f, volRow1Y, 1.0f, 6.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            volumePanel3.addLabel("buyvol", "", 73.0f, volRow1Y, 1.0f, 8.0f, AppSession.ColorPalette.amberColor, 0, false, Paint.Align.LEFT);
            volumePanel3.addLabel("@sellvol", "SellVol", 83f, volRow1Y, 1.0f, 6.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            volumePanel3.addLabel("sellvol", "", 89.0f, volRow1Y, 1.0f, 8.0f, AppSession.ColorPalette.pinkColor, 0, false, Paint.Align.LEFT);

            //--- Instrument panel 4 — bottom-right (x=50.1%): panel 3 layout on the lower rows ---
            pricePanel4 = new ChartView("intzaPrice4", scale, viewHeight, viewWidth - 1.0f, 50.1f, 14.0f, 99.5f, 15.3f);
            // Slot 4 repeats slot 3's label positions on the lower price row.
            pricePanel4.addLabel("last",   "", 65.5f, priceRow2Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel4.addLabel("chg",    "", 72.5f, priceRow2Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel4.addLabel("pchg", "",   78.0f, priceRow2Y, 1.0f, 7.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel4.addLabel("@h",    "H:", 84.0f,  priceRow2Y, 1.0f, 2.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            pricePanel4.addLabel("high",   "", 86.0f,  priceRow2Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);
            pricePanel4.addLabel("@l",   "L:", 92.0f,  priceRow2Y, 1.0f, 2.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            pricePanel4.addLabel("low",    "", 94.0f,  priceRow2Y, 1.0f, 6.0f, Color.YELLOW, 0, false, Paint.Align.LEFT);

            // Slot 4's grid is placed in the same way as slot 3's, on the lower trade row.
            tradePanel4 = new TableView("intzaTP4", 50.1f, tradeRow2Y, 30.2f, scale, viewHeight, viewWidth - 1.0f, 5, 5, true, false);
            // The column widths here are 28, 22, 22 and 28, which also add up to 100.
            tradePanel4.addColumnAligned("bidvol",  "Volume", 28.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel4.addColumnAligned("bid", "Bid", 22.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel4.addColumnAligned("offer", "Offer", 22.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel4.addColumnAligned("offvol", "Volume", 28.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            tradePanel4.reload();

            // Slot 4's ticker has the same columns as slot 3, on the lower trade row.
            lastSalePanel4 = new TableView("intzaInfoLS4", 80.5f, tradeRow2Y, 19f, scale, viewHeight, viewWidth - 1.0f, 6, 6, true, false);
            lastSalePanel4.addColumn("side", "B/S", 20.0f, 0.0f, Paint.Align.CENTER);
            lastSalePanel4.addColumnAligned("volume", "Volume", 45.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSalePanel4.addColumnAligned("price", "Price", 35.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSalePanel4.reload();

            // Slot 4's ratio bar uses the right-half X span on the lower bar rows.
            barChart4 = new ProgressBarView("intzaBarChart4", new Rect((int) (50.1f * viewHeight), (int) (barRow2Y * scale), (int) (viewHeight * 80.3f), (int) (scale * barRow2Bottom)),viewWidth - 5.0f , false);
            barChart4.strokeColor = 0;
            // volRow4Y has the same value as volRow2Y, so the bottom-left and bottom-right volume
            // rows line up.
            volumePanel4 = new ChartView("intzaVol4", scale, viewHeight, viewWidth - 1.0f, 50.1f, volRow4Y, 99.5f, volRow4Y + 1.0f);
            volumePanel4.addLabel("@openvol", "OpenVol", 50.1f, volRow4Y, 1.0f, 7.0f, Color.LTGRAY, -1, false, Paint.Align.LEFT);
            volumePanel4.addLabel("openvol", "", 57f, volRow4Y, 1.0f, 8.0f, Color.WHITE, 0, false, Paint.Align.LEFT);
            volumePanel4.addLabel("@buyvol", "BuyVol", 67f, volRow4Y, 1.0f, 6.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            volumePanel4.addLabel("buyvol", "", 73.0f, volRow4Y, 1.0f, 8.0f, AppSession.ColorPalette.amberColor, 0, false, Paint.Align.LEFT);
            volumePanel4.addLabel("@sellvol", "SellVol", 83f, volRow4Y, 1.0f, 6.0f, Color.LTGRAY, 0, false, Paint.Align.LEFT);
            volumePanel4.addLabel("sellvol", "", 89.0f, volRow4Y, 1.0f, 8.0f, AppSession.ColorPalette.pinkColor, 0, false, Paint.Align.LEFT);


            // Price and volume panels register through setListener, and grids and tickers through
            // setRefreshListener. All of them report to priceListener, which invalidates just
            // their bounds.
            pricePanel1.setListener(priceListener);
            pricePanel2.setListener(priceListener);
            pricePanel3.setListener(priceListener);
            pricePanel4.setListener(priceListener);
            tradePanel1.setRefreshListener(priceListener);
            tradePanel2.setRefreshListener(priceListener);
            tradePanel3.setRefreshListener(priceListener);
            tradePanel4.setRefreshListener(priceListener);
            lastSalePanel1.setRefreshListener(priceListener);
            lastSalePanel2.setRefreshListener(priceListener);
            lastSalePanel3.setRefreshListener(priceListener);
            lastSalePanel4.setRefreshListener(priceListener);
            volumePanel1.setListener(priceListener);
            volumePanel2.setListener(priceListener);
            volumePanel3.setListener(priceListener);
            volumePanel4.setListener(priceListener);

            // The order of adds sets the slot index. If the order changes, updates go to a
            // different slot than the one the favorite list points at.
            pricePanels = new ArrayList<ChartView>();
            pricePanels.add(pricePanel1);
            pricePanels.add(pricePanel2);
            pricePanels.add(pricePanel3);
            pricePanels.add(pricePanel4);

            tradePanels = new ArrayList<TableView>();
            tradePanels.add(tradePanel1);
            tradePanels.add(tradePanel2);
            tradePanels.add(tradePanel3);
            tradePanels.add(tradePanel4);

            volumePanels = new ArrayList<ChartView>();
            volumePanels.add(volumePanel1);
            volumePanels.add(volumePanel2);
            volumePanels.add(volumePanel3);
            volumePanels.add(volumePanel4);

            lastSalePanels = new ArrayList<TableView>();
            lastSalePanels.add(lastSalePanel1);
            lastSalePanels.add(lastSalePanel2);
            lastSalePanels.add(lastSalePanel3);
            lastSalePanels.add(lastSalePanel4);

            barCharts = new ArrayList<ProgressBarView>();
            barCharts.add(barChart1);
            barCharts.add(barChart2);
            barCharts.add(barChart3);
            barCharts.add(barChart4);
        }
        catch (Exception ex) {
            AppSession.logError("InitView", ex);
        }
    }

    /**
     * Only this rectangle of the host is invalidated. Live updates use it so that one slot's
     * change repaints just the panels it touched.
     */
    private void invalidateRect(Rect rc)
    {
        host.postInvalidate(rc.left, rc.top, rc.right, rc.bottom);
    }

    /**
     * The whole host is repainted. This is used after bulk changes: page switches, snapshot fills
     * and the loading label.
     */
    private void invalidateView()
    {
        host.postInvalidate();
    }

    /**
     * A new BackgroundTask is made for each call, and the list goes to the loader's doInBackground
     * as params[0]. The loader object and topBboData are shared by every call.
     */
    private void reloadTopBbo(String list)
    {
        try
        {
            BackgroundTask task = new BackgroundTask();
            task.execute(topBboLoader, list);
        }
        catch (Exception ex) {
            AppSession.logError("ReloadBcMessageData", ex);
        }
    }

    /**
     * This is the same as reloadTopBbo, but it runs TfexTopBboLoader, which fills tfexTopBboData
     * and finishes with updateToControlTfex.
     */
    private void reloadTopBboTfex(String list)
    {
        try
        {
            BackgroundTask task = new BackgroundTask();
            task.execute(tfexTopBboLoader, list);
        }
        catch (Exception ex) {
            AppSession.logError("ReloadBcMessageData", ex);
        }
    }

    /**
     * stockNo 1 to 4 picks the button "stock1" to "stock4". Symbols longer than 8 characters get a
     * text size 1.5 below viewWidth, and shorter ones get viewWidth itself. For example, with a
     * viewWidth of 14, "ABCDEFGHI" gets 12.5 and "ABC" gets 14. A null symbol throws, and the
     * exception is logged as "ResizeSymbol".
     */
    private void resizeSymbol(int stockNo, String symbol)
    {
        float size = 0f;
        try
        {
            if (symbol.length() > 8)
            {
                size= viewWidth-1.5f;
                sheet.getControl("stock" + stockNo).textSize = size;
            }
            else
            {
                size = viewWidth;
               sheet.getControl("stock" + stockNo).textSize = size;
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("ResizeSymbol", ex);
        }
    }

    /**
     * Any name other than the five page names returns without a change. On a new page, all four
     * slots and stock buttons are cleared and the whole view is repainted before the page's
     * symbols are requested. AppSession splits the page into two lists: symbols[0] feeds the
     * equity loader, and symbols[1] feeds the other loader only when
     * AppSession.isExtendedFavorites is set.
     */
    private void setFavPage(String favName)
    {
        try
        {
            int index = 0;
            switch (favName)
            {
                case "Favorites-1":
                    index = 1;
                    break;
                case "Favorites-2":
                    index = 2;
                    break;
                case "Favorites-3":
                    index = 3;
                    break;
                case "Favorites-4":
                    index = 4;
                    break;
                case "Favorites-5":
                    index = 5;
                    break;
				default:
                    return;
            }
            // Choosing the page that is already shown returns here, so its panels are not cleared
            // or reloaded. When reset() runs again while page 1 is showing, nothing is fetched.
            if (pageIndex == index) return;

            sheet.setText("select", favName);
            invalidateRect(sheet.getBounds("select"));
            // pageIndex is set before the loaders start, because updateToControl and the live
            // handlers look up slots in AppSession.getFavoriteList(pageIndex).
            pageIndex = index;

            for (int i = 0; i < 4; i++)
            {
                pricePanels.get(i).resetText();
                tradePanels.get(i).clearAllText();
                volumePanels.get(i).resetText();
                lastSalePanels.get(i).clearAllText();
                barCharts.get(i).resetValue();

                sheet.getControl("stock" + (i + 1)).text = "";
            }
            invalidateView();

            // Both entries start as "", so a list that AppSession leaves empty skips its load.
            String[] symbols = new String[] { "", "" };
            AppSession.getFavListByPage(pageIndex, ".", 4, symbols, false);
            // An empty equity list skips the fetch. The slots have already been cleared above, so
            // they stay blank.
            if (!symbols[0].equals(""))
                reloadTopBbo(symbols[0]);
            if (AppSession.isExtendedFavorites && !symbols[1].equals(""))
                reloadTopBboTfex(symbols[1]);
        }
        catch (Exception ex)
        {
            AppSession.logError("SetFavPage", ex);
        }
    }

    /**
     * loading is set before the splash label changes. The flag is what stops handleQuote and
     * handleOrder from writing into slots while a load is filling them.
     */
    private void setLoading(boolean state)
    {
        try
        {
            loading = state;
            sheet.getControl("splash").visible = state;
            invalidateView();
        }
        catch (Exception ex)
        {
            AppSession.logError("SetLoading", ex);
        }
    }

    /**
     * ctrlName "stock1" to "stock4" gives slot number 1 to 4. The symbol is first looked up as an
     * equity quote, where a quoteId above 0 means it was found. If it is not found there, it is
     * looked up by trimmed name in derivStore, which needs both orderId and underlyingId above 0.
     * Either way the favorite is stored at position index-1 of the current page and a load for
     * just that instrument starts.
     */
    private void setNewStock(String symbol, String ctrlName)
    {
        try
        {
            QuoteBook.Quote qr = AppSession.stockStore.getQuoteBySymbol(symbol);
            int index = 0;
            switch (ctrlName)
            {
                case "stock1":
                    index = 1;
                    break;
                case "stock2":
                    index = 2;
                    break;
                case "stock3":
                    index = 3;
                    break;
                case "stock4":
                    index = 4;
                    break;
				default:
                    break;
            }
            // When the symbol already sits in another position on this page, that position is
            // cleared first, so the page does not show the instrument twice. For example, a symbol
            // shown in slot 3 and now chosen for slot 1 gets num 2: slot 3's panels and button are
            // blanked, then the symbol is stored at position 0.
            if (qr.quoteId > 0)
            {
                int num = AppSession.removeFavoriteIfExists(pageIndex, qr.symbol);
                // Only results 0 to 3 have a panel to clear. Any other return value skips the
                // clearing.
                if (num > -1 && num < 4)
                {
                    // The button that is resized is the target slot's, while the panels being
                    // cleared belong to the old position num.
                    resizeSymbol(index, qr.symbol);
                    pricePanels.get(num).resetText();
                    tradePanels.get(num).clearAllText();
                    volumePanels.get(num).resetText();
                    lastSalePanels.get(num).clearAllText();
                    barCharts.get(num).resetValue();

                    sheet.getControl("stock" + (num+1)).text = "";
                    invalidateView();
                }

                // index - 1 turns slot number 1 to 4 into list position 0 to 3.
                AppSession.setFavoriteStock(pageIndex, index - 1, qr.symbol);
                // The equity load is keyed by the numeric quoteId as text. updateToControl maps
                // each returned security_number back to a quote with getQuoteById.
                reloadTopBbo(Integer.toString(qr.quoteId));
            }
            else
            {
                // Names are trimmed here and in updateToControlTfex, so the stored orderName is
                // what later favorite-list lookups compare against.
                OrderBook.Order dt = AppSession.derivStore.getByName(symbol.trim());
                if (dt.orderId > 0 && dt.underlyingId > 0)
                {
                    int num = AppSession.removeFavoriteIfExists(pageIndex, dt.orderName);
                    if (num > -1 && num < 4)
                    {
                        resizeSymbol(index, dt.orderName);
                        pricePanels.get(num).resetText();
                        tradePanels.get(num).clearAllText();
                        volumePanels.get(num).resetText();
                        lastSalePanels.get(num).clearAllText();
                        barCharts.get(num).resetValue();

                        sheet.getControl("stock" + (num + 1)).text = "";
                        invalidateView();
                    }
                    AppSession.setFavoriteStock(pageIndex, index - 1, dt.orderName);
                    reloadTopBboTfex(dt.orderName);
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("SetNewStock", ex);
        }
    }

    /**
     * All three counts are formatted with formatKiloCount at width 7. The grid must have the
     * "openvol", "buyvol" and "sellvol" items that initViews adds.
     */
    private void updateAllVolume(long open, long buy, long sell, ChartView grid)
    {
        try
        {
            grid.getItem("openvol").setText(ValueFormatter.formatKiloCount(open, true, 7));
            grid.getItem("buyvol").setText(ValueFormatter.formatKiloCount(buy, true, 7));
            grid.getItem("sellvol").setText(ValueFormatter.formatKiloCount(sell, true, 7));
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateAllVolume", ex);
        }
    }

    /**
     * The formatting is the same as updateAllVolume. Only the error tag differs, so the two paths
     * log separately.
     */
    private void updateAllVolumeTfex(long open, long buy, long sell, ChartView grid)
    {
        try
        {
            grid.getItem("openvol").setText(ValueFormatter.formatKiloCount(open, true, 7));
            grid.getItem("buyvol").setText(ValueFormatter.formatKiloCount(buy, true, 7));
            grid.getItem("sellvol").setText(ValueFormatter.formatKiloCount(sell, true, 7));
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateAllVolumeTFEX", ex);
        }
    }

    /**
     * Fills the price row of an equity slot. A lastPrice of 0 falls back to qr.priorClose and leaves
     * change and percent at 0 in the default yellow. Percent is change over qr.priorClose times 100; for
     * example, 10.5 against 10.0 gives 0.5 and 5%. When qr.priorClose is 0 the division is skipped.
     */
    private void updateLastSalePrice(QuoteBook.Quote qr, double lastPrice,
            double highPrice, double lowPrice, ChartView grid)
    {
        try
        {
            int color = AppSession.ColorPalette.yellowColor;
            double change = 0;
            double percent = 0;
            if (lastPrice == 0)
                lastPrice = qr.priorClose;
            else if (qr.priorClose > 0)
            {
                change = lastPrice - qr.priorClose;
                percent = 100 * (change / qr.priorClose);
                // The trend color is computed only when a change was computed. A zero last price
                // or a zero prior close keeps yellow on all three fields.
                color = TradeHelper.getOptionPriceTrend(lastPrice, qr);
            }
            grid.getItem("last").setText(ValueFormatter.formatNumber(lastPrice));
            grid.getItem("last").color = color;

            grid.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(change, true, ""));
            grid.getItem("chg").color = color;

            grid.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(percent, true, "%"));
            grid.getItem("pchg").color = color;

            // High and low are colored one by one against qr, even when the last price fell back
            // to the prior close. The "SS" path passes 0 for both.
            grid.getItem("high").setText(ValueFormatter.formatNumber(highPrice));
            grid.getItem("high").color = TradeHelper.getOptionPriceTrend(highPrice, qr);

            grid.getItem("low").setText(ValueFormatter.formatNumber(lowPrice));
            grid.getItem("low").color = TradeHelper.getOptionPriceTrend(lowPrice, qr);
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateLastSalePrice", ex);
        }
    }

    /**
     * Derivatives price row. prevSettlePrice is the base for change. For example, last 102 with prevSettlePrice
     * 100 gives change 2 and percent 2%. A zero prevSettlePrice shows it as the last price with blank
     * change fields, which avoids dividing by zero.
     */
    private void updateLastPriceTfex(OrderBook.Order dt, double lastPrice,
            double highPrice, double lowPrice, ChartView grid)
    {
        try
        {
            if (lastPrice == 0)
                lastPrice = dt.prevSettlePrice;
            if (dt.prevSettlePrice != 0)
            {
                double change = lastPrice - dt.prevSettlePrice;
                double percent =(change / dt.prevSettlePrice) * 100;
                int color = TradeHelper.getPriceTrend(lastPrice, dt);

                // In this branch the last, change and percent fields use dt.decimals. The fallback
                // branch below formats the prior settle price without dt.decimals and writes the
                // text field directly instead of calling setText.
                grid.getItem("last").setText(ValueFormatter.formatNumber(lastPrice, dt.decimals));
                grid.getItem("last").color = color;
                grid.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(change, true, "", dt.decimals));
                grid.getItem("chg").color = color;
                grid.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits(percent, true, "%", dt.decimals));
                grid.getItem("pchg").color = color;
            }
            else
            {
                grid.getItem("last").text = ValueFormatter.formatNumber(dt.prevSettlePrice);
                grid.getItem("last").color = Color.YELLOW;
                grid.getItem("chg").text = "";
                grid.getItem("pchg").text = "";
            }
            grid.getItem("high").setText(ValueFormatter.formatNumber(highPrice, dt.decimals));
            grid.getItem("high").color = TradeHelper.getPriceTrend(highPrice, dt);

            grid.getItem("low").setText(ValueFormatter.formatNumber(lowPrice,dt.decimals));
            grid.getItem("low").color = TradeHelper.getPriceTrend(lowPrice, dt);
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateLastPriceTFEX", ex);
        }
    }

    /**
     * An index of -1 creates a new row and inserts it at the top; live trades use this. A
     * non-negative index overwrites that existing row in place; the snapshot fill in
     * updateToControl uses this. Side "B" colors volume and side amber, "S" pink, and any other
     * value white. For example, ("B", 1000) shows "B" and the formatted 1000 in amber.
     */
    private void updateLastSaleTicker(QuoteBook.Quote qr, double price, String side, long volume,
            int index, TableView grid)
    {
        try
        {
            GridRow row = null;
            // A null side reaches side.equals below and throws. The exception is caught and
            // logged, so this row is not finished.
            if (index == -1)
            {
                row = grid.createRow();
            }
            else
                row = grid.getRow(index);

            row.getState("volume").label = ValueFormatter.formatKiloCount(volume, true, 7);
            row.getState("side").label = side;
            row.getState("price").label = ValueFormatter.formatNumber(price);
            row.getState("price").color = TradeHelper.getOptionPriceTrend(price, qr);
            if (side.equals("B"))
            {
                row.getState("volume").color = AppSession.ColorPalette.amberColor;
                row.getState("side").color = AppSession.ColorPalette.amberColor;
            }
            else if (side.equals("S"))
            {
                row.getState("volume").color = AppSession.ColorPalette.pinkColor;
                row.getState("side").color = AppSession.ColorPalette.pinkColor;
            }
            else
            {
                row.getState("volume").color = Color.WHITE;
                row.getState("side").color = Color.WHITE;
            }
            // Only a newly created row is inserted. An overwritten row is already part of the
            // grid.
            if (index == -1) grid.insertRow(0, row, true);
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateLastSaleTicker", ex);
        }
    }

    /**
     * This follows updateLastSaleTicker, except that the price uses the series' dt.decimals and is
     * colored with TradeHelper.getPriceTrend.
     */
    private void updateLastSaleTickerTfex(OrderBook.Order dt, double price, String side,
            long volume, int index, TableView grid)
    {
        try
        {
            GridRow row;
            if (index == -1)
                row = grid.createRow();
            else
                row = grid.getRow(index);

            row.getState("volume").label = ValueFormatter.formatKiloCount(volume, true, 7);
            row.getState("side").label = side;
            row.getState("price").label = ValueFormatter.formatNumber(price, dt.decimals);
            row.getState("price").color = TradeHelper.getPriceTrend(price, dt);
            if (side.equals("B"))
            {
                row.getState("volume").color = AppSession.ColorPalette.amberColor;
                row.getState("side").color = AppSession.ColorPalette.amberColor;
            }
            else if (side.equals("S"))
            {
                row.getState("volume").color = AppSession.ColorPalette.pinkColor;
                row.getState("side").color = AppSession.ColorPalette.pinkColor;
            }
            else
            {
                row.getState("volume").color = Color.WHITE;
                row.getState("side").color = Color.WHITE;
            }

            if (index == -1) grid.insertRow(0, row, true);
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateLastSaleTickerTFEX", ex);
        }
    }

    /**
     * For each row of "security_stat", the code maps "security_number" to a quote and finds its
     * slot by the quote's symbol position on the current page. Rows whose symbol is not in
     * positions 0 to 3 are skipped. A matching slot is cleared, labelled, then filled with bid
     * depth, offer depth, the price row, volumes and its "last_sale" rows, in that order. The data
     * set is emptied at the end so the same snapshot is not applied twice.
     */
    private void updateToControl()
    {
        try
        {
            if (topBboData != null && topBboData.getItems().size() > 0)
            {
                if (topBboData.containsRecord("security_stat") &&
                    topBboData.getRecord("security_stat").getRows().size() > 0)
                {
                    ValueIndex stat = null;
                    ValueIndex last = null;
                    int sym = 0;

                    // The containsRecord checks inside the loop repeat the outer one. They cannot
                    // fail here, so stat and last are set on every pass.
                    for (int i = 0; i < topBboData.getRecord("security_stat").getRows().size(); i++)
                    {
                        if (topBboData.containsRecord("security_stat") &&
                            topBboData.getRecord("security_stat").getRows().size() > 0)
                        {
                            // stat and last both point at the same row i. Depth fields and the
                            // last-sale, high, low and volume fields all come from that single
                            // row.
                            stat = topBboData.getRecord("security_stat").getRow(i);
                            sym = ValueFormatter.toInt(stat.lookup("security_number"));
                        }
                        if (topBboData.containsRecord("security_stat") &&
                            topBboData.getRecord("security_stat").getRows().size() > 0)
                        {
                            last = topBboData.getRecord("security_stat").getRow(i);
                        }
                        // If sym has no quote, getQuoteById's result decides what happens next.
                        // When its symbol is not on the page, indexOf returns -1 and the row is
                        // skipped.
                        QuoteBook.Quote qr = AppSession.stockStore.getQuoteById(sym);
                        int index = AppSession.getFavoriteList(pageIndex).indexOf(qr.symbol);
                        if (index > -1 && index < 4)
                        {
                            ChartView priceGrid = pricePanels.get(index);
                            TableView tradeGrid = tradePanels.get(index);
                            ChartView volumeGrid = volumePanels.get(index);
                            TableView salesGrid = lastSalePanels.get(index);
                            ProgressBarView prog = barCharts.get(index);

                            // The whole slot is reset before it is refilled, so fields missing
                            // from this snapshot show blank rather than the previous instrument's
                            // values.
                            priceGrid.resetText();
                            tradeGrid.clearAllText();
                            volumeGrid.resetText();
                            salesGrid.clearAllText();
                            prog.resetValue();
                            resizeSymbol((index + 1), qr.symbol);
                            sheet.setText("stock" + (index + 1), qr.symbol);

                            // Prices stay as text here. updateTopPrice formats them and derives
                            // their colors from the text, while volumes are turned into longs.
                            String price1 = stat.lookup("bid_price1").toString();
                            String price2 = stat.lookup("bid_price2").toString();
                            String price3 = stat.lookup("bid_price3").toString();
                            String price4 = stat.lookup("bid_price4").toString();
                            String price5 = stat.lookup("bid_price5").toString();
                            long volume1 = ValueFormatter.toLong(stat.lookup("bid_volume1"));
                            long volume2 = ValueFormatter.toLong(stat.lookup("bid_volume2"));
                            long volume3 = ValueFormatter.toLong(stat.lookup("bid_volume3"));
                            long volume4 = ValueFormatter.toLong(stat.lookup("bid_volume4"));
                            long volume5 = ValueFormatter.toLong(stat.lookup("bid_volume5"));

                            updateTopPrice(qr, "B", price1, price2, price3, price4, price5, volume1,
                                    volume2, volume3, volume4, volume5, tradeGrid, prog, index);

                            price1 = stat.lookup("offer_price1").toString();
                            price2 = stat.lookup("offer_price2").toString();
                            price3 = stat.lookup("offer_price3").toString();
                            price4 = stat.lookup("offer_price4").toString();
                            price5 = stat.lookup("offer_price5").toString();
                            volume1 = ValueFormatter.toLong(stat.lookup("offer_volume1"));
                            volume2 = ValueFormatter.toLong(stat.lookup("offer_volume2"));
                            volume3 = ValueFormatter.toLong(stat.lookup("offer_volume3"));
                            volume4 = ValueFormatter.toLong(stat.lookup("offer_volume4"));
                            volume5 = ValueFormatter.toLong(stat.lookup("offer_volume5"));

                            updateTopPrice(qr, "S", price1, price2, price3, price4, price5, volume1,
                                    volume2, volume3, volume4, volume5, tradeGrid, prog, index);

                            // A zero "last_sale_price" makes updateLastSalePrice fall back to
                            // qr.priorClose with no change shown.
                            double lastPrice = ValueFormatter.toDouble(last.lookup("last_sale_price"));
                            double highPrice = ValueFormatter.toDouble(last.lookup("high_price"));
                            double lowPrice = ValueFormatter.toDouble(last.lookup("low_price"));
                            updateLastSalePrice(qr, lastPrice, highPrice, lowPrice, priceGrid);

                            long open = ValueFormatter.toLong(last.lookup("open_volume"));
                            long buy = ValueFormatter.toLong(last.lookup("buy_volume"));
                            long sell = ValueFormatter.toLong(last.lookup("sell_volume"));
                            updateAllVolume(open, buy, sell, volumeGrid);

                            // Last-sale rows of this instrument
                            if (topBboData.containsRecord("last_sale"))
                            {
                                // When "last_sale" has no "security_number" column, every one of
                                // its rows is shown in every matched slot. When it has the column,
                                // only rows for this security are kept.
                                int securityNumber = topBboData.getRecord("last_sale").hasColumn("security_number") ? 1 : 0;
                                int totalTop = 0;
                                for (int i2 = 0; i2 < topBboData.getRecord("last_sale").getRows().size(); i2++)
                                {
                                    ValueIndex recvItem = topBboData.getRecord("last_sale").getRow(i2);
                                    boolean checkRecord = true;
                                    // For example, with rows for security 10, 11, 10, 10, 11 and
                                    // sym 10, rows 0, 2 and 3 pass and fill ticker rows 0, 1 and
                                    // 2.
                                    if (securityNumber == 1 && ValueFormatter.toInt(recvItem.lookup("security_number")) != sym) {
                                        checkRecord = false;
                                    }
                                    if (checkRecord) {
                                        double price = ValueFormatter.toDouble(recvItem.lookup("price"));
                                        String side = recvItem.lookup("side").toString();
                                        long volume = ValueFormatter.toLong(recvItem.lookup("volume"));
                                        // totalTop counts only the rows that passed, so matching
                                        // trades fill the ticker from the top in data order,
                                        // overwriting the rows left by clearAllText.
                                        updateLastSaleTicker(qr, price, side, volume, totalTop, salesGrid);
                                        totalTop++;
                                    }
                                }
                            }
                        }
                    }
                }
                // Records are cleared only when the data set had items. A null or empty data set
                // goes straight to the repaint.
                topBboData.clearRecords();
            }
            invalidateView();
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateToControl", ex);
        }
    }

    /**
     * The snapshot rows come from the "info" record, and each is keyed by its trimmed "sSeries"
     * name. The slot is found by matching derivStore's orderName for that name against the current
     * page's list. The bid side is passed as "B" and the ask side as "A", which are the two sides
     * updateTopPriceTfex handles.
     */
    private void updateToControlTfex()
    {
        String symbol = "";
        try
        {
            ValueIndex row = null;

            if (tfexTopBboData != null && tfexTopBboData.getItems().size() > 0)
            {
                if (tfexTopBboData.containsRecord("info") &&
                    tfexTopBboData.getRecord("info").getRows().size() > 0)
                {
                    for (int i = 0; i < tfexTopBboData.getRecord("info").getRows().size(); i++)
                    {
                        if (tfexTopBboData.containsRecord("info") &&
                            tfexTopBboData.getRecord("info").getRows().size() > 0)
                        {
                            row = tfexTopBboData.getRecord("info").getRow(i);
                            // The trimmed series name is also used later to filter this slot's
                            // "last_sale" rows.
                            symbol = row.lookup("sSeries").toString().trim();
                        }
						OrderBook.Order dt = AppSession.derivStore.getByName(symbol);
                        // Rows whose series is not in positions 0 to 3 of the current page are
                        // skipped.
                        int index = AppSession.getFavoriteList(pageIndex).indexOf(dt.orderName);
                        if (index > -1 && index < 4)
                        {
                            ChartView priceGrid = pricePanels.get(index);
                            TableView tradeGrid = tradePanels.get(index);
                            ChartView volumeGrid = volumePanels.get(index);
                            TableView tickGrid = lastSalePanels.get(index);
                            ProgressBarView prog = barCharts.get(index);

                            priceGrid.resetText();
                            tradeGrid.clearAllText();
                            volumeGrid.resetText();
                            tickGrid.clearAllText();
                            prog.resetValue();
                            resizeSymbol((index + 1), dt.orderName);
                            sheet.setText("stock" + (index + 1), dt.orderName);

                            String price1 = row.lookup("nmrBidPrice1").toString();
                            String price2 = row.lookup("nmrBidPrice2").toString();
                            String price3 = row.lookup("nmrBidPrice3").toString();
                            String price4 = row.lookup("nmrBidPrice4").toString();
                            String price5 = row.lookup("nmrBidPrice5").toString();
                            long volume1 = ValueFormatter.toLong(row.lookup("iBidQuantity1"));
                            long volume2 = ValueFormatter.toLong(row.lookup("iBidQuantity2"));
                            long volume3 = ValueFormatter.toLong(row.lookup("iBidQuantity3"));
                            long volume4 = ValueFormatter.toLong(row.lookup("iBidQuantity4"));
                            long volume5 = ValueFormatter.toLong(row.lookup("iBidQuantity5"));

                            updateTopPriceTfex(dt, "B", price1, price2, price3, price4, price5,
                                    volume1, volume2, volume3, volume4, volume5, tradeGrid, prog, index);

                            // The ask levels use the same row layout as the bid levels. They fill
                            // the "offer" and "offvol" columns.
                            price1 = row.lookup("nmrAskPrice1").toString();
                            price2 = row.lookup("nmrAskPrice2").toString();
                            price3 = row.lookup("nmrAskPrice3").toString();
                            price4 = row.lookup("nmrAskPrice4").toString();
                            price5 = row.lookup("nmrAskPrice5").toString();
                            volume1 = ValueFormatter.toLong(row.lookup("iAskQuantity1"));
                            volume2 = ValueFormatter.toLong(row.lookup("iAskQuantity2"));
                            volume3 = ValueFormatter.toLong(row.lookup("iAskQuantity3"));
                            volume4 = ValueFormatter.toLong(row.lookup("iAskQuantity4"));
                            volume5 = ValueFormatter.toLong(row.lookup("iAskQuantity5"));

                            // The ask side must be passed as "A". updateTopPriceTfex does not
                            // recognize "S", so the offer columns and offerTotals would not
                            // change.
                            updateTopPriceTfex(dt, "A", price1, price2, price3, price4, price5,
                                    volume1, volume2, volume3, volume4, volume5, tradeGrid, prog, index);

                            double lastPrice = ValueFormatter.toDouble(row.lookup("nmrPrice"));
                            double highPrice = ValueFormatter.toDouble(row.lookup("nmrHigh"));
                            double lowPrice = ValueFormatter.toDouble(row.lookup("nmrLow"));
                            updateLastPriceTfex(dt, lastPrice, highPrice, lowPrice, priceGrid);

                            long open = ValueFormatter.toLong(row.lookup("OpenQty"));
                            long buy = ValueFormatter.toLong(row.lookup("LongQty"));
                            // Sell volume is not read from the row. It is what is left of
                            // "iTurnOver" after open and long volume. For example, turnover 500
                            // with open 120 and long 300 gives 80.
                            long sell = ValueFormatter.toLong(row.lookup("iTurnOver")) - (open + buy);
                            updateAllVolumeTfex(open, buy, sell, volumeGrid);

                            // Last-sale rows of this series
                            if (tfexTopBboData.containsRecord("last_sale"))
                            {
                                // Unlike the equity path, rows are kept only when the "sSeries"
                                // column exists and its trimmed value equals this slot's name.
                                // Without that column, the ticker stays empty.
                                int securityNumber = tfexTopBboData.getRecord("last_sale").hasColumn("sSeries") ? 1 : 0;
                                int totalTop = 0;
                                for (int i2 = 0; i2 < tfexTopBboData.getRecord("last_sale").getRows().size(); i2++)
                                {
                                    ValueIndex recvItem = tfexTopBboData.getRecord("last_sale").getRow(i2);
                                    // The comparison uses the trimmed value of both sides, so
                                    // padded series names in the data still match.
                                    boolean checkRecord = securityNumber == 1
                                            && recvItem.lookup("sSeries").toString().trim().equals(symbol);
                                    if (checkRecord)
                                    {
                                        double price = ValueFormatter.toDouble(recvItem.lookup("nmrPrice"));
                                        String side = recvItem.lookup("sSide").toString();
                                        long volume = ValueFormatter.toLong(recvItem.lookup("iQuantity"));
                                        updateLastSaleTickerTfex(dt, price, side, volume, totalTop, tickGrid);
                                        totalTop++;
                                    }
                                }
                            }
                        }
                    }
                }
                // The data set is emptied after use. A later load with an empty response leaves it
                // empty, and nothing is applied.
                tfexTopBboData.clearRecords();
            }
            invalidateView();
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateToControlTFEX", ex);
		}
    }

    /**
     * Side "B" fills the "bidvol" and "bid" columns and side "S" fills "offvol" and "offer", one
     * grid row per level. The level-1 price goes through ValueFormatter.resolveCode with its
     * volume, while levels 2 to 5 use formatNumber. Each side's five volumes are summed into its
     * map entry for the slot. The bar text is then recomputed from both entries, so it combines
     * the latest bid update with the latest offer update, which arrive in separate calls.
     */
    private void updateTopPrice(QuoteBook.Quote qr, String side, String price1, String price2,
            String price3, String price4, String price5, long volume1, long volume2, long volume3,
            long volume4, long volume5, TableView grid, ProgressBarView prog, int index)
    {
        try
        {
            int color;
            // A side other than "B" or "S" changes no cells and no totals, but the bar text below
            // is still recomputed from the stored totals.
            if (side.equals("B"))
            {
                color = TradeHelper.getOptionTrendFromText(price1, qr);
                grid.getRow(0).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 7));
                grid.getRow(0).getState("bidvol").color = color;
                // Level 1 is the only level passed with its volume, so its text can differ from a
                // plain number format.
                grid.getRow(0).getState("bid").label = ValueFormatter.resolveCode(price1, volume1);
                grid.getRow(0).getState("bid").color = color;
                bidVolume1 = volume1;

                color = TradeHelper.getOptionTrendFromText(price2, qr);
                grid.getRow(1).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 7));
                grid.getRow(1).getState("bidvol").color = color;
                grid.getRow(1).getState("bid").label = ValueFormatter.formatNumber(price2);
                grid.getRow(1).getState("bid").color = color;
                bidVolume2 = volume2;

                color = TradeHelper.getOptionTrendFromText(price3, qr);
                grid.getRow(2).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 7));
                grid.getRow(2).getState("bidvol").color = color;
                grid.getRow(2).getState("bid").label = ValueFormatter.formatNumber(price3);
                grid.getRow(2).getState("bid").color = color;
                bidVolume3 = volume3;

                color = TradeHelper.getOptionTrendFromText(price4, qr);
                grid.getRow(3).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 7));
                grid.getRow(3).getState("bidvol").color = color;
                grid.getRow(3).getState("bid").label = ValueFormatter.formatNumber(price4);
                grid.getRow(3).getState("bid").color = color;
                bidVolume4 = volume4;

                color = TradeHelper.getOptionTrendFromText(price5, qr);
                grid.getRow(4).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 7));
                grid.getRow(4).getState("bidvol").color = color;
                grid.getRow(4).getState("bid").label = ValueFormatter.formatNumber(price5);
                grid.getRow(4).getState("bid").color = color;
                bidVolume5 = volume5;
                // Volumes arrive already multiplied by lot size on the live path, so the totals
                // are in the same units shown in the grid.
                bidTotals.put(index, (bidVolume1 + bidVolume2 + bidVolume3 +
                        bidVolume4 + bidVolume5));
            }
            else if (side.equals("S"))
            {
                color = TradeHelper.getOptionTrendFromText(price1, qr);
                grid.getRow(0).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 7));
                grid.getRow(0).getState("offvol").color = color;
                grid.getRow(0).getState("offer").label = ValueFormatter.resolveCode(price1, volume1);
                grid.getRow(0).getState("offer").color = color;
                offerVolume1 = volume1;

                color = TradeHelper.getOptionTrendFromText(price2, qr);
                grid.getRow(1).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 7));
                grid.getRow(1).getState("offvol").color = color;
                grid.getRow(1).getState("offer").label = ValueFormatter.formatNumber(price2);
                grid.getRow(1).getState("offer").color = color;
                offerVolume2 = volume2;

                color = TradeHelper.getOptionTrendFromText(price3, qr);
                grid.getRow(2).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 7));
                grid.getRow(2).getState("offvol").color = color;
                grid.getRow(2).getState("offer").label = ValueFormatter.formatNumber(price3);
                grid.getRow(2).getState("offer").color = color;
                offerVolume3 = volume3;

                color = TradeHelper.getOptionTrendFromText(price4, qr);
                grid.getRow(3).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 7));
                grid.getRow(3).getState("offvol").color = color;
                grid.getRow(3).getState("offer").label = ValueFormatter.formatNumber(price4);
                grid.getRow(3).getState("offer").color = color;
                offerVolume4 = volume4;

                color = TradeHelper.getOptionTrendFromText(price5, qr);
                grid.getRow(4).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 7));
                grid.getRow(4).getState("offvol").color = color;
                grid.getRow(4).getState("offer").setLabel(ValueFormatter.formatNumber(price5));
                grid.getRow(4).getState("offer").color = color;
                offerVolume5 = volume5;
                offerTotals.put(index, (offerVolume1 + offerVolume2 + offerVolume3 +
                        offerVolume4 + offerVolume5));
            }
            // The text stays empty unless both maps exist and their sum for the slot is positive.
            // This covers a slot with no depth yet and one where every level is 0.
            String value = "";
            if (bidTotals != null && offerTotals != null)
            {
                Double bidPercent = 0.0;
                if (bidTotals.containsKey(index))
				{
                    bidPercent = bidTotals.get(index).doubleValue();
                }
                Double offerPercent = 0.0;
                if (offerTotals.containsKey(index))
                {
                    offerPercent = offerTotals.get(index).doubleValue();
                }
                // The bar text is the bid share of the combined depth, rounded to a whole percent.
                // For example, bid 3000 and offer 1000 give 3000 / 4000 * 100 = 75, and bid 0 with
                // offer 500 gives 0.
                if (bidPercent + offerPercent > 0.0)
                    value = ValueFormatter.formatNumber((bidPercent/ (bidPercent + offerPercent)) * 100, 0, 0);
            }
            // An empty value still goes through setText, so a slot with no depth clears any
            // earlier percent.
            prog.setText(value);
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateTopPrice", ex);
        }
    }

    /**
     * Side "B" fills bids and side "A" fills asks. A volume of -1 skips that level, leaving its
     * row text and its accumulator field unchanged from an earlier call. Volumes use width 9
     * instead of the equity path's 7, and prices use dt.decimals. The bar text is worked out as in
     * updateTopPrice: bid 200 and ask 600 give 25.
     */
    private void updateTopPriceTfex(OrderBook.Order dt, String side, String price1, String price2,
            String price3, String price4, String price5,
            long volume1, long volume2, long volume3,
            long volume4, long volume5, TableView grid,
            ProgressBarView prog, int index)
    {
        try
        {
            int color;
            if (side.equals("B"))
            {
                // A -1 volume means the level is not in this update. Here that sentinel is only
                // checked on the volume, not on the price text.
                if (volume1 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price1, dt);
                    // Unlike the equity path, volumes here are shown as received, with no lot-size
                    // multiplier.
                    grid.getRow(0).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
                    // When isEmptyVolume holds for the level, the price column shows "0.00"
                    // instead of the formatted price. Otherwise the price is formatted with the
                    // series' digit rule, dt.decimals.
                    if (TradeHelper.isEmptyVolume(volume1, price1))
                        grid.getRow(0).getState("bid").label = "0.00";
                    else
                        grid.getRow(0).getState("bid").label = ValueFormatter.formatNumber(price1, dt.decimals);
                    grid.getRow(0).getState("bidvol").color = color;
                    grid.getRow(0).getState("bid").color = color;
                    tfexBidVolume1 = volume1;
                }
                if (volume2 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price2, dt);
                    grid.getRow(1).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
                    if (TradeHelper.isEmptyVolume(volume2, price2))
                        grid.getRow(1).getState("bid").label = "0.00";
                    else
                        grid.getRow(1).getState("bid").label = ValueFormatter.formatNumber(price2, dt.decimals);
                    grid.getRow(1).getState("bidvol").color = color;
                    grid.getRow(1).getState("bid").color = color;
                    tfexBidVolume2 = volume2;
                }
                if (volume3 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price3, dt);
                    grid.getRow(2).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
                    if (TradeHelper.isEmptyVolume(volume3, price3))
                        grid.getRow(2).getState("bid").label = "0.00";
                    else
                        grid.getRow(2).getState("bid").label = ValueFormatter.formatNumber(price3, dt.decimals);
                    grid.getRow(2).getState("bidvol").color = color;
                    grid.getRow(2).getState("bid").color = color;
                    tfexBidVolume3 = volume3;
                }
                if (volume4 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price4, dt);
                    grid.getRow(3).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
                    if (TradeHelper.isEmptyVolume(volume4, price4))
                        grid.getRow(3).getState("bid").label = "0.00";
                    else
                        grid.getRow(3).getState("bid").label = ValueFormatter.formatNumber(price4, dt.decimals);
                    grid.getRow(3).getState("bidvol").color = color;
                    grid.getRow(3).getState("bid").color = color;
                    tfexBidVolume4 = volume4;
                }
                if (volume5 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price5, dt);
                    grid.getRow(4).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 9));
                    if (TradeHelper.isEmptyVolume(volume5, price5))
                        grid.getRow(4).getState("bid").label = "0.00";
                    else
                        grid.getRow(4).getState("bid").label = ValueFormatter.formatNumber(price5, dt.decimals);
                    grid.getRow(4).getState("bidvol").color = color;
                    grid.getRow(4).getState("bid").color = color;
                    tfexBidVolume5 = volume5;
                }
                // The sum uses all five fields, so a level skipped above adds in the value kept
                // from an earlier call.
                bidTotals.put(index, (tfexBidVolume1 + tfexBidVolume2 + tfexBidVolume3 +
                        tfexBidVolume4 + tfexBidVolume5));
            }
            else if (side.equals("A"))
            {
                if (volume1 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price1, dt);
                    grid.getRow(0).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
                    if (TradeHelper.isEmptyVolume(volume1, price1))
                        grid.getRow(0).getState("offer").label = "0.00";
                    else
                        grid.getRow(0).getState("offer").label = ValueFormatter.formatNumber(price1, dt.decimals);
                    grid.getRow(0).getState("offvol").color = color;
                    grid.getRow(0).getState("offer").color = color;
                    tfexOfferVolume1 = volume1;
                }
                if (volume2 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price2, dt);
                    grid.getRow(1).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
                    if (TradeHelper.isEmptyVolume(volume2, price2))
                        grid.getRow(1).getState("offer").label = "0.00";
                    else
                        grid.getRow(1).getState("offer").label = ValueFormatter.formatNumber(price2, dt.decimals);
                    grid.getRow(1).getState("offvol").color = color;
                    grid.getRow(1).getState("offer").color = color;
                    tfexOfferVolume2 = volume2;
                }
                if (volume3 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price3, dt);
                    grid.getRow(2).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
                    if (TradeHelper.isEmptyVolume(volume3, price3))
                        grid.getRow(2).getState("offer").label = "0.00";
                    else
                        grid.getRow(2).getState("offer").label = ValueFormatter.formatNumber(price3, dt.decimals);
                    grid.getRow(2).getState("offvol").color = color;
                    grid.getRow(2).getState("offer").color = color;
                    tfexOfferVolume3 = volume3;
                }
                if (volume4 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price4, dt);
                    grid.getRow(3).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
                    if (TradeHelper.isEmptyVolume(volume4, price4))
                        grid.getRow(3).getState("offer").label = "0.00";
                    else
                        grid.getRow(3).getState("offer").label = ValueFormatter.formatNumber(price4, dt.decimals);
                    grid.getRow(3).getState("offvol").color = color;
                    grid.getRow(3).getState("offer").color = color;
                    tfexOfferVolume4 = volume4;
                }
                if (volume5 != -1)
                {
                    color = TradeHelper.getPriceTrendFromText(price5, dt);
                    grid.getRow(4).getState("offvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 9));
                    if (TradeHelper.isEmptyVolume(volume5, price5))
                        grid.getRow(4).getState("offer").label = "0.00";
                    else
                        grid.getRow(4).getState("offer").label = ValueFormatter.formatNumber(price5, dt.decimals);
                    grid.getRow(4).getState("offvol").color = color;
                    grid.getRow(4).getState("offer").color = color;
                    tfexOfferVolume5 = volume5;
                }
                // The ask total goes into offerTotals under the same slot key, so the bar can pair
                // it with the bid total.
                offerTotals.put(index, (tfexOfferVolume1 + tfexOfferVolume2 + tfexOfferVolume3 +
                        tfexOfferVolume4 + tfexOfferVolume5));
            }
            String value = "";
            if (bidTotals != null && offerTotals != null)
            {
                Double bidPercent = 0.0;
                if (bidTotals.containsKey(index))
				{
                    bidPercent = bidTotals.get(index).doubleValue();
                }
                Double offerPercent = 0.0;
				if (offerTotals.containsKey(index))
				{
                    offerPercent = offerTotals.get(index).doubleValue();
                }
				// A zero combined depth leaves the bar text empty, which avoids dividing by zero.
				if (bidPercent + offerPercent > 0.0) {
                    value = ValueFormatter.formatNumber((bidPercent/ (bidPercent + offerPercent)) * 100, 0, 0);
                }
			}
            prog.setText(value);
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateTopPriceTFEX", ex);
        }
    }

    /**
     * doInBackground runs through BackgroundTask and onResult runs afterwards, and together they
     * drive the equity snapshot load. An empty symbol list skips the fetch and returns TRUE, so
     * onResult still calls updateToControl, which does nothing when the data set is null or empty.
     * A null or empty response leaves the data set as it was and also returns TRUE.
     */
    private class TopBboLoader implements BackgroundWork<Boolean>
    {
        @Override
        public Boolean doInBackground(Object... params)
        {
            try
            {
                // params[0] is the list string passed to task.execute in reloadTopBbo. This is
                // either the page's equity list or a single quoteId.
                String symbol = params[0].toString();
                if (symbol.length() > 0)
                {
                    String response = "";
                    setLoading(true);
                    response = AppSession.serverApi.fetchTopBbo(symbol, 6);

                    // Only a non-empty response replaces the data set's records. An empty reply
                    // keeps whatever is already there; updateToControl empties the data set after
                    // each use.
                    if (!(response == null || response.equals("")))
                    {
                        // One DataSet is reused across loads. Its records are cleared first so
                        // rows from the previous load are not mixed with the new parse.
                        if (topBboData == null)
                            topBboData = new DataSet();
                        else
                            topBboData.clearRecords();

                        // The parse writes straight into topBboData, which updateToControl reads
                        // once onResult runs.
                        DataSetParser.parseDataSet(response, topBboData);
                    }
                }
            }
            catch (Exception ex)
            {
                AppSession.logError("LoadTopBBOListener.doWork", ex);
                // FALSE makes onResult skip updateToControl, while it still turns loading off.
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        public void onResult(Boolean result)
        {
            try
            {
                // A null result throws inside this try. The exception is logged, and the
                // setLoading(false) below still runs.
                if (Boolean.parseBoolean(result.toString()))
                {
                    updateToControl();
                }
            }
            catch (Exception ex)
            {
                AppSession.logError("LoadTopBBOListener.doWorkCompleted", ex);
            }
            // This call sits outside the try, so the loading flag and splash label are cleared
            // even when updateToControl throws.
            setLoading(false);
        }
    }

    /**
     * This loader follows TopBboLoader for the OrderBook path. It fetches through
     * AppSession.secondFactorState and finishes with updateToControlTfex.
     */
    private class TfexTopBboLoader implements BackgroundWork<Boolean>
    {
        @Override
        public Boolean doInBackground(Object... params)
        {
            try
            {
                String symbol = params[0].toString();
                if (symbol.length() > 0)
                {
                    String response = "";
                    setLoading(true);
                    // params[0] here is either the extended favorites list from setFavPage or a
                    // single series name from setNewStock.
                    response = AppSession.secondFactorState.fetchTopBboTfex(symbol, 5);
                    // An empty or null response returns TRUE before the data set is touched, so
                    // onResult applies whatever tfexTopBboData still holds. After an earlier
                    // update that is an empty set, and nothing changes.
                    if (response == null || response.equals(""))
                        return true;

                    // The data set is reused and cleared before each parse, as in TopBboLoader.
                    if (tfexTopBboData == null)
                        tfexTopBboData = new DataSet();
                    else
                        tfexTopBboData.clearRecords();

                    DataSetParser.parseDataSet(response, tfexTopBboData);
                }
            }
            catch (Exception ex)
            {
                AppSession.logError("LoadTopBBOTFEXListener.doWork", ex);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        public void onResult(Boolean result)
        {
            try
            {
                if (Boolean.parseBoolean(result.toString()))
                {
                    updateToControlTfex();
                }
                setLoading(false);
            }
            catch (Exception ex)
            {
                AppSession.logError("LoadTopBBOTFEXListener.doWorkCompleted", ex);
            }
            // This call runs whether or not the update above threw, so loading is cleared in every
            // case.
            setLoading(false);
        }
    }

    //---- public methods ----

    @Override
    public void reset()
    {
        // Messages are blocked while the first page is set up. The user side filter is reset to
        // "ALL", then page 1 is chosen. Choosing the page starts its load and sets loading, so
        // live messages stay ignored until that load ends, even though active turns true right
        // away.
        try
        {
            // Setting active to false first makes handleQuote and handleOrder return while
            // setFavPage clears the slots.
            active = false;
            AppSession.orderFilterSide = "ALL";
            setFavPage("Favorites-1");
            // active is set back only if setFavPage did not throw out of this try. setFavPage
            // catches its own exceptions, so this line runs in practice.
            active = true;
        }
        catch (Exception ex)
        {
            AppSession.logError("OnInit", ex);
        }
    }


    /**
     * Slots are drawn in order 1 to 4, with each slot's price row, grid, ticker, volume row and
     * bar. The header sheet is drawn last, so its buttons and the loading label sit on top of the
     * panels. Any exception stops the rest of the frame and is logged as "onDraw".
     */
    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        try
        {
            // Every draw call uses the numbered fields, so the panels must already exist. After
            // clear() sets them to null, a draw throws and is logged.
            pricePanel1.draw(canvas, paint);
            tradePanel1.draw(canvas, paint);
            lastSalePanel1.draw(canvas, paint);
            volumePanel1.draw(canvas, paint);
            barChart1.draw(canvas, paint);

            pricePanel2.draw(canvas, paint);
            tradePanel2.draw(canvas, paint);
            lastSalePanel2.draw(canvas, paint);
            volumePanel2.draw(canvas, paint);
            barChart2.draw(canvas, paint);

            pricePanel3.draw(canvas, paint);
            tradePanel3.draw(canvas, paint);
            lastSalePanel3.draw(canvas, paint);
            volumePanel3.draw(canvas, paint);
            barChart3.draw(canvas, paint);

            pricePanel4.draw(canvas, paint);
            tradePanel4.draw(canvas, paint);
            lastSalePanel4.draw(canvas, paint);
            volumePanel4.draw(canvas, paint);
            barChart4.draw(canvas, paint);

            // The sheet is drawn after the panels so the "splash" label shows over them while
            // loading is true.
            sheet.draw(canvas, paint);
        }
        catch (Exception ex)
        {
            AppSession.logError("onDraw", ex);
        }
    }

    // type 1: stock chosen for a slot, type 2: favorites page chosen
    @Override
    public void onMessage(String sender, int type, String value)
    {
        // For type 1, sender is the control name that setNewStock maps to a slot, and value is the
        // chosen symbol. For type 2, value is a page name for setFavPage. Any other type is
        // ignored.
        if (type == 1)
            setNewStock(value, sender);
        else if (type == 2)
            setFavPage(value);
    }

    /**
     * This tears the view down for exit. It turns off message handling first, saves favorites to
     * file when AppSession.isLocked, releases or destroys each slot's price, grid, ticker and
     * volume panel, disposes the sheet, then drops the shared state. The static totals maps are
     * emptied but kept for any later instance. host is cleared last, and after that invalidateRect
     * and invalidateView cannot be used.
     */
    @Override
    public void clear()
    {
        try
        {
            // active is turned off first, so a live message that arrives during teardown returns
            // before it reaches a panel that is being nulled.
            active = false;
            // Favorites are written to file only when AppSession.isLocked is set.
            if (AppSession.isLocked)
                AppSession.saveFavoritesToFile();

            pricePanel1.release();
            pricePanel1 = null;
            tradePanel1.destroy();
            tradePanel1 = null;
            lastSalePanel1.destroy();
            lastSalePanel1 = null;
            volumePanel1.release();
            volumePanel1 = null;
            pricePanel2.release();
            pricePanel2 = null;
            tradePanel2.destroy();
            tradePanel2 = null;
            lastSalePanel2.destroy();
            lastSalePanel2 = null;
            volumePanel2.release();
            volumePanel2 = null;
            pricePanel3.release();
            pricePanel3 = null;
            tradePanel3.destroy();
            tradePanel3 = null;
            lastSalePanel3.destroy();
            lastSalePanel3 = null;
            volumePanel3.release();
            volumePanel3 = null;
            pricePanel4.release();
            pricePanel4 = null;
            tradePanel4.destroy();
            tradePanel4 = null;
            lastSalePanel4.destroy();
            lastSalePanel4 = null;
            volumePanel4.release();
            volumePanel4 = null;

            //destroy controls
            sheet.dispose();
            sheet = null;
            //clear remaining data
            if (pendingData != null)
            {
                pendingData.clearRecords();
                pendingData = null;
            }

            favoriteNames.clear();
            favoriteNames = null;

            // The maps are emptied rather than set to null, because they are static and the
            // constructor only creates them when they are null.
            if (bidTotals != null) bidTotals.clear();
            if (offerTotals != null) offerTotals.clear();

            if (searchIcon != null) {
                searchIcon.recycle();
                searchIcon = null;
            }

            // Once host is null, any late loader onResult that repaints would throw inside its own
            // try and be logged.
            host = null;
        }
        catch (Exception ex)
        {
            AppSession.logError("OnExit", ex);
        }
    }

    /**
     * This applies live equity messages to the slot holding qr's symbol on the current page. "TP"
     * updates the depth grid and ratio bar. "L+" updates the price row, inserts a ticker row and
     * refreshes volumes. "SS" may refresh the price row from the prior close. All messages are
     * ignored while inactive or loading, and symbols outside positions 0 to 3 are ignored. Only
     * the panels that changed are invalidated.
     */
    @Override
    public void handleQuote(Message message, QuoteBook.Quote qr)
    {
        // Dropping messages while a snapshot load runs stops a live update from landing on a slot
        // that updateToControl is about to reset and refill.
        if (!active) return;
        if (loading) return;
        String code = "";
        try
        {
            int index = -1;
            code = message.getCode();
            switch (code)
            {
                // A "TP" message is cast to DepthUpdate. If another type arrives with this code,
                // the cast throws, and the exception is logged as "TopBBO.RecvMessage".
                case "TP":
                    // The slot is the symbol's position in the current page's favorite list. The
                    // same lookup decides where the snapshot was drawn.
                    index = AppSession.getFavoriteList(pageIndex).indexOf(qr.symbol);
                    if (index > -1 && index < 4)
                    {
                        DepthUpdate dm = (DepthUpdate) message;
                        // Depth and trade volumes are multiplied by qr.lotSize before display. For
                        // example, volume 25 with a lot size of 100 shows 2500.
                        updateTopPrice(qr, dm.side, dm.price1, dm.price2, dm.price3, dm.price4, dm.price5,
                                dm.volume1 * qr.lotSize, dm.volume2 * qr.lotSize, dm.volume3 * qr.lotSize,
                                dm.volume4 * qr.lotSize, dm.volume5 * qr.lotSize,
                                tradePanels.get(index), barCharts.get(index), index);

                        Rect rc = tradePanels.get(index).getBounds();
                        invalidateRect(rc);
                        rc = barCharts.get(index).bounds;
                        invalidateRect(rc);
                    }
                    break;
                case "L+":
                    index = AppSession.getFavoriteList(pageIndex).indexOf(qr.symbol);
                    if (index > -1 && index < 4)
                    {
                        // The trade price also becomes the last price. Its high and low, together
                        // with lot-size-scaled open, buy and sell volumes, refresh the rest of the
                        // slot.
                        DealMessage dm = (DealMessage) message;
                        updateLastSalePrice(qr, dm.price, dm.high, dm.low, pricePanels.get(index));

                        // Index -1 makes the ticker insert this trade as a new top row instead of
                        // overwriting one. The volume is multiplied by lot size: for example, 3
                        // lots of 100 shows 300.
                        updateLastSaleTicker(qr, dm.price, dm.side, (qr.lotSize * dm.volume), -1,
                                lastSalePanels.get(index));

                        // Volumes are scaled by lot size in the same way as the depth and ticker
                        // volumes, so all three panels use the same units.
                        updateAllVolume(dm.openVolume * qr.lotSize, dm.buyVolume * qr.lotSize,
                                dm.sellVolume * qr.lotSize, volumePanels.get(index));

                        Rect rc = pricePanels.get(index).bounds;
                        invalidateRect(rc);

                        rc = lastSalePanels.get(index).getBounds();
                        invalidateRect(rc);

                        rc = volumePanels.get(index).bounds;
                        invalidateRect(rc);
                    }
                    break;
                case "SS":
                    index = AppSession.getFavoriteList(pageIndex).indexOf(qr.symbol);
                    if (index > -1 && index < 4)
                    {
                        String msg = AppSession.lastErrorMessage;
                        // The price row is refreshed from qr.priorClose only when
                        // AppSession.lastErrorMessage is "S". High and low are passed as 0.
                        if (msg.equals("S"))
                        {
                            updateLastSalePrice(qr,qr.priorClose , 0 , 0, pricePanels.get(index));
                            Rect rc = pricePanels.get(index).bounds;
                            invalidateRect(rc);
                        }
                    }
                    break;
				default:
                    break;
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("TopBBO.RecvMessage", ex);
        }
    }

    /**
     * This applies live OrderBook messages to the slot holding dt's orderName on the current page.
     * A null dt or a blank name is ignored. "TP" is treated as depth and "LS" as a trade, and any
     * other code does nothing. Unlike handleQuote, volumes are passed as received, with no
     * lot-size multiplier.
     */
    @Override
    public void handleOrder(Message message, OrderBook.Order dt)
    {
        if (!active) return;
        if (loading) return;

        String code = "";
        try
        {
            // The blank-name check comes before any slot lookup, so an order with no name never
            // matches an empty favorite entry.
            if (dt == null || dt.orderName.trim().equals(""))
            {
                return;
            }
            else
			{
                code = message.getCode();
                if (code.equals("TP"))
				{
                    int index = AppSession.getFavoriteList(pageIndex).indexOf(dt.orderName);
                    if (index > -1 && index < 4) {
                        TopPriceUpdate dm = (TopPriceUpdate) message;
                        String side = dm.side;
                        // The prices are turned into text with Double.toString, so they go through
                        // the same text-based formatting and coloring as the snapshot path. For
                        // example, 850.5 becomes "850.5" before dt.decimals is applied.
                        String price1 = Double.toString(dm.price1);
                        String price2 = Double.toString(dm.price2);
                        String price3 = Double.toString(dm.price3);
                        String price4 = Double.toString(dm.price4);
                        String price5 = Double.toString(dm.price5);
                        // A volume of -1 is passed through unchanged, so updateTopPriceTfex skips
                        // that level.
                        long volume1 = dm.volume1;
                        long volume2 = dm.volume2;
                        long volume3 = dm.volume3;
                        long volume4 = dm.volume4;
                        long volume5 = dm.volume5;

                        TableView grid = tradePanels.get(index);
                        ProgressBarView prog = barCharts.get(index);

                        updateTopPriceTfex(dt, side, price1, price2, price3, price4, price5, volume1, volume2,
                                volume3, volume4, volume5, grid, prog, index);

                        Rect rc = tradePanels.get(index).getBounds();
                        invalidateRect(rc);

                        rc = barCharts.get(index).bounds;
                        invalidateRect(rc);
                    }
                } else if (code.equals("LS")) {
                    int index = AppSession.getFavoriteList(pageIndex).indexOf(dt.orderName);
                    if (index > -1 && index < 4)  {
                        LastSaleMessage lm = (LastSaleMessage) message;

                        updateLastPriceTfex(dt, lm.price, lm.high, lm.low, pricePanels.get(index));

                        // getSide() supplies the side text. Only "B" and "S" get the buy and sell
                        // colors in the ticker, and any other value is shown in white.
                        updateLastSaleTickerTfex(dt, lm.price, lm.getSide(), lm.volume, -1, lastSalePanels.get(index));
                        // Short volume fills the "sellvol" label. Unlike the snapshot path,
                        // nothing is derived from turnover here.
                        updateAllVolumeTfex(lm.openVolume, lm.longVolume, lm.shortVolume, volumePanels.get(index));

                        Rect rc = pricePanels.get(index).bounds;
                        invalidateRect(rc);
                        rc = volumePanels.get(index).bounds;
                        invalidateRect(rc);
                        rc = lastSalePanels.get(index).getBounds();
                        invalidateRect(rc);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("TopBBO.ReceiveMessageTFEX", ex);
        }
    }

    /**
     * Touch events go only to the header sheet, so the stock buttons and page selector respond
     * while the slot panels get no input. Selections then come back through buttonListener.
     */
    @Override
    public void onTouch(View view, MotionEvent event)
    {
        try
        {
            sheet.onTouch(event);
        }
        catch (Exception ex)
        {
            AppSession.logError("onTouch", ex);
		}
    }
}
