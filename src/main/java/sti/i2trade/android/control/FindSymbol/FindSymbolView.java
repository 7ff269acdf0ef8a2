/*
 * A custom View lets the user pick a symbol through a search dialog, loads that symbol's details
 * in the background, and shows its name, last price, change, percent change and average price. A
 * choice from the dialog goes through onMessage to setNewStockInfo, which picks stock mode (a
 * quote from AppSession.stockStore) or derivatives mode (an order from AppSession.derivStore) and
 * then starts the WorkTask loader. The loader fills the shared securityData set, and onResult
 * routes it to updateToControl or updateToControlTFEX, which write the labels and notify the
 * OnEventHandler. Live messages arriving through handleQuote and handleOrder then refresh price
 * and average, but only while active is true and no load is running.
 */
package sti.i2trade.android.control.FindSymbol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.symbolsearch.SymbolSearchDialog;

import app.chart.ChartListener;
import app.chart.ControlPanel;
import app.chart.ControlPanel.Control;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.message.DealMessage;
import app.message.LastSaleMessage;
import app.message.Message;
import app.auth.AppSession;
import app.chart.ChartView;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

/**
 * The app.auth.ChartListener callbacks (onMessage, handleQuote, handleOrder, clear, reset, draw,
 * onTouch) are driven from outside, while the separate app.chart.ChartListener field below only
 * handles repaints.
 */
public class FindSymbolView extends View implements app.auth.ChartListener {
    /**
     * Gates handleQuote, handleOrder and handleTouch. Nothing in this class sets it to true, and
     * clear() sets it back to false.
     */
    public boolean active = false;
    /**
     * Holds the symbol as resolved by setNewStockInfo, either the trimmed stock symbol or the
     * order's orderName. onMessage compares incoming choices against it so the same symbol is not
     * loaded again.
     */
    private String symbol = "";
    /**
     * True when the current symbol resolved to a stock quote and false for a derivatives order.
     * The loader, onResult and updateLastPrice all branch on it, so it must be set before the
     * loader runs.
     */
    private boolean stockMode = false;
    //
    private Paint paint = null;
    private ChartView quoteLayout = null;
    /**
     * Holds the single search field "stock", whose text shows either the symbol or "loading...".
     */
    private ControlPanel symbolView = null;
    //
    private DataSet securityData = null;
    /**
     * setNewStockInfo sets one of these and nulls the other. handleQuote checks stockInfo and
     * handleOrder checks tfexInfo to decide which live messages apply.
     */
    private QuoteBook.Quote stockInfo = null;
    private OrderBook.Order tfexInfo = null;
    //
    private final ChartListener redrawListener = new ChartListener() {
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
     * Tapping the "stock" field turns on searchEnabled, which onMessage requires, and opens the
     * dialog seeded with the field's current text.
     */
    private final SelectionListener controlListener = new SelectionListener() {
        @Override
        public void onSelected(Control control) {
            AppSession.logDebug("control = " + control.name);
            if (control.name.equals("stock")) {
                searchEnabled = true;
                showFindDialog(control.name, control.text);
            }
        }
    };
    /**
     * Set at the start of doInBackground and cleared at the end of onResult. While it is set,
     * setNewStockInfo ignores new symbols and the live handlers drop messages, so labels are not
     * overwritten while securityData is being refilled.
     */
    private boolean loading = false;
    /**
     * Set only by controlListener and never reset here, so symbols are accepted only after the
     * user has tapped the search field once.
     */
    private boolean searchEnabled = false;

    /**
     * Called after a successful load with the quote or order whose ceiling and floor were just
     * filled from the response, plus the full parsed data set.
     */
    public interface OnEventHandler {
        void onStockUpdate(QuoteBook.Quote stockInfo, DataSet securityData);

        void onTfexUpdate(OrderBook.Order tfexInfo, DataSet securityData);
    }

    private OnEventHandler eventHandler;

    public FindSymbolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void invalidateRect(Rect rect) {
        // postInvalidate can be called from any thread, which lets the listeners and the message
        // handlers request a partial repaint.
        postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Picks a smaller font for symbols longer than 8 characters. With chartLineWidth 12, a
     * 9-character symbol gets 17 and an 8-character one gets 20; this replaces the size onMessage
     * sets just before.
     */
    private void resizeSymbol(String param) {
        try {
            if (param.length() > 8)
                symbolView.getControl("stock").textSize = AppSession.chartLineWidth + 5.0F;
            else
                symbolView.getControl("stock").textSize = AppSession.chartLineWidth + 8.0F;
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : ResizeSymbol", e);
        }
    }

    /**
     * Only the true case writes the field text. Clearing the flag leaves the text for the update
     * methods or onResult to replace.
     */
    private void setInfoLoading(boolean value) {
        try {
            loading = value;

            if (loading)
                symbolView.getControl("stock").text = "loading...";
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : SetInfoLoading", e);
        }
    }

    /**
     * The average price is accumulated value divided by accumulated volume, and stays 0 when
     * volume is 0 so nothing divides by zero. For example, value 1,250,000 over volume 50,000
     * gives 25.00. The color is derived from the same two-decimal text that is displayed.
     */
    private void updateAllVolume(long volume, double value, QuoteBook.Quote quote) {
        double avg = 0;

        if (volume > 0) avg = value / volume;

        try {
            quoteLayout.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
            quoteLayout.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), quote);
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : UpdateAllVolume", e);
        }
    }

