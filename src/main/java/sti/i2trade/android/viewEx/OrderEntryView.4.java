package sti.i2trade.android.viewEx;
import android.os.Handler;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;
import app.data.DataRecord;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.TradeHelper;
import app.format.ValueFormatter;

public class OrderEntryView implements ChartListener
{
    private boolean initialized = false;
    private final float cellWidth;
    private ChartView averageTable = null;
    private ChartView askTable = null;
    private TableView alertRequest = null;
    private ControlPanel splashPanel = null;
    private ControlPanel buttonPanel = null;
    private ControlPanel tfexPanel = null;
    
    private ControlPanel dealsView = null;
    private ControlPanel equityStatusView = null;
    private ControlPanel closeListener2 = null;
    private ControlPanel mmPanel = null;
    private ControlPanel actionPanel = null;
    private ChartView bidView = null;
    private TableView bidRequest = null;
    private ChartView askView = null;
    private TableView depthRequest = null;
    private ControlPanel derivativesPanel = null;
    private TableView askRequest = null;
    private ChartView dataPanel = null;
    private OrderBook.Order series = null;
    
    private boolean loading;
    private double equity;
    private double availableCash;
    private int creditType;
    private double bidPrice;
    private double askPrice;
    private String currentSymbol;
    private TableView accountPanel = null;
    private OrderParam orderRequest = new OrderParam();
    
  
    
    /**
     * "Y" marks after-close mode, which decides the order type label in alternate mode.
     */
    private String offlineFlag = "N";
    private DataSet accountPanel2 = null;

