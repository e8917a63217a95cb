package com.cydara.cueme.device.biometrics.auth;

//Notifies the cancel callback or resets the message to the default text

final class ErrorResetTask implements Runnable {

	private FingerprintDialog dialog;
	private boolean notifyCancel = false;

	ErrorResetTask(FingerprintDialog dialog, boolean notifyCancel) {
		this.dialog = dialog;
		this.notifyCancel = notifyCancel;
	}

	@Override
	public final void run() {
		// notify the callback if requested and available, otherwise reset the message
		if (notifyCancel && dialog.listener != null) {
			// false tells the callback the cancel came from this task and not from the button.
			dialog.listener.onFingerprintDialogCanceled(false);

		} else {
			dialog.resetMessage();
		}

	}

}
