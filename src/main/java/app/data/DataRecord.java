/*
 * A named record, with the name upper-cased on construction, that holds column definitions keyed
 * by upper-cased text and a list of rows. newRow returns a ValueIndex seeded with every current
 * column but does not add it to the list, and getRows hands out the live list.
 */
package app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataRecord {

	public String name;
	private List<ValueIndex> cells;
	private HashMap<String, CellValue> values;

	public DataRecord(String name) {
		this.name = name.toUpperCase();
		this.cells = new ArrayList<ValueIndex>();
		this.values = new HashMap<String, CellValue>();
	}

	public ValueIndex newRow() {
		return new ValueIndex(values);
	}

	public List<ValueIndex> getRows() {
		return this.cells;
	}
	
	public ValueIndex getRow(int idx) {
		return cells.get(idx);
	}
	
	public void addColumn(CellValue value) {
		values.put(value.text.toUpperCase(), value);
	}

	public void clear() {
		if (cells != null) {
		    for (ValueIndex row : cells) 
		    	 row.clear();
		    cells.clear();
			// Both collections become null, so later hasColumn or newRow calls throw.
			cells = null;
		}
		if (values != null) {
			values.clear();
			values = null;
		}
		name = "";
	}

	/**
	 * Case-insensitive, since both the stored keys and the argument are upper-cased.
	 */
	public boolean hasColumn(String name) {
		return values.containsKey(name.toUpperCase());
	}

}
