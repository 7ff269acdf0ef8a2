package sti.i2trade.android.viewEx;

import android.graphics.Color;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;
import app.trade.command.StatusConverter;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import java.util.Iterator;

/**
 * Fills the equity-risk, report 3 and report 4 grids of one customer's portfolio from server
 * record sets. Each update method catches every exception and logs it under its own tag, so one
 * bad row stops the rest of that grid from filling and leaves earlier rows as already written.
 */
public class CustomerDataView implements ChartListener {

	double initialEquity;
	double betaWeightedRisk;
	private double totalCost = 0.0;
	private double cashBalance = 0.0;
	private double totalUnreal = 0.0;
	private double totalRecal = 0.0;
	private double totalNetSettle = 0.0;
	private double summaryTotal = 0.0;
	private double runningTotal = 0.0;
	private double periodTotal = 0.0;
	private double grandTotal = 0.0;

	private ControlPanel chartOverlay = null;
	private ControlPanel detailView = null;
	private ChartView accountTable = null;
	private TableView columnSet = null;
	private TableView netSettleColumn = null;
	private TableView equityRiskGrid = null;

	private ChartView depositInfo = null;
	private TableView portfolioRows = null;
	private DataSet customerResponse = null;
	private DataSet levelChart = null;
	private DataSet configData = null;

	String level = "";
	String conditionKeyB = "";

	double avgVolatility = 0.0;
	double betaLimit = 0.0;
	double expectedPlRatio = 0.0;
	double levelFactorD = 0.0;
	double balance = 0.0;

	private BackgroundTask pendingTask = null;

