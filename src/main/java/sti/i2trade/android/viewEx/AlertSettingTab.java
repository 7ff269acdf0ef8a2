/*
 * Runs an alert-settings screen with three tabs: price alerts, portfolio alerts, and notification
 * switches with a message log, all drawn onto a host view's canvas. Presses from every
 * ControlPanel reach one SelectionListener, which acts on the control name and the current tab;
 * the dialogs it opens reply through onMessage. Each tab switch or reload runs LoadAlertTask on a
 * BackgroundTask, which fetches server data into alertData (and logData on the settings tab), and
 * its onResult then rebuilds the visible table and the switch images. Saves run through three work
 * objects that read shared fields such as alertStock, portStock and the receive flags, so those
 * fields must be set before each task is started.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataRecord;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.message.Message;

import com.belronia.i2trade.DroidExtra.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screen object driven by the host through ChartListener: the host forwards drawing, touches,
 * dialog replies, reset and clear, while the order and quote callbacks are left empty.
 */
public class AlertSettingTab implements ChartListener {

    /**
     * Host view that opens the dialogs, supplies resources and receives every repaint request.
     */
    private final MainViewEx context;
    /**
     * scale multiplies each vertical position passed to the panels; height is the row height for
     * panels and tables and also the normal text size of the symbol input.
     */
    private final float scale, height;
    /**
     * Width handed to every ControlPanel and TableView built in initView.
     */
    private final float width;
    /**
     * The panels and tables below stay null until initView builds them, and only those for
     * currentTab are drawn.
     */
    private ControlPanel menuPanel = null;
    private ControlPanel priceForm = null;
    private ControlPanel portForm = null;
    private TableView priceAlertList = null;
    private TableView portAlertList = null;
    private ControlPanel settingForm = null;
    private TableView logList = null;
    // 0 = price alerts, 1 = portfolio alerts, 2 = settings and log
    private int currentTab = -1;
    /**
     * Account used to load and save portfolio alerts; initView sets it to the first entry of
     * accountList, and the account popup changes it.
     */
    private String account = "";
    /**
     * These receive flags mirror the three switch images and are sent together by SaveConfigTask
     * whenever any one of them changes.
     */
    private boolean receiveMkt = false;
    private boolean receiveOrder = false;
    /**
     * Number of price-alert rows; updatePriceAlertView sets it from the loaded rows, and adds and
     * removes adjust it, and the Update button checks it against a limit before it creates a new
     * alert.
     */
    private int alertCount = 0;
    /**
     * Forces switchTab to reload even when the requested tab is already current; switchTab clears
     * it once the load has started.
     */
    private boolean needReload = false;
    /**
     * One list reused for the field and operator popups; it is cleared and refilled before each
     * popup.
     */
    private List<String> fieldOptions;
    /**
     * Accounts whose type in AppSession.accountTypeMap is "E"; these are the choices in the
     * portfolio account popup.
     */
    private final List<String> accountList;
    /**
     * Switch images decoded once in initView and shared by all three switches in the settings
     * form.
     */
    Bitmap switchOn = null;
    Bitmap switchOff = null;
    /**
     * A new BackgroundTask is stored here for each load, while the loadAlertTask work object is
     * reused.
     */
    private BackgroundTask loadRunner = null;
    /**
     * Result of the latest load: TABLE1 holds the tab's list and TABLE2 holds the settings taken
     * from the snapshot; LoadAlertTask.onResult empties it once the rows are built.
     */
    private DataSet alertData = null;
    /**
     * Log lines parsed for the settings tab; they are cleared after updateLogView has copied them
     * into logList.
     */
    private DataSet logData = null;
    /**
     * Scratch set that receives the parsed snapshot before its TABLE1 is copied into alertData as
     * TABLE2.
     */
    private DataSet tempData = null;
    private final LoadAlertTask loadAlertTask = new LoadAlertTask();
    /**
     * These alert fields are the inputs of SavePriceAlertTask, set just before it runs; alertIndex
     * -1 marks a removal and 1 marks an add or update, and onResult branches on it.
     */
    private String alertStock = "";
    private String alertField = "";
    private String alertOperator = "";
    private double alertValue = 0;
    private String alertMemo = "";
    private int alertIndex = -1;
    /**
     * These port fields are the inputs of SavePortAlertTask; portRowIndex -1 makes onResult empty
     * the portfolio form after a successful save, and 0 keeps it filled.
     */
    private String portStock = "";
    private String portType = "";
    private int portTtf = 0;
    private double portCostPct = 0;
    private double portChgPct = 0;
    private double portOnhand = 0;
    private int portRowIndex = -1;
    /**
     * Passed unchanged to saveConfig as its last argument.
     */
    int configValue = 0;
    private final SaveConfigTask saveConfigTask = new SaveConfigTask();
    /**
     * Reply text of the latest price or portfolio save, shared by both save tasks and compared
     * with "OK" without regard to case.
     */
    String resultMessage = "";
    private BackgroundTask priceRunner = null;
    private final SavePriceAlertTask savePriceTask = new SavePriceAlertTask();
    private BackgroundTask portRunner = null;
    private final SavePortAlertTask savePortTask = new SavePortAlertTask();
    private boolean receiveBroker;

