/*
 * Callbacks for chart views; ChartView's blink loop calls onViewUpdated after resetting
 * highlights.
 */
package app.chart;

public interface ChartListener {
	void onViewUpdated(ChartView chartView);
	void onItemClicked(TableView tableView);
}
