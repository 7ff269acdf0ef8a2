/*
 * One menu row inflated from its own layout: a title text and an arrow image shown only when the
 * entry has children. Name, color, size and child flag live in fields and are applied to the views
 * in initView; each setter updates its field and then the view, so getters and screen stay in
 * step.
 */
package sti.i2trade.android.control.MyList;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

public class MyListMenuItem extends RelativeLayout {

    TextView titleView ;
    ImageView arrow ;

    String name ;
    /**
     * Defaults applied in initView: white text and the shared chart text size as it was when the
     * row was created, so a later change to that size does not reach existing rows.
     */
    int color = Color.WHITE;
    float textSize = AppSession.chartTextSize;
    boolean hasChild = false ;

    /**
     * Fields are set before initView, which reads them.
     */
    public MyListMenuItem(Context context, String name, boolean isMore) {
        super(context);
        this.name = name;
        this.hasChild = isMore ;
        initView();
    }

    /**
     * INVISIBLE hides the arrow but keeps its space in the layout, unlike GONE.
     */
    private void updateArrow(){
        if(!hasChild){
            arrow.setVisibility(INVISIBLE);
        }else{
            arrow.setVisibility(VISIBLE);
        }
    }

    private void initView() {
        try {

            inflate(getContext(), R.layout.menu_my_list_item, this);

            titleView = (TextView) findViewById(R.id.txtMyListItem);
            titleView.setText(name);
            titleView.setTextSize(textSize);
            titleView.setTextColor(color);

            arrow = (ImageView) findViewById(R.id.imgMylistItem);
            updateArrow();

        } catch (Exception e1) {
            AppSession.logError("MyListItem : InitView", e1);

        }

    }

    ////////////////////////////////////////////
    ////////////// UI Event ///////////////////
    //////////////////////////////////////////

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    //////////////////////
    /// property ///////
    ////////////////////

    public boolean getHasChild() {
        return hasChild;
    }
    public int getMenuColor() {
        return color;
    }

    public String getMenuName() {
        return name;
    }

    public float getMenuTextSize() {
        return textSize;
    }

    /**
     * Setters write straight to the views, so they need initView to have found them.
     */
    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
        updateArrow();
    }

    public void setMenuColor(int color) {
        this.color = color;
        titleView.setTextColor(this.color);
    }

    public void setMenuName(String name) {
        this.name = name;
        titleView.setText(this.name);
    }

    public void setMenuTextSize(float textSize) {
        this.textSize = textSize;
        titleView.setTextSize(this.textSize);
    }
}
