/*
 * Shows a web page in a full-screen dialog and lets that page send an accept back through a
 * JavaScript bridge. The URL, a follow-up script and a screen orientation arrive as fragment
 * arguments and are read in onCreate. onCreateView inflates the layout, sets up the WebView, which
 * loads the URL, and applies the orientation; onDismiss puts the main activity's earlier
 * orientation back. Page callbacks record whether the current page shares the scheme, host and
 * port of the configured URL, and acceptPDPAFromWeb acts only while that flag is set. An accept
 * starts a background save and tells the listener; the save's completion slides the dialog out and
 * dismisses it.
 */
package com.belronia.i2trade.DroidExtra.twofa;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.format.TradeHelper;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

public class PdpaWebviewDialogFragment extends DialogFragment {
    /**
     * Callbacks for the host: onClose runs at the start of every animated dismissal, and onAccept
     * runs when a page from the matching origin reports an accept.
     */
    public interface OnPdpaListener {
        void onClose();

        void onAccept(PdpaWebviewDialogFragment webviewDialogFragment);
    }

    private WebView webView;
    private String url, javascript;

    private FloatingActionButton orientationButton;
    private OnPdpaListener listener;
    private boolean showBackButton = false, showReloadButton = false, showOrientationButton = false;

    private View decorView, rootView;

    /**
     * Written by the WebViewClient callbacks on the UI thread and read by acceptPDPAFromWeb, which
     * the WebView calls on its own background thread; volatile makes the latest origin check
     * visible there.
     */
    private volatile boolean pageFromPdpaOrigin = false;

    /**
     * originalOrientation is what the main activity had requested before this dialog, and
     * orientation is what this dialog asks for; both stay portrait when the arguments or the
     * activity are unavailable.
     */
    private int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    private boolean isPageFromPdpaOrigin(String pageUrl) {
        if (pageUrl == null || url == null)
            return false;
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(url);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    private String getOpenPdfUrl(String mUrl) {
        try {
            if (mUrl != null && (mUrl.endsWith(".pdf") && !(mUrl.startsWith("http://docs.google.com/gview?embedded=true&url=") || mUrl.startsWith("http://docs.google.com/viewerng/viewer?url=") || mUrl.startsWith("https://docs.google.com/gview?embedded=true&url=") || mUrl.startsWith("https://docs.google.com/viewerng/viewer?url=")))) {
                mUrl = "https://docs.google.com/gview?embedded=true&url=" + mUrl;
            }


        } catch (Exception e) {
            AppSession.logError("getOpenPdfUrl:url", e);
        }
        return mUrl;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "ClickableViewAccessibility"})
    private void initWebView() {
        try {
            AppSession.logDebug("WebviewFragment : initWebView");

            // Needs rootView, so this must run after the layout is inflated in onCreateView.
            webView = (WebView) rootView.findViewById(R.id.webviewPDPADialogFragment);

            int layerType;
            // Hardware layers from KitKat on, software layers on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                layerType = View.LAYER_TYPE_HARDWARE;
            } else {
                layerType = View.LAYER_TYPE_SOFTWARE;

            }
            webView.setLayerType(layerType, null);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // No cache, so each load fetches the page again from the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setBackgroundColor(Color.TRANSPARENT);

            // Exposes this fragment to page scripts as WebViewJS; from API 17 on, scripts can call
            // only methods marked @JavascriptInterface, here acceptPDPAFromWeb.
            webView.addJavascriptInterface(this, "WebViewJS");
            // WebViewClient to open files in PDF Viewer
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The flag is refreshed as each load begins, so it turns false as soon as a
                    // navigation to another origin starts.
                    pageFromPdpaOrigin = isPageFromPdpaOrigin(url);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Rechecked with the URL reported when the load finishes.
                    pageFromPdpaOrigin = isPageFromPdpaOrigin(url);
                    // The script runs once, after the first finished page whose URL is not the
                    // script text itself, and is then cleared so later pages do not repeat it.
                    if (!javascript.equals("") && !url.equals(javascript))
                        view.loadUrl(javascript);
                    javascript = "";
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The SSL decision is left to the shared dialog, which receives the handler so
                    // it can proceed or cancel.
                    AppSession.showSslErrorDialog(getActivity(), handler, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every in-page navigation is taken over: the view goes to about:blank, which
                    // clears the origin flag in onPageStarted, then to the target, with .pdf links
                    // wrapped as in getOpenPdfUrl.
                    view.loadUrl("about:blank");
                    if (url.endsWith(".pdf") && !(url.startsWith("http://docs.google.com/gview?embedded=true&url=") || url.startsWith("http://docs.google.com/viewerng/viewer?url=") || url.startsWith("https://docs.google.com/gview?embedded=true&url=") || url.startsWith("https://docs.google.com/viewerng/viewer?url=")))
                        view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                    else
                        view.loadUrl(url);
                    // true tells the WebView that the app has handled the navigation, so it does
                    // not load the URL itself.
                    return true;
                }
            };
            webView.setWebViewClient(webViewClient);

