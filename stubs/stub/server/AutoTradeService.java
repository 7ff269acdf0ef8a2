package stub.server;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The stand-in's auto-trade desk. It registers a user who accepts the auto-trade agreement
 * (getAccountName(user, true)), decodes the commands the app sends with sendOrder
 * ("EC" + code + ";" + [field][field]..., see app.trade.command): T1 (one condition), T2 (take
 * profit, trailing stop and cut loss legs under one reference), MM (the stop after an order) and
 * AX (cancel by reference), keeps each leg per account with its status (W waiting, S sent with
 * its order number, F failed with the desk's refusal, X cancelled, also the other legs of a
 * group-cancel T2 once one is sent) and lists them with
 * getAutoTradeOrders. After each trade (check) a waiting LAST condition that the symbol's last
 * price (a SET-filter one: the SET index's value) meets places its order through OrderService's
 * matching engine; conditions on other fields (SMA, HHV, LLV, DISH, RBLOW) keep waiting. It also
 * answers the portfolio-management page's checkAutoTrade (the waiting legs its T2 orders would
 * replace) and sendAutoTrade (cancels those and keeps the T2 orders). All methods are synchronized.
 */
final class AutoTradeService {

    private static final ZoneId BANGKOK = ZoneId.of("Asia/Bangkok");
    /** An order leg's fields in the order the command text carries them (app.trade.command.OrderDetail). */
    private static final String[] DETAIL = {"ref_no", "sub_type", "type_id", "user_id", "stock", "field_type", "operator_type",
            "value", "check_price", "account", "ord_side", "ord_volume", "ord_price", "expire_date", "channel", "group_cancel",
            "slip_page", "stop_time", "is_equity", "tfex_position", "message", "mm_src_ordno", "device"};
    private static final String[] AUTO = {"ref_no", "order_number", "type_id", "stock", "field_type", "operator_type", "value",
            "check_price", "ord_side", "ord_volume", "ord_price", "slip_page", "expire_date", "status", "time", "mtime", "message",
            "group_cancel", "mm_src_ordno", "tfex_position", "stop_time"};

    private final MarketService market;
    private final OrderService orders;
    private final List<LoginService.User> users;
    private final Set<String> registered = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Map<String, String>> legs = new ArrayList<>();
    private long nextRef = 1;

    AutoTradeService(MarketService market, OrderService orders, List<LoginService.User> users) {
        this.market = market;
        this.orders = orders;
        this.users = users;
    }

    private static final Map<String, Integer> ARITY = new HashMap<>();
    static {
        ARITY.put("getAccountName", 2);
        ARITY.put("sendOrder", 1);
        ARITY.put("getAutoTradeOrders", 7);
        ARITY.put("checkAutoTrade", 2);
        ARITY.put("sendAutoTrade", 3);
    }

    /** Runs an auto-trade web method; returns null when there is no such method. */
    synchronized String call(String method, String packed) {
        Integer arity = ARITY.get(method);
        if (arity == null) {
            return null;
        }
        List<String> a = LoginService.unpack(packed, arity);
        switch (method) {
            case "getAccountName": return accountName(a.get(0), Boolean.parseBoolean(a.get(1)));
            case "sendOrder": return send(a.get(0));
            case "getAutoTradeOrders": return list(a.get(1), a.get(2), a.get(5), Boolean.parseBoolean(a.get(6)));
            case "checkAutoTrade": {
                List<String> found = conflicts(a.get(0), a.get(1));
                return found.isEmpty() ? "ok" : String.join("\n", found);
            }
            case "sendAutoTrade": return sendRisk(a.get(1), a.get(2));
            default: return null;
        }
    }

