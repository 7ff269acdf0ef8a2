/*
 * Shows a quote screen for one stock or one derivatives series: a five-level bid/offer depth
 * table, a last-sale ticker and one of two info panels, with the stock panel or the series panel
 * active at a time. initView builds every table and picks the starting mode from
 * AppSession.orderFilterMarket. updateStockControl or updateTfexControl then load a snapshot
 * DataSet, switch which panel is enabled and redraw the whole view. handleQuote and handleOrder
 * apply live messages only while the public active flag is true, and only when the message matches
 * the current stockInfo.quoteId or tfexSeries.orderId. Each handler redraws just the changed
 * rectangles through postRect. The fields symbol, stockMode, stockInfo and tfexSeries are the
 * state shared by all these paths; clear releases the tables and nulls them.
 */
package sti.i2trade.android.view.quote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.auth.AppSession;
import app.auth.OrderBook.Order;
import app.auth.QuoteBook.Quote;
import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.TableView;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.message.Ca8Message;
import app.message.BigLotMessage;
import app.message.ProjectedPriceMessage;
import app.message.DealMessage;
import app.message.IuMessage;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.OsMessage;
import app.message.SsMessage;
import app.message.ProjectedOpenMessage;
import app.message.TcfMessage;
import app.message.DepthUpdate;
import app.message.TopPriceUpdate;

import java.util.Iterator;

/**
 * The interface is written with its full name because the simple name ChartListener in this file
 * means the imported app.chart.ChartListener, which is the type of the inner listener field.
 */
public class QuoteView extends View implements app.auth.ChartListener {
   /**
    * Gate for handleQuote and handleOrder, which do nothing while it is false. Within this class
    * it starts false and is set only by clear, back to false, so a caller must set it to true
    * before live messages have any effect.
    */
   public boolean active = false;
   private String symbol = "";
   /**
    * Chooses the panel that updateMainBoardValue writes to and whether updateBigLotValue writes at
    * all. It becomes true only when a stock quote with a positive quoteId is found, in initView or
    * updateStockControl.
    */
   private boolean stockMode = false;
   private Paint paint = null;
   private ChartView infoTable = null;
   private ChartView tfexInfoTable = null;
   private TableView topPriceTable = null;
   private TableView lastSaleTable = null;
   private ControlPanel splashTable = null;
   /**
    * Current stock, matched by quoteId in handleQuote. initView keeps at most one of stockInfo and
    * tfexSeries non-null, and handleQuote ignores every message while stockInfo is null.
    */
   private Quote stockInfo = null;
   /**
    * Current derivatives series, matched by orderId in handleOrder, and by underlyingId for index
    * (IU) messages. Its decimals, multiplier and strike price drive the formatting and basis math.
    */
   private Order tfexSeries = null;

   /**
    * Turns a table's own change notice into a partial redraw of that table's rectangle only.
    * ChartView exposes its area as the bounds field, and TableView exposes it through getBounds().
    */
   private final ChartListener listener = new ChartListener() {
      @Override
      public void onViewUpdated(ChartView parent) {
         postRect(parent.bounds);
      }

      @Override
      public void onItemClicked(TableView parent) {
         postRect(parent.getBounds());
      }
   };

   /**
    * Builds all tables right away. initView reads AppSession statics such as chartZoom,
    * chartPadding and the stock and derivative stores, so these must be set before a view is
    * constructed.
    */
   public QuoteView(Context context) {
      super(context);
      initView();
   }

   /**
    * The PrjVol pair and the Biglot pair sit at the same position (x 14.5/22.5, y 17.9), so
    * exactly one pair is made visible. PrjVol shows while AppSession.lastErrorMessage is "P" or
    * "M", and Biglot shows in any other state. A null lastErrorMessage throws, the error is
    * logged, and the visibility stays as it was.
    */
   private void setVisibleControl() {
      try {
         if (AppSession.lastErrorMessage.equals("P") || AppSession.lastErrorMessage.equals("M")) {
            infoTable.getItem("@prjvol").visible = true;
            infoTable.getItem("prjvol").visible = true;
            infoTable.getItem("@bigvalue").visible = false;
            infoTable.getItem("bigvalue").visible = false;
         } else {
            infoTable.getItem("@prjvol").visible = false;
            infoTable.getItem("prjvol").visible = false;
            infoTable.getItem("@bigvalue").visible = true;
            infoTable.getItem("bigvalue").visible = true;
         }
      } catch (Exception ex) {
         AppSession.logError("setVisibleControl", ex);
      }
   }

   /**
    * Invalidates only the given rectangle instead of the whole view. Android allows postInvalidate
    * to be called from a non-UI thread, which lets message handlers call this directly.
    */
   private void postRect(Rect ft) {
      postInvalidate(ft.left, ft.top, ft.right, ft.bottom);
   }

