/*
 * Checks that MessageParser maps each feed line to the right Message subclass by its leading code,
 * and reads selected fields from several of them. Equity lines carry a two-character code.
 * Derivative lines carry a four-character code padded with spaces, which getCode returns trimmed.
 * Lines with an unknown code, a bad number, too few fields, too little text or no text give null
 * rather than an exception.
 */
package app.trade.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.message.BPlusMessage;
import app.message.BcMessage;
import app.message.BigLotMessage;
import app.message.Bu10Message;
import app.message.Ca8Message;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.IeMessage;
import app.message.IsMessage;
import app.message.IuMessage;
import app.message.IueMessage;
import app.message.LastSaleMessage;
import app.message.MarketStateMessage;
import app.message.Message;
import app.message.MiMessage;
import app.message.MtMessage;
import app.message.OddLotMessage;
import app.message.OrderConfirmMessage;
import app.message.OrderUpdateMessage;
import app.message.OsMessage;
import app.message.ProjectedOpenMessage;
import app.message.ProjectedPriceMessage;
import app.message.RawMessage;
import app.message.RowSpec;
import app.message.SiMessage;
import app.message.SsDetailMessage;
import app.message.SsMessage;
import app.message.StMessage;
import app.message.SuMessage;
import app.message.TcfMessage;
import app.message.TopPriceUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

    /**
     * Checks both the concrete class and the code the message reports, so a line handled by the
     * wrong type fails even when its code matches.
     */
    private static void assertParsed(Class<?> type, String code, Message message) {
        assertEquals(type, message.getClass());
        assertEquals(code, message.getCode());
    }

    @Test
    public void equityLinesBecomeTheirMessages() {
        // Each pair is a sample line and the class it must become.
        Object[][] cases = {
                {"L+12;B;34.25;10;1;34.5;34;2;0.25;1;2;3;X;1,000;10:00:00", DealMessage.class},
                {"TP5;B;34;10;33.75;20;33.5;30;33.25;40;33;50", DepthUpdate.class},
                {"LO7;34;5;1;5;170;B;34;34;10:00:00", OddLotMessage.class},
                {"OS5;34.5;1000;3", OsMessage.class},
                {"SS5;PTT;100;34;44;24;XD;0;n", SsMessage.class},
                {"IS.SET;1500", IsMessage.class},
                {"IE.AGRO;1;2;3;4;5", IeMessage.class},
                {"MT09:30:00;O;1", MtMessage.class},
                {"B+1;2;3;4", BPlusMessage.class},
                {"SI5;1;2;3;4;5;6", SiMessage.class},
        };
        for (Object[] c : cases) {
            String line = (String) c[0];
            assertParsed((Class<?>) c[1], line.substring(0, 2), MessageParser.parseEquity(line));
        }

        // The market state is the character after SC, and the session is the number after the
        // semicolon.
        MarketStateMessage state = (MarketStateMessage) MessageParser.parseEquity("SCM;2");
        assertEquals("M", state.marketState);
        assertEquals(2, state.session);

        ProjectedPriceMessage projected = (ProjectedPriceMessage) MessageParser.parseEquity("PO5;34.5;1200");
        // The digits after PO are the index, followed by price and volume.
        assertEquals(5, projected.index);
        assertEquals(34.5, projected.price, 0);
        assertEquals(1200, projected.volume);

        BigLotMessage bigLot = (BigLotMessage) MessageParser.parseEquity("PD5;2;500;17250.5");
        assertEquals(5, bigLot.index);
        assertEquals(2, bigLot.deals);
        assertEquals(500, bigLot.volume);
        assertEquals(17250.5, bigLot.value, 0);

        // After the two-character code 0I come a two-character message type and then the account,
        // up to the first semicolon. The empty field after the trailing semicolon becomes an empty
        // sequence.
        OrderConfirmMessage order = (OrderConfirmMessage) MessageParser.parseEquity(
                "0I2EACC1;123;20250101;B;PTT;100;34.50;40;1380;60;M;09:30:15;0;Q;A;40;34.5;R123;DAY;34.5;");
        assertEquals("2E", order.msgType);
        assertEquals("ACC1", order.account);
        assertEquals(123, order.orderNo);
        assertEquals("PTT", order.symbol);
        // price keeps its text, 34.50, while priceValue holds the parsed number.
        assertEquals("34.50", order.price);
        assertEquals(1380, order.matchedValue, 0);
        assertEquals(40, order.dealVolume);
        assertEquals("R123", order.clientRef);
        assertEquals(34.5, order.priceValue, 0);
        assertEquals("", order.sequence);

        // A 0B line becomes a RawMessage, with the account in fieldF and the text in fieldG.
        RawMessage text = (RawMessage) MessageParser.parseEquity("0BACC1;Order rejected;a;b;c;d");
        assertEquals("0B", text.getCode());
        assertEquals("ACC1", text.fieldF);
        assertEquals("Order rejected", text.fieldG);
    }

    @Test
    public void derivativeLinesBecomeTheirMessagesWithTrimmedCodes() {
        Object[][] cases = {
                {"TP  902;B;10;900.5;20;900.4;30;900.3;40;900.2;50;900.1", TopPriceUpdate.class},
                {"LS  S50Z24;900;2;1;20;1;1;1;0.5;3;0;0;0;10;9000;0;901;899;10:00:00", LastSaleMessage.class},
                {"SS  S50Z24;1;2;3;4;5;6;7;8", SsDetailMessage.class},
                {"ST  O;1;2", StMessage.class},
                {"SU  S50Z24;1;2;3;4;5;6;7;8;t", SuMessage.class},
                {"IU  .SET50;900;1;2;3;4;902", IuMessage.class},
                {"IUE .SET50;1;2;3;4;5;6;t", IueMessage.class},
                {"MI  1;2;3;4;5;6", MiMessage.class},
                {"CA8 S50Z24;900.5;1", Ca8Message.class},
                {"TCF S50Z24;990;810;900", TcfMessage.class},
                {"BU101;2;3.5;4", Bu10Message.class},
                {"BC  a;b", BcMessage.class},
        };
        for (Object[] c : cases) {
            String line = (String) c[0];
            // Codes take the first four characters and trim them, so IUE plus a space becomes IUE,
            // while BU10 fills all four characters with no padding.
            assertParsed((Class<?>) c[1], line.substring(0, 4).trim(), MessageParser.parseDerivative(line));
        }

        ProjectedOpenMessage open = (ProjectedOpenMessage) MessageParser.parseDerivative("PO  S50Z24;900.5");
        assertEquals("PO", open.getCode());
        assertEquals("S50Z24", open.name);
        assertEquals(900.5, open.price, 0);

        // After the series name the fields run 1, 2, then flag, price, last trading date and
        // multiplier.
        RowSpec series = (RowSpec) MessageParser.parseDerivative("SD  S50Z24;1;2;902;200;20241227;200");
        assertEquals("SD", series.getCode());
        assertEquals("S50Z24", series.name);
        assertEquals(902, series.flag);
        assertEquals(200, series.price, 0);
        assertEquals("20241227", series.lastTradingDate);
        assertEquals(200, series.multiplier);

        // The four-character code #T9I is followed by the two-character type 1I.
        OrderUpdateMessage update = (OrderUpdateMessage) MessageParser.parseDerivative(
                "#T9I1IACC1;55;20250101;L;S50Z24;O;3;900.5;1;2;5;M;Q;LMT;09:30:15");
        assertEquals("#T9I", update.getCode());
        assertEquals("1I", update.msgType);
        assertEquals(55, update.orderNumber);
        assertEquals("S50Z24", update.series);
        assertEquals(5, update.pubVolumeDisplay);
        assertEquals("09:30:15", update.orderTime);
    }

    @Test
    public void unknownOrMalformedLinesGiveNull() {
        assertNull(MessageParser.parseEquity("ZZ1;2"));
        // A price that is not a number gives null, as does an order line that ends right after its
        // header.
        assertNull(MessageParser.parseEquity("PO5;abc;1"));
        assertNull(MessageParser.parseEquity("0I1IACC1"));
        assertNull(MessageParser.parseEquity("P"));
        assertNull(MessageParser.parseEquity(null));
        assertNull(MessageParser.parseDerivative("XX  1;2"));
        // A series line with too few fields gives null rather than a partial RowSpec.
        assertNull(MessageParser.parseDerivative("SD  S50Z24;1"));
        assertNull(MessageParser.parseDerivative("C"));
    }
}
