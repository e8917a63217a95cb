/*
 * Plays a raw "splash" video resource in a full-screen VideoView. initializeViewWithContext must
 * run first, then getSplashView builds the layout and video view, then startSplash sets the URI
 * and begins playback; stopSplash tears it down. The started flag and videoView field are shared
 * with VideoLoopListener, which restarts playback on completion while both are set.
 */
package com.cydara.cueme.workbench.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.cydara.cueme.extension.IContainerSplash;
import com.cydara.mmi.log.Logger;

public final class VideoSplash implements IContainerSplash {
	
	
	
	private Context context = null;
	Logger logger = null;
	private ViewGroup container = null;
	/**
	 * True from a successful startSplash until the next stopSplash; VideoLoopListener reads it to
	 * decide whether to loop.
	 */
	boolean started = false;
	/**
	 * Set by getSplashView and nulled by stopSplash only when the splash was started, so starting
	 * again after a stop needs a fresh getSplashView.
	 */
	VideoView videoView = null;
	
	public void initializeViewWithContext(Context applicationContext, Logger workbenchLogger) {
		this.context = applicationContext;
		logger = workbenchLogger;
	}
	
	public SplashType getType() {
		return SplashType.video;
	} 
	
	public final View getSplashView() {
		logger.debug("CuemeVideoSplash : getSplashView() : begin");
		// stopSplash only disposes a started splash, so a built but unstarted layout is simply
		// replaced below.
		if(container != null) {
			try {
				//if video control is already initialise then dispose it.
				logger.debug("CuemeVideoSplash : getSplashView() : cleanup existing video control...");
				stopSplash();
				logger.debug("CuemeVideoSplash : getSplashView() : cleanup existing video control...done");
			} catch(Exception ex) {
				logger.debug("CuemeVideoSplash : getSplashView() : cleanup existing video control...exception");
			}
		}
		
		try {
			RelativeLayout layout = new RelativeLayout(context);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(layoutParams);

			logger.debug("WorkbenchView : startShowingSplash() : adding video player...");

			//add video control
			VideoView vw = new VideoView(this.context);
			layout.addView(vw);

			vw.setOnCompletionListener(new VideoLoopListener(this));

			// addView without params gives the child RelativeLayout params, which is why this cast
			// works and why the view must be added before its params are read.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vw.getLayoutParams();
			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			this.videoView = vw;
			this.container = layout;
			
			logger.debug("WorkbenchView : initialize() : starting splash video...");
			return this.container;

		} catch(Exception ex) {
			// On failure started is cleared and null is returned, so the caller gets no view.
			this.started = false;
			logger.error("WorkbenchView : startShowingSplash() : adding video player exception %s", ex);
			logger.error(ex);
		}
		return null;
	}
	
	public final boolean startSplash() throws Exception{
		logger.debug("CuemeVideoSplash : startSplash() : begin");
		// Throws unless getSplashView has built the video view; a second call while already
		// started returns true without reloading.
		if(videoView == null) {
			throw new Exception("Video control is not initialized. Please call initialize before calling startSplash().");
		}
		//if splash is already started, then exit
		if( this.started == true) {
			logger.debug("CuemeVideoSplash : startSplash() : splash is already started.");
			return this.started;
		}
		
		logger.debug("CuemeVideoSplash : startSplash() : starting splash...");
		this.started = false;
		
		String resourceId = context.getPackageName();
		
		Uri video = Uri.parse("android.resource://" + resourceId + "/" + context.getResources().getIdentifier("splash", "raw",resourceId));
		videoView.setVideoURI(video);
		videoView.requestFocus();
		videoView.setZOrderOnTop(true);
		videoView.start();
		logger.debug("CuemeVideoSplash : startSplash() : starting splash...done");

		this.started = true;
		
		return this.started;
	}
	
	public final boolean stopSplash() {
		
		logger.debug("CuemeVideoSplash : stopSplash() : begin");
		// Disposal runs only for a started splash with a container; started is cleared in every
		// case and true is always returned, whether disposal succeeded or not.
		if(container != null && this.started ) {
			try {
				logger.debug("CuemeVideoSplash : stopSplash() : dispose video control...");
				container.removeAllViews();
				if(videoView!=null) {
					this.started = false;
					videoView.stopPlayback();
					videoView = null;
				}
				logger.debug("CuemeVideoSplash : stopSplash() : dispose video control...done");
			} catch(Exception ex) {
				logger.error("CuemeVideoSplash : stopSplash() : dispose video control...exception %s", ex) ;
			} catch(Error ex) {
				logger.error("CuemeVideoSplash : stopSplash() : dispose video control...error %s", ex) ;
			} finally {
				// container is dropped even when disposal throws, so a later getSplashView won't
				// try to dispose it again.
				container = null;
			}
		}
		
		this.started = false;
		logger.debug("CuemeVideoSplash : stopSplash() : end");
		return true;
	}
}
