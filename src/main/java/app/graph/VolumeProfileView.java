/*
 * Wraps a GraphPanel sized to a rectangle inside an Android view and draws it on request. Caught
 * exceptions go to the error listener when one is set. The constructor builds the bounds rectangle
 * and the panel, then initialize applies the size and asks for a redraw of only that rectangle.
 * draw paints nothing until configure or reset has set the ready flag, then picks entries or bars
 * by drawMode. addBar, addLabel, clear, reset and configure forward straight to the panel with no
 * redraw, while updateBar and refresh do request one.
 */
package app.graph;

public class VolumeProfileView
{
    /**
     * Host view whose postInvalidate redraws the bounds area; when it is null, redraw requests are
     * dropped.
     */
    public android.view.View view = null;
    public boolean visible = true;
    /**
     * 0 draws the panel's entries; any other value draws its bars.
     */
    public int drawMode = 0;
    public android.graphics.Rect bounds;

    private GraphPanel profile;
    private boolean ready;
    private ValueSource source = ValueSource.Previous;
    private ErrorListener errorListener;

    public VolumeProfileView(android.view.View view, int left, int top, int right, int bottom)
    {
        try
        {
            this.view = view;

            // Bounds are set field by field, so width() is right minus left: left 10 and right 110
            // give 100 for the panel width.
            this.bounds = new android.graphics.Rect();
            this.bounds.left = left;
            this.bounds.right = right;
            this.bounds.top = top;
            this.bounds.bottom = bottom;

            this.profile = new GraphPanel(this.bounds);

            // ready is still false at this point, so initialize runs its sizing and redraw steps.
            initialize();
        }
        catch (Exception e)
        {
            // Construction errors are swallowed; they are seen only if a listener is present.
            if (this.errorListener != null)
                this.errorListener.onError("Sub New ", e.getMessage());
        }
    }

    private void applyBounds()
    {
        try
        {
            this.profile.setWidth(this.bounds.width());
            this.profile.setHeight(this.bounds.height());
        }
        catch (Exception e)
        {
            if (this.errorListener != null)
                this.errorListener.onError("Sub SetStartGraphWidth ", e.getMessage());
        }
    }

    public void draw(android.graphics.Canvas canvas, android.graphics.Paint paint)
    {
        try
        {
            // Drawing waits for ready, which only configure and reset set, so a newly built view
            // paints nothing.
            if (this.visible && this.ready && this.profile != null)
            {
                if (this.drawMode == 0)
                    this.profile.drawEntries(canvas, paint);
                else
                    this.profile.drawBars(canvas, paint);
            }
        }
        catch (Exception e)
        {
            if (this.errorListener != null)
                this.errorListener.onError("Sub PictureBox1_Paint ", e.getMessage());
        }
    }

    public void refresh()
    {
        invalidateView();
    }

    public void reset()
    {
        // Empties the panel and zeroes its title and markers, then marks ready so draw starts
        // painting; no redraw is requested here.
        this.profile.clear();
        this.profile.setTitle("");
        this.profile.setBaseline(0);
        this.profile.setLastValue(0);
        this.profile.setLowMarker(0);
        this.profile.setHighMarker(0);

        this.ready = true;
    }

    public void configure(String title, double baseline, double lastValue, double lowMarker, double highMarker)
    {
        // Same sequence as reset but with the caller's values; call refresh afterwards to see the
        // change.
        this.profile.clear();
        this.profile.setTitle(title);
        this.profile.setBaseline(baseline);
        this.profile.setLastValue(lastValue);
        this.profile.setLowMarker(lowMarker);
        this.profile.setHighMarker(highMarker);

        this.ready = true;
    }

    public void addBar(double price, long volume, long count, long total) throws Exception
    {
        // Goes to the panel's addEntry without a redraw, so several adds can be batched before one
        // refresh.
        this.profile.addEntry(price, volume, count, total);
    }

    public void addLabel(String title, double value, double baseline) throws Exception
    {
        // This calls the panel's addBar, while this class's addBar goes to addEntry.
        this.profile.addBar(title, value, baseline);
    }

    public void initialize()
    {
        try
        {
            // This guard makes initialize do nothing once reset or configure has set ready.
            if (!this.ready)
            {
                applyBounds();

                onLoad();

                this.invalidateView();
            }
        }
        catch (Exception e)
        {
            if (this.errorListener != null)
                this.errorListener.onError("Sub wcVolumeAtPrice_Load ", e.getMessage());
        }
    }

    private void onLoad() {}

    public void clear()
    {
        this.profile.clearEntries();
    }

    public void updateBar(double price, long volume, long count, long total) throws Exception
    {
        // Unlike addBar, this asks for a redraw right after the panel update.
        this.profile.updateEntry(price, volume, count, total);
        invalidateView();
    }

    public void invalidateView()
    {
        // The redraw is limited to the bounds rectangle, and postInvalidate may be called from a
        // non-UI thread.
        if (this.view != null)
            this.view.postInvalidate(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);
    }

    public void setPaletteIndex(int index)
    {
        // Writes the panel field directly and requests no redraw.
        this.profile.borderColor = index;
    }

    public void setStyle(int value)
    {
        // Comparing first lets a repeated equal value skip the redraw; before ready the value is
        // stored but not redrawn.
        if (this.profile.gridColor != value)
        {
            this.profile.gridColor = value;
            if (this.ready)
                this.invalidateView();
        }
    }

    public void setBorderWidth(float value)
    {
        // Same compare-then-redraw pattern as setStyle, applied to the panel's textSize.
        if (value != this.profile.textSize)
        {
            this.profile.textSize = value;
            if (this.ready)
                this.invalidateView();
        }
    }
}
