/*
 * Collects the old, new and confirmed password, checks them locally, then sends the change to the
 * login server through a background task and reports the outcome to an optional listener.
 * savePassword copies the trimmed field texts into three string fields, and validateInputs checks
 * them. It then disables the save button and starts SetPasswordTask, which reads those same
 * strings when it calls the server. The task's onResult either stores the encrypted new password
 * for the current user and closes the dialog, or re-enables the button so the user can try again.
 */
package com.belronia.i2trade.DroidExtra.password;

import android.annotation.SuppressLint;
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

import app.auth.AppSession;
import app.auth.CryptoUtil;
import app.auth.LoginConfig;
import app.data.DataSet;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

public class ChangePasswordDialog extends Dialog {

    private Listener listener;

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button saveButton;
    private InputMethodManager inputMethodManager;

    /**
     * These hold the trimmed values taken by savePassword, so the background task sends exactly
     * the strings that passed validation rather than whatever is in the fields later.
     */
    private String oldPasswordText = "";
    private String newPasswordText = "";
    private String confirmPasswordText = "";

    /**
     * One task instance serves every save; its message field carries the server's text from
     * doInBackground to onResult and is not reset between attempts.
     */
    private final SetPasswordTask setPasswordTask = new SetPasswordTask();

    public ChangePasswordDialog(Context context) {
        super(context);
    }

