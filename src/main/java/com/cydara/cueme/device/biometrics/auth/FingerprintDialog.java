/*
 * Builds a fingerprint prompt dialog entirely in code and lets callers swap its status line
 * between default, error and success text. onCreate creates every view and gives each an id;
 * resetMessage, showErrorMessage, showErrorMessageWithCallback and showSuccessMessage then look up
 * the status view by that id, so they depend on onCreate having run. Each message method posts a
 * delayed Runnable on the status view that later calls back into resetMessage or the Callback. The
 * button listeners and tasks read the package-private listener and logger fields, and
 * showFallbackButton reads fallbackEnabled, which onCreate sets from fallbackText.
 */
package com.cydara.cueme.device.biometrics.auth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.android.view.ViewHelper;
import com.cydara.cueme.device.biometrics.res.R;
import com.cydara.mmi.log.Logger;

/**
 * FingerprintDialog provides user interface for fingerprint authentication. 
 *
 *
 */
public final class FingerprintDialog extends Dialog {

	/**
	 * Hex color strings are parsed with Color.parseColor at each use; being static, they are
	 * shared by every dialog instance.
	 */
	private static String backgroundColor = "#FFFFFF";
	private static String titleColor = "#000000";
	private static String subtitleColor = "#3C3C3C";
	private static String errorColor = "#F4511E";
	private static String successColor = "#009688";
	private static String buttonColor = "#1866A3";
	/**
	 * Parsed once when the class loads and used both for the initial status text and by
	 * resetMessage, so a reset restores the starting color.
	 */
	private static int defaultTextColor = Color.parseColor("#3C3C3C");
	/**
	 * The constructor does not check logger for null, yet onCreate, loadDrawable and the click
	 * listeners call it directly.
	 */
	Logger logger = null;
	private String title = null;
	private String subtitle = null;
	/**
	 * This initial value is always replaced by the constructor argument, so passing null gives a
	 * null default message.
	 */
	private String defaultMessage = "Touch the sensor";
	private String fallbackText = null;
	/**
	 * Set only in onCreate, so showFallbackButton called before onCreate sees false and does
	 * nothing.
	 */
	private boolean fallbackEnabled = false;
	private Context context = null;
	/**
	 * When this is null, the cancel and fallback buttons cancel the dialog themselves and the
	 * delayed tasks only reset the text or do nothing.
	 */
	Callback listener = null;

	public FingerprintDialog(Context context, String title, String subtitle, String defaultMessage,
			String fallbackText, Callback listener, Logger logger) {
		// Only stores arguments; no views exist until onCreate runs.
		super(context);
		this.context = context;
		this.logger = logger;
		this.title = title;
		this.subtitle = subtitle;
		this.defaultMessage = defaultMessage;
		this.listener = listener;
		this.fallbackText = fallbackText;

	}

	/**
	 * Converts DP value to pixels.
	 * 
	 * @param value dp value.
	 * @param density screen density.
	 * 
	 * @return Converted dp value in pixels.
	 */
	private static int dpToPx(int value, float density) {
		// Adding 0.5 before truncating rounds to nearest: 20 dp at density 2.75 gives 55.0 + 0.5 =
		// 55.5, cast to 55; 24 dp at 1.5 gives 36.5 + 0.5 = 37.0, cast to 37.
		return (int)(value * density + 0.5f);
	}

	/**
	 * Loads the resource.
	 * 
	 * @param resourceLoc Resource location.
	 * @param applyDensityRule not used; the density rule is always applied.
	 * @return BitmapDrawable Bitmap drawable, or null if loading failed.
	 */
	private BitmapDrawable loadDrawable(String resourceLoc, boolean applyDensityRule) {
		// Stays null if the helper throws, and the null is then set as the icon, leaving the icon
		// empty.
		BitmapDrawable image = null;

		try {
			// Always passes true, whatever applyDensityRule holds.
			image = ViewHelper.getBitmapDrawable(resourceLoc, R.class, context, true);
			logger.debug("PriteRia#ResourceUtil :  getBitmapDrawable() : resourceLoc=" + resourceLoc
					+ " applyDensityRule=true image=" + image);

		} catch (Exception e) {
			logger.debug("PriteRia#ResourceUtil :  getBitmapDrawable() : exception while loading image="
					+ resourceLoc + " exception " + e.toString());

			e.printStackTrace();

		}
		return image;
	}

	/**
	 * Resets error message.
	 */
	public final void resetMessage() {
		// Dereferences the lookup result, so calling this before onCreate has created the status
		// view would throw.
		TextView topText = ((TextView)findViewById(R.id.fingerprint_status));
		topText.setTextColor(defaultTextColor);
		topText.setText(defaultMessage);
	}

