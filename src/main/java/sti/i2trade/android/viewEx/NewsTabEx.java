/*
 * Shows a learning-history page in the shared AppSession.mainWebView, framed below a drawn bar
 * with an icon and a label. initView sets the margins and a link handler only when the web view is
 * hidden. It then builds the two ControlPanel layers from AppSession.orderFilterQty and loads the
 * page. onMessage with selection 7 reloads the page, and clear blanks and hides the web view on
 * the UI thread; order and quote callbacks are ignored.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.message.Message;

public class NewsTabEx implements ChartListener {

    private final MainViewEx mainView;
    private ControlPanel imageLayer;
    private ControlPanel barLayer;
    /**
     * Set to the height argument; the web view margins and the button sizes are multiples of it.
     */
    private final float baseSize;
    private final float layerHeight;
    private final float layerWidth;

    public NewsTabEx(MainViewEx mainView, float width, float height, float layerHeight, float layerWidth) {
        this.mainView = mainView;
        baseSize = height;
        this.layerHeight = layerHeight;
        this.layerWidth = layerWidth;

        initView();
    }

    /**
     * Only entry accounts get the page, built from AppSession.functionLogPage with custId set to
     * the URI-encoded current account; other accounts get an alert, and the web view keeps what it
     * shows.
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
                // A baseSize of 20 gives a 32-pixel top margin and a 26-pixel bottom margin; the
                // cast truncates, so 1.3 × 15 = 19.5 gives 19.
                int topMargin = (int) (1.6 * baseSize);
                int bottomMargin = (int) (1.3 * baseSize);
                mlp.setMargins(0, topMargin, 0, bottomMargin);

                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mlp);
                AppSession.mainWebView.setLayoutParams(flp);

                AppSession.mainWebView.setVisibility(View.VISIBLE);
                WebViewClient webViewClient = new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                    }

                    // Returning true stops the web view's own navigation, because the client loads
                    // the URL itself. Addresses ending in .pdf go through the Google Docs viewer
                    // with the original address appended as its url parameter.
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

            // The icon here and the text of the menu button below both follow
            // AppSession.orderFilterQty.
            Bitmap imageBitmap = BitmapFactory.decodeResource(mainView.getResources(), AppSession.getMenuIconActive(AppSession.orderFilterQty));

            // The layers are created inside the try, so a failure earlier in initView leaves them
            // null; draw then throws and its catch logs the error.
            imageLayer = new ControlPanel(layerWidth, layerHeight);
            barLayer = new ControlPanel(layerWidth, layerHeight);
            barLayer.addButton(7, "bar", "", 0, 0, 45, 1.6f * baseSize, AppSession.appResources.getColor(R.color.dark_background), 0, 0);
            imageLayer.addIconButton(9, "img", imageBitmap,
                    "", 1, 0.3f * baseSize, 3, baseSize, 0, 0, true);
            imageLayer.getControl("img").fillColor = 0;
            imageLayer.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty), 5, 0.3f * baseSize, 5, baseSize, 0, Color.LTGRAY, 0);

            // Called last, after the layers exist; it catches its own errors, so a failed load
            // does not stop drawing.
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
        try {
            barLayer.draw(canvas, paint);
            imageLayer.draw(canvas, paint);
        } catch (Exception e) {
            AppSession.logError("OnRepaint", e);
        }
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
            // Posted to the UI thread, which WebView calls need, so clear may be called from any
            // thread; the about:blank load replaces the current page before the view is hidden.
            AppSession.mainActivity.runOnUiThread(() -> {
                AppSession.mainWebView.loadUrl("about:blank");
                AppSession.mainWebView.setVisibility(View.INVISIBLE);
            });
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
