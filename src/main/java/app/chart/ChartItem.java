/*
 * Holds one chart item: its bounds, text, colours, alignment, visibility and kind, plus a state
 * value stamped with the time of its last change.
 */
package app.chart;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class ChartItem {
		public RectF bounds;
		private int state = 0;
		public String text = "";
		public int color = Color.WHITE;
		public int fillColor = 0;
		public boolean bold = true;
		public long lastUpdate = 0;
		public Paint.Align align = Paint.Align.LEFT;
		public float textSize;
		public boolean visible = true;
		public int type = 0;

		public ChartItem() {
			lastUpdate = System.currentTimeMillis();
		}

	    public int  getState() {
	    	return this.state;
	    }
	    
	    public void setState(int value) {
	    	lastUpdate = System.currentTimeMillis();
	    	state = value;
	    }
	    
	    public void setText(String value) {
	        // Putting text into an empty item never flags it; only a real change of text that is
	        // already there sets state 1.
	        if( text.length() > 0 && value.equals(text) == false ) {
	                setState(1);
	        }
	        text = value;
	    }
	}
