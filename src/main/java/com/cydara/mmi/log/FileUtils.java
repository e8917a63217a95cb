package com.cydara.mmi.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides methods to write and read contents to and from Files 
 *
 */
public class FileUtils {
    
    /**
     * 1024 << 2 is 4096 bytes per read.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 << 2;
    
    /**
    *
    * deletes the specified file
    * 
    * @param delFile handle to the file to be deleted
    * 
    * @return true if the file was deleted successfully or did not exist, otherwise false
    */
	public static boolean deleteFile(File delFile) {
		// A missing or null file counts as deleted, so callers can treat true as "the file is not
		// there".
		boolean success = true;
		if (delFile != null && delFile.exists())
			success = delFile.delete();
		return success;
	}
	
	/**
    *
    * Creates a handle the the file at the specified path and
    * delete the file
    * 
    * @param path Absolute path to the file to be deleted
    * 
    * @return true if the file was deleted successfully, otherwise false
    */
	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}
	
	/**
    *
    * deletes the directory corresponding to the path together with all the files in it. If 
    * there are any sub directories in the specified directory, they will also be recursively deleted 
    * 
    * @param path Absolute path to the directory to be deleted
    * 
    * @return true if the directory itself was deleted successfully, otherwise false
    */
	public static boolean deleteDirectory(String path) {
		return deleteDirectory(new File(path));
	}
	
	/**
    *
    * deletes the directory together with all the files in it. If 
    * there are any sub directories in the specified directory, they will also be recursively deleted 
    * 
    * @param file A handle to the directory to be deleted
    * 
    * @return true if the directory itself was deleted successfully, otherwise false
    */
	public static boolean deleteDirectory(File file) {
		boolean success = true;
		if(file == null)
			return success;
		if(file.exists())
		{
			// listFiles returns null on an I/O error or when the path is not a directory. In
			// either case the loop is skipped and only the final delete is attempted.
			File[] files = file.listFiles();
			if (files != null && files.length > 0){
				for(int i=0;i<files.length;i++)
				{
					// Failures on individual children are ignored. They surface only as the
					// parent's delete returning false on a non-empty directory.
					if(files[i].isDirectory())
						deleteDirectory(files[i]);
					else
						files[i].delete();
				}
			}
		}
		success = file.delete();
		return success;
	}
	
	/**
	*
	* closes the specified input stream
	* 
	* @param in the input stream to be closed
	* 
	*/
	public static void closeQuitely(InputStream in, Logger logger) {
		if (in != null)
			try {
				in.close();
			} catch (IOException e) {
			}
	}
	
	/**
	*
	* closes the specified output stream
	* 
	* @param out the output stream to be closed
	* 
	*/
	public static void closeQuitely(OutputStream out, Logger logger) {
		// Unlike the input overload, this one logs a failed close, so logger must not be null when
		// close can fail.
		if (out != null)
			try {
				out.close();
			} catch (IOException e) {
				logger.error(e);
			}
	}
	
	/**
	*
	* reads the contents of a file and returns a byte array of the contents
	* 
	* @param fileName name of the file whose contents need to be read
	* 
	* @return array of bytes read from the file 
	* 
	*/
	public static byte[] readFile(String fileName, Logger logger) {
		logger.debug("FileUtils :  readFile : %s", fileName);
		byte[] data = null;
		try {
			// readBytes closes the stream itself, so no close is needed here. Any failure yields
			// null instead of an exception.
			data = readBytes(new FileInputStream(fileName), logger);
		} catch (FileNotFoundException ignore) {
			logger.debug("%s : file not available.", fileName);
		} catch (Exception ex)  {
			logger.debug(ex.getMessage());
		}
		return data;
	}
	
	/**
	* reads the contents of the given file; null when it cannot be read
	*/
	public static byte[] readFileData(File file, Logger logger) {
		return readFile(file.getAbsolutePath(), logger);
	}
	
	/**
	*
	* reads the contents of a file and returns a String representation of the file
	* 
	* @param fileName name of the file whose contents need to be read
	* 
	* @return String representation of the whole file contents
	* 
	*/
	public static String readFileStringData(String fileName, Logger logger) {
		byte[] dataBytes = readFile(fileName, logger);
		// Decodes with the platform default charset, so the resulting text can differ between
		// machines.
		return (dataBytes != null ? new String(dataBytes) : null);
	}
	
	public static String readFileStringData(InputStream fis, Logger logger) {
		byte[] dataBytes = readBytes(fis, logger);
		return (dataBytes != null ? new String(dataBytes) : null);
	}
	
	public static byte[] readBytes(InputStream fis, Logger logger) {
		return readBytes(fis, null, logger);
	}
	
	/**
	*
	* reads the contents of a input stream and returns a byte array of the contents
	* 
	* @param fis input stream whose contents need to be read
	* @param initialBytes the initial bytes of the stream
	* 
	* @return array of bytes read from the stream 
	* 
	*/
	public static byte[] readBytes(InputStream fis, byte[] initialBytes, Logger logger) {
		// initialBytes are written ahead of the stream contents, which lets a caller that already
		// peeked at the stream put those bytes back. The stream is always closed, and null is
		// returned on any failure.
		logger.debug("FileUtils :  readFile : %s", fis);
		byte[] data = null;
		try {
			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			if (initialBytes != null) output.write(initialBytes);
			final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = 0;
			while (-1 != (n = fis.read(buffer))) {
				output.write(buffer, 0, n);
			}
			data = output.toByteArray();
		} catch (Exception ex) {
			logger.debug(ex.getMessage());
		} finally {
			closeQuitely(fis, logger);
		}
		return data;
	}

	/**
	*
	* writes the contents of a input stream to the given output file
	* 
	* @param in input stream whose contents need to be read
	* @param outFile the file to which data from the input stream should be written
	* 
	* @return the given output file, or null if it could not be opened
	* 
	*/
	public static File writeToFile(InputStream in, File outFile, Logger logger) {
		return writeToFile(in, outFile, null, logger);
	}
	
	/**
	 *
	 * writes the contents of a input stream to the given output file
	 * 
	 * @param in input stream whose contents need to be read
	 * @param outFile the file to which data from the input stream should be written
	 * @param initialBytes the initial bytes that have been read
	 * 
	 * @return the given output file, or null if it could not be opened
	 * 
	 */
	public static File writeToFile(InputStream in, File outFile, byte[] initialBytes, Logger logger) {
		try {
			// The boolean result is discarded, so a copy that fails partway still returns outFile.
			// Null is returned only when opening or writing throws through to this method.
			writeToFile(in, new FileOutputStream(outFile), initialBytes, logger);
		} catch (Exception e) {
			logger.error(e);
			outFile = null;
		}
		return outFile;
	}

	/**
	*
	* writes the contents of a input stream to the given output stream  
	* 
	* @param in input stream whose contents need to be read
	* @param out the output stream to which data from the input stream should be written
	* 
	* @return true if data was written successfully, otherwise false
	* 
	*/
	public static boolean writeToFile(InputStream in, OutputStream out, byte[] initialBytes, Logger logger) {
		// Both streams are closed on every path, so callers must not reuse in or out afterwards.
		boolean isWritten = false;
		try {
			if( initialBytes != null) out.write(initialBytes);

			int read = 0;
			final byte[] bytes = new byte[1024];

			while ((read = in.read(bytes)) != -1) {
			    out.write(bytes, 0, read);
			}
			out.flush();
			isWritten = true;
		} catch (Exception e) {
			logger.error(e);
		} finally {
			closeQuitely(in, logger);
			closeQuitely(out, logger);
		}
		return isWritten;
	}
	
	/**  
	 * write/update the data provided to the file   
	 * 
	 * @param fileName absolute path of the file in which data is to be written
	 * @param data the string that is to be written to the file
	 * @return true if data was written successfully, otherwise false 
	 */   
	public static boolean writeToFile(String fileName, String data, Logger logger) {
		// A null string writes an empty file, which truncates any existing content. The byte[]
		// overload instead leaves the file untouched on null.
		return writeToFile(fileName, (data == null ? "" : data).getBytes(), logger);
	}
	
	/**
	*  
	* write/update the data provided to the file   
	* 
	* @param fileName absolute path of the file in which data is to be written
	* @param data the array of bytes that is to be written to the file
	* 
	* @return true if data was written successfully, or no data was given, otherwise false 
	* 
	*/
	public static boolean writeToFile(String fileName,byte[] data, Logger logger){
		logger.debug("FileUtils :  writeToFile : %s", fileName);
		// Null data returns true without touching the file.
		if( data == null){
			return true;
		}
		boolean isSuccess = false;
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates any existing file, so a failed write can leave it
			// empty.
			fos = new FileOutputStream(fileName);
            fos.write(data);
            fos.flush();
			isSuccess = true;
		} catch (FileNotFoundException ignore) {
			logger.debug("%s : file not available.", fileName);
		} catch (Exception ex)  {
			logger.debug(ex.getMessage());
		} finally {
			closeQuitely(fos, logger);
		}
		return isSuccess;
	}
	
	/**
	*
	* checks if the specified file exists
	* 
	* @param fileName absolute path to the file to be checked for existence
	* 
	* @return true if the file exists, otherwise false
	* 
	*/
	public static  boolean isFileExist(String fileName ){
		 
		File folder = new File(fileName);
		if (folder.exists()) return true;
		else return false;
		
	}
	
	/**
	 *
	 * Creats a directory with the specified path.
	 * If the directory already exists it can be deleted and recreated
	 * passing the flag
	 * @param name Name of the directory
	 * @param deleteIfExists : true for deleting and then recreating the directory
	 * 						false for returning the same directory
	 * 
	 * @return handle of the created directory
	 * 
	 */
	public static File createDirectory(String name, boolean deleteIfExists) {
		if (name == null || name.isEmpty()) return null;
		return createDirectory(new File(name), deleteIfExists);
	}

	/**
	 *
	 * Creats a directory with the specified path 
	 * If the directory already exists it can be deleted and recreated
	 * passing the flag
	 * @param dir handle to the directory whose parent directories need to be created
	 * @param deleteIfExists : true for deleting and then recreating the directory
	 * 						false for returning the same directory
	 * 
	 * @return handle of the created directory
	 * 
	 */
	public static File createDirectory(File dir, boolean deleteIfExists) {
		// A null dir is returned as null.
		if (dir == null) {
			dir = null;
		} 
		else if (dir.exists()) {
			// With deleteIfExists set to false, an existing path is returned as is, even if it is
			// a plain file.
			if(deleteIfExists){
			deleteDirectory(dir);
			// The mkdirs result is ignored, so the returned handle may point to nothing when
			// creation fails.
			dir.mkdirs();
		}
		} else {
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	*
	* copies the content of one folder into another
	* 
	* @param src string representation of the absolute path to the source directory 
	* who's contents need to be copied
	* 
	* @param dest string representation of the absolute path to the target directory 
	* into which contents of the source directory need to be copied
	* 
	*/
	public static void copyFolder(String src, String dest, Logger logger) throws IOException {
		if (src != null && dest != null) {
			copyFolder(new File(src), new File(dest), logger);
		}
	}

	/**
	*
	* copies the content of one folder into another
	* 
	* @param src absolute directory handle to the source directory 
	* who's contents need to be copied
	* 
	* @param dest absolute directory handle to the target directory 
	* into which contents of the source directory need to be copied
	* 
	*/
	public static void copyFolder(File src, File dest, Logger logger) throws IOException {
		// A source that is neither a directory nor a readable file makes the FileInputStream
		// constructor throw the declared IOException.
		if (src.isDirectory()) {
			if (!dest.exists()) {
				// mkdir does not create missing parents, so dest's parent must already exist or
				// the later file writes fail.
				dest.mkdir();
				logger.debug("Directory copied from %s to %s", src, dest);
			}
			String files[] = src.list();
			// src.list() can return null on an I/O error, which would throw here.
			for (int i = 0; i < files.length; i++) {
				String file = files[i];
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
	
				copyFolder(srcFile, destFile, logger);
			}
		} 
		else {
			if (!writeToFile(new FileInputStream(src), new FileOutputStream(dest), null, logger)) {
				throw new IOException("Could not copy " + src + " to " + dest);
			}
			logger.debug("File copied from %s to %s", src, dest);
		}
	}
	public static void rename(String oldFilePath, String newName, Logger logger)
	{ 
		logger.debug("rename oldfile %s to new file %s",oldFilePath,newName);

		File oldFile = new File(oldFilePath);  
		String newFileName = newName;
		File newFile = new File(oldFile.getParent(), newFileName);  

		// The renameTo result is ignored, so a failed rename goes unnoticed.
		oldFile.renameTo(newFile);

	}
	
}
