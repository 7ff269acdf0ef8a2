/*
 * Builds and drives the top market bar of the main screen: an app logo bar, a broker logo bar,
 * index panels that show index values and market state, and a tab toolbar whose tabs are picked
 * from saved preferences. The owning view calls onEnter, onUpdate, onMessage, draw, onTouch and
 * onExit. The private update methods write text and colors into panel labels and then ask the
 * owning view to repaint only that panel's bounds. Several panels keep their rotation state in
 * their own label text, so each update call advances the display by one step. On device id "T" a
 * Timer repeats these updates every 7 seconds on a background thread, and onExit cancels it and
 * releases every panel, bitmap and button.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.PositionStore;
import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.TableView;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.message.IsMessage;
import app.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Not a View itself: it draws onto the canvas it is given and uses the owning MainViewEx for
 * resources and repaints, so every public method expects view to be set.
 */
public class MarketMenuView {

    /**
     * Owning view, used for resources and postInvalidate; onExit sets it to null, so no repaint
     * can be requested after that.
     */
    private MainViewEx view;
    /**
     * Multiplier applied to positions and sizes passed to the panels; for example, the separator
     * line in draw sits at y = 2.1 * scale.
     */
    private final float scale;
    private final float barHeight;
    /**
     * Width unit passed to every panel; setMobileMenu places visible tabs 10 units apart, each 9.9
     * units wide.
     */
    private final float itemWidth;
    private final float screenWidth;
    /**
     * Pool of every toolbar button created in createViews, keyed by its label; initMenuTabs
     * chooses which of them go onto menuBar, and onExit releases all of them, shown or not.
     */
    private HashMap<String, ControlPanel.Control> barButtons;

    static final int grayColor    = Color.rgb(90, 90, 90);
    static final int blueColor    = Color.rgb(100, 149, 237);

    private ControlPanel appLogoBar   = null;
    private ControlPanel brokerLogoBar = null;
    private ChartView setIndexPanel  = null;
    private ChartView set50Panel     = null;
    private ChartView tfexPanel      = null;
    private ChartView marketStatePanel = null;
    public ControlPanel menuBar      = null;
    Bitmap brokerLogo = null;
    /**
     * Control names that setMobileMenu pages through four at a time; each name must exist as a
     * control in menuBar.
     */
    List<String> menuItems = new ArrayList<>();
    /**
     * Created lazily by startTimer and cancelled and nulled by onExit, because a cancelled Timer
     * cannot accept new tasks.
     */
    Timer refreshTimer = null;
    String quoteType = "quote";
    /**
     * Last page that setMobileMenu shows, after any out-of-range page has been reset to 1.
     */
    public int currentPage =1;

    /**
     * Stores the layout units and builds all panels; device id "M" takes the mobile path instead,
     * which returns before createViews, so the panels and menuBar stay null on that path.
     */
    public MarketMenuView(MainViewEx mainView, float screenWidth, float scale, float barHeight, float itemWidth) {
        this.view = mainView;
        this.scale = scale;
        this.barHeight = barHeight;
        this.itemWidth = itemWidth;
        this.screenWidth = screenWidth;
        this.barButtons = new HashMap<String, ControlPanel.Control>();

        if (AppSession.deviceId.equals("M")) {
            setupMobileLayout();
            return;
        }

        createViews();
    }

    /**
     * Shared callback for the index and market-state panels: when one of them updates or has an
     * item clicked, only that panel's rectangle is repainted, not the whole view.
     */
    private final ChartListener panelListener = new ChartListener() {
        @Override
        public void onViewUpdated(ChartView chart) {
            invalidateRect(chart.bounds);
        }

        @Override
        public void onItemClicked(TableView table) {
            invalidateRect(table.getBounds());
        }
    };

    private void setupMobileLayout() {}

    /**
     * Shows page pageNo of menuItems, four tabs per page, packed from the left edge; all other
     * tabs are hidden. Any exception is logged and currentPage is left as it was.
     */
    public void setMobileMenu(int pageNo)
    {
        try {
            // The page limit is size / 4, plus one when a partial page remains. With 10 items,
            // countMenu is 2.5 and the limit is 3.5, so page 3 is kept and page 4 becomes 1; with
            // 8 items the limit is 2, so page 3 becomes 1.
            float countMenu = menuItems.size() / 4f;
            if (pageNo > (menuItems.size() % 4 > 0 ? countMenu + 1f : countMenu))
            {
                pageNo  = 1;
            }
            int leftMargin = 0;
            for (int i = 0; i< menuItems.size(); i++)
            {

                // Page p covers indices (p - 1) * 4 through (p - 1) * 4 + 3; for page 3 that is 8
                // to 11, so with 10 items only indices 8 and 9 are shown.
                if (i < ((pageNo - 1) * 4) || i > ((pageNo - 1) * 4) + 3) {
                    menuBar.getControl(menuItems.get(i)).visible = false;
                }
                else
                {
                    menuBar.getControl(menuItems.get(i)).bounds.left = leftMargin;
                    menuBar.getControl(menuItems.get(i)).bounds.right = leftMargin + (int) (itemWidth * 9.9f);
                    menuBar.getControl(menuItems.get(i)).visible = true;
                    // Moves the next visible tab 10 units to the right while each tab is 9.9 units
                    // wide, which leaves a gap of 0.1 unit between tabs.
                    leftMargin = (int) (leftMargin + itemWidth * 10f);
                }

                // Hidden tabs are repainted too, so their old area is cleared as well as the new
                // areas drawn.
                invalidateRect(menuBar.getControl(menuItems.get(i)).bounds);

            }
            // The next-page control is shown on every page, so the caller can cycle back to page 1
            // through the reset above.
            menuBar.getControl("MobileNextMenu").visible = true;
            currentPage = pageNo;
        }catch (Exception ex)
        {
            AppSession.logError("setMobileMenu",ex);
        }
    }

