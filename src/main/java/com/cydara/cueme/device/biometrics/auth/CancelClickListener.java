package com.cydara.cueme.device.biometrics.auth;

import android.view.View;

/**
 * Cancel click listener: notifies the cancel callback, or cancels the fingerprint dialog when there is none.
 *
 */
final class CancelClickListener implements View.OnClickListener {
	private FingerprintDialog dialog;

	CancelClickListener(FingerprintDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.logger.debug("FingerprintDialog : fingerprintCancelButton#setOnClickListener() : canceling fingerprint.");

		// With a listener, the dialog stays open and closing it is left to the callback.
		if (dialog.listener != null) {
			dialog.listener.onFingerprintDialogCanceled(true);

		} else {
			// With no listener, cancel closes the dialog.
			dialog.cancel();
		}
	}

}
