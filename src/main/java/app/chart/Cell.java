/*
 * Holds the display state of one chart entry as public fields, plus a private state code. setName
 * and setLabel set the state to 1 only when a non-empty value is replaced by a different one, and
 * every setState call also stamps lastChanged with the current time.
 */
package app.chart;

import android.graphics.Color;

public class Cell {
    public String label = "";
    public String name = "";
    public int color = Color.LTGRAY;
    public int flags = 0;
    public float weight = 0.0f;
    private int state = 0;
    public double minBound = 0;
    public double maxBound = 0;
    public double rangeA = 0;
    public double rangeB = 0;
    public int count = 0;
    public boolean visible = true;
    public long lastChanged = System.currentTimeMillis();

    public Cell() {
    }

    /**
     * Writes the label directly rather than through setLabel, so the state is not touched. Name,
     * color, flags, weight and visibility also keep their values.
     */
    public void reset() {
        label = "";
        minBound = 0;
        maxBound = 0;
        rangeA = 0;
        rangeB = 0;
        count = 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int val) {
        lastChanged = System.currentTimeMillis();
        state = val;
    }

    public void setName(String val) {
        if (name.length() > 0 && !val.equals(name))
            setState(1);
        name = val;
    }

    public void setLabel(String val) {
        if (label.length() > 0 && !val.equals(label))
            setState(1);
        label = val;
    }
}
