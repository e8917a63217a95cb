/*
 * Shows an image stretched to the view's size, lets the user draw freehand strokes over it, and
 * records each stroke as a trace in image coordinates. Touch events extend a Path for the screen
 * and, alongside it, build a comma-separated string of scaled points in pendingPoints. When a
 * stroke ends or leaves the view's bounds, that string is packed into a TraceInfo with the brush
 * settings and timing, added to the InkHandler, and the InkShell is told undo is available.
 * drawTrace goes the other way, scaling stored image coordinates back to the view and extending a
 * Path point by point with a delay. setTraceLog and setShell must be called before input is
 * enabled, because touch handling uses both without null checks.
 */
package com.cydara.mmi.ink.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.ink.data.InkHandler;
import com.cydara.mmi.ink.data.InkUtil;
import com.cydara.mmi.ink.data.TracePoint;
import com.cydara.mmi.ink.data.TraceInfo;
import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

public class InkCanvas extends View {
	private Bitmap sourceBitmap; /* Source Image bitmap. */
	private Bitmap bitmap; /* Bitmap drawn behind the ink. */
	private Canvas canvas; /* Off-screen canvas the image is drawn onto. */
	/**
	 * The starting values are replaced in init() by getWidth()/getHeight(), which are zero until
	 * layout; onSizeChanged and setImage later store the real view size used for stretching the
	 * image and scaling points.
	 */
	private int canvasWidth = 220, canvasHeight = 260; 
	
	private Paint mPaint; 
	/**
	 * True from ACTION_DOWN until ACTION_UP; ACTION_MOVE events are ignored while it is false.
	 */
	private boolean mStartCapture; 
	private InkHandler traceLog = null;
	Logger logger = null;
	private Point screenSize = null; 
	/**
	 * Set on ACTION_DOWN and used as the start time of every trace flushed during that stroke;
	 * ACTION_UP nulls it after storing a trace.
	 */
	private Date traceStart = null; 
	private boolean mLocked = false;
	/**
	 * Starts false, so touches are ignored until enableInput(true) is called.
	 */
	private boolean mInputEnabled = false;

	/**
	 * logger is only assigned by the (Context, Logger) constructor.
	 */
	public InkCanvas(Context context) {
		super(context); 
		this.init();
	}
	 

	/** Creates an InkCanvas object.
	 * 
	 * @param context
	 * @param withAttrs
	 */
	public InkCanvas(Context context, AttributeSet withAttrs) {
		super(context, withAttrs);
		this.init();
	}

	public InkCanvas(Context context, Logger logger) {
		super(context);
		this.logger = logger;
		this.init();
	}

