package com.belronia.i2trade.DroidExtra.dialogs.confirm;

import android.content.Context;

import app.auth.AppSession;

/**
 * The phone's order confirmation: as ConfirmOrderDialog, but a PIN entered before is kept, shown
 * masked ("*****"), and sent again unless the user types another.
 */
public class ConfirmOrderMobileDialog extends ConfirmOrderDialog {

    public interface ConfirmOrderMobileListener extends ConfirmOrderListener {
    }

    private static final String MASKED_PIN = "*****";

    public ConfirmOrderMobileDialog(Context context, ConfirmOrderMobileListener listener) {
        super(context, listener);
    }

    @Override
    protected String getEnteredPin() {
        String pin = super.getEnteredPin();
        return pin.equals(MASKED_PIN) ? AppSession.getPinCode() : pin;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!AppSession.getPinCode().equals("")) {
            pinEdit.setText(MASKED_PIN);
            pinEdit.selectAll();
        }
    }
}
