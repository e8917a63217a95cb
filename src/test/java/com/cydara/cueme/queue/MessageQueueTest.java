/*
 * Checks that MessageQueue hands queued messages to its handler in the order they were added. It
 * also checks that, after completeProcessAndExit, the queue processes everything still queued
 * before isRunning turns false.
 */
package com.cydara.cueme.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queue that every component hands its events to: order kept, queue drained before it stops. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

    @Test
    public void processesInOrderAndDrainsBeforeExit() throws Exception {
        List<Object> seen = new ArrayList<Object>();
        // The handler records each message under a lock on the list, which the test reads after
        // the queue stops.
        MessageQueue queue = new MessageQueue(message -> {
            synchronized (seen) {
                seen.add(message);
            }
            return 0;
        });
        // All five messages are queued before startRunning, and exit is requested straight after,
        // so the final check shows no queued message was dropped.
        for (int i = 0; i < 5; i++) {
            queue.addMessageToQueue(i);
        }
        queue.startRunning();
        queue.completeProcessAndExit();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s, waiting for the queue to stop.
        while (queue.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(queue.isRunning());
        assertEquals(List.of(0, 1, 2, 3, 4), seen);
    }
}
