/*
 * Runs DbApp in the workbench under Robolectric. The app's SCXML turns page clicks into x-db
 * events and sends the replies each test names back to page functions. launch writes the app's
 * query file, starts the app, connects to "claims" and loads the queries, so every test begins
 * connected. The tests cover connect, check and disconnect, single execute, ordered
 * executeQueries, and processRequest and processBatchRequest. Replies are read with app.executed
 * and parsed as JSON where needed.
 */
package com.cydara.mmi.database;

import static com.cydara.cueme.workbench.ui.AppTestSupport.onClick;
import static com.cydara.cueme.workbench.ui.AppTestSupport.toPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.AppTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** x-db's jobs sent from an app's SCXML on the page's clicks, with the app's query file; replies on the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class DatabaseComponentTest {

    /**
     * Five queries by id. The three with results="false" change data and answer with status or
     * updateCount instead of rows. Parameters list name:type in the order of the ? marks, so
     * insert binds id then name and rename binds name then id. "bad" selects from a table that
     * does not exist.
     */
    private static final String QUERIES = "<queries>"
            + "<query id=\"create\" results=\"false\"><sql>CREATE TABLE IF NOT EXISTS claim (id INTEGER, name TEXT)</sql></query>"
            + "<query id=\"insert\" results=\"false\"><sql>INSERT INTO claim VALUES (?, ?)</sql>"
            + "<parameters>id:int, name:string</parameters></query>"
            + "<query id=\"rename\" results=\"false\"><sql>UPDATE claim SET name = ? WHERE id = ?</sql>"
            + "<parameters>name:string, id:int</parameters></query>"
            + "<query id=\"byId\"><sql>SELECT name FROM claim WHERE id = ?</sql><parameters>id:int</parameters></query>"
            + "<query id=\"bad\"><sql>SELECT name FROM nothing</sql></query>"
            + "</queries>";

    /**
     * Holds the workbench, DbApp and what its page executed, for one test.
     */
    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /**
     * Launches DbApp, whose page clicks send x-db events (connect to "claims" or "shared:common",
     * setQueryXML of its queries.xml, execute with the query id the element names) and whose replies
     * go to the page's functions of the same names.
     */
    private void launch(String... replies) throws Exception {
        StringBuilder gos = new StringBuilder("<go from='x-html' on='click' node='setQueryXML'>"
                + "<send to='x-db' event='setQueryXML' data='$APP_BASE/queries.xml'/></go>");
        // connect and connectShared send different database names as their data, "claims" and
        // "shared:common". The click's own value is not used by these.
        gos.append(onClick("connect", "x-db", "connect", "claims")).append(onClick("connectShared", "x-db", "connect", "shared:common"))
                .append(onClick("checkDBExist", "x-db", "checkDBExist", "claims")).append(onClick("disconnect", "x-db", "disconnect", ""));
        for (String event : new String[] {"executeQueries", "processRequest", "processBatchRequest"}) {
            gos.append(onClick(event, "x-db", event, ""));
        }
        // Each query id becomes a clickable element sending execute with that id as target. The
        // click's value carries the query's parameters as JSON.
        for (String query : new String[] {"create", "insert", "rename", "byId", "bad"}) {
            gos.append(onClick(query, "x-db", "execute", query));
        }
        gos.append(toPage("x-db", replies));
        Path packages = AppTestSupport.addApp(app.packages(), "DbApp", AppTestSupport.scxml(gos.toString()), "x-db");
        // The query file is written into the app's files after addApp and before start, where
        // setQueryXML later finds it.
        Files.write(packages.resolve("DbAppResource/files/queries.xml"), QUERIES.getBytes("UTF-8"));
        app.start(packages);
        app.launch("DbApp", "resource://dbapp/home.html");
        // Every caller must list connectSuccess and setQueryXMLSuccess among its replies, or these
        // two reads would have nothing to wait for.
        app.click("connect", "");
        assertEquals("claims", app.executed("connectSuccess"));
        app.click("setQueryXML", "");
        assertEquals("resource://dbapp/queries.xml", app.executed("setQueryXMLSuccess"));
    }

    /**
     * Result rows sit under results.Data in a successful reply.
     */
    private static JSONArray rows(String result) throws Exception {
        return new JSONObject(result).getJSONObject("results").getJSONArray("Data");
    }

    @Test(timeout = 90000)
    public void connectCheckAndDisconnect() throws Exception {
        launch("connectSuccess", "setQueryXMLSuccess", "checkDBExistSuccess", "disconnectSuccess", "executeFail");
        app.click("checkDBExist", "");
        assertEquals("true", app.executed("checkDBExistSuccess"));
        app.click("connectShared", "");
        // Connecting to the shared database makes it the current one, replacing "claims".
        assertEquals("shared:common", app.executed("connectSuccess"));
        app.click("disconnect", ""); // the current one: the shared database
        assertEquals("shared:common", app.executed("disconnectSuccess"));
        app.click("create", "");
        // With nothing connected, execute fails and the message ends with null as the database
        // name.
        assertEquals("Database is not connected : null", app.executed("executeFail"));
    }

    @Test(timeout = 90000)
    public void executeInsertsUpdatesAndSelectsAndAnswersAQueryErrorWithFail() throws Exception {
        launch("connectSuccess", "setQueryXMLSuccess", "executeSuccess", "executeFail");
        app.click("create", "");
        // A create with results="false" answers status 0.
        assertEquals(0, new JSONObject(app.executed("executeSuccess")).getInt("status"));
        app.click("insert", "{\"id\":1,\"name\":\"first\"}");
        assertEquals(1, new JSONObject(app.executed("executeSuccess")).getInt("updateCount"));
        app.click("rename", "{\"id\":1,\"name\":\"renamed\"}");
        assertEquals(1, new JSONObject(app.executed("executeSuccess")).getInt("updateCount"));
        app.click("byId", "{\"id\":1}");
        // The only selected column, name, comes back in each row under key "1".
        assertEquals("renamed", rows(app.executed("executeSuccess")).getJSONObject(0).getString("1"));

        app.click("bad", "");
        JSONObject failed = new JSONObject(app.executed("executeFail"));
        // The failure names the query, has a nonzero status and carries the database error, which
        // mentions the missing table.
        assertEquals("bad", failed.getString("queryId"));
        assertTrue(failed.getInt("status") != 0);
        assertTrue(failed.getString("message").contains("nothing"));
    }

    @Test(timeout = 90000)
    public void executeQueriesRunInOrderUntilOneFails() throws Exception {
        launch("connectSuccess", "setQueryXMLSuccess", "executeQueriesSuccess", "executeQueriesFail");
        // Three queries run in order with one result each. The tid given with byId comes back on
        // its result.
        app.click("executeQueries", "[{\"queryId\":\"create\"},{\"queryId\":\"insert\",\"params\":{\"id\":2,\"name\":\"two\"}},"
                + "{\"queryId\":\"byId\",\"params\":{\"id\":2},\"tid\":\"t1\"}]");
        JSONArray results = new JSONArray(app.executed("executeQueriesSuccess"));
        assertEquals(3, results.length());
        assertEquals("two", rows(results.getJSONObject(2).toString()).getJSONObject(0).getString("1"));
        assertEquals("t1", results.getJSONObject(2).getString("tid"));

        app.click("executeQueries", "[{\"queryId\":\"bad\"},{\"queryId\":\"insert\",\"params\":{\"id\":3,\"name\":\"three\"}}]");
        results = new JSONArray(app.executed("executeQueriesFail"));
        // The first query fails, so only its result comes back and the insert after it does not
        // run.
        assertEquals(1, results.length());
        app.click("executeQueries", "[{\"queryId\":\"byId\",\"params\":{\"id\":3}}]");
        // Shows id 3 was never inserted: byId finds no rows, so hasResults is false.
        assertFalse(new JSONArray(app.executed("executeQueriesSuccess")).getJSONObject(0).getBoolean("hasResults"));
    }

    @Test(timeout = 90000)
    public void processRequestAndEachRequestOfABatch() throws Exception {
        launch("connectSuccess", "setQueryXMLSuccess", "processRequestSuccess", "processRequestFail");
        app.click("processRequest", "{\"db\":\"claims\",\"queryId\":\"create\"}");
        // Only waits for the success, so the table exists before the batch.
        app.executed("processRequestSuccess");
        // Each of the four requests gets its own reply: insert succeeds with no db given, "bad"
        // fails, byId on "claims" succeeds with tid t4, and the unknown "other" database fails.
        app.click("processBatchRequest", "[{\"queryId\":\"insert\",\"params\":{\"id\":4,\"name\":\"four\"}},{\"queryId\":\"bad\"},"
                + "{\"db\":\"claims\",\"queryId\":\"byId\",\"params\":{\"id\":4},\"tid\":\"t4\"},{\"db\":\"other\",\"queryId\":\"byId\"}]");
        // The same function is read twice below with different values, so each executed call takes
        // that function's next call, in the batch's order.
        assertEquals("insert", new JSONObject(app.executed("processRequestSuccess")).getString("queryId"));
        assertEquals("bad", new JSONObject(app.executed("processRequestFail")).getString("queryId"));
        JSONObject selected = new JSONObject(app.executed("processRequestSuccess"));
        assertEquals("t4", selected.getString("tid"));
        assertEquals("four", rows(selected.toString()).getJSONObject(0).getString("1"));
        // The last request names a database that is not connected, so its fail reply is this
        // message rather than JSON.
        assertEquals("Database is not connected : other", app.executed("processRequestFail"));
    }
}
