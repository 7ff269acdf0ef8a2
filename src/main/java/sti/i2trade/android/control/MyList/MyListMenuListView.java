/*
 * Titled menu list with an optional back image, used as a section inside menu pages. The
 * constructor reads the title from the styled attributes, then initView inflates the layout, wires
 * the click listener and calls setData with the still-null list, which creates the backing list
 * and adapter so later addItem calls show up. Taps pass the tag, not the title, plus the tapped
 * item to the MyListLayoutListener, and the back image calls its onBackClick. The handler is
 * looked up at tap time, so it may be set after construction.
 */
package sti.i2trade.android.control.MyList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.StyleableIds;

import app.auth.AppSession;

import java.util.ArrayList;

public class MyListMenuListView extends LinearLayout {

    TextView titleView ;
    ListView listView;
    ImageView backButton;

    /**
     * Sent to the listener as the menu name; empty until setTAG is called, and it can differ from
     * the displayed title.
     */
    String tag = "";
    String title = "" ;
    ArrayList<MyListMenuItem> items = null;
    MyListLayout.MyListMenuAdapter adapter = null ;

    MyListLayout.MyListLayoutListener eventHandler = null ;

    public MyListMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr ;

        // Index 0 of the styleable set is read as the title; reading it before initView lets
        // initView show it.
        try {
            if (attrs != null) {

                arr = context.obtainStyledAttributes(attrs, StyleableIds.attrIdSet114);
                this.title = arr.getString(0) ;
            }
        }catch (Exception e){
            AppSession.logError("MyListMenuListView", e);
        }
        initView();
    }

    private void initView() {
        try {

            inflate(getContext(), R.layout.menu_my_list_view, this);

            titleView = (TextView) findViewById(R.id.txtMylistViewTitle);
            titleView.setText(title);
            titleView.setTextSize(AppSession.chartTextSize+2);

            listView = (ListView) findViewById(R.id.lstMylistView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // adapter is read when the tap happens, so it follows any later setAdapter
                    // call.
                    MyListMenuItem item = adapter.getItem(position) ;
                    if(item!=null){
                        if(eventHandler!=null){
                            eventHandler.onItemClick(tag, item);
                        }
                    }
                }
            });
            // items is still null, so this creates an empty backing list and adapter; addItem does
            // nothing until they exist.
            setData(items);

            backButton = (ImageView) findViewById(R.id.imgMyListViewBack);
            backButton.setOnClickListener(view -> {
                onBackClick(view);
            });

        } catch (Exception e) {
            AppSession.logError("MyListMenuListView : InitView", e);

        }

    }


    ////////////////////////////////////////////
    ////////////// UI Event ///////////////////
    //////////////////////////////////////////

    private void onBackClick(View v) {
        if (eventHandler != null) {
            eventHandler.onBackClick( );
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    ////////////////////
    //// adapter ////
    ///////////////////



    public void setAdapter(MyListLayout.MyListMenuAdapter adapter) {
        try{

            this.adapter = adapter ;
            listView.setAdapter(this.adapter);
        }catch (Exception e){
            AppSession.logError("MyListMenuListView : setAdapter", e);
        }
    }

    /**
     * Wraps the given list directly; items is left unchanged.
     */
    public void setAdapter(ArrayList<MyListMenuItem> items) {
        try{

            MyListLayout.MyListMenuAdapter adapter = new MyListLayout.MyListMenuAdapter(items);
            setAdapter(adapter);

        }catch (Exception e){
            AppSession.logError("MyListMenuListView : setAdapter", e);
        }
    }

    /**
     * Appends to the existing items rather than replacing them, then installs a new adapter over
     * that list; null adds nothing.
     */
    public void setData(ArrayList<MyListMenuItem> items) {
        try{

            if (items==null){
                items = new ArrayList<>();
            }

            if(this.items==null){
                this.items = new ArrayList<>();
            }

            this.items.addAll(items);

            setAdapter(this.items);

        }catch (Exception e){
            AppSession.logError("MyListMenuListView : setData", e);
        }
    }

    /**
     * Appends to the shared list and redraws; ignored for null or before setData has built the
     * list and adapter.
     */
    public void addItem(MyListMenuItem item){
        try{

            if(item!=null){
                if(items!=null && adapter!=null){
                    items.add(item);
                    adapter.notifyDataSetChanged();
                }
            }

        }catch (Exception e){
            AppSession.logError("MyListMenuListView : setAdapter", e);
        }
    }


    /////////////////////////
    /// public method //////
    ///////////////////////

    public void setTAG(String text) {
        this.tag = text ;
    }

    public void setTitle(String text) {
        try{
            this.title = text ;
            titleView.setText(text);
        }catch (Exception e){
            AppSession.logError("MyListMenuListView : setSymbol", e);
        }
    }

    /**
     * LEFT gives a left padding of 10, CENTER -10, and other gravities keep the current padding
     * before the gravity is applied.
     */
    @SuppressLint("RtlHardcoded")
    public void setTitleGravity(int gravity) {
        try{
            if(gravity==Gravity.LEFT){
                titleView.setPadding(10,titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            }else if(gravity==Gravity.CENTER){
                titleView.setPadding(-10,titleView.getPaddingTop(),titleView.getPaddingRight(), titleView.getPaddingBottom());
            }
            titleView.setGravity(gravity);
        }catch (Exception e){
            AppSession.logError("MyListMenuListView : setSymbol", e);
        }
    }

    /**
     * GONE takes the back image out of the title row instead of leaving an empty gap.
     */
    public void setBackVisible(boolean show){
        if(show){
            backButton.setVisibility(VISIBLE);
        }else{
            backButton.setVisibility(GONE);
        }
    }


    /////////////////////////
    /// public event //////
    ///////////////////////
    public void setOnEventHandler(MyListLayout.MyListLayoutListener eventHandler) {
        // The same handler receives both item taps and back presses.
        try{
            this.eventHandler = eventHandler;
        }catch (Exception e){
            AppSession.logError("MyListMenuListView : setAdapter", e);
        }
    }

}
