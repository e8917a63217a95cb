package com.cydara.cueme.device.biometrics;

/**
 * Cancels the pending fingerprint scan and closes the dialog.
 */
class SysaVo$DeviceBiometricsDelegate$2 implements Runnable {

	/**
	 * Cancel is idempotent: both fields are nulled, so a second run does nothing.
	 */
	private SysaVo.DeviceBiometricsDelegate delegate;

	SysaVo$DeviceBiometricsDelegate$2(SysaVo.DeviceBiometricsDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void run() {

		delegate.component.logger.debug("DeviceBiometricsDelegate : cancel() : begin");

		if (delegate.cancellationSignal != null) {
			delegate.cancellationSignal.cancel();
			delegate.cancellationSignal = null;
		}

		if (delegate.dialog != null) {
			delegate.dialog.cancel();
			delegate.dialog = null;
		}

		delegate.component.logger
				.debug("DeviceBiometricsDelegate : cancel() : end");
	}
}
