/*
 * Receives barcode scans as Android broadcasts and hands them to a registered consumer as JSON.
 * init stores the logger and context, registers a receiver for the scanner action and reports
 * success to the consumer. The receiver passes each broadcast to handleDecodeData only while the
 * flag set by enable and cleared by disable is true. Non-empty data becomes onBarcodeData and
 * empty or missing data becomes onBarcodeError. uninit clears the flag and unregisters the
 * receiver, so it belongs after a successful init. Most lifecycle and view methods only log and
 * return fixed values.
 */
package com.cydara.cueme.barcode.provider.motorola;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import com.cydara.cueme.barcode.provider.IBarcodeScannerConsumer;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

import org.json.JSONObject;

public class MotorolaBarcodeScannerProvider implements IBarcodeScannerProvider {

    /**
     * Extra keys read from each scan broadcast in handleDecodeData.
     */
    private static final String SOURCE_TAG = "com.motorolasolutions.emdk.datawedge.source";
    private static final String DATA_STRING_TAG = "com.motorolasolutions.emdk.datawedge.data_string";
    private static final String LABEL_TYPE_TAG = "com.motorolasolutions.emdk.datawedge.label_type";
    /**
     * Used both for the receiver's filter and for the action check in handleDecodeData, so only
     * broadcasts with this action are decoded.
     */
    private static final String CUEME_SCANNER_INTENT_ACTION = "com.cydara.scanner.recv";

    /**
     * Replaced by the name passed to init; it is returned by getName and written into every result
     * and error JSON.
     */
    private String mProviderName_="Motorola";
	private Logger mLogger_ = null;
	/**
	 * Checked by the receiver on every broadcast. It starts false and init resets it, so scans are
	 * dropped until enable is called.
	 */
	private boolean mScannerEnabled_ = false ;
	private Context mContext_ = null;
	/**
	 * init and every decode path call this consumer without a null check, so registerListener has
	 * to run before init.
	 */
	private IBarcodeScannerConsumer mConsumerHandler_ = null;


	@Override
	public void registerListener(IBarcodeScannerConsumer consumer) {		
		mConsumerHandler_= consumer;
	}

	@Override
	public void init(String pName, Hashtable<String, Object> pConfig,
			Context pAndroidContext) {
			
		try {
			this.mProviderName_ = pName;

			// The logger comes from the "logger" config entry. If it is absent, the log helpers do
			// nothing. A value of another type throws ClassCastException, which the catch below
			// reports as an init error.
			this.mLogger_ = (Logger)pConfig.get("logger");
			log("MotorolaBarcodeScannerProvider : init() : Begin");
			
			this.mScannerEnabled_ = false;
			mContext_  = pAndroidContext;
			IntentFilter filter = new IntentFilter(CUEME_SCANNER_INTENT_ACTION);
			// DataWedge is another app, so from API 33 the receiver is registered as exported.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				mContext_.registerReceiver(mReceiver_, filter, Context.RECEIVER_EXPORTED);
			else
				mContext_.registerReceiver(mReceiver_, filter);

			// Reached only if the receiver was registered; any exception above skips it and is
			// reported through onBarcodeError with the exception's text.
			mConsumerHandler_.onInitSuccess(this);
		} catch (Exception e) {
			log("MotorolaBarcodeScannerProvider : init() : exception "+e.toString());  
			log(e); 
			mConsumerHandler_.onBarcodeError(this.mProviderName_, constructErrorJson(e.toString()));
		}
		
		log("MotorolaBarcodeScannerProvider : init() : End");

	}

	@Override
	public void setConfig(JSONObject pConfig) {
		log("MotorolaBarcodeScannerProvider : setConfig() ");

		
	}

	@Override
	public String getName() {
		return this.mProviderName_;
	}

	@Override
	public boolean enable() {
		
		// Only flips the gate the receiver reads; it always returns true.
		this.mScannerEnabled_ = true;

		log("MotorolaBarcodeScannerProvider : enable : mScannerEnabled_ : %b",this.mScannerEnabled_);
		
		return true;
	}

