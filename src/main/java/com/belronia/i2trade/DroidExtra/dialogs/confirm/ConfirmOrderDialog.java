package com.belronia.i2trade.DroidExtra.dialogs.confirm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

/**
 * Shows what is about to be sent (an order, a cancel) and asks for the trading PIN; OK hands the
 * PIN to the listener, Cancel cancels.
 */
public class ConfirmOrderDialog extends Dialog {

    public interface ConfirmOrderListener {
        void onPinConfirmed(String pin);

        void cancel();
    }

    private final ConfirmOrderListener listener;
    private CharSequence title = "";
    private String text = "";
    protected EditText pinEdit;

    public ConfirmOrderDialog(Context context, ConfirmOrderListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        TextView titleView = findViewById(R.id.txtConfirmOrderTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The text of what is to be confirmed.
     */
    public void setPin(String text) {
        this.text = text;
        TextView textView = findViewById(R.id.txtConfirmOrderText);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * The PIN the user typed.
     */
    protected String getEnteredPin() {
        return pinEdit.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm_order);
        ((TextView) findViewById(R.id.txtConfirmOrderTitle)).setText(title);
        ((TextView) findViewById(R.id.txtConfirmOrderText)).setText(text);
        pinEdit = findViewById(R.id.txtConfirmOrderPin);
        Button okButton = findViewById(R.id.btnConfirmOrderOk);
        okButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPinConfirmed(getEnteredPin());
            }
            dismiss();
        });
        Button cancelButton = findViewById(R.id.btnConfirmOrderCancel);
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.cancel();
            }
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        pinEdit.setText("");
    }
}
