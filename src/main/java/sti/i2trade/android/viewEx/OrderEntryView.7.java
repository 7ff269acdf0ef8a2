package sti.i2trade.android.viewEx;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartView;
import app.chart.ControlPanel;
import app.chart.TableView;
import app.data.DataSet;
import app.format.ValueFormatter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrderEntryView implements ChartListener {	
	
	private boolean initialized = false;
	
	private OrderBook.Order series = null;	
	private QuoteBook.Quote altQuote = null;
	//	
	private ChartView  dataPanel = null;
	private TableView  bidAskPanel = null;
	private ControlPanel  buttonPanel = null;
	private ControlPanel  tfexPanel = null;
	private ControlPanel  dealsView = null;
	private ControlPanel  equityStatusView = null;
	private ControlPanel  closeListener2 = null;
	
	private ControlPanel mmPanel = null;	
	
	private TableView alertRequest = null;
	private TableView bidRequest = null;
	
	private ControlPanel derivativesPanel = null;	
	
	Bitmap autoStopIcon = null;
	
	private static class OrderParam {
		public String symbol = "";			
		public String side = "";
		public String price = "";
		public String account = "";
		public long volume = 0L;
		public long icebergVolume = 0L;
		public int decimals = 0;
		public String account2 = "";
		public double stopPrice = 0D; 
		public boolean isMarket = false;
		
		public String priceType = ""; 
		public String position = "";
		public String activityTime = "";
		public String expiry = "";
		public String channel = "";
		public String remark = "";
	}
	
	private OrderParam _ordParam = new OrderParam();	
	private long _dealNo;
	private String editingDealCode = "";
	
	private boolean loading;
	private String customerCode;
	private long editOrderNumber;
	private String accountText;
	private String currentSymbol;
	private DataSet dataSet;
	private final float displayScale;
	private final float fontScale;
	
	private boolean validateEquityOrder() {
		String msg;
		
		try
		{
			String currAccount = AppSession.currentAccount.trim();
			if(!AppSession.isEntryOrdAccount(currAccount))
			{
				msg = AppSession.currentAccount + " is not allowed to buy / sell.";
				postStatus(msg);
				return false;
			}
			//////////
			if(AppSession.pinRetryCount >= AppSession.pinRetryLimit) { 
				msg = "*** Pincode Locked. ***"
						+ "\nPlease logout and login again!";
				postStatus(msg);
				return false;
			}
			//////////
			buttonPanel.getControl("btnSend").enabled = false;
			invalidateRect(buttonPanel.getBounds("btnSend"));	
			
			_ordParam.isMarket = false;
			
			if (_ordParam.side.equals("")) {
				postStatus("Invalid Side!.");
				return false;
			}			
			
			// The symbol always comes from altQuote, whatever the current series is. With no
			// quote, validation stops here.
			_ordParam.symbol = (altQuote != null? altQuote.symbol : "" );
			if(_ordParam.symbol.equals("")) {
				postStatus("Invalid Symbol!.");
				return false;
			}
								
			// The form type picks which panel the fields are read from. "MM" is handed off whole
			// to validateMmOrder.
			switch (AppSession.orderFilterSymbol) {
			case "MM":				
				return validateMmOrder();
			case "1":
				_ordParam.decimals = 0;
				if(dealsView.getControl("ttf").checked == true) _ordParam.decimals = 2;
					
				_ordParam.account = "";
				if(AppSession.isCreditBalanceAccount()) {
					if (AppSession.secondaryAccountFlag.equals("Y")) {
						String depo = dealsView.getControl("depositasp").text;
						if( depo.equals("Deposit") )
							_ordParam.account = "D";
						else if( depo.equals("Collateral") )
							_ordParam.account = "C";
						else
							_ordParam.account = "";
					}
					else {
						_ordParam.account = (dealsView.getControl("dep").checked == true? "D":"");						
					}
				}				
				
				// This check repeats the earlier symbol check, so it can't fail here.
				if(_ordParam.symbol.equals("")) {
					postStatus("Invalid  Symbol!.");
					return false;
				}
				
				//Volume
				_ordParam.volume = ValueFormatter.toLong(dealsView.getControl("volume").text.replace(",", ""));
				if(_ordParam.volume <= 0L) { // invalid
					postStatus("Invalid volume.");
					return false;
				}
				
				//Price
				_ordParam.price = getValidPrice();
				if(_ordParam.price.equals("")) {
					postStatus("Invalid Price.");
					return false;
				}
			
				//Iceberg
				_ordParam.icebergVolume = ValueFormatter.toLong(dealsView.getControl("pubvol").text.replace(",", ""));
				if(_ordParam.icebergVolume <= 0L) {
					postStatus("Invalid Iceberg volume");
					return false;
				}
				if(_ordParam.icebergVolume == _ordParam.volume) {
					// Entering the full volume as the iceberg volume means no iceberg, so it is
					// sent as 0.
					_ordParam.icebergVolume = 0L;
				}
				
				//Condition (DAY, IOC, FOK)
				_ordParam.account2 = dealsView.getControl("condition").text;
				// After this switch, account2 holds the condition code: "O" or "" for DAY, "I" for
				// IOC and "F" for FOK. Any other text rejects the order.
				switch (_ordParam.account2) {
				case "DAY":
					if (AppSession.oddLotEnabled) {					
						// With odd lots enabled, a volume below the quote's level becomes the
						// odd-lot condition "O". For example, with a level of 100, a volume of 50
						// gives "O" and a volume of 100 gives "".
						if(_ordParam.volume < altQuote.level)
							_ordParam.account2 = "O";
						else
							_ordParam.account2 = "";
					}
					else {
						_ordParam.account2 = "";
					}
					break;
				case "IOC":
					_ordParam.account2 = "I";
					break;
				case "FOK":
					_ordParam.account2 = "F";
					break;
				default:
					postStatus("Invalid Condition!");
					return false;
				}
				
				if (AppSession.currentAccount.equals("")) {
					postStatus("Invalid Account!");
					return false;
				}
				
				return true;
			
			case "2":
				_ordParam.decimals = 0;
				_ordParam.account = "";
				
				_ordParam.volume = ValueFormatter.toLong(equityStatusView.getControl("volume2").text.replace(",", ""));
				if(_ordParam.volume <= 0L) {//invalid volume
					postStatus("Invalid volume.");
					return false;
				}
				
				_ordParam.price = getValidPrice();
				if(_ordParam.price.equals("")) {
					postStatus("Invalid Price.");
					return false;
				}
				
				_ordParam.icebergVolume = 0L;
				
				if (AppSession.oddLotEnabled) {
					if(_ordParam.volume < altQuote.level)
						_ordParam.account2 = "O";
					else
						_ordParam.account2 = "";
				}
				else {
					_ordParam.account2 = "";
				}

				if (AppSession.currentAccount.equals("")) {
					postStatus("Invalid Account!");
					return false;
				}
				
				return true;				
				
			case "3": //Budget
				_ordParam.decimals = 0;
				_ordParam.account = "";
				_ordParam.icebergVolume = 0L;
				
				_ordParam.price = closeListener2.getControl("t3price").text.trim().replace(",", "");
				
				// On a sell, when no price is entered, the price falls back to the sell validation
				// field.
				if (_ordParam.side.equals("S") && _ordParam.price.equals("")) {
					_ordParam.price = closeListener2.getControl("t3sellvalidate").text.trim().replace(",", "");
				}				
				if(_ordParam.price.equals("")) {
					postStatus("Invalid Price.");
					return false;
				}
				
				// On this form the volume is the figure calculateT3Volume already wrote into
				// t3volume, not something typed in directly.
				_ordParam.volume = ValueFormatter.toLong(closeListener2.getControl("t3volume").text.replace(",", ""));
				if (_ordParam.volume <= 0L){ 
					if (_ordParam.side.equals("B")) {
						postStatus("Invalid Budget.");
					}
					else if (_ordParam.side.equals("S")) {
						postStatus("Invalid Sell(%).");
					}
					return false;
				}
				
				if(AppSession.oddLotEnabled) {
					if (_ordParam.volume < altQuote.level) 
						_ordParam.account2 = "O";
					else 
						_ordParam.account2 = "";
					}
				else {
					_ordParam.account2 = "";
				}
				
				if (AppSession.currentAccount.equals("")) {
					postStatus("Invalid Account!");
					return false;
				}
				
				return true;
				
			default:
				postStatus("Please select type.");
				return false;
			}
		}
		catch (Exception ex) {
			AppSession.logError("VerifyEquityParam", ex);
			return false; 
		} 
	}
	
	@SuppressLint("SimpleDateFormat")
	private boolean validateMmOrder() { 
		long vol;
		try
		{				
			_ordParam.decimals = 0;
			// The fields shared with other forms are reset first, so values left over from an
			// earlier form type are not sent.
			_ordParam.icebergVolume = 0;
			_ordParam.account2 = "";
			_ordParam.account = "";
			
			vol = ValueFormatter.toLong(mmPanel.getControl("mmvolume").text.replace(",", ""));
			
			_ordParam.volume = vol;			
			_ordParam.isMarket = mmPanel.getControl("mmautostop").checked;
			
			if (AppSession.isEntryAccount) { 
				// For entry accounts, the volume must be at least one quote level. This also
				// rejects zero.
				if (vol < altQuote.level) {
					postStatus("Invalid volume.");
					return false;
				}
				_ordParam.price = mmPanel.getControl("mmprice").text.trim().replace(",", "");						
			}
			else {
				if(vol > 0) {
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					// Non-entry orders get today's date as a yyyyMMdd remark and a DAY validity.
					_ordParam.remark = sdf.format(cal.getTime());
					_ordParam.account2 = "DAY";
					// position is set by clearForm and other UI code, not here. An empty position
					// rejects the order.
					if(_ordParam.position.equals("")) {
						postStatus("Invalid Position!");
						return false;
					}
					_ordParam.price = mmPanel.getControl("mmprice").text.trim().replace(",", "");					
					AppSession.logDebug("_ordParam.Price1 = " + _ordParam.price);
					_ordParam.priceType = "L";					
				}
				else {
					postStatus("Invalid volume.");
					return false;
				}
			}
			
			if(_ordParam.price.equals("")) {
				postStatus("Invalid Price.");
				return false;
			}
			
			if (AppSession.isEntryAccount) {
				if(_ordParam.side.equals("B") ||  _ordParam.side.equals("H") ){
					_ordParam.stopPrice 
						= ValueFormatter.toDouble(
								mmPanel.getControl("mmstopprice")
								.text.replace(",", ""));
												
					if(_ordParam.stopPrice <= 0D) {
						postStatus("Invalid stop price.");
						return false;
					}				
					// volume still equals vol here. The line reloads it after the stop-price
					// parse.
					vol = _ordParam.volume;
					
					// Market (auto-stop) orders are capped at 5,000,000 in volume.
					if(vol > 5000000L && _ordParam.isMarket) {
						postStatus("\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e0b\u0e37\u0e49\u0e2d/\u0e02\u0e32\u0e22 \u0e40\u0e01\u0e34\u0e19\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e17\u0e35\u0e48\u0e01\u0e33\u0e2b\u0e19\u0e14 [\u0e2a\u0e39\u0e07\u0e2a\u0e38\u0e14 5,000,000 \u0e2b\u0e38\u0e49\u0e19]");
						return false;
					}
						
					double value = 0;
					
					// This is the notional value. For example, a stop price of 2.5 times 5,000,000
					// is 12,500,000, which is over the 10,000,000 cap, so the order is rejected
					// only when it is a market order.
					value = _ordParam.stopPrice * vol; // stop price * volume
											
					if (value > 10000000d) {
						if(_ordParam.isMarket) {
							postStatus("\u0e21\u0e39\u0e25\u0e04\u0e48\u0e32\u0e0b\u0e37\u0e49\u0e2d/\u0e02\u0e32\u0e22 \u0e40\u0e01\u0e34\u0e19\u0e21\u0e39\u0e25\u0e04\u0e48\u0e32\u0e17\u0e35\u0e48\u0e01\u0e33\u0e2b\u0e19\u0e14 [\u0e2a\u0e39\u0e07\u0e2a\u0e38\u0e14 10,000,000 \u0e1a\u0e32\u0e17]");
							return false;					
						}							
					}
					
					return true;				
				}	
				else {
					return true;
				}
			}		
			else {				
				if(_ordParam.position.equals("O")) {
					_ordParam.stopPrice =
						ValueFormatter.toDouble(
								mmPanel.getControl("mmstopprice")
									.text.replace(",", ""));						
					
					if(_ordParam.stopPrice <= 0.00d) {
						postStatus("Invalid stop price.");
						return false;
					}
				}					
				return true;
			}
		}
		catch(Exception ex) {
			postStatus("MM-Error : " + ex.getMessage());
			return false;
		}
		
	}	
	
	/**
	 * This fills t3volume from either the budget (buy) or a percentage of on-hand volume (sell).
	 * Other sides leave it unchanged.
	 */
	private void calculateT3Volume() {
		try
		{
			long units = 0;
			double budget;
			double price;
			if(_ordParam.side.equals("B"))
			{				
				budget = ValueFormatter.toDouble(closeListener2.getControl("t3budget").text.replace(",", ""));
				price = ValueFormatter.toDouble(closeListener2.getControl("t3price").text.replace(",", ""));
				
				if(price > 0) {
					double brokerageFee = AppSession.calcTotalFee();
					// The fee rate is taken off the budget before dividing by the price. For
					// example, a budget of 10000, a fee of 0.002 and a price of 5 give (10000 -
					// 20) / 5 = 1996, which the next line rounds down to 1900 with a level of 100.
					long vol =  (long)((budget - (brokerageFee * budget)) / price);
					// This rounds down to a whole multiple of the quote's level. A price of zero
					// or less leaves the volume at 0.
					units = (vol - (vol % altQuote.level));
				}
				
				// Errors are logged only, and the field keeps its previous value.
				closeListener2.getControl("t3volume").text = ValueFormatter.formatDecimal(units, true, "0");
			}
			else if (_ordParam.side.equals("S")) 
			{
				double percent =  ValueFormatter.toDouble(closeListener2.getControl("t3sellpct").text.replace(",", ""));					
				
				if(percent > 0)
				{
					// Percentages over 100 are clamped, and the field is rewritten so the form
					// shows the value that was used.
					if (percent > 100)
					{
						closeListener2.getControl("t3sellpct").text = "100";
						percent = 100D;
					}
					
					long onhand = getOnHand();
					// This takes a share of the on-hand volume. For example, 1250 on hand at 50%
					// gives 625, which rounds down to 600 with a level of 100.
					long pctVolume = (long)((double)onhand * percent / 100D);
					units = (pctVolume - (pctVolume % altQuote.level));
				}
				closeListener2.getControl("t3volume").text = ValueFormatter.formatDecimal(units, true, "0");
			}
		}
		catch( Exception ex )
		{
			AppSession.logError("calculateT3Volume", ex);
		}
	}
	
	
	private void clearForm(){
		try
		{		
			// loading is reset so the cleared fields are not treated as part of a data load.
			_ordParam.isMarket = false;
			loading = false;
			
			// Which panel is cleared follows the same form type as validation. "MM" is checked
			// before the account type.
			if(AppSession.orderFilterSymbol.equals("MM"))
			{
				mmPanel.getControl("mmprice").text = "";
				mmPanel.getControl("mmstopprice").text = "";
				mmPanel.getControl("mmgiveup").text = "";
				mmPanel.getControl("mmvolume").text = "";
				mmPanel.getControl("mmloss").text = "";
				mmPanel.getControl("mmsellpct").text = "";
				mmPanel.getControl("mmautostop").setIcon(autoStopIcon);
				mmPanel.getControl("mmautostop").checked = false;				
				// This turns Send back on after validateEquityOrder turned it off.
				buttonPanel.getControl("btnSend").enabled = true;
				tfexPanel.getControl("sendtfex").enabled = true;
			}
			else if(AppSession.isEntryAccount) 
			{
				switch (AppSession.orderFilterSymbol) {	
				case "1":
					dealsView.getControl("price").text = "";
					dealsView.getControl("pricecond").text = "";
					dealsView.getControl("condition").text = "DAY"; 		//DAY default
					dealsView.getControl("condition").enabled = true;
					dealsView.getControl("volume").text = "";
					dealsView.getControl("pubvol").text = "";
					dealsView.getControl("pubvol").enabled = true;
					dealsView.getControl("ttf").checked = false;
					dealsView.getControl("dep").checked = false;
					dealsView.getControl("depositasp").text = "";
					break;
				case "2":								
					equityStatusView.getControl("volume2").text = "";
					equityStatusView.getControl("price2").text = "";
					equityStatusView.getControl("pricecond2").text = "";
					break;
				case "3":	
					closeListener2.getControl("t3price").text = "";
					closeListener2.getControl("t3volume").text = "";
					closeListener2.getControl("t3budget").text = "";
					closeListener2.getControl("t3sellvalidate").text = "";
					closeListener2.getControl("t3sellpct").text = "";
					break;
				}
				buttonPanel.getControl("btnSend").enabled = true;
			}			
			else
			{
				_ordParam.channel = "";
				_ordParam.expiry = "";
				_ordParam.activityTime = "";
				derivativesPanel.getControl("open").checked = true;
				// The derivatives form resets to an open position to match the "open" checkbox.
				// validateMmOrder reads position, so clearing it would reject orders.
				_ordParam.position = "O";
				derivativesPanel.getControl("close").checked = false;
				derivativesPanel.getControl("pricetfex").text = "";
				derivativesPanel.getControl("volumetfex").text = "";
				derivativesPanel.getControl("pubvoltfex").text = "";
				derivativesPanel.getControl("type").text = "Limit"; 		//orderType default
				derivativesPanel.getControl("validity").text = "DAY";	//validity default
				derivativesPanel.getControl("pubvoltfex").enabled = true;								
				
				// Stop-order fields are switched off and locked read-only until stop orders are
				// turned on again.
				switchStopOrder(false);
				derivativesPanel.getControl("stopcond").text = "Last >=";
				derivativesPanel.getControl("stopprice").text = "";
				derivativesPanel.getControl("stopseries").editable = false;
				derivativesPanel.getControl("stopcond").editable = false;
				derivativesPanel.getControl("stopprice").editable = false;
				tfexPanel.getControl("sendtfex").enabled = true;
			}
			// This runs last so every control change above is drawn at once.
			refreshView();
		}
		catch (Exception ex) {
			AppSession.logError("DoClear", ex);
		}	
	}
}
