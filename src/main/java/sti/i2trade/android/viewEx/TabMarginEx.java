/*
 * Positions the shared settings view as one chart-listener screen. The constructor keeps the size
 * factor and calls applyMargins, which, only when the settings view is invisible, gives it top and
 * bottom margins scaled from that factor and makes it visible. clear hides it again, and the other
 * listener callbacks do nothing.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.message.Message;

public class TabMarginEx implements ChartListener 
{
	private final float size;
	
	public TabMarginEx(MainViewEx mainView, float screenDiagonal, float size, float height, float width)
	{
		this.size = size;	
		applyMargins();
	}
	
	/*
	 * PRIVATE
	 */
	private void applyMargins() 
	{
		try
		{			
			// A settings view that is already showing is left untouched, so margins are set only
			// when it is shown anew.
			if(AppSession.settingView.getVisibility() != View.INVISIBLE) return;

			ViewGroup.MarginLayoutParams marginParams 	    = new ViewGroup.MarginLayoutParams(AppSession.settingView.getLayoutParams());
			// With size 20 the top margin is 44 and the bottom 42 pixels, the reverse of the web
			// screen's margins.
			marginParams.setMargins(0, (int)(size * 2.2), 0, (int)(size * 2.1)); 
	
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
			AppSession.settingView.setLayoutParams(layoutParams);		
			AppSession.settingView.setVisibility(View.VISIBLE);
		}
		catch(Exception ex) { AppSession.logError("initView", ex); }
	}
	
	
	/*
	 * PUBLIC
	 */	
	@Override public void onMessage(String key, int status, String text) { }

	@Override public void reset() { }

	@Override 
	public void clear() 
	{
		// Hiding the view lets the next constructed instance apply its margins again.
		try { AppSession.settingView.setVisibility(View.INVISIBLE); }		
		catch(Exception ex) { AppSession.logError("SettingOptionTabEx.OnExit", ex); }
	}

	@Override public void handleQuote(Message msg, QuoteBook.Quote quote) { }

	@Override public void handleOrder(Message msg, OrderBook.Order order) { }

	@Override public void draw(android.graphics.Canvas canvas, Paint paint) { }

	@Override public void onTouch(View view, MotionEvent event) { }

}
