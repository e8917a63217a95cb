/*
 * Runs on its own thread and drains InkStore's upload queue for as long as the store's uploading
 * flag stays set. Each pass takes the next pending id and uploads it, logging any Exception or
 * Error so that one failing ink does not end the thread. When the queue is empty it polls in
 * 30-second sleeps until an id arrives or processing stops.
 */
package com.cydara.mmi.ink.store;

final class UploadWorker implements Runnable {

    private InkStore store;

    UploadWorker(InkStore store) {
        this.store = store;
    }

    @Override
    public final void run() {
        // The flag is only checked between items. A worker waiting in the sleep loop sees
        // stopProcessing after its current sleep ends.
        for (; store.uploading;) {
            try {
                synchronized (this) {
                    String s = store.nextPendingId();
                    if (s != null) {
                        try {
                            store.logger.debug("Inkstore : processInkUploads() : processing inkId=%s ...", s);
                            store.upload(s);
                            store.logger.debug("Inkstore : processInkUploads() : processing inkId=%s ...done", s);
                        } catch (Exception exception) {
                            store.logger.error("Inkstore : processInkUploads() : processing inkId=%s ...exception %s", s, exception);
                        } catch (Error error) {
                            store.logger.error("Inkstore : processInkUploads() : processing inkId=%s ...exception %s", s, error);
                        }
                    } else {
                        // A newly queued id can wait up to 30 seconds before this loop notices it.
                        while (store.uploading && store.pendingIds.size() == 0) {
                            Thread.sleep(30000L);
                        }
                    }
                }
            } catch (Exception exception1) {
                // Catches an interrupted sleep or any other failure and logs it, then keeps
                // looping while the flag is set.
                store.logger.error("Inkstore : processInkUploads() : exception %s", exception1, new Object[0]);
            } catch (Error error1) {
                store.logger.error("Inkstore : processInkUploads() : error %s", error1, new Object[0]);
            }
        }

        store.logger.error("Inkstore : processInkUploads() : ***upload thread ended ***");
    }
}
