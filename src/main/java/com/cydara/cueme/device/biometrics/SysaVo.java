/*
 * Keeps secrets behind a fingerprint and answers requests for them through the app's event system.
 * handleEvent only puts events on the queue. doProcessEvent then picks a branch by event type.
 * Simple requests are answered straight away. saveSecret and getSecret get a cipher from
 * CryptoManager and hand off to a DeviceBiometricsDelegate, which later completes the request from
 * the scan and dialog callbacks. Replies are named after the request plus Success, Fail, Cancel or
 * Fallback. The delegate field holds at most one scan at a time; a new scan, a cancel event and
 * unInit all clear it. setIMHandler and then init must run before the first event is handled.
 */
package com.cydara.cueme.device.biometrics;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Base64;

import com.cydara.cueme.device.biometrics.auth.CipherStore;
import com.cydara.cueme.device.biometrics.auth.CryptoManager;
import com.cydara.cueme.device.biometrics.auth.DeviceBiometricsManager;
import com.cydara.cueme.device.biometrics.auth.FingerprintDialog;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.CuemeActivityDelegate;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.util.Hashtable;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * Device biometrics component "xe-biometrics": keeps secrets behind a fingerprint. A secret is
 * encrypted with an AndroidKeyStore key that needs user authentication (mode 1) and read back after
 * a fingerprint (mode 2); the cipher text and IV are kept in CipherStore under the event target.
 * Events are queued and handled one at a time by processMessage; replies go back through IM.
 */
public class SysaVo implements IIMComponent, MessageProcessor {
	/**
	 * Sent as the source of every reply, passed to CryptoManager, and returned by getSourceId.
	 */
	private static final String SOURCE_ID = "xe-biometrics";
	private static final String BIOMETRICS_LOGGER = "com.cydara.cueme.device.biometrics";

	/**
	 * Only stored by setBase and returned by getBase; nothing else here reads it.
	 */
	private String base = null;
	/**
	 * Carries every reply. It is set by setIMHandler and is also read in init for the app context
	 * that keys the cipher store.
	 */
	private IM imHandler = null;
	private IApplicationContext applicationContext = null;
	Logger logger = null;
	/**
	 * Built in init with this component as its first argument; the delegate starts scans through
	 * it.
	 */
	DeviceBiometricsManager biometricsManager = null;
	/**
	 * Holds one key per event target and supplies the encrypt and decrypt ciphers for it.
	 */
	private CryptoManager cryptoManager = null;
	/**
	 * Keeps the cipher text and IV per target as Base64 strings without line wraps. getSecret
	 * reads the IV before a scan and the cipher text after it.
	 */
	private CipherStore cipherStore = null;
	/**
	 * The delegate of the fingerprint scan in progress; a new scan cancels the one before.
	 */
	private DeviceBiometricsDelegate delegate = null;
	/**
	 * Created and started in the constructor, before init has run; unInit stops it.
	 */
	private MessageQueue messageQueue;

	public SysaVo() {
		// The queue gets this object as its MessageProcessor, so every queued event comes back
		// through processMessage.
		this.messageQueue = new MessageQueue(this);
		this.messageQueue.startRunning();
	}

	@Override
	public void init(Hashtable<String, Object> propertyMap) throws Exception {
		// setIMHandler must be called before init: the app name keys the cipher store rows.
		this.applicationContext = (IApplicationContext) propertyMap.get("appContext");
		// propertyMap must hold an IApplicationContext under "appContext"; otherwise this call
		// fails and init throws.
		this.logger = this.applicationContext.getLogger(BIOMETRICS_LOGGER);
		this.logger.debug("SysaVo : init() : begin");
		this.biometricsManager = new DeviceBiometricsManager(this, this.applicationContext, Application.getContext(), this.logger);
		this.cryptoManager = new CryptoManager(this.applicationContext, SOURCE_ID, this.logger);
		this.cipherStore = new CipherStore(this.applicationContext, this.imHandler.getAppContext(), this.logger);
		this.logger.debug("SysaVo : init() : end");
	}

