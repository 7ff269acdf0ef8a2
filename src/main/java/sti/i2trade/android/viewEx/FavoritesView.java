/*
 * Shows a favorites page of six instrument slots, each a price summary (ChartView) paired with a
 * five-level bid/offer table (TableView), two slots per tab across three tabs switched by
 * horizontal swipes. Choosing a favorites group blanks every slot, asks AppSession for that page's
 * lists, and fetches snapshots on background tasks, one loader for stocks and one for series,
 * whose parsed DataSets are written into the slots. Streaming messages then reach handleQuote
 * (stocks) and handleOrder (series) and update the slot whose index matches the symbol's position
 * in the page's favorites list. Those handlers drop messages until reset() sets initialized, and
 * while a snapshot is loading. Most updates repaint just the changed block's bounds through
 * postInvalidate; draw() paints tab dots, a separator, the current tab's two pairs and then the
 * two control layers on top.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.DragListener;

import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.TopPriceUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives its lifecycle (reset, draw, clear), dialog results (onMessage), touches and streaming
 * quote and order messages through the ChartListener callbacks, and keeps all slot state in the
 * fields below.
 */
public class FavoritesView implements ChartListener {
	
	/**
	 * Host view, used for resources, for its edges in tapRect, for posting redraws and for opening
	 * the group and symbol dialogs.
	 */
	private final MainViewEx mainView;
	/**
	 * Vertical layout scale; layout coordinates in this class, such as heightUnit * 6.4f for a
	 * stock button, are multiplied by it.
	 */
	private final float heightUnit;
	/**
	 * Horizontal layout scale; the tab dots sit at widthUnit * 39, 41 and 43 and the separator
	 * spans widthUnit * 45.
	 */
	private final float widthUnit;
	/**
	 * Base font size: price blocks use textSize - 1, the overlay layer uses it as is, and
	 * resizeSymbol sets stock buttons to textSize + 2 or textSize + 6.
	 */
	private final float textSize;
	
	/**
	 * Tab 1 shows slots 1 and 2, tab 2 slots 3 and 4, tab 3 slots 5 and 6; onSwipe keeps it within
	 * 1..3 and setFavPage puts it back to 1.
	 */
	private int currentTab = 1;
	private final int symbolCount = 6;
	/**
	 * Holds the "splash" loading label and the "select" group button; the stock layer holds the
	 * buttons "stock1" to "stock6", whose names setNewStock maps back to slot numbers.
	 */
	private ControlPanel overlayLayer = null;
	private ControlPanel stockLayer = null;
	/**
	 * Odd-numbered pairs share the upper screen position and even-numbered pairs the lower one, so
	 * each tab reuses the same two places on screen.
	 */
	private ChartView priceBlock1 = null;
	private TableView tpBlock1 = null;
	private ChartView priceBlock2 = null;
	private TableView tpBlock2 = null;
	private ChartView priceBlock3 = null;
	private TableView tpBlock3 = null;
	private ChartView priceBlock4 = null;
	private TableView tpBlock4 = null;
	private ChartView priceBlock5 = null;
	private TableView tpBlock5 = null;
	private ChartView priceBlock6 = null;
	private TableView tpBlock6 = null;
	
	/**
	 * Only the second, third and fourth arguments are kept, as heightUnit, textSize and widthUnit
	 * in that order; they must be set before initViews, which reads them for every coordinate.
	 */
	public FavoritesView(MainViewEx parentView, float eodPos1, float eodPos2, float eodPos3, float eodPos4) {
		this.mainView = parentView;
		this.heightUnit = eodPos2;
		this.textSize = eodPos3;
		this.widthUnit = eodPos4;
		// These strings are both the entries of the group popup and the exact names setFavPage
		// accepts; a name added here without a matching case in setFavPage would be ignored when
		// chosen.
		favoriteNames = new ArrayList<String>();
		favoriteNames.add("Favorites-1");
		favoriteNames.add("Favorites-2");
		favoriteNames.add("Favorites-3");
		favoriteNames.add("Favorites-4");
		favoriteNames.add("Favorites-5");
		initViews();
	}
	
	/**
	 * The host view's edges taken once when the views are built; handleTouch only treats a release
	 * strictly inside it as a possible swipe.
	 */
	public Rect tapRect;
	/**
	 * Area around the three tab dots; draw() skips painting the dots when the canvas clip does not
	 * reach it.
	 */
	Rect tabRect = null;
	
	/**
	 * Index i in both lists is slot i + 1, and it equals the symbol's index in
	 * AppSession.getFavoriteList(favPage), which is how every update finds its block.
	 */
	List<ChartView> priceBlocks = null;
	List<TableView> tpBlocks = null;
	List<String> favoriteNames;
	/**
	 * Set by reset() and cleared by clear(); handleQuote, handleOrder and the stock loader's
	 * onResult do nothing while it is false.
	 */
	private boolean initialized = false;
	