    public void setListener(Listener value) {
        this.listener = value;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Change Password");

        setContentView(R.layout.dialog_change_password);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        oldPasswordInput = findViewById(R.id.txtOldPassword);
        newPasswordInput = findViewById(R.id.txtNewPassword);
        confirmPasswordInput = findViewById(R.id.txtNewPasswordConfirm);
        // saveButton is assigned a few lines below, but this listener only runs on user input
        // after onCreate has finished, so the button is set by then.
        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the IME action came from the soft keyboard rather than a key
                // press; it submits, and so does the press of a hardware Enter but not its release.
                // Returning false lets the default action still run.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    saveButton.performClick();
                }
                return false;
            }
        });
        saveButton = findViewById(R.id.btnChgPasswordSave);
        saveButton.setTextSize(AppSession.chartTextSize - 1);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword();
            }
        });
        Button cancelButton = findViewById(R.id.btnChgPasswordCancel);
        cancelButton.setTextSize(AppSession.chartTextSize - 1);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides the keyboard and tells the listener before closing; it never
                // contacts the server.
                TradeHelper.hideSoftInput("PasswordDialog", inputMethodManager, oldPasswordInput);
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Each time the dialog is shown, the old-password field is refilled with the last
                // value savePassword read, which is empty on the first show.
                oldPasswordInput.setText(oldPasswordText);
                oldPasswordInput.requestFocus();
                TradeHelper.showSoftInput("PasswordDialog", inputMethodManager, oldPasswordInput);
            }
        });
    }

    private void savePassword() {
        try {
            TradeHelper.hideSoftInput("PasswordDialog", inputMethodManager, oldPasswordInput);

            // Trimming means leading and trailing spaces are not part of the password, and a field
            // holding only spaces counts as empty.
            oldPasswordText = oldPasswordInput.getText().toString().trim();
            newPasswordText = newPasswordInput.getText().toString().trim();
            confirmPasswordText = confirmPasswordInput.getText().toString().trim();
            if (validateInputs()) {
                // The button stays disabled until onResult, so a second tap cannot start a
                // parallel request; the trailing "" is passed as a parameter that doInBackground
                // ignores.
                saveButton.setEnabled(false);
                new BackgroundTask().execute(setPasswordTask, "");
            }
        } catch (Exception ex) {
            // A failure here is only logged; no error is shown and the button keeps its current
            // state.
            AppSession.logError("SetNewPassword", ex);
        }
    }

    /**
     * Always returns false so that validators can return its result directly while marking the
     * offending field.
     */
    private boolean showError(String message, EditText input) {
        if (input != null) {
            input.setError(message);
        }
        return false;
    }

    /**
     * The checks run in order and only the first failing one is reported. For example, "abc" fails
     * the length check, and "abcdefgh" passes length but fails the pattern.
     */
    private boolean validatePassword(String tradingId, String oldPassword, String newPassword) {
        String previousChar = "";
        int sequentialCount = 1;
        if (newPassword.equals("")) {
            return showError("Please enter new password!", newPasswordInput);
        } else if (newPassword.length() < 8) {
            return showError("Password cannot be less than 8 characters!", newPasswordInput);
        } else if (newPassword.length() > 30) {
            return showError("Password cannot be more than 30 characters!", newPasswordInput);
        } else if (newPassword.equals(oldPassword)) {
            return showError("Not allow new password same as old password!", newPasswordInput);
        } else if (newPassword.equals(tradingId)) {
            return showError("Not allow password same as username!", newPasswordInput);
        } else if (!newPassword.matches("^(?=.*[0-9])(?=.*[a-zA-Z]).{8,30}$")) {
            return showError("A digit or letter must occur at least once!", newPasswordInput);
        } else {
            // Rejects a run of three identical characters in a row
            for (int i = 0; i < newPassword.length(); i++) {
                // Example: for "ab111cde" the count goes 1,1,1,2,3 and rejects at the third '1';
                // for "ab11c11d" it never exceeds 2, so the password passes.
                String x = newPassword.substring(i, i + 1);
                if (x.equals(previousChar))
                    sequentialCount++;
                else
                    sequentialCount = 1;
                previousChar = x;
                if (sequentialCount >= 3) {
                    return showError("Not allow consecutive repeating character more than 3 characters!", newPasswordInput);
                }
            }
        }
        return true;
    }

    /**
     * An empty new password is not checked here because validatePassword reports it. The
     * new/confirm match is tested only after the password rules pass.
     */
    private boolean validateInputs() {
        if ((oldPasswordText.equals(""))) {
            return showError("Please enter old password!", oldPasswordInput);
        } else if ((confirmPasswordText.equals(""))) {
            return showError("Please enter confirm password!", confirmPasswordInput);
        } else if (!validatePassword(AppSession.loginUserId, oldPasswordText, newPasswordText)) {
            return false;
        } else if (!newPasswordText.equals(confirmPasswordText)) {
            return showError("Confirm password is not match!", confirmPasswordInput);
        } else {
            return true;
        }
    }

    private class SetPasswordTask implements BackgroundWork<Boolean> {

        private String message = "";

        @Override
        public Boolean doInBackground(Object... params) {
            boolean result = false;
            // errorCode stays -1 unless the server's RESULTS row supplies CODE, so the result is
            // true only when that code parses to 0.
            int errorCode = -1;
            try {
                String data = AppSession.loginServerApi.changePassword(AppSession.loginUserId, oldPasswordText, newPasswordText, confirmPasswordText);
                DataSet dataSet = new DataSet();
                DataSetParser.parseDataSet(data, dataSet);
                if (dataSet.getItems().containsKey("RESULTS") && dataSet.getRecord("RESULTS").getRows().size() > 0) {
                    message = dataSet.getRecord("RESULTS").getRow(0).lookup("MESSAGE").toString().trim();
                    // A non-numeric CODE makes parseInt throw; the catch then turns the exception
                    // text into the message and the result stays false.
                    errorCode = Integer.parseInt(dataSet.getRecord("RESULTS").getRow(0).lookup("CODE").toString().trim());
                } else if (dataSet.getItems().size() == 0) {
                    // When the response parses to no items at all, the raw response text becomes
                    // the message shown to the listener.
                    message = data;
                }
                result = (errorCode == 0);
            } catch (Exception ex) {
                message = ex.toString();
                AppSession.logError("SetNewPasswordListener.doWork", ex);
            }
            return result;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                boolean isChanged = result;
                if (listener != null)
                    listener.onResult(isChanged, message);
                // On success the saved credentials are updated to the encrypted new password so
                // they match the server, and then the dialog closes; on failure save is re-enabled
                // for another try.
                if (isChanged) {
                    LoginConfig user = AppSession.currentUser;
                    if (user != null) {
                        user.password = CryptoUtil.encrypt(newPasswordText);
                        AppSession.saveCurrentUserInfo(AppSession.currentUser);
                    }
                    dismiss();
                }
                else
                    saveButton.setEnabled(true);
            } catch (Exception ex) {
                AppSession.logError("SetNewPasswordListener.doWorkCompleted", ex);
            }
        }

    }

    /**
     * onResult receives the success flag and the server or error message. onCancel fires only from
     * the cancel button.
     */
    public interface Listener {
        void onResult(boolean result, String message);
        void onCancel();
    }

}