   /**
    * Writes one side of the derivatives depth table, where row 0 to row 4 hold levels 1 to 5.
    * Nothing changes unless the trimmed series equals tfexSeries.orderName, so a null tfexSeries
    * throws and is logged. bid3 "B" fills the bid columns, "A" fills the offer columns, and any
    * other value changes nothing. A volume of -1 leaves that level as it was, which allows partial
    * updates. For example, volume2 = -1 with volume3 = 500 keeps row 1 and rewrites row 2.
    */
   public void updateTopPriceTfex(String series, String bid3, String price1, String price2, String price3, String price4, String price5, long volume1, long volume2, long volume3, long volume4, long volume5, Order seriesInfo) {
      try {
         if (series.trim().equals(tfexSeries.orderName)) {
            int inx;
            if (bid3.equals("B")) {
               inx = TradeHelper.getPriceTrendFromText(price1, seriesInfo);
               if (volume1 != -1L) {
                  topPriceTable.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
                  // When TradeHelper.isEmptyVolume reports the level empty, the price cell shows
                  // the fixed text "0.00" and not the formatted price. The trend color is still
                  // applied.
                  if (!TradeHelper.isEmptyVolume(volume1, price1)) {
                     topPriceTable.getCell(0, "bid").label = ValueFormatter.formatNumber(price1, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(0, "bid").label = "0.00";
                  }

                  // The trend value is stored in color on both the volume and price cell so the
                  // pair is colored alike.
                  topPriceTable.getCell(0, "bidvol").color = inx;
                  topPriceTable.getCell(0, "bid").color = inx;
               }

               if (volume2 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price2, seriesInfo);
                  topPriceTable.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume2, price2)) {
                     topPriceTable.getCell(1, "bid").label = ValueFormatter.formatNumber(price2, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(1, "bid").label = "0.00";
                  }

                  topPriceTable.getCell(1, "bidvol").color = inx;
                  topPriceTable.getCell(1, "bid").color = inx;
               }

               if (volume3 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price3, seriesInfo);
                  topPriceTable.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume3, price3)) {
                     topPriceTable.getCell(2, "bid").label = ValueFormatter.formatNumber(price3, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(2, "bid").label = "0.00";
                  }

                  topPriceTable.getCell(2, "bidvol").color = inx;
                  topPriceTable.getCell(2, "bid").color = inx;
               }

               if (volume4 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price4, seriesInfo);
                  topPriceTable.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume4, price4)) {
                     topPriceTable.getCell(3, "bid").label = ValueFormatter.formatNumber(price4, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(3, "bid").label = "0.00";
                  }

                  topPriceTable.getCell(3, "bidvol").color = inx;
                  topPriceTable.getCell(3, "bid").color = inx;
               }

               if (volume5 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price5, seriesInfo);
                  topPriceTable.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume5, price5)) {
                     topPriceTable.getCell(4, "bid").label = ValueFormatter.formatNumber(price5, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(4, "bid").label = "0.00";
                  }

                  topPriceTable.getCell(4, "bidvol").color = inx;
                  topPriceTable.getCell(4, "bid").color = inx;
               }
            } else if (bid3.equals("A")) {
               if (volume1 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price1, seriesInfo);
                  topPriceTable.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume1, price1)) {
                     topPriceTable.getCell(0, "offer").label = ValueFormatter.formatNumber(price1, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(0, "offer").label = "0.00";
                  }

                  topPriceTable.getCell(0, "offvol").color = inx;
                  topPriceTable.getCell(0, "offer").color = inx;
               }

               if (volume2 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price2, seriesInfo);
                  topPriceTable.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume2, price2)) {
                     topPriceTable.getCell(1, "offer").label = ValueFormatter.formatNumber(price2, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(1, "offer").label = "0.00";
                  }

                  topPriceTable.getCell(1, "offvol").color = inx;
                  topPriceTable.getCell(1, "offer").color = inx;
               }

               if (volume3 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price3, seriesInfo);
                  topPriceTable.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume3, price3)) {
                     topPriceTable.getCell(2, "offer").label = ValueFormatter.formatNumber(price3, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(2, "offer").label = "0.00";
                  }

                  topPriceTable.getCell(2, "offvol").color = inx;
                  topPriceTable.getCell(2, "offer").color = inx;
               }

               if (volume4 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price4, seriesInfo);
                  topPriceTable.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume4, price4)) {
                     topPriceTable.getCell(3, "offer").label = ValueFormatter.formatNumber(price4, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(3, "offer").label = "0.00";
                  }

                  topPriceTable.getCell(3, "offvol").color = inx;
                  topPriceTable.getCell(3, "offer").color = inx;
               }

               if (volume5 != -1L) {
                  inx = TradeHelper.getPriceTrendFromText(price5, seriesInfo);
                  topPriceTable.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(volume5, true, 9));
                  if (!TradeHelper.isEmptyVolume(volume5, price5)) {
                     topPriceTable.getCell(4, "offer").label = ValueFormatter.formatNumber(price5, seriesInfo.decimals);
                  } else {
                     topPriceTable.getCell(4, "offer").label = "0.00";
                  }

                  topPriceTable.getCell(4, "offvol").color = inx;
                  topPriceTable.getCell(4, "offer").color = inx;
               }
            }
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateTopPriceTFEX", ex);
      }
   }

   @SuppressLint({"ResourceType"})
   public void initView() {
      try {
         // Every table below is scaled by zoom, which is chartZoom enlarged by 5%: for example 20
         // becomes 21. The whole body is a single try, so an exception here stops the remaining
         // tables from being built. Later calls then fail on the null tables and log the error.
         float zoom = AppSession.chartZoom * 1.05F;
         float lineWidth = AppSession.chartLineWidth;
         float padding = AppSession.chartPadding;
         this.paint = new Paint(1);
         this.paint.setAntiAlias(true);
         this.paint.setTextSize(AppSession.chartLineWidth);
         // Chooses the mode. A stock quote with a positive quoteId selects stock mode; otherwise
         // the same code is looked up as a derivatives series. If stockStore is null, neither
         // object is set, stockMode stays false and symbol stays empty.
         if (AppSession.stockStore != null) {
            this.stockInfo = AppSession.stockStore.getQuoteBySymbol(AppSession.orderFilterMarket);
            if (this.stockInfo.quoteId > 0) {
               this.stockMode = true;
               this.tfexSeries = null;
            } else {
               this.stockInfo = null;
               this.tfexSeries = AppSession.derivStore.getByName(AppSession.orderFilterMarket);
               this.stockMode = false;
            }

            this.symbol = AppSession.orderFilterMarket;
         }

         // The splash panel is created with one centered button and starts hidden. onDraw draws it
         // last, so it covers the other tables whenever it is visible.
         this.splashTable = new ControlPanel(padding, lineWidth - 1.0F);
         this.splashTable.addSimpleButton(5, "splashInfo", "Loading...", 10.0F, zoom * 3.0F, 25.0F, zoom * 1.3F);
         this.splashTable.getControl("splashInfo").textColor = -3355444;
         this.splashTable.getControl("splashInfo").fillColor = -12303292;
         this.splashTable.getControl("splashInfo").textAlign = Paint.Align.CENTER;
         this.splashTable.getControl("splashInfo").pressedFillColor = -1;
         this.splashTable.getControl("splashInfo").visible = false;
         // The column widths here are 30/20/20/30, which sum to 100. updateStockControl restores
         // this layout, and updateTfexControl switches it to 24/25/25/24 to widen the price
         // columns.
         this.topPriceTable = new TableView("intzaTP", 0.0F, 0.0F, 45.0F, zoom * 1.05F, padding, lineWidth + 5.0F, 5, 5, true, false);
         this.topPriceTable.addColumnAligned("bidvol", "Volume", 30.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
         this.topPriceTable.addColumnAligned("bid", "Bid", 20.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
         this.topPriceTable.addColumnAligned("offer", "Offer", 20.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
         this.topPriceTable.addColumnAligned("offvol", "Volume", 30.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
         this.topPriceTable.reload();
         // The ticker's rectangle runs vertically from 6.6 × zoom to 10.7 × zoom, truncated to
         // int. With zoom 21 that gives top 138 and bottom 224. Its width is 45 × padding.
         this.lastSaleTable = new TableView("intzaInfoLS", new Rect(0, (int)(6.6F * zoom), (int)(45.0F * padding), (int)(10.7F * zoom)), zoom, lineWidth + 1.0F, 3, 3, true, false);
         this.lastSaleTable.addColumnAligned("side", "B/S", 15.0F, 0.0F, Paint.Align.CENTER, Paint.Align.CENTER);
         this.lastSaleTable.addColumnAligned("volume", "Volume", 35.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
         this.lastSaleTable.addColumnAligned("price", "Price", 25.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
         this.lastSaleTable.addColumnAligned("time", "Time", 24.0F, 0.0F, Paint.Align.RIGHT, Paint.Align.RIGHT);
         this.lastSaleTable.reload();
         this.lastSaleTable.footerLineColor = -7829368;
         // Labels come in pairs. The "@name" item holds the caption and the "name" item holds the
         // value that the update methods write by key. Rows step by 1.0 from y 10.9 to 17.9 in the
         // left columns, while the 52-week and pie items sit at x 32.5 to 33.
         this.infoTable = new ChartView("intzaInfo", zoom, padding, lineWidth + 2.0F, 0.0F, 10.9F, 45.0F, 20.0F);
         this.infoTable.addLabel("@prior", "Prev", 0.0F, 10.9F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("prior", "", 6.0F, 10.9F, 1.0F, 7.5F, AppSession.ColorPalette.yellowColor, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@high", "High", 0.0F, 11.9F, 1.0F, 5.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("high", "", 6.0F, 11.9F, 1.0F, 7.5F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@low", "Low", 0.0F, 12.9F, 1.0F, 5.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("low", "", 6.0F, 12.9F, 1.0F, 7.5F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@ceiling", "Ceiling", 0.0F, 13.9F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("ceiling", "", 6.0F, 13.9F, 1.0F, 7.5F, AppSession.ColorPalette.cyanColor, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@floor", "Floor", 0.0F, 14.9F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("floor", "", 6.0F, 14.9F, 1.0F, 7.5F, AppSession.ColorPalette.magentaColor, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@im", "IM%", 0.0F, 15.9F, 1.0F, 6.0F, -3355444, 0.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("im", "", 6.0F, 15.9F, 1.0F, 7.5F, AppSession.ColorPalette.yellowColor, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@poclose", "PrjCls", 0.0F, 17.9F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("poclose", "", 6.0F, 17.9F, 1.0F, 7.5F, AppSession.ColorPalette.yellowColor, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@flag", "Flag", 0.0F, 16.9F, 1.0F, 6.0F, -3355444, 0.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("flag", "", 6.0F, 16.9F, 1.0F, 7.5F, Color.rgb(255, 173, 0), -1.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@open", "Open", 14.5F, 10.9F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("@buy", "Buy", 14.5F, 11.9F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("@sell", "Sell", 14.5F, 12.9F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("open_vol", "", 20.5F, 10.9F, 1.0F, 11.0F, -1, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("buy_vol", "", 20.5F, 11.9F, 1.0F, 11.0F, AppSession.ColorPalette.amberColor, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("sell_vol", "", 20.5F, 12.9F, 1.0F, 11.0F, AppSession.ColorPalette.pinkColor, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@open1", "Open1", 14.5F, 13.9F, 1.0F, 8.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("open1", "", 22.5F, 13.9F, 1.0F, 9.0F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@open2", "Open2", 14.5F, 14.9F, 1.0F, 8.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("open2", "", 22.5F, 14.9F, 1.0F, 9.0F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@volume", "Volume", 14.5F, 15.9F, 1.0F, 8.0F, -3355444, -3.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("volume", "", 22.5F, 15.9F, 1.0F, 9.0F, AppSession.ColorPalette.yellowColor, -2.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@value", "Value", 14.5F, 16.9F, 1.0F, 8.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("value", "", 22.5F, 16.9F, 1.0F, 9.0F, AppSession.ColorPalette.yellowColor, 0.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@prjvol", "PrjVol", 14.5F, 17.9F, 1.0F, 8.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("prjvol", "", 22.5F, 17.9F, 1.0F, 9.0F, AppSession.ColorPalette.yellowColor, -1.0F, false, Paint.Align.RIGHT);
         // PrjVol starts hidden because Biglot is added next at the same position and is the
         // default. setVisibleControl swaps them later.
         this.infoTable.getItem("@prjvol").visible = false;
         this.infoTable.getItem("prjvol").visible = false;
         this.infoTable.addLabel("@bigvalue", "Biglot", 14.5F, 17.9F, 1.0F, 8.0F, -3355444, -2.0F, false, Paint.Align.LEFT);
         this.infoTable.addLabel("bigvalue", "", 22.5F, 17.9F, 1.0F, 9.0F, AppSession.ColorPalette.yellowColor, -1.0F, false, Paint.Align.RIGHT);
         this.infoTable.addLabel("@hl52w", "H/L 52W", 32.5F, 14.9F, 1.0F, 12.5F, -3355444, -3.0F, false, Paint.Align.CENTER);
         this.infoTable.addLabel("h52w", "", 32.5F, 15.9F, 1.0F, 12.5F, AppSession.ColorPalette.greenColor, -3.0F, false, Paint.Align.CENTER);
         this.infoTable.addLabel("l52w", "", 32.5F, 16.9F, 1.0F, 12.5F, AppSession.ColorPalette.redColor, -3.0F, false, Paint.Align.CENTER);
         // The pie takes its data as text "open#buy#sell" percentages, written by updateAllVolume
         // into infoTable and by updateAllVolumeTfex into tfexInfoTable.
         this.infoTable.addPie("pie", 33.0F, 11.0F, 3.8F, 11.0F, -2.0F);
         // The derivatives panel mirrors the stock panel but adds settle, basis, a third open
         // price, the underlying index and open interest. It is positioned at the same origin, so
         // only one of the two panels is meant to be enabled at a time.
         this.tfexInfoTable = new ChartView("intzaInfoTFEX", zoom, padding, lineWidth, 0.0F, 11.0F, 45.0F, 20.1F);
         this.tfexInfoTable.addLabel("@pSettel", "P.Settle", 0.0F, 11.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("pSettel", "", 7.0F, 11.0F, 1.0F, 9.0F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@high", "High", 0.0F, 12.0F, 1.0F, 5.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("high", "", 7.0F, 12.0F, 1.0F, 9.0F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@low", "Low", 0.0F, 13.0F, 1.0F, 5.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("low", "", 7.0F, 13.0F, 1.0F, 9.0F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@ceiling", "Ceiling", 0.0F, 14.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("ceiling", "", 7.0F, 14.0F, 1.0F, 9.0F, -16711681, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@floor", "Floor", 0.0F, 15.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("floor", "", 7.0F, 15.0F, 1.0F, 9.0F, -65281, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@basis", "Basis", 0.0F, 16.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("basis", "", 7.0F, 16.0F, 1.0F, 9.0F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@settle ", "Settle", 0.0F, 17.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("settle", "", 7.0F, 17.0F, 1.0F, 9.0F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@pClose", "P.Cls", 0.0F, 18.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("pClose", "", 7.0F, 18.0F, 1.0F, 9.0F, -256, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@open", "Open", 16.5F, 11.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("open_vol", "", 21.5F, 11.0F, 1.0F, 10.0F, -1, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@buy", "Long", 16.5F, 12.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("buy_vol", "", 21.5F, 12.0F, 1.0F, 10.0F, AppSession.ColorPalette.amberColor, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@sell", "Short", 16.5F, 13.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("sell_vol", "", 21.5F, 13.0F, 1.0F, 10.0F, AppSession.ColorPalette.pinkColor, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@open123", "Open1", 16.5F, 14.0F, 1.0F, 10.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("open1", "", 21.5F, 14.0F, 1.0F, 10.0F, -256, -1.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@sep1", "Open2", 16.5F, 15.0F, 1.0F, 1.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("open2", "", 21.5F, 15.0F, 1.0F, 10.0F, -256, -1.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@sep2", "Open3", 16.5F, 16.0F, 1.0F, 1.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("open3", "", 21.5F, 16.0F, 1.0F, 10.0F, -256, -1.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@volume", "Volume", 16.5F, 17.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("volume", "", 21.5F, 17.0F, 1.0F, 10.0F, AppSession.ColorPalette.yellowColor, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("@value", "Value", 16.5F, 18.0F, 1.0F, 6.0F, -3355444, -1.0F, false, Paint.Align.LEFT);
         this.tfexInfoTable.addLabel("value", "", 21.5F, 18.0F, 1.0F, 10.0F, AppSession.ColorPalette.yellowColor, 0.0F, false, Paint.Align.RIGHT);
         this.tfexInfoTable.addLabel("underlying_name", "", 33.0F, 15.0F, 1.0F, 11.0F, -1, -2.0F, false, Paint.Align.CENTER);
         this.tfexInfoTable.addLabel("underlying", "", 33.0F, 16.0F, 1.0F, 11.0F, -16711681, -2.0F, false, Paint.Align.CENTER);
         this.tfexInfoTable.addLabel("@openInterest", "OI", 33.5F, 17.0F, 1.0F, 10.0F, -3355444, -1.0F, false, Paint.Align.CENTER);
         this.tfexInfoTable.addLabel("openInterest", "", 33.5F, 18.0F, 1.0F, 10.0F, -1, 0.0F, false, Paint.Align.CENTER);
         this.tfexInfoTable.addPie("pie", 33.0F, 11.1F, 3.8F, 11.0F, -2.0F);
         // Only these three tables report their own changes. The ticker and the splash have no
         // listener, so the handlers post the ticker's bounds explicitly after changing it.
         this.topPriceTable.setRefreshListener(this.listener);
         this.infoTable.setListener(this.listener);
         this.tfexInfoTable.setListener(this.listener);
         // The series panel starts disabled. updateTfexControl and updateStockControl flip enabled
         // between the two panels whenever a snapshot is loaded.
         this.tfexInfoTable.enabled = false;
      } catch (Exception ex) {
         AppSession.logError("QuoteView : InitView", ex);
      }
   }

   /**
    * Releases every table and drops the stock and series references. active is cleared first, so
    * handleQuote and handleOrder return before they reach the nulled tables. After clear, onDraw
    * throws on the first null table and logs it.
    */
   @Override
   public void clear() {
      try {
         this.active = false;
         if (this.topPriceTable != null) {
            this.topPriceTable.destroy();
            this.topPriceTable = null;
         }

         if (this.infoTable != null) {
            this.infoTable.release();
            this.infoTable = null;
         }

         if (this.lastSaleTable != null) {
            this.lastSaleTable.destroy();
            this.lastSaleTable = null;
         }

         if (this.tfexInfoTable != null) {
            this.tfexInfoTable.release();
            this.tfexInfoTable = null;
         }

         if (this.splashTable != null) {
            this.splashTable.dispose();
            this.splashTable = null;
         }

         if (this.tfexSeries != null) {
            this.tfexSeries = null;
         }

         if (this.stockInfo != null) {
            this.stockInfo = null;
         }
      } catch (Exception ex) {
         AppSession.logError("OnExit.", ex);
      }

   }

   @Override
   public void reset() {
   }

   @Override
   public void draw(Canvas graphics, Paint paint) {
   }

   @Override
   public void onMessage(String channel, int error, String message) {
   }

   /**
    * Applies a live derivatives message to the panel, the depth table or the ticker. Only an IU
    * message is accepted for another series, and only when it carries the current series'
    * underlying index. Any other message must belong to the shown series, compared by orderId.
    */
   @Override
   public void handleOrder(Message message, Order order) {
      try {
         if (this.active) {
            // This branch is also taken when tfexSeries or order is null. In that case only an IU
            // message goes further, and it then stops at the tfexSeries null check.
            if (this.tfexSeries == null || order == null || !order.orderId.equals(this.tfexSeries.orderId)) {
               // Messages for other series only matter when they update the underlying index
               if (!message.getCode().equals("IU")) {
                  return;
               }

               IuMessage indMsg = (IuMessage)message;
               if (this.tfexSeries == null || this.tfexSeries.underlyingId != indMsg.indexId) {
                  return;
               }

               // The basis depends on the series state. State 1 gives index − strikePrice, state 2
               // gives strikePrice − index, and any other state gives lastPrice − index, but only
               // when both are nonzero. For example, state 0 with lastPrice 900.5 and index 898.0
               // gives 2.5, colored by its trend against 0. Every branch requires a nonzero
               // lastPrice; otherwise the basis keeps its old value.
               if (this.tfexSeries.state == 1 && this.tfexSeries.lastPrice != 0.0) {
                  this.tfexInfoTable.getItem("basis").setText(ValueFormatter.formatNumber(indMsg.indexValue - this.tfexSeries.strikePrice));
                  this.tfexInfoTable.getItem("basis").color = TradeHelper.compareTrend(indMsg.indexValue - this.tfexSeries.strikePrice, 0.0);
               } else if (this.tfexSeries.state == 2 && this.tfexSeries.lastPrice != 0.0) {
                  this.tfexInfoTable.getItem("basis").setText(ValueFormatter.formatNumber(this.tfexSeries.strikePrice - indMsg.indexValue));
                  this.tfexInfoTable.getItem("basis").color = TradeHelper.compareTrend(this.tfexSeries.strikePrice - indMsg.indexValue, 0.0);
               } else if (this.tfexSeries.state != 1 && this.tfexSeries.state != 2 && this.tfexSeries.lastPrice != 0.0 && indMsg.indexValue != 0.0) {
                  this.tfexInfoTable.getItem("basis").setText(ValueFormatter.formatNumber(this.tfexSeries.lastPrice - indMsg.indexValue));
                  this.tfexInfoTable.getItem("basis").color = TradeHelper.compareTrend(this.tfexSeries.lastPrice - indMsg.indexValue, 0.0);
               }

               // The underlying name and value are written for every matching IU message, even
               // when the basis was not recomputed. The value uses the series' decimals.
               this.tfexInfoTable.getItem("underlying_name").text = this.tfexSeries.underlyingName;
               this.tfexInfoTable.getItem("underlying").text = ValueFormatter.formatNumber(indMsg.indexValue, this.tfexSeries.decimals);
               postRect(this.tfexInfoTable.bounds);
               return;
            }

            // From here the order is known to be the shown series, so order.orderName and order
            // fields are read without further checks.
            this.setSymbol(order.orderName);
            // The hashCode switch only narrows the candidates, and the equals check decides. TP
            // becomes 0, LS 1, PO 2, TCF 3 and CA8 4. Any other code, including IU for the shown
            // series itself, stays at -1 and is dropped by the default case.
            String type = message.getCode();
            byte messageIndex = -1;
            switch(type.hashCode()) {
            case 2439:
               if (type.equals("LS")) {
                  messageIndex = 1;
               }
               break;
            case 2559:
               if (type.equals("PO")) {
                  messageIndex = 2;
               }
               break;
            case 2684:
               if (type.equals("TP")) {
                  messageIndex = 0;
               }
               break;
            case 66458:
               if (type.equals("CA8")) {
                  messageIndex = 4;
               }
               break;
            case 82871:
               if (type.equals("TCF")) {
                  messageIndex = 3;
               }
            }

            switch(messageIndex) {
            case 0:
               TopPriceUpdate tpupdate = (TopPriceUpdate)message;
               // Depth prices arrive as numbers and are turned into text because
               // updateTopPriceTfex parses price text. The message side is passed as the side
               // argument, so the update works only for "B" or "A".
               this.updateTopPriceTfex(order.orderName, tpupdate.side, String.valueOf(tpupdate.price1), String.valueOf(tpupdate.price2), String.valueOf(tpupdate.price3), String.valueOf(tpupdate.price4), String.valueOf(tpupdate.price5), tpupdate.volume1, tpupdate.volume2, tpupdate.volume3, tpupdate.volume4, tpupdate.volume5, order);
               postRect(this.topPriceTable.getBounds());
               return;
            case 1:
               LastSaleMessage lsmsg = (LastSaleMessage)message;
               // A last sale with priceType 20 also sets an open price. The code passed to
               // updateOpenPriceTfex is txiState, or indexCodeAlt while txiState is "3C". Only the
               // codes 7, 9, 10, 11, 23 and 24 have any effect there.
               if (lsmsg.priceType == 20) {
                  if (!AppSession.indexStore.txiState.equals("3C")) {
                     this.updateOpenPriceTfex(AppSession.indexStore.txiState, lsmsg.price, order);
                  } else {
                     this.updateOpenPriceTfex(AppSession.indexStore.indexCodeAlt, lsmsg.price, order);
                  }
               }

               this.updatePriceInfoTfex(lsmsg.high, lsmsg.low, order);
               // The series multiplier is passed so that updateAllVolumeTfex can scale the
               // accumulated value before display. The basis from the message then overwrites the
               // basis row.
               this.updateAllVolumeTfex(lsmsg.accVolume, lsmsg.accValue, lsmsg.openVolume, lsmsg.longVolume, lsmsg.shortVolume, order.multiplier, lsmsg.basis);
               // -1 asks the ticker method to create a new row at the top, not to overwrite a
               // snapshot row.
               this.updateLastSaleTickerTfex(lsmsg.price, lsmsg.getSide(), lsmsg.volume, lsmsg.tradeTime, -1, order);
               postRect(this.tfexInfoTable.bounds);
               postRect(this.lastSaleTable.getBounds());
               return;
            case 2:
               ProjectedOpenMessage pomsg = (ProjectedOpenMessage)message;
               // The projected open takes the same path as a priceType 20 last sale, including the
               // "3C" switch to indexCodeAlt.
               if (!AppSession.indexStore.txiState.equals("3C")) {
                  this.updateOpenPriceTfex(AppSession.indexStore.txiState, pomsg.price, order);
               } else {
                  this.updateOpenPriceTfex(AppSession.indexStore.indexCodeAlt, pomsg.price, order);
               }

               postRect(this.tfexInfoTable.bounds);
               return;
            case 3:
               TcfMessage rgmsg = (TcfMessage)message;
               // Only the labels change here, using the default number format. tfexSeries.ceiling
               // and floor keep the values stored from the snapshot.
               this.tfexInfoTable.getItem("ceiling").text = ValueFormatter.formatNumber(rgmsg.ceiling);
               this.tfexInfoTable.getItem("floor").text = ValueFormatter.formatNumber(rgmsg.floor);
               postRect(this.tfexInfoTable.bounds);
               return;
            case 4:
               Ca8Message amsg = (Ca8Message)message;
               // With indexType 2 the message updates the settle row and its trend against the
               // previous settle; the previous-settle row is overwritten only in session states 4
               // or 5. For any other index type the settle price goes only to the previous-settle row.
               if (AppSession.indexStore.txiSession == 2) {
                  this.tfexInfoTable.getItem("settle").setText(ValueFormatter.formatNumber(amsg.settlePrice, order.decimals));
                  this.tfexInfoTable.getItem("settle").color = TradeHelper.compareTrend(amsg.settlePrice, order.prevSettlePrice);
                  if (order.status == 4 || order.status == 5) {
                     this.tfexInfoTable.getItem("pSettel").text = ValueFormatter.formatNumber(amsg.settlePrice, order.decimals);
                     this.tfexInfoTable.getItem("pSettel").color = -256;
                  }
               } else {
                  this.tfexInfoTable.getItem("pSettel").text = ValueFormatter.formatNumber(amsg.settlePrice, order.decimals);
                  this.tfexInfoTable.getItem("pSettel").color = -256;
               }

               postRect(this.tfexInfoTable.bounds);
               return;
            default:
               return;
            }
         }
      } catch (Exception ex) {
         AppSession.logError("ReceiveMessageTFEX", ex);
      }

   }

   /**
    * Applies a live stock message to the stock panel, the depth table or the ticker. It runs only
    * while active is true and only for the quote whose quoteId equals stockInfo.quoteId, so every
    * message is ignored in derivatives mode, when stockInfo is null.
    */
   @Override
   public void handleQuote(Message message, Quote quote) {
      try {
         if (this.active) {
            if (quote != null && this.stockInfo != null && quote.quoteId == this.stockInfo.quoteId) {
               this.setSymbol(quote.symbol);
               String type = message.getCode();
               byte messageIndex = -1;
               // The hashCode case narrows the candidates and the equals check confirms. TP
               // becomes 0, L+ 1, PO 2, OS 3, SS 4, PD 5, SC 6 and MT 7. Unknown codes fall to the
               // default case and change nothing.
               switch(type.hashCode()) {
               case 2399:
                  if (type.equals("L+")) {
                     messageIndex = 1;
                  }
                  break;
               case 2471:
                  if (type.equals("MT")) {
                     messageIndex = 7;
                  }
                  break;
               case 2532:
                  if (type.equals("OS")) {
                     messageIndex = 3;
                  }
                  break;
               case 2548:
                  if (type.equals("PD")) {
                     messageIndex = 5;
                  }
                  break;
               case 2559:
                  if (type.equals("PO")) {
                     messageIndex = 2;
                  }
                  break;
               case 2640:
                  if (type.equals("SC")) {
                     messageIndex = 6;
                  }
                  break;
               case 2656:
                  if (type.equals("SS")) {
                     messageIndex = 4;
                  }
                  break;
               case 2684:
                  if (type.equals("TP")) {
                     messageIndex = 0;
                  }
               }

               switch(messageIndex) {
               case 0:
                  DepthUpdate dmsg = (DepthUpdate)message;
                  // Stock depth volumes arrive in units and are scaled by quote.lotSize before
                  // display; tfex depth volumes in handleOrder are passed unscaled.
                  this.updateTopPrice(dmsg.side, dmsg.price1, dmsg.price2, dmsg.price3, dmsg.price4, dmsg.price5, dmsg.volume1 * quote.lotSize, dmsg.volume2 * quote.lotSize, dmsg.volume3 * quote.lotSize, dmsg.volume4 * quote.lotSize, dmsg.volume5 * quote.lotSize, quote);
                  postRect(this.topPriceTable.getBounds());
                  return;
               case 1:
                  // For a deal, high and low update first, then the volumes, the board totals and
                  // a new ticker row. Each volume is multiplied by lotSize. int × long is done in
                  // long, so the product does not overflow int.
                  DealMessage pmsg1 = (DealMessage)message;
                  this.updatePriceInfo(pmsg1.high, pmsg1.low, quote);
                  long volume = pmsg1.getAccVolume();
                  int multiplier = quote.lotSize;
                  // Scaling every volume by the same lotSize keeps the pie percentages unchanged.
                  // For example, lotSize 100 turns open 20 of total 100 into 2000 of 10000, which
                  // is still 20%.
                  this.updateAllVolume(multiplier * volume, multiplier * pmsg1.openVolume, multiplier * pmsg1.buyVolume, multiplier * pmsg1.sellVolume);
                  // Only the volume is scaled by lotSize. The accumulated value is shown as
                  // received.
                  this.updateMainBoardValue(pmsg1.getAccVolume() * quote.lotSize, pmsg1.accValue);
                  this.updateLastSaleTicker(pmsg1.price, pmsg1.side, pmsg1.volume * quote.lotSize, pmsg1.tradeTime, -1, quote);
                  postRect(this.infoTable.bounds);
                  postRect(this.lastSaleTable.getBounds());
                  return;
               case 2:
                  ProjectedPriceMessage cgmsg = (ProjectedPriceMessage)message;
                  // In state "M" the projected price is a projected close. Otherwise it goes to
                  // the open rows with lastErrorMessage as the market code, and
                  // updateOpenOrProjectOpenPrice acts only on "P" or "O". tradeModeIndex decides
                  // whether open1 or open2 is written.
                  if (AppSession.lastErrorMessage.equals("M")) {
                     this.updateProjectedClosePrice(cgmsg.price, quote);
                  } else {
                     this.updateOpenOrProjectOpenPrice(AppSession.lastErrorMessage, AppSession.tradeModeIndex, cgmsg.price, quote);
                  }

                  this.updateProjectedVolume(cgmsg.volume);
                  postRect(this.infoTable.bounds);
                  return;
               case 3:
                  OsMessage pmsg = (OsMessage)message;
                  // The open price is routed with lastErrorMessage as the market code, like PO.
                  // Passing -1 then blanks the projected volume, because updateProjectedVolume
                  // shows only positive values.
                  this.updateOpenOrProjectOpenPrice(AppSession.lastErrorMessage, AppSession.tradeModeIndex, pmsg.price, quote);
                  this.updateProjectedVolume(-1L);
                  postRect(this.infoTable.bounds);
                  return;
               case 4:
                  SsMessage pscmsg = (SsMessage)message;
                  // SS sets the previous close and the flag text. The flag is shown as received,
                  // without formatting.
                  this.infoTable.getItem("prior").text = ValueFormatter.formatNumber(pscmsg.priorClose);
                  this.infoTable.getItem("flag").text = pscmsg.label;
                  postRect(this.infoTable.bounds);
                  return;
               case 5:
                  BigLotMessage blmsg = (BigLotMessage)message;
                  // No postRect here, because updateBigLotValue posts its own redraw, and only in
                  // stock mode.
                  this.updateBigLotValue(blmsg.value);
                  return;
               case 6:
               case 7:
                  // SC and MT only re-evaluate which of PrjVol and Biglot is visible, from the
                  // current lastErrorMessage.
                  this.setVisibleControl();
                  return;
               default:
                  return;
               }
            }

            return;
         }
      } catch (Exception ex) {
         AppSession.logError("ReceiveMessage", ex);
      }

   }

   /**
    * Tables are drawn in this order, each over the ones before it, with the splash last and on
    * top. If any table throws, for example after clear has nulled it, the rest of the frame is
    * skipped and the error is logged.
    */
   @Override
   public void onDraw(Canvas canvas) {
      try {
         this.topPriceTable.draw(canvas, this.paint);
         this.infoTable.draw(canvas, this.paint);
         this.lastSaleTable.draw(canvas, this.paint);
         this.tfexInfoTable.draw(canvas, this.paint);
         this.lastSaleTable.draw(canvas, this.paint);
         this.splashTable.draw(canvas, this.paint);
      } catch (Exception ex) {
         AppSession.logError("QuoteView : onDraw", ex);
      }

   }

   /**
    * Stock version of the depth update. Every one of the five levels is rewritten, with no -1 skip
    * as in the derivatives version. bid4 "B" fills the bid columns, "S" fills the offer columns,
    * and any other value changes nothing. The price label comes from ValueFormatter.resolveCode
    * with that level's volume, and the shared trend color comes from getOptionTrendFromText
    * against the quote.
    */
   public void updateTopPrice(String bid4, String price, String price1, String price2, String price3, String price4, long volume, long volume1, long volume2, long volume3, long volume4, Quote quote) {
      try {
         int inx;
         if (bid4.equals("B")) {
            inx = TradeHelper.getOptionTrendFromText(price, quote);
            this.topPriceTable.getCell(0, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
            this.topPriceTable.getCell(0, "bid").label = ValueFormatter.resolveCode(price, volume);
            this.topPriceTable.getCell(0, "bidvol").color = inx;
            this.topPriceTable.getCell(0, "bid").color = inx;
            inx = TradeHelper.getOptionTrendFromText(price1, quote);
            this.topPriceTable.getCell(1, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
            this.topPriceTable.getCell(1, "bid").label = ValueFormatter.resolveCode(price1, volume1);
            this.topPriceTable.getCell(1, "bidvol").color = inx;
            this.topPriceTable.getCell(1, "bid").color = inx;
            inx = TradeHelper.getOptionTrendFromText(price2, quote);
            this.topPriceTable.getCell(2, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
            this.topPriceTable.getCell(2, "bid").label = ValueFormatter.resolveCode(price2, volume2);
            this.topPriceTable.getCell(2, "bidvol").color = inx;
            this.topPriceTable.getCell(2, "bid").color = inx;
            inx = TradeHelper.getOptionTrendFromText(price3, quote);
            this.topPriceTable.getCell(3, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
            this.topPriceTable.getCell(3, "bid").label = ValueFormatter.resolveCode(price3, volume3);
            this.topPriceTable.getCell(3, "bidvol").color = inx;
            this.topPriceTable.getCell(3, "bid").color = inx;
            inx = TradeHelper.getOptionTrendFromText(price4, quote);
            this.topPriceTable.getCell(4, "bidvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
            this.topPriceTable.getCell(4, "bid").label = ValueFormatter.resolveCode(price4, volume4);
            this.topPriceTable.getCell(4, "bidvol").color = inx;
            this.topPriceTable.getCell(4, "bid").color = inx;
         } else if (bid4.equals("S")) {
            inx = TradeHelper.getOptionTrendFromText(price, quote);
            this.topPriceTable.getCell(0, "offvol").setLabel(ValueFormatter.formatKiloCount(volume, true, 9));
            this.topPriceTable.getCell(0, "offer").label = ValueFormatter.resolveCode(price, volume);
            this.topPriceTable.getCell(0, "offvol").color = inx;
            this.topPriceTable.getCell(0, "offer").color = inx;
            inx = TradeHelper.getOptionTrendFromText(price1, quote);
            this.topPriceTable.getCell(1, "offvol").setLabel(ValueFormatter.formatKiloCount(volume1, true, 9));
            this.topPriceTable.getCell(1, "offer").label = ValueFormatter.resolveCode(price1, volume1);
            this.topPriceTable.getCell(1, "offvol").color = inx;
            this.topPriceTable.getCell(1, "offer").color = inx;
            inx = TradeHelper.getOptionTrendFromText(price2, quote);
            this.topPriceTable.getCell(2, "offvol").setLabel(ValueFormatter.formatKiloCount(volume2, true, 9));
            this.topPriceTable.getCell(2, "offer").label = ValueFormatter.resolveCode(price2, volume2);
            this.topPriceTable.getCell(2, "offvol").color = inx;
            this.topPriceTable.getCell(2, "offer").color = inx;
            inx = TradeHelper.getOptionTrendFromText(price3, quote);
            this.topPriceTable.getCell(3, "offvol").setLabel(ValueFormatter.formatKiloCount(volume3, true, 9));
            this.topPriceTable.getCell(3, "offer").label = ValueFormatter.resolveCode(price3, volume3);
            this.topPriceTable.getCell(3, "offvol").color = inx;
            this.topPriceTable.getCell(3, "offer").color = inx;
            inx = TradeHelper.getOptionTrendFromText(price4, quote);
            this.topPriceTable.getCell(4, "offvol").setLabel(ValueFormatter.formatKiloCount(volume4, true, 9));
            this.topPriceTable.getCell(4, "offer").label = ValueFormatter.resolveCode(price4, volume4);
            this.topPriceTable.getCell(4, "offvol").color = inx;
            this.topPriceTable.getCell(4, "offer").color = inx;
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateTopPrice", ex);
      }

   }

   /**
    * Invalidates the whole view. The snapshot loaders use it because they touch every table at
    * once.
    */
   public void refresh() {
      this.postInvalidate();
   }

   public void handleTouch(MotionEvent e) {
      if (this.isShown()) {
         e.getAction();
      }

   }

   @Override
   public void onTouch(View view, MotionEvent e) {
      try {
         this.handleTouch(e);
      } catch (Exception ex) {
         AppSession.logError("onTouch", ex);
      }

   }

   /**
    * Loads a derivatives snapshot. The series panel is enabled and all text is cleared before the
    * DataSet is checked, so an empty DataSet leaves blank tables and keeps the previous
    * tfexSeries. The work then runs in order: series info, last sales, depth, and finally a full
    * redraw.
    */
   public void updateTfexControl(DataSet dataSet, String series) {
      try {
         this.infoTable.enabled = false;
         this.tfexInfoTable.enabled = true;
         this.tfexInfoTable.resetText();
         this.topPriceTable.clearAllText();
         this.lastSaleTable.clearAllText();
         // Narrower volume columns and wider price columns for derivatives prices: 24/25/25/24,
         // which sums to 98.
         if (dataSet.getItems().size() > 0) {
            this.topPriceTable.setColumnWidth("bidvol", 24);
            this.topPriceTable.setColumnWidth("bid", 25);
            this.topPriceTable.setColumnWidth("offer", 25);
            this.topPriceTable.setColumnWidth("offvol", 24);
            // tfexSeries is replaced even when the lookup finds no valid series. The mode fields
            // switch to derivatives only when orderId is positive. A null result throws at the
            // orderId check, and the rest of the load is skipped and logged.
            this.tfexSeries = AppSession.derivStore.getByName(series);
            if (this.tfexSeries.orderId > 0) {
               this.symbol = series;
               this.stockMode = false;
               this.stockInfo = null;
            }

            if (dataSet.containsRecord("series_info") && dataSet.getRecord("series_info").getRows().size() > 0) {
               ValueIndex info = dataSet.getRecord("series_info").getRow(0);
               double ceiling = ValueFormatter.toDouble(info.lookup("CeilingPrice").toString());
               double floor = ValueFormatter.toDouble(info.lookup("FloorPrice").toString());
               double basis = ValueFormatter.toDouble(info.lookup("Basis").toString());
               int openInterest = ValueFormatter.toInt(info.lookup("OpenInterest").toString());
               double highPrice = ValueFormatter.toDouble(info.lookup("HighPrice").toString());
               double lowPrice = ValueFormatter.toDouble(info.lookup("LowPrice").toString());
               double multiplier = ValueFormatter.toDouble(info.lookup("Multiplier").toString());
               long turnOverQty = ValueFormatter.toLong(info.lookup("TurnOverQty").toString());
               double turnOverValue = ValueFormatter.toDouble(info.lookup("TurnOverValue").toString());
               long totalOpenQty = ValueFormatter.toLong(info.lookup("TotalOpenQty").toString());
               long longQty = ValueFormatter.toLong(info.lookup("LongQty").toString());
               long shortQty = ValueFormatter.toLong(info.lookup("ShortQty").toString());
               double prevFixing = ValueFormatter.toDouble(info.lookup("PrevFixing").toString());
               // The ceiling and floor are stored on the series object as well as shown. Live TCF
               // messages later change only the labels.
               this.tfexSeries.ceiling = ceiling;
               this.tfexSeries.floor = floor;
               this.tfexInfoTable.getItem("basis").text = ValueFormatter.formatNumber(basis);
               this.tfexInfoTable.getItem("ceiling").text = ValueFormatter.formatNumber(ceiling);
               this.tfexInfoTable.getItem("floor").text = ValueFormatter.formatNumber(floor);
               // The previous settle and the previous close use the series' decimals, while basis,
               // ceiling and floor use the default number format.
               this.tfexInfoTable.getItem("pSettel").text = ValueFormatter.formatNumber(prevFixing, this.tfexSeries.decimals);
               this.tfexInfoTable.getItem("settle").text = ValueFormatter.formatNumber(info.lookup("FixingPrice").toString());
               this.tfexInfoTable.getItem("openInterest").text = ValueFormatter.formatAmount(openInterest, true);
               this.tfexInfoTable.getItem("underlying_name").text = this.tfexSeries.underlyingName;
               this.tfexInfoTable.getItem("underlying").text = ValueFormatter.formatNumber(info.lookup("lastIndex"), this.tfexSeries.decimals);
               this.tfexInfoTable.getItem("pClose").text = ValueFormatter.formatNumber(info.lookup("PrevClosePrice").toString(), this.tfexSeries.decimals);
               double openPrice1 = ValueFormatter.toDouble(info.lookup("PriceOpen1").toString());
               double openPrice2 = ValueFormatter.toDouble(info.lookup("PriceOpen2").toString());
               double openPrice3 = ValueFormatter.toDouble(info.lookup("PriceOpen3").toString());
               double projOpen1 = ValueFormatter.toDouble(info.lookup("PrjOpenPrice").toString());
               double projOpen2 = ValueFormatter.toDouble(info.lookup("PrjOpenPrice2").toString());
               double projOpen3 = ValueFormatter.toDouble(info.lookup("PrjOpenPrice3").toString());
               // Which open rows are filled depends on txiSession. Session 1 fills only open1: an
               // actual open (code "11") wins, otherwise a projected open is used while txiState
               // is "7", otherwise the fill is cleared. Session 2 fills open1 from an actual open
               // only, and fills open2 and open3 with actual or projected prices in the same way.
               // For example, with session 2, openPrice2 0, projOpen2 912.3 and txiState "9",
               // open2 shows 912.3 with a trend fill. Other session values leave every open row
               // blank.
               int indexType = AppSession.indexStore.txiSession;
               if (indexType == 1) {
                  if (openPrice1 != 0.0) {
                     this.updateOpenPriceTfex("11", openPrice1, this.tfexSeries);
                  } else if (projOpen1 != 0.0 && AppSession.indexStore.txiState.equals("7")) {
                     this.updateOpenPriceTfex("7", projOpen1, this.tfexSeries);
                  } else {
                     this.tfexInfoTable.getItem("open1").fillColor = 0;
                  }
               } else if (indexType == 2) {
                  if (openPrice1 != 0.0) {
                     this.updateOpenPriceTfex("11", openPrice1, this.tfexSeries);
                  }

                  if (openPrice2 != 0.0) {
                     this.updateOpenPriceTfex("10", openPrice2, this.tfexSeries);
                  } else if (projOpen2 != 0.0 && AppSession.indexStore.txiState.equals("9")) {
                     this.updateOpenPriceTfex("9", projOpen2, this.tfexSeries);
                  } else {
                     this.tfexInfoTable.getItem("open2").fillColor = 0;
                  }

                  if (openPrice3 != 0.0) {
                     this.updateOpenPriceTfex("24", openPrice3, this.tfexSeries);
                  } else if (projOpen3 != 0.0 && AppSession.indexStore.txiState.equals("23")) {
                     this.updateOpenPriceTfex("23", projOpen3, this.tfexSeries);
                  } else {
                     this.tfexInfoTable.getItem("open3").fillColor = 0;
                  }
               }

               this.updatePriceInfoTfex(highPrice, lowPrice, this.tfexSeries);
               // The volumes, pie and basis are applied only when the multiplier is positive.
               // updateAllVolumeTfex multiplies the turnover value by it.
               if (multiplier > 0.0) {
                  this.updateAllVolumeTfex(turnOverQty, turnOverValue, totalOpenQty, longQty, shortQty, multiplier, basis);
               }
            }

            if (dataSet.containsRecord("last_sale")) {
               // sq counts the rows, so the nth snapshot trade overwrites ticker row n instead of
               // inserting a row. The time is converted to 24-hour form here and then passed
               // through the same conversion again inside updateLastSaleTickerTfex.
               int sq = 0;

               for(Iterator<ValueIndex> iterator = dataSet.getRecord("last_sale").getRows().iterator(); iterator.hasNext(); ++sq) {
                  ValueIndex ls = iterator.next();
                  long volume = ValueFormatter.toLong(ls.lookup("iQuantity").toString());
                  double price = ValueFormatter.toDouble(ls.lookup("nmrPrice").toString());
                  String side = ls.lookup("sSide").toString();
                  String time = ValueFormatter.toTwentyFourHour(ls.lookup("dtLastUpd").toString());
                  this.updateLastSaleTickerTfex(price, side, volume, time, sq, this.tfexSeries);
               }
            }

            // The row's own Series value drives the series match in updateTopPriceTfex, so depth
            // for a different series is ignored. The bid side is written first, then the ask side,
            // and the bidQty variables are reused to hold the ask quantities.
            if (dataSet.containsRecord("top_price") && dataSet.getRecord("top_price").getRows().size() > 0) {
               ValueIndex tp = dataSet.getRecord("top_price").getRow(0);
               String bidPrice1 = tp.lookup("BidPrice1").toString();
               String bidPrice2 = tp.lookup("BidPrice2").toString();
               String bidPrice3 = tp.lookup("BidPrice3").toString();
               String bidPrice4 = tp.lookup("BidPrice4").toString();
               String bidPrice5 = tp.lookup("BidPrice5").toString();
               long bidQty1 = ValueFormatter.toLong(tp.lookup("BidQty1").toString());
               long bidQty2 = ValueFormatter.toLong(tp.lookup("BidQty2").toString());
               long bidQty3 = ValueFormatter.toLong(tp.lookup("BidQty3").toString());
               long bidQty4 = ValueFormatter.toLong(tp.lookup("BidQty4").toString());
               long bidQty5 = ValueFormatter.toLong(tp.lookup("BidQty5").toString());
               this.updateTopPriceTfex(tp.lookup("Series").toString().trim(), "B", bidPrice1, bidPrice2, bidPrice3, bidPrice4, bidPrice5, bidQty1, bidQty2, bidQty3, bidQty4, bidQty5, this.tfexSeries);
               String askPrice1 = tp.lookup("AskPrice1").toString();
               String askPrice2 = tp.lookup("AskPrice2").toString();
               String askPrice3 = tp.lookup("AskPrice3").toString();
               String askPrice4 = tp.lookup("AskPrice4").toString();
               String askPrice5 = tp.lookup("AskPrice5").toString();
               bidQty1 = ValueFormatter.toLong(tp.lookup("AskQty1").toString());
               bidQty2 = ValueFormatter.toLong(tp.lookup("AskQty2").toString());
               bidQty3 = ValueFormatter.toLong(tp.lookup("AskQty3").toString());
               bidQty4 = ValueFormatter.toLong(tp.lookup("AskQty4").toString());
               bidQty5 = ValueFormatter.toLong(tp.lookup("AskQty5").toString());
               this.updateTopPriceTfex(tp.lookup("Series").toString().trim(), "A", askPrice1, askPrice2, askPrice3, askPrice4, askPrice5, bidQty1, bidQty2, bidQty3, bidQty4, bidQty5, this.tfexSeries);
            }
         }

         // A full redraw happens even for an empty DataSet, so the cleared tables become visible.
         this.refresh();
      } catch (Exception ex) {
         AppSession.logError("UpdateToControlTFEX", ex);
      }

   }

   /**
    * Loads a stock snapshot. It mirrors updateTfexControl: the stock panel is enabled, the tables
    * are cleared, then security_stat fills the depth and info rows, last_sale fills the ticker,
    * and the PrjVol/Biglot visibility and a full redraw follow in every case.
    */
   public void updateStockControl(DataSet dataSet, String marketCode) {
      try {
         this.setSymbol(marketCode);
         this.tfexInfoTable.enabled = false;
         this.infoTable.enabled = true;
         this.infoTable.resetText();
         this.topPriceTable.clearAllText();
         this.lastSaleTable.clearAllText();
         // Restores the column widths that initView set up, which sum to 100.
         if (dataSet.getItems().size() > 0) {
            this.topPriceTable.setColumnWidth("bidvol", 30);
            this.topPriceTable.setColumnWidth("bid", 20);
            this.topPriceTable.setColumnWidth("offer", 20);
            this.topPriceTable.setColumnWidth("offvol", 30);
            // The mode fields change only for a positive quoteId, but stockInfo is replaced in
            // every case. A null result throws, and the rest of the load is logged and skipped.
            this.stockInfo = AppSession.stockStore.getQuoteBySymbol(marketCode);
            if (this.stockInfo.quoteId > 0) {
               this.symbol = marketCode;
               this.stockMode = true;
               this.tfexSeries = null;
            }

            if (dataSet.containsRecord("security_stat") && dataSet.getRecord("security_stat").getRows().size() > 0) {
               ValueIndex cs = dataSet.getRecord("security_stat").getRow(0);
               String bidPrice1 = cs.lookup("bid_price1").toString();
               String bidPrice2 = cs.lookup("bid_price2").toString();
               String bidPrice3 = cs.lookup("bid_price3").toString();
               String bidPrice4 = cs.lookup("bid_price4").toString();
               String bidPrice5 = cs.lookup("bid_price5").toString();
               long bidVolume1 = ValueFormatter.toLong(cs.lookup("bid_volume1").toString());
               long bidVolume2 = ValueFormatter.toLong(cs.lookup("bid_volume2").toString());
               long bidVolume3 = ValueFormatter.toLong(cs.lookup("bid_volume3").toString());
               long bidVolume4 = ValueFormatter.toLong(cs.lookup("bid_volume4").toString());
               long bidVolume5 = ValueFormatter.toLong(cs.lookup("bid_volume5").toString());
               // The snapshot depth volumes are passed as read from security_stat. The offer side
               // uses "S", as updateTopPrice expects, not the "A" used for derivatives.
               this.updateTopPrice("B", bidPrice1, bidPrice2, bidPrice3, bidPrice4, bidPrice5, bidVolume1, bidVolume2, bidVolume3, bidVolume4, bidVolume5, this.stockInfo);
               String askPrice = cs.lookup("offer_price1").toString();
               this.updateTopPrice("S", askPrice, cs.lookup("offer_price2").toString(), cs.lookup("offer_price3").toString(), cs.lookup("offer_price4").toString(), cs.lookup("offer_price5").toString(), ValueFormatter.toLong(cs.lookup("offer_volume1").toString()), ValueFormatter.toLong(cs.lookup("offer_volume2").toString()), ValueFormatter.toLong(cs.lookup("offer_volume3").toString()), ValueFormatter.toLong(cs.lookup("offer_volume4").toString()), ValueFormatter.toLong(cs.lookup("offer_volume5").toString()), this.stockInfo);
               double ceiling = ValueFormatter.toDouble(cs.lookup("ceiling").toString());
               // The ceiling is stored into stockInfo.ceiling and the floor into stockInfo.floor.
               this.stockInfo.ceiling = ceiling;
               double floor = ValueFormatter.toDouble(cs.lookup("floor").toString());
               this.stockInfo.floor = floor;
               this.infoTable.getItem("ceiling").text = ValueFormatter.formatNumber(ceiling);
               this.infoTable.getItem("floor").text = ValueFormatter.formatNumber(floor);
               this.infoTable.getItem("prior").text = ValueFormatter.formatNumber(this.stockInfo.priorClose);
               this.infoTable.getItem("h52w").text = ValueFormatter.formatNumber(cs.lookup("high52w").toString());
               this.infoTable.getItem("l52w").text = ValueFormatter.formatNumber(cs.lookup("low52w").toString());
               // Par mode changes both the caption and the value: the par value with 5 decimals
               // instead of the margin rate. For example, margin_rate "50" shows as "50%".
               if (AppSession.isParValueMode) {
                  this.infoTable.getItem("@im").text = "Par";
                  this.infoTable.getItem("im").text = ValueFormatter.formatNumber(cs.lookup("par_value"), 5);
               } else {
                  this.infoTable.getItem("@im").text = "IM%";
                  this.infoTable.getItem("im").text = cs.lookup("margin_rate").toString() + "%";
               }

               this.infoTable.getItem("flag").text = cs.lookup("display_flag").toString();
               double highPrice = ValueFormatter.toDouble(cs.lookup("high_price").toString());
               double lowPrice = ValueFormatter.toDouble(cs.lookup("low_price").toString());
               this.updatePriceInfo(highPrice, lowPrice, this.stockInfo);
               long projVol = ValueFormatter.toLong(cs.lookup("projected_open_volume").toString());
               // tradeModeIndex 1 fills only open1. In state "P" it shows the projected open, and
               // only when the projected volume is positive; otherwise it shows open_price1. Mode
               // 2 always shows open_price1 and decides open2 the same way. For example, mode 2 in
               // "P" with projVol 0 leaves open2 blank after the reset. Other modes leave both
               // open rows blank.
               switch(AppSession.tradeModeIndex) {
               case 1:
                  if (AppSession.lastErrorMessage.equals("P")) {
                     if (projVol > 0L) {
                        this.updateOpenOrProjectOpenPrice("P", 1, ValueFormatter.toDouble(cs.lookup("projected_open").toString()), this.stockInfo);
                     }
                  } else {
                     this.updateOpenOrProjectOpenPrice("O", 1, ValueFormatter.toDouble(cs.lookup("open_price1").toString()), this.stockInfo);
                  }
                  break;
               case 2:
                  this.updateOpenOrProjectOpenPrice("O", 1, ValueFormatter.toDouble(cs.lookup("open_price1").toString()), this.stockInfo);
                  if (AppSession.lastErrorMessage.equals("P")) {
                     if (projVol > 0L) {
                        this.updateOpenOrProjectOpenPrice("P", 2, ValueFormatter.toDouble(cs.lookup("projected_open").toString()), this.stockInfo);
                     }
                  } else {
                     this.updateOpenOrProjectOpenPrice("O", 2, ValueFormatter.toDouble(cs.lookup("open_price2").toString()), this.stockInfo);
                  }
               }

               // PrjVol shows the projected open volume in "P" and the projected close volume in
               // "M". Otherwise it stays blank after the reset, and setVisibleControl hides it
               // anyway.
               if (AppSession.lastErrorMessage.equals("P")) {
                  this.updateProjectedVolume(projVol);
               } else if (AppSession.lastErrorMessage.equals("M")) {
                  this.updateProjectedVolume(ValueFormatter.toLong(cs.lookup("projected_close_volume").toString()));
               }

               // The projected close is written in every state, unlike the projected volume.
               this.updateProjectedClosePrice(ValueFormatter.toDouble(cs.lookup("projected_close").toString()), this.stockInfo);
               this.updateAllVolume(ValueFormatter.toLong(cs.lookup("accvolume").toString()), ValueFormatter.toLong(cs.lookup("open_volume").toString()), ValueFormatter.toLong(cs.lookup("buy_volume").toString()), ValueFormatter.toLong(cs.lookup("sell_volume").toString()));
               this.updateMainBoardValue(ValueFormatter.toLong(cs.lookup("accvolume").toString()), ValueFormatter.toDouble(cs.lookup("accvalue").toString()));
               this.updateBigLotValue(ValueFormatter.toDouble(cs.lookup("biglot_accvalue").toString()));
            }

            // The ticker is cleared a second time, then each snapshot trade overwrites row i in
            // order. The raw time text is passed on, and updateLastSaleTicker converts it.
            this.lastSaleTable.clearAllText();
            if (dataSet.containsRecord("last_sale")) {
               for(int i = 0; i < dataSet.getRecord("last_sale").getRows().size(); ++i) {
                  ValueIndex ls = dataSet.getRecord("last_sale").getRow(i);
                  double price = ValueFormatter.toDouble(ls.lookup("price").toString());
                  String side = ls.lookup("side").toString();
                  long volume = ValueFormatter.toLong(ls.lookup("volume").toString());
                  String time = ls.lookup("last_update").toString();
                  this.updateLastSaleTicker(price, side, volume, time, i, this.stockInfo);
               }
            }
         }

         // Runs even when the DataSet is empty, so the PrjVol/Biglot pair always follows the
         // current lastErrorMessage after a load.
         this.setVisibleControl();
         this.refresh();
      } catch (Exception ex) {
         AppSession.logError("UpdateToControl", ex);
      }

   }

   public void setSymbol(String symbol) {
      this.symbol = symbol;
   }

   /**
    * The pie shares are open/total and buy/total, and the sell share is whatever remains. For
    * example, total 1000, open 200 and buy 500 give "20.0#50.0#30.0". sellVol is displayed but is
    * not used in the pie. A zero total, or zero open and buy volumes, gives "0.0#0.0#0.0".
    */
   public void updateAllVolume(long totalVol, long openVol, long buyVol, long sellVol) {
      double amount2 = 0.0;
      double amount3 = 0.0;
      double amount4 = 0.0;
      if (totalVol > 0L) {
         amount3 = (double)openVol / (double)totalVol * 100.0;
         amount2 = (double)buyVol / (double)totalVol * 100.0;
         if (amount2 + amount3 > 0.0) {
            amount4 = 100.0 - amount2 - amount3;
         }
      }

      try {
         this.infoTable.getItem("open_vol").setText(ValueFormatter.formatAmount(openVol, true));
         this.infoTable.getItem("buy_vol").setText(ValueFormatter.formatAmount(buyVol, true));
         this.infoTable.getItem("sell_vol").setText(ValueFormatter.formatAmount(sellVol, true));
         this.infoTable.getItem("pie").text = amount3 + "#" + amount2 + "#" + amount4;
      } catch (Exception ex) {
         AppSession.logError("UpdateAllVolume", ex);
      }

   }

   /**
    * When totalVolume is positive, the value is multiplied by iMult and each share is computed
    * only if its own quantity is positive. The short share is the remainder, and only when
    * closeqty is positive. For example, total 100, oi 0, long 60 and short 40 give
    * "0.0#60.0#40.0". With a zero total the pie keeps its old text and the value is left unscaled.
    */
   public void updateAllVolumeTfex(long totalVolume, double totalValue, long oiqty, long newqty, long closeqty, double iMult, double basis) {
      double amount2 = 0.0;
      double amount3 = 0.0;
      double amount4 = 0.0;

      try {
         if (totalVolume > 0L) {
            totalValue *= iMult;
            if (oiqty > 0L) {
               amount3 = (double)oiqty / (double)totalVolume * 100.0;
            }

            if (newqty > 0L) {
               amount2 = (double)newqty / (double)totalVolume * 100.0;
            }

            if (closeqty > 0L) {
               amount4 = 100.0 - amount2 - amount3;
            }

            this.tfexInfoTable.getItem("pie").text = amount3 + "#" + amount2 + "#" + amount4;
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateAllVolumeTFEX", ex);
         // If the pie step fails, the method returns, so the volume labels and the basis are not
         // touched either.
         return;
      }

      try {
         // The board totals go through updateMainBoardValue, which picks the panel from stockMode,
         // not from the fact that this is the derivatives method.
         this.updateMainBoardValue(totalVolume, totalValue);
         this.tfexInfoTable.getItem("open_vol").setText(ValueFormatter.formatAmount(oiqty, true));
         this.tfexInfoTable.getItem("buy_vol").setText(ValueFormatter.formatAmount(newqty, true));
         this.tfexInfoTable.getItem("sell_vol").setText(ValueFormatter.formatAmount(closeqty, true));
         this.tfexInfoTable.getItem("basis").setText(ValueFormatter.formatNumber(basis));
         this.tfexInfoTable.getItem("basis").color = TradeHelper.compareTrend(basis, 0.0);
      } catch (Exception ex) {
         AppSession.logError("UpdateAllVolumeTFEX", ex);
      }

   }

   /**
    * stockMode alone chooses the panel that receives the volume and the value. Both are formatted
    * by formatMegaCount with the same arguments.
    */
   public void updateMainBoardValue(long volume, double value) {
      try {
         if (this.stockMode) {
            this.infoTable.getItem("volume").text = ValueFormatter.formatMegaCount(volume, true, 8);
            this.infoTable.getItem("value").text = ValueFormatter.formatMegaCount(value, true, 8);
         } else {
            this.tfexInfoTable.getItem("volume").text = ValueFormatter.formatMegaCount(volume, true, 8);
            this.tfexInfoTable.getItem("value").text = ValueFormatter.formatMegaCount(value, true, 8);
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateMainBoardValue", ex);
      }

   }

   /**
    * Writes only in stock mode, because the Biglot row exists only on the stock panel. It triggers
    * its own partial redraw.
    */
   public void updateBigLotValue(double value) {
      try {
         if (this.stockMode) {
            this.infoTable.getItem("bigvalue").text = ValueFormatter.formatCompact(value, "");
            this.postRect(this.infoTable.bounds);
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateBigLotValue", ex);
      }

   }

   /**
    * The price text is always formatted with 2 decimals. inx selects open1 (1) or open2 (2), and
    * any other value changes nothing. For example, market "P", inx 1 and price 0 blank open1 and
    * clear its fill.
    */
   public void updateOpenOrProjectOpenPrice(String market, int inx, double price, Quote quote) {
      try {
         String strPrice = ValueFormatter.formatNumber(price, 2);
         int outCol;
         // "P" marks a projected open: the trend goes into fillColor and the color is fixed, and a
         // non-positive price blanks the row. "O" marks an actual open: the trend goes into color
         // and fillColor is cleared, and the price is shown even when zero.
         if (market.trim().equals("P")) {
            outCol = TradeHelper.getOptionPriceTrend(price, quote);
            if (inx == 1) {
               if (price > 0.0) {
                  this.infoTable.getItem("open1").text = strPrice;
                  this.infoTable.getItem("open1").fillColor = outCol;
               } else {
                  this.infoTable.getItem("open1").text = "";
                  this.infoTable.getItem("open1").fillColor = 0;
               }

               this.infoTable.getItem("open1").color = -16777216;
            } else if (inx == 2) {
               if (price > 0.0) {
                  this.infoTable.getItem("open2").text = strPrice;
                  this.infoTable.getItem("open2").fillColor = outCol;
               } else {
                  this.infoTable.getItem("open2").text = "";
                  this.infoTable.getItem("open2").fillColor = 0;
               }

               this.infoTable.getItem("open2").color = -16777216;
            }
         } else if (market.trim().equals("O")) {
            if (inx == 1) {
               this.infoTable.getItem("open1").text = strPrice;
               this.infoTable.getItem("open1").fillColor = 0;
               this.infoTable.getItem("open1").color = TradeHelper.getOptionPriceTrend(price, quote);
            } else if (inx == 2) {
               this.infoTable.getItem("open2").text = strPrice;
               this.infoTable.getItem("open2").fillColor = 0;
               this.infoTable.getItem("open2").color = TradeHelper.getOptionPriceTrend(price, quote);
            }
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateOpenOrProjectOpenPrice", ex);
      }

   }

   /**
    * Written even for a zero price. The color comes from getOptionPriceTrend against the quote.
    */
   public void updateProjectedClosePrice(double price, Quote quote) {
      try {
         this.infoTable.getItem("poclose").text = ValueFormatter.formatNumber(price);
         this.infoTable.getItem("poclose").color = TradeHelper.getOptionPriceTrend(price, quote);
      } catch (Exception ex) {
         AppSession.logError("UpdateProjectedClosePrice", ex);
      }

   }

   /**
    * Any value of zero or less blanks the row, which is why the OS handler passes -1 to clear it.
    */
   public void updateProjectedVolume(long volume) {
      try {
         if (volume > 0L) {
            this.infoTable.getItem("prjvol").text = ValueFormatter.formatAmount(volume, true);
         } else {
            this.infoTable.getItem("prjvol").text = "";
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateProjectedVolume", ex);
      }

   }

   /**
    * The second price parameter is the low. Both values are formatted with 2 decimals and colored
    * against the quote.
    */
   public void updatePriceInfo(double high, double price1, Quote quote) {
      try {
         this.infoTable.getItem("high").text = ValueFormatter.formatNumber(high, 2, "");
         this.infoTable.getItem("high").color = TradeHelper.getOptionPriceTrend(high, quote);
         this.infoTable.getItem("low").text = ValueFormatter.formatNumber(price1, 2, "");
         this.infoTable.getItem("low").color = TradeHelper.getOptionPriceTrend(price1, quote);
      } catch (Exception ex) {
         AppSession.logError("UpdatePriceInfo", ex);
      }

   }

   /**
    * Formats high and low with 2 decimals, not the series' decimals that the other series rows
    * use. The colors come from getPriceTrend against the series.
    */
   public void updatePriceInfoTfex(double high, double low, Order order) {
      try {
         this.tfexInfoTable.getItem("high").text = ValueFormatter.formatNumber(high, 2, "");
         this.tfexInfoTable.getItem("high").color = TradeHelper.getPriceTrend(high, order);
         this.tfexInfoTable.getItem("low").text = ValueFormatter.formatNumber(low, 2, "");
         this.tfexInfoTable.getItem("low").color = TradeHelper.getPriceTrend(low, order);
      } catch (Exception ex) {
         AppSession.logError("UpdatePriceInfoTFEX", ex);
      }

   }

   /**
    * The row is fully filled before it is inserted, so a new trade appears complete at row 0. Side
    * "B" colors the volume and side cells amber, "S" colors them pink, and any other side colors
    * them yellow. The price cell is colored by its trend against the quote.
    */
   public void updateLastSaleTicker(double price, String side, long volume, String time, int inx, Quote quote) {
      try {
         GridRow row;
         // -1 adds a new row on top, otherwise the existing row is overwritten
         if (inx == -1) {
            row = this.lastSaleTable.createRow();
         } else {
            row = this.lastSaleTable.getRow(inx);
         }

         row.getState("volume").label = ValueFormatter.formatAmount(volume, true);
         row.getState("price").label = ValueFormatter.formatNumber(price, 2);
         row.getState("side").label = side;
         row.getState("time").label = ValueFormatter.toTwentyFourHour(time);
         row.getState("price").color = TradeHelper.getOptionPriceTrend(price, quote);
         if (side.equals("B")) {
            row.getState("volume").color = AppSession.ColorPalette.amberColor;
            row.getState("side").color = AppSession.ColorPalette.amberColor;
         } else if (side.equals("S")) {
            row.getState("volume").color = AppSession.ColorPalette.pinkColor;
            row.getState("side").color = AppSession.ColorPalette.pinkColor;
         } else {
            row.getState("volume").color = AppSession.ColorPalette.yellowColor;
            row.getState("side").color = AppSession.ColorPalette.yellowColor;
         }

         if (inx == -1) {
            this.lastSaleTable.insertRow(0, row, true);
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateLastSaleTickerInfo", ex);
      }

   }

   /**
    * Derivatives version of the ticker row. The price uses the series' decimals and its trend
    * comes from getPriceTrend. The labels are set through setLabel, and the -1 rule and the side
    * colors are the same as in the stock version.
    */
   public void updateLastSaleTickerTfex(double price, String side, long volume, String time, int inx, Order seriesInfo) {
      try {
         GridRow row;
         if (inx == -1) {
            row = this.lastSaleTable.createRow();
         } else {
            row = this.lastSaleTable.getRow(inx);
         }

         row.getState("volume").setLabel(ValueFormatter.formatAmount(volume, true));
         row.getState("price").setLabel(ValueFormatter.formatNumber(price, seriesInfo.decimals));
         row.getState("side").setLabel(side);
         row.getState("time").setLabel(ValueFormatter.toTwentyFourHour(time));
         row.getState("price").color = TradeHelper.getPriceTrend(price, seriesInfo);
         if (side.equals("B")) {
            row.getState("volume").color = AppSession.ColorPalette.amberColor;
            row.getState("side").color = AppSession.ColorPalette.amberColor;
         } else if (side.equals("S")) {
            row.getState("volume").color = AppSession.ColorPalette.pinkColor;
            row.getState("side").color = AppSession.ColorPalette.pinkColor;
         } else {
            row.getState("volume").color = AppSession.ColorPalette.yellowColor;
            row.getState("side").color = AppSession.ColorPalette.yellowColor;
         }

         if (inx == -1) {
            this.lastSaleTable.insertRow(0, row, true);
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateLastSaleTickerInfoTFEX", ex);
      }

   }

   public void updateOpenPriceTfex(String marketCode, double newOpen, Order seriesInfo) {
      // The codes map to rows as follows. "7" is projected open1, "11" is actual open1, "9" is
      // projected open2, "10" is actual open2, "23" is projected open3 and "24" is actual open3.
      // Any other code, including a txiState passed straight from handleOrder, stays at -1 and
      // changes nothing.
      byte codeIndex = -1;
      try {
         switch(marketCode.hashCode()) {
         case 55:
            if (marketCode.equals("7")) {
               codeIndex = 0;
            }
            break;
         case 57:
            if (marketCode.equals("9")) {
               codeIndex = 1;
            }
            break;
         case 1567:
            if (marketCode.equals("10")) {
               codeIndex = 3;
            }
            break;
         case 1568:
            if (marketCode.equals("11")) {
               codeIndex = 2;
            }
            break;
         case 1601:
            if (marketCode.equals("23")) {
               codeIndex = 4;
            }
            break;
         case 1602:
            if (marketCode.equals("24")) {
               codeIndex = 5;
            }
         }

         // The codes come in pairs per open slot: one pair writes the trend into fillColor with a
         // fixed color, the other writes the trend into color and clears fillColor. Cases 0, 1 and 4
         // also reset fillColor to 0 when the price is zero; cases 2, 3 and 5 leave the row untouched
         // on zero.
         switch(codeIndex) {
         case 0:
            if (newOpen != 0.0) {
               this.tfexInfoTable.getItem("open1").text = ValueFormatter.formatNumber(newOpen, seriesInfo.decimals);
               this.tfexInfoTable.getItem("open1").fillColor = TradeHelper.getPriceTrend(newOpen, seriesInfo);
               this.tfexInfoTable.getItem("open1").color = -16777216;
            } else {
               // A zero projected price clears only the fill and keeps any text from before. For
               // example, code "7" with 0.0 removes the trend fill from open1 but leaves its old
               // price showing.
               this.tfexInfoTable.getItem("open1").fillColor = 0;
            }
            break;
         case 1:
            if (newOpen != 0.0) {
               this.tfexInfoTable.getItem("open2").text = ValueFormatter.formatNumber(newOpen, seriesInfo.decimals);
               this.tfexInfoTable.getItem("open2").fillColor = TradeHelper.getPriceTrend(newOpen, seriesInfo);
               this.tfexInfoTable.getItem("open2").color = -16777216;
            } else {
               this.tfexInfoTable.getItem("open2").fillColor = 0;
            }
            break;
         case 2:
            if (newOpen != 0.0) {
               this.tfexInfoTable.getItem("open1").text = ValueFormatter.formatNumber(newOpen, seriesInfo.decimals);
               this.tfexInfoTable.getItem("open1").fillColor = 0;
               this.tfexInfoTable.getItem("open1").color = TradeHelper.getPriceTrend(newOpen, seriesInfo);
            }
            break;
         case 3:
            if (newOpen != 0.0) {
               this.tfexInfoTable.getItem("open2").text = ValueFormatter.formatNumber(newOpen, seriesInfo.decimals);
               this.tfexInfoTable.getItem("open2").fillColor = 0;
               this.tfexInfoTable.getItem("open2").color = TradeHelper.getPriceTrend(newOpen, seriesInfo);
            }
            break;
         case 4:
            if (newOpen != 0.0) {
               this.tfexInfoTable.getItem("open3").text = ValueFormatter.formatNumber(newOpen, seriesInfo.decimals);
               this.tfexInfoTable.getItem("open3").fillColor = TradeHelper.getPriceTrend(newOpen, seriesInfo);
               this.tfexInfoTable.getItem("open3").color = -16777216;
            } else {
               this.tfexInfoTable.getItem("open3").fillColor = 0;
            }
            break;
         case 5:
            if (newOpen != 0.0) {
               this.tfexInfoTable.getItem("open3").text = ValueFormatter.formatNumber(newOpen, seriesInfo.decimals);
               this.tfexInfoTable.getItem("open3").fillColor = 0;
               this.tfexInfoTable.getItem("open3").color = TradeHelper.getPriceTrend(newOpen, seriesInfo);
            }
         }
      } catch (Exception ex) {
         AppSession.logError("UpdateOpenOrProjectOpenPriceTFEX", ex);
      }

   }
}