	/**
	 * Builds both control layers, the six block pairs, the index lists and the two hit rectangles;
	 * if any step throws, the remaining steps are skipped and the error is only logged.
	 */
	private void initViews() {
		try {
			
			// The stock layer's font is textSize + 7 at first; resizeSymbol later replaces each
			// button's size once a symbol is shown.
			stockLayer = new ControlPanel(this.widthUnit, textSize + 7.0f);
			final Bitmap searchImage = BitmapFactory.decodeResource(this.mainView.getResources(), R.drawable.search_symbol);
			// Odd slots' buttons sit at heightUnit * 6.4 and even slots' at heightUnit * 16.2, the
			// same 9.8-unit step that separates the upper and lower price blocks; their text stays
			// empty until a symbol is written.
			stockLayer.addIconButton(9, "stock" + 1, searchImage, "", 0.2f, heightUnit * 6.4f, 17f, heightUnit * 1.3f, 0, 0, true);
			stockLayer.addIconButton(9, "stock" + 2, searchImage, "", 0.2f, heightUnit * 16.2f, 17f, heightUnit * 1.3f, 0, 0, true);
			stockLayer.addIconButton(9, "stock" + 3, searchImage, "", 0.2f, heightUnit * 6.4f, 17f, heightUnit * 1.3f, 0, 0, true);
			stockLayer.addIconButton(9, "stock" + 4, searchImage, "", 0.2f, heightUnit * 16.2f, 17f, heightUnit * 1.3f, 0, 0, true);
			stockLayer.addIconButton(9, "stock" + 5, searchImage, "", 0.2f, heightUnit * 6.4f, 17f, heightUnit * 1.3f, 0, 0, true);
			stockLayer.addIconButton(9, "stock" + 6, searchImage, "", 0.2f, heightUnit * 16.2f, 17f, heightUnit * 1.3f, 0, 0, true);
			stockLayer.getControl("stock" + 1).textColor = Color.BLACK;
			stockLayer.getControl("stock" + 2).textColor = Color.BLACK;
			stockLayer.getControl("stock" + 3).textColor = Color.BLACK;
			stockLayer.getControl("stock" + 4).textColor = Color.BLACK;
			stockLayer.getControl("stock" + 5).textColor = Color.BLACK;
			stockLayer.getControl("stock" + 6).textColor = Color.BLACK;
			// Both layers share clickListener, which tells the group button from the stock buttons
			// by control name.
			stockLayer.setListener(clickListener);
			
			overlayLayer = new ControlPanel(this.widthUnit, textSize);
			// The splash stays hidden until setLoading(true); the select button starts empty and
			// gets the group name from setFavPage.
			overlayLayer.addSimpleButton(5, "splash", "Loading...", 15f, heightUnit * 13f, 15f, heightUnit * 1.2f);
			overlayLayer.addSimpleButton(3, "select", "", .5f, heightUnit * 3.7f, 25f, heightUnit * 1.3f);
			overlayLayer.setListener(clickListener);
			overlayLayer.getControl("select").order = 3;
			overlayLayer.getControl("splash").textSize -= 3;
			overlayLayer.getControl("splash").visible = false;
			// Only the tab-1 buttons stay visible, matching the initial currentTab of 1.
			stockLayer.getControl("stock" + 3).visible = false;
			stockLayer.getControl("stock" + 4).visible = false;
			stockLayer.getControl("stock" + 5).visible = false;
			stockLayer.getControl("stock" + 6).visible = false;
			
			// The label keys "stockName", "last", "chg", "pchg", "high", "low", "flag" and "avg"
			// are the ones the update methods fetch with getItem; the keys starting with "@" hold
			// fixed captions that no update changes.
			priceBlock1 = new ChartView("intzaPrice" + 1, this.heightUnit, this.widthUnit, this.textSize - 1, 0f, 5.7f, 45f, 8.9f);
			priceBlock1.addLabel("stockName", "", 0f, 5.3999996f, 1.0f, 25f, Color.LTGRAY, -10, false, Align.LEFT);
			priceBlock1.addLabel("last", "", 19f, 6.7f, 1.0f, 9f, Color.YELLOW, 12f, false, Align.RIGHT);
			priceBlock1.addLabel("chg", "", 30.5f, 5.7f, 1.0f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock1.addLabel("pchg", "", 30.5f, 6.7f, 1.0f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock1.addLabel("@h", "High:", 0f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock1.addLabel("high", "", 6f, 7.8999996f, 1.0f, 7f, Color.YELLOW, 0, false, Align.LEFT);
			priceBlock1.addLabel("@l", "Low:", 14f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock1.addLabel("low", "", 20f, 7.8999996f, 1.0f, 7f, Color.YELLOW, 0, false, Align.LEFT);
			priceBlock1.addLabel("@flag", "Flag:", 28f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock1.addLabel("flag", "", 34f, 7.8999996f, 1.0f, 10f, AppSession.ColorPalette.yellowColor, 0, false, Align.LEFT);
			priceBlock1.addLabel("@avg", "Avg", 41f, 5.7f, 1.0f, 4f, Color.LTGRAY, 0, false, Align.RIGHT);
			priceBlock1.addLabel("avg", "", 38f, 6.7f, 1.0f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			// Column keys "bidvol", "bid", "offer" and "offvol" are the ones updateTopPrice and
			// updateTopPriceTfex look up, and those methods write rows 0 to 4, so the table must
			// have at least five rows; reload follows the column setup.
			tpBlock1 = new TableView("intzaTP" + 1, 0, 9.0f, 45f, this.heightUnit, this.widthUnit, this.textSize, 5, 5, true, false);
			tpBlock1.addColumn("bidvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock1.addColumn("bid", "Bid", 20f, 0, Align.RIGHT);
			tpBlock1.addColumn("offer", "Offer", 20f, 0, Align.RIGHT);
			tpBlock1.addColumn("offvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock1.reload();
			
			// Same label set as block 1 with each vertical coordinate 9.8 units lower, for example
			// 5.7 to 15.5 and 6.7 to 16.5.
			priceBlock2 = new ChartView("intzaPrice" + 2, this.heightUnit, this.widthUnit, this.textSize - 1, 0f, 15.5f, 45f, 18.7f);
			priceBlock2.addLabel("stockName", "", 0f, 15.2f, 1f, 25f, Color.LTGRAY, -10, false, Align.LEFT);
			priceBlock2.addLabel("last", "", 19f, 16.5f, 1f, 9f, Color.YELLOW, 12f, false, Align.RIGHT);
			priceBlock2.addLabel("chg", "", 30.5f, 15.5f, 1f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock2.addLabel("pchg", "", 30.5f, 16.5f, 1f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock2.addLabel("@avg", "Avg", 41f, 15.5f, 1f, 4f, Color.LTGRAY, 0, false, Align.RIGHT);
			priceBlock2.addLabel("avg", "", 38f, 16.5f, 1f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock2.addLabel("@h", "High:", 0f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock2.addLabel("high", "", 6f, 17.7f, 1f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock2.addLabel("@l", "Low:", 14f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock2.addLabel("low", "", 20f, 17.7f, 1f, 7f, Color.YELLOW, 0, false, Align.LEFT);
			priceBlock2.addLabel("@flag", "Flag:", 28f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock2.addLabel("flag", "", 34f, 17.7f, 1f, 10f, Color.YELLOW, 0, false, Align.LEFT);
			// The lower table starts at 18.8, again 9.8 units below the upper table's 9.0.
			tpBlock2 = new TableView("intzaTP" + 2, 0, 18.8f, 45f, this.heightUnit, this.widthUnit, this.textSize, 5, 5, true, false);
			tpBlock2.addColumn("bidvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock2.addColumn("bid", "Bid", 20f, 0, Align.RIGHT);
			tpBlock2.addColumn("offer", "Offer", 20f, 0, Align.RIGHT);
			tpBlock2.addColumn("offvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock2.reload();
			
			// Blocks 3 and 5 repeat block 1's coordinates and blocks 4 and 6 repeat block 2's,
			// since only one pair of slots is drawn at a time.
			priceBlock3 = new ChartView("intzaPrice" + 3, this.heightUnit, this.widthUnit, this.textSize - 1, 0f, 5.7f, 45f, 8.9f);
			priceBlock3.addLabel("stockName", "", 0f, 5.3999996f, 1.0f, 25f, Color.LTGRAY, -10, false, Align.LEFT);
			priceBlock3.addLabel("last", "", 19f, 6.7f, 1.0f, 9f, Color.YELLOW, 12f, false, Align.RIGHT);
			priceBlock3.addLabel("chg", "", 30.5f, 5.7f, 1.0f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock3.addLabel("pchg", "", 30.5f, 6.7f, 1.0f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock3.addLabel("@avg", "Avg", 41f, 5.7f, 1.0f, 4f, Color.LTGRAY, 0, false, Align.RIGHT);
			priceBlock3.addLabel("avg", "", 38f, 6.7f, 1.0f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock3.addLabel("@h", "High:", 0f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock3.addLabel("high", "", 6f, 7.8999996f, 1.0f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock3.addLabel("@l", "Low:", 14f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock3.addLabel("low", "", 20f, 7.8999996f, 1.0f, 7f, Color.YELLOW, 0, false, Align.LEFT);
			priceBlock3.addLabel("@flag", "Flag:", 28f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock3.addLabel("flag", "", 34f, 7.8999996f, 1.0f, 10f, Color.YELLOW, 0, false, Align.LEFT);
			tpBlock3 = new TableView("intzaTP" + 3, 0, 9.0f, 45f, this.heightUnit, this.widthUnit, this.textSize, 5, 5, true, false);
			tpBlock3.addColumn("bidvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock3.addColumn("bid", "Bid", 20f, 0, Align.RIGHT);
			tpBlock3.addColumn("offer", "Offer", 20f, 0, Align.RIGHT);
			tpBlock3.addColumn("offvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock3.reload();
			
			priceBlock4 = new ChartView("intzaPrice" + 4, this.heightUnit, this.widthUnit, this.textSize - 1, 0f, 15.5f, 45f, 18.7f);
			priceBlock4.addLabel("stockName", "", 0f, 15.2f, 1f, 25f, Color.LTGRAY, -10, false, Align.LEFT);
			priceBlock4.addLabel("last", "", 19f, 16.5f, 1f, 9f, Color.YELLOW, 12f, false, Align.RIGHT);
			priceBlock4.addLabel("chg", "", 30.5f, 15.5f, 1f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock4.addLabel("pchg", "", 30.5f, 16.5f, 1f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock4.addLabel("@avg", "Avg", 41f, 15.5f, 1f, 4f, Color.LTGRAY, 0, false, Align.RIGHT);
			priceBlock4.addLabel("avg", "", 38f, 16.5f, 1f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock4.addLabel("@h", "High:", 0f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock4.addLabel("high", "", 6f, 17.7f, 1f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock4.addLabel("@l", "Low:", 14f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock4.addLabel("low", "", 20f, 17.7f, 1f, 7f, Color.YELLOW, 0, false, Align.LEFT);
			priceBlock4.addLabel("@flag", "Flag:", 28f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock4.addLabel("flag", "", 34f, 17.7f, 1f, 10f, Color.YELLOW, 0, false, Align.LEFT);
			tpBlock4 = new TableView("intzaTP" + 4, 0, 18.8f, 45f, this.heightUnit, this.widthUnit, this.textSize, 5, 5, true, false);
			tpBlock4.addColumn("bidvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock4.addColumn("bid", "Bid", 20f, 0, Align.RIGHT);
			tpBlock4.addColumn("offer", "Offer", 20f, 0, Align.RIGHT);
			tpBlock4.addColumn("offvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock4.reload();
			
			priceBlock5 = new ChartView("intzaPrice" + 5, this.heightUnit, this.widthUnit, this.textSize - 1, 0f, 5.7f, 45f, 8.9f);
			priceBlock5.addLabel("stockName", "", 0f, 5.3999996f, 1.0f, 25f, Color.LTGRAY, -10, false, Align.LEFT);
			priceBlock5.addLabel("last", "", 19f, 6.7f, 1.0f, 9f, Color.YELLOW, 12f, false, Align.RIGHT);
			priceBlock5.addLabel("chg", "", 30.5f, 5.7f, 1.0f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock5.addLabel("pchg", "", 30.5f, 6.7f, 1.0f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock5.addLabel("@avg", "Avg", 41f, 5.7f, 1.0f, 4f, Color.LTGRAY, 0, false, Align.RIGHT);
			priceBlock5.addLabel("avg", "", 38f, 6.7f, 1.0f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock5.addLabel("@h", "High:", 0f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock5.addLabel("high", "", 6f, 7.8999996f, 1.0f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock5.addLabel("@l", "Low:", 14f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock5.addLabel("low", "", 20f, 7.8999996f, 1.0f, 7f, Color.YELLOW, 0, false, Align.LEFT);
			priceBlock5.addLabel("@flag", "Flag:", 28f, 7.8999996f, 1.0f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock5.addLabel("flag", "", 34f, 7.8999996f, 1.0f, 10f, Color.YELLOW, 0, false, Align.LEFT);
			tpBlock5 = new TableView("intzaTP" + 5, 0, 9.0f, 45f, this.heightUnit, this.widthUnit, this.textSize, 5, 5, true, false);
			tpBlock5.addColumn("bidvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock5.addColumn("bid", "Bid", 20f, 0, Align.RIGHT);
			tpBlock5.addColumn("offer", "Offer", 20f, 0, Align.RIGHT);
			tpBlock5.addColumn("offvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock5.reload();
			
			priceBlock6 = new ChartView("intzaPrice" + 6, this.heightUnit, this.widthUnit, this.textSize - 1, 0f, 15.5f, 45f, 18.7f);
			priceBlock6.addLabel("stockName", "", 0f, 15.2f, 1f, 25f, Color.LTGRAY, -10, false, Align.LEFT);
			priceBlock6.addLabel("last", "", 19f, 16.5f, 1f, 9f, Color.YELLOW, 12f, false, Align.RIGHT);
			priceBlock6.addLabel("chg", "", 30.5f, 15.5f, 1f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock6.addLabel("pchg", "", 30.5f, 16.5f, 1f, 7f, Color.YELLOW, 0f, false, Align.LEFT);
			priceBlock6.addLabel("@avg", "Avg", 41f, 15.5f, 1f, 4f, Color.LTGRAY, 0, false, Align.RIGHT);
			priceBlock6.addLabel("avg", "", 38f, 16.5f, 1f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock6.addLabel("@h", "High:", 0f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock6.addLabel("high", "", 6f, 17.7f, 1f, 7f, Color.YELLOW, 0, false, Align.RIGHT);
			priceBlock6.addLabel("@l", "Low:", 14f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock6.addLabel("low", "", 20f, 17.7f, 1f, 7f, Color.YELLOW, 0, false, Align.LEFT);
			priceBlock6.addLabel("@flag", "Flag:", 28f, 17.7f, 1f, 6f, Color.LTGRAY, -1, false, Align.LEFT);
			priceBlock6.addLabel("flag", "", 34f, 17.7f, 1f, 10f, Color.YELLOW, 0, false, Align.LEFT);
			tpBlock6 = new TableView("intzaTP" + 6, 0, 18.8f, 45f, this.heightUnit, this.widthUnit, this.textSize, 5, 5, true, false);
			tpBlock6.addColumn("bidvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock6.addColumn("bid", "Bid", 20f, 0, Align.RIGHT);
			tpBlock6.addColumn("offer", "Offer", 20f, 0, Align.RIGHT);
			tpBlock6.addColumn("offvol", "Volume", 30f, 0, Align.RIGHT);
			tpBlock6.reload();
			
			// With blockListener set, a block that changes on its own repaints only its own
			// bounds.
			priceBlock1.setListener(blockListener);
			priceBlock2.setListener(blockListener);
			priceBlock3.setListener(blockListener);
			priceBlock4.setListener(blockListener);
			priceBlock5.setListener(blockListener);
			priceBlock6.setListener(blockListener);
			tpBlock1.setRefreshListener(blockListener);
			tpBlock2.setRefreshListener(blockListener);
			tpBlock3.setRefreshListener(blockListener);
			tpBlock4.setRefreshListener(blockListener);
			tpBlock5.setRefreshListener(blockListener);
			tpBlock6.setRefreshListener(blockListener);
			
			// The add order fixes the slot index mapping used by every update; reordering these
			// lines would send data to the wrong slot.
			priceBlocks = new ArrayList<ChartView>();
			priceBlocks.add(priceBlock1);
			priceBlocks.add(priceBlock2);
			priceBlocks.add(priceBlock3);
			priceBlocks.add(priceBlock4);
			priceBlocks.add(priceBlock5);
			priceBlocks.add(priceBlock6);
			
			tpBlocks = new ArrayList<TableView>();
			tpBlocks.add(tpBlock1);
			tpBlocks.add(tpBlock2);
			tpBlocks.add(tpBlock3);
			tpBlocks.add(tpBlock4);
			tpBlocks.add(tpBlock5);
			tpBlocks.add(tpBlock6);
			
			// Taken from mainView's current left, top, right and bottom, so it reflects the host's
			// layout at construction time.
			tapRect = new Rect(mainView.getLeft(), mainView.getTop(), mainView.getRight(), mainView.getBottom());
			// With widthUnit 10 and heightUnit 20 this gives left 390, top 86, right 450 and
			// bottom 94, the band draw() tests against the clip before painting the dots.
			tabRect = new Rect((int) (widthUnit * (float) 39), (int) (heightUnit * 4.3f), (int) (widthUnit * (float) 45), (int) (heightUnit * 4.7f));
			
		} catch (Exception ex) {
			AppSession.logError("InitView", ex);
		}
	}
	
	/**
	 * Forwards the down-to-up offsets computed in handleTouch to onSwipe.
	 */
	private final DragListener swipeHandler = new DragListener() {
		@Override
		public void handle(int offsetX, int offsetY) {
			onSwipe(offsetX, offsetY);
		}
	};
	
	/**
	 * offsetX is touch-down minus touch-up, so a positive value means the finger moved left and
	 * opens the next tab, a negative value the previous one; the vertical offset plays no part.
	 */
	private void onSwipe(int offsetX, int offsetY) {
		try {
			
			// A horizontal move of 100 pixels or less does nothing at all; for example, offsetX
			// 150 on tab 1 gives tab 2, and offsetX -150 on tab 1 keeps tab 1.
			if (Math.abs(offsetX) > 100) {
				if (Math.abs(offsetX) > 20) {
					if (offsetX < 0) {
						// LEFT
						currentTab = (currentTab >= 2) ? currentTab - 1 : 1;
					} else if (offsetX > 0) {
						// RIGHT
						currentTab = (currentTab > 2) ? 3 : currentTab + 1;
					}
				}
				// Runs even when the tab did not change at an end, which reapplies the same
				// visibility and repaints the page.
				setCurrentTab(currentTab);
			}
		} catch (Exception ex) {
			AppSession.logError("", ex);
		}
	}
	
	/**
	 * Switches on the field currentTab, not on tabIndex, so callers assign currentTab before
	 * calling; a value outside 1..3 changes no visibility and only triggers the redraw.
	 */
	private void setCurrentTab(int tabIndex) {
		try {
			
			// Each case shows the two stock buttons and tables of its tab, enables those two price
			// blocks, and hides or disables the other four slots.
			switch (currentTab) {
				case 1:
					stockLayer.getControl("stock" + 1).visible = true;
					priceBlock1.enabled = true;
					tpBlock1.visible = true;
					stockLayer.getControl("stock" + 2).visible = true;
					priceBlock2.enabled = true;
					tpBlock2.visible = true;
					stockLayer.getControl("stock" + 3).visible = false;
					priceBlock3.enabled = false;
					tpBlock3.visible = false;
					stockLayer.getControl("stock" + 4).visible = false;
					priceBlock4.enabled = false;
					tpBlock4.visible = false;
					stockLayer.getControl("stock" + 5).visible = false;
					priceBlock5.enabled = false;
					tpBlock5.visible = false;
					stockLayer.getControl("stock" + 6).visible = false;
					priceBlock6.enabled = false;
					tpBlock6.visible = false;
					break;
				
				case 2:
					stockLayer.getControl("stock" + 1).visible = false;
					priceBlock1.enabled = false;
					tpBlock1.visible = false;
					stockLayer.getControl("stock" + 2).visible = false;
					priceBlock2.enabled = false;
					tpBlock2.visible = false;
					stockLayer.getControl("stock" + 3).visible = true;
					priceBlock3.enabled = true;
					tpBlock3.visible = true;
					stockLayer.getControl("stock" + 4).visible = true;
					priceBlock4.enabled = true;
					tpBlock4.visible = true;
					stockLayer.getControl("stock" + 5).visible = false;
					priceBlock5.enabled = false;
					tpBlock5.visible = false;
					stockLayer.getControl("stock" + 6).visible = false;
					priceBlock6.enabled = false;
					tpBlock6.visible = false;
					break;
				
				case 3:
					stockLayer.getControl("stock" + 1).visible = false;
					priceBlock1.enabled = false;
					tpBlock1.visible = false;
					stockLayer.getControl("stock" + 2).visible = false;
					priceBlock2.enabled = false;
					tpBlock2.visible = false;
					stockLayer.getControl("stock" + 3).visible = false;
					priceBlock3.enabled = false;
					tpBlock3.visible = false;
					stockLayer.getControl("stock" + 4).visible = false;
					priceBlock4.enabled = false;
					tpBlock4.visible = false;
					stockLayer.getControl("stock" + 5).visible = true;
					priceBlock5.enabled = true;
					tpBlock5.visible = true;
					stockLayer.getControl("stock" + 6).visible = true;
					priceBlock6.enabled = true;
					tpBlock6.visible = true;
					break;
			}
			// The whole page changes with a tab switch, so the full view is invalidated rather
			// than single blocks.
			invalidateView();
			
		} catch (Exception ex) {
			AppSession.logError("setCurrentTab", ex);
		}
	}
	
	private void invalidateRect(Rect rect) {
		// postInvalidate may be called from any thread, so this also works when reached from
		// background work.
		mainView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
	}
	
	private void invalidateView() {
		// Also reached from setLoading inside doInBackground, which runs off the UI thread;
		// postInvalidate permits that.
		mainView.postInvalidate();
	}
	
	/**
	 * Fetches a stock snapshot for the id text in params[0] and parses it into the shared
	 * topBboData, creating it on first use and clearing it on later runs.
	 */
	private class TopBBOLoader implements BackgroundWork<Boolean> {
		@Override
		public Boolean doInBackground(Object... params) {
			try {
				String symbolNumbers = params[0].toString();
				// An empty id text, a null reply and an empty reply all skip parsing and still end
				// in the true return below; only a thrown exception yields false.
				if (symbolNumbers.length() > 0) {
					// Turns the splash on before the network call and sets loading, which makes
					// the streaming handlers drop messages until onResult turns it off.
					setLoading(true);
					String topBboData2 = AppSession.serverApi.fetchTopBbo(symbolNumbers, 0);
					if (topBboData2 != null) {
						if (!topBboData2.equals("")) {
							if (topBboData == null) {
								topBboData = new DataSet();
							} else {
								topBboData.clearRecords();
							}
							DataSetParser.parseDataSet(topBboData2, topBboData);
							return true;
						}
					}
				}
			} catch (Exception ex) {
				AppSession.logError("LoadTopBBOListener.doWork", ex);
				return false;
			}
			return true;
		}
		
		@Override
		public void onResult(Boolean result) {
			try {
				if (initialized) {
					if (Boolean.parseBoolean(result.toString())) {
						updateToControl(topBboData);
						topBboData.clearRecords();
					}
				}
			} catch (Exception ex) {
				AppSession.logError("LoadTopBBOListener.doWorkCompleted", ex);
			}
			// Outside the try, so the splash is hidden and loading reset even when applying the
			// data threw.
			setLoading(false);
		}
	}
	
	private DataSet topBboData = null;
	private final TopBBOLoader topBboLoader = new TopBBOLoader();
	
	/**
	 * Same flow as the stock loader but for series names, fetched through
	 * AppSession.secondFactorState.fetchTopBboTfex into topBboTfexData.
	 */
	private class TopBBOTfexLoader implements BackgroundWork<Boolean> {
		@Override
		public Boolean doInBackground(Object... params) {
			try {
				String symbolNumbers = params[0].toString();
				if (symbolNumbers.length() > 0) {
					setLoading(true);
					String topBboData2 = AppSession.secondFactorState.fetchTopBboTfex(symbolNumbers, 0);
					if (topBboData2 != null) {
						if (!topBboData2.equals("")) {
							if (topBboTfexData == null) {
								topBboTfexData = new DataSet();
							} else {
								topBboTfexData.clearRecords();
							}
							DataSetParser.parseDataSet(topBboData2, topBboTfexData);
							return true;
						}
					}
				}
			} catch (Exception ex) {
				AppSession.logError("LoadTopBBOTFEXListener.doWork", ex);
				return false;
			}
			return true;
		}
		
		@Override
		public void onResult(Boolean result) {
			try {
				// Unlike the stock loader, this result is applied without checking initialized.
				if (Boolean.parseBoolean(result.toString())) {
					updateToControlTfex(topBboTfexData);
					topBboTfexData.clearRecords();
				}
				
			} catch (Exception ex) {
				AppSession.logError("LoadTopBBOTFEXListener.doWorkCompleted", ex);
			}
			setLoading(false);
		}
	}
	
	private DataSet topBboTfexData = null;
	private final TopBBOTfexLoader topBboTfexLoader = new TopBBOTfexLoader();
	
	/**
	 * Each call creates a new BackgroundTask but passes the one shared topBboLoader, so
	 * overlapping loads write into the same topBboData.
	 */
	private void reloadBcMessageData(final String symbol) {
		try {
			BackgroundTask backgroundTask = new BackgroundTask();
			backgroundTask.execute(topBboLoader, symbol);
			
		} catch (Exception ex) {
			AppSession.logError("ReloadBcMessageData", ex);
		}
	}
	
	/**
	 * Takes either one series name from setNewStock or the series list that setFavPage gets from
	 * AppSession.
	 */
	private void reloadDataTfex(final String symbol) {
		try {
			BackgroundTask backgroundTask = new BackgroundTask();
			backgroundTask.execute(topBboTfexLoader, symbol);
			
		} catch (Exception ex) {
			AppSession.logError("ReloadDataTFEX", ex);
		}
	}
	
	/**
	 * blockIndex is 1-based, matching the "stock1".."stock6" button names; a symbol longer than 8
	 * characters, for example one of 10, gets textSize + 2, anything shorter textSize + 6.
	 */
	private void resizeSymbol(int blockIndex, String stockSymbol) {
		try {
			if (stockSymbol.length() > 8) {
				stockLayer.getControl("stock" + blockIndex).textSize = textSize + 2;
			} else {
				stockLayer.getControl("stock" + blockIndex).textSize = textSize + 6;
			}
		} catch (Exception ex) {
			AppSession.logError("ResizeSymbol", ex);
		}
	}
	
	/**
	 * Page number 1..5 of the chosen group; it starts at 0, so the first setFavPage call always
	 * differs and loads.
	 */
	int favPage = 0;
	
	/**
	 * Maps the group name to page 1..5; an unknown name returns at once and choosing the current
	 * page again also does nothing.
	 */
	private void setFavPage(String stockGroup) {
		try {
			
			int favIndex = 0;
			switch (stockGroup) {
				case "Favorites-1":
					favIndex = 1;
					break;
				case "Favorites-2":
					favIndex = 2;
					break;
				case "Favorites-3":
					favIndex = 3;
					break;
				case "Favorites-4":
					favIndex = 4;
					break;
				case "Favorites-5":
					favIndex = 5;
					break;
				default:
					return;
			}
			
			// On a real page change: label the select button, go back to tab 1, blank all six
			// slots and repaint, then request new snapshots.
			if (favPage != favIndex) {
				overlayLayer.setText("select", stockGroup);
				invalidateRect(overlayLayer.getBounds("select"));
				favPage = favIndex;
				currentTab = 1;
				setCurrentTab(currentTab);
				
				for (int i = 0; i < 6; i++) {
					priceBlocks.get(i).resetText();
					tpBlocks.get(i).clearAllText();
					stockLayer.getControl("stock" + (i + 1)).text = "";
				}
				invalidateView();
				
				// Both entries start empty so that a list AppSession leaves untouched skips its
				// load; listVar[0] feeds the stock loader and listVar[1] the series loader.
				String[] listVar = { "", "" };
				AppSession.getFavListByPage(this.favPage, ".", 6, listVar, false);
				if (!listVar[0].equals("")) {
					reloadBcMessageData(listVar[0]);
				}
				// The series list is only loaded when AppSession.isExtendedFavorites is set;
				// otherwise listVar[1] is ignored.
				if (AppSession.isExtendedFavorites) {
					if (!listVar[1].equals("")) {
						reloadDataTfex(listVar[1]);
					}
				}
				Arrays.fill(listVar, null);
			}
		} catch (Exception ex) {
			AppSession.logError("SetFavPage", ex);
		}
	}
	
	private boolean loading = false;
	
	/**
	 * Besides driving the splash, the loading flag gates handleQuote and handleOrder; it is set
	 * from the loaders' doInBackground and cleared in their onResult.
	 */
	private void setLoading(boolean isLoading) {
		try {
			loading = isLoading;
			overlayLayer.getControl("splash").visible = isLoading;
			invalidateView();
			
		} catch (Exception ex) {
			AppSession.logError("SetLoading", ex);
		}
	}
	
	/**
	 * blockId is a stock button name; any other text leaves stockPos at -1, so setFavoriteStock
	 * receives slot -2.
	 */
	private void setNewStock(String winSymbol, String blockId) {
		try {
			int stockPos = -1;
			switch (blockId) {
				case "stock1":
					stockPos = 1;
					break;
				case "stock2":
					stockPos = 2;
					break;
				case "stock3":
					stockPos = 3;
					break;
				case "stock4":
					stockPos = 4;
					break;
				case "stock5":
					stockPos = 5;
					break;
				case "stock6":
					stockPos = 6;
					break;
			}
			
			// Stocks are tried first: a quote with quoteId above 0 wins, and only otherwise is the
			// name looked up as a series.
			QuoteBook.Quote priceInfoStock = AppSession.stockStore.getQuoteBySymbol(winSymbol.trim());
			if (priceInfoStock != null && priceInfoStock.quoteId > 0) {
				// If the symbol already sits in another slot on this page, that slot is blanked so
				// the symbol shows once; the target slot itself is not blanked here because
				// updateToControl resets it when the snapshot lands.
				int foundIndex = AppSession.removeFavoriteIfExists(favPage, priceInfoStock.symbol);
				if (foundIndex > -1 && foundIndex < 6) {
					priceBlocks.get(foundIndex).resetText();
					tpBlocks.get(foundIndex).clearAllText();
					stockLayer.getControl("stock" + (foundIndex + 1)).text = "";
					invalidateView();
				}
				AppSession.setFavoriteStock(favPage, stockPos - 1, priceInfoStock.symbol);
				// The snapshot for a single stock is requested by its numeric quote id, the same
				// id form that updateToControl reads back from "security_number".
				reloadBcMessageData(Integer.toString(priceInfoStock.quoteId));
			} else {
				OrderBook.Order seriesInfo = AppSession.derivStore.getByName(winSymbol.trim());
				// A series is accepted only when both orderId and underlyingId are above 0;
				// otherwise nothing is stored or loaded.
				if (seriesInfo.orderId > 0) {
					if (seriesInfo.underlyingId > 0) {
						int foundIndex = AppSession.removeFavoriteIfExists(favPage, seriesInfo.orderName);
						if (foundIndex > -1 && foundIndex < 6) {
							priceBlocks.get(foundIndex).resetText();
							tpBlocks.get(foundIndex).clearAllText();
							stockLayer.getControl("stock" + (foundIndex + 1)).text = "";
							invalidateView();
						}
						AppSession.setFavoriteStock(favPage, stockPos - 1, seriesInfo.orderName);
						// A single series is requested by its name, which updateToControlTfex
						// matches against the page list after trimming.
						reloadDataTfex(seriesInfo.orderName);
					}
				}
			}
		} catch (Exception ex) {
			AppSession.logError("SetNewStock", ex);
		}
	}
	
	/**
	 * Change is measured against priceInfo.priorClose. Example: last sale 10.50 and reference 10.00 give
	 * chg +0.50 and pchg +5%. A zero last sale falls back to the reference with zero change. A
	 * zero reference also leaves the change at zero, which avoids dividing by it.
	 */
	private void updateLastSalePrice(QuoteBook.Quote priceInfo, long totalVolume, double totalValue, double lastPrice, double buyAmt, double sellAmt, final ChartView priceBlock) {
		try {
			double avgPrice = 0;
			double changeAmt = 0;
			double changePct = 0;
			// Stays yellow, with zero change, when the last sale falls back to the reference or
			// the reference is not positive.
			int textColor = AppSession.ColorPalette.yellowColor;
			if (lastPrice == 0) {
				lastPrice = priceInfo.priorClose;
			} else if (priceInfo.priorClose > 0) {
				changeAmt = lastPrice - priceInfo.priorClose;
				changePct = (lastPrice - priceInfo.priorClose) / (priceInfo.priorClose) * 100;
				textColor = TradeHelper.getOptionPriceTrend(lastPrice, priceInfo);
			}

			priceBlock.getItem("last").setText(ValueFormatter.formatNumber(lastPrice));
			priceBlock.getItem("last").color = textColor;
			priceBlock.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(changeAmt, true, ""));
			priceBlock.getItem("chg").color = textColor;
			priceBlock.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(changePct, true, "%"));
			priceBlock.getItem("pchg").color = textColor;

			// High and low are each coloured by their own trend against priceInfo, independent of
			// the last-price colour.
			priceBlock.getItem("high").setText(ValueFormatter.formatNumber(buyAmt));
			priceBlock.getItem("high").color = TradeHelper.getOptionPriceTrend(buyAmt, priceInfo);
			priceBlock.getItem("low").setText(ValueFormatter.formatNumber(sellAmt));
			priceBlock.getItem("low").color = TradeHelper.getOptionPriceTrend(sellAmt, priceInfo);

			// Average = value / volume; for example 1,050,000 over 100,000 gives 10.50, and zero
			// volume shows 0.
			if (totalVolume > 0) {
				avgPrice = totalValue / ((double) totalVolume);
			}
			priceBlock.getItem("avg").setText(ValueFormatter.formatNumber(avgPrice, 2, ""));
			// The colour is derived from the same two-decimal text that is displayed, so the shown
			// figure and its colour agree.
			priceBlock.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avgPrice, 2, ""), priceInfo);
			
		} catch (Exception ex) {
			AppSession.logError("UpdateLastSalePrice", ex);
		}
	}
	
	/**
	 * Series version: the change is relative to seriesInfo.prevSettlePrice, and seriesInfo.decimals is passed
	 * as the digit count for formatting.
	 */
	private void updateLastPriceTfex(OrderBook.Order seriesInfo, long totalVolume, double totalValue, double lastPrice, double buyAmt, double sellAmt, final ChartView priceBlock) {
		try {
			double avgPrice = 0;
			// A zero last price is replaced by the previous settlement before any trend or change
			// is worked out.
			if (lastPrice == 0) {
				lastPrice = seriesInfo.prevSettlePrice;
			}
			// Example: last 905.0 against settlement 900.0 gives chg +5.0 and pchg about +0.56%,
			// both formatted to seriesInfo.decimals digits.
			if (seriesInfo.prevSettlePrice != 0) {
				int textColor = TradeHelper.getPriceTrend(lastPrice, seriesInfo);
				priceBlock.getItem("last").setText(ValueFormatter.formatNumber(lastPrice, seriesInfo.decimals));
				priceBlock.getItem("last").color = textColor;
				AppSession.logDebug("seriesInfo.NumOfDec = " + seriesInfo.decimals);
				priceBlock.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(lastPrice - seriesInfo.prevSettlePrice, true, "", seriesInfo.decimals));
				priceBlock.getItem("chg").color = textColor;
				priceBlock.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits((lastPrice - seriesInfo.prevSettlePrice) / (seriesInfo.prevSettlePrice) * 100, true, "%", seriesInfo.decimals));
				priceBlock.getItem("pchg").color = textColor;

			} else {
				// With no settlement price the block shows that zero settlement in yellow and
				// blanks both change labels, so no division by zero occurs.
				priceBlock.getItem("last").text = ValueFormatter.formatNumber(seriesInfo.prevSettlePrice, seriesInfo.decimals);
				priceBlock.getItem("last").color = Color.YELLOW;
				priceBlock.getItem("chg").text = "";
				priceBlock.getItem("pchg").text = "";
			}
			if (totalVolume > 0) {
				avgPrice = totalValue / ((double) totalVolume);
			}
			priceBlock.getItem("high").setText(ValueFormatter.formatNumber(buyAmt, seriesInfo.decimals));
			priceBlock.getItem("high").color = TradeHelper.getPriceTrend(buyAmt, seriesInfo);
			priceBlock.getItem("low").setText(ValueFormatter.formatNumber(sellAmt, seriesInfo.decimals));
			priceBlock.getItem("low").color = TradeHelper.getPriceTrend(sellAmt, seriesInfo);
			// The average keeps two decimals whatever seriesInfo.decimals is.
			priceBlock.getItem("avg").setText(ValueFormatter.formatNumber(avgPrice, 2, ""));
			priceBlock.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(avgPrice, 2, ""), seriesInfo);
		} catch (Exception ex) {
			AppSession.logError("UpdateLastPriceTFEX", ex);
		}
	}
	
	/**
	 * Walks the "security_stat" rows, resolves each "security_number" to a quote and then to a
	 * slot by the symbol's position in the page list; rows whose symbol is not in the first six
	 * entries are skipped.
	 */
	private void updateToControl(DataSet dataSet) {
		try {
			if (dataSet.getItems().size() > 0) {
				int recIdx = 0;
				for (ValueIndex record : dataSet.getRecord("security_stat").getRows()) {
					int stockNumber = ValueFormatter.toInt(record.lookup("security_number"));
					QuoteBook.Quote priceInfoStock = AppSession.stockStore.getQuoteById(stockNumber);
					int blockIndex = AppSession.getFavoriteList(favPage).indexOf(priceInfoStock.symbol);
					if (blockIndex > -1 && blockIndex < 6) {
						ChartView priceBlock = priceBlocks.get(blockIndex);
						TableView topPriceBlock = tpBlocks.get(blockIndex);
						// Blanks the slot before filling it, so values left from an earlier symbol
						// in that slot never survive the snapshot.
						priceBlock.resetText();
						topPriceBlock.clearAllText();
						resizeSymbol(blockIndex + 1, priceInfoStock.symbol);
						stockLayer.setText("stock" + (blockIndex + 1), priceInfoStock.symbol);
						String bidPrice1 = record.lookup("bid_price1").toString();
						String bidPrice2 = record.lookup("bid_price2").toString();
						String bidPrice3 = record.lookup("bid_price3").toString();
						String bidPrice4 = record.lookup("bid_price4").toString();
						String bidPrice5 = record.lookup("bid_price5").toString();
						long bidVolume1 = ValueFormatter.toLong(record.lookup("bid_volume1"));
						long bidVolume2 = ValueFormatter.toLong(record.lookup("bid_volume2"));
						long bidVolume3 = ValueFormatter.toLong(record.lookup("bid_volume3"));
						long bidVolume4 = ValueFormatter.toLong(record.lookup("bid_volume4"));
						long bidVolume5 = ValueFormatter.toLong(record.lookup("bid_volume5"));
						// Bid levels go in with side "B" and offer levels below with side "S", the
						// two sides updateTopPrice knows.
						updateTopPrice(priceInfoStock, "B", bidPrice1, bidPrice2, bidPrice3, bidPrice4, bidPrice5, bidVolume1, bidVolume2, bidVolume3, bidVolume4, bidVolume5, topPriceBlock);
						String offerPrice1 = record.lookup("offer_price1").toString();
						String offerPrice2 = record.lookup("offer_price2").toString();
						String offerPrice3 = record.lookup("offer_price3").toString();
						String offerPrice4 = record.lookup("offer_price4").toString();
						String offerPrice5 = record.lookup("offer_price5").toString();
						long offerVolume1 = ValueFormatter.toLong(record.lookup("offer_volume1"));
						long offerVolume2 = ValueFormatter.toLong(record.lookup("offer_volume2"));
						long offerVolume3 = ValueFormatter.toLong(record.lookup("offer_volume3"));
						long offerVolume4 = ValueFormatter.toLong(record.lookup("offer_volume4"));
						long offerVolume5 = ValueFormatter.toLong(record.lookup("offer_volume5"));
						updateTopPrice(priceInfoStock, "S", offerPrice1, offerPrice2, offerPrice3, offerPrice4, offerPrice5, offerVolume1, offerVolume2, offerVolume3, offerVolume4, offerVolume5, topPriceBlock);
						// recIdx is increased for every row, skipped or not, so this fetches the
						// same row as record.
						ValueIndex recordX = dataSet.getRecord("security_stat").getRow(recIdx);
						priceBlock.getItem("stockName").text = recordX.lookup("security_name").toString();
						priceBlock.getItem("flag").text = recordX.lookup("display_flag").toString();
						long totalVolume = ValueFormatter.toLong(recordX.lookup("accvolume"));
						double totalValue = ValueFormatter.toDouble(recordX.lookup("accvalue"));
						double lastPrice = ValueFormatter.toDouble(recordX.lookup("last_sale_price"));
						// The high and low prices are passed as buyAmt and sellAmt and end up in
						// the "high" and "low" labels.
						double buyVolume = ValueFormatter.toDouble(recordX.lookup("high_price"));
						double sellVolume = ValueFormatter.toDouble(recordX.lookup("low_price"));
						updateLastSalePrice(priceInfoStock, totalVolume, totalValue, lastPrice, buyVolume, sellVolume, priceBlock);
						// Only the two changed blocks are repainted, not the whole page.
						invalidateRect(priceBlock.bounds);
						invalidateRect(topPriceBlock.getBounds());
					}
					recIdx++;
				}
			}
		} catch (Exception ex) {
			AppSession.logError("UpdateToControl", ex);
		}
	}
	
	/**
	 * Needs an "info" record with rows; each row's trimmed "sSeries" name selects the slot, and
	 * rows whose name is not in the first six entries are skipped.
	 */
	private void updateToControlTfex(DataSet dataSet) {
		try {
			if (dataSet.getItems().size() > 0) {
				if (dataSet.containsRecord("info")) {
					if (dataSet.getRecord("info").getRows().size() > 0) {
						for (ValueIndex record : dataSet.getRecord("info").getRows()) {
							String seriesName = record.lookup("sSeries").toString().trim();
							int blockIndex = AppSession.getFavoriteList(favPage).indexOf(seriesName);
							if (blockIndex > -1 && blockIndex < 6) {
								ChartView priceBlock = priceBlocks.get(blockIndex);
								TableView topPriceBlock = tpBlocks.get(blockIndex);
								priceBlock.resetText();
								topPriceBlock.clearAllText();
								OrderBook.Order seriesInfo = AppSession.derivStore.getByName(seriesName);
								resizeSymbol(blockIndex + 1, seriesName);
								stockLayer.setText("stock" + (blockIndex + 1), seriesName);
								// The name label is AppSession.getProductSuffix(seriesInfo.state),
								// a space, then the series name.
								priceBlock.getItem("stockName").text = AppSession.getProductSuffix(seriesInfo.state) + " " + seriesName;
								String bidPrice1 = record.lookup("nmrBidPrice1").toString();
								String bidPrice2 = record.lookup("nmrBidPrice2").toString();
								String bidPrice3 = record.lookup("nmrBidPrice3").toString();
								String bidPrice4 = record.lookup("nmrBidPrice4").toString();
								String bidPrice5 = record.lookup("nmrBidPrice5").toString();
								long bidVolume1 = ValueFormatter.toLong(record.lookup("iBidQuantity1"));
								long bidVolume2 = ValueFormatter.toLong(record.lookup("iBidQuantity2"));
								long bidVolume3 = ValueFormatter.toLong(record.lookup("iBidQuantity3"));
								long bidVolume4 = ValueFormatter.toLong(record.lookup("iBidQuantity4"));
								long bidVolume5 = ValueFormatter.toLong(record.lookup("iBidQuantity5"));
								updateTopPriceTfex(seriesInfo, "B", bidPrice1, bidPrice2, bidPrice3, bidPrice4, bidPrice5, bidVolume1, bidVolume2, bidVolume3, bidVolume4, bidVolume5, topPriceBlock);
								String askPrice1 = record.lookup("nmrAskPrice1").toString();
								String askPrice2 = record.lookup("nmrAskPrice2").toString();
								String askPrice3 = record.lookup("nmrAskPrice3").toString();
								String askPrice4 = record.lookup("nmrAskPrice4").toString();
								String askPrice5 = record.lookup("nmrAskPrice5").toString();
								long askVolume1 = ValueFormatter.toLong(record.lookup("iAskQuantity1"));
								long askVolume2 = ValueFormatter.toLong(record.lookup("iAskQuantity2"));
								long askVolume3 = ValueFormatter.toLong(record.lookup("iAskQuantity3"));
								long askVolume4 = ValueFormatter.toLong(record.lookup("iAskQuantity4"));
								long askVolume5 = ValueFormatter.toLong(record.lookup("iAskQuantity5"));
								// Ask levels use side "A", which updateTopPriceTfex pairs with "B"
								// for bids.
								updateTopPriceTfex(seriesInfo, "A", askPrice1, askPrice2, askPrice3, askPrice4, askPrice5, askVolume1, askVolume2, askVolume3, askVolume4, askVolume5, topPriceBlock);
								// "iTurnOver" serves as the volume and "nmrAccVal" as the value in
								// the average that updateLastPriceTfex computes.
								long totalVolume = ValueFormatter.toLong(record.lookup("iTurnOver"));
								double totalValue = ValueFormatter.toDouble(record.lookup("nmrAccVal"));
								double lastPrice = ValueFormatter.toDouble(record.lookup("nmrPrice"));
								double buyPrice = ValueFormatter.toDouble(record.lookup("nmrHigh"));
								double sellPrice = ValueFormatter.toDouble(record.lookup("nmrLow"));
								updateLastPriceTfex(seriesInfo, totalVolume, totalValue, lastPrice, buyPrice, sellPrice, priceBlock);
								invalidateRect(priceBlock.bounds);
								invalidateRect(topPriceBlock.getBounds());
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			AppSession.logError("UpdateToControlTFEX", ex);
		}
	}
	
	/**
	 * The parameters are named for bids but carry offers when side is "S"; only "B" and "S" are
	 * handled, and any other side text leaves the table as it was.
	 */
	private void updateTopPrice(QuoteBook.Quote seriesInfo, String side, String bidPrice1, String bidPrice2, String bidPrice3, String bidPrice4, String bidPrice5, long bidVolume1, long bidVolume2, long bidVolume3, long bidVolume4, long bidVolume5, final TableView topPriceBlock) {
		try {
			if (side.equals("B")) {
				int bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice1, seriesInfo);
				// Each level's volume and price cells share one colour, taken from that level's
				// price trend against seriesInfo.
				topPriceBlock.getRow(0).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume1, true, 7));
				topPriceBlock.getRow(0).getState("bidvol").color = bgColor;
				// Level 1 alone goes through resolveCode with its volume; levels 2 to 5 are plain
				// formatted numbers.
				topPriceBlock.getRow(0).getState("bid").label = ValueFormatter.resolveCode(bidPrice1, bidVolume1);
				topPriceBlock.getRow(0).getState("bid").color = bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice2, seriesInfo);
				topPriceBlock.getRow(1).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume2, true, 7));
				topPriceBlock.getRow(1).getState("bidvol").color = bgColor;
				topPriceBlock.getRow(1).getState("bid").label = ValueFormatter.formatNumber(bidPrice2);
				topPriceBlock.getRow(1).getState("bid").color = bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice3, seriesInfo);
				topPriceBlock.getRow(2).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume3, true, 7));
				topPriceBlock.getRow(2).getState("bidvol").color = bgColor;
				topPriceBlock.getRow(2).getState("bid").label = ValueFormatter.formatNumber(bidPrice3);
				topPriceBlock.getRow(2).getState("bid").color = bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice4, seriesInfo);
				topPriceBlock.getRow(3).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume4, true, 7));
				topPriceBlock.getRow(3).getState("bidvol").color = bgColor;
				topPriceBlock.getRow(3).getState("bid").label = ValueFormatter.formatNumber(bidPrice4);
				topPriceBlock.getRow(3).getState("bid").color = bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice5, seriesInfo);
				topPriceBlock.getRow(4).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume5, true, 7));
				topPriceBlock.getRow(4).getState("bidvol").color = bgColor;
				topPriceBlock.getRow(4).getState("bid").label = ValueFormatter.formatNumber(bidPrice5);
				topPriceBlock.getRow(4).getState("bid").color = bgColor;
			} else if (side.equals("S")) {
				int bgColor;
				// The offer side fills "offvol" and "offer" in the same row order, best level in
				// row 0.
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice1, seriesInfo);
				topPriceBlock.getRow(0).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume1, true, 7));
				topPriceBlock.getRow(0).getState("offvol").color = bgColor;
				topPriceBlock.getRow(0).getState("offer").label = ValueFormatter.resolveCode(bidPrice1, bidVolume1);
				topPriceBlock.getRow(0).getState("offer").color = bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice2, seriesInfo);
				topPriceBlock.getRow(1).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume2, true, 7));
				topPriceBlock.getRow(1).getState("offvol").color = bgColor;
				topPriceBlock.getRow(1).getState("offer").label = ValueFormatter.formatNumber(bidPrice2);
				topPriceBlock.getRow(1).getState("offer").color = bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice3, seriesInfo);
				topPriceBlock.getRow(2).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume3, true, 7));
				topPriceBlock.getRow(2).getState("offvol").color = bgColor;
				topPriceBlock.getRow(2).getState("offer").label = ValueFormatter.formatNumber(bidPrice3);
				topPriceBlock.getRow(2).getState("offer").color = bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice4, seriesInfo);
				topPriceBlock.getRow(3).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume4, true, 7));
				topPriceBlock.getRow(3).getState("offvol").color = bgColor;
				topPriceBlock.getRow(3).getState("offer").label = ValueFormatter.formatNumber(bidPrice4);
				topPriceBlock.getRow(3).getState("offer").color = bgColor;
				bgColor = TradeHelper.getOptionTrendFromText(bidPrice5, seriesInfo);
				topPriceBlock.getRow(4).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume5, true, 7));
				topPriceBlock.getRow(4).getState("offvol").color = bgColor;
				topPriceBlock.getRow(4).getState("offer").setLabel(ValueFormatter.formatNumber(bidPrice5));
				topPriceBlock.getRow(4).getState("offer").color = bgColor;
			}
			
		} catch (Exception ex) {
			AppSession.logError("UpdateTopPrice", ex);
		}
	}
	
	/**
	 * Series depth writer: side "B" fills the bid columns and "A" the ask columns; handleOrder
	 * passes TopPriceUpdate.side straight through, so other values change nothing.
	 */
	private void updateTopPriceTfex(OrderBook.Order seriesInfo, String side, String bidPrice1, String bidPrice2, String bidPrice3, String bidPrice4, String bidPrice5, long bidVolume1, long bidVolume2, long bidVolume3, long bidVolume4, long bidVolume5, final TableView topPriceBlock) {
		try {
			if (side.equals("B")) {
				int bgColor;
				// A level whose volume is -1 is skipped and keeps its previous text and colour, so
				// a message may update only some levels.
				if (bidVolume1 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice1, seriesInfo);
					// Volumes are formatted with a width of 9 here against 7 in the stock table.
					topPriceBlock.getRow(0).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume1, true, 9));
					// When isEmptyVolume holds, the price shows the fixed text "0.00" regardless
					// of seriesInfo.decimals.
					if (TradeHelper.isEmptyVolume(bidVolume1, bidPrice1)) {
						topPriceBlock.getRow(0).getState("bid").label = "0.00";
					} else {
						topPriceBlock.getRow(0).getState("bid").label = ValueFormatter.formatNumber(bidPrice1, seriesInfo.decimals);
					}
					topPriceBlock.getRow(0).getState("bidvol").color = bgColor;
					topPriceBlock.getRow(0).getState("bid").color = bgColor;
				}
				if (bidVolume2 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice2, seriesInfo);
					topPriceBlock.getRow(1).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume2, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume2, bidPrice2)) {
						topPriceBlock.getRow(1).getState("bid").label = "0.00";
					} else {
						topPriceBlock.getRow(1).getState("bid").label = ValueFormatter.formatNumber(bidPrice2, seriesInfo.decimals);
					}
					topPriceBlock.getRow(1).getState("bidvol").color = bgColor;
					topPriceBlock.getRow(1).getState("bid").color = bgColor;
				}
				if (bidVolume3 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice3, seriesInfo);
					topPriceBlock.getRow(2).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume3, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume3, bidPrice3)) {
						topPriceBlock.getRow(2).getState("bid").label = "0.00";
					} else {
						topPriceBlock.getRow(2).getState("bid").label = ValueFormatter.formatNumber(bidPrice3, seriesInfo.decimals);
					}
					topPriceBlock.getRow(2).getState("bidvol").color = bgColor;
					topPriceBlock.getRow(2).getState("bid").color = bgColor;
				}
				if (bidVolume4 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice4, seriesInfo);
					topPriceBlock.getRow(3).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume4, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume4, bidPrice4)) {
						topPriceBlock.getRow(3).getState("bid").label = "0.00";
					} else {
						topPriceBlock.getRow(3).getState("bid").label = ValueFormatter.formatNumber(bidPrice4, seriesInfo.decimals);
					}
					topPriceBlock.getRow(3).getState("bidvol").color = bgColor;
					topPriceBlock.getRow(3).getState("bid").color = bgColor;
				}
				if (bidVolume5 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice5, seriesInfo);
					topPriceBlock.getRow(4).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(bidVolume5, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume5, bidPrice5)) {
						topPriceBlock.getRow(4).getState("bid").label = "0.00";
					} else {
						topPriceBlock.getRow(4).getState("bid").label = ValueFormatter.formatNumber(bidPrice5, seriesInfo.decimals);
					}
					topPriceBlock.getRow(4).getState("bidvol").color = bgColor;
					topPriceBlock.getRow(4).getState("bid").color = bgColor;
				}
			} else if (side.equals("A")) {
				int bgColor;
				if (bidVolume1 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice1, seriesInfo);
					topPriceBlock.getRow(0).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume1, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume1, bidPrice1)) {
						topPriceBlock.getRow(0).getState("offer").label = "0.00";
					} else {
						topPriceBlock.getRow(0).getState("offer").label = ValueFormatter.formatNumber(bidPrice1, seriesInfo.decimals);
					}
					topPriceBlock.getRow(0).getState("offvol").color = bgColor;
					topPriceBlock.getRow(0).getState("offer").color = bgColor;
				}
				if (bidVolume2 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice2, seriesInfo);
					topPriceBlock.getRow(1).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume2, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume2, bidPrice2)) {
						topPriceBlock.getRow(1).getState("offer").label = "0.00";
					} else {
						topPriceBlock.getRow(1).getState("offer").label = ValueFormatter.formatNumber(bidPrice2, seriesInfo.decimals);
					}
					topPriceBlock.getRow(1).getState("offvol").color = bgColor;
					topPriceBlock.getRow(1).getState("offer").color = bgColor;
				}
				if (bidVolume3 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice3, seriesInfo);
					topPriceBlock.getRow(2).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume3, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume3, bidPrice3)) {
						topPriceBlock.getRow(2).getState("offer").label = "0.00";
					} else {
						topPriceBlock.getRow(2).getState("offer").label = ValueFormatter.formatNumber(bidPrice3, seriesInfo.decimals);
					}
					topPriceBlock.getRow(2).getState("offvol").color = bgColor;
					topPriceBlock.getRow(2).getState("offer").color = bgColor;
				}
				if (bidVolume4 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice4, seriesInfo);
					topPriceBlock.getRow(3).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume4, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume4, bidPrice4)) {
						topPriceBlock.getRow(3).getState("offer").label = "0.00";
					} else {
						topPriceBlock.getRow(3).getState("offer").label = ValueFormatter.formatNumber(bidPrice4, seriesInfo.decimals);
					}
					topPriceBlock.getRow(3).getState("offvol").color = bgColor;
					topPriceBlock.getRow(3).getState("offer").color = bgColor;
				}
				if (bidVolume5 != -1) {
					bgColor = TradeHelper.getPriceTrendFromText(bidPrice5, seriesInfo);
					topPriceBlock.getRow(4).getState("offvol").setLabel(ValueFormatter.formatKiloCount(bidVolume5, true, 9));
					if (TradeHelper.isEmptyVolume(bidVolume5, bidPrice5)) {
						topPriceBlock.getRow(4).getState("offer").label = "0.00";
					} else {
						topPriceBlock.getRow(4).getState("offer").label = ValueFormatter.formatNumber(bidPrice5, seriesInfo.decimals);
					}
					topPriceBlock.getRow(4).getState("offvol").color = bgColor;
					topPriceBlock.getRow(4).getState("offer").color = bgColor;
				}
			}
		} catch (Exception ex) {
			AppSession.logError("UpdateTopPriceTFEX", ex);
		}
	}
	
	@Override
	public void reset() {
		try {
			initialized = true;
			setFavPage("Favorites-1");
			
		} catch (Exception ex) {
			AppSession.logError("OnInit", ex);
		}
	}
	
	@Override
	public void draw(final Canvas canvas, final Paint paint) {
		try {
			// Each part is tested against the clip so a partial postInvalidate of one block does
			// not repaint the dots or the line.
			Rect rect = canvas.getClipBounds();
			if (this.tabRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
				paint.setStyle(Style.FILL);
				paint.setColor(Color.LTGRAY);
				float top = heightUnit * 4.5f;
				// The current tab's dot is cyan and the other two light gray.
				paint.setColor(currentTab == 1 ? Color.CYAN : Color.LTGRAY);
				canvas.drawCircle(widthUnit * 39, top, widthUnit * 0.5f, paint);
				paint.setColor(currentTab == 2 ? Color.CYAN : Color.LTGRAY);
				canvas.drawCircle(widthUnit * 41, top, widthUnit * 0.5f, paint);
				paint.setColor(currentTab == 3 ? Color.CYAN : Color.LTGRAY);
				canvas.drawCircle(widthUnit * 43, top, widthUnit * 0.5f, paint);
			}
			
			// The separator at heightUnit * 5.17 is drawn only when the clip covers the band from
			// 5.16 to 5.18 units.
			if (rect.top <= (heightUnit * 5.16f)) {
				if (rect.bottom >= (heightUnit * 5.18f)) {
					paint.setColor(Color.LTGRAY);
					canvas.drawLine(0f, heightUnit * 5.17f, widthUnit * 45f, heightUnit * 5.17f, paint);
				}
			}
			
			if (this.currentTab == 1) {
				this.priceBlock1.draw(canvas, paint);
				this.tpBlock1.draw(canvas, paint);
				this.priceBlock2.draw(canvas, paint);
				this.tpBlock2.draw(canvas, paint);
			} else if (this.currentTab == 2) {
				this.priceBlock3.draw(canvas, paint);
				this.tpBlock3.draw(canvas, paint);
				this.priceBlock4.draw(canvas, paint);
				this.tpBlock4.draw(canvas, paint);
			} else if (this.currentTab == 3) {
				this.priceBlock5.draw(canvas, paint);
				this.tpBlock5.draw(canvas, paint);
				this.priceBlock6.draw(canvas, paint);
				this.tpBlock6.draw(canvas, paint);
			}
			
			this.overlayLayer.draw(canvas, paint);
			this.stockLayer.draw(canvas, paint);
		} catch (Exception ex) {
			AppSession.logError("onDraw", ex);
		}
	}
	
	@Override
	public void onMessage(String symbolId, int actionId, String message) {
		if (actionId == 1) {
			this.setNewStock(message, symbolId);
		} else if (actionId == 2) {
			this.setFavPage(message);
		}
	}
	
	@Override
	public void clear() {
		try {
			AppSession.saveFavoritesToFile();
			initialized = false;
			priceBlock1.release();
			tpBlock1.destroy();
			priceBlock2.release();
			tpBlock2.destroy();
			priceBlock3.release();
			tpBlock3.destroy();
			priceBlock4.release();
			tpBlock4.destroy();
			priceBlock5.release();
			tpBlock5.destroy();
			priceBlock6.release();
			tpBlock6.destroy();
			overlayLayer.dispose();
			stockLayer.dispose();
			
			// The DataSets are cleared and dropped; a loader that runs afterwards creates a new
			// one on its next fetch.
			if (topBboData != null) {
				topBboData.clearRecords();
				topBboData = null;
			}
			if (topBboTfexData != null) {
				topBboTfexData.clearRecords();
				topBboTfexData = null;
			}
			
		} catch (Exception ex) {
			AppSession.logError("OnExit", ex);
		}
		
	}
	
	@Override
	public void handleOrder(Message message, OrderBook.Order seriesInfo) {
		if (!initialized) {
		} else if (loading) {
		} else {
			try {
				
				// "TP" carries depth levels and "LS" a last sale; other codes are ignored, as are
				// series outside the page's first six entries.
				if (message.getCode().equals("TP")) {
					int stockIndex = AppSession.getFavoriteList(favPage).indexOf(seriesInfo.orderName);
					if (stockIndex > -1 && stockIndex < 6) {
						TopPriceUpdate message2 = (TopPriceUpdate) message;
						String sideType = message2.side;
						// Prices become text with String.valueOf so updateTopPriceTfex gets the
						// same string form the snapshot path supplies.
						String bidPrice1 = String.valueOf(message2.price1);
						String bidPrice2 = String.valueOf(message2.price2);
						String bidPrice3 = String.valueOf(message2.price3);
						String bidPrice4 = String.valueOf(message2.price4);
						String bidPrice5 = String.valueOf(message2.price5);
						long bidVolume1 = message2.volume1;
						long bidVolume2 = message2.volume2;
						long bidVolume3 = message2.volume3;
						long bidVolume4 = message2.volume4;
						long bidVolume5 = message2.volume5;
						TableView topPriceBlock = tpBlocks.get(stockIndex);
						updateTopPriceTfex(seriesInfo, sideType, bidPrice1, bidPrice2, bidPrice3, bidPrice4, bidPrice5, bidVolume1, bidVolume2, bidVolume3, bidVolume4, bidVolume5, topPriceBlock);
						// Repaints only the table of the matched slot.
						invalidateRect(tpBlocks.get(stockIndex).getBounds());
					}
					
				} else if (message.getCode().equals("LS")) {
					int stockIndex = AppSession.getFavoriteList(favPage).indexOf(seriesInfo.orderName);
					if (stockIndex > -1 && stockIndex < 6) {
						LastSaleMessage message2 = (LastSaleMessage) message;
						ChartView priceBlock = priceBlocks.get(stockIndex);
						// Accumulated volume and value feed the average; the high and low land in
						// the "high" and "low" labels.
						updateLastPriceTfex(seriesInfo, message2.accVolume, message2.accValue, message2.price, message2.high, message2.low, priceBlock);
						invalidateRect(priceBlock.bounds);
					}
				}
			} catch (Exception ex) {
				AppSession.logError("TopBBO.RecvMessage", ex);
			}
		}
		
	}
	
	/**
	 * Streaming stock updates follow the same gating as handleOrder. Volumes are multiplied by
	 * priceInfoStock.lotSize before display.
	 */
	@Override
	public void handleQuote(Message message, QuoteBook.Quote priceInfoStock) {
		if (!initialized) {
		} else if (loading) {
		} else {
			try {
				
				switch (message.getCode()) {
					// Acts only when AppSession.lastErrorMessage equals "S"; it redraws the slot
					// at priorClose with zero volume, value, high and low, so for priorClose 10.00
					// the change is 0 and the average 0.
					case "SS":
						int goAlert = AppSession.getFavoriteList(favPage).indexOf(priceInfoStock.symbol);
						if (goAlert > -1 && goAlert < 6) {
							if (AppSession.lastErrorMessage.equals("S")) {
								updateLastSalePrice(priceInfoStock, 0, 0, priceInfoStock.priorClose, 0, 0, priceBlocks.get(goAlert));
								invalidateRect(priceBlocks.get(goAlert).bounds);
							}
						}
						break;
					
					// Accumulated volume is multiplied by lotSize; for example 250 with lotSize
					// 100 gives 25,000, which then divides accValue for the average.
					case "L+":
						int listIndex = AppSession.getFavoriteList(favPage).indexOf(priceInfoStock.symbol);
						if (listIndex > -1 && listIndex < 6) {
							DealMessage message2 = (DealMessage) message;
							ChartView priceBlock = priceBlocks.get(listIndex);
							updateLastSalePrice(priceInfoStock, message2.getAccVolume() * priceInfoStock.lotSize, message2.accValue, message2.price, message2.high, message2.low, priceBlock);
							invalidateRect(priceBlock.bounds);
						}
						break;
					
					// DepthUpdate prices already arrive as text; each level's volume is scaled by
					// lotSize before display, and side must be "B" or "S" for updateTopPrice to
					// write anything.
					case "TP":
						int targetIndex = AppSession.getFavoriteList(favPage).indexOf(priceInfoStock.symbol);
						if (targetIndex > -1 && targetIndex < 6) {
							DepthUpdate message2 = (DepthUpdate) message;
							TableView topPriceBlock = tpBlocks.get(targetIndex);
							updateTopPrice(priceInfoStock, message2.side, message2.price1, message2.price2, message2.price3, message2.price4, message2.price5, message2.volume1 * priceInfoStock.lotSize, message2.volume2 * priceInfoStock.lotSize, message2.volume3 * priceInfoStock.lotSize, message2.volume4 * priceInfoStock.lotSize, message2.volume5 * priceInfoStock.lotSize, topPriceBlock);
							invalidateRect(tpBlocks.get(targetIndex).getBounds());
						}
						
						break;
				}
			} catch (Exception ex) {
				AppSession.logError("TopBBO.RecvMessage", ex);
			}
		}
	}
	
	/**
	 * The "select" button opens the group popup with favoriteNames and the current group; any
	 * other control, that is a stock button, opens the symbol search with its name and current
	 * symbol.
	 */
	private final SelectionListener clickListener = new SelectionListener() {
		@Override
		public void onSelected(ControlPanel.Control item) {
			try {
				
				if (item.name.equals("select")) {
					mainView.showPopupDialog(item.name, favoriteNames, item.text);
				} else {
					mainView.showFindStockDialog(item.name, item.text);
				}
				
			} catch (Exception ex) {
				AppSession.logError("OnClick", ex);
			}
		}
	};
	
	// Redraws only the area of the block that changed.
	private final app.chart.ChartListener blockListener = new app.chart.ChartListener() {
		@Override
		public void onViewUpdated(ChartView block) {
			invalidateRect(block.bounds);
		}
		
		// A table reports changes through this callback, which repaints just that table's bounds.
		@Override
		public void onItemClicked(TableView block) {
			invalidateRect(block.getBounds());
		}
	};
	
	@Override
	public void onTouch(View view, MotionEvent event) {
		try {
			overlayLayer.onTouch(event);
			stockLayer.onTouch(event);
			handleTouch(event);
			
		} catch (Exception ex) {
			AppSession.logError("onTouch", ex);
		}
	}
	
	private float touchDownX;
	private float touchDownY;
	
	/**
	 * Only the down and up points matter; move events are ignored, and nothing happens while
	 * mainView is not shown.
	 */
	public void handleTouch(MotionEvent event) {
		if (mainView.isShown()) {
			switch (event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:
					touchDownX = event.getX();
					touchDownY = event.getY();
					break;
				
				case MotionEvent.ACTION_UP:
					// The zero-size rectangle at the release point intersects tapRect only when
					// the point lies strictly inside it.
					if (tapRect.intersects((int) event.getX(), (int) event.getY(), (int) event.getX(), (int) event.getY())) {
						float offsetX = touchDownX - event.getX();
						float offsetY = touchDownY - event.getY();
						// Moves under 3 pixels on both axes count as taps and are dropped; for
						// example, down at x 400 and up at x 250 gives offsetX 150, which onSwipe
						// turns into the next tab.
						if (Math.abs(offsetX) >= 3 || Math.abs(offsetY) >= 3) {
							swipeHandler.handle((int) offsetX, (int) offsetY);
						}
					}
					break;
				
			}
		}
	}
	
}
