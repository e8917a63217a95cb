/*
 * Drives EVAVisionComponent through ComponentHarness with x-vision events, each answered by one
 * event back to target img. The OCR service runs locally, and its endpoint is written into the
 * evavisioncomponent.endpoint property before the component is built. Tests other than the failure
 * one first send setup with the Base64 key and checkBlur on. Images are built in memory and sent
 * as PNG data URLs: a 16 px checkerboard, sharp or box-blurred, for size, blur and brightness, and
 * drawn text for OCR. tearDown closes the component, drops the endpoint property, then stops the
 * OCR server.
 */
package com.cydara.eva.cognitive.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.im.ComponentHarness;
import com.cydara.cueme.im.IMEvent;
import com.cydara.mmi.util.PropertyReader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ocr.OcrServerStandIn;

/** x-vision jobs, driven as IM drives the component; OCR by the tesseract stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class EVAVisionComponentTest {

    private static final String SRC = "x-vision";
    private static final String KEY = "vision-test-key";
    private OcrServerStandIn ocr;
    private EVAVisionComponent component;
    private ComponentHarness harness;

    @Before
    public void setUp() throws Exception {
        ocr = new OcrServerStandIn(KEY);
        PropertyReader.getProperty("evavisioncomponent.endpoint"); // loads the settings first
        Hashtable<String, String> settings = new Hashtable<>();
        settings.put("evavisioncomponent.endpoint", ocr.endpoint());
        PropertyReader.updateProperties(settings);
        component = new EVAVisionComponent();
        harness = new ComponentHarness("VisionApp", component);
    }

    @After
    public void tearDown() throws Exception {
        harness.close(component);
        PropertyReader.getProperty().remove("evavisioncomponent.endpoint");
        ocr.stop();
    }

    /**
     * Replies are taken in the order they arrive, so each request must be answered within 20 s
     * before the next is sent, and the answer must come from x-vision addressed to img.
     */
    private IMEvent ask(String type, String data) throws Exception {
        harness.send(SRC, type, "img", data);
        IMEvent event = harness.next(20000);
        assertEquals(SRC, event.getSource());
        assertEquals("img", event.getTarget());
        return event;
    }

    private void setup(String key) throws Exception {
        // A null key leaves the apiKey field out entirely, so the component has to find a key
        // elsewhere; otherwise the key is sent as Base64 of its UTF-8 bytes. The trailing comma is
        // needed because checkBlur always follows.
        String keyJson = key == null ? "" : "\"apiKey\":\"" + Base64.getEncoder().encodeToString(key.getBytes("UTF-8")) + "\",";
        assertEquals("setupSuccess", ask("setup", "{\"ocrConfig\":{" + keyJson + "\"checkBlur\":true}}").getTypeStr());
    }

    /** A black and white checkerboard of 16 px squares; out of focus (a 15x15 box filter, twice) when asked. */
    private static String checkerboard(boolean blurred) throws Exception {
        BufferedImage img = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 200; x++) {
                // A square is white when its column and row indexes add up to an even number. For
                // example square (0,0) is white and square (1,0) is black, so the 200x160 image
                // holds 12.5 by 10 squares.
                img.setRGB(x, y, ((x / 16 + y / 16) % 2 == 0) ? 0xFFFFFF : 0x000000);
            }
        }
        if (blurred) {
            float[] k = new float[225];
            Arrays.fill(k, 1f / 225);
            // With EDGE_NO_OP, the 7 px border that the 15x15 kernel can't centre on is copied
            // unchanged. Two passes soften the square edges further than one would.
            ConvolveOp box = new ConvolveOp(new Kernel(15, 15, k), ConvolveOp.EDGE_NO_OP, null);
            img = box.filter(box.filter(img, null), null);
        }
        return dataUrl(img.getSubimage(20, 20, 160, 120)); // the filter leaves the edges as they were
    }

    private static String dataUrl(BufferedImage img) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    @Test(timeout = 60000)
    public void imagePropertiesGiveSizeBlurAndBrightness() throws Exception {
        setup(KEY);
        IMEvent reply = ask("getImageProperties", checkerboard(false));
        assertEquals("getImagePropertiesSuccess", reply.getTypeStr());
        JSONObject props = (JSONObject) reply.getData();
        // The crop fixes the size at 160x120. Its columns 20 to 179 fall 80 in even squares (5 x
        // 16) and 80 in odd ones (12 + 4 x 16 + 4), so every row is exactly half white whatever
        // its square row, which gives the 127.5 below.
        assertEquals(160, props.getJSONObject("size").getInt("width"));
        assertEquals(120, props.getJSONObject("size").getInt("height"));
        assertFalse(props.getJSONObject("bluriness").getBoolean("blur"));
        // half the pixels white: V averages 127.5, just above the low-light threshold of 120
        assertEquals(127.5, props.getJSONObject("brightness").getDouble("score"), 0.01);
        assertFalse(props.getJSONObject("brightness").getBoolean("lowLight"));
    }

    @Test(timeout = 60000)
    public void blurredImageIsTakenForBlurredAndSharpOneNot() throws Exception {
        setup(KEY);
        JSONObject sharp = (JSONObject) ask("detectBlur", checkerboard(false)).getData();
        IMEvent reply = ask("detectBlur", checkerboard(true));
        assertEquals("detectBlurSuccess", reply.getTypeStr());
        JSONObject blurred = (JSONObject) reply.getData();
        assertFalse(sharp.getBoolean("blur"));
        assertTrue(blurred.getBoolean("blur"));
        // Only the order of the two laplacianScore values is asserted, not a number, so this holds
        // whatever threshold the component uses to decide blur.
        assertTrue(blurred.getDouble("laplacianScore") < sharp.getDouble("laplacianScore"));
    }

    @Test(timeout = 60000)
    public void textInTheImageIsReadByTheOcrService() throws Exception {
        setup(KEY);
        BufferedImage img = new BufferedImage(480, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString("CLAIM 4711", 30, 80);
        g.dispose();
        IMEvent reply = ask("detectText", dataUrl(img));
        assertEquals("detectTextSuccess", reply.getTypeStr());
        JSONObject response = (JSONObject) reply.getData();
        assertEquals("a", response.getString("format"));
        // The reply wraps the service's answer in result, next to format and imageProperties. The
        // first textAnnotations entry holds the whole text, and it is trimmed before comparing.
        assertEquals("CLAIM 4711", response.getJSONObject("result").getJSONArray("responses").getJSONObject(0)
                .getJSONArray("textAnnotations").getJSONObject(0).getString("description").trim());
        // bluriness is only checked for presence, since setup turned checkBlur on.
        assertTrue(response.getJSONObject("imageProperties").has("bluriness"));
    }

    @Test(timeout = 60000)
    public void failuresAnswerTheirErrorJson() throws Exception {
        // This test sends its own setups, so these are the component's first events, and
        // unparsable data fails with errorCode 1001.
        IMEvent reply = ask("setup", "not json");
        assertEquals("setupFail", reply.getTypeStr());
        assertEquals(1001, ((JSONObject) reply.getData()).getInt("errorCode"));
        assertEquals("setupFail", ask("setup", "{\"ocrConfig\":{}}").getTypeStr()); // no key in setup or settings

        setup("another-key"); // the OCR service refuses it
        // The setup with the wrong key still succeeded, because the key only matters once
        // detectText reaches the OCR service, and that refusal comes back as errorCode 4001.
        reply = ask("detectText", checkerboard(false));
        assertEquals("detectTextFail", reply.getTypeStr());
        assertEquals(4001, ((JSONObject) reply.getData()).getInt("errorCode"));
    }
}
