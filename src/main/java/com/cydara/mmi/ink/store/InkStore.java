/*
 * Persists ink records in a local database through named queries loaded from /inkQueries.xml, and
 * moves them to and from a server over HTTP. A local read assembles an InkData from four separate
 * queries (base data, image, thumbnail, audio), while saveInk writes every field in one insert.
 * downloadInk serves an ink from the database when it exists there; otherwise it fetches the SMIL,
 * thumbnail, image, InkML and each audio file, saves the result with status D and notifies the
 * listener. Uploads go through the pendingIds queue: scheduleUpload or queueUpload adds ids,
 * startProcessing launches an UploadWorker that drains the queue through upload, and
 * stopProcessing clears the flag that keeps the worker looping. The upload and download URLs are
 * set only by setBaseUrl.
 */
package com.cydara.mmi.ink.store;

import com.cydara.cueme.platform.audio.AudioEncoding;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.db.Database;
import com.cydara.mmi.db.QueryResults;
import com.cydara.mmi.ink.PriteRia;
import com.cydara.mmi.ink.data.InkAudio;
import com.cydara.mmi.ink.data.InkData;
import com.cydara.mmi.ink.data.InkHandler;
import com.cydara.mmi.ink.data.InkUtil;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InkStore {

    /**
     * Receives download start, completion and error callbacks, plus saveComplete after each
     * successful upload.
     */
    private PriteRia listener;
    /**
     * Package-private so UploadWorker can test it on every pass; set by startProcessing and
     * cleared by stopProcessing.
     */
    boolean uploading;
    private Database database;
    private IApplicationContext context;

    private String application;
    /**
     * FIFO of ink ids awaiting upload. nextPendingId takes from the front, and UploadWorker reads
     * its size directly while idle.
     */
    Vector pendingIds;
    /**
     * Package-private so UploadWorker logs through the same logger.
     */
    Logger logger;
    private String uploadUrl;
    private String downloadUrl;
    private AudioEncoding encoding;

    /**
     * Opens the database, loads the query definitions and runs createTable. Any failure is only
     * logged, so the store can be constructed with a null or unprepared database, and later
     * queries then fail inside their own catch blocks.
     */
    public InkStore(PriteRia priteria, IApplicationContext applicationcontext, String s, AudioEncoding audioencoding) {
        listener = null;
        database = null;
        context = null;
        application = null;
        encoding = null;
        listener = priteria;
        context = applicationcontext;
        application = s;
        pendingIds = new Vector();
        logger = applicationcontext.getLogger("com.cydara.cueme.ink.InkHandler");
        encoding = audioencoding;
        logger.debug("InkStore.initialize() : start");
        try {
            String s1 = "inkStore.db";
            logger.debug("InkStore.initialize() : Opening Ink DB. db Path : %s", s1);
            database = context.getDataBase(s1, 0);
            // The leading slash resolves the resource from the classpath root, not from this
            // class's package.
            InputStream inputstream = InkStore.class.getResourceAsStream("/inkQueries.xml");
            database.loadQueryXML(inputstream);
            database.executeQuery(null, "createTable", null, false);
            logger.debug("InkStore.initialize() : Opening Ink DB Done. db Path : %s", s1);
        } catch (Exception exception) {
            logger.error(exception);
        }
        logger.debug("InkStore.initialize() : end");
    }

    /**
     * Maps null to "", so each of these insert columns gets a string value.
     */
    private static Object stringOrEmpty(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    /**
     * Expects the result text to be a JSON object with a "Data" array of rows. Returns null when
     * the query produced nothing.
     */
    private static JSONArray toJsonArray(QueryResults results) throws JSONException {
        return (results != null && results.hasResults()) ? new JSONObject(results.getResults()).getJSONArray("Data")
                : null;
    }

    /**
     * Adds four recorder.* headers that describe the audio format. Nothing is added when the
     * encoding is null, as in downloads of the SMIL, the images and the InkML.
     */
    private void addEncodingHeaders(String s, HttpAgent httpagent, AudioEncoding audioencoding) {
        if (audioencoding != null) {
            logger.debug("upload : inkid : %s, encoding : %s , rate : %d, channel : %d, bits : %d",
                    s,
                    audioencoding.getEncoding(), audioencoding.getRate(), audioencoding.getChannel(), audioencoding.getBits());
            httpagent.addHeader("recorder.encoding", audioencoding.getEncoding());
            httpagent.addHeader("recorder.rate", audioencoding.getRate() + "");
            httpagent.addHeader("recorder.channel", audioencoding.getChannel() + "");
            httpagent.addHeader("recorder.bits", audioencoding.getBits() + "");
        }
    }

    /**
     * Sends the ink id as the "index" header and the file name as the "filename" header. The body
     * is returned only for a 2xx status: 204 / 100 is 2, so the body is returned, while 304 / 100
     * is 3 and gives null.
     */
    private byte[] downloadFile(String s, String s1, AudioEncoding audioencoding) {
        logger.debug("InkStore : downloadFile() : begin : inkId=%s, fileName=%s", s, s1);
        byte abyte0[] = null;
        HttpAgent httpagent = new HttpAgent(downloadUrl, 2, logger);
        httpagent.addHeader("filename", s1);
        httpagent.addHeader("index", s);
        addEncodingHeaders(s, httpagent, audioencoding);
        httpagent.execute();
        int i = httpagent.getStatus();
        logger.debug("InkStore : downloadFile() : status msg for fileName %s is %d : ", s1, i);
        if (i / 100 == 2) {
            abyte0 = httpagent.getResponse();
            logger.debug("InkStore : downloadFile() : %s downloaded : %s", s1, abyte0);
        }
        logger.debug("InkStore : downloadFile() : end");
        return abyte0;
    }

    /**
     * Copies row 0 of readInkBaseData into inkdata, with columns keyed by position: 1 SMIL, 2
     * InkML, 3 display message, 4 title, 5 status. When no row exists, inkdata is returned
     * unchanged. Exceptions and Errors are logged here rather than passed to the caller.
     */
    private InkData readBaseData(String s, InkData inkdata) throws Exception {
        logger.debug("InkStore : readBaseData() : begin : inkId = %s", s);
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("inkId", s);
            QueryResults queryresults = database.executeQuery(null, "readInkBaseData", jsonobject, false);
            JSONArray jsonarray = toJsonArray(queryresults);
            if (JSONUtils.isNotEmpty(jsonarray)) {
                JSONObject jsonobject1 = jsonarray.getJSONObject(0);
                inkdata.setInkId(s);
                // 1 + "" builds the string key "1", because JSONObject.getString takes a String
                // key.
                inkdata.setSmil(jsonobject1.getString(1 + ""));
                inkdata.setInkml(jsonobject1.getString(2 + ""));
                inkdata.setDisplayMsg(jsonobject1.getString(3 + ""));
                inkdata.setTitle(jsonobject1.getString(4 + ""));
                inkdata.setStatus(jsonobject1.getString(5 + ""));
            }
        } catch (Exception exception) {
            logger.error("InkStore : readBaseData() : exception %s", exception, new Object[0]);
        } catch (OutOfMemoryError outofmemoryerror) {
            logger.error("InkStore : readBaseData() : OutOfMemoryError %s", outofmemoryerror, new Object[0]);
        } catch (Error error) {
            logger.error("InkStore : readBaseData() : error %s", error, new Object[0]);
        }
        logger.debug("InkStore : readBaseData() : end");
        return inkdata;
    }

    /**
     * Same pattern as readBaseData; column 1 of readInkImageData holds the image as base64.
     */
    private InkData readImage(String s, InkData inkdata) throws Exception {
        logger.debug("InkStore : readImage() : begin : inkId = %s", s);
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("inkId", s);
            QueryResults queryresults = database.executeQuery(null, "readInkImageData", jsonobject, false);
            JSONArray jsonarray = toJsonArray(queryresults);
            if (JSONUtils.isNotEmpty(jsonarray)) {
                JSONObject jsonobject1 = jsonarray.getJSONObject(0);
                inkdata.setInkId(s);
                inkdata.setImageBase64(jsonobject1.getString(1 + ""));
            }
        } catch (Exception exception) {
            logger.error("InkStore : readImage() : exception %s", exception, new Object[0]);
        } catch (OutOfMemoryError outofmemoryerror) {
            logger.error("InkStore : readImage() : OutOfMemoryError %s", outofmemoryerror, new Object[0]);
        } catch (Error error) {
            logger.error("InkStore : readImage() : error %s", error, new Object[0]);
        }
        logger.debug("InkStore : readImage() : end");
        return inkdata;
    }

    /**
     * Column 1 holds the audio XML written by saveInk through buildAudioXml, which setAudioFromXml
     * turns back into audio entries.
     */
    private InkData readAudio(String s, InkData inkdata) throws Exception {
        logger.debug("InkStore : readAudio() : begin : inkId = %s", s);
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("inkId", s);
            QueryResults queryresults = database.executeQuery(null, "readInkAudioData", jsonobject, false);
            JSONArray jsonarray = toJsonArray(queryresults);
            if (JSONUtils.isNotEmpty(jsonarray)) {
                JSONObject jsonobject1 = jsonarray.getJSONObject(0);
                inkdata.setInkId(s);
                inkdata.setAudioFromXml(jsonobject1.getString(1 + ""));
            }
        } catch (Exception exception) {
            logger.error("InkStore : readAudio() : exception %s", exception, new Object[0]);
        } catch (OutOfMemoryError outofmemoryerror) {
            logger.error("InkStore : readAudio() : OutOfMemoryError %s", outofmemoryerror, new Object[0]);
        } catch (Error error) {
            logger.error("InkStore : readAudio() : error %s", error, new Object[0]);
        }
        logger.debug("InkStore : readAudio() : end");
        return inkdata;
    }

    /**
     * Same pattern again; column 1 of readInkThumbnailData holds the base64 thumbnail.
     */
    private InkData readThumbnail(String s, InkData inkdata) throws Exception {
        logger.debug("InkStore : readThumbnail() : begin : inkId = %s", s);
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("inkId", s);
            QueryResults queryresults = database.executeQuery(null, "readInkThumbnailData", jsonobject, false);
            JSONArray jsonarray = toJsonArray(queryresults);
            if (JSONUtils.isNotEmpty(jsonarray)) {
                JSONObject jsonobject1 = jsonarray.getJSONObject(0);
                inkdata.setInkId(s);
                inkdata.setThumbnailBase64(jsonobject1.getString(1 + ""));
            }
        } catch (Exception exception) {
            logger.error("InkStore : readThumbnail() : exception %s", exception, new Object[0]);
        } catch (OutOfMemoryError outofmemoryerror) {
            logger.error("InkStore : readThumbnail() : OutOfMemoryError %s", outofmemoryerror, new Object[0]);
        } catch (Error error) {
            logger.error("InkStore : readThumbnail() : error %s", error, new Object[0]);
        }
        logger.debug("InkStore : readThumbnail() : end");
        return inkdata;
    }

    /**
     * Runs the four reads in order on the same object. Each one catches its own failures, so a
     * failed part leaves those fields as they were while the other parts still load. Returns the
     * object it was given, never a new one.
     */
    public final InkData load(String s, InkData inkdata) throws Exception {
        logger.debug("InkStore : load() : begin : inkId = %s", s);
        try {
            inkdata = readBaseData(s, inkdata);
            inkdata = readImage(s, inkdata);
            inkdata = readThumbnail(s, inkdata);
            inkdata = readAudio(s, inkdata);
        } catch (Exception exception) {
            logger.error("InkStore : load() : exception %s", exception, new Object[0]);
        } catch (OutOfMemoryError outofmemoryerror) {
            logger.error("InkStore : load() : OutOfMemoryError %s", outofmemoryerror, new Object[0]);
        } catch (Error error) {
            logger.error("InkStore : load() : error %s", error, new Object[0]);
        }
        logger.debug("InkStore : load() : end");
        return inkdata;
    }

    /**
     * Builds one summary per row for this application from columns 1 to 4 through
     * InkUtil.buildJson. Returns "[]" when there are no rows or the query fails, and a partial
     * array if a row fails part way through.
     */
    public final String getInkSummaryJSON() throws Exception {
        logger.debug("InkStore : getInkSummaryJSON() : begin");
        JSONArray jsonarray;
        JSONArray jsonarray1 = new JSONArray();
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("application", application);
            QueryResults queryresults = database.executeQuery(null, "inkSummary", jsonobject, false);
            jsonarray = toJsonArray(queryresults);
            if (JSONUtils.isNotEmpty(jsonarray)) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject1 = new JSONObject();
                    JSONObject jsonobject2 = jsonarray.getJSONObject(i);
                    String s = jsonobject2.getString(1 + "");
                    String s1 = jsonobject2.getString(2 + "");
                    String s2 = jsonobject2.getString(3 + "");
                    String s3 = jsonobject2.getString(4 + "");
                    jsonobject1 = InkUtil.buildJson(s, s1, s2, s3);
                    jsonarray1.put(jsonobject1);
                }
            }
        } catch (Exception exception) {
            logger.error("InkStore : getInkSummaryJSON() : exception %s", exception, new Object[0]);
        }
        logger.debug("InkStore : getInkSummaryJSON() : available inkSummary : %s", jsonarray1);
        logger.debug("InkStore : getInkSummaryJSON() : end : ");
        return jsonarray1.toString();
    }

    /**
     * Maps the InkData fields onto insert parameters; the title goes into "notes", and the current
     * uploadUrl is recorded with the row. smil and application are put as they are, and org.json
     * drops a key whose value is null. Failures are logged, not thrown.
     */
    public final void saveInk(InkData inkdata) throws Exception {
        logger.debug("persist : inkObj : ");
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("ink_id", inkdata.getInkId());
            jsonobject.put("smil", inkdata.getSmil());
            jsonobject.put("ink_ml", stringOrEmpty(inkdata.getInkml()));
            jsonobject.put("image", stringOrEmpty(inkdata.getImageAsBase64()));
            jsonobject.put("thumbnail", stringOrEmpty(inkdata.getThumbnailBase64()));
            jsonobject.put("audio", stringOrEmpty(inkdata.buildAudioXml()));
            jsonobject.put("display_msg", stringOrEmpty(inkdata.getDisplayMsg()));
            jsonobject.put("notes", stringOrEmpty(inkdata.getTitle()));
            jsonobject.put("status", stringOrEmpty(inkdata.getStatus()));
            jsonobject.put("upload_url", stringOrEmpty(uploadUrl));
            jsonobject.put("application", application);
            logger.debug("ink save data");
            database.executeQuery(null, "insertTable", jsonobject, false);
        } catch (Exception exception) {
            logger.error(exception);
        }
    }

    /**
     * Appends fixed suffixes with no separator handling: a base of "B" gives "B/upload" and
     * "B/download", and a trailing slash on the base would give "B//upload".
     */
    public final void setBaseUrl(String s) {
        uploadUrl = s + "/upload";
        downloadUrl = s + "/download";
    }

    /**
     * Not wrapped in try, so a query failure propagates and onInkDeleted is not called. The
     * handler is notified only after the delete query returns.
     */
    public final void deleteInk(String s, InkHandler inkhandler) throws Exception {
        logger.debug("InkStore : deleteInk() : begin : inkId=%s", s);
        JSONObject jsonobject = new JSONObject();
        jsonobject.put("inkId", s);
        jsonobject.put("application", application);
        database.executeQuery(null, "deleteInk", jsonobject, false);
        inkhandler.onInkDeleted();
        logger.debug("InkStore : deleteInk() : end");
    }

    /**
     * Appends column 1 (the ink id) of each selectByStatus row for this application. Nothing
     * checks for ids already queued, so two calls before the worker drains the queue can queue the
     * same id twice.
     */
    public final void scheduleUpload() throws Exception {
        logger.debug("InkStore : scheduleUpload() : begin");
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("application", application);
            QueryResults queryresults = database.executeQuery(null, "selectByStatus", jsonobject, false);
            JSONArray jsonarray = toJsonArray(queryresults);
            if (JSONUtils.isNotEmpty(jsonarray)) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject1 = jsonarray.getJSONObject(i);
                    String s = jsonobject1.getString(1 + "");
                    logger.debug("InkStore : scheduleUpload() : adding Ink id : %s", s);
                    pendingIds.add(s);
                }

            }
        } catch (Exception exception) {
            logger.error("InkStore : scheduleUpload() : excepiton %s", exception, new Object[0]);
        }
        logger.debug("InkStore : scheduleUpload() : end");
    }

    /**
     * A null id gets downloadError(null, ...) without a downloadStarted call. Any other id gets
     * downloadStarted first, then is served either from the database or from the server.
     */
    public final void downloadInk(InkData inkdata) throws Exception {
        logger.debug("InkStore : downloadInk() : begin");
        if (inkdata.getInkId() == null) {
            listener.downloadError(null, "Invalid ink id, null.");
            return;
        }
        logger.debug("InkStore : downloadInk() : begin : inkId=%s", inkdata.getInkId());
        listener.downloadStarted(inkdata.getInkId());
        if (isInkExist(inkdata.getInkId())) {
            logger.debug("InkStore : downloadInk() : InkData %s is already present locally.", inkdata.getInkId());
            logger.debug("InkStore : downloadInk() : reading inkData %s from storage...", inkdata.getInkId());
            // load fills and returns the caller's own object, so the listener receives that same
            // instance.
            InkData inkdata1 = load(inkdata.getInkId(), inkdata);
            logger.debug("InkStore : downloadInk() : reading inkData %s from storage...done", inkdata1.getInkId());
            logger.debug("InkStore : downloadInk() : raising downloadComplete for inkData %s ...", inkdata1.getInkId());
            listener.downloadComplete(inkdata1);
            logger.debug("InkStore : downloadInk() : raising downloadComplete for inkData %s ...done", inkdata1.getInkId());
        } else {
            byte abyte0[] = downloadFile(inkdata.getInkId(), "smilfile.smil", null);
            // Only the SMIL decides success: a null or blank body ends in downloadError, and
            // nothing is saved. The bytes are decoded with the platform default charset.
            if (abyte0 != null && StringUtil.isNotBlank(new String(abyte0))) {
                inkdata.setSmil(new String(abyte0));
                inkdata.setDisplayMsg("Ink Display");
                logger.debug("InkStore : downloadInk() : successfully received smil data : %s", inkdata.getSmil());
                logger.debug("InkStore : downloadInk() : downloading thumbnail image...");
                byte abyte1[] = downloadFile(inkdata.getInkId(), "thumbnail.jpg", null);
                // A thumbnail or image that failed to download is stored as null and does not stop
                // the download.
                inkdata.setThumbnail(abyte1);
                logger.debug("InkStore : downloadInk() : downloading thumbnail image...done : image.size=%d", abyte1 != null ? abyte1.length : -1);
                logger.debug("InkStore : downloadInk() : downloading image...");
                byte abyte2[] = downloadFile(inkdata.getInkId(), "image.jpg", null);
                inkdata.setImageData(abyte2);
                logger.debug("InkStore : downloadInk() : downloading image...done : image.size=%d", abyte2 != null ? abyte2.length : -1);
                logger.debug("InkStore : downloadInk() : downloading trace data...");
                // If the inkml download fails, downloadFile returns null and new String(null)
                // throws. The exception escapes before the ink is saved.
                inkdata.setInkml(new String(downloadFile(inkdata.getInkId(), "inkml.xml", null)));
                logger.debug("InkStore : downloadInk() : downloading trace data...done");
                // Each audio named in the SMIL is fetched with the encoding headers. Failed ones
                // are skipped, so the saved ink can hold fewer audio entries than the SMIL lists.
                Vector vector = inkdata.parseTraces(true);
                for (int i = 0; i < vector.size(); i++) {
                    InkAudio inkaudio = (InkAudio) vector.get(i);
                    logger.debug("InkStore : downloadInk() : downloading audio[%d] data...", Integer.valueOf(i));
                    byte abyte3[] = downloadFile(inkdata.getInkId(), inkaudio.name, encoding);
                    logger.debug("InkStore : downloadInk() : downloading audio[%d] data...done", Integer.valueOf(i));
                    if (abyte3 != null) {
                        inkaudio.data = abyte3;
                        inkdata.addAudio(inkaudio);
                    }
                }

                // Status "D" is written before the insert, so every ink saved by this path carries
                // it.
                inkdata.setStatus("D");
                logger.debug("InkStore : downloadInk() : saving inkData...");
                saveInk(inkdata);
                logger.debug("InkStore : downloadInk() : saving inkData...done");
                logger.debug("InkStore : downloadInk() : raising downloadComplete...");
                listener.downloadComplete(inkdata);
                logger.debug("InkStore : downloadInk() : raising downloadComplete...done");
            } else {
                logger.error("InkStore : downloadInk() : Failed to download Ink SMIL for inkId=%s", inkdata.getInkId());
                listener.downloadError(inkdata.getInkId(), "Failed to download ink Details for inkId:" + inkdata.getInkId());
            }
            logger.debug("InkStore : downloadInk() : end");
        }
    }

    /**
     * True when the query returns any result. Every failure, including a null database or null
     * results, is logged and gives false.
     */
    public final boolean isInkExist(String s) throws Exception {
        logger.debug("InkStore : isInkExist() : begin : inkId=%s", s);
        boolean flag = false;
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("inkId", s);
            QueryResults queryresults = database.executeQuery(null, "isInkExist", jsonobject, false);
            flag = queryresults.hasResults();
        } catch (Exception exception) {
            logger.error("InkStore : isInkExist() : exception %s", exception, new Object[0]);
        }
        logger.debug("InkStore : isInkExist() : end : inkId=%s isExist=%b", s, Boolean.valueOf(flag));
        return flag;
    }

    /**
     * Synchronized on the store, so taking and removing the head is one step for concurrent
     * workers. Returns null when the queue is empty.
     */
    public final synchronized String nextPendingId() {
        logger.debug("getNextInkId. ");
        String s = null;
        if (pendingIds.size() > 0) {
            s = (String) pendingIds.get(0);
            pendingIds.remove(0);
        }
        logger.debug("next ink id : %s", s);
        return s;
    }

    /**
     * Appends without checking duplicates. The id is uploaded only while a worker is running.
     */
    public final void queueUpload(String s) {
        logger.debug("startUpload : inkid : %s", s);
        pendingIds.add(s);
    }

    /**
     * The worker notices this only between items: after its current upload finishes or its current
     * 30-second sleep ends.
     */
    public final void stopProcessing() {
        uploading = false;
    }

    /**
     * Loads the ink from the database, posts its files XML with base64-multiple headers and, on a
     * 2xx status, marks the row through updateStatus and calls saveComplete. Any other status is
     * only logged; the id is not queued again. Exceptions from the request or the status update
     * propagate to the caller.
     */
    public final void upload(String s) throws Exception {
        logger.debug("InkStore : upload() : begin : inkId=%s", s);
        // load returns the InkData it is given, so this check never finds null. An unknown id
        // uploads empty data.
        InkData inkdata = load(s, new InkData(logger));
        if (inkdata == null) {
            logger.debug("InkStore : upload() : ink object is null");
            return;
        }
        logger.debug("InkStore : upload() : uploadURL :%s, index :%s, displayName :%s", uploadUrl, s, inkdata.getDisplayMsg());
        String s1 = inkdata.buildFilesXml();
        logger.debug("InkStore : upload() : upload data : %s", s1);
        HttpAgent httpagent = new HttpAgent(uploadUrl, 2, logger);
        httpagent.addHeader("Content-Type", "application/xml");
        httpagent.addHeader("index", s);
        httpagent.addHeader("displayName", inkdata.getDisplayMsg());
        httpagent.addHeader("dataType", "base64-multiple");
        addEncodingHeaders(s, httpagent, encoding);
        // getBytes uses the platform default charset.
        httpagent.setBinaryData(s1.getBytes());
        httpagent.execute();
        int i = httpagent.getStatus();

        logger.debug("InkStore : upload() : status code : %d", i);
        if (i / 100 == 2) {
            logger.debug("InkStore : upload() : successfully uploaded the inkData for inkId=%s", s);
            logger.debug("InkStore : updateInkStatus() : begin");
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("inkId", s);
            jsonobject.put("application", application);
            database.executeQuery(null, "updateStatus", jsonobject, false);
            logger.debug("InkStore : updateInkStatus() : end");
            logger.debug("InkStore : upload() : raising saveComplete...");
            listener.saveComplete(inkdata.getInkId());
            logger.debug("InkStore : upload() : raising saveComplete...done");
        } else {
            logger.error("InkStore : upload() : Failed to upload inkData for inkId=%s http.status=%d", s, Integer.valueOf(i));
        }
        logger.debug("InkStore : upload() : end");
    }

    /**
     * Each call starts another thread. Two calls give two workers sharing one queue, and the
     * synchronized nextPendingId keeps them from taking the same id.
     */
    public final void startProcessing() {
        logger.debug("Inkstore : processInkUploads() : begin");
        uploading = true;
        new Thread(new UploadWorker(this)).start();
    }

    /**
     * Seconds since the epoch as text: 5999 ms gives "5", so two calls within the same second
     * return the same id.
     */
    public final String newInkId() {
        String s = "" + new Date().getTime() / 1000L;
        logger.debug("InkStore : getNewInkId() : inkId = %s", s);
        return s;
    }
}
