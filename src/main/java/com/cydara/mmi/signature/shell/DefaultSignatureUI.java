/*
 * Builds the signature screen as a vertical stack with three parts: a button row holding reset,
 * cancel and save, a fixed-height panel with the supplied signature view between two thin gray
 * rules under a "Sign here" hint, and the supplied web view below. setUIDelegate must run first
 * because it creates the logger that the other methods and the listeners use. setSignatureView and
 * setBrowserView must run before startRender, which adds both views. Save and reset start disabled
 * with gray icons. signatureStarted switches both to their normal icons, and ResetClickListener
 * switches them back.
 */
package com.cydara.mmi.signature.shell;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.ink.res.R;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.signature.ui.ISignatureUI;
import com.cydara.mmi.signature.ui.ISignatureUIDelegate;

import org.json.JSONObject;

public class DefaultSignatureUI implements ISignatureUI {

	/**
	 * Stays null until setUIDelegate runs, so a logging call made before that throws a
	 * NullPointerException.
	 */
	Logger logger = null;
	/**
	 * These are package-private so the click listeners can swap icons and change the enabled
	 * state. Both stay null until startRender creates them.
	 */
	ImageButton saveButton = null;
	ImageButton resetButton = null;
	/**
	 * These gray icons are shown while nothing has been drawn, and ResetClickListener reads them
	 * to restore that state.
	 */
	Drawable saveDisabledIcon = null;
	Drawable resetDisabledIcon = null;
	/**
	 * signatureStarted applies these normal icons. Each is null if its image failed to load.
	 */
	private Drawable saveIcon = null;
	private Drawable resetIcon = null;
	private WebView browserView;
	/**
	 * Receives the save, cancel and clear requests from the listeners, and supplies the logger.
	 */
	ISignatureUIDelegate delegate;
	private View signatureView;

	/**
	 * Converts dp to pixels, adding 0.5 before truncating so the result rounds to the nearest
	 * pixel. For example, 24 dp at scale 1.33 is 31.92, plus 0.5 gives 32.42, which truncates to
	 * 32.
	 */
	private static int dpToPx(int dp, float scale) {
		return (int) ((dp * scale) + .5f);
	}

    /**
     * Looks the image up through ViewHelper relative to this class. Any exception is logged and
     * yields null, and passing null to setImageDrawable leaves the button with no image instead of
     * stopping the layout.
     */
    private BitmapDrawable loadDrawable(String drawableName, boolean density,Context context) {
		BitmapDrawable bitmapDrawable = null;
		try {
			logger.debug("DefaultSignUI : getBitmapDrawable() : loading resource=" + drawableName + "...");
			bitmapDrawable = ViewHelper.getBitmapDrawable(drawableName, DefaultSignatureUI.class, context, true);
			logger.debug("DefaultSignUI : getBitmapDrawable() : loading resource=" + drawableName + " done : drawable="
					+ bitmapDrawable);
		} catch (Exception ex) {
			logger.error("DefaultSignUI : getBitmapDrawable() : loading resource=" + drawableName + " exception "
					+ ex.toString());
			logger.error(ex);
		}
		return bitmapDrawable;
	}

	@Override
	public void closeView() {
		// Only logs; no views are removed or released here.
		logger.debug("DefaultSignUI : closeView()");
	}

