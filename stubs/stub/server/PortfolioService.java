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
 * It answers the portfolio page's customer info and projected and realised P/L. All methods are
 * synchronized.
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

    PortfolioService(MarketService market, OrderService orders) {
        this.market = market;
        this.orders = orders;
    }

    /** Number of packed arguments of each portfolio web method. */
    private static final Map<String, Integer> ARITY = new HashMap<>();
    static {
        ARITY.put("viewCustomersInfo", 1);
        ARITY.put("viewCustomerProjectedProfitLoss", 4);
        ARITY.put("viewCustomerRealizeProfitLoss", 4);
        ARITY.put("viewCustomerMainSummaryReport", 2); // the tablet's Profit/Loss
        ARITY.put("viewCustomerConfirmSummary", 5);
    }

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

    /** ITDS_Get_Cust_Info (a cash account: credit line, buy credit left, port equity) and ITDS_Get_Cust_CrdtBal. */
    private String customerInfo(String account) {
        double credit = orders.creditLeft(account);
        double value = 0;
        for (Position p : positions(account).values()) {
            value += p.onhand * lastPrice(p.symbol);
        }
        DataSetWriter w = new DataSetWriter().table("ITDS_Get_Cust_Info", "ACCTYPE", "AccSubType", "sAccType",
                "sServiceTypeFlag", "creditlimit", "buycredit", "nmrBuyLmt", "nmrHighLmt", "nmrOrigBuy", "cCanTurnover",
                "PortEquity", "custtype", "sPC", "sName", "sTradUserNo", "sTraderName", "sCustFlag", "sCrdtType")
                .row("C", "", "C", "N", MarketService.amount(OrderService.CREDIT_LINE), MarketService.amount(credit),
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
                    MarketService.amount(p.soldValue - p.boughtValue), "N/A");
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
}
