/*
 * Callback that receives a pair of integer offsets, dx and dy.
 */
package app.chart;

public interface DragListener {
    void handle(int dx, int dy);
}
