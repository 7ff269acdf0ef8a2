/*
 * Holds all state in memory, built once by load from the news file and never written back, so
 * saved alerts, tokens and settings last only as long as the process. Each call unpacks its
 * arguments by the count in ARITY and dispatches to one handler. Alerts fire through fire only
 * when checkAlerts or orderMatched is called; fire prepends a user item, which later getUserNews,
 * getLogList and loadNotificationLog calls see, and a set atime keeps an alert from firing twice
 * until it is saved again.
 */
package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * News, finance and alerts of the stand-in server: the market news, positions and company figures
 * of the news file (see stubs/server-data/news.txt), and per user the push token, price alerts,
 * portfolio alerts, alert settings and the items pushed to the user. After each trade
 * ({@link #checkAlerts}) the alerts are evaluated against the market's prices; a fired alert
 * becomes a user news item, a notification-log entry and a push message, kept in
 * {@link #pushes} with the data keys the app's push services read. It answers getNews,
 * getUserNews, getPortfolioSymbols, setRegistrationId, getPriceAlerts, savePriceAlert, getLogList,
 * getAlertSnapshot, loadNotificationLog, getPortAlerts, savePortAlert, saveConfig, getUserAlert and
 * saveUserAlert (the four notification switches: market, order, broker, news), and builds
 * the news, news item, finance and calendar (the month's XD/XR... items) web pages. All methods are synchronized.
 */
final class NewsService {

    private static final ZoneId BANGKOK = ZoneId.of("Asia/Bangkok");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAGE = 20;

    private static final class Item {
        int id;
        String type;
        String symbol;
        String time;
        boolean pinned;
        String title;
        String user = "";
    }

    private static final class Position {
        String account;
        String symbol;
        long onhand;
        double average;
    }

    private static final class PriceAlert {
        String stock;
        String field;
        int operator;
        double value;
        String memo;
        String atime = "";
    }

    private static final class PortAlert {
        String user;
        String account;
        String stock;
        String type;
        String ttf;
        double costPct;
        double changePct;
        String atime = "";
    }

    private static final Map<String, Integer> ARITY = new HashMap<>();
    static {
        ARITY.put("getNews", 6);
        ARITY.put("getUserNews", 3);
        ARITY.put("getPortfolioSymbols", 1);
        ARITY.put("setRegistrationId", 4);
        ARITY.put("getPriceAlerts", 1);
        ARITY.put("savePriceAlert", 8);
        ARITY.put("getLogList", 1);
        ARITY.put("getAlertSnapshot", 1);
        ARITY.put("loadNotificationLog", 2);
        ARITY.put("getPortAlerts", 1);
        ARITY.put("savePortAlert", 8);
        ARITY.put("saveConfig", 6);
        ARITY.put("getUserAlert", 1);
        ARITY.put("saveUserAlert", 3);
    }

    private final String baseUrl;
    private final MarketService market;
    private final List<Item> items = new ArrayList<>();
    private final List<Position> positions = new ArrayList<>();
    private final Map<String, double[]> finance = new HashMap<>();
    private final List<String[]> calendar = new ArrayList<>(); // type, symbol, date, detail
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<PriceAlert>> priceAlerts = new HashMap<>();
    private final List<PortAlert> portAlerts = new ArrayList<>();
    private final Map<String, String[]> settings = new HashMap<>();
    private final List<Map<String, String>> pushes = new ArrayList<>();
    private int nextId = 9001;

    private NewsService(String baseUrl, MarketService market) {
        this.baseUrl = baseUrl;
        this.market = market;
    }

    /** Reads the news file; baseUrl is where the stand-in serves its web pages. */
    static NewsService load(File file, String baseUrl, MarketService market) throws IOException {
        NewsService n = new NewsService(baseUrl, market);
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] f = t.split("\\s+");
            try {
                if (f[0].equals("NEWS") && f.length > 7) {
                    Item i = new Item();
                    i.id = Integer.parseInt(f[1]);
                    i.type = f[2];
                    i.symbol = f[3].equals("-") ? "" : f[3];
                    i.time = f[4] + " " + f[5];
                    i.pinned = f[6].equalsIgnoreCase("Y");
                    i.title = t.split("\\s+", 8)[7];
                    n.items.add(i);
                } else if (f[0].equals("POSITION") && f.length == 5) {
                    Position p = new Position();
                    p.account = f[1];
                    p.symbol = f[2];
                    p.onhand = Long.parseLong(f[3]);
                    p.average = Double.parseDouble(f[4]);
                    n.positions.add(p);
                } else if (f[0].equals("CALENDAR") && f.length > 4) {
                    n.calendar.add(new String[] {f[1], f[2], f[3], t.split("\\s+", 5)[4]});
                } else if (f[0].equals("FINANCE") && f.length == 5) {
                    n.finance.put(f[1], new double[] {Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])});
                } else {
                    throw new IllegalArgumentException("bad record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        // newest first, as the feeds list them
        n.items.sort((a, b) -> b.time.compareTo(a.time));
        return n;
    }

    /** Runs a news or alert web method; returns null when there is no such method. */
    synchronized String call(String method, String packed) {
        Integer arity = ARITY.get(method);
        if (arity == null) {
            return null;
        }
        List<String> a = LoginService.unpack(packed, arity);
        switch (method) {
            case "getNews": return news(a.get(0), a.get(2), a.get(4), a.get(5));
            case "getUserNews": return feed("NEWS_FEEDS", userItems(a.get(0)), a.get(2));
            case "getPortfolioSymbols": return portfolioSymbols(a.get(0));
            case "setRegistrationId":
                tokens.put(a.get(0).toLowerCase(Locale.ROOT), a.get(1));
                return "true";
            case "getPriceAlerts": return priceAlertTable(a.get(0));
            case "savePriceAlert": return savePriceAlert(a);
            case "getLogList": return logList(a.get(0));
            case "getAlertSnapshot": {
                String[] f = settingsOf(a.get(0));
                return new DataSetWriter().table("TABLE1", "sRecvSumm", "sPortSumm", "sRecvAdver").row(f[0], f[1], f[2]).build();
            }
            case "getUserAlert": return new DataSetWriter().table("TABLE1", "sRecvSumm", "sPortSumm", "sRecvAdver", "sEnable_Flag")
                    .row((Object[]) settingsOf(a.get(0))).build();
            case "saveUserAlert": {
                // M market summary, P order (portfolio) summary, AD broker notices, N news
                int k = List.of("M", "P", "AD", "N").indexOf(a.get(1));
                if (k < 0) {
                    return "Unknown alert type " + a.get(1);
                }
                settingsOf(a.get(0))[k] = yn(a.get(2));
                return "ok";
            }
            case "loadNotificationLog": return notificationLog(a.get(0), toInt(a.get(1)));
            case "getPortAlerts": return portAlertTables(a.get(0));
            case "savePortAlert": return savePortAlert(a);
            case "saveConfig": {
                // receive broker, market and order notifications
                String[] f = settingsOf(a.get(0));
                f[0] = yn(a.get(2));
                f[1] = yn(a.get(3));
                f[2] = yn(a.get(1));
                return "OK";
            }
            default: return null;
        }
    }

    /** The push token setRegistrationId last registered for userId, or null. */
    synchronized String tokenOf(String userId) {
        return tokens.get(userId.toLowerCase(Locale.ROOT));
    }

    /** The data of every push message so far, oldest first. */
    synchronized List<Map<String, String>> pushes() {
        return new ArrayList<>(pushes);
    }

    // ---------------------------------------------------------------- news

    /** sourceMode S: news of searchSymbol; P: of the positions of account portfolio; F: none kept. */
    private String news(String sourceMode, String portfolio, String symbol, String lastNewsId) {
        List<String> symbols = new ArrayList<>();
        if (sourceMode.equals("S")) {
            symbols.add(symbol);
        } else if (sourceMode.equals("P")) {
            for (Position p : positions) {
                if (p.account.equals(portfolio)) {
                    symbols.add(p.symbol);
                }
            }
        }
        List<Item> list = new ArrayList<>();
        for (Item i : items) {
            if (i.user.isEmpty() && (i.symbol.isEmpty() || symbols.contains(i.symbol))) {
                list.add(i);
            }
        }
        return feed("NEWS", list, lastNewsId);
    }

    private List<Item> userItems(String user) {
        List<Item> list = new ArrayList<>();
        for (Item i : items) {
            if (i.user.equalsIgnoreCase(user)) {
                list.add(i);
            }
        }
        return list;
    }

    /** A page of list in table name: the items after lastNewsId ("" = from the first). */
    private String feed(String name, List<Item> list, String lastNewsId) {
        int from = 0;
        for (int k = 0; k < list.size(); k++) {
            if (String.valueOf(list.get(k).id).equals(lastNewsId.trim())) {
                from = k + 1;
            }
        }
        DataSetWriter w = new DataSetWriter().table(name, "sFeedId", "sType", "sTitle", "sTimeStamp", "sUrl", "sImgUrl", "sPinStatus");
        for (Item i : list.subList(from, Math.min(list.size(), from + PAGE))) {
            w.row(i.id, i.type, i.title, i.time, itemUrl(i.id), "", i.pinned ? "Y" : "N");
        }
        return w.build();
    }

    private String itemUrl(int id) {
        return baseUrl + "/web/newsitem?id=" + id;
    }

    private String portfolioSymbols(String account) {
        List<String> list = new ArrayList<>();
        for (Position p : positions) {
            if (p.account.equals(account)) {
                list.add("'" + p.symbol + "'");
            }
        }
        return String.join(",", list);
    }

    // ---------------------------------------------------------------- alerts

    private List<PriceAlert> alertsOf(String user) {
        return priceAlerts.computeIfAbsent(user.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
    }

    private String[] settingsOf(String user) {
        return settings.computeIfAbsent(user.toLowerCase(Locale.ROOT), k -> new String[] {"Y", "Y", "Y", "Y"});
    }

    private String priceAlertTable(String user) {
        DataSetWriter w = new DataSetWriter().table("TABLE1", "stock", "field", "operator", "value", "memo", "atime");
        for (PriceAlert p : alertsOf(user)) {
            w.row(p.stock, p.field, p.operator, MarketService.plain(p.value), p.memo, p.atime);
        }
        return w.build();
    }

    /** user, symbol, field, operator, enabled, value, alertId (-1 = delete), memo. */
    private String savePriceAlert(List<String> a) {
        String stock = a.get(1).trim().toUpperCase(Locale.ROOT);
        int operator = toInt(a.get(3));
        List<PriceAlert> list = alertsOf(a.get(0));
        PriceAlert found = null;
        for (PriceAlert p : list) {
            if (p.stock.equals(stock) && p.field.equals(a.get(2)) && p.operator == operator) {
                found = p;
            }
        }
        if (toInt(a.get(6)) == -1) {
            list.remove(found);
            return "OK";
        }
        if (market.figures(stock) == null || !(a.get(2).equals("LAST") || a.get(2).equals("PCHG")) || operator < 1 || operator > 3) {
            return "Invalid alert: " + stock;
        }
        if (found == null) {
            found = new PriceAlert();
            found.stock = stock;
            found.field = a.get(2);
            found.operator = operator;
            list.add(0, found);
        }
        found.value = Double.parseDouble(a.get(5));
        found.memo = a.get(7);
        found.atime = "";
        return "OK";
    }

    private String logList(String user) {
        DataSetWriter w = new DataSetWriter().table("TAB", "sMessage", "sTime");
        for (Item i : userItems(user)) {
            w.row(i.title, i.time);
        }
        return w.build();
    }

    private String notificationLog(String user, int page) {
        List<Item> list = userItems(user);
        DataSetWriter w = new DataSetWriter().table("TAB", "iMsgID", "sMessage", "sSendDate");
        for (Item i : list.subList(Math.min(list.size(), page * PAGE), Math.min(list.size(), (page + 1) * PAGE))) {
            w.row(i.id, i.title, i.time);
        }
        return w.build();
    }

    private String portAlertTables(String account) {
        DataSetWriter w = new DataSetWriter().table("TABLE1", "stock", "stock_type", "trustee_id", "cost_pct", "change_pct", "atime");
        for (PortAlert p : portAlerts) {
            if (p.account.equals(account)) {
                w.row(p.stock, p.type, p.ttf, MarketService.plain(p.costPct), MarketService.plain(p.changePct), p.atime);
            }
        }
        w.table("stock_position", "stock", "onhand", "position_type", "trustee_id");
        for (Position p : positions) {
            if (p.account.equals(account)) {
                w.row(p.symbol, p.onhand, "", "0");
            }
        }
        return w.build();
    }

    /** user, account, stock, type, ttf, costPct, chgPct, onhand; both percentages 0 = clear. */
    private String savePortAlert(List<String> a) {
        String ttf = toInt(a.get(4)) == 0 ? "0" : a.get(4);
        PortAlert found = null;
        for (PortAlert p : portAlerts) {
            if (p.account.equals(a.get(1)) && p.stock.equals(a.get(2)) && p.type.equals(a.get(3)) && p.ttf.equals(ttf)) {
                found = p;
            }
        }
        double cost = Double.parseDouble(a.get(5));
        double change = Double.parseDouble(a.get(6));
        portAlerts.remove(found);
        if (cost != 0 || change != 0) {
            PortAlert p = new PortAlert();
            p.user = a.get(0);
            p.account = a.get(1);
            p.stock = a.get(2);
            p.type = a.get(3);
            p.ttf = ttf;
            p.costPct = cost;
            p.changePct = change;
            portAlerts.add(p);
        }
        return "OK";
    }

    /** Evaluates every alert not yet fired against the market's last prices; fires those met. */
    synchronized void checkAlerts() {
        for (Map.Entry<String, List<PriceAlert>> e : priceAlerts.entrySet()) {
            for (PriceAlert p : e.getValue()) {
                double[] f = market.figures(p.stock);
                if (p.atime.isEmpty() && f != null && f[1] > 0) {
                    double now = p.field.equals("LAST") ? f[1] : (f[1] - f[0]) / f[0] * 100;
                    boolean met = p.operator == 1 ? Math.abs(now - p.value) < 1e-9 : p.operator == 2 ? now >= p.value - 1e-9 : now <= p.value + 1e-9;
                    if (met) {
                        p.atime = fire(e.getKey(), "", "PriceAlert", p.stock, p.stock + " " + (p.field.equals("LAST") ? "Last " + MarketService.plain(now)
                                : "%Change " + MarketService.price(now)) + " reached " + (p.operator == 1 ? "=" : p.operator == 2 ? ">=" : "<=") + " "
                                + MarketService.plain(p.value) + (p.memo.isEmpty() ? "" : " (" + p.memo + ")"));
                    }
                }
            }
        }
        for (PortAlert p : portAlerts) {
            double[] f = market.figures(p.stock);
            for (Position pos : positions) {
                if (p.atime.isEmpty() && f != null && f[1] > 0 && pos.account.equals(p.account) && pos.symbol.equals(p.stock)) {
                    double cost = (f[1] - pos.average) / pos.average * 100;
                    double change = (f[1] - f[0]) / f[0] * 100;
                    if (reached(cost, p.costPct) || reached(change, p.changePct)) {
                        p.atime = fire(p.user, p.account, "PortAlert", p.stock, p.stock + " %Cost " + MarketService.price(cost)
                                + " %Chg " + MarketService.price(change) + " at " + MarketService.price(f[1]));
                    }
                }
            }
        }
    }

    /** A deal of an order (user, account, symbol, text, as OrderService tells it): its push message. */
    synchronized void orderMatched(String[] deal) {
        fire(deal[0], deal[1], "Order", deal[2], deal[3]);
    }

    /** A positive limit is reached from above it, a negative one from below; 0 is no limit. */
    private static boolean reached(double now, double limit) {
        return limit > 0 ? now >= limit : limit < 0 && now <= limit;
    }

    /** Keeps the user news item and its push message; returns the alert time (HH:mm:ss). */
    private String fire(String user, String account, String type, String symbol, String message) {
        Item i = new Item();
        i.id = nextId++;
        i.type = type;
        i.symbol = symbol;
        i.time = LocalDateTime.now(BANGKOK).format(STAMP);
        i.title = message;
        i.user = user;
        items.add(0, i);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("message", message);
        data.put("url", itemUrl(i.id));
        data.put("urlimg", "");
        data.put("type", type);
        data.put("timeStamp", i.time);
        data.put("feedId", String.valueOf(i.id));
        data.put("userLogin", user);
        data.put("accountno", account);
        data.put("showNotification", "Y");
        data.put("brokername", "");
        pushes.add(Collections.unmodifiableMap(data));
        return i.time.substring(11);
    }

    // ---------------------------------------------------------------- web pages

    /** The news, news item, finance and calendar pages (/web/news, /web/newsitem, /web/finance, /web/calendar); null for others. */
    synchronized String page(String name, String rawQuery) {
        StringBuilder b = new StringBuilder();
        String symbol = StandInServer.param(rawQuery, "symbol").replace("'", "").toUpperCase(Locale.ROOT);
        if (name.equals("news")) {
            List<String> symbols = List.of(symbol.split(","));
            b.append("<h3>News ").append(StandInServer.escape(symbol)).append("</h3><ul>");
            for (Item i : items) {
                if (i.user.isEmpty() && (symbol.isEmpty() || symbols.contains(i.symbol))) {
                    b.append("<li><a href=\"").append(itemUrl(i.id)).append("\">").append(StandInServer.escape(i.title))
                            .append("</a> <small>").append(i.time).append("</small></li>");
                }
            }
            b.append("</ul>");
        } else if (name.equals("newsitem")) {
            for (Item i : items) {
                if (String.valueOf(i.id).equals(StandInServer.param(rawQuery, "id"))) {
                    b.append("<h3>").append(StandInServer.escape(i.title)).append("</h3><p>").append(StandInServer.escape(i.symbol))
                            .append(" ").append(i.time).append("</p>");
                }
            }
        } else if (name.equals("finance")) {
            double[] f = market.figures(symbol);
            b.append("<h3>Finance ").append(StandInServer.escape(symbol)).append("</h3><table>");
            if (f != null) {
                double last = f[1] > 0 ? f[1] : f[0];
                double[] c = finance.getOrDefault(symbol, new double[3]);
                row(b, "Prior", MarketService.price(f[0]));
                row(b, "Last", MarketService.price(last));
                row(b, "Change", MarketService.price(last - f[0]) + " (" + MarketService.price((last - f[0]) / f[0] * 100) + "%)");
                row(b, "High / Low", MarketService.price(f[2]) + " / " + MarketService.price(f[3]));
                row(b, "Volume", MarketService.plain(f[4]));
                row(b, "Value", MarketService.amount(f[5]));
                row(b, "EPS", MarketService.price(c[0]));
                row(b, "P/E", c[0] > 0 ? MarketService.price(last / c[0]) : "-");
                row(b, "P/BV", c[1] > 0 ? MarketService.price(last / c[1]) : "-");
                row(b, "Dividend yield", MarketService.price(c[2] / last * 100) + "%");
            }
            b.append("</table>");
        } else if (name.equals("calendar")) {
            String type = StandInServer.param(rawQuery, "symbol_type");
            String month = StandInServer.param(rawQuery, "year") + "-" + StandInServer.param(rawQuery, "month");
            b.append("<h3>Calendar ").append(StandInServer.escape(type + " " + month)).append("</h3><ul>");
            for (String[] c : calendar) {
                if (c[0].equals(type) && c[2].startsWith(month)) {
                    b.append("<li>").append(c[2]).append(" ").append(c[1]).append(" ").append(StandInServer.escape(c[3])).append("</li>");
                }
            }
            b.append("</ul>");
        } else {
            return null;
        }
        // setsymbols(list) is what the app calls (javascript:setsymbols('...')) to change symbols, and
        // ClickFromApp_GetWebService(year, month, type) what the calendar page calls for another month.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title><script>"
                + "function setsymbols(s){var q=new URLSearchParams(location.search);q.set('symbol',s);location.search=q.toString();}"
                + "function ClickFromApp_GetWebService(y,m,t){var q=new URLSearchParams(location.search);q.set('year',y);q.set('month',m);"
                + "q.set('symbol_type',t);location.search=q.toString();}"
                + "</script></head><body>" + b + "</body></html>";
    }

    private static void row(StringBuilder b, String label, String value) {
        b.append("<tr><th>").append(label).append("</th><td>").append(value).append("</td></tr>");
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String yn(String flag) {
        return Boolean.parseBoolean(flag.trim()) ? "Y" : "N";
    }
}
