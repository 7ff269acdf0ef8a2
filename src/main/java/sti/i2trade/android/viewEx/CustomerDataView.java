package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.trade.command.StatusConverter;
import app.data.DataSet;
import app.data.ValueIndex;
import app.graph.VolumeProfileView;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import java.util.ArrayList;
import java.util.List;

public class CustomerDataView implements ChartListener {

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

	private static class Point {
		public double x;
		public double y;

		public Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	private double totalCost = 0.00;
	private double cashBalance = 0.00;
	private double totalUnreal = 0.00;
	private double totalCost2 = 0.00;
	private double adjustment = 0.00;
	private double totalNetSettle = 0.00;
	private double cashBalance2 = 0.00;
	private double equityValue = 0.00;
	private double marginValue = 0.00;
	private double exposure = 0.00;
	private double riskRatio = 0.00;
	private double beta = 0.00;
	private double fScore = 0.00;
	private double cautionLevel = 0.00;

	private ControlPanel chartOverlay = null;
	private ControlPanel detailView = null;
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
	private ChartView riskCondSelector = null;
	private ControlPanel confirmPanel = null;
	private ControlPanel autoTradeView = null;
	private ControlPanel riskPanel = null;
	private VolumeProfileView holdingChartTab = null;
	private VolumeProfileView futuresSection = null;
	private ChartView equityPanel = null;
	private ChartView depositInfo = null;
	private TableView portfolioRows = null;
	private TableView positionTable = null;

	private ControlPanel costPanel = null;

	private boolean settleMode = false;
	private boolean pendingResult = false;

	String profitLossLabel = "Profit/Loss";
	String riskLabel = "Risk Management";

	private DataSet infoChart = null;
	Rect clipBounds = null;
	Bitmap pressButtonImage = null;
	Bitmap costIcon = null;

	private final GridRowListener gridListener = grid -> onGridEvent(grid);

