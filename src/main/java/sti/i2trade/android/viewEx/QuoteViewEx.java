/*
 * Shows one instrument's name, last price, change, percent change and average price, either as an
 * equity quote from AppSession.stockStore or as a derivatives order from AppSession.derivStore. A
 * symbol chosen in the search field or restored by reset goes through setNewStockInfo, which
 * records it and starts a BackgroundTask running the shared StockInfoLoader. The loader fetches a
 * snapshot string and parses it into dataSet, and its onResult fills the grid labels through
 * updateToControl or updateToControlTFEX. After that, handleQuote and handleOrder apply live
 * trades, but only while started is true and loading is false. Every redraw is posted to the
 * owning MainViewEx.
 */
package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;

import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ControlPanel;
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
import app.message.LastSaleMessage;
import app.message.Message;

public class QuoteViewEx implements app.auth.ChartListener {

    //region "Events"
    @Override
    public void onMessage(String sender, int eventType, String eventValue) {

        try {
            // Only event type 1 is acted on, and only once the stock search field has been tapped,
            // which sets controlReady.
            if (eventType == 1) {
                if (controlReady) { // search
                    // A symbol longer than 8 characters gets the smaller size, so a 9-character
                    // name gets baseY and a 4-character one gets baseY + 5. resizeSymbol below
                    // then sets the size again.
                    if (eventValue.length() > 8) {
                        rootPanel.getControl("stock").textSize = baseY;
                    } else {
                        rootPanel.getControl("stock").textSize = baseY + 5f;
                    }
                    AppSession.saveInternalFunctionAccessLog("SearchSymbol", eventValue);
                    // watchlistThird is checked first, so a symbol in both lists is logged by
                    // quote id only. A symbol in neither list is not logged but is still loaded.
                    if (AppSession.watchlistThird.contains(eventValue)) {
                        QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(eventValue);
                        AppSession.saveSymbolLog(quote.quoteId, "Quote");
                    } else if (AppSession.watchlistSecondary.contains(eventValue)) {
                        OrderBook.Order order = AppSession.derivStore.getByName(eventValue);
                        AppSession.saveSymbolLog(order.orderId.intValue(), "Quote");
                    }
                    resizeSymbol(eventValue);
                    // This does nothing if the name equals the current symbol or a load is still
                    // pending.
                    setNewStockInfo(eventValue);
                }
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveSymbol", e);
        }
    }


    @Override
    public void reset() { //init or reset
        try {
            AppSession.logDebug("QuoteViewEx : OnInit");
            AppSession.saveFunctionAccess("Quote");
            resizeSymbol(AppSession.orderFilterMarket);
            setNewStockInfo(AppSession.orderFilterMarket);
            started = true;
        } catch (Exception ex) {
            AppSession.logError("QuoteViewEx : OnInit", ex);
        }
    }

    @Override
    public void clear() { // clear
        try {
            AppSession.logDebug("QuoteViewEx : OnExit");
            // started is cleared before the members are released, so message handlers return early
            // from here on. Once rootPanel and grid are null, later draw or onTouch calls throw
            // and are only logged.
            started = false;
            if (grid != null){
                grid.release();
                grid = null;
            }
            if (rootPanel != null){
                rootPanel.dispose();
                rootPanel = null;
            }
            if (dataSet != null){
                dataSet.release();
                dataSet = null;
            }
            if (currentFutures != null){
                currentFutures = null;
            }
            if (currentStock != null){
                currentStock = null;
            }
            symbol = null;
            view = null;
        } catch (Exception ex) {
            AppSession.logError("OnExit.", ex);
        }
    }

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {
        try {
            // Messages are dropped before reset and while a snapshot load is pending, because
            // onResult resets the labels when the load completes.
            if (!started || loading) {
                return;
            }
            // Only "LS" messages whose order name equals the shown symbol are applied. The cast to
            // LastSaleMessage depends on that code check.
            if (currentFutures != null && order != null ) {
                if (order.orderName.equals(symbol)) {
                    if (message.getCode().equals("LS")) {
                        LastSaleMessage lsMessage = (LastSaleMessage) message;
                        updateLastPrice(lsMessage.price);
                        updateAllVolumeTFEX(lsMessage.accVolume, lsMessage.accValue);
                        // Only the grid's own bounds are redrawn, not the whole view.
                        this.invalidateRect(grid.bounds);
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessageTFEX", ex);
        }
    }

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
        try {
            if (!started || loading) {
                return;
            }
            if (quote != null && currentStock != null) {
                // Equity quotes are matched by quoteId, and only "L+" deal messages are applied.
                // The cast to DealMessage depends on that check.
                if (quote.quoteId == currentStock.quoteId) {
                    if (message.getCode().equals("L+")) {
                        DealMessage dlMessage = (DealMessage) message;
                        updateLastPrice(dlMessage.price);
                        // getAccVolume() multiplied by the quote's level is passed as the accumulated
                        // volume for the average price.
                        updateAllVolume(dlMessage.getAccVolume() * quote.lotSize, dlMessage.accValue ,quote);
                        this.invalidateRect(grid.bounds);
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessage", ex);
        }
    }


    @Override
    public void onTouch(View sender, MotionEvent event) {
        try {
            // The control panel sees the event first, so a tap on the search field reaches
            // controlListener.
            rootPanel.onTouch(event);
            handleTouch(event);

        } catch (Exception e) {
            AppSession.logError("QuoteViewEx : onTouch", e);
        }
    }

    public void handleTouch(MotionEvent event) {
        if (view.isShown()) {
            int action = event.getAction();

        }
    }

    @Override
    public void draw(Canvas canvas, Paint p) {
        try {

            // The grid is painted before the panel, so the panel appears on top wherever the two
            // overlap.
            grid.draw(canvas, p);
            rootPanel.draw(canvas,p);


        } catch (Exception ex) {
            AppSession.logError("QuoteViewEx : onDraw", ex);
        }
    }
    //endregion

    //region "Fields"
    private boolean started = false;
    private String symbol = "";
    /**
     * The owning view, used for the find dialog and for posting redraws. clear sets it to null.
     */
    private MainViewEx view;
    private final float rowHeight;
    private final float baseY;
    /**
     * Used as a scale unit, not a pixel width. initView places the search field from 0.5 to 18.5
     * times this value.
     */
    private final float width;
    /**
     * Chooses the equity or futures path in updateLastPrice, StockInfoLoader and onResult. It is
     * set together with currentStock or currentFutures in setNewStockInfo.
     */
    private boolean isStockMode = false;
    private ChartView grid = null;
    private ControlPanel rootPanel = null;
    private DataSet dataSet = null;
    /**
     * After setNewStockInfo succeeds, only one of currentStock and currentFutures is non-null,
     * matching isStockMode.
     */
    private QuoteBook.Quote currentStock = null;
    private OrderBook.Order currentFutures = null;
    /**
     * Becomes true the first time the search field is selected, and gates symbol handling in
     * onMessage.
     */
    private boolean controlReady = false;
    /**
     * True from the start of doInBackground until the end of onResult. While it is true,
     * setNewStockInfo and both message handlers do nothing.
     */
    private boolean loading = false;
    /**
     * A single loader is reused by every BackgroundTask. It reads isStockMode and currentFutures
     * at the moment it runs.
     */
    private final StockInfoLoader loader = new StockInfoLoader();

    private final SelectionListener controlListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control ctrl) {
            AppSession.logDebug("control = " + ctrl.name);
            // Only the "stock" control reacts: it enables onMessage handling and opens the find
            // dialog prefilled with the current text.
            if (ctrl.name.equals("stock")) {
                controlReady = true;
                view.showFindStockDialog(ctrl.name, ctrl.text);
            }
        }
    };

    /**
     * Grid callbacks redraw only the bounds that changed.
     */
    private final ChartListener gridListener = new ChartListener() {
        @Override
        public void onViewUpdated(ChartView grid) {
            QuoteViewEx.this.invalidateRect(grid.bounds);
        }

        @Override
        public void onItemClicked(TableView item) {
            QuoteViewEx.this.invalidateRect(item.getBounds());
        }
    };
    //endregion

    //region "Constructor"
    public QuoteViewEx(MainViewEx sender, float left, float rowHeight, float baseY, float width) {

        view = sender;
        this.rowHeight = rowHeight;
        this.baseY = baseY;
        this.width = width;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);

        // initView runs last because it reads rowHeight, baseY and width, which are assigned just
        // above.
        initView();
    }
    //endregion

    //region "Methods"
    @SuppressLint("ResourceType")
    private void initView() {

        try {
            AppSession.logDebug("QuoteViewEx : InitView");
            rootPanel = new ControlPanel(width, baseY + 5f);
            // With width 20 and rowHeight 40, the search field rect is left 10, top 44, right 370,
            // bottom 92. The int casts truncate fractions.
            rootPanel.addSearchField("stock", new Rect((int) (width * 0.5f), (int) (rowHeight * 1.1), (int) (width * 18.5f), (int) (rowHeight * 2.3)));
            rootPanel.setListener(controlListener);

            // The labels added below are later found by name: stockName, last, chg, pchg and avg
            // hold data, and "@avg" holds the fixed caption "Avg". The data labels stay blank
            // until a snapshot arrives.
            grid = new ChartView("intzaPrice", rowHeight, width, baseY, 0, 0, 45, 2.6f);
            grid.addLabel("stockName", "", 0, 0f, 1f, 25f, -3355444, -12, false, Paint.Align.LEFT);
            grid.addLabel("last", "", 19f, 1.4f, 1f, 9f, -256, 12, false, Paint.Align.RIGHT);
            grid.addLabel("chg", "", 29f, 0.65f, 1f, 7f, -256, 0, false, Paint.Align.LEFT);
            grid.addLabel("pchg", "", 29f, 1.4f, 1f, 7f, -256, 0, false, Paint.Align.LEFT);

            grid.addLabel("@avg", "Avg", 40.5f, 0.4f, 1f, 4f, -3355444, -1, false, Paint.Align.RIGHT);
            grid.addLabel("avg", "", 37.5f, 1.4f, 1f, 7f, -256, -1, false, Paint.Align.RIGHT);

            grid.setListener(gridListener);
            // The whole view is redrawn once the controls have been built.
            this.invalidate();

        } catch (Exception e) {
            AppSession.logError("QuoteViewEx : InitView", e);
        }
    }

    private void invalidateRect(Rect rect) {
        // Posts a redraw limited to the given rectangle on the owning view.
        view.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void invalidate() {
        view.postInvalidate();
    }

    private void resizeSymbol(String symbol) {
        try {

            // With an 8-character threshold, "ABCDEFGHI" gets baseY + 5 and "PTT" gets baseY + 8.
            if (symbol.length() > 8) {
                rootPanel.getControl("stock").textSize = baseY + 5f;
            } else {
                rootPanel.getControl("stock").textSize = baseY + 8f;
            }
        } catch (Exception e) {
            AppSession.logError("ResizeSymbol", e);
        }
    }

    private void setInfoLoading(boolean loading) {
        try {
            // This is called from StockInfoLoader at both the start and the end of a load. Only
            // the start writes "loading..." into the search field; onResult later replaces that
            // text.
            this.loading = loading;
            if (loading) {
                rootPanel.getControl("stock").text = "loading...";
            }
        } catch (Exception e) {
            AppSession.logError("SetInfoLoading", e);
        }
    }

    private void setNewStockInfo(String name) {
        try {
            // Empty names, repeats of the shown symbol and requests made during a load are
            // ignored. For example, "PTT" while "PTT" is displayed changes nothing.
            if (!loading && name.length() > 0 && !name.equals(symbol)) {
                QuoteBook.Quote model = AppSession.stockStore.getQuoteBySymbol(name.trim());
                // A quoteId of -1 or lower sends the name to the futures lookup. That lookup
                // happens only when isExtendedFavorites is set and needs a positive orderId.
                if (model.quoteId > -1) {
                    isStockMode = true;
                    symbol = model.symbol.trim();
                    // The chosen symbol is written back to AppSession.orderFilterMarket, which
                    // reset reads to restore it.
                    AppSession.orderFilterMarket = symbol;
                    currentStock = model;
                    // For an equity the loader receives the quoteId, and for a futures order the
                    // trimmed order name. doInBackground reads objects[0] only in equity mode.
                    currentFutures = null;
                    (new BackgroundTask()).execute(loader, model.quoteId);
                } else if (AppSession.isExtendedFavorites) {
                    OrderBook.Order future = AppSession.derivStore.getByName(name.trim());
                    if (future != null && future.orderId.intValue() > 0) {
                        isStockMode = false;
                        symbol = future.orderName;
                        AppSession.orderFilterMarket = symbol;
                        currentFutures = future;
                        currentStock = null;
                        (new BackgroundTask()).execute(loader, future.orderName.trim());
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("SetNewStockInfo", e);
        }
    }

    private void updateAllVolume(long countC, double valueC, QuoteBook.Quote quote) {
        double aveprice = 0.0D;
        // A zero or negative count leaves the average at 0. For example, value 1,500,000 over
        // count 10,000 gives 150.00. Live quotes pass the volume multiplied by lotSize, while the
        // snapshot path passes accvolume as parsed.
        if (countC > 0L) {
            aveprice = valueC / (double) countC;
        }
        try {
            grid.getItem("avg").setText(ValueFormatter.formatNumber(aveprice, 2, ""));
            // The trend color is computed from the two-decimal formatted text, not the raw
            // average, and is judged against the given quote.
            grid.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(aveprice, 2, ""), quote);
        } catch (Exception e) {
            AppSession.logError("UpdateAllVolume", e);
        }
    }


    private void updateAllVolumeTFEX(long Volume, double Value) {
        double aveprice = 0.0D;

        // Same averaging as updateAllVolume, but colored against currentFutures with
        // getPriceTrendFromText.
        if (Volume > 0L) {
            aveprice = Value / (double) Volume;
        }
        try {
            grid.getItem("avg").setText(ValueFormatter.formatNumber(aveprice, 2, ""));
            grid.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(aveprice,2,""),currentFutures);
        } catch (Exception e) {
            AppSession.logError("UpdateAllVolumeTFEX", e);
        }
    }


    private void updateLastPrice(double amount) {
        try {
            if (isStockMode) {

                if (currentStock != null) {
                    double change = 0.0D;
                    double changePercent = 0.0D;
                    int trend = AppSession.ColorPalette.yellowColor;
                    // A zero price is shown as the prior close with zero change and the yellow
                    // trend. With priorClose 50 and amount 52, change is 2 and the percent is 4.
                    if (amount == 0.0D) {
                        amount = currentStock.priorClose;
                    } else if (currentStock.priorClose > 0.0D) {
                        change = amount - currentStock.priorClose;
                        changePercent = 100.0D * ((amount - currentStock.priorClose) / currentStock.priorClose);
                        trend = TradeHelper.getOptionPriceTrend(amount, currentStock);
                    }
                    grid.getItem("last").setText(ValueFormatter.formatNumber(amount));
                    grid.getItem("last").color = trend;
                    grid.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(change, true, ""));
                    grid.getItem("chg").color = trend;
                    grid.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(changePercent, true, "%"));
                    grid.getItem("pchg").color = trend;
                }
            } else if (currentFutures != null) {
                if (amount == 0.0D) {
                    // For futures prevSettlePrice is the reference price both for filling a zero amount
                    // and for the change; with prevSettlePrice zero the change stays zero.
                    amount = currentFutures.prevSettlePrice;
                }
                double change = 0.0D;
                double changePercent = 0.0D;
                // With prevSettlePrice 1000 and amount 990, change is -10 and the percent is -1.
                // Unlike the equity path, the trend is always taken from getPriceTrend.
                if (currentFutures.prevSettlePrice != 0.0D) {
                    change = amount - currentFutures.prevSettlePrice;
                    changePercent = 100.0D * ((amount - currentFutures.prevSettlePrice) / currentFutures.prevSettlePrice);
                }
                int trend = TradeHelper.getPriceTrend(amount, currentFutures);
                // Futures values are formatted with the series' own number of decimals.
                grid.getItem("last").setText(ValueFormatter.formatNumber(amount,currentFutures.decimals));
                grid.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(change, true, "",currentFutures.decimals));
                grid.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits(changePercent, true, "%",currentFutures.decimals));
                grid.getItem("last").color = trend;
                grid.getItem("chg").color = trend;
                grid.getItem("pchg").color = trend;

            }

        } catch (Exception e) {
            AppSession.logError("UpdateLastPrice", e);
        }
    }

    private void updateToControl(String symbol) {
        try {
            // Labels are cleared first, so a snapshot with no "security_stat" rows leaves them
            // blank.
            grid.resetText();
            if (dataSet.getItems().size() > 0) {

                QuoteBook.Quote stockStatus = AppSession.stockStore.getQuoteBySymbol(symbol);
                if (dataSet.containsRecord("security_stat") && dataSet.getRecord("security_stat").getRows().size() > 0) {

                    ValueIndex params = dataSet.getRecord("security_stat").getRow(0);
                    // Ceiling and floor are written onto the quote returned by stockStore before
                    // the price update runs.
                    stockStatus.ceiling = ValueFormatter.toDouble(params.lookup("ceiling").toString());
                    stockStatus.floor = ValueFormatter.toDouble(params.lookup("floor").toString());
                    grid.getItem("stockName").text = params.lookup("security_name").toString();

                    // This uses the symbol field rather than the parameter. onResult passes that
                    // same field.
                    rootPanel.setText("stock", QuoteViewEx.this.symbol);
                    // A last_sale_price of zero makes updateLastPrice fall back to the prior
                    // close.
                    updateLastPrice(ValueFormatter.toDouble(params.lookup("last_sale_price").toString()));
                    updateAllVolume(ValueFormatter.toLong(params.lookup("accvolume").toString()),
                            ValueFormatter.toDouble(params.lookup("accvalue").toString()), stockStatus);

                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControl", e);
        }
    }

    private void updateToControlTFEX(String symbol) {
        try {
            grid.resetText();
            if (dataSet.getItems().size() > 0) {
                OrderBook.Order order = AppSession.derivStore.getByName(symbol);
                if (dataSet.containsRecord("series_info") && dataSet.getRecord("series_info").getRows().size() > 0) {


                    ValueIndex params = dataSet.getRecord("series_info").getRow(0);

                    double ceiling = ValueFormatter.toDouble(params.lookup("CeilingPrice").toString());
                    double floor = ValueFormatter.toDouble(params.lookup("FloorPrice").toString());
                    double last = ValueFormatter.toDouble(params.lookup("LastPrice").toString());
                    // Multiplier only gates the average. When it is zero or missing, the avg label
                    // stays blank after resetText.
                    double Multiplier = ValueFormatter.toDouble(params.lookup("Multiplier").toString());
                    long Volume = ValueFormatter.toLong(params.lookup("TurnOverQty").toString());
                    double Value = ValueFormatter.toDouble(params.lookup("TurnOverValue").toString());
                    // The series' ceiling and floor are stored on the order returned by derivStore
                    // before updateLastPrice runs.
                    order.ceiling = ceiling;
                    order.floor = floor;

                    grid.getItem("stockName").text = AppSession.getProductSuffix(order.state) + " " + QuoteViewEx.this.symbol;

                    rootPanel.setText("stock", QuoteViewEx.this.symbol);
                    updateLastPrice(last);
                    if (Multiplier > 0) {
                        updateAllVolumeTFEX(Volume, Value);
                    }

                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControlTFEX", e);
        }
    }

    //endregion

    //region "LoadStockInfoListener"
    private class StockInfoLoader implements BackgroundWork<Boolean> {

        /**
         * Loads the security or series snapshot in the background and parses it into the data set.
         */
        @Override
        public Boolean doInBackground(Object... objects) {
            try {
                String code = "";
                // Setting loading here makes setNewStockInfo and the message handlers ignore input
                // until onResult clears it.
                setInfoLoading(true);
                // isStockMode is read when the work runs, not when it was queued.
                if (isStockMode) {
                    int quoteId = ValueFormatter.toInt(objects[0].toString());
                    code = AppSession.serverApi.getSecurityInfo(quoteId, 3);
                } else {
                    code = AppSession.secondFactorState.getSeriesInfo(currentFutures.orderName, currentFutures.code, 3);
                }

                // The data set is created on the first load and cleared on each later one, so
                // records from the previous symbol are never mixed in.
                if(dataSet == null){
                    dataSet =new DataSet();
                }else{
                    dataSet.clearRecords();
                }
                // A null or empty response returns false, and onResult then clears the labels and
                // shows the symbol again in the search field.
                if (code != null && code.length() > 0) {
                    DataSetParser.parseDataSet(code, dataSet);
                    return true;
                }
            } catch (Exception ex) {
                AppSession.logError("LoadStockInfoListener.doWork", ex);
            }
            // Exceptions also end here, so onResult takes its failure branch.
            return false;
        }

        /**
         * Updates the controls once the background load has finished.
         */
        @Override
        public void onResult(Boolean result) {
            try {
                // A null result throws here, gets logged, and skips both branches.
                // setInfoLoading(false) still runs because it sits outside the try.
                boolean ok = Boolean.parseBoolean(result.toString());
                if (ok) {
                    if (isStockMode) {
                        updateToControl(symbol);
                    } else {
                        updateToControlTFEX(symbol);
                    }
                    invalidate();
                } else {
                    grid.resetText();
                    rootPanel.setText("stock", symbol);
                    // Clearing symbol after showing it lets the same name be requested again,
                    // because setNewStockInfo skips names equal to symbol.
                    symbol = null;
                    invalidate();
                }
            } catch (Exception e) {
                AppSession.logError("LoadStockInfoListener.doWorkCompleted", e);
            }
            // loading is cleared on every path, so live messages resume after each load.
            setInfoLoading(false);
        }
    }
    //endregion

}
