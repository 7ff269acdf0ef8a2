/*
 * Tracks one grid row with two maps. The first holds ChartItem entries by key and is created on
 * the first setCell call. The second holds one Cell per label given to the constructor and is
 * never grown afterwards. getState returns null for any code that was not among those labels.
 */
package app.chart;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GridRow {
    public int count = 0;
    public float scale = 1;
    public Hashtable<String, ChartItem> cells = null;
    private Hashtable<String, Cell> states = new Hashtable<String, Cell>();

    public GridRow(List<LabelSpec> labels) {
        // A label that appears twice in the list ends up with a single Cell, because the later put
        // replaces the earlier one.
        for (LabelSpec label : labels)
            states.put(label.label, new Cell());
    }

    public void setCell(String key, ChartItem cell) {
        if (cells == null) cells = new Hashtable<String, ChartItem>();
        if (!cells.containsKey(key)) cells.remove(key);
        cells.put(key, cell);
    }

    public void clearLabels() {
        if (cells == null) return;
        for (Object k : cells.entrySet()) {
            Map.Entry<String, ChartItem> pair = (Map.Entry<String, ChartItem>) k;
            // Only keys that do not start with "@" are blanked. For example, "@total" keeps its
            // text and "price" is set to "".
            if (pair.getKey().indexOf("@") != 0)
                pair.getValue().text = "";
        }
    }

    public Cell getState(String code) {
        return states.get(code);
    }
}
