/*
 * Case-insensitive registry of DataRecords, keyed by upper-cased name. clearRecords clears every
 * record and empties the map, logging failures instead of throwing them; release does the same and
 * then drops the map, so no other method works afterwards.
 */
package app.data;

import app.auth.AppSession;

import java.util.HashMap;

public class DataSet {
	
	private HashMap<String, DataRecord> items = new HashMap<String, DataRecord>();
	
	public HashMap<String, DataRecord> getItems(){
		return this.items;
	}
	public DataRecord getRecord(String name) {
		return items.get(name.toUpperCase());
	}

	public void addRecord(String name) {
		putRecord(name.toUpperCase(), new DataRecord(name.toUpperCase()));
	}

	public void putRecord(String name, DataRecord row) {
		items.put(name.toUpperCase(), row);
	}

	public void clearRecords() {
		try {
			if ( items != null ) {
				for (DataRecord row : items.values())
					row.clear();

				items.clear();
			}
		} catch (Exception e) {
			AppSession.logDebug("DataSet.Clear()::" + e.getMessage());
		}
	}

	public boolean containsRecord(String name) {
		return items.containsKey(name.toUpperCase());
	}

	public void release() {
		try {
			clearRecords();
			items = null;
		} catch (Exception e) {
			AppSession.logDebug("DataSet.Clear()::" + e.getMessage());
		}
	}

	/**
	 * Returns the name of the first record in HashMap iteration order when n is 0, otherwise an
	 * empty string.
	 */
	public  String getFirstName(int n) {
		for (DataRecord rec : items.values()) {
			if ( n == 0 )
				return rec.name;
		}
		return "";
	}

}
