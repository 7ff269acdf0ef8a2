/*
 * Builds a menu entry from an inflated layout holding an icon and a title. The title comes from a
 * session lookup of the menu text, and the icon depends on active state. Both constructors set the
 * text and font size, optionally the active flag, then call initAttributes with no attribute set,
 * so the styled-attribute branch is skipped and field defaults apply. An empty label or a hidden
 * title collapses the title view and pads the layout. setActiveMenu swaps the icon and text color,
 * and setSize rewrites the layout parameters.
 */
package f.a.a.tab.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.StyleableIds;

import app.auth.AppSession;

public class MenuItemView extends FrameLayout
{
    LinearLayout layout;
    FrameLayout.LayoutParams layoutParams;
    ImageView icon;
    TextView title;
    String titleText;

    private boolean active = false;
    int imageResId;
    float fontSize;
    boolean showTitle = true;
    boolean showImage = true;
    boolean enabled = true;

    /**
     * width and height start as MATCH_PARENT until setSize replaces them.
     */
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    int height = ViewGroup.LayoutParams.MATCH_PARENT;
    public String text;
    public int menuType;

    public MenuItemListener listener = null;

    public MenuItemView(Context context, String menuText)
    {
        super(context);
        this.text = menuText;
        // Default size is the session chart text size less 3, so 14 gives 11.
        fontSize = AppSession.chartTextSize - 3;

        initAttributes(context, null);
    }

    public MenuItemView(Context context, String menuText, boolean isActive, float textSize)
    {
        super(context);
        this.text = menuText;
        this.active = isActive;
        this.fontSize = textSize;

        initAttributes(context, null);
    }

    public void setSize(int width, int height)
    {
        try
        {
            this.width = width;
            this.height = height;

            // Needs initAttributes to have run, since it reads layout, title and titleText.
            applyLayoutParams();
        }
        catch (Exception e)
        {
            AppSession.logError("AdjSize", e);
        }
    }

    private void applyLayoutParams()
    {
        try
        {
            // The cast needs the layout's params to be FrameLayout params; on any exception the
            // error is logged and the size is not applied.
            layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();

            // Hide title if it empty
            if (titleText.equals("") || !showTitle)
            {
                title.setVisibility(View.GONE);
                // Padding here is 10 against 15 in initAttributes, so a resize after construction
                // shrinks the padding of a title-less item.
                layout.setPadding(10, 10, 10, 10);
            }

            // Width and height are stored into their matching layout fields.
            layoutParams.height = height;
            layoutParams.width = width;

            layout.setLayoutParams(layoutParams);
        }
        catch (Exception e)
        {
            AppSession.logError("AdjSize", e);
        }
    }

    public boolean isActive()
    {
        return this.active;
    }

    // Switch active
    public void setActiveMenu(boolean isActive)
    {
        if (isActive)
        {
            this.active = true;
            // A positive custom image wins over the state icon, so with imageResId set only the
            // title color changes between states.
            if (imageResId > 0)
                icon.setImageResource(imageResId);
            else
                icon.setImageResource(AppSession.getMenuIconActive(text));
            title.setTextColor(getResources().getColor(R.color.colorActiveText));
        }
        else
        {
            this.active = false;
            if (imageResId > 0)
                icon.setImageResource(imageResId);
            else
                icon.setImageResource(AppSession.getMenuIcon(text));
            title.setTextColor(getResources().getColor(R.color.colorInactiveText));
        }
    }

    // Custom font size
    public void setFontSize(float textSize)
    {
        // The size is stored even when the title does not exist yet; initAttributes later applies
        // the stored fontSize.
        fontSize = textSize;

        if (title != null)
            title.setTextSize(textSize);
    }

    public void setImage(int resID)
    {
        imageResId = resID;

        // A non-positive id is stored but leaves the icon unchanged, and setActiveMenu then falls
        // back to the session icons.
        if (icon != null && resID > 0)
            icon.setImageResource(resID);
    }

    public void setShowImage(boolean isShow)
    {
        showImage = isShow;

        if (icon != null)
            icon.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setShowTitle(boolean isShow)
    {
        showTitle = isShow;

        if (title != null)
            title.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            // Indexes follow the styleable array: 0 image, 1 showImage, 2 showTitle and 3 text,
            // and a missing text becomes an empty string.
            TypedArray attributeArray = context.obtainStyledAttributes(attrs, StyleableIds.attrIdSet106);

            showTitle = attributeArray.getBoolean(2, true);
            showImage = attributeArray.getBoolean(1, true);
            text = attributeArray.getString(3) == null ? "" : attributeArray.getString(3);
            imageResId = attributeArray.getResourceId(0, -1);
        }

        // Default menu type
        menuType = 2;

        FrameLayout.inflate(context, R.layout.menu_item_main, this);

        layout = findViewById(R.id.layoutMenuItemMain);
        icon = findViewById(R.id.imgMenuItemMain);
        title = findViewById(R.id.txtMenuItemMain);

        // titleText is the session label for text, not the raw text, and it must be non-null
        // because equals is called on it below.
        titleText = AppSession.getMenuLabel(text);
        title.setText(titleText);
        title.setTextSize(fontSize);

        // Visibility of the icon is applied before the title checks below, which may also resize
        // it.
        setShowImage(showImage);

        // -------------------------------
        // Hide title
        if (titleText.equals("") || !showTitle)
        {
            title.setVisibility(View.GONE);
            layout.setPadding(15, 15, 15, 15);

            // Set MATCH_PARENT.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();

            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

            icon.setLayoutParams(lp);
        }

        // Applies the icon and color for the initial state, and must come after the views are
        // found.
        setActiveMenu(active);
    }

    public interface MenuItemListener
    {

    }

}
