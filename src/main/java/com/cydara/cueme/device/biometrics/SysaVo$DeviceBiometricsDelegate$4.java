package com.cydara.cueme.device.biometrics;

/**
 * Shows the given message as an error in the dialog.
 */
class SysaVo$DeviceBiometricsDelegate$4 implements Runnable {

	private SysaVo.DeviceBiometricsDelegate delegate;

	private CharSequence message;

	SysaVo$DeviceBiometricsDelegate$4(SysaVo.DeviceBiometricsDelegate delegate,
			CharSequence message) {
		this.delegate = delegate;
		this.message = message;
	}

	@Override
	public void run() {

		// Concatenating with an empty string turns a null message into the text "null" instead of
		// failing.
		if (delegate.dialog != null) {

			delegate.dialog.showErrorMessage("" + message);
		}
	}
}
