/*
 * Wraps one MarketDepthPage and passes every ChartListener call to it unchanged, with the same
 * arguments. The wrapper keeps no state of its own beyond that page.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.message.Message;

/**
 * The tablet Summary page: the current symbol's stock in play, sales by price, sales by time and
 * odd lots, the same content and services as the phone's MarketDepthPage, laid out on the
 * tablet's page area (above the account bar and the tab bar) at the tablet's sizes.
 */
public class SummaryViewTab implements ChartListener {

    private final MarketDepthPage summary;

    /**
     * The page's minimum zoom comes from AppSession.chartMinZoom at construction. Zoom, line width
     * and padding come from the caller.
     */
    public SummaryViewTab(MainViewEx view, float zoom, float lineWidth, float padding) {
        summary = new MarketDepthPage(view, AppSession.chartMinZoom, zoom, lineWidth, padding);
    }

    /**
     * Reset, clear, drawing, touches, control messages, quotes and orders all reach the same page
     * instance, so they arrive there in the order the caller makes them.
     */
    @Override
    public void reset() {
        summary.reset();
    }

    @Override
    public void clear() {
        summary.clear();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        summary.draw(canvas, paint);
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
        summary.onTouch(view, event);
    }

    @Override
    public void onMessage(String controlName, int value, String text) {
        summary.onMessage(controlName, value, text);
    }

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
        summary.handleQuote(message, quote);
    }

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {
        summary.handleOrder(message, order);
    }
}