	@Override
	public void handleEvent(IMEvent event) {
		// Returns at once; the event is handled later, in queue order.
		this.messageQueue.addMessageToQueue(event);
	}

	@Override
	public int processMessage(Object messageObject) {
		// Only IMEvent objects are queued by handleEvent, so the cast holds; the return value is
		// always 0.
		doProcessEvent((IMEvent) messageObject);
		return 0;
	}

	public void doProcessEvent(IMEvent event) {
		this.logger.debug("SysaVo : doProcessEvent() : begin : type = %s", event.getTypeStr());
		String target = event.getTarget();
		Object data = event.getData();
		// Unknown or null type names map to NONE, so the switch below never sees null.
		InEventName eventName = InEventName.get(event.getTypeStr());
		// Built from the enum name, so saveSecret gives saveSecretFail; an unknown type gives
		// NONEFail.
		String failEvent = eventName + "Fail";
		try {
			switch (eventName) {
				case getSupportedBiometrics:
					// Answered at once, with no scan and no key access.
					notifyEvent("getSupportedBiometricsSuccess", target, this.biometricsManager.getSupportedBiometrics());
					break;
				case saveSecret:
				case getSecret:
					// A blank target is refused because the target names both the key and the
					// stored cipher row.
					if (StringUtil.isBlankOrNull(target)) {
						notifyEvent(failEvent, target, buildError(1000, "invalid_event_target", "Invalid event target"));
						break;
					}
					// Data may be a JSONObject or JSON text. Any other type fails the cast and
					// ends in the 9999 failure below.
					JSONObject options = (data instanceof JSONObject) ? (JSONObject) data : JSONUtils.getJsonObject((String) data, this.logger);
					// A null result becomes empty options, so the delegate always gets a non-null
					// options object.
					if (options == null) {
						options = new JSONObject();
					}
					if (eventName == InEventName.saveSecret) {
						// optString with a null fallback returns null for a missing key, which the
						// blank check then refuses.
						String secret = options.optString("secret", null);
						if (StringUtil.isBlankOrNull(secret)) {
							notifyEvent(failEvent, target, buildError(1001, "invalid_event_data", "Invalid event data."));
							break;
						}
						// A key is created under the target before the encrypt cipher is
						// requested. The secret itself is encrypted only after the fingerprint
						// succeeds, in onAuthenticationSucceeded.
						this.cryptoManager.createSecretKey(target);
						Cipher cipher = this.cryptoManager.getCipherForKey(target, Cipher.ENCRYPT_MODE, null);
						// Hands off and returns; the result event comes later from the delegate's
						// callbacks.
						startAuthentication(new DeviceBiometricsDelegate(this, 1, target, secret, options, cipher));
					} else {
						// The IV saved by an earlier saveSecret is needed to build the decrypt
						// cipher; no IV means nothing was saved under this target.
						String iv = this.cipherStore.getCipherIV(target);
						if (iv == null) {
							notifyEvent(failEvent, target, buildError(1002, "secret_not_found", "No secret is stored under this target."));
							break;
						}
						// The IV was stored as Base64 without line wraps, so it is decoded with
						// the same flag.
						Cipher cipher = this.cryptoManager.getCipherForKey(target, Cipher.DECRYPT_MODE, Base64.decode(iv, Base64.NO_WRAP));
						startAuthentication(new DeviceBiometricsDelegate(this, 2, target, null, options, cipher));
					}
					break;
				case deleteSecret:
					// The key is deleted first, then the stored row. If the key step throws, the
					// row is left and deleteSecretFail is sent instead.
					this.cryptoManager.deleteSecretKey(target);
					this.cipherStore.delete(target);
					notifyEvent("deleteSecretSuccess", target, "success");
					break;
				case deleteAllSecrets:
					// Same order as deleteSecret, applied to every key and every row.
					this.cryptoManager.deleteAllSecretKeys();
					this.cipherStore.deleteAll();
					notifyEvent("deleteAllSecretsSuccess", target, "success");
					break;
				case isSecretExist:
					// Both must exist. A key with no saved row, or a row with no key, reports
					// false, and the store is not read when the key is missing.
					boolean exists = this.cryptoManager.isKeyStoreEntryExist(target) && this.cipherStore.isKeyExist(target);
					notifyEvent("isSecretExistSuccess", target, new JSONObject().put("exists", exists));
					break;
				case cancel:
					// Only a scan in progress is cancelled; cancelSuccess is sent even when none
					// is running.
					if (this.delegate != null) {
						this.delegate.cancel();
						this.delegate = null;
					}
					notifyEvent("cancelSuccess", target, "success");
					break;
				default:
					// No reply is sent for an unknown event type.
					this.logger.error("SysaVo : doProcessEvent() : unknown event %s", event.getTypeStr());
					break;
			}
		} catch (Exception e) {
			this.logger.error("SysaVo : doProcessEvent() : exception %s", e);
			// Any exception in the branches above is reported under failEvent with code 9999 and
			// the exception message.
			notifyEvent(failEvent, target, buildError(9999, "unknown_error", e.getMessage()));
		}
		this.logger.debug("SysaVo : doProcessEvent() : end");
	}

