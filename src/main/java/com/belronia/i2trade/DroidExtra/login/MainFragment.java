/*
 * Builds and runs the main trading screen: a toolbar with a navigation drawer, two grids of menu
 * items, a header showing market state and index figures, and a container that holds one BaseView
 * page at a time. onCreateView measures the display first and then sizes every bar and menu item
 * from those figures. onResume either loads market info in the background or goes straight to
 * resumeMainView, which picks an account, fetches market status, reopens the saved page and starts
 * the tunnel. Each tunnel line is posted to a Handler, parsed into one of two message families,
 * applied to the shared stores in AppSession and passed on to the current view.
 * AppSession.orderFilterQty holds the current page name and is shared by openPage, the drawer
 * handler and the constructor.
 */
package com.belronia.i2trade.DroidExtra.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;

import app.message.Ca8Message;
import app.message.ProjectedPriceMessage;
import app.message.DealMessage;
import app.message.DepthUpdate;
import app.message.LastSaleMessage;
import app.message.Message;
import app.message.OddLotMessage;
import app.message.PayloadHolder;
import app.message.BigLotMessage;
import app.message.RowSpec;
import app.message.IsMessage;
import app.message.SsDetailMessage;
import app.message.ProjectedOpenMessage;
import app.message.OsMessage;
import app.message.SsMessage;
import app.message.TopPriceUpdate;
import app.message.MarketStateMessage;
import app.message.MtMessage;
import app.message.StMessage;
import app.message.IuMessage;
import app.message.SuMessage;
import app.message.TcfMessage;
import app.message.MiMessage;
import app.auth.AppSession;
import app.trade.core.data.MessageParser;
import app.auth.PositionStore;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.format.InfoLoader;
import app.data.DataSet;
import f.a.a.tab.menu.MenuItemView;
import app.tunnel.StateListener;
import app.tunnel.LineListener;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import sti.i2trade.android.view.BaseView;
import sti.i2trade.android.view.CalendarView;
import sti.i2trade.android.view.FeedsFragment;
import sti.i2trade.android.view.MainViewExFragment;
import sti.i2trade.android.view.FinanceView;
import sti.i2trade.android.view.RightsAndBenefitView;
import sti.i2trade.android.view.ScanView;
import sti.i2trade.android.view.SettingView;
import sti.i2trade.android.view.WhatsNewView;
import sti.i2trade.android.view.BlueprintView;
import sti.i2trade.android.view.quote.QuoteView2;

public class MainFragment extends Fragment {

    // UI elements
    private View rootView = null;
    /**
     * Grid at R.id.gridMenuT. It is filled from initBottomMenuItems and gets the screen's short
     * side minus menuWidth, because the app bar beside it takes menuWidth.
     */
    private GridView topMenuGrid;
    /**
     * Grid at R.id.gridMenuB. It is filled from initTopMenuItems and spans the full short side of
     * the screen.
     */
    private GridView bottomMenuGrid;

    /**
     * Shows the market state label. displayMarketState rewrites it only when the new label differs
     * from the trimmed current text.
     */
    private TextView marketStateText;
    /**
     * These index header texts are written only by displaySetIndex. It runs after each
     * market-status fetch and whenever an equity-family "IS" message names the header index.
     */
    private TextView indexLastText;
    private TextView indexValueText;
    private TextView indexChangeText;
    private TextView indexChangePctText;
    /**
     * Set during onCreateView and set again in resumeMainView, so it follows
     * AppSession.getBrokerLogoRes at every resume.
     */
    private ImageView brokerLogo;
    /**
     * Its background shows connection state and is recolored by applyPushModeColorOnUi after each
     * start of the tunnel and each tunnel state change.
     */
    private ImageView pushPullImage;

    private Toolbar toolbar = null;
    /**
     * Public, unlike the other views. The drawer toggle listens on it and closeDrawer uses it to
     * close the navigation view.
     */
    public DrawerLayout drawerLayout = null;
    private NavigationView navigationView = null;
    /**
     * Built in onCreateView. syncDrawerState calls syncState on it once the drawer has been laid
     * out.
     */
    private ActionBarDrawerToggle drawerToggle = null;

    /**
     * Parent of currentView. Its layout-change listener replaces the estimated chart height from
     * calculateDisplayScale with the real height.
     */
    private LinearLayout fragmentContainer;

    // Adapters
    private MenuAdapter topMenuAdapter = null;
    /**
     * Both adapters keep their maps keyed by item text. This lets openPage find the menu item for
     * a page name, searching the top adapter first.
     */
    private MenuAdapter bottomMenuAdapter = null;

    // State
    private MainActivity mainActivity;
    /**
     * The single page shown in fragmentContainer. showView clears and removes the old one before
     * adding a new one, and every parsed tunnel message reaches it through handleQuote or
     * handleOrder.
     */
    private BaseView currentView = null;
    /**
     * Menu item highlighted for the current page, or null when the page has no grid item. openPage
     * returns early when asked for the page whose text matches this item, and pauseMainThread
     * clears it so the next resume reopens the page.
     */
    private MenuItemView activeMenuItem;

    // Layout measurements
    private float topBarHeight = 50.0F;
    private float menuHeight   = 30.0F;
    private float bottomMenuHeight = 55.0F;
    private float menuWidth = 30.0F;
    private float navigationWidth = 70;

    // Business objects
    private InfoLoader marketInfo = null;
    /**
     * Public so it can be passed to BackgroundTask. onResume runs it when AppSession.stockStore is
     * null, and its onResult calls resumeMainView once the info has loaded.
     */
    public final LoadInfoListener loadInfoListener = new LoadInfoListener();

    // Handler
    private Handler handler = new Handler();

    // Listeners
    private LineListener tunnelDataListener = data -> postData(data);
    /**
     * Reacts to each tunnel connect or disconnect. While AppSession.isSyncing is set, failures
     * rotate through the server list and restart the tunnel. Outside syncing, it only shows or
     * hides the splash.
     */
    private StateListener tunnelConnectListener = new StateListener() {
        @Override
        public void onStateChanged(boolean connected) {
            try {
                // Counts every state change, successful connects included. The syncing branch
                // compares this count with the number of servers.
                AppSession.activeConnection.retryCount++;
                if (AppSession.isSyncing) {
                    if (!connected) {
                        // Worked example with 3 servers, starting at retryCount 0 and serverIndex
                        // 0. The first failure makes the count 1 and moves to index 1. The second
                        // makes it 2 and moves to index 2. The third reaches 3, so the splash is
                        // hidden and caching is turned off, and startTunnel below still runs
                        // against index 2.
                        if (AppSession.activeConnection.retryCount >= AppSession.activeConnection.servers.size()) {
                            mainActivity.showSplash(false);
                            AppSession.isCacheEnabled = false;
                        } else {
                            // Wraps the index back to the first server after the last one.
                            if (++AppSession.activeConnection.serverIndex >= AppSession.activeConnection.servers.size()) {
                                AppSession.activeConnection.serverIndex = 0;
                            }
                            mainActivity.showSplashWithMessage(
                                    true, "Retry connect ... " + AppSession.activeConnection.retryCount);
                        }
                        // Reached on every failed connect while syncing, in both the give-up
                        // branch and the retry branch.
                        startTunnel();
                    } else {
                        mainActivity.showSplash(false);
                    }
                } else if (!AppSession.activeConnection.isConnected()) {
                    mainActivity.showSplashWithMessage(
                            !connected, "Retry connect ... " + AppSession.activeConnection.retryCount);
                } else {
                    mainActivity.showSplash(false);
                }
                // Runs after every branch. applyPushModeColor goes through runOnUiThread, so it
                // works whatever thread delivers this callback.
                applyPushModeColor();
            } catch (Exception ex) {
                AppSession.logError("onConnected", ex);
            }
        }
    };
    /**
     * Run by refreshMarket on a BackgroundTask. Its onResult redraws the index header and market
     * state.
     */
    private final MarketStatusListener marketStatusListener = new MarketStatusListener();

    // region Adapter
    private static class MenuAdapter extends ArrayAdapter<MenuItemView> {

        /**
         * The same map given to the constructor. It is kept for lookup by item text, which is also
         * the page name.
         */
        HashMap<String, MenuItemView> itemMap;

