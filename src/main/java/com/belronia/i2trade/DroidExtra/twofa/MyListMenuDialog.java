/*
 * Builds its view in code: a row of four equal-width tabs above a frame that holds one group's
 * layout at a time. Each group layout and each child list gets a listener that routes taps into
 * onListItemClick. That method either swaps the frame to a child list or reports the choice and
 * closes. currentGroup records the tab last shown, so back from a group layout reshows it, and a
 * view rebuilt on the same instance opens there.
 */
package com.belronia.i2trade.DroidExtra.twofa;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.auth.AppSession;
import sti.i2trade.android.control.MyList.FavoriteLayout;
import sti.i2trade.android.control.MyList.MyListLayout;
import sti.i2trade.android.control.MyList.MyListMenuItem;
import sti.i2trade.android.control.MyList.MyListMenuListView;
import sti.i2trade.android.control.MyList.MyListTfexView;
import sti.i2trade.android.control.MyList.MyPortLayout;
import sti.i2trade.android.control.MyList.SetLayout;

/**
 * The watch-list picker of the Bids page: the groups Favorites, My Port, SET and TFEX, each with
 * its lists; entries with more (Sector Index, MAI Industry Index, Futures) open their own list.
 * A choice reports the group, the list it came from and the entry, and closes the dialog.
 */
public class MyListMenuDialog extends DialogFragment {

    public interface MyListMenuListener extends Parcelable {
        void onMyListMenuSelected(String group, String subGroup, String value);
    }

    private static final String[] GROUPS = new String[]{"Favorites", "My Port", "SET", "TFEX"};

    /**
     * Optional: without it, a final choice still closes the dialog but reports nothing.
     */
    private MyListMenuListener listener;
    private FrameLayout content;
    private String currentGroup = "Favorites";

    public static MyListMenuDialog newInstance() {
        return new MyListMenuDialog();
    }

    public void setListener(MyListMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout tabs = new LinearLayout(inflater.getContext());
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        for (String group : GROUPS) {
            Button tab = new Button(inflater.getContext());
            tab.setText(group);
            tab.setTextSize(AppSession.chartTextSize);
            // Each lambda captures its own group string, so a tab always opens the group named on
            // it.
            tab.setOnClickListener(v -> showGroup(group));
            // Zero width with weight 1 splits the row evenly, giving each tab a quarter.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        content = new FrameLayout(inflater.getContext());
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // content must exist before this call, because showGroup clears and fills it.
        showGroup(currentGroup);
        return root;
    }

    /**
     * Shows one group's lists.
     */
    private void showGroup(String group) {
        currentGroup = group;
        // Clearing first keeps only one group layout, or one child list, in the frame at a time.
        content.removeAllViews();
        MyListLayout.MyListLayoutListener handler = new MyListLayout.MyListLayoutListener() {
            @Override
            public void onItemClick(String menuName, MyListMenuItem item) {
                onListItemClick(group, menuName, item);
            }

            @Override
            public void onBackClick() {
                // Rebuilds the current group's layout from scratch rather than restoring an
                // earlier view.
                showGroup(currentGroup);
            }
        };
        View view;
        switch (group) {
            case "My Port":
                view = new MyPortLayout(getContext(), handler);
                break;
            case "SET":
                view = new SetLayout(getContext(), handler);
                break;
            case "TFEX":
                view = new MyListTfexView(getContext(), handler);
                break;
            // Favorites, and any name not matched above, gets the Favorites layout.
            default:
                view = new FavoriteLayout(getContext(), handler);
                break;
        }
        content.addView(view);
    }

    private void onListItemClick(String group, String subGroup, MyListMenuItem item) {
        String name = item.getMenuName();
        // An entry with more items replaces the frame with its child list instead of finishing the
        // choice.
        if (item.getHasChild()) {
            showChildren(group, name);
            return;
        }
        if (listener != null) {
            listener.onMyListMenuSelected(group, subGroup, name);
        }
        dismiss();
    }

    /**
     * The list behind an entry with more: the sector indices, the MAI industry indices or the
     * futures' underlyings.
     */
    private void showChildren(String group, String name) {
        ArrayList<String> children = new ArrayList<String>();
        // Each source is read only when it is non-null. An unknown name or a missing source leaves
        // the list empty, showing only its title and back control.
        if (name.equals("Sector Index") && AppSession.watchlistFourth != null) {
            children.addAll(AppSession.watchlistFourth);
        } else if (name.equals("MAI Industry Index") && AppSession.settingsStore != null) {
            // The MAI industry indices are the keys that settingsStore returns for the side "I".
            children.addAll(AppSession.settingsStore.getKeysBySide("I"));
        } else if (name.equals("Futures") && AppSession.watchlistFifth != null) {
            children.addAll(AppSession.watchlistFifth);
        }
        MyListMenuListView list = new MyListMenuListView(getContext(), null);
        list.setTAG(name);
        list.setTitle(name);
        list.setBackVisible(true);
        list.setOnEventHandler(new MyListLayout.MyListLayoutListener() {
            @Override
            public void onItemClick(String menuName, MyListMenuItem item) {
                // A pick from a child list reports the original group and the name this list
                // passes, then closes as any other final choice does.
                onListItemClick(group, menuName, item);
            }

            @Override
            public void onBackClick() {
                // Back rebuilds the layout of the group the entry was opened from.
                showGroup(group);
            }
        });
        for (String child : children) {
            list.addItem(new MyListMenuItem(getContext(), child, false));
        }
        content.removeAllViews();
        content.addView(list);
    }
}
