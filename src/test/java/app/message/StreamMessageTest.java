/*
 * Builds message objects directly from semicolon-separated feed lines and checks which field lands
 * where. It also checks what empty, malformed or trailing-empty fields turn into.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StreamMessageTest {

    @Test
    public void dealLineFillsEveryField() {
        // The first two characters are the code, and the digits after them up to the first
        // semicolon are the index. The comma in 1,000 is dropped when the total is read as a
        // number.
        DealMessage deal = new DealMessage("L+12;PTT;34.25;93015;7;34.5;34;2;0.25;1;2;3;B;1,000;x");

        assertEquals("L+", deal.getCode());
        assertEquals(12, deal.index);
        assertEquals("PTT", deal.side);
        assertEquals(34.25, deal.price, 0);
        assertEquals(93015, deal.volume);
        assertEquals(6, deal.getAccVolume());
        assertEquals("B", deal.kind);
        assertEquals(1000, deal.total, 0);
        assertEquals("x", deal.tradeTime);
    }

    @Test
    public void depthAndLastSaleLinesSkipTheirHeaders() {
        DepthUpdate depth = new DepthUpdate("TP5;a;b;1;l;2;t;3;n;4;s;9");
        assertEquals(5, depth.index);
        assertEquals(Long.valueOf(9), depth.volume5);

        // The name is whatever follows the LS01 header, up to the first semicolon.
        LastSaleMessage sale = new LastSaleMessage("LS01S50;101.5;200;F;1;2;3;4;5.5;6;7;8;9;10;11;12;13;14;B");
        assertEquals("S50", sale.name);
        assertEquals(101.5, sale.price, 0);
        assertEquals(14, sale.low, 0);
        assertEquals("B", sale.tradeTime);
    }

    @Test
    public void badFieldsAreEmptyZeroOrStopTheParse() {
        DealMessage deal = new DealMessage("L+1;A;;;;;;;;;;;;;e");
        assertEquals(0, deal.price, 0);
        assertEquals("", deal.kind);

        // A non-numeric index leaves the later fields unset, so side stays empty.
        DealMessage unnumbered = new DealMessage("L+X;A;1");
        assertEquals("", unnumbered.side);

        // An empty volume field in a depth line is not given a default; it throws instead.
        assertThrows(NumberFormatException.class, () -> new DepthUpdate("TP5;a;b;;l;2;t;3;n;4;s;9"));

        IsMessage is = new IsMessage("ISSET;1.5;bad;3");
        assertEquals(1.5, is.valueA, 0);
        assertEquals(0, is.valueB, 0);
        // The bad second value stops the parse, so the valid third value is never read and stays
        // 0.
        assertEquals(0, is.valueC, 0);
    }

    @Test
    public void anEmptyLastFieldIsReadAsEmpty() {
        assertEquals("", new DealMessage("L+12;PTT;34.25;93015;7;34.5;34;2;0.25;1;2;3;B;1,000;").tradeTime);
        assertEquals("", new SsMessage("SS5;PTT;100;34;44;24;XD;0;").note);
        assertEquals("", new LastSaleMessage("LS01S50;101.5;200;F;1;2;3;4;5.5;6;7;8;9;10;11;12;13;14;").tradeTime);
    }
}
