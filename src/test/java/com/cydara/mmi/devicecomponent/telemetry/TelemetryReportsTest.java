/*
 * Calls DeviceInfoTracker and CellularDetails directly, without a launched app, and checks the
 * JSON they build. The ABI lists must come out as arrays whose lengths match Build's own arrays.
 * Each cellular field must carry the value set through its matching TelephonyManager shadow
 * setter.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cydara.mmi.log.CuemeLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JSON that getDeviceDetails and getCellularDetails answer with. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryReportsTest {

    @Test
    public void deviceReportListsAbisAsArrays() throws Exception {
        JSONObject report = new DeviceInfoTracker(RuntimeEnvironment.getApplication(), CuemeLogger.getLogger()).getReport();
        // The lengths are compared with Build's arrays, so the test holds for whatever ABIs the
        // Robolectric SDK reports, including an empty list.
        assertEquals(Build.SUPPORTED_64_BIT_ABIS.length, report.getJSONArray("supoorted64BitsAbis").length());
        assertEquals(Build.SUPPORTED_32_BIT_ABIS.length, report.getJSONArray("supoorted32BitsAbis").length());
    }

    @Test
    public void cellularReportTakesEachIdFromItsOwnGetter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone-state permission is granted before the report is built, so the test covers the
        // case where the ids can be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id and the subscriber id get different values, so a field filled from the
        // wrong getter fails its assertion.
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("310260000000000");
        // This SIM state must be reported as the string "permanently_disabled".
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_PERM_DISABLED);

        JSONObject report = new CellularDetails(app, CuemeLogger.getLogger()).getCellularInfo();
        assertEquals("356938035643809", report.getString("imei"));
        assertEquals("310260000000000", report.getString("subscriberId"));
        assertEquals("permanently_disabled", report.getString("simState"));
    }
}
