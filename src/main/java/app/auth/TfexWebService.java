package app.auth;

import java.io.IOException;

/**
 * Client of the broker's derivatives (TFEX) web services, called as TradeWebService calls its own.
 */
public class TfexWebService extends TradeWebService {

    public String getTfexInfo() throws IOException {
        return call("getTfexInfo");
    }

    public String getTfexMarketState() throws IOException {
        return call("getTfexMarketState");
    }

    // Members the main screens' frame uses.
    public String getSeriesInfo(String series, String productCode, int type) throws IOException {
        return call("getSeriesInfo", series, productCode, type);
    }

    // Members the order, portfolio and auto-trade pages use.

    // Members the market, news, finance and alert pages use.
}
