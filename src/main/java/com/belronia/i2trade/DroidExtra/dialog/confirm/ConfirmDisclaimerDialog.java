package com.belronia.i2trade.DroidExtra.dialog.confirm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

/**
 * The auto-trade disclaimer: the user accepts it (the listener gets the text accepted) or cancels.
 */
public class ConfirmDisclaimerDialog extends Dialog {

    public interface DisclaimerListener {
        void onAccepted(String sms);

        void cancel();
    }

    private final DisclaimerListener listener;
    private CharSequence title = "";

    public ConfirmDisclaimerDialog(Context context, DisclaimerListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        TextView titleView = findViewById(R.id.txtConfirmDisclaimerTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm_disclaimer);
        TextView titleView = findViewById(R.id.txtConfirmDisclaimerTitle);
        titleView.setText(title);
        TextView textView = findViewById(R.id.txtConfirmDisclaimer);
        Button acceptButton = findViewById(R.id.btnConfirmDisclaimerAccept);
        acceptButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAccepted(textView.getText().toString());
            }
            dismiss();
        });
        Button cancelButton = findViewById(R.id.btnConfirmDisclaimerCancel);
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.cancel();
            }
            dismiss();
        });
    }
}
