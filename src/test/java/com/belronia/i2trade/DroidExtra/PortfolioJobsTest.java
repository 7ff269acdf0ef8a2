package com.belronia.i2trade.DroidExtra;

import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.enterOrder;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.field;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.logIn;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.openPage;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.orderNumber;
import static com.belronia.i2trade.DroidExtra.OrderJobsTest.send;
import static org.junit.Assert.assertEquals;

import app.chart.GridRow;
import app.chart.TableView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sti.i2trade.android.viewEx.PortfolioView;
import sti.i2trade.android.viewEx.SendOrderView;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = OrderJobsTest.startFresh();
    }

    @After
    public void stopServer() {
        OrderJobsTest.stopFresh(server);
    }

    @Test
    public void phonePortfolioShowsThePositionAndItsProfitFromTheDeals() throws Exception {
        logIn("demo", "demo123");
        SendOrderView page = openPage("Buy/Sell", SendOrderView.class);
        enterOrder(page, "PTT", "btnBuy", "300", "33.75");
        orderNumber(send(page, "stockPanel", "btnSend", "123456"));
        server.setLastPrice("PTT", 34.50, 1);
        enterOrder(page, "PTT", "btnSell", "100", "34.50");
        orderNumber(send(page, "stockPanel", "btnSend", "123456"));

        PortfolioView portfolio = openPage("Portfolio", PortfolioView.class);
        TableView held = field(portfolio, "stockReport");
        waitUntil(() -> held.indexOfRow("stock", "PTT") > -1);
        GridRow row = held.getRow(held.indexOfRow("stock", "PTT"));
        assertEquals("200", row.getState("onhand").label);
        assertEquals("33.75", row.getState("avg").label);
        assertEquals("34.50", row.getState("last").label);
        assertEquals("150", row.cells.get("pl").text);

        portfolio.onMessage("sub_select", 5, "Total Realized");
        TableView realised = field(portfolio, "realizeReport");
        waitUntil(() -> realised.indexOfRow("stock", "PTT") > -1);
        assertEquals("75", realised.getRow(realised.indexOfRow("stock", "PTT")).getState("real_pl").label);
    }
}
