package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The quote and market pages' web methods of the stand-in server, computed from MarketService's
 * market and its trades: snapshots (security_stat / series_info with their depth and last
 * sales), lists and rankings (security_info_stat, security_cmpr, TFEX Table rows), top BBO,
 * market, sector and industry figures, in-play and sale by price/time, and the chart page
 * (/web/chart). It also keeps each user's favourite lists (saveFavorites), which the login
 * reply sends back as CONFIG FAV1..5. The depth is the one the tunnel streams: best bid = last
 * (or prior), best offer one tick above, level n has n x depth_lots. Volumes are in shares for
 * equities and contracts for TFEX series.
 */
final class QuoteService {

    private final MarketService market;
    private final Map<String, String[]> favorites = new HashMap<>();

    QuoteService(MarketService market) {
        this.market = market;
    }

    /** Runs a quote web method; returns null when there is no such method. */
    String call(String method, String packed) {
        // no method takes more than 8 arguments: missing ones are ""
        List<String> a = LoginService.unpack(packed, 8);
        synchronized (market) {
            switch (method) {
                case "getSecurityInfo":
                case "getStockInfo":
                case "getQuoteInfo": return snapshot(security(num(a, 0)), (int) num(a, 1));
                case "fetchTopBbo": return topBbo(a.get(0), (int) num(a, 1));
                case "fetchQuoteData": return oddLot(security(num(a, 0)), (int) num(a, 1));
                case "getStockInPlay": return inPlay(security(num(a, 0)), num(a, 1), a.get(2), (int) num(a, 3));
                case "getSaleByPrice": return saleByPrice(security(num(a, 0)), true);
                case "getSaleByTime": return saleByTime(security(num(a, 0)), (int) num(a, 1), (int) num(a, 2), a.get(4));
                case "getFavoriteStats":
                case "getFavoriteQuotes": return infoStats(listed(a.get(0)));
                case "getTopList": return infoStats(top(a.get(0), a.get(2), (int) num(a, 3)));
                // the market file flags no security as on the turnover list or with a benefit
                case "getTurnoverList":
                case "getBenefitList": return infoStats(List.of());
                case "getMarketListByType":
                case "getSectorStats": return infoStats(sector((int) num(a, 0)));
                case "getCmprList": return cmpr((int) num(a, 0));
                case "getMarketInfoData": return marketInfo();
                case "getSectorInfoData": return indexStats("sector_stat_info", "sector_symbol", sectors());
                case "getIndustryInfoData": return indexStats("industry_stat", "industry_symbol", market.industries());
                case "getSeriesInfo": return seriesInfo(series(a.get(0)));
                case "fetchTopBboTfex": return seriesTop(quoted(a.get(0)), (int) num(a, 1));
                case "getFuturesRaw": return seriesTable(quoted(a.get(0)));
                case "getRankingList": return seriesTable(ranking(a.get(0), Boolean.parseBoolean(a.get(1))));
                case "getSeriesByUnderlying": return seriesTable(byUnderlying((int) num(a, 0), a.get(1)));
                case "getStockInPlayTfex": return seriesInPlay(series(a.get(0)), num(a, 4), a.get(5));
                case "getSaleByPriceTfex": return seriesSaleByPrice(series(a.get(0)));
                case "getSaleByTimeTfex": return seriesSaleByTime(series(a.get(0)), (int) num(a, 2), (int) num(a, 3), a.get(5));
                case "getTfexMarketInfoData": return tfexStates();
                case "saveFavorites": return saveFavorites(a.get(0), a.get(1));
                default: return null;
            }
        }
    }

    /** The five favourite lists of userId (comma-separated symbols each), "" where none was saved. */
    synchronized String[] favorites(String userId) {
        return favorites.getOrDefault(userId.trim().toLowerCase(Locale.ROOT), new String[] {"", "", "", "", ""}).clone();
    }

    private synchronized String saveFavorites(String userId, String pages) {
        String[] p = pages.split(";", -1);
        String[] five = new String[5];
        for (int i = 0; i < 5; i++) {
            five[i] = i < p.length ? p[i] : "";
        }
        favorites.put(userId.trim().toLowerCase(Locale.ROOT), five);
        return DataSetWriter.results(0, "Saved");
    }

    // ---------------------------------------------------------------- equities

    private String snapshot(MarketService.Security s, int lastN) {
        DataSetWriter w = new DataSetWriter();
        statTable(w, List.of(s), false);
        lastSales(w, s, lastN);
        return w.build();
    }

