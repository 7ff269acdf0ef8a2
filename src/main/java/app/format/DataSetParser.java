/*
 * Turns a delimited text response into named tables inside a DataSet, walking the text one table
 * at a time and adding each row keyed by its column names; a table that already exists under the
 * same name is replaced.
 */
package app.format;

import app.auth.AppSession;
import app.data.CellValue;
import app.data.DataSet;
import app.data.ValueIndex;

import java.util.Arrays;

public class DataSetParser {

    // Tables end with </t>, the table name with </n>, the "|"-separated column names
    // with </i>, and each "|"-separated row with </r>; "`" stands for an empty value.
    public static void parseDataSet(String response, DataSet dataSet) {
        // Holds the text not yet consumed; it shrinks after each table and is included in the
        // error log if parsing fails.
        String resp = response;
        String node ;
        String tableName;
        String[] fieldNames;
        String[] values ;
        String sbXML ;


        try {

            do {
                if (resp.length() > 0) {
                    // The test is > 0, not >= 0, so a "</t>" at position 0 counts as no terminator
                    // and the whole remainder becomes one table. For "A</n>x|y</i>1|2</r></t>B..."
                    // the first chunk is "A</n>x|y</i>1|2</r>".
                    if (resp.indexOf("</t>") > 0) {
                        sbXML = resp.substring(0, resp.indexOf("</t>"));
                        resp = resp.substring(("</t>").length() + resp.indexOf("</t>"));
                    } else {
                        sbXML = resp;
                        resp = "";
                    }

                    // A chunk with no "</n>" makes indexOf return -1 and throws; the catch stops
                    // parsing, and tables added before it are kept.
                    tableName = sbXML.substring(0, sbXML.indexOf("</n>"));
                    // Removing the table before adding it means parsing the same name again
                    // replaces its columns and rows instead of appending to them.
                    dataSet.getItems().remove(tableName);
                    dataSet.addRecord(tableName);

                    //Get descriptions
                    node = sbXML.substring((tableName + "</n>").length());
                    int i = node.indexOf("</i>");
                    // split drops trailing empty strings, so "a|b|" yields two names.
                    fieldNames = node.substring(0, node.indexOf("</i>")).split("\\|");
                     
                    if (fieldNames.length > 0) {
                        for (String field : fieldNames) {
                            dataSet.getRecord(tableName).addColumn(new CellValue(field));
                        }
                    }

                    //Describes the rows
                    node = node.substring((("</i>").length())  + node.indexOf("</i>"));
                    while (node.length() > 0) {
                        // Every row must end with "</r>", or indexOf is -1 and parsing stops. A
                        // row with more values than column names throws at fieldNames[i]. Since
                        // split drops trailing empties, an empty last value is sent as "`", for
                        // example "1|`" gives ["1","`"], and the second column is stored as "".
                        values = node.substring(0, node.indexOf("</r>")).split("\\|");
                        ValueIndex row = dataSet.getRecord(tableName).newRow();
                        for (i = 0; i < values.length; i= i + 1) {
                            if (values[i].equals("`")) {
                                row.put(fieldNames[i], "");
                            } else {
                                row.put(fieldNames[i], values[i]);
                            }
                        }

                        dataSet.getRecord(tableName).getRows().add(row);
                        node = node.substring(("</r>").length() + node.indexOf("</r>"));
                        Arrays.fill( values, null );
                    }
                    Arrays.fill( fieldNames, null );
 
                }
            } while (resp.length() > 0 ); 
        } 
        catch (Exception ex) {
            // Logs the unparsed remainder together with the exception.
            AppSession.logError("StringToDataSet : " + resp, ex);
        }
    }
}
