package com.cydara.mmi.fileservice;

import static com.cydara.cueme.workbench.ui.AppTestSupport.onClick;
import static com.cydara.cueme.workbench.ui.AppTestSupport.toPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.helper.ContainerServices;
import com.cydara.cueme.workbench.ui.AppTestSupport;
import com.cydara.cueme.workbench.ui.WorkbenchView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * x-file's events, sent from an app's SCXML on the page's clicks; replies go to the page. An image
 * saved as PDF is not tested: Robolectric has no PdfDocument.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class FileComponentTest {

    /**
     * Every x-file reply the tests wait on. Each one is forwarded to the page, where app.executed
     * can read it.
     */
    private static final String[] REPLIES = {"saveBase64Complete", "saveBase64Error", "saveSuccess", "saveFail", "deleteSuccess", "deleteFail"};

    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Starts with FileApp installed, running gos and sending x-file's replies to the page, and launches it. */
    private void launch(String... gos) throws Exception {
        // The extra entry maps the x-file component to ObveRix by class name, and all the gos are
        // joined into one SCXML.
        app.start(AppTestSupport.addApp(app.packages(), "FileApp", AppTestSupport.scxml(String.join("", gos), toPage("x-file", REPLIES)), "x-file=" + ObveRix.class.getName()));
        app.launch("FileApp", "resource://fileapp/home.html");
    }

    private static String base64(String text) {
        // NO_WRAP keeps the base64 text on one line, without the line breaks that the DEFAULT flag
        // inserts.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The text of FileApp's file at a cuemedata:// url, read as the container reads it. */
    private String stored(String url) throws Exception {
        Field apps = WorkbenchView.class.getDeclaredField("runningApps");
        apps.setAccessible(true);
        ContainerServices fileApp = (ContainerServices) ((Map<?, ?>) apps.get(app.workbench.view)).get("FileApp");
        // Passes null for the other two arguments. A file that is not there surfaces as
        // FileNotFoundException, which the delete test expects.
        return new String(fileApp.readFile(url, null, null).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test(timeout = 90000)
    public void saveBase64WritesTheFileUnderTheComponentsFolder() throws Exception {
        // The second handler's name "../a.txt" climbs out of the component's folder, and the save
        // must be refused with saveBase64Error.
        launch(onClick("save", "x-file", "saveBase64", "notes/a.txt"), onClick("escape", "x-file", "saveBase64", "../a.txt"));
        app.click("save", base64("hello"));
        assertEquals("notes/a.txt", app.executed("saveBase64Complete"));
        assertEquals("hello", stored("cuemedata://fileService/notes/a.txt"));
        app.click("escape", base64("hello"));
        assertEquals("Failed to save base64 image. Invalid file name.", app.executed("saveBase64Error"));
    }

    @Test(timeout = 90000)
    public void saveWritesDataOrACopyToAppData() throws Exception {
        // The first save decodes the click data as base64. The stored name keeps only "a.txt" from
        // "in/a.txt", so the file lands as docs/a.txt. The second save has no isBase64Data, and
        // its click data is a cuemedata url. It copies that file to the saveAs name b.pdf in the
        // fileService root.
        launch(onClick("save", "x-file", "save", "{\"destination\":\"cuemedata://fileService/docs\",\"fileName\":\"in/a.txt\",\"isBase64Data\":true}"),
                onClick("copy", "x-file", "save", "{\"destination\":\"cuemedata://fileService/\",\"fileName\":\"a\",\"saveAs\":\"b.pdf\",\"contentType\":\"application/pdf\"}"));
        app.click("save", base64("%PDF-1.4"));
        assertEquals("cuemedata://fileService/docs/a.txt", app.executed("saveSuccess"));
        app.click("copy", "cuemedata://fileService/docs/a.txt");
        assertEquals("cuemedata://fileService/b.pdf", app.executed("saveSuccess"));
        // The copy holds the bytes decoded by the first save.
        assertEquals("%PDF-1.4", stored("cuemedata://fileService/b.pdf"));
    }

    @Test(timeout = 90000)
    public void saveToDownloadsAsksForStorageAndKeepsEarlierFiles() throws Exception {
        launch(onClick("save", "x-file", "save", "{\"destination\":\"DOWNLOADS\",\"fileName\":\"claim.txt\",\"isBase64Data\":true}"));
        app.click("save", base64("one"));
        // The first save asks for storage permission. Denying it gives a saveFail that lists
        // WRITE_EXTERNAL_STORAGE with isPermissionGranted false.
        app.answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        JSONObject denied = new JSONObject(app.executed("saveFail")).getJSONArray("requiredPermissions").getJSONObject(0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, denied.getString("permission"));
        assertFalse(denied.getBoolean("isPermissionGranted"));

        // Once the permission is granted through the shadow, the next saves go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.click("save", base64("two"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(new File(downloads, "claim.txt").getPath(), app.executed("saveSuccess"));
        app.click("save", base64("three"));
        // A second save under the same name becomes "claim (1).txt", so the first file is kept.
        // The assertion reads that the new file holds "three".
        File second = new File(downloads, "claim (1).txt");
        assertEquals(second.getPath(), app.executed("saveSuccess"));
        assertEquals("three", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
    }

    @Test(timeout = 90000)
    public void deleteRemovesAnAppDataFileOnly() throws Exception {
        launch(onClick("save", "x-file", "saveBase64", "a.txt"),
                onClick("delete", "x-file", "delete", "{\"destination\":\"cuemedata://fileService\",\"fileName\":\"a.txt\"}"),
                onClick("outside", "x-file", "delete", "file:///sdcard/a.txt"));
        app.click("save", base64("hello"));
        // Reads the save reply before deleting, so the file exists when delete runs.
        app.executed("saveBase64Complete");
        app.click("delete", "");
        assertEquals("Success", app.executed("deleteSuccess"));
        // The deleted file can no longer be read through the container.
        assertThrows(FileNotFoundException.class, () -> stored("cuemedata://fileService/a.txt"));
        app.click("outside", "");
        assertEquals("Invalid file path. Support only cuemedata:// urls for deletion.", app.executed("deleteFail"));
    }
}
