/*
 * Draws a horizontal percentage bar inside its bounds: a solid background, a green gradient from
 * the left inset up to the current percent and a red gradient for the rest, then the percent text.
 * The percent comes from the text given to setText and is parsed again on every draw, so the text
 * must be empty or a number Float.parseFloat accepts. Non-centred mode also shows the remainder,
 * 100 minus the value, at the right.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import java.text.DecimalFormat;

public class ProgressBarView {
	public Rect bounds;
	public String title;
	private GradientDrawable greenGradient;
	private GradientDrawable redGradient;
	public int frameColor;
	private boolean centered;
	public float textSize;
	public boolean boldText = true;
	public boolean inverted = false;
	public boolean dirty = false;

	public int strokeColor = 0;
	public int barColor = Color.rgb(20, 20, 20);
	public boolean enabled = true;
	/**
	 * Percent as text; when it is empty, no bar and no labels are drawn.
	 */
	private String text = "";
	private float value = 0;
	private DecimalFormat numberFormat = new DecimalFormat("#,##0");
	public ProgressBarView(String title, Rect bounds, float textSize, boolean centerText) {
		this.frameColor = Color.LTGRAY;
		this.title = title;
		this.textSize = textSize;
		this.centered = centerText;
		this.bounds = bounds;
		initGradients();
	}

	private void initGradients() {
		greenGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.argb(220, 0, 204, 0), Color.argb(90, 0, 204, 0) });
		greenGradient.setShape(GradientDrawable.RECTANGLE);
		double dDiameter = Math.sqrt(2) * 60;
		float fDiameter = (float) dDiameter;
		greenGradient.setGradientRadius(fDiameter);

		redGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.argb(220, 255, 0, 0), Color.argb(90, 255, 0, 0) });
		redGradient.setShape(GradientDrawable.RECTANGLE);
		dDiameter = Math.sqrt(2) * 60;
		fDiameter = (float) dDiameter;
		redGradient.setGradientRadius(fDiameter);
	}

	/**
	 * Clears only the text; the next draw shows just the background and frame, while value keeps
	 * its last number.
	 */
	public void resetValue() {
		text = "";
	}

	public void draw(Canvas canvas, Paint paint) {
		Rect rcct = canvas.getClipBounds();
		if ( enabled  && this.bounds.intersects(rcct.left,rcct.top,rcct.right,rcct.bottom)) {

			paint.setStyle(Paint.Style.FILL);

			// The bar is 30% of the height and vertically centred; height 100 at top 0 gives a 30
			// px bar starting at y 35.
			int barHeight = (int) (bounds.height() * 0.3f);
			int topMargin = (int) (bounds.top + (bounds.height() - barHeight) / 2f);

			paint.setColor(barColor);
			canvas.drawRect(bounds.left, bounds.top, bounds.right,bounds.bottom, paint);

				// The bar spans the middle 80% of the width; width 200 leaves 20 px on each side
				// and 160 px of bar.
				int leftMargin = (int) (bounds.left + bounds.width() * 0.1f);
				int rightMargin = (int) (bounds.right - bounds.width() * 0.10f);
				int progressBarWidhth = (int) (bounds.width() - bounds.width() * 0.20f);

				if ( text.length() > 0 ) {
					value = Float.parseFloat(text);
					int value1 = leftMargin;
					// Green ends value percent of the way along the bar; value 25 on a 160 px bar
					// ends 40 px in.
					int value2 = value1 + (int) (progressBarWidhth * (this.value / 100f));
					int value3 = value2;
	
					greenGradient.setBounds(value1, topMargin, value2,topMargin + barHeight);
					canvas.save();
					canvas.translate(0, 0);
					greenGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					greenGradient.draw(canvas);
					canvas.restore();
	
					// Red fills the rest, from the end of the green to the right inset.
					redGradient.setBounds(value3, topMargin, rightMargin,topMargin + barHeight);
					canvas.save();
					canvas.translate(0, 0);
					redGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					redGradient.draw(canvas);
					canvas.restore();
				}
	
				paint.setColor(frameColor);
				if ( boldText)
					paint.setFakeBoldText(true);
				else
					paint.setFakeBoldText(false);
				paint.setTextSize(textSize);
				paint.setTextAlign(Paint.Align.LEFT);
	
				Rect bounds = new Rect();
				String s = "";
				String s1 = "";
				if (text .length() > 0) {
					s = text + "%";
				}
	
				paint.getTextBounds(s, 0, s.length(), bounds);
				int tetxHeight2 = bounds.height();
				// The baseline is placed so that the measured text is vertically centred in the
				// bounds.
				float y = this.bounds.top+ (float) (tetxHeight2 + (this.bounds.height() - tetxHeight2) / 2);
	
				if (!centered) {
	
					canvas.drawText(s, this.bounds.left + 5,y, paint);
					if (text.length() > 0) {
						double d = 100f - this.value;
						// The remainder is rounded to a whole number with grouping; value 25 shows
						// 75% at the right, 5 px from the edge.
						s1 = numberFormat.format(d) + "%";
					}
					paint.getTextBounds(s1, 0, s1.length(), bounds);
					int i = bounds.width() + 5;
					canvas.drawText(s1, this.bounds.right - i,y, paint);
				} else {
					float x = this.bounds.left+ (float) ((this.bounds.width() / 2) - (bounds.width() / 2));
					canvas.drawText(s,x, y, paint);
				}
				if (strokeColor != 0) {
					paint.setColor(strokeColor);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(this.bounds, paint);
				}

		}
	}

	public void setText(String text) {
		this.text = text;
	}
}
