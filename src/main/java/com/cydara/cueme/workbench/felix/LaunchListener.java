/*
 * Holds a static platform state and runs registered callbacks when it changes. setState records
 * the state; on Initialized it starts the init listener on a new thread, and on Ready it posts the
 * ready listener to the registered Handler or, without one, starts it on a new thread. Other
 * states only update the value that the is... methods test.
 */
package com.cydara.cueme.workbench.felix;

import android.os.Handler;

public class LaunchListener {
    protected static final int State_Starting = 1;

    protected static final int State_Initialized = 2;

    protected static final int State_Ready = 3;

    protected static final int State_Stopped = 4;

    private static Runnable mReadyListener_ = null;
    private static Runnable mInitListener_ = null;

    /**
     * Zero matches none of the four states, so every is... query returns false until setState
     * first runs.
     */
    private static int mPlatformState_ = 0;

    private static Handler uiHandler = null;

    protected static void setState(int aState) {
	mPlatformState_ = aState;
	switch (aState) {
	case State_Initialized:
	    if (mInitListener_ != null) {
		Thread t = new Thread(mInitListener_);
		t.start();
	    }
	    break;
	case State_Ready:
	    if (mReadyListener_ != null) {
		if (uiHandler != null) {
		    uiHandler.post(mReadyListener_);
		} else {
		    Thread t = new Thread(mReadyListener_);
		    t.start();
		}
	    }
	    break;
	}
    }

    /**
     * Replaces the ready listener but keeps any Handler set earlier through the two-argument
     * overload.
     */
    public static void registerOnReady(Runnable aListener) {
    	mReadyListener_ = aListener;
    }
    
    public static void registerOnReady(Runnable aListener, Handler handler) {
    	mReadyListener_ = aListener;
    	uiHandler = handler;
    }
    

    public static void registerOnInitialized(Runnable aListener) {
	mInitListener_ = aListener;
    }

    public static boolean isStarting() {
	return mPlatformState_ == State_Starting;
    }

    public static boolean isReady() {
	return mPlatformState_ == State_Ready;
    }

    public static boolean isStopped() {
	return mPlatformState_ == State_Stopped;
    }

    public static boolean isInitialized() {
	return mPlatformState_ == State_Initialized;
    }

}