        MenuAdapter(Context ctx, HashMap<String, MenuItemView> map) {
            super(ctx, 0, new ArrayList<>(map.values()));
            itemMap = map;
        }

        /**
         * getItem returns a MenuItemView, which is already a View, so it can be returned from the
         * adapter's view methods as it is.
         */
        private View itemAt(int pos) {
            return getItem(pos);
        }

        /**
         * False for a null or empty map as well as for an absent key.
         */
        public boolean containsItem(String key) {
            return itemMap != null && itemMap.size() > 0 && itemMap.get(key) != null;
        }

        public MenuItemView getItemByKey(String key) {
            return (itemMap != null && itemMap.size() > 0) ? itemMap.get(key) : null;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return itemAt(position);
        }

        /**
         * convertView is ignored, so no item is recycled: position 2 always gets the third item
         * that was inserted into the map.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return itemAt(position);
        }
    }
    // endregion

    // region Constructor & Lifecycle

    public MainFragment(String defaultPage) {
        // Stores the start page in the shared page-name field. resumeMainView passes it to
        // openPage, and it stays the start page until openPage or another writer replaces it.
        AppSession.orderFilterQty = defaultPage;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Only logs. The activity reference is taken in onCreate, not here.
            AppSession.logDebug("MainFragment : onAttach");
        } catch (Exception ex) {
            AppSession.logError("MainFragment : onAttach", ex);
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppSession.logDebug("MainFragment : onCreate");
            // Cached for every later callback. Portrait orientation is requested here at creation,
            // and openPage requests it again whenever the activity's orientation has changed.
            mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // The access log created here is what pauseMainThread saves items to while
            // AppSession.isSaveTimerRunning is set.
            AppSession.createAccessLog();
        } catch (Exception ex) {
            AppSession.logError("MainFragment : onCreate", ex);
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            AppSession.logDebug("MainFragment : onCreateView");
            // Inflated without attaching to the container. If any later step throws, the error is
            // logged and this partly set-up view is still returned, or null if inflation itself
            // failed.
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbarMain);
            // Home-as-up is enabled so the toolbar has the navigation button that the drawer
            // toggle created below drives.
            mainActivity.setSupportActionBar(toolbar);
            ActionBar ab = mainActivity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowTitleEnabled(false);
            }

            LinearLayout layoutT = (LinearLayout) rootView.findViewById(R.id.layoutT);
            LinearLayout layoutMenu = (LinearLayout) rootView.findViewById(R.id.layoutMenu);
            fragmentContainer = (LinearLayout) rootView.findViewById(R.id.layout_fragment_container);
            AppBarLayout layoutAppBarTopMenu = (AppBarLayout) rootView.findViewById(R.id.ablMain);

            // Must run before the size assignments and menu item creation below. Those read
            // topBarHeight, menuHeight, menuWidth, navigationWidth, chartMinZoom and
            // chartTextSize, which this call fills in.
            calculateDisplayScale();

            drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
            navigationView = (NavigationView) rootView.findViewById(R.id.nav_view);

            // Navigation menu
            ViewGroup.LayoutParams np = navigationView.getLayoutParams();
            // The drawer is 60% of the screen's short side, for example 648 px on a 1080-wide
            // screen.
            np.width = (int) navigationWidth;
            navigationView.setLayoutParams(np);

            // Top bar
            ViewGroup.LayoutParams tp = layoutT.getLayoutParams();
            tp.height = (int) topBarHeight;
            layoutT.setLayoutParams(tp);

            // Menu bar
            ViewGroup.LayoutParams mp = layoutMenu.getLayoutParams();
            mp.height = (int) menuHeight;
            layoutMenu.setLayoutParams(mp);

            // Market indicators
            TextView txtIndex = (TextView) rootView.findViewById(R.id.txtIndex);
            txtIndex.setTextSize(AppSession.chartTextSize);

            marketStateText = (TextView) rootView.findViewById(R.id.txtMkt);
            marketStateText.setTextSize(AppSession.chartTextSize - 4);

            indexLastText = (TextView) rootView.findViewById(R.id.txtIndexLast);
            indexLastText.setTextSize(AppSession.chartTextSize);

            indexValueText = (TextView) rootView.findViewById(R.id.txtIndexValue);
            indexValueText.setTextSize(AppSession.chartTextSize - 2);

            indexChangeText = (TextView) rootView.findViewById(R.id.txtIndexChg);
            indexChangeText.setTextSize(AppSession.chartTextSize - 1);

            indexChangePctText = (TextView) rootView.findViewById(R.id.txtIndexChgPct);
            indexChangePctText.setTextSize(AppSession.chartTextSize - 1);

            brokerLogo = (ImageView) rootView.findViewById(R.id.ingBrokerLogo);
            brokerLogo.setImageResource(AppSession.getBrokerLogoRes());

            pushPullImage = (ImageView) rootView.findViewById(R.id.imgPushPull);

            // The app bar beside the top grid is menuHeight tall and menuWidth wide, and the grid
            // gets the rest of the short side. With a 1080 short side the bar is 108 wide and the
            // grid 972.
            ViewGroup.LayoutParams ap = layoutAppBarTopMenu.getLayoutParams();
            ap.height = (int) menuHeight;
            ap.width = (int) menuWidth;
            layoutAppBarTopMenu.setLayoutParams(ap);

            // Top grid menu
            topMenuGrid = (GridView) rootView.findViewById(R.id.gridMenuT);
            // Returning true for ACTION_MOVE consumes drag events, so the grid does not scroll.
            // Other actions return false, so taps still reach the item click listener.
            topMenuGrid.setOnTouchListener((view, motionEvent) -> motionEvent.getAction() == MotionEvent.ACTION_MOVE);
            topMenuGrid.setOnItemClickListener((parent, item, pos, id) ->
                    onTopMenuItemClick(parent, item, pos, id));

            ViewGroup.LayoutParams tgp = topMenuGrid.getLayoutParams();
            tgp.height = (int) menuHeight;
            // Width is the screen's short side minus the app bar width, matching the per-item
            // widths computed below.
            tgp.width = (int) (AppSession.chartMinZoom - menuWidth);
            topMenuGrid.setLayoutParams(tgp);
            topMenuGrid.setBackgroundColor(AppSession.appResources.getColor(R.color.colorBackgroundBottomMenu));

            // The top grid takes the items from initBottomMenuItems. Each item gets an equal share
            // of the remaining width: 972 / 5 items gives 194 px. None of the keys that method
            // produces equals "More", so every item here gets setShowImage(false).
            LinkedHashMap<String, MenuItemView> itemMap = initBottomMenuItems();
            if (itemMap.size() > 0) {
                int w = (int) ((AppSession.chartMinZoom - menuWidth) / itemMap.size());
                for (MenuItemView item : itemMap.values()) {
                    item.setShowImage(item.text.equals("More"));
                    item.setSize(w, (int) menuHeight);
                }
            }
            topMenuAdapter = new MenuAdapter(mainActivity, itemMap);
            topMenuGrid.setAdapter(topMenuAdapter);

            // Navigation menu configuration
            navigationView.setItemIconTintList(null);
            // Each drawer item gets a key from its id. The key looks up both its label and its
            // icon in AppSession, and a per-id rule decides whether the item is shown.
            Menu itemMenu = navigationView.getMenu();
            if (itemMenu.size() > 0) {
                for (int i = 0; i < itemMenu.size(); i++) {
                    MenuItem item = itemMenu.getItem(i);
                    boolean visible = true;
                    String key = "";
                    if (item.getItemId() == R.id.nav_scan) {
                        key = "Scan";
                        visible = AppSession.isGraphEnabled;
                    } else if (item.getItemId() == R.id.nav_calendar) {
                        key = "Calendar";
                        visible = AppSession.isGraphEnabled;
                    } else if (item.getItemId() == R.id.nav_eservice) {
                        // The service key depends on AppSession.brokerId, and unlisted ids fall to
                        // the default label. The item is hidden whatever key is chosen.
                        switch (AppSession.brokerId) {
                            case 1:
                            case 4:
                                key = "NOMURA";
                                break;
                            case 89:
                            case 19:
                                key = "KS Service";
                                break;
                            case 16:
                                key = "gService";
                                break;
                            case 12:
                                key = "YT Services";
                                break;
                            default:
                                key = "e-Service";
                                break;
                        }
                        visible = false;
                    } else if (item.getItemId() == R.id.nav_finance) {
                        key = "Finance";
                        visible = AppSession.isGraphEnabled;
                    } else if (item.getItemId() == R.id.nav_rights_and_benefit) {
                        key = "RightsAndBenefit";
                        visible = AppSession.isGraphEnabled;
                    } else if (item.getItemId() == R.id.nav_news) {
                        key = "News";
                        visible = AppSession.isGraphEnabled;
                        // isMenuMissing is true when the key is absent from the grid map. News
                        // therefore appears in the drawer only when graphs are enabled and the top
                        // grid has no News item. Notification follows the same rule with its own
                        // flag.
                        if (visible && !isMenuMissing(key, itemMap)) {
                            visible = false;
                        }
                    } else if (item.getItemId() == R.id.nav_setting) {
                        key = "Setting";
                    } else if (item.getItemId() == R.id.nav_research) {
                        // This entry is hidden and made non-checkable, so it can never stay
                        // checked in the drawer.
                        key = ".";
                        visible = false;
                        item.setCheckable(false);
                    } else if (item.getItemId() == R.id.nav_auto_trade) {
                        key = "AutoTrade";
                        // Shown only when AppSession.accessFlags is positive: 0 or any negative
                        // value hides it.
                        visible = AppSession.accessFlags <= 0 ? false : true;
                    } else if (item.getItemId() == R.id.nav_whats_new) {
                        key = "WhatsNew";
                    } else if (item.getItemId() == R.id.nav_blueprint) {
                        key = "Blueprint";
                    } else if (item.getItemId() == R.id.nav_ticker) {
                        key = "Ticker";
                        // Ticker and Market appear in the drawer only when the top grid lacks
                        // them, so each is reachable from exactly one of the two menus.
                        visible = isMenuMissing(key, itemMap);
                    } else if (item.getItemId() == R.id.nav_market) {
                        key = "Market";
                        visible = isMenuMissing(key, itemMap);
                    } else if (item.getItemId() == R.id.nav_notification) {
                        key = "Notification";
                        visible = AppSession.isNotificationEnabled;
                        if (visible && !isMenuMissing(key, itemMap)) {
                            visible = false;
                        }
                    } else if (item.getItemId() == R.id.nav_bids) {
                        key = "Bids";
                    } else if (item.getItemId() == R.id.nav_odd_lot) {
                        key = "OddLot";
                    } else if (item.getItemId() == R.id.nav_portfolio_management) {
                        key = "portfolio_management";
                        // Tied to AppSession.isAccountSwitchPending rather than a feature flag.
                        visible = AppSession.isAccountSwitchPending;
                    }
                    // An item id not listed above keeps the empty key and stays visible,
                    // with a label and icon looked up for "".
                    item.setTitle(AppSession.getMenuLabel(key));
                    item.setIcon(AppSession.getMenuIcon(key));
                    item.setVisible(visible);
                }
            }
            // The listener returns true, so the tapped item is shown as selected.
            navigationView.setNavigationItemSelectedListener(item -> onNavigationSelected(item));

            // Zero string resources are passed for the open and close descriptions. The overrides
            // only call super, so the toggle's default icon animation is unchanged.
            drawerToggle = new ActionBarDrawerToggle(mainActivity, drawerLayout, toolbar, 0, 0) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }
            };

            // Registered as a drawer listener so the toolbar button animates with the drawer.
            drawerLayout.addDrawerListener(drawerToggle);
            // Posted rather than called directly, so syncState runs after the drawer has been laid
            // out and its open or closed state is known.
            drawerLayout.post(() -> syncDrawerState());

            // Bottom menu
            bottomMenuGrid = (GridView) rootView.findViewById(R.id.gridMenuB);
            // Same drag-blocking touch rule as the top grid.
            bottomMenuGrid.setOnTouchListener((view, motionEvent) -> motionEvent.getAction() == MotionEvent.ACTION_MOVE);
            bottomMenuGrid.setOnItemClickListener((parent, item, pos, id) ->
                    onBottomMenuItemClick(parent, item, pos, id));
            ViewGroup.LayoutParams bp = bottomMenuGrid.getLayoutParams();
            bp.height = (int) bottomMenuHeight;
            bottomMenuGrid.setLayoutParams(bp);
            bottomMenuGrid.setBackgroundColor(AppSession.appResources.getColor(R.color.colorBackgroundBottomMenu));
            // The bottom grid takes the six fixed items from initTopMenuItems. Each item gets the
            // full short side divided by their count: 1080 / 6 = 180 px.
            itemMap = initTopMenuItems();
            if (itemMap.size() > 0) {
                int w = (int) (AppSession.chartMinZoom / itemMap.size());
                for (MenuItemView item : itemMap.values()) {
                    item.setSize(w, (int) bottomMenuHeight);
                }
            }
            bottomMenuAdapter = new MenuAdapter(mainActivity, itemMap);
            bottomMenuGrid.setAdapter(bottomMenuAdapter);

            // Fragment container layout listener
            fragmentContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                AppSession.chartMaxZoom = bottom - top;
                AppSession.chartZoom = Math.round(AppSession.chartMaxZoom / 24);
            });

            // Logout button
            ImageView imgLogout = (ImageView) rootView.findViewById(R.id.imgLogout);
            // Logout does not happen here; the activity is asked to confirm it first.
            imgLogout.setOnClickListener(view -> onLogoutClick(view));

            // Runs last, after rootView is fully inflated, because it looks up the web view inside
            // rootView.
            initCustomWebView();
        } catch (Exception ex) {
            AppSession.logError("MainFragment : onCreateView", ex);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            AppSession.logDebug("MainFragment : onPause");
            // pauseMainThread runs on a new thread, so onPause returns without waiting for the
            // disconnect and log saving.
            new Thread(() -> pauseMainThread()).start();
        } catch (Exception ex) {
            AppSession.logError("MainFragment : onPause", ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            AppSession.logDebug("MainFragment : onResume");
            // Three paths. With a price alert on, the activity opens it for the current page. With
            // no stock store yet, a splash is shown and LoadInfoListener loads info and resumes
            // when that succeeds. Otherwise the main view resumes at once.
            if (AppSession.isPriceAlertOn) {
                mainActivity.openPriceAlert(AppSession.currentPage);
            } else if (AppSession.stockStore == null) {
                mainActivity.showSplashWithMessage(true, "Loading....");
                new BackgroundTask().execute(loadInfoListener, "");
            } else {
                resumeMainView();
            }
        } catch (Exception ex) {
            AppSession.logError("MainFragment : onResume", ex);
        }
    }

    @Override
    public void onDetach() {
        try {
            AppSession.logDebug("MainFragment : onDetach");
            if (AppSession.fragmentManager != null) {
                // Removes every tagged fragment except the main, main-tab and login ones. Untagged
                // fragments are kept. commitAllowingStateLoss lets the removal go through even
                // after the activity has saved its state.
                List<Fragment> fragments = AppSession.fragmentManager.getFragments();
                if (fragments.size() > 0) {
                    for (Fragment fragment : fragments) {
                        String tag = fragment.getTag();
                        if (tag != null && !tag.equals("MainFragment") &&
                                !tag.equals("MainFragmentTab") && !tag.equals("LoginFragment")) {
                            AppSession.fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                        }
                    }
                }
            }
            // Drops the references this fragment holds to its page, listeners and handler, and
            // clears the shared page controller.
            activeMenuItem = null;
            currentView = null;
            tunnelConnectListener = null;
            tunnelDataListener = null;
            handler = null;
            if (AppSession.pageController != null) AppSession.pageController = null;
        } catch (Exception ex) {
            AppSession.logError("MainFragment : onDetach", ex);
        }
        super.onDetach();
    }

    // endregion

    // region Configuration helpers

    private boolean isMenuMissing(String key, HashMap<String, MenuItemView> map) {
        // Returns true when the map is null or empty, when the key is absent, or when the lookup
        // throws, because result then stays false. A map holding "Ticker" gives false for "Ticker"
        // and true for "News".
        boolean result = false;
        try {
            result = map != null && map.size() > 0 && map.get(key) != null;
        } catch (Exception ex) {
            AppSession.logError("MainFragment : IsConstainMenu", ex);
        }
        return !result;
    }

    /**
     * Builds the six fixed items that fill the bottom grid. Keys are the item texts, so a repeated
     * text would replace the earlier entry, and LinkedHashMap keeps insertion order as the grid
     * order.
     */
    private LinkedHashMap<String, MenuItemView> initTopMenuItems() {
        LinkedHashMap<String, MenuItemView> map = new LinkedHashMap<>();
        try {
            MenuItemView item1 = new MenuItemView(mainActivity, "Home");
            MenuItemView item2 = new MenuItemView(mainActivity, "My List");
            MenuItemView item3 = new MenuItemView(mainActivity, "ViewOrder");
            MenuItemView item4 = new MenuItemView(mainActivity, "Buy/Sell");
            MenuItemView item5 = new MenuItemView(mainActivity, "Portfolio");
            MenuItemView item6 = new MenuItemView(mainActivity, "Logout");
            map.put(item1.text, item1);
            map.put(item2.text, item2);
            map.put(item3.text, item3);
            map.put(item4.text, item4);
            map.put(item5.text, item5);
            map.put(item6.text, item6);
        } catch (Exception ex) {
            AppSession.logError("InitMenuItem", ex);
        }
        return map;
    }

