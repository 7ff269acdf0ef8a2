/*
 * Hosts two stacked WebViews in a frame and shows only one at a time, along with a no-data label
 * and an orientation button. Loads alternate between the views: stopLoading blanks and hides the
 * active view and flips the active tag, then reload loads the stored URL into the other view and
 * shows it, or shows the label when the URL is empty. Layout attributes pick the orientation mode,
 * the activity orientation and the orientation handed to the dialog. Mode 0 hides the button, mode
 * 1 toggles the activity between portrait and landscape, and mode 2 opens the current URL in a
 * dialog.
 */
package sti.i2trade.android.control.Webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.StyleableIds;
import com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment;

import app.auth.AppSession;

public class CustomWebView extends FrameLayout
{
    private WebView webView1;
    private WebView webView2;
    /**
     * Holds "WEB_VIEW_1" or "WEB_VIEW_2" and selects which view getCurrentWebView returns. The
     * constructor sets it before anything can read it.
     */
    private String currentWebViewTag;
    private FloatingActionButton orientationButton;
    private TextView noDataText;
    /**
     * 0 hides the orientation button, 1 toggles the activity orientation, and 2 opens the dialog.
     * Any other value shows the button, but a click then does nothing.
     */
    private int orientationMode = 0;
    /**
     * An ActivityInfo orientation constant. The default of 1 is portrait.
     */
    private int orientation = 1;
    private int orientationOnDialog = 1;
    /**
     * Stays null until setUrl or loadUrl2 is called. reload compares it to the empty string.
     */
    private String currentUrl;
    private View.OnClickListener orientationClickListener = null;
    private WebviewDialogFragment.OnDialogActionListener eventHandler = null;

    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        currentWebViewTag = "WEB_VIEW_1";

        if (attrs != null)
        {
            // Attribute indices 0, 2 and 1 hold the mode, the orientation and the dialog
            // orientation. When the view is built without attributes, the field defaults 0, 1 and
            // 1 apply.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.attrIdSet052);

            orientationMode = typedArray.getInt(0, 0);
            orientation = typedArray.getInt(2, 1);
            orientationOnDialog = typedArray.getInt(1, 1);
        }

