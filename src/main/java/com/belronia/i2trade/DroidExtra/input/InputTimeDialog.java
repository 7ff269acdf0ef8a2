/*
 * Lets the user pick a time of day on a 24-hour TimePicker and returns the hour and minute through
 * InputTimeListener. setTime must be called before the first show, because its values are copied
 * into the picker only in onCreate; if it is never called, the picker starts at 0:00. OK reads the
 * picker's current values, so the user's changes are what gets reported. Cancel reports only the
 * cancellation.
 */
package com.belronia.i2trade.DroidExtra.input;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TimePicker;

import com.belronia.i2trade.DroidExtra.R;

import app.format.TradeHelper;

public class InputTimeDialog extends Dialog {

    private final InputTimeListener listener;
    /**
     * Only feeds onCreate; it is never updated from the picker.
     */
    private int hour;
    private int minute;
    private InputMethodManager inputMethodManager;
    private TimePicker timePicker;

    public InputTimeDialog(Context context, InputTimeListener listener) {
        super(context);
        this.listener = listener;
    }

    private void onOkClicked(View v) {
        TradeHelper.hideSoftInputForView("InputTimeDialog", inputMethodManager, timePicker);
        if (listener != null)
            listener.onConfirm(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        dismiss();
    }

    private void onCancelClicked(View v) {
        TradeHelper.hideSoftInputForView("InputTimeDialog", inputMethodManager, timePicker);
        if (listener != null) listener.onCancelled();
        dismiss();
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Enter Time");
        setContentView(R.layout.dialog_input_time_picker);
        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        Button okButton = findViewById(R.id.btnOkInputTime);
        Button cancelButton = findViewById(R.id.btnCancelInputTime);

        timePicker = findViewById(R.id.timePicker1);
        // Forced to 24-hour view, so hours are picked from 0 to 23 without AM or PM.
        if (!timePicker.is24HourView()) timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        setOnShowListener(dialog -> {
        });
    }

    public interface InputTimeListener {
        void onCancelled();

        void onConfirm(int hour, int minute);
    }

}
