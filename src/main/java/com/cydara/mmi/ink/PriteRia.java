/*
 * Receives IM events for an ink component, queues them, and handles each one on the message queue
 * through processMessage, which dispatches on the event's type name. Each type leads to canvas
 * capture, ink playback, view switching or an InkStore operation, and results go back to the IM as
 * events under the source id "x-ink". The JSONObject state records the current request (type,
 * image, play id) along with displayName and prepareData, so onSaveState can hand it out and
 * onRestoreState can replay it. setIMHandler has to be called before init or onRestoreState,
 * because setUp reads imHandler's app context and also assigns the logger that every handler uses.
 */
package com.cydara.mmi.ink;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.ink.data.InkData;
import com.cydara.mmi.ink.data.InkHandler;
import com.cydara.mmi.ink.data.InkUtil;
import com.cydara.mmi.ink.store.InkStore;
import com.cydara.mmi.ink.gui.DefaultInkUI;
import com.cydara.mmi.ink.ui.IInkUI;
import com.cydara.mmi.ink.ui.IInkUIDelegate;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.Base64;
import com.cydara.mmi.util.DMUtils;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.IURLHandler;
import com.cydara.mmi.util.MapUtils;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.UrlAgent;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the IM component and as the processor for its own message queue, so IM calls are
 * only enqueued and the real work runs on the queue.
 */
public class PriteRia implements IIMComponent, MessageProcessor {

    /**
     * Source id attached to every event that fireEvent sends.
     */
    private static String sourceId = "x-ink";
    /**
     * Maps a view key to an IInkUI class; setUp replaces it with the validated map and adds a
     * "default" entry when any custom view is valid.
     */
    private HashMap customViews = new HashMap();
    /**
     * Only read and written through getBase and setBase.
     */
    private String base = null;
    private IM imHandler = null;
    /**
     * Created and started in setUp; persists ink, downloads it and uploads it.
     */
    InkStore inkStore = null;
    /**
     * Drives capture and playback; created in setUp with the chosen default view class.
     */
    private InkHandler inkShell = null;
    /**
     * Taken from the start event's target and copied into each InkData that is created for capture
     * or playback.
     */
    private String displayName = null;
    private IApplicationContext appContext = null;
    Logger logger;
    /**
     * Holds inkReqType, imageData, playInkId, displayName and prepareData; cleanup sets it to
     * null, which is why onApplicationBackground checks for null.
     */
    private JSONObject state = new JSONObject();

    /**
     * Built with this component as its processor, so each message added by handleEvent is later
     * passed to processMessage.
     */
    private MessageQueue messageQueue = new MessageQueue(this);

    /**
     * Constants must match incoming event type strings exactly, including case; NONE is the
     * fallback for anything else.
     */
    enum InEventName {

        prepare, unPrepare, setContext, start, chooseFile, playInk, setBackgroundImageFile, setBackgroundImageData, getInkSummary, download, delete, UIEvent, useView, getView, cancel, NONE;

        /**
         * valueOf throws for an unknown or null name, and both cases map to NONE; for example
         * "playInk" gives playInk, while "PlayInk" gives NONE and is logged as an unknown event.
         */
        public static InEventName get(String eventName) {
            InEventName val;
            try {
                val = InEventName.valueOf(eventName);
            } catch (Exception ex) {
                ex.printStackTrace();
                val = NONE;
            }
            return val;
        }
    }

    /**
     * Starts the queue at construction, before init, so events can be accepted early; handling
     * them needs the logger that setUp assigns.
     */
    public PriteRia() {
        messageQueue.startRunning();
    }

    /**
     * Removes only the per-request keys; displayName and prepareData stay, so they survive from
     * one request to the next and are saved with the state.
     */
    private void clearRequestState() {
        state.remove("inkReqType");
        state.remove("imageData");
        state.remove("playInkId");
    }

    /**
     * Records the path rather than the bytes, so a restore reads the file or URL again; a blank
     * path falls back to the bundled blank canvas. The result of loadBackgroundImage is ignored,
     * so a failed load is only logged and no capture starts.
     */
    private void initFromImageFile(Object data, JSONObject shellState)
            throws JSONException {
        clearRequestState();
        state.put("inkReqType", "imageFile");
        // A non-String payload throws ClassCastException here, which the setBackgroundImageFile
        // case catches and reports as inkCreationFailed.
        final String filePath = (String) data;
        if (!StringUtil.isBlankOrNull(filePath)) {
            state.put("imageData", filePath);
            loadBackgroundImage(filePath, shellState);
        } else {
            initEmptyCanvas(shellState);
        }
    }

