package com.cydara.cueme.platform;

import android.graphics.Bitmap;
import android.view.View;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;

import java.io.ByteArrayOutputStream;

public class ScreenshotUtils {

    /*
     * Member Variables
     */
    private byte[] mScreenShotData_ = null;
    private Logger mLogger_ = null;
    /**
     * Written by the UI thread and polled by the calling thread; volatile so the update and the
     * data written before it are seen.
     */
    private volatile boolean mScreenShotComplete_;  // set by the UI thread when the capture has finished


    /**
     * Creates a screenshot helper that logs to the given logger
     */
    public ScreenshotUtils(Logger logger){
        mLogger_ = logger;
    }

    /**
     * Captures a screenshot of the current activity content view, then
     * converts screenshot to jpeg image.
     * 
     * @return byte[] of the jpeg image data
     */
    public Object getScreenShot() throws Exception{
        mLogger_.debug("ScreenshotUtils : getScreenShot() : begin");
        // Both fields are reset before posting, so a result left over from an earlier call is
        // never returned as this one's.
        mScreenShotComplete_ = false;
        mScreenShotData_ = null;

        // The view is read and drawn on the UI thread; the calling thread only waits for the flag.
        Application.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try{
                    mLogger_.debug("ScreenshotUtils : getScreenShot() : reading activity contentView...");
                    
                    View v1 = Application.getDelegateContext().findViewById(android.R.id.content);
                    mLogger_.debug("ScreenshotUtils : getScreenShot() : reading activity contentView...done : v1=" + v1);
                    if (v1 != null)
                    {
                        mLogger_.debug("ScreenshotUtils : getScreenShot() : capturing screenshot...");
                        v1.setDrawingCacheEnabled(true);
                        // Copies the drawing cache so the bitmap stays valid after the cache is
                        // disabled on the next line.
                        Bitmap bitmap1 = Bitmap.createBitmap(v1.getDrawingCache());
                        v1.setDrawingCacheEnabled(false);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                        // Quality 100 is the highest JPEG setting, giving the largest output.
                        bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
                        mScreenShotData_ = baos.toByteArray();
                        FileUtils.closeQuitely(baos, mLogger_);
                        mLogger_.debug("ScreenshotUtils : getScreenShot() : capturing screenshot...done");
                    }
                    else
                    {
                        // The data stays null here, so the caller gets null rather than an
                        // exception.
                        mLogger_.error("ScreenshotUtils : getScreenShot() : Failed to capturing screenshot : Unable to get content view. view=" + v1);
                    }
                }catch(Exception e){
                    mLogger_.error("ScreenshotUtils : ScreenshotUtils : getScreenShot() : Failed to capturing screenshot : exception %s", e);
                    mLogger_.error(e);
                }
                finally{
                    // Set in finally so the waiting loop ends even when the capture throws.
                    mScreenShotComplete_ = true;
                }
            }
        });


        // wait for the UI thread to finish the capture
        while(!mScreenShotComplete_){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt is printed and the loop keeps waiting.
                e.printStackTrace();
            }
        }

        mLogger_.debug("ScreenshotUtils : getScreenShot() : end ");
        // Null when no content view was found or the capture failed.
        return mScreenShotData_;
    }
}
