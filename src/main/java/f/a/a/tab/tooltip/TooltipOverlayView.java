/*
 * Draws a translucent full-view overlay with a transparent hole around an anchor view, cached in a
 * bitmap. dispatchDraw rebuilds the bitmap when the dirty flag is set or the bitmap is missing or
 * recycled. onLayout sets that flag, so a size or position change causes a rebuild. The hole
 * follows the anchor's screen position relative to this view, grown by padding on each side, and
 * is a rectangle for shape 1 and an oval otherwise.
 */
package f.a.a.tab.tooltip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.belronia.i2trade.DroidExtra.R;

@SuppressLint("ViewConstructor")
public class TooltipOverlayView extends View
{
    private Bitmap bitmap;
    private View anchorView;
    private final float padding;
    private final int shape;
    private final int overlayColor;
    private boolean dirty = true;

    TooltipOverlayView(Context context, View anchorView, int overlayShape, float padding, int overlayColor)
    {
        super(context);
        this.anchorView = anchorView;
        this.padding = padding;
        this.shape = overlayShape;
        this.overlayColor = overlayColor;
    }

    private void buildOverlay()
    {
        int sWidth = getMeasuredWidth();
        int sHeight = getMeasuredHeight();
        // Before measurement there is nothing to size; the old bitmap is kept and dirty stays
        // true, so the next draw tries again.
        if ((sWidth <= 0) || (sHeight <= 0))
            return;
        // Recycle the previous bitmap before replacing it to free its pixel memory.
        if ((this.bitmap != null) && (!this.bitmap.isRecycled()))
            this.bitmap.recycle();

        this.bitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.bitmap);
        RectF overlayRect = new RectF(0.0F, 0.0F, sWidth, sHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(this.overlayColor);
        paint.setAntiAlias(true);
        // The alpha from the resource overrides the overlay color's own alpha.
        paint.setAlpha(getResources().getInteger(R.integer.simpletooltip_overlay_alpha));
        canvas.drawRect(overlayRect, paint);
        paint.setColor(Color.TRANSPARENT);
        // SRC_OUT with a transparent source clears the destination pixels inside the shape, which
        // punches the hole.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        RectF anchorRect = TooltipUtils.getScreenRect(this.anchorView);
        RectF selfRect = TooltipUtils.getScreenRect(this);
        // Converts screen coordinates to local ones: an anchor at screen x 300 with this view at
        // 100 gives a hole left of 200, minus padding.
        float left = anchorRect.left - selfRect.left;
        float top = anchorRect.top - selfRect.top;
        RectF holeRect = new RectF(left - this.padding, top - this.padding, left + this.anchorView.getMeasuredWidth() + this.padding, top + this.anchorView.getMeasuredHeight() + this.padding);
        if (this.shape == 1)
        {
            canvas.drawRect(holeRect, paint);
        }
        else
        {
            canvas.drawOval(holeRect, paint);
        }
        // Only a completed build clears dirty.
        this.dirty = false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        if ((this.dirty) || (this.bitmap == null) || (this.bitmap.isRecycled()))
            buildOverlay();
        // Checked again because buildOverlay may return early without making a bitmap.
        if ((this.bitmap != null) && (!this.bitmap.isRecycled()))
            canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, null);
    }

    public View getAnchorView()
    {
        return this.anchorView;
    }

    @Override
    public boolean isInEditMode()
    {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Any layout pass marks the cached overlay stale.
        this.dirty = true;
    }

    public void setAnchorView(View anchorView)
    {
        this.anchorView = anchorView;
        invalidate();
    }
}