	private void startAuthentication(DeviceBiometricsDelegate newDelegate) {
		// Only one scan may run: the earlier delegate is cancelled before this one replaces it.
		if (this.delegate != null) {
			this.delegate.cancel();
		}
		this.delegate = newDelegate;
		// Returns at once; the scan and the dialog start on the UI thread.
		newDelegate.showFingerprintDialog();
	}

	final void notifyEvent(String eventName, String target, Object data) {
		// Every reply carries SOURCE_ID, the event name and the request's target.
		this.imHandler.addEvent(SOURCE_ID, eventName, target, data);
	}

	final void notifySecureEvent(String eventName, String target, Object data) {
		// Same as notifyEvent but passes true as the last argument; it is used only for
		// getSecretSuccess, which carries the plain text.
		this.imHandler.addEvent(SOURCE_ID, eventName, target, data, true);
	}

	/**
	 * Builds the payload of every Fail event. Codes 1000 to 1003 mark request and scan errors, and
	 * 9999 an unexpected exception.
	 */
	static JSONObject buildError(int code, String error, String description) {
		JSONObject json = new JSONObject();
		try {
			// putOpt skips null values, so an exception without a message leaves errorDescription
			// out. Any exception here is swallowed, so the caller always gets an object back.
			json.putOpt("errorCode", code);
			json.putOpt("errorMessage", error);
			json.putOpt("errorDescription", description);
		} catch (Exception e) {}
		return json;
	}

	@Override
	public void imReady() {
		this.logger.debug("SysaVo : imReady() : arrived");
	}

	@Override
	public void unInit() throws Exception {
		this.logger.debug("SysaVo : unInit() : begin");
		// The queue is stopped first, then any scan in progress; that cancel itself runs later on
		// the UI thread.
		this.messageQueue.stopQueue();
		if (this.delegate != null) {
			this.delegate.cancel();
			this.delegate = null;
		}
		this.logger.debug("SysaVo : unInit() : end");
	}

	@Override
	public String getSourceId() {
		return SOURCE_ID;
	}

	/**
	 * Listener calls are accepted without being recorded; every reply goes to the target of its
	 * own request.
	 */
	@Override
	public boolean removeEventListeners() {
		return true;
	}

	@Override
	public boolean addEventListener(String eventType, String targetId) {
		return true;
	}

	@Override
	public boolean removeEventListener(String eventType, String targetId) {
		return true;
	}

	@Override
	public String getBase() {
		return this.base;
	}

	@Override
	public void setBase(String base) {
		this.base = base;
	}

	@Override
	public void setIMHandler(IM imHandler) {
		this.imHandler = imHandler;
	}

