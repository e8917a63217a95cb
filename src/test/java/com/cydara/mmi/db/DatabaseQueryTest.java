/*
 * Runs named SQL statements from an XML query file through a Database obtained from DBManager.
 * Before each test, open loads the queries, creates the item table and inserts rows 1 to 3; each
 * test then calls executeQuery with a query id and a JSONObject whose keys match that query's
 * parameters list. Results are read through Database.getResultData or Database.readString. A
 * status of 0 means success and -1 means failure. DBManager.cleanup runs after every test.
 */
package com.cydara.mmi.db;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app database through DBManager: query files, parameter types, inlined arrays, transactions. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseQueryTest {

    /**
     * Each id is the name executeQuery is called with; results="false" marks statements that
     * return no rows. Escaping with &gt; keeps the SQL valid XML. A parameters entry gives
     * name:type in the order of the ? marks. An array type fills a single IN (?) with all of its
     * elements, and later marks keep their places.
     */
    private static final String QUERIES = "<queries>"
            + "<query id=\"create\" results=\"false\"><sql>CREATE TABLE IF NOT EXISTS item (id INTEGER, name TEXT,"
            + " price REAL, ok INTEGER, day INTEGER, data BLOB)</sql></query>"
            + "<query id=\"insert\" results=\"false\"><sql>INSERT INTO item VALUES (?, ?, ?, ?, ?, ?)</sql>"
            + "<parameters>id:int, name:string, price:double, ok:boolean, day:date, data:blob</parameters></query>"
            + "<query id=\"byId\"><sql>SELECT name, price, ok, day, data FROM item WHERE id = ?</sql>"
            + "<parameters>id:integer</parameters></query>"
            + "<query id=\"pick\"><sql>SELECT id FROM item WHERE price &gt; ? AND id IN (?) AND id &gt; ?"
            + " AND name IN (?) ORDER BY id</sql><parameters>min:float, ids:int[], low:int, names:string[]</parameters></query>"
            + "<query id=\"rename\" results=\"false\"><sql>UPDATE item SET name = ? WHERE id = ?</sql>"
            + "<parameters>name:string, id:int</parameters></query>"
            + "<query id=\"drop\" results=\"false\"><sql>DELETE FROM item WHERE id IN (?)</sql>"
            + "<parameters>ids:int[]</parameters></query>"
            + "<query id=\"count\"><sql>SELECT count(*) FROM item</sql></query>"
            + "</queries>";

    /**
     * Folder under the app's files dir, given to getDatabase together with the name "claims".
     */
    private String dir;
    private Database db;

    @Before
    public void open() throws Exception {
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dbstore").getPath();
        db = DBManager.getInstance().getDatabase(dir, "claims", null, null);
        db.loadQueryXML(new ByteArrayInputStream(QUERIES.getBytes("UTF-8")));
        // The CREATE must succeed before the inserts; IF NOT EXISTS lets it run again without
        // failing.
        assertEquals(0, db.executeQuery(null, "create", null, false).getStatus());
        // Row n gets price n + 0.5, name "n" + n and data "b" + n; ok is true only for row 1, and
        // every row has the same day.
        for (int id = 1; id <= 3; id++) {
            insert(id, "n" + id);
        }
    }

    @After
    public void close() throws Exception {
        DBManager.getInstance().cleanup(null);
    }

    /**
     * The status is not checked here, so callers that need success assert on the returned results.
     */
    private QueryResults insert(int id, String name) throws Exception {
        // The day is an MM/dd/yyyy string and data is a plain string bound to the BLOB column.
        return db.executeQuery(null, "insert", new JSONObject().put("id", id).put("name", name)
                .put("price", id + 0.5).put("ok", id == 1).put("day", "01/02/2020").put("data", "b" + id), false);
    }

    @Test
    public void bindsEachParameterType() throws Exception {
        // The apostrophe in "it's" only round-trips if the value is bound rather than spliced into
        // the SQL. The test passes true whenever it reads getUpdateCount.
        QueryResults rename = db.executeQuery(null, "rename", new JSONObject("{\"name\":\"it's\",\"id\":1}"), true);
        assertEquals(1, rename.getUpdateCount());
        // The id is sent as the string "1" for an integer parameter and still matches row 1.
        QueryResults row = db.executeQuery(null, "byId", new JSONObject("{\"id\":\"1\"}"), false);
        assertEquals(0, row.getStatus());
        // Each row is an object keyed by 1-based column position as a string: "1" is name, "2"
        // price, "3" ok, "4" day, "5" data.
        JSONObject data = Database.getResultData(row).getJSONObject(0);
        assertEquals("it's", data.getString("1"));
        assertEquals("1.5", data.getString("2"));
        // The boolean true is stored and read back as "1".
        assertEquals("1", data.getString("3"));
        // The date is stored as epoch milliseconds, parsed as MM/dd/yyyy in the default time zone.
        assertEquals("" + new java.text.SimpleDateFormat("MM/dd/yyyy").parse("01/02/2020").getTime(), data.getString("4"));
        assertEquals("b1", data.getString("5"));

        // A query whose parameter key is absent fails with -1 and does not bind null.
        QueryResults missing = db.executeQuery(null, "byId", new JSONObject(), false);
        assertEquals(-1, missing.getStatus());
        // A day that does not match the MM/dd/yyyy form makes the insert fail.
        assertEquals(-1, db.executeQuery(null, "insert", new JSONObject().put("id", 9).put("name", "x").put("price", 1)
                .put("ok", true).put("day", "2020-01-02").put("data", "x"), false).getStatus());
    }

    @Test
    public void inlinesEveryArrayParameter() throws Exception {
        // Trace: price > 1.0 keeps rows 1–3, ids [1,2,"3"] keeps all three, id > 1 leaves 2 and 3,
        // and names keeps only n2. The result is row 2. Both the string "3" and the quote in x'y
        // must be inlined correctly.
        JSONObject params = new JSONObject().put("min", 1.0).put("ids", new JSONArray("[1,2,\"3\"]")).put("low", 1)
                .put("names", new JSONArray("[\"n1\",\"n2\",\"x'y\"]"));
        JSONArray rows = Database.getResultData(db.executeQuery(null, "pick", params, false));
        assertEquals("[{\"1\":\"2\"}]", rows.toString());
    }

    @Test
    public void cachedQueryWithAnArrayUsesEachCallsArray() throws Exception {
        // The same query id is run twice with arrays of different lengths. The second call must
        // expand to two values and not reuse the one-value form, so 1 + 2 rows are deleted and the
        // count ends at 0.
        assertEquals(1, db.executeQuery(null, "drop", new JSONObject().put("ids", new JSONArray("[1]")), true).getUpdateCount());
        assertEquals(2, db.executeQuery(null, "drop", new JSONObject().put("ids", new JSONArray("[2,3]")), true).getUpdateCount());
        assertEquals("0", Database.readString(db.executeQuery(null, "count", null, false)));
    }

    @Test
    public void execStepsTransactions() throws Exception {
        // exec runs raw statements, and the insert between BEGIN and ROLLBACK is discarded, so the
        // count stays at 3.
        db.exec("BEGIN");
        insert(4, "n4");
        db.exec("ROLLBACK");
        assertEquals("3", Database.readString(db.executeQuery(null, "count", null, false)));

        db.exec("BEGIN");
        insert(4, "n4");
        // After COMMIT the inserted row persists, so the count becomes 4.
        db.exec("COMMIT");
        assertEquals("4", Database.readString(db.executeQuery(null, "count", null, false)));
    }
}