    /**
     * Builds the items for the top grid from session flags. i counts the items inserted so far,
     * and only some branches check it against a cap.
     */
    private LinkedHashMap<String, MenuItemView> initBottomMenuItems() {
        LinkedHashMap<String, MenuItemView> map = new LinkedHashMap<>();
        try {
            MenuItemView item1 = new MenuItemView(mainActivity, "Quote", false, AppSession.chartTextSize - 2);
            MenuItemView item2 = new MenuItemView(mainActivity, "Summary", false, AppSession.chartTextSize - 3);
            MenuItemView item3 = new MenuItemView(mainActivity, "Graph", false, AppSession.chartTextSize - 2);
            MenuItemView item4 = new MenuItemView(mainActivity, "News", false, AppSession.chartTextSize - 2);

            // One service item is always built with a label chosen by brokerId. It is added only
            // when derivatives are enabled.
            MenuItemView item9 = null;
            int currentBrokerId = AppSession.brokerId;
            if (currentBrokerId == 1) {
                item9 = new MenuItemView(mainActivity, "NOMURA");
            } else if (currentBrokerId == 12) {
                item9 = new MenuItemView(mainActivity, "YT Services");
            } else if (currentBrokerId == 16) {
                item9 = new MenuItemView(mainActivity, "gService");
            } else if (currentBrokerId == 19 || currentBrokerId == 89) {
                item9 = new MenuItemView(mainActivity, "KS Service");
            } else {
                item9 = new MenuItemView(mainActivity, "e-Service");
            }

            MenuItemView item10 = new MenuItemView(mainActivity, ".");
            MenuItemView item11 = new MenuItemView(mainActivity, "Notification", false, AppSession.chartTextSize - 4);
            MenuItemView item12 = new MenuItemView(mainActivity, "Market");
            MenuItemView item13 = new MenuItemView(mainActivity, "Ticker", false, AppSession.chartTextSize - 2);

            // Traces: with third-party, graph and derivatives all on, the grid holds ".", Quote,
            // Summary, Graph and the service item; News is skipped because i is already 4. With
            // graph on and the other two off, it holds Quote, Summary, Graph, News and Ticker,
            // since 4 < 5. With graph off, Ticker is added, then either the service item or
            // Notification and Market, with no cap.
            int i = 0;
            if (AppSession.isThirdPartyOpened) {
                map.put(item10.text, item10);
                i++;
            }
            map.put(item1.text, item1);
            map.put(item2.text, item2);
            i += 2;

            if (AppSession.isGraphEnabled) {
                map.put(item3.text, item3);
                i++;

                if (AppSession.isDerivativeEnabled) {
                    if (i < 4) {
                        map.put(item4.text, item4);
                        i++;
                    }
                    map.put(item9.text, item9);
                } else {
                    map.put(item4.text, item4);
                    i++;
                    if (i < 5) {
                        map.put(item13.text, item13);
                        i++;
                    }
                }
            } else {
                map.put(item13.text, item13);
                i++;

                if (AppSession.isDerivativeEnabled) {
                    map.put(item9.text, item9);
                } else {
                    map.put(item11.text, item11);
                    map.put(item12.text, item12);
                }
            }
        } catch (Exception e) {
            AppSession.logError("InitMenuItem", e);
        }
        return map;
    }
    // endregion

