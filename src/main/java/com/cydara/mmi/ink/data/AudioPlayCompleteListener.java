package com.cydara.mmi.ink.data;

/*
 * Acts as a listener to call back after the AudioPlayback.
 */
final class AudioPlayCompleteListener implements InkAudioPlayer.PlaybackListener {
	private InkHandler inkHandler;
	
	AudioPlayCompleteListener(InkHandler handler) {
		inkHandler = handler;
	}
	
	 /**
     * Called when audio playback is complete.
     */
    @Override
    public final void onQueueEmpty() {
    	inkHandler.logger.debug("audio Play complete ");
        inkHandler.onTaskComplete();
    }
}
