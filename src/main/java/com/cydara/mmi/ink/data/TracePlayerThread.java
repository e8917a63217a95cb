package com.cydara.mmi.ink.data;

import com.cydara.mmi.ink.gui.InkCanvas;
import com.cydara.mmi.log.Logger;

import java.util.Date;
import java.util.Vector;

/**
 * Trace play back task queue
 *
 */
public final class TracePlayerThread extends Thread {
    boolean running = false;

    /**
     * Play tasks queue
     */
    Vector pendingTasks = null;

    /**
     * Canvas object used to draw
     */
    private InkCanvas canvas;

    /**
     * Used as monitor
     */
    private Object lock = new Object();

    /**
     * Logger instance
     */
    private Logger logger = null;

    /**
     * Callback to notify task completion
     */
    TraceCompleteCallback completionListener = null;
    
    /**
     * Creates the trace player drawing on the given canvas.
     */
     public TracePlayerThread(InkCanvas canvas,Logger logger) {
        this.canvas = canvas;
        this.logger = logger;
        pendingTasks = new Vector();
    }

    /**
     * gets the next task
     *
     * @return returns the next task.
     */
     private synchronized TraceTask nextTask() {
        TraceTask task = null;

        if (pendingTasks.size() > 0) {
             task = (TraceTask)pendingTasks.elementAt(0);
            pendingTasks.removeElementAt(0);
        }
        return task;
    }

    public final void clearTasks() {
        synchronized (lock) {
             pendingTasks.clear();
            if (canvas != null) {
                canvas.clear();
                // After this the canvas is null, so any queued task is skipped without being
                // drawn.
                canvas = null;
            }
            lock.notifyAll();
        }
    }
    
    public final void queueTrace(TraceInfo trace, long traceOffset, long traceDuration) {
        logger.debug("InkTraceHandler : playTrace() : start");
        
         TraceTask task = new TraceTask();
        task.startOffset = traceOffset;
        task.trace = trace;
        task.duration = traceDuration;
        logger.debug("InkTraceHandler : playTrace() : startOffset=%d, duration=%d", traceOffset, traceDuration);
        synchronized (lock) {
            
            // adds a task to the pending tasks.
            logger.debug("InkTraceHandler : playTrace() : adding task");
            pendingTasks.addElement(task);
            
            lock.notifyAll();
        }
        logger.debug("InkTraceHandler : playTrace() : end");
        
    }
    

	/*
	 * Inner class that holds the task data.
	 */
    final class TraceTask {
        private long startOffset;
        private  TraceInfo trace;
        private long duration;
    }

    /**
     * CallBack interface to inform the callee that the task is complete.
     *
     */
    public interface TraceCompleteCallback {
        void onPlayComplete();
    }
    
    /**
     * Run method of the thread.
     */
	@Override
	public final void run() {
		long startTime;
		TraceTask nextTask;
		boolean isTaskComplete;

		running = true;
		logger.debug("InkTraceHandler : run() : start");

		while (running) {
			try {

				if ((nextTask = nextTask()) != null) {
					
					// The offset is a delay after the previous task has finished. Zero or negative
					// values play at once.
					if (nextTask.startOffset > 0) {
						// wait until the start offset of the trace
						try {
							Thread.sleep(nextTask.startOffset);

						} catch (Exception e) {
						}
					}
					try {
						if (canvas != null && nextTask.trace != null) {
							
							logger.debug("InkTraceHandler : calling mCanvas.drawTrace()");
							
							startTime = (new Date()).getTime();
							
							canvas.drawTrace(nextTask.trace);
							
							//Wait for task completion.
							while (running
									&& (nextTask.duration + startTime) > (new Date()).getTime()) {
								try {
									Thread.sleep(10);
								} catch (Exception e) {
								}
							}
						}

					} catch (Exception e) {
						logger.error(
								"InkTraceHandler : calling mCanvas.drawTrace() failed, exception %s",
										e.toString());
					}

					// Check whether we have completed the task.
					// that would be the one that ran out latest.
					
					if (running) {
						// Completion is reported only when the queue is empty after a task, so it
						// fires once per batch, provided no new trace arrives in the meantime.
						isTaskComplete = (pendingTasks == null
								|| pendingTasks.size() == 0);
						
						if (!isTaskComplete) {
							logger.debug("isTaskComplete task size : %d", pendingTasks.size());
						}

						// All task completed.
						if (isTaskComplete && completionListener != null) {
							completionListener.onPlayComplete();
						}
					}

				} else {
					// No task wait for 1 Sec.
					synchronized (lock) {
						// Waits at most one second and is woken early by queueTrace or clearTasks.
						lock.wait(1000);
					}
				}

			} catch (Exception e) {
				logger.error(
						"Ink : InkTraceHandler : processing event %s", e, e.toString());

			}
		}
		running = false;
		logger.debug("InkTraceHandler : run() : end");
	}
}
