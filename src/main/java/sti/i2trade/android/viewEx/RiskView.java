/*
 * Shows the risk screen for an entry account. It loads the customer record and a risk report in
 * the background, then fills a table of positions with stop prices, targets, projected loss at the
 * stop and caution flags. It also grades the portfolio against a chosen trader level. Shared
 * fields such as plRatio, maxLossPct, totalPl, portEquity, weightedBeta and financeScore are set
 * by loadLevelSettings and updateEquityRiskReport, refreshed by calcLoss and setSummary, and
 * turned into panel text by calculateScore. User actions arrive through buttonListener, onMessage
 * and the table's click and drag listeners. Four background listeners reload the report, save the
 * risk config, check and then send auto-trade orders, and fetch indicator-based stop prices, each
 * toggling the loading splash.
 */
package sti.i2trade.android.viewEx;

import app.trade.async.BackgroundWork;
import app.format.TradeHelper;
import app.format.DataSetParser;
import app.format.ValueFormatter;
import app.chart.DragListener;
import app.chart.GridRow;
import app.chart.ChartView;
import app.chart.TableView;
import app.chart.GridRowListener;
import app.chart.ClickListener;
import app.chart.SelectionListener;
import app.trade.command.StatusConverter;
import app.trade.command.AutoTradeT2Command;
import app.trade.command.OrderDetail;
import app.data.ValueIndex;
import app.auth.QuoteBook;
import app.auth.OrderBook;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.data.DataSet;
import app.message.Message;
import app.chart.ControlPanel;
import app.trade.async.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listener that owns its panels and table, builds them once in the constructor, and
 * receives draw, touch, message and reset calls from its host view.
 */
public class RiskView implements app.auth.ChartListener
{
	private 	ControlPanel headerBar;
	private 	ControlPanel titleBar;	
	/**
	 * Every panel below is created by initView and released and nulled by clear, so none of them
	 * can be used after clear has run.
	 */
	private 	ControlPanel splashPanel = null;
	/**
	 * Position table. Row i is filled from row i of the report's view_projected_pl record, and the
	 * save callback relies on that same index match.
	 */
	private 	TableView recordTable = null;
	private 	ChartView summaryPanel = null;
	private 	ControlPanel levelPanel = null;
	private 	ControlPanel performancePanel = null;
	private 	ControlPanel editPanel = null;
	private 	ControlPanel riskPanel = null;	
	
	private MainViewEx mainView;
	/**
	 * Handles button and combo clicks from every panel. Branches that open a dialog or start work
	 * return early. Every other path, including the Cancel button and a combo that has no choices,
	 * falls through to a full repaint.
	 */
	private final SelectionListener buttonListener = new SelectionListener()
	{
		@Override
		public void onSelected(ControlPanel.Control widget)
		{
			try
			{
				AppSession.logDebug("OnButtonClick control = " + widget.name);
				// Dispatch is by control name, so a control added in initView needs a matching
				// case here to react.
				switch(widget.name)
				{
					case "youtube":
						// Opens an in-app web dialog at a fixed address and skips the repaint.
						AppSession.showWebviewDialog("http://www.youtube.com");
						return;
						
					case "btnRiskEdit":
						showItemToEditBox();
						return;
						
					case "btnRiskIndiOk":
						applyRiskCondition();
						return;
						
					case "btnRiskIndiCancel":
						// Hides the condition editor without touching the row. The break lets the
						// shared invalidateAll repaint the area.
						riskPanel.enabled = false;
						break;
						
					case "btnRiskSave":
						// With the flag set, the save callback shows a success alert. AutoTrade
						// clears it so the save it triggers stays silent.
						showSaveMessage = true;
						new BackgroundTask().execute(saveListener);
						return;
						
					case "btnRiskAutoTrade":
						showSaveMessage = false;
						// The save task is started first and the order check second. Both depend
						// on the table rows as they stand at this moment.
						new BackgroundTask().execute(saveListener);	
						startAutoTrade();
						return;
						
					case "tbStartedEquity":
						// Commas are stripped so the input dialog starts from a plain number.
						// onMessage formats the returned value again.
						mainView.showSingleLineInputAsync(widget.name, "Input Start Equity", widget.text.replace(",", ""));
						return;
						
					case "cbLevel":
						mainView.showPopupDialog(widget.name, levelNames, widget.text);
						return;
						
					case "cbRiskCond":
						// The condition list is offered only for a selected row on an entry
						// account whose position type is empty or S. Any other case falls through
						// to a repaint.
						if(recordTable.selectedRow > -1)
						{
							GridRow record = recordTable.getRow(recordTable.selectedRow);
							if(AppSession.isEntryAccount && (record.getState("type").label.equals("") || record.getState("type").label.equals("S")))
							{
								List<String> conItems = new ArrayList<String>();
								conItems.add(StatusConverter.codeToLabel("PCHG"));
								conItems.add(StatusConverter.codeToLabel("SMA"));
								// Long rows (empty type) get an LLV choice and short rows (S) get
								// HHV. Both also get PCHG and SMA.
								if(record.getState("type").label.equals(""))
								{
									conItems.add(StatusConverter.codeToLabel("LLV"));
								}
								else if(record.getState("type").label.equals("S"))
								{
									conItems.add(StatusConverter.codeToLabel("HHV"));
								}
								
								mainView.showPopupDialog(widget.name, conItems, widget.text);
								return;
							}
						}
						break;
						
					case "cbRiskCondVal":
						 // Values depend on the condition currently shown in the editor. An
						 // unrecognised condition gives an empty list, so no popup opens.
						 List<String> items = getValueItems(riskPanel.getControl("cbRiskCond").text);
						 if(items.size() > 0)
						 {
							 mainView.showPopupDialog(widget.name, items, widget.text);
							 return;
						 }
						 break;
				}
				invalidateAll();
			}
			catch(Exception e)
			{
				AppSession.logError("OnButtonClick", e);
			}
		}
	};
	/**
	 * Repaints only the table's bounds when its scroll or selection changes.
	 */
	private final GridRowListener recordSelectListener = new GridRowListener()
	{
		@Override
		public void handle(TableView widget)
		{
			handleRecordSelect(widget);
		}
	};
	private final ClickListener recordClickListener = new ClickListener()
	{
		@Override
		public void handle(String columnName, int rowIndex, Object item)
		{
			handleRecordClick(columnName, rowIndex, item);
		}
	};
	/**
	 * Horizontal drags switch between the three column tabs through handleSwipe.
	 */
	private final DragListener scrollListener = new DragListener()
	{
		@Override
		public void handle(int dx, int dy)
		{
			handleSwipe(dx, dy);
		}
	};
	
	/**
	 * Parsed risk report. It is created on the first successful load and cleared in place on later
	 * loads.
	 */
	private DataSet reportData = null;
	private static final int ACCENT_COLOR = Color.argb(255, 0, 128, 255);
	/**
	 * Names offered in the level popup. loadLevelSettings matches them case-insensitively.
	 */
	List<String> levelNames;
	/**
	 * Layout scale factors. viewWidth is used as the width of one horizontal grid unit and scaleY
	 * as the height of one row unit.
	 */
	private final float scaleY, viewHeight, viewWidth;
	/**
	 * Visible tab, from 1 to 3. Tab 1 shows holdings and P/L, tab 2 shows stop conditions, and tab
	 * 3 shows caution, projected P/L and impact.
	 */
	private int currentTab = 1;
	/**
	 * Screen area of the tab indicator. draw repaints the indicator dots only when the clip
	 * rectangle overlaps it.
	 */
	private Rect tabBounds;
	/**
	 * Customer type read from the customer record. It is passed into each auto-trade order.
	 */
	private String customerType = "";	
	private DataSet viewCustomerData = null;
	private DataSet cachedCustomerData = null;
	private final ViewCustomerListener viewCustomerTask = new ViewCustomerListener();
	
	/**
	 * Current portfolio equity from the CONFIG record. It is the base for impact percentages,
	 * regain and the performance grade.
	 */
	double portEquity;	
	double startEquity = 0;
	String level = "";
	/**
	 * Level that was last loaded or saved. While the selected level equals it, stored stop
	 * conditions are shown; otherwise each row falls back to the level's default percent stop.
	 */
	String savedLevel = "";
    /**
     * Sum of the projected P/L at stop (pl column) over all rows, computed by setSummary.
     */
    double totalPl = 0;
    /**
     * Sum of whichever P/L column is visible on tab 1. It stays 0 when the percent column is the
     * one shown.
     */
    double selectedPl = 0;    
    /**
     * sma20 and setIndex decide which way the beta-to-volatility rating is read in calculateScore.
     */
    double sma20 = 0;
    double setIndex = 0;
    double expectProfitPct = 0;
    double expectWinPct = 0;
    double plRatio = 0;
    double maxLossPct = 0;    
    /**
     * Cost-weighted average beta of non-B positions, built up in updateEquityRiskReport.
     */
    double weightedBeta;
    /**
     * Level-dependent values set by loadLevelSettings. plRatio scales the target distance in
     * calcLoss.
     */
    double targetLimit = 0;
    
    /**
     * Encoded auto-trade commands built by startAutoTrade. The check and send calls both send this
     * list.
     */
    List<String> orderList = null;
    /**
     * Auto-trade phase: CH while checking for conflicts, NW while sending after confirmation, and
     * empty when idle.
     */
    String pendingAction = "";
    /**
     * indicatorCode, stockCode and condValue hand the request from applyRiskCondition to
     * LoadIndicatorListener.
     */
    String indicatorCode = "";
    String stockCode = "";
    int condValue;
    
    boolean showSaveMessage = false;
    /**
     * Cost-weighted F-score of positions that have a score, mapped to a letter grade in
     * calculateScore.
     */
    double financeScore = 0;    
    /**
     * Intended P/L column for tab 1: unreal, unreal_pct or realize. setCurrentTab shows only the
     * matching column.
     */
    String pnlMode = "unreal";
    /**
     * Intended metric column for tab 3: caution, beta or f_score.
     */
    String cautionMode = "caution";
    /**
     * When set, draw paints a dark strip instead of the tab dots.
     */
    boolean drawBlank = false;
    
	/**
	 * scaleX is accepted but not stored. The panels are built here, so the instance is ready to
	 * draw before reset loads any data.
	 */
	public RiskView(MainViewEx mainView, float scaleX, float scaleY, float viewHeight, float viewWidth)
	{
		this.mainView = mainView;
		this.scaleY = scaleY;
		this.viewHeight = viewHeight;
		this.viewWidth = viewWidth;

		levelNames = new ArrayList<String>();
		levelNames.add("Beginner");
		levelNames.add("Amateur");
		levelNames.add("Survivor");
		levelNames.add("Professional 1");
		levelNames.add("Professional 2");
		levelNames.add("Professional 3");
		
		// initView catches its own exceptions, so a failed build leaves some panels null and later
		// calls only log errors.
		initView();
	}
	
