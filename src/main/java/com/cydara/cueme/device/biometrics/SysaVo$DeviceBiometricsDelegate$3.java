package com.cydara.cueme.device.biometrics;

/**
 * Shows that the fingerprint was not recognized and offers the fallback button.
 */
class SysaVo$DeviceBiometricsDelegate$3 implements Runnable {

	private SysaVo.DeviceBiometricsDelegate delegate;

	SysaVo$DeviceBiometricsDelegate$3(SysaVo.DeviceBiometricsDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void run() {

		// The dialog may already be cancelled and nulled, so a late callback is ignored.
		if (delegate.dialog != null) {

			delegate.dialog.showErrorMessageWithCallback("Fingerprint not recognized, please try again.", false);
			delegate.dialog.showFallbackButton2(true);
		}
	}
}
