/*
 * Prompts for a numeric value, checks every edit against the pattern in R.string.numric_pattern,
 * and returns the text with a caller-chosen tag through InputNumericListener. setInitialText and
 * setTag must be called before the dialog is shown. On show, onDialogShown loads the initial text
 * into the field, selects it, then posts a task that focuses the field and shows the keyboard. OK,
 * the IME action and Cancel each hide the keyboard, notify the listener and dismiss.
 */
package com.belronia.i2trade.DroidExtra.input;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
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

public class InputNumericDialog extends Dialog {
    private final InputNumericListener listener;
    private String initialText = "";
    private EditText inputEdit;
    private InputMethodManager inputMethodManager;
    /**
     * Passed back unchanged with the text, so one listener can tell several prompts apart.
     */
    private String tag = "";

    public InputNumericDialog(Context context, InputNumericListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Confirms on a null-event IME action or on a key press, not on its release.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            TradeHelper.hideSoftInputForView("InputNumericDialog", inputMethodManager, inputEdit);
            if (listener != null) listener.onConfirm(String.valueOf(inputEdit.getText()), tag);
            dismiss();
        }
        return false;
    }

    private void onOkClicked(View v) {
        TradeHelper.hideSoftInputForView("InputNumericDialog", inputMethodManager, inputEdit);
        if (listener != null) listener.onConfirm(String.valueOf(inputEdit.getText()), tag);
        dismiss();
    }

    private void onCancelClicked(View v) {
        TradeHelper.hideSoftInputForView("InputNumericDialog", inputMethodManager, inputEdit);
        if (listener != null) listener.onCancelled();
        dismiss();
    }

    /**
     * The keyboard is requested only when the field actually took focus.
     */
    private void focusInput() {
        if (inputEdit.requestFocus()) {
            TradeHelper.showSoftInputForView("InputNumericDialog", inputMethodManager, inputEdit);
        }
    }

    private void onDialogShown(DialogInterface dialog) {
        // Runs on every show, so the field is reset to initialText each time. This text also goes
        // through the pattern watcher, so an initial value that fails the pattern is not kept.
        inputEdit.setText(initialText);
        inputEdit.selectAll();
        // Posted so that focusing and the keyboard request run on a later pass of the message
        // queue, after the show callback has returned.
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
        setContentView(R.layout.dialog_input_numeric);
        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        Button okButton = findViewById(R.id.btnOkFindSymbol);
        Button cancelButton = findViewById(R.id.btnCancelFindSymbol);

        inputEdit = findViewById(R.id.atxtSymbol);

        inputEdit.setOnEditorActionListener(this::onEditorAction);
        inputEdit.addTextChangedListener(new TextWatcher() {
            // Compiled once per watcher from a string resource obtained through
            // AppSession.appResources.
            private final Pattern numericPattern = Pattern.compile(AppSession.appResources.getString(R.string.numric_pattern));
            private CharSequence previousText;

            private boolean matchesPattern(CharSequence input) {
                Matcher matcher = this.numericPattern.matcher(input);
                return matcher.matches();
            }

            // Reverts any edit whose result fails the pattern to the text captured in
            // beforeTextChanged. For example, if 12 matches and 12x does not, typing x restores
            // 12. The setText call runs this watcher again for the restored text, and previousText
            // is cleared afterwards in either case.
            public void afterTextChanged(Editable editable) {
                if (!matchesPattern(editable)) {
                    inputEdit.setText(this.previousText);
                }
                this.previousText = null;
            }

            // Captures the text as it was before the edit, or an empty string when that text
            // already failed the pattern, so a revert never puts back a value that does not match.
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // The captured CharSequence is copied, so later edits to the live text do not
                // change it.
                this.previousText = !matchesPattern(charSequence) ? "" : charSequence.toString();
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });

        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        setOnShowListener(this::onDialogShown);
    }

    public interface InputNumericListener {
        void onCancelled();

        void onConfirm(String text, String tag);
    }

}