	/**
	 * Shows an error message and resets it after 2 seconds.
	 */
	public final void showErrorMessage(String error) {
		TextView topText = ((TextView)findViewById(R.id.fingerprint_status));
		topText.setTextColor(Color.parseColor(errorColor));
		topText.setText(error);

		// Each call posts a new task without removing earlier ones: errors at 0 ms and 1500 ms
		// mean the first task resets the text at 2000 ms, only 500 ms after the second error
		// appeared.
		topText.postDelayed(new ResetMessageTask(this), 2000);

	}

	/**
	 * Shows an error message and resets it after 2 seconds.
	 * 
	 * @param error error message
	 */
	public final void showErrorMessageWithCallback(String error, final boolean cancelOnSuccess) {
		// Same 2000 ms delay as showErrorMessage, but the task may call
		// onFingerprintDialogCanceled(false) instead of resetting the text.
		TextView topText = ((TextView)findViewById(R.id.fingerprint_status));
		topText.setTextColor(Color.parseColor(errorColor));
		topText.setText(error);

		// The task is built with notifyCancel set to cancelOnSuccess, so it notifies only when
		// cancelOnSuccess is true.
		topText.postDelayed(new ErrorResetTask(this, cancelOnSuccess), 2000);
	}

	/**
	 * Shows the fallback button if it is enabled.
	 * 
	 * @param showFallBack not used.
	 */
	public final void showFallbackButton(boolean showFallBack) {
		// The log line always prints show=true because the argument is never read.
		logger.debug("FingerprintDialog : showFallbackButton() : begin : show=true isFallbackButtonEnabled="
				+ fallbackEnabled);

		// When fallback is disabled the button keeps whatever visibility it already has, which
		// after onCreate is INVISIBLE.
		if (fallbackEnabled) {

			Button fallbackButton2 = ((Button)findViewById(R.id.fingerprint_fallback));
			// Guards against the lookup returning null, e.g. before the content view exists.
			if (fallbackButton2 != null) {
				logger.debug("FingerprintDialog : showFallbackButton() : showing fallback button...");
				fallbackButton2.setVisibility(View.VISIBLE);
				logger.debug("FingerprintDialog : showFallbackButton() : showing fallback button...done");
			} else if (fallbackButton2 != null) {
				logger.debug("FingerprintDialog : showFallbackButton() : hiding fallback button...done");
				fallbackButton2.setVisibility(View.INVISIBLE);
				logger.debug("FingerprintDialog : showFallbackButton() : hiding fallback button...done");

			}
		}

		logger.debug("FingerprintDialog : showFallbackButton() : end");
	}

	/**
	 * Displays the passed success message on the dialog and, after 1 second, notifies the cancel callback if notifyCallback is true.
	 * 
	 * @param successMessage message to be displayed on UI.
	 */
	public final void showSuccessMessage(String successMessage, boolean notifyCallback) {
		// Unlike the error methods, this never resets the text; the status keeps the success
		// message and color.
		TextView topText = ((TextView)findViewById(R.id.fingerprint_status));
		topText.setTextColor(Color.parseColor(successColor));
		topText.setText(successMessage);

		// SuccessTask notifies only when notifyCallback is true; the listener then gets
		// onFingerprintDialogCanceled(false) after 1000 ms.
		topText.postDelayed(new SuccessTask(this, notifyCallback), 1000);
	}

