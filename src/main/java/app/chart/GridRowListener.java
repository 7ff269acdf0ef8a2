/*
 * Callback that receives a TableView when it is invoked.
 */
package app.chart;

public interface GridRowListener {
    void handle(TableView table);
}