	@Override
	public boolean disable() {
		
		this.mScannerEnabled_ = false;

		log("MotorolaBarcodeScannerProvider : disable : mScannerEnabled_ : %b",this.mScannerEnabled_);
		
		return true;
	}

	
	/**
	 * Scans arrive by broadcast rather than on request, so there is nothing to start here.
	 */
	@Override
	public void startScan(JSONObject pConfig) {
		
		log("MotorolaBarcodeScannerProvider : startScan called");
		
	}

	@Override
	public boolean cancelScan() {
		
				
		 log("MotorolaBarcodeScannerProvider : cancelScan called");
		
		return true;
	}

	@Override
	public boolean onKeyboardInputSelect() {
		log("MotorolaBarcodeScannerProvider : cancelScan called");
		return true;
	}

	@Override
	public boolean onCutomButtonClicked(String customPropName,String id) {
		log("MotorolaBarcodeScannerProvider : onCutomButtonClicked called");
		return false;
	}

	@Override
	public boolean hasView() {
		log("MotorolaBarcodeScannerProvider : hasView : false");
		
		return false;
	}

	@Override
	public View getView() {
		log("MotorolaBarcodeScannerProvider : getView : null");

		return null;
	}
	

	@Override
	public boolean hasOwnViewController() {
		log("MotorolaBarcodeScannerProvider : hasOwnViewController : false");

		return false;
	}
	
	
	@Override
	public  void  uninit() 
	{
		this.mScannerEnabled_ = false;

		log("Unregister Barcode Scanner BroadcastReceiver");
		
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so this should run once after init registered it.
		mContext_.unregisterReceiver(mReceiver_);

	}

	@Override
	public boolean onApplicationBackground() throws Exception {
		log("MotorolaBarcodeScannerProvider : onApplicationBackground called");
		
		return false;
	}

	@Override
	public void onApplicationForeground() throws Exception {
		log("MotorolaBarcodeScannerProvider : onApplicationForeground called");
		
	}

	@Override
	public boolean onContainerBackground() throws Exception {
		log("MotorolaBarcodeScannerProvider : onContainerBackground called");
		
		return false;
	}

	@Override
	public void onContainerForeground() throws Exception {
		log("MotorolaBarcodeScannerProvider : onContainerForeground called"); 
		
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		log("MotorolaBarcodeScannerProvider : onSaveState called"); 
		
		return null;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> pDefaultConfig,
			JSONObject pStateInfo) throws Exception {
		log("MotorolaBarcodeScannerProvider : onRestoreState called"); 
		
		return true;
	}

	public void raiseResult(boolean pStatus,String pResultData)
	{
		// The arguments are never used.
		log("MotorolaBarcodeScannerProvider : raiseResult ignoring");

	}       
	
	
	@Override
	public Logger getLogger(String pCategoryName) {

		return mLogger_;
	}

	
	@Override
	public void executeOnUIThread(final Runnable pRunnable) {
		// The runnable is never run.
		log("MotorolaBarcodeScannerProvider : raiseResult ignoring as there is no UI");

	}
	
	//====================================================

	//Logger Utils.
	private void log(String pLineFormat,Object... pLineArgs)
	{
		// The null check lets log be called before init has set the logger.
		if (mLogger_ != null)
		{
			mLogger_.debug(pLineFormat, pLineArgs);
		}
	}

	private void log(Exception e)
	{
		if (mLogger_ != null)
		{
			mLogger_.error(e);
		}
	}
    //=====================================================

