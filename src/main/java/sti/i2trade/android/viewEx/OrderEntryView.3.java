package sti.i2trade.android.viewEx;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.TableView;
import app.trade.async.BackgroundTask;
import com.belronia.i2trade.DroidExtra.R;

/**
 * Drives the order-entry screen: which order-type panel is shown, the side buttons, colours and
 * the current symbol. Shared selection state lives in AppSession, so these methods also change
 * what other screens read from it.
 */
public class OrderEntryView implements ChartListener {

    private boolean initialized = false;
    private Rect bounds;
    private OrderBook.Order series = null;
    private QuoteBook.Quote altQuote = null;

    private ChartView askTable = null;
    private ChartView dataPanel = null;
    private TableView accountPanel = null;
    private ControlPanel splashPanel = null;
    private ControlPanel barPanel = null;
    private ControlPanel buttonPanel = null;
    private ControlPanel tfexPanel = null;
    private ControlPanel dealsView = null;
    private ControlPanel equityStatusView = null;
    private ControlPanel closeListener2 = null;
    private ControlPanel mmPanel = null;
    private ControlPanel actionPanel = null;
    private TableView alertRequest = null;
    private TableView bidRequest = null;
    private ControlPanel derivativesPanel = null;

    private BackgroundTask chartRequest = null;
    private boolean busy;

    Bitmap autoStopIcon = null;

    private static class OrderParam {
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String account = "";
        public long volume = 0;
        public long icebergVolume = 0;
        public int decimals = 0;
        public String account2 = "";
        public double stopPrice = 0.0;
        public boolean isMarket = false;
        public String priceType = "";
        public String position = "";
        public String activityTime = "";
        public String expiry = "";
        public String channel = "";
        public String remark = "";
    }

    private OrderParam orderRequest = new OrderParam();
    private final LoadStockInfoTask callback;
    private String customerCode;
    private String currentSymbol;
    private final float cellWidth;

    private final float bottomPadding;


