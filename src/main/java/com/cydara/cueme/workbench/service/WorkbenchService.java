/*
 * Drives the device's whole exchange with the DM server: public calls build ServiceEvent requests,
 * sendEvent either queues them on pendingEvents or saves them to the workbench database while
 * offline, and the dispatch thread started in the constructor hands them one by one to
 * processEvent. processEvent posts each event over HTTP, encrypted with the session key once one
 * exists, and handleResponse or handleError then routes the reply by code to session, key,
 * database and UI updates. Login runs connect, then authenticate, then register, with a fallback
 * to a locally encrypted key file for offline login. Logout saves queued events, clears state and
 * calls start again.
 */
package com.cydara.cueme.workbench.service;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.CookieManager;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.cueme.workbench.ErrorObject;
import com.cydara.cueme.workbench.PrepackageHandler;
import com.cydara.cueme.workbench.helper.IDMResponse;
import com.cydara.cueme.workbench.install.InstallUtil;
import com.cydara.cueme.workbench.install.InstallationManager;
import com.cydara.cueme.workbench.notification2.NotificationStorage;
import com.cydara.cueme.workbench.notification2.NotificationUtils;
import com.cydara.cueme.workbench.storage.DmHostIdStore;
import com.cydara.cueme.workbench.storage.WorkbenchStorage;
import com.cydara.cueme.workbench.ui.WorkbenchView;
import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.db.DBManager;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ArrayUtils;
import com.cydara.mmi.util.DateUtils;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.NumberUtil;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.PlatformService;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.RandomStringUtils;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.VersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is touched from several threads (public callers, the dispatch thread, reconnect and
 * log threads): the queue is guarded by eventLock, the logout flag and sendEvent by the instance
 * monitor, and the remaining fields are read and written without locking.
 */
public final class WorkbenchService {

    /**
     * connectionState moves to CONNECTING whenever buildConnectEvent runs, to ONLINE on a
     * successful connect response, and back to OFFLINE on connect or authentication fallback, a
     * code 16 response and logout cleanup; sendEvent and sendRecordEvents test it to choose
     * between sending and persisting.
     */
    private static final int STATE_OFFLINE = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_ONLINE = 3;
    /**
     * Response parameter checked first in handleResponse; a value of "y" in any case wipes local
     * data instead of processing the response.
     */
    private static final String wipeDeviceKey = "wipeDevice";

    /**
     * Response parameter whose value, when present, is attached to the ErrorObject under the same
     * name so the UI receives the extra error detail.
     */
    private static final String addlErrorInfoKey = "addlErrorInfo";
    private PrepackageHandler workbenchListener;
    WorkbenchView workbenchView;
    Logger logger = CuemeLogger.getLogger("com.cydara");
    // session specific
    boolean connectionOk = true;
    /**
     * Set by reconnect so that only one ReconnectTask thread runs at a time; a successful connect
     * response clears it again.
     */
    boolean reconnectPending = false;
    /**
     * Starts OFFLINE, so events sent before the first connect response are persisted when
     * persistable and otherwise queued.
     */
    int connectionState = STATE_OFFLINE;
    /**
     * True while the outstanding connect was built by resendConnectEvent; the connect response
     * then only refreshes the session key and salt and stops, instead of going on to authenticate
     * or show the login screen.
     */
    private boolean connectOnlyPending = false;
    /**
     * Set only by updateDMServerUrl from the login's auth values; every request without an
     * absolute http or https resource URL is posted here.
     */
    String dmServerUrl = null;
    /**
     * createEvent reads this for every event except Connect, so it must be filled first;
     * buildConnectEvent, the authenticate response, sendRegister and the key and device-param
     * senders all refresh it from ServiceUtils.getDeviceInfo.
     */
    private DeviceInfo deviceInfo = null;
    /**
     * FIFO of ServiceEvents waiting for processEvent: sendEvent appends at the tail, resendEvent
     * pushes to the head so retries run before newer work, and pollPendingEvent removes the head.
     */
    private Vector pendingEvents = new Vector<>();
    /**
     * Cleared by stop; the service itself never reads it.
     */
    boolean running = true;
    /**
     * Monitor guarding pendingEvents; sendEvent notifies it after every append, and resendEvent
     * only when asked to, so a waiting thread wakes for the new event.
     */
    Object eventLock = new Object();
    /**
     * Must be registered through setInstallationHandler before start, which throws otherwise; it
     * receives the key manager and performs prepackage installs, downloads and updates.
     */
    private InstallationManager installationHandler;
    /**
     * Injected by setWorkbenchDb; holds persisted event logs, user rows, login-info digests,
     * update state and user properties, and is re-keyed by initializeWorkbenchDb.
     */
    WorkbenchStorage workbenchDb = null;
    /**
     * Created once in the constructor and never replaced in this class; logins fill it, while
     * clearTransientData and reset empty it between sessions.
     */
    SessionData loginSession = null;
    /**
     * Created in start, so any method that touches keys (authenticateUser, needsKeyReset,
     * buildLoginParams) needs start to have run first.
     */
    private KeyManager keyManager = null;
    private NotificationStorage notificationStore = null;
    /**
     * While true, sendEvent accepts only the Logout event and resendEvent drops everything; it is
     * read and written only through the synchronized accessors below.
     */
    private boolean logoutInProgress = false;
    /**
     * Persists the server's host id across launches; register responses save into it and
     * addDmHostId reads from it when the cached value is null.
     */
    private DmHostIdStore dmHostIdStore = null;
    /**
     * Cached host id sent with Connect, Authenticate and Register; loaded lazily from
     * dmHostIdStore and replaced by the dmId parameter of each successful register response.
     */
    private String dmHostId = null;
    private NotificationService notificationCenter = null;
    private LoginExtensionManager loginExtension = null;
    /**
     * True only between a successful register response and the end of logout.
     */
    private boolean deviceRegistered = false;
    /**
     * Read once at construction; a later settings reload does not change whether partial downloads
     * are retried.
     */
    private boolean partialRetryEnabled = WorkbenchSettings.isReAttemptOnPartialDownloadError();
    private NotificationDispatchThread eventQueueThread;
    /**
     * Started after an authenticate or register response carrying a token, or after an offline
     * login whose stored expiry is still in the future; stopped in postLogoutCleanup.
     */
    private TokenValidationThread tokenValidatorThread;
    /**
     * Replaced on every successful register response when notification polling is enabled,
     * stopping the previous instance first.
     */
    private NotificationPollingThread heartbeatThread;

    /**
     * The dispatch thread is started here, before start(), so the queue is live from construction;
     * keyManager stays null until start runs, and the analytics flag is a static shared by every
     * instance and reread on each construction.
     */
    public WorkbenchService(DmHostIdStore dmHostIdStore) {
        super();
        this.dmHostIdStore = dmHostIdStore;
        eventQueueThread = new NotificationDispatchThread(this);
        eventQueueThread.start();

        this.loginSession = new SessionData();
        loginExtension = new LoginExtensionManager(this);

        analyticsEnabled = PropertyReader.getBooleanProperty("container.analytics.enable", false);
    }

    /**
     * Names of ServiceEvent and response parameters; the same strings are written into requests,
     * read from responses and used as JSON keys in stored data, so renaming one changes the wire
     * format.
     */
    private static String phoneNumberKey = "PHONE_NUMBER";
    private static String userPasswordKey = "USER_PASSWORD";
    private static String userPasswordDigestKey = "USER_PASSWORD_DIGEST";
    private static String tempPasswordDigestKey = "TEMP_PASSWORD_DIGEST";

    private static String deviceNameKey = "DEVICE_NAME";

    private static String logTimeStampKey = "logTimeStamp";
    private static String logNameKey = "LogName";

    private static String multiUserKey = "multiUser";

    /**
     * tokenKey names the field read from the auth token object in validateToken; expiryDateKey
     * names the milliseconds value stored in the login info's addl_info and read back during
     * offline authentication.
     */
    private static String authTokenKey = "AuthToken";
    private static String expiryDateKey = "ExpiryDate";
    private static String tokenKey = "Token";

    private static String failureReasonKey = "FailureReason";
    private static String applicationNameKey = "ApplicationName";
    private static String applicationVersionKey = "ApplicationVersion";
    private static String installStatusKey = "InstallStatus";
    private static String uninstallStatusKey = "UninstallStatus";
    private static String componentNameKey = "ComponentName";
    private static String componentVersionKey = "ComponentVersion";
    private static String updateXmlKey = "update_xml";
    private static String errorDetailKey = "error_detail";
    private static String resourceNameKey = "resource_name";
    private static String resourceVersionKey = "resource_version";
    private static String resourceUrlKey = "resource_url";
    private static String resourceTypeKey = "resource_type";

    private static String registerResponseKey = "RegisterResponse";
    private static String updateStatusKey = "update_status";
    private static String statusCodeKey = "StatusCode";


    /**
     * Connect responses carry the session encryption key and its initialization vector under these
     * names; both are passed to setKeyAndSalt.
     */
    private static String encryptionKeyKey = "EncryptionKey";
    private static String initVectorKey = "initVector";
    private static String notificationsKey = "notifications";
    private static String protocolVersionKey = "protocolVer";
    private static String applicationKey = "Application";
    private static String componentKey = "Component";
    private static String appResourceKey = "AppResource";
    private static String userLoginKey = "user_login";
    private static String deviceLoginKey = "device_login";
    private static final String updateInfoKey = "UpdateInfo";

    private static String userIdKey = "USER_ID";
    private static String dmUserIdKey = "DM_USER_ID";
    private static String profileNameKey = "PROFILE_NAME";


    /**
     * dmIdKey is both the request parameter added by addDmHostId and the register-response
     * parameter holding the host id to store.
     */
    private static String dmIdKey = "dmId";
    private static String notifyTokenKey = "notifyToken";
    private static String enabledNotifTypesKey = "enabledNotifTypes";
    private static String loggedInUserIdKey = "loggedInUserId";

    // persistent data, Information about the last update processed.
    private static String lastUpdateInfoProcessedKey = "LAST_UPDATEINFO_PROCESSED";

    // temporary data for holding UpdateInfo info across logins.
    private static String updateInfo = null;


    /**
     * Static, so the value from the most recently constructed instance applies to all of them;
     * sendAppEvent forwards events to analytics only while it is true.
     */
    private static boolean analyticsEnabled = false;

    /**
     * Must run before start, since start calls loginExtension.preLogin and decides between the
     * login screen and an error from its result.
     */
    public final void initializeContainerLoginExtension() {
        logger.error("Service : initializeContainerLoginExtension() : Begin");

        // load/initialize all login extending plugins.
        loginExtension.initializePlugins();
        logger.error("Service : initializeContainerLoginExtension() : End");
    }

    public final String getClientId() {
        return loginSession.getClientId();
    }

    /**
     * The session's loggedIn flag marks an offline login: performOfflineAuthentication sets it,
     * and a register response on a good connection clears it; a null session counts as not logged
     * in.
     */
    public final boolean isLoggedInOffline() {
        if (loginSession == null) {
            return false;
        }
        return loginSession.isLoggedIn();
    }

    /**
     * Asks the key manager whether the session's auth string still verifies; handleError uses a
     * true result to skip automatic offline login and report the original failure instead.
     */
    public final boolean needsKeyReset() {
        return !keyManager.verifyUserKey(loginSession.buildAuthString(), this);
    }

