/*
 * Bridges the host's barcode scanner interface to a capture activity that supplies its own screen,
 * so hasView and getView offer no view. The host calls registerListener, then init with a config
 * table, then startScan, which starts the capture activity; that activity is registered back as
 * mCurrentActivity_ and reports through raiseResult. Cancel, keyboard, custom-button and result
 * paths all call cleanUp(false) before notifying the consumer. Background callbacks call
 * cleanUp(true) so the matching foreground callback restarts the scan with the saved config.
 * Errors are sent to the consumer as JSON built by constructErrorJson.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.content.Context;
import android.util.Base64;
import android.view.View;

import com.cydara.cueme.barcode.provider.IBarcodeScannerConsumer;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class ZXingScannerProvider implements IBarcodeScannerProvider
{

	/**
	 * These become the errorCode field; for example, cancelScan sends request "scan" with
	 * errorCode 3001.
	 */
	private static int ERROR_CODE_USER_CANCELED = 3001;
	private static int ERROR_CODE_USER_SELECTED_MANUAL_INPUT = 3002;
	private static int ERROR_CODE_USER_SELECTED_INFO_BUTTON = 3003;
	private String mProviderName_;
	private IApplicationContext mAppContext_ = null;
	private Logger mLogger_ = null;
	private CaptureActivity mCurrentActivity_ = null;
	private IBarcodeScannerConsumer mConsumerHandler_ = null;
	private String mSrcId_ = null;
	private IBarcodeUIDelegate mBarcodeUIDelegate_ = null;
	private JSONObject mConfigData_ = null;
	/**
	 * True only after a background callback closed a live activity; foreground callbacks then
	 * rerun startScan with mConfigData_.
	 */
	private boolean mIsScanning_ = false;

	/**
	 * The only setter of mCurrentActivity_ besides cleanUp; until it runs, cleanUp,
	 * executeOnUIThread and the background callbacks do nothing with an activity.
	 */
	protected void registerBarcodeScannerActivity(CaptureActivity activity)
	{
		mCurrentActivity_ = activity;	
	}


	@Override
	public boolean hasView()
	{
		return false;
	}

	@Override
	public View getView()
	{
		return null;
	}

	@Override
	public boolean hasOwnViewController()
	{
		return true;
	}

	@Override
	public Logger getLogger(String providerName)
	{
		return mLogger_;
	}

	/**
	 * registerListener must run first, because both the success and the error path call
	 * mConsumerHandler_.
	 */
	@Override
	public void init(String providerName, Hashtable<String, Object> pConfig, Context context)
	{
		try
		{
			mProviderName_ = providerName;
			mLogger_ = (Logger)pConfig.get("logger");
			mAppContext_ = (IApplicationContext)pConfig.get("appContext");
			mSrcId_ = (String)pConfig.get("sourceId");
			mBarcodeUIDelegate_ = (IBarcodeUIDelegate) pConfig.get("delegate");
			mConsumerHandler_.onInitSuccess(this);
		}
		catch(Exception e)
		{
			mLogger_.error("ZXingScannerProvider : init() error : ", e);
			// Request is "init", errorCode and vendorErrorCode are null and so left out by putOpt,
			// and vendorErrorMessage carries the exception text.
			mConsumerHandler_.onBarcodeError(mProviderName_,constructErrorJson("Unable to initialize provider","init",null,null,e.getMessage()));
		}
		mLogger_.debug("ZXingScannerProvider : initialized");

	}

	@Override
	public void setConfig(JSONObject config)
	{
		mLogger_.debug("ZXingScannerProvider : setConfig() :  %s", config);

	}

	@Override
	public boolean isCameraBased()
	{
		return true;
	}

	@Override
	public String getName()
	{
		return mProviderName_;
	}

	@Override
	public void registerListener(IBarcodeScannerConsumer barcodeProvider)
	{
		mConsumerHandler_ = barcodeProvider;
		
	}

	/**
	 * Enabling and disabling are reported as errors with only a request field, and false is
	 * returned.
	 */
	@Override
	public boolean enable()
	{
		mConsumerHandler_.onBarcodeError(mProviderName_,constructErrorJson("enable is not supported", "enable"));
		return false;
	}

	@Override
	public boolean disable()
	{
		mConsumerHandler_.onBarcodeError(mProviderName_,constructErrorJson("disable is not supported", "disable"));
		return false;

	}

	@Override
	public void startScan(JSONObject config)
	{
	
		mLogger_.debug("Scanner : init camera.");
		mConfigData_ = config;
		
		try
		{
			// Everything the capture activity needs, including this provider, travels in this map
			// rather than through fields it could read later.
			HashMap<String,Object> context = new HashMap<String, Object>();
			context.put("config",config);
			context.put("logger",mLogger_);
			context.put("provider",this);
			context.put("sourceId",mSrcId_);
			context.put("delegate",mBarcodeUIDelegate_);
			mAppContext_.startActivity(mSrcId_, CaptureActivity.class, null, context);
		}
		catch (Exception e)
		{
			mLogger_.error("initCamera Exception", e);
			mConsumerHandler_.onBarcodeError(mProviderName_, constructErrorJson("Unable to start the barcode scanner", "scan"));
		}
		
	}

	/**
	 * The cancel error is sent even when cleanUp threw; only the return value shows whether
	 * cleanup succeeded.
	 */
	@Override
	public boolean cancelScan()
	{

		boolean bRet = false;

		try
		{
			cleanUp(false);
			bRet = true;

		}
		catch (Exception e)
		{
			mLogger_.error("ZXingScannerProvider : cancelScan() :  exception %s", e);		
		}
		
		mConsumerHandler_.onBarcodeError(mProviderName_,constructErrorJson("User canceled barcode scanning.","scan", ERROR_CODE_USER_CANCELED));
		return bRet;
	}

	@Override
	public boolean onKeyboardInputSelect()
	{
		mLogger_.debug("ZXingScannerProvider : onKeyboardInputSelect() : begin");
		
		boolean bRet = false;

		try
		{
			cleanUp(false);
			bRet = true;

		}
		catch (Exception e)
		{
			mLogger_.error("ZXingScannerProvider : onKeyboardInputSelect() :  exception %s", e);			
		}
		
		// The custom UI event goes out before the manual-input error with code 3002.
		mConsumerHandler_.onCustomUIEvent(mProviderName_, "keyboardButton", "Keyboard button clicked.");
		mConsumerHandler_.onBarcodeError(mProviderName_,constructErrorJson("User selected to enter barcode manually.","scan", ERROR_CODE_USER_SELECTED_MANUAL_INPUT));
		return bRet;

	}

	@Override
	public boolean onCutomButtonClicked(String tag, String message)
	{
		mLogger_.debug("ZXingScannerProvider : onCustomButtonClicked() : target=" + tag + " msg=" + message);
		
		boolean bRet = false;
		try
		{
			cleanUp(false);
			bRet = true;
		}
		catch (Exception e)
		{
			mLogger_.error("ZXingScannerProvider : onCustomButtonClicked() :  exception %s", e);		
		}
		
		// Unlike the cancel and keyboard paths, no error is raised here, only the custom event
		// with the caller's tag and message.
		mConsumerHandler_.onCustomUIEvent(mProviderName_, tag, message);
		return bRet;

	}

	/**
	 * Logger and consumer are cleared, so any later call that logs or notifies throws
	 * NullPointerException until init and registerListener run again.
	 */
	@Override
	public void uninit()
	{
		cleanUp(false);
		mAppContext_ = null;
		mLogger_ = null;
		mConsumerHandler_ = null ;
		mSrcId_ = null;
	}


	/**
	 * The flag is stored before the activity is closed, so a background cleanup remembers that a
	 * scan was in progress.
	 */
	private void cleanUp(boolean isBackground)
	{
		mIsScanning_ = isBackground;	
		if(mCurrentActivity_ != null)
		{
			mCurrentActivity_.cleanup();
			mCurrentActivity_ = null;
		}
		
	}

	/**
	 * Returns true only when an activity was registered and has been closed.
	 */
	@Override
	public boolean onApplicationBackground() throws Exception
	{
		mLogger_.debug("ZXingScannerProvider : onApplicationBackground :: start");
		boolean bRet ;
		if(mCurrentActivity_ != null)
		{
			bRet = true;
			cleanUp(true);
		}
		else
			bRet = false;
		mLogger_.debug("ZXingScannerProvider : onApplicationBackground :: end");
		return bRet;
	}



	/**
	 * Restarts only when a prior background callback set mIsScanning_; foreground after a cancel
	 * or result does nothing.
	 */
	@Override
	public void onApplicationForeground() throws Exception
	{
		mLogger_.debug("ZXingScannerProvider : onApplicationForeground()");

		if(mIsScanning_)
		{
			startScan(mConfigData_)	;		
		}
	}



	@Override
	public boolean onContainerBackground() throws Exception
	{
		mLogger_.debug("ZXingScannerProvider : onContainerBackground()");

		boolean bRet ;
		if(mCurrentActivity_ != null)
		{
			bRet = true;
			cleanUp(true);
		}
		else
			bRet = false;
		return bRet;
		
	}



	@Override
	public void onContainerForeground() throws Exception
	{
		mLogger_.debug("ZXingScannerProvider : onContainerForeground() ");

		if(mIsScanning_)
		{
			startScan(mConfigData_)	;		
		}
	}



	@Override
	public JSONObject onSaveState() throws Exception
	{
		mLogger_.debug("ZXingScannerProvider : onSaveState Raised");

		return null;
	}



	@Override
	public boolean onRestoreState(Hashtable<String, Object> context, JSONObject restoreData) throws Exception
	{
		mLogger_.debug("ZXingScannerProvider : onRestoreState Raised");

		return true;
	}


	/**
	 * Clears the activity before notifying, so the consumer sees no registered activity; the same
	 * {"data": ...} object goes to onBarcodeData on success and to onBarcodeError otherwise.
	 */
	public void raiseResult(boolean isSuccess,String data)
	{
		mLogger_.debug("ZXingScannerProvider : raiseResult Raised");

		cleanUp(false);
		JSONObject json = new JSONObject();
		JSONUtils.addValue(json, "data", data,mLogger_);
		if(isSuccess)
			mConsumerHandler_.onBarcodeData(mProviderName_, json);
		else
			mConsumerHandler_.onBarcodeError(mProviderName_, json);
	}

	public void raiseResult(boolean isSuccess,String data,byte[] imageData)
	{
		mLogger_.debug("ZXingScannerProvider : raiseResult Raised");

		cleanUp(false);
		JSONObject json = new JSONObject();
		JSONUtils.addValue(json, "data", data,mLogger_);
		// Flag 0 is Base64.DEFAULT; the encoded image sits beside the decoded text under "image".
		JSONUtils.addValue(json, "image", Base64.encodeToString(imageData, 0) ,mLogger_);
		if(isSuccess)
			mConsumerHandler_.onBarcodeData(mProviderName_, json);
		else
			mConsumerHandler_.onBarcodeError(mProviderName_, json);
	}


	/**
	 * With no registered activity the runnable is dropped, not queued.
	 */
	@Override
	public void executeOnUIThread(Runnable runnableCode)
	{
		
		if(mCurrentActivity_ != null)
		{
			mCurrentActivity_.runOnUiThread(runnableCode);
		}
	}


	
	/**
	 * Optional arguments fill request, errorCode, vendorErrorCode and vendorErrorMessage in that
	 * order, so a later field can only be given after all earlier ones.
	 */
	protected JSONObject constructErrorJson(String errorMessage,Object...olObjects)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.putOpt("provider", mProviderName_);
			json.putOpt("errorMessage",errorMessage);
			if(olObjects != null)
			{
				if(olObjects.length > 0)
				{
					//its for request always.
					json.putOpt("request",olObjects[0]);
					if(olObjects.length > 1)
					{
						// putOpt skips null values, so passing null here keeps errorCode out of
						// the JSON while a later vendor field can still be set.
						json.putOpt("errorCode",olObjects[1]);
						if(olObjects.length > 2)
						{
							json.putOpt("vendorErrorCode",olObjects[2]);
							if(olObjects.length > 3)
							{
								json.putOpt("vendorErrorMessage",olObjects[3]);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Should not throw exception here
		}
		return json;
	}

}
