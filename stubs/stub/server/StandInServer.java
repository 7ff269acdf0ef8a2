/*
 * Stand-in for the broker's servers, used by the start command and by tests. It is NOT a broker
 * server: it speaks just enough of the wire protocol (HTTP GET on loopback, as the README describes)
 * for the app's login job: the broker info document (/info/*), the login-job web methods
 * (/svc/<Method>?p=[arg][arg]...: userAuthen, changePassword, changePincode, sendOtp, verifyOtp,
 * skipOtp, savePdpaUser, checkHeartbeat, logout, fetchGrade) and the 2FA and PDPA pages
 * (/web/2fa, /web/pdpa). Users come from a plain text file (see stubs/server-data/users.txt);
 * every answer is computed from the server's own in-memory state (users, sessions, issued OTPs,
 * PDPA acceptance), which lives only as long as the server. It binds 127.0.0.1 only.
 * Run it alone with: java -cp <classes> stub.server.StandInServer [port] [usersFile]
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final LoginService login;

    private StandInServer(HttpServer http, ExecutorService pool, LoginService login) {
        this.http = http;
        this.pool = pool;
        this.login = login;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the users of usersFile. */
    public static StandInServer start(int port, File usersFile) throws IOException {
        java.util.List<LoginService.User> users = LoginService.loadUsers(usersFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        String baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        StandInServer server = new StandInServer(http, pool, new LoginService(baseUrl, users));
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The code of the OTP last issued to userId by sendOtp (what the SMS would carry), or null. */
    public String lastOtp(String userId) {
        return login.lastOtp(userId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "GET only");
            } else if (path.startsWith("/info/")) {
                send(ex, 200, "text/xml; charset=utf-8", infoXml());
            } else if (path.startsWith("/svc/")) {
                String reply = login.call(path.substring("/svc/".length()), param(ex.getRequestURI().getRawQuery(), "p"));
                if (reply == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Unknown method");
                } else {
                    send(ex, 200, reply.startsWith("<result>") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8", reply);
                }
            } else if (path.startsWith("/web/2fa")) {
                send(ex, 200, "text/html; charset=utf-8", twoFaPage(param(ex.getRequestURI().getRawQuery(), "page")));
            } else if (path.startsWith("/web/pdpa")) {
                send(ex, 200, "text/html; charset=utf-8", PDPA_PAGE);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private String infoXml() {
        String svc = getBaseUrl() + "/svc";
        return "<result><code value=\"0\"/><description value=\"\"/>"
                + "<servername value=\"" + svc + "\"/><servernameorder value=\"" + svc + "\"/>"
                + "<servernameuser value=\"" + svc + "\"/><servernamealert value=\"" + svc + "\"/>"
                + "<servernamed value=\"\"/><servergrade value=\"" + svc + "\"/>"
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

    /** The URL-decoded (UTF-8) value of name in a raw query, or "" when absent. */
    private static String param(String rawQuery, String name) {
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
        StandInServer server = start(port, users);
        System.out.println("Stand-in server at " + server.getBaseUrl()
                + " (info URL " + server.getBaseUrl() + "/info/info_AD_5_1_8.ashx)");
    }
}
