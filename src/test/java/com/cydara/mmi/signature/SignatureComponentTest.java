/*
 * Drives the x-sign component through a ComponentHarness for the app "claims". open() sends a
 * capture event with target sig1 and the page url. It waits until the screen's views exist, then
 * measures and lays them out at 320x480. Tests touch the pad and press buttons found by id, then
 * wait for the events x-sign sends back. The assertions show the roles of the ids: black saves and
 * stays disabled until a stroke, blue is the pad, purple cancels and white resets. Every capture
 * ends with a complete event.
 */
package com.cydara.mmi.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.mmi.gui.CuemeActivityDelegate;
import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.signature.shell.DefaultSignatureUI;
import com.cydara.mmi.signature.shell.SignaturePad;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** x-sign driven as IM drives it: the signature screen with its pad, buttons and page. */
@RunWith(RobolectricTestRunner.class)
public class SignatureComponentTest {
    /**
     * Sent with each capture event; the screen's web view must load it first.
     */
    private static final String PAGE = "http://127.0.0.1/claim/sign.html";

    /**
     * Not final, because the view test closes the harness and replaces this component with a new
     * instance.
     */
    private LanriNia sign = new LanriNia();
    private ComponentHarness harness;

    @Before
    public void launch() throws Exception {
        harness = new ComponentHarness("claims", sign);
    }

    @After
    public void exit() throws Exception {
        // Closes with the current component, which may have been replaced during the test.
        harness.close(sign);
    }

    private IMEvent reply(String type) throws Exception {
        // Waits for x-sign's next event of the given type, with 10000 as the harness's limit.
        return harness.expect("x-sign", type, 10000);
    }

    /** Opens the signature screen and lays it out at a phone's size as its window would be. */
    private CuemeActivityDelegate open(String event) throws Exception {
        harness.send("x-sign", event, "sig1", PAGE);
        // Polls until the save button exists, letting the harness run between polls. Only the test
        // timeout bounds this loop.
        while (harness.delegate.findViewById(R.id.black) == null) {
            harness.settle(20);
        }
        View content = harness.delegate.findViewById(android.R.id.content);
        // An explicit measure and layout at 320x480 gives the pad a nonzero size, which the JPEG
        // test checks before drawing.
        content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 320, 480);
        return harness.delegate;
    }

    /** A stroke from (10,20) to (30,40); the pad records "x,y,-1,-1" at its ends and "x1,y1,x2,y2" per move. */
    private static void sign(View pad) {
        // All three touch events share one timestamp; only their actions and coordinates matter
        // here.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 30, 40, 0));
    }

    @Test(timeout = 60000)
    public void signatureIsSavedAsPoints() throws Exception {
        CuemeActivityDelegate screen = open("captureSignature");
        View save = screen.findViewById(R.id.black);
        // Save is disabled until something has been drawn.
        assertFalse(save.isEnabled());
        sign(screen.findViewById(R.id.blue));
        assertTrue(save.isEnabled());
        save.performClick();

        IMEvent signature = reply("setSignature");
        assertEquals("sig1", signature.getTarget());
        // Traced from sign(): down at (10,20) records "10,20,-1,-1", the move records
        // "10,20,30,40", and up at (30,40) records "30,40,-1,-1", joined by commas.
        assertEquals("10,20,-1,-1,10,20,30,40,30,40,-1,-1", signature.getData());
        assertEquals("sig1", reply("complete").getTarget());
    }

    @Test(timeout = 60000)
    public void signatureIsSavedAsJpeg() throws Exception {
        CuemeActivityDelegate screen = open("captureSignatureImage");
        SignaturePad pad = (SignaturePad) screen.findViewById(R.id.blue);
        assertTrue(pad.getWidth() > 0);
        sign(pad);
        screen.findViewById(R.id.black).performClick();

        byte[] jpeg = (byte[]) reply("setSignatureImage").getData();
        // The JPEG data must begin with the bytes FF D8, the start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        reply("complete");
    }

    @Test(timeout = 60000)
    public void cancelClosesWithoutSignature() throws Exception {
        CuemeActivityDelegate screen = open("captureSignature");
        sign(screen.findViewById(R.id.blue));
        // Cancel sends only complete, without any signature event.
        screen.findViewById(R.id.purple).performClick();

        assertEquals("sig1", reply("complete").getTarget());
    }

    @Test(timeout = 60000)
    public void resetClearsThePadSoSaveSendsNothing() throws Exception {
        CuemeActivityDelegate screen = open("captureSignature");
        sign(screen.findViewById(R.id.blue));
        // Reset clears the stroke and disables save again. Pressing save afterwards still ends
        // with only complete.
        screen.findViewById(R.id.white).performClick();
        assertFalse(screen.findViewById(R.id.black).isEnabled());
        screen.findViewById(R.id.black).performClick();

        reply("complete");
    }

    @Test(timeout = 60000)
    public void pageShowsTheCapturesUrlThenTheUrlOrContentSent() throws Exception {
        CuemeActivityDelegate screen = open("captureSignature");
        // The page web view is the third child of the dialog layout.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.layout_dialog)).getChildAt(2);
        harness.settle(20);
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());

        // setURL and setContent carry no target; the loop waits until the new url is the last one
        // loaded.
        harness.send("x-sign", "setURL", null, "http://127.0.0.1/claim/terms.html");
        while (!"http://127.0.0.1/claim/terms.html".equals(shadowOf(page).getLastLoadedUrl())) {
            harness.settle(20);
        }
        harness.send("x-sign", "setContent", null, "<p>I agree</p>");
        // Polls until the web view has loaded data, then checks that it is exactly the content
        // sent.
        while (shadowOf(page).getLastLoadData() == null) {
            harness.settle(20);
        }
        assertEquals("<p>I agree</p>", shadowOf(page).getLastLoadData().data);
    }

    @Test(timeout = 60000)
    public void useViewPicksAConfiguredView() throws Exception {
        harness.send("x-sign", "useView", null, "plain");
        // Without a configuration, useView fails with this message.
        assertEquals("Custom Views are not configured.", reply("failToUseView").getData());

        harness.close(sign);
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        // addlInfo maps the renderer name "plain" to DefaultSignatureUI. org.json accepts the
        // unquoted keys and single quotes.
        params.put("addlInfo", new JSONObject("{configuration: {renderer: {plain: '" + DefaultSignatureUI.class.getName() + "'}}}"));
        // A new harness and a new component are created with these parameters, so the
        // configuration is read from the start.
        harness = new ComponentHarness("claims", sign = new LanriNia(), params);
        harness.send("x-sign", "useView", null, "plain");
        assertEquals("plain", reply("usingView").getTarget());
        harness.send("x-sign", "useView", null, "fancy");
        // A name missing from the configuration fails with "View not found."
        assertEquals("View not found.", reply("failToUseView").getData());
        harness.send("x-sign", "getView", null, null);
        // getView answers with a JSON array of two views.
        assertEquals(2, ((JSONArray) reply("views").getData()).length());
    }
}
