/*
 * Builds the on-screen layer of a ZXing-based barcode scanner: a full-screen RelativeLayout
 * holding the camera preview view given to setBarcodeView, a ViewfinderView overlay, a toolbar
 * with close and info buttons and a title, a status message line, and an optional shutter button
 * that appears after a delay. Look and text come from a JSON config (toolbar, title, closeButton,
 * infoButton, statusMessages, defaultMessage, manualScanMessage, showShutterDelay), and missing or
 * unparseable values fall back to built-in defaults. Every logging method needs mLogger_, so
 * setScannerProvider must run first; setBarcodeView and showMirrorTestQRCode must come before
 * startRender, and scheduleTimerIfAny after it. Close, info and back actions go to the scanner
 * provider, and the shutter button goes to the capture activity. In mirror-test mode a white panel
 * shows a supplied QR image and the preview shrinks to a small box in a corner.
 */
package com.cydara.cueme.barcode.provider.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.cydara.android.view.LayoutInflator;
import com.cydara.android.view.ViewHelper;
import com.cydara.cueme.barcode.provider.IBarcodeScannerProvider;
import com.cydara.cueme.barcode.provider.IBarcodeUI;
import com.cydara.cueme.barcode.provider.IBarcodeUIDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The views built by startRender and createToolbarView are kept in fields so that later calls
 * (scheduleTimerIfAny, its timer callback, setCameraResolution) can change them without looking
 * them up again.
 */
public class ZXingBarcodeUI implements IBarcodeUI {
    /**
     * These ids (the app's barcode_* ids and reused ink ids) only give views distinct ids for
     * RelativeLayout rules. toolbar_id is set on the inner toolbar panel and again on the whole toolbar root in
     * startRender, so rules naming it can resolve to either view.
     */
    public static final int status_bar_id = com.chubb.esis.claimantportal.R.id.barcode_status_bar ;
    public static final int status_text_id = com.chubb.esis.claimantportal.R.id.barcode_status_text;
    public static final int toolbarRoot_id = com.chubb.esis.claimantportal.R.id.barcode_toolbar_root ;
    public static final int toolbar_close_id = com.cydara.mmi.ink.res.R.id.image_logo ;
    public static final int toolbar_id = com.chubb.esis.claimantportal.R.id.barcode_toolbar;
    public static final int toolbar_info_id = com.cydara.mmi.ink.res.R.id.inkcanvas_preview ;
    public static final int toolbar_text_id = com.cydara.mmi.ink.res.R.id.button_retake ;
    /**
     * Ids for views built in startRender: root for the outer panel and scannerView for the
     * container that holds the preview view.
     */
    private static final class id
    {
        private static final int toolbar = com.cydara.mmi.ink.res.R.id.layout_panel ;
        private static final int keyboard = com.cydara.mmi.ink.res.R.id.white ;
        private static final int root = com.cydara.mmi.ink.res.R.id.layout_dialog ;
        private static final int cancel = com.cydara.mmi.ink.res.R.id.purple ;
        private static final int scannerView = com.cydara.mmi.ink.res.R.id.blue;
    }

    /**
     * Set in setScannerProvider. Every method that logs dereferences it, so no other method may
     * run before the provider is set.
     */
    private Logger mLogger_ = null ;
    private IBarcodeScannerProvider mScannerProvider_ = null ;
    private View mBarcodeView_ ;
    /**
     * Set by showMirrorTestQRCode and never cleared here. It chooses the layout in startRender,
     * turns on resizing in setCameraResolution, and changes what the back key does.
     */
    private boolean showMirrorTestQRCode_ = false ;
    /**
     * Encoded image bytes, decoded by BitmapFactory in startRender. They must not be null once the
     * flag is set, because startRender reads their length.
     */
    private byte[] mMirrorTestQrCode = null;
    private ViewGroup mUIView_ ;
    /**
     * The small preview container of mirror-test mode. It is kept so setCameraResolution can fix
     * its height to the camera's aspect ratio.
     */
    private RelativeLayout mMirrorTestViewFinder_ = null;
    private IBarcodeUIDelegate mDelegate_ = null ;
    private static final String COLOR_BLACK = "#000000";
    private static final String COLOR_WHITE = "#ffffff";
    private static final String COLOR_BLUE = "#0000ff";
    /**
     * May be null. The readers below replace it with an empty JSONObject, so every opt call then
     * returns its default.
     */
    private JSONObject mConfig_ = null ;
    /**
     * Filled by createToolbarView. The default message and color are shown first, and the custom
     * (manual scan) pair replaces them when the shutter timer fires.
     */
    private String mDefaultScannerMessage = "";
    private String mCustomScannerMessage = "";
    private int mDefaultScannerMessageColor = Color.WHITE;
    private int mCustomScannerMessageColor = Color.WHITE;

    /**
     * Read from title.maxLength; -1 means the key is absent.
     */
    private int mToolbarTitleMaxLength = -1 ;
    private String mToolbarTitleText_ = "" ;

