/*
 * Shows a customer's portfolio screen on a shared canvas and keeps it in step with account data
 * fetched from server APIs. AppSession.isEntryAccount picks one of two layouts: tabbed equity
 * reports (profit/loss, realized, confirm summary, holding chart, credit balance, risk
 * management), or a series position table with a margin summary. The constructor builds every
 * widget through initView. reset calls switchMarket, which picks the layout and starts a
 * background fetch whose onResult fills the grids and totals. Popup and dialog answers return
 * through onMessage keyed by control name, and clear saves the chosen tabs to preferences before
 * it releases the widgets.
 */
package sti.i2trade.android.viewEx;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.PositionStore;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.graph.VolumeProfileView;
import app.message.Message;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.trade.command.AutoTradeT2Command;
import app.trade.command.OrderDetail;
import app.trade.command.StatusConverter;
import com.belronia.i2trade.DroidExtra.R;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


/**
 * Each ChartListener entry point (draw, onTouch, onMessage, reset, clear) branches on
 * AppSession.isEntryAccount. Both widget sets are built once, and flags alone decide which are
 * drawn and touched. The column ids used by the fill methods must match the ids declared in
 * initView, because cells are looked up by these strings.
 */
public class CustomerDataView implements ChartListener {

	/**
	 * One parsed confirm record from updateConfirmByStock. netAmount depends on side: "b" and "c"
	 * rows add commVat to amount, while "s" and "h" rows subtract it. trustee is "1", "2", a
	 * trustee id or "" when there is none.
	 */
	public static class ConfirmRow {
		public String side;
		public String stock;
		public String trustee;
		public long volume;
		public double price;
		public double amount;
		public double commVat;
		public double netAmount;
	}

	/**
	 * Mutable pair that updateVolumeChart uses to accumulate per key: x sums cost and y sums the
	 * net settle amount. It is mutable so that repeat symbols can add in place to the map entry.
	 */
	private static class Point {
		public double x;
		public double y;

		public Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Equity Profit/Loss totals. updateReport3 adds each non-"B" row's cost here, and updateTotals
	 * prints it. These sums are never reset inside updateReport3, so clearTotalPort must run
	 * before each fill or they grow across refreshes.
	 */
	private double totalCost = 0.00;
	/**
	 * Despite the name, updateReport3 adds each row's Curr_val here, and updateTotals shows it as
	 * the total current value.
	 */
	private double cashBalance = 0.00;
	private double totalUnreal = 0.00;
	/**
	 * updateTotals stores the unrealized percent here: totalUnreal / totalCost × 100, so 5,000
	 * over 100,000 gives 5.0. It keeps its previous value when totalCost is zero.
	 */
	private double totalCost2 = 0.00;
	/**
	 * Sum of the realized P/L of the non-"B" rows, shown in the total row while the "real" column
	 * is visible.
	 */
	private double adjustment = 0.00;
	/**
	 * Sum of nmrNetSettlementVal over every row for non-derivative accounts, shown in the total
	 * row while the "netsettle" column is visible.
	 */
	private double totalNetSettle = 0.00;
	/**
	 * Portfolio equity read from customer info (PortEquity, or CurEquity for credit accounts).
	 * updateVolumeChart divides by it to turn costs into percentage slices.
	 */
	private double cashBalance2 = 0.00;
	/**
	 * Non-entry totals that reportTfexRow accumulates per position row. equityValue sums the cost
	 * amount and marginValue sums the market value. updateCustomerDataToGridTfex zeroes them
	 * before its row loop.
	 */
	private double equityValue = 0.00;
	private double marginValue = 0.00;
	/**
	 * exposure sums the cost-based unrealized P/L and riskRatio the settle-based unrealized P/L.
	 * updateTotals shows one of the two according to settleMode.
	 */
	private double exposure = 0.00;
	private double riskRatio = 0.00;
	/**
	 * Percent figures that updateTotals derives: beta = exposure / equityValue × 100 and fScore =
	 * riskRatio / equityValue × 100. For example, 19,000 over 1,900,000 gives 1.0.
	 */
	private double beta = 0.00;
	private double fScore = 0.00;
	/**
	 * Sum of the realized P/L of the non-entry rows, shown in the "totalreal" cell. switchMarket
	 * also zeroes it.
	 */
	private double cautionLevel = 0.00;

	/**
	 * Holds only the "splash" loading button that setLoading shows and hides. draw paints it last,
	 * so it sits on top.
	 */
	private ControlPanel chartOverlay = null;
	/**
	 * The main_select and sub_select popup buttons. redrawMenu recreates them with the current
	 * selections.
	 */
	private ControlPanel detailView = null;
	/**
	 * Equity-layout grids and total rows. Each sub tab in reloadReport turns on one table and,
	 * where present, its summary ChartView; the rest stay hidden.
	 */
	private ChartView accountTable = null;
	private ChartView cashBalanceTable = null;
	private ChartView balanceGrid = null;
	private TableView cashBalanceTableView = null;
	private TableView netSettleColumn = null;
	private TableView columnSet = null;
	private TableView confirmGrid = null;
	private ChartView mainSelector = null;
	private TableView creditGrid = null;
	private ChartView detailTable = null;
	private TableView betaReport = null;
	private ChartView betaSumTable = null;
	private TableView riskGrid = null;
	/**
	 * Total row under riskGrid. setSummaryRiskTab writes the two sums into its "total" and
	 * "total_pl" labels.
	 */
	private ChartView riskCondSelector = null;
	/**
	 * Risk profile controls: the level combo, the start equity input, and the read-only figures
	 * that calculateScore fills.
	 */
	private ControlPanel confirmPanel = null;
	private ControlPanel autoTradeView = null;
	/**
	 * Condition edit popup. While it is enabled, buttonListener accepts only its four controls and
	 * onTouch stops routing touches to riskGrid.
	 */
	private ControlPanel riskPanel = null;
	/**
	 * Two volume profile views stacked in the Profit/Loss area. The first shows the holdings per
	 * symbol and the second shows the holdings per sector group.
	 */
	private VolumeProfileView holdingChartTab = null;
	private VolumeProfileView futuresSection = null;
	private ChartView equityPanel = null;
	private ChartView depositInfo = null;
	private TableView portfolioRows = null;
	private TableView positionTable = null;

	/**
	 * Cost and settlement toggle for the non-entry layout. Its choice sets settleMode.
	 */
	private ControlPanel costPanel = null;

	/**
	 * True while the settlement button is chosen. swapPortColumns then shows the settle-based
	 * columns, and colorPositionRows and updateTotals read the settle-based values.
	 */
	private boolean settleMode = false;
	/**
	 * Set by switchMarket so that the next RefreshCallback also fetches customer info. onResult
	 * clears it after updateCustomerDataToGrid has used that info.
	 */
	private boolean pendingResult = false;

	/**
	 * Last sub tab chosen under each main tab. reloadReport stores it, and onMessage restores it
	 * when the user switches back to that main tab.
	 */
	String profitLossLabel = "Profit/Loss";
	String riskLabel = "Risk Management";

	private DataSet infoChart = null;
	/**
	 * Strip of the menu area that redrawMenu repaints after it rebuilds detailView.
	 */
	Rect clipBounds = null;
	/**
	 * Pressed and unpressed bitmaps, swapped between the cost and settlement buttons on each
	 * toggle. clear recycles them.
	 */
	Bitmap pressButtonImage = null;
	Bitmap costIcon = null;

	/**
	 * Repaints only the scrolled table's bounds instead of the whole view.
	 */
	private final GridRowListener gridListener = grid -> invalidateRegion(grid);

	/**
	 * Click handler shared by the tables. A negative index signals a header click, and then id is
	 * the column id.
	 */
	private final ClickListener recordListener = new ClickListener() {
		@Override
		public void handle(String id, int index, Object value) {
			try {
				// The entry layout dispatches on the current sub tab. The non-entry layout has
				// only positionTable, so it goes straight to the else branch.
				if (AppSession.isEntryAccount) {
					// Turns the sub tab label into a case number. Sub tabs without a case here,
					// such as Holding Chart, ignore clicks.
					int switchVal = -1;
					switch (subSelect) {
						case "Profit/Loss":
							switchVal = 0;
							break;
						case "Total Realized":
							switchVal = 1;
							break;
						case "Confirm Summary":
							switchVal = 2;
							break;
						case "Risk Management":
							switchVal = 3;
							break;
						default:
							break;
					}

					switch (switchVal) {
						case 0: // Profit/Loss detail view
							// A header click in this case cycles columnSet's last column through
							// switchColumns. A data row click selects the row in netSettleColumn.
							if (index < 0) {	// Header clicked — switch column group
								switchColumns(id);
							} else {	// Data row clicked
								netSettleColumn.selectRow(index);
								invalidateRect(netSettleColumn.getBounds());
								// The label is trimmed because the fill methods pad stock labels
								// with trailing spaces.
								AppSession.selectedSymbol = netSettleColumn.getRow(index).getState("stock").label.trim();
							}
							break;

						case 1: // Total Realized
							// This case makes no header check, so the index goes straight to
							// selectRow and getRow.
							columnSet.selectRow(index);
							invalidateRect(columnSet.getBounds());
							AppSession.selectedSymbol = columnSet.getRow(index).getState("stock").label.trim();
							break;

						case 2:	// Confirm Summary
							confirmGrid.selectRow(index);
							invalidateRect(confirmGrid.getBounds());
							// The starred labels are the group and net total rows that
							// reportConfirmSummary writes, such as "*** TOTAL BOUGHT ***".
							if (!confirmGrid.getRow(index).getState("stock").label.trim().contains("*"))	// Rows marked with * do not select a symbol
								AppSession.selectedSymbol = confirmGrid.getRow(index).getState("stock").label.trim();
							break;

						case 3: // Risk Management: Handles table click and column visibility toggle
							// The header cycles two groups of three columns: unreal → unreal_pct →
							// realize → unreal, and caution → beta → f_score → caution. Only the
							// first group calls setSummaryRiskTab, because total_pl sums whichever
							// of unreal or realize is visible.
							if (index == -1) {  // Header clicked: show the next column of the group
								switch (id) {
									case "unreal":
										riskGrid.setColumnVisible("unreal", false);
										riskGrid.setColumnVisible("unreal_pct", true);
										setSummaryRiskTab();
										invalidateView();
										break;

									case "unreal_pct":
										riskGrid.setColumnVisible("unreal_pct", false);
										riskGrid.setColumnVisible("realize", true);
										setSummaryRiskTab();
										invalidateView();
										break;

									case "realize":
										riskGrid.setColumnVisible("realize", false);
										riskGrid.setColumnVisible("unreal", true);
										setSummaryRiskTab();
										invalidateView();
										break;

									case "caution":
										riskGrid.setColumnVisible("caution", false);
										riskGrid.setColumnVisible("beta", true);
										invalidateView();
										break;

									case "beta":
										riskGrid.setColumnVisible("beta", false);
										riskGrid.setColumnVisible("f_score", true);
										invalidateView();
										break;

									case "f_score":
										riskGrid.setColumnVisible("f_score", false);
										riskGrid.setColumnVisible("caution", true);
										invalidateView();
										break;
								}
							} else {    // Data row clicked
								// A row click outside a header selects the row, so
								// showItemToEditBox and cbRiskCond can later read
								// riskGrid.selectedRow.
								riskGrid.selectRow(index);
								invalidateRect(riskGrid.getBounds());
								AppSession.selectedSymbol = riskGrid.getRow(index).getState("stock").label.trim();
							}
							break;

						default:
							break;
					}
				} else {
					// Non-entry rows are keyed by the "series" column, not "stock".
					positionTable.selectRow(index);
					invalidateRect(positionTable.getBounds());
					AppSession.selectedSymbol = positionTable.getRow(index).getState("series").label.trim();
				}
			} catch (Exception e) {
				// Any failure, such as a row index outside the grid, is only logged. The click is
				// then dropped without a repaint.
				AppSession.logError("onRecordClick", e);
			}
		}
	};

	/**
	 * Button handler shared by detailView, riskPanel, autoTradeView, confirmPanel and costPanel.
	 * Control names are unique across these panels, so a single switch serves them all.
	 */
	private final SelectionListener buttonListener = new SelectionListener() {
		@Override
		public void onSelected(ControlPanel.Control control) {
			try {
				// Hidden controls do nothing, but the repaint at the end still runs.
				if (control.visible) {
					if (AppSession.isEntryAccount) {
						// While the edit popup is open, only its four controls pass this check. A
						// click on any other button falls through to the repaint.
						if (!riskPanel.enabled || control.name.equals("cbRiskCond") || control.name.equals("cbRiskCondVal") ||
							control.name.equals("btnRiskIndiOk") || control.name.equals("btnRiskIndiCancel")) {
							switch (control.name) {
								case "main_select":
									// Popup answers come back through onMessage with the control
									// name as the message and the chosen text as the value.
									mainView.showPopupDialog(control.name, mainTabs, control.text);
									return;

								case "sub_select":
									// The sub tab list is rebuilt on each open. Portfolio offers
									// Profit/Loss, Credit Balance (credit accounts only), Holding
									// Chart, Confirm Summary and Total Realized. The other main
									// tab offers Risk Management only when isAccountSwitchPending
									// is set, otherwise an empty list.
									subTabs.clear();

									// Populate sub-tabs based on selected main tab
									if (mainSelect.equals("Portfolio")) {
										subTabs.add("Profit/Loss");
										if (AppSession.isCreditBalanceAccount()) {
											subTabs.add("Credit Balance");
										}
										subTabs.add("Holding Chart");
										subTabs.add("Confirm Summary");
										subTabs.add("Total Realized");
									} else if (AppSession.isAccountSwitchPending) {
										subTabs.add("Risk Management");
									}

									mainView.showPopupDialog(control.name, subTabs, control.text);
									return;

								case "cbLevel":
									// levelNames must match the level names in applyLevel, or the
									// chosen level leaves the target figures unchanged.
									mainView.showPopupDialog(control.name, levelNames, control.text);
									return;

								case "tbStartedEquity":
									// Commas are stripped so that the input shows a plain number.
									// onMessage reformats it with grouping when the answer
									// arrives.
									mainView.showSingleLineInputAsync(control.name, "Input Start Equity", control.text.replace(",", ""));
									return;

								case "btnRiskSave":
									// autoTradeEnabled true makes SaveCallback.onResult show the
									// success alert. The same flag set to false by the AutoTrade
									// button suppresses that alert.
									autoTradeEnabled = true;
									new BackgroundTask().execute(autoTradeTask);
									return;

								case "btnRiskEdit":
									showItemToEditBox();
									return;

								case "btnRiskIndiCancel":
									riskPanel.enabled = false;
									invalidateView();
									return;

								case "cbRiskCond":
									// Only a selected row whose stock name code is "" or "S" gets
									// a condition list. Both get PCHG and SMA, "" adds LLV and "S"
									// adds HHV. Other rows break out to the repaint.
									if (riskGrid.selectedRow > -1) {
										GridRow row = riskGrid.getRow(riskGrid.selectedRow);
										if (AppSession.isEntryAccount) {
											if (row.getState("stock").name.trim().equals("") || row.getState("stock").name.equals("S")) {
												List<String> items = new ArrayList<>();
												items.add(StatusConverter.codeToLabel("PCHG"));
												items.add(StatusConverter.codeToLabel("SMA"));
												if (row.getState("stock").name.equals(""))
													items.add(StatusConverter.codeToLabel("LLV"));
												else if (row.getState("stock").name.equals("S"))
													items.add(StatusConverter.codeToLabel("HHV"));

												mainView.showPopupDialog(control.name, items, control.text);
												return;
											}
										}
									}
									break;

								case "cbRiskCondVal":
									// The value list depends on the condition text already chosen.
									// An empty list keeps the popup closed.
									List<String> items = setValueItems(riskPanel.getControl("cbRiskCond").text);
									if (items.size() > 0) {
										mainView.showPopupDialog(control.name, items, control.text);
										return;
									}
									break;

								case "btnRiskIndiOk":
									saveRiskEdit();
									return;

								case "btnRiskAutoTrade":
									// The risk config is saved silently, then the auto-trade
									// orders are built. The two are started one after the other
									// without waiting for the save.
									autoTradeEnabled = false;
									new BackgroundTask().execute(autoTradeTask);
									buildAutoTradeOrders();
									return;
							}
						}
					} else {
						// The chosen button gets the pressed bitmap and the other gets the
						// unpressed one. Then the row colors and visible columns are redone for
						// the new settleMode.
						costPanel.clearSelection();
						if (control.name.equals("settlement")) {
							costPanel.getControl("settlement").setImage(pressButtonImage);
							costPanel.getControl("cost").setImage(costIcon);
							costPanel.getControl(control.name).selected = true;
							settleMode = true;
						} else if (control.name.equals("cost")) {
							costPanel.getControl("cost").setImage(pressButtonImage);
							costPanel.getControl("settlement").setImage(costIcon);
							costPanel.getControl(control.name).selected = true;
							settleMode = false;
						}

						// colorPositionRows must use the new settleMode, so it runs after the flag
						// is set.
						colorPositionRows();
						swapPortColumns();
					}
				}

				// Reached by every path that breaks or falls through, including ignored controls.
				invalidateView();
			} catch (Exception e) {
				AppSession.logError("OnButtonClick", e);
			}
		}
	};

	/**
	 * Fetches the non-entry account info into customerResponse and fills the series layout.
	 */
	private final BcMessageCallback bcMessageHandler = new BcMessageCallback();

	/**
	 * Each report DataSet belongs to one fetch. RefreshCallback.doInBackground parses into it, and
	 * onResult reads it and usually clears it. levelChart serves Profit/Loss, holdingResult
	 * Holding Chart, creditData Total Realized, confirmData Confirm Summary, configData Risk
	 * Management, equityChart customer info, and customerResponse the non-entry info.
	 */
	private DataSet mainChart = null;
	private DataSet customerResponse = null;
	/**
	 * 1 when customer info has sServiceTypeFlag "G", else 0. It is passed to the confirm summary
	 * request.
	 */
	private int pageIndex = 0;
	/**
	 * Customer type string (custtype or sPC). It is shown in the header and passed into each
	 * OrderDetail that buildAutoTradeOrders creates.
	 */
	private String accountNo = "";
	private DataSet equityChart = null;
	private DataSet levelChart = null;
	private DataSet holdingResult = null;
	private DataSet creditData = null;
	private DataSet confirmData = null;
	private DataSet financialGradeResult = null;
	private DataSet betaResult = null;
	/**
	 * Risk report data. Unlike the other report sets it is not cleared after use, because
	 * onMessage "cbLevel" rebuilds riskGrid from it and SaveCallback writes saved conditions back
	 * into it.
	 */
	private DataSet configData = null;
	private final RefreshCallback refreshCallback = new RefreshCallback();
	/**
	 * Next confirmGrid row that fillRow writes. reloadReport resets it to 0 when Confirm Summary
	 * is chosen.
	 */
	private int confirmCount = 0;

	/**
	 * Port equity from the CONFIG record. The impact percentages divide by it, and calculateScore
	 * compares it with the start equity to rate performance.
	 */
	double initialEquity = 0.00;
	/**
	 * Start equity. It comes from the CONFIG record, falling back to initialEquity, and
	 * calculateScore later re-reads it from the tbStartedEquity control.
	 */
	double buyAmount = 0.00;
	/**
	 * level is the selected level name and conditionKeyB the level saved on the server.
	 * updateEquityRiskReport keeps a row's saved stop price only while the two are equal.
	 */
	String level = "";
	String conditionKeyB = "";
	/**
	 * Sums from setSummaryRiskTab: buyValue totals the projected "pl" column and sellValue the
	 * visible unreal or realize column. calculateScore treats a negative buyValue as the amount at
	 * risk.
	 */
	double buyValue = 0.00;
	double sellValue = 0.00;
	/**
	 * Cost-weighted average beta, compared by calculateScore with the bands 0.9 and 1.1.
	 */
	double betaWeightedRisk = 0.00;
	double avgVolatility = 0.00;
	double betaLimit = 0.00;
	/**
	 * Target figures for the current level, set by applyLevel. levelFactorD is the default stop
	 * percentage and the max-loss percentage. expectedPlRatio scales the distance from the stop to
	 * the target price.
	 */
	double expectedProfitPct = 0.00;
	double expectedWinPct = 0.00;
	double expectedPlRatio = 0.00;
	double levelFactorD = 0.00;
	double levelFactorE = 0.00;
	/**
	 * Encoded AutoTradeT2Command strings built by buildAutoTradeOrders and sent by AutoTradeTask.
	 */
	List<String> autoTradeOrders = null;
	/**
	 * Mode flag for AutoTradeTask: "CH" checks the orders and "NW" sends them. onResult resets it
	 * to "".
	 */
	String titleText = "";
	/**
	 * Parameters that saveRiskEdit passes to ConditionCallback: the condition code, the row's
	 * symbol label and the condition value.
	 */
	String conditionName = "";
	String footerText = "";
	int accountType = 0;
	boolean autoTradeEnabled = false;
	/**
	 * Cost-weighted f-score total. Weighted percentages times scores are summed and divided by
	 * 100, so the result stays on the score scale used by the grade thresholds.
	 */
	double balance = 0.00;
	private final ConditionCallback conditionListener = new ConditionCallback();
	private final SaveCallback autoTradeTask = new SaveCallback();
	private BackgroundTask pendingTask = null;
	/**
	 * autoTradeTask runs SaveCallback, while autoTradeListener runs AutoTradeTask. pendingTask
	 * holds the last started auto-trade task.
	 */
	private final AutoTradeTask autoTradeListener = new AutoTradeTask();

	private MainViewEx mainView;
	private final float density;
	private final float height;
	/**
	 * Layout scales passed in by the host. They are used as multipliers for the positions and
	 * sizes of the widgets.
	 */
	private final float fontScale;
	List<String> mainTabs, subTabs = null;
	private String mainSelect;
	private String subSelect;
	String lastMainTab;
	/**
	 * Labels offered by the cbLevel popup. applyLevel matches them case-insensitively.
	 */
	List<String> levelNames = null;

	/**
	 * The tab lists must exist before initView, because redrawMenu inside it labels the menu
	 * buttons with mainSelect and subSelect.
	 */
	public CustomerDataView(MainViewEx mainView, float layoutX,
							float density, float screenHeight, float fontScale) {
		this.mainView = mainView;
		this.density = density;
		this.height = screenHeight;
		this.fontScale = fontScale;

		mainTabs = new ArrayList<>();
		mainTabs.add("Portfolio");
		// The second main tab exists only when isAccountSwitchPending is set.
		if (AppSession.isAccountSwitchPending)
			mainTabs.add("Portfolio Management");

		subTabs = new ArrayList<>();

		// Load saved tab selections
		mainSelect = AppSession.prefs.getString("tab_main_select", "Portfolio");
		// The saved tab choice is restored from preferences. clear writes it under the same keys.
		subSelect = AppSession.prefs.getString("tab_sub_select", "Profit/Loss");

		// Validate saved mainSelect — if it references a disabled tab, fall back
		if (!AppSession.isAccountSwitchPending) {
			if (mainSelect.equals("Portfolio Management")) {
				mainSelect = "Portfolio";
				subSelect = "Profit/Loss";
			}
		}
		// onMessage compares each new main tab with lastMainTab to decide whether to record
		// function access.
		lastMainTab = mainSelect;

		levelNames = new ArrayList<>();
		levelNames.add("Beginner");
		levelNames.add("Amateur");
		levelNames.add("Survivor");
		levelNames.add("Professional 1");
		levelNames.add("Professional 2");
		levelNames.add("Professional 3");

		initView();
	}

	/**
	 * Writes one confirmGrid row at confirmCount and advances the counter, with every cell in the
	 * same color. The grid must already hold enough rows: onResult sizes it to the record count
	 * plus 5, one for each of the four group totals and one for the net total. If getRow fails,
	 * the counter does not advance.
	 */
	private void fillRow(String side, String stockCode, String terms, long volume,
						 double price, double amount, double commission, double netAmount, int color) {
		try {
			GridRow row = confirmGrid.getRow(confirmCount);
			row.getState("side").label = side;
			row.getState("stock").label = stockCode;
			row.getState("ttf").label = terms;
			row.getState("volume").label = ValueFormatter.formatAmount(volume, true);
			row.getState("price").label = ValueFormatter.formatNumber(price);
			row.getState("amount").label = ValueFormatter.formatNumber(amount);
			row.getState("comvat").label = ValueFormatter.formatNumber(commission);
			row.getState("netamount").label = ValueFormatter.formatNumber(netAmount);
			row.getState("side").color = color;
			row.getState("stock").color = color;
			row.getState("ttf").color = color;
			row.getState("volume").color = color;
			row.getState("price").color = color;
			row.getState("amount").color = color;
			row.getState("comvat").color = color;
			row.getState("netamount").color = color;
			confirmCount++;
		} catch (Exception e) {
			AppSession.logError("UpdateR9toGrid", e);
		}
	}