    private void updateMarketState() {
        try {
            if (!AppSession.deviceId.equals("T")) {

                String str;
                // A code that is not listed falls back to showing AppSession.tradeModeIndex as a
                // number; a null code makes the switch throw, and the catch below logs it.
                switch (AppSession.lastErrorMessage) {
                    case "S":
                        str = "Start";
                        break;
                    case "P":
                        str = "Pre-Open";
                        break;
                    case "O":
                        str = "Open";
                        break;
                    case "B":
                        str = "Break";
                        break;
                    case "M":
                        str = "Call Mkt";
                        break;
                    case "H":
                        str = "Halt";
                        break;
                    case "R":
                        str = "Run-Off";
                        break;
                    case "C":
                        str = "Close";
                        break;
                    default:
                        str = Integer.toString(AppSession.tradeModeIndex);
                        break;
                }
                // Writes the label only when the text differs; this branch does not post an
                // invalidate itself.
                if(!str.equals(setIndexPanel.getItem("@mkt").text)) {
                    setIndexPanel.getItem("@mkt").text = str;
                }
            }
            else
            {
                // In extended-favorites mode, marketStatePanel is disabled in createViews, so the
                // state text goes into setIndexPanel's "@mkt" label instead.
                if(AppSession.isExtendedFavorites){
                    setIndexPanel.getItem("@mkt").text = getSetMarketStateText(AppSession.lastErrorMessage);
                }else{
                    marketStatePanel.getItem("setmarketstate").text = getSetMarketStateText(AppSession.lastErrorMessage);
                }

                // Both panels are repainted whichever one received the text.
                invalidateRect(setIndexPanel.bounds);
                invalidateRect(marketStatePanel.bounds);
            }
        } catch (Exception ex) {
            AppSession.logError("DisplayMarketState", ex);
        }
    }

    /**
     * Fills setIndexPanel with one index position from settingsStore. In extended-favorites mode
     * each call moves to the next index name. Otherwise it always shows ".SET".
     */
    private void updateSetIndex() {
        try {
            PositionStore.Position setItem;
            setIndexPanel.resetText();

            // The current "setname" label text picks the next name: SET, SET50, SET100, sSET,
            // SETCLMV, SETHD, SETTHSI, SETWB, MAI, then any other text goes back to SET. The
            // position key is the new name with a leading dot.
            if(AppSession.isExtendedFavorites){
                switch(setIndexPanel.getItem("setname").text){
                    case "SET":
                        setIndexPanel.getItem("setname").text = "SET50";
                        setItem = AppSession.settingsStore.getPosition(".SET50");
                        break;
                    case "SET50":
                        setIndexPanel.getItem("setname").text = "SET100";
                        setItem = AppSession.settingsStore.getPosition(".SET100");
                        break;
                    case "SET100":
                        setIndexPanel.getItem("setname").text = "sSET";
                        setItem = AppSession.settingsStore.getPosition(".sSET");
                        break;
                    case "sSET":
                        setIndexPanel.getItem("setname").text = "SETCLMV";
                        setItem = AppSession.settingsStore.getPosition(".SETCLMV");
                        break;
                    case "SETCLMV":
                        setIndexPanel.getItem("setname").text = "SETHD";
                        setItem = AppSession.settingsStore.getPosition(".SETHD");
                        break;
                    case "SETHD":
                        setIndexPanel.getItem("setname").text = "SETTHSI";
                        setItem = AppSession.settingsStore.getPosition(".SETTHSI");
                        break;
                    case "SETTHSI":
                        setIndexPanel.getItem("setname").text = "SETWB";
                        setItem = AppSession.settingsStore.getPosition(".SETWB");
                        break;
                    case "SETWB":
                        setIndexPanel.getItem("setname").text = "MAI";
                        setItem = AppSession.settingsStore.getPosition(".MAI");
                        break;
                    default:
                        setIndexPanel.getItem("setname").text = "SET";
                        setItem = AppSession.settingsStore.getPosition(".SET");
                }
            }else{
                setItem = AppSession.settingsStore.getPosition(".SET");
                setIndexPanel.getItem("setname").text = "SET";
            }

            // A close price of zero, for example before any close is known, falls back to the open
            // price.
            double refPrice = setItem.closePrice;
            if (refPrice == 0.0)
                refPrice = setItem.openPrice;

            setIndexPanel.getItem("set_index").text = ValueFormatter.formatWithSuffix(refPrice, "");
            setIndexPanel.getItem("set_chg").text = ValueFormatter.formatSignedWithSuffix(setItem.getProfit(), true, "");
            setIndexPanel.getItem("set_pchg").text = ValueFormatter.formatSignedWithSuffix(setItem.getProfitPercent(), true, "%");

            // The sign of the profit gives one trend value, and that value is used as the color of
            // all three value labels, so they always share a color.
            int trend = TradeHelper.compareTrend(setItem.getProfit(), 0.0);

            setIndexPanel.getItem("set_index").color = trend;
            setIndexPanel.getItem("set_chg").color = trend;
            setIndexPanel.getItem("set_pchg").color = trend;


            // minPrice is shown through the mega-count formatter; zero or a negative value shows
            // the fixed text "0M".
            if (setItem.minPrice > 0d)
                setIndexPanel.getItem("set_totval").text = ValueFormatter.formatMegaCount(setItem.minPrice, true, 8);
            else
                setIndexPanel.getItem("set_totval").text = "0M";


            invalidateRect(setIndexPanel.bounds);

        } catch (Exception ex) {
            AppSession.logError("DisplaySETindex", ex);
        }
    }


