package sti.i2trade.android.viewEx;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ViewPage;
import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.DragListener;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;

/**
 * The order entry page. initView sets up the price, bid/offer, info, last sale, order, history and
 * deal panels, for stock or TFEX. It stays inert until initialized is set.
 */
public class OrderEntryView implements ViewPage {
  private Rect bounds;
  private int backgroundColor;
  private boolean initialized = false;

  /**
   * These views stay null until initView succeeds. Any code that runs earlier, or after a failed
   * init, has to check for null.
   */
  private ChartView averageTable = null, askTable = null, dataPanel = null;
  private TableView bidAskPanel = null, accountPanel = null;
  private ControlPanel splashPanel = null, barPanel = null, actionPanel = null;
  private TableView alertRequest = null;
  private ChartView bidView = null, askView = null;
  private TableView bidRequest = null, askRequest = null, depthRequest = null;

  /**
   * These fields are package-private, so other classes in this package can read the decoded
   * bitmaps. decodeResource returns null when a resource cannot be decoded.
   */
  Bitmap bitmapOne = null, bitmapDown = null, bitmapFlat = null,
      backgroundBitmap = null, autoStopIcon = null;

  private final GridRowListener orderListener;
  private final ClickListener bidListener, askListener;
  private final SelectionListener buttonListener;
  private final DragListener dataFormat;
  private final ChartListener pageData;
  private String currentSymbol;
  private DataSet depthHolder;
  private final HistoryTask historyTask;
  private final MainViewEx mainView;
  private final float cellWidth;
  private final float baseHeight;
  private final float marginBottom;
  private final float bottomPadding;

