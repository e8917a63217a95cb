package com.cydara.cueme.extension;

import android.content.Context;
import android.view.View;

import com.cydara.mmi.log.Logger;

public interface IContainerSplash {

	/**
	 * Tells the container which kind of view getSplashView returns.
	 */
	public enum SplashType {
		image,
		video,
		webview,
		custom
	}

	//this method is called by top level container to initialize the splash view
	public void initializeViewWithContext(Context context, Logger logger);

	public SplashType getType();

	//this method should return view instance back to the top level container to be added to view hierarchy
	public View getSplashView();

	//this method is called by top level container to start the splash
	public boolean startSplash() throws Exception;

	//this method is called by top level container when splash should be terminated
	public boolean stopSplash() throws Exception;
}
