package com.cydara.mmi.ink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.db.DBManager;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivityDelegate;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.PathUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

/**
 * Runs one component as an app launch does (setIMHandler, init with the app context, register with a
 * real IM running an SCXML): the test sends events from "x-test" that the SCXML passes on to the
 * component, and the component's replies come back to "x-test" the same way. Screens the component opens
 * through Application.startActivity are hosted in a CuemeActivityDelegate built by Robolectric.
 */
public final class ComponentHarness {
    public static final String APP = "claims";

    public final IM im;
    public final List<IMEvent> replies = new CopyOnWriteArrayList<IMEvent>();
    private final HttpServer scxmlServer;

    public ComponentHarness(IIMComponent component, String[] in, String[] out) throws Exception {
        this(component, new Hashtable<String, Object>(), in, out);
    }

    /** params: what the launcher adds to the app context for this component (configuration, addlInfo). */
    public ComponentHarness(IIMComponent component, Hashtable<String, Object> params, String[] in, String[] out) throws Exception {
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        Application.registerEventHandler(event -> { });
        PathUtils.initializeUserSandbox("user" + System.nanoTime()); // a fresh store for each test
        IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IApplicationContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLogger":
                            return CuemeLogger.getLogger();
                        case "getDataBase":
                            return DBManager.getInstance().getDatabase(PathUtils.getUserDbPath(), (String) args[0], null, null);
                        case "startActivity":
                            Application.startActivity(APP, (String) args[0], (Class) args[1], (HashMap) args[2], (HashMap) args[3]);
                            return null;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        im = new IM(APP, null, context);
        IIMComponent test = (IIMComponent) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IIMComponent.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getSourceId")) {
                        return "x-test";
                    } else if (method.getName().equals("handleEvent")) {
                        replies.add((IMEvent) args[0]);
                    } else if (method.getName().equals("imReady")) {
                        replies.add(new IMEvent("x-im", "imReady", null, null, false));
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        component.setIMHandler(im);
        params.put("appContext", context);
        component.init(params);
        im.register(component);
        im.register(test);

        StringBuilder scxml = new StringBuilder("<xscxml initialstate='app'><state id='app'>");
        for (String name : in) {
            scxml.append(go("x-test", name, component.getSourceId()));
        }
        for (String name : out) {
            scxml.append(go(component.getSourceId(), name, "x-test"));
        }
        byte[] body = scxml.append("</state></xscxml>").toString().getBytes(StandardCharsets.UTF_8);
        scxmlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        scxmlServer.createContext("/app.scxml", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        scxmlServer.start();
        im.processSCXML("http://127.0.0.1:" + scxmlServer.getAddress().getPort() + "/app.scxml", null);
        await("imReady");
    }

    private static String go(String from, String name, String to) {
        return "<go from='" + from + "' on='" + name + "'><send to='" + to + "' event='" + name
                + "' target='event.name' data='event.value'/></go>";
    }

    /** Sends an event to the component through the IM. */
    public void send(String name, String target, Object data) {
        im.addEvent("x-test", name, target, data);
    }

    /** Waits for the next reply of that name not yet taken, running the main thread's posted work meanwhile. */
    public IMEvent await(String name) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (IMEvent event : replies) {
                if (event.getTypeStr().equals(name) && replies.remove(event)) {
                    return event;
                }
            }
            idle();
        }
        fail("no " + name + " in " + replies);
        return null;
    }

    /** Waits until the component opens a screen and hosts it as the app's activity does. */
    public CuemeActivityDelegate awaitScreen() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Intent intent = shadowOf(Application.getContext()).getNextStartedActivity();
            if (intent != null) {
                CuemeActivityDelegate screen = Robolectric.buildActivity(CuemeActivityDelegate.class, intent).setup().get();
                idle();
                return screen;
            }
            idle();
        }
        fail("no screen opened");
        return null;
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    public void close() throws Exception {
        im.exit();
        scxmlServer.stop(0);
        DBManager.getInstance().cleanup(null);
        Application.clearContext();
    }
}
