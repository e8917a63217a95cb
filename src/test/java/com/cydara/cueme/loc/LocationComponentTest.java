/*
 * Starts an app named LocApp through AppTestSupport. Its SCXML turns each click on a page element
 * named after an x-loc event into that event, and passes every listed x-loc reply back to the
 * page. The tests then act on the ShadowLocationManager of the running context, answer any
 * permission prompt, and read each reply's data with app.executed. Permission state decides the
 * path: without ACCESS_FINE_LOCATION, enableReporting prompts and reports an error, while granting
 * it before launch lets reporting and lookups go straight to the location manager. Config applies
 * StartRunner's HostWebView shadow, and stop ends the app after each test.
 */
package com.cydara.cueme.loc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.AppTestSupport;
import com.cydara.mmi.gui.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/** x-loc's jobs sent from an app's SCXML on the page's clicks, with the location fixes the shadow gives; replies on the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class LocationComponentTest {

    /**
     * The only permission these tests grant, and the one the component is expected to request.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Each name serves both as the clicked element and as the event sent to x-loc.
     */
    private static final String[] EVENTS = {"enableReporting", "disableReporting", "getCurrentLocation", "getCurrentStatus",
        "requestPermissions"};
    /**
     * The reply types passed back to the page, where app.executed reads them.
     */
    private static final String[] REPLIES = {"enableSuccess", "disableSuccess", "currentLocation", "currentStatus", "providerStatus",
        "serviceNotAvailable", "providerEnabled", "providerDisabled", "permissionsGranted", "permissionsDenied"};

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Launches LocApp, where a click on an element named as an x-loc event sends it; every reply goes to the page. */
    private ShadowLocationManager launch() throws Exception {
        // The SCXML body is one click handler per event, each sending that event to x-loc,
        // followed by the forwarding of all replies.
        StringBuilder gos = new StringBuilder();
        for (String event : EVENTS) {
            gos.append(AppTestSupport.onClick(event, "x-loc", event, ""));
        }
        gos.append(AppTestSupport.toPage("x-loc", REPLIES));
        // The app maps the x-loc id to the LocationComponent class.
        app.start(AppTestSupport.addApp(app.packages(), "LocApp", AppTestSupport.scxml(gos.toString()),
                "x-loc=com.cydara.cueme.loc.LocationComponent"));
        app.launch("LocApp", "resource://locapp/home.html");
        // The shadow comes from Application.getContext() after launch, which is the context the
        // component runs in.
        return shadowOf((LocationManager) Application.getContext().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fixed time lets the timestamp in the reply be compared exactly.
        location.setTime(1700000000000L);
        return location;
    }

    @Test(timeout = 90000)
    public void deniedPermissionAnswersTheErrorAndRequestPermissionsTellsTheUserChoice() throws Exception {
        launch();
        // With no permission granted, enableReporting opens a permission request.
        // answerPermissionRequest denies it and returns what was asked for, which must be fine
        // location alone.
        app.click("enableReporting", "{\"provider\":\"gps\"}");
        assertArrayEquals(FINE, app.answerPermissionRequest(PackageManager.PERMISSION_DENIED));
        // The error reply carries errorCode 8888 and lists each required permission with whether
        // it is granted.
        JSONObject error = new JSONObject(app.executed("serviceNotAvailable"));
        assertEquals(8888, error.getInt("errorCode"));
        JSONObject denied = error.getJSONArray("requiredPermissions").getJSONObject(0);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, denied.getString("permission"));
        assertFalse(denied.getBoolean("isPermissionGranted"));

        // requestPermissions reports the user's answer: a denial gives permissionsDenied with the
        // same code, and a grant gives permissionsGranted, whose data reads back as null.
        app.click("requestPermissions", "");
        app.answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(8888, new JSONObject(app.executed("permissionsDenied")).getInt("errorCode"));
        app.click("requestPermissions", "");
        app.answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertNull(app.executed("permissionsGranted"));
    }

    @Test(timeout = 90000)
    public void reportingSendsEachFixAndProviderChangesUntilDisabled() throws Exception {
        // Granting before launch means enableReporting raises no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        ShadowLocationManager locations = launch();
        // The interval and distance arrive as strings and must reach the GPS request as 5000 ms
        // and 2.5 m.
        app.click("enableReporting", "{\"provider\":\"gps\",\"refreshInterval\":\"5000\",\"refreshDistance\":\"2.5\"}");
        app.executed("enableSuccess");
        assertEquals(5000, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(2.5f, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0f);

        // Each simulated fix is reported as currentLocation, carrying its latitude, longitude and
        // time.
        locations.simulateLocation(fix(51.5, -0.12));
        JSONObject location = new JSONObject(app.executed("currentLocation"));
        assertEquals(51.5, location.getDouble("latitude"), 0);
        assertEquals(-0.12, location.getDouble("longitude"), 0);
        assertEquals(1700000000000L, location.getLong("timestamp"));
        // Turning the provider off and on yields providerDisabled and then providerEnabled, each
        // carrying the provider name.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(LocationManager.GPS_PROVIDER, app.executed("providerDisabled"));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(LocationManager.GPS_PROVIDER, app.executed("providerEnabled"));

        // Disabling reporting must leave no GPS request registered.
        app.click("disableReporting", "");
        app.executed("disableSuccess");
        assertEquals(0, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test(timeout = 90000)
    public void currentLocationAndStatus() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        ShadowLocationManager locations = launch();
        // getCurrentLocation answers from the last known GPS location.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 2.35));
        app.click("getCurrentLocation", "");
        assertEquals(48.85, new JSONObject(app.executed("currentLocation")).getDouble("latitude"), 0);
        app.click("getCurrentStatus", ""); // no status change yet (none is told on API 29+)
        assertEquals("0", app.executed("currentStatus"));
        assertNull(app.executed("providerStatus"));

        // Once the provider is off, the same request answers serviceNotAvailable with a message
        // naming the provider.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.click("getCurrentLocation", "");
        assertEquals("Location provider 'gps' is disabled.", app.executed("serviceNotAvailable"));
    }
}