    /**
     * One listener serves all four panels. The first switch handles the tab buttons; the later
     * tab-specific switch then sees the new currentTab, and since no case there matches a tab
     * button name, it falls to default.
     */
    private final SelectionListener buttonListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control button) {
            try {
                // Presses on controls marked invisible are ignored.
                if (button.visible) {

                    switch(button.name) {
                        case "pricealert":
                            switchTab(0);
                            break;
                        case"portalert":
                            switchTab(1);
                            break;
                        case"other":
                            switchTab(2);
                            break;
                    }

                    if (currentTab == 0) {
                        switch (button.name) {
                            case "stock":
                                // Opens the stock finder seeded with the current symbol; the
                                // chosen symbol comes back through onMessage with control type 1.
                                context.showFindStockDialog(button.name, priceForm.getControl("stock").text);
                                break;
                            case "field":
                                // Field choices are the two display labels that SavePriceAlertTask
                                // maps to LAST and PCHG.
                                fieldOptions.clear();
                                fieldOptions.add("LastPrice");
                                fieldOptions.add("%Change");
                                context.showPopupDialog(button.name, fieldOptions, button.text);
                                break;
                            case "operator":
                                // For %Change the operator popup does not open, and onMessage has
                                // already forced the operator to ">=" when %Change was picked.
                                if (!priceForm.getControl("field").text.equals("%Change")) {
                                    fieldOptions.clear();
                                    fieldOptions.add(">=");
                                    fieldOptions.add("<=");
                                    context.showPopupDialog(button.name, fieldOptions, button.text);
                                }
                                break;
                            case "value":
                                // Commas are stripped so the input dialog starts with the bare
                                // number; onMessage formats the reply again.
                                context.showSingleLineInputAsync(button.name, "Input Value", button.text.replace(",",""));
                                break;
                            case "memo":
                                context.showTextBoxAsync(button.name, "Input Memo", button.text);
                                break;
                            case "receivemkt":
                                // Flips the highlight, copies it into receiveMkt, and sets the
                                // matching settings switch image so the Other tab shows the same
                                // state.
                                button.highlighted = !button.highlighted;
                                receiveMkt = button.highlighted;

                                if (button.highlighted)
                                    settingForm.getControl("receivemkt").setImage(switchOn);
                                else
                                    settingForm.getControl("receivemkt").setImage(switchOff);

                                // SaveUserAlert sends all three flags at once, not only the one
                                // that changed.
                                SaveUserAlert();
                                invalidateRect(priceForm.getBounds(button.name));
                                break;
                            case "remove":
                                // Removal needs a selected row; alertCount drops here as soon as
                                // the request is started.
                                if (priceAlertList.selectedRow > -1) {
                                    removePriceAlert();
                                    alertCount = alertCount - 1;
                                }
                                break;
                            case "removeall":
                                // The local list is emptied and alertCount is set to 0 before the
                                // server replies.
                                removeAllAlerts();
                                alertCount = 0;
                                break;
                            case "reload":
                                // needReload makes switchTab reload the current tab instead of
                                // returning early.
                                needReload = true;
                                switchTab(currentTab);
                                break;
                            case "update":
                                QuoteBook.Quote quoteRO;
                                // The symbol is first looked up in the stock store under the same
                                // trimmed, upper-cased text that the rows are matched against.
                                quoteRO = AppSession.stockStore.getQuoteBySymbol(priceForm.getControl("stock").text.trim().toUpperCase());

                                if (quoteRO != null && quoteRO.quoteId > -1) {
                                    // rowIndex stays -1 when no row has the same stock, field and
                                    // operator, which means the save will add a row rather than
                                    // edit one.
                                    int rowIndex = -1;
                                    for (int i=0;i<priceAlertList.getRowCount();i++) {
                                        GridRow row = priceAlertList.getRow(i);
                                        // The match uses the stock, field and operator now in the
                                        // form. Only those values decide whether this counts as a
                                        // new alert.
                                        if(row.getState("stock").label.equals(priceForm.getControl("stock").text.trim().toUpperCase()) &&
                                                row.getState("field").label.equals(priceForm.getControl("field").text) &&
                                                row.getState("operator").label.equals(priceForm.getControl("operator").text)) {
                                            rowIndex = i;
                                            break;
                                        }
                                    }

                                    // The limit applies only to new alerts: with alertCount at 12,
                                    // a new one gives 13 > 12 and is refused, while editing a
                                    // matching row goes ahead at any count.
                                    if (rowIndex == -1 && (alertCount + 1) > 12) {
                                        AppSession.mainActivity.showMessage("Reached limit: Cannot create anymore alert condition.");
                                        return;
                                    }
                                    savePriceAlertFromControls();
                                }
                                else {
                                    // When no quote with a non-negative id is found, the same text
                                    // is looked up by name in the derivatives store, which needs
                                    // an order id above zero.
                                    OrderBook.Order orderRO;
                                    orderRO = AppSession.derivStore.getByName(priceForm.getControl("stock").text.trim().toUpperCase());

                                    if (orderRO != null && orderRO.orderId > 0) {
                                        int rowIndex = -1;
                                        for (int i=0;i<priceAlertList.getRowCount();i++) {
                                            GridRow row = priceAlertList.getRow(i);
                                            if(row.getState("stock").label.equals(priceForm.getControl("stock").text.trim().toUpperCase()) &&
                                                    row.getState("field").label.equals(priceForm.getControl("field").text) &&
                                                    row.getState("operator").label.equals(priceForm.getControl("operator").text)) {
                                                rowIndex = i;
                                                break;
                                            }
                                        }

                                        // Here the same check uses 10: with alertCount at 10, a
                                        // new alert gives 11 > 10 and is refused.
                                        if (rowIndex == -1 && (alertCount + 1) > 10) {
                                            AppSession.mainActivity.showMessage("Reached limit: Cannot create anymore alert condition.");
                                            return;
                                        }
                                        savePriceAlertFromControls();
                                    }
                                    else
                                        AppSession.mainActivity.showMessage("Invalid Symbol.");
                                }

                                break;
                            default:
                                break;
                        }
                    }
                    else if (currentTab == 1) {
                        switch (button.name) {
                            case "account":
                                // The reply comes back through onMessage, which reloads the
                                // portfolio list for the chosen account.
                                context.showPopupDialog(button.name, accountList, button.text);
                                break;
                            case "costpctport":
                                // Both percentage inputs start from the displayed text without
                                // commas; onMessage writes back the formatted value.
                                context.showSingleLineInputAsync(button.name, "Input Cost Pct", button.text.replace(",",""));
                                break;
                            case "chgpriceport":
                                context.showSingleLineInputAsync(button.name, "Input Change Price", button.text.replace(",",""));
                                break;
                            case "receiveorder":
                                // Same toggle as on the price tab, but for receiveOrder, with the
                                // repaint aimed at the portForm bounds.
                                button.highlighted = !button.highlighted;
                                receiveOrder = button.highlighted;

                                if (button.highlighted)
                                    settingForm.getControl("receiveorder").setImage(switchOn);
                                else
                                    settingForm.getControl("receiveorder").setImage(switchOff);

                                SaveUserAlert();
                                invalidateRect(portForm.getBounds(button.name));
                                break;
                            case "clearport":
                                // Clear and Update both act only on a selected row; with no
                                // selection the press does nothing.
                                if (portAlertList.selectedRow > -1)
                                    removePortAlert();
                                break;
                            case "updateport":
                                if (portAlertList.selectedRow > -1)
                                    savePortAlertFromControls();
                                break;
                            case "reloadport":
                                needReload = true;
                                switchTab(currentTab);
                                break;
                            default:
                                break;
                        }
                    }
                    else if (currentTab == 2) {
                        // On the settings tab each switch flips its highlight, copies it into its
                        // flag, swaps its image and saves all three flags.
                        switch (button.name) {
                            case "receivemkt":
                                button.highlighted = !button.highlighted;
                                receiveMkt = button.highlighted;

                                if (button.highlighted)
                                    settingForm.getControl("receivemkt").setImage(switchOn);
                                else
                                    settingForm.getControl("receivemkt").setImage(switchOff);

                                SaveUserAlert();
                                invalidateRect(settingForm.getBounds(button.name));
                                break;
                            case "receiveorder":
                                button.highlighted = !button.highlighted;
                                receiveOrder = button.highlighted;

                                if (button.highlighted)
                                    settingForm.getControl("receiveorder").setImage(switchOn);
                                else
                                    settingForm.getControl("receiveorder").setImage(switchOff);

                                SaveUserAlert();
                                invalidateRect(settingForm.getBounds(button.name));
                                break;
                            case "receivebroker":
                                button.highlighted = !button.highlighted;
                                receiveBroker = button.highlighted;

                                if (button.highlighted)
                                    settingForm.getControl("receivebroker").setImage(switchOn);
                                else
                                    settingForm.getControl("receivebroker").setImage(switchOff);

                                SaveUserAlert();
                                invalidateRect(settingForm.getBounds(button.name));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            catch (Exception ex) {
                AppSession.logError("OnButtonClick", ex);
            }
        }
    };

    /**
     * Scroll callbacks repaint only the bounds of the table that scrolled.
     */
    private final GridRowListener gridRowListener = table -> refreshList(table);

    /**
     * Row clicks from the price and portfolio tables both arrive here with the table name, row
     * index and data.
     */
    private final ClickListener clickListener = (name, index, data) -> onRecordSelected(name, index, data);

    /**
     * initView reads accountList.get(0), so at least one account of type "E" must exist; with
     * none, the exception is thrown before any panel is built and is only logged.
     */
    public AlertSettingTab(MainViewEx mainView, float canvasWidth, float scaleValue, float defaultHeight, float listWidth) {

        context = mainView;
        scale = scaleValue;
        height = defaultHeight;
        width = listWidth;
        fieldOptions = new ArrayList<>();
        accountList = new ArrayList<>();

        // Accounts are added in the iteration order of accountTypeMap, and that order decides the
        // default account.
        for (Map.Entry<String,String> entry : AppSession.accountTypeMap.entrySet()) {
            if (entry.getValue().equals("E"))
                accountList.add(entry.getKey());
        }

        initView();
        AppSession.logDebug("NotiTab Init done.");
    }

    /**
     * Copies the clicked row into the form of the current tab so it can be edited, or resets the
     * form when the row has no stock.
     */
    private void onRecordSelected(String id, int recordIndex, Object target) {
        try {
            if (currentTab == 0) {
                // A negative index on the price tab selects nothing and leaves the form as it is.
                if (recordIndex > -1) {
                    priceAlertList.selectRow(recordIndex);
                    GridRow record = priceAlertList.getRow(recordIndex);

                    if (!record.getState("stock").label.equals("")) {
                        priceForm.getControl("stock").text = record.getState("stock").label;
                        priceForm.getControl("field").text = record.getState("field").label;
                        priceForm.getControl("operator").text = record.getState("operator").label;
                        priceForm.getControl("value").text = record.getState("value").label;
                        priceForm.getControl("memo").text =record.getState("memo").label;
                    }
                    else {
                        // An empty price row resets the form to the same defaults that initView
                        // gives the field and operator controls.
                        priceForm.getControl("stock").text = "";
                        priceForm.getControl("field").text = "LastPrice";
                        priceForm.getControl("operator").text = ">=";
                        priceForm.getControl("value").text = "";
                        priceForm.getControl("memo").text = "";
                    }
                }
            }
            else if (currentTab == 1) {
                portAlertList.selectRow(recordIndex);
                GridRow row = portAlertList.getRow(recordIndex);

                if (!row.getState("stock").label.equals("")) {
                    portForm.getControl("stockport").text = row.getState("stock").label;
                    // The list shows the position type as loaded, so it is converted to a letter
                    // code for the form; savePortAlertFromControls converts it back with
                    // toNumericCode.
                    portForm.getControl("typeport").text = TradeHelper.toLetterCode(row.getState("type").label);
                    portForm.getControl("ttfport").text = row.getState("ttf").label;
                    portForm.getControl("costpctport").text = row.getState("costpct").label;
                    portForm.getControl("chgpriceport").text = row.getState("chgpct").label;
                }
                else {
                    portForm.getControl("stockport").text = "";
                    portForm.getControl("typeport").text = "";
                    portForm.getControl("ttfport").text = "";
                    portForm.getControl("costpctport").text = "";
                    portForm.getControl("chgpriceport").text = "";
                }
            }

            invalidateView();
        }
        catch (Exception ex) {
            AppSession.logError("onRecordClick", ex);
        }
    }

    /**
     * The argument is only logged; the active color goes to the tab in currentTab, which switchTab
     * has already set before calling.
     */
    private void highlightMenu(int tabToHighlight) {
        try {
            AppSession.logDebug("setMenuFontColor " +tabToHighlight);
            // All three menu items are reset to light gray first, so only one keeps the active
            // color.
            menuPanel.getControl("portalert").textColor = Color.LTGRAY;
            menuPanel.getControl("pricealert").textColor = Color.LTGRAY;
            menuPanel.getControl("other").textColor = Color.LTGRAY;

            if (currentTab == 0)
                menuPanel.getControl("pricealert").textColor = AppSession.appResources.getColor(R.color.colorActiveText);
            else if (currentTab == 1)
                menuPanel.getControl("portalert").textColor = AppSession.appResources.getColor(R.color.colorActiveText);
            else if (currentTab == 2)
                menuPanel.getControl("other").textColor = AppSession.appResources.getColor(R.color.colorActiveText);

            invalidateView();
        }
        catch (Exception ex) {
            AppSession.logError("setMenuFontColor", ex);
        }
    }

    /**
     * postInvalidate may be called off the UI thread, which lets the background tasks request
     * repaints through these helpers.
     */
    private void invalidateRect(Rect rect) {
        context.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void invalidateView() {
        context.postInvalidate();
    }

    /**
     * Returns early when the tab is unchanged and no reload is pending. An index outside 0 to 2
     * returns after the menu colors are reset but before any panel changes or load.
     */
    private void switchTab(int name) {
        try {
            if ((name != currentTab) || needReload) {

                currentTab = name;
                highlightMenu(currentTab);

                if(currentTab == 0) {
                    // Forms are disabled and lists hidden rather than destroyed, so their text
                    // stays in place when the user comes back to a tab.
                    priceForm.enabled = true;
                    priceAlertList.visible = true;
                    portForm.enabled = false;
                    portAlertList.visible = false;
                    logList.visible = false;
                }
                else if(currentTab == 1) {
                    priceForm.enabled = false;
                    priceAlertList.visible = false;
                    portForm.enabled = true;
                    portAlertList.visible = true;
                    logList.visible = false;
                }
                else if(currentTab == 2) {
                    priceForm.enabled = false;
                    priceAlertList.visible = false;
                    portForm.enabled = false;
                    portAlertList.visible = false;
                    logList.visible = true;
                    settingForm.enabled = true;
                }
                else
                    return;

                // The load reads currentTab while it runs, so it fetches data for the tab just
                // selected.
                loadRunner = new BackgroundTask();
                loadRunner.execute(loadAlertTask, "");
                // Cleared right after the start, so the next switchTab to the same tab is skipped
                // until something sets needReload again.
                needReload = false;
                invalidateView();
            }
        }
        catch (Exception ex) {
            AppSession.logError("ReloadPriceAlert", ex);
        }
    }

    /**
     * Sends a save with an empty stock and field and alertIndex -1; alertOperator, alertValue and
     * alertMemo keep whatever values they last had.
     */
    private void removeAllAlerts() {
        try {
            alertStock = "";
            alertField = "";
            alertIndex = -1;
            // The table is emptied before the server replies; when the reply is "OK", onResult
            // reloads the list from the server.
            priceAlertList.clearAllText();
            setLoading(true);
            priceRunner = new BackgroundTask();
            priceRunner.execute(savePriceTask, "");
            priceForm.getControl("stock").text = "";
            priceForm.getControl("value").text = "";
            priceForm.getControl("memo").text = "";
        }
        catch (Exception ex) {
            AppSession.logError("RemoveAllPriceAlert", ex);
        }
    }

    /**
     * Sends the selected position with cost, change and onhand set to zero; portRowIndex -1 makes
     * onResult empty the form afterwards.
     */
    private void removePortAlert() {
        try {
            int rowId = portAlertList.selectedRow;
            if (portAlertList.getRowCount() > 0) {
                if (portAlertList.selectedRow > -1) {
                    GridRow record = portAlertList.getRow(rowId);
                    if (!record.getState("stock").label.equals("")) {
                        portStock = record.getState("stock").label;
                        portType = record.getState("type").label;
                        // The TTF label is blank when the loaded trustee id was "0", and that
                        // blank text is what gets converted here.
                        portTtf = ValueFormatter.toInt(record.getState("ttf").label);
                        portCostPct = 0;
                        portChgPct = 0;
                        portOnhand = 0;
                        portRowIndex = -1;
                        portRunner = new BackgroundTask();
                        portRunner.execute(savePortTask);
                    }
                }
            }
        }
        catch (Exception ex) {
            AppSession.logError("RemovePriceAlert", ex);
        }
    }

    /**
     * Copies the row's key fields for the save, then clears that row at once; alertIndex -1 makes
     * onResult reload the list when the reply is "OK".
     */
    private void removePriceAlert() {
        try {
            int rowId = priceAlertList.selectedRow;
            if (priceAlertList.getRowCount() > 0) {
                if (priceAlertList.selectedRow > -1) {
                    GridRow record = priceAlertList.getRow(rowId);
                    if (!record.getState("stock").label.equals("")) {
                        alertStock = record.getState("stock").label;
                        alertField = record.getState("field").label;
                        alertOperator = record.getState("operator").label;
                        alertIndex = -1;
                        // The form is emptied so the removed alert's values do not stay in the
                        // inputs.
                        priceForm.setText("stock", "");
                        priceForm.setText("value", "");
                        priceForm.setText("memo", "");
                        priceAlertList.clearRow(rowId);
                        setLoading(true);
                        priceRunner = new BackgroundTask();
                        priceRunner.execute(savePriceTask, "");
                    }
                }
            }
        }
        catch (Exception ex) {
            AppSession.logError("RemovePriceAlert", ex);
        }
    }

    /**
     * Symbols longer than 8 characters are drawn 3 units smaller: a 9-character symbol gets
     * textSize height - 3, while an 8-character one keeps height.
     */
    private void resizeSymbol(String symbol) {
        try {
            if (symbol.length() > 8)
                priceForm.getControl("stock").textSize = height - 3;
            else
                priceForm.getControl("stock").textSize = height;
        }
        catch (Exception ex) {
            AppSession.logError("ResizeSymbol", ex);
        }
    }

    /**
     * The splash is hidden again right after the task is started, without waiting for it;
     * SaveConfigTask.onResult does nothing, so no reply reaches the screen.
     */
    private void SaveUserAlert() {
        try {
            setLoading(true);
            BackgroundTask saveConfig = new BackgroundTask();
            saveConfig.execute(saveConfigTask, "");
            setLoading(false);
        }
        catch (Exception ex) {
            AppSession.logError("SaveUserAlert", ex);
        }
    }

    /**
     * Only the price and portfolio forms have a splash control; on the settings tab this call does
     * nothing.
     */
    private void setLoading(boolean value) {
        try {
            if (currentTab == 0) {
                priceForm.getControl("splash").visible = value;
                invalidateRect(priceForm.getBounds("splash"));
            }
            else if (currentTab == 1) {
                portForm.getControl("splashport").visible = value;
                invalidateRect(portForm.getBounds("splashport"));
            }
        }
        catch (Exception ex) {
            AppSession.logError("SetLoading", ex);
        }
    }

    /**
     * Needs a symbol and at least one of the two percentages; if either check fails it returns
     * with no message.
     */
    private void savePortAlertFromControls() {
        try {
            portStock = portForm.getControl("stockport").text.trim().toUpperCase();

            if (portStock.equals(""))
                return;

            if (portForm.getControl("costpctport").text.trim().equals("") &&
                    portForm.getControl("chgpriceport").text.trim().equals(""))
                return;

            // The type shown as a letter code in the form is sent as the numeric code that the
            // list stores.
            portType = TradeHelper.toNumericCode(portForm.getControl("typeport").text.trim());
            portTtf = ValueFormatter.toInt(portForm.getControl("ttfport").text.trim());
            portCostPct = ValueFormatter.toDouble(portForm.getControl("costpctport").text.trim());
            portChgPct = ValueFormatter.toDouble(portForm.getControl("chgpriceport").text.trim());

            // 0, not -1, so the form stays filled after a successful save.
            portRowIndex = 0;

            portRunner = new BackgroundTask();
            portRunner.execute(savePortTask, "");
        }
        catch (Exception ex) {
            AppSession.logError("UpdateToControlAndSavePortAlert", ex);
        }
    }

    /**
     * A value of zero or below, for example "-1,000" once commas are removed, returns without
     * saving and without a message.
     */
    private void savePriceAlertFromControls() {
        try {
            alertValue = ValueFormatter.toDouble(priceForm.getControl("value").text.replace(",",""));

            if (alertValue <= 0)
                return;

            // The stock is trimmed and upper-cased to match how the Update handler compared it
            // with the rows.
            alertStock = priceForm.getControl("stock").text.trim().toUpperCase();

            if (alertStock.equals(""))
                return;

            alertField = priceForm.getControl("field").text;
            alertOperator = priceForm.getControl("operator").text;
            alertMemo = priceForm.getControl("memo").text.trim();
            // 1 tells onResult to patch or insert the row locally instead of reloading from the
            // server.
            alertIndex = 1;

            priceRunner = new BackgroundTask();
            priceRunner.execute(savePriceTask, "");
        }
        catch (Exception ex) {
            AppSession.logError("UpdateToControlAndSavePriceAlert", ex);
        }
    }

    /**
     * Builds logList from logData's TAB rows, wrapping each message over as many table rows as it
     * needs; the time is shown only on the first of those rows.
     */
    private void updateLogView() {

        try {

            if (logData != null && logData.containsRecord("TAB")) {
                if (logData.getRecord("TAB").getRows().size() > 0) {

                    String message = "";
                    List<String> lines = new ArrayList<>();
                    List<String> times = new ArrayList<>();
                    int index = 0;
                    Rect textRect = new Rect();
                    Paint textPaint = new Paint();
                    // Measured at height - 2, the same row height that logList is built with, so
                    // the wrapped lines fit as drawn.
                    textPaint.setTextSize(height - 2);
                    // 89 percent of the table width leaves a margin inside the message column,
                    // which takes 90 percent.
                    float cellWidth = logList.getBounds().width() * 89f / 100f;

                    for (ValueIndex log : logData.getRecord("TAB").getRows()) {
                        // Text up to and including the first "]" is dropped: "[A]Order sent"
                        // becomes "Order sent". A "]" at position 0 gives index 0, so the whole
                        // text is kept.
                        index = log.lookup("sMessage").toString().indexOf("]");

                        if (index > 0)
                            message = log.lookup("sMessage").toString().substring(index + 1);
                        else
                            message = log.lookup("sMessage").toString();

                        // The time is added before wrapping, so it lines up with the first line of
                        // this message.
                        times.add(log.lookup("sTime").toString());

                        String msg = "";

                        // Wrap the message into lines that fit the message column
                        while (message.length() > 0) {

                            // Adds one character at a time and measures the candidate line; when
                            // it reaches the cell width, the current line is kept and the
                            // character starts a new line.
                            String temp = msg + message.charAt(0);
                            textPaint.getTextBounds(temp, 0, temp.length(), textRect);

                            if (textRect.width() >= cellWidth) {
                                lines.add(msg);
                                // A blank time for each continuation line keeps times in step with
                                // lines.
                                times.add("");
                                msg = message.substring(0, 1);
                            } else {
                                msg = temp;
                            }

                            message = message.substring(1);
                        }

                        // The last partial line still has to be added after the loop.
                        if (msg.length() > 0)
                            lines.add(msg);
                    }
                    // The row count follows the number of wrapped lines, not the number of log
                    // records.
                    logList.setRowCount(lines.size());

                    for (int i=0; i<lines.size(); i++) {
                        logList.getRow(i).getState("time").label = times.get(i);
                        logList.getRow(i).getState("message").label = lines.get(i);
                    }
                }
            }

            invalidateRect(logList.getBounds());
        }
        catch (Exception ex) {
            AppSession.logError("UpdateToControlLogAlert", ex);
        }
    }

    /**
     * Clears the portfolio table and form, then adds one row per stock_position record and fills
     * its alert columns from matching TABLE1 records.
     */
    private void updatePortAlertView() {
        try {
            portAlertList.clearAllText();
            portForm.getControl("stockport").text = "";
            portForm.getControl("typeport").text = "";
            portForm.getControl("ttfport").text = "";
            portForm.getControl("costpctport").text = "";
            portForm.getControl("chgpriceport").text = "";

            if (alertData != null && alertData.containsRecord("stock_position"))   {
                if (alertData.getRecord("stock_position").getRows().size() > 0)   {
                    int i = 0;
                    portAlertList.setRowCount(alertData.getRecord("stock_position").getRows().size());

                    for (ValueIndex record : alertData.getRecord("stock_position").getRows()) {

                        GridRow row = portAlertList.getRow(i);

                        // Three spaces pad the symbol, and the state name carries the position
                        // type as a letter code.
                        row.getState("stock").label = record.lookup("stock").toString() + "   ";
                        row.getState("stock").setName(TradeHelper.toLetterCode(record.lookup("position_type").toString().trim()));
                        row.getState("type").label = record.lookup("position_type").toString().trim();

                        // A trustee id of "0" shows as a blank TTF cell.
                        if (record.lookup("trustee_id").toString().equals("0"))
                            row.getState("ttf").label = "";
                        else
                            row.getState("ttf").label = record.lookup("trustee_id").toString();

                        row.getState("onhand").label = record.lookup("onhand").toString();

                        if (alertData.containsRecord("TABLE1")) {

                            // Alerts for this position are matched by stock, type and trustee id,
                            // all trimmed; only the last match is used for time, cost and change.
                            DataRecord alerts = new DataRecord("TABLE1");

                            for (ValueIndex rec : alertData.getRecord("TABLE1").getRows()) {

                                if (rec.lookup("stock").toString().trim().equals(record.lookup("stock").toString().trim()) &&
                                        rec.lookup("stock_type").toString().trim().equals(record.lookup("position_type").toString().trim()) &&
                                        rec.lookup("trustee_id").toString().trim().equals(record.lookup("trustee_id").toString().trim())
                                ) {
                                    alerts.getRows().add(rec);
                                }
                            }

                            if (alerts.getRows().size() > 0) {
                                // Example: with two matching alert rows, the time and percentages
                                // come from the second.
                                row.getState("alerttime").label = alerts.getRow(alerts.getRows().size() - 1).lookup("atime").toString();
                                row.getState("costpct").label = ValueFormatter.formatNumber(alerts.getRow(alerts.getRows().size() - 1).lookup("cost_pct").toString());
                                row.getState("chgpct").label = ValueFormatter.formatNumber(alerts.getRow(alerts.getRows().size() - 1).lookup("change_pct").toString());
                            }
                            else {
                                row.getState("costpct").label = "";
                                row.getState("chgpct").label = "";
                            }
                        }

                        row.getState("stock").color = AppSession.ColorPalette.yellowColor;
                        row.getState("type").color = AppSession.ColorPalette.yellowColor;
                        row.getState("ttf").color = AppSession.ColorPalette.yellowColor;
                        row.getState("onhand").color = AppSession.ColorPalette.yellowColor;
                        row.getState("alerttime").color = Color.WHITE;
                        row.getState("costpct").color = AppSession.ColorPalette.yellowColor;
                        row.getState("chgpct").color = AppSession.ColorPalette.yellowColor;

                        i++;
                    }
                }
            }

            invalidateRect(portAlertList.getBounds());
        }
        catch (Exception ex) {
            AppSession.logError("UpdateToControlPortAlert", ex);
        }
    }

    /**
     * Fills the price table from TABLE1, turning server codes back into the labels the form uses,
     * and sets alertCount.
     */
    private void updatePriceAlertView() {
        try {
            priceAlertList.clearAllText();

            if (alertData != null && alertData.containsRecord("TABLE1")
                    && alertData.getRecord("TABLE1").getRows().size() > 0)   {
                int i = 0;
                // The row count covers every record, including those skipped below.
                priceAlertList.setRowCount(alertData.getRecord("TABLE1").getRows().size());

                for (ValueIndex record : alertData.getRecord("TABLE1").getRows()) {

                    GridRow row = priceAlertList.getRow(i);

                    // A record whose field is neither LAST nor PCHG keeps its row index, so its
                    // slot stays blank but is still counted.
                    if (!record.lookup("field").toString().trim().equals("LAST") &&
                            !record.lookup("field").toString().trim().equals("PCHG")) {
                        i++;
                        continue;
                    }

                    row.getState("stock").label = record.lookup("stock").toString();

                    if (record.lookup("field").toString().trim().equals("LAST"))
                        row.getState("field").label = "LastPrice";
                    else if (record.lookup("field").toString().trim().equals("PCHG"))
                        row.getState("field").label = "%Change";

                    // Operator codes 3, 2 and 1 become "<=", ">=" and "=", the reverse of
                    // SavePriceAlertTask's mapping; any other code leaves the label unchanged.
                    if (ValueFormatter.toInt(record.lookup("operator").toString()) == 3)
                        row.getState("operator").label = "<=";
                    else if (ValueFormatter.toInt(record.lookup("operator").toString()) == 2)
                        row.getState("operator").label = ">=";
                    else if (ValueFormatter.toInt(record.lookup("operator").toString()) == 1)
                        row.getState("operator").label = "=";

                    row.getState("value").label = ValueFormatter.formatNumber(record.lookup("value").toString());

                    // Memos are cut to their first 33 characters for display.
                    if (record.lookup("memo").toString().length() > 33)
                        row.getState("memo").label = record.lookup("memo").toString().substring(0, 33);
                    else
                        row.getState("memo").label = record.lookup("memo").toString();

                    row.getState("alerttime").label = record.lookup("atime").toString();

                    row.getState("stock").color = AppSession.ColorPalette.yellowColor;
                    row.getState("field").color = AppSession.ColorPalette.yellowColor;
                    row.getState("operator").color = AppSession.ColorPalette.yellowColor;
                    row.getState("value").color = AppSession.ColorPalette.yellowColor;
                    row.getState("memo").color = AppSession.ColorPalette.yellowColor;
                    row.getState("alerttime").color = Color.LTGRAY;

                    i++;
                }

                // i counts every record, skipped ones included: three records with one unknown
                // field give alertCount 3.
                alertCount = i;
            }
            else {
                alertCount = 0;
                priceAlertList.setRowCount(0);
            }

            invalidateRect(priceAlertList.getBounds());
        }
        catch (Exception ex) {
            AppSession.logError("UpdateToControlPriceAlert", ex);
        }
    }

    /**
     * Sets the three switches from the first snapshot record, where "Y" means on. When the value
     * is not "Y", the matching flag is reset to false.
     */
    private void updateUserConfig() {
        try {
            // TABLE2 exists only when the snapshot had a TABLE1; without it the switches and flags
            // stay as they were.
            if (alertData != null && alertData.containsRecord("TABLE2"))  {
                if (alertData.getRecord("TABLE2").getRows().size() > 0)   {

                    if (alertData.getRecord("TABLE2").getRow(0).lookup("sRecvSumm").toString().equals("Y")) {
                        settingForm.getControl("receivemkt").setImage(switchOn);
                        receiveMkt = true;
                    }
                    else {
                        settingForm.getControl("receivemkt").setImage(switchOff);
                        receiveMkt = false;
                    }

                    if (alertData.getRecord("TABLE2").getRow(0).lookup("sPortSumm").toString().equals("Y")) {
                        settingForm.getControl("receiveorder").setImage(switchOn);
                        receiveOrder = true;
                    }
                    else {
                        settingForm.getControl("receiveorder").setImage(switchOff);
                        receiveOrder = false;
                    }

                    if (alertData.getRecord("TABLE2").getRow(0).lookup("sRecvAdver").toString().equals("Y")) {
                        settingForm.getControl("receivebroker").setImage(switchOn);
                        receiveBroker = true;
                    }

                    else {
                        settingForm.getControl("receivebroker").setImage(switchOff);
                        receiveBroker = false;
                    }
                }
            }

            // The switches are drawn only on the settings tab, so a repaint is needed only there.
            if (currentTab == 2)
                invalidateView();

        } catch (Exception ex) {
            AppSession.logError("UpdateUserConfig", ex);
        }
    }

    @SuppressWarnings("Duplicates")
    private void initView() {
        try {
            // Throws when accountList is empty, which stops the rest of the setup.
            account = accountList.get(0);

            // The first argument of each add call is the control type
            menuPanel = new ControlPanel(width, height);
            // Vertical positions are multiples of scale, so the layout grows with the host's scale
            // value.
            menuPanel.addAlignedButton(1, "pricealert", "Price", 53f, 2.4f * scale, 15f, scale, Paint.Align.CENTER);
            menuPanel.addAlignedButton(1,"portalert", "Portfolio", 68.5f, 2.4f * scale, 15f, scale, Paint.Align.CENTER);
            menuPanel.addAlignedButton(1,"other", "Other", 84f, 2.4f * scale, 15f, scale, Paint.Align.CENTER);
            menuPanel.setListener(buttonListener);

            //PriceAlert
            priceForm = new ControlPanel(width, height);
            // Controls whose names start with "@" are captions drawn above the input of the same
            // name without the "@".
            priceForm.addSimpleButton(2, "@stock", "Symbol", 1f, 4f * scale, 7f, scale);
            priceForm.addSimpleButton(2, "@field", "Field", 18f, 4f * scale, 8f, scale);
            priceForm.addSimpleButton(2, "@operator", "Operator", 33f, 4f * scale, 8f, scale);
            priceForm.addSimpleButton(2,"@value", "Value", 46f, 4f * scale, 8f, scale);

            priceForm.addSimpleButton(4,"stock", "", 1f, 5.1f * scale, 15f, scale * 1.1f);
            priceForm.addSimpleButton(3,"field", "LastPrice", 18f, 5.1f * scale, 13f, scale * 1.1f);
            priceForm.addSimpleButton(3,"operator", ">=", 33f, 5.1f * scale, 11f, scale * 1.1f);
            priceForm.addSimpleButton(4,"value", "", 46f, 5.1f * scale, 11f, scale * 1.1f);

            priceForm.addAlignedButton(1,"update", "Update", 60f, 5.1f * scale, 10f, scale * 1.1f, Paint.Align.CENTER);

            // Centred so the short operator text sits in the middle of its box.
            priceForm.getControl("operator").textAlign = Paint.Align.CENTER;

            priceForm.addSimpleButton(2, "@memo", "Memo", 0.5f, scale * 6.3f, 5f, scale);
            priceForm.addSimpleButton(4,"memo", "", 1f, scale * 7.4f, 56f, scale * 1.2f);
            priceForm.addAlignedButton(1,"reload", "Reload", 67f, 8.8f * scale, 10f, scale * 1.1f, Paint.Align.CENTER);
            priceForm.addAlignedButton(1,"remove", "Remove", 78f, 8.8f * scale, 10f, scale * 1.1f, Paint.Align.CENTER);
            priceForm.addAlignedButton(1,"removeall", "Remove All", 89f, 8.8f * scale, 10f, scale * 1.1f, Paint.Align.CENTER);
            // Loading overlay that setLoading shows and hides for the price tab.
            priceForm.addSimpleButton(5,"splash", "Loading...", 44f, 13.2f * scale, 12f, scale * 1.2f);
            priceForm.setListener(buttonListener);

            priceAlertList = new TableView("intzaPriceAlert", 0.5f, 10.5f, 99f, scale, width, height, 12, 12, true, true);
            priceAlertList.addColumnAligned("stock", "Symbol", 15f, 0, Paint.Align.LEFT, Paint.Align.LEFT);
            priceAlertList.addColumn("field", "Field", 13f, 0, Paint.Align.CENTER);
            priceAlertList.addColumn("operator", "Operator", 10f, 0, Paint.Align.CENTER);
            priceAlertList.addColumn("value", "Value", 15f, 0, Paint.Align.CENTER);
            priceAlertList.addColumnAligned("memo", "Memo", 32f, 0, Paint.Align.LEFT, Paint.Align.LEFT);
            priceAlertList.addColumnAligned("alerttime", "Alert Time", 15f, 0,Paint.Align.CENTER, Paint.Align.CENTER);
            // Rows of the price table are keyed by the stock column.
            priceAlertList.keyColumn = "stock";
            priceAlertList.showRowBorder = true;
            priceAlertList.reload();
            priceAlertList.setClickListener(clickListener);
            priceAlertList.setScrollListener(gridRowListener);

            //Portfolio
            portForm = new ControlPanel(width, height);
            portForm.addSimpleButton(2, "@stockport", "Symbol", 4f, 4f * scale, 7f, scale * 1.2f);
            portForm.addSimpleButton(2, "@typeport", "Type", 16f, 4f * scale, 8f, scale * 1.2f);
            portForm.addSimpleButton(2, "@ttfport", "TTF", 28f, 4f * scale, 8f, scale * 1.2f);
            portForm.addSimpleButton(2, "@costpctport", "%Cost (+/-)", 41f, 4f * scale, 8f, scale * 1.2f);
            portForm.addSimpleButton(2, "@chgpriceport", "%Change (+/-) ", 56f, 4f * scale, 15f, scale * 1.2f);

            portForm.addSimpleButton(7,"stockport", "", 1f, 5.2f * scale, 11f, scale * 1.2f);
            portForm.addSimpleButton(7,"typeport", "", 14f, 5.2f * scale, 10f, scale * 1.2f);
            portForm.addSimpleButton(7,"ttfport", "", 25f, 5.2f * scale, 10f, scale * 1.2f);

            portForm.addSimpleButton(4,"costpctport", "", 39f, 5.2f * scale, 12f, scale * 1.2f);
            portForm.addSimpleButton(4,"chgpriceport", "", 56f, 5.2f * scale, 12f, scale * 1.2f);

            portForm.addAlignedButton(1,"updateport", "Update", 76f, 5.2f * scale, 10f, scale * 1.2f, Paint.Align.CENTER);
            portForm.addAlignedButton(1,"clearport", "Clear", 87f, 5.2f * scale, 10f, scale * 1.2f, Paint.Align.CENTER);

            portForm.getControl("stockport").textColor = Color.YELLOW;
            portForm.getControl("typeport").textColor = Color.YELLOW;
            portForm.getControl("ttfport").textColor = Color.YELLOW;

            portForm.addSimpleButton(2, "@acc", "Account", 56f, 7.2f * scale, 7f, scale * 1.2f);
            portForm.addSimpleButton(3,"account", account, 64f, 7.2f * scale, 22f, scale * 1.2f);
            portForm.addAlignedButton(1,"reloadport", "Reload", 87f, 7.2f * scale, 10f, scale * 1.2f, Paint.Align.CENTER);

            portForm.addSimpleButton(5,"splashport", "Loading...", 44f, 13.7f * scale, 12f, scale * 1.2f);
            portForm.setListener(buttonListener);
            // The portfolio splash starts hidden until a load or save shows it.
            portForm.getControl("splashport").visible = false;

            portAlertList = new TableView("intzaPortAlert", 0.5f, 9f, 99f, scale, width, height, 13, 13, true,true);
            portAlertList.addColumnAligned("stock", "Symbol", 25f, 0,  Paint.Align.LEFT,  Paint.Align.LEFT);
            portAlertList.addColumn("type", "Type", 10f, 0, Paint.Align.CENTER);
            portAlertList.addColumn("ttf", "TTF", 10f, 0, Paint.Align.CENTER);
            portAlertList.addColumnAligned("onhand", "Onhand", 15f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            portAlertList.addColumnAligned("costpct", "%Cost", 15f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            portAlertList.addColumnAligned("chgpct", "%Change", 15f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            portAlertList.addColumnAligned("alerttime", "Alert Time", 20f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            // The type column is hidden but still filled, because onRecordSelected reads it into
            // the form.
            portAlertList.setColumnVisible("type", false);
            portAlertList.showRowBorder = true;
            portAlertList.reload();
            portAlertList.setScrollListener(gridRowListener);
            portAlertList.setClickListener(clickListener);

            //Settings
            switchOff = BitmapFactory.decodeResource(context.getResources(),R.drawable.switch_off);
            switchOn = BitmapFactory.decodeResource(context.getResources(),R.drawable.switch_on);

            settingForm = new ControlPanel(width, height + 2);
            // Every switch starts off until updateUserConfig applies the loaded settings.
            settingForm.addIconButton(9, "receivemkt", switchOff, "", 33, 4.7f * scale, 4, scale * 1.0f, 7, 7, true);
            settingForm.getControl("receivemkt").fillColor = Color.TRANSPARENT;
            settingForm.addSimpleButton(2, "@receivemkt", "Receive market status Summary notification", 38f, 4.7f * scale, 50f, scale);
            settingForm.addIconButton(9, "receiveorder", switchOff, "", 33, 6.7f * scale, 4, scale * 1.0f, 7, 7, true);
            settingForm.getControl("receiveorder").fillColor = Color.TRANSPARENT;
            settingForm.addSimpleButton(2, "@receiveorder", "Receive order and summary notification", 38f, 6.7f * scale, 50f, scale);

            settingForm.addIconButton(9, "receivebroker", switchOff, "", 33, 8.7f * scale, 4, scale * 1.0f, 7, 7, true);
            settingForm.getControl("receivebroker").fillColor = Color.TRANSPARENT;
            settingForm.addSimpleButton(2, "@receivebroker", "Receive Broker notification", 38f, 8.7f * scale, 50f, scale);

            // Heading bar over the log table; no listener case handles its name.
            settingForm.addAlignedButton(1, "tabbar", "History", 0f, 4.7f * scale + 6 * scale, 100f, scale * 1.2f, Paint.Align.CENTER);
            settingForm.setListener(buttonListener);

            // Built with height - 2, which updateLogView also uses as its measuring text size.
            logList = new TableView("intzaLog", 0.5f, 12f, 99.5f, scale, width, height - 2, 10, 10, true,true);
            logList.addColumn("time", "Time", 10f, 0, Paint.Align.CENTER);
            logList.addColumnAligned("message", "Message", 90f, 0, Paint.Align.LEFT, Paint.Align.CENTER);
            logList.showRowBorder = true;
            logList.reload();
            logList.setScrollListener(gridRowListener);

        }
        catch (Exception ex) {
            AppSession.logError("SettingTabEx : InitView", ex);
        }
    }

    /**
     * Repaints only the area of the table that raised the callback.
     */
    private void refreshList(TableView list) {
        invalidateRect(list.getBounds());
    }

    /**
     * Selects the price tab; if it is already current and no reload is pending, nothing happens.
     */
    @Override
    public void reset() {
        switchTab(0);
    }

    /**
     * Each list is drawn before its form on the price and portfolio tabs, and the menu is drawn
     * last so it stays on top of them.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {

        try {
            if (currentTab == 0) {
                priceAlertList.draw(canvas, paint);
                priceForm.draw(canvas, paint);
            }
            else if (currentTab == 1) {
                portAlertList.draw(canvas, paint);
                portForm.draw(canvas, paint);
            }
            else if (currentTab == 2) {
                settingForm.draw(canvas, paint);
                logList.draw(canvas, paint);
            }

            menuPanel.draw(canvas, paint);
        }
        catch (Exception ex) {
            AppSession.logError("OnRepaint", ex);
        }
    }

    /**
     * Receives dialog replies; action is the control name given when the dialog was opened, so the
     * reply goes back into that control.
     */
    @Override
    public void onMessage(String action, int targetControlType, String value) {
        try {

            if (currentTab == 0) {
                if (targetControlType == 2) {
                    // Choosing %Change forces the operator to ">=", matching the rule that keeps
                    // the operator popup closed for that field.
                    if (value.equals("%Change")) {
                        priceForm.setText("operator", ">=");
                        invalidateRect(priceForm.getBounds("operator"));
                    }
                    priceForm.setText(action, value);
                    invalidateRect(priceForm.getBounds(action));
                }
                else if (targetControlType == 1) {
                    // A symbol reply resizes the stock text to fit before it is shown.
                    resizeSymbol(value);
                    priceForm.setText("stock", value);
                    invalidateRect(priceForm.getBounds("stock"));
                }

                // Checked for every reply type: the value is shown formatted, which replaces any
                // raw text set above for the same control.
                if (action.equals("value")) {
                    priceForm.getControl("value").text = ValueFormatter.formatNumber(value);
                    invalidateRect(priceForm.getBounds("value"));
                }
                else if (action.equals("memo")) {
                    priceForm.getControl("memo").text = value;
                    invalidateRect(priceForm.getBounds("memo"));
                }
            }
            else if (currentTab == 1) {
                if (targetControlType == 2) {
                    if (action.equals("account")) {
                        // A new account marks a reload and switches to the same tab, so the
                        // portfolio list is fetched for it.
                        account = value.trim();
                        needReload = true;
                        switchTab(currentTab);
                        portForm.setText(action, value);
                        invalidateRect(portForm.getBounds(action));
                    }
                }

                if (action.equals("costpctport")) {
                    portForm.getControl("costpctport").text = ValueFormatter.formatNumber(value);
                    invalidateRect(portForm.getBounds("costpctport"));
                }
                else if (action.equals("chgpriceport")) {
                    portForm.getControl("chgpriceport").text = ValueFormatter.formatNumber(value);
                    invalidateRect(portForm.getBounds("chgpriceport"));
                }
            }
        }
        catch (Exception ex) {
            AppSession.logError("ReceiveSymbol", ex);
        }
    }

    /**
     * Disposes every panel and table and drops the data and bitmaps; fieldOptions becomes null, so
     * nothing else on this object should run afterwards.
     */
    @Override
    public void clear() {
        //Clear all controls
        try {
            menuPanel.dispose();
            priceForm.dispose();
            priceAlertList.destroy();
            portForm.dispose();
            portAlertList.destroy();
            settingForm.dispose();
            logList.destroy();
            loadRunner = null;
            priceRunner = null;
            portRunner = null;

            if (alertData != null) {
                alertData.clearRecords();
                alertData = null;
            }

            fieldOptions.clear();
            fieldOptions = null;

            if (switchOn != null)
                switchOn = null;

            if (switchOff != null)
                switchOff = null;
        }
        catch (Exception ex) {
            AppSession.logError("OnExit", ex);
        }
    }

    /**
     * The menu and the log table get every event whatever the tab; the other controls get events
     * only on their own tab.
     */
    @Override
    public void onTouch(View view, MotionEvent event){
        try {
            menuPanel.onTouch(event);
            logList.onTouchEvent(event);

            if (currentTab == 0) {
                priceForm.onTouch(event);
                priceAlertList.onTouchEvent(event);
            }
            else if (currentTab == 1) {
                portForm.onTouch(event);
                portAlertList.onTouchEvent(event);
            }
            else if (currentTab == 2)
                settingForm.onTouch(event);
        }
        catch (Exception ex) {
            AppSession.logError("onTouch", ex);
        }
    }

    /**
     * This screen does not react to streamed orders or quotes.
     */
    @Override
    public void handleOrder(Message order, OrderBook.Order record) {
    }

    @Override
    public void handleQuote(Message msg, QuoteBook.Quote record) {
    }

    /**
     * Loads the current tab's data off the UI thread and, on return, refreshes the screen from it.
     */
    private class LoadAlertTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {

                String result = "";
                String othrResult = "";
                setLoading(true);

                // The price list is fetched by login user id, the portfolio list by selected
                // account; on the settings tab result stays empty and only the log is fetched.
                if (currentTab == 0)
                    result = AppSession.orderServerApi.getPriceAlerts(AppSession.loginUserId);
                else if (currentTab == 1)
                    result = AppSession.orderServerApi.getPortAlerts(account.trim());
                else if (currentTab == 2) {
                    othrResult = AppSession.orderServerApi.getLogList(AppSession.loginUserId);

                    if (logData == null)
                        logData = new DataSet();
                    else
                        logData.clearRecords();

                    if (othrResult != null && !othrResult.equals(""))
                        DataSetParser.parseDataSet(othrResult, logData);
                }

                // The snapshot is fetched on every tab, so the switch settings are refreshed with
                // each load.
                othrResult = AppSession.orderServerApi.getAlertSnapshot(AppSession.loginUserId);

                // The DataSets are created once and then cleared on each later load instead of
                // being rebuilt.
                if (alertData == null)
                    alertData = new DataSet();
                else
                    alertData.clearRecords();

                if (tempData == null)
                    tempData = new DataSet();
                else
                    tempData.clearRecords();

                if (result != null && !result.equals(""))
                    DataSetParser.parseDataSet(result, alertData);

                if (othrResult != null && !othrResult.equals(""))
                    DataSetParser.parseDataSet(othrResult, tempData);

                // The snapshot's TABLE1 is stored as TABLE2 so it does not collide with the tab
                // list held in TABLE1.
                if (tempData.containsRecord("TABLE1"))
                    alertData.putRecord("TABLE2", tempData.getRecord("TABLE1"));
            }
            catch (Exception ex) {
                AppSession.logError("LoadAlertListener.doWork", ex);
                // false makes onResult show "Cannot load alerts." and hide the splash.
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (!Boolean.TRUE.equals(result)) {
                    AppSession.mainActivity.showMessage("Cannot load alerts.");
                    setLoading(false);
                    return;
                }
                // Settings are applied first so the switch images are current before the tab's own
                // view is rebuilt.
                updateUserConfig();

                if (currentTab == 0)
                    updatePriceAlertView();
                else if (currentTab == 1)
                    updatePortAlertView();
                else if (currentTab == 2) {
                    updateLogView();
                    // Log text now lives in the table rows, so the parsed data is no longer
                    // needed.
                    logData.clearRecords();
                }

                // Rows keep their own labels, so the loaded data is emptied; later edits rely only
                // on the rows.
                alertData.clearRecords();
                invalidateView();
                setLoading(false);
            }
            catch (Exception ex) {
                AppSession.logError("LoadAlertListener.doWorkCompleted", ex);
            }
        }
    }

    /**
     * Sends the three receive flags as they are when the task runs, together with the device id;
     * the result is ignored.
     */
    private class SaveConfigTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                AppSession.orderServerApi.saveConfig(AppSession.loginUserId, receiveBroker, receiveMkt, receiveOrder, AppSession.deviceId, configValue);
            }
            catch (Exception ex) {
                AppSession.logError("SaveConfigtListener.doWork", ex);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
        }
    }

    /**
     * Turns the form's display labels back into server codes and saves one price alert, then
     * updates the list according to alertIndex.
     */
    private class SavePriceAlertTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                String fieldCode = "";

                // An unknown field label leaves fieldCode empty; an unknown operator leaves
                // operator at 0.
                if (alertField.equals("LastPrice"))
                    fieldCode = "LAST";
                else if (alertField.equals("%Change"))
                    fieldCode = "PCHG";

                int operator = 0;
                switch (alertOperator) {
                    case "=":
                        operator = 1; //eq
                        break;

                    case ">=":
                        operator = 2; //gteq
                        break;

                    case "<=":
                        operator = 3; //lteq
                        break;
                }

                setLoading(true);
                // The reply text goes into resultMessage, and onResult judges success by that text
                // alone.
                resultMessage = AppSession.orderServerApi.savePriceAlert(AppSession.loginUserId, alertStock, fieldCode, operator, "Y" , alertValue, alertIndex, alertMemo);
            }
            catch (Exception ex) {
                AppSession.logError("SavePriceAlertListener.doWork", ex);
                // On an exception the message is not "OK", so onResult shows it instead of
                // changing the list.
                resultMessage = "Cannot save alert.";
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // Both remove paths set -1: after "OK" the whole list is reloaded from the server
                // rather than patched.
                if (alertIndex == -1) {
                    if (resultMessage.toUpperCase().equals("OK")) {
                        needReload = true;
                        switchTab(currentTab);
                    }
                    else
                        AppSession.mainActivity.showMessage(resultMessage);
                }
                else {
                    if (resultMessage.toUpperCase().equals("OK")) {
                        // The same stock, field and operator match as the Update button finds the
                        // row to overwrite.
                        int rowIndex =  -1;
                        for (int i=0;i<priceAlertList.getRowCount();i++) {
                            GridRow row = priceAlertList.getRow(i);
                            if(row.getState("stock").label.equals(alertStock) &&
                                    row.getState("field").label.equals(alertField) &&
                                    row.getState("operator").label.equals(alertOperator)) {
                                rowIndex = i;
                                break;
                            }
                        }

                        GridRow row;
                        // No match means a new alert: it is inserted at the top and counted. For
                        // example, saving "ABC LastPrice >= 10" with no such row adds row 0 and
                        // raises alertCount by one.
                        if (rowIndex == -1) {
                            row = priceAlertList.createRow();
                            priceAlertList.insertRow(0, row, false);
                            alertCount = alertCount + 1;
                        }
                        else
                            row = priceAlertList.getRow(rowIndex);

                        row.getState("stock").label = alertStock;
                        row.getState("field").label = alertField;
                        row.getState("operator").label = alertOperator;
                        row.getState("value").label = ValueFormatter.formatNumber(alertValue);
                        row.getState("memo").label = alertMemo;
                        // A saved alert has no trigger time yet, so that cell is blanked.
                        row.getState("alerttime").label = "";
                        row.getState("stock").color = Color.YELLOW;
                        row.getState("field").color = Color.YELLOW;
                        row.getState("operator").color = Color.YELLOW;
                        row.getState("value").color = Color.YELLOW;
                        row.getState("memo").color = Color.YELLOW;
                        row.getState("alerttime").color = Color.LTGRAY;

                    }
                    else
                        AppSession.mainActivity.showMessage(resultMessage);

                    // The table area is repainted in both the success and the failure branch.
                    invalidateRect(priceAlertList.getBounds());
                }

                setLoading(false);
            }
            catch (Exception ex) {
                AppSession.logError("SavePriceAlertListener.doWorkCompleted", ex);
            }
        }
    }

    /**
     * Saves one portfolio alert for the selected account and writes the sent values into the table
     * row.
     */
    private class SavePortAlertTask implements BackgroundWork<Boolean> {

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                setLoading(true);
                resultMessage = AppSession.orderServerApi.savePortAlert(AppSession.loginUserId, account, portStock, portType, portTtf,
                        portCostPct, portChgPct, portOnhand);
            }
            catch (Exception ex) {
                AppSession.logError("SavePortAlertListener.doWork", ex);
                resultMessage = "Cannot save alert.";
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // Failure or any reply other than "OK" shows the reply and hides the splash; the
                // table and form stay unchanged.
                if (!Boolean.TRUE.equals(result) || !resultMessage.toUpperCase().equals("OK")) {
                    AppSession.mainActivity.showMessage(resultMessage);
                    setLoading(false);
                    return;
                }
                GridRow row;
                int index = portAlertList.selectedRow;

                // With no selection the values go into a new top row; otherwise the selected row
                // is overwritten, including after a removal, which then shows zero percentages.
                if (index == -1) {
                    row = portAlertList.createRow();
                    portAlertList.insertRow(0, row, false);
                }
                else
                    row = portAlertList.getRow(index);

                // -1 comes from removePortAlert, so the form is emptied; a save from the form
                // keeps its values.
                if (portRowIndex == -1) {
                    portForm.setText("stockport", "");
                    portForm.setText("typeport", "");
                    portForm.setText("ttfport", "");
                    portForm.setText("costpctport", "");
                    portForm.setText("chgpriceport", "");
                }

                row.getState("stock").label = portStock;
                row.getState("type").label = portType;
                // TTF is written back with formatAmount, while the percentages use formatNumber.
                row.getState("ttf").label = ValueFormatter.formatAmount(portTtf, false);
                row.getState("costpct").label = ValueFormatter.formatNumber(portCostPct);
                row.getState("chgpct").label = ValueFormatter.formatNumber(portChgPct);
                row.getState("alerttime").label = "";
                row.getState("stock").color = AppSession.ColorPalette.yellowColor;
                row.getState("type").color = AppSession.ColorPalette.yellowColor;
                row.getState("ttf").color = AppSession.ColorPalette.yellowColor;
                row.getState("costpct").color = AppSession.ColorPalette.yellowColor;
                row.getState("chgpct").color = AppSession.ColorPalette.yellowColor;
                row.getState("alerttime").color = Color.WHITE;

                setLoading(false);

            }
            catch (Exception ex) {
                AppSession.logError("SavePortAlertListener.doWorkCompleted", ex);
            }

            // Outside the try, so the screen is repainted even when filling the row throws; the
            // early return above skips it.
            invalidateView();
        }
    }
}
