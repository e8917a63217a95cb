/*
 * Runs the x-ink component (PriteRia) the way IM would, through a ComponentHarness under the app
 * name "claims". Each test starts a local ink server and a fresh user sandbox and sends prepare.
 * Replies can arrive in any order, so await keeps those of other types in early for later calls.
 * Screen tests open the ink screen with openCanvas, lay it out at 320x480, draw with synthetic
 * touch strokes and press toolbar buttons. Saved ink is then read back from ink.inkStore or
 * through the getInkSummary reply, and server-side files are seeded or read through the server
 * object.
 */
package com.cydara.mmi.ink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.mmi.gui.CuemeActivityDelegate;
import com.cydara.mmi.ink.data.InkData;
import com.cydara.mmi.ink.data.TraceInfo;
import com.cydara.mmi.ink.gui.DefaultInkUI;
import com.cydara.mmi.ink.gui.InkCanvas;
import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.PathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ink.InkServerStandIn;

/** x-ink driven as IM drives it: capture on the ink screen, store, upload, play, download. */
@RunWith(RobolectricTestRunner.class)
public class InkComponentTest {
    /**
     * Local ink server; its start() result is the data of the prepare event, and put/file seed and
     * read its per-ink files.
     */
    private final InkServerStandIn server = new InkServerStandIn();
    /**
     * Replies received while waiting for another type, kept in arrival order across await calls
     * within one test.
     */
    private final List<IMEvent> early = new ArrayList<IMEvent>();
    private PriteRia ink;
    private ComponentHarness harness;

    @Before
    public void launch() throws Exception {
        ink = new PriteRia();
        harness = new ComponentHarness("claims", ink);
        // A unique sandbox name per test keeps stored inks and voice notes from one test out of
        // another's summary counts.
        PathUtils.initializeUserSandbox("user" + System.nanoTime()); // as at login; voice notes are recorded there
        // prepare is the first event the component gets in every test.
        send("prepare", null, server.start());
    }

    @After
    public void exit() throws Exception {
        harness.close(ink);
        server.stop();
    }

    private void send(String type, String target, Object data) throws Exception {
        harness.send("x-ink", type, target, data);
    }

    /** The next reply of that type; replies of other types that come first are kept for later. */
    private IMEvent await(String type) throws Exception {
        // Buffered replies are checked first, oldest first; the loop returns right after remove,
        // so the for-each never reads the list after changing it.
        for (IMEvent event : early) {
            if (event.getTypeStr().equals(type)) {
                early.remove(event);
                return event;
            }
        }
        // The update clause runs only after a non-matching event, adding it to early; a 10 s gap
        // with no event ends the loop, and the error lists what was buffered.
        for (IMEvent event; (event = harness.next(10000)) != null; early.add(event)) {
            if (event.getTypeStr().equals(type)) {
                return event;
            }
        }
        throw new AssertionError("no " + type + " in " + early);
    }

