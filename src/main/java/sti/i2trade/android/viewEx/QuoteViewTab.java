/*
 * Drives a quote screen that pairs a single-symbol panel (price, info, five-level depth, last-sale
 * ticker, deal totals) with a group table, filling ChartView and TableView sections from server
 * snapshots and live market messages. Choosing a symbol goes through setNewStockInfo, which starts
 * a BackgroundTask running LoadStockInfoListener; its onResult hands the parsed stockInfoData to
 * updateQuoteControl for a main-board quote or to updateTfexControl for a derivative series.
 * Choosing a group or page goes through setBboGroup and setBboPage, which store the choice in
 * AppSession.orderFilterDate and AppSession.orderFilterStatus and call loadBboInfo.
 * LoadBboListener reads those same two fields to pick both the request and the table filler. Live
 * updates reach handleQuote and handleOrder, which are ignored until reset sets initialized; they
 * match messages to the panel by currentSymbol or quote id and to table rows by key, then redraw
 * only the touched rectangle through mainView.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.ProgressBarView;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.message.BigLotMessage;
import app.message.ProjectedPriceMessage;
import app.message.DealMessage;
import app.message.IuMessage;
import app.message.ProjectedOpenMessage;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.OsMessage;
import app.message.TcfMessage;
import app.message.RowSpec;
import app.message.SsMessage;
import app.message.Ca8Message;
import app.message.DepthUpdate;
import app.message.TopPriceUpdate;
import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;

import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import com.belronia.i2trade.DroidExtra.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements app.auth.ChartListener, the screen-level interface whose reset, draw, onMessage,
 * clear, handleOrder, handleQuote and onTouch are overridden below; it is a different type from
 * app.chart.ChartListener, which is imported and used only for tableChangeListener. The
 * constructor builds every section through initView, reset must run before live messages are
 * applied, and clear nulls the views, after which draw and onTouch only reach their catch blocks
 * and log, while the message handlers return early because initialized is false.
 */
public class QuoteViewTab implements app.auth.ChartListener {
    /**
     * Read from the colorBackground resource in initView. Open-price labels use it as fill to
     * remove a highlight, or as text color when the fill carries the trend color, so the same
     * label can show a highlighted projected price or a plain actual price.
     */
    private int backgroundColor;

    // volumes of the five SET bid/offer levels shown in the top price table
    double bidVolume1;
    double bidVolume2;
    double bidVolume3;
    double bidVolume4;
    double bidVolume5;
    double offerVolume1;
    double offerVolume2;
    double offerVolume3;
    double offerVolume4;
    double offerVolume5;

    // volumes of the five TFEX bid/offer levels shown in the top price table
    double tfexBidVolume1;
    double tfexBidVolume2;
    double tfexBidVolume3;
    double tfexBidVolume4;
    double tfexBidVolume5;
    double tfexOfferVolume1;
    double tfexOfferVolume2;
    double tfexOfferVolume3;
    double tfexOfferVolume4;
    double tfexOfferVolume5;

    /**
     * Gate for handleQuote and handleOrder: both return at once while it is false. reset sets it
     * false at its start and true only after the symbol, group and page are restored; clear sets
     * it false before releasing the views.
     */
    private boolean initialized = false;
    /**
     * True while a group load is running. setBboLoading sets it and shows the splashBBO control,
     * loadBboInfo starts no new task while it is true, and handleQuote skips group-row updates for
     * L+ messages meanwhile. setFavCurrentPage also raises it for its own short run and lowers it
     * to false at the end.
     */
    private boolean bboLoading = false;

    /**
     * The view fields are created in initView, drawn in draw, and released and set to null in
     * clear. priceSection, infoSection and the tables serve both paths, while tfexInfoSection and
     * mvTfexSection serve derivative series only; setNewStockInfo switches the enabled flags of
     * infoSection and the two series sections.
     */
    private ChartView priceSection = null;
    private ChartView infoSection = null;
    /**
     * Its text is the bid share in whole percent of all five bid and offer levels, set by
     * updateBboBidSide for main-board quotes or by updateTfexTopPrice for the panel's series.
     */
    private ProgressBarView bidOfferBar = null;
    private TableView dealTable = null;
    private TableView topPriceTable = null;
    private TableView lastSaleTable = null;
    /**
     * bboTable and cmprTable occupy the same area; setBboPage makes exactly one of them visible,
     * and draw and onTouch choose between them by whether AppSession.orderFilterDate is "%CMPR".
     */
    private TableView bboTable = null;
    private TableView cmprTable = null;
    private ChartView tfexInfoSection = null;
    private ChartView mvTfexSection = null;
    private ControlPanel controlPanel = null;

    /**
     * A new BackgroundTask is created for each load; these fields hold only the latest one, and
     * clear drops both references.
     */
    private BackgroundTask bboLoadTask = null;
    private BackgroundTask stockInfoTask = null;

    /**
     * Trimmed name of the symbol in the single-symbol panel, set by setNewStockInfo. Several live
     * message cases apply to the panel only when their symbol or series name equals it, and clear
     * copies it to AppSession.orderFilterMarket so that reset can load the same symbol again.
     */
    private String currentSymbol = "";
    /**
     * Chooses the main-board path (mainBoardStock, infoSection) or the series path (tfexStock,
     * tfexInfoSection) in updateLastPrice and in both methods of LoadStockInfoListener.
     */
    private boolean isMainBoard = false;
    /**
     * After a successful setNewStockInfo exactly one of these two is non-null, matching
     * isMainBoard. updateTfexControl writes the snapshot's ceiling and floor into tfexStock, and
     * the live handlers compare incoming quote ids with mainBoardStock.
     */
    private QuoteBook.Quote mainBoardStock = null;
    private OrderBook.Order tfexStock = null;

    /**
     * Last page chosen in each group. setBboPage("") looks up the entry for
     * AppSession.orderFilterDate and reloads it, so returning to a group reopens the page used
     * before; an entry is overwritten whenever setBboPage loads a recognised page of that group.
     */
    private String myPortSymbol = "My Port";
    private String favoritesSymbol = "Favorites-1";
    private String setGroup = "Most Active Value";
    private String maiGroup = "Most Active Value";
    private String warrantGroup = "Most Active Value";
    private String derivativeWarrantGroup = "Most Active Value";
    private String cmprGroup = "%CMPR";
    private String futuresGroup = "Most Active Value";
    private String optionGroup = "Most Active Value";

    /**
     * Request keys for the Favorite load. setBboPage fills stockNumber from the page's favorite
     * list joined by commas and, with extended favorites, futuresCode likewise; setBboNewStock
     * instead sets one of them to the single new symbol and empties the other. An empty value
     * makes LoadBboListener skip that request and its onResult skip that filler.
     */
    private String stockNumber = "";
    /**
     * Also reused by the Futures group: a page text containing "Futures" sets it to a name cut
     * from that text, which the Futures loader passes to derivStore.getByName to find the
     * underlying.
     */
    private String futuresCode = "";

    /**
     * Parsed responses. Each loader clears and refills an existing DataSet rather than allocating
     * a new one; stockInfoData belongs to LoadStockInfoListener, bboData to the non-favorite
     * groups, and favoriteInfoData and favoriteTableData to the Favorite group's quote part and
     * series part.
     */
    private DataSet stockInfoData = null;
    private DataSet bboData = null;
    private DataSet favoriteInfoData = null;
    private DataSet favoriteTableData = null;
    /**
     * Options for the sort popup, rebuilt by setBboGroup for the current group; for My Port and
     * %CMPR it holds one empty entry.
     */
    private List<String> sortList = null;
    /**
     * Favorite page number 1 to 5, set by setFavCurrentPage from "Favorites-1" to "Favorites-5",
     * -1 for any other text and 0 before the first call. It selects AppSession's favorite list in
     * setBboPage, updateBboData, updateTfexBboData, setBboNewStock, clearStockBbo and checkExist.
     */
    private int favoritePage = 0;

    final float defaultSpacing;

    private final SelectionListener buttonListener;
    private final GridRowListener invalidateListener;
    private final ClickListener columnClickListener;
    private final ChartListener tableChangeListener;

    /**
     * Set through setInfoLoading. While true, setNewStockInfo ignores new symbols and handleQuote
     * ignores every message, so live quote updates are not applied to sections that the pending
     * snapshot will rewrite.
     */
    private boolean stockInfoLoading;
    /**
     * Routes a symbol entered in the find dialog (onMessage event 1): true sends it to
     * setNewStockInfo for the panel, false to setBboNewStock to replace the selected favorite row.
     * The stock button sets it true; a click on a favorite row's symbol cell sets it false.
     */
    private boolean stockSearchMode;

    /**
     * Single listener instances reused by every BackgroundTask they are passed to; they read and
     * write this object's fields directly rather than returning data through parameters.
     */
    private final LoadBboListener bboLoadListener;
    private final LoadStockInfoListener stockInfoListener;

    private final MainViewEx mainView;
    /**
     * Layout units passed to every ChartView, TableView and the ControlPanel built in initView,
     * together with the position numbers written there.
     */
    private final float columnUnit;
    private final float rowUnit;
    private final float viewWidth;
    /**
     * Group names offered by the selection popup; setBboGroup falls back to "My Port" for any name
     * not in it, so with isExtendedFavorites false the Futures and Option groups are replaced by
     * My Port. clear empties and nulls it.
     */
    private List<String> selectionList;

    /**
     * The listener fields and layout units are assigned before initView runs at the end, because
     * initView attaches the listeners and may already call setNewStockInfo, which uses
     * controlPanel and, through setInfoLoading, mainView.
     */
    QuoteViewTab(MainViewEx quoteView, float width, float columnUnit, float rowUnit, float viewWidth) {
        defaultSpacing = -5.0F;
        // Handles ControlPanel presses by control name. Group buttons set the group and then fall
        // through to setBboPage(""), which reloads that group's remembered page; the selection and
        // sort buttons only open a popup and return before that reload. Exceptions are logged and
        // end the handler.
        buttonListener = new SelectionListener() {
            @Override
            public void onSelected(ControlPanel.Control button) {
                try {
                    switch (button.name) {
                        case "stock":
                            // The symbol returned by the dialog arrives in onMessage as event 1;
                            // this flag sends it to setNewStockInfo instead of into a favorite
                            // row.
                            stockSearchMode = true;
                            mainView.showFindStockDialog(button.name, button.text);
                            break;
                        case "Fav":
                            setBboGroup("Favorite");
                            break;
                        case "Set":
                            setBboGroup("SET");
                            break;
                        case "Futures":
                            setBboGroup("Futures");
                            break;
                        case "Options":
                            setBboGroup("Option");
                            break;
                        case "selection":
                            // The chosen group comes back through onMessage as event 2 named
                            // "selection".
                            mainView.showPopupDialog(button.name, selectionList, button.text);
                            return;
                        case "sort":
                            // The test is on the page, AppSession.orderFilterStatus, which
                            // setBboPage sets to the remembered pages "My Port" or "%CMPR" for
                            // those groups; their sortList holds only an empty entry, so no popup
                            // is shown.
                            if (!AppSession.orderFilterStatus.equals("My Port")
                                    && !AppSession.orderFilterStatus.equals("%CMPR")) {
                                mainView.showPopupDialog(button.name, sortList, button.text);
                            }
                            return;
                        // Any other control name, such as btnReload, leaves the switch and reaches
                        // the reload below, so it re-reads the current page.
                        default:
                            break;
                    }
                    // reload page
                    setBboPage("");
                } catch (Exception ex) {
                    AppSession.logError("OnButtonClick", ex);
                }
            }
        };
        // Scrolling either table redraws only that table's bounds through onTableRefresh.
        invalidateListener = item -> onTableRefresh(item);
        // Handles clicks on bboTable and cmprTable. A negative row position is a header click and
        // toggles paired columns in switchColumns; a row click selects the row, redraws the table
        // and loads that row's symbol into the panel, except that on a favorite page a click on
        // the symbol cell opens the find dialog to replace the row.
        columnClickListener = new ClickListener() {
            @Override
            public void handle(String keyField, int rowPosition, Object label) {
                try {
                    AppSession.logDebug("OnClick column " + keyField + ", index " + rowPosition);
                    if (rowPosition < 0) {
                        switchColumns(keyField);
                    } else if (isFavoritePage(AppSession.orderFilterStatus)) {
                        bboTable.selectRow(rowPosition);
                        invalidateRect(bboTable.getBounds());
                        // With stockSearchMode false the symbol entered in the dialog goes to
                        // setBboNewStock, which writes it at bboTable.selectedRow.
                        if (keyField.equals("stock")) {
                            stockSearchMode = false;
                            mainView.showFindStockDialog("", label.toString());
                        } else {
                            setNewStockInfo(bboTable.getRow(rowPosition).getState("stock").label);
                        }
                    } else if (AppSession.orderFilterDate.equals("%CMPR")) {
                        cmprTable.selectRow(rowPosition);
                        invalidateRect(cmprTable.getBounds());
                        setNewStockInfo(cmprTable.getRow(rowPosition).getState("stock").label);
                    } else {
                        bboTable.selectRow(rowPosition);
                        invalidateRect(bboTable.getBounds());
                        setNewStockInfo(bboTable.getRow(rowPosition).getState("stock").label);
                    }
                } catch (Exception ex) {
                    AppSession.logError("OnMouseUp", ex);
                }
            }
        };
        // Redraws whatever a chart or table reports as changed, limited to its own bounds.
        tableChangeListener = new ChartListener() {
            @Override
            public void onViewUpdated(ChartView chart) {
                invalidateRect(chart.bounds);
            }

            @Override
            public void onItemClicked(TableView table) {
                invalidateRect(table.getBounds());
            }
        };
        stockInfoLoading = false;
        stockSearchMode = false;
        bboLoadListener = new LoadBboListener();
        stockInfoListener = new LoadStockInfoListener();
        this.mainView = quoteView;
        this.columnUnit = columnUnit;
        this.rowUnit = rowUnit;
        this.viewWidth = viewWidth;
        selectionList = new ArrayList<>();
        // The extended list adds the Futures and Option groups; both lists start with My Port,
        // which is also setBboGroup's fallback.
        if (AppSession.isExtendedFavorites) {
            selectionList.add("My Port");
            selectionList.add("Favorite");
            selectionList.add("SET");
            selectionList.add("MAI");
            selectionList.add("Futures");
            selectionList.add("Option");
            selectionList.add("Warrant");
            selectionList.add("DerivativeWarrant");
            selectionList.add("%CMPR");
        } else {
            selectionList.add("My Port");
            selectionList.add("Favorite");
            selectionList.add("SET");
            selectionList.add("MAI");
            selectionList.add("Warrant");
            selectionList.add("DerivativeWarrant");
            selectionList.add("%CMPR");
        }
        // Must stay last: it reads the listener fields, mainView and layout units set above.
        initView();
    }

    /**
     * Writes the big-lot deals, volume and value into row 1 of dealTable, the row that
     * updateMainBoardValue labels "Biglot" for main-board quotes. Called from updateQuoteControl
     * and for PD messages; all three cells are drawn in yellow.
     */
    private void updateBigLot(int deals, long volume, double value) {
        try {
            dealTable.getRow(1).getState("deals").setLabel(ValueFormatter.formatKiloCount(deals, true, 9));
            dealTable.getRow(1).getState("volume").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
            dealTable.getRow(1).getState("value").setLabel(ValueFormatter.formatAmount(value, true));
            dealTable.getRow(1).getState("deals").color = AppSession.ColorPalette.yellowColor;
            dealTable.getRow(1).getState("volume").color = AppSession.ColorPalette.yellowColor;
            dealTable.getRow(1).getState("value").color = AppSession.ColorPalette.yellowColor;
        } catch (Exception ex) {
            AppSession.logError("UpdateBigLotValue", ex);
        }
    }

    /**
     * Shows last price, change and percent change in priceSection. For a main-board quote the
     * reference is mainBoardStock.priorClose; for a series it is tfexStock.prevSettlePrice.
     * Example: reference 20.00 and last 21.00 give change 1.00 and percent 5.0 with a "%" suffix,
     * colored by the trend helper. When the stock field for the current path is null nothing is
     * written.
     */
    private void updateLastPrice(double last) {
        try {
            double newChg = 0.0;
            // isMainBoard picks the branch, and the stock comes from the field set by
            // setNewStockInfo rather than from the caller.
            if (isMainBoard) {
                QuoteBook.Quote stock = mainBoardStock;
                if (stock != null) {
                    int newColor = AppSession.ColorPalette.yellowColor;
                    double newChgPct;
                    // A zero last shows the prior close with zero change in yellow; a prior that
                    // is not positive also keeps change and percent at zero and the color yellow,
                    // so no division by zero occurs.
                    if (last == 0.0) {
                        last = stock.priorClose;
                        newChgPct = 0.0;
                    } else {
                        double prior = stock.priorClose;
                        if (prior > 0.0) {
                            newChg = last - prior;
                            newChgPct = 100.0 * ((last - prior) / prior);
                            newColor = TradeHelper.getOptionPriceTrend(last, stock);
                        } else {
                            newChgPct = 0.0;
                        }
                    }
                    priceSection.getItem("last").setText(ValueFormatter.formatNumber(last));
                    priceSection.getItem("last").color = newColor;
                    priceSection.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(newChg, true, ""));
                    priceSection.getItem("chg").color = newColor;
                    priceSection.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(newChgPct, true, "%"));
                    priceSection.getItem("pchg").color = newColor;
                }
            } else {
                OrderBook.Order stock = tfexStock;
                if (stock != null) {
                    // For a TFEX series prevSettlePrice is used as the reference price; when it is zero
                    // the percent stays 0.
                    if (last == 0.0) {
                        last = stock.prevSettlePrice;
                    }
                    double prior = stock.prevSettlePrice;
                    double newChgPct;
                    if (prior != 0.0) {
                        newChg = last - prior;
                        newChgPct = 100.0 * ((last - prior) / prior);
                    } else {
                        newChgPct = 0.0;
                    }
                    // Unlike the main-board branch, the color comes from getPriceTrend even when
                    // last was zero and replaced by the reference price.
                    int newColor = TradeHelper.getPriceTrend(last, stock);
                    priceSection.getItem("last").setText(ValueFormatter.formatNumber(last));
                    priceSection.getItem("chg").setText(ValueFormatter.formatSignedWithSuffix(newChg, true, ""));
                    priceSection.getItem("pchg").setText(ValueFormatter.formatSignedWithSuffix(newChgPct, true, "%"));
                    priceSection.getItem("last").color = newColor;
                    priceSection.getItem("chg").color = newColor;
                    priceSection.getItem("pchg").color = newColor;
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateLastPrice", ex);
        }
    }

