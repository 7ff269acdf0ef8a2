/*
 * Shows market news for a set of ticker symbols in the shared web view held by AppSession, and
 * draws the picker buttons above it on the host's canvas. reset builds three ControlPanel layers,
 * shows and positions the web view, then passes the saved page name to reloadPage. That method
 * picks the symbols in one of three ways: "My Port" fetches them in the background through
 * NewsLoadTask, "Favorites-N" reads a favourites list, and any other name uses a single stock
 * symbol. The first load navigates the web view to baseUrl with a symbol parameter; later loads
 * call the page's setsymbols script instead, with firstLoad choosing between them. reset must run
 * before draw or onTouch, since those use the panels it creates.
 */
package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.chart.SelectionListener;
import app.message.Message;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.util.ArrayList;
import java.util.List;

public class NewsViewEx implements ChartListener {
    private final float scale;
    private final float height;
    private final float width;
    private ControlPanel mainPanel = null;
    private ControlPanel barPanel = null;
    private ControlPanel menuPanel = null;
    private Bitmap menuBitmap = null;
    private Bitmap searchBitmap = null;
    /**
     * Symbol string passed to the news page, either one ticker or several joined by commas. It is
     * written both on the UI thread and by NewsLoadTask.doInBackground.
     */
    private String currentSymbol = "";
    /**
     * Built once when the object is created, so later changes to these AppSession fields do not
     * reach the URL.
     */
    private final String baseUrl = AppSession.tickerCode + "?userid=" + AppSession.orderSide + "&websessionid=" + AppSession.timeInForce;
    private List<String> favoritePages;
    private String scriptCommand = "";
    /**
     * True until the first page load. It decides between a full URL load and a script call, and it
     * is shared by all three page kinds.
     */
    private boolean firstLoad = true;
    /**
     * One instance is reused for every "My Port" reload; each run is started by a new
     * BackgroundTask.
     */
    private final NewsLoadTask workTask = new NewsLoadTask();
    private MainViewEx host;

    /**
     * The list order is the order shown in the select popup. Each name must match the literals
     * checked in reloadPage, loadFavorite and callJavaScript.
     */
    NewsViewEx(MainViewEx host, float scale, float height, float width) {
        this.host = host;
        this.scale = scale;
        this.height = height;
        this.width = width;
        favoritePages = new ArrayList<>();
        favoritePages.add("My Port");
        favoritePages.add("Favorites-1");
        favoritePages.add("Favorites-2");
        favoritePages.add("Favorites-3");
        favoritePages.add("Favorites-4");
        favoritePages.add("Favorites-5");
    }

