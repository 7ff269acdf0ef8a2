/*
 * Builds one news list row as a LinearLayout. The constructor stores the item's values, fills the
 * placeholders in the detail link, then inflates the row layout. It fills in the title, the date,
 * an optional image, a "More..." label and a pin icon. The title's text size is recomputed from
 * its own laid-out height, so it follows any size later given through setItemSize. Errors while
 * building or sizing the row are logged through AppSession and not thrown.
 */
package sti.i2trade.android.control.News;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

@SuppressLint("ViewConstructor")
public class NewsItemView extends LinearLayout {
    private final String newsType;
    private final String newsId;
    private final String title;
    private final String dateTime;
    private final String detailUrl;
    private final boolean showImage;
    private final String imageUrl;
    private final boolean pinned;
    /**
     * Both sizes start as WRAP_CONTENT and reach the inner layout only through applyLayoutParams,
     * never at construction.
     */
    int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    private LinearLayout itemLayout;
    private TextView titleView;
    private TextView dateTimeView;
    private ImageView imageView;
    public NewsItemView(Context context, String type, String id, String txt, String dateTime, String detailLink, boolean showImage, String imageUrl, boolean pinned){
        super(context);
        newsType = type;
        newsId = id;
        title = txt;
        this.dateTime = dateTime;
        // The link is rewritten before initView runs, because initView reads detailUrl to decide
        // whether "More..." is shown.
        detailUrl = buildDetailUrl(detailLink);
        this.showImage = showImage;
        this.imageUrl = imageUrl;
        this.pinned = pinned;
        initView();
    }

    private void initView(){
        try {
            inflate(getContext(), R.layout.view_news_item, this);
            itemLayout = findViewById(R.id.layoutNewsItem);

            titleView = findViewById(R.id.txtNewsTitle);
            titleView.setText(title);
            //Auto adjust text size...
            titleView.addOnLayoutChangeListener((v, left, top, right, bottom , oldLeft, oldTop, oldRight, oldBottom)->{
                // This runs on each layout change of the title, including its first layout, so the
                // size tracks any later height change.
                resizeTitle(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            });

            dateTimeView = findViewById(R.id.txtNewsDateTime);

            TextView txtMore = findViewById(R.id.txtNewsMore);

            imageView = findViewById(R.id.imgNewsItem);
            // The image view shows the session's default bitmap until something replaces it
            // through getImageView.
            imageView.setImageBitmap(AppSession.defaultNewsBitmap);
            // The image shows only when showImage is true and imageUrl is non-empty. A null
            // imageUrl throws here, and the catch then skips every step below.
            imageView.setVisibility((showImage && !imageUrl.equals(""))? VISIBLE : GONE);

            dateTimeView.setText(dateTime);
            dateTimeView.setTextSize(AppSession.chartTextSize - 3);

            // "More..." is shown for these news types or when a detail link exists
            boolean isMore = newsType.equals("XD") || newsType.equals("MostActive_Value")
                    || newsType.equals("MostActive_Gainer") || newsType.equals("MostActive_Losser")
                    || newsType.equals("%CMPR") || !detailUrl.equals("") ;
            txtMore.setText("More...");
            txtMore.setTextSize(AppSession.chartTextSize - 5);
            txtMore.setVisibility(isMore ? VISIBLE : GONE);

            ImageView imgPin = findViewById(R.id.imgNewsPin);
            imgPin.setVisibility(pinned ? VISIBLE : GONE);
        }catch (Exception ex){
            AppSession.logError("NewsItem : InitView",ex);
        }
    }

    private void resizeTitle(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
        // The height is divided as ints before the float store. For example, 100px over 3 max
        // lines gives 33, not 33.3.
        float h = (bottom - top) / titleView.getMaxLines();
            // Two is added to the title's extra line spacing, and the sum is converted as dp, so
            // each line keeps a little padding.
            float titleSpacing = titleView.getLineSpacingExtra() + 2;
            float txtH = AppSession.dpToPx(getContext(), titleSpacing);

        // The padding is taken off the per-line pixel height, and the rest is converted back to
        // become the new text size.
        float txtSize = AppSession.pxToDp(getContext(), h - txtH);
        titleView.setTextSize(txtSize);
    }

    private String buildDetailUrl(String detailLink){

        try{
            // Only the exact substrings "platform={0}" and "userid={1}" are replaced. A null link
            // throws here, the error is ignored, and null is returned.
            detailLink = detailLink.replace("platform={0}", "platform=android_t");
            detailLink = detailLink.replace("userid={1}", "userid=" + AppSession.loginUserId);
        }catch (Exception ignore){}
        return detailLink;
    }

    /**
     * Returns the same rewritten link as getDetailUrl.
     */
    public String getDetailLink(){
        return detailUrl;
    }

    public boolean isPinned(){
        return pinned;
    }

    public boolean isShowImage(){
        return showImage;
    }

    /**
     * The params are set on the inner itemLayout, not on this view. A missing params object makes
     * the call fail, and the error is logged.
     */
    public void applyLayoutParams(){
        try{
            ViewGroup.LayoutParams params = itemLayout.getLayoutParams();
            params.height = itemHeight;
            params.width = itemWidth;
            itemLayout.setLayoutParams(params);
        }catch (Exception ex){
            AppSession.logError("InitInflate", ex);
        }
    }
    /**
     * Height comes first, then width, and both are applied at once.
     */
    public void setItemSize(int h, int w){
        itemHeight = h;
        itemWidth = w;
        applyLayoutParams();
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getNewsId() {
        return newsId;
    }

    public String getNewsType() {
        return newsType;
    }

    /**
     * This works only if initView found the date view; otherwise the field is null.
     */
    public void setDateTextColor(int color){
        dateTimeView.setTextColor(color);
    }

    public void setTitleTextColor(int color){
        titleView.setTextColor(color);
    }
}
