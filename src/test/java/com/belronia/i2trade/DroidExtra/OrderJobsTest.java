package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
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

import sti.i2trade.android.viewEx.OrderView;
import sti.i2trade.android.viewEx.SendOrderView;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    private StandInServer server;
    private MainActivity activity;

    @Before
    public void logIn() throws Exception {
        server = AppDriver.startServer();
        AppSession.orderFilterQty = "";
        AppSession.isNotificationShowing = false;
        AppSession.activeConnection = null;
        activity = AppDriver.start();
        AppDriver.logIn(activity, "demo", "demo123", false);
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    @Test
    public void equityBuyWithTheRightPinIsListedInTheOrderBook() throws Exception {
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        enterOrder(page, "PTT", "100", "33.25");
        String reply = send(page, "stockPanel", "btnSend", "123456");

        assertTrue(reply, reply.startsWith("Send successful, Order Number is "));
        String number = reply.substring(reply.lastIndexOf(' ') + 1);
        OrderView book = openPage("ViewOrder", OrderView.class);
        TableView grid = field(book, "orderGrid");
        waitUntil(() -> grid.indexOfRow("order_number", number) > -1);
        GridRow row = grid.getRow(grid.indexOfRow("order_number", number));
        assertEquals("PTT", row.getState("stock").label);
        assertEquals("B", row.getState("side").label);
        assertEquals("100", row.getState("volume").label);
        assertEquals("O", row.getState("status").label);
    }

    private <T> T openPage(String name, Class<T> type) throws InterruptedException {
        activity.openView(name);
        waitUntil(() -> type.isInstance(AppSession.portfolioController) && AppSession.isDeviceRooted);
        return type.cast(AppSession.portfolioController);
    }

    private static void enterOrder(SendOrderView page, String symbol, String volume, String price) throws InterruptedException {
        page.onMessage("stock", 5, symbol);
        ControlPanel symbolPanel = field(page, "symbolPanel");
        waitUntil(() -> symbolPanel.getControl("stock").text.equals(symbol));
        page.onMessage("volume", 5, volume);
        page.onMessage("price", 5, price);
        waitUntil(() -> true);
    }

    /** Taps Send, confirms with pin and answers the message the page then shows. */
    private static String send(Object page, String panel, String button, String pin) throws Exception {
        ShadowAlertDialog.reset();
        ShadowDialog.reset();
        tap(page, panel, button);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog) {
            return String.valueOf(shadowOf((AlertDialog) confirm).getMessage());
        }
        ((EditText) confirm.findViewById(R.id.txtConfirmOrderPin)).setText(pin);
        confirm.findViewById(R.id.btnConfirmOrderOk).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(alert).getMessage());
    }

    private static void tap(Object page, String panel, String control) throws Exception {
        Rect r = ((ControlPanel) field(page, panel)).getControl(control).bounds;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0);
            page.getClass().getMethod("onTouch", android.view.View.class, MotionEvent.class).invoke(page, AppSession.mainView, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