	@Override
	public boolean handleKeyPress(int keyCode, KeyEvent event) {
		logger.debug("DefaultSignUI : handleKeyPress started");
		boolean handled = false;

		// Back is consumed and a toast points the user to the close button instead. Every other
		// key returns false, so the caller handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(Application.getContext(), "back button is disabled !! Use close button to go back", Toast.LENGTH_LONG).show();
			handled = true;
		}
		return handled;
	}

	@Override
	public void handleUIEvent(String eventName, Object eventInfo) {
		// Every event is treated as unknown, so nothing happens beyond the two log lines.
		logger.debug("handleUI event :%s ", eventName);
		logger.debug("handleUIEvent: unknown UI Event ");
	}

	@Override
	public void onAppStateChange(String state) {

	}

	@Override
	public boolean onRestoreState(JSONObject stateData) throws Exception {
		// No state is read back, and restore reports success whatever stateData holds.
		return true;
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		// Nothing is saved, so callers receive null instead of a JSON object.
		return null;
	}

	@Override
	public void setBrowserView(WebView view) {
		logger.debug("DefaultSignUi : setWebview");
		browserView = view;
	}

	@Override
	public void setSignatureView(View view) {
		signatureView = view;
	}

	@Override
	public void setUIDelegate(ISignatureUIDelegate uiDelegate) {
		// Must be the first call on this object, because the logger created here is used by
		// loadDrawable, the other logging methods and the click listeners.
		delegate = uiDelegate;
		logger = delegate.getLogger("com.cydara.mmi.signature.DefaultUI");
		logger.debug("RendererUI : setView %s", uiDelegate);
	}

	@Override
	public void signatureStarted() {
		// Before startRender both buttons are null and this does nothing. startRender assigns
		// resetButton before saveButton, so a non-null saveButton means resetButton is set too.
		if (saveButton != null) {
			saveButton.setImageDrawable(saveIcon);
			saveButton.setEnabled(true);
			resetButton.setImageDrawable(resetIcon);
			resetButton.setEnabled(true);
		}
	}

	@Override
	public View startRender(Context activity) {

		// Views are built with the delegate context when one exists, falling back to the
		// application context.
		Context context = Application.getDelegateContext();
		if (context == null)
			context = Application.getContext();

		// This density scale feeds dpToPx and the panel heights, so 250 dp at scale 2.0 becomes
		// 500 px.
		final float scale = context.getResources().getDisplayMetrics().density;

		LinearLayout dialog = new LinearLayout(context);
		dialog.setId(R.id.layout_dialog);
		dialog.setOrientation(LinearLayout.VERTICAL);
		dialog.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialog.setBackgroundColor(Color.WHITE);
		{

			{
				// In the button row, the RelativeLayout rules put reset at the left edge, cancel
				// at the right edge and save directly left of cancel, all centered vertically.
				RelativeLayout buttonpanel = new RelativeLayout(context);
				dialog.addView(buttonpanel);
				buttonpanel.setId(R.id.layout_panel);
				LinearLayout.LayoutParams buttonpanelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				buttonpanelParams.setMargins(dpToPx(0, scale), dpToPx(5, scale), dpToPx(0, scale), dpToPx(5, scale));
				buttonpanel.setLayoutParams(buttonpanelParams);

				{
					ImageButton reset = new ImageButton(context);
					buttonpanel.addView(reset);
					reset.setId(R.id.white);
					// Stored so signatureStarted and ResetClickListener can toggle it. It starts
					// disabled with the gray icon until the first stroke.
					resetButton = reset;
					resetIcon = loadDrawable("/drawable/signature-icon-reset.png", true, context);
					resetDisabledIcon = loadDrawable("/drawable/signature-icon-reset-disabled.png", true, context);
					reset.setImageDrawable(resetDisabledIcon);
					reset.setEnabled(false);
					reset.setPadding(0, 0, 0, 0);
					reset.setBackground(null);
					RelativeLayout.LayoutParams resetParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					// The button has a fixed height of 24 dp while its width wraps the icon. The 2
					// dp padding set below replaces the zero padding set earlier.
					resetParams.height = dpToPx(24, scale);
					resetParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					resetParams.setMargins(dpToPx(2, scale), dpToPx(0, scale), dpToPx(2, scale), dpToPx(0, scale));
					reset.setPadding(dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale));
					resetParams.addRule(RelativeLayout.CENTER_VERTICAL);
					reset.setLayoutParams(resetParams);
					reset.setOnClickListener(new ResetClickListener(this));

				}
				{
					ImageButton cancel = new ImageButton(context);
					buttonpanel.addView(cancel);
					cancel.setId(R.id.purple);
					// Cancel keeps one icon and stays enabled. Its click tells the delegate that
					// the view closed.
					cancel.setImageDrawable(loadDrawable("/drawable/signature-icon-cancel.png", true, context));
					cancel.setPadding(0, 0, 0, 0);
					cancel.setBackground(null);
					RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					cancelButtonParams.height = dpToPx(24, scale);
					cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					cancelButtonParams.setMargins(dpToPx(5, scale), dpToPx(0, scale), dpToPx(5, scale), dpToPx(0, scale));

					cancel.setPadding(dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale));
					cancelButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
					cancel.setLayoutParams(cancelButtonParams);

					cancel.setOnClickListener(new CancelClickListener(this));
				}
				{
					ImageButton save = new ImageButton(context);
					// Save starts disabled with its gray icon and is enabled by signatureStarted.
					saveButton = save;
					save.setEnabled(false);
					buttonpanel.addView(save);
					save.setId(R.id.black);
					saveIcon = loadDrawable("/drawable/signature-icon-save.png", true, context);
					saveDisabledIcon = loadDrawable("/drawable/signature-icon-save-disabled.png", true, context);
					save.setImageDrawable(saveDisabledIcon);
					resetButton.setEnabled(false);
					save.setPadding(0, 0, 0, 0);
					save.setBackground(null);
					RelativeLayout.LayoutParams saveButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					saveButtonParams.height = dpToPx(24, scale);
					// Placement depends on cancel's id R.id.purple. If that id changes without
					// updating this rule, save loses its left-of anchor.
					saveButtonParams.addRule(RelativeLayout.LEFT_OF, R.id.purple);
					saveButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);

					{
						saveButton.setLayoutParams(saveButtonParams);
						saveButton.setPadding(dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale), dpToPx(2, scale));
					}

					save.setOnClickListener(new SaveClickListener(this));

				}

			}
			{
				// The drawing panel is 250 dp tall whatever its content.
				RelativeLayout signaturePanel = new RelativeLayout(context);
				dialog.addView(signaturePanel);
				signaturePanel.setBackgroundColor(Color.WHITE);
				LinearLayout.LayoutParams signaturePanelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				signaturePanelParams.height = Math.round(250.0f * scale);
				signaturePanel.setLayoutParams(signaturePanelParams);

				// A gray Button with no text serves as a 2 dp rule along the top, and its id
				// R.id.title is the anchor the signature view sits below.
				Button topLine = new Button(context);
				topLine.setId(R.id.title);
				signaturePanel.addView(topLine);
				topLine.setMinHeight(0);
				topLine.setMinWidth(0);
				topLine.setText("");
				topLine.setBackgroundColor(Color.LTGRAY);
				RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				topLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				topLineParams.height = Math.round(2.0f * scale);
				topLine.setLayoutParams(topLineParams);

				RelativeLayout signPad = signaturePanel;
				{
					// A matching 2 dp rule runs along the bottom, and its id R.id.brush is the
					// anchor the signature view sits above.
					Button brushLine = new Button(context);
					brushLine.setId(R.id.brush);
					signaturePanel.addView(brushLine);
					topLine.setMinHeight(0);
					topLine.setMinWidth(0);
					brushLine.setText("");
					brushLine.setBackgroundColor(Color.LTGRAY);
					RelativeLayout.LayoutParams brushLineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					brushLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					brushLineParams.height = Math.round(2.0f * scale);
					brushLine.setLayoutParams(brushLineParams);
				}
				{
					// Requires setSignatureView to have run. The view is stretched between the two
					// rules, so its height is the panel height minus both rules.
					signPad.addView(signatureView);
					signatureView.setId(R.id.blue);
					RelativeLayout.LayoutParams signPadParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					signPadParams.addRule(RelativeLayout.BELOW, R.id.title);
					signPadParams.addRule(RelativeLayout.ABOVE, R.id.brush);
					signatureView.setLayoutParams(signPadParams);
				}

				{
					// Added after the signature view, so the RelativeLayout draws this light gray
					// hint on top of it, centered across the whole panel.
					TextView signHereText = new TextView(context);
					signPad.addView(signHereText);
					signHereText.setId(R.id.save);
					signHereText.setText("Sign here");
					signHereText.setTypeface(null, Typeface.ITALIC);
					signHereText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
					signHereText.setMaxLines(1);
					signHereText.setTextColor(Color.LTGRAY);
					{
						RelativeLayout.LayoutParams signHereParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						signHereText.setLayoutParams(signHereParams);
						signHereText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
					}
				}
			}
		}
		{
			// The height is 70 px, not dp, with weight 40. As the only weighted child of the
			// vertical layout, it also takes the height left after the two panels. This line
			// requires setBrowserView to have run first.
			browserView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 70, 40.0f));
			dialog.addView(browserView);
		}

		return dialog;
	}

}