	private void updateConfirmByStock() {
		try {
			// The Confirm Summary sub tab reads view_customer_confirm and any other caller reads
			// view_confirm_bystock. Only the Confirm Summary path goes on to write rows.
			String recordName = "view_confirm_bystock";
			if (subSelect.equals("Confirm Summary"))
				recordName = "view_customer_confirm";

			if (confirmData != null && confirmData.containsRecord(recordName)) {
				if (confirmData.getRecord(recordName).getRows().size() > 0) {
					// Rows are split by side into four groups so that reportConfirmSummary can
					// print each group with its own total.
					ArrayList<ConfirmRow> bData = new ArrayList<>();
					ArrayList<ConfirmRow> sData = new ArrayList<>();
					ArrayList<ConfirmRow> cData = new ArrayList<>();
					ArrayList<ConfirmRow> hData = new ArrayList<>();
					ConfirmRow cRow;
					for (ValueIndex tableCol : confirmData.getRecord(recordName).getRows()) {
						cRow = new ConfirmRow();
						cRow.side = tableCol.lookup("side").toString();
						// In this mode the trustee is encoded in the stock code as ":" or "+"
						if (AppSession.useStockMarkers) {
							if (tableCol.lookup("stock").toString().contains(":")) {
								cRow.stock = tableCol.lookup("stock").toString().replace(":", "");
								cRow.trustee = "2";
							} else if (tableCol.lookup("stock").toString().contains("+")) {
								cRow.stock = tableCol.lookup("stock").toString().replace("+", "");
								cRow.trustee = "1";
							} else {
								cRow.stock = tableCol.lookup("stock").toString();
								cRow.trustee = "";
							}
						} else {
							cRow.stock = tableCol.lookup("stock").toString();
							cRow.trustee = tableCol.lookup("trustee_id").toString();
							if (cRow.trustee.equals("0")) {
								cRow.trustee = "";
							}
						}
						cRow.volume = ValueFormatter.toLong(tableCol.lookup("volume").toString());
						cRow.price = ValueFormatter.toDouble(tableCol.lookup("price").toString());
						cRow.amount = ValueFormatter.toDouble(tableCol.lookup("amount").toString());
						cRow.commVat = ValueFormatter.toDouble(tableCol.lookup("Comm_Vat").toString());
						// Side is compared case-insensitively. For example, amount 10,000 with
						// commVat 17.12 nets 10,017.12 as a buy and 9,982.88 as a sell. Rows with
						// any other side are dropped.
						if (tableCol.lookup("side").toString().toLowerCase().equals("b")) {
							cRow.netAmount = cRow.amount + cRow.commVat;
							bData.add(cRow);
						} else if (tableCol.lookup("side").toString().toLowerCase().equals("s")) {
							cRow.netAmount = cRow.amount - cRow.commVat;
							sData.add(cRow);
						} else if (tableCol.lookup("side").toString().toLowerCase().equals("c")) {
							cRow.netAmount = cRow.amount + cRow.commVat;
							cData.add(cRow);
						} else if (tableCol.lookup("side").toString().toLowerCase().equals("h")) {
							cRow.netAmount = cRow.amount - cRow.commVat;
							hData.add(cRow);
						}
					}

					if (subSelect.equals("Confirm Summary"))
						reportConfirmSummary(bData, sData, cData, hData);

					// The lists are cleared once the grid rows have been written, because fillRow
					// copies the values into labels.
					bData.clear();
					sData.clear();
					cData.clear();
					hData.clear();
				}
			}
		} catch (Exception e) {
			AppSession.logError("UpdateToConfirmByStock", e);
		}
	}









	/**
	 * Rebuilds riskGrid from the risk report. The row count comes from data, while the rows are
	 * read from configData; both callers pass configData. It also recomputes balance,
	 * betaWeightedRisk and avgVolatility, and ends with setSummaryRiskTab, which refreshes the
	 * totals and the profile figures.
	 */
	private void updateEquityRiskReport(DataSet data) {
		try {
			ValueIndex row = null;
			GridRow gridRow = null;
			double onHand = 0.0;
			double average = 0.0;
			double la = 0.0;
			double unrealPl = 0.0;
			double unrealPlPct = 0.0;
			double recalPl = 0.0;
			double cost = 0.0;
			double beta6 = 0.0;
			double beta30 = 0.0;
			double beta90 = 0.0;
			int count = 0;

			// Sized from the record's row count so that riskGrid.getRow(index) exists for every
			// row read below.
			riskGrid.setRowCount(data.getRecord("view_projected_pl").getRows().size());

			// Sets levelFactorD for the current level before the default stop prices are derived
			// from it.
			applyLevel();
			if (data.containsRecord("SMA_TAB") && data.getRecord("SMA_TAB").getRows().size() > 0) {
				avgVolatility = ValueFormatter.toDouble(data.getRecord("SMA_TAB")
						.getRow(0).lookup("sma20").toString());
			}
			// Reference value that classifySpread and calculateScore compare with avgVolatility.
			betaLimit = AppSession.settingsStore.getPosition(".SET").closePrice;

			String conF = "", conV = "";
			// These sums restart on each rebuild, because this method adds to them.
			balance = 0.0;
			betaWeightedRisk = 0.0;

			// cost totals used as weights: all non-"B" positions, and positions that have an f-score
			double totalCostAll = 0.0;
			double totalCostFScore = 0.0;
			// The first pass computes the weight denominators. totalCostAll sums the non-"B" rows;
			// totalCostFScore sums every row whose f_score is not "N/A".
			for (ValueIndex s : configData.getRecord("view_projected_pl").getRows()) {
				cost = ValueFormatter.toDouble(s.lookup("Cost").toString());
				if (!s.lookup("position_type").toString().equals("B")) {
					totalCostAll += cost;
				}
				if (!s.lookup("f_score").toString().equals("N/A")) {
					totalCostFScore += cost;
				}
			}
			int index = 0;
			for (Iterator<ValueIndex> i = configData.getRecord("view_projected_pl").getRows().iterator(); i
					.hasNext();) {
				row = (ValueIndex) i.next();
				gridRow = riskGrid.getRow(index);

				onHand = ValueFormatter.toDouble(row.lookup("onhand").toString());
				average = ValueFormatter.toDouble(row.lookup("average").toString());
				la = ValueFormatter.toDouble(row.lookup("last_price").toString());
				cost = ValueFormatter.toDouble(row.lookup("Cost").toString());
				unrealPl = ValueFormatter.toDouble(row.lookup("Unrl_pl").toString());
				unrealPlPct = ValueFormatter
						.toDouble(row.lookup("Unrl_pl_pct").toString());
				recalPl = ValueFormatter.toDouble(row.lookup("realize_pl").toString());

				// "B" rows skip the price, P/L, f-score, beta and impact cells. They keep only the
				// stock, on hand, ttf, stop and color cells.
				if (!row.lookup("position_type").toString().equals("B")) {
					gridRow.getState("avg").label = ValueFormatter
							.formatNumber(average, 2);
					gridRow.getState("last").label = ValueFormatter.formatNumber(la);
					gridRow.getState("unreal").label = ValueFormatter.formatNumber(
							unrealPl, 0, "0");
					gridRow.getState("unreal_pct").label = ValueFormatter
							.formatNumber(unrealPlPct, 2, "0");
					gridRow.getState("realize").label = ValueFormatter.formatAmount(recalPl,
							true);

					if (row.lookup("f_score").toString().equals("N/A")) {
						gridRow.getState("f_score").label = "N/A";
						gridRow.getState("f_score").color = Color.LTGRAY;
					} else if (!row.lookup("f_score").toString().equals("")) {

						// Weighted score example: costs 60,000 and 40,000 with scores 8 and 5 give
						// weights 60 and 40, so balance = 60×8/100 + 40×5/100 = 6.8.
						int scoring = ValueFormatter.toInt(row.lookup("f_score").toString());
						double weight = 0.0;

						if (totalCostFScore > 0)
							weight = (cost / totalCostFScore) * 100;
						else
							weight = 0;

						balance += (double) (weight * (double) scoring) / 100;
						gridRow.getState("f_score").label = AppSession.getGradeFromScore(scoring);

						// Scores of 6 and above are green, 4–5 yellow and lower red. An empty
						// f_score leaves the cell as it was.
						if (scoring >= 6)
							gridRow.getState("f_score").color = Color.GREEN;
						else if ((scoring >= 4) && (scoring <= 5))
							gridRow.getState("f_score").color = Color.YELLOW;
						else
							gridRow.getState("f_score").color = Color.RED;
					}

					count = 0;
					beta6 = ValueFormatter.toDouble(row.lookup("beta6").toString());
					beta30 = ValueFormatter.toDouble(row.lookup("beta30").toString());
					beta90 = ValueFormatter.toDouble(row.lookup("beta90").toString());

					// The divisor counts only the windows not marked "N/A". With no window
					// available, the beta cell is left untouched.
					if (!row.lookup("beta6").toString().equals("N/A"))
						count++;
					if (!row.lookup("beta30").toString().equals("N/A"))
						count++;
					if (!row.lookup("beta90").toString().equals("N/A"))
						count++;
					if (count > 0) {
						double weight = 0.0;
						if (totalCostAll > 0)
							weight = (cost / totalCostAll) * 100;
						else
							weight = 0;

						// Weighting example: a 50% cost share with an average beta of 1.2 adds 0.6
						// to betaWeightedRisk, so the sum over rows is the cost-weighted beta.
						double beta = ((beta6 + beta30 + beta90) / (double) count);

						if (weight > 0)
							weight = (double) (weight * beta) / 100;
						else
							weight = 0.0;

						// classifySpread returns the label. "Low" is green, "High" red and any
						// other label yellow.
						String betaAdj = AppSession
								.classifySpread(betaLimit, avgVolatility, beta);

						gridRow.getState("beta").label = betaAdj;
						if (betaAdj.equals("Low")) {
							gridRow.getState("beta").color = Color.GREEN;
						} else if (betaAdj.equals("High")) {
							gridRow.getState("beta").color = Color.RED;
						} else {
							gridRow.getState("beta").color = Color.YELLOW;
						}
						// cost-weighted average beta of the stock
						betaWeightedRisk += weight;
					}

					// Impact is unrealized P/L as a percent of port equity, so -5,000 over 200,000
					// shows -2.50. A zero P/L leaves the cell unchanged.
					if (unrealPl != 0) {
						double impact = 0.0;
						if (initialEquity > 0) {
							impact = (double) (unrealPl / (double) initialEquity) * 100;
						} else {
							impact = 0.0;
						}
						boolean isMore = (impact > 0) ? true : false;
						gridRow.getState("impact_pct").label = ValueFormatter
								.formatNumber(impact, 2, isMore ? "0.01" : "-0.01");

					}
				}

				// The stock cell's name carries the position type letter code. Later code tests it
				// for "" or "S" to decide which rows can be edited, saved or auto-traded.
				gridRow.getState("stock").label = row.lookup("stock").toString().trim();
				gridRow.getState("stock").name = TradeHelper.toLetterCode(row
						.lookup("position_type").toString().trim());

				gridRow.getState("onhand").label = ValueFormatter.formatAmount(onHand, true);

				int ttf = ValueFormatter.toInt(row.lookup("trustee_id").toString()
						.trim());

				// A zero or missing trustee leaves the ttf label as it was. buildAutoTradeOrders
				// treats an empty ttf label as eligible.
				if (ttf > 0) {
					gridRow.getState("ttf").label = Integer.toString(ttf);
				}

				// Stop, condition and target cells are filled only for rows with a positive
				// on-hand quantity and a positive average.
				if ((onHand > 0) && (average > 0)) {
					double pPrice = ValueFormatter.toDouble(row.lookup("stop_price")
							.toString());

					QuoteBook.Quote q = AppSession.stockStore.getQuoteBySymbol(row
							.lookup("stock")
							.toString());

					// A quoteId of -1 marks a symbol unknown to the quote store. Such rows get
					// dashes instead of prices.
					if (q.quoteId > -1) {
						// without a stop price for the current level, derive it from the average by the level's percent change
						if ((pPrice == 0)
								|| !level.equals(conditionKeyB)) {
							// The default stop sits below the average for long rows and above it
							// for "S" rows. With average 50 and levelFactorD 10, that gives 45 or
							// 55, shown as PCHG with the value 10.
							if (!row.lookup("position_type").toString().equals("S"))
								pPrice = average - (levelFactorD * average) / 100;
							else
								pPrice = average + (levelFactorD * average) / 100;

							conF = StatusConverter.codeToLabel("PCHG");
							conV = ValueFormatter.formatNumber(levelFactorD);

							gridRow.getState("condition").label = conF;
							gridRow.getState("condition").name = conV;
						} else {
							// Otherwise the saved condition type and value are shown, and pPrice
							// keeps the saved stop_price.
							conF = StatusConverter.codeToLabel(row
									.lookup("cond_type").toString());
							conV = row.lookup("cond_value").toString();

							gridRow.getState("condition").label = conF;

							gridRow.getState("condition").name = conV;
						}
						// The stop is rounded to the symbol's tick before calcProfitLoss reads it
						// back from the label to derive the target, P/L and caution.
						gridRow.getState("stop_price").label = ValueFormatter.formatNumber(AppSession.roundPriceToTick(q.symbol, pPrice));
						calcProfitLoss(gridRow);
					} else {
						// calcProfitLoss also sees the unknown quote and fills its own cells with
						// dashes.
						gridRow.getState("stop_price").label = " - ";
						gridRow.getState("condition").label = " - ";
						calcProfitLoss(gridRow);
					}

				}

				// Row color follows the sign of unrealized P/L. The realized cell uses its own
				// sign below.
				int colorw = AppSession.ColorPalette.yellowColor;
				if (unrealPl > 0) {
					colorw = AppSession.ColorPalette.brightGreenColor;
				} else if (unrealPl < 0) {
					colorw = AppSession.ColorPalette.brightRedColor;
				}

				gridRow.getState("stock").color = colorw;
				gridRow.getState("ttf").color = colorw;
				gridRow.getState("onhand").color = colorw;
				gridRow.getState("avg").color = colorw;
				gridRow.getState("last").color = colorw;

				gridRow.getState("unreal").color = colorw;
				gridRow.getState("unreal_pct").color = colorw;

				int colorx = Color.YELLOW;
				if (recalPl > 0) {
					colorx = Color.GREEN;
				} else if (recalPl < 0) {
					colorx = Color.RED;
				}

				gridRow.getState("realize").color = colorx;
				index++;
			}

			// Runs once after all rows, so the totals and the profile figures see the finished
			// grid.
			setSummaryRiskTab();

		} catch (Exception e) {
			AppSession.logError("UpdateToEquityRiskReport", e);
		}
	}

	/**
	 * Fills portfolioRows from the margin info records. Each record's PortType picks a column: "1"
	 * previous, "3" current expected, "2" current port. Rows 0–4 are equity, EE, unrealized,
	 * margin and call/force in the order set up by initView. Records of any other PortType are
	 * skipped, and a later record of the same type overwrites an earlier one.
	 */
	private void updateMiddleControlTfex() {
		try {

			if ((customerResponse != null)
					&& customerResponse.containsRecord("ITDSD_Get_Cust_MarginInfo")
					&& (customerResponse.getRecord("ITDSD_Get_Cust_MarginInfo").getRows().size() > 0)) {
				double EquityBal = 0, EE = 0, PrevFloatPL = 0, UnrealPLFuture = 0, MarginBal = 0;
				String CallForce = "";
				double CallForceAmount = 0;
				for (Iterator<ValueIndex> i = customerResponse
						.getRecord("ITDSD_Get_Cust_MarginInfo").getRows().iterator(); i
						.hasNext();) {
					ValueIndex row = (ValueIndex) i.next();

					EquityBal = ValueFormatter.toDouble(row
							.lookup("EquityBal").toString());
					EE = ValueFormatter.toDouble(row
							.lookup("EE").toString());
					PrevFloatPL = ValueFormatter.toDouble(row
							.lookup("PrevFloatPL").toString());
					UnrealPLFuture = ValueFormatter.toDouble(row
							.lookup("UnrealPLFuture").toString());
					MarginBal = ValueFormatter.toDouble(row
							.lookup("MarginBal").toString());
					CallForceAmount = ValueFormatter.toDouble(row
							.lookup("CallForceAmount").toString());

					// "C" shows "Call", "F" shows "Force" and anything else "Normal". The amount
					// follows after a slash.
					CallForce = row.lookup("CallForceFlag").toString()
							.equals("C") ? "Call" : (row
							.lookup("CallForceFlag").toString()
							.equals("F") ? "Force" : "Normal");

					if (row.lookup("PortType").toString().trim()
							.equals("1")) {
						portfolioRows.getRow(0).getState("previous").label = ValueFormatter
								.formatNumber(EquityBal);
						portfolioRows.getRow(0).getState("previous").color = TradeHelper
								.compareTrend(EquityBal, 0);

						portfolioRows.getRow(1).getState("previous").label = ValueFormatter
								.formatSignedWithSuffix(EE, false, "");
						portfolioRows.getRow(1).getState("previous").color = TradeHelper
								.compareTrend(EE, 0);

						portfolioRows.getRow(2).getState("previous").label = ValueFormatter
								.formatSignedWithSuffix(PrevFloatPL, false, "");
						portfolioRows.getRow(2).getState("previous").color = TradeHelper
								.compareTrend(PrevFloatPL, 0);

						portfolioRows.getRow(3).getState("previous").label = ValueFormatter
								.formatSignedWithSuffix(MarginBal, false, "");
						portfolioRows.getRow(3).getState("previous").color = TradeHelper
								.compareTrend(MarginBal, 0);

						portfolioRows.getRow(4).getState("previous").label = CallForce
								+ "/"
								+ ValueFormatter.formatSignedWithSuffix(
								CallForceAmount, false, "");
						portfolioRows.getRow(4).getState("previous").color = TradeHelper
								.compareTrend(CallForceAmount, 0);

					} else if (row.lookup("PortType").toString().trim()
							.equals("3")) {
						portfolioRows.getRow(0).getState("currentexpect").label = ValueFormatter
								.formatNumber(EquityBal);
						portfolioRows.getRow(0).getState("currentexpect").color = TradeHelper
								.compareTrend(EquityBal, 0);

						portfolioRows.getRow(1).getState("currentexpect").label = ValueFormatter
								.formatSignedWithSuffix(EE, false, "");
						portfolioRows.getRow(1).getState("currentexpect").color = TradeHelper
								.compareTrend(EE, 0);

						// The expected column always shows zero unrealized P/L.
						portfolioRows.getRow(2).getState("currentexpect").label = ValueFormatter
								.formatSignedWithSuffix(0, false, "");
						portfolioRows.getRow(2).getState("currentexpect").color = TradeHelper
								.compareTrend(0, 0);

						portfolioRows.getRow(3).getState("currentexpect").label = ValueFormatter
								.formatSignedWithSuffix(MarginBal, false, "");
						portfolioRows.getRow(3).getState("currentexpect").color = TradeHelper
								.compareTrend(MarginBal, 0);

						portfolioRows.getRow(4).getState("currentexpect").label = CallForce
								+ "/"
								+ ValueFormatter.formatSignedWithSuffix(
								CallForceAmount, false, "");
						portfolioRows.getRow(4).getState("currentexpect").color = TradeHelper
								.compareTrend(CallForceAmount, 0);

						// Only the PortType "3" record updates the deposit/withdraw label.
						depositInfo.getItem("depositwithdraw").text = ValueFormatter
								.formatNumber(row
										.lookup("DepositWithdraw")
										.toString());

					} else if (row.lookup("PortType").toString().trim()
							.equals("2")) {

						portfolioRows.getRow(0).getState("currentport").label = ValueFormatter
								.formatNumber(EquityBal);
						portfolioRows.getRow(0).getState("currentport").color = TradeHelper
								.compareTrend(EquityBal, 0);

						portfolioRows.getRow(1).getState("currentport").label = ValueFormatter
								.formatSignedWithSuffix(EE, false, "");
						portfolioRows.getRow(1).getState("currentport").color = TradeHelper
								.compareTrend(EE, 0);

						portfolioRows.getRow(2).getState("currentport").label = ValueFormatter
								.formatSignedWithSuffix(UnrealPLFuture, false,
										"");
						portfolioRows.getRow(2).getState("currentport").color = TradeHelper
								.compareTrend(UnrealPLFuture, 0);

						portfolioRows.getRow(3).getState("currentport").label = ValueFormatter
								.formatSignedWithSuffix(MarginBal, false, "");
						portfolioRows.getRow(3).getState("currentport").color = TradeHelper
								.compareTrend(MarginBal, 0);

						portfolioRows.getRow(4).getState("currentport").label = CallForce
								+ "/"
								+ ValueFormatter.formatSignedWithSuffix(
								CallForceAmount, false, "");
						portfolioRows.getRow(4).getState("currentport").color = TradeHelper
								.compareTrend(CallForceAmount, 0);
					}

				}

				// Repaints only the summary table, once after all records.
				invalidateRect(portfolioRows.getBounds());
			}
		} catch (final Exception e) {
			AppSession
					.logError("UpdateToMiddleControl_TFEX", e);
		}
	}

	// report 3
	private void updateReport3() {
		// Fills columnSet from levelChart's view_projected_pl and adds to the Profit/Loss totals.
		// It zeroes only balance, so the other sums rely on clearTotalPort having run first
		// (reloadReport does this). It must run after columnSet.setRowCount, which onResult calls
		// with the same record.
		try {
			ValueIndex row = null;
			GridRow gridRow = null;

			double onHand = 0.0;
			double selable = 0.0;
			double average = 0.0;
			double la = 0.0;
			double value_gain = 0.0;
			double recal_pl = 0.0;
			double cost = 0.0;
			double unreal_pct = 0.0;

			// Restarted because the weighted f-score below adds to it.
			balance = 0.0;

			// cost of the non-"B" positions that have an f-score
			double totalCostAll = 0;
			// Weight denominator: the cost of the non-"B" rows that have an f-score.
			for (ValueIndex s : levelChart.getRecord("view_projected_pl").getRows()) {
				if (!s.lookup("position_type").toString().equals("B")) {
					cost = ValueFormatter.toDouble(s.lookup("Cost").toString());
					if (!s.lookup("f_score").toString().equals("N/A")) {
						totalCostAll += cost;
					}
				}
			}

			int index = 0;
			for (Iterator<ValueIndex> i = levelChart.getRecord(
					"view_projected_pl").getRows().iterator(); i.hasNext();) {
				row = (ValueIndex) i.next();
				gridRow = columnSet.getRow(index);

				onHand = ValueFormatter.toDouble(row.lookup("onhand").toString());
				average = ValueFormatter.toDouble(row.lookup("average").toString());
				la = ValueFormatter.toDouble(row.lookup("last_price").toString());
				selable = ValueFormatter.toDouble(row.lookup("sellable")
						.toString());
				cost = ValueFormatter.toDouble(row.lookup("Cost").toString());
				value_gain = ValueFormatter.toDouble(row.lookup("Curr_val")
						.toString());
				recal_pl = ValueFormatter.toDouble(row.lookup("realize_pl")
						.toString());

				double unrealPl = ValueFormatter.toDouble(row.lookup(
						"Unrl_pl").toString());

				unreal_pct = ValueFormatter.toDouble(row.lookup("Unrl_pl_pct")
						.toString());

				// "B" rows add nothing to the totals and leave their price and P/L cells blank.
				if (!row.lookup("position_type").toString().equals("B")) {
					totalUnreal += unrealPl;
					adjustment += recal_pl;
					cashBalance += value_gain;
					totalCost += cost;

					gridRow.getState("avg").label = ValueFormatter
							.formatNumber(average, 2);

					gridRow.getState("last").label = ValueFormatter
							.formatNumber(la);

					gridRow.getState("unrealpct").label = ValueFormatter
							.formatNumber(unreal_pct);

					gridRow.getState("pl").label = ValueFormatter.formatNumber(unrealPl, 2);
					gridRow.getState("cost").label = ValueFormatter.formatAmount(
							cost, true);
					gridRow.getState("currvalue").label = ValueFormatter
							.formatAmount(value_gain, true);
					gridRow.getState("real").label = ValueFormatter
							.formatNumber(recal_pl, 2);

				}

				if (row.lookup("f_score").toString().equals("N/A")) {
					if (row.lookup("f_score").toString().equals("N/A")) {
						gridRow.getState("f_score").label = "N/A";

						gridRow.getState("f_score").color = Color.LTGRAY;
					}
				} else {

					int score = ValueFormatter.toInt(row.lookup("f_score").toString());
					// Weight example: cost 25,000 out of totalCostAll 100,000 gives 25, so a score
					// of 8 adds 2.0 to balance.
					double us = (cost / totalCostAll) * 100;

					balance += (double) (us * (double) score) / 100;
					String fScore = AppSession.getGradeFromScore(score);

					if (score >= 6)
						gridRow.getState("f_score").color = Color.GREEN;
					else if ((score >= 4) && (score <= 5))
						gridRow.getState("f_score").color = Color.YELLOW;
					else
						gridRow.getState("f_score").color = Color.RED;
					gridRow.getState("f_score").label = fScore;
				}

				// Net settlement is shown and totalled only for non-derivative accounts.
				if (!AppSession.isDerivativeAccount) {
					double netSettlement = ValueFormatter.toDouble(row.lookup(
							"nmrNetSettlementVal").toString());
					gridRow.getState("netsettle").label = ValueFormatter
							.formatNumber(netSettlement, 2);
					gridRow.getState("netsettle").color = Color.rgb(190, 94, 28);
					totalNetSettle += netSettlement;
				}

				int colorw = AppSession.ColorPalette.yellowColor;
				if (unrealPl > 0) {
					colorw = AppSession.ColorPalette.brightGreenColor;
				} else if (unrealPl < 0) {
					colorw = AppSession.ColorPalette.brightRedColor;
				}

				// A zero trustee leaves the ttf label unchanged.
				int ttf = ValueFormatter.toInt(row.lookup("trustee_id").toString()
						.trim());
				// The stock label is padded with spaces, and its name carries the position letter
				// code that clicks and edits read.
				gridRow.getState("stock").label = row.lookup("stock").toString()
						.trim() + "   ";
				gridRow.getState("stock").setName(TradeHelper.toLetterCode(row
						.lookup("position_type").toString().trim()));
				gridRow.getState("type").label = TradeHelper.toLetterCode(row
						.lookup("position_type").toString().trim());
				if (ttf > 0) {
					gridRow.getState("ttf").label = Integer.toString(ttf);
				}
				gridRow.getState("onhand").label = ValueFormatter.formatAmount(
						onHand, true);
				gridRow.getState("sellable").label = ValueFormatter
						.formatAmount(selable, true);

				gridRow.getState("stock").color = colorw;
				gridRow.getState("ttf").color = colorw;
				gridRow.getState("type").color = colorw;
				gridRow.getState("onhand").color = colorw;
				gridRow.getState("sellable").color = colorw;

				gridRow.getState("avg").color = colorw;
				gridRow.getState("cost").color = colorw;
				gridRow.getState("last").color = colorw;
				gridRow.getState("currvalue").color = colorw;

				gridRow.getState("pl").color = colorw;
				gridRow.getState("unrealpct").color = colorw;

				// realized P/L keeps the unrealized colour when it is zero
				int colorx = colorw;
				if (recal_pl > 0) {
					colorx = AppSession.ColorPalette.greenColor;
				} else if (recal_pl < 0) {
					colorx = AppSession.ColorPalette.redColor;
				}
				gridRow.getState("real").color = colorx;
				index++;
			}

		} catch (Exception e) {
			AppSession.logError("UpdateToReport3", e);
		}
	}

