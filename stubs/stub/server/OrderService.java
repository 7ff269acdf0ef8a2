package stub.server;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The stand-in's order desk: a small matching engine over MarketService's market. It verifies an
 * order (symbol, side, board lot, tick size, ceiling/floor, credit line, PIN of the account's
 * user), gives it an order number, matches it against the crossing orders of its book (price,
 * then time) and against the market's own best bid/offer (depth_lots at the price one tick away
 * from the last, as the snapshot shows it), and rests what is left. Each fill is a trade of the
 * market (its L+ or LS line and the new depth lines go out on the tunnel), and each change of an
 * order sends its event: "E0I" lines for equity accounts, "T#T9I" lines for TFEX accounts (event
 * 1I new, 2E / 2G fill, 3C cancel, 3U edit). Statuses: O open (matched volume shows a part
 * match), OC open after an edit, M matched, X cancelled. It answers the order pages' web methods
 * from this state: verify, send, order lists, deals, edit history, edit, cancel and credit. All
 * orders live only as long as the server. All methods are synchronized.
 */
final class OrderService {

    private static final ZoneId BANGKOK = ZoneId.of("Asia/Bangkok");
    /** Told of each deal of an order: its user id, account, symbol and a line saying what matched. */
    Consumer<String[]> dealListener = deal -> { };
    /** Buy credit line of every equity account, in baht. */
    static final double CREDIT_LINE = 5_000_000;
    /** Excess equity of every TFEX account, in baht; an open position takes 10% of its value. */
    static final double TFEX_LINE = 2_000_000;

    static final class Order {
        long number;
        String account;
        boolean tfex;
        String sendDate;
        String side;
        String symbol;
        String position = "";
        long volume;
        String priceText;
        double price; // 0 for a market order (ATO, MP ...)
        long publicVolume;
        String validity;
        String type = "Limit";
        int trustee;
        String status = "O";
        long matched;
        double matchedValue;
        String time;
        String quote;
        String cancelTime = "";
        final List<String[]> deals = new ArrayList<>(); // volume, price, time, confirm number
        final List<String[]> history = new ArrayList<>(); // time, action (I placed, U changed, C cancelled), price, volume, public volume, trustee, user, account

        boolean open() {
            return status.startsWith("O");
        }

        boolean buy() {
            return side.equals("B") || side.equals("C") || side.equals("L");
        }

        /** The position as the order pages read it: 1 open, 2 close (the app sends O / C). */
        String positionCode() {
            return position.equals("O") ? "1" : "2";
        }
    }

    private final MarketService market;
    private final TunnelServer tunnel;
    private final List<LoginService.User> users;
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private long nextNumber = 1001;
    private long nextConfirm = 5001;

    OrderService(MarketService market, TunnelServer tunnel, List<LoginService.User> users) {
        this.market = market;
        this.tunnel = tunnel;
        this.users = users;
    }

    /** Number of packed arguments of each order web method. */
    private static final Map<String, Integer> ARITY = new HashMap<>();
    static {
        ARITY.put("verifyStockOrder", 5);
        ARITY.put("verifyOrder", 6);
        ARITY.put("sendStockOrder", 10);
        ARITY.put("fetchOrders", 11);
        ARITY.put("fetchDeals", 5);
        ARITY.put("fetchDealById", 1);
        ARITY.put("cancelOrder", 8);
        ARITY.put("sendEditOrder", 12);
        ARITY.put("getEditOrderHistory", 4);
        ARITY.put("getCustomerCredit", 2);
        ARITY.put("getCustomerCreditByType", 3);
        ARITY.put("getEquity", 2);
        ARITY.put("sendTfexNewOrder", 23);
        ARITY.put("viewOrderTransaction", 11);
        ARITY.put("getDealInfo", 6);
        ARITY.put("viewCustomerCreditOnSendbox", 2);
    }