    /**
     * Decodes the two icons and builds the panels. Only mainPanel gets the click listener, so the
     * bar and menu panels are drawn but never react to touches.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        try {
            AppSession.logDebug("NewsViewEx : initView");

            searchBitmap = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.search_v2_64x64);
            menuBitmap = BitmapFactory.decodeResource(AppSession.appResources, AppSession.getMenuIconActive(AppSession.orderFilterQty));

            barPanel = new ControlPanel(width, height);
            barPanel.addButton(7, "bar", "", 0.0f, 0.0f, 45.0f, scale * 1.6f, AppSession.appResources.getColor(R.color.dark_background), 0, Color.TRANSPARENT);

            menuPanel = new ControlPanel(width, height);
            menuPanel.addIconButton(9, "img", menuBitmap, "", 1f, 0.3f * scale, 3f, scale, 0f, 0f, true);
            menuPanel.getControl("img").fillColor = Color.TRANSPARENT;
            menuPanel.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty), 5f, 0.3f * scale, 5f, scale, Color.TRANSPARENT, Color.LTGRAY, Color.TRANSPARENT);

            // Places the button row just below the bar, whose height is 1.6 * scale. For example,
            // with scale 20 the bar is 32 tall and the row starts at 36.
            float lineTop = scale * 1.8f;

            mainPanel = new ControlPanel(width, height - 2.0f);
            mainPanel.addSimpleButton(13, "select", "Select...", 0.5f, lineTop, 13f, 1.1f * scale);
            // Starts with the last market symbol, and setControlActive later overwrites it.
            mainPanel.addSimpleButton(4, "stock", AppSession.orderFilterMarket, 25f, lineTop, 13f, 1.1f * scale);
            mainPanel.addIconButton(9, "search", searchBitmap, "", 40f, lineTop, 3f, 1.1f * scale, 0f, 0f, true);
            mainPanel.getControl("search").fillColor = Color.TRANSPARENT;

            mainPanel.setListener(buttonListener);
            initWebView();
        } catch (Exception ex) {
            AppSession.logError("NewsViewEx : InitView", ex);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        try {
            // Repositions the view only while it is hidden. A visible web view keeps its layout
            // across repeated resets, while clear hides it so the next reset positions it again.
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                setDefaultWebViewLocation();

                AppSession.customWebView.setOrientation(LinearLayout.VERTICAL);
                AppSession.customWebView.setOrientationMode(LinearLayout.HORIZONTAL);

                AppSession.customWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppSession.logError("NewsViewEx : initWebView", e);
        }
    }

    private void setDefaultWebViewLocation() {
        try {
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());
            // Margins leave room for the panels above and the bars below. For example, chartZoom
            // 10 gives top 65 and bottom 25; the int cast truncates fractions.
            int topMargin = (int) (AppSession.chartZoom * 6.5);
            int bottomMargin = (int) (AppSession.chartZoom * 2.5);
            layoutParams.setMargins(0, topMargin, 0, bottomMargin);
            // Rewraps the margin params as RelativeLayout params, keeping the margins just set.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
            AppSession.customWebView.setLayoutParams(params);
            AppSession.mainActivity.setBarsVisible(true);
        } catch (Exception e) {
            AppSession.logError("FinanceView : setDefaultWebViewLocation", e);
        }
    }

    /**
     * Rebuilds the script from currentSymbol rather than from the page name, which only picks the
     * alert text. An empty symbol shows an alert and returns false, so callers such as
     * NewsLoadTask.onResult skip updating the controls.
     */
    private boolean callJavaScript(String _currentPage) {
        try {
            scriptCommand = buildSetSymbolsScript(currentSymbol);
            if (scriptCommand.equals("")) {
                if (_currentPage.equals("My Port")
                        || _currentPage.equals("Favorites-1")
                        || _currentPage.equals("Favorites-2")
                        || _currentPage.equals("Favorites-3")
                        || _currentPage.equals("Favorites-4")
                        || _currentPage.equals("Favorites-5")) {
                    host.showAlertAsync("", _currentPage + " : Data not found!");
                } else {
                    host.showAlertAsync("", "No Data!(" + _currentPage + ")");
                }
                return false;
            }

            AppSession.logDebug("CallJavaScriptEfin = " + scriptCommand);
            AppSession.customWebView.callJs(scriptCommand);
            return true;
        } catch (Exception ex) {
            AppSession.logError("CallJavaScriptEfin.", ex);
        }
        return true;
    }

    /**
     * An unknown name, including "My Port", leaves pageIdx at 0. The callee fills product[0] with
     * the page's symbols joined by ","; an empty result returns false, while a thrown exception is
     * logged and still returns true.
     */
    private boolean loadFavorite(String pageName) {
        try {
            AppSession.logDebug("NewsViewEx : GetFavByPage");
            int pageIdx = 0;

            switch (pageName) {
                case "Favorites-1":
                    pageIdx = 1;
                    break;
                case "Favorites-2":
                    pageIdx = 2;
                    break;
                case "Favorites-3":
                    pageIdx = 3;
                    break;
                case "Favorites-4":
                    pageIdx = 4;
                    break;
                case "Favorites-5":
                    pageIdx = 5;
                    break;
            }
            String[] product = {"", ""};
            AppSession.getFavListByPageForNews(pageIdx, ",", 15, product);
            currentSymbol = product[0];
            if (currentSymbol.equals("")) {
                return false;
            }
        } catch (Exception ex) {
            AppSession.logError("NewsViewEx : GetFavByPage", ex);
        }
        return true;
    }

