/*
 * Shows the view of the DocumentManagerComponent passed in through the params map, and closes that
 * component's document when the activity is destroyed.
 */
package com.cydara.mmi.docmanager.support;

import android.view.View;

import com.cydara.mmi.docmanager.DocumentManagerComponent;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity that shows the content view of a {@link DocumentManagerComponent}.
 * 
 */
public class DocumentManagerViewActivity extends CuemeActivity {
	private Logger mLogger_ = null;
	private DocumentManagerComponent mComponent_ = null;

	@Override
	protected void onCreate(HashMap<String, Object> params) {
		// The params map must carry "logger", because the next debug call and later lifecycle
		// methods use it.
		mLogger_ = (Logger) params.get("logger");
		mComponent_ = (DocumentManagerComponent) params.get("component");
		mLogger_.debug("DocumentManagerViewActivity : onCreate() : begin");

		JSONObject config = (JSONObject) params.get("config");

		mLogger_.debug("DocumentManagerViewActivity : onCreate() : setting content view...config="
				+ config);

		View contentView = mComponent_.getContentView(this, getActivity(),
				config);

		setContentView(contentView);
		// The same view is also handed to saveContainerView.
		saveContainerView(contentView);

		mLogger_.debug("DocumentManagerViewActivity : onCreate() : setting content view...done");

		mLogger_.debug("DocumentManagerViewActivity : onCreate() : end");
	}

	@Override
	protected void onDestroy() {
		mLogger_.debug("DocumentManagerViewActivity : onDestroy() : begin");
		if (mComponent_ != null) {
			// The document is closed before super.onDestroy runs.
			mComponent_.closeDocument();
		}
		super.onDestroy();
		mLogger_.debug("DocumentManagerViewActivity : onDestroy() : end");
	}
	
	
	@Override
	public void finishActivity()
	{
        mLogger_.debug("DocumentManagerViewActivity : finishActivity() : begin");
        super.finish();
        mLogger_.debug("DocumentManagerViewActivity : finishActivity() : end");
	}
}
