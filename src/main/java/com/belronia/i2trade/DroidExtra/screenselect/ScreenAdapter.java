/*
 * Adapts a list of screen names by building a new ScreenItemView for each non-empty name, in both
 * the closed and the dropdown views. convertView is never reused; a null or empty name returns
 * convertView as passed, which may be null.
 */
package com.belronia.i2trade.DroidExtra.screenselect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ScreenAdapter extends ArrayAdapter<String> {

    ScreenAdapter(Context context, ArrayList<String> names) {
        // Resource id 0 is enough because every row view is built by hand.
        super(context, 0, names);
    }

    private View createItemView(int position, View convertView)
    {
        String item = getItem(position);
        if (item != null && !item.equals(""))
            convertView = new ScreenItemView(getContext(), item);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return createItemView(position, convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createItemView(position, convertView);
    }

}
