package com.cydara.cueme.device.biometrics;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.cydara.cueme.device.biometrics.auth.FingerprintDialog;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivityDelegate;

/**
 * Starts the fingerprint scan and shows the fingerprint dialog.
 */
class SysaVo$DeviceBiometricsDelegate$1 implements Runnable {

	/**
	 * Shared state (signal, dialog, cipher, mode options) lives on the delegate so the cancel and
	 * callback runnables see the same objects.
	 */
	private SysaVo.DeviceBiometricsDelegate delegate;

	SysaVo$DeviceBiometricsDelegate$1(SysaVo.DeviceBiometricsDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void run() {

		// A fresh signal per scan; the cancel runnable clears it to null after use.
		delegate.cancellationSignal = new CancellationSignal();

		CuemeActivityDelegate delegateContext = Application.getDelegateContext();

		try {

			FingerprintManager.CryptoObject crypt = new FingerprintManager.CryptoObject(delegate.cipher);
			// The scan starts before the dialog is built, so a failure in building the dialog is
			// logged but does not stop the scan.
			delegate.component.biometricsManager.authenticate(crypt, delegate.cancellationSignal, 0, delegate, null);

			String title = delegate.defaultTitle;
			String description = delegate.defaultDescription;
			String status = delegate.defaultStatus;
			String fallbackTitle = delegate.defaultFallbackTitle;

			// Mode 1 overrides the defaults from its options and always drops the fallback title;
			// keys missing from the options keep the default text.
			if (delegate.mode == 1 && delegate.modeOneOptions != null) {

				title = delegate.modeOneOptions.optString("title", title);
				description = delegate.modeOneOptions.optString("description", description);
				status = delegate.modeOneOptions.optString("status", status);
				fallbackTitle = null;

			} else if (delegate.mode == 2 && delegate.modeTwoOptions != null) {

				title = delegate.modeTwoOptions.optString("title", title);
				description = delegate.modeTwoOptions.optString("description", description);
				status = delegate.modeTwoOptions.optString("status", status);
				fallbackTitle = delegate.modeTwoOptions.optString("fallbackButtonTitle", fallbackTitle);
			}

			delegate.dialog = new FingerprintDialog(delegateContext, title, description,
					status, fallbackTitle, delegate, delegate.component.logger);
			delegate.dialog.show();

		} catch (Exception e) {
			delegate.component.logger.error(
					"DeviceBiometricsDelegate : showFingerprintDialog() : exception %s",
					e);
		}
	}
}
