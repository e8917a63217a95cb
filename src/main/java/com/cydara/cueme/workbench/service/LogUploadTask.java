/*
 * Gathers a set of log files into a temporary zip, builds a log event describing the upload, and
 * sends both to the device-management server on a background thread. The run sequence is: raise
 * the global upload-log flag, collect file paths, build the event payload, write the zip, then try
 * the upload up to three times. The task shares state with its WorkbenchService: the logger, the
 * client id, the open-apps list, the login session's key, salt and token, and the server URL.
 * Whatever happens, the temporary zip is deleted and the upload flag is cleared at the end.
 */
package com.cydara.cueme.workbench.service;

import com.cydara.cueme.workbench.helper.IDMResponse;
import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.util.Base64;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class LogUploadTask implements Runnable {
    private String timestamp;
    private JSONObject request;
    private boolean deviceLog;
    private IDMResponse callback;
    private String uploadTag;
    private WorkbenchService service;

    LogUploadTask(WorkbenchService service, String timestamp, JSONObject request, boolean deviceLog, IDMResponse callback, String uploadTag) {
        this.service = service;
        this.timestamp = timestamp;
        this.request = request;
        this.deviceLog = deviceLog;
        this.callback = callback;
        this.uploadTag = uploadTag;
    }

    @Override
    public final void run() {
        this.service.logger.debug("Setting upload Log Status to : TRUE");
        CuemeLogger.setUploadLogStatus(true);
        // The local zip is named after the timestamp alone, e.g. timestamp T1 gives T1.zip in the
        // workspace temp folder. The server-side LogName set below is T1_Logs.zip.
        String zipFilePath = PathUtils.getWorkspaceTempPath() + File.separator + this.timestamp + ".zip";
        List allLogs = new ArrayList();
        try {
            // org.json's getBoolean throws if defaultFiles is absent; that exception lands in the
            // catch below, so nothing is zipped or uploaded. When the flag is true, the device
            // file list replaces the empty list, and additionalFiles are appended after it.
            if (this.request.getBoolean("defaultFiles")) {
                allLogs = DeviceInfo.getLogFiles(this.service.getClientId(), this.service.workbenchView.getOpenAppsList());
            }
            allLogs.addAll(StringUtil.convertToList(this.request.optString("additionalFiles"), ","));
            this.service.logger.debug("Service : uploadLogs : timestamp %s logs =%s", this.timestamp, allLogs);
            this.service.logger.debug("total logs to upload = %d", allLogs.size());
            ServiceEvent log = null;
            if (this.deviceLog) {
                log = this.service.createEvent("DeviceLog");
                log.putParam("TSR", "true");
            } else {
                log = this.service.createDeviceLogEvent();
            }
            log.putParam("logTimeStamp", this.timestamp);
            log.putParam("LogName", this.timestamp + "_Logs.zip");
            this.service.logger.debug("LOG Event : %s", log);
            String logEvent = ServiceUtils.buildEventXml(log);
            String payload = logEvent;
            // Only device logs with a session key get an encrypted, Base64-encoded event. Every
            // other case sends the event XML as plain text.
            if (this.deviceLog && this.service.loginSession.getKeyBytes() != null) {
                payload = Base64.encode(CryptoUtils.encryptTextWithIv(this.service.loginSession.getKeyBytes(), logEvent, this.service.loginSession.getSaltBytes()));
            }
            FileOutputStream fos = new FileOutputStream(zipFilePath);
            ZipOutputStream zipFile = new ZipOutputStream(new BufferedOutputStream(fos));
            byte[] dataToWrite = new byte[1024];
            Iterator iterator = allLogs.iterator();
            while (iterator.hasNext()) {
                FileInputStream in;
                int bytesRead;
                String path = (String) iterator.next();
                this.service.logger.debug("File Added : %s", path);
                String name = path;
                // Forward slashes are checked first. "a/b/c.log" and "a\b/c.log" both give
                // "c.log", and "C:\x\y.log" gives "y.log". Two paths with the same file name
                // produce duplicate entry names.
                if (path.indexOf("/") != -1) {
                    name = path.substring(path.lastIndexOf("/") + 1);
                } else if (path.indexOf("\\") != -1) {
                    name = path.substring(path.lastIndexOf("\\") + 1);
                }
                zipFile.putNextEntry(new ZipEntry(name));
                FileInputStream fis = new FileInputStream(path);
                while (true) {
                    in = fis;
                    bytesRead = in.read(dataToWrite);
                    if (bytesRead <= 0) {
                        break;
                    }
                    zipFile.write(dataToWrite, 0, bytesRead);
                }
                in.close();
            }
            zipFile.closeEntry();
            zipFile.close();
            // After each failed attempt the thread sleeps two minutes, including after the third.
            // The loop stops at the first success.
            for (int uploadAttempt = 1; uploadAttempt <= 3; uploadAttempt++) {
                this.service.logger.debug("Service : uploadLogs() : uploading %s Attempt# = %d", zipFilePath, uploadAttempt);
                if (!ServiceUtils.uploadLogFile(payload, zipFilePath, this.service.dmServerUrl, this.service.loginSession.getSessionToken(), this.deviceLog)) {
                    this.service.logger.debug("Service : uploadLogs() : uploading %s failed, retrying after 2 mins", zipFilePath);
                    try {
                        Thread.sleep(120000);
                    } catch (Exception e) {
                        this.service.logger.error(e);
                    }
                } else {
                    this.service.logger.debug("Service : uploadLogs() : successfully uploaded the file %s", zipFilePath);
                    break;
                }
            }
            // The callback runs after the loop whether or not any attempt succeeded.
            if (this.callback != null) {
                this.callback.raiseUploadLogsComplete(this.uploadTag);
            }
            CuemeLogger.setUploadLogStatus(false);
            this.service.logger.debug("Done Setting upload Log Status to : FALSE");
        } catch (Exception e2) {
            this.service.logger.error("Failed to construct EVENT_DEVICE_LOG ", e2);
        } catch (Throwable t) {
            this.service.logger.error(t);
        } finally {
            // This runs after success or any Throwable, so the zip never outlives the task and the
            // flag is cleared even when the early reset is skipped.
            FileUtils.deleteFile(zipFilePath);
            CuemeLogger.setUploadLogStatus(false);
        }
    }
}
