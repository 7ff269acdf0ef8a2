/*
 * A Dialog whose setters only store values. onCreate inflates the layout once and wires the
 * buttons, and a show listener applies the caption, hint, input type and text on every show. OK
 * passes the trimmed text and the extra to the listener, Cancel calls onCancel, and both dismiss
 * first.
 */
package com.belronia.i2trade.DroidExtra.Dialog.Volume;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belronia.i2trade.DroidExtra.R;

/**
 * Asks for an order volume. The extra (the control that asked) comes back with the text; the mode
 * is "E" for an equity account, whose volume is whole shares, or "T" for TFEX contracts.
 */
public class InputVolumeDialog extends Dialog {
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
        this.initialText = text;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    private void onOkClicked(View v) {
        dismiss();
        if (listener != null) {
            listener.onConfirm(String.valueOf(volumeEdit.getText()).trim(), extra);
        }
    }

    private void onCancelClicked(View v) {
        // Only the Cancel button calls onCancel; closing the dialog any other way, such as with
        // Back, does not reach the listener.
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_volume);
        volumeEdit = findViewById(R.id.txtInputVolume);
        Button okButton = findViewById(R.id.btnInputVolumeOk);
        Button cancelButton = findViewById(R.id.btnInputVolumeCancel);
        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        // Applied on show rather than in onCreate, which runs once, so setters called before a
        // later show still take effect; selectAll lets typing replace the initial text.
        setOnShowListener(dialog -> {
            setTitle(caption);
            // Only "T" gives the contracts hint; any other mode, not just "E", gives shares.
            volumeEdit.setHint(mode.equals("T") ? "Contracts" : "Shares");
            // TYPE_CLASS_NUMBER on its own allows digits only, with no sign and no decimal point.
            volumeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            volumeEdit.setText(initialText);
            volumeEdit.selectAll();
        });
    }

    public interface InputListener {
        void onConfirm(String text, String extra);

        void onCancel();
    }
}