    private void showOrderInfo()
    {
        // Any failure is logged and swallowed. The view may then be left partly filled.
        try
        {
            // Both views are cleared before the data checks, so missing or empty data leaves blank
            // fields instead of the previous order.
            bidView.resetText();
            bidRequest.clearAllText();
            
            
            if (accountPanel2 == null)
            {
                return;
            }
            else if (!accountPanel2.containsRecord("ORDER_INFO"))
            {
                return;
            }
            else if (accountPanel2.getRecord("ORDER_INFO").getCells().size() <= 0)
            {
                return;
            }
            
            DataRecord order = accountPanel2.getRecord("ORDER_INFO");
            ValueIndex sObject = order.getCell(0);
            bidView.getItem("orderno").text = sObject.lookup("order_number").toString();
            bidView.getItem("side").text = sObject.lookup("side").toString();
            bidView.getItem("stock").text = sObject.lookup("stock").toString().trim();
            bidView.getItem("volume").text = ValueFormatter.formatAmount(sObject.lookup("volume").toString(), true);
            bidView.getItem("price").text = TradeHelper.mapOrderType(sObject.lookup("price_to_set").toString().trim());
            bidView.getItem("matched").text = ValueFormatter.formatAmount(sObject.lookup("matched_volume").toString(), true);
            
            // Published volume is not read directly. It is derived from total, published and
            // matched volume together with the order status.
            bidView.getItem("published").text = ValueFormatter.formatAmount(TradeHelper.getLotSize(
                ValueFormatter.toLong(sObject.lookup("volume").toString()), ValueFormatter.toLong(sObject.lookup("pub_vol").toString()),
                ValueFormatter.toLong(sObject.lookup("matched_volume").toString()), sObject.lookup("status").toString()), true);
            
            // Only "I" and "F" are mapped. Any other condition leaves the field as resetText left
            // it.
            if (sObject.lookup("condition").toString().trim().equals("I"))
            {
                bidView.getItem("condition").text = "IOC";
            }
            else if (sObject.lookup("condition").toString().trim().equals("F"))
            {
                bidView.getItem("condition").text = "FOK";
            }
            bidView.getItem("quote").text = sObject.lookup("quote").toString();
            // In alternate mode the quote time is always shown as "-".
            bidView.getItem("quotetime").text = AppSession.useAlternateOrderInfo ? "-"
                                                                 : ValueFormatter.toTwentyFourHour(sObject.lookup("quote_time").toString());
            bidView.getItem("canceltime").text = ValueFormatter.toTwentyFourHour(sObject.lookup("cancel_time").toString());
            String status = sObject.lookup("status").toString().trim();
            if (AppSession.useAlternateOrderInfo)
            {
                // In alternate mode "XA" also counts as a rejected status. In both modes the
                // reason is shown only when a non-empty REJECT record is present.
                if ((status.equals("R") || status.equals("RA") || status.equals("XA")) && accountPanel2.containsRecord("REJECT")
                                                                  && accountPanel2.getRecord("REJECT").getCells().size() > 0)
                {
                    bidView.getItem("rejectdes").text = accountPanel2.getRecord("REJECT").getCell(0).lookup("sDesc").toString();
                }
            }
            else
            {
                if ((status.equals("R") || status.equals("RA")) && accountPanel2.containsRecord("REJECT") && accountPanel2.getRecord("REJECT")
                                                                                                                          .getCells().size() > 0)
                {
                    bidView.getItem("rejectdes").text = accountPanel2.getRecord("REJECT").getCell(0).lookup("sDesc").toString();
                }
            }
            bidView.getItem("entryid").text = sObject.lookup("entry_id").toString();
            bidView.getItem("canceller").text = sObject.lookup("cancel_entry").toString().replace('`', ' ');
            bidView.getItem("canceltime").text = ValueFormatter.toTwentyFourHour(sObject.lookup("cancel_time").toString());
            if (AppSession.useAlternateOrderInfo)
            {
                // In alternate mode the type comes from offlineFlag, not from command_type. Only
                // "Y" counts as after close.
                if (offlineFlag.equals("Y"))
                {
                    bidView.getItem("type").text = "After close";
                }
                else
                {
                    bidView.getItem("type").text = "Normal";
                }
            }
            else
            {
                String commandType = sObject.lookup("command_type").toString();
                switch (commandType)
                {
                    case "L":
                        bidView.getItem("type").text = "Normal";
                        break;
                    case "M":
                        bidView.getItem("type").text = "MP";
                        break;
                    case "P":
                        bidView.getItem("type").text = "Put-Through";
                        break;
                    case "A":
                        bidView.getItem("type").text = "ATO/ATC";
                        break;
                    case "F":
                        bidView.getItem("type").text = "After close";
                        break;
                    case "D":
                        bidView.getItem("type").text = "DMA";
                        break;
                    // Unknown command types are shown as their raw code.
                    default:
                        bidView.getItem("type").text = commandType;
                        break;
                }
            }
            // Device codes are compared upper-cased. An unknown code is shown as that upper-cased
            // code.
            String dev = sObject.lookup("sDevice").toString().toUpperCase();
            switch (dev)
            {
                case "C":
                    dev = "Classic";
                    break;
                case "X":
                    dev = "iPhone";
                    break;
                case "P":
                    dev = "iPad";
                    break;
                case "T":
                    dev = "Tablet";
                    break;
                case "M":
                    dev = "Mobile";
                    break;
                case "A":
                    dev = "Auto";
                    break;
                case "S":
                    dev = "Plus";
            }
            
            bidView.getItem("terminal").text = dev;
            
            if (accountPanel2.containsRecord("DEAL_CONFIRM"))
            {
                // The row count is set before filling so that getRow(i) exists for every deal.
                bidRequest.setRowCount(accountPanel2.getRecord("DEAL_CONFIRM").getCells().size());
                for (int i = 0; i < accountPanel2.getRecord("DEAL_CONFIRM").getCells().size(); i++)
                {
                    ValueIndex dObject = accountPanel2.getRecord("DEAL_CONFIRM").getCell(i);
                    GridRow pRow = bidRequest.getRow(i);
                    pRow.getState("confirm").text = dObject.lookup("confirm_number").toString();
                    pRow.getState("volume").text = ValueFormatter.formatAmount(dObject.lookup("volume").toString(), true);
                    pRow.getState("price").text = ValueFormatter.formatNumber(dObject.lookup("price").toString());
                    pRow.getState("time").text = ValueFormatter.toTwentyFourHour(dObject.lookup("match_time").toString());
                }
            }
            else
            {
                bidRequest.setRowCount(0);
            }
        } catch (Exception e)
        {
            AppSession.logError("ShowInfo", e);
        }
    }
    private void showTfexOrderInfo()
    {
        try
        {
            // This clears before the checks for the same reason as the equity view: no stale order
            // stays visible.
            bidRequest.clearAllText();
            askView.resetText();
            
            if (accountPanel2 == null)
            {
                return;
            }
            else if (!accountPanel2.containsRecord("ORDER_INFO"))
            {
                return;
            }
            else if (accountPanel2.getRecord("ORDER_INFO").getCells().size() <= 0)
            {
                return;
            }
            ValueIndex sObject = accountPanel2.getRecord("ORDER_INFO").getCell(0);
            String series = sObject.lookup("series").toString().trim();

            OrderBook.Order command = AppSession.derivStore.find(series);
            askView.getItem("orderno").text = sObject.lookup("order_number").toString();
            askView.getItem("side").text = sObject.lookup("side").toString();
            askView.getItem("stock").text = series;
            askView.getItem("volume").text = ValueFormatter.formatAmount(sObject.lookup("volume").toString(), true);
            askView.getItem("canceller").text = sObject.lookup("cancel_trader").toString().replace('`', ' ');
            askView.getItem("canceltime").text = ValueFormatter.toTwentyFourHour(sObject.lookup("cancel_time").toString());
            
            if(sObject.lookup("status").toString().trim().equals("R"))
            {
                String des =sObject.lookup("RejectMeaning").toString();
                // The reject reason is the text after the first '-', or after the first ':' if
                // there is no '-'. For example, "E12-Bad price" shows "Bad price". Text after the
                // separator is not trimmed, so "E12 - Bad" keeps its leading space.
                int indx = des.indexOf('-');
                if (indx < 0)
                {
                    indx = des.indexOf(':');
                }
                if(indx>-1)
                {
                    askView.getItem("rejectdes").text =sObject.lookup("RejectMeaning").toString().substring(indx+1);
                }
                else
                {
                    // With no separator, the whole meaning is shown, trimmed.
                    askView.getItem("rejectdes").text =sObject.lookup("RejectMeaning").toString().trim();
                }
            }
            askView.getItem("entryid").text = sObject.lookup("entry_trade").toString();
            askView.getItem("validate").text = sObject.lookup("validity").toString().trim();
           
            
            String type = sObject.lookup("type").toString();
            
            String price;
            // Two decimals is only a fallback. When the series is not found, the price is
            // formatted with formatNumber's own default instead.
            int decimal = 2;
            if (command != null)
            {
                decimal = command.priceDecimals;
            }
            // For EFIN the type is shown raw. The price column shows the price type text unless it
            // is LIMIT, and only then the numeric price.
            if (AppSession.lastSearchTerm.equals("EFIN"))
            {
                price = sObject.lookup("price_type").toString();
                if(price.toUpperCase().equals("LIMIT"))
                {
                    if(command!=null)
                    {
                        price =ValueFormatter.formatNumber(sObject.lookup("price").toString(),decimal,"");
                    }
                    else
                    {
                        price =ValueFormatter.formatNumber(sObject.lookup("price").toString());
                    }
                }
            }
            else
            {
                // P, M and T are market orders and show a code instead of a number. Any other type
                // shows the numeric price, with L and F given readable labels.
                switch (type)
                {
                    case "P":
                        type = "Market Order";
                        price = "MP";
                        break;
                    case "M":
                        price = "MO";
                        type = "Market Order";
                        
                        break;
                    case "T":
                        price = "ML";
                        type = "Market Order";
                        
                        break;
                    
                    default:
                        if (type.equals("L"))
                        {
                            type = "Life Order(L)";
                        }
                        else if (type.equals("F"))
                        {
                            type = "After Close";
                        }
                        if (command != null)
                        {
                            price = ValueFormatter.formatNumber(sObject.lookup("price").toString(), decimal, "");
                        }
                        else
                        {
                            price = ValueFormatter.formatNumber(sObject.lookup("price").toString());
                        }
                        break;
                }
            }
            askView.getItem("price").text = price;
            askView.getItem("type").text = type;
            
            askView.getItem("quotetime").text = sObject.lookup("quote_time").toString();
            askView.getItem("matched").text = ValueFormatter.formatAmount(sObject.lookup("matched").toString(), true);
            askView.getItem("stopseries").text = sObject.lookup("stop_series").toString().trim();
            askView.getItem("stopprice").text = ValueFormatter.formatNumber(sObject.lookup("stop_price").toString().trim());
            
            String stopCond = sObject.lookup("stop_cond").toString().trim();
            // Only codes 1 to 6 are mapped. An empty or unknown condition leaves the field blank.
            if(!stopCond.equals(""))
            {
                switch (stopCond)
                {
                    case "1":
                        askView.getItem("stopcon").text = "Bid >=" ;
                        break;
                    case "2":
                        askView.getItem("stopcon").text = "Bid <=";
                        break;
                    case "3":
                        askView.getItem("stopcon").text = "Ask >=";
                        break;
                    case "4":
                        askView.getItem("stopcon").text = "Ask <=";
                        break;
                    case "5":
                        askView.getItem("stopcon").text = "Last >=";
                        break;
                    case "6":
                        askView.getItem("stopcon").text = "Last <=";
                        break;
                }
            }
            
            
            if (accountPanel2.containsRecord("DEAL_CONFIRM"))
            {
                bidRequest.setRowCount(accountPanel2.getRecord("DEAL_CONFIRM").getCells().size());
                for (int i = 0; i < accountPanel2.getRecord("DEAL_CONFIRM").getCells().size(); i++)
                {
                    ValueIndex dObject = accountPanel2.getRecord("DEAL_CONFIRM").getCell(i);
                    GridRow pRow = bidRequest.getRow(i);
                    pRow.getState("confirm").text = dObject.lookup("confirm_number").toString();
                    pRow.getState("volume").text = ValueFormatter.formatAmount(dObject.lookup("volume").toString(), true);
                    pRow.getState("price").text = ValueFormatter.formatNumber(dObject.lookup("price").toString());
                    // Unlike the equity deals, the TFEX match time is shown as received, without
                    // 24-hour conversion.
                    pRow.getState("time").text = dObject.lookup("match_time").toString();
                }
            }
            else
            {
                bidRequest.setRowCount(0);
            }
        } catch (Exception e)
        {
            AppSession.logError("ShowInfo", e);
        }
    }
    /**
     * This runs only for entry accounts. Credit types 1, 2, 6, 7 and 8 show bidPrice, type 3 shows
     * askPrice as a total limit, and any other type blanks the value.
     */
    private void showEquityCreditValue()
    {
        try
        {
            if (AppSession.isEntryAccount)
            {
                String price = "";
                switch (creditType)
                {
                    case 1:
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                        if (AppSession.currentAccountType.equals("C") || AppSession.currentAccountType.equals("H")
                                || AppSession.currentAccountType.equals("I"))
                        {
                            price = "Buy Limit";
                        }
                        else
                        {
                            price = "PP";
                        }
                        
                        price = price + " : ";
                        buttonPanel.getControl("@buylimit").text = price;
                        buttonPanel.getControl("buylimit").text =(ValueFormatter.formatAmount(bidPrice, true));
                        break;
                    case 3:
                        price = "Total Limit";
                        price = price + " : ";
                        buttonPanel.getControl("@buylimit").text = price;
                        price = (ValueFormatter.formatAmount(askPrice, true));
                        buttonPanel.getControl("buylimit").text = price;
                        break;
                    default:
                        buttonPanel.getControl("@buylimit").text = "Buy Limit : ";
                        buttonPanel.getControl("buylimit").text = "";
                        break;
                }
                buttonPanel.getControl("onhand").text = ValueFormatter.formatDecimal(getOnHand(), true, "");
                refreshView();
            }
        } catch (Exception e)
        {
            AppSession.logError("ShowEquityCreditValue", e);
        }
    }

