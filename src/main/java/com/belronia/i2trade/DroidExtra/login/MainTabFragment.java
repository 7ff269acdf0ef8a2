/*
 * Hosts the main trading screen by inflating one layout and binding three views kept in
 * AppSession: a MainViewEx, a configured WebView and a SettingView. Each view is stored only while
 * its shared slot is still null, so later fragment instances reuse it until onDetach destroys it
 * and clears the slot. onResume either loads info with a BackgroundTask and LoadInfoListener,
 * whose onResult starts the main view, or starts the main view directly when stock data already
 * exists. mainActivity is set in onCreate and is used by onPause, onResume, onDetach and the
 * listener.
 */
package com.belronia.i2trade.DroidExtra.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.format.InfoLoader;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import sti.i2trade.android.view.SettingView;
import sti.i2trade.android.viewEx.MainViewEx;

public class MainTabFragment extends Fragment
{

	/**
	 * Inflated once and then reused, so repeated onCreateView calls return the same view; it stays
	 * null if inflation fails.
	 */
	View rootView = null;
	/**
	 * onCreateView stores the inflater and container here before calling initMainView, which needs
	 * both to inflate rootView.
	 */
	LayoutInflater inflater = null;
	ViewGroup container = null;

	private BackgroundTask infoDialog = null;
	/**
	 * Created lazily in doInBackground and reused on every later load.
	 */
	private InfoLoader loadedInfo = null;
	/**
	 * The same listener instance is passed to each BackgroundTask that onResume starts.
	 */
	public final LoadInfoListener loadInfoListener = new LoadInfoListener();

