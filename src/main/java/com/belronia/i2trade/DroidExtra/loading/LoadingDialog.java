/*
 * Shows a dialog with no title bar whose text view displays a message. The message is kept in a
 * field so that setMessage works both before the dialog is created, when it is only stored, and
 * after, when it is pushed into the view at once.
 */
package com.belronia.i2trade.DroidExtra.loading;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

public class LoadingDialog extends Dialog {

    private TextView loadingText;
    private String message;

    public LoadingDialog(Context context) {
        super(context);
    }
    private void updateText() {
        loadingText.setText(message);
    }
    public void setMessage(String message) {
        this.message = message;
        if (loadingText != null)
            updateText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds the content, or the
        // framework rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        AppSession.logDebug("LoadingDialog.onCreate");
        loadingText = findViewById(R.id.txtLoading);
        updateText();
    }

}