	@Override
	public void clear()
	{
		try
		{
			if(viewCustomerData != null)
			{
				viewCustomerData.release();
				viewCustomerData = null;
			}
			if(cachedCustomerData != null)
			{
				cachedCustomerData.release();
				cachedCustomerData = null;
			}					
			if(recordTable != null)
			{
				recordTable.destroy();
				recordTable = null;
			}
			if(summaryPanel != null)
			{
				summaryPanel.release();
				summaryPanel = null;
			}
			if(levelPanel != null)
			{
				levelPanel.dispose();
				levelPanel = null;
			}
			if(editPanel != null)
			{
				editPanel.dispose();
				editPanel = null;
			}
			if(riskPanel != null)
			{
				riskPanel.dispose();
				riskPanel = null;
			}
			if(splashPanel != null)
			{
				splashPanel.dispose();
				splashPanel = null;
			}							
		
			tabBounds = null;
			level = null;
			savedLevel = null;
			pnlMode = null;
			cautionMode = null;
			if(orderList != null)
			{
				orderList.clear();
				orderList = null;
			}
			pendingAction = null;
			indicatorCode = null;
			stockCode = null;
			mainView = null;
		}
		catch(Exception e)
		{
			AppSession.logError("OnExit", e);
		}
	}
	
	/**
	 * Called when the screen is (re)entered. It goes back to tab 1 and reloads the report for the
	 * current account.
	 */
	@Override
	public void reset()
	{
		try
		{
			switchAccount();			
		}
		catch(Exception e)
		{
			AppSession.logError("OnInit", e);
		}
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint)
	{
		try
		{
			// The blank strip spans 45 grid units in width and rows 11 to 21 in height.
			if(drawBlank)
			{    			
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb(30, 30, 30));
				canvas.drawRect(0, 11 * scaleY, 45 * viewWidth, 21 * scaleY, paint);
			}
			else
			{
				Rect clip = canvas.getClipBounds();
				if(tabBounds.intersects(clip.left, clip.top, clip.right, clip.bottom))
				{
					// The three dots are drawn at grid units 39, 41 and 43, with the current tab's
					// dot in cyan.
					float midTab = 22.01F * scaleY;
					
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(currentTab == 1 ? Color.CYAN : Color.LTGRAY);
					canvas.drawCircle(39 * viewWidth, midTab, 0.5F * viewWidth, paint);
					paint.setColor(currentTab == 2 ? Color.CYAN : Color.LTGRAY);
					canvas.drawCircle(41 * viewWidth, midTab, 0.5F * viewWidth, paint);
					paint.setColor(currentTab == 3 ? Color.CYAN : Color.LTGRAY);
					canvas.drawCircle(43 * viewWidth, midTab, 0.5F * viewWidth, paint);
				}
			}
			
			// Position data and its panels are drawn only for entry accounts. riskPanel is drawn
			// after the table so the condition editor sits on top of it.
			if(AppSession.isEntryAccount)
			{
				editPanel.draw(canvas, paint);
				recordTable.draw(canvas, paint);
				
				summaryPanel.draw(canvas, paint);
				levelPanel.draw(canvas, paint);
				performancePanel.draw(canvas, paint);
				
				riskPanel.draw(canvas, paint);
			}            
			
			// The splash and the title bars are drawn last so they stay above the body.
			splashPanel.draw(canvas, paint);			
			headerBar.draw(canvas, paint);
			titleBar.draw(canvas, paint);
		}
		catch(Exception e)
		{			
			AppSession.logError("onDraw", e);
		}
	}
	
	/**
	 * Receives dialog results. keyCode 7 reloads for a new account, and keyCode 4 carries the
	 * confirm answer. Any other code is a popup or input result keyed by the control that opened
	 * it.
	 */
	@Override
	public void onMessage(String controlName, int keyCode, String selectedItem)
	{
		try
		{
			AppSession.logDebug("ReceiveSymbol control = " + controlName);
			if(keyCode == 7)
			{
				switchAccount();
			}
			else if(keyCode == 4)
			{
				// Only an OK confirmation moves from the conflict check to the actual send. Any
				// other answer leaves pendingAction at the value the check callback reset it to.
				if(controlName.equals("OK"))
				{
					// The same autoTradeListener is reused, and pendingAction selects the send
					// branch in both doInBackground and onResult.
					pendingAction = "NW";
					currentTask = new BackgroundTask();
					currentTask.execute(autoTradeListener, "");
				}
			}
			else
			{
				switch(controlName)
				{				
					// A level change rescores, then rebuilds every row so that default stops
					// follow the new level's max loss.
					case "cbLevel":
						levelPanel.getControl("cbLevel").text = selectedItem;
						calculateScore();
						updateEquityRiskReport(reportData);
						invalidateAll();
						break;
						
					case "tbStartedEquity":
						// The entered equity is reformatted with separators, then only the scores
						// are recomputed; the rows are left unchanged.
						levelPanel.getControl("tbStartedEquity").text = ValueFormatter.formatAmount(selectedItem, true);
						calculateScore();
						invalidateAll();
						break;
						
					case "cbRiskCond":
						riskPanel.getControl("cbRiskCond").text = selectedItem;
						invalidateAll();
						break;
						
					case "cbRiskCondVal":
						riskPanel.getControl("cbRiskCondVal").text = selectedItem;
						invalidateAll();
						break;
						
					// Any unknown control name just reapplies tab column visibility.
					default:
						setCurrentTab();
				}
			}
		}
		catch(Exception e)
		{
			AppSession.logError("ReceiveSymbol", e);
		}
	}
	
	@Override
	public void onTouch(View v, MotionEvent motionRec)
	{
		try
		{
			// The splash gets every touch. The other panels get touches only for entry accounts,
			// and headerBar never gets any.
			splashPanel.onTouch(motionRec);
			if(AppSession.isEntryAccount)
			{
				titleBar.onTouch(motionRec);	
				recordTable.onTouchEvent(motionRec);
				
				levelPanel.onTouch(motionRec);			
				editPanel.onTouch(motionRec);
				
				riskPanel.onTouch(motionRec);		
				performancePanel.onTouch(motionRec);
			}
		}
		catch(Exception e)
		{
			AppSession.logError("onTouch", e);
		}
	}
	
	@Override
	public void handleOrder(Message message, OrderBook.Order order)
	{
		
	}
	
	@Override
	public void handleQuote(Message message, QuoteBook.Quote summary)
	{
		
	}
	
	/**
	 * Builds one auto-trade command per eligible row, each with a limit order at the target and a
	 * conditional order at the stop. It then starts a conflict check in the background, and the
	 * user must confirm before anything is sent.
	 */
	private void startAutoTrade()
	{
		try
		{
			pendingAction = "CH";				
			// The button stays disabled until the check finishes (autoTradeListener re-enables it)
			// or this method fails.
			levelPanel.getControl("btnRiskAutoTrade").enabled = false;				
			showSaveMessage = false;
			if(orderList == null)
			{
				orderList = new ArrayList<String>();
			}
			else
			{
				orderList.clear();
			}					
			
			OrderDetail order;
			
			int totalItem = recordTable.getRowCount();
			for(int i = 0; i < totalItem; i++)
			{
				GridRow row = recordTable.getRow(i);
				// A row is skipped when it has a trustee id in ttf, or when its stock name tag is
				// non-empty and not exactly S. A tag such as "3,S" is therefore skipped too.
				if(!(row.getState("ttf").label.equals("")) || (!(row.getState("stock").name.equals("")) && !(row.getState("stock").name.equals("S"))))
				{
					continue;
				}
				
				AutoTradeT2Command apm = new AutoTradeT2Command();
				apm.account = AppSession.loginUserId;
				apm.symbol = row.getState("stock").label;
				// Side letter S for long rows and C for short rows.
				apm.side = row.getState("type").label.equals("S") ? "C" : "S";
				// Each command is valid for 180 seconds.
				apm.validSeconds = 180;
				
				List<OrderDetail> item = new ArrayList<OrderDetail>();
				apm.subItems = item;
				
				// The row's target price is used as both bounds of the limit order. Volume is the
				// on-hand amount with separators removed.
				double limitPrice = ValueFormatter.toDouble(row.getState("target_price").label);
				long vol = ValueFormatter.toLong(row.getState("onhand").label.replace(",", ""));
				
				// Numeric side for the limit order is 3 when the command side is S and 4
				// otherwise. The conditional order below uses the reverse.
				int side = apm.side.equals("S") ? 3 : 4;
			    order = new OrderDetail((long)(0), 1, "ALG2", AppSession.loginUserId, row.getState("stock").label, "LAST", side, limitPrice, limitPrice, AppSession.currentAccount, 
			    	apm.side, vol, Double.toString(limitPrice), "", customerType, "Y", 0, "", true, "", "", "", AppSession.getIpAddress(true));
			    
			    
			    String conType = "";
			    double lower, upper;
			    String condName = StatusConverter.labelToCode(row.getState("condition").label);
			    // Indicator conditions pass the period (condition.name) as the lower bound and -1
			    // as the upper bound. Any other condition becomes a LAST trigger at the stop
			    // price, with both bounds equal.
			    if(condName.equals("SMA") || condName.equals("HHV") || condName.equals("LLV") || condName.equals("DISH") || condName.equals("RBLOW"))
			    {
			    	conType = condName;
			    	lower = ValueFormatter.toDouble(row.getState("condition").name);
			    	upper = -1;
			    }
			    else
			    {
			    	conType = "LAST";
			    	lower = ValueFormatter.toDouble(row.getState("stop_price").label);
			    	upper = lower;
			    }
			    
			    side = apm.side.equals("S") ? 4 : 3;
			    
				// Conditional order of type 3 priced as MP, in the same command as the limit
				// order. Both are added in that order before the command is encoded.
				OrderDetail condOrder = new OrderDetail((long)(0), 3, "ALG2", AppSession.loginUserId, row.getState("stock").label, conType, side, lower, upper, AppSession.currentAccount, 
			    		apm.side, vol, "MP", "", customerType, "Y", 0, "", true, "", "", "", AppSession.getIpAddress(true));

				item.add(order);
				item.add(condOrder);
				orderList.add(apm.encode());
			}
			
			// The check runs only when at least one row qualified. Otherwise an alert is shown.
			if(orderList.size() > 0)
			{
				currentTask = new BackgroundTask();
				currentTask.execute(autoTradeListener, "");
			}
			else
			{
				mainView.showAlertAsync("", "ไม่พบรายการ!");
			}
		}
		catch(Exception e)
		{			
			AppSession.logError("btnAutoTradeRisk_Click", e);
			// Restores the button so the user can retry after an exception.
			levelPanel.getControl("btnRiskAutoTrade").enabled = true;
		}
	}
	
	/**
	 * Builds all panels and the table once. Positions are given in grid units (x in viewWidth
	 * units, y in multiples of scaleY) and are fixed for the life of the view.
	 */
	private void initView()
	{
		try
		{			
			Resources res = mainView.getResources();
			Bitmap logoImg = BitmapFactory.decodeResource(res, AppSession.getMenuIconActive(AppSession.orderFilterQty));
			Bitmap youtubeImg = BitmapFactory.decodeResource(res, R.drawable.youtube);			
			
			headerBar = new ControlPanel(viewWidth, viewHeight);
			headerBar.addButton(7, "bar", "", 0, 0, 45, 1.6F * scaleY, AppSession.appResources.getColor(R.color.dark_background), Color.TRANSPARENT, 0);
			headerBar.setListener(buttonListener);
			
			titleBar = new ControlPanel(viewWidth, viewHeight);
			titleBar.addIconButton(9, "img", logoImg, "", 1, 0.3F * scaleY, 3F, scaleY, 0, 0, true);
			titleBar.getControl("img").fillColor = Color.TRANSPARENT;			
			titleBar.addButton(2, "menu", AppSession.getMenuLabel(AppSession.orderFilterQty), 5, 0.3F * scaleY, 5, scaleY, Color.TRANSPARENT, Color.LTGRAY, 0);
					
			titleBar.addIconButton(9, "youtube", youtubeImg, "", 41, 0.3F * scaleY, 3, scaleY, 0, 0, true);
			titleBar.getControl("youtube").fillColor = Color.TRANSPARENT;
			titleBar.setListener(buttonListener);
			
			splashPanel = new ControlPanel(viewWidth, viewHeight - 2);
			splashPanel.addSimpleButton(5, "splash", "Loading...", 16, 14 * scaleY, 12, scaleY);
			// The loading label starts hidden and is toggled by setLoading.
			splashPanel.getControl("splash").visible = false;
			splashPanel.getControl("splash").textSize -= 3;
			splashPanel.setListener(buttonListener);
			
			// Table columns are declared in tab order. Visibility is set here and later replaced
			// by setCurrentTab and by header clicks.
			recordTable = new TableView("intzaRisk", 0, 1.7F, 45, scaleY, viewWidth, viewHeight, 10, 5, true, true);
			recordTable.addColumn("stock", "Symbol", 26, -1.5F, Paint.Align.LEFT);
			recordTable.addColumn("onhand","OnHand",20,-1.5F,Paint.Align.RIGHT);
			recordTable.addColumn("avg", "Avg", 16, -1.5F, Paint.Align.RIGHT);
			recordTable.addColumn("last","Last",16,-1.5F,Paint.Align.RIGHT);
			
			recordTable.addColumn("unreal","Unrl P/L", 22, -1.5F, Paint.Align.RIGHT);
			recordTable.addColumn("unreal_pct","Unrl P/L(%)", 22, -1.5F, Paint.Align.RIGHT);
			recordTable.addColumn("realize","Real P/L", 22, -1.5F, Paint.Align.RIGHT);
			
			int defaultMetricsColor = ACCENT_COLOR;
			recordTable.setColumnTitleColor("unreal", defaultMetricsColor);
			recordTable.setColumnTitleColor("unreal_pct", defaultMetricsColor);
			recordTable.setColumnTitleColor("realize", defaultMetricsColor);
			
			recordTable.addColumn("condition", "Condition", 34, -1.5F, Paint.Align.LEFT);
			recordTable.addColumn("stop_price", "Stop Price", 20,-1.5F, Paint.Align.RIGHT);
			recordTable.addColumn("target_price", "Target", 20,-1.5F, Paint.Align.RIGHT);
			recordTable.addColumn("caution","Caution", 20, -1.5F, Paint.Align.CENTER);
			
			recordTable.addColumn("beta","Beta",20,-1.5F,Paint.Align.CENTER);
			recordTable.addColumn("f_score","F-Score",20,-1.5F,Paint.Align.CENTER);
			
			recordTable.setColumnTitleColor("caution", defaultMetricsColor);
			recordTable.setColumnTitleColor("beta", defaultMetricsColor);
			recordTable.setColumnTitleColor("f_score", defaultMetricsColor);
			
			recordTable.addColumn("pl","P/L", 29,-1.5F, Paint.Align.RIGHT);			
			recordTable.addColumn("p_impact_pct", "Impact(%)", 25,-1.5F, Paint.Align.RIGHT);
			
			// ttf and type are hidden data columns. ttf holds the trustee id and type holds the
			// position letter code, and both are read by the save, edit and auto-trade logic.
			recordTable.addColumn("ttf","TTF", 4,-1.5F, Paint.Align.CENTER);
			recordTable.setColumnVisible("ttf", false);				
			
			recordTable.addColumn("type", "Type", 4,-1.5F, Paint.Align.CENTER);
			recordTable.setColumnVisible("type", false);
			
			// Only one column of each rotating group starts visible: unreal among the P/L columns
			// and caution among the metric columns.
			recordTable.setColumnVisible("beta", false);
			recordTable.setColumnVisible("f_score", false);
			
			recordTable.setColumnVisible("unreal_pct", false);
			recordTable.setColumnVisible("realize", false);
			
			int customizeStyleColor = Color.rgb(153, 63, 108);
			recordTable.setColumnBackground("condition", customizeStyleColor);
			recordTable.setColumnBackground("stop_price", customizeStyleColor);
			recordTable.setColumnBackground("target_price", customizeStyleColor);
			
			recordTable.setColumnBackground("pl", customizeStyleColor);
			recordTable.setColumnBackground("p_impact_pct", customizeStyleColor);
			
			recordTable.reload();
			
			// The table routes its events to the three listener fields defined above.
			recordTable.setScrollListener(recordSelectListener);
			recordTable.setClickListener(recordClickListener);
			recordTable.setDragListener(scrollListener);
									
			// Summary bar with a Total label and two amount cells. setCurrentTab shows total_pl on
			// tab 1 and total on tab 3.
			summaryPanel = new ChartView("intzaRiskSum", scaleY, viewWidth, viewHeight, 0, 7.85F, 100, 8.85F);
			summaryPanel.addLabel("@text", "Total", 0, 7.85F, 1, 45, Color.YELLOW, -2, false, Paint.Align.LEFT);
			summaryPanel.addLabel("total_pl", "", 35, 7.85F, 1, 10, Color.YELLOW, -2, false, Paint.Align.RIGHT);
			summaryPanel.addLabel("total", "", 23.5F, 7.85F, 1, 10, Color.YELLOW, -2, false, Paint.Align.RIGHT);
			summaryPanel.backgroundColor = Color.rgb(40, 40, 40);			
			
			// Condition editor. Its "panel" background is disabled so it does not take clicks, and
			// the panel itself is shown or hidden through riskPanel.enabled.
			riskPanel = new ControlPanel(viewWidth, viewHeight);
			riskPanel.addSimpleButton(7, "panel", "", 3, 9.7F * scaleY, 39, 3 * scaleY);
			riskPanel.getControl("panel").fillColor = Color.rgb(95, 158, 160);
			riskPanel.getControl("panel").enabled = false;			
			riskPanel.addAlignedButton(2, "@lbRiskCond", "Condition", 4, 10 * scaleY, 10, scaleY, Paint.Align.CENTER);
			riskPanel.addAlignedButton(2, "@lbRiskCondVal", "Value", 15, 10 * scaleY, 10, scaleY, Paint.Align.CENTER);
			riskPanel.addAlignedButton(13, "cbRiskCond", "", 4, 11.2F * scaleY, 10, scaleY, Paint.Align.CENTER);
			riskPanel.addAlignedButton(13, "cbRiskCondVal", "", 15, 11.2F * scaleY, 10, scaleY, Paint.Align.CENTER);			
			riskPanel.addAlignedButton(1, "btnRiskIndiOk", "Ok", 26, 11.2F * scaleY, 7, scaleY, Paint.Align.CENTER);
			riskPanel.addAlignedButton(1, "btnRiskIndiCancel", "Cancel", 34, 11.2F * scaleY, 7, scaleY, Paint.Align.CENTER);
			riskPanel.setListener(buttonListener);
								
			// Body rows are spaced 1.1 to 1.3 row units apart, using a row height of scaleY - 6.
			float bodyRow1 = 10 * (scaleY - 6);			
			
			editPanel = new ControlPanel(viewWidth, viewHeight);
			editPanel.addAlignedButton(1, "btnRiskEdit", "Edit", 36, bodyRow1, 8, scaleY * 1.1F, Paint.Align.CENTER);
			editPanel.setListener(buttonListener);
			
			levelPanel = new ControlPanel(viewWidth, viewHeight - 5);
			
			float bodyRow2 = 11.2F * (scaleY - 6);
			float bodyRow3 = 12.4F * (scaleY - 6);
			float bodyRow4 = 13.6F * (scaleY - 6);
						
			performancePanel = new ControlPanel(viewWidth, viewHeight - 1);
			performancePanel.addSimpleButton(2, "@perform", "Performance", 1, bodyRow1, 15, scaleY - 6);
			performancePanel.addSimpleButton(2, "@f_grade", "Financial Grade", 1, bodyRow2, 15, scaleY - 6);
			performancePanel.addSimpleButton(2, "@r_vol", "Risk of Volatility", 1, bodyRow3, 15, scaleY - 6);
			performancePanel.addSimpleButton(2, "@r_pos", "Risk of Position Size", 1, bodyRow4, 15, scaleY - 6);
			
			performancePanel.addAlignedButton(7, "tbPerformance", "", 19, bodyRow1, 15, scaleY - 6, Paint.Align.CENTER);
			performancePanel.addAlignedButton(7, "tbFinanceGrade", "", 19, bodyRow2, 15, scaleY - 6, Paint.Align.CENTER);
			performancePanel.addAlignedButton(7, "tbRiskVolatility", "", 19, bodyRow3, 15, scaleY - 6, Paint.Align.CENTER);
			performancePanel.addAlignedButton(7, "tbRiskPosSize", "", 19, bodyRow4, 15, scaleY - 6, Paint.Align.CENTER);
			
			performancePanel.getControl("tbPerformance").fillColor = Color.rgb(25, 25, 25);
			performancePanel.getControl("tbFinanceGrade").fillColor = Color.rgb(25, 25, 25);
			performancePanel.getControl("tbRiskVolatility").fillColor = Color.rgb(25, 25, 25);
			performancePanel.getControl("tbRiskPosSize").fillColor = Color.rgb(25, 25, 25);			
			performancePanel.setListener(buttonListener);
			
			float bodyRow5 = 14.7F * (scaleY - 6);			
			float bodyRow6 = 15.8F * (scaleY - 6); //lvl
						
			float bodyRow7 = 16.9F * (scaleY - 6);
			float bodyRow8 = 18 * (scaleY - 6); //exp pl
			
			float bodyRow9 = 19.1F * (scaleY - 6);
			float bodyRow10 = 20.2F * (scaleY - 6); //exp win
			
			float bodyRow11 = 21.3F * (scaleY - 6);
			float bodyRow12 = 22.4F * (scaleY - 6); //exp pl ratio			
			float bodyRow13 = 23.7F * (scaleY - 6);
			
			levelPanel.addSimpleButton(2, "@lbLevel", "Level", 1, bodyRow5, 20, scaleY - 6);
			levelPanel.addSimpleButton(13, "cbLevel", "Beginner", 1, bodyRow6, 20, scaleY - 6);
			
			levelPanel.addSimpleButton(2, "@expect_pl", "Expect Profit(%)", 1, bodyRow7, 20, scaleY - 6);
			levelPanel.addAlignedButton(7, "tbExpProfit", "", 1, bodyRow8, 20, scaleY - 6, Paint.Align.CENTER);
			levelPanel.getControl("tbExpProfit").fillColor = Color.rgb(25, 25, 25);
			levelPanel.getControl("tbExpProfit").textColor = Color.GREEN;
			
			levelPanel.addSimpleButton(2, "@expect_win", "Expect Win(%)", 1, bodyRow9, 20, scaleY - 6);
			levelPanel.addAlignedButton(7, "tbExpWin", "", 1, bodyRow10, 20, scaleY - 6, Paint.Align.CENTER);
			levelPanel.getControl("tbExpWin").fillColor = Color.rgb(25, 25, 25);
			levelPanel.getControl("tbExpWin").textColor = Color.YELLOW;
			
			levelPanel.addSimpleButton(2, "@pl_ratio", "Expect Profit/Loss Ratio(%)", 1, bodyRow11, 20, scaleY - 6);
			levelPanel.addAlignedButton(7, "tbExpPLRatio", "", 1, bodyRow12, 20, scaleY - 6, Paint.Align.CENTER);
			levelPanel.getControl("tbExpPLRatio").fillColor = Color.rgb(25, 25, 25);
			levelPanel.getControl("tbExpPLRatio").textColor = Color.YELLOW;
			
			levelPanel.addAlignedButton(2, "@start_equity", "Start Equity(Baht)", 23, bodyRow5, 21, scaleY - 6, Paint.Align.RIGHT);
			levelPanel.addAlignedButton(4, "tbStartedEquity", "", 23, bodyRow6, 21, scaleY - 6, Paint.Align.CENTER);
			
			levelPanel.addAlignedButton(2, "@max_loss", "Max Loss(%)", 23, bodyRow7, 21, scaleY - 6, Paint.Align.RIGHT);
			levelPanel.addAlignedButton(7, "tbMaxLoss", "", 23, bodyRow8, 21, scaleY - 6, Paint.Align.CENTER);
			levelPanel.getControl("tbMaxLoss").fillColor = Color.rgb(25, 25, 25);
			levelPanel.getControl("tbMaxLoss").textColor = Color.YELLOW;
			
			levelPanel.addAlignedButton(2, "@able_loss", "Able to Loss(Baht)", 23, bodyRow9, 21, scaleY - 6, Paint.Align.RIGHT);
			levelPanel.addAlignedButton(7, "tbAbleToLoss", "", 23, bodyRow10, 21, scaleY - 6, Paint.Align.CENTER);
			levelPanel.getControl("tbAbleToLoss").fillColor = Color.rgb(25, 25, 25);
			levelPanel.getControl("tbAbleToLoss").textColor = Color.YELLOW;
					
			levelPanel.addAlignedButton(2, "@regain", "Regain(%)", 23, bodyRow11, 21, scaleY - 6, Paint.Align.RIGHT);
			levelPanel.addAlignedButton(7, "tbRegain", "", 23, bodyRow12, 21, scaleY - 6, Paint.Align.CENTER);
			levelPanel.getControl("tbRegain").fillColor = Color.rgb(25, 25, 25);
			levelPanel.getControl("tbRegain").textColor = Color.YELLOW;
			
			// The AutoTrade and Save buttons sit on the last body row, under the level figures.
			levelPanel.addAlignedButton(1, "btnRiskAutoTrade", "AutoTrade", 1, bodyRow13, 10, scaleY * 1.1F, Paint.Align.CENTER);
			levelPanel.addAlignedButton(1, "btnRiskSave", "Save", 12, bodyRow13, 9, scaleY * 1.1F, Paint.Align.CENTER);
			levelPanel.setListener(buttonListener);
			
			// Tab indicator bounds span grid units 15 to 25 across and 22.01 to 23.8 rows down.
			tabBounds = new Rect((int)(viewWidth * 15), (int)(scaleY * 22.01F), (int)(viewWidth * 25), (int)(scaleY * 23.8F));
		}
		catch(Exception e)
		{			
			AppSession.logError("InitView", e);
		}
	}
	
	private void handleRecordSelect(TableView widget)
	{
		invalidateRect(widget.getBounds());
	}
	
	/**
	 * A header click (row -1) rotates columns. Any other row is selected and becomes the session's
	 * selected symbol. Both are ignored for non-entry accounts.
	 */
	private void handleRecordClick(String columnID, int rowIndex, Object data)
	{
		try
		{
			if(!AppSession.isEntryAccount)
			{
				return;
			}
			
			// A header click (row -1) cycles the column shown in that slot
			if(rowIndex == -1)
			{
				// Maps the clicked header to a slot in the two rotations. Clicks on any other
				// header leave column at -1 and do nothing.
				int column = -1;
				switch(columnID)
				{
					case "unreal":
						column = 0;
						break;
					case "unreal_pct":
						column = 1;
						break;
					case "realize":
						column = 2;
						break;
					case "caution":
						column = 3;
						break;
					case "beta":
						column = 4;
						break;
					case "f_score":
						column = 5;
						break;
				}
				
				switch(column)
				{
					// The P/L rotation runs unreal, then unreal_pct, then realize, then unreal.
					// setSummary reruns so total_pl follows the newly visible column.
					case 0:
						recordTable.setColumnVisible("unreal", false);
						recordTable.setColumnVisible("unreal_pct", true);
						setSummary();
						invalidateAll();
						break;	
					case 1:
						recordTable.setColumnVisible("unreal_pct", false);
						recordTable.setColumnVisible("realize", true);
						setSummary();
						invalidateAll();
						break;	
					case 2:
						recordTable.setColumnVisible("realize", false);
						recordTable.setColumnVisible("unreal", true);
						setSummary();
						invalidateAll();
						break;	
					// The metric rotation runs caution, then beta, then f_score, then caution. No
					// totals depend on it.
					case 3:
						recordTable.setColumnVisible("caution", false);
						recordTable.setColumnVisible("beta", true);
						invalidateAll();
						break;					
					case 4:
						recordTable.setColumnVisible("beta", false);
						recordTable.setColumnVisible("f_score", true);
						invalidateAll();
						break;					
					case 5:
						recordTable.setColumnVisible("f_score", false);
						recordTable.setColumnVisible("caution", true);						
						invalidateAll();
						break;
				}
			}
			else
			{		
				recordTable.selectRow(rowIndex);
				invalidateRect(recordTable.getBounds());
				// The symbol is trimmed because the table label comes from report text.
				AppSession.selectedSymbol = recordTable.getRow(rowIndex).getState("stock").label.trim();
			}
		}
		catch(Exception e)
		{			
			AppSession.logError("onRecordClick", e);
		}
	}
	
	/**
	 * Only drags wider than 100 pixels change tabs. A negative dx moves back, stopping at 1; a
	 * positive dx moves forward, stopping at 3. Example: dx of -150 on tab 1 stays on tab 1.
	 */
	private void handleSwipe(int dx, int dy)
    {   
    	try
    	{
    		if(Math.abs(dx) > 100)
    		{
    			if(dx < 0)
    			{
    				currentTab = currentTab - 1 > 0 ? currentTab - 1 : 1;
				}
    			else if(dx > 0)
    			{
    				currentTab = Math.min(currentTab + 1, 3);
    			}
    			
    			setCurrentTab();
    			invalidateAll();
    		}
    	}
    	catch(Exception e)
    	{
    		AppSession.logError("", e);
    	} 
    }
	
	/**
	 * Shows the columns of the current tab. In the rotating groups, only the column named by
	 * pnlMode or cautionMode is shown.
	 */
	private void setCurrentTab()
	{
		try
		{
			recordTable.setColumnVisible("onhand", currentTab == 1);
			recordTable.setColumnVisible("avg", currentTab == 1);
			recordTable.setColumnVisible("last", currentTab == 1);			
			
			recordTable.setColumnVisible("unreal", currentTab == 1 && pnlMode.equals("unreal"));
			recordTable.setColumnVisible("unreal_pct", currentTab == 1 && pnlMode.equals("unreal_pct"));
			recordTable.setColumnVisible("realize", currentTab == 1 && pnlMode.equals("realize"));
			recordTable.setColumnVisible("condition", currentTab == 2);
			recordTable.setColumnVisible("stop_price", currentTab == 2);
			recordTable.setColumnVisible("target_price", currentTab == 2);
			recordTable.setColumnVisible("caution", currentTab == 3 && cautionMode.equals("caution"));
			recordTable.setColumnVisible("beta", currentTab == 3 && cautionMode.equals("beta"));
			recordTable.setColumnVisible("f_score", currentTab == 3 && cautionMode.equals("f_score"));
			recordTable.setColumnVisible("pl", currentTab == 3);			
			
			recordTable.setColumnVisible("p_impact_pct", currentTab == 3);
			
			// Tab 2 hides both summary amounts.
			summaryPanel.getItem("total_pl").visible = currentTab == 1;
			summaryPanel.getItem("total").visible = currentTab == 3;
		}
		catch(Exception e)
		{			
			AppSession.logError("setCurrTabRisk", e);
		}
	}
	
	/**
	 * Recomputes the two summary totals from the table text and then the scores. Example: pl cells
	 * -1,090 and 500 give totalPl -590, shown in red.
	 */
	private void setSummary()
    {
		try
		{
	        totalPl = 0;
	        selectedPl = 0;
	        String selectedCol = "";
	        // When unreal_pct is the visible P/L column, neither branch matches, so selectedPl
	        // stays 0.
	        if(recordTable.isColumnVisible("unreal"))
	        {
	            selectedCol = "unreal";
	        }
	        else if(recordTable.isColumnVisible("realize"))
	        {
	            selectedCol = "realize";
	        }
	        
	        int totalItem = recordTable.getRowCount();
	        for(int i = 0; i < totalItem; i++)
	        {
	        	GridRow row = recordTable.getRow(i);        	
	            // Separators are removed before parsing, because cell labels are formatted
	            // amounts.
	            double unrl_pl = ValueFormatter.toDouble(row.getState("pl").label.replace(",", ""));
	            totalPl += unrl_pl;
	            if(!selectedCol.equals(""))
	            {
	            	double value = ValueFormatter.toDouble(row.getState(selectedCol).label.replace(",", ""));
	            	selectedPl += value;
	            }
	        }
	        
	        summaryPanel.getItem("total").text = ValueFormatter.formatAmount(totalPl,true);
	        summaryPanel.getItem("total").color = totalPl > 0 ? Color.GREEN : totalPl < 0 ? Color.RED : Color.YELLOW;
	        
	        summaryPanel.getItem("total_pl").text = ValueFormatter.formatAmount(selectedPl,true);
	        summaryPanel.getItem("total_pl").color = selectedPl > 0 ? Color.GREEN : selectedPl < 0 ? Color.RED : Color.YELLOW;
	        
	        // Runs calculateScore because totalPl feeds the able-to-loss and position-size
	        // figures.
	        calculateScore();
		}
		catch(Exception e)
		{
			AppSession.logError("setSummaryRiskTab", e);
		}
    }
	
	/**
	 * Opens the condition editor with the selected row's condition and period. Entry accounts need
	 * on-hand above 0 and a type of empty or S; otherwise an alert is shown.
	 */
	private void showItemToEditBox()
	{		
		try
		{			
			if(recordTable.selectedRow <= -1)
			{
				return;
			}
			
			GridRow record = recordTable.getRow(recordTable.selectedRow);
			int condVal = ValueFormatter.toInt(record.getState("condition").name);
			long vol = ValueFormatter.toLong(record.getState("onhand").label.replace(",", ""));
			if(!AppSession.isEntryAccount || (vol > 0 && (record.getState("type").label.equals("") || record.getState("type").label.equals("S"))))
			{
				riskPanel.getControl("cbRiskCond").text = record.getState("condition").label;
				// The period is shown as a whole number. Text in condition.name that is not a
				// number is parsed by toInt.
				riskPanel.getControl("cbRiskCondVal").text = Integer.toString(condVal);
				riskPanel.enabled = true;
			}
			else
			{
				mainView.showAlertAsync("", "This stock is not supported, [OnHand > 0 or Position type must be '', S]");
			}
		}
		catch(Exception e)
		{
			AppSession.logError("showItemToEditBox", e);
		}
		finally
		{
			invalidateAll();
		}    	
	}
	
	/**
	 * Writes the editor's condition onto the selected row. Indicator conditions fetch the stop
	 * price from the server, and the PCHG path computes it locally. The row keeps the new
	 * condition even when the value is rejected.
	 */
	private void applyRiskCondition()
	{		
		try
		{			
			if(recordTable.selectedRow <= -1)
			{
				return;
			}
			
			GridRow record = recordTable.getRow(recordTable.selectedRow);	
			int condVal = ValueFormatter.toInt(riskPanel.getControl("cbRiskCondVal").text);
			String condName = riskPanel.getControl("cbRiskCond").text;
			record.getState("condition").label = condName;
			record.getState("condition").name = ValueFormatter.formatNumber(condVal);
			
			// A value of zero or less is stored on the row but gets no stop price. The editor also
			// stays open, because the return skips the line that hides it.
			if(condVal <= 0)
			{				
				mainView.showAlertAsync("", "Invalid Condition Value!");
				return;
			}
			
			// SMA, HHV and LLV stop prices come from the indicator service. LoadIndicatorListener
			// finds the row by symbol, condition and value.
			if(condName.equals(StatusConverter.codeToLabel("SMA")) || condName.equals(StatusConverter.codeToLabel("HHV")) || condName.equals(StatusConverter.codeToLabel("LLV")))
			{
				// Indicator-based stop prices are loaded from the server
				indicatorCode = StatusConverter.labelToCode(condName);
				stockCode = record.getState("stock").label;				
				condValue = condVal;
				new BackgroundTask().execute(loadIndicatorListener, "");
			}
			else	
			{
				double price = ValueFormatter.toDouble(record.getState("avg").label);
				double val;
				// Percent stop, rounded to tick. Example: average 10.00 at 10 percent gives 9.00
				// for a long row and 11.00 for a short row (type S).
				if(record.getState("type").label.equals("S"))
				{
					val = price + (condVal * price) / 100;
				}
				else
				{
					val = price - (condVal * price) / 100;
				}
				
				record.getState("stop_price").label = ValueFormatter.formatNumber(AppSession.roundPriceToTick(record.getState("stock").label, val));
				calcLoss(record);
				setSummary();				
			}    			
			
			riskPanel.enabled = false;
		}
		catch(Exception e)
		{
			AppSession.logError("btnSave_Click", e);
		}
		finally
		{
			invalidateAll();
		}    	
	}
	
	/**
	 * Fills target, projected P/L at stop, impact percent and caution for one row from its stop,
	 * on-hand, average and last price. It changes nothing when the stop is 0, and shows dashes
	 * when the symbol has no quote.
	 */
	private void calcLoss(GridRow record)
    {
        try
        {            
        	double val = ValueFormatter.toDouble(record.getState("stop_price").label.replace(",", ""));            
            long qty = ValueFormatter.toLong(record.getState("onhand").label.replace(",", ""));
            double price = ValueFormatter.toDouble(record.getState("avg").label.replace(",", ""));
            
            QuoteBook.Quote symbolSummary = AppSession.stockStore.getQuoteBySymbol(record.getState("stock").label);
            // A negative quote id means the symbol is unknown to the quote store, so every derived
            // cell is shown as a dash.
            if(symbolSummary.quoteId <= -1)
            {
            	record.getState("target_price").label = " - ";
            	record.getState("pl").label = " - ";
            	record.getState("p_impact_pct").label = " - ";
            	record.getState("caution").label = " - ";
            	return;
            }
            
            if(val == 0)
            {
            	return;
            }
            
            double lastPrice = 0;
            lastPrice = ValueFormatter.toDouble(record.getState("last").label.replace(",", ""));
            String condName = StatusConverter.labelToCode(record.getState("condition").label);
            
            double target;
            // The target sits plRatio times the stop distance past the average (or past the last
            // price, once the stop has moved beyond the average). Example: long, average 10, stop
            // 9, ratio 1.68, target 10 + 1 × 1.68 = 11.68. A stop already past the last price is
            // used as the target itself.
            if(record.getState("stock").name.equals("S"))
            {
                if(val > price || condName.equals("PCHG"))
                {
                    target = price - (Math.abs(val - price) * plRatio);
                }
                else if(val > lastPrice)
                {
                    target = lastPrice - (Math.abs(val - lastPrice) * plRatio);
                }
                else
                {
                    target = val;
                }                
            }
            else
            {
                if(val < price || condName.equals("PCHG"))
                {
                    target = price + (Math.abs(val - price) * plRatio);
                }
                else if(val < lastPrice)
                {
                    target = lastPrice + (Math.abs(val - lastPrice) * plRatio);
                }
                else
                {
                    target = val;
                }
            }
            
            // Snap the target price to the next valid tick
            double tickSize = TradeHelper.getTickSizeForPrice(target, symbolSummary.priorClose, symbolSummary.enabled);
            // The target is rounded through format and parse, then aligned to the tick grid. A
            // remainder below 0.01 counts as aligned. Otherwise the price is cut down to the grid
            // and the tick size below it is added.
            double newPrice = ValueFormatter.toDouble(ValueFormatter.formatNumber(target));
            double modVal = newPrice % tickSize;
            if((long)(modVal * 100) != 0)
            {
                newPrice -= modVal;
                double newTickSize = TradeHelper.getTickSizeBelow(symbolSummary.enabled, newPrice);
                newPrice += newTickSize;
            }
            
            record.getState("target_price").label = ValueFormatter.formatNumber(newPrice);

            // P/L at the stop allows for a 1 percent move against the stop. Example: long, stop 9,
            // average 10, qty 1,000 gives (9 - 0.09 - 10) × 1,000 = -1,090.
            double plVal = 0;
            if(record.getState("type").label.toString().equals("S"))
            {
                plVal = price - (val + (val * 0.01));
                plVal = plVal * qty;
            }
            else
            {
                plVal = val - (val * 0.01) - price;
                plVal = plVal * qty;
            }
            
            // For non-entry accounts the amount is scaled by the derivative's contract multiplier.
            if(!AppSession.isEntryAccount)
            {
            	plVal *= AppSession.derivStore.getByName(record.getState("stock").label).multiplier;
            }
            
            record.getState("pl").label = ValueFormatter.formatNumber(plVal, 0, "0");            
            record.getState("pl").color = plVal > 0 ? Color.GREEN : plVal < 0 ? Color.RED : Color.YELLOW;
            
            double percent = 0;
            // Impact is P/L as a percentage of port equity, and stays 0 when port equity is not
            // positive. Example: -1,090 against 100,000 gives -1.09.
            if(portEquity > 0)
            {
            	percent = (plVal / portEquity) * 100;
    		}
    		
            record.getState("p_impact_pct").label = ValueFormatter.formatNumber(percent, 2, percent > 0 ? "0.01" : "-0.01");
            
            // Caution compares the last price with the stop. Example, long with stop 9: last 9 or
            // below is Critical, last up to 9.27 (3 percent above) is Warn, and anything higher is
            // blank. Short rows mirror this. A last price of 0 leaves caution unchanged.
            if(lastPrice > 0)
            {
            	if(record.getState("type").label.equals("S"))
            	{
	            	if(lastPrice >= val)
	                {
	                	record.getState("caution").label = "Critical";
	                	record.getState("caution").color = Color.RED;
	                }
	                else if((val - (val * 0.03)) <= lastPrice)
	                {
	                	record.getState("caution").label = "Warn";
	                	record.getState("caution").color = Color.YELLOW;
	                }
	                else
	                {
	                	record.getState("caution").label = "";
	                }
            	}
            	else
            	{
	            	if(lastPrice <= val)
	                {
	                	record.getState("caution").label = "Critical";
	                	record.getState("caution").color = Color.RED;
	                }
	                else if((val + (val * 0.03)) >= lastPrice)
	                {
	                	record.getState("caution").label = "Warn";
	                	record.getState("caution").color = Color.YELLOW;
	                }
	                else
	                {
	                	record.getState("caution").label = "";
	                }
            	}
            }
        }
        catch(Exception e)
        {
            AppSession.logError("calcLoss", e);
        }
    }
	
	/**
	 * Reads level and start equity from the panel, loads the level's settings, and fills every
	 * level and performance field. It depends on totalPl, portEquity, financeScore, weightedBeta,
	 * setIndex and sma20 already being current.
	 */
	private void calculateScore()
    {
        try
        {       	
        	level = levelPanel.getControl("cbLevel").text;        	
        	startEquity = ValueFormatter.toDouble(levelPanel.getControl("tbStartedEquity").text.replace(",", ""));
        	
			loadLevelSettings();
			levelPanel.getControl("tbExpProfit").text = expectProfitPct + "%";
			levelPanel.getControl("tbExpWin").text = expectWinPct + "%";
			// Percent values are joined as doubles, so they show as text such as 7.0%.
			levelPanel.getControl("tbExpPLRatio").text = ValueFormatter.formatNumber(plRatio);
			
			double abletoLoss = 0;
			
		  	if(startEquity > 0)
			{
				// Example: Beginner (10 percent) with start equity 1,000,000 allows 100,000 of
				// loss. Regain is shown only while port equity is below start, for example
				// (1,000,000 - 900,000) / 900,000 × 100 = 11.11 percent.
				abletoLoss = maxLossPct * startEquity / 100;
				double regainPct = 0;
				
				if(portEquity > 0)
	        	{
					if(portEquity < startEquity)
		        	{
		        		regainPct = ((startEquity - portEquity) / portEquity) * 100;
		        	}
				}
				
				levelPanel.getControl("tbMaxLoss").text = maxLossPct + "%";
			    // Shows loss so far against allowed loss. Without a loss it shows 0 / allowed.
			    if(totalPl < 0)
			    {
			    	levelPanel.getControl("tbAbleToLoss").text = ValueFormatter.formatKiloCount(Math.abs(totalPl), true, 8) + " / " + ValueFormatter.formatKiloCount(abletoLoss, true, 8);
			    }
			    else
			    {
			    	levelPanel.getControl("tbAbleToLoss").text = "0 / " + ValueFormatter.formatAmount(abletoLoss, true);
			    }
			    
			    levelPanel.getControl("tbRegain").text = ValueFormatter.formatNumber(regainPct, 2, "0.00") + "%";
			}
			else
			{
				// Without a positive start equity the allowed loss is 0 and regain is N/A.
				levelPanel.getControl("tbMaxLoss").text = "0%";
				levelPanel.getControl("tbAbleToLoss").text = ValueFormatter.formatKiloCount(Math.abs(totalPl), true, 8) + " / 0";
				levelPanel.getControl("tbRegain").text = "N/A";
			}
			
			String tmpResult = "N/A";
			
			if(startEquity > 0)
			{
				double lossAmt = maxLossPct * startEquity / 100;
				// Beginner example, start 1,000,000 and allowed loss 100,000: Excellent from
				// 1,070,000 up, Good from 1,000,000, Fair above 950,000, Poor above 900,000, and
				// Fail at 900,000 or less.
				if(portEquity >= (100 + expectProfitPct) / 100 * startEquity)
		        {
					tmpResult = "Excellent";
		        }
		        else if(portEquity >= startEquity)
		        {
		        	tmpResult = "Good";
		        }
		        else if(portEquity > startEquity - (lossAmt * 0.5))
		        {
		        	tmpResult = "Fair";
		        }
		        else if(portEquity > startEquity - (lossAmt * 1))
		        {
		        	tmpResult = "Poor";
		        }
		        else
		        {
		        	tmpResult = "Fail";
		        }
			}
			
			performancePanel.getControl("tbPerformance").text = tmpResult;
			performancePanel.getControl("tbPerformance").textColor = Color.YELLOW;
			
			// The cost-weighted F-score is banded in steps of 1 from A+ (8.5 or more) down to D
			// (1.5 or more). Any positive score below that is F, and 0 or less is N/A.
			if(financeScore >= 8.5)
	        {
				tmpResult = "A+"; 			        
	        }	        
	        else if(financeScore >= 7.5)
	        {
	        	tmpResult = "A";
	        }
	        else if(financeScore >= 6.5)
	        {
	        	tmpResult = "B+"; 	        	
	        }
	        else if(financeScore >= 5.5)
	        {
	        	tmpResult = "B";
	        }
	        else if(financeScore >= 4.5)
	        {
	        	tmpResult = "C+";
	        }
	        else if(financeScore >= 3.5)
	        {
	        	tmpResult = "C";
	        }
	        else if(financeScore >= 2.5)
	        {
	        	tmpResult = "D+";
	        }
	        else if(financeScore >= 1.5)
	        {
	        	tmpResult = "D";
	        }	        
	        else if(financeScore > 0)
	        {
	        	tmpResult = "F";
	        }
	        else
	        {
	        	tmpResult = "N/A";
	        }
			
			// A, A+, B and B+ are green; D, D+ and F are red; C grades and N/A are yellow.
			int resultColor = tmpResult.equals("A+") || tmpResult.equals("A") || tmpResult.equals("B+") || tmpResult.equals("B") ? Color.GREEN : tmpResult.equals("D+") || tmpResult.equals("D") || tmpResult.equals("F") ? Color.RED : Color.YELLOW;
			 
			performancePanel.getControl("tbFinanceGrade").text = tmpResult;
			performancePanel.getControl("tbFinanceGrade").textColor = resultColor;
			
	        // While the index is at or above its 20-day average, a high beta rates as Low
	        // volatility risk. Below the average, the same beta rates High. Beta between 0.9 and
	        // 1.1 is Medium either way.
	        if(setIndex >= sma20)
			{
			  if(weightedBeta > 1.1)
			  {
				  tmpResult = "Low";
			  }
			  else if(weightedBeta >= 0.9)
			  {
				  tmpResult = "Medium";
			  }
			  else
			  {
				  tmpResult = "High";
			  }			  
			}
			else
			{
				if(weightedBeta > 1.1)
				{
					tmpResult = "High";
				}
				else if(weightedBeta >= 0.9)
				{
					tmpResult = "Medium";
			  	}
				else
				{
					tmpResult = "Low";
				}
	        }
	        
	        performancePanel.getControl("tbRiskVolatility").text = tmpResult;
	        performancePanel.getControl("tbRiskVolatility").textColor = tmpResult.equals("High") ? Color.RED : tmpResult.equals("Low") ? Color.GREEN : Color.YELLOW;
			
	        if(totalPl < 0)
	        { 	
		        double percentLossPos = 0;
		        // Loss is taken as a percentage of the allowed loss. With no allowance, any loss
		        // counts as 100 percent. Example: -30,000 against 100,000 gives 30, which rates
		        // Low.
		        if(abletoLoss > 0)
	        	{
		        	percentLossPos = Math.abs((totalPl / abletoLoss) * 100);
	        	}
	        	else
	        	{
	        		percentLossPos = totalPl < 0 ? 100 : 0;
	        	}
		        
		        // The bands are 20, 40, 60 and 80 percent, from Very Low to Very High. When there
		        // is no loss at all the rating is Very Low.
		        if(percentLossPos <= 20)
		        {
		        	tmpResult = "Very Low"; 			        
		        	resultColor = Color.GREEN;
		        }	        
		        else if(percentLossPos <= 40)
		        {
		        	tmpResult = "Low"; 			        
		        	resultColor = Color.GREEN;
		        }
		        else if(percentLossPos <= 60)
		        {
		        	tmpResult = "Normal"; 	        	
		        	resultColor = Color.YELLOW;
		        }
		        else if(percentLossPos <= 80)
		        {
		        	tmpResult = "High"; 	        	
		        	resultColor = Color.RED;
		        }
		        else
		        {
		        	tmpResult = "Very High";
		        	resultColor = Color.RED;
		        }
	        }
	        else
	        {
	        	tmpResult = "Very Low";
	        	resultColor = Color.GREEN;
	        }
	        
	        performancePanel.getControl("tbRiskPosSize").text = tmpResult;
	        performancePanel.getControl("tbRiskPosSize").textColor = resultColor;
        }
        catch(Exception e)
        {
            AppSession.logError("CalculateScore", e);
        }
    }
	
	/**
	 * Both invalidate helpers post to the host view, so they can be called from background work.
	 */
	private void invalidateRect(Rect clipRect)
	{
		mainView.postInvalidate(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
	}

	private void invalidateAll()
	{
		mainView.postInvalidate();
	}
	
	/**
	 * Period choices for a condition, found by lowercase substring of its label. SMA and the
	 * break, HHV, LLV, discount and rebound labels get 1 to 60 plus 15 steps up to 200 (75 items).
	 * Labels with %change get 1 to 50. Any other label gets an empty list.
	 */
	private List<String> getValueItems(String conditionName)
    {
        List<String> conditionValues = new ArrayList<String>();
        try
        {
            if(!conditionName.toLowerCase().contains("sma"))
            {
                if(conditionName.toLowerCase().contains("break") || conditionName.toLowerCase().contains("hhv") || conditionName.toLowerCase().contains("llv") || conditionName.toLowerCase().contains("discount") || conditionName.toLowerCase().contains("rebound"))
                {
                    for(int i = 1; i <= 200; i++)
                    {
                        if(i <= 60)
                        {
                        	conditionValues.add(Integer.toString(i));
                        }
                        else if(i == 70 || i == 75 || i == 80 || i == 90 || i == 100 || i == 110 || i == 120 || i == 130 || i == 140 || i == 150 || i == 160 || i == 170 || i == 180 || i == 190 || i == 200)
                        {
                        	conditionValues.add(Integer.toString(i));
                        }
                    }
                    
                }
                else if(conditionName.toLowerCase().contains("%change"))
                {
                	// Percent-change stops offer whole percents from 1 to 50.
                	for(int i = 1; i <= 50; i++)
                    {
                    	conditionValues.add(Integer.toString(i));                        
                    }
                }
            }
            else
            {                
                for(int i = 1; i <= 200; i++)                
                {
                    if(i <= 60)
                    {
                        conditionValues.add(Integer.toString(i));
                    }
                    else if(i == 70 || i == 75 || i == 80 || i == 90 || i == 100 || i == 110 || i == 120 || i == 130 || i == 140 || i == 150 || i == 160 || i == 170 || i == 180 || i == 190 || i == 200)
                    {
                        conditionValues.add(Integer.toString(i));
                    }
                }
            }                     
        }
        catch(Exception e)
        {
            AppSession.logError("SetValueItems", e);
        }

        return conditionValues;
    }
	
	/**
	 * Starts the background load. The results land in updateRiskReport through
	 * ViewCustomerListener.onResult.
	 */
	private void reloadReport()
	{
		try
		{
			new BackgroundTask().execute(viewCustomerTask, "");
		}
		catch(Exception e)
		{			
			AppSession.logError("ReloadReport", e);
		}
	}

	/**
	 * Toggles the loading label and repaints only its bounds.
	 */
	private void setLoading(boolean value)
	{
		try
		{
			splashPanel.getControl("splash").visible = value;
			invalidateRect(splashPanel.getBounds("splash"));
		}
		catch(Exception e)
		{
			AppSession.logError("SetLoading", e);
		}
	}
	
	/**
	 * Sets the expectation, ratio, max loss and target limit for the current level. A level name
	 * that matches none of the six leaves the previous values in place.
	 */
	private void loadLevelSettings()
    {
        if(level.toLowerCase().equals("beginner"))
        {
        	expectProfitPct = 7;
        	expectWinPct = 40;
        	plRatio = 1.68;
        	maxLossPct = 10;
        	targetLimit = 37;
        }
        else if(level.toLowerCase().equals("amateur"))
        {
        	expectProfitPct = 9;
        	expectWinPct = 45;
        	plRatio = 1.42;
        	maxLossPct = 15;
        	targetLimit = 51;
        }
        else if(level.toLowerCase().equals("survivor"))
        {
        	expectProfitPct = 12;
        	expectWinPct = 50;
        	plRatio = 1.24;
        	maxLossPct = 20;
        	targetLimit = 65;
        }
        else if(level.toLowerCase().equals("professional 1"))
        {
        	expectProfitPct = 15;
        	expectWinPct = 55;
        	plRatio = 1.09;
        	maxLossPct = 25;
        	targetLimit = 77;
        }
        else if(level.toLowerCase().equals("professional 2"))
        {
        	expectProfitPct = 20;
        	expectWinPct = 60;
        	plRatio = 1;
        	maxLossPct = 25;
        	targetLimit = 75;
        }
        else if(level.toLowerCase().equals("professional 3"))
        {
        	expectProfitPct = 25;
        	expectWinPct = 60;
        	plRatio = 1.08;
        	maxLossPct = 30;
        	targetLimit = 93;
        }
    }
	
	/**
	 * Returns to tab 1 with the editor hidden, then reloads. The table keeps its old rows until
	 * the reload callback replaces them.
	 */
	private void switchAccount()
	{
		try
		{
			currentTab = 1;
			riskPanel.enabled = false;
			setCurrentTab();
			reloadReport();
			invalidateAll();
		}
		catch(Exception e)
		{			
			AppSession.logError("SwitchAccount", e);
		}
	}
	
	/**
	 * Rebuilds every table row from the view_projected_pl record and recomputes the weighted
	 * F-score and weighted beta. It then runs setSummary, which also rescores. A report without
	 * that record empties the table.
	 */
	private void updateEquityRiskReport(DataSet data)
	{
		try
		{		
			if(!data.containsRecord("view_projected_pl"))
			{
				recordTable.setRowCount(0);
				setSummary();
				return;
			}
			// The table gets exactly one row per report row. The fill loop below depends on the
			// index i staying in step with them.
			recordTable.setRowCount(data.getRecord("view_projected_pl").getRows().size());
			GridRow row;
			int i = 0;
			double onHand, average, lastPrice, cost, unrlPL, unrlPlPct, realPL;
			
            // Loaded before the rows are built, because default stops use maxLossPct.
            loadLevelSettings();
     
            if(data.containsRecord("SMA_TAB") && data.getRecord("SMA_TAB").getRows().size() > 0)
            {
            	sma20 = ValueFormatter.toDouble(data.getRecord("SMA_TAB").getRow(0).lookup("sma20").toString());
            }
            
              // The index close comes from the settings store's .SET position.
              setIndex = AppSession.settingsStore.getPosition(".SET").closePrice;
              double totalCost = 0;
              double scoreCost = 0;
              financeScore = 0;
              weightedBeta = 0;
              double beta6 = 0;
              double beta30 = 0;
              double beta90 = 0;
              double weighted = 0;
              int availableIndi = 0;
              // First pass: totalCost covers non-B positions for beta weighting. scoreCost covers
              // every position that has a score, including B, for F-score weighting.
              for(ValueIndex item : reportData.getRecord("view_projected_pl").getRows())
              {
                  double itemCost = ValueFormatter.toDouble(item.lookup("Cost").toString());
                  if(!item.lookup("position_type").toString().equals("B"))
                  {
                      totalCost += itemCost;
                  }

                  if(!item.lookup("f_score").toString().equals("N/A"))
                  {
                      scoreCost += itemCost;
                  }
              }
              
              for(ValueIndex item : reportData.getRecord("view_projected_pl").getRows())
              {                  
                  row = recordTable.getRow(i);
                  
                  onHand = ValueFormatter.toDouble(item.lookup("onhand").toString());
                  average = ValueFormatter.toDouble(item.lookup("average").toString());
                  lastPrice = ValueFormatter.toDouble(item.lookup("last_price").toString());
                  cost = ValueFormatter.toDouble(item.lookup("Cost").toString());
                  unrlPL = ValueFormatter.toDouble(item.lookup("Unrl_pl").toString());
                  unrlPlPct = ValueFormatter.toDouble(item.lookup("Unrl_pl_pct").toString());
                  realPL = ValueFormatter.toDouble(item.lookup("realize_pl").toString());
                  
                  // Positions of type B only get the shared fields filled below. They add nothing
                  // to the scores and keep their previous price and P/L cells.
                  if(!item.lookup("position_type").toString().equals("B"))
                  { 
		              row.getState("avg").label = ValueFormatter.formatNumber(average, 2);                  
		                  
		              row.getState("last").label = ValueFormatter.formatNumber(lastPrice);
		              row.getState("unreal").label = ValueFormatter.formatNumber(unrlPL, 0, "0");
		              row.getState("unreal_pct").label = ValueFormatter.formatNumber(unrlPlPct, 2, "0");
		              row.getState("realize").label = ValueFormatter.formatAmount(realPL, true);		              
	
		              if(item.lookup("f_score").toString().equals("N/A"))
		              {
		            	  row.getState("f_score").label = "N/A";
		            	  row.getState("f_score").color = Color.LTGRAY;
		              }
		              else
		              {
		                  int fscore = ValueFormatter.toInt(item.lookup("f_score").toString());
		                  double costPercent = 0;
		                  if(scoreCost > 0)
		                  {
		                	  costPercent = (cost / scoreCost) * 100;
		                  }
		                  
		                  // Adds the score weighted by the position's share of scored cost.
		                  // Example: costs 60,000 and 40,000 with scores 8 and 5 give 4.8 + 2.0 =
		                  // 6.8, which grades B+.
		                  financeScore += (costPercent * fscore) / 100;		                  
		                  row.getState("f_score").label = AppSession.getGradeFromScore(fscore);
		                  if(fscore >= 6)
		                  {
		                	  row.getState("f_score").color = Color.GREEN;
		                  }
		                  else if(fscore >=4)
		                  {
		                	  row.getState("f_score").color = Color.YELLOW;
		                  }
		                  else
		                  {
		                	  row.getState("f_score").color = Color.RED;
		                  }
		                  
		              }
		              
		              beta6 = ValueFormatter.toDouble(item.lookup("beta6").toString());
		              beta30 = ValueFormatter.toDouble(item.lookup("beta30").toString());
		              beta90 = ValueFormatter.toDouble(item.lookup("beta90").toString());
		              availableIndi = 0;
		              if(!item.lookup("beta6").toString().equals("N/A"))
		              {
		                  availableIndi++;
		              }
		              if(!item.lookup("beta30").toString().equals("N/A"))
		              {
		            	  availableIndi++;
		              }
	
		              if(!item.lookup("beta90").toString().equals("N/A"))
		              {
		            	  availableIndi++;
		              }
		              
	
		              // The three beta windows are averaged over the ones not marked N/A, then
		              // weighted by cost share. Example: betas 1.2, 1.0 and 0.8 at half the cost
		              // add 0.5 to weightedBeta.
		              if(availableIndi > 0)
		              {
		                  double costPercent = 0;
		                  if(totalCost > 0)
		                  {
		                      costPercent = (cost / totalCost) * 100;
		                  }
	
		                  double averageBeta = (beta6 + beta30 + beta90) / availableIndi;
		                  weighted = costPercent > 0 ? (costPercent * averageBeta) / 100 : 0;
		                    
			              String strOut = AppSession.classifySpread(setIndex, sma20, averageBeta);
			              row.getState("beta").label = strOut;
			              if(strOut.equals("Low"))
			              {
			            	  row.getState("beta").color = Color.GREEN;
			              }
			              else if(strOut.equals("High"))
			              {
			            	  row.getState("beta").color = Color.RED;
			              }
			              else
			              {
			            	  row.getState("beta").color = Color.YELLOW;
			              }              
			              
			              weightedBeta += weighted;
		              }
                  }
		              
	              row.getState("stock").label = item.lookup("stock").toString().trim();
	              
	              // A positive trustee id is shown in the hidden ttf column. The stock cell's name
	              // joins the id and the position letter, for example "3,S", and startAutoTrade
	              // uses it to skip rows.
	              int trusteeAcc = ValueFormatter.toInt(item.lookup("trustee_id").toString().trim());
	              String custAccName = trusteeAcc > 0 ? Integer.toString(trusteeAcc) : "";
	
	              String tmpInfo = TradeHelper.toLetterCode(item.lookup("position_type").toString().trim());
	              if(!tmpInfo.equals(""))
	              {
	                  custAccName = custAccName.equals("") ? tmpInfo : custAccName + "," + tmpInfo;
	              }
	              row.getState("stock").name = custAccName;
	              
	              row.getState("onhand").label = ValueFormatter.formatAmount(onHand, true);
	              if(trusteeAcc > 0)
	              {
	            	  row.getState("ttf").label = Integer.toString(trusteeAcc);
	              }
	              
	              // The type column stores the letter code, which the edit, save and auto-trade
	              // filters test against empty and S.
	              row.getState("type").label = tmpInfo;
	              
	              // Stops are set only for held positions with a known average. Other rows keep
	              // whatever condition cells they had before.
	              if(onHand > 0 && average > 0)
	              {	
	                 double stopPrice = ValueFormatter.toDouble(item.lookup("stop_price").toString());
	                 QuoteBook.Quote symbolSummary = AppSession.stockStore.getQuoteBySymbol(item.lookup("stock").toString().trim());
	                 if(symbolSummary.quoteId > -1)
	                 {
	                     // A stored stop is used only while the selected level equals the saved
	                     // level. Otherwise the default percent stop at maxLossPct replaces it.
	                     // Example: average 20, Beginner 10 percent gives 18 for a long row and 22
	                     // for a short row.
	                     if(stopPrice != 0 && level.equals(savedLevel))
	                     {
	                         row.getState("condition").label = StatusConverter.codeToLabel(item.lookup("cond_type").toString());
	                         row.getState("condition").name = item.lookup("cond_value").toString();
	                     }
	                     else
	                     {
	                         stopPrice = 
	                             item.lookup("position_type").toString().equals("S") ? 
	                                 average + ((maxLossPct * average) / 100) : 
	                                 average - ((maxLossPct * average) / 100);
	                         row.getState("condition").label = StatusConverter.codeToLabel("PCHG");
	                         row.getState("condition").name = ValueFormatter.formatNumber(maxLossPct);
	                     }
	                     
	                     row.getState("stop_price").label = ValueFormatter.formatNumber(AppSession.roundPriceToTick(symbolSummary.symbol, stopPrice));
	     
	                     calcLoss(row);
	                 }
	                 else
	                 {
	                     // Without a quote, calcLoss then marks target, P/L, impact and caution
	                     // with dashes.
	                     row.getState("stop_price").label = " - ";
	                     row.getState("condition").label = " - ";
	                     calcLoss(row);
	                 }
	              }
	              
	              // Price and P/L cells are coloured by the sign of unrealised P/L. The realised
	              // cell is coloured by its own sign.
	              int validColor = unrlPL > 0 ? AppSession.ColorPalette.brightGreenColor : unrlPL < 0 ? AppSession.ColorPalette.brightRedColor : AppSession.ColorPalette.yellowColor;
	              row.getState("stock").color = validColor;
	              row.getState("onhand").color = validColor;
	              row.getState("avg").color = validColor;
	              row.getState("last").color = validColor;
	              row.getState("unreal").color = validColor;
	              row.getState("unreal_pct").color = validColor;
	              row.getState("realize").color = realPL > 0 ? Color.GREEN : realPL < 0 ? Color.RED : Color.YELLOW;
	              
	              i++;
          }

          // setSummary recomputes totals from the new rows and then rescores, which refreshes the
          // level panel.
          setSummary();
		}
		catch(Exception e)
		{
			AppSession.logError("UpdateToEquityRiskReport", e);
		}
	}
	
	/**
	 * Reads start equity, level and port equity from the CONFIG record, then rebuilds the rows.
	 * Without CONFIG, start equity is 0 and the level is empty, and portEquity keeps its previous
	 * value.
	 */
	private void updateRiskReport()
	{
		try
		{			
			if(AppSession.isEntryAccount)
			{
				startEquity = 0;				
				level = "";				
				savedLevel = "";
				if(reportData != null && reportData.containsRecord("CONFIG") && reportData.getRecord("CONFIG").getRows().size() > 0)
				{
					ValueIndex config = reportData.getRecord("CONFIG").getRow(0);					
					startEquity = ValueFormatter.toDouble(config.lookup("start_equity").toString());
					level = config.lookup("level").toString();					
					// An empty saved level defaults to Beginner. The level read here becomes
					// savedLevel, so the stored stops apply.
					if(level.equals(""))
					{
						 level = "Beginner";
					}
					savedLevel = level;
					
					portEquity = ValueFormatter.toDouble(config.lookup("port_equity").toString());
					// When no start equity is stored, the current port equity is used as the
					// start.
					if(startEquity <= 0)
					{
						startEquity = portEquity;
					}				
				}
								
				levelPanel.getControl("tbStartedEquity").text = ValueFormatter.formatAmount(startEquity, true);
				levelPanel.getControl("cbLevel").text = level;
				updateEquityRiskReport(reportData);
			}			
		}
		catch(Exception e)
		{			
			AppSession.logError("UpdateToReport_Risk", e);
		}
	}
	
	/**
	 * Background loader for the customer record and the risk report. doInBackground fetches and
	 * parses; onResult runs the rebuild.
	 */
	private class ViewCustomerListener implements BackgroundWork<Boolean>
	{
		@Override
		public Boolean doInBackground(Object... args)
		{
			try
			{			
				setLoading(true);
				
				// The customer record is optional. When it is missing or empty, customerType keeps
				// its previous value.
				String resultText = AppSession.accountServerApi.viewCustomersInfo(AppSession.currentAccount);
				if(!(resultText == null || resultText.equals("")))
				{
					if(viewCustomerData == null)
					{
						viewCustomerData = new DataSet();
					}
					else
					{
						viewCustomerData.clearRecords();
					}
					
					DataSetParser.parseDataSet(resultText, viewCustomerData);
					if(!(viewCustomerData == null || !viewCustomerData.containsRecord("ITDS_Get_Cust_Info") || viewCustomerData.getRecord("ITDS_Get_Cust_Info").getRows().size() <= 0))
					{					
						ValueIndex item = viewCustomerData.getRecord("ITDS_Get_Cust_Info").getRow(0);
						
						// The customer type is read from a different field depending on the
						// session's alternate mode.
						if(AppSession.alternateMode)
						{
							customerType = item.lookup("custtype").toString();
						}
						else
						{
							customerType = item.lookup("sPC").toString();
						}
					}					
				}
				
				// Returns true only when report text came back and was parsed into reportData.
				resultText = AppSession.loginServerApi.loadRiskReport(AppSession.loginUserId, AppSession.currentAccount, AppSession.currentAccountType);						
				if(resultText != null && !resultText.equals(""))
				{
					if(reportData == null)
					{
						reportData = new DataSet();
					}
					else
					{
						reportData.clearRecords();
					}
					
					DataSetParser.parseDataSet(resultText, reportData);					
					return true;
				}
			}
			catch(Exception e)
			{
				AppSession.logError("ViewCustomerListener.doWork", e);
			}
			
			return false;
		}						

		/**
		 * Runs whether or not the load succeeded. A failed load empties reportData first, so
		 * updateRiskReport sees a missing or empty reportData.
		 */
		@Override		
		public void onResult(Boolean result)
		{
			try
			{
				if(!Boolean.TRUE.equals(result) && reportData != null)
				{
					reportData.clearRecords();
				}
				updateRiskReport();
				invalidateAll();
			}
			catch(Exception e)
			{
				AppSession.logError("ViewCustomerListener.doWorkCompleted", e);
			}
			
			// The splash is hidden even when the rebuild fails.
			setLoading(false);
		}
	}
	
	/**
	 * A single listener instance is reused for every save, so its result field holds the reply of
	 * the most recent save.
	 */
	private final SaveRiskListener saveListener = new SaveRiskListener();
	
	/**
	 * Saves the level, start equity and each row's stop condition. doInBackground always returns
	 * false, so onResult decides by parsing the reply text.
	 */
	private class SaveRiskListener implements BackgroundWork<Boolean>
	{
		private String result = "";
		
		@Override
		public Boolean doInBackground(Object... args)
		{
			try
			{	
				// The reply is reset before each save. An empty table sends nothing and leaves it
				// empty.
				result = "";
				setLoading(true);
				GridRow record;
				int qty, condVal = 0;
				String condName, typeInfo = "";
				int itemCnt = recordTable.getRowCount();
				
				if(itemCnt > 0)
				{
					List<String> paraValue = new ArrayList<String>();
					// Payload entries are pipe-separated: rk_level, rk_st_equity (without
					// separators), then one item entry per row giving symbol, type, ttf number,
					// condition code and period.
					paraValue.add("rk_level|" + level);
					paraValue.add("rk_st_equity|" + ValueFormatter.formatAmount(startEquity, true).replace(",", ""));	
					
					for(int i = 0; i < itemCnt; i++)
					{
						record = recordTable.getRow(i);
						typeInfo = "S";
						
						// Only rows whose type is empty or S are saved.
						if(!(record.getState("type").label.equals("") || record.getState("type").label.equals("S")))
						{
							continue;
						}
						
						// The quantity field is the ttf cell parsed as a number.
						qty = ValueFormatter.toInt(record.getState("ttf").label);
						condVal = ValueFormatter.toInt(record.getState("condition").name);
						// Entry accounts send the mapped position code. Other accounts send L when
						// ttf reads long and S otherwise.
						if(AppSession.isEntryAccount)
						{
							typeInfo = mapTypeCode(record.getState("type").label);
						}
						else if(record.getState("ttf").label.toLowerCase().equals("long"))
						{
							typeInfo = "L";
						}
						
						condName = StatusConverter.labelToCode(record.getState("condition").label);
						// Default %change stops at the level's max loss are not saved
						if(condName.equals("PCHG") && condVal == maxLossPct)
						{
							continue;
						}
						
						paraValue.add("item|" + record.getState("stock").label + "|" + typeInfo + "|" + qty + "|" + condName + "|" + condVal);
					}
					
					result = AppSession.loginServerApi.saveRiskConfig(AppSession.currentAccount, paraValue);					
				}					
			}
			catch(Exception e)
			{
				AppSession.logError("SaveRiskListener.doWork", e);
			}
			
			return false;
		}
		
		// Maps numeric position type codes to their letter codes
		private String mapTypeCode(String type)
		{
			if(!AppSession.alternateMode)
	    	{
				return type;
	    	}
			
			// In alternate mode, codes 2, 4, 8, 9, 12, 20, 21, 22 and 23 are mapped. Unknown
			// codes, and every code outside alternate mode, are returned unchanged.
			switch(type)
			{
				case "2":
					return "";
				
				case "4":
					return "P";
				
				case "8":
					return "N";
				
				case "9":
					return "E";
				
				case "12":
					return "R";
				
				case "20":
					return "S";
				
				case "21":
					return "p";
				
				case "22":
					return "B";
				
				case "23":
					return "r";
			}
			
			return type;
		}
		
		@Override
		public void onResult(Boolean result)
		{
			try
			{				
				// The reply is split on pipes. A first field of ok means success, and any other
				// reply shows the second field as the error.
				String[] splits = this.result.split("\\|");
				if(splits[0].equals("ok"))
				{
					if(showSaveMessage)
					{
						mainView.showAlertAsync("Save Config", "Successfully.");
					}
					
					// After a successful save, the saved level follows the panel, so the stored
					// stops apply on the next rebuild.
					savedLevel = levelPanel.getControl("cbLevel").text;
					GridRow record;
					String condName;
					int condVal;
					double val;
					int record_count = recordTable.getRowCount();
					// Copies each row's condition and stop back into the matching report row by
					// index. A later rebuild then shows the saved values without a reload.
					for(int i = 0; i < record_count; i++)
					{
						record = recordTable.getRow(i);
						condName = StatusConverter.labelToCode(record.getState("condition").label);
						condVal = ValueFormatter.toInt(record.getState("condition").name);
						val = ValueFormatter.toDouble(record.getState("stop_price").label);
					
						reportData.getRecord("view_projected_pl").getRow(i).put("cond_type", condName);
						reportData.getRecord("view_projected_pl").getRow(i).put("cond_value", condVal);
						reportData.getRecord("view_projected_pl").getRow(i).put("stop_price", val);				
					}
				}
				else
				{
					mainView.showAlertAsync("Save Config", "Fail, " + splits[1]);
				}
			}
			catch(Exception e)
			{
				AppSession.logError("SaveRiskListener.doWorkCompleted", e);
			}
			finally
			{
				setLoading(false);
			}
		}
	}
	
	private BackgroundTask currentTask = null;
	private final SendAutoTradeListener autoTradeListener = new SendAutoTradeListener();
	
	/**
	 * Runs the two auto-trade phases using orderList. CH checks the orders for conflicts and NW
	 * sends them. onResult then shows the matching dialog.
	 */
	private class SendAutoTradeListener implements BackgroundWork<Boolean>
	{
		private String result = "";
		
		@Override
		public Boolean doInBackground(Object... args)
		{
			try
			{				
				setLoading(true);
				result = "";
				if(pendingAction.equals("CH"))
				{					
					// The check reply is either ok or a list of conflicting orders. Either way,
					// onResult asks for confirmation.
					result = AppSession.orderServerApi.checkAutoTrade(AppSession.currentAccount, orderList);
					return false;					
				}
				else if(pendingAction.equals("NW"))
				{
					result = AppSession.orderServerApi.sendAutoTrade(AppSession.loginUserId, AppSession.currentAccount, orderList);
					return false;
				}
			}
			catch(Exception e)
			{
				AppSession.logError("SendAutoTradeRiskListener.doWork", e);
			}
			
			return false;
		}
	
		@Override
		public void onResult(Boolean result)
		{	
			try
			{
				if(pendingAction.equals("CH"))
				{
					// Both confirm dialogs lead back through onMessage with keyCode 4. An empty
					// reply only shows an alert, and nothing can be sent.
					if(this.result.equals("ok"))
					{
						mainView.showConfirmDialogAsync("ยืนยันการส่งสั่งหรือไม่?");
					}
					else if(!this.result.equals(""))
					{
						mainView.showConfirmDialogAsync("ตรวจพบคำสั่งที่ซ้ำซ้อนและต้องทำการยกเลิก ได้แก่ \n" 
								+ this.result + "\n" + "ต้องการดำเนิกการต่อหรือไม่?");
					}
					else
					{
						mainView.showAlertAsync("", "Result is empty!!!");
					}
				}
				else if(pendingAction.equals("NW"))
				{
					// The send reply is shown with one line per pipe-separated part.
					mainView.showAlertAsync("", this.result.replace("|", "\n"));
				}
				
				// The phase is cleared before the confirm answer arrives, and onMessage sets NW
				// again when the answer is OK.
				pendingAction = "";
			}
			catch(Exception e)
			{
				AppSession.logError("SendAutoTradeRiskListener.doWorkCompleted", e);
			}
			finally
			{				
				// The AutoTrade button is re-enabled after either phase, including when the phase
				// fails.
				setLoading(false);
				levelPanel.getControl("btnRiskAutoTrade").enabled = true;
			}
		}
	}
	
	private final LoadIndicatorListener loadIndicatorListener = new LoadIndicatorListener();
	/**
	 * Fetches the stop price for an indicator condition set by applyRiskCondition. It updates the
	 * one row whose symbol, condition code and period text match the reply.
	 */
	private class LoadIndicatorListener implements BackgroundWork<Boolean>
	{
		private String result = "";
		
		@Override
		public Boolean doInBackground(Object... args)
		{
			try
			{
				setLoading(true);
				// The request uses the fields applyRiskCondition set just before starting this
				// task.
				result = AppSession.loginServerApi.loadIndicatorPrice(indicatorCode, stockCode, condValue);
			}
			catch(Exception e)
			{
				AppSession.logError("LoadRiskIndicatorListener.doWork", e);
			}
			
			return false;
		}

		@Override
		public void onResult(Boolean result)
		{
			try
			{				
				if(!this.result.equals(""))
				{
					GridRow record;
					String condName;
					
					// Result format: symbol|condition|value|stop price
					String[] splits = this.result.split("\\|");
					// A reply that does not split into exactly four parts is ignored without an
					// alert.
					if(splits.length == 4)
					{
						for(int i = 0; i < recordTable.getRowCount(); i++)
						{
							record = recordTable.getRow(i);
							if(!record.getState("stock").label.equals(splits[0].trim()))
							{
								continue;
							}
							
							condName = StatusConverter.labelToCode(record.getState("condition").label);
							
							// The period is compared as text with condition.name, which
							// applyRiskCondition set through formatNumber.
							if(condName.equals(splits[1]) && record.getState("condition").name.equals(splits[2]))
							{								
								double val = ValueFormatter.toDouble(splits[3]);
								// A positive price becomes the rounded stop, and then the row's
								// loss figures, the totals and the scores are recomputed.
								if(val > 0)
								{
									record.getState("stop_price").label = 
											ValueFormatter.formatNumber(AppSession.roundPriceToTick(record.getState("stock").label, val));
									calcLoss(record);
									setSummary();
									
									invalidateAll();
									break;
								}
								
								// A zero or unparsable price leaves the row's stop unchanged and
								// shows an alert.
								mainView.showAlertAsync("", "Stop price is empty!!!");
								break;
							}
						}
					}
				}
				else
				{
					mainView.showAlertAsync("", "Result is empty!!!");
				}
			}
			catch(Exception e)
			{
				AppSession.logError("LoadRiskIndicatorListener.doWorkCompleted", e);
			}
			finally
			{
				setLoading(false);
			}
		}		
	}
}
