package com.cydara.cueme.workbench.cuemelauncher;

import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.log.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utilities for unzipping zip archives.
 * 
 */
public class ZipUtils 
{	
	public static void unzip(File zipfile, String outputfolder, Logger logger) throws Exception 
	{
		ZipFile zf = new ZipFile(zipfile);       
		try {
			unzip(zf, outputfolder, logger);
		} finally {
			zf.close();
		}
	}
	
	public static void unzip(ZipFile zf, String outputfolder, Logger logger) throws Exception 
	{
		long start = Calendar.getInstance().getTimeInMillis();
		logger.debug("Start time : %d", start);
		
		// A trailing separator stops a sibling such as "out2" from matching the prefix "out".
		String basePath = new File(outputfolder, "").getCanonicalPath() + File.separator;
		
		Enumeration<? extends ZipEntry> e = zf.entries();
		while (e.hasMoreElements()) 
		{
			ZipEntry ze = (ZipEntry) e.nextElement();
			
			File f = new File(outputfolder, ze.getName());
			// Skip entries that would end up outside the output folder
			if (!f.getCanonicalPath().startsWith(basePath))
			{
				continue;
			}
			
			if (ze.isDirectory() && !f.exists())
			{
				f.mkdirs();
				continue;
			}
			
			// Existing directories are left alone; any other entry is written over an existing
			// file.
			if (!f.isDirectory()) 
			{
				// Create directory; not present
				if(!f.getParentFile().exists())
				{
					f.getParentFile().mkdirs();
				}
				
				FileUtils.writeToFile(zf.getInputStream(ze), f, logger);
			}
			else
			{
				continue;
			}
		}
		
		long end = Calendar.getInstance().getTimeInMillis();
		logger.debug("End time : %d", end);
		logger.debug("Time taken to unzip : %d", (end-start));
	}
}
