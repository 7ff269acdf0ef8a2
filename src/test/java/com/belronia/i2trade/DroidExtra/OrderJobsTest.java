/*
 * Robolectric tests for order entry, the order book, edits, cancels, MM auto stop loss and TFEX
 * orders, each run against a fresh StandInServer. A typical test calls logIn, opens a page with
 * openPage, fills it with enterOrder, and sends it with send, which clears the dialog shadows,
 * taps, answers the PIN dialog and returns the reply's message. orderNumber parses that reply.
 * Taps are sent through each page's own onTouch by reflection, and private panels and grids are
 * read through field. The helpers are static and package-visible.
 */
package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import app.auth.AppSession;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sti.i2trade.android.viewEx.OrderEntryView;
import sti.i2trade.android.viewEx.OrderView;
import sti.i2trade.android.viewEx.SendOrderView;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // startFresh and stopFresh come in a pair: one clears AppSession statics before the login,
        // the other resets a few more afterwards.
        server = startFresh();
    }

    @After
    public void stopServer() {
        stopFresh(server);
    }

    /** Starts the stand-in for a login from the start: no market, account or page left from before. */
    static StandInServer startFresh() throws Exception {
        StandInServer server = AppDriver.startServer();
        // Cleared so logIn's wait is met only by the first page of this test's login.
        AppSession.orderFilterQty = "";
        AppSession.isNotificationShowing = false;
        AppSession.activeConnection = null;
        // The main screen loads the market (and starts the tunnel) when no store is left from before.
        AppSession.stockStore = null;
        AppSession.currentAccount = "";
        return server;
    }

    static void stopFresh(StandInServer server) {
        // Resets the PIN, account type and cancel flag held in static AppSession state before the
        // server stops.
        AppSession.setPinCode("");
        AppSession.currentAccountType = "";
        AppSession.cancelAllowed = false;
        AppDriver.stopServer(server);
    }

    static void logIn(String user, String password) throws InterruptedException {
        MainActivity activity = AppDriver.start();
        AppDriver.logIn(activity, user, password, false);
        // The first page depends on deviceId: "T" opens on "My List", anything else on "Quote".
        waitUntil(() -> AppSession.orderFilterQty.equals(AppSession.deviceId.equals("T") ? "My List" : "Quote"));
    }

    @Test
    public void equityBuyWithTheRightPinIsListedInTheOrderBook() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        enterOrder(page, "PTT", "btnBuy", "100", "33.25");
        String number = orderNumber(send(page, "stockPanel", "btnSend", "123456"));
        OrderView book = openPage("ViewOrder", OrderView.class);
        TableView grid = field(book, "orderGrid");
        waitUntil(() -> grid.indexOfRow("order_number", number) > -1);
        GridRow row = grid.getRow(grid.indexOfRow("order_number", number));
        assertEquals("PTT", row.getState("stock").label);
        assertEquals("B", row.getState("side").label);
        assertEquals("100", row.getState("volume").label);
        assertEquals("O", row.getState("status").label);
    }

    @Test
    public void wrongPinAndPriceOutsideTheLimitsAreRefusedWithTheServersMessage() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        enterOrder(page, "PTT", "btnBuy", "100", "33.25");
        // A wrong PIN is refused with the server's message, shown here in full.
        assertEquals("Request fail : \nInvalid PIN", send(page, "stockPanel", "btnSend", "111111"));

        enterOrder(page, "PTT", "btnBuy", "100", "44.00");
        // The PIN is null here because a price above the ceiling (44.00 > 43.00) brings up the
        // reply alert directly, and send then skips the PIN dialog.
        assertEquals("Price 44.00 is outside the floor 23.30 and the ceiling 43.00", send(page, "stockPanel", "btnSend", null));
    }

    @Test
    public void crossingOrdersMatchAndTheDealShows() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        // A sell of 300 and a buy of 200 at the same price, so the buy fills fully (M) and the
        // sell stays open (O) with 200 matched.
        enterOrder(page, "PTT", "btnSell", "300", "33.75");
        String sell = orderNumber(send(page, "stockPanel", "btnSend", "123456"));
        enterOrder(page, "PTT", "btnBuy", "200", "33.75");
        String buy = orderNumber(send(page, "stockPanel", "btnSend", "123456"));

        OrderView book = openPage("ViewOrder", OrderView.class);
        TableView grid = field(book, "orderGrid");
        waitUntil(() -> grid.indexOfRow("order_number", sell) > -1);
        GridRow sellRow = grid.getRow(grid.indexOfRow("order_number", sell));
        assertEquals("O", sellRow.getState("status").label);
        assertEquals("200", sellRow.getState("matched").label);
        int row = grid.indexOfRow("order_number", buy);
        assertEquals("M", grid.getRow(row).getState("status").label);
        // Filtering the book on matched status must drop the still-open sell and keep the buy.
        book.onMessage("cbStatus", 2, "M : Matched Order");
        waitUntil(() -> grid.indexOfRow("order_number", sell) == -1 && grid.indexOfRow("order_number", buy) > -1);
        row = grid.indexOfRow("order_number", buy);

        grid.selectRow(row, true);
        ((app.chart.SubClickListener) field(grid, "subClickListener")).handle("", row, "view_detail");
        TableView deals = field(book, "dealGrid");
        waitUntil(() -> deals.getRowCount() > 0 && deals.getRow(0).getState("volume").label.equals("200"));
        assertEquals("33.75", deals.getRow(0).getState("price").label);
        // Each deal gives the user a push message, as a fired alert does.
        assertTrue(server.pushes().stream().anyMatch(push -> push.get("userLogin").equals("demo")
                && push.get("message").equals("Order " + buy + " buy PTT matched 200 @ 33.75")));
    }

    @Test
    public void editingTheVolumeAndCancellingChangeTheStatus() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        enterOrder(page, "KTB", "btnBuy", "1000", "20.00");
        String number = orderNumber(send(page, "stockPanel", "btnSend", "123456"));
        OrderView book = openPage("ViewOrder", OrderView.class);
        TableView grid = field(book, "orderGrid");
        waitUntil(() -> grid.indexOfRow("order_number", number) > -1);

        grid.selectRow(grid.indexOfRow("order_number", number), true);
        // Reset so editVolume waits on the reply to this edit, not on an earlier alert.
        ShadowAlertDialog.reset();
        tap(book, "topPanel", "btnEdit");
        assertEquals("Send Edit Order successful , Order Number is " + number, editVolume("500"));
        waitUntil(() -> grid.getRow(grid.indexOfRow("order_number", number)).getState("volume").label.equals("500"));
        // After the edit, the volume is 500 and the status is "OC". After the confirmed cancel
        // below, it must become "X".
        assertEquals("OC", grid.getRow(grid.indexOfRow("order_number", number)).getState("status").label);

        grid.selectRow(grid.indexOfRow("order_number", number), true);
        // Reset so the wait below sees the cancel confirmation this tap opens.
        ShadowDialog.reset();
        tap(book, "topPanel", "btnCancel");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOrderOk).performClick();
        waitUntil(() -> grid.getRow(grid.indexOfRow("order_number", number)).getState("status").label.equals("X"));
    }

    @Test
    public void aCashAccountsHeaderShowsItsBuyLimit() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        pickSymbol(page, "PTT");
        ControlPanel stockPanel = field(page, "stockPanel");
        // The buy limit counts as loaded once its text is only digits, commas and dots, such as
        // "1,250,000.00". "@buylimit" holds its caption.
        waitUntil(() -> stockPanel.getControl("buylimit").text.matches("[0-9,.]+"));
        assertEquals("Buy Limit", stockPanel.getControl("@buylimit").text);
    }

    @Test
    public void thePriceDialogStepsFromTheTypedPrice() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        pickSymbol(page, "PTT");
        tap(page, "stockPanel", "btnBuy");
        ShadowDialog.reset();
        tap(page, "equityPanel", "price");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText price = dialog.findViewById(R.id.txtInputPrice);
        price.setText("30.00");
        dialog.findViewById(R.id.btnPlusInputPrice).performClick();
        // Starting from the typed 30.00, one plus step gives 30.25.
        assertEquals("30.25", price.getText().toString());
    }

    /** A press on Send that slides off it, or that is cancelled, sends nothing. */
    @Test
    public void aPressThatLeavesSendConfirmsNothing() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        enterOrder(page, "PTT", "btnBuy", "100", "33.25");
        ShadowDialog.reset();
        Rect send = ((ControlPanel) field(page, "stockPanel")).getControl("btnSend").bounds;
        // Three presses: one slides off Send before lifting, one is cancelled, and one starts and
        // ends away from Send.
        touch(page, MotionEvent.ACTION_DOWN, send.exactCenterX(), send.exactCenterY());
        touch(page, MotionEvent.ACTION_UP, send.exactCenterX(), 100000);
        touch(page, MotionEvent.ACTION_DOWN, send.exactCenterX(), send.exactCenterY());
        touch(page, MotionEvent.ACTION_CANCEL, send.exactCenterX(), send.exactCenterY());
        touch(page, MotionEvent.ACTION_DOWN, send.exactCenterX(), 100000);
        touch(page, MotionEvent.ACTION_UP, send.exactCenterX(), 100000);
        AppDriver.waitForBackgroundWork();
        // Background work and the main looper are run until idle, so any confirmation these
        // presses had posted would exist before the null check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Where the broker's auto-trade setting has option 16, an MM buy places its auto stop loss. */
    @Test
    public void mmBuyPlacesTheAutoStopLoss() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        pickSymbol(page, "PTT");
        tap(page, "stockPanel", "btnBuy");
        tap(page, "stockPanel", "btnExpand");
        tap(page, "stockPanel", "btnTypeMM");
        // The equity field is waited on because the MM fields entered next depend on the page's
        // loaded account figures.
        waitUntil(() -> (double) field(page, "equity") > 0);
        page.onMessage("mmprice", 5, "33.25");
        page.onMessage("mmstopprice", 5, "32.25");
        page.onMessage("mmgiveup", 5, "1");
        tap(page, "mmPanel", "mmautostop");
        // Commas are stripped so the volume shown, such as "1,000", matches the server's
        // ord_volume "1000".
        String volume = ((ControlPanel) field(page, "mmPanel")).getControl("mmvolume").text.replace(",", "");
        send(page, "stockPanel", "btnSend", "123456");
        waitUntil(() -> server.autoTrades().size() > 0);
        java.util.Map<String, String> stop = server.autoTrades().get(0);
        // The stop the server records must be a sell of the same volume at the stop price 32.25.
        assertEquals("PTT S " + volume + " 32.25", String.join(" ", stop.get("stock"), stop.get("ord_side"),
                stop.get("ord_volume"), stop.get("value")));
    }

    @Test
    public void tfexOrderFollowsItsOwnPath() throws Exception {
        String number = buyTwoS50H27ForTrader();

        OrderView book = openPage("ViewOrder", OrderView.class);
        // TFEX orders are listed in their own grid, with series and position columns.
        TableView grid = field(book, "orderGridTfex");
        waitUntil(() -> grid.indexOfRow("order_number", number) > -1);
        GridRow row = grid.getRow(grid.indexOfRow("order_number", number));
        assertEquals("S50H27", row.getState("series").label);
        assertEquals("M", row.getState("status").label);
        assertEquals("Open", row.getState("position").label);
    }

    /** In the edit dialog a tap has opened, sets the volume and sends it; gives the message of the reply. */
    static String editVolume(String volume) throws InterruptedException {
        // Returns the reply's message whether the edit succeeded or not; String.valueOf turns a
        // null message into "null".
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.txtEditOrderVolume)).setText(volume);
        edit.findViewById(R.id.btnEditOrderOk).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The tablet page, its symbol picked: a buy of volume at price with the right PIN; gives the order number. */
    static String buyOnTablet(OrderEntryView page, String volume, String price) throws Exception {
        // The PIN is entered on the page itself and again in the confirm dialog that send answers.
        page.onMessage("pin", 5, "123456");
        tap(page, "buttonPanel", "btnBuy");
        page.onMessage("volume", 5, volume);
        page.onMessage("price", 5, price);
        return orderNumber(send(page, "buttonPanel", "btnSend", "123456"));
    }

    /** demo logs in and buys 300 PTT at 33.75 on the phone's Buy/Sell page, which it gives. */
    static SendOrderView buyThreeHundredPttForDemo() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        enterOrder(page, "PTT", "btnBuy", "300", "33.75");
        orderNumber(send(page, "stockPanel", "btnSend", "123456"));
        return page;
    }

    static String orderNumber(String reply) {
        // The number is the text after the last space. For example, "Send successful, Order Number
        // is 10234" gives "10234". Any other reply fails the test, showing the reply.
        assertTrue(reply, reply.startsWith("Send successful, Order Number is "));
        return reply.substring(reply.lastIndexOf(' ') + 1);
    }

    /** The trader logs in, opens 2 long S50H27 at 905.30 on the TFEX account; gives the order number. */
    static String buyTwoS50H27ForTrader() throws Exception {
        logIn("trader", "trade123");
        // The derivative account is made current before the Buy/Sell page opens.
        AppSession.updateCurrentAccount("0088002(Derivative)");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        pickSymbol(page, "S50H27");
        tap(page, "tfexPanel", "buytfex");
        tap(page, "tfexSidePanel", "opentfex");
        page.onMessage("volumetfex", 5, "2");
        page.onMessage("pricetfex", 5, "905.30");
        return orderNumber(send(page, "tfexPanel", "sendtfex", "654321"));
    }

    static <T> T openPage(String name, Class<T> type) throws InterruptedException {
        AppSession.mainActivity.openView(name);
        // Besides the page type, the wait needs AppSession.isDeviceRooted true before the page is
        // returned.
        waitUntil(() -> type.isInstance(AppSession.portfolioController) && AppSession.isDeviceRooted);
        return type.cast(AppSession.portfolioController);
    }

    /** The page takes no pick while a load of its own runs (the symbol last used, a reload after a send). */
    static void pickSymbol(SendOrderView page, String symbol) throws Exception {
        ControlPanel symbolPanel = field(page, "symbolPanel");
        AppDriver.waitForBackgroundWork();
        // A pick is sent only if the page does not already show the symbol, for example from the
        // symbol it last used.
        if (!symbolPanel.getControl("stock").text.equals(symbol)) {
            page.onMessage("stock", 5, symbol);
            AppDriver.waitForBackgroundWork();
        }
        assertEquals(symbol, symbolPanel.getControl("stock").text);
    }

    static void enterOrder(SendOrderView page, String symbol, String side, String volume, String price) throws Exception {
        pickSymbol(page, symbol);
        tap(page, "stockPanel", side);
        page.onMessage("volume", 5, volume);
        page.onMessage("price", 5, price);
        waitUntil(() -> true);
    }

    /** Taps Send, confirms with pin and answers the message the page then shows. */
    static String send(Object page, String panel, String button, String pin) throws Exception {
        // Both shadows are cleared so the waits below see only dialogs this tap opens.
        ShadowAlertDialog.reset();
        ShadowDialog.reset();
        tap(page, panel, button);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        // A PIN confirm dialog is not an AlertDialog. If an AlertDialog comes up first, the page
        // replied without asking for a PIN, and pin is not used.
        if (!(confirm instanceof AlertDialog)) {
            ((EditText) confirm.findViewById(R.id.txtConfirmOrderPin)).setText(pin);
            confirm.findViewById(R.id.btnConfirmOrderOk).performClick();
        }
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button closes the reply; its message is read from the shadow afterwards.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        return String.valueOf(shadowOf(alert).getMessage());
    }

    static void tap(Object page, String panel, String control) throws Exception {
        // Unlike the tap in NewsAlertJobsTest, bounds come from the control's own bounds field,
        // and the events go to the page's onTouch rather than portfolioController's.
        Rect r = ((ControlPanel) field(page, panel)).getControl(control).bounds;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(page, action, r.exactCenterX(), r.exactCenterY());
        }
    }

    static void touch(Object page, int action, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        // onTouch(View, MotionEvent) is found by reflection because the page is passed as Object.
        // The event carries the current uptime as both down and event time.
        page.getClass().getMethod("onTouch", android.view.View.class, MotionEvent.class).invoke(page, AppSession.mainView, e);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // getDeclaredField finds only fields declared on the runtime class itself, not
            // inherited ones. The unchecked cast means a wrong type fails at the caller with a
            // ClassCastException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
