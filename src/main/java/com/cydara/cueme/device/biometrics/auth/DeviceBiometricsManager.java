/*
 * Reports and drives fingerprint authentication on Android 6.0 (API 23) and later. The constructor
 * reads the fingerprint permission once into a flag and looks up the keyguard and fingerprint
 * system services. The query methods and getSupportedBiometrics read those fields to describe the
 * device. authenticate runs the same checks in a fixed order before it asks the fingerprint
 * service to start listening. Below API 23 both services stay null and every query returns false
 * or an empty result.
 */
package com.cydara.cueme.device.biometrics.auth;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import com.cydara.cueme.device.biometrics.SysaVo;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * class which manages device-biometrics.
 */
public final class DeviceBiometricsManager
{
	private Context context = null;
	private Logger logger = null;
	private FingerprintManager fingerprintManager = null;
	private KeyguardManager keyguardManager = null;
	/**
	 * Set once in the constructor and not refreshed, unlike isFingerprintPermissionGranted, which
	 * asks the context on each call.
	 */
	private boolean fingerprintPermissionEnabled = false;
	
	/**
	 * Only context and logger are stored; the services come from Application.getContext(), not
	 * from the context passed in.
	 */
	public DeviceBiometricsManager(SysaVo devBiometricsComponent, IApplicationContext appContext, Context context, Logger logger)
	{
		this.context = context;
		this.logger = logger;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			this.logger.debug("DeviceBiometricsManager : constructor() : Device is running android.os.version >= 23 (Marshamllow)");

			// A denied permission is only logged here, so construction still succeeds;
			// authenticate is what fails later on the stored flag.
			if(context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
			{
				this.logger.debug("DeviceBiometricsManager : constructor() : use fingerprint permission is GRANTED!.");

				fingerprintPermissionEnabled = true;
			}
			else
			{
				this.logger.error("DeviceBiometricsManager : constructor() : use fingerprint permission is DENIED!. Please enable permission in application manifest and user settings.");
			}

			keyguardManager = (KeyguardManager) Application.getContext().getSystemService(
					Context.KEYGUARD_SERVICE);

			fingerprintManager = (FingerprintManager) Application.getContext().getSystemService(
					Context.FINGERPRINT_SERVICE);
		}
	}
	
	/**
	 * Starts listening for fingerprint authentication with the given crypto object.
	 * The flags and handler arguments are not passed on; flags 0 and no handler are used.
	 */
	
	public final void authenticate(FingerprintManager.CryptoObject cryptoObj,
			CancellationSignal cancellationSignal,
			int flags,
			FingerprintManager.AuthenticationCallback callback,
			Handler handler) throws Exception
	{
		this.logger.debug("DeviceBiometrics : authenticate() : begin");
		
		// The checks run in order and the first failure throws, so a device with no hardware
		// reports that before the enrollment or permission checks run.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			throw new Exception("Fingerprint biometrics is not supported on this device android version. Fingerprint is supported on android.os.version >= 6.0");
		}
		
		if(this.fingerprintManager == null)
		{
			throw new Exception("Fingerprint service not available.");
		}
		
		// Check if fingerprintManager hardware is detected.
		if(!this.fingerprintManager.isHardwareDetected())
		{
			throw new Exception("Unabled to find fingerprint hardware.");
		}
		
		// Check if the user has fingerprints enrolled
		if(!this.fingerprintManager.hasEnrolledFingerprints())
		{
			throw new Exception("No fingerprint is enrolled.");
		}
		
		// Only checked when a keyguardManager is available.
		if(this.keyguardManager != null && !this.keyguardManager.isKeyguardSecure())
		{
			// This check is skipped when no keyguard service was obtained, so a null
			// keyguardManager lets authentication go ahead.
			throw new Exception("Device lock screen is not secured.");
		}
		
		// Check if the user has granted permission to use fingerprint.
		if(!this.fingerprintPermissionEnabled)
		{
			throw new Exception("Application permission 'android.permission.USE_FINGERPRINT' is not enabled.");
		}
		
		this.logger.debug("DeviceBiometricsManager : isFingerprintSupported() : finger print sensor is found and it is enabled.");
		