    /**
     * Same fill as updateSetIndex, but for set50Panel. It always rotates, whatever the favorites
     * mode, and it has no SET step in its cycle.
     */
    private void updateSetIndex2() {
        try {
            PositionStore.Position setItem;
            set50Panel.resetText();

            // The cycle runs SET50, SET100, sSET, SETCLMV, SETHD, SETTHSI, SETWB, MAI. Any text
            // outside the cycle, including the initial label, leads to SET50.
            switch(set50Panel.getItem("@setname2").text){
                case "SET50":
                    set50Panel.getItem("@setname2").text = "SET100";
                    setItem = AppSession.settingsStore.getPosition(".SET100");
                    break;
                case "SET100":
                    set50Panel.getItem("@setname2").text = "sSET";
                    setItem = AppSession.settingsStore.getPosition(".sSET");
                    break;
                case "sSET":
                    set50Panel.getItem("@setname2").text = "SETCLMV";
                    setItem = AppSession.settingsStore.getPosition(".SETCLMV");
                    break;
                case "SETCLMV":
                    set50Panel.getItem("@setname2").text = "SETHD";
                    setItem = AppSession.settingsStore.getPosition(".SETHD");
                    break;
                case "SETHD":
                    set50Panel.getItem("@setname2").text = "SETTHSI";
                    setItem = AppSession.settingsStore.getPosition(".SETTHSI");
                    break;
                case "SETTHSI":
                    set50Panel.getItem("@setname2").text = "SETWB";
                    setItem = AppSession.settingsStore.getPosition(".SETWB");
                    break;
                case "SETWB":
                    set50Panel.getItem("@setname2").text = "MAI";
                    setItem = AppSession.settingsStore.getPosition(".MAI");
                    break;
                default:
                    set50Panel.getItem("@setname2").text = "SET50";
                    setItem = AppSession.settingsStore.getPosition(".SET50");
            }

            double refPrice = setItem.closePrice;
            // The trend depends only on profit, so computing it before the open-price fallback
            // gives the same result.
            int trend = TradeHelper.compareTrend(setItem.getProfit(), 0.0);

            if (refPrice == 0.0)
                refPrice = setItem.openPrice;

            set50Panel.getItem("set_index2").text = ValueFormatter.formatWithSuffix(refPrice, "");
            set50Panel.getItem("set_chg2").text = ValueFormatter.formatSignedWithSuffix(setItem.getProfit(), true, "");
            set50Panel.getItem("set_pchg2").text = ValueFormatter.formatSignedWithSuffix(setItem.getProfitPercent(), true, "%");

            set50Panel.getItem("set_index2").color = trend;
            set50Panel.getItem("set_chg2").color = trend;
            set50Panel.getItem("set_pchg2").color = trend;


            if (setItem.minPrice > 0d)
                set50Panel.getItem("set_totval2").text = ValueFormatter.formatMegaCount(setItem.minPrice, true, 8);
            else
                set50Panel.getItem("set_totval2").text = "0M";

            invalidateRect(set50Panel.bounds);

        } catch (Exception ex) {
            AppSession.logError("DisplaySETindex2", ex);
        }
    }

    /**
     * Device "T" only. Each call rotates the index name with its market state, refreshes the
     * volume, open-interest and deal counts from indexStore, and flips the second row between
     * futures and option figures.
     */
    private void updateTfexIndex() {
        try {

            // Only the six listed names advance; label text outside them leaves the name and state
            // unchanged while the counts below are still refreshed.
            if(AppSession.deviceId.equals("T")){

                tfexPanel.resetText();
                // rotate to the next TFEX index and show its market state
                switch(tfexPanel.getItem("@setname3").text){
                    case "TXI":
                        tfexPanel.getItem("@setname3").text = "TXS";
                        tfexPanel.getItem("@mkt").text = getTfexMarketStateText(AppSession.indexStore.txsState);
                        break;
                    case "TXS":
                        tfexPanel.getItem("@setname3").text = "TXR";
                        tfexPanel.getItem("@mkt").text = getTfexMarketStateText(AppSession.indexStore.txrState);
                        break;
                    case "TXR":
                        tfexPanel.getItem("@setname3").text = "TXM";
                        tfexPanel.getItem("@mkt").text = getTfexMarketStateText(AppSession.indexStore.txmState);
                        break;
                    case "TXM":
                        tfexPanel.getItem("@setname3").text = "TXE";
                        tfexPanel.getItem("@mkt").text = getTfexMarketStateText(AppSession.indexStore.txeState);
                        break;
                    case "TXE":
                        tfexPanel.getItem("@setname3").text = "TXC";
                        tfexPanel.getItem("@mkt").text = getTfexMarketStateText(AppSession.indexStore.txcState);
                        break;
                    case "TXC":
                        tfexPanel.getItem("@setname3").text = "TXI";
                        tfexPanel.getItem("@mkt").text = getTfexMarketStateText(AppSession.indexStore.txiState);
                        break;

                }

                // These three counts are rewritten on every call, whichever index name is shown.
                tfexPanel.getItem("tfexvol").text = ValueFormatter.formatAmount(AppSession.indexStore.tfexVolume, true);
                tfexPanel.getItem("tfexoi").text = ValueFormatter.formatAmount(AppSession.indexStore.tfexOpenInterest, true);
                tfexPanel.getItem("deal").text = ValueFormatter.formatAmount(AppSession.indexStore.dealCount, true);
                // The caption text is the toggle state. createViews sets "Option Vol", so the
                // first call shows futures volume and open interest, the next shows option
                // figures, and so on.
                if(tfexPanel.getItem("@optionvol").text.equals("Option Vol")){
                    tfexPanel.getItem("@optionvol").text = "Futures Vol";
                    tfexPanel.getItem("optionvol").text = ValueFormatter.formatAmount(AppSession.indexStore.futuresVolume, true);
                    tfexPanel.getItem("@oi").text = "Futures OI";
                    tfexPanel.getItem("oi").setText(ValueFormatter.formatAmount(AppSession.indexStore.futuresOpenInterest, true));
                }else{
                    tfexPanel.getItem("@optionvol").text = "Option Vol";
                    tfexPanel.getItem("optionvol").text = ValueFormatter.formatAmount(AppSession.indexStore.optionVolume, true);
                    tfexPanel.getItem("@oi").text = "Option OI";
                    tfexPanel.getItem("oi").setText(ValueFormatter.formatAmount(AppSession.indexStore.optionOpenInterest, true));
                }
                invalidateRect(tfexPanel.bounds);
            }

        } catch (Exception ex) {
            AppSession.logError("DisplaySETindex3", ex);
        }
    }

