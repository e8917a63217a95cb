/*
 * Handles a reset click by returning the owner's save and reset buttons to their disabled gray
 * icons, then asking the delegate to clear the signature. It requires startRender to have created
 * both buttons.
 */
package com.cydara.mmi.signature.shell;

import android.view.View;

final class ResetClickListener implements View.OnClickListener {

	private DefaultSignatureUI owner;

	ResetClickListener(DefaultSignatureUI owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.logger.debug("DefaultSignUI : resetting signature pad!.");
		owner.saveButton.setImageDrawable(owner.saveDisabledIcon);
		owner.saveButton.setEnabled(false);
		owner.resetButton.setImageDrawable(owner.resetDisabledIcon);
		owner.resetButton.setEnabled(false);
		owner.delegate.clearSignature();
	}
}
