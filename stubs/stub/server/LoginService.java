package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The login job's web methods and the state behind them: users (from the user file; password and
 * PIN changes are kept in memory only), sessions, the OTP issued per user and PDPA acceptance.
 * Also getAccountUserId, which answers from the same users. When a login kicks an older session
 * of the same user, the kick listener gets the login id that older session used (the server
 * sends it as a KC line on the tunnel). All methods are synchronized; one instance serves one
 * StandInServer.
 */
final class LoginService {

    /** Key and IV the app uses to encrypt the OTP it sends (TwoFaWebDialogFragment). */
    private static final byte[] OTP_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OTP_IV = "YOUR_16_BYTE_IV_".getBytes(StandardCharsets.US_ASCII);
    private static final long OTP_LIFETIME_MS = 5 * 60 * 1000L;

    static final class User {
        final String id;
        String password;
        String pin;
        final String accounts;
        boolean mustChangePassword;
        boolean mustResetPin;
        final boolean requiresOtp;
        boolean pdpaAccepted;
        final String phone;
        final String maskedPhone;
        final boolean forceUpdate;
        final String grade;
        /** The type of each account of accounts, in its order (the customer info's sAccType). */
        final String[] accountTypes;
        /** The auto-trade options the broker offers this user (BrokerControl supportautotradeandroid). */
        final String autoTradeOptions;
        /** Accepted the auto-trade agreement (setStopOrderRegister); getAccountUserId tells the app. */
        boolean autoTrade = true;

        User(String[] f) {
            id = f[0];
            password = f[1];
            pin = f[2];
            accounts = f[3];
            mustChangePassword = f[4].equalsIgnoreCase("F");
            mustResetPin = f[5].equalsIgnoreCase("Y");
            requiresOtp = f[6].equalsIgnoreCase("Y");
            pdpaAccepted = f[7].equalsIgnoreCase("Y");
            phone = f[8];
            maskedPhone = f[9];
            forceUpdate = f[10].equalsIgnoreCase("Y");
            grade = f[11];
            accountTypes = f[12].split("/");
            autoTradeOptions = f[13];
        }

        /** The type of one of the user's accounts ("" when the file gives none). */
        String accountType(String account) {
            String[] items = accounts.split("/");
            for (int i = 0; i < items.length && i < accountTypes.length; i++) {
                String[] p = items[i].split(":");
                if ((p.length == 3 ? p[1] : items[i]).trim().equals(account.trim())) {
                    return accountTypes[i];
                }
            }
            return "";
        }
    }

    private enum State { ACTIVE, KICKED, ENDED }

    private static final class Session {
        final int number;
        final User user;
        /** The user id as the app sent it at login (the app compares KC lines with it). */
        final String loginId;
        State state = State.ACTIVE;

        Session(int number, User user, String loginId) {
            this.number = number;
            this.user = user;
            this.loginId = loginId;
        }
    }

    private static final class Otp {
        final String code;
        final String ref;
        final long expiresAt;

        Otp(String code, String ref, long expiresAt) {
            this.code = code;
            this.ref = ref;
            this.expiresAt = expiresAt;
        }
    }

    /** Number of packed arguments each method takes (extra pieces are joined into the last one). */
    private static final Map<String, Integer> ARITY = new HashMap<>();
    static {
        ARITY.put("userAuthen", 1);
        ARITY.put("changePassword", 4);
        ARITY.put("changePincode", 2);
        ARITY.put("sendOtp", 6);
        ARITY.put("verifyOtp", 8);
        ARITY.put("skipOtp", 2);
        ARITY.put("savePdpaUser", 1);
        ARITY.put("checkHeartbeat", 1);
        ARITY.put("logout", 5);
        ARITY.put("fetchGrade", 3);
        ARITY.put("getAccountUserId", 1);
        ARITY.put("setStopOrderRegister", 2);
    }

    private static final Set<String> AUTHEN_KEYS = Set.of(
            "user_id", "password", "app", "new_login", "efin_user", "token", "channel", "device");
    private static final Set<String> HEARTBEAT_KEYS = Set.of(
            "user_id", "session", "web_ip", "conn_mode", "tunnel_info");

