/*
 * Runs a WebApp under Robolectric whose SCXML turns each page click into an x-html event and sends
 * x-html's replies back to page functions of the same names. Each test calls launchWebApp, clicks
 * named elements, and checks what the page ran (app.executed), what the WebView loaded, toasts, or
 * the java.net cookie store. Every test gets its own AppTestSupport. stop() tears it down and
 * clears the JVM-wide default CookieHandler.
 */
package com.cydara.mmi.browser.view;

import static com.cydara.cueme.workbench.ui.AppTestSupport.onClick;
import static com.cydara.cueme.workbench.ui.AppTestSupport.toPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.AppTestSupport;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** x-html's events sent from an app's SCXML on the page's clicks: windows, views, help, messages, fields, cookies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class BrowserEventsTest {

    /**
     * Pairs of event name and send target, read two at a time by launchWebApp. For example
     * "setField","name" makes a click on setField send setField with target "name". An empty
     * string means no target. The length must stay even, or the loop reads past the end.
     */
    private static final String[] SENDS = {"openWindow", "_child", "showWindow", "_child", "addHelp", "", "removeHelp", "",
        "help", "", "message", "", "setField", "name", "getField", "name", "execute", "sum", "addHttpCookies", "",
        "syncWebviewCookies", "", "getView", "", "useView", ""};
    private static final String[] REPLIES = {"windowOpened", "windowClosed", "getFieldResponse", "executeResponse",
        "addHttpCookiesSuccess", "addHttpCookiesFail", "syncWebviewCookiesSuccess", "views", "failToUseView"};

    /**
     * Tracks the running workbench, the launched app and what its page executed for one test.
     */
    private final AppTestSupport app = new AppTestSupport();

    @After
    public void stop() throws Exception {
        app.stop();
        // CookieHandler's default is static for the whole JVM, and the cookie test reads it.
        // Clearing it keeps one test's store from leaking into later tests.
        CookieHandler.setDefault(null);
    }

    /**
     * Starts with WebApp installed, whose clicks on an element named as an x-html event send it (the
     * click's value as data) and whose x-html events call the page function of that name; x-html's
     * views are PlainBrowserUI as "plain".
     */
    private void launchWebApp() throws Exception {
        List<String> gos = new ArrayList<String>();
        // Steps by two so SENDS[i] is the event (also the clicked element's name) and SENDS[i + 1]
        // is its target.
        for (int i = 0; i < SENDS.length; i += 2) {
            gos.add(onClick(SENDS[i], "x-html", SENDS[i], SENDS[i + 1]));
        }
        gos.add(toPage("x-html", REPLIES));
        // usingView is not forwarded like REPLIES. It becomes an execute of the page function
        // usingView with the event's name as data, so useView "plain" shows up as
        // executed("usingView") == "plain".
        gos.add("<go from='x-html' on='usingView'><send to='x-html' event='execute' target='usingView' data='event.name'/></go>");
        Path packages = AppTestSupport.addApp(app.packages(), "WebApp", AppTestSupport.scxml(gos.toArray(new String[0])));
        Files.write(packages.resolve("WebAppResource/files/help.txt"), "next, back".getBytes(StandardCharsets.UTF_8));
        Path xhtml = packages.resolve("x-html/package.xml");
        // Adds a renderer entry to x-html's package.xml just before "</component>", mapping
        // "plain" to PlainBrowserUI, so getView reports it and useView "plain" succeeds.
        // String.replace changes every "</component>" in the file.
        Files.write(xhtml, new String(Files.readAllBytes(xhtml), StandardCharsets.UTF_8).replace("</component>",
                "<addnlInfo>{\"configuration\":{\"renderer\":{\"plain\":\"" + PlainBrowserUI.class.getName() + "\"}}}</addnlInfo></component>")
                .getBytes(StandardCharsets.UTF_8));
        // Package files must be in place before start, since the workbench reads them from here.
        app.start(packages);
        app.launch("WebApp", "resource://webapp/home.html");
    }

    @Test(timeout = 90000)
    public void childWindowsOpenShowAndClose() throws Exception {
        launchWebApp();
        // The click's value is the URL to open. Its target "_child" comes from SENDS.
        app.click("openWindow", "resource://webapp/child.html");
        assertEquals("Success", app.executed("windowOpened"));
        // Waits for the child page to load before checking the WebView's last URL.
        app.pageLoaded("resource://webapp/child.html");
        assertEquals("resource://webapp/child.html", shadowOf(app.webView()).getLastLoadedUrl());
        app.mmi("showWindow", ""); // the child page shows the main window
        // The switch happens asynchronously, so the test polls with app.until rather than
        // asserting at once.
        assertTrue(app.until(() -> "resource://webapp/home.html".equals(shadowOf(app.webView()).getLastLoadedUrl())));
        app.click("showWindow", "");
        assertTrue(app.until(() -> "resource://webapp/child.html".equals(shadowOf(app.webView()).getLastLoadedUrl())));
        app.mmi("closeWindow", ""); // the child page closes itself
        // windowClosed reaches the page with no data, so the executed value is null.
        assertNull(app.executed("windowClosed"));
        assertTrue(app.until(() -> "resource://webapp/home.html".equals(shadowOf(app.webView()).getLastLoadedUrl())));
    }

    @Test(timeout = 90000)
    public void helpMessagesFieldsScriptsAndViews() throws Exception {
        launchWebApp();
        app.click("addHelp", "resource://webapp/help.txt");
        app.click("help", "");
        assertTrue(app.until(() -> "I can say:\nnext, back".equals(ShadowToast.getTextOfLatestToast())));
        app.click("removeHelp", "resource://webapp/help.txt");
        app.click("help", "");
        assertTrue(app.until(() -> "I can say:".equals(ShadowToast.getTextOfLatestToast())));
        app.click("message", "Saved");
        assertTrue(app.until(() -> "Saved".equals(ShadowToast.getTextOfLatestToast())));

        // setField's target is "name", so the click's value "Ada" lands in the page field called
        // name.
        app.click("setField", "Ada");
        assertEquals("Ada", app.field("name"));
        app.click("getField", "");
        // getField asks the page through cueme_getField. The test then answers on the page's
        // behalf with getFieldResponse, whose value "Grace" reaches the page.
        app.await("cueme_getField(\"name\",null,\"name\")");
        app.mmi("getFieldResponse", "name", "Grace");
        assertEquals("Grace", app.executed("getFieldResponse"));
        // execute's target "sum" makes the page run sum with the click's value "2". The script's
        // answer "4" comes back through onExecuteScriptResponse as executeResponse.
        app.click("execute", "2");
        assertEquals("2", app.executed("sum"));
        app.mmi("onExecuteScriptResponse", "sum", "4");
        assertEquals("4", app.executed("executeResponse"));

        app.click("getView", "");
        JSONArray views = new JSONArray(app.executed("views"));
        // Two views are listed, one of them the "plain" renderer added in launchWebApp.
        assertTrue(views.toString(), views.length() == 2 && views.toString().contains("plain"));
        app.click("useView", "plain");
        assertEquals("plain", app.executed("usingView"));
        app.click("useView", "fancy");
        // An unknown view name gets failToUseView with this text and no usingView.
        assertEquals("View not found.", app.executed("failToUseView"));
    }

    @Test(timeout = 90000)
    public void cookiesGoToTheHttpCookieStore() throws Exception {
        launchWebApp();
        // The data is JSON with a url and a cookies list. Here a=1 goes into the java.net store
        // for that URL.
        app.click("addHttpCookies", "{\"url\":\"http://127.0.0.1/\",\"cookies\":[\"a=1\"]}");
        assertEquals("success", app.executed("addHttpCookiesSuccess"));
        app.click("addHttpCookies", "{\"url\":\"http://127.0.0.1/\"}");
        // Without a cookies list the request fails with this message.
        assertEquals("Invalid JSON data, 'cookies' list is missing or empty.", app.executed("addHttpCookiesFail"));
        // b=2 is set only in the WebView's cookie store. syncWebviewCookies then copies it into
        // the java.net store.
        android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1/", "b=2");
        app.click("syncWebviewCookies", "http://127.0.0.1/");
        assertEquals("success", app.executed("syncWebviewCookiesSuccess"));
        // The store holds both cookies: a=1 from addHttpCookies and b=2 from the sync. The cast
        // needs the default handler to be a java.net CookieManager.
        assertEquals("[a=1, b=2]", ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create("http://127.0.0.1/")).toString());
    }

    @Test(timeout = 90000)
    public void pageThatFailsToLoadShowsTheErrorPageWhoseBackExitsTheApp() throws Exception {
        launchWebApp();
        WebView main = app.webView();
        // Simulates a failed host lookup on the main WebView through its client, as if the page
        // had failed to load.
        shadowOf(main).getWebViewClient().onReceivedError(main, WebViewClient.ERROR_HOST_LOOKUP, "not found", "http://gone.invalid/");
        app.pageLoaded("resource://workbench/application-error.html");
        // Going back from the error page exits the app. The test awaits the exited state JSON for
        // WebApp.
        app.mmi("cuemeBack", "application-error");
        app.await("{\"state\":\"exited\",\"applicationName\":\"WebApp\"}");
    }
}
