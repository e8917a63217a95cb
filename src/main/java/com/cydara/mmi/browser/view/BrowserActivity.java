package com.cydara.mmi.browser.view;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydara.mmi.browser.ui.IBrowserUI;
import com.cydara.mmi.gui.CuemeActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pseudo-activity that shows the x-html component: its browser UI around the web views. Keys
 * go to the component, which raises keyPressed events; buttons (home, back, search, menu) can be
 * disabled, and the orientation set, by IM events.
 */
public class BrowserActivity extends CuemeActivity {
	private BrowserViewComponent component = null;
	private Set<String> disabledButtons = new HashSet<String>();
	private String orientation = null;

	/**
	 * Expects the component under "component"; it builds the web views on this activity's context
	 * before its view is rendered.
	 */
	@Override
	protected void onCreate(HashMap<String, Object> params) {
		// The params must hold "component"; without it the next line throws NullPointerException.
		component = (BrowserViewComponent) params.get("component");
		mLogger_ = component.getLogger("com.cydara.mmi.browser");
		mLogger_.debug("BrowserActivity : onCreate() : begin");

		// The activity must be attached before createView, because the web views are built on this
		// activity's context.
		component.attachActivity(this, getActivity());
		View view = component.createView();
		setContentView(view);
		saveContainerView(view);

		mLogger_.debug("BrowserActivity : onCreate() : end");
	}

	// switches to another browser UI around the same web views, then tells the component...
	protected void attachBrowserView(final IBrowserUI view, final LinearLayout webViewContainer) {
		// The UI swap touches views, so it runs on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					component.setDelegate(view);
					// A view can have only one parent. Removing the container from the old UI
					// first stops the new UI's addView from throwing IllegalStateException.
					if (webViewContainer.getParent() instanceof ViewGroup) {
						((ViewGroup) webViewContainer.getParent()).removeView(webViewContainer);
					}
					view.setBrowserView(webViewContainer);
					View contentView = view.startRender(getActivity());
					setContentView(contentView);
					saveContainerView(contentView);
					// This is reached only when the swap succeeded; on an exception the error is
					// logged and the component is not told.
					component.setThreadComplete(true);
				} catch (Exception e) {
					mLogger_.error("BrowserActivity : attachBrowserView() : exception %s", e);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than the four buttons map to null, and the set never holds null, so those
		// keys are never disabled.
		return component.raiseKeyPressedEvent(disabledButtons.contains(buttonName(keyCode)), keyCode);
	}

	private static String buttonName(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				return "home";
			case KeyEvent.KEYCODE_BACK:
				return "back";
			case KeyEvent.KEYCODE_SEARCH:
				return "search";
			case KeyEvent.KEYCODE_MENU:
				return "menu";
			default:
				return null;
		}
	}

	protected void enableButton(String button) {
		disabledButtons.remove(button);
	}

	protected void disableButton(String button) {
		// A null button is not stored.
		if (button != null) {
			disabledButtons.add(button);
		}
	}

	// portrait, landscape or sensor; anything else leaves the orientation to the system...
	protected void setOrientation(String value) {
		// The value is kept as given, even when it is not recognised, so saveState writes back
		// exactly what was set.
		orientation = value;
		int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		// The names are matched case-insensitively.
		if ("portrait".equalsIgnoreCase(value)) {
			requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if ("landscape".equalsIgnoreCase(value)) {
			requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if ("sensor".equalsIgnoreCase(value)) {
			requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		final int screenOrientation = requested;
		runOnUiThread(new Runnable() {
			public void run() {
				setRequestedOrientation(screenOrientation);
			}
		});
	}

	protected JSONObject saveState() throws JSONException {
		JSONObject state = new JSONObject();
		state.put("disabledButtons", new JSONArray(disabledButtons));
		// A null orientation leaves the key out, so restoreState then keeps the system's
		// orientation.
		state.put("orientation", orientation);
		return state;
	}

	protected void restoreState(JSONObject state) {
		if (state != null) {
			JSONArray buttons = state.optJSONArray("disabledButtons");
			for (int i = 0; buttons != null && i < buttons.length(); i++) {
				// Restored buttons are added to the ones already disabled; the set is not cleared
				// first.
				disableButton(buttons.optString(i));
			}
			if (state.has("orientation")) {
				setOrientation(state.optString("orientation"));
			}
		}
	}

	@Override
	protected void onDestroy() {
		mLogger_.debug("BrowserActivity : onDestroy() : begin");
		if (component != null) {
			// The component's renderer is shut down before the activity's own teardown.
			component.exitRenderer();
		}
		super.onDestroy();
		mLogger_.debug("BrowserActivity : onDestroy() : end");
	}
}
