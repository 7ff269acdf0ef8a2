/*
 * Keeps instrument quotes, indexed by quoteId in a sorted map and by symbol in a hash map, which
 * addQuote always fills together. Lookups never return a missing marker of null: on a miss they
 * return a new Quote with quoteId -1 that is not stored. release empties both maps and then nulls
 * them, so the book cannot be used after that call.
 */
package app.auth;

import java.util.HashMap;
import java.util.TreeMap;

public class QuoteBook {
    public static class Quote {
        public int quoteId;
        public String symbol = "";
        public int lotSize;
        public double ceiling;
        public double floor;
        public double priorClose;
        public double lastPrice;
        public boolean isOdd;
        public String note = "";
        public boolean enabled = true;
        public int market;
        public String currency;
    }

    private TreeMap<Integer, Quote> quotesById = new TreeMap<>();
    private HashMap<String, Integer> quoteIdsBySymbol = new HashMap<>();

    /**
     * A repeated symbol then points to the newest quoteId, while the older quote remains reachable
     * by its id.
     */
    public void addQuote(Quote quote){
        quotesById.put(quote.quoteId, quote);
        quoteIdsBySymbol.put(quote.symbol, quote.quoteId);
    }

    public void release() {
        clearAll();
        quotesById = null;
        quoteIdsBySymbol = null;
    }

    public void clearAll() {
        if(quotesById != null) {
            quotesById.clear();
        }
        if(quoteIdsBySymbol != null) {
            quoteIdsBySymbol.clear();
        }
    }

    /**
     * Callers detect a miss by testing for quoteId == -1.
     */
    public Quote getQuoteById(int id){
        if(quotesById.containsKey(id)) {
            return quotesById.get(id);
        } else {
            Quote result = createQuote();
            result.quoteId = -1;
            return result;
        }
    }

    /**
     * Resolves the symbol to an id first and then looks the quote up by that id.
     */
    public Quote getQuoteBySymbol(String symbol){
        if(quoteIdsBySymbol.containsKey(symbol)) {
            int id = quoteIdsBySymbol.get(symbol);
            return quotesById.get(id);
        } else {
            Quote result = createQuote();
            result.quoteId = -1;
            return result;
        }
    }

    public Quote createQuote(){
        return new Quote();
    }
}
