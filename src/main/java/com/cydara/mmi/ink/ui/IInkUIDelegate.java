package com.cydara.mmi.ink.ui;

import com.cydara.mmi.log.Logger;

/**
 * Contains PriteRia method definitions delegated to the Ink view interface.
 */
public interface IInkUIDelegate 
{
	/**
	 * Record brush color
	 * 
	 * @return the brush color
	 */
	int getInkColor();
	/**
	 * Record brush thickness 
	 * @return brush thickness
	 */
	int getBrushSize();
	/**
	 * Set record brush color
	 * @param color brush color
	 */
	void setInkColor(int color);
	/**
	 * Set record brush thickness
	 * @param size brush thickness
	 */
	void setBrushSize(int size);
	
    /**
     * Get a logger 
     * @param tagName Meaning full tag to distinguish the logs while capture ink 
     * @return the logger for the given tag
     */
    Logger getLogger(String tagName);
	/**
	 * Signal that the Ink UI has finished.
	 */
	void done();
	
	/**
	 * Start audio recording.
	 */
	void startAudioRecording();
	
	/**
	 * Stop audio recording.
	 */
	void stopAudioRecording();
	
	/**
	 * 
	 * Set the image on the target js audio-edtior into Image mode.
	 * 
	 * @param buffer The bytes of the image to set.
	 */
	void setImage(byte[] buffer);
	
	/**
	 * Tell the js edit to remove and render the last recording segment.
	 * @return true If the last segment was removed successfully.
	 */
	boolean removeLastTrace();
	
	/**
	 * Send store command touch event 
	 * 
	 */
	void startInkCapture();
	
	/**
	 * Send user request to cancel 
	 * 
	 */
	void cancel();
	

    /**
     * Send play command  
     * 
     */
	void startPlay();
	
	/**
	 * Stop play command  
	 * 
	 */
	void stopPlay();
	
	
	
	 /**
     * {@code getInkData()} method gets the ink data set by the user of the audio edtor
     * @return inkdata as json string
     */
    public String  getInkData();
    
    
    /**
     * raise an event  
     * @param name  name of the event
     * @param data  event data 
     */
    void raiseUIEvent(String name,Object data);
    
    
    
    /**
     *  if the user is recording inkData or not
     *  @return recording status
     */
    boolean isInkRecording();

    
    /**
     * getUuid of the curretn live ink tool
     * @return the uuid of the live ink tool
     */
    public String getCurrentInkId();
    
    
    /**
     * Run the given task on the UI thread.
     * @param ink the task to run
     */
    void executeOnUIThread(Runnable ink);
}