    private Button mToolbarCloseButton_ = null ;
    private ViewGroup mToolbarView_ = null ;
    private TextView mToolbarTitleView_ = null ;
    private TextView mStatusMessageView_ = null ;
    private ViewfinderView mViewFinder_ = null ;
    /**
     * Only the ViewfinderView gets this context. The other views are built with the delegate
     * context or the application context.
     */
    Activity mContext_ = null;
    CameraManager mCameraManager_ = null ;
    Size mViewFinderSize_ = null ;
    Size mPreferredImageSize_ = null ;
    CaptureActivity mCaptureActivity_ = null ;
    /**
     * Delay in milliseconds from showShutterDelay. A value of zero or less (the default is -1)
     * means no shutter button is built and no timer is started.
     */
    private long mTimer_ = -1 ;
    /**
     * Created by addShutterIcon, so it stays null when no delay is configured. The timer callback
     * checks for null before it touches any view.
     */
    ImageButton shutterIcon = null ;
    /**
     * Only stores the collaborators. No view exists until startRender or startRenderFromLayout
     * runs.
     */
    public ZXingBarcodeUI(Activity context,
                          CaptureActivity captureactivity,
                          CameraManager cameramanager,
                          JSONObject config,
                          Size preferredImageSize,
                          Size viewFinderSize) {
        mConfig_ = config;
        mContext_ = context;
        mCaptureActivity_ = captureactivity ;
        mCameraManager_ = cameramanager ;
        mViewFinderSize_ = viewFinderSize ;
        mPreferredImageSize_ = preferredImageSize;
    }



    @Override
    public void setBarcodeView(View barcodeView) {
        mBarcodeView_ = barcodeView ;
    }

    @Override
    public void setScannerProvider(IBarcodeScannerProvider scannerProvider) {
        mScannerProvider_ = scannerProvider ;
        // The logger comes from the provider, so this setter must be called before any method that
        // logs.
        mLogger_ = scannerProvider.getLogger(null) ;
    }

    @Override
    public void setBarcodeUIDelegate(IBarcodeUIDelegate delegate) {
        mDelegate_ = delegate ;
        // Links both ways so the delegate can call back into this UI.
        delegate.setBarcodeUI(this);
    }

    @Override
    public void handleUIEvent(String eventName, Object eventData) {
        // Only logs. The event name and data are ignored.
        mLogger_.debug("DefaultBarcodeUI : UIEvent Raised") ;
    }

    /**
     * Takes effect only if called before startRender, because the layout is chosen while
     * rendering.
     */
    public void showMirrorTestQRCode(byte[] qrImageData) {
        mMirrorTestQrCode = qrImageData ;
        showMirrorTestQRCode_ = true;
    }

    /**
     * Reads toolbar.backgroundColor through Color.parseColor, which takes forms such as "#336699"
     * (giving 0xFF336699) or "#80336699". A missing key or a string that fails to parse returns
     * defaultColor.
     */
    private int getBackgroundColor(int defaultColor) {
        if(mConfig_ == null) mConfig_ = new JSONObject();
        JSONObject toolbar;
        toolbar = mConfig_.optJSONObject("toolbar");
        if(toolbar == null) toolbar = new JSONObject();
        // With a null fallback, optString returns null when the key is absent, and the null check
        // below then keeps the default.
        String value = toolbar.optString("backgroundColor", null);
        if (value != null) {
            try {
                defaultColor = Color.parseColor(value);
            }catch(Exception e) {}
        }
        return defaultColor;
    }

    /**
     * Same lookup as getBackgroundColor, for toolbar.controlsColor.
     */
    private int getControlsColor(int defaultColor) {
        if(mConfig_ == null) mConfig_ = new JSONObject();
        JSONObject toolbar;
        toolbar = mConfig_.optJSONObject("toolbar");
        if(toolbar == null) toolbar = new JSONObject();
        String value = toolbar.optString("controlsColor", null);
        if (value != null) {
            try {
                defaultColor = Color.parseColor(value);
            }catch(Exception e) {}
        }
        return defaultColor;
    }


    /**
     * optInt returns -1 for a missing or non-numeric value and turns a numeric string such as
     * "120" into 120. Any other value comes back unchanged with no clamping, and an explicit -1
     * cannot be told apart from "absent".
     */
    private int getBackgroundAlpha(int defaultAlpha) {
        if(mConfig_ == null) mConfig_ = new JSONObject();
        JSONObject toolbar;
        toolbar = mConfig_.optJSONObject("toolbar");
        if(toolbar == null) toolbar = new JSONObject();
        int value = toolbar.optInt("backgroundAlpha", -1);
        if (value != -1) {
            return value;
        }
        else
            return defaultAlpha;
    }

