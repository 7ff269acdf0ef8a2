/*
 * Shows a web page in a full-screen dialog with floating back, reload and orientation buttons.
 * Arguments from the two factory methods are read in onCreate. onCreateView wires the buttons,
 * shows or hides them, sets up the WebView, which loads the URL, and requests the dialog's
 * orientation from the main activity. Each button click goes to the listener when one is set, and
 * otherwise to the built-in action if that button is enabled. The dialog slides in on start and
 * slides out before dismissing; pausing restores the activity's earlier orientation and closes the
 * dialog.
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
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class WebviewDialogFragment extends DialogFragment {
    /**
     * Host callbacks: when a listener is set, the three button callbacks replace the built-in
     * back, reload and rotate actions, and onClose runs at the start of each animated dismissal.
     */
    public interface OnDialogActionListener {
        void onClose();

        void onBack(WebviewDialogFragment webviewDialogFragment);

        void onReload(WebviewDialogFragment webviewDialogFragment);

        void onOrientation(WebviewDialogFragment webviewDialogFragment);
    }

    private WebView webView;
    private String url, javascript;

    private FloatingActionButton backButton, reloadButton, orientationButton;
    private OnDialogActionListener listener;
    /**
     * Read from the arguments in onCreate; they set button visibility and decide whether a click
     * does anything when no listener is set.
     */
    private boolean showBackButton = true, showReloadButton = true, showOrientationButton = true;

    private View decorView, rootView;

    /**
     * originalOrientation is read from the main activity in onCreate. It is restored on pause and on
     * dismiss only when it differs from orientation.
     */
    private int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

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

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        try {
            AppSession.logDebug("WebviewFragment : initWebView");

            // rootView must already be inflated, so this runs from onCreateView after the buttons
            // are wired.
            webView = (WebView) rootView.findViewById(R.id.webviewDialogFragment);

            int layerType;
            // Hardware layer from KitKat on, software layer below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                layerType = View.LAYER_TYPE_HARDWARE;
            } else {
                layerType = View.LAYER_TYPE_SOFTWARE;

            }
            webView.setLayerType(layerType, null);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // No cache, so each load goes to the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setBackgroundColor(Color.TRANSPARENT);

            // WebViewClient to open files in PDF Viewer
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The follow-up script runs once, on the first finished page whose URL differs
                    // from the script text, and is cleared so later pages do not run it again.
                    if (!javascript.equals("") && !url.equals(javascript))
                        view.loadUrl(javascript);
                    javascript = "";
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The SSL decision is handed to the shared dialog together with the handler.
                    AppSession.showSslErrorDialog(getActivity(), handler, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each navigation is taken over: about:blank first, then the target, with .pdf
                    // links wrapped as in getOpenPdfUrl; returning true stops the WebView from
                    // loading the URL on its own.
                    view.loadUrl("about:blank");
                    if (url.endsWith(".pdf") && !(url.startsWith("http://docs.google.com/gview?embedded=true&url=") || url.startsWith("http://docs.google.com/viewerng/viewer?url=") || url.startsWith("https://docs.google.com/gview?embedded=true&url=") || url.startsWith("https://docs.google.com/viewerng/viewer?url=")))
                        view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                    else
                        view.loadUrl(url);
                    return true;
                }
            };
            webView.setWebViewClient(webViewClient);

            reloadPage();
        } catch (Exception e) {
            AppSession.logError("initWebView", e);
        }
        // Called whether or not the setup above succeeded.
        AppSession.getUsedMemory();
    }

    /**
     * The listener takes precedence over the show flag: with a listener set, the click always goes
     * to onBack; without one, the dialog closes only when showBackButton is true.
     */
    private void onBackClicked(View v) {
        if (listener != null)
            listener.onBack(this);
        else if (showBackButton)
            dismissWithAnimation();
    }

    /**
     * Same order: onReload when a listener is set, otherwise reloadPage only if the reload button
     * is enabled.
     */
    private void onReloadClicked(View v) {
        if (listener != null)
            listener.onReload(this);
        else if (showReloadButton)
            reloadPage();
    }

    /**
     * Same order: onOrientation when a listener is set, otherwise changeRotation only if the
     * orientation button is enabled.
     */
    private void onOrientationClicked(View v) {
        if (listener != null)
            listener.onOrientation(this);
        else if (showOrientationButton)
            changeRotation();
    }

    /**
     * Cancel events are turned into the animated exit.
     */
    private void onDialogCancel(DialogInterface dialogInterface) {
        AppSession.logDebug("onCancel");
        dismissWithAnimation();
    }

    /**
     * Defaults to all three buttons shown and portrait; the values go into the arguments so they
     * survive fragment recreation and are read back in onCreate.
     */
    public static WebviewDialogFragment newInstance(String url, String javascript) {
        AppSession.logDebug("WebviewFragment");
        WebviewDialogFragment f = new WebviewDialogFragment();
        Bundle b = new Bundle();
        b.putString("PARAM_URL", url);
        b.putString("PARAM_JAVASCRIPT", javascript);
        b.putBoolean("PARAM_SHOW_BACK", true);
        b.putBoolean("PARAM_SHOW_RELOAD", true);
        b.putBoolean("PARAM_SHOW_ORIENTATION", true);
        b.putInt("PARAM_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        b.putInt("PARAM_ANIMATION", R.style.AppTheme_Slide);

        f.setArguments(b);
        return f;
    }

    /**
     * Like newInstance, except that the caller picks button visibility and the orientation
     * requested while the dialog is open.
     */
    public static WebviewDialogFragment newInstanceWithOptions(String url, String javascript, boolean showBackButton, boolean showReloadButton, boolean showOrientationButton, int orientation) {
        AppSession.logDebug("WebviewFragment");
        WebviewDialogFragment f = new WebviewDialogFragment();
        Bundle b = new Bundle();
        b.putString("PARAM_URL", url);
        b.putString("PARAM_JAVASCRIPT", javascript);
        b.putBoolean("PARAM_SHOW_BACK", showBackButton);
        b.putBoolean("PARAM_SHOW_RELOAD", showReloadButton);
        b.putBoolean("PARAM_SHOW_ORIENTATION", showOrientationButton);
        b.putInt("PARAM_ORIENTATION", orientation);
        f.setArguments(b);
        return f;
    }

    /**
     * GONE takes the view out of layout, so a hidden button leaves no gap.
     */
    private void setVisible(View view, boolean show) {
        if (show)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pausing, for example when the app goes to the background, also closes the dialog, so
            // it does not reappear on resume; dismiss() then runs the onDismiss check as well.
            if (originalOrientation != orientation)
                setScreenOrientation(originalOrientation);
            dismiss();
        } catch (Exception e) {
            AppSession.logError("onPause", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppSession.logDebug("onStart");
        Dialog dialog = getDialog();
        // Without a window, neither the animation nor the cancel listener is set up.
        Window win = TradeHelper.getDialogWindow(getDialog());
        if (win != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to the full screen width and height.
            win.setLayout(width, height);
            decorView = win.getDecorView();
            AppSession.logDebug("width = " + decorView.getWidth());
            // Slides in from an x offset of AppSession.chartMinZoom to 0 while alpha goes from 0
            // to 1 over 500 ms; dismissWithAnimation plays the reverse.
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
                dialog.setOnCancelListener(dlg -> {
                    onDialogCancel(dlg);
                });
            }
        }
    }

    /**
     * Toggles between portrait and landscape; any other stored value, such as sensor, becomes
     * portrait. Because orientation is updated, the restore on dismissal follows it: with an
     * original of portrait, one toggle leaves landscape and dismissing requests portrait again,
     * while two toggles match the original and nothing is requested.
     */
    public void changeRotation() {
        try {
            AppSession.logDebug("ChangeRotation");
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setScreenOrientation(orientation);
        } catch (Exception e) {
            AppSession.logError("ChangeRotation", e);
        }
    }

    /**
     * Requests on AppSession.mainActivity rather than the fragment's host; failures are only
     * logged.
     */
    public void setScreenOrientation(int orientation) {
        try {
            AppSession.mainActivity.setRequestedOrientation(orientation);
        } catch (Exception e) {
            AppSession.logError("ChangeRotation", e);
        }
    }

    /**
     * onClose fires first, then the dialog slides and fades out, and dismiss() runs when the 500
     * ms animation ends. Without a window the listener is still told, but nothing is dismissed
     * here.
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
     * Stops any current load and loads url again; an empty url does nothing, and a null url throws
     * inside the try and is only logged.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSession.logDebug("onCreate");
        // Set in onCreate because the style must be in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
        if (getArguments() != null) {
            url = getOpenPdfUrl(getArguments().getString("PARAM_URL"));
            javascript = getArguments().getString("PARAM_JAVASCRIPT");
            // A Bundle without these keys gives false and 0, so no buttons show; with no Bundle at
            // all the field defaults stay.
            showBackButton = getArguments().getBoolean("PARAM_SHOW_BACK");
            showReloadButton = getArguments().getBoolean("PARAM_SHOW_RELOAD");
            showOrientationButton = getArguments().getBoolean("PARAM_SHOW_ORIENTATION");
            orientation = getArguments().getInt("PARAM_ORIENTATION");
        }
        // Captured after the arguments so that onCreateView and the restores can compare it with
        // orientation.
        originalOrientation = AppSession.mainActivity.getRequestedOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            AppSession.logDebug("onConfigurationChanged");
            // The icon offers the other orientation; values other than landscape and portrait
            // leave it unchanged. Before onCreateView the button is null, and the failure is only
            // logged.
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

    /**
     * Restores the orientation on every dismissal path, including paths that skip onPause.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            if (originalOrientation != orientation)
                setScreenOrientation(originalOrientation);
        } catch (Exception e) {
            AppSession.logError("WebviewFragment : onDismiss", e);
        }
        super.onDismiss(dialog);
    }

    public void setListener(OnDialogActionListener listener) {
        this.listener = listener;
    }

    /**
     * These three setters need onCreateView to have found the buttons; before that the fields are
     * null and setVisible throws.
     */
    public void setBackButtonVisible(boolean show) {
        setVisible(backButton, show);

    }

    public void setReloadButtonVisible(boolean show) {
        setVisible(reloadButton, show);
    }

    public void setOrientationButtonVisible(boolean show) {
        setVisible(orientationButton, show);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_webview, container, false);
        // The buttons are wired and shown or hidden before initWebView, so they are in place even
        // if WebView setup fails.
        backButton = rootView.findViewById(R.id.btnWebDialogBack);
        backButton.setOnClickListener(v -> onBackClicked(v));
        setBackButtonVisible(showBackButton);
        reloadButton = rootView.findViewById(R.id.btnWebDialogReload);
        reloadButton.setOnClickListener(v -> onReloadClicked(v));
        setReloadButtonVisible(showReloadButton);
        orientationButton = rootView.findViewById(R.id.btnWebDialogOrientation);
        orientationButton.setOnClickListener(v -> onOrientationClicked(v));
        setOrientationButtonVisible(showOrientationButton);

        initWebView();

        // Requests the dialog's orientation only when it differs from the activity's, the same
        // test that each restore uses.
        if (originalOrientation != orientation)
            AppSession.mainActivity.setRequestedOrientation(orientation);
        return rootView;
    }

}
