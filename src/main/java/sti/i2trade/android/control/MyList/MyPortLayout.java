/*
 * Account menu page: builds one row per matching account in AppSession.accountTypeMap, labels each
 * by its account type, shows them in a ListView under the header "Account List" and forwards taps
 * with the page title "My Port". initItems runs before the adapter is created, so the list is
 * complete when first shown.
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
import java.util.Map;

@SuppressLint("ViewConstructor")
public class MyPortLayout extends MyListLayout {

    TextView titleView;
    ListView listView;
    ArrayList<MyListMenuItem> items = null;
    MyListMenuAdapter adapter = null;

    public MyPortLayout(Context context, MyListLayoutListener eventHandler) {
        super(context, "My Port", eventHandler);
        initView();
    }

    private void initItems() {
        try {

            if (items == null) {
                items = new ArrayList<>();
            }

            // Rows follow the map's own iteration order. Type "E" gives an equity row, type "T"
            // gives a derivative row only while isExtendedFavorites is set, and any other type is
            // left out. Example: key "A1" with "E" becomes "A1 (Equity)"; with "T" and the flag
            // off it is skipped.
            if (AppSession.accountTypeMap.size() > 0) {
                for (Map.Entry<String, String> entry : AppSession.accountTypeMap.entrySet()) {

                    if (entry.getValue().equals("E")) {
                        items.add(new MyListMenuItem(getContext(), entry.getKey() + " (Equity)", false));

                    } else if (entry.getValue().equals("T") && AppSession.isExtendedFavorites) {
                        items.add(new MyListMenuItem(getContext(), entry.getKey() + " (Derivative)", false));

                    }
                }

            }

        } catch (Exception e) {
            AppSession.logError("MyPortLayout : InitItem", e);
        }
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        try {

            inflate(getContext(), R.layout.menu_my_list_my_port, this);

            titleView = (TextView) findViewById(R.id.txtMyPortTitle);
            titleView.setText("Account List");
            titleView.setTextSize(AppSession.chartTextSize);

            listView = (ListView) findViewById(R.id.lstMyPort);
            listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

            initItems();
            adapter = new MyListMenuAdapter(items);
            listView.setAdapter(adapter);

        } catch (Exception e) {
            AppSession.logError("MyPortLayout : InitView", e);
        }

    }

    /**
     * Sends the base title "My Port", not the header text, as the menu name.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyListMenuItem item = adapter.getItem(position);
        if (item != null) {
            listener.onItemClick(title, item);
        }
    }

}
