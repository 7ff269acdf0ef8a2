package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import app.auth.AppSession;
import app.chart.ControlPanel;

import com.google.android.material.navigation.NavigationView;

import f.a.a.tab.menu.MenuItemView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sti.i2trade.android.viewEx.OrderEntryView;

import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
        AppSession.orderFilterQty = "";
        AppSession.chartHelper = null;
        AppSession.stockStore = null;
        AppSession.isDeviceRooted = false;
        AppSession.isNotificationShowing = false;
        AppSession.portfolioController = null;
        AppSession.currentAccount = "";
        activity = AppDriver.start();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    private void logIn(String screen, String user, String password, String firstPage) throws InterruptedException {
        ((Button) activity.findViewById(R.id.btnSelectScreen)).setText(screen);
        AppDriver.logIn(activity, user, password, false);
        waitUntil(() -> AppSession.orderFilterQty.equals(firstPage) && AppSession.stockStore != null);
        if (screen.startsWith("Tablet")) {
            waitUntil(() -> AppSession.chartHelper != null && AppSession.portfolioController != null);
        }
    }

    /** The tunnel's KC line and the heartbeat's "expire" each end the session at the login screen. */
    @Test
    public void kickedAndExpiredReturnToLogin() throws Exception {
        logIn("Mobile Screen", "demo", "demo123", "Quote");
        server.kick("demo");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        endsAtLogin();

        logIn("Mobile Screen", "demo", "demo123", "Quote");
        server.expire("demo");
        AppSession.timeoutMillis = 50;
        activity.startHeartbeatDelayed();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        endsAtLogin();
    }

    private void endsAtLogin() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        waitUntil(() -> activity.findViewById(R.id.btnLoginNew) != null);
        assertTrue(AppSession.isPriceAlertOn);
        assertNull(AppSession.activeConnection);
        assertNull(AppSession.stockStore);
        ShadowAlertDialog.reset();
        AppSession.orderFilterQty = "";
    }

    /** Each drawer web page and the e-service cell load their page from the stand-in. */
    @Test
    public void phoneWebPagesLoadFromTheStandIn() throws Exception {
        logIn("Mobile Screen", "demo", "demo123", "Quote");
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        String[][] pages = {{"Scan", "scan"}, {"Calendar", "calendar"},
                {"RightsAndBenefit", "rightsandbenefit"}, {"WhatsNew", "whatsnew"}, {"Blueprint", "blueprint"}};
        for (String[] page : pages) {
            for (int i = 0; i < drawer.size(); i++) {
                if (AppSession.getNavPage(drawer.getItem(i).getItemId()).equals(page[0])) {
                    drawer.performIdentifierAction(drawer.getItem(i).getItemId(), 0);
                }
            }
            waitUntil(() -> AppSession.orderFilterQty.equals(page[0]));
            waitUntil(() -> loaded().startsWith(server.getBaseUrl() + "/web/" + page[1]));
        }
        clickCell("KS Service");
        waitUntil(() -> loaded().startsWith(server.getBaseUrl() + "/web/eservice?page=KsService&user=demo"));
    }

    private String loaded() {
        String url = "";
        for (int id : new int[] {R.id.webviewCustom, R.id.webviewCustom2}) {
            WebView view = AppSession.customWebView.findViewById(id);
            if (view.getVisibility() == android.view.View.VISIBLE && shadowOf(view).getLastLoadedUrl() != null) {
                url = shadowOf(view).getLastLoadedUrl();
            }
        }
        return url;
    }

    private void clickCell(String name) {
        for (int grid : new int[] {R.id.gridMenuT, R.id.gridMenuB}) {
            GridView view = activity.findViewById(grid);
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                MenuItemView cell = (MenuItemView) view.getAdapter().getView(i, null, view);
                if (cell.text.equals(name)) {
                    view.performItemClick(cell, i, i);
                    return;
                }
            }
        }
        throw new AssertionError(name + " not in the menus");
    }

    /** The phone's "." cell hands the user to the partner app. */
    @Test
    public void partnerAppEntrySendsItsIntent() throws Exception {
        logIn("Mobile Screen", "demo", "demo123", "Quote");
        clickCell(".");
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("demo", sent.getStringExtra("UserId"));
        assertTrue(sent.getDataString().startsWith(server.getBaseUrl() + "/web/"));
    }

    /** Switching to the TFEX account from the account bar reloads the open Buy/Sell page for it. */
    @Test
    public void accountSwitchReloadsTheOpenPage() throws Exception {
        logIn("Tablet Screen", "trader", "trade123", "My List");
        activity.openMainPage("Buy/Sell");
        waitUntil(() -> AppSession.portfolioController instanceof OrderEntryView && AppSession.isDeviceRooted);
        assertEquals("SET", AppSession.orderFilterSide);
        tap((ControlPanel) field(AppSession.mainView, "accountView"), "selAcc");
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(accounts).clickOnItem(1);
        waitUntil(() -> "TFEX".equals(AppSession.orderFilterSide));
        assertEquals("0088889", AppSession.currentAccount);
        assertFalse(AppSession.isEntryAccount);
    }

    /** The "i" tab's Sell opens Buy/Sell on the current symbol with Sell chosen. */
    @Test
    public void quickSellOpensTheOrderPage() throws Exception {
        logIn("Tablet Screen", "demo", "demo123", "My List");
        tap(AppSession.chartHelper.menuBar, "i");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppSession.orderFilterMarket, String.valueOf(shadowOf(menu).getTitle()));
        shadowOf(menu).clickOnItem(1);
        waitUntil(() -> AppSession.portfolioController instanceof OrderEntryView && AppSession.isDeviceRooted);
        Object order = field(AppSession.portfolioController, "orderRequest");
        assertEquals("S", field(order, "side"));
        assertEquals(AppSession.orderFilterMarket, field(order, "symbol"));
    }

    static Object field(Object owner, String name) {
        try {
            for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new AssertionError(name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void tap(ControlPanel panel, String name) throws InterruptedException {
        ControlPanel.Control control = panel.getControl(name);
        float x = control.bounds.exactCenterX();
        float y = control.bounds.exactCenterY();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            AppSession.mainView.onTouch(AppSession.mainView, event);
            event.recycle();
        }
        waitUntil(() -> true);
    }
}
