/*
 * Shows a scrollable list of news items loaded from the login server API, either market news
 * queried by symbol, portfolio or favorite list, or user news, chosen by newsType. Click, search,
 * swipe and picker handlers set sourceMode and call reloadNews or loadMoreNews. These reach
 * reloadData, which fills the query fields and runs the shared NewsLoadTask on a BackgroundTask.
 * doInBackground parses the reply into result, and onResult turns its rows into NewsItemView
 * objects in newsList. NewsAdapter returns those objects directly as row views. The scroll
 * listener starts a paged load when the list is scrolled to its end; it is detached while a
 * request is pending and attached again when the result arrives.
 */
package sti.i2trade.android.control.News;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.StyleableIds;

import app.auth.AppSession;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.util.ArrayList;

public class NewsView extends LinearLayout {
	/**
	 * A single task instance serves every load; it reads the query fields and writes result and
	 * newsList of this view.
	 */
	private final NewsLoadTask loadTask = new NewsLoadTask();

	public interface NewsClickListener {
		void onNewsSelected(NewsItemView view);
	}

	//home layout
	private Button myPortButton;
	private Button favoriteButton;
	private TextView favoriteText;
	private AutoCompleteTextView symbolInput;
	private ArrayAdapter<String> symbolAdapter;
	private ImageButton searchButton;
	private LinearLayout searchBar;
	private TextView noDataText;
	SwipeRefreshLayout swipeRefresh;
	ListView newsListView;

	/**
	 * Set to 0 on refresh and to 1 when the end of the list is reached.
	 */
	public int page = 0;
	NewsAdapter adapter = null;
	/**
	 * sourceMode is the mode a handler requested ("S" symbol, "P" portfolio, "F" favorite);
	 * lastSourceMode is the mode of the last issued request and is the value sent to the server.
	 */
	String lastSourceMode= "S";
	String sourceMode = "S";
	String searchSymbol;
	/**
	 * Favorite code of the last favorite request; "" when the current mode is not favorites.
	 */
	String lastFavKey;
	String portfolioCode;
	String accountCode;
	/**
	 * "" means a fresh first page, which clears the list on result; otherwise it holds the id of
	 * the last shown item, used to request the next page.
	 */
	String lastNewsId;
	int newsType = 0; //0 news by market, 1 user news

	//news attribute
	private boolean showSearchBar = false;
	private boolean showPicture = false;
	AbsListView.OnScrollListener scrollListener = null;
	/**
	 * True for paged loads, so an empty later page does not show the "No Data!" text over items
	 * already listed.
	 */
	boolean loadMore = false;

	private NewsClickListener eventHandler;
	/**
	 * Width passed to each item, derived from the view height in computeItemWidth.
	 */
	private float itemWidth;
	ArrayList<NewsItemView> newsList;
	private DataSet result = null;

