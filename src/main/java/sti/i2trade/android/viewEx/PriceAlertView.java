/*
 * Runs a canvas-drawn notification screen with three tabs: price alerts on a symbol's LastPrice or
 * %Change (up to 12 of them), a paged notification log shown in the shared
 * AppSession.stockListView overlay, and portfolio alerts on cost and change percentages for each
 * position of one account. Taps reach controlListener, which either opens dialogs whose answers
 * come back through onMessage, or stages values in the selected* or port* fields and starts a
 * BackgroundTask with SavePriceAlertTask or SavePortAlertTask. Loads run through LoadAlertTask,
 * which calls AppSession.orderServerApi in doInBackground and fills the current tab's table rows
 * in onResult. The host calls reset after construction to show and load the first tab, and clear
 * to release the controls.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.chart.DragListener;
import app.chart.GridRow;
import app.chart.GridRowListener;
import app.chart.ClickListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataRecord;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.message.Message;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import com.belronia.i2trade.DroidExtra.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import sti.i2trade.android.control.ListView.Custom.CustomListView;
import sti.i2trade.android.control.ListView.Custom.CustomListViewItem;

/**
 * Draws its header, panels and tables onto the host's canvas and uses one Android list view as an
 * overlay for the log tab. Network work goes through BackgroundTask, and each task's onResult
 * writes into table rows and then requests a repaint.
 */
public class PriceAlertView implements ChartListener
{
    /**
     * Host view, used for repaint requests, resources, dialogs and the context for log items.
     */
    private final MainViewEx mainView;

    // 0: price alerts, 1: notification log, 2: portfolio alerts
    private int tab = -1;
    /**
     * Multiplier for layout units; vertical positions and row heights below are given as units
     * times scale.
     */
    private final float scale;
    /**
     * Passed as the size arguments to ControlPanel and TableView; width is also the base for
     * several text sizes, such as width - 5 for the tab labels.
     */
    private final float width, height;
    /**
     * Picks which portfolio column is shown: 1 shows alert time, 2 shows onhand (see
     * setCurrentTab). onScrollDelta keeps it within 1..2, and showTab resets it to 1.
     */
    private int scrollStep = 1;
    private ControlPanel barLayer = null;
    private ControlPanel alertLayer = null;
    /**
     * priceKeys is reused as the option list for every popup on the price tab and is refilled
     * before each showPopupDialog call. accountKeys holds the account numbers offered in the
     * portfolio account popup.
     */
    private final List<String> priceKeys, accountKeys;
    private ControlPanel priceLayer = null, portLayer = null;
    private TableView priceList = null, portList = null;
    /**
     * Account whose portfolio alerts are loaded and saved. It starts as the first entry of
     * accountKeys and changes only when onMessage accepts a type E account.
     */
    private String selectedAccount = "";
    /**
     * Count used for the 12-alert limit. It is set from the loaded rows, raised when a save adds a
     * new row, lowered when Remove is pressed with a row selected, and zeroed by a removeall
     * control.
     */
    private int priceAlertCount = 0;
    /**
     * Right x coordinate, in pixels, of the header line and the portfolio divider band.
     */
    private final float rightEdge;
    /**
     * Band painted in draw behind portLayer on the portfolio tab; built at the end of initView.
     */
    private Rect dividerRect = null;
    Bitmap imageBitmap, pressedBitmap = null, unpressedBitmap = null;

    /**
     * Builds every control at once through initView but loads nothing; the first load happens when
     * reset calls showTab(0).
     */
    public PriceAlertView(final MainViewEx view, final float sheetRight, float gridScale, float gridWidth, float gridHeight)
    {
        this.mainView = view;
        this.scale = gridScale;
        this.width = gridWidth;
        this.height = gridHeight;
        this.rightEdge = sheetRight;
        this.priceKeys = new ArrayList<>();
        this.accountKeys = new ArrayList<>();

        // Keeps account numbers whose type is E or T, in the map's iteration order. Both kinds
        // appear in the account popup, but onMessage accepts only type E for the portfolio tab.
        for (Map.Entry<String, String> pair : AppSession.accountTypeMap.entrySet())
        {
            if (pair.getValue().equals("E"))
            {
                accountKeys.add(pair.getKey());
            }
            else if (pair.getValue().equals("T"))
            {
                accountKeys.add(pair.getKey());
            }
        }

        initView();
    }
    /**
     * postInvalidate queues a repaint of the rectangle and can be called from any thread. That
     * matters here because showSplash is also called inside doInBackground.
     */
    private void invalidateRect(Rect rect)
    {
        this.mainView.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }
    private void invalidate()
    {
        this.mainView.postInvalidate();
    }

    /**
     * Makes showTab run again for the tab already shown. The reload buttons, account changes and
     * successful deletions set it, and showTab clears it after queuing the load.
     */
    private boolean forceReload = false;
    /**
     * Attached only to portList. The listener's first argument, scrollX, lands in onScrollDelta's
     * row parameter, so the horizontal drag distance drives the column switch.
     */
    private final DragListener scrollListener = (scrollX, startRow) ->
    {
        PriceAlertView.this.onScrollDelta(scrollX, startRow);
    };
    /**
     * Created once and registered on the shared stockListView. clear sets it back to null and
     * detaches it, so a later initLogView registers a new one.
     */
    CustomListView.CustomListViewListener logListener;
    /**
     * Shows the shared log list view over the log tab. Margins are layout units multiplied by
     * scale, so a top of 1.6 becomes 1.6 * scale pixels and leaves room for the tab header drawn
     * above. Layout is applied only while the view is hidden, so repeated calls while it is
     * visible change nothing.
     */
    private void initLogView(float left, float top, float right, float bottom)
    {
        try
        {
            AppSession.logDebug("InitLogView");
            if(this.logListener == null)
            {
                this.logListener = new CustomListView.CustomListViewListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        // Refresh restarts at page 0, which makes LoadAlertTask.onResult clear the
                        // list before adding rows.
                        PriceAlertView.this.logPage = 0;
                        // Scroll events stay off while this load runs. LoadAlertTask.onResult
                        // turns them back on when it finishes, on success or failure.
                        AppSession.stockListView.setEnableScrollEvent(false);
                        reloadData();
                    }

                    @Override
                    public void onScrollToEnd(int page)
                    {
                        // Later pages are appended to the existing items, because onResult clears
                        // the list only when logPage is 0.
                        PriceAlertView.this.logPage = page;
                        AppSession.stockListView.setEnableScrollEvent(false);
                        reloadData();
                    }

                    @Override
                    public void onItemClick(CustomListViewItem item)
                    {
                    }
                };
                AppSession.stockListView.setOnEventHandler(this.logListener);
            }

