/*
 * Notifications for a player lock holder: yielding, losing and regaining the lock, and playback
 * start, stop and errors.
 */
package com.cydara.cueme.platform.audio;

public interface IPlayerCallback
{
	public boolean relinquishPlayerLock();
	public void playerLockRelinquished();
	public void playerLockReacquired(Object lock);
	
	public void playStarted();
	public void playStopped();
	public void errorInPlaying(String error) ;
}
