/*
 * Lets several clients share one audio player and streams audio into an Android MediaPlayer. A
 * client gets an opaque token from acquireLock, passes it to playUrl and stopPlaying, and hands it
 * back with releaseLock. The token, its owner's callback, the active Player and the waiting and
 * relinquished client lists are all static, so every AudioPlayer instance shares them. A holder
 * that agrees to give up the lock is queued, and it gets the lock back with a new token at the
 * next release. Player runs each playback on a background thread. Local paths play directly, while
 * remote URLs download into a temp file whose growing contents are copied again and again into
 * fresh MediaPlayers, so playback can begin before the download ends.
 */
package com.cydara.cueme.platform.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.cydara.cueme.platform.IResourceAvailableCallback;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.utils.Utils;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.UrlAgent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AudioPlayer {
	/**
	 * Token now handed out; null while nobody holds the lock.
	 */
	private static Object sLock_ = null;
	private static Date sLockAcquiredTime_ = null;
	/**
	 * Player for the current playback; replaced on each playUrl and cleaned up on release, but
	 * never set back to null.
	 */
	private static Player sPlayer_ = null;
	/**
	 * Clients waiting to hear when the lock frees up; cleared on every grant, after each one is
	 * told resourceNotAvailable.
	 */
	private static List<IResourceAvailableCallback> sWaitingProcesses_ =
			new ArrayList<IResourceAvailableCallback>();
	/**
	 * Holders that gave up the lock at another client's request, oldest first; releaseLock hands
	 * the lock back to the first one.
	 */
	private static List<IPlayerCallback> sRelinquishedProcesses_ = new ArrayList<IPlayerCallback>();
	/**
	 * Callback of the current holder; acquireLock asks it whether it will give up the lock.
	 */
	private static IPlayerCallback sCurrentCallback_ = null;
	/**
	 * Callback of this instance; it becomes the holder's callback on a grant, and it gets the
	 * events of any Player this instance creates.
	 */
	private IPlayerCallback mCallback_ = null;
	private Logger mLogger_ = null;
	private IApplicationContext mAppContext_ = null;
	
	/**
	 * Each instance carries its own callback, but the lock state it works on is class-wide.
	 */
	public AudioPlayer(IPlayerCallback callback, IApplicationContext appContext, Logger logger) {
		mCallback_ = callback;
		mAppContext_ = appContext;
		mLogger_ = logger;
		mLogger_.debug("AudioPlayer created.");
	}
	
	/**
	 * Get a Lock on the Audio Player.
	 * 
	 * @return Returns a valid lock if successful; else returns null.
	 */
	public Object acquireLock() {
		synchronized (AudioPlayer.class) {
		Object lock = null;
		// Only a holder with a callback can be asked to yield; the class monitor keeps this
		// method, releaseLock and the register methods from interleaving.
		if (sLock_ != null && sCurrentCallback_ != null) {
			// On a refusal the current holder keeps the lock and the caller gets null.
			if (! sCurrentCallback_.relinquishPlayerLock()) {
				mLogger_.debug("AudioPlayer : Lock is not relinquished, so can't assign to new process.");
				return null;
			} else {
				//Release the lock and save the call back so that you can give lock to them 
				//next time when the lock is relinquished by this process.
				mLogger_.debug("AudioPlayer : relinquished the Lock, so assigning to new process.");
				// Saved first because release clears sCurrentCallback_.
				IPlayerCallback oldCallback = sCurrentCallback_;
				// release also cleans up the running Player, so the old holder's audio is stopped
				// before it is told.
				release();
				oldCallback.playerLockRelinquished();
				// Queued so releaseLock can return the lock to it later.
				sRelinquishedProcesses_.add(oldCallback);
			}
		}
		// The lock is still set here only if the holder had no callback to ask, and then null is
		// returned.
		if (sLock_ == null) {
			lock = acquireAndAssignLock(mCallback_);
		} else {
			mLogger_.debug("AudioPlayer : Currently lock is owned by another process, so can be assigned.");
		}
		
		return lock;
		}
	}
	
	private Object acquireAndAssignLock(IPlayerCallback asycnCallback) {
		// A fresh Object for each grant gives each holder a distinct token.
		sLock_ = new Object();
		sLockAcquiredTime_ = new Date();
		sCurrentCallback_ = asycnCallback;
		
		// The new holder leaves both queues, so it is neither handed the lock back later nor told
		// it was refused.
		if (sRelinquishedProcesses_.contains(asycnCallback)) {
			sRelinquishedProcesses_.remove(asycnCallback);
		}
		if (sWaitingProcesses_.contains(asycnCallback)) {
			sWaitingProcesses_.remove(asycnCallback);
		}
		// Every other waiter is told the resource is taken and then dropped, so each must register
		// again to hear of the next release.
		for (int i = 0; i < sWaitingProcesses_.size(); i++) {
			sWaitingProcesses_.get(i).resourceNotAvailable();
		}
		sWaitingProcesses_.clear();
		return sLock_;
	}
	
	
	/**
	 * Play audio from the URL.
	 * 
	 * @param playerLock
	 *            The player lock owned.
	 * @param url
	 *            The URL of the audio.
	 * @return Return the error code.
	 * @throws InvalidLockException
	 *             If the lock is not valid.
	 */
	public int playUrl(Object playerLock, String url) throws InvalidLockException {
		mLogger_.debug("AudioPlayer :: playUrl : start");
		// When isMatchingLock reports a mismatch, the call throws before any playback state is
		// touched.
		if (! Utils.isMatchingLock(sLock_, playerLock)) {
			throw new InvalidLockException(
					"Player Lock is invalid. May not be the owner of the Lock.");
		}
		// Cleanup of the previous Player stops its MediaPlayer, deletes its temp files and sets
		// its abort flag, so its download thread stops at its next check.
		if (sPlayer_ != null) {
			sPlayer_.cleanup();
		}
		sPlayer_ = new Player();
		// The result only says whether the background thread started; later failures arrive
		// through errorInPlaying.
		return sPlayer_.playUrl(url);
	}
	
	/**
	 * Stop playing the currently playing audio.
	 * 
	 * @param playerLock
	 *            The player lock that is currently owned by the calling process.
	 * @return The error code. Return -1 if any error occurs.
	 * @throws InvalidLockException
	 *             If the lock is not valid.
	 */
	public int stopPlaying(Object playerLock) throws InvalidLockException {
		mLogger_.debug("AudioPlayer :: stopRecording : start");
		if (! Utils.isMatchingLock(sLock_, playerLock)) {
			throw new InvalidLockException(
					"Recorder Lock is invalid. May not be the owner of the Lock.");
		}
		// Returns -1 only when no Player has ever been created, because sPlayer_ is never reset to
		// null.
		if (sPlayer_ != null) {
			return sPlayer_.stopPlay();
		}
		return -1;
	}
	
	/**
	 * Release the player lock that the calling process owns.
	 * 
	 * @param playerLock
	 *            The player lock that is currently being held.
	 * @return Return the error code. Return -1 if any error occurred.
	 * @throws InvalidLockException
	 *             If the lock is not valid.
	 */
	public int releaseLock(Object playerLock) throws InvalidLockException {
		mLogger_.debug("AudioPlayer :: stopRecording : start");
		synchronized (AudioPlayer.class) {
			if (! Utils.isMatchingLock(sLock_, playerLock)) {
				throw new InvalidLockException(
						"Recorder Lock is invalid. May not be the owner of the Lock.");
			}
			// release cleans up the Player, so giving back the lock also ends playback.
			int ret = release();
			
			mLogger_.debug("AudioPlayer :: Lock was held from %s to %s", sLockAcquiredTime_, new Date());
			
			// A relinquished holder comes first: the oldest gets the lock straight back with a new
			// token, and acquireAndAssignLock tells the waiters resourceNotAvailable.
			if (sRelinquishedProcesses_ != null && sRelinquishedProcesses_.size() > 0) {
				IPlayerCallback oldCallback = sRelinquishedProcesses_.remove(0);
				Object newPlayerLock = acquireAndAssignLock(oldCallback);
				oldCallback.playerLockReacquired(newPlayerLock);
			} else if (sWaitingProcesses_ != null && sWaitingProcesses_.size() > 0) {
				for (int i = 0; i < sWaitingProcesses_.size(); i++) {
					sWaitingProcesses_.get(i).resourceAvailable();
				}
			}
			return ret;
		}
	}
	
	/**
	 * Perform cleanup operation
	 */
	private int release() {
		mLogger_.debug("AudioPlayer :: release : start");
		// Starts at -1 so an exception during cleanup is reported as failure.
		int retVal = -1;
		try {
			mLogger_.debug("AudioPlayer :: Lock was held from %s to %s", sLockAcquiredTime_, new Date());
			
			// With the holder fields cleared, the next acquireLock grants without asking anyone.
			sLock_ = null;
			sCurrentCallback_ = null;
			sLockAcquiredTime_ = null;
			
			if (sPlayer_ != null) {
				sPlayer_.cleanup();
			}
			retVal = 0;
		} catch (Exception e) {
			mLogger_.error(e);
		}
		mLogger_.debug("AudioPlayer :: release : end : status=%d", retVal);
		return retVal;
	}
	
	/**
	 * Sets a notifier for the Player to notify the calling process when the resources are
	 * available.
	 * 
	 * @param callback
	 *            The call back method to be set.
	 */
	public void registerNotifyCallback(IResourceAvailableCallback callback) {
		synchronized (AudioPlayer.class) {
		// Duplicates are ignored so a client hears each event once.
		if (! sWaitingProcesses_.contains(callback)) {
			sWaitingProcesses_.add(callback);
		}
		}
	}

	/**
	 * Unregister the call back method (set using {@link #registerNotifyCallback} method).
	 * 
	 * @param callback
	 *            The call back method to be removed from the internal list.
	 */
	public void unRegisterNotifyCallback(IResourceAvailableCallback callback) {
		synchronized (AudioPlayer.class) {
		if (sWaitingProcesses_.contains(callback)) {
			sWaitingProcesses_.remove(callback);
		}
		}
	}
	
	/**
	 * One playback at a time, of a local file or of a download streamed in pieces; its state is
	 * touched from the download thread, the MediaPlayer listeners and the caller of stopPlay.
	 */
	private final class Player {
		private MediaPlayer mMediaPlayer_;
		/**
		 * Temp file the download writes into; it keeps growing while copies of it are played.
		 */
		private File mDownloadMediaFile_;
		/**
		 * Copy now loaded in the MediaPlayer; it is deleted when replaced or on cleanup.
		 */
		private File mCurrenPlayingFile_ = null;
		/**
		 * Once set, onCompletion ends the playback instead of being ignored.
		 */
		private boolean mDownloadComplete_ = false;
		private boolean mPlaying_ = false;
		/**
		 * Set by stopPlay or cleanup; the download loop checks it after every read and write.
		 */
		private boolean mAbortPlay_ = false;
		/**
		 * Bytes downloaded divided by 1000, truncated; 16384 bytes gives 16.
		 */
		private int mTotalKbRead_ = 0;

		public int playUrl(final String url) {
			mLogger_.debug("Player::PlayUrl : %s", url);
			int retVal = -1;
			try {
				// Runs on its own thread so the caller returns while the download and prepare()
				// happen.
				Runnable playRunnable = new Runnable() {
					@Override
					public void run() {
						try {
							downloadAudioIncrement(url);
						} catch (IOException e) {
							mLogger_.error(e);
							errorInPlaying("Player: failed to play:");
						}
					}
				};
				new Thread(playRunnable).start();
				mLogger_.debug("Player::Play Started :  %s", url);
				retVal = 0;
			} catch (Exception e) {
				mLogger_.error(e);
				errorInPlaying("failed to play:");
			}
			mLogger_.debug("Player::PlayUrl : %s, status:%d",  url, retVal);
			return retVal;
		}
		
		public int stopPlay() {
			mLogger_.debug("Player : stopPlay start");
			int retVal = -1;
			// Set first so playStopped below passes its check and the download loop stops.
			mAbortPlay_ = true;
			// mPlaying_ is set only after a MediaPlayer reported prepared, so stop is skipped on a
			// player that never got that far.
			if (mPlaying_) {
				mMediaPlayer_.stop();
			}
			// With the abort flag set, this fires playStopped on the callback and cleans up the
			// Player.
			playStopped();
			retVal = 0;
			mLogger_.debug("Player : stopPlay end : %d", retVal);
			return retVal;
		}

		/**
		 * Errors go only to the callback, if any; the lock stays with its holder.
		 */
		private void errorInPlaying(String msg) {
			mLogger_.debug("Player : errorInPlaying");
			if (mCallback_ != null) {
				mCallback_.errorInPlaying(msg);
			}
		}

		private void playStarted() {
			mLogger_.debug("Player: PlayStarted : callback : %d", new Date().getTime());
			if (mCallback_ != null)
				mCallback_.playStarted();
			mLogger_.debug("Player : playStarted done ");
		}

		/**
		 * The stopped callback fires only when the download has finished or was aborted. Cleanup
		 * runs only in those cases.
		 */
		private synchronized void playStopped() {
			mLogger_.debug("Player :: PlayStopped : callback %d", new Date().getTime());
			mLogger_.debug( "Player :playStopped callback: mDownloadComplete_=%b, mAbortPlay_=%b",
					mDownloadComplete_, mAbortPlay_);
			if (mDownloadComplete_ || mAbortPlay_) {
				mPlaying_ = false;
				mLogger_.debug("Player :: PlayStopped : callback to main : %d", new Date().getTime());
				if (mCallback_ != null) {
					mCallback_.playStopped();
				}
				cleanup();
			}
			mLogger_.debug("Player :playStopped done ");
		}

		private void createMediaPlayer() {
			mLogger_.debug("Player :createMediaPlayer start ");
			try {
				mMediaPlayer_ = new MediaPlayer();
				mMediaPlayer_
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								try {
									mLogger_.debug("Player :: onPrepared.");
									// Playback begins as soon as the player reports it is
									// prepared.
									mMediaPlayer_.start();
									if (!mPlaying_) {
										mPlaying_ = true;
									}
								} catch (Exception e) {
									mLogger_.error(e);
								}
							}
						});
				mMediaPlayer_
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mLogger_.debug("Player :: onCompletion.");
								// Reaching the end of a partial copy also lands here; playStopped
								// ignores it until the download is complete, and the next buffer
								// transfer resumes play.
								playStopped();
							}
						});
				mMediaPlayer_
						.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							@Override
							public void onBufferingUpdate(MediaPlayer mp,
									int percent) {
							}
						});

			} catch (Exception e) {
				mLogger_.error(e);
			}
			mLogger_.debug("Player :createMediaPlayer end ");
		}

		private void downloadAudioIncrement(String mediaUrl) throws IOException {

			mLogger_.debug("Player :downloadAudioIncrement start ");

			reset();
			
			// A leading slash marks a local path, which plays in one go without a download.
			if ( mediaUrl.startsWith("/")){
				createMediaPlayer();
				try {
					// Tries a file descriptor first; if that throws, the path itself is given to
					// the player.
					FileInputStream fis = new FileInputStream(mediaUrl);
					FileDescriptor fd = fis.getFD();
					mMediaPlayer_.setDataSource(fd);
				}catch(Exception ex){
					mLogger_.error("Player :: downloadAudioIncrement error in reading local file : ",ex);
					mMediaPlayer_.setDataSource(mediaUrl);
				}
				mMediaPlayer_.setAudioStreamType(AudioManager.STREAM_MUSIC);				
				mMediaPlayer_.prepare();
				mMediaPlayer_.start();
				playStarted();
				// Marked complete so that onCompletion reaches the callback and cleanup.
				mDownloadComplete_ = true;
			}
			else{				
				InputStream stream = null;
				FileOutputStream out = null;
				try {
					// UrlAgent picks the handler for the URL, and the body is read from its
					// response stream.
					IURLHandler urlHandler = UrlAgent.getUrlHandler(mediaUrl, mAppContext_, mLogger_);
					urlHandler.setProcessOutput(false);
					urlHandler.execute();
					stream = urlHandler.getResponseStream();
					
					
					// A null stream is only logged; the read below then throws and the catch
					// reports the error.
					if (stream == null){
						mLogger_.error("Player :: Unable to create InputStream for mediaUrl:%s",mediaUrl);
					}
	
					// playStarted fires once the request has gone through, before any audio is
					// buffered.
					playStarted();
	
					mDownloadMediaFile_ = File.createTempFile(
							"downloadingMedia_", ".dat");
					out = new FileOutputStream(mDownloadMediaFile_);
					// Reads in 16384-byte chunks, so one full chunk already reaches the threshold
					// of 16 in testMediaBuffer.
					byte buff[] = new byte[16384];
					int size = 0;
					int totalReadSoFar = 0;
					do {
						size = stream.read(buff);
						mLogger_.debug("Player :: Downloaded : size:%d", size);
						// A read of 0 or -1 ends the data.
						if (size <= 0 || mAbortPlay_) {
							break;
						}
						out.write(buff, 0, size);
						totalReadSoFar = totalReadSoFar + size;
						mTotalKbRead_ = (totalReadSoFar / 1000);
						// After each chunk this starts the first MediaPlayer, or swaps in a longer
						// copy when playback nears the end of the loaded one.
						testMediaBuffer();
						if (mAbortPlay_) {
							break;
						}
					} while (true);
					// Set even on abort, so a later onCompletion still runs playStopped in full.
					mDownloadComplete_ = true;
					// Unless playback was stopped, a final transfer loads the whole file.
					if (!mAbortPlay_) {
						fireDataFullyLoaded();
					}
					mLogger_.debug("Player :fireDataFullyLoaded ");
				} catch (Exception e) {
					mLogger_.error(e);
					errorInPlaying("Player: failed to play:");
				} finally {
					// Both streams are closed on every path, errors included.
					FileUtils.closeQuitely(stream, mLogger_);
					FileUtils.closeQuitely(out, mLogger_);
				}
			}
			mLogger_.debug("Player : downloadAudioIncrement end ");
		}

		private void testMediaBuffer() {
			mLogger_.debug("Player :testMediaBuffer ");
			if (mMediaPlayer_ == null) {
				mLogger_.debug("Player :testMediaBuffer mMediaPlayer_ is null");
				// The first player starts once 16 units (16,000 bytes) are in; with 16384-byte
				// chunks that happens after the first full chunk.
				if (mTotalKbRead_ >= 16) {
					mLogger_.debug("Player :testMediaBuffer mMediaPlayer_ is null and totalKbRead >= 16");
					try {
						startMediaPlayer();
					} catch (Exception e) {
						mLogger_.error(e);
					}
				}
			} else {
				// When 1000 ms or less of the loaded copy remains, the player is reloaded with
				// everything downloaded so far.
				if (mMediaPlayer_.getDuration()
						- mMediaPlayer_.getCurrentPosition() <= 1000) {
					mLogger_.debug("Player :testMediaBuffer calling transferBufferToMediaPlayer");
					transferBufferToMediaPlayer();
				}
			}
		}

		private void startMediaPlayer() {
			mLogger_.debug("Player :startMediaPlayer start.");
			try {
				File tempMediaFile = File.createTempFile("playingMedia",
						".dat");
				mLogger_.debug("Player :: startMediaPlayer : Copying from File : %s :: To file : %s", mDownloadMediaFile_.getName(),
								tempMediaFile.getName());
				// The player reads a separate copy, so the download file can keep growing.
				moveFile(mDownloadMediaFile_, tempMediaFile);
				mLogger_.debug("Player : startMediaPlayer : %d, %s", tempMediaFile.length(),
								tempMediaFile.getAbsolutePath());
				createMediaPlayer();
				mMediaPlayer_.setDataSource(tempMediaFile.getAbsolutePath());
				mMediaPlayer_.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer_.prepare();
				mMediaPlayer_.start();
				// Kept so the next transfer or cleanup can delete it.
				mCurrenPlayingFile_ = tempMediaFile;
			} catch (IOException e) {
				mLogger_.error(e);
			}
			mLogger_.debug("Player :startMediaPlayer end.");
		}

		private void transferBufferToMediaPlayer() {
			mLogger_.debug("Player :transferBufferToMediaPlayer start.");
			try {
				// State and position are taken before pausing so the new player can go on where
				// the old one was.
				boolean wasPlaying = mMediaPlayer_.isPlaying();
				int curPosition = mMediaPlayer_.getCurrentPosition();
				mLogger_.debug("Player : transferBufferToMediaPlayer : pausing MediaPlayer.");
				mMediaPlayer_.pause();
				File tempMediaFile = File.createTempFile(
						"playingMedia", ".dat");
				mLogger_.debug("Player :: transferBufferToMediaPlayer : Copying from File : %s :: To file : %s size=%d",
						mDownloadMediaFile_.getName(), tempMediaFile.getName(),mDownloadMediaFile_.length());
				moveFile(mDownloadMediaFile_, tempMediaFile);

				// The new player is in the field before the old one is released.
				MediaPlayer oldMediaPlayer = mMediaPlayer_;
				createMediaPlayer();
				oldMediaPlayer.release();
				mMediaPlayer_.setDataSource(tempMediaFile.getAbsolutePath());
				mMediaPlayer_.prepare();
				// Resumes at the same point, e.g. 5200 ms into the old copy becomes 5200 ms into
				// the new one.
				mMediaPlayer_.seekTo(curPosition);
				// The copy the old player read is no longer needed.
				FileUtils.deleteFile(mCurrenPlayingFile_);
				mCurrenPlayingFile_ = tempMediaFile;
				boolean isEndOfStreamReached = false;
				// If 1000 ms or less remains even in the new copy, it is started even when it was
				// paused before the swap.
				if (mMediaPlayer_.getDuration() - mMediaPlayer_.getCurrentPosition() > 1000) {
					isEndOfStreamReached = false;
				}else{
					isEndOfStreamReached = true;
				}
				if(wasPlaying || isEndOfStreamReached){
					mLogger_.debug("Player : transferBufferToMediaPlayer : starting MediaPlayer.");
					mMediaPlayer_.start();
				}
				
			} catch (Exception e) {
				mLogger_.error(e);
			}

		}

		private void fireDataFullyLoaded() {
			// A download that ended under 16 units with no player started, e.g. 12,000 bytes
			// giving 12, plays from scratch; otherwise the running player gets a final copy of the
			// full file.
			if (mTotalKbRead_ < 16 && mMediaPlayer_ == null) {
				startMediaPlayer();
			} else {
				transferBufferToMediaPlayer();
			}
		}

		private void moveFile(File oldLocation, File newLocation)
				throws IOException {

			// Writes the old file's current contents into the new one through
			// FileUtils.writeToFile; a missing source throws IOException.
			if (oldLocation.exists()) {
				FileInputStream fis = new FileInputStream(oldLocation);
				FileOutputStream fos = new FileOutputStream(newLocation, false);
				FileUtils.writeToFile(fis, fos, null, mLogger_);
			} else {
				throw new IOException(
						"Old location does not exist when transferring "
								+ oldLocation.getPath() + " to "
								+ newLocation.getPath());
			}
		}

		public void cleanup() {
			mLogger_.debug("Player : cleanup start ");
			try {
				// stop and release sit in a try so a failure there still lets the temp files be
				// deleted.
				if (mMediaPlayer_ != null) {
					mMediaPlayer_.stop();
					mMediaPlayer_.release();
					mMediaPlayer_ = null;
				}
			} catch (Exception e) {
				mLogger_.error(e);
			}

			FileUtils.deleteFile(mCurrenPlayingFile_);
			FileUtils.deleteFile(mDownloadMediaFile_);
			// reset clears mAbortPlay_, so it must run before the abort flag is set again below.
			reset();
			// The download loop must not go on once the player is cleaned up.
			mAbortPlay_ = true;
			mLogger_.debug("Player :cleanup end ");
		}
		
		private void reset(){
			// Drops the playing-file reference without deleting the file; mPlaying_ and
			// mDownloadMediaFile_ are left as they are.
			mDownloadComplete_ = false;
			mCurrenPlayingFile_ = null;
			mAbortPlay_ = false;
			mTotalKbRead_ = 0;
		}
	}	
}