    /**
     * Checks in order for a blank key, an empty view map and an unknown key, and fires
     * failToUseView with a matching reason; on success the shell uses the mapped class and
     * usingView is fired. Because setUp adds "default", that key switches back to the app default
     * view.
     */
    private void switchView(String viewKey) {
        logger.debug("PriteRia : useview : start ");
        try {

            if (!StringUtil.isBlankOrNull(viewKey)) {
                if (!MapUtils.isEmpty(customViews)) {
                    if (customViews.containsKey(viewKey)) {
                        logger
                                .debug(
                                        "Ink : View %s found, making it as a currentKey.",
                                        viewKey);
                        inkShell
                                .setInkUIClass((Class) customViews.get(viewKey));
                        fireEvent("usingView", viewKey, null);
                    } else {
                        fireEvent("failToUseView", viewKey,
                                "View not found.");
                    }
                } else {
                    fireEvent("failToUseView", viewKey,
                            "Custom Views are not configured.");
                }
            } else {
                fireEvent("failToUseView", viewKey, "View id empty/null");
            }
        } catch (Exception ex) {
            fireEvent("failToUseView", viewKey,
                    "Failed to switch view");
        }

        logger.debug("PriteRia : useview : end ");
    }

    /**
     * Every outgoing event is routed through the IM handler with this component's source id.
     */
    private void fireEvent(String eventName, String target, Object data) {
        imHandler.addEvent(sourceId, eventName, target, data);
    }

