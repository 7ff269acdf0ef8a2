/*
 * Free-text prompt that returns the entered text and a caller-chosen tag through
 * InputTextListener, with no filtering. setInitialText and setTag take effect when the dialog is
 * next shown. On show, onDialogShown fills and selects the field, then posts a task that focuses
 * it and shows the keyboard. OK, the IME action and Cancel each hide the keyboard, notify the
 * listener if one is set, and dismiss.
 */
package com.belronia.i2trade.DroidExtra.input;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.format.TradeHelper;

public class InputTextDialog extends Dialog {
    private final InputTextListener listener;
    private String initialText = "";
    private EditText inputEdit;
    private InputMethodManager inputMethodManager;
    /**
     * Returned with every confirm; empty by default.
     */
    private String tag = "";

    public InputTextDialog(Context context, InputTextListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * An IME action, which sends a null event, confirms, and so does the press of a hardware Enter
     * but not its release. Returning false lets default handling continue.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            TradeHelper.hideSoftInputForView("InputTextDialog", inputMethodManager, inputEdit);
            if (listener != null) listener.onConfirm(String.valueOf(inputEdit.getText()), tag);
            dismiss();
        }
        return false;
    }

    private void onOkClicked(View v) {
        TradeHelper.hideSoftInputForView("InputTextDialog", inputMethodManager, inputEdit);
        if (listener != null) listener.onConfirm(String.valueOf(inputEdit.getText()), tag);
        dismiss();
    }

    private void onCancelClicked(View v) {
        TradeHelper.hideSoftInputForView("InputTextDialog", inputMethodManager, inputEdit);
        if (listener != null) listener.onCancelled();
        dismiss();
    }

    /**
     * The keyboard is requested only if the field was granted focus.
     */
    private void focusInput() {
        if (inputEdit.requestFocus()) {
            TradeHelper.showSoftInputForView("InputTextDialog", inputMethodManager, inputEdit);
        }
    }

    private void onDialogShown(DialogInterface dialog) {
        inputEdit.setText(initialText);
        // Selecting everything makes the first keystroke replace the initial value.
        inputEdit.selectAll();
        // Posted so that it runs after the show callback returns rather than inside it.
        inputEdit.post(this::focusInput);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setInitialText(String value) {
        initialText = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_text);
        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        Button okButton = findViewById(R.id.btnOkFindSymbol);
        Button cancelButton = findViewById(R.id.btnCancelFindSymbol);

        inputEdit = findViewById(R.id.atxtSymbol);

        inputEdit.setOnEditorActionListener(this::onEditorAction);

        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        // Registered here, so the field is refilled from initialText on every show, not only the
        // first.
        setOnShowListener(this::onDialogShown);
    }

    public interface InputTextListener {
        void onCancelled();

        void onConfirm(String text, String tag);
    }

}
