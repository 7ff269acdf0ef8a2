/*
 * Inflates the broker row layout into itself and fills it from one LoginConfig: a logo looked up
 * by broker name, a label, and a check mark that shows selection. initView reads userInfo and
 * setSelected writes to nameView, so the constructor stores the fields before it calls initView.
 */
package com.belronia.i2trade.DroidExtra.broker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.LoginConfig;

public class BrokerItemView extends FrameLayout {
    LoginConfig userInfo;
    boolean selected;
    ImageView logoView;
    CheckedTextView nameView;

    public BrokerItemView(Context context, LoginConfig userInfo, boolean selected) {
        super(context);
        this.userInfo = userInfo;
        this.selected = selected;
        this.initView();
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        inflate(getContext(), R.layout.dialog_select_broker_item, this);
        logoView = this.findViewById(R.id.imgSelectBrokerItem);
        nameView = this.findViewById(R.id.txtSelectBrokerItem);
        logoView.setImageResource(AppSession.getBrokerLogoRes(userInfo.brokerName));

        // Type "U" rows read as broker name plus user id, e.g. "Name - 42"; any other type shows
        // the broker name alone. type must not be null here.
        if (userInfo.type.equals("U")) {
            nameView.setText(userInfo.brokerName + " - " + userInfo.userId);
        }
        else {
            nameView.setText(userInfo.brokerName);
        }

        this.setSelected(selected);
    }

    public boolean getSelected() {
        return selected;
    }

    public LoginConfig getUserInfo() {
        return userInfo;
    }

    @Override
    public void setSelected(boolean value) {
        this.selected = value;

        if (value) {
            nameView.setCheckMarkDrawable(R.drawable.checked);
        }
        else {
            // Unselected rows get the background colour resource as their check mark in place of
            // the check image.
            nameView.setCheckMarkDrawable(R.color.colorBackground);
        }

        nameView.setChecked(value);
    }

    public void setUserInfo(LoginConfig user) {
        this.userInfo = user;
    }
}
