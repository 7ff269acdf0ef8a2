package stub.server;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The market of the stand-in server: loaded from the market file (see stubs/server-data/market.txt
 * for its columns), kept in memory and changed only by {@link #trade}. It answers the start-up
 * web methods (getAllInfo, getMarketStatus, getTunnelConfig, getCommentAddress, getTfexInfo,
 * getTfexMarketState) and writes the tunnel's stream lines (the snapshot and the line of each
 * trade). All methods are synchronized; one instance serves one StandInServer.
 */
final class MarketService {

    private static final ZoneId BANGKOK = ZoneId.of("Asia/Bangkok");
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    /** The index symbols the app treats as indices (InfoLoader.loadSectors); others are sectors. */
    static final List<String> INDEX_KEYS = List.of(".SET", ".SET50", ".SET100", ".MAI",
            ".SETCG", ".SETHD", ".sSET", ".SETCLMV", ".SETTHSI", ".SETWB");
    /** TFEX market names by the number the app's ST handling uses (MainViewEx: 1 TXI ... 6 TXC). */
    static final List<String> TFEX_MARKETS = List.of("TXI", "TXS", "TXR", "TXM", "TXE", "TXC");

    static final class Security {
        int id;
        String symbol;
        int boardLot;
        double prior;
        double ceiling;
        double floor;
        int sector;
        String type;
        boolean odd;
        String warrantExpire;
        boolean checkSpread;
        int depthLots;
        String[] risk; // beta6, beta30, beta90, f_score
        // the day's trading
        double open;
        long openVolume;
        int openDeals;
        double last;
        long lastVolume;
        String lastSide = "";
        String kind = "";
        String time = "";
        double high;
        double low;
        int deals;
        long buyVolume;
        long sellVolume;
        double value;
    }

    static final class Index {
        int number;
        String symbol;
        double prior;
        double value;
        double high;
        double low;
        long volume;
        double accValue;
        String name;
    }

    static final class Underlying {
        int id;
        String symbol;
        int marketNo;
    }

    static final class Series {
        int id;
        String name;
        int underlyingId;
        int marketNo;
        int symbolType;
        String seriesType;
        double contractSize;
        double tickSize;
        int decimals;
        double strike;
        double ceiling;
        double floor;
        double prevSettle;
        double settle;
        long openInterest;
        int depthLots;
        // the day's trading
        long openVolume;
        double last;
        long lastVolume;
        String sideFlag = "0";
        int priceType;
        long longVolume;
        long shortVolume;
        int deals;
        long volume;
        double value;
        double high;
        double low;
        String time = "";
    }

    static final class TfexState {
        String market;
        String state;
        int session;
    }

    private final int tunnelPort;
    private String marketState;
    private int marketSession;
    private String comment = "";
    private final List<Security> securities = new ArrayList<>();
    private final List<Index> indices = new ArrayList<>();
    private final List<Index> industries = new ArrayList<>();
    private final List<Underlying> underlyings = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    private final Map<String, TfexState> tfexStates = new LinkedHashMap<>();

    private MarketService(int tunnelPort) {
        this.tunnelPort = tunnelPort;
    }

    // ---------------------------------------------------------------- loading

    /** Reads the market file; tunnelPort is what getTunnelConfig announces. */
    static MarketService load(File file, int tunnelPort) throws IOException {
        MarketService m = new MarketService(tunnelPort);
        String time = now();
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] f = t.split("\\s+");
            try {
                m.addRecord(f, t, time);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        if (m.marketState == null) {
            throw new IOException(file + ": no MARKET line");
        }
        if (m.indexBySymbol(".SET") == null) {
            throw new IOException(file + ": no INDEX line for .SET (the app needs it)");
        }
        return m;
    }

