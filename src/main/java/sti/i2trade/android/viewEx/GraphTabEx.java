/*
 * Hosts the shared web view for a chart page and streams trade records into it in batches through
 * a dataInSTIGroup script call. The constructor sets up the web view only when it is invisible,
 * and loads the page only when orderSide is non-empty. After reset sets active, handleQuote
 * collects trade records and handleOrder collects last-sale records, each into its own pending
 * string, and sends them once enough text has built up. clear stops collection, then blanks and
 * hides the web view on the UI thread. Drawing, touches and onMessage do nothing here.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.message.DealMessage;
import app.message.LastSaleMessage;
import app.message.Message;
import app.format.TradeHelper;

public class GraphTabEx implements ChartListener {
    private final float scale;
    private final MainViewEx mainView;
    /**
     * Obtained in initView and used to hide the soft keyboard after each link the page follows.
     */
    private InputMethodManager inputMethodManager;

    public GraphTabEx(MainViewEx mainView, float height, float scale, float width, float height2) {
        this.mainView = mainView;
        this.scale = scale;
        initView();
    }

    /**
     * Messages are ignored until reset sets this, and again after clear.
     */
    private boolean active = false;
    /**
     * Each buffer holds records such as '|ABC;B;10.5;100;101530' joined end to end. The leading
     * bar is stripped when a batch is sent, so the page receives records separated by bars.
     */
    private String pendingTradeData = "";
    private String pendingLastSaleData = "";

    private void initView() {
        try {
            // "input_method" is the platform key for the input method service.
            this.inputMethodManager = (InputMethodManager) this.mainView.getContext().getSystemService("input_method");
            if (AppSession.mainWebView.getVisibility() == View.INVISIBLE) {
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(AppSession.mainWebView.getLayoutParams());
                // Top margin is 2.3 units and bottom margin 2.2 units; with scale 40 these are 92
                // and 88 pixels.
                lp.setMargins(0, (int) (this.scale * 2.3d), 0, (int) (this.scale * 2.2d));
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(lp);
                AppSession.mainWebView.setLayoutParams(rp);
                AppSession.mainWebView.setVisibility(View.VISIBLE);
                AppSession.mainWebView.setWebViewClient(new WebViewClient() {
                    @Override // android.webkit.WebViewClient
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        AppSession.showSslErrorDialog(GraphTabEx.this.mainView.getContext(), handler, error);
                    }

                    @Override // android.webkit.WebViewClient
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        AppSession.logDebug("shouldOverrideUrlLoading");
                        view.loadUrl("about:blank");
                        // about:blank clears the old page first. Links ending in .pdf go through
                        // an embedded document-viewer address, and the check is case-sensitive.
                        if (url.endsWith(".pdf")) {
                            view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                        } else {
                            view.loadUrl(url);
                        }
                        TradeHelper.hideSoftInputForView("GraphTabEx", GraphTabEx.this.inputMethodManager, AppSession.mainWebView);
                        return true;
                    }
                });
                // The chart page is built from AppSession.accountName, with orderSide as userid
                // and the URI-encoded filter symbol.
                if (!AppSession.orderSide.equals("")) {
                    try {
                        String encodedSymbol = Uri.encode(AppSession.orderFilterMarket);
                        AppSession.mainWebView.loadUrl(AppSession.accountName + "?userid=" + AppSession.orderSide + "&symbol=" + encodedSymbol);
                    } catch (Exception e) {
                        AppSession.logError("WebbrowserActivity", e);
                    }
                }
            }
        } catch (Exception e2) {
            AppSession.logError("InitView", e2);
        }
    }

    @Override // app.auth.ChartListener
    public void reset() {
        this.active = true;
    }

    @Override // app.auth.ChartListener
    public void draw(Canvas c, Paint p) {
    }

    @Override // app.auth.ChartListener
    public void onMessage(String msg, int kind, String symbol) {
    }

    @Override // app.auth.ChartListener
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
        try {
            if (!this.active) {
                return;
            }
            // Trades for odd-lot quotes are dropped. Records build up for every symbol, but a
            // batch is sent only when a trade for the current symbol arrives and more than 300
            // characters are waiting.
            if (msg.getCode().equals("L+") && !quote.isOdd) {
                // An L+ code is taken to carry a DealMessage; any other type throws
                // ClassCastException, which is logged.
                DealMessage m = (DealMessage) msg;
                // Colons are removed from the trade time before it is written into the record.
                this.pendingTradeData += escapeForScript("|" + quote.symbol + ";" + m.side + ";" + m.price + ";" + m.volume + ";" + m.tradeTime.replace(":", ""));
                if (quote.symbol.equals(AppSession.orderFilterMarket) && this.pendingTradeData.length() > 300) {
                    // With 35-character records the ninth brings the length to 315, so it triggers
                    // a send if it is for the current symbol. substring(1) removes only the first
                    // record's leading bar.
                    this.pendingTradeData = this.pendingTradeData.substring(1);
                    AppSession.mainWebView.loadUrl("javascript:dataInSTIGroup('" + this.pendingTradeData + "')");
                    this.pendingTradeData = "";
                }
            } else if (msg.getCode().equals("SC") && this.pendingTradeData.length() > 0) {
                this.pendingTradeData = this.pendingTradeData.substring(1);
                AppSession.mainWebView.loadUrl("javascript:dataInSTIGroup('" + this.pendingTradeData + "')");
                this.pendingTradeData = "";
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveMessage", e);
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslash just added before each quote. For example, it's becomes it\'s.
     */
    private static String escapeForScript(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override // app.auth.ChartListener
    public void handleOrder(Message msg, OrderBook.Order order) {
        try {
            if (!this.active) {
                return;
            }
            // Only LS messages are collected, using the same record format and 300-character rule
            // in a separate buffer. No message sends this buffer early, and its text survives
            // clear and a later reset.
            if (msg.getCode().equals("LS")) {
                LastSaleMessage m = (LastSaleMessage) msg;
                this.pendingLastSaleData += escapeForScript("|" + m.name + ";" + m.getSide() + ";" + m.price + ";" + m.volume + ";" + m.tradeTime.replace(":", ""));
                if (m.name.equals(AppSession.orderFilterMarket) && this.pendingLastSaleData.length() > 300) {
                    this.pendingLastSaleData = this.pendingLastSaleData.substring(1);
                    AppSession.mainWebView.loadUrl("javascript:dataInSTIGroup('" + this.pendingLastSaleData + "')");
                    this.pendingLastSaleData = "";
                }
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveMessageTFEX", e);
        }
    }

    @Override // app.auth.ChartListener
    public void onTouch(View view, MotionEvent event) {
    }

    @Override // app.auth.ChartListener
    public void clear() {
        try {
            // Clearing active first stops new records from being collected before the web view is
            // blanked and hidden on the UI thread.
            this.active = false;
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
}