	protected JSONObject constructErrorJson(String pErrorMessage,Object...pExtraInfo) {
		
		// putOpt skips null values, so missing extras leave keys out. For example,
		// constructErrorJson("x", req, 5) yields provider, errorMessage, request and errorCode,
		// but no vendor fields.
		JSONObject errInfo = new JSONObject();
		 
		try
		{
			 errInfo.putOpt("provider", this.mProviderName_); 
			 errInfo.putOpt("errorMessage", pErrorMessage);
			 
			// Extra info is positional: request, error code, vendor error code,
			// vendor error message.
			 
			 if (pExtraInfo != null && pExtraInfo.length > 0)
			 {
				 errInfo.putOpt("request", pExtraInfo[0]);
				 
				 if (pExtraInfo.length > 1)
				 {
					 errInfo.putOpt("errorCode", pExtraInfo[1]);
				 }
				 
				 if (pExtraInfo.length > 2)
				 {
					 errInfo.putOpt("vendorErrorCode", pExtraInfo[2]);
				 }
				 
				 if (pExtraInfo.length > 3)
				 {
					 errInfo.putOpt("vendorErrorMessage", pExtraInfo[3]);
				 }
				 
			 }
			 
		  } 
		  catch (Exception e)
		  {
			  // ignore, return what was built so far.
		  }
		 
	      return errInfo;
	}

	private BroadcastReceiver mReceiver_ = new BroadcastReceiver()
	{
		@Override
	    public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while disabled are logged and dropped rather than queued, so
			// enabling later does not replay them.
			if (MotorolaBarcodeScannerProvider.this.mScannerEnabled_ == true)
			{
				handleDecodeData(intent);
			}
			else
			{
				// ignore the broadcast event unless it is enabled.
				log("MotorolaBarcodeScannerProvider : onReceive() :  provider is not enabled. ignoring broadcast event.");
			}

	    }
	};

	/*
	 * Reads the DataWedge source, data string and label type extras of the
	 * scanner broadcast and passes the result to the consumer.
	 */
	 
	protected void handleDecodeData(Intent pIntent)
	{
		log("MotorolaBarcodeScannerProvider :: handleDecodeData: action: " + pIntent.getAction());
		if (pIntent.getAction().contentEquals(CUEME_SCANNER_INTENT_ACTION)) {
			log("MotorolaBarcodeScannerProvider :: handleDecodeData: intent: %s: extras: %s", pIntent, pIntent.getExtras());

			String source = pIntent.getStringExtra(SOURCE_TAG);
			String data  = pIntent.getStringExtra (DATA_STRING_TAG);
			String label = pIntent.getStringExtra (LABEL_TYPE_TAG);

			log("MotorolaBarcodeScannerProvider :: Source: %s :: data=%s :: label= %s",source,data,label);				

			// A broadcast without the source extra is reported with the source "scanner".
			if(source == null) {
				source = "scanner";
			}

			// Null and empty data both give a length of 0 and take the error branch.
			Integer	dataLength = (data != null) ? data.length() : 0; 

			if(dataLength > 0) {
				
				// Build the result JSON with the barcode data.
				
				JSONObject resultData = new JSONObject();

				try {
					resultData.putOpt("provider", this.mProviderName_);
					resultData.putOpt("message", data);

					
				JSONObject barcodeDataObj = new JSONObject();
				   barcodeDataObj.putOpt("barcode",data);
				   barcodeDataObj.putOpt("source",source);
				   barcodeDataObj.putOpt("label",label);
				   // type repeats label. If label is null, neither key is present.
				   barcodeDataObj.put ("type",label);
				   
				
				resultData.putOpt("barcodeData", barcodeDataObj);
				

				} 
				
				catch (Exception e)
				{
					// Even if building the JSON fails, the result is still sent with whatever
					// fields were added before the failure.
					log(e);
				}
				
				// Notify completion of scanner data read to consumer.
				
				mConsumerHandler_.onBarcodeData(this.mProviderName_, resultData);
				

			}
			else
			{
				// Any matching broadcast without barcode text is reported as the fixed error
				// "Failed to read barcode" with no extra info.
				mConsumerHandler_.onBarcodeError(this.mProviderName_,this.constructErrorJson("Failed to read barcode"));
			}


		}

	}

	@Override
	public boolean isCameraBased()
	{
		// Always false, since scans come from broadcasts rather than from a camera view.
		return false;
	}
}
