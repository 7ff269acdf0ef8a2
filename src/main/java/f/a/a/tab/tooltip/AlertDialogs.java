/*
 * Shows a tooltip as two PopupWindows on the anchor's root view: first a full-screen overlay at
 * the top-left corner, then a box holding the text and a triangle arrow. Builder gathers the
 * settings, and build() copies them into final fields. show() needs a root view that already has a
 * size, because both windows take their size or position from it. Clicks on either window, and the
 * tooltip window's own dismissal, all lead to dismiss().
 */
package f.a.a.tab.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip: a text box with an arrow pointing at an anchor view, over an overlay that dims the
 * screen except around the anchor. A tap anywhere closes it.
 */
public class AlertDialogs {

    /**
     * Directions passed to TriangleDrawable. ARROW_UP is used when the arrow sits above the text
     * and ARROW_DOWN when it sits below.
     */
    private static final int ARROW_UP = 1;
    private static final int ARROW_DOWN = 3;

    private final Context context;
    private final View anchorView;
    private final String text;
    private final float textSize;
    private final int gravity;
    private PopupWindow overlayWindow;
    private PopupWindow tooltipWindow;

    private AlertDialogs(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        text = builder.text;
        textSize = builder.textSize;
        gravity = builder.gravity;
    }

    /**
     * Shows the tooltip below the anchor (gravity BOTTOM) or above it (any other gravity).
     */
    public void show() {
        View root = anchorView.getRootView();

        TooltipOverlayView overlay = new TooltipOverlayView(context, anchorView, 1, 8f, Color.BLACK);
        overlay.setOnClickListener(v -> dismiss());
        overlayWindow = new PopupWindow(overlay, root.getWidth(), root.getHeight(), false);
        overlayWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        overlayWindow.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);

        boolean below = gravity == Gravity.BOTTOM;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xFF37474F);
        textView.setPadding(24, 16, 24, 16);
        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(new TriangleDrawable(0xFF37474F, below ? ARROW_UP : ARROW_DOWN));
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(30, 15);
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Below the anchor, the arrow comes first, on the side facing the anchor. Above the
        // anchor, it comes last, which again puts it on the anchor's side.
        if (below) {
            box.addView(arrow, arrowParams);
            box.addView(textView);
        } else {
            box.addView(textView);
            box.addView(arrow, arrowParams);
        }
        box.setOnClickListener(v -> dismiss());

        tooltipWindow = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        tooltipWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tooltipWindow.setOutsideTouchable(true);
        // If the tooltip window closes some other way, such as an outside touch, this listener
        // also closes the overlay.
        tooltipWindow.setOnDismissListener(this::dismiss);
        // The box is measured by hand because it has not been laid out yet. Its measured size,
        // capped at the root's size, drives x and y below.
        box.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
        RectF anchor = TooltipUtils.getScreenRect(anchorView);
        // Centres the box on the anchor, then clamps it into the root. With root width 1080, box
        // width 400 and anchor centre 100, x comes out as -100 and is clamped to 0; with a centre
        // of 1000 it comes out as 800 and is clamped to 680.
        int x = (int) Math.max(0, Math.min(anchor.centerX() - box.getMeasuredWidth() / 2f, root.getWidth() - box.getMeasuredWidth()));
        // Below the anchor, the box's top meets the anchor's bottom; above it, the box's bottom
        // meets the anchor's top.
        int y = (int) (below ? anchor.bottom : anchor.top - box.getMeasuredHeight());
        tooltipWindow.showAtLocation(root, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        // The isShowing checks let this run again after the windows have closed, since both click
        // listeners and the dismiss listener lead here.
        if (tooltipWindow != null && tooltipWindow.isShowing()) {
            tooltipWindow.dismiss();
        }
        if (overlayWindow != null && overlayWindow.isShowing()) {
            overlayWindow.dismiss();
        }
    }

    /**
     * Collects the anchor, the text, its size and the side of the anchor the tooltip goes to.
     */
    public static class Builder {
        /**
         * Defaults are 14 sp text placed below the anchor. An anchor must be set before show(),
         * which reads its root view.
         */
        private final Context context;
        private View anchorView;
        private String text = "";
        private float textSize = 14f;
        private int gravity = Gravity.BOTTOM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAnchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public AlertDialogs build() {
            return new AlertDialogs(this);
        }
    }
}
