/*
 * Static file helpers used during installation: recursive directory deletion, stream-to-file
 * copying, extraction of selected zip entries, whole-stream reads into bytes or strings, directory
 * creation and asset copying. Most failures are logged through CuemeLogger and reported as a null
 * or false result instead of being thrown; unzipPlugins is the exception and lets zip errors
 * propagate. Helpers that take a stream close it when they finish.
 */
package com.cydara.cueme.workbench.cuemelauncher;

import android.content.res.AssetManager;

import com.cydara.mmi.log.CuemeLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InstallUtil {
	
	 private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	
	

	public static boolean deleteDirectory(File dir) {
		CuemeLogger.getLogger().debug("InstallUtil: deleteDirectory :: %s ", dir);
		return doDeleteDirectory(dir);
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; the return value
	 * reflects only the delete of path itself, so if any child could not be removed that final
	 * delete, and the result, is false.
	 */
	private static boolean doDeleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			// listFiles() yields null for plain files
			if (files != null) {
				CuemeLogger.getLogger().debug("InstallUtil: doDeleteDirectory :: delete files length : %s", files.length);

				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						doDeleteDirectory(files[i]);
					} else {
						files[i].delete();
					}

				}
			}
		}

		// For a path that does not exist this returns false.
		return (path.delete());
	}

	
	public static void closeQuitely(OutputStream out)
	{
		if (out != null)
		{
			try 
			{
				out.close();
			}
			catch (IOException e) 
			{
				CuemeLogger.getLogger().error(e);
			}
		}
	}
	
	public static void closeQuitely(InputStream in)
	{
		if (in != null)
		{
			try 
			{
				in.close();
			}
			catch (IOException e) 
			{
				CuemeLogger.getLogger().error(e);
			}
		}
	}
	
	public static void closeQuitely(JarFile jarFile)
	{
		if (jarFile != null)
		{
			try 
			{
				jarFile.close();
			}
			catch (IOException e) 
			{
				CuemeLogger.getLogger().error(e);
			}
		}
	}
	
	
	public static void deleteFile(File file)
	{
		if (file != null)
		{
			try 
			{
				file.delete();
			}
			catch (Exception e) 
			{
				CuemeLogger.getLogger().error(e);
			}
		}
	}
	
	/**
	 * Returns outFile only when every byte was copied and flushed, otherwise null; both streams
	 * are closed in every case, so the caller must not read from in afterwards.
	 */
	public static File writeToFile(final InputStream in, final File outFile)
	{
		File deployedFile = null;
		OutputStream out = null;
		try 
		{
			out = new FileOutputStream(outFile);
			
			byte[] buff = new byte[1024];
			int len;
			while ((len = in.read(buff)) != -1) 
			{
				out.write(buff,0,len);
			}
			out.flush();
			
			deployedFile = outFile;
		}
		catch (Exception e) 
		{
			CuemeLogger.getLogger().error(e);
		}
		finally {
			closeQuitely(in);
			closeQuitely(out);
		}
		return deployedFile;
	}
	
	
	/**
	 * fileList maps zip entry names to result keys; only listed entries are extracted, to
	 * outputfolder plus the entry path, and each key maps to its written file. For example
	 * {"lib/a.jar":"a"} yields {"a": outputfolder/lib/a.jar}. No parent folders are created here.
	 */
	public static Map<String,File> unzipPlugins(File zipfile, String outputfolder, Map<String,String> fileList) throws Exception
	{
		ZipFile zf = new ZipFile(zipfile);       
		Enumeration<? extends ZipEntry> e = zf.entries();
		
		Map<String,File> files = new HashMap<String,File>();
		
		try {
		while (e.hasMoreElements()) 
		{
			ZipEntry ze = (ZipEntry) e.nextElement();
			CuemeLogger.getLogger().debug("installUtil :: unzipPlugins entry %s", ze.getName());
			
			File unzipped = new File(outputfolder, ze.getName());
			// This tests the target path on disk, not the zip entry, so an entry whose target is
			// an existing directory is skipped.
			if (!unzipped.isDirectory()) 
			{
				if(fileList.containsKey(ze.getName()))
				{
					CuemeLogger.getLogger().debug("installUtil :: unzipPlugins : plugin to deploy = %s", ze.getName());
					
					InputStream unzippedInputStream = zf.getInputStream(ze);
					
					// A failed write leaves the file out of the result map.
					if (writeToFile(unzippedInputStream, unzipped) != null)
					{
						files.put(fileList.get(ze.getName()), unzipped);
					}
				}
			}
			else
			{
				continue;
			}
		}
		} finally {
			// The zip is closed even when an entry fails to extract and the exception propagates.
			zf.close();
		}
		
		return files;
	}
	
	
	/**
	 * Reads until end of stream in 4 KB chunks; on any error the result is null rather than a
	 * partial array, and the stream is closed either way.
	 */
	public static byte[] readBytes(InputStream fis) 
	{
		CuemeLogger.getLogger().debug("FileUtils :  readBytes : %s",fis);
		
		byte[] data=null;
		try 
		{
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = -1;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ( (n = fis.read(buffer)) != -1)
            {
                output.write(buffer, 0, n);
            }
            data = output.toByteArray();
		} 
		catch (Exception e) 
		{
			CuemeLogger.getLogger().error("%s",e.getMessage());
		}
		finally
		{
			closeQuitely(fis);
		}
		
		return data;
	}
	
	
	/**
	 *  Reads in the file.
	 * @param fileName
	 * @return data in byte array
	 */
	public static byte[] readFile(String fileName){
		CuemeLogger.getLogger().debug("FileUtils : readFile : %s",fileName);
		byte[] data = null;
		try 
		{
			// A missing file is logged at debug level only and yields null.
			data = readBytes(new FileInputStream(fileName));
		} 
		catch (FileNotFoundException e) 
		{
			CuemeLogger.getLogger().debug("%s : file not available.",fileName);
		}
		catch (Exception e) 
		{
			CuemeLogger.getLogger().error("%s",e.getMessage());
		}
		return data;
	}

	public static String readFileStringData(String fileName)
	{
		byte[] dataBytes=readFile(fileName);
		// Bytes are decoded with the platform default charset.
		return dataBytes!=null?new String(dataBytes):null;
	}
	
	public static String readFileStringData(InputStream fis)
	{
		byte[] dataBytes=readBytes(fis);
		return dataBytes!=null?new String(dataBytes):null;
	}
	
	 /**
	  * True for null, whitespace-only input, or the literal word null in any case, so " NULL "
	  * counts as blank.
	  */
	 public static final boolean isBlankOrNull(String input)
	 {
		 boolean isBlankOrNull = true;
		 if(input != null)
		 {
			input = input.trim();
			if(input.length() > 0 && !input.equalsIgnoreCase("null"))
				isBlankOrNull = false;
		 }
		 return isBlankOrNull;
	 }
	 
	 public static File createDirectory(String path, boolean deleteIfExists)
	    {
	    	File file = (isBlankOrNull(path)) ? null : InstallUtil.createDirectory(new File(path), deleteIfExists);  	    	
	    	return file;
	    }
	    
	    /**
	     * An existing directory is kept as is unless deleteIfExists, in which case it is wiped and
	     * recreated; the mkdirs outcome is not reported, and the File is returned either way.
	     */
	    public static File createDirectory(File dir, boolean deleteIfExists)
	    {
	    	if(dir == null)
	    	{
	    		return null;
	    	}
	    	if(dir.exists())
	    	{
	    		if(deleteIfExists)
	    		{
	    			InstallUtil.deleteDirectory(dir);
	    			dir.mkdirs();
	    		}    
	    	}
	    	else
	    	{
	    		dir.mkdirs();
	    	}
	    	return dir;
	    }
	    
	
	    
	    
	    /**
	     * writeToFile catches its own errors, so null comes back only when the asset cannot be
	     * opened; a failed write still returns dest.
	     */
	    public static File copyFile(AssetManager assetManager, String filename, File dest)
	    {
	    	CuemeLogger.getLogger().debug("InstallUtil : copyFile :: filename : %s  , dest : %s", filename, dest);
	    	File destFile = dest;
	    	try
	    	{
	    		InputStream in = assetManager.open(filename);
	    		InstallUtil.writeToFile(in, destFile);
	        }
	        catch(Exception e)
	        {
	        	CuemeLogger.getLogger().error(e);
	            destFile = null;
	        }
	     
	        return destFile;
	    }	    
}
