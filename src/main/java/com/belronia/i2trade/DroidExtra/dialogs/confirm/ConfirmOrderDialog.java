/*
 * Shows an order's text with a PIN field and OK and Cancel buttons. The text is kept in a field so
 * it can be given before the views exist. Each time the dialog is shown, the show listener writes
 * the text into its view and clears the PIN field. OK and Cancel both dismiss first and then call
 * the listener, if there is one.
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

/**
 * Asks to confirm an order: shows the order text and takes the PIN, which OK hands to the
 * listener.
 */
public class ConfirmOrderDialog extends Dialog {
    private final ConfirmOrderListener listener;
    /**
     * Starts empty so that a dialog shown without setPin displays no text.
     */
    private String content = "";
    private TextView contentView;
    private EditText pinEdit;

    public ConfirmOrderDialog(Context context, ConfirmOrderListener listener) {
        super(context);
        this.listener = listener;
    }

    // The order text to confirm.
    public void setPin(String content) {
        this.content = content;
        // Before onCreate the view does not exist yet, so the stored text is applied when the
        // dialog is shown.
        if (contentView != null) {
            contentView.setText(content);
        }
    }

    private void onOkClicked(View v) {
        dismiss();
        if (listener != null) {
            // The PIN goes out exactly as typed, including when it is empty; no check is made
            // here.
            listener.onPinConfirmed(String.valueOf(pinEdit.getText()));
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
            pinEdit.setText("");
        });
    }

    public interface ConfirmOrderListener {
        void onPinConfirmed(String text);

        void cancel();
    }
}