	/** Rounds the value to a whole number. 
	 * 
	 */
	private static double round(double value) {
		double factor = Math.pow(10, 0);
	    return (double)Math.round(value * factor) / factor;
	}
	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request, so the
	 * decoded bitmap stays at least the requested size. Example: an 8000x6000 image with a request
	 * of 1080x1920 has halves 4000 and 3000; at 1 both exceed the request, so it becomes 2; at 2,
	 * 3000/2 = 1500 is not above 1920, so 2 is returned and the image decodes at 4000x3000.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		logger.debug("ImgCanvas::calculateInSampleSize : start");
		// Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    logger.debug("ImgCanvas::calculateInSampleSize : end : %d",inSampleSize);
	    return inSampleSize;
	}
	
	/**
	 * Pairs each stroke with the paint it was drawn with, so later brush changes do not recolour
	 * earlier strokes when onDraw repaints the list.
	 */
	final class PathEntry {
		Path path;
		Paint paint;
		
	}
	
	/**
	 * Round joins and caps keep quadratic segments and single taps visually smooth.
	 */
	private static Paint createStrokePaint(int color, float width) {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(width);
		return mPaint;
	}
	
	protected final int getBrushWidth() {
		return mBrushLineWidth;
	}

	protected final void setBrushWidth(int width) {
		mBrushLineWidth = width;
	}

	protected final void setTraceLog(InkHandler log) {
		this.traceLog = log;
	}

	private InkShell shell;
	
	protected final void setShell(InkShell shell) {
		this.shell = shell;
	}

	private int imageHeight = 0; 
	private int imageWidth = 0; 
	
	protected final void setLocked(boolean locked) {
		this.mLocked = locked;
	}
	private int frameCount = 0; 
	/**
	 * imageWidth and imageHeight keep the full, unsampled size from the bounds, because touch and
	 * replay coordinates are scaled against it, not against the sampled bitmap. A null array
	 * leaves everything unchanged, and any failure is logged and swallowed.
	 */
	protected final void setImage(byte[] imageBytes) {
		try {
			
			logger.debug("InkCanvas.setImage() :: begin %d", new Date().getTime());
			if (imageBytes != null) {
				BitmapFactory.Options options = InkUtil.decodeImageOptions(imageBytes, logger);
				
				imageHeight = options.outHeight;
				imageWidth = options.outWidth; 
	
				// The display size is read once and cached for later images.
				if (screenSize == null) {
					Display display = ((WindowManager)Application.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					screenSize = new Point(display.getWidth(), display.getHeight());
				}
				logger.debug("ScreenResolution : %d X %d", screenSize.x,screenSize.y);
				options.inSampleSize = calculateInSampleSize(options, screenSize.x, screenSize.y);
				// Must be cleared, or decodeByteArray would again return only bounds and no
				// pixels.
				options.inJustDecodeBounds = false;
				sourceBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
	
				bitmap = sourceBitmap; 
				
				canvasWidth = getWidth(); 
				canvasHeight = getHeight(); 
				
				frameCount = 0; 
				logger.debug("ImgCanvas::SetImage Actual Image Size = %dx%d", imageWidth, imageHeight);
				logger.debug("ImgCanvas::SetImage Image Size = %dx%d", sourceBitmap.getWidth(), sourceBitmap.getHeight());
				logger.debug("ImgCanvas::SetImage Canvas Size = %dx%d", canvasWidth, canvasHeight);
				canvas.drawBitmap(sourceBitmap, null, new Rect(0,0,canvasWidth, canvasHeight), mBitmapPaint);
				
				// postInvalidate lets this be called from a thread other than the UI thread.
				postInvalidate();
				logger.debug("ImgCanvas::SetImage : Draw Image Complete");
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * optInt yields 0 for a missing or non-numeric key, so absent settings overwrite the brush
	 * fields with 0; the result is always true.
	 */
	protected final boolean applySettings(JSONObject settings) throws Exception {
		if (settings != null) {
			String key = "brushLineStyle"; 
			mBrushLineStyle = settings.optInt(key);
			key = "brushColor";
			mBrushColor = settings.optInt(key);
			key = "brushLineWidth"; 
			mBrushLineWidth = settings.optInt(key);
		}
		return true;
	}
	
	protected final int getBrushColor() {
		return mBrushColor; 
	}
	
	/**
	 * Rebuilding with Color.rgb forces full opacity: 0x80FF0000 becomes 0xFFFF0000.
	 */
	protected final void setBrushColor(int color) {
		mBrushColor = android.graphics.Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		logger.debug("=====>InkCanvas.setBrushColor=%d", mBrushColor);
	}

	protected final void enableInput(boolean enable) {
		mInputEnabled  = enable; 
	}
	
	/**
	 * Only sourceBitmap is dropped; bitmap still draws. drawTrace stops at its next point once
	 * this is null, so this also halts a replay in progress.
	 */
	protected final void clearImage() {
		sourceBitmap = null;
	}

	/**
	 * These static helpers let same-package code overwrite private fields of a given canvas.
	 */
	static void resetTraceStart(InkCanvas c, Date traceStart) {
		c.traceStart = traceStart;
	}

	static void resetSourceBitmap(InkCanvas c, Bitmap sourceBitmap) {
		c.sourceBitmap = sourceBitmap;
	}

	static void resetImage(InkCanvas c, Bitmap bitmap) {
		c.bitmap = bitmap;
	}

	/**
	 * Runs on the UI thread via clear(), so the invalidate() call is valid; it drops the shown
	 * strokes, unflushed points, the replay copies and every trace in the InkHandler.
	 */
	public class ClearCanvas implements Runnable  {
		public void run() {
			logger.debug("=====>InkCanvas.ClearCanvas.Runnable.run()");
			synchronized (pathList) {
				pathList.clear();
			}
			pendingPoints = new StringBuffer();
			mPaths = null;
			mPaint_ = null;
			durationSet = null;
			traceLog.clear();
			invalidate();
		}
	}
	
	public void clear() {
		Runnable r = new ClearCanvas(); 
		shell.runOnUiThread(r);
	}
	
	/**
	 * Removes the newest trace from the log and the newest drawn path; when exactly one path was
	 * left, undo is disabled in the shell.
	 */
	protected final void undo() {
		traceLog.undoLastTrace();
		int size = pathList.size();
		if (size > 0 ) { 
			pathList.remove(size - 1);
		}
		if (size == 1) {
			shell.enableUndo(false);
		}
			
		invalidate();

	}
	
	/**
	 * Reads the brush colour from bitDepth and the width from sampleRate, as onTouchEvent stores
	 * them. It sleeps between points on the calling thread, so running it on the UI thread would
	 * block drawing until the replay ends.
	 */
	public synchronized void drawTrace(TraceInfo ti) { 
		try {
			logger.debug("======>InkCanvas.drawTrace(...).new Runnable() {...}.run()");
			if (ti != null)
			{
				logger.debug("===>InkCanvas.drawTrace Brush color=%d", ti.bitDepth);
				mBrushColor = ti.bitDepth; 
				mBrushLineWidth = ti.sampleRate;
				logger.debug("mBrushLineWidth=%d", ti.sampleRate);
				mPaint = createStrokePaint(mBrushColor, mBrushLineWidth);
				Vector<TracePoint> points = ti.parseTrace(logger); 
				
				int pointSize = points.size();
				long waitTime = 0;
				// label is parsed as the trace's total duration and spread evenly: "1500" over 30
				// points gives 50 per sleep. With zero points the division throws, is logged, and
				// waitTime stays 0.
				if (ti.unit != null)
				{
					try {
						long duration = Long.parseLong(ti.label);
						waitTime = duration / pointSize;
					}
					catch (Exception e) {
						logger.error("WaitTime numberFormate Exception", e);
					}
				}
					
				int lastX = -1, lastY = -1;
				// Traces of zero or one point are not replayed.
				if (pointSize > 1)
				{
					for (int i = 0; i < pointSize; i++)
					{
						TracePoint point = points.elementAt(i);
						try {
							Thread.sleep(waitTime);
						}
						catch (InterruptedException ex) {
							logger.error(ex);
						}
						if (sourceBitmap == null)
						{
							break;
						}
						int x, y;
						// Undoes the touch scaling: with a 2000-wide image on a 500-wide view the
						// ratio is 4, so image x 1234 becomes round(308.5) = 309.
						x = (int)round(point.x / ((double)imageWidth/canvasWidth));
						y = (int)round(point.y / ((double)imageHeight/canvasHeight));
						// lastX and lastY start at -1, so the first point, or any point following
						// one at (0,0), starts a new Path in pathList instead of extending the old
						// one.
						if ((lastX > 0) || (lastY > 0))
						{
							float dx = Math.abs(x - lastX);
							float dy = Math.abs(y - lastY);
							// Moves under 2 pixels are not drawn; the previous point becomes the
							// control point and the midpoint the end, which smooths the curve.
							if ((dx >= 2) || (dy >= 2)) {
								logger.debug("=======>LastX=%d,LastY=%d", lastX, lastY);
								synchronized (pathList) {
									mPath.quadTo(lastX, lastY, (lastX + x)/2, (lastY + y)/2);
								}
								postInvalidate();
							}
						}
						else
						{
							synchronized (pathList) {
								mPath = new Path();
								mPath.moveTo(x, y);
								PathEntry e = new PathEntry();
								e.paint = mPaint;
								e.path = mPath;
								pathList.add(e);
							}
						}
						postInvalidate();
						
						logger.debug("LastX=%d,LastY=%d", x, y);
						lastX = x;
						lastY = y;
					}
					
					/**
					 * Keep a copy of the drawn path, its paint and its delay.
					 */
					if (mPaths == null) {
						mPaths = new Path[1];
						mPaths[0] = new Path(mPath);
						mPaint_ = new Paint[1];
						mPaint_[0] = new Paint(mPaint);
						durationSet = new long[1];
						durationSet[0] = waitTime;
					}
					else {
						Path[] temp = new Path[mPaths.length + 1];
						Paint[] temp_paint = new Paint[temp.length];
						long[] temp_duration = new long[temp.length];
						for (int i=0; i < mPaths.length; i++) {
							temp[i] = mPaths[i];
							temp_paint[i] = mPaint_[i];
							temp_duration[i] = durationSet[i];
						}
						temp[temp.length-1] = new Path(mPath);
						temp_paint[temp_paint.length-1] = new Paint(mPaint); 
						temp_duration[temp_duration.length-1] = waitTime;
						mPaths = temp; 
						mPaint_ = temp_paint;
						durationSet = temp_duration;
					}
					
					logger.debug("out of drawTrace() ..");
				}
			}
		}catch (Exception e) {
			logger.error(e);
		}
	}

	protected final int getImageWidth() {
		return this.imageWidth;
	}

	protected final int getImageHeight() {
		return this.imageHeight;
	}

	protected final JSONObject saveSettings() throws Exception {
		JSONObject settings = new JSONObject();
		settings.put("brushLineStyle", this.mBrushLineStyle);
		settings.put("brushColor", this.mBrushColor);
		settings.put("brushLineWidth", this.mBrushLineWidth);
		return settings;
	} 
	

	/** mLastPoint represents the last location processed. */
	private TracePoint mLastPoint;
	private int mBrushLineStyle = 1;
	private int mBrushColor = android.graphics.Color.rgb(0, 0, 0);
	private int mBrushLineWidth = 3;
	
	/**
	 * The image is stretched to the full view, then every stroke is drawn over it in the order
	 * added, so newer strokes cover older ones.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		logger.debug("=========>InkCanvas.onDraw() mBitmap_ = %s", bitmap);
		int payingCount = 0;
		logger.debug("========> InkCanvas.onDraw() payingCount=%d", payingCount);
		logger.debug("=======> mStartCapture_=%b", mStartCapture);
		logger.debug("=====>mBroshColor=%d, mBrushStyle=%d", mBrushColor, mBrushLineStyle); 
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, new Rect(0,0,canvasWidth,canvasHeight), mBitmapPaint);
		}
		logger.debug("Path list size : %d",pathList.size());
        // Render the current strokes.
		synchronized (pathList) {
		for (int i=0; i < pathList.size(); i++) { 
			PathEntry entry = pathList.get(i);
 
			final Paint paint = entry.paint;
			canvas.drawPath(entry.path, paint);
		}
		}
		logger.debug("=========>InkCanvas.onDraw() end");
	} 
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
        super.onSizeChanged(w, h, oldw, oldh);
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        logger.debug("InkCanvas :: Size Changed :: w=%d h=%d oldw=%d oldh=%d", w,h,oldw,oldh);
	}
	
	/**
	 * mPath is the stroke currently being extended, shared by touch handling and replay.
	 */
	Path mPath;
	ArrayList<PathEntry> pathList = new ArrayList<PathEntry>();
	Path[] mPaths = null;
	Paint[] mPaint_ = null;
	long[] durationSet = null; 
	
	
	private float mLastTouchX, mLastTouchY; 
	/**
	 * Minimum movement in view pixels on either axis before the drawn path is extended.
	 */
	private static final float TOUCH_TOLERANCE = (float)2.0;
	/**
	 * Holds "x y" pairs in image coordinates separated by commas, for example "402 120,405 123",
	 * until they are stored as a trace.
	 */
	StringBuffer pendingPoints = new StringBuffer();
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {  
		// Events are still consumed when locked or disabled, so they do not pass to views beneath.
		if ((mLocked) || !(mInputEnabled)) {
			return true;
		}
		
		float x = event.getX();
		float y = event.getY();
	
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mStartCapture = true; 
				traceStart = new Date(); 
				traceLog.setInkStartTime(traceStart);
				mPath = new Path();
				mPaint = createStrokePaint(mBrushColor,mBrushLineWidth);
				mPath.moveTo(x, y);
				PathEntry e = new PathEntry();
				e.paint = mPaint;
				e.path = mPath;
				pathList.add(e);
				mLastTouchX = x;
				mLastTouchY = y;
				// A touch-down outside the view clears mLastPoint; inside it mLastPoint is left as
				// ACTION_UP set it, null, so the first valid move starts a new point list.
				if (x > canvasWidth) {
					mLastPoint = null; 
				}else if (y > canvasHeight) {
					mLastPoint = null; 
				} else if (x <= 0) {
					mLastPoint = null;
				} else if (y <= 0) {
					mLastPoint = null;
				}
				else {
					logger.debug("touch_start end : pathList size : %d, mTraces size : %d", pathList.size(), traceLog.getTraceCount());
				}
				invalidate();
				break;
			}
			case MotionEvent.ACTION_MOVE:
					if (mStartCapture) {
				      // Points outside the view are neither recorded nor drawn, and clearing
				      // mLastPoint makes the next point back inside start a new trace.
				      if (x > canvasWidth) {
				    	  mLastPoint = null;
				      }else if (y > canvasHeight) {
				    	  mLastPoint = null;
				      } else if (x <= 0) {
				    	  mLastPoint = null;
				      } else if (y <= 0) {
				    	  mLastPoint = null;
				      } else {
				    	  TracePoint point = new TracePoint();
				    	  // With an image loaded, view coordinates are scaled to image pixels: a
				    	  // 2000-wide image on a 500-wide view maps x = 100.4 to round(401.6) =
				    	  // 402. Without an image the ratio is 1.
				    	  point.x = (int)round((double)(sourceBitmap != null ? imageWidth : canvasWidth)/canvasWidth * x);
				    	  point.y = (int)round((double)(sourceBitmap != null ? imageHeight : canvasHeight)/canvasHeight * y);
				    	  if (mLastPoint != null) {
				    		  if (pendingPoints.length() > 0) {
				    			  pendingPoints.append(",");
				    		  }
				    		  pendingPoints.append(point.x);
				    		  pendingPoints.append(" ");
				    		  pendingPoints.append(point.y);
				    	  }
				    	  else {
				    		  // Re-entering the view after leaving it flushes the points gathered
				    		  // before leaving as their own trace, timed from the same touch-down
				    		  // as the rest of the stroke.
				    		  if (pendingPoints.length() > 0) {
				    			  TraceInfo trace = new TraceInfo(); 
				    			  
				    			  trace.bitDepth = mBrushColor;
								  trace.channelCount = mBrushLineStyle;
								  trace.sampleRate = mBrushLineWidth;
				    			  Date traceStart = this.traceStart;
								  Date inkStart = traceLog.getInkStartTime();
				    			  Date traceEnd = new Date(); 
				    			  // The first trace gets its time offset from logImageLoadTime,
				    			  // falling back to "0" on error; later traces use
				    			  // logLastTraceDuration and keep a null offset if it fails.
				    			  if (traceLog.getTraceCount() == 0) {
				    				  try {
				    					  trace.unit = InkUtil.logImageLoadTime(inkStart, traceStart, logger);
				    				  }catch (Exception e) {
				    					  logger.error("Exception while calculating time offset for a trace", e);
				    					  trace.unit = "0";
				    				  }
				    			  }else {
				    				  try {
				    					  trace.unit = InkUtil.logLastTraceDuration(inkStart, traceStart, logger);
				    				  }catch (Exception e) {
				    					  logger.error("Exception on time trace", e);
				    				  }
				    			  }
				    			  try {
				    				  trace.label = InkUtil.logTraceDuration(traceStart, traceEnd, logger);
				    			  }catch (Exception e) {
				    				  logger.error("Exception while calculating trace duration.", e);
				    			  }
				    			  logger.debug("InkCanvas : offsetTime=%s :: Duration : %s", trace.unit, trace.label);
				    			  trace.traceData = pendingPoints.toString();
				    			  traceLog.addTrace(trace);
				    			  shell.enableUndo(true);
				    			  pendingPoints = new StringBuffer();
				    		  }
				    		  if (pendingPoints.length() > 0) {
				    			  pendingPoints.append(",");
				    		  }
				    		  pendingPoints.append(point.x);
				    		  pendingPoints.append(" ");
				    		  pendingPoints.append(point.y);
				    	  }
				    	  // mLastPoint stores view coordinates; only its null state is checked
				    	  // here.
				    	  mLastPoint = new TracePoint((int)x, (int)y);
				    	  float dx = Math.abs(x - mLastTouchX);
				    	  float dy = Math.abs(y - mLastTouchY);
				    	  if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
				    		  mPath.quadTo(mLastTouchX, mLastTouchY, (mLastTouchX + x)/2, (mLastTouchY + y)/2);
				    		  mLastTouchX = x;
				    		  mLastTouchY = y;
				    	  }
				    	  logger.debug("touch_move end : pathList size : %d, mTraces size : %d", pathList.size(), traceLog.getTraceCount());
				      }
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP: {
				mStartCapture = false;
				mLastPoint = null;
				TracePoint point = new TracePoint();
				point.x = -1;
				point.y = -1;
				// Ends the drawn path at the last accepted touch point, so the final short segment
				// skipped by the tolerance check is not lost.
				mPath.lineTo(mLastTouchX, mLastTouchY);
				// A stroke with no valid moves adds no trace, though its path stays in pathList.
				if (pendingPoints.length() > 0) { 
					TraceInfo trace = new TraceInfo(); 
					trace.bitDepth = mBrushColor;
					trace.channelCount = mBrushLineStyle;
					trace.sampleRate = mBrushLineWidth;
					Date traceStart = this.traceStart;
					Date inkStart = traceLog.getInkStartTime();
					Date traceEnd = new Date(); 
					if (traceLog.getTraceCount() == 0) {
						try {
							trace.unit = InkUtil.logImageLoadTime(inkStart, traceStart, logger);
						}catch (Exception e) {
							logger.error("Exception while calculating time offset for a trace", e);
							trace.unit = "0";
						}
					}else {
						try {
							trace.unit = InkUtil.logLastTraceDuration(inkStart, traceStart, logger);
						}catch (Exception e) {
							logger.error("Exception on time trace", e);
						}
					}
					try {
						trace.label = InkUtil.logTraceDuration(traceStart, traceEnd, logger);
					}catch (Exception e) {
						logger.error("Exception while calculating trace duration.", e);
					}
					logger.debug("InkCanvas : offsetTime=%s :: Duration : %s", trace.unit, trace.label);
					trace.traceData = pendingPoints.toString();
					traceLog.addTrace(trace);
					this.traceStart = null; 
				
					pendingPoints = new StringBuffer();
			    	shell.enableUndo(true);
			    	logger.debug("InkCanvas::MouseUp");
				}
				logger.debug("touch_up end : pathList size : %d, mTraces size : %d",pathList.size(), traceLog.getTraceCount());
				invalidate();
				break;
			}
		}
		return true;
	}
	
	
	private Paint mBitmapPaint;
	
	/**
	 * Every constructor calls this; the stroke paint starts black at width 2 until a touch-down or
	 * replay creates one from the brush fields.
	 */
	private void init() {
		this.mPaint = createStrokePaint(0xff000000,2);  
		if (bitmap != null) {
			canvas = new Canvas(bitmap);
		}else {
			canvas = new Canvas();
		}
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, new Rect(0,0,sourceBitmap.getHeight(),sourceBitmap.getWidth()) ,new Rect(0,0,canvasWidth,canvasHeight), mBitmapPaint);
			sourceBitmap.recycle();
		}
	}  
}
