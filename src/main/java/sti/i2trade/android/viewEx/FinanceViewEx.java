/*
 * Shows the selected stock's name, last price, change, percent change and average price above the
 * shared web view, and loads these figures from the server in the background. setNewStock takes a
 * symbol from reset or onMessage and checks it against the quote store. An accepted symbol is
 * stored in AppSession.orderFilterMarket, shown on the stock button, and starts a
 * LoadStockInfoTask. The task's background step fetches security info and parses it into
 * stockInfoList. Its result step fills priceTable, pushes the symbol to the page and redraws the
 * table area. draw paints the table and buttons, onTouch feeds the button panel, and clear
 * releases everything and hides the web view.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;

import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.message.Message;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

public class FinanceViewEx implements ChartListener {
    /**
     * Quote for the symbol last accepted by setNewStock. Its quoteId selects the server request,
     * and its priorClose drives the change figures.
     */
    private QuoteBook.Quote stockInfo = null;
    private final float scale;
    private final float height;
    private final float width;
    /**
     * Created by the first load and cleared by each later one; updateToControl reads it after a
     * successful load.
     */
    private DataSet stockInfoList = null;
    private MainViewEx mainView;
    Bitmap searchIcon = null;
    private ChartView priceTable = null;
    private ControlPanel buttonGroup = null;
    /**
     * The latest load task. An earlier task is not cancelled when a new one starts, and both
     * report to the same loadListener.
     */
    private BackgroundTask loadTask = null;
    private final LoadStockInfoTask loadListener = new LoadStockInfoTask();

    /**
     * Builds the web view, buttons and price table; if an exception occurs it is logged and the
     * fields not yet built stay null.
     */
    public FinanceViewEx(MainViewEx mainView, float viewWidth, float scale, float height, float width) {
        this.mainView = mainView;
        this.scale = scale;
        this.height = height;
        this.width = width;
        try {
            initView();
        } catch (Exception e) {
            AppSession.logError("FinanceViewEx", e);
        }
    }

    /**
     * Calls the page's setsymbols function with the current filter symbol.
     */
    private void sendSymbolToWeb() {
        try {
            AppSession.mainWebView.loadUrl("javascript:setsymbols('" + AppSession.orderFilterMarket + "')");
        } catch (Exception e) {
            AppSession.logError("CallJavaScriptEfin.", e);
        }
    }

    private void invalidateRect(Rect rect) {
        mainView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * A symbol whose quoteId is below 0 changes nothing. Otherwise the symbol is stored, shown on
     * the stock button, and a background load of its details begins. The page only learns of the
     * new symbol once that load succeeds.
     */
    private void setNewStock(String symbol) {
        try {
            QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(symbol.trim());
            if (quote.quoteId > -1) {
                AppSession.orderFilterMarket = quote.symbol;
                stockInfo = quote;
                buttonGroup.setText("stock", quote.symbol);
                invalidateRect(buttonGroup.getControl("stock").bounds);
                if (loadTask != null) {
                    loadTask = null;
                }
                loadTask = new BackgroundTask();
                // The empty-string argument is passed through to doInBackground, which does not
                // read its params.
                loadTask.execute(loadListener, "");
            }
        } catch (Exception e) {
            AppSession.logError("SetNewStockInfo.", e);
        }
    }

    /**
     * With a prior close of 50 and a last of 52.5, chg is 2.5 and pchg is 5.0, coloured by the
     * trend helper. A last of 0 shows the prior close with zero change in yellowColor. With no
     * stockInfo, or a prior close of 0 or less, last passes through unchanged while chg and pchg
     * stay 0.
     */
    private void updateLastPrice(double last, long volume, double amount, QuoteBook.Quote quote) {
        double avg;
        try {
            double chg = 0.0d;
            double pchg = 0.0d;
            int color = AppSession.ColorPalette.yellowColor;
            if (stockInfo != null) {
                if (last == 0.0d) {
                    chg = 0.0d;
                    last = stockInfo.priorClose;
                    pchg = 0.0d;
                } else if (stockInfo.priorClose > 0.0d) {
                    chg = last - stockInfo.priorClose;
                    pchg = ((last - stockInfo.priorClose) / stockInfo.priorClose) * 100.0d;
                    color = TradeHelper.getOptionPriceTrend(last, stockInfo);
                }
            }
            priceTable.getItem("last").setText(ValueFormatter.formatNumber(last));
            priceTable.getItem("last").color = color;
            priceTable.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(chg, true, ""));
            priceTable.getItem("chg").color = color;
            priceTable.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(pchg, true, "%"));
            priceTable.getItem("pchg").color = color;
            // The average is traded value divided by volume, and zero or negative volume shows 0
            // instead; for example, 1,050,000 over 20,000 gives 52.50.
            if (volume > 0) {
                avg = amount / volume;
            } else {
                avg = 0.0d;
            }
            priceTable.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
            // The avg colour is judged from the two-decimal text against the quote, so it matches
            // the figure as shown.
            priceTable.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), quote);
        } catch (Exception e) {
            AppSession.logError("UpdateLastPrice", e);
        }
    }

    /**
     * All labels are cleared first, so a reply without a security_stat record, or with no rows in
     * it, leaves the table blank.
     */
    private void updateToControl() {
        try {
            priceTable.resetText();
            if (stockInfoList.getItems().size() > 0 && stockInfoList.containsRecord("security_stat")) {
                if (stockInfoList.getRecord("security_stat").getRows().size() > 0) {
                    // Only the first row of security_stat is read, and the name is set even when
                    // the quote lookup below fails.
                    ValueIndex stat = stockInfoList.getRecord("security_stat").getRow(0);
                    priceTable.getItem("stockName").text = stat.lookup("security_name").toString();
                    QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(AppSession.orderFilterMarket);
                    // This check needs a quoteId above 0, while setNewStock accepts anything above
                    // -1. A quote with id 0 therefore gets its name shown but no prices.
                    if (quote.quoteId > 0) {
                        // last_sale_price, accvolume and accvalue arrive as text and are converted
                        // to numbers before the price update.
                        updateLastPrice(ValueFormatter.toDouble(stat.lookup("last_sale_price").toString()), ValueFormatter.toLong(stat.lookup("accvolume").toString()), ValueFormatter.toDouble(stat.lookup("accvalue").toString()), quote);
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControl", e);
        }
    }

    private void initView() {
        try {
            if (AppSession.mainWebView.getVisibility() == View.INVISIBLE) {
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(AppSession.mainWebView.getLayoutParams());
                // Top margin is 6.1 units and bottom margin 2.2 units; with scale 40 these are 244
                // and 88 pixels.
                lp.setMargins(0, (int) (this.scale * 6.1d), 0, (int) (this.scale * 2.2d));
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(lp);
                AppSession.mainWebView.setLayoutParams(rp);
                AppSession.mainWebView.setVisibility(View.VISIBLE);
                AppSession.mainWebView.setWebViewClient(new WebViewClient() {
                    @Override // android.webkit.WebViewClient
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        AppSession.showSslErrorDialog(FinanceViewEx.this.mainView.getContext(), handler, error);
                    }

                    @Override // android.webkit.WebViewClient
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // about:blank is loaded before the target, clearing the old page first.
                        // Links ending in .pdf go through an embedded document-viewer address, and
                        // the check is case-sensitive.
                        view.loadUrl("about:blank");
                        if (url.endsWith(".pdf")) {
                            view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });
                // The first page address uses AppSession.validity, with orderSide as userid,
                // timeInForce as websessionid and the URI-encoded filter symbol.
                AppSession.mainWebView.loadUrl(AppSession.validity + "?userid=" + AppSession.orderSide + "&websessionid=" + AppSession.timeInForce + "&symbol=" + Uri.encode(AppSession.orderFilterMarket));
            }
            searchIcon = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.search);
            // The panel is made 5 units taller than the given height.
            buttonGroup = new ControlPanel(this.width, this.height + 5.0f);
            Bitmap stockIcon = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.search_symbol);
            // The single icon button is named stock and starts with empty text; setNewStock later
            // writes the accepted symbol into it.
            buttonGroup.addIconButton(9, "stock", stockIcon, "", 0.0f, this.scale * 4.6f, 17.0f, this.scale * 1.3f, 0.0f, 0.0f, true);
            buttonGroup.getControl("stock").textColor = -16777216;
            buttonGroup.setListener(this.buttonListener);
            // last, chg, pchg and avg start empty and are filled by updateLastPrice, while @avg
            // holds the fixed caption Avg and stockName is filled by updateToControl.
            priceTable = new ChartView("intzaPrice", this.scale, this.width, this.height, 0.0f, 3.7f, 45.0f, 6.0f);
            priceTable.addLabel("stockName", "", 0.0f, 3.5f, 1.0f, 25.0f, -3355444, -10.0f, false, Paint.Align.LEFT);
            priceTable.addLabel("last", "", 19.0f, 4.85f, 1.0f, 9.0f, -256, 12.0f, false, Paint.Align.RIGHT);
            priceTable.addLabel("chg", "", 31.0f, 3.7f, 1.0f, 7.0f, -256, 1.0f, false, Paint.Align.LEFT);
            priceTable.addLabel("pchg", "", 31.0f, 4.85f, 1.0f, 7.0f, -256, 1.0f, false, Paint.Align.LEFT);
            priceTable.addLabel("@avg", "Avg", 41.0f, 3.7f, 1.0f, 4.0f, -3355444, 0.0f, false, Paint.Align.RIGHT);
            priceTable.addLabel("avg", "", 38.0f, 4.85f, 1.0f, 7.0f, -256, 0.0f, false, Paint.Align.RIGHT);
            // Table events only request redraws of the area involved.
            priceTable.setListener(this.tableListener);
        } catch (Exception e) {
            AppSession.logError("InitView", e);
        }
    }

    @Override // app.auth.ChartListener
    public void reset() {
        try {
            AppSession.orderFilterSide = "ALL";
            setNewStock(AppSession.orderFilterMarket);
            // Records access to the Finance function after the symbol has been applied.
            AppSession.saveFunctionAccess("Finance");
        } catch (Exception e) {
            AppSession.logError("FinanceTabEx.OnInit", e);
        }
    }

    @Override // app.auth.ChartListener
    public void draw(Canvas c, Paint p) {
        try {
            // The table is drawn before the buttons, so the buttons paint over it.
            priceTable.draw(c, p);
            buttonGroup.draw(c, p);
        } catch (Exception e) {
            AppSession.logError("OnRepaint", e);
        }
    }

    @Override // app.auth.ChartListener
    public void onMessage(String msg, int kind, String symbol) {
        try {
            // Kind 2 re-sends the current symbol and kind 1 switches to the given one; any other
            // kind is ignored.
            if (kind == 2) {
                sendSymbolToWeb();
            } else if (kind == 1) {
                setNewStock(symbol);
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveSymbol", e);
        }
    }

    @Override // app.auth.ChartListener
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
    }

    @Override // app.auth.ChartListener
    public void handleOrder(Message msg, OrderBook.Order order) {
    }

    @Override // app.auth.ChartListener
    public void onTouch(View view, MotionEvent event) {
        try {
            buttonGroup.onTouch(event);
        } catch (Exception e) {
            AppSession.logError("onTouch", e);
        }
    }

    @Override // app.auth.ChartListener
    public void clear() {
        try {
            // Each field is released and nulled. mainView is nulled too, so a load result arriving
            // after clear fails inside onResult's catch and is only logged.
            if (priceTable != null) {
                priceTable.release();
                priceTable = null;
            }
            if (stockInfo != null) {
                stockInfo = null;
            }
            if (stockInfoList != null) {
                stockInfoList.clearRecords();
                stockInfoList = null;
            }
            if (searchIcon != null) {
                searchIcon.recycle();
                searchIcon = null;
            }
            if (buttonGroup != null) {
                buttonGroup.dispose();
                buttonGroup = null;
            }
            mainView = null;
            // Web view changes are posted to the UI thread and take effect only once that task
            // runs.
            AppSession.mainActivity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    AppSession.mainWebView.loadUrl("about:blank");
                    AppSession.mainWebView.setVisibility(View.INVISIBLE);
                }
            });
        } catch (Exception e) {
            AppSession.logError("OnExit.", e);
        }
    }

    /**
     * Background step fetches security info for stockInfo's quoteId and parses it into
     * stockInfoList, and the result step applies it to the screen. Any exception in the background
     * step is logged and reported as false.
     */
    private class LoadStockInfoTask implements BackgroundWork<Boolean> {
        @Override // app.trade.async.BackgroundWork
        public Boolean doInBackground(Object... params) {
            try {
                String data = AppSession.serverApi.getSecurityInfo(stockInfo.quoteId, 5);
                // The list is cleared before the reply is checked. An empty reply therefore leaves
                // stockInfoList empty while the table keeps its old text, because onResult only
                // acts on true.
                if (stockInfoList == null) {
                    stockInfoList = new DataSet();
                } else {
                    stockInfoList.clearRecords();
                }
                if (data == null || data.equals("")) {
                    return false;
                }
                DataSetParser.parseDataSet(data, stockInfoList);
                return true;
            } catch (Exception e) {
                AppSession.logError("LoadStockInfoListener.doWork", e);
                return false;
            }
        }

        @Override // app.trade.async.BackgroundWork
        public void onResult(Boolean data) {
            try {
                // A null result throws here and is logged. Only true refreshes the table, re-sends
                // the symbol to the page and redraws the table area.
                if (Boolean.parseBoolean(data.toString())) {
                    updateToControl();
                    sendSymbolToWeb();
                    invalidateRect(priceTable.bounds);
                }
            } catch (Exception e) {
                AppSession.logError("LoadStockInfoListener.doWorkCompleted", e);
            }
        }
    }

    /**
     * Only a visible stock control reacts to taps, opening the find-stock dialog with the
     * control's name and text.
     */
    private final SelectionListener buttonListener = new SelectionListener() {
        @Override // app.chart.SelectionListener
        public void onSelected(ControlPanel.Control item) {
            try {
                if (item.visible && item.name.equals("stock")) {
                    mainView.showFindStockDialog(item.name, item.text);
                }
            } catch (Exception e) {
                AppSession.logError("OnButtonClick", e);
            }
        }
    };
    /**
     * Both table callbacks only request a redraw of the area involved.
     */
    private final app.chart.ChartListener tableListener = new app.chart.ChartListener() {
        @Override // app.chart.ChartListener
        public void onItemClicked(TableView item) {
            invalidateRect(item.getBounds());
        }

        @Override // app.chart.ChartListener
        public void onViewUpdated(ChartView chart) {
            invalidateRect(chart.bounds);
        }
    };
}