	/**
	 * Creates UI from code .
	 * 
	 * @param savedInstanceState The last saved instance state of the dialog.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		logger.debug("Dialog : oncreate() :  begin");

		super.onCreate(savedInstanceState);
		// Touches outside the dialog do not dismiss it, so it closes through the buttons, the back
		// key or the caller.
		this.setCanceledOnTouchOutside(false);

		//remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// dim background.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setDimAmount(0.4f);

		//center the dialog.
		WindowManager.LayoutParams WMLP = getWindow().getAttributes();
		WMLP.gravity = Gravity.CENTER;
		getWindow().setAttributes(WMLP);
		// The transparent window background lets only rootLayout's white background show, inset by
		// its side margins.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Screen density used by every dpToPx call below.
		float density = this.getContext().getResources().getDisplayMetrics().density;

		LinearLayout rootLayout = new LinearLayout(context);
		// Comes after requestWindowFeature because Android rejects feature requests once content
		// has been added.
		setContentView(rootLayout);

		// The cast holds because setContentView places the view inside a FrameLayout content
		// parent; edits to the returned params take effect at the first layout pass.
		FrameLayout.LayoutParams fl_lp = (FrameLayout.LayoutParams)rootLayout.getLayoutParams();
		fl_lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
		fl_lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		fl_lp.setMargins(dpToPx(20, density), dpToPx(0, density), dpToPx(20, density), dpToPx(0, density));

		/// Root layout.
		rootLayout.setBackgroundColor(Color.parseColor(backgroundColor));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setPadding(dpToPx(24, density), dpToPx(24, density), dpToPx(24, density), dpToPx(8, density));

		/// Heading.
		LinearLayout headingLayout = new LinearLayout(context);
		// Adding the child to rootLayout first is what makes getLayoutParams return
		// LinearLayout.LayoutParams for the cast below; the same order is used for each section.
		rootLayout.addView(headingLayout);
		LinearLayout.LayoutParams heading_layout_lp = (LinearLayout.LayoutParams)headingLayout.getLayoutParams();
		heading_layout_lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		heading_layout_lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		heading_layout_lp.setMargins(dpToPx(0, density), dpToPx(0, density), dpToPx(0, density), dpToPx(20, density));

		TextView headingText = new TextView(context);
		headingLayout.addView(headingText);
		headingText.setId(R.id.fingerprint_title);
		headingText.setText(title);
		// setTextAppearance(int) exists only from API 23, so older devices get an explicit size
		// and typeface.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			headingText.setTextAppearance(android.R.style.TextAppearance_Material_Title);
		} else {
			headingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			headingText.setTypeface(null, Typeface.BOLD);
		}

		// Set after the text appearance, which would otherwise replace the color.
		headingText.setTextColor(Color.parseColor(titleColor));

		/// SubHeading.
		LinearLayout subHeadingLayout = new LinearLayout(context);
		rootLayout.addView(subHeadingLayout);
		LinearLayout.LayoutParams subHeading_layout_lp = (LinearLayout.LayoutParams)subHeadingLayout.getLayoutParams();
		subHeading_layout_lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		subHeading_layout_lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		subHeading_layout_lp.setMargins(dpToPx(0, density), dpToPx(0, density), dpToPx(0, density), dpToPx(20, density));

		// Configured before being added, since no layout params are cast for this view.
		TextView subHeadingText = new TextView(context);

		subHeadingText.setId(R.id.fingerprint_description);
		subHeadingText.setText(subtitle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			subHeadingText.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
		} else {
			subHeadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			subHeadingText.setTypeface(null, Typeface.NORMAL);
		}
		subHeadingText.setTextColor(Color.parseColor(subtitleColor));
		subHeadingLayout.addView(subHeadingText);

		/// Fingerprint.
		RelativeLayout fingerPrintLayout = new RelativeLayout(context);
		rootLayout.addView(fingerPrintLayout);

		LinearLayout.LayoutParams fingerprint_layout_lp = (LinearLayout.LayoutParams)fingerPrintLayout
				.getLayoutParams();
		fingerprint_layout_lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		fingerprint_layout_lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		fingerprint_layout_lp.setMargins(dpToPx(0, density), dpToPx(0, density), dpToPx(0, density),
				dpToPx(16, density));

		ImageButton imageButton = new ImageButton(context);
		imageButton.setId(R.id.fingerprint_icon);
		fingerPrintLayout.addView(imageButton);

		Drawable myDrawable = loadDrawable("/drawable/fingerprint.png", true);

		imageButton.setImageDrawable(myDrawable);
		// Removes the ImageButton's default background so only the icon draws.
		imageButton.setBackgroundDrawable(null);

		RelativeLayout.LayoutParams imageButton_relativelayout_lp = (RelativeLayout.LayoutParams)imageButton
				.getLayoutParams();
		imageButton_relativelayout_lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		imageButton_relativelayout_lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		// Icon at the start edge with the status text placed after it; both are vertically
		// centered in this row.
		imageButton_relativelayout_lp.addRule(RelativeLayout.ALIGN_PARENT_START);
		imageButton_relativelayout_lp.addRule(RelativeLayout.CENTER_VERTICAL);

		// The 16 dp end padding is the gap between icon and status text.
		imageButton.setPadding(dpToPx(0, density), dpToPx(0, density), dpToPx(16, density), dpToPx(0, density));

		TextView otherText = new TextView(context);
		// This id is the one every message method looks up.
		otherText.setId(R.id.fingerprint_status);
		fingerPrintLayout.addView(otherText);

		otherText.setText(defaultMessage);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			otherText.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
		} else {
			otherText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			otherText.setTypeface(null, Typeface.NORMAL);
		}

		// Minimum 120 dp by 54 dp keeps the row from shrinking when the text is short or empty.
		otherText.setMinimumWidth(dpToPx(120, density));
		otherText.setMinHeight(dpToPx(54, density));
		otherText.setTextColor(defaultTextColor);

		RelativeLayout.LayoutParams text_relativelayout_lp = (RelativeLayout.LayoutParams)otherText.getLayoutParams();
		text_relativelayout_lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		text_relativelayout_lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		text_relativelayout_lp.addRule(RelativeLayout.END_OF, R.id.fingerprint_icon);
		text_relativelayout_lp.addRule(RelativeLayout.CENTER_VERTICAL);
		otherText.setGravity(Gravity.CENTER_VERTICAL);

		/// Fallback and cancel buttons.
		RelativeLayout buttonsLayout = new RelativeLayout(context);
		rootLayout.addView(buttonsLayout);
		ViewGroup.LayoutParams buttons_layout_lp = buttonsLayout.getLayoutParams();
		buttons_layout_lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		buttons_layout_lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		// Same object as buttons_layout_lp, cast to reach setMargins.
		LinearLayout.LayoutParams ll_bl_lp = (LinearLayout.LayoutParams)buttonsLayout.getLayoutParams();

		ll_bl_lp.setMargins(dpToPx(0, density), dpToPx(0, density), dpToPx(0, density), dpToPx(0, density));

		// The button-bar style gives the flat button look; its background is removed below anyway.
		Button cancelButton = new Button(getContext(), null, android.R.attr.buttonBarNegativeButtonStyle);
		buttonsLayout.addView(cancelButton);

		cancelButton.setId(R.id.fingerprint_cancel);
		// Fixed label, not taken from any constructor argument.
		cancelButton.setText("CANCEL");
		cancelButton.setHeight(dpToPx(48, density));
		cancelButton.setPadding(dpToPx(16, density), dpToPx(0, density), dpToPx(0, density), dpToPx(0, density));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			cancelButton.setTextAppearance(android.R.style.TextAppearance_Material_Button);
		}
		cancelButton.setTextColor(Color.parseColor(buttonColor));
		cancelButton.setTypeface(null, Typeface.BOLD);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		cancelButton.setBackgroundDrawable(null);

		RelativeLayout.LayoutParams cancelButton_relativelayout_lp = (RelativeLayout.LayoutParams)cancelButton
				.getLayoutParams();
		// Cancel sits at the right edge; the fallback button is then placed LEFT_OF it, which
		// needs the cancel id set above.
		cancelButton_relativelayout_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		cancelButton.setOnClickListener(new CancelClickListener(this));

		Button fallbackButton = new Button(getContext(), null, android.R.attr.buttonBarNegativeButtonStyle);
		buttonsLayout.addView(fallbackButton);
		// Starts invisible, not gone, so the button row keeps its size; showFallbackButton makes
		// it visible.
		fallbackButton.setId(R.id.fingerprint_fallback);
		// INVISIBLE rather than GONE, so the row keeps its space before showFallbackButton is
		// called.
		fallbackButton.setVisibility(View.INVISIBLE);

		// Blank input counts as disabled: "  " trims to "" and takes the else branch.
		if (fallbackText != null && !fallbackText.trim().equals("")) {
			logger.debug("FingerprintDialog : fallbackButton#setOnClickListener() : fallback button is enabled.");
			fallbackButton.setText(fallbackText);
			fallbackEnabled = true;
		} else {
			logger.debug("FingerprintDialog : fallbackButton#setOnClickListener() : fallback button is disabled.");
			// Clears the label so a disabled button shows no text.
			fallbackButton.setText("");
			fallbackEnabled = false;
		}
		fallbackButton.setHeight(dpToPx(48, density));
		fallbackButton.setPadding(dpToPx(0, density), dpToPx(0, density), dpToPx(0, density), dpToPx(0, density));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fallbackButton.setTextAppearance(android.R.style.TextAppearance_Material_Button);
		}
		fallbackButton.setTextColor(Color.parseColor(buttonColor));
		fallbackButton.setTypeface(null, Typeface.BOLD);
		fallbackButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		fallbackButton.setBackgroundDrawable(null);

		RelativeLayout.LayoutParams fallbackButton_relativelayout_lp = (RelativeLayout.LayoutParams)fallbackButton
				.getLayoutParams();
		fallbackButton_relativelayout_lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		// Width wraps the label, so an empty label gives a narrow button.
		fallbackButton_relativelayout_lp.addRule(RelativeLayout.LEFT_OF, R.id.fingerprint_cancel);

		fallbackButton.setOnClickListener(new FallbackClickListener(this));

		logger.debug("FingerprintDialog : oncreate() :  end.");

	}

	/**
	 * Callback handler.
	 * 
	 *
	 */
	public interface Callback {
		/**
		 * Receives true from a cancel button click and false from the delayed tasks after an error
		 * or success message.
		 */
		void onFingerprintDialogCanceled(boolean onCancel);

		/**
		 * Receives true from the fallback button click.
		 */
		void onFingerprintDialogFallback(boolean onCancel);

	}

}
