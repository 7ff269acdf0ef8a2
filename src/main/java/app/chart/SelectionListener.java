/*
 * Callback handed the ControlPanel.Control that was selected.
 */
package app.chart;

public interface SelectionListener {
	void onSelected(ControlPanel.Control control);
}