    /**
     * Turns a one-letter market-state code into display text, shared by updateMarketState's "T"
     * branch. The "P" text is shorter off device "T".
     */
    private String getSetMarketStateText(String stateCode) {

        String sentMarketState = "";
        try {
            switch (stateCode) {
                case "S":
                    sentMarketState = "Start";
                    break;
                case "P":
                    sentMarketState = AppSession.deviceId.equals("T") ? "P-Open" : "Pre-O";
                    break;
                case "O":
                    sentMarketState = "Open";
                    break;
                case "B":
                    sentMarketState = "Break";
                    break;
                case "M":
                    sentMarketState = "Call Mkt";
                    break;
                case "H":
                    sentMarketState = "Halt";
                    break;
                case "R":
                    sentMarketState = "Run-Off";
                    break;
                case "C":
                    sentMarketState = "Close";
                    break;
                default:
                    sentMarketState = Integer.toString(AppSession.tradeModeIndex);
                    break;
            }
        } catch (Exception ex) {
            // A null stateCode makes the string switch throw, which lands here and gives an empty
            // label.
            AppSession.logError("GetSETMarketStateString", ex);
            sentMarketState = "";
        }
        return sentMarketState;
    }

    /**
     * Turns a numeric or mixed state code into display text. Some codes share one label: "7" and
     * "9" both show "Pre-O", and "8" and "20" both show "Break".
     */
    private String getTfexMarketStateText(String stateTfexCode){

        String sentTfexMarketState = "";
        try {
            switch (stateTfexCode) {
                case "0":
                    sentTfexMarketState = "Already";
                    break;
                case "3S":
                    sentTfexMarketState = "Start";
                    break;
                case "3C":
                    sentTfexMarketState = "Close";
                    break;
                case "7":
                case "9":
                    sentTfexMarketState = "Pre-O";
                    break;
                case "10":
                    sentTfexMarketState = "Open-2";
                    break;
                case "11":
                    sentTfexMarketState = "Open-1";
                    break;
                case "12":
                    sentTfexMarketState = "Halt";
                    break;
                case "8":
                case "20":
                    sentTfexMarketState = "Break";
                    break;
                case "21":
                    sentTfexMarketState = "Break2";
                    break;
                case "22":
                    sentTfexMarketState = "Break3";
                    break;
                case "23":
                    sentTfexMarketState = "Pre Night";
                    break;
                case "24":
                    sentTfexMarketState = "Night";
                    break;
                case "25":
                    sentTfexMarketState = "Settelment";
                    break;
                case "16":
                    sentTfexMarketState = "Pre Active";
                    break;
                case "18":
                    sentTfexMarketState = "Circuit";
                    break;
                default:
                    // unknown codes are shown as they are
                    sentTfexMarketState = stateTfexCode;
                    break;
            }
        } catch (Exception ex) {
            // A null code makes the switch throw and ends here, giving an empty label.
            AppSession.logError("GetTFEXMarketStateString", ex);
            sentTfexMarketState = "";
        }
        return sentTfexMarketState;

    }