    // region Lifecycle helpers

    private void resumeMainView() {
        // Order matters. The account must exist before pages open, and isBiometricEnabled is set
        // true here because onDataIn drops every tunnel line while it is false. pauseMainThread
        // sets it false again.
        try {
            brokerLogo.setImageResource(AppSession.getBrokerLogoRes());
            setupCurrentAccount();
            refreshMarket();
            // Reopens the saved page. activeMenuItem is null after a pause, so openPage does not
            // stop early on a page that was already shown.
            openPage(AppSession.orderFilterQty);

            AppSession.tradeSessionKey = "MainActivity";
            AppSession.isBiometricEnabled = true;
            AppSession.startSaveFunctionTimer();
            // The heartbeat started here and the tunnel started below are both stopped in
            // pauseMainThread.
            mainActivity.startHeartbeatDelayed();

            startTunnel();

            AppSession.logDebug("newsUrl = " + AppSession.pendingDeepLink);
            // A pending deep link is shown once and then set to "", so the next resume does not
            // open it again.
            if (AppSession.pendingDeepLink != null && !AppSession.pendingDeepLink.equals("")) {
                AppSession.showWebviewDialogWithOptions(AppSession.pendingDeepLink, "",
                        null, true, true, false, mainActivity.getRequestedOrientation());
                AppSession.pendingDeepLink = "";
            }
        } catch (Exception ex) {
            AppSession.logError("MainFragment.Resume", ex);
        }
    }

    /**
     * Undoes resumeMainView. Incoming lines are blocked through isBiometricEnabled, the connection
     * and heartbeat are stopped, and the access logs are saved only when the save-timer flag is
     * set. The flag is cleared first so a second pause does not save twice.
     */
    private void pauseMainThread() {
        try {
            if (activeMenuItem != null) activeMenuItem = null;
            AppSession.isBiometricEnabled = false;
            if (AppSession.activeConnection != null) AppSession.activeConnection.disconnect();
            mainActivity.stopHeartbeat();
            if (AppSession.isSaveTimerRunning) {
                AppSession.isSaveTimerRunning = false;
                AppSession.saveFunctionAccessLogItem();
                AppSession.saveNotificationAccessLogItem("");
                AppSession.saveAccessLog(AppSession.loginUserId, AppSession.userBrokerId,
                        String.valueOf(AppSession.brokerId));
            }
            AppSession.updateLoginTime();
        } catch (Exception ex) {
            AppSession.logError("MainFragment : PauseMainThread", ex);
        }
    }

    private void setupCurrentAccount() {
        try {
            // Acts only when no account is chosen. It prefers AppSession.defaultAccount when that
            // is non-empty and present in accountTypeMap, and otherwise takes the map's first key.
            // With an empty map, iterator().next() throws, the exception is logged and no account
            // is set.
            if (AppSession.currentAccount.equals("")) {
                if (AppSession.accountTypeMap != null) {
                    String account = (!AppSession.defaultAccount.equals("") &&
                            AppSession.accountTypeMap.containsKey(AppSession.defaultAccount)) ?
                            AppSession.defaultAccount : AppSession.accountTypeMap.keySet().iterator().next();
                    AppSession.updateCurrentAccount(account);
                } else {
                    AppSession.logDebug("Application.AccountList is null!!!");
                }
            }
        } catch (Exception ex) {
            AppSession.logError("MainFragment.setupCurrentAccount", ex);
        }
    }

    private void refreshMarket() {
        try {
            // Fetches market status off the UI thread. MarketStatusListener.onResult then redraws
            // the header.
            new BackgroundTask().execute(marketStatusListener, "");
        } catch (Exception ex) {
            AppSession.logError("RefreshMarket", ex);
        }
    }

