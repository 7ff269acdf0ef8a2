/*
 * Works like the plain order confirmation but keeps the PIN in AppSession between orders. On show,
 * a non-empty saved PIN appears as the mask rather than its digits. On OK, the mask means the
 * saved PIN is used, and any other text replaces the saved PIN before the listener is told.
 */
package com.belronia.i2trade.DroidExtra.dialogs.confirm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

/**
 * Confirms an order with the PIN, which it saves in the session: a saved PIN is shown as "*****",
 * and keeping it sends the saved one.
 */
public class ConfirmOrderMobileDialog extends Dialog {
    /**
     * Only a placeholder: its value is never sent, because OK swaps it for the saved PIN.
     */
    private static final String MASK = "*****";
    private final ConfirmOrderMobileListener listener;
    private String content = "";
    private TextView contentView;
    private EditText pinEdit;

    public ConfirmOrderMobileDialog(Context context, ConfirmOrderMobileListener listener) {
        super(context);
        this.listener = listener;
    }

    // The order text to confirm.
    public void setPin(String content) {
        this.content = content;
        if (contentView != null) {
            contentView.setText(content);
        }
    }

    private void onOkClicked(View v) {
        String pin = String.valueOf(pinEdit.getText());
        // For example, a saved PIN of 1234 shows as the mask; leaving it untouched sends 1234,
        // while typing 5678 saves and sends 5678. Typing the mask itself counts as keeping the
        // saved PIN, and clearing the field saves an empty PIN, so the next showing starts blank.
        if (pin.equals(MASK)) {
            pin = AppSession.getPinCode();
        } else {
            AppSession.setPinCode(pin);
        }
        // The session is updated before the listener runs, so the listener already sees the new
        // PIN.
        dismiss();
        if (listener != null) {
            listener.onPinConfirmed(pin);
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
        if (listener != null) {
            listener.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_order);
        contentView = findViewById(R.id.txtConfirmOrderContent);
        pinEdit = findViewById(R.id.txtConfirmOrderPin);
        Button okButton = findViewById(R.id.btnConfirmOrderOk);
        Button cancelButton = findViewById(R.id.btnConfirmOrderCancel);
        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        setOnShowListener(dialog -> {
            contentView.setText(content);
            pinEdit.setText(AppSession.getPinCode().equals("") ? "" : MASK);
        });
    }

    public interface ConfirmOrderMobileListener {
        void onPinConfirmed(String text);

        void cancel();
    }
}
