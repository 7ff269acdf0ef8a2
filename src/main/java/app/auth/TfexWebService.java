package app.auth;

/**
 * Client of the broker's derivatives (TFEX) web services, called as TradeWebService calls its own.
 */
public class TfexWebService extends TradeWebService {
}