        initView();
    }

    private void createEventHandler()
    {
        try
        {
            // Built at most once per view, so repeated switches into mode 2 reuse the same
            // listener.
            if (eventHandler == null)
            {
                eventHandler =  new WebviewDialogFragment.OnDialogActionListener()
                {
                    @Override
                    public void onOrientation(WebviewDialogFragment dialog)
                    {
                        // Only rotation is handled. Close, back and reload from the dialog are
                        // accepted and do nothing here.
                        dialog.changeRotation();
                    }

                    @Override
                    public void onClose()
                    {

                    }

                    @Override
                    public void onBack(WebviewDialogFragment dialog)
                    {

                    }

                    @Override
                    public void onReload(WebviewDialogFragment dialog)
                    {

                    }
                };
            }
        }
        catch (Exception e)
        {
            AppSession.logError("CreateOnWebViewEventHandler", e);
        }
    }

    private void initView()
    {
        try
        {
            inflate(getContext(), R.layout.view_custom_webview, this);

            // The dialog listener must exist before a mode 2 click, because the click passes
            // eventHandler straight to the dialog.
            if (orientationMode == 2)
            {
                createEventHandler();
            }

            noDataText = findViewById(R.id.txtWebGraphNoData);
            noDataText.setTextSize(AppSession.chartTextSize + 2);

            orientationButton = findViewById(R.id.btnWebGraphOrientation);
            if (orientationClickListener == null)
            {
                orientationClickListener = v -> onOrientationButtonClick(v);
            }
            orientationButton.setOnClickListener(orientationClickListener);
            // Must run after orientationButton is found, since it sets the button's visibility.
            setShowChangeOrientation(orientationMode != 0);

            webView1 = findViewById(R.id.webviewCustom);
            webView1.setTag("WEB_VIEW_1");
            initWebView(webView1);

            webView2 = findViewById(R.id.webviewCustom2);
            webView2.setTag("WEB_VIEW_2");
            initWebView(webView2);

            // Applies the orientation from the attributes to the host activity as soon as the view
            // is built.
            Activity activity = AppSession.getActivity(getContext());
            activity.setRequestedOrientation(orientation);

        } catch (Exception e)
        {
            AppSession.logError("CustomWebView : InitView", e);
        }
    }

    private WebView getCurrentWebView()
    {
        // Any tag other than "WEB_VIEW_1" returns the second view.
        if (currentWebViewTag.equals("WEB_VIEW_1"))
            return webView1;
        return webView2;
    }

    // Alternates between the two web views on each stop/reload
    private void switchWebView()
    {
        currentWebViewTag = currentWebViewTag.equals("WEB_VIEW_1") ? "WEB_VIEW_2" : "WEB_VIEW_1";
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView webView)
    {
        try
        {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            // A transparent background lets the frame behind the view show while a page is blank
            // or loading.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebChromeClient(new WebChromeClient());

            WebSettings setting = webView.getSettings();
            setting.setJavaScriptEnabled(true);
            setting.setDomStorageEnabled(true);
            // Zoom stays supported for gestures while the on-screen zoom buttons are turned off.
            setting.setJavaScriptCanOpenWindowsAutomatically(true);
            setting.setSupportZoom(true);
            setting.setBuiltInZoomControls(false);

            this.setDefaultWebViewClient(webView);
        } catch (Exception e)
        {
            AppSession.logError("CustomWebView : initWebView", e);
        }
        AppSession.gmt();
    }

    private void onOrientationButtonClick(View view)
    {
        try
        {
            AppSession.logDebug("onBtnOrientationClickEventHandler.onClick : _orientationMode = " + orientationMode);

            if (orientationMode == 1)
            {
                changeOrientation();
            }
            else if (orientationMode == 2)
            {
                AppSession.showWebviewDialogWithOptions(currentUrl, "", eventHandler, false, false, true, orientationOnDialog);
            }
        }
        catch (Exception e)
        {
            AppSession.logError("CustomWebView : onBtnOrientationClickEventHandler.onClick", e);
        }
    }

    public void changeOrientation()
    {
        try
        {
            AppSession.logDebug("ChangeOrientation");

            // Toggles from the stored value, so after setOrientation(0) (landscape) the next call
            // switches to portrait. Any value other than portrait becomes portrait.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            else
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }

            AppSession.mainActivity.setRequestedOrientation(orientation);
        }
        catch (Exception e)
        {
            AppSession.logError("ChangeOrientation", e);
        }
    }

    public WebViewClient createWebViewClient()
    {
        // Each call returns a new client. It clears history as resources load and when pages
        // finish, so the back stack stays empty.
        return new WebViewClient()
        {
            @Override
            public void onLoadResource(WebView view, String url)
            {
                view.clearHistory();
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                view.clearHistory();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                AppSession.logDebug("CustomWebView.shouldOverrideUrlLoading");
                // A link ending in ".pdf" that is not already wrapped in one of the four viewer
                // prefixes is opened in a dialog through the embedded viewer URL. The page in this
                // view stays where it is.
                if (url.endsWith(".pdf") &&
                        !url.startsWith("http://docs.google.com/gview?embedded=true&url=") &&
                        !url.startsWith("http://docs.google.com/viewerng/viewer?url=") &&
                        !url.startsWith("https://docs.google.com/gview?embedded=true&url=") &&
                        !url.startsWith("https://docs.google.com/viewerng/viewer?url=")
                )
                {
                    String newUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
                    AppSession.showWebviewDialog(newUrl);
                }
                else
                {
                    // Loading the blank page first drops the old content before the new URL loads
                    // into the same view.
                    view.loadUrl("about:blank");
                    view.loadUrl(url);
                }
                // Always true, so the view never follows a link by itself. Every navigation goes
                // through the branches above.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // The handler goes to the session's dialog, and super is not called. The default
                // behaviour, which cancels the load, is therefore skipped.
                AppSession.showSslErrorDialog(getContext(), handler, error);
            }
        };
    }

    public void reload()
    {
        try
        {
            // Blanks and hides the active view and flips the tag, so the lookup below returns the
            // other view. For example, starting on view 1, the URL loads into view 2.
            stopLoading();

            WebView currentWebView = getCurrentWebView();
            AppSession.logDebug("Reload : " + currentWebView.getTag());

            if (currentUrl.equals(""))
            {
                // With an empty URL, both views stay hidden, because stopLoading already hid the
                // one that was active.
                noDataText.setVisibility(View.VISIBLE);
            }
            else
            {
                noDataText.setVisibility(View.INVISIBLE);
                currentWebView.loadUrl(currentUrl);
                currentWebView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e)
        {
            AppSession.logError("CustomWebView : Reload", e);
        }
    }

    public void loadUrl2(String url)
    {
        try
        {
            // Stores the URL first, because reload reads only currentUrl.
            setUrl(url);
            reload();
        }
        catch (Exception e)
        {
            AppSession.logError("CustomWebView(url) : Reload", e);
        }
    }

    public void setUrl(String url)
    {
        currentUrl = url;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public int getOrientationMode()
    {
        return orientationMode;
    }

    public void stopLoading()
    {
        try
        {
            WebView currentWebView = getCurrentWebView();

            // Loading the blank page after stopping frees this view's content before it is hidden
            // and swapped out.
            currentWebView.stopLoading();
            currentWebView.loadUrl("about:blank");
            currentWebView.setVisibility(View.INVISIBLE);

            switchWebView();
        }
        catch (Exception e)
        {
            AppSession.logError("CustomWebView : StopLoading", e);
        }
    }

    public void callJs(String script)
    {
        try
        {
            // An empty script is skipped. A null script throws, and the catch below logs it.
            if (!script.equals(""))
            {
                WebView currentWebView = getCurrentWebView();

                // The script runs in whichever view reload last made visible. The string is passed
                // to loadUrl as it stands.
                currentWebView.loadUrl(script);
            }
        }
        catch (Exception e)
        {
            AppSession.logError("CustomWebView : CallJs", e);
        }
    }

    public void resetWebViewClients()
    {
        // Gives each view its own new default client. This undoes a shared client set through
        // setWebViewClient.
        setDefaultWebViewClient(webView1);
        setDefaultWebViewClient(webView2);
    }

    public void setClientOn(WebView webView, WebViewClient client)
    {
        webView.setWebViewClient(client);
    }

    public void setDefaultWebViewClient(WebView webView)
    {
        webView.setWebViewClient(createWebViewClient());
    }

    public void setOnBtnOrientationClickEventHandler(View.OnClickListener listener)
    {
        orientationClickListener = listener;
        // Replaces the built-in handler, so the mode-based behaviour in onOrientationButtonClick
        // no longer runs on click.
        orientationButton.setOnClickListener(orientationClickListener);
    }

    public void setOrientation(int orientation)
    {
        // Only stores the value. The activity changes only on the next changeOrientation, or when
        // a new view is built.
        this.orientation = orientation;
    }

    public void setOrientationMode(int orientationMode)
    {
        this.orientationMode = orientationMode;
        // Button visibility follows the mode right away. Mode 2 also makes sure the dialog
        // listener exists before the next click.
        setShowChangeOrientation(this.orientationMode != 0);

        if (this.orientationMode == 2)
        {
            createEventHandler();
        }
    }

    public void setOrientationOnDialog(int orientation)
    {
        // Read only when the next dialog opens in mode 2.
        this.orientationOnDialog = orientation;
    }

    @SuppressLint("RestrictedApi")
    public void setShowChangeOrientation(boolean isShow)
    {
        // GONE, rather than INVISIBLE, removes the button from the frame's layout.
        orientationButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setWebViewClient(WebViewClient client)
    {
        // Both views receive the same client instance.
        setClientOn(webView2, client);
        setClientOn(webView1, client);
    }

}