    /**
     * Sends the failure as a JSON string such as {"status":"-404","reason":"..."}; exceptions are
     * swallowed so playInk carries on regardless.
     */
    private void reportPlayFailure(String inkId, String code, String msg) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", code);
            obj.put("reason", msg);
            fireEvent("playInkFailure", inkId, obj.toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Order matters here: the logger is set first because later steps log, and the shell is built
     * before the store because the store is given the shell's encoding.
     */
    private void setUp(Hashtable componentHandle) throws Exception {
        // Initialize Logger.
        appContext = (IApplicationContext) componentHandle.get("appContext");
        logger = appContext.getLogger("com.cydara.mmi.PriteRia");

        // Retrieve Custom View Configuration.
        JSONObject allViews = DMUtils.getCustomViewsConfiguration(
                componentHandle, logger);
        logger.debug("Ink: All CustomViews : %s", allViews);
        // Validate Custom View Configuration.
        customViews = DMUtils.validateCustomViews(allViews, IInkUI.class,
                logger);
        logger.debug("Ink: Valid CustomViews : %s", customViews);

        // Used as the default whenever no custom view validates.
        Class defaultViewClass = DefaultInkUI.class;
        // Lookup "AppDefaultView" from Configuration and make the classOrURL
        // corresponding to the key as default class to be used.
        if (MapUtils.isNotEmpty(customViews)) {
            String appDefaultViewKey = DMUtils.getAppDefaultView(
                    componentHandle, allViews, logger);
            logger.debug("Ink : AppDefaultKey obtained from config is %s",
                    appDefaultViewKey);
            if (StringUtil.isNotBlank(appDefaultViewKey)
                    && customViews.containsKey(appDefaultViewKey)) {
                logger.debug("Ink : AppDefaultKey %s is a valid key.",
                        appDefaultViewKey);
                // The configured AppDefaultView key takes over as default only when it names a
                // valid custom view; otherwise DefaultInkUI stays and an error is logged.
                defaultViewClass = (Class) customViews
                        .get(appDefaultViewKey);
            } else {
                logger
                        .error(
                                "Ink : AppDefaultView %s is not configured correctly thus using DefaultInkUI as default class",
                                appDefaultViewKey);
                defaultViewClass = DefaultInkUI.class;
            }
            // Lets useView "default" switch back to the chosen default; getView also lists this
            // key.
            customViews.put("default", defaultViewClass);
        }

        inkShell = new InkHandler(this, appContext, defaultViewClass);
        inkStore = new InkStore(this, appContext, imHandler.getAppContext(),
                inkShell.getEncoding());
        // Store processing starts as soon as setup ends, so prepare can schedule uploads from then
        // on.
        inkStore.startProcessing();

    }

    /**
     * Reads the bundled /drawable/canvas.jpg on a new thread and starts capture with it, so
     * capture begins after the queue has moved on. A missing resource is only logged and no event
     * is fired.
     */
    private void initEmptyCanvas(final JSONObject inkShellState) {

        logger.debug("Initialize notes.. Starting empty canvas");
        new Thread(new Runnable() {
            public void run() {

                InputStream fis = null;

                try {
                    fis = PriteRia.class
                            .getResourceAsStream("/drawable/canvas.jpg");
                    if (fis != null) {
                        byte[] imageData = FileUtils.readBytes(fis, logger);
                        initInkCapture(imageData, inkShellState);
                    } else {
                        logger
                                .debug("Could not load canvas.jpg as resource is.");
                    }

                } catch (Exception ex) {
                    logger.error(ex);
                } finally {
                    // Closes the stream whether reading succeeded or not.
                    FileUtils.closeQuitely(fis, logger);
                }
            }
        }).start();
    }

    /**
     * A path containing ":/" is fetched as a URL through UrlAgent, and anything else is read as a
     * local file. The result is true only when non-empty bytes were obtained and capture was
     * started.
     */
    private boolean loadBackgroundImage(String filePath,
            JSONObject inkShellState) {

        logger.debug("PriteRia: initializeInkView() : start ");

        boolean retval = false;
        byte[] bData = null;

        try {

            if (filePath != null && filePath.indexOf(":/") != -1) {

                IURLHandler urlHandler = UrlAgent.getUrlHandler(filePath,
                        appContext, logger);
                urlHandler.execute();
                // Integer division accepts any 2xx status: 200/100 and 204/100 both give 2, while
                // 304/100 gives 3 and leaves no data.
                if (urlHandler.getStatus() / 100 == 2)// check if request was OK
                {
                    bData = urlHandler.getResponse();
                } else {
                    bData = null;
                }
                // Runs after the response has been read, whatever the status was.
                urlHandler.cleanup();

            } else {
                File file = new File(filePath);
                if (file.exists()) {
                    bData = FileUtils.readFileData(file, logger);
                }
            }
        } catch (Exception ex) {
            logger.error("ERROR setting background file", ex);
        }

        // An empty array counts the same as missing data, so no capture starts.
        if (bData != null && bData.length > 0) {
            initInkCapture(bData, inkShellState);
            retval = true;
        } else {
            logger.error("Image Data does not exist : %s", filePath);
        }

        logger.debug("PriteRia: initializeInkView() : end : %b", retval);
        return retval;
    }

    /**
     * Resets the shell, then gives it a fresh InkData without an id, which captureComplete assigns
     * later. inkShellState is null for new requests and holds the saved shell state on restore.
     * Always returns true.
     */
    private boolean initInkCapture(byte[] imageData, JSONObject inkShellState) {
        logger.debug("PriteRia: initializeInkCapture() : start ");

        inkShell.cleanupInkHandler();

        InkData inkData = new InkData(logger);
        inkData.setDisplayMsg(displayName);
        inkData.setImageData(imageData);
        inkShell.setStorage(inkData);
        inkShell.startCaptureInk(inkShellState);

        logger.debug("PriteRia: initializeInkCapture() : end ");
        return true;
    }

    /**
     * Shared by onSaveState and unInit; stops the queue, the store and the shell, and after this
     * the component needs setUp again to work.
     */
    private void cleanup() throws Exception {
        logger.debug("cleanup :: PriteRia");
        state = null;
        messageQueue.stopQueue();
        inkStore.stopProcessing();
        inkShell.cleanupInkHandler();
    }

    /**
     * Keeps a Base64 copy of the bytes in state so a restore can decode them and start the same
     * capture; null data gives the blank canvas.
     */
    private void initFromImageData(Object data, JSONObject inkShellState)
            throws JSONException {

        clearRequestState();
        state.put("inkReqType", "imageData");
        if (data == null) {
            initEmptyCanvas(inkShellState);
        } else {
            byte[] imageData = (byte[]) data;
            state.put("imageData", Base64.encode(imageData));
            initInkCapture(imageData, inkShellState);

        }
    }

    /**
     * Blank data is ignored. Otherwise it becomes the store's base URL and is kept in state so a
     * restore prepares again, and pending uploads are then scheduled, with any failure there only
     * logged.
     */
    private void prepare(String data) throws JSONException {
        if (StringUtil.isNotBlank(data)) {
            state.put("prepareData", data);
            inkStore.setBaseUrl(data);

            try {
                logger.debug("PriteRia : EventPrepare : "
                        + "scheduling pending uploadds.");
                // schedule any pending uploads.
                inkStore.scheduleUpload();
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * Plays only ink the store already holds; ink that is not local gives a -404 failure telling
     * the caller to download it, and a loaded ink without image data gives -1. Other exceptions
     * are logged without any event.
     */
    private void playInk(final String inkId) {
        logger.debug("initializeInkPlay : %s", inkId);
        try {
            inkShell.cleanupInkHandler();

            InkData inkData = new InkData(inkId, logger);
            inkData.setDisplayMsg(displayName);

            if (inkStore.isInkExist(inkId)) {

                logger
                        .debug("PriteRia : initializeInkPlay() : Ink data"
                                + " exists locally");
                // load is passed the new inkData, and its image data is then checked. This
                // assumes load fills in that same object.
                inkShell.setStorage(inkStore.load(inkId, inkData));

                if (inkData.getImageData() != null) {
                    inkShell.startPlayback();
                } else {
                    logger.debug("image data is null.");
                    reportPlayFailure(inkId, "-1", "Image data is null.");
                }
            } else {
                logger.debug("PriteRia : initializeInkPlay() : Ink data"
                        + " needs to be fetched from server");
                reportPlayFailure(inkId, "-404", "Ink Id is not " +
                        "found locally, please download from server.");
            }

        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /**
     * Accepts every registration without storing it.
     */
    public boolean addEventListener(String eventName, String handlerName) {
        return true;
    }

    /**
     * Called when a capture ends: assigns a new id if there is none, saves, fires inkData with the
     * JSON form, then queues the upload. If saving throws, both the event and the upload are
     * skipped.
     */
    public void captureComplete() {
        logger.debug("PriteRia : captureComplete() : start");
        InkData inkData = inkShell.getStorage();
        if (inkData.getInkId() == null) {
            inkData.setInkId(inkStore.newInkId());
        }

        try {
            // save first.
            logger.debug("saving inkData");
            inkStore.saveInk(inkData);
            logger.debug("saving inkData done.");

            // A failure to convert to JSON only skips the inkData event; the upload is still
            // queued.
            try {
                JSONObject data = InkUtil.toJsonFromInkData(inkData);
                fireEvent("inkData", inkData.getInkId(), data);
            } catch (Exception ex) {
                logger.warn("PriteRia : captureComplete : exception %s",
                        ex.toString());
            }
            inkStore.queueUpload(inkData.getInkId());
        } catch (Exception ex) {
            logger.warn("PriteRia : save ink data failed, exception %s",
                    ex.toString());
        } finally {
            inkShell.cleanupInkHandler();
            clearRequestState();
        }

        logger.debug("PriteRia : captureComplete() : end");
    }

    /**
     * Does nothing.
     */
    public void clearStateInfo() {

    }

    // ///////////////////////////////////////////
    // Callbacks
    // ///////////////////////////////////////////

    public void downloadComplete(InkData inkData) throws JSONException {
        // Fires downloadComplete with the ink's JSON only when inkData is non-null and conversion
        // returns an object; a JSONException is logged instead.
        logger.debug("onDownloadComplete");
        if (inkData != null) {
            try {
                JSONObject inkInfo = null;
                inkInfo = InkUtil.toJsonFromInkData(inkData);
                if (inkInfo != null)
                    fireEvent("downloadComplete", inkData.getInkId(), inkInfo);
            } catch (JSONException ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * Also called by the download thread in processMessage when downloadInk throws; the status
     * string becomes the event data.
     */
    public void downloadError(String inkId, String status) {
        // Fire the download failure event
        fireEvent("downloadFailure", inkId, status);
    }

    /**
     * The download id is used as the event target.
     */
    public void downloadStarted(String downloadId) {
        fireEvent("downloading", downloadId, null);
    }

    public String getBase() {
        return base;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Only enqueues the event; the handling happens later on the queue through processMessage.
     */
    public void handleEvent(IMEvent evt) {
        messageQueue.addMessageToQueue(evt);
    }

    public void imReady() {
    }

    /**
     * All setup is delegated to setUp, the same path onRestoreState uses.
     */
    public void init(Hashtable componentHandle) throws Exception {

        setUp(componentHandle);

    }

    /**
     * Fired with neither target nor data; processMessage uses it when setting a background image
     * throws.
     */
    public void inkCreationFailed() {
        fireEvent("inkCreationFailed", null, null);
    }

    /**
     * Passes the state to the shell, then reports an unfinished request: an active playInkId gives
     * playInkAborted, otherwise an active inkReqType gives inkCreationAborted. The state is left
     * as is.
     */
    public void onApplicationBackground() throws Exception {
        logger.debug("PriteRia : onApplicationBackground() : start");
        if (inkShell != null) {
            inkShell.handleAppState("onAppBackground");
        }

        logger.debug("PriteRia : onPauseAction() : start");
        if (state != null) {
            if (state.has("playInkId")) {
                fireEvent("playInkAborted", state
                        .optString("playInkId"), null);
            } else if (state.has("inkReqType")) {
                // generate inkCreationAborted event on pause.
                fireEvent("inkCreationAborted", null, null);
            }
        }
        logger.debug("PriteRia : onPauseAction() : end");
        logger.debug("PriteRia : onApplicationBackground() : end");

    }

    /**
     * Only forwards the state to the shell, when there is one.
     */
    public void onApplicationForeground() throws Exception {
        logger.debug("PriteRia : onApplicationForeground() : start");
        if(inkShell != null) {
            inkShell.handleAppState("onAppForeground");
        } 
        logger.debug("PriteRia : onApplicationForeground() : end");

    }

    /**
     * Forwards the container state under its own name; there is no matching abort reporting here.
     */
    public void onContainerBackground() throws Exception {
        logger.debug("PriteRia : onContainerBackground() : start");
        if (inkShell != null) {
            inkShell.handleAppState("containerGoesToBackgroundEvent");
        }
        logger.debug("PriteRia : onContainerBackground() : end");
    }

    /**
     * Only logs.
     */
    public void onContainerForeground() throws Exception {
        logger.debug("PriteRia : onContainerForeground() : start");
        logger.debug("PriteRia : onContainerForeground() : end");
    }

    /**
     * Fired without target or data whenever the ink UI reports that its window has closed.
     */
    public void onInkWindowClose(IInkUIDelegate inkWindow) {
        logger.debug("PriteRia : onInkWindowClose() : begin");
        this.fireEvent("windowClosed", null, null);
        logger.debug("PriteRia : onInkWindowClose() : end");
    }

    /**
     * Fired without target or data whenever the ink UI reports that its window has opened.
     */
    public void onInkWindowOpen(IInkUIDelegate inkWindow) {
        logger.debug("PriteRia : onInkWindowOpen() : begin");
        this.fireEvent("windowOpened", null, null);
        logger.debug("PriteRia : onInkWindowOpen() : end");
    }

    /**
     * Rebuilds everything through setUp and then replays the saved request, reading the
     * "inkCompState" and "inkShell" keys that onSaveState writes. prepare runs first so the base
     * URL is set before any load, and a capture request wins over a playback id. Always returns
     * false.
     */
    public boolean onRestoreState(Hashtable componentHandle,
            JSONObject stateInfo) throws Exception {

        setUp(componentHandle);

        logger.debug("PriteRia : onRestoreState() : start : stateInfo : %s",
                stateInfo);

        if (stateInfo != null) {
            JSONObject priteRiaState = stateInfo
                    .optJSONObject("inkCompState");
            if (priteRiaState != null) {
                displayName = priteRiaState.optString("displayName");
                prepare(priteRiaState.optString("prepareData"));
                String inkReqType = priteRiaState.optString("inkReqType");
                String playInkId = priteRiaState.optString("playInkId");

                JSONObject inkDataState = stateInfo.optJSONObject("inkShell");

                if (StringUtil.isNotBlank(inkReqType)) {
                    String imageData = priteRiaState.optString("imageData");
                    // A file request loads the path again through the file or URL route; any other
                    // type is treated as Base64 image bytes.
                    if (inkReqType.equals("imageFile")) {
                        initFromImageFile(imageData, inkDataState);
                    } else {// Assume imageData.
                        byte[] imData = null;
                        if (imageData != null) {
                            imData = Base64.decode(imageData);
                        }
                        initFromImageData(imData, inkDataState);
                    }

                } else if (StringUtil.isNotBlank(playInkId)) {
                    playInk(playInkId);
                }
            }
        }

        logger.debug("PriteRia : onRestoreState() : end");
        return false;
    }

    /**
     * Returns {"inkCompState": state, "inkShell": shellState}, leaving out inkShell when the shell
     * returns null. It then calls cleanup, so the component stays inactive until onRestoreState.
     * The result keeps the state object itself, and nulling the field does not empty that object.
     */
    public JSONObject onSaveState() throws Exception {
        logger.debug("PriteRia : onSaveState() : start");

        JSONObject result = new JSONObject();
        result.put("inkCompState", state);

        JSONObject inkShellState = inkShell.saveState();
        if (inkShellState != null) {
            result.put("inkShell", inkShellState);
        }
        cleanup();

        logger.debug("PriteRia : onSaveState() : end");
        return result;
    }

    /**
     * Clears the request state so a later background event no longer reports playInkAborted.
     */
    public void playComplete() {
        clearRequestState();
    }

    /**
     * Handles one queued event by dispatching on its type name. Exceptions are caught so one bad
     * event does not stop the queue, and every message returns 0.
     */
    public int processMessage(Object message) {
        IMEvent evt = (IMEvent) message;
        logger.debug("PriteRia : doProcessEvent()# event : %s", evt);

        try {
            switch (InEventName.get(evt.getTypeStr())) {
                case prepare:
                    logger.debug("PriteRia: prepare event raised");
                    prepare((String) evt.getData());
                    break;

                case unPrepare:
                    logger.debug("unPrepare Event not implemented");
                    break;

                case setBackgroundImageFile:
                    logger.debug("PriteRia: setBackgroundImageFile"
                            + " event raised");
                    try {
                        // A null shell state means a fresh capture; exceptions are turned into
                        // inkCreationFailed.
                        initFromImageFile(evt.getData(), null);
                    } catch (Exception ex) {
                        logger.error("Ink generation failed.", ex);
                        inkCreationFailed();
                    }
                    break;

                case setBackgroundImageData:
                    logger.debug("PriteRia: setBackgroundImageData event" + " raised");
                    try {
                        initFromImageData(evt.getData(), null);
                    } catch (Exception ex) {
                        logger.error("Ink generation failed.", ex);
                        inkCreationFailed();
                    }
                    break;
                // The display name comes from the event target and is recorded in state so a
                // restore can reuse it.
                case start:
                    logger.debug("PriteRia: start event raised");
                    displayName = evt.getTarget();
                    state.put("displayName", displayName);
                    break;

                case playInk: {
                    logger.debug("PriteRia: playInk event raised");
                    String inkId = (String) evt.getData();
                    if (StringUtil.isNotBlank(inkId)) {
                        logger.debug("PlayInk Id = %s", inkId);
                        // The previous request is cleared and the id recorded before playing, so
                        // background and save handling can see the playback in progress.
                        clearRequestState();
                        state.put("playInkId", inkId);
                        playInk(inkId);
                    } else {
                        logger.debug("ERROR : EventPlayInk : File index is" +
                                " not specified to play.");
                        // Sent with the blank or null id as target.
                        fireEvent("playInkFailure", inkId,
                                "File index is not specified to play");
                    }
                    break;
                }

                case getInkSummary: {
                    logger.debug("PriteRia: getInkSummary event raised");
                    String summary = null;
                    try {
                        // On error the summary stays null, and inkSummary is still fired with null
                        // data.
                        summary = inkStore.getInkSummaryJSON();
                    } catch (Exception ex) {
                        logger.error(ex);
                    }
                    fireEvent("inkSummary", null, summary);
                    break;
                }
                case download: {
                    logger.debug("PriteRia: download event raised");
                    final String inkId = (String) evt.getData();
                    if (StringUtil.isNotBlank(inkId)) {
                        logger.debug("PriteRia : downloadInkData() : "
                                + "start InkId = %s", inkId);

                        // Runs on a separate thread so a slow download does not block the queue;
                        // any exception from downloadInk is reported as downloadFailure through
                        // downloadError.
                        new Thread(new Runnable() {
                            public void run() {
                                try {

                                    InkData inkData = new InkData(inkId,
                                            logger);
                                    inkStore.downloadInk(inkData);
                                } catch (Exception ex) {
                                    logger
                                            .error(
                                                    "PriteRia : InitializePlayInk () : " +
                                                    "exception %s",
                                                    ex.toString());
                                    downloadError(inkId,
                                            "Failed to download ink Details " +
                                            "for id:" + inkId);
                                }
                            }

                        }).start();
                        logger.debug("PriteRia : downloadInkData() : end");
                    } else {
                        logger.debug("PriteRia: download event failed :" +
                                " inkId is null");
                        fireEvent("downloadFailure", null,
                                "inkId can'nt be null");
                    }
                    break;
                }
                case delete: {
                    logger.debug("PriteRia: delete event raised");
                    String inkId = (String) evt.getData();
                    try {

                        // A null id is skipped with only a log entry; inkDeleted is fired only
                        // when deleteInk returns normally.
                        if (inkId != null) {
                            logger.debug("Deleting ink id : %s", inkId);
                            inkStore.deleteInk(inkId, inkShell);
                            fireEvent("inkDeleted", inkId, null);
                        } else {
                            logger.debug("Ink id is null");
                        }
                    } catch (Exception ex) {
                        logger.error(ex);
                    }
                    break;
                }

                case UIEvent: {
                    logger.debug("PriteRia: UIEvent event raised");
                    // The event target carries the UI event type and the data is passed through to
                    // the shell unchanged.
                    inkShell.handleUIEvent(evt.getTarget(), evt.getData());
                    break;
                }
                case useView:
                    switchView((String) evt.getData());
                    break;
                case getView:
                    if (customViews != null) {
                        // Sends the view keys, including "default" when custom views are
                        // configured, rather than their classes.
                        JSONObject viewsAvail = new JSONObject(customViews);

                        fireEvent("views", null, viewsAvail
                                .names());
                    } else {
                        fireEvent("views", null, null);
                    }
                    break;
                // Resets the shell but leaves the request state and fires no event.
                case cancel: {
                    try {
                        if (inkShell != null) {
                            logger.debug("PriteRia : doProcessEvent()" +
                                    "#cancel : canceling ink shell...");
                            inkShell.cleanupInkHandler();
                            logger.debug("PriteRia : doProcessEvent()" +
                                    "#cancel : canceling ink shell...done");
                        }
                    } catch (Exception ex) {
                        logger.error("PriteRia : doProcessEvent()#cancel" +
                                " : canceling ink shell...exception %s",
                                ex);
                    }
                    break;
                }
                // Reached for NONE and for enum names that have no case of their own, such as
                // setContext and chooseFile.
                default: {
                    logger.error("Unknown Event : %s", evt.getTypeStr());
                }
            }
        } catch (Exception ex) {
            logger.error("PriteRia : doProcessEvent() : exception %s", ex);
        }

        logger.debug("PriteRia : doProcessEvent() : end");

        return 0;
    }

    /**
     * Lets the UI layer emit events as UIEvent, with the UI event type as target.
     */
    public void raiseUIEvent(String type, Object data) {
        fireEvent("UIEvent", type, data);
    }

    public boolean removeEventListener(String eventName, String handlerName) {
        return true;
    }

    public boolean removeEventListeners() {
        return true;
    }

    /**
     * Unlike most events here, the ink id goes out as data, with no target.
     */
    public void saveComplete(String inkId) {
        this.fireEvent("saveComplete", null, inkId);
    }

    public void setBase(String value) {
        this.base = value;
    }

    /**
     * Must be set before init or onRestoreState, because setUp reads this handler's app context.
     */
    public void setIMHandler(IM value) {
        this.imHandler = value;
    }

    /**
     * Tears the component down through the same cleanup that onSaveState uses.
     */
    public void unInit() throws Exception {
        logger.debug("uninit :: PriteRia");
        cleanup();

    }
}
