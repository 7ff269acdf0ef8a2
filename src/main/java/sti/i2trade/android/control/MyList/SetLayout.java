/*
 * Menu page for SET that inflates a layout holding five MyListMenuListView sections and fills each
 * with fixed entries. Every section gets its back image hidden, a tag equal to its title and this
 * page's listener, so a tap reports the section's tag and the tapped row. Rows go in through
 * addItem, which works because each section built an empty list and adapter while it was inflated.
 */
package sti.i2trade.android.control.MyList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

@SuppressLint("ViewConstructor")
public class SetLayout extends MyListLayout {


    /**
     * Each section is looked up in the inflated layout; any not yet reached stays null if initView
     * fails partway.
     */
    MyListMenuListView setView = null;
    MyListMenuListView maiView = null;
    MyListMenuListView warrantView = null;
    MyListMenuListView derivativeWarrantView = null;
    MyListMenuListView stockTypeView = null;

    public SetLayout(Context context, MyListLayoutListener eventHandler) {
        super(context, "SET", eventHandler);
        initView();
    }


    private void initView() {
        try {

            inflate(getContext(), R.layout.menu_my_list_set, this);

            setView = (MyListMenuListView) findViewById(R.id.myListSET);
            setView.setBackVisible(false);
            setView.setTAG("SET");
            setView.setTitle("SET");
            // The listener has to be set on each section, because taps report to the section's own
            // handler rather than to this page.
            setView.setOnEventHandler(listener);

            // Rows created with false show no arrow.
            setView.addItem(new MyListMenuItem(getContext(), "Most Active Value", false));
            setView.addItem(new MyListMenuItem(getContext(), "Most Active Volume", false));
            setView.addItem(new MyListMenuItem(getContext(), "Gainer", false));
            setView.addItem(new MyListMenuItem(getContext(), "Loser", false));
            setView.addItem(new MyListMenuItem(getContext(), "%CMPR", false));

            maiView = (MyListMenuListView) findViewById(R.id.myListMAI);
            maiView.setBackVisible(false);
            maiView.setTAG("MAI");
            maiView.setTitle("MAI");
            maiView.setOnEventHandler(listener);
            maiView.addItem(new MyListMenuItem(getContext(), "Most Active Value", false));
            maiView.addItem(new MyListMenuItem(getContext(), "Most Active Volume", false));
            maiView.addItem(new MyListMenuItem(getContext(), "Gainer", false));
            maiView.addItem(new MyListMenuItem(getContext(), "Loser", false));

            warrantView = (MyListMenuListView) findViewById(R.id.myListWarrant);
            warrantView.setBackVisible(false);
            warrantView.setTAG("Warrant");
            warrantView.setTitle("Warrant");
            warrantView.setOnEventHandler(listener);
            warrantView.addItem(new MyListMenuItem(getContext(), "Most Active Value", false));
            warrantView.addItem(new MyListMenuItem(getContext(), "Most Active Volume", false));
            warrantView.addItem(new MyListMenuItem(getContext(), "Gainer", false));
            warrantView.addItem(new MyListMenuItem(getContext(), "Loser", false));

            derivativeWarrantView = (MyListMenuListView) findViewById(R.id.myListDWarrant);
            derivativeWarrantView.setBackVisible(false);
            derivativeWarrantView.setTAG("Derivative Warrant");
            derivativeWarrantView.setTitle("Derivative Warrant");
            derivativeWarrantView.setOnEventHandler(listener);
            derivativeWarrantView.addItem(new MyListMenuItem(getContext(), "Most Active Value", false));
            derivativeWarrantView.addItem(new MyListMenuItem(getContext(), "Most Active Volume", false));
            derivativeWarrantView.addItem(new MyListMenuItem(getContext(), "Gainer", false));
            derivativeWarrantView.addItem(new MyListMenuItem(getContext(), "Loser", false));

            stockTypeView = (MyListMenuListView) findViewById(R.id.myListStockType);
            stockTypeView.setBackVisible(false);
            stockTypeView.setTAG("Stock Type");
            stockTypeView.setTitle("Stock Type");
            stockTypeView.setOnEventHandler(listener);
            stockTypeView.addItem(new MyListMenuItem(getContext(), "Benefit", false));
            stockTypeView.addItem(new MyListMenuItem(getContext(), "Turnover List", false));
            // These two rows pass true, so their arrow shows to mark them as having children.
            stockTypeView.addItem(new MyListMenuItem(getContext(), "Sector Index", true));
            stockTypeView.addItem(new MyListMenuItem(getContext(), "MAI Industry Index", true));


        } catch (Exception e) {
            AppSession.logError("SETLayout : InitView", e);
        }

    }


}