            if(AppSession.stockListView.getVisibility() == View.INVISIBLE)
            {
                AppSession.stockListView.setShowTitle(false);

                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(AppSession.stockListView.getLayoutParams());
                margin.setMargins((int)(left * this.scale), (int)(top * this.scale), (int)(right * this.scale), (int)(bottom * this.scale));
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(margin);
                AppSession.stockListView.setLayoutParams(layoutParams);

                AppSession.stockListView.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception ex)
        {
            AppSession.logError("InitLogView", ex);
        }
        AppSession.getUsedMemory();
    }

    /**
     * currentTask runs the latest load, and activeLoad is the LoadAlertTask it runs; results from
     * any other instance are dropped in onResult.
     */
    private BackgroundTask currentTask = null;
    private LoadAlertTask activeLoad = null;
    private void reloadData()
    {
        try
        {
            this.currentTask = new BackgroundTask();
            // Each load uses a new BackgroundTask with its own LoadAlertTask. Which server call
            // runs depends on the tab when the load is requested, and only the latest load
            // updates the controls.
            LoadAlertTask work = new LoadAlertTask();
            work.loadTab = this.tab;
            this.activeLoad = work;
            // LoadAlertTask ignores its arguments, so the empty string is only a placeholder
            // argument list.
            this.currentTask.execute(work, "");
        }
        catch (Exception ex)
        {
            AppSession.logError("ReloadData", ex);
        }
    }

    /**
     * Switches tab and starts a load. Nothing happens if index is already the current tab, unless
     * forceReload is set. The enabled and visible flags mark which panel and table belong to the
     * tab, and draw picks the same pair. The log tab shows the overlay list view instead, and the
     * other tabs hide it.
     */
    private void showTab(int index)
    {
        try
        {
            if (index != tab || forceReload)
            {
                // Reset so the portfolio table starts on its first column layout after every tab
                // change or reload.
                scrollStep = 1;
                tab = index;
                priceLayer.enabled = (index == 0);
                priceList.visible = (index == 0);
                portLayer.enabled = (index == 2);
                portList.visible = (index == 2);

                alertLayer.getControl("bline").visible = (tab == 0);
                alertLayer.getControl("pricealert").textColor = (tab == 0) ? AppSession.appResources.getColor(R.color.colorActiveText) : Color.LTGRAY;
                alertLayer.getControl("view_log").textColor = (tab == 1) ? AppSession.appResources.getColor(R.color.colorActiveText) : Color.LTGRAY;

                invalidate();

                if(tab == 1)
                {
                    initLogView(0.0f, 1.6f, 0.0f, 0.1f);
                    // Opening the log starts from page 0, with scroll events off until the load
                    // completes.
                    AppSession.stockListView.setEnableScrollEvent(false);
                    logPage = 0;
                }
                else
                {
                    AppSession.stockListView.setVisibility(View.INVISIBLE);
                }
                // The new load copies tab into loadTab, so tab must be assigned before this call.
                reloadData();
                forceReload = false;
                invalidate();
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("ReloadPriceAlert", ex);
        }
    }

    /**
     * Sends the selected portfolio row back to the server with cost, change and onhand all zero.
     * portIndex -1 tells SavePortAlertTask.onResult to blank the input boxes after the save. Rows
     * whose hidden stock label is empty are ignored.
     */
    private void removePortAlert()
    {
        try
        {
            int rowIndex = portList.selectedRow;
            if (portList.getRowCount() > 0 && portList.selectedRow > -1)
            {
                GridRow row = portList.getRow(rowIndex);
                if (!row.getState("stock").label.equals(""))
                {
                    portStock = row.getState("stock").label;
                    portType = row.getState("type").label;
                    // The hidden ttf column holds the trustee id text, or an empty string when it
                    // was 0 in the loaded data.
                    portTtf = ValueFormatter.toInt(row.getState("ttf").label);
                    portCostPct = 0;
                    portChgPct = 0;
                    portOnhand = 0;
                    portIndex = -1;
                    portTask = new BackgroundTask();
                    portTask.execute(this.savePortListener, "");
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("RemovePriceAlert", ex);
        }
    }

    /**
     * Deletes the selected price alert. The row is cleared locally before the server call, and the
     * caller lowers the count. The field sent comes from selectedCondition, which onRecordClick
     * sets to the first word of the clicked row's condition, so a row must have been clicked
     * before this runs.
     */
    private void removePriceAlert()
    {
        try
        {
            int rowIndex = priceList.selectedRow;
            if (priceList.getRowCount() > 0 && priceList.selectedRow > -1)
            {
                GridRow row = priceList.getRow(rowIndex);
                if (!row.getState("stock").label.equals(""))
                {
                    selectedStock = row.getState("stock").label;
                    selectedField = selectedCondition;
                    selectedOperator = row.getState("operator").label;
                    // an alert id of -1 tells the save task to delete the alert
                    selectedAlertId = -1;
                    priceLayer.setText("stock", "");
                    priceLayer.setText("value", "");
                    priceLayer.setText("memo", "");
                    priceList.clearRow(rowIndex);
                    // The splash stays visible until SavePriceAlertTask.onResult hides it.
                    showSplash(true);
                    saveTask = new BackgroundTask();
                    saveTask.execute(this.saveListener, "");
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("RemovePriceAlert", ex);
        }
    }

    /**
     * Builds every panel and table once. If accountKeys is empty, get(0) throws and the catch logs
     * it, so nothing after that line is built.
     */
    private void initView()
    {
        try
        {
            this.selectedAccount = this.accountKeys.get(0);

            pressedBitmap = BitmapFactory.decodeResource(this.mainView.getResources(), R.drawable.pressbt);
            unpressedBitmap = BitmapFactory.decodeResource(this.mainView.getResources(), R.drawable.unpressbt);
            // The header icon and the menu label both come from AppSession, based on
            // orderFilterQty.
            imageBitmap = BitmapFactory.decodeResource(this.mainView.getResources(), AppSession.getMenuIconActive(AppSession.orderFilterQty));

            barLayer = new ControlPanel(this.height, this.width);
            barLayer.addButton(7, "@bar", "", 0.0f, 0.0f, 45.0f, 1.6f * scale, AppSession.appResources.getColor(R.color.dark_background), 0, 0);

            alertLayer = new ControlPanel(this.height, this.width);
            alertLayer.addIconButton(9, "img", imageBitmap, "", 1.0f, 0.3f*this.scale, 3.0f, this.scale, 0.0f, 0.0f, true);
            alertLayer.getControl("img").fillColor = 0;
            alertLayer.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty), 4.5f, 0.3f*this.scale, 5.0f, this.scale, 0, Color.LTGRAY, 0);
            alertLayer.addButton(2, "pricealert", "Price Alert", 24.0f, 0.3f*this.scale, 7.0f, this.scale, 0, AppSession.appResources.getColor(R.color.colorActiveText), 0);
            alertLayer.getControl("pricealert").textAlign = Align.LEFT;
            alertLayer.getControl("pricealert").textSize = this.width - 5;
            alertLayer.addButton(2, "page_sep", "|", 33.5f, 0.3f*this.scale, 1.0f, this.scale, 0, Color.LTGRAY, 0);
            alertLayer.addButton(2, "view_log", "View Log", 35.0f, 0.3f*this.scale, 7.0f, this.scale, 0, Color.LTGRAY, 0);
            alertLayer.getControl("view_log").textAlign = Align.LEFT;
            alertLayer.getControl("view_log").textSize = this.width - 5;
            // Horizontal line under the tab labels at 9.2 * scale pixels; showTab makes it visible
            // only on the price tab.
            alertLayer.addShape(12, "bline", Color.GRAY, new Rect(0, (int) (9.2f * this.scale), (int) this.rightEdge, (int) (9.2f * this.scale)));
            // All three panels share controlListener, which dispatches by control name and by the
            // current tab.
            alertLayer.setListener(this.controlListener);

            // Price tab form: symbol, field, operator, value and memo inputs, Update, Reload and
            // Remove buttons, and a hidden Loading splash. Controls named with @ carry fixed
            // labels; the plain-named ones hold the values that controlListener and onMessage read
            // and write.
            priceLayer = new ControlPanel(this.height, this.width - 2);
            priceLayer.addSimpleButton(2, "@stock", "Symbol", 1.0f, 1.05f * 2f*this.scale, 8f, 1.2f*this.scale);
            priceLayer.addSimpleButton(4, "stock", "", 10.0f, 1.05f * 2f*this.scale, 12.0f, 1.2f*this.scale);
            priceLayer.addSimpleButton(2, "@field", "Field", 23.0f, 1.05f * 2f*this.scale, 7.0f, 1.2f*this.scale);
            priceLayer.addSimpleButton(3, "field", "LastPrice", 31.0f, 1.05f * 2f*this.scale, 12.0f, 1.2f*this.scale);
            priceLayer.addSimpleButton(2, "@operator", "Operator", 1.0f, 1.95f * 2f*this.scale, 8f, 1.2f*this.scale);
            priceLayer.addSimpleButton(3, "operator", ">=", 10.0f, 1.95f * 2f*this.scale, 12.0f, 1.2f*this.scale);
            priceLayer.getControl("operator").textAlign = Align.CENTER;
            priceLayer.addSimpleButton(2, "@value", "Value", 23.0f, 1.95f * 2f*this.scale, 7.0f, 1.2f*this.scale);
            priceLayer.addSimpleButton(4, "value", "", 31.0f, 1.95f * 2f*this.scale, 12.0f, 1.2f*this.scale);
            priceLayer.addSimpleButton(2, "@memo", "Memo", 1.0f, 2.85f * 2f*this.scale, 8f, 1.2f*this.scale);
            priceLayer.addSimpleButton(4, "memo", "", 10.0f, 2.85f * 2f*this.scale, 33.0f, 1.2f*this.scale);
            priceLayer.getControl("memo").textAlign = Align.LEFT;
            priceLayer.addSimpleButton(1, "update", "Update", 31.0f, 3.75f * 2f*this.scale, 12.0f, 1.2f*this.scale);
            priceLayer.addSimpleButton(7, "reload", "Reload", 28.0f, 4.75f * 2f*this.scale, 10.0f, 1.2f*this.scale);
            priceLayer.addSimpleButton(7, "remove", "Remove", 37.0f, 4.75f * 2f*this.scale, 10.5f, 1.2f*this.scale);
            priceLayer.addSimpleButton(5, "splash", "Loading...", 15.0f, 9.0f * 2f*this.scale, 15.0f, 1.1f*this.scale);
            priceLayer.getControl("splash").visible = false;
            priceLayer.setListener(this.controlListener);

            // The field and operator columns are hidden but hold the raw values used to find an
            // existing row when saving. The visible condition column shows them joined with the
            // value, for example LastPrice >= followed by the formatted number.
            priceList = new TableView("intzaPriceAlert", 0.0f, 8.2f, 45.0f, 1.3f * this.scale, this.height, this.width - 1, 12, 9, true, true, 2.0f);
            priceList.addColumn("selected", "", 3.0f, 0.0f, Align.LEFT);
            priceList.addColumn("stock", "Symbol", 34.0f, 0.0f, Align.LEFT);
            priceList.addColumn("condition", "Condition", 43.0f, -1.0f, Align.LEFT);
            priceList.addColumn("alerttime", "Alert Time", 20.0f, -1.0f, Align.RIGHT);
            priceList.addColumn("field", "Field", 28.0f, 0f, Align.CENTER);
            priceList.addColumn("operator", "Operator", 28.0f, 0f, Align.CENTER);
            priceList.addColumn("memo", "Memo", 70.0f, 0f, Align.LEFT);
            priceList.setColumnVisible("field", false);
            priceList.setColumnVisible("operator", false);
            priceList.addSimpleCellOverride("@memo", "Memo : ", 2.0f, 1.0f, 10.0f, 1.9f, Color.LTGRAY, 0, this.width - 2, false, Align.LEFT, true);
            priceList.addSimpleCellOverride("memo", "", 12.0f, 1.0f, 21.0f, 1.9f, Color.WHITE, 0, this.width - 2, false, Align.LEFT, true);
            priceList.showRowBorder = true;
            priceList.keyColumn = "stock";
            priceList.reload();
            // Row taps go to onRecordClick, which fills the form from the row; scrolling only
            // repaints the table.
            priceList.setClickListener(this.touchRecordListener);
            priceList.setScrollListener(this.recordListener);

            // Portfolio form: stock, type and ttf are copied from the selected row, the cost and
            // change percentages are typed in, and the account choice decides whose positions are
            // loaded.
            portLayer = new ControlPanel(this.height, this.width);
            portLayer.addSimpleButton(2, "@stockport", "Stock :", 1.0f, 1.8f * 2f*this.scale, 6f, 1.2f*this.scale);
            portLayer.addSimpleButton(7, "stockport", "", 8.0f, 1.8f * 2f*this.scale, 10.0f, 1.2f*this.scale);
            portLayer.addSimpleButton(2, "@typeport", "Type :", 19.0f, 1.8f * 2f*this.scale, 5f, 1.2f*this.scale);
            portLayer.addSimpleButton(7, "typeport", "", 25.0f, 1.8f * 2f*this.scale, 6f, 1.2f*this.scale);
            portLayer.addSimpleButton(2, "@ttfport", "TTF :", 32.0f, 1.8f * 2f*this.scale, 5f, 1.2f*this.scale);
            portLayer.addSimpleButton(7, "ttfport", "", 38.0f, 1.8f * 2f*this.scale, 6f, 1.2f*this.scale);
            portLayer.getControl("stockport").textColor = Color.YELLOW;
            portLayer.getControl("stockport").textAlign = Align.LEFT;
            portLayer.getControl("typeport").textColor = Color.YELLOW;
            portLayer.getControl("typeport").textAlign = Align.LEFT;
            portLayer.getControl("ttfport").textColor = Color.YELLOW;
            portLayer.getControl("ttfport").textAlign = Align.LEFT;
            portLayer.addSimpleButton(2, "@costpctport", "%Cost(+/-)", 1.0f, 2.7f * 2f*this.scale, 8f, 1.2f*this.scale);
            portLayer.addSimpleButton(2, "@chgpriceport", "%Chg (+/-)", 22.0f, 2.7f * 2f*this.scale, 8f, 1.2f*this.scale);
            portLayer.addSimpleButton(4, "costpctport", "", 12.0f, 2.7f * 2f*this.scale, 8.0f, 1.2f*this.scale);
            portLayer.addSimpleButton(4, "chgpriceport", "", 35.0f, 2.7f * 2f*this.scale, 8.0f, 1.2f*this.scale);
            portLayer.addSimpleButton(1, "updateport", "Update", 23.5f, 3.6f * 2f*this.scale, 10.0f, 1.2f*this.scale);
            portLayer.addSimpleButton(1, "clearport", "Clear", 34.0f, 3.6f * 2f*this.scale, 10.0f, 1.2f*this.scale);
            portLayer.addSimpleButton(2, "@acc", "Account", 1.0f, 4.8f * 2f*this.scale, 8f, 1.2f*this.scale);
            portLayer.addSimpleButton(3, "account", this.selectedAccount, 9.0f, 4.8f * 2f*this.scale, 19.0f, 1.2f*this.scale);
            portLayer.addSimpleButton(1, "reloadport", "Reload", 34.0f, 4.8f * 2f*this.scale, 10.0f, 1.2f*this.scale);
            portLayer.addSimpleButton(5, "splashport", "Loading...", 15.0f, 8.5f * 2f*this.scale, 15.0f, 1.1f*this.scale);
            portLayer.setListener(this.controlListener);
            portLayer.getControl("splashport").visible = false;

            // The stock, type and ttf columns are hidden raw values that are sent back when
            // saving; stockshow shows the decorated name built in updatePortControls.
            // setCurrentTab switches between onhand and alerttime.
            portList = new TableView("intzaPortAlert", 0.0f, 11.2f, 45.0f, this.scale, this.height, this.width, 11, 11, true, true);
            portList.addColumn("stock", "", 0.0f, 0.0f, Align.LEFT);
            portList.addColumn("stockshow", "Symbol", 30.0f, 0.0f, Align.LEFT);
            portList.addColumn("type", "", 0f, 0f, Align.CENTER);
            portList.addColumn("ttf", "", 0f, 0f, Align.CENTER);
            portList.addColumn("costpct", "%Cost", 20.0f, 0.0f, Align.RIGHT);
            portList.addColumn("chgpct", "%Chg", 20.0f, 0.0f, Align.RIGHT);
            portList.addColumn("alerttime", "Alert Time", 30.0f, 0.0f, Align.RIGHT);
            portList.addColumn("onhand", "Onhand", 30.0f, 0.0f, Align.RIGHT);
            portList.setColumnVisible("stock", false);
            portList.setColumnVisible("type", false);
            portList.setColumnVisible("ttf", false);
            portList.keyColumn = "stock";
            portList.reload();
            portList.setDragListener(this.scrollListener);
            portList.setClickListener(this.touchRecordListener);
            portList.setScrollListener(this.recordListener);
            // Spans from 3.3 * scale to 9.1 * scale pixels across the full width.
            dividerRect = new Rect(0, (int)(3.3f * this.scale), (int) this.rightEdge, (int)(9.1f * this.scale));
        }
        catch (Exception ex)
        {
            AppSession.logError("initView", ex);
        }
    }

    /**
     * Handles taps on every panel. The two tab labels switch tabs first, and the rest is
     * dispatched by the tab in effect after that switch, so a control name acts only on the tab
     * that owns it.
     */
    private final SelectionListener controlListener = new SelectionListener()
    {
        @Override
        public void onSelected(ControlPanel.Control control)
        {
            try
            {
                AppSession.logDebug("control = " + control.name);

                if (control.name.equals("pricealert"))
                {
                    showTab(0);
                    AppSession.saveInternalFunctionAccessLog("Noti_PriceAlert", "");
                }
                else if (control.name.equals("view_log"))
                {
                    showTab(1);
                    AppSession.saveInternalFunctionAccessLog("Noti_Log", "");
                }

                if (tab == 0)
                {
                    switch (control.name)
                    {
                        case "memo":
                        {
                            mainView.showTextBoxAsync(control.name, "Input Memo", control.text);
                            break;
                        }
                        case "field":
                        {
                            priceKeys.clear();
                            priceKeys.add("LastPrice");
                            priceKeys.add("%Change");
                            mainView.showPopupDialog(control.name, priceKeys, control.text);
                            break;
                        }
                        case "operator":
                        {
                            // No operator choice is offered for %Change, because onMessage forces
                            // the operator to >= when %Change is picked.
                            if (!priceLayer.getControl("field").text.equals("%Change"))
                            {
                                priceKeys.clear();
                                priceKeys.add(">=");
                                priceKeys.add("<=");
                                mainView.showPopupDialog(control.name, priceKeys, control.text);
                            }
                            break;
                        }
                        case "value":
                            // Commas are stripped so the dialog edits the plain number; onMessage
                            // formats the result again.
                            mainView.showSingleLineInputAsync(control.name, "Input Value", control.text.replace(",", ""));
                            break;
                        case "stock":
                        {
                            mainView.showFindStockDialog(control.name, priceLayer.getControl("stock").text);
                            break;
                        }
                        // Sets forceReload so showTab reloads the same tab. setCurrentTab then
                        // reapplies the column layout for scrollStep, which showTab has just reset
                        // to 1.
                        case "reload": {
                            forceReload = true;
                            showTab(tab);
                            setCurrentTab();
                            break;
                        }
                        case "update":
                        {
                            int findIndex = -1;

                            // A symbol is accepted if the stock store knows it (quoteId not -1),
                            // or otherwise if the derivatives store returns an orderId above 0.
                            String symbol = priceLayer.getControl("stock").text.trim().toUpperCase();
                            if(AppSession.stockStore.getQuoteBySymbol(symbol).quoteId == -1)
                            {
                                if(AppSession.derivStore.getByName(symbol).orderId <= 0)
                                {
                                    AppSession.mainActivity.showMessage("Invalid Symbol.");
                                    return;
                                }
                            }
                            // Looks for a row with the same stock, field and operator as the
                            // inputs.
                            for(int row = 0; row < priceList.getRowCount(); row++)
                            {
                                GridRow gRow = priceList.getRow(row);
                                if (gRow.getState("stock").label.equals(symbol)
                                        && gRow.getState("field").label.equals(priceLayer.getControl("field").text)
                                        && gRow.getState("operator").label.equals(priceLayer.getControl("operator").text))
                                {
                                    findIndex = row;
                                    break;
                                }
                            }

                            // The limit is 12 alerts. Editing an existing stock/field/operator row
                            // is always allowed, and only a new combination counts against the
                            // limit. The search uses the stock, field and operator now in the inputs.
                            if (findIndex == -1 && priceAlertCount + 1 > 12)
                            {
                                AppSession.mainActivity.showMessage("Reached limit: Cannot create anymore alert condition.");
                                break;
                            }
                            // updatePriceAlert can still return without saving if the value is not
                            // above 0 or the symbol is empty.
                            updatePriceAlert();
                            break;
                        }
                        case "remove":
                        {
                            // priceAlertCount is lowered here when the removal is requested,
                            // before the server replies.
                            if (priceList.selectedRow > -1)
                            {
                                removePriceAlert();
                                priceAlertCount--;
                            }
                            break;
                        }
                        case "removeall":
                        {
                            priceAlertCount = 0;
                            break;
                        }
                    }
                }
                else if (tab == 2)
                {
                    switch (control.name)
                    {
                        // accountKeys includes type T accounts, which onMessage rejects with a
                        // warning.
                        case "account":
                            mainView.showPopupDialog(control.name, accountKeys, control.text);
                            break;
                        case "reloadport":
                            forceReload = true;
                            showTab(tab);
                            setCurrentTab();
                            break;
                        case "costpctport":
                            mainView.showSingleLineInputAsync(control.name, "Input Cost Pct", control.text.replace(",", ""));
                            break;
                        case "chgpriceport":
                            mainView.showSingleLineInputAsync(control.name, "Input Change Price", control.text.replace(",", ""));
                            break;
                        case "clearport":
                            // Both portfolio actions need a selected row, because
                            // SavePortAlertTask.onResult writes into that row.
                            if (portList.selectedRow > -1)
                            {
                                removePortAlert();
                            }
                            break;
                        case "updateport":
                            if (portList.selectedRow > -1)
                            {
                                updatePortAlert();
                            }
                            break;
                    }
                }
            }
            catch (Exception ex)
            {
                AppSession.logError("OnButtonClick", ex);
            }
        }
    };

    /**
     * Page number of the notification log to fetch; 0 means the first page and a fresh list.
     */
    private int logPage = 0;
    private BackgroundTask saveTask = null;
    /**
     * One instance is reused for every save. It reads the selected* fields instead of arguments,
     * so those fields must be set before each execute call.
     */
    private final SavePriceAlertTask saveListener = new SavePriceAlertTask();
    /**
     * Saves or deletes one price alert on the server, then updates priceList from the staged
     * selected* fields.
     */
    private class SavePriceAlertTask implements BackgroundWork<Boolean>
    {
        private String saveMessage = "";

        @Override
        public Boolean doInBackground(Object... args)
        {
            try
            {
                // Maps UI labels to server codes: LastPrice to LAST and %Change to PCHG, and =, >=
                // and <= to 1, 2 and 3. Unknown labels leave an empty field or operator 0.
                // updatePriceAlertControls maps the codes back when loading.
                String field = "";
                int operator = 0;
                if (selectedField.equals("LastPrice"))
                    field = "LAST";
                else if (selectedField.equals("%Change"))
                    field = "PCHG";

                switch (selectedOperator)
                {
                    case "=":
                        operator = 1;
                        break;
                    case ">=":
                        operator = 2;
                        break;
                    case "<=":
                        operator = 3;
                        break;
                }

                showSplash(true);
                // The reply text is kept. onResult treats OK, in any case, as success and shows
                // any other text as the error.
                saveMessage = AppSession.orderServerApi.savePriceAlert(AppSession.loginUserId, selectedStock, field, operator, "Y", selectedValue, selectedAlertId, selectedMemo);
            }
            catch (Exception ex)
            {
                AppSession.logError("SavePriceAlertListener.doWork", ex);
                // The failure path also leaves a non-OK message, so onResult shows it; onResult
                // never reads the Boolean result.
                saveMessage = "Cannot save alert.";
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result)
        {
            try
            {
                // An id of -1 marks a deletion. On success the whole list is reloaded from the
                // server instead of being patched.
                if (selectedAlertId == -1)
                {
                    if (saveMessage.toUpperCase().equals("OK"))
                    {
                        forceReload = true;
                        showTab(tab);
                    }
                    else
                    {
                        AppSession.mainActivity.showMessage(saveMessage);
                    }
                }
                else
                {
                    if (saveMessage.toUpperCase().equals("OK"))
                    {
                        // For an add or edit, a row matching stock, field and operator is updated
                        // in place; otherwise a new row goes to the top and the count rises.
                        // Example: saving ABC LastPrice >= when only ABC LastPrice <= exists
                        // inserts a second row.
                        int findIndex = -1;
                        for(int row = 0; row < priceList.getRowCount(); row++)
                        {
                            GridRow gRow = priceList.getRow(row);
                            if (gRow.getState("stock").label.equals(selectedStock)
                                    && gRow.getState("field").label.equals(selectedField)
                                    && gRow.getState("operator").label.equals(selectedOperator))
                            {
                                findIndex = row;
                                break;
                            }
                        }
                        GridRow row = null;
                        if (findIndex == -1)
                        {
                            row = priceList.createRow();
                            priceList.insertRow(0, row, false);
                            priceAlertCount++;
                        }
                        else
                        {
                            row = priceList.getRow(findIndex);
                        }

                        row.getState("stock").label = selectedStock;
                        // Uses the same text layout as updatePriceAlertControls, so onRecordClick
                        // can split it at the spaces into field, operator and value.
                        row.getState("condition").label = selectedField + " " + selectedOperator + " " + ValueFormatter.formatNumber(selectedValue);
                        row.getState("field").label = selectedField;
                        row.getState("operator").label = selectedOperator;
                        row.getState("memo").label = selectedMemo;
                        // The memo is written to both the row state and the memo cell override,
                        // which shows it in the row's memo line.
                        row.cells.get("memo").text = selectedMemo;
                        // A new or edited alert has not fired yet, so its alert time is blank.
                        row.getState("alerttime").label = "";

                        row.getState("stock").color = Color.WHITE;
                        row.getState("condition").color = -256;
                        row.getState("memo").color = -256;
                    }
                    else
                    {
                        AppSession.mainActivity.showMessage(saveMessage);
                    }
                    invalidate();
                }
                showSplash(false);
            }
            catch (Exception ex)
            {
                AppSession.logError("SavePriceAlertListener.doWorkCompleted", ex);
            }
        }
    };
    /**
     * Fetches the data for loadTab in doInBackground and parses it into a fresh DataSet. onResult
     * then fills the controls of the current tab.
     */
    private class LoadAlertTask implements BackgroundWork<Boolean>
    {
        private int loadTab = -1;
        private DataSet loadData = null;

        @Override
        public Boolean doInBackground(Object... args)
        {
            try
            {
                String result = "";

                showSplash(true);
                // The price tab also fetches the log list into logData, reusing that set after the
                // first load.
                if(loadTab == 0)
                {
                    result = AppSession.orderServerApi.getPriceAlerts(AppSession.loginUserId);
                    String logResult = AppSession.orderServerApi.getLogList(AppSession.loginUserId);
                    if (logData == null)
                    {
                        logData = new DataSet();
                    }
                    else
                    {
                        logData.clearRecords();
                    }
                    if (logResult != null && !logResult.equals(""))
                    {
                        DataSetParser.parseDataSet(logResult, logData);
                    }
                }
                else if(loadTab == 2)
                {
                    result = AppSession.orderServerApi.getPortAlerts(selectedAccount.trim());
                }
                else if(loadTab == 1)
                {
                    result = AppSession.orderServerApi.loadNotificationLog(AppSession.loginUserId, logPage);
                    AppSession.logDebug("result = " + result);
                }
                // Each run starts from an empty DataSet. A null or empty reply leaves it empty,
                // which the update methods treat as no rows.
                if (loadData != null)
                {
                    loadData.clearRecords();
                    loadData = null;
                }
                loadData = new DataSet();

                if (result != null && !result.equals(""))
                {
                    DataSetParser.parseDataSet(result, loadData);
                }
            }
            catch (Exception ex)
            {
                AppSession.logError("LoadAlertListener.doWork", ex);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result)
        {
            try
            {
                if (this != activeLoad)
                {
                    return;
                }
                // On failure, scroll events are turned back on for the log tab so paging can be
                // tried again, and the splash is hidden.
                if (!result)
                {
                    if (loadTab == 1)
                        AppSession.stockListView.setEnableScrollEvent(true);
                    AppSession.mainActivity.showMessage("Cannot load alerts.");
                    showSplash(false);
                    return;
                }
                // alertData and loadData now refer to the same DataSet, so the clearRecords call
                // at the end of this method also empties the loaded data. The update methods must
                // read it before then.
                alertData = loadData;
                if(tab == 0)
                {
                    updatePriceAlertControls();
                }
                else if(tab == 2)
                {
                    updatePortControls();
                }
                else if(tab == 1)
                {
                    if (alertData != null && alertData.containsRecord("TAB"))
                    {
                        // Only the first page replaces the list; later pages append to it.
                        if(logPage == 0)
                            AppSession.stockListView.clearData();

                        for (ValueIndex record : alertData.getRecord("TAB").getRows())
                        {
                            String time;
                            // When the broker code in square brackets appears after the first
                            // character, the text before it and the opening bracket are dropped.
                            // Example: with code XY, "Hi [XY] text" gives start 3 and the message
                            // "XY] text". A message that starts with the tag gives start 0 and is
                            // kept whole.
                            int start = record.lookup("sMessage").toString().indexOf("[" + AppSession.getBrokerCodeById(AppSession.brokerId) + "]");
                            String message;
                            if(start > 0)
                            {
                                message = record.lookup("sMessage").toString().substring(start + 1);
                            }
                            else
                            {
                                message = record.lookup("sMessage").toString();
                            }
                            time = TradeHelper.formatRelativeDate(record.lookup("sSendDate").toString().trim(), "yyyy-MM-dd HH:mm:ss");

                            // iMsgID must be numeric. A parse failure ends the loop through the
                            // outer catch, which also skips the clean-up below.
                            int iMessageID = Integer.parseInt(record.lookup("iMsgID").toString());
                            AppSession.stockListView.addItem(new CustomListViewItem(mainView.getContext(), message, time, iMessageID));
                        }
                    }
                    invalidate();
                    AppSession.stockListView.setEnableScrollEvent(true);
                }

                alertData.clearRecords();
                showSplash(false);
            }
            catch (Exception ex)
            {
                AppSession.logError("LoadAlertListener.doWorkCompleted", ex);
            }
        }
    };
    private final LoadAlertTask loadListener = new LoadAlertTask();

    /**
     * The port* fields stage one portfolio save for SavePortAlertTask, which reads them instead of
     * arguments. portOnhand is only ever assigned 0, so each save sends 0 for onhand.
     */
    private BackgroundTask portTask = null;
    private String portStock = "";
    private String portType = "";
    private int portTtf = 0;
    private double portCostPct = 0, portChgPct = 0, portOnhand = 0;
    /**
     * Set to -1 by removePortAlert and to 0 by updatePortAlert; -1 makes onResult blank the
     * portfolio inputs.
     */
    private int portIndex = -1;
    private final SavePortAlertTask savePortListener = new SavePortAlertTask();
    /**
     * Saves one portfolio alert, then writes the staged values into the selected row of portList,
     * or into a new top row if none is selected.
     */
    private class SavePortAlertTask implements BackgroundWork<Boolean>
    {
        @Override
        public Boolean doInBackground(Object... args)
        {
            try
            {
                showSplash(true);
                // Succeeds only when the reply, upper-cased, equals OK; any other reply or an
                // exception returns false.
                if (!AppSession.orderServerApi.savePortAlert(AppSession.loginUserId, selectedAccount, portStock, portType, portTtf, portCostPct, portChgPct, portOnhand).toUpperCase().equals("OK"))
                {
                    return false;
                }
            }
            catch (Exception ex)
            {
                AppSession.logError("SavePortAlertListener.doWork", ex);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result)
        {
            try
            {
                if (!result)
                {
                    AppSession.mainActivity.showMessage("Cannot save alert.");
                    showSplash(false);
                    return;
                }
                // Uses the current selection instead of a search. Both callers require selectedRow
                // above -1 when they start the save.
                int findIndex = portList.selectedRow;
                GridRow gRow = null;
                if (findIndex == -1)
                {
                    gRow = portList.createRow();
                    portList.insertRow(0, gRow, false);
                }
                else
                {
                    gRow = portList.getRow(findIndex);
                }
                if(portIndex == -1)
                {
                    portLayer.setText("stockport", "");
                    portLayer.setText("typeport", "");
                    portLayer.setText("ttfport", "");
                    portLayer.setText("costpctport", "");
                    portLayer.setText("chgpriceport", "");
                }
                // stockshow is not rewritten, so the displayed name stays as loaded. After
                // removePortAlert, the percentages written below are the zeros it staged.
                gRow.getState("stock").label = portStock;
                gRow.getState("type").label = portType;
                gRow.getState("ttf").label = ValueFormatter.formatAmount(portTtf, false);
                gRow.getState("costpct").label = ValueFormatter.formatNumber(portCostPct);
                gRow.getState("chgpct").label = ValueFormatter.formatNumber(portChgPct);
                gRow.getState("alerttime").label = "";

                gRow.getState("stockshow").color = -256;
                gRow.getState("type").color = -256;
                gRow.getState("ttf").color = -256;
                gRow.getState("costpct").color = -256;
                gRow.getState("chgpct").color = -256;
                gRow.getState("alerttime").color = Color.LTGRAY;

                showSplash(false);
            }
            catch (Exception ex)
            {
                AppSession.logError("SavePortAlertListener.doWorkCompleted", ex);
            }
            invalidate();
        }
    };

    /**
     * A table scroll repaints only that table's bounds.
     */
    private final GridRowListener recordListener = table -> invalidateList(table);
    /**
     * The selected* fields stage one price save for SavePriceAlertTask; updatePriceAlert and
     * removePriceAlert set them before starting it.
     */
    private String selectedStock = "";
    /**
     * First word of the last clicked row's condition, which is its field; removePriceAlert sends
     * it as the field to delete.
     */
    private String selectedCondition = "";
    private String selectedField = "";
    private String selectedOperator = "";
    private double selectedValue = 0;
    private String selectedMemo = "";
    /**
     * -1 means delete, and any other value means add or edit; updatePriceAlert uses 1.
     */
    private int selectedAlertId = -1;

    /**
     * The table name and tag are ignored; onRecordClick decides by the current tab.
     */
    private final ClickListener touchRecordListener = (name, row, tag) ->
    {
        PriceAlertView.this.onRecordClick(name, row, tag);
    };

    /**
     * Rebuilds priceList from the TABLE1 record of alertData, one row per record in order. Rows
     * whose field is neither LAST nor PCHG keep only what clearAllText left, but they still count
     * toward priceAlertCount. Example: field LAST, operator 2 and value 10 give field LastPrice,
     * operator >= and a condition of LastPrice >= followed by the formatted 10.
     */
    private void updatePriceAlertControls()
    {
        try
        {
            String conddition = "";
            priceList.clearAllText();
            int rowIndex = 0;
            if (alertData != null && alertData.containsRecord("TABLE1") && alertData.getRecord("TABLE1").getRows().size() > 0)
            {
                priceList.setRowCount(alertData.getRecord("TABLE1").getRows().size());
                for (ValueIndex record : alertData.getRecord("TABLE1").getRows())
                {
                    GridRow row = priceList.getRow(rowIndex);

                    if (record.lookup("field").toString().trim().equals("LAST") || record.lookup("field").toString().trim().equals("PCHG"))
                    {
                        row.getState("stock").label = record.lookup("stock").toString();
                        if (record.lookup("field").toString().trim().equals("LAST"))
                        {
                            row.getState("field").label = "LastPrice";
                            conddition = "LastPrice";
                        }
                        else if (record.lookup("field").toString().trim().equals("PCHG"))
                        {
                            row.getState("field").label = "%Change";
                            conddition = "%Change";
                        }
                        // Operator codes other than 1, 2 and 3 leave the operator label as cleared
                        // and add no operator text to the condition.
                        if(ValueFormatter.toInt(record.lookup("operator").toString()) == 3)
                        {
                            conddition = conddition.concat(" <=");
                            row.getState("operator").label = "<=";
                        }
                        else if(ValueFormatter.toInt(record.lookup("operator").toString()) == 2)
                        {
                            conddition = conddition.concat(" >=");
                            row.getState("operator").label = ">=";
                        }
                        else if(ValueFormatter.toInt(record.lookup("operator").toString()) == 1)
                        {
                            conddition = conddition.concat(" =");
                            row.getState("operator").label = "=";
                        }
                        conddition = conddition.concat(" " + ValueFormatter.formatNumber(record.lookup("value").toString()));
                        row.getState("condition").label = conddition;
                        row.getState("memo").label = record.lookup("memo").toString();
                        row.cells.get("memo").text = record.lookup("memo").toString();
                        row.getState("alerttime").label = record.lookup("atime").toString();

                        row.getState("stock").color = Color.WHITE;
                        row.getState("condition").color = -256;
                        row.getState("memo").color = -256;
                        row.getState("alerttime").color = Color.LTGRAY;
                    }
                    rowIndex++;
                }

                // Counts every TABLE1 row, including skipped ones, toward the 12-alert limit.
                priceAlertCount = rowIndex;
            }
            else
            {
                priceAlertCount = 0;
                priceList.setRowCount(0);
            }

            invalidateList(this.priceList);
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateToControlPriceAlert", ex);
        }
    }
    /**
     * Rebuilds portList from the stock_position record, then attaches each position's latest alert
     * settings from TABLE1. The input boxes are blanked first.
     */
    private void updatePortControls()
    {
        try
        {
            portList.clearAllText();
            portLayer.getControl("stockport").text = "";
            portLayer.getControl("typeport").text = "";
            portLayer.getControl("ttfport").text = "";
            portLayer.getControl("costpctport").text = "";
            portLayer.getControl("chgpriceport").text = "";

            int rowIndex = 0;
            if(alertData != null && alertData.containsRecord("stock_position")  && alertData.getRecord("stock_position").getRows().size() > 0)
            {
                portList.setRowCount(alertData.getRecord("stock_position").getRows().size());
                for (ValueIndex record : alertData.getRecord("stock_position").getRows())
                {
                    GridRow row = portList.getRow(rowIndex);

                    // Builds the shown name: the stock, then the letter code of position_type in
                    // brackets if it has one, then the trustee id in brackets unless it is empty
                    // or 0. Example: stock ABC with no type and trustee 5 gives ABC(5).
                    String stockname = record.lookup("stock").toString().trim();

                    if(!record.lookup("position_type").toString().trim().equals(""))
                    {
                        String typeName = TradeHelper.toLetterCode(record.lookup("position_type").toString().trim());
                        if(!typeName.equals(""))
                            stockname = stockname + "(" + typeName + ")";
                    }

                    if(!record.lookup("trustee_id").toString().trim().equals("0") && !record.lookup("trustee_id").toString().trim().equals(""))
                        stockname = stockname + "(" + record.lookup("trustee_id").toString() + ")";

                    row.getState("stockshow").label = stockname;
                    row.getState("stock").label = record.lookup("stock").toString();
                    row.getState("type").label = record.lookup("position_type").toString();
                    // The hidden ttf column stores an empty string for trustee 0 and the raw id
                    // otherwise; removePortAlert reads it back as an int.
                    if(record.lookup("trustee_id").toString().equals("0"))
                    {
                        row.getState("ttf").label = "";
                    }
                    else
                    {
                        row.getState("ttf").label = record.lookup("trustee_id").toString();
                    }
                    row.getState("onhand").label = ValueFormatter.formatAmount(record.lookup("onhand").toString(), true);

                    // A TABLE1 row belongs to a position when stock, stock_type against
                    // position_type, and trustee_id all match after trimming. The last match
                    // supplies the alert time and percentages. With no match the percentages are
                    // blanked and the alert time keeps what clearAllText left.
                    if (alertData.containsRecord("TABLE1"))
                    {
                        DataRecord dataCondition = new DataRecord("TABLE1");
                        for (ValueIndex tempRecord : alertData.getRecord("TABLE1").getRows())
                        {
                            if (tempRecord.lookup("stock").toString().trim().equals(record.lookup("stock").toString().trim())
                                    && tempRecord.lookup("stock_type").toString().trim().equals(record.lookup("position_type").toString().trim())
                                    && tempRecord.lookup("trustee_id").toString().trim().equals(record.lookup("trustee_id").toString().trim()))
                            {
                                dataCondition.getRows().add(tempRecord);
                            }
                        }

                        if(dataCondition.getRows().size() > 0)
                        {
                            String time = dataCondition.getRow(dataCondition.getRows().size() - 1).lookup("atime").toString();
                            row.getState("alerttime").label = time;
                            row.getState("costpct").label = ValueFormatter.formatNumber(dataCondition.getRow(dataCondition.getRows().size() - 1).lookup("cost_pct").toString());
                            row.getState("chgpct").label = ValueFormatter.formatNumber(dataCondition.getRow(dataCondition.getRows().size() - 1).lookup("change_pct").toString());
                        }
                        else
                        {
                            row.getState("costpct").label = "";
                            row.getState("chgpct").label = "";
                        }
                    }

                    row.getState("stockshow").color = -256;
                    row.getState("type").color = -256;
                    row.getState("ttf").color = -256;
                    row.getState("onhand").color = -256;
                    row.getState("alerttime").color = Color.LTGRAY;
                    row.getState("costpct").color = -256;
                    row.getState("chgpct").color = -256;

                    rowIndex++;
                }
            }
            // When there are no positions, the row count is left as it was and only the cleared
            // text shows.
            invalidateRect(portList.getBounds());
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateToControlPortAlert", ex);
        }
    }
    /**
     * Selects the tapped row in the current tab's table and copies its values into that tab's
     * inputs. An empty row resets the inputs instead, on the price tab to LastPrice and >=.
     */
    private void onRecordClick(String name, int rowIndex, Object selectedTag)
    {
        try
        {
            if(tab == 0)
            {
                priceList.selectRow(rowIndex, true);

                GridRow row = priceList.getRow(rowIndex);
                if (!row.getState("stock").label.equals(""))
                {
                    priceLayer.getControl("stock").text = row.getState("stock").label;
                    priceLayer.getControl("memo").text = row.getState("memo").label;
                    // The condition text is field, operator and value separated by single spaces,
                    // as built on load and on save. Example: "%Change <= 5" fills field %Change,
                    // operator <= and value 5. If there are fewer words, the later inputs keep
                    // their old text.
                    String[] strCondition = row.getState("condition").label.split(" ");

                    for(int i = 0; i < strCondition.length; i++)
                    {
                        if(i == 0)
                        {
                            // Kept for removePriceAlert, which sends it as the field of the alert
                            // to delete.
                            selectedCondition = strCondition[0];
                            priceLayer.getControl("field").text = strCondition[0];
                        }
                        else if(i == 1)
                        {
                            priceLayer.getControl("operator").text = strCondition[1];
                        }
                        else if(i == 2)
                        {
                            priceLayer.getControl("value").text = strCondition[2];
                        }
                    }
                }
                else
                {
                    priceLayer.getControl("stock").text = "";
                    priceLayer.getControl("field").text = "LastPrice";
                    priceLayer.getControl("operator").text = ">=";
                    priceLayer.getControl("value").text = "";
                    priceLayer.getControl("memo").text = "";
                }
            }
            else if(tab == 2)
            {
                portList.selectRow(rowIndex);

                GridRow row = portList.getRow(rowIndex);
                if (!row.getState("stock").label.equals(""))
                {
                    portLayer.getControl("stockport").text = row.getState("stock").label;
                    portLayer.getControl("typeport").text = row.getState("type").label;
                    portLayer.getControl("ttfport").text = row.getState("ttf").label;
                    portLayer.getControl("costpctport").text = row.getState("costpct").label;
                    portLayer.getControl("chgpriceport").text = row.getState("chgpct").label;
                }
                else
                {
                    portLayer.getControl("stockport").text = "";
                    portLayer.getControl("typeport").text = "";
                    portLayer.getControl("ttfport").text = "";
                    portLayer.getControl("costpctport").text = "";
                    portLayer.getControl("chgpriceport").text = "";
                }
            }
            invalidate();
        }
        catch (Exception ex)
        {
            AppSession.logError("onRecordClick", ex);
        }
    }
    /**
     * Shows or hides the Loading label of the current tab's panel; the log tab has no label. It is
     * also called from doInBackground, so it repaints through postInvalidate.
     */
    private void showSplash(boolean show)
    {
        if (tab == 0)
        {
            priceLayer.getControl("splash").visible = show;
            invalidateRect(priceLayer.getBounds("splash"));
        }
        else if (tab == 2)
        {
            portLayer.getControl("splashport").visible = show;
            invalidateRect(portLayer.getBounds("splashport"));
        }
    }

    /**
     * Symbols longer than 8 characters get a text size 3 below width so they fit the box; shorter
     * ones use width itself.
     */
    private void resizeSymbol(String symbol)
    {
        try
        {
            if(symbol.length() > 8)
                priceLayer.getControl("stock").textSize = this.width - 3f;
            else
                priceLayer.getControl("stock").textSize = this.width;
        }
        catch (Exception ex)
        {
            AppSession.logError("ResizeSymbol", ex);
        }
    }
    /**
     * Only moves larger than 100 in either direction have any effect. Each such move steps
     * scrollStep by one toward 1 for negative values and toward 2 for positive ones, and
     * setCurrentTab then swaps the portfolio columns. Example: from 1, +150 gives 2, another +150
     * keeps 2, and -150 gives 1.
     */
    private void onScrollDelta(int row, int scrollX)
    {
        try
        {
            if (Math.abs(row) > 100)
            {
                if (tab == 0)
                {
                    if (Math.abs(row) > 20)
                    {
                        if (row < 0)
                        {
                            scrollStep = (scrollStep >= 2) ? (scrollStep - 1) : 1;
                        }
                        else if (row > 0)
                        {
                            scrollStep = (scrollStep <= 1) ? (scrollStep + 1) : 2;
                        }
                    }
                }
                else if (tab == 2)
                {
                    if (Math.abs(row) > 20)
                    {
                        if (row < 0)
                        {
                            scrollStep = (scrollStep >= 2) ? (scrollStep - 1) : 1;
                        }
                        else if (row > 0)
                        {
                            scrollStep = (scrollStep <= 1) ? (scrollStep + 1) : 2;
                        }
                    }
                }
                setCurrentTab();
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("", ex);
        }
    }
    private void invalidateList(TableView list)
    {
        invalidateRect(list.getBounds());
    }

    /**
     * Reads the price form into the selected* fields and starts SavePriceAlertTask. It returns
     * without saving if the value, with commas removed, is not above 0 or if the symbol is empty.
     * Field, operator and memo are taken as entered.
     */
    private void updatePriceAlert()
    {
        try
        {
            selectedValue = ValueFormatter.toDouble(priceLayer.getControl("value").text.replace(",", ""));
            if (selectedValue <= 0)
            {
                return;
            }
            selectedStock = priceLayer.getControl("stock").text.trim().toUpperCase();
            if (selectedStock.equals(""))
            {
                return;
            }
            selectedField = priceLayer.getControl("field").text;
            selectedOperator = priceLayer.getControl("operator").text;
            selectedMemo = priceLayer.getControl("memo").text.trim();
            // Any id other than -1 selects the add-or-edit branch in onResult.
            selectedAlertId = 1;

            saveTask = new BackgroundTask();
            saveTask.execute(this.saveListener, "");
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateToControlAndSavePriceAlert", ex);
        }
    }
    /**
     * Reads the portfolio form into the port* fields and starts SavePortAlertTask. It needs a
     * stock and at least one of the two percentage boxes filled; portIndex 0 keeps the inputs
     * after the save.
     */
    private void updatePortAlert()
    {
        try
        {
            portStock = portLayer.getControl("stockport").text.trim().toUpperCase();
            if (portStock.equals(""))
            {
                return;
            }
            if (portLayer.getControl("costpctport").text.trim().equals("") && portLayer.getControl("chgpriceport").text.trim().equals(""))
            {
                return;
            }
            portType = portLayer.getControl("typeport").text.trim();
            portTtf = ValueFormatter.toInt(portLayer.getControl("ttfport").text.trim());
            portCostPct = ValueFormatter.toDouble(portLayer.getControl("costpctport").text.trim());
            portChgPct = ValueFormatter.toDouble(portLayer.getControl("chgpriceport").text.trim());
            portIndex = 0;

            portTask = new BackgroundTask();
            portTask.execute(savePortListener);
        }
        catch (Exception ex)
        {
            AppSession.logError("UpdateToControlAndSavePortAlert", ex);
        }
    }
    /**
     * alertData holds the latest load only while LoadAlertTask.onResult runs; logData keeps the
     * log list fetched with the price tab.
     */
    private DataSet alertData = null;
    private DataSet logData = null;

    /**
     * Entry point after construction. Because tab starts at -1, the first call always shows and
     * loads the price tab.
     */
    @Override
    public void reset()
    {
        try
        {
            showTab(0);
            AppSession.saveFunctionAccess("Notification");
        }
        catch (Exception ex)
        {
            AppSession.logError("OnInit", ex);
        }
    }

		/**
		 * Releases the panels and tables and drops the task references. After this, draw and
		 * onTouch find null panels, and their catch blocks log the resulting exception.
		 */
		@Override
		public void clear()
		{
				try
				{
						if (barLayer != null)
						{
								barLayer.dispose();
								barLayer = null;
						}
						if (alertLayer != null)
						{
								alertLayer.dispose();
								alertLayer = null;
						}
						if (priceLayer != null)
						{
								priceLayer.dispose();
								priceLayer = null;
						}
						if (priceList != null)
						{
								priceList.destroy();
								priceList = null;
						}
						if (portLayer != null)
						{
								portLayer.dispose();
								portLayer = null;
						}
						if (portList != null)
						{
								portList.destroy();
								portList = null;
						}
						currentTask = null;
						saveTask = null;
						portTask = null;
						priceKeys.clear();
						accountKeys.clear();

						if (alertData != null)
						{
								alertData.clearRecords();
								alertData = null;
						}
						pressedBitmap = null;
						unpressedBitmap = null;
						// The shared list view is hidden and detached through runOnUiThread, so
						// its handler no longer points at this instance.
						AppSession.mainActivity.runOnUiThread(() ->
						{
								if (AppSession.stockListView != null)
								{
										AppSession.stockListView.setVisibility(View.INVISIBLE);
										AppSession.stockListView.setOnEventHandler(null);
								}
						});
						this.logListener = null;
				}
				catch (Exception ex)
				{
						AppSession.logError("OnExit", ex);
				}
		}

		/**
		 * Passes every event to all five controls without checking the tab; only the enabled and
		 * visible flags set in showTab differ between tabs.
		 */
		@Override
		public void onTouch(View view, MotionEvent event)
		{
        try
        {
            alertLayer.onTouch(event);
            priceLayer.onTouch(event);
            priceList.onTouchEvent(event);

            portLayer.onTouch(event);
            portList.onTouchEvent(event);
        }
        catch (Exception ex)
        {
            AppSession.logError("onTouch", ex);
        }
		}

    /**
     * Receives results from the dialogs opened in controlListener, keyed by control name. On the
     * price tab, taskCode 2 writes a popup choice into the named control, and taskCode 1 writes a
     * found symbol into stock. Value and memo are handled by name whatever the code. On the
     * portfolio tab, taskCode 2 handles the account choice.
     */
    @Override
    public void onMessage(String controlName, int taskCode, String message)
    {
        try
        {
            if (tab == 0)
            {
                if (taskCode == 2)
                {
                    // Picking %Change forces the operator to >=, since controlListener then stops
                    // offering an operator choice.
                    if(message.equals("%Change"))
                    {
                        this.priceLayer.setText("operator", ">=");
                        invalidateRect(this.priceLayer.getBounds("operator"));
                    }
                    priceLayer.setText(controlName, message);
                    invalidateRect(this.priceLayer.getBounds(controlName));
                }
                else if (taskCode == 1)
                {
                    resizeSymbol(message);
                    priceLayer.setText("stock", message);
                    invalidateRect(this.priceLayer.getBounds("stock"));
                }

                if (controlName.equals("value"))
                {
                    // The value text is stored formatted; updatePriceAlert strips the commas
                    // before parsing.
                    this.priceLayer.getControl("value").text = ValueFormatter.formatNumber(message);
                    invalidateRect(this.priceLayer.getBounds("value"));
                }
                else if (controlName.equals("memo"))
                {
                    this.priceLayer.getControl("memo").text = message;
                    invalidateRect(this.priceLayer.getBounds("memo"));
                }
            }
            else if (tab == 2)
            {
                if (taskCode == 2)
                {
                    if (controlName.equals("account"))
                    {
                        // Only type E accounts are accepted. Choosing one changes selectedAccount
                        // and reloads the portfolio tab through forceReload.
                        if(Objects.equals(AppSession.accountTypeMap.get(message.trim()), "E"))
                        {
                            selectedAccount = message.trim();

                            forceReload = true;
                            showTab(2);

                            portLayer.setText(controlName, message);
                            invalidateRect(portLayer.getBounds(controlName));
                        }
                        else
                        {
                            this.mainView.showAlertAsync("Warning", "TFEX Account doesn't support!!!");
                        }
                    }
                }

                if (controlName.equals("costpctport"))
                {
                    this.portLayer.getControl("costpctport").text = ValueFormatter.formatNumber(message);
                        invalidateRect(this.portLayer.getBounds("costpctport"));
                }
                else if (controlName.equals("chgpriceport"))
                {
                    this.portLayer.getControl("chgpriceport").text = ValueFormatter.formatNumber(message);
                    invalidateRect(this.portLayer.getBounds("chgpriceport"));
                }
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("ReceiveSymbol", ex);
        }
    }
    /**
     * This view does not use quote or order updates.
     */
    @Override
    public void handleQuote(Message quote, QuoteBook.Quote  record) { }
    @Override
    public void handleOrder(Message order, OrderBook.Order record) { }

    /**
     * Paints the bar and tab header, then the current tab's table followed by its panel, so the
     * panel's controls are drawn over the table. The log tab paints nothing more here, because its
     * list is a separate view.
     */
    @Override
    public void draw(Canvas canvas, Paint  paint)
    {
        try
        {
            Rect clipBounds = canvas.getClipBounds();

            barLayer.draw(canvas, paint);
            alertLayer.draw(canvas, paint);

            if (tab == 0)
            {
                priceList.draw(canvas, paint);
                priceLayer.draw(canvas, paint);
            }
            else if (tab == 2)
            {
                portList.draw(canvas, paint);

                // The band is painted after the list and before portLayer, so it covers whatever
                // the list drew in that area and the panel's controls sit on top. It is skipped
                // when it lies outside the clip area.
                if(dividerRect.intersects(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom))
                {
                    paint.setColor(Color.rgb(30, 30, 30));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(dividerRect, paint);
                }
                portLayer.draw(canvas, paint);
            }
        }
        catch (Exception ex)
        {
            AppSession.logError("onDraw", ex);
        }
    }

    /**
     * Applies scrollStep to the portfolio columns: 1 shows alert time and hides onhand, and 2 does
     * the reverse. The other tabs only get a repaint.
     */
    private void setCurrentTab()
    {
        try
        {
            if (tab == 2)
            {
                if(scrollStep == 1)
                {
                    portList.setColumnVisible("onhand", false);
                    portList.setColumnVisible("alerttime", true);
                }
                else if(scrollStep == 2)
                {
                    portList.setColumnVisible("onhand", true);
                    portList.setColumnVisible("alerttime", false);
                }
            }
            invalidate();
        }
        catch (Exception ex)
        {
            AppSession.logError("setCurrentTab", ex);
        }
    }
}
