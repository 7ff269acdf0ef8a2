/*
 * Stand-in for the broker's servers, used by the start command and by tests. It is NOT a broker
 * server: it speaks just enough of the wire protocol (HTTP GET on loopback, as the README describes)
 * for the app's login job and the market data loaded after it:
 *  - the broker info document (/info/*); ASP's (info_*.php, the one broker the app tells apart
 *    by its address) puts the servers under /partner, so its login turns the partner-app entry on;
 *  - web methods (/svc/<Method>?p=[arg][arg]...): the login job's (LoginService: userAuthen,
 *    changePassword, changePincode, sendOtp, verifyOtp, skipOtp, savePdpaUser, checkHeartbeat,
 *    logout, fetchGrade, getAccountUserId, setStopOrderRegister) and the market's (MarketService: getAllInfo,
 *    getMarketStatus (alias loadMarketStatus), getTunnelConfig, getCommentAddress, getTfexInfo,
 *    getTfexMarketState), and the orders' (OrderService: a matching engine over the market; verify, send, list, deals,
 *    edit, cancel and credit of equity and TFEX orders, whose events it sends on the tunnel) and
 *    the portfolio's (PortfolioService: customer info, projected and realised P/L from those deals,
 *    TFEX positions, My Port's lists, risk settings per account and the risk report)
 *    and auto-trade's (AutoTradeService: registration, conditional orders sent, listed, cancelled
 *    and, when the market's price meets them after a trade, placed on the order desk);
 *  - the quote and market pages' web methods (QuoteService: snapshots, lists and rankings, top
 *    BBO, market/sector/industry figures, in-play, sale by price/time, index chart, favourites);
 *  - the 2FA and PDPA pages (/web/2fa, /web/pdpa), the chart page (/web/chart, QuoteService's SVG
 *    of the symbol's trades) and the broker's other web pages (/web/<page>: a page of that name
 *    listing the values the app passed);
 *  - news, finance and alerts (NewsService: news, user news, alerts per user checked after each
 *    trade, the push messages they and matched orders give, setRegistrationId; the /web/news, /web/newsitem,
 *    /web/finance and /web/calendar pages);
 *  - the streaming tunnel (TunnelServer): a plain TCP server on its own port (getTunnelPort, the
 *    port getTunnelConfig announces) sending UTF-8 lines ending in "\n": each new client first
 *    gets a snapshot of the market (equity lines 'E'+code: MT, IS, IE, SS, TP, OS, L+, LO;
 *    derivative lines 'T'+code padded to 4: ST, IU, TCF, CA8, SS, SU, TP, LS), then the lines of
 *    later changes: setLastPrice (an L+ line and the new depth's TP lines, or LS for a TFEX series) and kicks (KC<userId>,
 *    from kick() and when a new login of a user kicks its older session). Client input is ignored.
 *  - expire(userId) ends a user's sessions, as a server-side timeout would.
 * Users come from a plain text file (see stubs/server-data/users.txt), the market from another
 * (stubs/server-data/market.txt, by default next to the users file). Every answer is computed from
 * the server's own in-memory state (users, sessions, issued OTPs, PDPA acceptance, market prices
 * and the day's trades), which lives only as long as the server. It binds 127.0.0.1 only.
 * Run it alone with: java -cp <classes> stub.server.StandInServer [port] [usersFile] [marketFile]
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final TunnelServer tunnel;
    private final MarketService market;
    private final LoginService login;
    private NewsService news;
    private final QuoteService quotes;
    private final OrderService orders;
    private final PortfolioService portfolio;
    private final AutoTradeService autoTrade;

    private StandInServer(HttpServer http, ExecutorService pool, TunnelServer tunnel, MarketService market,
            LoginService login, QuoteService quotes, List<LoginService.User> users) {
        this.http = http;
        this.pool = pool;
        this.tunnel = tunnel;
        this.market = market;
        this.login = login;
        this.quotes = quotes;
        this.orders = new OrderService(market, tunnel, users);
        this.portfolio = new PortfolioService(market, orders, quotes);
        this.autoTrade = new AutoTradeService(market, orders, users);
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port) with the users of usersFile and the
     * market of the file market.txt in the same folder.
     */
    public static StandInServer start(int port, File usersFile) throws IOException {
        return start(port, usersFile, new File(usersFile.getAbsoluteFile().getParentFile(), "market.txt"));
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port) with the users of usersFile and the
     * market of marketFile; the tunnel gets a free port of its own.
     */
    public static StandInServer start(int port, File usersFile, File marketFile) throws IOException {
        java.util.List<LoginService.User> users = LoginService.loadUsers(usersFile);
        TunnelServer tunnel = new TunnelServer();
        HttpServer http = null;
        try {
            MarketService market = MarketService.load(marketFile, tunnel.getPort());
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            String baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
            LoginService login = new LoginService(baseUrl, users, userId -> tunnel.send("KC" + userId));
            QuoteService quotes = new QuoteService(market);
            login.favorites = quotes::favorites;
            StandInServer server = new StandInServer(http, pool, tunnel, market, login, quotes, users);
            server.news = NewsService.load(new File(usersFile.getAbsoluteFile().getParentFile(), "news.txt"), baseUrl, market);
            server.orders.dealListener = server.news::orderMatched;
            tunnel.start(market::snapshot);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException | RuntimeException e) {
            tunnel.stop();
            if (http != null) {
                http.stop(0);
            }
            throw e;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The port of the streaming tunnel on 127.0.0.1 (what getTunnelConfig announces). */
    public int getTunnelPort() {
        return tunnel.getPort();
    }

    /** Stops the HTTP server and the tunnel (closing every tunnel client). */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        tunnel.stop();
    }

    /**
     * Records a trade of volume at price on symbol and sends its line to every tunnel client: for
     * a main-board security (symbol matched without regard to case; volume in board lots) an L+
     * line and the ETP lines of its new depth, for a TFEX series (volume in contracts) an LS line.
     * Later snapshots and web replies show the new state, the alerts the new price meets fire (see
     * pushes) and the auto-trade conditions it meets send their orders.
     *
     * @throws IllegalArgumentException for an unknown symbol, a price outside the symbol's
     *                                  floor..ceiling or a volume below 1
     */
    public void setLastPrice(String symbol, double price, long volume) {
        tunnel.publish(() -> String.join("\n", market.trade(symbol, price, volume), String.join("\n", market.depthLines(symbol))).trim());
        news.checkAlerts();
        autoTrade.check();
    }

    /** The data of every push message the server would have sent (fired alerts, matched orders), oldest first. */
    public java.util.List<java.util.Map<String, String>> pushes() {
        return news.pushes();
    }

    /** The push token the app registered (setRegistrationId) for userId, or null. */
    public String pushTokenOf(String userId) {
        return news.tokenOf(userId);
    }

    /** The auto-trade legs as the server decoded them from the app's commands (AUTO columns and the rest), oldest first. */
    public List<java.util.Map<String, String>> autoTrades() {
        return autoTrade.legs();
    }

    /** Sends the kick line KC&lt;userId&gt; to every tunnel client. */
    public void kick(String userId) {
        tunnel.send("KC" + userId);
    }

    /** Ends userId's sessions on the server; the app's next heartbeat hears "expire". */
    public void expire(String userId) {
        login.expire(userId);
    }

    /** The code of the OTP last issued to userId by sendOtp (what the SMS would carry), or null. */
    public String lastOtp(String userId) {
        return login.lastOtp(userId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean partner = path.startsWith(PARTNER + "/");
            path = partner ? path.substring(PARTNER.length()) : path;
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "GET only");
            } else if (path.startsWith("/info/")) {
                send(ex, 200, "text/xml; charset=utf-8", infoXml(path.endsWith(".php")));
            } else if (path.startsWith("/svc/")) {
                String method = path.substring("/svc/".length());
                String packed = param(ex.getRequestURI().getRawQuery(), "p");
                String reply = login.call(method, packed, partner);
                if (reply == null) {
                    reply = market.call(method, packed);
                }
                if (reply == null) {
                    reply = news.call(method, packed);
                }
                if (reply == null) {
                    reply = quotes.call(method, packed);
                }
                if (reply == null) {
                    reply = orders.call(method, packed);
                }
                if (reply == null) {
                    reply = portfolio.call(method, packed);
                }
                if (reply == null) {
                    reply = autoTrade.call(method, packed);
                }
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Unknown method");
                } else {
                    send(ex, 200, reply.startsWith("<result>") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8", reply);
                }
            } else if (path.startsWith("/web/2fa")) {
                send(ex, 200, "text/html; charset=utf-8", twoFaPage(param(ex.getRequestURI().getRawQuery(), "page")));
            } else if (path.startsWith("/web/pdpa")) {
                send(ex, 200, "text/html; charset=utf-8", PDPA_PAGE);
            } else if (path.startsWith("/web/chart")) {
                send(ex, 200, "text/html; charset=utf-8", quotes.chartPage(param(ex.getRequestURI().getRawQuery(), "symbol")));
            } else if (path.startsWith("/web/")) {
                String page = news.page(path.substring("/web/".length()), ex.getRequestURI().getRawQuery());
                send(ex, 200, "text/html; charset=utf-8", page != null ? page : webPage(path.substring("/web/".length()), ex.getRequestURI().getRawQuery()));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    /** The path of the servers of a broker with a partner app. */
    private static final String PARTNER = "/partner";

    private String infoXml(boolean partner) {
        String svc = getBaseUrl() + (partner ? PARTNER : "") + "/svc";
        return "<result><code value=\"0\"/><description value=\"\"/>"
                + "<servername value=\"" + svc + "\"/><servernameorder value=\"" + svc + "\"/>"
                + "<servernameuser value=\"" + svc + "\"/><servernamealert value=\"" + svc + "\"/>"
                + "<servernamed value=\"" + svc + "\"/><servergrade value=\"" + svc + "\"/>"
                + "<session value=\"\"/></result>";
    }

    /** The 2FA page; its buttons call the app's WebViewJS.TwoFAFromWeb bridge. page: 1 ask, 2 verify, 3 skip allowed. */
    private static String twoFaPage(String page) {
        String body;
        if ("2".equals(page)) {
            body = "<p>Enter the OTP sent to your phone.</p><input id=\"otp\" inputmode=\"numeric\" maxlength=\"6\">"
                    + button("Verify", "'otp:'+document.getElementById('otp').value") + button("Resend", "'resend'");
        } else if ("3".equals(page)) {
            body = "<p>Two-factor authentication is available.</p>" + button("Enable", "'enable'") + button("Skip", "'skip'");
        } else {
            body = "<p>An OTP will be sent to your registered phone.</p>" + button("Send OTP", "'yes'") + button("Cancel", "'no'");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>2FA</title></head><body><h3>Two-factor authentication</h3>"
                + body + "</body></html>";
    }

    private static String button(String label, String jsValue) {
        return "<button onclick=\"if(window.WebViewJS)WebViewJS.TwoFAFromWeb(" + jsValue + ")\">" + label + "</button>";
    }

    private static final String PDPA_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>PDPA</title></head><body>"
            + "<h3>Personal data protection</h3><p>The broker keeps and uses your personal data to provide its services.</p>"
            + "<button onclick=\"if(window.WebViewJS)WebViewJS.acceptPDPAFromWeb('accept')\">Accept</button></body></html>";

    /** Any other broker web page (scan, calendar, what's new...): its name and the values the app passed. */
    private static String webPage(String name, String rawQuery) {
        StringBuilder rows = new StringBuilder();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                rows.append("<li>").append(escape(URLDecoder.decode(part, StandardCharsets.UTF_8))).append("</li>");
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(name) + "</title></head><body><h3>"
                + escape(name) + "</h3><ul>" + rows + "</ul></body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The URL-decoded (UTF-8) value of name in a raw query, or "" when absent. */
    static String param(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                int eq = part.indexOf('=');
                String key = eq < 0 ? part : part.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File users = new File(args.length > 1 ? args[1] : "stubs/server-data/users.txt");
        StandInServer server = args.length > 2 ? start(port, users, new File(args[2])) : start(port, users);
        System.out.println("Stand-in server at " + server.getBaseUrl()
                + " (info URL " + server.getBaseUrl() + "/info/info_AD_5_1_8.ashx), tunnel at 127.0.0.1:"
                + server.getTunnelPort());
    }
}
