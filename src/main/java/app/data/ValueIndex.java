/*
 * Case-insensitive map from column names to cell values, seeded with an empty string for each
 * column; clear drops the map, so later calls cannot be made.
 */
package app.data;

import java.util.HashMap;

public class ValueIndex {

	private HashMap<String, Object> index = new HashMap<String, Object>();

	public ValueIndex(HashMap<String, CellValue> values) {
		for(CellValue value : values.values())
			index.put(value.text.toUpperCase(),"");
		
	}

	public void clear() {
		if (index != null) {
			index.clear();
			index = null;
		}
	}

	public Object getAt(int idx) {
		return index.get(idx);
	}

	public Object lookup(String key) {
		return index.get(key.toUpperCase());
	}	
	
	public void put(String key,Object obj) {
		index.put(key.toUpperCase(), obj);
	}
}
