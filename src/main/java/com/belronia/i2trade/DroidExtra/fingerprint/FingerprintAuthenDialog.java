/*
 * Shows a fingerprint prompt for a saved login, naming the user and broker, and reports the
 * outcome through FingerprintAuthenListener. On API 23 and above, onCreate builds the views and a
 * FingerprintHelper whose callbacks update the title and pass success, failure and errors to the
 * listener. Callers must show the dialog first, for example with showSafely, so that onCreate has
 * run, and then call checkFingerprintSupport. That call either starts authentication or turns the
 * dialog into a notice with only an OK button. Cancel, success and error code 7 all end by
 * dismissing, while stopListening cancels the scan without closing the dialog.
 */
package com.belronia.i2trade.DroidExtra.fingerprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.FingerprintHelper;
import app.auth.LoginConfig;

public class FingerprintAuthenDialog extends Dialog {

    /**
     * Kept only for the Activity check in showSafely.
     */
    private final Context context;
    private final LoginConfig userInfo;
    private final FingerprintAuthenListener listener;
    private TextView titleText;
    private TextView descriptionText;
    private TextView userLabel;
    private TextView brokerLabel;
    private Button enterButton;
    private Button cancelButton;
    /**
     * Null until onCreate, and stays null below API 23, so every use checks for null first.
     */
    private FingerprintHelper fingerprintHelper;

    public FingerprintAuthenDialog(Context context, LoginConfig userInfo, FingerprintAuthenListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.userInfo = userInfo;
    }

    /**
     * Stops any scan, notifies the listener, then closes. This is also the OK button of the
     * unsupported and not-enrolled notices, since those reuse the cancel button.
     */
    private void onCancelClicked(View v) {
        if (fingerprintHelper != null)
            fingerprintHelper.cancel();

        if (listener != null)
            listener.onCancelled();

        dismiss();
    }

    /**
     * Shows the dialog only if it is not already showing and the owning Activity is not finishing.
     * The context must be an Activity, because the cast throws ClassCastException for any other
     * Context.
     */
    public void showSafely() {
        if (!isShowing() && !(((Activity) context).isFinishing()))
            show();
    }

    /**
     * Does nothing before onCreate has built fingerprintHelper, and does nothing below API 23,
     * where it is never built. Hardware support is checked before enrollment. Either failure
     * cancels the helper, hides the user, broker and enter views and relabels Cancel as OK, so the
     * dialog becomes a notice the user can only close.
     */
    @SuppressLint("SetTextI18n")
    public void checkFingerprintSupport() {
        if (fingerprintHelper != null) {
            if (!fingerprintHelper.isFingerprintSupported()) {
                fingerprintHelper.cancel();
                titleText.setText("Not Support Fingerprint ID!");
                descriptionText.setText("This device is not support fingerprint ID!");
                userLabel.setVisibility(View.GONE);
                brokerLabel.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                cancelButton.setText("OK");

            } else if (!fingerprintHelper.hasEnrolledFingerprints()) {
                fingerprintHelper.cancel();
                titleText.setText("Enrolled Fingerprint ID is not found!");
                descriptionText.setText("Please enroll Fingerprint ID at least 1 switch_on your device.");
                userLabel.setVisibility(View.GONE);
                brokerLabel.setVisibility(View.GONE);
                enterButton.setVisibility(View.GONE);
                cancelButton.setText("OK");
            } else {
                // Reached only when the hardware is supported and at least one fingerprint is
                // enrolled.
                fingerprintHelper.authenticate();
            }
        }
    }

    /**
     * Cancels the scan but leaves the dialog open; does nothing before onCreate.
     */
    public void stopListening() {
        if (fingerprintHelper != null)
            fingerprintHelper.cancel();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_fingerprint_authen);
        titleText = findViewById(R.id.txtFingerAuthenTitle);
        descriptionText = findViewById(R.id.txtFingerAuthenDescription);
        userLabel = findViewById(R.id.txtFingerAuthenUser);
        userLabel.setText("Username : " + userInfo.userId);
        brokerLabel = findViewById(R.id.txtFingerAuthenBroker);
        brokerLabel.setText("Broker : " + userInfo.brokerName);

        enterButton = findViewById(R.id.btnFingerAuthenEnter);
        enterButton.setOnClickListener(v -> {
        });
        // The enter button stays hidden, so cancel is the only action the user sees.
        enterButton.setVisibility(View.GONE);
        cancelButton = findViewById(R.id.btnFingerAuthenCancel);
        cancelButton.setOnClickListener(this::onCancelClicked);

        // Fetched on every API level but used only when the helper is built below.
        KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // FingerprintManager needs API 23 (M). On older devices no helper is created, so the
        // dialog shows the user details and Cancel only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);

            fingerprintHelper = new FingerprintHelper(getContext(), new FingerprintHelper.AuthCallback() {

                @Override
                public void onSucceeded(FingerprintManager.AuthenticationResult result) {
                    titleText.setText("Success");
                    descriptionText.setText("Fingerprint ID recognized.");

                    // Cancels the helper before notifying and closing, so the scan ends even if
                    // dismiss throws.
                    stopListening();
                    if (listener != null) listener.onSuccess();
                    // An exception from dismiss is logged instead of escaping the callback.
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        AppSession.logError("onAuthenticationSucceeded:Dissmiss", ex);
                    }
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onFailed() {
                    // A mismatch does not cancel the scan, so the user can try again. The listener
                    // gets code -1 with a fixed message.
                    titleText.setText("Try Again");
                    if (listener != null) listener.onError(-1, "Authen Failed");
                }

                @Override
                public void onError(int i, String s) {
                    AppSession.logDebug("onAuthenticationError = " + i + "," + s);
                    // Every error is forwarded with its code and text; only code 7 also closes the
                    // dialog, and other codes leave it open.
                    if (listener != null) listener.onError(i, s);

                    if (i == 7) {  // FingerprintManager.FINGERPRINT_ERROR_LOCKOUT = 7
                        try {
                            dismiss();
                        } catch (Exception ex) {
                            AppSession.logError("onAuthenticationSucceeded:Dissmiss", ex);
                        }
                    }
                }

                // Help messages from the helper are ignored.
                @Override
                public void onHelp(int i, String s) {
                }

            }, fingerprintManager, keyguardManager);
        }
    }

    /**
     * onError receives both failed reads, as code -1, and helper errors with their own codes;
     * onSuccess comes before the dialog is dismissed.
     */
    public interface FingerprintAuthenListener {
        void onCancelled();

        void onSuccess();

        void onError(int code, String message);
    }

}
