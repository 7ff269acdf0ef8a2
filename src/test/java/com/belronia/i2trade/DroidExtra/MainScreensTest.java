/*
 * Robolectric tests that log in to a StandInServer started for each test and walk the phone and
 * tablet main screens page by page. Each test sets the layout choice on the login screen, logs in,
 * and polls static AppSession fields until the app has filled them in. The open helper fires a
 * tap, waits until AppSession.orderFilterQty equals the page name, and then scans the captured log
 * for runtime errors. Failures go into a list instead of failing at once, so a single run reports
 * every page that broke. AppSession is static and shared by the app and the test, so each wait
 * also guards against values an earlier step left behind.
 */
package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.AppSession;
import app.chart.ControlPanel;
import app.chart.TableView;

import com.belronia.i2trade.dslv.DslvFragment;

import com.google.android.material.navigation.NavigationView;

import f.a.a.tab.menu.MenuItemView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import sti.i2trade.android.viewEx.TickerView;

import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // The server is started before the activity, and only the server is stopped in stopServer.
        server = AppDriver.startServer();
        activity = AppDriver.start();
    }

    /**
     * The label put on btnSelectScreen picks the layout. With "Tablet Screen", the tablet test
     * expects a landscape orientation.
     */
    private void logIn(String screen, String firstPage) throws InterruptedException {
        ((Button) activity.findViewById(R.id.btnSelectScreen)).setText(screen);
        AppDriver.logIn(activity, "demo", "demo123", false);
        // Waits for the layout's first page and a loaded stock store, so the page loops start from
        // a settled screen.
        waitUntil(() -> AppSession.orderFilterQty.equals(firstPage) && AppSession.stockStore != null);
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    /** Opens every grid cell and drawer entry of the phone main screen; each page must come up without an error. */
    @Test
    public void phoneMenusOpenEveryPage() throws Exception {
        logIn("Mobile Screen", "Quote");
        List<String> failures = new ArrayList<>();
        // Both grids are walked. Each cell is built from the adapter, so positions not laid out on
        // screen are covered too.
        for (int grid : new int[] {R.id.gridMenuT, R.id.gridMenuB}) {
            GridView view = activity.findViewById(grid);
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                View cell = view.getAdapter().getView(i, null, view);
                String page = ((MenuItemView) cell).text;
                // Logout is not opened because it would end the session the rest of the loop
                // needs. Cells labelled "." are skipped as well.
                if (!page.equals("Logout") && !page.equals(".")) {
                    // Every cell is clicked with position 0 and id 0, so this passes only if the
                    // click is resolved from the cell view itself.
                    open(page, failures, () -> view.performItemClick(cell, 0, 0), () -> page.equals(AppSession.orderFilterQty));
                }
            }
        }
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).isVisible()) {
                int id = drawer.getItem(i).getItemId();
                // getNavPage gives the page name a drawer item id should open, which is then
                // compared with orderFilterQty.
                String page = AppSession.getNavPage(id);
                open(page, failures, () -> drawer.performIdentifierAction(id, 0), () -> page.equals(AppSession.orderFilterQty));
            }
        }
        // Comparing against an empty list makes a failure print every failing page at once.
        assertEquals(new ArrayList<String>(), failures);
    }

    /** Opens every tab of the tablet main screen, those past the bar through the More page. */
    @Test
    public void tabletTabsOpenEveryPage() throws Exception {
        logIn("Tablet Screen", "My List");
        // menuBar lives on chartHelper, so both it and the first page's controller must exist
        // before any tab is looked up.
        waitUntil(() -> AppSession.chartHelper != null && AppSession.portfolioController != null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        List<String> failures = new ArrayList<>();
        // The default menu is one string of page names split on ";". For example, "My
        // List;Ticker;News" is tried as three pages in that order.
        for (String page : AppSession.getDefaultMenu().split(";")) {
            // Besides the page name, a page counts as opened only once AppSession.isDeviceRooted
            // is true, the same check openPage uses in OrderJobsTest.
            BooleanSupplier opened = () -> page.equals(AppSession.orderFilterQty) && AppSession.isDeviceRooted;
            ControlPanel.Control tab = AppSession.chartHelper.menuBar.getControl(page);
            if (tab != null && tab.visible) {
                open(page, failures, () -> tap(tab), opened);
            } else {
                // The fragment under "dslvTag" is taken before More is tapped. The wait then tells
                // the new More fragment from one left by an earlier iteration, and also waits for
                // it to be resumed before its list is read.
                Fragment before = AppSession.fragmentManager.findFragmentByTag("dslvTag");
                tap(AppSession.chartHelper.menuBar.getControl("More"));
                waitUntil(() -> AppSession.fragmentManager.findFragmentByTag("dslvTag") != before
                        && AppSession.fragmentManager.findFragmentByTag("dslvTag").isResumed());
                DslvFragment more = (DslvFragment) AppSession.fragmentManager.findFragmentByTag("dslvTag");
                open(page, failures, () -> clickItem(more, page), opened);
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }

    /** A trade on the stand-in reaches the stores and the page on screen; logout returns to the login screen. */
    @Test
    public void priceLineUpdatesQuoteBookAndPageThenLogout() throws Exception {
        logIn("Tablet Screen", "My List");
        waitUntil(() -> AppSession.chartHelper != null && AppSession.portfolioController != null);
        activity.openMainPage("Ticker");
        waitUntil(() -> AppSession.portfolioController instanceof TickerView);
        // A trade at 151.5 on the server must reach the quote store first, then the ticker table,
        // where it is shown with two decimals as "151.50".
        server.setLastPrice("BBL", 151.5, 7);
        waitUntil(() -> AppSession.stockStore.getQuoteBySymbol("BBL").lastPrice == 151.5);
        waitUntil(() -> tickerShows("BBL", "151.50"));

        // Logout first asks a question, answered with the positive button. A newer dialog then
        // replaces it and is dismissed, after which the login screen's btnLoginNew must appear.
        tap(AppSession.chartHelper.menuBar.getControl("Logout"));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        waitUntil(() -> activity.findViewById(R.id.btnLoginNew) != null);
        assertTrue(AppSession.isPriceAlertOn);
    }

    /**
     * Reads TickerView's private ticker1 table by reflection and looks for one row whose stock and
     * price labels both match. A reflection failure is rethrown as an AssertionError.
     */
    private static boolean tickerShows(String symbol, String price) {
        try {
            Field field = TickerView.class.getDeclaredField("ticker1");
            field.setAccessible(true);
            TableView table = (TableView) field.get(AppSession.portfolioController);
            for (int i = 0; i < table.getRowCount(); i++) {
                if (symbol.equals(table.getRow(i).getState("stock").label) && price.equals(table.getRow(i).getState("price").label)) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sends a down and then an up at the exact centre of the control's bounds to mainView.onTouch.
     * Both events use time 0, and each is recycled once handled.
     */
    static void tap(ControlPanel.Control control) {
        float x = control.bounds.exactCenterX();
        float y = control.bounds.exactCenterY();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            AppSession.mainView.onTouch(AppSession.mainView, event);
            event.recycle();
        }
    }

    /**
     * Finds the page's position on the More list, scrolls to it, and clicks its item view. A
     * missing page fails the test.
     */
    private static void clickItem(DslvFragment more, String page) {
        RecyclerView list = (RecyclerView) more.getView();
        for (int i = 0; i < more.getItemCount(); i++) {
            if (more.getItemAt(i).equals(page)) {
                list.scrollToPosition(i);
                // findViewHolderForAdapterPosition only finds holders that a layout pass has
                // bound. The measure and the very tall layout make sure position i is bound before
                // it is clicked.
                list.measure(0, 0);
                list.layout(0, 0, 1000, 100000);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError(page + " not on the More page");
    }

    /**
     * The log is cleared first so only entries raised by this page are examined. If the wait
     * throws, the page is recorded as "not opened" and its log is not checked.
     */
    private void open(String page, List<String> failures, Runnable tap, BooleanSupplier opened) throws InterruptedException {
        ShadowLog.clear();
        tap.run();
        try {
            waitUntil(opened);
        } catch (AssertionError e) {
            failures.add(page + ": not opened");
            return;
        }
        // The sleep and the trivial wait give posted and background work a chance to run, so
        // drawing errors are logged before the scan.
        Thread.sleep(300);
        waitUntil(() -> true);
        // Any error thrown while the page is built or drawn is a fault; a call the stand-in does
        // not answer yet ends in the page's own error path.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // An entry counts only if it carries a RuntimeException with a frame in one of these
            // methods. For example, a NullPointerException logged from onDraw while "Quote" is
            // open is recorded as "Quote: <msg> java.lang.NullPointerException…".
            if (item.throwable instanceof RuntimeException && Arrays.stream(item.throwable.getStackTrace()).anyMatch(
                    frame -> frame.getMethodName().matches("setPage|setTabletPage|openPage|showView|onDraw|onCreateView"))) {
                failures.add(page + ": " + item.msg + " " + item.throwable);
            }
        }
    }
}
