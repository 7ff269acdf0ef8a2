/*
 * Collects a numeric PIN in a masked number field, checked against the pattern in
 * R.string.numric_pattern, and returns it with a caller-chosen tag through InputPinListener. It
 * uses the password dialog layout and its ids and sets the input type in code. Initial text and
 * tag are applied on show. OK substitutes AppSession.getPinCode() for the placeholder *****, while
 * the IME action sends the field text unchanged. OK, the IME action and Cancel each hide the
 * keyboard, notify the listener and dismiss.
 */
package com.belronia.i2trade.DroidExtra.input;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.format.TradeHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputPinDialog extends Dialog {
    private final InputPinListener listener;
    private String initialText = "";
    private EditText inputEdit;
    private InputMethodManager inputMethodManager;
    private String tag = "";

    public InputPinDialog(Context context, InputPinListener listener) {
        super(context);
        this.listener = listener;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Confirms on an IME action (null event) or a key press, and ignores the key release.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            TradeHelper.hideSoftInputForView("InputPinDialog", inputMethodManager, inputEdit);
            if (listener != null) listener.onConfirm(String.valueOf(inputEdit.getText()), tag);
            dismiss();
        }
        return false;
    }

    private void onOkClicked(View v) {
        TradeHelper.hideSoftInputForView("InputPinDialog", inputMethodManager, inputEdit);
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
        TradeHelper.hideSoftInputForView("InputPinDialog", inputMethodManager, inputEdit);
        if (listener != null) listener.onCancelled();
        dismiss();
    }

    private void focusInput() {
        if (inputEdit.requestFocus()) {
            TradeHelper.showSoftInputForView("InputPinDialog", inputMethodManager, inputEdit);
        }
    }

    private void onDialogShown(DialogInterface dialog) {
        // The initial text passes through the pattern watcher, so any value the pattern rejects,
        // the ***** placeholder included, is replaced by the previous text or an empty string.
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
        // The number class with the password variation gives a digit keyboard and masks the
        // characters.
        inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inputEdit.addTextChangedListener(new TextWatcher() {
            // Compiled once per watcher from the same numeric pattern resource the numeric dialog
            // uses.
            private final Pattern numericPattern = Pattern.compile(AppSession.appResources.getString(R.string.numric_pattern));
            private CharSequence previousText;

            private boolean matchesPattern(CharSequence input) {
                Matcher matcher = this.numericPattern.matcher(input);
                return matcher.matches();
            }

            // Reverts a result that fails the pattern to the text captured before the edit. The
            // nested setText runs the watcher again, and previousText is cleared afterwards.
            public void afterTextChanged(Editable editable) {
                if (!matchesPattern(editable)) {
                    inputEdit.setText(this.previousText);
                }
                this.previousText = null;
            }

            // Stores the pre-edit text, or an empty string if that text already failed the
            // pattern, so a revert never puts back a value that does not match.
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                this.previousText = !matchesPattern(charSequence) ? "" : charSequence;
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });


        inputEdit.setOnEditorActionListener(this::onEditorAction);

        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        setOnShowListener(this::onDialogShown);
    }

    public interface InputPinListener {
        void onCancelled();

        void onConfirm(String text, String tag);
    }

}
