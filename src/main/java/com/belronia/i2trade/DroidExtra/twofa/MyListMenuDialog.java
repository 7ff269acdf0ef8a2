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

import app.auth.AppSession;
import sti.i2trade.android.control.MyList.FavoriteLayout;
import sti.i2trade.android.control.MyList.MyListLayout;
import sti.i2trade.android.control.MyList.MyListMenuItem;
import sti.i2trade.android.control.MyList.MyListTfexView;
import sti.i2trade.android.control.MyList.MyPortLayout;
import sti.i2trade.android.control.MyList.SetLayout;

/**
 * The watch-list picker: tabs for the Favorites, My Port, SET and (in extended mode) TFEX menus;
 * a chosen entry is handed to the listener as its menu, its list and its name, and closes the
 * picker.
 */
public class MyListMenuDialog extends DialogFragment {

    /**
     * Receives the chosen entry: group is the menu ("Favorites", "My Port", "SET", "TFEX"),
     * subGroup the list within it and value the entry's name.
     */
    public interface MyListMenuListener extends Parcelable {
        void onMyListMenuSelected(String group, String subGroup, String value);
    }

    private MyListMenuListener listener;
    private FrameLayout content;

    public static MyListMenuDialog newInstance() {
        return new MyListMenuDialog();
    }

    public void setListener(MyListMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout tabs = new LinearLayout(getContext());
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content = new FrameLayout(getContext());
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addTab(tabs, "Favorites");
        addTab(tabs, "My Port");
        addTab(tabs, "SET");
        if (AppSession.isExtendedFavorites) {
            addTab(tabs, "TFEX");
        }
        showMenu("Favorites");
        return root;
    }

    private void addTab(LinearLayout tabs, final String menu) {
        Button tab = new Button(getContext());
        tab.setText(menu);
        tab.setAllCaps(false);
        tab.setOnClickListener(v -> showMenu(menu));
        tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    private void showMenu(String menu) {
        try {
            MyListLayout.MyListLayoutListener handler = new MyListLayout.MyListLayoutListener() {
                @Override
                public void onItemClick(String menuName, MyListMenuItem item) {
                    if (listener != null) {
                        listener.onMyListMenuSelected(menu, menuName, item.getMenuName());
                    }
                    dismiss();
                }

                @Override
                public void onBackClick() {
                    dismiss();
                }
            };
            MyListLayout layout;
            switch (menu) {
                case "My Port":
                    layout = new MyPortLayout(getContext(), handler);
                    break;
                case "SET":
                    layout = new SetLayout(getContext(), handler);
                    break;
                case "TFEX":
                    layout = new MyListTfexView(getContext(), handler);
                    break;
                default:
                    layout = new FavoriteLayout(getContext(), handler);
                    break;
            }
            content.removeAllViews();
            content.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            AppSession.logError("MyListMenuDialog : ShowMenu", e);
        }
    }
}
