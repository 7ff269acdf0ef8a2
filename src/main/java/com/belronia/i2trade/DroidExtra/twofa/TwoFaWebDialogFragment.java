/*
 * Runs a two-factor OTP flow inside a full-screen dialog that hosts a WebView. The page sends
 * plain-text commands to TwoFAFromWeb through the "WebViewJS" bridge: yes, no, resend, otp:<code>,
 * enable and skip. The fragment answers by running send, verify or skip requests on BackgroundTask
 * workers and reports each outcome through TwoFaCallback. A successful send stores the reference
 * code and broker parameters that the verify request reuses, then moves the page to its verify
 * step and starts a cooldown timer. Build the dialog with newInstance and call setCallback before
 * the page can fire; onCreateView may rotate the screen and onDismiss restores the original
 * orientation.
 */
package com.belronia.i2trade.DroidExtra.twofa;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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

import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.CryptoUtil;
import app.data.DataSet;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.util.ArrayList;

public class TwoFaWebDialogFragment extends DialogFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate, so the arguments survive the
     * fragment being recreated.
     */
    private static final String PARAM_URL = "PARAM_URL";
    private static final String PARAM_JAVASCRIPT = "PARAM_JAVASCRIPT";
    private static final String PARAM_ORIENTATION = "PARAM_ORIENTATION";
    private View rootView;
    private String url;
    private String javascript;
    private WebView webView;
    /**
     * Replaced in onCreate with the activity's requested orientation. It is compared with
     * targetOrientation to decide whether to rotate on open and restore on dismiss.
     */
    private int originalOrientation = Configuration.ORIENTATION_PORTRAIT;
    private int targetOrientation = Configuration.ORIENTATION_PORTRAIT;
    private MainActivity mainActivity;
    /**
     * Counts sends that returned code "0" since the page last answered yes or no. updateCooldown
     * compares it with AppSession.retryAttempts.
     */
    private int resendCount = 0;
    /**
     * The listeners are built once and reused, while their tasks are created lazily on first use.
     */
    private final TwoFaWebDialogFragment.SendOtpListener sendOtpListener = new TwoFaWebDialogFragment.SendOtpListener();
    private BackgroundTask sendOtpTask;
    /**
     * Seconds left before the page allows a resend. The countdown timer keeps it current, and it
     * is passed encrypted to the verify page, so a reload resumes from the remaining time.
     */
    private long cooldownSeconds = AppSession.timeoutSeconds * 1L;
    private CountDownTimer countdownTimer = null;
    private final TwoFaWebDialogFragment.VerifyOtpListener verifyOtpListener = new TwoFaWebDialogFragment.VerifyOtpListener();
    private final TwoFaWebDialogFragment.SkipOtpListener skipOtpListener = new TwoFaWebDialogFragment.SkipOtpListener();
    private BackgroundTask verifyOtpTask;
    private TwoFaWebDialogFragment.TwoFaCallback callback;
    /**
     * Taken from the "message" field of a send response and cleared at the start of every send
     * result. It is passed unencrypted to the verify request and encrypted in the verify page URL.
     */
    private String refCode;
    /**
     * Rebuilt from scratch on every send result and joined with "|" for the verify request.
     */
    private ArrayList<String> brokerParams;

    /**
     * Encrypts the account name, refCode and the remaining cooldown for use in a URL. It then
     * points the page at AppSession.quoteChange with page=2 and restarts the countdown. It runs
     * after a successful send and after a rejected OTP, so a rejected OTP keeps the remaining
     * cooldown instead of resetting it. If any step throws, the error is logged and the page is
     * not reloaded.
     */
    private void reloadVerifyPage() {
        try {
            String phoneNO =
                CryptoUtil.encryptForUrl(
                    AppSession.lastAccountName, "AES/CBC/PKCS7Padding",
                    "YOUR_32_BYTE_AES_KEY_PLACEHOLDER", "YOUR_16_BYTE_IV_");
            String refCodeEnc =
                CryptoUtil.encryptForUrl(
                    this.refCode, "AES/CBC/PKCS7Padding", "YOUR_32_BYTE_AES_KEY_PLACEHOLDER",
                    "YOUR_16_BYTE_IV_");
            String cooldownEnc =
                CryptoUtil.encryptForUrl(
                    String.valueOf(this.cooldownSeconds), "AES/CBC/PKCS7Padding",
                    "YOUR_32_BYTE_AES_KEY_PLACEHOLDER", "YOUR_16_BYTE_IV_");
            this.reloadUrl(
                AppSession.quoteChange + "?phoneNO=" + phoneNO + "&device=" + AppSession.deviceId
                    + "&refCode=" + refCodeEnc + "&page=2" + "&cooldown=" + cooldownEnc);
            // The URL already carries the cooldown value from before this restart, so the page and
            // the timer start from the same number.
            startCountdown();
        } catch (Exception ex) {
            AppSession.logError("ReloadVerifyPage", ex);
        }
    }

    /**
     * updateCooldown runs before the resend, so it sees the count before that send's success
     * increments it. Example with retryAttempts 3: "yes" sends and the count becomes 1, and the
     * next two resends use timeoutSeconds. Once the count reaches 3, each further resend uses
     * refreshIntervalSeconds.
     */
    private void updateCooldown() {
        cooldownSeconds = resendCount >= AppSession.retryAttempts
            ? AppSession.refreshIntervalSeconds
            : AppSession.timeoutSeconds;
    }

    /**
     * One shared task per fragment. While it is running, further calls are ignored, so a double
     * tap does not send two OTPs. SendOtpListener never reads the "" argument.
     */
    private void sendOtp() {
        try {
            if (sendOtpTask == null) {
                sendOtpTask = new BackgroundTask();
            }
            if (!sendOtpTask.running) {
                sendOtpTask.execute(sendOtpListener, "");
            }
        } catch (Exception ex) {
            AppSession.logError("SendOTP", ex);
        }
    }

    /**
     * Cancels any previous timer first so that only one timer writes cooldownSeconds. Each tick
     * stores the whole seconds left: from 60 s, a tick with about 59000 ms left stores 59.
     * onFinish leaves the value at the last tick.
     */
    private void startCountdown() {
        try {
            stopCountdown();
            countdownTimer = new CountDownTimer(1000L * cooldownSeconds, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    cooldownSeconds = millisUntilFinished / 1000;
                }

                @Override
                public void onFinish() {

                }
            }.start();
        } catch (Exception ex) {
            AppSession.logError("countDownTimer.StartCountdown", ex);
        }
    }

    private void stopCountdown() {
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
        } catch (Exception ex) {
            AppSession.logError("countDownTimer.StopCountdown", ex);
        }
    }

    private String toPdfViewerUrl(String inputUrl) {
        try {
            if (null != inputUrl && inputUrl.endsWith(".pdf")
                && !inputUrl.startsWith("http://docs.google.com/gview?embedded=true&url=")
                && !inputUrl.startsWith("http://docs.google.com/viewerng/viewer?url=")
                && !inputUrl.startsWith("https://docs.google.com/gview?embedded=true&url=")
                && !inputUrl.startsWith("https://docs.google.com/viewerng/viewer?url=")) {
                return "https://docs.google.com/gview?embedded=true&url=" + inputUrl;
            } else {
                return inputUrl;
            }
        } catch (Exception ex) {
            AppSession.logError("getOpenPdfUrl:url", ex);
        }
        return inputUrl;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "ClickableViewAccessibility"})
    private void initWebView() {
        try {
            AppSession.logDebug("WebviewFragment : initWebView");
            webView = rootView.findViewById(R.id.webview2FADialogFragment);

            // A hardware layer is used on KitKat and later, and a software layer below that.
            webView.setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // Always load from the network, never from the cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // A transparent background lets the dialog theme show through behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);

            // The page sees this object as WebViewJS. On API 17 and later only
            // @JavascriptInterface methods, here TwoFAFromWeb, can be called from script.
            webView.addJavascriptInterface(this, "WebViewJS");

            WebViewClient webViewClient =
                new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {

                        // The javascript argument runs once, after the first page finishes
                        // loading, unless it equals the loaded URL. It is then cleared so later
                        // loads, such as the verify page, do not run it again.
                        if (!javascript.equals("") && !url.equals(javascript)) {
                            view.loadUrl(javascript);
                        }

                        javascript = "";
                    }

                    @Override
                    public void onReceivedSslError(
                        WebView view, SslErrorHandler handler, SslError error) {
                        // The SSL handler goes to the shared AppSession dialog, which decides
                        // whether to proceed or cancel.
                        AppSession.showSslErrorDialog(getActivity(), handler, error);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        webView.loadUrl("about:blank");
                        if (url.endsWith(".pdf")
                            && !url.startsWith("http://docs.google.com/gview?embedded=true&url=")
                            && !url.startsWith("http://docs.google.com/viewerng/viewer?url=")
                            && !url.startsWith("https://docs.google.com/gview?embedded=true&url=")
                            && !url.startsWith("https://docs.google.com/viewerng/viewer?url=")) {
                            webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                        } else {
                            webView.loadUrl(url);
                        }

                        return true;
                    }
                };

            webView.setWebViewClient(webViewClient);
            // reload posts the load to the view's queue rather than loading right away.
            reload();
        } catch (Exception ex) {
            AppSession.logError("initWebView", ex);
        }

        AppSession.getUsedMemory();
    }

    private void reloadWebView() {
        // Stops any load in progress before loading the current url. It runs on the UI thread
        // through the post in reload.
        webView.stopLoading();
        webView.loadUrl(url);
    }

    private void onDialogCancel(DialogInterface dialog) {
        // Dismissing here also triggers onDismiss, which restores the orientation.
        AppSession.logDebug("onCancel");
        closeDialog();
    }

    public static TwoFaWebDialogFragment newInstance(
        String url, String javascript, int targetOrientation) {
        AppSession.logDebug("WebviewFragment");
        TwoFaWebDialogFragment webviewFragment = new TwoFaWebDialogFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_URL, url);
        args.putString(PARAM_JAVASCRIPT, javascript);
        args.putInt(PARAM_ORIENTATION, targetOrientation);
        webviewFragment.setArguments(args);
        return webviewFragment;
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
        // Null-checked, so when no window is found, the sizing, animation and cancel listener are
        // all skipped.
        Window window = TradeHelper.getDialogWindow(getDialog());
        if (window != null) {
            // Stretches the dialog window to fill the screen in both directions.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View gupView = window.getDecorView();
            AppSession.logDebug("width = " + gupView.getWidth());

            // The decor view slides from an x offset of AppSession.chartMinZoom pixels back to 0
            // while fading from 0 to 1 alpha, over 500 ms.
            final PropertyValuesHolder x =
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, AppSession.chartMinZoom, 0f);
            final PropertyValuesHolder y =
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);

            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(gupView, x, y);
            anim.addListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }
                });

            anim.setDuration(500);
            anim.start();
            if (null != dialog) {
                // Set again on every onStart, replacing the earlier listener.
                dialog.setOnCancelListener(
                    dialogIn -> onDialogCancel(dialogIn));
            }
        }
    }

    @JavascriptInterface
    public void TwoFAFromWeb(String value) {
        try {
            if (value.trim().equals("yes")) {
                resendCount = 0;
                sendOtp();
                // This splash is hidden by SendOtpListener.onResult.
                mainActivity.showSplashWithMessage(true, "Loading...");
                if (null != callback) {
                    callback.onYes(TwoFaWebDialogFragment.this);
                }
            } else if (value.trim().equals("no")) {
                resendCount = 0;
                // The dialog closes before the callback is told, and the failure carries
                // AppSession.defaultWarningText.
                closeDialog();
                if (null != callback) {
                    callback.onFailure(TwoFaWebDialogFragment.this, AppSession.defaultWarningText);
                }
            } else if (value.trim().equals("resend")) {
                updateCooldown();
                sendOtp();
                if (null != callback) {
                    callback.onResend(TwoFaWebDialogFragment.this);
                }
            } else if (value.trim().contains("otp:")) {
                // Splits the untrimmed value. "otp:123456" gives two parts. "otp:" gives one part,
                // because Java drops trailing empty strings, so it reports "Please fill OTP."
                // "otp: " gives a blank second part and reports "OTP is empty." "otp:1:2" gives
                // three parts and reports "Please fill OTP."
                String[] args = value.split(":");
                if (args.length == 2) {
                    if (!args[1].trim().equals("")) {

                        // The OTP is encrypted here, and the verify worker sends it to the server
                        // as otpNo.
                        String otpEnc =
                            CryptoUtil.encrypt(
                                args[1].trim(), "AES/CBC/PKCS7Padding",
                                "YOUR_32_BYTE_AES_KEY_PLACEHOLDER", "YOUR_16_BYTE_IV_");

                        if (verifyOtpTask == null) {
                            verifyOtpTask = new BackgroundTask();
                        }
                        // Same pattern as sendOtp: a verify request that is still running blocks a
                        // second submission.
                        if (!verifyOtpTask.running) {
                            verifyOtpTask.execute(verifyOtpListener, otpEnc);
                        }

                    } else {
                        if (null != callback) {
                            callback.onValidationError(TwoFaWebDialogFragment.this, "OTP is empty.");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onValidationError(TwoFaWebDialogFragment.this, "Please fill OTP.");
                    }
                }
            } else if (value.trim().contains("enable")) {
                if (null != callback) {
                    callback.onEnable(TwoFaWebDialogFragment.this);
                }
            } else if (value.trim().contains("skip")) {
                // Closes first, shows its own splash and clears useSecondarySession. Each skip
                // runs on a fresh task, so repeated skips are not blocked, and the result arrives
                // after the dialog is gone.
                closeDialog();
                mainActivity.showSplashWithMessage(true, "Authentication...");
                AppSession.useSecondarySession = false;
                new BackgroundTask().execute(skipOtpListener, "");

            }
        } catch (Exception ex) {
            AppSession.logError("TwoFAFromWeb", ex);
        }
    }

    public void changeRotation(int orientation) {
        try {
            // Acts on AppSession.mainActivity, not on getActivity().
            AppSession.mainActivity.setRequestedOrientation(orientation);
        } catch (Exception ex) {
            AppSession.logError("ChangeRotation", ex);
        }
    }

    public void closeDialog() {
        try {
            // Any exception from dismiss is logged instead of being passed to the caller.
            this.dismiss();
        } catch (Exception ex) {
            AppSession.logError("Reload:url", ex);
        }
    }

    public void reload() {
        try {
            AppSession.logDebug("WebviewFragment : Reload = " + url);
            // An empty url loads nothing. The actual load is deferred to the WebView's message
            // queue.
            if (!url.equals("")) {
                webView.post(() -> reloadWebView());
            }
        } catch (Exception ex) {
            AppSession.logError("Reload", ex);
        }
    }

    public void reloadUrl(String url) {
        try {
            // setUrl applies the PDF wrapping before reload loads the page.
            setUrl(url);
            reload();
        } catch (Exception ex) {
            AppSession.logError("Reload:url", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppSession.logDebug("onCreate");
            // Kept for showSplashWithMessage calls from the bridge and from the workers.
            mainActivity = (MainActivity) getActivity();
            setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
            if (null != getArguments()) {
                // Read only when arguments exist; url passes through the PDF wrapping.
                url = toPdfViewerUrl(getArguments().getString(PARAM_URL));
                javascript = getArguments().getString(PARAM_JAVASCRIPT);
                targetOrientation = getArguments().getInt(PARAM_ORIENTATION);
            }

            // Captured before onCreateView asks for targetOrientation, so onDismiss can put the
            // screen back.
            originalOrientation = AppSession.mainActivity.getRequestedOrientation();
            // Back presses and outside touches do not close the dialog; only page commands and
            // request results do.
            setCancelable(false);
        } catch (Exception ex) {
            AppSession.logError("onCreate", ex);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            AppSession.logDebug("onConfigurationChanged");
        } catch (Exception ex) {
            AppSession.logError("onConfigurationChanged", ex);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Restores the orientation only if it was changed on open, then lets the base class
            // finish the dismissal.
            if (originalOrientation != targetOrientation) {
                changeRotation(originalOrientation);
            }
        } catch (Exception ex) {
            AppSession.logError("WebviewFragment : onDismiss", ex);
        }
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater ui, ViewGroup rootView, Bundle sis) {

        this.rootView = ui.inflate(R.layout.dialog_webview_2fa, rootView, false);

        initWebView();
        // Rotation is requested after the WebView is set up, and only when it differs from the
        // current orientation.
        if (originalOrientation != targetOrientation) {
            AppSession.mainActivity.setRequestedOrientation(targetOrientation);
        }
        return this.rootView;
    }

    public void setCallback(TwoFaWebDialogFragment.TwoFaCallback callback) {
        this.callback = callback;
    }

    public void setUrl(String url) {
        // Stores the wrapped URL but does not load it; reloadUrl does both.
        this.url = toPdfViewerUrl(url);
    }

    /**
     * Two Factor Authentication callback
     */
    public interface TwoFaCallback {

        /**
         * Called when the page sends "enable"; the dialog stays open.
         */
        void onEnable(TwoFaWebDialogFragment instance);

        /**
         * Called right after the first send starts, before its result arrives.
         */
        void onYes(TwoFaWebDialogFragment instance);

        /**
         * Called when verify returns code "0", after the dialog closes, or when skip returns any
         * code of 0 or more.
         */
        void onSuccess(TwoFaWebDialogFragment instance, DataSet data);

        /**
         * Carries either the server's message or fixed text, such as "Send OTP failed. [10001]" or
         * "Skip OTP failed."
         */
        void onFailure(TwoFaWebDialogFragment instance, String errMessage);

        /**
         * Called for blank or malformed OTP input, or when the server rejects the OTP after the
         * verify page reloads; the dialog stays open.
         */
        void onValidationError(TwoFaWebDialogFragment instance, String errMessage);

        /**
         * Called after a resend has been started, not after it succeeds.
         */
        void onResend(TwoFaWebDialogFragment instance);

        /**
         * Called for any send response that has a Results row, even one with a non-"0" code,
         * before the dialog is closed.
         */
        void onSendOtpSuccess(TwoFaWebDialogFragment instance, DataSet data);

    }

    /**
     * Background worker listener to send OTP request
     */
    private class SendOtpListener implements BackgroundWork<String> {

        @Override
        public String doInBackground(Object... params) {
            try {
                String password = "";
                if (AppSession.currentUser != null) {
                    password = CryptoUtil.decrypt(AppSession.currentUser.password);
                }
                String response =
                    AppSession.loginServerApi.sendOtp(
                        AppSession.lastAccountCode, String.valueOf(AppSession.userBrokerId),
                        AppSession.loginUserId, password, AppSession.futuresSessionKey,
                        AppSession.getEncryptedDeviceInfo());
                return response;
            } catch (Exception ex) {
                AppSession.logError("doWork", ex);
            }
            return "";
        }

        @Override
        public void onResult(String result) {
            try {
                // Hides the splash that "yes" showed and resets refCode and brokerParams before
                // reading the first Results row.
                mainActivity.showSplashWithMessage(false, "");
                String aStr = String.valueOf(result);
                refCode = "";
                if (null != brokerParams) {
                    brokerParams.clear();
                    brokerParams = null;
                }
                brokerParams = new ArrayList<>();

                DataSet ds = new DataSet();
                DataSetParser.parseDataSet(aStr, ds);

                if (ds.containsRecord("Results")) {
                    if (ds.getRecord("Results").getRows().size() > 0) {
                        // A code of "0" means the OTP was sent. The same "message" field is used
                        // as the reference code, or as the failure text when the code is not "0".
                        String code = ds.getRecord("Results").getRow(0).lookup("code").toString().trim();
                        refCode = ds.getRecord("Results").getRow(0).lookup("message").toString().trim();
                        if (null != callback) {
                            callback.onSendOtpSuccess(TwoFaWebDialogFragment.this, ds);
                        }

                        // The order is futures session key, account code, then broker_param, each
                        // added only when non-empty. Example: key "K", empty account and param "P"
                        // are joined as "K|P" for the verify request.
                        if (!AppSession.futuresSessionKey.equals("")) {
                            brokerParams.add(AppSession.futuresSessionKey);
                        }

                        if (!AppSession.accountCode.equals("")) {
                            brokerParams.add(AppSession.accountCode);
                        }

                        String broker_param =
                            ds.getRecord("Results").getRow(0).lookup("broker_param").toString().trim();

                        if (!broker_param.equals("")) {
                            brokerParams.add(broker_param);
                        }

                        if (code.equals("0")) {
                            // Counts this successful send for updateCooldown, then shows the
                            // verify page.
                            resendCount++;
                            reloadVerifyPage();
                        } else {
                            closeDialog();

                            if (null != callback) {
                                callback.onFailure(TwoFaWebDialogFragment.this, refCode);
                            }
                        }
                    } else {
                        closeDialog();
                        if (null != callback) {
                            callback.onFailure(
                                TwoFaWebDialogFragment.this, "Send OTP failed. [10001]");
                        }
                    }
                } else {
                    closeDialog();
                    if (null != callback) {
                        callback.onFailure(TwoFaWebDialogFragment.this, "Send OTP failed. [10001]");
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("doWorkCompleted", ex);
            }
        }
    }

    /**
     * Background worker listener to verify OTP request
     */
    private class VerifyOtpListener implements BackgroundWork<String> {

        @Override
        public String doInBackground(Object... params) {
            try {

                // params[0] is the encrypted OTP passed in from TwoFAFromWeb.
                String otpNo = params[0].toString();
                String password = "";
                if (AppSession.currentUser != null) {
                    password = CryptoUtil.decrypt(AppSession.currentUser.password);
                }
                String response =
                    AppSession.loginServerApi.verifyOtp(
                        AppSession.lastAccountCode, otpNo, String.valueOf(AppSession.userBrokerId),
                        AppSession.loginUserId, password, refCode,
                        TextUtils.join("|", brokerParams), AppSession.getEncryptedDeviceInfo());
                return response;
            } catch (Exception ex) {
                AppSession.logError("VerifyOTPListener.doWork", ex);
            }
            return "";
        }

        @Override
        public void onResult(String result) {
            try {
                String aStr = String.valueOf(result);

                DataSet ds = new DataSet();
                DataSetParser.parseDataSet(aStr, ds);

                if (ds.containsRecord("Results")) {
                    if (ds.getRecord("Results").getRows().size() > 0) {
                        final String code = ds.getRecord("Results").getRow(0).lookup("code").toString().trim();
                        final String message =
                            ds.getRecord("Results").getRow(0).lookup("message").toString().trim();
                        // On code "0" the dialog closes and success is reported. Otherwise the
                        // verify page reloads with the same refCode and remaining cooldown, and
                        // the server message goes to onValidationError.
                        if (code.equals("0")) {
                            closeDialog();
                            if (null != callback) {
                                callback.onSuccess(TwoFaWebDialogFragment.this, ds);
                            }
                        } else {
                            reloadVerifyPage();
                            if (null != callback) {
                                callback.onValidationError(TwoFaWebDialogFragment.this, message);
                            }
                        }
                    } else {
                        closeDialog();
                        if (null != callback) {
                            callback.onFailure(
                                TwoFaWebDialogFragment.this, "Verify OTP failed. [20001]");
                        }
                    }
                } else {
                    closeDialog();
                    if (null != callback) {
                        callback.onFailure(
                            TwoFaWebDialogFragment.this, "Verify OTP failed. [20001]");
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("VerifyOTPListener.doWorkCompleted", ex);
            }
        }
    }

    /**
     * Background worker listener to skip OTP request
     */
    private class SkipOtpListener implements BackgroundWork<String> {

        @Override
        public String doInBackground(Object... params) {
            try {
                // Needs only the login user id and the current session id; no OTP or password is
                // sent.
                String response =
                    AppSession.loginServerApi.skipOtp(AppSession.loginUserId, AppSession.getSessionId());
                return response;
            } catch (Exception ex) {
                AppSession.logError("SkipOTPListener.doWork", ex);
            }
            return "";
        }

        @Override
        public void onResult(String result) {
            try {
                // Hides the "Authentication..." splash that the skip command showed.
                mainActivity.showSplashWithMessage(false, "");
                String aStr = String.valueOf(result);

                DataSet ds = new DataSet();
                DataSetParser.parseDataSet(aStr, ds);

                if (ds.containsRecord("Results")) {
                    if (ds.getRecord("Results").getRows().size() > 0) {
                        // Parses the code as a number. Any value of 0 or more counts as success,
                        // unlike send and verify, which need exactly "0".
                        final int resultCode =
                            ValueFormatter.toInt(
                                ds.getRecord("Results").getRow(0).lookup("code").toString().trim());
                        final String message =
                            ds.getRecord("Results").getRow(0).lookup("message").toString().trim();
                        if (resultCode >= 0) {
                            if (null != callback) {
                                callback.onSuccess(TwoFaWebDialogFragment.this, ds);
                            }
                        } else {
                            if (null != callback) {
                                callback.onFailure(TwoFaWebDialogFragment.this, message);
                            }
                        }
                    } else {
                        if (null != callback) {
                            callback.onFailure(TwoFaWebDialogFragment.this, "Skip OTP failed.");
                        }
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure(TwoFaWebDialogFragment.this, "Skip OTP failed.");
                    }
                }
            } catch (Exception ex) {
                AppSession.logError("SkipOTPListener.doWorkCompleted", ex);
            }
        }
    }
}
