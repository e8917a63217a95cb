package com.cydara.cueme.workbench.install;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.File;

/** Utility class for workbench app management. */
public final class InstallUtil {

    /** Temp folder name under temp for complete app downloads. */
    private static final String TEMP_DOWNLOADS = "temp_downloads";
    /** Logger instance. */
    private static com.cydara.mmi.log.Logger logger = CuemeLogger
            .getLogger("com.cydara");

    /** Create a Temp File for downloading. */
    public static File createTempDownloadFile(String filePrefix) {
        // Null is returned when there is no application context, the folder cannot be made, or
        // createTempFile fails.
        File tlFileForDownLoad = null;
        try {
            File appDownloadDir = FileUtils.createDirectory(getTempDownloadsDir(), false);
            // A null suffix makes createTempFile use ".tmp"; a prefix shorter than three
            // characters throws, and the exception is logged below.
            tlFileForDownLoad = appDownloadDir != null ? File.createTempFile(filePrefix, null,
                    appDownloadDir) : null;
            logger.debug("InstallUtil: createTempDownloadFile :: Done");
        } catch (Exception e) {
            logger.error(e);
        }

        return tlFileForDownLoad;
    }

    /** Clean up all temp downloads. */
    public static void clearTempDownloads() {
        // Removes the whole temp_downloads folder together with any downloads still inside it.
        FileUtils.deleteDirectory(getTempDownloadsDir());
    }

    /** @return Temp download directory */
    private static File getTempDownloadsDir() {

        // Without an application context no workspace path is resolved, so null is returned.
        return Application.getContext() == null ? null : new File(PathUtils.getWorkspaceTempPath(),
                TEMP_DOWNLOADS);
    }

    /** returns the file extension. */
    private static String getFileExtension(String path) {
        // The returned extension keeps its dot, for example "a/b.png" gives ".png"; a null path
        // gives ".jpg".
        return path != null ? path.substring(path.lastIndexOf(".")) : ".jpg";
    }

    /** Get the resource folder path for the resource url. */
    public static String getResourceFolderPath(String resUrl) {

        File resUrlFolder = getResourceFolder(resUrl);
        // The folder is created on disk before its path is returned.
        FileUtils.createDirectory(resUrlFolder, false);
        return resUrlFolder.getAbsolutePath();
    }

    /** @return the resource folder for the resource. */
    public static File getResourceFolder(String resourceUrl) {
        File resUrlFolder = null;
        try {
            logger.debug("getResourceFolder resPath : %s", resourceUrl);
            String resUrl = PathUtils.getResourcePath() + File.separator;

            if (resourceUrl != null && resourceUrl.startsWith("resource://")) {
                String res = resourceUrl.substring(resourceUrl.lastIndexOf("://") + 3,
                        resourceUrl.length());
                if (StringUtil.isNotBlank(res)) {
                    resUrl = resUrl + res + File.separator;
                }
            }
            resUrlFolder = new File(resUrl);

        } catch (Exception e) {
            logger.debug("getExtractFolderUrl : Exception");
            logger.error(e);
        }
        return resUrlFolder;
    }

}
