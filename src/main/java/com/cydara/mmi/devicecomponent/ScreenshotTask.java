/*
 * Runs one screenshot capture off the calling thread and reports through the component. A non-null
 * result raises onScreenCaptureComplete and then screenshot, with the image as data; a null result
 * or any exception raises onScreenCaptureFail.
 */
package com.cydara.mmi.devicecomponent;

import com.cydara.cueme.platform.ScreenshotUtils;

final class ScreenshotTask implements Runnable {
  
  private DeviceComponent component;
  
  ScreenshotTask (DeviceComponent deviceComponent) {
    super();
    this.component = deviceComponent;
  }
  
  @Override
  public final void run () {
    Object bmp = null;
    try {
	ScreenshotUtils utils = new ScreenshotUtils(component.logger);
	bmp = utils.getScreenShot();
    } catch (Exception e) {
	component.logger.error("CameraComponent: Exception : ", e, new Object[0]);
    }
    if (bmp != null) {
      component.logger.debug("DeviceComponent : getScreenShot success");
      component.raiseEvent("onScreenCaptureComplete", null, null);
      component.raiseEvent("screenshot", null, bmp);
    } else {
      component.logger.debug("DeviceComponent : getScreenShot fail");
      component.raiseEvent("onScreenCaptureFail", null, null);
    }
  }
}
