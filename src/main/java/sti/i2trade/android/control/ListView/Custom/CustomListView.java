/*
 * Wraps a ListView of CustomListViewItem rows in a title bar, a no-data label and a
 * SwipeRefreshLayout, and reports taps, pull-to-refresh and reaching the bottom through one
 * CustomListViewListener. The constructor reads the styled title and show-title flag first, then
 * initView inflates the layout, wires the child views and calls setData with the still-null list,
 * so an empty backing list and adapter exist before any addItem call. items is the one backing
 * list: setData appends to it and installs a fresh adapter over it, while addItem and clearData
 * edit it in place and notify. loadState goes to 1 when the end of the list is reached and back to
 * 0 when a refresh completes.
 */
package sti.i2trade.android.control.ListView.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.StyleableIds;

import app.auth.AppSession;

import java.util.ArrayList;

public class CustomListView  extends LinearLayout {

    /**
     * Public load flag: set to 1 by the scroll listener when the last row is in view after
     * scrolling stops, and reset to 0 in onRefreshComplete; nothing in this class reads it.
     */
    public int loadState = 0 ;
    /**
     * Callbacks a host registers through setOnEventHandler; each call is skipped while no handler
     * is set.
     */
    public interface CustomListViewListener {
        void onItemClick(CustomListViewItem item);
        void onScrollToEnd(int rowId);
        void onRefresh();
    }

    TextView titleText ;
    RelativeLayout titleLayout;
    TextView noDataText;
    SwipeRefreshLayout swipeRefresh;
    ListView listView;

    /**
     * Built in initView but attached to the list only when setEnableScrollEvent(true) is called,
     * so end-of-list reports are off until then.
     */
    AbsListView.OnScrollListener scrollListener=null;

    String title = "";
    boolean showTitle = true;

    /**
     * Shared by reference with the adapter that setData installs, so in-place edits show after
     * notifyDataSetChanged.
     */
    ArrayList<CustomListViewItem> items = null;
    CustomListViewAdapter adapter = null;

    CustomListViewListener eventHandler = null;

    /**
     * Row id of the last item seen when the list reached its end; stays -1 until that first
     * happens.
     */
    int lastRowId = -1;


    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a ;
        String className = "CustomListView" ;

        // Attributes are read before initView because initView pushes title and showTitle into the
        // inflated views; index 1 of the styleable set is read as the title and index 0 as the
        // show-title flag, defaulting to true.
        try {
            if (attrs != null) {
                a = context.obtainStyledAttributes(attrs, StyleableIds.attrIdSet050);
                this.title = a.getString(1) ;
                this.showTitle = a.getBoolean(0, true);
            }
        }catch (Exception e){
            AppSession.logError(className, e);
        }
        initView();
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        try {
            inflate(getContext(), R.layout.view_custom_list, this);

            titleText = (TextView) findViewById(R.id.txtCustomListView);
            titleText.setText(title);

            titleLayout = (RelativeLayout) findViewById(R.id.layoutCustomListViewTitle);

            // Goes through the setter so the title bar's visibility matches the attribute value.
            setShowTitle(showTitle);

            noDataText = (TextView) findViewById(R.id.txtCustomListViewNoData);
            noDataText.setText("No Data!");
            noDataText.setTextSize(AppSession.chartTextSize + 2);
            noDataText.setVisibility(GONE);

            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.lstCustomListViewSwipe);

