/*
 * Exercises WorkbenchStorage against a newly created workbench.db on a Robolectric activity
 * context. Each test starts from a deleted database file that initialize recreates. It then either
 * registers components and applications as JSON and reads them back through the query methods, or
 * feeds a server listing into checkForUpdates and reads the statuses it marks. The @After step
 * closes the process-wide WorkbenchDB instance through its static field and clears that field.
 */
package com.cydara.cueme.workbench.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.db.WorkbenchDB;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** workbench.db opened as the service opens it, with the queries of /queries.xml. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchStorageTest {

    private final WorkbenchStorage storage = new WorkbenchStorage();

    @Before
    public void open() throws Exception {
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        // Deleting the file gives each test an empty database; delete just returns false when no
        // file exists yet.
        new File(PathUtils.getWorkspacePath(), "workbench.db").delete();
        // initialize must report success; it gets the same fixed 32-character argument on every
        // run.
        assertTrue(storage.initialize("0123456789ABCDEF0123456789ABCDEF"));
    }

    @After
    public void close() throws Exception {
        // one WorkbenchDB per process: let the next test open its own
        Field instance = WorkbenchDB.class.getDeclaredField("mInstance_");
        // mInstance_ is private, so access is enabled before get and set; the null receiver works
        // because the field is static.
        instance.setAccessible(true);
        ((WorkbenchDB) instance.get(null)).closeSQLiteDBConnection();
        instance.set(null, null);
    }

    /**
     * org.json's parser is lenient, which lets the tests write single-quoted strings and unquoted
     * keys.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test(timeout = 20000)
    public void registersAndReadsComponentAndApplication() throws Exception {
        assertTrue(new File(PathUtils.getWorkspacePath(), "workbench.db").isFile());
        // addl_info is itself a JSON string; getCompAddlInfo later parses it and returns timeout 5
        // under the component's name.
        storage.registerComponent(json("{name:'x-http',version:'1.0.0',type:'x-http',"
                + "class_name:'com.cydara.mmi.httpservice.VelviVo',addl_info:'{\"timeout\":5}'}"), false);
        storage.registerApplication(json("{name:'SampleApp',version:'1.0.0',display_name:'Sample',offline_app:'Y',"
                + "components:['x-http'],startup_events:[{typeStr:'start',to:'x-html'}]}"), "jane");

        JSONObject comp = storage.getComp("x-http");
        assertEquals("com.cydara.mmi.httpservice.VelviVo", comp.getString("class_name"));
        assertNotNull(storage.getCompId("x-http"));
        assertEquals(5, storage.getCompAddlInfo(new JSONArray("['x-http']")).getJSONObject("x-http").getInt("timeout"));

        JSONObject app = storage.getAppInfo("SampleApp", true);
        assertEquals("Sample", app.getString("display_name"));
        // app_type comes back as "0" even though the registered JSON set none.
        assertEquals("0", app.getString("app_type"));
        assertEquals("[\"x-http\"]", app.getJSONArray("components").toString());
        assertEquals("start", storage.getAppAddlInfo("SampleApp").getJSONArray("startup_events").getJSONObject(0).getString("typeStr"));
        assertEquals("SampleApp", storage.getApplications("jane").getJSONObject(0).getString("name"));
        // A user with no registered applications gets null, not an empty array.
        assertNull(storage.getApplications("joe"));
        // Of the two names asked for, only x-http is registered, so one entry comes back.
        assertEquals(1, storage.getInstalledComps(new JSONArray("['x-http','x-db']")).size());
    }

    @Test(timeout = 20000)
    public void updateCheckMarksNewChangedAndRemovedModules() throws Exception {
        storage.registerComponent(json("{name:'x-http',version:'1.0.0'}"), false);
        storage.registerApplication(json("{name:'Old',version:'1.0.0',components:['x-http']}"), "jane");
        storage.registerApplication(json("{name:'Kept',version:'1.0.0',components:['x-http']}"), "jane");

        // Server listing: Kept at a newer version, New not yet installed, x-http at a newer
        // version and x-db not installed; Old is missing from it.
        JSONArray apps = storage.checkForUpdates(new JSONArray("[{isApplication:true,name:'Kept',version:'1.1.0',components:['x-http']},"
                + "{isApplication:true,name:'New',version:'1.0.0',components:['x-http','x-db']},"
                + "{isApplication:false,name:'x-http',version:'2.0.0'},{isApplication:false,name:'x-db',version:'1.0.0'}]"), "jane");
        JSONObject byName = new JSONObject();
        for (int i = 0; i < apps.length(); i++) {
            byName.put(apps.getJSONObject(i).getString("name"), apps.getJSONObject(i));
        }
        // Three entries: Kept and New from the listing, plus Old, which only the database knew.
        assertEquals(3, apps.length());
        assertEquals("U", byName.getJSONObject("Kept").getString("status"));
        // old_version carries the installed 1.0.0 next to the offered 1.1.0.
        assertEquals("1.0.0", byName.getJSONObject("Kept").getString("old_version"));
        assertEquals("I", byName.getJSONObject("New").getString("status"));
        // an app the server no longer lists is removed
        assertEquals("D", byName.getJSONObject("Old").getString("status"));
        // changed_components lists both of New's components, including the already installed
        // x-http.
        assertEquals("[\"x-http\",\"x-db\"]", byName.getJSONObject("New").getJSONArray("changed_components").toString());

        // Read after checkForUpdates: x-http going from 1.0.0 to 2.0.0 is U, and the absent x-db
        // is I.
        JSONArray comps = storage.getCompUpdates();
        assertEquals(2, comps.length());
        assertEquals("U", NotificationFieldCoder.findByName("x-http", comps).getString("status"));
        assertEquals("I", NotificationFieldCoder.findByName("x-db", comps).getString("status"));
    }
}
