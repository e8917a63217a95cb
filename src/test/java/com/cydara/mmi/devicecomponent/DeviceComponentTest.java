/*
 * Drives x-device and xe-device through a generated DeviceApp. launch writes SCXML that sends each
 * of four click events to both components and forwards each named reply to the page. x-device
 * replies reach page functions named after the event; xe-device replies reach "xe_" + event. For
 * that reason the assertions loop over the prefixes "" and "xe_". Each test fakes system state
 * through Robolectric (broadcasts, ActivityManager memory info, StatFs, storage state).
 * app.executed reads what each page function was called with, and sent counts the scripts recorded
 * in StartRunner.shown.
 */
package com.cydara.mmi.devicecomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Environment;
import android.util.Base64;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The jobs of x-device and of xe-device, which does them too, sent from an app's SCXML on the
 * page's clicks; each component's replies go to the page, xe-device's to functions named "xe_" + event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class DeviceComponentTest {

    /**
     * Holds the running app and its host; it is stopped after each test so receivers and views do
     * not leak into the next.
     */
    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Launches DeviceApp, where a click on an element named as an event sends it to both components. */
    private void launch(String... replies) throws Exception {
        // For every event, a click on the element of that name sends the event to both components,
        // with the click's value as data.
        StringBuilder gos = new StringBuilder();
        for (String event : new String[] {"enableBatteryStatusReporting", "startScreenCapture", "getMemoryDetails", "getStorageDetails"}) {
            gos.append("<go from='x-html' on='click' node='").append(event).append("'>");
            for (String component : new String[] {"x-device", "xe-device"}) {
                gos.append("<send to='").append(component).append("' event='").append(event).append("' target='t' data='event.value'/>");
            }
            gos.append("</go>");
        }
        // toPage forwards x-device's reply directly. The hand-written go turns xe-device's reply
        // of the same name into an execute of xe_ + reply.
        for (String reply : replies) {
            gos.append(AppTestSupport.toPage("x-device", reply)).append("<go from='xe-device' on='").append(reply)
                    .append("'><send to='x-html' event='execute' target='xe_").append(reply).append("' data='event.value'/></go>");
        }
        app.start(AppTestSupport.addApp(app.packages(), "DeviceApp", AppTestSupport.scxml(gos.toString())));
        app.launch("DeviceApp", "resource://deviceapp/home.html");
    }

    private static Intent battery(String action, int level) {
        // The level is reported as a fraction of the scale of 100, so level 45 becomes 0.45.
        return new Intent(action).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private static long sent(String function) {
        // Counts every script that called the function, so duplicate or late replies show up, not
        // just the first one.
        return StartRunner.shown.stream().filter(s -> s.contains("cueme_executeScript(\"" + function + "\"")).count();
    }

    @Test(timeout = 90000)
    public void batteryStatusWhileReportingAndLowOkAndPowerEvents() throws Exception {
        // getMemoryDetailsSuccess is listed only so it can serve as an ordering marker at the end.
        launch("batteryStatus", "batteryLow", "batteryOk", "powerConnected", "powerDisconnected", "getMemoryDetailsSuccess");
        Context context = RuntimeEnvironment.getApplication();
        // The sticky broadcast is sent before reporting is enabled, so the status is read at
        // enable time and reported at once as 0.45.
        context.sendStickyBroadcast(battery(Intent.ACTION_BATTERY_CHANGED, 45));
        app.click("enableBatteryStatusReporting", "true");
        for (String prefix : new String[] {"", "xe_"}) {
            assertEquals("0.45", app.executed(prefix + "batteryStatus"));
        }
        // The low and okay levels come from each intent's own extras: 10 gives 0.1 and 20 gives
        // 0.2.
        context.sendBroadcast(battery(Intent.ACTION_BATTERY_LOW, 10));
        context.sendBroadcast(battery(Intent.ACTION_BATTERY_OKAY, 20));
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        for (String prefix : new String[] {"", "xe_"}) {
            assertEquals("0.1", app.executed(prefix + "batteryLow"));
            assertEquals("0.2", app.executed(prefix + "batteryOk"));
            // powerConnected carries no asserted value; only its arrival is awaited.
            app.executed(prefix + "powerConnected");
        }
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW)); // as a device sends it: the level is the battery status's
        for (String prefix : new String[] {"", "xe_"}) {
            assertEquals("0.45", app.executed(prefix + "batteryLow"));
        }

        app.click("enableBatteryStatusReporting", "false"); // both components stop listening
        // Waits until no receiver for ACTION_BATTERY_CHANGED remains, so the broadcasts below
        // arrive after both components have stopped listening.
        assertTrue(app.until(() -> shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty()));
        context.sendStickyBroadcast(battery(Intent.ACTION_BATTERY_CHANGED, 50));
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        app.click("getMemoryDetails", ""); // replies come after the broadcasts' events, if any
        app.executed("getMemoryDetailsSuccess");
        app.executed("xe_getMemoryDetailsSuccess");
        // Totals: batteryStatus once, because the later sticky level of 50 goes unreported.
        // batteryLow twice (0.1 and the extra-less 0.45), and powerDisconnected never.
        for (String prefix : new String[] {"", "xe_"}) {
            assertEquals(1, sent(prefix + "batteryStatus"));
            assertEquals(2, sent(prefix + "batteryLow"));
            assertEquals(0, sent(prefix + "powerDisconnected"));
        }
    }

    @Test(timeout = 90000)
    public void screenCaptureSendsTheAppViewAsJpeg() throws Exception {
        // The three replies are the completion notice, the Base64 JPEG itself and the failure
        // event.
        launch("onScreenCaptureComplete", "screenshot", "onScreenCaptureFail");
        app.click("startScreenCapture", "");
        for (String prefix : new String[] {"", "xe_"}) {
            app.executed(prefix + "onScreenCaptureComplete");
            String jpeg = app.executed(prefix + "screenshot"); // bytes go to the page in Base64
            assertTrue(jpeg.startsWith("/9j/")); // JPEG's FF D8 FF
            byte[] bytes = Base64.decode(jpeg, Base64.DEFAULT);
            // The captured image is exactly as wide as the host activity's content view, so the
            // whole app view is taken.
            assertEquals(app.host().findViewById(android.R.id.content).getWidth(),
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        }
    }

    @Test(timeout = 90000)
    public void memoryAndStorageDetails() throws Exception {
        launch("getMemoryDetailsSuccess", "getStorageDetailsSuccess");
        // These fake values must pass through unchanged into the getMemoryDetailsSuccess JSON.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        memory.lowMemory = true;
        shadowOf((ActivityManager) Application.getContext().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // registerStats takes the block count, free blocks and available blocks. The reply uses
        // the count and the available blocks, not the free ones: internal storage gives 100 and 30
        // blocks, external 200 and 60.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 80, 60);
        // Without the mounted state, externalStorage would not report isMounted true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        app.click("getMemoryDetails", "");
        app.click("getStorageDetails", "");
        for (String prefix : new String[] {"", "xe_"}) {
            assertEquals("{\"available\":1000,\"total\":4000,\"lowMemory\":true}", app.executed(prefix + "getMemoryDetailsSuccess"));
            JSONObject storage = new JSONObject(app.executed(prefix + "getStorageDetailsSuccess"));
            // Sizes are reported in bytes, so expected values are block counts times Robolectric's
            // fixed block size.
            long block = ShadowStatFs.BLOCK_SIZE;
            assertEquals("{\"isMounted\":true,\"total\":" + 100 * block + ",\"available\":" + 30 * block + "}",
                    storage.getJSONObject("internalStorage").toString());
            assertEquals("{\"isMounted\":true,\"total\":" + 200 * block + ",\"available\":" + 60 * block + "}",
                    storage.getJSONObject("externalStorage").toString());
        }
    }
}
