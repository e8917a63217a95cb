package com.cydara.cueme.device.biometrics.auth;

/**
 * Notifies the cancel callback after the success message is displayed.
 *
 */
final class SuccessTask implements Runnable {

	private FingerprintDialog dialog;
	private boolean notifyCancel = false;

	SuccessTask(FingerprintDialog dialog, boolean notifyCancel) {
		this.dialog = dialog;
		this.notifyCancel = notifyCancel;
	}

	@Override
	public final void run() {
		// With no listener, nothing happens and the success message stays on screen.
		if (notifyCancel) {
			// notify the callback if available
			if (dialog.listener != null) {
				dialog.listener.onFingerprintDialogCanceled(false);
			}

		}

	}

}