    /** Runs an order web method; returns null when there is no such method. */
    synchronized String call(String method, String packed) {
        Integer arity = ARITY.get(method);
        if (arity == null) {
            return null;
        }
        List<String> a = LoginService.unpack(packed, arity);
        switch (method) {
            case "verifyStockOrder": return verifyReply(check(a.get(4), a.get(0), a.get(1), num(a.get(2)), a.get(3), null, null));
            case "verifyOrder": return verifyReply(check(null, a.get(0), a.get(1), num(a.get(2)), a.get(3), null, null));
            case "sendStockOrder": return sendStock(a);
            case "fetchOrders": return orderList(a.get(0), a.get(7), false);
            case "fetchDeals": return dealInfo(num(a.get(1)));
            case "fetchDealById": return dealInfo(num(a.get(0)));
            case "cancelOrder": return cancel(a);
            case "sendEditOrder": return edit(a);
            case "getEditOrderHistory": return editHistory(num(a.get(1)));
            case "getCustomerCredit": return credit(a.get(0), a.get(1));
            case "getCustomerCreditByType": return credit(a.get(0), a.get(2));
            case "getEquity": return MarketService.amount(available(a.get(0)));
            case "sendTfexNewOrder": return sendTfex(a);
            case "viewOrderTransaction": return orderList(a.get(0), a.get(7), true);
            case "getDealInfo": return dealInfo(num(a.get(0)));
            case "viewCustomerCreditOnSendbox": return tfexCredit(a.get(0));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- checks

    /**
     * The refusal text for an order of account (null: not checked) on symbol, or null when it may
     * be sent. pin is checked when not null; position (O/C) is null for an equity order, whose
     * symbol is a security, else symbol is a TFEX series.
     */
    private String check(String account, String symbol, String side, long volume, String priceText, String position, String pin) {
        boolean tfex = position != null;
        if (account != null && userOf(account) == null) {
            return "Invalid account " + account;
        }
        if (pin != null && !userOf(account).pin.equals(pin)) {
            return "Invalid PIN";
        }
        MarketService.Security s = tfex ? null : market.security(symbol);
        MarketService.Series t = tfex ? market.series(symbol) : null;
        if (s == null && t == null) {
            return "Invalid symbol " + symbol;
        }
        if (!(tfex ? "LS" : "BSHC").contains(side) || side.length() != 1) {
            return "Invalid side " + side;
        }
        if (volume <= 0 || (s != null && volume % s.boardLot != 0)) {
            return "Volume must be a multiple of the board lot (" + (s != null ? s.boardLot : 1) + ")";
        }
        double price = limitPrice(priceText);
        if (price > 0) {
            double floor = s != null ? s.floor : t.floor;
            double ceiling = s != null ? s.ceiling : t.ceiling;
            if (price < floor - 1e-9 || price > ceiling + 1e-9) {
                return "Price " + MarketService.price(price) + " is outside the floor " + MarketService.price(floor) + " and the ceiling "
                        + MarketService.price(ceiling);
            }
            double tick = s != null ? MarketService.tickAbove(price) : t.tickSize;
            double steps = price / tick;
            if (Math.abs(steps - Math.rint(steps)) > 1e-6) {
                return "Price " + MarketService.price(price) + " is not on the tick size " + MarketService.plain(tick);
            }
        } else if (!priceText.matches("ATO|ATC|MP|MO|ML|-1")) {
            return "Invalid price " + priceText;
        }
        if (account != null && (side.equals("B") || "O".equals(position))) {
            double need = tfex ? 0.1 * volume * (price > 0 ? price : t.last > 0 ? t.last : t.prevSettle) * t.contractSize
                    : volume * (price > 0 ? price : s.ceiling);
            if (need > available(account) + 1e-6) {
                return "Insufficient credit: " + MarketService.amount(available(account)) + " available, "
                        + MarketService.amount(need) + " needed";
            }
        }
        return null;
    }

    private static double limitPrice(String priceText) {
        try {
            return Double.parseDouble(priceText.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String verifyReply(String refusal) {
        return new DataSetWriter().table("verify_result", "result_code", "result_message")
                .row(refusal == null ? 1 : -1, refusal == null ? "Please confirm your order." : refusal).build();
    }

    private LoginService.User userOf(String account) {
        for (LoginService.User u : users) {
            for (String item : u.accounts.split("/")) {
                String[] f = item.split(":");
                if ((f.length == 3 ? f[1] : item).trim().equals(account.trim()) && !account.trim().isEmpty()) {
                    return u;
                }
            }
        }
        return null;
    }

    /** The account's type as the user file gives it ("" for an account of no user). */
    synchronized String accountType(String account) {
        LoginService.User u = userOf(account);
        return u == null ? "" : u.accountType(account);
    }

    /** Credit left: the line less the open and matched buys, plus the matched sells (TFEX: margin of open contracts). */
    private double available(String account) {
        double used = 0;
        for (Order o : orders.values()) {
            if (!o.account.equals(account.trim())) {
                continue;
            }
            if (o.tfex) {
                MarketService.Series t = market.series(o.symbol);
                long contracts = o.position.equals("O") ? (o.open() ? o.volume : o.matched) : 0;
                used += 0.1 * contracts * (o.price > 0 ? o.price : t.last) * t.contractSize;
            } else if (o.side.equals("B")) {
                used += o.matchedValue + (o.open() ? (o.volume - o.matched) * (o.price > 0 ? o.price : market.security(o.symbol).ceiling) : 0);
            } else if (o.side.equals("S")) {
                used -= o.matchedValue;
            }
        }
        return (isTfexAccount(account) ? TFEX_LINE : CREDIT_LINE) - used;
    }

    private boolean isTfexAccount(String account) {
        LoginService.User u = userOf(account);
        return u != null && u.accounts.contains("T:" + account.trim() + ":");
    }

    // ---------------------------------------------------------------- new orders

    /** symbol, side, volume, price, public volume, validity, flag (2 NVDR), deposit type, account, PIN. */
    private String sendStock(List<String> a) {
        String refusal = check(a.get(8), a.get(0), a.get(1), num(a.get(2)), a.get(3), null, a.get(9));
        if (refusal != null) {
            return DataSetWriter.results(-1, refusal);
        }
        Order o = newOrder(a.get(8), false, a.get(0), a.get(1), num(a.get(2)), a.get(3));
        o.publicVolume = num(a.get(4));
        o.validity = a.get(5).isEmpty() ? "DAY" : a.get(5);
        o.trustee = "2".equals(a.get(6)) ? 2 : 0;
        return accept(o);
    }

    /** The 22 arguments of TfexWebService.sendTfexNewOrder and the PIN. */
    private String sendTfex(List<String> a) {
        String refusal = check(a.get(4), a.get(0), a.get(1), num(a.get(2)), a.get(3), a.get(6), a.get(22));
        if (refusal == null && !a.get(6).matches("[OC]")) {
            refusal = "Invalid position " + a.get(6);
        }
        if (refusal != null) {
            return DataSetWriter.results(-1, refusal);
        }
        Order o = newOrder(a.get(4), true, a.get(0), a.get(1), num(a.get(2)), a.get(3));
        o.position = a.get(6);
        o.publicVolume = num(a.get(5));
        o.validity = a.get(10).isEmpty() ? "DAY" : a.get(10);
        o.type = o.price > 0 ? "Limit" : a.get(21).isEmpty() ? "MP" : a.get(21);
        return accept(o);
    }

    private Order newOrder(String account, boolean tfex, String symbol, String side, long volume, String priceText) {
        Order o = new Order();
        o.number = nextNumber++;
        o.account = account.trim();
        o.tfex = tfex;
        o.sendDate = LocalDate.now(BANGKOK).format(DateTimeFormatter.BASIC_ISO_DATE);
        o.symbol = tfex ? market.series(symbol).name : market.security(symbol).symbol;
        o.side = side;
        o.volume = volume;
        o.priceText = priceText.trim();
        o.price = limitPrice(priceText);
        o.time = now();
        o.quote = o.time;
        o.history.add(historyRow(o, "I"));
        return o;
    }

    /** Books the order, sends its new-order event, matches it and answers its number. */
    private String accept(Order o) {
        orders.put(o.number, o);
        event(o, "1I", 0, 0);
        match(o);
        return DataSetWriter.results((int) o.number, "ok");
    }

    // ---------------------------------------------------------------- matching

    /**
     * Fills o against the best crossing price, repeatedly: a resting order of the book (earlier
     * first at one price) or the market's best opposite price (its depth_lots, then the next tick
     * once the last price moves there). A market order takes at most five steps of the market.
     */
    private void match(Order o) {
        int marketSteps = 0;
        while (o.open() && o.matched < o.volume) {
            Order rest = null;
            for (Order r : orders.values()) {
                if (r != o && r.open() && r.tfex == o.tfex && r.symbol.equals(o.symbol) && r.buy() != o.buy() && r.price > 0
                        && (o.price == 0 || (o.buy() ? r.price <= o.price + 1e-9 : r.price >= o.price - 1e-9))
                        && (rest == null || (o.buy() ? r.price < rest.price - 1e-9 : r.price > rest.price + 1e-9))) {
                    rest = r;
                }
            }
            double[] book = bookPrice(o);
            boolean bookCrosses = book != null && (o.price == 0 ? marketSteps < 5
                    : o.buy() ? book[0] <= o.price + 1e-9 : book[0] >= o.price - 1e-9);
            if (rest != null && (!bookCrosses || (o.buy() ? rest.price <= book[0] + 1e-9 : rest.price >= book[0] - 1e-9))) {
                fill(o, rest, rest.price, Math.min(o.volume - o.matched, rest.volume - rest.matched));
            } else if (bookCrosses) {
                marketSteps++;
                fill(o, null, book[0], Math.min(o.volume - o.matched, (long) book[1]));
            } else {
                break;
            }
        }
    }

    /** The market's best price against o and its volume (shares or contracts), or null outside the limits. */
    private double[] bookPrice(Order o) {
        if (o.tfex) {
            MarketService.Series t = market.series(o.symbol);
            double ref = t.last > 0 ? t.last : t.prevSettle;
            double p = o.buy() ? ref + t.tickSize : ref;
            return t.depthLots <= 0 || p > t.ceiling + 1e-9 || p < t.floor - 1e-9 ? null
                    : new double[] {Math.round(p * 100) / 100.0, t.depthLots};
        }
        MarketService.Security s = market.security(o.symbol);
        double ref = s.last > 0 ? s.last : s.prior;
        double p = o.buy() ? ref + MarketService.tickAbove(ref) : ref;
        return s.depthLots <= 0 || p > s.ceiling + 1e-9 || p < s.floor - 1e-9 ? null
                : new double[] {Math.round(p * 100) / 100.0, (double) s.depthLots * s.boardLot};
    }

    /** One deal of volume at price between o and rest (null: the market's book). */
    private void fill(Order o, Order rest, double price, long volume) {
        long lots = o.tfex ? volume : volume / market.security(o.symbol).boardLot;
        tunnel.publish(() -> market.trade(o.symbol, price, lots));
        for (String line : market.depthLines(o.symbol)) {
            tunnel.send(line);
        }
        for (Order x : rest == null ? List.of(o) : List.of(o, rest)) {
            x.matched += volume;
            x.matchedValue += price * volume;
            x.quote = now();
            x.deals.add(new String[] {Long.toString(volume), MarketService.price(price), x.quote, Long.toString(nextConfirm++)});
            if (x.matched >= x.volume) {
                x.status = "M";
            }
            event(x, x.tfex ? "2G" : "2E", volume, price);
            dealListener.accept(new String[] {userOf(x.account).id, x.account, x.symbol, "Order " + x.number + " "
                    + (x.buy() ? "buy " : "sell ") + x.symbol.trim() + " matched " + volume + " @ " + MarketService.price(price)});
        }
    }

    // ---------------------------------------------------------------- events

    /** Sends the order's event line: 0I for an equity order, #T9I for a TFEX one. */
    private void event(Order o, String type, long dealVolume, double dealPrice) {
        if (o.tfex) {
            tunnel.send("T#T9I" + type + String.join(";", o.account, Long.toString(o.number), o.sendDate, o.side, o.symbol,
                    o.positionCode(), Long.toString(o.volume), o.priceText, Long.toString(o.matched), Long.toString(o.publicVolume),
                    Long.toString(o.publicVolume), o.status, o.quote, o.type, o.time));
        } else {
            tunnel.send("E0I" + type + String.join(";", o.account, Long.toString(o.number), o.sendDate, o.side, o.symbol,
                    Long.toString(o.volume), o.priceText, Long.toString(o.matched), MarketService.amount(o.matchedValue),
                    Long.toString(o.publicVolume), o.status, o.time, Integer.toString(o.trustee), o.quote, "",
                    Long.toString(dealVolume), dealVolume > 0 ? MarketService.price(dealPrice) : "", "R" + o.number,
                    o.validity, MarketService.price(o.matched > 0 ? o.matchedValue / o.matched : o.price), Long.toString(o.number)));
        }
    }

    // ---------------------------------------------------------------- edit and cancel

    /** Equity: sendDate, orderNo, account, ..., pin (6th). TFEX: orderNo, account, sendDate, pin (4th). */
    private String cancel(List<String> a) {
        Order byFirst = orders.get(num(a.get(0)));
        boolean tfex = byFirst != null && byFirst.tfex;
        Order o = tfex ? byFirst : orders.get(num(a.get(1)));
        String pin = tfex ? a.get(3) : a.get(5);
        if (o == null || userOf(o.account) == null) {
            return DataSetWriter.results(-1, "Order not found");
        }
        if (!userOf(o.account).pin.equals(pin)) {
            return DataSetWriter.results(-2, "Invalid PIN");
        }
        if (!o.open()) {
            return DataSetWriter.results(-3, "Order " + o.number + " is not open");
        }
        o.status = "X";
        o.cancelTime = now();
        o.quote = o.cancelTime;
        o.history.add(historyRow(o, "C"));
        event(o, "3C", 0, 0);
        return DataSetWriter.results(0, "Cancel order " + o.number + " successful");
    }

    /** sessionKey, userId, orderNo, price, volume, symbol, account, public volume, trustee type, pin, ip, device. */
    private String edit(List<String> a) {
        Order o = orders.get(num(a.get(2)));
        String refusal = o == null ? "Order not found" : !o.open() ? "Order " + o.number + " is not open"
                : !userOf(o.account).pin.equals(a.get(9)) ? "Invalid PIN"
                : num(a.get(4)) <= o.matched ? "Volume must be above the matched volume " + o.matched
                : check(null, o.symbol, o.side, num(a.get(4)), a.get(3).isEmpty() ? o.priceText : a.get(3), o.tfex ? o.position : null, null);
        if (refusal != null) {
            return new DataSetWriter().table("TAB", "code", "message").row(-1, refusal).build();
        }
        o.volume = num(a.get(4));
        if (!a.get(3).isEmpty()) {
            o.priceText = a.get(3).trim();
            o.price = limitPrice(o.priceText);
        }
        o.publicVolume = num(a.get(7));
        o.trustee = (int) num(a.get(8));
        o.status = "OC";
        o.quote = now();
        o.history.add(historyRow(o, "U"));
        event(o, "3U", 0, 0);
        match(o);
        return new DataSetWriter().table("TAB", "code", "message").row(0, "Edit order " + o.number + " successful")
                .table("TABLE", "Column1").row("Y").build();
    }

    private String[] historyRow(Order o, String action) {
        return new String[] {now().replace(":", ""), action, o.priceText, Long.toString(o.volume), Long.toString(o.publicVolume),
                Integer.toString(o.trustee), userOf(o.account).id, o.account};
    }

    private String editHistory(long number) {
        DataSetWriter w = new DataSetWriter().table("Table", "sActivityTime", "cAction", "sPrice", "iVol", "iPublishVol",
                "iTrustNo", "sActivityUserNo", "sCustID");
        Order o = orders.get(number);
        if (o != null) {
            for (String[] h : o.history) {
                w.row((Object[]) h);
            }
        }
        return w.build();
    }

    // ---------------------------------------------------------------- lists

    /** The account's orders (status "" = all), newest first. */
    private String orderList(String account, String status, boolean tfex) {
        DataSetWriter w = new DataSetWriter();
        if (tfex) {
            w.table("ORDERS", "order_number", "side", "series", "position", "volume", "price", "price_type", "matched_volume",
                    "pub_vol", "pub_vol_disp", "status", "order_time", "quote", "sSendDate", "sOrdType");
        } else {
            w.table("ORDERS", "order_number", "side", "stock", "volume", "matched_volume", "matched_value", "pub_vol", "status",
                    "price", "price_to_set", "order_time", "trustee_id", "quote", "sSendDate", "ordertype");
        }
        List<Order> list = new ArrayList<>(orders.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            Order o = list.get(i);
            if (o.tfex != tfex || !o.account.equals(account.trim()) || !(status.isEmpty() || o.status.equals(status))) {
                continue;
            }
            if (tfex) {
                w.row(o.number, o.side, o.symbol, o.positionCode(), o.volume, o.priceText, o.type.toUpperCase(), o.matched,
                        o.publicVolume, o.publicVolume, o.status, o.time, o.quote, o.sendDate, o.validity);
            } else {
                w.row(o.number, o.side, o.symbol, o.volume, o.matched, MarketService.amount(o.matchedValue), o.publicVolume,
                        o.status, MarketService.price(o.price), o.priceText, o.time, o.trustee, o.quote, o.sendDate, "N");
            }
        }
        return w.build();
    }

    /** ORDER_INFO (equity and TFEX columns) and DEAL_CONFIRM of one order. */
    private String dealInfo(long number) {
        Order o = orders.get(number);
        DataSetWriter w = new DataSetWriter().table("ORDER_INFO", "order_number", "side", "stock", "series", "position",
                "volume", "pub_vol", "published", "matched_volume", "matched", "status", "price", "price_to_set", "price_type",
                "quote", "quote_time", "ttf", "order_time", "entry_time", "cancel_time", "cancel_entry", "cancel_trader",
                "entry_id", "entry_trade", "condition", "validity", "type", "sOPrice", "command_type", "sDevice", "stop_cond",
                "stop_price", "stop_series", "RejectMeaning");
        if (o != null) {
            w.row(o.number, o.side, o.symbol, o.symbol, o.tfex ? o.positionCode() : "", o.volume, o.publicVolume, o.publicVolume, o.matched,
                    o.matched, o.status, o.priceText, o.priceText, o.type.toUpperCase(), o.quote, o.quote, o.trustee, o.time,
                    o.time, o.cancelTime, o.cancelTime.isEmpty() ? "" : o.account, o.cancelTime.isEmpty() ? "" : o.account,
                    o.account, o.account, o.validity.equals("IOC") ? "I" : o.validity.equals("FOK") ? "F" : "", o.validity,
                    o.type, o.priceText, "N", "M", "", "", "", "");
        }
        w.table("DEAL_CONFIRM", "volume", "price", "match_time", "confirm_number");
        if (o != null) {
            for (String[] d : o.deals) {
                w.row((Object[]) d);
            }
        }
        return w.build();
    }

    /** CUSTOMER_CREDIT (cash account: credit type 1, buy limit) and the account's STOCK_POSITION from its deals. */
    private String credit(String account, String symbol) {
        DataSetWriter w = new DataSetWriter().table("CUSTOMER_CREDIT", "credit_type", "buy_credit_limit")
                .row(1, MarketService.amount(available(account)));
        w.table("STOCK_POSITION", "stock", "onhand", "position_type", "trustee_id");
        Map<String, Long> onhand = new LinkedHashMap<>();
        for (Order o : orders.values()) {
            if (!o.tfex && o.account.equals(account.trim()) && (o.side.equals("B") || o.side.equals("S"))) {
                onhand.merge(o.symbol, o.side.equals("B") ? o.matched : -o.matched, Long::sum);
            }
        }
        for (Map.Entry<String, Long> e : onhand.entrySet()) {
            if (e.getValue() != 0 && (symbol.isEmpty() || e.getKey().equalsIgnoreCase(symbol.trim()))) {
                w.row(e.getKey(), e.getValue(), "D", 0);
            }
        }
        return w.build();
    }

    /** ITDSD_Get_Cust_Info (EE, line left) and ITDSD_Get_Cust_Posi (net contracts per series and side). */
    private String tfexCredit(String account) {
        double left = available(account);
        DataSetWriter w = new DataSetWriter().table("ITDSD_Get_Cust_Info", "EE", "BuyLimit", "ActualComm", "LiquidationValue")
                .row(MarketService.amount(left), MarketService.amount(left), "0.00", MarketService.amount(TFEX_LINE));
        w.table("ITDSD_Get_Cust_Posi", "Series", "Side", "CurrentQty");
        Map<String, Long> net = new LinkedHashMap<>();
        for (Order o : orders.values()) {
            if (o.tfex && o.account.equals(account.trim())) {
                long signed = (o.side.equals("L") ? 1 : -1) * o.matched;
                net.merge(o.symbol, signed, Long::sum);
            }
        }
        for (Map.Entry<String, Long> e : net.entrySet()) {
            if (e.getValue() != 0) {
                w.row(e.getKey(), e.getValue() > 0 ? "L" : "S", Math.abs(e.getValue()));
            }
        }
        return w.build();
    }

    // ---------------------------------------------------------------- for PortfolioService

    /** The deals of the account's equity orders: symbol, B (buy, cover) or S, volume, price, confirm number. */
    synchronized List<String[]> equityDeals(String account) {
        List<String[]> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (!o.tfex && o.account.equals(account.trim())) {
                for (String[] d : o.deals) {
                    out.add(new String[] {o.symbol, o.buy() ? "B" : "S", d[0], d[1], d[3]});
                }
            }
        }
        return out;
    }

    /** The deals of the account's TFEX orders: series, L or S, contracts, price, confirm number. */
    synchronized List<String[]> tfexDeals(String account) {
        List<String[]> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.tfex && o.account.equals(account.trim())) {
                for (String[] d : o.deals) {
                    out.add(new String[] {o.symbol, o.side, d[0], d[1], d[3]});
                }
            }
        }
        return out;
    }

    /** The account's credit left (see available). */
    synchronized double creditLeft(String account) {
        return available(account);
    }

    // ---------------------------------------------------------------- helpers

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return LocalTime.now(BANGKOK).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /** Places the order of a met auto-trade condition (its command carries no PIN): its number; throws with the refusal. */
    synchronized long placeTriggered(String account, boolean tfex, String symbol, String side, long volume, String priceText, String position) {
        String refusal = check(account, symbol, side, volume, priceText, tfex ? position : null, null);
        if (refusal != null) {
            throw new IllegalArgumentException(refusal);
        }
        Order o = newOrder(account, tfex, symbol, side, volume, priceText);
        o.position = tfex ? position : "";
        o.validity = "DAY";
        accept(o);
        return o.number;
    }
}
