/*
 * The activity that hosts an ink-capture screen. It connects an InkCanvas, a pluggable IInkUI and
 * an InkHandler that arrive in the create-params map. In onCreate it builds the canvas, picks the
 * UI class (falling back to DefaultInkUI), renders it, restores saved state and reports the window
 * as open. After that, it acts as the IInkUI delegate, turning UI actions into canvas changes or
 * InkHandler calls. Done and cancel both let the handler decide whether it closes the shell
 * itself, and finish only when it does not.
 */
package com.cydara.mmi.ink.gui;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.ink.data.InkHandler;
import com.cydara.mmi.ink.ui.IInkUI;
import com.cydara.mmi.ink.ui.IInkUIDelegate;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class InkShell extends CuemeActivity implements IInkUIDelegate {

	/**
	 * Created in onCreate. Most delegate methods use it without a null check, so they assume
	 * onCreate succeeded.
	 */
	InkCanvas canvas;
	private Class inkUIClass;
	private IInkUI inkUI;
	private InkHandler inkHandler = null;
	/**
	 * Guards start and stop of audio recording so that each reaches the handler only once per
	 * change of state.
	 */
	private boolean recording = false;
	
	@Override
	public void cancel() {
		mLogger_.debug("InkShell : cancel() : begin");
		
		// A false result means the handler did not close the shell, so the activity finishes
		// itself.
		if (!inkHandler.cancelAndCloseShell()) {
			mLogger_.debug("InkShell : cancel() : closing shell...");
			finish(); // close the shell
			mLogger_.debug("InkShell : cancel() : closing shell...done");
		}
		
		mLogger_.debug("InkShell : cancel() : end");
	}

	public void cleanup() {
		mLogger_.debug("Cleaning up ink shell - start");
		if (canvas != null) {
			canvas.clear();
			canvas.clearImage();
			// Clearing the animation is posted through the application's UI-thread helper, while
			// the canvas clears run on the calling thread.
			Application.runOnUiThread(new ClearAnimationTask(this));
			canvas.destroyDrawingCache();
			mLogger_.debug("========>Cleared canvas items....");
		}
		mLogger_.debug("Cleaning up ink shell - end");
	}
	
	public void closeShell() {
		finish();
	}
	
	@Override
	public void done() {
		mLogger_.debug("InkShell : done() : begin");
		// The image size is reported before any closing, so the handler has the capture dimensions
		// before the shell may finish.
		inkHandler.onCaptureComplete(canvas.getImageWidth(), canvas.getImageHeight());
		
		if (!inkHandler.cancelAndCloseShell()) {
			mLogger_.debug("InkShell : done() : closing shell...");
			finish();
			
			mLogger_.debug("InkShell : done() : closing shell...done");
		}

		mLogger_.debug("InkShell : done() : end");
		
	}

	public void enableUndo(boolean enable) {
		if (inkUI != null)
			inkUI.enableUndo(enable);
	}
	
	@Override
	public void executeOnUIThread(Runnable runnable) {
		// Null runnables are ignored rather than posted.
		if (runnable != null)		
			runOnUiThread(runnable);
	}

	@Override
	public int getBrushSize() {
		return canvas.getBrushWidth();
	}

	public InkCanvas getCanvas() {
		return canvas;
	}
	
	@Override
	public String getCurrentInkId() {
		return (inkHandler.getStorage() != null) ? inkHandler.getStorage().getInkId()
				: null;
	}

	@Override
	public int getInkColor() {
		return canvas.getBrushColor();
	}

	@Override
	public String getInkData() {
		return (inkHandler != null && inkHandler.getStorage() != null) ? inkHandler
				.getStorage().getInkData()
				: null;
	}

	@Override
	public Logger getLogger(String tag) {
		return mLogger_;
	}
	
	/**
	 * The drawing cache is copied into a new bitmap before caching is turned off again. The result
	 * is a quality-100 JPEG, or null if any step throws.
	 */
	public byte[] getScreenShot() {
		byte[] ret = null;
		ByteArrayOutputStream bos = null;

		mLogger_.debug("Getting screen shot");
		try {
			canvas.setDrawingCacheEnabled(true);
			Bitmap bmp = Bitmap.createBitmap(canvas.getDrawingCache());
			canvas.setDrawingCacheEnabled(false);
			
			bos = new ByteArrayOutputStream();	
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

			ret = bos.toByteArray();
		} catch (Exception ex) {
			mLogger_.error("Ink: Exception : ", ex, new Object[0]);
		} finally {
			FileUtils.closeQuitely(bos,mLogger_);
		}

		mLogger_.debug("returning screenshot");
		return  ret ;
	}

	public void handleUIEvent(String eventName, Object data) {
		inkUI.handleUIEvent(eventName, data);
	}

	public void initialize() {
		mLogger_.debug("Initialize Inkshell : %s", canvas);
		try {
			canvas.setTraceLog(this.inkHandler);
		} catch (Exception ex) {
			mLogger_.error(ex);
		}
	}

	@Override
	public boolean isInkRecording() {
		mLogger_.debug("isInk recording : %b", recording);
		return recording;
	}

	public void onAppStateChange(String serviceName) {
		if (inkUI != null && inkHandler != null ) {
			// Chooses which background event to send: stop playback in play mode, otherwise stop
			// audio recording.
			if (inkHandler.isPlayMode()) {
				inkUI.onAppStateChange("containerGoesToBackgroundStopPlaying");
			} else {
				inkUI.onAppStateChange("containerGoesToBackgroundStopAudioRecording");
			}
		}
	}
	
	@Override
	protected void onCreate(HashMap createParams) {
		View v = null;
		JSONObject configData = null;

		try {
			// The logger is taken first so that later failures can be logged. Any exception in
			// this block leaves the remaining fields unset.
			mLogger_ = (Logger) createParams.get("logger");
			canvas = new InkCanvas(getApplicationContext(),mLogger_);
			canvas.setShell(this);
			
			inkHandler = (InkHandler) createParams.get("InkHandler");
			inkHandler.setShell(this);

			inkUIClass = (Class) createParams.get("InkUIClass");
			
			boolean isPlaying = (Boolean) createParams.get("isPlaying");
			
		} catch (Exception ex) {
			mLogger_.error("failed to initialize ink shell", ex,
					new Object[] {});
		}
		
		try {
			// The UI class is created reflectively, which needs a public no-argument constructor.
			// If it is absent or creation fails, DefaultInkUI is used.
			if (inkUIClass != null) {
				try {
					inkUI = (IInkUI) inkUIClass.newInstance();
				} catch (Exception ex) {
					mLogger_.error(ex);
				}
			}

			if (inkUI == null) {
				mLogger_.debug("using default ui class");
				inkUI = new DefaultInkUI();
			}

			// The delegate and the ink view are handed over before startRender, so the UI can use
			// them while building its view.
			inkUI.setInkUIDelegate(this);
			canvas.setLayoutParams (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			inkUI.setInkView(canvas);

			v = inkUI.startRender(getActivity());
			inkUI.setDisplayTitle((String) createParams.get("displayName"));
			mLogger_.debug("Successfully created default view.");
			
			setContentView(v);
			saveContainerView(v);
			// The orientation value is unboxed from the params, so it must be present as an
			// Integer.
			setRequestedOrientation((Integer)createParams.get("imageOrientation"));
			canvas.requestFocus();
			
			try {

				mLogger_.debug("InkShell : onCreate() :  calling onWindowOpen()...");
				// Opening the window is reported after the content is set. A failure here is only
				// logged and does not stop setup.
				inkHandler.notifyInkWindowOpen(this);
				mLogger_.debug("InkShell : onCreate() :  calling onWindowOpen()...done");

			} catch (Exception e) {
				mLogger_.debug("InkShell : onCreate() :  calling onWindowOpen()...exception %s",e);
			}

			
			try {
				/**
				 * Restore previous state
				 */
				configData = (JSONObject)createParams.get("configData");
				if (configData != null) {
					if (inkUI != null) inkUI.onRestoreState(configData.optJSONObject("inkUI"));
					// Restored state uses the "inkUI" and "canvas" keys that onSaveState writes.
					if (canvas != null) canvas.applySettings(configData.optJSONObject("canvas"));
				}
			} catch (Exception ex) {
				mLogger_.error(ex);
			}
			
			boolean isPlaying  =(Boolean) createParams.get("isPlaying");
			
			
			// The canvas is locked while playing back, and the UI is told to enter playing mode.
			canvas.setLocked(isPlaying);
			
			if (isPlaying) {
				inkUI.playing();
			} 

			// The handler is told the canvas is ready only after the view, the state and the lock
			// are all set up.
			inkHandler.onCanvasReady();

		} catch (Exception ex) {
			mLogger_.error(ex);
		}
	}

	@Override
	protected void onDestroy() {
		mLogger_.debug("InkShell : OnDestroy"); 
		
		try {
			mLogger_.debug("InkShell : onDestroy() :  calling onWindowClose()...");
			// Reports the window closing before the activity is torn down, then gives orientation
			// back to the sensor.
			inkHandler.notifyInkWindowClose(this);
			mLogger_.debug("InkShell : onDestroy() :  calling onWindowClose()...done");

		} catch (Exception e) {
			mLogger_.debug("InkShell : onDestroy() :  calling onWindowClose()...exception %s",e);
		}

		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mLogger_.debug("PriteRia : Key down : %s", keyCode);
		boolean result = true;
		// When a UI exists, it owns every key press, including its return value.
		if (inkUI != null) result = inkUI.handleKeyPress(keyCode, event);
		else result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public boolean onRestoreState(JSONObject state) throws Exception {
		if (state != null) {
			if (inkUI != null) inkUI.onRestoreState(state.optJSONObject("inkUI"));
			if (canvas != null) canvas.applySettings(state.optJSONObject("canvas"));
		}

		return true;
	}

	@Override
	protected void onResume() {
		// The shell is registered with the handler again on each resume.
		inkHandler.setShell(this);
		super.onResume();
	}
	
	public JSONObject onSaveState() throws Exception {
		JSONObject state = new JSONObject();

		if (inkUI != null)
			state.put("inkUI", inkUI.onSaveState());
		if (canvas != null) {
			state.put("canvas", canvas.saveSettings());
		}

		return state;
	}

	public void playComplete() {
		inkUI.playComplete();
	}

	@Override
	public void raiseUIEvent(String eventName, Object args) {
		inkHandler.raiseUIEvent(eventName, args);
	}
	
	@Override
	public boolean removeLastTrace() {
		// Undo is disabled when the trace being removed is the last one. For example, with a count
		// of 1 the button is disabled, and undo then leaves none.
		if (inkHandler.getTraceCount() <= 1) {
			enableUndo(false);
		}

		canvas.undo();
		return true;
	}

	@Override
	public void setBrushSize(int size) {
		canvas.setBrushWidth(size);
	}

	public void setDisplayTitle(String newTitle) {
		if (inkUI != null)
			inkUI.setDisplayTitle(newTitle);
	}

	@Override
	public void setImage(byte[] image) {
		if (canvas != null) canvas.setImage(image);
	}
	
	@Override
	public void setInkColor(int color) {
		canvas.setBrushColor(color);
	}
		
	public void setInkObject(InkHandler i) {
		inkHandler = i;
	}

	@Override
	public void startAudioRecording() {
		if (recording == false) {
			recording = true;

			inkHandler.startAudioRecord();
		}
	}

	@Override
	public void startInkCapture() {
		canvas.enableInput(true);
	}
	
	@Override
	public void startPlay() {
		// Any current playback is stopped before the handler restarts from the beginning.
		stopPlay();
		inkHandler.restartPlayback();
		
	}

	@Override
	public void stopAudioRecording() {
		if (recording == true) {
			recording = false;
			inkHandler.stopAudioRecord();
		}
	}
	
	@Override
	public void stopPlay() {
		inkHandler.cancelInk();
	}
}
