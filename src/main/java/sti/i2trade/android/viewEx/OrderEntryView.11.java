package sti.i2trade.android.viewEx;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.belronia.i2trade.DroidExtra.MainActivity;
import app.chart.ControlPanel;
import app.chart.ChartView;
import app.chart.TableView;
import app.data.DataSet;
import app.message.Message;
import app.message.TopPriceUpdate;
import app.message.RowSpec;
import app.message.LastSaleMessage;
import app.message.Ca8Message;
import app.message.IuMessage;
import app.message.OrderUpdateMessage;
import app.message.ProjectedOpenMessage;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.auth.AppSession;
import app.auth.ChartListener;
import app.format.ValueFormatter;
import app.format.TradeHelper;
import app.trade.async.BackgroundTask;
import java.util.List;

/**
 * Order entry screen driven by ChartListener callbacks. AppSession.isEntryAccount picks the mode:
 * when true the equity panels (buttonPanel, dealsView, equityStatusView, closeListener2) are used,
 * otherwise the TFEX panels (tfexPanel, derivativesPanel).
 */
public class OrderEntryView implements ChartListener
{

    private Rect bounds;
    private boolean initialized = false;

    private OrderBook.Order series = null;
    private QuoteBook.Quote altQuote = null;
    private ChartView averageTable = null;
    private ChartView askTable = null;
    private ChartView dataPanel = null;
    private TableView bidAskPanel = null;
    private TableView accountPanel = null;
    private ControlPanel splashPanel = null;
    private ControlPanel barPanel = null;
    private ControlPanel buttonPanel = null;
    private ControlPanel tfexPanel = null;    // input section of order entry for tfex
    private ControlPanel dealsView = null;
    private ControlPanel equityStatusView = null;
    private ControlPanel closeListener2 = null;
    private ControlPanel mmPanel = null;
    private ControlPanel actionPanel = null;
    private TableView alertRequest = null;
    private ChartView bidView = null;
    private ChartView askView = null;
    private TableView bidRequest = null;
    private TableView askRequest = null;    // order table
    private ControlPanel derivativesPanel = null;
    private TableView depthRequest = null;
    private BackgroundTask chartRequest = null;

    private boolean autoRefresh = true;
    private boolean canSend = false;
    private boolean busy;

    Bitmap bitmapOne = null;
    Bitmap bitmapDown = null;
    Bitmap bitmapFlat = null;
    Bitmap backgroundBitmap = null;
    Bitmap autoStopIcon = null;

    private OrderParam orderRequest = new OrderParam();
    private String offlineFlag = "N";

    private DataSet accountPanel2 = null;
    private boolean unusedFlag;
    private final SendEquityTask confirmCallback;
    private final SendTfexTask cancelListener;
    private final ModeChangeTask modeListener;
    private DataSet selectedDeal;

    private String customerCode;
    private long editOrderNumber;
    private String accountText;
    private String currentSymbol;
    private DataSet depthHolder;
    private final float bottomPadding;
    private final float cellWidth;

    MainActivity activity;
    private List<String> accountNames;
    private List<String> fieldNames;
    private List<String> depositTypes;
    private List<String> columnNames;
    private List<String> fifthKeys;

    /**
     * One row of the TFEX order table built from an order update. String fields start as "" so
     * later formatting and comparisons never meet a null default.
     */
    private static class OrderRecord
    {
        public long orderNumber;
        public long volume;
        public long matchedVolume;
        public long dealTime;
        public String stock = "";
        public String side = "";
        public String price = "";
        public String auxiliary = "";
        public String status = "";
        public String dealAccount = "";
        public String dealBranch = "";
        public String quote = "";
        public String approval = "";
        public String dealText = "";
        public Boolean approved = Boolean.FALSE;
        public String position = "";
        public String series = "";
        public String condition = "";
    }

    /**
     * Order input values. Every field has a non-null default.
     */
    private static class OrderParam
    {
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String account = "";
        public long volume = 0l;
        public long icebergVolume = 0l;
        public int decimals = 0;
        public String account2 = "";
        public double stopPrice = 0.0d;
        public boolean isMarket = false;
        public String priceType = "";
        public String position = "";
        public String activityTime = "";
        public String expiry = "";
        public String channel = "";
        public String remark = "";
    }

