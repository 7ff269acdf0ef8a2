/*
 * Gives screens a LinearLayout base that receives chart, order and quote callbacks through
 * ChartListener. The clear and message callbacks here do nothing, so subclasses override only what
 * they need. It also has logging helpers that prefix each message with the runtime subclass name
 * and the calling function, then pass debug text and errors to AppSession.
 */
package sti.i2trade.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.message.Message;

public class BaseView extends LinearLayout implements ChartListener {
    /**
     * Subclasses overwrite this in their constructors; one that doesn't, such as
     * MainViewExFragment, keeps this default.
     */
    public String viewName = "RealtimeView";

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the runtime class, so a FinanceView calling logTag("reload") yields
     * "FinanceView(reload)".
     */
    protected String logTag(String functionName) {
        return this.getClass().getSimpleName() + "(" + functionName + ")";
    }

    protected void log(String message) {
        AppSession.logDebug(message);
    }

    /**
     * An empty detail adds nothing, so logMessage("OnInit") logs just "FinanceView(OnInit)". The
     * detail must not be null, because equals is called on it.
     */
    protected void logWithDetail(String functionName, String detail) {
        log(logTag(functionName) + (detail.equals("") ? "" : " : " + detail));
    }

    protected void logMessage(String functionName) {
        logWithDetail(functionName, "");
    }

    protected void logException(String functionName, Exception ex) {
        logError(functionName, ex.toString());
    }

    protected void logError(String functionName, String detail) {
        AppSession.logErrorMessage(logTag(functionName), detail);
    }

    @Override
    public void reset() { throw new NullPointerException(); }

    @Override
    public void clear() {}

    @Override
    public void onTouch(View view, MotionEvent event) {}

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {}

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {}

    @Override
    public void onMessage(String symbol, int subscribeType, String subID) {}

    @Override
    public void draw(Canvas canvas, Paint paint) {}
}
