/*
 * Runs as a background thread that plays queued audio clips one after another. enqueueAudio adds a
 * request to a shared Vector and wakes the thread. run takes requests in order, sleeps for each
 * one's delay, and writes the bytes to a temporary .3gp file. It then plays that file through
 * AudioPlayer while holding the player's lock, and waits out the request's duration before taking
 * the next one. The player's callbacks into this object release the lock when playback stops or
 * fails, and the listener is told whenever the queue is found empty after a request. stopAll
 * clears the queue, stops current playback and ends the loop.
 */
package com.cydara.mmi.ink.data;

import com.cydara.cueme.platform.audio.AudioPlayer;
import com.cydara.cueme.platform.audio.IPlayerCallback;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

/**
 * The InkAudioPlayer.
 * 
 *
 */
final class InkAudioPlayer extends Thread implements IPlayerCallback {

    /**
     * Represents the PlaybackRequests.
    */
    final class PlaybackRequest {
        /** The audio. */
        byte[] audio;

        /** The delay ms. */
        long delayMs = 0;

        /** The duration ms. */
        long durationMs = 0;

        /**
         * Instantiates a new playback request.
         */
        private PlaybackRequest() {
        }
    }

    /**
     * Represents PlaybackListener.
     */
    public interface PlaybackListener {

        /**
         * Queue is empty.
         */
        void onQueueEmpty();
    }

    /** The listener. */
    private PlaybackListener listener = null;

    /** The player. */
    private AudioPlayer player = null;

    /** The lock. */
    private Object lock = null;

    /** The running. */
    private boolean running = false;

    /** The queue. */
    private Vector queue = null;

    /** The queue lock. */
    private Object queueLock = new Object();

    /** The logger. */
    private Logger logger = null;

    /**
     * Instantiates a new ink audio player.
     * 
     * @param logger
     *            The reference to the log manager.
     */
    public InkAudioPlayer(final Logger logger) {
        // Holds PlaybackRequest objects in arrival order; adds and wakeups are guarded by
        // queueLock.
        queue = new Vector();
        this.logger = logger;
        // Passing this as the callback means the player reports start, stop, errors and lock
        // changes to the IPlayerCallback methods below.
        player = new AudioPlayer(this, null, this.logger);
    }

    /**
     * Writes the audio data to a temporary file.
     * 
     * @param data
     *            The audio bytes.
     * @return String The temporary audio file path.
     */

    private String writeTempFile(byte[] data) {

        // Returned unchanged if creating or writing the file fails, so playUrl then receives this
        // empty path.
        String filePath = "";
        FileOutputStream fos = null;
        try {
            // Each clip gets its own file in the install directory, and deleteOnExit removes it
            // only when the JVM exits, so played files stay on disk until then.
            File tempFile = File.createTempFile("temp", ".3gp",
                    new File(PathUtils.getInstallPath()));
            tempFile.deleteOnExit();
            fos = new FileOutputStream(tempFile);
            fos.write(data);
            logger.debug("audio file temp path : %s", tempFile
                    .getAbsolutePath());
            filePath = tempFile.getAbsolutePath();
        } catch (Exception e) {
            logger.error(e);
        } finally {
            FileUtils.closeQuitely(fos, logger);
        }
        return filePath;

    }

    /**
     * Stop audio.
     */
    private void stopAudio() {
        logger.debug("InkAudioPlayer : stopAudio : start");
        // A null lock means nothing was started, so there is nothing to stop or release.
        if (lock != null) {
            try {
                player.stopPlaying(lock);
            } catch (Exception e) {
                logger.error("InkAudioPlayer : stopAudio : exception %s", e
                        .toString());
            }
            // Runs even if stopPlaying threw, so the lock is still handed back.
            releaseLock();
        }
        logger.debug("InkAudioPlayer : stopAudio : end");
    }

