/*
 * Builds a tab from an inflated layout that holds one text label, showing the tab name at the
 * given font size. setActive switches the label between the active and inactive color resources.
 * The constructor stores the name and size before calling initView, which reads them, and the tab
 * starts inactive.
 */
package f.a.a.tab;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

public class CustomTabItem extends RelativeLayout
{
    TextView label;
    String name = "";
    float textSize;

    public CustomTabItem(Context context, String tabName, float fontSize)
    {
        super(context);
        // These fields must be set before initView, which applies them to the label.
        this.name = tabName;
        this.textSize = fontSize;
        initView();
    }

    private void initView()
    {
        AppSession.logDebug("CustomTabItem : InitView");

        try
        {
            // Inflation and lookup sit inside the try, so a failure is logged and the label is
            // left unassigned.
            RelativeLayout.inflate(getContext(), R.layout.view_custom_tab_item, this);
            this.label = findViewById(R.id.txtCustomTabName);
            this.label.setText(name);
            this.label.setTextSize(textSize);

            // Default
            setActive(false);

        }
        catch (Exception e)
        {
            AppSession.logError("InitTab", e);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    public void setActive(boolean active)
    {
        // Colors come from resources on each call, so active state is not stored; only the text
        // color shows it.
        if (active)
            this.label.setTextColor(getResources().getColor(R.color.colorActiveText));
        else
            this.label.setTextColor(getResources().getColor(R.color.colorInactiveText));
    }

    public void setTabName(String tabName)
    {
        // Updates both the stored name and the visible label text.
        this.name = tabName;
        this.label.setText(tabName);
    }

}
