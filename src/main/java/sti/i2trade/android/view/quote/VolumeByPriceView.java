/*
 * Shows two web-rendered charts for the symbol in AppSession.orderFilterMarket: a sell-by-price
 * page and an intraday page. The constructor inflates the layout and configures both WebViews the
 * same way. Each has scripts and DOM storage on, caching off, a transparent background, and a
 * client that passes SSL errors with their handler to AppSession.showSslErrorDialog and handles
 * link taps itself. Within this class nothing is loaded until reloadAll builds both URLs from
 * current session state; QuoteView2 calls it whenever its Stat page is selected. Each URL builder
 * resolves the symbol to an order book id and a market letter by the same lookup: E by default, T
 * when the symbol is found among derivatives.
 */
package sti.i2trade.android.view.quote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;

public class VolumeByPriceView extends LinearLayout {
    /**
     * Set in initVolumeWebView from the inflated layout; reloadAll loads the sell-by-price URL
     * into it.
     */
    WebView volumeWebView;
    /**
     * Set in initIntraDayWebView; reloadAll loads the intraday URL into it.
     */
    private WebView intraDayWebView;
    private String text = "";
    /**
     * Kept as fields after being installed on their WebViews.
     */
    WebViewClient volumeClient = null, intraDayClient = null;

    public VolumeByPriceView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        AppSession.logDebug("VolumeByPriceView : InitView");
        try {
            // The layout must be inflated first, because both init methods below look their
            // WebViews up in it.
            inflate(getContext(), R.layout.view_volume_by_price, this);
            TextView txtV = this.findViewById(R.id.txtVolumeByPrice);
            TextView txtI = this.findViewById(R.id.txtIntraDay);
            txtV.setTextSize(AppSession.chartTextSize);
            txtI.setTextSize(AppSession.chartTextSize);
            initVolumeWebView();
            initIntraDayWebView();
        }
        catch (Exception ex) {
            AppSession.logError("VolumeByPriceView : InitView", ex);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initIntraDayWebView () {
        try {
            intraDayWebView = findViewById(R.id.webIntraDay);
            // Hardware layers from API level 19 onward, software layers on older releases.
            int myPageLayerType = Build.VERSION.SDK_INT >= 19 ? android.view.View.LAYER_TYPE_HARDWARE
                    : android.view.View.LAYER_TYPE_SOFTWARE;
            intraDayWebView.setLayerType(myPageLayerType, null);
            intraDayWebView.getSettings().setJavaScriptEnabled(true);
            intraDayWebView.getSettings().setDomStorageEnabled(true);
            intraDayWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Fully transparent, so the layout behind the chart shows through.
            intraDayWebView.setBackgroundColor(0X00000000);

            intraDayClient = new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    AppSession.showSslErrorDialog(VolumeByPriceView.this.getContext(), handler, error);
                }

                // Every link tap is taken over and returns true, so the WebView never navigates on
                // its own. Links ending in .pdf that are not already wrapped in one of the four
                // docs-viewer prefixes get the https gview prefix before loading; any other link
                // loads as it is.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AppSession.logDebug("shouldOverrideUrlLoading.url           = " + url);
                    // Blanking first clears the current page before the new address starts
                    // loading.
                    view.loadUrl("about:blank");
                    // PDF links are opened through the Google Docs viewer
                    if (url.endsWith(".pdf")) {
                        if (!url.startsWith("http://docs.google.com/gview?embedded=true&url=") &&
                                !url.startsWith("http://docs.google.com/viewerng/viewer?url=") &&
                                !url.startsWith("https://docs.google.com/gview?embedded=true&url=") &&
                                !url.startsWith("https://docs.google.com/viewerng/viewer?url=")) {
                            url = "https://docs.google.com/gview?embedded=true&url=" + url;
                            view.loadUrl(url);
                            return true;
                        }
                    }
                    view.loadUrl(url);
                    return true;
                }
            };
            intraDayWebView.setWebViewClient(intraDayClient);
        } catch (Exception e) {
            AppSession.logError("initWebViewIntraDay", e);
        }
        // Runs whether or not the setup above failed, since it sits outside the try block.
        AppSession.getUsedMemory();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initVolumeWebView () {
        try {
            volumeWebView = (WebView)findViewById(R.id.webVolumeByPrice);
            int myPageLayerType = Build.VERSION.SDK_INT >= 19 ? android.view.View.LAYER_TYPE_HARDWARE
                : android.view.View.LAYER_TYPE_SOFTWARE;
            volumeWebView.setLayerType(myPageLayerType, null);

            volumeWebView.getSettings().setJavaScriptEnabled(true);
            volumeWebView.getSettings().setDomStorageEnabled(true);
            volumeWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            volumeWebView.setBackgroundColor(0X00000000);

            // Same client behaviour as the intraday view: SSL errors go to the shared dialog and
            // link taps are rerouted through the same PDF wrapping.
            volumeClient = new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    AppSession.showSslErrorDialog(VolumeByPriceView.this.getContext(), handler, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    AppSession.logDebug("shouldOverrideUrlLoading.url           = " + url);
                    view.loadUrl("about:blank");
                    // PDF links are opened through the Google Docs viewer
                    if (url.endsWith(".pdf")) {
                        if (!url.startsWith("http://docs.google.com/gview?embedded=true&url=") &&
                            !url.startsWith("http://docs.google.com/viewerng/viewer?url=") &&
                            !url.startsWith("https://docs.google.com/gview?embedded=true&url=") &&
                            !url.startsWith("https://docs.google.com/viewerng/viewer?url=")) {
                            url = "https://docs.google.com/gview?embedded=true&url=" + url;
                            view.loadUrl(url);
                            return true;
                        }
                    }
                    view.loadUrl(url);
                    return true;
                }
            };
            volumeWebView.setWebViewClient(volumeClient);
        } catch (Exception e) {
            AppSession.logError("initWebViewVolumeByPrice", e);
        }
        AppSession.getUsedMemory();
    }

    /**
     * Lookup order matters: watchlistThird is checked first, so a symbol listed in both lists is
     * treated as a stock with market E. The id stays 0 when the symbol is in neither list or has
     * no store entry, and then orderbookid is left out. With user abc, broker id 7 and stock id 42
     * the query is ?user=abc&efinsession=7&orderbookid=42&market=E&fontsize= followed by
     * chartTextSize. With no user, broker or id it starts ?market=E, since market always comes
     * next.
     */
    private String getIntraDayUrl() {
        String Url = "";
        try {
            int orderbookId = 0;
            String market = "E";
            if (AppSession.watchlistThird.contains(AppSession.orderFilterMarket)) {
                QuoteBook.Quote stockInfo = AppSession.stockStore.getQuoteBySymbol(AppSession.orderFilterMarket);
                if (stockInfo != null)
                    orderbookId = stockInfo.quoteId;
            } else if (AppSession.watchlistSecondary.contains(AppSession.orderFilterMarket)) {
                OrderBook.Order tfexInfo = AppSession.derivStore.getByName(AppSession.orderFilterMarket);
                if (tfexInfo != null) {
                    orderbookId = tfexInfo.orderId;
                    market = "T";
                }
            }
            String baseUrl = AppSession.quoteCode;
            String urlArg = "";
            if (!AppSession.loginUserId.equals(""))
                urlArg = "?user=" + AppSession.loginUserId;
            if (AppSession.userBrokerId > 0)
                urlArg += (urlArg.equals("") ? "?" : "&") + "efinsession=" + AppSession.userBrokerId;
            // A positive id is all digits, which Uri.encode leaves unchanged.
            if (orderbookId > 0)
                urlArg += (urlArg.equals("") ? "?" : "&") + "orderbookid=" + Uri.encode(String.valueOf(orderbookId));
            // market is always present, so the fontsize parameter can use & unconditionally.
            urlArg += (!urlArg.equals("") ? "&" : "?") + "market=" + market;
            urlArg += "&fontsize=" + AppSession.chartTextSize;
            String fullUrl = baseUrl + urlArg;
            // the query string carries the session, so only the address part is logged
            int queryStart = fullUrl.indexOf('?');
            AppSession.logDebug("IntraDay Url = " + (queryStart >= 0 ? fullUrl.substring(0, queryStart) : fullUrl));
            Url = fullUrl;
        } catch (Exception e) {
            AppSession.logError("getIntraDayUrl", e);
        }
        // Returns an empty string if building failed; reloadAll passes it to loadUrl as it is.
        return Url;
    }

    /**
     * Builds a javascript: URL that calls loadControl in the page already loaded instead of
     * fetching a new one. The arguments are quoted strings: the order book id only when positive,
     * then the market letter, then chartTextSize. With id 42 on a stock it becomes
     * loadControl('42','E', then the size); with no id it becomes loadControl('E', then the size).
     */
    private String getJavaScriptIntraDayUrl() {
        String Url = "";
        try {
            int orderbookId = 0;
            String market = "E";
            if (AppSession.watchlistThird.contains(AppSession.orderFilterMarket)) {
                QuoteBook.Quote stockInfo = AppSession.stockStore.getQuoteBySymbol(AppSession.orderFilterMarket);
                if (stockInfo != null)
                    orderbookId = stockInfo.quoteId;
            } else if (AppSession.watchlistSecondary.contains(AppSession.orderFilterMarket)) {
                OrderBook.Order tfexInfo = AppSession.derivStore.getByName(AppSession.orderFilterMarket);
                if (tfexInfo != null) {
                    orderbookId = tfexInfo.orderId;
                    market = "T";
                }
            }
            String urlArg = "";
            if (orderbookId > 0)
                urlArg += (urlArg.equals("") ? "" : ",") + "'" + orderbookId + "'";
            // The comma is added only when an id came first, so a missing id never leaves a
            // leading comma.
            urlArg += (!urlArg.equals("") ? "," : "") + "'" + market + "'";
            urlArg += ",'" + AppSession.chartTextSize + "'";
            String script = "javascript:loadControl(" + urlArg + ");";
            AppSession.logDebug("JavaScriptIntraDayUrl = " + script);
            Url = script;
        } catch (Exception e) {
            AppSession.logError("getJavaScriptIntraDayUrl", e);
        }
        return Url;
    }

    /**
     * Builds the same script as getJavaScriptIntraDayUrl, with the same lookup and argument order;
     * only the log label and the error tag differ.
     */
    private String getJavaScriptSellByPrice() {
        String Url = "";
        try {
            int orderbookId = 0;
            String market = "E";
            if (AppSession.watchlistThird.contains(AppSession.orderFilterMarket)) {
                QuoteBook.Quote stockInfo = AppSession.stockStore.getQuoteBySymbol(AppSession.orderFilterMarket);
                if (stockInfo != null)
                    orderbookId = stockInfo.quoteId;
            } else if (AppSession.watchlistSecondary.contains(AppSession.orderFilterMarket)) {
                OrderBook.Order tfexInfo = AppSession.derivStore.getByName(AppSession.orderFilterMarket);
                if (tfexInfo != null) {
                    orderbookId = tfexInfo.orderId;
                    market = "T";
                }
            }
            String urlArg = "";
            if (orderbookId > 0)
                urlArg += (urlArg.equals("") ? "" : ",") + "'" + orderbookId + "'";
            urlArg += (!urlArg.equals("") ? "," : "") + "'" + market + "'";
            urlArg += ",'" + AppSession.chartTextSize + "'";
            String script = "javascript:loadControl(" + urlArg + ");";
            AppSession.logDebug("JavaScriptSellByPrice = " + script);
            Url = script;
        } catch (Exception e) {
            AppSession.logError("getJavaScriptSellByPrice", e);
        }
        return Url;
    }

    private String getSellByPriceUrl() {
        String Url = "";
        try {
            // Starts at -1 rather than 0, but the positive check below drops the parameter in
            // either case.
            int orderbookId = -1;
            String market = "E";
            if (AppSession.watchlistThird.contains(AppSession.orderFilterMarket)) {
                QuoteBook.Quote stockInfo = AppSession.stockStore.getQuoteBySymbol(AppSession.orderFilterMarket);
                if (stockInfo != null)
                    orderbookId = stockInfo.quoteId;
            } else if (AppSession.watchlistSecondary.contains(AppSession.orderFilterMarket)) {
                OrderBook.Order tfexInfo = AppSession.derivStore.getByName(AppSession.orderFilterMarket);
                if (tfexInfo != null) {
                    orderbookId = tfexInfo.orderId;
                    market = "T";
                }
            }
            // Same query layout as getIntraDayUrl, but based on AppSession.newsUrl instead of
            // AppSession.quoteCode.
            String baseUrl = AppSession.newsUrl;
            String urlArg = "";
            if (!AppSession.loginUserId.equals(""))
                urlArg = "?user=" + AppSession.loginUserId;
            if (AppSession.userBrokerId > 0)
                urlArg += (urlArg.equals("") ? "?" : "&") + "efinsession=" + AppSession.userBrokerId;
            if (orderbookId > 0)
                urlArg += (urlArg.equals("") ? "?" : "&") + "orderbookid=" + Uri.encode(String.valueOf(orderbookId));
            urlArg += (!urlArg.equals("") ? "&" : "?") + "market=" + market;
            urlArg += "&fontsize=" + AppSession.chartTextSize;
            String fullUrl = baseUrl + urlArg;
            // the query string carries the session, so only the address part is logged
            int queryStart = fullUrl.indexOf('?');
            AppSession.logDebug("SellByPriceUrl = " + (queryStart >= 0 ? fullUrl.substring(0, queryStart) : fullUrl));
            Url = fullUrl;
        } catch (Exception e) {
            AppSession.logError("getSellByPriceUrl", e);
        }
        return Url;
    }

    /**
     * Both URLs are rebuilt on every call, and caching is off in both WebViews, so each call
     * fetches the pages again for the current symbol. A failure on the first load skips the
     * second.
     */
    public void reloadAll() {
        try {
            volumeWebView.loadUrl(getSellByPriceUrl());
            intraDayWebView.loadUrl(getIntraDayUrl());
        } catch (Exception ex) { AppSession.logError("ReloadAll", ex); }
    }
}
