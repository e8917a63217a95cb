/*
 * Builds and drives a toolbar-based screen around an externally supplied ink canvas view, and
 * forwards user actions to an IInkUIDelegate. setInkUIDelegate must come first, because it
 * supplies the logger that most methods use. setInkView must come before startRender, which
 * inflates the layout, swaps a placeholder for the canvas, and creates buttons that start hidden
 * before wiring their listener objects. Later calls such as playing, enableUndo and the
 * delegate-posted runnables change which buttons are visible. Recording is toggled through the
 * delegate, with a runtime RECORD_AUDIO permission check on Android M and later.
 */
package com.cydara.mmi.ink.gui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydara.android.view.LayoutInflator;
import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.ink.ui.IInkUI;
import com.cydara.mmi.ink.ui.IInkUIDelegate;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class DefaultInkUI implements BrushChangeListener, IInkUI {

	/**
	 * Supplied by setInkView and inserted into rootView by startRender, so it must be set before
	 * rendering.
	 */
	private View inkView = null;
    /**
     * Null until startRender inflates the layout; setupButton looks buttons up here.
     */
    ViewGroup rootView = null;
    View toolbar = null;
    
    private ImageView logoView;
    TextView titleView;

    // tool bar items
    ImageButton trashButton;
    ImageButton saveButton;
    ImageButton reviewButton;
    ImageButton micButton;
    
    private ImageButton undoButton;
    
    ImageButton brushButton;
    ImageButton cutButton;
    ImageButton homeButton;
    ImageButton menuButton;
    ImageButton retakeButton;
    ImageButton closeButton;
    ImageButton stopButton;
    
    Dialog dialog;

    /**
     * Set by setInkUIDelegate; every action and UI-thread post in this class goes through it.
     */
    IInkUIDelegate delegate = null;
    Logger logger = null; 
    
    /**
     * Rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
     */
    private static int dpToPx(int dp, float density ){
    	return (int) (dp * density + 0.5f);
    }
    
    /**
     * Looks the button up in rootView, so it only works after inflation. The four margins are
     * left, top, right, bottom in raw pixels. A non-negative atId anchors the button to another
     * view (e.g. RIGHT_OF it); a negative one applies a parent rule such as ALIGN_PARENT_RIGHT.
     * The button is returned GONE, so callers must show it themselves.
     */
    private ImageButton setupButton(int id, int position, int atId, int[] margins, int[] paddings){
    	ImageButton button = (ImageButton) rootView.findViewById(id);		
		RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(margins[0], margins[1], margins[2], margins[3]);
		if (atId >= 0)
			params.addRule(position, atId);
		else
			params.addRule(position);

		button.setLayoutParams(params);
		// Drops the default button background so only the image is drawn.
		button.setBackgroundDrawable(null);
		
		button.setVisibility(View.GONE);
		
		return button;
    }
    
    // Stops a running recording, waits for it to finish and then completes the ink
    static void saveInk(DefaultInkUI ui, Context context) {
        ui.logger.debug("Save Ink");
        // Only an active recording is stopped; otherwise done() is called at once.
        if (ui.delegate.isInkRecording()) {
            ui.logger.debug("Stopping recording before saving.");
            ui.delegate.stopAudioRecording();
            ui.micButton.setImageDrawable(ViewHelper.getBitmapDrawable("/drawable/mike_ready.png", ui.getClass(), context));
            try {
                // Blocks the calling thread for two seconds after stopping; an interruption is
                // only logged, and done() still runs.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                ui.logger.error(e);
            }
        }
        ui.delegate.done();
    }
    
    // Toggles audio recording, asking for the record permission first if needed
    static void mikeReadyCallBack(DefaultInkUI ui, Context context) {
        // The mic button toggles: a running recording is stopped, otherwise one is started.
        if (ui.delegate.isInkRecording()) {
            ui.logger.debug("mikeReadyCallBack : stop recording");
            ui.delegate.stopAudioRecording();
            ui.micButton.setImageDrawable(R.drawable.mike_ready);
        } else {
            ui.logger.debug("mikeReadyCallBack : start recording");
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            // If any permission is missing, recording is not started here and the icon stays
            // unchanged.
            if (ui.shouldAskPermission(permissions)) {
                ui.logger.error("PriteRia : mikeReadyCallBack() : requires RECORD_AUDIO permissions : " + permissions);
                ui.logger.debug("PriteRia : requestRuntimePermissions() : begin");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        HashMap<String, Object> params = new HashMap<>();
                        // Recording is not started here; RecordPermissionCallback receives
                        // the result of the request with code 10001.
                        Application.requestPermissions(10001, new String[]{Manifest.permission.RECORD_AUDIO}, params,
                                new RecordPermissionCallback(ui), ui.logger);
                    } catch (Exception | Error e) {}
                }
                ui.logger.debug("AudioRecorder : requestRecordAudioPermission() : end");
            } else {
                // Reached when the permission is already granted or the platform is older than M.
                ui.delegate.startAudioRecording();
                ui.micButton.setImageDrawable(R.drawable.mike_record);
            }
        }
    }
    
    @Override
    public void colorChanged(int newColor) {
        logger.debug("colorChanged : %d", newColor);
        this.delegate.setInkColor(newColor);
    }

    @Override
    public void enableUndo(boolean enable) {
        logger.debug("enableUndo : %b", enable);
        // The undo button is removed from layout rather than just made invisible when disabled.
        if (enable)
            undoButton.setVisibility(View.VISIBLE);
        else
            undoButton.setVisibility(View.GONE);
    }

    @Override
    public boolean handleKeyPress(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	logger.debug("DefaultInkUI : handleKeyPress started");
    	// Only the back key is consumed (returns true); every other key returns false so the
    	// caller can handle it.
    	if (keyCode == KeyEvent.KEYCODE_BACK ){
    		Toast.makeText(Application.getContext(), "back button is disabled !! Use close button to go back", Toast.LENGTH_LONG).show();
    		handled = true;
    	}
    	return handled;
    }
    @Override
    public void handleUIEvent(String eventName, Object eventInfo) {
        // Events are only logged; name and info are ignored.
        logger.debug("Ink Component : UI Event");
    }

    @Override
    public void onAppStateChange(String state) {
    	// The state string is trimmed and compared case-insensitively; null and unrecognised
    	// states do nothing. Both actions are posted to the UI thread.
    	if ( state != null && state.trim().equalsIgnoreCase("containerGoesToBackgroundStopAudioRecording") ){
    		// Stop recording if application goes to background
    		
    		Application.runOnUiThread(new StopRecordingRunnable(this));
    	}else if ( state != null && state.trim().equalsIgnoreCase("containerGoesToBackgroundStopPlaying") ){
    		// Stop playing if application goes to background
    		Application.runOnUiThread(new StopPlayingRunnable(this));
    	}
    }

    @Override
    public boolean onRestoreState(JSONObject data) throws Exception {
        // Nothing is restored; the data is ignored and false is returned.
        return false;
    }

    @Override
    public JSONObject onSaveState() throws Exception {
        // No state is saved; null is returned.
        return null;
    }
    
    @Override
    public void playComplete() {
        logger.debug("Play complete.");
        // Restoring the mic button goes through the delegate's UI-thread executor, whereas
        // playing() changes views directly on the calling thread.
        delegate.executeOnUIThread(new ShowMikeButtonRunnable(this));
    }
    
    @Override
    public void playing() {
        logger.debug("Playing.");
        // Hide the editing buttons and show the playback controls while playing
        toolbar.setVisibility(View.VISIBLE);
        micButton.setVisibility(View.GONE);
        brushButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        trashButton.setVisibility(View.GONE);
        retakeButton.setVisibility(View.GONE);
        cutButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        undoButton.setVisibility(View.GONE);
        // Title, home, menu and stop are the only items shown during playback; reviewButton is
        // left as it was.
        titleView.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void setDisplayTitle(String title) {
        logger.debug("setDisplayTitle : %s", title);
        // The title text is applied by a runnable on the delegate's UI thread.
        delegate.executeOnUIThread(new SetStatusTextRunnable(this, title));
    }
    
    @Override
    public void setInkUIDelegate(IInkUIDelegate delegate) {
        this.delegate = delegate;
        // The logger comes from the delegate, so logging methods fail with a null logger if this
        // has not been called.
        this.logger = this.delegate.getLogger(null);
    }
    
    @Override
    public void setInkView(View view) {
        this.inkView = view;
    }
    
    /**
     * Returns true as soon as one permission is not granted, e.g. {RECORD_AUDIO} denied gives
     * true. Null or empty input, a null context, or a platform older than M all give false.
     */
    public boolean shouldAskPermission(String permissions[]) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Context context = Application.getContext();
            if (context == null || permissions == null || permissions.length ==0) {
                return (false);
            }

            for (int i = 0; i < permissions.length; i++) {
            	int check = context.checkSelfPermission(permissions[i]);
            	if ( check != PackageManager.PERMISSION_GRANTED) {
            		return (true);
            	}
            }            
            return(false);
        }
        return(false);
    }
    
    @Override
    public View startRender(Context context) {
        try { 

    		// The layout is read from a classpath resource, and R.class resolves the ids in it.
    		LayoutInflator inflator = new LayoutInflator(context,getClass());
    		InputStream inputStream = getClass().getResourceAsStream("/layout/inkcanvas.xml");
    		this.rootView = (ViewGroup) inflator.inflate( inputStream, null,R.class,false);
    		
    		// The canvas takes the placeholder's index, so it keeps the placeholder's position
    		// among its siblings.
    		View ed_comment = rootView.findViewById(R.id.placeholder);
    		int pos = rootView.indexOfChild(ed_comment);
    		rootView.removeView(ed_comment);
    		rootView.addView(this.inkView,pos);

    		// Toolbar
    		this.toolbar = (RelativeLayout) this.rootView.findViewById(R.id.toolbar);
    		this.toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    		// The toolbar stays hidden until playing() shows it.
    		this.toolbar.setVisibility(View.GONE);
    		
    		// set up the logo
    		this.logoView = (ImageView) rootView.findViewById(R.id.logo);
            // INVISIBLE keeps the logo's space in the layout, unlike GONE.
            this.logoView.setVisibility(View.INVISIBLE);
    		
    		// Bottom bar
    		RelativeLayout bottomBar = (RelativeLayout) this.rootView.findViewById(R.id.bottom_bar);
    		bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    		bottomBar.setGravity(Gravity.CENTER_VERTICAL);

    		// -------- ADDING TOOLBAR BUTTONS   ---------
    		
     		// bottom bar
    		int margins[] = { 5, 0, 5, 0};
    		
    		// Cut, retake, use and close are the only buttons made visible at render time; the
    		// rest stay GONE until a mode change shows them.
    		cutButton = setupButton(R.id.cut, RelativeLayout.ALIGN_PARENT_RIGHT, -1, margins,null);
    		this.cutButton.setVisibility(View.VISIBLE);
    		// The cut button gets TrashButtonListener, while the trash button below uses
    		// TrashButtonListener2.
    		this.cutButton.setOnClickListener(new TrashButtonListener(this));
    		
    		// Button to retake
     		this.retakeButton = setupButton(R.id.button_retake, RelativeLayout.ALIGN_PARENT_LEFT, -1, margins,null);
    		this.retakeButton.setVisibility(View.VISIBLE);
    		this.retakeButton.setOnClickListener(new RetakeButtonListener(this));

    		// Use button: switches to capture mode and turns drawing on
    		ImageButton useButton = setupButton(R.id.button_use, RelativeLayout.RIGHT_OF, this.retakeButton.getId(), margins,null);
    		useButton.setVisibility(View.VISIBLE);
    		useButton.setOnClickListener(new UseButtonListener(this));
    		
    		// Close button    		
    		this.closeButton = setupButton(R.id.close_btn, RelativeLayout.LEFT_OF, cutButton.getId(), margins,null);
    		this.closeButton.setVisibility(View.VISIBLE);
    		this.closeButton.setOnClickListener(new CloseButtonListener(this));

    		// Save button
    		this.saveButton = setupButton(R.id.save, RelativeLayout.ALIGN_PARENT_RIGHT, -1, margins,null);
    		this.saveButton.setOnClickListener(new SaveButtonListener(this,context));
    		
    		// Trash button
    		this.trashButton = setupButton(R.id.trash, RelativeLayout.LEFT_OF, saveButton.getId(), margins,null);
    		this.trashButton.setOnClickListener(new TrashButtonListener2(this));
    		
    		// Brush button
    		this.brushButton = setupButton(R.id.brush, RelativeLayout.ALIGN_PARENT_LEFT, -1, margins,null);
    		this.brushButton.setOnTouchListener(new BrushTouchListener(this,context,this));

    		// Microphone button
            this.micButton = setupButton(R.id.mike_ready, RelativeLayout.RIGHT_OF, this.brushButton.getId(), margins,null);
    		this.micButton.setOnClickListener(new MicButtonListener(this,context));
    		
    		// Undo
            this.undoButton = setupButton(R.id.undo, RelativeLayout.RIGHT_OF, this.micButton.getId(), margins,null);
            this.undoButton.setOnClickListener(new UndoButtonListener(this));
    		
            // stop Button to stop playback
            this.stopButton = setupButton(R.id.stop, RelativeLayout.ALIGN_PARENT_LEFT, -1, margins,null);
            this.stopButton.setOnClickListener(new PauseButtonListener(this));

            // Review Button to start playback
            this.reviewButton = setupButton(R.id.review, RelativeLayout.ALIGN_PARENT_LEFT, -1, margins,null);
            this.reviewButton.setOnClickListener(new ReviewButtonListener(this));
    		
    		// Home button
     		this.homeButton = setupButton(R.id.home, RelativeLayout.ALIGN_PARENT_RIGHT, -1, margins,null);
    		this.homeButton.setOnClickListener(new CloseHomeButtonListener(this));
    		
    		// Menu Button
    		this.menuButton = setupButton(R.id.menu, RelativeLayout.LEFT_OF, homeButton.getId(), margins,null);
    		this.menuButton.setOnClickListener(new MenuButtonListener(this));
    		
    		// Middle
            final float scale = context.getResources().getDisplayMetrics().density;
            this.titleView = (TextView) rootView.findViewById(R.id.title);
    		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    		this.titleView.setTextColor(Color.GRAY);
    		
    		RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
    		titleViewParams.addRule(RelativeLayout.ALIGN_BASELINE);
    		titleViewParams.setMargins( dpToPx(5,scale),dpToPx(0,scale), dpToPx(0,scale), dpToPx(0,scale));
    		
    		this.titleView.setLayoutParams(titleViewParams);
    		// The title stays hidden until playing() shows it.
    		this.titleView.setVisibility(View.GONE);
    		
    		
        } catch (Exception e) {
            // Any failure is only logged, so the returned rootView may be partly built or null if
            // inflation failed.
            this.logger.error(e);
        }
    	this.logger.debug("startRender method end." );
        return this.rootView;
    }
    
    @Override
    public void thicknessChanged(int newThickness) {
        logger.debug("thicknessChanged : %d", newThickness);
        // Brush thickness is passed to the delegate as the brush size, just as colorChanged
        // forwards the ink colour.
        this.delegate.setBrushSize(newThickness);
    }
    
}
