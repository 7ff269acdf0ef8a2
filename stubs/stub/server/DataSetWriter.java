package stub.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the app's "DataSet" reply text (read by app.format.DataSetParser):
 * {@code name</n>col1|col2</i>v1|v2</r>v1|v2</r></t>} for each table, one after the other.
 * An empty value is written as a single back-tick; '|' and the markers are removed from values.
 */
final class DataSetWriter {

    private final StringBuilder out = new StringBuilder();
    private boolean tableOpen;
    private int columns;

    /** Starts a new table (and ends the previous one). */
    DataSetWriter table(String name, String... columnNames) {
        end();
        out.append(name).append("</n>").append(String.join("|", columnNames)).append("</i>");
        tableOpen = true;
        columns = columnNames.length;
        return this;
    }

    /** Adds one row to the current table; it must have one value per column. */
    DataSetWriter row(Object... values) {
        if (!tableOpen || values.length != columns) {
            throw new IllegalStateException("row needs " + columns + " values in an open table");
        }
        List<String> cells = new ArrayList<>();
        for (Object v : values) {
            cells.add(cell(v));
        }
        out.append(String.join("|", cells)).append("</r>");
        return this;
    }

    private void end() {
        if (tableOpen) {
            out.append("</t>");
            tableOpen = false;
        }
    }

    static String cell(Object value) {
        String s = value == null ? "" : String.valueOf(value);
        s = s.replace("</n>", "").replace("</i>", "").replace("</r>", "").replace("</t>", "")
                .replace('|', ' ').replace('\r', ' ').replace('\n', ' ');
        return s.isEmpty() ? "`" : s;
    }

    /** The whole text, every table ended with {@code </t>}. */
    String build() {
        end();
        return out.toString();
    }

    /** The usual status reply: table Results, columns code|message, one row. */
    static String results(int code, String message) {
        return new DataSetWriter().table("Results", "code", "message").row(code, message).build();
    }
}
