/*
 * Drives an auto-trade screen on which the user picks a symbol, an algorithm type and a side,
 * fills in trigger conditions, and then submits conditional orders or cancels them. Taps reach
 * buttonListener, which either reconfigures the panels through setActiveControl or opens a dialog
 * on mainView; the dialog's answer comes back through onMessage, keyed by the control name.
 * OrderLoader, QuoteLoader and OrderSender run the server calls as background work. OrderSender
 * validates the form in a "V" pass and stores pendingRequest, then sends it in an "S" pass once
 * the confirmation reply arrives. reset must run before live price messages are applied, and clear
 * releases the panels for good.
 */
package sti.i2trade.android.viewEx;

import app.chart.ChartListener;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.trade.command.AutoTradeCancelCommand;
import app.trade.command.AutoTradeT1Command;
import app.trade.command.AutoTradeT2Command;
import app.trade.command.CommandPadder;
import app.trade.command.OrderDetail;
import app.trade.command.StatusConverter;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Screen controller driven by the host: reset re-initialises it, draw paints every panel, and
 * onTouch feeds every panel. onMessage receives dialog results, while handleQuote and handleOrder
 * apply streamed prices for the symbol in stockCode.
 */
public class AutoTradeView implements app.auth.ChartListener
{
	/**
	 * Host view. Every redraw request, dialog, popup and page switch goes through it, so
	 * background threads never touch the canvas directly.
	 */
	private final MainViewEx mainView;
	/**
	 * Layout units. Horizontal positions are given in percent and multiplied by width (width * 100
	 * is the full row), and vertical positions are given in rows and multiplied by scale. Note
	 * that the constructor takes height before width.
	 */
	private final float scale, width, height;

	/**
	 * Gate for handleQuote and handleOrder. reset holds it false while it rebuilds state, and
	 * clear leaves it false, so streamed messages never hit panels that are being rebuilt or have
	 * been released.
	 */
	private boolean active = false;
	/**
	 * Header line that shows the symbol name, last price, change, percent change and average
	 * price.
	 */
	private ChartView priceLine = null;
	/**
	 * One-row top-of-book table: best bid volume and price, then best offer price and volume.
	 */
	private TableView tradeBook = null;

	/**
	 * Holds the symbol search button and the two splash labels, "Loading..." for the order list
	 * and "Sending..." for order submission.
	 */
	private ControlPanel stockView = null;
	private ControlPanel barView = null;

	/**
	 * Type buttons 1-4 and MM, side buttons, the position combo, and the buy-limit and on-hand
	 * labels.
	 */
	private ControlPanel buttonView = null;
	private ControlPanel sendView = null;
	private ControlPanel conditionView = null;
	private ControlPanel advancedView = null;
	private ControlPanel historyView = null;

	/**
	 * Order list. redrawOrderBox recreates it on each type change, because the MM type uses a
	 * taller grid placed higher on the screen.
	 */
	private TableView orderGrid = null;
	/**
	 * Detail strip filled from the hidden columns of the selected row. It is created once and then
	 * reused.
	 */
	private ChartView orderDetailView = null;

	/**
	 * Snapshot parsed by QuoteLoader. It is replaced with a new DataSet on every load.
	 */
	private DataSet quoteData = null;
	/**
	 * Current algorithm code and side letter. btnBuy gives B (entry accounts) or L, btnSell gives
	 * S, btnShort gives H and btnCover gives C. setActiveControl normalises the pair before
	 * storing it.
	 */
	private String typeId = "ALG1", side = "";
	/**
	 * Whether the detail strip is open. showMoreInfo sets it, and redrawOrderBox resets it to
	 * false.
	 */
	private boolean moreInfoShown = false;
	/**
	 * Popup item lists. t1Conditions and the three ALG2 lists are replaced by setActiveControl
	 * according to type and side, while statusOptions and expireOptions are fixed in the
	 * constructor.
	 */
	private List<String> statusOptions, expireOptions, takeProfitConditions, trailConditions, cutLossConditions, t1Conditions = null;

	/**
	 * Decoded in initView and recycled in clear. The checkbox images are swapped on the ALG2
	 * checkboxes to mirror their selected flag.
	 */
	private Bitmap switchOnBitmap = null, switchOffBitmap = null, checkedBitmap = null, uncheckedBitmap = null, searchBitmap = null, refreshBitmap = null;
	/**
	 * Mirrors the cbHistory text. OrderLoader asks for history rows when it equals "history"
	 * ignoring case, and otherwise asks for active rows.
	 */
	private String historyMode = "Active";
	/**
	 * Original bounds of Sell, Short and Cover, captured before any relayout. The ALG2 layout
	 * moves Sell and Cover into other slots, and the simple types put them back from these values.
	 */
	private Rect sellRect, shortRect, coverRect;

	AutoTradeView(MainViewEx mainView, float size, float scale, float height, float width)
	{
		this.mainView = mainView;
		this.scale = scale;
		this.height = height;
		this.width = width;

		// OrderSender turns these labels back into day counts by substring ("end" becomes 1, "30"
		// becomes 30, and so on), so editing a label also changes the value that gets sent.
		expireOptions = new ArrayList<>();
		expireOptions.add("End Day");
		expireOptions.add("30 Days");
		expireOptions.add("60 Days");
		expireOptions.add("90 Days");
		expireOptions.add("180 Days");

		// Names shown in the status filter. OrderLoader converts the chosen one with
		// StatusConverter.nameToCode before querying the server.
		statusOptions = new ArrayList<>();
		statusOptions.add("ALL");
		statusOptions.add("Wait");
		statusOptions.add("Pending");
		statusOptions.add("Fail");
		statusOptions.add("Sent");
		statusOptions.add("Success");
		statusOptions.add("Canceled");
		statusOptions.add("Delete");
		statusOptions.add("Expire");

		// The ALG2 lists start empty. setActiveControl fills them once a side is known.
		takeProfitConditions = new ArrayList<>();
		trailConditions = new ArrayList<>();
		cutLossConditions = new ArrayList<>();

		// Builds every panel using the default typeId "ALG1" and historyMode "Active". This is the
		// only place the panels are created.
		initView();
	}

	/**
	 * One listener shared by all six control panels, dispatching on control.name, so names must be
	 * unique across panels. Hidden controls are ignored. Names not handled by the outer switch are
	 * dispatched by typeId, so a condition control reacts only while its own type is active.
	 */
	private final SelectionListener buttonListener = new SelectionListener()
	{
		@Override
		public void onSelected(ControlPanel.Control control)
		{
			try
			{
				if (control.visible)
				{
					switch (control.name)
					{
						case "stock":
						{
							// Marks the next messageType 1 reply in onMessage as a chosen symbol,
							// which then goes to setNewStockInfo.
							symbolPending = true;
							mainView.showFindStockDialog(control.name, control.text);

							break;
						}
						case "btnType1":
						{
							// setActiveControl runs first so that redrawOrderBox sees the new
							// typeId when it sizes the grid. The order list is then reloaded for
							// that type.
							setActiveControl("ALG1", "");
							redrawOrderBox();
							reloadOrders();
							invalidate();

							break;
						}
						case "btnType2":
						{
							// For entry accounts, a credit-balance account starts ALG2 with no
							// side and any other account starts on "S". setActiveControl applies
							// its own side rules to whatever is passed in here.
							if (AppSession.isEntryAccount)
								if (AppSession.isCreditBalanceAccount())
									setActiveControl("ALG2", "");
								else
									setActiveControl("ALG2", "S");
							else
								setActiveControl("ALG2", "");

							redrawOrderBox();
							reloadOrders();
							invalidate();

							break;
						}
						case "btnType3":
						{
							// Type 3 keeps the current side unless setActiveControl rejects it for
							// the account. For type 4, setActiveControl may fall back to ALG1 when
							// the feature flag is missing.
							setActiveControl("ALGTS", side);
							redrawOrderBox();
							reloadOrders();
							invalidate();

							break;
						}
						case "btnType4":
						{
							setActiveControl("ALGSF", side);
							redrawOrderBox();
							reloadOrders();
							invalidate();

							break;
						}
						case "btnTypeMM":
						{
							setActiveControl("ALGMM", "");
							redrawOrderBox();
							reloadOrders();
							invalidate();

							break;
						}
						case "btnBuy":
						{
							// setActiveControl finishes by calling clearAutoTrade, so picking a
							// side also empties the condition fields for the current type.
							if (AppSession.isEntryAccount)
								setActiveControl(typeId, "B");
							else
								setActiveControl(typeId, "L");

							// The on-hand figure depends on side: H reads the "B" position row and
							// C reads the "S" row, so it is recomputed after each side change.
							setOnHand();
							invalidate();

							break;
						}
						case "btnSell":
						{
							setActiveControl(typeId, "S");
							setOnHand();
							invalidate();

							break;
						}
						case "btnShort":
						{
							setActiveControl(typeId, "H");
							setOnHand();
							invalidate();

							break;
						}
						case "btnCover":
						{
							setActiveControl(typeId, "C");
							setOnHand();
							invalidate();

							break;
						}
						case "btnSend":
						{
							// Runs the validation pass. It builds pendingRequest and shows a
							// confirmation, and the actual send happens only after onMessage gets
							// an OK reply.
							new BackgroundTask().execute(new OrderSender("V"), "");
							break;
						}
						case "pin":
						{
							// The entered pin returns as controlId "pin" in onMessage, which
							// stores it in AppSession and shows a mask.
							mainView.showInputBoxAsync(control.name, "Input Pincode", control.text);
							break;
						}
						case "btnReload":
						{
							showMoreInfo(false);
							reloadOrders();
							break;
						}
						case "btnCancel":
						{
							// Cancel acts on the selected row. It reads the hidden ref_no_link and
							// stock_tmp cells, because the visible ref_no and stock cells are
							// blank on rows that repeat the previous reference number.
							if (orderGrid.selectedRow > -1)
							{
								final String state = StatusConverter.nameToCode(orderGrid.getRow(orderGrid.selectedRow).getState("status").label.trim());

								// Only rows whose status name converts to W, P or PM can be
								// cancelled. Any other status makes the tap do nothing.
								if (state.equals("W") || state.equals("P") || state.equals("PM"))
								{
									final AutoTradeCancelCommand.CancelItem itemCancel = new AutoTradeCancelCommand.CancelItem(
											ValueFormatter.toLong(orderGrid.getRow(orderGrid.selectedRow).getState("ref_no_link").label),
											orderGrid.getRow(orderGrid.selectedRow).getState("stock_tmp").label
									);

									final AutoTradeCancelCommand requestCancel = new AutoTradeCancelCommand();
									requestCancel.account = AppSession.loginUserId;
									requestCancel.market = typeId;
									requestCancel.items.add(itemCancel);

									// The cancel command is only built and stored here. It is sent
									// by OrderSender "S" after the confirmation dialog returns OK,
									// and the send path uses the same pendingRequest field, so
									// whichever request was stored last is the one that gets sent.
									pendingRequest = new CommandPadder();
									pendingRequest.formatWith("AX", requestCancel);

									mainView.showConfirmDialogAsync("Cancel Auto Trade Ref# " + itemCancel.itemId + "?");
								}
							}
							break;
						}
						case "moreinfo":
						{
							// Toggles the detail strip. Opening it copies the selected row's
							// hidden cells into the strip.
							showMoreInfo(!moreInfoShown);
							break;
						}
						case "btnClear":
						{
							clearAutoTrade();
							break;
						}
						case "cbHistory":
						{
							// The choice comes back through onMessage, which updates cbHistory and
							// reloads the order list with the new mode.
							final List<String> items = new ArrayList<>();
							items.add("Active");
							items.add("History");

							mainView.showPopupDialog(control.name, items, control.text);
							break;
						}
						case "cbExpire":
						{
							mainView.showPopupDialog(control.name, expireOptions, control.text);
							break;
						}
						case "cbStatus":
						{
							mainView.showPopupDialog(control.name, statusOptions, control.text);
							break;
						}
						case "cbPosition":
						{
							// ALG2 offers only Close. OrderSender maps Open to O and Close to C
							// for non-entry accounts, and rejects any other text.
							final List<String> items = new ArrayList<>();
							if (!typeId.equals("ALG2"))
								items.add("Open");

							items.add("Close");

							mainView.showPopupDialog(control.name, items, control.text);
							break;
						}
						default:
						{
							// Controls that belong to one type's panel are handled only while that
							// type is active.
							switch (typeId)
							{
								case "ALG1":
								case "ALGSF":
								case "ALGTS":
								{
									switch (control.name)
									{
										case "cbT1Cond":
										{
											mainView.showPopupDialog(control.name, t1Conditions, control.text);
											break;
										}
										case "tbVolumeT1":
										{
											// The current text goes in without commas. The last
											// argument marks the account kind as E (entry) or T
											// for the volume dialog.
											mainView.showInputVolumeAsync(control.name, "Volume", control.text.replace(",", ""), AppSession.isEntryAccount ? "E" : "T");
											break;
										}
										case "tbPriceT1":
										{
											// Under ALGSF the price box is greyed out and not
											// editable.
											if (!typeId.equals("ALGSF"))
												mainView.showInputPriceAsync(control.name, "Input Price", stockView.getControl("stock").text.trim(), control.text.replace(",", ""));

											break;
										}
										case "tbT1CondValue":
										{
											// The prompt uses the label's current text, which
											// onMessage switches between "Value" and "Periods"
											// depending on the chosen condition.
											mainView.showSingleLineInputAsync(control.name, "Input "
													+ conditionView.getControl("@lbT1CondValue").text, control.text.replace(",", ""));
											break;
										}
										case "slippage1":
										{
											mainView.showSingleLineInputAsync(control.name, "Input Slippage(%).", control.text);
											break;
										}
										case "stoptime":
										{
											// OrderSender strips the colon from the chosen time,
											// so "16:20" is sent as "1620".
											final List<String> items = new ArrayList<>();
											items.add("12:20");
											items.add("12:25");
											items.add("16:20");
											items.add("16:25");

											// Non-entry accounts get two later stop times.
											if (!AppSession.isEntryAccount)
											{
												items.add("22:20");
												items.add("22:25");
											}
											mainView.showPopupDialog(control.name, items, control.text);
											break;
										}
										case "cbT1CondValue":
										{
											// The period list depends on the chosen condition
											// text. getValueItems returns an empty list when that
											// text names no period-based condition.
											mainView.showPopupDialog(control.name, getValueItems(conditionView.getControl("cbT1Cond").text), control.text);
											break;
										}
										case "chbPriceMPT1":
										{
											// The MP checkbox and a typed price exclude each
											// other: ticking MP clears the price here, and typing
											// a price in onMessage unticks MP.
											if (!typeId.equals("ALGSF"))
											{
												control.selected = !control.selected;
												invalidateRect(conditionView.getBounds(control.name));

												conditionView.getControl("tbPriceT1").text = "";
												invalidateRect(conditionView.getBounds("tbPriceT1"));
											}
											break;
										}
									}

									break;
								}
								case "ALG2":
								{
									switch (control.name)
									{
										case "chbTakeProfit":
										case "chbTrailingStop":
										case "chbCutLoss":
										{
											// The image always follows the selected flag, and
											// OrderSender reads the flag to decide which legs to
											// build.
											control.selected = !control.selected;
											control.setImage(control.selected ? checkedBitmap : uncheckedBitmap);

											invalidateRect(advancedView.getBounds(control.name));
											break;
										}
										case "cbT2CondTakeProfit":
										{
											mainView.showPopupDialog(control.name, takeProfitConditions, control.text);
											break;
										}
										case "cbT2CondTrailStop":
										{
											mainView.showPopupDialog(control.name, trailConditions, control.text);
											break;
										}
										case "cbT2CondCutLoss":
										{
											mainView.showPopupDialog(control.name, cutLossConditions, control.text);
											break;
										}
										case "valueLastT2":
										case "valueT2CutLoss_1":
										{
											mainView.showSingleLineInputAsync(control.name, "Input Value", control.text);
											break;
										}
										case "tbT2TakeProfitPrice":
										{
											mainView.showInputPriceAsync(control.name, "Input Price", stockView.getControl("stock").text.trim(), control.text.replace(",", ""));
											break;
										}
										case "valueT2CutLoss":
										{
											// "llv" selects the 1-200 period list whatever
											// cut-loss condition is chosen. The free-value box
											// valueT2CutLoss_1 covers the plain "Last" conditions.
											mainView.showPopupDialog(control.name, getValueItems("llv"), control.text);
											break;
										}
										case "valueT2TrailStop":
										{
											// The trailing-stop period list follows the
											// trailing-stop condition text.
											mainView.showPopupDialog(control.name, getValueItems(advancedView.getControl("cbT2CondTrailStop").text), control.text);
											break;
										}
										case "volumeLastT2":
										{
											mainView.showInputVolumeAsync(control.name, "Input Iceberg Volume", control.text.replace(",", ""), AppSession.isEntryAccount ? "E" : "T");
											break;
										}
										case "tbSlippage2":
										{
											mainView.showSingleLineInputAsync(control.name, "Input Slippage(%).", control.text);
											break;
										}
										case "chkGroupcancel":
										{
											// A selected box sends "Y" as the group-cancel flag on
											// every ALG2 leg, and an unselected box sends "N".
											control.selected = !control.selected;

											if (control.selected)
												advancedView.getControl("chkGroupcancel").setImage(checkedBitmap);
											else
												advancedView.getControl("chkGroupcancel").setImage(uncheckedBitmap);

											invalidateRect(advancedView.getBounds(control.name));
										}
									}
									break;
								}
								case "ALGMM":
								{
									// The MM type has no order form. Its panel only lets the user
									// enter the pin.
									if (control.name.equals("pinMM"))
										mainView.showInputBoxAsync(control.name, "Input Pincode", control.text);

									break;
								}
							}
							break;
						}
					}
				}
			}
			catch (Exception er)
			{
				// A failing tap is logged and otherwise ignored.
				AppSession.logError("OnButtonClick", er);
			}
		}
	};

