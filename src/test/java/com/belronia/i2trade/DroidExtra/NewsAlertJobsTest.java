/*
 * Robolectric tests for the news and finance web pages, price alerts and push messages, run
 * against a StandInServer. Before each test, stale page state is cleared, a device token is stored
 * in preferences, MainActivity is built through an ActivityController that later tests reuse, and
 * the login waits for "Quote". Pages are opened with AppSession.mainActivity.openView, and their
 * private fields are read with ReflectionHelpers. Pushes the server records are handed to
 * MyFcmService through deliver, so the app handles them as it would a received FCM message. Web
 * pages are checked by fetching over HTTP the same URLs the web views loaded.
 */
package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.AppSession;
import app.chart.ControlPanel;
import app.chart.TableView;

import com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment;
import com.belronia.i2trade.fcm.MyFcmService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import sti.i2trade.android.control.ListView.Custom.CustomListViewItem;
import sti.i2trade.android.viewEx.PriceAlertView;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsAlertJobsTest {

    private StandInServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void logIn() throws Exception {
        server = AppDriver.startServer();
        // Both are static and may hold values from an earlier test. Clearing them keeps the
        // "Quote" wait and the later instanceof waits from passing too early.
        AppSession.orderFilterQty = "";
        AppSession.portfolioController = null;
        // The token is committed before the activity starts; pushTokenIsRegisteredAfterLogin
        // expects the server to hold it after login.
        RuntimeEnvironment.getApplication().getSharedPreferences("eFinTrade", Context.MODE_PRIVATE).edit()
                .putString("dm_registration", "device-token-1").commit();
        // The controller is kept because tappingThePushNotificationOpensTheItem sends a new intent
        // and a pause and resume through it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.logIn(controller.get(), "demo", "demo123", false);
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    static String get(String url) throws Exception {
        // Reads the whole response body as UTF-8. The try-with-resources closes the stream even if
        // the read fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The addresses the shared web view's two views loaded last. */
    private static String webPages() {
        // The two URLs are joined by a space so one contains check covers both views. A view that
        // never loaded contributes "null".
        return shadowOf((WebView) AppSession.customWebView.findViewById(R.id.webviewCustom)).getLastLoadedUrl() + " "
                + shadowOf((WebView) AppSession.customWebView.findViewById(R.id.webviewCustom2)).getLastLoadedUrl();
    }

    private static void tap(Object page, String panel, String control) {
        // Bounds come from ControlPanel.getBounds on the named private panel of the page. The down
        // and up share the time t and go to portfolioController.onTouch with no view.
        Rect r = ((ControlPanel) ReflectionHelpers.getField(page, panel)).getBounds(control);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            AppSession.portfolioController.onTouch(null, MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0));
        }
    }

    private static void deliver(Map<String, String> data) {
        // setupService creates the service and runs its lifecycle. The map becomes the message's
        // data, just as the server recorded it.
        Robolectric.setupService(MyFcmService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
    }

    @Test
    public void symbolNewsPageShowsTheServersHeadline() throws Exception {
        AppSession.mainActivity.openView("News");
        // My Port: the news of the account's symbols
        waitUntil(() -> webPages().contains("/web/news?"));
        String page = get(webPages().replaceAll(".*(http\\S*/web/news\\S*).*", "$1"));
        // The page body is the assertion message, so a failure shows the HTML that came back.
        assertTrue(page, page.contains("PTT quarterly net profit rises 12% on gas sales") && page.contains("function setsymbols("));

        // After a new symbol is picked, the page is expected to call its own setsymbols function
        // through a javascript: URL rather than load a new address.
        AppSession.portfolioController.onMessage("stock", 1, "KBANK");
        assertTrue(webPages().contains("javascript:setsymbols('KBANK');"));
    }

    /** Saves, on the Notification page, the alert "last price >= value" on symbol and waits until it is listed. */
    private static void savePriceAlert(String symbol, String value) throws Exception {
        AppSession.mainActivity.openView("Notification");
        waitUntil(() -> AppSession.portfolioController instanceof PriceAlertView);
        // Background work is drained so the page's own load does not overwrite the fields set
        // below.
        AppDriver.waitForBackgroundWork();
        // The page is kept in a local so the tap and the field read use this instance even if
        // portfolioController changes.
        Object page = AppSession.portfolioController;
        AppSession.portfolioController.onMessage("stock", 1, symbol);
        AppSession.portfolioController.onMessage("value", 5, value);
        // The update control on priceLayer saves the alert. The wait then checks that the first
        // saved row shows the symbol.
        tap(page, "priceLayer", "update");
        TableView saved = ReflectionHelpers.getField(page, "priceList");
        waitUntil(() -> saved.getRowCount() > 0 && saved.getRow(0).getState("stock").label.equals(symbol));
    }

    @Test
    public void savedPriceAlertIsListedAndItsPushAppearsOnHome() throws Exception {
        savePriceAlert("PTT", "34.5");

        // Going Home and back opens the Notification page afresh, so the list read below is the
        // one it loads, not the one left after the save.
        AppSession.mainActivity.openView("Home");
        AppSession.mainActivity.openView("Notification");
        waitUntil(() -> AppSession.portfolioController instanceof PriceAlertView);
        AppDriver.waitForBackgroundWork();
        TableView list = ReflectionHelpers.getField(AppSession.portfolioController, "priceList");
        // The wait is on a non-empty label, not just a row count, since a row can exist before its
        // labels are filled.
        waitUntil(() -> list.getRowCount() > 0 && !list.getRow(0).getState("stock").label.isEmpty());
        assertEquals("PTT", list.getRow(0).getState("stock").label);
        // The value typed as "34.5" is listed with two decimals.
        assertEquals("LastPrice >= 34.50", list.getRow(0).getState("condition").label);

        AppSession.mainActivity.openView("Home");
        // A trade at exactly 34.5 meets ">= 34.5", so the server records exactly one push, which
        // is then delivered to the app.
        server.setLastPrice("PTT", 34.5, 10);
        assertEquals(1, server.pushes().size());
        deliver(server.pushes().get(0));
        ListView feed = controller.get().findViewById(R.id.lstNews);
        waitUntil(() -> titles(feed).contains("PTT Last 34.5 reached >= 34.5"));

        // The page's notification log lists it too.
        AppSession.mainActivity.openView("Notification");
        waitUntil(() -> AppSession.portfolioController instanceof PriceAlertView);
        // view_log shows the page's notification log in stockListView; it must hold this single
        // message.
        tap(AppSession.portfolioController, "alertLayer", "view_log");
        ListView log = AppSession.stockListView.findViewById(R.id.lstCustomListView);
        waitUntil(() -> AppSession.stockListView.isShown() && log.getAdapter().getCount() == 1
                && ((CustomListViewItem) log.getAdapter().getItem(0)).getTitleName().equals("PTT Last 34.5 reached >= 34.5"));
    }

    @Test
    public void seriesPriceAlertIsSavedAndFiresOnItsTrade() throws Exception {
        savePriceAlert("S50H27", "906");

        server.setLastPrice("S50H27", 906.0, 1);
        // Here the price is printed as "906", while the PTT alert printed "34.5".
        assertEquals("S50H27 Last 906 reached >= 906", server.pushes().get(0).get("message"));
    }

    private static List<String> titles(ListView feed) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            // Each adapter item is itself a View, whose txtNewsTitle holds the headline.
            titles.add(((TextView) ((View) feed.getAdapter().getItem(i)).findViewById(R.id.txtNewsTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void tappingThePushNotificationOpensTheItem() throws Exception {
        // The alert is saved straight through orderServerApi, without the page. A trade at 150
        // then fires it, and the resulting push is delivered.
        AppSession.orderServerApi.savePriceAlert("demo", "BBL", "LAST", 3, "Y", 150, 1, "");
        server.setLastPrice("BBL", 150, 5);
        deliver(server.pushes().get(0));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent of the posted notification's content intent reaches the activity as a
        // new intent. The pause and resume let it act on that intent.
        controller.newIntent(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        controller.pause().resume();
        waitUntil(() -> AppSession.fragmentManager.findFragmentByTag("WebviewDialogFragment") instanceof WebviewDialogFragment);
        // The opened WebviewDialogFragment must hold the same url as the push's "url" entry.
        assertEquals(server.pushes().get(0).get("url"), ReflectionHelpers.getField(AppSession.fragmentManager.findFragmentByTag("WebviewDialogFragment"), "url"));
    }

    @Test
    public void pushTokenIsRegisteredAfterLogin() throws Exception {
        waitUntil(() -> "device-token-1".equals(server.pushTokenOf("demo")));
        // A new token for the same login must replace the one stored earlier.
        new MyFcmService().onNewToken("device-token-2");
        waitUntil(() -> "device-token-2".equals(server.pushTokenOf("demo")));
    }

    @Test
    public void financePageShowsTheSymbolsFigures() throws Exception {
        // The finance page takes its symbol from orderFilterMarket, so it is set before the page
        // is opened.
        AppSession.orderFilterMarket = "PTT";
        AppSession.mainActivity.openView("Finance");
        waitUntil(() -> webPages().contains("/web/finance?"));

        String page = get(webPages().replaceAll(".*(http\\S*/web/finance\\S*).*", "$1"));
        assertTrue(page, page.contains("<th>Last</th><td>33.50</td>") && page.contains("<th>P/E</th><td>10.81</td>"));
    }
}
