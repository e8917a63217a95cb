/*
 * Runs a full-screen camera capture screen. onCreate reads a JSON camera config from the params
 * map and stacks a SurfaceView preview under a toolbar, an optional viewfinder frame and a shutter
 * button. The inner Preview class opens the camera when its surface is created, restarts the
 * preview on every surface change or display rotation, and releases the camera when the surface
 * goes away. A shutter tap, a hardware key or a timer leads to autoFocus and then takePicture, or
 * straight to takePicture when the focus mode is not "auto". onPictureTaken rotates the JPEG,
 * optionally crops it to the viewfinder and scales it, hands the bytes to the provider callback
 * and finishes; mPreview_.mPreviewRunning_ gates every capture request.
 */
package com.cydara.cueme.platform.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements both camera callbacks so the activity itself is passed to autoFocus and takePicture,
 * and each capture path ends in onAutoFocus and onPictureTaken below.
 */
public class CameraActivity extends CuemeActivity implements Camera.AutoFocusCallback, Camera.PictureCallback
{
	/**
	 * Hex color strings in the form Color.parseColor accepts.
	 */
	private static final String COLOR_BLACK = "#000000";
	private static final String COLOR_BLUE = "#0000ff";
	private static final String COLOR_WHITE = "#ffffff";

	/**
	 * Assigned in Preview.surfaceCreated. It is set to null whenever it is released, by
	 * surfaceDestroyed, onPause and the close, info and exit clicks. surfaceChanged and onKeyDown
	 * call it directly, so they depend on surfaceCreated having opened a camera; any resulting
	 * exception is caught and logged.
	 */
	private Camera mCamera_ ;
	private Preview mPreview_ ;
	private ZoomControls mZoomControls_;
	/**
	 * Receives setActivity, capturedImage, previewClosed, cameraReleased and raiseUIEvent from
	 * this screen.
	 */
	private IProviderCallback mCameraProvider_ = null ;
	/**
	 * Last surface size given to surfaceChanged; getRotateAngle uses it there and again for the
	 * front-camera rotation in onPictureTaken.
	 */
	private int mHeight_ = 0 ;
	private int mWidth_ = 0 ;
	/**
	 * Requested output size, or -1 when pictureSize lacks width or height. onPictureTaken scales
	 * the final bitmap to it, and addViewFinder passes it to ViewfinderView.
	 */
	private int mPreferredWidth_ = -1;
	private int mPreferredHeight_ = -1;
    /**
     * Configured viewFinderSize. When both values are positive the toolbar root is transparent
     * (picture-frame mode), and cropToSize crops the captured picture to the on-screen frame.
     */
    private int mViewFinderWidth_ = -1 ;
    private int mViewFinderHeight_ = -1 ;     
    /**
     * -1 lets CameraUtils choose the camera. surfaceCreated overwrites it with the id actually
     * opened, which onPictureTaken then uses to read Camera.CameraInfo.
     */
    private int mCameraId_ = -1;
    /**
     * The zoom listeners keep this between 0 and mMaxZoomLevel_.
     */
    private int mCurrentZoomLevel_ = 0;
    private int mMaxZoomLevel_ = 0;
    private JSONObject mPictureSize_ = null;
    private String mFlashMode_ = null;
    /**
     * Delay in milliseconds before an automatic capture; any value of 0 or less means no timer.
     */
    private long mTimer_ = -1;
	/**
	 * After trimming, any value other than exactly "auto" makes a shutter tap skip autoFocus. For
	 * example, "AUTO" or "continuous-picture" take the picture directly, while " auto " still
	 * focuses first.
	 */
	private String mFocusType = "auto";
	/**
	 * Forced to true whenever pictureSize carries both width and height, and then passed on to
	 * CameraUtils.updateCameraConfig.
	 */
	private boolean mKeepRequestedResolution_ = false;
	private boolean mCropToSize_ = false;

	/**
	 * View ids exposed as constants so RelativeLayout rules such as LEFT_OF and RIGHT_OF can
	 * anchor siblings to them.
	 */
	public  static final int shutter_icon_bar_id = R.id.shutter_icon_bar_id;
	public  static final int shutter_icon_id = R.id.shutter_icon_id;
	public static final int toolbarRoot_id = R.id.toolbarRoot_id ;
	public static final int toolbar_id = R.id.toolbar_id ;
    public static final int toolbar_info_id = R.id.toolbar_info_id ;
    public static final int toolbar_close_id = R.id.toolbar_close_id ;
    public static final int toolbar_text_id = R.id.toolbar_text_id;
	public static final int overlay_image_layout_id = R.id.overlay_image_layout_id ;
	public static final int overlay_image_id = R.id.overlay_image_id ;
	
	@Override
	protected void onCreate(HashMap<String,Object> params)
	{
		
		// The logger is read first because every later step, including the config parsing, logs
		// through it.
		mLogger_ = (Logger) params.get("logger");
		mCameraProvider_ = (IProviderCallback) params.get("provider") ;
		JSONObject cameraConfig = (JSONObject) params.get("cameraConfig");
	    mLogger_.debug("CameraActivity :: onCreate : %s", cameraConfig);
		
		// When cameraConfig is null, every option keeps its field default and mCameraConfig_
		// stays null.
		if(cameraConfig != null)
		{
			// Stored before the options are read because addViewFinder and addBackgroundImage read
			// mCameraConfig_ rather than the local variable.
			mCameraConfig_ = cameraConfig;
			// Without the has() check, optInt would return 0 for a missing key and pin camera 0
			// instead of leaving -1.
			if(cameraConfig.has("cameraId"))
				mCameraId_  = cameraConfig.optInt("cameraId");
			
			//read keepRequestedResolution config
			mKeepRequestedResolution_ = cameraConfig.optBoolean("keepRequestedResolution", false);
			//read requested picture size
			mPictureSize_ = cameraConfig.optJSONObject("pictureSize");
			// Example: {"width":640,"height":480} gives a preferred size of 640x480 and forces
			// keepRequestedResolution. A pictureSize holding only a width leaves both preferred
			// values at -1, but mPictureSize_ is still handed to updateCameraConfig.
			if(mPictureSize_ != null && mPictureSize_.has("width") && mPictureSize_.has("height"))
			{
				 mPreferredWidth_ = mPictureSize_.optInt("width",-1);
				 mPreferredHeight_ = mPictureSize_.optInt("height",-1);
				 mKeepRequestedResolution_ = true;
				 mLogger_.debug("CameraActivity : updateCameraConfig() : preferredWidth=%d, preferredHeight=%d", mPreferredWidth_, mPreferredHeight_);
			}
		    
			mFlashMode_ = cameraConfig.optString("flashMode");

			mCropToSize_ = cameraConfig.optBoolean("cropToSize", false);
			
			JSONObject viewFinderSize = mCameraConfig_.optJSONObject("viewFinderSize");
			if(viewFinderSize != null)
			{
				mViewFinderWidth_ = viewFinderSize.optInt("width", -1);
				mViewFinderHeight_ = viewFinderSize.optInt("height", -1);
				mLogger_.debug("CameraActivity : updateCameraConfig() : mViewFinderWidth_=%d, mViewFinderHeight_=%d", mViewFinderWidth_, mViewFinderHeight_);
			}
			
	        // The default -1 keeps the timer off.
	        mTimer_ = cameraConfig.optLong("timer", -1);
	        mFocusType  = cameraConfig.optString("focusMode", "auto");
			
			mToolbarConfig_ = cameraConfig.optJSONObject("toolbar");
			// Parses the toolbar colors into mForegroundColor, mBackgroundColor and
			// mBackgroundAlpha before createToolbarView reads them below.
			initializeColors(mToolbarConfig_);
		}
		
		mLogger_.debug("CameraActivity :: onCreate :: cameraId : %s :: pictureSize : %s :: flash : %s",mCameraId_, mPictureSize_, mFlashMode_);
		
		// The preview is the first child of the FrameLayout, so it draws beneath everything added
		// later.
		mPreview_ = new Preview(getActivity());
        FrameLayout containerView = null ;

		//determine whether camerapreview container should treated as a picutre frame or full screen.
		boolean isPictureFrame = (mViewFinderWidth_ > 0) && (mViewFinderHeight_ > 0);
		
		
		// Background-image mode needs a backgroundImage string that is not blank; it changes both
		// the viewfinder placement and the stacking order below.
		String bgImageStr = (mCameraConfig_ != null) ? mCameraConfig_.optString("backgroundImage",null) : null;
	    boolean isBackgroundImageMode = ((bgImageStr != null) && (bgImageStr.trim().length() > 0));
	    
        // Create our Preview view and set it as the content of our
        // Activity
        containerView = new FrameLayout(getActivity());

		containerView.addView(mPreview_) ;
		
		// If building the overlays throws, the error is logged and the screen still shows the bare
		// preview, because containerView already holds mPreview_.
		try
		{
	        // add the toolbar.
	        RelativeLayout toolbarLayout = new RelativeLayout(getActivity());
	        
	        RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    toolbarLayout.setLayoutParams(toolbarLayoutParams); 
	        containerView.addView(toolbarLayout);
			
			// Defaults come from initializeColors or the field initial values; createToolbarView
			// may override them from its own spec.
			ViewGroup toolbarView = createToolbarView(mForegroundColor, mBackgroundColor, mBackgroundAlpha, isPictureFrame);
			
			if(toolbarView != null)
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				toolbarView.setLayoutParams(lp);
			}
			
			// -1 when there is no toolbar, so the BELOW rule is only added when there is a real id
			// to anchor to.
			int toolbarViewId = (toolbarView != null) ? toolbarView.getId() : -1;
			
			ViewGroup viewFinderView = addViewFinder();
			if(viewFinderView != null)
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				
				// With a background image, the viewfinder sits below the toolbar so the image is
				// not hidden. Otherwise the viewfinder fills the layout and is centered, and the
				// toolbar overlays it.
				if(isBackgroundImageMode && (toolbarViewId > 0))
				{
					lp.addRule(RelativeLayout.BELOW,toolbarViewId);
				}
				else
				{
					((RelativeLayout)viewFinderView).setGravity(Gravity.CENTER);
				}
				viewFinderView.setLayoutParams(lp);
			}
	   		
