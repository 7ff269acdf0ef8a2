package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.auth.AppSession;
import app.format.InfoLoader;
import app.tunnel.ServerEntry;
import app.tunnel.StateListener;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = AppDriver.startServer();
        // Cleared first, so the wait below can pass only after this login sets it to "Quote", and
        // never on a value left by an earlier test.
        AppSession.orderFilterQty = "";
        AppSession.isNotificationShowing = false;
        // Nulled here so that stopServer disconnects only a connection opened during this test.
        AppSession.activeConnection = null;
        AppDriver.logIn(AppDriver.start(), "demo", "demo123", false);
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
    }

    @After
    public void stopServer() {
        // This is null when the login never opened a tunnel; disconnecting first keeps a live
        // connection from outliving the server.
        if (AppSession.activeConnection != null) {
            AppSession.activeConnection.disconnect();
        }
        AppDriver.stopServer(server);
    }

    @Test
    public void marketInfoFillsTheStores() {
        InfoLoader loader = new InfoLoader();
        loader.start2();

        // The assertions read the stores right after start2 returns, with no wait; if loaded is
        // false, errorMessage becomes the failure text.
        assertTrue(loader.errorMessage, loader.loaded);
        assertEquals("BBL", AppSession.stockStore.getQuoteById(1001).symbol);
        assertEquals(100, AppSession.stockStore.getQuoteBySymbol("BBL").lotSize);
        assertTrue(AppSession.stockStore.getQuoteBySymbol("BBL_ODD").isOdd);
        assertEquals("S50H27", AppSession.derivStore.getById(30001).orderName);
        assertEquals("SET50", AppSession.derivStore.getById(30001).underlyingName);
        assertTrue(AppSession.watchlistFifth.contains(".SET50 Index Futures"));
        assertEquals("E", AppSession.settingsStore.getPosition(".SET").side);
        assertEquals("11", AppSession.indexStore.txiState);
        assertEquals("O", AppSession.lastErrorMessage);
        assertEquals(server.getTunnelPort(), AppSession.activeConnection.servers.get(0).port);
    }

    @Test
    public void tunnelMovesPastARefusingServerAndDeliversLines() throws Exception {
        new InfoLoader().start2();
        ServerEntry refusing = new ServerEntry();
        refusing.host = "127.0.0.1";
        // Port 0 binds a free port, and the try block closes the socket at once, so that port has
        // no listener and a connection to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            refusing.port = closed.getLocalPort();
        }
        AppSession.activeConnection.servers.add(0, refusing);
        AppSession.activeConnection.serverIndex = 0;

        // CopyOnWriteArrayList, because the callbacks may add entries from other threads while
        // waitUntil reads the lists on the test thread.
        List<Boolean> states = new CopyOnWriteArrayList<>();
        List<String> lines = new CopyOnWriteArrayList<>();
        MainActivity activity = AppSession.mainActivity;
        // As the main screens do: a refused server makes way for the next one.
        StateListener moveOn = new StateListener() {
            @Override
            public void onStateChanged(boolean connected) {
                states.add(connected);
                if (!connected) {
                    // Raising serverIndex before the restart is what skips the refusing entry;
                    // each refusal moves one step further.
                    AppSession.activeConnection.serverIndex++;
                    activity.startTunnel2(this, lines::add);
                }
            }
        };
        activity.startTunnel2(moveOn, lines::add);

        waitUntil(() -> lines.stream().anyMatch(line -> line.startsWith("ESS1001;BBL;")));
        assertEquals(false, states.get(0));
        assertEquals(true, states.get(1));
        // A fresh update is pushed so the test sees a live change and not only the first snapshot;
        // the expected line carries 35.25 and 12 between semicolons.
        server.setLastPrice("PTT", 35.25, 12);
        waitUntil(() -> lines.stream().anyMatch(line -> line.startsWith("EL+2001;") && line.contains(";35.25;12;")));
    }
}