    /**
     * Fills one bboTable row from a snapshot record or an L+ message: average price, last, change,
     * percent change, accumulated volume and value, colored against the quote's prior close.
     * Example: accValue 1,000,000 over accVolume 40,000 gives avg 25.00; last 26.00 with
     * priorClose 25.00 gives change 1.00 and percent 4.0. Volume and value cells are always
     * yellow.
     */
    private void updateBboPrice(int rowIndex, double last, double prePrice, long accVolume, double accValue,
                                QuoteBook.Quote stock) {
        try {
            GridRow gridRow = bboTable.getRow(rowIndex);
            double newChg = 0.0;
            double newAvg = 0.0;
            // Zero accumulated volume leaves the average at 0 instead of dividing by zero.
            if (accVolume > 0L) {
                newAvg = accValue / (double) accVolume;
            }
            gridRow.getState("avg").setLabel(ValueFormatter.formatNumber(newAvg));
            // The color is computed from the average formatted to two decimals, not from the raw
            // double.
            gridRow.getState("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(newAvg, 2, ""), stock);
            int yellowColor = AppSession.ColorPalette.yellowColor;
            double newPct;
            int newColor;
            // Same rules as the panel: a zero last shows the prior close with zero change, and a
            // non-positive prior keeps change and percent at zero in yellow.
            if (last == 0.0) {
                last = stock.priorClose;
                newColor = yellowColor;
                newPct = 0.0;
            } else {
                double prior = stock.priorClose;
                if (prior > 0.0) {
                    newChg = last - prior;
                    newPct = 100.0 * ((last - prior) / prior);
                    newColor = TradeHelper.getOptionPriceTrend(last, stock);
                } else {
                    newColor = yellowColor;
                    newPct = 0.0;
                }
            }
            gridRow.getState("last").setLabel(ValueFormatter.formatNumber(last));
            gridRow.getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(newChg, true, ""));
            // Unlike the panel, the row's percent text carries no "%" suffix.
            gridRow.getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(newPct, true, ""));
            gridRow.getState("mvol").setLabel(ValueFormatter.formatKiloCount(accVolume, true, 9));
            // accValue is cast to long before formatting, so any fraction is dropped.
            gridRow.getState("mval").setLabel(ValueFormatter.formatKiloCount((long) accValue, true, 9));
            gridRow.getState("stock").color = newColor;
            gridRow.getState("last").color = newColor;
            gridRow.getState("chg").color = newColor;
            gridRow.getState("pchg").color = newColor;
            gridRow.getState("mvol").color = yellowColor;
            gridRow.getState("mval").color = yellowColor;
        } catch (Exception ex) {
            AppSession.logError("UpdateLastPriceBBO", ex);
        }
    }

    /**
     * Series counterpart of updateBboPrice. A positive prePrice goes into the PO/PC cell;
     * otherwise the average of accValue over accVolume goes into the avg cell, and the other cell
     * keeps its previous text. Change is last minus prior, the series' prevSettlePrice, and a zero
     * last shows prior with zero change in yellow. Prices and change use stock.decimals.
     */
    private void updateTfexBboPrice(int rowIndex, double last, double prePrice, double prior, long accVolume,
                                    double accValue, OrderBook.Order stock) {
        try {
            GridRow gridRow = bboTable.getRow(rowIndex);
            double newChg = 0.0;
            if (prePrice > 0.0) {
                gridRow.getState("popc").label = Double.toString(prePrice);
                gridRow.getState("popc").color = TradeHelper.getPriceTrend(prePrice, stock);
            } else {
                double newAvg = accVolume > 0L ? accValue / (double) accVolume : 0.0;
                gridRow.getState("avg").setLabel(ValueFormatter.formatNumber(newAvg));
                gridRow.getState("avg").color = TradeHelper.getPriceTrend(newAvg, stock);
            }
            int yellowColor = AppSession.ColorPalette.yellowColor;
            int newColor;
            double newPct;
            if (last == 0.0) {
                last = prior;
                newColor = yellowColor;
                newPct = 0.0;
            } else {
                double diff = last - prior;
                newColor = TradeHelper.getPriceTrend(last, stock);
                newPct = 0.0;
                // With prior 0 the change still equals last minus 0, that is last itself, while
                // the percent stays 0.
                if (prior > 0.0) {
                    newPct = diff / prior * 100.0;
                }
                newChg = diff;
            }
            gridRow.getState("last").setLabel(ValueFormatter.formatNumber(last, stock.decimals));
            gridRow.getState("chg").setLabel(ValueFormatter.formatSignedWithSuffixDigits(newChg, true, "", stock.decimals));
            gridRow.getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffixDigits(newPct, true, "", stock.decimals));
            // Traded value is multiplied by the contract multiplier and divided by 1000:
            // multiplier 200 and accValue 5,000 give 1,000.
            double totalValue = stock.multiplier * accValue / 1000.0;
            gridRow.getState("mvol").setLabel(ValueFormatter.formatAmount(accVolume, true));
            gridRow.getState("mval").setLabel(ValueFormatter.formatNumber(totalValue));
            gridRow.getState("stock").color = newColor;
            gridRow.getState("last").color = newColor;
            gridRow.getState("chg").color = newColor;
            gridRow.getState("pchg").color = newColor;
            gridRow.getState("mvol").color = yellowColor;
            gridRow.getState("mval").color = yellowColor;
        } catch (Exception ex) {
            AppSession.logError("UpdateLastPriceBBO", ex);
        }
    }

    /**
     * Updates one cmprTable row: traded volume, %CMPR as traded volume over the row's avgvol5
     * times 100, prior close, last, change and percent change. Example: avgvol5 "2,000" and
     * accVolume 3,000 give %CMPR 150. Change and percent are plain numbers without sign or suffix,
     * and the volume columns use color -1.
     */
    private void updateCmprRow(int rowIndex, double last, long accVolume, QuoteBook.Quote stock) {
        try {
            GridRow gridRow = cmprTable.getRow(rowIndex);
            // The average volume is read back from the row's own label, so updateCmprData must set
            // avgvol5 before calling this; a label that does not parse after removing commas
            // throws here, before any cell changes, and the error is logged.
            double avgVolume5 = Double.parseDouble(gridRow.getState("avgvol5").label.replace(",", ""));
            double newChg = 0.0;
            // A non-positive average volume leaves %CMPR at 0.
            double cmpr = avgVolume5 > 0.0 ? (double) accVolume / avgVolume5 * 100.0 : 0.0;
            int yellowColor = AppSession.ColorPalette.yellowColor;
            double newPct;
            int newColor;
            if (last == 0.0) {
                last = stock.priorClose;
                newColor = yellowColor;
                newPct = 0.0;
            } else {
                double prior = stock.priorClose;
                if (prior > 0.0) {
                    newChg = last - prior;
                    newPct = 100.0 * ((last - prior) / prior);
                    newColor = TradeHelper.getOptionPriceTrend(last, stock);
                } else {
                    newColor = yellowColor;
                    newPct = 0.0;
                }
            }
            gridRow.getState("tradevol").setLabel(ValueFormatter.formatKiloCount(accVolume, true, 9));
            gridRow.getState("cmpr").setLabel(ValueFormatter.formatNumber(cmpr));
            gridRow.getState("prior").setLabel(ValueFormatter.formatNumber(stock.priorClose));
            gridRow.getState("last").setLabel(ValueFormatter.formatNumber(last));
            gridRow.getState("chg").setLabel(ValueFormatter.formatNumber(newChg));
            gridRow.getState("pchg").setLabel(ValueFormatter.formatNumber(newPct));
            gridRow.getState("stock").color = newColor;
            gridRow.getState("avgvol5").color = -1;
            gridRow.getState("tradevol").color = -1;
            gridRow.getState("cmpr").color = -1;
            gridRow.getState("prior").color = yellowColor;
            gridRow.getState("last").color = newColor;
            gridRow.getState("chg").color = newColor;
            gridRow.getState("pchg").color = newColor;
        } catch (Exception ex) {
            AppSession.logError("UpdateLastPriceBBOcmpr", ex);
        }
    }

    /**
     * Writes one last-sale row. rowIndex -1 builds a new row and inserts it at the top, which is
     * how live L+ trades arrive; a row index overwrites that row, which is how updateQuoteControl
     * lays out the snapshot in record order. Side "B" is amber, "S" pink, anything else color -1.
     */
    private void updateLastSaleTicker(double price, String trade, long volume, String transTime, int rowIndex,
                                      QuoteBook.Quote stock) {
        try {
            GridRow gridRow;
            if (rowIndex == -1) {
                gridRow = lastSaleTable.createRow();
            } else {
                gridRow = lastSaleTable.getRow(rowIndex);
            }
            gridRow.getState("volume").label = ValueFormatter.formatAmount(volume, true);
            // Main-board prices use two decimals here regardless of the quote.
            gridRow.getState("price").label = ValueFormatter.formatNumber(price, 2);
            gridRow.getState("side").label = trade;
            gridRow.getState("time").label = ValueFormatter.toTwentyFourHour(transTime);
            gridRow.getState("price").color = TradeHelper.getOptionPriceTrend(price, stock);
            if (trade.equals("B")) {
                gridRow.getState("volume").color = AppSession.ColorPalette.amberColor;
                gridRow.getState("side").color = AppSession.ColorPalette.amberColor;
            } else if (trade.equals("S")) {
                gridRow.getState("volume").color = AppSession.ColorPalette.pinkColor;
                gridRow.getState("side").color = AppSession.ColorPalette.pinkColor;
            } else {
                gridRow.getState("volume").color = -1;
                gridRow.getState("side").color = -1;
            }
            gridRow.getState("time").color = -1;
            // The new row is filled first and inserted only after every cell is set.
            if (rowIndex == -1) {
                lastSaleTable.insertRow(0, gridRow, true);
            }
        } catch (Exception e) {
            AppSession.logError("UpdateLastSaleTickerInfo", e);
        }
    }

    /**
     * Series version of updateLastSaleTicker: prices use stock.decimals and colors come from
     * getPriceTrend; unlike the main-board version it leaves the time cell's color as it was.
     */
    private void updateTfexLastSaleTicker(double price, String trade, long volume, String transTime, int rowIndex,
                                          OrderBook.Order stock) {
        try {
            GridRow gridRow;
            if (rowIndex == -1) {
                gridRow = lastSaleTable.createRow();
            } else {
                gridRow = lastSaleTable.getRow(rowIndex);
            }
            gridRow.getState("volume").setLabel(ValueFormatter.formatAmount(volume, true));
            gridRow.getState("price").setLabel(ValueFormatter.formatNumber(price, stock.decimals));
            gridRow.getState("side").setLabel(trade);
            gridRow.getState("time").setLabel(ValueFormatter.toTwentyFourHour(transTime));
            gridRow.getState("price").color = TradeHelper.getPriceTrend(price, stock);
            if (trade.equals("B")) {
                gridRow.getState("volume").color = AppSession.ColorPalette.amberColor;
                gridRow.getState("side").color = AppSession.ColorPalette.amberColor;
            } else if (trade.equals("S")) {
                gridRow.getState("volume").color = AppSession.ColorPalette.pinkColor;
                gridRow.getState("side").color = AppSession.ColorPalette.pinkColor;
            } else {
                gridRow.getState("volume").color = -1;
                gridRow.getState("side").color = -1;
            }
            if (rowIndex == -1) {
                lastSaleTable.insertRow(0, gridRow, true);
            }
        } catch (Exception e) {
            AppSession.logError("UpdateLastSaleTickerInfo", e);
        }
    }

    /**
     * Sets dealTable's main row. Main-board quotes get two rows labelled Main and Biglot, so
     * updateBigLot has row 1 to write into; a series gets one row whose name cell is left as it
     * was. The deals, volume and value cells of row 0 are always yellow.
     */
    private void updateMainBoardValue(int deals, long volume, double value) {
        try {
            if (isMainBoard) {
                dealTable.setRowCount(2);
                dealTable.getRow(0).getState("deals").setLabel(ValueFormatter.formatKiloCount(deals, true, 9));
                dealTable.getRow(0).getState("volume").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
                dealTable.getRow(0).getState("value").setLabel(ValueFormatter.formatAmount(value, true));
                dealTable.getRow(0).getState("name").setLabel("Main");
                dealTable.getRow(1).getState("name").setLabel("Biglot");
            } else {
                dealTable.setRowCount(1);
                dealTable.getRow(0).getState("deals").setLabel(ValueFormatter.formatKiloCount(deals, true, 9));
                dealTable.getRow(0).getState("volume").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
                dealTable.getRow(0).getState("value").setLabel(ValueFormatter.formatAmount(value, true));
            }
            dealTable.getRow(0).getState("deals").color = AppSession.ColorPalette.yellowColor;
            dealTable.getRow(0).getState("volume").color = AppSession.ColorPalette.yellowColor;
            dealTable.getRow(0).getState("value").color = AppSession.ColorPalette.yellowColor;
        } catch (Exception ex) {
            AppSession.logError("UpdateMainBoardValue", ex);
        }
    }

    // "P" shows a projected open price highlighted, "O" shows an actual open price
    private void updateOpenPrice(String type, int openNo, double price, QuoteBook.Quote stock) {
        // Slot openNo 1 or 2 maps to open1 or open2; other slots change nothing. A positive "P"
        // price fills the label with its trend color and draws the text in the background color,
        // and a non-positive "P" price blanks the text and fill; an "O" price is drawn as colored
        // text on background fill. type is trimmed, and values other than "P" or "O" change
        // nothing.
        try {
            String value = ValueFormatter.formatNumber(price, 2);
            if (type.trim().equals("P")) {
                int newColor = TradeHelper.getOptionPriceTrend(price, stock);
                if (openNo == 1) {
                    if (price > 0.0) {
                        infoSection.getItem("open1").text = value;
                        infoSection.getItem("open1").fillColor = newColor;
                    } else {
                        infoSection.getItem("open1").text = "";
                        infoSection.getItem("open1").fillColor = backgroundColor;
                    }
                    infoSection.getItem("open1").color = backgroundColor;
                } else if (openNo == 2) {
                    if (price > 0.0) {
                        infoSection.getItem("open2").text = value;
                        infoSection.getItem("open2").fillColor = newColor;
                    } else {
                        infoSection.getItem("open2").text = "";
                        infoSection.getItem("open2").fillColor = backgroundColor;
                    }
                    infoSection.getItem("open2").color = backgroundColor;
                }
            } else if (type.trim().equals("O")) {
                if (openNo == 1) {
                    infoSection.getItem("open1").text = value;
                    infoSection.getItem("open1").fillColor = backgroundColor;
                    infoSection.getItem("open1").color = TradeHelper.getOptionPriceTrend(price, stock);
                } else if (openNo == 2) {
                    infoSection.getItem("open2").text = value;
                    infoSection.getItem("open2").fillColor = backgroundColor;
                    infoSection.getItem("open2").color = TradeHelper.getOptionPriceTrend(price, stock);
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateOpenOrProjectOpenPrice", e);
        }
    }

    // codes 7, 9 and 23 are projected open prices, 11, 10 and 24 actual open prices
    private void updateOpenPriceTfex(String zaCode, double priceVal, OrderBook.Order stock) {
        // A projected code with a zero price removes the highlight but keeps the earlier text; an
        // actual-open code with a zero price changes nothing. Codes outside the six handled, such
        // as an index code passed from handleOrder that none of the cases match, leave every label
        // untouched.
        try {
            switch (zaCode) {
                case "7":
                    if (priceVal != 0.0) {
                        tfexInfoSection.getItem("open1").text = ValueFormatter.formatNumber(priceVal, stock.decimals);
                        tfexInfoSection.getItem("open1").fillColor = TradeHelper.getPriceTrend(priceVal, stock);
                        tfexInfoSection.getItem("open1").color = backgroundColor;
                    } else {
                        tfexInfoSection.getItem("open1").fillColor = backgroundColor;
                    }
                    break;
                case "9":
                    if (priceVal != 0.0) {
                        tfexInfoSection.getItem("open2").text = ValueFormatter.formatNumber(priceVal, stock.decimals);
                        tfexInfoSection.getItem("open2").fillColor = TradeHelper.getPriceTrend(priceVal, stock);
                        tfexInfoSection.getItem("open2").color = backgroundColor;
                    } else {
                        tfexInfoSection.getItem("open2").fillColor = backgroundColor;
                    }
                    break;
                case "10":
                    if (priceVal != 0.0) {
                        tfexInfoSection.getItem("open2").text = ValueFormatter.formatNumber(priceVal, stock.decimals);
                        tfexInfoSection.getItem("open2").fillColor = backgroundColor;
                        tfexInfoSection.getItem("open2").color = TradeHelper.getPriceTrend(priceVal, stock);
                    }
                    break;
                case "11":
                    if (priceVal != 0.0) {
                        tfexInfoSection.getItem("open1").text = ValueFormatter.formatNumber(priceVal, stock.decimals);
                        tfexInfoSection.getItem("open1").fillColor = backgroundColor;
                        tfexInfoSection.getItem("open1").color = TradeHelper.getPriceTrend(priceVal, stock);
                    }
                    break;
                case "23":
                    if (priceVal != 0.0) {
                        tfexInfoSection.getItem("open3").text = ValueFormatter.formatNumber(priceVal, stock.decimals);
                        tfexInfoSection.getItem("open3").fillColor = TradeHelper.getPriceTrend(priceVal, stock);
                        tfexInfoSection.getItem("open3").color = backgroundColor;
                    } else {
                        tfexInfoSection.getItem("open3").fillColor = backgroundColor;
                    }
                    break;
                case "24":
                    if (priceVal != 0.0) {
                        tfexInfoSection.getItem("open3").text = ValueFormatter.formatNumber(priceVal, stock.decimals);
                        tfexInfoSection.getItem("open3").fillColor = backgroundColor;
                        tfexInfoSection.getItem("open3").color = TradeHelper.getPriceTrend(priceVal, stock);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateOpenOrProjectOpenPriceTFEX", ex);
        }
    }

    /**
     * Builds every section, table, bar and button with positions in column and row units, attaches
     * the listeners and, when AppSession.isUserChanged is set, loads a symbol into the panel at
     * once. Label ids without a leading "@" are the keys later passed to getItem; "@" ids hold
     * captions. An exception is logged and leaves the remaining sections unbuilt, so later calls
     * reach null fields and log again.
     */
    private void initView() {
        try {
            backgroundColor = AppSession.appResources.getColor(R.color.colorBackground);
            int yellowColor = AppSession.ColorPalette.yellowColor;
            int amberColor = AppSession.ColorPalette.amberColor;
            int pinkColor = AppSession.ColorPalette.pinkColor;

            // priceSection holds the symbol name, last, change, percent change and average;
            // updateLastPrice, updateAllVolume and updateAllVolumeTfex write them.
            priceSection = new ChartView("intzaPrice", columnUnit, viewWidth, rowUnit, 0f, 2.2f, 38.0f, 4.2f);
            priceSection.addLabel("stockname", "", 0.5f, 2.0f, 1.0f, 20.0f, Color.LTGRAY, -10.0f, false, Paint.Align.LEFT);
            priceSection.addLabel("last", "", 15f, 3.2f, 1.0f, 9.0f, yellowColor, 9.0f, false, Paint.Align.RIGHT);
            priceSection.addLabel("chg", "", 25.5f, 2.6f, 1.0f, 7.0f, yellowColor, -1f, false, Paint.Align.LEFT);
            priceSection.addLabel("pchg", "", 25.5f, 3.2f, 1.0f, 7.0f, yellowColor, -1f, false, Paint.Align.LEFT);
            priceSection.addLabel("@avg", "Avg", 31f, 2.3f, 1.0f, 7.0f, Color.LTGRAY, 0f, false, Paint.Align.RIGHT);
            priceSection.addLabel("avg", "", 31f, 3.2f, 1.0f, 7.0f, yellowColor, 0f, false, Paint.Align.RIGHT);

            // infoSection serves main-board quotes; its open, buy and sell volumes are the inputs
            // whose shares feed the pie added below.
            infoSection = new ChartView("intzaInfo", columnUnit, viewWidth, rowUnit, 38.5f, 2.2f, 67f, 11.3f);
            // column 1
            infoSection.addLabel("@open", "Open", 38.5f, 2.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("open_vol", "", 43f, 2.2f, 1.0f, 11.0f, Color.WHITE, 0.0f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@buy", "Buy", 38.5f, 3.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("buy_vol", "", 43f, 3.2f, 1.0f, 11.0f, amberColor, 0.0f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@sell", "Sell", 38.5f, 4.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("sell_vol", "", 43f, 4.2f, 1.0f, 11.0f, pinkColor, 0.0f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@prev", "Prev", 38.5f, 5.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("prev", "", 43f, 5.2f, 1.0f, 6.0f, yellowColor, -1f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@high", "High", 38.5f, 6.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("high", "", 43f, 6.2f, 1.0f, 6.0f, Color.YELLOW, -5.0f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@low", "Low", 38.5f, 7.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("low", "", 43f, 7.2f, 1.0f, 6.0f, Color.YELLOW, -5.0f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@flag", "Flag", 38.5f, 10.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("flag", "", 43f, 10.2f, 1.0f, 6.0f, yellowColor, -2.0f, false, Paint.Align.RIGHT);
            // column 2
            infoSection.addLabel("@hl52w", "H/L 52W", 49.5f, 6.2f, 1.0f, 6.0f, Color.LTGRAY, -3f, false, Paint.Align.LEFT);
            infoSection.addLabel("h52w", "", 57f, 6.2f, 1.0f, 4.0f, AppSession.ColorPalette.greenColor, -5f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@sep52w", "/", 61f, 6.2f, 1.0f, 1.0f, Color.LTGRAY, -2.0f, false, Paint.Align.CENTER);
            infoSection.addLabel("l52w", "", 62f, 6.2f, 1.0f, 4.0f, AppSession.ColorPalette.redColor, -5f, false, Paint.Align.LEFT);
            infoSection.addLabel("@ceiling", "C/F", 49.5f, 7.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("ceiling", "", 57f, 7.2f, 1.0f, 4.0f, Color.CYAN, -5f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@floor", "/", 61f, 7.2f, 1.0f, 1.0f, Color.LTGRAY, -2.0f, false, Paint.Align.CENTER);
            infoSection.addLabel("floor", "", 62f, 7.2f, 1.0f, 4.0f, Color.MAGENTA, -5f, false, Paint.Align.LEFT);
            infoSection.addLabel("@im", "IM%", 38.5f, 8.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("im", "", 43f, 8.2f, 1.0f, 6.0f, Color.YELLOW, -1f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@open1", "Open1/2", 49.5f, 8.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("open1", "", 57f, 8.2f, 1.0f, 4.0f, Color.CYAN, -5f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@open2", "/", 61f, 8.2f, 1.0f, 1.0f, Color.LTGRAY, -2.0f, false, Paint.Align.CENTER);
            infoSection.addLabel("open2", "", 62f, 8.2f, 1.0f, 4.0f, Color.MAGENTA, -5f, false, Paint.Align.LEFT);
            infoSection.addLabel("@poclose", "Prj.Cls", 38.5f, 9.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("poclose", "", 43f, 9.2f, 1.0f, 6.0f, Color.YELLOW, -5f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@prjvol", "Prj.Vol", 49.5f, 9.2f, 1.0f, 6.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("prjvol", "", 57.5f, 9.2f, 1.0f, 8.5f, Color.YELLOW, -1f, false, Paint.Align.RIGHT);
            infoSection.addLabel("@expire", "Expire", 49.5f, 10.2f, 1.0f, 6.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            infoSection.addLabel("expire", "", 57.5f, 10.2f, 1.0f, 8.5f, yellowColor, -1f, false, Paint.Align.RIGHT);
            // The pie's text is set by updateAllVolume to three percentages joined by "#".
            infoSection.addPie("pie", 56f, 2.3f, 3.9f, 9.0f, 0.0f);

            // Same area as infoSection; once a symbol is chosen, setNewStockInfo enables only one
            // of the two.
            tfexInfoSection = new ChartView("intzaInfoTFEX", columnUnit, viewWidth, rowUnit, 38.5f, 2.2f, 67f, 11.3f);
            // column 1
            tfexInfoSection.addLabel("@open", "Open", 38.5f, 2.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("open_vol", "", 43f, 2.2f, 1.0f, 9.0f, Color.WHITE, 0f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@long", "Long", 38.5f, 3.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("long_vol", "", 43f, 3.2f, 1.0f, 9.0f, amberColor, 0f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@short", "Short", 38.5f, 4.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("short_vol", "", 43f, 4.2f, 1.0f, 9.0f, pinkColor, 0f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@psettle", "P.Settle", 38.5f, 5.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("psettle", "", 43.5f, 5.2f, 1.0f, 7.0f, yellowColor, -2.0f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@basis", "Basis", 38.5f, 6.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("basis", "", 43.5f, 6.2f, 1.0f, 7.0f, Color.YELLOW, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@open1", "Open1", 38.5f, 7.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("open1", "", 43.5f, 7.2f, 1.0f, 7.0f, Color.YELLOW, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@open2", "Open2", 38.5f, 8.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("open2", "", 43.5f, 8.2f, 1.0f, 7.0f, Color.YELLOW, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@open3", "Open3", 38.5f, 9.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("open3", "", 43.5f, 9.2f, 1.0f, 7.0f, Color.YELLOW, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@pclose", "P.Close", 38.5f, 10.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("pclose", "", 43.5f, 10.2f, 1.0f, 7.0f, Color.YELLOW, -5f, false, Paint.Align.RIGHT);
            // column 2
            tfexInfoSection.addLabel("@ceiling", "C/F", 50.5f, 6.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("ceiling", "", 55.5f, 6.2f, 1.0f, 4.0f, Color.CYAN, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@floor", "/", 59.5f, 6.2f, 1.0f, 1.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("floor", "", 61.5f, 6.2f, 1.0f, 4.5f, Color.MAGENTA, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@high", "H/L", 50.5f, 7.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("high", "", 55.5f, 7.2f, 1.0f, 4.0f, Color.YELLOW, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@low", "/", 59.5f, 7.2f, 1.0f, 1.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("low", "", 61.5f, 7.2f, 1.0f, 4.5f, Color.YELLOW, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@settle", "Settle", 50.5f, 8.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("settle", "", 56.5f, 8.2f, 1.0f, 9.5f, yellowColor, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@oi", "OI", 50.5f, 9.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("oi", "", 56.5f, 9.2f, 1.0f, 9.5f, yellowColor, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("@multiplier", "Multiply", 50.5f, 10.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("multiplier", "", 56.5f, 10.2f, 1.0f, 9.5f, yellowColor, -5f, false, Paint.Align.RIGHT);
            tfexInfoSection.addLabel("underlyingname", "", 67.5f, 10.2f, 1.0f, 6f, Color.CYAN, -2f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("@last", "Last", 84.5f, 10.2f, 1.0f, 5.0f, Color.LTGRAY, -2.0f, false, Paint.Align.LEFT);
            tfexInfoSection.addLabel("last", "", 89.5f, 10.2f, 1.0f, 6.0f, yellowColor, -2f, false, Paint.Align.LEFT);
            // Filled by updateAllVolumeTfex in the same "#" format as the main-board pie.
            tfexInfoSection.addPie("pietfex", 56.0f, 2.3f, 3.9f, 9.0f, 0.0f);

            // Holds the first trading date written by updateTfexControl; it is enabled together
            // with tfexInfoSection.
            mvTfexSection = new ChartView("intzaMVTFEX2", columnUnit, viewWidth, rowUnit, 39f, 8.2f, 70f, 9.2f);
            mvTfexSection.addLabel("@first", "First", 39f, 8.2f, 1.0f, 5.0f, Color.LTGRAY, 0f, false, Paint.Align.LEFT);
            mvTfexSection.addLabel("first", "", 45f, 8.2f, 1.0f, 10f, Color.YELLOW, 0f, false, Paint.Align.RIGHT);
            mvTfexSection.addLabel("@last", "Last", 55f, 8.2f, 1.0f, 5.0f, Color.LTGRAY, 0f, false, Paint.Align.LEFT);
            mvTfexSection.addLabel("last", "", 62f, 8.2f, 1.0f, 8f, Color.YELLOW, 0f, false, Paint.Align.RIGHT);

            // Both series sections start disabled; setNewStockInfo enables them when a series is
            // chosen.
            mvTfexSection.enabled = false;
            tfexInfoSection.enabled = false;

            // Two rows: row 0 for main or series totals, row 1 for big-lot totals;
            // updateMainBoardValue later sets the count to two or one.
            dealTable = new TableView("intzaDeal"
                    , 67.5f, 8.3f, 32.0f
                    , columnUnit, viewWidth, rowUnit - 1.0f
                    , 2, 2, true, false);
            dealTable.addColumn("name", "", 14f, 0f, Paint.Align.LEFT);
            dealTable.addColumnAligned("deals", "Deals", 20f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            dealTable.addColumnAligned("volume", "Volume", 33f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            dealTable.addColumnAligned("value", "Value", 33f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            dealTable.footerLineColor = Color.LTGRAY;
            dealTable.reload();

            // Five rows, row i holding depth level i+1, filled by updateBboBidSide or
            // updateTfexTopPrice.
            topPriceTable = new TableView("intzaTP"
                    , 0.5f, 4.2f, 37.5f
                    , columnUnit, viewWidth, rowUnit
                    , 5, 5, true, false);
            topPriceTable.addColumnAligned("bidvol", "Volume", 30f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            topPriceTable.addColumnAligned("bid", "Bid", 20f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            topPriceTable.addColumnAligned("offer", "Offer", 20f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            topPriceTable.addColumnAligned("offvol", "Volume", 30f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            topPriceTable.reload();

            // Unlike the other views, the bar receives a pixel Rect computed here from viewWidth
            // and columnUnit.
            bidOfferBar = new ProgressBarView("intzaBarChart", new Rect((int) (0.5f * viewWidth), (int) (columnUnit * 10.3f)
                    , (int) (viewWidth * 38.0f), (int) (columnUnit * 11.1)), rowUnit - 6.0f, false);

            // Five visible rows; live trades are inserted at row 0 by the ticker methods.
            lastSaleTable = new TableView("intzaInfoLS", 67.5f, 2.2f, 32f
                    , columnUnit, viewWidth, rowUnit, 5, 5, true, false);
            lastSaleTable.addColumn("side", "B/S", 15f, 0f, Paint.Align.CENTER);
            lastSaleTable.addColumnAligned("volume", "Volume", 35f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSaleTable.addColumnAligned("price", "Price", 20f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSaleTable.addColumnAligned("time", "Time", 30f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            lastSaleTable.reload();

            // Control names below are the ones buttonListener switches on. The selection and sort
            // buttons start with the group and page texts in AppSession, and setBboPage keeps them
            // current.
            float buttonHeight = (float) (columnUnit * 1.1);
            controlPanel = new ControlPanel(viewWidth, rowUnit - 1.0f);
            controlPanel.addSimpleButton(3, "selection", AppSession.orderFilterDate, 0.5f, columnUnit * 11.3f, 15.0f, buttonHeight);
            controlPanel.addSimpleButton(3, "sort", AppSession.orderFilterStatus, 16.5f, columnUnit * 11.3f, 17.0f, buttonHeight);
            controlPanel.getControl("selection").textColor = Color.LTGRAY;
            controlPanel.getControl("sort").textColor = Color.LTGRAY;
            Bitmap searchIcon = BitmapFactory.decodeResource(AppSession.appResources, R.drawable.search_symbol);
            // Icon button that opens the find-stock dialog; its text is the current symbol, and
            // resizeSymbol shrinks its font for long names.
            controlPanel.addIconButton(1, "stock", searchIcon, ""
                    , 0.5f, columnUnit * 3.0f, 14.0f, columnUnit, 0f, 0f, true);
            controlPanel.getControl("stock").textColor = Color.BLACK;
            // Loading overlays shown and hidden by setInfoLoading and setBboLoading.
            controlPanel.addSimpleButton(5, "splashInfo", "Loading...", 45f, columnUnit * 6f, 12f, columnUnit * 1.1f);
            controlPanel.addSimpleButton(5, "splashBBO", "Loading...", 45f, columnUnit * 16f, 12f, columnUnit * 1.1f);
            controlPanel.getControl("splashInfo").visible = false;
            controlPanel.getControl("splashBBO").visible = false;
            // splashGraph and btnReload start hidden; a btnReload press reaches buttonListener's
            // default case, which reloads the page.
            controlPanel.addSimpleButton(7, "splashGraph", "Loading...", 75f, columnUnit * 5.0f, 10f, columnUnit);
            controlPanel.addSimpleButton(7, "btnReload", "Reload", 94.3f, columnUnit * 4.5f, 5.0f, columnUnit);
            controlPanel.getControl("btnReload").strokeColor = Color.LTGRAY;
            controlPanel.getControl("btnReload").fillColor = Color.BLACK;
            controlPanel.getControl("btnReload").textColor = Color.LTGRAY;
            controlPanel.getControl("btnReload").textSize = rowUnit - 3.5f;
            controlPanel.getControl("btnReload").visible = false;
            controlPanel.getControl("splashGraph").strokeColor = Color.LTGRAY;
            controlPanel.getControl("splashGraph").fillColor = Color.rgb(20, 20, 20);
            controlPanel.getControl("splashGraph").textColor = Color.LTGRAY;
            controlPanel.getControl("splashGraph").visible = false;
            controlPanel.getControl("splashGraph").textSize = rowUnit - 5.0F;
            controlPanel.setListener(buttonListener);

            int headerColor = Color.argb(255, 0, 128, 255);
            // Group table with 15 rows, the size of a favorite page, and keyColumn "stock", the
            // column that setKeyValue and indexOfKey work on.
            bboTable = new TableView("intzaBBO"
                    , 0.5f, 12.6f, 99f
                    , columnUnit, viewWidth, rowUnit
                    , 15, 10, true, true);
            bboTable.addColumnAligned("stock", "Symbol", 17f, 0f, Paint.Align.LEFT, Paint.Align.LEFT);
            bboTable.addColumnAligned("last", "Last", 8f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("chg", "Chg", 8f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("pchg", "%Chg", 8f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("avg", "Avg", 9f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("popc", "PO/PC", 9f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("bidvol", "Volume", 11f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("bid", "Bid", 8f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("offer", "Offer", 8f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("offvol", "Volume", 11f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumn("bidofferpct", "%Bids", 8f, 0f, Paint.Align.CENTER);
            bboTable.addColumnAligned("mvol", "AccVol", 12f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            bboTable.addColumnAligned("mval", "AccVal", 12f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            // The bidofferpct cell is turned into a percent bar whose values come from
            // updateBarChartBidPct and updateBarChartBidPctBySide.
            bboTable.enablePercentBar("bidofferpct");
            bboTable.setColumnTitleColor("chg", headerColor);
            bboTable.setColumnTitleColor("pchg", headerColor);
            bboTable.setColumnTitleColor("avg", headerColor);
            bboTable.setColumnTitleColor("popc", headerColor);
            bboTable.setColumnTitleColor("mvol", headerColor);
            bboTable.setColumnTitleColor("mval", headerColor);
            bboTable.keyColumn = "stock";
            // Only one of chg and pchg is visible, per AppSession.priceChangeMode; switchColumns
            // flips them and stores the new mode.
            bboTable.setColumnVisible("chg", AppSession.priceChangeMode.equals("chg"));
            bboTable.setColumnVisible("pchg", AppSession.priceChangeMode.equals("pchg"));
            // mvol and popc start hidden, so the table first shows mval and avg.
            bboTable.setColumnVisible("mvol", false);
            bboTable.setColumnVisible("popc", false);
            bboTable.showRowBorder = true;
            bboTable.reload();
            bboTable.setClickListener(columnClickListener);

            // Shares bboTable's area and starts hidden until setBboPage opens the %CMPR group.
            cmprTable = new TableView("intzaBBOcmpr"
                    , 0.5f, 12.6f, 99f
                    , columnUnit, viewWidth, rowUnit
                    , 15, 10, true, true);
            cmprTable.addColumnAligned("stock", "Symbol", 20f, 0f, Paint.Align.LEFT, Paint.Align.LEFT);
            cmprTable.addColumnAligned("avgvol5", "AVG Vol5", 15f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            cmprTable.addColumnAligned("tradevol", "TradeVol", 15f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            cmprTable.addColumnAligned("cmpr", "%CMPR", 10f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            cmprTable.addColumnAligned("prior", "Prev", 10f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            cmprTable.addColumnAligned("last", "Last", 10f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            cmprTable.addColumnAligned("chg", "Chg", 10f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            cmprTable.addColumnAligned("pchg", "%Chg", 10f, 0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            cmprTable.keyColumn = "stock";
            cmprTable.showRowBorder = true;
            cmprTable.reload();
            cmprTable.setClickListener(columnClickListener);
            cmprTable.visible = false;

            // Changes reported by any of these views redraw only their own bounds through
            // tableChangeListener.
            topPriceTable.setRefreshListener(tableChangeListener);
            infoSection.setListener(tableChangeListener);
            priceSection.setListener(tableChangeListener);
            bboTable.setRefreshListener(tableChangeListener);
            cmprTable.setRefreshListener(tableChangeListener);
            tfexInfoSection.setListener(tableChangeListener);
            dealTable.setRefreshListener(tableChangeListener);
            bboTable.setClickListener(columnClickListener);
            bboTable.setScrollListener(invalidateListener);
            cmprTable.setScrollListener(invalidateListener);

            // AppSession.pendingOrderQty, when not blank, is loaded as the symbol in preference to
            // AppSession.orderFilterMarket.
            if (AppSession.isUserChanged) {
                if (!TextUtils.isEmpty(AppSession.pendingOrderQty.trim())) {
                    setNewStockInfo(AppSession.pendingOrderQty);
                    return;
                }
                setNewStockInfo(AppSession.orderFilterMarket);
            }
        } catch (Exception ex) {
            AppSession.logError("QuoteViewTabEx : InitView", ex);
        }
    }

    /**
     * Shows a positive projected price in the PO/PC cell with Double.toString, so 12.5 appears as
     * "12.5" without the table's number formatting; zero or negative values leave the cell as it
     * was.
     */
    private void updateBboPopc(int rowIndex, double popc, QuoteBook.Quote stock) {
        try {
            GridRow gridRow = bboTable.getRow(rowIndex);
            if (popc > 0.0) {
                gridRow.getState("popc").label = Double.toString(popc);
                gridRow.getState("popc").color = TradeHelper.getOptionPriceTrend(popc, stock);
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateLastPriceBBO", ex);
        }
    }

    /**
     * Target of invalidateListener: redraws the scrolled table's bounds.
     */
    private void onTableRefresh(TableView table) {
        invalidateRect(table.getBounds());
    }

    /**
     * Series counterpart of updateBboPopc, coloring with getPriceTrend.
     */
    private void updateTfexBboPopc(int rowIndex, double popc, OrderBook.Order stock) {
        try {
            GridRow gridRow = bboTable.getRow(rowIndex);
            if (popc > 0.0) {
                gridRow.getState("popc").label = Double.toString(popc);
                gridRow.getState("popc").color = TradeHelper.getPriceTrend(popc, stock);
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateLastPriceBBO", ex);
        }
    }

    /**
     * Sets high and low in infoSection, each colored against the quote by the trend helper.
     */
    private void updatePriceInfo(double high, double low, QuoteBook.Quote stock) {
        try {
            infoSection.getItem("high").setText(ValueFormatter.formatNumber(high));
            infoSection.getItem("high").color = TradeHelper.getOptionPriceTrend(high, stock);
            infoSection.getItem("low").setText(ValueFormatter.formatNumber(low));
            infoSection.getItem("low").color = TradeHelper.getOptionPriceTrend(low, stock);
        } catch (Exception ex) {
            AppSession.logError("UpdatePriceInfo", ex);
        }
    }

    /**
     * Sets high and low in tfexInfoSection with formatNumber's default decimals rather than
     * stock.decimals.
     */
    private void updateTfexPriceInfo(double high, double low, OrderBook.Order stock) {
        try {
            tfexInfoSection.getItem("high").text = ValueFormatter.formatNumber(high);
            tfexInfoSection.getItem("high").color = TradeHelper.getPriceTrend(high, stock);
            tfexInfoSection.getItem("low").text = ValueFormatter.formatNumber(low);
            tfexInfoSection.getItem("low").color = TradeHelper.getPriceTrend(low, stock);
        } catch (Exception e) {
            AppSession.logError("UpdatePriceInfoTFEX", e);
        }
    }

    /**
     * Writes the projected close into infoSection; its color is computed against the
     * mainBoardStock field, not a parameter, so it reflects the panel's main-board quote.
     */
    private void updateProjectedClose(double price) {
        try {
            infoSection.getItem("poclose").text = ValueFormatter.formatNumber(price);
            infoSection.getItem("poclose").color = TradeHelper.getOptionPriceTrend(price, mainBoardStock);
        } catch (Exception ex) {
            AppSession.logError("UpdateProjectedClosePrice", ex);
        }
    }

    /**
     * A positive volume is shown with formatKiloCount; zero or a negative value such as the -1
     * sent for OS messages blanks the label.
     */
    private void updateProjectedVolume(long volume) {
        try {
            if (volume > 0L) {
                infoSection.getItem("prjvol").text = ValueFormatter.formatKiloCount(volume, true, 7);
            } else {
                infoSection.getItem("prjvol").text = "";
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateProjectedVolume", ex);
        }
    }

    /**
     * Clears the main-board sections and fills them from stockInfoData, which
     * LoadStockInfoListener loads. It writes ceiling into stock.ceiling and floor into stock.floor,
     * because the trend color helpers read those fields.
     */
    private void updateQuoteControl(String symbol) {
        // The five sections are cleared first, so a response with no items leaves them blank.
        try {
            priceSection.resetText();
            infoSection.resetText();
            dealTable.clearAllText();
            topPriceTable.clearAllText();
            lastSaleTable.clearAllText();

            if (stockInfoData.getItems().size() > 0) {
                // The quote is looked up again by the given symbol rather than taken from
                // mainBoardStock.
                QuoteBook.Quote stock = AppSession.stockStore.getQuoteBySymbol(symbol);
                if (stockInfoData.containsRecord("security_stat")
                        && stockInfoData.getRecord("security_stat").getRows().size() > 0) {
                    ValueIndex item = stockInfoData.getRecord("security_stat").getRow(0);

                    // Both sides go through updateBboBidSide, which stores the level volumes, so
                    // after the second call the bar shows this symbol's bid share.
                    updateBboBidSide("B", item.lookup("bid_price1").toString(), item.lookup("bid_price2").toString(),
                            item.lookup("bid_price3").toString(), item.lookup("bid_price4").toString(),
                            item.lookup("bid_price5").toString(),
                            ValueFormatter.toLong(item.lookup("bid_volume1").toString()),
                            ValueFormatter.toLong(item.lookup("bid_volume2").toString()),
                            ValueFormatter.toLong(item.lookup("bid_volume3").toString()),
                            ValueFormatter.toLong(item.lookup("bid_volume4").toString()),
                            ValueFormatter.toLong(item.lookup("bid_volume5").toString()), stock);
                    updateBboBidSide("S", item.lookup("offer_price1").toString(), item.lookup("offer_price2").toString(),
                            item.lookup("offer_price3").toString(), item.lookup("offer_price4").toString(),
                            item.lookup("offer_price5").toString(),
                            ValueFormatter.toLong(item.lookup("offer_volume1").toString()),
                            ValueFormatter.toLong(item.lookup("offer_volume2").toString()),
                            ValueFormatter.toLong(item.lookup("offer_volume3").toString()),
                            ValueFormatter.toLong(item.lookup("offer_volume4").toString()),
                            ValueFormatter.toLong(item.lookup("offer_volume5").toString()), stock);

                    priceSection.getItem("stockname").text = item.lookup("security_name").toString();

                    double ceiling = ValueFormatter.toDouble(item.lookup("ceiling").toString());
                    stock.ceiling = ceiling;
                    double floor = ValueFormatter.toDouble(item.lookup("floor").toString());
                    stock.floor = floor;
                    double high52 = ValueFormatter.toDouble(item.lookup("high52w").toString());
                    double low52 = ValueFormatter.toDouble(item.lookup("low52w").toString());

                    infoSection.getItem("ceiling").text = ValueFormatter.formatNumber(ceiling);
                    infoSection.getItem("floor").text = ValueFormatter.formatNumber(floor);
                    infoSection.getItem("prev").text = ValueFormatter.formatNumber(stock.priorClose);
                    // AppSession.isParValue switches the row between the par value with five
                    // decimals and the margin rate with a "%" suffix, changing its caption too.
                    if (AppSession.isParValue) {
                        infoSection.getItem("@im").text = "Par";
                        infoSection.getItem("im").text = ValueFormatter.formatNumber(item.lookup("par_value"), 5);
                    } else {
                        infoSection.getItem("@im").text = "IM%";
                        infoSection.getItem("im").text = item.lookup("margin_rate").toString() + "%";
                    }
                    infoSection.getItem("h52w").text = ValueFormatter.formatNumber(high52);
                    infoSection.getItem("l52w").text = ValueFormatter.formatNumber(low52);
                    infoSection.getItem("expire").text = ValueFormatter.formatTime(stock.note);
                }
                if (stockInfoData.containsRecord("security_stat")
                        && stockInfoData.getRecord("security_stat").getRows().size() > 0) {
                    ValueIndex item = stockInfoData.getRecord("security_stat").getRow(0);

                    infoSection.getItem("flag").text = item.lookup("display_flag").toString();
                    // updateLastPrice reads mainBoardStock, which setNewStockInfo set to this
                    // symbol before starting the load.
                    updateLastPrice(ValueFormatter.toDouble(item.lookup("last_sale_price").toString()));
                    updatePriceInfo(ValueFormatter.toDouble(item.lookup("high_price").toString()),
                            ValueFormatter.toDouble(item.lookup("low_price").toString()), stock);

                    // tradeModeIndex 1 uses only the first open slot; 2 shows the actual first
                    // open and puts either the projected open or the actual second open in slot 2.
                    // AppSession.lastErrorMessage equal to "P" selects the projected open; other
                    // trade modes leave both slots cleared.
                    int tradeMode = AppSession.tradeModeIndex;
                    if (tradeMode == 1) {
                        if (AppSession.lastErrorMessage.equals("P")) {
                            updateOpenPrice("P", 1, ValueFormatter.toDouble(item.lookup("projected_open").toString()), stock);
                        } else {
                            updateOpenPrice("O", 1, ValueFormatter.toDouble(item.lookup("open_price1").toString()), stock);
                        }
                    } else if (tradeMode == 2) {
                        updateOpenPrice("O", 1, ValueFormatter.toDouble(item.lookup("open_price1").toString()), stock);
                        if (AppSession.lastErrorMessage.equals("P")) {
                            updateOpenPrice("P", 2, ValueFormatter.toDouble(item.lookup("projected_open").toString()), stock);
                        } else {
                            updateOpenPrice("O", 2, ValueFormatter.toDouble(item.lookup("open_price2").toString()), stock);
                        }
                    }

                    // projected_open_volume is shown for "P" and projected_close_volume for "M";
                    // with any other value the prjvol label is not written.
                    if (AppSession.lastErrorMessage.equals("P")) {
                        updateProjectedVolume(ValueFormatter.toLong(item.lookup("projected_open_volume").toString()));
                    }
                    updateProjectedClose(ValueFormatter.toDouble(item.lookup("projected_close").toString()));
                    if (AppSession.lastErrorMessage.equals("M")) {
                        updateProjectedVolume(ValueFormatter.toLong(item.lookup("projected_close_volume").toString()));
                    }
                    // Buy, sell and open volumes feed the pie, and accvalue over accvolume gives
                    // the average shown in priceSection.
                    updateAllVolume(ValueFormatter.toLong(item.lookup("accvolume").toString()),
                            ValueFormatter.toDouble(item.lookup("accvalue").toString()),
                            ValueFormatter.toLong(item.lookup("open_volume").toString()),
                            ValueFormatter.toLong(item.lookup("buy_volume").toString()),
                            ValueFormatter.toLong(item.lookup("sell_volume").toString()), stock);
                    // Main deals go to dealTable row 0 and big-lot totals to row 1, which
                    // updateMainBoardValue has just sized to two rows.
                    updateMainBoardValue(ValueFormatter.toInt(item.lookup("deals").toString()),
                            ValueFormatter.toLong(item.lookup("accvolume").toString()),
                            ValueFormatter.toDouble(item.lookup("accvalue").toString()));
                    updateBigLot(ValueFormatter.toInt(item.lookup("deal_in_biglot").toString()),
                            ValueFormatter.toLong(item.lookup("biglot_accvolume").toString()),
                            ValueFormatter.toDouble(item.lookup("biglot_accvalue").toString()));
                }
                lastSaleTable.clearAllText();
                if (stockInfoData.containsRecord("last_sale")) {
                    Iterator<ValueIndex> iterator = stockInfoData.getRecord("last_sale").getRows().iterator();
                    // Records are written to rows 0, 1, 2 and so on in record order, overwriting
                    // rather than inserting.
                    int i = 0;
                    while (iterator.hasNext()) {
                        ValueIndex rec = iterator.next();
                        updateLastSaleTicker(ValueFormatter.toDouble(rec.lookup("price").toString()), rec.lookup("side").toString(),
                                ValueFormatter.toLong(rec.lookup("volume").toString()), rec.lookup("last_update").toString(), i, stock);
                        i++;
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControl", ex);
        }
    }

    /**
     * Fills the main-board rows of a favorite page from favoriteInfoData. Each record's row is the
     * symbol's position in AppSession's favorite list for favoritePage, not its order in the
     * response, so a page with gaps keeps its layout. The table is redrawn even when there is no
     * data.
     */
    private void updateBboData() {
        try {
            DataSet data = favoriteInfoData;
            if (data != null && data.getItems().size() > 0 && favoriteInfoData.containsRecord("security_info_stat")
                    && favoriteInfoData.getRecord("security_info_stat").getRows().size() > 0) {
                for (ValueIndex rec : favoriteInfoData.getRecord("security_info_stat").getRows()) {
                    QuoteBook.Quote stockFav = AppSession.stockStore.getQuoteById(ValueFormatter.toInt(rec.lookup("security_number").toString()));
                    int rowIndex = AppSession.getFavoriteList(favoritePage).indexOf(stockFav.symbol);
                    // Symbols not on the page's list (-1) or at position 15 or later are skipped,
                    // matching the 15 rows setBboPage gives favorite pages.
                    if (rowIndex > -1 && rowIndex < 15) {
                        bboTable.setKeyValue(rowIndex, stockFav.symbol);
                        // display_flag is stored as the symbol cell's name, separate from its
                        // label.
                        bboTable.getRow(rowIndex).getState("stock").setName(rec.lookup("display_flag").toString());
                        updateBarChartBidPct(rowIndex, ValueFormatter.toDouble(rec.lookup("sumbidvol").toString()),
                                ValueFormatter.toDouble(rec.lookup("sumoffervol").toString()));
                        double last = ValueFormatter.toDouble(rec.lookup("last_sale_price").toString());
                        updateTopPriceBbo(rowIndex, "B", rec.lookup("bid_price1").toString(),
                                ValueFormatter.toLong(rec.lookup("bid_volume1").toString()), stockFav);
                        updateTopPriceBbo(rowIndex, "S", rec.lookup("offer_price1").toString(),
                                ValueFormatter.toLong(rec.lookup("offer_volume1").toString()), stockFav);
                        double pre;
                        // The projected close is used when AppSession.lastErrorMessage is "M", "C"
                        // or "R"; "P" and every other value use the projected open.
                        if (AppSession.lastErrorMessage.equals("P")) {
                            pre = ValueFormatter.toDouble(rec.lookup("projected_open").toString());
                        } else if (!AppSession.lastErrorMessage.equals("M") && !AppSession.lastErrorMessage.equals("C")
                                && !AppSession.lastErrorMessage.equals("R")) {
                            pre = ValueFormatter.toDouble(rec.lookup("projected_open").toString());
                        } else {
                            pre = ValueFormatter.toDouble(rec.lookup("projected_close").toString());
                        }
                        updateBboPrice(rowIndex, last, pre, ValueFormatter.toLong(rec.lookup("accvolume").toString()),
                                ValueFormatter.toDouble(rec.lookup("accvalue").toString()), stockFav);
                        // A positive projected price also goes into the PO/PC cell.
                        updateBboPopc(rowIndex, pre, stockFav);
                    }
                }
            }
            invalidateRect(bboTable.getBounds());
        } catch (Exception ex) {
            AppSession.logError("UpdateToControlBBO", ex);
        }
    }

    /**
     * Series part of a favorite page, filled from favoriteTableData's "Table" record with the same
     * list-position rule and 15-row limit as updateBboData. The five bid and ask quantities are
     * stored on the order object so getTotalBidVolume and getTotalAskVolume give the bar totals;
     * later TP messages in handleOrder replace the same stored volumes.
     */
    private void updateTfexBboData() {
        try {
            DataSet data = favoriteTableData;
            if (data != null && data.containsRecord("Table") && favoriteTableData.getRecord("Table").getRows().size() > 0) {
                for (ValueIndex rec : favoriteTableData.getRecord("Table").getRows()) {
                    OrderBook.Order tfexFav = AppSession.derivStore.getByName(rec.lookup("sSeries").toString());
                    int rowIndex = AppSession.getFavoriteList(favoritePage).indexOf(tfexFav.orderName);
                    if (rowIndex > -1 && rowIndex < 15) {
                        bboTable.setKeyValue(rowIndex, tfexFav.orderName);
                        tfexFav.updateBidVolumes(ValueFormatter.toLong(rec.lookup("iBidQuantity1").toString()),
                                ValueFormatter.toLong(rec.lookup("iBidQuantity2").toString()),
                                ValueFormatter.toLong(rec.lookup("iBidQuantity3").toString()),
                                ValueFormatter.toLong(rec.lookup("iBidQuantity4").toString()),
                                ValueFormatter.toLong(rec.lookup("iBidQuantity5").toString()));
                        tfexFav.updateAskVolumes(ValueFormatter.toLong(rec.lookup("iAskQuantity1").toString()),
                                ValueFormatter.toLong(rec.lookup("iAskQuantity2").toString()),
                                ValueFormatter.toLong(rec.lookup("iAskQuantity3").toString()),
                                ValueFormatter.toLong(rec.lookup("iAskQuantity4").toString()),
                                ValueFormatter.toLong(rec.lookup("iAskQuantity5").toString()));
                        updateBarChartBidPct(rowIndex, tfexFav.getTotalBidVolume(), tfexFav.getTotalAskVolume());
                        double last = ValueFormatter.toDouble(rec.lookup("nmrPrice").toString());
                        updateTfexBboTopPrice(rowIndex, "B", rec.lookup("nmrBidPrice1").toString(),
                                ValueFormatter.toLong(rec.lookup("iBidQuantity1").toString()), tfexFav);
                        updateTfexBboTopPrice(rowIndex, "A", rec.lookup("nmrAskPrice1").toString(),
                                ValueFormatter.toLong(rec.lookup("iAskQuantity1").toString()), tfexFav);
                        double pre;
                        // indexStore.indexCode "7" takes the first projected open and "9" the
                        // second; any other code passes 0, so updateTfexBboPrice writes the
                        // average instead of PO/PC.
                        if (AppSession.indexStore.indexCode.equals("7")) {
                            pre = ValueFormatter.toDouble(rec.lookup("nmrPrePriOpen").toString());
                        } else if (AppSession.indexStore.indexCode.equals("9")) {
                            pre = ValueFormatter.toDouble(rec.lookup("nmrPrePriOpen2").toString());
                        } else {
                            pre = 0.0;
                        }
                        updateTfexBboPrice(rowIndex, last, pre, tfexFav.prevSettlePrice,
                                ValueFormatter.toLong(rec.lookup("iTurnOver").toString()),
                                ValueFormatter.toDouble(rec.lookup("AccValue").toString()), tfexFav);
                    }
                }
            }
            invalidateRect(bboTable.getBounds());
        } catch (Exception ex) {
            AppSession.logError("UpdateToControlBBOTFEX", ex);
        }
    }

    /**
     * Rebuilds cmprTable from bboData's "security_cmpr" record: row count equals record count and
     * rows follow record order. A missing record leaves the table as it was.
     */
    private void updateCmprData() {
        try {
            DataSet data = bboData;
            if (data != null && data.containsRecord("security_cmpr")) {
                cmprTable.setRowCount(bboData.getRecord("security_cmpr").getRows().size());
                int rowIndex = 0;
                for (ValueIndex record : bboData.getRecord("security_cmpr").getRows()) {
                    QuoteBook.Quote quote = AppSession.stockStore.getQuoteById(ValueFormatter.toInt(record.lookup("security_number").toString()));
                    cmprTable.setKeyValue(rowIndex, quote.symbol.trim());
                    double last = ValueFormatter.toDouble(record.lookup("last_sale_price").toString());
                    long nmrAvgVol5 = ValueFormatter.toLong(record.lookup("nmrAvgVol5").toString());
                    long accVolume = ValueFormatter.toLong(record.lookup("accvolume").toString());
                    cmprTable.getRow(rowIndex).getState("stock").setLabel(quote.symbol);
                    // avgvol5 is written before updateCmprRow, which parses it back to compute
                    // %CMPR.
                    cmprTable.getRow(rowIndex).getState("avgvol5").setLabel(ValueFormatter.formatKiloCount(nmrAvgVol5, true, 9));
                    updateCmprRow(rowIndex, last, accVolume, quote);
                    rowIndex++;
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControlCMPR", ex);
        }
    }

    /**
     * Fills bboTable for the stock groups (SET, MAI, warrants and entry-account My Port) from
     * bboData's "security_info_stat" record; the row count is set to the record count and rows
     * follow response order. A missing record leaves the table as it was.
     */
    private void updateBboTable() {
        try {
            AppSession.logDebug("UpdateToControlTA");
            DataSet data = bboData;
            if (data != null && data.containsRecord("security_info_stat")) {
                bboTable.setRowCount(bboData.getRecord("security_info_stat").getRows().size());
                Iterator<ValueIndex> iterator = bboData.getRecord("security_info_stat").getRows().iterator();
                int rowIndex = 0;
                while (iterator.hasNext()) {
                    ValueIndex record = iterator.next();
                    QuoteBook.Quote quote = AppSession.stockStore.getQuoteById(ValueFormatter.toInt(record.lookup("security_number").toString()));
                    bboTable.setKeyValue(rowIndex, quote.symbol.trim());
                    bboTable.getRow(rowIndex).getState("stock").setName(record.lookup("display_flag").toString());
                    double last = ValueFormatter.toDouble(record.lookup("last_sale_price").toString());
                    updateBarChartBidPct(rowIndex, ValueFormatter.toDouble(record.lookup("sumbidvol").toString()),
                            ValueFormatter.toDouble(record.lookup("sumoffervol").toString()));
                    updateTopPriceBbo(rowIndex, "B", record.lookup("bid_price1").toString(),
                            ValueFormatter.toLong(record.lookup("bid_volume1").toString()), quote);
                    updateTopPriceBbo(rowIndex, "S", record.lookup("offer_price1").toString(),
                            ValueFormatter.toLong(record.lookup("offer_volume1").toString()), quote);
                    // Same projected-price choice as updateBboData: projected close for "M", "C"
                    // or "R", projected open otherwise.
                    double pre;
                    if (AppSession.lastErrorMessage.equals("P")) {
                        pre = ValueFormatter.toDouble(record.lookup("projected_open").toString());
                    } else if (!AppSession.lastErrorMessage.equals("M") && !AppSession.lastErrorMessage.equals("C")
                            && !AppSession.lastErrorMessage.equals("R")) {
                        pre = ValueFormatter.toDouble(record.lookup("projected_open").toString());
                    } else {
                        pre = ValueFormatter.toDouble(record.lookup("projected_close").toString());
                    }
                    long accVolume = ValueFormatter.toLong(record.lookup("accvolume").toString());
                    double accValue = ValueFormatter.toDouble(record.lookup("accvalue").toString());
                    // The projected price goes to updateBboPrice and then, when positive, to the
                    // PO/PC cell.
                    updateBboPrice(rowIndex, last, pre, accVolume, accValue, quote);
                    updateBboPopc(rowIndex, pre, quote);
                    rowIndex++;
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControlBBO", ex);
        }
    }

    /**
     * Fills bboTable from a "Table" record of series rows for the Futures, Option and non-entry My
     * Port groups; missing data clears every cell's text. prePrice is always 0 here, so each row
     * writes the avg cell rather than PO/PC.
     */
    private void updateTfexTable(DataSet data) {
        try {
            if (data != null && data.containsRecord("Table")) {
                bboTable.setRowCount(data.getRecord("Table").getRows().size());
                Iterator<ValueIndex> iterator = data.getRecord("Table").getRows().iterator();
                int rowIndex = 0;
                while (iterator.hasNext()) {
                    ValueIndex record = iterator.next();
                    OrderBook.Order tfexStock = AppSession.derivStore.getByName(record.lookup("sSeries").toString());
                    bboTable.setKeyValue(rowIndex, tfexStock.orderName);
                    updateTfexBboTopPrice(rowIndex, "B", record.lookup("nmrBidPrice1").toString(),
                            ValueFormatter.toLong(record.lookup("iBidQuantity1").toString()), tfexStock);
                    updateTfexBboTopPrice(rowIndex, "A", record.lookup("nmrAskPrice1").toString(),
                            ValueFormatter.toLong(record.lookup("iAskQuantity1").toString()), tfexStock);
                    // Volumes are stored on the order before updateBarChartBidPct reads the totals
                    // back.
                    tfexStock.updateBidVolumes(ValueFormatter.toLong(record.lookup("iBidQuantity1").toString())
                            , ValueFormatter.toLong(record.lookup("iBidQuantity2").toString())
                            , ValueFormatter.toLong(record.lookup("iBidQuantity3").toString())
                            , ValueFormatter.toLong(record.lookup("iBidQuantity4").toString())
                            , ValueFormatter.toLong(record.lookup("iBidQuantity5").toString()));
                    tfexStock.updateAskVolumes(ValueFormatter.toLong(record.lookup("iAskQuantity1").toString())
                            , ValueFormatter.toLong(record.lookup("iAskQuantity2").toString())
                            , ValueFormatter.toLong(record.lookup("iAskQuantity3").toString())
                            , ValueFormatter.toLong(record.lookup("iAskQuantity4").toString())
                            , ValueFormatter.toLong(record.lookup("iAskQuantity5").toString()));
                    updateBarChartBidPct(rowIndex, tfexStock.getTotalBidVolume(), tfexStock.getTotalAskVolume());
                    updateTfexBboPrice(rowIndex
                            , ValueFormatter.toDouble(record.lookup("nmrPrice").toString())
                            , 0.0
                            , tfexStock.prevSettlePrice
                            , ValueFormatter.toLong(record.lookup("iTurnOver").toString())
                            , ValueFormatter.toDouble(record.lookup("AccValue").toString())
                            , tfexStock);
                    rowIndex++;
                }
            } else {
                bboTable.clearAllText();
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControlTATFEX", ex);
        }
    }

    /**
     * TFEX counterpart of updateQuoteControl. Ceiling and floor are stored in tfexStock.ceiling and
     * tfexStock.floor for later use by the trend helpers.
     */
    private void updateTfexControl() {
        // Clears the panel first; the series_info, last_sale and top_price records are then
        // applied independently, each only when present.
        try {
            priceSection.resetText();
            tfexInfoSection.resetText();
            dealTable.clearAllText();
            topPriceTable.clearAllText();
            lastSaleTable.clearAllText();

            if (stockInfoData.getItems().size() > 0) {
                if (stockInfoData.containsRecord("series_info") && stockInfoData.getRecord("series_info").getRows().size() > 0) {
                    ValueIndex item = stockInfoData.getRecord("series_info").getRow(0);
                    double ceiling = ValueFormatter.toDouble(item.lookup("CeilingPrice").toString());
                    double floor = ValueFormatter.toDouble(item.lookup("FloorPrice").toString());
                    double basis = ValueFormatter.toDouble(item.lookup("Basis").toString());
                    int openInterest = ValueFormatter.toInt(item.lookup("OpenInterest").toString());
                    double last = ValueFormatter.toDouble(item.lookup("LastPrice").toString());
                    double high = ValueFormatter.toDouble(item.lookup("HighPrice").toString());
                    double low = ValueFormatter.toDouble(item.lookup("LowPrice").toString());
                    double multiplier = ValueFormatter.toDouble(item.lookup("Multiplier").toString());
                    int deals = ValueFormatter.toInt(item.lookup("NumOfDeal").toString());
                    long accVolume = ValueFormatter.toLong(item.lookup("TurnOverQty").toString());
                    double accValue = ValueFormatter.toDouble(item.lookup("TurnOverValue").toString());
                    long projectedOpenVolume = ValueFormatter.toLong(item.lookup("TotalOpenQty").toString());
                    long volValue1 = ValueFormatter.toLong(item.lookup("LongQty").toString());
                    long volValue2 = ValueFormatter.toLong(item.lookup("ShortQty").toString());
                    double prevFix = ValueFormatter.toDouble(item.lookup("PrevFixing").toString());

                    tfexStock.ceiling = ceiling;
                    tfexStock.floor = floor;

                    tfexInfoSection.getItem("basis").text = ValueFormatter.formatNumber(basis);
                    tfexInfoSection.getItem("psettle").text = ValueFormatter.formatNumber(prevFix, tfexStock.decimals);
                    tfexInfoSection.getItem("settle").text = ValueFormatter.formatNumber(item.lookup("FixingPrice").toString());
                    tfexInfoSection.getItem("pclose").text = ValueFormatter.formatNumber(item.lookup("PrevClosePrice").toString());

                    // Trading dates are converted only when exactly eight characters long;
                    // otherwise the labels keep their cleared text.
                    if (item.lookup("FirstTradingDate").toString().length() == 8) {
                        mvTfexSection.getItem("first").text = ValueFormatter.toDisplayDate(item.lookup("FirstTradingDate").toString());
                    }
                    if (item.lookup("LastTradingDate").toString().length() == 8) {
                        tfexInfoSection.getItem("last").text = ValueFormatter.toDisplayDate(item.lookup("LastTradingDate").toString());
                    }

                    tfexInfoSection.getItem("oi").text = ValueFormatter.formatAmount(openInterest, true);
                    tfexInfoSection.getItem("ceiling").text = ValueFormatter.formatNumber(ceiling);
                    tfexInfoSection.getItem("floor").text = ValueFormatter.formatNumber(floor);
                    // The underlying line shows tfexStock.underlyingName and the lastIndex value
                    // with the series' decimals; IU messages in handleOrder refresh it.
                    tfexInfoSection.getItem("underlyingname").text = tfexStock.underlyingName + " : "
                            + ValueFormatter.formatNumber(item.lookup("lastIndex"), tfexStock.decimals);
                    tfexInfoSection.getItem("multiplier").text = ValueFormatter.formatNumber(item.lookup("Multiplier"));

                    double priceOpen1 = ValueFormatter.toDouble(item.lookup("PriceOpen1").toString());
                    double priceOpen2 = ValueFormatter.toDouble(item.lookup("PriceOpen2").toString());
                    double priceOpen3 = ValueFormatter.toDouble(item.lookup("PriceOpen3").toString());
                    double priceOpenProjected = ValueFormatter.toDouble(item.lookup("PrjOpenPrice").toString());
                    double priceOpenProjected2 = ValueFormatter.toDouble(item.lookup("PrjOpenPrice2").toString());
                    double priceOpenProjected3 = ValueFormatter.toDouble(item.lookup("PrjOpenPrice3").toString());

                    // AppSession.indexStore.indexType decides the open slots: 1 uses open1 only, 2
                    // uses all three. An actual open price wins; a projected one is shown only
                    // while the matching code ("7", "9", or indexCodeAlt "23") is current,
                    // otherwise the highlight is removed. Slot 1 under type 2 is written only when
                    // it has an actual price.
                    int sessionMode = AppSession.indexStore.indexType;
                    if (sessionMode == 1) {
                        if (priceOpen1 != 0.0) {
                            updateOpenPriceTfex("11", priceOpen1, tfexStock);
                        } else if (priceOpenProjected != 0.0 && AppSession.indexStore.indexCode.equals("7")) {
                            updateOpenPriceTfex("7", priceOpenProjected, tfexStock);
                        } else {
                            tfexInfoSection.getItem("open1").fillColor = backgroundColor;
                        }
                    } else if (sessionMode == 2) {
                        if (priceOpen1 != 0.0) {
                            updateOpenPriceTfex("11", priceOpen1, tfexStock);
                        }
                        if (priceOpen2 != 0.0) {
                            updateOpenPriceTfex("10", priceOpen2, tfexStock);
                        } else if (priceOpenProjected2 != 0.0 && AppSession.indexStore.indexCode.equals("9")) {
                            updateOpenPriceTfex("9", priceOpenProjected2, tfexStock);
                        } else {
                            tfexInfoSection.getItem("open2").fillColor = backgroundColor;
                        }
                        if (priceOpen3 != 0.0) {
                            updateOpenPriceTfex("24", priceOpen3, tfexStock);
                        } else if (priceOpenProjected3 != 0.0 && AppSession.indexStore.indexCodeAlt.equals("23")) {
                            updateOpenPriceTfex("23", priceOpenProjected3, tfexStock);
                        } else {
                            tfexInfoSection.getItem("open3").fillColor = backgroundColor;
                        }
                    }

                    // updateLastPrice reads tfexStock, which setNewStockInfo set before starting
                    // the load.
                    updateLastPrice(last);
                    updateTfexPriceInfo(high, low, tfexStock);

                    // Volumes, pie, deals and average are written only when the multiplier is
                    // positive.
                    if (multiplier > 0.0) {
                        updateAllVolumeTfex(deals, accVolume, accValue, projectedOpenVolume, volValue1, volValue2, multiplier, basis);
                    }
                }
                if (stockInfoData.containsRecord("last_sale")) {
                    Iterator<ValueIndex> iterator = stockInfoData.getRecord("last_sale").getRows().iterator();
                    int i = 0;
                    while (iterator.hasNext()) {
                        ValueIndex rec = iterator.next();
                        updateTfexLastSaleTicker(ValueFormatter.toDouble(rec.lookup("nmrPrice").toString())
                                , rec.lookup("sSide").toString()
                                , ValueFormatter.toLong(rec.lookup("iQuantity").toString())
                                , ValueFormatter.toTwentyFourHour(rec.lookup("dtLastUpd").toString())
                                , i, tfexStock);
                        i++;
                    }
                }
                // updateTfexTopPrice applies the levels only when Series matches
                // tfexStock.orderName.
                if (stockInfoData.containsRecord("top_price") && stockInfoData.getRecord("top_price").getRows().size() > 0) {
                    ValueIndex item = stockInfoData.getRecord("top_price").getRow(0);
                    updateTfexTopPrice(item.lookup("Series").toString().trim(), "B"
                            , item.lookup("BidPrice1").toString()
                            , item.lookup("BidPrice2").toString()
                            , item.lookup("BidPrice3").toString()
                            , item.lookup("BidPrice4").toString()
                            , item.lookup("BidPrice5").toString()
                            , ValueFormatter.toLong(item.lookup("BidQty1").toString())
                            , ValueFormatter.toLong(item.lookup("BidQty2").toString())
                            , ValueFormatter.toLong(item.lookup("BidQty3").toString())
                            , ValueFormatter.toLong(item.lookup("BidQty4").toString())
                            , ValueFormatter.toLong(item.lookup("BidQty5").toString()));
                    updateTfexTopPrice(item.lookup("Series").toString().trim(), "A"
                            , item.lookup("AskPrice1").toString()
                            , item.lookup("AskPrice2").toString()
                            , item.lookup("AskPrice3").toString()
                            , item.lookup("AskPrice4").toString()
                            , item.lookup("AskPrice5").toString()
                            , ValueFormatter.toLong(item.lookup("AskQty1").toString())
                            , ValueFormatter.toLong(item.lookup("AskQty2").toString())
                            , ValueFormatter.toLong(item.lookup("AskQty3").toString())
                            , ValueFormatter.toLong(item.lookup("AskQty4").toString())
                            , ValueFormatter.toLong(item.lookup("AskQty5").toString()));
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateToControlTFEX", ex);
        }
    }

    /**
     * Writes five depth levels for one side of a main-board quote: "B" fills the bid columns, "S"
     * the offer columns, each level colored by its price text and its volume stored in the fields.
     * The bid share is recomputed for any side value. Example: bid volumes totalling 600 and offer
     * volumes totalling 400 give 600 / 1000 × 100 = 60, formatted with zero decimals; with no
     * volume at all the bar text is empty.
     */
    private void updateBboBidSide(String trade, String price1, String price2, String price3, String price4, String price5,
                                  long vol1, long vol2, long vol3, long vol4, long vol5, QuoteBook.Quote stock) {
        try {
            if (trade.equals("B")) {
                int newColor = TradeHelper.getOptionTrendFromText(price1, stock);
                topPriceTable.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol1, true, 9));
                // The price cell shows resolveCode's result for the price and volume pair rather
                // than the raw price text.
                topPriceTable.getCell(0, "bid").label = ValueFormatter.resolveCode(price1, vol1);
                topPriceTable.getCell(0, "bidvol").color = newColor;
                topPriceTable.getCell(0, "bid").color = newColor;
                bidVolume1 = vol1;

                newColor = TradeHelper.getOptionTrendFromText(price2, stock);
                topPriceTable.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol2, true, 9));
                topPriceTable.getCell(1, "bid").label = ValueFormatter.resolveCode(price2, vol2);
                topPriceTable.getCell(1, "bidvol").color = newColor;
                topPriceTable.getCell(1, "bid").color = newColor;
                bidVolume2 = vol2;

                newColor = TradeHelper.getOptionTrendFromText(price3, stock);
                topPriceTable.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol3, true, 9));
                topPriceTable.getCell(2, "bid").label = ValueFormatter.resolveCode(price3, vol3);
                topPriceTable.getCell(2, "bidvol").color = newColor;
                topPriceTable.getCell(2, "bid").color = newColor;
                bidVolume3 = vol3;

                newColor = TradeHelper.getOptionTrendFromText(price4, stock);
                topPriceTable.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol4, true, 9));
                topPriceTable.getCell(3, "bid").label = ValueFormatter.resolveCode(price4, vol4);
                topPriceTable.getCell(3, "bidvol").color = newColor;
                topPriceTable.getCell(3, "bid").color = newColor;
                bidVolume4 = vol4;

                newColor = TradeHelper.getOptionTrendFromText(price5, stock);
                topPriceTable.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol5, true, 9));
                topPriceTable.getCell(4, "bid").label = ValueFormatter.resolveCode(price5, vol5);
                topPriceTable.getCell(4, "bidvol").color = newColor;
                topPriceTable.getCell(4, "bid").color = newColor;
                bidVolume5 = vol5;
            } else if (trade.equals("S")) {
                int newColor = TradeHelper.getOptionTrendFromText(price1, stock);
                topPriceTable.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(vol1, true, 9));
                topPriceTable.getCell(0, "offer").label = ValueFormatter.resolveCode(price1, vol1);
                topPriceTable.getCell(0, "offvol").color = newColor;
                topPriceTable.getCell(0, "offer").color = newColor;
                offerVolume1 = vol1;

                newColor = TradeHelper.getOptionTrendFromText(price2, stock);
                topPriceTable.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(vol2, true, 9));
                topPriceTable.getCell(1, "offer").label = ValueFormatter.resolveCode(price2, vol2);
                topPriceTable.getCell(1, "offvol").color = newColor;
                topPriceTable.getCell(1, "offer").color = newColor;
                offerVolume2 = vol2;

                newColor = TradeHelper.getOptionTrendFromText(price3, stock);
                topPriceTable.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(vol3, true, 9));
                topPriceTable.getCell(2, "offer").label = ValueFormatter.resolveCode(price3, vol3);
                topPriceTable.getCell(2, "offvol").color = newColor;
                topPriceTable.getCell(2, "offer").color = newColor;
                offerVolume3 = vol3;

                newColor = TradeHelper.getOptionTrendFromText(price4, stock);
                topPriceTable.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(vol4, true, 9));
                topPriceTable.getCell(3, "offer").label = ValueFormatter.resolveCode(price4, vol4);
                topPriceTable.getCell(3, "offvol").color = newColor;
                topPriceTable.getCell(3, "offer").color = newColor;
                offerVolume4 = vol4;

                newColor = TradeHelper.getOptionTrendFromText(price5, stock);
                topPriceTable.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(vol5, true, 9));
                topPriceTable.getCell(4, "offer").label = ValueFormatter.resolveCode(price5, vol5);
                topPriceTable.getCell(4, "offvol").color = newColor;
                topPriceTable.getCell(4, "offer").color = newColor;
                offerVolume5 = vol5;
            }

            // bid share of the total bid and offer volume
            double tBid = bidVolume1 + bidVolume2 + bidVolume3 + bidVolume4 + bidVolume5;
            double tVol = offerVolume1 + offerVolume2 + offerVolume3 + offerVolume4 + offerVolume5 + tBid;
            String avg = tVol > 0.0 ? ValueFormatter.formatNumber(Double.valueOf(tBid / tVol * 100.0), 0, "0") : "";
            bidOfferBar.setText(avg);
        } catch (Exception ex) {
            AppSession.logError("UpdateTopPrice", ex);
        }
    }

    /**
     * Writes the best bid or offer of one bboTable row: "B" writes the bid columns and any other
     * side writes the offer columns, which covers "S". A negative row index does nothing.
     */
    private void updateTopPriceBbo(int rowIndex, String trade, String price, long vol, QuoteBook.Quote stock) {
        if (rowIndex > -1) {
            try {
                String ans = ValueFormatter.resolveCode(price, vol);
                if (trade.equals("B")) {
                    bboTable.getRow(rowIndex).getState("bid").setLabel(ans);
                    bboTable.getRow(rowIndex).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(vol, true, 9));
                    // The color is taken from the resolved label, so the same text drives both
                    // display and trend.
                    int newColor = TradeHelper.getOptionTrendFromText(ans, stock);
                    bboTable.getRow(rowIndex).getState("bid").color = newColor;
                    bboTable.getRow(rowIndex).getState("bidvol").color = newColor;
                } else {
                    bboTable.getRow(rowIndex).getState("offer").setLabel(ans);
                    bboTable.getRow(rowIndex).getState("offvol").setLabel(ValueFormatter.formatKiloCount(vol, true, 9));
                    int newColor = TradeHelper.getOptionTrendFromText(ans, stock);
                    bboTable.getRow(rowIndex).getState("offer").color = newColor;
                    bboTable.getRow(rowIndex).getState("offvol").color = newColor;
                }
            } catch (Exception ex) {
                AppSession.logError("UpdateTopPriceBBO", ex);
            }
        }
    }

    /**
     * Series version of updateTopPriceBbo using "B" and "A". A volume of -1 skips the side; when
     * isEmptyVolume holds the price shows "0.00", otherwise it uses stock.decimals. A side other
     * than "B" or "A" writes nothing.
     */
    private void updateTfexBboTopPrice(int rowIndex, String trade, String price, long vol, OrderBook.Order stock) {
        if (rowIndex > -1) {
            try {
                if (trade.equals("B")) {
                    if (vol != -1L) {
                        int newColor = TradeHelper.getPriceTrendFromText(price, stock);
                        bboTable.getRow(rowIndex).getState("bidvol").setLabel(ValueFormatter.formatKiloCount(vol, true, 9));
                        if (TradeHelper.isEmptyVolume(vol, price)) {
                            bboTable.getRow(rowIndex).getState("bid").setLabel("0.00");
                        } else {
                            bboTable.getRow(rowIndex).getState("bid").setLabel(ValueFormatter.formatNumber(price, stock.decimals));
                        }
                        bboTable.getRow(rowIndex).getState("bid").color = newColor;
                        bboTable.getRow(rowIndex).getState("bidvol").color = newColor;
                    }
                } else if (trade.equals("A") && vol != -1L) {
                    int newColor = TradeHelper.getPriceTrendFromText(price, stock);
                    bboTable.getRow(rowIndex).getState("offvol").setLabel(ValueFormatter.formatKiloCount(vol, true, 9));
                    if (TradeHelper.isEmptyVolume(vol, price)) {
                        bboTable.getRow(rowIndex).getState("offer").setLabel("0.00");
                    } else {
                        bboTable.getRow(rowIndex).getState("offer").setLabel(ValueFormatter.formatNumber(price, stock.decimals));
                    }
                    bboTable.getRow(rowIndex).getState("offer").color = newColor;
                    bboTable.getRow(rowIndex).getState("offvol").color = newColor;
                }
            } catch (Exception e) {
                AppSession.logError("UpdateTopPriceBBOTFEX", e);
            }
        }
    }

    private void updateTfexTopPrice(String series, String trade, String price1, String price2, String price3, String price4, String price5,
                                    long vol1, long vol2, long vol3, long vol4, long vol5) {
        try {
            // Applies only to the panel's own series; with no series selected tfexStock is null,
            // the comparison throws and the error is logged.
            if (series.trim().equals(tfexStock.orderName)) {
                if (trade.equals("B")) {
                    int newColor = TradeHelper.getPriceTrendFromText(price1, tfexStock);
                    // Each level is skipped when its volume is -1, keeping its previous cells and
                    // stored volume.
                    if (vol1 != -1L) {
                        topPriceTable.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol1, true, 9));
                        if (TradeHelper.isEmptyVolume(vol1, price1)) {
                            topPriceTable.getCell(0, "bid").label = "0.00";
                        } else {
                            topPriceTable.getCell(0, "bid").label = ValueFormatter.formatNumber(price1, tfexStock.decimals);
                        }
                        topPriceTable.getCell(0, "bidvol").color = newColor;
                        topPriceTable.getCell(0, "bid").color = newColor;
                        tfexBidVolume1 = vol1;
                    }
                    if (vol2 != -1L) {
                        newColor = TradeHelper.getPriceTrendFromText(price2, tfexStock);
                        topPriceTable.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol2, true, 9));
                        if (TradeHelper.isEmptyVolume(vol2, price2)) {
                            topPriceTable.getCell(1, "bid").label = "0.00";
                        } else {
                            topPriceTable.getCell(1, "bid").label = ValueFormatter.formatNumber(price2, tfexStock.decimals);
                        }
                        topPriceTable.getCell(1, "bidvol").color = newColor;
                        topPriceTable.getCell(1, "bid").color = newColor;
                        tfexBidVolume2 = vol2;
                    }
                    if (vol3 != -1L) {
                        newColor = TradeHelper.getPriceTrendFromText(price3, tfexStock);
                        topPriceTable.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol3, true, 9));
                        if (TradeHelper.isEmptyVolume(vol3, price3)) {
                            topPriceTable.getCell(2, "bid").label = "0.00";
                        } else {
                            topPriceTable.getCell(2, "bid").label = ValueFormatter.formatNumber(price3, tfexStock.decimals);
                        }
                        topPriceTable.getCell(2, "bidvol").color = newColor;
                        topPriceTable.getCell(2, "bid").color = newColor;
                        tfexBidVolume3 = vol3;
                    }
                    if (vol4 != -1L) {
                        newColor = TradeHelper.getPriceTrendFromText(price4, tfexStock);
                        topPriceTable.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol4, true, 9));
                        if (TradeHelper.isEmptyVolume(vol4, price4)) {
                            topPriceTable.getCell(3, "bid").label = "0.00";
                        } else {
                            topPriceTable.getCell(3, "bid").label = ValueFormatter.formatNumber(price4, tfexStock.decimals);
                        }
                        topPriceTable.getCell(3, "bidvol").color = newColor;
                        topPriceTable.getCell(3, "bid").color = newColor;
                        tfexBidVolume4 = vol4;
                    }
                    if (vol5 != -1L) {
                        newColor = TradeHelper.getPriceTrendFromText(price5, tfexStock);
                        topPriceTable.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(vol5, true, 9));
                        if (TradeHelper.isEmptyVolume(vol5, price5)) {
                            topPriceTable.getCell(4, "bid").label = "0.00";
                        } else {
                            topPriceTable.getCell(4, "bid").label = ValueFormatter.formatNumber(price5, tfexStock.decimals);
                        }
                        topPriceTable.getCell(4, "bidvol").color = newColor;
                        topPriceTable.getCell(4, "bid").color = newColor;
                        tfexBidVolume5 = vol5;
                    }
                } else if (trade.equals("A")) {
                    if (vol1 != -1L) {
                        int newColor = TradeHelper.getPriceTrendFromText(price1, tfexStock);
                        topPriceTable.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(vol1, true, 9));
                        if (TradeHelper.isEmptyVolume(vol1, price1)) {
                            topPriceTable.getCell(0, "offer").label = "0.00";
                        } else {
                            topPriceTable.getCell(0, "offer").label = ValueFormatter.formatNumber(price1, tfexStock.decimals);
                        }
                        topPriceTable.getCell(0, "offvol").color = newColor;
                        topPriceTable.getCell(0, "offer").color = newColor;
                        tfexOfferVolume1 = vol1;
                    }
                    if (vol2 != -1L) {
                        int newColor = TradeHelper.getPriceTrendFromText(price2, tfexStock);
                        topPriceTable.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(vol2, true, 9));
                        if (TradeHelper.isEmptyVolume(vol2, price2)) {
                            topPriceTable.getCell(1, "offer").label = "0.00";
                        } else {
                            topPriceTable.getCell(1, "offer").label = ValueFormatter.formatNumber(price2, tfexStock.decimals);
                        }
                        topPriceTable.getCell(1, "offvol").color = newColor;
                        topPriceTable.getCell(1, "offer").color = newColor;
                        tfexOfferVolume2 = vol2;
                    }
                    if (vol3 != -1L) {
                        int newColor = TradeHelper.getPriceTrendFromText(price3, tfexStock);
                        topPriceTable.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(vol3, true, 9));
                        if (TradeHelper.isEmptyVolume(vol3, price3)) {
                            topPriceTable.getCell(2, "offer").label = "0.00";
                        } else {
                            topPriceTable.getCell(2, "offer").label = ValueFormatter.formatNumber(price3, tfexStock.decimals);
                        }
                        topPriceTable.getCell(2, "offvol").color = newColor;
                        topPriceTable.getCell(2, "offer").color = newColor;
                        tfexOfferVolume3 = vol3;
                    }
                    if (vol4 != -1L) {
                        int newColor = TradeHelper.getPriceTrendFromText(price4, tfexStock);
                        topPriceTable.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(vol4, true, 9));
                        if (TradeHelper.isEmptyVolume(vol4, price4)) {
                            topPriceTable.getCell(3, "offer").label = "0.00";
                        } else {
                            topPriceTable.getCell(3, "offer").label = ValueFormatter.formatNumber(price4, tfexStock.decimals);
                        }
                        topPriceTable.getCell(3, "offvol").color = newColor;
                        topPriceTable.getCell(3, "offer").color = newColor;
                        tfexOfferVolume4 = vol4;
                    }
                    if (vol5 != -1L) {
                        int newColor = TradeHelper.getPriceTrendFromText(price5, tfexStock);
                        topPriceTable.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(vol5, true, 9));
                        if (TradeHelper.isEmptyVolume(vol5, price5)) {
                            topPriceTable.getCell(4, "offer").label = "0.00";
                        } else {
                            topPriceTable.getCell(4, "offer").label = ValueFormatter.formatNumber(price5, tfexStock.decimals);
                        }
                        topPriceTable.getCell(4, "offvol").color = newColor;
                        topPriceTable.getCell(4, "offer").color = newColor;
                        tfexOfferVolume5 = vol5;
                    }
                }

                // bid share of the total bid and offer volume
                double tBid = tfexBidVolume1 + tfexBidVolume2 + tfexBidVolume3 + tfexBidVolume4 + tfexBidVolume5;
                double tVol = tfexOfferVolume1 + tfexOfferVolume2 + tfexOfferVolume3 + tfexOfferVolume4 + tfexOfferVolume5 + tBid;
                // Recomputed only for the matching series, from the stored bid and offer volumes:
                // 300 bids and 100 offers give 75.
                String avg = tVol > 0.0 ? ValueFormatter.formatNumber(Double.valueOf(tBid / tVol * 100.0), 0, "0") : "";
                bidOfferBar.setText(avg);
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateTopPriceTFEX", ex);
        }
    }

    /**
     * On a favorite page, asks AppSession.removeFavoriteIfExists for an existing position of the
     * symbol on favoritePage and clears that row when one is returned (index > -1), so
     * setBboNewStock does not show the symbol twice. Outside favorite pages nothing happens.
     */
    private void checkExist(String stockSymbol) {
        try {
            if (isFavoritePage(AppSession.orderFilterStatus)) {
                int index = AppSession.removeFavoriteIfExists(favoritePage, stockSymbol);
                if (index > -1) {
                    bboTable.clearRow(index);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("CheckExist", ex);
        }
    }

    /**
     * Empties one favorite slot both in AppSession's list for favoritePage and in bboTable, then
     * redraws the table.
     */
    private void clearStockBbo(int pos) {
        try {
            AppSession.setFavoriteStock(favoritePage, pos, "");
            bboTable.clearRow(pos);
            invalidateRect(bboTable.getBounds());
        } catch (Exception ex) {
            AppSession.logError("ClearStockBBO", ex);
        }
    }

    private void invalidateRect(Rect rect) {
        // postInvalidate may be called from a non-UI thread, so loaders and message handlers can
        // request a redraw of just this rectangle.
        mainView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void invalidateInfo() {
        // Redraws a band viewWidth × 100 pixels wide from the top of priceSection to the bottom of
        // infoSection.
        mainView.postInvalidate(0, priceSection.bounds.top, (int) (viewWidth * 100.0F), infoSection.bounds.bottom);
    }

    private boolean isFavoritePage(String page) {
        // Only the five exact texts "Favorites-1" to "Favorites-5" count; "Favorite" is the group
        // name, not a page.
        return page.equals("Favorites-1") ||
                page.equals("Favorites-2") ||
                page.equals("Favorites-3") ||
                page.equals("Favorites-4") ||
                page.equals("Favorites-5");
    }

    private void loadBboInfo() {
        // No new task starts while bboLoading is true; the request itself is chosen inside
        // LoadBboListener from AppSession.orderFilterDate and orderFilterStatus when it runs.
        if (!bboLoading) {
            bboLoadTask = new BackgroundTask();
            bboLoadTask.execute(bboLoadListener, "");
        }
    }

    private void resizeSymbol(String symbol) {
        try {
            // Symbols longer than eight characters get a smaller font on the stock button.
            if (symbol.length() > 8) {
                controlPanel.getControl("stock").textSize = rowUnit - 3.0f;
            } else {
                controlPanel.getControl("stock").textSize = rowUnit - 0.5f;
            }
        } catch (Exception ex) {
            AppSession.logError("ResizeSymbol", ex);
        }
    }

    private void setBboGroup(String group) {
        try {
            // An empty or unknown group becomes "My Port". The group is stored in
            // AppSession.orderFilterDate, the sort button is hidden only for My Port, and the
            // existing sortList is cleared and refilled for the group.
            if (group.equals("") || !selectionList.contains(group)) {
                group = "My Port";
            }
            if (sortList == null) {
                sortList = new ArrayList<>();
            } else {
                sortList.clear();
            }
            AppSession.orderFilterDate = group;
            controlPanel.getControl("sort").visible = !group.equals("My Port");
            int groupValue;
            // Group names map to numbers that only select the sortList contents below.
            switch (group) {
                case "Option":
                    groupValue = 8;
                    break;
                case "DerivativeWarrant":
                    groupValue = 6;
                    break;
                case "Warrant":
                    groupValue = 5;
                    break;
                case "My Port":
                    groupValue = 0;
                    break;
                case "MAI":
                    groupValue = 4;
                    break;
                case "SET":
                    groupValue = 3;
                    break;
                case "%CMPR":
                    groupValue = 1;
                    break;
                case "Favorite":
                    groupValue = 2;
                    break;
                case "Futures":
                    groupValue = 7;
                    break;
                default:
                    groupValue = -1;
                    break;
            }

            switch (groupValue) {
                // My Port and %CMPR have no sort pages
                case 0:
                case 1:
                    sortList.add("");
                    break;
                case 2:
                    sortList.add("Favorites-1");
                    sortList.add("Favorites-2");
                    sortList.add("Favorites-3");
                    sortList.add("Favorites-4");
                    sortList.add("Favorites-5");
                    break;
                // SET offers six fixed pages followed by the AppSession.watchlistFourth entries
                // without "-ms"; MAI offers four fixed pages and the entries with "-ms". Example:
                // with watchlistFourth holding "X" and "Y-ms", SET lists seven pages ending in X
                // and MAI lists five ending in Y-ms.
                case 3:
                    sortList.add("Most Active Value");
                    sortList.add("Most Active Volume");
                    sortList.add("Gainer");
                    sortList.add("Loser");
                    sortList.add("Benefit");
                    sortList.add("Turnover List");
                    for (String set : AppSession.watchlistFourth) {
                        // sectors marked "-ms" belong to MAI
                        if (!set.contains("-ms")) {
                            sortList.add(set);
                        }
                    }
                    break;
                case 4:
                    sortList.add("Most Active Value");
                    sortList.add("Most Active Volume");
                    sortList.add("Gainer");
                    sortList.add("Loser");
                    for (String set : AppSession.watchlistFourth) {
                        if (set.contains("-ms")) {
                            sortList.add(set);
                        }
                    }
                    break;
                case 5:
                case 6:
                    sortList.add("Most Active Value");
                    sortList.add("Most Active Volume");
                    sortList.add("Gainer");
                    sortList.add("Loser");
                    break;
                // Futures adds Most Swing and every entry of AppSession.watchlistFifth; Option
                // adds only Most Swing.
                case 7:
                    sortList.add("Most Active Value");
                    sortList.add("Most Active Volume");
                    sortList.add("Gainer");
                    sortList.add("Loser");
                    sortList.add("Most Swing");
                    sortList.addAll(AppSession.watchlistFifth);
                    break;
                case 8:
                    sortList.add("Most Active Value");
                    sortList.add("Most Active Volume");
                    sortList.add("Gainer");
                    sortList.add("Loser");
                    sortList.add("Most Swing");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            AppSession.logError("SetBBOGroup", ex);
        }
    }

    private void setBboLoading(boolean loading) {
        // Also shows or hides splashBBO and redraws the table area; LoadBboListener calls it at
        // the start of a load and after it completes.
        bboLoading = loading;
        controlPanel.getControl("splashBBO").visible = loading;
        invalidateRect(bboTable.getBounds());
    }

    private void setBboNewStock(String symbol) {
        try {
            // Replaces the selected favorite row with a symbol typed in the find dialog. A
            // main-board quote is tried first and a series second; on a match an existing copy on
            // the page is removed, the selected row cleared and written to AppSession's favorite
            // list, and only that symbol is requested by setting stockNumber or futuresCode alone.
            // A name matching neither changes nothing; an empty name clears the selected slot.
            if (!symbol.equals("")) {
                QuoteBook.Quote stockFav = AppSession.stockStore.getQuoteBySymbol(symbol.toUpperCase());
                stockNumber = "";
                futuresCode = "";
                // quoteId > 0 marks a known main-board quote; otherwise the name is tried as a
                // series.
                if (stockFav.quoteId > 0) {
                    checkExist(stockFav.symbol);
                    bboTable.clearRow(bboTable.selectedRow);
                    stockNumber = Integer.toString(stockFav.quoteId);
                    AppSession.setFavoriteStock(favoritePage, bboTable.selectedRow, stockFav.symbol);
                    loadBboInfo();
                } else {
                    OrderBook.Order tfexFav = AppSession.derivStore.getByName(symbol.toUpperCase());
                    if (tfexFav.orderId > 0) {
                        checkExist(tfexFav.orderName);
                        bboTable.clearRow(bboTable.selectedRow);
                        // The series name is wrapped in single quotes, the form in which the
                        // Favorite loader passes futuresCode to getFuturesRaw.
                        futuresCode = "'" + tfexFav.orderName + "'";
                        AppSession.setFavoriteStock(favoritePage, bboTable.selectedRow, tfexFav.orderName);
                        loadBboInfo();
                    }
                }
            } else {
                clearStockBbo(bboTable.selectedRow);
            }
        } catch (Exception ex) {
            AppSession.logError("SetBBONewStock", ex);
        }
    }

    /**
     * Opens a page of the current group. An empty page means the group's remembered page; the page
     * becomes AppSession.orderFilterStatus and the sort button text, blank for My Port and %CMPR.
     * The matching table is made visible and loadBboInfo runs only for page names the branches
     * below recognise; an unrecognised page updates the buttons and field but loads nothing.
     */
    private void setBboPage(String page) {
        try {
            controlPanel.setText("selection", AppSession.orderFilterDate);
            invalidateRect(controlPanel.getBounds("selection"));
            String selectedPage = page;
            if (page.equals("")) {
                switch (AppSession.orderFilterDate) {
                    case "Favorite":
                        selectedPage = favoritesSymbol;
                        break;
                    case "My Port":
                        selectedPage = myPortSymbol;
                        break;
                    case "SET":
                        selectedPage = setGroup;
                        break;
                    case "MAI":
                        selectedPage = maiGroup;
                        break;
                    case "Warrant":
                        selectedPage = warrantGroup;
                        break;
                    case "DerivativeWarrant":
                        selectedPage = derivativeWarrantGroup;
                        break;
                    case "%CMPR":
                        selectedPage = cmprGroup;
                        break;
                    case "Futures":
                        selectedPage = futuresGroup;
                        break;
                    case "Option":
                        selectedPage = optionGroup;
                        break;
                    default:
                        break;
                }
            }

            controlPanel.setText("sort", selectedPage);
            if (AppSession.orderFilterDate.equals("My Port") || AppSession.orderFilterDate.equals("%CMPR")) {
                controlPanel.setText("sort", "");
            }
            invalidateRect(controlPanel.getBounds("sort"));
            AppSession.orderFilterStatus = selectedPage;
            if (AppSession.orderFilterDate.equals("%CMPR")) {
                cmprTable.visible = true;
                bboTable.visible = false;
            } else {
                bboTable.visible = true;
                cmprTable.visible = false;
            }
            // Favorite pages always get 15 rows. AppSession.getFavListByPage fills parts from
            // favoritePage; parts[0] becomes stockNumber and parts[1] becomes futuresCode, the
            // latter only with extended favorites.
            if (isFavoritePage(selectedPage)) {
                bboTable.setRowCount(15);
                invalidateRect(bboTable.getBounds());
                // setFavCurrentPage must run before getFavListByPage, which reads the favoritePage
                // it sets.
                setFavCurrentPage(selectedPage);
                futuresCode = "";
                stockNumber = "";
                String[] parts = {"", ""};
                AppSession.getFavListByPage(favoritePage, ",", 15, parts, true);
                stockNumber = parts[0];
                if (AppSession.isExtendedFavorites) {
                    futuresCode = parts[1];
                }
                favoritesSymbol = selectedPage;
                loadBboInfo();
            } else if (AppSession.orderFilterDate.equals("My Port")) {
                myPortSymbol = selectedPage;
                loadBboInfo();
            } else if (AppSession.orderFilterDate.equals("SET") && (selectedPage.equals("Most Active Value")
                    || selectedPage.equals("Most Active Volume")
                    || selectedPage.equals("Gainer")
                    || selectedPage.equals("Loser")
                    || selectedPage.equals("Turnover List")
                    || selectedPage.equals("Benefit"))) {
                setGroup = selectedPage;
                loadBboInfo();
            } else {
                // Ranking pages shared by MAI, Warrant and DerivativeWarrant.
                boolean isRanking = selectedPage.equals("Most Active Value")
                        || selectedPage.equals("Most Active Volume")
                        || selectedPage.equals("Gainer")
                        || selectedPage.equals("Loser");
                if (AppSession.orderFilterDate.equals("MAI") && isRanking) {
                    maiGroup = selectedPage;
                    loadBboInfo();
                } else if (AppSession.orderFilterDate.equals("Warrant") && isRanking) {
                    warrantGroup = selectedPage;
                    loadBboInfo();
                } else if (AppSession.orderFilterDate.equals("DerivativeWarrant") && isRanking) {
                    derivativeWarrantGroup = selectedPage;
                    loadBboInfo();
                } else if (AppSession.orderFilterDate.equals("%CMPR")) {
                    cmprGroup = selectedPage;
                    loadBboInfo();
                } else if (AppSession.orderFilterDate.equals("Futures")
                        && (selectedPage.equals("Most Active Value")
                        || selectedPage.equals("Most Active Volume")
                        || selectedPage.equals("Gainer")
                        || selectedPage.equals("Loser")
                        || selectedPage.equals("Most Swing"))) {
                    futuresGroup = selectedPage;
                    loadBboInfo();
                } else if (AppSession.orderFilterDate.equals("Option")
                        && (selectedPage.equals("Most Active Value")
                        || selectedPage.equals("Most Active Volume")
                        || selectedPage.equals("Gainer")
                        || selectedPage.equals("Loser")
                        || selectedPage.equals("Most Swing"))) {
                    optionGroup = selectedPage;
                    loadBboInfo();
                } else if (selectedPage.contains("Futures")) {
                    // The name is cut from the page text: the first character is dropped and text
                    // up to the first space kept, so "ABC Futures" gives "BC". A page without a
                    // space makes substring throw, which is logged.
                    futuresCode = selectedPage.substring(1, selectedPage.indexOf(" ")).trim();
                    futuresGroup = selectedPage;
                    loadBboInfo();
                } else if (selectedPage.startsWith(".")) {
                    // Any other page starting with "." is stored as the SET group's remembered
                    // page; the SET loader resolves such names through settingsStore.getPosition.
                    setGroup = selectedPage;
                    loadBboInfo();
                }
            }
        } catch (Exception ex) {
            AppSession.logError("SetBBOPage", ex);
        }
    }

    private void setFavCurrentPage(String page) {
        try {
            // bboLoading is raised only while the table is cleared and favoritePage set.
            bboLoading = true;
            bboTable.clearAllText();
            int pageIndex;
            // Example: "Favorites-3" gives index 2 and favoritePage 3; any other text gives -1 for
            // both.
            switch (page) {
                case "Favorites-1":
                    pageIndex = 0;
                    break;
                case "Favorites-2":
                    pageIndex = 1;
                    break;
                case "Favorites-3":
                    pageIndex = 2;
                    break;
                case "Favorites-4":
                    pageIndex = 3;
                    break;
                case "Favorites-5":
                    pageIndex = 4;
                    break;
                default:
                    pageIndex = -1;
                    break;
            }
            switch (pageIndex) {
                case 0:
                    favoritePage = 1;
                    break;
                case 1:
                    favoritePage = 2;
                    break;
                case 2:
                    favoritePage = 3;
                    break;
                case 3:
                    favoritePage = 4;
                    break;
                case 4:
                    favoritePage = 5;
                    break;
                default:
                    favoritePage = -1;
                    break;
            }
            bboLoading = false;
        } catch (Exception ex) {
            AppSession.logError("SetFavCurrentPage", ex);
        }
    }

    private void setInfoLoading(boolean loading) {
        // Also toggles splashInfo and redraws the panel band; LoadStockInfoListener calls it at
        // start and after completion.
        stockInfoLoading = loading;
        controlPanel.getControl("splashInfo").visible = loading;
        invalidateInfo();
    }

    private void setNewStockInfo(String symbol) {
        try {
            // Ignored while a panel load runs. A quoteId above -1 selects the main-board path;
            // otherwise derivStore is asked for a series with orderId above 0, and a name matching
            // neither changes nothing. On a match the symbol goes to currentSymbol and
            // AppSession.orderFilterMarket, the matching info section is enabled, and
            // LoadStockInfoListener starts with the quote id or the series name.
            if (!stockInfoLoading) {
                QuoteBook.Quote stockFav = AppSession.stockStore.getQuoteBySymbol(symbol.trim());
                resizeSymbol(symbol);
                if (stockFav.quoteId > -1) {
                    isMainBoard = true;
                    currentSymbol = stockFav.symbol.trim();
                    AppSession.orderFilterMarket = currentSymbol;
                    mainBoardStock = stockFav;
                    tfexStock = null;
                    controlPanel.setText("stock", currentSymbol);
                    infoSection.enabled = true;
                    tfexInfoSection.enabled = false;
                    mvTfexSection.enabled = false;
                    stockInfoTask = new BackgroundTask();
                    stockInfoTask.execute(stockInfoListener, stockFav.quoteId);
                } else {
                    OrderBook.Order tfexFav = AppSession.derivStore.getByName(symbol.trim());
                    if (tfexFav != null && tfexFav.orderId > 0) {
                        isMainBoard = false;
                        currentSymbol = tfexFav.orderName.trim();
                        AppSession.orderFilterMarket = currentSymbol;
                        tfexStock = tfexFav;
                        mainBoardStock = null;
                        controlPanel.setText("stock", currentSymbol);
                        tfexInfoSection.enabled = true;
                        mvTfexSection.enabled = true;
                        infoSection.enabled = false;
                        stockInfoTask = new BackgroundTask();
                        stockInfoTask.execute(stockInfoListener, tfexFav.orderName.trim());
                    }
                }
            }
        } catch (Exception ex) {
            AppSession.logError("SetNewStockInfo", ex);
        }
    }

    /**
     * Header clicks toggle paired columns: chg with pchg, mvol with mval, avg with popc. The
     * clicked column is hidden and its partner shown, and only the chg/pchg choice is stored, in
     * AppSession.priceChangeMode, which initView reads. Example: clicking "chg" hides chg, shows
     * pchg and stores "pchg". Other names change nothing but still redraw.
     */
    private void switchColumns(String columnName) {
        try {
            int columnIndex = -1;
            switch (columnName) {
                case "avg":
                    columnIndex = 4;
                    break;
                case "chg":
                    columnIndex = 0;
                    break;
                case "mval":
                    columnIndex = 3;
                    break;
                case "mvol":
                    columnIndex = 2;
                    break;
                case "pchg":
                    columnIndex = 1;
                    break;
                case "popc":
                    columnIndex = 5;
                    break;
                default:
                    break;
            }

            switch (columnIndex) {
                case 0:
                    AppSession.priceChangeMode = "pchg";
                    bboTable.setColumnVisible("chg", false);
                    bboTable.setColumnVisible("pchg", true);
                    break;
                case 1:
                    AppSession.priceChangeMode = "chg";
                    bboTable.setColumnVisible("pchg", false);
                    bboTable.setColumnVisible("chg", true);
                    break;
                case 2:
                    bboTable.setColumnVisible("mvol", false);
                    bboTable.setColumnVisible("mval", true);
                    break;
                case 3:
                    bboTable.setColumnVisible("mval", false);
                    bboTable.setColumnVisible("mvol", true);
                    break;
                case 4:
                    bboTable.setColumnVisible("avg", false);
                    bboTable.setColumnVisible("popc", true);
                    break;
                case 5:
                    bboTable.setColumnVisible("popc", false);
                    bboTable.setColumnVisible("avg", true);
                    break;
                default:
                    break;
            }
            invalidateRect(bboTable.getBounds());
        } catch (Exception ex) {
            AppSession.logError("SwitchColumns", ex);
        }
    }

    /**
     * Splits accumulated volume into open, buy and sell shares for the pie and sets the average
     * price. Sell is the remainder 100 − buy − open, not volValue2 over the total. Example:
     * accVolume 1000, open 100 and buy 600 give "10.0#60.0#30.0", and accValue 25,000 gives
     * average 25.00. With zero volume every share and the average are 0.
     */
    private void updateAllVolume(long accVolume, double accValue, long projectedOpenVolume,
                                 long volValue1, long volValue2, QuoteBook.Quote stock) {
        double percentOpen = 0.0;
        double percentBuy;
        double percentSell;
        double avg;
        if (accVolume > 0L) {
            double total = accVolume;
            percentOpen = (double) projectedOpenVolume / total * 100.0;
            percentBuy = (double) volValue1 / total * 100.0;
            percentSell = 100.0 - percentBuy - percentOpen;
            avg = accValue / total;
        } else {
            percentSell = 0.0;
            avg = 0.0;
            percentBuy = 0.0;
        }
        try {
            infoSection.getItem("open_vol").setText(ValueFormatter.formatAmount(projectedOpenVolume, true));
            infoSection.getItem("buy_vol").setText(ValueFormatter.formatAmount(volValue1, true));
            infoSection.getItem("sell_vol").setText(ValueFormatter.formatAmount(volValue2, true));
            infoSection.getItem("pie").text = percentOpen + "#" + percentBuy + "#" + percentSell;
            priceSection.getItem("avg").setText(ValueFormatter.formatNumber(avg, 2, ""));
            priceSection.getItem("avg").color = TradeHelper.getOptionTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), stock);
        } catch (Exception ex) {
            AppSession.logError("UpdateAllVolume", ex);
        }
    }

    /**
     * Series version of updateAllVolume. The average is accValue over accVolume taken before
     * accValue is multiplied by the contract multiplier; the multiplied value goes to
     * updateMainBoardValue. Long and open shares are zero when their volumes are zero, and short,
     * the remainder 100 − long − open, is zero when volValue2 is zero. Example: accVolume 200,
     * long 120, open 0 and a non-zero short give 0, 60 and 40.
     */
    private void updateAllVolumeTfex(int deals, long accVolume, double accValue, long projectedOpenVolume,
                                     long volValue1, long volValue2, double multiplier, double basis) {
        double avg;
        double percentShort;
        double percentLong;
        double percentOpen;
        if (accVolume > 0L) {
            double total = accVolume;
            avg = accValue / total;
            // value of the contracts is the traded value times the multiplier
            accValue *= multiplier;
            if (projectedOpenVolume > 0L) {
                percentOpen = (double) projectedOpenVolume / total * 100.0;
            } else {
                percentOpen = 0.0;
            }
            if (volValue1 > 0L) {
                percentLong = (double) volValue1 / total * 100.0;
            } else {
                percentLong = 0.0;
            }
            if (volValue2 > 0L) {
                percentShort = 100.0 - percentLong - percentOpen;
            } else {
                percentShort = 0.0;
            }
        } else {
            percentLong = 0.0;
            percentOpen = 0.0;
            percentShort = 0.0;
            avg = 0.0;
        }
        try {
            updateMainBoardValue(deals, accVolume, accValue);
            tfexInfoSection.getItem("open_vol").setText(ValueFormatter.formatAmount(projectedOpenVolume, true));
            tfexInfoSection.getItem("long_vol").setText(ValueFormatter.formatAmount(volValue1, true));
            tfexInfoSection.getItem("short_vol").setText(ValueFormatter.formatAmount(volValue2, true));
            tfexInfoSection.getItem("pietfex").text = percentOpen + "#" + percentLong + "#" + percentShort;
            priceSection.getItem("avg").setText(ValueFormatter.formatNumber(ValueFormatter.formatNumber(avg, 2, "")));
            priceSection.getItem("avg").color = TradeHelper.getPriceTrendFromText(ValueFormatter.formatNumber(avg, 2, ""), tfexStock);
            // basis is also written here and colored by comparison with zero.
            tfexInfoSection.getItem("basis").setText(ValueFormatter.formatNumber(basis));
            tfexInfoSection.getItem("basis").color = TradeHelper.compareTrend(basis, 0.0);
        } catch (Exception ex) {
            AppSession.logError("UpdateAllVolumeTFEX", ex);
        }
    }

    /**
     * Sets a row's bid/offer bar from full totals. rangeA and rangeB keep the raw totals, stored
     * before NaN is replaced, so updateBarChartBidPctBySide can later combine them with a one-side
     * update; minBound and maxBound receive the bid and ask percentages. Example: bid 300 and ask
     * 100 give 75 and 25; with both zero both are 0.
     */
    private void updateBarChartBidPct(int row, double bidVolume, double askVolume) {
        try {
            bboTable.getRow(row).getState("bidofferpct").rangeA = bidVolume;
            bboTable.getRow(row).getState("bidofferpct").rangeB = askVolume;
            if (Double.isNaN(bidVolume)) {
                bidVolume = 0.0;
            }
            if (Double.isNaN(askVolume)) {
                askVolume = 0.0;
            }
            double sumVol = bidVolume + askVolume;
            double bidPct = sumVol > 0.0 ? bidVolume / (sumVol / 100.0) : 0.0;
            double askPct = sumVol > 0.0 ? askVolume / (sumVol / 100.0) : 0.0;
            bboTable.getRow(row).getState("bidofferpct").minBound = bidPct;
            bboTable.getRow(row).getState("bidofferpct").maxBound = askPct;
        } catch (Exception ex) {
            AppSession.logError("UpdateBarChartBidPCT", ex);
        }
    }

    /**
     * Live updates bring one side only, so the stored volume of the other side completes the sum.
     * The side's volume is stored and both percents are recalculated.
     */
    private void updateBarChartBidPctBySide(int rowIndex, double priceByVolume, String side) {
        try {
            // Example: a stored offer of 100 and a new bid total of 300 give 75 and 25; a NaN
            // stored total counts as 0.
            double previousBid = bboTable.getRow(rowIndex).getState("bidofferpct").rangeA;
            double previousOffer = bboTable.getRow(rowIndex).getState("bidofferpct").rangeB;
            if (Double.isNaN(priceByVolume)) {
                priceByVolume = 0.0;
            }
            if (Double.isNaN(previousBid)) {
                previousBid = 0.0;
            }
            if (Double.isNaN(previousOffer)) {
                previousOffer = 0.0;
            }
            if (side.equals("B")) {
                double sumVol = previousOffer + priceByVolume;
                bboTable.getRow(rowIndex).getState("bidofferpct").rangeA = priceByVolume;
                bboTable.getRow(rowIndex).getState("bidofferpct").minBound = sumVol > 0.0 ? priceByVolume / (sumVol / 100.0) : 0.0;
                bboTable.getRow(rowIndex).getState("bidofferpct").maxBound = sumVol > 0.0 ? previousOffer / (sumVol / 100.0) : 0.0;
            } else if (side.equals("S")) {
                double sumVol = previousBid + priceByVolume;
                bboTable.getRow(rowIndex).getState("bidofferpct").rangeB = priceByVolume;
                bboTable.getRow(rowIndex).getState("bidofferpct").minBound = sumVol > 0.0 ? previousBid / (sumVol / 100.0) : 0.0;
                bboTable.getRow(rowIndex).getState("bidofferpct").maxBound = sumVol > 0.0 ? priceByVolume / (sumVol / 100.0) : 0.0;
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateBarChartBidPCTbySide", ex);
        }
    }

    /**
     * Restores the screen after creation or return: resets AppSession.orderFilterSide to "ALL",
     * loads AppSession.orderFilterMarket into the panel, defaults an empty group to My Port,
     * rebuilds the sort list and reopens the stored page. initialized is raised only at the end,
     * so live messages are ignored until then.
     */
    @Override
    public void reset() {
        try {
            initialized = false;
            AppSession.orderFilterSide = "ALL";
            currentSymbol = "";
            setNewStockInfo(AppSession.orderFilterMarket);
            if (AppSession.orderFilterDate.equals("")) {
                AppSession.orderFilterDate = "My Port";
            }
            // setBboGroup must precede setBboPage, which relies on AppSession.orderFilterDate
            // being the validated group.
            setBboGroup(AppSession.orderFilterDate);
            setBboPage(AppSession.orderFilterStatus);
            initialized = true;
        } catch (Exception ex) {
            AppSession.logError("QuoteView.OnInit", ex);
        }
    }

    /**
     * Draws in fixed order, later items over earlier ones: the panel sections, depth table, bar,
     * last-sale and deal tables, the series section, then whichever group table matches the group,
     * and the control panel last, so buttons and loading overlays are on top.
     */
    @Override
    public void draw(Canvas c, Paint p) {
        try {
            infoSection.draw(c, p);
            priceSection.draw(c, p);
            topPriceTable.draw(c, p);
            bidOfferBar.draw(c, p);
            lastSaleTable.draw(c, p);
            dealTable.draw(c, p);
            tfexInfoSection.draw(c, p);
            if (AppSession.orderFilterDate.equals("%CMPR")) {
                cmprTable.draw(c, p);
            } else {
                bboTable.draw(c, p);
            }
            controlPanel.draw(c, p);
        } catch (Exception ex) {
            AppSession.logError("QuoteTab:OnRepaint", ex);
        }
    }

    // event 2: a popup selection was made, event 1: a symbol was entered
    @Override
    public void onMessage(String name, int event, String param) {
        // Selection popups reload the chosen group's remembered page; a selection text that is not
        // a group name is opened as a page of the current group. Sort popups open the chosen page
        // unless it is empty.
        if (event == 2) {
            if (name.equals("selection")) {
                switch (param) {
                    case "Option":
                        setBboGroup("Option");
                        setBboPage("");
                        break;
                    case "DerivativeWarrant":
                        setBboGroup("DerivativeWarrant");
                        setBboPage("");
                        break;
                    case "Warrant":
                        setBboGroup("Warrant");
                        setBboPage("");
                        break;
                    case "My Port":
                        setBboGroup("My Port");
                        setBboPage("");
                        break;
                    case "MAI":
                        setBboGroup("MAI");
                        setBboPage("");
                        break;
                    case "SET":
                        setBboGroup("SET");
                        setBboPage("");
                        break;
                    case "%CMPR":
                        setBboGroup("%CMPR");
                        setBboPage("");
                        break;
                    case "Favorite":
                        setBboGroup("Favorite");
                        setBboPage("");
                        break;
                    case "Futures":
                        setBboGroup("Futures");
                        setBboPage("");
                        break;
                    default:
                        setBboPage(param);
                        break;
                }
            } else if (name.equals("sort") && !param.equals("")) {
                setBboPage(param);
            }
        } else if (event == 1) {
            if (stockSearchMode) {
                setNewStockInfo(param);
            } else {
                setBboNewStock(param);
            }
        }
    }

    /**
     * Stores the panel symbol in AppSession.orderFilterMarket for the next reset, saves favorites
     * to file when AppSession.isLocked, then releases the views, the control panel and the data
     * sets and drops the task and stock references. initialized is lowered first, so message
     * handlers return while fields are being nulled.
     */
    @Override
    public void clear() {
        try {
            initialized = false;
            AppSession.orderFilterMarket = currentSymbol;
            if (AppSession.isLocked) {
                AppSession.saveFavoritesToFile();
            }
            if (selectionList != null) {
                selectionList.clear();
                selectionList = null;
            }
            if (sortList != null) {
                sortList.clear();
                sortList = null;
            }
            priceSection.release();
            priceSection = null;
            infoSection.release();
            infoSection = null;
            dealTable.destroy();
            dealTable = null;
            topPriceTable.destroy();
            topPriceTable = null;
            lastSaleTable.destroy();
            lastSaleTable = null;
            bboTable.destroy();
            bboTable = null;
            cmprTable.destroy();
            cmprTable = null;
            mvTfexSection.release();
            mvTfexSection = null;
            tfexInfoSection.release();
            tfexInfoSection = null;
            if (bidOfferBar != null) {
                bidOfferBar = null;
            }
            if (controlPanel != null) {
                controlPanel.dispose();
                controlPanel = null;
            }
            if (stockInfoData != null) {
                stockInfoData.clearRecords();
                stockInfoData = null;
            }
            if (favoriteInfoData != null) {
                favoriteInfoData.clearRecords();
                favoriteInfoData = null;
            }
            if (favoriteTableData != null) {
                favoriteTableData.clearRecords();
                favoriteTableData = null;
            }
            if (bboData != null) {
                bboData.clearRecords();
                bboData = null;
            }
            stockInfoTask = null;
            bboLoadTask = null;
            if (tfexStock != null) {
                tfexStock = null;
            }
            if (mainBoardStock != null) {
                mainBoardStock = null;
            }
        } catch (Exception ex) {
            AppSession.logError("QuoteTab.OnExit.", ex);
        }
    }

    /**
     * Applies live messages for derivative series. Unlike handleQuote it is not held off during a
     * panel load. A null order means an IU message about an underlying index; otherwise TP, LS and
     * PO update both the panel, when the series is the current one, and its bboTable row, when the
     * series is listed, while SD, TCF and CA8 update the panel only.
     */
    @Override
    public void handleOrder(Message msg, OrderBook.Order order) {
        try {
            if (!initialized) {
                return;
            }
            // messages without a series carry the underlying index
            if (order == null) {
                if (msg.getCode().equals("IU")) {
                    IuMessage item = (IuMessage) msg;
                    OrderBook.Order current = tfexStock;
                    // Only an index that is the current series' underlying is applied.
                    if (current != null && current.underlyingId == item.indexId) {
                        int state = current.state;
                        // tfexStock.state picks the basis formula: 1 uses index minus strike, 2
                        // strike minus index, and other states last price minus index, each only
                        // when the series has a last price; the third also needs a non-zero index
                        // value. The underlying name line is refreshed in every case.
                        if (state == 1 && current.lastPrice != 0.0) {
                            tfexInfoSection.getItem("basis").setText(ValueFormatter.formatNumber(item.indexValue - tfexStock.strikePrice));
                            tfexInfoSection.getItem("basis").color = TradeHelper.compareTrend(item.indexValue - tfexStock.strikePrice, 0.0);
                        } else if (state == 2 && current.lastPrice != 0.0) {
                            tfexInfoSection.getItem("basis").setText(ValueFormatter.formatNumber(tfexStock.strikePrice - item.indexValue));
                            tfexInfoSection.getItem("basis").color = TradeHelper.compareTrend(tfexStock.strikePrice - item.indexValue, 0.0);
                        } else if (state != 1 && state != 2 && current.lastPrice != 0.0 && item.indexValue != 0.0) {
                            tfexInfoSection.getItem("basis").setText(ValueFormatter.formatNumber(tfexStock.lastPrice - item.indexValue));
                            tfexInfoSection.getItem("basis").color = TradeHelper.compareTrend(tfexStock.lastPrice - item.indexValue, 0.0);
                        }
                        tfexInfoSection.getItem("underlyingname").setText(tfexStock.underlyingName + " : "
                                + ValueFormatter.formatNumber(item.indexValue, tfexStock.decimals));
                        invalidateRect(tfexInfoSection.bounds);
                    }
                }
                return;
            }

            int rowIndex;
            switch (msg.getCode()) {
                case "TP": {
                    TopPriceUpdate item = (TopPriceUpdate) msg;
                    if (order.orderName.equals(currentSymbol)) {
                        updateTfexTopPrice(order.orderName, item.side, Double.toString(item.price1), Double.toString(item.price2)
                                , Double.toString(item.price3), Double.toString(item.price4), Double.toString(item.price5)
                                , item.volume1, item.volume2, item.volume3, item.volume4, item.volume5);
                        invalidateRect(topPriceTable.getBounds());
                    }
                    // Table rows are found by key, independently of the panel match above.
                    rowIndex = bboTable.indexOfKey(order.orderName);
                    if (rowIndex > -1) {
                        if (item.side.equals("B")) {
                            // Only the side named by the message replaces its stored volumes, so
                            // the bar sums it with the last volumes of the other side.
                            order.updateBidVolumes(item.volume1, item.volume2, item.volume3, item.volume4, item.volume5);
                        } else if (item.side.equals("A")) {
                            order.updateAskVolumes(item.volume1, item.volume2, item.volume3, item.volume4, item.volume5);
                        }
                        updateBarChartBidPct(rowIndex, order.getTotalBidVolume(), order.getTotalAskVolume());
                        // Only level 1 is shown in the table row.
                        updateTfexBboTopPrice(rowIndex, item.side.trim(), Double.toString(item.price1), item.volume1, order);
                        // Off-screen rows change without a redraw.
                        if (bboTable.isRowVisible(rowIndex)) {
                            invalidateRect(bboTable.getBounds());
                        }
                    }
                    break;
                }
                case "LS": {
                    LastSaleMessage item = (LastSaleMessage) msg;
                    if (order.orderName.equals(currentSymbol)) {
                        // price type 20 carries the open price
                        if (item.priceType == 20) {
                            // When indexCode is "3C" the alternate code indexCodeAlt decides the
                            // slot in updateOpenPriceTfex.
                            if (!AppSession.indexStore.indexCode.equals("3C")) {
                                updateOpenPriceTfex(AppSession.indexStore.indexCode, item.price, order);
                            } else {
                                updateOpenPriceTfex(AppSession.indexStore.indexCodeAlt, item.price, order);
                            }
                        }
                        // updateAllVolumeTfex below calls updateMainBoardValue again with the
                        // value multiplied by the contract multiplier when volume is positive, so
                        // that result is what stays in dealTable.
                        updateMainBoardValue(item.deals, item.accVolume, item.accValue);
                        updateLastPrice(item.price);
                        updateTfexPriceInfo(item.high, item.low, order);
                        updateAllVolumeTfex(item.deals, item.accVolume, item.accValue, item.openVolume,
                                item.longVolume, item.shortVolume, order.multiplier, item.basis);
                        // rowIndex -1 inserts the trade at the top of the ticker.
                        updateTfexLastSaleTicker(item.price, item.getSide(), item.volume, item.tradeTime, -1, order);
                        invalidateRect(tfexInfoSection.bounds);
                        invalidateRect(lastSaleTable.getBounds());
                        invalidateRect(priceSection.bounds);
                    }
                    rowIndex = bboTable.indexOfKey(order.orderName);
                    if (rowIndex > -1) {
                        // Table rows always get prePrice 0 here, so live trades write the avg
                        // cell, not PO/PC.
                        updateTfexBboPrice(rowIndex, item.price, 0.0, order.prevSettlePrice, item.accVolume, item.accValue, order);
                        if (bboTable.isRowVisible(rowIndex)) {
                            invalidateRect(bboTable.getBounds());
                        }
                    }
                    break;
                }
                case "PO": {
                    ProjectedOpenMessage item = (ProjectedOpenMessage) msg;
                    if (order.orderName.equals(currentSymbol)) {
                        if (!AppSession.indexStore.indexCode.equals("3C")) {
                            updateOpenPriceTfex(AppSession.indexStore.indexCode, item.price, order);
                        } else {
                            updateOpenPriceTfex(AppSession.indexStore.indexCodeAlt, item.price, order);
                        }
                        invalidateRect(tfexInfoSection.bounds);
                    }
                    rowIndex = bboTable.indexOfKey(order.orderName);
                    if (rowIndex > -1) {
                        // The projected price goes to PO/PC when positive, and the table is
                        // redrawn whether or not the row is visible.
                        updateTfexBboPopc(rowIndex, item.price, order);
                        invalidateRect(bboTable.getBounds());
                    }
                    break;
                }
                case "SD":
                    if (order.orderName.equals(currentSymbol)) {
                        RowSpec item = (RowSpec) msg;
                        if (item.lastTradingDate.length() == 8) {
                            tfexInfoSection.getItem("last").setText(ValueFormatter.toDisplayDate(item.lastTradingDate));
                        }
                        tfexInfoSection.getItem("multiplier").setText(Integer.toString(item.multiplier));
                        invalidateRect(tfexInfoSection.bounds);
                    }
                    break;
                case "TCF":
                    if (order.orderName.equals(currentSymbol)) {
                        TcfMessage item = (TcfMessage) msg;
                        tfexInfoSection.getItem("ceiling").text = ValueFormatter.formatNumber(item.ceiling);
                        tfexInfoSection.getItem("floor").text = ValueFormatter.formatNumber(item.floor);
                        invalidateRect(tfexInfoSection.bounds);
                    }
                    break;
                case "CA8":
                    if (order.orderName.equals(currentSymbol)) {
                        Ca8Message item = (Ca8Message) msg;
                        // With indexType 2 the settle price goes to the settle label, colored
                        // against prevSettlePrice, and also to P.Settle in yellow when
                        // order.status is 4 or 5; with other types it goes only to P.Settle in
                        // yellow.
                        if (AppSession.indexStore.indexType == 2) {
                            tfexInfoSection.getItem("settle").setText(ValueFormatter.formatNumber(item.settlePrice, order.decimals));
                            tfexInfoSection.getItem("settle").color = TradeHelper.compareTrend(item.settlePrice, order.prevSettlePrice);
                            int status = order.status;
                            if (status == 4 || status == 5) {
                                tfexInfoSection.getItem("psettle").text = ValueFormatter.formatNumber(item.settlePrice, order.decimals);
                                tfexInfoSection.getItem("psettle").color = AppSession.ColorPalette.yellowColor;
                            }
                        } else {
                            tfexInfoSection.getItem("psettle").text = ValueFormatter.formatNumber(item.settlePrice, order.decimals);
                            tfexInfoSection.getItem("psettle").color = AppSession.ColorPalette.yellowColor;
                        }
                        invalidateRect(tfexInfoSection.bounds);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessageTFEX", ex);
        }
    }

    /**
     * Applies live messages for main-board quotes. It returns while uninitialized or while a panel
     * load runs. The panel is matched by quote id for TP and L+ and by symbol for the other codes,
     * and table rows by the stock column or key.
     */
    @Override
    public void handleQuote(Message msg, QuoteBook.Quote stock) {
        try {
            if (!initialized || stockInfoLoading) {
                return;
            }
            switch (msg.getCode()) {
                case "TP": {
                    DepthUpdate item = (DepthUpdate) msg;
                    QuoteBook.Quote current = mainBoardStock;
                    if (current != null && stock.quoteId == current.quoteId) {
                        // Message volumes are multiplied by the quote's lotSize before display;
                        // example: volume1 5 with lotSize 100 shows 500 at that level.
                        updateBboBidSide(item.side, item.price1, item.price2, item.price3, item.price4, item.price5
                                , item.volume1 * stock.lotSize, item.volume2 * stock.lotSize
                                , item.volume3 * stock.lotSize, stock.lotSize * item.volume4
                                , item.volume5 * stock.lotSize, stock);
                        invalidateRect(topPriceTable.getBounds());
                    }
                    // In %CMPR mode the group table is not drawn, so its top price updates are
                    // skipped.
                    if (AppSession.orderFilterDate.equals("%CMPR")) {
                        break;
                    }
                    int rowIndex = bboTable.indexOfRow("stock", stock.symbol);
                    if (rowIndex > -1) {
                        // The side's five-level total in lotSize units replaces that side in the
                        // row's bar; only level 1 goes into the row's cells.
                        updateBarChartBidPctBySide(rowIndex,
                                (item.volume1 + item.volume2 + item.volume3 + item.volume4 + item.volume5) * stock.lotSize, item.side);
                        updateTopPriceBbo(rowIndex, item.side.trim(), item.price1, stock.lotSize * item.volume1, stock);
                        if (bboTable.isRowVisible(rowIndex)) {
                            invalidateRect(bboTable.getBounds());
                        }
                    }
                    break;
                }
                case "L+": {
                    DealMessage item = (DealMessage) msg;
                    QuoteBook.Quote current = mainBoardStock;
                    if (current != null && stock.quoteId == current.quoteId) {
                        updateLastPrice(item.price);
                        updatePriceInfo(item.high, item.low, stock);
                        long accVolume = item.getAccVolume();
                        int level = stock.lotSize;
                        // Accumulated, open, buy and sell volumes are scaled by lotSize; accValue
                        // is used as received.
                        updateAllVolume(level * accVolume, item.accValue, level * item.openVolume,
                                level * item.buyVolume, level * item.sellVolume, stock);
                        // item.level is passed as the deal count.
                        updateMainBoardValue(item.level, item.getAccVolume() * stock.lotSize, item.accValue);
                        updateLastSaleTicker(item.price, item.side, item.volume * stock.lotSize, item.tradeTime, -1, stock);
                        invalidateInfo();
                    }
                    // Group rows are skipped while a group load runs, since that load's onResult
                    // rewrites the rows.
                    if (!bboLoading) {
                        if (AppSession.orderFilterDate.equals("%CMPR")) {
                            int rowIndex = cmprTable.indexOfRow("stock", stock.symbol);
                            if (rowIndex > -1) {
                                updateCmprRow(rowIndex, item.price, stock.lotSize * item.getAccVolume(), stock);
                                if (cmprTable.isRowVisible(rowIndex)) {
                                    invalidateRect(cmprTable.getBounds());
                                }
                            }
                        } else {
                            int rowIndex = bboTable.indexOfRow("stock", stock.symbol);
                            if (rowIndex > -1) {
                                updateBboPrice(rowIndex, item.price, 0.0, stock.lotSize * item.getAccVolume(), item.accValue, stock);
                                if (bboTable.isRowVisible(rowIndex)) {
                                    invalidateRect(bboTable.getBounds());
                                }
                            }
                        }
                    }
                    break;
                }
                case "PO": {
                    ProjectedPriceMessage item = (ProjectedPriceMessage) msg;
                    if (stock.symbol.equals(currentSymbol)) {
                        // With AppSession.lastErrorMessage "M" the price is a projected close;
                        // otherwise it goes to updateOpenPrice with lastErrorMessage as the type
                        // and tradeModeIndex as the slot, which acts only on "P" or "O" and slots
                        // 1 or 2.
                        if (AppSession.lastErrorMessage.equals("M")) {
                            updateProjectedClose(item.price);
                        } else {
                            updateOpenPrice(AppSession.lastErrorMessage, AppSession.tradeModeIndex, item.price, stock);
                        }
                        updateProjectedVolume(item.volume);
                    }
                    int rowIndex = bboTable.indexOfKey(stock.symbol);
                    if (rowIndex > -1) {
                        updateBboPopc(rowIndex, item.price, stock);
                        invalidateRect(bboTable.getBounds());
                    }
                    invalidateRect(infoSection.bounds);
                    break;
                }
                case "OS":
                    if (stock.symbol.equals(currentSymbol)) {
                        OsMessage item = (OsMessage) msg;
                        updateOpenPrice(AppSession.lastErrorMessage, AppSession.tradeModeIndex, item.price, stock);
                        // -1 blanks the projected volume.
                        updateProjectedVolume(-1L);
                        invalidateRect(infoSection.bounds);
                    }
                    break;
                case "SS":
                    if (stock.symbol.equals(currentSymbol)) {
                        SsMessage item = (SsMessage) msg;
                        infoSection.getItem("prev").text = ValueFormatter.formatNumber(item.priorClose);
                        infoSection.getItem("ceiling").text = ValueFormatter.formatNumber(item.ceiling);
                        infoSection.getItem("floor").text = ValueFormatter.formatNumber(item.floor);
                        infoSection.getItem("flag").text = item.label;
                        // With AppSession.lastErrorMessage "S" the panel's last price is reset to
                        // the quote's prior close.
                        if (AppSession.lastErrorMessage.equals("S")) {
                            updateLastPrice(stock.priorClose);
                        }
                        invalidateRect(priceSection.bounds);
                        invalidateRect(infoSection.bounds);
                    }
                    break;
                case "PD":
                    if (stock.symbol.equals(currentSymbol)) {
                        BigLotMessage item = (BigLotMessage) msg;
                        updateBigLot(item.deals, item.volume, item.value);
                        invalidateRect(dealTable.getBounds());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessage", ex);
        }
    }

    /**
     * Touches go to the control panel and to whichever group table is showing, by the same %CMPR
     * test as draw.
     */
    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            controlPanel.onTouch(event);
            if (AppSession.orderFilterDate.equals("%CMPR")) {
                cmprTable.onTouchEvent(event);
            } else {
                bboTable.onTouchEvent(event);
            }
        } catch (Exception ex) {
            AppSession.logError("onTouch", ex);
        }
    }

    /**
     * Background load for the panel. doInBackground fetches a main-board quote by id through
     * serverApi, or a series by tfexStock's name and code through secondFactorState, parsing into
     * the reused stockInfoData; it returns TRUE only when a non-empty response was parsed.
     * onResult then fills the sections with the matching update method.
     */
    private class LoadStockInfoListener implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            try {
                // The loading flag is raised first, so setNewStockInfo and handleQuote ignore
                // input until onResult lowers it.
                setInfoLoading(true);
                if (isMainBoard) {
                    int stockNum = ValueFormatter.toInt(params[0].toString());
                    String quoteData = AppSession.serverApi.getSecurityInfo(stockNum, 5);
                    if (stockInfoData == null) {
                        stockInfoData = new DataSet();
                    } else {
                        stockInfoData.clearRecords();
                    }
                    // A null or empty response returns FALSE, leaving stockInfoData cleared and
                    // the sections as they were.
                    if (quoteData != null && !quoteData.equals("")) {
                        DataSetParser.parseDataSet(quoteData, stockInfoData);
                        return Boolean.TRUE;
                    }
                } else {
                    String result = AppSession.secondFactorState.getSeriesInfo(tfexStock.orderName, tfexStock.code, 5);
                    if (stockInfoData == null) {
                        stockInfoData = new DataSet();
                    } else {
                        stockInfoData.clearRecords();
                    }
                    if (result != null && !result.equals("")) {
                        DataSetParser.parseDataSet(result, stockInfoData);
                        return Boolean.TRUE;
                    }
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
                    if (isMainBoard) {
                        updateQuoteControl(currentSymbol);
                    } else {
                        updateTfexControl();
                    }
                }
                // The loading flag is lowered whatever the result, so a failed load does not block
                // later symbol changes.
                setInfoLoading(false);
            } catch (Exception ex) {
                AppSession.logError("LoadStockInfoListener.doWorkCompleted", ex);
            }
        }
    }

    /**
     * Background load for the group table. doInBackground chooses a request from
     * AppSession.orderFilterDate and orderFilterStatus and parses the response into bboData, or
     * for Favorite into favoriteTableData and favoriteInfoData; onResult passes the data to the
     * filler for the same group. onResult reads the group again, so a group changed during the
     * load decides which filler runs.
     */
    private class LoadBboListener implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            try {
                // Raises bboLoading and shows splashBBO before the request.
                setBboLoading(true);
                String data;
                switch (AppSession.orderFilterDate) {
                    // Favorite pages fill two data sets, series first and quotes second, each only
                    // when its key is non-empty, and return TRUE without touching bboData.
                    case "Favorite":
                        if (favoriteTableData == null) {
                            favoriteTableData = new DataSet();
                        } else {
                            favoriteTableData.clearRecords();
                        }
                        if (favoriteInfoData == null) {
                            favoriteInfoData = new DataSet();
                        } else {
                            favoriteInfoData.clearRecords();
                        }
                        if (!futuresCode.equals("")) {
                            String seriesData = AppSession.secondFactorState.getFuturesRaw(futuresCode);
                            if (!seriesData.equals("")) {
                                DataSetParser.parseDataSet(seriesData, favoriteTableData);
                            }
                        }
                        if (!stockNumber.equals("")) {
                            String quoteData = AppSession.serverApi.getFavoriteStats(stockNumber);
                            if (!quoteData.equals("")) {
                                DataSetParser.parseDataSet(quoteData, favoriteInfoData);
                            }
                        }
                        return Boolean.TRUE;
                    case "My Port":
                        // Entry accounts load the portfolio through serverApi, others through
                        // secondFactorState; onResult makes the same split to pick the filler.
                        if (AppSession.isEntryAccount) {
                            data = AppSession.serverApi.getPortfolio(AppSession.currentAccount);
                        } else {
                            data = AppSession.secondFactorState.getPortfolioPrice(AppSession.currentAccount);
                        }
                        break;
                    case "SET":
                        // Each ranking page maps to a two-letter code for getTopList; the third
                        // argument differs per group and 40 is passed as the fourth.
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value":
                                data = AppSession.serverApi.getTopList("MA", "M", "S", 40);
                                break;
                            case "Most Active Volume":
                                data = AppSession.serverApi.getTopList("MV", "M", "S", 40);
                                break;
                            case "Gainer":
                                data = AppSession.serverApi.getTopList("GN", "M", "S", 40);
                                break;
                            case "Loser":
                                data = AppSession.serverApi.getTopList("LN", "M", "S", 40);
                                break;
                            case "Benefit":
                                data = AppSession.serverApi.getBenefitList();
                                break;
                            case "Turnover List":
                                data = AppSession.serverApi.getTurnoverList();
                                break;
                            // Any other page is looked up with settingsStore.getPosition; a
                            // positive id loads getMarketListByType for it, otherwise data is
                            // empty and bboData ends up cleared.
                            default: {
                                int marketId = AppSession.settingsStore.getPosition(AppSession.orderFilterStatus).id;
                                data = marketId > 0 ? AppSession.serverApi.getMarketListByType(marketId) : "";
                                break;
                            }
                        }
                        break;
                    case "MAI":
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value":
                                data = AppSession.serverApi.getTopList("MA", "M", "M", 40);
                                break;
                            case "Most Active Volume":
                                data = AppSession.serverApi.getTopList("MV", "M", "M", 40);
                                break;
                            case "Gainer":
                                data = AppSession.serverApi.getTopList("GN", "M", "M", 40);
                                break;
                            case "Loser":
                                data = AppSession.serverApi.getTopList("LN", "M", "M", 40);
                                break;
                            default: {
                                int marketId = AppSession.settingsStore.getPosition(AppSession.orderFilterStatus).id;
                                data = marketId > 0 ? AppSession.serverApi.getMarketListByType(marketId) : "";
                                break;
                            }
                        }
                        break;
                    case "Warrant":
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value":
                                data = AppSession.serverApi.getTopList("MA", "M", "W", 40);
                                break;
                            case "Most Active Volume":
                                data = AppSession.serverApi.getTopList("MV", "M", "W", 40);
                                break;
                            case "Gainer":
                                data = AppSession.serverApi.getTopList("GN", "M", "W", 40);
                                break;
                            case "Loser":
                                data = AppSession.serverApi.getTopList("LN", "M", "W", 40);
                                break;
                            // Pages other than the four rankings give empty data for this group.
                            default:
                                data = "";
                                break;
                        }
                        break;
                    case "DerivativeWarrant":
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value":
                                data = AppSession.serverApi.getTopList("MA", "M", "V", 40);
                                break;
                            case "Most Active Volume":
                                data = AppSession.serverApi.getTopList("MV", "M", "V", 40);
                                break;
                            case "Gainer":
                                data = AppSession.serverApi.getTopList("GN", "M", "V", 40);
                                break;
                            case "Loser":
                                data = AppSession.serverApi.getTopList("LN", "M", "V", 40);
                                break;
                            default:
                                data = "";
                                break;
                        }
                        break;
                    case "%CMPR":
                        data = AppSession.serverApi.getCmprList(40);
                        break;
                    case "Futures":
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value":
                                data = AppSession.secondFactorState.getRankingList("MA", true);
                                break;
                            case "Most Active Volume":
                                data = AppSession.secondFactorState.getRankingList("MV", true);
                                break;
                            case "Gainer":
                                data = AppSession.secondFactorState.getRankingList("GN", true);
                                break;
                            case "Loser":
                                data = AppSession.secondFactorState.getRankingList("LN", true);
                                break;
                            case "Most Swing":
                                data = AppSession.secondFactorState.getRankingList("SW", true);
                                break;
                            // Other Futures pages load the series of the underlying named by
                            // futuresCode, set by setBboPage; an unknown underlying gives empty
                            // data.
                            default: {
                                OrderBook.Order underlying = AppSession.derivStore.getByName(futuresCode);
                                if (underlying != null && underlying.orderId > 0) {
                                    data = AppSession.secondFactorState.getSeriesByUnderlying(underlying.orderId, "FU");
                                } else {
                                    data = "";
                                }
                                break;
                            }
                        }
                        break;
                    case "Option":
                        switch (AppSession.orderFilterStatus) {
                            case "Most Active Value":
                                data = AppSession.secondFactorState.getRankingList("MA", false);
                                break;
                            case "Most Active Volume":
                                data = AppSession.secondFactorState.getRankingList("MV", false);
                                break;
                            case "Gainer":
                                data = AppSession.secondFactorState.getRankingList("GN", false);
                                break;
                            case "Loser":
                                data = AppSession.secondFactorState.getRankingList("LN", false);
                                break;
                            case "Most Swing":
                                data = AppSession.secondFactorState.getRankingList("SW", false);
                                break;
                            // Unknown Option pages and unknown groups return FALSE before bboData
                            // is touched; onResult then only hides the overlay.
                            default:
                                return Boolean.FALSE;
                        }
                        break;
                    default:
                        return Boolean.FALSE;
                }
                // bboData is reused: cleared when present, created on first use.
                if (bboData == null) {
                    bboData = new DataSet();
                } else {
                    bboData.clearRecords();
                }
                // An empty response leaves bboData empty but still returns TRUE, so
                // updateTfexTable clears its table while updateBboTable and updateCmprData leave
                // theirs as they were.
                if (!data.equals("")) {
                    DataSetParser.parseDataSet(data, bboData);
                }
                return Boolean.TRUE;
            } catch (Exception ex) {
                AppSession.logError("LoadBBOListener.doWork", ex);
            }
            return Boolean.FALSE;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // Fillers are chosen by the group at completion time.
                if (Boolean.parseBoolean(result.toString())) {
                    switch (AppSession.orderFilterDate) {
                        // Each part of a favorite page is filled only when its key was set for
                        // this load.
                        case "Favorite":
                            if (!stockNumber.equals("")) {
                                updateBboData();
                            }
                            if (!futuresCode.equals("")) {
                                updateTfexBboData();
                            }
                            break;
                        case "SET":
                        case "MAI":
                        case "Warrant":
                        case "DerivativeWarrant":
                            updateBboTable();
                            break;
                        case "%CMPR":
                            updateCmprData();
                            break;
                        case "Futures":
                        case "Option":
                            updateTfexTable(bboData);
                            break;
                        // My Port uses the same isEntryAccount split as the request: quote rows
                        // for entry accounts, series rows otherwise.
                        case "My Port":
                            if (AppSession.isEntryAccount) {
                                updateBboTable();
                                break;
                            }
                            updateTfexTable(bboData);
                            break;
                        default:
                            break;
                    }
                }
                // Loading is cleared whatever the outcome, which also redraws the table area.
                setBboLoading(false);
            } catch (Exception ex) {
                AppSession.logError("LoadBBOListener.doWorkCompleted", ex);
            }
        }
    }
}