	/**
	 * Sizes the risk grid from data's "view_projected_pl" record but iterates configData's record
	 * of the same name. Grid rows are fetched by position, so if configData holds more rows than
	 * data, getRow gets an index past the size set here.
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

			// Must run before the loop, which addresses rows by position starting at zero.
			equityRiskGrid.setRowCount(data.getRecord("view_projected_pl").getRows().size());

			// Refreshes level, conditionKeyB and levelFactorD, which the stop-price step reads for
			// every row.
			applyLevel();
			// avgVolatility keeps its previous value when SMA_TAB is absent or empty, so a stale
			// figure can reach classifySpread.
			if (data.containsRecord("SMA_TAB") && data.getRecord("SMA_TAB").getRows().size() > 0) {
				avgVolatility = ValueFormatter.toDouble(data.getRecord("SMA_TAB")
						.rowAt(0).lookup("sma20").toString());
			}
			betaLimit = AppSession.settingsStore.getEntry(".SET").value;

			String conF = "", conV = "";
			// balance and betaWeightedRisk are cleared on every call because both are accumulated
			// across rows below.
			balance = 0.0;
			betaWeightedRisk = 0.0;

			// cost totals used as weights: all non-"B" positions, and positions that have an f-score
			double totalCostAll = 0.0;
			// A single pre-pass gives both denominators, so each row's weight is its share of the
			// whole set. Example: costs 300 and 700 with scores 8 and 4 give weights 30 and 70, so
			// balance = 30*8/100 + 70*4/100 = 5.2.
			double totalCostFScore = 0.0;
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
				gridRow = equityRiskGrid.getRow(index);

				onHand = ValueFormatter.toDouble(row.lookup("onhand").toString());
				average = ValueFormatter.toDouble(row.lookup("average").toString());
				la = ValueFormatter.toDouble(row.lookup("last_price").toString());
				cost = ValueFormatter.toDouble(row.lookup("Cost").toString());
				unrealPl = ValueFormatter.toDouble(row.lookup("Unrl_pl").toString());
				unrealPlPct = ValueFormatter
						.toDouble(row.lookup("Unrl_pl_pct").toString());
				recalPl = ValueFormatter.toDouble(row.lookup("realize_pl").toString());

				if (!row.lookup("position_type").toString().equals("B")) {
					gridRow.getState("avg").text = ValueFormatter
							.formatDecimal(average, 2);
					gridRow.getState("last").text = ValueFormatter.formatNumber(la);
					gridRow.getState("unreal").text = ValueFormatter.formatWithDefault(
							unrealPl, 0, "0");
					gridRow.getState("unreal_pct").text = ValueFormatter
							.formatWithDefault(unrealPlPct, 2, "0");
					gridRow.getState("realize").text = ValueFormatter.formatAmount(recalPl,
							true);

					// "N/A" is greyed out. An empty score is left as it is and adds nothing to
					// balance.
					if (row.lookup("f_score").toString().equals("N/A")) {
						gridRow.getState("f_score").text = "N/A";
						gridRow.getState("f_score").color = Color.LTGRAY;
					} else if (!row.lookup("f_score").toString().equals("")) {

						int scoring = ValueFormatter.toInt(row.lookup("f_score").toString());
						double weight = 0.0;

						// A zero total would divide by zero, so the weight falls back to 0.
						if (totalCostFScore > 0)
							weight = (cost / totalCostFScore) * 100;
						else
							weight = 0;

						balance += (double) (weight * (double) scoring) / 100;
						gridRow.getState("f_score").text = AppSession.getGradeFromScore(scoring);

						// Score bands are 6 and above green, 4 to 5 yellow, and everything else
						// red, including negatives.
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

						// Plain mean of the available betas. Example: 1.2, 0.9 and N/A give count
						// 2 and beta 1.05, if "N/A" parses as 0.
						double beta = ((beta6 + beta30 + beta90) / (double) count);

						// Weight is cost share (%) times beta divided by 100. Example: a 40% share
						// with beta 1.05 adds 0.42 to betaWeightedRisk.
						if (weight > 0)
							weight = (double) (weight * beta) / 100;
						else
							weight = 0.0;

						String betaAdj = AppSession
								.classifySpread(betaLimit, avgVolatility, beta);

						gridRow.getState("beta").text = betaAdj;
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

					if (unrealPl != 0) {
						double impact = 0.0;
						if (initialEquity > 0) {
							// Impact is the unrealized P/L as a percentage of initialEquity. It is
							// 0 when initialEquity is not positive.
							impact = (double) (unrealPl / (double) initialEquity) * 100;
						} else {
							impact = 0.0;
						}
						boolean isMore = (impact > 0) ? true : false;
						// The default passed depends on the sign, so the default shown keeps the
						// direction of the impact.
						gridRow.getState("impact_pct").text = ValueFormatter
								.formatWithDefault(impact, 2, isMore ? "0.01" : "-0.01");

					}
				}

				gridRow.getState("stock").text = row.lookup("stock").toString().trim();
				gridRow.getState("stock").tag = TradeHelper.toLetterCode(row
						.lookup("position_type").toString().trim());

				gridRow.getState("onhand").text = ValueFormatter.formatAmount(onHand, true);

				int ttf = ValueFormatter.toInt(row.lookup("trustee_id").toString()
						.trim());

				if (ttf > 0) {
					gridRow.getState("ttf").text = Integer.toString(ttf);
				}

				// Stop price and condition are set only for held positions that have a positive
				// average cost.
				if ((onHand > 0) && (average > 0)) {
					double pPrice = ValueFormatter.toDouble(row.lookup("stop_price")
							.toString());

					QuoteBook.Quote q = AppSession.stockStore.getQuote(row
							.lookup("stock")
							.toString());

					// A negative quoteId means the quote is missing, so dashes are shown in place
					// of a stop price.
					if (q.quoteId > -1) {
						// without a stop price for the current level, derive it from the average by the level's percent change
						if ((pPrice == 0)
								|| !level.equals(conditionKeyB)) {
							// Long positions get a stop below average and "S" positions one above.
							// Example: average 50 and levelFactorD 10 give 45 for long and 55 for
							// short.
							if (!row.lookup("position_type").toString().equals("S"))
								pPrice = average - (levelFactorD * average) / 100;
							else
								pPrice = average + (levelFactorD * average) / 100;

							conF = StatusConverter.codeToLabel("PCHG");
							conV = ValueFormatter.formatNumber(levelFactorD);

							gridRow.getState("condition").text = conF;
							gridRow.getState("condition").tag = conV;
						} else {
							conF = StatusConverter.codeToLabel(row
									.lookup("cond_type").toString());
							conV = row.lookup("cond_value").toString();

							gridRow.getState("condition").text = conF;

							gridRow.getState("condition").tag = conV;
						}
						// Rounded to the symbol's tick before formatting, so the stop price shown
						// is a valid price.
						gridRow.getState("stop_price").text = ValueFormatter.formatNumber(AppSession.roundPriceToTick(q.symbol, pPrice));
						// Called in both branches, so profit/loss is computed whatever the quote
						// state.
						calcProfitLoss(gridRow);
					} else {
						gridRow.getState("stop_price").text = " - ";
						gridRow.getState("condition").text = " - ";
						calcProfitLoss(gridRow);
					}

				}

				// Row colour follows the sign of unrealized P/L, with yellow when it is exactly
				// zero.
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

				// The realized column uses its own sign colours, which are independent of the
				// unrealized colour.
				int colorx = Color.YELLOW;
				if (recalPl > 0) {
					colorx = Color.GREEN;
				} else if (recalPl < 0) {
					colorx = Color.RED;
				}

				gridRow.getState("realize").color = colorx;
				index++;
			}

			// Runs only after every row has added to balance and betaWeightedRisk.
			setSummaryRiskTab();

		} catch (Exception e) {
			AppSession.logError("UpdateToEquityRiskReport", e);
		}
	}

	/**
	 * Fills the portfolio summary from margin-info rows by PortType: 1 goes to the "previous"
	 * column, 2 to "currentport" and 3 to "currentexpect". Any other PortType is ignored.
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

					// Flag "C" shows as Call, "F" as Force, and any other value as Normal.
					CallForce = row.lookup("CallForceFlag").toString()
							.equals("C") ? "Call" : (row
							.lookup("CallForceFlag").toString()
							.equals("F") ? "Force" : "Normal");

					if (row.lookup("PortType").toString().trim()
							.equals("1")) {
						portfolioRows.getRow(0).getState("previous").text = ValueFormatter
								.formatNumber(EquityBal);
						portfolioRows.getRow(0).getState("previous").color = TradeHelper
								.compareTrend(EquityBal, 0);

						portfolioRows.getRow(1).getState("previous").text = ValueFormatter
								.formatSignedWithSuffix(EE, false, "");
						portfolioRows.getRow(1).getState("previous").color = TradeHelper
								.compareTrend(EE, 0);

						portfolioRows.getRow(2).getState("previous").text = ValueFormatter
								.formatSignedWithSuffix(PrevFloatPL, false, "");
						portfolioRows.getRow(2).getState("previous").color = TradeHelper
								.compareTrend(PrevFloatPL, 0);

						portfolioRows.getRow(3).getState("previous").text = ValueFormatter
								.formatSignedWithSuffix(MarginBal, false, "");
						portfolioRows.getRow(3).getState("previous").color = TradeHelper
								.compareTrend(MarginBal, 0);

						portfolioRows.getRow(4).getState("previous").text = CallForce
								+ "/"
								+ ValueFormatter.formatSignedWithSuffix(
								CallForceAmount, false, "");
						portfolioRows.getRow(4).getState("previous").color = TradeHelper
								.compareTrend(CallForceAmount, 0);

					} else if (row.lookup("PortType").toString().trim()
							.equals("3")) {
						portfolioRows.getRow(0).getState("currentexpect").text = ValueFormatter
								.formatNumber(EquityBal);
						portfolioRows.getRow(0).getState("currentexpect").color = TradeHelper
								.compareTrend(EquityBal, 0);

						portfolioRows.getRow(1).getState("currentexpect").text = ValueFormatter
								.formatSignedWithSuffix(EE, false, "");
						portfolioRows.getRow(1).getState("currentexpect").color = TradeHelper
								.compareTrend(EE, 0);

						// The expected column always shows zero floating P/L. The row's figure is
						// not used here.
						portfolioRows.getRow(2).getState("currentexpect").text = ValueFormatter
								.formatSignedWithSuffix(0, false, "");
						portfolioRows.getRow(2).getState("currentexpect").color = TradeHelper
								.compareTrend(0, 0);

						portfolioRows.getRow(3).getState("currentexpect").text = ValueFormatter
								.formatSignedWithSuffix(MarginBal, false, "");
						portfolioRows.getRow(3).getState("currentexpect").color = TradeHelper
								.compareTrend(MarginBal, 0);

						portfolioRows.getRow(4).getState("currentexpect").text = CallForce
								+ "/"
								+ ValueFormatter.formatSignedWithSuffix(
								CallForceAmount, false, "");
						portfolioRows.getRow(4).getState("currentexpect").color = TradeHelper
								.compareTrend(CallForceAmount, 0);

						depositInfo.getItem("depositwithdraw").text = ValueFormatter
								.formatNumberText(row
										.lookup("DepositWithdraw")
										.toString());

					} else if (row.lookup("PortType").toString().trim()
							.equals("2")) {

						portfolioRows.getRow(0).getState("currentport").text = ValueFormatter
								.formatNumber(EquityBal);
						portfolioRows.getRow(0).getState("currentport").color = TradeHelper
								.compareTrend(EquityBal, 0);

						portfolioRows.getRow(1).getState("currentport").text = ValueFormatter
								.formatSignedWithSuffix(EE, false, "");
						portfolioRows.getRow(1).getState("currentport").color = TradeHelper
								.compareTrend(EE, 0);

						portfolioRows.getRow(2).getState("currentport").text = ValueFormatter
								.formatSignedWithSuffix(UnrealPLFuture, false,
										"");
						portfolioRows.getRow(2).getState("currentport").color = TradeHelper
								.compareTrend(UnrealPLFuture, 0);

						portfolioRows.getRow(3).getState("currentport").text = ValueFormatter
								.formatSignedWithSuffix(MarginBal, false, "");
						portfolioRows.getRow(3).getState("currentport").color = TradeHelper
								.compareTrend(MarginBal, 0);

						portfolioRows.getRow(4).getState("currentport").text = CallForce
								+ "/"
								+ ValueFormatter.formatSignedWithSuffix(
								CallForceAmount, false, "");
						portfolioRows.getRow(4).getState("currentport").color = TradeHelper
								.compareTrend(CallForceAmount, 0);
					}

				}

				// Repaints once after all rows are written, and only when margin info was present.
				invalidateRect(portfolioRows.getBounds());
			}
		} catch (final Exception e) {
			AppSession
					.logError("UpdateToMiddleControl_TFEX", e);
		}
	}

	// report 3
	private void updateReport3() {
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

			balance = 0.0;

			// cost of the non-"B" positions that have an f-score
			double totalCostAll = 0;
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

				if (!row.lookup("position_type").toString().equals("B")) {
					totalUnreal += unrealPl;
					totalRecal += recal_pl;
					cashBalance += value_gain;
					totalCost += cost;

					gridRow.getState("avg").text = ValueFormatter
							.formatDecimal(average, 2);

					gridRow.getState("last").text = ValueFormatter
							.formatNumber(la);

					gridRow.getState("unrealpct").text = ValueFormatter
							.formatNumber(unreal_pct);

					gridRow.getState("pl").text = ValueFormatter.formatDecimal(unrealPl, 2);
					gridRow.getState("cost").text = ValueFormatter.formatAmount(
							cost, true);
					gridRow.getState("currvalue").text = ValueFormatter
							.formatAmount(value_gain, true);
					gridRow.getState("real").text = ValueFormatter
							.formatDecimal(recal_pl, 2);

				}

				// "N/A" rows add nothing to balance.
				if (row.lookup("f_score").toString().equals("N/A")) {
					if (row.lookup("f_score").toString().equals("N/A")) {
						gridRow.getState("f_score").text = "N/A";

						gridRow.getState("f_score").color = Color.LTGRAY;
					}
				} else {

					int score = ValueFormatter.toInt(row.lookup("f_score").toString());
					// cost here is this row's cost, including for "B" rows, which are left out of
					// totalCostAll. When the total is 0, the double division yields infinity or
					// NaN rather than throwing.
					double us = (cost / totalCostAll) * 100;

					balance += (double) (us * (double) score) / 100;
					String fScore = AppSession.getGradeFromScore(score);

					if (score >= 6)
						gridRow.getState("f_score").color = Color.GREEN;
					else if ((score >= 4) && (score <= 5))
						gridRow.getState("f_score").color = Color.YELLOW;
					else
						gridRow.getState("f_score").color = Color.RED;
					gridRow.getState("f_score").text = fScore;
				}

				// Net settlement is available only when not in local mode, and that is the only
				// case in which it is added to the total.
				if (!AppSession.isLocalMode) {
					double netSettlement = ValueFormatter.toDouble(row.lookup(
							"nmrNetSettlementVal").toString());
					gridRow.getState("netsettle").text = ValueFormatter
							.formatDecimal(netSettlement, 2);
					gridRow.getState("netsettle").color = Color.rgb(190, 94, 28);
					totalNetSettle += netSettlement;
				}

				int colorw = AppSession.ColorPalette.yellowColor;
				if (unrealPl > 0) {
					colorw = AppSession.ColorPalette.brightGreenColor;
				} else if (unrealPl < 0) {
					colorw = AppSession.ColorPalette.brightRedColor;
				}

				int ttf = ValueFormatter.toInt(row.lookup("trustee_id").toString()
						.trim());
				gridRow.getState("stock").text = row.lookup("stock").toString()
						.trim() + "   ";
				gridRow.getState("stock").setSubLabel(TradeHelper.toLetterCode(row
						.lookup("position_type").toString().trim()));
				gridRow.getState("type").text = TradeHelper.toLetterCode(row
						.lookup("position_type").toString().trim());
				if (ttf > 0) {
					gridRow.getState("ttf").text = Integer.toString(ttf);
				}
				gridRow.getState("onhand").text = ValueFormatter.formatAmount(
						onHand, true);
				gridRow.getState("sellable").text = ValueFormatter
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
	 * Fills one row of the net-settlement grid at the given position. Local mode uses the server's
	 * realize_pl as the net.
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
			if (AppSession.isLocalMode) {
				net = ValueFormatter.toDouble(row.lookup("realize_pl").toString());
			} else {
				double costcomvat = ValueFormatter.toDouble(row.lookup("costCommVat").toString());
				double sellcomvat = ValueFormatter.toDouble(row.lookup("sellComVat").toString());

				// brokers 2 and 88 show the net without commission and VAT
				int brokerId = AppSession.brokerId;
				// Outside those brokers, commission and VAT on both sides are subtracted. Example:
				// sell 10,000, cost 9,000 and fees 50 + 45 give a net of 905.
				if ((brokerId != 2) && (brokerId != 88)) {
					// For "S" positions the sign is reversed, giving cost minus sell amount.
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
			gridRow.getState("stock").text = row.lookup("stock").toString()
					.trim() + "  ";
			gridRow.getState("stock").setSubLabel(TradeHelper.toLetterCode(row
					.lookup("position_type").toString().trim()));

			int ttf = ValueFormatter.toInt(row.lookup("trustee_id").toString()
					.trim());

			if (ttf > 0) {
				gridRow.getState("ttf").text = Integer.toString(ttf);
			}

			// "B" rows show only stock and trustee, but still take the net colour.
			if (!(row.lookup("position_type").toString().equals("B"))) {
				gridRow.getState("start").text = ValueFormatter.formatAmount(
						start_share, true);
				gridRow.getState("bhtoday").text = ValueFormatter.formatAmount(
						buy_volume, true);
				gridRow.getState("sctoday").text = ValueFormatter.formatAmount(
						sell_volume, true);
				gridRow.getState("scavg").text = ValueFormatter.formatDecimal(sell_avg, 4);
				gridRow.getState("costavg").text = ValueFormatter.formatDecimal(cost_avg,4);
				gridRow.getState("scamount").text = ValueFormatter.formatNumber(sell_total_amt);
				gridRow.getState("cosramount").text = ValueFormatter.formatNumber(cost_total_amt);
				gridRow.getState("real").text = ValueFormatter.formatNumber(net);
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
}
