/*
 * Applies layout-style attribute strings to Android views and loads bitmap drawables from
 * class-path resources. Each setter checks or casts the target view type, converts the string (id
 * key, color, orientation, scale type, padding dimension) and applies it. Drawable lookups first
 * try a density-qualified folder built from sDensity_, then fall back to an unqualified path.
 * setDensityName must run first for the qualified path to match the device, because sDensity_ and
 * sDensityMultipler_ are static state shared by every caller.
 */
package com.cydara.android.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Static helpers that apply layout attributes to views and load
 * density-specific drawables from class resources.
 */
public class ViewHelper {
 
	private static final String PREFIX = "";	
	
	/**
	 * Side selectors for setFocus and setPadding; ALL is handled only by setPadding, and setFocus
	 * does nothing for it.
	 */
	public static final int TOP    = 1;
	public static final int BOTTOM = 2;
	public static final int LEFT   = 3;
	public static final int RIGHT  = 4;
	public static final int ALL    = 5;
		
	/**
	 * Folder suffix and scale factor, written by setDensityName and read by the drawable lookups
	 * and getDensityMultiplier.
	 */
	private static String sDensity_ = PREFIX;
	private static float sDensityMultipler_ = 1.0f;		
	
	private static Logger sLogger_ = CuemeLogger.getLogger("com.cydara");
	
	public static void setId(Object child, String id, HashMap ids) {

		if (child instanceof View) {
						
			String key = id;
			
			// "@+id/" is 5 characters, so "@+id/ok" looks up the key "ok"; ids without that prefix
			// are used as they stand.
			if (id.startsWith("@+id/")) {
				
				key = id.substring(5);	
			}	
			
			Integer idVal = (Integer) ids.get(key);
			// A missing key fails at once rather than leaving the view without an id.
			if (idVal == null) {
				throw new RuntimeException("id declared but no value in id map ::"+id);
			}			
			
			((View)child).setId(idVal);
		
		}
	}
	
	public static void setText(Object child, String text) {
		
		if (child instanceof TextView) {
			
			((TextView) child).setText(text);
		}
	}
	
	
	public static void setImage(Object view, String srcStr, Class c, Context context) {
		if (view instanceof ImageView) {
			
			if (srcStr.startsWith("@drawable")) {
				
				// "@drawable" is 9 characters, so with sDensity_ "-hdpi", "@drawable/icon" first
				// tries "/drawable-hdpi/icon". The fallback strips only the "@", giving
				// "/drawable/icon". If both lookups return null, null is still set, which clears
				// the image.
				BitmapDrawable d = getBitmapDrawable("/drawable"+sDensity_+srcStr.substring(9), c, context);
				
				if (d == null) {
					d = getBitmapDrawable("/"+srcStr.substring(1), c, context);
				}

				
				((ImageView)view).setImageDrawable(d);
			}			
		} 
	}
	
	public static void setOrientation(Object view, String orientation) {
		
		if (view instanceof LinearLayout) {
			
			int val = LinearLayout.HORIZONTAL;
			
			// Any value other than "vertical", including null, gives horizontal.
			if (orientation != null && orientation.equals("vertical")) {
				val = LinearLayout.VERTICAL;
			}
			
			((LinearLayout) view).setOrientation(val);
		}
	}
	
	
	@SuppressWarnings("deprecation")
	public static void setBackground(Object view, String color, Class c, Context context) {
 
		if (view instanceof View) {
			
			// Uses the same two-step density lookup as setImage. Otherwise the string must be a
			// color that Color.parseColor accepts, such as "#FF0000", and an invalid one throws
			// IllegalArgumentException to the caller.
			if (color.startsWith("@drawable")) {
				
				BitmapDrawable d = getBitmapDrawable("/drawable"+sDensity_+color.substring(9), c, context);
								
				if (d == null) {
					d = getBitmapDrawable("/"+color.substring(1), c, context);
				}

				((View)view).setBackgroundDrawable(d);

			} else {
				
				int colorInt = Color.parseColor(color);
				((View)view).setBackgroundColor(colorInt);
			}
		}
	}
	
	/**
	 * With useDensity false or a null name, returns null without any lookup. Otherwise it
	 * normalizes the name to "/x" form, tries "/drawable"+sDensity_+"/x", then the name under
	 * "/drawable/". For example, "icon" with "-xhdpi" tries "/drawable-xhdpi/icon", then
	 * "/drawable/icon".
	 */
	public static final BitmapDrawable getBitmapDrawable(String resPrefix, Class c, Context context, boolean useDensity) 
	{
		BitmapDrawable d = null;
		
		try {
			
			if (useDensity && resPrefix != null) {
				
				String rp = resPrefix;

				if (rp.startsWith("/drawable/")) {
					rp = rp.substring("/drawable/".length());
				} 
				
				if (!rp.startsWith("/")) {
					rp = "/"+rp;
				}
				
				if (useDensity) {
					d = getBitmapDrawable("/drawable"+sDensity_+rp, c, context);
				}
				
				if (d == null) {
					
					if (resPrefix.startsWith("/drawable/")) {
						d = getBitmapDrawable(resPrefix, c, context);
					}
					else {
						// The reassigned name is also the one the error log reports.
						resPrefix = "/drawable/"+resPrefix;
						d = getBitmapDrawable(resPrefix, c, context);
					}
				}
				
				if (d == null) {
					d = getBitmapDrawable(resPrefix, c, context);
				}
			}
		}
		catch (Exception E) {
			sLogger_.error("ViewHelper: getBitmapDrawable :: Error getting resource : %s",resPrefix,E);	
		}
	
		return d;
	
	}
	
