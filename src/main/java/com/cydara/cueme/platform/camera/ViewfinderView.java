package com.cydara.cueme.platform.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

/**
 * Overlay view that darkens the area outside a centered frame and draws
 * either a thin border or a bitmap inside that frame.
 */

public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 100L;

	/**
	 * Alpha steps for an animated scanner effect, indexed by scannerAlpha.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };

	/**
	 * resultBitmap color, frame color and scanner color
	 */
	private int resultColor, frameColor, laserColor;
	/**
	 * Index into SCANNER_ALPHA.
	 */
	private int scannerAlpha;

	private int maskColor = 0x7f000000 ;

	/**
	 * The default size of the viewfinder view and the camera preview-resolution.
	 * Might be different due to layout stretching or preview resolution constraints.
	 */
	private Size mSize = null, mPictureSize = null; 
	private Point screenResolution = null;

	/**
	 * Bitmap to be displayed when the mask is displayed and the camera frame is removed
	 */
	private Bitmap resultBitmap;

	/**
	 * Application Context for accessing device density.
	 */
	private Context mContext_ = null;
	private float density = 1;

	/**
	 * The rectangle, relative to the view's size, onto which the video will be rendered.
	 */
	private Rect mFrameRect_ = null;

	private Paint paint;
	/**
	 * Bitmap to be framed in the center of the viewfinder.
	 */
	private Bitmap mBitmap_ = null;
	
	/**
	 * Drawable wrapping mBitmap_, used to size the frame.
	 */
	private Drawable mDrawable_ = null;

	private boolean mScaleBitmap_ = true;

	/**
	 * Default color of a new Paint.
	 */
	private int defaultPaintColor = -1;
	/**
	 * Default alpha of a new Paint.
	 */
	private int defaultPaintAlpha = -1;

	/**
	 * Handles logging for the class
	 */
	private Logger mLogger_ = null;


	/**
	 * Last size reported by onSizeChanged; both stay -1 until the first layout, and the framing
	 * math uses them directly.
	 */
	int mWidth_ = -1, mHeight_ = -1;

	/**
	 * Instantiates a new ViewfinderView
	 * @param cxt
	 *             Root Application Context 
	 */

	public ViewfinderView(Context cxt) {
		super(cxt);
		mContext_ = cxt;
		init();
	}

	public ViewfinderView(Context cxt, AttributeSet attrs) {
		super(cxt, attrs);
		mContext_ = cxt;
		init();
	}
	
	public ViewfinderView(final Context context, Logger logger,
			Size cameraResolution,
			Size viewFinderSize, int maskColor, int frameColor,
			Bitmap backgroundimage, boolean scaleBitmap) {
		super(context);
		mContext_ = context;
		mLogger_ = logger;
		mSize = viewFinderSize;
		mPictureSize = cameraResolution;
		// -1 is treated as "keep the default mask colour", so 0xFFFFFFFF (opaque white) cannot be
		// chosen as a mask colour.
		if(-1 != maskColor)
			this.maskColor = maskColor;
		this.mBitmap_ = backgroundimage;
		this.mScaleBitmap_ = scaleBitmap;
		init();
	}

	private void init() {
		paint = new Paint();
		defaultPaintColor = paint.getColor();
		defaultPaintAlpha = paint.getAlpha();
		box = new Rect();
		resultColor = 0xb0000000;
		frameColor = 0xff000000;
		laserColor = 0xffff0000;
		scannerAlpha = 0;
		// Density is read once here; getFramingRect(boolean) scales dp sizes with it.
		density = mContext_.getResources().getDisplayMetrics().density;

		// Runs after the fields are set, so the bitmap drawable exists only when a bitmap was
		// passed to the full constructor.
		if (null != mBitmap_)
			mDrawable_ = new BitmapDrawable(this.getContext().getResources(), mBitmap_);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth_ = w;
		mHeight_ = h;

		// mLogger_ is set only by the full constructor; with the other two constructors it stays
		// null and logging is skipped.
		if (null != mLogger_)
			mLogger_.debug("ViewfinderView : onSizeChanged() : w=" +w + " h=" + h + " oldW=" + oldw + " oldh=" + oldh);
	}
	

	public Rect getFrameRect() {
		return mFrameRect_;
	}
	
	private Rect box;
	
	@Override
	public void onDraw(Canvas canvas) {
		
		Rect frame;
		if (null != mBitmap_) {
			// Recomputed on every draw so the frame follows size changes. A null frame, from a
			// missing mSize in the no-bitmap path, skips drawing entirely.
			frame = getFramingRect(mDrawable_, mScaleBitmap_);
		} else {
			frame = getFramingRect(true);
		}
		if (null == frame) {
			return;
		}
		mFrameRect_ = frame;
		
		int width = mWidth_;
		int height = mHeight_;
		
		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.reset();
		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		// Four rectangles cover the areas above, left of, right of and below the frame, leaving
		// the frame itself undarkened.
		box.set(0, 0, width, frame.top);
		canvas.drawRect(box, paint);
		box.set(0, frame.top, frame.left, frame.bottom);
		canvas.drawRect(box, paint);
		box.set(frame.right, frame.top, width, frame.bottom);
		canvas.drawRect(box, paint);
		box.set(0, frame.bottom, width, height);
		canvas.drawRect(box, paint);

		if (null != mDrawable_) {
			// The whole bitmap is stretched into the frame rectangle.
			Rect sourceRect = new Rect(0, 0, mBitmap_.getWidth(), mBitmap_.getHeight());
			paint.setColor(defaultPaintColor);
			paint.setAlpha(defaultPaintAlpha);

			canvas.drawBitmap(mBitmap_, sourceRect, frame, paint);
		} else {

			// Draw a two pixel solid border around the framing rect.
			paint.setColor(frameColor);
			box.set(frame.left, frame.top, frame.right + 1, frame.top + 2);
			canvas.drawRect(box, paint);
			box.set(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1);
			canvas.drawRect(box, paint);
			box.set(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1);
			canvas.drawRect(box, paint);
			box.set(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1);
			canvas.drawRect(box, paint);

			// Redraws only the last border strip every ANIMATION_DELAY milliseconds, which keeps
			// onDraw running repeatedly while no bitmap is shown.
			postInvalidateDelayed(ANIMATION_DELAY, box.left, box.top, box.right, box.bottom);
		}

	}

	/**
	 * Clears the result bitmap and redraws the viewfinder.
	 */
	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/**
	 * Draw a bitmap with the result_bitmap points highlighted instead of the live scanning display.
	 *
	 * @param barcode An image of the decoded barcode.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	/**
	 * Computes a framing rectangle relative to the view's size, onto which the video is to be rendered.
	 * 
	 * @param preview
	 *          Drawable whose size is used for the frame
	 * @param scaleBitmap
	 *          whether the frame is scaled to fill the view along its shorter side
	 * @return rect relative to the view size.
	 */
	public Rect getFramingRect(Drawable preview, boolean scaleBitmap) {

		if (null == preview) {
			return getFramingRect(true);
		}

		float mTmpWidth, mTmpHeight;

		final float bitmapWidth = preview.getIntrinsicWidth();
		final float bitmapHeight = preview.getIntrinsicHeight();

		Rect frameRect;

		// getIntrinsic* returns -1 for drawables without an intrinsic size, so the minimum size is
		// used instead.
		if (bitmapWidth == -1 || bitmapHeight == -1) {
			mTmpWidth = preview.getMinimumWidth();
			mTmpHeight = preview.getMinimumHeight();
		} else {
			mTmpWidth = bitmapWidth;
			mTmpHeight = bitmapHeight;
		}

		int wndWidth = mWidth_;
		int wndHeight = mHeight_;

		int width = (int) mTmpWidth;
		int height = (int) mTmpHeight;

		// Scaling fits the view's shorter side and keeps the bitmap's aspect ratio. Example: a
		// 200x100 bitmap in a 1080x1920 view becomes 1080x540. Without scaling, each side is only
		// clamped to the view.
		if (scaleBitmap && wndWidth < wndHeight) {
			width = wndWidth;
			height = (int) Math.round((mTmpHeight / mTmpWidth) * wndWidth);
		} else if (scaleBitmap) {
			width = (int) Math.round((mTmpWidth / mTmpHeight) * wndHeight);
			height = wndHeight;
		} else {
			width = width <= wndWidth ? width : wndWidth;
			height = height <= wndHeight ? height : wndHeight;
		}

		// Centers the frame. A scaled side larger than the view gives a negative offset, letting
		// the frame overflow evenly on both sides.
		int left = (mWidth_ - width) / 2;
		int top = (mHeight_ - height) / 2;

		frameRect = new Rect(left, top, left + width, top + height);

		mLogger_.trace("CameraManager : getFrameRect() : rect(%d, %d, %d, %d)", frameRect.left, frameRect.top, frameRect.width(), frameRect.height());
		return frameRect;
	}

	/**
	 * Converts mSize from dp to px and centers it on the screen resolution rather than on the
	 * view. The useScreenOffset argument is not read.
	 */
	public Rect getFramingRect(boolean useScreenOffset) {


		if (mSize == null) {
			if (null != mLogger_)
				mLogger_.error("CameraManager : getFrameRect() : calculating frameRect error : camera = null");
			return null;
		}
		int width, height, left = 0, top = 0;
		width = 0;
		height = 0;
		screenResolution = getScreenResolution();

		Activity act = Application.getDelegateContext();
		if (act == null)
			act = Application.getContext();

		DisplayMetrics outMetrics = new DisplayMetrics ();
		act.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		Size cameraSize = mSize;

		//First: convert the height and width according to this using scale()
		//Then: Find appropriate left and top
		width = scale(cameraSize.getWidth(), density);
		height = scale(cameraSize.getHeight(), density);

		// Example: 300 dp at density 2 gives 600 px, and on a 1080 px-wide screen left = 240.
		left = (screenResolution.x - width) / 2;
		top = (screenResolution.y - height) / 2;

		Rect rect = new Rect(left, top, left + width, top + height);
		return rect;
	}

	public Rect getUnscaledFramingRect(boolean useScreenOffset) {


		if (mSize == null) {
			mLogger_.error("CameraManager : getFrameRect() : calculating frameRect error : camera = null");
			return null;
		}
		int width, height, left = 0, top = 0;
		width = 0;
		height = 0;
		screenResolution = getScreenResolution();

		Size cameraSize = mSize;
		width = cameraSize.getWidth();
		height = cameraSize.getHeight();

		int maxX, maxY;

		maxX = screenResolution.x;
		maxY = screenResolution.y;

		mLogger_.trace("CameraManager : getFrameRect() : screen.resolution (%d x %d) : camera.resolution = (%d x %d) ", screenResolution.x, screenResolution.y, maxX, maxY);

		left = (maxX - width) / 2;
		top = (maxY - height) / 2;

		if (useScreenOffset) {
			width = (int) (width / ((double) maxX / screenResolution.x));
			height = (int) (height / ((double) maxY / screenResolution.y));

			width = (int) rounddouble(scale(width, density),2);
			height = (int) rounddouble(scale(height,density),2);

			left = (screenResolution.x - width) / 2;
			top = (screenResolution.y - height) / 2;
		}
		Rect rect = new Rect(left, top, left + width, top + height);
		mLogger_.trace("CameraManager : getFrameRect() : rect(%d, %d, %d, %d)", rect.left, rect.top, rect.width(), rect.height());
		return rect;
	}

	private Point getScreenResolution() {

		// Cached after the first call, so later rotations keep the first width and height.
		if(screenResolution == null)
		{
			WindowManager manager = (WindowManager) mContext_.getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();

			screenResolution = new Point(display.getWidth(), display.getHeight());
		}
		return screenResolution;

	}

	private double rounddouble(double val, int precision){
		double factor = Math.pow(10,0);
		double value = Math.round(val * factor)/ factor;
		return value;
	}

	private int scale(int input,float density ) {

		// Adding 0.5 before truncating rounds to the nearest pixel for positive input, e.g. 101 *
		// 1.5 = 151.5 becomes 152.
		return (int) (input * density +0.5f);
	}


}