    private String topBbo(String numbers, int lastN) {
        List<MarketService.Security> list = listed(numbers.replace('.', ','));
        DataSetWriter w = new DataSetWriter();
        statTable(w, list, true);
        w.table("last_sale", "security_number", "price", "side", "volume", "last_update");
        for (MarketService.Security s : list) {
            for (String[] d : sales(s, lastN)) {
                w.row(s.id, d[0], d[1], d[2], d[3]);
            }
        }
        return w.build();
    }

    private static final String[] DEPTH_COLUMNS = depthColumns();

    private static String[] depthColumns() {
        List<String> c = new ArrayList<>();
        for (String side : new String[] {"bid", "offer"}) {
            for (int i = 1; i <= 5; i++) {
                c.add(side + "_price" + i);
            }
            for (int i = 1; i <= 5; i++) {
                c.add(side + "_volume" + i);
            }
        }
        return c.toArray(new String[0]);
    }

    private void statTable(DataSetWriter w, List<MarketService.Security> list, boolean withNumber) {
        List<String> cols = new ArrayList<>(List.of("security_number", "security_name", "last_sale_price", "high_price",
                "low_price", "ceiling", "floor", "accvolume", "accvalue", "open_volume", "buy_volume", "sell_volume", "deals"));
        cols.addAll(List.of(DEPTH_COLUMNS));
        cols.addAll(List.of("open_price1", "open_price2", "projected_open", "projected_open_volume", "projected_close",
                "projected_close_volume", "display_flag", "margin_rate", "par_value", "high52w", "low52w",
                "biglot_accvalue", "biglot_accvolume", "deal_in_biglot"));
        w.table("security_stat", cols.toArray(new String[0]));
        for (MarketService.Security s : list) {
            List<Object> row = new ArrayList<>(List.of(s.id, s.symbol, MarketService.price(s.last), MarketService.price(s.high),
                    MarketService.price(s.low), MarketService.price(s.ceiling), MarketService.price(s.floor), shares(s, total(s)),
                    MarketService.amount(s.value), shares(s, s.openVolume), shares(s, s.buyVolume), shares(s, s.sellVolume), s.deals));
            row.addAll(depth(s));
            row.addAll(List.of(MarketService.price(s.open), "", "", 0, "", 0, "", 50, 1, MarketService.price(s.ceiling),
                    MarketService.price(s.floor), "0.00", 0, 0));
            w.row(row.toArray());
        }
    }

    /** The 5 bid prices, 5 bid volumes, 5 offer prices and 5 offer volumes (shares). */
    private static List<Object> depth(MarketService.Security s) {
        List<Object> out = new ArrayList<>();
        for (boolean bid : new boolean[] {true, false}) {
            double p = s.last > 0 ? s.last : s.prior;
            if (!bid) {
                p = round(p + MarketService.tickAbove(p));
            }
            List<Object> volumes = new ArrayList<>();
            for (int level = 1; level <= 5; level++) {
                boolean inside = s.depthLots > 0 && p >= s.floor - 1e-9 && p <= s.ceiling + 1e-9;
                out.add(inside ? MarketService.price(p) : "0.00");
                volumes.add(inside ? (long) level * s.depthLots * s.boardLot : 0);
                p = round(bid ? p - MarketService.tickBelow(p) : p + MarketService.tickAbove(p));
            }
            out.addAll(volumes);
        }
        return out;
    }

    /** The newest lastN trades (all for 0 or less): price, side, volume in shares, time. */
    private List<String[]> sales(MarketService.Security s, int lastN) {
        List<String[]> out = new ArrayList<>();
        for (MarketService.Deal d : market.deals()) {
            if (!s.odd && d.symbol.equals(s.symbol)) {
                out.add(0, new String[] {MarketService.price(d.price), d.side, String.valueOf(d.volume * s.boardLot), d.time});
            }
        }
        if (s.openVolume > 0) {
            out.add(new String[] {MarketService.price(s.open), "", String.valueOf(s.openVolume * s.boardLot), s.time});
        }
        return lastN > 0 && out.size() > lastN ? out.subList(0, lastN) : out;
    }

    private void lastSales(DataSetWriter w, MarketService.Security s, int lastN) {
        w.table("last_sale", "price", "side", "volume", "last_update");
        for (String[] d : sales(s, lastN)) {
            w.row((Object[]) d);
        }
    }

