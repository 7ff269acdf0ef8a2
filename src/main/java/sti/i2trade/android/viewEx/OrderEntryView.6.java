package sti.i2trade.android.viewEx;
import app.chart.ControlPanel;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.auth.ChartListener;
import app.auth.AppSession;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.TableView;
import app.format.ValueFormatter;
import app.format.TradeHelper;

public class OrderEntryView implements ChartListener
{
    final private float cellWidth;
    final private float bottomPadding;
    private boolean initialized = false;
    private OrderBook.Order series = null;
    private QuoteBook.Quote altQuote = null;
    private ChartView dataPanel = null;
    private TableView bidAskPanel = null;
    private ControlPanel mmPanel = null;     //panel for main parameter [MM Volume, loss...]
    private OrderParam orderRequest = new OrderParam();
    private String marketText = "";
    private final ClickListener bidListener;

    private double equity, availableCash, bidPrice;
    private String accountText;
    private String offlineFlag = "N";
    private String currentSymbol;

    private static class OrderParam
    {
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String account = "";
        public long volume = 0;
        public long icebergVolume = 0;
        public int decimals = 0;
        public String account2 = "";
        public double stopPrice = 0;
        public boolean isMarket = false;
        public String priceType = "";
        public String position = "";
        public String activityTime = "";
        public String expiry = "";
        public String channel = "";
        public String remark = "";
    }

