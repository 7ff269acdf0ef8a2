/*
 * Builds and runs a market-indicator screen with four areas: an index table where each index name
 * row is followed by High and Low rows, a market-info area with a value breakdown grid and two
 * breadth pies, a sector or industry table, and an optional TFEX market-state table. The
 * constructor builds every control through initView, and reset fills the index rows from stored
 * positions and opens the first tab. switchTab shows one area and starts a background load for it.
 * Each load parses a server reply into a DataSet, and its onResult copies the rows into a grid and
 * then empties the DataSet. Live IE and IS quote messages and ST order messages update the rows
 * while the running flag is set, and clear releases everything.
 */
package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.PositionStore;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;

import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.message.IsMessage;
import app.message.Message;
import app.message.IeMessage;
import app.message.StMessage;

/**
 * Implements ChartListener so the host view can call reset, draw, onTouch, handleQuote,
 * handleOrder and clear on it; most of these wrap their work in a try block that logs the
 * exception instead of letting it reach the host.
 */
public class MarketIndicatorEx implements ChartListener {
    /**
     * Host view that every repaint request goes to; clear sets it to null.
     */
    private MainViewEx mainView;
    /**
     * Vertical unit for placing controls; for example, the index grid spans from 10 * scale to
     * 23.7 * scale, so with scale 20 it covers 200 to 474 pixels.
     */
    private final float scale;
    /**
     * Passed to panels and grids as a size value, and also used as a text-size base, for example
     * the title gets height - 3.
     */
    private final float height;
    private final float width;
    /**
     * Values that sectorType takes: 0 is Sector, 1 is Industry and 3 is TFEX; the selection
     * listener passes the same literal numbers to reloadSector.
     */
    private final int typeSector = 0;
    private final int typeIndustry = 1;
    private final int typeTfex = 3;
    /**
     * -1 means no sub-tab has been chosen yet; reloadSector turns -1 into 0, so the first visit to
     * the sector tab opens Sector.
     */
    private int sectorType = -1;

    /**
     * Index table of 27 rows, laid out as nine groups of a name row, a High row and a Low row.
     */
    private TableView setGrid = null;
    private TableView volumeGrid = null;
    private TableView sectorGrid = null;
    /**
     * Breadth panel showing up, down and unchanged counts and volumes as text and pies; it is
     * switched with enabled rather than visible.
     */
    private ChartView infoPanel = null;
    /**
     * Sub-tab strip for the sector area, which also holds the Loading splash that setLoading
     * toggles.
     */
    private ControlPanel sectorTabPanel = null;
    /**
     * Stays null unless AppSession.isExtendedFavorites was set when initView ran.
     */
    private TableView tfexGrid = null;
    /**
     * Gates handleQuote and handleOrder; reset sets it after the first fill and clear resets it,
     * so messages that arrive before or after are ignored.
     */
    private boolean running = false;

    private ControlPanel indexPanel;
    private ControlPanel sectorPanel;
    /**
     * Index whose intraday chart is shown; createChart changes it only when a position exists for
     * the new name, and switchTab(1) reopens it.
     */
    private String chartName = "SET";
    /**
     * Set by the market-info load only when its fetch and parse finish without an exception; while
     * it is false, every visit to tab 2 starts a new fetch, and after that only IS messages update
     * the area.
     */
    private boolean marketInfoLoaded = false;

    /**
     * A scroll on the index grid or the sector grid repaints only that grid's rectangle rather
     * than the whole view.
     */
    private final GridRowListener rowTouchListener = (TableView grid) -> onGridInvalidate(grid);