    /** The user's id as the user file spells it once registered (register: accepted now), else "". */
    private String accountName(String userId, boolean register) {
        for (LoginService.User u : users) {
            if (u.id.equalsIgnoreCase(userId.trim())) {
                if (register) {
                    registered.add(u.id);
                }
                return registered.contains(u.id) ? u.id : "";
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- commands

    private String send(String text) {
        int semi = text.indexOf(';');
        if (!text.startsWith("EC") || semi < 0 || !text.endsWith("]")) {
            return DataSetWriter.results(-1, "Invalid command");
        }
        String code = text.substring(2, semi);
        List<String> f = Arrays.asList(text.substring(semi + 2, text.length() - 1).split("\\]\\[", -1));
        if (!registered.contains(f.get(0).trim()) && !code.equals("MM")) {
            return DataSetWriter.results(-1, "Please accept the auto trade agreement");
        }
        String time = LocalTime.now(BANGKOK).format(DateTimeFormatter.ofPattern("HHmmss"));
        switch (code) {
            case "T1": // account, days, one leg
                add(f.subList(2, 2 + DETAIL.length), nextRef++, f.get(1), time);
                return DataSetWriter.results(0, "ok");
            case "T2": { // account, symbol, side, days, count, the legs
                long ref = nextRef++;
                for (int i = 0, n = Integer.parseInt(f.get(4)); i < n; i++) {
                    add(f.subList(5 + i * DETAIL.length, 5 + (i + 1) * DETAIL.length), ref, f.get(3), time);
                }
                return DataSetWriter.results(0, "ok");
            }
            case "MM": { // enabled, the order it follows, one leg
                Map<String, String> leg = add(f.subList(2, 2 + DETAIL.length), nextRef++, "1", time);
                leg.put("mm_src_ordno", f.get(1));
                return DataSetWriter.results(0, "ok");
            }
            case "AX": { // account, market, count, then reference and symbol of each
                int cancelled = 0;
                for (int i = 0, n = Integer.parseInt(f.get(2)); i < n; i++) {
                    for (Map<String, String> leg : legs) {
                        if (leg.get("ref_no").equals(f.get(3 + 2 * i)) && leg.get("user_id").equalsIgnoreCase(f.get(0).trim())
                                && leg.get("status").matches("W|P|PM")) {
                            change(leg, "X", "");
                            cancelled++;
                        }
                    }
                }
                return cancelled > 0 ? DataSetWriter.results(0, "ok") : DataSetWriter.results(-1, "No waiting auto trade to cancel");
            }
            default:
                return DataSetWriter.results(-1, "Unknown command " + code);
        }
    }

    /** The T2 commands of the risk page ("|" between them), each its fields without "ECT2;". */
    private static List<List<String>> riskOrders(String orders) {
        List<List<String>> list = new ArrayList<>();
        for (String o : orders.split("\\|")) {
            if (o.startsWith("[") && o.endsWith("]")) {
                list.add(Arrays.asList(o.substring(1, o.length() - 1).split("\\]\\[", -1)));
            }
        }
        return list;
    }

    /** The account's waiting legs on a symbol and side of the orders: "symbol side (ref n)" each. */
    private List<String> conflicts(String account, String orders) {
        List<String> found = new ArrayList<>();
        for (List<String> f : riskOrders(orders)) {
            for (Map<String, String> leg : legs) {
                String text = conflictText(leg);
                if (leg.get("account").equals(account.trim()) && leg.get("status").equals("W") && leg.get("stock").equals(f.get(1))
                        && leg.get("ord_side").equals(f.get(2)) && !found.contains(text)) {
                    found.add(text);
                }
            }
        }
        return found;
    }

    private static String conflictText(Map<String, String> leg) {
        return leg.get("stock") + " " + leg.get("ord_side") + " (ref " + leg.get("ref_no") + ")";
    }

    /** Cancels the conflicting waiting legs and keeps each T2 order; one "symbol: result" line ("|") each. */
    private String sendRisk(String account, String orders) {
        List<String> replaced = conflicts(account, orders);
        for (Map<String, String> leg : legs) {
            if (replaced.contains(conflictText(leg))) {
                change(leg, "X", "Replaced by portfolio management");
            }
        }
        String time = LocalTime.now(BANGKOK).format(DateTimeFormatter.ofPattern("HHmmss"));
        List<String> results = new ArrayList<>();
        for (List<String> f : riskOrders(orders)) {
            long ref = nextRef++;
            for (int i = 0, n = Integer.parseInt(f.get(4)); i < n; i++) {
                add(f.subList(5 + i * DETAIL.length, 5 + (i + 1) * DETAIL.length), ref, f.get(3), time);
            }
            results.add(f.get(1) + ": ok (ref " + ref + ")");
        }
        return String.join("|", results);
    }

    private Map<String, String> add(List<String> fields, long ref, String days, String time) {
        Map<String, String> leg = new LinkedHashMap<>();
        for (int i = 0; i < DETAIL.length; i++) {
            leg.put(DETAIL[i], fields.get(i));
        }
        leg.put("ref_no", Long.toString(ref));
        leg.put("order_number", "0");
        leg.put("expire_date", LocalDate.now(BANGKOK).plusDays(Math.max(0, Long.parseLong(days.trim()) - 1))
                .format(DateTimeFormatter.BASIC_ISO_DATE));
        leg.put("status", "W");
        leg.put("time", time);
        leg.put("mtime", "");
        legs.add(leg);
        return leg;
    }

    private static void change(Map<String, String> leg, String status, String message) {
        leg.put("status", status);
        leg.put("message", message);
        leg.put("mtime", LocalTime.now(BANGKOK).format(DateTimeFormatter.ofPattern("HHmmss")));
    }

    /** The account's legs of algorithm algo (ALGMM: the MM legs); status "" = any; not history: the ones not cancelled. */
    private String list(String account, String algo, String status, boolean history) {
        DataSetWriter w = new DataSetWriter().table("AUTO", AUTO);
        for (Map<String, String> leg : legs) {
            if (leg.get("account").equals(account.trim()) && (leg.get("type_id").equals(algo) || ("ALG" + leg.get("type_id")).equals(algo))
                    && (status.isEmpty() || leg.get("status").equals(status)) && (history || !leg.get("status").equals("X"))) {
                Object[] row = new Object[AUTO.length];
                for (int i = 0; i < AUTO.length; i++) {
                    row[i] = leg.get(AUTO[i]);
                }
                w.row(row);
            }
        }
        return w.build();
    }

    // ---------------------------------------------------------------- triggers

    /** Sends the order of each waiting LAST condition that its symbol's last price now meets. */
    synchronized void check() {
        for (Map<String, String> leg : legs) {
            if (!leg.get("status").equals("W") || !leg.get("field_type").equals("LAST")) {
                continue;
            }
            boolean equity = leg.get("is_equity").equals("Y");
            // A SET-filter (ALGSF) condition watches the index the page names: SET for an equity order, SET50 for a series.
            double last = leg.get("type_id").equals("ALGSF") ? market.indexBySymbol(equity ? ".SET" : ".SET50").value
                    : equity ? market.security(leg.get("stock")).last : market.series(leg.get("stock")).last;
            double value = Double.parseDouble(leg.get("value"));
            boolean met = switch (leg.get("operator_type")) {
                case "1" -> last >= value - 1e-9;
                case "2" -> last <= value + 1e-9;
                case "3" -> last > value + 1e-9;
                case "4" -> last < value - 1e-9;
                default -> false;
            };
            if (last > 0 && met) {
                try {
                    leg.put("order_number", Long.toString(orders.placeTriggered(leg.get("account"), !equity, leg.get("stock"),
                            leg.get("ord_side"), Long.parseLong(leg.get("ord_volume")), leg.get("ord_price"), leg.get("tfex_position"))));
                    change(leg, "S", "");
                    for (Map<String, String> other : legs) {
                        if (leg.get("group_cancel").equals("Y") && other.get("ref_no").equals(leg.get("ref_no"))
                                && other.get("status").equals("W")) {
                            change(other, "X", "Group cancel");
                        }
                    }
                } catch (IllegalArgumentException e) {
                    change(leg, "F", e.getMessage());
                }
            }
        }
    }

    /** The legs as decoded from the commands, oldest first (for the tests). */
    synchronized List<Map<String, String>> legs() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> leg : legs) {
            copy.add(new LinkedHashMap<>(leg));
        }
        return copy;
    }
}
