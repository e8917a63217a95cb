/*
 * Restarts the splash's video view each time playback completes, but only while the splash is
 * marked started and still holds a video view; stopSplash clears both, so a stop ends the loop,
 * and restart failures are only logged.
 */
package com.cydara.cueme.workbench.ui;

import android.media.MediaPlayer;

//restarts the splash video on completion so that it loops
final class VideoLoopListener implements MediaPlayer.OnCompletionListener {
	private VideoSplash splash;
	
	VideoLoopListener(VideoSplash splash) {
		this.splash = splash;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		if(splash.videoView != null && splash.started) {
			try {
				splash.logger.debug("CuemeVideoSplash : onCompletion() : looping video...");
				splash.videoView.start();
				splash.logger.debug("CuemeVideoSplash : onCompletion() : looping video...done");
			}catch(Exception ex) {
				splash.logger.error("CuemeVideoSplash : onCompletion() : looping video...exception : %s", ex);
			}
		}
	}
}
