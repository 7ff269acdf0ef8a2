package com.belronia.i2trade.DroidExtra.Dialog.Volume;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.format.ValueFormatter;

/**
 * Asks for an order volume. The - and + buttons step by one board lot (100 shares) for equities
 * (mode "E") or by one contract for TFEX (mode "T"); OK hands the volume and the caller's extra
 * (the control it is for) to the listener.
 */
public class InputVolumeDialog extends Dialog {

    public interface InputListener {
        void onConfirm(String text, String extra);

        void onCancel();
    }

    private final InputListener listener;
    private String extra = "";
    private String caption = "";
    private String initialText = "";
    private String mode = "E";
    private EditText volumeEdit;

    public InputVolumeDialog(Context context, InputListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setInitialText(String text) {
        initialText = text;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    private void step(int direction) {
        long lot = mode.equals("T") ? 1 : 100;
        long volume = ValueFormatter.toLong(volumeEdit.getText().toString()) + direction * lot;
        volumeEdit.setText(String.valueOf(Math.max(0, volume)));
        volumeEdit.setSelection(volumeEdit.getText().length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_volume);
        volumeEdit = findViewById(R.id.txtInputVolume);
        Button minusButton = findViewById(R.id.btnInputVolumeMinus);
        minusButton.setOnClickListener(v -> step(-1));
        Button plusButton = findViewById(R.id.btnInputVolumePlus);
        plusButton.setOnClickListener(v -> step(1));
        Button okButton = findViewById(R.id.btnInputVolumeOk);
        okButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm(volumeEdit.getText().toString().trim(), extra);
            }
            dismiss();
        });
        Button cancelButton = findViewById(R.id.btnInputVolumeCancel);
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((TextView) findViewById(R.id.txtInputVolumeCaption)).setText(caption);
        volumeEdit.setText(initialText);
        volumeEdit.selectAll();
    }
}