    /**
     * Fills the five price levels of one side of bidAskPanel for an equity quote: "B" writes the
     * bid and bidvol columns, "S" the offer and offvol columns; any other option changes nothing.
     * Each level's price and volume cells share one trend from getQuoteTrend.
     */
    private void updateTopPrice(String optionF2, String f4bid, String f5bid, String f6bid, String f7bid, String f8bid, long bv1, long bv2, long bv3, long bv4, long bv5, QuoteBook.Quote det)
    {
        try
        {
            if (optionF2.equals("B"))
            {
                int tendency = 0;
                tendency  = TradeHelper.getQuoteTrend(f4bid, det);
                bidAskPanel.getCell(0, "bidvol").setText(ValueFormatter.formatVolume(bv1, true, 9));
                bidAskPanel.getCell(0, "bid").text = ValueFormatter.formatQuotePrice(f4bid, bv1);
                bidAskPanel.getCell(0, "bidvol").trend = tendency;
                bidAskPanel.getCell(0, "bid").trend = tendency;

                tendency  = TradeHelper.getQuoteTrend(f5bid, det);
                bidAskPanel.getCell(1, "bidvol").setText(ValueFormatter.formatVolume(bv2, true, 9));
                bidAskPanel.getCell(1, "bid").text = ValueFormatter.formatQuotePrice(f5bid, bv2);
                bidAskPanel.getCell(1, "bidvol").trend = tendency;
                bidAskPanel.getCell(1, "bid").trend = tendency;

                tendency  = TradeHelper.getQuoteTrend(f6bid, det);
                bidAskPanel.getCell(2, "bidvol").setText(ValueFormatter.formatVolume(bv3, true, 9));
                bidAskPanel.getCell(2, "bid").text = ValueFormatter.formatQuotePrice(f6bid, bv3);
                bidAskPanel.getCell(2, "bidvol").trend = tendency;
                bidAskPanel.getCell(2, "bid").trend = tendency;

                tendency  = TradeHelper.getQuoteTrend(f7bid, det);
                bidAskPanel.getCell(3, "bidvol").setText(ValueFormatter.formatVolume(bv4, true, 9));
                bidAskPanel.getCell(3, "bid").text = ValueFormatter.formatQuotePrice(f7bid, bv4);
                bidAskPanel.getCell(3, "bidvol").trend = tendency;
                bidAskPanel.getCell(3, "bid").trend = tendency;

                tendency  = TradeHelper.getQuoteTrend(f8bid, det);
                bidAskPanel.getCell(4, "bidvol").setText(ValueFormatter.formatVolume(bv5, true, 9));
                bidAskPanel.getCell(4, "bid").text = ValueFormatter.formatQuotePrice(f8bid, bv5);
                bidAskPanel.getCell(4, "bidvol").trend = tendency;
                bidAskPanel.getCell(4, "bid").trend = tendency;
            }
            else if (optionF2.equals("S"))
            {
                int tendency = 0;
                tendency  = TradeHelper.getQuoteTrend(f4bid, det);
                bidAskPanel.getCell(0, "offvol").setText(ValueFormatter.formatVolume(bv1, true, 9));
                bidAskPanel.getCell(0, "offer").text = ValueFormatter.formatQuotePrice(f4bid, bv1);
                bidAskPanel.getCell(0, "offvol").trend = tendency;
                bidAskPanel.getCell(0, "offer").trend = tendency;

                tendency  = TradeHelper.getQuoteTrend(f5bid, det);
                bidAskPanel.getCell(1, "offvol").setText(ValueFormatter.formatVolume(bv2, true, 9));
                bidAskPanel.getCell(1, "offer").text = ValueFormatter.formatQuotePrice(f5bid, bv2);
                bidAskPanel.getCell(1, "offvol").trend = tendency;
                bidAskPanel.getCell(1, "offer").trend = tendency;

                tendency  = TradeHelper.getQuoteTrend(f6bid, det);
                bidAskPanel.getCell(2, "offvol").setText(ValueFormatter.formatVolume(bv3, true, 9));
                bidAskPanel.getCell(2, "offer").text = ValueFormatter.formatQuotePrice(f6bid, bv3);
                bidAskPanel.getCell(2, "offvol").trend = tendency;
                bidAskPanel.getCell(2, "offer").trend = tendency;

                tendency  = TradeHelper.getQuoteTrend(f7bid, det);
                bidAskPanel.getCell(3, "offvol").setText(ValueFormatter.formatVolume(bv4, true, 9));
                bidAskPanel.getCell(3, "offer").text = ValueFormatter.formatQuotePrice(f7bid, bv4);
                bidAskPanel.getCell(3, "offvol").trend = tendency;
                bidAskPanel.getCell(3, "offer").trend = tendency;

                tendency  = TradeHelper.getQuoteTrend(f8bid, det);
                bidAskPanel.getCell(4, "offvol").setText(ValueFormatter.formatVolume(bv5, true, 9));
                bidAskPanel.getCell(4, "offer").text = ValueFormatter.formatQuotePrice(f8bid, bv5);
                bidAskPanel.getCell(4, "offvol").trend = tendency;
                bidAskPanel.getCell(4, "offer").trend = tendency;
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateTopPrice", ex);
        }
    }
    
    /**
     * Returns the order value, quantity times price, as text with two decimals. Returns an empty
     * string when the quote is null, has no positive last price, or the calculation throws.
     */
    private String calculateValue(long quantity, String priceType, String side, QuoteBook.Quote q)
    {
        String result = "";
        try
        {
            if (q == null)
                return result;
            if (q.lastPrice <= 0)
                return result;
            double price = 0;
            // For these price types no explicit price is given, so the opposite best quote is
            // used: best offer for "B"/"C", best bid for "S"/"H". Other sides leave price 0 and
            // the value is "0.00".
            if (priceType.equals("ATO") || priceType.equals("ATC") || priceType.equals("MP") || priceType.equals("MO") || priceType.equals("ML"))
            {
                if (side.equals("B") || side.equals("C"))
                    price = q.bestOffer;
                else if (side.equals("S") || side.equals("H"))
                    price = q.bestBid;
            }
            else
                price = ValueFormatter.parseDouble(priceType);
            double value = quantity * price;
            result = ValueFormatter.formatDecimal(value, 2, "");
        }
        catch (Exception ex)
        {
            AppSession.logError("CalculateValue", ex);
        }
        return result;
    }

    /**
     * Derivatives variant: does nothing unless the trimmed symbol s equals det.symbol. "B" fills
     * bids, "A" fills offers. A level whose volume is -1 is skipped and keeps its old cells, so
     * partial updates leave other levels as they were.
     */
    private void updateTopPriceTfex(String s, String optionF2, String f3bid, String f4bid, String f5bid, String f6bid, String f7bid, long bv1, long bv2, long bv3, long bv4, long bv5, OrderBook.Order det)
    {
        try
        {
            if (s.trim().equals(det.symbol))
            {
                //Bid
                int tendency = 0;
                // In the bid branch the first level's trend is computed outside its -1 check,
                // unlike the other levels.
                if (optionF2.equals("B"))
                {
                    tendency  = TradeHelper.getSeriesTrend(f3bid, det);
                    if (bv1 != -1)
                    {
                        bidAskPanel.getCell(0, "bidvol").setText(ValueFormatter.formatVolume(bv1, true, 9));
                        // When isZeroPrice reports the level as empty, a literal "0.00" is shown
                        // instead of formatting with det.priceDecimals.
                        if (TradeHelper.isZeroPrice(bv1, f3bid))
                            bidAskPanel.getCell(0, "bid").text = "0.00";
                        else
                            bidAskPanel.getCell(0, "bid").text = ValueFormatter.formatPrice(f3bid, det.priceDecimals);
                        bidAskPanel.getCell(0, "bidvol").trend = tendency;
                        bidAskPanel.getCell(0, "bid").trend = tendency;
                    }
                    if (bv2 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f4bid, det);
                        bidAskPanel.getCell(1, "bidvol").setText(ValueFormatter.formatVolume(bv2, true, 9));
                        if (TradeHelper.isZeroPrice(bv2, f4bid))
                            bidAskPanel.getCell(1, "bid").text = "0.00";
                        else
                            bidAskPanel.getCell(1, "bid").text = ValueFormatter.formatPrice(f4bid, det.priceDecimals);
                        bidAskPanel.getCell(1, "bidvol").trend = tendency;
                        bidAskPanel.getCell(1, "bid").trend = tendency;
                    }
                    if (bv3 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f5bid, det);
                        bidAskPanel.getCell(2, "bidvol").setText(ValueFormatter.formatVolume(bv3, true, 9));
                        if (TradeHelper.isZeroPrice(bv3, f5bid))
                            bidAskPanel.getCell(2, "bid").text = "0.00";
                        else
                            bidAskPanel.getCell(2, "bid").text = ValueFormatter.formatPrice(f5bid, det.priceDecimals);

                        bidAskPanel.getCell(2, "bidvol").trend = tendency;
                        bidAskPanel.getCell(2, "bid").trend = tendency;
                    }
                    if (bv4 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f6bid, det);
                        bidAskPanel.getCell(3, "bidvol").setText(ValueFormatter.formatVolume(bv4, true, 9));
                        if (TradeHelper.isZeroPrice(bv4, f6bid))
                            bidAskPanel.getCell(3, "bid").text = "0.00";
                        else
                            bidAskPanel.getCell(3, "bid").text = ValueFormatter.formatPrice(f6bid, det.priceDecimals);
                        bidAskPanel.getCell(3, "bidvol").trend = tendency;
                        bidAskPanel.getCell(3, "bid").trend = tendency;
                    }
                    if (bv5 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f7bid, det);
                        bidAskPanel.getCell(4, "bidvol").setText(ValueFormatter.formatVolume(bv5, true, 9));
                        if (TradeHelper.isZeroPrice(bv5, f7bid))
                            bidAskPanel.getCell(4, "bid").text = "0.00";
                        else
                            bidAskPanel.getCell(4, "bid").text = ValueFormatter.formatPrice(f7bid, det.priceDecimals);
                        bidAskPanel.getCell(4, "bidvol").trend = tendency;
                        bidAskPanel.getCell(4, "bid").trend = tendency;
                    }
                }
                else if (optionF2.equals("A"))
                {
                    if (bv1 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f3bid, det);
                        bidAskPanel.getCell(0, "offvol").setText(ValueFormatter.formatVolume(bv1, true, 9));
                        if (TradeHelper.isZeroPrice(bv1, f3bid))
                            bidAskPanel.getCell(0, "offer").text = "0.00";
                        else
                            bidAskPanel.getCell(0, "offer").text = ValueFormatter.formatPrice(f3bid, det.priceDecimals);
                        bidAskPanel.getCell(0, "offvol").trend = tendency;
                        bidAskPanel.getCell(0, "offer").trend = tendency;
                    }
                    if (bv2 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f4bid, det);
                        bidAskPanel.getCell(1, "offvol").setText(ValueFormatter.formatVolume(bv2, true, 9));
                        if (TradeHelper.isZeroPrice(bv2, f4bid))
                            bidAskPanel.getCell(1, "offer").text = "0.00";
                        else
                            bidAskPanel.getCell(1, "offer").text =ValueFormatter.formatPrice(f4bid, det.priceDecimals);
                        bidAskPanel.getCell(1, "offvol").trend = tendency;
                        bidAskPanel.getCell(1, "offer").trend = tendency;
                    }
                    if (bv3 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f5bid, det);
                        bidAskPanel.getCell(2, "offvol").setText(ValueFormatter.formatVolume(bv3, true, 9));
                        if (TradeHelper.isZeroPrice(bv3, f5bid))
                            bidAskPanel.getCell(2, "offer").text = "0.00";
                        else
                            bidAskPanel.getCell(2, "offer").text =ValueFormatter.formatPrice(f5bid, det.priceDecimals);
                        bidAskPanel.getCell(2, "offvol").trend = tendency;
                        bidAskPanel.getCell(2, "offer").trend = tendency;
                    }
                    if (bv4 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f6bid, det);
                        bidAskPanel.getCell(3, "offvol").setText(ValueFormatter.formatVolume(bv4, true, 9));
                        if (TradeHelper.isZeroPrice(bv4, f6bid))
                            bidAskPanel.getCell(3, "offer").text = "0.00";
                        else
                            bidAskPanel.getCell(3, "offer").text =ValueFormatter.formatPrice(f6bid, det.priceDecimals);

                        bidAskPanel.getCell(3, "offvol").trend = tendency;
                        bidAskPanel.getCell(3, "offer").trend = tendency;
                    }
                    if (bv5 != -1)
                    {
                        tendency  = TradeHelper.getSeriesTrend(f7bid, det);
                        bidAskPanel.getCell(4, "offvol").setText(ValueFormatter.formatVolume(bv5, true, 9));
                        if (TradeHelper.isZeroPrice(bv5, f7bid))
                            bidAskPanel.getCell(4, "offer").text = "0.00";
                        else
                            bidAskPanel.getCell(4, "offer").text =ValueFormatter.formatPrice(f7bid, det.priceDecimals);
                        bidAskPanel.getCell(4, "offvol").trend = tendency;
                        bidAskPanel.getCell(4, "offer").trend = tendency;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateTopPriceTFEX", ex);
        }
    }

    /**
     * Recomputes the money-management volume and max loss from the mm panel fields. Equity market
     * long entries size by equity times give-up percent; derivatives opening positions size by
     * availableCash and series.multiplier. Close/sell paths size as a percent of getOnHand(). Any
     * exception, including a null series, altQuote or missing panel item, is logged and leaves the
     * panel values unchanged.
     */
    private void calculateMmVolume()
    {
        try
        {
            AppSession.logDebug("calculateMMVolume");
            long volume = 0;
            double maxLoss = 0;
            if (AppSession.isEquityMarket)
            {
                AppSession.logDebug("_ordParam.Side = " + orderRequest.side);
                if (orderRequest.side.equals("B") || orderRequest.side.equals("H"))
                {
                    AppSession.logDebug("_ordParam.Side1 = " + orderRequest.side);
                    double buyPrice = ValueFormatter.parseDouble(mmPanel.getItem("mmprice").value.replace(",", ""));
                    double stopPrice = ValueFormatter.parseDouble(mmPanel.getItem("mmstopprice").value.replace(",", ""));
                    double giveUpRate = ValueFormatter.parseDouble(mmPanel.getItem("mmgiveup").value.replace(",", ""));
                    AppSession.logDebug("buyPrice = " + buyPrice);
                    AppSession.logDebug("stopPrice = " + stopPrice);
                    AppSession.logDebug("giveUpPct = " + giveUpRate);
                    AppSession.logDebug("_portEquity = " + equity);
                    AppSession.logDebug("Application.UserCommRate  = " + AppSession.userCommRate);
                    AppSession.logDebug("Application.UserVAT  = " + AppSession.userVat);
                    // Both a stop price and a give-up rate must be positive, otherwise volume and
                    // maxLoss stay 0 and are written as 0 below.
                    if (stopPrice > 0 && giveUpRate > 0) {
                        maxLoss = equity * giveUpRate / 100;

                        AppSession.logDebug("maxLoss1 = " + maxLoss);
                        if (orderRequest.side.equals("B"))
                        {
                            if (buyPrice > stopPrice)
                            {
                                // Volume is the loss budget divided by the per-share risk,
                                // truncated toward zero. Example: equity 100,000, give-up 2 gives
                                // maxLoss 2,000; buy 10.00, stop 9.50 gives 2,000 / 0.50 = 4,000
                                // shares.
                                volume = (long) (maxLoss / (buyPrice - stopPrice));
                            }
                        }
                        else
                        {
                            if (stopPrice > buyPrice)
                            {
                                // For side "H" the stop sits above the entry, so the risk per
                                // share is stop minus price.
                                volume = (long) (maxLoss / (stopPrice - buyPrice));
                            }
                        }

                        if (volume > 0)
                        {
                            double value = volume * buyPrice;
                            // Fee rate is commission plus VAT on the commission, both given as
                            // percents. Example: comm 0.25 and VAT 7 gives 0.0025 + 0.0025 * 0.07
                            // = 0.002675.
                            double fee = (AppSession.userCommRate / 100.0 + AppSession.userCommRate / 100.0 * AppSession.userVat / 100.0);
                            // The cap compares against bidPrice, not availableCash; if value plus
                            // fee exceeds it, the volume is cut to what bidPrice covers after
                            // fees.
                            if (value + (value * fee) > bidPrice)
                            {
                                //situation : Buy price > avaliable cash; Set volumn to avaliable cash
                                double newVolume = (bidPrice - (bidPrice * fee)) / buyPrice;
                                volume = (long) newVolume;
                            }
                            // Rounds down to a whole number of lots; altQuote must be set and
                            // lotSize non-zero or this throws and the update is skipped. Example:
                            // 4,130 with lot 100 becomes 4,100.
                            volume -= volume % altQuote.lotSize; //set lot size
                            // Max loss is recomputed from the final, rounded volume so the shown
                            // loss matches the shown volume.
                            maxLoss = volume * Math.abs(buyPrice - stopPrice);
                        }
                        else
                        {
                            maxLoss = 0;
                            volume = 0;
                        }
                    }


                }
                else if (orderRequest.side.equals("S") || orderRequest.side.equals("C"))
                {
                    // Sell and close sides ignore price and stop; volume is a percent of the
                    // quantity on hand.
                    double giveUpRate = ValueFormatter.parseDouble(mmPanel.getItem("mmsellpct").value.replace(",", ""));
                    if (giveUpRate > 0)
                    {
                        // Rates above 100 are clamped and written back to the field so the user
                        // sees the applied value.
                        if (giveUpRate > 100)
                        {
                            mmPanel.getItem("mmsellpct").value = "100";
                            giveUpRate = 100;
                        }
                        long onHand = getOnHand();
                        volume = (long) (onHand * giveUpRate / 100);
                        volume -= volume % altQuote.lotSize;
                    }
                    mmPanel.getItem("mmvolume").value = ValueFormatter.formatCount(volume, true);
                    invalidateRect(mmPanel.getItem("mmvolume").bounds);
                    // This path returns early, so mmloss is not updated for equity sells.
                    return;

                }
                else
                {
                    // Any other side leaves the panel untouched.
                    return;
                }
            }
            else
            {
                if (orderRequest.position.equals("O"))
                {
                    double stopPrice = ValueFormatter.parseDouble(mmPanel.getItem("mmstopprice").value.replace(",", ""));
                    double giveUpRate = ValueFormatter.parseDouble(mmPanel.getItem("mmgiveup").value.replace(",", ""));
                    double limitPrice = ValueFormatter.parseDouble(mmPanel.getItem("mmprice").value.replace(",", ""));
                    // Requires a selected series because its multiplier is used; without one
                    // volume and loss are written as 0.
                    if (giveUpRate > 0 && series != null)
                    {
                        if (orderRequest.side.equals("L"))
                        {
                            if (limitPrice > stopPrice)
                            {
                                double avaiableLoss = availableCash * giveUpRate / 100;
                                // Per-contract risk is the price gap times series.multiplier.
                                // Example: cash 50,000, give-up 4 gives 2,000; limit 900, stop
                                // 890, multiplier 200 gives 2,000 / 2,000 = 1 contract.
                                volume = (long) (avaiableLoss / ((limitPrice - stopPrice) * series.multiplier));
                            }
                        }
                        else
                        {
                            if (stopPrice > limitPrice)
                            {
                                double avaiableLoss = availableCash * giveUpRate / 100;
                                volume = (long) (avaiableLoss / ((stopPrice - limitPrice) * series.multiplier));
                            }
                        }

                        if (volume > 0)
                        {
                            double orderValue = volume * limitPrice;
                            double feeRate = AppSession.getFeeRate();
                            // Unlike the equity path, this check uses availableCash and
                            // AppSession.getFeeRate(), and the order value is not scaled by the
                            // multiplier.
                            if (orderValue + (orderValue * feeRate) > availableCash)
                            {
                                //situation : Buy price > avaliable cash; Set volumn to avaliable cash
                                double newVolume = (availableCash - (availableCash * feeRate)) / limitPrice;
                                volume = (long) newVolume;
                            }
                            // No lot rounding on derivatives; whole contracts come from the long
                            // casts above.
                            maxLoss = volume * (Math.abs(limitPrice - stopPrice) * series.multiplier);
                        }
                        else
                        {
                            maxLoss = 0;
                            volume = 0;
                        }

                    }

                    mmPanel.getItem("mmloss").value = ValueFormatter.formatNumber(maxLoss, true, "0");
                    mmPanel.getItem("mmvolume").value = ValueFormatter.formatNumber(volume, true, "0");
                    // Returns before the invalidateRect calls at the end, so the panel is written
                    // but no redraw of these items is requested here.
                    return;
                }
                else if (orderRequest.position.equals("C"))
                {
                    double giveUpRate = ValueFormatter.parseDouble(mmPanel.getItem("mmsellpct").value.replace(",", ""));

                    if (giveUpRate > 0)
                    {
                        if (giveUpRate > 100)
                        {
                            mmPanel.getItem("mmsellpct").value = "100";
                            giveUpRate = 100;
                        }
                        long onHand = getOnHand();
                        // Derivatives close volume is not rounded to a lot size, unlike the equity
                        // sell path.
                        volume = (long) (onHand * giveUpRate / 100);
                    }
                    mmPanel.getItem("mmvolume").value = ValueFormatter.formatNumber(volume, true, "0");
                    return;
                }
                else
                {
                    // Positions other than "O" and "C" leave the panel untouched.
                    return;
                }

            }

            // Reached only by the equity buy/"H" path; every other branch returns earlier.
            AppSession.logDebug("volume = " + volume);
            AppSession.logDebug("maxLoss = " + maxLoss);

            mmPanel.getItem("mmvolume").value = ValueFormatter.formatNumber(volume, true, "0");
            mmPanel.getItem("mmloss").value = ValueFormatter.formatNumber(maxLoss, true, "0");

            invalidateRect(mmPanel.getItem("mmvolume").bounds);
            invalidateRect(mmPanel.getItem("mmloss").bounds);
        }
        catch (Exception ex)
        {
            AppSession.logError("calculateMMVolume", ex);
        }
    }
}
