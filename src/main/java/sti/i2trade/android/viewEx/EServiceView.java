/*
 * Shows a web page in the shared AppSession web view and draws a loading label under it. On
 * devices whose deviceId is "M" it also draws a header bar and a menu. The constructor calls
 * initView, which builds three ControlPanel layers, makes the web view visible through showWebView
 * and positionWebView, and then loads the URL built from AppSession.serverHost. draw paints the
 * layers on the canvas while the web view shows the page; clear hides the web view again and reset
 * records the access. Order, quote, message and touch events are ignored.
 */
package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.message.Message;

public class EServiceView implements ChartListener {
    private final MainViewEx view;
    private final float unitSize;
    private final float height;
    private final float width;
    private ControlPanel splashLayer = null;
    private ControlPanel barLayer;
    private ControlPanel menuLayer;


    public EServiceView(MainViewEx view,
                        float scale,
                        float unitSize,
                        float height,
                        float width
    ) {
        this.view = view;
        this.unitSize = unitSize;
        this.height = height;
        this.width = width;
        initView();
    }

    /**
     * Hands the URL to the shared web view unless it is empty. A null URL makes equals throw, and
     * that exception is caught and logged, as is any failure inside loadUrl2.
     */
    private void loadUrl(String s) {
        try {
            AppSession.logDebug("EServiceViewEx : url = " + s);
            if (!s.equals(""))
                AppSession.customWebView.loadUrl2(s);
        } catch (Exception e) {
            AppSession.logError("cNewsViewEx : Reload", e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        try {
            String url;
            // The menu icon here and the menu label below both come from AppSession.orderFilterQty
            // as it stands when the view is built.
            Bitmap image = BitmapFactory.decodeResource(AppSession.appResources, AppSession.getMenuIconActive(AppSession.orderFilterQty));
            barLayer = new ControlPanel(width, height);
            // The bar and menu layers are always built, but draw paints them only when deviceId is
            // "M".
            barLayer.addButton(7, "bar", "", 0, 0, 45, 1.6f * unitSize, AppSession.appResources.getColor(R.color.dark_background), 0, 0);
            menuLayer = new ControlPanel(width, height);
            menuLayer.addIconButton(9, "img", image, "", 1, unitSize * 0.3f, 3, unitSize, 0, 0, true);
            // A fill colour of 0 is the value of Color.TRANSPARENT, so no background is painted
            // behind the icon.
            menuLayer.getControl("img").fillColor = 0;
            menuLayer.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty), 5, unitSize * 0.3f, 5, unitSize, 0, Color.LTGRAY, 0);
            splashLayer = new ControlPanel(width, height);
            splashLayer.addSimpleButton(5, "splash", "Loading...", 16, 13.0f * unitSize, 12, 1.1f * unitSize);
            // The web view is positioned and made visible before the page load starts, so the page
            // appears in its final place.
            showWebView();
            url = AppSession.buildNewsUrl(AppSession.serverHost);
            loadUrl(url);
        } catch (Exception e) {
            AppSession.logError("InitView", e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebView() {
        try {
            // Only an INVISIBLE web view is repositioned and shown. One that is already VISIBLE,
            // or GONE, is left as it is, so calling this again does not reset its layout.
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                positionWebView();
                AppSession.customWebView.setOrientation(1);
                AppSession.customWebView.setOrientationMode(0);
                AppSession.customWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppSession.logError("NewsViewEx : initWebView", e);
        }
    }

    private void positionWebView() {
        ViewGroup.MarginLayoutParams mlp;
        try {
            // Copying the current layout params keeps the web view's width and height while only
            // the margins change.
            mlp = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());
            // The top margin is five times chartZoom and the bottom margin is 2.5 times chartZoom,
            // both truncated to int. A chartZoom of 3 gives a top of 15 and a bottom of 7 (7.5
            // truncated).
            float padv = (float) (AppSession.chartZoom * 5);
            double padh = AppSession.chartZoom * 2.5;
            mlp.setMargins(0, (int) padv, 0, (int) padh);
            // Converts the params to RelativeLayout.LayoutParams, carrying the margins over.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
            AppSession.customWebView.setLayoutParams(rlp);
            AppSession.mainActivity.setBarsVisible(true);
        } catch (Exception e) {
            AppSession.logError("FinanceView : setDefaultWebViewLocation", e);
        }
    }

    @Override
    public void onMessage(String what, int id, String message) {

    }

    @Override
    public void reset() {
        try {
            // Records "eService" as the function the user opened.
            AppSession.saveFunctionAccess("eService");
        } catch (Exception e) {
            AppSession.logError("OnInit.", e);
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        try {
            // The loading label is painted first on every pass, so the bar and menu, when drawn,
            // cover it where they overlap.
            splashLayer.draw(canvas, paint);
            if (AppSession.deviceId.equals("M")) {
                barLayer.draw(canvas, paint);
                menuLayer.draw(canvas, paint);
            }
        } catch (Exception e) {
            AppSession.logError("onDraw", e);
        }
    }

    @Override
    public void clear() {
        try {
            // Returning the web view to INVISIBLE puts it back in the state that showWebView
            // checks for, so the next view that is built will position and show it again.
            AppSession.customWebView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            AppSession.logError("OnExit.", e);
        }
    }

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {

    }

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {

    }

    @Override
    public void onTouch(View view, MotionEvent e) {
    }
}
