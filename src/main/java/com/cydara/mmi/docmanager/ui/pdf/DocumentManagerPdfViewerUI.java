/*
 * Builds a document viewer screen: a toolbar styled by the "config" object inside the document
 * metadata, stacked above a document view that the host supplies. Toolbar buttons run document
 * actions: save, open or share in another app, print, email, screenshot and ink capture. Most of
 * them first fetch the document through DownloadManager and then pass it to an Android intent or
 * the print service. Results go back to the host as named events through
 * DocumentManagerComponent.raiseEvent. While an action runs, its button is disabled and shows a
 * gray icon, and it is enabled again on the UI thread. setDocumentManagerUIDelegate must be called
 * before startRender, because the logger comes from the delegate.
 */
package com.cydara.mmi.docmanager.ui.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chubb.esis.claimantportal.R;
import com.cydara.android.view.ViewHelper;
import com.cydara.mmi.docmanager.DocumentManagerComponent;
import com.cydara.mmi.docmanager.support.DocumentHelper;
import com.cydara.mmi.docmanager.support.DocumentWebView;
import com.cydara.mmi.docmanager.support.DownloadManager;
import com.cydara.mmi.docmanager.support.DownloadManager.Download;
import com.cydara.mmi.docmanager.support.PrintPdfAdapter;
import com.cydara.mmi.docmanager.ui.IDocumentManagerUI;
import com.cydara.mmi.docmanager.ui.IDocumentManagerUIDelegate;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor fixes the document's URL, display name and metadata, and nothing in this class
 * reassigns them later, so every toolbar action works on the same document for the life of the
 * instance.
 */
public class DocumentManagerPdfViewerUI implements IDocumentManagerUI {

	private Context mContext_;

	/**
	 * Receives closeDocument from either close button variant and supplies the logger; it stays
	 * null until setDocumentManagerUIDelegate is called.
	 */
	private IDocumentManagerUIDelegate mDocumentManagerDelegate_ = null;
	/**
	 * The host's document view. startRender adds it to the layout, and doScreenshot looks inside
	 * it for the view to capture.
	 */
	private View mDocumentWebview_ = null;
	private DocumentWebView mWebview_ = null;
	/**
	 * Fetches or saves the document for every toolbar action except screenshot and ink.
	 */
	private DownloadManager mDownloadManager_ = null;
	/**
	 * Obtained from the delegate; almost every method logs through it, so calls made before
	 * setDocumentManagerUIDelegate would fail on this null field.
	 */
	private Logger mLogger_ = null;

	private RelativeLayout mLayout_ = null;
	private TextView mPageTitle_ = null;
	private ProgressBar mProgressBar_ = null;

	private String mDisplayName_ = null;
	private String mDocumentUrl_ = null;
	/**
	 * Source of the "config" object that styles the toolbar and of the "appMetadata" object that
	 * the name and MIME helpers read; it is also passed unchanged to each download.
	 */
	private JSONObject mDocumentMetaData_ = null;
	
	/**
	 * True only when the configured title text, trimmed, equals "$HOST" in any letter case;
	 * createToolbar sets it.
	 */
	private boolean useHostAsToolbarTitle_ = false;
	/**
	 * Title length limit, replaced by the "maxLength" value in the title config; zero or a
	 * negative value turns truncation off.
	 */
	private int mToolbarTitleMaxLength = 20;

	/**
	 * Root toolbar layout returned by createToolbar; the show and hide methods toggle it, so they
	 * need startRender to have run first.
	 */
	private RelativeLayout mToolbar_ = null;
	/**
	 * Receives every success and failure event raised by the toolbar actions.
	 */
	private DocumentManagerComponent mComponent_ = null;
	
	/**
	 * Property keys read through PropertyReader: the FileProvider authority and the folder, under
	 * the app's files directory, where shared copies of the document are written.
	 */
	private static String FILE_PROVIDER_AUTHORITY = "file.provider.authority";
	private static String FILE_PROVIDER_AUTHORITY_PATH = "file.provider.authority.path";

	public DocumentManagerPdfViewerUI(
			String displayName, 
			String documentUrl, 
			JSONObject documentMetaData,
			DownloadManager downloadManager,
			DocumentManagerComponent component ) {
		// References are stored as given, with no validation; documentMetaData may be null,
		// because getDisplayConfig and the name helpers substitute empty JSON objects.
		this.mDisplayName_ = displayName;
		this.mDocumentUrl_ = documentUrl;
		this.mDocumentMetaData_ = documentMetaData;
		this.mDownloadManager_ = downloadManager;
		this.mComponent_ = component;
	}
	
	public void setWebview( DocumentWebView webviewWrapper ) {
		// Stores the document webview wrapper, whose screenshot listener reports image bytes.
		this.mWebview_ = webviewWrapper;
	}

	private JSONObject getDisplayConfig() {
		// Returns metadata.config, or a fresh empty object when the metadata or its "config" entry
		// is missing, so callers can use opt* lookups without null checks. A "config" value that
		// is not a JSON object is also treated as missing.
		JSONObject displayConfig = null;
		if ( this.mDocumentMetaData_ != null ) {
			displayConfig = this.mDocumentMetaData_.optJSONObject( "config" );
		}
		if ( displayConfig == null ) {
			displayConfig = new JSONObject();
		}
		return displayConfig;
	}
	/**
	 * Sets the document manager delegate, that is responsible for interaction with caller.
	 */
	@Override
	public void setDocumentManagerUIDelegate( IDocumentManagerUIDelegate delegate ) {
		this.mDocumentManagerDelegate_ = delegate;
		// The logger is fetched here, so this call has to come before startRender or any toolbar
		// action.
		this.mLogger_ = delegate.getLogger( "com.cydara.mmi.docmanager" );
		mLogger_.debug("DocumentManagerGenericViewerUI : setDocumentManagerUIDelegate() : setting delegate done");
	}