    private void postStatus(String text)
    {
         // Handler() binds to the calling thread's Looper, so this must be called on a thread that
         // has one. The box is shown on a later pass of that loop, not inline.
         new Handler().post(()->showWarningBox(text));
    }

    /**
     * Every panel is disabled and hidden first, and then only the set for the current account kind
     * is turned back on. This way no control from the other market stays usable.
     */
    private void switchAccount()
    {
        try
        {
            
            // -1 marks equity and cash as not yet loaded until the credit reload fills them.
            equity = -1;
            availableCash = -1;
            
            splashPanel.enabled = false;
            equityStatusView.enabled = false;
            closeListener2.enabled = false;
            mmPanel.enabled = false;
            
            
            alertRequest.visible = false;
            bidView.enabled = false;
            derivativesPanel.enabled = false;
            askRequest.visible = false;
            askView.enabled = false;
            bidRequest.visible = false;
            depthRequest.visible = false;
            buttonPanel.enabled = false;
            tfexPanel.enabled = false;
           
            // A saved PIN is never shown. Any non-empty PIN appears as five asterisks.
            buttonPanel.getControl("pin").text = (AppSession.savedPinCode.equals("") ? "" : "*****");
            tfexPanel.getControl("pintfex").text = (!AppSession.savedPinCode.equals("") ? "*****" : "");
            if (AppSession.isEntryAccount)
            {
                actionPanel.getControl("edit").enabled = AppSession.isFirstLaunch;
                actionPanel.getControl("history").enabled = AppSession.isWaitingForRetry;
                
                buttonPanel.enabled = true;
                alertRequest.visible = true;
                
                actionPanel.getControl("dealinfo").text = "Deal Info";
                this.applyTypeControls(AppSession.orderFilterSymbol, orderRequest.side);
                // orderFilterSide records which market the screen is in. It is set before
                // applyAccountType and the reload that follow.
                AppSession.orderFilterSide = "SET";
                applyAccountType(AppSession.isEntryAccount);
                reloadOrder();
            }
            else
            {
                // TFEX entry defaults to an opening position, matching the "open" box checked
                // below.
                orderRequest.position = "O";
                
                actionPanel.getControl("edit").enabled = false;
                actionPanel.getControl("history").enabled = false;
                
                tfexPanel.enabled = true;
                derivativesPanel.enabled = true;
                this.applyTfexControls(AppSession.orderFilterSymbol, orderRequest.side);
                actionPanel.getControl("dealinfo").text = "Deal Info";
                derivativesPanel.getControl("open").checked = true;
                askRequest.visible = true;
                AppSession.orderFilterSide = "TFEX";
                applyAccountType(AppSession.isEntryAccount);
                reloadOrderTfex();
                
            }
            // The form is cleared and redrawn before the symbol is set and credit is reloaded, so
            // the new symbol and credit land on an empty form.
            this.clearForm();
            this.refreshView();
            setNewSymbol(AppSession.orderFilterMarket);
            startReloadCredit();
        } catch (Exception e)
        {
            AppSession.logError("SwitchAccount", e);
        }
    }