	private void postAlert(final String msg)
	{
		// Queues the dialog on the calling thread's Looper, so the caller finishes before the
		// alert appears. Because the dialog is modal with a single Ok button, dismissing it runs
		// onWarningOk, which re-enables Send.
		new Handler().post(() -> showAlertDialog(msg));
	}

	private void startRegisterAsync()
	{
		// The account lookup is a network call, so it runs on its own thread. RegisterAsync posts
		// a redraw when it finishes.
		new Thread(this::RegisterAsync).start();
	}

	/**
	 * Command waiting for confirmation. It is filled by the cancel button or by OrderSender's "V"
	 * pass, and rendered and sent by the "S" pass.
	 */
	private CommandPadder pendingRequest = null;
	/**
	 * When the grid scrolls, only its own area is redrawn.
	 */
	private final GridRowListener gridTouchListener = this::invalidateGrid;

	/**
	 * When a row is tapped, onOrderMouseUp selects it and loads its symbol.
	 */
	private final ClickListener gridMouseListener = (s, i, o) -> onOrderMouseUp(s, i, o);

	/**
	 * Redraws only the area of the chart or table that reports a change.
	 */
	private final ChartListener priceListener = new ChartListener()
	{
		@Override
		public void onViewUpdated(ChartView item)
		{
			invalidateRect(item.bounds);
		}

		@Override
		public void onItemClicked(TableView item)
		{
			invalidateRect(item.getBounds());
		}
	};

	/**
	 * Buffer for the order list. It is created on first load, cleared before each parse, and
	 * cleared again once the rows have been copied into the grid.
	 */
	private DataSet orderData = null;
	private final OrderLoader orderLoader = new OrderLoader();
	/**
	 * Reference number of the previous row written. Consecutive records with the same ref_no show
	 * ref, side, symbol and volume only on the first of them.
	 */
	private long lastRefNo = -1;
	/**
	 * Resolved symbol that live messages are matched against. It holds the store's form of the
	 * name, which may differ from what the user typed.
	 */
	private String stockCode = "";
	/**
	 * stockIsTfex is true when the symbol resolved through stockStore and false when it resolved
	 * through derivStore. QuoteLoader uses it to choose the API and record names.
	 */
	private boolean stockIsTfex = false, symbolPending = false;
	/**
	 * Reused for every symbol load, because BackgroundTask takes the work object as an argument.
	 */
	private final QuoteLoader quoteLoader = new QuoteLoader();

	/**
	 * Set for the whole of reloadCredit so that startReloadCredit does not start a second thread
	 * while one is marked as running.
	 */
	private boolean creditReloading = false;

	/**
	 * Entry accounts parse CUSTOMER_CREDIT and STOCK_POSITION into stockPositionData, and other
	 * accounts parse ITDSD_* records into tfexPositionData. setOnHand reads whichever one applies.
	 */
	private DataSet stockPositionData = null, tfexPositionData = null;
	/**
	 * Credit type from the first CUSTOMER_CREDIT row. It selects the limit label shown.
	 */
	private int creditType = 0;
	/**
	 * Both are set from buy_credit_limit when that column exists, and otherwise keep their
	 * previous values.
	 */
	private double buyLimit = 0, totalLimit = 0;

