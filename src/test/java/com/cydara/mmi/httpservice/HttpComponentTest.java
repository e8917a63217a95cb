/*
 * Tests x-http against a local com.sun HttpServer that echoes each request as text. Each test
 * launches HttpApp, whose SCXML turns page clicks into x-http events and forwards the four reply
 * events to the page. Settings such as mode, headers, content type, timeout and proxy are sent as
 * separate clicks, with settle() between them and the request. The test then compares the reply
 * with the expected echo. The echo holds the method and URI on the first line, then the sorted X-
 * and Content-type headers, then the body. The query parameters status and delay set the response
 * code and a delay before answering.
 */
package com.cydara.mmi.httpservice;

import static com.cydara.cueme.workbench.ui.AppTestSupport.onClick;
import static com.cydara.cueme.workbench.ui.AppTestSupport.toPage;
import static org.junit.Assert.assertEquals;

import com.cydara.cueme.workbench.cuemelauncher.StartRunner;
import com.cydara.cueme.workbench.ui.AppTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** x-http's events, sent from an app's SCXML on the page's clicks, against a server on 127.0.0.1; replies go to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostWebView.class)
public class HttpComponentTest {

    /**
     * Every reply x-http sends. All four are forwarded to the page for app.executed.
     */
    private static final String[] REPLIES = {"fetchResponse", "fetchError", "fetchResponseAsJSON", "fetchErrorAsJSON"};

    private final AppTestSupport app = new AppTestSupport();
    private HttpServer server;
    private String base;

    /**
     * A server that answers each request with its method, URI, X- headers, content type and body,
     * one a line, with the status its query names (status=404) after the delay it names (delay=ms).
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing query into "null", so the regex checks below need no
            // null test.
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            // The request URI is echoed as received, so a proxied request shows its full absolute
            // URL, which proxyCarriesTheRequest checks.
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // The TreeSet sorts the header names, so the echo order is fixed. The server's Headers
            // store names with only the first letter upper case, which is why X-Claim shows as
            // "X-claim" in the expected text.
            for (String name : new TreeSet<String>(exchange.getRequestHeaders().keySet())) {
                if (name.startsWith("X-") || name.equals("Content-type")) {
                    echo.append('\n').append(name).append(": ").append(exchange.getRequestHeaders().getFirst(name));
                }
            }
            // The body always follows a newline, so a request without a body ends its echo with
            // "\n".
            echo.append('\n').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                // For example, "/slow?delay=3000" waits 3000 ms before answering; with no delay
                // parameter there is no wait.
                Thread.sleep(query.matches(".*delay=\\d+.*") ? Long.parseLong(query.replaceAll(".*delay=(\\d+).*", "$1")) : 0);
            } catch (InterruptedException e) {
                // An interrupted wait ends the handler without sending a response.
                return;
            }
            byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);
            // "status=404" sends 404 with the echo as the body; otherwise the status is 200. The
            // length is the UTF-8 byte count of the body.
            exchange.sendResponseHeaders(query.matches(".*status=\\d+.*") ? Integer.parseInt(query.replaceAll(".*status=(\\d+).*", "$1")) : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() throws Exception {
        // The app is stopped before the server, and the server closes at once.
        app.stop();
        server.stop(0);
    }

    /** Starts with HttpApp installed, running gos and sending x-http's replies to the page, and launches it. */
    private void launch(String... gos) throws Exception {
        // The x-http component is named alone, without a class mapping.
        app.start(AppTestSupport.addApp(app.packages(), "HttpApp", AppTestSupport.scxml(String.join("", gos), toPage("x-http", REPLIES)), "x-http"));
        app.launch("HttpApp", "resource://httpapp/home.html");
    }

    /** x-http takes its events on three threads, so an event sent right after a setting may be handled before it. */
    private static void settle() throws InterruptedException {
        // A one-second pause gives an earlier setting time to take effect before the next event is
        // sent.
        Thread.sleep(1000);
    }

    @Test(timeout = 90000)
    public void getSendsTheAddedHeadersAndSimpleModeRepliesWithTheBody() throws Exception {
        // addHeader is used both ways here. "header" names X-Claim in the SCXML and takes its
        // value from the click. "headers" has no name and takes a JSON object of headers from the
        // click.
        launch(onClick("simple", "x-http", "useSimpleResponseMode", ""), onClick("header", "x-http", "addHeader", "X-Claim"),
                onClick("headers", "x-http", "addHeader", ""), onClick("get", "x-http", "get", base + "/claims?tid=4"));
        app.click("simple", "");
        app.click("header", "C-7");
        app.click("headers", "{\"X-Agent\":\"desk\"}");
        settle();
        app.click("get", "");
        // In simple mode the reply is the raw response body. Both added headers arrive, in sorted
        // order.
        assertEquals("GET /claims\nX-agent: desk\nX-claim: C-7\n", app.executed("fetchResponse"));
    }

    @Test(timeout = 90000)
    public void postSendsItsDataAsTheContentTypeAndRepliesAsJson() throws Exception {
        launch(onClick("type", "x-http", "setContentType", ""), onClick("post", "x-http", "post", base + "/claims"));
        app.click("type", "application/json");
        settle();
        // Without useSimpleResponseMode the reply is JSON with URL, Status and Response fields.
        app.click("post", "{\"amount\":12}");
        JSONObject reply = new JSONObject(app.executed("fetchResponseAsJSON"));
        assertEquals(base + "/claims", reply.getString("URL"));
        assertEquals(200, reply.getInt("Status"));
        assertEquals("POST /claims\nContent-type: application/json\n{\"amount\":12}", reply.getString("Response"));
    }