    private void switchStopOrder(boolean checked)
    {
        try
        {
            // loading holds the stop-order state here. The stop fields are usable only while it is
            // true.
            loading = checked;
            derivativesPanel.getControl("stopOrdertfex").checked = loading;
            derivativesPanel.getControl("stopseries").enabled = loading;
            derivativesPanel.getControl("stopcond").enabled = loading;
            derivativesPanel.getControl("stopprice").enabled = loading;
            this.refreshView();
        } catch (Exception e)
        {
            AppSession.logError("SwitchStopOrderTFEX", e);
        }
    }
    private void updateAllVolume(int _iOpenInt, long _lTotalVolume, double _dTotalValue, long _lOVolume, long _lLVolume,
                                 long _lSVolume, QuoteBook.Quote _quote)
    {
        double openVol = 0;
        double longVol = 0;
        double shortVol = 0;
        double total = 0;
        try
        {
            // This guard avoids division by zero. When no volume has traded, every share and the
            // average stay 0, so the pie reads "0.0#0.0#0.0".
            if (_lTotalVolume > 0)
            {
                openVol = (_lOVolume / (double) _lTotalVolume) * 100;
                longVol = (_lLVolume / (double) _lTotalVolume) * 100;
                // Short share is the remainder, so the three pie shares always add up to 100 and
                // _lSVolume itself is ignored. For example, total 200, open 50, long 90 gives open
                // 25, long 45, short 30.
                shortVol = (100 - longVol) - openVol;
                // The average price is total value over total volume. For example, 1500.0 over 300
                // gives 5.0, shown as "5.00".
                total = _dTotalValue / _lTotalVolume;
            }
            
            askTable.getItem("open_vol").setValue(ValueFormatter.formatAmount(_lOVolume, true));
            askTable.getItem("buy_vol").setValue(ValueFormatter.formatAmount(_lLVolume, true));
            askTable.getItem("sell_vol").setValue(ValueFormatter.formatAmount(_lSVolume, true));
            
            // pie chart shares in percent, separated by '#'
            askTable.getItem("pie").text = openVol + "#" + longVol + "#" + shortVol;
            
            averageTable.getItem("avg").setValue(ValueFormatter.formatNumber(total, 2, ""));
            // The trend is worked out from the same 2-decimal text that is shown, so rounding
            // can't make the arrow disagree with the figure.
            averageTable.getItem("avg").trend = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(total, 2, ""), _quote);
        } catch (Exception e)
        {
            AppSession.logError("UpdateAllVolume", e);
        }
    }
    
    private void updateAllVolumeTFEX(long _lTotalVolume, double _dTotalValue, long _lOVolume,
                                     long _lLVolume, long _lSVolume, double _dAverage, OrderBook.Order _Deriv)
    {
        double openVol = 0;
        double longVol = 0;
        double shortVol = 0;
        double total = 0;
        try
        {
            // With zero or negative total volume, the divisions are skipped and the pie, average
            // and shares all stay 0.
            if (_lTotalVolume > 0)
            {
                
                total = _dTotalValue / _lTotalVolume;
                if (_lOVolume > 0)
                {
                    openVol = (_lOVolume / (double) _lTotalVolume) * 100;
                }
                if (_lLVolume > 0)
                {
                    longVol = (_lLVolume / (double) _lTotalVolume) * 100;
                }
                if (_lSVolume > 0)
                {
                    // The short share is set only when short volume is positive, and then as a
                    // remainder like the equity pie. With no short volume it stays 0, so open and
                    // long may not add up to 100.
                    shortVol = (100 - longVol) - openVol;
                }
                
            }
            
            dataPanel.getItem("open_vol").setValue(ValueFormatter.formatAmount(_lOVolume, true));
            dataPanel.getItem("long_vol").setValue(ValueFormatter.formatAmount(_lLVolume, true));
            dataPanel.getItem("short_vol").setValue(ValueFormatter.formatAmount(_lSVolume, true));
            
            // pie chart shares in percent, separated by '#'
            dataPanel.getItem("pietfex").text = openVol + "#" + longVol + "#" + shortVol;
            
            // The average is rounded to 2 decimals as text first, and that text is then passed
            // through formatNumber again.
            averageTable.getItem("avg").setValue(ValueFormatter.formatNumber(ValueFormatter.formatNumber(total, 2, "")));
            averageTable.getItem("avg").trend = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(total, 2, ""), _Deriv);
            
            dataPanel.getItem("basis").setValue(ValueFormatter.formatNumber(_dAverage));
            // The basis trend comes only from the sign of _dAverage against zero.
            dataPanel.getItem("basis").trend = TradeHelper.compareTrend(_dAverage, 0);
        } catch (Exception e)
        {
            AppSession.logError("UpdateAllVolumeTFEX", e);
        }
    }

    /**
     * These are order entry values. Strings default to empty and numbers to zero, so fields are
     * never null before use.
     */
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
     * This is one order row. Strings default to empty, and approved starts false rather than null.
     */
    private static class OrderRecord
    {
        public long orderNumber = 0;
        public String stock = "";
        public String side = "";
        public long volume = 0;
        public long matchedVolume = 0;
        public String price = "";
        public String auxiliary = "";
        public String status = "";
        public String dealAccount = "";
        public String dealBranch = "";
        public String quote = "";
        public String approval = "";
        public long dealTime = 0;
        public String dealText = "";
        public Boolean approved = false;
        public String position = "";
        public String series = "";
        public String condition = "";
        
    }
}
