/*
 * Callback that takes a key, a column index and a string value.
 */
package app.chart;

public interface SubClickListener {
    void handle(String key, int col, String val);
}
