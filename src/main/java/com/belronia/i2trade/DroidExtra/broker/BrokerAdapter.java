/*
 * Feeds LoginConfig rows to a list, building a new BrokerItemView for every position and checking
 * the row whose summary matches the selected user. getView and getDropDownView both go through
 * createItemView, so plain and drop-down rows look alike. The selection is read only when a row is
 * built, so rows already on screen keep their check state.
 */
package com.belronia.i2trade.DroidExtra.broker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.auth.LoginConfig;

import java.util.ArrayList;

public class BrokerAdapter extends ArrayAdapter<LoginConfig> {
    private LoginConfig selectedUser;

    BrokerAdapter(Context context, LoginConfig selectedUser) {
        super(context, 0, new ArrayList<>());
        this.selectedUser = selectedUser;
        this.setSelectedUser(selectedUser);
    }

    private View createItemView(int itemPosition, View convertView) {
        LoginConfig item = this.getItem(itemPosition);

        if (item != null) {
            boolean selected = false;

            if (this.selectedUser != null) {
                // Matching is by toSummary text, so a separate LoginConfig object with the same
                // summary still shows as selected.
                selected = this.selectedUser.toSummary().equals(item.toSummary());
            }

            convertView = new BrokerItemView(this.getContext(), item, selected);
        }

        // For a null item the given convertView is returned unchanged, and it may itself be null.
        return convertView;
    }

    public boolean contains(LoginConfig userConfig) {
        return this.getPosition(userConfig) > -1;
    }

    public void setSelectedUser(LoginConfig userConfig) {
        this.selectedUser = userConfig;
    }

    @Override
    public View getDropDownView(int itemPosition, View convertView, ViewGroup parent) {
        return this.createItemView(itemPosition, convertView);
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent) {
        return this.createItemView(itemPosition, convertView);
    }
}
