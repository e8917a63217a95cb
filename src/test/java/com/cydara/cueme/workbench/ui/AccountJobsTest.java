package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.service.KeyManager;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The workbench's account jobs, run from the page's `workbench` object against the DM stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class AccountJobsTest {

    private final WorkbenchTestSupport app = new WorkbenchTestSupport();

    @Before
    public void start() throws Exception {
        app.dm.addUser("alice", "pw1", 3600000);
        app.start();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Logs in, sets the offline access code, logs out, stops the server and signs in again. */
    private void signInWithServerDown(String user, String password, String code) {
        app.login(user, password);
        // The workbench must agree to collect an offline access code before one can be validated
        // and set.
        assertEquals("true", app.workbench.collectOfflineAccessCode());
        assertEquals("true", app.workbench.validateOfflineAccessCode(code));
        app.workbench.setOfflineAccessCode(code);
        app.await("setOfflineAccessCodeComplete");
        assertTrue(app.dm.hasOfflineCode(user));
        app.workbench.logout();
        app.await("page file:///cueme_resources/workbench/workbench-login.html");
        // Stopping the server before authenticating forces the offline path, which the page is
        // told about with doOfflineAuthentication.
        app.dm.stop();
        app.workbench.authenticate(user, password);
        app.await("doOfflineAuthentication");
    }

    @Test(timeout = 60000)
    public void onlineLoginOpensSandboxDatabaseAndKeysAndWrongPasswordShowsError() throws Exception {
        // With a limit of one attempt, a single wrong password already sets the online lockout
        // flag in the error.
        WorkbenchTestSupport.setting("online.authentication.maxFailAttempts", "1");
        app.workbench.authenticate("alice", "wrong");
        String error = app.await("script javascript:if(window.handleError)");
        assertTrue(error, error.contains("\"errorCode\":4001") && error.contains("Invalid user id or password.")
                && error.contains("\"containerOnlineAuthenticationLockout\":true"));
        // A failed login sends only Connect and Authenticate, with no Register.
        assertEquals(Arrays.asList("Connect", "Authenticate"), app.dm.received);

        app.login("alice", "pw1");
        // The successful login adds a second Authenticate and then Register and GetUpdateXml to
        // the two earlier requests.
        assertEquals(Arrays.asList("Connect", "Authenticate", "Authenticate", "Register", "GetUpdateXml"), app.dm.received);
        assertNotNull(KeyManager.getDbKey());
        assertNotNull(KeyManager.getOnlineKey());
        assertTrue(PathUtils.getUserSandboxPath(), PathUtils.getUserSandboxPath().contains("alice"));
        assertTrue(new File(PathUtils.getWorkspacePath(), "workbench.db").isFile());
        assertEquals("alice", app.workbench.getCuemeDmUser());
        assertEquals("true", app.workbench.isOnline());
    }

    @Test(timeout = 90000)
    public void offlineLoginWithAccessCodeWhenServerIsDown() throws Exception {
        signInWithServerDown("alice", "pw1", "2468");
        // A wrong code gives error 109, and the right code then still opens the applications page.
        app.workbench.verifyOfflineAccessCode("1357");
        assertTrue(app.await("handleError").contains("\"errorCode\":109"));
        app.workbench.verifyOfflineAccessCode("2468");
        app.await("page file:///cueme_resources/workbench/applications.html");
        assertEquals("false", app.workbench.isOnline());
        assertEquals("alice", app.workbench.getCuemeDmUser());

        // Restarting on the same port keeps the DM server URL the workbench already uses valid.
        app.dm.start(app.dm.port());
        app.workbench.reconnect();
        assertTrue(app.await("cuemeAuthTokenInfo={\"Token\":\"alice.").startsWith("script javascript:nordalia.cuemeAuthTokenInfo="));
        app.await("setOnlineMode(\"true\")");
        assertEquals("true", app.workbench.isOnline());
        // After reconnecting, the offline login is reported to the DM as RecordEvents.
        assertTrue(app.until(() -> app.dm.received.contains("RecordEvents"))); // the offline login, reported
    }

    @Test(timeout = 60000)
    public void serverWithOlderProtocolIsRefused() throws Exception {
        // The older protocol is refused right after Connect with error 115, so Authenticate is
        // never sent.
        app.dm.protocolVersion = "3.0.1";
        app.workbench.authenticate("alice", "pw1");
        app.await("page file:///cueme_resources/workbench/workbench-error.html");
        assertTrue(app.await("nordaliaReady").contains("\"errorCode\":115"));
        assertEquals(Arrays.asList("Connect"), app.dm.received);
    }

    @Test(timeout = 90000)
    public void offlineLockoutDropsTheOfflineLogin() throws Exception {
        // With a limit of two, the first wrong code gives no lockout, the second sets it, and
        // after that even the right code gets error 109.
        WorkbenchTestSupport.setting("offline.authentication.maxFailAttempts", "2");
        signInWithServerDown("alice", "pw1", "2468");
        app.workbench.verifyOfflineAccessCode("1111");
        assertFalse(app.await("handleError").contains("Lockout"));
        app.workbench.verifyOfflineAccessCode("2222");
        assertTrue(app.await("handleError").contains("\"containerOfflineAuthenticationLockout\":true"));
        app.workbench.verifyOfflineAccessCode("2468");
        assertTrue(app.await("handleError").contains("\"errorCode\":109"));
    }

    @Test(timeout = 90000)
    public void expiredTokenBlocksOfflineLogin() throws Exception {
        // bob's lifetime of 1 makes his token expire before the offline login, so it fails with
        // 112 and the page is told to log out.
        app.dm.addUser("bob", "pw2", 1);
        signInWithServerDown("bob", "pw2", "8642");
        app.workbench.verifyOfflineAccessCode("8642");
        assertTrue(app.await("handleError").contains("\"errorCode\":112"));
        app.await("window.workbench.logout()");
    }

    @Test(timeout = 90000)
    public void reconnectAndLogout() throws Exception {
        app.login("alice", "pw1");
        app.workbench.reconnect();
        // Reconnecting registers again, so Register is seen twice.
        assertTrue(app.until(() -> Collections.frequency(app.dm.received, "Register") == 2));
        app.workbench.logout();
        app.await("nordalia.internal_onPostLogout");
        app.await("page file:///cueme_resources/workbench/workbench-login.html");
        assertEquals("Logout", app.dm.received.get(app.dm.received.size() - 1));
        assertEquals(null, app.workbench.getCuemeDmUser());
    }

    @Test(timeout = 60000)
    public void appsLogoutCommandLogsOut() throws Exception {
        app.login("alice", "pw1");
        // The logout command is sent as a broadcast, as an app would send it, rather than through
        // the page.
        app.launcher.sendBroadcast(new Intent("com.cydara.cueme.services.LOGOUT_ACTION"));
        app.await("page file:///cueme_resources/workbench/workbench-login.html");
        assertTrue(app.dm.received.contains("Logout"));
    }

    @Test(timeout = 90000)
    public void deregisterTheOtherUserOfASingleUserDevice() throws Exception {
        // Single-user mode means a second user on this device is refused while the first one is
        // still registered.
        WorkbenchTestSupport.setting("MultiUserAuthentication", "false");
        app.dm.addUser("bob", "pw2", 3600000);
        app.login("alice", "pw1");
        // The sandbox path is captured while alice is logged in, because the paths change after
        // logout.
        File aliceSandbox = new File(PathUtils.getUserBasePath());
        app.workbench.logout();
        app.await("page file:///cueme_resources/workbench/workbench-login.html");

        app.workbench.authenticate("bob", "pw2");
        app.await("page file:///cueme_resources/workbench/workbench-error.html");
        // Error 4002 reports the device registered to another user, and
        // getDeregisteredLoggedInUserId names alice.
        assertTrue(app.await("nordaliaReady").contains("\"errorCode\":4002"));
        assertEquals("alice", app.workbench.getDeregisteredLoggedInUserId());
        app.workbench.deregister("yes");
        app.await("page file:///cueme_resources/workbench/workbench-login.html");
        assertEquals(null, app.dm.deviceUser(WorkbenchTestSupport.DEVICE_ID));
        assertFalse(aliceSandbox.exists());
        app.login("bob", "pw2");
        assertEquals("bob", app.dm.deviceUser(WorkbenchTestSupport.DEVICE_ID));
    }

    @Test(timeout = 60000)
    public void exitAndDeregisterNoFinishTheWorkbench() throws Exception {
        // Answering no just ends the workbench, which finishes on a later looper turn.
        app.workbench.deregister("no");
        assertTrue(app.until(() -> app.launcher.isFinishing()));
    }

    @Test(timeout = 60000)
    public void restartPlatformFinishesTheWorkbench() throws Exception {
        app.workbench.restartPlatform();
        // restartPlatform finishes at once, so no wait is needed.
        assertTrue(app.launcher.isFinishing());
    }

    @Test(timeout = 60000)
    public void clearDataDeletesAppDataAndFinishes() throws Exception {
        // The app data folder is the parent of the files folder; after clearing, the files folder
        // is gone.
        File data = app.launcher.getFilesDir().getParentFile();
        app.workbench.clearData();
        assertEquals("Application data is cleared. Restart the Application", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(data, "files").exists());
        assertTrue(app.until(() -> app.launcher.isFinishing()));
    }

    @Test(timeout = 60000)
    public void failedTokenCheckLogsOutWithError114() throws Exception {
        // Token validation is switched on here so that a ValidateToken request is seen before the
        // tokens are revoked.
        WorkbenchTestSupport.setting("tokenvalidation.interval", "300");
        app.login("alice", "pw1");
        assertTrue(app.until(() -> app.dm.received.contains("ValidateToken")));
        app.dm.revokeTokens("alice");
        // The next failed check makes the page log out, and the login page then shows error 114.
        app.await("window.workbench.logout()");
        app.await("page file:///cueme_resources/workbench/workbench-login.html");
        assertTrue(app.await("nordaliaReady").contains("\"errorCode\":114"));
        app.workbench.logout();
        assertTrue(app.until(() -> app.dm.received.contains("Logout")));
    }

    @Test(timeout = 60000)
    public void remoteWipeShowsTheDisabledDialogAndWritesTheWipeMark() throws Exception {
        app.login("alice", "pw1");
        app.dm.wipe("alice");
        // The wipe reaches the workbench on reconnect, which shows the disabled dialog and creates
        // a wipe folder next to the install path.
        app.workbench.reconnect();
        assertTrue(app.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("This Application is Disabled. Contact Administrator",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(new File(new File(PathUtils.getInstallPath()).getParentFile(), "wipe").isDirectory());
    }

    @Test(timeout = 60000)
    public void troubleshootNotificationUploadsTheLogs() throws Exception {
        // The troubleshoot notification is queued before login so that it arrives with the login
        // and starts the log upload.
        app.dm.addNotification("alice", "{\"id\":\"7\",\"header\":\"TroubleShoot Alert\",\"appName\":\"WorkbenchApplication\","
                + "\"time\":\"1700000000000\",\"type\":\"TSR\",\"data\":\"tssession=stop\",\"expiry_time\":\"\"}");
        app.login("alice", "pw1");
        assertTrue(app.until(() -> !app.dm.logUploads.isEmpty()));
        Map<String, String> upload = app.dm.logUploads.get(0);
        // The upload is marked as TSR and carries the protocol version, a DeviceLog event and the
        // user's log file.
        assertEquals("true", upload.get("TSR"));
        assertEquals("3.0.2", upload.get("protocolVer"));
        assertTrue(upload.get("EventData"), upload.get("EventData").contains("<event name=\"DeviceLog\">"));
        assertTrue(upload.get("entries"), upload.get("entries").contains("alice_cueme.log"));
    }
}