    /**
     * Builds a transparent full-size root holding two children: the toolbar panel (close icon,
     * info button, title) and, below it, a status bar with one message line. It also stores the
     * title and status views and the default and custom message texts and colors in fields. Color
     * order: the default control color, then toolbar.controlsColor, then title.textColor, with
     * each later value winning only if it parses.
     */
    private ViewGroup createToolbarView(int defaultControlColor, int defaultBackgroundColor,int defaultAlpha) throws Exception
    {
        mLogger_.debug("CuemeWebview : createToolbarView() : begin");
        // Prefers the delegate activity and falls back to the application context, as the other
        // builders in this class do.
        Activity currentActivity = Application.getDelegateContext() ;
        if(currentActivity == null) currentActivity = Application.getContext() ;
        if(mConfig_ == null) mConfig_ = new JSONObject();
        JSONObject rootObject = mConfig_;
        JSONObject toolbar = rootObject.optJSONObject("toolbar");
        if(toolbar == null) toolbar = new JSONObject();

        JSONObject title = toolbar.optJSONObject("title");
        if(title == null) title = new JSONObject();

        JSONObject closeButton = toolbar.optJSONObject("closeButton");
        if(closeButton == null) closeButton = new JSONObject();

        JSONObject infoButton = toolbar.optJSONObject("infoButton");
        if(infoButton == null) infoButton = new JSONObject();

        JSONObject statusMessages = rootObject.optJSONObject("statusMessages");
        if(statusMessages == null) statusMessages = new JSONObject();

        // Padding values are plain numbers or "Npx". Each is parsed by getSizeInPixels and then
        // multiplied by the display density, so the default "16" at density 2.0 gives 32 pixels.
        String padding_left = toolbar.optString("padding-left", "16");
        String padding_top = toolbar.optString("padding-top", "16");
        String padding_right = toolbar.optString("padding-right", "16");
        String padding_bottom = toolbar.optString("padding-bottom", "16");

        String toolbarControlColor = toolbar.optString("controlsColor", null);
        String toolbarBackgroundColor = toolbar.optString("backgroundColor",null);

        String titleText = title.optString("text", "PICTURE");
        String titleTextColor = title.optString("textColor", null);
        // The title background color falls back to the toolbar's background color string.
        String titleBackgroundColor = title.optString("backgroundColor", toolbarBackgroundColor);
        String titleAlign = title.optString("align", "center");
        mToolbarTitleMaxLength = title.optInt("maxLength", -1);
        String titleFontWeight = title.optString("font-weight", "normal");
        String titleFontSize = title.optString("font-size", null);


        String closeBarcodeText = closeButton.optString("text", null);
        String controlsTextColor = closeButton.optString("textColor", toolbarControlColor);
        boolean closeButtonVisible = closeButton.optBoolean("visible", true);
        boolean showIcon = closeButton.optBoolean("showIcon", false);
        String align = closeButton.optString("align", "left");
        String font_weight = closeButton.optString("font-weight", "normal");
        String font_size = closeButton.optString("font-size", null);
        // Missing or blank close-button text forces the icon. For example, {"text":"
        // ","showIcon":false} still yields an icon, and "visible":false only hides it.
        if(closeBarcodeText == null || closeBarcodeText.trim().equals("")) {
            showIcon = true;
        }

        // Starts from the caller's default. A color string that fails to parse leaves the earlier
        // value in place.
        int controlColor = defaultControlColor;
        if(toolbarControlColor != null) {
            try {
                controlColor = Color.parseColor(toolbarControlColor);
            }catch(Exception e) {}
        }



        int backgroundColor = defaultBackgroundColor;
        if(toolbarBackgroundColor != null) {
            try {
                backgroundColor = Color.parseColor(toolbarBackgroundColor);
            }catch(Exception e) {}
        }

        int titleBackgroundColor_ = backgroundColor;
        if(titleBackgroundColor != null && !titleBackgroundColor.trim().equals("")) {
            try {
                titleBackgroundColor_ = Color.parseColor(titleBackgroundColor);
            }catch(Exception e) {}
        }

        // the title text color also becomes the default color of the status messages
        if(titleTextColor != null && !titleTextColor.trim().equals("")) {
            try {
                controlColor = Color.parseColor(titleTextColor);
            }catch(Exception e) {
            }
        }

        int controlsTextColor_ = controlColor;
        if(controlsTextColor != null && !controlsTextColor.trim().equals("")) {
            try {
                controlsTextColor_ = Color.parseColor(controlsTextColor);
            }catch(Exception e) {
            }
        }

        // DisplayMetrics.density is the dp-to-pixel factor, for example 3.0 turns 24 dp into 72
        // pixels.
        float scaleFactor = currentActivity.getResources().getDisplayMetrics().density;

        RelativeLayout toolbarRoot = new RelativeLayout(currentActivity);
        toolbarRoot.setId(toolbarRoot_id);
        RelativeLayout.LayoutParams rootPanelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootPanelParams.setMargins(scale(0,scaleFactor), scale(0,scaleFactor), scale(0,scaleFactor), scale(0,scaleFactor));
        toolbarRoot.setPadding(scale(0,scaleFactor),scale(0,scaleFactor),scale(0,scaleFactor),scale(0,scaleFactor));
        toolbarRoot.setLayoutParams(rootPanelParams);
        toolbarRoot.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout toolbar_panel = new RelativeLayout(currentActivity);
        // The toolbar_id rules of the sibling status bar (BELOW) resolve to this panel, because
        // the panel is that bar's sibling inside toolbarRoot.
        toolbar_panel.setId(toolbar_id);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        toolbar_panel.setLayoutParams(panelParams);
        toolbarRoot.addView(toolbar_panel);

        int leftPaddingPixel = getSizeInPixels(padding_left,0) ;
        int topPaddingPixel = getSizeInPixels(padding_top,0) ;
        int rightPaddingPixel = getSizeInPixels(padding_right,0) ;
        int bottomPaddingPixel = getSizeInPixels(padding_bottom,0) ;


        // Config padding is scaled by density, so config numbers act like dp even when written
        // with "px".
        toolbar_panel.setPadding(scale(leftPaddingPixel,scaleFactor),scale(topPaddingPixel,scaleFactor),scale(rightPaddingPixel,scaleFactor),scale(bottomPaddingPixel,scaleFactor));

        if(showIcon) {

            ImageButton close_button = new ImageButton(currentActivity);
            // INVISIBLE rather than GONE keeps the button's space and its id, so the title and
            // info button placed relative to it stay where they are.
            if(!closeButtonVisible) close_button.setVisibility(View.INVISIBLE);
            toolbar_panel.addView(close_button);
            close_button.setId(toolbar_close_id);
            close_button.setImageDrawable(getBitmapDrawable(com.cydara.mmi.barcode.R.drawable.barcode_arrow_back_white_24));
            close_button.setPadding(0,0,0,0) ;
            close_button.setBackground(null);
            RelativeLayout.LayoutParams button_panel_button_close_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The height is fixed at 24 dp to match the 24-size icon drawable, and the width wraps
            // the image.
            button_panel_button_close_params.height = scale(24, scaleFactor);


            // The side sets the margins: 10 dp on the outer edge and 16 dp toward the title. Any
            // align value other than "right" counts as left.
            if (align.equalsIgnoreCase("right")) {
                button_panel_button_close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                button_panel_button_close_params.setMargins(scale(16, scaleFactor), scale(0, scaleFactor), scale(10, scaleFactor), scale(0, scaleFactor));
            } else {
                button_panel_button_close_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                button_panel_button_close_params.setMargins(scale(10, scaleFactor), scale(0, scaleFactor), scale(16, scaleFactor), scale(0, scaleFactor));
            }
            button_panel_button_close_params.addRule(RelativeLayout.CENTER_VERTICAL);
            close_button.setLayoutParams(button_panel_button_close_params);

            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLogger_.debug("CameraAcivity : onClick() : clicked close button.");
                    mLogger_.debug("ZXingBarcodeUI : User canceled barcode scanning.");
                    // Closing goes through the provider. This class does not finish any activity
                    // itself.
                    mScannerProvider_.cancelScan();
                }
            });
        }

        // infoButton was replaced by an empty object above when absent, so this branch always runs
        // and the button always exists. Only "hidden" can conceal it.
        if(infoButton != null) {
            ImageButton info_button = new ImageButton(currentActivity);
            toolbar_panel.addView(info_button);
            info_button.setId(toolbar_info_id);

            info_button.setImageDrawable(getBitmapDrawable(com.cydara.mmi.barcode.R.drawable.barcode_info_white_24));

            info_button.setPadding(0,0,0,0) ;
            info_button.setBackground(null);
            RelativeLayout.LayoutParams button_panel_button_info_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            button_panel_button_info_params.height = scale(24, scaleFactor);


            // Puts the info button opposite a left close button (at the right edge). Otherwise it
            // sits just left of the close button on the right side.
            if (align.equalsIgnoreCase("left")) {
                button_panel_button_info_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                button_panel_button_info_params.setMargins(scale(16, scaleFactor), scale(0, scaleFactor), scale(10, scaleFactor), scale(0, scaleFactor));
            } else {
                button_panel_button_info_params.addRule(RelativeLayout.LEFT_OF, toolbar_close_id);
                button_panel_button_info_params.setMargins(scale(10, scaleFactor), scale(0, scaleFactor), scale(10, scaleFactor), scale(0, scaleFactor));
            }
            button_panel_button_info_params.addRule(RelativeLayout.CENTER_VERTICAL);

            info_button.setLayoutParams(button_panel_button_info_params);

            info_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the click to the provider under the key "infoButton".
                    mScannerProvider_.onCutomButtonClicked("infoButton","InfoButton Clicked");
                }
            });

            // Hidden with INVISIBLE, so the button keeps its layout space.
            boolean infoButtonHidden = infoButton.optBoolean("hidden", false) ;
            if (infoButtonHidden) {
                info_button.setVisibility(View.INVISIBLE);
            }

        }

        TextView text = new TextView(currentActivity);
        mToolbarTitleView_ = text ;
        toolbar_panel.addView(text);
        text.setId(toolbar_text_id);
        if(mToolbarTitleMaxLength > 0 && titleText.length() > mToolbarTitleMaxLength) {
            text.setText(titleText);
        }
        else {
            text.setText(titleText);
        }

        if (titleFontWeight != null && titleFontWeight.trim().equalsIgnoreCase("bold")) {
            text.setTypeface(null, Typeface.BOLD);
        }

        // The title size defaults to 18 sp. A value like "20px" becomes 20 but is applied as sp;
        // an unparseable value such as "large" keeps 18.
        int titleFontSize_ = 18;
        if (titleFontSize != null && titleFontSize.trim().length() > 0) {
            titleFontSize_ = getSizeInPixels(titleFontSize, 18);
        }
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize_);
        text.setMaxLines(1);
        // controlColor already includes any title.textColor override, so the title and the default
        // status colors follow it.
        text.setTextColor(controlColor);
        text.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams title_text_layout_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A fixed 24 dp height matches the icons only for fonts of 18 or less. Larger fonts keep
        // WRAP_CONTENT so the text is not clipped.
        if (titleFontSize_ <= 18) {
            title_text_layout_params.height = scale(24,scaleFactor);
        }
        // Title position depends on both the close button side and title.align. For a close align
        // other than "left" or "right", no rule is added and the title stays at the panel's
        // top-left with vertical centering.
        if(align.equalsIgnoreCase("left")) {

            if(titleAlign.equalsIgnoreCase("center")) {
                // A full-width view with CENTER gravity centers the text horizontally across the
                // panel.
                title_text_layout_params.addRule(RelativeLayout.ALIGN_BOTTOM, toolbar_id);
                text.setGravity(Gravity.CENTER);
            }
            else if(titleAlign.equalsIgnoreCase("left")) {
                // The title starts right after the close icon.
                title_text_layout_params.addRule(RelativeLayout.RIGHT_OF, toolbar_close_id);
            }
            else if(titleAlign.equalsIgnoreCase("right")) {
                // The right-aligned title gets small 5 dp side margins.
                title_text_layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                title_text_layout_params.setMargins(scale(5, scaleFactor), scale(0, scaleFactor), scale(5, scaleFactor), scale(0, scaleFactor));
            }
        } else if(align.equalsIgnoreCase("right")) {
            if(titleAlign.equalsIgnoreCase("center")) {
                // The title is centered horizontally, with CENTER gravity inside its full width.
                title_text_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                text.setGravity(Gravity.CENTER);
            }
            else if(titleAlign.equalsIgnoreCase("left")) {
                // The title sits at the left edge, with 5 dp side margins, when the close button
                // is on the right.
                title_text_layout_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                title_text_layout_params.setMargins(scale(5, scaleFactor), scale(0, scaleFactor), scale(5, scaleFactor), scale(0, scaleFactor));
            }
            else if(titleAlign.equalsIgnoreCase("right")) {
                // The title ends just left of the close icon on the right side.
                title_text_layout_params.addRule(RelativeLayout.LEFT_OF, toolbar_close_id);
            }
        }
        text.setLayoutParams(title_text_layout_params);

        // The status bar is added to toolbarRoot, not to the panel, so it can sit below the panel
        // as a sibling.
        RelativeLayout statusLayout = new RelativeLayout(currentActivity);
        toolbarRoot.addView(statusLayout);
        statusLayout.setId(status_bar_id);

        RelativeLayout.LayoutParams statusLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLayoutParams.setMargins(scale(0,scaleFactor), scale(0,scaleFactor), scale(0,scaleFactor), scale(0,scaleFactor));
        statusLayout.setPadding(scale(0,scaleFactor),scale(0,scaleFactor),scale(0,scaleFactor),scale(0,scaleFactor));
        statusLayoutParams.addRule(RelativeLayout.BELOW,toolbar_id) ;
        statusLayout.setLayoutParams(statusLayoutParams);


        // These top-level strings are fallbacks. statusMessages.default.text and
        // statusMessages.manualScan.text win when present, for example
        // {"defaultMessage":"Scan","statusMessages":{"default":{"text":"Aim"}}} shows "Aim".
        String defaultScannerMessage = rootObject.optString("defaultMessage", "");
        String manualScanMessage = rootObject.optString("manualScanMessage", "");

        JSONObject defaultMessageJson = statusMessages.optJSONObject("default");
        if(defaultMessageJson == null) defaultMessageJson = new JSONObject();
        String defaultMessageText = defaultMessageJson.optString("text", defaultScannerMessage);
        String defaultMessageTextColor = defaultMessageJson.optString("textColor", null);
        // Message colors default to controlColor and are replaced only by a textColor that parses.
        int defaultMessageTextColor_ = controlColor;
        if(defaultMessageTextColor != null) {
            try {
                defaultMessageTextColor_ = Color.parseColor(defaultMessageTextColor);
            }catch(Exception e){}
        }
        mDefaultScannerMessage = defaultMessageText;
        mDefaultScannerMessageColor = defaultMessageTextColor_;

        JSONObject manualScanMessageJson = statusMessages.optJSONObject("manualScan");
        if(manualScanMessageJson == null) manualScanMessageJson = new JSONObject();
        String manualScanMessageText = manualScanMessageJson.optString("text", manualScanMessage);
        String manualScanMessageColor = manualScanMessageJson.optString("textColor", null);
        int manualScanMessageTextColor_ = controlColor;
        if(manualScanMessageColor != null) {
            try {
                manualScanMessageTextColor_ = Color.parseColor(manualScanMessageColor);
            }catch(Exception e){}
        }
        // Stored for the shutter timer, which swaps it into the status line when the manual-scan
        // button appears.
        mCustomScannerMessage = manualScanMessageText ;
        mCustomScannerMessageColor = manualScanMessageTextColor_;

        TextView statusMessage = new TextView(currentActivity);
        mStatusMessageView_ = statusMessage ;
        statusLayout.addView(statusMessage);
        statusMessage.setId(status_text_id);
        // The status line starts with the default message and color.
        statusMessage.setText(mDefaultScannerMessage);
        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        statusMessage.setMaxLines(1);
        statusMessage.setTextColor(mDefaultScannerMessageColor);
        statusMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams statusMessageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusMessageLayoutParams.height = scale(24,scaleFactor);
        statusMessageLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,status_bar_id);
        statusMessageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        statusMessage.setLayoutParams(statusMessageLayoutParams);
        // This later call replaces the CENTER_HORIZONTAL gravity set above, so the text is
        // centered both ways inside its 24 dp height.
        statusMessage.setGravity(Gravity.CENTER);

        mLogger_.debug("CuemeWebview : createToolbarView() : end");

        return toolbarRoot ;

    }

    /**
     * Accepts a trimmed integer with an optional case-insensitive "px" suffix: " 12PX " gives 12
     * and "20" gives 20. Decimals ("1.5"), other units ("16dp"), blank or null input return the
     * default. -1 is the "not parsed" marker, so "-1" also returns the default, while "-5" returns
     * -5.
     */
    private int getSizeInPixels(String size, int defaltValue) {
        int sizeInPixels = -1 ;
        if(size != null && !size.trim().equalsIgnoreCase("")) {
            size = size.trim() ;
            if(size.toLowerCase().endsWith("px")) {
                //pixel size
                String size_number = size.substring(0,size.length() - 2) ;
                try {
                    sizeInPixels = Integer.parseInt(size_number);
                }catch(Exception e){}
            }
            else {
                try {
                    sizeInPixels = Integer.parseInt(size);
                } catch (Exception e) {}
            }

            if(sizeInPixels != -1) {
                defaltValue = sizeInPixels ;
            }
        }
        return defaltValue ;
    }

    /**
     * Null until startRender has created the ViewfinderView.
     */
    protected Rect getViewFinderFrameRect() {
        if(mViewFinder_ != null) {
            return mViewFinder_.getFrameRect();
        }
        return null ;
    }
    @Override
    public View startRender(Context context) {
        Context currentActivity = Application.getDelegateContext() ;
        if(currentActivity == null) currentActivity = Application.getContext() ;
        float scaleFactor = currentActivity.getResources().getDisplayMetrics().density;

        RelativeLayout root_panel = new RelativeLayout(currentActivity);
        root_panel.setId(id.root);
        RelativeLayout.LayoutParams root_panel_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root_panel.setLayoutParams(root_panel_params);


        try {
            RelativeLayout.LayoutParams panel_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Mirror-test layout: a white full-size panel showing the QR image, with the live
            // preview reduced to a small box.
            if (showMirrorTestQRCode_) {

                mLogger_.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code...");
                RelativeLayout mirrorTestPanel = new RelativeLayout(currentActivity);
                root_panel.addView(mirrorTestPanel);
                mirrorTestPanel.setBackgroundColor(Color.WHITE);
                RelativeLayout.LayoutParams mirrorTestPanelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mirrorTestPanel.setPadding(scale(0,scaleFactor), scale(0,scaleFactor), scale(0,scaleFactor), scale(0,scaleFactor));
                mirrorTestPanelParams.addRule(RelativeLayout.ALIGN_PARENT_START);

                mirrorTestPanel.setLayoutParams(mirrorTestPanelParams);

                ImageButton button = new ImageButton(currentActivity);
                mirrorTestPanel.addView(button);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = true;
                // decodeByteArray returns null for bytes it cannot decode, and the button then
                // shows no image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(mMirrorTestQrCode, 0, mMirrorTestQrCode.length,options);
                int imageWidth = options.outHeight ;
                int bitmapWidth = options.outWidth;
                button.setImageBitmap(bitmap);

                mLogger_.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code : bitmap width=" + imageWidth + " imageWidth=" + bitmapWidth);

                button.setPadding(0, 0, 0, 0);
                button.setBackground(null);
                RelativeLayout.LayoutParams button_panel_button_ok_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                button_panel_button_ok_params.setMargins(scale(0, scaleFactor), scale(0, scaleFactor), scale(0, scaleFactor), scale(0, scaleFactor));
                button.setPadding(scale(2, scaleFactor), scale(2, scaleFactor), scale(2, scaleFactor), scale(2, scaleFactor));
                button_panel_button_ok_params.addRule(RelativeLayout.ALIGN_TOP);
                button.setLayoutParams(button_panel_button_ok_params);
                mLogger_.debug("ZXingBarcodeUI : startRender() : showing mirror test qr code...done");

                //add a viewfinder from here ...
                RelativeLayout viewFinder = new RelativeLayout(currentActivity);
                root_panel.addView(viewFinder);
                viewFinder.setId(id.scannerView);
                // Starts as a 100 dp square; setCameraResolution later changes its height to match
                // the camera's aspect ratio.
                RelativeLayout.LayoutParams viewFinderParams = new RelativeLayout.LayoutParams(scale(100,scaleFactor),scale(100,scaleFactor));
                viewFinderParams.addRule(RelativeLayout.ALIGN_BOTTOM);
                viewFinderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                viewFinder.setLayoutParams(viewFinderParams);

                // mBarcodeView_ must be set and must not already have a parent. Adding a parented
                // view throws, which the catch below only logs, so a second startRender with the
                // same preview view fails there.
                viewFinder.addView(mBarcodeView_);
                mMirrorTestViewFinder_ = viewFinder  ;

            } else {

                RelativeLayout viewFinder = new RelativeLayout(currentActivity);
                root_panel.addView(viewFinder);
                viewFinder.setId(id.scannerView);
                // Normal layout: the preview container spans the width and is centered in the
                // root.
                RelativeLayout.LayoutParams viewFinderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewFinderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                viewFinder.setLayoutParams(viewFinderParams);

                viewFinder.addView(mBarcodeView_);

            }
            // White is the default for both colors and 80 for alpha. Background color and alpha go
            // to the ViewfinderView overlay.
            int controlColor = getControlsColor(Color.WHITE);
            int backgroundColor = getBackgroundColor(Color.WHITE);
            int backgroundAlpha = getBackgroundAlpha(80);
            mViewFinder_ = new ViewfinderView(mContext_,mCaptureActivity_,mLogger_,mCameraManager_,mPreferredImageSize_, mViewFinderSize_, backgroundColor, backgroundAlpha);
            mViewFinder_.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            // Added after the preview so the overlay draws on top of the camera image.
            root_panel.addView(mViewFinder_);

            ViewGroup toolbar = createToolbarView(controlColor, backgroundColor, backgroundAlpha);
            if (toolbar != null) {
                // The toolbar root's id is replaced here, which the id notes above describe.
                toolbar.setId(toolbar_id);
                RelativeLayout.LayoutParams toolbar_panel_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                toolbar_panel_params.addRule(RelativeLayout.ALIGN_TOP);
                toolbar.setLayoutParams(toolbar_panel_params);
                root_panel.addView(toolbar);
            }
            if (mConfig_ == null) mConfig_ = new JSONObject();

            // optLong gives -1 when the key is absent, so no shutter is built unless a positive
            // delay is configured.
            mTimer_ = mConfig_.optLong("showShutterDelay", -1);
            if (mTimer_ > 0) {
                addShutterIcon(root_panel);
            }
        }catch (Exception e) {
            // Rendering failures are logged, not thrown, so callers always get a view back.
            mLogger_.error("ZXingBarcodeUI : startRenderer() : exception %s",e);
        }
        return root_panel;
    }

    /**
     * Needs startRender to have run. After mTimer_ milliseconds (for example 3000 from
     * showShutterDelay) it shows the manual-scan message and color and makes the shutter button
     * visible and enabled. Each call starts a new thread. shutterIcon is set only after
     * createToolbarView succeeded in the same try block, so the status view is never null when the
     * callback uses it.
     */
    public void scheduleTimerIfAny() {

        if (mTimer_ > 0) {
            Thread timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupted sleep is ignored and the UI update follows at once.
                        Thread.sleep(mTimer_);
                    } catch (Exception e) {

                    }
                    // Views may only be changed on the UI thread, so the update is posted from the
                    // sleeping thread.
                    Application.getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (shutterIcon != null) {
                                mStatusMessageView_.setText(mCustomScannerMessage);
                                mStatusMessageView_.setTextColor(mCustomScannerMessageColor);
                                shutterIcon.setVisibility(Button.VISIBLE);
                                shutterIcon.setEnabled(true);
                            }
                        }
                    });
                }
            });
            timerThread.start();
        }
    }

    private Activity getActivity() {
        Activity currentActivity = Application.getDelegateContext() ;
        if(currentActivity == null) currentActivity = Application.getContext() ;

        return currentActivity;
    }

    int shutter_icon_id = -1;
    int shutter_icon_bar_id = -1 ;
    /**
     * A full-size container whose gravity places the button: in landscape at the right edge,
     * centered vertically; in portrait at the bottom, centered horizontally. Both ids are -1,
     * which is View.NO_ID, so these views carry no id. The button starts disabled and invisible
     * until the timer enables it.
     */
    private void addShutterIcon(ViewGroup parentView) {

        mLogger_.debug("ZXingBarcodeUI : addShutterIcon() : begin") ;
        RelativeLayout buttonContainer = new RelativeLayout(getActivity());
        buttonContainer.setId(shutter_icon_bar_id);

        int orientation = getActivity().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            buttonContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        }


        buttonContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        parentView.addView(buttonContainer);

        shutterIcon = new ImageButton(getActivity());
        shutterIcon.setId(shutter_icon_id);
        shutterIcon.setBackgroundDrawable(getBitmapDrawable(com.cydara.mmi.barcode.R.drawable.barcode_camera_shutter));
        RelativeLayout.LayoutParams shutterParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This right margin is 20 raw pixels and is not scaled by density.
        shutterParams.setMargins(0, 0, 20, 0);
        shutterIcon.setLayoutParams(shutterParams);
        shutterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click handlers already run on the UI thread, and runOnUiThread then runs the
                // task at once.
                Application.getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Switches to the active shutter image first. A failure there is
                            // logged and the capture still goes ahead.
                            shutterIcon.setBackgroundDrawable(getBitmapDrawable(com.cydara.mmi.barcode.R.drawable.barcode_camera_shutter_active));
                        } catch (Exception e) {
                            mLogger_.error("ZXingBarcodeUI : onClick()#shutterIcon : setting background Icon : exception : %s", e.toString());
                        }

                        try {
                            // Capture goes ahead only when the preview surface exists. It hands
                            // the capture activity a made-up Result with empty text, no raw bytes,
                            // no points and CODE_39 format, instead of a decoded barcode.
                            if (mCaptureActivity_.hasSurface()) {
                                mLogger_.debug("ZXingBarcodeUI : onClick()#shutterIcon : continue with taking picture for manual scan...");
                                mCaptureActivity_.handleMirrorTestBarcodeSuccessResult(new Result("",null,null, BarcodeFormat.CODE_39));

                                mLogger_.debug("ZXingBarcodeUI : onClick()#shutterIcon : calling autoFocus...done");


                            } else {
                                mLogger_.debug("ZXingBarcodeUI : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
                            }

                        } catch (Exception e) {
                            mLogger_.error("ZXingBarcodeUI : onClick()#shutterIcon : calling autoFocus : exception : %s", e.toString());
                            mLogger_.error(e);
                        } catch (Throwable e) {
                            mLogger_.error("ZXingBarcodeUI : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s", e.toString());
                            mLogger_.error(e);
                        }
                    }
                });

            }
        });
        shutterIcon.setEnabled(false);
        shutterIcon.setVisibility(Button.INVISIBLE);
        buttonContainer.addView(shutterIcon);
        mLogger_.debug("ZXingBarcodeUI : addShutterIcon() : end") ;
    }

    /**
     * Works only in mirror-test mode after startRender. The small preview's height becomes its 100
     * dp width times x / y: at 1920x1080 and density 2.0, the width is 200 px, the ratio 1.777…
     * and the height 355 px.
     */
    public void setCameraResolution(Point cameraResolution) {
        if(showMirrorTestQRCode_ && mMirrorTestViewFinder_ != null) {
            mLogger_.debug("ZXingBarcodeUI : setCameraResolution : begin : cameraResolution [%d,%d]",cameraResolution.x,cameraResolution.y);
            Context currentActivity = Application.getDelegateContext() ;
            if(currentActivity == null) currentActivity = Application.getContext() ;
            float scaleFactor = currentActivity.getResources().getDisplayMetrics().density;
            float ratio = (float)cameraResolution.x / (float)cameraResolution.y ;
            int width = scale(100, scaleFactor);
            int height = (int)(ratio * width) ;
            mMirrorTestViewFinder_.getLayoutParams().height = height ;
        }
    }

    /**
     * Another way to render: inflates capture.xml from the classpath with the app's
     * LayoutInflator, swaps the placeholder barcode_view for mBarcodeView_ and wires the cancel
     * button. This layout gets no ViewfinderView, toolbar or shutter, and the returned view is
     * kept in mUIView_.
     */
    public View startRenderFromLayout(final Context parentView) {

        InputStream inp = getClass().getResourceAsStream("/layout/capture.xml");
        LayoutInflator layoutInflator = new LayoutInflator(parentView, getClass());
        mUIView_ = (ViewGroup)layoutInflator.inflate(inp, null, com.cydara.mmi.barcode.support.res.R.class, false);

        View bcv = mUIView_.findViewById(com.cydara.mmi.barcode.support.res.R.id.barcode_view);
        // The new view goes in at the placeholder's index, so its drawing order among the inflated
        // siblings stays the same.
        int id = mUIView_.indexOfChild(bcv) ;
        mUIView_.removeView(bcv);
        mUIView_.addView(mBarcodeView_, id);


        ImageButton button = (ImageButton)mUIView_.findViewById(com.cydara.mmi.barcode.support.res.R.id.barcode_cancel);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, the value that switches on a parent-alignment rule.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        // These margins and paddings are raw pixels and are not scaled by density.
        params.setMargins(20,5,5,5);
        button.setPadding(5,5,5,5);
        button.setLayoutParams(params);
        button.setBackgroundDrawable(null);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mScannerProvider_.cancelScan();
            }
        });

        return mUIView_;
    }

    /**
     * Rounds to the nearest pixel, for example 24 dp at density 1.5 gives 36.
     */
    private int convertDpToPx(float dp, float scaleFactor) {
        return Math.round(dp * scaleFactor);
    }

    /**
     * Decodes a drawable resource through the current activity's resources. decodeResource returns
     * null for a resource it cannot decode, which leaves a drawable with no bitmap.
     */
    private BitmapDrawable getBitmapDrawable(int resourceId) {
        Activity currentActivity = Application.getDelegateContext();
        if(currentActivity == null) currentActivity = Application.getContext() ;

        Resources res = currentActivity.getResources();
        Bitmap bmp_close_icon = BitmapFactory.decodeResource(res, resourceId);
        BitmapDrawable bmpDrawable = new BitmapDrawable(currentActivity.getResources(), bmp_close_icon);
        return bmpDrawable ;
    }
    /**
     * Loads an image by location string through ViewHelper. Failures are logged and return null,
     * so callers must handle a missing icon.
     */
    protected BitmapDrawable getBitmapDrawable(String loc, boolean densityAdjust, Context context) {
        try {
            mLogger_.debug("ZXingBarcodeUI : getBitmapDrawable() : loading resource=" + loc + "...");
            BitmapDrawable icon = ViewHelper.getBitmapDrawable(loc, ZXingBarcodeUI.class, context, densityAdjust);
            mLogger_.debug("ZXingBarcodeUI : getBitmapDrawable() : loading resource=" + loc + " done : drawable="+icon);
            return icon;
        } catch (java.lang.Exception e) {
            mLogger_.error("ZXingBarcodeUI : getBitmapDrawable() : loading resource=" + loc + " exception " + e.toString());
            mLogger_.error(e);
            return null;
        }
    }

    @Override
    public boolean handleKeyPress(int keyCode, KeyEvent event) {

        mLogger_.debug("BarcodeScanner : handleKeyPress started");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(showMirrorTestQRCode_) {
                mLogger_.debug("ZXingBarcodeUI : handleKeyPress() :  back key pressed. Cancelling mirror test.");
                mScannerProvider_.cancelScan();
            }
            else {
                Toast.makeText(Application.getContext(),"back button is disabled !! Use close button to go back",Toast.LENGTH_LONG).show() ;
            }
            return true ;
        }
        return false;
    }

    @Override
    public void onPause() {
        mLogger_.debug("ZXingBarcodeUI :: onPause : called");
    }

    @Override
    public void onResume() {
        mLogger_.debug("ZXingBarcodeUI :: onResume : called");
    }

    @Override
    public void onDestroy() {
        mLogger_.debug("ZXingBarcodeUI :: onDestroy : called");
    }

    /**
     * Adds 0.5 and truncates, which rounds positive values to the nearest pixel (10 × 1.25 = 12.5
     * gives 13). Negative values round toward zero: -3 × 2.0 = -6, plus 0.5 is -5.5, which gives
     * -5.
     */
    private int scale(float size,float scaleFactor)
    {
        float returnValue = size * scaleFactor ;
        return (int)(returnValue + 0.5f);
    }
    /**
     * Int literals such as scale(24, …) resolve to this overload, which rounds the same way.
     */
    private int scale(int size,float scaleFactor)
    {
        return (int)(size * scaleFactor + 0.5f);
    }
}
