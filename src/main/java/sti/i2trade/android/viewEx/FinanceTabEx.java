/*
 * Shows a tab strip with a stock-symbol button and a search-icon button above the shared
 * AppSession.mainWebView, and keeps the web page in step with the chosen symbol. The constructor
 * sets up and first loads the web view only when it is invisible, then decodes the bitmaps and
 * builds the ControlPanel. draw paints the bar and buttons, and onTouch passes touches to the
 * panel. The panel's listener either opens the find-stock dialog or pushes the current symbol to
 * the page. A new symbol arrives through onMessage or reset and is checked against the quote store
 * in setNewStock. Once accepted, it is stored in AppSession.orderFilterMarket and sent to the page
 * through a setsymbols script call. clear releases the bitmaps and panel, then blanks and hides
 * the web view on the UI thread, so the next screen finds it invisible.
 */
package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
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
import app.chart.ControlPanel;
import app.chart.SelectionListener;
import app.message.Message;

public class FinanceTabEx implements ChartListener {
    private final float height;
    private final float viewWidth;
    private final MainViewEx mainView;
    /**
     * scale is the unit that the fractional positions below multiply; with scale 40 the tab bar
     * runs from y 92 to y 140.
     */
    private final float scale;
    private final float width;
    
    /**
     * Null before initView succeeds and after clear; draw and onTouch then throw inside their own
     * try blocks and only log the error.
     */
    private ControlPanel buttonGroup = null;
    Bitmap searchIcon = null;
    Bitmap tabBarImage = null;
    private Rect tabBarRect;
    private int backgroundColor = 0;
    /**
     * Handles taps from buttonGroup and ignores hidden controls. The stock button opens the
     * find-stock dialog with the control's name and current text, and the search button re-sends
     * the current symbol to the page.
     */
    private final SelectionListener buttonListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control item) {
            try {
                if (item.visible) {
                    if (item.name.equals("stock")) {
                        FinanceTabEx.this.mainView.showFindStockDialog(item.name, item.text);
                    } else if (item.name.equals("search")) {
                        FinanceTabEx.this.sendSymbolToWeb();
                    }
                }
            } catch (Exception e) {
                AppSession.logError("OnButtonClick", e);
            }
        }
    };
    
    /**
     * All setup happens here, so a failure leaves the later fields null and is only logged; the
     * caller still receives a usable object reference.
     */
    public FinanceTabEx(MainViewEx mainView, float viewWidth, float scale, float height, float width) {
        this.mainView = mainView;
        this.scale = scale;
        this.height = height;
        this.width = width;
        this.viewWidth = viewWidth;
        try {
            this.backgroundColor = AppSession.appResources.getColor(R.color.colorBackground);
            initView();
        } catch (Exception e) {
            AppSession.logError("FinanceTabEx", e);
        }
    }
    
    /**
     * Calls the page's setsymbols function with AppSession.orderFilterMarket, so the page follows
     * whatever symbol setNewStock last stored.
     */
    private void sendSymbolToWeb() {
        try {
            AppSession.mainWebView.loadUrl("javascript:setsymbols('" + AppSession.orderFilterMarket + "')");
        } catch (Exception e) {
            AppSession.logError("CallJavaScriptEfin.", e);
        }
    }
    
    /**
     * Requests a redraw of only the given rectangle of the main view; postInvalidate can be called
     * from outside the UI thread.
     */
    private void invalidateRect(Rect rect) {
        this.mainView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }
    
    /**
     * Looks up the trimmed symbol, so input ' ABC ' is looked up as 'ABC'. A quoteId of -1 or
     * below counts as unknown and changes nothing. For a known quote, the store's symbol replaces
     * orderFilterMarket before it is sent to the page and shown on the stock button. A null symbol
     * throws and is logged.
     */
    private void setNewStock(String symbol) {
        try {
            QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(symbol.trim());
            if (quote.quoteId > -1) {
                AppSession.orderFilterMarket = quote.symbol;
                sendSymbolToWeb();
                this.buttonGroup.getControl("stock").text = AppSession.orderFilterMarket;
                invalidateRect(this.buttonGroup.getControl("stock").bounds);
            }
        } catch (Exception e) {
            AppSession.logError("SetNewStockInfo", e);
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        try {
            // Layout, client and first load happen once per visibility cycle; clear hides the
            // view again so the next screen sets it up afresh.
            if (AppSession.mainWebView.getVisibility() == View.INVISIBLE) {
                ViewGroup.MarginLayoutParams margins2 = new ViewGroup.MarginLayoutParams(AppSession.mainWebView.getLayoutParams());
                // Top margin is 3.7 units, just below the tab bar that ends at 3.5 units; the
                // bottom margin is 2.2 units. With scale 40 these are 148 and 88 pixels.
                margins2.setMargins(0, (int) (this.scale * 3.7f), 0, (int) (this.scale * 2.2));
                RelativeLayout.LayoutParams margins = new RelativeLayout.LayoutParams(margins2);
                AppSession.mainWebView.setLayoutParams(margins);
                AppSession.mainWebView.setVisibility(View.VISIBLE);
                AppSession.mainWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    // android.webkit.WebViewClient
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // The handler is passed to a dialog in the main view's context, and
                        // nothing is answered here.
                        AppSession.showSslErrorDialog(FinanceTabEx.this.mainView.getContext(), handler, error);
                    }
                    
                    @Override
                    // android.webkit.WebViewClient
                    public boolean shouldOverrideUrlLoading(WebView w, String url) {
                        // Links ending in .pdf open through an embedded document-viewer address
                        // with the original URL appended, and other links load unchanged. The test
                        // is case-sensitive, so a link ending in '.PDF' loads directly.
                        if (url.endsWith(".pdf")) {
                            w.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                        } else {
                            w.loadUrl(url);
                        }
                        // Returning true after the manual loadUrl keeps the page inside this web
                        // view and stops the original URL from loading again.
                        return true;
                    }
                });
                // The first page address uses AppSession.validity, with orderSide as userid,
                // timeInForce as websessionid and the URI-encoded filter symbol.
                AppSession.mainWebView.loadUrl(AppSession.validity + "?userid=" + AppSession.orderSide + "&websessionid=" + AppSession.timeInForce + "&symbol=" + Uri.encode(AppSession.orderFilterMarket));
            }
            // The bitmaps are decoded on every construction, even when the web view was already
            // visible; clear recycles them.
            this.searchIcon = BitmapFactory.decodeResource(this.mainView.getResources(), R.drawable.search);
            this.tabBarImage = BitmapFactory.decodeResource(this.mainView.getResources(), R.drawable.tabbar);
            // The panel is made 2 units taller than the given height.
            this.buttonGroup = new ControlPanel(this.width, this.height + 2.0f);
            ControlPanel panel = this.buttonGroup;
            String str = AppSession.orderFilterMarket;
            float unit = this.scale;
            // Both buttons get the same 2.4-unit value. The stock button is labelled with the
            // current filter symbol, and the search button carries the icon with empty text.
            panel.addSimpleButton(4, "stock", str, 82.0f, 2.4f * unit, 13.0f, unit);
            ControlPanel panel2 = this.buttonGroup;
            Bitmap bitmap = this.searchIcon;
            float unit2 = this.scale;
            panel2.addIconButton(9, "search", bitmap, "", 96.0f, 2.4f * unit2, 3.0f, unit2, 0.0f, 0.0f, true);
            this.buttonGroup.getControl("search").textAlign = Paint.Align.CENTER;
            // The listener is attached only after both controls exist.
            this.buttonGroup.setListener(this.buttonListener);
            // The tab bar spans the full view width, from 2.3 to 3.5 units down.
            this.tabBarRect = new Rect(0, (int) (2.3f * this.scale), (int) this.viewWidth, (int) (3.5f * this.scale));
        } catch (Exception e) {
            AppSession.logError("FinanceTabEx.InitView", e);
        }
    }
    
    @Override
    public void reset() {
        try {
            AppSession.orderFilterSide = "ALL";
            setNewStock(AppSession.orderFilterMarket);
        } catch (Exception e) {
            AppSession.logError("FinanceTabEx.OnInit", e);
        }
    }
    
    /**
     * This tab ignores order and quote messages.
     */
    @Override
    public void handleOrder(Message msg, OrderBook.Order order) {
    }
    
    @Override
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
    }
    
    @Override
    public void draw(Canvas c, Paint p) {
        try {
            Rect rect = c.getClipBounds();
            // The bar bitmap is redrawn only when the clip area overlaps tabBarRect, and the whole
            // image is stretched into that rectangle.
            if (this.tabBarRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
                Rect rect1 = new Rect(0, 0, this.tabBarImage.getWidth(), this.tabBarImage.getHeight());
                c.drawBitmap(this.tabBarImage, rect1, this.tabBarRect, p);
                // p is shared, so when the bar was drawn the buttons that follow start with
                // FILL_AND_STROKE.
                p.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            // The buttons are drawn on every call and after the bar, so they appear on top of it.
            this.buttonGroup.draw(c, p);
        } catch (Exception e) {
            AppSession.logError("OnRepaint", e);
        }
    }
    
    @Override
    public void onMessage(String msg, int kind, String symbol) {
        try {
            // Kind 2 re-sends the current symbol and kind 1 switches to the given one; any other
            // kind is ignored.
            if (kind == 2) {
                sendSymbolToWeb();
            } else {
                if (kind == 1) {
                    setNewStock(symbol);
                }
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveSymbol", e);
        }
    }
    
    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            this.buttonGroup.onTouch(event);
        } catch (Exception e) {
            AppSession.logError("onTouch", e);
        }
    }
    
    @Override
    public void clear() {
        try {
            // Each resource is null-checked, so clear can run after a partial initView or more
            // than once.
            if (this.buttonGroup != null) {
                this.buttonGroup.dispose();
                this.buttonGroup = null;
            }
            if (this.tabBarImage != null) {
                this.tabBarImage.recycle();
                this.tabBarImage = null;
            }
            if (this.searchIcon != null) {
                this.searchIcon.recycle();
                this.searchIcon = null;
            }
            this.tabBarRect = null;
            // Web view changes are posted to the UI thread. The view only counts as invisible for
            // the next initView after this posted task has run.
            AppSession.mainActivity.runOnUiThread(new Runnable() {
                @Override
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
