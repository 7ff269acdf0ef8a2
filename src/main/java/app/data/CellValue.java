/*
 * Holds column text, upper-cased on construction, so null text throws.
 */
package app.data;

public class CellValue {
	public String text;

	public CellValue(String text) {
		this.text = text.toUpperCase();
	}
}
