/*
 * Callback that takes a path string, a column index and any value.
 */
package app.chart;

public interface ClickListener {
    void handle(String path, int col, Object val);
}