            // Starts the first load; a failure anywhere above is only logged and leaves the dialog
            // without a page.
            reloadPage();
        } catch (Exception e) {
            AppSession.logError("initWebView", e);
        }
        AppSession.getUsedMemory();
    }

    /**
     * The values go into the arguments Bundle so they survive fragment recreation; onCreate reads
     * them back under the same keys.
     */
    public static PdpaWebviewDialogFragment newInstance(String url, String javascript, int orientation) {
        AppSession.logDebug("WebviewFragment");
        PdpaWebviewDialogFragment f = new PdpaWebviewDialogFragment();
        Bundle b = new Bundle();
        b.putString("PARAM_URL", url);
        b.putString("PARAM_JAVASCRIPT", javascript);
        b.putInt("PARAM_ORIENTATION", orientation);

        f.setArguments(b);
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppSession.logDebug("onStart");
        Dialog dialog = getDialog();
        // Without a window nothing below runs, including the cancel listener.
        Window win = TradeHelper.getDialogWindow(getDialog());
        if (win != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to the full screen width and height.
            win.setLayout(width, height);
            decorView = win.getDecorView();
            AppSession.logDebug("width = " + decorView.getWidth());
            // The entrance starts offset horizontally by AppSession.chartMinZoom and slides to 0
            // while fading in from transparent; dismissWithAnimation plays the same values in
            // reverse.
            float startX = AppSession.chartMinZoom;
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(decorView,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_X, startX, 0),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1F));
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            objectAnimator.setDuration(500);  // 0.5 second
            objectAnimator.start();
            if (dialog != null) {
                // Cancel events go through the animated exit instead of closing at once;
                // setCancelable(false) in onCreate keeps back presses and outside touches from
                // cancelling.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppSession.logDebug("onCancel");
                        dismissWithAnimation();
                    }
                });
            }
        }
    }

    /**
     * Requests the orientation on AppSession.mainActivity rather than on this fragment's host;
     * failures such as a missing activity are only logged.
     */
    public void setScreenOrientation(int orientation) {
        try {
            AppSession.mainActivity.setRequestedOrientation(orientation);
        } catch (Exception e) {
            AppSession.logError("ChangeRotation", e);
        }
    }

    /**
     * onClose fires before the animation starts, and dismiss() follows only when the 500 ms exit
     * ends. Without a window the listener is still told, but this method dismisses nothing.
     */
    public void dismissWithAnimation() {
        try {
            if (listener != null)
                listener.onClose();

            Window win = TradeHelper.getDialogWindow(getDialog());
            if (win != null) {
                decorView = win.getDecorView();

                float width = AppSession.chartMinZoom;
                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(decorView,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, width),
                        PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0));
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dismiss();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                objectAnimator.setDuration(500);
                objectAnimator.start();
            }
        } catch (Exception e) {
            AppSession.logError("Reload:url", e);
        }
    }

    /**
     * Stops any load in progress and loads url from the start; an empty url does nothing, and a
     * null url throws inside the try and is only logged.
     */
    public void reloadPage() {
        try {
            AppSession.logDebug("WebviewFragment : Reload = " + url);

            if (!url.equals("")) {
                webView.stopLoading();
                webView.loadUrl(url);
            }
        } catch (Exception e) {
            AppSession.logError("Reload", e);
        }
    }

    @JavascriptInterface
    public void acceptPDPAFromWeb(String is_accepted) {
        try {
            AppSession.logDebug("acceptPDPAFromWeb PDPA " + is_accepted);
            if (!pageFromPdpaOrigin)
                return;
            if (is_accepted.toLowerCase().equals("accept")) {
                new BackgroundTask().execute(saveUserTask, "");

                if (listener != null)
                    listener.onAccept(this);

            }

        } catch (Exception e) {
            AppSession.logError("acceptPDPAFromWeb", e);
        }
    }

    public void setListener(OnPdpaListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            AppSession.logDebug("onCreate");
            // The style has to be set here, before the dialog is created.
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
            if (getArguments() != null) {
                // PDF links are wrapped before they are stored, so reloadPage loads the viewer URL
                // and the origin check compares pages with the viewer's scheme and host.
                url = getOpenPdfUrl(getArguments().getString("PARAM_URL"));
                javascript = getArguments().getString("PARAM_JAVASCRIPT");
                orientation = getArguments().getInt("PARAM_ORIENTATION");
            }
            // Read after the arguments; if this throws, originalOrientation keeps its portrait
            // default.
            originalOrientation = AppSession.mainActivity.getRequestedOrientation();
            // Back presses and outside touches cannot close the dialog; it closes through an
            // accept or a call to dismissWithAnimation.
            setCancelable(false);
        } catch (Exception e) {
            AppSession.logError("onCreate", e);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            AppSession.logDebug("onConfigurationChanged");
            // Only landscape and portrait change the icon; other values leave it as it is, and any
            // failure is only logged.
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientationButton.setImageResource(R.drawable.rotate_to_portrait);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    orientationButton.setImageResource(R.drawable.rotate_to_landscape);
                    break;
            }
        } catch (Exception e) {
            AppSession.logError("onConfigurationChanged", e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            // Undoes only a change that onCreateView made; when the dialog's orientation already
            // matched, nothing is requested.
            if (originalOrientation != orientation)
                setScreenOrientation(originalOrientation);
        } catch (Exception e) {
            AppSession.logError("WebviewFragment : onDismiss", e);
        }
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_webview_pdpa, container, false);

        initWebView();

        // Requests the dialog's orientation only when it differs from what the activity had, the
        // same test onDismiss uses to restore it.
        if (originalOrientation != orientation)
            AppSession.mainActivity.setRequestedOrientation(orientation);
        return rootView;
    }

    /**
     * Saves the accept for AppSession.loginUserId off the main thread and then closes the dialog.
     */
    private class SavePDPAUserListener implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... args) {
            boolean result = false;
            try {
                // An exception, including one from a null reply, is logged and leaves the result
                // false.
                result = !AppSession.loginServerApi.savePdpaUser(AppSession.loginUserId).equals("ok");
            } catch (Exception e) {
                AppSession.logError("SavePDPAUserListener.doWork", e);
            }
            return result;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                dismissWithAnimation();
            } catch (Exception e) {
                AppSession.logError("SavePDPAUserListener.doWorkCompleted", e);
            }
        }
    }

    /**
     * A single instance that every accept passes to a new BackgroundTask.
     */
    private final SavePDPAUserListener saveUserTask = new SavePDPAUserListener();
}