    private final String baseUrl;
    private final Consumer<String> kickListener;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, String> lastIssued = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextSession = 1001;
    private User lastLoggedIn;
    /** The five favourite lists of a user id (QuoteService keeps them), sent as CONFIG FAV1..5. */
    java.util.function.Function<String, String[]> favorites;

    /** kickListener gets the login id of each session a newer login of the same user kicks. */
    LoginService(String baseUrl, List<User> userList, Consumer<String> kickListener) {
        this.baseUrl = baseUrl;
        this.kickListener = kickListener;
        for (User u : userList) {
            users.put(u.id.toLowerCase(), u);
        }
    }

    /**
     * Reads the user file: one user per line, 12 whitespace-separated columns, '-' for an empty
     * value, '#' starts a comment line.
     */
    static List<User> loadUsers(File file) throws IOException {
        List<User> list = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] f = t.split("\\s+");
            if (f.length != 14) {
                throw new IOException(file + ":" + lineNo + ": expected 14 columns, found " + f.length);
            }
            for (int i = 0; i < f.length; i++) {
                if (f[i].equals("-")) {
                    f[i] = "";
                }
            }
            list.add(new User(f));
        }
        return list;
    }

    /** Runs a web method (partner: for a broker with a partner app); returns null when there is no such method. */
    synchronized String call(String method, String packed, boolean partner) {
        Integer arity = ARITY.get(method);
        if (arity == null) {
            return null;
        }
        List<String> a = unpack(packed, arity);
        switch (method) {
            case "userAuthen": return userAuthen(a.get(0), partner);
            case "changePassword": return changePassword(a.get(0), a.get(1), a.get(2), a.get(3));
            case "changePincode": return changePincode(a.get(0), a.get(1));
            case "sendOtp": return sendOtp(a.get(1), a.get(2));
            case "verifyOtp": return verifyOtp(a.get(1), a.get(2), a.get(3), a.get(5));
            case "skipOtp": return skipOtp(a.get(0));
            case "savePdpaUser": return savePdpaUser(a.get(0));
            case "checkHeartbeat": return checkHeartbeat(a.get(0));
            case "logout": return logout(a.get(0), a.get(1));
            case "fetchGrade": return fetchGrade(a.get(0));
            case "getAccountUserId": return accountUserId(a.get(0));
            case "setStopOrderRegister": return stopOrderRegister(a.get(0), Boolean.parseBoolean(a.get(1)));
            default: return null;
        }
    }

    /** Ends userId's active sessions as a server-side timeout would: their heartbeat answers "expire". */
    synchronized void expire(String userId) {
        for (Session s : sessions.values()) {
            if (s.user == user(userId) && s.state == State.ACTIVE) {
                s.state = State.ENDED;
            }
        }
    }

    synchronized String lastOtp(String userId) {
        return userId == null ? null : lastIssued.get(userId.trim().toLowerCase());
    }

    // ---------------------------------------------------------------- methods

    private String userAuthen(String request, boolean partner) {
        Map<String, String> kv = pairs(request, AUTHEN_KEYS);
        User u = user(kv.get("user_id"));
        String password = kv.getOrDefault("password", "");
        if (u == null || password.isEmpty() || !u.password.equals(password)) {
            return DataSetWriter.results(-1, "Invalid user or password");
        }
        if (u.forceUpdate) {
            return "UPDATE_VERSION";
        }
        List<String> kicked = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.user == u && s.state == State.ACTIVE) {
                s.state = State.KICKED;
                kicked.add(s.loginId);
            }
        }
        Session s = new Session(nextSession++, u, kv.get("user_id").trim());
        sessions.put(s.number, s);
        lastLoggedIn = u;
        for (String loginId : kicked) {
            kickListener.accept(loginId);
        }

        DataSetWriter w = new DataSetWriter();
        w.table("Results", "code", "message").row(1, "Login success");
        w.table("AUTHEN", "control_name", "control_value")
                .row("session", s.number)
                .row("account", u.accounts)
                .row("user_efin", u.id)
                .row("force_change_pwd_flag", u.mustChangePassword ? "F" : "N")
                .row("reset_pin", yn(u.mustResetPin))
                .row("pdpa_accept", yn(u.pdpaAccepted))
                .row("requireotp", yn(u.requiresOtp))
                .row("mask_phoneno", u.maskedPhone)
                .row("phoneno", u.phone)
                .row("simulateflag", "N")
                .row("efin_news_url", baseUrl + "/web/news")
                .row("efin_finance_url", baseUrl + "/web/finance")
                .row("eserv_url", baseUrl + "/web/eservice")
                .row("efin_websession", "ws" + s.number);
        w.table("BrokerControl", "control_name", "control_value")
                .row("hbinterval", 60000)
                .row("pullinterval", 3)
                .row("supportautotradeandroid", u.autoTradeOptions)
                .row("customerretrypincode", 3)
                .row("support2fa", "Y")
                .row("web2faurl", baseUrl + "/web/2fa")
                .row("dataprivacypdpa_url", baseUrl + "/web/pdpa")
                .row("supportalert", "Y")
                .row("supporteservice", "Y")
                .row("supportrisk", "Y")
                .row("supportlearninghistory_mobile", "Y")
                .row("supportlearninghistory_tablet", "Y")
                .row("mobilecaneditorder", "Y")
                .row("mobilecanviewedithistory", "Y")
                .row("thirdpartyappsupport", yn(partner));
        // The broker's web pages, served by the stand-in under /web/<page>.
        for (String[] page : new String[][] {{"urlefinchart", "chart"}, {"efinscanurl", "scan"},
                {"efincalendarurl", "calendar"}, {"efinrightandbenefiturl", "rightsandbenefit"},
                {"efinwhatsnewurl_mobile", "whatsnew"}, {"efinwhatsnewurl_tablet", "whatsnew"},
                {"blueprinturl", "blueprint"}, {"learninghistoryurl_mobile", "learninghistory"},
                {"learninghistoryurl_tablet", "learninghistory"}, {"efinsalebypriceurl", "salebyprice"},
                {"efinintradayurl", "intraday"}}) {
            w.row(page[0], baseUrl + "/web/" + page[1]);
        }
        // The other controls the app reads, sent empty. Left out on purpose: "ifis" (its mere
        // presence turns it on), "brokerid" (empty would set the broker id to 0), "client_sbl" and
        // "supportcollateral" (empty would replace the app's default "N").
        for (String name : new String[] {"internetuser", "internetmutualuser", "internetusertfex",
                "marginrate", "client_verifypincodetype", "frontsystem", "frontsystemtfex",
                "switchpushpull", "autopushinterval", "svat", "internetcommrate",
                "risk_auto",
                "savefunctionaccesslog",
                "savefunctionaccesslogurl", "kseceservicekey", "kseceserviceiv", "ksecverifyhostname",
                "usermanual_autotrade", "2fa_otp_resendcooldown", "2fa_otp_maxretry",
                "2fa_otp_resendcooldown_maxretry", "2fa_invalid_phoneno"}) {
            w.row(name, "");
        }
        // The user's saved favourite lists, under both the plain and the extended-mode keys.
        w.table("CONFIG", "key", "value");
        String[] favs = favorites.apply(u.id);
        for (int i = 1; i <= 5; i++) {
            w.row("FAV" + i, favs[i - 1]).row("FAV" + i + "T", favs[i - 1]);
        }
        return w.build();
    }

    private String changePassword(String userId, String oldPassword, String newPassword, String confirm) {
        User u = user(userId);
        if (u == null) {
            return DataSetWriter.results(-1, "Invalid user");
        }
        if (!u.password.equals(oldPassword)) {
            return DataSetWriter.results(-2, "Old password is incorrect");
        }
        if (newPassword.isEmpty()) {
            return DataSetWriter.results(-3, "Please enter new password");
        }
        if (!newPassword.equals(confirm)) {
            return DataSetWriter.results(-4, "New password and confirm password do not match");
        }
        if (newPassword.equals(oldPassword)) {
            return DataSetWriter.results(-5, "New password must differ from old password");
        }
        u.password = newPassword;
        u.mustChangePassword = false;
        return DataSetWriter.results(0, "Password changed successfully");
    }

    private String changePincode(String oldPin, String newPin) {
        User u = lastLoggedIn;
        if (u == null) {
            return DataSetWriter.results(-1, "Please log in first");
        }
        // At login the app sends the PIN it has saved, which is "" before any order: a user whose
        // PIN was reset (reset_pin Y) may therefore set a new one with an empty old PIN.
        if (!u.pin.equals(oldPin) && !(u.mustResetPin && oldPin.isEmpty())) {
            return DataSetWriter.results(-2, "Old pincode is incorrect");
        }
        if (!newPin.matches("[0-9]{6}")) {
            return DataSetWriter.results(-3, "Pincode require numeric 6 digits.");
        }
        if (newPin.equals(oldPin)) {
            return DataSetWriter.results(-4, "New pincode must differ from old pincode");
        }
        u.pin = newPin;
        u.mustResetPin = false;
        return DataSetWriter.results(0, "Pincode changed successfully");
    }

    private String sendOtp(String session, String userId) {
        User u = user(userId);
        if (u == null) {
            return otpResults(-1, "Invalid user", "");
        }
        if (activeSessionOf(u, session) == null) {
            return otpResults(-2, "Session expired. Please log in again.", "");
        }
        if (u.maskedPhone.isEmpty()) {
            return otpResults(-3, "No phone number registered for OTP", "");
        }
        // No message is sent to the user's phone here, unlike a real OTP service, which delivers
        // the code to the registered number. The code is only kept in otps and lastIssued, and
        // lastOtp is the only way to read it.
        String code = String.format("%06d", random.nextInt(1_000_000));
        StringBuilder ref = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            ref.append("ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(random.nextInt(24)));
        }
        Otp o = new Otp(code, ref.toString(), System.currentTimeMillis() + OTP_LIFETIME_MS);
        otps.put(u.id.toLowerCase(), o);
        lastIssued.put(u.id.toLowerCase(), code);
        return otpResults(0, o.ref, o.ref);
    }

    private String verifyOtp(String otp, String session, String userId, String refCode) {
        User u = user(userId);
        if (u == null) {
            return DataSetWriter.results(-1, "Invalid user");
        }
        if (activeSessionOf(u, session) == null) {
            return DataSetWriter.results(-2, "Session expired. Please log in again.");
        }
        String key = u.id.toLowerCase();
        Otp o = otps.get(key);
        if (o == null || System.currentTimeMillis() > o.expiresAt) {
            otps.remove(key);
            return DataSetWriter.results(-3, "OTP expired. Please request a new OTP.");
        }
        if ((!refCode.isEmpty() && !refCode.equals(o.ref)) || !otpMatches(otp, o.code)) {
            return DataSetWriter.results(-4, "Invalid OTP");
        }
        otps.remove(key);
        return DataSetWriter.results(0, "OTP verified");
    }

    private String skipOtp(String userId) {
        User u = user(userId);
        if (u == null) {
            return DataSetWriter.results(-1, "Invalid user");
        }
        for (Session s : sessions.values()) {
            if (s.user == u && s.state == State.ACTIVE) {
                return DataSetWriter.results(0, "OTP skipped");
            }
        }
        return DataSetWriter.results(-2, "Session expired. Please log in again.");
    }

    private String savePdpaUser(String userId) {
        User u = user(userId);
        if (u == null) {
            return "Invalid user";
        }
        u.pdpaAccepted = true;
        return "ok";
    }

    private String checkHeartbeat(String request) {
        Map<String, String> kv = pairs(request, HEARTBEAT_KEYS);
        Session s = sessions.get(toInt(kv.get("session")));
        if (s == null || !s.user.id.equalsIgnoreCase(kv.getOrDefault("user_id", "").trim())) {
            return "expire";
        }
        return s.state == State.ACTIVE ? "ok" : s.state == State.KICKED ? "kick" : "expire";
    }

    private String logout(String userId, String session) {
        Session s = sessions.get(toInt(session));
        if (s != null && s.user.id.equalsIgnoreCase(userId.trim())) {
            s.state = State.ENDED;
        }
        return "ok";
    }

    private String fetchGrade(String userId) {
        User u = user(userId);
        if (u == null) {
            return "<result><code>-1</code><user_grade></user_grade><msg>Invalid user</msg></result>";
        }
        return "<result><code>0</code><user_grade>" + xml(u.grade.isEmpty() ? "A" : u.grade)
                + "</user_grade><msg></msg></result>";
    }

    /** The user's id as the user file spells it while the user has the auto-trade agreement, else "". */
    private String accountUserId(String userId) {
        User u = user(userId);
        return u == null || !u.autoTrade ? "" : u.id;
    }

    /** Accepting the agreement answers the user's id, withdrawing it "ok". */
    private String stopOrderRegister(String userId, boolean register) {
        User u = user(userId);
        if (u == null) {
            return "Invalid user";
        }
        u.autoTrade = register;
        return register ? u.id : "ok";
    }

    // ---------------------------------------------------------------- helpers

    private User user(String id) {
        return id == null ? null : users.get(id.trim().toLowerCase());
    }

    private Session activeSessionOf(User u, String session) {
        Session s = sessions.get(toInt(session));
        return s != null && s.user == u && s.state == State.ACTIVE ? s : null;
    }

    private static String otpResults(int code, String message, String brokerParam) {
        return new DataSetWriter().table("Results", "code", "message", "broker_param")
                .row(code, message, brokerParam).build();
    }

    /** The app sends the OTP AES-encrypted (Base64 or hex); a plain code is accepted too. */
    static boolean otpMatches(String given, String code) {
        String g = given.trim();
        if (g.equals(code)) {
            return true;
        }
        List<byte[]> candidates = new ArrayList<>();
        try { candidates.add(Base64.getDecoder().decode(g)); } catch (IllegalArgumentException e) { /* not Base64 */ }
        try { candidates.add(Base64.getUrlDecoder().decode(g)); } catch (IllegalArgumentException e) { /* not Base64url */ }
        if (g.matches("([0-9a-fA-F]{2})+")) {
            byte[] b = new byte[g.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(g.substring(2 * i, 2 * i + 2), 16);
            }
            candidates.add(b);
        }
        for (byte[] c : candidates) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(OTP_KEY, "AES"), new IvParameterSpec(OTP_IV));
                if (new String(cipher.doFinal(c), StandardCharsets.UTF_8).trim().equals(code)) {
                    return true;
                }
            } catch (Exception e) {
                // not encrypted with the app's key
            }
        }
        return false;
    }

    /**
     * Splits "[a][b][]" into its arguments. Values are not escaped by the app, so when there are
     * more pieces than the method takes, the extra ones are joined back into the last argument;
     * missing arguments are "".
     */
    static List<String> unpack(String packed, int arity) {
        List<String> parts = new ArrayList<>();
        String p = packed == null ? "" : packed;
        if (p.startsWith("[") && p.endsWith("]") && p.length() >= 2) {
            parts.addAll(Arrays.asList(p.substring(1, p.length() - 1).split("\\]\\[", -1)));
        } else if (!p.isEmpty()) {
            parts.add(p);
        }
        while (parts.size() > arity && arity > 0) {
            String last = parts.remove(parts.size() - 1);
            parts.set(parts.size() - 1, parts.get(parts.size() - 1) + "][" + last);
        }
        while (parts.size() < arity) {
            parts.add("");
        }
        return parts;
    }

    /**
     * Reads "key=value|key=value". A piece that does not start with a known key belongs to the
     * previous value (which therefore may contain '|').
     */
    static Map<String, String> pairs(String text, Set<String> keys) {
        Map<String, String> map = new LinkedHashMap<>();
        String last = null;
        for (String piece : text.split("\\|", -1)) {
            int eq = piece.indexOf('=');
            String key = eq > 0 ? piece.substring(0, eq).trim().toLowerCase() : null;
            if (key != null && keys.contains(key) && !map.containsKey(key)) {
                map.put(key, piece.substring(eq + 1));
                last = key;
            } else if (last != null) {
                map.put(last, map.get(last) + "|" + piece);
            }
        }
        return map;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
