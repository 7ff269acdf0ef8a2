/*
 * Shows a web chart page in the shared AppSession.customWebView and feeds it market data as
 * ChartListener callbacks arrive. The constructor builds two ControlPanel layers, a top bar and a
 * Graph icon with a label, and then calls initView, which loads the chart URL only if the web view
 * is hidden. reset sets the active flag, and clear unsets it and hides the web view. While active,
 * last-sale and deal messages are appended to two strings of pipe-separated records. A buffer is
 * passed to the page through one script function once a record for the current market pushes it
 * past 300 characters.
 */
package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Locale;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.message.DealMessage;
import app.message.LastSaleMessage;
import app.message.Message;

public class GraphViewEx implements ChartListener {

    /**
     * Gates handleOrder and handleQuote: it is false until reset is called and false again after
     * clear, so no records are buffered outside that window.
     */
    private boolean active = false;

    /**
     * Holds the xScale argument, which applyMarginLayout multiplies into pixel margins, so a scale
     * of 20 gives a top margin of 100 and a bottom margin of 50.
     */
    private final float scale;
    /**
     * Read from the colorBackground resource and sent to the chart page as its red, green and blue
     * parts.
     */
    int backgroundColor;
    private final ControlPanel barLayer;
    private final ControlPanel imageLayer;
    /**
     * Pending deal records from handleQuote, each starting with a pipe; it is emptied after every
     * send.
     */
    private String quoteBuffer = "";
    /**
     * Pending last-sale records from handleOrder, kept apart from the quote buffer and sent on
     * their own.
     */
    private String tradeBuffer = "";

    public GraphViewEx(float xScale, float width, float height) {
        scale = xScale;
        backgroundColor = AppSession.appResources.getColor(R.color.colorBackground);
        // Both layers are built before initView runs, and initView catches its own exceptions, so
        // draw has them even when the web view setup fails.
        Bitmap imageBmp = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.menu_graph);

        barLayer = new ControlPanel(height, width);
        barLayer.addButton(7, "bar", "", 0, 0, 45, 1.6f * xScale, AppSession.appResources.getColor(R.color.dark_background), 0, 0);

        imageLayer = new ControlPanel(height, width);
        imageLayer.addIconButton(9, "img", imageBmp,
                "", 1, 0.3f * xScale, 3, xScale, 0, 0, true);
        // fillColor is changed after the icon is added, so it overrides the DKGRAY addIconButton
        // sets.
        imageLayer.getControl("img").fillColor = 0;
        imageLayer.addButton(2, "menu", "Graph", 5, 0.3f * xScale, 5, xScale, 0, Color.LTGRAY, 0);

