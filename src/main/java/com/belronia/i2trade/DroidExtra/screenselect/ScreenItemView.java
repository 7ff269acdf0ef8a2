/*
 * A screen-picker row that inflates an icon, chosen by AppSession.getScreenIconByName, and a
 * checkable label showing the screen name.
 */
package com.belronia.i2trade.DroidExtra.screenselect;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

public class ScreenItemView extends FrameLayout {

	CheckedTextView nameView;
	ImageView icon;
	String screenName;
	boolean selected;

	public ScreenItemView(Context context, String item)
	{
		super(context);
		screenName = item;
		this.initViews();
	}

	private void initViews()
	{
		inflate(getContext(), R.layout.dialog_select_screen_item, this);
		icon = (ImageView)findViewById(R.id.imgSelectScreenItem);
		icon.setImageResource(AppSession.getScreenIconByName(screenName));
		nameView = findViewById(R.id.txtSelectScreenItem);
		nameView.setText(screenName);
	}

	public String getScreen(){
		// "Mobile Screen" maps to "M", "Tablet Screen" to "T", and any other name to an empty
		// string.
		if (screenName.equals("Mobile Screen")) return "M";
		if (screenName.equals("Tablet Screen"))	return "T";
		return "";
	}

	public String getScreenName(){
		return screenName;
	}

	public boolean getSelected(){
		return this.selected;
	}

	@Override
	public void setSelected(boolean value)
	{
		// Does not call the superclass, so the view's own selected state is unchanged; only the
		// flag, checkmark drawable and checked state change.
		selected = value;
		if (value)
			nameView.setCheckMarkDrawable(R.drawable.checked);
		else
			nameView.setCheckMarkDrawable(R.color.colorBackground);
		nameView.setChecked(value);
	}

}
