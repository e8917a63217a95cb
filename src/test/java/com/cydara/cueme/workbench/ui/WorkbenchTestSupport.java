package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.service.WorkbenchSettings;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.mmi.db.DBManager;
import com.cydara.mmi.db.WorkbenchDB;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.dm.DmServerStandIn;

/**
 * Starts the app as the launcher does (MainActivityDelegate -> WorkbenchActivity -> login page) with
 * the workbench pointed at a DM stand-in on 127.0.0.1, and lets a test act as the workbench page:
 * call the `workbench` JavaScript object ({@link #workbench}) and read what the Java sends to the
 * page ({@link #await}: "page URL" for a load, "script JAVASCRIPT" for a script, as StartRunner
 * records them). Test classes add {@code @Config(shadows = StartRunner.HostWebView.class)}, call
 * {@link #start()} and, in {@code @After}, {@link #stop()}.
 */
public final class WorkbenchTestSupport {

    /** The device's ANDROID_ID, which the workbench sends as its deviceIdentifier. */
    public static final String DEVICE_ID = "5ca1ab1e0ddba11";

    public final DmServerStandIn dm = new DmServerStandIn();
    public MainActivityDelegate launcher;
    public WorkbenchView view;
    /** The object the page knows as `workbench`. */
    public WorkbenchView.WorkbenchJavaScriptInterface workbench;
    /**
     * Index into StartRunner.shown just past the last match. await looks only from here, so two
     * awaits for the same text need two messages.
     */
    private int seen;

    /** Overrides a workbench setting (CuemeConfigurator's properties) until {@link #stop()}. */
    @SuppressWarnings("unchecked")
    public static void setting(String key, String value) throws Exception {
        // Reading one setting first loads the settings before the override goes into their map.
        WorkbenchSettings.getSetting(key);
        Field f = WorkbenchSettings.class.getDeclaredField("settings");
        f.setAccessible(true);
        ((Map<String, String>) f.get(null)).put(key, value);
    }

    /** Starts the stand-in and the app, and waits for the login page. */
    public WorkbenchTestSupport start() throws Exception {
        return start(null);
    }

    /** As {@link #start()}, the launcher started by intent (null: from the home screen). */
    public WorkbenchTestSupport start(Intent intent) throws Exception {
        // Clears the messages so that awaits see only this run's.
        StartRunner.shown.clear();
        // Set before the launcher is built, since the workbench sends this value as its
        // deviceIdentifier.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        // The property has to exist before the activity starts, so the workbench finds the DM
        // server's URL.
        System.setProperty("dm.server.url", dm.start(0));
        launcher = Robolectric.buildActivity(MainActivityDelegate.class, intent).setup().get();
        // The WorkbenchView is the first child of the activity's content view.
        view = (WorkbenchView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        workbench = view.javascriptInterface;
        await("page file:///cueme_resources/workbench/workbench-login.html");
        return this;
    }

    /** Authenticates as the login page does, then {@link #applicationsPageReady()}. */
    public void login(String user, String password) {
        workbench.authenticate(user, password);
        applicationsPageReady();
    }

    /** The sample application's package folders (src/test/resources/dmpackages; README there). */
    public static File samplePackages() throws Exception {
        // toURI turns escapes such as %20 in the resource URL back into the real file name.
        return new File(WorkbenchTestSupport.class.getResource("/dmpackages").toURI());
    }

    /**
     * Installs what the package folders under packages offer (the sample application:
     * {@link #samplePackages()}) through the real update path: the stand-in serves them, the user
     * logs in, the page checks for updates, is offered them and installs them all; returns once the
     * page is told updateComplete.
     */
    public void loginAndInstall(String user, String password, File packages) {
        dm.packages = packages;
        workbench.authenticate(user, password);
        await("page file:///cueme_resources/workbench/applications.html");
        await("nordaliaReady");
        workbench.checkForUpdates();
        await("updatesAvailable");
        // null installs everything offered.
        workbench.performUpdates(null);
        await("updateComplete");
    }

    /** The app's accessor of workbench.db, to look at what is installed. */
    public WorkbenchStorage storage() throws Exception {
        Field f = WorkbenchView.class.getDeclaredField("workbenchStorage");
        f.setAccessible(true);
        return (WorkbenchStorage) f.get(view);
    }

    /** Waits for the applications page and, as that page does when it is ready, checks for updates. */
    public void applicationsPageReady() {
        await("page file:///cueme_resources/workbench/applications.html");
        await("nordaliaReady");
        workbench.checkForUpdates();
        await("UpdatesAvailable");
    }

    /**
     * Runs the main looper until the page is sent something containing text (after what earlier
     * calls found) and returns it; fails after 20 s.
     */
    public String await(String text) {
        // A one-element array, because the lambda can only capture effectively final locals.
        String[] found = new String[1];
        if (!until(() -> {
            for (int i = seen; i < StartRunner.shown.size(); i++) {
                if (StartRunner.shown.get(i).contains(text)) {
                    // The next await resumes after this message.
                    seen = i + 1;
                    found[0] = StartRunner.shown.get(i);
                    return true;
                }
            }
            return false;
        })) {
            // On timeout, lists only the messages since the last match, plus the requests the DM
            // server got.
            fail("page was not sent \"" + text + "\"; it was sent " + StartRunner.shown.subList(seen, StartRunner.shown.size())
                    + "; the DM server got " + dm.received);
        }
        return found[0];
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    public boolean until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Work posted to the main looper runs only when the test idles it here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Sleeping 50 ms between polls lets background threads progress: at most about 400
                // polls in the 20 s.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout would: false.
                break;
            }
        }
        return false;
    }

    /**
     * Stops the app's service threads, the delay timer and the stand-in; frees the one workbench.db
     * and drops the setting overrides, as a new process would; removes workbench.db and the installed
     * resources, as a new device would have none.
     */
    public void stop() throws Exception {
        // view stays null if start failed before the view was found.
        if (view != null) {
            view.cancelDmServerDelayTracker();
            view.service.stop();
        }
        // the event thread ends after the event in hand (the tail of an install goes on after updateComplete)
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals("NotificationDispatchThread")) {
                // Waits at most 10 s per thread.
                t.join(10000);
            }
        }
        dm.stop();
        System.clearProperty("dm.server.url");
        Application.clearContext();
        DBManager.getInstance().cleanup(null);
        Field loaded = WorkbenchSettings.class.getDeclaredField("settingsLoaded");
        loaded.setAccessible(true);
        // The next test reloads the settings, which drops overrides made with setting().
        loaded.set(null, false);
        Field instance = WorkbenchDB.class.getDeclaredField("mInstance_");
        instance.setAccessible(true);
        // The DB singleton is closed and cleared so the next test opens a new connection.
        if (instance.get(null) != null) {
            ((WorkbenchDB) instance.get(null)).closeSQLiteDBConnection();
            instance.set(null, null);
        }
        // the app's folders stay the first test's (PathUtils keeps them): empty them for a fresh device
        FileUtils.deleteDirectory(PathUtils.getWorkspacePath());
        FileUtils.deleteDirectory(PathUtils.getParentStoragePath());
    }
}
