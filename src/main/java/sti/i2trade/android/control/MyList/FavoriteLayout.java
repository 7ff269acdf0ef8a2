/*
 * Favorites menu page: inflates its own layout, titles it, fills a ListView with five fixed
 * entries and passes taps to the listener held by MyListLayout together with the page title
 * "Favorites". initView builds the rows before it creates the adapter, so the list shows complete
 * without a later notify call.
 */
package sti.i2trade.android.control.MyList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

import java.util.ArrayList;

public class FavoriteLayout extends MyListLayout {

    TextView titleView;
    ListView listView;
    ArrayList<MyListMenuItem> items = null;
    MyListMenuAdapter adapter = null;

    public FavoriteLayout(Context context, MyListLayoutListener eventHandler) {
        super(context, "Favorites", eventHandler);
        initView();
    }

    /**
     * Creates the list on first use and appends the five entries, each with no children so no
     * arrow shows; a second call would add five more.
     */
    private void initItems() {
        try {

            if (items == null) {
                items = new ArrayList<>();
            }

            items.add(new MyListMenuItem(getContext(), "Favorites-1", false));
            items.add(new MyListMenuItem(getContext(), "Favorites-2", false));
            items.add(new MyListMenuItem(getContext(), "Favorites-3", false));
            items.add(new MyListMenuItem(getContext(), "Favorites-4", false));
            items.add(new MyListMenuItem(getContext(), "Favorites-5", false));

        } catch (Exception e) {
            AppSession.logError("FavoriteLayout : InitItem", e);
        }
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        try {

            inflate(getContext(), R.layout.menu_my_list_favorite, this);

            titleView = (TextView) findViewById(R.id.txtFavTitle);
            titleView.setText("Favorites");
            titleView.setTextSize(AppSession.chartTextSize);

            listView = (ListView) findViewById(R.id.lstFav);
            listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

            initItems();
            // The adapter holds the same list object, so later changes to items need only
            // notifyDataSetChanged.
            adapter = new MyListMenuAdapter(items);
            listView.setAdapter(adapter);

        } catch (Exception e) {
            AppSession.logError("FavoriteLayout : InitView", e);
        }

    }

    /**
     * title comes from the base class and is "Favorites" here, so the listener can tell which page
     * the tap came from.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyListMenuItem item = adapter.getItem(position);
        if (item != null) {
            listener.onItemClick(title, item);
        }
    }

}