	@Override
	public void onApplicationForeground() throws Exception {
		this.logger.debug("SysaVo : onApplicationForeground() : received event callback.");
	}

	@Override
	public void onApplicationBackground() throws Exception {
		this.logger.debug("SysaVo : onApplicationBackground() : received event callback.");
	}

	@Override
	public void onContainerForeground() throws Exception {
		this.logger.debug("SysaVo : onContainerForeground() : received event callback.");
	}

	@Override
	public void onContainerBackground() throws Exception {
		this.logger.debug("SysaVo : onContainerBackground() : received event callback.");
	}

	@Override
	public void clearStateInfo() {}

	/**
	 * No state is kept across restarts: saving gives null and restoring reports false.
	 */
	@Override
	public JSONObject onSaveState() throws Exception {
		return null;
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> attributes, JSONObject savedState) throws Exception {
		return false;
	}

	/**
	 * NONE is not an inbound event; it only marks a name that did not match.
	 */
	enum InEventName {
		/**
		 * The inbound type string must match a name exactly, case included.
		 */
		getSupportedBiometrics, saveSecret, getSecret, deleteSecret, deleteAllSecrets, isSecretExist, cancel, NONE;

		public static InEventName get(String name) {
			try {
				// valueOf throws for a null or unknown name, and both cases become NONE.
				return valueOf(name);
			} catch (Exception e) {
				return NONE;
			}
		}
	}

	/**
	 * One fingerprint scan: mode 1 encrypts the secret and saves it, mode 2 reads the saved secret
	 * back and decrypts it. It is the scan's callback and the dialog's; its UI work is posted to
	 * the UI thread.
	 */
	static class DeviceBiometricsDelegate extends FingerprintManager.AuthenticationCallback implements FingerprintDialog.Callback {
		/**
		 * Back link used to reach the managers, the logger and the notify methods.
		 */
		SysaVo component;
		/**
		 * Created on the UI thread when the scan starts, and nulled by cancel.
		 */
		CancellationSignal cancellationSignal;
		/**
		 * Handed to the scan; the cipher actually used is read back from the success result.
		 */
		Cipher cipher;
		/**
		 * Null until the dialog is built, and again after cancel; every UI runnable checks it
		 * first.
		 */
		FingerprintDialog dialog;
		/**
		 * Dialog texts used when the options lack the matching key.
		 */
		String defaultTitle = "Fingerprint authentication";
		String defaultDescription = "Confirm your fingerprint to continue.";
		String defaultStatus = "Touch the sensor";
		String defaultFallbackTitle = "FALLBACK";
		/**
		 * 1 means saveSecret. The constructor, eventName and onAuthenticationSucceeded treat any
		 * other value as getSecret.
		 */
		int mode;
		/**
		 * Only the options field of the delegate's own mode is set; the other stays null.
		 */
		JSONObject modeOneOptions;
		JSONObject modeTwoOptions;
		String target;
		/**
		 * Plain text to encrypt; null in mode 2.
		 */
		String secret;

		DeviceBiometricsDelegate(SysaVo component, int mode, String target, String secret, JSONObject options, Cipher cipher) {
			this.component = component;
			this.mode = mode;
			this.target = target;
			this.secret = secret;
			this.cipher = cipher;
			if (mode == 1) {
				this.modeOneOptions = options;
			} else {
				this.modeTwoOptions = options;
			}
		}

		/**
		 * The event the results of this scan are named after: saveSecret (mode 1) or getSecret.
		 */
		private String eventName() {
			return (this.mode == 1) ? "saveSecret" : "getSecret";
		}