    private void applyPushModeColor() {
        try {
            // Marshals the color change onto the UI thread, so both the tunnel callback and
            // startTunnel can call it from any thread.
            mainActivity.runOnUiThread(() -> applyPushModeColorOnUi());
        } catch (Exception ex) {
            AppSession.logError("SetColorPushMode", ex);
        }
    }

    private void applyPushModeColorOnUi() {
        // A null connection counts as disconnected.
        if (AppSession.activeConnection != null && AppSession.activeConnection.isConnected()) {
            pushPullImage.setBackgroundColor(AppSession.colorPalette.connectedColor);
        } else {
            pushPullImage.setBackgroundColor(AppSession.colorPalette.disconnectedColor);
        }
    }

    // endregion

    // region View management

    private void showView(BaseView view) {
        // The old page is cleared and removed before the new one is reset and added. currentView
        // changes only after addView succeeds, so on an exception the previous reference is kept.
        try {
            if (currentView != null) {
                currentView.clear();
                fragmentContainer.removeView(currentView);
            }
            view.reset();
            fragmentContainer.addView(view);
            currentView = view;
        } catch (Exception ex) {
            AppSession.logError("MainFragment:ShowView", ex);
        }
    }

    private void showCustomPage(String pageName) {
        // When the current page is already a MainViewExFragment, it only switches its inner page.
        // Otherwise a new one is created and shown.
        if (currentView != null && currentView.viewName.equals("MainViewEx")) {
            ((MainViewExFragment) currentView).setPage(pageName, "");
        } else {
            MainViewExFragment view = new MainViewExFragment(getActivity(), pageName);
            showView(view);
        }
    }

    /**
     * Only grid children that currently exist are visited. The cast holds because MenuAdapter
     * hands each grid the MenuItemView itself.
     */
    private void deactivateMenus() {
        if (topMenuGrid.getChildCount() > 0) {
            for (int i = 0; i < topMenuGrid.getChildCount(); i++) {
                MenuItemView view = (MenuItemView) topMenuGrid.getChildAt(i);
                if (view != null && view.isActive()) {
                    view.setActiveMenu(false);
                }
            }
        }
        if (bottomMenuGrid.getChildCount() > 0) {
            for (int i = 0; i < bottomMenuGrid.getChildCount(); i++) {
                MenuItemView view = (MenuItemView) bottomMenuGrid.getChildAt(i);
                if (view != null && view.isActive()) {
                    view.setActiveMenu(false);
                }
            }
        }
    }

    // endregion

    // region Data handling

    private void postData(String value) {
        // Handler posts run in order, so tunnel lines are handled in the order they arrived.
        handler.post(() -> handleData(value));
    }

    private void handleData(String dataIn) {
        onDataIn(dataIn);
    }

