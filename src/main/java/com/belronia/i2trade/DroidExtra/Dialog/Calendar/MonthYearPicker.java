/*
 * Builder collects the starting month and year, their allowed ranges and optional change
 * listeners; build() turns them into a month wheel and a year wheel side by side in an
 * AlertDialog. The change listeners fire on every wheel step, and the date listener fires only on
 * OK; Cancel closes with no callback. Each build() call makes a new, independent dialog.
 */
package com.belronia.i2trade.DroidExtra.Dialog.Calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * A dialog that picks a month and a year with two wheels; OK hands them to the listener (month
 * 0 to 11).
 */
public class MonthYearPicker {

    public interface OnDateSetListener {
        void onDateSet(int selectedMonth, int selectedYear);
    }

    public interface OnMonthChangedListener {
        void onMonthChanged(int selectedMonth);
    }

    public interface OnYearChangedListener {
        void onYearChanged(int selectedYear);
    }

    private final AlertDialog dialog;

    private MonthYearPicker(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private final OnDateSetListener listener;
        private int activatedYear;
        private int activatedMonth;
        /**
         * Defaults: years 1900 to 2100 and all twelve months, 0 to 11.
         */
        private int minYear = 1900;
        private int maxYear = 2100;
        private int minMonth = 0;
        private int maxMonth = 11;
        private OnMonthChangedListener monthChangedListener;
        private OnYearChangedListener yearChangedListener;

        public Builder(Context context, OnDateSetListener listener, int year, int month) {
            this.context = context;
            this.listener = listener;
            this.activatedYear = year;
            this.activatedMonth = month;
        }

        public Builder setActivatedMonth(int month) {
            activatedMonth = month;
            return this;
        }

        public Builder setActivatedYear(int year) {
            activatedYear = year;
            return this;
        }

        public Builder setMinYear(int year) {
            minYear = year;
            return this;
        }

        public Builder setMaxYear(int year) {
            maxYear = year;
            return this;
        }

        /**
         * Months count from 0, January being 0. The range must keep 0 <= minMonth <= maxMonth <=
         * 11, because build() sizes an array from it and indexes the month names with it.
         */
        public Builder setMonthRange(int minMonth, int maxMonth) {
            this.minMonth = minMonth;
            this.maxMonth = maxMonth;
            return this;
        }

        public Builder setOnMonthChangedListener(OnMonthChangedListener listener) {
            monthChangedListener = listener;
            return this;
        }

        public Builder setOnYearChangedListener(OnYearChangedListener listener) {
            yearChangedListener = listener;
            return this;
        }

        public MonthYearPicker build() {
            String[] monthNames = new DateFormatSymbols(Locale.ENGLISH).getShortMonths();
            // Labels cover only the allowed range and are indexed from minMonth: setMonthRange(3,
            // 5) gives Apr, May and Jun for wheel values 3, 4 and 5, so OK still reports the real
            // month number.
            String[] shown = new String[maxMonth - minMonth + 1];
            for (int i = minMonth; i <= maxMonth; i++) {
                shown[i - minMonth] = monthNames[i];
            }
            NumberPicker monthPicker = new NumberPicker(context);
            monthPicker.setMinValue(minMonth);
            monthPicker.setMaxValue(maxMonth);
            monthPicker.setDisplayedValues(shown);
            // Clamped into the range: a starting month of 14 with the default range shows Dec
            // (11), and one of -1 shows Jan (0).
            monthPicker.setValue(Math.max(minMonth, Math.min(maxMonth, activatedMonth)));
            monthPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
                // The Builder's field is read when the wheel moves, so a listener set on the
                // Builder after build() still receives the changes.
                if (monthChangedListener != null) {
                    monthChangedListener.onMonthChanged(newValue);
                }
            });
            NumberPicker yearPicker = new NumberPicker(context);
            yearPicker.setMinValue(minYear);
            yearPicker.setMaxValue(maxYear);
            yearPicker.setValue(Math.max(minYear, Math.min(maxYear, activatedYear)));
            // The year wheel stops at its ends instead of wrapping from maxYear back to minYear;
            // the month wheel keeps NumberPicker's default wrapping.
            yearPicker.setWrapSelectorWheel(false);
            yearPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
                if (yearChangedListener != null) {
                    yearChangedListener.onYearChanged(newValue);
                }
            });
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            layout.addView(monthPicker);
            layout.addView(yearPicker);
            // OK calls the date listener without a null check, so the Builder must be given a
            // non-null OnDateSetListener.
            AlertDialog dialog = new AlertDialog.Builder(context).setView(layout)
                    .setPositiveButton("OK", (d, which) -> listener.onDateSet(monthPicker.getValue(), yearPicker.getValue()))
                    .setNegativeButton("Cancel", null).create();
            return new MonthYearPicker(dialog);
        }
    }
}