    @Override
    public void reset()
    {
        try
        {
            // Stays false until the end of reset, so handleOrder ignores feed messages while the
            // panels are being set up. It also stays false if setup throws.
            initialized = false;

            // Restores the order box type that clear() saved under the same key. It falls back to
            // "1" when nothing was saved.
            AppSession.orderFilterSymbol = AppSession.prefs.getString("LastOrdBoxType", "1");

            if (AppSession.isUserChanged)
            {
                if (!AppSession.pendingOrderSide.equals(""))
                    AppSession.mainView.setTradeSide(AppSession.pendingOrderSide);
                // Any side other than "B" or "S", including an empty one, is replaced by "B".
                orderRequest.side = AppSession.pendingOrderType.toUpperCase();

                if (orderRequest.side.equals(""))
                    orderRequest.side = "B";
                else if (!orderRequest.side.equals("B") && !orderRequest.side.equals("S"))
                    orderRequest.side = "B";

                // A blank pending quantity leaves the current filter market unchanged.
                if (!TextUtils.isEmpty(AppSession.pendingOrderQty.trim()))
                    AppSession.orderFilterMarket = AppSession.pendingOrderQty;

                // Cleared so the next reset takes the normal branch unless another user change is
                // flagged.
                AppSession.isUserChanged = false;
            }
            else
            {
                // Equity accounts start with type "1" and side "B". TFEX accounts start with type
                // "1" and position "L", and their credit value is refreshed as well.
                if (AppSession.isEntryAccount)
                {
                    applyTypeControls("1", "B");
                    refreshView();
                }
                else
                {
                    applyTfexControls("1", "L");
                    showEquityCreditValue();
                    refreshView();
                }
            }

            // Runs in both branches so the account-dependent panels match the current account.
            switchAccount();

            if (activity != null)
                setLoading(activity.intelliMenuOpen, activity.intelliMenuAction);

            initialized = true;

        }
        catch (Exception ex)
        {
            // Errors are only logged. Because initialized is still false, incoming messages stay
            // ignored.
            AppSession.logError("SendOrderViewTab.OnInit", ex);
        }


    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        try
        {
            // Panels are painted in this order, so later ones cover earlier ones. mmPanel,
            // splashPanel and actionPanel are painted last and stay on top.
            barPanel.draw(canvas, paint);
            averageTable.draw(canvas, paint);
            bidAskPanel.draw(canvas, paint);
            askTable.draw(canvas, paint);
            accountPanel.draw(canvas, paint);
            dataPanel.draw(canvas, paint);
            alertRequest.draw(canvas, paint);
            askRequest.draw(canvas, paint);
            depthRequest.draw(canvas, paint);
            bidView.draw(canvas, paint);
            askView.draw(canvas, paint);
            bidRequest.draw(canvas, paint);

            // Only the input panels of the current mode are painted.
            if (AppSession.isEntryAccount)
            {
                buttonPanel.draw(canvas, paint);
                dealsView.draw(canvas, paint);
                equityStatusView.draw(canvas, paint);
                closeListener2.draw(canvas, paint);
            }
            else
            {
                tfexPanel.draw(canvas, paint);
                derivativesPanel.draw(canvas, paint);
            }
            mmPanel.draw(canvas, paint);
            splashPanel.draw(canvas, paint);
            actionPanel.draw(canvas, paint);
        }
        catch (Exception ex)
        {
            AppSession.logError("OnRepaint", ex);
        }
    }


