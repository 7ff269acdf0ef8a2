/*
 * Contract for a chart component that takes signals, touch events and quote or order updates tied
 * to a Message, and is asked to draw, clear or reset.
 */
package app.auth;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import app.message.Message;

public interface ChartListener {
    void onMessage(String signal, int id, String param1);
    void onTouch(View view, MotionEvent motionEvent);
    void handleQuote(Message m, QuoteBook.Quote quote);
    void handleOrder(Message m, OrderBook.Order order);
    void clear();
    void draw(Canvas canvas, Paint paint);
    void reset();
}