    private void addRecord(String[] f, String line, String time) {
        switch (f[0]) {
            case "MARKET": {
                need(f, 3);
                marketState = f[1];
                marketSession = Integer.parseInt(f[2]);
                break;
            }
            case "COMMENT": {
                comment = f.length > 1 ? restFrom(line, 1) : "";
                break;
            }
            case "STOCK": {
                need(f, 19);
                Security s = new Security();
                s.id = Integer.parseInt(f[1]);
                s.symbol = f[2];
                s.boardLot = Integer.parseInt(f[3]);
                s.prior = Double.parseDouble(f[4]);
                s.ceiling = Double.parseDouble(f[5]);
                s.floor = Double.parseDouble(f[6]);
                s.sector = Integer.parseInt(f[7]);
                s.type = f[8];
                s.odd = yes(f[9]);
                s.warrantExpire = empty(f[10]);
                s.checkSpread = yes(f[11]);
                double last = Double.parseDouble(f[12]);
                long volume = Long.parseLong(f[13]);
                s.depthLots = Integer.parseInt(f[14]);
                s.risk = Arrays.copyOfRange(f, 15, 19);
                for (Security o : securities) {
                    if (o.id == s.id) {
                        throw new IllegalArgumentException("security_number " + s.id + " used twice");
                    }
                }
                if (last > 0 && volume > 0) {
                    // the day's trading so far, taken as one opening trade
                    s.open = last;
                    s.openVolume = volume;
                    s.openDeals = 1;
                    s.last = last;
                    s.lastVolume = volume;
                    s.kind = last >= s.prior ? "+" : "-";
                    s.time = time;
                    s.high = last;
                    s.low = last;
                    s.deals = 1;
                    s.value = last * volume * s.boardLot;
                }
                securities.add(s);
                break;
            }
            case "INDEX":
            case "INDUSTRY": {
                need(f, 10);
                Index i = new Index();
                i.number = Integer.parseInt(f[1]);
                i.symbol = f[2];
                i.prior = Double.parseDouble(f[3]);
                i.value = Double.parseDouble(f[4]);
                i.high = Double.parseDouble(f[5]);
                i.low = Double.parseDouble(f[6]);
                i.volume = Long.parseLong(f[7]);
                i.accValue = Double.parseDouble(f[8]);
                i.name = restFrom(line, 9);
                (f[0].equals("INDEX") ? indices : industries).add(i);
                break;
            }
            case "UNDERLYING": {
                need(f, 4);
                Underlying u = new Underlying();
                u.id = Integer.parseInt(f[1]);
                u.symbol = f[2];
                u.marketNo = Integer.parseInt(f[3]);
                underlyings.add(u);
                break;
            }
            case "SERIES": {
                need(f, 19);
                Series s = new Series();
                s.id = Integer.parseInt(f[1]);
                s.name = f[2];
                s.underlyingId = Integer.parseInt(f[3]);
                s.marketNo = Integer.parseInt(f[4]);
                s.symbolType = Integer.parseInt(f[5]);
                s.seriesType = empty(f[6]);
                s.contractSize = Double.parseDouble(f[7]);
                s.tickSize = Double.parseDouble(f[8]);
                s.decimals = Integer.parseInt(f[9]);
                s.strike = Double.parseDouble(f[10]);
                s.ceiling = Double.parseDouble(f[11]);
                s.floor = Double.parseDouble(f[12]);
                s.prevSettle = Double.parseDouble(f[13]);
                s.settle = Double.parseDouble(f[14]);
                double last = Double.parseDouble(f[15]);
                long volume = Long.parseLong(f[16]);
                s.openInterest = Long.parseLong(f[17]);
                s.depthLots = Integer.parseInt(f[18]);
                if (s.tickSize <= 0) {
                    throw new IllegalArgumentException("tickSize must be > 0");
                }
                if (last > 0 && volume > 0) {
                    s.openVolume = volume;
                    s.last = last;
                    s.lastVolume = volume;
                    s.priceType = 20; // opening trade
                    s.deals = 1;
                    s.volume = volume;
                    s.value = last * volume * s.contractSize;
                    s.high = last;
                    s.low = last;
                    s.time = time;
                }
                series.add(s);
                break;
            }
            case "TFEXSTATE": {
                need(f, 4);
                TfexState st = new TfexState();
                st.market = f[1].toUpperCase(Locale.ROOT);
                st.state = f[2];
                st.session = Integer.parseInt(f[3]);
                if (!TFEX_MARKETS.contains(st.market)) {
                    throw new IllegalArgumentException("unknown TFEX market " + f[1]);
                }
                tfexStates.put(st.market, st);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record type " + f[0]);
        }
    }

    /** Checks that a record has n words (at least n when the last column is a name). */
    private static void need(String[] f, int n) {
        boolean named = f[0].equals("INDEX") || f[0].equals("INDUSTRY");
        if (named ? f.length < n : f.length != n) {
            throw new IllegalArgumentException(f[0] + " needs " + (n - 1) + " columns, found " + (f.length - 1));
        }
    }

    /** The text from the n-th (0-based) whitespace-separated word of line to its end. */
    private static String restFrom(String line, int n) {
        return line.trim().split("\\s+", n + 1)[n];
    }

    private static boolean yes(String s) {
        return s.equalsIgnoreCase("Y");
    }

    private static String empty(String s) {
        return s.equals("-") ? "" : s;
    }

    // ---------------------------------------------------------------- web methods

    /** Number of packed arguments of each market web method. */
    private static final Map<String, Integer> ARITY = new HashMap<>();
    static {
        ARITY.put("getAllInfo", 0);
        ARITY.put("getTunnelConfig", 1);
        ARITY.put("getCommentAddress", 0);
        ARITY.put("getMarketStatus", 0);
        ARITY.put("loadMarketStatus", 0); // the tablet's name for getMarketStatus
        ARITY.put("getTfexInfo", 0);
        ARITY.put("getTfexMarketState", 0);
    }

    /** Runs a market web method; returns null when there is no such method. */
    synchronized String call(String method, String packed) {
        if (!ARITY.containsKey(method)) {
            return null;
        }
        switch (method) {
            case "getAllInfo": return allInfo();
            case "getTunnelConfig": return "127.0.0.1:" + tunnelPort + ":n|0";
            case "getCommentAddress": return comment;
            case "getMarketStatus":
            case "loadMarketStatus": return marketStatus();
            case "getTfexInfo": return tfexInfo();
            case "getTfexMarketState": return tfexMarketState();
            default: return null;
        }
    }

    private String allInfo() {
        DataSetWriter w = new DataSetWriter();
        w.table("StockInformation", "security_number", "security_symbol", "board_lot", "prior_close_price",
                "ceiling", "floor", "sector_number", "security_type", "sIsOdd", "warrant_expire", "check_spread");
        for (Security s : securities) {
            w.row(s.id, s.symbol, s.boardLot, price(s.prior), price(s.ceiling), price(s.floor), s.sector,
                    s.type, s.odd ? "Y" : "N", s.warrantExpire, s.checkSpread ? "Y" : "N");
        }
        w.table("market_status", "market_state", "market_session").row(marketState, marketSession);
        sectorTable(w);
        w.table("IndustryInformation", "industry_number", "industry_symbol", "industry_name", "index_prior", "sBookOrdId");
        for (Index i : industries) {
            w.row(i.number, i.symbol, i.name, price(i.prior), bookId(i));
        }
        return w.build();
    }

    private String marketStatus() {
        DataSetWriter w = new DataSetWriter();
        sectorTable(w);
        w.table("market_status", "market_state", "market_session").row(marketState, marketSession);
        return w.build();
    }

    /** SectorInformation, the .SET row first (getMarketStatus's callers read row 0 as .SET). */
    private void sectorTable(DataSetWriter w) {
        w.table("SectorInformation", "sector_number", "sector_symbol", "sector_name", "index_prior",
                "index_value", "accvalue", "index_high", "index_low", "sBookOrdId");
        List<Index> rows = new ArrayList<>(indices);
        Index set = indexBySymbol(".SET");
        rows.remove(set);
        rows.add(0, set);
        for (Index i : rows) {
            w.row(i.number, i.symbol, i.name, price(i.prior), price(i.value), amount(i.accValue),
                    price(i.high), price(i.low), bookId(i));
        }
    }

    /** The order-book id of the TFEX underlying on this index (.SET50 - SET50), else 0. */
    private int bookId(Index i) {
        for (Underlying u : underlyings) {
            if (i.symbol.equals("." + u.symbol)) {
                return u.id;
            }
        }
        return 0;
    }

    private String tfexInfo() {
        DataSetWriter w = new DataSetWriter();
        w.table("Info", "lOrderBookId", "sSeries", "nmrCeiling", "nmrFloor", "nmrFixPrice", "nmrPrevFixPrice",
                "iMarketNo", "iSymbolTypeNo", "lUndOrderBookId", "nmrContractSize", "iOpenBalance", "nmrStrike",
                "nmrPrice", "tickSize", "seriesType", "iDecPrice");
        for (Series s : series) {
            w.row(s.id, s.name, price(s.ceiling), price(s.floor), price(s.settle), price(s.prevSettle),
                    s.marketNo, s.symbolType, s.underlyingId, amount(s.contractSize), s.openInterest,
                    price(s.strike), price(s.last), plain(s.tickSize), s.seriesType, s.decimals);
        }
        w.table("UnderlyingInfo", "lOrderBookId", "sSymbol", "iDvMarketNo");
        for (Underlying u : underlyings) {
            w.row(u.id, u.symbol, u.marketNo);
        }
        return w.build();
    }

    private String tfexMarketState() {
        DataSetWriter w = new DataSetWriter().table("Table", "Market", "sStateNumber", "Session");
        for (TfexState st : tfexStates.values()) {
            w.row(st.market, st.state, st.session);
        }
        return w.build();
    }

    // ---------------------------------------------------------------- trades

    /**
     * A trade of volume (board lots for a security, contracts for a TFEX series) at price on
     * symbol: a main-board security (case-insensitive symbol) or a TFEX series. Updates the state
     * and returns the stream line that announces it (L+ or the derivative LS).
     *
     * @throws IllegalArgumentException for an unknown symbol, a price outside floor..ceiling or a
     *                                  volume below 1
     */
    synchronized String trade(String symbol, double price, long volume) {
        if (volume < 1) {
            throw new IllegalArgumentException("volume must be at least 1");
        }
        // Unlike a real market, a trade changes only the matched security or series. Indices,
        // sectors and industries keep the values read from the market file, so their lines never
        // move.
        String time = now();
        for (Security s : securities) {
            if (!s.odd && s.symbol.equalsIgnoreCase(symbol.trim())) {
                checkLimits(price, s.floor, s.ceiling, s.symbol);
                double ref = s.last > 0 ? s.last : s.prior;
                // best bid = ref, best offer = ref + one tick: a trade at the offer or above is a buy
                s.lastSide = price >= round2(ref + tickAbove(ref)) - 1e-9 ? "B" : "S";
                if (price > ref + 1e-9) {
                    s.kind = "+";
                } else if (price < ref - 1e-9) {
                    s.kind = "-";
                } else if (s.kind.isEmpty()) {
                    s.kind = "+";
                }
                if (s.deals == 0) {
                    s.open = price;
                    s.high = price;
                    s.low = price;
                }
                s.high = Math.max(s.high, price);
                s.low = Math.min(s.low, price);
                s.last = price;
                s.lastVolume = volume;
                s.deals++;
                s.value += price * volume * s.boardLot;
                if (s.lastSide.equals("B")) {
                    s.buyVolume += volume;
                } else {
                    s.sellVolume += volume;
                }
                s.time = time;
                deals.add(new Deal(s.symbol, price, volume, s.lastSide, time));
                return dealLine(s);
            }
        }
        for (Series s : series) {
            if (s.name.equalsIgnoreCase(symbol.trim())) {
                checkLimits(price, s.floor, s.ceiling, s.name);
                double ref = s.last > 0 ? s.last : s.prevSettle;
                boolean buy = price >= round2(ref + s.tickSize) - 1e-9;
                s.sideFlag = buy ? "1" : "2";
                s.priceType = 0;
                if (buy) {
                    s.longVolume += volume;
                } else {
                    s.shortVolume += volume;
                }
                if (s.deals == 0) {
                    s.high = price;
                    s.low = price;
                }
                s.high = Math.max(s.high, price);
                s.low = Math.min(s.low, price);
                s.last = price;
                s.lastVolume = volume;
                s.deals++;
                s.volume += volume;
                s.value += price * volume * s.contractSize;
                s.time = time;
                deals.add(new Deal(s.name, price, volume, buy ? "B" : "S", time));
                return lastSaleLine(s);
            }
        }
        throw new IllegalArgumentException("Unknown symbol: " + symbol);
    }

    private static void checkLimits(double price, double floor, double ceiling, String symbol) {
        if (!(price >= floor - 1e-9 && price <= ceiling + 1e-9)) {
            throw new IllegalArgumentException("Price " + price + " of " + symbol + " is outside "
                    + floor + ".." + ceiling);
        }
    }

    // ---------------------------------------------------------------- stream lines

    /** Every line a new tunnel client gets first, in the order it gets them. */
    synchronized List<String> snapshot() {
        List<String> out = new ArrayList<>();
        out.add("EMT" + now() + ";" + marketState + ";" + marketSession);
        for (Index i : indices) {
            if (INDEX_KEYS.contains(i.symbol)) {
                out.add(indexStatLine(i));
            } else {
                out.add(indexUpdateLine(i));
            }
        }
        for (Index i : industries) {
            out.add(indexUpdateLine(i));
        }
        for (Security s : securities) {
            out.add("ESS" + s.id + ";" + s.symbol + ";" + s.boardLot + ";" + price(s.prior) + ";" + price(s.ceiling)
                    + ";" + price(s.floor) + ";;0;" + (s.type.isEmpty() ? "-" : s.type));
            if (s.odd) {
                if (s.deals > 0) {
                    out.add("ELO" + s.id + ";" + price(s.last) + ";" + s.lastVolume + ";" + s.deals + ";"
                            + totalVolume(s) + ";" + amount(s.value) + ";" + s.lastSide + ";" + price(s.high)
                            + ";" + price(s.low) + ";" + s.time);
                }
                continue;
            }
            if (s.depthLots > 0) {
                out.add(equityDepthLine(s, true));
                out.add(equityDepthLine(s, false));
            }
            if (s.openVolume > 0) {
                out.add("EOS" + s.id + ";" + price(s.open) + ";" + s.openVolume + ";" + s.openDeals);
            }
            if (s.deals > 0) {
                out.add(dealLine(s));
            }
        }
        for (TfexState st : tfexStates.values()) {
            out.add(derivative("ST", st.state + ";" + st.session + ";" + (TFEX_MARKETS.indexOf(st.market) + 1)));
        }
        for (Underlying u : underlyings) {
            Index i = indexBySymbol("." + u.symbol);
            if (i != null) {
                out.add(derivative("IU", u.symbol + ";" + price(i.value) + ";" + price(i.high) + ";" + price(i.low)
                        + ";" + price(i.prior) + ";" + price(i.value - i.prior) + ";" + u.id));
            }
        }
        TfexState txi = tfexStates.get("TXI");
        for (Series s : series) {
            out.add(derivative("TCF", s.name + ";" + price(s.ceiling) + ";" + price(s.floor) + ";" + price(s.prevSettle)));
            // The app stores CA8 as today's settlement while TXI is in session 2, else as the prior one.
            double settlement = txi != null && txi.session == 2 ? s.settle : s.prevSettle;
            out.add(derivative("CA8", s.name + ";" + price(settlement) + ";" + s.decimals));
            out.add(derivative("SS", s.name + ";" + price(s.ceiling) + ";" + price(s.floor) + ";" + price(s.prevSettle)
                    + ";" + price(s.last) + ";" + s.marketNo + ";" + s.symbolType + ";" + s.openInterest + ";" + s.decimals));
            out.add(derivative("SU", s.name + ";" + price(s.ceiling) + ";" + price(s.floor) + ";" + price(s.prevSettle)
                    + ";" + price(s.settle) + ";" + s.marketNo + ";" + amount(s.contractSize) + ";" + s.openInterest
                    + ";" + s.decimals + ";" + (s.seriesType.isEmpty() ? "-" : s.seriesType)));
            if (s.depthLots > 0) {
                out.add(seriesDepthLine(s, true));
                out.add(seriesDepthLine(s, false));
            }
            if (s.deals > 0) {
                out.add(lastSaleLine(s));
            }
        }
        return out;
    }

    /** EL+ line: the security's last trade and the day's totals. */
    private static String dealLine(Security s) {
        return "EL+" + s.id + ";" + s.lastSide + ";" + price(s.last) + ";" + s.lastVolume + ";1;" + price(s.high)
                + ";" + price(s.low) + ";" + s.deals + ";" + amount(s.value) + ";" + s.openVolume + ";" + s.buyVolume
                + ";" + s.sellVolume + ";" + s.kind + ";" + price(s.last - s.prior) + ";" + s.time;
    }

    /** ETP line: 5 price/volume levels of one side around the last price (or prior). */
    private static String equityDepthLine(Security s, boolean bid) {
        StringBuilder b = new StringBuilder("ETP").append(s.id).append(';').append(bid ? "B" : "S");
        double p = s.last > 0 ? s.last : s.prior;
        if (!bid) {
            p = round2(p + tickAbove(p));
        }
        // The book is invented rather than built from resting orders, unlike a real market feed.
        // The bid starts at the last price (or prior) and the offer one tick above it. Level n
        // holds n × depthLots, so depthLots 100 gives 100, 200 … 500. A level outside
        // floor..ceiling is sent as price 0, volume 0.
        for (int level = 1; level <= 5; level++) {
            boolean inside = p >= s.floor - 1e-9 && p <= s.ceiling + 1e-9;
            b.append(';').append(inside ? price(p) : "0").append(';').append(inside ? (long) level * s.depthLots : 0);
            p = bid ? round2(p - tickBelow(p)) : round2(p + tickAbove(p));
        }
        return b.toString();
    }

    /** Derivative TP line: side B or A, then 5 volume/price levels (volume first). */
    private static String seriesDepthLine(Series s, boolean bid) {
        StringBuilder b = new StringBuilder().append(s.id).append(';').append(bid ? "B" : "A");
        double p = s.last > 0 ? s.last : s.prevSettle;
        if (!bid) {
            p = round2(p + s.tickSize);
        }
        for (int level = 1; level <= 5; level++) {
            boolean inside = p >= s.floor - 1e-9 && p <= s.ceiling + 1e-9;
            b.append(';').append(inside ? (long) level * s.depthLots : 0).append(';').append(inside ? price(p) : "0");
            p = round2(bid ? p - s.tickSize : p + s.tickSize);
        }
        return derivative("TP", b.toString());
    }

    /** Derivative LS line: the series' last trade and the day's totals. */
    private String lastSaleLine(Series s) {
        Index und = null;
        for (Underlying u : underlyings) {
            if (u.id == s.underlyingId) {
                und = indexBySymbol("." + u.symbol);
            }
        }
        double basis = und == null ? 0 : s.last - und.value;
        return derivative("LS", s.name + ";" + price(s.last) + ";" + s.lastVolume + ";" + s.sideFlag + ";"
                + s.priceType + ";" + s.longVolume + ";" + s.shortVolume + ";" + s.openVolume + ";" + price(basis)
                + ";" + s.deals + ";0;0;0;" + s.volume + ";" + amount(s.value) + ";0;" + price(s.high) + ";"
                + price(s.low) + ";" + s.time);
    }

    /** EIS line for an index (.SET, .SET50, ...); breadth figures come from the securities. */
    private String indexStatLine(Index i) {
        int up = 0;
        int down = 0;
        int unchanged = 0;
        long upVolume = 0;
        long downVolume = 0;
        long unchangedVolume = 0;
        long oddVolume = 0;
        double oddValue = 0;
        for (Security s : securities) {
            long shares = totalVolume(s) * s.boardLot;
            if (s.odd) {
                oddVolume += shares;
                oddValue += s.value;
            } else if (s.deals == 0 || Math.abs(s.last - s.prior) < 1e-9) {
                unchanged++;
                unchangedVolume += shares;
            } else if (s.last > s.prior) {
                up++;
                upVolume += shares;
            } else {
                down++;
                downVolume += shares;
            }
        }
        return "EIS" + i.symbol + ";" + price(i.value) + ";" + price(i.high) + ";" + price(i.low) + ";0;0;"
                + upVolume / 1000 + ";" + downVolume / 1000 + ";" + unchangedVolume / 1000 + ";" + up + ";" + down
                + ";" + unchanged + ";" + amount(i.accValue) + ";" + i.volume + ";" + amount(i.accValue) + ";"
                + oddVolume + ";" + amount(oddValue) + ";0;0;0;0;0";
    }

    /** EIE line for a sector or industry. */
    private static String indexUpdateLine(Index i) {
        return "EIE" + i.symbol + ";" + price(i.value) + ";" + price(i.high) + ";" + price(i.low) + ";" + i.volume
                + ";" + amount(i.accValue);
    }

    /** A derivative line: 'T', the code left-aligned in 4 characters, the fields. */
    private static String derivative(String code, String fields) {
        return "T" + String.format(Locale.ROOT, "%-4s", code) + fields;
    }

    private static long totalVolume(Security s) {
        return s.openVolume + s.buyVolume + s.sellVolume;
    }

    Index indexBySymbol(String symbol) {
        for (Index i : indices) {
            if (i.symbol.equals(symbol)) {
                return i;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- numbers

    /** SET tick size for prices from p upwards. */
    static double tickAbove(double p) {
        double q = p + 1e-9;
        return q < 2 ? 0.01 : q < 5 ? 0.02 : q < 10 ? 0.05 : q < 25 ? 0.1 : q < 100 ? 0.25 : q < 200 ? 0.5 : q < 400 ? 1 : 2;
    }

    /** SET tick size for prices from p downwards. */
    static double tickBelow(double p) {
        return tickAbove(p - 2e-9);
    }

    private static double round2(double d) {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A price with 2 decimals, e.g. 151.00. */
    static String price(double d) {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** An amount with 2 decimals and no exponent, e.g. 37750000.00. */
    static String amount(double d) {
        return price(d);
    }

    /** A number as short as it gets, e.g. 0.1 or 200. */
    static String plain(double d) {
        BigDecimal b = BigDecimal.valueOf(d).stripTrailingZeros();
        return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
    }

    private static String now() {
        return LocalTime.now(BANGKOK).format(HMS);
    }

    /**
     * Figures of the main-board security or TFEX series symbol (matched without regard to case):
     * prior (a series' prior settlement), last (0 before the first trade), high, low, volume in
     * shares (contracts) and value; null for an unknown symbol.
     */
    synchronized double[] figures(String symbol) {
        Security s = security(symbol);
        if (s == null) {
            Series t = series(symbol);
            return t == null ? null : new double[] {t.prevSettle, t.deals > 0 ? t.last : 0, t.high, t.low, t.volume, t.value};
        }
        return new double[] {s.prior, s.deals > 0 ? s.last : 0, s.high, s.low, totalVolume(s) * s.boardLot, s.value};
    }

    // ---------------------------------------------------------------- for OrderService

    /** The main-board security of symbol (matched without regard to case), or null. */
    synchronized Security security(String symbol) {
        for (Security s : securities) {
            if (!s.odd && s.symbol.equalsIgnoreCase(symbol.trim())) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- for QuoteService

    /** One trade after the opening one: symbol (security or series), price, volume, side B/S, time. */
    static final class Deal {
        final String symbol;
        final double price;
        final long volume;
        final String side;
        final String time;

        Deal(String symbol, double price, long volume, String side, String time) {
            this.symbol = symbol;
            this.price = price;
            this.volume = volume;
            this.side = side;
            this.time = time;
        }
    }

    /** The day's trades since the start, oldest first (trade adds to it). */
    private final List<Deal> deals = new ArrayList<>();

    // QuoteService reads these while holding this service's lock.
    List<Security> securities() {
        return securities;
    }

    List<Index> indices() {
        return indices;
    }

    List<Index> industries() {
        return industries;
    }

    List<Underlying> underlyings() {
        return underlyings;
    }

    List<Series> seriesList() {
        return series;
    }

    List<Deal> deals() {
        return deals;
    }

    Map<String, TfexState> tfexStates() {
        return tfexStates;
    }

    /** The security numbered id, or null. */
    synchronized Security securityById(int id) {
        for (Security s : securities) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** The TFEX series of name (matched without regard to case), or null. */
    synchronized Series series(String name) {
        for (Series s : series) {
            if (s.name.equalsIgnoreCase(name.trim())) {
                return s;
            }
        }
        return null;
    }

    /** The two depth lines (bid, offer) of a security or series, as the snapshot sends them. */
    synchronized List<String> depthLines(String symbol) {
        Security s = security(symbol);
        Series t = series(symbol);
        if (s != null && s.depthLots > 0) {
            return List.of(equityDepthLine(s, true), equityDepthLine(s, false));
        }
        return t != null && t.depthLots > 0 ? List.of(seriesDepthLine(t, true), seriesDepthLine(t, false)) : List.of();
    }
}
