package com.cydara.cueme.device.biometrics.auth;

/**
 * Used to reset message after displaying error.
 *
 */
final class ResetMessageTask implements Runnable {

	private FingerprintDialog dialog;

	ResetMessageTask(FingerprintDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		// Runs on the UI thread through postDelayed, and it needs the status view to exist when it
		// fires.
		dialog.resetMessage();
	}

}
