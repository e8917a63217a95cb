/*
 * Runs the workbench's install and update flow from the page's workbench object against the dm
 * object of WorkbenchTestSupport, which serves package folders and records the requests it gets.
 * Each test signs in as the user added before start. It then installs from a package folder, or
 * points dm.packages at a new one, and checks three things: the scripts the host showed
 * (StartRunner.shown), the files written under the resource path, and the rows in storage. Tests
 * that change packages work on copies in a TemporaryFolder, so the shared sample packages stay as
 * they are.
 */
package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The workbench's update jobs, run from the page's `workbench` object against the DM stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class UpdateJobsTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final WorkbenchTestSupport app = new WorkbenchTestSupport();

    @Before
    public void start() throws Exception {
        // The user exists before app.start, so the first sign-in can succeed.
        app.dm.addUser("alice", "pw1", 3600000);
        app.start();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** A copy of the sample packages the test may change. */
    private File samplePackages() throws Exception {
        Path from = WorkbenchTestSupport.samplePackages().toPath(), to = tmp.newFolder("packages").toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            // skip(1) drops the root, which Files.walk yields first. The walk visits parents
            // before their children, so each directory is copied, empty, before its files.
            for (Path p : walk.skip(1).toArray(Path[]::new)) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
        return to.toFile();
    }

    private static void write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        // Creates missing parent folders so that new paths such as files/greeting.txt can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static void edit(File dir, String path, String from, String to) throws Exception {
        // Every occurrence of from is replaced; if from is not in the file, it is rewritten
        // unchanged.
        write(dir, path, new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8").replace(from, to));
    }

    private static String read(String path) throws Exception {
        // Reads installed files under PathUtils.getResourcePath(), where modules unpack.
        return new String(Files.readAllBytes(new File(PathUtils.getResourcePath(), path).toPath()), "UTF-8");
    }

    private boolean shown(String text) {
        // Substring match over every script the host has shown so far.
        for (String s : StartRunner.shown) {
            if (s.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Signs out and in again, so the server's new UpdateInfo arrives, and checks for updates as the page does. */
    private String recheck(String answer) {
        app.workbench.logout();
        // The waits keep order: the login page, then the applications page and nordaliaReady,
        // before checkForUpdates is called.
        app.await("page file:///cueme_resources/workbench/workbench-login.html");
        app.workbench.authenticate("alice", "pw1");
        app.await("page file:///cueme_resources/workbench/applications.html");
        app.await("nordaliaReady");
        app.workbench.checkForUpdates();
        // Returns the text of the awaited script, so callers can inspect the answer.
        return app.await(answer);
    }

    @Test(timeout = 90000)
    public void installsTheOfferedApplicationAndListsIt() throws Exception {
        app.loginAndInstall("alice", "pw1", WorkbenchTestSupport.samplePackages());
        assertTrue(shown("updatesAvailable([{\"isApplication\":true,\"name\":\"SampleApp\",\"version\":\"1.0.0\""));
        long size = new File(WorkbenchTestSupport.samplePackages(), "SampleApp/application.xml").length();
        // size is the byte length of SampleApp/application.xml, which the progress call reports as
        // a string.
        assertTrue(shown("progressInfoStartingDownload(\"SampleApp\",\"Application\",\"" + size + "\")"));
        assertTrue(shown("progressInfoFinishedDownload(\"SampleApp\",\"Application\")"));
        assertTrue(shown("updateComplete([{\"appName\":\"SampleApp\",\"version\":\"1.0.0\",\"updateStatus\":\"installed\""));
        assertTrue(read("sampleapp/home.html").contains("btnNext"));
        assertTrue(app.until(() -> app.dm.received.contains("ApplicationInstall")));

        JSONObject listed = new JSONArray(app.workbench.getApplications()).getJSONObject(0);
        // Joins five fields so one assertion checks them all: offline true, not launched.
        assertEquals("SampleApp Sample 1.0.0 true false", listed.getString("APP_NAME") + " " + listed.getString("APP_DISPLAYNAME")
                + " " + listed.getString("APP_VERSION") + " " + listed.getBoolean("APP_ISOFFLINE") + " " + listed.getBoolean("APP_LAUNCHED"));
        // Installing launches nothing, so no app is active.
        assertNull(app.workbench.getActiveApplications());

        // the offer is installed: nothing to fetch until the server's UpdateInfo changes
        app.workbench.checkForUpdates();
        app.await("noUpdatesAvailable");
        // Only one GetUpdateXml request over both checks: the second check fetched nothing.
        assertEquals(1, Collections.frequency(app.dm.received, "GetUpdateXml"));
    }

    @Test(timeout = 90000)
    public void offerWithEmptyAdditionalInfoIsStillOffered() throws Exception {
        File packages = samplePackages();
        // Inserts an empty addnlInfo element right after releasenote in package.xml.
        edit(packages, "SampleApp/package.xml", "</releasenote>", "</releasenote><addnlInfo></addnlInfo>");
        app.loginAndInstall("alice", "pw1", packages);
        assertTrue(shown("updateComplete([{\"appName\":\"SampleApp\",\"version\":\"1.0.0\",\"updateStatus\":\"installed\""));
    }

    @Test(timeout = 60000)
    public void firstRunRegistersTheWorkbenchApplicationFromThePrepackage() throws Exception {
        app.login("alice", "pw1");
        JSONObject wb = app.storage().getAppInfo("WorkbenchApplication", true);
        // WorkbenchApplication is registered at 1.1.0 with its two components on the first
        // sign-in.
        assertEquals("1.1.0 [\"WorkbenchComponent\",\"WorkbenchResource\"]", wb.getString("version") + " " + wb.get("components"));
        assertEquals("1.1.0", app.storage().getComp("WorkbenchResource").getString("version"));
        // getApplications lists only the user's applications, so null here.
        assertNull(app.workbench.getApplications()); // the workbench is not one of the user's apps
    }

    @Test(timeout = 60000)
    public void moduleInThePrepackageIsInstalledFromItNotDownloaded() throws Exception {
        app.login("alice", "pw1");
        app.storage().deleteComponent("WorkbenchResource"); // a workbench.db that lacks it
        File packages = tmp.newFolder("wb");
        // The server offers WorkbenchApplication 1.2.0 with WorkbenchResource 1.1.0, whose package
        // names a zip but has no files written here.
        write(packages, "WorkbenchApplication/package.xml", "<application><name>WorkbenchApplication</name><version>1.2.0</version>"
                + "<components>WorkbenchComponent,WorkbenchResource</components></application>");
        write(packages, "WorkbenchResource/package.xml", "<component><name>WorkbenchResource</name><version>1.1.0</version>"
                + "<class-name>resource://workbench</class-name><type>CUEME_RESOURCE_MODULE</type><url>WorkbenchResource.zip</url></component>");
        app.dm.packages = packages;
        recheck("containerUpdateInProgress");
        assertTrue(app.await("updateComplete").endsWith(",\"yes\");}")); // the workbench restarts to use it
        assertEquals("1.1.0", app.storage().getComp("WorkbenchResource").getString("version"));
        assertEquals("1.2.0", app.storage().getAppInfo("WorkbenchApplication", false).getString("version"));
        // The module came from the prepackage: no downloadResource request was made.
        assertFalse(app.dm.received.contains("downloadResource"));
        // The installed workbench page still has its original content.
        assertTrue(read("workbench/applications.html").contains("updatesAvailable"));
    }

    @Test(timeout = 90000)
    public void applicationRemovedOnTheServerIsUninstalled() throws Exception {
        File packages = samplePackages();
        // a resource module known by its resource:// class name alone
        edit(packages, "SampleAppResource/package.xml", "<type>CUEME_RESOURCE_MODULE</type>", "");
        app.loginAndInstall("alice", "pw1", packages);
        // The folder must be emptied before File.delete can remove it, so the server no longer
        // offers SampleApp.
        for (File f : new File(packages, "SampleApp").listFiles()) {
            f.delete();
        }
        new File(packages, "SampleApp").delete();
        // The removal is offered with status delete, with version and old_version both 1.0.0.
        assertTrue(recheck("updatesAvailable").contains("\"name\":\"SampleApp\",\"version\":\"1.0.0\",\"old_version\":\"1.0.0\",\"status\":\"delete\""));
        app.workbench.performUpdates("SampleApp");
        assertTrue(app.await("updateComplete").contains("\"updateStatus\":\"removed\""));
        assertNull(app.workbench.getApplications());
        assertTrue(app.until(() -> app.dm.received.contains("ApplicationUninstall")));
        // The app's resource files under sampleapp are gone as well.
        assertFalse(new File(PathUtils.getResourcePath(), "sampleapp").exists());
    }

    @Test(timeout = 90000)
    public void newerVersionOfAnInstalledResourceModuleReplacesItsFiles() throws Exception {
        File packages = samplePackages();
        app.loginAndInstall("alice", "pw1", packages);
        // Matching "<version>1.0.0<" changes only version elements in the three descriptors.
        for (String path : new String[] {"SampleApp/package.xml", "SampleApp/application.xml", "SampleAppResource/package.xml"}) {
            edit(packages, path, "<version>1.0.0<", "<version>1.1.0<");
        }
        // The new greeting makes it visible that the module's files were replaced.
        write(packages, "SampleAppResource/files/greeting.txt", "Hello from 1.1.0");
        assertTrue(recheck("updatesAvailable").contains("\"name\":\"SampleApp\",\"version\":\"1.1.0\""));
        app.workbench.performUpdates("SampleApp");
        assertTrue(app.await("updateComplete").contains("\"updateStatus\":\"updated\""));
        assertEquals("1.1.0", app.storage().getComp("SampleAppResource").getString("version"));
        assertEquals("Hello from 1.1.0", read("sampleapp/greeting.txt"));
    }

    @Test(timeout = 90000)
    public void patchOverlaysTheComponentsFiles() throws Exception {
        File packages = samplePackages();
        app.loginAndInstall("alice", "pw1", packages);
        write(packages, "SampleAppResource/patches/1/greeting.txt", "Hello from the patch");
        recheck("patchInstallationStarted");
        app.await("updateComplete");
        assertEquals("Hello from the patch", read("sampleapp/greeting.txt"));
        // The overlaid file is kept as greeting.txt.PATCH0 with its original text, newline
        // included.
        assertEquals("Hello from the sample application\n", read("sampleapp/greeting.txt.PATCH0"));
        // Files the patch does not touch stay in place.
        assertTrue(read("sampleapp/home.html").contains("btnNext"));
    }

    @Test(timeout = 60000)
    public void downgradeOfAWorkbenchComponentIsRefused() throws Exception {
        app.login("alice", "pw1");
        File packages = tmp.newFolder("wb");
        write(packages, "WorkbenchApplication/package.xml", "<application><name>WorkbenchApplication</name><version>1.1.0</version>"
                + "<components>WorkbenchComponent,WorkbenchResource</components></application>");
        // Offers WorkbenchResource 1.0.0, older than the installed 1.1.0.
        write(packages, "WorkbenchResource/package.xml", "<component><name>WorkbenchResource</name><version>1.0.0</version>"
                + "<class-name>resource://workbench</class-name><type>CUEME_RESOURCE_MODULE</type></component>");
        write(packages, "WorkbenchResource/files/applications.html", "old");
        app.dm.packages = packages;
        recheck("noUpdatesAvailable");
        assertEquals("1.1.0", app.storage().getComp("WorkbenchResource").getString("version"));
        // The older zip is never fetched, and the installed version stays 1.1.0.
        assertFalse(app.dm.received.contains("GET /packages/WorkbenchResource/1.0.0.zip"));
    }

    @Test(timeout = 60000)
    public void componentWhoseManifestDoesNotMatchIsRefusedAndSoIsItsApplication() throws Exception {
        // Component updates are on for this test.
        WorkbenchTestSupport.setting("disable.component.updates", "false");
        File packages = tmp.newFolder("jars");
        // Each pair is a component name and its manifest's Bundle-SymbolicName; x-bad's manifest
        // names x-other, so the two do not match.
        for (String[] c : new String[][] {{"x-good", "x-good"}, {"x-bad", "x-other"}}) {
            write(packages, c[0] + "/package.xml", "<component><name>" + c[0] + "</name><version>1.0.0</version>"
                    + "<implVersion>1.0.0</implVersion><class-name>sample." + c[0] + "</class-name></component>");
            write(packages, c[0] + "/files/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: " + c[1]
                    + "\nBundle-Version: 1.0.0\n");
        }
        write(packages, "Probe/package.xml", "<application><name>Probe</name><version>1.0.0</version>"
                + "<components>x-good,x-bad</components></application>");
        write(packages, "Probe/application.xml", "<application><name>Probe</name><version>1.0.0</version><components>"
                + "<component>x-good</component><component>x-bad</component></components></application>");
        app.loginAndInstall("alice", "pw1", packages);
        // The error with code 119 and the text Manifest mismatch are both shown to the page.
        assertTrue(shown("handleError({\"errorCode\":119,"));
        assertTrue(shown("Manifest mismatch"));
        assertTrue(shown("Components of application Probe 1.0.0 are not installed"));
        assertEquals("1.0.0", app.storage().getComp("x-good").getString("version"));
        // x-good is registered and x-bad is not, so Probe, which needs both, is not installed
        // either.
        assertNull(app.storage().getComp("x-bad"));
        assertNull(app.workbench.getApplications());
    }
}
