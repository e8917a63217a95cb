package com.cydara.cueme.workbench.cuemelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The assets and resources the start looks up by name, built as MainActivityDelegate reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // CuemeApplication joins the build with the start issue
public class PrepackageAssetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void prepackageHoldsTheWorkbenchPagesForFirstInstall() throws Exception {
        JSONObject prepackage = new JSONObject(new Scanner(context.getAssets().open("prepackage.json"), "UTF-8").useDelimiter("\\A").next());
        JSONArray wbComps = prepackage.getJSONArray("applications").getJSONObject(0).getJSONArray("components");
        JSONObject resource = null;
        Set<String> defined = new HashSet<String>();
        for (int i = 0; i < prepackage.getJSONArray("components").length(); i++) {
            JSONObject comp = prepackage.getJSONArray("components").getJSONObject(i);
            defined.add(comp.getString("name"));
            if (comp.getString("name").equals("WorkbenchResource")) resource = comp;
        }
        // every listed component must be defined, and the update check needs WorkbenchComponent
        for (int i = 0; i < wbComps.length(); i++) assertTrue(defined.contains(wbComps.getString(i)));
        assertTrue(wbComps.toString().contains("\"WorkbenchComponent\""));
        // with no version file installed the launcher assumes 1.0.0 and installs only a higher one
        assertEquals(1, VersionUtils.compareVersion(resource.getString("version"), "1.0.0"));
        assertEquals("resource://workbench", resource.getString("class_name"));

        byte[] inner = entry(context.getAssets().open("prepackage.zip"), resource.getString("url"));
        for (String page : new String[] {"workbench-login.html", "applications.html", "workbench-error.html", "swipeDialog.html", "splash.html"}) {
            assertNotNull(page, entry(new ByteArrayInputStream(inner), page));
        }
    }

    @Test
    public void splashArtAndNetworkConfigResolveByName() throws Exception {
        String pkg = context.getPackageName();
        int drawable = context.getResources().getIdentifier("splash", "drawable", pkg);
        assertNotEquals(0, drawable);
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), drawable));
        assertNotNull(BitmapFactory.decodeStream(context.getAssets().open("resources/splash.png")));
        assertNotEquals(0, context.getResources().getIdentifier("network_security_config", "xml", pkg));
    }

    private static byte[] entry(InputStream zip, String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) return in.readAllBytes();
            }
        }
        return null;
    }
}