    @Override
    public void onMessage(String controlName, int action, String data)
    {
        try
        {
            // answer to the send confirmation
            if (action == 4)
            {
                if (controlName.equals("OK"))
                {
                    if (AppSession.isEntryAccount)
                    {
                        if (autoRefresh)
                            new BackgroundTask().execute(confirmCallback, "S");
                        else
                            new BackgroundTask().execute(modeListener, "");
                    }
                    else
                    {
                        if (autoRefresh)
                            new BackgroundTask().execute(cancelListener, "");
                        else
                            new BackgroundTask().execute(modeListener, "");
                    }
                }
                else
                {
                    // Any other answer cancels the send and turns both send buttons back on.
                    buttonPanel.getControl("btnSend").enabled = true;
                    tfexPanel.getControl("sendtfex").enabled = true;
                }

                // Returns after refreshing, so a confirmation answer is never treated as a field
                // edit below.
                refreshView();

                return;
            }

            // Action 7 re-applies the current account and skips the field handling.
            if (action == 7)
            {
                switchAccount();
                refreshView();
                return;
            }

            // A symbol change applies to both modes and returns early. It reloads credit once
            // without running the per-field switches.
            if (controlName.equals("stock"))
            {
                setNewSymbol(data);
                startReloadCredit();
                refreshView();
                return;
            }

            // MM fields update the MM volume but do not return. Processing continues into the mode
            // switches, and the refresh at the end still runs.
            if (AppSession.orderFilterSymbol.equals("MM"))
            {
                if (controlName.equals("mmprice"))
                {
                    mmPanel.getControl("mmprice").value = ValueFormatter.formatNumber(data);
                    calculateMmVolume();
                }
                else if (controlName.equals("mmstopprice") || controlName.equals("mmgiveup") || controlName.equals("mmsellpct"))
                {
                    mmPanel.getControl(controlName).value = data;
                    calculateMmVolume();
                }
            }

            if (AppSession.isEntryAccount)
            {
                if (AppSession.orderFilterSymbol.equals("3"))
                {
                    // Maps the T3 control name to a case. Names not listed stay at -1 and match no
                    // case.
                    int typeT3 = -1;

                    switch (controlName)
                    {
                        case "t3volume":
                            typeT3 = 0;
                            break;
                        case "t3price":
                            typeT3 = 1;
                            break;
                        case "t3sellvalidate":
                            typeT3 = 2;
                            break;
                        case "t3budget":
                            typeT3 = 3;
                            break;
                        case "t3sellpct":
                            typeT3 = 4;
                            break;
                    }

                    switch (typeT3)
                    {
                        case 0:
                            closeListener2.getControl("t3volume").value = ValueFormatter.formatDecimal(data, true, "0");
                            break;
                        case 1:
                            // The T3 price and the sell-validate fields exclude each other.
                            // Setting one clears the other, and only price, budget and percent
                            // edits recompute the volume.
                            closeListener2.getControl(controlName).value = ValueFormatter.formatNumber(data);
                            closeListener2.getControl("t3sellvalidate").value = "";
                            calculateT3Volume();
                            break;
                        case 2:
                            closeListener2.getControl(controlName).value = data;
                            closeListener2.getControl("t3price").value = "";
                            break;
                        case 3:
                        case 4:
                            closeListener2.getControl(controlName).value = ValueFormatter.formatNumber(data);
                            calculateT3Volume();
                            break;
                    }
                }

                switch (controlName)
                {
                    case "volume":
                        dealsView.getControl("volume").value = ValueFormatter.formatAmount(data, true);
                        dealsView.getControl("pubvol").value = ValueFormatter.formatAmount(data, true);
                        break;
                    case "price":
                        dealsView.getControl("pricecond").value = "";
                        dealsView.getControl("price").value = ValueFormatter.formatNumber(data);

                        dealsView.getControl("condition").enabled = true;
                        dealsView.getControl("pubvol").enabled = true;
                        break;
                    case "pubvol":
                        dealsView.getControl("pubvol").value = ValueFormatter.formatAmount(data, true);
                        break;
                    case "condition":
                        dealsView.getControl("condition").value = ValueFormatter.formatAmount(data, true);
                        // For IOC or FOK the displayed volume is forced to the full volume and
                        // locked, and any price condition is cleared.
                        if (data.equals("IOC") || data.equals("FOK"))
                        {
                            dealsView.getControl("pricecond").value = "";
                            dealsView.getControl("pubvol").value = dealsView.getControl("volume").value;
                            dealsView.getControl("pubvol").enabled = false;
                        }
                        else
                        {
                            dealsView.getControl("pubvol").enabled = true;
                        }
                        break;
                    case "pricecond":
                        dealsView.getControl("pricecond").value = ValueFormatter.formatAmount(data, true);
                        // Market-style price conditions drop the typed price, force validity to
                        // "DAY" and lock the displayed volume to the full volume.
                        if (data.equals("ATO") || data.equals("ATC") || data.equals("MP") || data.equals("MO") || data.equals("ML"))
                        {
                            dealsView.getControl("price").value = "";
                            dealsView.getControl("condition").value = "DAY";
                            dealsView.getControl("pubvol").value = dealsView.getControl("volume").value;
                            dealsView.getControl("pubvol").enabled = false;
                        }
                        else
                        {
                            dealsView.getControl("price").enabled = true;
                            dealsView.getControl("pubvol").enabled = true;
                        }
                        break;
                    case "depositasp":
                        dealsView.getControl("depositasp").value = data;
                        showEquityCreditValue();
                        break;
                    case "pin":
                        // The PIN is kept in the session. The field only shows a mask.
                        AppSession.setPinCode(data);
                        buttonPanel.getControl("pin").value = "*****";
                        break;
                    case "volume2":
                        equityStatusView.getControl("volume2").value = ValueFormatter.formatAmount(data, true);
                        break;
                    case "price2":
                        equityStatusView.getControl("pricecond2").value = "";
                        equityStatusView.getControl("price2").value = ValueFormatter.formatNumber(data);
                        break;
                    case "pricecond2":
                        equityStatusView.getControl("pricecond2").value = ValueFormatter.formatAmount(data, true);
                        // For the second order, market-style conditions clear the price. Other
                        // conditions re-enable the price field.
                        if (data.equals("ATO") || data.equals("ATC") || data.equals("MP") || data.equals("MO") || data.equals("ML"))
                        {
                            equityStatusView.getControl("price2").value = "";
                        }
                        else
                        {
                            equityStatusView.getControl("price2").enabled = true;
                        }
                        break;
                    case "status":
                        actionPanel.setText(controlName, data);
                        // Only the status area is invalidated before the order list is reloaded
                        // for the new status.
                        invalidateRect(actionPanel.getBounds(controlName));
                        reloadOrder();
                        break;
                }
            }
            else
            {
                switch (controlName)
                {
                    case "volumetfex":
                        derivativesPanel.getControl("volumetfex").value = ValueFormatter.formatAmount(data, true);
                        derivativesPanel.getControl("pubvoltfex").value = ValueFormatter.formatAmount(data, true);
                        break;
                    case "pubvoltfex":
                        derivativesPanel.getControl("pubvoltfex").value = ValueFormatter.formatAmount(data, true);
                        break;
                    case "pricetfex":
                        // An empty TFEX price is ignored. A price that formats to "" is shown as
                        // "0", and entering a price switches the type to "Limit".
                        if (!data.equals(""))
                        {
                            derivativesPanel.getControl("pricetfex").value = ValueFormatter.formatNumber(data);
                            if (derivativesPanel.getControl("pricetfex").value.equals(""))
                            {
                                derivativesPanel.getControl("pricetfex").value = "0";
                            }
                            derivativesPanel.getControl("type").value = "Limit";
                        }
                        break;
                    case "type":
                        derivativesPanel.getControl("type").value = data;
                        // The type is compared case-insensitively. These types clear the typed
                        // price and reset validity to "DAY".
                        if (data.toLowerCase().equals("limit") || data.toLowerCase().equals("mp") || data.toLowerCase().equals("mo") || data.toLowerCase().equals("ml"))
                        {
                            derivativesPanel.getControl("pricetfex").value = "";
                            derivativesPanel.getControl("validity").value = "DAY";
                        }
                        break;
                    case "validity":
                        derivativesPanel.getControl("validity").value = data;
                        break;
                    case "stopcond":
                        derivativesPanel.getControl("stopcond").value = data;
                        break;
                    case "stopseries":
                        // The stop series is resized before it is stored in the field.
                        resizeSymbol(data);
                        derivativesPanel.getControl("stopseries").value = data;
                        break;
                    case "stopprice":
                        derivativesPanel.getControl("stopprice").value = ValueFormatter.formatNumber(data);
                        break;
                    case "pintfex":
                        AppSession.setPinCode(data);
                        tfexPanel.getControl("pintfex").value = "*****";

                        break;
                    case "status":
                        actionPanel.setText(controlName, data);
                        invalidateRect(actionPanel.getBounds(controlName));
                        // TFEX status changes reload the TFEX order list rather than the equity
                        // one.
                        reloadOrderTfex();
                        break;
                }
            }

            // Every field edit ends with a refresh. The early-return paths above refresh on their
            // own.
            refreshView();
        }
        catch (Exception ex)
        {
            AppSession.logError("SendOrder.ReceiveSymbol", ex);
        }

    }

