package com.cydara.eva.cognitive.vision.support;

import android.graphics.Bitmap;

import java.math.BigDecimal;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Sharpness and brightness scores for a bitmap, computed with OpenCV. Every native Mat created for
 * the image data is released before the score is returned.
 */
public class BlurDetector {

    /**
     * To round to the 2nd digit below the decimal point
     */
    private double roundTo2DecimalPlaces(Double i) {

        BigDecimal big = BigDecimal.valueOf(i.doubleValue());
        // HALF_UP rounding at scale 2, so a variance of 123.455 is returned as 123.46.
        big = big.setScale(2, BigDecimal.ROUND_HALF_UP);
        return big.doubleValue();
    }

    /**
     * To calculate the Image sharpness score using Laplacian operator
     * @param bp : bitmap of the input image
     * @return : Sharpness score
     */
    public Double getLaplacianScore(Bitmap bp) {

        Mat image = new Mat();
        Mat laplacianImage = new Mat();
        Mat grayImage = new Mat();

        MatOfDouble mu = new MatOfDouble();
        MatOfDouble sigma = new MatOfDouble();

        // The bitmap is converted to RGBA, but it is read as BGR below. Gray values then come from
        // the colour weights applied to the channels in that order.
        Utils.bitmapToMat(bp, image);

        Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);
        // Laplacian operator for edge detection
        Imgproc.Laplacian(grayImage, laplacianImage, 3);

        // Only sigma is used. Its square is the variance of the Laplacian, and a higher value
        // means more edge detail, so a higher score means a sharper image.
        Core.meanStdDev(laplacianImage, mu, sigma);

        image.release();
        laplacianImage.release();
        grayImage.release();

        // Squaring the standard deviation gives the variance. For example, a sigma of 12.5 gives a
        // score of 156.25.
        double variance = Math.pow(sigma.get(0,0)[0],2);
        return roundTo2DecimalPlaces(variance);
    }

    /**
     * To calculate the image sharpness score using the filter2D method
     * @param bp : bitmap of the input image
     * @return sharpness score
     */
    public Double getFocusScore(Bitmap bp){
        Mat image = new Mat();
        Mat dstImage = new Mat();
        Mat grayScaleImage = new Mat();

        MatOfDouble mu = new MatOfDouble();
        MatOfDouble sigma = new MatOfDouble();

        // A 3x3 float kernel whose entries sum to zero, so flat regions map to 0.
        Mat mKernel = new Mat(3, 3, CvType.CV_32F);
        mKernel.put(0, 0, 0);
        mKernel.put(0, 1, -1);
        mKernel.put(0, 2, 0);
        mKernel.put(1, 0, -1);
        mKernel.put(1, 1, 4);
        mKernel.put(1, 2, -1);
        mKernel.put(2, 0, 0);
        mKernel.put(2, 1, -1);
        mKernel.put(2, 2, 0);

        Utils.bitmapToMat(bp, image);

        Imgproc.cvtColor(image, grayScaleImage, Imgproc.COLOR_BGR2GRAY);
        // Laplacian kernel 0 -1 0 / -1 4 -1 / 0 -1 0 applied with filter2D
        Imgproc.filter2D(grayScaleImage, dstImage, CvType.CV_32F , mKernel);

        Core.meanStdDev(dstImage, mu, sigma);

        image.release();
        dstImage.release();
        grayScaleImage.release();

        double variance = Math.pow(sigma.get(0,0)[0],2);
        return roundTo2DecimalPlaces(variance);
    }

    /**
     * To calculate the images brightness
     * @param bp : bitmap of the image
     * @return : brightness score
     */
    public Double getBrightnessScore(Bitmap bp){
        Mat image = new Mat();
        Mat hsvImage = new Mat();

        Utils.bitmapToMat(bp, image);

        Imgproc.cvtColor(image, hsvImage, Imgproc.COLOR_BGR2HSV);

        // mean.val[0] = hue ;
        // mean.val[1] = saturation;
        // mean.val[2] = Brightness
        Scalar mean = Core.mean(hsvImage);
        // Channel 2 of HSV is V, the per-pixel channel maximum. For 8-bit input its mean lies
        // between 0 and 255.
        Double brightnessScore = mean.val[2];

        image.release();
        hsvImage.release();

        return roundTo2DecimalPlaces(brightnessScore);

    }
}