    /**
     * For example, "A,B" becomes javascript:setsymbols('A,B'); and an empty input yields "", which
     * callJavaScript treats as no data.
     */
    private String buildSetSymbolsScript(String symbolStr) {
        String result = "";
        if (!symbolStr.equals("")) {
            result = "javascript:setsymbols('" + symbolStr + "');";
        }

        return result;
    }

    /**
     * An empty URL is ignored, leaving the current page loaded.
     */
    private void reloadUrl(String url) {
        try {
            AppSession.logDebug("NewsViewEx : reload url");
            if (!url.equals("")) {
                AppSession.customWebView.loadUrl2(url);
            }
        } catch (Exception ex) {
            AppSession.logError("cNewsViewEx : Reload", ex);
        }
    }

    /**
     * "My Port" loads asynchronously and its controls are updated later in NewsLoadTask.onResult.
     * The favourites and stock branches finish synchronously and update the controls at once.
     */
    private void reloadPage(String currentPage) {
        try {
            AppSession.logDebug("_currentPage = " + currentPage);

            if (currentPage.equals("My Port")) {
                // The "" argument is unused, because doInBackground ignores its params.
                new BackgroundTask().execute(workTask, "");
            } else if (currentPage.equals("Favorites-1")
                    || currentPage.equals("Favorites-2")
                    || currentPage.equals("Favorites-3")
                    || currentPage.equals("Favorites-4")
                    || currentPage.equals("Favorites-5")) {
                if (!loadFavorite(currentPage)) {
                    host.showAlertAsync("", currentPage + " : Data not found!");
                    return;
                }
                // On the first visit with favourites "A,B", the web view loads baseUrl&symbol=A,B;
                // afterwards only setsymbols is called.
                if (firstLoad) {
                    firstLoad = false;
                    String url = baseUrl + "&symbol=" + currentSymbol;
                    AppSession.logDebug("url symbol = " + currentSymbol);
                    reloadUrl(url);
                } else {
                    callJavaScript(currentPage);
                }

                setControlActive(currentPage);
                AppSession.defaultPortfolioName = currentPage;
            } else {
                if (firstLoad) {
                    firstLoad = false;
                    // An empty market falls back to the literal BBL before it is used as the
                    // symbol.
                    if (AppSession.orderFilterMarket.equals("")) {
                        AppSession.orderFilterMarket = "BBL";
                    }
                    
                    // For accounts that are not entry accounts, the literal TFEX is used whatever
                    // market is selected.
                    if (AppSession.isEntryAccount) {
                        currentSymbol = AppSession.orderFilterMarket;
                    } else {
                        currentSymbol = "TFEX";
                    }
                    
                    String url = baseUrl + "&symbol=" + currentSymbol;
                    AppSession.logDebug("url symbol = " + currentSymbol);
                    reloadUrl(url);
                } else {
                    callJavaScript(currentPage);
                }

                // The buttons always show stock mode here, but the stored name is whatever page
                // was passed in. reloadPage("Stock") therefore stores "Stock", and the search
                // button re-runs this branch.
                setControlActive("Stock");
                AppSession.defaultPortfolioName = currentPage;
            }
        } catch (Exception ex) {
            AppSession.logError("NewsViewEx : ReloadPage", ex);
        }
    }