    /**
     * Lines of 2 characters or fewer are ignored, as is everything while isBiometricEnabled is
     * false. The first character picks the message family and the rest of the line is parsed. A
     * "KC" line whose payload equals the logged-in user id shows the kicked dialog and stops; any
     * other "KC" line goes on to parsing like other lines.
     */
    private void onDataIn(String dataIn) {
        try {
            if (!AppSession.isBiometricEnabled) return;
            if (dataIn != null && dataIn.length() > 2) {
                // A leading 'E' sends the rest of the line to MessageParser.parseEquity and the
                // quote branch. Any other first character goes to parseDerivative and the order
                // branch.
                boolean isDerivative = (dataIn.charAt(0) == 'E');
                if (dataIn.startsWith("KC")) {
                    String uid = new PayloadHolder(dataIn).getPayload();
                    if (uid.equals(AppSession.loginUserId)) {
                        mainActivity.showKickedBox();
                        return;
                    }
                }
                Message msg = null;
                if (isDerivative) {
                    msg = MessageParser.parseEquity(dataIn.substring(1));
                } else {
                    msg = MessageParser.parseDerivative(dataIn.substring(1));
                }
                if (msg != null) {
                    // Both stay null for codes that resolve no quote or order. The view handlers
                    // receive that null together with the message.
                    QuoteBook.Quote quote = null;
                    OrderBook.Order order = null;
                    if (isDerivative) {
                        switch (msg.getCode()) {
                            // MT and SC store the state letter in AppSession.lastErrorMessage and
                            // the session in tradeModeIndex. receiveMessage then redraws the
                            // market state from those two fields.
                            case "MT": {
                                MtMessage timeName = (MtMessage) msg;
                                AppSession.lastActivityTime = timeName.time;
                                AppSession.lastErrorMessage = timeName.name.trim();
                                AppSession.tradeModeIndex = timeName.count;
                            }
                            break;
                            case "SC": {
                                MarketStateMessage tradingState = (MarketStateMessage) msg;
                                AppSession.lastErrorMessage = tradingState.marketState.trim();
                                AppSession.tradeModeIndex = tradingState.session;
                            }
                            break;
                            // TP, PD, PO, OS and LO only look up the quote by index. The view
                            // receives it without any fields changed here.
                            case "TP": {
                                DepthUpdate depth = (DepthUpdate) msg;
                                quote = AppSession.stockStore.getQuoteById(depth.index);
                            }
                            break;
                            case "PD": {
                                BigLotMessage pd = (BigLotMessage) msg;
                                quote = AppSession.stockStore.getQuoteById(pd.index);
                            }
                            break;
                            case "PO": {
                                ProjectedPriceMessage cellGroup = (ProjectedPriceMessage) msg;
                                quote = AppSession.stockStore.getQuoteById(cellGroup.index);
                            }
                            break;
                            case "OS": {
                                OsMessage stockCode = (OsMessage) msg;
                                quote = AppSession.stockStore.getQuoteById(stockCode.index);
                            }
                            break;
                            case "LO": {
                                OddLotMessage oddLot = (OddLotMessage) msg;
                                quote = AppSession.stockStore.getQuoteById(oddLot.index);
                            }
                            break;
                            // Copies lot size, ceiling, floor and label onto the quote before the
                            // view sees it.
                            case "SS": {
                                SsMessage summary = (SsMessage) msg;
                                quote = AppSession.stockStore.getQuoteById(summary.index);
                                quote.lotSize = summary.lotSize;
                                quote.ceiling = summary.ceiling;
                                quote.floor = summary.floor;
                                quote.note = summary.label;
                            }
                            break;
                            // The last price is updated only when a quote exists for the index.
                            case "L+": {
                                DealMessage deal = (DealMessage) msg;
                                quote = AppSession.stockStore.getQuoteById(deal.index);
                                if (quote != null) quote.lastPrice = deal.price;
                            }
                            break;
                            // Updates a position only when it has a real id, one above -1. Value A
                            // goes to close, B to max, C to last and E to minPrice, and
                            // displaySetIndex reads close and minPrice.
                            case "IS": {
                                IsMessage setIndex = (IsMessage) msg;
                                PositionStore.Position position = AppSession.settingsStore.getPosition(setIndex.name);
                                if (position.id > -1) {
                                    position.maxPrice = setIndex.valueB;
                                    position.lastPrice = setIndex.valueC;
                                    position.closePrice = setIndex.valueA;
                                    position.minPrice = setIndex.valueE;
                                }
                            }
                            break;
                        }
                        // Every parsed message of this family reaches receiveMessage, including
                        // codes that no case above handles.
                        receiveMessage(msg, quote);
                    } else {
                        switch (msg.getCode()) {
                            // All seven time fields are copied only when the index store exists.
                            case "MI": {
                                MiMessage range = (MiMessage) msg;
                                if (AppSession.indexStore != null) {
                                    AppSession.indexStore.timeA = range.timeA;
                                    AppSession.indexStore.timeB = range.timeB;
                                    AppSession.indexStore.timeC = range.timeC;
                                    AppSession.indexStore.timeD = range.timeD;
                                    AppSession.indexStore.timeE = range.timeE;
                                    AppSession.indexStore.timeF = range.timeF;
                                    AppSession.indexStore.timeG = range.timeG;
                                }
                            }
                            break;
                            case "PO": {
                                ProjectedOpenMessage status = (ProjectedOpenMessage) msg;
                                order = AppSession.derivStore.getByName(status.name);
                            }
                            break;
                            // The second field picks which TX session slot receives the first
                            // field. Values outside 1 to 6 are ignored. CA8 messages later branch
                            // on the slot set by value 1.
                            case "ST": {
                                StMessage indexMessage = (StMessage) msg;
                                if (indexMessage.second == 1) {
                                    AppSession.indexStore.txiSession = indexMessage.first;
                                } else if (indexMessage.second == 4) {
                                    AppSession.indexStore.txmSession = indexMessage.first;
                                } else if (indexMessage.second == 3) {
                                    AppSession.indexStore.txrSession = indexMessage.first;
                                } else if (indexMessage.second == 2) {
                                    AppSession.indexStore.txsSession = indexMessage.first;
                                } else if (indexMessage.second == 5) {
                                    AppSession.indexStore.txeSession = indexMessage.first;
                                } else if (indexMessage.second == 6) {
                                    AppSession.indexStore.txcSession = indexMessage.first;
                                }
                            }
                            break;
                            // Only index id 902 is handled. It sets the close price of one fixed
                            // named position when the value is positive, and zero or negative
                            // values are ignored.
                            case "IU": {
                                IuMessage indexTick = (IuMessage) msg;
                                if (indexTick.indexId == 902) {
                                    PositionStore.Position position = AppSession.settingsStore.getPosition(".SET50");
                                    if (position != null && indexTick.indexValue > 0) {
                                        position.closePrice = indexTick.indexValue;
                                    }
                                }
                            }
                            break;
                            // LS sets the order's last price and TP sets its bid or ask, both from
                            // the derivative store.
                            case "LS": {
                                LastSaleMessage lastSale = (LastSaleMessage) msg;
                                order = AppSession.derivStore.getByName(lastSale.name);
                                order.lastPrice = lastSale.price;
                            }
                            break;
                            case "TP": {
                                TopPriceUpdate topPrice = (TopPriceUpdate) msg;
                                order = AppSession.derivStore.getById(topPrice.index);
                                // A volume1 of -1 marks an update that leaves the side's price
                                // unchanged.
                                if (topPrice.side.equals("B") && topPrice.volume1 != -1) {
                                    order.bidPrice = topPrice.price1;
                                } else if (topPrice.side.equals("A") && topPrice.volume1 != -1) {
                                    order.askPrice = topPrice.price1;
                                }
                            }
                            break;
                            // SD for an unknown name creates an order only when flag is positive,
                            // registers it, and adds the trimmed name to both watchlists. An
                            // unknown name with a flag of zero or below leaves order null. A known
                            // name has its status, state, flag and price fields updated in place.
                            case "SD": {
                                RowSpec rowSpec = (RowSpec) msg;
                                if (!AppSession.derivStore.getOrderIdsByName().containsKey(rowSpec.name)) {
                                    if (rowSpec.flag > 0) {
                                        order = (new OrderBook()).createOrder();
                                        order.orderName = rowSpec.name;
                                        order.status = rowSpec.status;
                                        order.state = rowSpec.state;
                                        order.underlyingId = rowSpec.flag;
                                        order.multiplier = rowSpec.price;

                                        AppSession.derivStore.addOrder(order);

                                        AppSession.watchlistMain.add(rowSpec.name.trim());
                                        AppSession.watchlistSecondary.add(rowSpec.name.trim());
                                    }
                                } else {
                                    order = AppSession.derivStore.getByName(rowSpec.name);
                                    order.status = rowSpec.status;
                                    order.state = rowSpec.state;
                                    order.underlyingId = rowSpec.flag;
                                    order.multiplier = rowSpec.price;
                                }
                            }
                            break;
                            // SU copies rank into the order type. SS below only looks up the order
                            // for the view.
                            case "SU": {
                                SuMessage detail = (SuMessage) msg;
                                order = AppSession.derivStore.getByName(detail.name);
                                order.orderType = detail.rank;
                            }
                            break;
                            case "SS": {
                                SsDetailMessage ss = (SsDetailMessage) msg;
                                order = AppSession.derivStore.getByName(ss.name);
                            }
                            break;
                            case "CA8": {
                                Ca8Message ca8 = (Ca8Message) msg;
                                order = AppSession.derivStore.getByName(ca8.name);
                                // The target field depends on the TXI session. With 2 the settle price
                                // sets settlePrice, and status 4 copies it into prevSettlePrice too;
                                // otherwise it sets prevSettlePrice.
                                if (AppSession.indexStore.txiSession == 2) {
                                    order.settlePrice = ca8.settlePrice;
                                    if (order.status == 4) {
                                        order.prevSettlePrice = order.settlePrice;
                                    }
                                } else {
                                    order.prevSettlePrice = ca8.settlePrice;
                                }
                                // Decimals are copied in both session cases.
                                order.decimals = ca8.precision;
                            }
                            break;
                            // Fields are copied only when an order exists and its name is not
                            // empty.
                            case "TCF": {
                                TcfMessage priceMessage = (TcfMessage) msg;
                                order = AppSession.derivStore.getByName(priceMessage.name);
                                if (order != null && !order.orderName.equals("")) {
                                    order.ceiling = priceMessage.ceiling;
                                    order.floor = priceMessage.floor;
                                    order.prevSettlePrice = priceMessage.prevSettlePrice;
                                }
                            }
                            break;
                        }
                        // Every message of this family reaches the current view, with order null
                        // when nothing matched.
                        mainViewReceive(msg, order);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in one line is logged here, so the handler goes on with later lines.
            AppSession.logError("onDataIn::", ex);
        }
    }

    // endregion

    // region Message routing

    public void receiveMessage(Message message, QuoteBook.Quote quote) {
        // Redraws the header first, then forwards the message to the current page. MT and SC
        // redraw the market state; IS redraws the index figures only when its trimmed name equals
        // ".SET".
        try {
            switch (message.getCode()) {
                case "MT":
                case "SC":
                    displayMarketState();
                    break;
                case "IS":
                    if (((IsMessage) message).name.trim().equals(".SET")) {
                        displaySetIndex();
                    }
                    break;
            }
            if (currentView != null) {
                currentView.handleQuote(message, quote);
            }
        } catch (Exception ex) {
            AppSession.logError("ReceiveMessage", ex);
        }
    }

    /**
     * Passes order-family messages to the current page. Nothing is drawn in the header for them.
     */
    public void mainViewReceive(Message message, OrderBook.Order order) {
        try {
            if (currentView != null) {
                currentView.handleOrder(message, order);
            }
        } catch (Exception ex) {
            AppSession.logError("MainView.ReceiveMessage", ex);
        }
    }

    /**
     * Maps the stored state letter to a label. Any other letter shows the numeric tradeModeIndex:
     * letter "X" with index 2 shows "2". The view is touched only when the label changes.
     */
    private void displayMarketState() {
        try {
            String statusText = "";
            switch (AppSession.lastErrorMessage) {
                case "P": statusText = "Pre-Open"; break;
                case "O": statusText = "Open";     break;
                case "B": statusText = "Break";    break;
                case "M": statusText = "Call Mkt"; break;
                case "C": statusText = "Close";    break;
                case "H": statusText = "Halt";     break;
                case "S": statusText = "Start";    break;
                case "R": statusText = "Run-Off";  break;
                default:  statusText = Integer.toString(AppSession.tradeModeIndex); break;
            }
            if (!statusText.equals(this.marketStateText.getText().toString().trim())) {
                this.marketStateText.setText(statusText);
            }
        } catch (Exception ex) {
            AppSession.logError("DisplayMarketState", ex);
        }
    }

    @SuppressLint("SetTextI18n")
    private void displaySetIndex() {
        // Falls back to the open price when the close price is 0. Change and percent come from the
        // position, and one trend color from comparing the change with 0 is used for all three
        // texts. The value text shows minPrice in the mega format when it is positive, and "0M"
        // otherwise.
        try {
            PositionStore.Position position = AppSession.settingsStore.getPosition(".SET");
            double price = position.closePrice;
            if (price == 0) price = position.openPrice;

            this.indexLastText.setText(ValueFormatter.formatWithSuffix(price, ""));
            this.indexChangeText.setText(ValueFormatter.formatSignedWithSuffix(
                    position.getProfit(), true, ""));
            this.indexChangePctText.setText(ValueFormatter.formatSignedWithSuffix(
                    position.getProfitPercent(), true, "%"));

            int color = TradeHelper.compareTrend(position.getProfit(), 0.0);
            this.indexLastText.setTextColor(color);
            this.indexChangeText.setTextColor(color);
            this.indexChangePctText.setTextColor(color);

            if (position.minPrice > 0) {
                this.indexValueText.setText(
                        ValueFormatter.formatMegaCount(position.minPrice, true, 8));
            } else {
                this.indexValueText.setText("0M");
            }
        } catch (Exception ex) {
            AppSession.logError("DisplaySETindex", ex);
        }
    }

    // endregion

    // region Event callbacks

    private void onTopMenuItemClick(AdapterView parent, View view, int pos, long id) {
        // Both grids pass the item text to mainActivity.openMainPage. That text is also the key
        // under which openPage finds the item again.
        MenuItemView item = (MenuItemView) view;
        if (item != null) {
            mainActivity.openMainPage(item.text);
        }
    }

    private void onBottomMenuItemClick(AdapterView parent, View view, int pos, long id) {
        MenuItemView item = (MenuItemView) view;
        if (item != null) {
            mainActivity.openMainPage(item.text);
        }
    }

    /**
     * Both steps go through runOnUiThread, so the drawer is asked to close before the page change
     * is handled. Returning true marks the tapped item as selected.
     */
    private boolean onNavigationSelected(MenuItem item) {
        mainActivity.runOnUiThread(() -> closeDrawer());
        mainActivity.runOnUiThread(() -> handleNavigationItem(item));
        return true;
    }

    private void closeDrawer() {
        try {
            AppSession.logDebug("MainFragment : onNavigationItemSelected");
            drawerLayout.closeDrawer(navigationView);
        } catch (Exception ex) {
            AppSession.logError("MainFragment : onNavigationItemSelected", ex);
        }
    }

    /**
     * First restores the plain icon of the drawer item for the previous page, read from
     * AppSession.orderFilterQty before openPage changes it. Then it maps the tapped id to a page
     * name, opens it, and gives the tapped item its selected icon and check mark.
     */
    private void handleNavigationItem(MenuItem selectedItem) {
        try {
            AppSession.logDebug("MainFragment : onNavigationItemSelected");
            Menu navMenu = navigationView.getMenu();
            MenuItem item = null;
            switch (AppSession.orderFilterQty) {
                case "Scan":
                    item = navMenu.findItem(R.id.nav_scan);
                    break;
                case "Calendar":
                    item = navMenu.findItem(R.id.nav_calendar);
                    break;
                case "AutoTrade":
                    item = navMenu.findItem(R.id.nav_auto_trade);
                    break;
                case "Finance":
                    item = navMenu.findItem(R.id.nav_finance);
                    break;
                case "RightsAndBenefit":
                    item = navMenu.findItem(R.id.nav_rights_and_benefit);
                    break;
                case "News":
                    item = navMenu.findItem(R.id.nav_news);
                    break;
                case "Setting":
                    item = navMenu.findItem(R.id.nav_setting);
                    break;
                case "e-Service":
                case "KS Service":
                case "gService":
                case "YT Services":
                case "NOMURA":
                    item = navMenu.findItem(R.id.nav_eservice);
                    break;
                case "WhatsNew":
                    item = navMenu.findItem(R.id.nav_whats_new);
                    break;
                case "Blueprint":
                    item = navMenu.findItem(R.id.nav_blueprint);
                    break;
                case "Ticker":
                    item = navMenu.findItem(R.id.nav_ticker);
                    break;
                case "Market":
                    item = navMenu.findItem(R.id.nav_market);
                    break;
                case "Notification":
                    item = navMenu.findItem(R.id.nav_notification);
                    break;
            }
            if (item != null) item.setIcon(AppSession.getMenuIcon(AppSession.orderFilterQty));

            // an empty page name makes openPage return without doing anything
            String page = "";
            if (selectedItem.getItemId() == R.id.nav_scan) {
                page = "Scan";
            } else if (selectedItem.getItemId() == R.id.nav_calendar) {
                page = "Calendar";
            } else if (selectedItem.getItemId() == R.id.nav_auto_trade) {
                page = "AutoTrade";
            } else if (selectedItem.getItemId() == R.id.nav_finance) {
                page = "Finance";
            } else if (selectedItem.getItemId() == R.id.nav_rights_and_benefit) {
                page = "RightsAndBenefit";
            } else if (selectedItem.getItemId() == R.id.nav_news) {
                page = "News";
            } else if (selectedItem.getItemId() == R.id.nav_setting) {
                page = "Setting";
            } else if (selectedItem.getItemId() == R.id.nav_eservice) {
                // brokerId 1 gets its own page name and every other broker gets the default. This
                // can differ from the drawer label key chosen in onCreateView for other broker
                // ids.
                if (AppSession.brokerId == 1) {
                    page = "NOMURA";
                } else {
                    page = "e-Service";
                }
            } else if (selectedItem.getItemId() == R.id.nav_whats_new) {
                page = "WhatsNew";
            } else if (selectedItem.getItemId() == R.id.nav_blueprint) {
                page = "Blueprint";
            } else if (selectedItem.getItemId() == R.id.nav_ticker) {
                page = "Ticker";
            } else if (selectedItem.getItemId() == R.id.nav_market) {
                page = "Market";
            } else if (selectedItem.getItemId() == R.id.nav_notification) {
                page = "Notification";
            } else {
                // Ids without a case here, such as the bids, odd-lot and portfolio entries, get
                // their page name from AppSession.getNavPage.
                page = AppSession.getNavPage(selectedItem.getItemId());
            }
            openPage(page);
            selectedItem.setIcon(AppSession.getNavIcon(selectedItem.getItemId()));
            selectedItem.setChecked(true);
        } catch (Exception ex) {
            AppSession.logError("MainFragment : onNavigationItemSelected", ex);
        }
    }

    private void syncDrawerState() {
        // Aligns the toolbar icon with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    private void onLogoutClick(View v) {
        mainActivity.confirmLogout();
    }

    // endregion

    // region Navigation

    @SuppressLint("SourceLockedOrientationActivity")
    public void openPage(String pageName) {
        // Returns early for an empty name and for the page already highlighted. "." launches
        // another app and is not stored as the current page. Most names build a fresh view, "ir"
        // opens a web dialog, and unknown names go to showCustomPage. Highlighting then moves to
        // the matching grid item, searching the top grid first, and unchecks the drawer item.
        // Example: opening "Quote" twice does nothing the second time, while "Setting" has no grid
        // item and is rebuilt on every call.
        try {
            if (pageName.equals("")) return;
            AppSession.logDebug("MainFragment : OpenPage(" + pageName + ")");

            if (activeMenuItem != null && pageName.equals(activeMenuItem.text)) return;
            if (!pageName.equals(".")) {
                AppSession.orderFilterQty = pageName;
            }
            AppSession.logDebug("_defaultPage = " + AppSession.orderFilterQty);

            int orient = mainActivity.getRequestedOrientation();
            // When the orientation was changed elsewhere, portrait is restored and the drawer is
            // locked through the activity.
            if (orient != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                AppSession.mainActivity.setDrawerLockMode(true);
            }

            Context ctx = getActivity();
            switch (pageName) {
                case "Home":
                    showView(new FeedsFragment(ctx));
                    break;
                case "Setting":
                    showView(new SettingView(ctx));
                    break;
                case "ir":
                    AppSession.showWebviewDialog(AppSession.portfolioId);
                    break;
                case "WhatsNew":
                    showView(new WhatsNewView(ctx));
                    break;
                case "Calendar":
                    showView(new CalendarView(ctx));
                    break;
                case "Scan":
                    showView(new ScanView(ctx));
                    break;
                case "Finance":
                    showView(new FinanceView(ctx));
                    break;
                case "RightsAndBenefit":
                    showView(new RightsAndBenefitView(ctx));
                    break;
                case "Quote":
                    showView(new QuoteView2(ctx));
                    break;
                case ".":
                    AppSession.callThirdPartyApp(mainActivity);
                    break;
                case "Blueprint":
                    showView(new BlueprintView(ctx));
                    break;
                default:
                    showCustomPage(pageName);
                    break;
            }

            deactivateMenus();
            MenuItemView item = null;
            if (topMenuAdapter.containsItem(pageName)) {
                item = topMenuAdapter.getItemByKey(pageName);
            } else if (bottomMenuAdapter.containsItem(pageName)) {
                item = bottomMenuAdapter.getItemByKey(pageName);
            }
            if (item != null) {
                // Unchecks the drawer item and restores its icon only when a grid item takes over
                // the highlight.
                MenuItem currentItem = navigationView.getCheckedItem();
                if (currentItem != null && currentItem.isChecked()) {
                    currentItem.setChecked(false);
                    currentItem.setIcon(AppSession.getNavActiveIcon(currentItem.getItemId()));
                }
                item.setActiveMenu(true);
            }
            // Set even when item is null, so pages without a grid item never trigger the early
            // return above.
            activeMenuItem = item;
        } catch (Exception ex) {
            AppSession.logError("MainFragment : OpenPage", ex);
        }
    }
    // endregion

    // region Tunnel

    private void startTunnel() {
        // Recolors the indicator before connecting, then hands both listeners to the activity's
        // tunnel start.
        try {
            applyPushModeColor();
            mainActivity.startTunnel2(tunnelConnectListener, tunnelDataListener);
        } catch (Exception ex) {
            AppSession.logError("startTunnel", ex);
        }
    }

    // endregion

    // region Display scale

    private void calculateDisplayScale() {
        // Sizes everything from the screen. Worked for 1080x1920: short side 1080, long side 1920;
        // the bars take 124.8, 96 and 144, leaving chartMaxZoom 1555.2; menuWidth is 108,
        // navigationWidth 648, chartZoom 64.8 and chartPadding 24.
        try {
            AppSession.logDebug("calculateDisplayScaleMobile");
            DisplayMetrics m = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(m);

            AppSession.chartMinZoom = (float) Math.min(m.widthPixels, m.heightPixels);
            AppSession.chartMaxZoom = (float) Math.max(m.widthPixels, m.heightPixels);

            topBarHeight = 6.5F * AppSession.chartMaxZoom / 100.0F;
            menuHeight = 5.0F * AppSession.chartMaxZoom / 100.0F;
            bottomMenuHeight = 7.5F * AppSession.chartMaxZoom / 100.0F;

            AppSession.chartMaxZoom = AppSession.chartMaxZoom - topBarHeight;
            AppSession.chartMaxZoom = AppSession.chartMaxZoom - menuHeight;
            AppSession.chartMaxZoom = AppSession.chartMaxZoom - bottomMenuHeight;

            menuWidth = 10.0F * AppSession.chartMinZoom / 100.0F;
            navigationWidth = 60.0F * AppSession.chartMinZoom / 100.0F;

            AppSession.chartZoom = AppSession.chartMaxZoom / 24.0F;
            AppSession.chartPadding = AppSession.chartMinZoom / 45.0F;

            Rect bounds = new Rect();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float fontSize = 10.0F;
            paint.setAntiAlias(true);
            paint.getTextBounds("X", 0, 1, bounds);
            // Grows the font one step at a time until the measured height of "X" reaches 45% of
            // chartZoom, which is 29.16 px in the example above. The size reached becomes
            // chartLineWidth in pixels and, converted to dp, chartTextSize.
            while (bounds.height() < AppSession.chartZoom * 0.45F) {
                fontSize++;
                paint.setTextSize(fontSize);
                paint.getTextBounds("X", 0, 1, bounds);
            }
            AppSession.chartLineWidth = fontSize;
            AppSession.chartTextSize = AppSession.pxToDp(mainActivity, fontSize);

            float fontScale = AppSession.appResources.getConfiguration().fontScale;
            AppSession.logDebug("fontScale = " + fontScale);
            // Larger system font scales shrink chartTextSize to compensate: above 1.3 by 3, above
            // 1.15 by 2, above 1.0 by 1. A scale of 1.2 therefore subtracts 2.
            if ((double) fontScale > 1.3) AppSession.chartTextSize -= 3.0F;
            else if ((double) fontScale > 1.15) AppSession.chartTextSize -= 2.0F;
            else if (fontScale > 1.0F) --AppSession.chartTextSize;

            AppSession.logDebug("FM_fontSize = " + AppSession.chartLineWidth);
            AppSession.logDebug("FM_fontSizeSP = " + AppSession.chartTextSize);
        } catch (Exception ex) {
            AppSession.logError("calculateDisplayScale", ex);
        }
    }

    // endregion

    // region Background work

    private class MarketStatusListener implements BackgroundWork<Boolean> {

        /**
         * Parses the market status reply into a DataSet. From row 0 of SectorInformation it sets
         * the index position's close price and minPrice, and from row 0 of market_status the state
         * letter and session. A null or empty reply changes nothing and still returns TRUE; a
         * parse error returns FALSE.
         */
        @Override
        public Boolean doInBackground(Object... params) {
            try {
                String xmlData = AppSession.serverApi.getMarketStatus();
                if (xmlData != null && !xmlData.equals("")) {
                    DataSet dataSet = new DataSet();
                    DataSetParser.parseDataSet(xmlData, dataSet);

                    if (dataSet.containsRecord("SectorInformation") &&
                            dataSet.getRecord("SectorInformation").getRows().size() > 0) {
                        PositionStore.Position position = AppSession.settingsStore.getPosition(".SET");

                        Object field = dataSet.getRecord("SectorInformation").getRow(0).lookup("index_value");
                        position.closePrice = Double.parseDouble(field.toString());

                        field = dataSet.getRecord("SectorInformation").getRow(0).lookup("accvalue");
                        position.minPrice = Double.parseDouble(field.toString());
                    }

                    if (dataSet.containsRecord("market_status") &&
                            dataSet.getRecord("market_status").getRows().size() > 0) {
                        Object field = dataSet.getRecord("market_status").getRow(0).lookup("market_state");
                        AppSession.lastErrorMessage = field.toString().trim();

                        field = dataSet.getRecord("market_status").getRow(0).lookup("market_session");
                        AppSession.tradeModeIndex = Integer.parseInt(field.toString());
                    }

                    dataSet.clearRecords();
                }
            } catch (Exception ex) {
                AppSession.logError("LoadMarketStatusListener.doWork", ex);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        public void onResult(Boolean result) {
            // Ignores the result and redraws from whatever values the shared fields hold, so after
            // a failed fetch the previous figures are shown again.
            try {
                displaySetIndex();
                displayMarketState();
                AppSession.logDebug("Market = " + AppSession.lastErrorMessage +
                        " ,Session = " + AppSession.tradeModeIndex);
            } catch (Exception ex) {
                AppSession.logError("LoadMarketStatusListener.doWorkCompleted", ex);
            }
        }
    }

    /**
     * Loads market info off the UI thread. doInBackground returns the loader, or null when start2
     * throws. onResult hides the splash, resumes the main view when the loader reports loaded, and
     * otherwise shows its error message. A null result only hides the splash.
     */
    public class LoadInfoListener implements BackgroundWork<InfoLoader> {

        @Override
        public InfoLoader doInBackground(Object... params) {
            try {
                mainActivity.showSplashWithMessage(true, "Loading info....");
                if (marketInfo == null) {
                    marketInfo = new InfoLoader();
                }
                // Run each time the task executes, on the loader that is kept in marketInfo
                // between runs.
                marketInfo.start2();
            } catch (Exception ex) {
                AppSession.logError("LoadInfoListener.doWork", ex);
                return null;
            }
            return marketInfo;
        }

        @Override
        public void onResult(InfoLoader result) {
            try {
                mainActivity.showSplash(false);
                if (result != null) {
                    if (result.loaded) {
                        AppSession.logDebug("Start MainEx View From MainFragment.loadinfo");
                        resumeMainView();
                    } else {
                        mainActivity.showMessageBox(result.errorMessage);
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("LoadInfoListener.doWorkCompleted", ex);
            }
        }
    }

    // endregion


    // region View configuration methods

    /**
     * Initialize custom WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initCustomWebView() {
        // Stores the page's web view in AppSession with a fully transparent background (color int
        // 0) and keeps it invisible until it is used. getUsedMemory runs even if the lookup fails,
        // since it sits outside the try.
        try {
            AppSession.logDebug("initCustomWebView");
            AppSession.customWebView = rootView.findViewById(R.id.customWebView);
            AppSession.customWebView.setBackgroundColor(0);
            AppSession.customWebView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("initCustomWebView", ex);
        }
        AppSession.getUsedMemory();
    }

    // endregion

}
