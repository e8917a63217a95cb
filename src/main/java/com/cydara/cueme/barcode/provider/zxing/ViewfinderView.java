package com.cydara.cueme.barcode.provider.zxing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

public final class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 100L;
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192,
			128, 64, };

	private Paint paint;
	private Bitmap resultBitmap;
	private int maskColor;
	private int resultColor;
	private int frameColor;
	private int laserColor;
	private int scannerAlpha;
	private int maskAlpha = 80; // Alpha value of the shaded region outside the scanning
	
	
	private Context mContext_ = null;
	private float density = 1.0f;
	private CaptureActivity mCaptureActivity_ = null;
	private CameraManager mCameraManager_ = null;
	private Size mPictureSize = null;
	private Point screenResolution = null;
	private Size mSize = null;
	private Rect box;
	private Rect mFrameRect_ = null;
	private Logger mLogger_ = null;

	public ViewfinderView(Context context) {
		super(context);
		this.mContext_ = context;
		init();
	}

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext_ = context;
		init();
	}
	
	public ViewfinderView(
			Context context,
			CaptureActivity _captureActivity_,
			Logger logger,
			CameraManager cameraManager,
			Size pictureSize, 
			Size size,
			int backgroundColor, // the background color of mask
			int backgroundAlpha  // the transparency of mask 
			) {
		super(context); //Calls the base class of the constructor
		this.mContext_ = context;
		this.mCaptureActivity_ = _captureActivity_;
		this.mCameraManager_ = cameraManager;
		this.mPictureSize = pictureSize;
		this.mSize = size;
		this.mLogger_ = logger;
		// -1 means "keep the default". A colour whose int value is -1 therefore cannot be chosen
		// as the mask colour this way.
		if(backgroundColor != -1) {
			this.maskColor = backgroundColor;
		}
		if(backgroundAlpha != -1) {
			this.maskAlpha = backgroundAlpha;
		}
		init();
	}


	/**
	 * <p>
	 * Initializes paint brush.
	 * </p>
	 */
	private void init() {
		// Create a new paint object
		paint = new Paint();
		box = new Rect();
		// The result is the color of the transparent part region region
		resultColor = (int) -1342177280;
		// The surround color of the frame when color any bitmap is not set
		frameColor = (int) -16777216;
		// laser color
		laserColor = (int) -65536;
		//The transparency zero scanline...
		scannerAlpha = 0;

		// The image of the resolution of DPI
		DisplayMetrics dm = this.mContext_.getResources().getDisplayMetrics();
		density = dm.density;
	}

	public Rect getFrameRect() {
		return this.mFrameRect_;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {

		// Get the frameRect
		Rect frame = getFramingRect(true);
		if (frame == null) {
			return;
		}
		// Stores the last drawn frame, so getFrameRect returns null until the first successful
		// draw.
		this.mFrameRect_ = frame;
		// Canvas width
		int width = canvas.getWidth();
		// Canvas Height
		int height = canvas.getHeight();
		// The colour is reset before every strip because setAlpha changes the paint's colour
		// alpha. The mask alpha always overrides the alpha held in resultColor or maskColor.
		this.paint.setColor(resultBitmap != null ? resultColor : maskColor);
		this.paint.setAlpha(maskAlpha);
		// Fill top
		this.box.set(0, 0, width - 0, frame.top);
		canvas.drawRect(this.box, this.paint);

		this.paint.setColor(this.resultBitmap != null ? resultColor : maskColor);
		this.paint.setAlpha(maskAlpha);
		// Fill left
		this.box.set(0, frame.top, frame.left, frame.bottom + 1);
		canvas.drawRect(box, paint);

		this.paint.setColor(this.resultBitmap != null ? resultColor : maskColor);
		this.paint.setAlpha(maskAlpha);
		// Fill right
		this.box.set(frame.right + 1, frame.top, width , frame.bottom + 1);
		canvas.drawRect(this.box, this.paint);

		this.paint.setColor(resultBitmap != null ? resultColor : maskColor);
		this.paint.setAlpha(maskAlpha);
		// Fill bottom
		this.box.set(0, frame.bottom + 1, width-0, height-0);
		canvas.drawRect(this.box, this.paint);

		if (this.resultBitmap != null) {
			this.paint.setAlpha(255);
			//The result is returned when the bitmap
			canvas.drawBitmap(this.resultBitmap, frame.left, frame.top,this.paint);
		} else {

			this.paint.setColor(this.frameColor);
			// At the top
			this.box.set(frame.left, frame.top, frame.right + 1,
					frame.top + 2);
			canvas.drawRect(box, this.paint);
			// On the left
			this.box.set(frame.left, frame.top + 2, frame.left + 2,
					frame.bottom - 1);
			canvas.drawRect(this.box, this.paint);
			// On the right
			this.box.set(frame.right - 1, frame.top, frame.right + 1,
					frame.bottom - 1);
			canvas.drawRect(this.box, this.paint);
			// At the bottom
			this.box.set(frame.left, frame.bottom - 1, frame.right + 1,
					frame.bottom + 1);
			canvas.drawRect(this.box, this.paint);

			// In the middle of the line
			this.paint.setColor(laserColor);
			this.paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
			// Steps through the eight alpha values on each frame and wraps at the end, so the
			// laser pulses 0→255→64 and repeats.
			scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
			int middle = frame.height() / 2 + frame.top;
			this.box.set(frame.left + 2, middle - 1, frame.right - 1,
					middle + 2);
			// Draw a scan line in the framerect...
			canvas.drawRect(box, paint);

			// Only redraw the rect inside
			this.postInvalidateDelayed(ANIMATION_DELAY, this.box.left, this.box.top,this.box.right, this.box.bottom);
		}

	}

	/**
	 * Clearing the bitmap brings back the border and laser animation on the next draw.
	 */
	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/**
	 * <p>Draw the scan to the chart and show the results ....
	 * </p>
	 * 
	 * @param barcode
	 *            A bitmap of the scanned codes
	 */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	public Rect getFramingRect(boolean adjustForScreenDensity) {
		// Update the screen size
		screenResolution = this.getScreenResolution();
		int width=-1;
		int height=-1;
		// Prefers the delegate activity for display metrics and falls back to the application
		// activity.
		Activity activity = Application.getDelegateContext();
		if (activity == null) {
			activity = Application.getContext();
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		if (this.mSize != null) {
			// Frame size from the configured size, scaled by density
			width = scale(this.mSize.getWidth(), density);
			height = scale(this.mSize.getHeight(), density);
		}

		if (mLogger_ != null) {
			mLogger_.trace("ViewFinderView : getFrameRect() : frame=(%dx%d)",width,height);
		}
		
		// Fall back to a frame sized from the screen width
		if (width <= 0 || height <= 0 || width>=displayMetrics.widthPixels || height>= displayMetrics.heightPixels) {
			int frameWidth = 0;
			int frameHeight = 0;
			int orientation = activity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				frameWidth = Math.round(displayMetrics.widthPixels * 0.6f);
			} else {
				frameWidth = Math.round(displayMetrics.widthPixels * 0.8f);
			}
			// frameWidth / 4 is integer division before the multiply, so the height is three
			// quarters of the width rounded down to a multiple of 3. For example, 864 / 4 * 3 =
			// 648 and 865 / 4 * 3 = 648.
			frameHeight = Math.round(frameWidth / 4 * 3);

			width = frameWidth;
			height = frameHeight;
			if (mLogger_ != null) {
				mLogger_.trace("ViewFinderView : getFrameRect() : screen frame=(%dx%d)",width,height);
			}
		}

		// The frame is centred on the cached screen resolution, not on displayMetrics, so the two
		// sizes can differ. An odd leftover pixel goes to the right or bottom, since the division
		// truncates.
		int leftOffset = (screenResolution.x - width) / 2;
		int topOffset = (screenResolution.y - height) / 2;
		int originalRight = leftOffset + width;
		int originalBottom = topOffset + height;
		Rect rect = new Rect(leftOffset, topOffset, originalRight,originalBottom);
		return rect;
	}
	
	/**
	 * <p>framerect is scan area of rectangle assignment</p>
	 * */
	public Rect getConfiguredFramingRect(boolean adjustForScreenDensity) {
		// Unlike getFramingRect, this returns null when no size was configured. onDraw skips
		// drawing on null.
		if (this.mSize == null) {
			mLogger_.error("CameraManager : getFrameRect() : calculating frameRect error : camera = null");
			return null;
		}
		// Update the screen size
		screenResolution = this.getScreenResolution();
		int width = this.mSize.getWidth();
		int height = this.mSize.getHeight();
		// Screen resolution
		int screenResolutionX = screenResolution.x;
		int screenResolutionY = screenResolution.y;
		// Definition of photos of the resolution of the preview
		int previewResolutionX = screenResolutionX;
		int previewResolutionY = screenResolutionY;

		mLogger_.trace("CameraManager : getFrameRect() : screen.resolution (%d x %d) : camera.resolution = (%d x %d) ",screenResolution.x, screenResolution.y,previewResolutionX, previewResolutionY);

		int leftOffset = (previewResolutionX - width) / 2; // Width in the preview picture within the scope of the rectangle on the left the starting point
		int topOffset = (previewResolutionY - height) / 2; // Width in the preview image rectangle range

		boolean zoom = adjustForScreenDensity;
		double w, h;

		if (zoom) {

			// Width ratio
			double xRatio = (double) previewResolutionX / screenResolutionX;
			// Height ratio
			double yRatio = (double) previewResolutionY / screenResolutionY;
			
			/// The actual width of the calculated on the screen
			w = width / xRatio;
			// Scale by screen density
			w = scale((int) w, density);

			// Calculated on the screen you actually is high
			h = height / yRatio;
			h = scale((int) h, density);
			w = rounddouble(w, 2);
			h = rounddouble(h, 2);
			width = (int) w;
			height = (int) h;
			
			leftOffset = (screenResolutionX - width) / 2;
			topOffset = (screenResolutionY - height) / 2;
		} 
		
		Rect rect = new Rect(leftOffset, topOffset, width + leftOffset, height + topOffset);
		mLogger_.trace("CameraManager : getFrameRect() : rect(%d, %d, %d, %d)",rect.left, rect.top, rect.width(), rect.height());
		return rect;
	}
	
	
	/**
	 * <p>
	 * Obtain the screen resolution....
	 * </p>
	 * 
	 * @return Screen resolution
	 * */
	private Point getScreenResolution() {

		// The resolution is read once and cached, so it is not updated after a rotation or a
		// display change.
		if (screenResolution == null) {
			WindowManager manager = (WindowManager) mContext_.getSystemService(Context.WINDOW_SERVICE);
			// Get the window instance 
			Display display = manager.getDefaultDisplay();
			screenResolution = new Point(display.getWidth(), display.getHeight());
		}
		return screenResolution;
	}

	/**
	 * Rpl is not used. The multiplier is 10^0 = 1, so this just rounds to the nearest whole
	 * number.
	 */
	private double rounddouble(double Rval, int Rpl) {
		double p = Math.pow(10, 0);
		Rval = Rval * p;
		double tmp = Math.round(Rval);
		return tmp / p;
	}

	private int scale(int input, float scale) {
		// Rounds half up for non-negative inputs. For example, 200 * 1.5 + 0.5 = 300.5 truncates
		// to 300, and 101 * 1.5 + 0.5 = 152.0 gives 152.
		return (int) ((input * scale) + 0.5f);
	}
	
}
