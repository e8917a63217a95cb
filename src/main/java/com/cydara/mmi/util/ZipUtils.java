package com.cydara.mmi.util;

import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	
	/**
	 * Unzip file and write to path.
	 * @param zipFile the zip file to extract
	 * @param path the target folder
	 * @throws IOException
	 */
    public static void unzip(File zipFile, String path, Logger logger) throws IOException {
        unzip(new ZipFile(zipFile), path, logger);
    }
    
    /**
     * Unzip file and write to path.
     * @param zipFile the zip file to extract
     * @param path the target folder
     * @throws IOException
     */
    public static void unzip(ZipFile zipFile, String path, Logger logger) throws IOException {
    	
    	long start = Calendar.getInstance().getTimeInMillis();
		logger.debug("Start time : %d", start);
    	
        // The canonical path with a trailing separator is used, so a sibling folder that shares
        // the prefix does not match.
        String targetPath = new File(path).getCanonicalPath() + File.separator;
        Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
        while (zipFileEntries.hasMoreElements()) {
            ZipEntry zipEntry = zipFileEntries.nextElement();
            File newFile = new File(path, zipEntry.getName());
            // skip entries that would be written outside the target folder
            if (!newFile.getCanonicalPath().startsWith(targetPath)) {
                // Entries that resolve outside the target folder are skipped silently.
                continue;
            }
            // A directory that already exists is left alone. A file entry whose path is an
            // existing directory is skipped.
            if (zipEntry.isDirectory() && !newFile.exists()) {
                newFile.mkdirs();
            } else if(!newFile.isDirectory()) {
                if (!newFile.getParentFile().exists()) {
                    // Parent folders are created because an archive may omit directory entries.
                    newFile.getParentFile().mkdirs();
                }
                FileUtils.writeToFile(zipFile.getInputStream(zipEntry), newFile, logger);
            }
        }
        
        long end = Calendar.getInstance().getTimeInMillis();
		logger.debug("End time : %d", end);
		logger.debug("Time taken to unzip : %d", (end - start));              
    }
}
