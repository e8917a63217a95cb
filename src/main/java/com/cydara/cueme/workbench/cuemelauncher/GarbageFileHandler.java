/*
 * Keeps an in-memory JSON array of URL strings and rewrites the whole array to garbage.txt under a
 * given install folder each time an entry is added. One lazily created instance holds the list, so
 * every caller of getInstance shares the same entries.
 */
package com.cydara.cueme.workbench.cuemelauncher;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.log.Logger;

import java.io.File;

import org.json.JSONArray;

public class GarbageFileHandler
{
	private Logger mLogger_ = CuemeLogger.getLogger();

	// Handler
	private static GarbageFileHandler sInstance_ = null;
	private JSONArray mGarbageFiles = null;

	private GarbageFileHandler()
	{
		mGarbageFiles = new JSONArray();
	}

	public static GarbageFileHandler getInstance()
	{
		if (sInstance_ == null)
		{
			sInstance_ = new GarbageFileHandler();
		}

		return sInstance_;
	}

	/**
	 * Resets only the in-memory list; the file on disk keeps its old content until the next save.
	 */
	public void clear()
	{
		mGarbageFiles = new JSONArray();
	}

	/**
	 * The whole array is written each time, not just the new entry, so after adding "a" then "b"
	 * the file holds ["a","b"].
	 */
	public void addGarbageUrl(String urls, String installFolder)
	{
		mGarbageFiles.put(urls);
		saveGarbageToStore(installFolder);
	}

	public synchronized void saveGarbageToStore(String installFolder)
	{
		mLogger_.debug("GarbageFileHandler :  saveGarbageToStore : start ");
		FileUtils.writeToFile(getGarbageFile(installFolder), mGarbageFiles.toString(), mLogger_);
	}

	private String getGarbageFile(String installFolder)
	{
		return installFolder + File.separator + "garbage.txt";
	}
}