	public MainTabFragment(String pageName){
		// Writes the page name into the shared AppSession field, the same one openPage and
		// MoreMenuFragment update.
		AppSession.orderFilterQty = pageName;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initMainView()
	{
		try
		{
			if (rootView == null)
				rootView = inflater.inflate(R.layout.fragment_mainex_tab, container, false);
			// A shared view is bound only once, so a newly inflated layout is ignored until
			// onDetach clears the slot.
			if (AppSession.mainView == null)
			{
				AppSession.mainView = (MainViewEx) rootView.findViewById(R.id.mainScreenEx);
				// The shared field is read again on every touch, so touches are dropped once
				// onDetach nulls it; returning true consumes every event.
				AppSession.mainView.setOnTouchListener((OnTouchListener) (touchedView, event) ->
				{
                    MainViewEx view = AppSession.mainView;
                    if (view != null) view.onTouch(touchedView, event);
                    return true;
                });
			}
		} catch (Exception e)
		{
			AppSession.logError("MainFragmentTab : initMainView", e);
		}
	}

	private void initSettingView()
	{
		try
		{
			if (AppSession.settingView==null)
			{
				// Reset and hidden at creation; something outside this fragment must make it
				// visible.
				AppSession.settingView = (SettingView) rootView.findViewById(R.id.settingView);
				AppSession.settingView.reset();
				AppSession.settingView.setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception ex)
		{
			AppSession.logError("initWebView", ex);
		}
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	private void initWebView()
    {
		try
		{
            if (AppSession.mainWebView==null)
            {
                AppSession.mainWebView = (WebView) rootView.findViewById(R.id.webView);
                // Uses a hardware layer on KitKat and later, and a software layer on older
                // releases.
                AppSession.mainWebView.setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null); 
                AppSession.mainWebView.getSettings().setJavaScriptEnabled(true);
                AppSession.mainWebView.getSettings().setDomStorageEnabled(true);
                // With LOAD_NO_CACHE, every page load goes to the network instead of the cache.
                AppSession.mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                AppSession.mainWebView.getSettings().setSupportZoom(true);
                AppSession.mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                AppSession.mainWebView.setBackgroundColor(Color.TRANSPARENT);
                AppSession.mainWebView.setWebViewClient(new WebViewClient()
				{
				    @Override
				    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				    {
				    	// The dialog gets the SslErrorHandler, so whether the load proceeds or is
				    	// cancelled is decided there.
				    	AppSession.showSslErrorDialog(MainTabFragment.this.getActivity(), handler, error);
				    }

            		@Override
            		public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
            			AppSession.logDebug("shouldOverrideUrlLoading.url           = " +  url);
            			// A URL ending in ".pdf" is loaded through an embedded online document
            			// viewer, with the original URL appended as its query parameter. Any other
            			// URL loads in the same view. Returning true stops the WebView's default
            			// handling, because the load was already issued here.
            			if(url.endsWith(".pdf"))
            				view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
            			else
            				view.loadUrl(url);
            			return true;
            		}
                });
	            // The web view starts hidden and is shown by other code.
	            AppSession.mainWebView.setVisibility(View.INVISIBLE);
            }
		}
		catch (Exception ex)
		{
			AppSession.logError("initWebView", ex);
		}
    }
	
	// ACTIVITY EVENTS
	
	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			// Hides the menu and pauses the shared main view, then asks for finalization and
			// garbage collection.
			AppSession.logDebug("MainFragmentTab : onPause");
			// hide intelli menu
			mainActivity.hideIntelliMenu();
            // pause page
            if (AppSession.mainView != null) 
            	AppSession.mainView.pauseAsync();
			// system gc
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		}
		catch (Exception ex)
		{
			AppSession.logError("MainFragmentTab : onPause", ex);
		}
	}

	public void openPage(String pageName)
	{
		try
		{
			AppSession.logDebug("MainFragmentTab : OpenPage(" + pageName + ")");
			AppSession.orderFilterQty = pageName;
			// Only records the page unless the shared main view exists and isDeviceRooted is true;
			// in that case the main view opens the page.
			if (AppSession.mainView != null && AppSession.isDeviceRooted) AppSession.mainView.openPage(pageName);
		}
		catch (Exception ex)
		{
			AppSession.logError("MainFragmentTab : OpenPage", ex);
		}
	}

	@Override
    public void onResume()
	{
		super.onResume();
		try
		{
			AppSession.logDebug("MainFragmentTab : onResume");
			// When isPriceAlertOn is set, no loading happens and the exit box for currentPage is
			// shown instead.
			if (!AppSession.isPriceAlertOn)
			{
                // Without stock data, info is loaded in the background and onResult starts the
                // main view. Otherwise start3 runs directly, but only when isDeviceRooted is
                // false.
                if (AppSession.stockStore == null)
                {
                    AppSession.logDebug("main onResume.Application.StockInfo == null");
                    BackgroundTask task = new BackgroundTask();
                    task.execute(loadInfoListener, "");
                }
                else
                {
                	if (!AppSession.isDeviceRooted) AppSession.mainView.start3();
                }
			}
			else
			{
				mainActivity.showExitBoxOnUi(AppSession.currentPage);
			}
			// Set on both branches, unless an earlier step threw.
			AppSession.tradeSessionKey = "MainActivity";
		}
		catch (Exception ex)
		{
			AppSession.logError("MainFragmentTab : onResume", ex);
		}
	}

	private MainActivity mainActivity;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			AppSession.logDebug("MainFragmentTab : onAttach");
		} 
		catch (Exception e)
		{
			AppSession.logError("MainFragmentTab : onAttach", e);
		}
	}

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			AppSession.logDebug("MainFragmentTab : onCreate");
			// mainActivity is null if the fragment has no activity yet; otherwise the activity is
			// forced to landscape.
			mainActivity = (MainActivity)getActivity();
			if (mainActivity != null)
			{
				mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			}
		} catch (Exception e)
		{
			AppSession.logError("MainFragmentTab : onCreate", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			AppSession.logDebug("MainFragmentTab : onCreateView");
			this.inflater = inflater;
			this.container = container;
			// Order matters: initMainView creates rootView, and the web and settings views are
			// looked up inside it. If inflation fails, the later lookups throw, the exception is
			// logged, and null is returned.
			initMainView();
			initWebView();//web form view
			initSettingView();//setting view
		} 
		catch (Exception e)
		{
			AppSession.logError("MainFragmentTab : onCreateView", e);
		}
		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		try
		{
			AppSession.logDebug("MainFragmentTab : onDetach");
			// The web view is stopped and destroyed, and its slot nulled, so the next onCreateView
			// configures a fresh one. The main view and chart helper get the same treatment.
			if (AppSession.mainWebView!=null)
			{
				AppSession.mainWebView.setVisibility(View.GONE);
				AppSession.mainWebView.stopLoading();
				AppSession.mainWebView.destroy();
				AppSession.mainWebView = null;
			}
            MainViewEx view = AppSession.mainView;
            if (view != null) 
            {
            	view.destroy();
            	mainActivity.nullViewDrawablesRecursive(AppSession.mainView);
            	AppSession.mainView = null;
            }
            if (AppSession.chartHelper != null)
            {
    			AppSession.chartHelper.onExit();
    			AppSession.chartHelper = null;
    		}
    		// These shared references are only dropped, with no further teardown.
    		if (AppSession.settingView!=null) AppSession.settingView = null;
			if (AppSession.pageController!=null)	AppSession.pageController = null;
			if (infoDialog!=null) infoDialog = null;
			// system gc
            System.runFinalization();  
            Runtime.getRuntime().gc();  
            System.gc();
			
		} catch (Exception e)
		{
			AppSession.logError("MainFragmentTab : onDetach",e);
		}
	}

	// ASYNC TASKS

	public class LoadInfoListener implements BackgroundWork<InfoLoader>
	{   
		@Override
		public InfoLoader doInBackground(Object... params) 
		{
			try
			{
				// Shows the splash, runs start2 on a reused or new loader, and returns it. On an
				// exception it returns null, so onResult only hides the splash.
				mainActivity.showSplashWithMessage(true, "Loading info....");
				if (loadedInfo == null)
					loadedInfo = new InfoLoader();
				loadedInfo.start2();
			} 
			catch (Exception ex)
			{
				AppSession.logError("LoadInfoListener.doWork",ex);
				return null;
			}
			return loadedInfo;
		}
		@Override
	    public void onResult (InfoLoader infoLoader)
		{
			try
			{
				// For a non-null result, the main view is started if loaded is true; otherwise
				// errorMessage is shown in a message box.
				mainActivity.showSplash(false);
				if (infoLoader != null)
				{
					if (infoLoader.loaded)
					{
						AppSession.logDebug("Start MainEx View From MainFragmentTab.loadinfo");
						AppSession.mainView.start3();
					}
					else
						mainActivity.showMessageBox(infoLoader.errorMessage);
				}
			}
			catch (Exception ex)
			{
				AppSession.logError("LoadInfoListener.doWorkCompleted",ex);
			}
		}
	}

}