    /**
     * In "Stock" mode the stock button shows the symbol in black and the select button is reset to
     * its placeholder. In any other mode the select button shows the page name and the stock
     * button greys out as a placeholder.
     */
    private void setControlActive(String currentPage) {
        try {
            AppSession.logDebug("NewsViewEx : SetControlAcitve = " + currentPage);

            if (currentPage.equals("Stock")) {
                mainPanel.getControl("stock").text = currentSymbol;
                mainPanel.getControl("stock").textColor = Color.BLACK;
                mainPanel.getControl("select").text = "Select...";
            } else {
                mainPanel.getControl("select").text = currentPage;
                mainPanel.getControl("stock").text = "Symbol...";
                mainPanel.getControl("stock").textColor = Color.LTGRAY;
            }
            // Only the two changed button rectangles are repainted, not the whole view.
            invalidateRect(mainPanel.getBounds("select"));
            invalidateRect(mainPanel.getBounds("stock"));
        } catch (Exception ex) {
            AppSession.logError("SetControlAcitve", ex);
        }
    }

    /**
     * A quoteId of -1 or below means the symbol is not in the store, and the request is silently
     * ignored. A match also updates orderFilterMarket, which labels the stock button on the next
     * initView.
     */
    private void setNewStockInfo(String symbol) {
        try {
            AppSession.logDebug("NewsViewEx : SetNewStockInfo");

            QuoteBook.Quote stockInfo = AppSession.stockStore.getQuoteBySymbol(symbol.trim());

            if (stockInfo.quoteId > -1) {
                currentSymbol = stockInfo.symbol;
                AppSession.orderFilterMarket = currentSymbol;
                reloadPage("Stock");
            }

        } catch (Exception ex) {
            AppSession.logError("NewsViewEx : SetNewStockInfo", ex);
        }
    }

    @Override
    public void reset() {
        try {
            AppSession.logDebug("NewsViewEx : OnInit");

            initView();

            // Empty on first use, so the view opens on the portfolio page by default.
            if (AppSession.defaultPortfolioName.equals("")) {
                AppSession.defaultPortfolioName = "My Port";
            }

            reloadPage(AppSession.defaultPortfolioName);
        } catch (Exception ex) {
            AppSession.logError("NewsViewEx.OnInit", ex);
        }
    }

    /**
     * The bar and menu panels are drawn after mainPanel, so they appear on top of it.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        try {
            mainPanel.draw(canvas, paint);
            barPanel.draw(canvas, paint);
            menuPanel.draw(canvas, paint);

        } catch (Exception ex) {
            AppSession.logError("NewsViewEx : OnRepaint", ex);
        }
    }

    /**
     * Message types other than 1 and 2 are ignored; text is either a page name or a symbol.
     */
    @Override
    public void onMessage(String sender, int type, String text) {
        try
        {
            // 2: page picked from the popup, 1: symbol picked from the stock search
            if (type == 2) {
                reloadPage(text);
            } else if (type == 1) {
                setNewStockInfo(text);
            }
        } catch (Exception ex) {
            AppSession.logError("NewsViewEx : ReceiveSymbol", ex);
        }
    }

    /**
     * Disposes the panels before recycling the bitmaps the icon buttons drew, then hides the web
     * view so the next reset shows and positions it again.
     */
    @Override
    public void clear() {
        try {
            AppSession.logDebug("NewsViewEx : OnExit");

            if (mainPanel != null) {
                mainPanel.dispose();
                mainPanel = null;
            }

            if (barPanel != null) {
                barPanel.dispose();
                barPanel = null;
            }

            if (menuPanel != null) {
                menuPanel.dispose();
                menuPanel = null;
            }

            if (menuBitmap != null) {
                menuBitmap.recycle();
                menuBitmap = null;
            }

            if (searchBitmap != null) {
                searchBitmap.recycle();
                searchBitmap = null;
            }

            if (favoritePages != null) {
                favoritePages.clear();
                favoritePages = null;
            }

            currentSymbol = null;
            scriptCommand = null;
            host = null;
            AppSession.customWebView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("NewsViewEx : OnExit" + 0, ex);
        }
    }