    /**
     * Result starts from the stored userAuthValues parsed from their string form, then gets
     * USER_ID. With fetchPassword the raw key is decrypted with the key manager's key, which
     * returns the password authenticateUser encrypted, and is placed under USER_PASSWORD;
     * otherwise both password fields are removed. For stored {"domain":"d1"} and fetchPassword
     * false the result is {"domain":"d1","USER_ID":<user id>}. Any exception is logged and the
     * partly built object is returned.
     */
    public final JSONObject buildLoginParams(boolean fetchPassword) {
        JSONObject sessionParams = null;

        JSONObject userAuthValues = loginSession.getUserAuthValues();
        if (userAuthValues != null) {
            sessionParams = JSONUtils.getJsonObject(userAuthValues.toString(),
                    logger);
        }

        try {
            if (sessionParams == null) {
                sessionParams = new JSONObject();
            }
            // get all the auth params for the logged-in user.
            sessionParams.put("USER_ID", loginSession.getUserId());
            // authenticateUser stored the password encrypted with this same key manager key, so
            // decrypting the raw key here yields the plain password.
            if (fetchPassword) {
                byte[] rawKey = loginSession.getRawKey();
                byte[] userKeyData = keyManager.getEncryptionKey();
                String encryptedKey = CryptoUtils.decryptText(userKeyData,
                        rawKey);
                sessionParams.put("USER_PASSWORD", encryptedKey);
            } else {
                // always remove sensitive fields.
                if (sessionParams.has("USER_PASSWORD")) {
                    sessionParams.remove("USER_PASSWORD");
                }
                if (sessionParams.has("USER_PASSWORD_DIGEST")) {
                    sessionParams.remove("USER_PASSWORD_DIGEST");
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return sessionParams;
    }

    private String getDmServerUrl() {
        return dmServerUrl;
    }

    /**
     * Synchronized on the service instance; returns the head of the queue, or null when the queue
     * is empty, so the caller can wait on eventLock and poll again.
     */
    final synchronized ServiceEvent pollPendingEvent() {
        ServiceEvent ev = null;
        if (pendingEvents.size() > 0) {
            ev = (ServiceEvent) pendingEvents.elementAt(0);
            pendingEvents.removeElementAt(0);
        }
        return ev;
    }

    /**
     * Has to be set before any event runs; persistEvent, the register response and update handling
     * all dereference it.
     */
    public final void setWorkbenchDb(WorkbenchStorage db) {
        this.workbenchDb = db;
    }

    /**
     * Entry point, also called again at the end of postLogoutCleanup to restart after logout. It
     * requires a view and an installation handler, loads startup cookies, builds and initializes a
     * new KeyManager, hands it to the installation handler, loads settings, and then lets the
     * login extension decide: a null preLogin result shows the login screen, any other value shows
     * error 129.
     */
    public final void start() throws Exception {

        if (workbenchView == null) {
            throw new Exception("No Workbench UI Registered");
        }
        if (installationHandler == null) {
            throw new Exception("No Installation Handler Registered");
        }
        ServiceUtils.loadStartupCookies();

        // A new key manager replaces the previous one on every start, so keys cached before logout
        // do not carry over.
        keyManager = new KeyManager(this);
        byte[] input = "cueme".getBytes();
        keyManager.initialize(input, this);
        installationHandler.setEncryptionKey(keyManager);

        WorkbenchSettings.loadSettings();

        // preLogin returning data is treated as an error here; only null continues to the normal
        // login screen.
        String result = loginExtension.preLogin();
        if (result == null) {
            workbenchView.showLogin();
        } else {
            logger.error(
                    "Service : start() : Error : Unhandled container login extension preLogin data. result=%s",
                    result);

            ErrorObject err = new ErrorObject(ErrorObject.ERROR_CODE_129);
            workbenchView.showErrorMsg(err.toJSONObject(), 2);
        }
    }

    /**
     * Stores the user id and the password encrypted with the key manager's key as the session raw
     * key, so the password can be recovered later for authenticate and offline login. If the
     * login's auth values yield no DM URL the view gets error 105. When online the Authenticate
     * event goes out directly; otherwise connect is queued, and the connect response resends these
     * stored credentials.
     */
    public final void authenticateUser(String userid, String password,
                        JSONObject userAuthValues) {
        logger.debug("mState_ : %d", connectionState);
        logger.debug("authenticateUser  : userid %s", userid);
        loginSession.setUserId(userid);
        // If encryption fails the exception is only logged and the raw key keeps its previous
        // value.
        try {
            byte[] keybytes = keyManager.getEncryptionKey();
            byte[] encryptedValue = CryptoUtils.encryptText(keybytes,
                    password);
            loginSession.setRawKey(encryptedValue);
        } catch (Exception e) {
            logger.error(e);
        }

        updateDMServerUrl(userAuthValues);
        if (dmServerUrl == null) {
            ErrorObject err = new ErrorObject(ErrorObject.ERROR_CODE_105);
            workbenchView.authenticateFailed(err.toJSONObject());
            return;
        }

        // Stored before sending so that the connect response can rebuild the Authenticate request
        // from the session.
        loginSession.setUserAuthValues(userAuthValues);
        if (connectionState == STATE_ONLINE) {
            sendAuthenticate(userid, password, userAuthValues);
        } else {
            connect();
        }
    }

    /**
     * Blank or null URLs become null, which authenticateUser treats as a configuration error; the
     * same value also becomes the default cookie URL used by ServiceUtils.
     */
    private void updateDMServerUrl(JSONObject userAuthValues) {
        logger.debug("Service :: updateDMServerUrl :: setting DM URL");
        String dmUrl = CuemeConfigurator.getDMServerUrl(userAuthValues);
        // always update DM URL.
        if (!StringUtil.isBlankOrNull(dmUrl)) {
            this.dmServerUrl = dmUrl;
        } else {
            this.dmServerUrl = null;
        }
        ServiceUtils.defaultCookieUrl = dmServerUrl;

        logger.debug("Service :: updateDMServerUrl :: setting DM URL done, %s",
                dmServerUrl);
    }

    public final void setWorkbenchView(WorkbenchView view) {
        this.workbenchView = view;
    }

    public final void setInstallationHandler(InstallationManager handler) {
        installationHandler = handler;
    }

    public final void setWorkbenchListener(PrepackageHandler wbListener) {
    }

    /**
     * Handles one event taken from the queue: announces downloads, tries a prepackaged install,
     * otherwise sends the request and routes the reply to handleResponse or handleError. HTTP,
     * connection and parse failures go through handleError and still return true; false comes back
     * only when preparing the request itself threw, after handleError has reported error 123.
     */
    boolean processEvent(final ServiceEvent ev) {
        try {
            logger.debug("Service : processEvent() : begin : eventName=%s",
                    ev.getName());
            int eventType = ev.getCode();
            switch (eventType) {
                // Code 1 is the register event, per its log; clearing updateInfo makes
                // isPlatformUpdateRequired use only the value from the coming register response.
                case 1:
                    logger.debug("Service : handleRequest(): resetting previous updateInfo to null on EVENTREGISTER.");
                    updateInfo = null;
                    break;
                // Code 6 is the resource download event. The update entry is looked up as a
                // component first, then as an application; when found, its isApplication flag and
                // size override the event's type. For an entry {"isApplication":true,"size":2048}
                // the view is told "Application" with size 2048; with no entry the size stays -1.
                case 6: {
                    final String resName = ev.getParam(resourceNameKey);
                    String resType = ev.getParam(resourceTypeKey);
                    // the module's entry in the update being installed: a component, else an application
                    JSONObject jobj = workbenchDb.getUpdateEntry(resName, false);
                    if (jobj == null) {
                        jobj = workbenchDb.getUpdateEntry(resName, true);
                    }
                    int appSize = -1;
                    if (jobj != null) {
                        resType = jobj.optBoolean("isApplication") ? "Application"
                                : "Component";
                        appSize = jobj.optInt("size");
                    }
                    workbenchView.progressInfoStartingDownload(resName, resType,
                            appSize);
                    break;
                }
            }

            // Built before the download branch so that the same XML becomes the POST body; GET
            // requests never use it.
            String xml = ServiceUtils.buildEventXml(ev);
            String resourceUrl = ev.getParam(resourceUrlKey);
            final String resName = ev.getParam(resourceNameKey);
            String resourcever = ev.getParam(resourceVersionKey);

            String resourceType = ev.getParam(resourceTypeKey);
            boolean preferAsApplication = false;
            if (resourceType != null && resourceType.equals("Application")) {
                preferAsApplication = true;
            }

            // Downloads try a prepackaged copy first; only when none is found, or its install
            // throws, does the code fall through to a network download.
            if (eventType == 6) {
                String errMsg = "";
                JSONObject payloadInfo = this.installationHandler
                        .getPrepackageEntry(resName, resourcever,
                                preferAsApplication);

                if (payloadInfo != null) {
                    logger.debug(
                            "Servce : processEvent() : Available as prepackage content : resourceName=%s version=%s  isApplication=%s is available as prepackage resource.",
                            resName, resourcever, preferAsApplication);
                    try {
                        logger.debug("Servce : processEvent() : installing from prepackage...");
                        // A successful prepackage install reports the download as finished and
                        // returns without any HTTP request.
                        this.installationHandler.doPrepackageInstallation(
                                payloadInfo, preferAsApplication, resourceUrl);
                        logger.debug("Servce : processEvent() : installing from prepackage...done");
                        this.workbenchView.progressInfoFinishedDownload(resName,
                                resourceType);

                        // no need to download from server.
                        return true;
                    } catch (Exception ex) {
                        logger.error(
                                "Servce : processEvent() : installing %s  %s  from prepackage...exception %s",
                                resName, resourcever, ex);
                        logger.error(ex);
                        // The message is kept so that, if downloads of this type are disabled, the
                        // thrown exception explains why the prepackage install failed.
                        errMsg = ex.getMessage();
                    } catch (Throwable t) {
                        logger.error(
                                "Servce : processEvent() : installing %s  %s  from prepackage...throwable %s",
                                resName, resourcever, t);
                        logger.error(t);
                        errMsg = t.getMessage();
                    }
                }
                // not installed from prepackage, we need to download it..

                int resourceType2 = -1;
                // rawAppInfoType arrives as a decimal string; a missing or non-numeric value
                // leaves -1 for the download check.
                try {
                    resourceType2 = Integer
                            .parseInt(ev.getParam("rawAppInfoType"));
                } catch (Exception e_1) {
                }
                boolean canDownload = this.installationHandler
                        .isTypeDownloadEnabled(resName, resourcever,
                                resourceType2);
                if (!canDownload) {
                    logger.error(
                            "Servce : processEvent() : ***DOWNLOAD COMPONENT/RESOURCE UPDATES DISABLED and prepackage installation failed for %s %s resType=%s",
                            resName, resourcever, resourceType);
                    // This exception is caught by the outer handler, which reports error 123
                    // through handleError and makes processEvent return false.
                    throw new Exception(
                            "Downloading component/resource updates disabled. Failed to install from prepackage.zip. "
                                    + errMsg);
                } else {
                    logger.debug(
                            "Servce : processEvent() : Not found in prepackage. Downloading from server %s %s %s",
                            resName, resourcever, resourceUrl);
                }
            }

            HttpAgent httpAgent = null;
            if (resourceUrl != null
                    && (resourceUrl.startsWith("http://") || resourceUrl
                    .startsWith("https://"))) {
                // GET call on the resource url
                httpAgent = new HttpAgent(resourceUrl, 1, logger);
            } else {
                // POST call: using DM-Server URL .
                httpAgent = new HttpAgent(dmServerUrl, 2, logger);

                // by default, we expect xml content.
                String contentType = "application/xml";
                logger.trace("Service : processEvent() : setting contentType header : "
                        + contentType);
                httpAgent.addHeader("Content-Type", contentType);

                // we send payload as binary data
                // also we encrypt the payload.
                if (loginSession.getKeyBytes() != null) {
                    byte[] data = CryptoUtils.encryptTextWithIv(
                            loginSession.getKeyBytes(), xml,
                            loginSession.getSaltBytes());
                    httpAgent.setBinaryData(data);
                } else {
                    byte[] data = xml.getBytes();
                    httpAgent.setBinaryData(data);
                }
            }

            // response is read as plain stream.
            httpAgent.setProcessOutput(false);

            // set the cookie
            if (loginSession.getSessionToken() != null) {
                if (WorkbenchSettings.isWebCookiesDisabled()) {
                    logger.debug("Service : processEvent() : sending webcookies to dmserver is disabled.");
                    httpAgent.setCookie(loginSession.getSessionToken(), false);
                } else {
                    httpAgent.setCookie(loginSession.getSessionToken());
                }
            }

            try {
                // Both properties default to 0, and only positive values are applied, so absent or
                // non-positive settings leave the HttpAgent's own timeouts in place.
                int timeout = PropertyReader.getIntegerProperty(
                        "dmserver.timeout", 0);
                int readTimeout = PropertyReader.getIntegerProperty(
                        "dmserver.readTimeout", 0);
                logger.debug("DMServer timeout property value = %d", timeout);
                if (timeout > 0) {
                    logger.debug(
                            "Service : processEvent() : Setting DMServer timeout = %d",
                            timeout);
                    httpAgent.setTimeout(timeout);
                }
                if (readTimeout > 0) {
                    logger.debug(
                            "Service : processEvent() : Setting DMServer readTimeout = %d",
                            readTimeout);
                    httpAgent.setReadTimeout(readTimeout);
                }

                httpAgent.execute();
                int responseCode = httpAgent.getStatus();
                logger.debug("Response code = %d", responseCode);
                // Integer division groups statuses by hundreds: 200 and 204 give 2 and count as
                // success, while 302 gives 3 and 404 gives 4; -1, the connection-failure status,
                // gives 0.
                if (responseCode / 100 == 2) {
                    InputStream is = httpAgent.getResponseStream();
                    logger.debug("Response result = %s", is);

                    // update session cookie
                    if (is != null) {
                        logger.debug("Response : cookie received : %b",
                                httpAgent.getCookie() != null);
                        // Only a non-blank cookie that contains JSESSIONID= replaces the session
                        // token; any other cookie leaves the previous token in place.
                        if (httpAgent.getCookie() != null) {
                            String origCookie = httpAgent.getCookie();
                            if (origCookie != null
                                    && origCookie.trim().length() > 0
                                    && origCookie.trim().indexOf(
                                    "JSESSIONID=") != -1) {
                                this.loginSession.setSessionToken(origCookie
                                        .trim());
                            }
                            logger.debug(
                                    "Service : processEvent() :  session cookie set = %b",
                                    loginSession.getSessionToken() != null);
                        }
                        handleResponse(ev, is, httpAgent);
                    } else {
                        // A 2xx status with no response stream is reported as error 104 with its
                        // HTTP code.
                        ErrorObject err = new ErrorObject(
                                ErrorObject.ERROR_CODE_104, null, true);
                        err.setHttpCode(Integer.valueOf(responseCode));
                        handleError(ev, err);
                    }
                } else {
                    logger.debug(
                            "Service.processEvent :: ERROR :: Http Response code = %d",
                            responseCode);

                    // persist only persistable events on connection or client errors; a failed
                    // AppEvent is persisted by handleError below.
                    if ((responseCode == -1 || responseCode / 100 == 4)
                            && isPersistableEvent(ev) && ev.getCode() != 15) {
                        persistEvent(ev);
                    }

                    String origErrMsg = "Unable to connect to server.";
                    // The network-availability flag is recorded so the UI can tell a missing
                    // network apart from an unreachable server.
                    ErrorObject err = new ErrorObject(
                            ErrorObject.ERROR_CODE_102, origErrMsg, isNetworkAvailable());
                    err.setHttpCode(Integer.valueOf(responseCode));
                    handleError(ev, err);
                }
            } catch (Exception ex) {
                // failed to make connection or response parsing issue.
                logger.error(
                        "Service :  processEvent() : CONNECTION ERROR : eventName=%s  exception = %s",
                        ev.getName(), ex);

                // Any exception while sending or handling the response, including one thrown by
                // handleResponse or its handlers, becomes error 102 with HTTP code -1.
                ErrorObject err = new ErrorObject(ErrorObject.ERROR_CODE_102,
                        ex.getMessage(), isNetworkAvailable());
                err.setHttpCode(Integer.valueOf(-1));
                handleError(ev, err);
            } catch (Throwable th) {
                // failed to make connection or response parsing issue.
                logger.error(
                        "Service :  processEvent() : CONNECTION ERROR : eventName=%s  Throwable = %s",
                        ev.getName(), th);
                ErrorObject err = new ErrorObject(ErrorObject.ERROR_CODE_102,
                        th.getMessage(), isNetworkAvailable());
                err.setHttpCode(Integer.valueOf(-1));
                handleError(ev, err);
            } finally {
                // closes any stream opened by httpAgent.
                try {
                    // Runs on every path after the agent is built, including the
                    // prepackage-failure fall-through; errors from cleanup are ignored.
                    httpAgent.cleanup();
                } catch (Throwable t) {
                }
            }
            return true;
        } catch (Exception ex) {

            logger.error(
                    "Service :  processEvent() : PROCESS EVENT ERROR : eventName=%s, exception= %s",
                    ev.getName(), ex);

            // Reached only for failures before or outside the HTTP exchange, such as the
            // disabled-download exception above.
            ErrorObject err = new ErrorObject(ErrorObject.ERROR_CODE_123,
                    ex.getMessage(), isNetworkAvailable());
            err.setHttpCode(Integer.valueOf(-1));

            // let the workbench component/app know the error
            handleError(ev, err);
            logger.debug("Service : processEvent() : end ");
            return false;
        }
    }

    /**
     * Same announcement step as the start of processEvent, except the size and type come from
     * getAppInfo rather than from the update entry.
     */
    private void prepareRequest(final ServiceEvent ev) {
        switch (ev.getCode()) {
            case 1:
                logger.debug("Service : handleRequest(): resetting previous updateInfo to null on EVENTREGISTER.");
                updateInfo = null;
                break;
            case 6: {
                final String resName = ev.getParam(resourceNameKey);
                String resType = ev.getParam(resourceTypeKey);
                JSONObject jobj = workbenchDb.getAppInfo(resName, false);
                if (jobj == null) {
                    jobj = workbenchDb.getAppInfo(resName, true);
                }
                int appSize = -1;
                if (jobj != null) {
                    resType = jobj.optBoolean("isApplication") ? "Application"
                            : "Component";
                    appSize = jobj.optInt("size");
                }
                workbenchView.progressInfoStartingDownload(resName, resType,
                        appSize);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks run in a fixed order: a failed logout is finished locally; an expired session (1000)
     * re-queues the event behind a fresh connect; codes 4012, no-availability and unsupported
     * version end the handling; only then are errors routed by event code to the matching UI or
     * response callback.
     */
    private void handleError(ServiceEvent ev, ErrorObject err) {

        JSONObject errMsg = err.toJSONObject();

        logger.debug("handleError:: event=%s Reason=%s", ev, errMsg);
        logger.debug("handleError:: event Type=%d", ev.getCode());

        // Code 47 is the logout event; saving it and cleaning up anyway lets logout complete even
        // when the server cannot be reached.
        if (ev.getCode() == 47) {
            logger.debug("Service : handleError() : Failed to send EVENT_LOGOUT  : persisting event...");
            persistEvent(ev);
            logger.debug("Service : handleError() : Failed to send EVENT_LOGOUT  : persisting event...done");
            postLogoutCleanup();
            return;
        }

        // handle session expired.
        if (err.getErrorCode() == ErrorObject.ERROR_CODE_1000.intValue()) {
            loginSession.setKeyAndSalt(null, null);
            logger.debug("Service : handleError() : event failed due to invalid session, we are resending ");
            resendEvent(ev, false);
            resendConnectEvent();
            return;
        }

        if (err.getErrorCode() == ErrorObject.ERROR_CODE_4012.intValue()) {
            workbenchView.showErrorMsg(errMsg, 2);
            return;
        }
        // The device is no longer authorized, so the login entries are cleared and logout starts
        // before the error is shown.
        if (err.getErrorCode() == ErrorObject.ERROR_NO_AVAILABILITY.intValue()) {
            logger.debug("Not Authorized device. Hence logging out user");
            forceLogout();
            workbenchView.showErrorMsg(errMsg, 2);
            return;
        }
        if (err.getErrorCode() == ErrorObject.ERROR_VERSION_NOT_SUPPORTED
                .intValue()) {
            logger.debug("Protocol Version not Supported");
            workbenchView.showErrorMsg(errMsg, 2);
            return;
        }

        switch (ev.getCode()) {
            case 1:
                workbenchView.registerDeviceFailed(errMsg);
                break;
            // Code 17 is the authenticate event. With offline authentication enabled, a user
            // already logged in offline ignores the failure, and only server errors 101 and 102
            // fall back to offline login; any other error, or offline authentication off, reports
            // authenticateFailed.
            case 17:
                logger.debug(
                        "Service : handleError() : Authentication failed, reason = %s",
                        errMsg);
                if (WorkbenchSettings.isOfflineAuthentication()) {
                    // do offline authentication
                    if (loginSession.isLoggedIn()) {
                        // Since user has been logged in offline mode,
                        // ignore authentication results.
                        logger.error("Service : handleError() : user is logged in offline mode, ignoring authentication failure due to server error.");
                        return;
                    }
                    if (err.getErrorCode() == ErrorObject.ERROR_CODE_101
                            .intValue()
                            || err.getErrorCode() == ErrorObject.ERROR_CODE_102
                            .intValue()) {
                        // server is down or unreachable, so fallback to offline authentication
                        logger.debug("Service : handleError() : trying offline login.");
                        // Marking the connection offline makes later persistable events go to the
                        // database instead of the queue.
                        connectionState = STATE_OFFLINE;
                        connectionOk = false;
                        try {
                            // When the stored key no longer verifies, offline login is skipped and
                            // the failure is reported below.
                            if (needsKeyReset()) {
                                // fall through and report the authentication failure
                            } else if (!WorkbenchSettings.isAdditionalPasscodeEnabled()) {
                                logger.error("Service :: handleError() : EVENTAUTHENTICATE : performing auto offline login...");
                                String userPassword = CryptoUtils.decryptText(keyManager.getEncryptionKey(),
                                        loginSession.getRawKey());
                                // automatic verify attempt when no additional passcode is configured.
                                verifyOfflineAccessCode(userPassword);
                                logger.error("Service :: handleError() : EVENTAUTHENTICATE : performing auto offline login...done");
                                return;
                            } else {
                                // With an extra passcode configured, the view asks the user for it
                                // and later calls verifyOfflineAccessCode.
                                workbenchView.getOfflineAccessCode(errMsg);
                                return;
                            }
                        } catch (Exception e) {
                            logger.error("Service :: handleError() : EVENTAUTHENTICATE : Exception in performOfflineAuthentication : %s", e);
                        } catch (Error e) {
                            logger.error("Service :: handleError() : EVENTAUTHENTICATE : Exception in performOfflineAuthentication : error %s", e);
                        }

                        // Lockout is flagged when the stored failed-attempt count reaches a
                        // configured maximum; -1 disables it. With a maximum of 3 and 3 recorded
                        // failures, the error JSON gains
                        // containerOfflineAuthenticationLockout=true.
                        int offlineAuthenticationFailedAttempt = workbenchView.
                                readOfflineAuthenticationFailedAttempt(loginSession.getUserId());
                        int maxFailedAttempts = WorkbenchSettings.getOfflineMaxFailAttempts();
                        boolean showLockoutMessage = false;
                        if (maxFailedAttempts != -1 && offlineAuthenticationFailedAttempt >= maxFailedAttempts) {
                            showLockoutMessage = true;
                        }
                        HashMap<String, Object> extraInfo = new HashMap<String, Object>();
                        if (showLockoutMessage) {
                            extraInfo.put("containerOfflineAuthenticationLockout", true);
                            errMsg = err.toJSONObjectWithExtras(extraInfo);
                        }

                        workbenchView.authenticateFailed(errMsg);
                        return;
                    }
                }
                workbenchView.authenticateFailed(errMsg);
                break;
            // Code 19 is the connect event; the connection is marked offline before deciding
            // between offline login and reporting the failure.
            case 19:
                logger.debug("Service : handleError() : ServiceEvent.EVENTCONNECT : connection error.");
                // force set mState to offline here
                connectionState = STATE_OFFLINE;
                connectionOk = false;

                if (WorkbenchSettings.isOfflineAuthentication()) {
                    // Offline login needs a user id, the encrypted password and a session not
                    // already logged in offline. When offline authentication is enabled but these
                    // are not all present, the method returns without any UI callback.
                    if (loginSession.getUserId() != null
                            && loginSession.getRawKey() != null
                            && !loginSession.isLoggedIn()) {
                        logger.debug("Service : handleError() : connection error occured, credentials available for offline authentication.");
                        try {
                            if (needsKeyReset()) {
                                // fall through and report the connection failure
                            } else if (!WorkbenchSettings.isAdditionalPasscodeEnabled()) {
                                logger.error("Service :: handleError() : EVENTCONNECT : performing auto offline login...");
                                // additional authentication is not enabled, so offline authentication
                                // has to be done here with auto key.
                                String offlineAccessCode = CryptoUtils.decryptText(keyManager.getEncryptionKey(),
                                        loginSession.getRawKey());
                                verifyOfflineAccessCode(offlineAccessCode);
                                logger.error("Service :: handleError() : EVENTCONNECT : performing auto offline login...done");
                                return;
                            } else {
                                workbenchView.getOfflineAccessCode(errMsg);
                                return;
                            }
                        } catch (Exception e) {
                            logger.error("Service :: handleError() : EVENTCONNECT : Exception in performOfflineAuthentication : %s", e);
                        } catch (Error e) {
                            logger.error("Service :: handleError() : EVENTCONNECT : Exception in performOfflineAuthentication : error %s", e);
                        }

                        int offlineAuthenticationFailedAttempt = workbenchView.
                                readOfflineAuthenticationFailedAttempt(loginSession.getUserId());
                        int maxFailedAttempts = WorkbenchSettings.getOfflineMaxFailAttempts();
                        boolean showLockoutMessage = false;
                        if (maxFailedAttempts != -1 && offlineAuthenticationFailedAttempt >= maxFailedAttempts) {
                            showLockoutMessage = true;
                        }
                        HashMap<String, Object> extraInfo = new HashMap<String, Object>();
                        if (showLockoutMessage) {

                            extraInfo.put("containerOfflineAuthenticationLockout", true);
                            errMsg = err.toJSONObjectWithExtras(extraInfo);
                        }
                        workbenchView.connectFailed(errMsg);
                    }
                    return;
                }
                workbenchView.connectFailed(errMsg);
                break;
            // An update-list failure is shown only to users logged in online; offline users get
            // just a log entry.
            case 4:
                if (!isLoggedInOffline()) {
                    workbenchView.updateXmlFailed(errMsg);
                } else {
                    logger.debug("Exception : updateXml failed - reason : %s",
                            errMsg);
                }
                break;
            // Both the view and the installation handler are told about a failed download so the
            // handler can move on with its download sequence.
            case 6: {
                final String resName = ev.getParam(resourceNameKey);
                workbenchView.progressInfoFailedDownload(resName,
                        ev.getParam(resourceTypeKey),
                        err);
                installationHandler.onResourceDownloadFailed(resName,
                        ev.getParam(resourceUrlKey));
                break;
            }
            // Codes 7 and 8 report failed installs and codes 9 and 10 failed uninstalls; the
            // boolean tells the view whether the item is an application (true) or a component
            // (false).
            case 7:
                workbenchView.installFailed(
                        ev.getParam(applicationNameKey),
                        ev.getParam(applicationVersionKey), true,
                        err);
                break;
            case 8:
                workbenchView.installFailed(
                        ev.getParam(componentNameKey),
                        ev.getParam(componentVersionKey),
                        false, err);
                break;
            case 9:
                workbenchView.unistallFailed(
                        ev.getParam(componentNameKey),
                        ev.getParam(componentVersionKey),
                        false, err);
                break;
            case 10:
                workbenchView.unistallFailed(
                        ev.getParam(applicationNameKey),
                        ev.getParam(applicationVersionKey), true,
                        err);
                break;
            // Code 15 is the app event; a failed app event is always saved for reporting at a
            // later login, and the error JSON is handed to the caller's response object.
            case 15:
                logger.debug("handleError :: AppEvent response");
                persistEvent(ev);
                if (ev.getResponse() != null) {
                    ev.getResponse().raiseAppEventResponse(errMsg.toString());
                } else {
                    logger.debug("Exception : Service Proxy is NULL");
                }
                break;
            case 16:
                logger.debug("CloseSession was successfull");
                break;
            case 23:
                logger.debug("Error occured: %s, event = %s", errMsg, ev.getName());
                workbenchView.showErrorMsg(errMsg, 2);
                break;
            // Codes 25, 31 and 33 raise the failure on the IDMResponse that the public caller
            // attached to the event.
            case 25:
                ev.getResponse().raiseUpdateDeviceNameResponse(false,
                        errMsg.toString());
                break;
            case 31:
                ev.getResponse().raiseRemoveDeviceResponse(false,
                        ev.getParam("DeleteDeviceName"),
                        errMsg.toString());
                break;
            case 33:
                logger.debug("Event GetUserDevices failed..!!");
                ev.getResponse().raiseUserDevicesResponse(errMsg.toString());
                break;
            case 35:
                logger.debug("GetNotifications response failed.");
                break;
            case 37: {
                logger.debug("Event UpdateKey failed..!! Reason : %s", errMsg);
                workbenchView.showErrorMsg(errMsg, 2);
                break;
            }
            case 39: {
                logger.debug("UpdateDeviceParam response failed.");
                break;
            }
            // Code 41 is online token validation; on failure the stored expiry time is checked
            // instead.
            case 41:
                logger.debug("Online ValidateToken failed. Performing Offline token validation.");
                validateOfflineToken();
                break;
            // Clearing the pending list keeps the event logs in the database, since the
            // report-logs response is what deletes the reported rows.
            case 43:
                logger.debug("Service : handleError() : EVENT_REPORT_EVENT_LOGS : failed.");
                if (loginSession != null) {
                    loginSession.setPendingList((JSONArray) null);
                }
                break;
            default:
                logger.error(
                        "Service : handleError() : UNKNOWN Error occured: %s event=%s",
                        errMsg, ev.getName());
                break;
        }

    }

    /**
     * Handles the raw stream of a download. The first read decides the outcome: an empty stream or
     * one starting with an event XML means the server sent an error event, whose status code
     * (default 107) and detail go to handleError. Otherwise the stream is saved to a temp file and
     * its length checked against Content-Length; a short file can be retried once through the
     * installation handler, else it is reported as error 107. The stream is closed on every path.
     */
    private void handleResourceDownload(ServiceEvent ev, InputStream is,
                                         HttpAgent httpAgent) {

        final String resUrl = ev.getParam(resourceUrlKey);
        try {
            final String resName = ev.getParam(resourceNameKey);
            String resType = ev.getParam(resourceTypeKey);
            logger.debug("Service: handleResourceDownload :: resourceName- %s",
                    resName);

            byte[] buf = null;
            try {
                // A single read of up to 1024 bytes; the prefix is copied to an array of exactly
                // the bytes read, so a 300-byte first read gives a 300-byte buf.
                byte[] readBuf = new byte[1024];
                final int read = is.read(readBuf);
                if (read > 0) {
                    buf = new byte[read];
                    System.arraycopy(readBuf, 0, buf, 0, read);
                }
            } catch (Throwable th) {
                logger.error(th);
            }

            // an event xml instead of resource data means the server reported an error.
            if (buf == null
                    || new String(buf, 0, Math.min(buf.length, 20)).trim().startsWith("<event")) {
                logger.debug("Fail Event download resource %s", resUrl);
                logger.debug("Fail Event download resName %s", resName);

                String statusCode = null;
                String errorDetail = null;

                if (buf != null) {
                    // The prefix already read is passed along with the stream so the whole error
                    // reply can be decrypted and parsed; only the first parsed event is used.
                    byte[] input = FileUtils.readBytes(is, buf, logger);
                    String resp = ServiceUtils.decryptResponse(input,
                            loginSession.getKeyBytes(),
                            loginSession.getSaltBytes());
                    logger.debug("response string = %s", resp);
                    ServiceEvent[] response = ServiceUtils.parseEvents(resp);
                    if (ArrayUtils.isNotEmpty(response)) {
                        ServiceEvent responseEvent = response[0];
                        statusCode = responseEvent.getParam(statusCodeKey);
                        errorDetail = responseEvent.getParam(errorDetailKey);
                    }
                }
                // A missing or non-numeric status code falls back to 107, and the resource URL is
                // attached so the UI can show which download failed.
                ErrorObject err = new ErrorObject(
                        NumberUtil.getInt(statusCode,
                                ErrorObject.ERROR_CODE_107),
                        errorDetail);
                err.addValue("resourceUrl", resUrl);
                handleError(ev, err);
                return;
            }

            // If no temp file can be created the method only logs and returns; neither the view
            // nor the installation handler is notified.
            File destinationFile = InstallUtil.createTempDownloadFile("download");
            if (destinationFile == null) {
                logger.debug("ERROR:: DownloadResouce: Temp file not created");
                return;
            }

            // get content length
            long contentLength = getContentLength(httpAgent);

            logger.debug(
                    "Service : handleResourceDownload() : saving resource_url:%s to file:%s contentLength=%d",
                    resUrl, destinationFile, contentLength);
            // The prefix buffer is handed over together with the stream so the bytes consumed by
            // the first read are part of the saved data.
            long totalBytesRead = ServiceUtils.saveAsFile(is,
                    new FileOutputStream(destinationFile), buf, this.logger);
            logger.error(
                    "Service : handleResourceDownload() : downloaded file resName=%s, savedFileName=%s totalBytesRead=%d contentLength=%d fileSize=%d",
                    resName, destinationFile.getName(), totalBytesRead,
                    contentLength);

            // error check
            if (totalBytesRead <= 0) {
                logger.debug("Service : handleResourceDownload() : Connection error, Failed to download resource.");
                ErrorObject err = new ErrorObject(
                        ErrorObject.ERROR_CODE_102);
                workbenchView.progressInfoFailedDownload(
                        ev.getParam(resourceNameKey),
                        ev.getParam(resourceTypeKey),
                        err);
                installationHandler.onResourceDownloadFailed(
                        ev.getParam(resourceNameKey),
                        ev.getParam(resourceUrlKey));
                return;
            }

            // error check for partial download
            if (contentLength > 0 && totalBytesRead != contentLength) {
                // cleanup downloaded temp file
                long dataSize = destinationFile.length();
                logger.error(
                        "Service : handleResourceDownload() : partial download error. resName=%s, savedFileName=%s totalBytesRead=%d contentLength=%d fileSize=%d",
                        resName, destinationFile.getName(), totalBytesRead,
                        contentLength, dataSize);
                try {
                    logger.error("Service : handleResourceDownload() : partial download error, cleanup temp file...");
                    boolean fileDeleted = FileUtils.deleteFile(destinationFile);
                    logger.error(
                            "Service : handleResourceDownload() : partial download error, cleanup temp file...done: deleted=%b",
                            fileDeleted);
                } catch (Throwable t) {
                    logger.error(
                            "Service : handleResourceDownload() : partial download error, cleanup temp file...exception %s",
                            t.getMessage());
                }
                // Retries happen only when partial retries are enabled and the view's
                // check-for-updates count is at most 1, and only if the installation handler
                // agrees for this URL; the event then goes back to the head of the queue without a
                // notify, and the configured delay message is shown.
                if (partialRetryEnabled && !(workbenchView.getCheckForUpdatesCounts() > 1)) {
                    InstallationManager handler = this.installationHandler;
                    String resourceKey = ev.getParam(resourceNameKey);
                    boolean reAttempt = handler.reAttemptDownload(
                            ev.getParam(resourceUrlKey));
                    if (reAttempt) {
                        String delayMessage = WorkbenchSettings.getServerDelayMessage();
                        logger.error(
                                "Service : handleResourceDownload() : partial download error. resName=%s, doReAttempt=%s",
                                resName, reAttempt);
                        // put back the pending event to queue
                        resendEvent(ev, false);
                        workbenchView.showSnackbarMessage(delayMessage);
                        return;
                    }
                    logger.error(
                            "Service : handleResourceDownload() : partial download error. resName=%s, totalBytesRead=%d contentLength=%d fileSize=%d",
                            resName, totalBytesRead, contentLength, dataSize);
                }

                // failed to download resource completely.
                ErrorObject err = new ErrorObject(
                        ErrorObject.ERROR_CODE_107, "Partial download error. Downloaded "
                        + dataSize + " out of " + contentLength + " bytes.");
                workbenchView
                        .progressInfoFailedDownload(
                                ev.getParam(resourceNameKey),
                                ev.getParam(resourceTypeKey),
                                err);
                installationHandler
                        .onResourceDownloadFailed(
                                ev.getParam(resourceNameKey),
                                ev.getParam(resourceUrlKey));
                return;
            }

            // trigger next step of installation
            long dataSize = destinationFile.length();
            logger.debug(
                    "Service : handleResourceDownload() : download complete for resName=%s, savedFileName=%s fileSize=%d contentLength=%d",
                    resName, destinationFile.getName(), dataSize, contentLength);

            // The view is told first, then the installation handler receives the saved file's
            // absolute path to continue the install.
            workbenchView.progressInfoFinishedDownload(resName, resType);
            installationHandler.onResourceDownloaded(resName, resUrl,
                    destinationFile.getAbsolutePath(), null);

            logger.debug(
                    "Service : handleResourceDownload() : download success resName=%s",
                    resName);
        } catch (Throwable th) {
            logger.error(th);
            ErrorObject err = new ErrorObject(ErrorObject.ERROR_CODE_107);
            err.addValue("resourceUrl", resUrl);
            handleError(ev, err);
        } finally {
            FileUtils.closeQuitely(is, logger);
        }
    }

    /**
     * Looks up the exact header name "Content-Length" and parses its trimmed value, so " 5120 "
     * gives 5120; an absent, blank or unparsable header returns -1, which turns off the
     * partial-download check.
     */
    private long getContentLength(HttpAgent httpAgent) {
        logger.debug("Service : getContentLength() : begin");
        long contentLength = -1;
        try {
            Map headers = httpAgent.getResponseHeaders();
            if (headers != null && headers.size() > 0) {
                String contentLengthStr = (String) headers
                        .get("Content-Length");
                if (contentLengthStr != null
                        && contentLengthStr.trim().length() > 0) {
                    contentLength = Long.parseLong(contentLengthStr.trim());
                }
            }
        } catch (Exception ex) {
            logger.error("Service :  getContentLength() : exception %s", ex);
        }
        logger.debug(
                "Service : getContentLength() : end : contentLength=%d",
                contentLength);
        return contentLength;
    }

    /**
     * Runs in a fixed order: logout and code 16 replies need no body; an HTML reply means the
     * server wants authentication; downloads are streamed to a file; all others are read fully,
     * decrypted with the session key, parsed, and the first event is routed by its response code
     * after the wipe flag is checked.
     */
    private void handleResponse(final ServiceEvent ev, InputStream is,
                                 HttpAgent httpAgent) throws Exception {
        byte[] response;
        int eventType;
        ServiceEvent[] responseEvents;
        ServiceEvent responseEvent = null;
        int responseType = -1;

        eventType = ev.getCode();

        // special case handling.
        if (eventType == 47) {
            try {
                logger.debug("Service : handleResponse() : EVENT_LOGOUT response : cleaning...");
                postLogoutCleanup();
                logger.debug("Service : handleResponse() : EVENT_LOGOUT response : cleaning...done");
            } catch (Exception e) {
                logger.debug("Service : handleResponse() : EVENT_LOGOUT response : cleaning...exception "
                        + e.toString());
            }
            return;
        }

        // Code 16 (close session, per the log in handleError) simply marks the client offline.
        if (eventType == 16) {
            connectionState = STATE_OFFLINE;
            return;
        }

        // An HTML reply to connect is a server login page; the view is given the request URL and
        // the DM server URL to authenticate there.
        if (eventType == 19) {
            String contentType = httpAgent.getContentType();
            if (contentType != null
                    && (contentType.equals("text/html") || contentType
                    .equals("text/xhtml+xml"))) {
                // Connect failure needs authentication with server.
                logger.debug(
                        "handleResponse():: Connect needs server authentication =%s",
                        contentType);
                workbenchView.authenticateWithServer(httpAgent.getUrl(),
                        dmServerUrl);
                return;
            }
        }

        // html content in the response means the server requires authentication,
        // so connect again with DM server.
        String contentType = httpAgent.getContentType();
        // For every other event an HTML reply means the session needs authenticating again: app
        // events (15) fail with error 111, while all others get a connect-only Connect pushed to
        // the head of the queue.
        if (contentType != null
                && (contentType.equals("text/html") || contentType
                .equals("text/xhtml+xml"))) {
            if (eventType == 15) {
                // lets raise error, and not connect.
                handleError(ev, new ErrorObject(
                        ErrorObject.ERROR_CODE_111));
            } else {
                logger.debug(
                        "handleResponse():: Resend Connect. Server authentication required=%s",
                        contentType);
                resendConnectEvent();
            }
            return;
        }

        if (eventType == 6) {
            handleResourceDownload(ev, is, httpAgent);
            return;
        }

        // read entire stream.
        response = FileUtils.readBytes(is, logger);

        // An empty body is not an error; the event simply ends here.
        if (response == null || response.length == 0) {
            logger.debug("No Response data for event type: %s", eventType);
            return;
        } else {
            // decrypt and parse the xml response
            String decryptedResponse = ServiceUtils.decryptResponse(response,
                    loginSession.getKeyBytes(), loginSession.getSaltBytes());
            responseEvents = ServiceUtils.parseEvents(decryptedResponse);

            if (ArrayUtils.isEmpty(responseEvents)) {
                logger.debug("handleResponse no events found in response");
                return;
            }
            responseEvent = responseEvents[0];
            logger.debug("handleResponse() %s", responseEvent.toString());
            responseType = responseEvent.getCode();
        }

        logger.debug("response type = %s", responseType);
        // A wipe deletes the parent of the install directory, recreates a "wipe" directory there
        // and shows the wipe dialog; the response is not processed any further.
        String wipeFlag = responseEvent.getParam(wipeDeviceKey);
        if (StringUtil.equalsIgnoreCase(wipeFlag, "y")) {
            logger.debug(" Wipe Request Arrived.Clearing all data.");
            File mFile = new File(PathUtils.getInstallPath());
            CuemeLogger.resetLogs();
            FileUtils.deleteDirectory(mFile.getParent());
            Log.e("Cueme", " Wipe Request Arrived.Cleared all data.");
            File wipeDir = new File(mFile.getParent(), "wipe");
            if (!wipeDir.exists()) {
                wipeDir.mkdirs();
            }
            workbenchView.showWipeDialog();
        } else {
            // The error is built from StatusCode, which defaults to 0 when missing or non-numeric,
            // and ErrorDetail; each case below decides through err.isError whether it is a
            // failure.
            ErrorObject err = new ErrorObject(
                    NumberUtil.getInt(
                            responseEvent.getParam(statusCodeKey), 0),
                    responseEvent.getParam(errorDetailKey));

            String rspstr = responseEvent.getParam(addlErrorInfoKey);
            if (rspstr != null) {
                err.addValue("addlErrorInfo", rspstr);
            }

            switch (responseType) {
                // Register response (per its log). A failure clears offline login data and logs
                // out users logged in offline, shows the mismatch screen for error 4002, or
                // otherwise resets the device. A success stores the device identity and keys,
                // prepares databases on an online login, starts background work and, with offline
                // authentication enabled, saves the offline login data.
                case 2: {
                    if (err.isError()) {
                        logger.debug("Service :: Register Response :: Error Detail : %s",
                                err.getErrorMsg());

                        // A user already logged in offline has their stored login info cleared and
                        // is logged out, since the server rejected the device.
                        if (loginSession.isLoggedIn()) {
                            logger.debug("Device Registartion Failed : %s but, user is logged in as offline, clearing his offline credentials.",
                                    err.getErrorMsg());

                            workbenchDb.clearLoginInfo();

                            // clean up
                            forceLogout();

                            // Send error to UI saying it is an invalid login.
                            workbenchView.showErrorMsg(err.toJSONObject(), 1);
                            break;
                        }

                        // Error 4002 is a user mismatch; the user id from the response is kept as
                        // the session key before the mismatch screen is shown.
                        if (err.getErrorCode() == 4002) {
                            // user mismatch scenario.
                            String loggedInUser = responseEvent.getParam(loggedInUserIdKey);
                            logger.debug("register response : logged in user : %s", loggedInUser);

                            loginSession.setSessionKey(responseEvent.getParam(userIdKey));

                            // show user mismatch screen to user.
                            this.workbenchView.showUserMismatchScreen(loggedInUser,
                                    err.toJSONObject());
                            break;
                        }

                        // Resetting clears all web cookies, reloads the startup cookies and clears
                        // session, path, install and database state before reporting the failure.
                        logger.debug("Resetting Device");
                        CookieManager.getInstance().removeAllCookie();
                        ServiceUtils.loadStartupCookies();
                        clearAllState();
                        workbenchView.registerDeviceFailed(err.toJSONObject());
                        break;
                    }
                    deviceRegistered = true;

                    // set device deviceIdentifier for future reference.
                    deviceInfo.deviceIdentifier = responseEvent
                            .getParam("deviceIdentifier");
                    deviceInfo.deviceName = responseEvent
                            .getParam(deviceNameKey);

                    // enabled is only ever set to true here, when the parameter reads "true" after
                    // trimming and ignoring case; other values leave it unchanged.
                    String enabled = responseEvent.getParam("enabled");
                    if (enabled != null
                            && enabled.trim().equalsIgnoreCase("true")) {
                        deviceInfo.enabled = true;
                    }

                    String workbenchKey = responseEvent
                            .getParam("WorkbenchKey");

                    // All four keys are pushed into the key manager in this order before any
                    // database is opened, since the database key derives from them.
                    keyManager
                            .setDeviceEncryptionKey(responseEvent.getParam("DeviceEncryptionKey"), this);
                    keyManager.setUserEncryptionKey(responseEvent.getParam("UserEncryptionKey"), this);
                    keyManager.setWorkbenchKey(workbenchKey, this);

                    String offlineResourceKey = responseEvent
                            .getParam("OfflineResourceKey");
                    keyManager.setOfflineResourceKey(offlineResourceKey, this);
                    // update loginsession after above key changes
                    loginSession.setUserGuid(offlineResourceKey);

                    // Kept in the static updateInfo so isPlatformUpdateRequired and
                    // markUpdateInfoProcessed can compare it with the last processed value.
                    updateInfo = responseEvent.getParam(updateInfoKey);
                    logger.debug(
                            "Service : handleResponse()#REGISTER_RESPONSE : updateInfo=%s",
                            updateInfo);

                    if (workbenchKey != null) {
                        loginSession.setUserName(workbenchKey);
                    }

                    // do db operations only on online login
                    if (!loginSession.isLoggedIn()) {
                        try {
                            // A migration failure shows error 130 and breaks out of the case,
                            // which skips the rest of the success handling, including the
                            // registeredDevice callback.
                            LogCollector collector = new LogCollector(this,
                                    keyManager, logger);
                            collector.setStorage(workbenchDb);
                            collector.setNotificationStorage(notificationStore);
                            installationHandler.migrateResources();
                        } catch (Exception error) {
                            logger.error("MAC migration failed. Showing Err screen.");
                            ErrorObject errorObj = new ErrorObject(
                                    ErrorObject.ERROR_CODE_130);
                            this.workbenchView.showErrorMsg(
                                    errorObj.toJSONObject(), 2);
                            break;
                        }
                        // initializeWorkbenchDb has already shown the database error when it
                        // returns false.
                        if (!initializeWorkbenchDb()) {
                            break;
                        }
                        workbenchDb.clearAppCompState();
                        logger.debug("User loggin in for the second time. So just update user entry.");

                        String offlineUserEncryptionKey = responseEvent
                                .getParam("UserOfflineEncryptionKey");

                        Map sessionParams = loginSession.getSessionParams();

                        workbenchDb.insertOrUpdateUser(sessionParams,
                                offlineUserEncryptionKey);

                        // The profile row must hold an offline_credentials object; getJSONObject
                        // throws otherwise, and processEvent turns that into error 102, which
                        // reaches registerDeviceFailed.
                        JSONObject userInfo = workbenchDb.getUserInfo(
                                (String) sessionParams.get(userIdKey), false);

                        JSONObject offlineCreds = userInfo.getJSONObject("offline_credentials");

                        keyManager.setOfflineCredentials(offlineCreds, this);
                        try {
                            LogCollector logco = new LogCollector(this,
                                    keyManager, logger);
                            // User data is migrated only when the migrateRes marker file exists,
                            // and the marker is removed afterwards so it runs once.
                            if (FileUtils.isFileExist(PathUtils
                                    .getUserSandboxPath() + "/migrateRes")) {
                                logger.warn("Migration of user data starts.");
                                logco.setUserKey(loginSession.buildAuthString());
                                logco.migrateUserData();
                                FileUtils.deleteFile(PathUtils
                                        .getUserSandboxPath() + "/migrateRes");
                                logger.warn("Migration of user data done.");
                            }
                        } catch (Exception error) {
                            logger.error("MAC migration failed. Showing Err screen.");
                            ErrorObject errorObj = new ErrorObject(
                                    ErrorObject.ERROR_CODE_130);
                            this.workbenchView.showErrorMsg(
                                    errorObj.toJSONObject(), 2);
                            break;
                        }

                        // DB initialization code.
                        initializeNotifDb();
                        logger.debug("performDBoperations : Start");
                        try {
                            // The version row is written only when a user guid exists; failures
                            // are logged and do not stop registration.
                            if (loginSession.getUserGuid() != null) {
                                logger.debug("Update workbenchversions");
                                JSONObject wbVersionInfo = new JSONObject();
                                wbVersionInfo.put("cueme_ver", PlatformService
                                        .getAppPackageVersion(logger));
                                wbVersionInfo.put("protocol_ver",
                                        WorkbenchSettings.getVersion());
                                wbVersionInfo.put("offline_resource_key",
                                        loginSession.getUserGuid());
                                workbenchDb.insertWorkbenchDetails(wbVersionInfo);
                            }
                        } catch (Exception e1) {
                            logger.error("failed to insert workbench version",
                                    e1);
                        }

                        try {
                            // A failed initial workbench app install shows a dialog but
                            // registration continues.
                            installationHandler.doInitialWBAppInstallation();
                        } catch (Exception e) // if failed report to user
                        {
                            logger.error(
                                    "WorkbenchActivity: doInitialWBAppInstallation :: Error :",
                                    e);
                            workbenchView
                                    .displayDialog("Workbench Application installation failed.");
                        }
                        installationHandler.removeOrphanBundles();
                        logger.debug("performDBoperations : End");
                    }
                    // Notification channel changes are deferred while a platform update is
                    // pending; getUpdates repeats the registration after requesting the update
                    // list.
                    if (NotificationUtils.isUsingNotifications()) {
                        // notifications channel changes wait until pending platform updates are processed.
                        boolean processRequired = this.isPlatformUpdateRequired();
                        if (!processRequired) {
                            logger.debug(
                                    "Service : handleResponse()#registrationResponse : checking for notifications channel changes...");
                            NotificationUtils.registerForNotifications(Application
                                    .getContext());
                            logger.debug(
                                    "Service : handleResponse()#registrationResponse : checking for notifications channel changes...done");
                        } else {
                            logger.debug(
                                    "Service : handleResponse()#registrationResponse : Wait till getUpdateXml request before sending notifications channel changes.");
                        }
                    }

                    // A positive pending-notification count triggers GetNotifications; a
                    // non-numeric count is logged and ignored.
                    String numOfMessagesStr = responseEvent
                            .getParam(notificationsKey);
                    if (numOfMessagesStr != null) {
                        try {
                            int numOfMessages = Integer
                                    .parseInt(numOfMessagesStr);
                            if (numOfMessages > 0) {
                                logger.debug("Pending notifications exist in DM.");
                                fetchNotifications();
                            }
                        } catch (Exception e) {
                            logger.error(e);
                        }
                    }
                    // A validator is started here only if none exists yet and the session holds an
                    // auth token object.
                    if (this.tokenValidatorThread == null) {
                        if (loginSession.getAuthTokenObject() != null) {
                            this.tokenValidatorThread = new TokenValidationThread(
                                    this);
                            this.tokenValidatorThread.start();
                        }
                    }
                    if (WorkbenchSettings.isNotificationsPollEnabled()) {
                        if (this.heartbeatThread != null) {
                            this.heartbeatThread.stopPolling();
                        }
                        this.heartbeatThread = new NotificationPollingThread(this);
                        this.heartbeatThread.start();
                    }

                    logger.debug("Service.java : Register response sucessfull.");

                    PropertyReader.getProperty().put("dm.user",
                            loginSession.getUserId());

                    // A user who logged in offline already received registeredDevice from
                    // performOfflineAuthentication, so the callback is skipped; with a good
                    // connection the session is switched to online mode first.
                    boolean updateUI = true;
                    if (loginSession.isLoggedIn()) {
                        logger.debug("Service : handleResponse()#REGISTER_RESPONSE : Device Registartion Success : User has logged in offline mode.");
                        if (connectionOk) {
                            // connection is ok, and user is in offline mode, switch it.
                            loginSession.setLoggedIn(false);
                            workbenchView.setOnlineMode(true);
                        }
                        // User has already been logged in offline mode, UI callback is done.
                        updateUI = false;
                    }

                    JSONArray events = null;

                    // Events stored with status "I" are sent on a separate EventSender thread;
                    // their rows are deleted only when the report-logs response arrives.
                    JSONObject logs = workbenchDb.getEventLogs("I");
                    if (logs != null) {
                        events = logs.optJSONArray("events");
                    }
                    if (events != null && events.length() > 0) {
                        Thread th = new Thread(new EventSender(this));
                        th.start();
                    } else {
                        logger.debug("Service : handleResponse()#REGISTER_RESPONSE : RECORD_EVENT  : No pending app event to report.");
                    }

                    // cache the dmhostId to compare on next app launch
                    dmHostId = responseEvent.getParam(dmIdKey);
                    logger.debug(
                            "Service : handleResponse()#REGISTER_RESPONSE : DM_HOST_ID :   %s",
                            dmHostId);

                    dmHostIdStore.saveDmHostId(dmHostId);

                    // The host id is saved before the user sandbox migration so the next launch
                    // compares against it.
                    dmHostIdStore.migrateUserSandbox(ServiceUtils.getWorkbenchVersion());

                    // save the user credentials locally for later offline logins.
                    if (WorkbenchSettings.isOfflineAuthentication()) {
                        String userGuid = loginSession.getUserGuid();
                        String authString = loginSession.buildAuthString();
                        String clientId = loginSession.getClientId();
                        String userId = loginSession.getUserId();
                        if (!loginSession.isLoggedIn()) {
                            // completed online login using client side credentials.
                            try {
                                logger.debug("Service : saveUserOnlineLoginInfo() : updating...");
                                JSONObject tokenData = loginSession.getAuthTokenObject();
                                JSONObject addl_info = new JSONObject();
                                if (tokenData != null && loginSession.getLastUpdated() != null) {
                                    addl_info.put(expiryDateKey, loginSession.getLastUpdated().getTime());
                                }
                                String hash = CryptoUtils.sha256Base64((userId + userGuid + KeyManager.getKeySecret()).getBytes("UTF-8"));
                                workbenchDb.updateLoginInfo(clientId, hash, addl_info, true);
                                logger.debug("Service : saveUserOnlineLoginInfo() : updating...done");
                            } catch (Exception e) {
                                logger.error("Service : saveUserOnlineLoginInfo() : excpetion %s", e);
                            }
                        }

                        // Without an extra passcode the login password is the offline code, so the
                        // offline key file is written now; with one, it is written when the
                        // UpdateKey response arrives.
                        if (!WorkbenchSettings.isAdditionalPasscodeEnabled()) {
                            String userPassword = CryptoUtils.decryptText(keyManager.getEncryptionKey(),
                                    loginSession.getRawKey());
                            byte[] digest = loginSession.getUserName().getBytes("UTF-8");
                            saveOfflineLoginFile(userId, userPassword, authString, userGuid);
                        }
                    }

                    if (updateUI) {
                        this.workbenchView.registeredDevice();
                    }

                    logger.debug("Service : handleResponse()#REGISTER_RESPONSE : done");
                    break;
                }
                // A 4002 status shows the mismatch screen without a known user; any other status
                // goes to handleError with the original request event.
                case 3:
                    logger.debug("error_detail=%s", err.toJSONObject());
                    if (err.getErrorCode() == 4002) {
                        workbenchView.showUserMismatchScreen(null, err.toJSONObject());
                        break;
                    }
                    handleError(ev, err);
                    break;

                // Authenticate response (per its log). On success the user id becomes the client
                // id and sandbox name, a missing WorkbenchKey is replaced with a random name and
                // guid, the user profile and token expiry are stored, the post-login extension
                // runs and a Register event is queued. On failure the attempt counter and lockout
                // decide whether the offline key file is deleted, then offline users are logged
                // out and online ones reset.
                case 18: {
                    logger.debug("Service.java : handleResponse:: Authenticate response.");

                    String userId = responseEvent.getParam(userIdKey);
                    if (!err.isError()) {
                        String clientId = userId;
                        // update keys for file encryption
                        String workbenchKey = responseEvent.getParam("WorkbenchKey");
                        PathUtils.initializeUserSandbox(clientId);
                        CuemeLogger.registerLogger("com.cydara", clientId + "_cueme.log");
                        // UI routines can handle user specific logs, update context
                        this.workbenchView.updateUserId(clientId);
                        // Without a server-issued key, a 16-character alphanumeric name and guid
                        // are generated with SecureRandom and sent in the following Register event
                        // so the server stores them.
                        if (StringUtil.isBlankOrNull(workbenchKey)) {
                            Random random = new SecureRandom();
                            String random16Chars = RandomStringUtils.randomAlphanumeric(16, random);
                            String randomUserGuid = RandomStringUtils.randomAlphanumeric(16, random);

                            loginSession.setUserName(random16Chars);
                            loginSession.setUserGuid(randomUserGuid);
                        } else {
                            loginSession.setUserName(workbenchKey);
                        }
                        // Store session parameters for persistence
                        Map sessionParams = (Map) ((HashMap) responseEvent.getParams()).clone();
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("user_id",
                                (String) sessionParams.remove(userIdKey));
                        userInfo.put("dm_user_id",
                                sessionParams.remove(dmUserIdKey));
                        userInfo.put("profile_name",
                                (String) sessionParams.remove(profileNameKey));
                        // If Device name is not available in response, use the request's one
                        userInfo.put("device_name", StringUtil
                                .defaultIfEmpty(
                                        (String) sessionParams.remove(deviceNameKey),
                                        ev.getParam(deviceNameKey)));
                        userInfo.put("user_sandbox", clientId);
                        userInfo.put("status", "A");
                        userInfo.put("encrypt_key", "");
                        userInfo.put("new_encrypt_key", "");

                        loginSession.setUserInfo(userInfo);
                        loginSession.setSessionParams(responseEvent.getParams());
                        loginSession.setClientId(clientId);
                        // if auth has returned token in output,
                        // lets set it for further validation and others.
                        try {
                            JSONObject authToken = loginSession
                                    .getAuthTokenObject();
                            if (authToken != null) {
                                // start periodic token validation thread
                                if (authToken.has("Token")) {
                                    if (authToken.has("ExpiryDate")) {
                                        String expiryDate = authToken
                                                .getString("ExpiryDate");
                                        logger.debug(
                                                "Service :: Auth response Expiry Date = %s",
                                                expiryDate);
                                        // The expiry is first parsed by DateUtils; if that fails,
                                        // a purely numeric string is taken as milliseconds since
                                        // the epoch; any other value leaves the expiry null.
                                        Date date = DateUtils
                                                .parseDate(expiryDate, logger);
                                        // handle date in long format.
                                        if (date == null) {
                                            logger.debug("Service :: Expiry Date format not matching MM/dd/yyyy hh:mm:ss, so looking for long format");
                                            try {
                                                long time = Long.parseLong(expiryDate);
                                                date = new Date(time);
                                            } catch (Exception ex) {
                                                // ignore
                                            }
                                        }
                                        logger.debug(
                                                "Service :: Expiry Date = %s", date);
                                        loginSession.setLastUpdated(date);
                                    }
                                    // Any response carrying a Token starts a new validator thread
                                    // and stores it in this field.
                                    tokenValidatorThread = new TokenValidationThread(this);
                                    tokenValidatorThread.start();
                                }
                            }
                        } catch (Exception e) {
                            logger.error(
                                    "Exception occurred while handling auth token info",
                                    e);
                        }

                        JSONObject postLoginData = new JSONObject();
                        JSONObject userAuthParams = null;
                        JSONObject tokenInfo = null;
                        String loginId = loginSession.getUserId();

                        try {
                            postLoginData.putOpt("USER_ID", loginId);

                            // buildLoginParams(false) is used so the password fields never reach
                            // the login extension.
                            userAuthParams = buildLoginParams(false);
                            postLoginData.putOpt("userAuthParams", userAuthParams);

                            tokenInfo = loginSession.getAuthTokenObject();
                            postLoginData.putOpt("outParams", tokenInfo);
                        } catch (Exception e) {
                            logger.error("Service  : handleResponse()#EVENTAUTHENTICATE_RESPONSE : constructing postLoginData exception %s", e);
                        }

                        // run any container specific post login extension
                        loginExtension.postLogin(loginId, postLoginData.toString());

                        boolean regenerateIdentifier = StringUtil.isBlankOrNull(workbenchKey);
                        // deviceInfo is refreshed and updateInfo cleared before the Register event
                        // is created, so the register request carries current device data.
                        this.deviceInfo = ServiceUtils.getDeviceInfo();
                        updateInfo = null;

                        ServiceEvent registerEv = createEvent("Register");
                        if (regenerateIdentifier) {
                            registerEv.putParam("WorkbenchKey", loginSession.getUserName());
                            registerEv.putParam("OfflineResourceKey", loginSession.getUserGuid());
                        }
                        logger.debug("register() : %s", registerEv);
                        sendEvent(registerEv);

                        // clear user authentication failed attempts, as user has login successfully.
                        workbenchView.resetOnlineAuthenticationFailedAttempt(loginId);
                        workbenchView.resetOfflineAuthenticationFailedAttempt(loginId);
                        break;
                    }
                    // The failed attempt is counted before the count is read, so with a maximum of
                    // 5 the fifth failure already flags containerOnlineAuthenticationLockout.
                    workbenchView
                            .addOnlineAuthenticationFailedAttempt(loginSession.getUserId());
                    int onlineAuthenticationFailedAttempt = workbenchView
                            .readOnlineAuthenticationFailedAttempt(loginSession.getUserId());
                    boolean showLockoutMessage = false;
                    int maxFailedAttempts = WorkbenchSettings.getOnlineMaxFailAttempts();
                    if (maxFailedAttempts != -1 && onlineAuthenticationFailedAttempt >= maxFailedAttempts) {
                        showLockoutMessage = true;
                    }
                    HashMap<String, Object> extraInfo = new HashMap<String, Object>();
                    if (showLockoutMessage) {
                        extraInfo.put("containerOnlineAuthenticationLockout", true);
                    }
                    logger.error("Service :   handleResponse()#EVENTAUTHENTICATE_RESPONSE : online authentication failed. onlineFailedAttempts=%d : error %s", onlineAuthenticationFailedAttempt, err);
                    // Without an extra passcode the offline key file is protected by the login
                    // password, so it is deleted when the online attempts reach the limit.
                    if (!WorkbenchSettings.isAdditionalPasscodeEnabled()) {
                        if (showLockoutMessage) {
                            // unset saved user passwords on reaching max failed attempts
                            logger.error("Service :   handleResponse()#EVENTAUTHENTICATE_RESPONSE : online authentication failed. reached max attempts. deleting offline login files...");
                            deleteOfflineWorkbenchKey(loginSession.buildAuthString());
                            logger.error("Service :   handleResponse()#EVENTAUTHENTICATE_RESPONSE : online authentication failure reached max attempts. deleting offline login files...done");
                        }
                    }
                    if (loginSession.isLoggedIn()) {
                        logger.debug(
                                "Online Authentication Failed : User is logged in as offline, clearing his offline credentials. failure reason = %s",
                                err.getErrorMsg());

                        // clean up credentials.
                        forceLogout();

                        // Send error to UI saying it is an invalid login.
                        workbenchView.showErrorMsg(err.toJSONObjectWithExtras(extraInfo), 1);
                        break;
                    }
                    logger.error("Service : handleResponse() : online autentication failed.");
                    // clear old session key and information
                    loginSession.reset();
                    workbenchView.authenticateFailed(err.toJSONObjectWithExtras(extraInfo));
                    break;
                }

                // Connect response (per its log). A success marks the client online, stores the
                // session key and salt, and, unless the connect was connect-only, checks the
                // server protocol version and then either re-authenticates with the stored
                // credentials, shows the login screen, or sends a device-login Authenticate.
                case 20: {
                    logger.debug("Service.java : Connect response.");
                    if (err.isError()) {
                        handleError(ev, err);
                        break;
                    } else if (loginSession.isLoggedIn() && reconnectPending) {
                        logger.debug("Service : reconnect is successful, user is logged in offline mode, we are cancelling other reconnect events.");
                        connectionOk = true;
                        reconnectPending = false;
                    }

                    // set mState_ to CONNECTED, on successful connect.
                    connectionState = STATE_ONLINE;

                    // reset status flags
                    connectionOk = true;
                    reconnectPending = false;

                    // Requests after this one are encrypted with the new key, since processEvent
                    // encrypts whenever key bytes are present.
                    String encryptionKey = responseEvent
                            .getParam(encryptionKeyKey);
                    // set key for encryption/decryption
                    if (StringUtil.isNotBlank(encryptionKey)) {
                        String initVector = responseEvent
                                .getParam(initVectorKey);
                        loginSession.setKeyAndSalt(encryptionKey, initVector);
                    }

                    if (connectOnlyPending) {
                        // this is a connect only call, no other
                        // authentication is required.
                        connectOnlyPending = false;
                        break;
                    }

                    String deviceLogin = responseEvent.getParam(deviceLoginKey);
                    String userLogin = responseEvent.getParam(userLoginKey);
                    String dmProtocolVersion = responseEvent
                            .getParam(protocolVersionKey);

                    // A blank server version, or one lower than the client's, is rejected: a
                    // server at 2.1 and a client at 2.3 compare below 0 and produce the
                    // not-supported error.
                    if (StringUtil.isBlank(dmProtocolVersion)
                            || VersionUtils.compareVersion(dmProtocolVersion,
                            WorkbenchSettings.getVersion()) < 0) {
                        // DM Server protocol version is lower, notify the user
                        handleError(ev, new ErrorObject(
                                ErrorObject.ERROR_VERSION_NOT_SUPPORTED));
                        break;
                    }

                    // A user_login parameter means the server expects user credentials; the stored
                    // password is decrypted and resent, or the login screen is shown when no
                    // credentials are held.
                    if (userLogin != null) {
                        String loginName = loginSession.getUserId();
                        byte[] rawKey = loginSession.getRawKey();
                        if (loginName != null && rawKey != null) {
                            byte[] userKeyData = keyManager
                                    .getEncryptionKey();
                            String encryptedPass = CryptoUtils.decryptText(
                                    userKeyData, rawKey);
                            this.sendAuthenticate(loginName, encryptedPass,
                                    loginSession.getUserAuthValues());
                        } else {
                            // show UI for accepting user details and bring device online.
                            this.workbenchView.showLogin();
                        }
                    } else if (deviceLogin != null) {
                        this.workbenchView.setDeviceLogin();
                        ServiceEvent authenticate = createEvent("Authenticate");
                        authenticate
                                .putParam(deviceLoginKey,
                                        deviceLogin);
                        authenticate.putParam(multiUserKey,
                                Boolean.toString(WorkbenchSettings
                                        .isMultiUserAuthentication()));
                        sendEvent(authenticate);
                    }
                    break;
                }

                // Deregister response. On success the user sandbox, workspace store, user database
                // rows, login info and user properties are removed, all state is cleared and a new
                // connect is queued; a failure is only logged.
                case 24: {
                    String status = responseEvent.getParam(updateStatusKey);
                    logger.debug(
                            "Service :: deregister status :: %s", status);
                    if (!err.isError()) {
                        try {
                            PathUtils.initializeUserSandbox(loginSession
                                    .getSessionKey());
                            String userPath = PathUtils.getUserBasePath();
                            logger.debug("Cleaning user's Sandbox : %s",
                                    userPath);
                            // clean user sandbox and profile specific persistence
                            // alone.
                            FileUtils.deleteDirectory(userPath);
                            FileUtils.deleteDirectory(PathUtils.getWorkspacePath() + "/store");
                            String userName = loginSession.getUserName();
                            keyManager.setWorkbenchKey(userName, this);
                            // The workbench key is reset from the session user name first, so the
                            // database opens with the matching key before the user's rows are
                            // removed.
                            if (!workbenchDb.initialize(KeyManager
                                    .getDbKey())) {
                                showDbError();
                            } else {
                                workbenchDb.resetUser(loginSession
                                        .getSessionKey());
                                workbenchDb.clearLoginInfo();
                                // also clean up app_properties..
                                String key = loginSession.getSessionKey();
                                logger.debug("Service : removeUserStorage() : deleting user properties for user="
                                        + key + "...");
                                workbenchDb.deleteAllUserProps(key);
                                logger.debug("Service : removeUserStorage() : deleting user properties for user="
                                        + key + "...done");
                            }
                        } catch (Exception e) {
                            logger.error("Exception :: removeUserStorage failed. %s",
                                    e);
                        }
                        logger.debug("Service :: deregister response  :: Successully Deregistered the device");
                        // clear all state, file system and db.
                        clearAllState();

                        connect();
                    } else {
                        logger.debug("EVENT_DEREGISTER_RESPONSE : FAILED. Reason : %s",
                                err.getErrorMsg());
                    }
                    break;
                }
                // GetUpdateXml response. A missing XML or one lacking "cuemeUpdates" fails with
                // 103. Otherwise a pending workbench update runs alone, then app and component
                // updates, and only when neither applies are patches checked.
                case 5: {
                    logger.debug("Service.java : GetUpdateXml response.");
                    if (err.isError()) {
                        handleError(ev, err);
                        break;
                    }
                    String updateXml = responseEvent.getParam(updateXmlKey);
                    logger.debug("update xml response : %s", updateXml);
                    if ((updateXml == null)
                            || (updateXml.indexOf("cuemeUpdates") == -1)) {
                        logger.debug(
                                "EVENT_UPADATE_XML_RESPONSE : FAILED. Reason : %s",
                                err.getErrorMsg());
                        handleError(ev, new ErrorObject(
                                ErrorObject.ERROR_CODE_103));
                        break;
                    }
                    JSONArray updates = UpdateXmlParser
                            .parseUpdateXml(updateXml);
                    logger.debug("Service.java : GetUpdateXml updates.%s",
                            updates);
                    if (updates != null) {
                        try {
                            JSONArray appsToUpdate = workbenchDb
                                    .checkForUpdates(updates,
                                            loginSession.getClientId());
                            logger.debug("updateApps:: %s", appsToUpdate);
                            // Do not execute other updates till the workbench update is complete.
                            if (installationHandler.getWorkbenchApp() != null) {
                                startWorkbenchUpdate();
                                break;
                            }
                            if (JSONUtils.isNotEmpty(appsToUpdate)) {
                                startAppUpdates(appsToUpdate);
                                break;
                            }
                            checkPatchUpdates();
                        } catch (Exception e) {
                            logger.error(e);
                            handleError(
                                    ev,
                                    new ErrorObject(
                                            ErrorObject.ERROR_CODE_103));
                        }
                    } else {
                        handleError(ev, new ErrorObject(
                                ErrorObject.ERROR_CODE_103));
                    }
                    break;
                }
                case 29: {
                    logger.debug("AppEvent response");
                    String status = responseEvent.getParam(updateStatusKey);
                    if (ev.getResponse() != null) {
                        ev.getResponse().raiseAppEventResponse(status);
                    } else {
                        logger.debug("Exception : Service Proxy is NULL");
                    }
                    break;
                }
                // On success the new profile and device names go into both the session's user info
                // and the database before the caller is told.
                case 26: {
                    logger.debug("Service.java : UpdateDeviceName response.");
                    String response1 = responseEvent
                            .getParam("UpdateDeviceNameResponse");
                    if (!err.isError()) {
                        loginSession.updateUserInfo("profile_name",
                                responseEvent.getParam(profileNameKey));
                        loginSession.updateUserInfo("device_name",
                                responseEvent.getParam(deviceNameKey));
                        this.workbenchDb.updateProfileAndDeviceName(
                                loginSession.getClientId(),
                                responseEvent.getParam(profileNameKey),
                                responseEvent.getParam(deviceNameKey));
                        ev.getResponse().raiseUpdateDeviceNameResponse(true,
                                response1);
                    } else {
                        handleError(ev, err);
                    }
                    break;
                }
                case 30: {
                    logger.debug("Get user devices response");
                    String userDevices = responseEvent
                            .getParam("EventData");
                    ev.getResponse().raiseUserDevicesResponse(userDevices);
                    break;
                }
                // A successful removal is reported to the caller together with the name of the
                // removed device.
                case 32: {
                    logger.debug("Remove device response");
                    String status = responseEvent.getParam(updateStatusKey);
                    if (!err.isError()) {
                        String currentDevice = getCurrentDeviceName();
                        String removedDevice = ev
                                .getParam("DeleteDeviceName");
                        boolean isSameDevice = false;
                        if ((removedDevice != null) && (currentDevice != null)) {
                            if (currentDevice.equalsIgnoreCase(removedDevice))
                                isSameDevice = true;
                        }
                        ev.getResponse()
                                .raiseRemoveDeviceResponse(true, removedDevice,
                                        status);
                    } else {
                        handleError(ev, err);
                    }
                    break;
                }
                case 40: {
                    logger.debug("Event UdateDeviceParam response");
                    break;
                }
                // The response's JSON must hold Status; SUCCESS in any case keeps the session, and
                // any other status logs the user out and shows error 114. A missing field throws
                // and is reported by processEvent as error 102.
                case 42: {
                    logger.debug("ValidateToken response");
                    JSONObject tokenData = new JSONObject(
                            responseEvent.getParam("ValidateTokenResponse"));
                    if (StringUtil.equalsIgnoreCase(
                            tokenData.getString("Status"), "SUCCESS")) {
                        logger.debug("Token Validation Success. . . Next validation after 30min");
                        logger.debug("  tokenData : %s", tokenData);
                    } else {
                        // On validation failure, log out and force an online login.
                        logger.debug("Token Validation Failure. Forcibly Logging out user");
                        forceLogout();

                        ErrorObject error = new ErrorObject(
                                ErrorObject.ERROR_CODE_114);
                        workbenchView.showErrorMsg(error.toJSONObject(), 1);
                    }
                    break;
                }
                // EventData must be JSON with a messages array; notifications are processed only
                // once a notification store has been set, and parse errors are logged.
                case 36: {
                    logger.debug("GetNotifications response");

                    String userNotifications = responseEvent
                            .getParam("EventData");
                    try {
                        JSONObject json = new JSONObject(userNotifications);
                        JSONArray jArr = json.getJSONArray("messages");
                        logger.debug("Notif array : %s", jArr.toString());
                        if (notificationStore != null) {
                            processNotifications(jArr);
                        }
                    } catch (Exception e) {
                        logger.error("ERROR : In Notif response.", e);
                    }
                    break;
                }
                // UpdateKey response. The offline key file is written with the access code the
                // user entered, and each configured additional auth param is saved as a SHA-256
                // Base64 digest so validateAdditionalAuthParams can compare against it offline.
                case 38: {
                    logger.debug("Service : handleResponse()#EVENTUPDATEKEY_RESPONSE  : successfully updated offline code to server.");
                    String enteredAccessCode = ev
                            .getParam("OfflineAccessCode");
                    String authString = loginSession.buildAuthString();
                    String userGuid = loginSession.getUserGuid();
                    String uid = loginSession.getUserId();

                    byte[] digest = loginSession.getUserName()
                            .getBytes("UTF-8");
                    saveOfflineLoginFile(uid, enteredAccessCode, authString, userGuid);

                    // save user auth params for offline auth for future use.
                    JSONObject authParams = loginSession.getUserAuthValues();
                    List validationList = WorkbenchSettings
                            .getAdditionalAuthParams();
                    // Blank and missing values are skipped, so only params the user actually
                    // entered are stored.
                    if (!validationList.isEmpty() && authParams != null) {
                        try {
                            logger.debug("Service : handleResponse()#EVENTUPDATEKEY_RESPONSE  : saving offline auth params for validation...");
                            JSONObject offlineAuthParams = new JSONObject();
                            Iterator it = validationList.iterator();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                String value = authParams.optString(key, null);
                                if ((value != null)
                                        && (value.trim().length() > 0)) {
                                    offlineAuthParams
                                            .putOpt(
                                                    key,
                                                    CryptoUtils
                                                            .sha256Base64(value
                                                                    .getBytes("UTF-8")));
                                }
                            }
                            this.workbenchView
                                    .saveOfflineAuthenticationAuthParams(uid,
                                            offlineAuthParams);
                            logger.debug("Service : handleResponse()#EVENTUPDATEKEY_RESPONSE  : saving offline auth params for validation...done");
                        } catch (Exception e) {
                            logger.error("Service : handleResponse()#EVENTUPDATEKEY_RESPONSE  : saving offline auth params for validation...exception %s",
                                    e);
                            // even on exception, continue to call setOfflineAccessCodeComplete.
                        }
                    }
                    // Called even when saving the auth params failed, so the UI always leaves the
                    // access-code step.
                    this.workbenchView.setOfflineAccessCodeComplete();
                    logger.debug("Service : handleResponse()#EVENTUPDATEKEY_RESPONSE  : saving offline file completed.");
                    break;
                }
                // Deletes exactly the rows recorded as pending when the report was sent, then
                // clears the list.
                case 44: {
                    logger.debug("Event EVENT_REPORT_EVENT_LOGS response");
                    JSONArray reported = loginSession.getPendingList();
                    if (reported != null) {
                        logger.debug("Event EVENT_REPORT_EVENT_LOGS response : deleting events from db...");
                        workbenchDb.deleteEventLogs(reported);
                        logger.debug("Event EVENT_REPORT_EVENT_LOGS response : deleting events from db...done");
                    }
                    loginSession.setPendingList((JSONArray) null);
                    break;
                }
                default:
                    logger.debug("Default Response handler for %s !!", ev.getName());
                    if (err.isError()) {
                        handleError(ev, err);
                    }
                    break;
            }
        }
    }

    /**
     * Migrates user data only when the migrateRes marker exists in the user sandbox, deleting the
     * marker afterwards so it runs once.
     */
    private void migrateUserDataIfNeeded() throws Exception {
        // user data is migrated only when the migrateRes marker file exists
        LogCollector logco = new LogCollector(this, keyManager, logger);
        if (FileUtils.isFileExist(PathUtils.getUserSandboxPath() + "/migrateRes")) {
            logger.warn("Migration of user data starts.");
            logco.setUserKey(loginSession.buildAuthString());
            logco.migrateUserData();
            FileUtils.deleteFile(PathUtils.getUserSandboxPath() + "/migrateRes");
            logger.warn("Migration of user data done.");
        }
    }

    private void migrateDeviceResources() throws Exception {
        LogCollector collector = new LogCollector(this, keyManager, logger);
        collector.setStorage(workbenchDb);
        collector.setNotificationStorage(notificationStore);
        installationHandler.migrateResources();
    }

    /**
     * Asks the installation handler to update the WorkbenchApplication entry for the current
     * client id, after telling the view an update is running.
     */
    private void startWorkbenchUpdate() {
        logger.debug("------------------ WB Update is in progress ---------------------\n");
        this.workbenchView.containerUpdateInProgress();
        installationHandler.performUpdates("WorkbenchApplication", loginSession.getClientId());
    }

    private void startAppUpdates(JSONArray appsToUpdate) throws JSONException {
        // Get the list of apps and components that need to be updated
        logger.debug("------------------ App Update is in progress ---------------------\n");
        this.workbenchView.startingUpdate();
        int len = appsToUpdate.length();
        JSONArray updateApps = new JSONArray();

        for (int ii = 0; ii < len; ii++) {
            JSONObject obj = new JSONObject(appsToUpdate.getJSONObject(ii).toString());
            if (!obj.optString("name").equalsIgnoreCase("WorkbenchApplication")) {
                updateApps.put(obj);
            }
        }

        if (JSONUtils.isNotEmpty(updateApps)) {
            len = updateApps.length();
            for (int i = 0; i < len; i++) {
                String status = updateApps.getJSONObject(i).optString("status");
                if (status.equalsIgnoreCase("N") || status.equalsIgnoreCase("I")) {
                    updateApps.getJSONObject(i).put("status", "install");
                } else if (status.equalsIgnoreCase("U")) {
                    updateApps.getJSONObject(i).put("status", "update");
                } else if (status.equalsIgnoreCase("D")) {
                    updateApps.getJSONObject(i).put("status", "delete");
                }
            }
            logger.debug("AppUpdates : %s", updateApps.toString());
            this.workbenchView.updatesAvailable(updateApps.toString());
        }
    }

    /**
     * Patches found in the database are installed; with none, the additional-info status is
     * marked, the view is told there are no updates, and the prepackage temp directory is deleted.
     * The update status is reset in either case.
     */
    private void checkPatchUpdates() {
        logger.debug("No updates for comp or app versions. check for patch updates.");
        JSONObject patchesToApply = workbenchDb.getPatchesToApply();
        if (patchesToApply != null) {
            this.installationHandler.doPatchInstallation(patchesToApply,
                    true);
        } else {
            workbenchDb.updateAddlInfoStatus();

            // so no need for start installation
            this.workbenchView.noUpdatesAvailable();
            // delete prepackage-temp directory at this point
            FileUtils.deleteDirectory(PathUtils.getPrepackageTemporaryStoragePath());
        }
        this.workbenchDb.resetUpdateStatus(loginSession
                .getClientId());
    }

    /**
     * Writes the workbench version row when a user guid exists, runs the initial workbench app
     * install (showing a dialog on failure) and removes orphan bundles.
     */
    private void performDbOperations() {
        logger.debug("performDBoperations : Start");
        try {
            if (loginSession.getUserGuid() != null) {
                logger.debug("Update workbenchversions");
                JSONObject wbVersionInfo = new JSONObject();
                wbVersionInfo.put("cueme_ver", PlatformService
                        .getAppPackageVersion(logger));
                wbVersionInfo.put("protocol_ver",
                        WorkbenchSettings.getVersion());
                wbVersionInfo.put("offline_resource_key",
                        loginSession.getUserGuid());
                workbenchDb.insertWorkbenchDetails(wbVersionInfo);
            }
        } catch (Exception e1) {
            logger.error("failed to insert workbench version",
                    e1);
        }

        try {
            installationHandler.doInitialWBAppInstallation();
        } catch (Exception e) // if failed report to user
        {
            logger.error(
                    "WorkbenchActivity: doInitialWBAppInstallation :: Error :",
                    e);
            workbenchView
                    .displayDialog("Workbench Application installation failed.");
        }
        installationHandler.removeOrphanBundles();

        logger.debug("performDBoperations : End");
    }

    private void clearPendingEvents() {
        synchronized (eventLock) {
            pendingEvents.clear();
        }
    }

    /**
     * buildConnectEvent sets the state to CONNECTING before sendEvent runs, but Connect is not a
     * persistable event, so it is still queued rather than saved.
     */
    public final void connect() {
        logger.debug("Service :: connect() : start");
        sendEvent(buildConnectEvent(false));
        logger.debug("Service :: connect() : end");
    }

    /**
     * Used after an expired session or an HTML reply: the Connect goes to the head of the queue
     * with a notify, and the connect-only flag stops its response after the key refresh.
     */
    private void resendConnectEvent() {
        logger.debug("Service :: reSendConnectEvent() : start");
        resendEvent(buildConnectEvent(true), true);
        logger.debug("Service :: reSendConnectEvent() : end");
    }

    /**
     * Refreshes device info and clears the session key, so the Connect itself goes out unencrypted
     * and any later request waits for the new key. Session encryption is requested unless the
     * property is set to false, and the connect-only flag is replaced by every call.
     */
    private ServiceEvent buildConnectEvent(boolean onlyConnect) {

        // request new encryption for every connect call.
        this.deviceInfo = ServiceUtils.getDeviceInfo();
        ServiceEvent ev = ServiceEvent.createEventFromParams(
                "Connect", (Map) null);
        if (PropertyReader.getBooleanProperty("enable.session.encryption", true)) {
            ev.putParam("encrypt", "true");
        }
        ev.putParam("DM-User-Agent", deviceInfo.dmUserAgent);
        // setup configuration for bringing device online in multiuser mode.
        ev.putParam(multiUserKey,
                Boolean.toString(WorkbenchSettings.isMultiUserAuthentication()));
        ev.putParam(protocolVersionKey, WorkbenchSettings.getVersion());

        connectOnlyPending = onlyConnect; // flag for response handling.

        // reset key
        connectionState = STATE_CONNECTING;
        loginSession.setKeyAndSalt(null, null);

        addDmHostId(ev);

        logger.debug("connect() : %s", ev);
        return ev;
    }

    /**
     * Refreshes device info, clears updateInfo and queues Register; with sendCredentials the
     * session's workbench key and guid travel with it.
     */
    private void sendRegister(boolean sendCredentials) {
        // create a new identifier
        this.deviceInfo = ServiceUtils.getDeviceInfo();
        updateInfo = null;
        ServiceEvent regEv = createEvent("Register");

        if (sendCredentials) {
            regEv.putParam("WorkbenchKey", loginSession.getUserName());
            regEv.putParam("OfflineResourceKey",
                    loginSession.getUserGuid());
        }

        logger.debug("register() : %s", regEv);
        sendEvent(regEv);
    }

    /**
     * The auth values are copied after USER_ID and USER_PASSWORD, so an auth value named USER_ID
     * or USER_PASSWORD replaces them; for {"domain":"d1"} the event carries USER_ID,
     * USER_PASSWORD, domain and multiUser.
     */
    private void sendAuthenticate(String userId, String password,
                                  JSONObject userAuthValues) {
        ServiceEvent event = createEvent("Authenticate");
        event.putParam(userIdKey, userId);
        event.putParam(userPasswordKey, password);

        if ((userAuthValues != null)
                && JSONUtils.isNotEmpty(userAuthValues.names())) {
            JSONArray names = userAuthValues.names();
            for (int ii = 0; ii < names.length(); ii++) {
                String key = names.optString(ii);
                event.putParam(key, userAuthValues.optString(key));
            }
        }
        event.putParam(multiUserKey,
                Boolean.toString(WorkbenchSettings.isMultiUserAuthentication()));
        sendEvent(event);
    }

    public final void updateDeviceName(String name,
                                        IDMResponse idmResponse) {
        ServiceEvent ev = createEvent("UpdateDeviceName");
        ev.putParam(deviceNameKey, name);
        ev.setResponse(idmResponse);
        logger.debug("updateDeviceName() : %s", ev);
        sendEvent(ev);
    }

    /**
     * Skipped when there is no session, or when the session is neither logged in offline nor has a
     * client id from an online login.
     */
    public final void fetchNotifications() {
        if (loginSession != null) {
            logger.debug(
                    "Service - getNotifications() : loginType:%b, userid:%s",
                    loginSession.isLoggedIn(), loginSession.getClientId());
        }
        if ((loginSession == null)
                || (!loginSession.isLoggedIn() && loginSession.getClientId() == null)) {
            logger.debug("Service - getNotifications() : user logged in yet, so ignoring the getNotifications call.");
            return;
        }

        ServiceEvent ev = createEvent("GetNotifications");
        logger.debug("Service - getNotifications() : %s", ev);
        sendEvent(ev);
    }

    /**
     * The session must hold an auth token object with a Token field; getString throws
     * JSONException when the field is absent.
     */
    public final void validateToken() throws JSONException {
        ServiceEvent ev = createEvent("ValidateToken");
        JSONObject obj = this.loginSession.getAuthTokenObject();
        ev.putParam(tokenKey,
                obj.getString(tokenKey));
        logger.debug("Service - validateToken() : %s", ev);
        sendEvent(ev);
    }

    /**
     * Compares the stored expiry with now: a future expiry passes, a past one logs the user out
     * with error 114, and a missing expiry does nothing.
     */
    public final void validateOfflineToken() {
        if (loginSession.getLastUpdated() != null) {
            if (loginSession.getLastUpdated().after(new Date())) {
                logger.debug("Offline Token Validation Success. . . Next validation after 30min");
            } else {
                logger.debug("Offline Token Validation Failure. Forcibly Logging out user");
                forceLogout();
                ErrorObject error = new ErrorObject(
                        ErrorObject.ERROR_CODE_114);
                workbenchView.showErrorMsg(error.toJSONObject(), 1);
            }
        }
    }

    public final JSONObject getOutParams() {
        return this.loginSession.getAuthTokenObject();
    }

    private void sendDeviceLogin(String loginName, String rawKey) {
        ServiceEvent authenticate = createEvent("Authenticate");
        authenticate.putParam(deviceLoginKey, loginName);
        authenticate.putParam(multiUserKey,
                Boolean.toString(WorkbenchSettings.isMultiUserAuthentication()));
        sendEvent(authenticate);
    }

    /**
     * The request is queued first; the notification registration deferred by the register response
     * is then retried, and its failures are only logged.
     */
    public final void getUpdates() {
        logger.debug("Service : getUpdates() : begin");
        sendEvent(createEvent("GetUpdateXml"));
        try {
            if (NotificationUtils.isUsingNotifications()) {
                logger.debug("Service : getUpdates() :  checking notification channel changes are pending, check now...");
                NotificationUtils.registerForNotifications(Application.getContext());
                logger.debug("Service : getUpdates() :  checking notification channel changes are pending, check now...done");
            }
        } catch (Exception ex) {
            logger.error("Service : getUpdates() :  checking notification channel changes are pending, check now...exception %s", ex);
        } catch (Error e) {
            logger.error("Service : getUpdates() :  checking notification channel changes are pending, check now...error %s", e);
        }
        logger.debug("Service : getUpdates() : end");
    }

    /**
     * rawAppInfoType travels as a decimal string; processEvent parses it back for the
     * download-enabled check.
     */
    public final void downloadResource(String resourceName, String resourceURL,
                                       String resourceType, String resourcever, int rawAppInfoType) {
        ServiceEvent ev = createEvent("downloadResource");
        ev.putParam(resourceNameKey, resourceName);
        ev.putParam(resourceUrlKey, resourceURL);
        ev.putParam(resourceTypeKey, resourceType);
        ev.putParam(resourceVersionKey, resourcever);
        ev.putParam("rawAppInfoType", "" + rawAppInfoType);
        sendEvent(ev);
    }

    public final void deregister() {
        ServiceEvent ev = createEvent("Deregister");
        sendEvent(ev);
    }

    /**
     * The installed version is added from the database when known. Events other than AppLaunch and
     * AppExit are also forwarded to container analytics when both analytics switches are on;
     * analytics errors are logged, and the method always returns true.
     */
    public final boolean sendAppEvent(String applicationName,
                                       String eventName, String eventData, IDMResponse idmResponse) {
        ServiceEvent ev = this.createEvent("AppEvent");
        ev.putParam(applicationNameKey, applicationName);
        ev.putParam("EventName", eventName);
        ev.putParam("EventData", eventData);
        ev.setResponse(idmResponse);

        JSONObject appInfo = workbenchDb.getAppInfo(applicationName, false);

        if (appInfo != null
                && appInfo.has("version")) {
            ev.putParam(applicationVersionKey,
                    appInfo.optString("version"));
        }

        sendEvent(ev);

        // forward to container analytics.
        if (analyticsEnabled && Application.isContainerAnalyticsEnabled() &&
                (eventName != null &&
                        !eventName.equals("AppLaunch") &&
                        !eventName.equals("AppExit"))) {
            try {
                logger.debug("Service : sendAppEvent() : sending appEvent to analytics...");
                Application.getContainerAnalytics().onAppEvent(eventName, eventData);
                logger.debug("Service : sendAppEvent() : sending appEvent to analytics...done");
            } catch (Exception e) {
                logger.error("Service : sendAppEvent() : sending appEvent to analytics...exception %s", e);
            }
        }

        return true;
    }

    public final boolean getUserDevices(IDMResponse idmResponse) {
        ServiceEvent ev = createEvent("GetUserDevices");
        ev.setResponse(idmResponse);
        sendEvent(ev);
        return true;
    }

    public final boolean removeDevice(String deleteDeviceName,
                                      IDMResponse idmResponse) {
        ServiceEvent ev = createEvent("RemoveDevice");
        ev.putParam("DeleteDeviceName",
                deleteDeviceName);
        ev.setResponse(idmResponse);
        sendEvent(ev);
        return true;
    }

    public final String getCurrentDeviceName() {
        String deviceName = this.loginSession.getDeviceName();
        logger.debug("getCurrentDeviceName :: %s", deviceName);
        return deviceName;
    }

    /**
     * isUnRead selects lookup by notification ids, otherwise by app name; any failure, including a
     * store that was never set, returns an empty array.
     */
    public final JSONArray getNotifications(String owner, String nid,
                                             boolean isUnRead) {
        logger.debug("Service : getNotifications :: appName : %s", owner);
        JSONArray notifJsonArr = new JSONArray();
        try {
            if (isUnRead) {
                notifJsonArr = this.notificationStore
                        .getNotificationsByIds(owner, nid);
            } else {
                notifJsonArr = this.notificationStore
                        .getNotificationsByAppName(owner, nid);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        logger.debug("Service : getNotifications :: jArr.toString() : %s",
                notifJsonArr.toString());
        return notifJsonArr;
    }

    public final JSONArray getNonWbNotificationSummary() {
        JSONArray nwbNotifSummary = new JSONArray();
        try {
            nwbNotifSummary = this.notificationStore
                    .queryNotifications("getNonWBNotificationSummary",
                            new JSONObject(), false);
        } catch (Exception e) {
            logger.error(e);
        }
        return nwbNotifSummary;
    }

    /**
     * data is JSON with action and, for single-item actions, id. READALL and DELETEALL send the
     * returned id array as a string with the action narrowed to READ or DELETE; if the store
     * returns null, "[]" is sent with the original action. The two notification-center actions
     * only clear the system tray and return without informing the server.
     */
    public final void updateNotificationStatus(final String appName,
                                                String data) {
        try {
            final JSONObject jobj = new JSONObject(data);
            String id = jobj.optString("id");
            String action = jobj.getString("action");
            String requestIds = "[]";
            if (action.equalsIgnoreCase("READ")) {
                this.notificationStore.markNotificationAsRead(id);
                requestIds = id;
            } else if (action.equalsIgnoreCase("READALL")) {
                JSONArray array = this.notificationStore
                        .markAllNotificationAsRead(appName);
                if (array != null) {
                    requestIds = array.toString();
                    action = "READ";
                }
            } else if (action.equalsIgnoreCase("DELETE")) {
                this.notificationStore.deleteNotificationById(id);
                requestIds = id;
            } else if (action.equalsIgnoreCase("DELETEALL")) {
                JSONArray array = this.notificationStore
                        .deleteAllNotifications(appName);
                if (array != null) {
                    requestIds = array.toString();
                    action = "DELETE";
                }
            } else if (action
                    .equalsIgnoreCase("clearFromNotificationCenter")) {
                logger.debug("Service :: updateNotificationStatus()#clearFromNotificationCenter : begin : ids=" + id);
                try {
                    logger.debug("Service :: updateNotificationStatus() : clearing notifications...");
                    this.notificationCenter.clearNotificationsByIds(id);
                    logger.debug("Service :: updateNotificationStatus() : clearing notifications...done");
                } catch (Exception ex) {
                    logger.error("Service :: updateNotificationStatus() : clearing notifications exception %s", ex);
                }
                logger.debug("Service :: updateNotificationStatus()#clearFromNotificationCenter : end");
                return;
            } else if (action
                    .equalsIgnoreCase("clearAllFromNotificationCenter")) {
                try {
                    logger.debug("Service :: updateNotificationStatus()#clearAllFromNotificationCenter : clearing all notifications...");
                    this.notificationCenter.clearAllNotifications();
                    logger.debug("Service :: updateNotificationStatus()#clearAllFromNotificationCenter : clearing all notifications...done");
                } catch (Exception ex) {
                    logger.debug("Service :: updateNotificationStatus()#clearAllFromNotificationCenter : clearing all notifications...exception %s", ex);
                }
                return;
            } else {
                logger.debug("Service :: updateNotificationStatus :: Invalid action!");
                return;
            }
            logger.debug(
                    "Service :: updateNotificationStatus :: requestIds = %s, clearing from Notification Center.",
                    requestIds);
            if (this.notificationCenter != null) {
                this.notificationCenter
                        .clearNotificationsByIds(requestIds);
            }
            logger.debug(
                    "Service :: updateNotificationStatus :: requestIds = %s, updating onto DMServer.",
                    requestIds);
            sendNotificationStatus(requestIds, action);
        } catch (Exception ex) {
            logger.debug(
                    "Service :: updateNotificationStatus ::  exception %s", ex);
            logger.error(ex);
        }
    }

    private boolean sendNotificationStatus(String requestIds, String action) {
        ServiceEvent ev = createEvent("NotificationStatusUpdate");
        ev.putParam("NotificationIds", requestIds);
        ev.putParam("Action", action);
        sendEvent(ev);
        return true;
    }

    /**
     * Starts from the app package info and adds device model, hardware, current device identity
     * and the DM device name; failures are logged and the partly filled object returned.
     */
    public final JSONObject getClientInfo() {
        JSONObject clientInfo = PlatformService.getAppPackageInfo(logger);

        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.putOpt("model", PlatformService.getDeviceModel());
            deviceInfo.putOpt("hardware", PlatformService.getModel());

            clientInfo.put("device", deviceInfo);

            DeviceInfo info = ServiceUtils.getDeviceInfo();
            if (info != null) {
                clientInfo.putOpt("DM-User-Agent",
                        info.dmUserAgent);
                clientInfo.putOpt("deviceId",
                        info.deviceIdentifier);
                clientInfo.putOpt("containerId", info.containerId);
                clientInfo.putOpt("deviceName", info.deviceName);
            }
            clientInfo.putOpt("dmDeviceName",
                    this.getCurrentDeviceName());
        } catch (Exception ex) {
            logger.error(ex);
        }
        return clientInfo;
    }

    /**
     * The failure reason is added only when non-null; the four install and uninstall reporters
     * always return true once the event is handed to sendEvent.
     */
    public final boolean componentInstall(String componentName,
                                          String compVersion, String installStatus, String failureReason) {
        ServiceEvent ev = createEvent("ComponentInstall");
        ev.putParam(componentNameKey, componentName);
        ev.putParam(componentVersionKey, compVersion);
        ev.putParam(installStatusKey, installStatus);
        if (failureReason != null) {
            ev.putParam(failureReasonKey, failureReason);
        }
        sendEvent(ev);
        return true;
    }

    public final boolean componentUninstall(String componentName,
                                            String compVersion, String uninstallStatus, String failureReason) {
        ServiceEvent ev = createEvent("ComponentUninstall");
        ev.putParam(componentNameKey, componentName);
        ev.putParam(componentVersionKey, compVersion);
        ev.putParam(uninstallStatusKey, uninstallStatus);
        if (failureReason != null) {
            ev.putParam(failureReasonKey, failureReason);
        }
        sendEvent(ev);
        return true;
    }

    public final boolean applicationInstall(String appName, String appVersion,
                                            String installStatus, String failureReason) {
        ServiceEvent ev = createEvent("ApplicationInstall");
        ev.putParam(applicationNameKey, appName);
        ev.putParam(applicationVersionKey, appVersion);
        ev.putParam(installStatusKey, installStatus);
        if (failureReason != null) {
            ev.putParam(failureReasonKey, failureReason);
        }
        sendEvent(ev);
        return true;
    }

    public final boolean applicationUninstall(String appName,
                                              String appVersion, String uninstallStatus, String failureReason) {
        ServiceEvent ev = createEvent("ApplicationUninstall");
        ev.putParam(applicationNameKey, appName);
        ev.putParam(applicationVersionKey, appVersion);
        ev.putParam(uninstallStatusKey, uninstallStatus);
        ev.putParam(failureReasonKey, failureReason);
        sendEvent(ev);
        return true;
    }

    /**
     * newEvent adds the user's profile fields; device info is added to everything but Connect,
     * auth device info to Authenticate and Register, and the host id to Connect, Authenticate and
     * Register.
     */
    ServiceEvent createEvent(String name) {
        ServiceEvent ev = newEvent(new ServiceEvent(name, null));
        if (!name.equals("Connect")) {
            deviceInfo.addDeviceInfo(ev);
        }
        if (name.equals("Authenticate") || name.equals("Register")) {
            deviceInfo.addDeviceAuthInfo(ev);
        }

        if (name.equals("Connect")
                || name.equals("Authenticate")
                || name.equals("Register")) {
            addDmHostId(ev);
        }
        return ev;
    }

    /**
     * The host id is read from the store only while the cached value is null; the finally block
     * adds the parameter even when reading failed, in which case its value is null.
     */
    private void addDmHostId(ServiceEvent ev) {
        try {
            if (this.dmHostId == null) {
                this.dmHostId = this.dmHostIdStore.readDmHostId();
            }
        } catch (Exception e) {
            logger.error("Service : addDMHostId() : Failed to read dmHostId : exception %s", e);
        } finally {
            ev.putParam(dmIdKey, dmHostId);
        }
    }

    /**
     * Built directly rather than through createEvent, so it carries only the two user ids; the
     * session must already hold user info.
     */
    ServiceEvent createDeviceLogEvent() {
        ServiceEvent ev = new ServiceEvent("DeviceLog", null);
        JSONObject userInfo = this.loginSession.getUserInfo();
        ev.putParam(userIdKey, userInfo.optString("user_id"));
        ev.putParam(dmUserIdKey, userInfo.optString("dm_user_id"));
        return ev;
    }

    /**
     * Persistable events are saved to the database while logging out, logged in offline, offline
     * or connecting. Otherwise an event is queued unless logout is running, in which case only
     * Logout gets through and the rest are dropped without saving.
     */
    private synchronized void sendEvent(ServiceEvent ev) {
        if (ev == null) {
            logger.debug("Service : sendEvent() : Event is null. canceling sending event %s", ev);
            return;
        }
        if ((isLogoutInProgress() || isLoggedInOffline() || connectionState == STATE_OFFLINE || connectionState == STATE_CONNECTING)
                && isPersistableEvent(ev)) {
            // will be reported in next login.
            logger.debug("Service : sendEvent() : client is in ofline/logging out. persisting event %s", ev);
            persistEvent(ev);
        } else if (!isLogoutInProgress() || "Logout".equals(ev.getName())) {
            synchronized (eventLock) {
                pendingEvents.addElement(ev);
                eventLock.notifyAll();
            }
        } else {
            // Ignore all events except 'logout' event, during logout operation.
            logger.debug("Service : sendEvent() : client is performing logout, cannot process event : Not persisting event %s", ev);
        }
    }

    /**
     * Stores the event's XML in the workbench event log so it can be reported at a later login; a
     * null event returns false.
     */
    private boolean persistEvent(ServiceEvent ev) {
        if (ev == null) {
            return false;
        }
        return workbenchDb.saveEventLog(ev.toXml());
    }

    /**
     * Inserts at the head so the event runs before anything queued later; with unblock false no
     * waiting thread is woken, so it runs when the next notify arrives. Nothing is re-queued
     * during logout.
     */
    private void resendEvent(ServiceEvent ev, boolean unblock) {
        logger.debug(
                "ReSending Event : %s, Notify : %b", ev.getName(), unblock);
        if (logoutInProgress) {
            logger.debug("reSendEvent : logout in progress, so ignoring event %s", ev);
            return;
        }
        synchronized (eventLock) {
            pendingEvents.add(0, ev);
            if (unblock) {
                eventLock.notifyAll();
            }
        }
    }

    /**
     * Copies user_id, profile_name, device_name, dm_user_id and every addl_info entry from the
     * session's user info; an addl_info key with the same name as one of those replaces it. Errors
     * are logged and the partly filled event returned.
     */
    private ServiceEvent newEvent(ServiceEvent ev) {
        try {
            JSONObject userInfo = this.loginSession.getUserInfo();
            if (userInfo != null) {
                ev.putParam(userIdKey,
                        userInfo.optString("user_id"));
                ev.putParam(profileNameKey,
                        userInfo.optString("profile_name"));
                ev.putParam(deviceNameKey,
                        userInfo.optString("device_name"));
                ev.putParam(dmUserIdKey,
                        userInfo.optString("dm_user_id"));
                JSONObject addlInfo = userInfo.optJSONObject("addl_info");
                if (addlInfo != null) {
                    Iterator<String> iter = addlInfo.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        ev.putParam(key, addlInfo.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return ev;
    }

    /**
     * Adds the push token and the enabled notification types only when notifications are in use
     * and a token exists.
     */
    private ServiceEvent addNotificationToken(ServiceEvent ev) {
        String notifToken;
        if (NotificationUtils.isUsingNotifications()) {
            notifToken = NotificationUtils.getNotifToken();
        } else {
            notifToken = null;
        }
        if (notifToken != null) {
            logger.debug("Adding Notification token to event: %s", notifToken);
            ev.putParam(notifyTokenKey, notifToken);
            ev.putParam(enabledNotifTypesKey, "alert sound");
        }
        return ev;
    }

    /**
     * The payload must hold at least 20 bytes, since the String constructor throws for a shorter
     * array.
     */
    private static boolean isEventXml(byte[] payload) {
        return (new String(payload, 0, 20).trim().startsWith("<event"));
    }

    /**
     * Clears all web cookies, reloads the startup cookies and clears session, path, install and
     * database state.
     */
    private void resetDevice() {
        logger.debug("Resetting Device");
        CookieManager.getInstance().removeAllCookie();
        ServiceUtils.loadStartupCookies();
        clearAllState();
    }

    /**
     * A blank timestamp is replaced by the current time in yyyy_MM_dd_HH_mm_ss form for the log
     * name, while the original value is passed along as well; the upload runs on its own thread.
     */
    public final void uploadLogs(String logTimeStamp, JSONObject logEventOptions,
                                 IDMResponse callback, boolean connect) {
        // a timestamp is generated when the caller passes none.
        final String logName2 = StringUtil.isBlankOrNull(logTimeStamp)
                ? new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date())
                : logTimeStamp;
        Thread th = new Thread(new LogUploadTask(this, logName2,
                logEventOptions, connect, callback, logTimeStamp));
        th.start();
    }

    /**
     * Removes the user's sandbox and workspace store, reopens the database with the key derived
     * from the session user name, then deletes the user's rows, login info and properties; an
     * unopened database shows the database error instead, and exceptions are logged.
     */
    private void removeUserStorage(boolean deleteAllUsers) {
        try {
            PathUtils.initializeUserSandbox(this.loginSession.getSessionKey());
            String userPath = PathUtils.getUserBasePath();

            logger.debug("Cleaning user's Sandbox : %s", userPath);
            // clean user sandbox and profile specific persistence alone.
            FileUtils.deleteDirectory(userPath);
            FileUtils.deleteDirectory(PathUtils.getWorkspacePath() + "/store");
            String userName = loginSession.getUserName();
            keyManager.setWorkbenchKey(userName, this);

            if (!workbenchDb.initialize(KeyManager.getDbKey())) {
                showDbError();
            } else {
                workbenchDb.resetUser(loginSession.getSessionKey());
                workbenchDb.clearLoginInfo();
                // also clean up app_properties..
                String key = loginSession.getSessionKey();
                logger.debug("Service : removeUserStorage() : deleting user properties for user="
                        + key + "...");
                workbenchDb.deleteAllUserProps(key);
                logger.debug("Service : removeUserStorage() : deleting user properties for user="
                        + key + "...done");
            }

        } catch (Exception e) {
            logger.error("Exception :: removeUserStorage failed. %s", e);
        }

    }

    /**
     * Both accessors hold the instance monitor, the same lock sendEvent holds, so the flag cannot
     * change halfway through a sendEvent call.
     */
    private synchronized void setLogoutInProgress(boolean value) {
        logoutInProgress = value;
    }

    public final synchronized boolean isLogoutInProgress() {
        return logoutInProgress;
    }

    /**
     * Starts the logout: marks logout as in progress and raises the pre-logout
     * callback on the workbench UI.
     */
    public final synchronized void beginLogout() {
        logger.debug("Service : logoutWorkbench() : Begin");
        // A second call while a logout is running returns at once, so the pre-logout callback
        // fires only once per logout.
        if (isLogoutInProgress()) {
            logger.debug("logout is in progress, so ignoring request!!");
            return;
        }
        setLogoutInProgress(true);
        workbenchView.onPreLogout();
        logger.debug("Service : logoutWorkbench() : End");
    }

    /**
     * Runs the pre-logout extension, sets the logout flag, clears system notifications and closes
     * all apps, then saves persistable queued events and drops the rest. Offline or connecting,
     * the Logout event is saved and cleanup runs now; online, it is sent and its response or
     * failure runs cleanup. Any exception still runs cleanup, and deviceRegistered is cleared in
     * every case.
     */
    public final synchronized void logout() {
        logger.debug("Service :: logout() : Start");
        try {
            // invoke container pre-logout.
            loginExtension.preLogout();

            setLogoutInProgress(true);
            if (this.notificationCenter != null) {
                this.notificationCenter.clearAllNotifications();
            }

            // Exit all open applications.
            workbenchView.exitAllApplications();
            synchronized (eventLock) {
                for (int i = 0; i < pendingEvents.size(); i++) {
                    ServiceEvent ev = (ServiceEvent) pendingEvents.get(i);
                    if (isPersistableEvent(ev)) {
                        logger.debug(
                                "Service :: logout() : persisting pending event : "
                                        + ev);
                        persistEvent(ev);
                    } else {
                        logger.debug("Service :: logout() : canceled event : "
                                + ev);
                    }
                }
                pendingEvents.clear();
            }

            workbenchView.showWorkbench(false);

            // With the logout flag set, sendEvent still queues this event because it is the Logout
            // event and not a persistable one.
            ServiceEvent ev = createEvent("Logout");
            if (connectionState == STATE_OFFLINE
                    || connectionState == STATE_CONNECTING) {
                logger.debug("Service :: logout() : Connection is not available, saving event and continue to post logout...");
                persistEvent(ev);
                postLogoutCleanup();
            } else {
                logger.debug("Service :: logout() : sending logout event...");
                // the response (or its failure) triggers postLogoutCleanup
                sendEvent(ev);
            }
        } catch (Exception e) {
            logger.error("Service :: logout() : exception " + e.toString());
            logger.error(e);
            postLogoutCleanup();
        } finally {
            deviceRegistered = false;
        }
        logger.debug("Service :: logout() : End");
    }

    /**
     * Refuses with an exception during logout, offline login, offline or connecting, so the caller
     * can keep the events stored; an empty or null array returns false without sending.
     */
    boolean sendRecordEvents(JSONArray reportEvents)
            throws Exception {
        boolean success = true;

        if (isLogoutInProgress()) {
            // during logout, avoid sending 'record_events' too.
            throw new Exception(
                    "Logout in progress. unable to send RECORD_EVENTS.");
        }

        if ((isLoggedInOffline() || connectionState == STATE_OFFLINE) ||
                (connectionState == STATE_CONNECTING)) {
            throw new Exception(
                    "Client is in offline status. Unable to send RECORD_EVENTS.");
        }

        if (reportEvents != null && reportEvents.length() > 0) {
            logger.debug(
                    "Service : sendRecordEvents() : total pending events available for reporting :  %d",
                    reportEvents.length());

            ServiceEvent ev = createEvent("RecordEvents");
            ev.putCdataParam("eventData", reportEvents.toString(), true);
            logger.debug("Service : sendRecordEvents() : \n %s", ServiceUtils.buildEventXml(ev));
            sendEvent(ev);
            logger.debug("Service : sendRecordEvents() : sending reportEvent...done");
        } else {
            success = false;
            logger.error("Service : sendRecordEvents() : No pending events, empty/null");
        }
        return success;
    }

    /**
     * Saves persistable queued events, clears user app state, cookies, background threads, cached
     * keys, view state, session and properties, and marks the client offline. The view's
     * post-logout callback, cache clearing and post-logout extension follow; the logout flag is
     * cleared only just before start() restarts the service, so nothing new is queued during
     * cleanup.
     */
    private void postLogoutCleanup() {
        logger.debug("Service :: postLogoutCleanup() : Begin");
        try {
            synchronized (eventLock) {
                for (int i = 0; i < pendingEvents.size(); i++) {
                    ServiceEvent ev = (ServiceEvent) pendingEvents.get(i);
                    if (isPersistableEvent(ev)) {
                        logger.debug(
                                "Service :: postLogoutCleanup() : persisting pending event : "
                                        + ev);
                        persistEvent(ev);
                    } else {
                        logger.debug(
                                "Service :: postLogoutCleanup() : canceled event : "
                                        + ev);
                    }
                }
                pendingEvents.clear();
            }
            workbenchDb.clearUserAppState(loginSession.getClientId());
            workbenchView.updateUserId(null);
            CookieManager.getInstance().removeAllCookie();
            ServiceUtils.loadStartupCookies();
            // now stop the heartbeat thread.
            if (WorkbenchSettings.isNotificationsPollEnabled()
                    && heartbeatThread != null) {
                heartbeatThread.stopPolling();
            }
            // stop validating tokens.
            if (this.tokenValidatorThread != null) {
                this.tokenValidatorThread.stopValidation();
            }

            // delete cached keys
            try {
                this.keyManager.clearKeys(this);
            } catch (Exception e) {
                logger.debug("Service :: postLogoutCleanup : Exception %s", e);
            }

            workbenchView.cleanup();
            clearAllState();

            // user specific properties are cleared on logout.
            PropertyReader.resetProperties();
            connectionState = STATE_OFFLINE;
            logger.debug(
                    "Current Connection mState_ : %d", connectionState);
        } catch (Exception e) {
            logger.error("Service :: postLogoutCleanup() : exception %s", e);
            logger.error(e);
        }
        try {
            workbenchView.showWorkbench(false);
            workbenchView.onPostLogout();
        } catch (Exception e) {
            logger.error(
                    "Service : postLogoutCleanup() :  calling 'mWorkbenchUI_.onPostLogout()' exception %s",
                    e);
            logger.error(e);
        }

        // defaults to removing webkit cache
        if (WorkbenchSettings.getBooleanSetting(
                "clearCache.onLogout", true)) {
            workbenchView.clearWebViewCache(true);
        }

        // now triggering supported postLogout extensions, after cleanup.
        loginExtension.postLogout();
        try {
            logger.debug("Service :: postLogoutCleanup() : restarting workbench service...");
            setLogoutInProgress(false);
            this.start();
            logger.debug("Service :: postLogoutCleanup() : restarting workbench service...done");
        } catch (Exception e) {
            logger.debug(
                            "Service :: postLogoutCleanup() : restarting workbench service...exception %s ",
                            e);
            logger.error(e);
        }
        logger.debug("Service :: postLogoutCleanup() : End");
    }

    /**
     * At most one ReconnectTask thread runs at a time; reconnectPending stays true until a connect
     * response clears it.
     */
    private void reconnect() {
        logger.debug("reconnect called.");
        if (reconnectPending) {
            // avoid starting multiple reconnect threads.
            return;
        }

        reconnectPending = true;
        Thread th = new Thread(new ReconnectTask(this));
        th.setDaemon(true);
        th.start();
    }

    /**
     * Returns true when any queued event has exactly this name; an empty queue returns false at
     * once.
     */
    private boolean isEventQueued(String eventName) {
        logger.debug("Checking event in queue : %s", eventName);
        boolean eventFound = false;
        if ((pendingEvents.size() <= 0)) {
            return eventFound;
        }
        for (int i = 0; i < pendingEvents.size(); i++) {
            ServiceEvent ev = (ServiceEvent) pendingEvents.get(i);
            if (ev.getName().equals(eventName)) {
                eventFound = true;
                break;
            }
        }
        return eventFound;
    }

    /**
     * Clears the running flag and drops the reference to the dispatch thread.
     */
    public final void stop() {
        running = false;
        eventQueueThread = null;
    }

    /**
     * Device info is refreshed before the event is built; the server's UpdateKey reply makes
     * handleResponse write the offline key file using this code.
     */
    public final void setOfflineAccessCode(String code) {
        try {
            this.deviceInfo = ServiceUtils.getDeviceInfo();
            ServiceEvent ev = createEvent("UpdateKey");
            ev.putParam("OfflineAccessCode", code);
            sendEvent(ev);
        } catch (Exception ex) {
            logger.debug("Service : Exception :: setOfflineAccessCode : %s", ex);
            logger.error(ex);
        }
    }


    /**
     * Every configured key except user id is required: the entered value is hashed with SHA-256
     * Base64 and compared, ignoring case, with the digest saved when the offline code was set. A
     * missing stored set, missing input, missing key or mismatch throws; an empty configuration
     * passes without checks.
     */
    public final boolean validateAdditionalAuthParams() throws Exception {
        List listOfLoginCredentials = WorkbenchSettings
                .getAdditionalAuthParams();
        String userId = loginSession.getUserId();
        JSONObject input = loginSession.getUserAuthValues();
        JSONObject offlineAuthParamsKeySet = workbenchView
                .readOfflineAuthenticationAuthParams(userId);
        if (listOfLoginCredentials.isEmpty()) {
            logger.debug("Service : validateAdditionalAuthentionParams() : No offline authParams validation list configuration. Ignoring validation.");
        } else {
            if (offlineAuthParamsKeySet == null) {
                logger.error("Service : validateAdditionalAuthentionParams() : Failed to read offlineAuthParams null/empty");
                throw new Exception("No offline auth_params found.");
            }

            if (input == null) {
                logger.error("Service : validateAdditionalAuthentionParams() : no additional auth_params to compare null/empty");
                throw new Exception("Invalid auth_params null/empty.");
            }
            Iterator it = listOfLoginCredentials.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // user id is not validated here.
                if (key != null
                        && (key.trim().equalsIgnoreCase("user_id") || key
                        .trim().equalsIgnoreCase("userid"))) {
                    continue;
                }
                if (key != null && input != null && input.has(key.trim())) {
                    logger.error("Service : validateAdditionalAuthentionParams() : validating auth_param : '%s' ...", key);
                    String enteredKeyValue = input.optString(key.trim(), null);
                    String savedKeyValue = offlineAuthParamsKeySet.optString(key.trim(), null);

                    if (enteredKeyValue == null || savedKeyValue == null) {
                        throw new Exception("Failed to validate auth param'"
                                + key + "'. Invalid value empty/null");
                    }

                    String digest = CryptoUtils.sha256Base64(enteredKeyValue.getBytes("UTF-8"));
                    if (!digest.equalsIgnoreCase(savedKeyValue)) {
                        throw new Exception("Invalid credentials");
                    }
                    logger.error("Service : validateAdditionalAuthentionParams() : validating auth_param : '%s' ...done", key);
                } else {
                    logger.error("Service : validateAdditionalAuthentionParams() : Failed to validate auth_param : '%s', Not found in given input auth_params", key);
                    throw new Exception("Failed to validate auth param'" + key
                            + "'. Invalid input");
                }
            }
        }
        return true;
    }

    /**
     * Validates the offline password against the configured passcode policy:
     * the passcode must not contain the configured auth parameter values.
     * On failure, an exception is thrown with the reason.
     *
     * @param password
     * @throws Exception
     */
    public final boolean validateOfflinePassword(String password) throws Exception {
        // Blank passwords are rejected before any policy check.
        if (password == null || password.trim().equals("")) {
            throw new Exception("Offline is null/empty");
        }
        List listOfInvalidFields = WorkbenchSettings
                .getPasscodeMustNotContain();
        JSONObject authParamsInput = loginSession.getUserAuthValues();
        if (!listOfInvalidFields.isEmpty()) {
            Iterator it = listOfInvalidFields.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();

                // check if passcode contains the user id
                if (key != null
                        && (key.trim().equalsIgnoreCase("user_id") || key
                        .trim().equalsIgnoreCase("userid"))) {
                    String userId = loginSession.getUserId();
                    if (userId != null && password.toLowerCase().contains(userId.toLowerCase())) {
                        throw new Exception("Contains userId");
                    }
                    continue;
                }

                // check if passcode contains other auth params
                if (key != null && authParamsInput != null
                        && authParamsInput.has(key.trim())) {
                    String value = authParamsInput.getString(key.trim());
                    if (password.toLowerCase().contains(value.toLowerCase())) {
                        throw new Exception("Contains " + key);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same request as setOfflineAccessCode without its exception handling.
     */
    private void sendUpdateKey(String code) {
        deviceInfo = ServiceUtils.getDeviceInfo();
        ServiceEvent ev = createEvent("UpdateKey");
        ev.putParam("OfflineAccessCode", code);
        sendEvent(ev);
    }

    /**
     * Adds the push token when available, and sends the caller's container change indicator under
     * the NotificationToken parameter.
     */
    public final void updateDeviceParams(String containerChangeIndicator) {
        deviceInfo = ServiceUtils.getDeviceInfo();
        ServiceEvent ev = createEvent("UpdateDeviceParams");
        String notifToken;
        if (NotificationUtils.isUsingNotifications()) {
            notifToken = NotificationUtils.getNotifToken();
        } else {
            notifToken = null;
        }
        if (notifToken != null) {
            logger.debug("Adding Notification token to event: %s", notifToken);
            ev.putParam(notifyTokenKey, notifToken);
            ev.putParam(enabledNotifTypesKey, "alert sound");
        }
        ev.putParam("NotificationToken",
                containerChangeIndicator);
        sendEvent(ev);
    }

    public final void setLoginPassword(String jsonloginPassword) {
        this.loginSession.setAuthParamKeysJson(jsonloginPassword);
    }

    public final KeyManager getKeyManager() {
        return keyManager;
    }

    public final void setNotificationStore(NotificationStorage storage) {
        notificationStore = storage;
    }

    public final void setNotificationCenter(
            NotificationService notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    /**
     * Entries with the header "TroubleShoot Alert" are handled by onTsrNotification and never
     * stored; the rest go to the notification store. The view refreshes its unread count and list
     * even when the array is empty.
     */
    private void processNotifications(JSONArray jArr) throws JSONException {
        if ((jArr != null) && (jArr.length() > 0)) {
            logger.debug("notif length : %d", jArr.length());
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jobj = jArr.getJSONObject(i);
                if (jobj.optString("header").equalsIgnoreCase("TroubleShoot Alert")) {
                    onTsrNotification(jobj);
                } else {
                    this.notificationStore.insertNotification(jobj);
                }
            }
        }
        this.workbenchView.sendUnreadNotif();
        this.workbenchView.refreshNotifications();
    }

    /**
     * Every alert is delivered to the view; a data value of tssession=stop, in any case, also
     * uploads the default log files under a fresh timestamp.
     */
    public final void onTsrNotification(JSONObject jobj) {
        logger.debug("Service :: onTSRNotification :: obj %s", jobj);
        try {
            this.workbenchView.deliverTSRNotifications(jobj);
            String action = jobj.optString("data");
            if (action != null && action.equalsIgnoreCase("tssession=stop")) {
                String logTimeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
                JSONObject logEventOptions = new JSONObject();
                logEventOptions.put("defaultFiles", true);
                uploadLogs(logTimeStamp, logEventOptions, null, true);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Shows error 118 at level 2 on the view.
     */
    protected final void showDbError() {
        logger.error("WB DB access failed. Showing Err screen.");
        ErrorObject errorObj = new ErrorObject(
                ErrorObject.ERROR_CODE_118);
        this.workbenchView.showErrorMsg(errorObj.toJSONObject(), 2);
    }

    /**
     * Forces the user to log out without a source event, e.g. on token
     * validation failure.
     */
    private void forceLogout() {

        // clear workbenchdb login entries for unverified key.
        workbenchDb.clearLoginInfo();

        beginLogout();
    }

    /**
     * Deletes the parent of the install directory, leaves a "wipe" directory there as a marker and
     * shows the wipe dialog.
     */
    private void wipeDevice() {
        logger.debug(" Wipe Request Arrived.Clearing all data.");
        File mFile = new File(PathUtils.getInstallPath());

        CuemeLogger.resetLogs();
        FileUtils.deleteDirectory(mFile.getParent());
        Log.e("Cueme", " Wipe Request Arrived.Cleared all data.");
        File wipeVal = new File(mFile.getParent(), "wipe");
        if (!wipeVal.exists()) {
            wipeVal.mkdirs();
        }
        workbenchView.showWipeDialog();
    }

    /**
     * Clears the session's transient data, path state, install state and database connections,
     * then resets the log files.
     */
    private void clearAllState() {
        loginSession.clearTransientData();
        PathUtils.clearState();
        this.installationHandler.resetInstallState();
        DBManager.getInstance().cleanup(logger);

        CuemeLogger.resetLogs();
    }

    /**
     * Builds the same error handleResponse builds inline: status code defaulting to 0, error
     * detail, and additional error info when present.
     */
    private static ErrorObject buildErrorFromResponse(ServiceEvent responseEvent) {
        final ErrorObject err = new ErrorObject(NumberUtil.getInt(responseEvent
                .getParam(statusCodeKey), 0), responseEvent
                .getParam(errorDetailKey));
        final String errorDetail = responseEvent
                .getParam(addlErrorInfoKey);
        if (errorDetail != null) {
            err.addValue("addlErrorInfo", errorDetail);
        }
        return err;
    }

    /**
     * initializes workbench db with proper key
     *
     * @throws Exception
     */
    private boolean initializeWorkbenchDb() throws Exception {
        logger.debug("initializeWorkbenchDB : Start");
        boolean isDbInitSuccess = workbenchDb.initialize(KeyManager.getDbKey());
        if (!isDbInitSuccess) {
            logger.debug("Opening WB DB failed with new key. Trying with old key...");
            isDbInitSuccess = workbenchDb.initialize(keyManager
                    .getLegacyKey());
            if (isDbInitSuccess) {
                logger.debug("Opened WB DB with old key & hence changing the DB key to use New Key");
                workbenchDb.changePassword(KeyManager.getDbKey());
                logger.debug("Changed WB DB to use New key");
            } else {
                showDbError();
            }
        }
        logger.debug("initializeWorkbenchDB : End. Success : %b", isDbInitSuccess);
        return isDbInitSuccess;
    }

    /**
     * Same fallback as the workbench database, but a failure is only logged and no error screen is
     * shown.
     */
    private void initializeNotifDb() {
        logger.debug("initializeNotifDB : Start");
        boolean isDbInitSuccess = false;
        try {
            isDbInitSuccess = notificationStore.initialize(KeyManager.getDbKey());
            if (!isDbInitSuccess) {
                logger.debug("Opening Notif DB failed with new key. Trying with old key...");
                isDbInitSuccess = notificationStore.initialize(keyManager.getLegacyKey());
                if (isDbInitSuccess) {
                    logger.debug("Opened Notif DB with old key & hence changing the DB key to use New Key");
                    notificationStore.changePassword(KeyManager.getDbKey());
                    logger.debug("Changed Notif DB to use New key");
                }
            }
        } catch (Exception e) {
            logger.error("ERROR : initializeNotifDB", e);
        }
        logger.debug("initializeNotifDB : End. Success : %b", isDbInitSuccess);
    }

    /**
     * Only OfflineAuthentication and AppEvent events are ever written to the event log.
     */
    private static boolean isPersistableEvent(ServiceEvent ev) {
        return ("OfflineAuthentication".equals(ev.getName()) ||
                "AppEvent".equals(ev.getName())
        );
    }

    /**
     * An update is needed unless both the incoming and the processed update info are non-blank and
     * equal: "v5" against "v5" gives false, while a blank value on either side gives true.
     */
    public final boolean isPlatformUpdateRequired() {
        boolean requiresUpdate = false;
        logger.debug("Service : isPlatformUpdateRequired() : begin");

        String updateInfoIn = updateInfo;
        String processedUpdateInfo = workbenchDb.getUserProp(loginSession
                .getClientId(), lastUpdateInfoProcessedKey);

        if (StringUtil.isBlankOrNull(updateInfoIn) == false
                && StringUtil.isBlankOrNull(processedUpdateInfo) == false
                && updateInfoIn.equals(processedUpdateInfo)) {
            logger.debug("Service : isPlatformUpdateRequired() : incoming updateInfo is same as previous processed updateInfo : Nothing to update.");
        } else {
            logger.debug(
                    "Service : isPlatformUpdateRequired() : Requires update : updateInfo=%s   processedUpdateInfo=%s",
                    updateInfoIn, processedUpdateInfo);
            logger.debug("Service : isPlatformUpdateRequired() : end : requiresUpdate="
                    + true);
            requiresUpdate = true;
        }
        return requiresUpdate;
    }

    /**
     * Stores the current updateInfo as the last processed value for the current client, so the
     * next register with the same value reports nothing to update.
     */
    public final void markUpdateInfoProcessed() {
        logger.debug("Service : markUpdateInfoProcessed() : begin ");
        logger.debug(
                "Service : markUpdateInfoProcessed() : marking as processed : UPDATE_INFO = %s",
                updateInfo);

        String currentClientId = loginSession.getClientId();
        workbenchDb.insertOrUpdateUserProp(currentClientId,
                lastUpdateInfoProcessedKey, updateInfo);

        logger.debug("Service : markUpdateInfoProcessed() : marking as processed : Done");
        logger.debug("Service : markUpdateInfoProcessed() : end");
    }

    public final boolean isDeviceRegistered() {
        return this.deviceRegistered;
    }

    /**
     * Stores login info under a digest of offlineResourceKey, clientId and the key secret, in that
     * order.
     */
    private void saveUserOnlineLoginInfo(String userName, String offlineResourceKey, String clientId) {
        try {
            logger.debug("Service : saveUserOnlineLoginInfo() : updating...");
            JSONObject tokenData = loginSession.getAuthTokenObject();
            JSONObject addl_info = new JSONObject();
            if (tokenData != null && loginSession.getLastUpdated() != null) {
                addl_info.put(expiryDateKey, loginSession.getLastUpdated().getTime());
            }

            String rawId = offlineResourceKey + clientId + KeyManager.getKeySecret();
            String digestRawId = CryptoUtils.sha256Base64(rawId.getBytes("UTF-8"));
            workbenchDb.updateLoginInfo(userName, digestRawId, addl_info, true);
            logger.debug("Service : saveUserOnlineLoginInfo() : updating...done");
        } catch (Exception e) {
            logger.error("Service : saveUserOnlineLoginInfo() : excpetion %s", e);
        }
    }

    /**
     * The digest must match the one written at online login: performOfflineAuthentication passes
     * (user id, user guid), mirroring the inline write of user id, user guid and secret. Any
     * failure returns null, which performOfflineAuthentication treats as no offline login
     * available.
     */
    private JSONObject readUserOnlineLoginInfo(String userName, String offlineResourceKey) {
        JSONObject loginInfo = null;
        try {
            logger.debug("Service : readUserOnlineLoginInfo() : reading...");

            String rawId = userName + offlineResourceKey + KeyManager.getKeySecret();
            String digestRawId = CryptoUtils.sha256Base64(rawId.getBytes("UTF-8"));
            loginInfo = workbenchDb.validateLoginInfo(digestRawId);
            logger.debug("Service : saveUserOnlineLoginInfo() : reading...done : loginInfo="
                    + loginInfo);
        } catch (Exception e) {
            logger.error("Service : saveUserOnlineLoginInfo() : reading...excpetion %s", e);
            loginInfo = null;
        }
        return loginInfo;
    }

    /**
     * Encrypts the session user name, which holds the workbench key, with a password built from
     * user id, access code, key secret and user guid, and writes it to the path the key manager
     * derives from the auth string. Decrypting with the same four values therefore returns the
     * workbench key.
     */
    private boolean saveOfflineLoginFile(String uid, String userPassword, String fileKey, String userGuid) {
        boolean saved = false;
        try {
            logger.debug("Service : saveOfflineLoginFileForUser() : saving offline file...");
            String saltPassword = uid + userPassword
                    + KeyManager.getKeySecret() + userGuid;
            byte[] digest = loginSession.getUserName().getBytes("UTF-8");
            byte[] cipherText = CryptoUtils.encryptWithKey(digest, saltPassword
                    .toCharArray());

            String filepath = keyManager.getOfflineFilePath(fileKey);

            FileUtils.writeToFile(filepath, cipherText, logger);

            logger.debug("Service : saveOfflineLoginFileForUser() : saving offline file...done");
            saved = true;
        } catch (Exception e) {
            logger.error("Service : saveOfflineLoginFileForUser() : saving offline file...exception %s", e);
        } catch (Error er) {
            logger.error("Service : saveOfflineLoginFileForUser() : saving offline file...error %s", er);
        }
        return saved;
    }

    /**
     * Reverses saveOfflineLoginFile: the same four values must be given or decryption fails; a
     * missing file or any failure returns null.
     */
    private String readOfflineWorkbenchKey(String uid, String userPassword, String fileKey, String userGuid) {
        try {

            logger.debug("Service : readOfflineWorkbenchKeyForUser()#check1 : reading offline file...");
            String filepath = keyManager.getOfflineFilePath(fileKey);
            logger.error("Service : readOfflineWorkbenchKeyForUser() : file path "
                    + filepath);
            if (FileUtils.isFileExist(filepath)) {
                logger.error("Service : readOfflineWorkbenchKeyForUser() : reading file content now...");
                byte[] cipherText = FileUtils.readFile(filepath, this.logger);
                logger.error("Service : readOfflineWorkbenchKeyForUser() : cipher text length :: "
                        + cipherText.length);

                String saltPassword = uid + userPassword
                        + KeyManager.getKeySecret() + userGuid;
                byte[] plainText = CryptoUtils.decryptWithKey(cipherText,
                        saltPassword.toCharArray());
                logger.error("Service : readOfflineWorkbenchKeyForUser() : plain text length:: "
                        + plainText.length);
                logger.debug("Service : readOfflineWorkbenchKeyForUser() : reading offline file...done");
                return new String(plainText, "UTF-8");
            }
            logger.error("Service : readOfflineWorkbenchKeyForUser() : offline file doesn't exist : %s",
                    filepath);
        } catch (Exception e) {
            logger.error("Service : readOfflineWorkbenchKeyForUser() : reading offline file...exception %s", e);
        } catch (Error er) {
            logger.error("Service : readOfflineWorkbenchKeyForUser() : reading offline file...error %s", er);
        }
        return null;
    }

    /**
     * Removes the offline key file for this auth string, if any; true means no exception occurred,
     * not that a file existed.
     */
    private boolean deleteOfflineWorkbenchKey(String fileKey) {
        boolean deleted = false;
        try {
            logger.debug("Service : deleteOfflineWorkbenchKeyForUser() : start");
            String filepath = keyManager.getOfflineFilePath(fileKey);
            if (FileUtils.isFileExist(filepath)) {
                FileUtils.deleteFile(filepath);
            }
            logger.debug("Service : deleteOfflineWorkbenchKeyForUser() : end");
            deleted = true;
        } catch (Exception e) {
            logger.error("Service : deleteOfflineWorkbenchKeyForUser() : exception %s", e);
        }
        return deleted;
    }

    /**
     * Recovers the workbench key from the offline file, opens the databases with it, checks the
     * stored login info and token expiry, then marks the session logged in offline and loads the
     * user's profile, sandbox and notifications. Any exception with a message counts a failed
     * attempt and may trigger lockout; a missing login-info row also clears the session and starts
     * logout.
     */
    private void performOfflineAuthentication(final String uid, final String userPassword, final String fileKey, String userGuid) {
        logger.debug("Service : performOfflineAuthentication() : start");
        boolean migrateFailed = false;
        String errMsg = null;
        try {
            String workbenchKey = readOfflineWorkbenchKey(uid, userPassword, fileKey, userGuid);
            // workbenchKey is required to retrieve workbenchDb/notifDb password.
            if (workbenchKey == null || workbenchKey.trim().equals("")) {
                throw new Exception("Invalid credentials");
            }
            logger.debug("Service : performOfflineAuthentication() : authenticated and obtained workbench db key.");

            keyManager.setWorkbenchKey(workbenchKey, this);

            boolean dbInitSuccess = initializeWorkbenchDb();
            if (!dbInitSuccess) {
                logger.error("Service : performOfflineAuthentication() : failed to initialize offline workbenchDB dbInitSuccess="
                        + dbInitSuccess);
                throw new Exception("Offline login not available.");
            }
            workbenchDb.clearAppCompState();

            String glak = workbenchDb.getOfflineResourceKey();
            keyManager.setOfflineResourceKey(glak, this);

            this.installationHandler.checkForWBUpgradeAndUpdateDB();

            JSONObject loginDetails = this.readUserOnlineLoginInfo(
                    uid, userGuid);
            if (loginDetails == null) {
                migrateFailed = true;
                throw new Exception("Offline login not available.");
            }

            // The expiry was stored as milliseconds by the online login, so its string form parses
            // straight back to a time.
            JSONObject addl_info = new JSONObject(loginDetails.getString("addl_info"));
            if (addl_info.has(expiryDateKey)) {
                String timeStamp = addl_info.getString(expiryDateKey);
                Date lastUpdated = new Date(Long.valueOf(timeStamp).longValue());
                // A lapsed expiry reports error 112 and starts logout; this path returns without
                // setting errMsg, so it is not counted as a failed attempt.
                if (lastUpdated.after(new Date())) {
                    tokenValidatorThread = new TokenValidationThread(this);
                    tokenValidatorThread.start();
                } else {
                    ErrorObject error = new ErrorObject(ErrorObject.ERROR_CODE_112);
                    workbenchView.offlineAuthenticationFailed(loginSession.getUserId(),
                            error.toJSONObject());

                    forceLogout();
                    return;
                }
                loginSession.setLastUpdated(lastUpdated);
            }

            logger.error("Service : performOfflineAuthentication() : setup offline login...");

            // db operations use the server user id.
            String userId = loginDetails.getString("user_id");

            loginSession.setLoggedIn(true);
            loginSession.setClientId(userId);

            // Populate loginsession user details from db profile table..
            JSONObject userInfo = workbenchDb.getUserInfo(userId, false);
            JSONObject offlineCreds = userInfo.getJSONObject("offline_credentials");
            keyManager.setOfflineCredentials(offlineCreds, this);
            loginSession.setUserInfo(userInfo);

            PathUtils.initializeUserSandbox(loginSession.getUserSandbox());
            initializeNotifDb();
            workbenchView.registeredDevice();

            CuemeLogger.registerLogger("com.cydara", userId + "_cueme.log");
            // UI routines can handle user specific logs, update context
            this.workbenchView.updateUserId(userId);

            // clear user authentication failed attempts, as user has login successfully.
            workbenchView.resetOfflineAuthenticationFailedAttempt(uid);

            // The session is now marked logged in offline, so sendEvent saves this persistable
            // event for reporting once the server is reachable.
            ServiceEvent validate = createEvent("OfflineAuthentication");
            sendEvent(validate);
            // A background reconnect tries to bring the session online; a later successful
            // register switches it out of offline mode.
            reconnect();

            logger.error("Service : performOfflineAuthentication() : setup offline login...done");
        } catch (Exception ex) {
            errMsg = ex.getMessage();
            logger.error("Service : performOfflineAuthentication() :  exception %s ", ex);
        } catch (Error er) {
            errMsg = er.getMessage();
            logger.error("Service : performOfflineAuthentication() :  exception %s ", er);
        } finally {
            if (errMsg != null) {
                ErrorObject error = new ErrorObject(ErrorObject.ERROR_CODE_109);
                workbenchView.addOfflineAuthenticationFailedAttempt(uid);
                int offlineAuthenticationFailedAttempt = workbenchView.
                        readOfflineAuthenticationFailedAttempt(uid);
                int maxFailedAttempts = WorkbenchSettings.getOfflineMaxFailAttempts();
                boolean showLockoutMessage = false;
                if (maxFailedAttempts != -1 && offlineAuthenticationFailedAttempt >= maxFailedAttempts) {
                    showLockoutMessage = true;
                }
                HashMap<String, Object> extraInfo = new HashMap<String, Object>();
                // On lockout the offline key file is deleted, so further offline attempts fail
                // until the next successful online login.
                if (showLockoutMessage) {
                    extraInfo.put("containerOfflineAuthenticationLockout", true);
                    deleteOfflineWorkbenchKey(fileKey);
                }
                logger.error("Service : performOfflineAuthentication() :  raising offline authentication failed callback.");

                workbenchView.offlineAuthenticationFailed(loginSession.getUserId(),
                        error.toJSONObjectWithExtras(extraInfo));
                if (migrateFailed) {
                    // no login details stored: clear memory and restart workbench.
                    loginSession.clearTransientData();
                    deleteOfflineWorkbenchKey(fileKey);
                    beginLogout();
                }
            }
        }
        logger.debug("Service : performOfflineAuthentication() : end");

    }

    /**
     * Uses the session's auth string as the file key and its user guid and user id. If an
     * exception escapes, the raw key and user id are cleared so another login can be attempted in
     * the same session; the view's snackbar is hidden in every case.
     */
    public final void verifyOfflineAccessCode(String accesscode) {
        try {
            logger.error("Service : verifyOfflineAccessCode() : performing offline login...");
            String authString = loginSession.buildAuthString();
            String userGuid = loginSession.getUserGuid();
            String uid = loginSession.getUserId();
            performOfflineAuthentication(uid, accesscode, authString, userGuid);
            logger.error("Service : verifyOfflineAccessCode() : performing offline login...done");
        } catch (Exception e) {
            logger.error("Service : verifyOfflineAccessCode() : performing offline login...exception %s", e);
            ErrorObject error = new ErrorObject(ErrorObject.ERROR_CODE_109);
            workbenchView.offlineAuthenticationFailed(loginSession.getUserId(), error.toJSONObject());
            // clear in-memory credentials, allowing a further login attempt in same session
            loginSession.setRawKey((byte[]) null);
            loginSession.setUserId((String) null);
        } finally {
            this.workbenchView.hideSnackbarMessage();
        }
    }

    /**
     * Returns true only when an active network is connected or connecting; any exception or error
     * while querying the connectivity service gives false.
     */
    private static boolean isNetworkAvailable() {
        boolean isConnected = false;
        try {
            final ConnectivityManager conMgr = (ConnectivityManager) Application
                    .getContext().getSystemService("connectivity");
            final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                isConnected = true;
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return isConnected;
    }

}