		// Only these two runtime exceptions are logged before being rethrown; any other exception
		// from the service passes up unlogged.
		try
		{
			this.logger.debug("DeviceBiometrics : authenticate() : warming fingerprint sensor...");
			
			// Start listening for fingerprint authentication with the given CryptoObject.
			this.fingerprintManager.authenticate(cryptoObj, cancellationSignal, 0, callback, null);
			
			this.logger.debug("DeviceBiometrics : authenticate() : warming fingerprint sensor...done");
		}
		catch(IllegalArgumentException ex)
		{
			this.logger.error("DeviceBiometrics : authenticate() : warming fingerprint sensor...exception : crypto operation may not supported or is not backed by 'Android keystore facility'  : " +
					ex.toString());
			
			throw ex;
		}
		catch(IllegalStateException ex)
		{
			this.logger.error("DeviceBiometrics : authenticate() : warming fingerprint sensor...exception : crypto primitive may not have initialized. " + ex.toString());
			
			throw ex;
		}
		
		this.logger.debug("DeviceBiometrics : authenticate() : end");
	}
	
	/**
	 * Returns false rather than throwing when the API level or the service rules out the check.
	 */
	public final boolean isLockScreenSecured()
	{
		boolean isSecured = false;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return false;
		}
		if(this.keyguardManager ==null)
		{
			return false;
		}

		isSecured = this.keyguardManager.isKeyguardSecure();
		
		return isSecured;
	}
	
	
	/**
	 * Returns false below API 23 or without the service, so false does not by itself mean the
	 * sensor is missing.
	 */
	public final boolean isFingerprintHardwareDetected()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return false;
		}
		if(this.fingerprintManager == null)
		{
			return false;
		}
		
		boolean isDetected = this.fingerprintManager.isHardwareDetected();
		
		return isDetected;
	}
	
	
	/**
	 * Returns false in the same cases as isFingerprintHardwareDetected, as well as when none are
	 * enrolled.
	 */
	public final boolean isFingerprintEnrolled()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return false;
		}
		if(this.fingerprintManager == null)
		{
			return false;
		}
		
		boolean isEnrolled = this.fingerprintManager.hasEnrolledFingerprints();
		
		return isEnrolled;
	}
	
	public final boolean isFingerprintPermissionGranted()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return false;
		}
		
		// Reads the permission afresh, so it can differ from the flag stored at construction if
		// the grant changed since.
		boolean isGranted = (this.context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED);
		
		return isGranted;
	}

	/**
	 * Returns an empty array unless the API level, the service and the hardware are all present;
	 * otherwise it returns one object. For example, enrolled, lock screen not secured and
	 * permission granted give name "fingerprint", isHardwareDetected true, isFingerprintEnrolled
	 * true, isLockScreenSecured false and isUseFingerprintPermissionEnabled true.
	 */
	public final JSONArray getSupportedBiometrics()
	{
		JSONArray biometrics = new JSONArray();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(this.fingerprintManager != null)
			{
				if(this.fingerprintManager.isHardwareDetected())
				{
					JSONObject fingerPrintProperties = new JSONObject();
					
					try
					{
						fingerPrintProperties.putOpt("name", "fingerprint");
						
						fingerPrintProperties.putOpt("isHardwareDetected", true);
						
						if(this.fingerprintManager.hasEnrolledFingerprints())
						{
							fingerPrintProperties.putOpt("isFingerprintEnrolled", true);
						}
						else
						{
							fingerPrintProperties.putOpt("isFingerprintEnrolled", false);
						}
						
						if(isLockScreenSecured())
						{
							fingerPrintProperties.putOpt("isLockScreenSecured", true);
						}
						else
						{
							fingerPrintProperties.putOpt("isLockScreenSecured", false);
						}

						if(this.fingerprintPermissionEnabled)
						{
							fingerPrintProperties.putOpt("isUseFingerprintPermissionEnabled", true);
						}
						else
						{
							fingerPrintProperties.putOpt("isUseFingerprintPermissionEnabled", false);
						}
					}
					catch(Exception ex)
					{
						this.logger.error("DeviceBiometrics : getSupportedBiometrics() : adding fingerprint properties exception " + ex.toString());
						
						this.logger.error(ex);
					}

					// Runs after the catch, so if a putOpt call fails, the object is still added
					// with only the keys set before the failure.
					biometrics.put(fingerPrintProperties);
				}
			}
		}
		
		return biometrics;
	}
}
