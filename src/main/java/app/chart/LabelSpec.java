/*
 * Plain holder for a labelled value and its display settings; the constructor copies label into
 * both text and label and widens the int value to float.
 */
package app.chart;

import android.graphics.Color;
import android.graphics.Paint;

public class LabelSpec {
	public String text;
	public String label;
	public float value;
	public float textSize = 12;
	public int backgroundColor = Color.LTGRAY;
	public int textColor = Color.LTGRAY;
	public Paint.Align labelAlign = Paint.Align.CENTER;
	public boolean visible = true;
	public Paint.Align valueAlign;
	public boolean selected = false;
	
	public LabelSpec(String label, int value) {
		this.text = label;
		this.label = label;
		this.value = value;
	}
}
