/*
 * Shows a live list of last-sale trades in tables, fed by quote and order events. In
 * extended-favorites mode there are three tables: split SET and TFEX tables shown together
 * (selection 0), and one shared table that shows only SET or only TFEX trades (selection 1 or 2),
 * chosen with ALL/SET/TFEX buttons on the menu layer. Otherwise only the shared table exists and
 * selection is fixed at 1. handleQuote and handleOrder route each message to one add method by
 * selection, and only after reset has set initialized. Each add method writes into its table as a
 * ring buffer and redraws only that table's bounds.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.message.DealMessage;
import app.message.LastSaleMessage;
import app.message.Message;

public class MarketTicker implements ChartListener {
	private final MainViewEx view;
	/**
	 * Set true by reset and false by clear. handleOrder and handleQuote drop every message while
	 * it is false, so no rows are written until reset has run.
	 */
	private boolean initialized = false;
	private final float unitSize;
	private final float height;
	private final float width;
	private TableView allTicker = null;
	private TableView setTicker = null;
	private TableView tfexTicker = null;
	// 0 = SET and TFEX tickers together, 1 = SET only, 2 = TFEX only
	private int selection = 0;
	/**
	 * This field is static, so every MarketTicker shares it. It is the wrap point for allTicker in
	 * addAllLastSale and addAllTfexLastSale, and it must match the row count allTicker was built
	 * with.
	 */
	private static int tickerRows = 21;
	private ControlPanel barLayer;
	private ControlPanel menuLayer;

	/**
	 * Resolved once when the object is created, and used as the text colour of the button for the
	 * current selection.
	 */
	private final int activeColor = AppSession.appResources.getColor(R.color.colorActiveText);
	/**
	 * Kept as a field so that one listener instance is handed to menuLayer.setListener.
	 */
	private final SelectionListener buttonHandler = this::onButtonClick;

	MarketTicker(MainViewEx view, float scale, float unitSize, float height, float width) {
		this.view = view;
		this.unitSize = unitSize;
		this.height = height;
		this.width = width;
		initView();
	}

	/**
	 * Redraws only the given area. It is used after a single table changes.
	 */
	private void invalidateRect(Rect rect) {
		view.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
	}
	private void invalidateView() {
		view.postInvalidate();
	}

	/**
	 * Runs after every selection change. It recolours the three buttons, wipes the text of the
	 * tables so the newly shown view starts empty, and sets the visible flags. setTicker and
	 * tfexTicker are cleared only inside the extended-mode branch, since they are created only in
	 * that mode.
	 */
	private void updateVisibility() {
		try {
			if (AppSession.isExtendedFavorites) {
				menuLayer.getControl("btnSET").textColor = selection == 1 ? activeColor : Color.LTGRAY;
				menuLayer.getControl("btnTFEX").textColor = selection == 2 ? activeColor : Color.LTGRAY;
				menuLayer.getControl("btnALL").textColor = selection == 0 ? activeColor : Color.LTGRAY;
				setTicker.clearAllText();
				tfexTicker.clearAllText();
			}
			allTicker.clearAllText();
			// Selections 1 and 2 both use the shared allTicker, which then holds only SET trades
			// or only TFEX trades. Selection 0 shows the two split tables.
			if (selection == 1 || selection == 2) {
				allTicker.visible = true;
				if (setTicker != null) setTicker.visible = false;
				if (tfexTicker != null) tfexTicker.visible = false;
			} else if (selection == 0) {
				allTicker.visible = false;
				if (setTicker != null) setTicker.visible = true;
				if (tfexTicker != null) tfexTicker.visible = true;
			}
			invalidateView();
		} catch(Exception e) {
			AppSession.logError("SetVisibleControl",e);
		}
	}

	/**
	 * Writes a SET trade into the 15-row setTicker that is used by the split view. A quoteId below
	 * zero marks an unknown quote, and the trade is skipped. The row after selectedRow is reused,
	 * wrapping to row 0 past row 14. The row after the new one is then blanked, so a gap separates
	 * the newest trades from the oldest.
	 */
	private void addSetLastSale(DealMessage message, QuoteBook.Quote quote) {
		try {
			if (quote.quoteId > -1) {
				int selected = setTicker.selectedRow +1;
				if (selected >= 15) selected = 0;
				GridRow row = setTicker.getRow(selected);
				// The change is measured against quote.priorClose. A trade at 10.5 with a prior
				// close of 10 shows +0.5 before formatting.
				double chg = message.price - quote.priorClose;
				row.getState("stock").label =  quote.symbol;
				row.getState("side").label =  message.side;
				// The volume shown is message.volume multiplied by quote.lotSize. For example, 3 times
				// 100 gives 300 before it is formatted into kilo counts, 8 wide.
				row.getState("volume").label =  ValueFormatter.formatKiloCount(message.volume * quote.lotSize,true,8);
				row.getState("price").label =  Double.toString(message.price);
				row.getState("flag").label =  message.kind;
				row.getState("change").label =  ValueFormatter.formatSignedWithSuffix(chg,true,"");
				// Symbol, price and change share one trend colour. Side and volume share a side
				// colour: amber for B, pink for S, and yellow for any other side.
				int color = TradeHelper.getOptionPriceTrend(message.price, quote);
				int sideColor = Color.YELLOW;
				if (message.side.equals("B")) sideColor = AppSession.ColorPalette.amberColor;
				else if (message.side.equals("S")) sideColor = AppSession.ColorPalette.pinkColor;
				row.getState("stock").color = color;
				row.getState("side").color = sideColor;
				row.getState("volume").color = sideColor;
				row.getState("price").color = color;
				// The flag is green only when the trimmed kind is "+". It is red for any other
				// value, blank included.
				if (message.kind.trim().equals("+")) row.getState("flag").color = Color.GREEN;
				else row.getState("flag").color = Color.RED;
				row.getState("change").color = color;
				// selectRow marks the row just written, and the post-increment then points
				// selected at the next row to blank. With selectedRow 14, selected becomes 15 and
				// wraps to 0, so row 0 is written and selected and row 1 is cleared. With
				// selectedRow 13, row 14 is written, selected reaches 15, and no row is cleared.
				setTicker.selectRow(selected++);
				if (selected <  15)
					setTicker.clearRow(selected);
				invalidateRect(setTicker.getBounds());
			}
		} catch(Exception e) {
			AppSession.logError("UpdateLastSaleTickerSETMain",e);
		}
	}

	/**
	 * Same steps as addSetLastSale, but it writes into the shared allTicker and wraps at
	 * tickerRows instead of 15. It is used when selection is 1.
	 */
	private void addAllLastSale(DealMessage message, QuoteBook.Quote quote) {
		try {
			if (quote.quoteId > -1) {
				int selected = allTicker.selectedRow +1;
				if (selected >= tickerRows) selected = 0;
				GridRow row = allTicker.getRow(selected);
				double chg = message.price - quote.priorClose;
				row.getState("stock").label =  quote.symbol;
				row.getState("side").label =  message.side;
				row.getState("volume").label =  ValueFormatter.formatKiloCount(message.volume * quote.lotSize,true,8);
				row.getState("price").label =  Double.toString(message.price);
				row.getState("flag").label =  message.kind;
				row.getState("change").label =  ValueFormatter.formatSignedWithSuffix(chg,true,"");
				int color = TradeHelper.getOptionPriceTrend(message.price, quote);
				int sideColor = Color.YELLOW;
				if (message.side.equals("B")) sideColor = AppSession.ColorPalette.amberColor;
				else if (message.side.equals("S")) sideColor = AppSession.ColorPalette.pinkColor;
				row.getState("stock").color = color;
				row.getState("side").color = sideColor;
				row.getState("volume").color = sideColor;
				row.getState("price").color = color;
				if (message.kind.trim().equals("+")) row.getState("flag").color = Color.GREEN;
				else row.getState("flag").color = Color.RED;
				row.getState("change").color = color;
				allTicker.selectRow(selected++);
				if (selected <  tickerRows)
					allTicker.clearRow(selected);
				invalidateRect(allTicker.getBounds());
			}
		} catch(Exception e) {
			AppSession.logError("UpdateLastSaleTickerSETMain1",e);
		}
	}

	/**
	 * The TFEX version of the ring buffer, writing into the 6-row tfexTicker. An empty orderName
	 * marks an unusable order, and the message is skipped. The change is measured against
	 * order.prevSettlePrice, and the price is formatted using order.decimals.
	 */
	private void addTfexLastSale(LastSaleMessage message, OrderBook.Order order) {
		try {
			if (!order.orderName.equals("")) {
				int selected = tfexTicker.selectedRow +1;
				if (selected >= 6) selected = 0;
				GridRow row = tfexTicker.getRow(selected);
				double chg = message.price - order.prevSettlePrice;
				row.getState("stock").label =  order.orderName;
				row.getState("side").label =  message.getSide();
				// Unlike the SET methods, the volume is formatted as an amount without any
				// lot-size multiplication, and the flag cell of the row is not set here.
				row.getState("volume").label =  ValueFormatter.formatAmount(message.volume,true);
				row.getState("price").label =  ValueFormatter.formatNumber(message.price, order.decimals);
				row.getState("change").label =  ValueFormatter.formatSignedWithSuffix(chg,true,"");
				int color = TradeHelper.getPriceTrend(message.price, order);
				int sideColor = Color.YELLOW;
				if (message.getSide().equals("B")) sideColor = AppSession.ColorPalette.amberColor;
				else if (message.getSide().equals("S")) sideColor = AppSession.ColorPalette.pinkColor;
				row.getState("stock").color = color;
				row.getState("side").color = sideColor;
				row.getState("volume").color = sideColor;
				row.getState("price").color = color;
				row.getState("change").color = color;
				// The wrap here is at 6. With selectedRow 5, the trade goes to row 0 and row 1 is
				// cleared; with selectedRow 4, it goes to row 5 and nothing is cleared.
				tfexTicker.selectRow(selected++);
				if (selected < 6) {
					tfexTicker.clearRow(selected);
				}
				invalidateRect(tfexTicker.getBounds());
			}
		} catch(Exception e) {
			AppSession.logError("UpdateLastSaleTickerTFEX",e);
		}
	}

	/**
	 * Writes TFEX trades into the shared allTicker when selection is 2. It uses the same
	 * formatting as addTfexLastSale and the same wrap at tickerRows as addAllLastSale.
	 */
	private void addAllTfexLastSale(LastSaleMessage message, OrderBook.Order order) {
		try {
			if (!order.orderName.equals("")) {
				int selected = allTicker.selectedRow +1;
				if (selected >= tickerRows) selected = 0;
				GridRow row = allTicker.getRow(selected);
				double chg = message.price - order.prevSettlePrice;
				row.getState("stock").label =  order.orderName;
				row.getState("side").label =  message.getSide();
				row.getState("volume").label =  ValueFormatter.formatAmount(message.volume,true);
				row.getState("price").label =  ValueFormatter.formatNumber(message.price, order.decimals);
				row.getState("change").label =  ValueFormatter.formatSignedWithSuffix(chg,true,"");
				int color = TradeHelper.getPriceTrend(message.price, order);
				int sideColor = Color.YELLOW;
				if (message.getSide().equals("B")) sideColor = AppSession.ColorPalette.amberColor;
				else if (message.getSide().equals("S")) sideColor = AppSession.ColorPalette.pinkColor;
				row.getState("stock").color = color;
				row.getState("side").color = sideColor;
				row.getState("volume").color = sideColor;
				row.getState("price").color = color;
				row.getState("change").color = color;
				allTicker.selectRow(selected++);
				if (selected < tickerRows) {
					allTicker.clearRow(selected);
				}
				invalidateRect(allTicker.getBounds());
			}
		} catch(Exception e) {
			AppSession.logError("UpdateLastSaleTickerTFEXMain",e);
		}
	}

	/**
	 * Builds the layers and tables and sets the starting selection. The three selection buttons,
	 * the listener and the split tables exist only in extended-favorites mode. The method ends
	 * with updateVisibility, so button colours and visible flags match the starting selection.
	 */
	private void initView() {
		try {
			barLayer = new ControlPanel(width, height);
			// The bar is drawn first in draw, so it sits beneath the tables.
			barLayer.addButton(7, "@1bar", "", 0, 0, 45, 1.6f * unitSize, AppSession.appResources.getColor(R.color.dark_background) , 0, 0);
			menuLayer = new ControlPanel(width, height);
			Bitmap image = BitmapFactory.decodeResource(AppSession.appResources, AppSession.getMenuIconActive(AppSession.orderFilterQty));
			menuLayer.addIconButton(9,"img", image,"", 1, unitSize * 0.3f, 3, unitSize, 0,0, true);
			menuLayer.getControl("img").fillColor = 0;
			menuLayer.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty), 5,unitSize * 0.3f, 5, unitSize, 0, Color.LTGRAY, 0);
			if (AppSession.isExtendedFavorites) {
				menuLayer.addAlignedButton(7, "btnALL", "ALL", 22, unitSize * 0.3f, 5, unitSize, Paint.Align.LEFT);
				menuLayer.addAlignedButton(7, "@sep1", "|", 28, unitSize * 0.3f, 1, unitSize, Paint.Align.CENTER);
				menuLayer.addAlignedButton(7, "btnSET", "SET", 29, unitSize * 0.3f, 6, unitSize, Paint.Align.CENTER);
				menuLayer.addAlignedButton(7, "@sep2", "|", 36, unitSize * 0.3f, 1, unitSize, Paint.Align.CENTER);
				menuLayer.addAlignedButton(7, "btnTFEX", "TFEX", 38, unitSize * 0.3f, 5, unitSize,Paint.Align. RIGHT);
				// setListener is called only in this branch, which ties button clicks to
				// onButtonClick in extended mode.
				menuLayer.setListener(buttonHandler);
				menuLayer.getControl("@sep1").textColor = Color.LTGRAY;
				menuLayer.getControl("@sep2").textColor = Color.LTGRAY;

				// allTicker starts hidden here because selection 0 shows the split tables. Its six
				// column widths add up to 100, as they do in the other tables.
				allTicker = new TableView("intzaTicker", 0, 1.8f + 0, 45, unitSize, width, height - 1, tickerRows, tickerRows,true,false);
				allTicker.addColumnAligned("stock", "Symbol", 29, -1, Paint.Align.LEFT, Paint.Align.LEFT);
				allTicker.addColumnAligned("side", "B/S", 12, 0, Paint.Align.CENTER, Paint.Align.CENTER);
				allTicker.addColumnAligned("volume", "Volume", 18, -1, Paint.Align.RIGHT, Paint.Align.RIGHT);
				allTicker.addColumnAligned("price", "Price", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				allTicker.addColumnAligned("flag", "", 6, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				allTicker.addColumnAligned("change", "Chg", 15, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				allTicker.footerLineColor = Color.GRAY;
				allTicker.reload();
				allTicker.visible = false;
				// setTicker has 15 rows, which matches the wrap value in addSetLastSale. It uses
				// the full height where the other tables use height - 1.
				setTicker = new TableView("intzaTickerSET", 0, 1.8f + 0, 45, unitSize, width, height, 15, 15, true,false);
				setTicker.addColumnAligned("stock", "Symbol", 29, -1, Paint.Align.LEFT, Paint.Align.LEFT);
				setTicker.addColumnAligned("side", "B/S", 12, 0, Paint.Align.CENTER, Paint.Align.CENTER);
				setTicker.addColumnAligned("volume", "Volume", 18, -1, Paint.Align.RIGHT, Paint.Align.RIGHT);
				setTicker.addColumnAligned("price", "Price", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				setTicker.addColumnAligned("flag", "", 6, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				setTicker.addColumnAligned("change", "Chg", 15, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				setTicker.footerLineColor = Color.GRAY;
				setTicker.reload();
				// tfexTicker has 6 rows, which matches the wrap value in addTfexLastSale. It is
				// drawn together with setTicker when selection is 0.
				tfexTicker = new TableView("intzaTickerTFEX", 0, 17.9f, 45, unitSize,width, height - 1, 6, 6, false,false);
				tfexTicker.addColumnAligned("stock", "Symbol", 29, 0, Paint.Align.LEFT, Paint.Align.LEFT);
				tfexTicker.addColumnAligned("side", "B/S", 12, 0, Paint.Align.CENTER, Paint.Align.CENTER);
				tfexTicker.addColumnAligned("volume", "Volume", 18, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				tfexTicker.addColumnAligned("price", "Price", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				tfexTicker.addColumnAligned("flag", "", 6, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				tfexTicker.addColumnAligned("change", "Chg", 15, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				tfexTicker.reload();
				selection = 0;
			} else {
				// tickerRows is set back to 21 and rows are 1.15 units tall. With selection 1,
				// only SET trades from handleQuote appear, because handleOrder acts only on
				// selections 0 and 2.
				tickerRows = 21;
				allTicker = new TableView("intzaTicker", 0, 1.8f + 0, 45, 1.15f * unitSize, width, height - 1, tickerRows, tickerRows, true,false);
				allTicker.addColumnAligned("stock", "Symbol", 29, 0, Paint.Align.LEFT, Paint.Align.LEFT);
				allTicker.addColumnAligned("side", "B/S", 12, 0, Paint.Align.CENTER, Paint.Align.CENTER);
				allTicker.addColumnAligned("volume", "Volume", 18, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				allTicker.addColumnAligned("price", "Price", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				allTicker.addColumnAligned("flag", "", 6, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				allTicker.addColumnAligned("change", "Chg", 15, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
				allTicker.reload();
				selection = 1;
			}
			updateVisibility();
		} catch(Exception e) {
			AppSession.logError("InitView",e);
		}
	}

	/**
	 * Acts only on visible controls. Any visible control, including the menu icon and the
	 * separators, ends in updateVisibility, which wipes the tables even when the selection stays
	 * the same.
	 */
	private void onButtonClick(ControlPanel.Control control) {
		try {
			if (control.visible) {
				if (AppSession.isExtendedFavorites) {
					AppSession.logDebug("control = " + control.name);
					switch (control.name) {
						case "btnSET":
							selection = 1;
							// Each choice is written to the internal access log under
							// Tck_Selection.
							AppSession.saveInternalFunctionAccessLog("Tck_Selection", "SET");
							break;
						case "btnTFEX":
							selection = 2;
							AppSession.saveInternalFunctionAccessLog("Tck_Selection", "TFEX");
							break;
						case "btnALL":
							selection = 0;
							AppSession.saveInternalFunctionAccessLog("Tck_Selection", "ALL");
							break;
					}
				}
				updateVisibility();
			}
		} catch(Exception e) {
			AppSession.logError("OnButtonClick",e);
		}
	}

	@Override
	public void onMessage(String what, int id, String message) {

	}

	@Override
	public void reset() {
		try {
			// Setting initialized here is what lets trades through, so reset must run before any
			// rows can appear.
			AppSession.saveFunctionAccess("Ticker");
			initialized = true;
		} catch(Exception e) {AppSession.logError("OnInit",e);}
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		try {
			// The bar is drawn as the background and the menu as the top layer. Which tables are
			// drawn depends on selection, not on their visible flags.
			barLayer.draw(canvas, paint);
			if (AppSession.isExtendedFavorites) {
				if (selection == 0) {
					setTicker.draw(canvas, paint);
					tfexTicker.draw(canvas, paint);
				} else allTicker.draw(canvas, paint);
			} else {
				allTicker.draw(canvas, paint);
			}
			menuLayer.draw(canvas, paint);
		}  catch (Exception e) {
			AppSession.logError("onDraw",e);
		}
	}

	@Override
	public void clear() {
		try {
			// Clearing initialized makes handleOrder and handleQuote ignore later messages. The
			// split tables are destroyed only in extended mode, which matches where they were
			// created.
			initialized = false;
			allTicker.destroy();
			if (AppSession.isExtendedFavorites) {
				setTicker.destroy();
				tfexTicker.destroy();
			}
			if (menuLayer != null) {
				menuLayer.dispose();
				menuLayer = null;
			}
			if (barLayer != null) {
				barLayer.dispose();
				barLayer= null;
			}
		} catch(Exception e) {AppSession.logError("OnExit",e);}
	}

	@Override
	public void handleOrder(Message message, OrderBook.Order order) {
		// Only LS messages are handled, cast to LastSaleMessage. Selection 0 sends them to
		// tfexTicker and 2 sends them to allTicker; selection 1 drops them, because the shared
		// table then shows SET trades.
		if (!initialized) return;
		if (message.getCode().equals("LS")) {
			LastSaleMessage LS = (LastSaleMessage) message;
			if (selection == 0) {
				addTfexLastSale(LS,order);
			} else if (selection == 2) {
				addAllTfexLastSale(LS,order);
			}
		}
	}

	@Override
	public void handleQuote(Message message, QuoteBook.Quote quote) {
		if (!initialized) return;
		// Only L+ messages are handled, cast to DealMessage. Selection 0 fills setTicker and 1
		// fills allTicker; selection 2 drops them, because the shared table then shows TFEX
		// trades.
		if (message.getCode().equals("L+")) {
			DealMessage LS = (DealMessage) message;
			if (selection == 0) {
				addSetLastSale(LS,quote);
			} else if (selection == 1) {
				addAllLastSale(LS,quote);
			}
		}
	}

	@Override
	public void onTouch(View sender, MotionEvent e) {
		try {
			// Touches go only to the menu layer; the tables receive none.
			menuLayer.onTouch(e);
		}  catch (Exception ex) {
			AppSession.logError("OnTouch",ex);
		}
	}
}