    /**
     * Release lock.
     */
    private void releaseLock() {
        if (lock != null) {
            try {
                player.releaseLock(lock);
                // Cleared only after the player accepts the release; if releaseLock throws, the
                // field keeps the old lock.
                lock = null;
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Dequeue.
     * 
     * @return PlaybackRequest The playback Request.
     */
    private synchronized PlaybackRequest dequeue() {
        PlaybackRequest obj = null;
        // Returns null on an empty queue instead of blocking; run then waits on queueLock.
        if (queue.size() > 0) {
            obj = (PlaybackRequest) queue.elementAt(0);
            queue.removeElementAt(0);
        }
        return obj;
    }

    /**
     * Acquire lock.
     * 
     * @return true, if successful
     */
    private boolean acquireLock() {
        boolean acquired = true;
        int retryCount = 5;
        int failCount = 0;
        // Allows up to six attempts, with failCount going 0 to 5. Five failures then a success
        // leave failCount at 5 and return true; six failures make it 6 and return false, leaving
        // lock unchanged.
        while (failCount <= retryCount) {
            try {
                lock = player.acquireLock();
                break;
            } catch (Exception e) {
                logger.error(
                        "ERROR : Failed to get player lock. Attempt no =%d", e,
                        failCount);
                failCount = failCount + 1;
            }
        }
        if (failCount > retryCount) {
            acquired = false;
        }
        return acquired;
    }

    /**
     * Stop all.
     */
    public void stopAll() {
        synchronized (queueLock) {
            if (queue != null) {
                queue.clear();
            }
            stopAudio();
            // Wakes run if it is waiting on an empty queue; once running is false below, the loop
            // ends at its next check.
            queueLock.notifyAll();
        }
        running = false;
        // run treats a null queue as empty when deciding whether to call the listener.
        queue = null;
    }

    /**
     * Sets the listener.
     * 
     * @param listener
     *            The playbackListener.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the audio to the queue.
     * 
     * @param data
     *            The audio bytes.
     * @param startTime
     *            The start time.
     * @param endTime
     *            The duration.
     */
    public void enqueueAudio(byte[] data, long startTime, long endTime) {
        PlaybackRequest req = new PlaybackRequest();
        req.audio = data;
        // startTime becomes a delay before playing and endTime is used as a length in
        // milliseconds, not an absolute end time.
        req.delayMs = startTime;
        req.durationMs = endTime;
        logger.debug(
                "InkTraceHandler : playAudio() : beginTime=%d, duration=%d",
                startTime, endTime);
        synchronized (queueLock) {
            queue.addElement(req);
            // Cuts short the idle wait in run, so a new request starts without waiting out the
            // one-second timeout.
            queueLock.notifyAll();
        }
    }

    /**
     * Error in playing.
     * 
     * @param errMsgId
     *            The error message id.
     */
    @Override
    public void errorInPlaying(String errMsgId) {
        logger.debug("InkAudioPlayer : errorInPlaying()");
        // Releasing here lets the next request acquire the lock after a failed play.
        releaseLock();
    }

    /**
     * Play started.
     */
    @Override
    public void playStarted() {
        logger.debug("InkAudioPlayer : playStarted() : audio started playing.");
    }

    /**
     * Play stopped.
     */
    @Override
    public void playStopped() {
        logger.debug("InkAudioPlayer : playStopped() : audio stopped playing.");
        releaseLock();
    }

    /**
     * Lock reacquired. The given lock is stored and released again right
     * away.
     * 
     * @param lock
     *            The lock.
     */
    @Override
    public void playerLockReacquired(Object lock) {
        logger.debug("InkAudioPlayer : lockReacquired() : lock:%s", lock);
        this.lock = lock;
        logger.debug("InkAudioPlayer : lockReacquired() : releasing lock");
        // The returned lock is kept only long enough to release it, so this object does not hold
        // it between clips.
        releaseLock();
    }

    /**
     * Lock relinquished.
     */
    @Override
    public void playerLockRelinquished() {
        logger.debug("InkAudioPlayer : lockRelinquished()");
    }

    /**
     * Relinquish lock.
     * 
     * @return always false, the lock is kept.
     */
    @Override
    public boolean relinquishPlayerLock() {
        logger.debug("InkAudioPlayer : relinquishLock() : return false");
        // Returning false declines to give the lock up while it is held.
        return false;
    }

    /**
     * Run.
     */
    @Override
    public void run() {
        running = true;
        logger
                .debug("InkAudioHandler.EventManager : run() : event manager running.");
        while (running) {
            try {
                PlaybackRequest obj = dequeue();
                if (obj != null) {
                    // The delay is counted from when run dequeues the request, not from when it
                    // was enqueued.
                    if (obj.delayMs > 0) {
                        try {
                            Thread.sleep(obj.delayMs);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }
                    // Taken before the lock and file write, so the duration window below includes
                    // that setup time.
                    long t2 = (new Date()).getTime();
                    logger.debug("InkAudioPlayer : playAudio : start");
                    if (obj.audio != null) {
                        acquireLock();
                        // Playback is attempted only if a lock is held after the acquire attempts.
                        if (lock != null) {
                            try {
                                player.playUrl(lock, writeTempFile(obj.audio));
                            } catch (Exception e) {
                                logger.error(
                                        "InkAudioPlayer : playAudio : exception %s",
                                        e.toString());
                                releaseLock();
                            }
                        }
                    } else {
                        logger.debug("InkAudioPlayer : playAudio : audio is null");
                    }
                    logger.debug("InkAudioPlayer : playAudio : end");
                    // Polls every 10 ms until durationMs has passed since t2 or running turns
                    // false. For example, with durationMs 3000 and 200 ms spent on setup, it waits
                    // about 2800 ms more; a duration of 0 or less skips the wait.
                    while (running && ((t2 + obj.durationMs) > (new Date()
                            .getTime()))) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }

                    // A stop during the wait suppresses the listener call.
                    if (running) {
                        boolean emptyTask = false;
                        // Checked after every request, so the listener fires once for each request
                        // that leaves the queue empty.
                        if (queue == null || queue.size() == 0) {
                            emptyTask = true;
                        } else {
                            logger.debug("isTaskComplete task size : %d",
                                    queue.size());
                        }

                        if (emptyTask && listener != null) {
                            listener.onQueueEmpty();
                        }
                    }
                } else {
                    synchronized (queueLock) {
                        // The one-second timeout makes the loop recheck running and the queue even
                        // if no notify arrives.
                        queueLock.wait(1000);
                    }
                }
            } catch (Exception ex) {
                // Errors are logged and the loop goes on to the next request instead of ending the
                // thread.
                logger.error(
                        "InkAudioHandler.EventManager : run() exception  ", ex);
            }
        }
        running = false;
        logger
                .debug("InkAudioHandler.EventManager : run() : event manager stopped.");
    }

}