    @Override
    public void clear()
    {
        try
        {
            initialized = false;

            // Saves the order box type so the next reset can restore it.
            SharedPreferences.Editor editor = AppSession.prefs.edit();
            editor.putString("LastOrdBoxType", AppSession.orderFilterSymbol);
            editor.apply();


            // The equity input panels and mmPanel are disposed only in equity mode.
            if (AppSession.isEntryAccount)
            {
                buttonPanel.dispose();
                dealsView.dispose();
                equityStatusView.dispose();
                closeListener2.dispose();
                mmPanel.dispose();
            }

            averageTable.release();
            bidAskPanel.destroy();
            askTable.release();
            dataPanel.release();
            alertRequest.destroy();
            askRequest.destroy();
            bidView.release();
            bidRequest.destroy();
            accountPanel.destroy();
            depthRequest.destroy();
            barPanel.dispose();
            splashPanel.dispose();

            actionPanel.dispose();
            derivativesPanel.dispose();

            // References are dropped after release. Any later draw then throws, and the exception
            // is caught and logged there.
            averageTable = null;
            bidAskPanel = null;
            askTable = null;
            dataPanel = null;
            alertRequest = null;
            askRequest = null;
            bidView = null;
            bidRequest = null;
            accountPanel = null;
            depthRequest = null;
            barPanel = null;
            splashPanel = null;

            actionPanel = null;
            derivativesPanel = null;

            if (accountNames != null)
            {
                accountNames.clear();
                accountNames = null;
            }

            if (fieldNames != null)
            {
                fieldNames.clear();
                fieldNames = null;
            }

            if (columnNames != null)
            {
                columnNames.clear();
                columnNames = null;
            }

            if (fifthKeys != null)
            {
                fifthKeys.clear();
                fifthKeys = null;
            }

            if (depositTypes != null)
            {
                depositTypes.clear();
                depositTypes = null;
            }

            series = null;
            altQuote = null;

            if (accountPanel2 != null)
            {
                accountPanel2.clearRecords();
                accountPanel2 = null;
            }

            if (selectedDeal != null)
            {
                selectedDeal.clearRecords();
                selectedDeal = null;
            }

            if (depthHolder != null)
            {
                depthHolder.clearRecords();
                depthHolder = null;
            }

            chartRequest = null;
            bounds = null;

            orderRequest = null;

            // Each bitmap is recycled once and then nulled, so running clear again skips it.
            if (bitmapOne != null)
            {
                bitmapOne.recycle();
                bitmapOne = null;
            }

            if (bitmapDown != null)
            {
                bitmapDown.recycle();
                bitmapDown = null;
            }

            if (bitmapFlat != null)
            {
                bitmapFlat.recycle();
                bitmapFlat = null;
            }

            if (backgroundBitmap != null)
            {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }

            if (autoStopIcon != null)
            {
                autoStopIcon.recycle();
                autoStopIcon = null;
            }

        }
        catch (Exception ex)
        {
            AppSession.logError("SendOrderViewTabEx.OnExit.", ex);
        }
    }

