/*
 * Builds the viewer's screen: a vertical layout with a toolbar (a close button and a one-line page
 * title) above a frame that holds the document web view. The delegate must be set before
 * startRender and before any event, since the logger comes from it. The web view must be given
 * before startRender to be placed. The close button asks the delegate to close this viewer, and
 * setTitle events from the page fill in the title.
 */
package com.cydara.mmi.docmanager.ui.web;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydara.mmi.docmanager.ui.IDocumentManagerUI;
import com.cydara.mmi.docmanager.ui.IDocumentManagerUIDelegate;
import com.cydara.mmi.log.Logger;

/**
 * The viewer for documents that are not PDF (web pages, images, text): a toolbar with a close
 * button and the page title above the document web view.
 */
public class DocumentManagerWebViewerUI implements IDocumentManagerUI {

	private IDocumentManagerUIDelegate mDocumentManagerDelegate_ = null;
	private View mDocumentWebview_ = null;
	private Logger mLogger_ = null;

	private LinearLayout mToolbar_ = null;
	private TextView mPageTitle_ = null;

	public DocumentManagerWebViewerUI() {
	}

	@Override
	public void setDocumentManagerUIDelegate(IDocumentManagerUIDelegate delegate) {
		this.mDocumentManagerDelegate_ = delegate;
		// Every other method logs through this logger, so it stays null, and they fail, until a
		// delegate is set.
		this.mLogger_ = delegate.getLogger("com.cydara.mmi.docmanager");
	}

	@Override
	public void setDocumenetManagerWebview(View documentWebview) {
		// Only startRender reads this, so a view set after rendering is not shown.
		this.mDocumentWebview_ = documentWebview;
	}

	@Override
	public View startRender(Context activityContext) {
		mLogger_.debug("DocumentManagerWebViewerUI : startRender() : begin");
		LinearLayout mainLayout = new LinearLayout(activityContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mToolbar_ = new LinearLayout(activityContext);
		mToolbar_.setOrientation(LinearLayout.HORIZONTAL);
		mToolbar_.setGravity(Gravity.CENTER_VERTICAL);
		mToolbar_.setBackgroundColor(Color.WHITE);

		Button close = new Button(activityContext);
		close.setText("Close");
		close.setAllCaps(false);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mLogger_.debug("DocumentManagerWebViewerUI : toolbar()#closeButton :  closing document viewer...");
				// Passes this viewer so the delegate knows which UI to close.
				mDocumentManagerDelegate_.closeDocument(DocumentManagerWebViewerUI.this);
			}
		});
		mToolbar_.addView(close, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mPageTitle_ = new TextView(activityContext);
		mPageTitle_.setTextColor(Color.BLACK);
		mPageTitle_.setMaxLines(1);
		mPageTitle_.setGravity(Gravity.CENTER);
		// Width 0 with weight 1 gives the title all the toolbar width left after the close button.
		mToolbar_.addView(mPageTitle_, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		mainLayout.addView(mToolbar_, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		FrameLayout layoutWebView = new FrameLayout(activityContext);
		// With no web view set, the frame below the toolbar stays empty.
		if (mDocumentWebview_ != null) {
			layoutWebView.addView(mDocumentWebview_);
		}
		mainLayout.addView(layoutWebView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mLogger_.debug("DocumentManagerWebViewerUI : startRender() : end");
		return mainLayout;
	}

	@Override
	public void hideToolbar() {
		// The toolbar exists only after startRender. INVISIBLE keeps its space, so the web view
		// does not move up.
		this.mToolbar_.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showToolbar() {
		this.mToolbar_.setVisibility(View.VISIBLE);
	}

	/** Shows the page title the web view reports; other page events are only logged. */
	@Override
	public void handleUIEvent(String target, String data) {
		mLogger_.debug("DocumentManagerWebViewerUI : handleUIEvent() : target=" + target + " data=" + data);
		// The null check drops titles that arrive before startRender has built the title view.
		if ("setTitle".equals(target) && mPageTitle_ != null) {
			mPageTitle_.setText(data);
		}
	}

	@Override
	public void hide() {
	}

	@Override
	public void restore() {
	}
}