		/**
		 * Starts the fingerprint scan and shows the fingerprint dialog.
		 */
		void showFingerprintDialog() {
			// Shared state (signal, dialog, cipher, mode options) lives on the delegate so the
			// cancel and callback runnables see the same objects.
			final DeviceBiometricsDelegate delegate = this;
			Application.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// A fresh signal per scan; the cancel runnable clears it to null after use.
					delegate.cancellationSignal = new CancellationSignal();

					// The dialog context is read on the UI thread, at the moment the scan starts.
					CuemeActivityDelegate delegateContext = Application.getDelegateContext();
					boolean scanning = false;

					try {

						// Wraps the cipher so the scan can authorise it; the same CryptoObject
						// comes back in onAuthenticationSucceeded.
						FingerprintManager.CryptoObject crypt = new FingerprintManager.CryptoObject(delegate.cipher);
						// The scan starts before the dialog is built, so a failure in building the
						// dialog is logged but does not stop the scan.
						delegate.component.biometricsManager.authenticate(crypt, delegate.cancellationSignal, 0, delegate, null);
						scanning = true;

						String title = delegate.defaultTitle;
						String description = delegate.defaultDescription;
						String status = delegate.defaultStatus;
						String fallbackTitle = delegate.defaultFallbackTitle;

						// Mode 1 overrides the defaults from its options and always drops the
						// fallback title; keys missing from the options keep the default text.
						if (delegate.mode == 1 && delegate.modeOneOptions != null) {

							// Options from doProcessEvent are never null, so this branch always
							// runs in mode 1. For example, empty options keep all three default
							// texts and still clear the fallback title.
							title = delegate.modeOneOptions.optString("title", title);
							description = delegate.modeOneOptions.optString("description", description);
							status = delegate.modeOneOptions.optString("status", status);
							fallbackTitle = null;

						} else if (delegate.mode == 2 && delegate.modeTwoOptions != null) {

							title = delegate.modeTwoOptions.optString("title", title);
							description = delegate.modeTwoOptions.optString("description", description);
							status = delegate.modeTwoOptions.optString("status", status);
							// Only mode 2 can rename the fallback button, through
							// fallbackButtonTitle; without that key it reads FALLBACK.
							fallbackTitle = delegate.modeTwoOptions.optString("fallbackButtonTitle", fallbackTitle);
						}

						// The delegate is the dialog's callback, so its buttons come back as
						// onFingerprintDialogCanceled and onFingerprintDialogFallback.
						delegate.dialog = new FingerprintDialog(delegateContext, title, description,
								status, fallbackTitle, delegate, delegate.component.logger);
						delegate.dialog.show();

					} catch (Exception e) {
						delegate.component.logger.error(
								"DeviceBiometricsDelegate : showFingerprintDialog() : exception %s",
								e);
						// Without a scan there is nothing to wait for, so the request fails here.
						if (!scanning) {
							// eventName() and target belong to the enclosing delegate. For
							// example, a saveSecret whose authenticate call throws gets
							// saveSecretFail with code 1003.
							delegate.component.notifyEvent(eventName() + "Fail", target,
									buildError(1003, "authentication_error", e.getMessage()));
						}
					}
				}
			});
		}

		/**
		 * Cancels the pending fingerprint scan and closes the dialog.
		 */
		void cancel() {
			// Cancel is idempotent: both fields are nulled, so a second run does nothing.
			final DeviceBiometricsDelegate delegate = this;
			// Runs on the UI thread, where the signal and the dialog were created, so both are
			// cleared there.
			Application.runOnUiThread(new Runnable() {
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
			});
		}

		/**
		 * Shows that the fingerprint was not recognized and offers the fallback button; the scan
		 * goes on, so no event is raised.
		 */
		@Override
		public void onAuthenticationFailed() {
			final DeviceBiometricsDelegate delegate = this;
			Application.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The dialog may already be cancelled and nulled, so a late callback is
					// ignored.
					if (delegate.dialog != null) {

						delegate.dialog.showErrorMessageWithCallback("Fingerprint not recognized, please try again.", false);
						delegate.dialog.showFallbackButton(true);
					}
				}
			});
		}

		/**
		 * Shows the given message as an error in the dialog.
		 */
		private void showErrorMessage(final CharSequence message) {
			final DeviceBiometricsDelegate delegate = this;
			Application.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Concatenating with an empty string turns a null message into the text "null"
					// instead of failing.
					if (delegate.dialog != null) {

						delegate.dialog.showErrorMessage("" + message);
					}
				}
			});
		}

		@Override
		public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
			// The scan goes on after a help message, so nothing is sent to the app.
			showErrorMessage(helpString);
		}

		/**
		 * An error ends the scan. One that follows this delegate's own cancel (the signal is
		 * already cleared) is not reported.
		 */
		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			if (this.cancellationSignal == null) {
				return;
			}
			showErrorMessage(errString);
			// Reports, for example, getSecretFail with code 1003 and the platform's error text,
			// then cancels the scan and closes the dialog.
			this.component.notifyEvent(eventName() + "Fail", this.target, buildError(1003, "authentication_error", "" + errString));
			cancel();
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			final DeviceBiometricsDelegate delegate = this;
			try {
				// Uses the cipher from the result's CryptoObject, the one the scan authorised.
				Cipher authCipher = result.getCryptoObject().getCipher();
				if (this.mode == 1) {
					// Encryption happens only here, after the fingerprint; the key created in
					// doProcessEvent is not used before this point.
					byte[] cipherText = this.component.cryptoManager.encrypt(authCipher, this.secret);
					// The IV the cipher chose is saved next to the cipher text; getSecret decodes
					// it to rebuild the decrypt cipher.
					this.component.cipherStore.save(this.target, Base64.encodeToString(cipherText, Base64.NO_WRAP),
							Base64.encodeToString(authCipher.getIV(), Base64.NO_WRAP));
					Application.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Ignored once the dialog has been cancelled and cleared.
							if (delegate.dialog != null) {

								delegate.dialog.showSuccessMessage("Fingerprint recognized", true);
							}
						}
					});
					// The success event does not wait for the dialog message, which is only posted
					// to the UI thread.
					this.component.notifyEvent("saveSecretSuccess", this.target, "success");
				} else {
					// Reads the cipher text saved by saveSecret for this target and decodes it
					// with the same NO_WRAP flag.
					byte[] cipherText = Base64.decode(this.component.cipherStore.getCipher(this.target), Base64.NO_WRAP);
					// The decrypted bytes are read as UTF-8 text, matching the string handed to
					// encrypt.
					String plainText = new String(this.component.cryptoManager.decrypt(authCipher, cipherText), "UTF-8");
					Application.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Ignored once the dialog has been cancelled and cleared.
							if (delegate.dialog != null) {

								delegate.dialog.showSuccessMessage("Fingerprint recognized", true);
							}
						}
					});
					// Sent secure, so the secret is not logged on its way.
					this.component.notifySecureEvent("getSecretSuccess", this.target, plainText);
				}
			} catch (Exception e) {
				this.component.logger.error("DeviceBiometricsDelegate : onAuthenticationSucceeded() : exception %s", e);
				// Any failure in encryption, storage or decoding becomes, for example,
				// saveSecretFail with code 9999, and the dialog is closed.
				this.component.notifyEvent(eventName() + "Fail", this.target, buildError(9999, "unknown_error", e.getMessage()));
				cancel();
			}
		}

		/**
		 * False comes after the success message has been shown and only closes the dialog; true is
		 * the user's cancel button.
		 */
		@Override
		public void onFingerprintDialogCanceled(boolean onCancel) {
			if (onCancel) {
				// For example, getSecretCancel with the data canceled. In both cases cancel stops
				// the scan and clears the dialog.
				this.component.notifyEvent(eventName() + "Cancel", this.target, "canceled");
			}
			cancel();
		}

		@Override
		public void onFingerprintDialogFallback(boolean onCancel) {
			// Always reported, for example as saveSecretFallback, and then the scan ends; what the
			// fallback does is up to the app.
			this.component.notifyEvent(eventName() + "Fallback", this.target, "fallback");
			cancel();
		}
	}
}
