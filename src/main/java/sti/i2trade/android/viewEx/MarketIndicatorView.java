/*
 * Builds and drives a market overview screen that is painted onto a host view's canvas. The screen
 * has an index grid with three rows per index (current, high and low), a volume and value grid, a
 * breadth label panel, and a bottom area that switches between sector or industry statistics and a
 * tfex market state grid. The constructor builds every widget through initView. reset then fills
 * the index rows from the settings store, starts background loaders for market totals and sector
 * data, and sets active so that later IE, IS and ST messages update rows in place. Chart buttons
 * run selectChart, which either reuses a bitmap younger than five minutes or starts a thread that
 * requests a chart image, decodes it into an AppSession bitmap and repaints the chart area. Every
 * change repaints only the affected widget's rectangle through the host view's postInvalidate, and
 * clear destroys the widgets and drops their references.
 */
package sti.i2trade.android.viewEx;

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
import app.auth.PositionStore;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.GridRowListener;

import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.Base64Decoder;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.message.IeMessage;
import app.message.IsMessage;
import app.message.Message;
import app.message.StMessage;

import java.util.ArrayList;
import java.util.List;

// Market Overview
public class MarketIndicatorView implements ChartListener {

    /**
     * Index grid with three rows per index: the index's own row, then a "High" row and a "Low"
     * row. showSetIndex writes the base row and the two rows below it, so each index block starts
     * at a multiple of three (0, 3, ..., 24).
     */
    private TableView setIndexGrid = null;
    private TableView volumeGrid = null;
    private TableView sectorGrid = null;
    private TableView tfexGrid = null;
    /**
     * Label panel for breadth figures. A name starting with "@" holds a fixed caption, and the
     * plain name beside it holds the value that updateInfoByIS or showSetIndex writes.
     */
    private ChartView marketInfoPanel = null;
    /**
     * Holds the section drop-down, two "Loading..." indicators and eight chart buttons. Taps on
     * its controls are passed to selectListener.
     */
    private ControlPanel splashMenu = null;
    /**
     * Area reserved for the chart image. It is built at the end of initView from the volume grid's
     * left, top and bottom edges, with a right edge 5 px left of btnSET. Its width and height are
     * sent to the server as the chart size, and it is repainted after each chart load.
     */
    private Rect chartBounds = null;
    /**
     * Stays false until reset has finished, and becomes false again in clear. handleOrder and
     * handleQuote return at once while it is false.
     */
    private boolean active = false;

    /**
     * The three modes are compared against currentMode. sectorMode chooses the sector server call
     * in SectorLoader, any other value there chooses the industry call, and tfexMode makes draw
     * paint tfexGrid instead of sectorGrid.
     */
    private final int sectorMode = 0;
    private final int industryMode = 1;
    private final int tfexMode = 3;

    /**
     * Index key with a leading dot, such as ".SET50". selectChart sets it, and ChartRenderTask
     * reads it on its own thread to choose the price, the request and the AppSession bitmap slot.
     */
    private String currentChart;
    /**
     * Open price of each index as last stored by showSetIndex. ChartRenderTask sends it as the
     * "last" argument of requestChart. It stays 0 until that index's position has been shown.
     */
    private double setPrice;
    private double set50Price;
    private double set100Price;
    private double sSetPrice;
    private double maiPrice;
    private double hdPrice;
    private double clmvPrice;
    private double thsiPrice;
    private double wbPrice;
    /**
     * These texts are both the drop-down entries and the values that onMessage compares the chosen
     * entry against, so an entry and its comparison always use the same string. clear sets them to
     * null.
     */
    private String sectorTab = "Sector";
    private String industryTab = "Industry";
    private String tfexTab = "TFEX-MarketState";
    /**
     * Starts at -1, which matches no mode, so the first reloadSector(0) from reset passes the
     * "mode != currentMode" check and loads.
     */
    private int currentMode = -1;

    /**
     * Set to the x position of each ACTION_DOWN in handleTouch.
     */
    private float touchDownX;

    /**
     * Repaints a grid's own rectangle. It is attached as the scroll listener of setIndexGrid and
     * sectorGrid.
     */
    private final GridRowListener gridListener;

    private MainViewEx view;
    /**
     * Row-height unit. Vertical positions and heights throughout initView are multiples of it, for
     * example a top at unitSize * 2.2f.
     */
    private final float unitSize;
    /**
     * Used for text sizes: TableView and ChartView receive viewHeight - 1 or viewHeight - 2, and
     * the buttons use viewHeight - 4 or viewHeight - 5.
     */
    private final float viewHeight;
    /**
     * Horizontal unit per percent of the width. For example, viewWidth * 50.5f to viewWidth *
     * 99.5f spans the right half of the screen for volumeGrid.
     */
    private final float viewWidth;
    /**
     * Entries of the select drop-down, in the order sector, industry and then, only when extended
     * favorites are on, tfex. clear empties the list and sets it to null.
     */
    List<String> tabNames;

    ///////////////////////////////////////////////////////////////////////////
    //	Event handlers
    ///////////////////////////////////////////////////////////////////////////

