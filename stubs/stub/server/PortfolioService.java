package stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's portfolio desk: each equity account's positions come from the deals of its
 * orders on OrderService, in the order they were made, at average cost (a buy adds its shares and
 * value, a sell takes shares off at the average cost and realises the difference); the current
 * price is the market's last price (its prior close before any trade). No commission is charged.
 * It answers the portfolio page's customer info and projected and realised P/L, a TFEX account's
 * positions (net contracts per series at average cost, realised points when a position closes), My
 * Port's lists of the held securities or series (QuoteService's rows), and keeps each
 * account's risk settings (level, start equity, a stop condition per symbol) for the risk pages:
 * the report gives each position its stop price from its condition (%change below the average, or
 * SMA/HHV/LLV of the symbol's last trades). All methods are synchronized.
 */
final class PortfolioService {

    /** One account's holding of a security. */
    static final class Position {
        String symbol;
        long startShares;
        long onhand;
        double cost;
        long bought;
        double boughtValue;
        long sold;
        double soldValue;
        double realised;
    }

    private final MarketService market;
    private final OrderService orders;
    private final QuoteService quotes;

    PortfolioService(MarketService market, OrderService orders, QuoteService quotes) {
        this.market = market;
        this.orders = orders;
        this.quotes = quotes;
    }

    /** Number of packed arguments of each portfolio web method. */
    private static final Map<String, Integer> ARITY = new HashMap<>();
    static {
        ARITY.put("viewCustomersInfo", 1);
        ARITY.put("viewCustomerProjectedProfitLoss", 4);
        ARITY.put("viewCustomerRealizeProfitLoss", 4);
        ARITY.put("viewCustomerMainSummaryReport", 2); // the tablet's Profit/Loss
        ARITY.put("viewCustomerConfirmSummary", 5);
        ARITY.put("getSwitchAccountInfo", 1); // the TFEX portfolio
        ARITY.put("getPortfolio", 1); // My Port
        ARITY.put("getPortfolioPrice", 1);
        ARITY.put("loadRiskReport", 3);
        ARITY.put("saveRiskConfig", 2);
        ARITY.put("loadIndicatorPrice", 3);
    }

    /** One account's saved risk settings. */
    static final class RiskConfig {
        String level = "";
        String startEquity = "0";
        final Map<String, String[]> conditions = new HashMap<>(); // symbol: condition code, value
    }

    private final Map<String, RiskConfig> riskConfigs = new HashMap<>();

    /** Runs a portfolio web method; returns null when there is no such method. */
    synchronized String call(String method, String packed) {
        Integer arity = ARITY.get(method);
        if (arity == null) {
            return null;
        }
        List<String> a = LoginService.unpack(packed, arity);
        switch (method) {
            case "viewCustomersInfo": return customerInfo(a.get(0));
            case "viewCustomerProjectedProfitLoss":
            case "viewCustomerMainSummaryReport": return projected(a.get(0));
            case "viewCustomerConfirmSummary": return confirmations(a.get(0));
            case "viewCustomerRealizeProfitLoss": return realised(a.get(0));
            case "getSwitchAccountInfo": return tfexPortfolio(a.get(0));
            case "getPortfolio": return portfolioList(a.get(0), false);
            case "getPortfolioPrice": return portfolioList(a.get(0), true);
            case "loadRiskReport": return riskReport(a.get(1));
            case "saveRiskConfig": return saveRisk(a.get(0), a.get(1));
            case "loadIndicatorPrice": return a.get(1) + "|" + a.get(0) + "|" + a.get(2) + "|"
                    + MarketService.price(indicator(a.get(0), a.get(1), Integer.parseInt(a.get(2))));
            default: return null;
        }
    }

    /** The account's positions from its deals, oldest deal first. */
    private Map<String, Position> positions(String account) {
        List<String[]> deals = orders.equityDeals(account);
        deals.sort((x, y) -> Long.compare(Long.parseLong(x[4]), Long.parseLong(y[4])));
        Map<String, Position> map = new LinkedHashMap<>();
        for (String[] d : deals) {
            Position p = map.computeIfAbsent(d[0], s -> {
                Position n = new Position();
                n.symbol = s;
                return n;
            });
            long volume = Long.parseLong(d[2]);
            double price = Double.parseDouble(d[3]);
            if (d[1].equals("B")) {
                p.onhand += volume;
                p.cost += volume * price;
                p.bought += volume;
                p.boughtValue += volume * price;
            } else {
                double average = p.onhand > 0 ? p.cost / p.onhand : price;
                p.realised += (price - average) * volume;
                p.cost -= average * volume;
                p.onhand -= volume;
                p.sold += volume;
                p.soldValue += volume * price;
            }
        }
        return map;
    }

    private double lastPrice(String symbol) {
        MarketService.Security s = market.security(symbol);
        return s == null ? 0 : s.last > 0 ? s.last : s.prior;
    }

    /** The security's beta6, beta30, beta90 or f_score (i 0-3) from the market's data; N/A for an unknown symbol. */
    private String risk(String symbol, int i) {
        MarketService.Security s = market.security(symbol);
        return s == null ? "N/A" : s.risk[i];
    }

    /** ITDS_Get_Cust_Info (the account's type, credit line, buy credit left, port equity) and ITDS_Get_Cust_CrdtBal. */
    private String customerInfo(String account) {
        double credit = orders.creditLeft(account);
        String type = orders.accountType(account);
        double value = 0;
        for (Position p : positions(account).values()) {
            value += p.onhand * lastPrice(p.symbol);
        }
        DataSetWriter w = new DataSetWriter().table("ITDS_Get_Cust_Info", "ACCTYPE", "AccSubType", "sAccType",
                "sServiceTypeFlag", "creditlimit", "buycredit", "nmrBuyLmt", "nmrHighLmt", "nmrOrigBuy", "cCanTurnover",
                "PortEquity", "custtype", "sPC", "sName", "sTradUserNo", "sTraderName", "sCustFlag", "sCrdtType")
                .row(type, "", type, "N", MarketService.amount(OrderService.CREDIT_LINE), MarketService.amount(credit),
                        MarketService.amount(credit), MarketService.amount(OrderService.CREDIT_LINE),
                        MarketService.amount(OrderService.CREDIT_LINE), "N", MarketService.amount(value), "C", "",
                        account.trim(), "", "", "", "C");
        w.table("ITDS_Get_Cust_CrdtBal", "Cash_balance", "CurCashBal", "CurEE", "CurLoan", "CurMR", "EE", "MM%", "PP")
                .row(MarketService.amount(credit), MarketService.amount(credit), MarketService.amount(credit), "0.00", "0.00",
                        MarketService.amount(credit), "0.00", MarketService.amount(credit));
        return w.build();
    }

    /** view_projected_pl: one row per security held or traded today. */
    private String projected(String account) {
        DataSetWriter w = new DataSetWriter().table("view_projected_pl", "stock", "trustee_id", "position_type", "onhand",
                "sellable", "average", "last_price", "Cost", "Curr_val", "Unrl_pl", "Unrl_pl_pct", "realize_pl",
                "nmrNetSettlementVal", "f_score");
        for (Position p : positions(account).values()) {
            double last = lastPrice(p.symbol);
            double average = p.onhand > 0 ? p.cost / p.onhand : 0;
            double value = p.onhand * last;
            double unrealised = value - p.cost;
            w.row(p.symbol, 0, "D", p.onhand, p.onhand, MarketService.price(average), MarketService.price(last),
                    MarketService.amount(p.cost), MarketService.amount(value), MarketService.amount(unrealised),
                    MarketService.price(p.cost > 0 ? unrealised * 100 / p.cost : 0), MarketService.amount(p.realised),
                    MarketService.amount(p.soldValue - p.boughtValue), risk(p.symbol, 3));
        }
        return w.build();
    }

    /** view_customer_confirm: the account's deals of the day, oldest first, and RETURN (no commission). */
    private String confirmations(String account) {
        List<String[]> deals = orders.equityDeals(account);
        deals.sort((x, y) -> Long.compare(Long.parseLong(x[4]), Long.parseLong(y[4])));
        DataSetWriter w = new DataSetWriter().table("view_customer_confirm", "stock", "trustee_id", "side", "volume", "price",
                "amount", "Comm_Vat");
        for (String[] d : deals) {
            w.row(d[0], 0, d[1], d[2], d[3], MarketService.amount(Long.parseLong(d[2]) * Double.parseDouble(d[3])), "0.00");
        }
        return w.table("RETURN", "TotalCommVAT").row("0.00").build();
    }

    /** view_realize_pl: what each security bought and sold today, and the P/L realised. */
    private String realised(String account) {
        DataSetWriter w = new DataSetWriter().table("view_realize_pl", "stock", "trustee_id", "position_type",
                "start_share", "buy_volume", "cost_avg", "cost_total_amount", "costCommVat", "sell_volume", "sell_avg",
                "sell_total_amount", "sellComVat", "realize_pl");
        List<Position> sold = new ArrayList<>();
        for (Position p : positions(account).values()) {
            if (p.sold > 0) {
                sold.add(p);
            }
        }
        for (Position p : sold) {
            // The realised cost is what the sold shares cost at the average: sell value less the P/L.
            double cost = p.soldValue - p.realised;
            w.row(p.symbol, 0, "D", p.startShares, p.bought, MarketService.price(cost / p.sold), MarketService.amount(cost),
                    "0.00", p.sold, MarketService.price(p.soldValue / p.sold), MarketService.amount(p.soldValue), "0.00",
                    MarketService.amount(p.realised));
        }
        return w.build();
    }

    /** CONFIG (saved level and start equity, port equity) and view_projected_pl with each position's stop. */
    private String riskReport(String account) {
        RiskConfig config = riskConfigs.getOrDefault(account.trim(), new RiskConfig());
        double value = 0;
        for (Position p : positions(account).values()) {
            value += p.onhand * lastPrice(p.symbol);
        }
        DataSetWriter w = new DataSetWriter().table("CONFIG", "start_equity", "level", "port_equity")
                .row(config.startEquity, config.level, MarketService.amount(orders.creditLeft(account) + value));
        w.table("view_projected_pl", "stock", "trustee_id", "position_type", "onhand", "average", "last_price", "Cost",
                "Unrl_pl", "Unrl_pl_pct", "realize_pl", "f_score", "beta6", "beta30", "beta90", "stop_price", "cond_type",
                "cond_value");
        for (Position p : positions(account).values()) {
            double last = lastPrice(p.symbol);
            double average = p.onhand > 0 ? p.cost / p.onhand : 0;
            double unrealised = p.onhand * last - p.cost;
            String[] cond = config.conditions.get(p.symbol);
            double stop = 0;
            if (cond != null) {
                int n = Integer.parseInt(cond[1]);
                stop = cond[0].equals("PCHG") ? average - average * n / 100 : indicator(cond[0], p.symbol, n);
            }
            w.row(p.symbol, 0, "", p.onhand, MarketService.price(average), MarketService.price(last), MarketService.amount(p.cost),
                    MarketService.amount(unrealised), MarketService.price(p.cost > 0 ? unrealised * 100 / p.cost : 0),
                    MarketService.amount(p.realised), risk(p.symbol, 3), risk(p.symbol, 0), risk(p.symbol, 1), risk(p.symbol, 2), MarketService.price(stop),
                    cond == null ? "" : cond[0], cond == null ? "" : cond[1]);
        }
        return w.build();
    }

    /** Stores "rk_level|L|rk_st_equity|E|item|symbol|type|qty|condition|value|item|..." for the account. */
    private String saveRisk(String account, String values) {
        String[] v = values.split("\\|", -1);
        RiskConfig config = new RiskConfig();
        for (int i = 0; i < v.length; i++) {
            switch (v[i]) {
                case "rk_level": config.level = v[++i]; break;
                case "rk_st_equity": config.startEquity = v[++i]; break;
                case "item":
                    config.conditions.put(v[i + 1].trim(), new String[] {v[i + 4], v[i + 5]});
                    i += 5;
                    break;
                default: return "fail|unknown entry " + v[i];
            }
        }
        riskConfigs.put(account.trim(), config);
        return "ok";
    }

    /** SMA, HHV or LLV of the symbol's last n trade prices (its last price when it has not traded). */
    private double indicator(String code, String symbol, int n) {
        List<Double> prices = new ArrayList<>();
        synchronized (market) {
            for (MarketService.Deal d : market.deals()) {
                if (d.symbol.equalsIgnoreCase(symbol)) {
                    prices.add(d.price);
                }
            }
        }
        prices = prices.isEmpty() ? List.of(lastPrice(symbol)) : prices.subList(Math.max(0, prices.size() - n), prices.size());
        switch (code) {
            case "HHV": return prices.stream().mapToDouble(Double::doubleValue).max().getAsDouble();
            case "LLV": return prices.stream().mapToDouble(Double::doubleValue).min().getAsDouble();
            default: return prices.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        }
    }

    /** A TFEX account's info, margin, net position per series at the series' last price, and realised points. */
    private String tfexPortfolio(String account) {
        Map<String, double[]> net = tfexPositions(account);
        double left = orders.creditLeft(account);
        double unrealisedTotal = 0;
        DataSetWriter posi = new DataSetWriter().table("ITDSD_GET_CUST_POSI", "Series", "Side", "CurrentQty", "SellableQty",
                "CurrentAvgPrice", "MarkAvgPrice", "LastPrice", "Unrl_pl", "Unrl_pl_pct");
        DataSetWriter realise = new DataSetWriter().table("Realize", "Series", "Side", "realize");
        for (Map.Entry<String, double[]> e : net.entrySet()) {
            double[] p = e.getValue();
            MarketService.Series s = market.series(e.getKey());
            if (p[0] != 0) {
                double last = s.last > 0 ? s.last : s.prevSettle;
                double average = p[1] / Math.abs(p[0]);
                double unrealised = (last - average) * p[0] * s.contractSize;
                unrealisedTotal += unrealised;
                posi.row(e.getKey(), p[0] > 0 ? "L" : "S", (long) Math.abs(p[0]), (long) Math.abs(p[0]), MarketService.price(average),
                        MarketService.price(average), MarketService.price(last), MarketService.amount(unrealised),
                        MarketService.price(unrealised * 100 / (p[1] * s.contractSize)));
            }
            if (p[3] != 0) {
                realise.row(e.getKey(), p[3] > 0 ? "L" : "S", MarketService.price(p[2]));
            }
        }
        DataSetWriter w = new DataSetWriter().table("ITDSD_GET_CUST_INFO", "BuyLimit", "EE", "LiquidationValue", "ActualComm")
                .row(MarketService.amount(left), MarketService.amount(left), MarketService.amount(left + unrealisedTotal), "0.00");
        w.table("ViewCustomers", "credit_line").row(MarketService.amount(OrderService.TFEX_LINE));
        w.table("ITDSD_GET_CUST_MARGININFO", "PortType", "MarginBal", "CallForceAmount", "CallForceFlag", "DepositWithdraw")
                .row(3, MarketService.amount(left), "0.00", "N", "0.00").row(1, "0.00", "0.00", "N", "0.00");
        return w.build() + posi.build() + realise.build() + new DataSetWriter().table("RETURN", "TotalCommVAT").row("0.00").build();
    }

    /** My Port: the security_info_stat rows of the equity account's holdings, or the TFEX account's series rows. */
    private String portfolioList(String account, boolean tfex) {
        List<String> held = new ArrayList<>();
        if (tfex) {
            tfexPositions(account).forEach((series, p) -> {
                if (p[0] != 0) {
                    held.add(series);
                }
            });
            return quotes.call("getFuturesRaw", "[" + String.join(",", held) + "]");
        }
        for (Position p : positions(account).values()) {
            if (p.onhand > 0) {
                held.add(String.valueOf(market.security(p.symbol).id));
            }
        }
        return quotes.call("getFavoriteStats", "[" + String.join(",", held) + "]");
    }

    private Map<String, double[]> tfexPositions(String account) {
        List<String[]> deals = orders.tfexDeals(account);
        deals.sort((x, y) -> Long.compare(Long.parseLong(x[4]), Long.parseLong(y[4])));
        Map<String, double[]> net = new LinkedHashMap<>(); // series: signed contracts, cost, realised points, side closed
        for (String[] d : deals) {
            double[] p = net.computeIfAbsent(d[0], k -> new double[4]);
            int sign = d[1].equals("L") ? 1 : -1;
            double volume = Long.parseLong(d[2]);
            double price = Double.parseDouble(d[3]);
            if (p[0] * sign < 0) {
                double closed = Math.min(volume, Math.abs(p[0]));
                double average = p[1] / Math.abs(p[0]);
                p[2] += (price - average) * closed * Math.signum(p[0]);
                p[3] = Math.signum(p[0]);
                p[1] -= average * closed;
                p[0] += sign * closed;
                volume -= closed;
            }
            p[1] += volume * price;
            p[0] += sign * volume;
        }
        return net;
    }
}
