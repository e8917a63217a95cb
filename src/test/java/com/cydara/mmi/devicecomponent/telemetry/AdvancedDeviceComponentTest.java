/*
 * Runs xe-device end to end inside Robolectric. Each test first sets fake device state: the build
 * model, a sticky battery broadcast or a shadow light sensor. It then builds a TelemetryApp whose
 * SCXML sends page clicks to xe-device and forwards each success reply to the page, clicks, and
 * parses the JSON reply the page received. The AppTestSupport holds the running container from
 * launch until the @After stop. Device state has to be in place before the click that asks for it.
 */
package com.cydara.mmi.devicecomponent.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.AppTestSupport;
import com.cydara.mmi.gui.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * xe-device's own jobs sent from an app's SCXML on the page's clicks, their replies on the page
 * (getCellularDetails and its permission: AppJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class AdvancedDeviceComponentTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own AppTestSupport and
     * container.
     */
    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        // Shuts down what launch started, after every test, including failed ones.
        app.stop();
    }

    /** Launches TelemetryApp, where a click on an element named as an event sends it to xe-device. */
    private void launch(String... events) throws Exception {
        // Each event name adds two pieces of SCXML. A click on the element of that name sends the
        // event to xe-device, and the event's Success reply goes to the page. For example,
        // getBatteryDetails yields getBatteryDetailsSuccess, which the test reads with
        // app.executed.
        StringBuilder gos = new StringBuilder();
        for (String event : events) {
            gos.append(AppTestSupport.onClick(event, "xe-device", event, "t"))
                    .append(AppTestSupport.toPage("xe-device", event + "Success"));
        }
        // The app is added to the installed packages before start, so launch can open its home
        // page.
        app.start(AppTestSupport.addApp(app.packages(), "TelemetryApp", AppTestSupport.scxml(gos.toString())));
        app.launch("TelemetryApp", "resource://telemetryapp/home.html");
    }

    @Test(timeout = 90000)
    public void deviceAndCpuDetails() throws Exception {
        // Set before the click, so the device report carries this shadow model, which the
        // assertion reads back as "model".
        ShadowBuild.setModel("Bench 1");
        // Both events go into one SCXML, so one launch serves both clicks.
        launch("getDeviceDetails", "getCpuDetails");
        app.click("getDeviceDetails", "");
        assertEquals("Bench 1", new JSONObject(app.executed("getDeviceDetailsSuccess")).getString("model"));
        app.click("getCpuDetails", "");
        assertTrue(new JSONObject(app.executed("getCpuDetailsSuccess")).has("processor")); // the host's /proc/cpuinfo
    }

    @Test(timeout = 90000)
    public void batteryDetailsFromTheBatteryBroadcast() throws Exception {
        // A sticky broadcast is kept after sending, so a receiver that registers for
        // ACTION_BATTERY_CHANGED later, after launch, still receives these extras.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 255).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        launch("getBatteryDetails");
        app.click("getBatteryDetails", "");
        JSONObject battery = new JSONObject(app.executed("getBatteryDetailsSuccess"));
        // A level of 80 on a scale of 100 is reported as 80.
        assertEquals(80, battery.getInt("level"));
        assertEquals("charging", battery.getString("status"));
        assertEquals("usb", battery.getString("chargingType"));
        assertEquals("good", battery.getString("health"));
        // The temperature extra is in tenths of a degree, so 255 comes back as 25.5.
        assertEquals(25.5, battery.getDouble("temperature"), 0.001);
        assertEquals("Li-ion", battery.getString("technology"));
    }

    @Test(timeout = 90000)
    public void sensorsDetailsFromTheReadingsOfTheWindow() throws Exception {
        // The sensor is added after launch but before the click, so it is registered with the
        // SensorManager by the time getSensorsDetails runs.
        launch("getSensorsDetails");
        SensorManager sensors = (SensorManager) Application.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        app.click("getSensorsDetails", "");
        // Waits until the component has registered a sensor listener. An event sent before that
        // would reach no listener, and no reading would be reported.
        assertTrue(app.until(() -> !shadowOf(sensors).getListeners().isEmpty()));
        // One light reading of 120 is sent, and the reply must list exactly that one reading, with
        // 120 under "illuminance".
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[] {120f}).build());
        JSONArray readings = new JSONArray(app.executed("getSensorsDetailsSuccess"));
        assertEquals(1, readings.length());
        assertEquals("light", readings.getJSONObject(0).getString("sensor"));
        assertEquals(120, readings.getJSONObject(0).getDouble("illuminance"), 0.001);
    }
}