    private String oddLot(MarketService.Security main, int lastN) {
        MarketService.Security s = main;
        for (MarketService.Security o : market.securities()) {
            if (o.odd && o.symbol.equals(main.symbol)) {
                s = o;
            }
        }
        DataSetWriter w = new DataSetWriter();
        List<String> cols = new ArrayList<>(List.of("security_name", "last_sale_price", "high_price", "low_price",
                "oddlot_accvolume", "oddlot_accvalue", "deal_in_oddlot"));
        cols.addAll(List.of(DEPTH_COLUMNS));
        List<Object> row = new ArrayList<>(List.of(s.symbol, MarketService.price(s.last), MarketService.price(s.high),
                MarketService.price(s.low), shares(s, total(s)), MarketService.amount(s.value), s.deals));
        row.addAll(depth(s));
        w.table("oddlot_info_stat", cols.toArray(new String[0])).row(row.toArray());
        w.table("last_sale", "price", "side", "volume", "last_update");
        if (s.deals > 0) {
            w.row(MarketService.price(s.last), s.lastSide, shares(s, s.lastVolume), s.time);
        }
        return w.build();
    }

    private String inPlay(MarketService.Security s, double price, String side, int rows) {
        DataSetWriter w = new DataSetWriter();
        statTable(w, List.of(s), false);
        // rows prices, ascending: from price up for side "+", up to price for "-", else around the
        // given price (or the last, or the prior)
        double p = price > 0 ? price : s.last > 0 ? s.last : s.prior;
        int below = "+".equals(side) ? 0 : "-".equals(side) ? rows - 1 : rows / 2;
        for (int i = 0; i < below && p - MarketService.tickBelow(p) >= s.floor - 1e-9; i++) {
            p = round(p - MarketService.tickBelow(p));
        }
        List<Double> prices = new ArrayList<>();
        for (int i = 0; i < rows && p <= s.ceiling + 1e-9; i++) {
            prices.add(p);
            p = round(p + MarketService.tickAbove(p));
        }
        StringBuilder list = new StringBuilder();
        for (double q : prices) {
            list.append(MarketService.price(q)).append(';');
        }
        int[] deals = new int[2];
        for (MarketService.Deal d : market.deals()) {
            if (d.symbol.equals(s.symbol)) {
                deals[d.side.equals("B") ? 0 : 1]++;
            }
        }
        w.table("stockinplay_price", "price_list", "buy_deals", "sell_deals").row(list, deals[0], deals[1]);
        return w.build() + saleByPrice(s, false);
    }

    /** sale_by_price: per traded price, highest first, buy and sell volumes (shares) and deals. */
    private String saleByPrice(MarketService.Security s, boolean withOther) {
        TreeMap<Double, long[]> byPrice = new TreeMap<>(Comparator.reverseOrder());
        for (MarketService.Deal d : market.deals()) {
            if (d.symbol.equals(s.symbol)) {
                long[] v = byPrice.computeIfAbsent(d.price, k -> new long[5]);
                int i = d.side.equals("B") ? 0 : 2;
                v[i] += d.volume * s.boardLot;
                v[i + 1]++;
            }
        }
        if (s.openVolume > 0) {
            byPrice.computeIfAbsent(s.open, k -> new long[5])[4] += s.openVolume * s.boardLot;
        }
        DataSetWriter w = new DataSetWriter();
        if (withOther) {
            w.table("sale_by_price", "price", "buy_volume", "buy_deals", "sell_volume", "sell_deals", "other_volume");
        } else {
            w.table("sale_by_price", "price", "buy_volume", "buy_deals", "sell_volume", "sell_deals");
        }
        for (Map.Entry<Double, long[]> e : byPrice.entrySet()) {
            long[] v = e.getValue();
            if (withOther) {
                w.row(MarketService.price(e.getKey()), v[0], v[1], v[2], v[3], v[4]);
            } else if (v[1] + v[3] > 0) {
                w.row(MarketService.price(e.getKey()), v[0], v[1], v[2], v[3]);
            }
        }
        return w.build();
    }

    /** last_sale_time: trades at or before timeFilter (HH:mm:ss, "" = all), newest first, a page from firstRow (1-based). */
    private String saleByTime(MarketService.Security s, int firstRow, int rows, String timeFilter) {
        List<String[]> all = sales(s, 0);
        DataSetWriter w = new DataSetWriter().table("last_sale_time", "price", "side", "volume", "last_update",
                "change_price", "average_price");
        double value = s.value;
        long volume = total(s) * s.boardLot;
        int n = 0;
        for (String[] d : all) {
            double price = Double.parseDouble(d[0]);
            if ((timeFilter.isEmpty() || d[3].compareTo(timeFilter) <= 0) && ++n >= firstRow && n < firstRow + rows) {
                w.row(d[0], d[1], d[2], d[3], MarketService.price(price - s.prior),
                        MarketService.price(volume > 0 ? value / volume : 0));
            }
            value -= price * Long.parseLong(d[2]);
            volume -= Long.parseLong(d[2]);
        }
        return w.build();
    }