  /**
   * Builds every panel, table and bitmap in one try block. If any step throws, the exception is
   * only logged and every later step is skipped, so the fields built after the failure stay null
   * and initOrderBox is never reached. Callers that draw or route events must cope with partly
   * built state.
   */
  private void initView() {
    try {
      // Local copies of the layout metrics. All the panels are sized from these values.
      float cell = cellWidth;
      float base = baseHeight;
      float bottomY = marginBottom;
      backgroundColor =
          AppSession.appResources.getColor(R.color.colorBackground);
      bitmapOne =
          BitmapFactory.decodeResource(AppSession.appResources,
              R.drawable.search_symbol);
      bitmapDown =
          BitmapFactory.decodeResource(AppSession.appResources, R.drawable.pressbt);
      bitmapFlat =
          BitmapFactory.decodeResource(AppSession.appResources, R.drawable.unpressbt);
      autoStopIcon =
          BitmapFactory.decodeResource(AppSession.appResources,
              R.drawable.checkbox_uncheck);
      backgroundBitmap =
          BitmapFactory.decodeResource(AppSession.appResources,
              R.drawable.checkbox_checked);

      // ===== Top Price Panel =====
      averageTable =
          new ChartView("intzaPrice", cell, bottomY, base, 0.0F, 2.2F,
              38.0F, 4.2F);

      // Named labels whose text is "" are value slots filled later by name. Labels whose names
      // start with "@" hold fixed captions. Keep each name unique within its view, because lookups
      // go by name.
      averageTable.addLabel("stockname", "", 0.5F, 2.0F,
          1.0F, 20.0F, 0xFFCCCCCC, -10.0F, false, Paint.Align.LEFT);

      averageTable.addLabel("last", "", 15.0F, 3.2F,
          1.0F, 9.0F, AppSession.ColorPalette.yellowColor, 9.0F, false,
          Paint.Align.RIGHT);

      averageTable.addLabel("chg", "", 25.5F, 2.6000001F,
          1.0F, 7.0F, AppSession.ColorPalette.yellowColor, -1.0F, false,
          Paint.Align.LEFT);

      averageTable.addLabel("pchg", "", 25.5F, 3.2F,
          1.0F, 7.0F, AppSession.ColorPalette.yellowColor, -1.0F,
          false, Paint.Align.LEFT);

      // The caption and the value share x = 31 and right alignment, one row apart (2.3 and 3.2),
      // so they line up on the right edge.
      averageTable.addLabel("@avg", "Avg", 31.0F, 2.3F,
          1.0F, 7.0F, 0xFFCCCCCC, 0.0F, false, Paint.Align.RIGHT);

      averageTable.addLabel("avg", "", 31.0F, 3.2F,
          1.0F, 7.0F, AppSession.ColorPalette.yellowColor, 0.0F, false,
          Paint.Align.RIGHT);

      // ===== Bid / Ask Table =====
      bidAskPanel =
          new TableView("intzaTP", 0.5F, 4.2F, 37.5F, cell,
              bottomY, base, 5, 5, true, false);
      // Column widths add up to 100 (30 + 20 + 20 + 30). They appear to be shares of the table
      // width, so keep the total at 100 when columns change.
      bidAskPanel.addColumnAligned("bidvol", "Volume", 30.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
      bidAskPanel.addColumnAligned("bid", "Bid", 20.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);
      bidAskPanel.addColumnAligned("offer", "Offer", 20.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);
      bidAskPanel.addColumnAligned("offvol", "Volume", 30.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);
      bidAskPanel.reload();

      // ===== Real-Time Info Panel =====
      askTable =
          new ChartView("intzaInfo", cell, bottomY, base, 38.5F, 2.2F,
              67.0F, 10.2F);

      // This panel uses two columns of captions at 38.5 and 50 with values at 43 and 57. A new row
      // needs a y that is not already taken in that column. Row 8.2, for example, is already used
      // by both IM% and Open1/2.
      askTable.addLabel("@open", "Open", 38.5F, 2.2F,
          1.0F, 5.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("open_vol", "", 43.0F, 2.2F,
          1.0F, 11.0F, Color.WHITE, 0f, false, Paint.Align.RIGHT);

      askTable.addLabel("@buy", "Buy", 38.5F, 3.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("buy_vol", "", 43.0F, 3.2F, 1.0F, 11.0F,
          AppSession.ColorPalette.amberColor, 0.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@sell", "Sell", 38.5F, 4.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("sell_vol", "", 43.0F, 4.2F, 1.0F, 11.0F,
          AppSession.ColorPalette.pinkColor, 0.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@prev", "Prev", 38.5F, 5.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("prev", "", 43.0F, 5.2F, 1.0F, 6.0F,
          AppSession.ColorPalette.yellowColor, -1.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@high", "High", 38.5F, 6.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("high", "", 43.0F, 6.2F, 1.0F, 6.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@low", "Low", 38.5F, 7.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("low", "", 43.0F, 7.2F, 1.0F, 6.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@open1", "Open1/2", 50.0F, 8.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("open1", "", 57.0F, 8.2F, 1.0F, 4.0F,
          0xFF00FFFF, -5.0F, false, Paint.Align.RIGHT);

      // The "/" label sits between two value slots that meet at x = 61 and 62. The left value is
      // right aligned and the right value is left aligned, so the pair reads as "a / b".
      askTable.addLabel("@open2", "/", 61.0F, 8.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("open2", "", 62.0F, 8.2F, 1.0F, 5.0F,
          0xFFFF00FF, -5.0F, false, Paint.Align.LEFT);

      askTable.addLabel("@im", "IM%", 38.5F, 8.2F, 1.0F, 5.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("im", "", 43.0F, 8.2F, 1.0F, 6.0F,
          0xFFFFFF00, -1.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@hl52w", "H/L 52W", 50.0F, 6.2F, 1.0F, 6.0F,
          0xFFCCCCCC, -3.0F, false, Paint.Align.LEFT);

      askTable.addLabel("h52w", "", 57.0F, 6.2F, 1.0F, 4.0F,
          AppSession.ColorPalette.greenColor, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@sep52w", "/", 61.0F, 6.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("l52w", "", 62.0F, 6.2F, 1.0F, 5.0F,
          AppSession.ColorPalette.redColor, -5.0F, false, Paint.Align.LEFT);

      askTable.addLabel("@ceiling", "C/F", 50.0F, 7.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("ceiling", "", 57.0F, 7.2F, 1.0F, 4.0F,
          0xFF00FFFF, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@floor", "/", 61.0F, 7.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("floor", "", 62.0F, 7.2F, 1.0F, 5.0F,
          0xFFFF00FF, -5.0F, false, Paint.Align.LEFT);

      askTable.addLabel("@poclose", "Prj.Cls", 38.5F, 9.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("poclose", "", 43.0F, 9.2F, 1.0F, 6.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      askTable.addLabel("@prjvol", "Prj.Vol", 50.0F, 9.2F, 1.0F, 6.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askTable.addLabel("prjvol", "", 58.0F, 9.2F, 1.0F, 8.5F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      // The pie sits in the right part of the panel, starting at x = 56, between the caption
      // columns. Labels added near that spot would overlap it.
      askTable.addPie("pie", 56.0F, 2.3F, 3.9F, 9.0F, 0.0F);

      // ===== Last Sale Table =====
      accountPanel = new TableView("intzaInfoLS", 67.5F, 2.2F, 32.0F,
          cell, bottomY, base, 7, 7, true, false);
      // Widths 15 + 35 + 20 + 30 again total 100.
      accountPanel.addColumn("side", "B/S", 15.0F, 0.0F, Paint.Align.CENTER);

      accountPanel.addColumnAligned("volume", "Volume", 35.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      accountPanel.addColumnAligned("price", "Price", 20.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      accountPanel.addColumnAligned("time", "Time", 30.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
      accountPanel.reload();

      // ===== TFEX Info Panel =====
      dataPanel =
          new ChartView("intzaInfoTFEX", cell, bottomY, base, 38.5F, 2.2F,
              67.0F, 10.2F);

      dataPanel.addLabel("@open", "Open", 38.5F, 2.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("open_vol", "", 43.0F, 2.2F, 1.0F, 9.0F,
          -1, -2.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@long", "Long", 38.5F, 3.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("long_vol", "", 43.0F, 3.2F, 1.0F, 9.0F,
          AppSession.ColorPalette.amberColor, -2.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@short", "Short", 38.5F, 4.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("short_vol", "", 43.0F, 4.2F, 1.0F, 9.0F,
          AppSession.ColorPalette.pinkColor, -2.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@psettle", "P.Settle", 38.5F, 5.2F, 1.0F, 5.0F,
          -1, -2.0F, false, Paint.Align.LEFT);

      // TFEX values start at 43.5 rather than 43, half a unit right of the stock panel's values.
      dataPanel.addLabel("psettle", "", 43.5F, 5.2F, 1.0F, 7.0F,
          AppSession.ColorPalette.yellowColor, -2.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@basis", "Basis", 38.5F, 6.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("basis", "", 43.5F, 6.2F, 1.0F, 7.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@open1", "Open1", 38.5F, 7.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("open1", "", 43.5F, 7.2F, 1.0F, 7.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@open2", "Open2", 38.5F, 8.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("open2", "", 43.5F, 8.2F, 1.0F, 7.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@open3", "Open3", 38.5F, 9.2F, 1.0F, 5.0F, -1,
          -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("open3", "", 43.5F, 9.2F, 1.0F, 7.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@ceiling", "C/F", 51.0F, 6.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("ceiling", "", 56.0F, 6.2F, 1.0F, 4.0F,
          0xFF00FFFF, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@floor", "/", 60.0F, 6.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("floor", "", 62.0F, 6.2F, 1.0F, 4.5F,
          0xFFFF00FF, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@high", "H/L", 51.0F, 7.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("high", "", 56.0F, 7.2F, 1.0F, 4.0F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@low", "/", 60.0F, 7.2F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("low", "", 62.0F, 7.2F, 1.0F, 4.5F,
          0xFFFFFF00, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@settle", "Settle", 51.0F, 8.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("settle", "", 57.0F, 8.2F, 1.0F, 9.5F,
          AppSession.ColorPalette.yellowColor, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addLabel("@oi", "OI", 51.0F, 9.2F, 1.0F, 5.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      dataPanel.addLabel("oi", "", 57.0F, 9.2F, 1.0F, 9.5F,
          AppSession.ColorPalette.yellowColor, -5.0F, false, Paint.Align.RIGHT);

      dataPanel.addPie("pietfex", 56.0F, 2.3F, 3.9F, 9.0F, 0.0F);

      // ===== Splash Messages and Symbol Search =====
      splashPanel = new ControlPanel(bottomY, base - 0.5F);
      splashPanel.addSimpleButton(5, "splashInfo", "Loading...", 45.0F,
          6.0F * cell, 12.0F, cell * 1.1F);

      splashPanel.addSimpleButton(5, "splashVieworder", "Loading...", 45.0F,
          20.0F * cell, 12.0F, cell * 1.1F);

      splashPanel.addSimpleButton(5, "splashSend", "Sending...", 42.0F,
          13.0F * cell, 16.0F, cell * 1.1F);

      splashPanel.addSimpleButton(5, "splashCancel", "", 10.0F,
          9.0F * cell, 25.0F, cell * 1.2F);

      // All four splash buttons are created hidden. Other code shows them while loading, viewing
      // orders, sending or cancelling, and must hide them again.
      splashPanel.getControl("splashInfo").visible = false;
      splashPanel.getControl("splashVieworder").visible = false;
      splashPanel.getControl("splashSend").visible = false;
      splashPanel.getControl("splashCancel").visible = false;

      // The search icon button is 14 units wide at row 3 and uses black text, so the typed symbol
      // shows against the icon image.
      splashPanel.addIconButton(9, "stock", bitmapOne, "", 0.5F,
          3.0F * cell, 14.0F, cell, 0.0F, 0.0F, true);

      splashPanel.getControl("stock").textColor = Color.BLACK;
      splashPanel.setListener(buttonListener);

      // ===== Order Action Bar =====
      float actionY = 15.6F * cell;
      // Decoded through mainView's resources, not AppSession.appResources like the other bitmaps,
      // so mainView must be non-null by the time initView runs.
      Bitmap refreshBitmap =
          BitmapFactory.decodeResource(mainView.getResources(), R.drawable.refresh);

      // The height is base - 1.0, one unit less than the splash panel and two less than the bar
      // panel. All three share bottomY.
      actionPanel = new ControlPanel(bottomY, base - 1.0F);
      actionPanel.addSimpleButton(2, "@status", "Status :", 0.0F,
          actionY, 6.0F, cell);

      // Shows the current filter text as the button label. The string is read once here.
      actionPanel.addSimpleButton(3, "status", AppSession.orderFilterType, 7.0F,
          actionY, 12.0F, cell);

      actionPanel.addIconButton(9, "reload", refreshBitmap, "", 20.0F,
          actionY, 3.0F, cell, 1.0F, 1.0F, true);

      // A zero background makes the refresh icon button fully transparent. Only its dark gray
      // border outlines it.
      actionPanel.getControl("reload").backgroundColor = 0x0;

      actionPanel.addAlignedButton(1, "history", "History",
          52.0F, actionY, 11.0F, cell, Paint.Align.CENTER);

      actionPanel.addAlignedButton(1, "edit", "Edit",
          64.0F, actionY, 11.0F, cell, Paint.Align.CENTER);

      actionPanel.addAlignedButton(1, "dealinfo", "Deal Info",
          76.0F, actionY, 11.0F, cell, Paint.Align.CENTER);

      actionPanel.addAlignedButton(1, "cancel", "Cancel",
          88.0F, actionY, 11.0F, cell, Paint.Align.CENTER);

      // These visibilities copy the session flags once, at build time. Later changes to
      // isWaitingForRetry or isFirstLaunch do not show until something else sets visible again.
      actionPanel.getControl("history").visible = AppSession.isWaitingForRetry;
      actionPanel.getControl("edit").visible = AppSession.isFirstLaunch;
      actionPanel.getControl("reload").borderColor = Color.DKGRAY;

      actionPanel.setListener(buttonListener);

      // ===== Order Table =====
      alertRequest =
          new TableView("intzaOrder", 0.5F, 16.8F, 99.0F, cell,
              bottomY, base, 9999, 5, true, true);

      // The widths of the visible columns add up to 100. The three hidden columns are extra and do
      // not count.
      alertRequest.addColumnAligned("order_number", "OrderNo", 11.0F,
          0.0F, Paint.Align.LEFT, Paint.Align.LEFT);

      alertRequest.addColumn("side", "B/S", 5.0F, 0.0F, Paint.Align.CENTER);

      alertRequest.addColumnAligned("stock", "Symbol", 13.0F,
          0.0F, Paint.Align.LEFT, Paint.Align.LEFT);

      alertRequest.addColumn("ttf", "TrusteeID", 7.0F, 0.0F,
          Paint.Align.CENTER);

      alertRequest.addColumnAligned("volume", "Volume", 11.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("price", "Price", 8.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("matched", "Matched", 11.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("pubvol", "Iceberg", 11.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumn("status", "Status", 8.0F, 0.0F,
          Paint.Align.CENTER);

      alertRequest.addColumn("time", "Time", 9.0F, 0.0F, Paint.Align.CENTER);

      alertRequest.addColumn("quote", "Quote", 6.0F, 0.0F, Paint.Align.CENTER);

      alertRequest.addColumnAligned("send_date", "", 7.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("key", "", 7.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);

      alertRequest.addColumnAligned("offline", "", 7.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      // These columns are still declared, so rows can carry send date, key and offline values for
      // lookups while they take no screen space. Hide them only after they have been added.
      alertRequest.setColumnVisible("send_date", false);
      alertRequest.setColumnVisible("key", false);
      alertRequest.setColumnVisible("offline", false);

      alertRequest.reload();
      alertRequest.setScrollListener(orderListener);
      alertRequest.setClickListener(bidListener);

      // ===== Order History Table =====
      depthRequest =
          new TableView("intzaHistory", 0.5F, 16.8F, 99.5F, cell,
              bottomY, base, 5, 5, true, true);

      // Widths add up to 100 across the eight history columns.
      depthRequest.addColumn("account", "Account", 10.0F, 0.0F,
          Paint.Align.CENTER);

      depthRequest.addColumnAligned("price", "Price", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      depthRequest.addColumnAligned("volume", "Volume", 15.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      depthRequest.addColumnAligned("iceberg", "Iceberg", 15.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      depthRequest.addColumn("ttf", "TrusteeID", 10.0F, 0.0F,
          Paint.Align.CENTER);

      depthRequest.addColumn("time", "Time", 10.0F, 0.0F, Paint.Align.CENTER);

      depthRequest.addColumn("entry_id", "Change Trader", 15.0F,
          0.0F, Paint.Align.CENTER);

      depthRequest.addColumn("change_detail", "Change Detail", 15.0F,
          0.0F, Paint.Align.CENTER);

      // Title colors are set per column by name, so each new history column needs its own call
      // here.
      depthRequest.setColumnTitleColor("account", Color.WHITE);
      depthRequest.setColumnTitleColor("price", Color.WHITE);
      depthRequest.setColumnTitleColor("volume", Color.WHITE);
      depthRequest.setColumnTitleColor("iceberg", Color.WHITE);
      depthRequest.setColumnTitleColor("ttf", Color.WHITE);
      depthRequest.setColumnTitleColor("time", Color.WHITE);
      depthRequest.setColumnTitleColor("entry_id", Color.WHITE);
      depthRequest.setColumnTitleColor("change_detail", Color.WHITE);

      // Hidden before reload, so the first layout pass does not show it over the order table.
      depthRequest.visible = false;
      depthRequest.reload();
      depthRequest.setScrollListener(orderListener);
      depthRequest.setClickListener(askListener);

      // ===== Deal Info View =====
      bidView =
          new ChartView("intzaDeal", cell, bottomY, base, 0.0F,
              17.0F, 70.0F, 23.0F);

      // The labels form three caption groups at x = 0, 23 and 47, each with a ":" separator 7 or 8
      // units to the right and a value one unit later. Reject Desc gets a width of 62 so it can
      // run across all three groups.
      bidView.addLabel("@orderno", "Order No", 0.0F, 17.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep1", ":", 7.0F, 17.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("orderno", "", 8.0F, 17.0F, 1.0F, 14.0F,
          AppSession.ColorPalette.yellowColor, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@side", "Side", 0.0F, 18.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep2", ":", 7.0F, 18.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("side", "", 8.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@stock", "Symbol", 0.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep3", ":", 7.0F, 19.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("stock", "", 8.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@volume", "Volume", 0.0F, 20.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep4", ":", 7.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("volume", "", 8.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@price", "Price", 0.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep5", ":", 7.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("price", "", 8.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@rejectdes", "Reject Desc", 0.0F, 22.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep6", ":", 7.0F, 22.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("rejectdes", "", 8.0F, 22.0F, 1.0F, 62.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@published", "Iceberg", 23.0F, 17.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep7", ":", 31.0F, 17.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("published", "", 32.0F, 17.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@condition", "Condition", 23.0F, 18.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep8", ":", 31.0F, 18.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("condition", "", 32.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@quote", "Quote", 23.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep9", ":", 31.0F, 19.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("quote", "", 32.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@quotetime", "Quote Time", 23.0F, 20.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep10", ":", 31.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("quotetime", "", 32.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@matched", "Matched", 23.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep11", ":", 31.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("matched", "", 32.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@entryid", "Entry ID", 47.0F, 17.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep13", ":", 55.0F, 17.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("entryid", "", 56.0F, 17.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@canceller", "Canceller", 47.0F, 18.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep14", ":", 55.0F, 18.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("canceller", "", 56.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@canceltime", "Cancel Time", 47.0F, 19.0F,
          1.0F, 7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep15", ":", 55.0F, 19.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("canceltime", "", 56.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@type", "Type", 47.0F, 20.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep16", ":", 55.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("type", "", 56.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@terminal", "Terminal", 47.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("@sep17", ":", 55.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      bidView.addLabel("terminal", "", 56.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      // The deal view is display only. With enabled false it shows the selected order's fields and
      // takes no input.
      bidView.enabled = false;

      // ===== Matched Deal Table =====
      bidRequest =
          new TableView("intzaMD", 70.5F, 17.0F, 29.5F, cell,
              bottomY, base - 2.0F, 5, 5, true, true);

      // Widths 22 + 30 + 22 + 26 add up to 100.
      bidRequest.addColumn("confirm", "Confirm", 22.0F, 0f,
          Paint.Align.CENTER);

      bidRequest.addColumnAligned("volume", "Volume", 30.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      bidRequest.addColumnAligned("price", "Price", 22.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      bidRequest.addColumnAligned("time", "Time", 26.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);

      bidRequest.reload();
      bidRequest.setScrollListener(orderListener);
      // Hidden at start, like the history table. Only the scroll listener is attached, so rows
      // here get no click handler.
      bidRequest.visible = false;

      // ===== TFEX Order Table =====
      askRequest =
          new TableView("intzaTFEX", 0.5F, 16.9F, 99.5F, cell,
              bottomY, base, 9999, 5, true, true);

      askRequest.addColumnAligned("order_number", "OrderNo", 10.0F,
          0.0F, Paint.Align.LEFT, Paint.Align.LEFT);

      askRequest.addColumn("pos", "Pos", 7.0F, 0.0F, Paint.Align.CENTER);

      askRequest.addColumn("side", "L/S", 5.0F, 0.0F, Paint.Align.CENTER);

      askRequest.addColumnAligned("series", "Symbol", 13.0F,
          0.0F, Paint.Align.LEFT, Paint.Align.LEFT);

      askRequest.addColumnAligned("volume", "Volume", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("price", "Price", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("matched", "Matched", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("pubvol", "Iceberg", 10.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumn("status", "Status", 9.0F, 0.0F,
          Paint.Align.CENTER);

      askRequest.addColumn("time", "Time", 10.0F, 0.0F, Paint.Align.CENTER);

      askRequest.addColumn("quote", "Quote", 6.0F, 0.0F, Paint.Align.CENTER);

      askRequest.addColumnAligned("send_date", "", 7.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("ordType", "", 7.0F,
          0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);

      askRequest.addColumnAligned("key", "", 7.0F, 0.0F,
          Paint.Align.RIGHT, Paint.Align.RIGHT);

      // send_date and key are hidden here, and ordType stays as declared.
      askRequest.setColumnVisible("send_date", false);
      askRequest.setColumnVisible("key", false);
      askRequest.setScrollListener(orderListener);
      askRequest.setClickListener(bidListener);
      askRequest.reload();

      // ===== TFEX Deal Info View =====
      askView =
          new ChartView("intzaDealTFEX", cell, bottomY, base, 0.0F,
              17.0F, 70.0F, 23.0F);

      // This mirrors the stock deal view's grid. Only the middle and right groups hold different
      // fields.
      askView.addLabel("@orderno", "Order No", 0.0F, 17.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep1", ":", 7.0F, 17.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("orderno", "", 8.0F, 17.0F, 1.0F, 14.0F,
          AppSession.ColorPalette.yellowColor, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@side", "Side", 0.0F, 18.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep2", ":", 7.0F, 18.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("side", "", 8.0F, 18.0F, 1.0F, 14.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@stock", "Symbol", 0.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep3", ":", 7.0F, 19.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("stock", "", 8.0F, 19.0F, 1.0F, 14.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@volume", "Volume", 0.0F, 20.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep4", ":", 7.0F, 20.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("volume", "", 8.0F, 20.0F, 1.0F, 14.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      // Uses an offset of -3 where the other captions use -2.
      askView.addLabel("@price", "Price", 0.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -3.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep5", ":", 7.0F, 21.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("price", "", 8.0F, 21.0F, 1.0F, 14.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@rejectdes", "Reject Desc", 0.0F, 22.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep6", ":", 7.0F, 22.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("rejectdes", "", 8.0F, 22.0F, 1.0F, 62.0F, 0xFFFFFF00,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@entryid", "Entry Id", 23.0F, 17.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep7", ":", 31.0F, 17.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("entryid", "", 32.0F, 17.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@validate", "Validate", 23.0F, 18.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep8", ":", 31.0F, 18.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("validate", "", 32.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@type", "Type", 23.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep9", ":", 31.0F, 19.0F, 1.0F, 1.0F, 0xFFCCCCCC,
          -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("type", "", 32.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@quotetime", "Quote Time", 23.0F, 20.0F, 1.0F,
          7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep10", ":", 31.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("quotetime", "", 32.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@matched", "Matched", 23.0F, 21.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep11", ":", 31.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("matched", "", 32.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@stopseries", "Stop Series", 47.0F, 17.0F, 1.0F,
          7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep13", ":", 55.0F, 17.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("stopseries", "", 56.0F, 17.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@stopprice", "Stop Price", 47.0F, 18.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep14", ":", 55.0F, 18.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("stopprice", "", 56.0F, 18.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@stopcon", "Stop Cond", 47.0F, 19.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep15", ":", 55.0F, 19.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("stopcon", "", 56.0F, 19.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@canceller", "Canceller", 47.0F, 20.0F, 1.0F, 7.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep16", ":", 55.0F, 20.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("canceller", "", 56.0F, 20.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@canceltime", "Cancel Time", 47.0F, 21.0F, 1.0F,
          7.0F, 0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("@sep17", ":", 55.0F, 21.0F, 1.0F, 1.0F,
          0xFFCCCCCC, -2.0F, false, Paint.Align.LEFT);

      askView.addLabel("canceltime", "", 56.0F, 21.0F, 1.0F, 14.0F,
          0xFFFFFF00, -2.0F, false, Paint.Align.LEFT);

      // Display only, like the stock deal view above.
      askView.enabled = false;

      // Listeners are attached only after all panels exist, so no callback fires against a
      // half-built view. pageData serves both the stock and TFEX info panels.
      bidAskPanel.setRefreshListener(pageData);
      askTable.setChartListener(pageData);
      averageTable.setChartListener(pageData);
      dataPanel.setChartListener(pageData);
      // askTable gets the click listener while accountPanel gets the same object as a drag
      // listener. Both go through one dataFormat instance.
      askTable.setClickListener(dataFormat);
      accountPanel.setDragListener(dataFormat);

      // ===== Separator Bars =====
      barPanel = new ControlPanel(bottomY, base);

      // Both bars span the full 100 width from x = 0 and act only as separators. They are disabled
      // below so they never take touches.
      barPanel.addAlignedButton(7, "bar", "", 0.0F,
          10.3F * cell, 100.0F, cell * 1.3F, Paint.Align.LEFT);

      barPanel.addAlignedButton(7, "barview", "", 0.0F,
          15.4F * cell, 100.0F, cell * 1.4F, Paint.Align.LEFT);

      barPanel.getControl("bar").enabled = false;
      barPanel.getControl("barview").enabled = false;
      barPanel.getControl("barview").backgroundColor =
          AppSession.appResources.getColor(R.color.dark_background);

      // Marks the strip between the two separator bars, from 10.3 to 15.3 rows. For example, with
      // cell = 20 this gives top = 206 and bottom = 306. The right edge is bottomPadding truncated
      // to int, so 719.8 becomes 719.
      bounds =
          new Rect(0, (int) (10.3F * cell), (int) bottomPadding,
              (int) (15.3F * cell));

      // Runs last so that every panel above already exists when the order box is set up. It is
      // skipped whenever any earlier step throws.
      initOrderBox();
    } catch (Exception e) {
      AppSession.logError("InitView", e);
    }
  }

  /**
   * Holds the fields of one order request. Strings default to "" and numbers to 0, never null, so
   * the fields can be joined or compared without null checks.
   */
  private static class OrderParam {
    public String symbol = "";
    public String side = "";
    public String price = "";
    public String account = "";
    /**
     * Volume is a long, so large share counts do not overflow int.
     */
    public long volume = 0L;
    public long icebergVolume = 0L;
    /**
     * The number of decimal places used with price, which is kept here as a string.
     */
    public int decimals = 0;
    public String account2 = "";
    /**
     * A double, unlike price, which is a String. Convert one to the other deliberately.
     */
    public double stopPrice = 0.0;
    public boolean isMarket = false;
    public String priceType = "";
    public String position = "";
    public String activityTime = "";
    public String expiry = "";
    public String channel = "";
    public String remark = "";
  }
}
