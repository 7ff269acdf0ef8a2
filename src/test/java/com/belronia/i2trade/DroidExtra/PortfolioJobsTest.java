package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.buyThreeHundredPttForDemo;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.buyTwoS50H27ForTrader;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.enterOrder;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.field;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.logIn;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.openPage;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.orderNumber;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.send;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.auth.AppSession;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.belronia.i2trade.DroidExtra.twofa.MyListMenuDialog;

import sti.i2trade.android.viewEx.BboPanel;
import sti.i2trade.android.viewEx.CustomerDataView;
import sti.i2trade.android.viewEx.OrderEntryView;
import sti.i2trade.android.viewEx.PortfolioView;
import sti.i2trade.android.viewEx.RiskView;
import sti.i2trade.android.viewEx.SendOrderView;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {

    /**
     * Replaced before every test by startServer and shut down after it by stopServer, so deals
     * from one test never show in another.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = OrderJobsTest.startFresh();
    }

    @After
    public void stopServer() {
        OrderJobsTest.stopFresh(server);
    }

    @Test
    public void phonePortfolioShowsThePositionAndItsProfitFromTheDeals() throws Exception {
        // The helper leaves demo holding 300 PTT and returns the order page; the portfolio below
        // shows an average cost of 33.75 for that holding.
        SendOrderView page = buyThreeHundredPttForDemo();
        // Gives PTT a fixed last price of 34.50, which the sale below uses and which the portfolio
        // uses as the mark for unrealised profit.
        server.setLastPrice("PTT", 34.50, 1);
        enterOrder(page, "PTT", "btnSell", "100", "34.50");
        orderNumber(send(page, "stockPanel", "btnSend", "123456"));

        PortfolioView portfolio = openPage("Portfolio", PortfolioView.class);
        TableView held = field(portfolio, "stockReport");
        // Rows come from a background load, so the test polls for the PTT row before reading it;
        // indexOfRow gives -1 until then.
        waitUntil(() -> held.indexOfRow("stock", "PTT") > -1);
        GridRow row = held.getRow(held.indexOfRow("stock", "PTT"));
        // 300 bought minus 100 sold leaves 200 on hand, and the unrealised profit is (34.50 -
        // 33.75) x 200 = 150.
        assertEquals("200", row.getState("onhand").label);
        assertEquals("33.75", row.getState("avg").label);
        assertEquals("34.50", row.getState("last").label);
        assertEquals("150", row.cells.get("pl").text);

        // Switches the page to its realised report through its message handler, as a pick from the
        // sub-selector would, and that report then loads its own grid.
        portfolio.onMessage("sub_select", 5, "Total Realized");
        TableView realised = field(portfolio, "realizeReport");
        waitUntil(() -> realised.indexOfRow("stock", "PTT") > -1);
        // Realised profit on the 100 sold is (34.50 - 33.75) x 100 = 75.
        assertEquals("75", realised.getRow(realised.indexOfRow("stock", "PTT")).getState("real_pl").label);
    }

    @Test
    public void tabletPortfolioShowsTheSameFigures() throws Exception {
        // Storing "T" as CurrentDevice before login makes the app use its tablet screens, which is
        // why the portfolio opens as CustomerDataView here.
        RuntimeEnvironment.getApplication().getSharedPreferences("eFinTrade", Context.MODE_PRIVATE).edit()
                .putString("CurrentDevice", "T").commit();
        logIn("demo", "demo123");
        OrderEntryView page = openPage("Buy/Sell", OrderEntryView.class);
        AppDriver.waitForBackgroundWork();
        // Sets the symbol through the page's message handler; the wait below holds the buy back
        // until the panel shows SCB and the page is no longer busy.
        page.onMessage("stock", 5, "SCB");
        AppDriver.waitForBackgroundWork();
        waitUntil(() -> ((ControlPanel) field(page, "splashPanel")).getControl("stock").text.equals("SCB") && !(boolean) field(page, "busy"));
        OrderJobsTest.buyOnTablet(page, "300", "112.50");
        // Marks SCB at 113.50 against the 300 bought at 112.50, so the unrealised profit is
        // (113.50 - 112.50) x 300 = 300.
        server.setLastPrice("SCB", 113.50, 1);

        CustomerDataView portfolio = openPage("Portfolio", CustomerDataView.class);
        TableView held = field(portfolio, "columnSet");
        // The tablet pads the symbol to its column.
        waitUntil(() -> held.getRowCount() > 0 && held.getRow(0).getState("stock").label.trim().equals("SCB"));
        GridRow row = held.getRow(0);
        assertEquals("112.50", row.getState("avg").label);
        assertEquals("113.50", row.getState("last").label);
        assertEquals("300", row.getState("pl").label);

        // Switches to portfolio management, whose riskGrid fills its target prices after its rows
        // appear, so the wait checks for a non-empty target and not just for a row.
        portfolio.onMessage("main_select", 2, "Portfolio Management");
        TableView risk = field(portfolio, "riskGrid");
        waitUntil(() -> risk.getRowCount() > 0 && !risk.getRow(0).getState("target_price").label.isEmpty());
        // The target, 112.50 + (112.50 - 101) x 1.68 = 131.82, goes up to SCB's next 0.50 tick.
        assertEquals("132", risk.getRow(0).getState("target_price").label);
    }

    /** demo buys 300 PTT and opens the portfolio-management page, once it lists PTT. */
    private static RiskView riskPageHoldingPtt() throws Exception {
        // Only the server-side holding matters here; the returned order page is not needed.
        buyThreeHundredPttForDemo();
        RiskView page = openPage("portfolio_management", RiskView.class);
        TableView table = field(page, "recordTable");
        // The table loads after the page opens, so PTT is polled for before the page is handed
        // back.
        waitUntil(() -> table.indexOfRow("stock", "PTT") > -1);
        return page;
    }

    @Test
    public void riskStopSavedOnThePortfolioManagementPageReadsBack() throws Exception {
        RiskView page = riskPageHoldingPtt();
        TableView table = field(page, "recordTable");
        // Without a saved condition the stop is the Beginner level's 10% loss below the average.
        assertEquals("30.25", table.getRow(table.indexOfRow("stock", "PTT")).getState("stop_price").label);
        // The edit button acts on the selected row, so PTT is selected first.
        table.selectRow(table.indexOfRow("stock", "PTT"));
        tap(page, "editPanel", "btnRiskEdit");
        // Condition kind and value are set through the page's message handler; btnRiskIndiOk
        // applies them to the row and btnRiskSave sends them to the server.
        page.onMessage("cbRiskCond", 2, "% Change");
        page.onMessage("cbRiskCondVal", 2, "5");
        tap(page, "riskPanel", "btnRiskIndiOk");
        // Clears earlier alerts so that the wait below matches only the alert this save raises.
        ShadowAlertDialog.reset();
        tap(page, "levelPanel", "btnRiskSave");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Successfully.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // A new page instance, so the condition comes back from the server and not from the row
        // edited in memory.
        RiskView again = openPage("portfolio_management", RiskView.class);
        TableView reread = field(again, "recordTable");
        waitUntil(() -> reread.indexOfRow("stock", "PTT") > -1);
        GridRow row = reread.getRow(reread.indexOfRow("stock", "PTT"));
        assertEquals("% Change", row.getState("condition").label);
        // The condition cell keeps the kind as its label and the value as its name; the 5%
        // condition gives a stop of 32.
        assertEquals("5", row.getState("condition").name);
        assertEquals("32", row.getState("stop_price").label);
    }

    /** Taps AutoTrade, answers its confirmation with OK; gives what the confirmation and the reply said. */
    private static String[] autoTrade(RiskView page) throws Exception {
        // Both shadows are reset, so the waits below see only this tap's confirmation dialog and
        // the reply alert that follows it.
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        tap(page, "levelPanel", "btnRiskAutoTrade");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Read before OK is clicked, so callers can check what the confirmation described.
        String asked = ((TextView) confirm.findViewById(R.id.txtConfirmOrderContent)).getText().toString();
        confirm.findViewById(R.id.btnConfirmOrderOk).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Element 0 is the confirmation text and element 1 is the server's reply.
        return new String[] {asked, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())};
    }

    @Test
    public void portfolioManagementRatesEachHoldingAndItsAutoTradeReplacesTheWaitingOne() throws Exception {
        RiskView page = riskPageHoldingPtt();
        TableView table = field(page, "recordTable");
        GridRow row = table.getRow(table.indexOfRow("stock", "PTT"));
        // PTT's F-score 7 and betas 1.12, 1.15, 1.10 (above 1.1 with the SET at or above its SMA20)
        assertEquals("B+ Low", row.getState("f_score").label + " " + row.getState("beta").label);

        // The first AutoTrade run gets ref 1.
        assertEquals("PTT: ok (ref 1)", autoTrade(page)[1]);
        // The second run's confirmation names the first run's order, PTT S (ref 1), and the run
        // then gets ref 2.
        String[] again = autoTrade(page);
        assertTrue(again[0], again[0].contains("PTT S (ref 1)"));
        assertEquals("PTT: ok (ref 2)", again[1]);
        // After two runs the server holds four auto-trade records: the first two read X and the
        // last two read W.
        assertEquals("X X W W", server.autoTrades().get(0).get("status") + " " + server.autoTrades().get(1).get("status")
                + " " + server.autoTrades().get(2).get("status") + " " + server.autoTrades().get(3).get("status"));
    }

    @Test
    public void switchingToTheTfexAccountReloadsThePortfolioWithItsPosition() throws Exception {
        // trader buys 2 S50H27, and the session is then moved to the equity account, so the
        // portfolio opens on the equity side.
        buyTwoS50H27ForTrader();
        AppSession.updateCurrentAccount("0088001(Equity)");

        PortfolioView portfolio = openPage("Portfolio", PortfolioView.class);
        TableView tfex = field(portfolio, "reportTfex");
        ShadowAlertDialog.reset();
        // The account selector on the main view lists the accounts in an alert; item 1 becomes
        // 0088002, as the assertion below shows.
        tap(AppSession.mainView, "accountView", "selAcc");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The TFEX grid fills only once the account switch has reloaded the portfolio, so the test
        // polls for that grid.
        waitUntil(() -> tfex.indexOfRow("series", "S50H27") > -1);
        assertEquals("0088002", AppSession.currentAccount);
        GridRow row = tfex.getRow(tfex.indexOfRow("series", "S50H27"));
        // Side L and 2 on hand match the two contracts bought.
        assertEquals("L", row.getState("side").label);
        assertEquals("2", row.getState("onhand").label);
    }

    @Test
    public void myPortListsTheAccountsHoldings() throws Exception {
        buyThreeHundredPttForDemo();

        BboPanel page = openPage("My List", BboPanel.class);
        tap(page, "toolbar", "selection");
        // Calls the menu's listener directly with the pick that the menu dialog would report: My
        // Port for account 0012345(Equity).
        MyListMenuDialog menu = field(page, "listMenu");
        ((MyListMenuDialog.MyListMenuListener) field(menu, "listener")).onMyListMenuSelected("My Port", "My Port", "0012345(Equity)");
        TableView grid = field(page, "mainGrid");
        // Exactly one row is expected, PTT, the account's only holding.
        waitUntil(() -> grid.getRowCount() == 1 && grid.getRow(0).getState("stock").label.equals("PTT"));
    }
}