    // ---------------------------------------------------------------- lists

    private String infoStats(List<MarketService.Security> list) {
        DataSetWriter w = new DataSetWriter().table("security_info_stat", "security_number", "last_sale_price",
                "accvolume", "accvalue", "bid_price1", "bid_volume1", "offer_price1", "offer_volume1", "sumbidvol",
                "sumoffervol", "projected_open", "projected_close", "display_flag");
        for (MarketService.Security s : list) {
            List<Object> d = depth(s);
            w.row(s.id, MarketService.price(s.last), shares(s, total(s)), MarketService.amount(s.value), d.get(0), d.get(5),
                    d.get(10), d.get(15), sum(d, 5), sum(d, 15), "", "", "");
        }
        return w.build();
    }

    private String cmpr(int count) {
        DataSetWriter w = new DataSetWriter().table("security_cmpr", "security_number", "last_sale_price", "accvolume",
                "nmrAvgVol5", "bid_price1", "bid_volume1", "offer_price1", "offer_volume1", "sumbidvol", "sumoffervol",
                "display_flag");
        for (MarketService.Security s : top("MV", "S", count)) {
            List<Object> d = depth(s);
            // the five-day average is taken as the opening volume (the day's volume before any trade here)
            w.row(s.id, MarketService.price(s.last), shares(s, total(s)), shares(s, s.openVolume), d.get(0), d.get(5),
                    d.get(10), d.get(15), sum(d, 5), sum(d, 15), "");
        }
        return w.build();
    }

    /** The main-board securities of a board (S stocks, W warrants, V/M none here), ranked by type. */
    private List<MarketService.Security> top(String type, String board, int count) {
        List<MarketService.Security> list = new ArrayList<>();
        for (MarketService.Security s : market.securities()) {
            boolean onBoard = board.equals("S") ? s.type.equals("S") : board.equals("W") && s.type.equals("W");
            if (!s.odd && onBoard && (s.deals > 0 || type.equals("MA") || type.equals("MV"))) {
                list.add(s);
            }
        }
        Comparator<MarketService.Security> by;
        switch (type) {
            case "MV": by = Comparator.comparingLong(s -> -total(s)); break;
            case "GN": by = Comparator.comparingDouble(s -> -(s.last - s.prior) / s.prior); break;
            case "LN": by = Comparator.comparingDouble(s -> (s.last - s.prior) / s.prior); break;
            default: by = Comparator.comparingDouble(s -> -s.value); break;
        }
        list.sort(by);
        if (type.equals("GN") || type.equals("LN")) {
            list.removeIf(s -> type.equals("GN") ? s.last <= s.prior : s.last >= s.prior);
        }
        return list.size() > count ? list.subList(0, count) : list;
    }

    private List<MarketService.Security> sector(int number) {
        List<MarketService.Security> list = new ArrayList<>();
        for (MarketService.Security s : market.securities()) {
            if (!s.odd && s.sector == number) {
                list.add(s);
            }
        }
        return list;
    }

