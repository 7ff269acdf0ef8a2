/*
 * Collects a password in a masked field and returns it with a caller-chosen tag through
 * InputPasswordListener. The initial text and tag are read when the dialog is shown, and OK, the
 * IME action and Cancel each hide the keyboard, notify the listener and dismiss. OK replaces the
 * text ***** with AppSession.getPinCode(), while the IME action sends the typed text as it is.
 */
package com.belronia.i2trade.DroidExtra.input;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.format.TradeHelper;

/**
 * Password prompt. The field uses a password input type, so what is typed is masked.
 */
public class InputPasswordDialog extends Dialog {
    private final InputPasswordListener listener;
    /**
     * Loaded into the field on each show. Setting it to ***** means that pressing OK without
     * editing submits AppSession.getPinCode().
     */
    private String initialText = "";
    private EditText inputEdit;
    private InputMethodManager inputMethodManager;
    private String tag = "";

    public InputPasswordDialog(Context context, InputPasswordListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * An IME action (null event) or a key press confirms; the key release is ignored, so one Enter
     * confirms once. This path sends the field text unchanged, with no ***** substitution.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            TradeHelper.hideSoftInputForView("InputPasswordDialog", inputMethodManager, inputEdit);
            if (listener != null) listener.onConfirm(String.valueOf(inputEdit.getText()), tag);
            dismiss();
        }
        return false;
    }

    private void onOkClicked(View v) {
        TradeHelper.hideSoftInputForView("InputPasswordDialog", inputMethodManager, inputEdit);
        if (listener != null) {
            // The masked placeholder stands for the stored value
            if (String.valueOf(inputEdit.getText()).equals("*****")) {
                listener.onConfirm(AppSession.getPinCode(), tag);
            } else {
                listener.onConfirm(String.valueOf(inputEdit.getText()), tag);
            }
        }
        dismiss();
    }

    private void onCancelClicked(View v) {
        TradeHelper.hideSoftInputForView("InputPasswordDialog", inputMethodManager, inputEdit);
        if (listener != null) listener.onCancelled();
        dismiss();
    }

    private void focusInput() {
        if (inputEdit.requestFocus()) {
            TradeHelper.showSoftInputForView("InputPasswordDialog", inputMethodManager, inputEdit);
        }
    }

    private void onDialogShown(DialogInterface dialog) {
        // setText followed by selectAll means the first keystroke replaces the whole initial
        // value, including a ***** placeholder.
        inputEdit.setText(initialText);
        inputEdit.selectAll();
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
        setContentView(R.layout.dialog_input_password);
        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        Button okButton = findViewById(R.id.btnOkFindSymbol);
        Button cancelButton = findViewById(R.id.btnCancelFindSymbol);

        inputEdit = findViewById(R.id.atxtSymbol);
        // The text class with the password variation masks the characters; because it is set in
        // code, it overrides the input type declared in the layout.
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        inputEdit.setOnEditorActionListener(this::onEditorAction);

        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        setOnShowListener(this::onDialogShown);
    }

    public interface InputPasswordListener {
        void onCancelled();

        void onConfirm(String text, String tag);
    }

}
