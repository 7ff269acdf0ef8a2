/*
 * Shows a web page inside the shared main web view as one chart-listener screen, with a drawn
 * "Loading..." splash over it while pages load. The constructor stores the sizes and calls
 * initView, which builds the splash panel and, only when the web view is currently invisible, sets
 * its margins, settings and clients and then loads the news URL built from the server host. Link
 * clicks turn the splash on through setLoading, and progress reaching 100 turns it off; each
 * change repaints just the splash rectangle. clear blanks the page and hides the web view, so the
 * next initView sets it up again.
 */
package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.message.Message;

public class EServiceWebEx implements ChartListener {

    /**
     * Host view, used here only to request repaints of the splash bounds.
     */
    private final MainViewEx view;

    private final float scale;
    private final float width;
    private final float height;
    /**
     * Panel holding the single "splash" control; it stays null if building it in initView fails,
     * which draw and setLoading survive through their catch blocks.
     */
    private ControlPanel splashLayer               = null; 

    public EServiceWebEx(MainViewEx view, float screenDiagonal, float scale, float height, float width)
    {
        this.view = view;
        this.scale = scale;
        this.height = height;
        this.width = width;

        initView();
    }
	
	
	/*
	 * PRIVATE
	 */
	private void invalidateRect(Rect rc) { view.postInvalidate(rc.left, rc.top, rc.right, rc.bottom); }

    /**
     * Enables or disables the splash control and asks the host view to redraw only its rectangle;
     * postInvalidate is used because it may be called from any thread.
     */
    private void setLoading(boolean loading) {
        try
        {
             splashLayer.getControl("splash").enabled = loading;

            invalidateRect(splashLayer.getControl("splash").bounds);
        }
        catch(Exception ex) { AppSession.logError("SetBBOLoading", ex); }
    }
    
    @SuppressLint("SetJavaScriptEnabled") 
    private void initView() {
		try
		{
            splashLayer = new ControlPanel(width, height);
            // The splash is built before the visibility check, so draw has a control to paint even
            // when the web view was already set up.
            splashLayer.addSimpleButton(5, "splash", "Loading...", 44, 13 * scale, 12, 1.1f * scale);

            // Setup runs only while the web view is hidden, as after clear; if it is already
            // visible, its current page and clients are kept.
            if(AppSession.mainWebView.getVisibility() != View.INVISIBLE) return;

    	    ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(AppSession.mainWebView.getLayoutParams());
    	    // Top and bottom margins grow with the scale factor; with scale 20 they come to 42 and
    	    // 44 pixels.
    	    marginParams.setMargins(0, (int)(scale * 2.1), 0, (int)(scale * 2.2));

    	    // The margins are carried into RelativeLayout parameters for the web view's parent
    	    // layout.
    	    RelativeLayout.LayoutParams layoutParams 	= new RelativeLayout.LayoutParams(marginParams);
    	    AppSession.mainWebView.setLayoutParams(layoutParams);    	    
    	    AppSession.mainWebView.setVisibility(View.VISIBLE);
	        
    	    AppSession.mainWebView.getSettings().setJavaScriptEnabled(true);
    	    AppSession.mainWebView.getSettings().setDomStorageEnabled(true);
            AppSession.mainWebView.getSettings().setSupportZoom(true);
    	    AppSession.mainWebView.setWebViewClient(new WebViewClient()
    		{
    	    	@Override public void onPageFinished(WebView view, String url)
    	    	{
    	    		super.onPageFinished(view, url);
    	    		AppSession.logDebug("onPageFinished = " + url);
    	    	}
    	    	
    	    	@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
    	    	{
    	    		AppSession.logDebug("shouldOverrideUrlLoading1 = " + url);
    	    		// PDFs are shown through the Google Docs viewer
    	    		if (url.endsWith(".pdf")) view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
    	    		else {
    	    			AppSession.logDebug("shouldOverrideUrlLoading2 = " + url);
                        // Only non-PDF links raise the splash; the PDF branch leaves it as it is.
                        EServiceWebEx.this.setLoading(true);
    	    			view.loadUrl(url);
    	    			AppSession.logDebug("shouldOverrideUrlLoading3 = " + url);
    	    		}
    	    		// Returning true tells the web view the URL has already been handled here.
    	    		return true;
    	    	}
    	    });

            AppSession.mainWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Clears the splash whenever a load completes, including the first load
                    // started at the end of initView, which never raised it.
                    if (newProgress == 100) EServiceWebEx.this.setLoading(false);
                }
            });
    	    
    	    String url = AppSession.buildNewsUrl(AppSession.serverHost);
    	    AppSession.logDebug("Application.EserviceUrl = " + url);
    	    AppSession.mainWebView.loadUrl(url);
		}
		catch(Exception ex) { AppSession.logError("InitView", ex); }
	}
	
	
	/*
	 * PUBLIC
	 */
	@Override public void onMessage(String key, int status, String text) { }

	@Override 
	public void reset() 
	{
		// Records that this screen was opened.
		try { AppSession.saveFunctionAccess("eService"); }
		catch(Exception ex) { AppSession.logError("OnInit.", ex); }
	}
	
	@Override 
	public void draw(android.graphics.Canvas canvas, Paint paint) 
	{
		try 
		{			
			splashLayer.draw(canvas, paint);
			
		}		
		catch(Exception e) { AppSession.logError("onDraw", e); }
	}

	@Override public void handleOrder(Message msg, OrderBook.Order order) { }

	@Override public void handleQuote(Message msg, QuoteBook.Quote quote) { }

	@Override 
	public void clear() 
	{
		try 
		{ 
			// The web view is changed on the UI thread; hiding it makes the next initView run the
			// full setup again.
			AppSession.mainActivity.runOnUiThread(() ->
			{
				AppSession.mainWebView.loadUrl("about:blank");
				AppSession.mainWebView.setVisibility(View.INVISIBLE);
			});
		}		
		catch(Exception ex) { AppSession.logError("OnExit.", ex); }
	}

	@Override public void onTouch(View view, MotionEvent event) { }

}
