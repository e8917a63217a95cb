/*
 * Logs a click on the cancel button, then reports it to the owner's delegate through viewClosed.
 */
package com.cydara.mmi.signature.shell;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

	private DefaultSignatureUI owner;

	CancelClickListener(DefaultSignatureUI owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.logger.debug("DefaultSignUI : cancelling signature!.");
		owner.delegate.viewClosed();
	}
}