	/**
	 * Writes one netSettleColumn row from a realized record. The caller sizes the grid first and
	 * passes the record's index. The net is computed first because its sign colors every cell in
	 * the row.
	 */
	private void updateReport4(ValueIndex row, int index) {
		try {
			GridRow gridRow = null;

			double start_share = ValueFormatter.toDouble(row.lookup("start_share")
					.toString());
			double buy_volume = ValueFormatter.toDouble(row.lookup("buy_volume")
					.toString());
			double sell_volume = ValueFormatter.toDouble(row.lookup("sell_volume")
					.toString());
			double sell_avg = ValueFormatter.toDouble(row.lookup("sell_avg")
					.toString());
			double cost_avg = ValueFormatter.toDouble(row.lookup("cost_avg")
					.toString());
			double sell_total_amt = ValueFormatter.toDouble(row.lookup(
					"sell_total_amount").toString());
			double cost_total_amt = ValueFormatter.toDouble(row.lookup(
					"cost_total_amount").toString());

			double net = 0;
			// Derivative accounts use the server's realize_pl. Other accounts compute the net from
			// amounts.
			if (AppSession.isDerivativeAccount) {
				net = ValueFormatter.toDouble(row.lookup("realize_pl").toString());
			} else {
				double costcomvat = ValueFormatter.toDouble(row.lookup("costCommVat").toString());
				double sellcomvat = ValueFormatter.toDouble(row.lookup("sellComVat").toString());

				// brokers 2 and 88 show the net without commission and VAT
				int brokerId = AppSession.brokerId;
				// Short ("S") rows gain when the cost amount exceeds the sell amount, other rows
				// when the sell amount exceeds the cost. For example, sell 105,000 and cost
				// 100,000 with 150 + 160 commission give 4,690, or 5,000 for brokers 2 and 88.
				if ((brokerId != 2) && (brokerId != 88)) {
					if (row.lookup("position_type").toString()
							.equals("S")) {
						net = cost_total_amt - sell_total_amt;
					} else {
						net = sell_total_amt - cost_total_amt;
					}
					net = net - (costcomvat + sellcomvat);
				} else {
					if (row.lookup("position_type").toString()
							.equals("S")) {
						net = cost_total_amt - sell_total_amt;
					} else {
						net = sell_total_amt - cost_total_amt;
					}
				}
			}

			int colorNet = AppSession.ColorPalette.yellowColor;

			if (net > 0) {
				colorNet = AppSession.ColorPalette.brightGreenColor;
			} else if (net < 0) {
				colorNet = AppSession.ColorPalette.brightRedColor;
			}

			gridRow = netSettleColumn.getRow(index);
			gridRow.getState("stock").label = row.lookup("stock").toString()
					.trim() + "  ";
			gridRow.getState("stock").setName(TradeHelper.toLetterCode(row
					.lookup("position_type").toString().trim()));

			int ttf = ValueFormatter.toInt(row.lookup("trustee_id").toString()
					.trim());

			if (ttf > 0) {
				gridRow.getState("ttf").label = Integer.toString(ttf);
			}

			// "B" rows show only symbol, ttf and color.
			if (!(row.lookup("position_type").toString().equals("B"))) {
				gridRow.getState("start").label = ValueFormatter.formatAmount(
						start_share, true);
				gridRow.getState("bhtoday").label = ValueFormatter.formatAmount(
						buy_volume, true);
				gridRow.getState("sctoday").label = ValueFormatter.formatAmount(
						sell_volume, true);
				gridRow.getState("scavg").label = ValueFormatter.formatNumber(sell_avg, 4);
				gridRow.getState("costavg").label = ValueFormatter.formatNumber(cost_avg,4);
				gridRow.getState("scamount").label = ValueFormatter.formatNumber(sell_total_amt);
				gridRow.getState("cosramount").label = ValueFormatter.formatNumber(cost_total_amt);
				gridRow.getState("real").label = ValueFormatter.formatNumber(net);
			}

			gridRow.getState("stock").color = colorNet;
			gridRow.getState("ttf").color = colorNet;
			gridRow.getState("start").color = colorNet;
			gridRow.getState("bhtoday").color = colorNet;
			gridRow.getState("sctoday").color = colorNet;
			gridRow.getState("scavg").color = colorNet;
			gridRow.getState("costavg").color = colorNet;
			gridRow.getState("scamount").color = colorNet;
			gridRow.getState("cosramount").color = colorNet;
			gridRow.getState("real").color = colorNet;

		} catch (Exception e) {
			AppSession.logError("UpdateToReport4", e);
		}
	}

    private double totalAmount = 0.0;
    private double totalBalance = 0.0;



    /**
     * Writes the confirm rows into confirmGrid through fillRow in a fixed order: bought, sold,
     * cover and short. A non-empty group is followed by its own total row. A net row comes last.
     * Empty groups write nothing, so the rows used never exceed the record count plus 5.
     * confirmCount must be reset beforehand, which reloadReport does.
     */
    private void reportConfirmSummary(ArrayList<ConfirmRow> boughtRows,
            ArrayList<ConfirmRow> soldRows,
            ArrayList<ConfirmRow> cashRows,
            ArrayList<ConfirmRow> shortRows) {
        try {
            double totalBought;
            double totalBoughtVat;
            // Chained assignment starts all three running sums at zero.
            double totalBoughtNet = totalBoughtVat = totalBought = 0.0;

            if (boughtRows.size() > 0) {
                int boughtCount = boughtRows.size();
                for (int index = 0; index < boughtCount; ++index) {
                    ConfirmRow row = boughtRows.get(index);
                    totalBought = totalBought + row.amount;
                    totalBoughtVat = totalBoughtVat + row.commVat;
                    totalBoughtNet += row.netAmount;
                    fillRow(row.side, row.stock, row.trustee, row.volume, row.price,
                            row.amount, row.commVat, row.netAmount, AppSession.ColorPalette.greenColor);
                }
                // Total rows carry only amounts. The side, trustee, volume and price columns are
                // empty or zero.
                fillRow("", "*** TOTAL BOUGHT ***", "", 0L, 0.0,
                        totalBought, totalBoughtVat, totalBoughtNet,
                        AppSession.ColorPalette.greenColor);
            }

            double totalSold;
            double totalSoldVat;
            double totalSoldNet = totalSoldVat = totalSold = 0.0;

            if (soldRows.size() > 0) {
                int soldCount = soldRows.size();
                for (int index = 0; index < soldCount; ++index) {
                    ConfirmRow row = soldRows.get(index);
                    totalSold += row.amount;
                    totalSoldVat += row.commVat;
                    totalSoldNet += row.netAmount;
                    fillRow(row.side, row.stock, row.trustee, row.volume, row.price,
                            row.amount, row.commVat, row.netAmount, 0xFFFF0000);
                }
                fillRow("", "*** TOTAL SOLD ***", "", 0L, 0.0,
                        totalSold, totalSoldVat, totalSoldNet, 0xFFFF0000);
            }

            double totalCover;
            double totalCoverVat;
            double totalCoverNet = totalCoverVat = totalCover = 0.0;

            if (cashRows.size() > 0) {
                int cashCount = cashRows.size();
                for (int index = 0; index < cashCount; ++index) {
                    ConfirmRow row = cashRows.get(index);
                    totalCover += row.amount;
                    totalCoverVat += row.commVat;
                    totalCoverNet += row.netAmount;
                    fillRow(row.side, row.stock, row.trustee, row.volume, row.price,
                            row.amount, row.commVat, row.netAmount, 0xFF00FFFF);
                }
                fillRow("", "*** TOTAL COVER ***", "", 0L, 0.0,
                        totalCover, totalCoverVat, totalCoverNet, 0xFF00FFFF);
            }

            double totalShort;
            double totalShortVat;
            double totalShortNet = totalShortVat = totalShort = 0.0;

            if (shortRows.size() > 0) {
                int shortCount = shortRows.size();
                for (int index = 0; index < shortCount; ++index) {
                    ConfirmRow row = shortRows.get(index);
                    totalShort += row.amount;
                    totalShortVat += row.commVat;
                    totalShortNet += row.netAmount;
                    fillRow(row.side, row.stock, row.trustee, row.volume, row.price,
                            row.amount, row.commVat, row.netAmount, 0xFFFF00FF);
                }
                fillRow("", "*** TOTAL SHORT ***", "", 0L, 0.0,
                        totalShort, totalShortVat, totalShortNet, 0xFFFF00FF);
            }

            // Net = sold + short − (bought + cover). For example, 120,000 sold against 100,000
            // bought gives 20,000.
            double netTotal = totalSold + totalShort - (totalBought + totalCover);
            // The server's total commission from the RETURN record is preferred. Zero, including a
            // missing record, means summing the groups' own commVat instead.
            double tfexCommVat = getSpTotalCommVAT(confirmData);
            if (tfexCommVat == 0.0) {
                tfexCommVat = totalBoughtVat + totalSoldVat + totalCoverVat + totalShortVat;
            }

            // The net row subtracts commission, so 20,000 with 300 commission shows 19,700.
            fillRow("", "*** TOTAL NET ***", "", 0L, 0.0,
                    netTotal, tfexCommVat, netTotal - tfexCommVat,
                    AppSession.ColorPalette.orangeColor);
        } catch (Exception exception) {
            AppSession.logError("UpdateToReportConfirmSummary", exception);
        }
    }

    /**
     * Fills one positionTable row from a position record and adds its amounts to the non-entry
     * totals. The caller zeroes these totals before the row loop. realizedPl arrives already
     * scaled by the contract multiplier.
     */
    private void reportTfexRow(int position, ValueIndex rowRef, double realizedPl, OrderBook.Order orderNode) {
        try {
            String seriesLabel = rowRef.lookup("Series").toString().trim();
            long currentQty = ValueFormatter.toLong(rowRef.lookup("CurrentQty").toString());
            long mySellable = ValueFormatter.toLong(rowRef.lookup("SellableQty").toString());
            double lastPrice = ValueFormatter.toDouble(rowRef.lookup("LastPrice").toString());
            double markAvgPrice = ValueFormatter.toDouble(rowRef.lookup("MarkAvgPrice").toString());
            double costAvgPrice = ValueFormatter.toDouble(rowRef.lookup("CurrentAvgPrice").toString());
            // price mode configured for the series' product type
            int seriesType = orderNode.status;
            String statusCode = seriesType == 1 ? AppSession.indexStore.firstPriceMode
                    : seriesType == 4 ? AppSession.indexStore.fourthPriceMode
                    : seriesType == 6 ? AppSession.indexStore.sixthPriceMode
                    : seriesType == 5 ? AppSession.indexStore.fifthPriceMode
                    : seriesType == 3 ? AppSession.indexStore.thirdPriceMode
                    : seriesType == 2 ? AppSession.indexStore.secondPriceMode : "";
            // Series types 1 to 6 map to their own price-mode codes and any other type maps to the
            // empty string, so only a "3C" mode uses the order's settle price. Every other mode keeps
            // the row's last price when it is positive.
            if (statusCode.equals("3C")) {
                // In "3C" mode a positive settle price overrides the last price. Otherwise a last
                // price that is zero, negative or NaN (the negated comparison catches NaN) falls
                // back to the order's previous settle price.
                if (orderNode.settlePrice > 0.0)
                    lastPrice = orderNode.settlePrice;
                else if (!(lastPrice > 0.0))
                    lastPrice = orderNode.prevSettlePrice;
            } else if (!(lastPrice > 0.0))
                lastPrice = orderNode.prevSettlePrice;

            // Values use the sellable quantity, not the on-hand quantity, and orderNode.multiplier acts
            // as the per-contract multiplier. For example, 10 sellable at a cost average of 950.0
            // with a multiplier of 200 gives 1,900,000.
            double netCostAvg = (double) mySellable * costAvgPrice * orderNode.multiplier;
            double markReprice = (double) mySellable * lastPrice * orderNode.multiplier;
            // The row must exist, so the caller sizes positionTable to the position count first.
            GridRow row = positionTable.getRow(position);

            double executionCost;
            double netCostDiff;
            String sideLabel;
            // Long example: 10 sellable, last 960, cost average 950, mark average 955, multiplier
            // 200. That gives netCostDiff 20,000 against cost and executionCost 10,000 against
            // mark.
            if (rowRef.lookup("Side").toString().equals("L")) {
                executionCost = (lastPrice - markAvgPrice) * (double) mySellable * orderNode.multiplier;
                netCostDiff = (lastPrice - costAvgPrice) * (double) mySellable * orderNode.multiplier;
                row.getState("side").color = 0xFF00FFFF;
                sideLabel = "L";
            } else if (rowRef.lookup("Side").toString().equals("S")) {
                // Short rows reverse the differences, so a falling last price shows a gain.
                executionCost = (markAvgPrice - lastPrice) * (double) mySellable * orderNode.multiplier;
                netCostDiff = (costAvgPrice - lastPrice) * (double) mySellable * orderNode.multiplier;
                row.getState("side").color = 0xFFFF00FF;
                sideLabel = "S";
            } else {
                sideLabel = "";
                executionCost = 0.0;
                netCostDiff = 0.0;
            }

            double executionPct = 0.0;
            double costAvgPct = 0.0;
            // Percentages need a positive cost base, otherwise they stay 0. For example, 20,000 /
            // 1,900,000 × 100 shows 1.05.
            if (netCostAvg > 0.0) {
                executionPct = 100.0 * (executionCost / netCostAvg);
                costAvgPct = netCostDiff / netCostAvg * 100.0;
            }

            row.getState("series").label = seriesLabel;
            row.getState("side").label = sideLabel;
            row.getState("costavg").label = ValueFormatter.formatNumber(costAvgPrice, 2);
            row.getState("settle").label = ValueFormatter.formatNumber(markAvgPrice, 2);
            // On-hand and sellable quantities use a compact count format with a width of 8.
            row.getState("onhand").label = ValueFormatter.formatKiloCount(currentQty, true, 8);
            row.getState("sellable").label = ValueFormatter.formatKiloCount(mySellable, true, 8);
            row.getState("last").label = ValueFormatter.formatNumber(lastPrice, orderNode.decimals);
            row.getState("marketval").label = ValueFormatter.formatAmount(markReprice, true);
            row.getState("currvalue").label = ValueFormatter.formatAmount(netCostAvg, true);
            row.getState("unrealpl").label = ValueFormatter.formatAmount(netCostDiff, true);
            row.getState("unrealsettle").label = ValueFormatter.formatAmount(executionCost, true);
            row.getState("unrealpctcost").label = ValueFormatter.formatSignedWithSuffixDigits(costAvgPct, true, "", 2);
            row.getState("unrealpctsettle")
                    .label = ValueFormatter.formatSignedWithSuffixDigits(executionPct, true, "", 2);
            row.getState("realpl").label = ValueFormatter.formatNumber(realizedPl);

            // These totals feed updateTotals, which runs after all rows.
            this.equityValue += netCostAvg;
            this.marginValue += markReprice;
            this.cautionLevel += realizedPl;
            this.exposure += netCostDiff;
            this.riskRatio += executionCost;
        } catch (Exception exception) {
            AppSession.logError("UpdateToReportTFEX", exception);
        }
    }

    /**
     * Loads the saved risk profile and rebuilds riskGrid. Only entry accounts do this.
     */
    private void reportRisk() {
        try {
            if (AppSession.isEntryAccount) {
                // Reset first, so a missing CONFIG record leaves a zero start equity and an empty
                // level.
                buyAmount = 0.0;
                level = "";
                conditionKeyB = "";

                DataSet config = configData;
                if (config != null) {
                    if (config.containsRecord("CONFIG")) {
                        if (config.getRecord("CONFIG").getRows().size() > 0) {
                            ValueIndex record = config.getRecord("CONFIG").getRow(0);
                            buyAmount = ValueFormatter.toDouble(record.lookup("start_equity").toString());
                            level = record.lookup("level").toString();
                            // An empty saved level means Beginner. conditionKeyB remembers the
                            // saved level, so changing cbLevel later resets the rows to default
                            // stops.
                            if (level.equals("")) {
                                level = "Beginner";
                            }
                            conditionKeyB = level;
                            initialEquity = ValueFormatter.toDouble(record.lookup("port_equity").toString());
                            // A zero or negative start equity falls back to the current port
                            // equity.
                            if (buyAmount <= 0.0) {
                                buyAmount = initialEquity;
                            }
                        }
                    }
                }

                // The controls are set before the grid is built, because setSummaryRiskTab →
                // calculateScore reads the level and start equity back from them.
                confirmPanel.getControl("tbStartedEquity").text = ValueFormatter.formatAmount(buyAmount, true);
                confirmPanel.getControl("cbLevel").text = level;
                updateEquityRiskReport(configData);
            }
        } catch (Exception exception) {
            AppSession.logError("UpdateToReport_Risk", exception);
        }

    }

    /**
     * Fills both volume profile views from the first record of report. Cost is summed per symbol
     * for the holding view, and per sector group for the second view, which gets a closing
     * "Credit" slice. Slices are percentages of cashBalance2, so updateCustomerDataToGrid must
     * have set it. Both views are reset first, so repeat calls do not stack labels.
     */
    private void updateVolumeChart(DataSet report) {
        try {
            holdingChartTab.reset();
            futuresSection.reset();

            Map<String, Point> stockGroups = new HashMap<>();
            Map<String, Point> quoteStockGroups = new HashMap<>();

            // Only the first record of the DataSet is read.
            Iterator<ValueIndex> iterator = report.getRecord(report.getFirstName(0)).getRows().iterator();

            while (iterator.hasNext()) {
                ValueIndex row = iterator.next();
                String stockSymbol = row.lookup("stock").toString().trim();
                double costNetAmount = ValueFormatter.toDouble(row.lookup("Cost").toString());
                double currValue = ValueFormatter.toDouble(row.lookup("Curr_val").toString());
                long sellableVolume = ValueFormatter.toLong(row.lookup("sellable").toString());
                double closePriceNetAmount = ValueFormatter.toDouble(row.lookup("last_price").toString());

                double netSettle;
                // With a positive last price, the net settle comes from Unrl_pl when
                // useNameAsAvailableId is set. Otherwise it is cost − value for "S" rows or value
                // − cost, rounded to whole units.
                if (closePriceNetAmount > 0.0) {
                    // Otherwise the estimate nets a fee and its tax off the last price × sellable
                    // value. Position type "20" takes cost − (value + fee) and others value − fee
                    // − cost. A zero cost gives 0.
                    if (AppSession.useNameAsAvailableId) {
                        netSettle = ValueFormatter.toDouble(row.lookup("Unrl_pl").toString());
                    } else if (row.lookup("position_type").toString().equals("S")) {
                        netSettle = roundHalfUp(costNetAmount - currValue, 0);
                    } else {
                        netSettle = roundHalfUp(currValue - costNetAmount, 0);
                    }
                } else {
                    // estimate from the last price with fee and tax deducted
                    double marketValue = closePriceNetAmount * (double) sellableVolume;
                    double fee = AppSession.feePercent * marketValue / 100.0;
                    double buyNetValue = fee + AppSession.feeTaxPercent * fee / 100.0;
                    if (costNetAmount != 0.0) {
                        netSettle = row.lookup("position_type").toString().equals("20")
                                ? costNetAmount - (marketValue + buyNetValue)
                                : marketValue - buyNetValue - costNetAmount;
                    } else {
                        netSettle = 0.0;
                    }
                }

                // Only rows with a positive cost reach the charts. Rows of the same symbol merge
                // by adding cost and net settle.
                if (costNetAmount > 0.0) {
                    if (stockGroups.containsKey(stockSymbol)) {
                        Point pPoint = stockGroups.get(stockSymbol);
                        pPoint.y += netSettle;
                        pPoint.x += costNetAmount;
                    } else {
                        stockGroups.put(stockSymbol, new Point(costNetAmount, netSettle));
                    }
                }
            }

            Iterator<Map.Entry<String, Point>> iterator2 = stockGroups.entrySet().iterator();
            while (iterator2.hasNext()) {
                Map.Entry<String, Point> data = iterator2.next();
                QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(data.getKey());

                // This test is stricter than elsewhere (greater than 0). Symbols that fail it
                // appear in the holding view but not in any sector.
                if (quote.quoteId > 0) {
                    String sectorGroupName;
                    // The sector is the key of the position found for the quote's market.
                    // Otherwise currency "W" and "F" get WARRANT and FOREIGN, and anything else
                    // OTHER.
                    PositionStore.Position position = AppSession.settingsStore.findShortPosition(quote.market);
                    if (position != null) {
                        sectorGroupName = position.key;
                    } else if (quote.currency.equals("W")) {
                        sectorGroupName = "WARRANT";
                    } else if (quote.currency.equals("F")) {
                        sectorGroupName = "FOREIGN";
                    } else {
                        sectorGroupName = "OTHER";
                    }

                    if (!quoteStockGroups.containsKey(sectorGroupName)) {
                        quoteStockGroups.put(sectorGroupName,
                                new Point(data.getValue().x, data.getValue().y));
                    } else {
                        quoteStockGroups.get(sectorGroupName).x += data.getValue().x;
                        quoteStockGroups.get(sectorGroupName).y += data.getValue().y;
                    }
                }
            }

            // HashMap iteration order is unspecified, so the slices are not added in input order.
            Iterator<Map.Entry<String, Point>> iterator6 = stockGroups.entrySet().iterator();
            while (iterator6.hasNext()) {
                Map.Entry<String, Point> data = iterator6.next();
                double percentage = 0.0;
                // Percent of port equity from cost. For example, 300,000 over 1,000,000 gives
                // 30.00. Without a positive equity every slice falls to 0.01.
                if (cashBalance2 > 0.0) {
                    percentage = data.getValue().x / cashBalance2 * 100.0;
                    percentage = roundHalfUp(percentage, 2);
                }

                // A zero slice becomes 0.01 so that each symbol still gets a visible entry.
                if (percentage == 0.0) {
                    percentage = 0.01;
                }
                holdingChartTab.addLabel(data.getKey(), percentage, data.getValue().y);
            }

            double accumulatedPercentage = 0.0;
            Iterator<Map.Entry<String, Point>> sectorGroupIterator = quoteStockGroups.entrySet().iterator();

            while (sectorGroupIterator.hasNext()) {
                Map.Entry<String, Point> sectorGroupData = sectorGroupIterator.next();
                double sectorPercentage = 0.0;
                if (cashBalance2 > 0.0) {
                    sectorPercentage = sectorGroupData.getValue().x / cashBalance2 * 100.0;
                    sectorPercentage = roundHalfUp(sectorPercentage, 2);
                }
                if (sectorPercentage == 0.0) {
                    sectorPercentage = 0.01;
                }

                accumulatedPercentage += sectorPercentage;
                futuresSection.addLabel(sectorGroupData.getKey(), sectorPercentage, sectorGroupData.getValue().y);
            }
            // The remainder up to 100% is labelled Credit. For example, sectors of 30 and 20 leave
            // 50. If the sectors sum past 100, this slice goes negative.
            futuresSection.addLabel("Credit", 100.0 - accumulatedPercentage, 0.0);

            stockGroups.clear();
            quoteStockGroups.clear();

            holdingChartTab.refresh();
            futuresSection.refresh();
        } catch (Exception exception) {
            AppSession.logError("UpdateToVolumeChart", exception);
        }
    }

