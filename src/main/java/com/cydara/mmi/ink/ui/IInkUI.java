package com.cydara.mmi.ink.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;

/**
 * InkUI interface
 * <p>
 *  All InkUI's must support this interface, am interface class must implement all of the defined methods.
 * </p>
 */
public interface IInkUI {
	
	/**
	 * Start building a view of the ink recording user interface.
	 * @param activity
	 * the context that the set of views are part of.
	 * @return
	 * 			A view that visually represents your inking UI
	 */
	View startRender(Context activity);
	
	
	
	/**
     * Call this method to set the ink UI delegate on the gui.
     * @param delegate
     *            the IInkUIDelegate instance
     */
	void setInkUIDelegate(IInkUIDelegate delegate);
	
	
	/**
     * Call this method to set the reference to the Ink View instance
     *
     *
     * @param renderer
     *            the InkView instance
     */
	void setInkView(View renderer);
	
	
	/**
     * Display the dialog title
     *
     * @param title
     *            the title of the dialog/Ink Record panel
     */
	void setDisplayTitle(String title);
	
	/**
     * Enables undo to allow removal of last trace 
     * @param undo true to enable undo button
     *        false to disable undo button         
     */
	void enableUndo(boolean undo);


	/**
    * Notification that the Ink has completed playing 
    *           
    */
	void playComplete();
	
	/**
    * Notification that the Ink is currently playing 
    *           
    */
	void playing();
	
	/**
	 * Perform any necessary saving/suspending of UI state prior to the app being closed. The UI is 
	 * required to ensure it's returned to the same state using onRestoreState().
	 * 
	 * @return A JSONObject containing the serialized state.
	 * @throws Exception A serious error occurred while performing the save.
	 */
	JSONObject onSaveState() throws Exception;
	
	/**
	 * Restore the gui's state.
	 * 
	 * @param state A JSONObject containing the saved state.
	 * @return True if the state was restored ok.
	 * @throws Exception A serious error occurred while performing the restore.
	 */
	boolean onRestoreState(JSONObject state) throws Exception;
	
	/**
	 * Handle any key preseses sent though this UI.
	 * 
	 * @param keyCode The key code who's key state has changed.
	 * @param event	The orginating KeyEvent object.
	 * @return True if the keypress has been consumed.
	 */
	boolean handleKeyPress(int keyCode, KeyEvent event);
	
	/**
	 * Notification that the parent application has changed state.
	 * Use this event to stop/start expensive rendering activities.
	 * 
	 * @param state the new application state.
	 */
	void onAppStateChange(String state);
	
	/**
	 * Handle a UI event.
	 * @param name Name of the event to handle.
	 * @param data Event data.
	 */
	void handleUIEvent(String name, Object data);
}