    /**
     * Same average as updateAllVolume, but the trend color is taken against the tfexInfo field
     * rather than a passed-in quote.
     */
    private void updateAllVolumeTFEX(long volume, double value) {
        double avg = 0;

        if (volume > 0) avg = value / volume;

        try {
            quoteLayout.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
            quoteLayout.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), tfexInfo);
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : UpdateAllVolumeTFEX", e);
        }
    }

    /**
     * Writes the "last", "chg" and "pchg" labels together with one shared color, branching on
     * stockMode.
     */
    private void updateLastPrice(double lastPrice) {
        double lastPriceValue = lastPrice;
        double diffPriceValue = 0;
        double percentChgValue = 0;

        try {
            if (stockMode) {
                if (stockInfo != null) {
                    int color = AppSession.ColorPalette.yellowColor;

                    // A zero price means no trade yet: the prior close is shown, change stays 0
                    // and the color stays yellow.
                    if (lastPrice == 0) {
                        lastPriceValue = stockInfo.priorClose;
                    } else if (stockInfo.priorClose > 0) {
                        diffPriceValue = lastPrice - stockInfo.priorClose;
                        percentChgValue = 100.0 * ((lastPrice - stockInfo.priorClose) / stockInfo.priorClose);

                        color = TradeHelper.getOptionPriceTrend(lastPrice, stockInfo);
                    }

                    quoteLayout.getItem("last").setText(ValueFormatter.formatNumber(lastPriceValue));
                    quoteLayout.getItem("last").color = color;
                    quoteLayout.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(diffPriceValue, true, ""));
                    quoteLayout.getItem("chg").color = color;
                    quoteLayout.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(percentChgValue, true, "%"));
                    quoteLayout.getItem("pchg").color = color;
                }
            } else {
                if (tfexInfo != null) {
                    // In derivatives mode, prevSettlePrice is the reference price for change and percent
                    // change. When there has been no trade it is also shown as the last price.
                    if (lastPrice == 0) {
                        lastPriceValue = tfexInfo.prevSettlePrice;
                    }
                    // With prevSettlePrice 900, a last of 0 shows 900 with change 0. A last of 918
                    // shows change 18 and 2%.
                    if (tfexInfo.prevSettlePrice != 0) {
                        diffPriceValue = lastPriceValue - tfexInfo.prevSettlePrice;
                        percentChgValue = 100.0 * ((lastPriceValue - tfexInfo.prevSettlePrice) / tfexInfo.prevSettlePrice);
                    }

                    int trend = TradeHelper.getPriceTrend(lastPriceValue, tfexInfo);

                    // tfexInfo.decimals sets the digits for all three labels in this branch.
                    quoteLayout.getItem("last").setText(ValueFormatter.formatNumber(lastPriceValue, tfexInfo.decimals));
                    quoteLayout.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(diffPriceValue, true, "", tfexInfo.decimals));
                    quoteLayout.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits(percentChgValue, true, "%", tfexInfo.decimals));
                    quoteLayout.getItem("last").color = trend;
                    quoteLayout.getItem("chg").color = trend;
                    quoteLayout.getItem("pchg").color = trend;
                }
            }
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : UpdateLastPrice", e);
        }
    }

    /**
     * Reads the first row of the "security_stat" record. After resetText, it returns with blank
     * labels when that record has no rows, and does nothing more when the record is absent.
     */
    private void updateToControl(String symbol) {
        try {
            quoteLayout.resetText();

            if (securityData.getItems().size() > 0) {
                // This local shadows the field; it is the object that receives ceiling and floor
                // and is handed to onStockUpdate.
                QuoteBook.Quote stockInfo = AppSession.stockStore.getQuoteBySymbol(symbol);

                if (securityData.containsRecord("security_stat")) {
                    if (securityData.getRecord("security_stat").getRows().size() <= 0)
                        return;

                    ValueIndex obj = securityData.getRecord("security_stat").getRow(0);

                    stockInfo.ceiling = ValueFormatter.toDouble(obj.lookup("ceiling").toString());
                    stockInfo.floor = ValueFormatter.toDouble(obj.lookup("floor").toString());

                    quoteLayout.getItem("stockName").text = obj.lookup("security_name").toString();
                    // Replaces the "loading..." text with the resolved symbol.
                    symbolView.setText("stock", this.symbol);

                    updateLastPrice(ValueFormatter.toDouble(obj.lookup("last_sale_price").toString()));
                    updateAllVolume(ValueFormatter.toLong(obj.lookup("accvolume").toString()), ValueFormatter.toDouble(obj.lookup("accvalue").toString()), stockInfo);

                    if (eventHandler != null)
                        eventHandler.onStockUpdate(stockInfo, securityData);
                }
            }
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : UpdateToControl", e);
        }
    }

    /**
     * Mirrors updateToControl for derivatives, reading the first row of "series_info" and writing
     * ceiling and floor onto the order looked up by name.
     */
    private void updateToControlTFEX(String symbol) {
        try {
            quoteLayout.resetText();

            if (securityData.getItems().size() > 0) {
                OrderBook.Order orderInfo = AppSession.derivStore.getByName(symbol);

                if (securityData.containsRecord("series_info")) {
                    if (securityData.getRecord("series_info").getRows().size() <= 0)
                        return;

                    ValueIndex obj = securityData.getRecord("series_info").getRow(0);

                    double ceilingPrice = ValueFormatter.toDouble(obj.lookup("CeilingPrice").toString());
                    double floorPrice = ValueFormatter.toDouble(obj.lookup("FloorPrice").toString());
                    double lastPrice = ValueFormatter.toDouble(obj.lookup("LastPrice").toString());
                    double multiplier = ValueFormatter.toDouble(obj.lookup("Multiplier").toString());
                    long accVolume = ValueFormatter.toLong(obj.lookup("TurnOverQty").toString());
                    double accValue = ValueFormatter.toDouble(obj.lookup("TurnOverValue").toString());

                    orderInfo.ceiling = ceilingPrice;
                    orderInfo.floor = floorPrice;

                    // The name label is the product suffix for the order's state followed by the
                    // symbol.
                    quoteLayout.getItem("stockName").text = AppSession.getProductSuffix(orderInfo.state) + " " + this.symbol;
                    symbolView.setText("stock", this.symbol);

                    updateLastPrice(lastPrice);

                    // When multiplier is not positive, "avg" stays blank from resetText.
                    if (multiplier > 0)
                        updateAllVolumeTFEX(accVolume, accValue);

                    if (eventHandler != null)
                        eventHandler.onTfexUpdate(orderInfo, securityData);
                }
            }
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : UpdateToControlTFEX", e);
        }
    }

    /**
     * Called from the constructor. Sizes are multiples of AppSession.chartPadding and chartZoom;
     * with padding 20, the search field spans x from 10 to 370.
     */
    @SuppressLint("ResourceType")
    public void initView() {
        try {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setTextSize(AppSession.chartLineWidth);

            // Starts in stock mode when the last filtered market resolves to a quote with a
            // positive id. symbol stays empty, so no data is loaded here.
            if (AppSession.stockStore != null) {
                stockInfo = AppSession.stockStore.getQuoteBySymbol(AppSession.orderFilterMarket);

                if (stockInfo.quoteId > 0)
                    stockMode = true;
            }

            symbolView = new ControlPanel(AppSession.chartPadding, 5.0f + AppSession.chartLineWidth);
            Rect symbolRect = new Rect((int) (0.5f * AppSession.chartPadding), (int) (1.1d * AppSession.chartZoom), (int) (18.5f * AppSession.chartPadding), (int) (2.3d * AppSession.chartZoom));
            symbolView.addSearchField("stock", symbolRect);
            symbolView.setListener(controlListener);

            quoteLayout = new ChartView("intzaPrice", AppSession.chartZoom, AppSession.chartPadding, AppSession.chartLineWidth, 0.0f, 0.0f, 45.0f, 2.6f);
            quoteLayout.addLabel("stockName", "", 0.0f, 0.0f, 1.0f, 25.0f, 0xffcccccc, -12.0f, false, Paint.Align.LEFT);
            quoteLayout.addLabel("last", "", 19.0f, 1.4f, 1.0f, 9.0f, 0xffffff00, 12.0f, false, Paint.Align.RIGHT);
            quoteLayout.addLabel("chg", "", 29.0f, 0.65f, 1.0f, 7.0f, 0xffffff00, 0.0f, false, Paint.Align.LEFT);
            quoteLayout.addLabel("pchg", "", 29.0f, 1.4f, 1.0f, 7.0f, 0xffffff00, 0.0f, false, Paint.Align.LEFT);
            // volume
            quoteLayout.addLabel("@avg", "Avg", 40.5f, 0.4f, 1.0f, 4.0f, 0xffcccccc, -1.0f, false, Paint.Align.RIGHT);
            quoteLayout.addLabel("avg", "", 37.5f, 1.4f, 1.0f, 7.0f, 0xffffff00, -1.0f, false, Paint.Align.RIGHT);
            quoteLayout.setListener(redrawListener);

            invalidateView();
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : InitView", e);
        }
    }

    /**
     * Only state 1 is handled. A value is rejected before any side effect when search has not been
     * enabled, when it is empty, or when it equals the current symbol.
     */
    @Override
    public void onMessage(final String controlName, final int state, final String message) {
        try {
            if (state == 1) {
                if (!searchEnabled) return;
                if (message.length() <= 0) return;
                if (message.equals(symbol)) return;

                if (message.length() > 8)
                    symbolView.getControl("stock").textSize = AppSession.chartLineWidth;
                else
                    symbolView.getControl("stock").textSize = AppSession.chartLineWidth + 5.0F;

                AppSession.saveInternalFunctionAccessLog("SearchSymbol", message);

                //save symbol log
                if (AppSession.watchlistThird.contains(message))
                    AppSession.saveSymbolLog(AppSession.stockStore.getQuoteBySymbol(message).quoteId, "Quote");
                else if (AppSession.watchlistSecondary.contains(message))
                    AppSession.saveSymbolLog(AppSession.derivStore.getByName(message).orderId, "Quote");

                // setNewStockInfo may still ignore the symbol if a load is running or it matches
                // neither store, which leaves symbol unchanged.
                resizeSymbol(message);
                setNewStockInfo(message);
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveSymbol", e);
        }
    }

    @Override
    public void clear(){
        try {
            AppSession.logDebug("FindSymbolView : OnExit");

            // Cleared first so the live handlers stop applying messages before the objects are
            // released.
            active = false;

            if (quoteLayout != null) {
                quoteLayout.release();
                quoteLayout = null;
            }
            if (symbolView != null) {
                symbolView.dispose();
                symbolView = null;
            }

            if (securityData != null) {
                securityData.release();
                securityData = null;
            }
            if (tfexInfo != null)
                tfexInfo = null;
            if (stockInfo != null)
                stockInfo = null;

            symbol = null;
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : OnExit.", e);
        }
    }

    @Override
    public void reset() {
    }

    /**
     * Applies only "LS" last-sale messages for the order whose orderName equals symbol, and only
     * when tfexInfo is set. The cast relies on that code identifying a LastSaleMessage.
     */
    @Override
    public void handleOrder(Message msg, OrderBook.Order order) {
        try {
            if (!active) return;
            if (loading) return;

            if (tfexInfo != null) {
                if ((order != null) && (order.orderName.equals(symbol))) {
                    if (msg.getCode().equals("LS")) {
                        LastSaleMessage updateMsg = (LastSaleMessage) msg;

                        updateLastPrice(updateMsg.price);
                        updateAllVolumeTFEX(updateMsg.accVolume, updateMsg.accValue);

                        invalidateRect(quoteLayout.bounds);
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : ReceiveMessageTFEX", e);
        }
    }

    /**
     * Applies only "L+" deal messages for the quote whose quoteId matches the current stock. The
     * cast relies on that code identifying a DealMessage.
     */
    @Override
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
        try {
            if (!active) return;
            if (loading) return;

            if (quote != null) {
                if ((stockInfo != null) && (quote.quoteId == stockInfo.quoteId)) {
                    if (msg.getCode().equals("L+")) {
                        DealMessage updateMsg = (DealMessage) msg;

                        updateLastPrice(updateMsg.price);
                        // The volume passed in is getAccVolume() multiplied by quote.lotSize, not a
                        // volume field read directly.
                        updateAllVolume(updateMsg.getAccVolume() * quote.lotSize, updateMsg.accValue, quote);

                        // Only the quote area is repainted, because the search field does not
                        // change on a price update.
                        invalidateRect(quoteLayout.bounds);
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : ReceiveMessage", e);
        }
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            // The search field sees the event first, so a tap on it can fire controlListener and
            // open the dialog.
            symbolView.onTouch(event);

            handleTouch(event);
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : onTouch", e);
        }
    }

    public OnEventHandler getOnEventHandler() {
        return eventHandler;
    }

    public void setOnEventHandler(OnEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Requests a full repaint, and is safe to call from any thread.
     */
    public void invalidateView() {
        postInvalidate();
    }

    public void handleTouch(MotionEvent event) {
        if (active) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
    }

    /**
     * Tries the stock store first, where quoteId > -1 accepts the symbol. Otherwise, and only when
     * AppSession.isExtendedFavorites is set, it looks in derivStore and requires a positive
     * orderId. A symbol that matches neither leaves all state unchanged.
     */
    public void setNewStockInfo(String stockcode) {
        try {
            if (AppSession.stockStore == null) return;

            if (!loading) {
                QuoteBook.Quote stockInfo = AppSession.stockStore.getQuoteBySymbol(stockcode.trim());

                if (stockInfo.quoteId > -1) {
                    stockMode = true;
                    symbol = stockInfo.symbol.trim();
                    // initView reads this value to choose the starting mode the next time the view
                    // is built.
                    AppSession.orderFilterMarket = symbol;

                    int stockid = stockInfo.quoteId;

                    this.stockInfo = stockInfo;
                    this.tfexInfo = null;

                    // The loader gets the numeric id for a stock and the product name for a
                    // derivative. doInBackground parses params[0] according to stockMode, which is
                    // why stockMode is assigned first.
                    new BackgroundTask().execute(this.loader, stockid);
                } else {
                    if (AppSession.isExtendedFavorites) {
                        OrderBook.Order productInfo = AppSession.derivStore.getByName(stockcode.trim());
                        if ((productInfo != null) && (productInfo.orderId > 0)) {
                            stockMode = false;
                            symbol = productInfo.orderName;
                            AppSession.orderFilterMarket = symbol;

                            String productid = symbol;

                            this.tfexInfo = productInfo;
                            this.stockInfo = null;

                            new BackgroundTask().execute(this.loader, productid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : SetNewStockInfo", e);
        }
    }

    /**
     * The dialog is created once and reused, while its tag and initial text are refreshed on each
     * call.
     */
    public void showFindDialog(String controlName, String lastValue) {
        if (searchDialog == null) {
            searchDialog = new SymbolSearchDialog(this.getContext(), new SymbolSearchDialog.SymbolSearchListener() {
                @Override
                public void onSymbolSet(String newValue, String searchCategory) {
                    // The chosen value is upper-cased and fed back through onMessage with state 1,
                    // so it passes the same checks as any incoming symbol.
                    onMessage(searchCategory, 1, newValue.toUpperCase());
                }

                @Override
                public void onCancel() {
                }
            });

            searchDialog.setTitle("Find Stock");
        }

        searchDialog.setTag(controlName);
        searchDialog.setInitialText(lastValue);
        searchDialog.show();
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // The quote labels are drawn first so the search field is painted over them where they
            // overlap.
            quoteLayout.draw(canvas, paint);
            symbolView.draw(canvas, paint);
        } catch (Exception e) {
            AppSession.logError("FindSymbolView : onDraw", e);
        }
    }

    /**
     * Created lazily by showFindDialog.
     */
    private SymbolSearchDialog searchDialog;

    /////////////////////////////
    // GET DATA

    private final WorkTask loader = new WorkTask();

    /**
     * doInBackground fetches and parses the response into securityData, and onResult turns the
     * outcome into label updates.
     */
    private class WorkTask implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            try {
                setInfoLoading(true);

                String response = "";
                if (stockMode) {
                    int stockid = Integer.parseInt(params[0].toString());
                    response = AppSession.serverApi.getSecurityInfo(stockid, 3);
                } else {
                    String productid = params[0].toString();
                    response = AppSession.secondFactorState.getSeriesInfo(productid, tfexInfo.code, 3);
                }

                // Reusing the set means a failed or empty response leaves it empty rather than
                // holding the previous symbol's rows.
                if (securityData == null)
                    securityData = new DataSet();
                else
                    securityData.clearRecords();

                // A null or empty response returns false without parsing.
                if ((response != null) && (response.length() > 0)) {
                    DataSetParser.parseDataSet(response, securityData);
                    return true;
                }
            } catch (Exception e) {
                AppSession.logError("doWork", e);
            }
            return false;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // Routes by the same stockMode that chose the request, so the record name read
                // matches the response type.
                if (Boolean.parseBoolean(result.toString())) {
                    if (stockMode) {
                        updateToControl(symbol);
                    } else {
                        updateToControlTFEX(symbol);
                    }
                    invalidateView();
                } else {
                    // On failure, the labels are blanked and the symbol is put back in place of
                    // "loading...".
                    quoteLayout.resetText();
                    symbolView.setText("stock", symbol);
                    invalidateView();
                }
            } catch (Exception e) {
                AppSession.logError("doWorkCompleted", e);
            }

            // Outside the try block, so loading is cleared even when the update throws, and later
            // symbols and messages are accepted again.
            setInfoLoading(false);
        }

    }
}
