/*
 * Adapts a list of prebuilt SymbolItemView rows. Each position returns its own view object instead
 * of recycling one, and the row count is capped at AppSession.maxRecentSymbols.
 */
package com.belronia.i2trade.DroidExtra.symbolsearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.auth.AppSession;

import java.util.ArrayList;

public class SymbolItemAdapter extends ArrayAdapter<SymbolItemView> {

    public SymbolItemAdapter(Context context, ArrayList<SymbolItemView> orders){
        // Layout resource 0 is passed because rows are never inflated here; each item is already a
        // view.
        super(context, 0, orders);
    }

    @Override
    public int getCount() {
        int num = super.getCount();
        int max = AppSession.maxRecentSymbols;
        // With seven items and a cap of five, five is reported, so the last two rows are neither
        // shown nor clickable.
        if (num > max)
            return max;
        else
            return num;
    }

    private View getItemView(int position, View convertView) {
        View rtnVal;
        SymbolItemView view = getItem(position);

        // The supplied convertView is used only when the item at the position is null.
        if (view != null) {
            rtnVal = view;
        } else {
            rtnVal = convertView;
        }

        return rtnVal;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView);
    }

}