			// In a RelativeLayout, children added later draw on top. In background-image mode the
			// viewfinder is drawn over the toolbar; otherwise the toolbar is drawn over the
			// viewfinder.
			if(isBackgroundImageMode)
			{
		        
				//add toolbar and viewFinder
				if(toolbarView != null)
					toolbarLayout.addView(toolbarView);
				if(viewFinderView != null)
					toolbarLayout.addView(viewFinderView);
			}
			else
			{
				//add viewFinder and toolbar
				if(viewFinderView != null)
					toolbarLayout.addView(viewFinderView);
				if(toolbarView != null)
					toolbarLayout.addView(toolbarView);
			}
			
			// The shutter layer is added last so it sits on top of the other overlays and receives
			// taps.
			ViewGroup shutterIconLayout = addShutterIcon();
			if(shutterIconLayout != null)
			{
		        RelativeLayout.LayoutParams shutterIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				shutterIconLayout.setLayoutParams(shutterIconParams);
				toolbarLayout.addView(shutterIconLayout);
			}
		}
		catch(Exception e)
		{
			mLogger_.error("CameraActivity : onCreate() : adding toolbar exception %s", e);
		}

        saveContainerView(containerView);
        setContentView(containerView);
        
        // The provider is told about this activity only after the content view is set.
        mCameraProvider_.setActivity(this);
	}
    
	/**
	 * Builds a full-size layout whose gravity places the shutter at the right center in landscape
	 * and at the bottom center in portrait. The orientation is read once, when the layout is
	 * built.
	 */
	private ViewGroup addShutterIcon()
	{
		RelativeLayout iconBarLayout = new RelativeLayout(this.getActivity());
		iconBarLayout.setId(shutter_icon_bar_id);
		
		//set the gravity
		int orientation = getActivity().getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
			iconBarLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		else
			iconBarLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		
		// Stored in the shutterIcon field so the timer thread in scheduleTimerIfAny can change its
		// icon later; addTimer also assigns this field.
		shutterIcon = new ImageButton(this.getActivity()) ;
		shutterIcon.setId(shutter_icon_id);
		
		//set the background
		shutterIcon.setBackgroundDrawable(getBitmapDrawable(R.drawable.camerashutter));
		RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A right margin of 20 raw pixels; it is not scaled by density.
		params.setMargins(0, 0, 20, 0);
		shutterIcon.setLayoutParams(params);
		
		shutterIcon.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				
				// The capture work goes through runOnUiThread on Application.getContext(), the
				// same path the timer thread uses.
				Application.getContext().runOnUiThread(new Runnable()
				{
				public void run() 
				{
					try
					{
						// The icon switches to its active image before the capture starts; if that
						// fails, it is logged and the capture still proceeds.
						shutterIcon.setBackgroundDrawable(getBitmapDrawable(R.drawable.camerashutter_active));
					}
					catch(Exception e)
					{
						mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s",e.toString());
					}

					try
					{

						// A false flag means the preview has not started yet or a capture is
						// already in flight, so the tap is ignored.
						if(mPreview_.mPreviewRunning_)
						{
							mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");
							
							// check whether it is continuous-picture mode or not.
							// if it is not continuous picture mode. call autoFocus. If it is true send picture capture request directly.
							
							if((mFocusType != null) && (!mFocusType.trim().equals("auto")))
							{
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : non auto-focus mode. taking picture directly...");
								
								Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
								{
									
									@Override
									public void onShutter()
									{
										mLogger_.debug("CameraActivity : onClick()#shutterIcon : shutter callback arrived....");
									}
								};
								
								// The flag is cleared before takePicture so that a second tap, or
								// a later onAutoFocus, sees the preview as stopped and does
								// nothing.
								mPreview_.mPreviewRunning_ = false;
								mCamera_.takePicture(shutterCallback, null, CameraActivity.this);
								
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : non auto-focus mode. taking picture directly...done");
							}
							else
							{
								// In "auto" mode the flag stays set here; onAutoFocus clears it
								// and takes the picture.
								mCamera_.autoFocus(CameraActivity.this);
							}
							mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
						}
						else
						{
							mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
						}
					}
					catch(Exception e)
					{
						mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s",e.toString());
						mLogger_.error(e);
					}
					catch(Throwable t)
					{
						mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s",t.toString());
						mLogger_.error(t);
					}
					
				}
				});
				
			}
		});
		
		iconBarLayout.addView(shutterIcon) ;
		
		//if scheduling timer, then disable the shutterIcon button.
		if(mTimer_ > 0)
		{
			shutterIcon.setEnabled(false);
			shutterIcon.setVisibility(View.INVISIBLE);
		}
		
		return iconBarLayout;
	}

	/**
	 * Decodes the base64 backgroundImage into an ImageView added over the container. In landscape
	 * it is padded 60dp at the top and 80dp on the right.
	 */
	private void addBackgroundImage(FrameLayout containerView)
	{
		mLogger_.debug("CameraActivity : addBackgroundImage() : begin");
		
		if(mCameraConfig_ == null)
		{
			mLogger_.error("CameraActivity : addBackgroundImage() : No camera config.");
			return;
		}
			
		
		Activity activity = this.getActivity();
		String bgImageStr = mCameraConfig_.optString("backgroundImage",null);
		if((bgImageStr == null) || (bgImageStr.trim().length() <= 0))
		{
			mLogger_.error("CameraActivity : addBackgroundImage() : No background image set.");
			return;
		}
			
		// Strips a data URI prefix, so "data:<type>;base64,<payload>" becomes "<payload>"; a
		// string without a comma after "data:" is decoded as it stands.
		if(bgImageStr.startsWith("data:"))
		{
			 int index = bgImageStr.indexOf(',');
			 if(index > 0)
				 bgImageStr = bgImageStr.substring(index + 1);
		}

		try
		{
		  // Density converts dp to pixels through scale(); for example, at density 2.0, 60dp
		  // becomes 120px.
		  float pixelsPerDP = getActivity().getResources().getDisplayMetrics().density;
		  // Base64.decode throws IllegalArgumentException on malformed input, which the catch
		  // below logs. decodeByteArray returns null for bytes it cannot decode.
		  byte[] data = Base64.decode(bgImageStr, Base64.DEFAULT);
		  if(data != null)
		  {
			  mLogger_.debug("CameraActivity : addBackgroundImage() : adding background image...");
			  Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length) ;
			  ImageView imageView = new ImageView(activity);
			  imageView.setImageBitmap(bitmap);
			  imageView.setAdjustViewBounds(true);
			  imageView.setScaleType(ScaleType.FIT_CENTER);
			 
			  //set the padding 
			  RelativeLayout relativeLayout = new RelativeLayout(getActivity()); 
			  RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			  int orientation = getActivity().getResources().getConfiguration().orientation;
			  if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
			  {
				  relativeLayout.setPadding(scale(0,pixelsPerDP),scale(60,pixelsPerDP),scale(80,pixelsPerDP),scale(0,pixelsPerDP));  
			  }
			  else
			  { 
				  relativeLayout.setPadding(scale(0,pixelsPerDP),scale(0,pixelsPerDP),scale(0,pixelsPerDP),scale(0,pixelsPerDP));
			  }
			  relativeLayout.setLayoutParams(params);
			 
			  
			  RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			  imageView.setLayoutParams(imageViewParams);
			  relativeLayout.addView(imageView);
			  
			  containerView.addView(relativeLayout) ;
			 
			  mLogger_.debug("CameraActivity : addBackgroundImage() : adding background image...done");
		  }
		}
		catch(Exception e)
		{
			mLogger_.error("CameraActivity : addBackgroundImage() : exception " + e.toString());
		}
		
		mLogger_.debug("CameraActivity : addBackgroundImage() : end");
		
	}

	/**
	 * Returns a layout holding a ViewfinderView, or null in these cases: there is no config; there
	 * is neither a viewFinderSize nor a backgroundImage key; or no positive size and no decodable
	 * image result.
	 */
	private ViewGroup addViewFinder()
	{
		mLogger_.debug("CameraActivity : addViewFinder() : begin");
		
		if(mCameraConfig_ == null)
		{
			mLogger_.error("CameraActivity : addViewFinder() : No camera config.");
			return null;
		}
			
		
		String bgImageStr = mCameraConfig_.optString("backgroundImage",null);

		
		JSONObject viewFinderConfig = mCameraConfig_.optJSONObject("viewFinderSize"); 
		
		
		if(viewFinderConfig == null)
		{
			// A backgroundImage key, even a blank one, stands in for a missing viewFinderSize with
			// an empty spec. Its -1 sizes then lead to the null return below unless a bitmap is
			// decoded.
			if(bgImageStr != null)
			{
				viewFinderConfig = new JSONObject();
			}
			else
			{
				mLogger_.error("CameraActivity : addViewFinder() : No viewFinder spec found.");
				return null;
			}
		}
		
		int viewFinderWidth = viewFinderConfig.optInt("width", -1);
		int viewFinderHeight = viewFinderConfig.optInt("height", -1);
		
		
		// Defaults to true when the key is absent.
		Boolean scaleBackgroundImage = mCameraConfig_.optBoolean("scaleBackgroundImage",true);
		Bitmap backgroundBitmap = null;
		if((bgImageStr != null) && (bgImageStr.trim().length() > 0))
		{
			if(bgImageStr.trim().startsWith("data:"))
			{
				 int index = bgImageStr.indexOf(',');
				 if(index > 0)
				 bgImageStr = bgImageStr.substring(index + 1);
			}
			
			// This decode sits outside the try below, so a Base64 exception here reaches the catch
			// in onCreate and skips the rest of the overlays.
			byte[] data = Base64.decode(bgImageStr, Base64.DEFAULT);
			backgroundBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			
			
		}
		
		if(backgroundBitmap != null)
		{
			// The image's dimensions replace the configured size. For example, a 300x200 config
			// with a 400x250 image yields 400x250. mViewFinderWidth_ and mViewFinderHeight_ keep
			// the config values, and onPictureTaken reads those.
			viewFinderWidth = backgroundBitmap.getWidth();
			viewFinderHeight = backgroundBitmap.getHeight();
		}

		// Passes only when both dimensions are positive or a bitmap was decoded.
		if(!(((viewFinderWidth > 0) && (viewFinderHeight > 0)) || (backgroundBitmap != null)))
		{
			mLogger_.debug("CameraActivity : addViewFinder() : end");
			return null;
		}
		
		try
		{
			Size viewFinderSize = new Size(viewFinderWidth, viewFinderHeight);
			Size preferredImageSize = null;
			if((mPreferredWidth_ > 0) && (mPreferredHeight_ > 0))
				preferredImageSize = new Size(mPreferredWidth_, mPreferredHeight_);
			
			RelativeLayout viewFinderLayout = new RelativeLayout(getActivity()); 

			// The sixth argument is Color.WHITE when a background image exists, and otherwise the
			// toolbar alpha value (120 by default).
			int color = (backgroundBitmap != null) ? Color.WHITE : mBackgroundAlpha;
			// Kept in a field because onPictureTaken reads its frame rectangle to crop the
			// capture.
			mViewFinder_ = new ViewfinderView(this.getActivity(), mLogger_, preferredImageSize, viewFinderSize, mBackgroundColor, color, backgroundBitmap, scaleBackgroundImage);
			viewFinderLayout.addView(mViewFinder_);
			
			return viewFinderLayout;
		}
		catch(Exception e)
		{
			mLogger_.error("CameraActivity : addViewFinder() : exception " + e.toString());
		}
		
		mLogger_.debug("CameraActivity : addViewFinder() : end");
		
		return null;
		
	}
	
	/**
	 * Builds an alternative centered shutter layer. Its click always goes through autoFocus
	 * whatever the focus mode, and with a timer the button is disabled but stays visible.
	 */
	private void addTimer(FrameLayout containerView)
	{
        // add the toolbar. 
        RelativeLayout toolbarLayout = new RelativeLayout(this.getActivity());
        toolbarLayout.setGravity(Gravity.CENTER);
        
        RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    toolbarLayout.setLayoutParams(toolbarLayoutParams); 
        
		//right shutter icon 
		shutterIcon = new ImageButton(this.getActivity()) ;

		shutterIcon.setBackgroundDrawable(this.getBitmapDrawable(R.drawable.camerashutter));
		RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 20, 0);
		shutterIcon.setLayoutParams(params);
		
		shutterIcon.setOnClickListener(new android.view.View.OnClickListener()
		{
			
			@Override
			public void onClick(final View v)
			{
				
				 Application.getContext().runOnUiThread(new Runnable()
				 {
				    public void run() 
				    {
						try
						{
							
							shutterIcon.setBackgroundDrawable(getBitmapDrawable(R.drawable.camerashutter_active));
						}
						catch(Exception e)
						{
							mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s",e.toString());
						}

						
						try
						{
							
							if(mPreview_.mPreviewRunning_)
							{
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");
								mCamera_.autoFocus(CameraActivity.this);
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
							}
							else
							{
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
							}
						}
						catch(Exception e)
						{
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s",e.toString());
							mLogger_.error(e);
						}
						catch(Throwable t)
						{
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s",t.toString());
							mLogger_.error(t);
						}
						
					}
				});
			}
			
		});
		
		toolbarLayout.addView(shutterIcon) ;

		if(mTimer_ > 0)
		{
			shutterIcon.setEnabled(false);
		}
		
		containerView.addView(toolbarLayout);
	}

	/**
	 * Decodes a drawable resource and wraps it in a BitmapDrawable bound to the activity's
	 * resources.
	 */
	private BitmapDrawable getBitmapDrawable(int id)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(this.getActivity().getResources(),id);
		BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(),bitmap);
		return drawable;
	}
	
	private BitmapDrawable getBitmapDrawable(String strId)
	{
		// The string overload delegates the lookup to ViewHelper, passing this class and activity.
		return ViewHelper.getBitmapDrawable(strId, this.getClass(), this.getActivity(), true);
	}
	
	/**
	 * Adds ZoomControls at the right center. A non-null mZoomControls_ is what makes
	 * surfaceChanged wire up the zoom listeners; while it is null the zoom block there is skipped.
	 */
	private void addZoomControls(FrameLayout containerView)
	{
		// ZOOM CONTROLS
        RelativeLayout relativeLayout = new RelativeLayout(this.getActivity());
        relativeLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)); 
        mZoomControls_ = new ZoomControls(getActivity()) ;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 10);
        mZoomControls_.setLayoutParams(params);
		relativeLayout.addView(mZoomControls_);
		containerView.addView(relativeLayout);
	}

	/**
	 * Adds a top-right exit button that releases the camera and then finishes.
	 */
	private void addExitButton(FrameLayout containerView)
	{
		 // Exit Button
        RelativeLayout exitLayout = new RelativeLayout(this.getActivity());
        exitLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
        exitLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)); 
		ImageButton exitButton = new ImageButton(this.getActivity());
		exitButton.setBackgroundDrawable(this.getBitmapDrawable(R.drawable.close));
		RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 20, 0);
		exitButton.setLayoutParams(params);
		exitLayout.addView(exitButton) ;
		
		exitButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setting mCamera_ to null here makes surfaceDestroyed skip its own stopPreview,
				// release and previewClosed, so previewClosed is reported once.
				if(mCamera_ != null)
				{
					mLogger_.debug("camera relesed");
					mCamera_.release();
					mCamera_ = null;
					mCameraProvider_.previewClosed() ;
				}
				finish();
			}
		});
		
		containerView.addView(exitLayout);
	}
	
	/**
	 * Back is consumed with a toast. Center, camera and menu keys start autoFocus, which leads to
	 * a picture through onAutoFocus whatever the focus mode. If the camera is gone, the exception
	 * is logged and false is returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		mLogger_.debug("Key Pressed : %d", keyCode);
		try
		{
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				Toast.makeText(Application.getContext(), "back button is disabled !! Use close button to go back", Toast.LENGTH_LONG).show();
				return true ;
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_MENU)
			{
				mCamera_.autoFocus(CameraActivity.this);
				mLogger_.debug("Camera Button Clicked.") ;
				return true ;
			}
		}
		catch(Exception e)
		{
			mLogger_.error(e);
		}
		return false;
	}	
	
	
	
	@Override
	protected void onDestroy()
	{
        // Only delegates to the base class; the camera is released through the surface and pause
        // paths.
        super.onDestroy();
    }

	
	/**
	 * SurfaceView whose holder callbacks drive the camera's lifetime: open on create, restart on
	 * change, release on destroy.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback
	{
		private SurfaceHolder mHolderReference_;
		private boolean mPreviewRunning_ ;
		/**
		 * Last landscape and portrait rotations seen by the orientation listener. Both start at 0.
		 */
		protected int mLastRotationLandscape_ = 0;
		protected int mLastRotationPortrait_ = 0;
		private OrientationEventListener mOrientationEventListener_;
		
		Preview(Context context)
		{
			super(context);
			
			// Install a SurfaceHolder.Callback so we get notified when the
	        // underlying surface is created and destroyed.
	        SurfaceHolder holder = getHolder();
	        holder.addCallback(this);
	        // SURFACE_TYPE_PUSH_BUFFERS was required for camera preview surfaces on early Android
	        // releases; newer releases set it automatically and ignore the call.
	        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	
	    public void surfaceCreated(SurfaceHolder holder)
	    {
	    	mLogger_.error("CameraActivity : surfaceCreated() : Begin");
	    	try
	    	{
	    		CuemeCamera camera = null;
	    		// -1 asks CameraUtils for a default camera; otherwise the configured id is
	    		// requested.
	    		if(mCameraId_ == -1)
	    			camera = CameraUtils.getCamera(mLogger_);
	    		else
	    			camera = CameraUtils.getCamera(mCameraId_,mLogger_);
	    		
	    		if(camera != null)
	    		{
	    			mCamera_ = camera.getCamera();
	    			// Records the id actually opened so onPictureTaken can look up its facing and
	    			// orientation.
	    			mCameraId_ = camera.getCameraId();
	    		}
	    		
	    		// The holder is kept so the orientation listener can call surfaceChanged itself.
	    		mHolderReference_ = holder;
	    		
				// Re-runs surfaceChanged once per rotation change within each axis, so a flip
				// between ROTATION_90 and ROTATION_270, which leaves width and height unchanged,
				// still re-applies the display orientation. Starting at ROTATION_0, turning to 90
				// triggers once, and turning back to 0 does not, because the portrait value is
				// still 0.
				mOrientationEventListener_ = new OrientationEventListener(getBaseContext(),SensorManager.SENSOR_DELAY_NORMAL) {
					
					@Override
					public void onOrientationChanged(int orientation)
					{
						Display display = CameraUtils.getDisplayService();
						int rotation = display.getRotation();
						Point size = CameraUtils.getSize(display);
						if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
						{
							if(rotation != mLastRotationLandscape_)
							{
								mLastRotationLandscape_ = rotation;
								surfaceChanged(mHolderReference_, PixelFormat.RGB_565, size.x, size.y);
							}
						}
						if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
						{
							if(rotation != mLastRotationPortrait_)
							{
								mLastRotationPortrait_ = rotation;
								surfaceChanged(mHolderReference_, PixelFormat.RGB_565, size.x, size.y);
							}
						}
						
					}
				};
				
				mOrientationEventListener_.enable();
				// Compared case-insensitively here, unlike the exact "auto" test in the shutter
				// click.
				boolean isContinuousPictureMode = ((mFocusType != null) && (mFocusType.trim().equalsIgnoreCase("continuous-picture")));
				mLogger_.error("CameraActivity : surfaceCreated() : isContinuousPictureMode=" + isContinuousPictureMode);
				//now set the parameters again.CameraParameters refreshed. The preview will start.
				CameraUtils.updateCameraConfig(mCamera_,  mPictureSize_, mFlashMode_, ImageFormat.JPEG, mLogger_, mKeepRequestedResolution_, isContinuousPictureMode);
		        mCamera_.setPreviewDisplay(holder);

		        //if scheduled, then call autoFocus  after specified period of time
		        scheduleTimerIfAny();
	    	}
	    	catch(Exception e)
	    	{
	    		mLogger_.error("CameraActivity : surfaceCreated() : exception : %s",e.toString());
	    		mLogger_.error(e);
	    	}
	    	mLogger_.error("CameraActivity : surfaceCreated() : end");
	    }
	
	    /**
	     * Disables the orientation listener so it stops calling surfaceChanged on a dead holder,
	     * then stops the preview, clears the flag, releases the camera and reports previewClosed.
	     * The finally block sets mCamera_ to null even when release throws. If a button or onPause
	     * already released the camera, nothing is reported here.
	     */
	    public void surfaceDestroyed(SurfaceHolder holder)
	    {
    		mLogger_.error("CameraActivity : surfaceDestroyed() : Begin");
    		try
    		{
    			mOrientationEventListener_.disable();
    			if(mCamera_ != null)
    			{
    				// Surface will be destroyed when we return, so stop the preview.
    	            // Call stopPreview() to stop updating the preview surface.
    				mCamera_.stopPreview();
    				this.mPreviewRunning_ = false ; 
    	            // Important: Call release() to release the camera for use by other
    	            // applications. Applications should release the camera immediately
    	            // during onPause() and re-open() it during onResume()).
    				mCamera_.release();
    				mCameraProvider_.previewClosed() ;
    			}
    		}
    		catch(Exception e)
    		{
    			mLogger_.error("CameraActivity : surfaceDestroyed() : exception : %s",e.toString());
    			mLogger_.error(e);
    		}
    		catch(Throwable t)
    		{
    			mLogger_.error("CameraActivity : surfaceDestroyed() : throwable exception : %s",t.toString());
    			mLogger_.error(t);
    		}
    		finally
    		{
	    		mCamera_ = null;
    		}
    		mLogger_.error("CameraActivity : surfaceDestroyed() : End");
	    }
	
	    /**
	     * Called by the system and by the orientation listener. It stores the size, stops the
	     * preview, sets the display orientation, wires the zoom, and restarts the preview. The
	     * running flag turns true only when startPreview returns without throwing.
	     */
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	    {
	    	mLogger_.error("CameraActivity : surfaceChanged() : Begin");
	    	
	    	try
	    	{
	    		mHeight_ = height ;
	    		mWidth_ = width ;
	            mLogger_.debug("SurfaceChanged : format : %d, width : %d, height : %d", format, width, height);
	    		
	            try
	            {
		            if(mCamera_ != null)
		            {
		            	mCamera_.stopPreview();
		            	mPreviewRunning_ = false ; 
		            	
		            }
	            }
	    		catch(Exception e)
	    		{
	    			mLogger_.error("CameraActivity : surfaceChanged() : stopPreview exception : %s",e.toString());
	    			mLogger_.error(e);
	    		}
	            
	            Display display = CameraUtils.getDisplayService();
	            Point p = new Point();
	            display.getSize(p);
	            mLogger_.debug("display : size : %s, orientation : %d", p.toString(), display.getRotation());
	            
	            // A result of -1 from CameraUtils.getRotateAngle leaves the current display
	            // orientation as it is.
	            int rotation = CameraUtils.getRotateAngle(mWidth_,mHeight_, display.getRotation());
	    		
	    		if(rotation != -1)
	    			mCamera_.setDisplayOrientation(rotation); 
	            
	    		// This params object is captured by both zoom listeners. Each surfaceChanged
	    		// installs new listeners bound to a fresh copy, which also carries the zoom level
	    		// into later setParameters calls.
	    		Camera.Parameters params = mCamera_.getParameters();
	            if(params.isZoomSupported() && mZoomControls_ != null)
	            {
	            	mMaxZoomLevel_ = params.getMaxZoom(); 
	            	boolean isSmoothZoomSupported = params.isSmoothZoomSupported();
	            	mLogger_.debug("smooth zoom supported : %b, Max zoom value : %d",isSmoothZoomSupported,mMaxZoomLevel_);
	            	
	            	mZoomControls_.setIsZoomInEnabled(true);
	            	mZoomControls_.setIsZoomOutEnabled(true);
	            	
	            	mZoomControls_.setOnZoomInClickListener(
	            			new View.OnClickListener()
	            	{
	            		@Override
	            		public void onClick(View v)
	            		{
	            			try
	            			{
	            				// Example: with a maximum of 30 and the level at 0, each zoom-in
	            				// tap steps through 1 to 30, and further taps leave the level at
	            				// 30.
	            				if(mCurrentZoomLevel_ < mMaxZoomLevel_)
	            				{
	            					mCurrentZoomLevel_++;

	            					// Smooth zoom animates to the level; otherwise the level is
	            					// written into the parameters and applied.
	            					if(params.isSmoothZoomSupported())
	            						mCamera_.startSmoothZoom(mCurrentZoomLevel_);
	            					else
	            					{
	            						params.setZoom(mCurrentZoomLevel_);
	            						mCamera_.setParameters(params);
	            					}
	            				}
	            				mLogger_.debug("Current zoom level : %d",mCurrentZoomLevel_);
	            			}
	            			catch(Exception e)
	            			{
	            				mLogger_.error(e);
	            			}
	            		}
	            	});
	            	mZoomControls_.setOnZoomOutClickListener(
	            			new View.OnClickListener()
	            	{
	
	            		@Override
	            		public void onClick(View v)
	            		{
	            			try
	            			{
	            				if(mCurrentZoomLevel_ > 0)
	            				{
	            					mCurrentZoomLevel_--;
	            					if(params.isSmoothZoomSupported())
	            						mCamera_.startSmoothZoom(mCurrentZoomLevel_);
	            					else
	            					{
	            						params.setZoom(mCurrentZoomLevel_);
	            						mCamera_.setParameters(params);
	            					}
	            				}
	            				mLogger_.debug("Current zoom level : %d",mCurrentZoomLevel_);
	            			}
	            			catch(Exception e)
	            			{
	            				mLogger_.error(e);
	            			}
	            		}
	            	});
	            }
	            else if(mZoomControls_ != null)
	            {
	            	// Zoom controls are hidden when the camera cannot zoom.
	            	mZoomControls_.setVisibility(View.GONE);
	            }
	        		
	            // The preview starts only after orientation and zoom are set; the flag below then
	            // lets captures through.
	            mCamera_.startPreview();
	    		this.mPreviewRunning_ = true ;
	    	}
			catch(Exception e)
			{
				mLogger_.error("CameraActivity : surfaceChanged() : Exception : %s",e.toString());
				mLogger_.error(e);
			}
			catch(Throwable t)
			{
				mLogger_.error("CameraActivity : surfaceChanged() : Throwable Exception : %s",t.toString());
				mLogger_.error(t);
			}
	    	
	    	mLogger_.error("CameraActivity : surfaceChanged() : End");
		}
		
	}
	
	/**
	 * Shared by addShutterIcon, addTimer and the timer thread; it stays null until one of the two
	 * layouts is built.
	 */
	ImageButton shutterIcon = null;
	
	/**
	 * When mTimer_ is positive, a background thread sleeps that many milliseconds and then posts
	 * the same capture as a tap, always through autoFocus. For example, with a timer of 3000 it
	 * fires about three seconds after surfaceCreated. An interrupted sleep is ignored, so the
	 * capture then proceeds early.
	 */
	void scheduleTimerIfAny()
	{
		if(mTimer_ > 0)
		{
			Thread t = new Thread(new Runnable()
			{
				
				@Override
				public void run()
				{
					try
					{Thread.sleep(mTimer_);}catch(Exception e){}
					
					Application.getContext().runOnUiThread(new Runnable()
					{
					public void run() 
					{
						try
						{
							shutterIcon.setBackgroundDrawable(getBitmapDrawable(R.drawable.camerashutter_active));
						}
						catch(Exception e)
						{
							mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s",e.toString());
						}
	
						
						try
						{
							// If the preview is not running when the timer fires, for example
							// because a capture already started, the timed capture is skipped.
							if(mPreview_.mPreviewRunning_)
							{
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");
								mCamera_.autoFocus(CameraActivity.this);
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
							}
							else
							{
								mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
							}
						}
						catch(Exception e)
						{
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s",e.toString());
							mLogger_.error(e);
						}
						catch(Throwable t)
						{
							mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s",t.toString());
							mLogger_.error(t);
						}
						
					}
					});
					
				}
			});
			
			t.start();
		}
	}
	
	
	/**
	 * Takes the picture whether or not focusing succeeded. The flag check stops a second capture
	 * when another path already started one, and the camera passed to the callback is the one
	 * used.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		mLogger_.debug("onAutoFocus() : Begin : Calling Take Picture...");
		
		Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
		{
			
			@Override
			public void onShutter()
			{
				mLogger_.debug("shutterCallback : onShutter() : callback arrived.");
			}
		};
		
		// A capture is already in flight when the preview is not running.
		if(!mPreview_.mPreviewRunning_)
		{
			mLogger_.debug("onAutoFocus() : capture already in progress.");
			return;
		}
		
		//mark the camera preview as stopped while the picture is taken.
		mPreview_.mPreviewRunning_ = false;
		
		camera.takePicture(shutterCallback,null,this);
	}

	
	/**
	 * Receives the JPEG bytes. It works out the rotation, decodes and rotates the image, crops
	 * and/or scales it, re-encodes it at quality 100 and hands it to the provider. The finally
	 * block finishes the activity in every case, so an exception before capturedImage closes the
	 * screen without delivering an image.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		try
		{
			mLogger_.debug("CameraActivity : onPictureTaken() : Begin");
			
			int degrees = 0; 
			int rotation = CameraUtils.getDisplayService().getRotation(); 
			Camera.CameraInfo info = null;
			if(mCameraId_ != -1)
			{
				info = new Camera.CameraInfo();
				Camera.getCameraInfo(mCameraId_, info);
			}
			
		    mLogger_.debug("onPictureTaken: picture captured...");
            Matrix m = new Matrix() ;
            mLogger_.debug("onPictureTaken:: rotation: %d", rotation);
            // Maps the Surface rotation constant to degrees; for example, ROTATION_90 becomes 90,
            // and any unknown value becomes 0.
            switch(rotation)
            {
            	case Surface.ROTATION_0:
            		degrees = 0;
            		break;
        		case Surface.ROTATION_90:
                    degrees = 90; 
                    break;
        		case Surface.ROTATION_180:
                    degrees = 180; 
                    break;
        		case Surface.ROTATION_270:
                    degrees = 270; 
                    break;
                default:
                    degrees = 0 ; 
                    break;
                    
            }
            
            try
            {
            	{
                	    // Any Throwable in this block is logged, and rotation keeps its previous
                	    // value, the raw Surface rotation constant.
                	    mLogger_.debug("onPictureTaken: camearInfo : id="+info.facing + " orientation=" + info.orientation +" degrees=" + degrees);
            		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            		{
            			mLogger_.debug("onPictureTaken: front-camera : calculating rotation...");
            			// Front camera: for example, sensor orientation 270 with 90 degrees gives
            			// (360 - 360 % 360) % 360 = 0, so 0 is passed on. With 0 degrees it gives
            			// 90, so 1 is passed on. The quotient result/90 goes to getRotateAngle in
            			// the same slot that surfaceChanged fills with a display rotation.
            			int result = (360 - (info.orientation  + degrees) % 360) % 360;
            			rotation = CameraUtils.getRotateAngle(mWidth_, mHeight_, result/90);
            			mLogger_.debug("onPictureTaken: front-camera : calculating rotation...rotation=" + rotation);
            		}
            		else
            		{
                        // back-facing
                        rotation = (info.orientation - degrees + 360) % 360;
                        mLogger_.debug("onPictureTaken: back-camera : calculating rotation...rotation=" + rotation);
            		}
            		
                	mLogger_.debug("onPictureTaken: After checking camera facing rotation: %d", rotation);

            	}
            }
            catch(Throwable t)
            {
            	mLogger_.error(t);
            }

            Bitmap ds = null;
            // A rotation of -1 skips all image processing, and the original bytes go to the
            // provider.
            if(rotation != -1)
            {
            	m.postRotate(rotation);
                Bitmap capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
  	              
                int imageHeight = capturedBitmap.getHeight();
                int imageWidth = capturedBitmap.getWidth();
                mLogger_.debug("CameraActivity : onPictureTaken() : Image width = %d, height = %d, ", imageWidth, imageHeight);
                // Builds the rotated copy using the matrix, with filtering on.
                ds = Bitmap.createBitmap(capturedBitmap, 0, 0, imageWidth, imageHeight, m, true);
                
                
                // Cropping needs cropToSize and a configured viewfinder size; the crop rectangle
                // comes from the on-screen frame of mViewFinder_.
                if((ds != null) && (mCropToSize_) && (mViewFinderWidth_ > 0) && (mViewFinderHeight_ > 0))
                {
                	  mLogger_.debug("CameraActivity : onPictureTaken() : croppping imge...");
                	  Size capturedPictureSize = new Size(ds.getWidth(),ds.getHeight());
                	  Rect viewFinderRectangle = mViewFinder_.getFrameRect();
                	  mLogger_.trace("CameraActivity : onPictureTaken() : viewFinder frame(%d, %d, %d, %d)",viewFinderRectangle.left,viewFinderRectangle.top,viewFinderRectangle.right,viewFinderRectangle.bottom);
                	  
                	  Rect croppedRectangle  = this.getCropFrame(capturedPictureSize, viewFinderRectangle);
                	  
                	  mLogger_.trace("CameraActivity : onPictureTaken() : scaled viewFinder frame(%d, %d, %d, %d)",croppedRectangle.left,croppedRectangle.top,croppedRectangle.right,croppedRectangle.bottom);
                	  mLogger_.trace("CameraActivity : onPictureTaken() : before cropping bitamp.size=(%dx%d)",ds.getWidth(),ds.getHeight());
                	  
                	  ds = Bitmap.createBitmap(ds , croppedRectangle.left, croppedRectangle.top,  croppedRectangle.width(), croppedRectangle.height());

                	  mLogger_.trace("CameraActivity : onPictureTaken() : after cropping bitamp.size=(%dx%d)",ds.getWidth(),ds.getHeight());
                	  
                	  
                	  // After cropping, the image is stretched to the preferred size without
                	  // keeping its aspect ratio; isScaleUp is only logged.
                	  if((mPreferredWidth_ > 0) && (mPreferredHeight_ > 0))
                	  {
                		  boolean isScaleUp = mPreferredWidth_ < ds.getWidth();
                		  mLogger_.trace("CameraActivity : onPictureTaken() : scaling bitmap to (%dx%d) : isScaleUp=%b ...", mPreferredWidth_,  mPreferredHeight_, isScaleUp);
                		  ds = Bitmap.createScaledBitmap(ds, mPreferredWidth_,  mPreferredHeight_, false);
                		  mLogger_.trace("CameraActivity : onPictureTaken() : scaling bitmap to (%dx%d) : isScaleUp=%b ...done", ds.getWidth(),  ds.getHeight(), isScaleUp);
                	  }
                	  
                	  mLogger_.debug("CameraActivity : onPictureTaken() : croppping imge...done");
                	  
                }
                else if((ds != null) && (mPreferredWidth_ > 0) && (mPreferredHeight_ > 0))
                {
                	mLogger_.debug("CameraActivity : onPictureTaken() :  scaling image to preferedSize=(%dx%d)...", mPreferredWidth_, mPreferredHeight_);
                	ds = Bitmap.createScaledBitmap(ds, mPreferredWidth_,  mPreferredHeight_, false);
                	mLogger_.debug("CameraActivity : onPictureTaken() :  scaling image to preferedSize=(%dx%d)...done", mPreferredWidth_, mPreferredHeight_);
                }
            } 
			
            // ds is null only when rotation was -1, and then the camera's own bytes are passed on
            // unchanged.
            if(ds != null)
            {
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            ds.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	                
	            byte[] newData = stream.toByteArray();
	            mLogger_.debug("CameraActivity : onPictureTaken() : final image.size = %d ",newData.length);
	
	            data = newData;
            }
            
            mCameraProvider_.capturedImage(data);
            
		}
		catch(Exception e)
		{
			mLogger_.error("CameraActivity : onPictureTaken() : exception : %s",e.toString());
			mLogger_.error(e);
		}
		finally
		{
			mLogger_.error("onPictureTaken: picture captured : closing activity...");
            // Finishing here does not release the camera directly; the release happens in the
            // surfaceDestroyed and onPause paths.
            finish();
            mLogger_.error("onPictureTaken: picture captured : closing activity...done");
		}
        
        mLogger_.debug("CameraActivity : onPictureTaken() : End");

	}

	/**
	 * Maps the viewfinder's screen rectangle into picture coordinates using the ratios of picture
	 * size to screen size. For example, a 1440x2560 picture on a 720x1280 screen gives factors of
	 * 2, so a frame at (60,200)-(660,700) becomes the rectangle (120,400)-(1320,1400).
	 */
	private Rect getCropFrame(Size capturedPictureSize, Rect viewFinderOnScreen)
	{
		mLogger_.debug("CameraActivity : getCropFrame() : begin");


		float pixelsPerDP = getActivity().getResources().getDisplayMetrics().density;
		Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		int pictureWidth = capturedPictureSize.getWidth();
		int pictureHeight = capturedPictureSize.getHeight();

		Display mDisplay = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();    
		mDisplay.getMetrics(metrics);
		
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		

		float xfactor = (float)pictureWidth/(float)screenWidth;
		float yfactor = (float)pictureHeight/(float)screenHeight;
		mLogger_.debug("CameraActivity : getCropFrame() : picture=(%dx%d)  screen=(%dx%d) xfactor=%f yfactor=%f",pictureWidth, pictureHeight, screenWidth, screenHeight, xfactor, yfactor);
		int x = Math.round(viewFinderOnScreen.left * xfactor);
		int width = Math.round(viewFinderOnScreen.width() * xfactor) ;
		int y = Math.round(viewFinderOnScreen.top * yfactor);
		int height = Math.round(viewFinderOnScreen.height() * yfactor); 
		
		mLogger_.trace("CameraManager : getCropFrame() : rect(%d, %d, %d, %d)", x, y,width,height);
		
		Rect rect;
		
		// Falls back to the whole picture when the scaled rectangle has zero size or reaches or
		// passes the right or bottom edge; the test uses >=, so a rectangle ending exactly on an
		// edge also falls back.
		if((width == 0) || (height == 0) || (x + width >= pictureWidth) ||  (y + height >= pictureHeight))
		{
			rect = new Rect(0,0,pictureWidth,pictureHeight);
		}
		else
		{
			rect = new Rect(x, y, x + width, y + height);
		}
		
		
		mLogger_.trace("CameraManager : getCropFrame() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());
		return rect;
	}
	
	/**
	 * Builds a centered rectangle. Its width is derived from the viewfinder width and its height
	 * from the viewfinder height, each divided by the picture-to-display ratio and then scaled by
	 * density.
	 */
	private Rect getCropRectangle(Size capturedPictureSize, Size originalViewFinder)
	{
		mLogger_.debug("CameraActivity : getCropRectangle() : begin");
		
		float pixelsPerDP = getActivity().getResources().getDisplayMetrics().density;
		Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		Point p = new Point(display.getWidth(),display.getHeight());
		
		double pictureWidth = capturedPictureSize.getWidth();
		double pictureHeight = capturedPictureSize.getHeight();
		int width_  = originalViewFinder.getWidth();
		int height_  = originalViewFinder.getHeight();

		// Example: picture 2000x1500, display 1000x750, viewfinder 300x200 and density 2. Then
		// 300/2 = 150 and 200/2 = 100, which scale to 300 and 200, giving left 850 and top 650 and
		// the rectangle (850,650)-(1150,850).
		int imageHeightDP = (int)(width_/(pictureWidth/p.x)) ;

		int imageWidthDP =  (int)(height_/(pictureHeight/p.y)) ;
		
		imageHeightDP = (int)rounddouble(scale(imageHeightDP,pixelsPerDP),2);
		imageWidthDP = (int)rounddouble(scale(imageWidthDP,pixelsPerDP),2);
		int left  = (int)(pictureWidth - imageHeightDP)/(2);
		int top = (int)(pictureHeight - imageWidthDP)/(2);
		
		Rect rect = new Rect(left,top,left+imageHeightDP, top+imageWidthDP);
			
		mLogger_.trace("CameraManager : getCropRectangle() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());
		
		return rect;
	}
	
	/**
	 * Since Math.pow(10, 0) is 1, the result is Math.round(value) as a double; for example, 2.5
	 * becomes 3.0 and -2.5 becomes -2.0.
	 */
	private double rounddouble(double value, int places)
	{
		double p = Math.pow(10, 0);
		value = value * p;
		double tmp = Math.round(value);
		return (double) tmp/p;
	}	
	
	
    /**
     * Releases the camera only when CameraUtils.isScreenOn() reports true, and reports
     * cameraReleased rather than previewClosed. Setting mCamera_ to null keeps surfaceDestroyed
     * from releasing it a second time.
     */
    @Override
    protected void onPause()
    {
    	mLogger_.debug("CameraActivity onPause called.");
    	if(CameraUtils.isScreenOn())
		{
    		mLogger_.debug("is screen on");
			if(mCamera_ != null)
			{
				mLogger_.debug("camera released");
				mCamera_.release();
				mCamera_ = null;
				mCameraProvider_.cameraReleased();
			}
		}
    	
        super.onPause();
    }
    
    @Override
    public void onApplicationPause()
    {
    	// Routes an application pause to this activity's onDestroy, which only calls
    	// super.onDestroy().
    	this.onDestroy();
    }
    @Override
    public void onApplicationResume()
    {
    }

	/**
	 * Declared here but assigned at the start of onCreate; field order does not affect
	 * initialization order relative to onCreate.
	 */
	private JSONObject mCameraConfig_ = null;
	int mForegroundColor = Color.WHITE;
	int mBackgroundColor = Color.WHITE;
	/**
	 * Default alpha passed to ViewfinderView when there is no background image; the toolbar alpha
	 * option overrides it.
	 */
	int mBackgroundAlpha = 120;
	private ViewfinderView mViewFinder_ = null;
	
	/**
	 * Reads backgroundColor, then the first present key among controlsColor, foregroundColor and
	 * color, and then alpha, which is used only when it is 0 or more. Color.parseColor throws on
	 * an unknown string, and the catch keeps the previous value. For example,
	 * {"color":"#ff0000","alpha":0} makes the foreground red and the alpha 0.
	 */
	private void initializeColors(JSONObject toolbarConfig)
	{
		if(toolbarConfig == null)
		{
			toolbarConfig = new JSONObject();
		}

		String bgColorStr = toolbarConfig.optString("backgroundColor",null);
		if(bgColorStr != null)
		{
			try{mBackgroundColor =  Color.parseColor(bgColorStr);}catch(Exception e){};
		}
		
		String colorStr = toolbarConfig.optString("controlsColor",null);
		if(colorStr == null)
			colorStr = toolbarConfig.optString("foregroundColor",null);
		if(colorStr == null)
			colorStr = toolbarConfig.optString("color",null);
				
		if(colorStr != null)
		{
			try{mForegroundColor =  Color.parseColor(colorStr);}catch(Exception e){};
		}

		int alpha = toolbarConfig.optInt("alpha", -1);
		if(alpha >= 0)
			mBackgroundAlpha = alpha;
		
	}

	private JSONObject mToolbarConfig_ = null;
	
    /**
     * Builds a root layout (toolbarRoot_id) holding one toolbar row (toolbar_id) with an optional
     * close icon, an info button and a title. The root is transparent in picture-frame mode and
     * otherwise filled with the resolved background color.
     */
    private ViewGroup createToolbarView(int defaultForegroundColor, int defaultBackgroundColor, int defaultAlpha, boolean isPictureFrame) throws Exception
    {
    	mLogger_.debug("CuemeWebview : createToolbarView() : begin");
        
        Activity activity = getActivity();
       	
        JSONObject toolbarSpec = (mToolbarConfig_ != null) ? mToolbarConfig_ : new JSONObject();
        JSONObject titleSpec = toolbarSpec.optJSONObject("title");

        if(titleSpec == null)
        	titleSpec = new JSONObject();

        JSONObject closeSpec = toolbarSpec.optJSONObject("closeButton");
        if(closeSpec == null)
        	closeSpec = new JSONObject();

        JSONObject infoSpec = toolbarSpec.optJSONObject("infoButton");
        if(infoSpec == null)
        	infoSpec = new JSONObject();
       
        
		// Paddings are strings such as "16" or "12px". Both forms are multiplied by density
		// afterwards, so "12px" at density 2 becomes 24 pixels.
		String leftPadding = toolbarSpec.optString("padding-left","16");
		String topPadding = toolbarSpec.optString("padding-top","16");
		String rightPadding = toolbarSpec.optString("padding-right","16");
		String bottomPadding = toolbarSpec.optString("padding-bottom","16");
		
		String controlsColor = toolbarSpec.optString("controlsColor",null);
		String toolbarBgColor =  toolbarSpec.optString("backgroundColor",null);

		// Defaults to "PICTURE". The value "$HOST", in any case, sets useHostAsToolbarTitle_ and
		// leaves the title empty.
		String titleText = titleSpec.optString("text","PICTURE");
        String titleTextStyle = titleSpec.optString("textColor",null);
        String titleBgStyle = titleSpec.optString("backgroundColor",toolbarBgColor);
        String titleFontAlign = titleSpec.optString("align","center");
        
        mToolbarTitleMaxLength = titleSpec.optInt("maxLength",-1);

        boolean titleAsHost = ((titleText != null) && (titleText.trim().equalsIgnoreCase("$HOST")));
        useHostAsToolbarTitle_ = titleAsHost;
        
        
        String fontWeight = titleSpec.optString("font-weight","normal");
        String titleFontSize = titleSpec.optString("font-size",null);
        
        String closeSpecTextWithIcon = closeSpec.optString("text",null);
        String closeTextStyle = closeSpec.optString("textColor",controlsColor);
        boolean closeButtonVisible = closeSpec.optBoolean("visible",true);
        boolean showIcon = closeSpec.optBoolean("showIcon",false);

        String closeFontAlign = closeSpec.optString("align","left");
        String iconFontWeight = closeSpec.optString("font-weight","normal");
        String iconFontSize = closeSpec.optString("font-size",null);
		
        // without a close button text the icon is always shown
		if((closeSpecTextWithIcon == null) || closeSpecTextWithIcon.trim().equals(""))
			showIcon = true;

		// Precedence for the foreground color: the incoming default, then controlsColor, then
		// title textColor. For the background it is the default, then backgroundColor, then title
		// backgroundColor, which itself defaults to backgroundColor. An unparsable value keeps the
		// earlier color.
		if(controlsColor != null)
		{
			try{defaultForegroundColor = Color.parseColor(controlsColor);}catch(Exception e){};
		}

		if(toolbarBgColor != null)
		{
			try{defaultBackgroundColor = Color.parseColor(toolbarBgColor);}catch(Exception e){};
		}
		
        if((titleBgStyle != null) && !titleBgStyle.trim().equals(""))
        {
        	try{defaultBackgroundColor = Color.parseColor(titleBgStyle);}catch(Exception e){};
        }

        if((titleTextStyle != null) && !titleTextStyle.trim().equals(""))
        {
        	try{defaultForegroundColor = Color.parseColor(titleTextStyle);}catch(Exception e){};
        }
        
        if((closeTextStyle != null) && !closeTextStyle.trim().equals(""))
        {
        	try{int temp = Color.parseColor(closeTextStyle);}catch(Exception e){};
        }
        
        
        float pixelsPerDP = activity.getResources().getDisplayMetrics().density;
        
        RelativeLayout mainLayout = new RelativeLayout(activity) ;
        mainLayout.setId(toolbarRoot_id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        params.setMargins(scale(0,pixelsPerDP),scale(0,pixelsPerDP),scale(0,pixelsPerDP),scale(0,pixelsPerDP));
        mainLayout.setPadding(scale(0,pixelsPerDP),scale(0,pixelsPerDP),scale(0,pixelsPerDP),scale(0,pixelsPerDP)) ;
        mainLayout.setLayoutParams(params);

        // In picture-frame mode the root stays transparent so the preview shows around the
        // viewfinder frame.
        if(isPictureFrame)
        	mainLayout.setBackgroundColor(Color.TRANSPARENT);
        else
        	mainLayout.setBackgroundColor(defaultBackgroundColor);
        
        RelativeLayout toolbarLayout = new RelativeLayout(activity);
        toolbarLayout.setId(toolbar_id);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        toolbarLayout.setLayoutParams(params2); 
        mainLayout.addView(toolbarLayout);
        
        
        //read padding values
		int pl = getSizeInPixels(leftPadding,0);
		int pt = getSizeInPixels(topPadding,0);
		int pr = getSizeInPixels(rightPadding,0);
		int pb =  getSizeInPixels(bottomPadding,0);
        
        toolbarLayout.setPadding(scale(pl,pixelsPerDP),scale(pt,pixelsPerDP),scale(pr,pixelsPerDP),scale(pb,pixelsPerDP));
        boolean enabled = true;
        
        
        if(showIcon)
        {
	        ImageButton closeButton =  new ImageButton(activity);

	        if(!closeButtonVisible)
	        	closeButton.setVisibility(View.INVISIBLE);
	        
	        toolbarLayout.addView(closeButton);
	        closeButton.setId(toolbar_close_id);
	        
	        Bitmap mainBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.camera_arrow_back_white_24);
	        closeButton.setImageDrawable(new BitmapDrawable(activity.getResources(), mainBitmap));
	        
	        closeButton.setPadding(0,0,0,0);
	        closeButton.setBackground(null);

	        // -2 is WRAP_CONTENT for the width; the height is fixed at 24dp.
	        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(-2,-2);
	        closeParams.height = (scale(24, pixelsPerDP));
	        // Only "right", in any case, pins the close icon to the right; every other value pins
	        // it left.
	        if(closeFontAlign.equalsIgnoreCase("right"))
			{
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeParams.setMargins(scale(16,pixelsPerDP),scale(0,pixelsPerDP),scale(10,pixelsPerDP),scale(0,pixelsPerDP));
			}
			else
			{
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				closeParams.setMargins(scale(10,pixelsPerDP),scale(0,pixelsPerDP),scale(16,pixelsPerDP),scale(0,pixelsPerDP));
			}
			closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
	        closeButton.setLayoutParams(closeParams) ;

	        closeButton.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					mLogger_.debug("CameraAcivity : onClick() : clicked close button.");
					if(mCamera_ != null)
					{
						mLogger_.debug("camera relesed");
						mCamera_.release();
						mCamera_ = null;
						mCameraProvider_.previewClosed() ;
					}

					finish();
				}
			});
        }
        

        // enabled is set to true above, so the info button is built on every call; infoSpec.hidden
        // only makes it invisible.
        if(enabled)
        {
        	ImageButton button =  new ImageButton(activity);
	        toolbarLayout.addView(button);
	        button.setId(toolbar_info_id);
	        
	        Bitmap mainBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.camera_info_white_24);
	        button.setImageDrawable(new BitmapDrawable(activity.getResources(), mainBitmap));
	        
	        button.setPadding(0,0,0,0);
	        button.setBackground(null);

	        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(-2,-2);
	        closeParams.height = (scale(24, pixelsPerDP));
	        // Mirrors the close icon: when close is aligned left, info goes to the right edge;
	        // otherwise it sits to the left of the close icon.
	        if(closeFontAlign.equalsIgnoreCase("left"))
			{
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeParams.setMargins(scale(16,pixelsPerDP),scale(0,pixelsPerDP),scale(10,pixelsPerDP),scale(0,pixelsPerDP));
			}
			else
			{
				closeParams.addRule(RelativeLayout.LEFT_OF,toolbar_close_id);
				closeParams.setMargins(scale(10,pixelsPerDP),scale(0,pixelsPerDP),scale(10,pixelsPerDP),scale(0,pixelsPerDP));
			}
			closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
	        button.setLayoutParams(closeParams) ;

	        // Raises an "infoButton" UI event to the provider, then releases the camera and
	        // finishes, just as the close button does.
	        button.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					mLogger_.debug("CameraAcivity : onClick() : clicked INFO button.");
					mCameraProvider_.raiseUIEvent("infoButton", "infoButton clicked");
					
					if(mCamera_ != null)
					{
						mLogger_.debug("camera relesed");
						mCamera_.release();
						mCamera_ = null;
						mCameraProvider_.previewClosed() ;
					}

					finish();
				}
			});
	        
	        boolean isHidden = infoSpec.optBoolean("hidden", false);
	        // INVISIBLE rather than GONE keeps the button's layout space.
	        if(isHidden)
	        {
	        	button.setVisibility(ImageButton.INVISIBLE);
	        }
        }
        
        TextView titleTextView = new TextView(activity);
        mToolbarTitleView_ = titleTextView;
        toolbarLayout.addView(titleTextView);
        
        titleTextView.setId(toolbar_text_id);
        if(titleAsHost)
        	titleTextView.setText("");
        else if((mToolbarTitleMaxLength > 0) && (titleText.length() > mToolbarTitleMaxLength))
        {
            titleTextView.setText(titleText);
        }
        else
        {
        	titleTextView.setText(titleText);
        }
        
        if((fontWeight != null) && (fontWeight.trim().equalsIgnoreCase("bold")))
        	titleTextView.setTypeface(null,Typeface.BOLD);

        // Font size is in sp. For example, "24" gives 24sp and leaves the height to wrap content,
        // while 18 or less pins the title height to 24dp.
        int size = 18;
        if((titleFontSize != null) && (titleFontSize.trim().length() > 0))
        	size = getSizeInPixels(titleFontSize,18);
	    
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
        titleTextView.setMaxLines(1);
        titleTextView.setTextColor(defaultForegroundColor);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(size <= 18)
        	titleLayoutParams.height = (scale(24, pixelsPerDP));

        // Title text position is based on close button alignment regardless of close button visibility.
        if(closeFontAlign.equalsIgnoreCase("left"))
		{
			if(titleFontAlign.equalsIgnoreCase("center"))
			{
				titleLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE,toolbar_id);
				titleTextView.setGravity(Gravity.CENTER);				
			}
			else if(titleFontAlign.equalsIgnoreCase("left"))
			{
				titleLayoutParams.addRule(RelativeLayout.RIGHT_OF,toolbar_close_id);
			}
			else if(titleFontAlign.equalsIgnoreCase("right"))
			{
				titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				titleLayoutParams.setMargins(scale(5,pixelsPerDP),scale(0,pixelsPerDP),scale(5,pixelsPerDP),scale(0,pixelsPerDP));
			}
		}
		else if(closeFontAlign.equalsIgnoreCase("right"))
		{
			if(titleFontAlign.equalsIgnoreCase("center"))
			{
				titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				titleTextView.setGravity(Gravity.CENTER);				
			}
			else if(titleFontAlign.equalsIgnoreCase("left"))
			{
				titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				titleLayoutParams.setMargins(scale(5,pixelsPerDP),scale(0,pixelsPerDP),scale(5,pixelsPerDP),scale(0,pixelsPerDP));
			}
			else if(titleFontAlign.equalsIgnoreCase("right"))
			{
				titleLayoutParams.addRule(RelativeLayout.LEFT_OF,toolbar_close_id);
			}
		}
        titleTextView.setLayoutParams(titleLayoutParams) ;

        mLogger_.debug("CuemeWebview : createToolbarView() : end");
        
		return mainLayout;
    }

	private int mToolbarTitleMaxLength = -1;
	private String mToolbarTitleText_ = "";
	private TextView mToolbarTitleView_ = null;
	private Button mToolbarCloseButton_ = null;
	private ViewGroup mToolbarView_ = null;
	private boolean useHostAsToolbarTitle_ = false;
	
	/**
	 * Parses an integer with an optional "px" suffix in any case. For example, "16" gives 16 and
	 * "12PX" gives 12, while "1.5", blank or null give defaultValue. A parsed -1 also gives
	 * defaultValue, because -1 marks a parse failure.
	 */
	private int getSizeInPixels(String value, int defaultValue)
	{
		int size = defaultValue;
		if((value != null) && (!value.trim().equalsIgnoreCase("")))
		{
			value = value.trim();
			size = -1;
			if(value.toLowerCase().endsWith("px"))
			{
				String s = value.substring(0, value.length() - 2);
				try{size = Integer.parseInt(s);}catch(Exception e){size = -1;};
			}
			else
			{
				try{size = Integer.parseInt(value);}catch(Exception e){size = -1;};
			}
			
			if(size == -1)
				size = defaultValue;
		}
			
		return size;
	}
    /**
     * Multiplies by the density and adds 0.5 before truncating, which rounds non-negative results
     * to the nearest pixel; for example, 7 at density 1.5 gives 10.5 + 0.5, which is 11.
     */
    private int scale(float v, float scale)
    {
		return (int) (v * scale + 0.5f) ;
    }    

    /**
     * Integer overload with the same rounding, used for the dp values written in this class.
     */
    private int scale(int v, float scale)
    {
		return (int) (v * scale + 0.5f) ;
    }    


	@Override
	protected boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning true lets the options menu show; no items are added here.
		return true;
	}
}
