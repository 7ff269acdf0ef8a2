/*
 * Drives an order-entry screen for two account kinds chosen by AppSession.isEntryAccount: stock
 * accounts (Buy, Sell, Short, Cover; modes "1", "2", "3", "MM") and series accounts (Long, Short,
 * open or close positions, modes "1" and "MM", optional stop orders). initView builds every
 * ControlPanel once; reset picks mode and side, then switchAccount enables the matching panels and
 * starts the symbol and credit loads. Taps reach buttonListener, which opens input dialogs on the
 * owning view; their answers come back through onMessage. Verify methods fill the shared order,
 * BackgroundTask workers send it after a confirmation, and handleQuote and handleOrder repaint
 * live prices.
 */
package sti.i2trade.android.viewEx;

import app.chart.ChartListener;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.MainActivity;

import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.trade.command.AutoTradeMmCommand;
import app.trade.command.CommandPadder;
import app.trade.command.OrderDetail;
import app.data.DataSet;
import app.data.ValueIndex;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.OrderConfirmMessage;
import app.message.RawMessage;
import app.message.TopPriceUpdate;
import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the session's listener contract: reset prepares the screen, draw paints it, onTouch
 * routes input, onMessage takes dialog results, handleQuote and handleOrder take market messages,
 * and clear tears it down. Every position is a multiple of unitWidth or unitHeight, so the whole
 * layout scales with the values handed to the constructor.
 */
