package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.AppSession;
import app.chart.ControlPanel;
import app.chart.TableView;

import com.google.android.material.navigation.NavigationView;

import com.belronia.i2trade.dslv.DslvFragment;

import f.a.a.tab.menu.MenuItemView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import sti.i2trade.android.view.SettingView;

import sti.i2trade.android.viewEx.OrderEntryView;
import sti.i2trade.android.viewEx.SummaryViewTab;
import sti.i2trade.android.viewEx.TabMarginEx;
import sti.i2trade.android.viewEx.TickerView;

import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
        // Each reset clears a value that some later wait checks, so no leftover from an earlier
        // test can end that wait early. For example, orderFilterQty must be empty again before
        // logIn waits for the first page's name.
        AppSession.orderFilterQty = "";
        AppSession.chartHelper = null;
        AppSession.stockStore = null;
        AppSession.isDeviceRooted = false;
        AppSession.isNotificationShowing = false;
        AppSession.portfolioController = null;
        AppSession.mainView = null;
        AppSession.settingView = null;
        AppSession.currentAccount = "";
        AppSession.isUserChanged = false;
        AppSession.activeConnection = null;
        AppSession.pendingOrderPrice = "";
        activity = AppDriver.start();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    private void logIn(String screen, String user, String password, String firstPage) throws InterruptedException {
        logIn(screen, "KS", user, password, firstPage);
    }

    /**
     * The screen label is written onto btnSelectScreen before the login. Labels that start with
     * "Tablet" add a wait for chartHelper and portfolioController, because the tablet tests use
     * both.
     */
    private void logIn(String screen, String broker, String user, String password, String firstPage) throws InterruptedException {
        ((Button) activity.findViewById(R.id.btnSelectScreen)).setText(screen);
        AppDriver.logIn(activity, broker, user, password, false);
        waitUntil(() -> AppSession.orderFilterQty.equals(firstPage) && AppSession.stockStore != null);
        if (screen.startsWith("Tablet")) {
            waitUntil(() -> AppSession.chartHelper != null && AppSession.portfolioController != null);
        }
        // The stand-in's lines (trades, kicks) reach only a connected tunnel.
        waitUntil(() -> AppSession.activeConnection != null && AppSession.activeConnection.isConnected());
        Thread.sleep(300);
    }

    /** The tunnel's KC line and the heartbeat's "expire" each end the session at the login screen. */
    @Test
    public void kickedAndExpiredReturnToLogin() throws Exception {
        logIn("Mobile Screen", "demo", "demo123", "Quote");
        // The kick reaches the app only through the tunnel, which is why logIn waits for a
        // connected tunnel.
        server.kick("demo");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        endsAtLogin();

        logIn("Mobile Screen", "demo", "demo123", "Quote");
        server.expire("demo");
        // Shortened so that the heartbeat started next runs soon and meets the expired session
        // within the wait.
        AppSession.timeoutMillis = 50;
        activity.startHeartbeatDelayed();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        endsAtLogin();
    }

    private void endsAtLogin() throws InterruptedException {
        // Dismissing the alert is what leads back to the login screen. After that the session must
        // be torn down: no connection and no stock store.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        waitUntil(() -> activity.findViewById(R.id.btnLoginNew) != null);
        assertTrue(AppSession.isPriceAlertOn);
        assertNull(AppSession.activeConnection);
        assertNull(AppSession.stockStore);
        // Reset so that the next wait for getLatestAlertDialog() != null cannot pass on this old
        // dialog, and orderFilterQty is cleared for the same reason before the next logIn.
        ShadowAlertDialog.reset();
        AppSession.orderFilterQty = "";
    }

    /** After a logout the next user to log in trades on an account of his own. */
    @Test
    public void theNextUserGetsHisOwnAccount() throws Exception {
        logIn("Mobile Screen", "trader", "trade123", "Quote");
        assertEquals("0088001", AppSession.currentAccount);
        activity.confirmLogout();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the latest dialog is a new one shown after the confirmation, which
        // endsAtLogin then dismisses.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
        endsAtLogin();
        logIn("Mobile Screen", "demo", "demo123", "Quote");
        assertEquals("0012345", AppSession.currentAccount);
    }

    /** Each drawer web page and the e-service cell load their page from the stand-in. */
    @Test
    public void phoneWebPagesLoadFromTheStandIn() throws Exception {
        logIn("Mobile Screen", "demo", "demo123", "Quote");
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        String[][] pages = {{"Scan", "scan"}, {"Calendar", "calendar"},
                {"RightsAndBenefit", "rightsandbenefit"}, {"WhatsNew", "whatsnew"}, {"Blueprint", "blueprint"}};
        for (String[] page : pages) {
            // Each drawer item's id is mapped back to its page name through getNavPage, and only
            // the matching item is triggered.
            for (int i = 0; i < drawer.size(); i++) {
                if (AppSession.getNavPage(drawer.getItem(i).getItemId()).equals(page[0])) {
                    drawer.performIdentifierAction(drawer.getItem(i).getItemId(), 0);
                }
            }
            waitUntil(() -> AppSession.orderFilterQty.equals(page[0]));
            // The leading space and the trailing "?" match one whole URL with a query, because
            // loaded() joins the URLs with spaces.
            waitUntil(() -> loaded().contains(" " + server.getBaseUrl() + "/web/" + page[1] + "?"));
            if (page[0].equals("Calendar")) {
                // Picks the calendar URL out of the space-separated list that loaded() returns.
                String url = loaded().replaceAll(".*(http\\S*/web/calendar\\S*).*", "$1");
                // Fetching the page directly confirms that it defines the script function the
                // month picker calls.
                assertTrue(NewsAlertJobsTest.get(url).contains("function ClickFromApp_GetWebService(y,m,t)"));
                // The month picker's choice is handed to the page's script.
                activity.findViewById(R.id.imgCalendar).performClick();
                waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
                AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
                // The picker's content is a group whose first child is the month wheel and whose
                // second is the year wheel.
                ViewGroup wheels = (ViewGroup) shadowOf(picker).getView();
                ((NumberPicker) wheels.getChildAt(0)).setValue(2);
                ((NumberPicker) wheels.getChildAt(1)).setValue(2027);
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The choice reaches the page as a loaded call carrying the year, a two-digit
                // month and "XD".
                waitUntil(() -> loaded().contains("ClickFromApp_GetWebService('2027','03','XD')"));
                // which asks the stand-in for that month's XD items
                String march = NewsAlertJobsTest.get(url.replaceAll("year=\\d+", "year=2027").replaceAll("month=\\d+", "month=03"));
                assertTrue(march, march.contains("<li>2027-03-10 PTT Final dividend 1.20 baht a share</li>") && !march.contains("BBL"));
            }
        }
        clickCell("KS Service");
        waitUntil(() -> loaded().contains(" " + server.getBaseUrl() + "/web/eservice?page=KsService&user=demo"));
    }

    /** The addresses last loaded in the two views of the shared web view. */
    private String loaded() {
        // Collects the last URL loaded in each of the two web views inside
        // AppSession.customWebView, each with a leading space. A view that has loaded nothing
        // shows up as the text null.
        String urls = "";
        for (int id : new int[] {R.id.webviewCustom, R.id.webviewCustom2}) {
            urls += " " + shadowOf((WebView) AppSession.customWebView.findViewById(id)).getLastLoadedUrl();
        }
        return urls;
    }

    private void clickCell(String name) {
        // Searches the top grid and then the bottom one, building each cell from its adapter and
        // comparing its text. The first match is clicked, with its position used as both position
        // and id; if nothing matches, the test fails.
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

    /** The phone's "." cell, offered by a broker with a partner app (ASP), hands the user to that app. */
    @Test
    public void partnerAppEntrySendsItsIntent() throws Exception {
        // The five-argument logIn is used here to log in with the "ASP" broker, not the default
        // "KS".
        logIn("Mobile Screen", "ASP", "demo", "demo123", "Quote");
        clickCell(".");
        // peek leaves the intent in the queue, so getNextStartedActivity can still take it below.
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
        // Waits until the order view is the current controller and isDeviceRooted is set. The
        // tablet tests wait on this flag after every page switch.
        waitUntil(() -> AppSession.portfolioController instanceof OrderEntryView && AppSession.isDeviceRooted);
        assertEquals("SET", AppSession.orderFilterSide);
        // Taps the "selAcc" control of mainView's private accountView to open the account list;
        // item 1 is the second account in that list.
        tap((ControlPanel) field(AppSession.mainView, "accountView"), "selAcc");
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(accounts).clickOnItem(1);
        waitUntil(() -> "TFEX".equals(AppSession.orderFilterSide));
        assertEquals("0088002", AppSession.currentAccount);
        assertFalse(AppSession.isEntryAccount);
    }

    /** The "i" tab's Sell opens Buy/Sell on the current symbol with Sell chosen. */
    @Test
    public void quickSellOpensTheOrderPage() throws Exception {
        logIn("Tablet Screen", "demo", "demo123", "My List");
        tap(AppSession.chartHelper.menuBar, "i");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BBL", String.valueOf(shadowOf(menu).getTitle()));
        shadowOf(menu).clickOnItem(1);
        waitUntil(() -> AppSession.portfolioController instanceof OrderEntryView && AppSession.isDeviceRooted);
        // orderRequest and its side are private, so field reads them; "S" means Sell was chosen.
        Object order = field(AppSession.portfolioController, "orderRequest");
        assertEquals("S", field(order, "side"));
        assertEquals("BBL", ((ControlPanel) field(AppSession.portfolioController, "splashPanel")).getControl("stock").text);
    }

    /** Settings: notification switches kept by the server, biometric login, the auto-trade agreement, portfolio style, the terms page. */
    @Test
    public void phoneSettingsAreSaved() throws Exception {
        logIn("Mobile Screen", "demo", "demo123", "Quote");
        activity.openMainPage("Setting");
        waitUntil(() -> activity.findViewById(R.id.swSettingNotificationMkt) != null && AppSession.orderFilterQty.equals("Setting"));
        // Lets the switches load their stored state before the starting value is read.
        AppDriver.waitForBackgroundWork();
        Switch market = activity.findViewById(R.id.swSettingNotificationMkt);
        boolean before = market.isChecked();
        market.performClick();
        AppDriver.waitForBackgroundWork();
        // Leaving Setting and opening it again makes the switches reload, so a flipped switch
        // shows that the server kept the change.
        activity.openMainPage("Quote");
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
        activity.openMainPage("Setting");
        waitUntil(() -> AppSession.orderFilterQty.equals("Setting"));
        waitUntil(() -> ((Switch) activity.findViewById(R.id.swSettingNotificationMkt)).isChecked() != before);

        // Permission, hardware and one enrolled fingerprint are faked so that the biometric switch
        // goes on to its disclaimer dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        activity.findViewById(R.id.swSettingUserBioMetric).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnFingerDisAgree) != null);
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        ((TextView) disclaimer.findViewById(R.id.tbFingerDisPassword)).setText("demo123");
        disclaimer.findViewById(R.id.btnFingerDisAgree).performClick();
        waitUntil(() -> "A".equals(AppSession.currentUser.enableBiometric));

        Switch autoTrade = activity.findViewById(R.id.swSettingAutoTrade);
        assertTrue(autoTrade.isChecked());
        // Turning the switch off clears isOrderSorting at once. Turning it back on first shows the
        // agreement, and only accepting it sets both the flag and the switch again.
        autoTrade.performClick();
        waitUntil(() -> !AppSession.isOrderSorting);
        autoTrade.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnDisclaimerAccept) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDisclaimerAccept).performClick();
        waitUntil(() -> AppSession.isOrderSorting && autoTrade.isChecked());

        Switch portStyle = activity.findViewById(R.id.swSettingPort);
        portStyle.performClick();
        // The stored PortStyle is "W" when the switch is checked and "S" when it is not.
        assertEquals(portStyle.isChecked() ? "W" : "S", AppSession.prefs.getString("PortStyle", ""));

        activity.findViewById(R.id.txtLinkTermsAndConditions).performClick();
        waitUntil(() -> AppSession.fragmentManager.findFragmentByTag("WebviewDialogFragment") != null);
        assertEquals(server.getBaseUrl() + "/web/pdpa?page=1&device=M&isshowbtn=N",
                AppSession.fragmentManager.findFragmentByTag("WebviewDialogFragment").getArguments().getString("PARAM_URL"));
    }

    private Object settings() {
        // Climbs the parent chain from the market switch until it reaches the enclosing
        // SettingView.
        View view = activity.findViewById(R.id.swSettingNotificationMkt);
        while (!(view instanceof SettingView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The More page's new order is the tab bar of this broker's user; Setting's "Restore Menu to Default" brings the default back. */
    @Test
    public void moreReordersTheTabsAndSettingRestoresThem() throws Exception {
        logIn("Tablet Screen", "demo", "demo123", "My List");
        tap(AppSession.chartHelper.menuBar, "More");
        waitUntil(() -> AppSession.fragmentManager.findFragmentByTag("dslvTag") != null
                && AppSession.fragmentManager.findFragmentByTag("dslvTag").isResumed());
        DslvFragment more = (DslvFragment) AppSession.fragmentManager.findFragmentByTag("dslvTag");
        RecyclerView list = (RecyclerView) more.getView();
        // A tall layout gives every row a view holder; without it,
        // findViewHolderForAdapterPosition returns null for rows that were not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        // The first item decoration is taken to be the drag helper, and its private mCallback is
        // the drag callback.
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field(list.getItemDecorationAt(0), "mCallback");
        // Ticker's place in the default menu order is its row in the list.
        int ticker = Arrays.asList(AppSession.getDefaultMenu().split(";")).indexOf("Ticker");
        // Calls onMove directly, as if the Ticker row had been dragged to row 0.
        drag.onMove(list, list.findViewHolderForAdapterPosition(ticker), list.findViewHolderForAdapterPosition(0));
        // Laid out again so that row 0 now holds the moved Ticker item before it is clicked.
        list.layout(0, 0, 1000, 100000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitUntil(() -> AppSession.portfolioController instanceof TickerView && AppSession.isDeviceRooted);
        // The key joins brokerId and the user name, so each broker and user pair keeps its own tab
        // order.
        String key = "menu_" + AppSession.brokerId + "_demo";
        assertTrue(AppSession.prefs.getString(key, "").startsWith("Ticker;My List;"));
        // A smaller left edge means Ticker is now drawn before My List in the tab bar.
        assertTrue(AppSession.chartHelper.menuBar.getControl("Ticker").bounds.left
                < AppSession.chartHelper.menuBar.getControl("My List").bounds.left);

        activity.openMainPage("Setting");
        waitUntil(() -> AppSession.portfolioController instanceof TabMarginEx && AppSession.settingView.getVisibility() == View.VISIBLE);
        AppSession.settingView.findViewById(R.id.txtSettingRestoreMenuTab).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "My List".equals(AppSession.orderFilterQty) && AppSession.isDeviceRooted);
        // After the restore, the stored order equals the default once more, and the Ticker tab is
        // either gone or hidden.
        assertEquals(AppSession.getDefaultMenu(), AppSession.prefs.getString(key, ""));
        ControlPanel.Control tickerTab = AppSession.chartHelper.menuBar.getControl("Ticker");
        assertTrue(tickerTab == null || !tickerTab.visible);
    }

    /** The Summary tab's sale-by-time list takes the current symbol's trades as the tunnel brings them. */
    @Test
    public void summaryTabListsTheSymbolsTrades() throws Exception {
        logIn("Tablet Screen", "demo", "demo123", "My List");
        // BBL is the current symbol whose trades the sale-by-time list should show.
        assertEquals("BBL", AppSession.orderFilterMarket);
        activity.openMainPage("Summary");
        waitUntil(() -> AppSession.portfolioController instanceof SummaryViewTab && AppSession.isDeviceRooted);
        Object summary = field(AppSession.portfolioController, "summary");
        // loading is private to the summary; tapping is safe only once the first load has ended.
        waitUntil(() -> !(Boolean) field(summary, "loading"));
        tap((ControlPanel) field(summary, "tabPanel"), "bytime");
        AppDriver.waitForBackgroundWork();
        waitUntil(() -> "Sale by Time".equals(field(summary, "currentPage")) && !(Boolean) field(summary, "loading"));
        // The pushed trade at 151.5 must show up in the first grid row as "151.50", formatted with
        // two decimals.
        server.setLastPrice("BBL", 151.5, 7);
        TableView trades = (TableView) field(summary, "saleTimeGrid");
        waitUntil(() -> trades.getRowCount() > 0 && "151.50".equals(trades.getRow(0).getState("price").label));
    }

    /**
     * Walks from the object's class up through its superclasses. The first class that declares the
     * name wins, so a subclass field hides a superclass field with the same name. If no class
     * declares it, the test fails with the field's name.
     */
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

    /**
     * Sends a down and then an up event at the exact centre of the control's bounds. Both always
     * go to mainView.onTouch, whichever panel owns the control, and each event is recycled after
     * use.
     */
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
