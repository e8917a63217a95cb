package com.cydara.cueme.workbench.install;

import com.cydara.cueme.workbench.ui.WorkbenchActivity;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps a list of garbage files and saves it to a store file.
 */
public final class GarbageFileHandler {

    /** singleton instance. */
    private static GarbageFileHandler instance = null;

    /** Logger. */
    private Logger logger = CuemeLogger.getLogger("com.cydara");

    /** List of garbage items. */
    private JSONArray garbageItems = null;

    /** Constructor. */
    private GarbageFileHandler() {
        garbageItems = new JSONArray();
        String stored = read();
        if (stored != null && stored.trim().length() > 0) {
            try {
                garbageItems = new JSONArray(stored.trim());
            } catch (JSONException e) {
                logger.debug("GarbageFileHandler :  readGarbageStore : unreadable store ");
            }
        }
    }

    /** @return the instance */
    public static GarbageFileHandler getInstance() {

        if (instance == null) {
            instance = new GarbageFileHandler();
        }

        return instance;
    }

    /** @param filepath the filePath */
    public final void add(final String filepath) {
        // Every add rewrites the whole store file, and the in-memory list only ever grows.
        garbageItems.put(filepath);
        save();
    }

    /** Save cleanup list to store. */
    private synchronized void save() {

        logger.debug("GarbageFileHandler :  saveGarbageToStore : start ");

        // The store file holds the JSON array text of every path added so far, e.g. ["a","b"].
        FileUtils.writeToFile(getStoreFilePath(), garbageItems.toString(), logger);

    }

    /**
     * @return list saved to store
     */
    private String read() {

        logger.debug("GarbageFileHandler :  readGarbageStore : start ");

        return FileUtils.readFileStringData(getStoreFilePath(), logger);
    }

    /** @return the storeFile */
    private static String getStoreFilePath() {
        // The list lives in the Felix install folder, under the fixed name garbage.txt.
        return WorkbenchActivity.sFelixInstall_ + File.separator + "garbage.txt";
    }
}
