/*
 * Lists two market identifiers, eSet and eTfex, with no data.
 */
package app.graph;

public enum TradeMarket
{
    eSet, eTfex;
}
