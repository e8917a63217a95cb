package com.cydara.cueme.workbench.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivityDelegate;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs apps as the container does, for app-level tests: starts the workbench against the DM
 * stand-in ({@link WorkbenchTestSupport}), installs the apps of a packages folder through the update
 * path, launches one from the applications page, hosts the app view container
 * (CuemeActivityDelegate) when the app starts it, and lets a test act as the app page's script:
 * call the page's `mmi` object ({@link #mmi}, {@link #pageLoaded}, {@link #click}) and read what
 * the Java sends to the page ({@link #await}, {@link #executed}, {@link #field}). Test classes add
 * {@code @Config(shadows = StartRunner.HostWebView.class)} and call {@link #stop()} in {@code @After}.
 */
public final class AppTestSupport {

    public static final String USER = "tester";
    public final WorkbenchTestSupport workbench = new WorkbenchTestSupport();
    /** Activities the apps started other than the app view container, in order. */
    public final List<Intent> started = new ArrayList<Intent>();
    /**
     * Packages folders made by packages(), deleted in stop().
     */
    private final List<Path> folders = new ArrayList<Path>();
    /**
     * Index into StartRunner.shown at the end of start. Messages before it belong to login and
     * install, and await never returns them.
     */
    private int seen;
    /**
     * Indices await has already returned, so each message matches only one call.
     */
    private final Set<Integer> consumed = new HashSet<Integer>();
    /**
     * The request answered last, compared by identity, so the next call waits for a new request
     * instead of answering the same one twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    /**
     * Sets a property of the container (both property readers: browser and gui) until
     * {@link #stop()}; set before {@link #start}, as the workbench reads some of them once.
     */
    public static void property(String key, String value) {
        com.cydara.mmi.util.PropertyReader.getProperty(key);
        com.cydara.mmi.log.PropertyReader.getProperty(key);
        Hashtable<String, String> p = new Hashtable<String, String>();
        p.put(key, value);
        com.cydara.mmi.util.PropertyReader.updateProperties(p);
        com.cydara.mmi.log.PropertyReader.updateProperties(p);
    }

    /**
     * On a new device (what earlier tests wrote is deleted), starts the workbench, logs in as
     * {@link #USER}, installs what packages offers and, as the applications page does, stops the
     * workbench's splash.
     */
    public AppTestSupport start(Path packages) throws Exception {
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get()); // PathUtils' files
        newDevice();
        // The context was needed only for newDevice's paths. It is cleared before the workbench
        // starts.
        Application.clearContext();
        workbench.dm.addUser(USER, "secret", 3600000);
        workbench.start();
        workbench.loginAndInstall(USER, "secret", packages.toFile());
        workbench.workbench.stopSplash(); // as the applications page does when it loads
        // Only messages sent after this point count for await.
        seen = StartRunner.shown.size();
        return this;
    }

    /** A new packages folder holding a copy of the sample packages (src/test/resources/dmpackages). */
    public Path packages() throws Exception {
        Path dir = Files.createTempDirectory("dmpackages");
        folders.add(dir);
        Path from = WorkbenchTestSupport.samplePackages().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each directory exists before
            // files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string avoids mixing Paths from different file
                // systems, which Path.resolve(Path) rejects.
                Path to = dir.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    // Files.copy fails if the target exists; the folder is new, so it never does
                    // here.
                    Files.copy(f, to);
                }
            }
        }
        return dir;
    }

    /**
     * Adds an app to a packages folder: application name, with a resource module (resource://name
     * in lower case; its files under nameResource/files) holding main.scxml (started by x-html) and
     * a plain home.html; it uses x-html and the components given as package folder names ("x-http")
     * or as "sourceId=class name" (a component package is written for those). Returns the folder.
     */
    public static Path addApp(Path packages, String name, String scxml, String... components) throws Exception {
        String dir = name.toLowerCase();
        // Every app lists ObveRo and x-html first, then the given components, then its resource
        // module last.
        StringBuilder comps = new StringBuilder("ObveRo,x-html");
        StringBuilder compXml = new StringBuilder("<component>ObveRo</component><component>x-html</component>");
        for (String c : components) {
            // "id=class" writes a component package. A plain name must already be a package in the
            // folder; a string with more than one "=" writes nothing but still adds the first
            // part.
            String[] idClass = c.split("=");
            if (idClass.length == 2) {
                write(packages.resolve(idClass[0] + "/package.xml"), "<component><name>" + idClass[0] + "</name><version>1.0.0</version>"
                        + "<class-name>" + idClass[1] + "</class-name><type>" + idClass[0] + "</type></component>");
            }
            comps.append(',').append(idClass[0]);
            compXml.append("<component>").append(idClass[0]).append("</component>");
        }
        comps.append(',').append(name).append("Resource");
        compXml.append("<component>").append(name).append("Resource</component>");
        // package.xml is what the update check lists. application.xml describes the app, and its
        // startup sends start to x-html with main.scxml.
        write(packages.resolve(name + "/package.xml"), "<application><name>" + name + "</name><version>1.0.0</version><components>"
                + comps + "</components><mandatoryflag>N</mandatoryflag><offlineflag>Y</offlineflag></application>");
        write(packages.resolve(name + "/application.xml"), "<application><name>" + name + "</name><version>1.0.0</version>"
                + "<displayname>" + name + "</displayname><offlineflag>Y</offlineflag><components>" + compXml + "</components>"
                + "<startup><send event=\"start\" to=\"x-html\" data=\"resource://" + dir + "/main.scxml\"/></startup></application>");
        write(packages.resolve(name + "Resource/package.xml"), "<component><name>" + name + "Resource</name><version>1.0.0</version>"
                + "<class-name>resource://" + dir + "</class-name><type>CUEME_RESOURCE_MODULE</type></component>");
        write(packages.resolve(name + "Resource/files/main.scxml"), scxml);
        write(packages.resolve(name + "Resource/files/home.html"), "<html><body></body></html>");
        return packages;
    }

    /** A SCXML document whose initial step starts home.html and whose one state has gos. */
    public static String scxml(String... gos) {
        return "<xscxml initialstate='home'><initial><send to='x-html' event='start' data='$APP_BASE/home.html'/></initial>"
                + "<state id='home'>" + String.join("", gos) + "</state></xscxml>";
    }

    /** A go: a click on the page's element node sends event to component, with target and the click's value as data. */
    public static String onClick(String node, String component, String event, String target) {
        // data='event.value' passes the clicked element's value as the event data.
        return "<go from='x-html' on='click' node='" + node + "'><send to='" + component + "' event='" + event + "' target='"
                + target + "' data='event.value'/></go>";
    }

    /** Gos: each event from component calls the page function named event with the event's value ({@link #executed}). */
    public static String toPage(String component, String... events) {
        StringBuilder gos = new StringBuilder();
        for (String event : events) {
            gos.append("<go from='" + component + "' on='" + event + "'><send to='x-html' event='execute' target='" + event
                    + "' data='event.value'/></go>");
        }
        return gos.toString();
    }

    /** Deletes the files the workbench and the apps wrote (databases, installed apps), not the workbench's pages. */
    private static void newDevice() throws Exception {
        try (Stream<Path> files = Files.walk(new File(PathUtils.getInstallPath()).toPath())) {
            // Only regular files are deleted, and never those under the workbench's resource path.
            // Directories stay.
            files.filter(f -> Files.isRegularFile(f) && !f.startsWith(PathUtils.getWBResourcePath())).forEach(f -> f.toFile().delete());
        }
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Launches app as the applications page does (workbench.launchApplication, on a thread of its
     * own as the page's calls run) and, when startPage is given, waits for it:
     * {@link #pageLoaded}.
     */
    public void launch(String app, String startPage) {
        // Waiting through until runs the main looper while the launch works. A plain join would
        // not run the work the launch posts to it.
        Thread launching = new Thread(() -> workbench.workbench.launchApplication(app, ""));
        launching.start();
        if (!until(() -> !launching.isAlive())) {
            fail("launching " + app + " did not end");
        }
        if (startPage != null) {
            pageLoaded(startPage);
        }
    }

    /**
     * Waits until the shown web view is sent page url and the injected script, then tells the
     * container the page script is loaded (mmi.scriptLoadComplete, as /androidmmi.js does for a
     * page without IM-Loc / IM-State).
     */
    public void pageLoaded(String url) {
        // Both the page load and the injected script must be sent before the container is told the
        // script loaded.
        await("page " + url);
        await("cueme_injected");
        // Two nulls give two arguments, so only a two-parameter scriptLoadComplete matches.
        mmi("scriptLoadComplete", null, null);
    }

    /** The shown app view container (CuemeActivityDelegate), or null. */
    public CuemeActivityDelegate host() {
        return Application.getDelegateContext();
    }

    /**
     * Waits for a runtime permission request on the app view container, answers it as the system's
     * permission dialog does, with result (PackageManager.PERMISSION_GRANTED or _DENIED) for each
     * permission, which it grants or denies, and returns the permissions asked for.
     */
    public String[] answerPermissionRequest(int result) {
        ShadowActivity host = shadowOf(host());
        if (!until(() -> host.getLastRequestedPermission() != null && host.getLastRequestedPermission() != answered)) {
            fail("no permission was requested");
        }
        ShadowActivity.PermissionsRequest request = answered = host.getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant or denial is recorded on the application before the result is dispatched,
            // so a permission check made in the callback agrees with the result.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
        // Delivers the result through the activity's permission-result path, with the names and
        // per-permission results that the system dialog returns.
        host.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return request.requestedPermissions;
    }

    /** The web view the app view container shows. */
    public WebView webView() {
        return find(((ViewGroup) host().findViewById(android.R.id.content)));
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first, returning the first WebView found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Calls method of the shown page's `mmi` object with args, as the page script would. */
    public Object mmi(String method, String... args) {
        return mmi(webView(), method, args);
    }

    /** Calls method of page's `mmi` object with args, as its script would (also while page is not shown). */
    public static Object mmi(WebView page, String method, String... args) {
        Object mmi = shadowOf(page).getJavascriptInterface("mmi");
        try {
            // The first public method with this name and argument count is used. Arguments are
            // always Strings, and a method taking other types fails in invoke, which is reported
            // as an AssertionError.
            for (Method m : mmi.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // The cast passes args as the argument list rather than as one array argument.
                    return m.invoke(mmi, (Object[]) args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError("mmi." + method, e);
        }
        throw new AssertionError("mmi has no " + method);
    }

    /** A click on the page's element id, as the registered DOM listener reports it. */
    public void click(String id, String value) {
        // Event name, element id, value and source: the four arguments the page's listener
        // reports.
        mmi("eventOccured", "click", id, value, "listener");
    }

    /**
     * Waits for a page to be sent cueme_executeScript for function (one {@link #await} did not find
     * before) and returns the value it passes, decoded.
     */
    public String executed(String function) {
        // The value is either null or a quoted string. A quoted value is URL-decoded, then
        // Base64-decoded as UTF-8 text.
        Matcher m = Pattern.compile("cueme_executeScript\\(\"" + function + "\",(null|\"([^\"]*)\")")
                .matcher(await("cueme_executeScript(\"" + function + "\""));
        // A page sent null gives null.
        return m.find() && m.group(2) != null ? new String(Base64.decode(decode(m.group(2)), Base64.DEFAULT), StandardCharsets.UTF_8) : null;
    }

    /** Waits for a page to be sent a value for field id (cueme_setBrowserField) and returns it. */
    public String field(String id) {
        // A quoted value is URL-decoded. An unquoted one, such as a number, is returned as
        // written, up to the next comma.
        Matcher m = Pattern.compile("cueme_setBrowserField\\(\"" + id + "\",(\"([^\"]*)\"|[^,]*)").matcher(await("cueme_setBrowserField(\"" + id + "\""));
        return m.find() ? (m.group(2) != null ? decode(m.group(2)) : m.group(1)) : null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until a page (workbench or app) is sent something containing text that
     * no earlier call found (since {@link #start}), and returns it; fails after 20 s. Calls need not
     * follow the order in which things are sent.
     */
    public String await(String text) {
        // An array so the lambda can hand back the match.
        String[] found = new String[1];
        if (!until(() -> {
            // Scanning from seen and skipping consumed messages lets a later call still find an
            // earlier message, so calls need not follow the send order.
            for (int i = seen; i < StartRunner.shown.size(); i++) {
                if (!consumed.contains(i) && StartRunner.shown.get(i).contains(text)) {
                    consumed.add(i);
                    found[0] = StartRunner.shown.get(i);
                    return true;
                }
            }
            return false;
        })) {
            // On timeout, the messages not yet consumed are listed in the failure.
            List<String> left = new ArrayList<String>();
            for (int i = seen; i < StartRunner.shown.size(); i++) {
                if (!consumed.contains(i)) {
                    left.add(StartRunner.shown.get(i));
                }
            }
            fail("page was not sent \"" + text + "\"; it was sent " + left);
        }
        return found[0];
    }

    /**
     * Runs the main looper until condition holds (false after 20 s), creating the app view
     * container when an app starts it, as Android would.
     */
    public boolean until(java.util.function.BooleanSupplier condition) {
        return workbench.until(() -> {
            // Every started activity is drained on each poll. The first app view container intent
            // is built only while there is no host; any other intent is recorded in started.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(CuemeActivityDelegate.class.getName())
                        && host() == null) {
                    // setup takes the activity through create, start and resume, as a launch on a
                    // device does.
                    Robolectric.buildActivity(CuemeActivityDelegate.class, i).setup();
                } else {
                    started.add(i);
                }
            }
            return condition.getAsBoolean();
        });
    }

    /**
     * Exits the running apps, stops the workbench (WorkbenchTestSupport.stop), clears what the
     * app view container keeps between apps, the file providers' roots and the property overrides,
     * and deletes the folders and the files the workbench and the apps wrote (databases, installed
     * apps; not the workbench's own pages), as on a new device.
     */
    public void stop() throws Exception {
        // view is null when start failed before the workbench came up.
        if (workbench.view != null) {
            workbench.view.exitAllApplications();
        }
        workbench.stop();
        newDevice();
        // These static fields keep app view state across tests. Maps are cleared, String fields
        // starting with "m" become "", and the rest become null.
        for (String name : new String[] {"sAppCuemeActivityMap_", "mCurrentAppName_", "sCuemeActivityClass_", "sPausingAppName_"}) {
            Field f = Application.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.get(null) instanceof Map) {
                ((Map<?, ?>) f.get(null)).clear();
            } else {
                f.set(null, f.getType() == String.class && name.startsWith("m") ? "" : null);
            }
        }
        // Both FileProvider classes cache their roots statically. Clearing them makes the next
        // test's paths be read again.
        for (Class<?> provider : new Class<?>[] {androidx.core.content.FileProvider.class, android.support.v4.content.FileProvider.class}) {
            Field roots = provider.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        }
        com.cydara.mmi.util.PropertyReader.resetProperties();
        com.cydara.mmi.log.PropertyReader.resetProperties();
        for (Path dir : folders) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes children before their directories, since File.delete fails
                // on a non-empty directory.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