    /**
     * Builds one encoded T2 command per confirm row that has no "ttf" label and a stock name of ""
     * or "S". Each command carries an entry order and a condition order. The button is disabled
     * while the task runs and is re-enabled when it finishes, when no orders are found, or when an
     * exception is thrown.
     */
    private void buildAutoTradeOrders() {
        List<OrderDetail> subItems;

        try {
            // "CH" makes AutoTradeTask call checkAutoTrade. The user's confirmation later arrives
            // in onMessage as type 4, which switches to "NW" and sends.
            titleText = "CH";
            // The button stays disabled until AutoTradeTask.onResult re-enables it, or until the
            // paths below do.
            autoTradeView.getControl("btnRiskAutoTrade").enabled = false;
            autoTradeEnabled = false;

            // The order list is reused and emptied each run, because AutoTradeTask reads this same
            // field.
            if (autoTradeOrders == null) {
                autoTradeOrders = new ArrayList<>();
            } else {
                autoTradeOrders.clear();
            }

            int size = riskGrid.getRowCount();
            for (int index = 0; index < size; index++) {
                GridRow row = riskGrid.getRow(index);
                // The same eligibility as the edit and save paths, plus an empty ttf label.
                if (row.getState("ttf").label.equals("")
                        && (row.getState("stock").name.equals("") || row.getState("stock").name.equals("S"))) {
                    AutoTradeT2Command command = new AutoTradeT2Command();
                    command.account = AppSession.loginUserId;
                    command.symbol = row.getState("stock").label;

                    // Rows whose name is "S" send side "C" and others send "S". The detail sides
                    // below follow: 3 and 4 for "S", swapped for "C".
                    command.side = row.getState("stock").name.equals("S") ? "C" : "S";
                    command.validSeconds = 180;
                    subItems = new ArrayList<>();
                    command.subItems = subItems;

                    // The target price and on-hand come back from the grid labels. Commas are
                    // stripped from on-hand before it is parsed.
                    double targetPrice = ValueFormatter.toDouble(row.getState("target_price").label);
                    long loadQty = ValueFormatter.toLong(row.getState("onhand").label.replace(",", ""));

                    int side1 = command.side.equals("S") ? 3 : 4;
                    OrderDetail detail = new OrderDetail(0L, 1, "ALG2", AppSession.loginUserId,
                            row.getState("stock").label, "LAST", side1, targetPrice, targetPrice,
                            AppSession.currentAccount, command.side, loadQty,
                            Double.toString(targetPrice), "", accountNo, "Y", 0.0, "", true, "", "", "",
                            AppSession.getIpAddress(true));

                    String condition = StatusConverter.labelToCode(row.getState("condition").label);
                    double conditionPrice;
                    double stopPrice;
                    // Price conditions are sent as "LAST" with the stop as both condition price
                    // and stop price. The indicator codes listed send the condition value instead
                    // and a stop price of -1.
                    if (!condition.equals("SMA") && !condition.equals("HHV") && !condition.equals("LLV")
                            && !condition.equals("DISH") && !condition.equals("RBLOW")) {
                        conditionPrice = ValueFormatter.toDouble(row.getState("stop_price").label);
                        condition = "LAST";
                        stopPrice = conditionPrice;
                    } else {
                        conditionPrice = ValueFormatter.toDouble(row.getState("condition").name);
                        stopPrice = -1.0;
                    }

                    int side2 = command.side.equals("S") ? 4 : 3;
                    OrderDetail detail2 = new OrderDetail(0L, 3, "ALG2", AppSession.loginUserId,
                            row.getState("stock").label, condition, side2, conditionPrice,
                            stopPrice, AppSession.currentAccount, command.side, loadQty, "MP", "",
                            accountNo, "Y", 0.0, "", true, "", "", "", AppSession.getIpAddress(true));

                    subItems.add(detail);
                    subItems.add(detail2);
                    // Each command is stored in encoded form, and the task sends the strings.
                    autoTradeOrders.add(command.encode());
                }
            }

            if (autoTradeOrders.size() > 0) {
                pendingTask = new BackgroundTask();
                pendingTask.execute(autoTradeListener, "");
            } else {
                // With no eligible rows the user gets a fixed alert and the button comes back.
                mainView.showAlertAsync("", "ไม่พบรายการ!");
                autoTradeView.getControl("btnRiskAutoTrade").enabled = true;
            }
        } catch (Exception exception) {
            // Re-enabling here keeps the button usable after a failure while building.
            AppSession.logError("btnAutoTradeRisk_Click", exception);
            autoTradeView.getControl("btnRiskAutoTrade").enabled = true;
        }
    }