    /** The securities of a list of numbers ("1001,1002"), in its order; unknown numbers are left out. */
    private List<MarketService.Security> listed(String numbers) {
        List<MarketService.Security> list = new ArrayList<>();
        for (String n : numbers.split(",")) {
            for (MarketService.Security s : market.securities()) {
                if (n.trim().equals(String.valueOf(s.id))) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    private MarketService.Security security(double number) {
        MarketService.Security s = market.securityById((int) number);
        if (s == null) {
            throw new IllegalArgumentException("Unknown security number " + (int) number);
        }
        return s;
    }

    // ---------------------------------------------------------------- market

    private String marketInfo() {
        long[] main = new long[2];
        double[] value = new double[2];
        int[] breadth = new int[3];
        long[] breadthVolume = new long[3];
        for (MarketService.Security s : market.securities()) {
            long shares = total(s) * s.boardLot;
            int k = s.odd ? 1 : 0;
            main[k] += shares;
            value[k] += s.value;
            if (!s.odd) {
                int b = s.deals == 0 || Math.abs(s.last - s.prior) < 1e-9 ? 2 : s.last > s.prior ? 0 : 1;
                breadth[b]++;
                breadthVolume[b] += shares;
            }
        }
        DataSetWriter w = new DataSetWriter();
        w.table("market_info", "main_accvalue", "main_accvolume", "biglot_accvalue", "biglot_accvolume", "oddlot_accvalue",
                "oddlot_accvolume", "foreign_accvalue", "foreign_accvolume", "compare_price_up", "compare_price_down")
                .row(MarketService.amount(value[0]), main[0], "0.00", 0, MarketService.amount(value[1]), main[1], "0.00", 0,
                        breadth[0], breadth[1]);
        w.table("set_index", "advances", "declines", "nochg", "up_volume", "down_volume", "unchg_volume")
                .row(breadth[0], breadth[1], breadth[2], breadthVolume[0], breadthVolume[1], breadthVolume[2]);
        return w.build();
    }

    /** The sectors: the market's INDEX rows that are not indices (.SET, .SET50...). */
    private List<MarketService.Index> sectors() {
        List<MarketService.Index> list = new ArrayList<>();
        for (MarketService.Index i : market.indices()) {
            if (!MarketService.INDEX_KEYS.contains(i.symbol)) {
                list.add(i);
            }
        }
        return list;
    }

    /** Index rows; mkt is the row's traded value as a percentage of the .SET index's. */
    private String indexStats(String table, String symbolColumn, List<MarketService.Index> list) {
        double set = 0;
        for (MarketService.Index i : market.indices()) {
            if (i.symbol.equals(".SET")) {
                set = i.accValue;
            }
        }
        DataSetWriter w = new DataSetWriter().table(table, symbolColumn, "index_prior", "index_value", "accvolume",
                "accvalue", "mkt");
        for (MarketService.Index i : list) {
            w.row(i.symbol, MarketService.price(i.prior), MarketService.price(i.value), i.volume,
                    MarketService.amount(i.accValue), MarketService.price(set > 0 ? i.accValue / set * 100 : 0));
        }
        return w.build();
    }

    /**
     * The chart page (/web/chart?symbol=...): an SVG line of the symbol's trade prices (the
     * opening and every later trade) against its prior close; the app's scripts call
     * dataInSTIGroup(records) with live trades ("symbol;side;price;volume;time" joined by "|"),
     * whose prices for the symbol the page adds to the line.
     */
    String chartPage(String symbol) {
        List<Double> prices = new ArrayList<>();
        double prior = 0;
        String name = symbol == null ? "" : symbol.trim();
        synchronized (market) {
            for (MarketService.Security s : market.securities()) {
                if (!s.odd && s.symbol.equalsIgnoreCase(name)) {
                    prior = s.prior;
                    if (s.openVolume > 0) {
                        prices.add(s.open);
                    }
                }
            }
            for (MarketService.Series s : market.seriesList()) {
                if (s.name.equalsIgnoreCase(name)) {
                    prior = s.prevSettle;
                    if (s.openVolume > 0) {
                        prices.add(s.last);
                    }
                }
            }
            for (MarketService.Deal d : market.deals()) {
                if (d.symbol.equalsIgnoreCase(name)) {
                    prices.add(d.price);
                }
            }
        }
        StringBuilder data = new StringBuilder();
        for (double p : prices) {
            data.append(data.length() > 0 ? "," : "").append(MarketService.plain(p));
        }
        String title = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Chart " + title + "</title></head><body>"
                + "<h3>" + title + "</h3><svg id=\"chart\" width=\"600\" height=\"300\" viewBox=\"0 0 600 300\">"
                + svgLine(prices, prior, 600, 300) + "</svg>"
                + "<script>var symbol='" + title.replace("'", "") + "',prices=[" + data + "],prior=" + MarketService.plain(prior) + ";"
                + "function dataInSTIGroup(records){records.split('|').forEach(function(r){var f=r.split(';');"
                + "if(f.length>2&&f[0].toUpperCase()==symbol.toUpperCase()){prices.push(parseFloat(f[2]));}});draw();}"
                + "function draw(){var all=prices.concat([prior]),lo=Math.min.apply(null,all),hi=Math.max.apply(null,all),"
                + "sp=Math.max(hi-lo,1e-9),pts=prices.map(function(p,i){return (prices.length<2?300:i*599/(prices.length-1))+','"
                + "+(290-(p-lo)/sp*280);}).join(' ');document.getElementById('line').setAttribute('points',pts);}"
                + "</script></body></html>";
    }

    private static String svgLine(List<Double> prices, double prior, int width, int height) {
        double lo = prior;
        double hi = prior;
        for (double p : prices) {
            lo = Math.min(lo, p);
            hi = Math.max(hi, p);
        }
        double span = Math.max(hi - lo, 1e-9);
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < prices.size(); i++) {
            double x = prices.size() < 2 ? width / 2.0 : i * (width - 1.0) / (prices.size() - 1);
            double y = height - 10 - (prices.get(i) - lo) / span * (height - 20);
            points.append(String.format(Locale.ROOT, "%s%.1f,%.1f", i > 0 ? " " : "", x, y));
        }
        double priorY = height - 10 - (prior - lo) / span * (height - 20);
        return String.format(Locale.ROOT, "<line x1=\"0\" y1=\"%.1f\" x2=\"%d\" y2=\"%.1f\" stroke=\"gold\" stroke-dasharray=\"4\"/>",
                priorY, width, priorY)
                + "<polyline id=\"line\" fill=\"none\" stroke=\"green\" stroke-width=\"2\" points=\"" + points + "\"/>";
    }

    // ---------------------------------------------------------------- TFEX

    private MarketService.Series series(String name) {
        MarketService.Series s = market.series(name);
        if (s == null) {
            throw new IllegalArgumentException("Unknown series " + name);
        }
        return s;
    }

    /** The series of a list as the app sends it ('S1','S2' or a bare name); unknown names are left out. */
    private List<MarketService.Series> quoted(String names) {
        List<MarketService.Series> list = new ArrayList<>();
        for (String n : names.split(",")) {
            for (MarketService.Series s : market.seriesList()) {
                if (s.name.equalsIgnoreCase(n.replace("'", "").trim())) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /** Futures (ascending = true, symbol type 1) or options ranked by MA/MV/GN/LN/SW. */
    private List<MarketService.Series> ranking(String type, boolean futures) {
        List<MarketService.Series> list = new ArrayList<>();
        for (MarketService.Series s : market.seriesList()) {
            if ((s.strike == 0) == futures) {
                list.add(s);
            }
        }
        Comparator<MarketService.Series> by;
        switch (type) {
            case "MV": by = Comparator.comparingLong(s -> -s.volume); break;
            case "GN": by = Comparator.comparingDouble(s -> -(s.last - s.prevSettle)); break;
            case "LN": by = Comparator.comparingDouble(s -> s.last - s.prevSettle); break;
            case "SW": by = Comparator.comparingDouble(s -> -(s.high - s.low)); break;
            default: by = Comparator.comparingDouble(s -> -s.value); break;
        }
        list.sort(by);
        return list;
    }

    /** Series of an underlying (0 = every underlying), futures for "FU", options for "OPT". */
    private List<MarketService.Series> byUnderlying(int underlyingId, String type) {
        List<MarketService.Series> list = new ArrayList<>();
        for (MarketService.Series s : market.seriesList()) {
            if ((underlyingId == 0 || s.underlyingId == underlyingId) && (s.strike == 0) == type.equals("FU")) {
                list.add(s);
            }
        }
        return list;
    }

    /** 5 bid prices, 5 bid volumes, 5 ask prices, 5 ask volumes of a series (contracts). */
    private static Object[] seriesDepth(MarketService.Series s) {
        Object[] out = new Object[20];
        for (int side = 0; side < 2; side++) {
            double p = s.last > 0 ? s.last : s.prevSettle;
            if (side == 1) {
                p = round(p + s.tickSize);
            }
            for (int level = 1; level <= 5; level++) {
                boolean inside = s.depthLots > 0 && p >= s.floor - 1e-9 && p <= s.ceiling + 1e-9;
                out[side * 10 + level - 1] = inside ? MarketService.price(p) : "0.00";
                out[side * 10 + level + 4] = inside ? (long) level * s.depthLots : 0;
                p = round(side == 0 ? p - s.tickSize : p + s.tickSize);
            }
        }
        return out;
    }

    private String seriesTable(List<MarketService.Series> list) {
        DataSetWriter w = new DataSetWriter().table("Table", "sSeries", "nmrPrice", "AccValue", "iTurnOver",
                "nmrBidPrice1", "iBidQuantity1", "iBidQuantity2", "iBidQuantity3", "iBidQuantity4", "iBidQuantity5",
                "nmrAskPrice1", "iAskQuantity1", "iAskQuantity2", "iAskQuantity3", "iAskQuantity4", "iAskQuantity5",
                "nmrPrePriOpen", "nmrPrePriOpen2", "ISUMLONGVOL", "ISUMSHORTVOL");
        for (MarketService.Series s : list) {
            Object[] d = seriesDepth(s);
            w.row(s.name, MarketService.price(s.last), MarketService.amount(s.value), s.volume, d[0], d[5], d[6], d[7],
                    d[8], d[9], d[10], d[15], d[16], d[17], d[18], d[19], "", "", s.longVolume, s.shortVolume);
        }
        return w.build();
    }

    private String seriesTop(List<MarketService.Series> list, int lastN) {
        List<String> cols = new ArrayList<>(List.of("sSeries", "nmrPrice", "nmrHigh", "nmrLow", "nmrAccVal", "iTurnOver"));
        for (String side : new String[] {"Bid", "Ask"}) {
            for (int i = 1; i <= 5; i++) {
                cols.add("nmr" + side + "Price" + i);
            }
            for (int i = 1; i <= 5; i++) {
                cols.add("i" + side + "Quantity" + i);
            }
        }
        cols.addAll(List.of("OpenQty", "LongQty"));
        DataSetWriter w = new DataSetWriter().table("info", cols.toArray(new String[0]));
        for (MarketService.Series s : list) {
            List<Object> row = new ArrayList<>(List.of(s.name, MarketService.price(s.last), MarketService.price(s.high),
                    MarketService.price(s.low), MarketService.amount(s.value), s.volume));
            row.addAll(List.of(seriesDepth(s)));
            row.addAll(List.of(s.openVolume, s.longVolume));
            w.row(row.toArray());
        }
        w.table("last_sale", "sSeries", "nmrPrice", "sSide", "iQuantity", "dtLastUpd");
        for (MarketService.Series s : list) {
            List<MarketService.Deal> deals = seriesDeals(s);
            for (MarketService.Deal d : lastN > 0 && deals.size() > lastN ? deals.subList(0, lastN) : deals) {
                w.row(s.name, MarketService.price(d.price), d.side.equals("B") ? "L" : "S", d.volume, d.time);
            }
        }
        return w.build();
    }

    private String seriesInfo(MarketService.Series s) {
        DataSetWriter w = new DataSetWriter();
        double index = 0;
        for (MarketService.Underlying u : market.underlyings()) {
            for (MarketService.Index i : market.indices()) {
                if (u.id == s.underlyingId && i.symbol.equals("." + u.symbol)) {
                    index = i.value;
                }
            }
        }
        w.table("series_info", "Series", "LastPrice", "HighPrice", "LowPrice", "CeilingPrice", "FloorPrice",
                "PrevClosePrice", "PrevFixing", "FixingPrice", "Basis", "lastIndex", "Multiplier", "OpenInterest",
                "LongQty", "ShortQty", "TotalOpenQty", "TurnOverQty", "TurnOverValue", "NumOfDeal", "PriceOpen1",
                "PriceOpen2", "PriceOpen3", "PrjOpenPrice", "PrjOpenPrice2", "PrjOpenPrice3", "FirstTradingDate",
                "LastTradingDate")
                .row(s.name, MarketService.price(s.last), MarketService.price(s.high), MarketService.price(s.low),
                        MarketService.price(s.ceiling), MarketService.price(s.floor), MarketService.price(s.prevSettle),
                        MarketService.price(s.prevSettle), MarketService.price(s.settle),
                        MarketService.price(index > 0 && s.last > 0 ? s.last - index : 0), MarketService.price(index),
                        MarketService.plain(s.contractSize), s.openInterest, s.longVolume, s.shortVolume, s.openVolume,
                        s.volume, MarketService.amount(s.value), s.deals, "", "", "", "", "", "", "", "");
        topPrice(w, s);
        w.table("last_sale", "nmrPrice", "sSide", "iQuantity", "dtLastUpd");
        for (MarketService.Deal d : seriesDeals(s)) {
            w.row(MarketService.price(d.price), d.side.equals("B") ? "L" : "S", d.volume, d.time);
        }
        return w.build();
    }

    private static void topPrice(DataSetWriter w, MarketService.Series s) {
        List<String> cols = new ArrayList<>(List.of("Series"));
        for (String c : new String[] {"BidPrice", "BidQty", "AskPrice", "AskQty"}) {
            for (int i = 1; i <= 5; i++) {
                cols.add(c + i);
            }
        }
        List<Object> row = new ArrayList<>(List.of(s.name));
        row.addAll(List.of(seriesDepth(s)));
        w.table("top_price", cols.toArray(new String[0])).row(row.toArray());
    }

    /** The series' trades after the opening one, newest first. */
    private List<MarketService.Deal> seriesDeals(MarketService.Series s) {
        List<MarketService.Deal> out = new ArrayList<>();
        for (MarketService.Deal d : market.deals()) {
            if (d.symbol.equals(s.name)) {
                out.add(0, d);
            }
        }
        return out;
    }

    private String seriesInfoStat(DataSetWriter w, MarketService.Series s) {
        w.table("series_info_stat", "LastPrice", "HighPrice", "LowPrice", "LongQty", "ShortQty", "TotalOpenQty",
                "TurnOverQty", "TurnOverValue")
                .row(MarketService.price(s.last), MarketService.price(s.high), MarketService.price(s.low), s.longVolume,
                        s.shortVolume, s.openVolume, s.volume, MarketService.amount(s.value));
        topPrice(w, s);
        return w.build();
    }

    /** As inPlay, 15 prices one tick apart. */
    private String seriesInPlay(MarketService.Series s, double price, String side) {
        DataSetWriter w = new DataSetWriter();
        double p = price > 0 ? price : s.last > 0 ? s.last : s.prevSettle;
        int below = "+".equals(side) ? 0 : "-".equals(side) ? 14 : 7;
        for (int i = 0; i < below && p - s.tickSize >= s.floor - 1e-9; i++) {
            p = round(p - s.tickSize);
        }
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 15 && p <= s.ceiling + 1e-9; i++) {
            list.append(MarketService.price(p)).append(';');
            p = round(p + s.tickSize);
        }
        int[] deals = new int[2];
        for (MarketService.Deal d : seriesDeals(s)) {
            deals[d.side.equals("B") ? 0 : 1]++;
        }
        w.table("seriesinplay_price", "price_list", "buy_deals", "sell_deals").row(list, deals[0], deals[1]);
        w.table("sale_by_price", "price", "long_volume", "long_deals", "short_volume", "short_deals");
        for (Map.Entry<Double, long[]> e : seriesByPrice(s).entrySet()) {
            long[] v = e.getValue();
            w.row(MarketService.price(e.getKey()), v[0], v[1], v[2], v[3]);
        }
        return seriesInfoStat(w, s);
    }

    private TreeMap<Double, long[]> seriesByPrice(MarketService.Series s) {
        TreeMap<Double, long[]> byPrice = new TreeMap<>(Comparator.reverseOrder());
        for (MarketService.Deal d : seriesDeals(s)) {
            long[] v = byPrice.computeIfAbsent(d.price, k -> new long[4]);
            int i = d.side.equals("B") ? 0 : 2;
            v[i] += d.volume;
            v[i + 1]++;
        }
        return byPrice;
    }

    private String seriesSaleByPrice(MarketService.Series s) {
        DataSetWriter w = new DataSetWriter().table("Sell_by_price", "nmrPrice", "LongVolume", "LongDeal", "ShortVolume",
                "ShortDeal", "TotalVolume");
        for (Map.Entry<Double, long[]> e : seriesByPrice(s).entrySet()) {
            long[] v = e.getValue();
            w.row(MarketService.price(e.getKey()), v[0], v[1], v[2], v[3], v[0] + v[2]);
        }
        return seriesInfoStat(w, s);
    }

    /** last_sale_time_tfex: a page (1-based) of trades at or before timeFilter (HHmmss, "" = all). */
    private String seriesSaleByTime(MarketService.Series s, int page, int rows, String timeFilter) {
        DataSetWriter w = new DataSetWriter().table("last_sale_time_tfex", "nmrPrice", "sSide", "iQuantity", "dtLastUpd",
                "nmrAvgPrice");
        int n = 0;
        for (MarketService.Deal d : seriesDeals(s)) {
            if ((timeFilter.isEmpty() || d.time.replace(":", "").compareTo(timeFilter) <= 0)
                    && n++ >= (page - 1) * rows && n <= page * rows) {
                w.row(MarketService.price(d.price), d.side.equals("B") ? "L" : "S", d.volume, d.time,
                        MarketService.price(s.volume > 0 ? s.value / s.volume / s.contractSize : 0));
            }
        }
        return seriesInfoStat(w, s);
    }

    private String tfexStates() {
        DataSetWriter w = new DataSetWriter().table("Table", "MarketCode", "sStateNumber");
        for (MarketService.TfexState st : market.tfexStates().values()) {
            w.row(MarketService.TFEX_MARKETS.indexOf(st.market) + 1, st.state);
        }
        return w.build();
    }

    // ---------------------------------------------------------------- helpers

    private static double num(List<String> a, int i) {
        return i < a.size() && !a.get(i).trim().isEmpty() ? Double.parseDouble(a.get(i).trim()) : 0;
    }

    private static long total(MarketService.Security s) {
        return s.openVolume + s.buyVolume + s.sellVolume;
    }

    private static long shares(MarketService.Security s, long lots) {
        return lots * s.boardLot;
    }

    private static long sum(List<Object> depth, int from) {
        long t = 0;
        for (int i = from; i < from + 5; i++) {
            t += ((Number) depth.get(i)).longValue();
        }
        return t;
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }
}