    @Test(timeout = 90000)
    public void setHeadersReplacesTheHeadersAndClearHeadersDropsThem() throws Exception {
        launch(onClick("simple", "x-http", "useSimpleResponseMode", ""), onClick("header", "x-http", "addHeader", "X-Claim"),
                onClick("set", "x-http", "setHeaders", ""), onClick("clear", "x-http", "clearHeaders", ""),
                onClick("get", "x-http", "get", base + "/h"));
        app.click("simple", "");
        app.click("header", "C-7");
        settle();
        // setHeaders replaces the earlier X-Claim, so only X-Agent is sent.
        app.click("set", "{\"X-Agent\":\"desk\"}");
        settle();
        app.click("get", "");
        assertEquals("GET /h\nX-agent: desk\n", app.executed("fetchResponse"));
        app.click("clear", "");
        settle();
        // After clearHeaders no X- header is sent, so the echo is just the request line and an
        // empty body.
        app.click("get", "");
        assertEquals("GET /h\n", app.executed("fetchResponse"));
    }

    @Test(timeout = 90000)
    public void errorStatusIsAFetchErrorWithTheStatus() throws Exception {
        launch(onClick("get", "x-http", "get", base + "/gone?status=404"), onClick("simple", "x-http", "useSimpleResponseMode", ""),
                onClick("json", "x-http", "useJsonResponseMode", ""));
        app.click("simple", "");
        app.click("get", "");
        // In simple mode an error status comes back as fetchError, with only the code as text.
        assertEquals("404", app.executed("fetchError"));
        app.click("json", "");
        app.click("get", "");
        JSONObject reply = new JSONObject(app.executed("fetchErrorAsJSON"));
        assertEquals(404, reply.getInt("Status"));
        // The JSON error reply has Status but no Response here; the batch test below gets a body
        // by setting readErrorResponse.
        assertEquals(false, reply.has("Response"));
    }

    @Test(timeout = 90000)
    public void timeoutEndsASlowRequestWithoutStatus() throws Exception {
        launch(onClick("timeout", "x-http", "timeout", ""), onClick("get", "x-http", "get", base + "/slow?delay=3000"));
        // A timeout value of 1 against a server delay of 3000 ms ends the request before any
        // status arrives, and Status is reported as -1.
        app.click("timeout", "1");
        settle();
        app.click("get", "");
        assertEquals(-1, new JSONObject(app.executed("fetchErrorAsJSON")).getInt("Status"));
    }

    @Test(timeout = 90000)
    public void proxyCarriesTheRequest() throws Exception {
        // Proxy host and port point at the local server. The target uses the reserved .invalid
        // domain, which does not resolve, so only the proxy can answer.
        launch(onClick("host", "x-http", "setProxy", ""), onClick("port", "x-http", "setProxyPort", ""),
                onClick("get", "x-http", "get", "http://claims.invalid/list"));
        app.click("host", "127.0.0.1");
        app.click("port", String.valueOf(server.getAddress().getPort()));
        settle();
        app.click("get", "");
        assertEquals("GET http://claims.invalid/list\n", new JSONObject(app.executed("fetchResponseAsJSON")).getString("Response"));
    }

    @Test(timeout = 90000)
    public void processRequestsAnswersEachRequestWithItsOwnSettings() throws Exception {
        launch(onClick("header", "x-http", "addHeader", "X-Claim"), onClick("batch", "x-http", "processRequests", ""));
        app.click("header", "C-7");
        settle();
        // Two requests go in one batch. The first is a GET with its own X-Agent header and
        // readResponseHeaders. The second is a POST to a 500 url with body "x" and
        // readErrorResponse. The global X-Claim header is added to both. Each reply carries its
        // tid so it can be matched to its request.
        app.click("batch", new JSONArray()
                .put(new JSONObject().put("url", base + "/a").put("tid", "1").put("headers", new JSONObject().put("X-Agent", "desk"))
                        .put("readResponseHeaders", true))
                .put(new JSONObject().put("url", base + "/b?status=500").put("type", "POST").put("data", "x").put("tid", "2")
                        .put("readErrorResponse", true)).toString());
        JSONObject first = new JSONObject(app.executed("fetchResponseAsJSON"));
        assertEquals("1", first.getString("tid"));
        assertEquals("GET /a\nX-agent: desk\nX-claim: C-7\n", first.getString("Response"));
        // The echo is ASCII, so its byte count sent as Content-length equals the length of the
        // response string.
        assertEquals(String.valueOf(first.getString("Response").length()), first.getJSONObject("ResponseHeaders").getString("Content-length"));
        JSONObject second = new JSONObject(app.executed("fetchErrorAsJSON"));
        assertEquals("2", second.getString("tid"));
        assertEquals(500, second.getInt("Status"));
        // With no content type set, the POST goes out as application/x-www-form-urlencoded, and
        // readErrorResponse puts the 500 body into the error reply.
        assertEquals("POST /b?status=500\nContent-type: application/x-www-form-urlencoded\nX-claim: C-7\nx", second.getString("Response"));
    }
}
