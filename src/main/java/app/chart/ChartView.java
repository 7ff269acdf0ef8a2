/*
 * Draws a panel of keyed items onto a Canvas: text labels (type 0), donut charts (type 1),
 * '#'-separated bar charts (type 2) and word-wrapped text (type 4). The add methods ignore ids
 * already present, so existing items are changed through getItem. Unscaled positions are
 * multiplied by scaleY horizontally and by scaleX vertically. Setting a listener starts a
 * background loop that clears item highlights and asks for redraws; release ends that loop and
 * drops all state.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.auth.AppSession;
import app.format.ValueFormatter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChartView {

	/**
	 * Items by id; HashMap iteration fixes no drawing order, so overlapping items have no
	 * guaranteed stacking.
	 */
	private Map<String, ChartItem> items = null;
	public String title = "";
	public Rect bounds;
	public int borderColor = 0;
	public int backgroundColor = Color.rgb(20, 20, 20);
	public int lineColor = 0;
	public boolean enabled = true;
	/**
	 * Pie colours are indexed by field position; drawPie fills in a three-colour default if this
	 * is still null.
	 */
	public int[] colors = null;
	private DecimalFormat formatter = new DecimalFormat("#0.00");
	private ChartListener listener;
	private Thread blinkThread;
	private boolean released;

	private DragListener clickListener;
	/**
	 * Point of the last ACTION_DOWN; zero in both means no press is pending.
	 */
	private float touchX;
	private float touchY;
	private float scaleX;
	private float scaleY;
	private float baseSize;
	/**
	 * Lift of bar label baselines, 22% of scaleX; scaleX 50 gives 11.
	 */
	private float textOffset;

	/**
	 * Left and width are scaled by scaleY, top and height by scaleX, and width and height become
	 * the Rect's right and bottom; e.g. scaleY 2, left 10 and width 100 give left 20 and right
	 * 200.
	 */
	public ChartView(String id, float scaleX, float scaleY, float baseSize ,float left,float top,float width, float height) {
		try {
			init(id, scaleX, scaleY, baseSize, new Rect((int) (scaleY * left),
					(int) (scaleX * top), (int) (scaleY * width), (int) (scaleX * height)));
		} catch (Exception e) {
			app.auth.AppSession.logError("FieldController", e);
		}
	}
	public ChartView(String id, float scaleX, float scaleY, float baseSize ,Rect bounds) {
		init(id, scaleX, scaleY, baseSize, bounds);
	}

	private void init(String id, float scaleX, float scaleY, float baseSize, Rect bounds) {
		try {
			this.title = id;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.baseSize = baseSize;
			this.bounds = bounds;
			this.textOffset = 0.22f * scaleX;
			this.items = new HashMap<String, ChartItem>();
		} catch (Exception e) {
			AppSession.logError("FieldController.Constructor", e);
		}
	}

	// Resets the highlight state of items changed more than 500 ms ago and notifies the listener.
	private class BlinkTask implements Runnable {
		@Override
		public void run() {
			// Scans all items every 300 ms until release; an exception in one pass is logged and
			// the loop goes on.
			while (!released) {
				try {
					long now = System.currentTimeMillis();
					Iterator<Map.Entry<String, ChartItem>> iterator = items.entrySet().iterator();

					int trickCount = 0;
					while (iterator.hasNext()) {
						Map.Entry<String, ChartItem> entry = iterator.next();
						ChartItem ci = entry.getValue();
						if (ci.getState() != 0) {
							// Only changes more than 500 ms old are reset, so with the 300 ms
							// sleep a highlight lasts roughly 500 to 800 ms.
							if (ci.lastUpdate + 500 < now) {
								ci.setState(0);
								trickCount++;
							}
						}
					}
					if (trickCount != 0) {
						if (listener != null) {
							listener.onViewUpdated(ChartView.this);
						}
					}
					Thread.sleep(300);

				} catch (Exception e) {
					AppSession.logError("trickBlink(" + title + ")", e);
				}
			}
		}
	}

	/**
	 * Fills the item when the view has a background colour, then draws each positive '#'-separated
	 * percentage as a segment: first green, second red, later ones light grey, each labelled with
	 * its value.
	 */
	private void drawBar(Canvas canvas, Paint paint, ChartItem ci) {

		if (ci.text.length() > 0) {

			if (backgroundColor != 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(ci.fillColor);
				canvas.drawRect(ci.bounds, paint);
			}

			String[] fields = ci.text.split("#");
			int k = 0;
			float top = ci.bounds.left;

			for (String s : fields) {
				float value = ValueFormatter.toFloat(s);
				// Fields that are not above zero draw nothing but still advance k, keeping each
				// colour tied to its field position.
				if (value > 0) {
					if (k == 0)
						paint.setColor(Color.GREEN);

					else if (k == 1)
						paint.setColor(Color.RED);
					else
						paint.setColor(Color.LTGRAY);

					// The segment ends at its start plus value percent of bounds.right; start 0,
					// right 400 and value 25 end it at 100.
					float value1 = top + (ci.bounds.right / 100) * value;

					canvas.drawRect(top, ci.bounds.top, (float) (value1),  ci.bounds.bottom, paint);

					// The first label sits 80 px in from the left edge and later ones at the right
					// edge, each with its baseline scaleX minus textOffset below the top.
					if (k == 0) {
						paint.setColor(0xFFFFFFFF);
						canvas.drawText(ValueFormatter.formatNumber(value) + "%",
								ci.bounds.left + 80,
								ci.bounds.top + scaleX- textOffset, paint);
					} else {
						paint.setColor(0xFFFFFFFF);
						canvas.drawText(ValueFormatter.formatNumber(value) + "%",
								ci.bounds.right ,
								 ci.bounds.top + scaleX
								- textOffset, paint);
					}
					top += (float) value1;
				}
				k++;
			}
		}
	}

	/**
	 * Draws a donut: an optional fill, pie slices from the '#'-separated percentages, a centre
	 * disc in the view background colour, then three values stacked inside.
	 */
	private void drawPie(Canvas canvas, Paint paint, ChartItem ci) {

		if (ci.fillColor != 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(ci.fillColor);
			canvas.drawRect(ci.bounds, paint);
		}

		if (ci.text.length() > 0) {
			float pieDiameter = 0;
			float pieMargin = 0;
			// The pie is a square as long as the shorter side, centred horizontally in wider
			// bounds; 200 by 100 gives diameter 100 and margin 50.
			if (ci.bounds.height() < ci.bounds.width()) {
				pieDiameter = ci.bounds.height();
				pieMargin = (float) ((ci.bounds.width() - ci.bounds.height()) / 2f);
			} else {
				pieDiameter = ci.bounds.width();
				pieMargin = 0f;
			}

			RectF pieRect = new RectF(ci.bounds.left + pieMargin, ci.bounds.top, ci.bounds.left
					+ pieMargin + pieDiameter, ci.bounds.top + pieDiameter);

			String[] fields = ci.text.split("#");

			if (colors == null)
				colors = new int[] { 0xFFFFFFFF,AppSession.ColorPalette.amberColor, AppSession.ColorPalette.pinkColor };

			int k = 0;
			float startAngle = 0;
			float sweepAngle = 0;
			for (String s : fields) {
				// Percent to degrees: 25 becomes 90, and 100 a full circle.
				sweepAngle = ValueFormatter.toFloat(s) * 3.6f;
				if (sweepAngle > 0) {
					paint.setColor(colors[k]);
					// Slices start at 180 degrees, the left side, and run on clockwise, which is
					// the direction Android measures angles.
					canvas.drawArc(pieRect, 180 + startAngle, sweepAngle, true, paint);
					startAngle += sweepAngle;
				}
				k++;
			}

			float cx = pieRect.left + pieRect.width() / 2;
			float cy = pieRect.top + pieRect.height() / 2;
			float radius1 = pieRect.height() / 2 - ((pieRect.height() / 2) * 0.15f);

			paint.setAntiAlias(true);
			paint.setColor(backgroundColor);
			canvas.drawCircle(cx, cy, radius1, paint);
			// Labels are centred at 1.5, 2.5 and 3.5 line heights below the pie top; diameter 100
			// gives centres at 30, 50 and 70.
			float lineHeight = pieRect.height() / 5;

			paint.setFakeBoldText(false);
			paint.setTextSize(ci.textSize - 2);
			paint.setTextAlign(Paint.Align.LEFT);

			// Requires at least three fields, each parseable by Float.parseFloat, or the exception
			// leaves draw.
			float col01 = Float.parseFloat(fields[0]);
			float col02 = Float.parseFloat(fields[1]);
			float col03 = Float.parseFloat(fields[2]);

			if (col01 + col02 + col03 > 0) {
				Rect bounds = new Rect();

				if (fields[0].length() > 0) {
					paint.setColor(colors[0]);
					String s = formatter.format(col01) + "%";
					paint.getTextBounds(s, 0, s.length(), bounds);
					float y1 = pieRect.top + (float) ((lineHeight * 3 - bounds.height()) / 2)
							+ bounds.height();
					canvas.drawText(s, pieRect.left + (float) ((pieRect.width() - bounds.width()) / 2), y1, paint);
				}

				if (fields[1].length() > 0) {
					paint.setColor(colors[1]);
					float y1 = pieRect.top + (float) ((lineHeight * 5 - bounds.height()) / 2)
							+ bounds.height();
					String s = formatter.format(col02) + "%";
					paint.getTextBounds(s, 0, s.length(), bounds);
					canvas.drawText(s, pieRect.left + (float) ((pieRect.width() - bounds.width()) / 2), y1, paint);
				}

				if (fields[2].length() > 0) {
					paint.setColor(colors[2]);
					String s = formatter.format(col03) + "%";
					paint.getTextBounds(s, 0, s.length(), bounds);
					float y1 = pieRect.top + (float) ((lineHeight * 7 - bounds.height()) / 2)
							+ bounds.height();
					canvas.drawText(s, pieRect.left + (float) ((pieRect.width() - bounds.width()) / 2), y1, paint);
				}
			}

		}
	}

	public void addLabel(String id, String text, float left, float top, float height, float width,
			int color, float sizeToShift, boolean bold, Paint.Align align) {
		addLabelOnce(id, text, left, top, height, width, color, sizeToShift, bold, align, true);
	}

	/**
	 * Scales left and width by scaleY and top and height by scaleX; scaleY 2, scaleX 3, left 10,
	 * top 5, height 20 and width 50 give RectF(20, 15, 120, 75).
	 */
	public void addLabelOnce(String id, String text, float left, float top, float height,
			float width, int color, float sizeToShift, boolean bold, Paint.Align align, boolean visible) {
		if (!items.containsKey(id)) {
			putLabel(id, text,
					new RectF(left * scaleY, top * scaleX, (left + width) * scaleY, (top + height) * scaleX), color, sizeToShift, bold, align, visible);
		}
	}
	/**
	 * Creates a type 0 label from pixel bounds, with text size baseSize plus sizeToShift; the text
	 * is assigned directly, so the label starts unhighlighted.
	 */
	public void putLabel(String id, String text, RectF bounds, int color, float sizeToShift,boolean bold, Paint.Align align, boolean visible) {
		if (!items.containsKey(id)) {
			ChartItem ci = new ChartItem();
			ci.color = color;
			ci.bounds = bounds;
			ci.textSize = baseSize + sizeToShift;
			ci.bold = bold;
			ci.align = align;
			ci.text = text;
			ci.type = 0;
			ci.visible = visible;
			items.put(id, ci);
		}
	}

	/**
	 * Adds a type 1 pie with empty text, so nothing but a fill is drawn until text is set.
	 */
	public void addPie(String id, float left, float top, float height, float width, float sizeToShift) {
		if (!items.containsKey(id)) {
			ChartItem ci = new ChartItem();
			ci.textSize = baseSize + sizeToShift;
			ci.bounds = new RectF(left * scaleY, top * scaleX, (left + width) * scaleY, (top + height)
					* scaleX);
			ci.type = 1;
			ci.visible = true;
			items.put(id, ci);
		}
	}

	/**
	 * Empties the text of every item whose id does not start with '@'; direct assignment raises no
	 * highlight, and the result is always an empty string.
	 */
	public String resetText() {
		Iterator<Map.Entry<String, ChartItem>> iterator = items.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ChartItem> entry = iterator.next();
			if (entry.getKey().indexOf("@") != 0)
				entry.getValue().text = "";
		}
		return "";
	}

	/**
	 * Sets released so the blink loop exits after its current pass, then drops the listener, items
	 * and bounds; the view cannot be drawn afterwards.
	 */
	public void release() {
		released = true;
		title = null;
		formatter = null;
		if (blinkThread != null) {
			blinkThread = null;
		}
		listener = null;
		if (items != null) {
			items.clear();
			items = null;
		}
		bounds = null;
	}

	/**
	 * Skipped when disabled or outside the canvas clip; otherwise paints the background, the
	 * border, visible items by type and an optional bottom line.
	 */
	public void draw(Canvas canvas, Paint paint) {

		Rect rcct = canvas.getClipBounds();
		if (enabled && bounds.intersects(rcct.left,rcct.top,rcct.right,rcct.bottom)) {
			paint.setStyle(Paint.Style.FILL);
			if (backgroundColor != 0) {
				paint.setColor(backgroundColor);
				canvas.drawRect(bounds, paint);
			}
			if (borderColor != 0) {
				paint.setColor(borderColor);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(bounds, paint);
			}

			Iterator<Map.Entry<String, ChartItem>> iterator = items.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ChartItem> entry = iterator.next();
				ChartItem ci = entry.getValue();


				if ( !ci.visible ) continue;

				if (ci.type == 0) {
					if (ci.fillColor != 0) {
						paint.setColor(ci.fillColor);
						canvas.drawRect(ci.bounds, paint);
					}
					// State 1, set by a text change, draws the label white until the blink loop
					// resets it.
					if (ci.getState() == 1) {
						paint.setColor(Color.WHITE);
					} else {
						paint.setColor(ci.color);
					}
					if ( ci.bold )
						paint.setFakeBoldText(true);
					else
						paint.setFakeBoldText(false);
					paint.setTextSize(ci.textSize);
					paint.setStyle(Paint.Style.FILL);

					float swidth = paint.measureText(ci.text);

					// Text starts 10 px inside the left edge, ends 10 px inside the right edge for
					// RIGHT, and is centred on its measured width for CENTER.
					float x = ci.bounds.left + 10;

					paint.setTextAlign(Paint.Align.LEFT);

					if (ci.align == Paint.Align.RIGHT)
						x = ci.bounds.right - swidth - 10;

					else if (ci.align == Paint.Align.CENTER)
						x = ci.bounds.left + (ci.bounds.width() - swidth) / 2;

					// The baseline sits a quarter of the height above the bottom; height 40 puts
					// it 10 px up.
					float hl = ci.bounds.height() * 0.25f;

					float y = ci.bounds.bottom - hl;
					canvas.drawText(ci.text, x, y, paint);
				} else if (ci.type == 1) {
					drawPie(canvas, paint, ci);
				} else if (ci.type == 2) {
					drawBar(canvas, paint, ci);
				} else if (ci.type == 4) {
					if (ci.fillColor != 0) {
						paint.setColor(ci.fillColor);
						canvas.drawRect(ci.bounds, paint);
					}
					paint.setTextSize(ci.textSize);
					paint.setColor(ci.color);
					paint.setStyle(Paint.Style.FILL);

					// Wrapped text starts at the item's top-left, with the first baseline pushed
					// 35% of the item height down.
					float hl = ci.bounds.height() * 0.35f;
					drawWrappedText(ci.text, ci.bounds.left, ci.bounds.top, hl, paint, canvas);

				}

			}

			if (lineColor != 0) {
				paint.setColor(lineColor);
				canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
			}
		}
	}

	public ChartItem getItem(String id) {
		return items.get(id);
	}

	/**
	 * On ACTION_UP inside the bounds after a recorded press, passes down minus up to the click
	 * listener; down (100, 50) and up (60, 50) give handle(40, 0). A press exactly at (0, 0)
	 * counts as none.
	 */
	public void onTouch(android.view.MotionEvent clickEvent) {
		if ( enabled ) {
			int action = clickEvent.getAction();
			if (action == android.view.MotionEvent.ACTION_DOWN) {
				touchX = clickEvent.getX();
				touchY = clickEvent.getY();
			} else if (action == android.view.MotionEvent.ACTION_UP) {
				if ((touchX > 0 || touchY > 0)
						&& bounds.intersects((int) clickEvent.getX(),
								(int) clickEvent.getY(), (int) clickEvent.getX(),
								(int) clickEvent.getY())) {
					float x = touchX - clickEvent.getX();
					float y = touchY - clickEvent.getY();
					if (clickListener != null) {
						clickListener.handle((int) x, (int) y);
					}
				}
				touchX = 0;
				touchY = 0;
			}
		}
	}

	public void setBounds(Rect tableBounds) {
		this.bounds = tableBounds;
	}

	/**
	 * Draws space-separated words, wrapping to startx on a new line when a word would pass the
	 * canvas's right edge, not the item's; lines advance by descent minus ascent. Plain words use
	 * baseline sy plus gaph, while words containing newlines restart at x 0 without gaph.
	 */
	void drawWrappedText(String lineText, float startx, float starty, float gaph,
			Paint ppaint, Canvas canvas) {

		float spaceWidth = ppaint.measureText(" ");
		String[] words = lineText.split(" ");
		int wcount = words.length;

		float sx = startx;
		float sy = starty;

		for (int k = 0; k < wcount; k++) {
			String word = words[k];
			if (!word.equals("")) {
				float lineWidth = ppaint.measureText(word);
				int segcount = word.indexOf('\n');
				if (segcount == -1) {
					if ((canvas.getWidth() - sx - 0) >= lineWidth) {
						canvas.drawText(word, sx, sy + gaph, ppaint);
						sx += lineWidth + spaceWidth;
					} else {
						sy += ppaint.descent() - ppaint.ascent();
						sx = startx;

						canvas.drawText(word, sx, sy + gaph, ppaint);
						sx += lineWidth + spaceWidth;
					}
				} else if (word.indexOf('\n') == 0) {
					word = word.replaceAll("\n", "");
					sy += ppaint.descent() - ppaint.ascent();
					sx = 0;

					canvas.drawText(word, sx, sy + 0, ppaint);
					sx += lineWidth + spaceWidth;
				} else {
					// Inner newlines split the word; the first segment stays on the current line
					// if it fits, and each later one starts a new line at x 0.
					String[] seg = word.split("\n");
					for (int j = 0; j < seg.length; j++) {
						lineWidth = ppaint.measureText(seg[j]);

						if (seg[j].equals("")) {
							sx = 0;
							sy += ppaint.descent() - ppaint.ascent();
							canvas.drawText(seg[j], sx, sy + 0, ppaint);
						} else {
							if (seg.length == 1) {
								if ((canvas.getWidth() - sx) >= lineWidth) {
									canvas.drawText(seg[j], sx, sy, ppaint);
									sy += ppaint.descent() - ppaint.ascent();
								} else {
									sy += ppaint.descent() - ppaint.ascent();
									canvas.drawText(seg[j], sx = 0, sy, ppaint);
									sy += ppaint.descent() - ppaint.ascent();
								}
								sx = 0;
							} else {
								if (j == 0) {
									if ((canvas.getWidth() - sx) >= lineWidth) {
										canvas.drawText(seg[0], sx, sy, ppaint);
									} else {
										sy += ppaint.descent() - ppaint.ascent();
										canvas.drawText(seg[0], sx = 0, sy, ppaint);
									}
									sx = 0;
								} else {
									sy += ppaint.descent() - ppaint.ascent();
									canvas.drawText(seg[j], sx = 0, sy, ppaint);

									sx += lineWidth + spaceWidth;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the blink thread on the first call only; later calls just swap the listener. Without
	 * a listener no thread runs, so highlights are never cleared.
	 */
	public void setListener(ChartListener listener) {
		this.listener = listener;
		if (blinkThread == null) {
			blinkThread = new Thread(new BlinkTask());
			blinkThread.start();
		}
	}

	public void setClickListener(DragListener clickListener) {
		this.clickListener = clickListener;
	}


}
