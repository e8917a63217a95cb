/*
 * Exercises AudioRecorder and AudioPlayer under Robolectric with a user object whose callbacks are
 * logged in order. All recorders share one lock: acquireLock asks the current owner to give it up,
 * and an owner that agrees is told so and later receives a new lock once the taker releases it.
 * The recording test reaches the private MediaRecorder through reflection to check its settings
 * and fills the output file itself. The playback tests feed ShadowMediaPlayer media info and
 * advance the main looper to end playback.
 */
package com.cydara.cueme.platform.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;

import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.workbench.cuemelauncher.MainActivityDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The audio services other components record and play through: the shared locks, MediaRecorder and MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private final Logger logger = CuemeLogger.getLogger();

    /** A user of the recorder or player: says whether it gives up its lock and notes what it is told. */
    static class User implements IRecorderCallback, IPlayerCallback {
        /**
         * The answer returned to both the recorder and the player relinquish questions.
         */
        final boolean givesUp;
        /**
         * Holds strings for events plus the lock object itself from a reacquired callback, so a
         * test can take the returned lock out by index. It is concurrent because the tests poll it
         * while callbacks arrive.
         */
        final List<Object> told = new CopyOnWriteArrayList<>();

        User(boolean givesUp) {
            this.givesUp = givesUp;
        }

        public boolean relinquishRecorderLock() { return givesUp; }
        public void recorderLockRelinquished() { told.add("relinquished"); }
        public void recorderLockReacquired(Object lock) { told.add(lock); }
        public void recordStarted() { told.add("started"); }
        public void recordStopped() { told.add("stopped"); }
        public void errorInRecording(String error) { told.add(error); }
        public boolean relinquishPlayerLock() { return givesUp; }
        public void playerLockRelinquished() { told.add("relinquished"); }
        public void playerLockReacquired(Object lock) { told.add(lock); }
        public void playStarted() { told.add("started"); }
        public void playStopped() { told.add("stopped"); }
        public void errorInPlaying(String error) { told.add(error); }
    }

    @Before
    public void setUp() {
        Application.setContext(Robolectric.buildActivity(MainActivityDelegate.class).get());
        // Sets up the user sandbox, whose base path holds the audio folder the recorder writes to.
        PathUtils.initializeUserSandbox("alice");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Clears the static path and context state so the tests do not see each other's setup.
        PathUtils.clearState();
        Application.clearContext();
    }

    /** The recording lock is one for all recorders: an owner that will not give it up keeps it; one that gives it up gets it back when the new owner releases it, and its old lock no longer works. */
    @Test
    public void recordingLockIsSharedAndHandedBack() throws Exception {
        AudioRecorder keeper = new AudioRecorder(new User(false), logger);
        AudioRecorder other = new AudioRecorder(new User(false), logger);
        Object kept = keeper.acquireLock();
        // keeper's user refuses to relinquish, so other gets null and keeper keeps the lock.
        assertNull(other.acquireLock());
        keeper.releaseLock(kept);

        User lender = new User(true);
        AudioRecorder lent = new AudioRecorder(lender, logger);
        // lender agrees to give up the lock. When other asks, lender is told relinquished and its
        // first lock stops working.
        Object first = lent.acquireLock();
        Object taken = other.acquireLock();
        assertNotNull(taken);
        assertEquals("relinquished", lender.told.get(0));
        assertThrows(InvalidLockException.class, () -> lent.getAudio(first));
        other.releaseLock(taken);
        // Releasing taken handed the lock back to lender, whose reacquired callback put the new
        // lock at index 1, so that new lock is the one released here.
        lent.releaseLock(lender.told.get(1));
    }

    /** Recording runs MediaRecorder from the microphone in the configured encoding into a file under the user's audio folder; stopping gives back the file's bytes and deletes it. */
    @Test
    public void recordingGivesBackTheRecordedBytes() throws Exception {
        User user = new User(false);
        // ENCODING_MPEG4 maps to MPEG_4 output with the AAC encoder, as checked below.
        AudioRecorder recorder = new AudioRecorder(user, AudioEncoding.ENCODING_MPEG4, logger);
        Object lock = recorder.acquireLock();
        assertEquals(0, recorder.startRecording(lock, null));
        // The active recording is held in the private static sRecorder_, and its MediaRecorder in
        // the private mRecorder_.
        Field current = AudioRecorder.class.getDeclaredField("sRecorder_");
        current.setAccessible(true);
        Object recording = current.get(null);
        Field device = recording.getClass().getDeclaredField("mRecorder_");
        device.setAccessible(true);
        MediaRecorder mic = (MediaRecorder) device.get(recording);
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(mic).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(mic).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(mic).getAudioEncoder());
        File file = new File(shadowOf(mic).getOutputPath());
        assertEquals(new File(PathUtils.getUserBasePath(), "audio"), file.getParentFile());
        byte[] sound = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
        // Under Robolectric the recorder produces no data, so the test fills the output file with
        // known bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(sound); // what the device records
        }

        // Stopping keeps the file's bytes and deletes the file, and getAudio then returns those
        // bytes under the same lock.
        assertEquals(0, recorder.stopRecording(lock, null));
        assertArrayEquals(sound, recorder.getAudio(lock));
        assertFalse(file.exists());
        assertEquals(List.of("started", "stopped"), user.told);
        recorder.releaseLock(lock);
    }

    /** playUrl with a local path plays the file directly: playStarted, then playStopped when it has played to its end. */
    @Test
    public void localFilePlaysToItsEnd() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.mp4");
        new FileOutputStream(file).close();
        // Every source reports a 500 ms duration and no preparation delay, so playback ends once
        // the main looper moves past 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        User user = new User(false);
        AudioPlayer player = new AudioPlayer(user, null, logger);
        Object lock = player.acquireLock();
        assertEquals(0, player.playUrl(lock, file.getPath()));
        // Waits up to about 2 seconds for the first callback.
        for (int i = 0; i < 100 && user.told.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Only started so far, because the looper has not moved and the 500 ms of playback have
        // not elapsed.
        assertEquals(List.of("started"), user.told);
        // Advancing 1 second passes the 500 ms end, which brings playStopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("started", "stopped"), user.told);
        player.releaseLock(lock);
    }

    /** A URL that cannot be fetched is reported to the user as a play error. */
    @Test
    public void unreachableUrlIsAPlayError() throws Exception {
        User user = new User(false);
        AudioPlayer player = new AudioPlayer(user, null, logger);
        Object lock = player.acquireLock();
        // playUrl still returns 0, because the failed fetch is reported later through the
        // callback.
        assertEquals(0, player.playUrl(lock, "http://127.0.0.1:1/note.mp4"));
        // Waits up to about 10 seconds for two entries.
        for (int i = 0; i < 500 && user.told.size() < 2; i++) {
            Thread.sleep(20);
        }
        // started comes before the failure, so errorInPlaying follows playStarted rather than
        // replacing it.
        assertEquals(List.of("started", "Player: failed to play:"), user.told);
        player.releaseLock(lock);
    }
}
