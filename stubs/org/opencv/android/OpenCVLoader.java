/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which ships only with
 * Android-ABI libraries: loads the served desktop OpenCV (org.openpnp:opencv, natives for linux
 * x86_64 and arm64) into this JVM.
 */
package org.opencv.android;

public class OpenCVLoader {

    /** Loads the native library; false when it cannot be loaded, as on a device. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