    private final SelectionListener selectListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control button) {
            // Failures are logged and swallowed so that a bad tap cannot break the touch chain.
            try {
                if (button.visible) {
                    // Controls without a case, such as "splash" and "splashGraph", pass through
                    // the switch with no effect.
                    switch (button.name) {
                        // Clicked on drop-down menu...
                        case "select":
                            // The chosen tab comes back through onMessage with the control name
                            // "select".
                            view.showPopupDialog(button.name, tabNames, button.text);
                            break;
                        // Clicked on chart
                        case "btnSET":
                            // Each button name maps to an index key with a leading dot, which
                            // selectChart and ChartRenderTask both switch on. ".sSET" has no
                            // button here.
                            selectChart(".SET");
                            break;
                        case "btnSET50":
                            selectChart(".SET50");
                            break;
                        case "btnSET100":
                            selectChart(".SET100");
                            break;
                        case "btnMAI":
                            selectChart(".MAI");
                            break;
                        case "btnSETHD":
                            selectChart(".SETHD");
                            break;
                        case "btnSETCLMV":
                            selectChart(".SETCLMV");
                            break;
                        case "btnSETTHSI":
                            selectChart(".SETTHSI");
                            break;
                        case "btnSETWB":
                            selectChart(".SETWB");
                            break;
                    }
                }
            } catch (Exception e) {
                AppSession.logError("MarketIndicator.Recv", e);
            }
        }
    };

    /**
     * Repaints exactly the bounds of the given grid. Only scroll events reach this method, through
     * gridListener.
     */
    private void invalidateGrid(TableView g) {
        invalidateRect(g.getBounds());
    }

    /**
     * postInvalidate queues a redraw of the rectangle on the UI thread and may be called from
     * other threads. This is why ChartRenderTask and the background loaders can call this method
     * directly.
     */
    private void invalidateRect(Rect r) {
        this.view.postInvalidate(r.left, r.top, r.right, r.bottom);
    }

    ///////////////////////////////////////////////////////////////////////////
    //	Class Constructor
    ///////////////////////////////////////////////////////////////////////////

    public MarketIndicatorView(MainViewEx view,
                               float leftMargin,
                               float unitSize, float viewHeight, float viewWidth) {
        // The sizes must be stored before initView runs, because every widget rectangle is
        // computed from them.
        this.view = view;
        this.unitSize = unitSize;
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        // The lambda captures this instance, so the grid's scroll callback repaints that grid's
        // area on the host view.
        this.gridListener = (TableView g) -> {
            this.invalidateGrid(g);
        };
        // Tabs for the select drop-down
        this.tabNames = new ArrayList<String>();
        this.tabNames.add(sectorTab);
        this.tabNames.add(industryTab);
        // The tfex state entry appears only when AppSession.isExtendedFavorites is true. Without
        // it, onMessage cannot receive the tfex tab text and tfexGrid is never shown.
        if (AppSession.isExtendedFavorites) {
            this.tabNames.add(tfexTab);
        }
        //init Grid View
        this.initView();
    }

    /**
     * Builds every widget in a fixed order: the index grid, the volume grid, the info panel, the
     * sector grid, the tfex grid, the listeners, the buttons, and last the chart bounds. An
     * exception is logged, and every widget after the failing step stays null.
     */
    private void initView() {
        try {
            // The grid spans from 0.3 % to 50 % of the width and from 2.2 to 12.5 units down. Rows
            // 0 through 26 are labelled after reload, so reload must produce at least 27 rows,
            // which is nine indices times three rows.
            this.setIndexGrid = new TableView(
                    "intzaSET",
                    new Rect((int) (this.viewWidth * 0.3f), (int) (this.unitSize * 2.2f), (int) (this.viewWidth * 50), (int) (this.unitSize * 12.5)),
                    1.03f * this.unitSize, this.viewHeight - 1, 27, 9, true, true);
            this.setIndexGrid.addColumnAligned("set", "", 20, 0, Paint.Align.LEFT, Paint.Align.LEFT);
            this.setIndexGrid.addColumnAligned("prior", "Prev", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.setIndexGrid.addColumnAligned("index", "Index", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.setIndexGrid.addColumnAligned("chg", "Change", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.setIndexGrid.addColumnAligned("pchg", "%Change", 20, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.setIndexGrid.footerLineColor = Color.LTGRAY;
            // reload has to run before the getRow calls below, because the labels are written into
            // the rows that reload creates.
            this.setIndexGrid.reload();
            // Each block sets the index name in cyan in the "set" column of its base row, and
            // writes "High" and "Low" into the "prior" column of the next two rows as captions.
            // The base rows (SET 0, SET50 3, SET100 6, sSET 9, SETCLMV 12, SETHD 15, SETTHSI 18,
            // SETWB 21, MAI 24) must match the row numbers in showSetIndex.
            this.setIndexGrid.getRow(0).getState("set").label = "SET";
            this.setIndexGrid.getRow(0).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(1).getState("prior").label = "High";
            this.setIndexGrid.getRow(2).getState("prior").label = "Low";
            this.setIndexGrid.getRow(3).getState("set").label = "SET50";
            this.setIndexGrid.getRow(3).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(4).getState("prior").label = "High";
            this.setIndexGrid.getRow(5).getState("prior").label = "Low";
            this.setIndexGrid.getRow(6).getState("set").label = "SET100";
            this.setIndexGrid.getRow(6).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(7).getState("prior").label = "High";
            this.setIndexGrid.getRow(8).getState("prior").label = "Low";
            this.setIndexGrid.getRow(9).getState("set").label = "sSET";
            this.setIndexGrid.getRow(9).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(10).getState("prior").label = "High";
            this.setIndexGrid.getRow(11).getState("prior").label = "Low";

            this.setIndexGrid.getRow(12).getState("set").label = "SETCLMV";
            this.setIndexGrid.getRow(12).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(13).getState("prior").label = "High";
            this.setIndexGrid.getRow(14).getState("prior").label = "Low";

            this.setIndexGrid.getRow(15).getState("set").label = "SETHD";
            this.setIndexGrid.getRow(15).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(16).getState("prior").label = "High";
            this.setIndexGrid.getRow(17).getState("prior").label = "Low";

            this.setIndexGrid.getRow(18).getState("set").label = "SETTHSI";
            this.setIndexGrid.getRow(18).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(19).getState("prior").label = "High";
            this.setIndexGrid.getRow(20).getState("prior").label = "Low";

            this.setIndexGrid.getRow(21).getState("set").label = "SETWB";
            this.setIndexGrid.getRow(21).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(22).getState("prior").label = "High";
            this.setIndexGrid.getRow(23).getState("prior").label = "Low";

            this.setIndexGrid.getRow(24).getState("set").label = "MAI";
            this.setIndexGrid.getRow(24).getState("set").color = Color.CYAN;
            this.setIndexGrid.getRow(25).getState("prior").label = "High";
            this.setIndexGrid.getRow(26).getState("prior").label = "Low";


            // The volume grid sits on the right half, 2.2 to 8.4 units down. Its five rows are
            // Main, OddLot, BigLot, Foreign and Total, in that order, and updateMarketTotals
            // writes them by row number.
            this.volumeGrid = new TableView("intzaVol",
                    new Rect((int) (this.viewWidth * 50.5f), (int) (this.unitSize * 2.2f), (int) (this.viewWidth * 99.5), (int) (this.unitSize * 8.4)),
                    this.unitSize, this.viewHeight - 1, 5, 5, true, false);
            this.volumeGrid.addColumn("name", "", 20, 0, Paint.Align.LEFT);
            this.volumeGrid.addColumn("volume", "Volume", 28, 0, Paint.Align.RIGHT);
            this.volumeGrid.addColumn("value", "Value", 32, 0, Paint.Align.RIGHT);
            this.volumeGrid.addColumn("value_pct", "%Value", 20, 0, Paint.Align.RIGHT);
            this.volumeGrid.footerLineColor = Color.LTGRAY;
            this.volumeGrid.reload();
            this.volumeGrid.getRow(0).getState("name").label = "Main";
            this.volumeGrid.getRow(1).getState("name").label = "OddLot";
            this.volumeGrid.getRow(2).getState("name").label = "BigLot";
            this.volumeGrid.getRow(3).getState("name").label = "Foreign";
            this.volumeGrid.getRow(4).getState("name").label = "Total";
            // Only the numeric columns are yellow; the "name" column keeps the grid's default
            // color.
            this.volumeGrid.setColumnCellColor("volume", AppSession.ColorPalette.yellowColor);
            this.volumeGrid.setColumnCellColor("value", AppSession.ColorPalette.yellowColor);
            this.volumeGrid.setColumnCellColor("value_pct", AppSession.ColorPalette.yellowColor);

            // The panel fills the band directly under the volume grid: 50.5 to 99.5 % across and
            // 8.5 to 12.5 units down. The label positions below use the same percent and unit
            // coordinates.
            this.marketInfoPanel = new ChartView("intzaInfo", this.unitSize, this.viewWidth, this.viewHeight - 2, 50.5f, 8.5f, 99.5f, 12.5f);
            // The labels form caption and value pairs in three column groups, with captions at
            // 50.5, 70 and 83 and values at 57, 75 and 90. There is one line per unit from 8.5 to
            // 11.5. The value colors are green for up, red for down and yellow for the rest.
            this.marketInfoPanel.addLabel("@upvol", "Up Vol", 50.5f, 8.5f, 1.0f, 7.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("upvol", "", 57.0f, 8.5f, 1.0f, 11.0f, AppSession.ColorPalette.greenColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@downvol", "Down Vol", 50.5f, 9.5f, 1.0f, 7.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("downvol", "", 57.0f, 9.5f, 1.0f, 11.0f, AppSession.ColorPalette.redColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@unchgvol", "UnChg Vol", 50.5f, 10.5f, 1.0f, 7.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("unchgvol", "", 57.0f, 10.5f, 1.0f, 11.0f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@up", "UP", 70.0f, 8.5f, 1.0f, 5.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("up", "", 75.0f, 8.5f, 1.0f, 6.0f, AppSession.ColorPalette.greenColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@down", "Down", 70.0f, 9.5f, 1.0f, 5.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("down", "", 75.0f, 9.5f, 1.0f, 6.0f, AppSession.ColorPalette.redColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@unchg", "UnChg", 70.0f, 10.5f, 1.0f, 5.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("unchg", "", 75.0f, 10.5f, 1.0f, 6.0f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.RIGHT);
            // set50val, set100val and maival are filled by showSetIndex from pos.minPrice of those
            // indices. updateInfoByIS does not touch them.
            this.marketInfoPanel.addLabel("@set50val", "SET50", 83.0f, 8.5f, 1.0f, 6.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("set50val", "", 90.0f, 8.5f, 1.0f, 9.5f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@set100val", "SET100", 83.0f, 9.5f, 1.0f, 6.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("set100val", "", 90.0f, 9.5f, 1.0f, 9.5f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@maival", "MAI", 83.0f, 10.5f, 1.0f, 6.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("maival", "", 90.0f, 10.5f, 1.0f, 9.5f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@tick", "Tick", 50.5f, 11.5f, 1.0f, 7.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("tick", "", 57.0f, 11.5f, 1.0f, 11.0f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.addLabel("@trin", "Trin", 70.0f, 11.5f, 1.0f, 5.0f, Color.WHITE, 0.0f, false, Paint.Align.LEFT);
            this.marketInfoPanel.addLabel("trin", "", 75.0f, 11.5f, 1.0f, 6.0f, AppSession.ColorPalette.yellowColor, 0.0f, false, Paint.Align.RIGHT);
            this.marketInfoPanel.lineColor = Color.LTGRAY;

            // The bottom grid spans the full width from 13.7 units down. Its key column "symbol"
            // is what indexOfRow searches when updateSymbolRow receives -1 as the row.
            this.sectorGrid = new TableView("intzaSector", 0.5f, 13.7f, 99.0f, this.unitSize, this.viewWidth, this.viewHeight - 2, 33, 9, true, true);
            this.sectorGrid.addColumnAligned("symbol", "Symbol", 15.0f, 0, Paint.Align.LEFT, Paint.Align.LEFT);
            this.sectorGrid.addColumnAligned("prior", "Prev", 10.0f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.sectorGrid.addColumnAligned("last", "Last", 10.0f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.sectorGrid.addColumnAligned("chg", "Chg", 10.0f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.sectorGrid.addColumnAligned("pchg", "%Chg", 11.0f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.sectorGrid.addColumnAligned("volume", "Volume", 16.0f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.sectorGrid.addColumnAligned("value", "Value", 18.0f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.sectorGrid.addColumnAligned("pmkt", "%Mkt", 10.0f, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
            this.sectorGrid.keyColumn = "symbol";
            // updateSectorGrid resets the row count from each loaded data set, so the number of
            // rows here is only the starting layout.
            this.sectorGrid.reload();

            // The tfex grid occupies the same area as sectorGrid, and draw paints only one of
            // them. Rows 0 to 5 stand for market codes 1 to 6 in updateTfexState, so the labels
            // set here must keep that order.
            this.tfexGrid = new TableView("intzaTFEXstate", 0.3f, 13.6f, 100.0f, this.unitSize, this.viewWidth, this.viewHeight - 2, 33, 9, true, false);
            this.tfexGrid.addColumn("market", "Market", 15.0f, 0, Paint.Align.LEFT);
            this.tfexGrid.addColumn("description", "Description", 50.0f, 0, Paint.Align.LEFT);
            this.tfexGrid.addColumn("state", "Market State", 35.0f, 0, Paint.Align.LEFT);
            this.tfexGrid.reload();
            this.tfexGrid.getRow(0).getState("market").label = "TXI";
            this.tfexGrid.getRow(1).getState("market").label = "TXS";
            this.tfexGrid.getRow(2).getState("market").label = "TXR";
            this.tfexGrid.getRow(3).getState("market").label = "TXM";
            this.tfexGrid.getRow(4).getState("market").label = "TXE";
            this.tfexGrid.getRow(5).getState("market").label = "TXC";
            this.tfexGrid.getRow(0).getState("description").label = "Thailand Equity Index";
            this.tfexGrid.getRow(1).getState("description").label = "Thailand Single Stock";
            this.tfexGrid.getRow(2).getState("description").label = "Thailand Interest Rate";
            this.tfexGrid.getRow(3).getState("description").label = "Thailand Metal";
            this.tfexGrid.getRow(4).getState("description").label = "Thailand Energy";
            this.tfexGrid.getRow(5).getState("description").label = "Thailand Currency";
            this.tfexGrid.setColumnCellColor("market", Color.YELLOW);
            this.tfexGrid.setColumnCellColor("description", Color.YELLOW);
            this.tfexGrid.setColumnCellColor("state", Color.YELLOW);
            //set Refresh Listener 
            this.volumeGrid.setRefreshListener(this.gridChangeListener);
            this.setIndexGrid.setRefreshListener(this.gridChangeListener);
            this.sectorGrid.setRefreshListener(this.gridChangeListener);
            this.tfexGrid.setRefreshListener(this.gridChangeListener);
            this.marketInfoPanel.setListener(this.gridChangeListener);
            this.volumeGrid.setRefreshListener(this.gridChangeListener);
            //set Scroll Listener 
            this.setIndexGrid.setScrollListener(this.gridListener);
            this.sectorGrid.setScrollListener(this.gridListener);
            //Set Splash Menu
            this.splashMenu = new ControlPanel(this.viewWidth, this.viewHeight - 2);
            // The drop-down starts with the sector tab text, matching the sector mode that reset
            // loads first.
            this.splashMenu.addSimpleButton(3, "select", this.sectorTab, 1.0f, this.unitSize * 12.7f, 15.0f, this.unitSize);
            this.splashMenu.setListener(this.selectListener);
            // "splash" sits over the sector area and is toggled by setSplashVisible. "splashGraph"
            // sits inside the volume grid area and is toggled by setSplashGraph while a chart
            // downloads. Both start hidden.
            this.splashMenu.addSimpleButton(5, "splash", "Loading...", 44.0f, this.unitSize * 19.0f, 12.0f, this.unitSize * 1.1f);
            this.splashMenu.addSimpleButton(7, "splashGraph", "Loading...", 68.0f, this.unitSize * 3.0f, 10.0f, this.unitSize);
            this.splashMenu.getControl("splashGraph").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("splashGraph").fillColor = Color.rgb(20, 20, 20);
            this.splashMenu.getControl("splashGraph").textColor = Color.LTGRAY;
            this.splashMenu.getControl("splashGraph").visible = false;
            this.splashMenu.getControl("splashGraph").textSize = this.viewHeight - 5;
            this.splashMenu.getControl("splash").visible = false;
            // The eight chart buttons form a column at 94.1 % across. Their tops step 1.2 units
            // apart: 2.0, 3.2, 4.4, 5.6, 6.8, 8.0, 9.2 and 10.4.
            this.splashMenu.addSimpleButton(7, "btnSET", "SET", 94.1f, this.unitSize * 2.0f, 5.0f, this.unitSize);
            this.splashMenu.addSimpleButton(7, "btnSET50", "SET50", 94.1f, this.unitSize * 3.2f, 5.0f, this.unitSize);
            this.splashMenu.addSimpleButton(7, "btnSET100", "SET100", 94.1f, this.unitSize * 4.4f, 5.0f, this.unitSize);
            this.splashMenu.addSimpleButton(7, "btnMAI", "MAI", 94.1f, this.unitSize * 5.6f, 5.0f, this.unitSize);
            this.splashMenu.addSimpleButton(7, "btnSETHD", "SETHD", 94.1f, this.unitSize * 6.8f, 5.0f, this.unitSize);
            this.splashMenu.addSimpleButton(7, "btnSETCLMV", "SETCLMV", 94.1f, this.unitSize * 8.0f, 5.0f, this.unitSize);
            this.splashMenu.addSimpleButton(7, "btnSETTHSI", "SETTHSI", 94.1f, this.unitSize * 9.2f, 5.0f, this.unitSize);
            this.splashMenu.addSimpleButton(7, "btnSETWB", "SETWB", 94.1f, this.unitSize * 10.4f, 5.0f, this.unitSize);

            // Each chart button starts hidden with a grey border. selectChart makes all of them
            // visible and turns only the chosen one's border cyan.
            this.splashMenu.getControl("btnSET").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSET").fillColor = Color.BLACK;
            this.splashMenu.getControl("btnSET").textColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSET").textSize = this.viewHeight - 4;
            this.splashMenu.getControl("btnSET").visible = false;

            this.splashMenu.getControl("btnSET50").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSET50").fillColor = Color.BLACK;
            this.splashMenu.getControl("btnSET50").textColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSET50").textSize = this.viewHeight - 4;
            this.splashMenu.getControl("btnSET50").visible = false;

            this.splashMenu.getControl("btnSET100").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSET100").fillColor = Color.BLACK;
            this.splashMenu.getControl("btnSET100").textColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSET100").textSize = this.viewHeight - 4;
            this.splashMenu.getControl("btnSET100").visible = false;

            this.splashMenu.getControl("btnMAI").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnMAI").fillColor = Color.BLACK;
            this.splashMenu.getControl("btnMAI").textColor = Color.LTGRAY;
            this.splashMenu.getControl("btnMAI").textSize = this.viewHeight - 4;
            this.splashMenu.getControl("btnMAI").visible = false;

            this.splashMenu.getControl("btnSETHD").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETHD").fillColor = Color.BLACK;
            this.splashMenu.getControl("btnSETHD").textColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETHD").textSize = this.viewHeight - 4;
            this.splashMenu.getControl("btnSETHD").visible = false;

            this.splashMenu.getControl("btnSETCLMV").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETCLMV").fillColor = Color.BLACK;
            this.splashMenu.getControl("btnSETCLMV").textColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETCLMV").textSize = this.viewHeight - 4;
            this.splashMenu.getControl("btnSETCLMV").visible = false;

            this.splashMenu.getControl("btnSETTHSI").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETTHSI").fillColor = Color.BLACK;
            this.splashMenu.getControl("btnSETTHSI").textColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETTHSI").textSize = this.viewHeight - 4;
            this.splashMenu.getControl("btnSETTHSI").visible = false;

            this.splashMenu.getControl("btnSETWB").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETWB").fillColor = Color.BLACK;
            this.splashMenu.getControl("btnSETWB").textColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETWB").textSize = this.viewHeight - 4;
            this.splashMenu.getControl("btnSETWB").visible = false;

            // The right edge stops 5 px short of the button column. For example, if btnSET's left
            // edge is 940 px, chartBounds ends at 935 px, so the chart never covers the buttons.
            this.chartBounds = new Rect(this.volumeGrid.getBounds().left,
                    this.volumeGrid.getBounds().top,
                    this.splashMenu.getControl("btnSET").bounds.left - 5,
                    this.volumeGrid.getBounds().bottom);

        } catch (Exception e) {
            AppSession.logError("initView", e);
        }
    }

    /**
     * Highlights the chosen button, records the chart key, and either starts a download or only
     * repaints, depending on how old the last load of that chart is.
     */
    private void selectChart(String chartName) {
        try {

            // Every chart button is shown here, whichever chart is chosen.
            this.splashMenu.getControl("btnSET").visible = true;
            this.splashMenu.getControl("btnSET50").visible = true;
            this.splashMenu.getControl("btnSET100").visible = true;
            this.splashMenu.getControl("btnMAI").visible = true;
            this.splashMenu.getControl("btnSETHD").visible = true;
            this.splashMenu.getControl("btnSETCLMV").visible = true;
            this.splashMenu.getControl("btnSETTHSI").visible = true;
            this.splashMenu.getControl("btnSETWB").visible = true;

            // All borders are reset to grey before one is set to cyan, so only one button appears
            // selected at a time.
            this.splashMenu.getControl("btnSET").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSET50").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSET100").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnMAI").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETHD").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETCLMV").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETTHSI").strokeColor = Color.LTGRAY;
            this.splashMenu.getControl("btnSETWB").strokeColor = Color.LTGRAY;

            // The chart key has to be stored before the thread starts, because ChartRenderTask
            // reads currentChart instead of taking an argument.
            this.currentChart = chartName;

            switch (chartName) {
                case ".SET":
                    this.splashMenu.getControl("btnSET").strokeColor = Color.CYAN;
                    break;
                case ".SET50":
                    this.splashMenu.getControl("btnSET50").strokeColor = Color.CYAN;
                    break;
                case ".SET100":
                    this.splashMenu.getControl("btnSET100").strokeColor = Color.CYAN;
                    break;
                case ".MAI":
                    this.splashMenu.getControl("btnMAI").strokeColor = Color.CYAN;
                    break;
                case ".SETHD":
                    this.splashMenu.getControl("btnSETHD").strokeColor = Color.CYAN;
                    break;
                case ".SETCLMV":
                    this.splashMenu.getControl("btnSETCLMV").strokeColor = Color.CYAN;
                    break;
                case ".SETTHSI":
                    this.splashMenu.getControl("btnSETTHSI").strokeColor = Color.CYAN;
                    break;
                case ".SETWB":
                    this.splashMenu.getControl("btnSETWB").strokeColor = Color.CYAN;
                    break;
            }
            // Repaints the whole button column at once, from btnSET's top-left corner to
            // btnSETWB's bottom-right corner.
            this.invalidateRect(new Rect(this.splashMenu.getBounds("btnSET").left,
                    this.splashMenu.getBounds("btnSET").top,
                    this.splashMenu.getBounds("btnSETWB").right,
                    this.splashMenu.getBounds("btnSETWB").bottom));

            // Each chart has its own timestamp field in AppSession, and ChartRenderTask writes the
            // same field after a successful load. Both switches must pair the same key with the
            // same field, or the five-minute check reads another chart's time.
            long lastLoad = 0;
            switch (this.currentChart) {
                case ".SET":
                    lastLoad = AppSession.lastQuoteTime;
                    break;
                case ".SET50":
                    lastLoad = AppSession.lastOrderTime;
                    break;
                case ".SET100":
                    lastLoad = AppSession.lastNewsTime;
                    break;
                case ".MAI":
                    lastLoad = AppSession.lastLoginTime;
                    break;
                case ".SETHD":
                    lastLoad = AppSession.lastAccountTime;
                    break;
                case ".SETCLMV":
                    lastLoad = AppSession.lastLogoutTime;
                    break;
                case ".SETTHSI":
                    lastLoad = AppSession.lastRefreshTime;
                    break;
                case ".SETWB":
                    lastLoad = AppSession.lastPingTime;
                    break;
            }

            // Charts are cached for five minutes
            if (System.currentTimeMillis() > (300 * 1000) + lastLoad || lastLoad == 0) {
                // A plain thread is used here instead of BackgroundTask. The task posts its
                // repaints itself through postInvalidate.
                Thread t = new Thread(new ChartRenderTask());
                t.start();
            } else {
                // When the chart is younger than five minutes, no request is made and only the
                // chart area is repainted.
                this.invalidateRect(this.chartBounds);
            }
        } catch (Exception e) {
            AppSession.logError("reloadChart", e);
        }
    }

    /**
     * Downloads the chart chosen in currentChart on a worker thread, stores the decoded bitmap and
     * its load time in AppSession, and repaints the chart area.
     */
    private final class ChartRenderTask implements Runnable {
        @Override
        public void run() {
            try {
                // While a download is marked as under way, a second run does nothing.
                // setSplashGraph(true) sets the flag and setSplashGraph(false) clears it at the
                // end of a successful run.
                if (!chartLoading) {

                    setSplashGraph(true);

                    byte[] decodeByte = null;

                    // The price sent with the request is the open price stored by showSetIndex. It
                    // is 0 if that index has not been shown yet.
                    double last = 0;
                    switch (currentChart) {
                        case ".SET":
                            last = setPrice;
                            break;
                        case ".SET50":
                            last = set50Price;
                            break;
                        case ".SET100":
                            last = set100Price;
                            break;
                        case ".sSET":
                            last = sSetPrice;
                            break;
                        case ".MAI":
                            last = maiPrice;
                            break;
                        case ".SETHD":
                            last = hdPrice;
                            break;
                        case ".SETCLMV":
                            last = clmvPrice;
                            break;
                        case ".SETTHSI":
                            last = thsiPrice;
                            break;
                        case ".SETWB":
                            last = wbPrice;
                            break;
                        default:
                            break;
                    }

                    // The chart is requested at the pixel size of chartBounds, and the reply is
                    // Base64 text that is decoded to image bytes.
                    String result = AppSession.serverApi.requestChart(currentChart, last, chartBounds.width(), chartBounds.height());
                    decodeByte = Base64Decoder.decode(result);

                    // Each key writes its own AppSession bitmap field and timestamp. The timestamp
                    // is what selectChart compares against the five-minute window.
                    switch (currentChart) {
                        case ".SET":
                            AppSession.logoBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastQuoteTime = System.currentTimeMillis();
                            break;
                        case ".SET50":
                            AppSession.iconBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastOrderTime = System.currentTimeMillis();
                            break;
                        case ".SET100":
                            AppSession.bannerBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastNewsTime = System.currentTimeMillis();
                            break;
                        case ".sSET":
                            AppSession.thumbBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastPortfolioTime = System.currentTimeMillis();
                            break;
                        case ".MAI":
                            AppSession.backgroundBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastLoginTime = System.currentTimeMillis();
                            break;
                        case ".SETHD":
                            AppSession.avatarBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastAccountTime = System.currentTimeMillis();
                            break;
                        case ".SETCLMV":
                            AppSession.overlayBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastLogoutTime = System.currentTimeMillis();
                            break;
                        case ".SETTHSI":
                            AppSession.watermarkBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastRefreshTime = System.currentTimeMillis();
                            break;
                        case ".SETWB":
                            AppSession.splashBitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
                            AppSession.lastPingTime = System.currentTimeMillis();
                            break;
                        default:
                            break;
                    }
                    // The chart area is repainted before the indicator is hidden, and
                    // setSplashGraph then repaints the volume grid area that holds the indicator.
                    invalidateRect(chartBounds);
                    setSplashGraph(false);

                }
            } catch (Exception e) {
                AppSession.logError("CreateChartThread", e);
            }
        }

    }

    /**
     * Sets the chartLoading guard and the indicator together. The repaint uses the volume grid
     * bounds because the indicator button, at 68 % across and 3 units down, lies inside that area.
     */
    private void setSplashGraph(boolean visible) throws Exception {
        this.chartLoading = visible;
        this.splashMenu.getControl("splashGraph").visible = visible;
        invalidateRect(this.volumeGrid.getBounds());
    }

    /**
     * splashShown blocks reloadSector and reloadIndustry while a bottom-area load is shown. The
     * repaint covers the sector grid, where the "splash" button sits.
     */
    private void setSplashVisible(boolean visible) {
        splashShown = visible;
        this.splashMenu.getControl("splash").visible = visible;
        invalidateRect(this.sectorGrid.getBounds());
    }

    /**
     * showAlertAsync is used so that the background loaders can report failures from their worker
     * context.
     */
    private void showWarning(String msg) {
        try {
            view.showAlertAsync("Warning", msg);
        } catch (Exception e) {
            AppSession.logError("ShowWarningBox", e);
        }
    }

    /**
     * True from the start of a sector or tfex load until its onResult hides the indicator.
     */
    private boolean splashShown = false;

    /**
     * Loads tfex market states into tfexData. doInBackground reuses the same DataSet and returns
     * true only when a non-empty reply was parsed.
     */
    private final class TfexStateLoader implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... paramsx) {
            try {
                //show Loading...
                setSplashVisible(true);

                String result = AppSession.secondFactorState.getTfexMarketInfoData();
                //clear Old Data
                if (tfexData == null) {
                    tfexData = new DataSet();
                } else {
                    tfexData.clearRecords();
                }
                // A null or empty reply leaves tfexData empty and returns false.
                if (result != null && !result.equals("")) {
                    DataSetParser.parseDataSet(result, tfexData);
                    return true;
                }
            } catch (Exception e) {
                AppSession.logError("doWork", e);
                showWarning(e.getMessage());
            }
            return false;
        }

        /**
         * onResult does not look at the result flag. It always fills the grid from whatever
         * tfexData holds, then clears it and hides the indicator.
         */
        @Override
        public void onResult(Boolean result) {
            try {
                updateTfexGrid();
                // TFEX records are dropped after being copied into the grid. Later state changes
                // arrive through ST messages in handleOrder.
                if (tfexData != null) {
                    tfexData.clearRecords();
                }
                invalidateRect(tfexGrid.getBounds());
                //hide Loading...
                setSplashVisible(false);
            } catch (Exception e) {
                AppSession.logError("doWorkCompleted", e);
            }
        }

    }

    /**
     * Loads the market totals and breadth once per reset. Later updates come from IS messages.
     */
    private final class MarketInfoLoader implements BackgroundWork<Boolean> {

        /**
         * Fetches market totals and breadth. The same DataSet is reused, and the method returns
         * true only when a non-empty reply was parsed.
         */
        @Override
        public Boolean doInBackground(Object... paramsx) {
            try {
                String result = AppSession.serverApi.getMarketInfoData();

                if (marketInfoData == null) {
                    marketInfoData = new DataSet();
                } else {
                    marketInfoData.clearRecords();
                }
                if (result != null && !result.equals("")) {
                    DataSetParser.parseDataSet(result, marketInfoData);
                    return true;
                }
            } catch (Exception e) {
                AppSession.logError("LoadMarketInfoListener.doWork", e);
                showWarning(e.getMessage());

            }
            return false;
        }

        /**
         * Both paths return true or false, so toString and parseBoolean give the same flag back.
         * The grids are filled only on true, but both areas are repainted either way.
         */
        @Override
        public void onResult(Boolean result) {
            try {
                if (Boolean.parseBoolean(result.toString())) {
                    updateMarketInfo();
                    //clear Cache
                    marketInfoData.clearRecords();
                }
                invalidateRect(volumeGrid.getBounds());
                invalidateRect(marketInfoPanel.bounds);
            } catch (Exception e) {
                AppSession.logError("LoadMarketInfoListener.doWorkCompleted", e);
            }
        }

    }

    /**
     * Refresh listener shared by all four grids and the info panel. Each callback repaints only
     * the bounds of the widget that raised it.
     */
    private final app.chart.ChartListener gridChangeListener = new app.chart.ChartListener() {

        @Override
        public void onViewUpdated(ChartView chart) {
            invalidateRect(chart.bounds);
        }

        @Override
        public void onItemClicked(TableView grid) {
            invalidateRect(grid.getBounds());
        }
    };

    /**
     * Refreshes every index block in the grid, including .sSET, which has no chart button. The
     * grid is repainted once after all nine symbols are written.
     */
    private void reloadSetIndex() {
        try {
            this.showSetIndex(".SET");
            this.showSetIndex(".SET50");
            this.showSetIndex(".SET100");
            this.showSetIndex(".sSET");
            this.showSetIndex(".MAI");
            this.showSetIndex(".SETHD");
            this.showSetIndex(".SETCLMV");
            this.showSetIndex(".SETTHSI");
            this.showSetIndex(".SETWB");
            this.invalidateRect(this.setIndexGrid.getBounds());
        } catch (Exception e) {
            AppSession.logError("MarketInfoReloadDataSETindex", e);
        }
    }

    /**
     * Fills one index block from the stored position. openPrice is shown as Prev, closePrice as
     * Index, maxPrice in the High row and lastPrice in the Low row. For SET50, SET100 and MAI,
     * minPrice also goes to the info panel. A symbol outside the switch keeps row at -1.
     */
    private void showSetIndex(String symbol) {
        try {
            int row = -1;
            PositionStore.Position pos = AppSession.settingsStore.getPosition(symbol);
            // Only a position with an id above -1 is shown. A missing position leaves the block as
            // it was.
            if (pos != null && pos.id > -1) {
                // Show current price
                int clr = TradeHelper.compareTrend(pos.closePrice, pos.openPrice);
                switch (symbol) {
                    case ".SET":
                        row = 0;
                        setPrice = pos.openPrice;
                        break;
                    case ".SET50":
                        row = 3;
                        marketInfoPanel.getItem("set50val").setText(ValueFormatter.formatAmount(pos.minPrice, true));
                        set50Price = pos.openPrice;
                        break;
                    case ".SET100":
                        row = 6;
                        marketInfoPanel.getItem("set100val").setText(ValueFormatter.formatAmount(pos.minPrice, true));
                        set100Price = pos.openPrice;
                        break;
                    case ".sSET":
                        row = 9;
                        sSetPrice = pos.openPrice;
                        break;
                    case ".SETCLMV":
                        row = 12;
                        clmvPrice = pos.openPrice;
                        break;
                    case ".SETHD":
                        row = 15;
                        hdPrice = pos.openPrice;
                        break;
                    case ".SETTHSI":
                        row = 18;
                        thsiPrice = pos.openPrice;
                        break;
                    case ".SETWB":
                        row = 21;
                        wbPrice = pos.openPrice;
                        break;
                    case ".MAI":
                        row = 24;
                        marketInfoPanel.getItem("maival").setText(ValueFormatter.formatAmount(pos.minPrice, true));
                        maiPrice = pos.openPrice;
                        break;
                }
                // The Change and %Change cells come from pos.getProfit and pos.getProfitPercent,
                // not from local arithmetic as in the High and Low rows.
                setIndexGrid.getRow(row).getState("prior").setLabel(ValueFormatter.formatNumber(pos.openPrice));
                setIndexGrid.getRow(row).getState("index").setLabel(ValueFormatter.formatNumber(pos.closePrice));
                setIndexGrid.getRow(row).getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(pos.getProfit(), true, ""));
                setIndexGrid.getRow(row).getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(pos.getProfitPercent(), true, ""));

                setIndexGrid.getRow(row).getState("prior").color = AppSession.ColorPalette.yellowColor;
                setIndexGrid.getRow(row).getState("index").color = clr;

                setIndexGrid.getRow(row).getState("chg").color = clr;
                setIndexGrid.getRow(row).getState("pchg").color = clr;

                // Show high price
                clr = TradeHelper.compareTrend(pos.maxPrice, pos.openPrice);
                double chg = 0;
                double pchg = 0;
                // If either price is 0 or less, the High row keeps its previous text and colors.
                if (pos.maxPrice > 0 && pos.openPrice > 0) {
                    if (pos.openPrice > 0 && pos.maxPrice > 0) {
                        chg = pos.maxPrice - pos.openPrice;
                        pchg = chg / pos.openPrice * 100;
                    }
                    setIndexGrid.getRow(row + 1).getState("index").setLabel(ValueFormatter.formatNumber(pos.maxPrice));
                    setIndexGrid.getRow(row + 1).getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(chg, true, ""));
                    setIndexGrid.getRow(row + 1).getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(pchg, true, ""));

                    setIndexGrid.getRow(row + 1).getState("index").color = clr;
                    setIndexGrid.getRow(row + 1).getState("chg").color = clr;
                    setIndexGrid.getRow(row + 1).getState("pchg").color = clr;
                }

                // Show low price
                clr = TradeHelper.compareTrend(pos.lastPrice, pos.openPrice);

                chg = 0;
                pchg = 0;
                if (pos.lastPrice > 0 && pos.openPrice > 0) {
                    if (pos.openPrice > 0 && pos.lastPrice > 0) {
                        chg = pos.lastPrice - pos.openPrice;
                        pchg = chg / pos.openPrice * 100;
                    }
                    setIndexGrid.getRow(row + 2).getState("index").setLabel(ValueFormatter.formatNumber(pos.lastPrice));
                    setIndexGrid.getRow(row + 2).getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(chg, true, ""));
                    setIndexGrid.getRow(row + 2).getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(pchg, true, ""));
                    setIndexGrid.getRow(row + 2).getState("index").color = clr;
                    setIndexGrid.getRow(row + 2).getState("chg").color = clr;
                    setIndexGrid.getRow(row + 2).getState("pchg").color = clr;
                }
            }
        } catch (Exception e) {
            AppSession.logError("MarketInfoShowSetIndex", e);
        }
    }

    /**
     * Writes the eight breadth values into the panel. trin uses formatNumber and every other value
     * uses formatAmount. Callers pass volumes that are already scaled.
     */
    private void updateInfoByIS(int tick, double trin, int up, int dw, int unchg,
                                long upvol, long dwvol, long uc_vol) {
        try {
            this.marketInfoPanel.getItem("tick").setText(ValueFormatter.formatAmount(tick, true));
            this.marketInfoPanel.getItem("trin").setText(ValueFormatter.formatNumber(trin));
            this.marketInfoPanel.getItem("up").setText(ValueFormatter.formatAmount(up, true));
            this.marketInfoPanel.getItem("down").setText(ValueFormatter.formatAmount(dw, true));
            this.marketInfoPanel.getItem("unchg").setText(ValueFormatter.formatAmount(unchg, true));
            this.marketInfoPanel.getItem("upvol").setText(ValueFormatter.formatAmount(upvol, true));
            this.marketInfoPanel.getItem("downvol").setText(ValueFormatter.formatAmount(dwvol, true));
            this.marketInfoPanel.getItem("unchgvol").setText(ValueFormatter.formatAmount(uc_vol, true));
        } catch (Exception e) {
            AppSession.logError("MarketInfoUpdateByIS", e);
        }
    }

    /**
     * Fills the volume grid. Arguments must come in the order main, odd, big, foreign. Example:
     * values 800, 5, 150 and 45 give a total of 1000, so main is 80 %, foreign 4.5 % and big 15 %,
     * and odd is the remainder, 100 - 99.5 = 0.5 %. When the total value is 0 or less, every
     * percentage stays 0.
     */
    private void updateMarketTotals(long mainvol, double mainval,
                                    long oddvol, double oddval,
                                    long bigvol, double bigval,
                                    long frnvol, double frnval) {
        long totvol = mainvol + oddvol + bigvol + frnvol;
        double totval = mainval + oddval + bigval + frnval;
        double mainpct = 0;
        double oddpct = 0;
        double bigpct = 0;
        double frnpct = 0;
        if (totval > 0) {
            mainpct = (mainval / totval) * 100;
            frnpct = (frnval / totval) * 100;
            bigpct = (bigval / totval) * 100;
            oddpct = 100 - (mainpct + frnpct + bigpct);
        }
        try {
            this.volumeGrid.getRow(0).getState("volume").setLabel(ValueFormatter.formatAmount(mainvol, true));
            this.volumeGrid.getRow(0).getState("value").setLabel(ValueFormatter.formatAmount(mainval, true));
            this.volumeGrid.getRow(0).getState("value_pct").setLabel(ValueFormatter.formatNumber(mainpct));
            this.volumeGrid.getRow(1).getState("volume").setLabel(ValueFormatter.formatAmount(oddvol, true));
            this.volumeGrid.getRow(1).getState("value").setLabel(ValueFormatter.formatAmount(oddval, true));
            this.volumeGrid.getRow(1).getState("value_pct").setLabel(ValueFormatter.formatNumber(oddpct));
            this.volumeGrid.getRow(2).getState("volume").setLabel(ValueFormatter.formatAmount(bigvol, true));
            this.volumeGrid.getRow(2).getState("value").setLabel(ValueFormatter.formatAmount(bigval, true));
            this.volumeGrid.getRow(2).getState("value_pct").setLabel(ValueFormatter.formatNumber(bigpct));
            this.volumeGrid.getRow(3).getState("volume").setLabel(ValueFormatter.formatAmount(frnvol, true));
            this.volumeGrid.getRow(3).getState("value").setLabel(ValueFormatter.formatAmount(frnval, true));
            this.volumeGrid.getRow(3).getState("value_pct").setLabel(ValueFormatter.formatNumber(frnpct));
            // The Total row has volume and value cells but no percentage cell.
            this.volumeGrid.getRow(4).getState("volume").setLabel(ValueFormatter.formatAmount(totvol, true));
            this.volumeGrid.getRow(4).getState("value").setLabel(ValueFormatter.formatAmount(totval, true));
        } catch (Exception e) {
            AppSession.logError("MarketInfoUpdateByMT", e);
        }
    }

    /**
     * Each loader object is created once and reused, while reset and reloadSector create a new
     * BackgroundTask for every run.
     */
    private DataSet marketInfoData = null;
    private BackgroundTask marketInfoTask = null;
    private final MarketInfoLoader marketInfoLoader = new MarketInfoLoader();

    private BackgroundTask sectorTask = null;
    private DataSet sectorData = null;
    private final SectorLoader sectorLoader = new SectorLoader();

    /**
     * industryTask runs tfexLoader, which fills tfexData.
     */
    private BackgroundTask industryTask = null;
    private DataSet tfexData = null;
    private final TfexStateLoader tfexLoader = new TfexStateLoader();

    /**
     * Fetches sector or industry statistics into sectorData. doInBackground always returns null,
     * and onResult ignores the value.
     */
    private class SectorLoader implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... paramsx) {
            String result = "";
            try {
                //show Loading...
                setSplashVisible(true);
                // currentMode is already set by reloadSector before the task starts, so it decides
                // which server call runs.
                if (currentMode == sectorMode) {
                    result = AppSession.serverApi.getSectorInfoData();
                } else {
                    result = AppSession.serverApi.getIndustryInfoData();
                }
                //clear Old Data
                if (sectorData == null) {
                    sectorData = new DataSet();
                } else {
                    sectorData.clearRecords();
                }
                if (result != null && !result.equals("")) {
                    DataSetParser.parseDataSet(result, sectorData);
                }
            } catch (Exception e) {
                AppSession.logError("doWork", e);
                showWarning(e.getMessage());
            }
            return null;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                updateSectorGrid();
                //clear cache
                if (sectorData != null) {
                    sectorData.clearRecords();
                }
                invalidateRect(sectorGrid.getBounds());
                //hide Loading...
                setSplashVisible(false);
            } catch (Exception e) {
                AppSession.logError("doWorkCompleted", e);
            }
        }

    }

    /**
     * Starts a sector or industry load only when no load is shown and the mode changes. For
     * example, choosing "Sector" while already in sectorMode does nothing. A later reset also
     * skips the load if the mode is still 0.
     */
    private void reloadSector(int mode) {
        try {
            if (!splashShown && mode != this.currentMode) {
                this.currentMode = mode;
                this.sectorTask = new BackgroundTask();
                this.sectorTask.execute(this.sectorLoader, "");
            }
        } catch (Exception e) {
            AppSession.logError("ReloadSector", e);
        }
    }

    /**
     * Switches to the given mode and starts tfexLoader, under the same rules as reloadSector:
     * nothing happens while a load is shown or when the mode is unchanged.
     */
    private void reloadIndustry(int mode) {
        try {
            if (!splashShown && mode != this.currentMode) {
                this.currentMode = mode;
                this.industryTask = new BackgroundTask();
                this.industryTask.execute(this.tfexLoader, "");
            }
        } catch (Exception e) {
            AppSession.logError("ReloadSector", e);
        }
    }

    /**
     * Market codes 1 to 6 map to tfexGrid rows 0 to 5, and any other code is ignored. Both the
     * initial load and ST messages use this method.
     */
    private void updateTfexState(int marketCode, String marketState) {
        try {
            if (marketCode == 1) {
                this.tfexGrid.getRow(0).getState("state").setLabel(marketState);
            } else if (marketCode == 2) {
                this.tfexGrid.getRow(1).getState("state").setLabel(marketState);
            } else if (marketCode == 3) {
                this.tfexGrid.getRow(2).getState("state").setLabel(marketState);
            } else if (marketCode == 4) {
                this.tfexGrid.getRow(3).getState("state").setLabel(marketState);
            } else if (marketCode == 5) {
                this.tfexGrid.getRow(4).getState("state").setLabel(marketState);
            } else if (marketCode == 6) {
                this.tfexGrid.getRow(5).getState("state").setLabel(marketState);

            }
        } catch (Exception e) {
            AppSession.logError("UpdateTFEXstate", e);
        }
    }

    /**
     * Reads every row of the "Table" record. MarketCode is parsed as an int, and sStateNumber is
     * trimmed and translated to text. A parse failure stops the loop at that row.
     */
    private void updateTfexGrid() {
        try {
            if (this.tfexData.containsRecord("Table")) {
                for (ValueIndex item : this.tfexData.getRecord("Table").getRows()) {
                    int marketCode = Integer.parseInt(item.lookup("MarketCode").toString());
                    String description = item.lookup("sStateNumber").toString().trim();
                    description = this.tfexStateText(description);
                    this.updateTfexState(marketCode, description);
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControl", e);
        }
    }

    /**
     * Reads the first row of "market_info" for the totals. If "set_index" is present, breadth
     * figures are computed and written as well. If either record is missing or empty, the related
     * widgets keep their previous values.
     */
    private void updateMarketInfo() {
        long mainvol, biglot_vol, stdlot_vol, frgn_vol;
        double mainval, biglot_val, stdlot_val, frgn_val;
        try {
            if (marketInfoData.getItems().size() > 0) {
                if (marketInfoData.containsRecord("market_info") && marketInfoData.getRecord("market_info").getRows().size() > 0) {
                    ValueIndex item = marketInfoData.getRecord("market_info").getRow(0);
                    mainvol = Long.parseLong(item.lookup("main_accvolume").toString());
                    biglot_vol = Long.parseLong(item.lookup("biglot_accvolume").toString());
                    stdlot_vol = Long.parseLong(item.lookup("oddlot_accvolume").toString());
                    frgn_vol = Long.parseLong(item.lookup("foreign_accvolume").toString());
                    mainval = Double.parseDouble(item.lookup("main_accvalue").toString());
                    biglot_val = Double.parseDouble(item.lookup("biglot_accvalue").toString());
                    stdlot_val = Double.parseDouble(item.lookup("oddlot_accvalue").toString());
                    frgn_val = Double.parseDouble(item.lookup("foreign_accvalue").toString());
                    updateMarketTotals(mainvol, mainval, stdlot_vol, stdlot_val, biglot_vol, biglot_val, frgn_vol, frgn_val);
                    if (marketInfoData.containsRecord("set_index") && marketInfoData.getRecord("set_index").getRows().size() > 0) {
                        int up, dw, unchg, comparePriceUp, comparePriceDown;
                        long accup, accdw, accunchg;
                        ValueIndex indexItem = marketInfoData.getRecord("set_index").getRow(0);
                        up = ValueFormatter.toInt(indexItem.lookup("advances").toString());
                        dw = ValueFormatter.toInt(indexItem.lookup("declines").toString());
                        unchg = ValueFormatter.toInt(indexItem.lookup("nochg").toString());
                        accup = ValueFormatter.toLong(indexItem.lookup("up_volume").toString());
                        accdw = ValueFormatter.toLong(indexItem.lookup("down_volume").toString());
                        accunchg = ValueFormatter.toLong(indexItem.lookup("unchg_volume").toString());
                        // The compare_price counts come from the market_info row (item), while
                        // advances, declines and volumes come from the set_index row.
                        comparePriceUp = ValueFormatter.toInt(item.lookup("compare_price_up").toString());
                        comparePriceDown = ValueFormatter.toInt(item.lookup("compare_price_down").toString());
                        double trin = 0;
                        int tick = 0;
                        // Example: declines 100 with down volume 500 and advances 300 with up
                        // volume 900 give trin = (500 / 100) / (900 / 300) = 5 / 3 ≈ 1.667. trin
                        // stays 0 if either count is 0.
                        if (dw > 0 && up > 0) {
                            trin = ((double) accdw / (double) dw) / ((double) accup / (double) up);
                        }
                        // tick is the difference of the two counts. For example, 120 up and 80
                        // down give 40.
                        tick = comparePriceUp - comparePriceDown;
                        // The up, down and unchanged volumes are multiplied by 1000 before
                        // display, the same scaling that handleQuote applies to the IS message
                        // volumes.
                        updateInfoByIS(tick, trin, up, dw, unchg, accup * 1000, accdw * 1000, accunchg * 1000);
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControl_MarketInfo", e);
        }
    }

    /**
     * Turns a state code into display text, and an unmatched code is returned as it is. Both "8"
     * and "20" give "INTERMISSION". A null input makes the string switch throw, and the method
     * then returns an empty string.
     */
    private String tfexStateText(String stateNumber) {
        // Unknown codes are shown as they are
        String result = stateNumber;
        try {
            String status = stateNumber;
            switch (status) {
                case "20":
                    result = "INTERMISSION";
                    break;
                case "21":
                    result = "INTERMISSION2";
                    break;
                case "22":
                    result = "INTERMISSION3";
                    break;
                case "10":
                    result = "OPEN-2";
                    break;
                case "0":
                    result = "Already State Change";
                    break;
                case "11":
                    result = "OPEN-1";
                    break;
                case "3S":
                    result = "START";
                    break;
                case "12":
                    result = "HALT";
                    break;
                case "16":
                    result = "PRE TRADE WILL ACTIVE";
                    break;
                case "3C":
                    result = "CLOSE";
                    break;
                case "18":
                    result = "CIRCUIT BREAK";
                    break;
                case "23":
                    result = "PRE NIGHT";
                    break;
                case "25":
                    result = "SETTELMENT";
                    break;
                case "24":
                    result = "NIGHT";
                    break;
                case "9":
                    result = "PRE OPEN-2";
                    break;
                case "7":
                    result = "PRE OPEN-1";
                    break;
                case "8":
                    result = "INTERMISSION";
                    break;
                default:

                    break;
            }
        } catch (Exception e) {
            AppSession.logError("GetTFEXMarketStateString", e);
            result = "";
        }
        return result;
    }

    /**
     * Resizes the sector grid to the number of loaded rows, then fills each row by position.
     * Sector mode reads "sector_stat_info" with "sector_symbol". Every other mode reads
     * "industry_stat" with "industry_symbol". A parse failure stops the loop, and the remaining
     * rows keep their old text.
     */
    private void updateSectorGrid() {
        try {
            String symbol;
            double prior, last, value, pmkt;
            long volume;
            if (currentMode == sectorMode) {
                this.sectorGrid.setRowCount(this.sectorData.getRecord("sector_stat_info").getRows().size());
                for (int i = 0; i < this.sectorData.getRecord("sector_stat_info").getRows().size(); i++) {
                    ValueIndex item = this.sectorData.getRecord("sector_stat_info").getRow(i);
                    symbol = item.lookup("sector_symbol").toString();
                    prior = Double.parseDouble(item.lookup("index_prior").toString());
                    last = Double.parseDouble(item.lookup("index_value").toString());
                    volume = Long.parseLong(item.lookup("accvolume").toString());
                    value = Double.parseDouble(item.lookup("accvalue").toString());
                    pmkt = Double.parseDouble(item.lookup("mkt").toString());
                    this.updateSymbolRow(i, symbol, prior, last, volume, value, pmkt);
                }
            } else {
                this.sectorGrid.setRowCount(this.sectorData.getRecord("industry_stat").getRows().size());
                for (int i = 0; i < this.sectorData.getRecord("industry_stat").getRows().size(); i++) {
                    ValueIndex item = this.sectorData.getRecord("industry_stat").getRow(i);
                    symbol = item.lookup("industry_symbol").toString();
                    prior = Double.parseDouble(item.lookup("index_prior").toString());
                    last = Double.parseDouble(item.lookup("index_value").toString());
                    volume = Long.parseLong(item.lookup("accvolume").toString());
                    value = Double.parseDouble(item.lookup("accvalue").toString());
                    pmkt = Double.parseDouble(item.lookup("mkt").toString());
                    this.updateSymbolRow(i, symbol, prior, last, volume, value, pmkt);
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToControl", e);
        }
    }

    /**
     * Writes one sector or industry row. A rindex of -1 makes it search the symbol column. It
     * returns whether the row is visible, so a caller can skip repainting off-screen rows. An
     * empty symbol, an unknown symbol or a failure returns false.
     */
    private boolean updateSymbolRow(int rindex, String symbol, double prior, double last, long volume, double value, double pmkt) {
        try {
            if (!symbol.equals("")) {
                if (rindex == -1) {
                    rindex = this.sectorGrid.indexOfRow("symbol", symbol);
                }
                if (rindex > -1) {
                    GridRow gridRow1 = this.sectorGrid.getRow(rindex);
                    if (gridRow1 != null) {
                        int clr = Color.YELLOW;

                        double chg = 0;
                        double pchg = 0;
                        // Example: prior 250 and last 255 give chg 5 and pchg 5 / 250 * 100 = 2.0.
                        // If either price is 0 or less, the change stays 0 and the color stays
                        // yellow.
                        if (last > 0 && prior > 0) {
                            chg = last - prior;
                            pchg = (chg / prior) * 100;
                            clr = TradeHelper.compareTrend(chg, 0);
                        }
                        gridRow1.getState("symbol").label = symbol;
                        gridRow1.getState("prior").setLabel(ValueFormatter.formatNumber(prior));
                        gridRow1.getState("last").setLabel(ValueFormatter.formatNumber(last));
                        gridRow1.getState("chg").setLabel(ValueFormatter.formatSignedWithSuffix(chg, true, ""));
                        gridRow1.getState("pchg").setLabel(ValueFormatter.formatSignedWithSuffix(pchg, true, ""));
                        gridRow1.getState("volume").setLabel(ValueFormatter.formatAmount(volume, true));
                        gridRow1.getState("value").setLabel(ValueFormatter.formatAmount(value, true));
                        gridRow1.getState("pmkt").setLabel(ValueFormatter.formatNumber(pmkt));

                        gridRow1.getState("symbol").color = clr;
                        gridRow1.getState("prior").color = AppSession.ColorPalette.yellowColor;
                        gridRow1.getState("volume").color = clr;
                        gridRow1.getState("value").color = clr;
                        gridRow1.getState("last").color = clr;
                        gridRow1.getState("chg").color = clr;
                        gridRow1.getState("pchg").color = clr;
                        gridRow1.getState("pmkt").color = clr;

                        return this.sectorGrid.isRowVisible(rindex);
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToGrid", e);
        }
        return false;
    }

    /**
     * Guard shared between selectChart's thread and setSplashGraph, so that only one chart
     * download runs at a time.
     */
    private boolean chartLoading = false;


    ///////////////////////////////////////////////////////////////////////////
    //	Message receptor
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void handleOrder(Message msg, OrderBook.Order order) {
        // Messages are ignored whenever the view is inactive. This covers the time before reset
        // finishes and everything after clear.
        if (!this.active) return;
        // Only ST messages are handled here. The message's "second" field is the market code used
        // to pick the row, and its trimmed name is the state code translated by tfexStateText.
        try {
            if (msg.getCode().equals("ST")) {
                StMessage m = (StMessage) msg;
                this.updateTfexState(m.second, this.tfexStateText(m.name.trim()));
                invalidateRect(this.tfexGrid.getBounds());
            }
        } catch (Exception e) {
            AppSession.logError("ReceiveMessage", e);
        }
    }

    @Override
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
        // Here the active check sits inside the try, unlike in handleOrder.
        try {
            if (!this.active) return;
            // IE messages update one row of the sector grid, found by the position's symbol. The
            // grid is repainted only when that row is visible.
            if (msg.getCode().equals("IE")) {
                IeMessage m = (IeMessage) msg;
                PositionStore.Position pos = AppSession.settingsStore.getPosition(m.name);
                if (pos != null) {
                    PositionStore.Position set = AppSession.settingsStore.getPosition(".SET");
                    String symbol = pos.symbol;
                    double prior = pos.openPrice;
                    double last = m.last;
                    // The sector volume and value come from the IE
                    // message. The prior comes from the stored position, not from the message.
                    long volume = m.volume;
                    double value = m.value;
                    // The share of the market is the row's value divided by the .SET position's
                    // minPrice. For example, a value of 2,000 against 40,000 gives 5.0. If no .SET
                    // position is stored, the resulting exception is caught and logged below.
                    double pctMarket = (value / set.minPrice) * 100;
                    if (this.updateSymbolRow(-1, symbol, prior, last, volume, value, pctMarket)) {
                        this.invalidateRect(this.sectorGrid.getBounds());
                    }
                }
            } else if (msg.getCode().equals("IS")) {
                // Every IS message refreshes its own index block. Only the .SET message also
                // updates the volume grid and the breadth panel.
                IsMessage m = (IsMessage) msg;
                this.showSetIndex(m.name);
                if (m.name.equals(".SET")) {
                    this.updateMarketTotals(
                            m.mainVolume, m.mainValue, // Main
                            m.oddVolume, m.oddValue, // Small
                            m.bigVolume, m.bigValue, // Big
                            m.foreignVolume, m.foreignValue // Foreign
                    );
                    // Volumes are multiplied by 1000 before display. For example, an upVolume of
                    // 1,250 is shown as 1,250,000.
                    this.updateInfoByIS(m.tick, m.trin, m.up, m.down, m.unchanged, m.upVolume * 1000, m.downVolume * 1000, m.unchangedVolume * 1000);
                    this.invalidateRect(this.volumeGrid.getBounds());
                    this.invalidateRect(this.marketInfoPanel.bounds);
                }
            }
        } catch (Exception e) {
            AppSession.logError("MarketIndicator.Recv", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //	Rendering functions
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onMessage(String controlName, int selectedIndex, String text) {
        // Handles the entry chosen in the drop-down popup. The button shows the chosen text at
        // once, and the matching loader runs only if its mode differs from the current one.
        try {
            if (controlName.equals("select")) {
                this.splashMenu.getControl("select").text = text;
                this.invalidateRect(this.splashMenu.getControl("select").bounds);
                if (text.equals(this.sectorTab)) {
                    this.reloadSector(this.sectorMode);
                } else if (text.equals(this.industryTab)) {
                    this.reloadSector(this.industryMode);
                } else if (text.equals(this.tfexTab)) {
                    this.reloadIndustry(this.tfexMode);
                }
            }
        } catch (Exception e) {
            AppSession.logError("UpdateToGrid", e);
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The drawing order matters: splashMenu is drawn last, so the buttons and loading
        // indicators appear over the grids. Only one of tfexGrid and sectorGrid is drawn,
        // depending on currentMode.
        try {
            // Main grids
            this.setIndexGrid.draw(canvas, paint);
            this.volumeGrid.draw(canvas, paint);
            this.marketInfoPanel.draw(canvas, paint);
            if (this.currentMode == this.tfexMode) {
                this.tfexGrid.draw(canvas, paint);
            } else {
                this.sectorGrid.draw(canvas, paint);
            }
            this.splashMenu.draw(canvas, paint);
        } catch (Exception e) {
            AppSession.logError("onDraw", e);
        }
    }

    @Override
    public void clear() {
        // active is cleared first so that messages arriving during teardown return early instead
        // of reaching widgets that are being destroyed.
        try {
            this.active = false;
            //Release
            if (this.setIndexGrid != null) {
                this.setIndexGrid.destroy();
                this.setIndexGrid = null;
            }
            if (this.volumeGrid != null) {
                this.volumeGrid.destroy();
                this.volumeGrid = null;
            }
            if (this.sectorGrid != null) {
                this.sectorGrid.destroy();
                this.sectorGrid = null;
            }
            if (this.marketInfoPanel != null) {
                this.marketInfoPanel.release();
                this.marketInfoPanel = null;
            }
            if (this.tfexGrid != null) {
                this.tfexGrid.destroy();
                this.tfexGrid = null;
            }
            if (this.splashMenu != null) {
                this.splashMenu.dispose();
                this.splashMenu = null;
            }
            if (this.tabNames != null) {
                this.tabNames.clear();
                this.tabNames = null;
            }
            if (this.tfexGrid != null) {
                this.tfexGrid.destroy();
                this.tfexGrid = null;
            }
            if (this.sectorData != null) {
                this.sectorData.clearRecords();
                this.sectorData = null;
            }
            if (this.tfexData != null) {
                this.tfexData.clearRecords();
                this.tfexData = null;
            }
            this.chartBounds = null;
            this.tfexTab = null;
            this.sectorTab = null;
            this.industryTab = null;
            this.marketInfoTask = null;
            this.sectorTask = null;
            this.industryTask = null;
            this.view = null;
        } catch (Exception e) {
            AppSession.logError("OnExit", e);
        }
    }

    @Override
    public void reset() {
        // active stays false while the index rows reload. The market info and sector loaders may
        // still be running in the background when active becomes true at the end.
        this.active = false;
        this.reloadSetIndex();
        this.marketInfoTask = new BackgroundTask();
        this.marketInfoTask.execute(this.marketInfoLoader, "");
        // 0 is sectorMode, so the bottom area starts with sector statistics, which matches the
        // drop-down's initial "Sector" text.
        this.reloadSector(0);
        this.active = true;
    }

    /**
     * Works only while the host view is shown. ACTION_DOWN stores the x position, and ACTION_UP
     * tests whether the release point falls inside chartBounds.
     */
    public void handleTouch(MotionEvent event){
        // Only handle touches while the view is shown
        if (this.view.isShown()) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    this.touchDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    if (this.chartBounds.intersects((int) event.getX(), (int) event.getY(), (int) event.getX(), (int) event.getY())) {
                        event.getX();
                    }
                    break;
            }
        }
    }

    @Override
    public void onTouch(View v, MotionEvent event){
        // The same event goes in turn to the button panel, the index grid, the sector grid and
        // handleTouch. No receiver stops the others, so each one sees every event.
        try {
            this.splashMenu.onTouch(event);
            this.setIndexGrid.onTouchEvent(event);
            this.sectorGrid.onTouchEvent(event);
            this.handleTouch(event);
        } catch (Exception e) {
            AppSession.logError("OnTouch", e);
        }
    }

}
