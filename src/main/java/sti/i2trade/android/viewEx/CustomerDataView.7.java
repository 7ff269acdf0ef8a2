package sti.i2trade.android.viewEx;

import android.graphics.Color;
import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import java.util.Iterator;

// Loads customer account, credit and position data into the grids and keeps the TFEX position figures up to date.
public class CustomerDataView implements ChartListener {

	private double cashBalance2 = 0;
	private double equityValue = 0;
	private double marginValue = 0;
	private double exposure = 0;
	private double riskRatio = 0;
	private double cautionLevel = 0;
	private ControlPanel chartOverlay = null;
	private ChartView accountTable = null;
	private ChartView cashBalanceTable = null;
	private ChartView balanceGrid = null;
	private TableView cashBalanceTableView = null;
	private ChartView depositInfo = null;
	private TableView positionTable = null;
	private DataSet customerResponse = null;
	private int pageIndex = 0;
	private String accountNo = "";
	private DataSet equityChart = null;
	private final SaveCallback autoTradeTask = new SaveCallback();
	private BackgroundTask pendingTask = null;
	private MainViewEx mainView;

	// ITDS table maintenance
	private void updateCustomerDataToGrid() {
		// Every failure is logged under one tag and swallowed, so a missing field stops the rest
		// of the grid update partway through.
		try {

			// Both tables are cleared first so that values from an earlier customer do not remain
			// when the new response lacks a record. The fixed row captions are then written back,
			// because clearAllText also wipes them.
			cashBalanceTable.resetText();

			cashBalanceTableView.clearAllText();

			// Rows 0 to 11 are set in a fixed order: column "2" holds each line's caption, and
			// column "1" holds the group headings on rows 5, 8 and 10. The value-filling code
			// below writes its figures into those same rows by index, so the order here must not
			// change.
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

			// The two modes read different field names from "ITDS_Get_Cust_Info". Nothing is
			// written when the record is missing or empty, which leaves the tables showing only
			// the captions.
			if (AppSession.alternateMode) {
				if (equityChart != null && equityChart.containsRecord("ITDS_Get_Cust_Info") && equityChart.getRecord("ITDS_Get_Cust_Info").getRows().size() > 0) {
					ValueIndex valueIndex1 = equityChart.getRecord("ITDS_Get_Cust_Info").get(0);

					String accountType = valueIndex1.lookup("ACCTYPE").toString().trim();

					accountTable.getItem("account").label = AppSession.accountNumber + " : " + valueIndex1.lookup("custname").toString().trim();
					accountTable.getItem("acctype").label = AppSession.formatAccountType(accountType, false, "");
					accountTable.getItem("trader").label = valueIndex1.lookup("traderid").toString() + " " + valueIndex1.lookup("tradername").toString().trim();
					accountNo = valueIndex1.lookup("custtype").toString();
					accountTable.getItem("custtype").label = accountNo;
					accountTable.getItem("credittype").label = TradeHelper.getAccountTypeName(valueIndex1.lookup("credittype").toString());

					// cashBalance2 is replaced on every update and is shown rounded to whole
					// units, with "0" used as the default.
					cashBalance2 = ValueFormatter.toDouble(valueIndex1.lookup("PortEquity").toString());

					accountTable.getItem("equity").label = ValueFormatter.formatNumber(cashBalance2, 0, "0");

					// Non-credit accounts show the buy credit directly and blank "@highlimit".
					// Credit accounts take their limits from the "ITDS_Get_Cust_CrdtBal" record
					// instead, and if that record is empty the limit items keep the text they had
					// before.
					if (AppSession.isCreditAccountType(accountType) == false) {

						double buyLimit = ValueFormatter.toDouble(valueIndex1.lookup("buycredit").toString());

						accountTable.getItem("buylimit").label = ValueFormatter.formatNumber(buyLimit, 0, "0");
						accountTable.getItem("@highlimit").label = "";

					} else {

						if (equityChart.containsRecord("ITDS_Get_Cust_CrdtBal") && equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRows().size() > 0) {
							ValueIndex valueIndex2 = equityChart.getRecord("ITDS_Get_Cust_CrdtBal").get(0);

							double buyLimit = ValueFormatter.toDouble(equityChart.getRecord("ITDS_Get_Cust_CrdtBal").get(0).lookup("EE").toString());
							double highLimit = ValueFormatter.toDouble(equityChart.getRecord("ITDS_Get_Cust_CrdtBal").get(0).lookup("PP").toString());

							accountTable.getItem("buylimit").label = ValueFormatter.formatNumber(buyLimit, 0, "0");
							accountTable.getItem("highlimit").label = ValueFormatter.formatNumber(highLimit, 0, "0");

							balanceGrid.getItem("accee").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE").toString()));
							balanceGrid.getItem("bcd50").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE_50").toString()));
							balanceGrid.getItem("bcd60").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE_60").toString()));
							balanceGrid.getItem("bcd70").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE_70").toString()));
							balanceGrid.getItem("asset").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("ASSET").toString()));
							balanceGrid.getItem("asset").name = TradeHelper.compareTrend(ValueFormatter.toDouble(valueIndex2.lookup("ASSET").toString()), 0);
							balanceGrid.getItem("mr").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("MR").toString()));
							balanceGrid.getItem("callforce").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("call_force").toString()));
							// "shortageforce" is filled from the same "call_force" field as
							// "callforce", so the two items always show the same number.
							balanceGrid.getItem("shortageforce").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("call_force").toString()));
							balanceGrid.getItem("liabilities").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Liability").toString()));
							balanceGrid.getItem("liabilities").name = TradeHelper.compareTrend(ValueFormatter.toDouble(valueIndex2.lookup("Liability").toString()), 0);
							balanceGrid.getItem("equity").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Equity").toString()));
							balanceGrid.getItem("equity").name = TradeHelper.compareTrend(ValueFormatter.toDouble(valueIndex2.lookup("Equity").toString()), 0);
							balanceGrid.getItem("buymr").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("BuyMR").toString()));
							balanceGrid.getItem("sellmr").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("SellMR").toString()));
							balanceGrid.getItem("cashbal").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Cash_balance").toString()));
							balanceGrid.getItem("ee").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("EE").toString()));
							balanceGrid.getItem("pp").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("PP").toString()));
							balanceGrid.getItem("calllmv").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("brk_call_lmv").toString()));
							balanceGrid.getItem("lmv").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("LMV").toString()));
							balanceGrid.getItem("colletteral").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Collat").toString()));
							balanceGrid.getItem("callmargin").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("call_margin").toString()));
							balanceGrid.getItem("callsmv").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("brk_call_smv").toString()));
							balanceGrid.getItem("smv").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("SMV").toString()));
							balanceGrid.getItem("debt").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Debt").toString()));
							balanceGrid.getItem("forcelmv").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("brk_sell_lmv").toString()));
							balanceGrid.getItem("bmv").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("BMV").toString()));
							balanceGrid.getItem("action").label = valueIndex2.lookup("action").toString();
							balanceGrid.getItem("forcesmv").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("brk_sell_smv").toString()));
							balanceGrid.getItem("withdrawal").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex2.lookup("Withdrawal").toString()));
							balanceGrid.getItem("withdrawal").name = TradeHelper.compareTrend(ValueFormatter.toDouble(valueIndex2.lookup("Withdrawal").toString()), 0);
							// The margin rate comes from the customer-info row (valueIndex1) while
							// every other item here comes from the credit-balance row.
							balanceGrid.getItem("marginrate").label = ValueFormatter.formatNumber(ValueFormatter.toDouble(valueIndex1.lookup("MRGCODE").toString()));
						}
					}
					accountTable.getItem("creditline").label = ValueFormatter.formatAmount(valueIndex1.lookup("creditlimit").toString(), true);
				}
			} else {

				if (equityChart != null && equityChart.containsRecord("ITDS_Get_Cust_Info") && equityChart.getRecord("ITDS_Get_Cust_Info").getRows().size() > 0) {

					ValueIndex valueIndex1 = equityChart.getRecord("ITDS_Get_Cust_Info").get(0);

					// Service type "G" selects page 1; every other value, including blank, selects
					// page 0.
					pageIndex = (valueIndex1.lookup("sServiceTypeFlag").toString().trim().equals("G")) ? 1 : 0;

					String accountType = valueIndex1.lookup("sAccType").toString().trim();

					String accountType3 = valueIndex1.lookup("AccSubType").toString().trim();

					// cCanTurnover may be missing from the row; that case and any value other than
					// "Y" (compared case-insensitively after trimming) both count as false.
					boolean canTurnover = (valueIndex1.lookup("cCanTurnover") != null) ? valueIndex1.lookup("cCanTurnover").toString().trim().toUpperCase().equals("Y") : false;

					accountTable.getItem("account").label = AppSession.accountNumber + " : " + valueIndex1.lookup("sName").toString().trim();
					accountTable.getItem("acctype").label = AppSession.formatAccountType(accountType, canTurnover, accountType3);
					accountTable.getItem("trader").label = valueIndex1.lookup("sTradUserNo").toString().trim() + ": " + valueIndex1.lookup("sTraderName").toString().trim();
					accountTable.getItem("cust_flag").label = valueIndex1.lookup("sCustFlag").toString();
					accountNo = valueIndex1.lookup("sPC").toString();
					accountTable.getItem("custtype").label = accountNo;
					accountTable.getItem("credittype").label = TradeHelper.getAccountTypeName(valueIndex1.lookup("sCrdtType").toString());

					cashBalance2 = ValueFormatter.toDouble(valueIndex1.lookup("PortEquity").toString());

					accountTable.getItem("equity").label = ValueFormatter.formatNumber(cashBalance2, 0, "0");

					if (AppSession.isCreditAccountType(accountType) == false) {

						double buyLimit = ValueFormatter.toDouble(valueIndex1.lookup("nmrBuyLmt").toString());

						accountTable.getItem("buylimit").label = ValueFormatter.formatNumber(buyLimit, 0, "0");
						accountTable.getItem("highlimit").label = ValueFormatter.formatAmount(valueIndex1.lookup("nmrHighLmt").toString(), true);

					} else {

						if (equityChart != null && equityChart.containsRecord("ITDS_Get_Cust_CrdtBal") && equityChart.getRecord("ITDS_Get_Cust_CrdtBal").getRows().size() > 0) {
							ValueIndex valueIndex2 = equityChart.getRecord("ITDS_Get_Cust_CrdtBal").get(0);

							double loanLimit = ValueFormatter.toDouble(valueIndex2.lookup("LoanLimit").toString());
							int marginRate = ValueFormatter.toInt(valueIndex2.lookup("MarginRate").toString());

							// This check is always true, since this branch runs only when
							// alternateMode is false.
							if (AppSession.alternateMode == false) {
								cashBalanceTable.getItem("marginrate").label = ValueFormatter.formatSignedWithSuffix(marginRate, false, "%");
								cashBalanceTable.getItem("loanlimit").label = ValueFormatter.formatSignedWithSuffix(loanLimit, false, "");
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

							// Row 0 column "3" is formatted without the "0.00" default that the
							// other previous-day cells pass, and rows 1 and 2 get no previous
							// value at all. Those cells stay as clearAllText left them.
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

							// For credit accounts the equity shown is CurEquity, replacing the
							// PortEquity value written a few lines earlier. Buy limit becomes the
							// current EE and high limit becomes PP.
							cashBalance2 = ValueFormatter.toDouble(equityChart.getRecord("ITDS_Get_Cust_CrdtBal").get(0).lookup("CurEquity").toString());

							accountTable.getItem("equity").label = ValueFormatter.formatNumber(cashBalance2, 0, "0");

							accountTable.getItem("buylimit").label = ValueFormatter.formatNumber(curEE, 0, "0");
							accountTable.getItem("highlimit").label = ValueFormatter.formatNumber(highLimit, 0, "0");

							// Each cell is coloured by its own sign, compared with 0. Rows 1 and 2
							// have no previous-day value, so they are coloured in column "4" only.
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

					// Credit line reads "nmrOrigBuy" in this mode and "creditlimit" in the
					// alternate mode.
					accountTable.getItem("creditline").label = ValueFormatter.formatAmount(valueIndex1.lookup("nmrOrigBuy").toString(), true);
				}
			}

		} catch (Exception e) {
			AppSession.logError("UpdateCustomerDataToGrid", e);
		}
	}

	/**
	 * Fills the TFEX view from customerResponse: header items from "ViewCustomers", commission and
	 * non-cash collateral from "ITDSD_Get_Cust_Info", then one position row per
	 * "ITDSD_Get_Cust_Posi" record. Any exception stops the update at that point and is logged, so
	 * items already set keep their new values and the rest keep the old ones.
	 */
	private void updateCustomerDataToGridTfex() {
		try {

			if ((customerResponse != null) && customerResponse.containsRecord("ViewCustomers") && (customerResponse.getRecord("ViewCustomers").getRows().size() > 0)) {

				ValueIndex valueIndex = customerResponse.getRecord("ViewCustomers").get(0);

				String accountType = valueIndex.lookup("account_type").toString().trim();

				depositInfo.getItem("name").label = valueIndex.lookup("name").toString().trim();
				depositInfo.getItem("trader").label = valueIndex.lookup("trader_id").toString().trim() + " : " + valueIndex.lookup("trader_name").toString().trim();
				depositInfo.getItem("custtype").label = valueIndex.lookup("customer_type").toString();
				depositInfo.getItem("acctype").label = accountType;
				depositInfo.getItem("prevcashbal").label = ValueFormatter.formatNumber(valueIndex.lookup("CashBalancePrev").toString());
				depositInfo.getItem("buylimit").label = ValueFormatter.formatNumber(valueIndex.lookup("buy_credit_limit").toString());
				depositInfo.getItem("creditline").label = ValueFormatter.formatNumber(valueIndex.lookup("credit_line").toString());

			}

			if ((customerResponse != null) && customerResponse.containsRecord("ITDSD_Get_Cust_Info") && (customerResponse.getRecord("ITDSD_Get_Cust_Info").getRows().size() > 0)) {

				ValueIndex valueIndex1 = customerResponse.getRecord("ITDSD_Get_Cust_Info").get(0);

				depositInfo.getItem("comvat").label = ValueFormatter.formatNumber(valueIndex1.lookup("ActualComm").toString());
				depositInfo.getItem("noncash").label = ValueFormatter.formatWithSuffix(valueIndex1.lookup("NonCashCollateralValue").toString(), "0.00");

			}

			updateMiddleControlTfex();

			// update positions table
			if ((customerResponse != null) && (customerResponse.getItems().size() > 0)) {

				// The row count is taken from "ITDSD_Get_Cust_Posi" while the check above only
				// proves that the response has some item. If that record is absent, getRecord's
				// result decides what happens, and any exception lands in the catch below.
				positionTable.setRowCount(customerResponse.getRecord("ITDSD_Get_Cust_Posi").getRows().size());

				// The running totals go back to zero before the loop, so updateTotals sums only
				// this response. Without the reset, each refresh would add onto the previous
				// figures.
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

					OrderBook.Order contract = AppSession.derivStore.find(series);

					// The "Realize" record is scanned in full for every position, so the work
					// grows as positions times realized rows. A position with no matching series
					// and side keeps a realized amount of 0.
					Iterator iterator2 = customerResponse.getRecord("Realize").getRows().iterator();

					double realBuyPL = 0;
					double realSellPL = 0;

					// realized amounts of the same series and side, scaled by the contract
					while (iterator2.hasNext()) {
						ValueIndex valueIndex3 = (ValueIndex) iterator2.next();

						// Only one value per side survives: when several realized rows share this
						// series and side, the last one seen overwrites the earlier ones instead
						// of being added to them.
						if (series.equals(valueIndex3.lookup("Series").toString().trim())) {

							if (valueIndex3.lookup("Side").toString().equals("L")) {
								if (valueIndex3.lookup("Side").toString().equals(valueIndex2.lookup("Side").toString())) {
									// The realized quantity is multiplied by contract.price, so a
									// realized 3 on a contract priced 200 gives 600. The contract
									// is dereferenced without a null check, so a series that
									// derivStore cannot find throws here and ends the whole update
									// once a matching realized row exists.
									realBuyPL = contract.price * ValueFormatter.toDouble(valueIndex3.lookup("realize").toString());
								}

							} else if (valueIndex3.lookup("Side").toString().equals("S")) {
								if (valueIndex3.lookup("Side").toString().equals(valueIndex2.lookup("Side").toString())) {
									realSellPL = ValueFormatter.toDouble(valueIndex3.lookup("realize").toString()) * contract.price;
								}
							}
						}
					}

					// A position whose side is neither "L" nor "S" gets no reportTfexRow call, yet
					// rowIndex still advances, so its row keeps whatever it showed before.
					if (valueIndex2.lookup("Side").toString().equals("L")) {
						reportTfexRow(rowIndex, valueIndex2, realBuyPL, contract);
					} else if (valueIndex2.lookup("Side").toString().equals("S")) {
						reportTfexRow(rowIndex, valueIndex2, realSellPL, contract);
					}
					rowIndex++;
				}

				// Totals and row colours come after every row is written, because both read the
				// finished table. setLoading(false) runs only on this path, so when the response
				// is null or empty, or an exception is thrown, the loading state is left as it
				// was.
				updateTotals();
				colorPositionRows();
				setLoading(false);
			}

		} catch (Exception e) {
			AppSession.logError("UpdateCustomerDataToGridTFEX", e);
		}
	}

	/**
	 * A reset from the listener is handled the same way as a market switch.
	 */
	@Override
	public void reset() {
		switchMarket();
	}
}
