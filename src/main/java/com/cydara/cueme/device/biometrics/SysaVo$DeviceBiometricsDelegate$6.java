package com.cydara.cueme.device.biometrics;

/**
 * Shows that the fingerprint was recognized.
 */
class SysaVo$DeviceBiometricsDelegate$6 implements Runnable {

	private SysaVo.DeviceBiometricsDelegate delegate;

	SysaVo$DeviceBiometricsDelegate$6(SysaVo.DeviceBiometricsDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void run() {

		// Ignored once the dialog has been cancelled and cleared.
		if (delegate.dialog != null) {

			delegate.dialog.showSuccessMessage("Fingerprint recognized", true);
		}
	}
}