	private void updateLastPrice(double last, long totalVolume, double amount, QuoteBook.Quote quote)
	{
		try
		{
			if (quote != null)
			{
				double changed = 0, averagePrice = 0, percentageChange = 0;
				int color = AppSession.ColorPalette.yellowColor;

				//
				// Last
				//
				if (last == 0)
				{
					// A zero last shows the prior close, leaving change at 0 and the colour
					// yellow. If the prior close is not positive, the change also stays 0.
					last = quote.priorClose;
				}
				else if (quote.priorClose > 0)
				{
					changed = last - quote.priorClose;
					// Example: last 52 against a prior close of 50 gives a change of +2 and a
					// percent change of 4.
					percentageChange = ((last - quote.priorClose) / quote.priorClose) * 100;
					color = TradeHelper.getOptionPriceTrend(last, quote);
				}
				//
				// Average
				//
				if (totalVolume > 0)
					averagePrice = amount / totalVolume;

				// The average is amount divided by total volume, or 0 when there is no volume. For
				// example, 1,000,000 over 20,000 gives 50.00. handleQuote passes the volume
				// already multiplied by the lot size.
				priceLine.getItem("avg").setText(ValueFormatter.formatNumber(averagePrice, 2, ""));
				priceLine.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(averagePrice, 2, ""), quote);
				priceLine.getItem("last").setText(ValueFormatter.formatNumber(last));
				priceLine.getItem("last").color = color;
				priceLine.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(changed, true, ""));
				priceLine.getItem("chg").color = color;
				priceLine.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(percentageChange, true, "%"));
				priceLine.getItem("pchg").color = color;
				// Unlike updateLastPriceTfex, this version redraws its own area.
				invalidateRect(priceLine.bounds);
			}
		}
		catch (Exception e)
		{
			AppSession.logError("UpdateLastPrice", e);
		}
	}

	/**
	 * The derivative version of updateLastPrice. The reference price is order.prevSettlePrice, and a zero
	 * last falls back to it. For example, 105 against 100 gives +5 and +5%. Unlike the stock
	 * version, it does not request a redraw itself.
	 */
	private void updateLastPriceTfex(double iAmount, long iValueG, double valueE, OrderBook.Order order)
	{
		try
		{
			if (order != null)
			{
				double changed = 0, averagePrice = 0, percentageChange = 0;

				if (iAmount == 0)
					iAmount = order.prevSettlePrice;

				// Both values must be positive before a change is computed, so a missing settle
				// price leaves the change at 0.
				if(order.prevSettlePrice > 0 && iAmount > 0)
				{
					changed = iAmount - order.prevSettlePrice;
					percentageChange = ((iAmount - order.prevSettlePrice) / order.prevSettlePrice) * 100;
				}

				// The average is turnover value over turnover quantity, or 0 when the quantity is
				// zero.
				if (iValueG > 0)
					averagePrice = valueE / (double) iValueG;

				// The trend colour is taken from the (possibly substituted) price and applied to
				// last, change and percent change alike.
				final int color = TradeHelper.getPriceTrend(iAmount, order);

				priceLine.getItem("avg").setText(ValueFormatter.formatNumber(averagePrice, 2, ""));
				priceLine.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(averagePrice, 2, ""), order);

				priceLine.getItem("last").setText(ValueFormatter.formatNumber(iAmount));
				priceLine.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(changed, true, ""));
				priceLine.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(percentageChange, true, "%"));

				priceLine.getItem("last").color = color;
				priceLine.getItem("chg").color = color;
				priceLine.getItem("pchg").color = color;
			}
		}
		catch (Exception e)
		{
			AppSession.logError("UpdateLastPriceTfex", e);
		}
	}

	/**
	 * Writes one side of the equity top-of-book. The bid side is "B" and the offer side is "S",
	 * and any other side code changes nothing. Colour follows the price trend against the quote.
	 */
	private void updateTopPrice(String side, String price, long volume, QuoteBook.Quote quote)
	{
		try
		{
			AppSession.logDebug("UpdateTopPrice");

			if (side.equals("B"))
			{
				final int color = TradeHelper.getOptionTrendFromText(price, quote);

				tradeBook.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
				// resolveCode builds the price label from both price and volume.
				tradeBook.getCell(0, "bid").label = ValueFormatter.resolveCode(price, volume);
				tradeBook.getCell(0, "bidvol").color = color;
				tradeBook.getCell(0, "bid").color = color;
			}
			else if (side.equals("S"))
			{
				final int color = TradeHelper.getOptionTrendFromText(price, quote);
				tradeBook.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
				tradeBook.getCell(0, "offer").label = ValueFormatter.resolveCode(price, volume);
				tradeBook.getCell(0, "offvol").color = color;
				tradeBook.getCell(0, "offer").color = color;
			}
		}
		catch (Exception e)
		{
			AppSession.logError("UpdateTopPrice", e);
		}
	}

	/**
	 * Derivative top-of-book. Here the offer side arrives as "A", a volume of -1 leaves the side
	 * untouched, and prices are formatted with the series' decimal count.
	 */
	private void updateTopPriceTfex(String side, String price, long volume, OrderBook.Order order)
	{
		try
		{
			AppSession.logDebug("UpdateTopPriceTFEX");

			if (side.equals("B"))
			{
				final int color = TradeHelper.getPriceTrendFromText(price, order);

				if (volume != -1)
				{
					tradeBook.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
					// An empty level, as judged by isEmptyVolume, shows "0.00" instead of the
					// price.
					if (TradeHelper.isEmptyVolume(volume, price))
						tradeBook.getCell(0, "bid").label = "0.00";
					else
						tradeBook.getCell(0, "bid").label = ValueFormatter.formatNumber(price, order.decimals);

					tradeBook.getCell(0, "bidvol").color = color;
					tradeBook.getCell(0, "bid").color = color;
				}
			}
			else if (side.equals("A"))
			{
				if (volume != -1)
				{
					final int color = TradeHelper.getPriceTrendFromText(price, order);

					tradeBook.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
					if (TradeHelper.isEmptyVolume(volume, price))
						tradeBook.getCell(0, "offer").label = "0.00";
					else	
						tradeBook.getCell(0, "offer").label = ValueFormatter.formatNumber(price, order.decimals);
					
					tradeBook.getCell(0, "offvol").color = color;
					tradeBook.getCell(0, "offer").color = color;
				}
			}
		}
		catch (Exception e)
		{
			AppSession.logError("UpdateTopPriceTFEX", e);
		}
	}

	/**
	 * Builds all panels at fixed positions. Several pairs share one slot and are switched by
	 * visibility or by setLeft: the value box and period combo, volume and slippage, timing and
	 * condition, and the two cut-loss value inputs.
	 */
	private void initView()
	{
		String stateCode = "";
		try
		{
			// The header spans 38 percent of the width, starting 2.2 rows down.
			priceLine = new ChartView("intzaPrice", scale, width, height, 0, 2.2F, 38, 4.2F);
			priceLine.addLabel("stockname", "", 0.5F, 2f, 1, 20, 0xFFCCCCCC, -10.0f, false, Paint.Align.LEFT);
			priceLine.addLabel("last", "", 15, 3.2F, 1, 9, AppSession.ColorPalette.yellowColor, 9, false, Paint.Align.RIGHT);
			priceLine.addLabel("chg", "", 25.5f, 2.6000001F, 1, 7, AppSession.ColorPalette.yellowColor, -1, false, Paint.Align.LEFT);
			priceLine.addLabel("pchg", "", 25.5f, 3.2f, 1, 7, AppSession.ColorPalette.yellowColor, -1, false, Paint.Align.LEFT);
			priceLine.addLabel("@avg", "Avg", 31, 2.3F, 1, 7, 0xFFCCCCCC, 0, false, Paint.Align.RIGHT);
			priceLine.addLabel("avg", "", 31, 3.2F, 1, 7, AppSession.ColorPalette.yellowColor, 0, false, Paint.Align.RIGHT);

			// The top-of-book table sits at 61.5 percent on the same rows as the header and has a
			// single row.
			tradeBook = new TableView("intzaTP", 61.5F, 2.2F, 38, scale, width, height, 1, 1, true, false);
			tradeBook.addColumnAligned("bidvol", "Volume", 30, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
			tradeBook.addColumnAligned("bid", "Bid", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
			tradeBook.addColumnAligned("offer", "Offer", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
			tradeBook.addColumnAligned("offvol", "Volume", 30, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
			tradeBook.reload();

			searchBitmap = BitmapFactory.decodeResource(mainView.getResources(), com.belronia.i2trade.DroidExtra.R.drawable.search_symbol);

			stockView = new ControlPanel(width, height - 0.5F);
			stockView.addIconButton(9, "stock", searchBitmap, "", 0.5F, 3 * scale, 14, scale, 0, 0, true);

			// Both splash labels start hidden. setSplashShown moves "splashVieworder" so it sits
			// over the grid.
			stockView.addSimpleButton(5, "splashVieworder", "Loading...", 44, 18 * scale, 12, 1.1F * scale);
			stockView.addSimpleButton(5, "splash", "Sending...", 44, 10 * scale, 12, 1.1F * scale);

			stockView.getControl("splashVieworder").visible = false;
			stockView.getControl("splash").visible = false;

			stockView.getControl("stock").textColor = 0xFF000000;
			stockView.setListener(buttonListener);

			barView = new ControlPanel(width, height - 0.5F);
			barView.addAlignedButton(7, "bar", "", 0, 4.5F * scale, 100, 1.4F * scale, Paint.Align.LEFT);
			barView.addAlignedButton(7, "barview", "", 0, 15.4F * scale, 100, 1.4F * scale, Paint.Align.LEFT);

			barView.getControl("bar").fillColor = AppSession.appResources.getColor(com.belronia.i2trade.DroidExtra.R.color.dark_background);
			barView.getControl("barview").fillColor = AppSession.appResources.getColor(com.belronia.i2trade.DroidExtra.R.color.dark_background);

			// All bitmaps are decoded once here and shared by panels until clear recycles them.
			switchOffBitmap = BitmapFactory.decodeResource(mainView.getResources(), com.belronia.i2trade.DroidExtra.R.drawable.switch_off);
			switchOnBitmap = BitmapFactory.decodeResource(mainView.getResources(), com.belronia.i2trade.DroidExtra.R.drawable.switch_on);
			uncheckedBitmap = BitmapFactory.decodeResource(mainView.getResources(), com.belronia.i2trade.DroidExtra.R.drawable.checkbox_uncheck);
			checkedBitmap = BitmapFactory.decodeResource(mainView.getResources(), com.belronia.i2trade.DroidExtra.R.drawable.checkbox_checked);

			buttonView = new ControlPanel(width, height);
			buttonView.addAlignedButton(7, "btnBuy", "Buy", 0.5F, 4.6F * scale, 8, 1.2F * scale, Paint.Align.CENTER);
			buttonView.addAlignedButton(7, "btnSell", "Sell", 9, 4.6F * scale, 8, 1.2F * scale, Paint.Align.CENTER);

			buttonView.addAlignedButton(7, "btnShort", "Short", 17.5F, 4.6F * scale, 8, 1.2F * scale, Paint.Align.CENTER);
			buttonView.addAlignedButton(7, "btnCover", "Cover", 26, 4.6F * scale, 8, 1.2F * scale, Paint.Align.CENTER);

			buttonView.addSimpleButton(2, "lbPosition", "Pos", 18f, 4.6F * scale, 4, 1.2F * scale);
			buttonView.addSimpleButton(3, "cbPosition", "", 22, 4.6F * scale, 8, 1.2F * scale);
			// The position combo is shown for non-entry accounts only, by setActiveControl.
			buttonView.getControl("lbPosition").visible = false;
			buttonView.getControl("cbPosition").visible = false;

			// Captured before anything is moved, because ALG2 relayout reassigns these controls'
			// bounds.
			sellRect = buttonView.getControl("btnSell").bounds;
			shortRect = buttonView.getControl("btnShort").bounds;
			coverRect = buttonView.getControl("btnCover").bounds;

			// Starting slots for the type buttons. setActiveControl repositions them right to left
			// according to feature flags.
			buttonView.addAlignedButton(7, "btnTypeMM", "MM", 95, 4.6F * scale, 4, 1.2F * scale, Paint.Align.CENTER);

			buttonView.addAlignedButton(7, "btnType4", "4", 90, 4.6F * scale, 4, 1.2F * scale, Paint.Align.CENTER);
			buttonView.addAlignedButton(7, "btnType3", "3", 85, 4.6F * scale, 4, 1.2F * scale, Paint.Align.CENTER);
			buttonView.addAlignedButton(7, "btnType2", "2", 80, 4.6F * scale, 4, 1.2F * scale, Paint.Align.CENTER);
			buttonView.addAlignedButton(7, "btnType1", "1", 75, 4.6F * scale, 4, 1.2F * scale, Paint.Align.CENTER);

			// setActiveControl moves these labels to one of two layouts, and reloadCredit writes
			// the texts.
			buttonView.addButton(7, "@buylimit", "Buy Limit :", 40, 4.6F * scale, 8, 1.2F * scale, 0xFF000000, 0xFF000000, 0);
			buttonView.addButton(7, "buylimit", "", 47, 4.6F * scale, 10, 1.2F * scale, 0xFF000000, 0xFF000000, 0);

			buttonView.addButton(7, "@onhand", "OnHand :", 59F, 4.6F * scale, 6, 1.2F * scale, 0xFF000000, 0xFF000000, 0);
			buttonView.addButton(7, "onhand", "", 67F, 4.6F * scale, 12, 1.2F * scale, 0xFF000000, 0xFF000000, 0);

			buttonView.setListener(buttonListener);

			sendView = new ControlPanel(width, height);
			sendView.addSimpleButton(2, "@lbExpire", "Expire", 42, 11.3F * scale, 6, 1.1F * scale);
			// The default expiry is 180 days.
			sendView.addSimpleButton(3, "cbExpire", "180 Days", 48, 11.3F * scale, 13, 1.1F * scale);
			sendView.addButton(7, "@pin", "Pin", 64, 11.3F * scale, 5, scale, 0xFF000000, 0xFFCCCCCC, 0);

			// Shows a mask when a pin is already saved, and otherwise leaves the field blank.
			sendView.addSimpleButton(4, "pin", !AppSession.savedPinCode.equals("") ? "*****" : stateCode, 68F, 11.3F * scale, 10, scale);
			sendView.addAlignedButton(7, "btnSend", "Send", 80, 11.3F * scale, 9, 1.1F * scale, Paint.Align.CENTER);
			sendView.addAlignedButton(7, "btnClear", "Clear", 90, 11.3F * scale, 9, 1.1F * scale, Paint.Align.CENTER);

			sendView.setListener(buttonListener);

			conditionView = new ControlPanel(width, height);
			conditionView.addButton(7, "@stoptime", "Timing", 1, 6.3F * scale, 8, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			// Shares its slot with the condition combo. That is why setActiveControl shifts the
			// condition controls right for ALGTS, the only type that shows it.
			conditionView.addSimpleButton(3, "stoptime", "", 1, 6.3F * scale + (1.3F * scale), 12, 1.2F * scale);
			conditionView.getControl("@stoptime").visible = false;
			conditionView.getControl("stoptime").visible = false;

			conditionView.addButton(7, "@lbT1Cond", "Conditions", 1, 6.3F * scale, 20, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			conditionView.addSimpleButton(3, "cbT1Cond", "", 1, 6.3F * scale + (1.3F * scale), 29, 1.2F * scale);

			conditionView.addButton(7, "@lbT1CondValue", "Value", 31, 6.3F * scale, 8, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			// The typed value box and the period combo below share one slot, and onMessage shows
			// whichever suits the chosen condition.
			conditionView.addSimpleButton(4, "tbT1CondValue", "", 31, 6.3F * scale + (1.3F * scale), 12, 1.2F * scale);
			conditionView.addSimpleButton(3, "cbT1CondValue", "", 31, 6.3F * scale + (1.3F * scale), 12, 1.2F * scale);
			conditionView.getControl("cbT1CondValue").visible = false;

			conditionView.addButton(7, "@lbVolumeT1", "Volume", 44, 6.3F * scale, 10, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			conditionView.addSimpleButton(4, "tbVolumeT1", "", 44, 6.3F * scale + (1.3F * scale), 16, 1.2F * scale);

			// Same slot as the volume column. setSlippageVisible pushes volume and price right
			// when slippage is shown.
			conditionView.addButton(7, "@slippage1", "Slippage(%)", 44, 6.3F * scale, 8, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			conditionView.addSimpleButton(4, "slippage1", "", 44, 6.3F * scale + (1.3F * scale), 10, 1.2F * scale);

			conditionView.addButton(7, "@lbPriceT1", "Price", 61, 6.3F * scale, 8, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			conditionView.addSimpleButton(4, "tbPriceT1", "", 61, 6.3F * scale + (1.3F * scale), 12, 1.2F * scale);
			// MP checkbox for market price. clearAutoTrade selects it.
			conditionView.addSimpleButton(8, "chbPriceMPT1", "MP", 74, 6.3F * scale + (1.3F * scale), 12, 1.2F * scale);

			conditionView.getControl("@slippage1").visible = false;
			conditionView.getControl("slippage1").visible = false;

			conditionView.setListener(buttonListener);

			advancedView = new ControlPanel(width, height);

			// Take Profit
			advancedView.addIconButton(9, "chbTakeProfit", uncheckedBitmap, "", 1, 6.6F * scale, 1.8F, 0.8F * scale, 0, 0, true);
			// The take-profit price defaults to "MP". OrderSender requires it to be non-empty for
			// any ALG2 send.
			advancedView.addSimpleButton(2, "@chkLast", "Take Profit", 3, 6.6F * scale, 10, scale);
			advancedView.addSimpleButton(3, "cbT2CondTakeProfit", "", 12, 6.6F * scale, 20, scale);

			advancedView.addButton(7, "@valueLastT2", "Value", 7, 8.2F * scale, 6, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			advancedView.addSimpleButton(4, "valueLastT2", "", 12, 8.2F * scale, 7, scale);

			advancedView.addButton(7, "@priceLastT2", "Price", 20, 8.2F * scale, 5, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			advancedView.addSimpleButton(4, "tbT2TakeProfitPrice", "MP", 25, 8.2F * scale, 7, scale);

			// Trailing Stop
			advancedView.addIconButton(9, "chbTrailingStop", uncheckedBitmap, "", 35, 6.6F * scale, 1.8F, 0.8F * scale, 0, 0, true);
			advancedView.addSimpleButton(2, "@chkT2TrailStop", "Trailing Stop", 37, 6.6F * scale, 10, scale);
			advancedView.addSimpleButton(3, "cbT2CondTrailStop", "", 47, 6.6F * scale, 20, scale);

			advancedView.addButton(7, "@valueT2TrailStop", "Period", 41, 8.2F * scale, 6, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			advancedView.addSimpleButton(3, "valueT2TrailStop", "", 47, 8.2F * scale, 7, scale);

			advancedView.addButton(7, "@lbT2TrailStopPrice", "Price", 55, 8.2F * scale, 5, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			// The trailing-stop and cut-loss prices are greyed and fixed at "MP". OrderSender
			// sends "MP" for those legs whatever these boxes hold.
			advancedView.addSimpleButton(4, "tbT2TrailStopPrice", "MP", 60F, 8.2F * scale, 7, scale);
			advancedView.getControl("tbT2TrailStopPrice").fillColor = 0xFFCCCCCC;

			advancedView.addSimpleButton(2, "@lbSlippage2", "Slippage(%)", 37, 8.2F * scale + 1.4F * scale, 6, scale);
			advancedView.addSimpleButton(4, "tbSlippage2", "0", 47, 8.2F * scale + 1.4F * scale, 7, scale);
			// Slippage for the trailing stop appears only after a discount or rebound condition is
			// picked.
			advancedView.getControl("@lbSlippage2").visible = false;
			advancedView.getControl("tbSlippage2").visible = false;

			// Cut Loss
			advancedView.addIconButton(9, "chbCutLoss", uncheckedBitmap, "", 70, 6.6F * scale, 1.8F, 0.8F * scale, 0, 0, true);
			advancedView.addSimpleButton(2, "@chbCutLoss", "Cut Loss", 72, 6.6F * scale, 10, scale);
			advancedView.addSimpleButton(3, "cbT2CondCutLoss", "", 79, 6.6F * scale, 20, scale);

			advancedView.addButton(7, "@valueT2CutLoss", "Period", 73, 8.2F * scale, 6, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			// Period combo for break conditions. The free-value box below takes its slot for plain
			// "Last" conditions.
			advancedView.addSimpleButton(3, "valueT2CutLoss", "", 79, 8.2F * scale, 7, scale);

			advancedView.addSimpleButton(4, "valueT2CutLoss_1", "", 79, 8.2F * scale, 7, scale);
			advancedView.getControl("valueT2CutLoss_1").visible = false;

			advancedView.addButton(7, "@priceBreakT2", "Price", 87, 8.2F * scale, 5, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			advancedView.addSimpleButton(4, "tbT2CutlossPrice", "MP", 92F, 8.2F * scale, 7, scale);
			advancedView.getControl("tbT2CutlossPrice").fillColor = 0xFFCCCCCC;

			// Setting
			advancedView.addButton(7, "@volumeLastT2", "Volume", 1, 9.8F * scale, 6, 1.2F * scale, 0xFF000000, 0xFFCCCCCC, 0);
			advancedView.addSimpleButton(4, "volumeLastT2", "", 8, 9.8F * scale, 15, scale);

			// Group Cancel
			advancedView.addIconButton(9, "chkGroupcancel", uncheckedBitmap, "", 8, 11.4F * scale, 1.8F, 0.8F * scale, 0, 0, true);
			// Starts unticked here, but clearAutoTrade ticks it, so group cancel is on after each
			// reset of the form.
			advancedView.addSimpleButton(2, "@chkGroupcancel", "Group Cancel", 10, 11.4F * scale, 10, scale);

			advancedView.setListener(buttonListener);

			// Must be decoded before redrawOrderBox, which puts this icon on the reload button.
			refreshBitmap = BitmapFactory.decodeResource(mainView.getResources(), com.belronia.i2trade.DroidExtra.R.drawable.refresh);
			// Builds the grid and history bar for the default type.
			redrawOrderBox();

			priceLine.setListener(priceListener);
			tradeBook.setRefreshListener(priceListener);
		}
		catch (Exception err)
		{
			AppSession.logError("InitView", err);
		}
	}

	private void reloadCredit()
	{
		try
		{
			// Runs on the thread started by startReloadCredit. The flag is cleared after the
			// catch, so a failed reload does not block later ones.
			creditReloading = true;

			if (AppSession.isEntryAccount)
			{
				String fetchResult = "";

				// Entry accounts with the derivative flag ask for credit by account type, and
				// other entry accounts ask by account.
				if (AppSession.isDerivativeAccount)
					fetchResult = AppSession.accountServerApi.getCustomerCreditByType(AppSession.currentAccount, AppSession.currentAccountType, stockCode);
				else
					fetchResult = AppSession.accountServerApi.getCustomerCredit(AppSession.currentAccount, stockCode);

				// The same DataSet is reused and emptied before each parse.
				if (stockPositionData == null)
					stockPositionData = new DataSet();
				else
					stockPositionData.clearRecords();

				// An empty reply leaves the labels as they were.
				if (!fetchResult.equals(""))
				{
					DataSetParser.parseDataSet(fetchResult, stockPositionData);

					if (stockPositionData != null && stockPositionData.containsRecord("CUSTOMER_CREDIT") && stockPositionData.getRecord("CUSTOMER_CREDIT").getRows().size() > 0)
					{
						final ValueIndex record = stockPositionData.getRecord("CUSTOMER_CREDIT").getRow(0);
						String limitLabel = "", limitValue = "";

						creditType = ValueFormatter.toInt(record.lookup("credit_type").toString());
						if (stockPositionData.getRecord("CUSTOMER_CREDIT").hasColumn("buy_credit_limit"))
							buyLimit = totalLimit = ValueFormatter.toDouble(record.lookup("buy_credit_limit").toString());

						// Credit types 1, 2, 6, 7 and 8 show the buy limit, labelled "BuyLimit :"
						// for account types C and H and "PP :" otherwise. Type 3 shows "Total
						// Limit :". Any other type blanks both labels.
						if (creditType == 1 || creditType == 2 || creditType == 6 || creditType == 7 || creditType == 8)
						{
							limitLabel = (AppSession.currentAccountType.equals("C") || AppSession.currentAccountType.equals("H")) ? "BuyLimit :" : "PP :";
							limitValue = ValueFormatter.formatAmount(buyLimit, true);
						}
						else if (creditType == 3)
						{
							limitLabel = "Total Limit :";
							limitValue = ValueFormatter.formatAmount(totalLimit, true);
						}

						buttonView.getControl("@buylimit").text = limitLabel;
						buttonView.getControl("buylimit").text = limitValue;
						invalidateRect(buttonView.getBounds("@buylimit"));
						invalidateRect(buttonView.getBounds("buylimit"));

						// Positions arrive in the same reply, so the on-hand figure is refreshed
						// here as well.
						setOnHand();
					}
				}
			}
			else
			{
				if (tfexPositionData == null)
					tfexPositionData = new DataSet();
				else
					tfexPositionData.clearRecords();

				// Non-entry accounts read credit and position for the current symbol from a
				// separate API.
				final String fetchResult = AppSession.secondFactorState.viewCustomerCreditOnSendbox(AppSession.currentAccount, stockCode);

				if (!fetchResult.equals(""))
				{
					DataSetParser.parseDataSet(fetchResult, tfexPositionData);

					if (tfexPositionData != null && tfexPositionData.containsRecord("ITDSD_Get_Cust_Info") && tfexPositionData.getRecord("ITDSD_Get_Cust_Info").getRows().size() > 0)
					{
						final ValueIndex record = tfexPositionData.getRecord("ITDSD_Get_Cust_Info").getRow(0);
						String limitLabel = "", limitValue = "";

						limitLabel = "Line Avaiable :";
						// Shows the BuyLimit column of the first customer-info row.
						limitValue = ValueFormatter.formatAmount(record.lookup("BuyLimit").toString(), true);

						buttonView.getControl("@buylimit").text = limitLabel;
						buttonView.getControl("buylimit").text = limitValue;
						invalidateRect(buttonView.getBounds("@buylimit"));
						invalidateRect(buttonView.getBounds("buylimit"));

						setOnHand();
					}
				}
			}
		}
		catch (Exception err)
		{
			AppSession.logError("ReloadCredit", err);
		}

		// Reached even after an exception, because it sits outside the try.
		creditReloading = false;
	}

	private void onWarningOk(DialogInterface dialog, int which)
	{
		try
		{
			// Runs when any alert made by showAlertDialog is dismissed. That is how Send comes
			// back after a validation failure left it disabled.
			sendView.getControl("btnSend").enabled = true;
			invalidateRect(sendView.getBounds("btnSend"));
		}
		catch (Exception err)
		{
			AppSession.logError("ShowWarningBox", err);
		}
	}

	private void showAlertDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mainView.getContext());

		// Not cancelable, so the Ok button, and with it the re-enable of Send, is the only way
		// out.
		builder.setMessage(message)
				.setCancelable(false)
				.setNeutralButton("Ok", (di, i) -> onWarningOk(di, i))
				.create();
		builder.show();
	}

	private void RegisterAsync()
	{
		try
		{
			// Acceptance holds when the account name the server returns for the login id equals
			// that id, ignoring case. draw paints nothing until it holds.
			AppSession.isAutoTradeAccepted = AppSession.orderServerApi.getAccountName(AppSession.loginUserId, true).toLowerCase().equals(AppSession.loginUserId.toLowerCase());
			invalidate();
		}
		catch (Exception e)
		{
			AppSession.logError("StopOrderRegister", e);
		}
	}

	private void invalidateGrid(TableView gridView)
	{
		invalidateRect(gridView.getBounds());
	}

	private void onOrderMouseUp(String gridID, int rowId, Object object)
	{
		try
		{
			// Selection happens first so that showMoreInfo reads the new row. The strip is
			// refreshed only if it is already open.
			orderGrid.selectRow(rowId);

			showMoreInfo(moreInfoShown);
			invalidateRect(orderGrid.getBounds());
			// The visible stock cell is blank on rows that repeat a reference number, and
			// setNewStockInfo ignores a blank symbol, so tapping such a row keeps the current
			// symbol.
			setNewStockInfo(orderGrid.getRow(rowId).getState("stock").label.trim());
		}
		catch (Exception er)
		{
			AppSession.logError("OnMouseUp", er);
		}
	}

	private void clearAutoTrade()
	{
		try
		{
			// Clears only the fields of the active type's panel.
			if (typeId.equals("ALG1") || typeId.equals("ALGTS") || typeId.equals("ALGSF"))
			{
				conditionView.getControl("tbVolumeT1").text = "";
				conditionView.getControl("tbPriceT1").text = "";
				// The form is left set to market price with no typed price.
				conditionView.getControl("chbPriceMPT1").selected = true;
				conditionView.getControl("cbT1Cond").text = "";

				conditionView.getControl("@slippage1").visible = false;
				conditionView.getControl("slippage1").visible = false;

				conditionView.getControl("@lbT1CondValue").text = "Value";
				conditionView.getControl("tbT1CondValue").text = "";
				conditionView.getControl("tbT1CondValue").visible = true;
				conditionView.getControl("cbT1CondValue").text = "";
				conditionView.getControl("cbT1CondValue").visible = false;

				conditionView.getControl("slippage1").text = "";
				conditionView.getControl("stoptime").text = "";

				// Moves volume and price back to their usual columns.
				setSlippageVisible(false);
			}
			else if (typeId.equals("ALG2"))
			{
				advancedView.getControl("cbT2CondTakeProfit").text = "";
				advancedView.getControl("cbT2CondTrailStop").text = "";
				advancedView.getControl("cbT2CondCutLoss").text = "";

				advancedView.getControl("chbTakeProfit").selected = false;
				advancedView.getControl("chbTakeProfit").setImage(uncheckedBitmap);
				advancedView.getControl("tbT2TakeProfitPrice").text = "MP";

				advancedView.getControl("chbTrailingStop").selected = false;
				advancedView.getControl("chbTrailingStop").setImage(uncheckedBitmap);

				advancedView.getControl("chbCutLoss").selected = false;
				advancedView.getControl("chbCutLoss").setImage(uncheckedBitmap);

				advancedView.getControl("valueLastT2").text = "";
				advancedView.getControl("valueT2TrailStop").text = "";
				advancedView.getControl("valueT2CutLoss").text = "";
				advancedView.getControl("valueT2CutLoss_1").text = "";
				advancedView.getControl("tbSlippage2").text = "";

				advancedView.getControl("tbSlippage2").visible = false;
				advancedView.getControl("@lbSlippage2").visible = false;

				// Group cancel goes back to ticked.
				advancedView.getControl("chkGroupcancel").selected = true;
				advancedView.getControl("chkGroupcancel").setImage(checkedBitmap);
				advancedView.getControl("volumeLastT2").text = "";
			}
			AppSession.logDebug("DOCLEAR");
			// The position choice is cleared for every type, so non-entry users must pick it again
			// before sending.
			buttonView.getControl("cbPosition").text = "";
			invalidate();
		}
		catch (Exception e)
		{
			AppSession.logError("DoClearAutoTrade", e);
		}
	}

	private void invalidateRect(Rect bound)
	{
		// postInvalidate can be called from any thread, which is why the background loaders can
		// use this method.
		mainView.postInvalidate(bound.left, bound.top, bound.right, bound.bottom);
	}

	private void invalidate()
	{
		mainView.postInvalidate();
	}

	private String toConditionCode(String code)
	{
		// The first match wins, so the order of checks matters. "Last > SMA (Day)" gives SMA even
		// though it also contains "last", and "Last > Rebound Low (Day)" gives RBLOW. "SET50 <
		// Break High (Day)" gives HHV. Text with no match returns "", which OrderSender rejects as
		// an invalid condition.
		if (code.toLowerCase().contains("sma"))
			return "SMA";
		else if (code.toLowerCase().contains("break low"))
			return "LLV";
		else if (code.toLowerCase().contains("break high"))
			return "HHV";
		else if (code.toLowerCase().contains("discount"))
			return "DISH";
		else if (code.toLowerCase().contains("rebound"))
			return "RBLOW";
		else if (code.toLowerCase().contains("last")  || code.toLowerCase().contains("set") || code.toLowerCase().contains("set50"))
			return "LAST";
		else
			return "";
	}

	private int toOperatorCode(String code)
	{
		// ">=" and "<=" are tested before ">" and "<" because the longer operators contain the
		// shorter ones. An operator at index 0 is not matched. "Last >" finds ">" at index 5 and
		// returns 3, and text with no operator returns -1.
		if (code.indexOf(">=") > 0)
			return 1;
		else if (code.indexOf("<=") > 0)
			return 2;
		else if (code.indexOf(">") > 0)
			return 3;
		else if (code.indexOf("<") > 0)
			return 4;
		else
			return -1;
	}

	private boolean isValidPrice(String price)
	{
		try
		{
			// "MP" is accepted as is. Other prices must be numeric after commas are removed.
			if (price.equals("MP"))
				return true;

			price = price.replace(",", "");

			if (!ValueFormatter.isNumeric(price))
			{
				postAlert("Invalid price.");
				return false;
			}
			else
			{
				// With a decimal point there must be exactly two decimals. "12.50" passes and
				// "12.505" fails, while "12.5" fails except for broker 11. A price without a point
				// skips this check.
				final int iLen = price.indexOf('.');

				if (iLen > -1)
				{
					final String decimals = price.substring(iLen + 1);

					if (decimals.length() < 2)
					{
						if (AppSession.brokerId != 11)
						{
							postAlert("Invalid price format [2 digits]!.");
							return false;
						}
					}

					else if (decimals.length() > 2)
					{
						postAlert("Invalid price format [2 digits]!.");
						return false;
					}
				}

				// The price must also be above zero.
				if (ValueFormatter.toDouble(price) <= 0)
				{
					postAlert("Invalid price [More than 0]!.");
					return false;
				}
			}
		}
		catch (Exception er)
		{
			AppSession.logError("IsValidPrice", er);
		}

		return true;
	}

	private void redrawOrderBox()
	{
		// Row of the history bar. ALGMM puts it higher, since that type has no condition panels.
		float y = 0;

		try
		{
			if (orderGrid != null)
			{
				// The previous grid is destroyed before a new one is made, so its listeners are
				// not left attached.
				orderGrid.destroy();
				orderGrid = null;
			}

			if (typeId.equals("ALGMM"))
			{
				y = 6.2F * scale;
				// ALGMM uses a 14-row grid starting at row 7.6, and the other types use 7 rows
				// starting at row 14.6. The divider bar moves with the grid.
				orderGrid = new TableView("intzaOrderAuto", 0.5F, 7.6F, 99, scale, width, height, 14, 14, true, true);
				barView.getControl("barview").bounds = new Rect(0, (int) (6.0F * scale), (int) (width * 100), (int) (scale * 7.4));
			}
			else
			{
				y = 13.2F * scale;
				orderGrid = new TableView("intzaOrderAuto", 0.5F, 14.6F, 99, scale, width, height, 7, 7, true, true);
				barView.getControl("barview").bounds = new Rect(0, (int) (13.0F * scale), (int) (width * 100), (int) (scale * 14.4));
			}
		}
		catch (Exception er)
		{
			AppSession.logError("ReDrawOrderBox", er);
			// Without a grid there is nothing to fill, so the history bar is not rebuilt either.
			return;
		}

		try
		{
			if (historyView != null)
			{
				historyView.dispose();
				historyView = null;
			}

			// Rebuilt with every grid because its row and its pin field depend on the type.
			historyView = new ControlPanel(width, height);

			historyView.addSimpleButton(2, "@lbHistory", "Mode :", 1, y, 5, scale);
			// Keeps the last chosen mode across rebuilds, but the status filter restarts at "ALL".
			historyView.addSimpleButton(3, "cbHistory", historyMode, 7, y, 11, scale);
			historyView.addSimpleButton(2, "@lbStatus", "Status :", 19, y, 7, scale);
			historyView.addSimpleButton(3, "cbStatus", "ALL", 25, y, 11, scale);
			historyView.addIconButton(9, "btnReload", refreshBitmap, "", 37, y, 3, 1.1F * scale, 1, 1, true);

			// MM has no send panel, so its pin field sits on the history bar.
			if (typeId.equals("ALGMM"))
			{
				historyView.addButton(7, "@pinMM", "Pin", 57, y, 5, scale, 0xFF000000, 0xFFCCCCCC, 0);
				historyView.addSimpleButton(4, "pinMM", (!AppSession.savedPinCode.equals("")) ?
						"*****" : "", 61, y, 10, scale);
			}

			historyView.addAlignedButton(1, "moreinfo", "More Info", 74, y, 12, scale, Paint.Align.CENTER);
			historyView.addAlignedButton(1, "btnCancel", "Cancel", 87, y, 12, scale, Paint.Align.CENTER);

			historyView.getControl("btnReload").fillColor = 0;
			historyView.getControl("btnReload").textAlign = Paint.Align.CENTER;

			historyView.setListener(buttonListener);

			// The eight visible columns add up to 100 percent: 10+5+13+11+10+25+16+10.
			orderGrid.addColumnAligned("ref_no", "Ref No", 10, 0, Paint.Align.LEFT, Paint.Align.LEFT);
			orderGrid.addColumn("side", "B/S", 5, 0, Paint.Align.CENTER);
			orderGrid.addColumnAligned("stock", "Symbol", 13, 0, Paint.Align.LEFT, Paint.Align.LEFT);
			orderGrid.addColumnAligned("volume", "Volume", 11, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
			orderGrid.addColumnAligned("price", "Price", 10, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
			orderGrid.addColumnAligned("condition", "Condition", 25, 0, Paint.Align.LEFT, Paint.Align.LEFT);
			orderGrid.addColumn("status", "Status", 16, 0, Paint.Align.CENTER);
			orderGrid.addColumn("sent_time", "Time", 10, 0, Paint.Align.CENTER);

			// Hidden columns carry per-row data for cancelling (ref_no_link, stock_tmp) and for
			// the More Info strip.
			orderGrid.addColumn("ref_no_link", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumnAligned("stock_tmp", "", 12, 0, Paint.Align.LEFT, Paint.Align.LEFT);
			orderGrid.addColumn("expire", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("groupcancel", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("stimeinfo", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("ordernoinfo", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("errorinfo", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("limit", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("mm_src_ordno", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("stop_time", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("tfex_position", "", 12, 0, Paint.Align.CENTER);
			orderGrid.addColumn("slip_page", "", 12, 0, Paint.Align.CENTER);

			orderGrid.setColumnVisible("ref_no_link", false);
			orderGrid.setColumnVisible("stock_tmp", false);
			orderGrid.setColumnVisible("expire", false);
			orderGrid.setColumnVisible("groupcancel", false);
			orderGrid.setColumnVisible("stimeinfo", false);
			orderGrid.setColumnVisible("ordernoinfo", false);
			orderGrid.setColumnVisible("errorinfo", false);
			orderGrid.setColumnVisible("limit", false);
			orderGrid.setColumnVisible("mm_src_ordno", false);
			orderGrid.setColumnVisible("stop_time", false);
			orderGrid.setColumnVisible("tfex_position", false);
			orderGrid.setColumnVisible("slip_page", false);

			orderGrid.reload();
			// Listeners are attached to the new grid after each rebuild.
			orderGrid.setScrollListener(gridTouchListener);
			orderGrid.setClickListener(gridMouseListener);

			if (orderDetailView == null)
			{
				// Created on first call only, and then kept for later type changes.
				orderDetailView = new ChartView("intzaDeal", scale, width, height, 1, 20.5F, 99.5F, 22.5F);

				orderDetailView.addLabel("@expire", "Expire", 1, 20.5F, 1, 6, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("expire", "", 7, 20.5F, 1, 10, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.addLabel("@groupcancel", "Group Cancel", 17, 20.5F, 1, 10, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("groupcancel", "", 27, 20.5F, 1, 7, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.addLabel("@stimeinfo", "S-time", 31, 20.5F, 1, 5, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("stimeinfo", "", 36, 20.5F, 1, 10, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.addLabel("@ordernoinfo", "Order No", 46, 20.5F, 1, 7, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("ordernoinfo", "", 53, 20.5F, 1, 9, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.addLabel("@mm_src_ordno", "MM Order No", 62, 20.5F, 1, 9, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("mm_src_ordno", "", 71, 20.5F, 1, 10, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.addLabel("@stop_time", "Stop Time", 81, 20.5F, 1, 8, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("stop_time", "", 89, 20.5F, 1, 6, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.addLabel("@slip_page", "Slippage(%)", 1, 21.5F, 1, 8, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("slip_page", "", 10, 21.5F, 1, 5, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.addLabel("@tfex_position", "Position", 17, 21.5F, 1, 8, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("tfex_position", "", 27, 21.5F, 1, 5, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.addLabel("@errorinfo", "Error", 31, 21.5F, 1, 6, 0xFFCCCCCC, -2, false, Paint.Align.LEFT);
				orderDetailView.addLabel("errorinfo", "", 36, 21.5F, 1, 62, 0xFFFFFF00, -2, false, Paint.Align.LEFT);

				orderDetailView.lineColor = 0xFFCCCCCC;
			}

			// A rebuilt grid has no selection, so the strip is closed.
			moreInfoShown = false;

			orderDetailView.enabled = false;
		}
		catch (Exception err)
		{
			AppSession.logError("ReDrawOrderBox", err);
		}
	}

	private void startReloadCredit()
	{
		// Skips the start while a reload is flagged as running.
		if (creditReloading)
			return;

		new Thread(this::reloadCredit).start();
	}

	private void reloadOrders()
	{
		try
		{
			// skip while an order fetch is still shown as loading
			if (!splashShown)
			{
				// Refused while the "Loading..." splash is up. OrderLoader shows that splash at
				// the start of its work and hides it in onResult.
				new BackgroundTask().execute(orderLoader, "");
			}
		}
		catch (final Exception err)
		{
			AppSession.logError("ReloadOrder", err);
		}
	}

	private void resizeSymbol(String symbol)
	{
		try
		{
			// Symbols longer than 8 characters get a smaller font, height - 3 instead of height -
			// 0.5.
			if (symbol.length() > 8)
				stockView.getControl("stock").textSize = height - 3f;
			else
				stockView.getControl("stock").textSize = height - 0.5F;
		}
		catch (Exception err)
		{
			AppSession.logError("ResizeSymbol", err);
		}
	}

	/**
	 * Single entry point for switching type or side. It normalises the pair, shows and hides
	 * buttons and panels, recolours by side, lays out the type buttons by feature flags, and ends
	 * by clearing the form.
	 */
	private void setActiveControl(String newTypeId, String newSide)
	{
		try
		{
			AppSession.logDebug("typeId = " + newTypeId);

			if (newTypeId.equals("ALG2"))
			{
				// ALG2 for entry accounts: a primary credit-balance account keeps C or S and
				// otherwise gets no side, while any other entry account is forced to S. Non-entry
				// accounts keep L or S.
				if (AppSession.isEntryAccount)
				{
					if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount())
					{
						if (!newSide.equals("C") && !newSide.equals("S"))
							newSide = "";
					}
					else
						newSide = "S";
				}
				else if (!newSide.equals("L") && !newSide.equals("S"))
					newSide = "";
			}
			else if (newTypeId.equals("ALGSF"))
			{
				// ALGSF needs flag 64 and is not allowed for entry credit-balance accounts. In
				// those cases the request becomes ALG1.
				if (!AppSession.hasFlag(64) || (AppSession.isEntryAccount && AppSession.isCreditBalanceAccount()))
					newTypeId = "ALG1";
			}
			else
			{
				if (AppSession.isEntryAccount)
				{
					// For the other types, short (H) and cover (C) survive only on primary
					// credit-balance entry accounts. Non-entry accounts keep L or S.
					if ((!AppSession.primaryAccountFlag.equals("Y") || !AppSession.isCreditBalanceAccount()) && (newSide.equals("C") || newSide.equals("H")))
						newSide = "";
				}
				else if (!newSide.equals("L") && !newSide.equals("S"))
					newSide = "";
			}

			AppSession.logDebug("side = " + newSide);
			side = newSide;
			typeId = newTypeId;

			// Every editable panel is disabled and every type and side button hidden, and the
			// branches below turn back on what the type needs. ALGMM turns none of them back on.
			conditionView.enabled = false;
			advancedView.enabled = false;
			sendView.enabled = false;

			buttonView.getControl("btnType1").visible = false;
			buttonView.getControl("btnType2").visible = false;
			buttonView.getControl("btnType3").visible = false;
			buttonView.getControl("btnType4").visible = false;
			buttonView.getControl("btnTypeMM").visible = false;

			buttonView.getControl("btnBuy").visible = false;
			buttonView.getControl("btnSell").visible = false;
			buttonView.getControl("btnShort").visible = false;
			buttonView.getControl("btnCover").visible = false;

			if (newTypeId.equals("ALGMM"))
			{
				buttonView.getControl("@buylimit").visible = false;
				buttonView.getControl("buylimit").visible = false;
				buttonView.getControl("@onhand").visible = false;
				buttonView.getControl("onhand").visible = false;

				buttonView.getControl("lbPosition").visible = false;
				buttonView.getControl("cbPosition").visible = false;

			}
			else
			{
				buttonView.getControl("@buylimit").visible = true;
				buttonView.getControl("buylimit").visible = true;
				buttonView.getControl("@onhand").visible = true;
				buttonView.getControl("onhand").visible = true;

				// The position combo is shown only to non-entry accounts.
				buttonView.getControl("lbPosition").visible = !AppSession.isEntryAccount;
				buttonView.getControl("cbPosition").visible = !AppSession.isEntryAccount;

				if (typeId.equals("ALG1") || typeId.equals("ALGTS") || typeId.equals("ALGSF"))
				{
					conditionView.enabled = true;
					sendView.enabled = true;

					buttonView.getControl("btnBuy").visible = true;
					buttonView.getControl("btnSell").visible = true;

					if (AppSession.isEntryAccount)
					{
						buttonView.getControl("btnBuy").text = "Buy";
						buttonView.getControl("btnSell").text = "Sell";

						// Short and Cover appear for primary credit-balance entry accounts, but
						// not under ALGSF.
						if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount() && !typeId.equals("ALGSF"))
						{
							buttonView.getControl("btnShort").visible = true;
							buttonView.getControl("btnCover").visible = true;
						}

						// The MP box is hidden for a short sell on a credit-balance account,
						// matching OrderSender's refusal of MP for side H.
						conditionView.getControl("chbPriceMPT1").visible = !(AppSession.isCreditBalanceAccount() && side.equals("H"));
					}
					else
					{
						buttonView.getControl("btnBuy").text = "Long";
						buttonView.getControl("btnSell").text = "Short";
						conditionView.getControl("chbPriceMPT1").visible = true;
					}

					conditionView.getControl("tbPriceT1").fillColor = 0xFFFFFFFF;

					// ALGTS offers only plain Last conditions. ALGSF builds its conditions on the
					// index (SET or SET50 by account kind), and its price box is greyed.
					if (typeId.equals("ALGTS"))
						t1Conditions = Arrays.asList("Last >", "Last <");
					else if (typeId.equals("ALGSF"))
					{
						if (AppSession.isEntryAccount)
							t1Conditions = Arrays.asList("SET >", "SET <", "SET > SMA (Day)", "SET < SMA (Day)",
									"SET > Break High (Day)", "SET < Break High (Day)", "SET > Break Low (Day)", "SET < Break Low (Day)",
									"SET < Discount High (Day)", "SET > Rebound Low (Day)");
						else
							t1Conditions = Arrays.asList("SET50 >", "SET50 <", "SET50 > SMA (Day)", "SET50 < SMA (Day)",
									"SET50 > Break High (Day)", "SET50 < Break High (Day)", "SET50 > Break Low (Day)", "SET50 < Break Low (Day)",
									"SET50 < Discount High (Day)", "SET50 > Rebound Low (Day)");

						conditionView.getControl("tbPriceT1").fillColor = 0xFF888888;
					}
					else
					{
						t1Conditions = Arrays.asList("Last >", "Last <", "Last > SMA (Day)", "Last < SMA (Day)", "Last > Break High (Day)",
								"Last < Break High (Day)", "Last > Break Low (Day)", "Last < Break Low (Day)", "Last < Discount High (Day)",
								"Last > Rebound Low (Day)");
					}

					// The timing field is shown for ALGTS only.
					conditionView.getControl("@stoptime").visible = typeId.equals("ALGTS");
					conditionView.getControl("stoptime").visible = typeId.equals("ALGTS");

					// Restores the slots that ALG2 may have moved.
					buttonView.getControl("btnSell").bounds = sellRect;
					buttonView.getControl("btnShort").bounds = shortRect;
					buttonView.getControl("btnCover").bounds = coverRect;
				}
				else if (typeId.equals("ALG2"))
				{
					advancedView.enabled = true;
					sendView.enabled = true;

					if (AppSession.isEntryAccount)
					{
						buttonView.getControl("btnBuy").text = "Buy";
						buttonView.getControl("btnSell").text = "Sell";

						buttonView.getControl("btnSell").visible = true;

						// For entry ALG2, Buy stays hidden and Sell takes Buy's slot, while Cover
						// (for primary credit-balance accounts) takes Sell's original slot.
						if (AppSession.isCreditBalanceAccount() && AppSession.primaryAccountFlag.equals("Y"))
						{
							buttonView.getControl("btnCover").visible = true;
							buttonView.getControl("btnCover").bounds = sellRect;
						}

						buttonView.getControl("btnSell").bounds = buttonView.getControl("btnBuy").bounds;
					}
					else
					{
						buttonView.getControl("btnBuy").visible = true;
						buttonView.getControl("btnSell").visible = true;

						buttonView.getControl("btnBuy").text = "Long";
						buttonView.getControl("btnSell").text = "Short";

						buttonView.getControl("btnSell").bounds = sellRect;
					}

					// Entry accounts get lists by side: S exits a long with take-profit above and
					// stops below, and C reverses them. With any other side the previous lists
					// stay. Non-entry accounts get both directions.
					if (AppSession.isEntryAccount)
					{
						if (side.equals("S"))
						{
							takeProfitConditions = Collections.singletonList("Last >");
							trailConditions = Arrays.asList("Last < SMA", "Last < Break Low", "Last < Discount High", "Last > Rebound Low ");
							cutLossConditions = Arrays.asList("Last <", "Last < Break Low");
						}
						else if (side.equals("C"))
						{
							takeProfitConditions = Collections.singletonList("Last <");
							trailConditions = Arrays.asList("Last > SMA", "Last > Break High", "Last > Rebound Low ");
							cutLossConditions = Arrays.asList("Last >", "Last > Break High");
						}
					}
					else
					{
						takeProfitConditions = Arrays.asList("Last >", "Last <");
						trailConditions = Arrays.asList("Last < SMA", "Last > SMA", "Last < Break Low", "Last > Break High",
								"Last < Discount High", "Last > Rebound Low ");
						cutLossConditions = Arrays.asList("Last >", "Last <", "Last < Break Low", "Last > Break High");
					}
				}
			}

			// Default label positions. ALG1 and ALGMM on primary credit-balance accounts move the
			// labels right, past the Short and Cover buttons.
			buttonView.setLeft("@buylimit", 22);
			buttonView.setLeft("buylimit", 30);
			buttonView.setLeft("@onhand", 46);
			buttonView.setLeft("onhand", 54);

			if (typeId.equals("ALG1") || typeId.equals("ALGMM"))
			{
				if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount())
				{
					buttonView.setLeft("@buylimit", 40);
					buttonView.setLeft("buylimit", 47);
					buttonView.setLeft("@onhand", 59);
					buttonView.setLeft("onhand", 67);
				}
			}

			// Non-entry accounts without derivative trading get every panel disabled, and the form
			// is not cleared.
			if (!AppSession.isEntryAccount && !AppSession.derivativeTradeEnabled)
			{
				buttonView.enabled = false;

				conditionView.enabled = false;
				advancedView.enabled = false;
				sendView.enabled = false;
				historyView.enabled = false;

				invalidate();
			}
			else
			{
				buttonView.enabled = true;
				historyView.enabled = true;

				int foreColor = Color.rgb(32, 32, 32);
				int backColor = AppSession.appResources.getColor(com.belronia.i2trade.DroidExtra.R.color.dark_background);

				// The bar colour shows the side: lime for B or L, coral for S, light pink for H,
				// aqua for C. With no side the bar uses the dark background and light grey text.
				switch (side)
				{
					case "B":
					case "L":
					{
						backColor = AppSession.ColorPalette.limeGreen;
						break;
					}
					case "S":
					{
						backColor = AppSession.ColorPalette.coralColor;
						break;
					}
					case "H":
					{
						backColor = AppSession.ColorPalette.lightPinkColor;
						break;
					}
					case "C":
					{
						backColor = AppSession.ColorPalette.aquaColor;
						break;
					}
					default:
					{
						foreColor = 0xFFCCCCCC;
						break;
					}
				}

				barView.getControl("bar").fillColor = backColor;

				// The active type button and the selected side button are drawn inverted, with the
				// bar colour as text and foreColor as fill.
				buttonView.getControl("btnType1").textColor = typeId.equals("ALG1") ? backColor : foreColor;
				buttonView.getControl("btnType2").textColor = typeId.equals("ALG2") ? backColor : foreColor;
				buttonView.getControl("btnType3").textColor = typeId.equals("ALGTS") ? backColor : foreColor;
				buttonView.getControl("btnType4").textColor = typeId.equals("ALGSF") ? backColor : foreColor;
				buttonView.getControl("btnTypeMM").textColor = typeId.equals("ALGMM") ? backColor : foreColor;

				buttonView.getControl("btnType1").fillColor = typeId.equals("ALG1") ? foreColor : backColor;
				buttonView.getControl("btnType2").fillColor = typeId.equals("ALG2") ? foreColor : backColor;
				buttonView.getControl("btnType3").fillColor = typeId.equals("ALGTS") ? foreColor : backColor;
				buttonView.getControl("btnType4").fillColor = typeId.equals("ALGSF") ? foreColor : backColor;
				buttonView.getControl("btnTypeMM").fillColor = typeId.equals("ALGMM") ? foreColor : backColor;

				buttonView.getControl("btnBuy").textColor = side.equals("B") ? backColor : foreColor;
				buttonView.getControl("btnSell").textColor = side.equals("S") ? backColor : foreColor;
				buttonView.getControl("btnShort").textColor = side.equals("H") ? backColor : foreColor;
				buttonView.getControl("btnCover").textColor = side.equals("C") ? backColor : foreColor;

				buttonView.getControl("btnBuy").fillColor = side.equals("B") ? foreColor : backColor;
				buttonView.getControl("btnSell").fillColor = side.equals("S") ? foreColor : backColor;
				buttonView.getControl("btnShort").fillColor = side.equals("H") ? foreColor : backColor;
				buttonView.getControl("btnCover").fillColor = side.equals("C") ? foreColor : backColor;

				buttonView.getControl("btnBuy").strokeColor = side.equals("B") ? backColor : foreColor;
				buttonView.getControl("btnSell").strokeColor = side.equals("S") ? backColor : foreColor;
				buttonView.getControl("btnShort").strokeColor = side.equals("H") ? backColor : foreColor;
				buttonView.getControl("btnCover").strokeColor = side.equals("C") ? backColor : foreColor;

				sendView.getControl("btnSend").fillColor = backColor;
				sendView.getControl("btnSend").textColor = foreColor;

				buttonView.getControl("@buylimit").textColor = foreColor;
				buttonView.getControl("buylimit").textColor = foreColor;
				buttonView.getControl("@onhand").textColor = foreColor;
				buttonView.getControl("onhand").textColor = foreColor;

				// Type buttons are placed right to left in steps of 5 starting at 95. With all
				// flags set, MM stays at 95 and types 4, 3, 2 and 1 land at 90, 85, 80 and 75.
				// Without flag 16, type 4 takes 95.
				float x = 95;

				if (AppSession.hasFlag(16))
				{
					buttonView.getControl("btnTypeMM").visible = true;
					x = 90;
				}

				if (AppSession.hasFlag(64))
				{
					if (!AppSession.isEntryAccount || !AppSession.isCreditBalanceAccount())
					{
						buttonView.getControl("btnType4").visible = true;
						buttonView.setLeft("btnType4", x);
						x -= 5;
					}
				}

				if (AppSession.hasFlag(32))
				{
					buttonView.getControl("btnType3").visible = true;
					buttonView.setLeft("btnType3", x);
					x -= 5;
				}

				if (AppSession.hasFlag(2))
				{
					buttonView.getControl("btnType2").visible = true;
					buttonView.setLeft("btnType2", x);
					x -= 5;
				}

				if (AppSession.hasFlag(1))
				{
					buttonView.getControl("btnType1").visible = true;
					buttonView.setLeft("btnType1", x);
				}

				// ALGTS shifts the condition controls right so that the timing field can use the
				// left slot.
				if (typeId.equals("ALGTS"))
				{
					conditionView.setLeft("@lbT1Cond", 14);
					conditionView.setLeft("cbT1Cond", 14);
					conditionView.setLeft("@lbT1CondValue", 44);
					conditionView.setLeft("tbT1CondValue", 44);
					conditionView.setLeft("cbT1CondValue", 44);
					conditionView.setLeft("@lbVolumeT1", 57);
					conditionView.setLeft("tbVolumeT1", 57);
					conditionView.setLeft("@lbPriceT1", 74);
					conditionView.setLeft("tbPriceT1", 74);
					conditionView.setLeft("chbPriceMPT1", 87);
				}
				else if (typeId.equals("ALG1") || typeId.equals("ALGSF"))
				{
					conditionView.setLeft("@lbT1Cond", 1);
					conditionView.setLeft("cbT1Cond", 1);
					conditionView.setLeft("@lbT1CondValue", 31);
					conditionView.setLeft("tbT1CondValue", 31);
					conditionView.setLeft("cbT1CondValue", 31);
					conditionView.setLeft("@lbVolumeT1", 44);
					conditionView.setLeft("tbVolumeT1", 44);
					conditionView.setLeft("@lbPriceT1", 61);
					conditionView.setLeft("tbPriceT1", 61);
					conditionView.setLeft("chbPriceMPT1", 74);
				}

				// Every accepted switch empties the form for the new type.
				clearAutoTrade();
				invalidate();
			}
		}
		catch (Exception er)
		{
			AppSession.logError("SetActiveControlByType", er);
		}
	}

	private void showSplash(boolean show, String description)
	{
		// Used by OrderSender to show progress over the form while a send is in flight.
		stockView.getControl("splash").text = description;
		stockView.getControl("splash").visible = show;

		invalidateRect(stockView.getControl("splash").bounds);
	}

	private void setNewStockInfo(final String symbol)
	{
		// An empty symbol, or one picked while a quote load is running, is ignored.
		try
		{
			if (symbol.equals("") || fetchSuppressed)
				return;

			// The symbol is looked up in stockStore first. If quoteId is not positive, derivStore
			// is tried, where the series must also be active.
			QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(symbol);

			if (quote.quoteId > 0)
			{
				stockIsTfex = true;
				stockCode = quote.symbol;
			}
			else
			{
				final OrderBook.Order final_order = AppSession.derivStore.getByName(symbol);

				if (final_order.orderId > 0 && final_order.isActive())
				{
					stockIsTfex = false;
					stockCode = final_order.orderName;
				}
				else
				{
					// An unknown symbol keeps the previous stockCode and header.
					postAlert("Unknow symbol '" + symbol + "'");
					return;
				}
			}

			// Font size follows the text as typed, not the resolved name.
			resizeSymbol(symbol);

			// While a quote load is running (fetchSuppressed), a new symbol is ignored above, so
			// stockCode, the displayed text and the loaded prices stay together.
			if (!fetchSuppressed)
				if (!stockCode.equals(""))
				{
					stockView.setText("stock", symbol);

					// QuoteLoader refreshes the header and book for the resolved code.
					new BackgroundTask().execute(quoteLoader, stockCode);
				}
		}
		catch (Exception err)
		{
			AppSession.logError("SetNewStockInfo", err);
		}
	}

	private void setOnHand()
	{
		// Shows 0 when no matching position row exists.
		long OnHand = 0;

		try
		{
			if (AppSession.isEntryAccount)
			{
				if(stockPositionData != null && stockPositionData.containsRecord("STOCK_POSITION"))
				{
					String type = "";

					// Short (H) reads the "B" position and cover (C) reads the "S" position. Other
					// sides look for a row whose trimmed position_type is empty.
					if (side.equals("H"))
						type = "B";
					else if (side.equals("C"))
						type = "S";

					for (final ValueIndex record : stockPositionData.getRecord("STOCK_POSITION").getRows())
					{
						// The first row with trustee_id "0" and the wanted position type wins.
						if (record.lookup("trustee_id").toString().trim().equals("0") && record.lookup("position_type").toString().trim().equals(type))
						{
							OnHand = ValueFormatter.toLong(record.lookup("onhand").toString());
							break;
						}
					}
				}
			}
			else if(tfexPositionData != null && tfexPositionData.containsRecord("ITDSD_Get_Cust_Posi") && tfexPositionData.getRecord("ITDSD_Get_Cust_Posi").getRows().size() > 0)
			{
				// Non-entry accounts show CurrentQty from the first position row.
				OnHand = ValueFormatter.toLong(tfexPositionData.getRecord("ITDSD_Get_Cust_Posi").getRow(0).lookup("CurrentQty").toString());
			}

			buttonView.getControl("onhand").text = ValueFormatter.formatDecimal(OnHand, true, "");
			invalidateRect(buttonView.getBounds("onhand"));
		}
		catch (Exception er)
		{
			AppSession.logError("SetOnHand", er);
		}
	}

	private void setSplashShown(boolean shown)
	{
		// The label is moved over the grid, which starts higher under ALGMM.
		if (typeId.equals("ALGMM"))
			stockView.getControl("splashVieworder").bounds = new Rect((int)(45 * width), (int)(13 * scale), (int)(width * 55), (int)(scale * 14.1F));
		else
			stockView.getControl("splashVieworder").bounds = new Rect((int)(45 * width), (int)(18 * scale), (int)(width * 55), (int)(scale * 19.1F));

		// This flag is what stops reloadOrders from queuing a second fetch while one is running.
		splashShown = shown;

		stockView.getControl("splashVieworder").visible = splashShown;
		invalidateRect(stockView.getControl("splashVieworder").bounds);
	}

	/**
	 * splashShown gates reloadOrders. fetchSuppressed is set by QuoteLoader through setLoading and
	 * gates setNewStockInfo.
	 */
	private boolean splashShown = false, fetchSuppressed = false;

	private void setSlippageVisible(boolean isShow)
	{
		try
		{
			// Only ALG1 and ALGSF react to this, so slippage is never shown under ALGTS.
			if (typeId.equals("ALG1") || typeId.equals("ALGSF"))
			{
				conditionView.getControl("@slippage1").visible = isShow;
				conditionView.getControl("slippage1").visible = isShow;

				// Showing slippage moves volume from 44 to 55, price from 61 to 72 and MP from 74
				// to 85. Hiding it moves them back.
				if (isShow)
				{
					conditionView.setLeft("@lbVolumeT1", 55);
					conditionView.setLeft("tbVolumeT1", 55);
					conditionView.setLeft("@lbPriceT1", 72);
					conditionView.setLeft("tbPriceT1", 72);
					conditionView.setLeft("chbPriceMPT1", 85);
				}
				else
				{
					conditionView.setLeft("@lbVolumeT1", 44);
					conditionView.setLeft("tbVolumeT1", 44);
					conditionView.setLeft("@lbPriceT1", 61);
					conditionView.setLeft("tbPriceT1", 61);
					conditionView.setLeft("chbPriceMPT1", 74);
				}
			}
		}
		catch (Exception err)
		{
			AppSession.logError("SetPositionSlipPage", err);
		}
	}

	private void setLoading(boolean isShow)
	{
		// Held true from the start of QuoteLoader's work until its onResult finishes.
		fetchSuppressed = isShow;
	}

	private List<String> getValueItems(String code)
	{
		List<String> items = new ArrayList<>();

		try
		{
			// Period-based conditions get 1 to 60 in steps of 1, then 70, 75, 80 and 90 to 200 in
			// steps of 10, which makes 75 items. Both branches build the same list.
			if (code.toLowerCase().contains("sma"))
			{
				for (int i = 1; i <= 200; i++)
				{
					if (i <= 60)
						items.add(String.valueOf(i));
					else if (i == 70 || i == 75 || i == 80 || i == 90 || i == 100 || i == 110 || i == 120 || i == 130
							|| i == 140 || i == 150 || i == 160 || i == 170 || i == 180 || i == 190 || i == 200)
						items.add(String.valueOf(i));
				}
			}
			else if (code.toLowerCase().contains("break") || code.toLowerCase().contains("hhv")
					|| code.toLowerCase().contains("llv") || code.toLowerCase().contains("discount")
					|| code.toLowerCase().contains("rebound"))
			{
				for (int i = 1; i <= 200; i++)
				{
					if (i <= 60)
						items.add(String.valueOf(i));
					else if (i == 70 || i == 75 || i == 80 || i == 90 || i == 100 || i == 110 || i == 120 || i == 130
							|| i == 140 || i == 150 || i == 160 || i == 170 || i == 180 || i == 190 || i == 200)
						items.add(String.valueOf(i));
				}
			}
		}
		catch (Exception err)
		{
			AppSession.logError("SetValueItems", err);
		}
		// Any text that names no period-based condition yields an empty list.
		return items;
	}

	private void showMoreInfo(boolean visible)
	{
		try
		{
			// Closing only hides the strip and relabels the button. The copied text stays until
			// the next open or list reload.
			moreInfoShown = visible;
			orderDetailView.enabled = visible;

			if (visible)
			{
				historyView.getControl("moreinfo").text = "Close More Info";
				if (orderGrid.selectedRow > -1)
				{
					final GridRow row = orderGrid.getRow(orderGrid.selectedRow);

					// The "expire" item shows the row's "limit" column, which already holds
					// "Today" or a formatted date.
					orderDetailView.getItem("expire").text = row.getState("limit").label;
					orderDetailView.getItem("groupcancel").text = row.getState("groupcancel").label;
					orderDetailView.getItem("mm_src_ordno").text = row.getState("mm_src_ordno").label;

					orderDetailView.getItem("stimeinfo").text = row.getState("stimeinfo").label;
					orderDetailView.getItem("ordernoinfo").text = row.getState("ordernoinfo").label;
					orderDetailView.getItem("errorinfo").text = row.getState("errorinfo").label;
					orderDetailView.getItem("stop_time").text = row.getState("stop_time").label;
					orderDetailView.getItem("slip_page").text = row.getState("slip_page").label;

					orderDetailView.getItem("tfex_position").text = row.getState("tfex_position").label;
				}
			}
			else
				historyView.getControl("moreinfo").text = "More Info";

			invalidate();
		}
		catch (Exception er)
		{
			AppSession.logError("ShowMoreInfo", er);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			// Until the disclaimer is accepted, draw stays blank. The reply arrives as messageType
			// 5.
			if (!AppSession.isAutoTradeAccepted)
				AppSession.mainActivity.createConfirmDialogAsync("Auto Trade Disclaimer.");

			// Live messages are held off while state is rebuilt, and allowed again at the end.
			active = false;
			// The current type is kept but the side is cleared, which also empties the form.
			setActiveControl(typeId, "");

			// Stored in AppSession so that other code sees the reset filter.
			AppSession.statusFilter = "ALL";

			// Restores the symbol that clear saved last time.
			setNewStockInfo(AppSession.lastStockCode);
			reloadOrders();
			startReloadCredit();

			active = true;
		}
		catch (Exception ex)
		{
			AppSession.logError("AutoTradeTabEx.OnInit", ex);
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint)
	{
		try
		{
			// Nothing is painted until the account has accepted the disclaimer.
			if (!AppSession.isAutoTradeAccepted)
				return;

			// Panels are painted in this order, so later ones cover earlier ones. stockView goes
			// last so its splash labels sit on top of the grid.
			priceLine.draw(canvas, paint);
			tradeBook.draw(canvas, paint);
			barView.draw(canvas, paint);
			buttonView.draw(canvas, paint);
			sendView.draw(canvas, paint);
			historyView.draw(canvas, paint);
			orderGrid.draw(canvas, paint);
			orderDetailView.draw(canvas, paint);

			conditionView.draw(canvas, paint);
			advancedView.draw(canvas, paint);
			stockView.draw(canvas, paint);
		}
		catch (Exception er)
		{
			AppSession.logError("OnRepaint", er);
		}
	}

	@Override
	public void onMessage(final String controlId, int messageType, final String param)
	{
		try
		{
			// Type 1 is a symbol pick (applied only when the search button started it), followed
			// by a credit reload for that symbol. Type 4 is the confirmation reply, type 7
			// re-initialises, and type 5 is the disclaimer reply.
			if (messageType == 1)
			{
				if (symbolPending)
					setNewStockInfo(param);

				startReloadCredit();
			}
			else if (messageType == 4)
			{
				if (controlId.equals("OK"))
				{
					// Sends pendingRequest. Any answer other than OK just brings Send back.
					new BackgroundTask().execute(new OrderSender("S"), "");
				}
				else
					sendView.getControl("btnSend").enabled = true;
			}
			else if (messageType == 7)
			{
				// Same re-initialisation as reset, without the disclaimer check.
				setActiveControl(typeId, "");
				reloadOrders();
				startReloadCredit();
			}
			else if (messageType == 5)
			{
				if (controlId.equals("confirmdisclaimer"))
					startRegisterAsync();
				else if (controlId.equals("canceldisclaimer"))
				{
					AppSession.logDebug("AutoTrade.OpenPage");
					// Declining the disclaimer leaves the screen.
					mainView.openPage("My List");
				}
			}

			// Dialog results are routed by type as well as by name, so a stray reply for another
			// type's control is ignored.
			switch (typeId)
			{
				case "ALG1":
				case "ALGSF":
				case "ALGTS":
				{
					switch (controlId)
					{
						case "tbVolumeT1":
						{
							conditionView.getControl(controlId).text = ValueFormatter.formatAmount(param, true);
							break;
						}
						case "tbPriceT1":
						{
							// Typing a price unticks MP.
							conditionView.getControl("chbPriceMPT1").selected = false;
							conditionView.getControl(controlId).text = ValueFormatter.formatNumber(param);
							break;
						}
						case "tbT1CondValue":
						{
							conditionView.getControl(controlId).text = ValueFormatter.formatNumber(param);
							break;
						}
						case "cbT1CondValue":
						{
							conditionView.getControl(controlId).text = ValueFormatter.formatNumber(param);
							break;
						}
						case "cbPosition":
							buttonView.getControl(controlId).text = param;
							break;
						case "slippage1":
						case "cbT1Cond":
						case "stoptime":
							conditionView.getControl(controlId).text = param;
							if (controlId.equals("cbT1Cond"))
							{
								// Period-based conditions, whose text contains "Day", swap the
								// value box for the period combo and relabel it "Periods".
								if (param.contains("Day"))
								{
									conditionView.getControl("tbT1CondValue").visible = false;
									conditionView.getControl("cbT1CondValue").visible = true;
									conditionView.getControl("@lbT1CondValue").text = "Periods";
								}
								else
								{
									conditionView.getControl("tbT1CondValue").visible = true;
									conditionView.getControl("cbT1CondValue").visible = false;
									conditionView.getControl("@lbT1CondValue").text = "Value";
								}

								// Slippage is shown for discount and rebound conditions, for
								// example "Last < Discount High (Day)".
								setSlippageVisible((param.toLowerCase().contains("discount") || param.toLowerCase().contains("rebound")));
							}
							break;
					}
					break;
				}
				case "ALG2":
				{
					switch (controlId)
					{
						case "cbT2CondTakeProfit":
						case "valueLastT2":
						case "tbSlippage2":
						case "valueT2CutLoss":
						case "valueT2CutLoss_1":
						case "valueT2TrailStop":
							advancedView.getControl(controlId).text = param;
							break;
						case "volumeLastT2":
							advancedView.getControl(controlId).text = ValueFormatter.formatAmount(param, true);
							break;
						case "tbT2TakeProfitPrice":
							// Upper-cased first, so a typed "mp" is stored as "MP".
							advancedView.getControl(controlId).text = ValueFormatter.formatNumber(param.toUpperCase());
							break;
						case "cbPosition":
							buttonView.getControl(controlId).text = param;
							break;
						case "cbT2CondTrailStop":
							advancedView.getControl(controlId).text = param;

							final String iTxt = param.toLowerCase();

							// Trailing-stop slippage follows the same discount-or-rebound rule as
							// the simple types.
							if (iTxt.contains("discount") || iTxt.contains("rebound"))
							{
								advancedView.getControl("@lbSlippage2").visible = true;
								advancedView.getControl("tbSlippage2").visible = true;
							}
							else
							{
								advancedView.getControl("@lbSlippage2").visible = false;
								advancedView.getControl("tbSlippage2").visible = false;
							}
							break;
						case "cbT2CondCutLoss":
							advancedView.getControl(controlId).text = param;

							// "low" and "high" are checked before "last", so "Last < Break Low"
							// shows the period combo and plain "Last <" shows the free-value box.
							if (advancedView.getControl("cbT2CondCutLoss").text.toLowerCase().contains("low") || advancedView.getControl("cbT2CondCutLoss").text.toLowerCase().contains("high"))
							{
								advancedView.getControl("@valueT2CutLoss").text = "Period";
								advancedView.getControl("valueT2CutLoss").visible = true;

								advancedView.getControl("valueT2CutLoss_1").visible = false;
							}
							else if (advancedView.getControl("cbT2CondCutLoss").text.toLowerCase().contains("last"))
							{
								advancedView.getControl("@valueT2CutLoss").text = "Value";
								advancedView.getControl("valueT2CutLoss").visible = false;
								advancedView.getControl("valueT2CutLoss_1").visible = true;
							}

							break;
					}
					break;
				}
				case "ALGMM":
				{
					// The MM pin is stored in AppSession just like the send-panel pin.
					if (controlId.equals("pinMM"))
					{
						AppSession.setPinCode(param);
						historyView.getControl("pinMM").text = "*****";
					}
					break;
				}
			}

			// These controls exist for every type, so they are handled after the type switch.
			switch (controlId)
			{
				// OrderLoader reads the combo texts, so changing either filter refetches the list.
				case "cbHistory":
					historyView.setText("cbHistory", param);
					reloadOrders();
					break;
				case "cbExpire":
					sendView.getControl("cbExpire").text = param;
					break;
				case "cbStatus":
					historyView.setText(controlId, param);
					reloadOrders();
					break;
				case "pin":
					AppSession.setPinCode(param);
					sendView.getControl("pin").text = "*****";
					break;
			}

			// Redraws once for whatever the reply changed.
			invalidate();
		}
		catch (Exception er)
		{
			AppSession.logError("ReceiveSymbol", er);
		}
	}

	@Override
	public void clear()
	{
		try
		{
			// Stops live messages before anything is released.
			active = false;

			// Saved so that the next reset reopens the same symbol.
			if (!stockCode.equals(""))
				AppSession.lastStockCode = stockCode;

			// initView runs only from the constructor, so once these are released this instance
			// cannot draw or take touches again. Later calls throw inside their try blocks and are
			// only logged.
			if (priceLine != null)
			{
				priceLine.release();
				priceLine = null;
			}

			if (tradeBook != null)
			{
				tradeBook.destroy();
				tradeBook = null;
			}

			if (buttonView != null)
			{
				buttonView.dispose();
				buttonView = null;
			}

			if (sendView != null)
			{
				sendView.dispose();
				sendView = null;
			}

			if (conditionView != null)
			{
				conditionView.dispose();
				conditionView = null;
			}

			if (advancedView != null)
			{
				advancedView.dispose();
				advancedView = null;
			}

			if (historyView != null)
			{
				historyView.dispose();
				historyView = null;
			}

			if (orderGrid != null)
			{
				orderGrid.destroy();
				orderGrid = null;
			}

			if (stockView != null)
			{
				stockView.dispose();
				stockView = null;
			}

			if (quoteData != null)
			{
				quoteData.clearRecords();
				quoteData = null;
			}

			if (orderData != null)
			{
				orderData.clearRecords();
				orderData = null;
			}

			if (stockPositionData != null)
			{
				stockPositionData.clearRecords();
				stockPositionData = null;
			}

			if (tfexPositionData != null)
			{
				tfexPositionData.clearRecords();
				tfexPositionData = null;
			}

			// Bitmap.recycle frees the pixel memory, and a recycled bitmap cannot be drawn
			// afterwards.
			switchOnBitmap.recycle();
			switchOnBitmap = null;

			switchOffBitmap.recycle();
			switchOffBitmap = null;

			checkedBitmap.recycle();
			checkedBitmap = null;

			uncheckedBitmap.recycle();
			uncheckedBitmap = null;

			searchBitmap.recycle();
			searchBitmap = null;

			refreshBitmap.recycle();
			refreshBitmap = null;

			sellRect = null;
			shortRect = null;
			coverRect = null;

			pendingRequest = null;

			// side and stockCode become null here, which is why the gate above is cleared first.
			stockCode = null;
			historyMode = null;
			side = null;

			if (t1Conditions != null)
				t1Conditions = null;

			if (statusOptions != null)
				statusOptions = null;

			if (expireOptions != null)
				expireOptions = null;

			if (takeProfitConditions != null)
				takeProfitConditions = null;

			if (trailConditions != null)
				trailConditions = null;

			if (cutLossConditions != null)
				cutLossConditions = null;
		}
		catch (Exception err)
		{
			AppSession.logError("OnExit.", err);
		}
	}

	@Override
	public void handleOrder(Message msg, OrderBook.Order order)
	{
		try
		{
			// Ignored while inactive, which includes the time during reset and any time after
			// clear.
			if (!active)
				return;

			if (order != null)
			{
				// A last-sale message for the shown series updates the header. updateLastPriceTfex
				// requests no redraw itself, and none is requested here either.
				if (order.orderName.equals(stockCode) && msg.getCode().equals("LS"))
				{
					if (msg.getCode().equals("LS"))
					{
						final LastSaleMessage message = (LastSaleMessage)msg;
						updateLastPriceTfex(message.price, message.accVolume, message.accValue, order);
					}
				}
				else if (msg.getCode().equals("TP"))
				{
					// Top-price messages update the book only for the series currently shown.
					final TopPriceUpdate depthUpdate = (TopPriceUpdate)msg;

					if (order.orderName.equals(stockCode))
					{
						// The price is passed as a string because the shared formatter works on
						// text.
						updateTopPriceTfex(depthUpdate.side, Double.toString(depthUpdate.price1), depthUpdate.volume1, order);
						invalidateRect(tradeBook.getBounds());
					}
				}
			}
		}
		catch (final Exception er)
		{
			AppSession.logError("ReceiveMessageTFEX", er);
		}
	}

	@Override
	public void handleQuote(Message msg, QuoteBook.Quote quote)
	{
		try
		{
			if (!active)
				return;

			// Equity messages: TP is the best bid or offer, and L+ is a deal carrying running
			// totals.
			if (msg.getCode().equals("TP"))
			{
				final DepthUpdate message = (DepthUpdate)msg;

				if (quote.symbol.equals(stockCode))
				{
					// Volumes arrive in lots and are turned into shares, so 25 lots with a lot
					// size of 100 shows as 2,500.
					updateTopPrice(message.side, message.price1, (quote.lotSize * message.volume1), quote);
					invalidateRect(tradeBook.getBounds());
				}
			}
			else if (msg.getCode().equals("L+"))
			{
				final DealMessage message = (DealMessage)msg;
				// The accumulated volume is scaled by lot size too, so the average price divides
				// value by shares.
				if (quote.symbol.equals(stockCode))
					updateLastPrice(message.price, quote.lotSize * message.getAccVolume(), message.accValue, quote);
			}
		}
		catch (Exception er)
		{
			AppSession.logError("ReceiveMessage", er);
		}
	}

	@Override
	public void onTouch(View view, MotionEvent motionEvent)
	{
		try
		{
			// Every panel sees every event, and each one decides for itself whether the touch hit
			// one of its controls.
			stockView.onTouch(motionEvent);
			buttonView.onTouch(motionEvent);
			sendView.onTouch(motionEvent);

			conditionView.onTouch(motionEvent);
			advancedView.onTouch(motionEvent);
			historyView.onTouch(motionEvent);

			orderGrid.onTouchEvent(motionEvent);
		}
		catch (Exception er)
		{
			AppSession.logError("onTouch", er);
		}
	}

	/**
	 * Fetches the order list for the current type and filters, then fills the grid. The filters
	 * are read from the history bar when the work starts.
	 */
	private class OrderLoader implements BackgroundWork<Boolean>
	{

		@Override
		public Boolean doInBackground(Object... paramss)
		{
			try
			{
				// Raising the splash first blocks overlapping reloads through reloadOrders.
				setSplashShown(true);

				final String fetchMode = StatusConverter.nameToCode(historyView.getControl("cbStatus").text);
				historyMode = historyView.getControl("cbHistory").text;

				// The last argument asks for history rows instead of active ones.
				final String fetchResult = AppSession.orderServerApi.getAutoTradeOrders(AppSession.loginUserId, AppSession.currentAccount, typeId, "", "", fetchMode, historyMode.toLowerCase().equals("history"));

				// A null or empty reply returns false, and the grid keeps its current rows.
				if (fetchResult != null && !fetchResult.equals(""))
				{
					if (orderData == null)
						orderData = new DataSet();
					else
						orderData.clearRecords();

					DataSetParser.parseDataSet(fetchResult, orderData);

					return true;
				}
			}
			catch (Exception err)
			{
				AppSession.logError("doWork", err);
			}

			return false;
		}

		@Override
		public void onResult(Boolean status)
		{
			try
			{
				final boolean doSuccess = Boolean.parseBoolean(status.toString());

				if(doSuccess)
				{
					// Rows come from the AUTO record, and the grid is resized to that count before
					// it is filled.
					if (orderData != null && orderData.getRecord("AUTO").getRows().size() > 0)
					{
						orderGrid.setRowCount(orderData.getRecord("AUTO").getRows().size());
						orderGrid.clearAllText();

						orderDetailView.resetText();
						// Reset so that the first row always shows its reference number.
						lastRefNo = -1;
						int i = 0;
						for (ValueIndex record : orderData.getRecord("AUTO").getRows())
						{
							updateStopOrderRow(record, i);

							i++;
						}

						// The first row is selected, so Cancel and More Info have a target
						// straight away.
						orderGrid.selectRow(0);
					}
					else
					{
						// An empty AUTO record blanks the grid.
						orderGrid.clearAllText();
						orderGrid.setRowCount(0);
					}

					orderData.clearRecords();
				}

				// Lowered on failure too, so reloads are not blocked afterwards.
				setSplashShown(false);

				invalidateRect(orderGrid.getBounds());
			}
			catch (Exception err)
			{
				AppSession.logError("doWorkCompleted", err);
			}
		}
	}

	/**
	 * Copies one AUTO record into a grid row, including the hidden columns used by Cancel and More
	 * Info. A repeated reference number leaves the first four cells blank.
	 */
	@SuppressLint ("SimpleDateFormat")
	private void updateStopOrderRow(final ValueIndex record, final int rowId)
	{
		try
		{
			final String side = record.lookup("ord_side").toString();
			final String status = record.lookup("status").toString();
			final int op_type = ValueFormatter.toInt(record.lookup("operator_type").toString());
			final double check_price = ValueFormatter.toDouble(record.lookup("check_price").toString());
			final double value = ValueFormatter.toDouble(record.lookup("value").toString());
			final long ref_no = ValueFormatter.toLong(record.lookup("ref_no").toString());
			final GridRow row = orderGrid.getRow(rowId);

			if (ref_no != lastRefNo)
			{
				lastRefNo = ref_no;

				row.getState("ref_no").label = record.lookup("ref_no").toString();
				row.getState("side").label = side;
				row.getState("stock").label = record.lookup("stock").toString();
				row.getState("volume").label = ValueFormatter.formatAmount(record.lookup("ord_volume").toString(), true);
			}

			// The hidden cells are always filled, even when the visible ones are left blank.
			row.getState("ref_no_link").label = record.lookup("ref_no").toString();
			row.getState("stock_tmp").label = record.lookup("stock").toString();

			row.getState("status").label = StatusConverter.statusText(status);
			row.getState("price").label = ValueFormatter.formatNumber(record.lookup("ord_price").toString());

			// A 6-character time is treated as a time of day. Anything else is parsed as yyyyMMdd
			// and shown as "dd MMM yy". A parse failure throws into the catch, leaving the
			// remaining cells of the row unset.
			if (record.lookup("time").toString().length() == 6)
				row.getState("sent_time").label = ValueFormatter.formatTime(record.lookup("time").toString());
			else
			{
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
				Date date = fmt.parse(record.lookup("time").toString());

				if (date != null)
					row.getState("sent_time").label = new SimpleDateFormat("dd MMM yy").format(date);
			}

			// The condition text is built from the record's type, field, operator, value and check
			// price.
			row.getState("condition").label = TradeHelper.buildConditionText(record.lookup("type_id").toString(), record.lookup("field_type").toString().trim(), op_type, value, check_price,
					false);

			if (!record.lookup("expire_date").toString().equals(""))
			{
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

				// Today's expiry date is shown as "Today".
				if (record.lookup("expire_date").toString().equals(fmt.format(new Date())))
					row.getState("limit").label = "Today";
				else
				{
					Date date = fmt.parse(record.lookup("expire_date").toString());

					if (date != null)
						row.getState("limit").label = new SimpleDateFormat("dd MMM yy").format(date);
				}
			}

			row.getState("groupcancel").label = record.lookup("group_cancel").toString();
			row.getState("stimeinfo").label = ValueFormatter.formatTime(record.lookup("mtime").toString());
			// Boolean.parseBoolean is true only for "true" in any case, which shows as "0". Every
			// other order number is shown as received.
			row.getState("ordernoinfo").label = Boolean.parseBoolean(record.lookup("order_number").toString()) ? "0"
					: record.lookup("order_number").toString();
			row.getState("errorinfo").label = record.lookup("message").toString();

			row.getState("mm_src_ordno").label = record.lookup("mm_src_ordno").toString();
			row.getState("stop_time").label = ValueFormatter.formatTime(record.lookup("stop_time").toString());
			row.getState("slip_page").label = record.lookup("slip_page").toString();
			row.getState("tfex_position").label = record.lookup("tfex_position").toString();

			// Side colours differ by account kind: for entry accounts B is green, S red, H magenta
			// and C cyan, while for other accounts L is cyan and S magenta.
			if (AppSession.isEntryAccount)
				switch (side)
				{
					case "B":
					{
						row.getState("side").color = Color.GREEN;
						break;
					}
					case "S":
					{
						row.getState("side").color = Color.RED;
						break;
					}
					case "H":
					{
						row.getState("side").color = Color.MAGENTA;
						break;
					}
					case "C":
					{
						row.getState("side").color = Color.CYAN;
						break;
					}
				}
			else if (side.equals("L"))
				row.getState("side").color = Color.CYAN;
			else if (side.equals("S"))
				row.getState("side").color = Color.MAGENTA;

			row.getState("stock").color = Color.WHITE;
			row.getState("volume").color = Color.LTGRAY;
			row.getState("price").color = Color.LTGRAY;
			row.getState("status").color = Color.CYAN;
			row.getState("condition").color = AppSession.ColorPalette.yellowColor;

			invalidateRect(orderGrid.getBounds());
		}
		catch (final Exception er)
		{
			AppSession.logError("UpdateStopOrderToGridType2", er);
		}
	}

	/**
	 * Loads the snapshot for stockCode and writes it into the header and the top-of-book table.
	 * The loading flag blocks symbol changes until onResult ends.
	 */
	private class QuoteLoader implements BackgroundWork<Boolean>
	{

		@Override
		public Boolean doInBackground(Object... args)
		{
			try
			{
				setLoading(true);

				// Symbols found in stockStore use the quote API with the quote id, and derivative
				// series use the series API with the series code.
				if (stockIsTfex)
				{
					final QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(stockCode);
					final String fetchResult = AppSession.serverApi.getQuoteInfo(quote.quoteId, 0);

					if (quoteData != null)
						quoteData.clearRecords();

					// A fresh DataSet per load, so onResult never reads the previous symbol's
					// records.
					quoteData = new DataSet();

					if (fetchResult != null && !fetchResult.equals(""))
					{
						DataSetParser.parseDataSet(fetchResult, quoteData);

						return true;
					}
				}
				else
				{
					final OrderBook.Order order = AppSession.derivStore.getByName(stockCode);
					final String fetchResult = AppSession.secondFactorState.getSeriesInfo(stockCode, order.code, 0);

					if (quoteData != null)
						quoteData.clearRecords();

					quoteData = new DataSet();

					if (fetchResult != null && !fetchResult.equals(""))
					{
						DataSetParser.parseDataSet(fetchResult, quoteData);

						return true;
					}
				}
			}
			catch (Exception err)
			{
				AppSession.logError("doWork", err);
			}

			return false;
		}

		@Override
		public void onResult(Boolean status)
		{
			try
			{
				final boolean doSuccess = Boolean.parseBoolean(status.toString());

				if(doSuccess)
				{
					// The header and book are blanked first, so fields missing from the reply show
					// empty.
					priceLine.resetText();
					tradeBook.clearAllText();

					if (quoteData != null)
					{
						if (stockIsTfex)
						{
							final QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(stockCode);

							// Bid, offer and name come from the first security_stat row. Equities
							// report the offer side as "S".
							if (quoteData.containsRecord("security_stat") && quoteData.getRecord("security_stat").getRows().size() > 0)
							{
								ValueIndex record = quoteData.getRecord("security_stat").getRow(0);
								updateTopPrice("B", record.lookup("bid_price1").toString(), ValueFormatter.toLong(record.lookup("bid_volume1").toString()), quote);
								updateTopPrice("S", record.lookup("offer_price1").toString(), ValueFormatter.toLong(record.lookup("offer_volume1").toString()), quote);

								priceLine.getItem("stockname").text = record.lookup("security_name").toString();
							}

							// Last price, accumulated volume and value are taken from the same row
							// for the header.
							if (quoteData.containsRecord("security_stat") && quoteData.getRecord("security_stat").getRows().size() > 0)
							{
								ValueIndex record = quoteData.getRecord("security_stat").getRow(0);

								updateLastPrice(ValueFormatter.toDouble(record.lookup("last_sale_price").toString()),
										ValueFormatter.toLong(record.lookup("accvolume").toString()),
										ValueFormatter.toDouble(record.lookup("accvalue").toString()), quote);
							}
						}
						else
						{
							final OrderBook.Order order = AppSession.derivStore.getByName(stockCode);

							if (quoteData.containsRecord("series_info") && quoteData.getRecord("series_info").getRows().size() > 0)
							{
								final ValueIndex record = quoteData.getRecord("series_info").getRow(0);

								final double lastPrice = ValueFormatter.toDouble(record.lookup("LastPrice").toString());
								final long turnOverQty = ValueFormatter.toLong(record.lookup("TurnOverQty").toString());
								final double turnOverValue = ValueFormatter.toDouble(record.lookup("TurnOverValue").toString());

								// The name is the product suffix followed by the series code.
								priceLine.getItem("stockname").text = AppSession.getProductSuffix(order.state) + " " + stockCode;
								updateLastPriceTfex(lastPrice, turnOverQty, turnOverValue, order);
							}

							if (quoteData.containsRecord("top_price") && quoteData.getRecord("top_price").getRows().size() > 0)
							{
								ValueIndex record = quoteData.getRecord("top_price").getRow(0);

								// Derivative books report the offer side as "A", which
								// updateTopPriceTfex expects.
								updateTopPriceTfex("B", record.lookup("BidPrice1").toString(), ValueFormatter.toLong(record.lookup("BidQty1").toString()), order);
								updateTopPriceTfex("A", record.lookup("AskPrice1").toString(), ValueFormatter.toLong(record.lookup("AskQty1").toString()), order);
							}
						}

						invalidate();
					}
				}
			}
			catch (final Exception err)
			{
				AppSession.logError("doWorkCompleted", err);
			}
			finally
			{
				// Cleared in finally, so a failed load still lets the user pick another symbol.
				setLoading(false);
			}
		}
	}

	/**
	 * Runs in two passes. "V" validates the form, builds pendingRequest and asks for confirmation.
	 * "S" checks the pin and sends the stored request.
	 */
	private class OrderSender implements BackgroundWork<Boolean>
	{
		/**
		 * Written in doInBackground and read in onResult: the server reply or exception text, and
		 * the pin-check message.
		 */
		private String response = "", message = "";
		private final String action;

		public OrderSender(final String actionName)
		{
			action = actionName;
		}

		@Override
		public Boolean doInBackground(Object... args)
		{
			try
			{
				if (action.equals("S"))
				{
					// The pin check sets AppSession.isPinVerified. When it fails, nothing is sent
					// and the message is shown in onResult.
					message = AppSession.checkPinCode();

					if (AppSession.isPinVerified)
					{
						showSplash(true, "loading...");
						// Sends whichever command is stored in pendingRequest, whether a cancel
						// (AX) or a new order (T1 or T2).
						response = AppSession.orderServerApi.sendOrder(pendingRequest.render());
					}
				}

				// Send is disabled in both passes. A failed validation leaves it disabled until
				// its alert is dismissed.
				sendView.getControl("btnSend").enabled = false;
				invalidateRect(sendView.getBounds("btnSend"));

				return true;
			}
			catch (Exception err)
			{
				// The exception text becomes the failure alert in onResult.
				response = err.getMessage();
			}

			return false;
		}

		@Override
		public void onResult(Boolean status)
		{
			try
			{
				if (!status)
				{
					showSplash(false, "");
					postAlert("Fail::" + response);
				}
				else
				{
					if (action.equals("V"))
					{
						// Validation stops at the first failed check, each with its own alert.
						// Because onWarningOk runs when that alert is dismissed, Send comes back
						// each time.
						if (!AppSession.isEntryOrdAccount(AppSession.currentAccount.trim()))
						{
							postAlert(AppSession.currentAccount + " is not allowed to buy / sell.");
							return;
						}
						else if (AppSession.pinRetryCount >= AppSession.pinRetryLimit)
						{
							// Once pin retries reach the limit, no order can be validated in this
							// session.
							postAlert("*** Pincode Locked. ***\nPlease logout and login again!");
							return;
						}
						else
						{
							sendView.getControl("btnSend").enabled = false;
							invalidateRect(sendView.getBounds("btnSend"));
						}

						if (stockCode.equals(""))
						{
							postAlert("Symbol is empty!!!");
							return;
						}

						// Check Symbol
						if (AppSession.isEntryAccount)
						{
							// Entry accounts must trade a symbol found in stockStore, and other
							// accounts an active derivative series.
							final QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(stockCode);

							if (quote.quoteId > 0)
								stockIsTfex = true;
							else
							{
								postAlert("Invalid order symbol '" + stockCode + "'");
								return;
							}
						}
						else
						{
							final OrderBook.Order final_order = AppSession.derivStore.getByName(stockCode);

							if (final_order.orderId > 0 && final_order.isActive())
								stockIsTfex = false;
							else
							{
								postAlert("Invalid order symbol '" + stockCode + "'");
								return;
							}
						}

						// Left empty for entry accounts. For others it becomes O or C from the
						// position combo.
						String positionName = "";

						if (side.equals(""))
						{
							postAlert("Invalid Side!.");
							return;
						}

						if (!AppSession.isEntryAccount)
						{
							final String position = buttonView.getControl("cbPosition").text;

							if (position.toLowerCase().equals("open"))
								positionName = "O";
							else if (position.toLowerCase().equals("close"))
								positionName = "C";
							else
							{
								postAlert("Invalid Position!");
								return;
							}
						}

						int expire = 0;

						// "End Day" gives 1 and "30 Days" gives 30, and likewise for 60, 90 and
						// 180. Any other text stays 0 and is rejected.
						if (sendView.getControl("cbExpire").text.toLowerCase().contains("end"))
						{
							expire = 1;
						}
						else if (sendView.getControl("cbExpire").text.contains("30"))
						{
							expire = 30;
						}
						else if (sendView.getControl("cbExpire").text.contains("60"))
						{
							expire = 60;
						}
						else if (sendView.getControl("cbExpire").text.contains("90"))
						{
							expire = 90;
						}
						else if (sendView.getControl("cbExpire").text.contains("180"))
						{
							expire = 180;
						}

						if (expire < 1)
						{
							postAlert("Invalid expire!");
							return;
						}

						if (typeId.equals("ALG1") || typeId.equals("ALGSF") || typeId.equals("ALGTS"))
						{
							final AutoTradeT1Command command = new AutoTradeT1Command();
							command.account = AppSession.loginUserId;
							// The expiry in days is stored in validSeconds as is.
							command.validSeconds = expire;

							// Both codes come from the same combo text. "Last > SMA (Day)" gives
							// operator 3 and condition SMA.
							final int op_type = toOperatorCode(conditionView.getControl("cbT1Cond").text);
							final String type_id = toConditionCode(conditionView.getControl("cbT1Cond").text);

							if (type_id.equals(""))
							{
								postAlert("Invalid condition");
								return;
							}

							// check_price stays -1 for period conditions and takes the typed value
							// for plain Last or SET conditions.
							double value = 0, check_price = -1;

							String price = conditionView.getControl("tbPriceT1").text.replace(",", "");
							// An empty price becomes MP when the MP box is ticked, except for
							// short sells, which must carry a price.
							if (price.equals(""))
							{
								if (!side.equals("H"))
									if (conditionView.getControl("chbPriceMPT1").selected)
										price = "MP";
							}
							price = ValueFormatter.formatNumber(price);

							if (price.equals(""))
							{
								postAlert("Price is empty!");
								return;
							}

							long volume = 0;

							// isValidPrice shows its own alert, so this just returns.
							if (!isValidPrice(price))
							{
								return;
							}

							volume = ValueFormatter.toLong(conditionView.getControl("tbVolumeT1").text.replace(",", ""));

							if (volume <= 0)
							{
								postAlert("Invalid volume");
								return;
							}

							// Period conditions take their value from the period combo, and the
							// others take it from the typed value box.
							if (type_id.equals("SMA") || type_id.equals("HHV") || type_id.equals("LLV")
									|| type_id.equals("DISH") || type_id.equals("RBLOW"))
							{
								value = ValueFormatter.toDouble(conditionView.getControl("cbT1CondValue").text);
							}
							else
							{
								value = ValueFormatter
										.toDouble(conditionView.getControl("tbT1CondValue").text.replace(",", ""));

								// A short order's price must not be below its trigger value: with
								// a value of 10.50, a price of 10.00 is rejected.
								if (side.equals("H") && ValueFormatter.toDouble(price) < value)
								{
									postAlert("Invalid short price. [Price >= Value]");
									return;
								}

								check_price = value;
							}

							// Zero or negative values are rejected, including an unset period.
							if (value <= 0)
							{
								postAlert("Invalid value condition");
								return;
							}

							if (price.equals("MP") && side.equals("H"))
							{
								postAlert("MP doesn't support in Short!");
								return;
							}

							String stopTime = "";

							// ALGTS requires a stop time, sent without its colon.
							if (typeId.equals("ALGTS"))
							{
								stopTime = conditionView.getControl("stoptime").text.replace(":", "");

								if (stopTime.equals(""))
								{
									postAlert("Invalid Stop Time!");
									return;
								}
							}

							double slippage = 0;

							// Discount and rebound conditions need a slippage from 0.01 to 99
							// percent. Zero has its own message.
							if (type_id.equals("DISH") || type_id.equals("RBLOW"))
							{
								slippage = ValueFormatter.toDouble(conditionView.getControl("slippage1").text);

								if (slippage == 0)
								{
									postAlert("Invalid Slippage [More than Zero]!");
									return;
								}
								else if (!((slippage >= 0.01f) && (slippage <= 99f)))
								{
									postAlert("Invalid slip page! [0.01% - 99%]");
									return;
								}
							}

							command.detail = new OrderDetail(0, 0, typeId, AppSession.loginUserId, stockCode, type_id, op_type, value,
									check_price, AppSession.currentAccount, side, volume, price, "", AppSession.currentPcCode, "N", slippage,
									stopTime, stockIsTfex, positionName, "", "", AppSession.getIpAddress(true));

							// Stored until the confirmation reply arrives. onMessage then starts
							// the "S" pass to send it.
							pendingRequest = new CommandPadder();
							pendingRequest.formatWith("T1", command);

							String content = "";
							// The confirmation text names the index for ALGSF and Last for the
							// other simple types.
							String condPrefix = typeId.equals("ALGSF") ? "SET " : "Last ";

							switch (type_id)
							{
								case "SMA":
								{
									content = condPrefix + StatusConverter.operatorSymbol(op_type) + " SMA (" + value + ")";
									break;
								}
								case "HHV":
								{
									content = condPrefix + StatusConverter.operatorSymbol(op_type) + " Break High ("
											+ value + ")";
									break;
								}
								case "LLV":
								{
									content = condPrefix + StatusConverter.operatorSymbol(op_type) + " Break Low ("
											+ value + ")";
									break;
								}
								case "DISH":
								{
									content = condPrefix + StatusConverter.operatorSymbol(op_type) + " Discount High ("
											+ value + ")";
									break;
								}
								case "RBLOW":
								{
									content = condPrefix + StatusConverter.operatorSymbol(op_type) + " Rebound Low ("
											+ value + ")";
									break;
								}
								default:
								{
									// value is a double, so a period of 25 appears as "(25.0)" and
									// a plain value of 12.5 as "12.5".
									content = condPrefix + StatusConverter.operatorSymbol(op_type) + " " + value;
									break;
								}
							}

							if (typeId.equals("ALGTS"))
							{
								content += "\r\nTiming : " + ValueFormatter.formatTime(stopTime);
							}

							// The confirmation heading names the type. An unknown type leaves just
							// "Auto Trade : ".
							String message = "Auto Trade : ";
							switch (typeId)
							{
								case "ALGTS":
									message += "Timing Stop";
									break;
								case "ALG1":
									message += "Simple";
									break;
								case "ALGSF":
									message += "SET Filter";
									break;
							}

							message = message + "\nAccount : " + AppSession.currentAccount + "\n"
									+ TradeHelper.getSideName(side) + " : ‘"
									+ stockCode + "’\nVolume : " + ValueFormatter.formatAmount(volume, true)
									+ "\nPrice : " + price + "\nCondition : " + content;
							// Its answer returns as messageType 4 in onMessage.
							mainView.showConfirmDialogAsync(message);
						}
						else if (typeId.equals("ALG2"))
						{
							// The same group-cancel flag is set on every leg.
							final String groupCancel = advancedView.getControl("chkGroupcancel").selected ? "Y" : "N";
							// One volume is shared by all legs.
							final long volume = ValueFormatter.toLong(advancedView.getControl("volumeLastT2").text.replace(",", ""));

							if (volume <= 0)
							{
								postAlert("Invalid volume.");
								return;
							}

							final List<OrderDetail> subItems = new ArrayList<>();

							final AutoTradeT2Command command = new AutoTradeT2Command();
							command.account = AppSession.loginUserId;
							command.symbol = stockCode;
							command.side = side;
							command.validSeconds = expire;

							String assign = "", price = "";

							// Read even when take profit is not ticked, so an emptied price box
							// blocks any ALG2 send.
							price = advancedView.getControl("tbT2TakeProfitPrice").text;
							if (price.equals(""))
							{
								postAlert("Price is empty!");
								return;
							}

							// Each ticked checkbox adds one leg, numbered 1 for take profit, 2 for
							// trailing stop and 3 for cut loss. Unticked ones are skipped.
							if (advancedView.getControl("chbTakeProfit").selected)
							{
								final int op_type = toOperatorCode(advancedView.getControl("cbT2CondTakeProfit").text);
								final String type_id = toConditionCode(advancedView.getControl("cbT2CondTakeProfit").text);

								if (type_id.equals(""))
								{
									postAlert("Take Profit : Invalid condition");
									return;
								}

								double value = ValueFormatter.toDouble(advancedView.getControl("valueLastT2").text);
								if (value <= 0)
								{
									postAlert("Take Profit : Invalid value.");
									return;
								}

								// The take-profit value is used as both value and check price,
								// with the price from the price box.
								OrderDetail orDtl = new OrderDetail(0, 1, "ALG2", AppSession.loginUserId, stockCode, type_id,
										op_type, value, value, AppSession.currentAccount, side, volume, price, "", AppSession.currentPcCode, groupCancel, 0, "",
										stockIsTfex, positionName, "", "", AppSession.getIpAddress(true));
								subItems.add(orDtl);

								assign = "\nTake Profit : Last " + StatusConverter.operatorSymbol(op_type) + " "
										+ ValueFormatter.formatNumber(value);
							}

							if (advancedView.getControl("chbTrailingStop").selected)
							{
								final int op_type = toOperatorCode(advancedView.getControl("cbT2CondTrailStop").text);
								final String type_id = toConditionCode(advancedView.getControl("cbT2CondTrailStop").text);

								if (type_id.equals(""))
								{
									postAlert("Trailing Stop : Invalid condition");
									return;
								}

								// The trailing stop is sent with its period as the value, -1 as
								// the check price, and MP as the price.
								final int period = ValueFormatter.toInt(advancedView.getControl("valueT2TrailStop").text);
								if (period <= 0)
								{
									postAlert("Trailing Stop : Invalid value");
									return;
								}

								double slipPage = 0.00;
								// Same slippage range as the simple types, applied to discount and
								// rebound conditions.
								if (type_id.equals("DISH") || type_id.equals("RBLOW"))
								{
									slipPage = ValueFormatter.toDouble(advancedView.getControl("tbSlippage2").text);

									if (slipPage == 0)
									{
										postAlert("Invalid Slippage [More than Zero]!");
										return;
									}
									else if (!((slipPage >= 0.01f) && (slipPage <= 99f)))
									{
										postAlert("Invalid slip page! [0.01% - 99%]");
										return;
									}
								}

								OrderDetail orDtl = new OrderDetail(0, 2, "ALG2", AppSession.loginUserId, stockCode, type_id,
										op_type, period, -1, AppSession.currentAccount, side, volume, "MP", "", AppSession.currentPcCode, groupCancel, slipPage, "", stockIsTfex,
										positionName, "", "", AppSession.getIpAddress(true));
								subItems.add(orDtl);

								assign += "\nTrailing Stop : " + advancedView.getControl("cbT2CondTrailStop").text
										+ " Period(" + period + ")";
							}

							if (advancedView.getControl("chbCutLoss").selected)
							{
								final int op_type = toOperatorCode(advancedView.getControl("cbT2CondCutLoss").text);
								final String type_id = toConditionCode(advancedView.getControl("cbT2CondCutLoss").text);

								if (type_id.equals(""))
								{
									postAlert("Cut Loss : Invalid condition");
									return;
								}

								// Takes the period when one is chosen, and otherwise the free
								// value, since only one of the two inputs is shown at a time.
								double value = ValueFormatter.toDouble(advancedView.getControl("valueT2CutLoss").text);

								if (value <= 0)
									value = ValueFormatter.toDouble(advancedView.getControl("valueT2CutLoss_1").text);

								if (value <= 0)
								{
									postAlert("Cut Loss : Invalid value");
									return;
								}

								OrderDetail orDtl = new OrderDetail(0, 3, "ALG2", AppSession.loginUserId, stockCode, type_id,
										op_type, value, -1, AppSession.currentAccount, side, volume, "MP", "", AppSession.currentPcCode, groupCancel, 0, "", stockIsTfex, positionName, "", "",
										AppSession.getIpAddress(true));
								subItems.add(orDtl);

								// LAST conditions show the number as a value, and break conditions
								// show it as a period.
								assign += "\nCut loss : " + advancedView.getControl("cbT2CondCutLoss").text
										+ (type_id.equals("LAST") ? " " + ValueFormatter.formatNumber(Double.valueOf(value)) : " Period("+ ValueFormatter.formatNumber(Double.valueOf(value)) + ")");
							}

							// At least one leg must be ticked before anything is stored or
							// confirmed.
							if (!assign.equals(""))
							{
								command.subItems = subItems;
								pendingRequest = new CommandPadder();
								pendingRequest.formatWith("T2", command);

								final String message = "Auto Trade : Account : " + AppSession.currentAccount + "\n" + TradeHelper
										.getSideName(side) + " : ‘"
										+ stockCode + "’\nVolume : " + ValueFormatter.formatAmount(volume, true)
										+ "\nPrice : " + price + "\n<Condition>" + assign;
								mainView.showConfirmDialogAsync(message);
							}
							else
								postAlert("Conditions is empty!");
						}
					}
					else if (action.equals("S"))
					{
						if (!AppSession.isPinVerified)
						{
							// Each failed pin check counts toward the limit that blocks the "V"
							// pass.
							AppSession.pinRetryCount++;
							postAlert(message);
						}
						else
						{
							// An empty reply and an expired session get their own alerts.
							if (response.trim().equals(""))
							{
								postAlert("Request fail , return empty!!!");
							}
							else if (response.trim().toUpperCase().equals("INVALID_SESSION_KEY"))
							{
								postAlert("Invalid session key!!!");
							}
							else
							{
								final DataSet data = new DataSet();
								DataSetParser.parseDataSet(response, data);

								if (data.containsRecord("Results") && data.getRecord("Results").getRows().size() > 0)
								{
									ValueIndex record = data.getRecord("Results").getRow(0);
									// Success means the first Results row carries message "ok".
									// The form is then cleared and the list reloaded, so the new
									// order shows up.
									if (record.lookup("message").toString().equals("ok"))
									{
										postAlert("Command successfull.");
										clearAutoTrade();
										reloadOrders();
									}
									else postAlert("Request fail : \n" + data.getRecord("Results").getRow(0)
											.lookup("message").toString());
								}

								// The parsed reply is local and emptied once it has been read.
								data.clearRecords();
							}
							showSplash(false, "");
						}

						// Send comes back after every "S" pass, whether it succeeded or not.
						sendView.getControl("btnSend").enabled = true;
						invalidateRect(sendView.getBounds("btnSend"));
					}
				}
			}
			catch (final Exception er)
			{
				AppSession.logError("DoSendAutoTradeAsyncTask", er);
			}
		}
	}
}
