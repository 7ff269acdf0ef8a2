/*
 * Supplies the rows of a symbol autocomplete dropdown from a list of strings. Both getView and
 * getDropDownView go through one helper. The helper inflates the item layout when no recycled row
 * is given, writes the string at that position into the row's text view, and sizes the text from
 * the shared session setting. Any exception is logged, and the row is returned as it stands.
 */
package com.belronia.i2trade.DroidExtra.symbolsearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

import java.util.ArrayList;

public class AutoSymbolAdapter extends ArrayAdapter<String> {

    public AutoSymbolAdapter(Context context, ArrayList<String> arrayList){
        super(context, R.layout.dialog_search_symbol_item_auto, arrayList);
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        try
        {
            // A recycled row is reused as is; only a fresh one is inflated, through the session's
            // activity inflater.
            if (convertView == null)
            {
                convertView = AppSession.getActivity(getContext()).getLayoutInflater()
                        .inflate(R.layout.dialog_search_symbol_item_auto, parent, false);
            }
            String str = getItem(position);
            TextView tv = (TextView) convertView.findViewById(R.id.txtFindSymbolItemAuto);
            tv.setText(str);
            tv.setTextSize(AppSession.chartTextSize);
        }
        catch (Exception ex)
        {
            AppSession.logError("FindSymbolAutoAdapter : initView", ex);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

}