	private Dialog favoriteDialog = null;
	private ArrayList<String> favoriteNames;
	//=============================================================================================
	public NewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Index 2 of the styled attributes holds the search-bar flag, 1 the picture flag and 0
			// the news type.
			TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.attrIdSet124);
			showSearchBar = ta.getBoolean(2, false);
			showPicture = ta.getBoolean(1, false);
			newsType = ta.getInt(0, 0);
		}
		// These names are the picker choices and the keys getFavoriteCode maps to server codes.
		favoriteNames = new ArrayList<>();
		favoriteNames.add("Favorites-1");
		favoriteNames.add("Favorites-2");
		favoriteNames.add("Favorites-3");
		favoriteNames.add("Favorites-4");
		favoriteNames.add("Favorites-5");
		initViews();
	}

	/**
	 * Posted by scheduleRefresh: it stops the swipe spinner, resets page and starts a fresh
	 * first-page load.
	 */
	private class RefreshRunnable implements Runnable
	{
		@Override
		public void run() {
			try{
				if (swipeRefresh != null) {
					swipeRefresh.setRefreshing(false);
				}
				page = 0;
				reloadNews();
			} catch (Exception e) {
				AppSession.logError("newsRefreshTh.run", e);
			}
		}
	}

	private class NewsLoadTask implements BackgroundWork<Boolean> {
		@Override
		public Boolean doInBackground(Object...args) {
			try {
				if (result != null) {
					result = null;
				}
				// A new DataSet per run, so onResult sees only this run's rows.
				result = new DataSet();
				String data = "";
				//news by market
				if (newsType == 0) {
					// Uses lastSourceMode, which reloadData updates before starting the task,
					// together with the query fields it just set.
					data = AppSession.loginServerApi.getNews(lastSourceMode, accountCode, portfolioCode, lastFavKey, searchSymbol, lastNewsId);
				  //news by user
                } else if (newsType == 1) {
					// User news ignores the source mode and query fields and pages by lastNewsId
					// alone.
					data = AppSession.loginServerApi.getUserNews(AppSession.loginUserId, AppSession.currentAccount, lastNewsId);
                }
                // An empty or null reply returns false, so onResult leaves the list untouched.
                if (data != null && data.length() > 0) {
                    DataSetParser.parseDataSet(data, result);
                    return true;
                }
			} catch (Exception e) {
				AppSession.logError("doWork", e);
			}
			return false;
		}

		@Override
		public void onResult(Boolean o) {
			try {
				// A null result makes toString throw; the exception is caught and logged below,
				// and the scroll listener is then not re-attached.
				if (Boolean.parseBoolean(o.toString())) {
					boolean isNoData = true;
					// A fresh load (lastNewsId "") replaces the list; a paged load appends to it.
					if (lastNewsId.equals("")) {
						newsList.clear();
					}
					// getNews
					if (newsType == 0) {
						// Market news rows come from the "NEWS" record and are added only when
						// that record has at least one row.
						if (result != null && result.getItems().containsKey("NEWS") && result.getRecord("NEWS").getRows().size() > 0) {
							for (ValueIndex nItem : result.getRecord("NEWS").getRows()) {
								String nNewsId = nItem.lookup("sFeedId").toString().trim();
								NewsItemView item = new NewsItemView(
										getContext(),
										nItem.lookup("sType").toString().trim(),
										nNewsId,
										nItem.lookup("sTitle").toString().trim(),
										TradeHelper.formatRelativeDate(nItem.lookup("sTimeStamp").toString().trim(), "yyyy-MM-dd HH:mm:ss"),
										nItem.lookup("sUrl").toString().trim(),
										showPicture,
										nItem.lookup("sImgUrl").toString().trim(),
										nItem.lookup("sPinStatus").toString().trim().toUpperCase().equals("Y"));
								item.setItemSize((int) itemWidth, (int) AppSession.chartMinZoom);
								newsList.add(item);
								isNoData = false;
								// The host of each image URL is registered with the session as it
								// is added.
								AppSession.addHostName(nItem.lookup("sImgUrl").toString().trim());
                            }
                        }
                        // getUserNews
                    } else if (newsType == 1) {
						// User news rows come from the "NEWS_FEEDS" record; each row is built
						// exactly as in the market branch.
						if (result != null && result.getItems().containsKey("NEWS_FEEDS") && result.getRecord("NEWS_FEEDS").getRows().size() > 0) {
							for (ValueIndex nItem : result.getRecord("NEWS_FEEDS").getRows()) {
								String nNewsId = nItem.lookup("sFeedId").toString().trim();
								NewsItemView item = new NewsItemView(getContext(),
										nItem.lookup("sType").toString().trim(),
										nNewsId,
										nItem.lookup("sTitle").toString().trim(),
										TradeHelper.formatRelativeDate(nItem.lookup("sTimeStamp").toString().trim(), "yyyy-MM-dd HH:mm:ss"),
										nItem.lookup("sUrl").toString().trim(),
										showPicture,
										nItem.lookup("sImgUrl").toString().trim(),
										nItem.lookup("sPinStatus").toString().trim().toUpperCase().equals("Y"));
								item.setItemSize((int)itemWidth, (int)AppSession.chartMinZoom);
								newsList.add(item);
								isNoData = false;
								AppSession.addHostName(nItem.lookup("sImgUrl").toString().trim());
							}
						}
					} else {
						isNoData = false;
					}

					adapter.notifyDataSetChanged();
					// Example: a paged load with zero rows leaves isNoData true and loadMore true,
					// so the text stays hidden; a first-page load with zero rows shows it.
					if (isNoData) {
						if (!loadMore) {
							noDataText.setVisibility(View.VISIBLE);
						} else {
							noDataText.setVisibility(View.GONE);
						}
					} else {
						noDataText.setVisibility(View.GONE);
					}
				}
				// Re-attaches the listener that reloadData removed; this runs even when the load
				// returned false, so paging can resume.
				newsListView.setOnScrollListener(scrollListener);
			} catch (Exception e) {
				AppSession.logError("doWorkCompleted", e);
			}
		}
	}
	//=============================================================================================
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	//=============================================================================================
	public void setIsShowSearchBar(boolean value) {
		showSearchBar = value;
		updateSearchBarVisibility();
	}

	public void setIsShowPicture(boolean value) {
		showPicture = value;
	}

	public void setOnEventHandler(NewsClickListener listener) {
		eventHandler = listener;
	}
	//=============================================================================================
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Item width is recomputed only when the bounds actually changed.
		if (changed) {
			int h = bottom - top;
			try {
				computeItemWidth(h);
			} catch (Exception e) {
				AppSession.logError("NewsView : onLayout", e);
			}
		}
	}

	public void computeItemWidth(int height) {
		// Example: height 600 and chartLineWidth 5 gives 600/5/6 = 20 rows, so itemWidth = 600/20
		// = 30.
		itemWidth = (float) height / Math.round(height / AppSession.chartLineWidth / 6.0f);
		// Resizes the items already in the list to the new width.
		adapter.updateItemSizes();
	}

	private void updateSearchBarVisibility() {
		if (!showSearchBar) {
			searchBar.setVisibility(GONE);
		} else {
			searchBar.setVisibility(VISIBLE);
		}
	}

	/**
	 * Maps a picker name to its server code, using the "T"-suffixed codes when extended favorites
	 * are on. Any other name, such as "Select ...", returns "".
	 */
	private String getFavoriteCode(String favoriteName) {
		try {
			if (!AppSession.isExtendedFavorites) {
				switch (favoriteName) {
					case "Favorites-1":
						return "FAV1";
					case "Favorites-2":
						return "FAV2";
					case "Favorites-3":
						return "FAV3";
					case "Favorites-4":
						return "FAV4";
					case "Favorites-5":
						return "FAV5";
				}
			} else {
				switch (favoriteName) {
					case "Favorites-1":
						return "FAV1T";
					case "Favorites-2":
						return "FAV2T";
					case "Favorites-3":
						return "FAV3T";
					case "Favorites-4":
						return "FAV4T";
					case "Favorites-5":
						return "FAV5T";
				}
			}
		} catch (Exception e) {
			AppSession.logError("GetFavByPage", e);
		}
		return "";
	}

	@SuppressLint("SetTextI18n")
	private void initViews() {
		try {
			NewsView.inflate(getContext(), com.belronia.i2trade.DroidExtra.R.layout.view_news, this);
			//home layout component
			searchBar = (LinearLayout) findViewById(com.belronia.i2trade.DroidExtra.R.id.layoutNewsSearchBar);
			myPortButton = (Button) findViewById(com.belronia.i2trade.DroidExtra.R.id.btnNewsMyport);
			myPortButton.setOnClickListener(this::onMyPortClick);
			favoriteButton = (Button) findViewById(R.id.btnNewsFavorite);
			favoriteButton.setOnClickListener(this::onFavoriteClick);
			favoriteText = (TextView) findViewById(com.belronia.i2trade.DroidExtra.R.id.txtNewsFav);
			favoriteText.setText("Select ...");
			favoriteText.setOnClickListener(this::onFavoriteTextClick);
			symbolInput = (AutoCompleteTextView) findViewById(com.belronia.i2trade.DroidExtra.R.id.txtNewsSymbol);
			// Symbol suggestions come from the session's main watchlist.
			symbolAdapter = new ArrayAdapter<>(
					getContext(),
					android.R.layout.simple_spinner_item,
					AppSession.watchlistMain);
			symbolInput.setAdapter(symbolAdapter);
			symbolInput.setText(AppSession.orderFilterMarket);
			symbolInput.setOnItemClickListener((parent, view, position, id) -> onSymbolItemSelected(parent, view, position, id));
			symbolInput.setOnEditorActionListener((v, actionId, event) -> onSymbolEditorAction(v, actionId, event));
			symbolInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

				}
				@Override
				public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

				}
				@Override
				public void afterTextChanged(Editable p1) {
					String text = p1.toString();
					// Forces upper case; setText fires this watcher again, but the second pass
					// finds the text already upper case, so the recursion stops there.
					if(!text.equals(text.toUpperCase())) {
						text = text.toUpperCase();
						symbolInput.setText(text);
					}
					// Keeps the cursor at the end after the text is rewritten.
					symbolInput.setSelection(symbolInput.getText().length());
				}
			});
			searchButton = (ImageButton) findViewById(com.belronia.i2trade.DroidExtra.R.id.btnNewsSearch);
			searchButton.setOnClickListener(this::onSearchClick);
			noDataText = (TextView) findViewById(com.belronia.i2trade.DroidExtra.R.id.txtNewsNoData);
			noDataText.setText("No Data!");
			noDataText.setTextSize(AppSession.chartTextSize + 2.0f);

			swipeRefresh = (SwipeRefreshLayout) findViewById(com.belronia.i2trade.DroidExtra.R.id.lstNewsSwipe);
			newsListView = (ListView) findViewById(com.belronia.i2trade.DroidExtra.R.id.lstNews);
			// onScroll only records the latest counts; the load is started once scrolling stops at
			// the end of the list.
			scrollListener = new AbsListView.OnScrollListener() {
				int firstVisibleItem, visibleItemCount, totalItemCount;
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					this.firstVisibleItem = firstVisibleItem;
					this.totalItemCount = totalItemCount;
					this.visibleItemCount = visibleItemCount;
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						// Example: firstVisibleItem 10 plus visibleItemCount 5 equals
						// totalItemCount 15, so the end is reached and the next page is requested.
						if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
							// The adapter is backed by newsList, so the adapter's item count
							// indexes newsList directly.
							NewsItemView lastItem = newsList.get(totalItemCount - 1);
							if (lastItem != null) {
								lastNewsId = lastItem.getNewsId();
								page = 1;
								// loadMoreNews keeps lastNewsId, so the server is asked for items
								// after it and onResult appends them.
								loadMoreNews();
							}
						}
					}
				}
			};
			newsListView.setOnItemClickListener((parent, view, position, id) -> onNewsItemClick(parent, view, position, id));
			newsList = new ArrayList<>();
			// The adapter wraps newsList itself, so code that changes the list must call
			// notifyDataSetChanged afterwards.
			adapter = new NewsAdapter(getContext(), newsList);
			newsListView.setAdapter(adapter);
			swipeRefresh.setColorSchemeResources(
					com.belronia.i2trade.DroidExtra.R.color.colorAccent,
					com.belronia.i2trade.DroidExtra.R.color.colorActiveText,
					com.belronia.i2trade.DroidExtra.R.color.blue);
			// A pull starts a refresh after a one-second delay instead of loading at once.
			swipeRefresh.setOnRefreshListener(this::scheduleRefresh);
			swipeRefresh.setEnabled(true);

			// Applies the search-bar flag read from the attributes now that searchBar exists.
			setIsShowSearchBar(showSearchBar);

		} catch (Exception e) {
			AppSession.logError("NewsView : InitView", e);
		}
	}

	/**
	 * Each row view is the NewsItemView stored in the list; convertView is never reused.
	 */
	private class NewsAdapter extends ArrayAdapter<NewsItemView> {

		public NewsAdapter(Context context, ArrayList<NewsItemView> arrayList) {
			super(context, 0, arrayList);
		}

		/**
		 * Falls back to convertView only when the position holds a null item.
		 */
		private View getRowView(int pos, View convertView) {
			NewsItemView object = getItem(pos);
			if (object == null) {
				return convertView;
			}
			return object;
		}

		public void updateItemSizes() {
			for (int i = 0, n = getCount(); i < n; i++) {
				NewsItemView item = getItem(i);
				if (item != null) {
					item.setItemSize((int) itemWidth, (int) AppSession.chartMinZoom);
				}
			}
		}

		/**
		 * Returns the index of the last pinned item in the unbroken pinned run at the top,
		 * skipping null entries. Example: pinned, pinned, unpinned gives 1; an empty list or an
		 * unpinned first item gives -1.
		 */
		public int lastReadyIndex() {
			for (int i = 0, result = -1; ; i++) {
				if (i >= getCount())
					return result;
				NewsItemView item = getItem(i);
				if (item == null)
					continue;
				if (!item.isPinned())
					return result;
				result = i;
			}
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getRowView(position, convertView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NewsItemView item = null;
			try {
				item = getItem(position);
				// An image is requested only when the item shows pictures and has a non-empty URL;
				// the view is tagged with that URL first.
				if (item != null && item.isShowImage() && !item.getImageUrl().equals("")) {
					item.getImageView().setTag(item.getImageUrl());
					AppSession.appFragment.displayImage(item.getImageUrl(), item.getImageView());
				}
			} catch (Exception e) {
				AppSession.logError("getView", e);
			}
			// Returns the stored item view itself, or null if the lookup failed.
			return item;
		}
	}
	//=============================================================================================
	@Override
	public void destroyDrawingCache () {
		super.destroyDrawingCache();
		try {
			// Disabled before the reference to it is cleared below.
			swipeRefresh.setEnabled(false);
			//home layout component
			favoriteNames = null;
			myPortButton = null;
			favoriteText = null;
			symbolInput = null;
			symbolAdapter = null;
			searchButton = null;
			searchBar = null;
			swipeRefresh = null;
			newsListView = null;
			adapter = null;
			lastSourceMode = null;
			sourceMode = null;
			searchSymbol = null;
			lastFavKey = null;
			portfolioCode = null;
			accountCode = null;
			lastNewsId = null;
			//news attribute
			showSearchBar = false;
			showPicture = false;

			newsList = null;
			result = null;

			favoriteDialog = null;
			scrollListener = null;
		} catch (Exception e) {
			 AppSession.logError("destroyDrawingCache", e);
		}
	}
	//=============================================================================================
	private void reloadData() {
		try {
			if (symbolInput != null) {
				// Closes any open suggestion list before a load.
				symbolInput.dismissDropDown();
			}

			if (sourceMode != null) {
				switch (sourceMode) {
					case "S":
						// The typed symbol is used, or the session's market filter when the box is
						// empty. A value not in watchlistMain ends the method without loading, so
						// the scroll listener stays attached.
						String marketCode = symbolInput == null ? "" : symbolInput.getText().toString().trim();
						if (marketCode.equals("")) {
							marketCode = AppSession.orderFilterMarket;
						}
						if (!AppSession.watchlistMain.contains(marketCode)) {
							return;
						}
						favoriteText.setText("Select ...");
						favoriteButton.setText("Select ...");
						myPortButton.setBackgroundResource(R.drawable.button_my_port_selector);
						favoriteButton.setBackgroundResource(R.drawable.button_my_port_selector);
						portfolioCode = "";
						accountCode = "";
						lastFavKey = "";
						searchSymbol = marketCode;
						break;
					case "P":
						//No need reload if not change mode
						if (sourceMode.equals(lastSourceMode)) {
							return;
						}
						myPortButton.setBackgroundResource(R.drawable.button_my_port_selector_active);
						favoriteButton.setBackgroundResource(R.drawable.button_my_port_selector);
						favoriteText.setText("Select ...");
						favoriteButton.setText("Select ...");
						symbolInput.setText("");
						if (AppSession.currentAccount.equals("")) {
							if (AppSession.accountTypeMap != null) {
								// With no current account, the first key of accountTypeMap becomes
								// the session's current account.
								AppSession.currentAccount = AppSession.accountTypeMap.keySet().iterator().next();
							}
						}
						portfolioCode = AppSession.currentAccount;
						accountCode = "";
						lastFavKey = "";
						searchSymbol = "";
						break;
					case "F":
						String fav = favoriteButton.getText().toString().trim();
						// Reads the picked name from the button; "Select ..." maps to "".
						fav = getFavoriteCode(fav);
						//No need reload if favorite does not change
						if (lastFavKey.equals(fav)) {
							return;
						}
						symbolInput.setText("");
						myPortButton.setBackgroundResource(R.drawable.button_my_port_selector);
						favoriteButton.setBackgroundResource(R.drawable.button_my_port_selector_active);
						portfolioCode = "";
						accountCode = AppSession.loginUserId;
						lastFavKey = fav;
						searchSymbol = "";
						break;
				}
				// Detached so no paged load starts while this request is pending; onResult
				// attaches it again.
				newsListView.setOnScrollListener(null);
				// Updated before the task runs because doInBackground sends lastSourceMode, not
				// sourceMode.
				lastSourceMode = sourceMode;
                new BackgroundTask().execute(loadTask, "");
			}
		} catch (Exception e) {
			AppSession.logError("ReloadData", e);
		}
	}

	/**
	 * New items go just below the pinned items at the top. Example: with two pinned items,
	 * lastReadyIndex is 1 and the item is inserted at index 2.
	 */
	public void receiveNews(NewsItemView nViews) {
		try {
			if (nViews != null && newsList != null && adapter != null) {
				nViews.setItemSize((int) itemWidth, (int) AppSession.chartMinZoom);
				int index = adapter.lastReadyIndex() + 1;
				newsList.add(index, nViews);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			AppSession.logError("ReceiveNews", e);
		}
	}

	public void reloadNews() {
		try {
			// Clearing lastNewsId and loadMore makes the request a first page whose result
			// replaces the list.
			lastNewsId = "";
			loadMore = false;
			reloadData();
		} catch (Exception e) {
			AppSession.logError("ReloadNews", e);
		}
	}

	public void loadMoreNews() {
		try {
			// lastNewsId is left as set by the scroll listener, so the request continues after the
			// last shown item.
			loadMore = true;
			reloadData();
		}  catch(Exception e) {
				AppSession.logError("ReloadNewsMore", e);
		}
	}

	public void showFavoritePicker(String current) {
		if (favoriteDialog != null) {
			favoriteDialog = null;
		}
		// The current name is preselected; a name not in the list, such as "Select ...", gives -1
		// and nothing is checked.
		int selected = favoriteNames.indexOf(current);
		favoriteDialog = new AlertDialog.Builder(getContext())
				.setTitle("Please Select")
				.setSingleChoiceItems(favoriteNames.toArray(new String[0]), selected, (di, which) -> onFavoriteSelected(di, which))
				.setNegativeButton("Cancel", (dialog, which) -> {})
				.create();
		// The dialog is sized to fill the screen when its window is available.
		Window favoriteWindow = TradeHelper.getDialogWindow(favoriteDialog);
		if (favoriteWindow != null) {
			favoriteWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		favoriteDialog.show();
	}
	//=============================================================================================
	private void onNewsItemClick(AdapterView parent, View view, int position, long id) {
		if (eventHandler != null) {
			// The cast holds because the adapter returns NewsItemView objects as rows.
			eventHandler.onNewsSelected((NewsItemView)view);
		}
	}
	//=============================================================================================
	private void scheduleRefresh() {
		// The Handler uses the calling thread's looper, and the refresh runs one second later.
		new Handler().postDelayed(new RefreshRunnable(), 1000);
	}
	//=============================================================================================
	private void onMyPortClick(View view) {
		//mode is PORTFOLIO
		sourceMode = "P";
		// Starts a fresh load in portfolio mode; reloadData skips it if portfolio mode was already
		// active.
		reloadNews();
	}
	//=============================================================================================
	private void onFavoriteClick(View view) {
		try {
			showFavoritePicker(favoriteText.getText().toString());
		} catch (Exception e) {
			AppSession.logError("txtNewsFav.setOnClickListener", e);
		}
	}
	//=============================================================================================
	private void onFavoriteTextClick (View view) {
		try {
			showFavoritePicker(favoriteText.getText().toString());
		} catch (Exception e) {
			AppSession.logError("txtNewsFav.setOnClickListener", e);
		}
	}
	//=============================================================================================
	private void onSymbolItemSelected(AdapterView parent, View view, int position, long id) {
		//sourceMode is symbol
		sourceMode = "S";
		reloadNews();
	}
	//=============================================================================================
	private boolean onSymbolEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
		// Reloads only when a key event is attached; false is returned either way, so the widget's
		// default handling still runs.
		if (keyEvent != null) {
			sourceMode = "S";
			reloadNews();
			return false;
		}
		return false;
	}
	//=============================================================================================
	private void onSearchClick(View view) {
		//sourceMode is symbol
		sourceMode = "S";
		reloadNews();
	}
	//=============================================================================================
	private void onFavoriteSelected(DialogInterface dialog, int which) {
		// which indexes favoriteNames because the dialog was built from the same list.
		String favorite = favoriteNames.get(which);
		favoriteButton.setText(favorite);
		favoriteText.setText(favorite);
		sourceMode = "F";
		// The new favorite is loaded before the dialog is closed.
		reloadNews();
		favoriteDialog.dismiss();
	}
	//=============================================================================================
}
