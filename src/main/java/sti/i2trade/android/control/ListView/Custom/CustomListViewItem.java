/*
 * One list row inflated from its own layout, showing a title and a date-time string and carrying
 * the integer row id that CustomListView reports when the list is scrolled to its end. Text and id
 * are fixed at construction; only the two text colors can change afterwards.
 */
package sti.i2trade.android.control.ListView.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

@SuppressLint("ViewConstructor")
public class CustomListViewItem extends LinearLayout {

    TextView titleView ;
    TextView dateTimeView ;

    String titleString;
    String dateTimeString;

    int rowId;

    /**
     * Fields are set before initView because initView copies them into the inflated text views.
     */
    public CustomListViewItem(Context context, String name, String dateTime, int rowId) {
        super(context);
        this.titleString = name;
        this.dateTimeString = dateTime;
        this.rowId = rowId;
        initView();
    }

    private void initView() {
        try {
            AppSession.logDebug("CustomListViewItem : InitView");

            inflate(getContext(), R.layout.view_custom_list_item, this);

            titleView = (TextView) findViewById(R.id.txtCustomListViewItemTitle);
            dateTimeView = (TextView) findViewById(R.id.txtCustomListViewItemDateTime);

            titleView.setText(titleString);
            // The title is one step below the shared chart text size and the date two steps below.
            titleView.setTextSize(AppSession.chartTextSize - 1);
            dateTimeView.setText(dateTimeString);
            dateTimeView.setTextSize(AppSession.chartTextSize - 2);

        } catch (Exception e) {
            AppSession.logError("CustomListViewItem : InitView", e);
        }
    }


    public int getRowId() {
        return rowId;
    }

    public String getTitleName() {
        return titleString;
    }

    public String getDateTimeString() {
        return dateTimeString;
    }

    /**
     * Needs initView to have found the text views; otherwise titleView is null.
     */
    public void setTitleTextColor(int color) {
        this.titleView.setTextColor(color);
    }
    public void setDateTextColor(int color) {
        this.dateTimeView.setTextColor(color);
    }
}