    /**
     * Text colour for the selected main tab; the other tabs use light grey.
     */
    private final int activeTextColor = AppSession.appResources.getColor(com.belronia.i2trade.DroidExtra.R.color.colorActiveText);
    /**
     * Shared by sectorPanel and sectorTabPanel and matched on the control name: the three main tab
     * names call switchTab with 1, 2 or 3, and the sub-tab names call reloadSector with 0, 1 or 3.
     */
    private final SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control control) {
            try {
                AppSession.logDebug("click " + control.name);
                // A name that is not listed falls through, so the click only repaints the view;
                // p_sector is the one handled name that logs no function access.
                switch (control.name) {
                    case "p_index":
                        switchTab(1);
                        AppSession.saveInternalFunctionAccessLog("Mkt_Index", "");
                        break;
                    case "p_info":
                        switchTab(2);
                        AppSession.saveInternalFunctionAccessLog("Mkt_Info", "");
                        break;
                    case "p_sector":
                        switchTab(3);
                        break;
                    case "sector":
                        reloadSector(0);
                        AppSession.saveInternalFunctionAccessLog("Mkt_Sector", "Sector");
                        break;
                    case "industry":
                        reloadSector(1);
                        AppSession.saveInternalFunctionAccessLog("Mkt_Sector", "Industry");
                        break;
                    case "tfexstate":
                        reloadSector(3);
                        AppSession.saveInternalFunctionAccessLog("Mkt_Sector", "TFEX");
                        break;
                }
                // Repaints the whole view after every click, because a tab change can affect
                // several areas at once.
                invalidateView();
            } catch (Exception e) {
                AppSession.logError("OnButtonClick", e);
            }
        }
    };

    /**
     * Row clicks on the index grid go to onRecordClick with the row index.
     */
    private final ClickListener recordClickListener = (type, index, info) -> onRecordClick(type, index, info);

    /**
     * When a grid item is clicked, only that grid's rectangle is repainted.
     */
    private final app.chart.ChartListener refreshListener = new app.chart.ChartListener() {
        @Override
        public void onItemClicked(TableView grid) {
            invalidateRect(grid.getBounds());
        }

        // The breadth panel's update callback does nothing here; its repaints come from explicit
        // invalidateRect calls.
        @Override
        public void onViewUpdated(ChartView chart) {
        }
    };

    /**
     * The geometry is stored before initView because every control size and position is derived
     * from these values.
     */
    public MarketIndicatorEx(MainViewEx view, float scale, float height, float width) {
        mainView = view;
        this.scale = scale;
        this.height = height;
        this.width = width;
        initView();
    }

    /**
     * Looks up the stored position for an index name, adding a leading dot when the name has none,
     * so "SET50" becomes ".SET50" and ".MAI" is used as it is. When no position is found, nothing
     * changes: the title, chartName and the web view stay as they were, and switchTab has already
     * hidden the web view.
     */
    private void createChart(String chartName) {
        try {
            AppSession.logDebug("chartName = " + chartName);
            PositionStore.Position pos = AppSession.settingsStore.getPosition(
                    chartName.contains(".") ? chartName : "." + chartName);

            if (pos != null) {
                // The position's quantity field serves as the order book id sent in the chart
                // address.
                int entryId = pos.quantity;
                this.chartName = chartName;
                sectorPanel.getControl("set_title").text = this.chartName;
                // The chart is a web page: its address is built from the id and loaded into the
                // shared web view, which is then made visible.
                String url = buildIntraDayUrl(entryId);
                AppSession.customWebView.loadUrl2(url);
                AppSession.customWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppSession.logError("createChart", e);
        }
    }

    /**
     * Asks the host to repaint only this rectangle rather than the whole screen.
     */
    private void invalidateRect(Rect bounds) {
        mainView.postInvalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Builds the chart address from the quote base and query parameters; for example, id 42 gives
     * a query ending in "&orderbookid=42&market=E&fontsize=" followed by the chart text size. Only
     * the order book id is URI-encoded; the other values are appended as they are.
     */
    private String buildIntraDayUrl(int entryId) {
        String url = "";
        try {
            url = AppSession.quoteCode + "?user=" + AppSession.loginUserId +
                    "&efinsession=" + AppSession.userBrokerId +
                    "&orderbookid=" + Uri.encode(String.valueOf(entryId)) +
                    "&market=E" +
                    "&fontsize=" + AppSession.chartTextSize;
            // the session token is masked in the log
            AppSession.logDebug("IntraDay Url = " + url.replace("&efinsession=" + AppSession.userBrokerId, "&efinsession=***"));
        } catch (Exception e) {
            // If building the address throws, the method returns whatever url held at that point,
            // which can be the empty string it started with.
            AppSession.logError("getSETIntraDayUrl", e);
        }
        return url;
    }

    /**
     * Creates every panel, grid and label once. Each grid's reload() runs before its rows are
     * labelled by index, so those getRow calls rely on reload having created rows up to the
     * highest index used.
     */
    private void initView() {
        try {
            // The header icon comes from the menu icon chosen by the current order filter setting.
            Bitmap image = BitmapFactory.decodeResource(AppSession.appResources,
                    AppSession.getMenuIconActive(AppSession.orderFilterQty));
            // The header bar is 1.6 * scale high and the icon takes 70% of it, centred vertically;
            // with scale 20 the bar is 32, the icon 22.4 and its top 4.8.
            float imgHgt = 1.6f * scale;
            float imgSize = 0.7f * imgHgt;
            float imgTop = (imgHgt - imgSize) / 2.0f;

            // Header bar with the icon and a menu label; draw paints it, but onTouch does not pass
            // events to it.
            indexPanel = new ControlPanel(width, height);
            indexPanel.addButton(7, "@bar", "", 0, 0, 45, scale * 1.6f,
                    AppSession.appResources.getColor(com.belronia.i2trade.DroidExtra.R.color.dark_background),
                    0, 0);
            indexPanel.addImageButton("img", "", image, new Rect((int) width,
                            (int) imgTop,
                            (int) (width + imgSize), (int) (imgTop + imgSize)),
                    0, 0, true);
            indexPanel.getControl("img").fillColor = 0;
            // The menu label text follows the same order filter setting as the icon.
            indexPanel.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty),
                    5, scale * 0.3f, 5, scale, 0, Color.LTGRAY, 0);

            // Main tab strip: three labels at positions 22, 29 and 36, each 6 units wide, with
            // one-unit "|" separators between them.
            sectorPanel = new ControlPanel(width, height - 2.0f);
            sectorPanel.addButton(7, "p_index", "Index", 22, scale * 0.3f, 6, scale, 0, Color.LTGRAY, 0);
            sectorPanel.addButton(7, "sep1", "|", 28, scale * 0.3f, 1, scale, 0, Color.WHITE, 0);
            sectorPanel.addButton(7, "p_info", " Info", 29, scale * 0.3f, 6, scale, 0, Color.LTGRAY, 0);
            sectorPanel.addButton(7, "sep2", "|", 35, scale * 0.3f, 1, scale, 0, Color.WHITE, 0);
            sectorPanel.addButton(7, "p_sector", " Sector", 36, scale * 0.3f, 6, scale, 0, Color.LTGRAY, 0);
            sectorPanel.getControl("p_index").textAlign = Paint.Align.CENTER;
            sectorPanel.getControl("p_info").textAlign = Paint.Align.CENTER;
            sectorPanel.getControl("p_sector").textAlign = Paint.Align.CENTER;
            // Title row for the index tab, showing chartName; createChart updates its text and
            // switchTab shows it only on tab 1.
            sectorPanel.addButton(7, "set_title", chartName,
                    1, scale * 1.8f, 43, scale, 0, Color.WHITE, Color.GRAY);
            // The title font is tied to the height value rather than to the control's default
            // size.
            sectorPanel.getControl("set_title").textSize = (height - 3.0f);
            sectorPanel.getControl("set_title").textAlign = Paint.Align.CENTER;
            sectorPanel.setListener(selectionListener);

            // Bounds of the index grid; the right edge is 45 * width, which matches the 45-unit
            // layout width used by the other controls.
            Rect bounds = new Rect(0,
                    (int) (10 * scale), (int) (45 * width), (int) (23.7f * scale));
            // 27 rows, which are nine index groups of three rows; marketInfoShowSetIndex writes
            // into a group through its first row and the next two rows.
            setGrid = new TableView("intzaSET", bounds, scale * 1.05f, height - 1.0f,
                    27, 12, true, true);
            // The first column holds the index name and has no header text.
            setGrid.addColumn("set", "", 20.0f, 0.0f, Paint.Align.LEFT);
            setGrid.addColumnAligned("prior", "Prior", 20.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            setGrid.addColumnAligned("index", "Index", 20.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            setGrid.addColumnAligned("chg", "Chg", 20.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            setGrid.addColumnAligned("pchg", "%Chg", 20.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            setGrid.showRowBorder = true;
            setGrid.setClickListener(recordClickListener);
            setGrid.reload();
            // Name rows sit at every third index, 0 through 24, and are shown in gold;
            // onRecordClick treats a row as a chart link only when this column has a label.
            setGrid.getRow(0).getState("set").label = "SET";
            setGrid.getRow(0).getState("set").color = Color.rgb(223, 180, 49);
            // The two rows under each name carry their High or Low label in the prior column,
            // because their set column has to stay free of a label.
            setGrid.getRow(1).getState("prior").label = "High";
            setGrid.getRow(2).getState("prior").label = "Low";
            setGrid.getRow(3).getState("set").label = "SET50";
            setGrid.getRow(3).getState("set").color = Color.rgb(223, 180, 49);
            setGrid.getRow(4).getState("prior").label = "High";
            setGrid.getRow(5).getState("prior").label = "Low";
            setGrid.getRow(6).getState("set").label = "SET100";
            setGrid.getRow(6).getState("set").color = Color.rgb(223, 180, 49);
            setGrid.getRow(7).getState("prior").label = "High";
            setGrid.getRow(8).getState("prior").label = "Low";
            setGrid.getRow(9).getState("set").label = "sSET";
            setGrid.getRow(9).getState("set").color = Color.rgb(223, 180, 49);
            setGrid.getRow(10).getState("prior").label = "High";
            setGrid.getRow(11).getState("prior").label = "Low";
            setGrid.getRow(12).getState("set").label = "SETCLMV";
            setGrid.getRow(12).getState("set").color = Color.rgb(223, 180, 49);
            setGrid.getRow(13).getState("prior").label = "High";
            setGrid.getRow(14).getState("prior").label = "Low";
            setGrid.getRow(15).getState("set").label = "SETHD";
            setGrid.getRow(15).getState("set").color = Color.rgb(223, 180, 49);
            setGrid.getRow(16).getState("prior").label = "High";
            setGrid.getRow(17).getState("prior").label = "Low";
            setGrid.getRow(18).getState("set").label = "SETTHSI";
            setGrid.getRow(18).getState("set").color = Color.rgb(223, 180, 49);
            setGrid.getRow(19).getState("prior").label = "High";
            setGrid.getRow(20).getState("prior").label = "Low";
            setGrid.getRow(21).getState("set").label = "SETWB";
            setGrid.getRow(21).getState("set").color = Color.rgb(223, 180, 49);
            setGrid.getRow(22).getState("prior").label = "High";
            setGrid.getRow(23).getState("prior").label = "Low";
            setGrid.getRow(24).getState("set").label = "MAI";
            setGrid.getRow(24).getState("set").color = Color.rgb(223, 180, 49);
            setGrid.getRow(25).getState("prior").label = "High";
            setGrid.getRow(26).getState("prior").label = "Low";
            // Marks the row that onRecordClick selected.
            setGrid.showSelectionMarker = true;

            // Eight rows: rows 0 to 3 hold the value breakdown, row 4 the total, and rows 5 to 7
            // the SET50, SET100 and MAI values written by marketInfoShowSetIndex.
            volumeGrid = new TableView("intzaVol", 0, 1.35f, 45, scale * 1.3f, width, height + 1.0f,
                    8, 8, true, false);
            volumeGrid.addColumn("name", "", 25, 1, Paint.Align.LEFT);
            volumeGrid.addColumnAligned("value", "Value", 50, 1, Paint.Align.RIGHT, Paint.Align.RIGHT);
            volumeGrid.addColumnAligned("value_pct", "%Value", 23, 1, Paint.Align.RIGHT, Paint.Align.RIGHT);
            volumeGrid.footerLineColor = Color.GRAY;
            volumeGrid.reload();
            // Rows 0 to 3 are written by marketInfoUpdateByMT in this same order: main, odd lot,
            // big lot, foreign.
            volumeGrid.getRow(0).getState("name").label = "Main";
            volumeGrid.getRow(1).getState("name").label = "OddLot";
            volumeGrid.getRow(2).getState("name").label = "BigLot";
            volumeGrid.getRow(3).getState("name").label = "Foreign";
            // Row 4 carries the total of the four rows above it, in cyan.
            volumeGrid.getRow(4).getState("name").label = "SET";
            volumeGrid.getRow(4).count = Color.DKGRAY;
            volumeGrid.getRow(5).getState("name").label = "SET50";
            volumeGrid.getRow(6).getState("name").label = "SET100";
            volumeGrid.getRow(7).getState("name").label = "MAI";
            // Values start out white; the update code turns the total and index rows cyan.
            volumeGrid.setColumnCellColor("value", Color.WHITE);
            volumeGrid.setColumnCellColor("value_pct", Color.WHITE);

            // Labels come in pairs: a caption named with "@" and a value label with the plain
            // name, which marketInfoUpdateByIS fills.
            infoPanel = new ChartView("intzaInfo", scale, width, height, 0.0f, 14.4f, 45.0f, 20.4f);
            infoPanel.addLabel("@upvol", "Up Vol", 1, 14.4f, 1.0f, 8.0f,
                    Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("upvol", "", 12, 14.4f, 1.0f, 15,
                    AppSession.ColorPalette.greenColor, 1.0f, false, Paint.Align.RIGHT);

            infoPanel.addLabel("@downvol", "Down Vol", 1.0f, 15.599999f, 1.0f, 8.0f,
                    Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("downvol", "", 12.0f, 15.599999f, 1.0f, 15,
                    AppSession.ColorPalette.redColor, 1.0f, false, Paint.Align.RIGHT);

            infoPanel.addLabel("@unchgvol", "UnChg Vol", 1.0f, 16.8f, 1.0f, 8.0f,
                    Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("unchgvol", "", 12.0f, 16.8f, 1.0f, 15,
                    AppSession.ColorPalette.yellowColor, 1.0f, false, Paint.Align.RIGHT);
            // The volume pie takes its data from its text, written as "up#down#unchanged"
            // percentages.
            infoPanel.addPie("volpie", 27.0f, 14.4f, 3.6f, 18.0f, 0.0f);

            infoPanel.addLabel("@up", "Sec.Up", 1, 19.0f, 1.0f, 7.0f,
                    Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("up", "", 12, 19.0f, 1.0f, 15,
                    AppSession.ColorPalette.greenColor, 1.0f, false, Paint.Align.RIGHT);

            infoPanel.addLabel("@down", "Sec.Down", 1.0f, 20.2f, 1.0f, 7.0f,
                    Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("down", "", 12, 20.2f, 1.0f, 15,
                    AppSession.ColorPalette.redColor, 1.0f, false, Paint.Align.RIGHT);

            infoPanel.addLabel("@unchg", "Sec.UnChg", 1, 21.4f, 1.0f, 7.0f,
                    Color.LTGRAY, 0.0f, false, Paint.Align.LEFT);
            infoPanel.addLabel("unchg", "", 12, 21.4f, 1.0f, 15,
                    AppSession.ColorPalette.yellowColor, 1.0f, false, Paint.Align.RIGHT);
            // The sector pie uses the same text format, built from advance, decline and unchanged
            // counts.
            infoPanel.addPie("secpie", 27.0f, 19.0f, 3.6f, 18.0f, 0.0f);
            // Slice colours follow the order of the percentages in the pie text: up, down,
            // unchanged.
            infoPanel.colors = new int[]{Color.GREEN, Color.RED, Color.YELLOW};

            // Starts with 33 rows; updateToControlSector resizes it to the number of returned
            // records when that number is not zero.
            sectorGrid = new TableView("intzaSector", 0.0f, 3.3f, 45.0f, scale, width, height - 3.0f,
                    33, 19, true, true);
            sectorGrid.addColumnAligned("symbol", "Symbol", 22.0f, 0.0f, Paint.Align.LEFT, Paint.Align.LEFT);
            sectorGrid.addColumnAligned("last", "Last", 21.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            sectorGrid.addColumnAligned("chg", "Chg", 20.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            sectorGrid.addColumnAligned("value", "Value", 24.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            sectorGrid.addColumnAligned("pmkt", "%Mkt", 13.0f, 0.0f, Paint.Align.RIGHT, Paint.Align.RIGHT);
            // With a key column, indexOfRow can find a row by symbol, which live IE messages use
            // through updateToGrid(-1, ...).
            sectorGrid.keyColumn = "symbol";
            sectorGrid.footerLineColor = Color.DKGRAY;
            sectorGrid.reload();

            // Clicks on the grids repaint only their own rectangles through the shared listener.
            volumeGrid.setRefreshListener(refreshListener);
            setGrid.setRefreshListener(refreshListener);
            sectorGrid.setRefreshListener(refreshListener);
            infoPanel.setListener(refreshListener);
            // Only the two grids that can scroll get the scroll repaint.
            setGrid.setScrollListener(rowTouchListener);
            sectorGrid.setScrollListener(rowTouchListener);

            // Sub-tabs for the sector area; they stay hidden until switchTab(3) shows them.
            sectorTabPanel = new ControlPanel(width, height - 1.0f);
            sectorTabPanel.addAlignedButton(1, "sector", "Sector", 1, 1.9f * scale, 14.0f, scale * 1.1f, Paint.Align.CENTER);
            sectorTabPanel.addAlignedButton(1, "industry", "Industry", 16, 1.9f * scale, 14.0f, scale * 1.1f, Paint.Align.CENTER);

            // The TFEX button exists only with this flag, and it is the only way reloadSector(3)
            // is reached, so type 3 and tfexGrid are only used when the grid was created.
            if (AppSession.isExtendedFavorites) {
                sectorTabPanel.addAlignedButton(1, "tfexstate", "TFEX", 31, 1.9f * scale, 13.0f, scale * 1.1f, Paint.Align.CENTER);
                sectorTabPanel.getControl("tfexstate").visible = false;
            }

            // Loading label that setLoading shows and hides, drawn 3 points smaller than its
            // default size.
            sectorTabPanel.addSimpleButton(5, "splash", "Loading...", 18, 12.0f * scale, 12.0f, scale * 1.1f);
            sectorTabPanel.getControl("sector").order = 1;
            sectorTabPanel.getControl("industry").order = 1;
            // The sub-tab buttons and the splash start hidden; switchTab and setLoading make them
            // visible.
            sectorTabPanel.getControl("splash").visible = false;
            sectorTabPanel.getControl("splash").textSize = sectorTabPanel.getControl("splash").textSize - 3.0f;
            sectorTabPanel.getControl("sector").visible = false;
            sectorTabPanel.getControl("industry").visible = false;
            sectorTabPanel.setListener(selectionListener);

            sectorTabPanel.addSimpleButton(7, "splashGraph", "Loading...", 16, 4.0f * scale, 12.0f, scale);
            sectorTabPanel.getControl("splashGraph").visible = false;
            sectorTabPanel.getControl("splashGraph").strokeColor = Color.LTGRAY;
            sectorTabPanel.getControl("splashGraph").fillColor = Color.BLACK;
            sectorTabPanel.getControl("splashGraph").textColor = Color.LTGRAY;
            sectorTabPanel.getControl("splashGraph").textSize = sectorTabPanel.getControl("splashGraph").textSize - 3.0f;

            // Runs before the areas are hidden; it only acts if the shared web view is currently
            // invisible.
            initWebView();
            // Only the index grid starts visible, which matches tab 1, the tab reset opens.
            volumeGrid.visible = false;
            infoPanel.enabled = false;
            sectorGrid.visible = false;

            //TFEX
            if (AppSession.isExtendedFavorites) {
                // Six fixed rows; updateTFEXState writes market code n into row n - 1.
                tfexGrid = new TableView("intzaTFEXstate", 0.0f, 3.0f, 45.0f, scale,
                        width, height - 3.0f, 6, 6, true, true);
                tfexGrid.addColumnAligned("market", "Market", 23.0f, 0.0f,
                        Paint.Align.CENTER, Paint.Align.CENTER);
                tfexGrid.addColumnAligned("description", "Description", 42.0f, 0.0f,
                        Paint.Align.LEFT, Paint.Align.LEFT);
                tfexGrid.addColumnAligned("state", "Market State", 35.0f, 0.0f,
                        Paint.Align.CENTER, Paint.Align.CENTER);
                tfexGrid.footerLineColor = Color.DKGRAY;
                tfexGrid.reload();
                // The market names and descriptions are fixed text; only the state column changes
                // at run time.
                tfexGrid.getRow(0).getState("market").label = "TXI";
                tfexGrid.getRow(1).getState("market").label = "TXS";
                tfexGrid.getRow(2).getState("market").label = "TXR";
                tfexGrid.getRow(3).getState("market").label = "TXM";
                tfexGrid.getRow(4).getState("market").label = "TXE";
                tfexGrid.getRow(5).getState("market").label = "TXC";
                tfexGrid.getRow(0).getState("description").label = "Thailand Equity Index";
                tfexGrid.getRow(1).getState("description").label = "Thailand Single Stock";
                tfexGrid.getRow(2).getState("description").label = "Thailand Interest Rate";
                tfexGrid.getRow(3).getState("description").label = "Thailand Metal";
                tfexGrid.getRow(4).getState("description").label = "Thailand Energy";
                tfexGrid.getRow(5).getState("description").label = "Thailand Currency";
                // Hidden until the TFEX sub-tab is chosen in reloadSector.
                tfexGrid.visible = false;
            }
        } catch (Exception ex) {
            AppSession.logError("initView", ex);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView () {
        try {
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                initMarketIndicator();
                AppSession.customWebView.setVisibility(View.VISIBLE);
                // The chart page is locked to portrait orientation.
                AppSession.customWebView.setOrientation (Configuration.ORIENTATION_PORTRAIT);
                AppSession.customWebView.setOrientationMode (Configuration.ORIENTATION_UNDEFINED);
            }
        } catch (Exception ex) {
            AppSession.logError("initWebView", ex);
        }
    }

    /**
     * Scroll callback that repaints only the grid that moved.
     */
    private void onGridInvalidate(TableView grid) {
        invalidateRect(grid.getBounds());
    }

    /**
     * Handles a click on an index grid row; index -1 means no row was hit.
     */
    private void onRecordClick(String type, int index, Object info) {
        try {
            if (index > -1) {
                // Only name rows carry a set label, so a click on a High or Low row does nothing.
                if (!setGrid.getRow(index).getState("set").label.equals("")) {
                    setGrid.selectRow(index);
                    invalidateView();
                    // The label is passed without a dot, so createChart adds one; for example,
                    // "SETHD" is looked up as ".SETHD".
                    createChart(setGrid.getRow(index).getState("set").label);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("onRecordClick", ex);
        }
    }

    /**
     * Places the web view between the header bars and shows the bars.
     */
    private void initMarketIndicator(){
        ViewGroup.MarginLayoutParams layoutParams;
        RelativeLayout.LayoutParams relParams;
        int marginTop;
        int marginBottom;
        try{
            // Copies the current layout values so the width and height stay the same and only the
            // margins change.
            layoutParams = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());

            // The margins scale with chartZoom; for example, zoom 10 gives a top margin of 65 and
            // a bottom margin of 160.
            marginTop = (int)(6.5 * AppSession.chartZoom);
            marginBottom = (int)(8 * 2.0f * AppSession.chartZoom);

            layoutParams.setMargins(0, marginTop, 0, marginBottom);
            // Wrapped as RelativeLayout parameters, the type that setLayoutParams is given here.
            relParams = new RelativeLayout.LayoutParams(layoutParams);
            AppSession.customWebView.setLayoutParams(relParams);
            AppSession.mainActivity.setBarsVisible(true);

        } catch (Exception ex){
            AppSession.logError("MarketIndicatorEx : InitView" , ex);
        }
    }

    /**
     * Hides every area, then shows the one for the chosen tab: 1 is the index table, 2 is market
     * info and 3 is the sector area. Any other number leaves everything hidden except the tab
     * highlight.
     */
    private void switchTab(int tab) {
        AppSession.logDebug("_currentTab " + tab);
        sectorPanel.getControl("p_index").textColor = tab == 1 ? activeTextColor : Color.LTGRAY;
        sectorPanel.getControl("p_info").textColor = tab == 2 ? activeTextColor : Color.LTGRAY;
        sectorPanel.getControl("p_sector").textColor = tab == 3 ? activeTextColor : Color.LTGRAY;
        // The chart title is shown only on the index tab.
        sectorPanel.getControl("set_title").visible = (tab == 1);

        setGrid.visible = false;
        volumeGrid.visible = false;
        infoPanel.enabled = false;
        sectorGrid.visible = false;

        // The TFEX grid and button exist only with this flag, so they are hidden only under it.
        if (AppSession.isExtendedFavorites) {
            tfexGrid.visible = false;
            this.sectorTabPanel.getControl("tfexstate").visible = false;
        }

        sectorTabPanel.enabled = true;
        sectorTabPanel.getControl("sector").visible = false;
        sectorTabPanel.getControl("industry").visible = false;

        // The web chart is hidden on every switch; on tab 1, createChart shows it again once it
        // finds a position.
        AppSession.customWebView.setVisibility(View.INVISIBLE);

        if (tab == 1) {
            setGrid.visible = true;
            createChart(chartName);
        } else if (tab == 2) {
            volumeGrid.visible = true;
            infoPanel.enabled = true;
            // Market info is fetched only until one load succeeds; after that, the area shows the
            // fetched values and IS message updates.
            if (!marketInfoLoaded) {
                marketInfoTask = new BackgroundTask();
                marketInfoTask.execute(marketInfoListener, "");
            }
        } else if (tab == 3) {
            // The TFEX sub-tab is shown only when the flag created it.
            sectorTabPanel.getControl("sector").visible = true;
            sectorTabPanel.getControl("industry").visible = true;
            if (AppSession.isExtendedFavorites) {
                sectorTabPanel.getControl("tfexstate").visible = true;
            }
            // Reopens the last chosen sub-tab, or Sector when none has been chosen yet.
            reloadSector(sectorType);
        }
        // One full repaint covers all the visibility changes above.
        invalidateView();
    }

    /**
     * Asks the host to repaint the whole view.
     */
    private void invalidateView() {
        mainView.postInvalidate();
    }

    /**
     * Turns a TFEX state code into display text. Codes that are not listed come back unchanged,
     * and a null code makes the string switch throw, which is caught and gives "".
     */
    private String getTFEXMarketStateString(String marketState){
        try{
            switch (marketState){
                case "0":
                    marketState = "Already State Change";
                    break;
                case "3S":
                    marketState = "START";
                    break;
                case "3C":
                    marketState = "CLOSE";
                    break;
                case "7":
                    marketState = "PRE OPEN-1";
                    break;
                // Codes "8" and "20" both show as INTERMISSION.
                case "8":
                    marketState = "INTERMISSION";
                    break;
                case "9":
                    marketState = "PRE OPEN-2";
                    break;
                case "10":
                    marketState = "OPEN-2";
                    break;
                case "11":
                    marketState = "OPEN-1";
                    break;
                case "12":
                    marketState = "HALT";
                    break;
                case "16":
                    marketState = "PRE TRADE WILL ACTIVE";
                    break;
                case "18":
                    marketState = "CIRCUIT BREAK";
                    break;
                case "20":
                    marketState = "INTERMISSION";
                    break;
                case "21":
                    marketState = "INTERMISSION2";
                    break;
                case "22":
                    marketState = "INTERMISSION3";
                    break;
                case "23":
                    marketState = "PRE NIGHT";
                    break;
                case "24":
                    marketState = "NIGHT";
                    break;
                case "25":
                    marketState = "SETTELMENT";
                    break;
            }
        }
        catch(Exception ex){
            // The empty string means the state cell is cleared rather than showing a raw code.
            AppSession.logError("GetTFEXMarketStateString" , ex);
            marketState = "";
        }
        return marketState;
    }

    /**
     * Fills one index group from the stored position for a dotted key such as ".SET". The name row
     * shows openPrice as Prior and closePrice as Index. The High row shows maxPrice and the Low
     * row shows lastPrice, each measured against openPrice.
     */
    private void marketInfoShowSetIndex(String key){
        double chng, pchng;
        int color;
        int rowNumA;

        try{

            AppSession.logDebug("MarketInfoShowSetIndex : " + key);

            PositionStore.Position pos = AppSession.settingsStore.getPosition(key);
            // A position must exist and have an id of 0 or more; otherwise the group keeps its
            // previous values.
            if (pos != null && pos.id > -1) {
                // The change colour comes from comparing the current price with the prior one.
                color = TradeHelper.compareTrend(pos.closePrice, pos.openPrice);

                // The key picks the group's first row; SET50, SET100 and MAI also copy minPrice
                // into volume grid rows 5 to 7.
                switch (key) {
                    case ".SET":
                        rowNumA = 0;
                        break;
                    case ".SET50":
                        rowNumA = 3;
                        volumeGrid.getRow(5).getState("value").label = ValueFormatter.formatAmount(pos.minPrice, true);
                        volumeGrid.getRow(5).getState("value").color = Color.CYAN;
                        break;
                    case ".SET100":
                        rowNumA = 6;
                        volumeGrid.getRow(6).getState("value").label = ValueFormatter.formatAmount(pos.minPrice, true);
                        volumeGrid.getRow(6).getState("value").color = Color.CYAN;
                        break;
                    case ".sSET":
                        rowNumA = 9;
                        break;
                    case ".SETCLMV":
                        rowNumA = 12;
                        break;
                    case ".SETHD":
                        rowNumA = 15;
                        break;
                    case ".SETTHSI":
                        rowNumA = 18;
                        break;
                    case ".SETWB":
                        rowNumA = 21;
                        break;
                    case ".MAI":
                        rowNumA = 24;
                        volumeGrid.getRow(7).getState("value").label = ValueFormatter.formatAmount(pos.minPrice, true);
                        volumeGrid.getRow(7).getState("value").color = Color.CYAN;
                        break;
                    // A key that is not listed gives -1, so the getRow(-1) calls below are
                    // reached.
                    default:
                        rowNumA = -1;
                        break;
                }

                // The Chg and %Chg values come from the position's own profit methods rather than
                // from the prices shown.
                setGrid.getRow(rowNumA).getState("prior").setLabel(ValueFormatter.formatNumber(pos.openPrice));
                setGrid.getRow(rowNumA).getState("index").setLabel(ValueFormatter.formatNumber(pos.closePrice));
                setGrid.getRow(rowNumA).getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(pos.getProfit(), true, ""));
                setGrid.getRow(rowNumA).getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(pos.getProfitPercent(), true, ""));
                // Prior is always yellow, while the three change cells follow the trend colour.
                setGrid.getRow(rowNumA).getState("prior").color = Color.YELLOW;
                setGrid.getRow(rowNumA).getState("index").color = color;
                setGrid.getRow(rowNumA).getState("chg").color = color;
                setGrid.getRow(rowNumA).getState("pchg").color = color;

                // Change values are reset for each side row so one row's numbers cannot carry into
                // the next.
                chng = 0;
                pchng = 0;
                // High row: with openPrice 1500 and maxPrice 1512, the change is 12 and the
                // percentage is 12 / 1500 * 100 = 0.8.
                color = TradeHelper.compareTrend(pos.maxPrice, pos.openPrice);

                // The row is written only when both prices are positive; otherwise it keeps its
                // last labels and the division by openPrice is never reached.
                if (pos.maxPrice > 0 && pos.openPrice > 0) {
                    if (pos.openPrice > 0 && pos.maxPrice > 0){
                        chng = pos.maxPrice - pos.openPrice;
                        pchng = chng / pos.openPrice * 100;
                    }

                    setGrid.getRow(rowNumA + 1).getState("index").setLabel(ValueFormatter.formatNumber(pos.maxPrice));
                    setGrid.getRow(rowNumA + 1).getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(chng, true, ""));
                    setGrid.getRow(rowNumA + 1).getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(pchng, true, ""));
                    setGrid.getRow(rowNumA + 1).getState("index").color = color;
                    setGrid.getRow(rowNumA + 1).getState("chg").color = color;
                    setGrid.getRow(rowNumA + 1).getState("pchg").color = color;
                }

                // Low row: same steps as the High row, using lastPrice instead of maxPrice.
                chng = 0;
                pchng = 0;
                color = TradeHelper.compareTrend(pos.lastPrice, pos.openPrice);

                if (pos.lastPrice > 0 && pos.openPrice > 0) {

                    if (pos.openPrice > 0 && pos.lastPrice > 0){
                        chng = pos.lastPrice - pos.openPrice;
                        pchng = chng / pos.openPrice * 100;
                    }

                    setGrid.getRow(rowNumA +2).getState("index").setLabel(ValueFormatter.formatNumber(pos.lastPrice));
                    setGrid.getRow(rowNumA +2).getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(chng, true, ""));
                    setGrid.getRow(rowNumA +2).getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(pchng, true, ""));
                    setGrid.getRow(rowNumA +2).getState("index").color = color;
                    setGrid.getRow(rowNumA +2).getState("chg").color = color;
                    setGrid.getRow(rowNumA +2).getState("pchg").color = color;
                }
            }
        } catch(Exception ex){
            AppSession.logError("MarketInfoShowSetIndex", ex);
        }
    }

    /**
     * Writes the advance, decline and unchanged counts and their volumes into the breadth panel
     * and its two pies. For example, counts 200, 150 and 50 give 50, 37.5 and 12.5, so the text is
     * "50.0#37.5#12.5".
     */
    private void marketInfoUpdateByIS(int marketUp, int marketDown, int marketUnchg,
                                      long volumeUp, long volumeDown, long volumeUnchg) {
        long volumeRaw = 0;
        double pvolUp = 0;
        double pvolUnchg = 0;
        double pvolDown = 0;

        // The three int counts are added into a long for the percentage base.
        long marketValue = marketUp + marketDown + marketUnchg;
        try{
            infoPanel.getItem("up").setText(ValueFormatter.formatAmount(marketUp, true));
            infoPanel.getItem("down").setText(ValueFormatter.formatAmount(marketDown, true));
            infoPanel.getItem("unchg").setText(ValueFormatter.formatAmount(marketUnchg, true));
            // With a total of 0, the pie text is left as it was, and no division by zero happens.
            if (marketValue > 0) {
                pvolUp = (double) marketUp / (double) marketValue * 100;
                pvolDown = (double) marketDown / (double) marketValue * 100;
                // The unchanged share is the remainder, and it is only set when up plus down is
                // above zero; all-unchanged input gives "0.0#0.0#0.0".
                if (pvolUp + pvolDown > 0) {
                    pvolUnchg = 100.0 - pvolUp - pvolDown;
                }
                infoPanel.getItem("secpie").text = pvolUp + "#" + pvolDown + "#" + pvolUnchg;
            }
        } catch(Exception ex){
            AppSession.logError("MarketInfoUpdateByIS", ex);
            // A failure here skips the volume part and the repaint.
            return;
        }

        try{
            infoPanel.getItem("upvol").setText((ValueFormatter.formatAmount(volumeUp, true)));
            infoPanel.getItem("downvol").setText(ValueFormatter.formatAmount(volumeDown, true));
            infoPanel.getItem("unchgvol").setText(ValueFormatter.formatAmount(volumeUnchg, true));
            // The volume shares use the same steps as the counts, with volumeRaw as the base.
            volumeRaw = volumeUp + volumeDown + volumeUnchg;
            if (volumeRaw > 0) {
                pvolUp = (double) volumeUp / volumeRaw * 100;
                pvolDown = (double) volumeDown / volumeRaw * 100;
                if (pvolUp + pvolDown > 0) {
                    pvolUnchg = 100.0 - pvolUp - pvolDown;
                }
                infoPanel.getItem("volpie").text = pvolUp + "#" + pvolDown + "#" + pvolUnchg;
            }
        } catch(Exception ex){
            AppSession.logError("MarketInfoUpdateByIS", ex);
            // A failure in the volume part skips the repaint below.
            return;
        }

        try{
            // Repaints only the breadth panel.
            invalidateRect(infoPanel.bounds);
        } catch(Exception ex){
            AppSession.logError("MarketInfoUpdateByIS", ex);
        }
    }

    /**
     * Writes the four-way value breakdown and the total into volume grid rows 0 to 4, with
     * percentages in the second column. Example: main 800, odd lot 10, big lot 90 and foreign 100
     * give a total of 1000 and shares of 80, 1, 9 and 10.
     */
    private void marketInfoUpdateByMT(double mainValue, double oddLotValue,
                                      double bigLotValue, double foreignValue) {
        // The total feeds both the percentages and row 4; a total of 0 or less keeps all
        // percentages at 0.
        double totalValue = mainValue + oddLotValue + bigLotValue + foreignValue;
        double pvolMainValue = 0;
        double pvolForeignValue = 0;
        double pvolBigLotValue = 0;
        double pvolOddLotValue = 0;

        try{
            if (totalValue > 0) {
                pvolMainValue = mainValue / totalValue * 100;
                pvolForeignValue = foreignValue / totalValue * 100;
                pvolBigLotValue = bigLotValue / totalValue * 100;
                // The odd-lot share is the remainder from 100, so the four shares always add up to
                // 100 when the total is positive.
                pvolOddLotValue = 100 - (pvolMainValue + pvolForeignValue + pvolBigLotValue);
            }

            // The labels are written even when the total is 0, so zeros replace any old values.
            volumeGrid.getRow(0).getState("value").setLabel(ValueFormatter.formatAmount(mainValue, true));
            volumeGrid.getRow(0).getState("value_pct").setLabel(ValueFormatter.formatNumber(pvolMainValue));
            volumeGrid.getRow(1).getState("value").setLabel(ValueFormatter.formatAmount(oddLotValue, true));
            volumeGrid.getRow(1).getState("value_pct").setLabel(ValueFormatter.formatNumber(pvolOddLotValue));
            volumeGrid.getRow(2).getState("value").setLabel(ValueFormatter.formatAmount(bigLotValue, true));
            volumeGrid.getRow(2).getState("value_pct").setLabel(ValueFormatter.formatNumber(pvolBigLotValue));
            volumeGrid.getRow(3).getState("value").setLabel(ValueFormatter.formatAmount(foreignValue, true));
            volumeGrid.getRow(3).getState("value_pct").setLabel(ValueFormatter.formatNumber(pvolForeignValue));
            // Row 4 shows the total in cyan; it has no percentage.
            volumeGrid.getRow(4).getState("value").setLabel(ValueFormatter.formatAmount(totalValue, true));
            volumeGrid.getRow(4).getState("value").color = Color.CYAN;
        } catch(Exception ex){
            AppSession.logError("MarketInfoUpdateByMT", ex);
        }
    }

    /**
     * Selects a sub-tab and starts its load: type 3 loads TFEX states into tfexGrid, and any other
     * type loads sector or industry rows into sectorGrid.
     */
    private void reloadSector(int type) {
        try {
            // -1 is the "none chosen yet" value, which is mapped to Sector.
            if (type == -1) type = 0;

            // While a load is running, the call is dropped; it is not queued, so the tab highlight
            // and sectorType stay unchanged.
            if (!loading) {
                sectorType = type;
                // The selected sub-tab is shown in green and the others in light grey.
                sectorTabPanel.getControl("sector").textColor = sectorType == 0 ? Color.GREEN : Color.LTGRAY;
                sectorTabPanel.getControl("industry").textColor = sectorType == 1 ? Color.GREEN : Color.LTGRAY;

                if (AppSession.isExtendedFavorites) {
                    sectorTabPanel.getControl("tfexstate").textColor = sectorType == 3 ? Color.GREEN : Color.LTGRAY;
                    tfexGrid.visible = false;
                }

                sectorGrid.visible = false;

                // sectorType is set before the task starts because LoadSectorInfoListener reads it
                // to choose which server call to make.
                if (sectorType == 3){
                    tfexGrid.visible = true;
                    tfexTask = new BackgroundTask();
                    tfexTask.execute(tfexListener, "");
                } else {
                    // Clears old text before a sector or industry load so rows from the other type
                    // do not show until the new data arrives.
                    if (AppSession.isExtendedFavorites) {
                        sectorGrid.clearAllText();
                    }
                    sectorGrid.visible = true;
                    // A new task is created for each load, and the listener object is shared
                    // across loads.
                    sectorInfoTask = new BackgroundTask();
                    sectorInfoTask.execute(sectorListener, "");
                }
            }

        } catch(Exception ex){
            AppSession.logError("ReloadSector", ex);
        }
    }

    /**
     * Called at the start of each load step and at the end of each onResult. Besides showing the
     * splash, it sets the loading flag that makes reloadSector ignore clicks.
     */
    private void setLoading(boolean state) {
        try {
            loading = state;
            sectorTabPanel.getControl("splash").visible = loading;
            // Repaints only the splash rectangle.
            invalidateRect(sectorTabPanel.getBounds("splash"));
        } catch(Exception ex){
            AppSession.logError("SetLoading", ex);
        }
    }

    /**
     * The alert is shown asynchronously through the host view, which lets the load step call it
     * when a fetch fails.
     */
    private void showWarningBox(String message) {
        try {
            mainView.showAlertAsync("Warning", message);
        } catch (Exception ex){
            AppSession.logError("ShowWarningBox", ex);
        }
    }

    /**
     * Writes a state text into the TFEX row for market code 1 to 6, which are rows 0 to 5; any
     * other code is ignored.
     */
    private void updateTFEXState(int marketCode, String marketState) {
        try {
            if (marketCode == 1) {
                tfexGrid.getRow(0).getState("state").setLabel(marketState);
            } else if (marketCode == 2) {
                tfexGrid.getRow(1).getState("state").setLabel(marketState);
            } else if (marketCode == 3) {
                tfexGrid.getRow(2).getState("state").setLabel(marketState);
            } else if (marketCode == 4) {
                tfexGrid.getRow(3).getState("state").setLabel(marketState);
            } else if (marketCode == 5) {
                tfexGrid.getRow(4).getState("state").setLabel(marketState);
            } else if (marketCode == 6) {
                tfexGrid.getRow(5).getState("state").setLabel(marketState);
            }
        } catch (Exception ex){
            AppSession.logError("UpdateTFEXstate", ex);
        }
    }

    /**
     * Copies the parsed sector or industry rows into sectorGrid in record order. Type 0 reads the
     * "sector_stat_info" record with sector_symbol, and every other type reads "industry_stat"
     * with industry_symbol.
     */
    private void updateToControlSector() {
        try{
            if (sectorType == typeSector){
                // The row count changes only when data came back, so an empty reply keeps the old
                // row count and text.
                if (sectorData.getRecord("sector_stat_info").getRows().size() > 0){
                    sectorGrid.setRowCount(sectorData.getRecord("sector_stat_info").getRows().size());
                }
                // Each record goes to the grid row with the same index, passing its prior index,
                // current index, accumulated value and market share.
                for(int i = 0 ; i< sectorData.getRecord("sector_stat_info").getRows().size() ; i ++){
                    ValueIndex sectorData = this.sectorData.getRecord("sector_stat_info").getRow(i);
                    updateToGrid(i,
                            sectorData.lookup("sector_symbol").toString(),
                            ValueFormatter.toDouble(sectorData.lookup("index_prior").toString()),
                            ValueFormatter.toDouble(sectorData.lookup("index_value").toString()),
                            ValueFormatter.toDouble(sectorData.lookup("accvalue").toString()),
                            ValueFormatter.toDouble(sectorData.lookup("mkt").toString())
                    );
                }
            } else {
                if (sectorData.getRecord("industry_stat").getRows().size() > 0){
                    sectorGrid.setRowCount(sectorData.getRecord("industry_stat").getRows().size());
                }

                for(int i = 0 ; i< sectorData.getRecord("industry_stat").getRows().size() ; i ++){
                    ValueIndex sectorData = this.sectorData.getRecord("industry_stat").getRow(i);
                    updateToGrid(i,
                            sectorData.lookup("industry_symbol").toString(),
                            ValueFormatter.toDouble(sectorData.lookup("index_prior").toString()),
                            ValueFormatter.toDouble(sectorData.lookup("index_value").toString()),
                            ValueFormatter.toDouble(sectorData.lookup("accvalue").toString()),
                            ValueFormatter.toDouble(sectorData.lookup("mkt").toString())
                    );
                }
            }
        }
        catch(Exception ex){
            AppSession.logError("UpdateToControlSector",ex);
        }
    }

    /**
     * Reads the first row of "market_info" for the value breakdown and, only when that row exists,
     * the first row of "set_index" for the breadth figures.
     */
    private void updateToControlMarketInfo() {
        double mainValue, oddLotValue, bigLotValue, foreignValue;
        int marketUp, marketDown, marketUnchanged;
        long volumeUp, volumeDown, volumeUnchanged;

        try{
            if (marketInfoData.getItems().size() > 0){
                if (marketInfoData.containsRecord("market_info") &&
                        marketInfoData.getRecord("market_info").getRows().size() > 0){
                    ValueIndex row = marketInfoData.getRecord("market_info").getRow(0);
                    mainValue = ValueFormatter.toDouble(row.lookup("main_accvalue").toString());
                    bigLotValue = ValueFormatter.toDouble(row.lookup("biglot_accvalue").toString());
                    oddLotValue = ValueFormatter.toDouble((row.lookup("oddlot_accvalue").toString()));
                    foreignValue = ValueFormatter.toDouble(row.lookup("foreign_accvalue").toString());
                    marketInfoUpdateByMT(mainValue, oddLotValue, bigLotValue, foreignValue);

                    // Breadth figures are read only after the value breakdown, so a reply without
                    // market_info skips both.
                    if (marketInfoData.containsRecord("set_index") && marketInfoData.getRecord("set_index").getRows().size() > 0){
                        row = marketInfoData.getRecord("set_index").getRow(0);
                        marketUp = ValueFormatter.toInt(row.lookup("advances").toString());
                        marketDown = ValueFormatter.toInt(row.lookup("declines").toString());
                        marketUnchanged = ValueFormatter.toInt(row.lookup("nochg").toString());
                        // Volumes are multiplied by 1000 before display, in the same way as the IS
                        // message path; for example, 1234 becomes 1234000.
                        volumeUp = ValueFormatter.toLong(row.lookup("up_volume").toString())*1000;
                        volumeDown = ValueFormatter.toLong(row.lookup("down_volume").toString())*1000;
                        volumeUnchanged = ValueFormatter.toLong(row.lookup("unchg_volume").toString())*1000;
                        marketInfoUpdateByIS(marketUp, marketDown, marketUnchanged, volumeUp, volumeDown, volumeUnchanged);
                    }
                }
            }
        }
        catch(Exception ex){
            AppSession.logError("UpdateToControl_MarketInfo" , ex);
        }
    }

    /**
     * Writes one sector row and returns true only when that row is currently visible, so callers
     * can skip a repaint otherwise. It returns false for an empty or null symbol, an unknown
     * symbol, a missing row or an exception.
     */
    private boolean updateToGrid(int row, String symbol, double prior, double last, double value, double pmkt ) {
        GridRow gridRow;
        int color;
        double chng;
        double dispLast;
        try{
            // A null or empty symbol is rejected before the equals call, so it cannot throw.
            if (symbol != null && !symbol.equals("")){
                // -1 means the caller has a symbol but no row index, as for live IE messages, so
                // the row is found through the key column.
                if (row == -1){
                    row = sectorGrid.indexOfRow("symbol", symbol);
                }
                if (row > -1){
                    gridRow = sectorGrid.getRow(row);
                    // The row can be missing when the index is beyond the grid's current row
                    // count.
                    if (gridRow == null){
                        return false;
                    }

                    // With no usable last or prior value, the change stays 0 and the row is
                    // yellow; for example, prior 100 and last 102 give a change of 2 and the trend
                    // colour of 2 against 0.
                    color = AppSession.ColorPalette.yellowColor;
                    chng = 0;
                    if (last > 0 && prior > 0) {
                        chng = last - prior;
                        color = TradeHelper.compareTrend(chng, 0);
                    }

                    // A last value of 0 means no trade yet, so the prior index is shown in its
                    // place.
                    dispLast = (last == 0 ? prior : last);

                    gridRow.getState("symbol").label = symbol;
                    gridRow.getState("last").setLabel(ValueFormatter.formatNumber(dispLast));
                    gridRow.getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(chng, true, ""));
                    gridRow.getState("value").setLabel(ValueFormatter.formatKiloCount(value, true, 6));
                    gridRow.getState("pmkt").setLabel(ValueFormatter.formatNumber(pmkt));
                    gridRow.getState("symbol").color = color;
                    gridRow.getState("value").color = color;
                    gridRow.getState("last").color = color;
                    gridRow.getState("chg").color = color;
                    gridRow.getState("pmkt").color = color;
                    // Visibility is checked after writing, so a row that is scrolled out of view
                    // is still updated, only not repainted.
                    return sectorGrid.isRowVisible(row);
                }
            }
        }
        catch(Exception ex){
            AppSession.logError("UpdateToGrid" , ex);
        }
        return false;
    }

    // **** MESSAGE HANDLER ****

    @Override
    public void reset() {
        // Fills all nine index groups from stored positions, in the grid's row order, then opens
        // tab 1 and only at the end sets running, so live messages are ignored until the first
        // fill is done.
        try{
            marketInfoShowSetIndex(".SET");
            marketInfoShowSetIndex(".SET50");
            marketInfoShowSetIndex(".SET100");
            marketInfoShowSetIndex(".sSET");
            marketInfoShowSetIndex(".SETCLMV");
            marketInfoShowSetIndex(".SETHD");
            marketInfoShowSetIndex(".SETTHSI");
            marketInfoShowSetIndex(".SETWB");
            marketInfoShowSetIndex(".MAI");

            // switchTab(1) also loads the chart for chartName.
            switchTab(1);
            AppSession.saveFunctionAccess("Market");
            running = true;
        } catch (Exception ex){
            AppSession.logError("OnInit", ex);
        }
    }

    /**
     * Paints the grids first and the control panels last, so the tab strips and the splash are
     * drawn on top of the tables.
     */
    @Override
    public void draw(Canvas g, Paint p) {
        try{
            p.setColor(Color.LTGRAY);
            setGrid.draw(g, p);
            volumeGrid.draw(g, p);
            infoPanel.draw(g, p);

            // tfexGrid exists only under this flag.
            if (AppSession.isExtendedFavorites) {
                tfexGrid.draw(g, p);
            }

            sectorGrid.draw(g, p);
            sectorTabPanel.draw(g, p);
            indexPanel.draw(g, p);
            sectorPanel.draw(g, p);
        } catch(Exception ex){
          AppSession.logError("onDraw" , ex);
        }
    }

    /**
     * Ends the screen: it stops message handling first, hides the web chart, and then releases and
     * nulls each control and the sector DataSet, skipping any that are already null.
     */
    @Override
    public void clear() {
        try{
            AppSession.logDebug("MarketIndicatorEx : OnExit.");
            running = false;
            // The shared web view outlives this screen, so it is hidden here rather than released.
            AppSession.customWebView.setVisibility(View.INVISIBLE);
            mainView = null;
            if(setGrid != null){
                setGrid.destroy();
                setGrid = null;
            }

            if(volumeGrid != null){
                volumeGrid.destroy();
                volumeGrid = null;
            }

            if(sectorGrid != null){
                sectorGrid.destroy();
                sectorGrid = null;
            }

            if(infoPanel != null){
                infoPanel.release();
                infoPanel = null;
            }

            if(tfexGrid != null){
                tfexGrid.destroy();
                tfexGrid = null;
            }

            if(sectorTabPanel != null){
                sectorTabPanel.dispose();
                sectorTabPanel = null;
            }

            if (sectorData != null){
                sectorData.clearRecords();
                sectorData = null;
            }

            // Dropping the task references does not stop a load that is already running.
            marketInfoTask = null;
            sectorInfoTask = null;
            tfexTask = null;
        } catch (Exception ex){
            AppSession.logError("OnExit", ex);
        }
    }

    /**
     * Passes each touch to the tab strips, the index grid, the sector grid and, when present, the
     * TFEX grid; the volume grid, the breadth panel and the header bar do not receive touches.
     */
    @Override
    public void onTouch(View view, MotionEvent event) {
        try{
            sectorTabPanel.onTouch(event);
            sectorPanel.onTouch(event);
            setGrid.onTouchEvent(event);
            sectorGrid.onTouchEvent(event);

            if (tfexGrid != null) {
                tfexGrid.onTouchEvent(event);
            }
        } catch (Exception ex){
            AppSession.logError("OnTouch", ex);
        }
    }

    /**
     * This screen has no use for key, colour and text messages.
     */
    @Override
    public void onMessage(String key, int color, String text) {
    }

    /**
     * IE messages update one sector row by symbol; IS messages refresh one index group and, for
     * ".SET", the value breakdown and breadth as well. Messages of any other code only trigger a
     * full repaint.
     */
    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
        if (!running) return;
        double setValue;
        double ps_value;
        try {
            if (message.getCode().equals("IE")) {
                IeMessage msg = (IeMessage) message;
                PositionStore.Position pos = AppSession.settingsStore.getPosition(msg.name);
                if (pos != null){
                    // The market share uses the .SET position's minPrice as the whole-market
                    // value; for example, a value of 5000 against 100000 gives 5, and a base of 0
                    // or less gives 0.
                    setValue =  AppSession.settingsStore.getPosition(".SET").minPrice;
                    ps_value = setValue > 0 ? msg.value / setValue * 100 : 0.0;
                    // The sector row is repainted only when updateToGrid reports it visible.
                    if (updateToGrid(-1, pos.key, pos.openPrice, msg.last, msg.value, ps_value)) {
                        invalidateRect(sectorGrid.getBounds());
                    }
                }

            }else if (message.getCode().equals("IS")) {
                IsMessage msg = (IsMessage) message;
                marketInfoShowSetIndex(msg.name);
                if (msg.name.equals(".SET")) {
                    marketInfoUpdateByMT(msg.mainValue, msg.oddValue, msg.bigValue, msg.foreignValue);
                    // The volumes are scaled by 1000, matching the fetched market-info path.
                    marketInfoUpdateByIS(msg.up, msg.down, msg.unchanged, msg.upVolume * 1000L, msg.downVolume * 1000L, msg.unchangedVolume * 1000L);
                    invalidateRect(volumeGrid.getBounds());
                }
                invalidateRect(infoPanel.bounds);
                invalidateRect(setGrid.getBounds());
            }
            // A full repaint follows every running message, even after the targeted repaints
            // above.
            invalidateView();
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessage", ex);
        }
    }

    /**
     * ST messages carry the TFEX market code in second and the state code in name, which is
     * trimmed before the lookup.
     */
    @Override
    public void handleOrder(Message message, OrderBook.Order order) {
        if (!running) return;
        try {
            if (message.getCode().equals("ST")) {
                StMessage msg = (StMessage) message;
                updateTFEXState(msg.second, getTFEXMarketStateString(msg.name.trim()));
                invalidateRect(tfexGrid.getBounds());
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessage", ex);
        }
    }

    // **** DATA LISTENERS ****

    private class LoadMarketInfoTFEXListener implements BackgroundWork<Boolean> {

        /**
         * Fetches the TFEX state data and parses it into tfexData, reusing the DataSet after
         * clearing it; an empty or null reply leaves it empty. It returns null, and onResult does
         * not use that value.
         */
        @Override
        public Boolean doInBackground(Object... params)  {
            try {
                setLoading(true);

                String result = AppSession.secondFactorState.getTfexMarketInfoData();

                AppSession.logDebug("result " + result);
                if (tfexData == null) tfexData = new DataSet();
                else {
                    tfexData.clearRecords();
                }
                if (!(result == null || result.equals(""))) {
                    DataSetParser.parseDataSet(result, tfexData);
                }
            } catch (Exception ex) {
                AppSession.logError("LoadMarketInfoTFEXListener.doWork", ex);
                // The exception message is shown to the user as well as logged.
                showWarningBox(ex.getMessage());
            }
            return null;
        }

        /**
         * Writes each "Table" row's MarketCode and trimmed sStateNumber into the TFEX grid, then
         * clears the data so the next load starts empty.
         */
        @Override
        public void onResult(Boolean result) {
            try {
                if (tfexData.getItems().size() > 0 && tfexData.containsRecord("Table")){
                    for (ValueIndex row : tfexData.getRecord("Table").getRows()){
                        updateTFEXState(ValueFormatter.toInt(row.lookup("MarketCode").toString()),
                                getTFEXMarketStateString(row.lookup("sStateNumber").toString().trim()));
                    }
                }
                tfexData.clearRecords();
                invalidateRect(tfexGrid.getBounds());
            } catch (Exception ex) {
                AppSession.logError("LoadMarketInfoTFEXListener.doWorkCompleted", ex);
            }
            // Placed outside the try block, so the splash and the loading flag are cleared even
            // when applying the data fails.
            setLoading(false);
        }
    }

    /**
     * One listener instance serves every TFEX load, and each load gets a new BackgroundTask.
     */
    private final LoadMarketInfoTFEXListener tfexListener = new LoadMarketInfoTFEXListener();
    private DataSet tfexData = null;
    private BackgroundTask tfexTask = null;

    private class LoadMarketInfoListener implements BackgroundWork<Boolean> {

        /**
         * Fetches market info into marketInfoData; marketInfoLoaded becomes true only when this
         * block finishes without an exception, so a failed fetch is tried again on the next visit
         * to tab 2.
         */
        @Override
        public Boolean doInBackground(Object... params)  {
            try {
                setLoading(true);
                String result = AppSession.serverApi.getMarketInfoData();
                AppSession.logDebug("dataString = " + result);
                if (marketInfoData == null) marketInfoData = new DataSet();
                else{
                    marketInfoData.clearRecords();
                }
                if (!(result == null || result.equals(""))){
                    DataSetParser.parseDataSet(result, marketInfoData);
                }
                marketInfoLoaded = true;
            }
            catch (Exception ex){
                AppSession.logError("LoadMarketInfoistener.doWork", ex);
                showWarningBox(ex.getMessage());
            }
            return null;
        }

        /**
         * Copies the parsed values into the volume grid and the breadth panel, clears the data,
         * and repaints those two areas.
         */
        @Override
        public void onResult(Boolean result) {
            try{
                updateToControlMarketInfo();
                marketInfoData.clearRecords();
                invalidateRect(volumeGrid.getBounds());
                invalidateRect(infoPanel.bounds);
            } catch (Exception ex){
                AppSession.logError("LoadMarketInfoistener.doWorkCompleted", ex);
            }
            // Runs even after a failure, so the loading flag cannot stay set and block
            // reloadSector.
            setLoading(false);
        }
    }

    /**
     * marketInfoData stays allocated between loads and is cleared rather than replaced.
     */
    private final LoadMarketInfoListener marketInfoListener = new LoadMarketInfoListener();
    private DataSet marketInfoData = null;
    private BackgroundTask marketInfoTask = null;


    private class LoadSectorInfoListener implements BackgroundWork<Boolean> {

        /**
         * Chooses the sector call for type 0 and the industry call for any other type, reading
         * sectorType as it is when the load runs.
         */
        @Override
        public Boolean doInBackground(Object... params)  {
            try {
                setLoading(true);
                String result = "";
                if (sectorType == 0){
                    result = AppSession.serverApi.getSectorInfoData();
                }
                else{
                    result = AppSession.serverApi.getIndustryInfoData();
                }
                if (sectorData == null) sectorData = new DataSet();
                else{
                    sectorData.clearRecords();
                }
                if (!(result == null || result.equals(""))){
                    DataSetParser.parseDataSet(result, sectorData);
                }
            }
            catch (Exception ex){
                AppSession.logError("LoadSectorInfoListener.doWork", ex);
                showWarningBox(ex.getMessage());
            }
            return null;
        }

        /**
         * Fills sectorGrid from the parsed rows, clears the data, and repaints the grid; the
         * loading flag is then cleared whatever the outcome.
         */
        @Override
        public void onResult(Boolean result) {
            try{
                updateToControlSector();
                sectorData.clearRecords();
                invalidateRect(sectorGrid.getBounds());
            } catch (Exception ex){
                AppSession.logError("LoadSectorInfoListener.doWorkCompleted", ex);
            }
            setLoading(false);
        }
    }

    // **** CONTROL VARIABLES ****
    private DataSet sectorData = null;
    /**
     * True from the start of a load step until its onResult finishes; reloadSector does nothing
     * while it is set.
     */
    private boolean loading = false;
    /**
     * Replaced with a new task on each sector or industry load.
     */
    private BackgroundTask sectorInfoTask = null;

    /**
     * Shared by every sector and industry load; which data it fetches depends on sectorType at run
     * time.
     */
    private final LoadSectorInfoListener sectorListener = new LoadSectorInfoListener();
}