	/**
	 * Resolves against c's class loader, defaulting to ViewHelper. A name with no dot gets ".png",
	 * then ".jpg" if that is absent; a dotted name is tried as it stands, twice. Returns null when
	 * nothing is found or decoding throws.
	 */
	public static final BitmapDrawable getBitmapDrawable(String resPrefix, Class c, Context context) 
	{
		BitmapDrawable d = null;
		
		try {
			
			if (c == null) {
				c = ViewHelper.class;
			}

			InputStream s = null;
			
			try {
					String resPrefixExt = resPrefix;
					
					if (resPrefix.indexOf('.') == -1) {	
						resPrefixExt += ".png";
					}
					
					s = c.getResourceAsStream(resPrefixExt);
					
					if (s == null) {
						
						if (resPrefix.indexOf('.') == -1) {	
							resPrefixExt = resPrefix+".jpg";
						}
						
						s = c.getResourceAsStream(resPrefixExt);					
					}
			} catch (Exception e) {
				// a failed lookup is treated as a missing resource
			}
			
			if (s != null) {

				// Passing the context's resources lets the drawable take its target density from
				// the display metrics.
				d = new BitmapDrawable (context.getResources (), BitmapFactory.decodeStream(s));
				
			} else  {
				
				sLogger_.debug("ViewHelper: getBitmapDrawable :: No Resource found : %s",resPrefix);	
			}
		}
		catch (Exception E) {
			
			sLogger_.error("ViewHelper: getBitmapDrawable :: Error getting resource : %s",resPrefix,E);	
		}
	
		return d;
	
	}
	
	
	public static void setFocus(Object view, String name, HashMap ids, int side) {
		
		View v = (View) view;
		
		// A null id from resolveId leaves the focus links unchanged.
		Integer val = LayoutHelper.resolveId(name, ids);
		
		if (val != null) {		
			
			switch (side) {
			
				case ViewHelper.TOP:
					v.setNextFocusUpId(val);
					break;
				case ViewHelper.BOTTOM:
					v.setNextFocusDownId(val);			
					break;
				case ViewHelper.LEFT:
					v.setNextFocusLeftId(val);			
					break;
				case ViewHelper.RIGHT:
					v.setNextFocusRightId(val);			
					break;				
			}
		}
	}	
	
	public static void setPadding(Object view, String value, int side) {
		
		int size = LayoutHelper.parseDimension(value);
		
		// Negative sizes are ignored, so the padding stays as it was. Each single-side case
		// rewrites only that side, reading back the other three current paddings.
		if (size >= 0) {
			
			View v = (View) view;
			
			switch (side) {
			
				case ViewHelper.TOP:
					
					v.setPadding(v.getPaddingLeft(), size, v.getPaddingRight(), v.getPaddingBottom());
					break;
				
				case ViewHelper.BOTTOM:
					
					v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), size);
					break;
				
				case ViewHelper.LEFT:
					
					v.setPadding(size, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
					break;
				
				case ViewHelper.RIGHT:
					
					v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), size, v.getPaddingBottom());
					break;			
				
				case ViewHelper.ALL:
					
					v.setPadding(size, size, size, size);
					break;			
			}
			
		}
	}	
	
	public static void setScaleType(Object view, String type) {
		
		if (view instanceof ImageView) {
			
			try {
				
				((ImageView)view).setScaleType(ImageView.ScaleType.valueOf(type));
				
			} catch (Exception e) {
				
				// unknown scale types are ignored
			}			
		}
	}

	public static void setDensityName(Context context) {

		float density = context.getResources().getDisplayMetrics().density;
		
		sLogger_.debug("Device Screen Density = %s",density);	
		
		// Picks the highest bucket at or below the density; for example, 2.625 falls to "-xhdpi"
		// with multiplier 2.0. Below 1, the suffix resets to PREFIX but the multiplier keeps its
		// previous value.
		if (density >= 4.0) {
		    sDensity_ = "-xxxhdpi"; //xxxhdpi
		    sDensityMultipler_ = 4.0f;
		} else if (density >= 3.0) {
		    sDensity_ = "-xxhdpi"; //xxhdpi
		    sDensityMultipler_ = 3.0f;
		} else if (density >= 2.0) {
		    sDensity_ = "-xhdpi"; //xhdpi
		    sDensityMultipler_ = 2.0f;
		} else if (density >= 1.5) {
		    sDensity_ = "-hdpi"; //hdpi
		    sDensityMultipler_ = 1.5f;	    
		} else if (density >= 1) {
		    sDensity_ = "-mdpi"; //mdpi
		    sDensityMultipler_ = 1.0f;	    
		} else {
			sDensity_ = PREFIX;
		}			
		
		sLogger_.debug("density=%s, DensityMultipler=%f",sDensity_, sDensityMultipler_);	
	}
	
	/**
	 * Reflects the last setDensityName call, and is 1.0 before any call.
	 */
	public static float getDensityMultiplier() {
		return sDensityMultipler_;
	}
}
