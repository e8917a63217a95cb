/*
 * AudioRecorder asks its lock holder to yield (false refuses), then reports lock loss, the
 * returned lock, and recording events.
 */
package com.cydara.cueme.platform.audio;

public interface IRecorderCallback
{
	public boolean relinquishRecorderLock();
	public void recorderLockRelinquished();
	public void recorderLockReacquired(Object lock);
	
	public void recordStarted();
	public void recordStopped();
	public void errorInRecording(String error);
}