    /**
     * Rebuilds the equity order form for an order type ("1", "2", "3" or "MM") and a side ("B",
     * "S", "H", "C"). Any exception stops the remaining updates part-way; it is logged under
     * "SetControlByType" and not rethrown.
     */
    private void applyTypeControls(String orderType, String orderSelect) {
        try  {
            String orderSide = orderSelect;
            // Stored before the switch below, which reads this field rather than the orderType
            // parameter.
            AppSession.orderFilterSymbol = orderType;

            // Short and cover are only allowed for equity or MM orders on credit balance accounts
            if (orderSide.equals("C") || orderSide.equals("H")) {
                if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {
                    if (!orderType.equals("1") && !orderType.equals("MM")) {
                        // An empty side matches no side button and takes the default colours
                        // further down, so the form shows no side chosen.
                        orderSide = "";
                    }
                }
                else {
                    orderSide = "";
                }
            }

            // Later checks use this adjusted side, not orderSelect, so a rejected short or cover
            // behaves as if no side were picked.
            orderRequest.side = orderSide;
            // All four type panels are hidden first so that only the matching one is shown. An
            // unknown type leaves all of them hidden.
            dealsView.visible = false;
            equityStatusView.visible = false;
            closeListener2.visible = false;
            mmPanel.visible = false;

            // Set controls visibility
            switch (AppSession.orderFilterSymbol) {
                case "1":
                    // Deposit controls for sell orders
                    dealsView.visible = true;
                    // The deposit controls start hidden. Only a sell order shows one of them: the
                    // "depositasp" pair when the secondary flag is "Y", otherwise the "dep"
                    // checkbox. Both depend on the account being a primary credit balance account.
                    dealsView.getControl("dep").visible = false;
                    dealsView.getControl("@depositasp").visible = false;
                    dealsView.getControl("depositasp").visible = false;
                    if (orderRequest.side.equals("S")) {
                        if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {
                            if (AppSession.secondaryAccountFlag.equals("Y")) {
                                dealsView.getControl("@depositasp").visible = true;
                                dealsView.getControl("depositasp").visible = true;
                                // Cleared on each call so a value typed for an earlier order does
                                // not carry over.
                                dealsView.getControl("depositasp").text = "";
                            }
                            else {
                                dealsView.getControl("dep").visible = true;
                                dealsView.getControl("dep").checked = false;
                            }
                        }
                        else {
                            if (AppSession.secondaryAccountFlag.equals("Y")) {
                                dealsView.getControl("@depositasp").visible = false;
                                dealsView.getControl("depositasp").visible = false;
                            }
                            else {
                                dealsView.getControl("dep").visible = false;
                            }
                        }
                    }
                    else {
                        dealsView.getControl("dep").visible = false;
                        dealsView.getControl("@depositasp").visible = false;
                        dealsView.getControl("depositasp").visible = false;
                    }
                    break;
                case "2":
                    equityStatusView.visible = true;
                    break;
                case "3":
                    closeListener2.visible = true;
                    // The budget pair shows for every side except sell. The sell-percentage and
                    // validation pairs show only for sell.
                    closeListener2.getControl("@t3budget").visible = !orderRequest.side.equals("S");
                    closeListener2.getControl("t3budget").visible = !orderRequest.side.equals("S");
                    closeListener2.getControl("@t3sellpct").visible = orderRequest.side.equals("S");
                    closeListener2.getControl("t3sellpct").visible = orderRequest.side.equals("S");
                    closeListener2.getControl("@t3sellvalidate").visible = orderRequest.side.equals("S");
                    closeListener2.getControl("t3sellvalidate").visible = orderRequest.side.equals("S");
                    break;
                case "MM":
                    // Runs first so field positions match the account kind before the fields are
                    // made visible.
                    setMmPosition();
                    mmPanel.visible = true;
                    // Every optional MM field is hidden first. The branches below then show only
                    // the ones that apply to the side.
                    mmPanel.getControl("@mmstopprice").visible = false;
                    mmPanel.getControl("mmstopprice").visible = false;
                    mmPanel.getControl("@mmgiveup").visible = false;
                    mmPanel.getControl("mmgiveup").visible = false;
                    mmPanel.getControl("@mmloss").visible = false;
                    mmPanel.getControl("mmloss").visible = false;
                    mmPanel.getControl("mmautostop").visible = false;
                    mmPanel.getControl("@mmautostop").visible = false;
                    mmPanel.getControl("mmautostop").checked = false;
                    mmPanel.getControl("mmautostop").setImage(autoStopIcon);
                    mmPanel.getControl("@mmsellpct").visible = false;
                    mmPanel.getControl("mmsellpct").visible = false;
                    // Sell and cover close a position and ask for a percentage. Other sides open
                    // one and ask for loss, stop price and give-up instead.
                    if (orderRequest.side.equals("S") || orderRequest.side.equals("C")) {
                        mmPanel.getControl("@mmsellpct").visible = true;
                        mmPanel.getControl("mmsellpct").visible = true;
                        if (orderRequest.side.equals("S")) {
                            mmPanel.getControl("@mmsellpct").text = "Sell% (0-100%)";
                        }
                        else if (orderRequest.side.equals("C")) {
                            mmPanel.getControl("@mmsellpct").text = "Cover% (0-100%)";
                        }
                    }
                    else {
                        mmPanel.getControl("@mmloss").visible = true;
                        mmPanel.getControl("mmloss").visible = true;
                        mmPanel.getControl("@mmstopprice").visible = true;
                        mmPanel.getControl("mmstopprice").visible = true;
                        mmPanel.getControl("@mmgiveup").visible = true;
                        mmPanel.getControl("mmgiveup").visible = true;
                    }

                    // Auto-stop requires session flag 16. Even then it shows only for buy or
                    // short, and it is unticked whenever the flag is absent.
                    if (!AppSession.hasFlag(16)) {
                        mmPanel.getControl("mmautostop").checked = false;
                        mmPanel.getControl("mmautostop").visible = false;
                        mmPanel.getControl("@mmautostop").visible = false;
                    }
                    else {
                        mmPanel.getControl("mmautostop").visible = (orderRequest.side.equals("B") || orderRequest.side.equals("H"));
                        mmPanel.getControl("@mmautostop").visible = (orderRequest.side.equals("B") || orderRequest.side.equals("H"));
                    }

                    // The MM inputs are cleared on each type or side change.
                    mmPanel.getControl("mmvolume").text = "";
                    mmPanel.getControl("mmloss").text = "";
                    mmPanel.getControl("mmstopprice").text = "";
                    mmPanel.getControl("mmsellpct").text = "";
                    mmPanel.getControl("mmgiveup").text = "";

                    reloadEquity();
                    break;
            }

            // Set short/cover button visibility
            buttonPanel.getControl("btnShort").visible = false;
            buttonPanel.getControl("btnCover").visible = false;
            buttonPanel.setLeft("@buylimit", 22f);
            buttonPanel.setLeft("buylimit", 31f);
            buttonPanel.setLeft("@onhand", 46f);
            buttonPanel.setLeft("onhand", 54f);
            // This uses the same condition that allows a short or cover side above, so those
            // buttons appear exactly when they can be chosen.
            if ((AppSession.orderFilterSymbol.equals("1") || AppSession.orderFilterSymbol.equals("MM")) &&
                    AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {

                buttonPanel.getControl("btnShort").visible = true;
                buttonPanel.getControl("btnCover").visible = true;
                // Shifts the limit and on-hand labels right, for example "@buylimit" from 22 to
                // 40, to leave room for the two extra buttons.
                buttonPanel.setLeft("@buylimit", 40f);
                buttonPanel.setLeft("buylimit", 47f);
                buttonPanel.setLeft("@onhand", 59f);
                buttonPanel.setLeft("onhand", 67f);
            }

            // Set color styles
            int bgColor = AppSession.appResources.getColor(R.color.dark_background);
            int fgColor = Color.rgb(32, 32, 32);
            // The side picks the accent colour. With no side, the background stays dark and the
            // foreground becomes light grey (0xFFCCCCCC).
            switch (orderRequest.side) {
                case "B": bgColor = AppSession.ColorPalette.limeGreen; break;
                case "S": bgColor = AppSession.ColorPalette.coralColor; break;
                case "H": bgColor = AppSession.ColorPalette.lightPinkColor; break;
                case "C": bgColor = AppSession.ColorPalette.aquaColor; break;
                default: fgColor = 0xFFCCCCCC;
            }
            barPanel.getControl("bar").fillColor = bgColor;
            // The selected button is drawn inverted: its text takes the accent colour and its fill
            // the foreground colour.
            buttonPanel.getControl("btnType1").textColor = (orderType.equals("1")) ? bgColor : fgColor;
            buttonPanel.getControl("btnType2").textColor = (orderType.equals("2")) ? bgColor : fgColor;
            buttonPanel.getControl("btnType3").textColor = (orderType.equals("3")) ? bgColor : fgColor;
            buttonPanel.getControl("btnTypeMM").textColor = (orderType.equals("MM")) ? bgColor : fgColor;
            buttonPanel.getControl("btnType1").fillColor = (orderType.equals("1")) ? fgColor : bgColor;
            buttonPanel.getControl("btnType2").fillColor = (orderType.equals("2")) ? fgColor : bgColor;
            buttonPanel.getControl("btnType3").fillColor = (orderType.equals("3")) ? fgColor : bgColor;
            buttonPanel.getControl("btnTypeMM").fillColor = (orderType.equals("MM")) ? fgColor : bgColor;
            buttonPanel.getControl("btnBuy").textColor = (orderRequest.side.equals("B")) ? bgColor : fgColor;
            buttonPanel.getControl("btnSell").textColor = (orderRequest.side.equals("S")) ? bgColor : fgColor;
            buttonPanel.getControl("btnShort").textColor = (orderRequest.side.equals("H")) ? bgColor : fgColor;
            buttonPanel.getControl("btnCover").textColor = (orderRequest.side.equals("C")) ? bgColor : fgColor;
            buttonPanel.getControl("btnBuy").fillColor = (orderRequest.side.equals("B")) ? fgColor : bgColor;
            buttonPanel.getControl("btnSell").fillColor = (orderRequest.side.equals("S")) ? fgColor : bgColor;
            buttonPanel.getControl("btnShort").fillColor = (orderRequest.side.equals("H")) ? fgColor : bgColor;
            buttonPanel.getControl("btnCover").fillColor = (orderRequest.side.equals("C")) ? fgColor : bgColor;
            buttonPanel.getControl("btnBuy").borderColor = (orderRequest.side.equals("B")) ? bgColor : fgColor;
            buttonPanel.getControl("btnSell").borderColor = (orderRequest.side.equals("S")) ? bgColor : fgColor;
            buttonPanel.getControl("btnShort").borderColor = (orderRequest.side.equals("H")) ? bgColor : fgColor;
            buttonPanel.getControl("btnCover").borderColor = (orderRequest.side.equals("C")) ? bgColor : fgColor;

            // Send is re-enabled on every call, whatever the side.
            buttonPanel.getControl("btnSend").enabled = true;
            buttonPanel.getControl("btnSend").fillColor = bgColor;
            buttonPanel.getControl("btnSend").textColor = fgColor;
            buttonPanel.getControl("@buylimit").textColor = fgColor;
            buttonPanel.getControl("buylimit").textColor = fgColor;
            buttonPanel.getControl("@onhand").textColor = fgColor;
            buttonPanel.getControl("onhand").textColor = fgColor;

            showEquityCreditValue();
        }
        catch (Exception e) {
            AppSession.logError("SetControlByType", e);
        }
    }

    /**
     * new Handler() binds to the looper of the calling thread. showAlert runs later on that same
     * thread, after the current message finishes.
     */
    private void scheduleSymbolUpdate(String sym) {
        final Handler handler = new Handler();
        handler.post(() -> {
            showAlert(sym);
        });
    }

    /**
     * Derivatives form. Only types "1" and "MM" exist here, and any other type is stored as "1".
     * Buy is sent as side "L". Short and cover clear the side. Exceptions are logged under
     * "SetControlByTypeTfex".
     */
    private void applyTfexControls(String orderType, String orderSelect) {
        String orderSide = orderSelect;
        try {
            if (!orderType.equals("1") && !orderType.equals("MM")) {
                AppSession.orderFilterSymbol = "1";
            }
            else {
                AppSession.orderFilterSymbol = orderType;
            }
            if (orderSelect.equals("B")) {
                orderSide = "L";
            }
            else if (orderSelect.equals("C") || orderSelect.equals("H")) {
                orderSide = "";
            }

            orderRequest.side = orderSide;

            int bgColor = AppSession.appResources.getColor(R.color.dark_background);
            int fgColor = Color.rgb(32, 32, 32);
            if (orderSide.equals("L")) {
                bgColor = AppSession.ColorPalette.limeGreen;
            }
            else if (orderSide.equals("S")) {
                bgColor = AppSession.ColorPalette.coralColor;
            }
            else {
                fgColor = 0xFFCCCCCC;
            }
            barPanel.getControl("bar").fillColor = bgColor;

            // This compares the original orderType, so a type stored as "1" by the fallback above
            // does not highlight tfex_t1.
            tfexPanel.getControl("tfex_t1").textColor = (orderType.equals("1")) ? bgColor : fgColor;
            tfexPanel.getControl("tfex_mm").textColor = (orderType.equals("MM")) ? bgColor : fgColor;
            tfexPanel.getControl("tfex_t1").fillColor = (orderType.equals("1")) ? fgColor : bgColor;
            tfexPanel.getControl("tfex_mm").fillColor = (orderType.equals("MM")) ? fgColor : bgColor;

            tfexPanel.getControl("buytfex").textColor = (orderRequest.side.equals("L")) ? bgColor : fgColor;
            tfexPanel.getControl("selltfex").textColor = (orderRequest.side.equals("S")) ? bgColor : fgColor;
            tfexPanel.getControl("buytfex").fillColor = (orderRequest.side.equals("L")) ? fgColor : bgColor;
            tfexPanel.getControl("selltfex").fillColor = (orderRequest.side.equals("S")) ? fgColor : bgColor;
            tfexPanel.getControl("buytfex").borderColor = (orderRequest.side.equals("L")) ? bgColor : fgColor;
            tfexPanel.getControl("selltfex").borderColor = (orderRequest.side.equals("S")) ? bgColor : fgColor;

            mmPanel.visible = false;
            derivativesPanel.visible = false;
            // MM and the derivatives panel are mutually exclusive. MM shows the MM panel and any
            // other type shows derivativesPanel.
            if (orderType.equals("MM")) {
                setMmPosition();
                mmPanel.visible = true;

                // The derivatives MM fields depend on orderRequest.position ("C" for close), not
                // on the side. Auto-stop is always hidden here.
                mmPanel.getControl("@mmsellpct").visible = orderRequest.position.equals("C");
                mmPanel.getControl("mmsellpct").visible = orderRequest.position.equals("C");
                mmPanel.getControl("@mmloss").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("mmloss").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("@mmstopprice").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("mmstopprice").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("@mmgiveup").visible = !orderRequest.position.equals("C");
                mmPanel.getControl("mmgiveup").visible = !orderRequest.position.equals("C");

                mmPanel.getControl("mmautostop").checked = false;
                mmPanel.getControl("mmautostop").setImage(autoStopIcon);
                mmPanel.getControl("mmautostop").visible = false;
                mmPanel.getControl("@mmautostop").visible = false;

                mmPanel.getControl("mmvolume").text = "";
                mmPanel.getControl("mmloss").text = "";
                mmPanel.getControl("mmstopprice").text = "";
                mmPanel.getControl("mmsellpct").text = "";
                mmPanel.getControl("mmgiveup").text = "";
                if (orderRequest.position.equals("C")) {
                    mmPanel.getControl("@mmsellpct").text = "Close% (0-100%)";
                }
            }
            else {
                derivativesPanel.visible = true;
            }

            tfexPanel.getControl("sendtfex").enabled = true;
            tfexPanel.getControl("sendtfex").fillColor = bgColor;
            tfexPanel.getControl("sendtfex").textColor = fgColor;
            tfexPanel.getControl("@lineavailable").textColor = fgColor;
            tfexPanel.getControl("lineavailable").textColor = fgColor;
            tfexPanel.getControl("@ee").textColor = fgColor;
            tfexPanel.getControl("ee").textColor = fgColor;

            // Called at the end so the stop-order controls are reset after every type or side
            // change.
            switchStopOrder(false);
        }
        catch (Exception e) {
            AppSession.logError("SetControlByTypeTfex", e);
        }
    }

    /**
     * busy also blocks setNewSymbol, so no symbol change is accepted while the splash is shown.
     */
    private void setSplashVisible(boolean isVisible) {
        this.busy = isVisible;
        splashPanel.getControl("splashInfo").visible = isVisible;
        invalidateRect(splashPanel.getControl("splashInfo").bounds);
    }

    /**
     * Positions the MM fields. Entry accounts hide the open/close position buttons and pull every
     * field 20 units left; for example mmprice moves from 27.5 to 7.5.
     */
    private void setMmPosition() {
        try {
            if (AppSession.isEntryAccount) {
                mmPanel.getControl("mm_open_pos").visible = false;
                mmPanel.getControl("mm_close_pos").visible = false;
                mmPanel.setLeft("@mmprice", 0.5f);
                mmPanel.setLeft("mmprice", 7.5f);
                mmPanel.setLeft("@mmstopprice", 20.5f);
                mmPanel.setLeft("mmstopprice", 29.5f);
                mmPanel.setLeft("@mmgiveup", 41.5f);
                mmPanel.setLeft("mmgiveup", 48.5f);
                mmPanel.setLeft("@mmsellpct", 20.5f);
                mmPanel.setLeft("mmsellpct", 32.5f);
                mmPanel.setLeft("@mmvolume", 0.5f);
                mmPanel.setLeft("mmvolume", 7.5f);
                mmPanel.setLeft("@mmloss", 20.5f);
                mmPanel.setLeft("mmloss", 29.5f);
                mmPanel.setLeft("mmautostop", 42f);
                mmPanel.setLeft("@mmautostop", 44.5f);
            }
            else {
                mmPanel.getControl("mm_open_pos").visible = true;
                mmPanel.getControl("mm_close_pos").visible = true;
                mmPanel.setLeft("@mmprice", 20.5f);
                mmPanel.setLeft("mmprice", 27.5f);
                mmPanel.setLeft("@mmstopprice", 40.5f);
                mmPanel.setLeft("mmstopprice", 49.5f);
                mmPanel.setLeft("@mmgiveup", 61.5f);
                mmPanel.setLeft("mmgiveup", 68.5f);
                mmPanel.setLeft("@mmsellpct", 40.5f);
                mmPanel.setLeft("mmsellpct", 52.5f);
                mmPanel.setLeft("@mmvolume", 20.5f);
                mmPanel.setLeft("mmvolume", 27.5f);
                mmPanel.setLeft("@mmloss", 40.5f);
                mmPanel.setLeft("mmloss", 49.5f);
                mmPanel.setLeft("mmautostop", 62f);
                mmPanel.setLeft("@mmautostop", 64.5f);
            }
        }
        catch (Exception e) {
            AppSession.logError("SetMMPosition", e);
        }
    }

    /**
     * Loads a symbol, trimmed, and does nothing while busy. Entry accounts look it up as a stock
     * quote and other accounts as a derivative. An unknown symbol leaves the form unchanged.
     */
    private void setNewSymbol(final String findCode) {
        try {
            if (!busy) {
                if (AppSession.isEntryAccount) {
                    QuoteBook.Quote quote = AppSession.stockStore.getQuoteBySymbol(findCode.trim());
                    // quoteId > 0 marks a found quote. Exactly one of series and altQuote is set,
                    // depending on which kind was loaded.
                    if (quote.quoteId > 0) {
                        dataPanel.enabled = false;
                        askTable.enabled = true;
                        series = null;
                        altQuote = quote;
                        AppSession.orderFilterMarket = quote.symbol;
                        resizeSymbol(AppSession.orderFilterMarket);
                        splashPanel.getControl("stock").text = AppSession.orderFilterMarket;
                        chartRequest = new BackgroundTask();
                        // Stocks are requested by numeric quote id, while derivatives are
                        // requested by trimmed name. clearForm then runs right away, without
                        // waiting for the task.
                        chartRequest.execute(callback, quote.quoteId);
                        clearForm();
                    }
                }
                else {
                    OrderBook.Order deriv = AppSession.derivStore.getByName(findCode.trim());
                    // A derivative needs both a positive id and a positive flag to be loaded.
                    if (deriv.orderId > 0 && deriv.flag > 0) {
                        dataPanel.enabled = true;
                        askTable.enabled = false;
                        AppSession.orderFilterMarket = deriv.orderName;
                        series = deriv;
                        altQuote = null;
                        resizeSymbol(AppSession.orderFilterMarket);

                        dataPanel.enabled = true;
                        splashPanel.getControl("stock").text = AppSession.orderFilterMarket;
                        chartRequest = new BackgroundTask();
                        chartRequest.execute(callback, deriv.orderName.trim());
                        clearForm();
                    }
                }
            }
        }
        catch (Exception e) {
            AppSession.logError("SetNewSymbol", e);
        }
    }

    private void setViewOrderVisible(boolean isVisibleOrder) {
        splashPanel.getControl("splashVieworder").visible = isVisibleOrder;
        // Repaints only the alertRequest area, where the view-order splash is drawn.
        invalidateRect(alertRequest.getBounds());
    }

    private void setSendingState(boolean isVisible, String sendingText) {
        try {
            splashPanel.getControl("splashSend").text = sendingText;
            splashPanel.getControl("splashSend").visible = isVisible;
            // Repaints the whole view, because the sending text can change its size.
            invalidateRect(bounds);
        } catch (Exception e) {
            AppSession.logError("SendOrder.SetSending", e);
        }
    }

}
