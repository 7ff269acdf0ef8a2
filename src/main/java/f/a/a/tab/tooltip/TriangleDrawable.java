/*
 * Fills a triangle inside its bounds with a paint color, and direction sets where the tip points:
 * 0 left, 1 up, 2 right and 3 down. The path is rebuilt whenever the bounds change, and on first
 * draw if none exists yet. Any other direction value leaves an empty path, so nothing visible is
 * drawn. Opacity is derived from the paint's color filter and alpha.
 */
package f.a.a.tab.tooltip;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class TriangleDrawable extends ColorDrawable
{
    private final int clearColor;
    private final Paint paint;
    private final int direction;

    private Path path;

    TriangleDrawable(int color, int direction)
    {
        // Paint flag 1 is ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        this.clearColor = 0;
        this.paint.setColor(color);
        this.direction = direction;
    }

    /**
     * Points are relative to the rect's own origin, not its left and top: an up triangle in a 20
     * by 10 rect runs through (0,10), (10,0) and (20,10).
     */
    private synchronized void buildPath(Rect rect)
    {
        Path newPath = new Path();
        this.path = newPath;
        switch (this.direction)
        {
            default:
                break;

            case 3:
                newPath.moveTo(0.0F, 0.0F);
                this.path.lineTo(rect.width() / 2.0F, rect.height());
                this.path.lineTo(rect.width(), 0.0F);
                this.path.lineTo(0.0F, 0.0F);

                break;

            case 2:
                newPath.moveTo(0.0F, 0.0F);
                this.path.lineTo(rect.width(), rect.height() / 2.0F);
                this.path.lineTo(0.0F, rect.height());
                this.path.lineTo(0.0F, 0.0F);
                break;

            case 1:
                newPath.moveTo(0.0F, rect.height());
                this.path.lineTo(rect.width() / 2.0F, 0.0F);
                this.path.lineTo(rect.width(), rect.height());
                this.path.lineTo(0.0F, rect.height());
                break;

            case 0:
                newPath.moveTo(rect.width(), rect.height());
                this.path.lineTo(0.0F, rect.height() / 2.0F);
                this.path.lineTo(rect.width(), 0.0F);
                this.path.lineTo(rect.width(), rect.height());
                break;
        }
        this.path.close();
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawColor(this.clearColor);
        // Builds from the current bounds only when no path exists yet, such as when no bounds
        // change has happened.
        if (this.path == null)
            buildPath(getBounds());
        canvas.drawPath(this.path, this.paint);
    }

    @Override
    public int getOpacity()
    {
        // Returns PixelFormat constants: -3 translucent, -2 transparent and -1 opaque.
        if (this.paint.getColorFilter() != null)
            return -3;
        // The unsigned shift keeps the top alpha byte, so 0x80FF0000 gives 128, which is
        // translucent.
        int alpha = this.paint.getColor() >>> 24;
        if (alpha == 0)
            return -2;
        if (alpha != 255)
            return -3;
        return -1;
    }

    @Override
    protected void onBoundsChange(Rect rect)
    {
        super.onBoundsChange(rect);
        // Rebuild so the triangle matches the new size.
        buildPath(rect);
    }

    @Override
    public void setAlpha(int alpha)
    {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColor(int color)
    {
        this.paint.setColor(color);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        this.paint.setColorFilter(colorFilter);
    }
}