    /**
     * Touches go only to mainPanel, the only panel with a listener.
     */
    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            mainPanel.onTouch(event);
        } catch (Exception ex) {
            AppSession.logError("onTouch", ex);
        }
    }

    /**
     * Orders do not affect the news view.
     */
    @Override
    public void handleOrder(Message message, OrderBook.Order order) {

    }

    /**
     * Quote updates do not affect the news view.
     */
    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {

    }

    /**
     * postInvalidate queues a redraw of just this rectangle and can be called off the UI thread.
     */
    private void invalidateRect(Rect rect) {
        host.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Hidden controls are ignored. "select" and "stock" open host dialogs, whose picks come back
     * through onMessage; "search" reloads the stored page.
     */
    private final SelectionListener buttonListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control btn) {
            try {
                AppSession.logDebug("NewsViewEx : onButtonClick");
                if (btn.visible) {
                    String buttonName = btn.name;

                    switch (buttonName) {
                        case "select":
                            host.showPopupDialog(btn.name, favoritePages, btn.text);
                            break;
                        case "stock":
                            host.showFindStockDialog(btn.name, btn.text);
                            break;
                        case "search":
                            reloadPage(AppSession.defaultPortfolioName);
                            break;
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("NewsViewEx : OnButtonClick", ex);
            }
        }
    };

    /**
     * Fetches the portfolio symbols off the UI thread for "My Port"; doInBackground only sets
     * currentSymbol, and all view updates happen in onResult.
     */
    private class NewsLoadTask implements BackgroundWork<Boolean> {
        /**
         * Single quotes are stripped because the symbols are placed inside a single-quoted script
         * argument; for example, 'A','B' becomes A,B. Returning false makes onResult do nothing.
         */
        @Override
        public Boolean doInBackground(Object... params) {
            try {
                AppSession.logDebug("NewsViewEx.doWork");

                if (AppSession.isEntryAccount) {
                    currentSymbol = AppSession.serverApi.getPortfolioSymbols(AppSession.currentAccount).replace("'", "");
                } else {
                    currentSymbol = "TFEX";
                }

                AppSession.logDebug("_symbolNews = " + currentSymbol);
                return true;
            } catch (Exception ex) {
                AppSession.logError("NewsViewEx.doWork", ex);
                return false;
            }
        }

        /**
         * On the first load, an empty portfolio falls back to orderFilterMarket and TFEX switches
         * to stock mode; any other symbol set keeps "My Port". Later loads only call the script,
         * and the controls are marked "My Port" only when the call succeeds.
         */
        @Override
        public void onResult(Boolean result) {
            try {
                AppSession.logDebug("NewsViewEx.doWorkCompleted");
                // This is equivalent to checking that result is true; a null result throws and is
                // logged.
                if (Boolean.parseBoolean(result.toString())) {
                    AppSession.logDebug("_symbolNews = " + currentSymbol);
                    AppSession.logDebug("_isFirstLoad = " + firstLoad);
                    if (firstLoad) {
                        firstLoad = false;
                        if (currentSymbol.equals("")) {
                            currentSymbol = AppSession.orderFilterMarket;
                            setControlActive("Stock");
                            AppSession.defaultPortfolioName = "Stock";

                        } else if (currentSymbol.equals("TFEX")) {
                            setControlActive("Stock");
                            AppSession.defaultPortfolioName = "Stock";
                        } else {
                            setControlActive("My Port");
                            AppSession.defaultPortfolioName = "My Port";
                        }

                        AppSession.logDebug("_symbolNews = " + currentSymbol);
                        
                        String url = baseUrl + "&symbol=" + currentSymbol;
                        AppSession.logDebug("url symbol = " + currentSymbol);
                        reloadUrl(url);
                    } else {
                        if (callJavaScript("My Port")) {
                            setControlActive("My Port");
                            AppSession.defaultPortfolioName = "My Port";
                        }
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("NewsViewEx.doWorkCompleted", ex);
            }
        }
    }
}