	private final ClickListener recordListener = new ClickListener() {
		@Override
		public void onRecordClick(String id, int index, Object value) {
			try {
				if (AppSession.isEntryAccount) {
					int switchVal = -1;
					// subSelect is mapped to a case number here. Any sub-tab not listed, such as
					// "Credit Balance" or "Holding Chart", falls to -1 and the click is ignored.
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
							// A negative index means a header click on the Profit/Loss grid, and
							// it switches the column group. Every other case treats the index as a
							// valid row, so a header click on those grids relies on the catch
							// below.
							if (index < 0) {	// Header clicked — switch column group
								switchColumns(id);
							} else {	// Data row clicked
								netSettleColumn.selectRow(index);
								invalidateRect(netSettleColumn.getBounds());
								AppSession.selectedSymbol = netSettleColumn.getRow(index).getState("stock").label.trim();
							}
							break;

						case 1: // Total Realized
							columnSet.selectRow(index);
							invalidateRect(columnSet.getBounds());
							AppSession.selectedSymbol = columnSet.getRow(index).getState("stock").label.trim();
							break;

						case 2:	// Confirm Summary
							confirmGrid.selectRow(index);
							invalidateRect(confirmGrid.getBounds());
							// Confirm rows whose stock label contains "*" are still highlighted,
							// but they leave the selected symbol unchanged.
							if (!confirmGrid.getRow(index).getState("stock").label.trim().contains("*"))	// Rows marked with * do not select a symbol
								AppSession.selectedSymbol = confirmGrid.getRow(index).getState("stock").label.trim();
							break;

						case 3: // Risk Management: Handles table click and column visibility toggle
							// Header clicks cycle one hidden column per group. The first group
							// rotates unreal, unreal_pct, realize and back. The second rotates
							// caution, beta, f_score and back. Only the first group also rebuilds
							// the summary through setSummaryRiskTab. Headers not listed here do
							// nothing.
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
								riskGrid.selectRow(index);
								invalidateRect(riskGrid.getBounds());
								AppSession.selectedSymbol = riskGrid.getRow(index).getState("stock").label.trim();
							}
							break;

						default:
							break;
					}
				} else {
					// Non-entry accounts use positionTable, and the symbol is taken from its
					// "series" cell rather than "stock".
					positionTable.selectRow(index);
					invalidateRect(positionTable.getBounds());
					AppSession.selectedSymbol = positionTable.getRow(index).getState("series").label.trim();
				}
			} catch (Exception e) {
				AppSession.logError("onRecordClick", e);
			}
		}
	};

	private final SelectionListener buttonListener = new SelectionListener() {
		@Override
		public void onSelected(ControlPanel.Control control) {
			try {
				if (control.visible) {
					if (AppSession.isEntryAccount) {
						// While the risk edit panel is enabled, only its four controls respond.
						// Every other control falls through to the final redraw alone.
						if (!riskPanel.enabled || control.name.equals("cbRiskCond") || control.name.equals("cbRiskCondVal") ||
							control.name.equals("btnRiskIndiOk") || control.name.equals("btnRiskIndiCancel")) {
							switch (control.name) {
								case "main_select":
									mainView.showPopupDialog(control.name, mainTabs, control.text);
									return;

								case "sub_select":
									// The sub-tab list is rebuilt on every open, so it reflects
									// the current main tab and account state. "Credit Balance"
									// appears only for credit-balance accounts.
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
									mainView.showPopupDialog(control.name, levelNames, control.text);
									return;

								case "tbStartedEquity":
									mainView.showSingleLineInputAsync(control.name, "Input Start Equity", control.text.replace(",", ""));
									return;

								case "btnRiskSave":
									// autoTradeEnabled is set before the task starts, so the task
									// sees the flag. Save sets it true and AutoTrade sets it
									// false.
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
									if (riskGrid.selectedRow > -1) {
										GridRow row = riskGrid.getRow(riskGrid.selectedRow);
										if (AppSession.isEntryAccount) {
											// The condition popup opens only when a row is
											// selected and its stock state name is "" or "S". Both
											// get PCHG and SMA. An empty name adds LLV, while "S"
											// adds HHV. In every other case the code breaks out
											// and simply redraws.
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
									List<String> items = setValueItems(riskPanel.getControl("cbRiskCond").text);
									// An empty list of values for the chosen condition opens no
									// popup.
									if (items.size() > 0) {
										mainView.showPopupDialog(control.name, items, control.text);
										return;
									}
									break;

								case "btnRiskIndiOk":
									saveRiskEdit();
									return;

								case "btnRiskAutoTrade":
									autoTradeEnabled = false;
									new BackgroundTask().execute(autoTradeTask);
									buildAutoTradeOrders();
									return;
							}
						}
					} else {
						// Settlement and cost act as a two-way toggle. The chosen one gets the
						// pressed image and the other gets costIcon. settleMode must be set before
						// colorPositionRows and swapPortColumns read it.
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

						colorPositionRows();
						swapPortColumns();
					}
				}

				// Every path that does not return early ends in a full redraw.
				invalidateView();
			} catch (Exception e) {
				AppSession.logError("OnButtonClick", e);
			}
		}
	};

	private final BcMessageCallback bcMessageHandler = new BcMessageCallback();

	private DataSet mainChart = null;
	private DataSet customerResponse = null;
	private int pageIndex = 0;
	private String accountNo = "";
	private DataSet equityChart = null;
	private DataSet levelChart = null;
	private DataSet holdingResult = null;
	private DataSet creditData = null;
	private DataSet confirmData = null;
	private DataSet financialGradeResult = null;
	private DataSet betaResult = null;
	private DataSet configData = null;
	private final RefreshCallback refreshCallback = new RefreshCallback();
	private int confirmCount = 0;

	double initialEquity = 0.00;
	double buyAmount = 0.00;
	String level = "";
	String conditionKeyB = "";
	double buyValue = 0.00;
	double sellValue = 0.00;
	double betaWeightedRisk = 0.00;
	double avgVolatility = 0.00;
	double betaLimit = 0.00;
	double expectedProfitPct = 0.00;
	double expectedWinPct = 0.00;
	double expectedPlRatio = 0.00;
	double levelFactorD = 0.00;
	double levelFactorE = 0.00;
	List<String> autoTradeOrders = null;
	String titleText = "";
	String conditionName = "";
	String footerText = "";
	int accountType = 0;
	boolean autoTradeEnabled = false;
	double balance = 0.00;
	private final ConditionCallback conditionListener = new ConditionCallback();
	private final SaveCallback autoTradeTask = new SaveCallback();
	private BackgroundTask pendingTask = null;
	private final AutoTradeTask autoTradeListener = new AutoTradeTask();

	private MainViewEx mainView;
	private final float density;
	private final float height;
	private final float fontScale;
	List<String> mainTabs, subTabs = null;
	private String mainSelect;
	private String subSelect;
	String lastMainTab;
	List<String> levelNames = null;

	public CustomerDataView(MainViewEx mainView, float layoutX,
							float density, float screenHeight, float fontScale) {
		this.mainView = mainView;
		this.density = density;
		this.height = screenHeight;
		this.fontScale = fontScale;

		mainTabs = new ArrayList<>();
		mainTabs.add("Portfolio");
		if (AppSession.isAccountSwitchPending)
			mainTabs.add("Portfolio Management");

		subTabs = new ArrayList<>();

		// Load saved tab selections
		mainSelect = AppSession.prefs.getString("tab_main_select", "Portfolio");
		subSelect = AppSession.prefs.getString("tab_sub_select", "Profit/Loss");

		// Validate saved mainSelect — if it references a disabled tab, fall back
		if (!AppSession.isAccountSwitchPending) {
			if (mainSelect.equals("Portfolio Management")) {
				mainSelect = "Portfolio";
				subSelect = "Profit/Loss";
			}
		}
		lastMainTab = mainSelect;

		levelNames = new ArrayList<>();
		levelNames.add("Beginner");
		levelNames.add("Amateur");
		levelNames.add("Survivor");
		levelNames.add("Professional 1");
		levelNames.add("Professional 2");
		levelNames.add("Professional 3");

		// initView runs last, after the tabs, the saved selections and levelNames have all been
		// set.
		initView();
	}

	/**
	 * fillRow writes into the confirmGrid row at index confirmCount and then advances that
	 * counter. Callers must reset confirmCount before a fresh fill, otherwise rows continue on
	 * from the last index. All eight cells get the same color.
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
			// The counter only advances once every cell has been written. If a row lookup throws,
			// the slot is not consumed and the next call retries the same index.
			confirmCount++;
		} catch (Exception e) {
			AppSession.logError("UpdateR9toGrid", e);
		}
	}

	private void updateConfirmByStock() {
		try {
			// The record name depends on the sub-tab. Only the "Confirm Summary" sub-tab reads
			// view_customer_confirm and is the only one that reports, so for every other sub-tab
			// the lists are built and then just cleared.
			String recordName = "view_confirm_bystock";
			if (subSelect.equals("Confirm Summary"))
				recordName = "view_customer_confirm";

			// The method does nothing when there is no data, the record is absent, or the record
			// is empty. Any exception is logged and swallowed, so a bad numeric field stops the
			// whole pass without an error reaching the caller.
			if (confirmData != null && confirmData.containsRecord(recordName)) {
				if (confirmData.getRecord(recordName).getItems().size() > 0) {
					// Each rows side code goes into its own list: b, s, c or h. The match ignores
					// case, so "B" and "b" land together. A row with any other side code is
					// dropped silently and never reaches the summary.
					ArrayList<ConfirmRow> bData = new ArrayList<>();
					ArrayList<ConfirmRow> sData = new ArrayList<>();
					ArrayList<ConfirmRow> cData = new ArrayList<>();
					ArrayList<ConfirmRow> hData = new ArrayList<>();
					ConfirmRow cRow;
					for (ValueIndex tableCol : confirmData.getRecord(recordName).getItems()) {
						cRow = new ConfirmRow();
						cRow.side = tableCol.lookup("side").toString();
						// In this mode the trustee is encoded in the stock code as ":" or "+"
						if (AppSession.useStockMarkers) {
							// When useStockMarkers is on, the trustee is read from a marker in the
							// stock code and the marker is stripped. A ":" sets trustee "2" and a
							// "+" sets trustee "1". The ":" check runs first, so a code holding
							// both characters ends up as "2" with only the ":" removed.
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
							// The trustee id "0" is shown as blank, which matches the marker path
							// when a code carries no marker.
							if (cRow.trustee.equals("0")) {
								cRow.trustee = "";
							}
						}
						cRow.volume = ValueFormatter.toLong(tableCol.lookup("volume").toString());
						cRow.price = ValueFormatter.toDouble(tableCol.lookup("price").toString());
						cRow.amount = ValueFormatter.toDouble(tableCol.lookup("amount").toString());
						cRow.commVat = ValueFormatter.toDouble(tableCol.lookup("Comm_Vat").toString());
						if (tableCol.lookup("side").toString().toLowerCase().equals("b")) {
							// Buy and c rows add commission/VAT to the amount, while sell and h
							// rows subtract it. For example, an amount of 10,000.00 with 70.00
							// comm/VAT nets to 10,070.00 on a buy and 9,930.00 on a sell.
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

}
