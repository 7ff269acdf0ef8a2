/*
 * Gives a view's screen bounds as a RectF, used to place the tooltip against its anchor.
 */
package f.a.a.tab.tooltip;

import android.graphics.RectF;
import android.view.View;

/**
 * Screen positions for the tooltip and its overlay.
 */
public final class TooltipUtils {

    private TooltipUtils() {
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static RectF getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Uses the measured size, so a view that has not been measured gives a zero-size rectangle
        // at its screen position.
        return new RectF(location[0], location[1], location[0] + view.getMeasuredWidth(), location[1] + view.getMeasuredHeight());
    }
}