public class SendOrderView implements app.auth.ChartListener {
    /**
     * Layout units fixed by the constructor: unitHeight multiplies every vertical position,
     * unitWidth is handed to each ControlPanel as its column unit, panelY is the base offset that
     * panels and symbol text sizes are built from, and screenWidth is the right edge of the
     * full-width repaint and price-table rectangles.
     */
    private final float unitHeight;
    private final float panelY;
    private final float unitWidth;
    private final float screenWidth;
    /**
     * Owning view that opens the input, search, pin, popup and confirmation dialogs and takes
     * repaint requests; clear sets it to null, so nothing that repaints or opens a dialog may run
     * after clear.
     */
    private MainViewEx view;
    /**
     * False while reset runs and after clear; handleQuote and handleOrder drop every message until
     * reset finishes and sets it true.
     */
    private boolean ready = false;
    /**
     * Host activity, obtained by casting the view's context, so the view must live inside a
     * MainActivity; its intelliMenuOpen flag and intelliMenuAction side let the screen open with a
     * side pre-selected and a price pre-filled.
     */
    private final MainActivity activity;
    /**
     * Selected instrument: setNewSymbol fills stockInfo and nulls seriesInfo for stock accounts,
     * and does the reverse for series accounts. Lot size, prior close, floor and ceiling come from
     * stockInfo; multiplier, decimals, settlement price, floor and ceiling come from seriesInfo.
     */
    private QuoteBook.Quote stockInfo = null;
    private OrderBook.Order seriesInfo = null;
    /**
     * Whether the stop-order fields are in use; setStopOrder keeps this flag, the stopOrdertfex
     * highlight and stopOrderPanel.enabled equal, and verifyTfexOrder reads the stop fields only
     * while it is true.
     */
    private boolean stopOrderEnabled = false;
    private ChartView quotePanel = null;
    private TableView topPriceTable = null;
    /**
     * Holds the single splashSend label that setSending shows as a progress overlay during
     * background work; draw paints this panel last so it sits over all the others.
     */
    private ControlPanel splashPanel = null;
    /**
     * Background strips only: "bar" behind the side buttons, recolored by the side setters, and
     * "barType" behind the mode buttons, shown only while the mode bar is expanded. Neither strip
     * is clickable.
     */
    private ControlPanel barPanel = null;
    /**
     * Stock-account controls: side buttons, the expand icon, the four mode buttons, the credit and
     * on-hand row, pin, Send and Clear.
     */
    private ControlPanel stockPanel = null;
    private ControlPanel symbolPanel = null;
    /**
     * Input rows for modes "1" and "2"; mode "2" hides the iceberg, condition, deposit and ttf
     * controls, so only volume, price and price condition remain.
     */
    private ControlPanel equityPanel = null;
    /**
     * Budget inputs for mode "3"; its t3volume box is computed by calculateT3Volume rather than
     * typed.
     */
    private ControlPanel t3Panel = null;
    /**
     * Risk-based inputs for mode "MM", shared by both account kinds; layoutMMRows places its rows
     * for whichever kind is active.
     */
    private ControlPanel mmPanel = null;
    /**
     * Series-account top row: Long and Short buttons, the expand icon, mode buttons, the Line
     * Avail and EE figures, pin, Send and Clear.
     */
    private ControlPanel tfexPanel = null;
    /**
     * Series-account inputs for mode "1": open and close toggles, volume, price, type, iceberg,
     * condition and the stop-order toggle.
     */
    private ControlPanel tfexSidePanel = null;
    /**
     * Stop-order inputs (stop series, trigger condition, trigger price), enabled only through
     * setStopOrder.
     */
    private ControlPanel stopOrderPanel = null;
    /**
     * Parsed reply of StockInfoWorker; updateStockInfo or updateStockInfoTfex reads it and the
     * worker then empties it, so it holds data only between a fetch and that one update.
     */
    private DataSet stockDataCache = null;
    private BackgroundTask stockInfoTask = null;
    private BackgroundTask equityTask = null;
    /**
     * Icons swapped on both expand buttons by expandBar; both are decoded once in initView.
     */
    Bitmap expandIcon = null;
    Bitmap collapseIcon = null;
    /**
     * Account equity for stock-account MM sizing, -1 until EquityWorker delivers it; requestEquity
     * fetches only while it is -1, and switchAccount puts it back to -1 so a new account is
     * reloaded.
     */
    double equity = -1D;
    /**
     * Liquidation value for series-account MM sizing, -1 until reloadCredit reads it from the
     * ITDSD_Get_Cust_Info row; switchAccount resets it to -1.
     */
    double liquidationValue = -1D;
    /**
     * credit_type from the CUSTOMER_CREDIT row; showEquityCredit chooses the label and limit to
     * show from it, and reloadCredit sets it to 0 when the reply has no such row.
     */
    private int creditType = 0;
    /**
     * Both limits receive the same buy_credit_limit value in reloadCredit; buyLimit also caps the
     * MM buy volume in calculateMMVolume.
     */
    private double buyLimit = 0D;
    private double creditLimit = 0D;
    /**
     * Single mutable order shared by the verify methods, which fill it, the send workers, which
     * read it, and clearInputs and the side and mode setters, which reset parts of it; clear sets
     * it to null.
     */
    private SendOrderView.OrderParams order = new SendOrderView.OrderParams();
    /**
     * Set by reloadCredit for the length of a load; startCreditReload starts no new thread while
     * it is true.
     */
    private boolean reloadingCredit = false;
    private DataSet stockCreditData = null;
    private DataSet tfexCreditData = null;
    /**
     * Scratch list for popup dialogs; each caller clears and refills it just before showing, so it
     * only ever holds the last popup's choices.
     */
    private List<String> choices;
    /**
     * Fixed popup lists built in the constructor; each begins with an empty entry so the user can
     * choose no value.
     */
    private List<String> priceConditions;
    private List<String> depositTypes;
    /**
     * Client reference "R" plus the order number, set after a derivative-account stock send;
     * handleQuote compares it with an order confirmation's clientRef to report success, then
     * empties it.
     */
    private String pendingOrderRef = "";
    /**
     * Expanded state of the mode bar for stock and series accounts; expandBar flips the flag of
     * the active kind and layoutMMRows reads it to place the MM rows.
     */
    private boolean barExpanded = false;
    private boolean tfexBarExpanded = false;
    /**
     * rowY is the top of the credit row under a collapsed bar, expandedRowY the same row when the
     * mode strip is shown (one barHeight lower), and barHeight the height of each strip; all three
     * are set in initView.
     */
    float rowY;
    float expandedRowY;
    float barHeight;
    /**
     * Handles every tap from the panels that register it: the expand buttons and the symbol box
     * first, MM inputs next when the mode is "MM", then the controls of the active account kind.
     * Any exception is logged and the rest of that tap is skipped.
     */
    private final SelectionListener buttonListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control selectedControl) {
            try {
                AppSession.logDebug("control = " + selectedControl.name);
                // Both expand icons go to expandBar, which toggles the bar of whichever account
                // kind is active.
                if (selectedControl.name.equals("btnExpand") || selectedControl.name.equals("btnExpandTFEX")) {
                    SendOrderView.this.expandBar();
                    return;
                }

                // The symbol box opens a stock or a series search; the chosen name comes back to
                // onMessage under the target "stock".
                if (selectedControl.name.equals("stock")) {
                    if (AppSession.isEntryAccount) {
                        SendOrderView.this.view.showFindStockDialog(selectedControl.name, selectedControl.text);
                    } else {
                        SendOrderView.this.view.showFindSeriesDialog(selectedControl.name, selectedControl.text);
                    }

                    return;
                }

                // MM inputs are handled before the account switch because mmPanel serves both
                // kinds; the cases that open a dialog return, while mmautostop uses break and
                // falls into the account switch, where its name matches no case.
                if (AppSession.orderFilterSymbol.equals("MM")) {
                    switch (selectedControl.name) {
                        case "mmsellpct":
                            // The dialog title is read from the @mmsellpct label because the mode
                            // setters relabel it Sell%, Cover% or Close% depending on side or
                            // position.
                            SendOrderView.this.view.showSingleLineInputAsync(selectedControl.name, SendOrderView.this.mmPanel.getControl("@mmsellpct").text, selectedControl.text.replace(",", ""));
                            return;
                        case "mmprice":
                            SendOrderView.this.view.showInputPriceAsync(selectedControl.name, "Input Price", SendOrderView.this.symbolPanel.getControl("stock").text, selectedControl.text.replace(",", ""));
                            return;
                        case "mmstopprice":
                            SendOrderView.this.view.showInputPriceAsync(selectedControl.name, "Input Stop Price", SendOrderView.this.symbolPanel.getControl("stock").text, selectedControl.text.replace(",", ""));
                            return;
                        case "mmgiveup":
                            SendOrderView.this.view.showSingleLineInputAsync(selectedControl.name, "Input Give Up(%)", selectedControl.text.replace(",", ""));
                            return;
                        case "mmautostop":
                            // A plain toggle; verifyMMOrder copies it into order.autoStop, and
                            // only then does a successful send start a stop-loss command.
                            selectedControl.highlighted = !selectedControl.highlighted;
                            SendOrderView.this.invalidateRect(selectedControl.bounds);
                            break;
                        // Open and Close act as a pair: turning one on sets order.position and
                        // turns the other off, while turning one off leaves the position
                        // unchanged. setControlsByTypeTfex then shows the percent field for "C"
                        // and the price, stop and give-up fields otherwise.
                        case "mm_open_pos":
                            selectedControl.highlighted = !selectedControl.highlighted;
                            if (SendOrderView.this.mmPanel.getControl("mm_open_pos").highlighted) {
                                SendOrderView.this.order.position = "O";
                                SendOrderView.this.mmPanel.getControl("mm_close_pos").highlighted = false;
                            }

                            SendOrderView.this.setControlsByTypeTfex(AppSession.orderFilterSymbol, SendOrderView.this.order.side);
                            SendOrderView.this.invalidateView();
                            return;
                        case "mm_close_pos":
                            selectedControl.highlighted = !selectedControl.highlighted;
                            if (SendOrderView.this.mmPanel.getControl("mm_close_pos").highlighted) {
                                SendOrderView.this.order.position = "C";
                                SendOrderView.this.mmPanel.getControl("mm_open_pos").highlighted = false;
                            }

                            SendOrderView.this.setControlsByTypeTfex(AppSession.orderFilterSymbol, SendOrderView.this.order.side);
                            SendOrderView.this.invalidateView();
                            return;
                        default:
                            break;
                    }
                }

                // Stock-account controls; the mode and side cases rely on setControlsByType to
                // recolor buttons and choose which fields are visible.
                if (AppSession.isEntryAccount) {
                    switch (selectedControl.name) {
                        // Mode buttons keep the current side and log the choice; the bar is
                        // collapsed afterwards by the check at the end of this method.
                        case "btnType1":
                            SendOrderView.this.setControlsByType("1", SendOrderView.this.order.side);
                            SendOrderView.this.invalidateView();
                            AppSession.saveInternalFunctionAccessLog("Bs_BarType", "E_Basic");
                            break;
                        case "btnType2":
                            SendOrderView.this.setControlsByType("2", SendOrderView.this.order.side);
                            SendOrderView.this.invalidateView();
                            AppSession.saveInternalFunctionAccessLog("Bs_BarType", "E_Easy");
                            break;
                        case "btnType3":
                            SendOrderView.this.setControlsByType("3", SendOrderView.this.order.side);
                            SendOrderView.this.invalidateView();
                            AppSession.saveInternalFunctionAccessLog("Bs_BarType", "E_Budget");
                            break;
                        case "btnTypeMM":
                            SendOrderView.this.setControlsByType("MM", SendOrderView.this.order.side);
                            SendOrderView.this.invalidateView();
                            AppSession.saveInternalFunctionAccessLog("Bs_BarType", "E_MM");
                            break;
                        // Side buttons keep the current mode; setControlsByType may still blank
                        // Short or Cover when the account or mode does not allow them.
                        case "btnBuy":
                            SendOrderView.this.setControlsByType(AppSession.orderFilterSymbol, "B");
                            SendOrderView.this.invalidateView();
                            break;
                        case "btnSell":
                            SendOrderView.this.setControlsByType(AppSession.orderFilterSymbol, "S");
                            SendOrderView.this.invalidateView();
                            break;
                        case "btnCover":
                            SendOrderView.this.setControlsByType(AppSession.orderFilterSymbol, "C");
                            SendOrderView.this.invalidateView();
                            break;
                        case "btnShort":
                            SendOrderView.this.setControlsByType(AppSession.orderFilterSymbol, "H");
                            SendOrderView.this.invalidateView();
                            break;
                        case "pin":
                            SendOrderView.this.view.showInputPinAsync(selectedControl.name, "Input Pincode", selectedControl.text);
                            return;
                        // verifyOrderParam disables Send while it checks; on failure Send is
                        // re-enabled here, and on success the "V" verify stage of StockSendWorker
                        // runs, whose reply opens the confirmation dialog.
                        case "btnSend":
                            if (SendOrderView.this.verifyOrderParam()) {
                                (new BackgroundTask()).execute(SendOrderView.this.stockSendListener, "V");
                            } else {
                                SendOrderView.this.stockPanel.getControl("btnSend").enabled = true;
                                SendOrderView.this.invalidateRect(SendOrderView.this.stockPanel.getBounds("btnSend"));
                            }
                            break;
                        case "btnClear":
                            SendOrderView.this.clearInputs();
                            break;
                        // ttf and dep change which position row getOnHandQty matches, so
                        // showEquityCredit runs after the toggle to refresh the on-hand figure.
                        case "ttf":
                        case "dep":
                            selectedControl.highlighted = !selectedControl.highlighted;
                            SendOrderView.this.showEquityCredit();
                            break;
                        case "ato":
                        case "mp":
                            SendOrderView.this.equityPanel.getControl("ato").highlighted = false;
                            SendOrderView.this.equityPanel.getControl("mp").highlighted = false;
                            SendOrderView.this.equityPanel.getControl("price").text = "";
                            selectedControl.highlighted = !selectedControl.highlighted;
                            SendOrderView.this.equityPanel.getControl("condition").text = "DAY";
                            SendOrderView.this.equityPanel.getControl("condition").enabled = false;
                            SendOrderView.this.equityPanel.getControl("pubvol").enabled = false;
                            SendOrderView.this.invalidateRect(SendOrderView.this.invalidRect);
                            break;
                        // The last argument tells the volume dialog the account kind: "E" for
                        // stock accounts, "T" otherwise.
                        case "volume":
                            SendOrderView.this.view.showInputVolumeAsync(selectedControl.name, "Volume", selectedControl.text.replace(",", ""), !AppSession.isEntryAccount ? "T" : "E");
                            break;
                        case "price":
                        case "t3price":
                            SendOrderView.this.view.showInputPriceAsync(selectedControl.name, "Input Price", SendOrderView.this.symbolPanel.getControl("stock").text, selectedControl.text.replace(",", ""));
                            break;
                        case "t3budget":
                            SendOrderView.this.view.showSingleLineInputAsync(selectedControl.name, "Input Budget", selectedControl.text.replace(",", ""));
                            break;
                        case "t3sellpct":
                            SendOrderView.this.view.showSingleLineInputAsync(selectedControl.name, "Input %Sell)", selectedControl.text.replace(",", ""));
                            break;
                        case "pubvol":
                            SendOrderView.this.view.showInputVolumeAsync(selectedControl.name, " Iceberg Volume", selectedControl.text.replace(",", ""), !AppSession.isEntryAccount ? "T" : "E");
                            break;
                        // Stock conditions offered are DAY, IOC and FOK; verifyOrderParam turns
                        // them into "" (or "O"), "I" and "F".
                        case "condition":
                            // The shared list is refilled for this popup; the choice returns to
                            // onMessage under this control's name.
                            SendOrderView.this.choices.clear();
                            SendOrderView.this.choices.add("DAY");
                            SendOrderView.this.choices.add("IOC");
                            SendOrderView.this.choices.add("FOK");
                            SendOrderView.this.view.showPopupDialog(selectedControl.name, SendOrderView.this.choices, selectedControl.text);
                            return;
                        case "depositasp":
                            SendOrderView.this.view.showPopupDialog(selectedControl.name, SendOrderView.this.depositTypes, selectedControl.text);
                            return;
                        // pricecond and t3sellvalidate share the market price words (blank, ATO,
                        // ATC, MP, MO, ML).
                        case "pricecond":
                        case "t3sellvalidate":
                            SendOrderView.this.view.showPopupDialog(selectedControl.name, SendOrderView.this.priceConditions, selectedControl.text);
                            return;
                        default:
                            break;
                    }
                } else {
                    // Series-account controls; after this switch the whole input rectangle is
                    // repainted.
                    switch (selectedControl.name) {
                        // Long is side "L" and Short is "S"; showEquityCredit returns at once for
                        // this account kind, so only the side change takes effect.
                        case "buytfex":
                            SendOrderView.this.setControlsByTypeTfex(AppSession.orderFilterSymbol, "L");
                            SendOrderView.this.showEquityCredit();
                            break;
                        case "selltfex":
                            SendOrderView.this.setControlsByTypeTfex(AppSession.orderFilterSymbol, "S");
                            SendOrderView.this.showEquityCredit();
                            break;
                        case "btnType1TFEX":
                            SendOrderView.this.setControlsByTypeTfex("1", SendOrderView.this.order.side);
                            SendOrderView.this.invalidateView();
                            AppSession.saveInternalFunctionAccessLog("Bs_BarType", "T_Basic");
                            break;
                        case "btnTypeMMTFEX":
                            SendOrderView.this.setControlsByTypeTfex("MM", SendOrderView.this.order.side);
                            SendOrderView.this.invalidateView();
                            AppSession.saveInternalFunctionAccessLog("Bs_BarType", "T_MM");
                            break;
                        // Open and Close behave as radio buttons here: tapping the one already on
                        // does nothing, so one of them stays on after switchAccount selects Open.
                        case "opentfex":
                            if (!SendOrderView.this.tfexSidePanel.getControl("opentfex").highlighted) {
                                SendOrderView.this.order.position = "O";
                                SendOrderView.this.tfexSidePanel.getControl("opentfex").highlighted = true;
                                SendOrderView.this.tfexSidePanel.getControl("closetfex").highlighted = false;
                                SendOrderView.this.invalidateRect(SendOrderView.this.tfexSidePanel.getControl("opentfex").bounds);
                                SendOrderView.this.invalidateRect(SendOrderView.this.tfexSidePanel.getControl("closetfex").bounds);
                            }
                            break;
                        case "closetfex":
                            if (!SendOrderView.this.tfexSidePanel.getControl("closetfex").highlighted) {
                                SendOrderView.this.order.position = "C";
                                SendOrderView.this.tfexSidePanel.getControl("closetfex").highlighted = true;
                                SendOrderView.this.tfexSidePanel.getControl("opentfex").highlighted = false;
                                SendOrderView.this.invalidateRect(SendOrderView.this.tfexSidePanel.getControl("opentfex").bounds);
                                SendOrderView.this.invalidateRect(SendOrderView.this.tfexSidePanel.getControl("closetfex").bounds);
                            }
                            break;
                        case "volumetfex":
                            SendOrderView.this.view.showInputVolumeAsync(selectedControl.name, "Volume", selectedControl.text.replace(",", ""), !AppSession.isEntryAccount ? "T" : "E");
                            break;
                        case "pricetfex":
                            SendOrderView.this.view.showInputPriceAsync(selectedControl.name, "Input Price", SendOrderView.this.symbolPanel.getControl("stock").text, selectedControl.text.replace(",", ""));
                            break;
                        case "pubvoltfex":
                            SendOrderView.this.view.showInputVolumeAsync(selectedControl.name, "Iceberg Volume", selectedControl.text.replace(",", ""), !AppSession.isEntryAccount ? "T" : "E");
                            break;
                        // Type choices; verifyTfexOrder turns Limit into order type "L" with the
                        // typed price and MP, MO, ML into "P", "M", "T" with price "-1".
                        case "type":
                            SendOrderView.this.choices.clear();
                            SendOrderView.this.choices.add("Limit");
                            SendOrderView.this.choices.add("MP");
                            SendOrderView.this.choices.add("MO");
                            SendOrderView.this.choices.add("ML");
                            SendOrderView.this.view.showPopupDialog(selectedControl.name, SendOrderView.this.choices, selectedControl.text);
                            return;
                        // Series conditions are DAY, FOK and FAK, sent as that text rather than as
                        // the stock codes.
                        case "condition":
                            SendOrderView.this.choices.clear();
                            SendOrderView.this.choices.add("DAY");
                            SendOrderView.this.choices.add("FOK");
                            SendOrderView.this.choices.add("FAK");
                            SendOrderView.this.view.showPopupDialog(selectedControl.name, SendOrderView.this.choices, selectedControl.text);
                            return;
                        case "stopOrdertfex":
                            SendOrderView.this.setStopOrder(!SendOrderView.this.stopOrderEnabled);
                            break;
                        // Trigger conditions; verifyTfexOrder maps them, in this order, to "1"
                        // through "6".
                        case "stopcondtfex":
                            SendOrderView.this.choices.clear();
                            SendOrderView.this.choices.add("Bid >=");
                            SendOrderView.this.choices.add("Bid <=");
                            SendOrderView.this.choices.add("Ask >=");
                            SendOrderView.this.choices.add("Ask <=");
                            SendOrderView.this.choices.add("Last >=");
                            SendOrderView.this.choices.add("Last <=");
                            SendOrderView.this.view.showPopupDialog(selectedControl.name, SendOrderView.this.choices, selectedControl.text);
                            return;
                        case "stopseries":
                            SendOrderView.this.view.showFindSeriesDialog(selectedControl.name, selectedControl.text);
                            break;
                        // The stop price dialog takes the stop series as its instrument, not the
                        // traded series.
                        case "stoppricetfex":
                            SendOrderView.this.view.showInputPriceAsync(selectedControl.name, "Input Stop Price", SendOrderView.this.stopOrderPanel.getControl("stopseries").text, selectedControl.text.replace(",", ""));
                            break;
                        // After verifyTfexOrder passes, a confirmation text is shown; for side
                        // "L", position "O", symbol ABC, volume 2 and price "-1" it reads
                        // "Long(Open) ABC, Volume 2, Price Market". The answer arrives in
                        // onMessage with request code 4, which starts TfexSendWorker.
                        case "sendtfex":
                            if (SendOrderView.this.verifyTfexOrder()) {
                                String maskText = (SendOrderView.this.order.side.equals("L") ? "Long" : "Short") + (SendOrderView.this.order.position.equals("O") ? "(Open)" : "(Close)") + " " + SendOrderView.this.order.symbol + ", Volume " + SendOrderView.this.order.volume + ", Price " + (SendOrderView.this.order.price.equals("-1") ? "Market" : SendOrderView.this.order.price) + " \r\n, Account " + AppSession.currentAccount;
                                SendOrderView.this.view.showSecondConfirmDialogAsync(maskText);
                            }
                            break;
                        case "cleartfex":
                            SendOrderView.this.clearInputs();
                            break;
                        case "pin":
                            SendOrderView.this.view.showInputPinAsync(selectedControl.name, "Input Pincode", selectedControl.text);
                            return;
                        default:
                            break;
                    }
                    SendOrderView.this.invalidateRect(SendOrderView.this.invalidRect);
                }

                // Both expanded flags are forced true so that expandBar, which flips the active
                // kind's flag, leaves the bar collapsed after a mode is chosen or the stop order
                // is toggled.
                if (selectedControl.name.equals("btnType1") || selectedControl.name.equals("btnType2") || selectedControl.name.equals("btnType3") || selectedControl.name.equals("btnTypeMM") || selectedControl.name.equals("btnType1TFEX") || selectedControl.name.equals("btnTypeMMTFEX") || selectedControl.name.equals("stopOrdertfex")) {
                    SendOrderView.this.barExpanded = true;
                    SendOrderView.this.tfexBarExpanded = true;
                    SendOrderView.this.expandBar();
                }
            } catch (Exception ex) {
                AppSession.logError("OnButtonClick", ex);
            }
        }
    };
    /**
     * Repaints just the area of the quote header or the price table when either reports a change.
     */
    private final ChartListener quoteListener = new ChartListener() {
        @Override
        public void onViewUpdated(ChartView chart) {
            SendOrderView.this.invalidateRect(chart.bounds);
        }

        @Override
        public void onItemClicked(TableView chart) {
            SendOrderView.this.invalidateRect(chart.getBounds());
        }
    };
    /**
     * True while StockInfoWorker loads a symbol; setNewSymbol refuses a new symbol and handleOrder
     * skips messages until it is cleared.
     */
    private boolean loadingSymbol = false;
    /**
     * Worker instances are created once and reused for every run; each keeps its result and
     * success flag in fields between doInBackground and onResult.
     */
    private final SendOrderView.StockInfoWorker stockInfoListener = new SendOrderView.StockInfoWorker();
    private final SendOrderView.StockSendWorker stockSendListener = new SendOrderView.StockSendWorker();
    private final SendOrderView.TfexSendWorker tfexSendListener = new SendOrderView.TfexSendWorker();
    private final SendOrderView.EquityWorker equityListener = new SendOrderView.EquityWorker();
    private final SendOrderView.WarningBoxWorker warningListener = new SendOrderView.WarningBoxWorker();
    private final SendOrderView.AutoStopLossWorker autoStopListener = new SendOrderView.AutoStopLossWorker();
    /**
     * Full-width rectangle from 4.1 to 15.6 unitHeight covering the input area; with unitHeight 40
     * it spans pixels 164 to 624.
     */
    private Rect invalidRect;

    /**
     * The caller supplies the screen width and layout units; the popup lists are built before
     * initView creates the panels that use them.
     */
    public SendOrderView(MainViewEx context, float screenWidth, float unitHeight, float panelY, float unitWidth) {
        this.view = context;
        this.unitHeight = unitHeight;
        this.panelY = panelY;
        this.unitWidth = unitWidth;
        this.screenWidth = screenWidth;
        this.activity = (MainActivity) context.getContext();
        this.choices = new ArrayList<>();
        this.priceConditions = new ArrayList<>();
        this.priceConditions.add("");
        this.priceConditions.add("ATO");
        this.priceConditions.add("ATC");
        this.priceConditions.add("MP");
        this.priceConditions.add("MO");
        this.priceConditions.add("ML");
        this.depositTypes = new ArrayList<>();
        this.depositTypes.add("");
        this.depositTypes.add("Deposit");
        this.depositTypes.add("Collateral");
        this.initView();
    }

    /**
     * Switches the screen to a new instrument. Blank names and calls made while a symbol is
     * loading are ignored; a name whose lookup gives no positive quoteId (or orderId and
     * underlyingId) changes nothing but the symbol text size. A known one updates
     * orderFilterMarket, starts StockInfoWorker and clears the inputs.
     */
    private void setNewSymbol(String symbol) {
        try {
            if (!this.loadingSymbol && !symbol.equals("")) {
                if (AppSession.isEntryAccount) {
                    QuoteBook.Quote stock = AppSession.stockStore.getQuoteBySymbol(symbol);
                    if (stock.quoteId > 0) {
                        // Column widths are set on each switch because the stock and series tables
                        // use different splits, 30/20/20/30 here and 24/25/25/24 below.
                        this.topPriceTable.setColumnWidth("bidvol", 30);
                        this.topPriceTable.setColumnWidth("bid", 20);
                        this.topPriceTable.setColumnWidth("offer", 20);
                        this.topPriceTable.setColumnWidth("offvol", 30);
                        // orderFilterMarket is the session-wide current instrument: reloadCredit
                        // sends it to the stock credit call, updateStockInfo looks the quote up by
                        // it and handleOrder filters messages by it.
                        AppSession.orderFilterMarket = stock.symbol;
                        this.stockInfo = stock;
                        this.seriesInfo = null;
                        this.symbolPanel.getControl("stock").text = symbol;
                        // Once the worker has set the loading flag, further symbol changes are
                        // refused until it completes.
                        this.stockInfoTask = new BackgroundTask();
                        this.stockInfoTask.execute(this.stockInfoListener, "");
                        this.clearInputs();
                    }
                } else {
                    OrderBook.Order series = AppSession.derivStore.getByName(symbol.trim());
                    if (series.orderId > 0 && series.underlyingId > 0) {
                        this.topPriceTable.setColumnWidth("bidvol", 24);
                        this.topPriceTable.setColumnWidth("bid", 25);
                        this.topPriceTable.setColumnWidth("offer", 25);
                        this.topPriceTable.setColumnWidth("offvol", 24);
                        AppSession.orderFilterMarket = series.orderName;
                        this.seriesInfo = series;
                        this.stockInfo = null;
                        this.symbolPanel.getControl("stock").text = symbol;
                        this.stockInfoTask = new BackgroundTask();
                        this.stockInfoTask.execute(this.stockInfoListener, "");
                        this.clearInputs();
                    }
                }

                // Runs for known and unknown names alike, fitting the text size to the name
                // length.
                this.resizeSymbolBox(symbol);
            }
        } catch (Exception ex) {
            AppSession.logError("SetNewSymbol", ex);
        }

    }

    /**
     * Shows or hides the splash overlay with the given text; the workers call it when they start
     * and finish.
     */
    private void setSending(boolean visible, String text) {
        try {
            this.splashPanel.getControl("splashSend").text = text;
            this.splashPanel.getControl("splashSend").visible = visible;
            this.invalidateRect(this.invalidRect);
        } catch (Exception ex) {
            AppSession.logError("SendOrder.SetSending", ex);
        }

    }

    private void showEquityCredit() {
        try {
            if (AppSession.isEntryAccount) {
                String labelName = "";
                String creditValue = "";
                if (this.creditType != 1 && this.creditType != 2 && this.creditType != 6 && this.creditType != 7 && this.creditType != 8) {
                    if (this.creditType == 3) {
                        labelName = "Total Limit";
                        creditValue = ValueFormatter.formatAmount(this.creditLimit, true);
                    }
                } else {
                    if (!AppSession.currentAccountType.equals("C") && !AppSession.currentAccountType.equals("H") && !AppSession.currentAccountType.equals("I")) {
                        labelName = "PP";
                    } else {
                        labelName = "Buy Limit";
                    }

                    creditValue = ValueFormatter.formatAmount(this.buyLimit, true);
                }

                if (!labelName.equals("")) {
                    this.stockPanel.getControl("@buylimit").text = labelName;
                }

                // The value is written even when blank, so an unrecognised credit type clears a
                // limit shown earlier.
                this.stockPanel.getControl("buylimit").text = creditValue;
                long onHand = this.getOnHandQty();
                this.stockPanel.getControl("onhand").text = ValueFormatter.formatDecimal(onHand, true, "");
                this.invalidateView();
            }
        } catch (Exception ex) {
            AppSession.logError("SendOrderViewEx : ShowEquityCreditValue", ex);
        }

    }

    /**
     * new Handler() binds to the calling thread's Looper, so the dialog is posted to whichever
     * thread calls this; the dialog's Ok re-enables the Send button through onWarningOk.
     */
    private void showMessage(final String msg) {
        Handler mainThread = new Handler();
        mainThread.post(() -> SendOrderView.this.showAlertDialog(msg));
    }

    /**
     * Sizes an MM order from the inputs and writes mmvolume, plus mmloss for new positions. Stock
     * accounts size buys and shorts by risk and sells and covers by a percentage of holdings;
     * series accounts size opens by risk with the contract multiplier and closes by percentage. An
     * exception is logged and leaves the fields as they were.
     */
    private void calculateMMVolume() {
        try {
            if (AppSession.isEntryAccount) {
                // Sides "B" and "H" take the risk branch; "S" and "C" take the percentage branch;
                // a blank side writes nothing.
                if (!this.order.side.equals("B") && !this.order.side.equals("H")) {
                    if (!this.order.side.equals("S") && !this.order.side.equals("C")) {
                        return;
                    }

                    // Percentage sizing: an on-hand of 1,250 at 50% gives 625 shares, rounded down
                    // to lot size 100 gives 600. Values above 100 are clamped and written back as
                    // "100"; zero or less gives 0.
                    double sellPct = ValueFormatter.toDouble(this.mmPanel.getControl("mmsellpct").text.replace(",", ""));
                    long sellVol = 0L;
                    if (sellPct > 0.0D) {
                        if (sellPct > 100.0D) {
                            this.mmPanel.getControl("mmsellpct").text = "100";
                            sellPct = 100.0D;
                        }

                        long onHand = this.getOnHandQty();
                        sellVol = (long) ((double) onHand * sellPct / 100.0D);
                        sellVol -= sellVol % this.stockInfo.lotSize;
                    }

                    this.mmPanel.getControl("mmvolume").text = ValueFormatter.formatDecimal(sellVol, true, "0");
                } else {
                    // Risk sizing: the loss allowed is equity times the give-up percent, and the
                    // volume is that loss over the per-share distance to the stop. Buys need the
                    // price above the stop and shorts the stop above the price, otherwise the
                    // volume is 0.
                    double stopPrice = ValueFormatter.toDouble(this.mmPanel.getControl("mmstopprice").text.replace(",", ""));
                    double giveUp = ValueFormatter.toDouble(this.mmPanel.getControl("mmgiveup").text.replace(",", ""));
                    double price = ValueFormatter.toDouble(this.mmPanel.getControl("mmprice").text.replace(",", ""));
                    long buyVol = 0L;
                    double loss = 0D;
                    if (giveUp > 0.0D) {
                        // With equity still -1 the allowed loss is negative and truncates to a
                        // volume of 0, so the result stays 0 until EquityWorker fills equity.
                        double maxLoss = this.equity * giveUp / 100.0D;
                        long riskVol = 0L;
                        if (this.order.side.equals("B")) {
                            if (price > stopPrice) {
                                riskVol = (long) (maxLoss / (price - stopPrice));
                            }
                        } else if (stopPrice > price) {
                            riskVol = (long) (maxLoss / (stopPrice - price));
                        }

                        // Example: equity 200,000 and give-up 2 allow a 4,000 loss; price 10.00
                        // and stop 9.50 give 8,000 shares. At a fee rate of 0.002 their 80,160
                        // cost exceeds a buy limit of 50,000, so the volume becomes (50,000 - 100)
                        // / 10 = 4,990, rounded to 4,900 by lot 100, and the loss shown is 4,900 x
                        // 0.50 = 2,450.
                        if (riskVol > 0L) {
                            double buyValue = (double) riskVol * price;
                            double fee = AppSession.calcTotalFee();
                            // cap the volume at the buy limit including fees
                            if (buyValue + buyValue * fee > this.buyLimit) {
                                riskVol = (long) ((this.buyLimit - fee * this.buyLimit) / price);
                            }

                            buyVol = riskVol - riskVol % this.stockInfo.lotSize;
                            loss = (double) buyVol * Math.abs(price - stopPrice);
                        }
                    }

                    this.mmPanel.getControl("mmloss").text = ValueFormatter.formatDecimal(loss, true, "0");
                    this.mmPanel.getControl("mmvolume").text = ValueFormatter.formatDecimal(buyVol, true, "0");
                }
            } else if (this.order.position.equals("O")) {
                double stopPrice = ValueFormatter.toDouble(this.mmPanel.getControl("mmstopprice").text.replace(",", ""));
                double giveUp = ValueFormatter.toDouble(this.mmPanel.getControl("mmgiveup").text.replace(",", ""));
                double price = ValueFormatter.toDouble(this.mmPanel.getControl("mmprice").text.replace(",", ""));
                long buyVol = 0L;
                double loss = 0D;
                // Without a selected series nothing is computed and both fields get the formatted
                // zero.
                if (giveUp > 0.0D && this.seriesInfo != null) {
                    double maxLoss = this.liquidationValue * giveUp / 100.0D;
                    long riskVol;
                    if (this.order.side.equals("L")) {
                        if (price > stopPrice) {
                            riskVol = (long) (maxLoss / ((price - stopPrice) * this.seriesInfo.multiplier));
                        } else {
                            riskVol = 0L;
                        }
                    } else if (stopPrice > price) {
                        riskVol = (long) (maxLoss / ((stopPrice - price) * this.seriesInfo.multiplier));
                    } else {
                        riskVol = 0L;
                    }

                    // The cap compares contract count times price, without the multiplier, against
                    // liquidationValue.
                    if (riskVol > 0L) {
                        double buyValue = (double) riskVol * price;
                        double fee = AppSession.calcTotalFee();
                        // cap the volume at the liquidation value including fees
                        if (buyValue + buyValue * fee > this.liquidationValue) {
                            riskVol = (long) ((this.liquidationValue - fee * this.liquidationValue) / price);
                        }

                        loss = (double) riskVol * (Math.abs(price - stopPrice) * this.seriesInfo.multiplier);
                        buyVol = riskVol;
                    }
                }

                this.mmPanel.getControl("mmloss").text = ValueFormatter.formatDecimal(loss, true, "0");
                this.mmPanel.getControl("mmvolume").text = ValueFormatter.formatDecimal(buyVol, true, "0");
            } else if (this.order.position.equals("C")) {
                double sellPct = ValueFormatter.toDouble(this.mmPanel.getControl("mmsellpct").text.replace(",", ""));
                long sellVol = 0L;
                if (sellPct > 0.0D) {
                    if (sellPct > 100.0D) {
                        this.mmPanel.getControl("mmsellpct").text = "100";
                        sellPct = 100.0D;
                    }

                    long onHand = this.getOnHandQty();
                    AppSession.logDebug("sellPct = " + sellPct);
                    AppSession.logDebug("onHand = " + onHand);
                    sellVol = (long) ((double) onHand * sellPct / 100.0D);
                    AppSession.logDebug("volume = " + sellVol);
                }

                this.mmPanel.getControl("mmvolume").text = ValueFormatter.formatDecimal(sellVol, true, "0");
            }
        } catch (Exception ex) {
            AppSession.logError("calculateMMVolume", ex);
        }

    }

    /**
     * Re-initialises the screen for the current account: equity and liquidation values are marked
     * for reload, every input panel is disabled, inputs are cleared, and only the top panel of the
     * active kind is re-enabled before the mode setter enables its input panel. It then reloads
     * the current symbol and the credit figures.
     */
    private void switchAccount() {
        try {
            this.equity = -1D;
            this.liquidationValue = -1D;
            this.stockPanel.enabled = false;
            this.tfexPanel.enabled = false;
            this.equityPanel.enabled = false;
            this.t3Panel.enabled = false;
            this.mmPanel.enabled = false;
            this.tfexSidePanel.enabled = false;
            this.stopOrderPanel.enabled = false;
            this.clearInputs();
            if (AppSession.isEntryAccount) {
                this.stockPanel.enabled = true;
                this.setControlsByType(AppSession.orderFilterSymbol, this.order.side);
            } else {
                // Series accounts start on Open, matching the highlighted toggle, so
                // verifyTfexOrder and MM sizing have a position from the start.
                this.order.position = "O";
                this.tfexSidePanel.getControl("opentfex").highlighted = true;
                this.tfexSidePanel.getControl("closetfex").highlighted = false;
                this.invalidateRect(this.tfexSidePanel.getControl("opentfex").bounds);
                this.invalidateRect(this.tfexSidePanel.getControl("closetfex").bounds);
                this.tfexPanel.enabled = true;
                this.setControlsByTypeTfex(AppSession.orderFilterSymbol, this.order.side);
            }

            this.invalidateView();
            // Reloads the symbol that was current before the switch; setNewSymbol ignores it if it
            // is blank or unknown for the new account kind.
            this.setNewSymbol(AppSession.orderFilterMarket);
            this.startCreditReload();
        } catch (Exception ex) {
            AppSession.logError("SwitchAccount", ex);
        }

    }

    /**
     * Computes the mode "3" volume. A buy spends the budget less fees: 10,000 at a fee rate of
     * 0.002 leaves 9,980, which buys 2,217 shares at 4.50, rounded down to 2,200 by lot 100. A
     * sell takes a clamped percentage of on-hand shares, also lot-rounded. A zero price writes 0;
     * sides other than "B" and "S" write nothing.
     */
    private void calculateT3Volume() {
        try {
            long buyVol = 0L;
            if (this.order.side.equals("B")) {
                double budget = ValueFormatter.toDouble(this.t3Panel.getControl("t3budget").text.replace(",", ""));
                double price = ValueFormatter.toDouble(this.t3Panel.getControl("t3price").text.replace(",", ""));
                if (price > 0.0D) {
                    long rawVol = (long) ((budget - AppSession.calcTotalFee() * budget) / price);
                    buyVol = rawVol - rawVol % this.stockInfo.lotSize;
                }

                this.t3Panel.getControl("t3volume").text = ValueFormatter.formatDecimal(buyVol, true, "0");
            } else if (this.order.side.equals("S")) {
                double sellPct = ValueFormatter.toDouble(this.t3Panel.getControl("t3sellpct").text.replace(",", ""));
                long sellVol = 0L;
                if (sellPct > 0.0D) {
                    if (sellPct > 100.0D) {
                        this.t3Panel.getControl("t3sellpct").text = "100";
                        sellPct = 100.0D;
                    }

                    long onHand = this.getOnHandQty();
                    long rawVol = (long) ((double) onHand * sellPct / 100.0D);
                    sellVol = rawVol - rawVol % this.stockInfo.lotSize;
                }

                this.t3Panel.getControl("t3volume").text = ValueFormatter.formatDecimal(sellVol, true, "0");
            }
        } catch (Exception ex) {
            AppSession.logError("calculateT3Volume", ex);
        }

    }

    /**
     * Keeps the stop-order flag, the toggle's highlight and the stop panel's enabled state equal,
     * then repaints everything.
     */
    private void setStopOrder(boolean isEnabled) {
        try {
            this.stopOrderEnabled = isEnabled;
            this.tfexSidePanel.getControl("stopOrdertfex").highlighted = isEnabled;
            this.stopOrderPanel.enabled = this.stopOrderEnabled;
            this.invalidateView();
        } catch (Exception ex) {
            AppSession.logError("SwitchStopOrderTFEX", ex);
        }

    }

    /**
     * Creates every panel and control once, with positions in unit multiples; expandBar and
     * layoutMMRows later move rows but create no controls. Any exception is logged and leaves the
     * later panels unbuilt.
     */
    private void initView() {
        try {
            // The splash label sits near 11 unitHeight and starts hidden until setSending shows
            // it.
            this.splashPanel = new ControlPanel(this.unitWidth, this.panelY - 0.5F);
            this.splashPanel.addSimpleButton(5, "splashSend", "Sending...", 10.0F, 11.0F * this.unitHeight, 25.0F, this.unitHeight * 1.2F);
            this.splashPanel.getControl("splashSend").visible = false;
            this.symbolPanel = new ControlPanel(this.unitWidth, this.panelY + 5.0F);
            // The search box is given in pixels: from half a unit to 19 units across and from 1.1
            // to 2.3 unitHeight down.
            Rect searchBounds = new Rect((int) (this.unitWidth * 0.5F), (int) ((double) this.unitHeight * 1.1D), (int) (this.unitWidth * 19.0F), (int) ((double) this.unitHeight * 2.3D));
            this.symbolPanel.addSearchField("stock", searchBounds);
            this.symbolPanel.setListener(this.buttonListener);
            // Quote header holding the name, last price, change, percent change and average price
            // labels that updateLastPrice and updateLastPriceTfex fill.
            this.quotePanel = new ChartView("intzaPrice", this.unitHeight, this.unitWidth, this.panelY, 0.0F, 0.0F, 45.0F, 2.6F);
            this.quotePanel.addLabel("stockName", "", 0.0F, 0.0F, 1.0F, 25.0F, -3355444, -12.0F, false, Paint.Align.LEFT);
            this.quotePanel.addLabel("last", "", 19.0F, 1.4F, 1.0F, 9.0F, -256, 12.0F, false, Paint.Align.RIGHT);
            this.quotePanel.addLabel("chg", "", 29.0F, 0.65F, 1.0F, 7.0F, -256, 0.0F, false, Paint.Align.LEFT);
            this.quotePanel.addLabel("pchg", "", 29.0F, 1.4F, 1.0F, 7.0F, -256, 0.0F, false, Paint.Align.LEFT);
            this.quotePanel.addLabel("@avg", "Avg", 40.5F, 0.4F, 1.0F, 4.0F, -3355444, -1.0F, false, Paint.Align.RIGHT);
            this.quotePanel.addLabel("avg", "", 37.5F, 1.4F, 1.0F, 7.0F, -256, -1.0F, false, Paint.Align.RIGHT);
            this.quotePanel.setListener(this.quoteListener);
            // Both icons are decoded once here and only swapped afterwards.
            this.expandIcon = BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.expand);
            this.collapseIcon = BitmapFactory.decodeResource(AppSession.appResources, com.belronia.i2trade.DroidExtra.R.drawable.collapse);
            // rowTop is the top of the side-button bar at 2.6 unitHeight; panelHeight is the
            // 0.1-unit inset of buttons inside a bar; totalHeight is the button height.
            float rowTop = 2.6F * this.unitHeight;
            float panelHeight = this.unitHeight * 0.1F;
            this.barHeight = 1.4F * this.unitHeight;
            float totalHeight = this.unitHeight * 1.2F;
            // On large screens the bar is flattened: with unitHeight 80 the bar would be 112
            // pixels, over 100, so it becomes 96 and the buttons 80.
            if (this.barHeight > 100.0F) {
                this.barHeight = this.unitHeight * 1.2F;
                totalHeight = this.unitHeight * 1.0F;
            }

            // The credit row sits directly under the side bar.
            this.rowY = rowTop + this.barHeight;
            this.barPanel = new ControlPanel(this.unitWidth, this.panelY);
            this.barPanel.addButton(7, "bar", "", 0.0F, rowTop, 45.0F, this.barHeight, AppSession.appResources.getColor(com.belronia.i2trade.DroidExtra.R.color.dark_background), 0, 0);
            this.barPanel.getControl("bar").clickable = false;
            this.stockPanel = new ControlPanel(this.unitWidth, this.panelY);
            this.stockPanel.addSimpleButton(1, "btnBuy", "Buy", 0.5F, rowTop + panelHeight, 7.0F, totalHeight);
            this.stockPanel.addSimpleButton(1, "btnSell", "Sell", 8.0F, rowTop + panelHeight, 7.0F, totalHeight);
            this.stockPanel.addSimpleButton(1, "btnShort", "Short", 15.5F, rowTop + panelHeight, 7.0F, totalHeight);
            this.stockPanel.addSimpleButton(1, "btnCover", "Cover", 23.0F, rowTop + panelHeight, 7.0F, totalHeight);
            // The expand icon is a square with sides of 3 unitWidth, placed at column 41 and
            // centered vertically in the bar.
            float imageRatio = this.unitWidth * 3.0F;
            float imageTop = (this.barHeight - imageRatio) / 2.0F + rowTop;
            this.stockPanel.addImageButton("btnExpand", "", this.expandIcon, new Rect((int) (this.unitWidth * 41.0F), (int) imageTop, (int) (this.unitWidth * 41.0F) + (int) imageRatio, (int) imageTop + (int) imageRatio), 0.0F, 0.0F, true);
            this.stockPanel.getControl("btnBuy").textColor = -3355444;
            this.stockPanel.getControl("btnSell").textColor = -3355444;
            this.stockPanel.getControl("btnShort").textColor = -3355444;
            this.stockPanel.getControl("btnCover").textColor = -3355444;
            this.stockPanel.getControl("btnBuy").strokeColor = -3355444;
            this.stockPanel.getControl("btnSell").strokeColor = -3355444;
            this.stockPanel.getControl("btnShort").strokeColor = -3355444;
            this.stockPanel.getControl("btnCover").strokeColor = -3355444;
            this.stockPanel.getControl("btnExpand").fillColor = 0;
            // The second strip, for mode buttons, starts one bar lower, and expandedRowY is where
            // the credit row moves while this strip is shown.
            rowTop += this.barHeight;
            this.expandedRowY = rowTop + this.barHeight;
            this.barPanel.addButton(7, "barType", "", 0.0F, rowTop, 45.0F, this.barHeight, Color.rgb(32, 32, 32), -3355444, 0);
            this.barPanel.getControl("barType").clickable = false;
            this.barPanel.getControl("barType").visible = false;
            float typePanelY = rowTop + panelHeight;
            // Mode buttons start hidden; expandBar shows them together with the barType strip.
            this.stockPanel.addButton(7, "btnType1", "Basic", 1.0F, typePanelY, 7.0F, totalHeight, 0, Color.rgb(96, 96, 96), 0);
            this.stockPanel.addButton(7, "btnType2", "Easy", 9.0F, typePanelY, 7.0F, totalHeight, 0, Color.rgb(96, 96, 96), 0);
            this.stockPanel.addButton(7, "btnType3", "Budget", 17.0F, typePanelY, 7.0F, totalHeight, 0, Color.rgb(96, 96, 96), 0);
            this.stockPanel.addButton(7, "btnTypeMM", "MM", 25.0F, typePanelY, 7.0F, totalHeight, 0, Color.rgb(96, 96, 96), 0);
            this.stockPanel.getControl("btnType1").textAlign = Paint.Align.CENTER;
            this.stockPanel.getControl("btnType2").textAlign = Paint.Align.CENTER;
            this.stockPanel.getControl("btnType3").textAlign = Paint.Align.CENTER;
            this.stockPanel.getControl("btnTypeMM").textAlign = Paint.Align.CENTER;
            this.stockPanel.getControl("btnBuy").textSize = AppSession.chartLineWidth - 3.0F;
            this.stockPanel.getControl("btnSell").textSize = AppSession.chartLineWidth - 3.0F;
            this.stockPanel.getControl("btnShort").textSize = AppSession.chartLineWidth - 3.0F;
            this.stockPanel.getControl("btnCover").textSize = AppSession.chartLineWidth - 3.0F;
            this.stockPanel.getControl("btnType1").textSize = AppSession.chartLineWidth - 3.0F;
            this.stockPanel.getControl("btnType2").textSize = AppSession.chartLineWidth - 3.0F;
            this.stockPanel.getControl("btnType3").textSize = AppSession.chartLineWidth - 3.0F;
            this.stockPanel.getControl("btnTypeMM").textSize = AppSession.chartLineWidth - 3.0F;
            this.stockPanel.getControl("btnType1").visible = false;
            this.stockPanel.getControl("btnType2").visible = false;
            this.stockPanel.getControl("btnType3").visible = false;
            this.stockPanel.getControl("btnTypeMM").visible = false;
            // Bottom action row at 14.1 unitHeight holding pin, Send and Clear.
            float progressPanelY = 14.1F * this.unitHeight;
            this.stockPanel.addButton(7, "@pin", "Pin", 6.0F, progressPanelY, 4.0F, this.unitHeight * 1.2F, 0, -3355444, 0);
            // A saved pin is shown masked; onMessage hands a newly entered pin to
            // AppSession.setPinCode and puts only the mask in the control.
            this.stockPanel.addSimpleButton(4, "pin", AppSession.savedPinCode.equals("") ? "" : "*****", 11.0F, progressPanelY, 11.0F, this.unitHeight * 1.2F);
            this.stockPanel.addSimpleButton(1, "btnSend", "Send", 25.0F, progressPanelY, 9.0F, this.unitHeight * 1.3F);
            this.stockPanel.addSimpleButton(1, "btnClear", "Clear", 35.0F, progressPanelY, 9.0F, this.unitHeight * 1.3F);
            // Credit labels start at rowY; expandBar moves this row to expandedRowY while the mode
            // strip is open.
            this.stockPanel.addButton(7, "@buylimit", "Buy Limit", 0.0F, this.rowY, 11.0F, this.unitHeight * 1.2F, -12303292, -3355444, 0);
            this.stockPanel.addButton(7, "buylimit", "Loading...", 10.0F, this.rowY, 15.0F, this.unitHeight * 1.2F, -12303292, -256, 0);
            this.stockPanel.addButton(7, "@onhand", "OnHand", 24.0F, this.rowY, 10.0F, this.unitHeight * 1.2F, -12303292, -3355444, 0);
            this.stockPanel.addButton(7, "onhand", "Loading...", 33.0F, this.rowY, 12.0F, this.unitHeight * 1.2F, -12303292, -256, 0);
            this.stockPanel.getControl("buylimit").textAlign = Paint.Align.CENTER;
            this.stockPanel.getControl("onhand").textAlign = Paint.Align.CENTER;
            this.stockPanel.setListener(this.buttonListener);
            // The rectangle repainted after most input changes.
            this.invalidRect = new Rect(0, (int) (4.1F * this.unitHeight), (int) this.screenWidth, (int) (this.unitHeight * 15.6F));
            // Mode "1"/"2" rows alternate label and input every 1.3 unitHeight, starting one bar
            // below the credit row; expandBar repeats this arithmetic, so a change here must be
            // matched there.
            this.equityPanel = new ControlPanel(this.unitWidth, this.panelY + 2.0F);
            float itemHeight = this.unitHeight * 1.2F;
            float eqTop = this.rowY + this.barHeight;
            this.equityPanel.addSimpleButton(2, "@volume", "Volume", 1.0F, eqTop, 9.0F, itemHeight);
            this.equityPanel.addSimpleButton(2, "@price", "Price", 15.0F, eqTop, 9.0F, itemHeight);
            this.equityPanel.addSimpleButton(2, "@pricecond", "Validate", 29.0F, eqTop, 9.0F, itemHeight);
            eqTop += this.unitHeight * 1.3F;
            this.equityPanel.addSimpleButton(4, "volume", "", 1.0F, eqTop, 13.0F, itemHeight);
            this.equityPanel.addSimpleButton(4, "price", "", 15.0F, eqTop, 13.0F, itemHeight);
            this.equityPanel.addSimpleButton(3, "pricecond", "", 29.0F, eqTop, 13.0F, itemHeight);
            eqTop += this.unitHeight * 1.3F;
            this.equityPanel.addSimpleButton(2, "@pubvol", "Iceberg", 1.0F, eqTop, 9.0F, itemHeight);
            this.equityPanel.addSimpleButton(2, "@condition", "Condition", 15.0F, eqTop, 9.0F, itemHeight);
            this.equityPanel.addSimpleButton(2, "@deposit", "Type", 29.0F, eqTop, 9.0F, itemHeight);
            eqTop += this.unitHeight * 1.3F;
            this.equityPanel.addSimpleButton(4, "pubvol", "", 1.0F, eqTop, 13.0F, itemHeight);
            this.equityPanel.addSimpleButton(3, "condition", "DAY", 15.0F, eqTop, 13.0F, itemHeight);
            // dep and depositasp occupy the same spot; setControlsByType shows at most one,
            // depositasp for accounts with the secondary flag Y and dep for the others.
            this.equityPanel.addSimpleButton(8, "dep", "Deposit", 29.0F, eqTop, 12.0F, itemHeight);
            this.equityPanel.addSimpleButton(3, "depositasp", "", 29.0F, eqTop, 13.0F, itemHeight);
            this.equityPanel.getControl("@deposit").visible = false;
            this.equityPanel.getControl("depositasp").visible = false;
            this.equityPanel.getControl("dep").visible = false;
            eqTop += this.unitHeight * 1.7F;
            // The ttf toggle (labelled NVDR) sets order flag 2 and trustee "2" in the on-hand
            // lookup.
            this.equityPanel.addSimpleButton(8, "ttf", "NVDR", 1.0F, eqTop, 10.0F, itemHeight * 0.7F);
            this.equityPanel.setListener(this.buttonListener);
            // For this broker id the iceberg box is made unclickable and recolored; expandBar
            // repeats the same step.
            if (AppSession.brokerId == 12) {
                this.equityPanel.getControl("pubvol").clickable = false;
                this.equityPanel.getControl("pubvol").fillColor = -3355444;
            }

            // Mode "3" reuses column 15 for the budget (buys) and the sell-validate choice
            // (sells); setControlsByType shows one of the two by side.
            this.t3Panel = new ControlPanel(this.unitWidth, this.panelY + 2.0F);
            eqTop = this.rowY + this.barHeight;
            this.t3Panel.addSimpleButton(2, "@t3price", "Price", 1.0F, eqTop, 9.0F, itemHeight);
            this.t3Panel.addSimpleButton(2, "@t3budget", "Budget", 15.0F, eqTop, 9.0F, itemHeight);
            this.t3Panel.addSimpleButton(2, "@t3sellvalidate", "Validate", 15.0F, eqTop, 9.0F, itemHeight);
            this.t3Panel.addSimpleButton(2, "@t3sellpct", "Sell% (0-100%)", 25.0F, eqTop, 9.0F, itemHeight);
            eqTop += this.unitHeight * 1.3F;
            this.t3Panel.addSimpleButton(4, "t3price", "", 1.0F, eqTop, 13.0F, itemHeight);
            this.t3Panel.addSimpleButton(4, "t3budget", "", 15.0F, eqTop, 13.0F, itemHeight);
            this.t3Panel.addSimpleButton(3, "t3sellvalidate", "", 15.0F, eqTop, 9.0F, itemHeight);
            this.t3Panel.addSimpleButton(4, "t3sellpct", "", 25.0F, eqTop, 13.0F, itemHeight);
            eqTop += this.unitHeight * 1.3F;
            this.t3Panel.addSimpleButton(2, "@t3volume", "Volume", 1.0F, eqTop, 9.0F, itemHeight);
            eqTop += this.unitHeight * 1.3F;
            this.t3Panel.addSimpleButton(7, "t3volume", "", 1.0F, eqTop, 13.0F, itemHeight);
            this.t3Panel.getControl("t3volume").fillColor = -12303292;
            this.t3Panel.getControl("t3volume").textColor = -1;
            this.t3Panel.getControl("t3volume").textAlign = Paint.Align.CENTER;
            this.t3Panel.setListener(this.buttonListener);
            // Open and Close toggles start hidden at rowY; layoutMMRows shows them for series
            // accounts and moves them below the bar.
            this.mmPanel = new ControlPanel(this.unitWidth, this.panelY + 2.0F);
            this.mmPanel.addSimpleButton(8, "mm_open_pos", "Open", 1.0F, this.rowY + this.unitHeight * 0.1F, 10.0F, itemHeight * 0.7F);
            this.mmPanel.addSimpleButton(8, "mm_close_pos", "Close", 11.0F, this.rowY + this.unitHeight * 0.1F, 10.0F, itemHeight * 0.7F);
            this.mmPanel.getControl("mm_open_pos").visible = false;
            this.mmPanel.getControl("mm_close_pos").visible = false;
            this.mmPanel.addSimpleButton(2, "@mmprice", "Price", 1.0F, this.rowY, 9.0F, itemHeight);
            this.mmPanel.addSimpleButton(2, "@mmstopprice", "Stop Price", 15.0F, this.rowY, 9.0F, itemHeight);
            // The sell-percent label and box share column 15 with the stop-price pair; the mode
            // setters show only one pair at a time.
            this.mmPanel.addSimpleButton(2, "@mmsellpct", "Sell% (0-100%)", 15.0F, this.rowY, 9.0F, itemHeight);
            this.mmPanel.addSimpleButton(2, "@mmgiveup", "%Give Up", 29.0F, this.rowY, 9.0F, itemHeight);
            eqTop = this.rowY + this.unitHeight * 1.3F;
            this.mmPanel.addSimpleButton(4, "mmprice", "", 1.0F, eqTop, 13.0F, itemHeight);
            this.mmPanel.addSimpleButton(4, "mmstopprice", "", 15.0F, eqTop, 13.0F, itemHeight);
            this.mmPanel.addSimpleButton(4, "mmsellpct", "", 15.0F, eqTop, 13.0F, itemHeight);
            this.mmPanel.addSimpleButton(4, "mmgiveup", "", 29.0F, eqTop, 13.0F, itemHeight);
            eqTop += this.unitHeight * 1.3F;
            this.mmPanel.addSimpleButton(2, "@mmvolume", "Volume", 1.0F, eqTop, 9.0F, itemHeight);
            this.mmPanel.addSimpleButton(2, "@mmloss", "Loss (Baht)", 15.0F, eqTop, 9.0F, itemHeight);
            eqTop += this.unitHeight * 1.3F;
            this.mmPanel.addSimpleButton(7, "mmvolume", "", 1.0F, eqTop, 13.0F, itemHeight);
            this.mmPanel.addSimpleButton(7, "mmloss", "", 15.0F, eqTop, 13.0F, itemHeight);
            // The Stop Loss toggle sits on the result row at column 29.
            this.mmPanel.addSimpleButton(8, "mmautostop", "Stop Loss", 29.0F, eqTop + this.unitHeight * 0.1F, 13.5F, itemHeight * 0.8F);
            this.mmPanel.getControl("mmvolume").fillColor = -12303292;
            this.mmPanel.getControl("mmvolume").textColor = AppSession.ColorPalette.yellowColor;
            this.mmPanel.getControl("mmvolume").textAlign = Paint.Align.CENTER;
            this.mmPanel.getControl("mmloss").fillColor = -12303292;
            this.mmPanel.getControl("mmloss").textColor = AppSession.ColorPalette.brightRedColor;
            this.mmPanel.getControl("mmloss").textAlign = Paint.Align.CENTER;
            this.mmPanel.setListener(this.buttonListener);
            // Series top panel, offset one unit above panelY; its Long and Short buttons share the
            // stock side buttons' row.
            this.tfexPanel = new ControlPanel(this.unitWidth, this.panelY - 1.0F);
            eqTop = this.unitHeight * 2.6F + this.unitHeight * 0.1F;
            this.tfexPanel.addSimpleButton(1, "buytfex", "Long", 0.5F, eqTop, 7.0F, totalHeight);
            this.tfexPanel.addSimpleButton(1, "selltfex", "Short", 8.0F, eqTop, 7.0F, totalHeight);
            this.tfexPanel.getControl("buytfex").textSize = AppSession.chartLineWidth - 3.0F;
            this.tfexPanel.getControl("selltfex").textSize = AppSession.chartLineWidth - 3.0F;
            // Reuses the stock expand icon's geometry, since both bars have the same height.
            this.tfexPanel.addImageButton("btnExpandTFEX", "", this.expandIcon, new Rect((int) (this.unitWidth * 41.0F), (int) imageTop, (int) (this.unitWidth * 41.0F) + (int) imageRatio, (int) imageTop + (int) imageRatio), 0.0F, 0.0F, true);
            float tfexBarTop = this.unitHeight * 2.6F + this.barHeight;
            this.tfexPanel.addButton(7, "btnType1TFEX", "Basic", 1.0F, this.unitHeight * 0.1F + tfexBarTop, 7.0F, totalHeight, 0, Color.rgb(96, 96, 96), 0);
            this.tfexPanel.addButton(7, "btnTypeMMTFEX", "MM", 9.0F, this.unitHeight * 0.1F + tfexBarTop, 7.0F, totalHeight, 0, Color.rgb(96, 96, 96), 0);
            this.tfexPanel.getControl("btnType1TFEX").visible = false;
            this.tfexPanel.getControl("btnTypeMMTFEX").visible = false;
            // Line Avail and EE are filled by reloadCredit from the ITDSD_Get_Cust_Info row.
            this.tfexPanel.addButton(7, "@lineavailable", "Line Avail :", 0.0F, this.rowY, 11.0F, this.unitHeight * 1.2F, -12303292, -3355444, 0);
            this.tfexPanel.addButton(7, "lineavailable", "Loading...", 10.0F, this.rowY, 15.0F, this.unitHeight * 1.2F, -12303292, -256, 0);
            this.tfexPanel.addButton(7, "@ee", "EE :", 24.5F, this.rowY, 7.0F, this.unitHeight * 1.2F, -12303292, -3355444, 0);
            this.tfexPanel.addButton(7, "ee", "Loading...", 30.0F, this.rowY, 15.0F, this.unitHeight * 1.2F, -12303292, -256, 0);
            this.tfexPanel.getControl("lineavailable").textAlign = Paint.Align.CENTER;
            this.tfexPanel.getControl("ee").textAlign = Paint.Align.CENTER;
            progressPanelY = 14.1F * this.unitHeight;
            this.tfexPanel.addButton(7, "@pin", "Pin", 6.0F, progressPanelY, 4.0F, this.unitHeight * 1.2F, 0, -3355444, 0);
            this.tfexPanel.addSimpleButton(4, "pin", AppSession.savedPinCode.equals("") ? "" : "*****", 11.0F, progressPanelY, 11.0F, this.unitHeight * 1.2F);
            this.tfexPanel.addSimpleButton(1, "sendtfex", "Send", 25.0F, progressPanelY, 9.0F, this.unitHeight * 1.3F);
            this.tfexPanel.addSimpleButton(1, "cleartfex", "Clear", 35.0F, progressPanelY, 9.0F, this.unitHeight * 1.3F);
            this.tfexPanel.setListener(this.buttonListener);
            // Series input rows start half a unit below a bar under the credit row and step 1.3
            // then 1.5 unitHeight; expandBar uses the same steps.
            eqTop = this.rowY + this.barHeight + this.unitHeight * 0.5F;
            this.tfexSidePanel = new ControlPanel(this.unitWidth, this.panelY);
            this.tfexSidePanel.addSimpleButton(8, "opentfex", "Open", 1.0F, eqTop, 10.0F, itemHeight * 0.7F);
            this.tfexSidePanel.addSimpleButton(8, "closetfex", "Close", 11.0F, eqTop, 10.0F, itemHeight * 0.7F);
            eqTop += this.unitHeight * 1.3F;
            this.tfexSidePanel.addSimpleButton(2, "@volumetfex", "Volume", 0.5F, eqTop, 6.0F, itemHeight);
            this.tfexSidePanel.addSimpleButton(4, "volumetfex", "", 9.0F, eqTop, 8.0F, itemHeight);
            this.tfexSidePanel.addSimpleButton(2, "@pricetfex", "Price", 18.0F, eqTop, 6.0F, itemHeight);
            this.tfexSidePanel.addSimpleButton(4, "pricetfex", "", 24.0F, eqTop, 10.0F, itemHeight);
            this.tfexSidePanel.addSimpleButton(3, "type", "Limit", 35.0F, eqTop, 9.0F, itemHeight);
            this.tfexSidePanel.getControl("type").textAlign = Paint.Align.LEFT;
            eqTop += this.unitHeight * 1.5F;
            this.tfexSidePanel.addSimpleButton(2, "@pubvoltfex", "Iceberg", 0.5F, eqTop, 6.0F, itemHeight);
            this.tfexSidePanel.addSimpleButton(4, "pubvoltfex", "", 9.0F, eqTop, 8.0F, itemHeight);
            this.tfexSidePanel.addSimpleButton(3, "condition", "DAY", 24.0F, eqTop, 10.0F, itemHeight);
            eqTop += this.unitHeight * 1.5F;
            this.tfexSidePanel.addSimpleButton(8, "stopOrdertfex", "Stop Order", 1.0F, eqTop, 10.0F, itemHeight * 0.7F);
            this.tfexSidePanel.setListener(this.buttonListener);
            // Stop inputs begin on the stop-order toggle's row, to its right, and continue one row
            // down.
            this.stopOrderPanel = new ControlPanel(this.unitWidth, this.panelY);
            this.stopOrderPanel.addSimpleButton(2, "@stopseries", "Symbol", 21.0F, eqTop, 8.0F, itemHeight);
            this.stopOrderPanel.addSimpleButton(4, "stopseries", "", 30.0F, eqTop, 14.0F, itemHeight);
            eqTop += this.unitHeight * 1.5F;
            this.stopOrderPanel.addSimpleButton(2, "@stopcondtfex", "Cond", 2.0F, eqTop, 4.0F, itemHeight);
            this.stopOrderPanel.addSimpleButton(3, "stopcondtfex", "Last >=", 9.0F, eqTop, 11.0F, itemHeight);
            this.stopOrderPanel.addSimpleButton(2, "@stoppricetfex", "Price", 23.0F, eqTop, 4.0F, itemHeight);
            this.stopOrderPanel.addSimpleButton(4, "stoppricetfex", "", 30.0F, eqTop, 14.0F, itemHeight);
            this.stopOrderPanel.setListener(this.buttonListener);
            // Price table spanning 15.6 to 22.5 unitHeight with five rows, one per price level,
            // filled by updateTopPrice and updateTopPriceTfex.
            Rect bounds = new Rect(0, (int) ((double) this.unitHeight * 15.6D), (int) this.screenWidth, (int) ((double) this.unitHeight * 22.5D));
            this.topPriceTable = new TableView("intzaTP", bounds, this.unitHeight * 1.11F, this.panelY + 1.0F, 5, 5, true, false);
            this.topPriceTable.addColumnAligned("bidvol", "Volume", 30.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.topPriceTable.addColumnAligned("bid", "Bid", 20.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.topPriceTable.addColumnAligned("offer", "Offer", 20.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.topPriceTable.addColumnAligned("offvol", "Volume", 30.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.topPriceTable.reload();
            this.topPriceTable.footerLineColor = -7829368;
            this.topPriceTable.setRefreshListener(this.quoteListener);
        } catch (Exception ex) {
            AppSession.logError("InitView", ex);
        }

    }

    /**
     * Fills the stock header and price table from row 0 of the security_stat record: five bid and
     * five offer levels, the name, then last price, accumulated volume and value. When the cache
     * is empty or the record is missing, the earlier values are wiped and nothing new is drawn.
     */
    private void updateStockInfo(String symbol) {
        try {
            this.quotePanel.resetText();
            this.topPriceTable.clearAllText();
            if (this.stockDataCache.getItems().size() > 0) {
                // The quote for the current market supplies the symbol text and the reference for
                // level colors.
                QuoteBook.Quote series = AppSession.stockStore.getQuoteBySymbol(symbol);
                if (this.stockDataCache.containsRecord("security_stat") && this.stockDataCache.getRecord("security_stat").getRows().size() > 0) {
                    ValueIndex fd = this.stockDataCache.getRecord("security_stat").getRow(0);
                    this.symbolPanel.getControl("stock").text = series.symbol;
                    String price1 = fd.lookup("bid_price1").toString();
                    String price2 = fd.lookup("bid_price2").toString();
                    String price3 = fd.lookup("bid_price3").toString();
                    String price4 = fd.lookup("bid_price4").toString();
                    String price5 = fd.lookup("bid_price5").toString();
                    long volume1 = ValueFormatter.toLong(fd.lookup("bid_volume1").toString());
                    long volume2 = ValueFormatter.toLong(fd.lookup("bid_volume2").toString());
                    long volume3 = ValueFormatter.toLong(fd.lookup("bid_volume3").toString());
                    long volume4 = ValueFormatter.toLong(fd.lookup("bid_volume4").toString());
                    long volume5 = ValueFormatter.toLong(fd.lookup("bid_volume5").toString());
                    this.updateTopPrice("B", price1, price2, price3, price4, price5, volume1, volume2, volume3, volume4, volume5, series);
                    price1 = fd.lookup("offer_price1").toString();
                    price2 = fd.lookup("offer_price2").toString();
                    price3 = fd.lookup("offer_price3").toString();
                    price4 = fd.lookup("offer_price4").toString();
                    price5 = fd.lookup("offer_price5").toString();
                    volume1 = ValueFormatter.toLong(fd.lookup("offer_volume1").toString());
                    volume2 = ValueFormatter.toLong(fd.lookup("offer_volume2").toString());
                    volume3 = ValueFormatter.toLong(fd.lookup("offer_volume3").toString());
                    volume4 = ValueFormatter.toLong(fd.lookup("offer_volume4").toString());
                    volume5 = ValueFormatter.toLong(fd.lookup("offer_volume5").toString());
                    this.updateTopPrice("S", price1, price2, price3, price4, price5, volume1, volume2, volume3, volume4, volume5, series);
                    this.quotePanel.getItem("stockName").text = fd.lookup("security_name").toString();
                }

                if (this.stockDataCache.containsRecord("security_stat") && this.stockDataCache.getRecord("security_stat").getRows().size() > 0) {
                    ValueIndex fd = this.stockDataCache.getRecord("security_stat").getRow(0);
                    double lastPrice = ValueFormatter.toDouble(fd.lookup("last_sale_price").toString());
                    long lastVolume = ValueFormatter.toLong(fd.lookup("accvolume").toString());
                    double lastValue = ValueFormatter.toDouble(fd.lookup("accvalue").toString());
                    this.updateLastPrice(lastPrice, lastVolume, lastValue, series);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControl", ex);
        }

    }

    /**
     * Loads credit figures for the current account, on the thread started by startCreditReload.
     * Stock accounts read CUSTOMER_CREDIT for credit type and buy limit, then refresh the credit
     * row; series accounts read ITDSD_Get_Cust_Info for Line Avail, EE and liquidation value. The
     * figures show "loading..." until the reply is parsed.
     */
    private void reloadCredit() {
        try {
            this.reloadingCredit = true;
            if (AppSession.isEntryAccount) {
                this.stockPanel.getControl("buylimit").text = "loading...";
                this.stockPanel.getControl("onhand").text = "loading...";
                this.invalidateRect(this.stockPanel.getControl("buylimit").bounds);
                this.invalidateRect(this.stockPanel.getControl("onhand").bounds);
                String result;
                // Derivative stock accounts ask for credit by account type as well; others by
                // account only.
                if (AppSession.isDerivativeAccount) {
                    result = AppSession.accountServerApi.getCustomerCreditByType(AppSession.currentAccount, AppSession.currentAccountType, AppSession.orderFilterMarket);
                } else {
                    result = AppSession.accountServerApi.getCustomerCredit(AppSession.currentAccount, AppSession.orderFilterMarket);
                }

                // The DataSet is reused between loads and emptied first, so getOnHandQty sees only
                // the latest STOCK_POSITION rows.
                if (this.stockCreditData == null) {
                    this.stockCreditData = new DataSet();
                } else {
                    this.stockCreditData.clearRecords();
                }

                // An empty reply leaves the old credit values in place; a reply without a
                // CUSTOMER_CREDIT row resets them to 0 without refreshing the row.
                if (!result.equals("")) {
                    DataSetParser.parseDataSet(result, this.stockCreditData);
                    if (this.stockCreditData != null && this.stockCreditData.containsRecord("CUSTOMER_CREDIT") && this.stockCreditData.getRecord("CUSTOMER_CREDIT").getRows().size() > 0) {
                        ValueIndex fd = this.stockCreditData.getRecord("CUSTOMER_CREDIT").getRow(0);
                        this.creditType = ValueFormatter.toInt(fd.lookup("credit_type").toString());
                        // The limit is read only when the column exists; otherwise both limits
                        // keep their earlier values.
                        if (this.stockCreditData.getRecord("CUSTOMER_CREDIT").hasColumn("buy_credit_limit")) {
                            this.creditLimit = this.buyLimit = ValueFormatter.toDouble(fd.lookup("buy_credit_limit").toString());
                        }

                        this.showEquityCredit();
                    } else {
                        this.creditType = 0;
                        this.buyLimit = 0D;
                        this.creditLimit = 0D;
                    }
                }
            } else {
                this.tfexPanel.getControl("lineavailable").text = "loading...";
                this.tfexPanel.getControl("ee").text = "loading...";
                this.invalidateRect(this.tfexPanel.getControl("lineavailable").bounds);
                this.invalidateRect(this.tfexPanel.getControl("ee").bounds);
                if (this.tfexCreditData == null) {
                    this.tfexCreditData = new DataSet();
                } else {
                    this.tfexCreditData.clearRecords();
                }

                // The credit call takes the series name, blank when no series is selected.
                String result = AppSession.secondFactorState.viewCustomerCreditOnSendbox(AppSession.currentAccount, this.seriesInfo != null ? this.seriesInfo.orderName : "");
                AppSession.logDebug("_seriesInfo = " + (this.seriesInfo != null ? this.seriesInfo.orderName : ""));
                AppSession.logDebug("result = " + result);
                if (!result.equals("")) {
                    DataSetParser.parseDataSet(result, this.tfexCreditData);
                    // Only row 0 is read; its liquidation value feeds series MM sizing.
                    if (this.tfexCreditData != null && this.tfexCreditData.containsRecord("ITDSD_Get_Cust_Info") && this.tfexCreditData.getRecord("ITDSD_Get_Cust_Info").getRows().size() > 0) {
                        ValueIndex fd = this.tfexCreditData.getRecord("ITDSD_Get_Cust_Info").getRow(0);
                        this.tfexPanel.getControl("lineavailable").text = ValueFormatter.formatAmount(fd.lookup("BuyLimit").toString(), true);
                        this.tfexPanel.getControl("ee").text = ValueFormatter.formatAmount(fd.lookup("EE").toString(), true);
                        this.liquidationValue = ValueFormatter.toDouble(fd.lookup("LiquidationValue").toString());
                        this.invalidateRect(this.tfexPanel.getBounds("lineavailable"));
                        this.invalidateRect(this.tfexPanel.getBounds("ee"));
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ReloadCredit", ex);
        }

        // Cleared outside the try, so a failed load still lets the next startCreditReload run.
        this.reloadingCredit = false;
    }

    /**
     * Fills the series header and price table from the cached top_price and series_info rows. Each
     * side goes through updateTopPriceTfex, which drops it unless the row's Series equals the
     * selected series.
     */
    private void updateStockInfoTfex() {
        try {
            this.quotePanel.resetText();
            this.topPriceTable.clearAllText();
            if (this.stockDataCache.getItems().size() > 0) {
                this.symbolPanel.getControl("stock").text = this.seriesInfo.orderName;
                if (this.stockDataCache.containsRecord("top_price") && this.stockDataCache.getRecord("top_price").getRows().size() > 0) {
                    ValueIndex fd = this.stockDataCache.getRecord("top_price").getRow(0);
                    String activeSeries = fd.lookup("Series").toString().trim();
                    String price1 = fd.lookup("BidPrice1").toString();
                    String price2 = fd.lookup("BidPrice2").toString();
                    String price3 = fd.lookup("BidPrice3").toString();
                    String price4 = fd.lookup("BidPrice4").toString();
                    String price5 = fd.lookup("BidPrice5").toString();
                    long volume1 = ValueFormatter.toLong(fd.lookup("BidQty1").toString());
                    long volume2 = ValueFormatter.toLong(fd.lookup("BidQty2").toString());
                    long volume3 = ValueFormatter.toLong(fd.lookup("BidQty3").toString());
                    long volume4 = ValueFormatter.toLong(fd.lookup("BidQty4").toString());
                    long volume5 = ValueFormatter.toLong(fd.lookup("BidQty5").toString());
                    this.updateTopPriceTfex(activeSeries, "B", price1, price2, price3, price4, price5, volume1, volume2, volume3, volume4, volume5, this.seriesInfo);
                    activeSeries = fd.lookup("Series").toString().trim();
                    price1 = fd.lookup("AskPrice1").toString();
                    price2 = fd.lookup("AskPrice2").toString();
                    price3 = fd.lookup("AskPrice3").toString();
                    price4 = fd.lookup("AskPrice4").toString();
                    price5 = fd.lookup("AskPrice5").toString();
                    volume1 = ValueFormatter.toLong(fd.lookup("AskQty1").toString());
                    volume2 = ValueFormatter.toLong(fd.lookup("AskQty2").toString());
                    volume3 = ValueFormatter.toLong(fd.lookup("AskQty3").toString());
                    volume4 = ValueFormatter.toLong(fd.lookup("AskQty4").toString());
                    volume5 = ValueFormatter.toLong(fd.lookup("AskQty5").toString());
                    this.updateTopPriceTfex(activeSeries, "A", price1, price2, price3, price4, price5, volume1, volume2, volume3, volume4, volume5, this.seriesInfo);
                }

                if (this.stockDataCache.containsRecord("series_info") && this.stockDataCache.getRecord("series_info").getRows().size() > 0) {
                    ValueIndex fd = this.stockDataCache.getRecord("series_info").getRow(0);
                    double lastPrice = ValueFormatter.toDouble(fd.lookup("LastPrice").toString());
                    long lastVolume = ValueFormatter.toLong(fd.lookup("TurnOverQty").toString());
                    double lastValue = ValueFormatter.toDouble(fd.lookup("TurnOverValue").toString());
                    // The header shows the product suffix for the series status followed by the
                    // current market name.
                    this.quotePanel.getItem("stockName").setText(AppSession.getProductSuffix(this.seriesInfo.status) + " " + AppSession.orderFilterMarket);
                    this.updateLastPriceTfex(lastPrice, lastVolume, lastValue);
                }
            }

        } catch (Exception ex) {
            AppSession.logError("UpdateToControlTFEX", ex);
        }
    }

    /**
     * Writes five levels of one side into the price table, row 0 being level 1. Side "B" fills
     * bidvol and bid, "S" fills offvol and offer; any other side changes nothing. Each level's
     * color comes from its price against the stock, and its price label from resolveCode with that
     * level's volume.
     */
    private void updateTopPrice(String side, String price1, String price2, String price3, String price4, String price5, long volume1, long volume2, long volume3, long volume4, long volume5, QuoteBook.Quote stock) {
        try {
            int color;
            if (side.equals("B")) {
                color = TradeHelper.getOptionTrendFromText(price1, stock);
                this.topPriceTable.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
                this.topPriceTable.getCell(0, "bid").label = ValueFormatter.resolveCode(price1, volume1);
                this.topPriceTable.getCell(0, "bidvol").color = color;
                this.topPriceTable.getCell(0, "bid").color = color;
                color = TradeHelper.getOptionTrendFromText(price2, stock);
                this.topPriceTable.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
                this.topPriceTable.getCell(1, "bid").label = ValueFormatter.resolveCode(price2, volume2);
                this.topPriceTable.getCell(1, "bidvol").color = color;
                this.topPriceTable.getCell(1, "bid").color = color;
                color = TradeHelper.getOptionTrendFromText(price3, stock);
                this.topPriceTable.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
                this.topPriceTable.getCell(2, "bid").label = ValueFormatter.resolveCode(price3, volume3);
                this.topPriceTable.getCell(2, "bidvol").color = color;
                this.topPriceTable.getCell(2, "bid").color = color;
                color = TradeHelper.getOptionTrendFromText(price4, stock);
                this.topPriceTable.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
                this.topPriceTable.getCell(3, "bid").label = ValueFormatter.resolveCode(price4, volume4);
                this.topPriceTable.getCell(3, "bidvol").color = color;
                this.topPriceTable.getCell(3, "bid").color = color;
                color = TradeHelper.getOptionTrendFromText(price5, stock);
                this.topPriceTable.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 9));
                this.topPriceTable.getCell(4, "bid").label = ValueFormatter.resolveCode(price5, volume5);
                this.topPriceTable.getCell(4, "bidvol").color = color;
                this.topPriceTable.getCell(4, "bid").color = color;
            } else if (side.equals("S")) {
                color = TradeHelper.getOptionTrendFromText(price1, stock);
                this.topPriceTable.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
                this.topPriceTable.getCell(0, "offer").label = ValueFormatter.resolveCode(price1, volume1);
                this.topPriceTable.getCell(0, "offvol").color = color;
                this.topPriceTable.getCell(0, "offer").color = color;
                color = TradeHelper.getOptionTrendFromText(price2, stock);
                this.topPriceTable.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
                this.topPriceTable.getCell(1, "offer").label = ValueFormatter.resolveCode(price2, volume2);
                this.topPriceTable.getCell(1, "offvol").color = color;
                this.topPriceTable.getCell(1, "offer").color = color;
                color = TradeHelper.getOptionTrendFromText(price3, stock);
                this.topPriceTable.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
                this.topPriceTable.getCell(2, "offer").label = ValueFormatter.resolveCode(price3, volume3);
                this.topPriceTable.getCell(2, "offvol").color = color;
                this.topPriceTable.getCell(2, "offer").color = color;
                color = TradeHelper.getOptionTrendFromText(price4, stock);
                this.topPriceTable.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
                this.topPriceTable.getCell(3, "offer").label = ValueFormatter.resolveCode(price4, volume4);
                this.topPriceTable.getCell(3, "offvol").color = color;
                this.topPriceTable.getCell(3, "offer").color = color;
                color = TradeHelper.getOptionTrendFromText(price5, stock);
                this.topPriceTable.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 9));
                this.topPriceTable.getCell(4, "offer").label = ValueFormatter.resolveCode(price5, volume5);
                this.topPriceTable.getCell(4, "offvol").color = color;
                this.topPriceTable.getCell(4, "offer").color = color;
            }

        } catch (Exception ex) {
            AppSession.logError("UpdateTopPrice", ex);
        }
    }

    /**
     * Ok handler for showAlertDialog: re-enables the Send button of the active account kind that
     * the verify methods disabled.
     */
    private void onWarningOk(DialogInterface dialog, int which) {
        try {
            if (AppSession.isEntryAccount) {
                this.stockPanel.getControl("btnSend").enabled = true;
                this.invalidateRect(this.stockPanel.getBounds("btnSend"));
            } else {
                this.tfexPanel.getControl("sendtfex").enabled = true;
                this.invalidateRect(this.tfexPanel.getBounds("sendtfex"));
            }
        } catch (Exception ex) {
            AppSession.logError("ShowWarningBox", ex);
        }
    }

    /**
     * Series version of updateTopPrice with sides "B" and "A". A volume of -1 leaves that level's
     * cells untouched, so a partial update keeps the other levels; levels that isEmptyVolume
     * reports empty show 0.00, others are formatted with the series decimals.
     */
    private void updateTopPriceTfex(String series, String side, String price1, String price2, String price3, String price4, String price5, long volume1, long volume2, long volume3, long volume4, long volume5, OrderBook.Order sr) {
        try {
            // Rows for any other series are ignored; the comparison reads seriesInfo, and an
            // exception here is only logged.
            if (series.trim().equals(this.seriesInfo.orderName)) {
                int color;
                if (side.equals("B")) {
                    color = TradeHelper.getPriceTrendFromText(price1, sr);
                    if (volume1 != -1L) {
                        this.topPriceTable.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
                        if (TradeHelper.isEmptyVolume(volume1, price1)) {
                            this.topPriceTable.getCell(0, "bid").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(0, "bid").label = ValueFormatter.formatNumber(price1, sr.decimals);
                        }

                        this.topPriceTable.getCell(0, "bidvol").color = color;
                        this.topPriceTable.getCell(0, "bid").color = color;
                    }

                    if (volume2 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price2, sr);
                        this.topPriceTable.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
                        if (TradeHelper.isEmptyVolume(volume2, price2)) {
                            this.topPriceTable.getCell(1, "bid").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(1, "bid").label = ValueFormatter.formatNumber(price2, sr.decimals);
                        }

                        this.topPriceTable.getCell(1, "bidvol").color = color;
                        this.topPriceTable.getCell(1, "bid").color = color;
                    }

                    if (volume3 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price3, sr);
                        this.topPriceTable.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
                        if (TradeHelper.isEmptyVolume(volume3, price3)) {
                            this.topPriceTable.getCell(2, "bid").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(2, "bid").label = ValueFormatter.formatNumber(price3, sr.decimals);
                        }

                        this.topPriceTable.getCell(2, "bidvol").color = color;
                        this.topPriceTable.getCell(2, "bid").color = color;
                    }

                    if (volume4 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price4, sr);
                        this.topPriceTable.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
                        if (TradeHelper.isEmptyVolume(volume4, price4)) {
                            this.topPriceTable.getCell(3, "bid").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(3, "bid").label = ValueFormatter.formatNumber(price4, sr.decimals);
                        }

                        this.topPriceTable.getCell(3, "bidvol").color = color;
                        this.topPriceTable.getCell(3, "bid").color = color;
                    }

                    if (volume5 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price5, sr);
                        this.topPriceTable.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 9));
                        if (TradeHelper.isEmptyVolume(volume5, price5)) {
                            this.topPriceTable.getCell(4, "bid").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(4, "bid").label = ValueFormatter.formatNumber(price5, sr.decimals);
                        }

                        this.topPriceTable.getCell(4, "bidvol").color = color;
                        this.topPriceTable.getCell(4, "bid").color = color;
                    }
                } else if (side.equals("A")) {
                    if (volume1 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price1, sr);
                        this.topPriceTable.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
                        if (TradeHelper.isEmptyVolume(volume1, price1)) {
                            this.topPriceTable.getCell(0, "offer").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(0, "offer").label = ValueFormatter.formatNumber(price1, sr.decimals);
                        }

                        this.topPriceTable.getCell(0, "offvol").color = color;
                        this.topPriceTable.getCell(0, "offer").color = color;
                    }

                    if (volume2 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price2, sr);
                        this.topPriceTable.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
                        if (TradeHelper.isEmptyVolume(volume2, price2)) {
                            this.topPriceTable.getCell(1, "offer").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(1, "offer").label = ValueFormatter.formatNumber(price2, sr.decimals);
                        }

                        this.topPriceTable.getCell(1, "offvol").color = color;
                        this.topPriceTable.getCell(1, "offer").color = color;
                    }

                    if (volume3 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price3, sr);
                        this.topPriceTable.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
                        if (TradeHelper.isEmptyVolume(volume3, price3)) {
                            this.topPriceTable.getCell(2, "offer").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(2, "offer").label = ValueFormatter.formatNumber(price3, sr.decimals);
                        }

                        this.topPriceTable.getCell(2, "offvol").color = color;
                        this.topPriceTable.getCell(2, "offer").color = color;
                    }

                    if (volume4 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price4, sr);
                        this.topPriceTable.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
                        if (TradeHelper.isEmptyVolume(volume4, price4)) {
                            this.topPriceTable.getCell(3, "offer").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(3, "offer").label = ValueFormatter.formatNumber(price4, sr.decimals);
                        }

                        this.topPriceTable.getCell(3, "offvol").color = color;
                        this.topPriceTable.getCell(3, "offer").color = color;
                    }

                    if (volume5 != -1L) {
                        color = TradeHelper.getPriceTrendFromText(price5, sr);
                        this.topPriceTable.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 9));
                        if (TradeHelper.isEmptyVolume(volume5, price5)) {
                            this.topPriceTable.getCell(4, "offer").label = "0.00";
                        } else {
                            this.topPriceTable.getCell(4, "offer").label = ValueFormatter.formatNumber(price5, sr.decimals);
                        }

                        this.topPriceTable.getCell(4, "offvol").color = color;
                        this.topPriceTable.getCell(4, "offer").color = color;
                    }
                }
            }

        } catch (Exception ex) {
            AppSession.logError("UpdateTopPriceTFEX", ex);
        }
    }

    /**
     * Checks the stock-account inputs for the current mode and copies them into order; returns
     * true only when the order may go to the verify stage. Each failure shows a message, whose Ok
     * re-enables Send.
     */
    private boolean verifyOrderParam() {
        try {
            // Permission and pin-lock checks come before Send is disabled; the caller re-enables
            // Send on any false result anyway.
            if (!AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
                this.showMessage(AppSession.currentAccount + " is not allowed to buy / sell.");
                return false;
            }

            if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
                this.showMessage("*** Pincode Locked. ***\nPlease logout and login again!");
                return false;
            }

            this.stockPanel.getControl("btnSend").enabled = false;
            this.invalidateRect(this.stockPanel.getBounds("btnSend"));
            if (AppSession.currentAccount.equals("")) {
                this.showMessage("Invalid Account!");
                return false;
            }

            this.order.symbol = this.symbolPanel.getControl("stock").text;
            if (this.order.symbol.equals("")) {
                this.showMessage("Invalid Stock Symbol!.");
                return false;
            }

            // Short "H" and Cover "C" reach here only when setControlsByType allowed them; a blank
            // side fails.
            if (!this.order.side.equals("B") && !this.order.side.equals("S") && !this.order.side.equals("C") && !this.order.side.equals("H")) {
                this.showMessage("Invalid Side!.");
                return false;
            }

            // Only the MM branch may turn autoStop back on, so non-MM orders start no stop-loss
            // command.
            this.order.autoStop = false;
            switch (AppSession.orderFilterSymbol) {
                case "1":
                    // Deposit type applies to credit-balance accounts only: from the depositasp
                    // choice when the secondary flag is Y, else from the dep toggle.
                    if (AppSession.isCreditBalanceAccount()) {
                        if (AppSession.secondaryAccountFlag.equals("Y")) {
                            if (this.equityPanel.getControl("depositasp").text.equals("Deposit")) {
                                this.order.depositType = "D";
                            } else if (this.equityPanel.getControl("depositasp").text.equals("Collateral")) {
                                this.order.depositType = "C";
                            } else {
                                this.order.depositType = "";
                            }
                        } else {
                            this.order.depositType = !this.equityPanel.getControl("dep").highlighted ? "" : "D";
                        }
                    }

                    this.order.volume = ValueFormatter.toLong(this.equityPanel.getControl("volume").text.replace(",", ""));
                    if (this.order.volume <= 0L) {
                        this.showMessage("Invalid volume.");
                        return false;
                    }

                    // A typed price wins; a blank one falls back to the price-condition word such
                    // as ATO or MP.
                    this.order.price = this.equityPanel.getControl("price").text.trim().replace(",", "");
                    if (this.order.price.equals("")) {
                        this.order.price = this.equityPanel.getControl("pricecond").text.trim().replace(",", "");
                    }

                    if (this.order.price.equals("")) {
                        this.showMessage("Invalid Price.");
                        return false;
                    }

                    if (this.equityPanel.getControl("ttf").highlighted) {
                        this.order.flag = 2;
                    } else {
                        this.order.flag = 0;
                    }

                    // The iceberg volume is required: onMessage copies each new volume into it, so
                    // by default it equals the volume and is sent as 0.
                    this.order.publicVolume = ValueFormatter.toLong(this.equityPanel.getControl("pubvol").text.replace(",", ""));
                    if (this.order.publicVolume <= 0L) {
                        this.showMessage("Invalid Iceberg volume");
                        return false;
                    }

                    if (this.order.publicVolume == this.order.volume) {
                        this.order.publicVolume = 0L;
                    }

                    // DAY maps to a blank or odd-lot code as below; IOC and FOK become "I" and
                    // "F"; any other text fails.
                    this.order.condition = this.equityPanel.getControl("condition").text;
                    switch (this.order.condition) {
                        case "DAY":
                            if (AppSession.isDerivativeAccount) {
                                // odd lot when below one board lot
                                if (this.order.volume < this.stockInfo.lotSize) {
                                    this.order.condition = "O";
                                } else {
                                    this.order.condition = "";
                                }
                            } else {
                                this.order.condition = "";
                            }
                            break;
                        case "IOC":
                            this.order.condition = "I";
                            break;
                        case "FOK":
                            this.order.condition = "F";
                            break;
                        default:
                            this.showMessage("Invalid Condition!");
                            return false;
                    }
                    break;
                // Mode "2" sends no iceberg, flag or deposit type; only volume, price and the
                // lot-based condition.
                case "2":
                    this.order.flag = 0;
                    this.order.publicVolume = 0L;
                    this.order.depositType = "";
                    this.order.volume = ValueFormatter.toLong(this.equityPanel.getControl("volume").text.replace(",", ""));
                    if (this.order.volume <= 0L) {
                        this.showMessage("Invalid volume.");
                        return false;
                    }

                    this.order.price = this.equityPanel.getControl("price").text.trim().replace(",", "");
                    if (this.order.price.equals("")) {
                        this.order.price = this.equityPanel.getControl("pricecond").text.trim().replace(",", "");
                    }

                    if (this.order.price.equals("")) {
                        this.showMessage("Invalid Price.");
                        return false;
                    }

                    // Example: with lot size 100, a volume of 50 on a derivative account is sent
                    // with condition "O", a volume of 100 with a blank one.
                    if (AppSession.isDerivativeAccount) {
                        if (this.order.volume < this.stockInfo.lotSize) {
                            this.order.condition = "O";
                        } else {
                            this.order.condition = "";
                        }
                    } else {
                        this.order.condition = "";
                    }
                    break;
                // Mode "3" reads the computed t3volume; a sell with no price falls back to the
                // sell-validate word.
                case "3":
                    this.order.flag = 0;
                    this.order.publicVolume = 0L;
                    this.order.depositType = "";
                    this.order.volume = ValueFormatter.toLong(this.t3Panel.getControl("t3volume").text.replace(",", ""));
                    if (this.order.volume <= 0L) {
                        this.showMessage("Invalid volume.");
                        return false;
                    }

                    this.order.price = this.t3Panel.getControl("t3price").text.trim().replace(",", "");
                    if (this.order.side.equals("S") && this.order.price.equals("")) {
                        this.order.price = this.t3Panel.getControl("t3sellvalidate").text.trim().replace(",", "");
                    }

                    if (this.order.price.equals("")) {
                        this.showMessage("Invalid Price.");
                        return false;
                    }

                    if (AppSession.isDerivativeAccount) {
                        if (this.order.volume < this.stockInfo.lotSize) {
                            this.order.condition = "O";
                        } else {
                            this.order.condition = "";
                        }
                    } else {
                        this.order.condition = "";
                    }
                    break;
                // MM orders are checked by verifyMMOrder, which fills its own fields.
                case "MM":
                    return this.verifyMMOrder();
                default:
                    break;
            }

            return true;
        } catch (Exception ex) {
            AppSession.logError("VerifyParam", ex);
            return false;
        }
    }

    /**
     * Shows a message that cannot be cancelled; its Ok re-enables Send through onWarningOk, which
     * is how a failed check hands Send back to the user.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.view.getContext());
        builder.setMessage(message).setCancelable(false).setNeutralButton("Ok", (dialog, which) -> this.onWarningOk(dialog, which)).create();
        builder.show();
    }

    /**
     * Checks MM inputs for either account kind and fills order. Stock orders must be at least one
     * lot; series orders need a positive volume and a position and get today's date, DAY and limit
     * type "L". Stock buys and shorts also need a positive stop price and, when autoStop is on,
     * must stay within the volume and value caps.
     */
    @SuppressLint({"SimpleDateFormat"})
    private boolean verifyMMOrder() {
        try {
            this.order.flag = 0;
            this.order.publicVolume = 0L;
            this.order.condition = "";
            this.order.depositType = "";
            this.order.volume = ValueFormatter.toLong(this.mmPanel.getControl("mmvolume").text.replace(",", ""));
            this.order.autoStop = this.mmPanel.getControl("mmautostop").highlighted;
            if (AppSession.isEntryAccount) {
                if (this.order.volume < this.stockInfo.lotSize) {
                    this.showMessage("Invalid volume.");
                    return false;
                }

                this.order.price = this.mmPanel.getControl("mmprice").text.trim().replace(",", "");
            } else {
                if (this.order.volume <= 0L) {
                    this.showMessage("Invalid volume.");
                    return false;
                }

                // The order date is today in yyyyMMdd form, taken from Calendar in the device's
                // default time zone.
                Calendar now = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                this.order.orderDate = sdf.format(now.getTime());
                this.order.condition = "DAY";
                if (this.order.position.equals("")) {
                    this.showMessage("Invalid Position!");
                    return false;
                }

                this.order.price = this.mmPanel.getControl("mmprice").text.trim().replace(",", "");
                this.order.orderType = "L";
            }

            if (this.order.price.equals("")) {
                this.showMessage("Invalid Price.");
                return false;
            } else {
                this.order.stopPrice = ValueFormatter.toDouble(this.mmPanel.getControl("mmstopprice").text.replace(",", ""));
                if (AppSession.isEntryAccount && (this.order.side.equals("B") || this.order.side.equals("H"))) {
                    if (this.order.stopPrice <= 0D) {
                        this.showMessage("Invalid stop price.");
                        return false;
                    }

                    // With autoStop on, volumes over 5,000,000 are rejected.
                    if (this.order.volume > 5000000L && this.order.autoStop) {
                        this.showMessage("ปริมาณซื้อ/ขาย เกินปริมาณที่กำหนด [สูงสุด 5,000,000 หุ้น]");
                        return false;
                    }

                    // With autoStop on, a stop value over 10,000,000 is rejected: a stop of 2.50
                    // on 5,000,000 shares is 12,500,000 and fails, on 3,000,000 shares it is
                    // 7,500,000 and passes.
                    if (this.order.stopPrice * (double) this.order.volume > 1E07 && this.order.autoStop) {
                        this.showMessage("มูลค่าซื้อ/ขาย เกินมูลค่าที่กำหนด [สูงสุด 10,000,000 บาท]");
                        return false;
                    }
                }

                return true;
            }
        } catch (Exception ex) {
            // Any exception is shown to the user with an MM prefix instead of only being logged.
            this.showMessage("MM-Error:" + ex.getMessage());
            return false;
        }
    }

    /**
     * Checks series-account inputs and fills order: permission and pin lock, series, side "L" or
     * "S", account, then either verifyMMOrder or the mode "1" volume, type and price, iceberg,
     * condition, position, date and stop fields. Returns true only when the confirmation dialog
     * may be shown.
     */
    @SuppressLint({"SimpleDateFormat"})
    private boolean verifyTfexOrder() {
        try {
            if (!AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
                this.showMessage(AppSession.currentAccount + " is not allowed to long / short.");
                return false;
            }

            if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
                this.showMessage("*** Pincode Locked. ***\nPlease logout and login again!");
                return false;
            }

            this.tfexPanel.getControl("sendtfex").enabled = false;
            this.invalidateRect(this.tfexPanel.getBounds("sendtfex"));
            this.order.symbol = this.symbolPanel.getControl("stock").text;
            if (this.order.symbol.equals("")) {
                this.showMessage("Invalid Series.");
                return false;
            }

            // A series counts as valid only with a non-zero underlyingId, in line with the check
            // in setNewSymbol.
            if (this.seriesInfo == null || this.seriesInfo.underlyingId == 0) {
                this.showMessage("Invalid Series.");
                return false;
            }

            if (!this.order.side.equals("L") && !this.order.side.equals("S")) {
                this.showMessage("Invalid Side.");
                return false;
            }

            if (AppSession.currentAccount.equals("")) {
                this.showMessage("Invalid Account!");
                return false;
            }

            this.order.autoStop = false;
            if (AppSession.orderFilterSymbol.equals("MM")) {
                return this.verifyMMOrder();
            }

            // Volume is reset first so a rejected value is not left in order.
            this.order.volume = 0L;
            if (!ValueFormatter.isNumeric(this.tfexSidePanel.getControl("volumetfex").text)) {
                this.showMessage("Invalid Volume.");
                return false;
            }

            try {
                this.order.volume = ValueFormatter.toInt(this.tfexSidePanel.getControl("volumetfex").text.replace(",", ""));
                if (this.order.volume <= 0L) {
                    this.showMessage("Invalid Volume.");
                    return false;
                }
            } catch (Exception volumeError) {
                this.showMessage("Invalid Volume.");
                return false;
            }

            // Unrecognised type text leaves price and orderType unchanged here but fails the type
            // check further down.
            switch (this.tfexSidePanel.getControl("type").text) {
                case "Limit":
                    if (!this.isValidTfexPrice(true, this.tfexSidePanel.getControl("pricetfex").text)) {
                        return false;
                    }

                    this.order.price = this.tfexSidePanel.getControl("pricetfex").text.trim().replace(",", "");
                    this.order.orderType = "L";
                    break;
                case "MP":
                    this.order.price = "-1";
                    this.order.orderType = "P";
                    break;
                case "MO":
                    this.order.price = "-1";
                    this.order.orderType = "M";
                    break;
                case "ML":
                    this.order.price = "-1";
                    this.order.orderType = "T";
                    break;
                default:
                    break;
            }

            this.order.publicVolume = 0L;
            String publicVolumeText = this.tfexSidePanel.getControl("pubvoltfex").text;
            if (!ValueFormatter.isNumeric(publicVolumeText)) {
                this.showMessage("Invalid Iceberg volume");
                return false;
            }

            try {
                this.order.publicVolume = ValueFormatter.toLong(publicVolumeText);
            } catch (Exception icebergError) {
                this.showMessage("Invalid Iceberg volume");
                return false;
            }

            // An iceberg equal to the whole volume is sent as 0.
            if (this.order.publicVolume == this.order.volume) {
                this.order.publicVolume = 0L;
            }

            // The condition is sent as the text DAY, FAK, FOK or blank; any other text fails.
            if (!this.tfexSidePanel.getControl("condition").text.trim().equals("DAY") && !this.tfexSidePanel.getControl("condition").text.trim().equals("FAK") && !this.tfexSidePanel.getControl("condition").text.trim().equals("FOK") && !this.tfexSidePanel.getControl("condition").text.trim().equals("")) {
                this.showMessage("Invalid Condition!");
                return false;
            }

            this.order.condition = this.tfexSidePanel.getControl("condition").text.trim();
            if (this.order.position.equals("")) {
                this.showMessage("Invalid Position!");
                return false;
            }

            if (!this.tfexSidePanel.getControl("type").text.equals("Limit") && !this.tfexSidePanel.getControl("type").text.equals("MP") && !this.tfexSidePanel.getControl("type").text.equals("MO") && !this.tfexSidePanel.getControl("type").text.equals("ML")) {
                this.showMessage("Invalid Type");
                return false;
            }

            Calendar now = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            this.order.orderDate = sdf.format(now.getTime());
            // Stop fields are read only when the stop order is enabled; otherwise order keeps its
            // existing stop values, which clearInputs blanks for series accounts.
            if (this.stopOrderEnabled) {
                this.order.stopSeries = this.stopOrderPanel.getControl("stopseries").text.trim();
                if (this.order.stopSeries.equals("")) {
                    this.showMessage("Stop Series empty!.");
                    return false;
                }

                OrderBook.Order sr = AppSession.derivStore.getByName(this.order.stopSeries);
                if (sr == null || sr.orderId <= 0) {
                    this.showMessage("Invalid Stop Series!.");
                    return false;
                }

                // A blank stop condition skips the price check and is sent blank; a set one needs
                // a price that passes isValidStopPrice for the stop series and is mapped to its
                // code.
                this.order.stopCondition = this.stopOrderPanel.getControl("stopcondtfex").text.trim();
                if (!this.order.stopCondition.equals("")) {
                    this.order.stopPriceValue = this.stopOrderPanel.getControl("stoppricetfex").text.trim().replace(",", "");
                    if (this.order.stopPriceValue.equals("") || !this.isValidStopPrice(false, this.order.stopPriceValue, sr)) {
                        this.showMessage("Invalid Stop Price!.");
                        return false;
                    }

                    switch (this.order.stopCondition) {
                        case "Bid >=":
                            this.order.stopCondition = "1";
                            break;
                        case "Bid <=":
                            this.order.stopCondition = "2";
                            break;
                        case "Ask >=":
                            this.order.stopCondition = "3";
                            break;
                        case "Ask <=":
                            this.order.stopCondition = "4";
                            break;
                        case "Last >=":
                            this.order.stopCondition = "5";
                            break;
                        case "Last <=":
                            this.order.stopCondition = "6";
                            break;
                        default:
                            break;
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            this.showMessage("Error:" + ex.getMessage());
            return false;
        }
    }

    /**
     * Fills the stock header. A zero last price is replaced by the prior close with zero change;
     * otherwise change and percent change are measured against the prior close, so 10.50 against
     * 10.00 gives +0.50 and +5%. The average is accumulated value over volume, 0 when the volume
     * is 0.
     */
    private void updateLastPrice(double lastPrice, long lastVolume, double lastValue, QuoteBook.Quote stock) {
        try {
            int color = AppSession.ColorPalette.yellowColor;
            double change = 0D;
            double percentChange = 0D;
            double lvol_value = 0D;
            // The prior close comes from stockInfo, not the stock argument; handleQuote passes
            // only a quote with the same quoteId.
            if (lastPrice == 0D) {
                lastPrice = this.stockInfo.priorClose;
            } else if (this.stockInfo.priorClose > 0D) {
                change = lastPrice - this.stockInfo.priorClose;
                percentChange = (lastPrice - this.stockInfo.priorClose) / this.stockInfo.priorClose * 100D;
                color = TradeHelper.getOptionPriceTrend(lastPrice, this.stockInfo);
            }

            this.quotePanel.getItem("last").setText(ValueFormatter.formatNumber(lastPrice));
            this.quotePanel.getItem("last").color = color;
            this.quotePanel.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(change, true, ""));
            this.quotePanel.getItem("chg").color = color;
            this.quotePanel.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(percentChange, true, "%"));
            this.quotePanel.getItem("pchg").color = color;
            if (lastVolume > 0L) {
                lvol_value = lastValue / (double) lastVolume;
            }

            this.quotePanel.getItem("avg").setText(ValueFormatter.formatNumber(lvol_value, 2, ""));
            this.quotePanel.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(lvol_value, 2, ""), stock);
            // While intelliMenuOpen is set, the price box is pre-filled once with this last price
            // and the flag is cleared.
            if (this.activity.intelliMenuOpen) {
                this.equityPanel.getControl("price").text = ValueFormatter.formatNumber(lastPrice);
                this.activity.intelliMenuOpen = false;
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateLastPrice", ex);
        }

    }

    /**
     * Series version of updateLastPrice, measured against the previous settlement price and
     * formatted with the series decimals. A zero last price takes the settlement price, so the
     * change shows 0.
     */
    private void updateLastPriceTfex(double lastPrice, long lastVolume, double lastValue) {
        try {
            if (this.seriesInfo == null) {
                return;
            }

            double change = 0D;
            double percentChange = 0D;
            double lvol_value = 0D;
            if (lastPrice == 0D) {
                lastPrice = this.seriesInfo.prevSettlePrice;
            }

            if (this.seriesInfo.prevSettlePrice != 0D) {
                change = lastPrice - this.seriesInfo.prevSettlePrice;
                percentChange = (lastPrice - this.seriesInfo.prevSettlePrice) / this.seriesInfo.prevSettlePrice * 100D;
            }

            int color = TradeHelper.getPriceTrend(lastPrice, this.seriesInfo);
            this.quotePanel.getItem("last").setText(ValueFormatter.formatNumber(lastPrice, this.seriesInfo.decimals));
            this.quotePanel.getItem("chg").setText(ValueFormatter.formatSignedWithSuffixDigits(change, true, "", this.seriesInfo.decimals));
            this.quotePanel.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffixDigits(percentChange, true, "%", this.seriesInfo.decimals));
            this.quotePanel.getItem("last").color = color;
            this.quotePanel.getItem("chg").color = color;
            this.quotePanel.getItem("pchg").color = color;
            if (lastVolume > 0L) {
                lvol_value = lastValue / (double) lastVolume;
            }

            this.quotePanel.getItem("avg").setText(ValueFormatter.formatNumber(lvol_value, 2, ""));
            this.quotePanel.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(lvol_value, 2, ""), this.seriesInfo);
            if (this.activity.intelliMenuOpen) {
                this.tfexSidePanel.getControl("pricetfex").text = ValueFormatter.formatNumber(lastPrice);
                this.activity.intelliMenuOpen = false;
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateLastPrice", ex);
        }

    }

    /**
     * Returns volume times price with 2 decimals for the confirmation text. Market words (ATO,
     * ATC, MP, MO, ML) are priced at the ceiling for "B" and "C" and the floor for "S" and "H":
     * 1,000 shares at ATO on a buy with ceiling 13.00 give 13,000.00. Returns blank for no stock,
     * a quoteId of 0 or less, or an error.
     */
    private String calcOrderValue(long volume, String price, String side, QuoteBook.Quote stock) {
        String resultText = "";
        if (stock != null) {
            try {
                if (stock.quoteId <= 0) {
                    return resultText;
                }

                double priceValue = 0D;
                if (!price.equals("ATO") && !price.equals("ATC") && !price.equals("MP") && !price.equals("MO") && !price.equals("ML")) {
                    priceValue = ValueFormatter.toDouble(price);
                } else if (!side.equals("B") && !side.equals("C")) {
                    if (side.equals("S") || side.equals("H")) {
                        priceValue = stock.floor;
                    }
                } else {
                    priceValue = stock.ceiling;
                }

                double value = (double) volume * priceValue;
                return ValueFormatter.formatNumber(value, 2, "");
            } catch (Exception ex) {
                AppSession.logError("CalcOrderValue", ex);
            }
        }

        return resultText;
    }

    /**
     * Resets the inputs of the current mode and account kind, plus autoStop and the stop-order
     * flag. MM clears only the MM panel, modes "1" and "2" reset the equity rows, "3" the budget
     * rows, and series accounts the side panel and stop fields.
     */
    private void clearInputs() {
        try {
            this.order.autoStop = false;
            this.stopOrderEnabled = false;
            if (AppSession.orderFilterSymbol.equals("MM")) {
                this.mmPanel.getControl("mmprice").text = "";
                this.mmPanel.getControl("mmstopprice").text = "";
                this.mmPanel.getControl("mmgiveup").text = "";
                this.mmPanel.getControl("mmsellpct").text = "";
                this.mmPanel.getControl("mmvolume").text = "";
                this.mmPanel.getControl("mmloss").text = "";
                this.mmPanel.getControl("mmautostop").highlighted = false;
                this.mmPanel.getControl("mm_open_pos").highlighted = false;
                this.mmPanel.getControl("mm_close_pos").highlighted = false;
            } else if (AppSession.isEntryAccount) {
                // Modes "1" and "2" share equityPanel, so both reset it the same way.
                if (!AppSession.orderFilterSymbol.equals("1") && !AppSession.orderFilterSymbol.equals("2")) {
                    if (AppSession.orderFilterSymbol.equals("3")) {
                        this.t3Panel.getControl("t3price").text = "";
                        this.t3Panel.getControl("t3volume").text = "";
                        this.t3Panel.getControl("t3budget").text = "";
                        this.t3Panel.getControl("t3sellvalidate").text = "";
                        this.t3Panel.getControl("t3sellpct").text = "";
                    }
                } else {
                    this.equityPanel.getControl("price").text = "";
                    this.equityPanel.getControl("pricecond").text = "";
                    this.equityPanel.getControl("condition").text = "DAY";
                    this.equityPanel.getControl("condition").enabled = true;
                    this.equityPanel.getControl("volume").text = "";
                    this.equityPanel.getControl("pubvol").text = "";
                    this.equityPanel.getControl("pubvol").enabled = true;
                    this.equityPanel.getControl("ttf").highlighted = false;
                    this.equityPanel.getControl("dep").highlighted = false;
                    this.equityPanel.getControl("depositasp").text = "";
                }
            } else {
                this.order.stopSeries = "";
                this.order.stopPriceValue = "";
                this.order.stopCondition = "";
                this.tfexSidePanel.getControl("pricetfex").text = "";
                this.tfexSidePanel.getControl("volumetfex").text = "";
                this.tfexSidePanel.getControl("pubvoltfex").text = "";
                this.tfexSidePanel.getControl("type").text = "Limit";
                this.tfexSidePanel.getControl("condition").text = "DAY";
                this.tfexSidePanel.getControl("pubvoltfex").enabled = true;
                this.setStopOrder(false);
                this.stopOrderPanel.getControl("stoppricetfex").text = "";
                this.stopOrderPanel.getControl("stopcondtfex").text = "Last >=";
            }

            this.invalidateView();
        } catch (Exception ex) {
            AppSession.logError("DoClear", ex);
        }

    }

    /**
     * postInvalidate lets repaint requests come from the credit thread started by
     * startCreditReload as well as from the UI thread.
     */
    private void invalidateRect(Rect bounds) {
        this.view.postInvalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    private void invalidateView() {
        this.view.postInvalidate();
    }

    /**
     * Function-access keys logged after a stock send, one per mode; an unrecognised mode gives
     * blank.
     */
    private String getBarTypeKey() {
        switch (AppSession.orderFilterSymbol) {
            case "1":
                return "BT_1";
            case "2":
                return "BT_2";
            case "3":
                return "BT_3";
            case "MM":
                return "BT_MM";
            default:
                return "";
        }
    }

    /**
     * Display name of the current mode, logged with an E_ or T_ prefix in the order access log.
     */
    private String getBarTypeName() {
        switch (AppSession.orderFilterSymbol) {
            case "1":
                return "Basic";
            case "2":
                return "Easy";
            case "3":
                return "Budget";
            case "MM":
                return "MM";
            default:
                return "";
        }
    }

    /**
     * Series-account counterpart of getBarTypeKey, logged by TfexSendWorker.
     */
    private String getTfexBarTypeKey() {
        switch (AppSession.orderFilterSymbol) {
            case "1":
                return "BT_TX_1";
            case "2":
                return "BT_TX_2";
            case "3":
                return "BT_TX_3";
            case "MM":
                return "BT_TX_MM";
            default:
                return "";
        }
    }

    /**
     * Returns the quantity available to sell. Stock accounts take the first STOCK_POSITION row
     * whose trustee_id and position_type match the current mode, toggles and side; series accounts
     * add up CurrentQty over every ITDSD_Get_Cust_Posi row. Missing data or an error gives 0.
     */
    private long getOnHandQty() {
        long volume = 0L;

        try {
            if (AppSession.isEntryAccount) {
                if (this.stockCreditData != null && this.stockCreditData.containsRecord("STOCK_POSITION")) {
                    // Defaults are trustee "0" and position type "D"; mode "1" with ttf on uses
                    // trustee "2".
                    String trustee = "0";
                    String comparePosition = "D";
                    if (AppSession.orderFilterSymbol.equals("1")) {
                        if (this.equityPanel.getControl("ttf").highlighted) {
                            trustee = "2";
                        }

                        // Secondary-flag accounts: a visible depositasp chooses "D", "C" or blank;
                        // when it is hidden, Short maps to "B", Cover to "S" and other sides to
                        // blank.
                        if (AppSession.secondaryAccountFlag.equals("Y")) {
                            if (this.equityPanel.getControl("depositasp").visible) {
                                if (!this.equityPanel.getControl("depositasp").text.equals("Deposit")) {
                                    if (this.equityPanel.getControl("depositasp").text.equals("Collateral")) {
                                        comparePosition = "C";
                                    } else {
                                        comparePosition = "";
                                    }
                                }
                            } else if (this.order.side.equals("H")) {
                                comparePosition = "B";
                            } else if (this.order.side.equals("C")) {
                                comparePosition = "S";
                            } else {
                                comparePosition = "";
                            }
                        } else if (!this.equityPanel.getControl("dep").visible || !this.equityPanel.getControl("dep").highlighted) {
                            if (this.order.side.equals("H")) {
                                comparePosition = "B";
                            } else if (this.order.side.equals("C")) {
                                comparePosition = "S";
                            } else {
                                comparePosition = "";
                            }
                        }
                    } else if (this.order.side.equals("H")) {
                        comparePosition = "B";
                    } else if (this.order.side.equals("C")) {
                        comparePosition = "S";
                    } else {
                        comparePosition = "";
                    }

                    // Only the first matching row counts; later duplicates are ignored.
                    for (ValueIndex rv : this.stockCreditData.getRecord("STOCK_POSITION").getRows()) {
                        if (rv.lookup("trustee_id").toString().trim().equals(trustee) && rv.lookup("position_type").toString().trim().equals(comparePosition)) {
                            volume = ValueFormatter.toLong(rv.lookup("onhand").toString());
                            break;
                        }
                    }
                }
            } else {
                AppSession.logDebug("_tdsCreditTFEX.Tables=" + this.tfexCreditData.getItems().keySet().toString());
                if (this.tfexCreditData != null && this.tfexCreditData.containsRecord("ITDSD_Get_Cust_Posi") && this.tfexCreditData.getRecord("ITDSD_Get_Cust_Posi").getRows().size() > 0) {
                    for (ValueIndex rv : this.tfexCreditData.getRecord("ITDSD_Get_Cust_Posi").getRows()) {
                        volume += ValueFormatter.toLong(rv.lookup("CurrentQty").toString());
                    }

                    AppSession.logDebug("onHand=" + volume);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("GetOnHand", ex);
        }

        return volume;
    }

    /**
     * Starts EquityWorker only while equity is still -1, so repeated MM selections make one
     * request per account.
     */
    private void requestEquity() {
        try {
            if (this.equity == -1D) {
                this.equityTask = new BackgroundTask();
                this.equityTask.execute(this.equityListener, "");
            }
        } catch (Exception ex) {
            AppSession.logError("GetEquity", ex);
        }

    }

    /**
     * Accepts "MP" as is; otherwise the text without commas must be numeric, have at most 4 digits
     * after the '.' (character 46), and lie within the series floor and ceiling when both are
     * positive. "12.34567" fails on decimals. An unexpected exception is logged and counts as
     * valid.
     */
    private boolean isValidTfexPrice(boolean showMessage, String price) {
        try {
            if (price.equals("MP")) {
                return true;
            }

            String priceText = price.replace(",", "");
            if (!ValueFormatter.isNumeric(priceText)) {
                if (showMessage) {
                    this.showMessage("Invalid Price");
                }

                return false;
            }

            int pos = priceText.indexOf(46);
            if (pos > -1 && priceText.substring(pos + 1).length() > 4) {
                if (showMessage) {
                    this.showMessage("Invalid price decimal!");
                }

                return false;
            }

            double value = ValueFormatter.toDouble(priceText);
            if (this.seriesInfo.floor > 0D && this.seriesInfo.ceiling > 0D && (value < this.seriesInfo.floor || value > this.seriesInfo.ceiling)) {
                this.showMessage("Check Floor price or Ceiling price!!");
                return false;
            }
        } catch (Exception ex) {
            AppSession.logError("IsValidPrice_TFEX", ex);
        }

        return true;
    }

    /**
     * Same rules as isValidTfexPrice but against the given stop series' floor and ceiling.
     */
    private boolean isValidStopPrice(boolean showMessage, String price, OrderBook.Order series) {
        try {
            if (price.equals("MP")) {
                return true;
            }

            String priceText = price.replace(",", "");
            if (!ValueFormatter.isNumeric(priceText)) {
                if (showMessage) {
                    this.showMessage("Invalid Price");
                }

                return false;
            }

            int pos = priceText.indexOf(46);
            if (pos > -1 && priceText.substring(pos + 1).length() > 4) {
                if (showMessage) {
                    this.showMessage("Invalid price decimal!");
                }

                return false;
            }

            double value = ValueFormatter.toDouble(priceText);
            if (series.floor > 0D && series.ceiling > 0D && (value < series.floor || value > series.ceiling)) {
                this.showMessage("Check Floor price or Ceiling price!!");
                return false;
            }
        } catch (Exception ex) {
            AppSession.logError("IsValidPrice_TFEX", ex);
        }

        return true;
    }

    /**
     * Runs reloadCredit on a new thread, starting none while reloadCredit's flag shows a load
     * running.
     */
    private void startCreditReload() {
        if (!this.reloadingCredit) {
            (new Thread(() -> reloadCredit())).start();
        }

    }

    /**
     * Names longer than 8 characters get text size panelY + 5, shorter ones panelY + 8.
     */
    private void resizeSymbolBox(String symbol) {
        try {
            if (symbol.length() > 8) {
                this.symbolPanel.getControl("stock").textSize = this.panelY + 5.0F;
            } else {
                this.symbolPanel.getControl("stock").textSize = this.panelY + 8.0F;
            }
        } catch (Exception ex) {
            AppSession.logError("ResizeSymbol", ex);
        }

    }

    /**
     * Applies a stock-account mode and side: stores the mode in AppSession.orderFilterSymbol,
     * validates the side, enables one input panel and sets its visible fields, shows Short and
     * Cover only where allowed, colors the side buttons and bar, then refreshes the credit row.
     * Does nothing for series accounts.
     */
    private void setControlsByType(String orderMode, String orderSide) {
        try {
            String side = orderSide;
            if (AppSession.isEntryAccount) {
                this.mmPanel.enabled = false;
                this.equityPanel.enabled = false;
                this.t3Panel.enabled = false;
                AppSession.orderFilterSymbol = orderMode;
                // Side "L" becomes "B". Short and Cover survive only for accounts with the primary
                // flag Y that are credit-balance accounts and only in modes "1" and "MM";
                // otherwise the side becomes blank, so mode "2" with "H" gives "".
                if (!orderSide.equals("C") && !orderSide.equals("H")) {
                    if (orderSide.equals("L")) {
                        side = "B";
                    }
                } else {
                    if (!AppSession.primaryAccountFlag.equals("Y") || !AppSession.isCreditBalanceAccount()) {
                        side = "";
                    }

                    if (!orderMode.equals("1") && !orderMode.equals("MM")) {
                        side = "";
                    }
                }

                this.order.side = side;
                switch (AppSession.orderFilterSymbol) {
                    case "1":
                        this.equityPanel.enabled = true;
                        this.equityPanel.getControl("@pubvol").visible = true;
                        this.equityPanel.getControl("@condition").visible = true;
                        this.equityPanel.getControl("@deposit").visible = false;
                        this.equityPanel.getControl("pubvol").visible = true;
                        this.equityPanel.getControl("condition").visible = true;
                        this.equityPanel.getControl("ttf").visible = true;
                        this.equityPanel.getControl("dep").visible = false;
                        this.equityPanel.getControl("depositasp").visible = false;
                        // Selling on a primary credit-balance account shows a deposit choice:
                        // depositasp when the secondary flag is Y, the dep toggle otherwise; every
                        // other case hides both.
                        if (this.order.side.equals("S")) {
                            if (AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {
                                if (AppSession.secondaryAccountFlag.equals("Y")) {
                                    this.equityPanel.getControl("@deposit").visible = true;
                                    this.equityPanel.getControl("depositasp").visible = true;
                                    this.equityPanel.getControl("depositasp").text = "";
                                } else {
                                    this.equityPanel.getControl("dep").visible = true;
                                    this.equityPanel.getControl("dep").highlighted = false;
                                }
                            } else if (AppSession.secondaryAccountFlag.equals("Y")) {
                                this.equityPanel.getControl("@deposit").visible = false;
                                this.equityPanel.getControl("depositasp").visible = false;
                            } else {
                                this.equityPanel.getControl("dep").visible = false;
                            }
                        } else {
                            this.equityPanel.getControl("dep").visible = false;
                            this.equityPanel.getControl("@deposit").visible = false;
                            this.equityPanel.getControl("depositasp").visible = false;
                        }
                        break;
                    case "2":
                        this.equityPanel.enabled = true;
                        this.equityPanel.getControl("@pubvol").visible = false;
                        this.equityPanel.getControl("@condition").visible = false;
                        this.equityPanel.getControl("pubvol").visible = false;
                        this.equityPanel.getControl("condition").visible = false;
                        this.equityPanel.getControl("dep").visible = false;
                        this.equityPanel.getControl("@deposit").visible = false;
                        this.equityPanel.getControl("depositasp").visible = false;
                        this.equityPanel.getControl("ttf").visible = false;
                        break;
                    // The budget is shown for buys and the sell percent and validate fields for
                    // sells; the volume is recomputed at once.
                    case "3":
                        this.t3Panel.enabled = true;
                        this.t3Panel.getControl("@t3budget").visible = !this.order.side.equals("S");
                        this.t3Panel.getControl("t3budget").visible = !this.order.side.equals("S");
                        this.t3Panel.getControl("@t3sellpct").visible = this.order.side.equals("S");
                        this.t3Panel.getControl("t3sellpct").visible = this.order.side.equals("S");
                        this.t3Panel.getControl("@t3sellvalidate").visible = this.order.side.equals("S");
                        this.t3Panel.getControl("t3sellvalidate").visible = this.order.side.equals("S");
                        this.calculateT3Volume();
                        break;
                    // Layout first, then visibility: buys and shorts see stop price, give-up and
                    // loss; sells and covers see the percent field relabelled Sell% or Cover%. All
                    // MM results are blanked and equity is requested for the risk sizing.
                    case "MM":
                        this.layoutMMRows();
                        this.mmPanel.enabled = true;
                        this.mmPanel.getControl("@mmsellpct").visible = false;
                        this.mmPanel.getControl("mmsellpct").visible = false;
                        this.mmPanel.getControl("@mmloss").visible = false;
                        this.mmPanel.getControl("mmloss").visible = false;
                        this.mmPanel.getControl("@mmstopprice").visible = false;
                        this.mmPanel.getControl("mmstopprice").visible = false;
                        this.mmPanel.getControl("@mmgiveup").visible = false;
                        this.mmPanel.getControl("mmgiveup").visible = false;
                        this.mmPanel.getControl("mmautostop").highlighted = false;
                        if (!this.order.side.equals("S") && !this.order.side.equals("C")) {
                            this.mmPanel.getControl("@mmloss").visible = true;
                            this.mmPanel.getControl("mmloss").visible = true;
                            this.mmPanel.getControl("@mmstopprice").visible = true;
                            this.mmPanel.getControl("mmstopprice").visible = true;
                            this.mmPanel.getControl("@mmgiveup").visible = true;
                            this.mmPanel.getControl("mmgiveup").visible = true;
                        } else {
                            this.mmPanel.getControl("@mmsellpct").visible = true;
                            this.mmPanel.getControl("mmsellpct").visible = true;
                            if (this.order.side.equals("S")) {
                                this.mmPanel.getControl("@mmsellpct").text = "Sell% (0-100%)";
                            } else if (this.order.side.equals("C")) {
                                this.mmPanel.getControl("@mmsellpct").text = "Cover% (0-100%)";
                            }
                        }

                        // The Stop Loss toggle depends on a session flag and on the side being "B"
                        // or "H"; when the flag is missing it is also turned off.
                        if (!AppSession.hasFlag(16)) {
                            this.mmPanel.getControl("mmautostop").highlighted = false;
                            this.mmPanel.getControl("mmautostop").visible = false;
                        } else {
                            this.mmPanel.getControl("mmautostop").visible = this.order.side.equals("B") || this.order.side.equals("H");
                        }

                        this.mmPanel.getControl("mmvolume").text = "";
                        this.mmPanel.getControl("mmloss").text = "";
                        this.mmPanel.getControl("mmstopprice").text = "";
                        this.mmPanel.getControl("mmsellpct").text = "";
                        this.mmPanel.getControl("mmgiveup").text = "";
                        this.requestEquity();
                        break;
                    default:
                        break;
                }

                this.stockPanel.getControl("btnShort").visible = false;
                this.stockPanel.getControl("btnCover").visible = false;
                // Short and Cover buttons appear only in modes "1" and "MM" on primary
                // credit-balance accounts, the same rule as the side check above.
                if ((AppSession.orderFilterSymbol.equals("1") || AppSession.orderFilterSymbol.equals("MM")) && AppSession.primaryAccountFlag.equals("Y") && AppSession.isCreditBalanceAccount()) {
                    this.stockPanel.getControl("btnShort").visible = true;
                    this.stockPanel.getControl("btnCover").visible = true;
                }

                int inactive = Color.rgb(32, 32, 32);
                int sideColor;
                switch (this.order.side) {
                    case "B":
                        sideColor = AppSession.ColorPalette.greenColor;
                        break;
                    case "S":
                        sideColor = AppSession.ColorPalette.redColor;
                        break;
                    case "H":
                        sideColor = AppSession.ColorPalette.purpleColor;
                        break;
                    case "C":
                        sideColor = AppSession.ColorPalette.orangeColor;
                        break;
                    default:
                        sideColor = -3355444;
                        break;
                }

                int inactiveFill2 = Color.rgb(96, 96, 96);
                this.stockPanel.getControl("btnType1").textColor = orderMode.equals("1") ? -3355444 : inactiveFill2;
                this.stockPanel.getControl("btnType2").textColor = orderMode.equals("2") ? -3355444 : inactiveFill2;
                this.stockPanel.getControl("btnType3").textColor = orderMode.equals("3") ? -3355444 : inactiveFill2;
                this.stockPanel.getControl("btnTypeMM").textColor = orderMode.equals("MM") ? -3355444 : inactiveFill2;
                // With a side chosen, the bar takes the side color; the chosen button gets
                // side-colored text on a dark fill and the others the reverse. Without a side
                // everything is neutral.
                if (!this.order.side.equals("")) {
                    this.barPanel.getControl("bar").fillColor = sideColor;
                    this.stockPanel.getControl("btnBuy").textColor = this.order.side.equals("B") ? sideColor : inactive;
                    this.stockPanel.getControl("btnSell").textColor = this.order.side.equals("S") ? sideColor : inactive;
                    this.stockPanel.getControl("btnShort").textColor = this.order.side.equals("H") ? sideColor : inactive;
                    this.stockPanel.getControl("btnCover").textColor = this.order.side.equals("C") ? sideColor : inactive;
                    this.stockPanel.getControl("btnBuy").fillColor = !this.order.side.equals("B") ? sideColor : inactive;
                    this.stockPanel.getControl("btnSell").fillColor = !this.order.side.equals("S") ? sideColor : inactive;
                    this.stockPanel.getControl("btnShort").fillColor = !this.order.side.equals("H") ? sideColor : inactive;
                    this.stockPanel.getControl("btnCover").fillColor = !this.order.side.equals("C") ? sideColor : inactive;
                    this.stockPanel.getControl("btnBuy").strokeColor = Color.rgb(32, 32, 32);
                    this.stockPanel.getControl("btnSell").strokeColor = Color.rgb(32, 32, 32);
                    this.stockPanel.getControl("btnShort").strokeColor = Color.rgb(32, 32, 32);
                    this.stockPanel.getControl("btnCover").strokeColor = Color.rgb(32, 32, 32);
                } else {
                    int inactiveFill = Color.rgb(45, 45, 45);
                    this.barPanel.getControl("bar").fillColor = inactiveFill;
                    this.stockPanel.getControl("btnBuy").textColor = -3355444;
                    this.stockPanel.getControl("btnSell").textColor = -3355444;
                    this.stockPanel.getControl("btnShort").textColor = -3355444;
                    this.stockPanel.getControl("btnCover").textColor = -3355444;
                    this.stockPanel.getControl("btnBuy").fillColor = inactiveFill;
                    this.stockPanel.getControl("btnSell").fillColor = inactiveFill;
                    this.stockPanel.getControl("btnShort").fillColor = inactiveFill;
                    this.stockPanel.getControl("btnCover").fillColor = inactiveFill;
                    this.stockPanel.getControl("btnBuy").strokeColor = -3355444;
                    this.stockPanel.getControl("btnSell").strokeColor = -3355444;
                    this.stockPanel.getControl("btnShort").strokeColor = -3355444;
                    this.stockPanel.getControl("btnCover").strokeColor = -3355444;
                }

                this.showEquityCredit();
            }

        } catch (Exception ex) {
            AppSession.logError("SetControlByType", ex);
        }
    }

    /**
     * Applies a series-account mode and side. Any mode other than "1" or "MM" is stored as "1",
     * but the original mode argument still decides the button colors and whether MM fields appear.
     * "B" becomes "L"; "C" and "H" become blank. The stop order is switched off at the end of
     * every call.
     */
    private void setControlsByTypeTfex(String orderMode, String orderSide) {
        String side = orderSide;
        try {
            if (!orderMode.equals("1") && !orderMode.equals("MM")) {
                AppSession.orderFilterSymbol = "1";
            } else {
                AppSession.orderFilterSymbol = orderMode;
            }

            int inactiveFill = Color.rgb(32, 32, 32);
            if (orderSide.equals("B")) {
                side = "L";
            } else if (orderSide.equals("C") || orderSide.equals("H")) {
                side = "";
            }

            this.order.side = side;
            int sideColor;
            if (side.equals("L")) {
                sideColor = AppSession.appResources.getColor(com.belronia.i2trade.DroidExtra.R.color.buyColor);
            } else if (this.order.side.equals("S")) {
                sideColor = AppSession.appResources.getColor(com.belronia.i2trade.DroidExtra.R.color.sellColor);
            } else {
                sideColor = -3355444;
            }

            if (!this.order.side.equals("")) {
                this.barPanel.getControl("bar").fillColor = sideColor;
                this.tfexPanel.getControl("buytfex").textColor = this.order.side.equals("L") ? sideColor : inactiveFill;
                this.tfexPanel.getControl("selltfex").textColor = this.order.side.equals("S") ? sideColor : inactiveFill;
                this.tfexPanel.getControl("buytfex").fillColor = !this.order.side.equals("L") ? sideColor : inactiveFill;
                this.tfexPanel.getControl("selltfex").fillColor = this.order.side.equals("S") ? inactiveFill : sideColor;
                this.tfexPanel.getControl("buytfex").strokeColor = Color.rgb(32, 32, 32);
                this.tfexPanel.getControl("selltfex").strokeColor = Color.rgb(32, 32, 32);
            } else {
                int inactiveFill2 = Color.rgb(45, 45, 45);
                this.barPanel.getControl("bar").fillColor = inactiveFill2;
                this.tfexPanel.getControl("buytfex").textColor = -3355444;
                this.tfexPanel.getControl("selltfex").textColor = -3355444;
                this.tfexPanel.getControl("buytfex").fillColor = inactiveFill2;
                this.tfexPanel.getControl("selltfex").fillColor = inactiveFill2;
                this.tfexPanel.getControl("buytfex").strokeColor = -3355444;
                this.tfexPanel.getControl("selltfex").strokeColor = -3355444;
            }

            this.mmPanel.enabled = false;
            this.tfexSidePanel.enabled = false;
            int inactiveFill3 = Color.rgb(96, 96, 96);
            this.tfexPanel.getControl("btnType1TFEX").textColor = orderMode.equals("1") ? -3355444 : inactiveFill3;
            this.tfexPanel.getControl("btnTypeMMTFEX").textColor = orderMode.equals("MM") ? -3355444 : inactiveFill3;
            // MM fields follow the position: Close shows the percent field relabelled Close%,
            // anything else shows stop price, give-up, loss and possibly Stop Loss.
            if (orderMode.equals("MM")) {
                this.layoutMMRows();
                this.mmPanel.enabled = true;
                this.mmPanel.getControl("@mmsellpct").visible = this.order.position.equals("C");
                this.mmPanel.getControl("mmsellpct").visible = this.order.position.equals("C");
                this.mmPanel.getControl("@mmloss").visible = !this.order.position.equals("C");
                this.mmPanel.getControl("mmloss").visible = !this.order.position.equals("C");
                this.mmPanel.getControl("@mmstopprice").visible = !this.order.position.equals("C");
                this.mmPanel.getControl("mmstopprice").visible = !this.order.position.equals("C");
                this.mmPanel.getControl("@mmgiveup").visible = !this.order.position.equals("C");
                this.mmPanel.getControl("mmgiveup").visible = !this.order.position.equals("C");
                this.mmPanel.getControl("mmautostop").highlighted = false;
                // Stop Loss is offered only when both session conditions hold and the position is
                // not Close.
                if (AppSession.isOrderSorting && AppSession.hasFlag(16)) {
                    this.mmPanel.getControl("mmautostop").visible = !this.order.position.equals("C");
                } else {
                    this.mmPanel.getControl("mmautostop").visible = false;
                }

                this.mmPanel.getControl("mmvolume").text = "";
                this.mmPanel.getControl("mmloss").text = "";
                this.mmPanel.getControl("mmstopprice").text = "";
                this.mmPanel.getControl("mmsellpct").text = "";
                this.mmPanel.getControl("mmgiveup").text = "";
                if (this.order.position.equals("C")) {
                    this.mmPanel.getControl("@mmsellpct").text = "Close% (0-100%)";
                }

                this.tfexPanel.getControl("btnTypeMMTFEX").textColor = -3355444;
            } else {
                this.tfexSidePanel.enabled = true;
                this.tfexPanel.getControl("btnType1TFEX").textColor = -3355444;
            }

            this.setStopOrder(false);
        } catch (Exception ex) {
            AppSession.logError("SetControlByTypeTfex", ex);
        }
    }

    /**
     * Toggles the mode bar of the active account kind and moves every row below it: the credit row
     * goes to expandedRowY or rowY and the input rows follow with the same steps initView used.
     * Example: with unitHeight 40 and barHeight 56, expanding moves the stock credit row from 160
     * to 216 px and the volume labels to 272.
     */
    private void expandBar() {
        try {
            AppSession.logDebug("SetExpandBartrade");
            float topY = this.rowY;
            if (AppSession.isEntryAccount) {
                this.barExpanded = !this.barExpanded;
                if (this.barExpanded) {
                    topY = this.expandedRowY;
                }

                if (this.barExpanded) {
                    this.stockPanel.getControl("btnExpand").setImage(this.collapseIcon);
                } else {
                    this.stockPanel.getControl("btnExpand").setImage(this.expandIcon);
                }

                this.barPanel.getControl("barType").visible = this.barExpanded;
                this.stockPanel.getControl("btnType1").visible = this.barExpanded;
                this.stockPanel.getControl("btnType2").visible = this.barExpanded;
                this.stockPanel.getControl("btnType3").visible = this.barExpanded;
                this.stockPanel.getControl("btnTypeMM").visible = this.barExpanded;
                this.stockPanel.setTop("@buylimit", topY, this.unitHeight);
                this.stockPanel.setTop("buylimit", topY, this.unitHeight);
                this.stockPanel.setTop("@onhand", topY, this.unitHeight);
                this.stockPanel.setTop("onhand", topY, this.unitHeight);
                // Equity rows start one bar under the credit row and step 1.3, 1.3, 1.3 and 1.7
                // unitHeight, as in initView.
                topY += this.barHeight;
                float typeY = this.unitHeight * 1.2F;
                this.equityPanel.setTop("@volume", topY, typeY);
                this.equityPanel.setTop("@price", topY, typeY);
                this.equityPanel.setTop("@pricecond", topY, typeY);
                topY += this.unitHeight * 1.3F;
                this.equityPanel.setTop("volume", topY, typeY);
                this.equityPanel.setTop("price", topY, typeY);
                this.equityPanel.setTop("pricecond", topY, typeY);
                topY += this.unitHeight * 1.3F;
                this.equityPanel.setTop("@pubvol", topY, typeY);
                this.equityPanel.setTop("@condition", topY, typeY);
                this.equityPanel.setTop("@deposit", topY, typeY);
                topY += this.unitHeight * 1.3F;
                this.equityPanel.setTop("pubvol", topY, typeY);
                this.equityPanel.setTop("condition", topY, typeY);
                this.equityPanel.setTop("dep", topY, typeY);
                this.equityPanel.setTop("depositasp", topY, typeY);
                topY += this.unitHeight * 1.7F;
                this.equityPanel.setTop("ttf", topY, typeY);
                if (AppSession.brokerId == 12) {
                    this.equityPanel.getControl("pubvol").clickable = false;
                    this.equityPanel.getControl("pubvol").fillColor = -3355444;
                }

                // Budget rows restart from the credit row for the current state, since topY has
                // moved past the equity rows.
                topY = (this.barExpanded ? this.expandedRowY : this.rowY) + this.barHeight;
                this.t3Panel.setTop("@t3price", topY, typeY);
                this.t3Panel.setTop("@t3budget", topY, typeY);
                this.t3Panel.setTop("@t3sellvalidate", topY, typeY);
                this.t3Panel.setTop("@t3sellpct", topY, typeY);
                topY += this.unitHeight * 1.3F;
                this.t3Panel.setTop("t3price", topY, typeY);
                this.t3Panel.setTop("t3budget", topY, typeY);
                this.t3Panel.setTop("t3sellvalidate", topY, typeY);
                this.t3Panel.setTop("t3sellpct", topY, typeY);
                topY += this.unitHeight * 1.3F;
                this.t3Panel.setTop("@t3volume", topY, typeY);
                topY += this.unitHeight * 1.3F;
                this.t3Panel.setTop("t3volume", topY, typeY);
            } else {
                AppSession.logDebug("IsTFEXAccount");
                this.tfexBarExpanded = !this.tfexBarExpanded;
                if (this.tfexBarExpanded) {
                    topY = this.expandedRowY;
                }

                if (this.tfexBarExpanded) {
                    this.tfexPanel.getControl("btnExpandTFEX").setImage(this.collapseIcon);
                } else {
                    this.tfexPanel.getControl("btnExpandTFEX").setImage(this.expandIcon);
                }

                this.barPanel.getControl("barType").visible = this.tfexBarExpanded;
                this.tfexPanel.getControl("btnType1TFEX").visible = this.tfexBarExpanded;
                this.tfexPanel.getControl("btnTypeMMTFEX").visible = this.tfexBarExpanded;
                this.tfexPanel.setTop("@lineavailable", topY, this.unitHeight);
                this.tfexPanel.setTop("lineavailable", topY, this.unitHeight);
                this.tfexPanel.setTop("@ee", topY, this.unitHeight);
                this.tfexPanel.setTop("ee", topY, this.unitHeight);
                float itemHeight = 1.2F * this.unitHeight;
                // Series rows start half a unit below one bar under the credit row.
                topY += this.barHeight + this.unitHeight * 0.5F;
                this.tfexSidePanel.setTop("opentfex", topY, itemHeight);
                this.tfexSidePanel.setTop("closetfex", topY, itemHeight);
                topY += this.unitHeight * 1.3F;
                this.tfexSidePanel.setTop("@volumetfex", topY, itemHeight);
                this.tfexSidePanel.setTop("volumetfex", topY, itemHeight);
                this.tfexSidePanel.setTop("@pricetfex", topY, itemHeight);
                this.tfexSidePanel.setTop("pricetfex", topY, itemHeight);
                this.tfexSidePanel.setTop("type", topY, itemHeight);
                topY += this.unitHeight * 1.5F;
                this.tfexSidePanel.setTop("@pubvoltfex", topY, itemHeight);
                this.tfexSidePanel.setTop("pubvoltfex", topY, itemHeight);
                this.tfexSidePanel.setTop("condition", topY, itemHeight);
                topY += this.unitHeight * 1.5F;
                this.tfexSidePanel.setTop("stopOrdertfex", topY, itemHeight);
                this.stopOrderPanel.setTop("@stopseries", topY, itemHeight);
                this.stopOrderPanel.setTop("stopseries", topY, itemHeight);
                topY += this.unitHeight * 1.5F;
                this.stopOrderPanel.setTop("@stopcondtfex", topY, itemHeight);
                this.stopOrderPanel.setTop("stopcondtfex", topY, itemHeight);
                this.stopOrderPanel.setTop("@stoppricetfex", topY, itemHeight);
                this.stopOrderPanel.setTop("stoppricetfex", topY, itemHeight);
                AppSession.logDebug("isExpaned ... Done");
            }

            // MM rows are placed for the new state too, since mmPanel is positioned from the same
            // flags.
            this.layoutMMRows();
            this.invalidateView();
        } catch (Exception ex) {
            AppSession.logError("SetExpandBartrade", ex);
        }

    }

    /**
     * Marks a symbol load; while loading, the symbol box shows "loading..." and setNewSymbol and
     * handleOrder hold off.
     */
    private void setLoadingStock(boolean isLoading) {
        this.loadingSymbol = isLoading;
        if (isLoading) {
            this.symbolPanel.getControl("stock").text = "loading...";
        }

        this.invalidateRect(this.symbolPanel.getControl("stock").bounds);
    }

    /**
     * Positions MM rows under the credit row of the active kind, 1.3 unitHeight apart. Stock
     * accounts start one bar down; series accounts put Open and Close half a unit below that bar
     * and the labels one row further. Open and Close are shown only for series accounts.
     */
    private void layoutMMRows() {
        try {
            AppSession.logDebug("SetMMPosition");
            float rowHeight = this.unitHeight * 1.3F;
            float rowY = this.rowY;
            float rowOffset;
            if (AppSession.isEntryAccount) {
                if (this.barExpanded) {
                    rowY = this.expandedRowY;
                }

                rowOffset = this.barHeight;
            } else {
                if (this.tfexBarExpanded) {
                    rowY = this.expandedRowY;
                }

                rowY += this.barHeight + this.unitHeight * 0.5F;
                this.mmPanel.setTop("mm_open_pos", rowY, rowHeight);
                this.mmPanel.setTop("mm_close_pos", rowY, rowHeight);
                rowOffset = this.unitHeight * 1.3F;
            }

            rowY += rowOffset;
            this.mmPanel.getControl("mm_open_pos").visible = !AppSession.isEntryAccount;
            this.mmPanel.getControl("mm_close_pos").visible = !AppSession.isEntryAccount;
            this.mmPanel.setTop("@mmprice", rowY, rowHeight);
            this.mmPanel.setTop("@mmstopprice", rowY, rowHeight);
            this.mmPanel.setTop("@mmsellpct", rowY, rowHeight);
            this.mmPanel.setTop("@mmgiveup", rowY, rowHeight);
            rowY += this.unitHeight * 1.3F;
            this.mmPanel.setTop("mmprice", rowY, rowHeight);
            this.mmPanel.setTop("mmstopprice", rowY, rowHeight);
            this.mmPanel.setTop("mmsellpct", rowY, rowHeight);
            this.mmPanel.setTop("mmgiveup", rowY, rowHeight);
            rowY += this.unitHeight * 1.3F;
            this.mmPanel.setTop("@mmvolume", rowY, rowHeight);
            this.mmPanel.setTop("@mmloss", rowY, rowHeight);
            rowY += this.unitHeight * 1.3F;
            this.mmPanel.setTop("mmvolume", rowY, rowHeight);
            this.mmPanel.setTop("mmloss", rowY, rowHeight);
            this.mmPanel.setTop("mmautostop", rowY, rowHeight);
        } catch (Exception ex) {
            AppSession.logError("SetMMPosition", ex);
        }

    }

    /**
     * Shows a message through WarningBoxWorker, whose Ok re-enables the Send button.
     */
    public void showWarningBoxAsync(String message) {
        try {
            (new BackgroundTask()).execute(this.warningListener, message);
        } catch (Exception ex) {
            AppSession.logError("ShowWarningBoxAsync", ex);
        }

    }

    /**
     * Prepares the screen on entry. The mode comes from the LastOrdBoxType preference saved by
     * clear. After a user change, the pending account, side and symbol are applied; otherwise mode
     * "1" with Buy or Long is forced, replacing the saved mode. switchAccount then builds the
     * panels and loads data before the intelliMenuAction side is applied.
     */
    @Override
    public void reset() {
        try {
            this.ready = false;
            AppSession.logDebug("SendOrderViewEx.OnInit");
            // Mode "1" when nothing has been saved.
            AppSession.orderFilterSymbol = AppSession.prefs.getString("LastOrdBoxType", "1");
            if (AppSession.isUserChanged) {
                if (!AppSession.pendingOrderSide.equals("")) {
                    AppSession.logDebug("updateCurrentAccount = " + AppSession.pendingOrderSide);
                    this.view.updateCurrentAccount(AppSession.pendingOrderSide);
                }

                // Only "B" and "S" are accepted; anything else, blank included, becomes "B".
                this.order.side = AppSession.pendingOrderType.toUpperCase();
                if (this.order.side.equals("") || !this.order.side.equals("B") && !this.order.side.equals("S")) {
                    this.order.side = "B";
                }

                // pendingOrderQty is used as the symbol to open when it is not blank.
                if (!TextUtils.isEmpty(AppSession.pendingOrderQty.trim())) {
                    AppSession.orderFilterMarket = AppSession.pendingOrderQty;
                }

                AppSession.isUserChanged = false;
            } else if (AppSession.isEntryAccount) {
                this.setControlsByType("1", "B");
                this.invalidateView();
            } else {
                this.setControlsByTypeTfex("1", "L");
                this.showEquityCredit();
                this.invalidateRect(this.invalidRect);
            }

            this.switchAccount();
            // Runs after switchAccount so the side-button tap it simulates finds its panel set up.
            this.openFromIme(this.activity.intelliMenuOpen, this.activity.intelliMenuAction);
            AppSession.saveFunctionAccess("Buy_Sell");
            this.ready = true;
        } catch (Exception ex) {
            AppSession.logError("SendOrderView.OnInit", ex);
        }

    }

    /**
     * Panels are painted in this order, so later ones cover earlier ones and the splash overlay is
     * drawn on top.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        try {
            this.quotePanel.draw(canvas, paint);
            this.symbolPanel.draw(canvas, paint);
            this.topPriceTable.draw(canvas, paint);
            this.barPanel.draw(canvas, paint);
            this.stockPanel.draw(canvas, paint);
            this.equityPanel.draw(canvas, paint);
            this.t3Panel.draw(canvas, paint);
            this.mmPanel.draw(canvas, paint);
            this.tfexPanel.draw(canvas, paint);
            this.tfexSidePanel.draw(canvas, paint);
            this.stopOrderPanel.draw(canvas, paint);
            this.splashPanel.draw(canvas, paint);
        } catch (Exception ex) {
            AppSession.logError("SendOrderBox.OnRepaint", ex);
        }

    }

    /**
     * Receives dialog results: target names the control that opened the dialog and result is the
     * chosen value. Request code 4 carries the send confirmation and code 7 runs switchAccount;
     * the target switch then writes the value into its control, and everything is repainted.
     */
    @Override
    public void onMessage(String target, int requestCode, String result) {
        try {
            if (requestCode == 4) {
                // Confirmation accepted: the send stage "S" runs for the active kind; declined:
                // both Send buttons are re-enabled.
                if (target.equals("OK")) {
                    if (AppSession.isEntryAccount) {
                        (new BackgroundTask()).execute(this.stockSendListener, "S");
                    } else {
                        (new BackgroundTask()).execute(this.tfexSendListener, "S");
                    }
                } else {
                    this.stockPanel.getControl("btnSend").enabled = true;
                    this.tfexPanel.getControl("sendtfex").enabled = true;
                }
            } else if (requestCode == 7) {
                this.switchAccount();
            }

            switch (target) {
                case "pin":
                    AppSession.setPinCode(result);
                    if (AppSession.isEntryAccount) {
                        this.stockPanel.getControl("pin").text = "*****";
                    } else {
                        this.tfexPanel.getControl("pin").text = "*****";
                    }
                    break;
                // A new symbol reloads quote and credit and logs the search, plus a symbol log
                // when the name is in one of the watchlists.
                case "stock":
                    this.setNewSymbol(result);
                    this.startCreditReload();
                    AppSession.saveInternalFunctionAccessLog("SearchSymbol", result);
                    if (AppSession.watchlistThird.contains(result)) {
                        AppSession.saveSymbolLog(AppSession.stockStore.getQuoteBySymbol(result).quoteId, "Buy_Sell");
                    } else if (AppSession.watchlistSecondary.contains(result)) {
                        AppSession.saveSymbolLog(AppSession.derivStore.getByName(result).orderId, "Buy_Sell");
                    }
                    break;
                // A new volume is copied into the iceberg box so the iceberg defaults to the full
                // volume, which verify sends as 0.
                case "volume":
                    this.equityPanel.getControl("volume").text = ValueFormatter.formatAmount(result, true);
                    this.equityPanel.getControl("pubvol").text = ValueFormatter.formatAmount(result, true);
                    break;
                case "volumetfex":
                    this.tfexSidePanel.getControl("volumetfex").text = ValueFormatter.formatAmount(result, true);
                    this.tfexSidePanel.getControl("pubvoltfex").text = ValueFormatter.formatAmount(result, true);
                    break;
                // A typed price clears the price condition, so verifyOrderParam uses the number,
                // and re-enables condition and iceberg.
                case "price":
                    this.equityPanel.getControl("pricecond").text = "";
                    this.equityPanel.getControl("price").text = ValueFormatter.formatNumber(result);
                    this.equityPanel.getControl("condition").enabled = true;
                    this.equityPanel.getControl("pubvol").enabled = true;
                    break;
                case "t3budget":
                case "t3sellpct":
                    this.t3Panel.getControl(target).text = ValueFormatter.formatNumber(result);
                    this.calculateT3Volume();
                    break;
                case "t3price":
                    this.t3Panel.getControl(target).text = ValueFormatter.formatNumber(result);
                    this.t3Panel.getControl("t3sellvalidate").text = "";
                    this.calculateT3Volume();
                    break;
                case "t3sellvalidate":
                    this.t3Panel.getControl(target).text = result;
                    this.t3Panel.getControl("t3price").text = "";
                    break;
                case "pricetfex":
                    if (!result.equals("")) {
                        // A result that formats to blank is shown as "0"; choosing a price also
                        // resets the type to Limit.
                        this.tfexSidePanel.getControl("pricetfex").text = ValueFormatter.formatNumber(result);
                        if (this.tfexSidePanel.getControl("pricetfex").text.equals("")) {
                            this.tfexSidePanel.getControl("pricetfex").text = "0";
                        }

                        this.tfexSidePanel.getControl("type").enabled = true;
                        this.tfexSidePanel.getControl("condition").enabled = true;
                        this.tfexSidePanel.getControl("type").text = "Limit";
                    }
                    break;
                case "pubvol":
                    this.equityPanel.getControl("pubvol").text = ValueFormatter.formatAmount(result, true);
                    break;
                case "pubvoltfex":
                    this.tfexSidePanel.getControl("pubvoltfex").text = ValueFormatter.formatAmount(result, true);
                    break;
                // IOC and FOK clear the price condition and lock the iceberg to the full volume;
                // other conditions unlock it.
                case "condition":
                    if (AppSession.isEntryAccount) {
                        this.equityPanel.getControl("condition").text = result;
                        if (!result.equals("IOC") && !result.equals("FOK")) {
                            this.equityPanel.getControl("pubvol").enabled = true;
                        } else {
                            this.equityPanel.getControl("pricecond").text = "";
                            this.equityPanel.getControl("pubvol").enabled = false;
                            this.equityPanel.getControl("pubvol").text = this.equityPanel.getControl("volume").text;
                        }
                    } else {
                        this.tfexSidePanel.getControl("condition").text = result;
                    }
                    break;
                case "depositasp":
                    this.equityPanel.getControl("depositasp").text = result;
                    this.showEquityCredit();
                    break;
                // Market words clear the typed price, force DAY and lock the iceberg to the
                // volume; any other value unlocks price and iceberg.
                case "pricecond":
                    this.equityPanel.getControl("pricecond").text = ValueFormatter.formatAmount(result, true);
                    if (!result.equals("ATO") && !result.equals("ATC") && !result.equals("MP") && !result.equals("MO") && !result.equals("ML")) {
                        this.equityPanel.getControl("price").enabled = true;
                        this.equityPanel.getControl("pubvol").enabled = true;
                    } else {
                        this.equityPanel.getControl("price").text = "";
                        this.equityPanel.getControl("pubvol").text = this.equityPanel.getControl("volume").text;
                        this.equityPanel.getControl("condition").text = "DAY";
                        this.equityPanel.getControl("pubvol").enabled = false;
                    }
                    break;
                // Market types clear the typed price, since verifyTfexOrder sends "-1" for them.
                case "type":
                    this.tfexSidePanel.getControl("type").text = ValueFormatter.formatAmount(result, true);
                    if (result.equals("MP") || result.equals("MO") || result.equals("ML")) {
                        this.tfexSidePanel.getControl("pricetfex").text = "";
                    }
                    break;
                case "stopcondtfex":
                    this.stopOrderPanel.getControl("stopcondtfex").text = ValueFormatter.formatAmount(result, true);
                    break;
                case "stopseries":
                    this.stopOrderPanel.getControl("stopseries").text = result;
                    break;
                case "stoppricetfex":
                    this.stopOrderPanel.getControl("stoppricetfex").text = ValueFormatter.formatNumber(result);
                    break;
                // Any MM input change recomputes the MM volume and loss.
                case "mmstopprice":
                case "mmgiveup":
                case "mmsellpct":
                case "mmprice":
                    this.mmPanel.getControl(target).text = result;
                    this.calculateMMVolume();
                    break;
                default:
                    break;
            }

            this.invalidateView();
        } catch (Exception ex) {
            AppSession.logError("SendOrder.ReceiveSymbol", ex);
        }

    }

    /**
     * Saves the current mode for the next reset, then releases panels, data and lists, leaving
     * this object unusable for drawing or input afterwards.
     */
    @Override
    public void clear() {
        try {
            this.ready = false;
            SharedPreferences.Editor editor = AppSession.prefs.edit();
            // orderFilterSymbol is stored so reset can restore the mode next time.
            editor.putString("LastOrdBoxType", String.valueOf(AppSession.orderFilterSymbol));
            editor.apply();
            if (this.quotePanel != null) {
                this.quotePanel.release();
                this.quotePanel = null;
            }

            if (this.topPriceTable != null) {
                this.topPriceTable.destroy();
                this.topPriceTable = null;
            }

            if (this.barPanel != null) {
                this.barPanel.dispose();
                this.barPanel = null;
            }

            if (this.stockPanel != null) {
                this.stockPanel.dispose();
                this.stockPanel = null;
            }

            if (this.symbolPanel != null) {
                this.symbolPanel.dispose();
                this.symbolPanel = null;
            }

            if (this.equityPanel != null) {
                this.equityPanel.dispose();
                this.equityPanel = null;
            }

            if (this.t3Panel != null) {
                this.t3Panel.dispose();
                this.t3Panel = null;
            }

            if (this.mmPanel != null) {
                this.mmPanel.dispose();
                this.mmPanel = null;
            }

            if (this.splashPanel != null) {
                this.splashPanel.dispose();
                this.splashPanel = null;
            }

            if (this.tfexSidePanel != null) {
                this.tfexSidePanel.dispose();
            }

            if (this.stopOrderPanel != null) {
                this.stopOrderPanel.dispose();
                this.stopOrderPanel = null;
            }

            if (this.stockCreditData != null) {
                this.stockCreditData.clearRecords();
                this.stockCreditData = null;
            }

            if (this.stockDataCache != null) {
                this.stockDataCache.clearRecords();
                this.stockDataCache = null;
            }

            if (this.tfexCreditData != null) {
                this.tfexCreditData.clearRecords();
                this.tfexCreditData = null;
            }

            if (this.choices != null) {
                this.choices.clear();
                this.choices = null;
            }

            if (this.depositTypes != null) {
                this.depositTypes.clear();
                this.depositTypes = null;
            }

            if (this.priceConditions != null) {
                this.priceConditions.clear();
                this.priceConditions = null;
            }

            if (this.seriesInfo != null) {
                this.seriesInfo = null;
            }

            if (this.stockInfo != null) {
                this.stockInfo = null;
            }

            this.equityTask = null;
            this.stockInfoTask = null;
            this.order = null;
            this.pendingOrderRef = null;
            this.invalidRect = null;
            this.view = null;
        } catch (Exception ex) {
            AppSession.logError("SendOrderViewEx.OnExit.", ex);
        }

    }

    /**
     * Series-account market messages. Once ready and not loading, a "TP" for the current market
     * updates one side of the table and an "LS" updates the header; a "#T9I" message reloads
     * credit whatever the series.
     */
    @Override
    public void handleOrder(Message newMessage, OrderBook.Order series) {
        try {
            if (AppSession.isEntryAccount) {
                return;
            }

            if (!this.ready || this.loadingSymbol) {
                return;
            }

            if (this.seriesInfo != null && series != null) {
                if (newMessage.getCode().equals("TP")) {
                    if (series.orderName.equals(AppSession.orderFilterMarket)) {
                        TopPriceUpdate updateTop = (TopPriceUpdate) newMessage;
                        this.updateTopPriceTfex(series.orderName, updateTop.side, String.valueOf(updateTop.price1), String.valueOf(updateTop.price2), String.valueOf(updateTop.price3), String.valueOf(updateTop.price4), String.valueOf(updateTop.price5), updateTop.volume1, updateTop.volume2, updateTop.volume3, updateTop.volume4, updateTop.volume5, series);
                        this.invalidateRect(this.topPriceTable.getBounds());
                    }
                } else if (newMessage.getCode().equals("LS") && series.orderName.equals(AppSession.orderFilterMarket)) {
                    LastSaleMessage lastSale = (LastSaleMessage) newMessage;
                    this.updateLastPriceTfex(lastSale.price, lastSale.accVolume, lastSale.accValue);
                    this.invalidateRect(this.quotePanel.bounds);
                }
            }

            if (newMessage.getCode().equals("#T9I")) {
                this.startCreditReload();
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessageTFEX", ex);
        }

    }

    /**
     * Stock-account messages, handled only once ready and, where a quote is involved, only for the
     * selected stock. Depth and deal volumes are multiplied by the lot size before display; order
     * confirmations reload credit and may report a pending send.
     */
    @Override
    public void handleQuote(Message newMessage, QuoteBook.Quote quote) {
        try {
            if (!this.ready || !AppSession.isEntryAccount) {
                return;
            }

            switch (newMessage.getCode()) {
                case "TP":
                    DepthUpdate depth = (DepthUpdate) newMessage;
                    if (quote != null && this.stockInfo != null && quote.quoteId == this.stockInfo.quoteId) {
                        // Example: a depth volume of 12 with lot size 100 is passed on as 1,200.
                        this.updateTopPrice(depth.side, depth.price1, depth.price2, depth.price3, depth.price4, depth.price5, depth.volume1 * quote.lotSize, depth.volume2 * quote.lotSize, depth.volume3 * quote.lotSize, depth.volume4 * quote.lotSize, depth.volume5 * quote.lotSize, quote);
                        this.invalidateRect(this.topPriceTable.getBounds());
                    }
                    break;
                case "L+":
                    DealMessage deal = (DealMessage) newMessage;
                    if (quote != null && this.stockInfo != null && quote.quoteId == this.stockInfo.quoteId) {
                        this.updateLastPrice(deal.price, deal.getAccVolume() * quote.lotSize, deal.accValue, quote);
                        this.invalidateRect(this.quotePanel.bounds);
                    }
                    break;
                case "SS":
                    if (quote != null && this.stockInfo != null && quote.quoteId == this.stockInfo.quoteId) {
                        // The header returns to the prior close only when
                        // AppSession.lastErrorMessage is "S"; the header area is repainted either
                        // way.
                        if (AppSession.lastErrorMessage.equals("S")) {
                            this.updateLastPrice(quote.priorClose, 0L, 0D, quote);
                        }

                        this.invalidateRect(this.quotePanel.bounds);
                    }
                    break;
                case "0I":
                    OrderConfirmMessage confirm = (OrderConfirmMessage) newMessage;
                    // Only a derivative cash account's confirmation whose clientRef equals
                    // pendingOrderRef reports success; the reference is then cleared so it is
                    // reported once.
                    if (AppSession.isDerivativeAccount && AppSession.isCashAccount(confirm.account) && !this.pendingOrderRef.equals("") && this.pendingOrderRef.equals(confirm.clientRef)) {
                        this.pendingOrderRef = "";
                        this.showWarningBoxAsync("Send successful, Order No. " + confirm.orderNo);
                    }

                    this.startCreditReload();
                    break;
                case "0B":
                    RawMessage text = (RawMessage) newMessage;
                    if (AppSession.isDerivativeAccount && AppSession.isCashAccount(text.fieldF)) {
                        this.showWarningBoxAsync(text.fieldG);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            AppSession.logError("SendOrder.ReceiveMessage", ex);
        }

    }

    /**
     * Touches reach the symbol panel, the MM panel when enabled, and the panels of the active
     * account kind, with the equity and budget panels only when enabled.
     */
    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            this.symbolPanel.onTouch(event);
            if (this.mmPanel.enabled) {
                this.mmPanel.onTouch(event);
            }

            if (AppSession.isEntryAccount) {
                this.stockPanel.onTouch(event);
                if (this.equityPanel.enabled) {
                    this.equityPanel.onTouch(event);
                }

                if (this.t3Panel.enabled) {
                    this.t3Panel.onTouch(event);
                }
            } else {
                this.tfexPanel.onTouch(event);
                if (this.tfexSidePanel != null) {
                    this.tfexSidePanel.onTouch(event);
                }

                if (this.stopOrderPanel != null) {
                    this.stopOrderPanel.onTouch(event);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("onTouch", ex);
        }

    }

    /**
     * Simulates a tap on Buy/Long for side "B" or Sell/Short for "S"; other sides and a false flag
     * do nothing.
     */
    public void openFromIme(boolean openAfterIntelliMenu, String side) {
        if (openAfterIntelliMenu) {
            try {
                AppSession.logDebug("OpenFromIMENU");
                if (AppSession.isEntryAccount) {
                    if (side.equals("B")) {
                        this.buttonListener.onSelected(this.stockPanel.getControl("btnBuy"));
                    } else if (side.equals("S")) {
                        this.buttonListener.onSelected(this.stockPanel.getControl("btnSell"));
                    }
                } else if (side.equals("B")) {
                    this.buttonListener.onSelected(this.tfexPanel.getControl("buytfex"));
                } else if (side.equals("S")) {
                    this.buttonListener.onSelected(this.tfexPanel.getControl("selltfex"));
                }
            } catch (Exception ex) {
                AppSession.logError("OpenFromIMENU", ex);
            }
        }

    }

    /**
     * Sends the padded stop-loss command built after a successful MM order and reports the
     * "Results" message, where "ok" means success. The command text arrives as the first argument.
     */
    private class AutoStopLossWorker implements BackgroundWork<String> {
        private String result = "";
        private boolean success = false;

        @Override
        public String doInBackground(Object... params) {
            String reference = String.valueOf(params[0]);

            try {
                this.success = false;
                SendOrderView.this.setSending(true, "Send Auto Stop Loss...");
                this.result = AppSession.orderServerApi.sendOrder(reference);
                this.success = true;
            } catch (Exception ex) {
                this.success = false;
                this.result = ex.getMessage();
            }

            return reference;
        }

        @Override
        public void onResult(String message) {
            try {
                SendOrderView.this.setSending(false, "");
                if (!this.success) {
                    SendOrderView.this.showMessage("Auto Stop Loss fail : " + this.result);
                    return;
                }

                // An unverified pin counts as a failed attempt, raising the retry count that the
                // verify methods compare with the limit.
                if (!AppSession.isPinVerified) {
                    ++AppSession.pinRetryCount;
                    SendOrderView.this.showMessage("");
                } else {
                    if (this.result.trim().equals("")) {
                        SendOrderView.this.showMessage("Request fail , return empty!!!");
                    } else {
                        DataSet resultSet = new DataSet();
                        DataSetParser.parseDataSet(this.result, resultSet);
                        if (resultSet.containsRecord("Results") && resultSet.getRecord("Results").getRows().size() > 0) {
                            if (resultSet.getRecord("Results").getRow(0).lookup("message").toString().equals("ok")) {
                                SendOrderView.this.showMessage("Auto Stop Loss command successfull.");
                            } else {
                                SendOrderView.this.showMessage("Auto Stop Loss fail : \n" + resultSet.getRecord("Results").getRow(0).lookup("message").toString());
                            }
                        }

                        resultSet.clearRecords();
                    }

                    SendOrderView.this.setSending(false, "");
                }
            } catch (Exception ex) {
                AppSession.logError("DoSendAutoTradeListener.doWorkCompleted", ex);
            }

        }
    }

    /**
     * Shows a message dialog after a pass through BackgroundTask; doInBackground only hands the
     * message on.
     */
    private class WarningBoxWorker implements BackgroundWork<String> {
        private void onOkClicked(DialogInterface dialog, int which) {
            try {
                if (AppSession.isEntryAccount) {
                    SendOrderView.this.stockPanel.getControl("btnSend").enabled = true;
                    SendOrderView.this.invalidateRect(SendOrderView.this.stockPanel.getBounds("btnSend"));
                } else {
                    SendOrderView.this.tfexPanel.getControl("sendtfex").enabled = true;
                    SendOrderView.this.invalidateRect(SendOrderView.this.tfexPanel.getBounds("sendtfex"));
                }
            } catch (Exception ex) {
                AppSession.logError("ShowWarningBox", ex);
            }

        }

        @Override
        public String doInBackground(Object... params) {
            return String.valueOf(params[0]);
        }

        @Override
        public void onResult(String message) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(SendOrderView.this.view.getContext());
                builder.setMessage(message).setCancelable(false).setNeutralButton("Ok", (dialog, which) -> onOkClicked(dialog, which)).create();
                builder.show();
                Thread.sleep(500L);
            } catch (Exception ex) {
                AppSession.logError("ShowWarningBoxListener.doWorkCompleted", ex);
            }

        }
    }

    /**
     * Fetches equity for stock accounts with the splash shown; onResult parses it into equity,
     * which calculateMMVolume uses.
     */
    private class EquityWorker implements BackgroundWork<String> {
        @Override
        public String doInBackground(Object... params) {
            String result = "";

            try {
                SendOrderView.this.setSending(true, "Get Equity...");
                if (AppSession.isEntryAccount) {
                    result = AppSession.accountServerApi.getEquity(AppSession.currentAccount, AppSession.currentAccountType);
                }
            } catch (Exception ex) {
                AppSession.logError("GeEquityListener.doWork", ex);
            }

            return result;
        }

        @Override
        public void onResult(String message) {
            try {
                SendOrderView.this.equity = ValueFormatter.toDouble(message);
                AppSession.logDebug("doWorkCompleted = " + SendOrderView.this.equity);
                SendOrderView.this.invalidateView();
                SendOrderView.this.setSending(false, "");
            } catch (Exception ex) {
                AppSession.logError("GeEquityListener.doWorkCompleted", ex);
            }

        }
    }

    /**
     * Sends a verified series order after the pin check. onResult reports failure, pin rejection,
     * an empty or invalid-session reply, or the "Results" code: a positive code is the order
     * number, which also keys an optional stop-loss command. Send is re-enabled afterwards.
     */
    private class TfexSendWorker implements BackgroundWork<String> {
        private String result = "";
        private boolean success = false;
        private String pinResult = "";

        @Override
        public String doInBackground(Object... params) {
            String reference = String.valueOf(params[0]);

            try {
                SendOrderView.this.setSending(true, "Sending ...");
                this.pinResult = AppSession.checkPinCode();
                AppSession.logDebug("_resultCheckPin = " + this.pinResult);
                if (AppSession.isPinVerified) {
                    AppSession.logDebug("_ordParam.Price = " + SendOrderView.this.order.price);
                    this.result = AppSession.secondFactorState.sendTfexNewOrder(SendOrderView.this.order.symbol, SendOrderView.this.order.side, SendOrderView.this.order.volume, SendOrderView.this.order.price, AppSession.currentAccount, SendOrderView.this.order.publicVolume, SendOrderView.this.order.position, SendOrderView.this.order.stopPriceValue, SendOrderView.this.order.stopCondition, SendOrderView.this.order.stopSeries, SendOrderView.this.order.condition, SendOrderView.this.order.orderDate, Integer.toString(AppSession.tabIndex), "", "", AppSession.guidValue, AppSession.creditFeeProfile, AppSession.getAndroidId(), AppSession.getSessionId(), AppSession.sessionSuffix, AppSession.deviceId, SendOrderView.this.order.orderType);
                    // Function access is logged with the series mode key only after a send with a
                    // verified pin.
                    AppSession.saveFunctionAccess(SendOrderView.this.getTfexBarTypeKey());
                }

                this.success = true;
            } catch (Exception ex) {
                this.success = false;
                this.result = ex.getMessage();
            }

            return reference;
        }

        @Override
        public void onResult(String message) {
            try {
                if (!this.success) {
                    SendOrderView.this.setSending(false, "");
                    SendOrderView.this.showMessage("Fail::" + this.result);
                } else if (!AppSession.isPinVerified) {
                    ++AppSession.pinRetryCount;
                    SendOrderView.this.showMessage(this.pinResult);
                } else if (this.result.trim().equals("")) {
                    SendOrderView.this.showMessage("Request fail , return empty!!!");
                } else if (this.result.toUpperCase().equals("INVALID_SESSION_KEY")) {
                    SendOrderView.this.showMessage("Invalid Session key!");
                } else {
                    DataSet resultSet = new DataSet();
                    DataSetParser.parseDataSet(this.result, resultSet);
                    if (resultSet.containsRecord("Results") && resultSet.getRecord("Results").getRows().size() > 0) {
                        long code = ValueFormatter.toLong(resultSet.getRecord("Results").getRow(0).lookup("code"));
                        if (code > 0L) {
                            AppSession.saveOrderAccessLog("Bs_SendOrd", SendOrderView.this.order.symbol, SendOrderView.this.order.side, SendOrderView.this.order.position, "T_" + SendOrderView.this.getBarTypeName(), AppSession.brokerId, AppSession.deviceId, "T");
                            if (SendOrderView.this.order.autoStop) {
                                // The stop-loss reverses the order: a Long Open gets a Short Close
                                // at the MM stop price, sent at MP, with trigger code 3 when the
                                // stop side is Long and 4 when it is Short.
                                String orderPosition = SendOrderView.this.order.position.equals("O") ? "C" : "O";
                                String orderSide = SendOrderView.this.order.side.equals("L") ? "S" : "L";
                                int autoTriggerPrice = orderSide.equals("L") ? 3 : 4;
                                OrderDetail detail = new OrderDetail("MM", AppSession.loginUserId, SendOrderView.this.order.symbol, "LAST", autoTriggerPrice, SendOrderView.this.order.stopPrice, SendOrderView.this.order.stopPrice, AppSession.currentAccount, orderSide, SendOrderView.this.order.volume, "MP", AppSession.currentPcCode, "N", AppSession.isEntryAccount, orderPosition, "", "", AppSession.getIpAddress(true));
                                AutoTradeMmCommand model = new AutoTradeMmCommand();
                                model.enabled = false;
                                model.orderId = code;
                                model.detail = detail;
                                (new BackgroundTask()).execute(SendOrderView.this.autoStopListener, (new CommandPadder()).formatWith("MM", model));
                            }

                            SendOrderView.this.clearInputs();
                            SendOrderView.this.showMessage("Send successful, Order Number is " + code);
                            Thread.sleep(500L);
                        } else {
                            SendOrderView.this.showMessage("Request fail : \n" + resultSet.getRecord("Results").getRow(0).lookup("message").toString());
                        }
                    }
                }

                SendOrderView.this.tfexPanel.getControl("sendtfex").enabled = true;
                SendOrderView.this.invalidateRect(SendOrderView.this.tfexPanel.getBounds("sendtfex"));
            } catch (Exception ex) {
                AppSession.logError("DoSendTFEX", ex);
            }

            SendOrderView.this.setSending(false, "");
        }
    }

    /**
     * Two-stage stock send: "V" verifies the order and, on result code 1, opens the confirmation
     * dialog; "S", started by onMessage after confirmation, checks the pin and sends. The mode
     * string handed to BackgroundTask comes back to onResult.
     */
    private class StockSendWorker implements BackgroundWork<String> {
        private String result = "";
        private boolean success = false;
        private String pinResult = "";

        @Override
        public String doInBackground(Object... arg0) {
            String orderMode = String.valueOf(arg0[0]);

            try {
                if (orderMode.equals("V")) {
                    SendOrderView.this.setSending(true, "Verify ...");
                    // Derivative stock accounts verify with condition and iceberg; others with the
                    // account instead.
                    if (AppSession.isDerivativeAccount) {
                        this.result = AppSession.accountServerApi.verifyOrder(SendOrderView.this.order.symbol, SendOrderView.this.order.side, SendOrderView.this.order.volume, SendOrderView.this.order.price, SendOrderView.this.order.publicVolume, SendOrderView.this.order.condition);
                    } else {
                        this.result = AppSession.accountServerApi.verifyStockOrder(SendOrderView.this.order.symbol, SendOrderView.this.order.side, SendOrderView.this.order.volume, SendOrderView.this.order.price, AppSession.currentAccount);
                    }
                } else if (orderMode.equals("S")) {
                    SendOrderView.this.setSending(true, "Sending ...");
                    this.pinResult = AppSession.checkPinCode();
                    if (AppSession.isPinVerified) {
                        this.result = AppSession.accountServerApi.sendStockOrder(SendOrderView.this.order.symbol, SendOrderView.this.order.side, SendOrderView.this.order.volume, SendOrderView.this.order.price, SendOrderView.this.order.publicVolume, SendOrderView.this.order.condition, SendOrderView.this.order.flag, SendOrderView.this.order.depositType);
                        AppSession.saveFunctionAccess(SendOrderView.this.getBarTypeKey());
                    }
                }

                this.success = true;
            } catch (Exception ex) {
                this.success = false;
                this.result = ex.getMessage();
            }

            return orderMode;
        }

        @Override
        public void onResult(String orderMode) {
            try {
                AppSession.logDebug("TODO : " + this.success);
                AppSession.logDebug("TODO : " + this.result);
                if (!this.success) {
                    SendOrderView.this.showMessage("Fail::" + this.result);
                    SendOrderView.this.setSending(false, "");
                    return;
                }

                if (orderMode.equals("V")) {
                    DataSet resultSet = new DataSet();
                    DataSetParser.parseDataSet(this.result, resultSet);
                    if (resultSet.containsRecord("verify_result") && resultSet.getRecord("verify_result").getRows().size() > 0) {
                        int code = ValueFormatter.toInt(resultSet.getRecord("verify_result").getRow(0).lookup("result_code"));
                        String message = resultSet.getRecord("verify_result").getRow(0).lookup("result_message").toString();
                        // Confirmation text example: side "B", symbol ABC, flag 2, deposit "D",
                        // volume 1000 at 5.00 reads "Buy ABC [NVDR][Deposit] ,Volume ... ,Price
                        // 5.00 ,Account ..." followed by the value from calcOrderValue and the
                        // server message.
                        if (code == 1) {
                            String orderPosition;
                            switch (SendOrderView.this.order.side) {
                                case "B":
                                    orderPosition = "Buy";
                                    break;
                                case "S":
                                    orderPosition = "Sell";
                                    break;
                                case "C":
                                    orderPosition = "Cover short sell";
                                    break;
                                case "H":
                                    orderPosition = "Short sell";
                                    break;
                                default:
                                    orderPosition = "";
                                    break;
                            }

                            orderPosition = orderPosition + " " + SendOrderView.this.order.symbol;
                            if (SendOrderView.this.order.flag == 2) {
                                orderPosition = orderPosition + " [NVDR]";
                            }

                            if (SendOrderView.this.order.depositType.equals("D")) {
                                orderPosition = orderPosition + "[Deposit]";
                            } else if (SendOrderView.this.order.depositType.equals("C")) {
                                orderPosition = orderPosition + "[Collateral]";
                            }

                            orderPosition = orderPosition + " ,Volume " + ValueFormatter.formatAmount(SendOrderView.this.order.volume, true) + "  ,Price " + SendOrderView.this.order.price + " ,Account " + AppSession.currentAccount + "\nValue " + SendOrderView.this.calcOrderValue(SendOrderView.this.order.volume, SendOrderView.this.order.price, SendOrderView.this.order.side, SendOrderView.this.stockInfo) + "\n" + message;
                            SendOrderView.this.view.showSecondConfirmDialogAsync(orderPosition);
                        } else {
                            SendOrderView.this.showMessage(message);
                        }

                        resultSet.clearRecords();
                    }
                } else if (orderMode.equals("S")) {
                    if (!AppSession.isPinVerified) {
                        ++AppSession.pinRetryCount;
                        SendOrderView.this.showMessage(this.pinResult);
                    } else if (this.result.trim().equals("")) {
                        SendOrderView.this.showMessage("Request fail , return empty!!!");
                    } else {
                        DataSet resultSet = new DataSet();
                        DataSetParser.parseDataSet(this.result, resultSet);
                        if (resultSet.containsRecord("Results") && resultSet.getRecord("Results").getRows().size() > 0) {
                            long code = ValueFormatter.toLong(resultSet.getRecord("Results").getRow(0).lookup("code"));
                            String message = resultSet.getRecord("Results").getRow(0).lookup("message").toString();
                            if (code > 0L) {
                                AppSession.saveOrderAccessLog("Bs_SendOrd", SendOrderView.this.order.symbol, SendOrderView.this.order.side, "", "E_" + SendOrderView.this.getBarTypeName(), AppSession.brokerId, AppSession.deviceId, "E");
                                if (SendOrderView.this.order.autoStop) {
                                    // The stop side reverses the order: Buy gets Sell with trigger
                                    // code 4, Short gets Cover with code 3.
                                    String stopSide = SendOrderView.this.order.side.equals("B") ? "S" : (SendOrderView.this.order.side.equals("H") ? "C" : "");
                                    int autoTriggerPrice = stopSide.equals("C") ? 3 : 4;
                                    OrderDetail detail = new OrderDetail("MM", AppSession.loginUserId, SendOrderView.this.order.symbol, "LAST", autoTriggerPrice, SendOrderView.this.order.stopPrice, SendOrderView.this.order.stopPrice, AppSession.currentAccount, stopSide, SendOrderView.this.order.volume, "MP", AppSession.currentPcCode, "N", AppSession.isEntryAccount, "", "", "", AppSession.getIpAddress(true));
                                    AutoTradeMmCommand model = new AutoTradeMmCommand();
                                    model.enabled = false;
                                    model.orderId = code;
                                    model.detail = detail;
                                    (new BackgroundTask()).execute(SendOrderView.this.autoStopListener, (new CommandPadder()).formatWith("MM", model));
                                }

                                SendOrderView.this.clearInputs();
                                // Derivative accounts keep "R" plus the order number and wait for
                                // the confirmation in handleQuote, showing success at once only
                                // for an ok_offline reply.
                                if (AppSession.isDerivativeAccount) {
                                    SendOrderView.this.pendingOrderRef = "R" + code;
                                    if (message.toLowerCase().equals("ok_offline")) {
                                        SendOrderView.this.showMessage("Send successful, Order Number is " + code);
                                        Thread.sleep(500L);
                                    }
                                } else {
                                    SendOrderView.this.showMessage("Send successful, Order Number is " + code);
                                    Thread.sleep(500L);
                                }
                            } else {
                                SendOrderView.this.showMessage("Request fail : \n" + resultSet.getRecord("Results").getRow(0).lookup("message").toString());
                            }

                            resultSet.clearRecords();
                        }
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("DoSend", ex);
            }

            SendOrderView.this.setSending(false, "");
        }
    }

    /**
     * Loads quote data for the selected stock or series into stockDataCache and, on success,
     * pushes it to the header and table; failure blanks them and restores the symbol text.
     */
    private class StockInfoWorker implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... arg0) {
            try {
                // Sets the loading flag before the request so setNewSymbol and handleOrder wait;
                // onResult clears it.
                SendOrderView.this.setLoadingStock(true);
                String result;
                if (AppSession.isEntryAccount) {
                    result = AppSession.serverApi.getStockInfo(SendOrderView.this.stockInfo.quoteId, 0);
                } else {
                    result = AppSession.secondFactorState.getSeriesInfo(SendOrderView.this.seriesInfo.orderName, SendOrderView.this.seriesInfo.code, 0);
                }

                if (SendOrderView.this.stockDataCache == null) {
                    SendOrderView.this.stockDataCache = new DataSet();
                } else {
                    SendOrderView.this.stockDataCache.clearRecords();
                }

                // A null or empty reply returns false, which makes onResult blank the quote
                // display.
                if (result != null && !result.equals("")) {
                    DataSetParser.parseDataSet(result, SendOrderView.this.stockDataCache);
                    return Boolean.TRUE;
                }
            } catch (Exception ex) {
                AppSession.logError("LoadStockInfoListener.doWork", ex);
            }

            return Boolean.FALSE;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    if (AppSession.isEntryAccount) {
                        SendOrderView.this.updateStockInfo(AppSession.orderFilterMarket);
                    } else {
                        SendOrderView.this.updateStockInfoTfex();
                    }

                    // The cache is emptied once displayed; live messages keep the screen current
                    // afterwards.
                    SendOrderView.this.stockDataCache.clearRecords();
                } else {
                    SendOrderView.this.quotePanel.resetText();
                    SendOrderView.this.topPriceTable.clearAllText();
                    SendOrderView.this.symbolPanel.getControl("stock").text = AppSession.orderFilterMarket;
                }

                SendOrderView.this.invalidateView();
                SendOrderView.this.setLoadingStock(false);
            } catch (Exception ex) {
                AppSession.logError("LoadStockInfoListener.doWorkCompleted", ex);
            }

        }
    }

    /**
     * Order fields filled by the verify methods and read by the send workers. Sides are B, S, C, H
     * for stocks and L, S for series. price is text: a number, a market word or "-1"; stopPrice
     * feeds the MM stop-loss, while stopPriceValue, stopCondition and stopSeries feed series stop
     * orders.
     */
    private static class OrderParams {
        public String symbol = "";
        public String side = "";
        public String price = "";
        public String depositType = "";
        public long volume = 0L;
        public long publicVolume = 0L;
        /**
         * 0 for a normal order, 2 when ttf is on.
         */
        public int flag = 0;
        /**
         * Stock codes "", "O", "I" or "F"; series text DAY, FAK, FOK or blank.
         */
        public String condition = "";
        public double stopPrice = 0D;
        public boolean autoStop = false;
        /**
         * Series type codes "L", "P", "M" or "T".
         */
        public String orderType = "";
        /**
         * Series position "O" or "C".
         */
        public String position = "";
        public String stopSeries = "";
        public String stopPriceValue = "";
        public String stopCondition = "";
        public String orderDate = "";
    }
}
