/*
 * Asks the user to type the password of a saved login again before accepting a fingerprint
 * disclaimer, and reports the choice through DisclaimerListener. onAgreeClicked encrypts the typed
 * password with CryptoUtil and compares the result with LoginConfig.password, so the stored value
 * must already be in that encrypted form. Agree closes the dialog only on a match, while Disagree
 * notifies the listener and closes.
 */
package com.belronia.i2trade.DroidExtra.fingerprint;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.CryptoUtil;
import app.auth.LoginConfig;

public class FingerprintDisclaimerDialog extends Dialog {

    private final LoginConfig userInfo;
    private final DisclaimerListener listener;
    private EditText passwordInput;

    public FingerprintDisclaimerDialog(Context context, LoginConfig userInfo, DisclaimerListener listener) {
        super(context);
        this.listener = listener;
        this.userInfo = userInfo;
    }

    /**
     * The input is trimmed before encrypting, so leading and trailing spaces are ignored. If
     * encrypt returns null, nothing happens: no error is shown and the dialog stays open. A
     * mismatch sets an error on the field and also keeps the dialog open.
     */
    private void onAgreeClicked(View v) {
        String password = CryptoUtil.encrypt(passwordInput.getText().toString().trim());
        if (password != null) {
            if (password.equals("")) {
                passwordInput.setError("Please fill password!");
            } else {
                if (!password.equals(userInfo.password)) {
                    passwordInput.setError("Invalid password!");
                } else {
                    if (listener != null)
                        listener.onAgree();

                    dismiss();
                }
            }
        }
    }

    private void onDisagreeClicked(View v) {
        if (listener != null)
            listener.onDisagree();

        dismiss();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_fingerprint_disclaimer);
        TextView userLabel = findViewById(R.id.txtFingerDisUser);
        userLabel.setText("User : " + userInfo.userId + " Broker : " + userInfo.brokerName);

        passwordInput = findViewById(R.id.tbFingerDisPassword);
        Button agreeButton = findViewById(R.id.btnFingerDisAgree);
        agreeButton.setOnClickListener(this::onAgreeClicked);
        Button disagreeButton = findViewById(R.id.btnFingerDisDisagree);
        disagreeButton.setOnClickListener(this::onDisagreeClicked);
        // Focus goes straight to the password field.
        passwordInput.requestFocus();
    }

    public interface DisclaimerListener {
        void onDisagree();

        void onAgree();
    }

}
