/*
 * Drives IM end to end against a small SCXML document served from an in-process HTTP server on a
 * system-chosen port. Setup registers a proxy component whose source id matches the document's
 * from and to attributes, so the machine's sends reach it and are recorded as type:target:data
 * strings in one shared list. Each test then feeds events or state requests and polls that list.
 * Some tests assert on the whole list in order, so entries recorded before the test acts, such as
 * imReady, are part of the expectation.
 */
package com.cydara.cueme.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The IM loads a SCXML document over HTTP, runs it with its state machine, and delivers the
 * machine's sends to a registered component; cond, assign and expr go through the script engine.
 */
@RunWith(RobolectricTestRunner.class)
public class IMStateMachineTest {
    /**
     * Counter n starts at 0. The click transition fires only for the name next while n is below 1,
     * and it adds 1 to n. Entering b or detail sends the current n as the event data.
     */
    private static final String SCXML = "<xscxml initialstate='home'>"
            + "<datamodel><data id='n' expr='0'/></datamodel>"
            + "<state id='home' initialstate='a'>"
            + " <go from='x-test' on='click' cond=\"event.name == 'next' &amp;&amp; _data.n &lt; 1\" to='detail'>"
            + "  <assign location='_data.n' expr='_data.n + 1'/></go>"
            + " <state id='a'/>"
            + " <state id='b'><onentry><send to='x-test' event='entered' target='b' expr='_data.n'/></onentry></state>"
            + "</state>"
            + "<state id='detail'><onentry><send to='x-test' event='entered' target='detail' expr='_data.n'/></onentry></state>"
            + "</xscxml>";

    private HttpServer server;
    private IM im;
    private IApplicationContext context;
    private IIMComponent component;
    /**
     * The component proxies append to this list while IM runs, and the polling test thread reads
     * it, hence a concurrent list.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    @Before
    public void startApp() throws Exception {
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        // Port 0 lets the system pick a free port, and the tests read it back from getAddress when
        // building the document URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/main.scxml", exchange -> {
            byte[] body = SCXML.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        // Only getLogger answers, and every other IApplicationContext method returns null.
        context = (IApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IApplicationContext.class},
                (proxy, method, args) -> method.getName().equals("getLogger") ? CuemeLogger.getLogger() : null);
        component = (IIMComponent) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IIMComponent.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSourceId":
                            return "x-test";
                        case "imReady":
                            received.add("imReady");
                            return null;
                        case "handleEvent":
                            IMEvent event = (IMEvent) args[0];
                            received.add(event.getTypeStr() + ":" + event.getTarget() + ":" + event.getData());
                            return null;
                        default:
                            // A proxy handler must not return null for a primitive boolean return
                            // type, because unboxing null throws, so such methods get false.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        im = new IM("myapp", null, context);
        im.register(component);
        // The document loads in the background, and imReady on the component signals that it is
        // running, so setup waits for it.
        im.processSCXML("http://127.0.0.1:" + server.getAddress().getPort() + "/app/main.scxml", null);
        awaitReceived("imReady");
    }

    @After
    public void stopApp() {
        im.exit();
        server.stop(0);
    }

    /**
     * Polls every 20 ms with no limit of its own, so the timeout on each test is what stops a wait
     * that never succeeds.
     */
    private void awaitReceived(String entry) throws InterruptedException {
        while (!received.contains(entry)) {
            Thread.sleep(20);
        }
    }

    @Test(timeout = 20000)
    public void eventWithTrueCondMovesStateAndSendsAssignedValue() throws Exception {
        // The back click fails the cond, so nothing is sent. The next click passes with n at 0,
        // sets n to 1 and enters detail, which sends 1. The exact list check proves the first
        // click produced no entry.
        im.addEvent("x-test", "click", "back", null);
        im.addEvent("x-test", "click", "next", null);
        awaitReceived("entered:detail:1");
        assertEquals(List.of("imReady", "entered:detail:1"), received);
    }

    @Test(timeout = 20000)
    public void processStateEntersNestedState() throws Exception {
        // Nothing transitions into b, so it is reached only by asking for it, and its onentry
        // sends n, still 0.
        im.processState("b");
        awaitReceived("entered:b:0");
        assertTrue(received.contains("entered:b:0"));
    }

    @Test(timeout = 20000)
    public void restoredMachineWithoutItsSavedStateEntersTheStateAskedFor() throws Exception {
        IM restored = new IM("myapp", null, context);
        restored.register(component);
        // The saved current state names a state the document lacks, and the test expects the
        // restored machine still to honor an explicit processState.
        restored.onRestoreState(new JSONObject().put("curSCXML", "http://127.0.0.1:" + server.getAddress().getPort() + "/app/main.scxml")
                .put("stateMachine", new JSONObject().put("curState", "gone")));
        restored.processState("detail");
        // The expected 0 shows that no assign has run on this restored machine.
        awaitReceived("entered:detail:0");
        restored.exit();
    }

    @Test(timeout = 20000)
    public void componentThrowingFromImReadyDoesNotKeepItFromTheOthers() throws Exception {
        IIMComponent broken = (IIMComponent) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IIMComponent.class}, (proxy, method, args) -> {
                    if (method.getName().equals("imReady")) {
                        throw new IllegalStateException("not ready");
                    }
                    return method.getName().equals("getSourceId") ? "x-broken" : method.getReturnType() == boolean.class ? false : null;
                });
        // Drops the imReady from setUp so the final check counts only what the second IM delivers.
        received.clear();
        IM other = new IM("myapp", null, context);
        other.register(broken); // enumerated before x-test
        other.register(component);
        other.processSCXML("http://127.0.0.1:" + server.getAddress().getPort() + "/app/main.scxml", null);
        // This bounded wait of about 10 seconds (500 tries of 20 ms) is used instead of
        // awaitReceived, so a missing imReady fails the assertion rather than hanging.
        for (int i = 0; i < 500 && !received.contains("imReady"); i++) {
            Thread.sleep(20);
        }
        other.exit();
        // Exactly one imReady means the healthy component was notified despite the throw from the
        // broken one, which records nothing.
        assertEquals(List.of("imReady"), received);
    }
}
