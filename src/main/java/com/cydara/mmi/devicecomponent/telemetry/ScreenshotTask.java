package com.cydara.mmi.devicecomponent.telemetry;

import com.cydara.cueme.platform.ScreenshotUtils;

/**
 * Simple screen shot capture Task (Runnable) which runs in separate thread.
 * This class is used for holding Runnable for capturing Devices Screenshot.
 *
 */
final class ScreenshotTask implements Runnable {
	
	private AdvancedDeviceComponent component = null;
	
	/**
	 * Constructor
	 * @param advancedDeviceComponent
	 */
	ScreenshotTask(AdvancedDeviceComponent advancedDeviceComponent) {
		this.component = advancedDeviceComponent;
	}
	
	@Override	
	public final void run() {
		// Stays null when capture throws, so an exception sends the same fail event as a null
		// screenshot.
		Object bitmap = null;
		try {
			ScreenshotUtils screenshotUtils = new ScreenshotUtils(this.component.logger);
			bitmap = screenshotUtils.getScreenShot();
		}
		catch (Exception ex) {
			this.component.logger.error("CameraComponent: Exception : ", ex);
		}
		
		if(bitmap != null) {
			this.component.logger.debug("AdvancedDeviceComponent : getScreenShot success");
			// Completion is announced first; the bitmap itself follows as the data of a separate
			// screenshot event.
			this.component.sendEvent("onScreenCaptureComplete", null, null);
			this.component.sendEvent("screenshot", null, bitmap);
		}
		else {
			this.component.logger.debug("AdvancedDeviceComponent : getScreenShot fail");
			this.component.sendEvent("onScreenCaptureFail", null, null);
		}
	}
}
