/*
 * Shows a learning-history page in the shared AppSession.mainWebView without drawing any bar, icon
 * or label. initView sets the margins, inside a RelativeLayout parent, and a link handler only
 * when the web view is hidden, then loads the page. Entry accounts get the page and other accounts
 * get an alert. onMessage with selection 7 reloads the page, clear blanks and hides the web view,
 * and market data and touches are ignored.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.message.Message;

public class NewsWebViewEx implements ChartListener {

    private final MainViewEx mainView;
    /**
     * Only the height argument is stored; both margins are multiples of it.
     */
    private final float baseSize;

    public NewsWebViewEx(MainViewEx mainView, float width, float height, float layerHeight, float layerWidth) {
        this.mainView = mainView;
        baseSize = height;

        initView();
    }

    /**
     * Entry accounts load functionLogPage with custId set to the URI-encoded current account;
     * other accounts get an alert, and the page stays as it is.
     */
    private void reloadLearningHistory() {
        try {
            if (AppSession.isEntryAccount) {
                String learningId = Uri.encode(AppSession.currentAccount);
                String learningUrl = AppSession.functionLogPage + "?custId=" + learningId;
                AppSession.mainWebView.loadUrl(learningUrl);
            } else {
                mainView.showAlertAsync("", "Learning history is not support for TFEX user.");
            }
        } catch (Exception ex) {
            AppSession.logError("ReloadLearningHistory.", ex);
        }
    }

    private void initView() {
        try {
            if (AppSession.mainWebView.getVisibility() == View.INVISIBLE) {
                ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(AppSession.mainWebView.getLayoutParams());
                // A baseSize of 20 gives margins of 50 at the top and 62 at the bottom; the cast
                // truncates, so 3.1 × 15 = 46.5 gives 46.
                int topMargin = (int) (2.5 * baseSize);
                int bottomMargin = (int) (3.1 * baseSize);
                mlp.setMargins(0, topMargin, 0, bottomMargin);

                // Wrapped as RelativeLayout.LayoutParams, whereas NewsTabEx uses
                // FrameLayout.LayoutParams for the same web view.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
                AppSession.mainWebView.setLayoutParams(rlp);

                AppSession.mainWebView.setVisibility(View.VISIBLE);
                WebViewClient webViewClient = new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                    }

                    // Returns true after loading the URL itself; .pdf addresses go through the
                    // Google Docs viewer, and anything else loads as is.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.endsWith(".pdf")) {
                            view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                };
                AppSession.mainWebView.setWebViewClient(webViewClient);
            }

            reloadLearningHistory();
        } catch (Exception ex) {
            AppSession.logError("NewsTabEx.InitView", ex);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void handleOrder(Message msg, OrderBook.Order entry) {
        // ignores.
    }

    @Override
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
        // ignores.
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // no chart..
    }

    @Override
    public void onMessage(String value, int selected, String message) {
        // Only selection 7 reloads the page; other values are ignored.
        if (selected == 7) {
            try {
                reloadLearningHistory();
            } catch (Exception ex) {
                AppSession.logError("ReceiveSymbol", ex);
            }
        }
    }

    @Override
    public void clear() {
        try {
            // Runs on the caller's thread, unlike NewsTabEx, which posts these calls to the UI
            // thread; WebView calls need the UI thread, so callers must already be on it.
            AppSession.mainWebView.loadUrl("about:blank");
            AppSession.mainWebView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("OnExit.", ex);
        }
    }

    @Override
    public void onTouch(View v, MotionEvent evt) {
        try {
            handleTouch(evt);
        } catch (Exception e) {
            AppSession.logError("onTouch", e);
        }
    }

    public void handleTouch(MotionEvent evt) {
        if (!mainView.isShown()) return;
        // touch actions are not handled
        evt.getAction();
    }
}
