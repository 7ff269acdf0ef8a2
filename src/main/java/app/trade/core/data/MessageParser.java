/*
 * Sends a tunnel payload to the message class that parses it, chosen by its leading code:
 * parseEquity reads two characters, and parseDerivative reads four and trims the trailing spaces.
 * Each constructor gets the whole payload, code included. TP, SS and PO name different messages in
 * the two feeds, so the caller must pick the method by the feed the line came from.
 */
package app.trade.core.data;

import app.auth.AppSession;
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

/**
 * Turns a tunnel payload, the line without its first character, into its message. Equity
 * payloads start with a two-character code, derivative payloads with a four-character one padded
 * with spaces. An unknown code gives null, and so does a payload that fails to parse, after it is
 * logged, so one bad line never stops the stream.
 */
public class MessageParser {

    public static Message parseEquity(String payload) {
        // Every Exception ends in the catch below, including the StringIndexOutOfBoundsException
        // of a payload shorter than two characters and the NullPointerException of a null one; an
        // Error still propagates.
        try {
            // Matching is exact and case-sensitive, so "tp" or "T " falls to default and gives
            // null.
            switch (payload.substring(0, 2)) {
                case "L+":
                    return new DealMessage(payload);
                case "TP":
                    return new DepthUpdate(payload);
                case "LO":
                    return new OddLotMessage(payload);
                case "OS":
                    return new OsMessage(payload);
                case "SS":
                    return new SsMessage(payload);
                case "IS":
                    return new IsMessage(payload);
                case "IE":
                    return new IeMessage(payload);
                case "MT":
                    return new MtMessage(payload);
                case "SC":
                    return new MarketStateMessage(payload);
                case "PO":
                    return new ProjectedPriceMessage(payload);
                case "PD":
                    return new BigLotMessage(payload);
                case "0I":
                    return new OrderConfirmMessage(payload);
                case "0B":
                    return new RawMessage(payload);
                case "B+":
                    return new BPlusMessage(payload);
                case "SI":
                    return new SiMessage(payload);
                default:
                    return null;
            }
        } catch (Exception ex) {
            // The whole payload goes into the log text, so a failure can be traced to its line;
            // the caller gets null just as for an unknown code and cannot tell the two apart.
            AppSession.logError("parseEquity: " + payload, ex);
            return null;
        }
    }

    public static Message parseDerivative(String payload) {
        try {
            // The four-character field is trimmed before matching: "TP  " becomes "TP", "IUE "
            // becomes "IUE", and "#T9I" fills the field with no padding. A payload shorter than
            // four characters throws here and is logged like a parse failure.
            switch (payload.substring(0, 4).trim()) {
                case "TP":
                    return new TopPriceUpdate(payload);
                case "LS":
                    return new LastSaleMessage(payload);
                case "SS":
                    return new SsDetailMessage(payload);
                case "ST":
                    return new StMessage(payload);
                case "SU":
                    return new SuMessage(payload);
                case "IU":
                    return new IuMessage(payload);
                case "IUE":
                    return new IueMessage(payload);
                case "MI":
                    return new MiMessage(payload);
                case "CA8":
                    return new Ca8Message(payload);
                case "TCF":
                    return new TcfMessage(payload);
                case "BU10":
                    return new Bu10Message(payload);
                case "BC":
                    return new BcMessage(payload);
                case "PO":
                    return new ProjectedOpenMessage(payload);
                case "SD":
                    return new RowSpec(payload);
                case "#T9I":
                    return new OrderUpdateMessage(payload);
                // An unknown code returns null without logging, unlike a parse failure.
                default:
                    return null;
            }
        } catch (Exception ex) {
            AppSession.logError("parseDerivative: " + payload, ex);
            return null;
        }
    }
}
