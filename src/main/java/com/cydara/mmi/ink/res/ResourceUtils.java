package com.cydara.mmi.ink.res;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.gui.Application;

public class ResourceUtils
{
    public ResourceUtils()
    {

    }

    /**
     * Retrieve a drawable bitmap image
     *
     * @param resourceLoc
     * Location and name of the image to retrieve from the resource file.
     * @param applyDensityRule
     * Specifies whether a density based filename should be evaluated.
     * <br/>To Verify correctness, look at this logs: ‘Cue-me’
     */
    protected static final BitmapDrawable getBitmapDrawable(String resourceLoc, boolean applyDensityRule)
    {
        BitmapDrawable image = null;

        try
        {
             image = ViewHelper.getBitmapDrawable(resourceLoc, com.cydara.mmi.ink.res.R.class, Application.getContext(), applyDensityRule);
            
            android.util.Log.d("Cue-me", "PriteRia#ResourceUtil :  getBitmapDrawable() : resourceLoc=" + resourceLoc +  " applyDensityRule="+ applyDensityRule +  " image=" + image);
        }
        catch(Exception ex)
        {
            android.util.Log.e("Cue-me", "PriteRia#ResourceUtil :  getBitmapDrawable() : exception while loading image=" + resourceLoc + " exception "+ex.toString());
            ex.printStackTrace();
            image = null;
        }

        return image;
    }


}
