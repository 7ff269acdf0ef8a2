/*
 * Shows the disclaimer layout with Accept and Cancel buttons, which are wired in onCreate. Either
 * button closes the dialog first and then, if a listener was given, tells it which way the user
 * chose.
 */
package com.belronia.i2trade.DroidExtra.dialog.confirm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

/**
 * Shows the auto-trade disclaimer; accepting it reports the disclaimer text to the listener.
 */
public class ConfirmDisclaimerDialog extends Dialog {
    /**
     * May be null, in which case both buttons only close the dialog.
     */
    private final DisclaimerListener listener;
    private TextView contentView;

    public ConfirmDisclaimerDialog(Context context, DisclaimerListener listener) {
        super(context);
        this.listener = listener;
    }

    private void onAcceptClicked(View v) {
        dismiss();
        if (listener != null) {
            // Hands over whatever text the layout's disclaimer view holds, as a string. This class
            // never sets that text itself.
            listener.onAccepted(String.valueOf(contentView.getText()));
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
        setContentView(R.layout.dialog_confirm_disclaimer);
        contentView = findViewById(R.id.txtDisclaimerContent);
        Button acceptButton = findViewById(R.id.btnDisclaimerAccept);
        Button cancelButton = findViewById(R.id.btnDisclaimerCancel);
        acceptButton.setOnClickListener(this::onAcceptClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    /**
     * Exactly one of the two methods runs per button press, after the dialog has already been
     * dismissed.
     */
    public interface DisclaimerListener {
        void onAccepted(String sms);

        void cancel();
    }
}