    /** The shown screen, laid out at a phone's size as its window would be. */
    private CuemeActivityDelegate screen() {
        // An exact 320x480 measure and layout gives the views real sizes; the coordinate check in
        // drawnStrokesAreSavedAsInkData divides by the canvas's laid-out width and height.
        View content = harness.delegate.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 320, 480);
        return harness.delegate;
    }

    /** start (title), empty background, then "use": the ink screen is open and takes strokes. */
    private CuemeActivityDelegate openCanvas() throws Exception {
        // The start target becomes the ink's DISPLAY_MSG, and the null background data gives an
        // empty background.
        send("start", "Damage sketch", null);
        send("setBackgroundImageData", null, null);
        // Views are looked up only after windowOpened.
        await("windowOpened");
        CuemeActivityDelegate screen = screen();
        screen.findViewById(R.id.button_use).performClick();
        return screen;
    }

    private static InkCanvas canvas(CuemeActivityDelegate screen) {
        ViewGroup root = (ViewGroup) screen.findViewById(R.id.toolbar).getParent();
        // The canvas is found by position as the second child of the toolbar's parent, so this
        // relies on the screen's layout order.
        return (InkCanvas) root.getChildAt(1);
    }

    /**
     * xy holds x,y pairs, at least one. DOWN goes at the first pair, MOVE at every later pair and
     * UP at the last. For (10,10,20,20,40,40), last is 4, MOVEs go at (20,20) and (40,40), and UP
     * at (40,40). All events share one timestamp.
     */
    private static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i <= last; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    private InkData stored(String inkId) throws Exception {
        // Reads the stored ink into a new InkData by id.
        return ink.inkStore.load(inkId, new InkData(CuemeLogger.getLogger()));
    }

    /** Draws one stroke, saves, and returns the new ink's id. */
    private String saveInk() throws Exception {
        CuemeActivityDelegate screen = openCanvas();
        stroke(canvas(screen), 10, 10, 20, 20, 40, 40);
        screen.findViewById(R.id.save).performClick();
        // The inkData reply's target is the new ink's id; windowClosed is awaited so later events
        // find the screen closed.
        String inkId = await("inkData").getTarget();
        await("windowClosed");
        return inkId;
    }

    /** The upload worker polls every 30 s; wake it instead of waiting. */
    private static void wakeUploadWorker() {
        // Matches threads by a frame whose class name ends in UploadWorker and interrupts each
        // one, so the worker is reached without a reference to it.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("UploadWorker")) {
                    thread.getKey().interrupt();
                }
            }
        }
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the given size, compressed as JPEG at quality 80.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private JSONArray summary() throws Exception {
        send("getInkSummary", null, null);
        // The summary reply carries a JSON array as a string, unlike inkData, whose data is a
        // JSONObject.
        return new JSONArray((String) await("inkSummary").getData());
    }

    @Test(timeout = 60000)
    public void drawnStrokesAreSavedAsInkData() throws Exception {
        CuemeActivityDelegate screen = openCanvas();
        InkCanvas canvas = canvas(screen);
        stroke(canvas, 10, 10, 20, 20, 40, 40);
        screen.findViewById(R.id.save).performClick();

        IMEvent inkData = await("inkData");
        JSONObject info = (JSONObject) inkData.getData();
        assertEquals(inkData.getTarget(), info.getString("INK_ID"));
        assertEquals("Damage sketch", info.getString("DISPLAY_MSG"));
        // Right after a save the status is "A"; the upload and download tests expect "U" and "D".
        assertEquals("A", info.getString("STATUS"));
        assertTrue(info.has("THUMBNAIL"));
        await("windowClosed");
        // moves are stored in the 640x480 background image's coordinates
        long x1 = Math.round(640.0 / canvas.getWidth() * 20), y1 = Math.round(480.0 / canvas.getHeight() * 20);
        long x2 = Math.round(640.0 / canvas.getWidth() * 40), y2 = Math.round(480.0 / canvas.getHeight() * 40);
        String inkml = stored(inkData.getTarget()).getInkml();
        // The trace text right after the tag must be exactly the two MOVE points, so the DOWN
        // point at 10,10 and a repeated UP point are not in it.
        assertTrue(inkml, inkml.contains(" >" + x1 + " " + y1 + "," + x2 + " " + y2 + "</inkml:trace>"));
    }

    @Test(timeout = 60000)
    public void brushDialogSetsColourAndThicknessOfNextStroke() throws Exception {
        CuemeActivityDelegate screen = openCanvas();
        View brush = screen.findViewById(R.id.brush);
        long t = SystemClock.uptimeMillis();
        // The brush opens its dialog on a touch down rather than a click, and the dialog is then
        // fetched as the latest one shown.
        brush.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.red).performClick();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(12);
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());

        stroke(canvas(screen), 10, 10, 20, 20, 40, 40);
        screen.findViewById(R.id.save).performClick();
        String inkml = stored(await("inkData").getTarget()).getInkml();
        // The red swatch is stored as #CC0000.
        assertTrue(inkml, inkml.contains("name=\"color\" value=\"#CC0000\""));
        assertTrue(inkml, inkml.contains("name=\"width\" value=\"12\""));
    }

    @Test(timeout = 60000)
    public void undoRemovesTheLastStroke() throws Exception {
        CuemeActivityDelegate screen = openCanvas();
        stroke(canvas(screen), 10, 10, 20, 20, 30, 30);
        stroke(canvas(screen), 50, 50, 60, 70, 70, 90);
        View undo = screen.findViewById(R.id.undo);
        // Undo is visible once strokes exist.
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        screen.findViewById(R.id.save).performClick();

        String inkml = stored(await("inkData").getTarget()).getInkml();
        // Splitting on the trace tag yields one piece more than there are traces, so exactly one
        // trace is left; it carries timeOffset 0.
        assertEquals(inkml, 1, inkml.split("<inkml:trace ").length - 1);
        assertTrue(inkml, inkml.contains("timeOffset=\"0\""));
    }

    @Test(timeout = 60000)
    public void trashDiscardsTheInkAndReportsDelete() throws Exception {
        CuemeActivityDelegate screen = openCanvas();
        stroke(canvas(screen), 10, 10, 20, 20, 40, 40);
        screen.findViewById(R.id.trash).performClick();

        // Trash reports a UIEvent with target "delete" and stores nothing, so the summary is
        // empty.
        assertEquals("delete", await("UIEvent").getTarget());
        await("windowClosed");
        assertEquals(0, summary().length());
    }

    @Test(timeout = 60000)
    public void voiceNoteIsStoredWithTheInk() throws Exception {
        // Recording a voice note needs the microphone permission, granted only in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CuemeActivityDelegate screen = openCanvas();
        View mic = screen.findViewById(R.id.mike_ready);
        // The first mic click starts the note before the stroke, and the second stops it.
        mic.performClick();
        stroke(canvas(screen), 10, 10, 20, 20, 40, 40);
        mic.performClick();
        screen.findViewById(R.id.save).performClick();

        String smil = stored(await("inkData").getTarget()).getSmil();
        assertTrue(smil, smil.contains("<audio src=\"audio_0.audio\""));
    }

    @Test(timeout = 60000)
    public void savedInkIsUploadedToTheServer() throws Exception {
        String inkId = saveInk();
        // Without the interrupt the worker would wait out its poll before uploading.
        wakeUploadWorker();

        assertEquals(inkId, await("saveComplete").getData());
        // The uploaded inkml matches the locally stored one byte for byte, read as UTF-8.
        assertEquals(stored(inkId).getInkml(), new String(server.file(inkId, "inkml.xml"), "UTF-8"));
        assertTrue(server.file(inkId, "image.jpg").length > 0);
        assertEquals("U", summary().getJSONObject(0).getString("STATUS"));
    }

    @Test(timeout = 60000)
    public void storedInkPlaysBackAndUnknownInkFails() throws Exception {
        String inkId = saveInk();
        send("playInk", null, inkId);
        await("windowOpened");
        CuemeActivityDelegate screen = screen();
        // Playback hides the save button.
        assertEquals(View.GONE, screen.findViewById(R.id.save).getVisibility());
        View review = screen.findViewById(R.id.review);
        // The review button appears once playback ends; settle advances the harness, and the test
        // timeout bounds this loop.
        while (review.getVisibility() != View.VISIBLE) {
            harness.settle(20);
        }
        assertEquals(View.GONE, screen.findViewById(R.id.stop).getVisibility());

        send("playInk", null, "1");
        IMEvent failure = await("playInkFailure");
        assertEquals("1", failure.getTarget());
        // The unknown id "1" fails with status "-404" inside a JSON string.
        assertEquals("-404", new JSONObject((String) failure.getData()).getString("status"));
    }

    @Test(timeout = 60000)
    public void downloadStoresTheServersInkForPlayback() throws Exception {
        // One stroke of three points under id 4242, built as inkml and SMIL at 640x480 and put on
        // the server together with a JPEG of that size.
        InkData sample = new InkData("4242", CuemeLogger.getLogger());
        TraceInfo trace = new TraceInfo();
        trace.unit = "0";
        trace.label = "20";
        trace.traceData = "100 100,200 150,300 200";
        sample.addStroke(trace);
        server.put("4242", "inkml.xml", sample.buildInkml(640, 480).getBytes("UTF-8"));
        server.put("4242", "smilfile.smil", sample.buildSmil(640, 480).getBytes("UTF-8"));
        server.put("4242", "image.jpg", jpeg(640, 480));

        send("download", null, "4242");
        // downloading comes before downloadComplete; the downloaded ink can then be played.
        assertEquals("4242", await("downloading").getTarget());
        JSONObject info = (JSONObject) await("downloadComplete").getData();
        assertEquals("D", info.getString("STATUS"));
        send("playInk", null, "4242");
        await("windowOpened");

        send("download", null, "4343");
        // Nothing was put for 4343, so its download fails.
        assertEquals("4343", await("downloadFailure").getTarget());
    }

    @Test(timeout = 60000)
    public void deleteRemovesTheStoredInk() throws Exception {
        String inkId = saveInk();
        send("delete", null, inkId);

        // The deletion is confirmed with the ink's id as target, and the summary is then empty.
        assertEquals(inkId, await("inkDeleted").getTarget());
        assertEquals(0, summary().length());
    }

    @Test(timeout = 60000)
    public void summaryListsStoredInks() throws Exception {
        String inkId = saveInk();

        JSONArray inks = summary();
        // Exactly one ink, since the sandbox is new for this test.
        assertEquals(1, inks.length());
        assertEquals(inkId, inks.getJSONObject(0).getString("INK_ID"));
        assertEquals("Damage sketch", inks.getJSONObject(0).getString("DISPLAY_MSG"));
    }

    @Test(timeout = 60000)
    public void backgroundImageFileOpensTheScreenInItsOrientation() throws Exception {
        File portrait = new File(RuntimeEnvironment.getApplication().getFilesDir(), "portrait.jpg");
        // A 300x500 image is taller than wide and opens the screen in sensor portrait; the data
        // test's 500x300 opens it in landscape.
        Files.write(portrait.toPath(), jpeg(300, 500));
        send("setBackgroundImageFile", null, portrait.getPath());

        await("windowOpened");
        CuemeActivityDelegate screen = screen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test(timeout = 60000)
    public void backgroundImageDataOpensTheScreenInItsOrientation() throws Exception {
        send("setBackgroundImageData", null, jpeg(500, 300));

        await("windowOpened");
        CuemeActivityDelegate screen = screen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
    }

    @Test(timeout = 60000)
    public void cancelClosesTheScreenWithoutInk() throws Exception {
        CuemeActivityDelegate screen = openCanvas();
        stroke(canvas(screen), 10, 10, 20, 20, 40, 40);
        // cancel arrives while a stroke is drawn; the window closes and nothing is stored.
        send("cancel", null, null);

        await("windowClosed");
        assertEquals(0, summary().length());
    }

    @Test(timeout = 60000)
    public void useViewPicksAConfiguredView() throws Exception {
        send("useView", null, "plain");
        // With no views configured, useView fails with this message as data.
        assertEquals("Custom Views are not configured.", await("failToUseView").getData());

        // The component is rebuilt with an addlInfo configuration that maps the view name "plain"
        // to DefaultInkUI; the new component is assigned to ink so exit closes it.
        harness.close(ink);
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        // The JSON uses unquoted keys and single quotes, which org.json's lenient parser accepts.
        params.put("addlInfo", new JSONObject("{configuration: {renderer: {plain: '" + DefaultInkUI.class.getName() + "'}}}"));
        harness = new ComponentHarness("claims", ink = new PriteRia(), params);
        send("useView", null, "plain");
        assertEquals("plain", await("usingView").getTarget());
        send("useView", null, "fancy");
        assertEquals("View not found.", await("failToUseView").getData());
        send("getView", null, null);
        JSONArray views = (JSONArray) await("views").getData();
        // The two names are compared as sets because their order isn't fixed; Set.of throws if
        // both names are the same, which also fails the test.
        assertEquals(Set.of("plain", "default"), Set.of(views.getString(0), views.getString(1)));
    }
}
