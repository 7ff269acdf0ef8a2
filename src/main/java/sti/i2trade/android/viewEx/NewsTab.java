/*
 * Runs a news tab that draws a tab bar of four controls (My Port, favorites, stock symbol, search)
 * over the shared web view and pushes the chosen symbols into the loaded page. reset() must run
 * first: it picks a default symbol and calls initView, which shows the web view, installs a
 * WebViewClient if the view was hidden, loads the page, decodes bitmaps and builds the
 * ControlPanel that draw, onTouch and onMessage use. Button presses, dialog messages and the
 * background portfolio task all write the shared symbol field and then call reloadPage. reloadPage
 * either runs the page's setsymbols script at once or reloads the page and leaves the script for
 * onPageFinished through javaScript and urlChanged. clear() drops the panel, favorites and
 * bitmaps, then blanks and hides the web view on the UI thread.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.message.Message;

import java.util.ArrayList;
import java.util.List;

public class NewsTab implements ChartListener {
	private final MainViewEx mainView;
	private final float viewWidth;

	private ControlPanel controls = null;

	private Rect bounds;

	private final float scale;
	private final float controlHeight;
	private final float controlWidth;

	/**
	 * Symbol text sent to the page by buildScript; it is overwritten by stock lookup, favorites
	 * and the portfolio task, and clear() sets it to null.
	 */
	private String symbol = "";

	Bitmap tabBarBitmap = null;
	Bitmap pressedBitmap = null;
	Bitmap unpressedBitmap = null;
	Bitmap searchBitmap = null;

	/**
	 * javaScript holds a script waiting for the next page load, and urlChanged tells
	 * onPageFinished that reloadPage started that load.
	 */
	WebViewClient webViewClient = null;
	String javaScript = "";
	boolean urlChanged = false;

	/**
	 * Built once from three AppSession fields when the object is created, so later changes to
	 * those fields do not reach this URL.
	 */
	private final String pageUrl =
			AppSession.tickerCode
					+ "?userid=" + AppSession.orderSide
					+ "&websessionid=" + AppSession.timeInForce;

	private final LoadPortListener loadPortListener = new LoadPortListener();
	/**
	 * Acts only on visible controls, and repaints the tab bar after every press whether or not
	 * anything changed.
	 */
	private final SelectionListener buttonListener = new SelectionListener() {
		@Override
		public void onSelected(ControlPanel.Control b) {
			try {
				if (b.visible) {
					switch (b.name) {
						case "myport":
							(new BackgroundTask()).execute(loadPortListener, "");
							setControlActive(b.name);
							break;

						case "stock":
							mainView.showFindStockDialog(b.name, b.text);
							break;

						case "fav":
							mainView.showPopupDialog(b.name, favorites, b.text);
							break;

						case "search":
							reloadPage();
							break;
					}
				}
				invalidateRect(bounds);
			} catch (Exception e) {
				AppSession.logError("OnButtonClick", e);
			}

		}
	};

	List<String> favorites;

	/**
	 * Only stores sizes and seeds the favorites; no view work happens until reset().
	 */
	public NewsTab(MainViewEx mainView, float viewWidth, float dpFactor, float headerHeight, float padding) {
		this.mainView = mainView;
		this.viewWidth = viewWidth;
		this.scale = dpFactor;
		this.controlHeight = headerHeight;
		this.controlWidth = padding;

		// These five names are the entries offered by the fav popup and the only names
		// loadFavorite accepts.
		favorites = new ArrayList<>();
		favorites.add("Favorites-1");
		favorites.add("Favorites-2");
		favorites.add("Favorites-3");
		favorites.add("Favorites-4");
		favorites.add("Favorites-5");
	}

	private void callJavaScript() {
		try {
			AppSession.logDebug("CallJavaScriptEfin");
			javaScript = buildScript(symbol);

			AppSession.mainWebView.evaluateJavascript(javaScript, null);

		} catch (Exception e) {
			AppSession.logError("CallJavaScriptEfin.", e);
		}
	}

	private void invalidateRect(Rect rect ) {
		mainView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * Maps a favorite name to its position, e.g. "Favorites-3" to 3; an unknown name returns
	 * without touching symbol.
	 */
	private void loadFavorite(String favName){
		try {
			int positionNo = 1;
			switch (favName){
				case "Favorites-1":
					positionNo=1;
					break;
				case "Favorites-2":
					positionNo=2;
					break;
				case "Favorites-3":
					positionNo=3;
					break;
				case "Favorites-4":
					positionNo=4;
					break;
				case "Favorites-5":
					positionNo=5;
					break;
				default:
					return;
			}

			// Filled by the call below; only the first element is read.
			String[] props = {"",""};

			// Get symbols by position no.
			AppSession.getFavListByPageForNews(positionNo ,",",15, props);
			symbol = props[0];
		} catch (Exception e) {
			AppSession.logError("GetFavByPage", e);
		}
	}

	/**
	 * An empty symbol gives an empty script; "PTT" gives "javascript:setsymbols('PTT')".
	 */
	private String buildScript( String stockSymbol ){
		String script = "";
		if(!stockSymbol.equals("")) {
			script = "javascript:setsymbols('" + stockSymbol + "')";
		}
		return script;
	}

	/**
	 * If isDomainChanged reports no change from pageUrl, the script runs on the current page;
	 * otherwise pageUrl (without the symbol parameter) is loaded and onPageFinished runs the
	 * stored script.
	 */
	private void reloadPage(){
		try {
			String  url = AppSession.mainWebView.getUrl();

			if(!AppSession.isDomainChanged(url, pageUrl)){
				AppSession.logDebug("Web path do not change");
				callJavaScript();
			}else{
				AppSession.logDebug("Web path is changed");
				javaScript = buildScript(symbol);
				urlChanged = true;
				AppSession.mainWebView.loadUrl(pageUrl);
			}
		} catch (Exception e) {
			AppSession.logError("ReloadPage." ,e);
		}

	}

	/**
	 * Puts the other two controls back in their idle look, e.g. "fav" greys the stock text and
	 * unpresses My Port but keeps the chosen favorite name; unknown names only repaint.
	 */
	private void setControlActive(String btnName){
		try {
			switch (btnName){
				case "myport":
					controls.getControl("stock").text = "Symbol...";
					controls.getControl("stock").textColor = Color.LTGRAY;
					controls.getControl("fav").text = "Select...";
					controls.getControl("myport").setImage(pressedBitmap);
					break;
				case "stock":
					controls.getControl("stock").textColor = Color.BLACK;
					controls.getControl("fav").text = "Select...";
					controls.getControl("myport").setImage(unpressedBitmap);
					break;
				case "fav":
					controls.getControl("stock").text = "Symbol...";
					controls.getControl("stock").textColor = Color.LTGRAY;
					controls.getControl("myport").setImage(unpressedBitmap);
					break;
			}
			invalidateRect(bounds);

		} catch (Exception e) {
			AppSession.logError("SetControlAcitve", e);
		}
	}

	/**
	 * Looks up the trimmed keyword; a quoteId above -1 counts as found and updates both this tab's
	 * symbol and AppSession.currentStockSymbol, while a miss changes nothing.
	 */
	private void setNewStockInfo(String newKeyword){
		try {

			String code = newKeyword.trim();

			QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(code);
			if (quote.quoteId > -1) {
				symbol = AppSession.currentStockSymbol = quote.symbol;
				reloadPage();
				controls.getControl("stock").text = quote.symbol;
				invalidateRect(controls.getControl("stock").bounds);
				setControlActive("stock");
			}


		} catch (Exception e) {
			AppSession.logError("SetNewStockInfo", e);
		}
	}

	//region Private

	private void initView(){

		try {
			// The client is installed only while the view is hidden, which holds on first use and
			// after clear() hides it.
			if (AppSession.mainWebView.getVisibility() == View.INVISIBLE) {

				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(AppSession.mainWebView.getLayoutParams());
				marginParams.setMargins( 0, (int)(3.7 * scale), 0, (int)(2.2 * scale) );
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
				AppSession.mainWebView.setLayoutParams(layoutParams);
				AppSession.mainWebView.setVisibility(View.VISIBLE);

				webViewClient = new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {

						AppSession.logDebug("url           = " + url);
						AppSession.logDebug("_javaScriptString           = " + javaScript);
						// Runs the script only after a load that reloadPage started, skipping
						// empty and about:blank pages; the flag is reset after every finished
						// page.
						if (urlChanged && !javaScript.equals("") && !url.equals("")
								&& !url.equals("about:blank")) {
							callJavaScript();
						}
						urlChanged = false;
					}

					@Override
					public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
						AppSession.showSslErrorDialog(mainView.getContext(), handler, error);
					}

					@SuppressWarnings("deprecation")
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String urls) {
						AppSession.logDebug("shouldOverrideUrlLoading.url           = " + urls);
						// Every link is handled here and true is returned, so the WebView never
						// navigates by itself.
						view.loadUrl("about:blank");
						// PDF links that are not already wrapped in a docs.google.com viewer URL
						// are opened through that viewer.
						if (urls.endsWith(".pdf")
								&& !urls.startsWith("http://docs.google.com/gview?embedded=true&url=")
								&& !urls.startsWith("http://docs.google.com/viewerng/viewer?url=")
								&& !urls.startsWith("https://docs.google.com/gview?embedded=true&url=")
								&& !urls.startsWith("https://docs.google.com/viewerng/viewer?url="))
						{
							// show PDF files through the Google Docs viewer
							view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + urls);
						} else {
							view.loadUrl(urls);
						}

						return true;
					}
				};
				AppSession.mainWebView.setWebViewClient(webViewClient);
			}

			// The first load passes the current symbol URI-encoded as an extra query parameter.
			String param = Uri.encode(AppSession.currentStockSymbol);
			AppSession.mainWebView.loadUrl(pageUrl + "&symbol=" + param);

			tabBarBitmap = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.tabbar);
			pressedBitmap = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.btrndpress);
			unpressedBitmap = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.btrndunpress);
			searchBitmap = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.search);

			float pt = 2.4f * scale;

			controls = new ControlPanel(controlWidth, controlHeight + 2.0f);
			controls.addIconButton(9, "myport", unpressedBitmap,
					"My Port", 0.5f, pt, 12.0f, scale, 0.0f, 0.0f, true);
			controls.addSimpleButton(3, "fav", "Favorites-1", 13.0f, pt, 12.0f, scale);
			controls.addSimpleButton(4, "stock", AppSession.currentStockSymbol, 82.0f, pt, 13.0f, scale);
			controls.addIconButton(9, "search", searchBitmap,
					"", 96.0f, pt, 3.0f, scale, 0.0f, 0.0f, true);
			controls.getControl("search").textAlign = Paint.Align.CENTER;
			controls.setListener(buttonListener);

			// Strip across the full width from 2.3 to 3.5 times scale, used both for drawing the
			// tab bar and for repaint requests.
			bounds = new Rect(0, (int)( 2.3f * scale ), (int)viewWidth, (int)(3.5f * scale)) ;

		} catch (Exception e) {
			AppSession.logError("NewsTabEx.InitView" , e);
		}
	}
	//endregion

	//region Interface

	@Override
	public void reset() {
		try {
			// default order filter side
			AppSession.orderFilterSide = "ALL";

			// Falls back to "BBL" so the tab never starts with an empty symbol.
			if (AppSession.currentStockSymbol.equals(""))
				AppSession.currentStockSymbol = "BBL";
			symbol = AppSession.currentStockSymbol;

			// initView must come first because setControlActive reads the panel it creates.
			initView();
			setControlActive("stock");
		} catch (Exception e) {
			AppSession.logError("NewsTabEx.OnInit", e);
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		try {
			Rect r = canvas.getClipBounds();

			// The bitmap is drawn only when the clip overlaps the bar; the controls are always
			// asked to draw.
			if (bounds.intersects(r.left, r.top, r.right, r.bottom)) {
				Rect srcRect = new Rect(0, 0, tabBarBitmap.getWidth(), tabBarBitmap.getHeight());
				canvas.drawBitmap(tabBarBitmap, srcRect, bounds, paint);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

			}

			controls.draw(canvas, paint);

		} catch (Exception e) {
			AppSession.logError("OnRepaint", e);
		}
	}

	@Override
	public void onMessage(String fromForm, int msgType, String receiveMsg) {
		try {
			// Type 2 carries a favorite name and type 1 a stock keyword; other types are ignored.
			if (msgType == 2) {

				// symbol from favorite dialog.
				controls.getControl("fav").text = receiveMsg;
				invalidateRect(controls.getControl("fav").bounds);
				setControlActive("fav");
				// loadFavorite must set symbol before reloadPage builds the script.
				loadFavorite(receiveMsg);
				reloadPage();

			} else if (msgType == 1) {

				setNewStockInfo(receiveMsg);
			}
		} catch (Exception e) {
			AppSession.logError("ReceiveSymbol" , e);
		}
	}

	@Override
	public void clear() {
		// After this, controls and bounds are null, so draw and onTouch throw and only log until
		// reset() runs again.
		try {

			if (controls != null) {
				controls.dispose();
				controls = null;
			}

			if (favorites != null) {
				favorites.clear();
				favorites = null;
			}

			if(tabBarBitmap != null) {
				tabBarBitmap = null;
			}

			if(pressedBitmap != null) {
				pressedBitmap = null;
			}
			if(unpressedBitmap != null) {
				unpressedBitmap = null;
			}
			if(searchBitmap != null) {
				searchBitmap = null;
			}
			bounds = null;
			symbol = null;

			// The web view is changed through runOnUiThread so these calls run on the UI thread.
			AppSession.mainActivity.runOnUiThread(()->{
				AppSession.mainWebView.loadUrl("about:blank");
				AppSession.mainWebView.setVisibility(View.INVISIBLE);
			});

		} catch (Exception e) {
			AppSession.logError("OnExit." , e);
		}
	}

	/**
	 * Quote and order updates do not affect this tab.
	 */
	@Override
	public void handleQuote(Message quoteMsg, QuoteBook.Quote quote) {
	}

	@Override
	public void handleOrder(Message orderMsg, OrderBook.Order order) {
	}

	@Override
	public void onTouch(View v, MotionEvent event) {
		try {
			controls.onTouch(event);
		} catch (Exception e) {
			AppSession.logError("onTouch", e);
		}
	}
	//endregion

	private class LoadPortListener implements BackgroundWork<Boolean> {

		@Override
		public Boolean doInBackground(Object... params) {

			try {
				if(AppSession.isEntryAccount) {
					// Single quotes are removed because buildScript places symbol inside a
					// single-quoted JavaScript string.
					symbol = AppSession.serverApi.getPortfolioSymbols(AppSession.currentAccount).replace("'","");
				}
				else{
					// Accounts without isEntryAccount always get "TFEX" instead of portfolio
					// symbols.
					symbol = "TFEX";
				}
				AppSession.logDebug("_symbolNews = " + symbol);
				return true;
			} catch (Exception e) {
				AppSession.logError("LoadPortListener.doWork", e);
				return false;
			}

		}

		@Override
		public void onResult(Boolean isSuccess) {
			try {
				// Same as the boolean value itself; a null result throws here and is only logged.
				if(Boolean.parseBoolean(isSuccess.toString())) {
					reloadPage();
				}

			} catch (Exception e) {
				AppSession.logError("LoadPortListener.doWorkCompleted", e);
			}

		}
	}

}
