/*
 * Asks for a new 6-digit pincode twice and shows the current pincode read-only. It blocks
 * non-numeric typing and then sends the change to the login server on a background task, reporting
 * the outcome to an optional listener. savePincode copies the trimmed inputs into string fields
 * and validates them, then disables save and starts SetPincodeTask. That task sends the stored old
 * pincode with the new one, and its onResult closes the dialog on success or re-enables save. The
 * cancel button can be hidden so the user cannot leave without changing the pincode.
 */
package com.belronia.i2trade.DroidExtra.pincode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.data.DataSet;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.util.regex.Pattern;

public class PincodeDialog extends Dialog {

    /**
     * Displayed in the read-only view and also sent to the server as the current pincode.
     */
    private final String oldPincode;
    /**
     * When true, the cancel button is made INVISIBLE, which keeps its layout space but leaves the
     * dialog with no cancel path.
     */
    private final boolean hideCancel;

    private Listener listener;

    private EditText newPincodeInput;
    private EditText confirmPincodeInput;
    private Button saveButton;
    private InputMethodManager inputMethodManager;

    private String newPincodeText = "";
    private String confirmPincodeText = "";
    private final SetPincodeTask setPincodeTask = new SetPincodeTask();

    public PincodeDialog(Context context, boolean hideCancel, String oldPincode) {
        super(context);
        this.hideCancel = hideCancel;
        this.oldPincode = oldPincode;
    }

    public void setListener(Listener value) {
        this.listener = value;
    }

    // Restores the previous text of the watched field when the new text is not numeric
    private class PincodeNumericFilter implements TextWatcher {

        private final EditText target;
        private final Pattern mPattern = Pattern.compile(AppSession.appResources.getString(R.string.numric_pattern));
        /**
         * Holds the text from before the current edit; it is cleared to null after each edit so
         * that a stale value is never restored.
         */
        private CharSequence mPrev = null;

        PincodeNumericFilter(EditText target) {
            this.target = target;
        }

        private boolean isNumeric(CharSequence input) {
            return mPattern.matcher(input).matches();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // If the text before the edit is itself not numeric, the fallback is an empty string,
            // so a rejected edit clears the field rather than restoring invalid text.
            if (!isNumeric(s))
                mPrev = "";
            else
                mPrev = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isNumeric(s))
                target.setText(mPrev);
            mPrev = null;
        }
    }

    private void savePincode() {
        try {
            TradeHelper.hideSoftInput("PincodeDialog", inputMethodManager, newPincodeInput);

            // The numeric filter keeps only matching text, so the length check in validateInputs
            // is what enforces exactly six characters.
            newPincodeText = newPincodeInput.getText().toString().trim();
            confirmPincodeText = confirmPincodeInput.getText().toString().trim();
            if (validateInputs()) {
                saveButton.setEnabled(false);
                // Save stays disabled until onResult re-enables it on failure or the dialog closes
                // on success.
                new BackgroundTask().execute(setPincodeTask, "");
            }
        } catch (Exception ex) {
            AppSession.logError("SetNewPincode", ex);
        }
    }

    private boolean showError(String message, EditText input) {
        if (input != null) {
            input.setError(message);
        }
        return false;
    }

    /**
     * For example, "12345" fails with the 6-digit message, and "123456" with a confirmation of
     * "123465" fails as a mismatch.
     */
    private boolean validateInputs() {

        if ((newPincodeText.equals(""))) {
            return showError("Please enter new pincode!", newPincodeInput);
        } else if (newPincodeText.length() != 6) {
            return showError("Pincode require numeric 6 digits.", newPincodeInput);
        } else if ((confirmPincodeText.equals(""))) {
            return showError("Please enter confirm pincode!", confirmPincodeInput);
        } else if (!newPincodeText.equals(confirmPincodeText)) {
            return showError("Confirm pincode is not match!", confirmPincodeInput);
        } else {
            return true;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Change Pincode");

        setContentView(R.layout.dialog_change_pincode);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView oldPincodeText = findViewById(R.id.txtOldPincode);
        newPincodeInput = findViewById(R.id.txtNewPincode);
        confirmPincodeInput = findViewById(R.id.txtNewPincodeConfirm);

        oldPincodeText.setText(oldPincode);

        // The number class shows a numeric keyboard, and the password variation masks the digits
        // as they are typed.
        newPincodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        newPincodeInput.addTextChangedListener(new PincodeNumericFilter(newPincodeInput));

        confirmPincodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        confirmPincodeInput.addTextChangedListener(new PincodeNumericFilter(confirmPincodeInput));
        confirmPincodeInput.setOnEditorActionListener((v, actionId, event) -> {
            // A soft-keyboard action (no event) or a hardware key press submits, once.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                savePincode();
            }
            return false;
        });
        saveButton = findViewById(R.id.btnChgPincodeSave);
        saveButton.setOnClickListener(v -> savePincode());
        Button cancelButton = findViewById(R.id.btnChgPincodeCancel);
        cancelButton.setOnClickListener(v -> {
            TradeHelper.hideSoftInput("PincodeDialog", inputMethodManager, newPincodeInput);
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });
        // The button is hidden only after its listener is attached, so it keeps its behaviour if
        // made visible again.
        cancelButton.setVisibility(hideCancel ? Button.INVISIBLE : Button.VISIBLE);

        // Moves focus to the new-pincode field and opens the keyboard each time the dialog
        // appears.
        setOnShowListener(dialog -> {
            newPincodeInput.requestFocus();
            TradeHelper.showSoftInput("PincodeDialog", inputMethodManager, newPincodeInput);
        });
    }

    private class SetPincodeTask implements BackgroundWork<Boolean> {

        private String message = "";

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                // Reads newPincodeText set by savePincode before the task started, together with
                // the oldPincode given to the constructor.
                String data = AppSession.loginServerApi.changePincode(oldPincode, newPincodeText);
                DataSet dataSet = new DataSet();
                DataSetParser.parseDataSet(data, dataSet);
                if (dataSet.getItems().containsKey("RESULTS") && dataSet.getRecord("RESULTS").getRows().size() > 0) {
                    message = dataSet.getRecord("RESULTS").getRow(0).lookup("message").toString().trim();
                    // Success requires the first RESULTS row's code to trim to exactly "0", so a
                    // code such as "00" counts as failure.
                    if (dataSet.getRecord("RESULTS").getRow(0).lookup("code").toString().trim().equals("0"))
                        return true;
                } else if (dataSet.getItems().size() == 0) {
                    // A response that parses to no items is passed on raw as the message. A
                    // response that has items but no usable RESULTS row leaves the previous
                    // message unchanged.
                    message = data;
                }
            } catch (Exception ex) {
                AppSession.logError("NewPincodeListener.doWork", ex);
                message = ex.toString();
                return false;
            }
            return false;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                boolean isChanged = result;
                if (listener != null)
                    listener.onResult(isChanged, message);
                // Closing only on success leaves the entered digits in place so the user can
                // correct them and retry.
                if (isChanged)
                    dismiss();
                else
                    saveButton.setEnabled(true);
            } catch (Exception ex) {
                AppSession.logError("NewPincodeListener.doWorkCompleted", ex);
            }
        }

    }

    /**
     * onResult receives the success flag with the server or error message. onCancel is raised only
     * by the cancel button.
     */
    public interface Listener {
        void onResult(boolean result, String message);

        void onCancel();
    }

}
