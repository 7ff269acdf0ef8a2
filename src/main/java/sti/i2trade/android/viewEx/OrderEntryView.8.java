package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.data.DataSet;
import app.format.ValueFormatter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Order-entry screen for equities and derivatives: builds the button and input panels and turns
 * derivatives input into an OrderParam, reporting the first rejection through postStatus.
 */
public class OrderEntryView implements ChartListener
{
	private long dealNo;
	private String customerCode;
	private boolean initialized = false;
	private OrderBook.Order series = null;		
	private ChartView dataPanel = null;
	private ControlPanel buttonPanel = null;
	private ControlPanel tfexPanel = null;	
	private ControlPanel orderPanel = null;
	private ControlPanel orderPanel2 = null;
	private ControlPanel t3Panel = null;
	private ControlPanel mmPanel = null;
	private TableView alertRequest = null;
	private ControlPanel derivativesPanel = null;
	Bitmap autoStopIcon = null;
	
	private OrderParam orderRequest = new OrderParam();
	
	private final SelectionListener buttonListener;
	
	private boolean stopOrderMode;
	private String currentSymbol;
	private long editOrderNumber;
	private String currentSeries;
	
	private DataSet depthHolder;
	
	private final MainViewEx mainView;
	private final float cellWidth;
	private final float baseHeight;
	private final float marginBottom;
	private final float bottomPadding;
	
	
	// ------------------------------- Order Parameter ---------------------------
	private static class OrderParam
	{
		public String symbol = "";
		public String side = "";
		public String price = "";
		public String account = "";
		public long volume = 0;
		public long icebergVolume = 0;
		public int  decimals = 0;
		public String validity = "";
		public double stopPrice = 0;
		public boolean isMarket = false;
		public String priceType = "";
		public String position = "";
		public String stopSeries = "";
		public String stopPriceText = "";
		public String stopCondition = "";
		public String orderDate = "";
	}
	
