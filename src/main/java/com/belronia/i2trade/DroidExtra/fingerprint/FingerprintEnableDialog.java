/*
 * Offers to turn on fingerprint login with Enable and Later buttons, each of which notifies
 * EnableListener and then dismisses. The listener may be null, in which case either button only
 * closes the dialog.
 */
package com.belronia.i2trade.DroidExtra.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.belronia.i2trade.DroidExtra.R;

public class FingerprintEnableDialog extends Dialog {

    private final EnableListener listener;

    public FingerprintEnableDialog(Context context, EnableListener listener) {
        super(context);
        this.listener = listener;
    }

    private void onEnableClicked(View v) {
        if (listener != null) listener.onEnable();
        dismiss();
    }

    private void onLaterClicked(View v) {
        if (listener != null) listener.onLater();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_fingerprint_enable);
        Button enterButton = findViewById(R.id.btnFingerEnable);
        enterButton.setOnClickListener(this::onEnableClicked);
        Button cancelButton = findViewById(R.id.btnFingerLater);
        cancelButton.setOnClickListener(this::onLaterClicked);

    }

    public interface EnableListener {
        void onLater();

        void onEnable();
    }

}
