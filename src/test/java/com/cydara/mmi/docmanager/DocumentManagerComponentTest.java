/*
 * Robolectric tests that drive the document manager component through a generated app: each test
 * launches an app whose SCXML turns page clicks into x-docmanager events, then asserts on the
 * replies the app executes on its page. A local HttpServer, started before each test, serves a PDF
 * or an HTML page by path, with the status and delay its query names, and counts requests so a
 * test can tell a fresh fetch from a stored copy. Helpers act for the viewer page's script by
 * calling mmi directly, press toolbar buttons on the host, and read shared files back from the
 * share folder. launch must run before any click, since it sets page.
 */
package com.cydara.mmi.docmanager;

import static com.cydara.cueme.workbench.ui.AppTestSupport.onClick;
import static com.cydara.cueme.workbench.ui.AppTestSupport.toPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.chubb.esis.claimantportal.R;
import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.AppTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * x-docmanager's events, sent from an app's SCXML on the page's clicks, with documents from a
 * server on 127.0.0.1; replies go to the page. The viewer pages run no script here: the test calls
 * their `mmi` object as their script would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class DocumentManagerComponentTest {

    /**
     * The reply events handed to toPage in launch; the app's SCXML sends these on to the page, and
     * the tests read them there with app.executed.
     */
    private static final String[] REPLIES = {"showSuccess", "showFailed", "downloadComplete", "downloadFailed", "didClose", "replaceSuccess",
        "replaceFail", "deleteSuccess", "deleteFailed", "documentList", "isDocumentPresentResponse", "content", "getContentFailure",
        "setAppMetaDataSuccess", "setAppMetaDataFailure", "hideSuccess", "hideFailed", "restoreSuccess", "restoreFailed",
        "executeResponse", "loadHtmlSuccess", "loadHtmlFailed", "cancelSuccess", "cancelFailed", "saveSuccess", "saveFail",
        "printSuccess", "printFail", "emailSuccess", "emailFail", "email", "openOutsideSuccess", "openOutsideFail", "openOutsideCancelSuccess",
        "shareOutsideSuccess", "shareOutsideFail",
        "screenshotSuccess", "screenshotFail", "captureInkClicked"};

    /** loadUrl metadata naming the document (without, the viewer names it by its url). */
    private static final String NAMED = "{\"appMetadata\":{\"displayName\":\"claim.pdf\"}}";

    /**
     * Harness for the app under test: started in launch, stopped in stop before the server.
     */
    private final AppTestSupport app = new AppTestSupport();
    /**
     * Counts every request the server received, including delayed and error ones. For example,
     * downloading c7 twice leaves it at 1 because the second reply comes from the store, and
     * forcedownload raises it to 2.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private String pdf;
    /** The app's page; while the document viewer shows it is behind it, and its script still runs. */
    private WebView page;

    /**
     * A document server: a path ending .pdf is answered with a PDF, any other with an HTML page,
     * each naming the path; with the status its query names (status=404) after the delay it names
     * (delay=ms).
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the real address is only known after
        // binding; backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted when the request arrives, before any delay, so a request is counted even if
            // its reply is slow.
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // String.valueOf turns a missing query (null) into "null", so the regex checks below
            // simply fail instead of throwing.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            boolean pdf = path.endsWith(".pdf");
            // The body embeds the path so documents differ; /docs/claim.pdf yields exactly what
            // pdfOf("/docs/claim.pdf") returns.
            byte[] body = (pdf ? "%PDF-1.4\n% " + path + "\n%%EOF" : "<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
            try {
                // A query such as "delay=3000" sleeps 3000 ms before answering; with no match the
                // sleep is 0.
                Thread.sleep(query.matches(".*delay=\\d+.*") ? Long.parseLong(query.replaceAll(".*delay=(\\d+).*", "$1")) : 0);
            } catch (InterruptedException e) {
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", pdf ? "application/pdf" : "text/html");
            // A query such as "status=404" sends 404; the body is still written with that status,
            // and without a match the status is 200.
            exchange.sendResponseHeaders(query.matches(".*status=\\d+.*") ? Integer.parseInt(query.replaceAll(".*status=(\\d+).*", "$1")) : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The port is read back from the bound address because it was chosen by the system.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        pdf = base + "/docs/claim.pdf";
    }

    @After
    public void stop() throws Exception {
        // server.stop(0) closes at once without waiting for exchanges still running.
        app.stop();
        server.stop(0);
    }

    /** Starts with DocApp installed, running gos and sending x-docmanager's replies to the page, and launches it. */
    private void launch(String... gos) throws Exception {
        // Concatenates the given click transitions with the transition forwarding REPLIES to the
        // page, and maps the x-docmanager target to DocumentManagerComponent by class name.
        app.start(AppTestSupport.addApp(app.packages(), "DocApp", AppTestSupport.scxml(String.join("", gos), toPage("x-docmanager", REPLIES)), "x-docmanager=" + DocumentManagerComponent.class.getName()));
        app.launch("DocApp", "resource://docapp/home.html");
        // Kept apart from app.webView(), which becomes the viewer once a document shows, so clicks
        // keep reaching the app's page.
        page = app.webView();
    }

    /** A click on the app page's element node. */
    private void click(String node, String value) {
        // Plays the page script's eventOccured for a click; per on, value becomes the data of the
        // event sent to x-docmanager.
        AppTestSupport.mmi(page, "eventOccured", "click", node, value, "listener");
    }

    /** A click on node sends event to x-docmanager with target and the click's value as data. */
    private static String on(String node, String event, String target) {
        // Returns SCXML text for launch, so each test wires only the events it needs.
        return onClick(node, "x-docmanager", event, target);
    }

    /** The PDF the server answers for path. */
    private static String pdfOf(String path) {
        // Must match the body built in startServer, so the tests can compare stored, sent or
        // shared content to the served PDF.
        return "%PDF-1.4\n% " + path + "\n%%EOF";
    }

    /**
     * Clicks node, a loadUrl or show of a PDF, with metadata, and plays the viewer page's script:
     * the page loads and tells it is ready (documentViewerInitialized); returns the document
     * viewer's web view.
     */
    private WebView openPdf(String node, String metadata) {
        // The order matters: the viewer page must have loaded and reported
        // documentViewerInitialized before showSuccess is awaited.
        click(node, metadata);
        app.await("page file://cueme_resources/pdfviewer/viewer.html");
        app.mmi("eventOccured", "documentViewer", "documentViewerInitialized", "", "");
        app.executed("showSuccess");
        // Read after showSuccess, when the current web view is the document viewer rather than the
        // app page.
        return app.webView();
    }

    /** Clicks node, a loadUrl of the web page at url, and plays the page's injected script (scriptLoadComplete). */
    private void openPage(String node, String url) {
        // Awaits the document url, then a javascript: load (the injected script), and only then
        // reports scriptLoadComplete as that script would.
        click(node, "");
        app.await("page " + url);
        app.await("page javascript:/*");
        app.mmi("scriptLoadComplete");
        app.executed("showSuccess");
    }

    /** Clicks the viewer's toolbar button id. */
    private void toolbar(int id) {
        // findViewById returns null when the toolbar lacks the button, so the call throws and the
        // test fails.
        app.host().findViewById(id).performClick();
    }

    /** The document inside the intent the app started for a chooser, read from the file provider's folder. */
    private String attached(Intent chooser, String extra) throws Exception {
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With extra null the document is the wrapped intent's data, as for a view intent;
        // otherwise it is the first Uri of the named list extra, such as EXTRA_STREAM.
        Uri uri = extra == null ? intent.getData() : intent.<Uri>getParcelableArrayListExtra(extra).get(0);
        // The file is found by the Uri's last path segment inside the app's files dir under
        // sharefolder.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sharefolder/"
                + uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    /** The next activity the app started. */
    private Intent started() {
        // Waits until an activity has been started; remove(0) takes the oldest, so successive
        // calls see activities in start order.
        assertTrue("no activity was started", app.until(() -> !app.started.isEmpty()));
        return app.started.remove(0);
    }

    @Test(timeout = 90000)
    public void loadUrlShowsAPdfInTheViewerPageWithTheToolbarAsked() throws Exception {
        launch(on("open", "loadUrl", pdf));
        WebView viewer = openPdf("open", "{\"config\":{\"enablePrint\":true}}");
        assertTrue(viewer.getSettings().getAllowUniversalAccessFromFileURLs()); // the viewer page fetches the document from another origin
        // For a document loaded from a url, the url is passed in all three places and the flag is
        // "false"; showOpensAStoredDocumentFromTheStore sees the stored location and "true".
        app.await("page javascript:loadCuemeDocument(\"" + pdf + "\",\"" + pdf + "\",\"" + pdf + "\",\"false\",\"pdf\",\"pdf\")");
        assertNotNull(app.host().findViewById(R.id.docmgr_toolbar_print));
        assertNull(app.host().findViewById(R.id.docmgr_toolbar_email));
    }

    @Test(timeout = 90000)
    public void loadUrlShowsAWebDocumentAndRefusesOfficeDocuments() throws Exception {
        // The .docx url is refused before any viewer opens, while the .html url opens as a web
        // page.
        launch(on("office", "loadUrl", base + "/docs/report.docx"), on("web", "loadUrl", base + "/docs/note.html"));
        click("office", "");
        assertEquals("Microsoft office document format is not supported yet.", app.executed("showFailed"));
        openPage("web", base + "/docs/note.html");
        // Unlike the PDF viewer, a web document's view has no universal access from file urls.
        assertFalse(app.webView().getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test(timeout = 90000)
    public void downloadStoresTheDocumentOnceUnlessForced() throws Exception {
        launch(on("get", "download", pdf), on("missing", "download", base + "/docs/gone.pdf?status=404"));
        click("get", "{\"docId\":\"c7\",\"appMetadata\":{\"tag\":\"x\"}}");
        JSONObject doc = new JSONObject(app.executed("downloadComplete"));
        // originalFileLocation is the stored copy, named after the file, and fileLocation is the
        // source url.
        assertEquals("c7 cuemedata://DocStore/claim.pdf " + pdf, doc.getString("docId") + " " + doc.getString("originalFileLocation") + " "
                + doc.getString("fileLocation"));
        assertEquals(1, requests.get());
        // Without forcedownload the same docId is answered from the store, so the request count
        // stays at 1.
        click("get", "{\"docId\":\"c7\"}");
        assertEquals("c7", new JSONObject(app.executed("downloadComplete")).getString("docId"));
        assertEquals(1, requests.get());
        click("get", "{\"docId\":\"c7\",\"forcedownload\":true}");
        app.executed("downloadComplete");
        assertEquals(2, requests.get());
        // The query makes the server answer 404, which yields the "Failed to download" reply.
        click("missing", "{}");
        assertEquals("Failed to download", app.executed("downloadFailed"));
    }

    @Test(timeout = 90000)
    public void replaceDownloadsAStoredDocumentAgain() throws Exception {
        // replace's target is the pdf url itself, used as the document id.
        launch(on("get", "download", pdf), on("replace", "replace", pdf));
        click("replace", "");
        assertEquals("No document found with a given documentId=" + pdf, app.executed("replaceFail"));
        // A download with no docId is stored under its url, which is why the later replace finds
        // it; the count of 2 shows replace fetched again.
        click("get", "");
        app.executed("downloadComplete");
        click("replace", "");
        assertEquals(pdf, new JSONObject(app.executed("replaceSuccess")).getString("docId"));
        assertEquals(2, requests.get());
    }

    @Test(timeout = 90000)
    public void deleteRemovesAStoredDocument() throws Exception {
        launch(on("get", "download", pdf), on("delete", "delete", "c7"), on("present", "isDocumentPresent", "c7"), on("blank", "delete", ""));
        click("get", "{\"docId\":\"c7\"}");
        app.executed("downloadComplete");
        click("delete", "");
        assertEquals("Success", app.executed("deleteSuccess"));
        click("present", "");
        assertEquals("false", app.executed("isDocumentPresentResponse"));
        // An empty id is refused and echoed after the colon, leaving the text empty after the
        // colon.
        click("blank", "");
        assertEquals("Invalid document id : ", app.executed("deleteFailed"));
    }

    @Test(timeout = 90000)
    public void getDocumentListListsTheAppsStoredDocuments() throws Exception {
        launch(on("get", "download", pdf), on("get2", "download", base + "/docs/b.pdf"), on("list", "getDocumentList", ""));
        click("get", "{\"docId\":\"a\"}");
        app.executed("downloadComplete");
        click("get2", "{\"docId\":\"b\"}");
        app.executed("downloadComplete");
        click("list", "");
        JSONArray list = new JSONArray(app.executed("documentList"));
        // Documents are listed in download order: a, then b.
        assertEquals("a b", list.getJSONObject(0).getString("docId") + " " + list.getJSONObject(1).getString("docId"));
    }

    @Test(timeout = 90000)
    public void documentsWhoseFilesAreNamedAlikeAreStoredApart() throws Exception {
        launch(on("get", "download", pdf), on("get2", "download", base + "/other/claim.pdf"), on("content", "getContent", "a"));
        click("get", "{\"docId\":\"a\"}");
        assertEquals("cuemedata://DocStore/claim.pdf", new JSONObject(app.executed("downloadComplete")).getString("originalFileLocation"));
        click("get2", "{\"docId\":\"b\"}");
        // Same file name from another path gets another location; getContent of a then proves the
        // first copy was not overwritten.
        assertNotEquals("cuemedata://DocStore/claim.pdf", new JSONObject(app.executed("downloadComplete")).getString("originalFileLocation"));
        click("content", "");
        assertEquals(pdfOf("/docs/claim.pdf"), new String(Base64.decode(app.executed("content"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test(timeout = 90000)
    public void isDocumentPresentTellsWhetherTheDocumentIsStored() throws Exception {
        launch(on("get", "download", pdf), on("present", "isDocumentPresent", "c7"));
        click("present", "");
        assertEquals("false", app.executed("isDocumentPresentResponse"));
        click("get", "{\"docId\":\"c7\"}");
        app.executed("downloadComplete");
        click("present", "");
        assertEquals("true", app.executed("isDocumentPresentResponse"));
    }

    @Test(timeout = 90000)
    public void getContentSendsTheStoredFileAsBase64() throws Exception {
        launch(on("get", "download", pdf), on("content", "getContent", "c7"), on("other", "getContent", "c8"),
                on("present", "isDocumentPresent", "c8"));
        click("get", "{\"docId\":\"c7\"}");
        app.executed("downloadComplete");
        click("content", "");
        assertEquals(pdfOf("/docs/claim.pdf"), new String(Base64.decode(app.executed("content"), Base64.DEFAULT), StandardCharsets.UTF_8));
        click("other", "");
        assertEquals("Document not found for a given documentId c8.", app.executed("getContentFailure"));
        click("present", "");
        // isDocumentPresentResponse arrives after getContent's failure, so the count below sees
        // every earlier script shown, and exactly one getContentFailure call must be among them.
        app.executed("isDocumentPresentResponse"); // answered after getContent: its failure is sent once
        assertEquals(1, StartRunner.shown.stream().filter(s -> s.contains("cueme_executeScript(\"getContentFailure\"")).count());
    }

    @Test(timeout = 90000)
    public void setAppMetadataKeepsTheAppsDataWithTheDocument() throws Exception {
        launch(on("get", "download", pdf), on("set", "setAppMetadata", "c7"), on("other", "setAppMetadata", "c8"), on("list", "getDocumentList", ""));
        click("get", "{\"docId\":\"c7\"}");
        app.executed("downloadComplete");
        click("set", "{\"tag\":\"urgent\"}");
        assertEquals("{\"tag\":\"urgent\"}", app.executed("setAppMetaDataSuccess"));
        click("list", "");
        assertEquals("urgent", new JSONObject(new JSONArray(app.executed("documentList")).getJSONObject(0).getString("appMetadata")).getString("tag"));
        // c8 was never downloaded, so its metadata cannot be saved.
        click("other", "{}");
        assertEquals("Failed to save AppMetaData.", app.executed("setAppMetaDataFailure"));
    }

    @Test(timeout = 90000)
    public void showOpensAStoredDocumentFromTheStore() throws Exception {
        launch(on("get", "download", pdf), on("show", "show", "c7"), on("other", "show", "c8"));
        // Asking to show an id that was never stored fails before any viewer opens.
        click("other", "");
        assertEquals("Document not found for id=c8", app.executed("showFailed"));
        click("get", "{\"docId\":\"c7\"}");
        app.executed("downloadComplete");
        openPdf("show", "");
        String saved = "cuemedata://DocStore/claim.pdf";
        app.await("page javascript:loadCuemeDocument(\"" + saved + "\",\"" + saved + "\",\"" + saved + "\",\"true\"");
    }

    @Test(timeout = 90000)
    public void closeOrTheToolbarsCloseButtonClosesTheViewer() throws Exception {
        launch(on("open", "loadUrl", pdf), on("close", "close", ""));
        WebView viewer = openPdf("open", "");
        // After the close event, the current web view is no longer the viewer; the toolbar's
        // image_logo button closes it the same way.
        click("close", "");
        app.executed("didClose");
        assertNotSame(viewer, app.webView());
        openPdf("open", "");
        toolbar(com.cydara.mmi.ink.res.R.id.image_logo);
        app.executed("didClose");
    }

    @Test(timeout = 90000)
    public void hideKeepsTheViewerForRestore() throws Exception {
        launch(on("open", "loadUrl", pdf), on("hide", "hide", ""), on("restore", "restore", ""));
        // hide with no viewer open fails; after hiding a viewer, restore brings back that same
        // WebView, and a second restore finds nothing hidden.
        click("hide", "");
        assertEquals("No document view to hide.", app.executed("hideFailed"));
        WebView viewer = openPdf("open", "");
        click("hide", "");
        app.executed("hideSuccess");
        assertNotSame(viewer, app.webView());
        click("restore", "");
        assertEquals("Showing hidden document view.", app.executed("restoreSuccess"));
        assertTrue(app.until(() -> app.webView() == viewer));
        click("restore", "");
        assertEquals("No hidden view to restore.", app.executed("restoreFailed"));
    }

    @Test(timeout = 90000)
    public void executeCallsAFunctionOfTheDocumentPage() throws Exception {
        launch(on("web", "loadUrl", base + "/docs/note.html"), on("execute", "execute", "highlight"));
        openPage("web", base + "/docs/note.html");
        click("execute", "total");
        // The function name from the target and the click's value as argument are passed to
        // cueme_executeScript, and the name is passed again, matching the first argument of
        // onExecuteScriptResponse.
        app.await("page javascript:cueme_executeScript(\"highlight\",\"total\",\"highlight\");");
        // Acts as the page answering the call; its result, "42", comes back as executeResponse.
        app.mmi("onExecuteScriptResponse", "highlight", "42");
        assertEquals("42", app.executed("executeResponse"));
    }

    @Test(timeout = 90000)
    public void loadHtmlLoadsAPageIntoTheOpenViewer() throws Exception {
        launch(on("open", "loadUrl", pdf), on("html", "loadHtml", base + "/docs/terms.html"));
        // loadHtml needs an open viewer; once one is open, the terms page loads into it.
        click("html", "");
        assertEquals("No document view to load into.", app.executed("loadHtmlFailed"));
        openPdf("open", "");
        click("html", "");
        assertEquals("Success", app.executed("loadHtmlSuccess"));
        app.await("page " + base + "/docs/terms.html");
    }

    @Test(timeout = 90000)
    public void cancelDownloadCancelsAQueuedDownload() throws Exception {
        launch(on("slow", "download", base + "/docs/a.pdf?delay=3000"), on("get", "download", pdf), on("cancel", "cancelDownload", pdf),
                on("blank", "cancelDownload", ""));
        // The slow download waits 3000 ms on the server, so pdf's download is still queued when
        // cancel names its url.
        click("slow", "");
        click("get", "");
        click("cancel", "");
        assertEquals("Success", app.executed("cancelSuccess"));
        // The canceled download reports downloadFailed, while the slow one still completes
        // afterwards with fileName a.pdf.
        assertEquals("Download canceled", app.executed("downloadFailed"));
        assertEquals("a.pdf", new JSONObject(app.executed("downloadComplete")).getString("fileName"));
        // An empty url is refused and echoed after the colon, leaving the text empty after the
        // colon.
        click("blank", "");
        assertEquals("Invalid download url : ", app.executed("cancelFailed"));
    }

    @Test(timeout = 90000)
    public void saveStoresTheOpenDocument() throws Exception {
        launch(on("open", "loadUrl", pdf), on("save", "save", ""));
        // save, like print, needs an open document; the saved docId comes from the loadUrl
        // metadata.
        click("save", "");
        assertEquals("No document is open.", app.executed("saveFail"));
        openPdf("open", "{\"docId\":\"c7\"}");
        click("save", "");
        assertEquals("c7", new JSONObject(app.executed("saveSuccess")).getString("docId"));
    }

    @Test(timeout = 90000)
    public void printOfTheOpenDocumentFailsWithoutAPrintService() throws Exception {
        launch(on("open", "loadUrl", pdf), on("print", "print", ""));
        click("print", "");
        assertEquals("No document is open.", app.executed("printFail"));
        openPdf("open", "");
        click("print", "");
        // With a document open the print event still answers "Failed", whereas the toolbar's print
        // button answers success in toolbarPrintHandsTheDownloadedPdfToThePrintFramework.
        assertEquals("Failed", app.executed("printFail"));
    }

    @Test(timeout = 90000)
    public void emailSendsTheOpenPdfAsAnAttachment() throws Exception {
        launch(on("open", "loadUrl", pdf), on("email", "email", ""));
        openPdf("open", "{\"appMetadata\":{\"displayName\":\"claim.pdf\"},\"config\":{\"email\":{\"to\":[\"ada@claims.example\"],\"subject\":\"Claim 7\"}}}");
        click("email", "");
        app.executed("emailSuccess");
        // A chooser is started whose EXTRA_INTENT is the mail intent, with recipient and subject
        // from config.email and the served PDF attached through EXTRA_STREAM.
        Intent chooser = started();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ada@claims.example Claim 7", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(pdfOf("/docs/claim.pdf"), attached(chooser, Intent.EXTRA_STREAM));
        // The email reply carries the configured recipient.
        assertTrue(app.executed("email").contains("ada@claims.example"));
    }

    @Test(timeout = 90000)
    public void openOutsideOffersTheOpenPdfToOtherApps() throws Exception {
        launch(on("open", "loadUrl", pdf), on("outside", "openOutside", ""), on("cancel", "cancelOpenOutside", ""));
        // NAMED gives the document a display name; the chooser wraps an ACTION_VIEW intent whose
        // data is the shared copy of the PDF.
        openPdf("open", NAMED);
        click("outside", "");
        assertEquals("success", app.executed("openOutsideSuccess"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(pdfOf("/docs/claim.pdf"), attached(chooser, null));
        click("cancel", "");
        assertEquals("Success", app.executed("openOutsideCancelSuccess"));
    }

    @Test(timeout = 90000)
    public void toolbarSaveStoresTheDocument() throws Exception {
        launch(on("open", "loadUrl", pdf), on("present", "isDocumentPresent", "c7"));
        openPdf("open", "{\"docId\":\"c7\",\"config\":{\"enableSave\":true}}");
        // With enableSave, the toolbar's button_preview saves the document under the docId from
        // loadUrl, which isDocumentPresent then confirms.
        toolbar(com.cydara.mmi.ink.res.R.id.button_preview);
        assertEquals("c7", new JSONObject(app.executed("saveSuccess")).getString("docId"));
        click("present", "");
        assertEquals("true", app.executed("isDocumentPresentResponse"));
    }

    @Test(timeout = 90000)
    public void toolbarPrintHandsTheDownloadedPdfToThePrintFramework() throws Exception {
        launch(on("open", "loadUrl", pdf));
        openPdf("open", "{\"config\":{\"enablePrint\":true}}");
        toolbar(R.id.docmgr_toolbar_print);
        assertEquals("success", app.executed("printSuccess"));
    }

    @Test(timeout = 90000)
    public void toolbarShareOffersTheDocumentToOtherApps() throws Exception {
        launch(on("open", "loadUrl", pdf));
        openPdf("open", "{\"appMetadata\":{\"displayName\":\"claim.pdf\"},\"config\":{\"enableShareOutside\":true}}");
        // With enableShareOutside, the share button starts a chooser whose EXTRA_STREAM is a
        // shared copy of the served PDF.
        toolbar(R.id.docmgr_toolbar_share);
        assertEquals("success", app.executed("shareOutsideSuccess"));
        assertEquals(pdfOf("/docs/claim.pdf"), attached(started(), Intent.EXTRA_STREAM));
    }

    @Test(timeout = 90000)
    public void toolbarScreenshotCapturesTheViewer() throws Exception {
        launch(on("open", "loadUrl", pdf));
        openPdf("open", "{\"config\":{\"enableScreenshot\":true}}");
        toolbar(R.id.docmgr_toolbar_screenshot);
        // Only a non-empty reply is checked; its content is not inspected.
        assertTrue(app.executed("screenshotSuccess").length() > 0);
    }

    @Test(timeout = 90000)
    public void toolbarInkAsksTheAppToCaptureInk() throws Exception {
        launch(on("open", "loadUrl", pdf));
        openPdf("open", "{\"config\":{\"enableInk\":true}}");
        toolbar(R.id.docmgr_toolbar_ink);
        // The ink button's reply carries no data, so app.executed returns null.
        assertEquals(null, app.executed("captureInkClicked"));
    }
}
