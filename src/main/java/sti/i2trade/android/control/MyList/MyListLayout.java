/*
 * Base view for the menu pages, holding the page title and the listener that pages call on item
 * taps and back presses, plus a shared adapter whose rows are MyListMenuItem views. Subclasses
 * pass their title to the constructor and hand title to the listener as the menu name in their
 * click handlers.
 */
package sti.i2trade.android.control.MyList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class MyListLayout extends LinearLayout {

    public MyListLayoutListener listener;
    public String title;

    public interface MyListLayoutListener {

        void onItemClick(String menuName, MyListMenuItem item) ;
        void onBackClick();
    }


    public MyListLayout(Context context, String menuName, MyListLayoutListener eventHandler) {
        super(context);
        this.title = menuName ;
        this.listener = eventHandler;
    }

    public String getTitle() {
        return title;
    }


    /**
     * Each row is itself a view, so getView returns the item at that position and ignores the
     * recycled view; the id is the position.
     */
    public static class MyListMenuAdapter extends BaseAdapter {
        ArrayList<MyListMenuItem> items;

        public MyListMenuAdapter(ArrayList<MyListMenuItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MyListMenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return getItem(position);
        }

    }

}