    /**
     * postInvalidate can be called from any thread, which lets the Timer task below request
     * repaints without posting to the UI thread; only the given rectangle is redrawn.
     */
    private void invalidateRect(Rect bounds) {
        view.postInvalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Decodes a drawable from the owning view's resources.
     */
    private Bitmap loadBitmap(int resource) {
        return BitmapFactory.decodeResource(view.getResources(), resource);
    }

    /**
     * Builds every panel and toolbar button once and decides which panels are active for the
     * current favorites mode. Any exception stops the rest of the build and is logged, so the
     * objects after the failing step stay null.
     */
    private void createViews() {
        try {
            // app title and logo
            Bitmap appLogoR = BitmapFactory.decodeResource(view.getResources(), R.drawable.logo);
            // The app logo bar is 3 units taller than barHeight, while the broker logo bar below
            // uses barHeight as it is.
            appLogoBar = new ControlPanel(itemWidth,barHeight + 3);
            appLogoBar.addIconButton(9, "btnlogoapp", appLogoR,"",1,0.4f * scale,13,1.45f *scale, 0, 0, true);
            appLogoBar.getControl("btnlogoapp").fillColor = Color.BLACK;

            // Must run before brokerLogoBar is built, because the button below takes the
            // brokerLogo bitmap.
            loadBrokerLogo();

            // The broker logo button differs from the app logo button only in its bitmap and in
            // the position argument 86.
            brokerLogoBar = new ControlPanel(itemWidth,barHeight);
            brokerLogoBar.addIconButton(9, "btnlogobroker", brokerLogo,"",86,0.4f * scale,13,1.45f *scale, 0, 0, true);
            brokerLogoBar.getControl("btnlogobroker").fillColor = Color.BLACK;

            // Label keys here are what the update methods look up; renaming one here without
            // renaming it there makes getItem fail inside their try blocks.
            setIndexPanel = new ChartView("itemsSetIndex",scale, itemWidth, barHeight, 15f, 0.1f, 38f, 2f);
            setIndexPanel.addLabel("setname","SET", 16f, 0.1f, 1f, 5, Color.rgb(255, 215, 0), 4f, true, Paint.Align.LEFT);
            setIndexPanel.addLabel("set_index", "0.00", 21f, 0.1f, 1f, 9, Color.YELLOW, 3f, false, Paint.Align.RIGHT);
            setIndexPanel.addLabel("set_chg", "0.00", 32f, 0.1f, 1f, 7, Color.YELLOW, 0f, false, Paint.Align.LEFT);
            setIndexPanel.addLabel("set_pchg", "0.00", 32f, 1f, 1f, 7, Color.YELLOW, 0f, false, Paint.Align.LEFT);
            setIndexPanel.addLabel("set_totval", "0.00", 21f, 1f, 1f, 9, Color.LTGRAY, -2f, false, Paint.Align.RIGHT);
            setIndexPanel.addLabel("@mkt", "", 16f, 1f, 1f, 7, Color.CYAN, -2f, false, Paint.Align.LEFT);

            //Set50 Panel

            set50Panel = new ChartView("itemsSet50Index",scale, itemWidth, barHeight, 38.5f, 0.1f, 65.5f, 2f);
            // These label keys carry a "2" suffix so they differ from setIndexPanel's keys;
            // updateSetIndex2 uses these exact names.
            set50Panel.addLabel("@setname2","SET50",39.5f, 0.1f, 1f, 9, Color.rgb(255, 215, 0), 3f, true, Paint.Align.LEFT);
            set50Panel.addLabel("set_index2", "0.00", 48.5f, 0.1f, 1f, 8, Color.YELLOW, 2f, false, Paint.Align.RIGHT);
            set50Panel.addLabel("set_chg2", "0.00", 58.5f, 0.1f, 1f, 9, Color.YELLOW, 0f, false, Paint.Align.LEFT);
            set50Panel.addLabel("set_pchg2", "0.00", 58.5f, 1f, 1f, 9, Color.YELLOW, 0f, false, Paint.Align.LEFT);
            set50Panel.addLabel("set_totval2", "0.00", 48.5f, 1f, 1f, 8, Color.LTGRAY, -2f, false, Paint.Align.RIGHT);

            //MarketState

            marketStatePanel = new ChartView("itemsMarketState",scale, itemWidth, barHeight, 66f, 0.1f, 80f, 2f);
            // "setmarketstate" is the only label here, written by updateMarketState on device "T"
            // when extended favorites is off.
            marketStatePanel.addLabel("setmarketstate","", 66f, 0.6f, 1f, 14, Color.CYAN, 7f, false, Paint.Align.CENTER);

            //TFEX Panel

            tfexPanel = new ChartView("itemsSetIndex3",scale, itemWidth, barHeight, 38.5f, 0.1f, 80f, 2f);
            // tfexPanel shares the horizontal range that starts at 38.5 with set50Panel, and the
            // enabled flags below make only one of them active at a time.
            tfexPanel.addLabel("@setname3","TXI",38.5f, 0.1f, 1f, 7, Color.rgb(255, 215, 0), 3f, true, Paint.Align.LEFT);
            tfexPanel.addLabel("@tfexvol","TFEX Vol", 46.5f, 0.1f, 1f, 8, Color.LTGRAY, -2, false, Paint.Align.LEFT);
            tfexPanel.addLabel("tfexvol","0.00", 55.5f, 0.1f, 1f, 8, Color.LTGRAY, -5, false, Paint.Align.LEFT);
            tfexPanel.addLabel("@optionvol","Option Vol", 46.5f, 1f, 1f, 7, Color.LTGRAY, -2, false, Paint.Align.LEFT);
            tfexPanel.addLabel("optionvol","0.00", 55.5f, 1f, 1f, 8, Color.LTGRAY, -5, false, Paint.Align.LEFT);
            tfexPanel.addLabel("@oideal", "OI/Deal", 61.5f, 0.1f, 1f, 6, Color.LTGRAY, -2f, false, Paint.Align.LEFT);
            tfexPanel.addLabel("tfexoi", "0.00",  68.5f, 0.1f, 1f, 6, AppSession.ColorPalette.yellowColor, -5f, false, Paint.Align.LEFT);
            tfexPanel.addLabel("@sep", "/",  73.5f, 0.1f, 1f, 1, Color.LTGRAY, -2f, false, Paint.Align.LEFT);
            tfexPanel.addLabel("deal", "0.00", 74.5f, 0.1f, 1f, 5, AppSession.ColorPalette.yellowColor, -5f, false, Paint.Align.RIGHT);
            tfexPanel.addLabel("@oi","OI", 61.5f, 1f, 1f, 7, Color.LTGRAY, -2f, false, Paint.Align.LEFT);
            tfexPanel.addLabel("oi", "0.00",  68.5f, 1f, 1f, 11, AppSession.ColorPalette.yellowColor, -5f, false, Paint.Align.RIGHT);
            tfexPanel.addLabel("@mkt", "", 38.5f, 1f, 1f, 7, Color.CYAN, -2f, false, Paint.Align.LEFT);

            // Extended favorites swaps set50Panel and marketStatePanel out for tfexPanel; draw
            // likewise draws tfexPanel only in that mode.
            if(AppSession.isExtendedFavorites){
                set50Panel.enabled = false;
                marketStatePanel.enabled = false;
                tfexPanel.enabled = true;
            }else{
                set50Panel.enabled = true;
                marketStatePanel.enabled = true;
                tfexPanel.enabled = false;
            }

            // tfexPanel gets no listener, so its repaints come only from updateTfexIndex's own
            // invalidate.
            setIndexPanel.setListener(panelListener);
            set50Panel.setListener(panelListener);
            marketStatePanel.setListener(panelListener);

            // menu tabs
            menuBar = new ControlPanel(itemWidth,barHeight - 2.5f);


            // Each button gets its position index, its pressed and normal bitmaps and the same
            // size arguments; creating a button only puts it in barButtons, and initMenuTabs
            // decides what is shown.
            barButtons.put("My List", menuBar.createToolBarButton("My List", 0, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_mylist_roll), loadBitmap(R.drawable.bar_mylist),true));
            barButtons.put("Bids", menuBar.createToolBarButton("Bids", 1, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_bids_roll), loadBitmap(R.drawable.bar_bids),true));
            barButtons.put("Summary", menuBar.createToolBarButton("Summary", 2, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_summary_roll), loadBitmap(R.drawable.bar_summary),true));
            barButtons.put("Market", menuBar.createToolBarButton("Market", 3, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_market_roll), loadBitmap(R.drawable.bar_market),true));
            barButtons.put("Buy/Sell", menuBar.createToolBarButton("Buy/Sell", 4, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_buy_sell_roll), loadBitmap(R.drawable.bar_buy_sell),true));
            barButtons.put("AutoTrade", menuBar.createToolBarButton("AutoTrade", 5, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_autotrade_roll), loadBitmap(R.drawable.bar_autotrade),true));
            barButtons.put("Portfolio", menuBar.createToolBarButton("Portfolio", 6, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_portfolio_roll), loadBitmap(R.drawable.bar_portfolio),true));

            // The "." button exists only for broker ids 15 and 8; initMenuTabs adds it when a
            // third party is opened.
            if (AppSession.brokerId == 15) {
                barButtons.put(".", menuBar.createToolBarButton(".", 7, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_research_tns), loadBitmap(R.drawable.bar_research_tns),true));
            } else if (AppSession.brokerId == 8) {
                barButtons.put(".", menuBar.createToolBarButton(".", 7, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_research_asp), loadBitmap(R.drawable.bar_research_asp),true));
            }
            barButtons.put("More", menuBar.createToolBarButton("More", 8, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_more_roll), loadBitmap(R.drawable.bar_more),true));
            barButtons.put("Logout", menuBar.createToolBarButton("Logout", 9, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_logout_roll), loadBitmap(R.drawable.bar_logout),true));
            // The "i" button is the only one created with false as the last argument and with the
            // same bitmap for both states.
            barButtons.put("i", menuBar.createToolBarButton("i", 10, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_inteligent), loadBitmap(R.drawable.bar_inteligent),false));
            barButtons.put("Graph", menuBar.createToolBarButton("Graph", 11, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_graph_roll), loadBitmap(R.drawable.bar_graph),true));

            barButtons.put("Notification", menuBar.createToolBarButton("Notification", 12, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_notification_roll), loadBitmap(R.drawable.bar_notification),true));
            barButtons.put("Ticker", menuBar.createToolBarButton("Ticker", 13, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_ticker_roll), loadBitmap(R.drawable.bar_ticker),true));
            barButtons.put("News", menuBar.createToolBarButton("News", 14, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_news_roll), loadBitmap(R.drawable.bar_news),true));
            barButtons.put("Finance", menuBar.createToolBarButton("Finance", 15, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_finance_roll), loadBitmap(R.drawable.bar_finance),true));
            barButtons.put("Setting", menuBar.createToolBarButton("Setting", 16, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_setting_roll), loadBitmap(R.drawable.bar_setting),true));

            // At most one service button is created, always at index 17, and its key depends on
            // brokerId; initMenuTabs checks saved tabs against these same five keys.
            if (AppSession.isDerivativeEnabled) {

                switch (AppSession.brokerId) {
                    case 1:
                        barButtons.put("NOMURA", menuBar.createToolBarButton("NOMURA", 17, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_e_service_nomura_roll), loadBitmap(R.drawable.bar_e_service_nomura),true));
                        break;
                    case 16:
                        barButtons.put("gService", menuBar.createToolBarButton("gService", 17, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_e_service_roll), loadBitmap(R.drawable.bar_e_service),true));
                        break;
                    case 19:
                    case 89:
                        barButtons.put("KS Service", menuBar.createToolBarButton("KS Service", 17, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_e_service_roll), loadBitmap(R.drawable.bar_e_service),true));
                        break;
                    case 12:
                        barButtons.put("YT Services", menuBar.createToolBarButton("YT Services", 17, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_e_service_roll), loadBitmap(R.drawable.bar_e_service),true));
                        break;
                    default:
                        barButtons.put("e-Service", menuBar.createToolBarButton("e-Service", 17, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_e_service_roll), loadBitmap(R.drawable.bar_e_service),true));
                        break;
                }
            }

            // "Learning History" exists only when function logging is on, so a saved tab list
            // naming it finds no button otherwise.
            if (AppSession.isFunctionLogEnabled) {
                barButtons.put("Learning History", menuBar.createToolBarButton("Learning History", 18, 24f*scale, 10f, 2.2f*scale, loadBitmap(R.drawable.bar_lh_roll), loadBitmap(R.drawable.bar_lh),true));
            }


            // Runs after all buttons are in barButtons, because it looks them up by name.
            initMenuTabs();


            //send order button
            if (!AppSession.currentAccountType.equals("C")) {

                // For any account type other than "C", the order-related controls are hidden, and
                // sending orders is also disabled when there is no network.
                menuBar.getControl("vieworder").visible = false;
                menuBar.getControl("portfolio").visible = false;
                menuBar.getControl("sendorder").visible = false;
                if (!AppSession.isNetworkAvailable)
                    menuBar.getControl("sendorder").enabled = false;
            }

            menuBar.setOrder(3);

        } catch (Exception ex) {
            AppSession.logError("OnInit", ex);
        }
    }



    /**
     * The broker logo resource id comes from the session; the bitmap is kept in a field so onExit
     * can recycle it.
     */
    private void loadBrokerLogo() {
        int resId = AppSession.getBrokerLogoRes();
        brokerLogo = BitmapFactory.decodeResource(view.getResources(), resId);
    }

    /**
     * Repeats the panel rotation every 7000 ms, with the first run at once, on the Timer's own
     * thread.
     */
    private void startTimer()
    {
        // The existing Timer is reused, so each call adds another task to it; onExit's cancel
        // drops all of them together.
        if (refreshTimer == null)
            refreshTimer = new Timer();
        // With a period of 7000, each index name stays on screen for about 7 seconds before the
        // next rotation step.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                
                //switch between set index
                if(AppSession.isExtendedFavorites){
                    // Both the set index and TFEX panels rotate in extended mode; otherwise only
                    // set50Panel rotates, because setIndexPanel always shows ".SET" in that mode.
                    updateSetIndex();
                    updateTfexIndex();
                }else {
                    updateSetIndex2();
                }
                

            }
        }, 0, 7000);
    }

    /**
     * Tears down in a fixed order and leaves the object unusable: every field it touches is set to
     * null, and any later call fails inside its own try block.
     */
    public void onExit() {

        AppSession.logDebug("MenuViewEx.OnExit()");

        try {

            // The timer goes first so no further ticks reach the panels nulled below; a tick
            // already running is not interrupted by cancel.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            quoteType = null;

            if (menuItems != null) {
                menuItems.clear();
                menuItems = null;
            }

            // Every pooled button is released, including those that initMenuTabs never put on the
            // bar.
            if (barButtons != null) {
                for (Map.Entry<String, ControlPanel.Control> entry : barButtons.entrySet()) {
                    entry.getValue().release();
                }
                barButtons.clear();
                barButtons = null;
            }

            if (brokerLogo != null) {
                brokerLogo.recycle();
                brokerLogo = null;
            }

            if (menuBar != null) {
                menuBar.dispose();
                menuBar = null;
            }

            if (appLogoBar != null) {
                appLogoBar.dispose();
                appLogoBar = null;
            }

            if (brokerLogoBar != null) {
                brokerLogoBar.dispose();
                brokerLogoBar = null;
            }

            if (setIndexPanel != null) {
                setIndexPanel.release();
                setIndexPanel = null;
            }

            if (set50Panel != null) {
                set50Panel.release();
                set50Panel = null;
            }

            if (tfexPanel != null) {
                tfexPanel.release();
                tfexPanel = null;
            }

            if (marketStatePanel != null) {
                marketStatePanel.release();
                marketStatePanel = null;
            }

            // Cleared last, because nothing above needs it.
            view = null;

        } catch (Exception ex) {
            AppSession.logError("MenuViewEx.OnExit()", ex);
        }

    }

    /**
     * First fill when the screen is entered. In extended-favorites mode, the updateSetIndex call
     * already moves the rotation one step.
     */
    public void onEnter() {
        updateSetIndex();
        // Only device "T" rotates panels on a timer; other devices refresh only through onUpdate
        // and onMessage.
        if(AppSession.deviceId.equals("T")){
            startTimer();
        }
        // Runs after updateSetIndex, so the "@mkt" state label is written after the index values.
        updateMarketState();

        // updateTfexIndex returns at once off device "T", so this call has an effect only on "T".
        if(AppSession.isExtendedFavorites){

            updateTfexIndex();
        }
    }

    /**
     * Refreshes the set index and market state together; in extended mode this also advances the
     * set index rotation.
     */
    public void onUpdate() {

        updateSetIndex();
        updateMarketState();
    }

    /**
     * Draw order matters: later panels paint over earlier ones, so setIndexPanel and the menu bar
     * end on top.
     */
    public void draw(Canvas g, Paint p) {
        try {


            appLogoBar.draw(g, p);
            brokerLogoBar.draw(g, p);

            // The separator line and the extra panels exist only on device "T".
            if(AppSession.deviceId.equals("T")){

                p.setColor(Color.LTGRAY);

                // A full-width line at 2.1 * scale, drawn in light gray set on the shared Paint
                // just before it.
                g.drawLine(0, 2.1f * scale, screenWidth  , 2.1f * scale, p);
                set50Panel.draw(g, p);

                if(AppSession.isExtendedFavorites){
                    tfexPanel.draw(g, p);
                }
                marketStatePanel.draw(g, p);

            }

            // Drawn on every device type, after the "T"-only panels.
            setIndexPanel.draw(g, p);
            menuBar.draw(g, p);


        } catch (Exception ex) {
            AppSession.logError("Main.onDraw()", ex);
        }
    }

    /**
     * Only the toolbar receives touches; the panels get clicks through their own listener, not
     * through this method.
     */
    public void onTouch(MotionEvent e) {
        try {
            menuBar.onTouch(e);
        } catch (Exception ex) {
            AppSession.logError("MenuView.OnTouch", ex);
        }
    }

    /**
     * Reacts to pushed messages by code. A message with code "IS" is cast to IsMessage, so that
     * code must always come as that type.
     */
    public void onMessage(Message messager) {
        try {
            switch (messager.getCode()) {
                case "IS":
                    // Only the ".SET" index, after trimming, triggers a refresh; in extended mode
                    // each such message also advances the rotation.
                    if (((IsMessage) messager).name.trim().equals(".SET"))
                        updateSetIndex();
                    break;
                // Both "MT" and "SC" lead to a market-state refresh.
                case "MT":
                case "SC":
                    updateMarketState();
                    break;
            }


        } catch (Exception ex) {
            AppSession.logError("MenuView.ReceiveMessage", ex);
        }
    }

    /**
     * Shows the push or pull mode. On device "T" the green text marks the active mode; elsewhere
     * one fill color marks the "push" button.
     */
    public void setPushColor(boolean isPush)
    {
        try {

            if(AppSession.deviceId.equals("T")){

                // Push counts as active only when a connection exists and reports connected;
                // otherwise "pull" turns green even though push was asked for.
                if (isPush) {
                    if (AppSession.activeConnection != null && AppSession.activeConnection.isConnected())
                    {
                        menuBar.getControl("push").textColor = Color.GREEN;
                        menuBar.getControl("pull").textColor = Color.LTGRAY;
                    }
                    else
                    {
                        menuBar.getControl("push").textColor = Color.LTGRAY;
                        menuBar.getControl("pull").textColor = Color.GREEN;
                    }

                }
                else {
                    menuBar.getControl("push").textColor = Color.LTGRAY;
                    menuBar.getControl("pull").textColor = Color.GREEN;
                }

                invalidateRect(this.menuBar.getBounds("push"));
                invalidateRect(this.menuBar.getBounds("pull"));

            }
            else{

                // Green means push mode with a live connection, red means push mode without one,
                // and yellow means pull mode.
                if (isPush) {
                    if (AppSession.activeConnection != null && AppSession.activeConnection.isConnected())
                        menuBar.getControl("push").fillColor = Color.GREEN;
                    else
                        menuBar.getControl("push").fillColor = Color.RED;
                }
                else
                    menuBar.getControl("push").fillColor = Color.YELLOW;
                invalidateRect(this.menuBar.getBounds("push"));
            }

        } catch (Exception ex) {
            AppSession.logError("SetColorPushMode", ex);
        }
    }

    /**
     * Rebuilds the toolbar from the saved tab list, falling back to the default list when the
     * saved one does not fit the session, then adds the fixed buttons and the push/pull pair.
     */
    public void initMenuTabs()
    {
        try
        {
            String defaultTabsStr = AppSession.getDefaultMenu();

            // The preference key is per broker and per login, for example "menu_15_<user>"; with
            // no saved value, the default list is used.
            String menuTabsStr = AppSession.prefs.getString("menu_" + AppSession.brokerId + "_" + AppSession.loginUserId, defaultTabsStr);
            AppSession.logDebug("menuString1 = " + menuTabsStr);
            // Tabs are separated by ";" and each must match a key in barButtons.
            String[] menuTabs = menuTabsStr.split(";");

            // fall back to the default menu when the saved tabs don't match the service tab setting
            if (!AppSession.isDerivativeEnabled) {

                // A saved list with any service tab while services are off would show a button
                // that was never created.
                if (Arrays.asList(menuTabs).contains("YT Services") ||
                        Arrays.asList(menuTabs).contains("NOMURA") ||
                        Arrays.asList(menuTabs).contains("gService") ||
                        Arrays.asList(menuTabs).contains("KS Service") ||
                        Arrays.asList(menuTabs).contains("e-Service") ) {
                    AppSession.logDebug("GetDefaultMenuByBroker1" + defaultTabsStr);
                    menuTabs = defaultTabsStr.split(";");
                    menuTabsStr = defaultTabsStr;
                }

            } else {
                // With services on, a saved list naming none of the five service keys is replaced
                // so the service tab can appear.
                if ((!Arrays.asList(menuTabs).contains("YT Services") &&
                        !Arrays.asList(menuTabs).contains("NOMURA") &&
                        !Arrays.asList(menuTabs).contains("gService") &&
                        !Arrays.asList(menuTabs).contains("KS Service") &&
                        !Arrays.asList(menuTabs).contains("e-Service") )) {
                    AppSession.logDebug("GetDefaultMenuByBroker2" + defaultTabsStr);
                    menuTabs = defaultTabsStr.split(";");
                    menuTabsStr = defaultTabsStr;
                }
            }

            // Only the character length is compared: a saved list with the same length as the
            // default, such as a pure reorder, is kept. Any other length falls back to the default
            // tabs, while menuTabsStr stays as saved.
            if (defaultTabsStr.length() != menuTabsStr.length()) {
                menuTabs = defaultTabsStr.split(";");
            } else {
                defaultTabsStr = menuTabsStr;
            }

            // Controls are cleared before adding, so calling this again replaces the bar instead
            // of adding to it.
            this.menuBar.clearControls();

            AppSession.logDebug("menuString2 = " + defaultTabsStr);

            // With a third party opened, only the first six tabs are used and "." follows.
            // Otherwise the first seven are used. A list with fewer entries throws an index
            // exception, which is logged, and the buttons after that point are not added.
            if (AppSession.isThirdPartyOpened) {
                for (int i = 0; i < 6; i++) {
                    this.menuBar.addToolBarButton(menuTabs[i], barButtons.get(menuTabs[i]));
                }
                this.menuBar.addToolBarButton(".", barButtons.get("."));
            } else {
                for (int i = 0; i < 7; i++) {
                    this.menuBar.addToolBarButton(menuTabs[i], barButtons.get(menuTabs[i]));
                }
            }

            // These three buttons follow the chosen tabs every time, whatever the saved list
            // holds.
            this.menuBar.addToolBarButton("More", barButtons.get("More"));
            this.menuBar.addToolBarButton("Logout", barButtons.get("Logout"));
            this.menuBar.addToolBarButton("i", barButtons.get("i"));

            // "push" and "pull" are stacked at the same horizontal position 80.8, one row apart:
            // the first at 0, the second at scale.
            this.menuBar.addSimpleButton(7, "push", "PUSH", 80.8f, 0, 3.9f, scale);
            this.menuBar.addSimpleButton(7, "pull", "PULL", 80.8f, scale, 3.9f, scale);
            this.menuBar.getControl("push").textColor = Color.LTGRAY;
            this.menuBar.getControl("push").fillColor = Color.BLACK;
            // The text size follows barHeight, 5 units smaller, so both labels fit inside the bar
            // height.
            this.menuBar.getControl("push").textSize = barHeight - 5f;
            this.menuBar.getControl("pull").textColor = Color.LTGRAY;
            this.menuBar.getControl("pull").fillColor = Color.BLACK;
            this.menuBar.getControl("pull").textSize = barHeight - 5f;

        }
        catch (Exception ex)
        {
            AppSession.logError("initMenuTab", ex);
        }
    }

}
