/*
 * Stand-in for OpenCV's Android bitmap helpers (org.opencv.android.Utils), which need OpenCV's
 * Android-only native library: copies a Bitmap's pixels into a Mat of the served desktop OpenCV
 * (org.openpnp:opencv) as Android's OpenCV does, 8-bit RGBA, one row per bitmap row.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] argb = new int[width * height];
        // getPixels returns unpremultiplied colours, while OpenCV's bitmapToMat copies the stored,
        // premultiplied bytes by default.
        bmp.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
