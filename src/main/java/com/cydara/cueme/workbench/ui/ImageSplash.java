/*
 * Image splash screen for the container. getSplashView builds a full-screen RelativeLayout once,
 * with an optional background color read from properties and a centered image. The image comes
 * from a drawable named splash if the app has one, otherwise from assets/resources/splash.png.
 * startSplash only sets a running flag; stopSplash detaches and clears the layout and recycles the
 * bitmap. initializeViewWithContext must be called first, because the other methods use the
 * context and logger it stores.
 */
package com.cydara.cueme.workbench.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.cydara.cueme.extension.IContainerSplash;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PropertyReader;

import java.io.InputStream;

public final class ImageSplash implements IContainerSplash 
{
	private Context context = null;
	private Logger logger = null;
	private ViewGroup splashLayout = null;
	private ImageView splashImage = null;
	private Bitmap splashBitmap = null;
	/**
	 * Set by startSplash and cleared by stopSplash; stopSplash tears down the view only while this
	 * is true.
	 */
	private boolean running = false;

	public ImageSplash  ()
	{
	}

	@Override
	public void initializeViewWithContext(Context context, Logger logger) 
	{
		this.context = context;
		this.logger = logger;
	}

	@Override
	public SplashType getType() 
	{
		return SplashType.image;
	}
	
	@Override
	public View getSplashView() 
	{
		logger.debug("CuemeImageSplash : getSplashView() : begin");
		// Returns the cached layout only when both the layout and the image exist, so repeated
		// calls don't add a second image view.
		if(splashLayout != null && splashImage != null ) {
			logger.debug("CuemeImageSplash : getSplashView() : view is already created. return existing view.");
			return splashLayout;
		}

		try {
			ViewGroup layout = new RelativeLayout(context);
			// Fill-parent size plus alignment to all four parent edges makes the splash cover its
			// container.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.setLayoutParams(layoutParams);

			try {
				String color = PropertyReader.getProperty("container.splash.backgroundColor");
				// A missing or blank property keeps the default background; a value
				// Color.parseColor rejects is caught below and only logged.
				if(color != null && color.trim().length() > 0)
				{
					logger.debug("CuemeImageSplash: getSplashView() : setting background color="+color+"...");
					layout.setBackgroundColor(Color.parseColor(color));
					logger.debug("CuemeImageSplash: getSplashView() : setting background color="+color+"...done");
				}
			} catch (Exception e) {
				logger.debug("CuemeImageSplash: getSplashView() : setting background color...exception : " + e.getMessage());
			}

			// The layout is cached before the image loads. If loading fails, the outer catch still
			// returns this imageless layout, and because splashImage stays null, a later call
			// builds a new layout.
			splashLayout = layout;

			logger.debug("CuemeImageSplash: getSplashView() : showing splash screen...");
			ImageView splashIV = null;

			Bitmap splashScreenDrawable = null;
			String packageName = context.getPackageName();
			Resources resources = context.getResources();
			// getIdentifier returns 0 when the package has no drawable named splash, which selects
			// the asset fallback.
			int drawableId = resources.getIdentifier("splash", "drawable", packageName);

			if(drawableId != 0) {
				logger.debug("CuemeImageSplash: getSplashView() : loading splash image from res/drawable.");
				splashScreenDrawable = BitmapFactory.decodeResource(resources, drawableId);
				splashIV = new ImageView(context);
				splashIV.setImageBitmap(splashScreenDrawable);
				splashIV.setScaleType(ScaleType.FIT_CENTER);

				splashLayout.addView(splashIV);

				splashImage = splashIV;
				splashBitmap = splashScreenDrawable;
			}
			else {
				// no splash drawable in the app resources, fall back to the bundled asset
				logger.debug("CuemeImageSplash: getSplashView() : loading splash image from assets/resources/ folder.");
				AssetManager assetManager = context.getAssets();
				// If the asset is missing, open throws and the outer catch logs it, so the
				// returned layout has no image.
				InputStream splashStream = assetManager.open("resources/splash.png");
				Bitmap splashStreamBitmap = BitmapFactory.decodeStream(splashStream);
				splashIV = new ImageView(context);
				splashIV.setImageBitmap(splashStreamBitmap);
				splashIV.setScaleType(ScaleType.FIT_CENTER);

				splashLayout.addView(splashIV);

				splashImage = splashIV;
				splashBitmap = splashStreamBitmap;

				splashStream.close();
			}

			// addView gave the image view default RelativeLayout params, so the cast holds;
			// centering is added after the view is attached.
			RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams)splashImage.getLayoutParams();
			imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			logger.debug("CuemeImageSplash: getSplashView() : showing splash screen...done");

		} catch (Exception e) {
			logger.error("CuemeImageSplash: getSplashView() : showing splash screen...exception %s", e);
		}
		return splashLayout;
	}

	@Override
	public boolean startSplash() 
	{
		logger.debug("CuemeImageSplash : startSplash() : begin");
		// A second call while running returns true with no other effect.
		if(running) 
		{
			logger.debug("CuemeImageSplash : startSplash() : image splash is already running!");
			return running;
		}
		running = true;
		logger.debug("CuemeImageSplash : startSplash() : end");
		return running;
	}

	@Override
	public boolean stopSplash() 
	{
		logger.debug("CuemeImageSplash : stopSplash() : begin");
		// Teardown happens only when a layout exists and the splash is running; in every case the
		// flag is cleared and true is returned.
		if(splashLayout != null) 
		{
			if(running) 
			{
				try {
					// A layout that was never attached has no parent, so this throws; the catch
					// logs it and finally still drops the layout reference.
					ViewGroup parent = (ViewGroup) splashLayout.getParent();
					parent.removeView(splashLayout);
					splashLayout.removeAllViews();
					splashImage = null;
				} catch (Exception e) {
					logger.error("CuemeImageSplash : stopSplash(): disposing image layout exception %s ", e);
				} finally 
				{
					splashLayout = null;
				}

				try {
					// Error is caught as well as Exception, and finally nulls the field so a later
					// getSplashView decodes a fresh bitmap.
					if(splashBitmap != null)
						splashBitmap.recycle();
				} catch (Exception e) 
				{
					logger.error("CuemeImageSplash : stopSplash(): disposing bitmap exception %s ", e);
				} 
				catch (Error e) 
				{
					logger.error("CuemeImageSplash : stopSplash(): disposing bitmap exception %s ", e);
				}
				finally 
				{
					splashBitmap = null;
				}
			}
		}

		running = false;

		logger.debug("CuemeImageSplash : stopSplash() : end");
		return true;
	}
}