	// ------------------------------- Initialization ---------------------------
	private void initOrderBox()
	{
		// Any exception during layout is logged and swallowed, so panels created before the
		// failure stay and the later ones stay null.
		try {			
			// Initialize Order Entry Panels				
			orderPanel = new ControlPanel(marginBottom, baseHeight);
			orderPanel2 = new ControlPanel(marginBottom, baseHeight);
			t3Panel = new ControlPanel(marginBottom, baseHeight);	
			mmPanel = new ControlPanel(marginBottom, baseHeight);
						
			float posY = 0;
			// All sizes derive from cellWidth, so the layout scales with it; e.g. with cellWidth
			// 20 a row step is 34, buttons are 22 high and the top button row sits at y 208.
			float rowHeight = cellWidth * 1.7f;
			float rowHeight45 = cellWidth * 0.8f; 
			float btnHeight = cellWidth * 1.1f;
			float btnHeightL = cellWidth * 1.2f;						
			
			// The side buttons and account figures share one row at 10.4 cells; input rows start
			// at 12.1 cells and the next row is one rowHeight lower.
			posY = cellWidth * 10.4f;
						
			buttonPanel = new ControlPanel(marginBottom, baseHeight);
			buttonPanel.addAlignedButton(1, "btnBuy", "Buy", 0.5f, posY, 9, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(1, "btnSell", "Sell", 10, posY, 9, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(1, "btnCover", "Cover", 19.5f, posY, 9, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(1, "btnShort", "Short", 29, posY, 9, btnHeight, Paint.Align.CENTER); 
						
			buttonPanel.addSimpleButton(2, "@buylimit", "Buy Limit:", 38, posY, 8, btnHeight);
			buttonPanel.addSimpleButton(2, "buylimit", "", 46, posY, 10, btnHeight);
			buttonPanel.addSimpleButton(2, "@onhand", "OnHand : ", 60, posY, 6, btnHeight);
			buttonPanel.addSimpleButton(2, "onhand", "", 68, posY, 12, btnHeight);					
			buttonPanel.getControl("@buylimit").textColor = Color.BLACK;
			buttonPanel.getControl("buylimit").textColor = Color.BLACK;
			buttonPanel.getControl("@onhand").textColor = Color.BLACK;
			buttonPanel.getControl("onhand").textColor = Color.BLACK;						
			
			buttonPanel.addAlignedButton(7, "btnType1", "1", 82f, posY, 4, btnHeight, Paint.Align.CENTER);	
			buttonPanel.addAlignedButton(7, "btnType2", "2", 86.5f, posY, 4, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(7, "btnType3", "3", 91.0f, posY, 4, btnHeight, Paint.Align.CENTER);
			buttonPanel.addAlignedButton(7, "btnTypeMM", "MM", 95.5f, posY, 4, btnHeight, Paint.Align.CENTER);

			posY = cellWidth * 12.1f;			
			buttonPanel.addSimpleButton(2, "@pin", "Pin", 86, posY, 5, cellWidth);					
			// The PIN field shows a mask when a PIN is already saved, without putting the saved
			// value on screen.
			buttonPanel.addSimpleButton(4, "pin", AppSession.savedPinCode.equals("") ? "" : "*****", 89.5f, posY, 9, cellWidth);											
			
			posY += rowHeight;											
			buttonPanel.addAlignedButton(7, "btnSend", "Send", 80, posY, 9, btnHeightL, Paint.Align.CENTER);					   
			buttonPanel.addAlignedButton(7, "clear", "Clear", 89.5f, posY, 9, cellWidth * 1.2f, Paint.Align.CENTER);						
			
			// Send starts disabled and is enabled elsewhere once an order can be sent.
			buttonPanel.getControl("btnSend").enabled = false;
			
			buttonPanel.setListener(buttonListener);
						
			// Order panel														
			posY = cellWidth * 12.1f;						
			orderPanel.addSimpleButton(2, "@volume", "Volume", 0.5f, posY, 6, cellWidth);
			orderPanel.addSimpleButton(4, "volume", "", 7.5f, posY, 11, cellWidth);
			orderPanel.addSimpleButton(2, "@price", "Price", 20.5f, posY, 5, cellWidth);
			orderPanel.addSimpleButton(4, "price", "", 26.5f, posY, 9, cellWidth);
			orderPanel.addSimpleButton(2, "@pricecond", "Validate", 36.5f, posY, 7, cellWidth);
			orderPanel.addSimpleButton(3, "pricecond", "", 44.5f, posY, 7, cellWidth);
			orderPanel.addSimpleButton(2, "@condition", "Cond.", 53.5f, posY, 5, cellWidth);
			orderPanel.addSimpleButton(3, "condition", "DAY", 59.5f, posY, 7, cellWidth);
			orderPanel.addSimpleButton(8, "ttf", "NVDR", 69.5f, posY, 7, cellWidth);
						
			posY += rowHeight;			
			orderPanel.addSimpleButton(2, "@pubvol", "Iceberg", 0.5f, posY, 6, cellWidth);
			orderPanel.addSimpleButton(4, "pubvol", "", 7.5f, posY, 11, cellWidth);			
			// "dep" and "@depositasp" overlap in x; both start hidden, so which one shows is
			// decided outside this method.
			orderPanel.addSimpleButton(8, "dep", "Deposit", 21, posY, 11, cellWidth);
			orderPanel.addSimpleButton(2, "@depositasp", "Type", 20.5f, posY, 6, cellWidth);
			orderPanel.addSimpleButton(3, "depositasp", "", 26.5f, posY, 9, cellWidth);
			
			// broker 12 has no iceberg orders
			if (AppSession.brokerId == 12) {
				orderPanel.getControl("@pubvol").visible = false;
				orderPanel.getControl("pubvol").visible = false;
			}
			
			orderPanel.getControl("@depositasp").visible = false;
			orderPanel.getControl("depositasp").visible = false;
			
			orderPanel.getControl("dep").visible = false;
			
			orderPanel.setListener(buttonListener);
						
			// Second order panel					
			posY = cellWidth * 12.1f;						
			orderPanel2.addSimpleButton(2, "@volume2", "Volume", 0.5f, posY, 6, cellWidth);
			orderPanel2.addSimpleButton(4, "volume2", "", 7.5f, posY, 11, cellWidth);
			orderPanel2.addSimpleButton(2, "@price2", "Price", 20.5f, posY, 5, cellWidth);
			orderPanel2.addSimpleButton(4, "price2", "", 26.5f, posY, 9, cellWidth);
			orderPanel2.addSimpleButton(2, "@pricecond2", "Validate", 36.5f, posY, 7, cellWidth);
			orderPanel2.addSimpleButton(3, "pricecond2", "", 44.5f, posY, 7, cellWidth);			
			
			orderPanel2.setListener(buttonListener);
								
			posY = cellWidth * 12.1f;
			// T3 order panel				
			t3Panel.addSimpleButton(2, "@t3price", "Price", 0.5f, posY, 6, cellWidth);
			t3Panel.addSimpleButton(4, "t3price", "", 7.5f, posY, 11, cellWidth);
			
			t3Panel.addSimpleButton(2, "@t3sellvalidate", "Validate", 20.5f, posY, 6, cellWidth);
			t3Panel.addSimpleButton(3, "t3sellvalidate", "", 27.5f, posY, 11, cellWidth);
			
			t3Panel.addSimpleButton(2, "@t3budget", "Budget", 20.5f, posY, 7, cellWidth);
			t3Panel.addSimpleButton(4, "t3budget", "", 27.5f, posY, 11, cellWidth);
			
			t3Panel.addSimpleButton(2, "@t3sellpct", "Sell(%)", 41.5f, posY, 7, cellWidth);
			t3Panel.addSimpleButton(4, "t3sellpct", "", 49.5f, posY, 11, cellWidth);
			
			posY += rowHeight;
			
			t3Panel.addSimpleButton(2, "@t3volume", "Volume", 0.5f, posY, 6, cellWidth);
			// t3volume and mmvolume are type 7 with dark background, shown as computed read-only
			// values rather than typed input.
			t3Panel.addSimpleButton(7, "t3volume", "0", 7.5f, posY, 11, cellWidth);
											
			t3Panel.getControl("t3volume").backColor = Color.DKGRAY;
			t3Panel.getControl("t3volume").textColor = AppSession.ColorPalette.yellowColor;			
			t3Panel.getControl("t3volume").align = Paint.Align.CENTER;			

			t3Panel.setListener(buttonListener);					
			
			posY = cellWidth * 12.1f;
			
			// MM order panel		
			mmPanel.addSimpleButton(8, "mm_open_pos", "Open", 1, posY + cellWidth * 0.1f, 8, cellWidth);
			mmPanel.addSimpleButton(8, "mm_close_pos", "Close", 9, posY + cellWidth * 0.1f, 8, cellWidth);			
			mmPanel.getControl("mm_open_pos").visible = false;
			mmPanel.getControl("mm_close_pos").visible = false;

			mmPanel.addSimpleButton(2, "@mmprice", "Price", 0.5f, posY, 6, cellWidth);
			mmPanel.addSimpleButton(4, "mmprice", "", 7.5f, posY, 11, cellWidth);			
			mmPanel.addSimpleButton(2, "@mmstopprice", "Stop Price", 20.5f, posY, 6, cellWidth);
			mmPanel.addSimpleButton(4, "mmstopprice", "", 29.5f, posY, 10, cellWidth);			
			mmPanel.addSimpleButton(2, "@mmgiveup", "Give Up", 41.5f, posY, 7, cellWidth);
			mmPanel.addSimpleButton(4, "mmgiveup", "", 49.0f, posY, 11, cellWidth);
			mmPanel.addSimpleButton(2, "@mmsellpct", "Sell(%)", 20.5f, posY, 10, cellWidth);		
			mmPanel.addSimpleButton(4, "mmsellpct", "", 29.5f, posY, 7, cellWidth);
			
			posY += rowHeight;
			
			mmPanel.addSimpleButton(2, "@mmvolume", "Volume", 0.5f, posY, 6, cellWidth);
			mmPanel.addSimpleButton(7, "mmvolume", "", 7.5f, posY, 11, cellWidth);
			mmPanel.getControl("mmvolume").backColor = Color.DKGRAY;
			mmPanel.getControl("mmvolume").textColor = AppSession.ColorPalette.yellowColor;			
			mmPanel.getControl("mmvolume").align = Paint.Align.CENTER;
			
			mmPanel.addSimpleButton(2, "@mmloss", "Loss(Baht)", 20.5f, posY, 6, cellWidth);
			mmPanel.addSimpleButton(7, "mmloss", "", 29.5f, posY, 10, cellWidth);				
			mmPanel.getControl("mmloss").backColor = Color.DKGRAY;					
			mmPanel.getControl("mmloss").textColor = AppSession.ColorPalette.brightRedColor;			
			mmPanel.getControl("mmloss").align = Paint.Align.CENTER;
						
			// rowHeight45 is 0.8 cell, so the auto-stop icon is slightly shorter than the text row
			// beside it.
			mmPanel.addIconButton(9, "mmautostop", autoStopIcon, "", 42, posY, 1.8f, rowHeight45, 0.0f, 0.0f, true);			
			mmPanel.addSimpleButton(2, "@mmautostop", "Auto Stop Loss", 44.5f, posY, 15, cellWidth);								
									
			mmPanel.setListener(buttonListener);
									
			// Initialize TFEX Panel
			posY = cellWidth * 10.4f;	
			float posX;
			tfexPanel = new ControlPanel(marginBottom, baseHeight);
			tfexPanel.addAlignedButton(1, "buytfex", "Long", 0.5f, posY, 9, btnHeight, Paint.Align.CENTER);  
			tfexPanel.addAlignedButton(1, "selltfex", "Short", 10, posY, 9, btnHeight, Paint.Align.CENTER);
			
			posX = 21f;									
			tfexPanel.addSimpleButton(2, "@lineavailable", "Line Available :", posX, posY, 10, btnHeight);
			tfexPanel.addButton(7, "lineavailable", "", posX + 11, posY, 10, btnHeight, Color.BLACK, Color.YELLOW, 0);
			
			posX = 42f;									
			tfexPanel.addSimpleButton(2, "@ee", "EE :", posX, posY, 3, btnHeight);
			tfexPanel.addButton(7, "ee", "", posX + 4f, posY, 10, btnHeight, Color.BLACK, Color.YELLOW, 0);
			
			tfexPanel.addAlignedButton(7, "tfex_t1", "1", 90f, posY, 4, btnHeight, Paint.Align.CENTER);  
			tfexPanel.addAlignedButton(7, "tfex_mm", "MM", 95, posY, 4, btnHeight, Paint.Align.CENTER);
									
			posY = cellWidth * 12.1f;									
			tfexPanel.addSimpleButton(2, "@pintfex", "Pin", 86, posY, 5, cellWidth);					
			tfexPanel.addSimpleButton(4, "pintfex", AppSession.savedPinCode.equals("") ? "" : "*****", 89.5f, posY, 9, cellWidth);								
							
			posY += rowHeight;											
			tfexPanel.addAlignedButton(7, "sendtfex", "Send", 80, posY, 9, btnHeightL, Paint.Align.CENTER);					   
			tfexPanel.addAlignedButton(7, "cleartfex", "Clear", 89.5f, posY, 9, btnHeightL, Paint.Align.CENTER);						
																										
			tfexPanel.getControl("sendtfex").enabled = false;
			
			tfexPanel.setListener(buttonListener);
			
			posY = cellWidth * 12.1f;
			// The derivatives panel takes a base height half a unit larger than the other panels.
			derivativesPanel = new ControlPanel(marginBottom, baseHeight + 0.5f);
			derivativesPanel.addSimpleButton(2, "@volume", "Volume", 0.5f, posY, 6, cellWidth);					   
			derivativesPanel.addSimpleButton(4, "volumetfex", "", 7.5f, posY, 13, cellWidth);			
						
			derivativesPanel.addSimpleButton(2, "@price", "Price", 23f, posY, 6, cellWidth);
			derivativesPanel.addSimpleButton(4, "pricetfex", "", 30f, posY, 9, cellWidth);
			
			
			derivativesPanel.addSimpleButton(2, "@type", "Type", 40.5f, posY, 7, cellWidth);
			derivativesPanel.addSimpleButton(3, "type", "Limit", 45.5f, posY, 8, cellWidth);
			
			derivativesPanel.addSimpleButton(2, "@validity", "Validity", 55.5f, posY, 5, cellWidth);
			derivativesPanel.addSimpleButton(3, "validity", "DAY", 62, posY, 8, cellWidth);
			
			derivativesPanel.getControl("type").align = Paint.Align.CENTER;
			derivativesPanel.getControl("validity").align = Paint.Align.CENTER;
						
			posY += rowHeight;			
			derivativesPanel.addSimpleButton(2, "@position", "Position", 0.5f, posY, 6, cellWidth);			
			derivativesPanel.addSimpleButton(8, "open", "Open", 7f, posY, 6, cellWidth);
			derivativesPanel.addSimpleButton(8, "close", "Close", 15.0f, posY, 6, cellWidth);
			
			derivativesPanel.addSimpleButton(2, "@pubvol", "Iceberg", 23f, posY, 6, cellWidth);
			derivativesPanel.addSimpleButton(4, "pubvoltfex", "", 30f, posY, 9, cellWidth);
			
			// The stop-order toggle controls the three hidden stop fields; they must be filled
			// only when stopOrderMode is on, since prepareOrder reads them only then.
			derivativesPanel.addSimpleButton(8, "stopOrdertfex", "StopOrd", 40.5f, posY, 9, cellWidth);
			derivativesPanel.addSimpleButton(4, "stopseries", "", 50f, posY, 11, cellWidth);
			derivativesPanel.addSimpleButton(3, "stopcond", "Last >=", 61.3f, posY, 8, cellWidth);
			derivativesPanel.addSimpleButton(4, "stopprice", "", 69.6f, posY, 8, cellWidth);
			
			derivativesPanel.getControl("stopseries").visible = false;
			derivativesPanel.getControl("stopcond").visible = false;
			derivativesPanel.getControl("stopprice").visible = false;
						
			derivativesPanel.setListener(buttonListener);
			
		} catch (Exception e) {
			AppSession.logError("InitOrderBox", e);
		}
	}
	
	/**
	 * Repaints just the given rectangle, posted so it can run off the UI thread.
	 */
	private void invalidateRect(Rect r)
	{
		mainView.postInvalidate(r.left, r.top, r.right, r.bottom);
	}
	
	/**
	 * Validates derivatives input into orderRequest. Returns false after posting a status message
	 * on the first failed check; any unexpected exception also ends in false with its message
	 * posted. Account and PIN-lock checks run before anything is read.
	 */
	private boolean prepareOrder() 
	{
		try {			
			if (!AppSession.isEntryOrdAccount(AppSession.currentAccount.trim())) {
				postStatus(AppSession.currentAccount + " is not allowed to long / short.");				
				return false;
			} 
					
			if (AppSession.pinRetryCount >= AppSession.pinRetryLimit) {
				postStatus("*** Pincode Locked. ***\nPlease logout and login again!");				
				return false;
			}			
					
			// Send is disabled before validation and is not re-enabled here on any path, which
			// stops a second send while this one is being checked.
			tfexPanel.getControl("sendtfex").enabled = false;				
			invalidateRect(tfexPanel.getBounds("sendtfex"));			
							
			orderRequest.symbol = series != null ? series.orderName : "";
			if (orderRequest.symbol.equals("")) {				
				postStatus("Invalid Series.");					
				return false;
			} 
						
			if (!(orderRequest.side.equals("L") || orderRequest.side.equals("S"))) {
				postStatus("Invalid Side.");
				return false;
			}
								
			if (AppSession.currentAccount.equals("")) {								
				postStatus("Invalid Account!");	
				return false;
			}
									
			orderRequest.isMarket = false;
						
			// MM mode hands all field checks to validateMmOrder; the volume, price, validity and
			// stop fields below apply only to other modes.
			if (AppSession.orderFilterSymbol.equals("MM")) {				
				boolean valid = validateMmOrder();
				if (!valid) return false;				
			}
			else {
				orderRequest.volume = 0;
				if (!ValueFormatter.isNumeric(derivativesPanel.getControl("volumetfex").text)) {
					postStatus("Invalid Volume.");
					return false;
				}
				
				try {
					// Thousands separators are stripped before parsing, so "1,000" gives volume
					// 1000; zero or negative volume is rejected.
					orderRequest.volume = ValueFormatter.toInt(derivativesPanel.getControl("volumetfex").text.replace(",", ""));
					
					if (orderRequest.volume <= 0) {
						postStatus("Invalid Volume.");
						return false;
					}
				} catch (Exception e) {
					postStatus("Invalid Volume.");
					return false;
				}					
				
				// A type outside the four cases falls through with price and priceType left from
				// an earlier call; the type check further down then rejects it before returning
				// true.
				switch (derivativesPanel.getControl("type").text) {		
				case "Limit":				
					if (!isValidPrice(true, derivativesPanel.getControl("pricetfex").text)) return false;
					
					orderRequest.price = derivativesPanel.getControl("pricetfex").text.replace(",", "");
					orderRequest.priceType = "L";
					break;
					
				case "MP":
					// Market-style types send price "-1" with a type code instead of a typed
					// price.
					orderRequest.price = "-1";
					orderRequest.priceType = "P";
					break;
					
				case "MO":
					orderRequest.price = "-1";
					orderRequest.priceType = "M";
					break;
					
				case "ML":
					orderRequest.price = "-1";
					orderRequest.priceType = "T";
					break;
				}
											
				orderRequest.icebergVolume = 0;				
				if (!ValueFormatter.isNumeric(derivativesPanel.getControl("pubvoltfex").text)) {
					postStatus("Invalid Iceberg volume");	
					return false;
				}
				
				try {
					// Unlike volume, commas are not stripped here, and zero is allowed and means
					// no iceberg.
					orderRequest.icebergVolume = ValueFormatter.toLong(derivativesPanel.getControl("pubvoltfex").text);																			
				} catch (Exception e) {
					postStatus("Invalid Iceberg volume");
					return false;
				}
													
				// An iceberg equal to the full volume is the same as no iceberg, so it is sent as
				// 0.
				if (orderRequest.icebergVolume == orderRequest.volume) orderRequest.icebergVolume = 0;					
				// An empty validity is accepted as well as DAY, FAK and FOK; the stored value
				// keeps the user's case, only trimmed.
				if (!derivativesPanel.getControl("validity").text.toUpperCase().trim().equals("DAY")
						&& !derivativesPanel.getControl("validity").text.toUpperCase().trim().equals("FAK")
						&& !derivativesPanel.getControl("validity").text.toUpperCase().trim().equals("FOK")
						&& !derivativesPanel.getControl("validity").text.toUpperCase().trim().equals("")) {
					postStatus("Invalid Condition!");	
					return false;
				}
				
				orderRequest.validity = derivativesPanel.getControl("validity").text.trim();
				
				if (orderRequest.position.equals("")) {
					postStatus("Invalid Position!");
					return false;
				}
				
				if (!derivativesPanel.getControl("type").text.equals("Limit")
						&& !derivativesPanel.getControl("type").text.equals("MP")
						&& !derivativesPanel.getControl("type").text.equals("MO")
						&& !derivativesPanel.getControl("type").text.equals("ML")) {
					postStatus("Invalid Type");
					return false;
				}
				
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				// Order date is today on the device clock as yyyyMMdd, e.g. 20240105.
				orderRequest.orderDate = df.format(c.getTime());
				if (stopOrderMode) {
					orderRequest.stopSeries = derivativesPanel.getControl("stopseries").text.trim();
					if (orderRequest.stopSeries.equals("")) {
						postStatus("Stop Series empty!.");
						return false;
					}
					
					// This local series shadows the field; stop price ticks are checked against
					// the stop series, not the traded one.
					OrderBook.Order series = AppSession.derivStore.findSeries(orderRequest.stopSeries);
					if (series == null || series.orderId.intValue() <= 0) {
						postStatus("Invalid Stop Series!.");
						return false;
					}
									
					orderRequest.stopCondition = derivativesPanel.getControl("stopcond").text.trim();						
					// An empty stop condition skips the stop-price check, leaving the stop price
					// from any earlier call in place.
					if (!orderRequest.stopCondition.equals("")) {
						orderRequest.stopPriceText = derivativesPanel.getControl("stopprice").text.trim().replace(",", "");
						
						if (orderRequest.stopPriceText.equals("") || !isValidPriceTfex(false, orderRequest.stopPriceText, series)) {
							postStatus("Invalid Stop Price!.");
							return false;
						}
						
						// stop condition is sent as its numeric code
						switch (orderRequest.stopCondition) {
						case "Bid >=":
							orderRequest.stopCondition = "1";
							break;
						case "Bid <=":
							orderRequest.stopCondition = "2";
							break;
						case "Ask >=":
							orderRequest.stopCondition = "3";
							break;
						case "Ask <=":
							orderRequest.stopCondition = "4";
							break;
						case "Last >=":
							orderRequest.stopCondition = "5";
							break;
						case "Last <=":
							orderRequest.stopCondition = "6";
							break;
						}
					}									
				}
				
			}			
					
			return true;	
		} catch (Exception e) {
			postStatus("Error:" + e.getMessage());
			return false;
		}
	}	
	
	
}