    /**
     * Builds every widget once, in an order that later steps rely on. The bitmaps are decoded
     * before costPanel uses them. redrawMenu creates detailView. columnSet is laid out before the
     * volume views, because they take its bounds. Grids get listeners after reload.
     */
    private void initView() {
        try {
            // The splash button starts hidden, and setLoading toggles it around each fetch.
            chartOverlay = new ControlPanel(fontScale, height);
            chartOverlay.addSimpleButton(5, "splash", "Loading...", 45, 13.5f * density, 12, density);
            chartOverlay.getControl("splash").visible = false;

            pressButtonImage = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.pressbt);
            costIcon = BitmapFactory.decodeResource(mainView.getResources(), R.drawable.unpressbt);

            redrawMenu();

            // ------------- PORTFOLIO TABLE ------------

            columnSet = new TableView("intzaTable", 0.5f, 6.7f, 99, density, fontScale, height, 14, 14, true, true);
            // Profit/Loss table. Its last three columns (real, netsettle, f_score) share one slot,
            // and the header click rotates them.
            columnSet.addColumnAligned("stock", "Symbol", 14.0f, -1.5f, Paint.Align.LEFT, Paint.Align.LEFT);
            columnSet.addColumn("type", "Type", 4.0f, -1.5f, Paint.Align.CENTER);
            columnSet.addColumn("ttf", "TTF", 4.0f, -1.5f, Paint.Align.CENTER);
            columnSet.addColumnAligned("onhand", "OnHand", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("sellable", "Sellable", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("avg", "Avg", 7.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("last", "Last", 7.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("cost", "Cost", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("currvalue", "Current Val", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("pl", "Unreal P/L", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("unrealpct", "%Unreal", 8.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("real", "Real P/L", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumnAligned("netsettle", "NetSettle", 10.0f, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    columnSet.addColumn("f_score", "F-Score", 10.0f, -1.5f, Paint.Align.CENTER);
                    columnSet.setColumnTitleColor("real", Color.argb(255, 0, 128, 255));
                    columnSet.setColumnTitleColor("netsettle", Color.argb(255, 0, 128, 255));
                    columnSet.setColumnTitleColor("f_score", Color.argb(255, 0, 128, 255));

                    // last P/L column chosen by the user; netsettle falls back to real in simple mode
                    String lastColName = AppSession.prefs.getString("tab_pl_last_col_", "real");
                    // When net settle is hidden and the saved choice was netsettle, "real" is used
                    // instead. Otherwise the saved column alone is shown.
                    if (!AppSession.hideNetSettle || !lastColName.equals("netsettle")) {
                        columnSet.setColumnVisible("real", lastColName.equals("real"));
                        columnSet.setColumnVisible("f_score", lastColName.equals("f_score"));
                        columnSet.setColumnVisible("netsettle", lastColName.equals("netsettle"));
                    } else
                    {
                        lastColName = "real";
                        columnSet.setColumnVisible("real", lastColName.equals("real"));
                        columnSet.setColumnVisible("f_score", lastColName.equals("f_score"));
                        columnSet.setColumnVisible("netsettle", lastColName.equals("netsettle"));
                    }

                    // The type column is filled by updateReport3 but stays hidden.
                    columnSet.setColumnVisible("type", false);
                    // These grids keep the selection marker so that a clicked row stays
                    // highlighted.
                    columnSet.showSelectionMarker = true;
                    columnSet.reload();
                    columnSet.setScrollListener(gridListener);
                    columnSet.setClickListener(recordListener);

                    // --------------- Totalize Table ----------------
                    netSettleColumn = new TableView("intzaTotalRealize", 0.0f, 6.7f, 100, density, fontScale, height, 15, 15, true, true);
                    // Total Realized table, filled row by row through updateReport4. Scrolling is
                    // off.
                    netSettleColumn.addColumn("stock", "Symbol", 15.0f, -1.5f, Paint.Align.LEFT);
                    netSettleColumn.addColumn("ttf", "TTF", 5.0f, -1.5f, Paint.Align.CENTER);

                    netSettleColumn.addColumn("start", "Start", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("bhtoday", "B/H Today", 10.0f, -1.5f, Paint.Align.CENTER);
                    netSettleColumn.addColumn("sctoday", "S/C Today", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("scavg", "S/C Avg", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("costavg", "Cost Avg", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("scamount", "S/C Amount", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("cosramount", "Cost Amount", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.addColumn("real", "Real P/L", 10.0f, -1.5f, Paint.Align.RIGHT);
                    netSettleColumn.scrollEnabled = false;
                    netSettleColumn.showSelectionMarker = true;
                    netSettleColumn.reload();
                    netSettleColumn.setScrollListener(gridListener);
                    netSettleColumn.setClickListener(recordListener);

                    // --------------- CONFIRM SUMMARY ----------------
                    confirmGrid = new TableView("intzaConfirmSum", 0.0f, 6.7f, 100, density, fontScale, height, 15, 15, true, true);
                    // Confirm Summary columns. Their ids are the ones fillRow writes.
                    confirmGrid.addColumn("side", "Side", 8.0f, -1.5f, Paint.Align.CENTER);
                    confirmGrid.addColumn("stock", "Symbol", 18.0f, -1.5f, Paint.Align.LEFT);
                    confirmGrid.addColumn("ttf", "TTF", 10.0f, -1.5f, Paint.Align.CENTER);
                    confirmGrid.addColumn("volume", "Volume", 12.0f, -1.5f, Paint.Align.RIGHT);

                    confirmGrid.addColumn("price", "Price", 12.0f, -1.5f, Paint.Align.RIGHT);
                    confirmGrid.addColumn("amount", "Amount", 14.0f, -1.5f, Paint.Align.RIGHT);
                    confirmGrid.addColumn("comvat", "Comm + Vat", 12.0f, -1.5f, Paint.Align.RIGHT);
                    confirmGrid.addColumn("netamount", "Net Amt", 14.0f, -1.5f, Paint.Align.RIGHT);
                    confirmGrid.showSelectionMarker = true;
                    confirmGrid.scrollEnabled = false;
                    confirmGrid.reload();
                    confirmGrid.setScrollListener(gridListener);
                    confirmGrid.setClickListener(recordListener);

                    //>>>>>>>>>>>>>>>>>>>>>FSCORE<<<<<<<<<<<<<<<<<<<<<<<
                    creditGrid = new TableView("intzaFScore", 0.0f, 6.7f, 100, density, fontScale, height, 14, 14, true, true);
                    // Financial Grade table with its total row below.
                    creditGrid.addColumn("stock", "Symbol", 14.0f, -1.5f, Paint.Align.LEFT);
                    creditGrid.addColumn("ttf", "TTF", 4.0f, -1.5f, Paint.Align.CENTER);
                    creditGrid.addColumn("onhand", "OnHand", 10.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("sellable", "Sellable", 10.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("avg", "Avg", 7.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("last", "Last", 7.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("cost", "Cost", 10.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("currvalue", "Current Val", 10.0f, -1.5f, Paint.Align.RIGHT);
                    creditGrid.addColumn("pl", "P/L(%)", 9.0f, -1.5f, Paint.Align.CENTER);
                    creditGrid.addColumn("invest", "Invest(%)", 10.0f, -1.5f, Paint.Align.CENTER);
                    creditGrid.addColumn("grade", "Grade", 9.0f, -1.5f, Paint.Align.CENTER);
                    creditGrid.reload();
                    creditGrid.setScrollListener(gridListener);
                    creditGrid.setClickListener(recordListener);

                    // F-Score total row
                    detailTable = new ChartView("intzaFScoreSum", density, fontScale, height - 1, 0, 24.0f - 2.2f, 100, 24.0f - 1.2f);
                    detailTable.addLabel("@text", "Total", 0, 24.0f - 2.2f, 1, 91, Color.YELLOW, -2.0f, false, Paint.Align.LEFT);
                    detailTable.addLabel("bal_score_pct", "", 91, 24.0f - 2.2f, 1, 9, Color.YELLOW, -2.0f, false, Paint.Align.CENTER);
                    detailTable.backgroundColor = Color.rgb(40, 40, 40);

                    //-------------BETA----------------
                    betaReport = new TableView("intzaBeta", 0.0f, 6.7f, 100, density, fontScale, height, 14, 14, true, true);
                    // Beta table with its total row below.
                    betaReport.addColumn("stock", "Symbol", 14.0f, -1.5f, Paint.Align.LEFT);
                    betaReport.addColumn("ttf", "TTF", 4.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.addColumn("onhand", "OnHand", 10.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("avg", "Avg", 8.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("last", "Last", 8.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("beta6", "Beta 6Day", 9.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("beta30", "Beta 30Day", 9.0f, -1.5f, Paint.Align.RIGHT);
                    betaReport.addColumn("beta90", "Beta 90Day", 9.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.addColumn("beta_avg", "Avg Beta", 10.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.addColumn("invest", "Invest(%)", 10.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.addColumn("risk", "Risk of Volatility", 10.0f, -1.5f, Paint.Align.CENTER);
                    betaReport.reload();
                    betaReport.setScrollListener(gridListener);
                    betaReport.setClickListener(recordListener);

                    // Beta total row
                    betaSumTable = new ChartView("intzaBetaSum", density, fontScale, height - 1, 0, 24.0f - 2.2f, 100, 24.0f - 1.2f);
                    betaSumTable.addLabel("@text", "Total", 0, 24.0f - 2.2f, 1, 90, Color.YELLOW, -2.0f, false, Paint.Align.LEFT);
                    betaSumTable.addLabel("beta_score", "", 90, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.CENTER);
                    betaSumTable.backgroundColor = Color.rgb(40, 40, 40);

                    //-------------------RISK Indicator LISTS-------------
                    riskGrid = new TableView("intzaRisk", 0.0f, 6.7f, 100, density, fontScale, height, 8, 8, true, true);
                    // Risk Management columns. caution, beta and f_score share one slot, as do
                    // unreal, unreal_pct and realize, and the header clicks rotate them.
                    riskGrid.addColumn("stock", "Symbol", 10.0f, -1.5f, Paint.Align.LEFT);
                    riskGrid.addColumn("ttf", "TTF", 4.0f, -1.5f, Paint.Align.CENTER);

                    riskGrid.addColumn("caution", "Caution", 7.0f, -1.5f, Paint.Align.CENTER);
                    riskGrid.addColumn("beta", "Beta", 7.0f, -1.5f, Paint.Align.CENTER);
                    riskGrid.addColumn("f_score", "F-Score", 7.0f, -1.5f, Paint.Align.CENTER);
                    riskGrid.setColumnTitleColor("caution", Color.argb(255, 0, 128, 255));
                    riskGrid.setColumnTitleColor("beta", Color.argb(255, 0, 128, 255));
                    riskGrid.setColumnTitleColor("f_score", Color.argb(255, 0, 128, 255));

                    riskGrid.addColumn("onhand", "OnHand", 9.0f, -1.5f, Paint.Align.RIGHT);
                    riskGrid.addColumn("avg", "Avg", 6.0f, -1.5f, Paint.Align.RIGHT);
                    riskGrid.addColumn("last", "Last", 6.0f, -1.5f, Paint.Align.RIGHT);
                    riskGrid.addColumn("unreal", "Unrl P/L", 9.0f, -1.5f, Paint.Align.RIGHT);
                    riskGrid.addColumn("unreal_pct", "Unrl P/L(%)", 9.0f, -1.5f, Paint.Align.RIGHT);

                    riskGrid.addColumn("realize", "Real P/L", 9.0f, -1.5f, Paint.Align.RIGHT);
                    riskGrid.setColumnTitleColor("unreal", Color.argb(255, 0, 128, 255));
                    riskGrid.setColumnTitleColor("unreal_pct", Color.argb(255, 0, 128, 255));
                    riskGrid.setColumnTitleColor("realize", Color.argb(255, 0, 128, 255));

                    // The impact column is the unrealized impact. p_impact_pct is the impact at
                    // the stop, written by calcProfitLoss.
                    riskGrid.addColumn("impact_pct", "Impact(%)", 7.0f, -1.5f, Paint.Align.RIGHT);
                    riskGrid.addColumn("condition", "Condition", 13.0f, -1.5f, Paint.Align.LEFT);
                    riskGrid.addColumn("stop_price", "Stop Price", 7.0f, -1.5f, Paint.Align.RIGHT);
                    riskGrid.addColumn("target_price", "Target", 6.0f, -1.5f, Paint.Align.RIGHT);
                    riskGrid.addColumn("pl", "P/L", 9.0f, -1.5f, Paint.Align.RIGHT);

                    riskGrid.addColumn("p_impact_pct", "Impact(%)", 7.0f, -1.5f, Paint.Align.RIGHT);

                    // Each rotating slot starts on caution and unreal.
                    riskGrid.setColumnVisible("beta", false);
                    riskGrid.setColumnVisible("f_score", false);
                    riskGrid.setColumnVisible("unreal_pct", false);
                    riskGrid.setColumnVisible("realize", false);
                    // The columns that the edit and target logic fill share a distinct background.
                    int lbcolor = Color.rgb(153, 63, 108);
                    riskGrid.setColumnBackground("condition", lbcolor);
                    riskGrid.setColumnBackground("stop_price", lbcolor);
                    riskGrid.setColumnBackground("target_price", lbcolor);
                    riskGrid.setColumnBackground("pl", lbcolor);
                    riskGrid.setColumnBackground("p_impact_pct", lbcolor);
                    riskGrid.reload();
                    riskGrid.setScrollListener(gridListener);
                    riskGrid.setClickListener(recordListener);

                    // Risk total row
                    riskCondSelector = new ChartView("intzaRiskSum", density, fontScale, height, 0, 16.5f - 0.7f, 100, 16.8f);
                    // Label ids "total" and "total_pl" are what setSummaryRiskTab writes.
                    riskCondSelector.addLabel("@text", "Total", 0, 16.5f - 0.7f, 1, 10, Color.YELLOW, -1.5f, false, Paint.Align.LEFT);
                    riskCondSelector.addLabel("@l1", "", 10, 16.5f - 0.7f, 1, 32, Color.YELLOW, -1.5f, false, Paint.Align.LEFT);
                    riskCondSelector.addLabel("total_pl", "", 41.5f, 16.5f - 0.7f, 1, 9, Color.YELLOW, -1.5f, false, Paint.Align.RIGHT);
                    riskCondSelector.addLabel("@lb2", "", 51, 16.5f - 0.7f, 1, 31, Color.YELLOW, -1.5f, false, Paint.Align.CENTER);
                    riskCondSelector.addLabel("total", "", 83,16.5f - 0.7f, 1, 9, Color.YELLOW, -1.5f, false, Paint.Align.RIGHT);
                    riskCondSelector.addLabel("@blank", "", 93, 16.5f - 0.7f, 1, 7, Color.YELLOW, -1.5f, false, Paint.Align.CENTER);
                    riskCondSelector.backgroundColor = Color.rgb(40, 40, 40);

                    // Edit popup. Its combo ids cbRiskCond and cbRiskCondVal are also the popup
                    // message names that onMessage handles.
                    riskPanel = new ControlPanel(fontScale, height);
                    riskPanel.addSimpleButton(7, "panel", "", 31, 10 * density, 39, 3 * density);
                    riskPanel.getControl("panel").fillColor = Color.rgb(95, 158, 160);
                    riskPanel.getControl("panel").strokeColor = 0;
                    riskPanel.addAlignedButton(2, "@lbRiskCond", "Condition", 32, 10.3f * density, 10, density, Paint.Align.CENTER);
                    riskPanel.addAlignedButton(2, "@lbRiskCondVal", "Value", 43, 10.3f * density, 10, density, Paint.Align.CENTER);
                    riskPanel.addAlignedButton(3, "cbRiskCond", "", 32, 11.5f * density, 10, density, Paint.Align.CENTER);
                    riskPanel.addAlignedButton(3, "cbRiskCondVal", "", 43, 11.5f * density, 10, density, Paint.Align.CENTER);
                    riskPanel.addAlignedButton(1, "btnRiskIndiOk", "Ok", 54, 11.5f * density, 7, density, Paint.Align.CENTER);
                    riskPanel.addAlignedButton(1, "btnRiskIndiCancel", "Cancel", 62, 11.5f * density, 7, density, Paint.Align.CENTER);
                    riskPanel.setListener(buttonListener);

                    autoTradeView = new ControlPanel(fontScale,height);
                    autoTradeView.addAlignedButton(1,"btnRiskAutoTrade","AutoTrade",70,5.5f*density,9,1.1f*density,Paint.Align.CENTER);
                    autoTradeView.addAlignedButton(1,"btnRiskEdit","Edit",80,5.5f*density,9,1.1f*density,Paint.Align.CENTER);
                    autoTradeView.addAlignedButton(1,"btnRiskSave","Save",90,5.5f*density,9,1.1f*density,Paint.Align.CENTER);
                    // The AutoTrade button is shown only when an account is loaded.
                    autoTradeView.getControl("btnRiskAutoTrade").visible = AppSession.isAccountLoaded;
                    autoTradeView.setListener(buttonListener);

                    //==========================RISK PROFILE CONTROLS ==================
                    confirmPanel = new ControlPanel(fontScale, height);
                    confirmPanel.addAlignedButton(2, "@lbLevel", "Level", 1, 17.3f * density, 20, 1.1f * density, Paint.Align.RIGHT);
                    // cbLevel starts as "Beginner" until reportRisk writes the saved level.
                    confirmPanel.addSimpleButton(3, "cbLevel", "Beginner", 22, 17.3f * density, 13, 1.1f * density);
                    confirmPanel.addAlignedButton(2, "@start_equity", "Start Equity(Baht)", 40, 17.3f * density, 10, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(4, "tbStartedEquity", "", 51, 17.3f * density, 17, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.addAlignedButton(2, "@perform", "Performance", 72, 17.3f * density, 13, 1.1f * density, Paint.Align.RIGHT);
                    // The read-only fields are filled by calculateScore.
                    confirmPanel.addAlignedButton(7, "tbPerformance", "", 86, 17.3f * density, 12, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbPerformance").fillColor = Color.DKGRAY;

                    confirmPanel.addAlignedButton(2, "@expect_pl", "Expect Profit(%)", 1, 18.5f * density, 20, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbExpProfit", "", 22, 18.5f * density, 13, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbExpProfit").fillColor = Color.DKGRAY;
                    confirmPanel.addAlignedButton(2, "@max_loss", "Max Loss(%)", 40, 18.5f * density, 10, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbMaxLoss", "", 51, 18.5f * density, 17, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbMaxLoss").fillColor = Color.DKGRAY;
                    confirmPanel.addAlignedButton(2, "@f_grade", "Financial Grade", 72, 18.5f * density, 13, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbFinanceGrade", "", 86, 18.5f * density, 12, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbFinanceGrade").fillColor = Color.DKGRAY;

                    confirmPanel.addAlignedButton(2, "@expect_win", "Expect Win(%)", 1, 19.7f * density, 20, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbExpWin", "", 22, 19.7f * density, 13, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbExpWin").fillColor = Color.DKGRAY;
                    confirmPanel.addAlignedButton(2, "@able_loss", "Able to Loss(Baht)", 40, 19.7f * density, 10, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbAbleToLoss", "", 51, 19.7f * density, 17, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbAbleToLoss").fillColor = Color.DKGRAY;
                    confirmPanel.addAlignedButton(2, "@r_vol", "Risk of Volatility", 72, 19.7f * density, 13, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbRiskVolatility", "", 86, 19.7f * density, 12, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbRiskVolatility").fillColor = Color.DKGRAY;

                    confirmPanel.addAlignedButton(2, "@pl_ratio", "Expect Profit/Loss Ratio(%)", 1, 20.9f * density, 20, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbExpPLRatio", "", 22, 20.9f * density, 13, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbExpPLRatio").fillColor = Color.DKGRAY;
                    confirmPanel.addAlignedButton(2, "@regain", "Regain(%)", 40, 20.9f * density, 10, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbRegain", "", 51, 20.9f * density, 17, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbRegain").fillColor = Color.DKGRAY;
                    confirmPanel.addAlignedButton(2, "@r_pos", "Risk of Position Size", 72, 20.9f * density, 13, 1.1f * density, Paint.Align.RIGHT);
                    confirmPanel.addAlignedButton(7, "tbRiskPosSize", "", 86, 20.9f * density, 12, 1.1f * density, Paint.Align.CENTER);
                    confirmPanel.getControl("tbRiskPosSize").fillColor = Color.DKGRAY;
                    confirmPanel.setListener(buttonListener);

                    // ----------------- TOTAL PORTFOLIO LABEL---------------
                    mainSelector = new ChartView("intzaTotalPort", density, fontScale, height - 1, 0, 24.0f - 2.2f, 100, 24.0f - 1.2f);
                    // Profit/Loss total row. "totreal" follows whichever last column is visible.
                    mainSelector.addLabel("@total", "Total", 0, 24.0f - 2.2f, 1, 52, Color.YELLOW, 0.0f, true, Paint.Align.LEFT);
                    mainSelector.addLabel("totcost", "", 52, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.addLabel("totcurrentval", "", 62, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.addLabel("totunreal", "", 72, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.addLabel("totunrealpct", "", 82, 24.0f - 2.2f, 1, 8, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.addLabel("totreal", "", 90, 24.0f - 2.2f, 1, 9, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    mainSelector.backgroundColor = Color.rgb(40, 40, 40);

                    equityPanel = new ChartView("intzaTFEXTotalPort", density, fontScale, height - 1, 0, 24.0f - 2.2f, 100, 24.0f - 1.2f);
                    // TFEX ----------------- TOTAL PORTFOLIO LABEL---------------
                    equityPanel.addLabel("@total", "Total", 0, 24.0f - 2.2f, 1, 45, Color.YELLOW, 0.0f, true, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalamount", "", 45, 24.0f - 2.2f, 1, 12, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalmkt", "", 57, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalunreal", "", 67, 24.0f - 2.2f, 1, 11, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalunrealpct", "", 78, 24.0f - 2.2f, 1, 10, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.addLabel("totalreal", "", 88, 24.0f - 2.2f, 1, 11, Color.YELLOW, -2.0f, false, Paint.Align.RIGHT);
                    equityPanel.backgroundColor = Color.rgb(40, 40, 40);

                    // ------------------- ACCOUNT NAME TABLE--------------------
                    accountTable = new ChartView("intza", density, fontScale, height - 1, 0, 2.25f, 100, 5.45f);

                    // Account header labels filled by updateCustomerDataToGrid.
                    accountTable.addLabel("@account", "Name", 0.5f, 2.25f, 1, 8, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("account", "", 9, 2.25f, 1, 50, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("@trader", "Trader", 40, 2.25f, 1, 6, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("trader", "", 47, 2.25f, 1, 19, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("@cust_flag", "Cust Flag", 80, 2.25f, 1, 10, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("cust_flag", "", 90, 2.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

                    accountTable.addLabel("@custtype", "Cust Type", 0.5f, 3.25f, 1, 8, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("custtype", "", 10, 3.25f, 1, 10, Color.YELLOW, 0.0f, false, Paint.Align.LEFT);

                    accountTable.addLabel("@buylimit", "Buy Limit", 0.5f, 4.25f, 1, 8, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("buylimit", "", 10, 4.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

                    // ============ CUSTOMER TYPE ACCOUNT TYPE =======================
                    accountTable.addLabel("@acctype", "Acc Type", 25.0f, 3.25f, 1, 10, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("acctype", "", 35, 3.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("@highlimit", "High Limit", 25.0f, 4.25f, 1, 8, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("highlimit", "", 35, 4.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

                    accountTable.addLabel("@credittype", "Credit Type", 50.0f, 3.25f, 1, 11, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("credittype", "", 60, 3.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("@creditline", "Credit Line", 50.0f, 4.25f, 1, 11, Color.LTGRAY, -1.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("creditline", "", 60, 4.25f, 1, 10, Color.YELLOW, -1.0f, false, Paint.Align.LEFT);

                    accountTable.addLabel("@equity", "Equity", 75.0f, 4.25f, 1, 8, Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
                    accountTable.addLabel("equity", "", 85, 4.25f, 1, 10, Color.YELLOW, 0.0f, false, Paint.Align.LEFT);

                    // The cust flag label pair is hidden whenever net settle is hidden.
                    if (AppSession.hideNetSettle) {
                        accountTable.getItem("@cust_flag").visible = false;
                        accountTable.getItem("cust_flag").visible = false;
                    }
                    //--------------- CASHBALANCE TABLE----------------
                    cashBalanceTable = new ChartView("intzaCB", density, fontScale, height - 1, 0, 6.7f, 100, 6.7f + 1);
                    // Margin rate and loan limit line shown for Credit Balance when isCreditLayout
                    // is off.
                    cashBalanceTable.addLabel("@marginrate", "Margin Rate", 0.0f, 6.7f, 1, 9, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    cashBalanceTable.addLabel("marginrate", "", 8.9f, 6.7f, 1, 15.5f, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    cashBalanceTable.addLabel("@loanlimit", "Loan Limit", 24.0f, 6.7f, 1, 9.5f, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    cashBalanceTable.addLabel("loanlimit", "", 33, 6.7f, 1, 67, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    // -------- CREDIT BALANCE ----------------
                    balanceGrid = new ChartView("intzaCBFreewill", density, fontScale, height - 1, 0, 6.7f, 100, 6.7f + 8);
                    // Credit balance grid, filled in alternateMode for credit account types.
                    balanceGrid.addLabel("@accee", "Acc EE", 0.5f, 6.7f, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("accee", "", 13, 6.7f, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@bcd50", "BCrd 50%", 25, 6.7f, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("bcd50", "", 38, 6.7f, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@bcd60", "BCrd 60%", 50, 6.7f, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("bcd60", "", 63, 6.7f, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@bcd70", "BCrd 70%", 75, 6.7f, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("bcd70", "", 88, 6.7f, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    // -------------NORMAL - CASHBALANCE TABLE----------------------
                    balanceGrid.addLabel("@asset", "Asset", 0.5f, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("asset", "", 13, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@mr", "MR", 25, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("mr", "", 38, 6.7f + 1, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@callforce", "Call Force", 50, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("callforce", "", 63, 6.7f + 1, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@shortageforce", "Shortage Force", 75, 6.7f + 1, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("shortageforce", "", 88, 6.7f + 1, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@liabilities", "Liabilities", 0.5f, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("liabilities", "", 13, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@equity", "Equity", 25, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("equity", "", 38, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@buymr", "Buy MR", 50, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("buymr", "", 63, 6.7f + 2, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@sellmr", "Sell MR", 75, 6.7f + 2, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("sellmr", "", 88, 6.7f + 2, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@cashbal", "Cash Bal", 0.5f, 6.7f + 3, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("cashbal", "", 13, 6.7f + 3, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@ee", "EE", 25, 6.7f + 3, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("ee", "", 38, 6.7f + 3, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@pp", "PP", 50, 6.7f + 3, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("pp", "", 63, 6.7f + 3, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@calllmv", "Call LMV", 75, 6.7f + 3, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("calllmv", "", 88, 6.7f + 3, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@lmv", "LMV", 0.5f, 6.7f + 4, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("lmv", "", 13, 6.7f + 4, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@colletteral", "Collateral", 25, 6.7f + 4, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("colletteral", "", 38, 6.7f + 4, 1, 10, AppSession.ColorPalette.greenColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@callmargin", "Call Margin", 50, 6.7f + 4, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("callmargin", "", 63, 6.7f + 4, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@callsmv", "Call SMV", 75, 6.7f + 4, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("callsmv", "", 88, 6.7f + 4, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@smv", "SMV", 0.5f, 6.7f + 5, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("smv", "", 13, 6.7f + 5, 1, 10, AppSession.ColorPalette.redColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@debt", "DEBT", 25, 6.7f + 5, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("debt", "", 38, 6.7f + 5, 1, 10, AppSession.ColorPalette.redColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@shortagecall", "Shortage Call", 50, 6.7f + 5, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("shortagecall", "", 63, 6.7f + 5, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@forcelmv", "Force LMV", 75, 6.7f + 5, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("forcelmv", "", 88, 6.7f + 5, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@bmv", "BMV", 0.5f, 6.7f + 6, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("bmv", "", 13, 6.7f + 6, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@action", "Action", 25, 6.7f + 6, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("action", "", 38, 6.7f + 6, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@borrowmr", "Borrow MR", 50, 6.7f + 6, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("borrowmr", "", 63, 6.7f + 6, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@forcesmv", "Force SMV", 75, 6.7f + 6, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("forcesmv", "", 88, 6.7f + 6, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    balanceGrid.addLabel("@withdrawal", "Withdrawal", 0.5f, 6.7f + 7, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("withdrawal", "", 13, 6.7f + 7, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.RIGHT);
                    balanceGrid.addLabel("@marginrate", "Margin Rate", 25, 6.7f + 7, 1, 10, Color.WHITE, -1.0f, false, Paint.Align.LEFT);
                    balanceGrid.addLabel("marginrate", "", 38, 6.7f + 7, 1, 10, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.RIGHT);

                    // Previous and current columns, filled per fixed row by
                    // updateCustomerDataToGrid.
                    cashBalanceTableView = new TableView("intzaTableCB", 0.0f, 6.7f + 1, 100, density, fontScale, height, 12, 12, true, false);
                    cashBalanceTableView.addColumn("1", "", 15, -1.5f, Paint.Align.LEFT);
                    cashBalanceTableView.addColumnAligned("2", "", 15, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    cashBalanceTableView.addColumnAligned("3", "Previous", 35, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    cashBalanceTableView.addColumnAligned("4", "Current", 35, -1.5f, Paint.Align.RIGHT, Paint.Align.RIGHT);
                    cashBalanceTableView.reload();

                    //VOLUMEPROFILE
                    Rect holdingChartBounds = columnSet.getBounds();
                    // The holding view takes the top half of columnSet's area. futuresSection
                    // starts at its bottom and runs to the table's bottom.
                    holdingChartTab = new VolumeProfileView(mainView, holdingChartBounds.left, holdingChartBounds.top + 10, holdingChartBounds.right, holdingChartBounds.top + holdingChartBounds.height() / 2);
                    holdingChartTab.drawMode = 1;
                    holdingChartTab.setBorderWidth(height);
                    holdingChartTab.setStyle(Color.argb(255, 12, 12, 12));
                    holdingChartTab.setPaletteIndex(Color.argb(255, 12, 12, 12));

                    futuresSection = new VolumeProfileView(mainView, holdingChartBounds.left, holdingChartTab.bounds.bottom, holdingChartBounds.right, holdingChartBounds.bottom);
                    futuresSection.drawMode = 1;
                    futuresSection.setBorderWidth(height);
                    futuresSection.setStyle(Color.argb(255, 12, 12, 12));

                    // ======== TFEX ===============
                    depositInfo = new ChartView("intzaTFEX", density, fontScale, height, 0, 2.3f, 100, 6.5f);
                    // Non-entry customer labels filled by updateCustomerDataToGridTfex.
                    depositInfo.addLabel("@name", "Customer Name :", 0.5f, 2.5f, 1, 14, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("name", "", 14, 2.5f, 1, 35, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    depositInfo.addLabel("@trader", "Trader :", 50, 2.5f, 1, 10, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("trader", "", 60, 2.5f, 1, 30, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    depositInfo.addLabel("@custtype", "Customer Type :", 0.5f, 3.6f, 1, 14, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("custtype", "", 14, 3.6f, 1, 6, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@acctype", "Account Type :", 27, 3.6f, 1, 11, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("acctype", "", 38, 3.6f, 1, 8, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@creditline", "Credit Line :", 50, 3.6f, 1, 10, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("creditline", "", 63, 3.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@depositwithdraw", "Deposit Withdraw :", 75, 3.6f, 1, 13, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("depositwithdraw", "", 88, 3.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    depositInfo.addLabel("@buylimit", "Line Available   :", 0.5f, 4.6f, 1, 14, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("buylimit", "", 14, 4.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@prevcashbal", "Prev Cash Bal :", 27, 4.6f, 1, 11, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("prevcashbal", "", 38, 4.6f, 1, 11, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@comvat", "Commision+Vat :", 50, 4.6f, 1, 13, -1, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("comvat", "", 63, 4.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);
                    depositInfo.addLabel("@noncash", "Non-Cash Collateral :", 75, 4.6f, 1, 13, -1, -1.0f, false, Paint.Align.RIGHT);
                    depositInfo.addLabel("noncash", "", 88, 4.6f, 1, 12, AppSession.ColorPalette.yellowColor, -1.0f, false, Paint.Align.LEFT);

                    // Five fixed rows whose order must match the row indexes used by
                    // updateMiddleControlTfex.
                    portfolioRows = new TableView("intzaTFEXBal", 0, 5.9f, 100, density, fontScale, height, 5, 5, true, false);
                    portfolioRows.addColumn("balance", "", 40, 0, Paint.Align.RIGHT);
                    portfolioRows.addColumn("previous", "Previous", 20, 0, Paint.Align.RIGHT);
                    portfolioRows.addColumn("currentexpect", "Current (Expected)", 20, 0, Paint.Align.RIGHT);
                    portfolioRows.addColumn("currentport", "Current (Port)", 20, 0, Paint.Align.RIGHT);
                    portfolioRows.reload();
                    portfolioRows.getRow(0).getState("balance").label = "Equity Balance";
                    portfolioRows.getRow(0).getState("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(0).getState("balance").flags = Color.DKGRAY;

                    portfolioRows.getRow(1).getState("balance").label = "Excess Equity Balance";
                    portfolioRows.getRow(1).getState("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(1).getState("balance").flags = Color.DKGRAY;

                    portfolioRows.getRow(2).getState("balance").label = "Unrealized P/L";
                    portfolioRows.getRow(2).getState("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(2).getState("balance").flags = Color.DKGRAY;

                    portfolioRows.getRow(3).getState("balance").label = "Margin Balance";
                    portfolioRows.getRow(3).getState("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(3).getState("balance").flags = Color.DKGRAY;

                    portfolioRows.getRow(4).getState("balance").label = "Call Force Flag / Amount";
                    portfolioRows.getRow(4).getState("balance").color = Color.LTGRAY;
                    portfolioRows.getRow(4).getState("balance").flags = Color.DKGRAY;
                    portfolioRows.scrollEnabled = false;

                    // The cost button starts pressed. The panel stays disabled until switchMarket
                    // picks the non-entry layout.
                    costPanel = new ControlPanel(fontScale, height);
                    costPanel.addIconButton(9, "cost", pressButtonImage, "Portfolio - (Cost)", 0.1f, 11.8f * density, 50, density, 0, 0, true);
                    costPanel.addIconButton(9, "settlement", costIcon, "Portfolio - (Settlement)", 50.2f, 11.8f * density, 49.7f, density, 0, 0, true);
                    costPanel.setListener(buttonListener);
                    costPanel.enabled = false;

                    // Cost and settle versions of the average, unrealized and percent columns
                    // exist in pairs. swapPortColumns shows one of each pair.
                    positionTable = new TableView("intzaTableTFEX", 0, 12.9f, 100, density, fontScale, height - 2, 8, 8, true, true);
                    positionTable.addColumn("series", "Symbol", 13, 0, Paint.Align.LEFT);
                    positionTable.addColumn("side", "L/S", 3, 0, Paint.Align.CENTER);
                    positionTable.addColumn("onhand", "OnHand", 7, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("sellable", "Sellable", 7, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("costavg", "CostAvg", 8, 0, Paint.Align.CENTER);
                    positionTable.addColumn("settle", "PriceAvg", 8, 0, Paint.Align.CENTER);
                    positionTable.addColumn("last", "Last", 8, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("currvalue", "Amount", 11, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("marketval", "Mkt Val", 11, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("unrealpl", "Unreal P/L", 11, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("unrealsettle", "Unreal P/L", 11, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("unrealpctcost", "%Unreal", 10, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("unrealpctsettle", "%Unreal", 10, 0, Paint.Align.RIGHT);
                    positionTable.addColumn("realpl", "Real P/L", 11, 0, Paint.Align.RIGHT);
                    positionTable.reload();
                    // positionTable gets no click listener here, so row selection for it happens
                    // only if one is attached elsewhere.
                    positionTable.setScrollListener(gridListener);
        } catch (Exception e) {
            AppSession.logError("InitView", e);
        }
    }



    List<String> valueItems;

    private void invalidateRegion(TableView view){
        invalidateRect(view.getBounds());
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so a value like 2.675, stored slightly
     * below, rounds to 2.67 at two places. A negative precision throws.
     */
    public static double roundHalfUp(double value, int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal bigDecimal = new BigDecimal(value);
        return bigDecimal.setScale(precision, RoundingMode.HALF_UP).doubleValue();
    }

 

    /**
     * Recomputes the two risk totals from the grid's current labels, then calculateScore. It reads
     * labels rather than data, so edits made through saveRiskEdit or ConditionCallback are
     * counted.
     */
    private void setSummaryRiskTab(){
        try {
 
            String key = "unreal";

            buyValue = sellValue = 0.0;
            // Key is "unreal" or "realize" when one is visible, and "" while unreal_pct is
            // showing, which leaves sellValue at 0.
            if (!riskGrid.isColumnVisible("unreal"))
                key = riskGrid.isColumnVisible("realize") ? "realize" : "";
 
            int count = riskGrid.getRowCount();
            for (int i = 0; i < count; i++) {
                GridRow row = riskGrid.getRow(i);
                // The projected P/L at each stop is summed. calculateScore treats a negative sum
                // as the loss at risk.
                double value = ValueFormatter.toDouble(row.getState("pl").label.replace(",", ""));

                    buyValue += value;
                if (!key.equals("")) {
                    double value2 = ValueFormatter.toDouble(row.getState(key).label.replace(",", ""));
                                        sellValue += value2;
                }
            }

            // "total" shows buyValue and "total_pl" shows sellValue, green above zero, red below
            // and yellow at zero.
            riskCondSelector.getItem("total").text = ValueFormatter.formatAmount(buyValue,true);
            riskCondSelector.getItem("total").color = buyValue > 0 ? Color.GREEN : buyValue < 0 ? Color.RED : Color.YELLOW;
            riskCondSelector.getItem("total_pl").text = ValueFormatter.formatAmount(sellValue,true);
            riskCondSelector.getItem("total_pl").color = sellValue > 0 ? Color.GREEN : sellValue < 0 ? Color.RED : Color.YELLOW;
            calculateScore();
        } catch (Exception e) {
            AppSession.logError("setSummaryRiskTab", e);
        }
    }

    /**
     * Opens the edit popup for the selected risk row. Without a selection it only repaints.
     */
    private  void  showItemToEditBox(){
        try {
            int rowIdx = riskGrid.selectedRow;
            if (rowIdx <= -1) {
                return;
            }

            GridRow row = riskGrid.getRow(rowIdx);
            int value = ValueFormatter.toInt(row.getState("condition").name);
            long onhand = ValueFormatter.toLong(row.getState("onhand").label.replace(",", ""));
            // Entry accounts can edit only rows with positive on-hand and a position code of "" or
            // "S". Others get an alert.
            if (AppSession.isEntryAccount && !(onhand > 0 && (row.getState("stock").name.trim().equals("") || row.getState("stock").name.equals("S")))) {
                mainView.showAlertAsync("", "This stock is not supported, [OnHand > 0 or Position type must be '', S]");
                return;
            }

            // The popup starts from the row's current condition label and value.
            riskPanel.getControl("cbRiskCond").text = row.getState("condition").label;
            riskPanel.getControl("cbRiskCondVal").text = Integer.toString(value);
            // Enabling the popup blocks the other buttons and riskGrid touches until Ok or Cancel.
            riskPanel.enabled = true;
        } catch (Exception e) {
            AppSession.logError("showItemToEditBox", e);
        } finally {
            invalidateView();
        }

    }

    /**
     * Applies the popup's condition to the selected row. Indicator conditions fetch a stop price
     * in the background, and percent conditions derive it right away.
     */
    private void saveRiskEdit()
    {
        try {
            // A labelled block lets the no-selection case skip to the finally repaint.
            completedBlock:
            {
                int rowIndex = riskGrid.selectedRow;
                if (rowIndex <= -1) {
                    break completedBlock;
                }

                GridRow row = riskGrid.getRow(rowIndex);
                int newValue = ValueFormatter.toInt(riskPanel.getControl("cbRiskCondVal").text);
                String condLabel = riskPanel.getControl("cbRiskCond").text;
                // The row takes the new condition before validation, so a value of zero or less is
                // written, the alert shows, and the popup stays open for another try.
                row.getState("condition").label = condLabel;
                row.getState("condition").name = ValueFormatter.formatNumber(newValue);

                if (newValue <= 0) {
                    mainView.showAlertAsync("", "Invalid Condition Value!");
                    return;
                }

                if (condLabel.equals(StatusConverter.codeToLabel("SMA")) || condLabel.equals(StatusConverter.codeToLabel("HHV")) || condLabel.equals(StatusConverter.codeToLabel("LLV"))) {
                    // indicator based conditions are resolved in the background
                    conditionName = StatusConverter.labelToCode(condLabel);
                    footerText = row.getState("stock").label;
                    accountType = newValue;
                    // The parameters go through fields, because ConditionCallback reads them when
                    // it runs.
                    new BackgroundTask().execute(conditionListener, "");
                } else {
                    double avgPrice = ValueFormatter.toDouble(row.getState("avg").label);
                    double resultPrice;
                    // The percent stop sits above the average for "S" rows and below otherwise.
                    // Average 40 with value 5 gives 42 or 38.
                    if (row.getState("stock").name.equals("S")) {
                        resultPrice = avgPrice + (double) newValue * avgPrice / 100.0;
                    } else {
                        resultPrice = avgPrice - (double) newValue * avgPrice / 100.0;
                    }

                    row.getState("stop_price").label = ValueFormatter.formatNumber(AppSession.roundPriceToTick(row.getState("stock").label, resultPrice));
                    calcProfitLoss(row);
                    setSummaryRiskTab();
                }
                // The popup closes on success and for the indicator path before its result
                // arrives.
                riskPanel.enabled = false;
            }
        }
        catch (Exception e) {
            AppSession.logError("btnSave_Click", e);
        }
        finally
        {
            invalidateView();
        }
    }

    /**
     * Derives the target price, the projected P/L at the stop, the impact and the caution for one
     * risk row, from its own labels. It needs stop_price, onhand, avg and last already written, so
     * callers set the stop first.
     */
    private void calcProfitLoss(GridRow row)
    {
        try
        {
            double stopPrice = ValueFormatter.toDouble(row.getState("stop_price").label.replace(",",""));
            long onhand = ValueFormatter.toLong(row.getState("onhand").label.replace(",", ""));
            double avgPrice = ValueFormatter.toDouble(row.getState("avg").label.replace(",", ""));
            QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(row.getState("stock").label);

            // Unknown symbols get dashes and no calculation.
            if (quote.quoteId <= -1) {
                row.getState("target_price").label = " - ";
                row.getState("pl").label = " - ";
                row.getState("p_impact_pct").label = " - ";
                row.getState("caution").label = " - ";
                return;
            }

            // Without a stop price the other cells keep their previous text.
            if (stopPrice == 0.0) {
                return;
            }

            double lastPrice = ValueFormatter.toDouble(row.getState("last").label.replace(",", ""));
            String condtion = StatusConverter.labelToCode(row.getState("condition").label);
            double priceResult;
            boolean isShort = row.getState("stock").name.equals("S");

            // The target mirrors the stop distance scaled by the level's expectedPlRatio. For
            // example, long avg 50 and stop 45 at ratio 1.68 give 50 + 5 × 1.68 = 58.40. A stop
            // above the average (long) is measured from the last price instead, and a stop beyond
            // it is used as is.
            if (isShort) {
                if (stopPrice > avgPrice || condtion.equals("PCHG")) {
                    priceResult = avgPrice - Math.abs(stopPrice - avgPrice) * expectedPlRatio;
                } else if (stopPrice > lastPrice) {
                    priceResult = lastPrice - Math.abs(stopPrice - lastPrice) * expectedPlRatio;
                } else {
                    priceResult = stopPrice;
                }
            } else {
                if (stopPrice < avgPrice || condtion.equals("PCHG")) {
                    priceResult = avgPrice + Math.abs(stopPrice - avgPrice) * expectedPlRatio;
                } else if (stopPrice < lastPrice) {
                    priceResult = lastPrice + Math.abs(stopPrice - lastPrice) * expectedPlRatio;
                } else {
                    priceResult = stopPrice;
                }
            }

            // The tick size comes from the price band given by the prior close.
            double tickSize = TradeHelper.getTickSizeForPrice(priceResult, quote.priorClose, quote.enabled);

            // align the target price to the instrument's tick size
            double roundedPrice = ValueFormatter.toDouble(ValueFormatter.formatNumber(priceResult));
            double targetPrice = roundedPrice;
            // A target that is not a whole number of ticks is moved by its remainder and the tick
            // below.
            if (BigDecimal.valueOf(roundedPrice).remainder(BigDecimal.valueOf(tickSize)).signum() != 0) {
                targetPrice = roundedPrice - priceResult % tickSize + TradeHelper.getTickSizeBelow(quote.enabled, priceResult);
            }

            row.getState("target_price").label = ValueFormatter.formatNumber(targetPrice);

            double profitLossResult;
            if (row.getState("stock").name.equals("S")) {

                // The stop loss assumes a 1% cost. For example, long stop 45, avg 50, 1,000
                // shares: (45 − 0.45 − 50) × 1,000 = −5,450.
                profitLossResult = (avgPrice - (stopPrice + (stopPrice * 0.01))) * (double) onhand;
            } else {

                profitLossResult = (stopPrice - (stopPrice * 0.01) - avgPrice) * (double) onhand;
            }

            // Non-entry rows scale by the contract multiplier of the series.
            if (!AppSession.isEntryAccount) {
                profitLossResult *= AppSession.derivStore.getByName(row.getState("stock").label).multiplier;
            }

            row.getState("pl").label = ValueFormatter.formatNumber(profitLossResult, 0,"0");
            row.getState("pl").color = profitLossResult > 0.0 ? Color.GREEN : profitLossResult < 0.0 ? Color.RED : Color.YELLOW;
            // Impact at the stop as a percent of port equity, or 0 without it.
            double percentVal = initialEquity > 0 ? (profitLossResult / initialEquity) * 100.0 : 0.0;
            row.getState("p_impact_pct").label = ValueFormatter.formatNumber(percentVal, 2,percentVal > 0 ? "0.01" : "-0.01");
            // Long caution: Critical when last ≤ stop, and Warn within 3% above it. Stop 45 warns
            // up to a last price of 46.35. Short rows mirror this. A blank caution keeps its old
            // color.
            if (lastPrice > 0) {
                if (row.getState("stock").name.equals("S")) {

                    if (lastPrice >= stopPrice) {
                        row.getState("caution").label = "Critical";
                        row.getState("caution").color = Color.RED;
                    } else if (stopPrice - (0.03 * stopPrice) <= lastPrice) {
                        row.getState("caution").label = "Warn";
                        row.getState("caution").color = Color.YELLOW;
                    } else {
                        row.getState("caution").label = "";
                    }
                } else {
                    if (lastPrice <= stopPrice) {
                        row.getState("caution").label = "Critical";
                        row.getState("caution").color = Color.RED;
                    } else if (stopPrice + (0.03 * stopPrice) >= lastPrice) {
                        row.getState("caution").label = "Warn";
                        row.getState("caution").color = Color.YELLOW;
                    } else {
                        row.getState("caution").label = "";
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("CalcProfitLoss", ex);
        }
    }


 
 


    /**
     * Recomputes the risk profile fields. The level and start equity are read from the controls,
     * so edits apply before any save. It needs balance, betaWeightedRisk and buyValue already
     * computed by updateEquityRiskReport and setSummaryRiskTab.
     */
    private void calculateScore()
    {
        try
        {
            level = confirmPanel.getControl("cbLevel").text;

            buyAmount = ValueFormatter.toDouble(confirmPanel.getControl("tbStartedEquity").text.replace(",", ""));

            // Refreshes the level targets from the level just read.
            applyLevel();

            confirmPanel.getControl("tbExpProfit").text = expectedProfitPct + "%";
            confirmPanel.getControl("tbExpWin").text = expectedWinPct + "%";
            confirmPanel.getControl("tbExpPLRatio").text = ValueFormatter.formatNumber(expectedPlRatio);

            double maxLoss = 0.0;
            double regain = 0.0;

            // Max loss is the level's percentage of start equity, for example 10% of 1,000,000 =
            // 100,000. Regain applies only when port equity is below start: 800,000 needs 25.00%.
            if (buyAmount > 0.0) {
                maxLoss = buyAmount * levelFactorD / 100.0;
                if (initialEquity > 0.0 && initialEquity < buyAmount) {
                    regain = ((buyAmount - initialEquity) / initialEquity) * 100.0;
                }
                confirmPanel.getControl("tbMaxLoss").text = levelFactorD + "%";
                // Shows the loss at risk against the max loss. A non-negative buyValue shows 0 at
                // risk.
                if (buyValue < 0.0) {
                    confirmPanel.getControl("tbAbleToLoss").text = ValueFormatter.formatKiloCount(Math.abs(buyValue),true, 8) + " / " + ValueFormatter.formatKiloCount(maxLoss,true, 8);
                } else {
                    confirmPanel.getControl("tbAbleToLoss").text = "0 / " + ValueFormatter.formatAmount(maxLoss,true);
                }
                confirmPanel.getControl("tbRegain").text = ValueFormatter.formatNumber(regain, 2,"0.00") + "%";
            } else {
                confirmPanel.getControl("tbMaxLoss").text = 0 + "%";
                confirmPanel.getControl("tbAbleToLoss").text = ValueFormatter.formatKiloCount(Math.abs(buyValue),true, 8) + " / " + 0;
                confirmPanel.getControl("tbRegain").text = "N/A";
            }

            String performance = "N/A";
            if (buyAmount > 0.0) {

                // Performance bands for Beginner with start 1,000,000: Excellent at 1,070,000 or
                // more, Good at 1,000,000 or more, Fair above 950,000, Poor above 900,000, and
                // Fail otherwise.
                double maxLossAmt = buyAmount * levelFactorD / 100;
                double targetPl = (expectedProfitPct + 100.0) / 100.0 * buyAmount;

                if (initialEquity >= targetPl) {
                    performance = "Excellent";
                } else if (initialEquity >= buyAmount) {
                    performance = "Good";
                } else if (initialEquity > (buyAmount - (maxLossAmt * 0.5))) {
                    performance = "Fair";
                } else if (initialEquity > (buyAmount - (maxLossAmt * 1.0))) {
                    performance = "Poor";
                } else {
                    performance = "Fail";
                }
            }

            confirmPanel.getControl("tbPerformance").text = performance;
            confirmPanel.getControl("tbPerformance").textColor = Color.YELLOW;

            String financeGrade = "N/A";
            int financeColor = Color.YELLOW;

            // The grade bands step by 1.0 from 1.5 to 8.5, and anything above 0 below 1.5 is F.
            // These are the same bands that updateTotals uses for the Profit/Loss total.
            if (balance >= 8.5) {
                financeGrade = "A+";
            } else if (balance >= 7.5) {
                financeGrade = "A";
            } else if (balance >= 6.5) {
                financeGrade = "B+";
            } else if (balance >= 5.5) {
                financeGrade = "B";
            } else if (balance >= 4.5) {
                financeGrade = "C+";
            } else if (balance >= 3.5) {
                financeGrade = "C";
            } else if (balance >= 2.5) {
                financeGrade = "D+";
            } else if (balance >= 1.5) {
                financeGrade = "D";
            } else if (balance > 0.0) {
                financeGrade = "F";
            } else {
                financeGrade = "N/A";
            }

 
            if (financeGrade.equals("A+") || financeGrade.equals("A") || financeGrade.equals("B+") || financeGrade.equals("B")) {
                financeColor = Color.GREEN;
            } else if (financeGrade.equals("D+") || financeGrade.equals("D") || financeGrade.equals("F")) {
                financeColor = Color.RED;
            }

            confirmPanel.getControl("tbFinanceGrade").text = financeGrade;
            confirmPanel.getControl("tbFinanceGrade").textColor = financeColor;

            String riskVolatility = "Low";

            // The meaning of the beta bands flips with the reference: a weighted beta above 1.1
            // reads Low when betaLimit ≥ avgVolatility, otherwise High. Values of 0.9–1.1 are
            // always Medium.
            if (betaLimit >= avgVolatility) {
                if (betaWeightedRisk > 1.1) {
                    riskVolatility = "Low";
                } else if (betaWeightedRisk >= 0.9) {
                    riskVolatility = "Medium";
                } else {
                    riskVolatility = "High";
                }
            } else {
                if (betaWeightedRisk > 1.1) {
                    riskVolatility = "High";
                } else if (betaWeightedRisk >= 0.9) {
                    riskVolatility = "Medium";
                } else {
                    riskVolatility = "Low";
                }
            }

            confirmPanel.getControl("tbRiskVolatility").text = riskVolatility;
            confirmPanel.getControl("tbRiskVolatility").textColor = riskVolatility.equals("High") ? Color.RED : riskVolatility.equals("Low") ? Color.GREEN : Color.YELLOW;
            String riskSize = "Low";
            int riskSizeColor = Color.YELLOW;
            double ddPerc = 0.0;

            // Position size risk is the loss at risk as a percent of max loss. For example,
            // −30,000 against 100,000 gives 30, which is Low. A zero max loss counts as 100 (Very
            // High).
            if (buyValue < 0.0) {
                if (maxLoss > 0.0) {
                    ddPerc = Math.abs((buyValue / maxLoss) * 100.0);
                } else {
                    ddPerc = buyValue < 0.0 ? 100 : 0;
                }

                if (ddPerc <= 20) {
                    riskSize = "Very Low";
                    riskSizeColor = Color.GREEN;
                } else if (ddPerc <= 40) {
                    riskSize = "Low";
                    riskSizeColor = Color.GREEN;
                } else if (ddPerc <= 60) {
                    riskSize = "Normal";
                    riskSizeColor = Color.YELLOW;
                } else if (ddPerc <= 80) {
                    riskSize = "High";
                    riskSizeColor = Color.RED;
                } else {
                    riskSize = "Very High";
                    riskSizeColor = Color.RED;
                }
            } else {
                riskSize = "Very Low";
                riskSizeColor = Color.GREEN;
            }


            confirmPanel.getControl("tbRiskPosSize").text = riskSize;
            confirmPanel.getControl("tbRiskPosSize").textColor = riskSizeColor;
        }
        catch (Exception ex)
        {
            AppSession.logError("CalculateScore", ex);
        }
    }

    private void clearTotalPort()
    {
        try
        {
            // Zeroes only the equity Profit/Loss sums. The non-entry totals are reset by their own
            // fill method.
            totalCost = 0.0;
            cashBalance = 0.0;
            totalUnreal = 0.0;
            totalCost2 = 0.0;
            adjustment = 0.0;
            totalNetSettle = 0.0;
           }
        catch (Exception ex)
        {
            AppSession.logError("ClearTotalPort", ex);
        }
    }


    private void invalidateRect(Rect r){
        // postInvalidate with bounds repaints only that area. postInvalidate can be called off the
        // UI thread, which matters because setLoading is called from background work.
        mainView.postInvalidate(r.left, r.top, r.right, r.bottom);
    }
    
    private void invalidateView(){
        mainView.postInvalidate();
    }

    
    /**
     * Returns 0 when the RETURN record is missing or empty, and reportConfirmSummary treats 0 as
     * absent.
     */
    private double getSpTotalCommVAT(DataSet dsSP) {
        double r = 0;

        try {
            if (dsSP != null && dsSP.containsRecord("RETURN")) {
                if(dsSP.getRecord("RETURN").getRows().size() > 0) {
                    r = ValueFormatter.toDouble(dsSP.getRecord("RETURN").getRow(0).lookup("TotalCommVAT").toString());
                }
            }
        } catch (Exception e) {
            AppSession.logError("GetSpTotolCommVAT", e);
        }

        return r;
    }


    private List<String> setValueItems(String scoreLabel) {

        List<String> list = new ArrayList<>();

        try {
            // Labels are matched by lowercase substring. SMA and the break, HHV, LLV, discount and
            // rebound labels get 1–60 plus 15 larger steps up to 200 (75 choices). %change gets
            // 1–50, and other labels get an empty list.
            if (scoreLabel.toLowerCase().contains("sma")) {
                for (int nCnt = 1; nCnt <= 200; nCnt++) {
                    if (nCnt <= 60) {
                        list.add(Integer.toString(nCnt));
                    } else if (nCnt == 70 || nCnt == 75 || nCnt == 80 || nCnt == 90 || nCnt == 100 || nCnt == 110 || nCnt == 120 || nCnt == 130 || nCnt == 140 || nCnt == 150 || nCnt == 160 || nCnt == 170 || nCnt == 180 || nCnt == 190 || nCnt == 200) {
                        list.add(Integer.toString(nCnt));
                    }
                }
            } else if (scoreLabel.toLowerCase().contains("break") || scoreLabel.toLowerCase().contains("hhv") || scoreLabel.toLowerCase().contains("llv") || scoreLabel.toLowerCase().contains("discount") || scoreLabel.toLowerCase().contains("rebound")) {
                for (int nCnt = 1; nCnt <= 200; nCnt++) {
                    if (nCnt <= 60) {
                        list.add(Integer.toString(nCnt));
                    } else if (nCnt == 70 || nCnt == 75 || nCnt == 80 || nCnt == 90 || nCnt == 100 || nCnt == 110 || nCnt == 120 || nCnt == 130 || nCnt == 140 || nCnt == 150 || nCnt == 160 || nCnt == 170 || nCnt == 180 || nCnt == 190 || nCnt == 200) {
                        list.add(Integer.toString(nCnt));
                    }
                }
            } else if (scoreLabel.toLowerCase().contains("%change")) {

                for (int nCnt = 1; nCnt <= 50; nCnt++) {

                    list.add(Integer.toString(nCnt));

                }
            }

        } catch (Exception ex) {

            AppSession.logError("SetValueItems", ex);

        }

        return list;
    }


    private void reloadBcMessageData() {
        try {
            // Starts BcMessageCallback, which fetches and fills the non-entry layout.
            new BackgroundTask().execute(bcMessageHandler, "");
        } catch (Exception ex) {
            AppSession.logError("ReloadBcMessageData", ex);
        }
    }

    private void redrawMenu() {
        try {
            clipBounds = new Rect(0, (int) (density * 5.5F), (int) fontScale, (int) (density * 6.6F));

            // detailView is recreated with the current selections, and clicks on it go to
            // buttonListener.
            detailView = new ControlPanel(fontScale, height - 3.0f);
            detailView.addSimpleButton(3, "main_select", mainSelect, 0.5f, (density * 5.5F), 19.0F, density);
            detailView.addSimpleButton(3, "sub_select", subSelect, 20.0f, (density * 5.5F), 19.0F, density);

            detailView.setListener(buttonListener);

            // Totals are cleared here, so the first Profit/Loss fill after construction starts
            // from zero.
            clearTotalPort();

            invalidateRect(clipBounds);

        } catch (Exception ex) {

            AppSession.logError("RedrawMenu", ex);
        }
    }


    /**
     * Applies mainSelect and subSelect. It hides every report widget, turns on the one for
     * subSelect, then starts RefreshCallback to fetch its data. The finally repaint always runs.
     */
    private void reloadReport() {

        try {
            AppSession.logDebug("ReloadReport > " + mainSelect + ", " + subSelect);
            if (mainSelect.equals("Portfolio")) {
                // A Credit Balance choice left over from a credit account falls back to
                // Profit/Loss.
                if (!AppSession.isCreditBalanceAccount() && subSelect.equals("Credit Balance")) {
                    subSelect = "Profit/Loss";
                }

                // The sub tab is remembered under its main tab so that onMessage can restore it.
                profitLossLabel = subSelect;

            } else {
                riskLabel = subSelect;
            }

            detailView.getControl("main_select").text = mainSelect;
            detailView.getControl("sub_select").text = subSelect;

            columnSet.visible = false;
            netSettleColumn.visible = false;
            confirmGrid.visible = false;
            mainSelector.enabled = false;
            creditGrid.visible = false;
            detailTable.enabled = false;
            betaReport.visible = false;
            betaSumTable.enabled = false;
            riskGrid.visible = false;
            riskCondSelector.enabled = false;
            confirmPanel.enabled = false;
            autoTradeView.enabled = false;
            riskPanel.enabled = false;
            holdingChartTab.visible = false;
            futuresSection.visible = false;
            cashBalanceTable.enabled = false;
            balanceGrid.enabled = false;
            cashBalanceTableView.visible = false;

            switch (subSelect) {
                case "Confirm Summary":
                    // Confirm rows restart at 0, and Profit/Loss totals restart, before the fetch
                    // fills them.
                    confirmCount = 0;
                    confirmGrid.visible = true;
                    clearTotalPort();
                    break;
                case "Profit/Loss":
                    columnSet.visible = true;
                    mainSelector.enabled = true;
                    clearTotalPort();
                    break;
                case "Total Realized":
                    netSettleColumn.visible = true;
                    clearTotalPort();
                    break;
                case "Credit Balance":
                    // Credit Balance shows the margin table, or the full balance grid when
                    // isCreditLayout is set.
                    if (!AppSession.isCreditLayout) {
                        cashBalanceTable.enabled = true;
                        cashBalanceTableView.visible = true;
                    } else {
                        balanceGrid.enabled = true;
                    }
                    break;
 
                case "Holding Chart":
                    holdingChartTab.visible = true;
                    futuresSection.visible = true;
                    break;
                case "Financial Grade":
                    creditGrid.visible = true;
                    detailTable.enabled = true;
                    break;
                case "Beta Analysis":
                    betaReport.visible = true;
                    betaSumTable.enabled = true;
                    break;
                case "Risk Management":
                    riskGrid.visible = true;
                    riskCondSelector.enabled = true;
                    confirmPanel.enabled = true;
                    autoTradeView.enabled = true;
                    break;
                // An unknown sub tab, such as nothing chosen from an empty list, repaints without
                // fetching.
                default:
                    invalidateView();
                    return;
            }
            new BackgroundTask().execute(refreshCallback, "");

            }
        catch (Exception ex) {

            AppSession.logError("ReloadReport", ex);
        }
        finally{
            invalidateView();
        }
    }





    private void colorPositionRows() {
        try {
            // Colors each position row by the sign of its visible unrealized amount. The realized
            // cell is colored from its own value.
            for (int i = 0, n = positionTable.getRowCount(); i < n; i++) {
                // neutral color unless the row has a non-zero unrealized value
                int color = -256;
                double val = 0;
                // settleMode picks which unrealized column decides the row color.
                if (settleMode) {
                    val = ValueFormatter.toDouble(
                            positionTable.getCell(i, "unrealsettle").label.replace(",", ""));
                } else {
                    val = ValueFormatter.toDouble(
                            positionTable.getCell(i, "unrealpl").label.replace(",", ""));
                }
                if (val > 0) {
                    color = AppSession.ColorPalette.greenColor;
                } else if (val < 0) {
                    color = AppSession.ColorPalette.redColor;
                }

                positionTable.getCell(i, "series").color = color;
                positionTable.getCell(i, "costavg").color = color;
                positionTable.getCell(i, "settle").color = color;
                positionTable.getCell(i, "onhand").color = color;
                positionTable.getCell(i, "sellable").color = color;
                positionTable.getCell(i, "last").color = color;
                positionTable.getCell(i, "marketval").color = color;
                positionTable.getCell(i, "currvalue").color = color;
                positionTable.getCell(i, "unrealsettle").color = color;
                positionTable.getCell(i, "unrealpl").color = color;
                positionTable.getCell(i, "unrealpctcost").color = color;
                positionTable.getCell(i, "unrealpctsettle").color = color;

                double realPL = ValueFormatter.toDouble(
                        positionTable.getCell(i, "realpl").label.replace(",", ""));
                positionTable.getCell(i, "realpl").color = TradeHelper.compareTrend(realPL, 0);
            }
        } catch (Exception ex) {
            AppSession.logError("SetColorPortTFEX", ex);
        }
    }

    private void setLoading(boolean b) {
        try {
            chartOverlay.getControl("splash").visible = b;
            invalidateRect(chartOverlay.getBounds("splash"));
        } catch (Exception ex) {
            AppSession.logError("SetLoading", ex);
        }
    }

    /**
     * Writes the total row for the active layout from the sums that the fill methods accumulated.
     * It runs after the row loop, and switchColumns also calls it when the last column changes.
     */
    private void updateTotals() {
        try {
            if (AppSession.isEntryAccount) {
                // The percentage needs a positive total cost, otherwise the previous value stays.
                if (totalCost > 0) {
                    totalCost2 = (totalUnreal / totalCost) * 100;
                }
                mainSelector.getItem("totcost").text = ValueFormatter.formatAmount(totalCost, true);
                mainSelector.getItem("totcurrentval").text = ValueFormatter.formatAmount(cashBalance, true);
                mainSelector.getItem("totunreal").text = ValueFormatter.formatAmount(totalUnreal, true);
                mainSelector.getItem("totunrealpct").text = ValueFormatter.formatNumber(totalCost2);

                // A zero unrealized total is shown in the loss color.
                int color = 0;
                if (totalUnreal > 0) {
                    color = AppSession.ColorPalette.greenColor;
                } else {
                    color = AppSession.ColorPalette.redColor;
                }
                mainSelector.getItem("totunreal").color = color;
                mainSelector.getItem("totunrealpct").color = color;

                // The "totreal" cell shows the total of whichever last column is visible: realized
                // sum, net settle sum, or the grade from balance.
                if (columnSet.isColumnVisible("real")) {
                    mainSelector.getItem("totreal").text = ValueFormatter.formatAmount(adjustment, true);
                    if (adjustment > 0) {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.brightGreenColor;
                    } else if (adjustment < 0) {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.brightRedColor;
                    } else {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.yellowColor;
                    }
                    mainSelector.getItem("totreal").align = Paint.Align.RIGHT;
                } else if (columnSet.isColumnVisible("netsettle")) {
                    mainSelector.getItem("totreal").text = ValueFormatter.formatAmount(totalNetSettle, true);
                    if (totalNetSettle > 0) {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.brightGreenColor;
                    } else if (totalNetSettle < 0) {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.brightRedColor;
                    } else {
                        mainSelector.getItem("totreal").color = AppSession.ColorPalette.yellowColor;
                    }
                    mainSelector.getItem("totreal").align = Paint.Align.RIGHT;
                } else if (columnSet.isColumnVisible("f_score")) {
                    // map the numeric score to a letter grade
                    String score = "";
                    if (balance >= 8.5) {
                        score = "A+";
                    } else if (balance >= 7.5) {
                        score = "A";
                    } else if (balance >= 6.5) {
                        score = "B+";
                    } else if (balance >= 5.5) {
                        score = "B";
                    } else if (balance >= 4.5) {
                        score = "C+";
                    } else if (balance >= 3.5) {
                        score = "C";
                    } else if (balance >= 2.5) {
                        score = "D+";
                    } else if (balance >= 1.5) {
                        score = "D";
                    } else if (balance > 0) {
                        score = "F";
                    }

                    int c = -256;
                    if (score.equals("A+") || score.equals("A")
                            || score.equals("B+") || score.equals("B")) {
                        c = -16711936;
                    } else if (score.equals("D+") || score.equals("D")
                            || score.equals("F")) {
                        c = -65536;
                    }
                    mainSelector.getItem("totreal").text = score;
                    mainSelector.getItem("totreal").color = c;
                    mainSelector.getItem("totreal").align = Paint.Align.CENTER;
                }
            } else {
                // The percentages need a positive cost base, otherwise beta and fScore keep their
                // previous values.
                if (equityValue > 0) {
                    beta = (exposure / equityValue) * 100;
                    fScore = (riskRatio / equityValue) * 100;
                }
                equityPanel.getItem("totalamount").text = ValueFormatter.formatAmount(equityValue, true);
                equityPanel.getItem("totalmkt").text = ValueFormatter.formatAmount(marginValue, true);
                // settleMode chooses the settle-based pair (riskRatio, fScore) or the cost-based
                // pair (exposure, beta).
                if (settleMode) {
                    equityPanel.getItem("totalunreal").text = ValueFormatter.formatAmount(riskRatio, true);
                    equityPanel.getItem("totalunrealpct").text = ValueFormatter.formatNumber(fScore);
                    if (riskRatio > 0) {
                        equityPanel.getItem("totalunreal").color = equityPanel.getItem("totalunrealpct").color = AppSession.ColorPalette.greenColor;
                    } else {
                        equityPanel.getItem("totalunreal").color = equityPanel.getItem("totalunrealpct").color = AppSession.ColorPalette.redColor;
                    }
                } else {
                    equityPanel.getItem("totalunreal").text = ValueFormatter.formatAmount(exposure, true);
                    equityPanel.getItem("totalunrealpct").text = ValueFormatter.formatNumber(beta);
                    if (exposure > 0) {
                        equityPanel.getItem("totalunreal").color = equityPanel.getItem("totalunrealpct").color = AppSession.ColorPalette.greenColor;
                    } else {
                        equityPanel.getItem("totalunreal").color = equityPanel.getItem("totalunrealpct").color = AppSession.ColorPalette.redColor;
                    }
                }
                equityPanel.getItem("totalreal").text = ValueFormatter.formatNumber(cautionLevel);
                if (cautionLevel > 0) {
                    equityPanel.getItem("totalreal").color = AppSession.ColorPalette.greenColor;
                } else {
                    equityPanel.getItem("totalreal").color = AppSession.ColorPalette.redColor;
                }
            }
        } catch (Exception ex) {
            AppSession.logError("SetTotalPort", ex);
        }
    }


    // sets the target figures for the current level name
    private void applyLevel() {
        // Names are compared case-insensitively. A level outside these six leaves the previous
        // figures, which start at zero.
        if (level.toLowerCase().equals("beginner")) {
            expectedProfitPct = 7.0;
            expectedWinPct = 40.0;
            expectedPlRatio = 1.68;
            levelFactorD = 10.0;
            levelFactorE = 37.0;
        } else if (level.toLowerCase().equals("amateur")) {
            expectedProfitPct = 9.0;
            expectedWinPct = 45.0;
            expectedPlRatio = 1.42;
            levelFactorD = 15.0;
            levelFactorE = 51.0;
        } else if (level.toLowerCase().equals("survivor")) {
            expectedProfitPct = 12.0;
            expectedWinPct = 50.0;
            expectedPlRatio = 1.24;
            levelFactorD = 20.0;
            levelFactorE = 65.0;
        } else if (level.toLowerCase().equals("professional 1")) {
            expectedProfitPct = 15.0;
            expectedWinPct = 55.0;
            expectedPlRatio = 1.09;
            levelFactorD = 25.0;
            levelFactorE = 77.0;
        } else if (level.toLowerCase().equals("professional 2")) {
            expectedProfitPct = 20.0;
            expectedWinPct = 60.0;
            expectedPlRatio = 1.0;
            levelFactorD = 25.0;
            levelFactorE = 75.0;
        } else if (level.toLowerCase().equals("professional 3")) {
            expectedProfitPct = 25.0;
            expectedWinPct = 60.0;
            expectedPlRatio = 1.08;
            levelFactorD = 30.0;
            levelFactorE = 93.0;
        }
    }

    /**
     * Shows the settle or the cost version of each paired column according to settleMode.
     */
    private void swapPortColumns() {
        try {
            if (settleMode) {
                positionTable.setColumnVisible("costavg", false);
                positionTable.setColumnVisible("settle", true);

                positionTable.setColumnVisible("unrealpl", false);
                positionTable.setColumnVisible("unrealsettle", true);

                positionTable.setColumnVisible("unrealpctsettle", true);
                positionTable.setColumnVisible("unrealpctcost", false);
            } else {
                positionTable.setColumnVisible("costavg", true);
                positionTable.setColumnVisible("settle", false);

                positionTable.setColumnVisible("unrealpl", true);
                positionTable.setColumnVisible("unrealsettle", false);

                positionTable.setColumnVisible("unrealpctsettle", false);
                positionTable.setColumnVisible("unrealpctcost", true);
            }

            invalidateRect(positionTable.getBounds());
        } catch (Exception ex) {
            AppSession.logError("SwapPortTFEX", ex);
        }
    }

    private void switchColumns(String id) {
        try {
            // With net settle hidden the slot toggles between real and f_score. Otherwise it
            // rotates real → netsettle → f_score → real.
            if (AppSession.hideNetSettle) {
                if (id.equals("real")) {
                    columnSet.setColumnVisible("real", false);
                    columnSet.setColumnVisible("f_score", true);
                } else if (id.equals("f_score")) {
                    columnSet.setColumnVisible("real", true);
                    columnSet.setColumnVisible("f_score", false);
                }
            } else {
                switch (id) {
                    case "real":
                        columnSet.setColumnVisible("real", false);
                        columnSet.setColumnVisible("netsettle", true);
                        columnSet.setColumnVisible("f_score", false);
                        break;
                    case "netsettle":
                        columnSet.setColumnVisible("netsettle", false);
                        columnSet.setColumnVisible("real", false);
                        columnSet.setColumnVisible("f_score", true);
                        break;
                    case "f_score":
                        columnSet.setColumnVisible("real", true);
                        columnSet.setColumnVisible("netsettle", false);
                        columnSet.setColumnVisible("f_score", false);
                        break;
                }
            }

            // The total cell must follow the newly visible column, so the totals are redone before
            // the repaint.
            updateTotals();

            invalidateRect(columnSet.getBounds());
            invalidateRect(mainSelector.bounds);
        } catch (Exception ex) {
            AppSession.logError("SwitchColumns", ex);
        }
    }


    /**
     * Picks the layout for the current account type and starts the matching data load.
     */
    private void switchMarket() {
        try {
            if (AppSession.isEntryAccount) {
                // Makes the next refresh also fetch customer info for the header.
                pendingResult = true;

                if (AppSession.isCreditBalanceAccount()) {
                    accountTable.getItem("@buylimit").text = "Excess Equity";
                    accountTable.getItem("@highlimit").text = "PP";
                } else {
                    accountTable.getItem("@buylimit").text = "Buy Limit";
                    accountTable.getItem("@highlimit").text = "High Limit";
                }

                accountTable.enabled = true;
                balanceGrid.enabled = true;
                cashBalanceTable.enabled = true;
                detailView.enabled = true;

                equityPanel.enabled = false;
                depositInfo.enabled = false;

                portfolioRows.visible = false;
                positionTable.visible = false;

                costPanel.enabled = false;

                // Old values are cleared before the reload so that nothing from a previous account
                // shows.
                columnSet.clearAllText();
                accountTable.resetText();

                // The order filter follows the layout.
                AppSession.orderFilterSide = "SET";
                clearTotalPort();
                // reloadReport hides and shows the report widgets and starts RefreshCallback.
                reloadReport();

                invalidateView();
            } else {
                // Non-entry branch. It hides the equity widgets, shows the series ones, and starts
                // on the cost view.
                positionTable.clearAllText();

                accountTable.enabled = false;
                balanceGrid.enabled = false;
                cashBalanceTable.enabled = false;
                detailView.enabled = false;

                mainSelector.enabled = false;
                columnSet.visible = false;

                holdingChartTab.visible = false;
                futuresSection.visible = false;

                depositInfo.enabled = true;
                portfolioRows.visible = true;
                positionTable.visible = true;

                costPanel.enabled = true;
                equityPanel.enabled = true;

                AppSession.orderFilterSide = "TFEX";
                costPanel.clearSelection();
                costPanel.getControl("cost").selected = true;
                swapPortColumns();
                // Realized total restarts before the fetch, which adds to it per row.
                cautionLevel = 0;
                reloadBcMessageData();

                invalidateView();
            }
        } catch (Exception ex) {
            AppSession.logError("SwitchMarket", ex);
        }
    }



	// ITDS table maintenance
	private void updateCustomerDataToGrid() {
		// Fills the account header and the balance tables from equityChart's customer info.
		// alternateMode selects which field names and tables are used. It runs from
		// RefreshCallback.onResult while pendingResult is set.
		try {

			cashBalanceTable.resetText();

			cashBalanceTableView.clearAllText();

			// Fixed row labels for the credit table. Rows 5, 8 and 10 also carry group headings in
			// column 1.
			cashBalanceTableView.getRow(0).getState("2").label = "Excess Equity";
			cashBalanceTableView.getRow(0).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(1).getState("2").label = "Mark to Market EE";
			cashBalanceTableView.getRow(1).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(2).getState("2").label = "MM%";
			cashBalanceTableView.getRow(2).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(3).getState("2").label = "Equity";
			cashBalanceTableView.getRow(3).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(4).getState("2").label = "MR";
			cashBalanceTableView.getRow(4).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(5).getState("1").label = "ASSET";
			cashBalanceTableView.getRow(5).getState("1").color = AppSession.ColorPalette.greenColor;
			cashBalanceTableView.getRow(5).getState("2").label = "Cash Balance";
			cashBalanceTableView.getRow(5).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(6).getState("2").label = "LMV";
			cashBalanceTableView.getRow(6).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(7).getState("2").label = "Collateral";
			cashBalanceTableView.getRow(7).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(8).getState("1").label = "LIABILITIES";
			cashBalanceTableView.getRow(8).getState("1").color = AppSession.ColorPalette.greenColor;
			cashBalanceTableView.getRow(8).getState("2").label = "Loan";
			cashBalanceTableView.getRow(8).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(9).getState("2").label = "SMV";
			cashBalanceTableView.getRow(9).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(10).getState("1").label = "CALL & FORCE";
			cashBalanceTableView.getRow(10).getState("1").color = AppSession.ColorPalette.greenColor;
			cashBalanceTableView.getRow(10).getState("2").label = "Call";
			cashBalanceTableView.getRow(10).getState("2").color = Color.WHITE;
			cashBalanceTableView.getRow(11).getState("2").label = "Force";
			cashBalanceTableView.getRow(11).getState("2").color = Color.WHITE;

			if (AppSession.alternateMode) {
				if (equityChart != null && equityChart.containsRecord("ITDS_Get_Cust_Info") && equityChart.getRecord("ITDS_Get_Cust_Info").getRows().size() > 0) {
					ValueIndex valueIndex1 = equityChart.getRecord("ITDS_Get_Cust_Info").getRow(0);

					// Account type decides whether buy and high limits come from customer info or
					// from the credit balance record.
					String accountType = valueIndex1.lookup("ACCTYPE").toString().trim();

					accountTable.getItem("account").text = AppSession.currentAccount + " : " + valueIndex1.lookup("custname").toString().trim();
					accountTable.getItem("acctype").text = AppSession.getAccountTypeLabel(accountType, false, "");
					accountTable.getItem("trader").text = valueIndex1.lookup("traderid").toString() + " " + valueIndex1.lookup("tradername").toString().trim();
					accountNo = valueIndex1.lookup("custtype").toString();
					accountTable.getItem("custtype").text = accountNo;
					accountTable.getItem("credittype").text = TradeHelper.getAccountTypeName(valueIndex1.lookup("credittype").toString());

					// Port equity is kept for updateVolumeChart's percentages.
					cashBalance2 = ValueFormatter.toDouble(valueIndex1.lookup("PortEquity").toString());

					accountTable.getItem("equity").text = ValueFormatter.formatNumber(cashBalance2, 0, "0");

					if (AppSession.isCreditAccountType(accountType) == false) {

						double buyLimit = ValueFormatter.toDouble(valueIndex1.lookup("buycredit").toString());

						accountTable.getItem("buylimit").text = ValueFormatter.formatNumber(buyLimit, 0, "0");
						// In this mode non-credit accounts blank the High Limit label.
						accountTable.getItem("@highlimit").text = "";

					} else {

						if (equityChart.containsRecord("ITDS_Get_Cust_CrdtBal") && equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRows().size() > 0) {
							ValueIndex valueIndex2 = equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0);

							// Credit accounts show EE as buy limit and PP as high limit.
							double buyLimit = ValueFormatter.toDouble(equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0).lookup("EE").toString());
							double highLimit = ValueFormatter.toDouble(equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0).lookup("PP").toString());

							accountTable.getItem("buylimit").text = ValueFormatter.formatNumber(buyLimit, 0, "0");
							accountTable.getItem("highlimit").text = ValueFormatter.formatNumber(highLimit, 0, "0");

							balanceGrid.getItem("accee").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE").toString()));
							balanceGrid.getItem("bcd50").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE_50").toString()));
							balanceGrid.getItem("bcd60").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE_60").toString()));
							balanceGrid.getItem("bcd70").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE_70").toString()));
							balanceGrid.getItem("asset").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("ASSET").toString()));
							balanceGrid.getItem("asset").color = TradeHelper.compareTrend(ValueFormatter.toDouble(valueIndex2.lookup("ASSET").toString()), 0);
							balanceGrid.getItem("mr").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("MR").toString()));
							balanceGrid.getItem("callforce").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("call_force").toString()));
							balanceGrid.getItem("shortageforce").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("call_force").toString()));
							balanceGrid.getItem("liabilities").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Liability").toString()));
							balanceGrid.getItem("liabilities").color = TradeHelper.compareTrend(ValueFormatter.toDouble(valueIndex2.lookup("Liability").toString()), 0);
							balanceGrid.getItem("equity").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Equity").toString()));
							balanceGrid.getItem("equity").color = TradeHelper.compareTrend(ValueFormatter.toDouble(valueIndex2.lookup("Equity").toString()), 0);
							balanceGrid.getItem("buymr").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("BuyMR").toString()));
							balanceGrid.getItem("sellmr").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("SellMR").toString()));
							balanceGrid.getItem("cashbal").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Cash_balance").toString()));
							balanceGrid.getItem("ee").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE").toString()));
							balanceGrid.getItem("pp").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("PP").toString()));
							balanceGrid.getItem("calllmv").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("brk_call_lmv").toString()));
							balanceGrid.getItem("lmv").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("LMV").toString()));
							balanceGrid.getItem("colletteral").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Collat").toString()));
							balanceGrid.getItem("callmargin").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("call_margin").toString()));
							balanceGrid.getItem("callsmv").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("brk_call_smv").toString()));
							balanceGrid.getItem("smv").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("SMV").toString()));
							balanceGrid.getItem("debt").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Debt").toString()));
							balanceGrid.getItem("forcelmv").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("brk_sell_lmv").toString()));
							balanceGrid.getItem("bmv").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("BMV").toString()));
							balanceGrid.getItem("action").text = valueIndex2.lookup("action").toString();
							balanceGrid.getItem("forcesmv").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("brk_sell_smv").toString()));
							balanceGrid.getItem("withdrawal").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Withdrawal").toString()));
							balanceGrid.getItem("withdrawal").color = TradeHelper.compareTrend(ValueFormatter.toDouble(valueIndex2.lookup("Withdrawal").toString()), 0);
							// The margin rate comes from MRGCODE of the customer info, not the
							// credit record.
							balanceGrid.getItem("marginrate").text = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex1.lookup("MRGCODE").toString()));
						}
					}
					accountTable.getItem("creditline").text = ValueFormatter.formatAmount(valueIndex1.lookup("creditlimit").toString(), true);
				}
			} else {

				if (equityChart != null && equityChart.containsRecord("ITDS_Get_Cust_Info") && equityChart.getRecord("ITDS_Get_Cust_Info").getRows().size() > 0) {

					ValueIndex valueIndex1 = equityChart.getRecord("ITDS_Get_Cust_Info").getRow(0);

					// Service type "G" selects page 1 for the confirm summary request.
					pageIndex = (valueIndex1.lookup("sServiceTypeFlag").toString().trim().equals("G")) ? 1 : 0;

					String accountType = valueIndex1.lookup("sAccType").toString().trim();

					String accountType3 = valueIndex1.lookup("AccSubType").toString().trim();

					// A missing cCanTurnover field counts as false.
					boolean canTurnover = (valueIndex1.lookup("cCanTurnover") != null) ? valueIndex1.lookup("cCanTurnover").toString().trim().toUpperCase().equals("Y") : false;

					accountTable.getItem("account").text = AppSession.currentAccount + " : " + valueIndex1.lookup("sName").toString().trim();
					accountTable.getItem("acctype").text = AppSession.getAccountTypeLabel(accountType, canTurnover, accountType3);
					accountTable.getItem("trader").text = valueIndex1.lookup("sTradUserNo").toString().trim() + ": " + valueIndex1.lookup("sTraderName").toString().trim();
					accountTable.getItem("cust_flag").text = valueIndex1.lookup("sCustFlag").toString();
					accountNo = valueIndex1.lookup("sPC").toString();
					accountTable.getItem("custtype").text = accountNo;
					accountTable.getItem("credittype").text = TradeHelper.getAccountTypeName(valueIndex1.lookup("sCrdtType").toString());

					cashBalance2 = ValueFormatter.toDouble(valueIndex1.lookup("PortEquity").toString());

					accountTable.getItem("equity").text = ValueFormatter.formatNumber(cashBalance2, 0, "0");

					// Non-credit accounts take buy and high limits straight from customer info.
					if (AppSession.isCreditAccountType(accountType) == false) {

						double buyLimit = ValueFormatter.toDouble(valueIndex1.lookup("nmrBuyLmt").toString());

						accountTable.getItem("buylimit").text = ValueFormatter.formatNumber(buyLimit, 0, "0");
						accountTable.getItem("highlimit").text = ValueFormatter.formatAmount(valueIndex1.lookup("nmrHighLmt").toString(), true);

					} else {

						if (equityChart != null && equityChart.containsRecord("ITDS_Get_Cust_CrdtBal") && equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRows().size() > 0) {
							ValueIndex valueIndex2 = equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0);

							// Credit accounts fill the previous and current columns of
							// cashBalanceTableView from the credit balance record.
							double loanLimit = ValueFormatter.toDouble(valueIndex2.lookup("LoanLimit").toString());
							int marginRate = ValueFormatter.toInt(valueIndex2.lookup("MarginRate").toString());

							if (AppSession.alternateMode == false) {
								cashBalanceTable.getItem("marginrate").text = ValueFormatter.formatSignedWithSuffix(marginRate, false, "%");
								cashBalanceTable.getItem("loanlimit").text = ValueFormatter.formatSignedWithSuffix(loanLimit, false, "");
							}

							double prevEE = ValueFormatter.toDouble(valueIndex2.lookup("PrevEE").toString());
							double prevEquity = ValueFormatter.toDouble(valueIndex2.lookup("PrevEquity").toString());
							double prevMR = ValueFormatter.toDouble(valueIndex2.lookup("PrevMR").toString());
							double prevCashBal = ValueFormatter.toDouble(valueIndex2.lookup("PrevCashBal").toString());
							double prevLMV = ValueFormatter.toDouble(valueIndex2.lookup("PrevLMV").toString());
							double prevColl = ValueFormatter.toDouble(valueIndex2.lookup("PrevColl").toString());
							double prevLoan = ValueFormatter.toDouble(valueIndex2.lookup("PrevLoan").toString());
							double prevSMV = ValueFormatter.toDouble(valueIndex2.lookup("PrevSMV").toString());
							double prevCall = ValueFormatter.toDouble(valueIndex2.lookup("PrevCall").toString());
							double prevForce = ValueFormatter.toDouble(valueIndex2.lookup("PrevForce").toString());

							cashBalanceTableView.getRow(0).getState("3").setLabel(ValueFormatter.formatNumber(prevEE, 2));
							cashBalanceTableView.getRow(3).getState("3").setLabel(ValueFormatter.formatNumber(prevEquity, 2, "0.00"));
							cashBalanceTableView.getRow(4).getState("3").setLabel(ValueFormatter.formatNumber(prevMR, 2, "0.00"));
							cashBalanceTableView.getRow(5).getState("3").setLabel(ValueFormatter.formatNumber(prevCashBal, 2, "0.00"));
							cashBalanceTableView.getRow(6).getState("3").setLabel(ValueFormatter.formatNumber(prevLMV, 2, "0.00"));
							cashBalanceTableView.getRow(7).getState("3").setLabel(ValueFormatter.formatNumber(prevColl, 2, "0.00"));
							cashBalanceTableView.getRow(8).getState("3").setLabel(ValueFormatter.formatNumber(prevLoan, 2, "0.00"));
							cashBalanceTableView.getRow(9).getState("3").setLabel(ValueFormatter.formatNumber(prevSMV, 2, "0.00"));
							cashBalanceTableView.getRow(10).getState("3").setLabel(ValueFormatter.formatNumber(prevCall, 2, "0.00"));
							cashBalanceTableView.getRow(11).getState("3").setLabel(ValueFormatter.formatNumber(prevForce, 2, "0.00"));

							double curEE = ValueFormatter.toDouble(valueIndex2.lookup("CurEE").toString());
							double markEE = ValueFormatter.toDouble(valueIndex2.lookup("MarkEE").toString());
							double curMM = ValueFormatter.toDouble(valueIndex2.lookup("MM%").toString());
							double curEquity = ValueFormatter.toDouble(valueIndex2.lookup("CurEquity").toString());
							double curMR = ValueFormatter.toDouble(valueIndex2.lookup("CurMR").toString());
							double curCashBal = ValueFormatter.toDouble(valueIndex2.lookup("CurCashBal").toString());
							double curLMV = ValueFormatter.toDouble(valueIndex2.lookup("CurLMV").toString());
							double curColl = ValueFormatter.toDouble(valueIndex2.lookup("CurColl").toString());
							double curLoan = ValueFormatter.toDouble(valueIndex2.lookup("CurLoan").toString());
							double curSMV = ValueFormatter.toDouble(valueIndex2.lookup("CurSMV").toString());
							double curCall = ValueFormatter.toDouble(valueIndex2.lookup("CurCall").toString());
							double curForce = ValueFormatter.toDouble(valueIndex2.lookup("CurForce").toString());

							// PP is shown as the high limit.
							double highLimit = ValueFormatter.toDouble(valueIndex2.lookup("PP").toString());

							cashBalanceTableView.getRow(0).getState("4").setLabel(ValueFormatter.formatNumber(curEE, 2));
							cashBalanceTableView.getRow(1).getState("4").setLabel(ValueFormatter.formatNumber(markEE, 2));
							cashBalanceTableView.getRow(2).getState("4").setLabel(ValueFormatter.formatNumber(curMM, 2));
							cashBalanceTableView.getRow(3).getState("4").setLabel(ValueFormatter.formatNumber(curEquity, 2));
							cashBalanceTableView.getRow(4).getState("4").setLabel(ValueFormatter.formatNumber(curMR, 2));
							cashBalanceTableView.getRow(5).getState("4").setLabel(ValueFormatter.formatNumber(curCashBal, 2));
							cashBalanceTableView.getRow(6).getState("4").setLabel(ValueFormatter.formatNumber(curLMV, 2));
							cashBalanceTableView.getRow(7).getState("4").setLabel(ValueFormatter.formatNumber(curColl, 2, "0.00"));
							cashBalanceTableView.getRow(8).getState("4").setLabel(ValueFormatter.formatNumber(curLoan, 2));
							cashBalanceTableView.getRow(9).getState("4").setLabel(ValueFormatter.formatNumber(curSMV, 2, "0.00"));
							cashBalanceTableView.getRow(10).getState("4").setLabel(ValueFormatter.formatNumber(curCall, 2, "0.00"));
							cashBalanceTableView.getRow(11).getState("4").setLabel(ValueFormatter.formatNumber(curForce, 2, "0.00"));

							// For credit accounts the equity used for chart percentages is
							// replaced by CurEquity.
							cashBalance2 = ValueFormatter.toDouble(equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRow(0).lookup("CurEquity").toString());

							accountTable.getItem("equity").text = ValueFormatter.formatNumber(cashBalance2, 0, "0");

							accountTable.getItem("buylimit").text = ValueFormatter.formatNumber(curEE, 0, "0");
							accountTable.getItem("highlimit").text = ValueFormatter.formatNumber(highLimit, 0, "0");

							// Each value cell is colored by its sign.
							cashBalanceTableView.getRow(0).getState("3").color = TradeHelper.compareTrend(prevEE, 0);
							cashBalanceTableView.getRow(0).getState("4").color = TradeHelper.compareTrend(curEE, 0);
							cashBalanceTableView.getRow(1).getState("4").color = TradeHelper.compareTrend(markEE, 0);
							cashBalanceTableView.getRow(2).getState("4").color = TradeHelper.compareTrend(curMM, 0);
							cashBalanceTableView.getRow(3).getState("3").color = TradeHelper.compareTrend(prevEquity, 0);
							cashBalanceTableView.getRow(3).getState("4").color = TradeHelper.compareTrend(curEquity, 0);
							cashBalanceTableView.getRow(4).getState("3").color = TradeHelper.compareTrend(prevMR, 0);
							cashBalanceTableView.getRow(4).getState("4").color = TradeHelper.compareTrend(curMR, 0);
							cashBalanceTableView.getRow(5).getState("3").color = TradeHelper.compareTrend(prevCashBal, 0);
							cashBalanceTableView.getRow(5).getState("4").color = TradeHelper.compareTrend(curCashBal, 0);
							cashBalanceTableView.getRow(6).getState("3").color = TradeHelper.compareTrend(prevLMV, 0);
							cashBalanceTableView.getRow(6).getState("4").color = TradeHelper.compareTrend(curLMV, 0);
							cashBalanceTableView.getRow(7).getState("3").color = TradeHelper.compareTrend(prevColl, 0);
							cashBalanceTableView.getRow(7).getState("4").color = TradeHelper.compareTrend(curColl, 0);
							cashBalanceTableView.getRow(8).getState("3").color = TradeHelper.compareTrend(prevLoan, 0);
							cashBalanceTableView.getRow(8).getState("4").color = TradeHelper.compareTrend(curLoan, 0);
							cashBalanceTableView.getRow(9).getState("3").color = TradeHelper.compareTrend(prevSMV, 0);
							cashBalanceTableView.getRow(9).getState("4").color = TradeHelper.compareTrend(curSMV, 0);
							cashBalanceTableView.getRow(10).getState("3").color = TradeHelper.compareTrend(prevCall, 0);
							cashBalanceTableView.getRow(10).getState("4").color = TradeHelper.compareTrend(curCall, 0);
							cashBalanceTableView.getRow(11).getState("3").color = TradeHelper.compareTrend(prevForce, 0);
							cashBalanceTableView.getRow(11).getState("4").color = TradeHelper.compareTrend(curForce, 0);
						}
					}

					accountTable.getItem("creditline").text = ValueFormatter.formatAmount(valueIndex1.lookup("nmrOrigBuy").toString(), true);
				}
			}

		} catch (Exception e) {
			AppSession.logError("UpdateCustomerDataToGrid", e);
		}
	}

	/**
	 * Fills the non-entry layout from customerResponse: customer labels, the margin summary, then
	 * one position row per record with realized P/L matched by series and side. Afterwards it
	 * redoes totals and colors and hides the loading splash. BcMessageCallback clears
	 * customerResponse after this returns.
	 */
	private void updateCustomerDataToGridTfex() {
		try {

			if ((customerResponse != null) && customerResponse.containsRecord("ViewCustomers") && (customerResponse.getRecord("ViewCustomers").getRows().size() > 0)) {

				ValueIndex valueIndex = customerResponse.getRecord("ViewCustomers").getRow(0);

				String accountType = valueIndex.lookup("account_type").toString().trim();

				depositInfo.getItem("name").text = valueIndex.lookup("name").toString().trim();
				depositInfo.getItem("trader").text = valueIndex.lookup("trader_id").toString().trim() + " : " + valueIndex.lookup("trader_name").toString().trim();
				depositInfo.getItem("custtype").text = valueIndex.lookup("customer_type").toString();
				depositInfo.getItem("acctype").text = accountType;
				depositInfo.getItem("prevcashbal").text = ValueFormatter.formatNumber(valueIndex.lookup("CashBalancePrev").toString());
				depositInfo.getItem("buylimit").text = ValueFormatter.formatNumber(valueIndex.lookup("buy_credit_limit").toString());
				depositInfo.getItem("creditline").text = ValueFormatter.formatNumber(valueIndex.lookup("credit_line").toString());

			}

			if ((customerResponse != null) && customerResponse.containsRecord("ITDSD_Get_Cust_Info") && (customerResponse.getRecord("ITDSD_Get_Cust_Info").getRows().size() > 0)) {

				ValueIndex valueIndex1 = customerResponse.getRecord("ITDSD_Get_Cust_Info").getRow(0);

				depositInfo.getItem("comvat").text = ValueFormatter.formatNumber(valueIndex1.lookup("ActualComm").toString());
				depositInfo.getItem("noncash").text = ValueFormatter.formatWithSuffix(valueIndex1.lookup("NonCashCollateralValue").toString(), "0.00");

			}

			// The margin summary is filled before positions, from its own record.
			updateMiddleControlTfex();

			// update positions table
			if ((customerResponse != null) && (customerResponse.getItems().size() > 0)) {

				// Sized to the position count before reportTfexRow writes rows by index.
				positionTable.setRowCount(customerResponse.getRecord("ITDSD_Get_Cust_Posi").getRows().size());

				// Totals restart here, because reportTfexRow adds to them.
				equityValue = 0;
				marginValue = 0;

				cautionLevel = 0;
				exposure = 0;
				riskRatio = 0;
				Iterator iterator1 = customerResponse.getRecord("ITDSD_Get_Cust_Posi").getRows().iterator();
				int rowIndex = 0;

				while (iterator1.hasNext()) {
					ValueIndex valueIndex2 = (ValueIndex) iterator1.next();

					String series = valueIndex2.lookup("Series").toString().trim();

					OrderBook.Order contract = AppSession.derivStore.getByName(series);

					Iterator iterator2 = customerResponse.getRecord("Realize").getRows().iterator();

					// The realized row of the same series and side supplies that position's
					// realized P/L. If several match, the last one wins.
					double realBuyPL = 0;
					double realSellPL = 0;

					// realized amounts of the same series and side, scaled by the contract
					while (iterator2.hasNext()) {
						ValueIndex valueIndex3 = (ValueIndex) iterator2.next();

						if (series.equals(valueIndex3.lookup("Series").toString().trim())) {

							if (valueIndex3.lookup("Side").toString().equals("L")) {
								if (valueIndex3.lookup("Side").toString().equals(valueIndex2.lookup("Side").toString())) {
									// The realized quantity is multiplied by contract.multiplier, so a
									// realized 3 with a multiplier of 200 gives 600. The contract
									// is dereferenced without a null check, so a series that
									// derivStore cannot find throws here and ends the whole update
									// once a matching realized row exists.
									realBuyPL = contract.multiplier * ValueFormatter.toDouble(valueIndex3.lookup("realize").toString());
								}

							} else if (valueIndex3.lookup("Side").toString().equals("S")) {
								if (valueIndex3.lookup("Side").toString().equals(valueIndex2.lookup("Side").toString())) {
									realSellPL = ValueFormatter.toDouble(valueIndex3.lookup("realize").toString()) * contract.multiplier;
								}
							}
						}
					}

					// Only "L" and "S" positions are written. A row of any other side keeps its
					// old cells but still uses up an index.
					if (valueIndex2.lookup("Side").toString().equals("L")) {
						reportTfexRow(rowIndex, valueIndex2, realBuyPL, contract);
					} else if (valueIndex2.lookup("Side").toString().equals("S")) {
						reportTfexRow(rowIndex, valueIndex2, realSellPL, contract);
					}
					rowIndex++;
				}

				// Totals and colors come after all rows.
				updateTotals();
				colorPositionRows();
				setLoading(false);
			}

		} catch (Exception e) {
			AppSession.logError("UpdateCustomerDataToGridTFEX", e);
		}
	}

	/**
	 * Called on reset and also reached through onMessage type 7.
	 */
	@Override
	public void reset() {
		switchMarket();
	}



























    /**
     * Draws the active layout and then the loading overlay on top. The entry layout always draws
     * the menu and the account header. Portfolio draws every portfolio widget, whose own visible
     * or enabled flags set by reloadReport decide what shows.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        try{
            if(AppSession.isEntryAccount) {
                detailView.draw(canvas, paint);
                accountTable.draw(canvas, paint);

                if (mainSelect.equals("Portfolio")) {
                    {
                        columnSet.draw(canvas, paint);
                        mainSelector.draw(canvas, paint);
                        holdingChartTab.draw(canvas, paint);
                        futuresSection.draw(canvas, paint);

                        balanceGrid.draw(canvas, paint);
                        cashBalanceTable.draw(canvas, paint);
                        cashBalanceTableView.draw(canvas, paint);
                        netSettleColumn.draw(canvas, paint);
                        confirmGrid.draw(canvas, paint);
                    }
                } else {

                    {
                        // The other main tab paints a dark band behind the profile controls before
                        // drawing the risk widgets.
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.rgb(30, 30, 30));
                        canvas.drawRect(0.5f, 16.9f * density, 99.5f * fontScale, 22.4f * density, paint);

                        riskGrid.draw(canvas, paint);
                        riskCondSelector.draw(canvas, paint);
                        confirmPanel.draw(canvas, paint);
                        autoTradeView.draw(canvas, paint);
                        riskPanel.draw(canvas, paint);
                    }
                }

            }else{
                costPanel.draw(canvas, paint);
                positionTable.draw(canvas, paint);
                equityPanel.draw(canvas, paint);
                depositInfo.draw(canvas, paint);
                portfolioRows.draw(canvas, paint);
            }

            chartOverlay.draw(canvas, paint);

        }catch(Exception ex){
            AppSession.logError("OnRepaint",ex);
        }
    }




    /**
     * Receives popup, input and dialog results. Some message types are handled first by number,
     * and everything else is matched by the control name given as message.
     */
    @Override
    public void onMessage(String message, int messageType, String value) {
        try{

            switch (messageType){
                // Type 7 reloads the layout, as reset does.
                case 7: {
                    switchMarket();
                    return;
                }
                case 4:{
                    // Type 4 carries the answer to AutoTradeTask's confirm dialog. "OK" switches
                    // to send mode and reruns the task with the stored orders.
                    if (message.equals("OK")) {
                        titleText = "NW";
                        pendingTask = new BackgroundTask();
                        pendingTask.execute(autoTradeListener, "");
                    }
                    return;
                }

            }

            switch (message) {
                case "main_select": {
                    mainSelect = value;
                    if(value.equals("Portfolio")) {
                        // Returning to a main tab restores its last sub tab, or its first tab when
                        // none is stored.
                        subSelect = !profitLossLabel.equals("")?profitLossLabel:"Profit/Loss";

                    }else{
                        subSelect = !riskLabel.equals("") ? riskLabel : "Risk Management";
                        // Switching into Portfolio Management from another tab records function
                        // access.
                        if(!value.equals("") && !lastMainTab.equals(value)){
                            if(value.equals("Portfolio Management")) AppSession.saveFunctionAccess("Portfolio_Management");
                        }
                    }
                    lastMainTab = value;
                    reloadReport();
                }
                break;

                case "sub_select": {
                    subSelect = value;
                    lastMainTab = "Portfolio";
                    reloadReport();
                }
                break;

                case "cbLevel": {
                    // The level change is applied to the control first, because calculateScore
                    // reads it back into level. updateEquityRiskReport then uses that level, so
                    // default stops move to the new percentage.
                    confirmPanel.getControl("cbLevel").text = value;
                    calculateScore();
                    updateEquityRiskReport(configData);
                    invalidateView();
                }
                break;
                case "tbStartedEquity":{
                    // Start equity only affects the profile figures, so the grid is not rebuilt.
                    confirmPanel.getControl("tbStartedEquity").text = ValueFormatter.formatAmount(value, true);
                    calculateScore();
                    invalidateView();
                }
                break;

                case "cbRiskCond":{
                    riskPanel.getControl("cbRiskCond").text = value;
                    invalidateView();
                }
                break;
                case "cbRiskCondVal":{
                    riskPanel.getControl("cbRiskCondVal").text = value;
                    invalidateView();
                }
                break;
            }

        }catch(Exception ex) {
            AppSession.logError("ReceiveSymbol", ex);
        }
    }

    /**
     * Saves the tab choices and the visible Profit/Loss last column under the keys that the
     * constructor and initView read. The columns are saved before columnSet is destroyed, because
     * its visibility is what gets stored. Then widgets, data sets and bitmaps are released and
     * references nulled.
     */
    @Override
    public void clear() {
        try{
            SharedPreferences.Editor editor = AppSession.prefs.edit();
            editor.putString("tab_main_select", mainSelect);
            editor.putString("tab_sub_select",subSelect);
            if(columnSet.isColumnVisible("real")) editor.putString("tab_pl_last_col_","real");
            else if(columnSet.isColumnVisible("netsettle")) editor.putString("tab_pl_last_col_","netsettle");
            else if(columnSet.isColumnVisible("f_score")) editor.putString("tab_pl_last_col_","f_score");
            editor.apply();

            accountTable.release();
            accountTable = null;
            columnSet.destroy();
            columnSet = null;
            if(netSettleColumn != null){
                netSettleColumn.destroy();
                netSettleColumn = null;
            }
            if(confirmGrid != null){
                confirmGrid.destroy();
                confirmGrid = null;
            }
            if(creditGrid != null){
                creditGrid.destroy();
                creditGrid = null;
            }
            if(betaReport != null){
                betaReport.destroy();
                betaReport = null;
            }
            if(betaSumTable != null){
                betaSumTable.release();
                betaSumTable = null;
            }
            if(mainSelector != null){
                mainSelector.release();
                mainSelector = null;
            }

            if(detailTable != null){
                detailTable.release();
                detailTable = null;
            }
            if(equityPanel != null){
                equityPanel.release();
                equityPanel = null;
            }
            if(riskGrid != null){
                riskGrid.destroy();
                riskGrid = null;
            }
            if(riskCondSelector != null){
                riskCondSelector.release();
                riskCondSelector = null;
            }

            // chartOverlay is disposed without a null check, so clear expects initView to have
            // built it.
            chartOverlay.dispose();
            chartOverlay = null;



            if(detailView != null){
                detailView.dispose();
                detailView = null;
            }
            if(costPanel != null){
                costPanel.dispose();
                costPanel = null;
            }
            if(positionTable != null){
                positionTable.destroy();
                positionTable = null;
            }
            if(depositInfo != null){
                depositInfo.release();
                depositInfo = null;
            }
            if(portfolioRows != null){
                portfolioRows.destroy();
                portfolioRows = null;
            }

            if(riskGrid != null){
                riskGrid.destroy();
                riskGrid = null;
            }
            if(riskCondSelector != null){
                riskCondSelector.release();
                riskCondSelector = null;
            }
            if(confirmPanel != null){
                confirmPanel.dispose();
                confirmPanel = null;
            }
            if(autoTradeView != null){
                autoTradeView.dispose();
                autoTradeView = null;
            }
            if(riskPanel != null){
                riskPanel.dispose();
                riskPanel = null;
            }
            if(infoChart != null){
                infoChart.clearRecords();
                infoChart = null;
            }
            if(cashBalanceTable != null){
                cashBalanceTable.release();
                cashBalanceTable = null;
            }

            if(mainChart != null) {
                mainChart.clearRecords();
                mainChart = null;
            }
            if(equityChart!= null) {
                equityChart.clearRecords();
                equityChart = null;
            }
            if(levelChart != null) {
                levelChart.clearRecords();
                levelChart = null;
            }
            if(customerResponse != null) {
                customerResponse.clearRecords();
                customerResponse = null;
            }
            if(financialGradeResult != null) {
                financialGradeResult.clearRecords();
                financialGradeResult = null;
            }
            if(betaResult != null) {
                betaResult.clearRecords();
                betaResult = null;
            }
            // Bitmaps are recycled only after costPanel, which shows them, has been disposed.
            if(pressButtonImage != null){
                pressButtonImage.recycle();
                pressButtonImage = null;
            }
            if(costIcon!= null){
                costIcon.recycle();
                costIcon = null;
            }
            holdingChartTab = null;
            futuresSection = null;
            pendingTask = null;
            clipBounds = null;
            // mainView is dropped last, after nothing here uses it again.
            mainView = null;
        }catch(Exception ex){
            AppSession.logError("OnExit",ex);
        }
    }

    /**
     * Routes a touch to each widget of the active layout, and each widget handles its own hits.
     */
    @Override
    public void onTouch(View view, MotionEvent me) {
        try {
            if (AppSession.isEntryAccount) {
                detailView.onTouch(me);
                columnSet.onTouchEvent(me);

                netSettleColumn.onTouchEvent(me);
                confirmGrid.onTouchEvent(me);
                creditGrid.onTouchEvent(me);
                betaReport.onTouchEvent(me);
                // riskGrid ignores touches while the edit popup is open, so rows cannot change
                // under it.
                if(!riskPanel.enabled) riskGrid.onTouchEvent(me);
                confirmPanel.onTouch(me);
                autoTradeView.onTouch(me);
                riskPanel.onTouch(me);
            } else {
                costPanel.onTouch(me);
                positionTable.onTouchEvent(me);
            }
        }catch(Exception ex) {
            AppSession.logError("onTouch", ex);
        }
    }

    /**
     * Quotes and orders are not handled here. Data changes arrive only through the background
     * fetches.
     */
    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
    }

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {

    }




    /**
     * Saves the risk profile and each editable row's condition to the server. onResult writes the
     * saved conditions back into configData so that later rebuilds keep them.
     */
    private class SaveCallback implements BackgroundWork<Boolean> {
        private String result = "";

        /**
         * With the code map on, the listed codes become single letters, and any other code passes
         * through unchanged.
         */
        private String toConditionCode(String code){

            if(AppSession.isCodeMapEnabled){
                switch(code){
                    case "2": code = "";break;
                    case "4": code = "P";break;
                    case "8": code = "N";break;
                    case "9": code = "E";break;
                    case "12": code = "R";break;
                    case "20": code = "S";break;
                    case "21": code = "p";break;
                    case "22": code = "B";break;
                    case "23": code = "r";break;
                }
            }
            return code;
        }

        @Override
        public Boolean doInBackground(Object... parameters) {
            try {
                // The splash is shown while saving, and onResult hides it.
                setLoading(true);
                result = "";

                int itemCount = riskGrid.getRowCount();
                // With no grid rows nothing is sent, and result stays empty.
                if (itemCount > 0) {
                    List<String> items = new ArrayList<>();
                    // Lines are pipe-separated: level, start equity without grouping, then one
                    // "item" per row.
                    items.add("rk_level|" + level);
                    items.add("rk_st_equity|" + ValueFormatter.formatAmount(Double.valueOf(buyAmount),true).replace(",",""));

                    for (int i=0; i<itemCount; i++) {
                        GridRow item = riskGrid.getRow(i);
                        // Only rows whose position code is "" or "S" are saved.
                        if(item.getState("stock").name.equals("") || item.getState("stock").name.equals("S")){
                            int ttf = ValueFormatter.toInt(item.getState("ttf").label);
                            int condVal = ValueFormatter.toInt(item.getState("condition").name);
                            String symbolCode = "S";
                            if(AppSession.isEntryAccount) {
                                symbolCode = toConditionCode(item.getState("stock").name);
                            }else{
                                if(item.getState("ttf").label.toLowerCase().equals("long"))symbolCode = "L";
                            }
                            String conditionKey = StatusConverter.labelToCode(item.getState("condition").label);
                            // A row still on the level's default (PCHG equal to levelFactorD) is
                            // not sent. With Beginner, PCHG 10 is skipped and PCHG 12 is sent.
                            if(!conditionKey.equals("PCHG") || condVal != levelFactorD){
                                items.add("item|" + item.getState("stock").label + "|" + symbolCode + "|" + ttf + "|" + conditionKey + "|" + condVal);
                            }
                        }
                    }

                    result = AppSession.loginServerApi.saveRiskConfig(AppSession.currentAccount,items);
                }
            } catch (Exception ex) {
                AppSession.logError("doWork", ex);
            }
            // Always returns false. onResult reads the server reply from the result field instead.
            return false;
        }

        @Override
        public void onResult(Boolean result) {
            try {


                // The reply is "ok" for success, or a status with a message after the first pipe.
                String[] arrayResult = this.result.split("\\|");
                if (arrayResult[0].equals("ok")) {
                    if (autoTradeEnabled)mainView.showAlertAsync("Save Config", "Successfully.");
                    // The saved level becomes the key, so updateEquityRiskReport now keeps the
                    // saved stops.
                    conditionKeyB = confirmPanel.getControl("cbLevel").text;
                    // Grid rows were filled in configData's row order, so the same index addresses
                    // the matching record.
                    int itemCount = riskGrid.getRowCount();
                    for (int i = 0; i < itemCount; i++) {
                        GridRow item = riskGrid.getRow(i);
                        String condType = StatusConverter.labelToCode(item.getState("condition").label);
                        int condValue = ValueFormatter.toInt(item.getState("condition").name);
                        double stopPrice = ValueFormatter.toDouble(item.getState("stop_price").label);

                        configData.getRecord("view_projected_pl").getRow(i).put("cond_type",condType);
                        configData.getRecord("view_projected_pl").getRow(i).put("cond_value",condValue);
                        configData.getRecord("view_projected_pl").getRow(i).put("stop_price",stopPrice);
                    }
                }else mainView.showAlertAsync("Save Config", "Fail, " + arrayResult[1]);
            } catch (Exception ex) {
                AppSession.logError("doWorkCompleted", ex);
            }finally {
                setLoading(false);
            }
        }
    }


    /**
     * Fetches an indicator-based stop price for the row that saveRiskEdit edited, using the fields
     * it set.
     */
    private class ConditionCallback implements BackgroundWork<Boolean> {
        private String result = "";

        @Override
        public Boolean doInBackground(Object... parameters) {
            try {
                setLoading(true);
                result = AppSession.loginServerApi.loadIndicatorPrice(conditionName,footerText,accountType);
            } catch (Exception ex) {
                AppSession.logError("doWork", ex);
            }
            return false;
        }

        @Override
        public void onResult(Boolean result) {
            try {

                // An empty reply shows an alert. A reply without exactly four pipe-separated parts
                // is ignored.
                if (!this.result.equals("")) {
                    String[] arrayResult = this.result.split("\\|");
                    if(arrayResult.length==4){
                        for(int i=0;i<riskGrid.getRowCount();i++) {
                            GridRow item = riskGrid.getRow(i);

                            // The reply is symbol, condition code, condition value and price. It
                            // is applied only to the row that still matches all three, in case the
                            // row changed meanwhile.
                            if(item.getState("stock").label.equals(arrayResult[0].trim()) && StatusConverter.labelToCode(item.getState("condition").label).equals(arrayResult[1]) && item.getState("condition").name.equals(arrayResult[2])){
                                double stopPrice = ValueFormatter.toDouble(arrayResult[3]);
                                // A positive price is rounded to the tick and recalculated into
                                // the totals. Zero or negative shows an alert.
                                if(stopPrice > 0) {
                                    item.getState("stop_price").label = ValueFormatter.formatNumber(AppSession.roundPriceToTick(item.getState("stock").label,stopPrice));
                                    calcProfitLoss(item);
                                    setSummaryRiskTab();
                                    invalidateView();
                                }else mainView.showAlertAsync("", "Stop price is empty!!!");
                                break;
                            }
                        }
                    }
                } else mainView.showAlertAsync("", "Result is empty!!!");

            } catch (Exception ex) {
                AppSession.logError("doWorkCompleted", ex);
            }finally {
                setLoading(false);
            }
        }
    }
    /**
     * Runs the auto-trade check or send according to titleText, then reports through dialogs.
     */
    private class AutoTradeTask implements BackgroundWork<Boolean> {
        private String result = "";

        @Override
        public Boolean doInBackground(Object... parameters) {
            try {
                setLoading(true);
                result = "";
                // "CH" checks the built orders against existing ones, and "NW" sends them.
                if (titleText.equals("CH")) {
                    result = AppSession.orderServerApi.checkAutoTrade(AppSession.currentAccount, autoTradeOrders);
                } else if (titleText.equals("NW")) {
                    result = AppSession.orderServerApi.sendAutoTrade(AppSession.loginUserId, AppSession.currentAccount, autoTradeOrders);
                }
            } catch (Exception ex) {
                AppSession.logError("SendAutoTradeRiskListener.doWork", ex);
            }

            return false;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (titleText.equals("CH")) {
                    // "ok" asks for confirmation directly. Any other non-empty reply lists
                    // conflicting orders in the confirm text. Either answer returns through
                    // onMessage type 4.
                    if (this.result.equals("ok"))mainView.showConfirmDialogAsync("ยืนยันการส่งสั่งหรือไม่?");
                    else {
                        if (!this.result.equals("")) {
                            mainView.showConfirmDialogAsync("ตรวจพบคำสั่งที่ซ้ำซ้อนและต้องทำการยกเลิก ได้แก่ \n" +this.result+"\n"
                                    + "ต้องการดำเนิกการต่อหรือไม่?");
                        } else mainView.showAlertAsync("", "Result is empty!!!");
                    }
                }else if (titleText.equals("NW")) {
                    // The send reply's pipe-separated parts are shown one per line.
                    mainView.showAlertAsync("",this.result.replace("|","\n"));
                }
                // The mode is cleared, so a later dialog answer cannot be mistaken for this run.
                titleText = "";
            } catch (Exception ex) {
                AppSession.logError("SendAutoTradeRiskListener.doWorkCompleted", ex);
            }finally {
                setLoading(false);
                // The auto trade button is re-selected and re-enabled even when the call or the dialogs fail.
                autoTradeView.getControl("btnRiskAutoTrade").selected = true;
                autoTradeView.getControl("btnRiskAutoTrade").enabled = true;
            }
        }
    }













    /**
     * Fetches the data for the current sub tab, plus customer info when pendingResult is set, and
     * then fills the matching grid.
     */
    private class RefreshCallback implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                setLoading(true);

                // Customer info is parsed into equityChart only when it is pending and the reply
                // is not empty.
                if (pendingResult) {
                    String result = AppSession.accountServerApi.viewCustomersInfo(AppSession.currentAccount);

                    AppSession.logDebug("result = " + result);

                    if (result != null && !result.equals("")) {
                        if (equityChart == null)
                            equityChart = new DataSet();
                        else
                            equityChart.clearRecords();

                        DataSetParser.parseDataSet(result, equityChart);
                    }
                }

                // This numbering is local to the fetch. onResult uses its own numbering for the
                // sub tabs it fills.
                String subPage = subSelect;
                int selectSub = -1;
                switch (subPage)
                {
                    case "Profit/Loss":
                        selectSub = 0;
                        break;
                    case "Holding Chart":
                        selectSub = 1;
                        break;
                    case "Credit Balance":
                        selectSub = 2;
                        break;
                    case "Total Realized":
                        selectSub = 3;
                        break;
                    case "Confirm Summary":
                        selectSub = 4;
                        break;
                    case "Financial Grade":
                        selectSub = 5;
                        break;
                    case "Beta Analysis":
                        selectSub = 6;
                        break;
                    case "Risk Management":
                        selectSub = 7;
                        break;
                }
                switch (selectSub)
                {
                    case 0:
                        //set profit/loss parameter
                        String parameter = "";
                        // Each case parses a non-empty reply into its own DataSet, creating it on
                        // first use and clearing it on reuse, and returns TRUE. An empty reply
                        // falls through to FALSE, so nothing is filled.
                        String statement = AppSession.accountServerApi.viewCustomerMainSummaryReport(AppSession.currentAccount, parameter);
                        if (statement != null && !statement.equals(""))
                        {
                            if (levelChart == null)
                                levelChart = new DataSet();
                            else
                                levelChart.clearRecords();

                            DataSetParser.parseDataSet(statement, levelChart);
                            return Boolean.TRUE;
                        }
                        break;
                    case 1:
                        parameter = "";
                        String customerCash = AppSession.accountServerApi.viewCustomerProjectedProfitLoss(AppSession.currentAccount, parameter, 0, 0);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (holdingResult == null)
                                holdingResult = new DataSet();
                            else
                                holdingResult.clearRecords();

                            DataSetParser.parseDataSet(customerCash, holdingResult);
                            return Boolean.TRUE;
                        }
                        break;
                    case 2:
                        // Credit Balance needs no extra fetch, because it shows the customer info.
                        return Boolean.TRUE;
                    case 3:
                        parameter = "";
                        customerCash = AppSession.accountServerApi.viewCustomerRealizeProfitLoss(AppSession.currentAccount, parameter, 0, 0);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (creditData == null)
                                creditData = new DataSet();
                            else
                                creditData.clearRecords();

                            DataSetParser.parseDataSet(customerCash, creditData);
                            return Boolean.TRUE;
                        }
                        break;
                    case 4:
                        parameter = "";
                        // pageIndex comes from the last customer info.
                        customerCash = AppSession.accountServerApi.viewCustomerConfirmSummary(AppSession.currentAccount, pageIndex, parameter, 0, 0);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (confirmData == null)
                                confirmData = new DataSet();
                            else
                                confirmData.clearRecords();

                            DataSetParser.parseDataSet(customerCash, confirmData);
                            return Boolean.TRUE;
                        }
                        break;
                    case 5:
                        customerCash = AppSession.loginServerApi.viewCustomerFscoreAnalysis(AppSession.currentAccount);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (financialGradeResult == null)
                                financialGradeResult = new DataSet();
                            else
                                financialGradeResult.clearRecords();

                            DataSetParser.parseDataSet(customerCash, financialGradeResult);
                            return Boolean.TRUE;
                        }
                        break;
                    case 6:
                        customerCash = AppSession.loginServerApi.viewCustomerBetaAnalysis(AppSession.currentAccount);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (betaResult == null)
                                betaResult = new DataSet();
                            else
                                betaResult.clearRecords();

                            DataSetParser.parseDataSet(customerCash, betaResult);
                            return Boolean.TRUE;
                        }
                        break;
                    case 7:
                        // The risk report goes into configData, which stays populated after the
                        // fill.
                        customerCash = AppSession.loginServerApi.loadRiskReport(AppSession.loginUserId, AppSession.currentAccount, AppSession.currentAccountType);
                        if (customerCash != null && !customerCash.equals(""))
                        {
                            if (configData == null)
                                configData = new DataSet();
                            else
                                configData.clearRecords();

                            DataSetParser.parseDataSet(customerCash, configData);
                            return Boolean.TRUE;
                        }
                        break;
                }
            } catch (Exception ex) {
                AppSession.logError("ViewPortfolioListener.doWork", ex);
            }
            // Reached on an empty reply, an unknown sub tab, or an exception.
            return Boolean.FALSE;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    // Header data is filled before the sub tab data and cleared from pending, so
                    // it is fetched once per switchMarket.
                    if (pendingResult) {
                        updateCustomerDataToGrid();
                        pendingResult = false;
                    }

                    String subPage = subSelect;
                    int selectSub = -1;
                    switch (subPage)
                    {
                        case "Profit/Loss":
                            selectSub = 0;
                            break;
                        case "Holding Chart":
                            selectSub = 1;
                            break;
                        case "Total Realized":
                            selectSub = 2;
                            break;
                        case "Confirm Summary":
                            selectSub = 3;
                            break;
                        case "Risk Management":
                            selectSub = 4;
                            break;
                    }
                    // Only the sub tabs listed here have a fill step. Credit Balance, Financial
                    // Grade and Beta Analysis only get the header update and the repaint.
                    switch (selectSub)
                    {
                        case 0:
                            if (levelChart != null && levelChart.containsRecord("view_projected_pl"))
                            {
                                // The grid is sized before updateReport3 writes rows by index.
                                // updateTotals follows because it prints the sums that
                                // updateReport3 accumulated.
                                columnSet.setRowCount(levelChart.getRecord("view_projected_pl").getRows().size() );
                                updateReport3();
                                updateTotals();
                                // Each report set is cleared after use, so its rows are not reused
                                // on the next refresh.
                                levelChart.clearRecords();
                            }
                            break;
                        case 1:
                            updateVolumeChart(holdingResult);
                            holdingResult.clearRecords();
                            break;
                        case 2:
                            if (creditData != null && creditData.containsRecord("view_realize_pl"))
                            {
                                netSettleColumn.setRowCount(creditData.getRecord("view_realize_pl").getRows().size());
                                int index = 0;
                                for (ValueIndex record : creditData.getRecord("view_realize_pl").getRows())
                                {
                                    updateReport4(record, index);
                                    index++;
                                }
                                creditData.clearRecords();
                            }
                            break;
                        case 3:
                            if (confirmData != null && confirmData.containsRecord("view_customer_confirm"))
                            {
                                int row = confirmData.getRecord("view_customer_confirm").getRows().size();
                                // Five rows are added for the four group totals and the net total
                                // that reportConfirmSummary may write.
                                if (row > 0)
                                    row += 5;

                                confirmGrid.setRowCount(row);
                                updateConfirmByStock();
                                confirmData.clearRecords();
                            }
                            break;
                        case 4:
                            // configData is not cleared here, because level changes and saves
                            // reuse it.
                            reportRisk();
                            break;
                    }

                    invalidateView();
                }

                // The splash is hidden even when nothing was filled.
                setLoading(false);
            } catch (Exception ex) {
                AppSession.logError("ViewPortfolioListener.doWorkCompleted", ex);
            }
        }
    }

    /**
     * Loads the non-entry account info. An empty reply or a failure leaves the view as it was.
     */
    private class BcMessageCallback implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                // The reply is parsed into customerResponse, which is created on first use and
                // cleared on reuse.
                String result = AppSession.secondFactorState.getSwitchAccountInfo(AppSession.currentAccount);
                if (result != null && !result.equals("")) {
                    if (customerResponse == null)
                        customerResponse = new DataSet();
                    else
                        customerResponse.clearRecords();

                    DataSetParser.parseDataSet(result, customerResponse);
                    return true;
                }
            } catch (Exception ex) {
                AppSession.logError("ViewCustomerTFEXListener.doWork", ex);
            }
            return false;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {

                    updateCustomerDataToGridTfex();
                    // The parsed records are dropped once the grids hold the values.
                    customerResponse.clearRecords();

                    invalidateView();
                }
            } catch (Exception ex) {
                AppSession.logError("ViewCustomerTFEXListener.doWorkCompleted", ex);
            }
            // Outside the try, so the splash is hidden even when filling fails.
            setLoading(false);
        }
    }
}
