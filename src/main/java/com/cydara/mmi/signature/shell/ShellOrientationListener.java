/*
 * Watches orientation events and, when the default display's rotation differs from the one the
 * shell last stored, clears the signature pad and stores the new rotation.
 */
package com.cydara.mmi.signature.shell;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;

import com.cydara.mmi.gui.Application;

final class ShellOrientationListener extends OrientationEventListener {

	private SignShell shell;

	ShellOrientationListener(SignShell shell, Context context, int rate) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.shell = shell;
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		final Display defaultDisplay = Application.getContext()
				.getWindowManager().getDefaultDisplay();
		int rotation = defaultDisplay.getRotation();

		// The sensor angle passed in plays no part; only a change of display rotation, e.g. from 0
		// to 1, clears the pad.
		if (shell.rotation != rotation) {
			// clear the canvas
			shell.clearSignature();

			// now update rotation
			shell.rotation = rotation;

		}
	}
}
