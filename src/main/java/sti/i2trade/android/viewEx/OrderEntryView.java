package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ChartListener;
import app.chart.ChartView;
import app.chart.ClickListener;
import app.chart.ControlPanel;
import app.chart.DragListener;
import app.chart.GridRowListener;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.data.DataSet;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import com.belronia.i2trade.DroidExtra.MainActivity;
import java.util.List;

public class OrderEntryView implements app.auth.ChartListener {

	// Loads the account equity in the background and refreshes the view.
	private class EquityLoader implements BackgroundWork<String> {

		@Override
		public String doInBackground(Object... args) {
			// Stays empty when the account is not an entry account or the server call throws, so
			// onResult always receives a non-null string.
			String result = "";

			try {
				// Sets the sending state before the request. Every path through onResult calls
				// setSendingState(false, "") unless an earlier step throws.
				setSendingState(true, "Get Equity...");
				if (AppSession.isEntryAccount) {
					result = AppSession.orderServerApi.getEquity(
							AppSession.currentAccount,
							AppSession.currentAccountType);
				}
			} catch (Exception ex) {
				// Failures are only logged. The task still finishes and onResult gets the empty
				// result.
				AppSession.logError("GeEquityListener.doWork", ex);
			}

			return result;
		}

		@Override
		public void onResult(String data) {
			try {
				// The equity field is replaced before the redraw, so refreshView shows the value
				// just loaded.
				equity = ValueFormatter.toDouble(data);
				
				AppSession.logDebug("doWorkCompleted = " + equity);

				refreshView();

				// Cleared only after refreshView returns. If parsing or refreshing throws, the
				// catch below skips this call and the sending state stays set.
				setSendingState(false, "");
			} catch (Exception ex) {
				AppSession.logError("GeEquityListener.doWorkCompleted", ex);
			}
		}
	}

	/**
	 * Holds the fields of one order request. Defaults are empty strings and zeros, never null, so
	 * readers need no null checks.
	 */
	private static class OrderParam {
		public String symbol = "";
		public String side = "";
		public String price = "";
		public String account = "";
		/**
		 * Whole units as a long. Zero means no volume has been entered yet.
		 */
		public long volume = 0;
		public long icebergVolume = 0;
		/**
		 * Number of decimal places used with price, which is kept as text.
		 */
		public int decimals = 0;
		public String account2 = "";
		public double stopPrice = 0;
		public boolean isMarket = false;
		public String priceType = "";
		public String position = "";
		public String activityTime = "";
		public String expiry = "";
		public String channel = "";
		public String remark = "";
	}

	private Rect bounds;

	private long requestTime;

	private String requestText;

	private int backgroundColor;

	private boolean initialized = false;

	private OrderBook.Order series = null;

	private QuoteBook.Quote altQuote = null;

	private ChartView averageTable = null;

	private ChartView askTable = null;

	private ChartView dataPanel = null;

	private TableView bidAskPanel = null;

	private TableView accountPanel = null;

	private ControlPanel splashPanel = null;

	private ControlPanel barPanel = null;

	private ControlPanel buttonPanel = null;

	private ControlPanel tfexPanel = null;

	private ControlPanel dealsView = null;

	private ControlPanel equityStatusView = null;

	private ControlPanel closeListener2 = null;

	private ControlPanel mmPanel = null;

	private ControlPanel actionPanel = null;

	private TableView alertRequest = null;

	private ChartView bidView = null;

	private ChartView askView = null;

	private TableView bidRequest = null;

	private TableView askRequest = null;

	private ControlPanel derivativesPanel = null;

	private TableView depthRequest = null;

	private DataSet equityData = null;

	private BackgroundTask chartRequest = null;

	private boolean autoRefresh = true;

	private boolean canSend = false;

	private boolean historyOpen = false;

	Bitmap bitmapOne = null;

	Bitmap bitmapDown = null;

	Bitmap bitmapFlat = null;

	Bitmap backgroundBitmap = null;

	Bitmap autoStopIcon = null;

	/**
	 * A single instance is reused across requests, so fields left over from a previous order stay
	 * set until they are overwritten.
	 */
	private OrderParam orderRequest = new OrderParam();

	private long lastRefreshMillis = 0;

	private String lastMessage = "";

	/**
	 * Yes/no flags are stored as the strings "N" and, presumably, "Y" instead of booleans.
	 */
	private String equityFlag = "N";

	private String marketText = "";

	private String offlineFlag = "N";

	private String dealCode = "";

	private String lastOrderRef = "";

	private DataSet accountPanel2 = null;

	/**
	 * The float dimension fields are final, so each must be assigned exactly once in every
	 * constructor.
	 */
	final float defaultHeight;

	private final GridRowListener orderListener;
	private final ClickListener bidListener;
	private final ClickListener askListener;
	private final SelectionListener buttonListener;
	private final DragListener dataFormat;
	private final ChartListener pageData;
	private boolean busy;
	private final LoadStockInfoTask callback;
	private boolean loading;
	private double equity;
	private double availableCash;
	private final EquityLoader equityTask;
	private DataSet dataResponse;
	private final ViewOrderTask openCloseListener;
	private final ViewOrderTfexTask closeListener;
	private boolean cancelPending;
	private DataSet buyOrder;
	private DataSet itdsdData;
	private int creditType;
	private double bidPrice;
	private double askPrice;
	private final SendEquityTask confirmCallback;
	private final SendTfexTask cancelListener;
	private final WarningBoxTask warningTask;
	private final ViewDealsTask dealInfoTask;
	private final DealInfoTfexTask dealInfoTfexTask;
	private final ModeChangeTask modeListener;
	private final SendCallbackTask sendCallback;
	private String currentTitle;
	private long currentTime;
	private String currentDate;
	private long lastOrderId;
	private long endTime;
	private int retryCount;
	private String sideText;
	private DataSet dealData;
	private final DealTask dealListener;
	private String customerCode;
	private long editOrderNumber;
	private String accountText;
	private String currentSymbol;
	private DataSet depthHolder;
	private final HistoryTask historyTask;
	private final MainViewEx mainView;

	private final float cellWidth;

	private final float baseHeight;

	private final float marginBottom;

	private final float bottomPadding;

	MainActivity activity;

	private List<String> firstText;
	private List<String> fourthText;
	private List<String> secondText;
	private List<String> thirdText;
	private List<String> fifthText;

}
