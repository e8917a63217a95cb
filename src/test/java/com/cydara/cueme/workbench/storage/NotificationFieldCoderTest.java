/*
 * Checks NotificationFieldCoder in both directions. One way, query results whose rows are keyed by
 * column number ("1", "2", ...) become user info, app name lists and first-column arrays, and
 * missing results give null or empty. The other way, app models become row parameters, with
 * offline_app mapped to the app_type flag.
 */
package com.cydara.cueme.workbench.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cydara.mmi.db.QueryResults;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Query rows ({"Data":[{"1":..}]}) to the models the workbench reads, and models to row data. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFieldCoderTest {

    /**
     * The helper wraps the rows in a Data object and sets hasResults; without the flag the coder
     * would see a result with no rows.
     */
    private static QueryResults results(String rows) {
        QueryResults qr = new QueryResults();
        qr.setResults("{\"Data\":" + rows + "}");
        qr.setHasResults(true);
        return qr;
    }

    @Test
    public void mapsRowsByColumnIndex() throws Exception {
        // A QueryResults holding nothing gives null rows, while toFirstColumn(null) gives an empty
        // array rather than null.
        assertNull(NotificationFieldCoder.toRows(new QueryResults()));
        assertEquals(0, NotificationFieldCoder.toFirstColumn(null).length());

        // The row has nine columns: column 5 is a JSON string that toUserInfo parses into the
        // offline_credentials object, and column 9 becomes status.
        JSONArray rows = NotificationFieldCoder.toRows(results("[{\"1\":\"jane\",\"2\":\"Jane\",\"3\":\"phone\","
                + "\"4\":\"jane\",\"5\":\"{\\\"offlineKeyFromDM\\\":\\\"k\\\"}\",\"6\":\"\",\"7\":\"\",\"8\":\"{}\",\"9\":\"A\"}]"));
        JSONObject user = NotificationFieldCoder.toUserInfo(rows.getJSONObject(0));
        assertEquals("jane", user.getString("user_id"));
        assertEquals("k", user.getJSONObject("offline_credentials").getString("offlineKeyFromDM"));
        assertEquals("A", user.getString("status"));

        // With true, toAppArray returns the column-1 names in row order.
        JSONArray names = NotificationFieldCoder.toAppArray(results("[{\"1\":\"Mail\"},{\"1\":\"Maps\"}]"), true);
        assertEquals("[\"Mail\",\"Maps\"]", names.toString());
        assertEquals("Maps", NotificationFieldCoder.toFirstColumn(results("[{\"1\":\"Mail\"},{\"1\":\"Maps\"}]")).getString(1));
    }

    @Test
    public void buildsRowDataFromModels() throws Exception {
        JSONObject app = new JSONObject("{\"name\":\"Mail\",\"version\":\"1.0\",\"offline_app\":\"Y\"}");
        // A model with no description field still gets an empty description entry.
        JSONObject data = NotificationFieldCoder.toAppEntryParams(app);
        // offline apps are stored as type "0", the flag that picks the offline keys
        assertEquals("0", data.getString("app_type"));
        assertEquals("", data.getString("description"));
        // offline_app "N" gives app_type "1".
        assertEquals("1", NotificationFieldCoder.toAppEntryParams(new JSONObject("{\"name\":\"Web\",\"offline_app\":\"N\"}")).getString("app_type"));
    }
}
