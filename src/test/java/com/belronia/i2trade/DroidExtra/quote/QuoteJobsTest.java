/*
 * Robolectric tests that drive the app's quote pages against a server that AppDriver starts for
 * each test. Each test logs in, opens a page, taps or types as a user would, and reads back the
 * labels in the page's grids and panels. Every test begins from reset AppSession statics and a
 * fresh login, because the app keeps its session in static fields. Private page fields are reached
 * by reflection through field, and touches go straight to a page's onTouch. server.setLastPrice
 * injects a trade, and waitUntil then waits for its effect.
 */
package com.belronia.i2trade.DroidExtra.quote;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitForBackgroundWork;
import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.belronia.i2trade.DroidExtra.AppDriver;
import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.twofa.MyListMenuDialog;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.TableView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sti.i2trade.android.control.FindSymbol.FindSymbolView;
import sti.i2trade.android.control.MyList.MyListMenuItem;
import sti.i2trade.android.view.quote.QuoteView;
import sti.i2trade.android.viewEx.BboPanel;
import sti.i2trade.android.viewEx.FavoritesView;
import sti.i2trade.android.viewEx.MarketDepthPage;
import sti.i2trade.android.viewEx.MarketIndicatorEx;
import sti.i2trade.android.viewEx.MarketTicker;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QuoteJobsTest {

    /**
     * Set by logIn and stopped by stopServer; tests call setLastPrice on it to make trades.
     */
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void logIn() throws Exception {
        server = AppDriver.startServer();
        // a fresh start: no tunnel and no market loaded by an earlier test
        AppSession.activeConnection = null;
        AppSession.stockStore = null;
        AppSession.isNotificationShowing = false;
        // Clearing the order filters and favourites stops a value left by an earlier test from
        // choosing the symbol or list a page opens with.
        AppSession.orderFilterMarket = "";
        AppSession.orderFilterPrice = "";
        AppSession.setFavorites("");
        activity = logInAgain();
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }

    /**
     * Also called partway through a test to see what a new login loads. orderFilterQty is cleared
     * first so the wait cannot end on the value an earlier login left. The wait treats the field
     * becoming "Quote" as the sign that login has finished.
     */
    private static MainActivity logInAgain() throws InterruptedException {
        AppSession.orderFilterQty = "";
        MainActivity activity = AppDriver.start();
        AppDriver.logIn(activity, "demo", "demo123", false);
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
        return activity;
    }

    /**
     * Only fields declared on the owner's own class are found, since getDeclaredField does not
     * search superclasses; an inherited field throws NoSuchFieldException. Because the cast is
     * unchecked, a wrong T fails with ClassCastException where the result is assigned, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** A tap in the middle of rect, given to the page as MainViewEx gives it its touches. */
    private static void tap(ChartListener page, Rect rect) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time and point, so the page sees a tap with no movement. The
            // view argument is null, so this works only for pages whose onTouch does not use it.
            MotionEvent event = MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0);
            page.onTouch(null, event);
            event.recycle();
        }
    }

    /**
     * Waiting for an instance of type, not just for any change, keeps the previous page's
     * controller from being returned.
     */
    private static <T> T openPage(MainActivity activity, String name, Class<T> type) throws InterruptedException {
        activity.openMainPage(name);
        waitUntil(() -> type.isInstance(AppSession.portfolioController));
        return type.cast(AppSession.portfolioController);
    }

    @Test
    public void favouriteListShowsLiveBestPricesAndKeepsAnAddedSymbol() throws Exception {
        // Set before the page opens so it starts with them; the symbol added below is checked in
        // favourite list 1 at the end.
        AppSession.orderFilterDate = "Favorite";
        AppSession.orderFilterStatus = "Favorites-1";
        BboPanel page = openPage(activity, "My List", BboPanel.class);
        ControlPanel toolbar = field(page, "toolbar");
        // The toolbar's plus area opens the find-symbol dialog whose field and OK button are used
        // next.
        tap(page, toolbar.getBounds("plus"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.atxtSymbol)).setText("PTT");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkFindSymbol).performClick();

        TableView grid = field(page, "mainGrid");
        // PTT starts with best bid 33.50 and offer 33.75. A trade at 33.75 takes the offer, so the
        // book moves up one step to 33.75/34.
        waitUntil(() -> grid.getRow(0).getState("bid").label.equals("33.50"));
        assertEquals("33.75", grid.getRow(0).getState("offer").label);
        server.setLastPrice("PTT", 33.75, 10);
        waitUntil(() -> grid.getRow(0).getState("bid").label.equals("33.75"));
        assertEquals("34", grid.getRow(0).getState("offer").label);

        activity.openMainPage("Summary");
        waitUntil(() -> !(AppSession.portfolioController instanceof BboPanel));
        Thread.sleep(500);
        // The in-memory favourites are cleared before the second login. The assertion therefore
        // passes only if PTT was kept elsewhere when the page closed and loaded again at login;
        // the sleep gives that time to happen.
        AppSession.setFavorites("");
        logInAgain();
        assertEquals("PTT", AppSession.getFavoriteList(1).get(0));
    }

    @Test
    public void prefixSearchListsMatchesAndPickingOneOpensItsQuote() throws Exception {
        FindSymbolView symbolView = activity.findViewById(R.id.quoteSymbol);
        ControlPanel symbolField = field(symbolView, "symbolView");
        Rect stock = symbolField.getBounds("stock");
        long now = SystemClock.uptimeMillis();
        // The same down/up pair as tap, but sent with the view itself and without recycling. It
        // lands on the centre of the symbol field's stock area, which opens the find-symbol
        // dialog.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            symbolView.onTouch(symbolView, MotionEvent.obtain(now, now, action, stock.exactCenterX(), stock.exactCenterY(), 0));
        }
        AutoCompleteTextView input = ShadowDialog.getLatestDialog().findViewById(R.id.atxtSymbol);
        waitUntil(() -> true); // the dialog's show listener empties the field first
        input.setText("KB");
        // The prefix KB is expected to match exactly one symbol, KBANK.
        waitUntil(() -> input.getAdapter().getCount() == 1);
        assertEquals("KBANK", input.getAdapter().getItem(0));
        // picking the suggestion: its text replaces the typed prefix, then the item listener runs
        input.setText(input.getAdapter().getItem(0).toString());
        // Parent and view are null, so this relies on the listener taking the choice from the
        // field or adapter rather than from those arguments.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);

        ChartView quote = field(symbolView, "quoteLayout");
        waitUntil(() -> quote.getItem("stockName").text.equals("KBANK"));
        assertEquals("146.50", quote.getItem("last").text);
    }

    @Test
    public void depthShowsTheSaleByPriceRows() throws Exception {
        MarketDepthPage page = openPage(activity, "Summary", MarketDepthPage.class);
        ControlPanel tabs = field(page, "tabPanel");
        // Switches to the by-price tab before any symbol is asked for.
        tap(page, tabs.getBounds("byprice"));
        // The page first loads the symbol last used (BBL), on more than one thread; PTT is asked for once those loads are done.
        waitForBackgroundWork();
        // The symbol reaches the page as a message, as if another page had sent it, rather than
        // being typed.
        page.onMessage("stock", 1, "PTT");
        TableView grid = field(page, "salePriceGrid");
        waitUntil(() -> grid.getRowCount() == 1 && grid.getRow(0).getState("price").label.equals("33.50"));

        server.setLastPrice("PTT", 33.75, 10);
        server.setLastPrice("PTT", 33.50, 4);
        // Rows run from high price to low. The buy at 33.75 takes row 0 and pushes the 33.50 row
        // to row 1, so the wait checks both the count and row 1's price.
        waitUntil(() -> grid.getRowCount() == 2 && grid.getRow(1).getState("price").label.equals("33.50"));
        // the stand-in's trades: a buy of 10 lots at 33.75, a sell of 4 at 33.50 where it opened
        assertEquals("33.75 1,000 1", grid.getRow(0).getState("price").label + " " + grid.getRow(0).getState("buyvol").label
                + " " + grid.getRow(0).getState("buydeal").label);
        assertEquals("33.50 400 1", grid.getRow(1).getState("price").label + " " + grid.getRow(1).getState("sellvol").label
                + " " + grid.getRow(1).getState("selldeal").label);
    }

    /** Taps the entry called name in view: a group button or an item of a list. */
    private static boolean choose(View view, String name) {
        // The search is depth first and the first match wins. A Button whose text differs ends its
        // branch with false.
        if (view instanceof Button && ((Button) view).getText().toString().equals(name)) {
            return view.performClick();
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((MyListMenuItem) list.getAdapter().getItem(i)).getMenuName().equals(name)) {
                    // The position doubles as the id. The result is whether the list handled the
                    // click.
                    return list.performItemClick(null, i, i);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (choose(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void sectorChosenInTheListMenuListsItsSecurities() throws Exception {
        BboPanel page = openPage(activity, "My List", BboPanel.class);
        ControlPanel toolbar = field(page, "toolbar");
        tap(page, toolbar.getBounds("selection"));
        MyListMenuDialog menu = field(page, "listMenu");
        // The menu's view exists only after the selection tap has built the dialog.
        waitUntil(() -> menu.getView() != null);
        // Each entry is looked up in the menu's current view, in this order; assertTrue names any
        // entry that was not found.
        for (String entry : new String[] {"SET", "Sector Index", ".ENERG"}) {
            assertTrue(entry, choose(menu.getView(), entry));
        }
        TableView grid = field(page, "mainGrid");
        // Waiting for a sector member, not a row count, shows the sector's list has replaced what
        // the page showed before. Only then is the count of four checked.
        waitUntil(() -> grid.indexOfRow("stock", "PTTEP") > -1);
        assertEquals(4, grid.getRowCount());
        assertEquals("SET : .ENERG", toolbar.getControl("selection").text);
    }

    @Test
    public void marketPageShowsTheSetIndexItsSectorsAndTheTfexStates() throws Exception {
        MarketIndicatorEx page = openPage(activity, "Market", MarketIndicatorEx.class);
        TableView indices = field(page, "setGrid");
        // Read without a wait: the test expects the SET row to be filled by the time openPage
        // returns.
        assertEquals("1,391.45 +6.25", indices.getRow(0).getState("index").label + " " + indices.getRow(0).getState("chg").label);
        ControlPanel tabs = field(page, "sectorPanel");
        tap(page, tabs.getBounds("p_sector"));
        TableView sectors = field(page, "sectorGrid");
        // Rows can exist before their symbol cells are filled, so the wait also checks the label.
        waitUntil(() -> sectors.getRowCount() > 0 && sectors.getRow(0).getState("symbol").label.length() > 0);
        assertEquals(2, sectors.getRowCount());
        assertEquals(".BANK 413.90 +1.60 14.64", sectors.getRow(0).getState("symbol").label + " " + sectors.getRow(0).getState("last").label
                + " " + sectors.getRow(0).getState("chg").label + " " + sectors.getRow(0).getState("pmkt").label);
        assertEquals(".ENERG", sectors.getRow(1).getState("symbol").label);

        tap(page, ((ControlPanel) field(page, "sectorTabPanel")).getBounds("tfexstate"));
        TableView tfex = field(page, "tfexGrid");
        // The wait is on the sixth row's state; row 0 is then read as it stands.
        waitUntil(() -> tfex.getRow(5).getState("state").label.equals("OPEN-1"));
        assertEquals("TXI OPEN-1", tfex.getRow(0).getState("market").label + " " + tfex.getRow(0).getState("state").label);
    }

    @Test
    public void tickerShowsATradeTheServerSends() throws Exception {
        MarketTicker page = openPage(activity, "Ticker", MarketTicker.class);
        TableView ticker = field(page, "setTicker");
        server.setLastPrice("KBANK", 147.00, 5);
        waitUntil(() -> ticker.getRow(0).getState("stock").label.equals("KBANK"));
        // 147.00 is KBANK's best offer, so the trade shows as side B, and 5 lots show as 500. The
        // ticker shows the price with one decimal (147.0), unlike the other pages.
        assertEquals("B 147.0 +1 500", ticker.getRow(0).getState("side").label + " " + ticker.getRow(0).getState("price").label
                + " " + ticker.getRow(0).getState("change").label + " " + ticker.getRow(0).getState("volume").label);
    }

    @Test
    public void bidBoardShowsSixSymbolsDepth() throws Exception {
        // The six symbols before the first ';' form favourite list 1, and the empty parts after it
        // leave the other lists empty. Board i shows symbol i.
        AppSession.setFavorites("BBL,KBANK,SCB,KTB,PTT,BANPU;;;;");
        FavoritesView page = openPage(activity, "Bids", FavoritesView.class);
        List<TableView> boards = field(page, "tpBlocks");
        // The wait is on the sixth board; the other boards are then read as they stand.
        waitUntil(() -> boards.get(5).getRow(0).getState("bid").label.length() > 0);
        // each board: best bid volume and price, best offer price and volume, then the fifth level
        String[] expected = {"12,000 151 151.50 12,000 149 153.50", "9,000 146.50 147 9,000 144.50 149",
            "15,000 112 112.50 15,000 110 114.50", "80,000 20.50 20.60 80,000 20.10 21",
            "150,000 33.50 33.75 150,000 32.50 34.75", "500,000 5.55 5.60 500,000 5.35 5.80"};
        // For example, PTT on board 4 has best prices 33.50/33.75 with 150,000 on each side. Its
        // fifth level is 32.50/34.75, four steps of 0.25 further out on each side.
        for (int i = 0; i < 6; i++) {
            TableView board = boards.get(i);
            assertEquals(expected[i], String.join(" ", board.getRow(0).getState("bidvol").label, board.getRow(0).getState("bid").label,
                    board.getRow(0).getState("offer").label, board.getRow(0).getState("offvol").label,
                    board.getRow(4).getState("bid").label, board.getRow(4).getState("offer").label));
        }
    }

    @Test
    public void priceLineRepaintsTheQuotePage() throws Exception {
        // Going to Market first means the Quote page opened next starts afresh, with SCB taken
        // from orderFilterMarket, which is set in between.
        activity.openMainPage("Market");
        waitUntil(() -> AppSession.portfolioController instanceof MarketIndicatorEx);
        AppSession.orderFilterMarket = "SCB";
        activity.openMainPage("Quote");
        waitUntil(() -> activity.findViewById(R.id.quoteSymbol) != null);
        FindSymbolView symbolView = activity.findViewById(R.id.quoteSymbol);
        ChartView quote = field(symbolView, "quoteLayout");
        // 112 is SCB's starting last price, the same as its best bid on the bid board.
        waitUntil(() -> quote.getItem("last").text.equals("112"));
        // The info page is found by its tag inside the quote pager.
        QuoteView info = activity.findViewById(R.id.menuQuotePager).findViewWithTag("Info");
        TableView lastSales = field(info, "lastSaleTable");

        // 112.50 is SCB's best offer, so the row shows side B, and 3 lots show as 300.
        server.setLastPrice("SCB", 112.50, 3);
        waitUntil(() -> quote.getItem("last").text.equals("112.50"));
        assertEquals("112.50 B 300", lastSales.getRow(0).getState("price").label + " " + lastSales.getRow(0).getState("side").label
                + " " + lastSales.getRow(0).getState("volume").label);
    }
}
