package com.cydara.mmi.launchapp.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;

/**
 * Prints one bitmap as a one-page document through the Android print framework, in the manner of
 * the platform's PrintHelper, with one more scale mode: 0 draws the image at its own size from the
 * top-left corner, 1 fits it into the page, 2 fills the page (cropping). Color mode 1 prints in
 * grey, 2 in color; orientation 1 is landscape, 2 portrait, and unset follows the image's shape.
 */
public class LaunchAppPrintHelper {

	private static final int SCALE_MODE_NONE = 0;
	private static final int SCALE_MODE_FIT = 1;
	private static final int ORIENTATION_PORTRAIT = 2;

	private final Activity mActivity_;
	private int mScaleMode_ = 2;
	private int mColorMode_ = PrintAttributes.COLOR_MODE_COLOR;
	private int mOrientation_ = 0;

	public LaunchAppPrintHelper(Activity activity) {
		mActivity_ = activity;
	}

	public void setScaleMode(int scaleMode) {
		mScaleMode_ = scaleMode;
	}

	public void setColorMode(int colorMode) {
		mColorMode_ = colorMode;
	}

	public void setOrientation(int orientation) {
		mOrientation_ = orientation;
	}

	public void printBitmap(final String jobName, final Bitmap bitmap) {
		// Unset orientation follows the image's shape, and a square image counts as portrait. For
		// example, 800x600 prints landscape and 600x800 prints portrait.
		boolean portrait = (mOrientation_ == 0) ? bitmap.getWidth() <= bitmap.getHeight() : mOrientation_ == ORIENTATION_PORTRAIT;
		PrintAttributes attributes = new PrintAttributes.Builder()
				.setMediaSize(portrait ? PrintAttributes.MediaSize.UNKNOWN_PORTRAIT : PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE)
				.setColorMode(mColorMode_)
				.build();
		PrintManager printManager = (PrintManager) mActivity_.getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, new BitmapAdapter(jobName, bitmap, mScaleMode_, mColorMode_), attributes);
	}

	/** Image to page transform for the scale mode: its own size, fitted or filled, centered when scaled. */
	static Matrix pageMatrix(int imageWidth, int imageHeight, RectF content, int scaleMode) {
		Matrix matrix = new Matrix();
		// Mode 0 does no scaling: the image keeps its own size and is only moved to the content
		// rectangle's top-left corner.
		if (scaleMode == SCALE_MODE_NONE) {
			matrix.postTranslate(content.left, content.top);
			return matrix;
		}
		// Example: content 500x700 and image 1000x1000 give scaleX 0.5 and scaleY 0.7. Fit takes
		// 0.5 and fill takes 0.7.
		float scaleX = content.width() / imageWidth;
		float scaleY = content.height() / imageHeight;
		float scale = (scaleMode == SCALE_MODE_FIT) ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
		matrix.postScale(scale, scale);
		// The scaled image is centered. With fit at 0.5, the image is 500x500, so it sits
		// (700-500)/2 = 100 below the content top.
		matrix.postTranslate(content.left + (content.width() - imageWidth * scale) / 2f,
				content.top + (content.height() - imageHeight * scale) / 2f);
		return matrix;
	}

	private class BitmapAdapter extends PrintDocumentAdapter {
		private final String mJobName_;
		private final Bitmap mBitmap_;
		private final int mScale_;
		private final int mColor_;
		private PrintAttributes mAttributes_;

		BitmapAdapter(String jobName, Bitmap bitmap, int scaleMode, int colorMode) {
			mJobName_ = jobName;
			mBitmap_ = bitmap;
			mScale_ = scaleMode;
			mColor_ = colorMode;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			// Kept for onWrite, which builds the PDF from the attributes of the latest layout,
			// even when that layout is cancelled.
			mAttributes_ = newAttributes;
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(mJobName_)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build();
			// On the first layout oldAttributes is null, so equals is false and the layout is
			// reported as changed.
			callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
			PrintedPdfDocument document = new PrintedPdfDocument(mActivity_, mAttributes_);
			try {
				PdfDocument.Page page = document.startPage(1);
				Canvas canvas = page.getCanvas();
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				// Only monochrome (1) greys the image; any other color mode prints unfiltered.
				if (mColor_ == PrintAttributes.COLOR_MODE_MONOCHROME) {
					ColorMatrix grey = new ColorMatrix();
					grey.setSaturation(0);
					paint.setColorFilter(new ColorMatrixColorFilter(grey));
				}
				RectF content = new RectF(page.getInfo().getContentRect());
				canvas.drawBitmap(mBitmap_, pageMatrix(mBitmap_.getWidth(), mBitmap_.getHeight(), content, mScale_), paint);
				document.finishPage(page);
				// Cancellation is checked after drawing but before anything reaches the
				// destination, so a cancelled job writes nothing.
				if (cancellationSignal.isCanceled()) {
					callback.onWriteCancelled();
					return;
				}
				FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
				document.writeTo(out);
				out.close();
				// The document always has exactly one page, so ALL_PAGES covers it.
				callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			} catch (Exception ex) {
				// Any failure is reported by its message only. The finally closes the document on
				// every path, including cancel.
				callback.onWriteFailed(ex.getMessage());
			} finally {
				document.close();
			}
		}
	}
}
