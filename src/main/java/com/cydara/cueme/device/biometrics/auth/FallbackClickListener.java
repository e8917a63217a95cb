package com.cydara.cueme.device.biometrics.auth;

import android.view.View;

/**
 * Notifies the fallback callback, or cancels the dialog when there is none.
 *
 */
final class FallbackClickListener implements View.OnClickListener {
	private FingerprintDialog dialog;

	FallbackClickListener(FingerprintDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {

		dialog.logger.debug("FingerprintDialog : fallbackButton#setOnClickListener() : fallback button clicked.");
		// Same rule as cancel: a listener takes over, otherwise the dialog is cancelled.
		if (dialog.listener != null) {
			dialog.listener.onFingerprintDialogFallback(true);

		} else {
			dialog.cancel();
		}

	}
}
