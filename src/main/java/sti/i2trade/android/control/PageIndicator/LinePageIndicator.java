/*
 * Draws one short horizontal line per adapter page, centred in the view, painting the line at
 * currentPage white and the rest grey. setViewPager registers the view as the pager's page-change
 * listener and reads the starting page. After that, onPageSelected or setCurrentItem update
 * currentPage and redraw. Nothing is drawn until a pager with an adapter is set.
 */
package sti.i2trade.android.control.PageIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of short lines under a ViewPager, one per page, the current page's line highlighted.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        selectedPaint.setColor(Color.WHITE);
        selectedPaint.setStrokeWidth(3 * density);
        unselectedPaint.setColor(Color.GRAY);
        unselectedPaint.setStrokeWidth(3 * density);
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from any previous pager so that only the current one moves the highlight. The
        // new pager must not be null.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    /**
     * Keeps currentPage up to date even when no pager is set, so the highlight moves either way.
     */
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        currentPage = item;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // An empty adapter returns here; otherwise total would come out negative, at minus one
        // gap.
        if (count == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float lineWidth = 12 * density;
        float gap = 4 * density;
        // With 3 pages at density 2, lines are 24 px and gaps 8 px, so total is 88. In a 200 px
        // wide view, left is 56 and the lines start at 56, 88 and 120.
        float total = count * lineWidth + (count - 1) * gap;
        float left = (getWidth() - total) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float start = left + i * (lineWidth + gap);
            canvas.drawLine(start, y, start + lineWidth, y, i == currentPage ? selectedPaint : unselectedPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height asks for 12 dp, limited by the parent's spec. The width takes whatever the
        // spec offers.
        int height = (int) (12 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