    @Override
    public void handleOrder(Message m, OrderBook.Order r)
    {
        try
        {
            // This handler serves the TFEX mode only.
            if (AppSession.isEntryAccount) return;

            // Messages that arrive before reset completes or while busy are dropped, not queued.
            if (!initialized || busy) return;

            // Without a selected series or order, only index updates ("IU") and order updates
            // ("#T9I") are handled. Everything else returns here.
            if (series == null || r == null)
            {
                if (m.getCode().equals("IU"))
                {
                    IuMessage updateMessage = (IuMessage) m;

                    // The basis is shown only for the index that matches series.flag, and only
                    // when a market price exists. State 1 shows index minus filled price, for
                    // example 905.5 - 900 = 5.5. State 2 shows filled price minus index. Other
                    // states show market price minus index, and only when both are non-zero.
                    if (series != null && series.flag == updateMessage.count)
                    {
                        if (series.state == 1 && series.marketPrice != 0.0)
                        {
                            dataPanel.getItem("basis").setText(ValueFormatter.formatNumber(updateMessage.valueA - series.filledPrice));
                            dataPanel.getItem("basis").value = TradeHelper.compareTrend(updateMessage.valueA - series.filledPrice, 0.0);
                        }
                        else if (series.state == 2 && series.marketPrice != 0.0)
                        {
                            dataPanel.getItem("basis").setText(ValueFormatter.formatNumber(series.filledPrice - updateMessage.valueA));
                            dataPanel.getItem("basis").value = TradeHelper.compareTrend(series.filledPrice - updateMessage.valueA, 0.0);
                        }
                        else if (series.state != 1 && series.state != 2)
                        {
                            if (series.marketPrice != 0.0 && updateMessage.valueA != 0.0)
                            {
                                dataPanel.getItem("basis").setText(ValueFormatter.formatNumber(series.marketPrice - updateMessage.valueA));
                                dataPanel.getItem("basis").value = TradeHelper.compareTrend(series.marketPrice - updateMessage.valueA, 0.0);
                            }
                        }
                        invalidateRect(dataPanel.bounds);
                    }
                }
                else if (m.getCode().equals("#T9I"))
                {
                    OrderUpdateMessage tradeMessage = (OrderUpdateMessage) m;

                    // Updates for other accounts are ignored.
                    if (tradeMessage.account.trim().equals(AppSession.currentAccount))
                    {
                        final OrderRecord record = new OrderRecord();

                        record.orderNumber = tradeMessage.orderNumber;
                        record.side = tradeMessage.side;
                        record.series = tradeMessage.series;
                        record.volume = tradeMessage.volume;
                        record.position = tradeMessage.position;
                        record.price = ValueFormatter.formatNumber(tradeMessage.price);
                        record.matchedVolume = tradeMessage.matchedVolume;

                        // For the "EFIN" broker the deal time comes from altDealTime.
                        if (AppSession.brokerName.equals("EFIN"))
                        {
                            record.dealTime = tradeMessage.pubVolumeDisplay;
                        }
                        else
                        {
                            record.dealTime = tradeMessage.pubVolume;
                        }

                        record.dealBranch = ValueFormatter.toTwentyFourHour(tradeMessage.orderTime.trim());
                        record.quote = tradeMessage.quote;
                        record.status = tradeMessage.status;
                        record.dealText = tradeMessage.sendDate.trim();
                        record.condition = tradeMessage.orderType;

                        // Rows are keyed as "<orderNumber>_<dealText>", for example "1234_X".
                        int rowIndex = askRequest.indexOfRow("key", String.valueOf(record.orderNumber) + "_" + String.valueOf(record.dealText));

                        boolean markerRefresh;
                        // The table is touched only for an order already listed or for event codes
                        // "1I" and "2G". Nothing is updated while the trade type code is "3C".
                        if ((rowIndex > -1) || (tradeMessage.msgType.equals("1I") || tradeMessage.msgType.equals("2G")))
                        {
                            markerRefresh = true;
                        }
                        else
                        {
                            markerRefresh = false;
                        }

                        if (markerRefresh)
                        {
                            if (!AppSession.indexStore.tradeTypeCode.equals("3C"))
                            {
                                updateOrderTfex(rowIndex, record);
                                invalidateRect(askRequest.getBounds());
                                startReloadCredit();
                            }
                        }
                    }

                    return;
                }
                return;
            }

            switch (m.getCode())
            {
                case "TP":

                    TopPriceUpdate priceCellgroup = (TopPriceUpdate) m;

                    // Price messages for any series other than the selected filter market are
                    // ignored.
                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    updateTopPriceTfex(r.orderName, priceCellgroup.name, Double.toString(priceCellgroup.valueA),
                            Double.toString(priceCellgroup.valueB), Double.toString(priceCellgroup.valueC),
                            Double.toString(priceCellgroup.valueD), Double.toString(priceCellgroup.valueE), priceCellgroup.timeA, priceCellgroup.timeB, priceCellgroup.timeC,
                            priceCellgroup.timeD, priceCellgroup.timeE, r);

                    invalidateRect(bidAskPanel.getBounds());

                    break;

                case "LS":

                    LastSaleMessage priceFeedsMessage = (LastSaleMessage) m;

                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    // When countB is 20 the open price is also updated, keyed by tradeTypeCode
                    // under "3C" and by alternateCode otherwise.
                    if (priceFeedsMessage.countB == 20)
                    {
                        if (AppSession.indexStore.tradeTypeCode.equals("3C"))
                            updateOpenPriceTfex(AppSession.indexStore.tradeTypeCode, priceFeedsMessage.amount, r);
                        else
                            updateOpenPriceTfex(AppSession.indexStore.alternateCode, priceFeedsMessage.amount, r);
                    }

                    updateLastPrice(priceFeedsMessage.amount);

                    updateTfexPriceInfo(priceFeedsMessage.valueG, priceFeedsMessage.valueH, r);

                    updateAllVolumeTFEX(priceFeedsMessage.countG, priceFeedsMessage.valueE, priceFeedsMessage.countE,
                            priceFeedsMessage.countC, priceFeedsMessage.countD, priceFeedsMessage.valueA, r);


                    updateLastSaleTickerTfex(priceFeedsMessage.amount, priceFeedsMessage.getSide(), priceFeedsMessage.countA, priceFeedsMessage.kind, -1, r);

                    invalidateRect(dataPanel.bounds);
                    invalidateRect(accountPanel.getBounds());
                    invalidateRect(averageTable.bounds);
                    break;

                case "PO":

                    ProjectedOpenMessage priceElement = (ProjectedOpenMessage) m;

                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    // Here the key choice runs the other way: tradeTypeCode is used when the code
                    // is not "3C", and alternateCode when it is.
                    if (!AppSession.indexStore.tradeTypeCode.equals("3C"))
                    {
                        updateOpenPriceTfex(AppSession.indexStore.tradeTypeCode, priceElement.price, r);
                    }
                    else
                    {
                        updateOpenPriceTfex(AppSession.indexStore.alternateCode, priceElement.price, r);
                    }

                    invalidateRect(dataPanel.bounds);

                    break;


                case "SD":

                    RowSpec refRow = (RowSpec) m;

                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    // Only 8-character deal dates are shown. Anything else leaves the last trade
                    // date unchanged.
                    if (refRow.lastTradingDate.length() == 8)
                        dataPanel.getItem("lastTrade").setText(ValueFormatter.toDisplayDate(refRow.lastTradingDate));

                    invalidateRect(dataPanel.bounds);

                    break;


                case "CA8":

                    if (!r.orderName.equals(AppSession.orderFilterMarket)) return;

                    Ca8Message pe = (Ca8Message) m;

                    // In trade mode 2 the settlement price is shown with its trend against
                    // r.minPrice. For status 4 or 5 it is also written straight into psettle's
                    // text without setText. In other modes only psettle is set.
                    if (AppSession.indexStore.tradeMode == 2)
                    {
                        dataPanel.getItem("settle").setText(ValueFormatter.formatWithDigits(pe.amount, r.side));
                        dataPanel.getItem("settle").value = TradeHelper.compareTrend(pe.amount, r.minPrice);

                        switch (r.status)
                        {
                            case 4:
                            case 5:
                                dataPanel.getItem("psettle").text = ValueFormatter.formatWithDigits(pe.amount, r.side);
                                break;
                        }
                    }
                    else
                        dataPanel.getItem("psettle").setText(ValueFormatter.formatWithDigits(pe.amount, r.side));

                    invalidateRect(dataPanel.bounds);

                    break;


            }
        }
        catch (Exception ex)
        {
            AppSession.logError("ReceiveMessageTFEX", ex);
        }
    }

}
