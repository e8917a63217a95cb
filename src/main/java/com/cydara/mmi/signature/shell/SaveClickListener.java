/*
 * Handles a save click by logging it and passing the request to the owner's delegate through
 * saveSignature.
 */
package com.cydara.mmi.signature.shell;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

	private DefaultSignatureUI owner;

	SaveClickListener(DefaultSignatureUI owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.logger.debug("DefaultSignUI : saving signature.");
		owner.delegate.saveSignature();
	}
}
