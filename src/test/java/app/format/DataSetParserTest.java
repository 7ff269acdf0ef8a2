/*
 * Feeds DataSetParser text in which </n> ends a table name, </i> ends the |-separated column list,
 * </r> ends each row and </t> ends a table. It then checks the records the parser puts into the
 * DataSet.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.DataRecord;
import app.data.DataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSetParserTest {

    @Test
    public void tablesColumnsAndRowsAreReadCaseInsensitively() {
        DataSet ds = new DataSet();
        DataSetParser.parseDataSet("Results</n>code|message</i>1|OK</r></t>"
                + "AUTHEN</n>control_name|control_value</i>session|1001</r>account|`</r>", ds);

        // Table and column names are written in one case here and looked up in another.
        assertEquals("1", ds.getRecord("RESULTS").getRow(0).lookup("Code"));
        DataRecord authen = ds.getRecord("authen");
        assertTrue(authen.hasColumn("CONTROL_VALUE"));
        assertEquals(2, authen.getRows().size());
        assertEquals("1001", authen.getRow(0).lookup("control_value"));
        // A cell holding only a backtick reads back as empty.
        assertEquals("", authen.getRow(1).lookup("control_value"));
    }

    @Test
    public void repeatedTablesReplaceAndBrokenRowsStopTheParse() {
        DataSet ds = new DataSet();
        DataSetParser.parseDataSet("T</n>a</i>1</r></t>T</n>a</i>2</r></t>", ds);
        assertEquals(1, ds.getRecord("T").getRows().size());
        assertEquals("2", ds.getRecord("T").getRow(0).lookup("a"));

        DataSet broken = new DataSet();
        // The row 3|4 ends with </t> instead of </r>, so only U's first row is kept and V is never
        // read.
        DataSetParser.parseDataSet("U</n>a|b</i>1|2</r>3|4</t>V</n>c</i>5</r>", broken);
        assertEquals(1, broken.getRecord("U").getRows().size());
        assertFalse(broken.containsRecord("V"));

        DataSet empty = new DataSet();
        DataSetParser.parseDataSet("E</n>a|b</i>", empty);
        assertEquals(0, empty.getRecord("E").getRows().size());
    }
}
