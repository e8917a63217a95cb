package com.cydara.cueme.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydara.cueme.im.scxml.StateMachine;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.db.DBManager;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivityDelegate;
import com.cydara.mmi.log.CuemeLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs one component as the launcher and IM do, without a launched app: setIMHandler, init with
 * {"appContext"} (and any given properties), register; events go in through IM.raiseEventToComponent;
 * startActivity hosts a CuemeActivity in the delegate as ApplicationContext does. Replies are read from
 * IM's state machine queue (a machine that is never started, so nothing is taken off it), while
 * the main looper runs what the component posts to the UI thread.
 */
public final class ComponentHarness extends Application {

    public final IM im;
    public final CuemeActivityDelegate delegate;
    public final IApplicationContext appContext;
    private final LinkedBlockingQueue<IMEvent> replies = new LinkedBlockingQueue<>();
    private final MessageQueue machineQueue;
    private volatile boolean closed;

    public ComponentHarness(String appName, IIMComponent component) throws Exception {
        this(appName, component, new Hashtable<>());
    }

    /** As above, with more init properties beside "appContext" (the launcher's "configuration", "addlInfo" ...). */
    public ComponentHarness(String appName, IIMComponent component, Hashtable<String, Object> props) throws Exception {
        // Application's statics are set to a launcher activity before the component is built,
        // since its init and later startActivity read them; close clears them again.
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        delegate = Robolectric.buildActivity(CuemeActivityDelegate.class).get();
        setDelegateContext(delegate);
        // Each harness gets its own database directory, through the nanoTime suffix, so databases
        // from one test never carry into the next.
        File dbDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "db" + System.nanoTime());
        appContext = (IApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IApplicationContext.class }, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getLogger":
                            return CuemeLogger.getLogger((String) args[0]);
                        case "getDataBase":
                            return DBManager.getInstance().getDatabase(dbDir.getPath(), (String) args[0], null, null);
                        case "startActivity": // as ApplicationContext: a CuemeActivity hosted by the delegate
                            Application.startActivity(appName, (String) args[0], (Class) args[1], (HashMap) args[2], (HashMap) args[3]);
                            return null;
                        default:
                            // A proxy must not return null for a primitive return type, as
                            // unboxing it throws; boolean methods therefore answer false.
                            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        im = new IM(appName, null, appContext);
        // This machine is never started, so nothing drains its queue; whatever the component sends
        // to IM stays there for the collector.
        im.stateMachine = new StateMachine(appContext);
        // The queue is read through reflection, so renaming StateMachine's private "queue" field
        // breaks the harness.
        Field queue = StateMachine.class.getDeclaredField("queue");
        queue.setAccessible(true);
        machineQueue = (MessageQueue) queue.get(im.stateMachine);
        // The collector moves every event from the machine queue into replies until close; a null
        // from getMessage is skipped rather than stored.
        Thread collector = new Thread(() -> {
            while (!closed) {
                Object event = machineQueue.getMessage();
                if (event != null) {
                    replies.add((IMEvent) event);
                }
            }
        });
        // It is a daemon so that a collector still waiting on the queue cannot keep the test JVM
        // alive.
        collector.setDaemon(true);
        collector.start();

        // The order is the launcher's: the IM handler is set before init, and the component is
        // registered only after init.
        component.setIMHandler(im);
        // The caller's table is changed: it keeps the "appContext" entry afterwards.
        props.put("appContext", appContext);
        component.init(props);
        im.register(component);
    }

    /** Sends an event to the component as IM does for a state machine's send. */
    public void send(String sourceId, String type, String target, Object data) throws Exception {
        im.raiseEventToComponent(im.internalToken, sourceId, type, target, data, false);
    }

    /** The next event the component sent to IM, or null after the timeout; runs the main looper meanwhile. */
    public IMEvent next(long timeoutMs) throws InterruptedException {
        // Polling in 20 ms slices lets the main looper run between polls, so replies the component
        // posts through the UI thread arrive. The wait can pass timeoutMs by up to one slice plus
        // the idle time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            IMEvent event = replies.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        return null;
    }

    /** The next event, which must come within timeoutMs and be type sent by sourceId. */
    public IMEvent expect(String sourceId, String type, long timeoutMs) throws InterruptedException {
        IMEvent event = next(timeoutMs);
        assertNotNull("no " + type, event);
        // The failure message carries the data, so a wrong reply shows what came instead.
        assertEquals(type + " " + event.getData(), type, event.getTypeStr());
        assertEquals(sourceId, event.getSource());
        return event;
    }

    /** Runs the main looper for a while, for work the component posts without replying. */
    public void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public void close(IIMComponent component) throws Exception {
        component.unInit();
        // Setting closed before the queue exits lets the collector loop end once getMessage
        // returns.
        closed = true;
        machineQueue.completeProcessAndExit();
        Application.clearContext(); // Application's statics outlive the test
    }
}