            scrollListener = new AbsListView.OnScrollListener() {
                // onScroll only records the latest window; the end check waits for
                // onScrollStateChanged, so it runs against the position where scrolling settled.
                int firstVisibleItem, visibleItemCount, totalItemCount;
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                    this.firstVisibleItem = firstVisibleItem;
                    this.totalItemCount = totalItemCount;
                    this.visibleItemCount = visibleItemCount;
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // 0 is the idle scroll state. Example: first visible 15, visible 5, total 20
                    // gives 15 + 5 == 20, so the item at index 19 is fetched and its row id goes
                    // to onScrollToEnd.
                    if (scrollState == 0) {
                        // An empty list has a total of 0 and is skipped, which keeps
                        // totalItemCount-1 from becoming -1.
                        if(totalItemCount>0){
                            // scrolled to the end: report the row id of the last item
                            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                                int count = (totalItemCount-1);
                                CustomListViewItem lastItem = adapter.getItem(count);
                                if (lastItem != null) {
                                    lastRowId = lastItem.getRowId();
                                    loadState = 1 ;
                                    if (eventHandler != null) {
                                        eventHandler.onScrollToEnd(lastRowId);
                                    }
                                }
                            }
                        }
                    }
                }
            };
            listView = (ListView) findViewById(R.id.lstCustomListView);
            // Taps are routed to onItemClick, which looks the row up in whichever adapter is
            // current at tap time.
            listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

            // items is still null here, so setData creates an empty backing list and adapter;
            // without them addItem would do nothing.
            setData(items);

            swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorActiveText, R.color.blue);
            // A pull calls startRefresh, which waits one second, then stops the spinner, resets
            // loadState and calls onRefresh.
            swipeRefresh.setOnRefreshListener(() -> startRefresh());
            swipeRefresh.setEnabled(true);

        } catch (Exception e) {
            AppSession.logError("CustomListView : InitView", e);
        }
    }



    /**
     * position indexes the current adapter's list; the host is called only for a non-null item
     * with a handler set.
     */
    private void onItemClick(AdapterView<?> parent, View view,  int position, long id) {
        CustomListViewItem item = adapter.getItem(position) ;
        if(item!=null){
            if(eventHandler!=null){
                eventHandler.onItemClick(item);
            }
        }
    }

    /**
     * Runs from the delayed post in startRefresh, so the spinner stays up for about one second
     * before the host is told to refresh.
     */
    private void onRefreshComplete( ) {

        swipeRefresh.setRefreshing(false);
        loadState = 0 ;
        if (eventHandler != null) {
            eventHandler.onRefresh();
        }
    }

    private void startRefresh() {
        // Handler() binds to the calling thread's Looper, here the UI thread that delivered the
        // refresh gesture, so onRefreshComplete runs on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(() ->  onRefreshComplete(), 1000);
    }


    ////////////////////////////////////////////
    ////////////// UI Event ///////////////////
    //////////////////////////////////////////
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    ////////////////////
    //// adapter ////
    ///////////////////

    private static class CustomListViewAdapter extends BaseAdapter {
        /**
         * Rows are the item views themselves, so the adapter only keeps the list and hands each
         * one back by position.
         */
        ArrayList<CustomListViewItem> items;

        public CustomListViewAdapter(ArrayList<CustomListViewItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CustomListViewItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when rows are added or removed before
            // it.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Each CustomListViewItem is already a View, so it is returned as is and the recycled
            // view argument is not used.
            CustomListViewItem item = this.getItem(position);
            return item ;
        }

    }


    /**
     * Empties the shared list in place and redraws; does nothing before items and the adapter
     * exist.
     */
    public void clearData(){
        try{
            if(items!=null && adapter!=null){
                items.clear();
                adapter.notifyDataSetChanged();
            }

        }catch (Exception e){
            AppSession.logError("CustomListView : clearData", e);
        }
    }

    /**
     * The given adapter serves both display and the click and scroll lookups; items is left as it
     * was.
     */
    public void setAdapter(CustomListViewAdapter adapter) {
        try{

            this.adapter = adapter ;
            listView.setAdapter(this.adapter);
        }catch (Exception e){
            AppSession.logError("CustomListView : setAdapter", e);
        }
    }

    /**
     * Wraps the given list directly, without copying it into items.
     */
    public void setAdapter(ArrayList<CustomListViewItem> items) {
        try{

            CustomListViewAdapter adapter = new CustomListViewAdapter(items);
            setAdapter(adapter);

        }catch (Exception e){
            AppSession.logError("CustomListView : setAdapter", e);
        }
    }

    /**
     * Appends rather than replaces: a null argument adds nothing, the rows join the existing
     * items, and a fresh adapter over that same list is installed. Example: with 3 rows held,
     * setData of 2 rows leaves 5; call clearData first to replace them.
     */
    public void setData(ArrayList<CustomListViewItem> items) {
        try{

            if (items==null){
                items = new ArrayList<>();
            }

            if(this.items==null){
                this.items = new ArrayList<>();
            }

            this.items.addAll(items);

            CustomListViewAdapter adapter = new CustomListViewAdapter(this.items);
            setAdapter(adapter);

        }catch (Exception e){
            AppSession.logError("CustomListView : setData", e);
        }
    }

    /**
     * Attaches or detaches the end-of-list listener; false stops onScrollToEnd reports.
     */
    public void setEnableScrollEvent(boolean isEnable){
        if(isEnable){
            listView.setOnScrollListener(scrollListener);
        }else{
            listView.setOnScrollListener(null);
        }
    }

    /**
     * Ignored for a null item or before items and the adapter exist; otherwise appended and
     * redrawn.
     */
    public void addItem(CustomListViewItem item){
        try{

            if(item!=null){
                if(items!=null && adapter!=null){
                    items.add(item);
                    adapter.notifyDataSetChanged();
                }
            }

        }catch (Exception e){
            AppSession.logError("CustomListView : setAdapter", e);
        }
    }


    /////////////////////////
    /// public method //////
    ///////////////////////

    public void setTitle(String text) {
        try{
            this.title = text ;
            titleText.setText(text);
        }catch (Exception e){
            AppSession.logError("CustomListView : setSymbol", e);
        }
    }

    /**
     * LEFT sets a left padding of 10, CENTER sets -10, and other gravities keep the current
     * padding before the gravity is applied.
     */
    @SuppressLint("RtlHardcoded")
    public void setTitleGravity(int gravity) {
        try{
            if(gravity==Gravity.LEFT){
                titleText.setPadding(10,titleText.getPaddingTop(),titleText.getPaddingRight(), titleText.getPaddingBottom());
            }else if(gravity==Gravity.CENTER){
                titleText.setPadding(-10,titleText.getPaddingTop(),titleText.getPaddingRight(), titleText.getPaddingBottom());
            }
            titleText.setGravity(gravity);
        }catch (Exception e){
            AppSession.logError("CustomListView : setSymbol", e);
        }
    }

    /**
     * GONE takes the title bar out of the layout, so the list gets its space.
     */
    public void setShowTitle(boolean show) {
        try{
            showTitle = show ;
            if (show) {

                titleLayout.setVisibility(VISIBLE);
            } else {

                titleLayout.setVisibility(GONE);
            }
        }catch (Exception e){
            AppSession.logError("CustomListView : setShowTitle", e);
        }
    }


    /////////////////////////
    /// public event //////
    ///////////////////////
    public void setOnEventHandler(CustomListViewListener eventHandler) {
        try{
            this.eventHandler = eventHandler;
        }catch (Exception e){
            AppSession.logError("CustomListView : setAdapter", e);
        }
    }




}
