/*
 * Checks the lookup rules of QuoteBook, OrderBook and PositionStore. Entries are found by id, name
 * or key; a miss returns an entry whose id is -1 rather than null; and volume updates can be
 * partial.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StoresTest {

    @Test
    public void quotesAreFoundByIdAndSymbol() {
        QuoteBook book = new QuoteBook();
        QuoteBook.Quote quote = book.createQuote();
        quote.quoteId = 7;
        quote.symbol = "PTT";
        book.addQuote(quote);

        assertSame(quote, book.getQuoteBySymbol("PTT"));
        assertSame(quote, book.getQuoteById(7));
        // A missing symbol still returns a quote, one whose quoteId is -1.
        assertEquals(-1, book.getQuoteBySymbol("XYZ").quoteId);
        book.clearAll();
        // After clearAll, the id lookup misses as well.
        assertEquals(-1, book.getQuoteById(7).quoteId);
    }

    @Test
    public void ordersUpdateOnlyTheGivenPrices() {
        OrderBook book = new OrderBook();
        OrderBook.Order order = book.createOrder();
        order.orderId = 3;
        order.orderName = "S50H25";
        book.addOrder(order);

        // A -1 argument leaves that slot's volume unchanged. The first call sets four slots and
        // the second fills only the third, with 9, so the total is 542.
        book.getByName("S50H25").updateBidVolumes(10, 12, -1, 11, 500);
        book.getById(3).updateBidVolumes(-1, -1, 9, -1, -1);
        assertEquals(10 + 12 + 9 + 11 + 500, order.getTotalBidVolume());
        assertEquals(-1, (int) book.getByName("none").orderId);
    }

    @Test
    public void positionsAreFoundByKeyAndShortSide() {
        PositionStore store = new PositionStore();
        PositionStore.Position longPos = store.createPosition();
        longPos.key = "L";
        longPos.id = 1;
        longPos.side = "L";
        PositionStore.Position shortPos = store.createPosition();
        shortPos.key = "S";
        shortPos.id = 1;
        shortPos.side = "S";
        shortPos.openPrice = 50;
        shortPos.closePrice = 55;
        store.addPosition(longPos);
        store.addPosition(shortPos);

        // Both positions have id 1, but only the one whose side is S is returned, and id 2 gives
        // null.
        assertSame(shortPos, store.findShortPosition(1));
        assertNull(store.findShortPosition(2));
        // The expected 10 is the gap of 5 between open 50 and close 55, taken as a percent of 50.
        assertEquals(10, store.getPosition("S").getProfitPercent(), 0.0001);
        assertEquals(-1, store.getPosition("none").id);
    }
}
