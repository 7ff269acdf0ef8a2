package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.field;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import app.auth.AppSession;
import app.chart.ControlPanel;
import app.chart.TableView;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sti.i2trade.android.viewEx.OrderEntryView;
import stub.server.StandInServer;

/** Jobs of the tablet screen, from the login page's "Tablet Screen". */
@RunWith(RobolectricTestRunner.class)
public class TabletJobsTest {

    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = OrderJobsTest.startFresh();
        // AppSession fields are static and outlive each test, so the main view and the last quote
        // time are cleared before the activity starts.
        AppSession.mainView = null;
        AppSession.lastQuoteTime = 0;
        activity = AppDriver.start();
    }

    @After
    public void stopServer() {
        OrderJobsTest.stopFresh(server);
    }

    private void logIn(String broker) throws InterruptedException {
        ((Button) activity.findViewById(R.id.btnSelectScreen)).setText("Tablet Screen");
        AppDriver.logIn(activity, broker, "demo", "demo123", false);
        // A tablet login counts as done once the order filter reads "My List" and the chart helper
        // exists.
        waitUntil(() -> AppSession.orderFilterQty.equals("My List") && AppSession.chartHelper != null);
    }

    /**
     * KS has no partner app: its bar keeps all seven tabs, Portfolio among them. The tablet starts
     * (its menu bar built for a cash account, its tabs for the broker) without an error.
     */
    @Test
    public void barOfABrokerWithoutPartnerAppHoldsPortfolio() throws Exception {
        logIn("KS");
        waitUntil(() -> AppSession.portfolioController != null);
        assertNotNull(AppSession.chartHelper.menuBar.getControl("Portfolio"));
        // This host has no Google Play services (the SSL provider update) and no Firebase project (the push token).
        assertEquals("", ShadowLog.getLogs().stream().filter(item -> item.throwable != null
                        && !item.msg.matches("disableSSLCertificateChecking.*|registerNotification"))
                .map(item -> item.msg + ": " + item.throwable).collect(Collectors.joining("\n")));
    }

    /** ASP's "." tab hands the user to the partner app. */
    @Test
    public void partnerTabOfAspOpensThePartnerApp() throws Exception {
        logIn("ASP");
        ControlPanel.Control partner = AppSession.chartHelper.menuBar.getControl(".");
        MainScreensTest.tap(partner);
        // peek waits without taking the intent; getNextStartedActivity then takes it for the
        // checks.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The hand-off passes the user id and broker id as string extras.
        assertEquals("demo", sent.getStringExtra("UserId"));
        assertEquals("8", sent.getStringExtra("BrokerId"));
    }

    /**
     * Buy/Sell: the symbol box opens the find-symbol dialog; the order placed on that symbol
     * confirms in its own dialog, is listed in the page's grid, is edited, and its history lists
     * the placement and the change.
     */
    @Test
    public void orderOnAPickedSymbolIsEditedAndItsHistoryListed() throws Exception {
        logIn("KS");
        OrderEntryView page = OrderJobsTest.openPage("Buy/Sell", OrderEntryView.class);
        AppDriver.waitForBackgroundWork();
        // Cleared so that getLatestDialog returns the find-symbol dialog this tap opens.
        ShadowDialog.reset();
        tap(page, "splashPanel", "stock");
        Dialog find = ShadowDialog.getLatestDialog();
        ((EditText) find.findViewById(R.id.atxtSymbol)).setText("SCB");
        find.findViewById(R.id.btnOkFindSymbol).performClick();
        AppDriver.waitForBackgroundWork();
        // The buy must wait until the panel shows SCB and the page has finished loading the
        // symbol.
        waitUntil(() -> ((ControlPanel) field(page, "splashPanel")).getControl("stock").text.equals("SCB") && !(boolean) field(page, "busy"));
        // buyOnTablet returns the order number, which is then used to find the row in the grid.
        String number = OrderJobsTest.buyOnTablet(page, "300", "111.50");

        TableView orders = field(page, "alertRequest");
        waitUntil(() -> orders.indexOfRow("order_number", number) > -1);
        assertEquals("SCB", orders.getRow(orders.indexOfRow("order_number", number)).getState("stock").label);
        assertEquals("O", orders.getRow(orders.indexOfRow("order_number", number)).getState("status").label);
        orders.selectRow(orders.indexOfRow("order_number", number));
        // Cleared so that editVolume sees only the dialogs this edit opens.
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        tap(page, "actionPanel", "edit");
        // editVolume enters 200 in the edit dialog and returns the server's reply.
        assertEquals("Send Edit Order successful , Order Number is " + number, OrderJobsTest.editVolume("200"));

        // The row is selected again, since History acts on the selected order.
        orders.selectRow(orders.indexOfRow("order_number", number));
        tap(page, "actionPanel", "history");
        TableView history = field(page, "depthRequest");
        waitUntil(() -> history.visible);
        // Two history rows: the placement at 300 first, then the change to 200.
        assertEquals(2, history.getRowCount());
        assertEquals("0012345", history.getRow(0).getState("account").label);
        assertEquals("300", history.getRow(0).getState("volume").label);
        assertEquals("200", history.getRow(1).getState("volume").label);
    }
}
