/*
 * Captures touch strokes, draws them as smoothed paths and records every sample as text.
 * onTouchEvent feeds two things: the Path that onDraw paints, and the point buffer that
 * getSignature and isEmpty read. It also reports the first finished stroke to the SignShell
 * callback. clear resets both the path and the buffer, so the next stroke is reported again.
 * getSignatureImage renders the current drawing as JPEG bytes.
 */
package com.cydara.mmi.signature.shell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;

import java.io.ByteArrayOutputStream;

public final class SignaturePad extends View {

	private Paint paint;
	private Path path;
	private Canvas canvas;
	/**
	 * Each sample adds four integers: the previous sample's x,y, then the current x,y. A current
	 * value of -1,-1 marks a touch down or up.
	 */
	private StringBuffer points = new StringBuffer();
	private int sampledY;
	private int sampledX;
	private Logger logger = null;
	private int lastX;
	private int lastY;
	private boolean firstStroke = true;
	private SignShell callback = null;

	public SignaturePad(Context context, Logger logger, SignShell listener) {
		super(context);
		this.logger = logger;
		this.callback = listener;
		this.canvas = new Canvas();
		setBackgroundColor(Color.TRANSPARENT);

		this.path = new Path();

		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
		this.paint.setColor(Color.BLACK);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeJoin(Paint.Join.ROUND);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		float density = Application.getContext().getResources().getDisplayMetrics().density;
		// The stroke width scales with density, so at density 1.5 it is 3 × 1.5 = 4.5, which
		// rounds to 5 px.
		int strokeWidth = Math.round(density * 3.0f);
		this.paint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Separates each group of four from the one before with a comma, so the buffer never starts or
	 * ends with a comma.
	 */
	private synchronized void appendPoint(int sampledX2, int sampledY2, int x, int y) {
		if (this.points.length() > 0) {
			this.points.append(",");
		}
		this.points.append(sampledX2).append(",").append(sampledY2);
		this.points.append(",").append(x).append(",").append(y);
	}

	public final void clear() {
		this.points = new StringBuffer();
		this.path.reset();
		sampledX = 0;
		sampledY = 0;
		lastX = 0;
		lastY = 0;
		invalidate();
		firstStroke = true;
	}

	public final void setStrokeWidth(float width) {
		paint.setStrokeWidth(width);
		invalidate();
	}

	public final void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public final String getSignature() {
		String result = this.points.toString();
		logger.debug("Signature : %s", result);
		return result;
	}

	public final byte[] getSignatureImage() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// Throws when the view has no size yet, and that exception is logged and becomes a
			// null return. Otherwise the strokes are drawn over white and compressed as JPEG at
			// quality 70.
			Bitmap img = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(img);
			canvas.drawColor(Color.WHITE);
			draw(canvas);
			img.compress(Bitmap.CompressFormat.JPEG, 70, bos);
			byte[] data = bos.toByteArray();
			return data;
		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			FileUtils.closeQuitely(bos, logger);
		}
		return null;
	}

	public final boolean isEmpty() {
		return this.points.length() <= 0;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		// For example, a down at (10,20), a move to (15,20) and an up record
		// 10,20,-1,-1,10,20,15,20,15,20,-1,-1.
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			sampledX = (int) x;
			sampledY = (int) y;
			lastX = (int) x;
			lastY = (int) y;
			appendPoint(sampledX, sampledY, -1, -1);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			// The path grows only after a change of 4 px on either axis, with each curve ending
			// halfway to the new point. The point buffer still records every move.
			if (dx >= 4 || dy >= 4) {
				path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
				lastX = (int) x;
				lastY = (int) y;
			}
			appendPoint(sampledX, sampledY, (int) x, (int) y);
			sampledX = (int) x;
			sampledY = (int) y;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			appendPoint(sampledX, sampledY, -1, -1);
			// The callback fires once per clear, on the first completed stroke.
			if (firstStroke) {
				firstStroke = false;
				callback.notifySignatureStarted();
			}
			path.lineTo(lastX, lastY);
			canvas.drawPath(path, paint);
			invalidate();
			break;
		}
		return true;
	}

}
