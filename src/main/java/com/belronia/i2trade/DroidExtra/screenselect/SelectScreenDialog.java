/*
 * An untitled dialog listing "Mobile Screen" and "Tablet Screen". Tapping a row unchecks the other
 * rows, checks the tapped one, passes its name to the listener and dismisses the dialog.
 */
package com.belronia.i2trade.DroidExtra.screenselect;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

import java.util.ArrayList;

public class SelectScreenDialog extends Dialog
{

	public interface OnScreenSelectedListener {
		void onScreenSelected(String screen);
	}

	private ListView screenList;
	private final OnScreenSelectedListener listener;
	private String selectedScreen;

	public SelectScreenDialog(Context context, OnScreenSelectedListener onScreenSelectedListener)
	{
		super(context);
		this.listener = onScreenSelectedListener;
	}

	private void clearSelection()
	{
		try {
			// Only rows currently attached as children are visited; a cast failure is caught and
			// logged.
			if (screenList.getChildCount() > 0) {
				ScreenItemView v;
				for (int i = screenList.getChildCount() - 1; i >= 0; i--) {
					v = (ScreenItemView) (screenList.getChildAt(i));
					v.setSelected(false);
				}
			}
		}
		catch (Exception ex) {
			AppSession.logError("ClearAllSelected", ex);
		}
	}

	private void onItemClicked(AdapterView<?> adapterView, View view, int i, long l)
	{
		clearSelection();
		ScreenItemView screenItemView = (ScreenItemView) view;
		if (screenItemView != null)
		{
			// Reports the display name, not the short code from getScreen.
			selectedScreen = screenItemView.getScreenName();
			screenItemView.setSelected(true);
			OnScreenSelectedListener newListener = listener;
			if (newListener != null) newListener.onScreenSelected(selectedScreen);
			// Dismisses after the callback, even when there is no listener.
			dismiss();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_screen);
        
        screenList = (ListView) findViewById(R.id.lstScreen);
        
        ArrayList<String> list = new ArrayList<String>();
        list.add("Mobile Screen");
        list.add("Tablet Screen");

        ScreenAdapter adapter = new ScreenAdapter(getContext(), list);

        screenList.setAdapter(adapter);
        screenList.setOnItemClickListener((adapterView, view, i, l) -> onItemClicked(adapterView, view, i, l));
	}
}
