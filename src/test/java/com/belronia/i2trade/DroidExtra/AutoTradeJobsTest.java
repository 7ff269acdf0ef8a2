/*
 * Runs the AutoTrade pages end to end against a StandInServer. Each test logs in as demo, opens
 * the page, accepts the disclaimer, fills the form through onMessage and taps, and sends it with a
 * PIN. It then checks the page's grid, the order book page and the rows the server recorded in
 * autoTrades(). Price changes pushed with server.setLastPrice fire the conditions. Form fields and
 * taps go through OrderJobsTest helpers that reach the page's panels by field name.
 */
package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.field;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.send;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Context;

import app.auth.AppSession;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;

import com.belronia.i2trade.DroidExtra.dialog.confirm.ConfirmDisclaimerDialog;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sti.i2trade.android.viewEx.AutoTradePage;
import sti.i2trade.android.viewEx.AutoTradeView;
import sti.i2trade.android.viewEx.OrderView;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AutoTradeJobsTest {

    private StandInServer server;

    /**
     * Runs before each test. The acceptance flag is cleared so the disclaimer always appears, and
     * ShadowDialog.reset() drops dialogs left over from an earlier test so getLatestDialog sees
     * only this test's dialogs.
     */
    @Before
    public void startServer() throws Exception {
        server = OrderJobsTest.startFresh();
        AppSession.isAutoTradeAccepted = false;
        AppSession.lastStockCode = "";
        ShadowDialog.reset();
    }

    @After
    public void stopServer() {
        OrderJobsTest.stopFresh(server);
    }

    /** Logs in as demo, opens the AutoTrade page and accepts the disclaimer it raises. */
    private static <T> T openAccepted(Class<T> type) throws Exception {
        OrderJobsTest.logIn("demo", "demo123");
        T page = OrderJobsTest.openPage("AutoTrade", type);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDisclaimerDialog);
        // The flag must still be false while the disclaimer is showing; only the accept click sets
        // it.
        assertFalse(AppSession.isAutoTradeAccepted);
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        disclaimer.findViewById(R.id.btnDisclaimerAccept).performClick();
        waitUntil(() -> AppSession.isAutoTradeAccepted);
        return page;
    }

    private static AutoTradePage openAccepted() throws Exception {
        return openAccepted(AutoTradePage.class);
    }

    /** A stop loss on the form: sell volume at MP when the last price falls below value. */
    private static String placeStopLoss(AutoTradePage page, String symbol, String value, String volume) throws Exception {
        // Waits twice: once for the page's loading before the stock is chosen, and once for the
        // stock's own loading, which ends when the stock control shows the symbol.
        AppDriver.waitForBackgroundWork();
        tap(page, "stockPanel", "stock");
        page.onMessage("stock", 1, symbol);
        ControlPanel stockPanel = field(page, "stockPanel");
        AppDriver.waitForBackgroundWork();
        waitUntil(() -> stockPanel.getControl("stock").text.equals(symbol));
        // Sets the sell side, a Last < value condition, the volume, market price, a 30-day expiry
        // and the PIN. Send then returns the server's reply text.
        tap(page, "actionPanel", "btnSell");
        page.onMessage("cbT1Cond", 2, "Last <");
        page.onMessage("tbT1CondValue", 5, value);
        page.onMessage("volumeT1", 5, volume);
        tap(page, "t1Panel", "chbPriceMPT1");
        page.onMessage("cbExpire", 2, "30 Days");
        page.onMessage("pin", 5, "123456");
        return send(page, "pinPanel", "btnSend", "123456");
    }

    private static GridRow listed(AutoTradePage page, String status) throws Exception {
        // Opens the order list and waits until its first row shows the expected status, so a list
        // that updates after the server is given time to catch up.
        tap(page, "orderButtonPanel", "view_order");
        TableView grid = field(page, "orderGrid");
        waitUntil(() -> grid.getRowCount() > 0 && grid.getRow(0).getState("status").label.equals(status));
        return grid.getRow(0);
    }

    @Test
    public void registeringAfterTheDisclaimerEnablesThePage() throws Exception {
        AutoTradePage page = openAccepted();
        ControlPanel pinPanel = field(page, "pinPanel");
        assertEquals(true, pinPanel.enabled);
    }

    @Test
    public void aStopLossPlacedFromThePageIsListedWithItsStatus() throws Exception {
        AutoTradePage page = openAccepted();
        assertEquals("Command successfull.", placeStopLoss(page, "PTT", "33.00", "100"));
        GridRow row = listed(page, "Wait");
        assertEquals("PTT", row.getState("stock").label);
    }

    @Test
    public void aPriceMoveTriggersTheStopLossAndItsOrderIsInTheOrderBook() throws Exception {
        AutoTradePage page = openAccepted();
        placeStopLoss(page, "PTT", "33.00", "100");
        // A last price of 32.75 falls below the 33.00 stop, so the server's entry gains an order
        // number and the page row shows Sent.
        server.setLastPrice("PTT", 32.75, 1);
        String number = server.autoTrades().get(0).get("order_number");
        assertEquals("Sent", listed(page, "Sent").getState("status").label);

        // The triggered order must appear on the order book page as a sell of 100, matching the
        // side and volume set on the form.
        OrderView book = OrderJobsTest.openPage("ViewOrder", OrderView.class);
        TableView grid = field(book, "orderGrid");
        waitUntil(() -> grid.indexOfRow("order_number", number) > -1);
        GridRow row = grid.getRow(grid.indexOfRow("order_number", number));
        assertEquals("S", row.getState("side").label);
        assertEquals("100", row.getState("volume").label);
    }

    @Test
    public void aSetFilterConditionPlacesItsOrderWhenTheSetIndexMeetsIt() throws Exception {
        AutoTradePage page = openAccepted();
        AppDriver.waitForBackgroundWork();
        tap(page, "stockPanel", "stock");
        page.onMessage("stock", 1, "PTT");
        ControlPanel stockPanel = field(page, "stockPanel");
        AppDriver.waitForBackgroundWork();
        waitUntil(() -> stockPanel.getControl("stock").text.equals("PTT"));
        tap(page, "actionPanel", "btnType4");
        tap(page, "actionPanel", "btnBuy");
        // The SET filter takes no price of its own: Clear sets the market price (MP) it orders at.
        tap(page, "pinPanel", "btnClear");
        page.onMessage("cbT1Cond", 2, "SET >");
        page.onMessage("tbT1CondValue", 5, "1390");
        page.onMessage("volumeT1", 5, "100");
        page.onMessage("cbExpire", 2, "30 Days");
        page.onMessage("pin", 5, "123456");
        assertEquals("Command successfull.", send(page, "pinPanel", "btnSend", "123456"));
        // The server records the entry with type ALGSF and status W while the condition waits.
        assertEquals("ALGSF W", server.autoTrades().get(0).get("type_id") + " " + server.autoTrades().get(0).get("status"));

        // The SET index stands at 1,391.45: the next trade's check places the buy.
        server.setLastPrice("KBANK", 146.50, 1);
        // After the trade, the same entry shows status S, a buy of the chosen stock and an order
        // number that the order book must list.
        Map<String, String> leg = server.autoTrades().get(0);
        assertEquals("S B PTT", leg.get("status") + " " + leg.get("ord_side") + " " + leg.get("stock"));
        OrderView book = OrderJobsTest.openPage("ViewOrder", OrderView.class);
        TableView grid = field(book, "orderGrid");
        waitUntil(() -> grid.indexOfRow("order_number", leg.get("order_number")) > -1);
    }

    @Test
    public void cancellingRemovesIt() throws Exception {
        AutoTradePage page = openAccepted();
        placeStopLoss(page, "PTT", "33.00", "100");
        TableView grid = field(page, "orderGrid");
        listed(page, "Wait");
        grid.selectRow(0, true);
        // Cleared again so the wait below sees only the cancel confirmation, not an earlier
        // dialog.
        ShadowDialog.reset();
        tap(page, "filterPanel", "btnCancel");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmOrderOk).performClick();
        // The cancelled entry leaves the page's grid but stays on the server with status X.
        waitUntil(() -> grid.getRowCount() == 0);
        assertEquals("X", server.autoTrades().get(0).get("status"));
    }

    @Test
    public void tabletPagePlacesAStopLossAndListsIt() throws Exception {
        // Writing CurrentDevice T to the eFinTrade preferences before the page opens makes the app
        // open the tablet AutoTradeView. That page's panels and field names differ from the phone
        // page's.
        RuntimeEnvironment.getApplication().getSharedPreferences("eFinTrade", Context.MODE_PRIVATE).edit()
                .putString("CurrentDevice", "T").commit();
        AutoTradeView page = openAccepted(AutoTradeView.class);
        AppDriver.waitForBackgroundWork();
        tap(page, "stockView", "stock");
        page.onMessage("stock", 1, "PTT");
        AppDriver.waitForBackgroundWork();
        // The tablet page keeps the chosen symbol in its stockCode field rather than in a
        // control's text.
        waitUntil(() -> "PTT".equals(field(page, "stockCode")));
        tap(page, "buttonView", "btnSell");
        page.onMessage("cbT1Cond", 2, "Last <");
        page.onMessage("tbT1CondValue", 5, "33.00");
        page.onMessage("tbVolumeT1", 5, "100");
        page.onMessage("pin", 5, "123456");
        assertEquals("Command successfull.", send(page, "sendView", "btnSend", "123456"));
        TableView grid = field(page, "orderGrid");
        waitUntil(() -> grid.getRowCount() > 0);
        assertEquals("PTT Wait", grid.getRow(0).getState("stock").label + " " + grid.getRow(0).getState("status").label);
    }

    @Test
    public void eachCommandDecodesToTheFieldsThePageEntered() throws Exception {
        AutoTradePage page = openAccepted();
        placeStopLoss(page, "PTT", "33.00", "100");
        // A second command, of type 2, adds a take-profit leg above 35.00 and a cut-loss leg below
        // 32.00, both for a volume of 200.
        tap(page, "actionPanel", "btnType2");
        tap(page, "t2Panel", "chbTakeProfit");
        page.onMessage("cbT2CondTakeProfit", 2, "Last >");
        page.onMessage("tbValueT2TackeProfit", 5, "35.00");
        tap(page, "t2Panel", "chbCutLoss");
        page.onMessage("cbT2CondCutLoss", 2, "Last <");
        page.onMessage("valueT2CutLoss_1", 5, "32.00");
        page.onMessage("volumeLastT2", 5, "200");
        assertEquals("Command successfull.", send(page, "pinPanel", "btnSend", "123456"));

        // The 30 Days expiry chosen in placeStopLoss is expected as today plus 29 days in
        // Asia/Bangkok time, formatted as yyyyMMdd.
        String expiry = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Bangkok")).plusDays(29)
                .format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        // One recorded row per leg, in order. The stop loss is ref 1 with sub-type 0. The second
        // command's legs share ref 2, with sub-types 1 and 3, and the cut-loss leg's check price
        // is -1.0 rather than its value.
        String[] expected = {
            "1 0 ALG1 demo PTT LAST 4 33.0 33.0 S 100 MP Y " + expiry,
            "2 1 ALG2 demo PTT LAST 3 35.0 35.0 S 200 MP Y " + expiry,
            "2 3 ALG2 demo PTT LAST 4 32.0 -1.0 S 200 MP Y " + expiry};
        for (int i = 0; i < expected.length; i++) {
            Map<String, String> leg = server.autoTrades().get(i);
            assertEquals(expected[i], String.join(" ", leg.get("ref_no"), leg.get("sub_type"), leg.get("type_id"),
                    leg.get("user_id"), leg.get("stock"), leg.get("field_type"), leg.get("operator_type"), leg.get("value"),
                    leg.get("check_price"), leg.get("ord_side"), leg.get("ord_volume"), leg.get("ord_price"), leg.get("is_equity"),
                    leg.get("expire_date")));
            // Each leg also carries the session's current account.
            assertEquals(AppSession.currentAccount, leg.get("account"));
        }
    }
}
