package com.cydara.cueme.barcode.provider;

import android.content.Context;
import android.view.View;

import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Contract for barcode sources. The Motorola implementation reads its logger from the init config
 * under "logger" and calls the consumer from init, so registerListener must come first.
 */
public interface IBarcodeScannerProvider {

	/**
	 * Listener registration for Scanner provider events. 
	 * @param consumer - implementor of the consumer interface that is interested in 
	 * knowing the results from the barcode scanner
	 */
	abstract public void registerListener(IBarcodeScannerConsumer consumer);
	
	/**
	 * initializes the barcode scanner provider
	 * @param pName - name of the provider. 
	 * @param pConfig - configuration options for the scanner provider
	 * @param pAndroidContext - the current android activity as context
	 */
    abstract public void init(String pName, Hashtable<String, Object> pConfig, Context pAndroidContext);
    
    /**
     * Provides the configuration for the scanner provider to use
     * @param pConfig - the configuration data to be used for this attempt
     */
    abstract public void setConfig(JSONObject pConfig);
    
    /**
     * Get the name of the barcode scanner provider
     */
    abstract public String getName();

    /**
     * Provides a logger for the given category.
     * @param category - the category that will be used for this logger 
     */
    abstract public Logger getLogger(String category);

    /**
     * Enables the UI rendering to this handler.
     */
    abstract public boolean enable();

    /**
     * Disable the UI rendering by this handler.
     */
    abstract public boolean disable();

    /**
     * A provider may only log here, as the Motorola provider does, because its scans arrive as
     * broadcasts.
     */
    abstract public void startScan(JSONObject pConfig);

    abstract public boolean cancelScan();
    
    abstract public boolean onKeyboardInputSelect();
    
    abstract public boolean onCutomButtonClicked(String customPropName,String id);

    /**
     * When hasView returns false, getView may return null.
     */
    abstract public boolean hasView();
    
    abstract public View getView();
    
    abstract public boolean hasOwnViewController();

    /**
     * Releases what init registered. In the Motorola provider it throws if init never registered
     * the receiver.
     */
    abstract public void uninit();
    
    /**
     * These lifecycle hooks may throw, and callers have to handle the exception.
     */
    abstract public boolean onApplicationBackground() throws Exception;
    abstract public void onApplicationForeground() throws Exception;
    
    abstract public boolean onContainerBackground() throws Exception;
    abstract public void onContainerForeground() throws Exception;
    
    /**
     * May return null when there is no state to keep. onRestoreState receives the saved JSON along
     * with the default config.
     */
    abstract public JSONObject onSaveState() throws Exception;
    abstract public boolean onRestoreState(Hashtable<String, Object> pDefaultConfig, JSONObject pStateInfo) throws Exception;
    
    /** Execute the runnable directly on the UI thread. 
     * @param pRunnable  The code to perform on the UI thread.
     */
    public void executeOnUIThread(final Runnable pRunnable);
   
    abstract public boolean isCameraBased();
    
}