        initView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {

        try {
            // The page is loaded only when the web view is hidden; if it is already showing, the
            // current page and layout stay and url keeps its empty value.
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                applyMarginLayout();
                // Mode 2 makes onOrientationClick also switch margins and bars when the
                // orientation changes.
                AppSession.customWebView.setOrientationMode(2);
                int orientation = AppSession.appResources.getConfiguration().orientation;
                AppSession.customWebView.setOrientation(orientation);
                int onDialogOrientation;
                // Android reports portrait as 1, so portrait gives a dialog orientation of 0, and
                // any other value gives 1.
                if (orientation == 1) {
                    onDialogOrientation = 0;
                } else {
                    onDialogOrientation = 1;
                }
                AppSession.customWebView.setOrientationOnDialog(onDialogOrientation);
                AppSession.customWebView.setVisibility(View.VISIBLE);

                AppSession.customWebView.setOnBtnOrientationClickEventHandler(this::onOrientationClick);
                String market = Uri.encode(AppSession.orderFilterMarket);
                // Each colour channel is written in decimal, so a background of 0xFF102030 adds
                // rgb=16,32,48; the market is URI-encoded first so spaces or ampersands in it stay
                // inside the symbol parameter.
                url = AppSession.accountName + "?userid=" + AppSession.orderSide + "&websessionid=" + AppSession.timeInForce + "&symbol=" + market + "&mode=mobile&rgb=" + Color.red(backgroundColor) + "," + Color.green(backgroundColor) + "," + Color.blue(backgroundColor);
                // the session id is left out of the log
                AppSession.logDebug("url = " + AppSession.accountName + "?symbol=" + market);

                AppSession.customWebView.loadUrl2(url);
            }
        } catch (Exception ex) {
            AppSession.logError("GraphViewEx : InitView", ex);
        }
    }

    /**
     * Handles the web view's orientation button. In mode 1 it only toggles the orientation. In
     * mode 2 it first sets the layout: margins are dropped and the bars hidden when the current
     * orientation is 1, and restored otherwise; then it toggles. Other modes do nothing.
     */
    private void onOrientationClick(View v) {
        AppSession.logDebug("onBtnOrientationClickEventHandler.onClick : Application.customWebView.getOrientationMode() = " + AppSession.customWebView.getOrientationMode());

        if (AppSession.customWebView.getOrientationMode() == 1)
            AppSession.customWebView.changeOrientation();
        else if (AppSession.customWebView.getOrientationMode() == 2) {
            if (AppSession.customWebView.getOrientation() == 1)
                resetLayoutMargins();
            else
                applyMarginLayout();
            AppSession.customWebView.changeOrientation();
        }
    }

    /**
     * The (int) casts truncate, so a scale of 1.5 gives a top margin of 7 and a bottom margin of
     * 3; the copied params are wrapped as RelativeLayout.LayoutParams before being set.
     */
    private void applyMarginLayout() {
        ViewGroup.MarginLayoutParams mlp;
        try {
            mlp = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());
            int topMargin = (int) (scale * 5);
            int bottomMargin = (int) (scale * 2.5);
            mlp.setMargins(0, topMargin, 0, bottomMargin);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
            AppSession.customWebView.setLayoutParams(rlp);

            AppSession.mainActivity.setBarsVisible(true);
        } catch (Exception ex) {
            AppSession.logError("GraphViewEx : InitView", ex);
        }
    }

    /**
     * Does the reverse of applyMarginLayout: it sets all four margins to zero and hides the bars.
     */
    private void resetLayoutMargins() {
        try {
            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());
            mlp.setMargins(0, 0, 0, 0);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
            AppSession.customWebView.setLayoutParams(rlp);

            AppSession.mainActivity.setBarsVisible(false);
        } catch (Exception ex) {
            AppSession.logError("GraphViewEx : InitView", ex);
        }
    }

    /**
     * Called when the chart is entered: it turns on market-data buffering and records access to
     * the Graph function.
     */
    @Override
    public void reset() {
        try {
            AppSession.logDebug("GraphViewEx : OnInit.");
            active = true;
            AppSession.saveFunctionAccess("Graph");
        } catch (Exception ex) {
            AppSession.logError("GraphViewEx : OnInit.", ex);
        }
    }

    /**
     * The bar layer is drawn first, so the icon and label paint over it.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        try {
            barLayer.draw(canvas, paint);
            imageLayer.draw(canvas, paint);
        } catch (Exception e) {
            AppSession.logError("OnRepaint.", e);
        }
    }

    /**
     * Hiding the web view lets a later initView load the page again; records still in the buffers
     * are kept and go out with a later send.
     */
    @Override
    public void clear() {
        try {
            active = false;
            AppSession.logDebug("GraphViewEx : OnExit.");
            AppSession.customWebView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("OnExit.", ex);
        }
    }

    /**
     * Holds the chart URL built by initView; field initializers run before the constructor body,
     * so the value set during construction is not overwritten.
     */
    String url = "";

    @Override
    public void onMessage(String value, int selected, String message) {
    }

    @Override
    public void onTouch(View v, MotionEvent evt) {
        // nothing
    }

    /**
     * Handles only LS messages while active. Each record is name;side;price;volume;time with the
     * colons removed, so 09:30:15 becomes 093015. The record is appended before the market check,
     * so sales of other symbols wait in the buffer and go out with the next send that the current
     * market triggers.
     */
    @Override
    public void handleOrder(Message msg, OrderBook.Order entry) {
        try {
            if (!active) return;
            if (msg.getCode().equals("LS")) {
                LastSaleMessage lsMsg = (LastSaleMessage) msg;
                // trades are collected and passed to the chart page in batches
                tradeBuffer += "|" + lsMsg.name + ";" + lsMsg.getSide() + ";" + lsMsg.price + ";" + lsMsg.volume + ";" + lsMsg.tradeTime.replace(":", "");
                if (!lsMsg.name.equals(AppSession.orderFilterMarket)) return;
                if (tradeBuffer.length() > 300) {
                    // Drops the leading pipe so the pipes separate records rather than start them:
                    // |A;..|B;.. becomes A;..|B;..
                    tradeBuffer = tradeBuffer.substring(1);
                    AppSession.customWebView.callJs("javascript:dataInSTIGroup('" + toScriptString(tradeBuffer) + "')");
                    tradeBuffer = "";
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessageTFEX", ex);
        }
    }

    @Override
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
        try {
            if (!active) return;
            // Only L+ deal messages add records; SC messages flush whatever is pending.
            if (msg.getCode().equals("L+")) {
                if (quote.isOdd) return;  // ignores odd-lot quotes.
                DealMessage dMsg = (DealMessage) msg;
                // Colons are stripped from the trade time; records are sent only when a quote for
                // the current market brings the buffer over 300 chars.
                quoteBuffer += "|" + quote.symbol + ";" + dMsg.side + ";" + dMsg.price + ";" + dMsg.volume + ";" + dMsg.tradeTime.replace(":", "");
                if (!quote.symbol.equals(AppSession.orderFilterMarket)) return;
                if (quoteBuffer.length() > 300) {
                    quoteBuffer = quoteBuffer.substring(1);
                    AppSession.customWebView.callJs("javascript:dataInSTIGroup('" + toScriptString(quoteBuffer) + "')");
                    quoteBuffer = "";
                }
            } else if (msg.getCode().equals("SC")) {
                // flush the pending quote buffer.
                if (quoteBuffer.length() > 0) {
                    // Unlike the L+ path, this sends at any non-zero length and whatever symbol
                    // the message is for.
                    quoteBuffer = quoteBuffer.substring(1);
                    AppSession.customWebView.callJs("javascript:dataInSTIGroup('" + toScriptString(quoteBuffer) + "')");
                    quoteBuffer = "";
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessage", ex);
        }
    }

    private static String toScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>'
                    || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
