/*
 * Maps auto-trade codes to display labels and back by scanning small two-column tables without
 * regard to case; the operator numbers 1 to 4 pick from a fixed list.
 */
package app.trade.command;

/**
 * Auto-trade codes and the labels shown for them: order statuses, condition types and the
 * comparison operators (1 >=, 2 <=, 3 >, 4 <).
 */
public class StatusConverter {

    private static final String[][] STATUSES = {{"W", "Wait"}, {"P", "Pending"}, {"PM", "Pending"}, {"F", "Fail"},
            {"S", "Sent"}, {"SF", "Success"}, {"X", "Canceled"}, {"D", "Delete"}, {"R", "Expire"}};

    private static final String[][] CONDITIONS = {{"LAST", "Last"}, {"PCHG", "% Change"}, {"SMA", "SMA"},
            {"HHV", "Break High"}, {"LLV", "Break Low"}, {"DISH", "Discount High"}, {"RBLOW", "Rebound Low"}};

    private static final String[] OPERATORS = {">=", "<=", ">", "<"};

    /** A status name to its code; "ALL" and unknown names give "" (no filter). */
    public static String nameToCode(String name) {
        return find(STATUSES, 1, 0, name.trim(), "");
    }

    /** A status code to its name; an unknown code is shown as it is. */
    public static String statusText(String code) {
        return find(STATUSES, 0, 1, code.trim(), code);
    }

    /** A condition code to its label; an unknown code is shown as it is. */
    public static String codeToLabel(String code) {
        return find(CONDITIONS, 0, 1, code.trim(), code);
    }

    /** A condition label to its code; an unknown label gives "". */
    public static String labelToCode(String label) {
        return find(CONDITIONS, 1, 0, label.trim(), "");
    }

    public static String operatorSymbol(int operator) {
        // 1 gives ">=" and 4 gives "<"; 0, negatives and 5 upward give "".
        return operator >= 1 && operator <= OPERATORS.length ? OPERATORS[operator - 1] : "";
    }

    /**
     * Scans in table order, comparing column from without regard to case, and returns column to of
     * the first match, so the earlier row wins for a duplicate label: nameToCode("Pending") gives
     * "P" and never "PM", while statusText("pm") gives "Pending". Callers trim first, so a null
     * input throws a NullPointerException there.
     */
    private static String find(String[][] table, int from, int to, String value, String otherwise) {
        for (String[] row : table) {
            if (row[from].equalsIgnoreCase(value)) {
                return row[to];
            }
        }
        return otherwise;
    }
}