	@Override
	public void setDocumenetManagerWebview( View documentWebview ) {
		// The view is only read when startRender builds the layout; setting it after startRender
		// does not add it to the screen already built.
		this.mDocumentWebview_ = documentWebview;
	}

	
	/**
	 * Builds the viewer layout: the toolbar on top and the document view below it.
	 */
	@Override
	public View startRender( Context activityContext ) {
		// Builds a vertical LinearLayout that fills its parent. The toolbar is added first, so it
		// sits on top, and a FrameLayout holding the host's document view goes below it. Any
		// exception is logged and the layout built so far is returned; the result is null only if
		// creating the LinearLayout itself failed.
		mLogger_.debug("DocumentManagerGenericViewerUI : startRender() : begin");
		mContext_ = activityContext;
		LinearLayout mainLayout = null;
        try {
    	    mainLayout = new LinearLayout( activityContext );
    	    mainLayout.setOrientation( LinearLayout.VERTICAL );
    	    LayoutParams rlLayout = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
    	    mainLayout.setLayoutParams(rlLayout);
    	    
    	    // The toolbar is kept in mToolbar_ so that showToolbar and hideToolbar can toggle it
    	    // later.
    	    RelativeLayout toolbar = createToolbar( activityContext );
    	    mainLayout.addView(toolbar);
    	    this.mToolbar_ = toolbar;
    	    
    	    // Add document view now
    	    FrameLayout layoutWebView = new FrameLayout( activityContext );
    	    layoutWebView.setLayoutParams(new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));

    	    // With no document view set, the frame below the toolbar stays empty.
    	    if (mDocumentWebview_ != null ) {
    	    	layoutWebView.addView( mDocumentWebview_ );
    	    }

        	FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	llParams.gravity = Gravity.CENTER;
    	    mainLayout.addView(layoutWebView);
        }
        catch ( Exception excep )
        {
        	mLogger_.error("DocumentManagerGenericViewerUI : startRender() : exception " + excep.toString());
        	mLogger_.error(excep);
        }
    	mLogger_.debug("DocumentManagerGenericViewerUI : startRender() : end");
		return mainLayout;
	}

	public void showToolbar( boolean showToolbar ) {
		// INVISIBLE, not GONE, so the toolbar keeps its space and the document view does not shift
		// when it is hidden; a call before startRender does nothing.
		if ( this.mToolbar_ != null ) {
			if ( showToolbar ) {
				this.mToolbar_.setVisibility(View.VISIBLE);
			} else {
				this.mToolbar_.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private RelativeLayout createToolbar( Context activityContext ) throws Exception {
		// Reads every toolbar setting from the display config, turns color strings into ints with
		// fallbacks, then adds the close button, the title and the enabled action buttons to an
		// inner RelativeLayout. It returns the outer root layout, which has the inner toolbar as
		// its only child.
		Context mActivityContext_ = activityContext;
		String COLOR_BLACK = "#000000";
		String COLOR_WHITE = "#ffffff";
		
		JSONObject displayConfig = this.getDisplayConfig();

		String displayNameDefaultPrefix = "Document";
		// Uses the caller's display name when it is not blank, otherwise a name taken from the
		// document URL; "Document" is passed to that lookup as its prefix argument.
		String displayName = getDisplayName( displayNameDefaultPrefix );
		// Every action flag defaults to false, so an empty config gives a toolbar with only the
		// close button and the title.
		boolean enableSave = displayConfig.optBoolean("enableSave", false);		
		boolean enableOpenOutside = displayConfig.optBoolean("enableOpenOutside", false);		
		boolean enableShareOutside = displayConfig.optBoolean("enableShareOutside", false);		
		boolean enableScreenshot = displayConfig.optBoolean("enableScreenshot", false);	
		boolean enableTTS = displayConfig.optBoolean("enableTTS", false);	
		// The ink button also honors the "enableShare" key: its value becomes the default for
		// "enableInk". For example {"enableShare":true} turns ink on, while
		// {"enableShare":true,"enableInk":false} turns it off.
		boolean enableInk = displayConfig.optBoolean("enableShare", false);	
		enableInk = displayConfig.optBoolean("enableInk", enableInk);	
		boolean enableEmail = displayConfig.optBoolean("enableEmail", false);	
		boolean enablePrint = displayConfig.optBoolean("enablePrint", false);	
		boolean enableNavigation = displayConfig.optBoolean("enableNavigation", false);	

		// Any enabled action except save counts here; the result only chooses the default title
		// alignment below.
		boolean extraActionsEnabled = ( enableOpenOutside || enableScreenshot || enableTTS || enableInk || enableShareOutside || enableEmail || enablePrint || enableNavigation ) ? true : false;
		
		// Each missing nested object becomes an empty JSONObject, so every lookup after this point
		// falls back to its default.
		JSONObject toolbarInfo = displayConfig.optJSONObject( "toolbar" );
		if ( toolbarInfo == null ) {
			toolbarInfo = new JSONObject();
		}
		JSONObject titleInfo = toolbarInfo.optJSONObject( "title" );
		if ( titleInfo == null ) {
			titleInfo = new JSONObject();
		}
		JSONObject closeButtonInfo = toolbarInfo.optJSONObject( "closeButton" );
		if ( closeButtonInfo == null ) {
			closeButtonInfo = new JSONObject();
		}

		// Paddings are kept as strings for getSizeInPixels; left and right default to none (0),
		// top and bottom to "10".
		String toolbarPaddingLeft = toolbarInfo.optString("padding-left", null);
		String toolbarPaddingTop = toolbarInfo.optString("padding-top", "10");
		String toolbarPaddingRight = toolbarInfo.optString("padding-right", null);
		String toolbarPaddingBottom = toolbarInfo.optString("padding-bottom", "10");
		// Black controls on a white background are the defaults; the title and close button
		// inherit these unless their own colors are set.
		String controlsColor = toolbarInfo.optString("controlsColor", COLOR_BLACK);
		String controlsBackgroundColor = toolbarInfo.optString("controlsBackgroundColor", COLOR_WHITE);
		// The title text defaults to the resolved display name. Note that titleText can be null
		// when no display name is found and the config has no "text".
		String titleText = titleInfo.optString("text", displayName);
		String titleColor = titleInfo.optString("textColor", controlsColor);
		String titleBackgroundColor = titleInfo.optString("backgroundColor", controlsBackgroundColor);
		
		// The title is centered when no extra actions are enabled and left-aligned when the right
		// side holds action buttons; an explicit "align" overrides this choice.
		String titleAlignDefault = extraActionsEnabled ? "left" : "center" ;
		String titleAlign = titleInfo.optString("align", titleAlignDefault );
		
		mToolbarTitleMaxLength = titleInfo.optInt("maxLength", mToolbarTitleMaxLength);
		
		// The "$HOST" comparison trims the text and ignores letter case, so " $host " also sets
		// the flag.
		useHostAsToolbarTitle_ = ( titleText != null && titleText.trim().equalsIgnoreCase("$HOST")) ? true : false;
		String titleFontWeight = titleInfo.optString("font-weight", "normal");
		String titleFontSize = titleInfo.optString("font-size", null);
		
		String closeButtonText = closeButtonInfo.optString("text", null);
		String closeButtonTextColor = closeButtonInfo.optString("textColor", controlsColor);
		boolean closeButtonVisible = closeButtonInfo.optBoolean("visible", true);
		boolean closeButtonShowIcon = closeButtonInfo.optBoolean("showIcon", false);
		String closeButtonAlign = closeButtonInfo.optString("align", "left");
		String closeButtonFontWeight = closeButtonInfo.optString("font-weight", "normal");
		String closeButtonFontSize = closeButtonInfo.optString("font-size", null);
		
		// A missing or blank close-button text forces the icon variant, whatever "showIcon" says.
		if ( closeButtonText == null || closeButtonText.trim().equals("") ) {
			closeButtonShowIcon = true;
		}
		
		
		// Color.parseColor throws IllegalArgumentException for unknown strings such as "reddish";
		// each catch keeps the default, so a bad color never aborts building the toolbar.
		int controlsColor_ = Color.BLACK; 
		// -1 is 0xFFFFFFFF as an ARGB int, which is opaque white; it is used both as the starting
		// value and as the fallback when parsing fails.
		int controlsBackgroundColor_ = -1;
		
		if ( controlsColor != null ) {
	    	try {
	    		controlsColor_ = Color.parseColor( controlsColor );
	    	} catch ( Exception eParseColor ) {
	    		controlsColor_ = Color.BLACK;
	    	}
		}
		if ( controlsBackgroundColor != null ) {
	    	try {
	    		controlsBackgroundColor_ = Color.parseColor( controlsBackgroundColor );
	    	} catch ( Exception eParseColor ) {
	    		controlsBackgroundColor_ = -1;
	    	}
		}

		// The title background, which defaults to the controls background, paints both the root
		// and the inner toolbar; a blank or unparsable value keeps the controls background.
		int backgroundColor = controlsBackgroundColor_;
		if ( titleBackgroundColor != null && !titleBackgroundColor.trim().equals("") ) {
	    	try {
	    		backgroundColor = Color.parseColor( titleBackgroundColor );
	    	} catch ( Exception eParseColor ) {
	    		backgroundColor = controlsBackgroundColor_;
	    	}
		}

		// The title text color falls back to the controls color on a blank or unparsable value.
		int textColor = controlsColor_;
		if ( titleColor != null && !titleColor.trim().equals("") ) {
	    	try {
	    		textColor = Color.parseColor( titleColor );
	    	} catch ( Exception eParseColor ) {
	    		textColor = controlsColor_;
	    	}
		}
		
		// The close-button text color falls back to the controls color; this value is only used by
		// the text button variant.
		int closeButtonColor = controlsColor_;
		if ( closeButtonTextColor != null && !closeButtonTextColor.trim().equals("") ) {
	    	try {
	    		closeButtonColor = Color.parseColor( closeButtonTextColor );
	    	} catch ( Exception eParseColor ) {
	    		closeButtonColor = controlsColor_;
	    	}
		}
		

		TextView title = null;
		
		// Density converts dp values into pixels through scale(); on a 2.0 density screen, 24dp
		// becomes 48px.
		float density = activityContext.getResources().getDisplayMetrics().density;
		
    	RelativeLayout mainLayout = null;
        RelativeLayout toolbar = null;
        int paddingLeft = 0;
        int paddingTop = 0;
        int paddingRight = 0;
        int paddingBottom = 0;
    	
		mainLayout = new RelativeLayout( activityContext );
		// The root gets zero margins and padding, so the inner toolbar's padding alone sets the
		// spacing around the controls.
		mainLayout.setId(R.id.docmgr_toolbar_root);
	    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    rp.setMargins(scale(0,density), scale(0,density), scale(0,density), scale(0,density));
	    mainLayout.setPadding(scale(0,density), scale(0,density), scale(0,density), scale(0,density));
	    mainLayout.setLayoutParams(rp);
	    mainLayout.setBackgroundColor( backgroundColor );
        toolbar = new RelativeLayout( activityContext );
        // The inner toolbar takes this id because the text close button refers to it in an
        // ALIGN_BASELINE rule.
        toolbar.setId(com.cydara.mmi.ink.res.R.id.button_retake);
        toolbar.setBackgroundColor( backgroundColor );
        
        RelativeLayout.LayoutParams rlLayoutHandle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        toolbar.setLayoutParams(rlLayoutHandle);
        mainLayout.addView(toolbar);
	    
	    // These values are unitless numbers scaled by density. For example "12px" parses to 12,
	    // and scale(12, 2.0f) gives 24.5, truncated to 24 pixels; an unparsable string gives 0.
	    paddingLeft = getSizeInPixels( toolbarPaddingLeft, 0 );
	    paddingTop = getSizeInPixels( toolbarPaddingTop, 0 );
	    paddingRight = getSizeInPixels( toolbarPaddingRight, 0 );
	    paddingBottom = getSizeInPixels( toolbarPaddingBottom, 0 );
	    
	    toolbar.setPadding(scale(paddingLeft,density), scale(paddingTop,density), scale(paddingRight,density), scale(paddingBottom,density));

	    if ( closeButtonShowIcon ) {
	        // Icon variant: an image button pinned to the right edge with a 10dp right margin. It
	        // carries the image_logo id, which the first action button is placed LEFT_OF.
	        ImageButton button = new ImageButton(activityContext);
		    // An invisible close button still takes its place in the layout, so the action chain
		    // keeps its anchor when "visible" is false.
		    button.setVisibility(closeButtonVisible ? View.VISIBLE : View.INVISIBLE);
	        toolbar.addView(button);
	        button.setId(com.cydara.mmi.ink.res.R.id.image_logo);
	        // getBitmapDrawable returns null when loading fails; the button then shows no image
	        // but still responds to clicks.
	        Drawable cancelBitmap = this.getBitmapDrawable("/drawable/docmgr-close.png", true, activityContext);
	        button.setImageDrawable(cancelBitmap);
	        button.setPadding(0, 0, 0, 0);
	        button.setBackground(null);
	        RelativeLayout.LayoutParams rlLayoutButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        rlLayoutButton.height = scale(24,density);
	        rlLayoutButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        rlLayoutButton.setMargins(scale(0,density), scale(0,density), scale(10,density), scale(0,density));
	        rlLayoutButton.addRule(RelativeLayout.CENTER_VERTICAL);
	        button.setLayoutParams(rlLayoutButton);
	        
	        button.setOnClickListener( new View.OnClickListener()
	        {
	            @Override
	        	public void onClick(View view) {
	        		try {
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#closeButton :  closing document viewer...");
	        			// Closing is left to the delegate, which receives this viewer instance;
	        			// failures are only logged, and no event is raised.
	        			mDocumentManagerDelegate_.closeDocument( DocumentManagerPdfViewerUI.this );
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#closeButton :  closing document viewer...done");
	        		} catch ( Exception e ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#closeButton :  closing document viewer...exception %s", e);
	        		}
	        	}
	        });
	    }
	    else {
	        // Text variant: a plain Button showing the configured text, aligned left by default or
	        // right when "align" is "right".
	        Button button = new Button(mActivityContext_);
		    button.setVisibility(closeButtonVisible ? View.VISIBLE : View.INVISIBLE);
	        toolbar.addView(button);
	        button.setId(com.cydara.mmi.ink.res.R.id.image_logo);
	        button.setAllCaps(false);
	        button.setText( closeButtonText );
	        {
	        	// Zero minimum sizes remove the Button's default minimum width and height, so the
	        	// button fits its text.
	        	button.setMinHeight(0);
	        	button.setMinWidth(0);
	        }
	        
	        button.setPadding(0, 0, 0, 0 );
	        button.setTextColor(closeButtonColor);
	        if ( closeButtonFontWeight != null && closeButtonFontWeight.trim().equalsIgnoreCase("bold") ) {
	            button.setTypeface(null, Typeface.BOLD);	        	
	        }
	        // The size is read as a plain number and applied in sp; "20px" and "20" both give
	        // 20sp, and an unparsable value gives 18.
	        int closeButtonFontSize_ = 18;
	        if (closeButtonFontSize != null && closeButtonFontSize.trim().length() > 0) {
	        	closeButtonFontSize_ = this.getSizeInPixels(closeButtonFontSize, 18);
	        }
	        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, closeButtonFontSize_);
	        button.setBackgroundDrawable(null);
	        RelativeLayout.LayoutParams rlLayoutButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        // At 18sp or less the button is fixed at 24dp high to match the icons; larger fonts
	        // keep WRAP_CONTENT so the text is not clipped.
	        if ( closeButtonFontSize_ <= 18 ) {
	        	rlLayoutButton.height = scale(24,density);
	        }
	        rlLayoutButton.addRule(RelativeLayout.ALIGN_BASELINE, com.cydara.mmi.ink.res.R.id.button_retake);
	        // When the text button is on the right it keeps the image_logo id, so the action
	        // buttons line up to its left.
	        if ( closeButtonAlign.equalsIgnoreCase("right") ) {
	        	rlLayoutButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        	rlLayoutButton.setMargins(scale(5,density), scale(0,density), scale(5,density), scale(0,density));
	        } else {
	        	rlLayoutButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	rlLayoutButton.setMargins(scale(5,density), scale(0,density), scale(5,density), scale(0,density));
	        	// A left-aligned close button cannot start the action chain, so an empty view at the
	        	// right edge takes its id and the chain starts from there.
	        	button.setId(View.NO_ID);
	        	// The zero-size anchor takes over the image_logo id so that the action chain still
	        	// starts at the right edge.
	        	View chainAnchor = new View(mActivityContext_);
	        	chainAnchor.setId(com.cydara.mmi.ink.res.R.id.image_logo);
	        	RelativeLayout.LayoutParams rlAnchor = new RelativeLayout.LayoutParams(0, 0);
	        	rlAnchor.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        	rlAnchor.addRule(RelativeLayout.CENTER_VERTICAL);
	        	chainAnchor.setLayoutParams(rlAnchor);
	        	toolbar.addView(chainAnchor);
	        }
	        // Center the button text vertically.
            button.setGravity(Gravity.CENTER_VERTICAL);
            rlLayoutButton.addRule(RelativeLayout.CENTER_VERTICAL);
	        button.setLayoutParams(rlLayoutButton);
	        
	        button.setOnClickListener( new View.OnClickListener()
	        {
	            @Override
	        	public void onClick(View view) {
	        		try {
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#closeButtonText :  closing document viewer...");
	        			mDocumentManagerDelegate_.closeDocument( DocumentManagerPdfViewerUI.this );
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#closeButtonText :  closing document viewer...done");
	        		} catch ( Exception e ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#closeButtonText :  closing document viewer...exception %s", e);
	        		}
	        	}
	        });
	    }
		
	    RelativeLayout.LayoutParams rlTitle = null;
	    
	    // The title is a single-line TextView; its width matches the parent, and the alignment
	    // rules below set where its text sits.
	    title = new TextView(mActivityContext_);
	    toolbar.addView(title);
	    title.setId(com.cydara.mmi.ink.res.R.id.inkcanvas_preview);
	    
    // Titles longer than the limit are cut to limit minus three characters and end with "...".
    // With the default of 20, "Quarterly Claim Statement Summary" (33 characters) becomes
    // "Quarterly Claim S..." (20 characters).
    if ( mToolbarTitleMaxLength > 0 && titleText.length() > mToolbarTitleMaxLength ) {
    	String subText = titleText.substring(0, mToolbarTitleMaxLength - 3);
    	subText += "...";
    	title.setText(subText);
    } else {
    	title.setText(titleText);
    }
	    // This black is replaced by textColor a few lines later.
	    title.setTextColor(Color.BLACK);
        if ( titleFontWeight != null && titleFontWeight.trim().equalsIgnoreCase("bold") ) {
    	    title.setTypeface(null, Typeface.BOLD);	        	
        }
        // Font size follows the same rules as the close button: a number in sp, 18 by default.
        int titleFontSize_ = 18;
        if (titleFontSize != null && titleFontSize.trim().length() > 0) {
        	titleFontSize_ = this.getSizeInPixels(titleFontSize, 18);
        }
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize_);
        title.setMaxLines(1);
	    title.setTextColor(textColor);
	    title.setGravity(Gravity.CENTER_VERTICAL);
		// A title at 18sp or less is fixed at 24dp high to line up with the icons; larger fonts
		// wrap their content.
		rlTitle = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if ( titleFontSize_ <= 18 ) {
        	rlTitle.height = scale(24,density);
        }
	    // "center" centers the title in the toolbar, and "left" pins it to the left edge with 5dp
	    // margins. Any other value gets neither rule, so RelativeLayout places the view at its
	    // default top-left position.
	    if ( titleAlign.equalsIgnoreCase("center") ) {
	    	rlTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    title.setGravity(Gravity.CENTER);
	    } else if ( titleAlign.equalsIgnoreCase("left") ) {
	    	rlTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        rlTitle.setMargins(scale(5,density), scale(0,density), scale(5,density), scale(0,density));
	    }

	    title.setLayoutParams(rlTitle);
	    
	    // Action buttons are chained right to left, each one placed left of the previous one.
	    int leftOf_id = com.cydara.mmi.ink.res.R.id.image_logo;
	    
	    // Every action button gets 5dp of margin on both sides, converted with scale().
	    int marginLeft = 5;
	    int marginRight = 5;
        
		if ( enableSave ) {
			// Each action button repeats the same steps: add it to the toolbar, give it a fixed
			// id, load an active icon and a gray copy, fix its height at 24dp, place it LEFT_OF
			// the previous id, and then make its own id the next anchor. Save is added first, so
			// it sits next to the close button or anchor. With save and print enabled, save is
			// LEFT_OF image_logo and print is LEFT_OF save.
			final ImageButton save = new ImageButton(activityContext);
			toolbar.addView(save);
			int buttonId = com.cydara.mmi.ink.res.R.id.button_preview;
			save.setId(buttonId);
	        final Drawable active = getBitmapDrawable("/drawable/docmgr-save.png", true, activityContext);
	        // The icon is loaded a second time because convertDrawableToGrayScale mutates the
	        // drawable it is given; loading separately keeps the active icon in color.
	        final Drawable inactive = convertDrawableToGrayScale( getBitmapDrawable("/drawable/docmgr-save.png", true, activityContext) );
        	save.setImageDrawable(active);
        	save.setPadding(0, 0, 0, 0);
        	save.setBackground(null);
	        RelativeLayout.LayoutParams rlSave = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        rlSave.height = scale(24,density);
		    rlSave.addRule(RelativeLayout.LEFT_OF, leftOf_id);
		    leftOf_id = buttonId;
		    rlSave.setMargins(scale(marginLeft,density), scale(0,density), scale(marginRight,density), scale(0,density));
		    rlSave.addRule(RelativeLayout.CENTER_VERTICAL);
		    save.setLayoutParams(rlSave);
        	save.setOnClickListener( new View.OnClickListener()
        	{
	            @Override
	        	public void onClick(View view) {
	        		try {
	        			// The button is grayed out at once, before the save request starts.
	        			disableButton(save, inactive);
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#saveButton :  saving document...");
	    	        	
	    	        	// The listener reports three outcomes: onSaveComplete for success, and
	    	        	// onDownloadError or onDownloadCancel for failure.
	    	        	mDownloadManager_.downloadAndSave( 
	    	        			mDocumentUrl_,
	    	    				mDocumentMetaData_,
	    	    				true,
	    	    				new DownloadManager.IDocumentDownloadListener() {
	    	    					public void onSaveComplete( final String downloadUrl, final JSONObject savedDocment ) {
	    	    						// The toast is posted through Application.runOnUiThread,
	    	    						// so it shows on the UI thread whatever thread calls the
	    	    						// listener; the event below is raised on the calling
	    	    						// thread.
	    	    						Application.runOnUiThread( new Runnable() {
	    	    							@Override
	    	    					        public void run() {
	    	    								Context context = Application.getDelegateContext();
	    	    								Toast.makeText(context, "Saved document.", Toast.LENGTH_SHORT).show();
	    	    							}
	    	    						} );
	    	    						// The payload on success is the saved document's JSON; on
	    	    						// failure it is the error message.
	    	    						mComponent_.raiseEvent("saveSuccess", downloadUrl, savedDocment );
	    	    					}	    	    			        	
	    	    					public void onDownloadError( final int statucCode, final String errorMessage ) {
	    	    						Application.runOnUiThread( new Runnable() {
	    	    							@Override
	    	    					        public void run() {
	    	    								Context context = Application.getDelegateContext();
	    	    								Toast.makeText(context, "Failed to save document.", Toast.LENGTH_SHORT).show();
	    	    							}
	    	    						} );
	    	    						mComponent_.raiseEvent("saveFail", mDocumentUrl_, errorMessage );
	    	    					}
	    	    					// A cancel raises the same saveFail event as an error but
	    	    					// shows no toast.
	    	    					public void onDownloadCancel( final String errorMessage ) {
	    	    						mComponent_.raiseEvent("saveFail", mDocumentUrl_, errorMessage );
	    	    					}
	    	    					// not used for saving
			        				public void onDownloadComplete( int statusCode, InputStream is, Download document ) {
			        				}
	    	        			});
	    	        	
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#saveButton :  saving document...done");
	        		} catch ( Exception e ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#saveButton :  saving document...exception %s", e);
	        			mComponent_.raiseEvent("saveFail", mDocumentUrl_, e.getMessage() );
	        		} catch (Error er) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#saveButton :  saving document...error %s", er);
	        			mComponent_.raiseEvent("saveFail", mDocumentUrl_, er.getMessage() );
	        		}
	        	}
	        });

		}
		
        if ( enableOpenOutside ) {
    	    // Open-outside button; doOpenOutside downloads the document and offers it to another
    	    // app for viewing.
    	    final ImageButton open = new ImageButton(activityContext);
	        toolbar.addView(open);
	        int buttonId = R.id.docmgr_toolbar_open;
	        open.setId(buttonId);
	        final Drawable active = getBitmapDrawable("/drawable/docmgr-openIn.png", true, activityContext);
        	final Drawable inactive = convertDrawableToGrayScale( getBitmapDrawable("/drawable/docmgr-openIn.png", true, activityContext) );
        	open.setImageDrawable(active);
        	open.setPadding(0, 0, 0, 0);
        	open.setBackground(null);
	        RelativeLayout.LayoutParams rlOpen = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        rlOpen.height = scale(24,density);
	        rlOpen.addRule(RelativeLayout.LEFT_OF, leftOf_id);
	        leftOf_id = buttonId;
	        rlOpen.setMargins(scale(marginLeft,density), scale(0,density), scale(marginRight,density), scale(0,density));
	        rlOpen.addRule(RelativeLayout.CENTER_VERTICAL);
	        open.setLayoutParams(rlOpen);
	        
        	open.setOnClickListener( new View.OnClickListener()
        	{
	            @Override
	        	public void onClick(View view) {
        			// Logging and failure events happen inside doOpenOutside's download listener.
        			doOpenOutside(open, active, inactive);
	        	}
	        });
        }
        
        if ( enableShareOutside ) {
    	    // Share button; doShareOutside downloads the document and hands it to a share chooser
    	    // as a stream.
    	    final ImageButton share = new ImageButton(activityContext);
	        toolbar.addView(share);
	        int buttonId = R.id.docmgr_toolbar_share;
	        share.setId(buttonId);
	        final Drawable active = getBitmapDrawable("/drawable/docmgr-share.png", true, activityContext);
        	final Drawable inactive = convertDrawableToGrayScale( getBitmapDrawable("/drawable/docmgr-share.png", true, activityContext) );
        	share.setImageDrawable(active);
        	share.setPadding(0, 0, 0, 0);
        	share.setBackground(null);
	        RelativeLayout.LayoutParams rlShare = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        rlShare.height = scale(24,density);
	        rlShare.addRule(RelativeLayout.LEFT_OF, leftOf_id);
	        leftOf_id = buttonId;
	        rlShare.setMargins(scale(marginLeft,density), scale(0,density), scale(marginRight,density), scale(0,density));
	        rlShare.addRule(RelativeLayout.CENTER_VERTICAL);
	        share.setLayoutParams(rlShare);
	        
    	   share.setOnClickListener( new View.OnClickListener()
        	{
	            @Override
	        	public void onClick(View view) {
	        		try {
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#shareOutside :  sharing document outside...");
	        			// Exceptions thrown before the download starts are turned into a
	        			// shareOutsideFail event here; failures after the download are reported by
	        			// doShareOutside itself.
	        			doShareOutside(share, active, inactive);
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#shareOutside :  sharing document outside...done");
		        	} catch ( Exception e ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#shareOutside :  sharing document outside...exception %s", e);
	        			mComponent_.raiseEvent("shareOutsideFail", mDocumentUrl_, e.getMessage());
	        		} catch ( Error err ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#shareOutside :  sharing document outside...error %s", err);
	        			mComponent_.raiseEvent("shareOutsideFail", mDocumentUrl_, err.getMessage());
	        		}
	        	}
	        });
        }
		
		if ( enablePrint ) {
			// Print button; doPrint downloads the document and gives the stream to the print
			// service.
			final ImageButton print = new ImageButton(activityContext);
			toolbar.addView(print);
			int buttonId = R.id.docmgr_toolbar_print;
			print.setId(buttonId);
	        final Drawable active = getBitmapDrawable("/drawable/docmgr-print.png", true, activityContext);
	        final Drawable inactive = convertDrawableToGrayScale( getBitmapDrawable("/drawable/docmgr-print.png", true, activityContext) );
        	print.setImageDrawable(active);
        	print.setPadding(0, 0, 0, 0);
        	print.setBackground(null);
	        RelativeLayout.LayoutParams rlPrint = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        rlPrint.height = scale(24,density);
		    rlPrint.addRule(RelativeLayout.LEFT_OF, leftOf_id);
		    leftOf_id = buttonId;
		    rlPrint.setMargins(scale(marginLeft,density), scale(0,density), scale(marginRight,density), scale(0,density));
		    rlPrint.addRule(RelativeLayout.CENTER_VERTICAL);
			print.setLayoutParams(rlPrint);
			

        	print.setOnClickListener( new View.OnClickListener()
        	{
	            @Override
	        	public void onClick(View view) {
	        		try {
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#print :  printing document...");
	        			doPrint(print, active, inactive);
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#print :  printing document...done");
	        		} catch ( Exception e ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#print :  printing document...exception %s", e);
	        			mComponent_.raiseEvent("printFail", mDocumentUrl_, e.getMessage());
	        		} catch ( Error err ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#print :  printing document...error %s", err);
	        			mComponent_.raiseEvent("printFail", mDocumentUrl_, err.getMessage());
	        		}
	        	}
	        });
	        
		}
		
		if ( enableEmail ) {
			// Email button; doEmail downloads the document and attaches it to a compose intent
			// built from the config's "email" object.
			final ImageButton email = new ImageButton(activityContext);
			toolbar.addView(email);
			int buttonId = R.id.docmgr_toolbar_email;
			email.setId(buttonId);
	        final Drawable active = getBitmapDrawable("/drawable/docmgr-email.png", true, activityContext);
	        final Drawable inactive = convertDrawableToGrayScale( getBitmapDrawable("/drawable/docmgr-email.png", true, activityContext) );
        	email.setImageDrawable(active);
        	email.setPadding(0, 0, 0, 0);
        	email.setBackground(null);
	        RelativeLayout.LayoutParams rlEmail = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        rlEmail.height = scale(24,density);
		    rlEmail.addRule(RelativeLayout.LEFT_OF, leftOf_id);
		    leftOf_id = buttonId;
		    rlEmail.setMargins(scale(marginLeft,density), scale(0,density), scale(marginRight,density), scale(0,density));
		    rlEmail.addRule(RelativeLayout.CENTER_VERTICAL);
			email.setLayoutParams(rlEmail);

        	email.setOnClickListener( new View.OnClickListener()
        	{
	            @Override
	        	public void onClick(View view) {
	        		try {
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#email :  emailing document...");
	        			doEmail(email, active, inactive);
	        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#email :  emailing document...done");
	        		} catch ( Exception e ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#email :  emailing document...exception %s", e);
	        			mComponent_.raiseEvent("emailFail", mDocumentUrl_, e.getMessage());
	        		} catch ( Error err ) {
	        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#email :  emailing document...error %s", err);
	        			mComponent_.raiseEvent("emailFail", mDocumentUrl_, err.getMessage());
	        			
	        		}
	        	}
			});
		}
        
		if ( enableScreenshot ) {
    	    // Screenshot button; the capture reads the view currently shown on screen instead of
    	    // downloading the document.
    	    final ImageButton screenshot = new ImageButton(activityContext);
	        toolbar.addView(screenshot);

	        int buttonId = R.id.docmgr_toolbar_screenshot;
	        screenshot.setId(buttonId);
	        final Drawable active = getBitmapDrawable("/drawable/docmgr-screenshot.png", true, activityContext);
        	final Drawable inactive = convertDrawableToGrayScale( getBitmapDrawable("/drawable/docmgr-screenshot.png", true, activityContext) );
        	screenshot.setImageDrawable(active);
        	screenshot.setPadding(0, 0, 0, 0);
        	screenshot.setBackground(null);
	        RelativeLayout.LayoutParams rlScreenshot = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        rlScreenshot.height = scale(24,density);
	        rlScreenshot.addRule(RelativeLayout.LEFT_OF, leftOf_id);
	        leftOf_id = buttonId;
	        rlScreenshot.setMargins(scale(marginLeft,density), scale(0,density), scale(marginRight,density), scale(0,density));
		    rlScreenshot.addRule(RelativeLayout.CENTER_VERTICAL);
	        screenshot.setLayoutParams(rlScreenshot);
	        
    	   screenshot.setOnClickListener( new View.OnClickListener()
        	{
	            @Override
	        	public void onClick(View view) {
        			// The button is disabled on the UI thread, and then a worker thread calls
        			// doScreenshot, which posts the capture itself back to the UI thread.
        			disableButton(screenshot, inactive);
           			new Thread(new Runnable() {
            			public void run() {
			        		try {
			        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#screenshot :  capturing screenshot...");
			        			doScreenshot(screenshot, active, inactive);
			        			mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#screenshot :  capturing screenshot...done");
				        	} catch ( Exception e ) {
			        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#screenshot :  capturing screenshot...exception %s", e);
			        			mComponent_.raiseEvent("screenshotFail", mDocumentUrl_, e.getMessage());
				            } catch ( Error err ) {
			        			mLogger_.error("DocumentManagerPdfViewerUI : toolbar()#screenshot :  capturing screenshot...error %s", err);
			        			mComponent_.raiseEvent("screenshotFail", mDocumentUrl_, err.getMessage());
				        	}
            			}
            		}).start();
	        	}
	        });

        }
		
        if ( enableInk ) {
    	    // Ink button. As the last button in the chain it places itself LEFT_OF the previous id
    	    // but does not advance leftOf_id.
    	    final ImageButton ink = new ImageButton(activityContext);
	        toolbar.addView(ink);

	        int buttonId = R.id.docmgr_toolbar_ink;
	        ink.setId(buttonId);
	        final Drawable active = getBitmapDrawable("/drawable/docmgr-ink.png", true, activityContext);
        	final Drawable inactive = convertDrawableToGrayScale( getBitmapDrawable("/drawable/docmgr-ink.png", true, activityContext) );
        	ink.setImageDrawable(active);
        	ink.setPadding(0, 0, 0, 0);
        	ink.setBackground(null);
	        RelativeLayout.LayoutParams rlInk = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        rlInk.height = scale(24,density);
	        rlInk.addRule(RelativeLayout.LEFT_OF, leftOf_id);
	        rlInk.setMargins(scale(marginLeft,density), scale(0,density), scale(marginRight,density), scale(0,density));
		    rlInk.addRule(RelativeLayout.CENTER_VERTICAL);
	        ink.setLayoutParams(rlInk);
	        
    	   ink.setOnClickListener( new View.OnClickListener()
        	{
	            @Override
	        	public void onClick(View view) {
		        	mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#ink :  capturing ink button clicked...");
		        	disableButton(ink, inactive);
	        		// No ink capture happens here; the button only raises captureInkClicked with a
	        		// null payload for the host to handle.
	        		mComponent_.raiseEvent("captureInkClicked", mDocumentUrl_, null);
		        	mLogger_.debug("DocumentManagerPdfViewerUI : toolbar()#ink :  capturing ink button clicked...done");
                    // Re-enable the ink button after a short delay.
                    new Thread( new Runnable() {
                    	public void run() {
                    		try {
                        		// The button stays gray for 2000 ms. An interrupted sleep is
                        		// ignored, so the button is enabled again early in that case.
                        		Thread.sleep(2000);
                        	} catch ( Exception e ) {
                        		
                        	}
        		        	enableButton(ink, active);
                    	}
                    }).start();
	        	}
	        });

        }
		
		
		mLogger_.debug("CuemeWebview : createToolbarView() : end");
		return mainLayout;

	}
	
    @Override
    public void hideToolbar() {
    	// Needs startRender to have run, because mToolbar_ is only set there; unlike
    	// showToolbar(boolean), this has no null check.
    	this.mToolbar_.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showToolbar() {
    	this.mToolbar_.setVisibility(View.VISIBLE);
    }
	
	public static Drawable convertDrawableToGrayScale(Drawable drawable) { 
		// Returns null for null input. mutate() gives the drawable its own state, so the color
		// filter does not reach other drawables built from the same resource.
		Drawable res = null;
		if (drawable == null) {
			return res;
		}
		
		res = drawable.mutate();

		// SRC_IN keeps the icon's alpha and replaces its color, so a transparent-background icon
		// becomes a solid gray silhouette of the same shape.
		res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		return res;
	}
	
	/**
	 * Logs UI related events passed by the document manager.
	 */
	@Override
	public void handleUIEvent( String target, String data ) {
		mLogger_.debug("DocumentManagerGenericViewerUI : handleUIEvent() : begin : " + " target=" + target + " data=" + data );
		mLogger_.debug("DocumentManagerGenericViewerUI : handleUIEvent() : end");
	}
	
	private int scale( int input, float scale ) {
	    // Converts dp to pixels, rounding by adding 0.5 before truncating. For example scale(24,
	    // 2.75f) = 66.0 + 0.5 = 66.5, truncated to 66; scale(5, 1.5f) = 8.0, truncated to 8.
	    return (int) ((input) * scale + 0.5f);
	}

	protected BitmapDrawable getBitmapDrawable(String resourceLoc, boolean applyDensity, Context activityContext ) {
		// Loads an image from the given path through ViewHelper, using this class and the activity
		// context. Any exception is logged and null is returned, so every caller has to handle a
		// null drawable.
		BitmapDrawable bitmapDrawable = null;
		try {
			this.mLogger_.debug("CuemeWebview : getBitmapDrawable() : loading resource="+resourceLoc+"..." );
			bitmapDrawable = ViewHelper.getBitmapDrawable(resourceLoc, DocumentManagerPdfViewerUI.class, activityContext, applyDensity);
			this.mLogger_.debug("CuemeWebview : getBitmapDrawable() : loading resource="+resourceLoc+" done : drawable=" + bitmapDrawable );
		} catch (Exception eBitmap) {
			this.mLogger_.error("CuemeWebview : getBitmapDrawable() : loading resource="+resourceLoc+" exception " + eBitmap.toString() );
			this.mLogger_.error(eBitmap);
			bitmapDrawable = null;
		}
		return bitmapDrawable;
	}
	
	private int getSizeInPixels( String sizeStr, int defaultSize ) {
		// Parses a plain integer with an optional "px" suffix (checked in any case) and returns it
		// without unit conversion; callers apply density or treat it as sp. "12px" gives 12, "14"
		// gives 14, and "1.5em", "" or null give defaultSize. Because -1 marks failure, an
		// explicit "-1" also becomes the default.
		int size = -1;
		if ( sizeStr != null && !sizeStr.trim().equalsIgnoreCase("") ) {
			String sizeStrNormalized = sizeStr.trim();
			if (sizeStrNormalized.toLowerCase().endsWith("px")) {
				String numStr = sizeStrNormalized.substring(0, sizeStrNormalized.length()-2 );
				try {
					size = Integer.parseInt(numStr); 
				} catch( Exception exNum ) {
				}
			} else {
				try {
					size = Integer.parseInt(sizeStrNormalized); 
				} catch( Exception exNum ) {
				}				
			}
			if ( size == -1 ) {
				size = defaultSize;
			}
		} else {
			size = defaultSize;
		}
		return size;
	}


	/**
	 * Checks if the content is saved or downloaded, by checking protocol of url.
	 */
	private boolean isSavedDocument() {
		boolean isDownloadedOrSaved = false;
		if ( this.mDocumentUrl_ != null ) {
			isDownloadedOrSaved = ( 
					this.mDocumentUrl_.trim().toLowerCase().startsWith("cuemedata://") 
					|| this.mDocumentUrl_.trim().toLowerCase().startsWith("resource://") 
					|| this.mDocumentUrl_.trim().toLowerCase().startsWith("resource://") 
					|| this.mDocumentUrl_.trim().toLowerCase().startsWith("file:") 
					);
		} 
		return isDownloadedOrSaved;
	}

	/**
	 * Gets the display name for the document.
	 */
	private String getDisplayName( final String displayNamePrefix ) {
		// Returns mDisplayName_ when it is not blank, otherwise a name taken from the document
		// URL, or null when both are missing. The argument is passed to
		// DocumentHelper.getFileNameFromUrl as its prefix parameter, so callers that pass a remote
		// file name get it used there.
		String displayName = null;
		if ( this.mDisplayName_ != null && this.mDisplayName_.trim().length() > 0 ) {
			displayName = this.mDisplayName_;
		} else if ( this.mDocumentUrl_ != null ) {
			displayName = DocumentHelper.getFileNameFromUrl( this.mDocumentUrl_, displayNamePrefix, this.mLogger_ );
		} 
	    return displayName;
	}

	/**
	 * Emails the document. The component's email event passes no button; disableButton and
	 * enableButton then do nothing.
	 */
	public void doEmail(
			final ImageButton button, 
			final Drawable active, 
			final Drawable inactive
	) {
		// Works in three steps: disable the button, download the document, then build an
		// ACTION_SEND_MULTIPLE intent with recipients, subject, body and the document as an
		// attached stream. Email success and failure are reported as events, and the button is
		// enabled again in every outcome of the download callback except a cancel.
		mLogger_.debug("DocumentManagerPdfViewerUI :  doEmail() : begin");

		disableButton( button, inactive );

    	this.mDownloadManager_.download( 
    			mDocumentUrl_,
    			mDocumentMetaData_,
    			new DownloadManager.IDocumentDownloadListener() {

    				public void onSaveComplete( String downloadUrl, JSONObject savedDocment ) {
    				}	    	    			        	
    				// A download error re-enables the button and raises emailFail with the
    				// download manager's message.
    				public void onDownloadError( int statucCode, String errorMessage ) {
	                	enableButton(button, active);
    					mComponent_.raiseEvent("emailFail", mDocumentUrl_, errorMessage);
    				}

	        		// This runs on whatever thread the download manager uses to call back; only
	        		// enableButton is posted to the UI thread.
	        		public void onDownloadComplete( final int statusCode, final InputStream is, final Download download ) {

						try {
							String fileContentType = download.getContentType();
							JSONObject metaData = download.getMetaData();
					    	String remoteDisplayName = download.getRemoteFileName();
			    	    	// The file name is resolved in order: the display name or a name taken
			    	    	// from the URL, then getFileName's lookup from metadata and extension,
			    	    	// then the fixed "Document.pdf".
			    	    	String fileName = getDisplayName( remoteDisplayName );
					    	if ( StringUtil.isBlankOrNull(fileName) ) {
					    		fileName = getFileName( download );
					    	}
					    	if ( StringUtil.isBlankOrNull(fileName) ) {
					    		fileName = "Document.pdf";
					    	}
			    	    	// The MIME type only names the file written by getContentUri; the
			    	    	// email intent sets its own type.
			    	    	String mimeType = getMimeType( fileName, fileContentType, metaData );
							
			    	    	Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			    	    	mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			    	    	// message/rfc822 narrows the chooser to email apps; an HTML body
			    	    	// replaces it with text/html below.
			    	    	mailIntent.setType("message/rfc822");

			    	    	JSONObject displayConfig = getDisplayConfig();
			    	    	JSONObject emailInfo = displayConfig.optJSONObject("email");
			    	    	if ( emailInfo == null ) {
			    	    		emailInfo = new JSONObject();
			    	    	}
			    	    	// Recipients come from string arrays under email.to, email.cc and
			    	    	// email.bcc; an empty or missing array adds no extra, and optString
			    	    	// turns a non-string entry into its string form.
			    	    	JSONArray toEmails = emailInfo.optJSONArray("to");
			    	    	if ( toEmails != null && toEmails.length() > 0 ) {
			    	    		String[] to = new String[toEmails.length()];
			    	    		for ( int i = 0; i < toEmails.length(); i++ ) {
			    	    			to[i] = toEmails.optString(i);
			    	    		}
			    	    		mailIntent.putExtra(Intent.EXTRA_EMAIL, to);
			    	    	}
			    	    	JSONArray ccEmails = emailInfo.optJSONArray("cc");
			    	    	if ( ccEmails != null && ccEmails.length() > 0 ) {
			    	    		String[] cc = new String[ccEmails.length()];
			    	    		for ( int i = 0; i < ccEmails.length(); i++ ) {
			    	    			cc[i] = ccEmails.optString(i);
			    	    		}
			    	    		mailIntent.putExtra(Intent.EXTRA_CC, cc);
			    	    	}
			    	    	JSONArray bccEmails = emailInfo.optJSONArray("bcc");
			    	    	if ( bccEmails != null && bccEmails.length() > 0 ) {
			    	    		String[] bcc = new String[bccEmails.length()];
			    	    		for ( int i = 0; i < bccEmails.length(); i++ ) {
			    	    			bcc[i] = bccEmails.optString(i);
			    	    		}
			    	    		mailIntent.putExtra(Intent.EXTRA_BCC, bcc);
			    	    	}
			    	    	// org.json optString returns "" for a missing key, so the subject and
			    	    	// body extras are always set, possibly empty.
			    	    	String subject = emailInfo.optString("subject");
			    	    	mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			    	    	String body = emailInfo.optString("body");
			    	    	boolean isHtml = emailInfo.optBoolean("html", false);
			    	    	if ( isHtml ) {
			    	    		mLogger_.debug("DocumentManagerPdfViewerUI : sendEmail() : setting body as html...");
			    	    		mailIntent.setType("text/html");
			    	    		// Html.fromHtml turns the markup into styled text, which goes into
			    	    		// EXTRA_TEXT in place of the raw string.
			    	    		Spanned parsedHtml = Html.fromHtml(body);
			    	    		mLogger_.debug("DocumentManagerPdfViewerUI : sendEmail() : setting body as html...");
			    	    		mailIntent.putExtra(Intent.EXTRA_TEXT, parsedHtml);
			    	    		mLogger_.debug("DocumentManagerPdfViewerUI : sendEmail() : setting body as html...done");
			    	    	} else {
			    	    		mLogger_.debug("DocumentManagerPdfViewerUI : sendEmail() : setting body as plain text...");
			    	    		mailIntent.putExtra(Intent.EXTRA_TEXT, body);
			    	    		mLogger_.debug("DocumentManagerPdfViewerUI : sendEmail() : setting body as plain text...");
			    	    	}
							
				            // The downloaded stream is written to the FileProvider folder and
				            // offered as a content URI; getContentUri closes the stream.
				            ArrayList<Uri> uris_ = getContentUri( is, fileName, mimeType );
				            mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris_);
							
							
				            // The chooser is started from the application context, not an
				            // activity.
				            Application.getContext().startActivity(Intent.createChooser(mailIntent, "Compose email..."));
				            // Both events are raised once the chooser is started; neither says
				            // whether an email was actually sent.
				            mComponent_.raiseEvent("emailSuccess", mDocumentUrl_, null);
				            mComponent_.raiseEvent("email", mDocumentUrl_, mDocumentMetaData_ );
				            mLogger_.debug("DocumentManagerPdfViewerUI : sendEmail() : end");
					    } catch ( Exception e) {
        					mLogger_.error("DocumentManagerPdfViewerUI : sendEmail() : exception %s", e);
	    					mComponent_.raiseEvent("emailFail", mDocumentUrl_, e.getMessage());
						} catch ( Error e) {
        					mLogger_.error("DocumentManagerPdfViewerUI : sendEmail() : error %s", e);
	    					mComponent_.raiseEvent("emailFail", mDocumentUrl_, e.getMessage());
						} finally {
				        	enableButton(button, active);
						}
	        			
	        		}
    				
    				public void onDownloadCancel( String errorMessage ) {
    				}
    			});

	}

	/**
	 * Prints the document.
	 */
	private void doPrint(
			final ImageButton button, 
			final Drawable active, 
			final Drawable inactive
	) {
		// Same download-then-act flow as doEmail, but the result is sent to the Android print
		// service. Work after the download is posted to the UI thread, and the button is enabled
		// again in the finally block there.
		mLogger_.debug("DocumentManagerPdfViewerUI :  doPrint() : begin");

		disableButton( button, inactive );

    	this.mDownloadManager_.download( 
    			mDocumentUrl_,
    			mDocumentMetaData_,
    			new DownloadManager.IDocumentDownloadListener() {

    				public void onSaveComplete( String downloadUrl, JSONObject savedDocment ) {
    				}	    	    			        	
    				// A download error re-enables the button and raises printFail with the error
    				// message.
    				public void onDownloadError( int statucCode, String errorMessage ) {
	                	enableButton(button, active);
    					mComponent_.raiseEvent("printFail", mDocumentUrl_, errorMessage);
    				}
    				public void onDownloadCancel( String errorMessage ) {
    				}
	        		public void onDownloadComplete( final int statusCode, final InputStream is, final Download download ) {
		                // The print call and the name lookups run on the UI thread, because the
		                // callback's own thread is not fixed.
		                Application.runOnUiThread(new Runnable() {
		            		public void run() {
		            			try {
									String fileContentType = download.getContentType();
									JSONObject metaData = download.getMetaData();
							    	String remoteDisplayName = download.getRemoteFileName();
					    	    	String fileName = getDisplayName( remoteDisplayName );
							    	if ( StringUtil.isBlankOrNull(fileName) ) {
							    		fileName = getFileName( download );
							    	}
							    	if ( StringUtil.isBlankOrNull(fileName) ) {
							    		fileName = "Document.pdf";
							    	}
					    	    	String mimeType = getMimeType( fileName, fileContentType, metaData );
							    	
					    			// The job name drops everything from the first dot: "Claim
					    			// Summary.v2.pdf" becomes "Claim Summary".
					    			String documentName = stripFileExtension(fileName);
					    			mLogger_.debug("DocumentManagerPdfViewerUI : doPrint() : documentName = %s mimeType = %s", documentName, mimeType );
					    			PrintManager printManager = (PrintManager) Application.getContext()
					    			        .getSystemService(Context.PRINT_SERVICE);
									// PrintPdfAdapter gets the downloaded stream directly, so no
									// copy goes to the FileProvider folder. The resolved file name
									// is the print job's name, and default print attributes are
									// used.
									printManager.print(fileName, new PrintPdfAdapter(documentName, is),
												new PrintAttributes.Builder().build());
		
					    			// printSuccess means the print job was handed to PrintManager,
					    			// not that anything was printed.
					    			mComponent_.raiseEvent("printSuccess", mDocumentUrl_, "success");
							    } catch (Exception e ) {
		        					mLogger_.error("DocumentManagerPdfViewerUI : doPrint() : exception %s", e);
			    					mComponent_.raiseEvent("printFail", mDocumentUrl_, e.getMessage());
								} catch ( Error err ) {
		        					mLogger_.error("DocumentManagerPdfViewerUI : doPrint() : error %s", err);
			    					mComponent_.raiseEvent("printFail", mDocumentUrl_, err.getMessage());
								} finally {
						        	enableButton(button, active);
								}
						    	mLogger_.debug("DocumentManagerPdfViewerUI :  doEmail() : end");
			            	}		        	        			
					    });
	        		}
    			});
	}
	
	/**
	 * Opens the Document outside. The component's openOutside event passes no button.
	 */
	public void doOpenOutside( final ImageButton button, final Drawable active, final Drawable inactive ) {
		// Downloads the document, writes it to the FileProvider folder, and starts an ACTION_VIEW
		// chooser for it with read permission granted. As the existing comment says, the public
		// API may pass a null button; disableButton and enableButton then do nothing.
		mLogger_.debug("DocumentManagerPdfViewerUI :  doOpenOutside() : begin");

		disableButton( button, inactive );

    	this.mDownloadManager_.download( 
    			mDocumentUrl_,
    			mDocumentMetaData_,
    			new DownloadManager.IDocumentDownloadListener() {

    				public void onSaveComplete( String downloadUrl, JSONObject savedDocment ) {
    				}	    	    			        	
    				// A download error re-enables the button and raises openOutsideFail with the
    				// download manager's message.
    				public void onDownloadError( int statucCode, String errorMessage ) {
	                	enableButton(button, active);
    					mComponent_.raiseEvent("openOutsideFail", mDocumentUrl_, errorMessage);
    				}

	        		public void onDownloadComplete( final int statusCode, final InputStream is, final Download download ) {
	        			try {
					    	mLogger_.debug("DocumentManagerPdfViewerUI : doOpenOutside() : end");

					    	String remoteFileName = download.getRemoteFileName();
	        				String contentType = download.getContentType();
	        		    	// File names fall back the same way as in doEmail: display name, then
	        		    	// getFileName, then "Document.pdf".
	        		    	String fileName = getDisplayName( remoteFileName );
			    	    	if ( StringUtil.isBlankOrNull(fileName) ) {
			    	    		fileName = getFileName( download );
			    	    	}
			    	    	if ( StringUtil.isBlankOrNull(fileName) ) {
			    	    		fileName = "Document.pdf";
			    	    	}
	        				
	        		    	String mimeType = getMimeType( fileName, contentType, download.getMetaData() );
	        			
	        				// Only the first URI is used; getContentUri returns exactly one when
	        				// it succeeds and throws otherwise.
	        				ArrayList<Uri> uris_ = getContentUri( is, fileName, mimeType );
							
	        				Intent intent = new Intent(Intent.ACTION_VIEW);
	        		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	        		    	
	        		    	// The computed MIME type only names the written file; the view intent
	        		    	// is always typed as PDF.
	        		    	mimeType = "application/pdf";
	        		    	intent.setType( mimeType );
	        		    	intent.setData( uris_.get(0) );
	        				// The read grant lets the receiving app open the content URI without
	        				// access to this app's files directory.
	        				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        		    	intent.putExtra(Intent.EXTRA_SUBJECT, fileName);


	        				Application.getContext().startActivity(Intent.createChooser(intent,"Open file..."));

	        				mComponent_.raiseEvent("openOutsideSuccess", mDocumentUrl_, "success");

				    	mLogger_.debug("DocumentManagerPdfViewerUI : doOpenOutside() : end");
				    } catch ( Exception e) {
				    	mLogger_.error("DocumentManagerPdfViewerUI : doOpenOutside() : error %s", e);
    					mComponent_.raiseEvent("openOutsideFail", mDocumentUrl_, "success");
					} catch ( Error err ) {
				    	mLogger_.error("DocumentManagerPdfViewerUI : doOpenOutside() : error %s", err);
    					mComponent_.raiseEvent("openOutsideFail", mDocumentUrl_, "success");
					} finally {
			        	enableButton(button, active);
					}
				    	          		
	        			
	        		}
    				
    				public void onDownloadCancel( String errorMessage ) {
    				}
    			});

	}

	/**
	 * Shares the Document outside.
	 */
	private void doShareOutside( final ImageButton button, final Drawable active, final Drawable inactive ) {
		// Downloads the document, copies it into the FileProvider folder, and starts an
		// ACTION_SEND_MULTIPLE chooser with the copy as EXTRA_STREAM and the file name as subject.
		// The button is enabled again in the finally block or on a download error.
		mLogger_.debug("DocumentManagerPdfViewerUI :  doShareOutside() : begin");

		disableButton( button, inactive );

    	this.mDownloadManager_.download( 
    			mDocumentUrl_,
    			mDocumentMetaData_,
    			new DownloadManager.IDocumentDownloadListener() {

    				public void onSaveComplete( String downloadUrl, JSONObject savedDocment ) {
    				}	    	    			        	
    				// A download error re-enables the button and raises shareOutsideFail with the
    				// download manager's message.
    				public void onDownloadError( int statucCode, String errorMessage ) {
	                	enableButton(button, active);
    					mComponent_.raiseEvent("shareOutsideFail", mDocumentUrl_, errorMessage);
    				}

	        		public void onDownloadComplete( final int statusCode, final InputStream is, final Download download ) {
	        			try {
					    	mLogger_.debug("DocumentManagerPdfViewerUI : doShareOutside() : begin");
	        				
					    	String remoteFileName = download.getRemoteFileName();
	        				String contentType = download.getContentType();
	        		    	String fileName = getDisplayName( remoteFileName );
			    	    	if ( StringUtil.isBlankOrNull(fileName) ) {
			    	    		fileName = getFileName( download );
			    	    	}
			    	    	if ( StringUtil.isBlankOrNull(fileName) ) {
			    	    		fileName = "Document.pdf";
			    	    	}
	        				
	        		    	String mimeType = getMimeType( fileName, contentType, download.getMetaData() );
	        			
	        		    	Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	        		    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	        		    	// Unlike email, the share intent uses the document's own MIME type, so
	        		    	// the chooser lists apps that accept that type.
	        		    	intent.setType(mimeType);
	        		    	intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
	        				
	        		        ArrayList<Uri> uris_ = getContentUri( is, fileName, mimeType );
	        		        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris_);
	        				
	        				Application.getContext().startActivity(Intent.createChooser(intent,"Share file..."));

	        				// The success event is raised once the chooser is started; whether the
	        				// user completed the share is not known here.
	        				mComponent_.raiseEvent("shareOutsideSuccess", mDocumentUrl_, "success");

				    	mLogger_.debug("DocumentManagerPdfViewerUI : doShareOutside() : end");
				    } catch ( Exception e) {
				    	mLogger_.error("DocumentManagerPdfViewerUI : doShareOutside() : error %s", e);
    					mComponent_.raiseEvent("shareOutsideFail", mDocumentUrl_, "success");
					} catch ( Error err ) {
				    	mLogger_.error("DocumentManagerPdfViewerUI : doShareOutside() : error %s", err);
    					mComponent_.raiseEvent("shareOutsideFail", mDocumentUrl_, "success");
					} finally {
			        	enableButton(button, active);
					}
				    	          		
	        			
	        		}
    				
    				public void onDownloadCancel( String errorMessage ) {
    				}
    			});

	}

	/**
	 * Captures a screenshot of the document through the document webview.
	 */
	private void doWebviewScreenshot( final ImageButton button, final Drawable active, final Drawable inactive ) {
		mLogger_.debug("DocumentManagerPdfViewerUI :  doScreenshot() : begin");
		disableButton(button, inactive);
		this.mWebview_.screenshot( new DocumentWebView.IDocumentScreenshotListener() {
			public void onScreenshotSuccess( byte[] imageData ) {
				mLogger_.debug("DocumentManagerPdfViewerUI :  doScreenshot()#onScreenshotSuccess : success");
	        	enableButton(button, active);
				mComponent_.raiseEvent("screenshotImageData", mDocumentUrl_, imageData);
				mComponent_.raiseEvent("screenshotSuccess", mDocumentUrl_, imageData);
			}
			public void onScreenshotError( String error ) {
				mLogger_.error("DocumentManagerPdfViewerUI :  doScreenshot()#onScreenshotError : failed to capture screenshot : %s", error);
	        	enableButton(button, active);
				mComponent_.raiseEvent("screenshotFail", mDocumentUrl_, error);
			}
		});
	}
	
	private void doScreenshot( final ImageButton button, final Drawable active, final Drawable inactive ) {
		// Called from the worker thread started by the screenshot button. All view access is
		// posted to the UI thread, because Android views may only be drawn and read there. The
		// button is enabled again in the finally block, whatever the outcome.
		mLogger_.debug("DocumentManagerPdfViewerUI :  doScreenshot() : begin");

		Application.runOnUiThread( new Runnable() {
            @Override
	        public void run() {
				try {
					
					// When the host view is a LinearLayout wrapper, its first child is captured;
					// otherwise, or when that child is null, the activity's content view is
					// captured instead.
					View v1 = null;
					if ( mDocumentWebview_ instanceof LinearLayout ) {
						v1  = ((LinearLayout)mDocumentWebview_).getChildAt(0);
					}
					if ( v1 == null) {
						mLogger_.debug("DocumentManagerPdfViewerUI :  doScreenshot() : mDocumentWebview_ is null, reading activity contentView.");
						v1 = Application.getDelegateContext().findViewById(android.R.id.content);
					}
					// A WebView is captured with capturePicture, which records the whole page
					// content, not only the visible part, and is encoded as JPEG at quality 90.
					if ( v1 != null && v1 instanceof WebView ) {
						mLogger_.debug("DocumentManagerPdfViewerUI : doScreenshot() : capturing webview screenshot...");
						WebView webview = (WebView)v1;
			            Picture picture = webview.capturePicture();
			            Bitmap b = Bitmap.createBitmap( picture.getWidth(), 
			            						picture.getHeight(), Bitmap.Config.ARGB_8888);
			            Canvas c = new Canvas( b );

			            picture.draw( c );
			            ByteArrayOutputStream stream = new ByteArrayOutputStream();
					    b.compress(Bitmap.CompressFormat.JPEG, 90, stream);
						byte[] screenshotData = stream.toByteArray();
    					// The bitmap is recycled only after compress has copied its pixels into
    					// the byte array, which the events below carry.
    					FileUtils.closeQuitely( stream, mLogger_ );
					    b.recycle();

					    mLogger_.debug("DocumentManagerPdfViewerUI : doScreenshot() : capturing webview screenshot...done");
					    
						// Both events carry the same JPEG bytes: screenshotImageData first, then
						// screenshotSuccess.
						mComponent_.raiseEvent("screenshotImageData", mDocumentUrl_, screenshotData);
						mComponent_.raiseEvent("screenshotSuccess", mDocumentUrl_, screenshotData);
						Toast.makeText(Application.getDelegateContext(), "Screenshot captured", Toast.LENGTH_SHORT).show();
					} else if ( v1 != null ) {
						// Any other view is captured from its drawing cache, which holds only what
						// is laid out on screen, and encoded as JPEG at quality 100.
						mLogger_.debug("DocumentManagerPdfViewerUI : doScreenshot() : capturing screenshot...");
						v1.setDrawingCacheEnabled(true);
						// The cache bitmap is copied before the cache is turned off, because
						// turning it off frees that bitmap.
						Bitmap bm = Bitmap.createBitmap( v1.getDrawingCache() );
						v1.setDrawingCacheEnabled(false);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
					    bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] screenshotData = stream.toByteArray();
    					FileUtils.closeQuitely( stream, mLogger_ );
					    bm.recycle();

					    mLogger_.debug("DocumentManagerPdfViewerUI : doScreenshot() : capturing screenshot...done");
					    
						mComponent_.raiseEvent("screenshotImageData", mDocumentUrl_, screenshotData);
						mComponent_.raiseEvent("screenshotSuccess", mDocumentUrl_, screenshotData);
						Toast.makeText(Application.getDelegateContext(), "Screenshot captured", Toast.LENGTH_SHORT).show();
					} else {
						// Reached only when no view could be found; no toast is shown in this
						// case.
						mComponent_.raiseEvent("screenshotFail", mDocumentUrl_, "Failed to capture screenshot. Unable to get view.");
					}
		        	
		        } 
				catch ( Exception e ) 
				{
	    			mLogger_.error("DocumentManagerPdfViewerUI : doScreenshot : getScreenShot() : Failed to capturing screenshot : exception %s", e );
	    			mLogger_.error(e);
        			mComponent_.raiseEvent("screenshotFail", mDocumentUrl_, e.getMessage());
					Toast.makeText(Application.getDelegateContext(), "Screenshot capture failed", Toast.LENGTH_SHORT).show();
				}
				catch( Error err )
				{
	    			mLogger_.error("DocumentManagerPdfViewerUI : doScreenshot() : error %s", err );
        			mComponent_.raiseEvent("screenshotFail", mDocumentUrl_, err.getMessage());
					Toast.makeText(Application.getDelegateContext(), "Screenshot capture failed", Toast.LENGTH_SHORT).show();
				}
				finally
				{
		        	enableButton(button, active);
				}
				mLogger_.debug("DocumentManagerPdfViewerUI :  doScreenshot() : end");
			}
		});
	}
			
	
	private void disableButton( final ImageButton button, final Drawable drawable ) {
	    // Posts to the UI thread, then turns the button off and shows the given icon. Any
	    // exception is swallowed, so a null button or drawable leaves this as a no-op instead of
	    // crashing the UI thread.
	    Application.runOnUiThread( new Runnable() {
            @Override
		        public void run() {
		        	try {
		        		button.setEnabled(false);
		        		button.setImageDrawable(drawable);
		        	}
		        	catch ( Exception e ) { }
		        	catch ( Error err ) { }
		        	
		        }
		   } );		
	}
	
	private void enableButton( final ImageButton button, final Drawable drawable ) {
	    // The mirror of disableButton: posted to the UI thread, it turns the button back on with
	    // the given icon, and a null button is ignored.
	    Application.runOnUiThread( new Runnable() {
            @Override
		        public void run() {
		        	try {
		        		button.setEnabled(true);
		        		button.setImageDrawable(drawable);
		        	}
		        	catch ( Exception e ) { }
		        	catch ( Error err ) { }
		        	
		        }
		   } );		
	}
	
	// Reads the display name from the app metadata, falling back to the document's display name.
   private  String getDocumentFileName(String remoteFileName) {
	   	// Asks DocumentHelper for a display name in the document's appMetadata, with
	   	// remoteFileName as the fallback it is given. When that comes back blank, it uses
	   	// getDisplayName, which prefers mDisplayName_.
	   	JSONObject metaData = mDocumentMetaData_ != null ? mDocumentMetaData_ : new JSONObject();
		JSONObject appMetaData = metaData.optJSONObject("appMetadata" );
    	String fileName = DocumentHelper.readDisplayName( appMetaData, remoteFileName );
    	if ( StringUtil.isBlankOrNull(fileName) ) {
    		fileName = getDisplayName(mDisplayName_);
    	}
		return fileName;
	}
   
   private String getFileName( Download download ) {
	   
	   // Builds a file name for a download when no display name exists. It starts from the remote
	   // file name or the document's metadata name, finds an extension from the MIME type or the
	   // URL, and as a last resort makes up a temporary name.
	   mLogger_.debug("DocumentManagerPdfViewerUI :  getFileName() : begin");
	   	String remoteFileName = download.getRemoteFileName();
		String contentType = download.getContentType();
	   	// A blank remote name is replaced by the document-level name before the lookup below.
	   	if ( StringUtil.isBlankOrNull(remoteFileName) ) {
	   		remoteFileName = getDocumentFileName( mDisplayName_ );
    	}
	   	String fileName = getDocumentFileName( remoteFileName );  
		JSONObject metaData = download.getMetaData();
		metaData = metaData != null ? metaData : new JSONObject();
		JSONObject appMetaData = metaData.optJSONObject("appMetadata" );
   		// The MIME type comes from the download's appMetadata, with the response content type
   		// passed to DocumentHelper as the fallback.
   		String mimeType = DocumentHelper.readMimeType( appMetaData, contentType );
   		String fileExt = DocumentHelper.getFileExtension( fileName, mimeType, mLogger_ );
 		// With no extension from the name or MIME type, the extension is read from the document
 		// URL, with ".pdf" as the default.
 		if ( StringUtil.isBlankOrNull(fileExt) ) {
 			// fall back to reading from URL.
 			fileExt = DocumentHelper.getFileExtensionForUrl( mDocumentUrl_, ".pdf", mLogger_ );
 		} else if ( fileExt.indexOf(".") == -1 ) {
 			// A bare extension gets a leading dot: "pdf" becomes ".pdf".
 			fileExt = "." + fileExt;
 		}
 		
 		if ( StringUtil.isBlankOrNull(fileName) ) {
 			// The temporary name joins "temp_", a timestamp ID and the extension. It is offered as
 			// the prefix for a URL-based name and used as is when that lookup also fails.
 			String tempName = "temp_" + DocumentHelper.getTimestampID() + fileExt;
 	    	String displayName = tempName;
 			fileName = DocumentHelper.getFileNameFromUrl( mDocumentUrl_, displayName, mLogger_ );
 			if ( StringUtil.isBlankOrNull(fileName) ) {
 				fileName = tempName;
 			}
	    	mLogger_.debug("DocumentManagerPdfViewerUI :  saveDocument() : unable to find displayName : assigning temporary name : " + fileName );
 		}

 		mLogger_.debug("DocumentManagerPdfViewerUI :  getFileName() : end : fileName=%s", fileName);
 		return fileName;
   }

   private String getMimeType( String fileName, String contentType, JSONObject metaData ) {
	   // The MIME type comes from metaData.appMetadata together with the content type; when that
	   // is blank, it is guessed from the file name.
	   mLogger_.debug("DocumentManagerPdfViewerUI :  getMimeType() : begin");
	   	JSONObject appMetaData = metaData != null ? metaData : new JSONObject();
		appMetaData = appMetaData.optJSONObject("appMetadata" );
   		String mimeType = DocumentHelper.readMimeType( appMetaData, contentType );
   		if ( StringUtil.isBlankOrNull(mimeType) ) {
   			mimeType = DocumentHelper.getMimeType( fileName, mLogger_ );
   		}
 		mLogger_.debug("DocumentManagerPdfViewerUI :  getMimeType() : end");
 		return mimeType;
   }		
   	private static String getFileNameFromPath(String aFilePath)
   	{
   		String fileName = null;
   		if ( aFilePath != null && aFilePath.trim().length() > 0 ) {
		   		String thePath = aFilePath;
		   		if ( thePath.endsWith("/") )
		   		{
		   			thePath = thePath.substring(0,thePath.length() - 2);
		   		}
		   		int lIdx = thePath.lastIndexOf('/');
		   		fileName = lIdx != -1 ? thePath.substring(lIdx+1): thePath;
		}
	    	return fileName;
	}
   private static String stripFileExtension(String fileName) {
   	// Callers pass a resolved, non-blank name, because a null from getFileNameFromPath would fail
   	// at indexOf. The check idx > 0 leaves names that start with a dot, such as ".pdf", as they
   	// are.
   	fileName = getFileNameFromPath(fileName);
   	int idx = fileName.indexOf('.');
   	if(idx > 0)
   	{
   		fileName = fileName.substring(0,idx);
   	}
   	return fileName;
   }
	private ArrayList<Uri>  getContentUri( InputStream is, String fileName, String mimeType ) throws Exception {
		// Copies the stream into a file named fileName inside the FileProvider folder and returns
		// a one-element list with its content URI. The stream is closed in the finally block on
		// success and on failure.
		try {
            ArrayList<Uri> uris_ = new ArrayList<Uri>();

    		mLogger_.debug("DocumentManagerPdfViewerUI : getContentUri() : begin : fileName=%s", fileName);

	        File directory = getFileProviderFolder();
	        // When the folder is null, the File is relative to the process working directory, and
	        // the canonical base path is taken from new File("") to match.
	        File file = new File(directory, fileName);
	        String basePath = ( directory != null ? directory : new File("") ).getCanonicalPath();
	        // The trailing separator stops a sibling folder that shares the prefix, such as
	        // "shared2" next to "shared", from passing the check below.
	        if ( !basePath.endsWith(File.separator) ) {
	        	basePath = basePath + File.separator;
	        }
	        // Names that resolve outside the folder are rejected: "../notes.pdf" resolves to the
	        // parent folder, fails the prefix test, and throws before anything is written.
	        if ( !file.getCanonicalPath().startsWith(basePath) ) {
	        	throw new Exception("Invalid file name: " + fileName);
	        }
            // An existing file with the same name is overwritten.
            FileOutputStream fous = new FileOutputStream(file);
            int len;
            byte dataBuff[] = new byte[1024];
            // InputStream.read returns -1 at end of stream, which ends the loop; a read of 0 bytes
            // also ends it.
            while((len = is.read(dataBuff))>0) {
            	fous.write(dataBuff, 0, len);
            }
            fous.flush();
            fous.close();
            // The authority is checked only after the file is written, so a missing property
            // throws but leaves the copy on disk.
            String fileProviderAuthority_ = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY);
            if ( fileProviderAuthority_ != null && fileProviderAuthority_.trim().length() > 0 ) {
            	
            	// The file has to lie under a path that the FileProvider declared for this
            	// authority, or getUriForFile throws IllegalArgumentException.
            	Uri contentUri = FileProvider.getUriForFile(
            			Application.getContext(), 
            			fileProviderAuthority_,
            			file);
                uris_.add( contentUri);
        		mLogger_.debug("DocumentManagerPdfViewerUI : getContentUri() : uri = %s", contentUri.toString());
            } else {
            	throw new Exception("Failed to perform email attachment as 'file.provider.authority' property is missing in CuemeConfigurator properties.");
            }

            return uris_;
            
        
		} finally {
			// Closing here frees the download stream even when the path check or the authority
			// lookup throws.
			if ( is != null ) {
				try {
					is.close();
				} catch ( Exception e ) {
					
				}
			}
			
		}
	}
	private File getFileProviderFolder() {
		// Returns a folder under the app's internal files directory named by the authority-path
		// property, creating it when it does not exist. When the property is blank, or an
		// exception is thrown, it logs and returns null, and getContentUri then works relative to
		// the process working directory.
		try {
			String authorizedFileProviderPath = PropertyReader.getProperty(FILE_PROVIDER_AUTHORITY_PATH);
	        if ( authorizedFileProviderPath != null && authorizedFileProviderPath.trim().length() > 0 ) {
		        File folder = null;
				Context context = Application.getContext();
		        File dirFile = new File(context.getFilesDir(), authorizedFileProviderPath);
		        if (!dirFile.exists()) {
		        	// The mkdirs result is not checked; if it fails, writing the file fails later
		        	// in getContentUri.
		        	dirFile.mkdirs();
		        }
		        folder = dirFile;
		        return folder;
	        }
		} catch ( Exception e ) {
			mLogger_.error("LaunchAppComponent : getFileProviderFolder() : creating file provider path folder...exception %s", e );
		}
        
		return null;
	}

	/**
	 * This viewer keeps no state that needs releasing when hidden, so the method does nothing.
	 */
	@Override
	public void hide() {
	}

	/**
	 * Nothing is released in hide, so there is nothing to rebuild here.
	 */
	@Override
	public void restore() {
	}
	
	private static class id {
		public final static int toolbarRoot_id = R.id.docmgr_toolbar_root;
		public final static int toolbar_id = com.cydara.mmi.ink.res.R.id.button_retake;
		public final static int toolbar_save_id = com.cydara.mmi.ink.res.R.id.button_preview;
		public final static int toolbar_open_id = R.id.docmgr_toolbar_open;
		public final static int toolbar_ink_id = R.id.docmgr_toolbar_ink;
		public final static int toolbar_email_id = R.id.docmgr_toolbar_email;
		public final static int toolbar_screenshot_id = R.id.docmgr_toolbar_screenshot;
		public final static int toolbar_print_id = R.id.docmgr_toolbar_print;
		public final static int toolbar_share_id = R.id.docmgr_toolbar_share;
		public final static int toolbar_close_id = com.cydara.mmi.ink.res.R.id.image_logo;
		public final static int toolbar_text_id = com.cydara.mmi.ink.res.R.id.inkcanvas_preview;
	}

}
