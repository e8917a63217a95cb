/*
 * Classifies files as PDF, Word, PowerPoint, Excel or image, and reads and builds document JSON
 * metadata. populateExension fills shared static maps from configuration properties. Each is*File
 * check first turns a MIME type into an extension by reverse lookup in the file MIME map, then
 * falls back to suffix checks on the display name, and only then on the file name. Until
 * populateExension has run, the MIME map is empty, so only the name checks and the built-in image
 * list apply. getTimestampID builds numeric ids from the clock, the thread id and a
 * per-millisecond serial.
 */
package com.cydara.mmi.docmanager.support;

import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ArrayUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHelper
{

	private static Logger mLogger_ = null;

	/**
	 * Filled by loadMap with each configured extension as both key and value, so it works as a
	 * set.
	 */
	private static Map<String, String> mDocExtMap_ = new HashMap<String, String>();

	private static Map<String, String> mExcelExtMap_ = new HashMap<String, String>();

	private static Map<String, String> mPptExtMap_ = new HashMap<String, String>();

	/**
	 * Maps an image extension to its content type from "ext:type" pairs.
	 * getImageContentTypeForFileExtension reads it before its built-in list.
	 */
	private static Map<String, String> mImgExtMap_ = new HashMap<String, String>();

	/**
	 * Maps an extension without a dot to a MIME type. getExtForMimeType searches its values, and
	 * getMimeType looks up its keys.
	 */
	private static Map<String, String> mFileMimeTypeMap_ = new HashMap<String, String>();

	/**
	 * Reads five properties and loads them into the static maps. Each loader catches its own
	 * exceptions, so one malformed property does not stop the next one loading. The outer catch
	 * covers failures in PropertyReader itself. A second call adds or overwrites entries but never
	 * clears them.
	 */
	public static void populateExension(Logger logger)
	{
		try
		{
			String definedDocExt = PropertyReader.getProperty("doc.extensions");
			String definedExcelExt = PropertyReader.getProperty("excel.extensions");
			String definedPptExt = PropertyReader.getProperty("ppt.extensions");

			String imgExt = PropertyReader.getProperty("image.ext.content.type");

			String fileContentType = PropertyReader.getProperty("file.ext.content.type");

			// This entry is put before the configured pairs are loaded, so a configured "pdf:..."
			// pair replaces it.
			mFileMimeTypeMap_.put("pdf", "application/pdf");

			loadMap(mDocExtMap_, definedDocExt, logger);

			loadMap(mExcelExtMap_, definedExcelExt, logger);

			loadMap(mPptExtMap_, definedPptExt, logger);

			loadContentType(mImgExtMap_, imgExt, logger);

			loadContentType(mFileMimeTypeMap_, fileContentType, logger);

		}
		catch (Exception e)
		{
			logger.error("DocumentHelper : populateExension() :  Exception while reading extensions from configurations : %s", e);
			logger.error(e);
		}

	}

	
	/**
	 * Makes a linear, case-insensitive scan of the map values and returns the first key found, or
	 * null. If two extensions share a MIME type (say "jpg" and "jpeg" both map to image/jpeg),
	 * which one comes back depends on HashMap iteration order.
	 */
	public static String getExtForMimeType(String mimeType, Logger logger)
	{
		String extension = null;
		Set<Map.Entry<String, String>> set = mFileMimeTypeMap_.entrySet();
		for (Map.Entry<String, String> entry : set)
		{
			String value = entry.getValue();
			if (StringUtil.equalsIgnoreCase(mimeType, value))
			{
				extension = entry.getKey();
				logger.debug("Matched extension=%s for mimeType=%s ", extension, mimeType);
				break;
			}

		}

		return extension;
	}

	/**
	 * Expects comma-separated "ext:type" pairs. For example, "png:image/png, gif:image/gif" yields
	 * png→image/png and gif→image/gif. A part with no colon is logged and skipped, only the first
	 * two colon-separated pieces are used, and a later pair with the same extension overwrites an
	 * earlier one.
	 */
	private static void loadContentType(Map<String, String> map, String rawValues, Logger logger)
	{
		try
		{
			if (StringUtil.isNotBlank(rawValues))
			{
				String[] exts = StringUtil.split(rawValues, ",");
				if (ArrayUtils.isNotEmpty(exts))
				{
					for (String key : exts)
					{
						key = key.trim();
						String[] cnts = StringUtil.split(key, ":");
						if (cnts != null && cnts.length >= 2)
						{
							map.put(cnts[0].trim(), cnts[1].trim());
						}
						else
						{
							logger.debug("Invalid extension and content type ::%s",key);
						}
					
					}

				}
			}

		}
		catch (Exception e)
		{
			logger.error("Exception while reading extension and conentType : %s",e);
			
		}
	}

	/**
	 * For example, " doc, docx" stores "doc" and "docx", each trimmed.
	 */
	private static void loadMap(Map<String, String> map, String rawValues, Logger logger)
	{
		try
		{
			if (StringUtil.isNotBlank(rawValues))
			{
				String[] exts = StringUtil.split(rawValues, ",");
				if (ArrayUtils.isNotEmpty(exts))
				{
					for (String key : exts)
					{
						key = key.trim();
						map.put(key, key);
					}

				}
			}

		}
		catch (Exception e)
		{
			logger.error("Exception while reading extensions:: %s",rawValues);
			logger.error(e);
		}
	}

	// ------------------Pdf Check---------------------------
	public static boolean isPdfFile(String mimeType, String displayName, String fileName, Logger logger)
	{
		// When the MIME type maps to a known extension, that extension alone decides the result
		// and the names are never checked. An unknown MIME type falls through to the names.
		if (StringUtil.isNotBlank(mimeType))
		{
			String extForMimeType = getExtForMimeType(mimeType, logger);
			if (StringUtil.isNotBlank(extForMimeType))
			{
				// Extensions from the MIME map carry no dot, so the check is on "pdf" rather than
				// ".pdf".
				return isEndsWithPdf(extForMimeType, logger);
			}

		}

		if (StringUtil.isNotBlank(displayName))
		{
			// A non-blank display name settles the answer, so the file name is not consulted even
			// when the display name has no extension.
			return isPdfFile(displayName, logger);
		}

		if (StringUtil.isNotBlank(fileName))
		{
			return isPdfFile(fileName, logger);
		}

		return false;
	}

	private static boolean isEndsWithPdf(String name, Logger logger)
	{
		if (name == null)
		{
			return false;
		}
		name = name.trim();
		name = name.toLowerCase();
		boolean result = name.endsWith("pdf");

		return result;

	}

	private static boolean isPdfFile(String name, Logger logger)
	{
		if (name == null)
		{
			return false;
		}
		name = name.trim();
		name = name.toLowerCase();
		// Trimming and lower-casing make "Report.PDF " match. The dot is required, so "mypdf" does
		// not.
		boolean result = name.endsWith(".pdf");

		return result;

	}

	// ------------------Doc Check-------------
	public static boolean isDocFile(String mimeType, String displayName, String fileName, Logger logger)
	{

		if (StringUtil.isNotBlank(mimeType))
		{
			String extForMimeType = getExtForMimeType(mimeType, logger);
			if (StringUtil.isNotBlank(extForMimeType))
			{
				return isEndsWithDoc(extForMimeType, logger);
			}

		}

		if (StringUtil.isNotBlank(displayName))
		{
			return isDocFile(displayName, logger);
		}

		if (StringUtil.isNotBlank(fileName))
		{
			return isDocFile(fileName, logger);
		}

		return false;
	}

	private static boolean isEndsWithDoc(String name, Logger logger)
	{
		// No null check here: callers only pass an extension already tested as non-blank.
		boolean result = name.trim().toLowerCase().endsWith("doc") || name.trim().toLowerCase().endsWith("docx");

		return result;

	}

	private static boolean isDocFile(String fileName, Logger logger)
	{
		// Only reached with a non-blank name from isDocFile(String, String, String, Logger).
		boolean result = fileName.trim().toLowerCase().endsWith(".doc") || fileName.trim().toLowerCase().endsWith(".docx");

		return result;
	}

	// ------------------PPT Check------------------------------
	public static boolean isPPTFile(String mimeType, String displayName, String fileName, Logger logger)
	{

		if (StringUtil.isNotBlank(mimeType))
		{
			String extForMimeType = getExtForMimeType(mimeType, logger);
			if (StringUtil.isNotBlank(extForMimeType))
			{
				// Same precedence as the PDF check: a mapped MIME type decides alone.
				return isEndsWithPPT(extForMimeType, logger);
			}

		}

		if (StringUtil.isNotBlank(displayName))
		{
			return isPPTFile(displayName, logger);
		}

		if (StringUtil.isNotBlank(fileName))
		{
			return isPPTFile(fileName, logger);
		}

		return false;

	}

	/**
	 * endsWith("ppt") does not match "pptx", hence the second test.
	 */
	private static boolean isEndsWithPPT(String name, Logger logger)
	{
		boolean result = name.trim().toLowerCase().endsWith("ppt") || name.trim().toLowerCase().endsWith("pptx");

		return result;

	}

	private static boolean isPPTFile(String fileName, Logger logger)
	{

		boolean result = fileName.trim().toLowerCase().endsWith(".ppt") || fileName.trim().toLowerCase().endsWith(".pptx");

		return result;
	}

	// --------------------Excel check-----------------------
	public static boolean isExcelFile(String mimeType, String displayName, String fileName, Logger logger)
	{

		if (StringUtil.isNotBlank(mimeType))
		{
			String extForMimeType = getExtForMimeType(mimeType, logger);
			if (StringUtil.isNotBlank(extForMimeType))
			{
				return isEndsWithExcel(extForMimeType, logger);
			}

		}

		if (StringUtil.isNotBlank(displayName))
		{
			return isExcelFile(displayName, logger);
		}

		if (StringUtil.isNotBlank(fileName))
		{
			return isExcelFile(fileName, logger);
		}

		return false;
	}

	private static boolean isEndsWithExcel(String name, Logger logger)
	{
		// Extension form without a dot. isExcelFile below needs the dot.
		boolean result = name.trim().toLowerCase().endsWith("xls") || name.trim().toLowerCase().endsWith("xlsx");

		return result;

	}

	private static boolean isExcelFile(String fileName, Logger logger)
	{

		// For example, "Budget.XLSX" becomes "budget.xlsx" and matches ".xlsx".
		boolean result = fileName.trim().toLowerCase().endsWith(".xls") || fileName.trim().toLowerCase().endsWith(".xlsx");

		return result;
	}

	// -------------image check---------------------
	public static boolean isImage(String mimeType, String displayName, String fileName, Logger logger)
	{

		if (StringUtil.isNotBlank(mimeType))
		{
			String extForMimeType = getExtForMimeType(mimeType, logger);
			if (StringUtil.isNotBlank(extForMimeType))
			{
				// The extension comes from the file MIME map, not the image map. So "image/png" is
				// recognised only if some file.ext.content.type pair maps an extension such as
				// "png" to it. That extension is then resolved by the image lookup.
				return isImageExtension(extForMimeType);
			}

		}

		if (StringUtil.isNotBlank(displayName))
		{
			return isImageFile(displayName, logger);
		}

		if (StringUtil.isNotBlank(fileName))
		{
			return isImageFile(fileName, logger);
		}

		return false;
	}

	/**
	 * Takes the text after the last dot and asks the image lookup for a content type. A name with
	 * no dot, or with an extension nothing knows, gives false.
	 */
	public static boolean isImageFile(String fileName, Logger logger)
	{
		String contentType = null;

		if (StringUtil.isNotBlank(fileName))
		{
			String ext = getFileExtension(fileName, null, logger);
			if (StringUtil.isNotBlank(ext))
			{
				contentType = getImageContentTypeForFileExtension(ext);
			}
		}

		return !StringUtil.isBlankOrNull(contentType);
	}

	private static boolean isImageExtension(String fileName)
	{
		return getImageContentTypeForFileExtension(fileName) != null;
	}

	/**
	 * Returns the image content type for the given extension, looked up in the configured
	 * image extensions first and then in a built-in list; null if it is not an image.
	 */
	public static String getImageContentTypeForFileExtension(String ext)
	{
		String imgCntType = null;
		if (StringUtil.isNotBlank(ext))
		{
			// The configured lookup tries the exact extension first and then its lower-case form;
			// the fallback suffix checks apply only when neither matches.
			imgCntType = mImgExtMap_.get(ext);
			// A blank configured value counts as no match, just as a missing key does.
			if (!StringUtil.isNotBlank(imgCntType))
			{
				ext = ext.toLowerCase();
				imgCntType = mImgExtMap_.get(ext);
			}
			if (!StringUtil.isNotBlank(imgCntType))
			{
				// Suffix tests on the lower-cased extension, tried in order. The first match wins,
				// so "jpeg" and "jpg" both give image/jpeg.
				if (ext.endsWith("gif"))
				{
					imgCntType = "image/gif";
				}
				else if (ext.endsWith("jpeg") || ext.endsWith("jpg"))
				{
					imgCntType = "image/jpeg";
				}
				else if (ext.endsWith("pjpeg"))
				{
					imgCntType = "image/pjpeg";
				}
				else if (ext.endsWith("png"))
				{
					imgCntType = "image/png";
				}
				else if (ext.endsWith("svg"))
				{
					imgCntType = "image/svg+xml";
				}
				else if (ext.endsWith("tiff") || ext.endsWith("tif"))
				{
					imgCntType = "image/tiff";
				}
				else if (ext.endsWith("djvu"))
				{
					imgCntType = "image/vnd.djvu";
				}
				else if (ext.endsWith("bmp"))
				{
					imgCntType = "image/bmp";
				}
				else if (ext.endsWith("dib"))
				{
					imgCntType = "image/x-bmp";
				}
			}
		}

		return imgCntType;
	}

	/**
	 * A MIME type that maps to an extension wins. Otherwise the text after the last dot of the
	 * name is used, without the dot: "archive.tar.gz" gives "gz", "file." gives "", and a name
	 * with no dot gives null. The logger is used after the try block on every path, so it must not
	 * be null.
	 */
	public static String getFileExtension(String fileName, String mimeType, Logger logger)
	{
		String ext = null;

		try
		{
			if (StringUtil.isNotBlank(mimeType))
			{
				ext = getExtForMimeType(mimeType, logger);
			}

			if (StringUtil.isBlank(ext) && StringUtil.isNotBlank(fileName) && fileName.indexOf(".") != -1)
			{
				// lastIndexOf keeps only the final extension of multi-dot names.
				ext = fileName.substring(fileName.lastIndexOf(".") + 1);
			}

		}
		catch (Exception ex)
		{
			mLogger_.error(ex);
		}
		logger.debug("DocumentHelper : getFileExtension() : fileName=%s  mimeType=%s : file.ext=%s",fileName, mimeType, ext);

		return ext;

	}
	

    /**
     * Retrieves the actual file name from the given URL.
     * If no file name can be found in the url, the given defaultName is returned.
     */
    public static String getFileNameFromUrl(String url, String defaultName, Logger logger)
    {
        // A null url returns defaultName unchanged.
        if(url != null)
        {
            String fileName = DocumentHelper.stripUrl(url);
            String[] parts = fileName.split("/");
            if(parts.length > 0)
            {
                fileName = parts[parts.length - 1];
            }
            
            int index = fileName.lastIndexOf(".");
            if(index != -1)
            {
                String extension = fileName.substring(index);
                // The extension includes its dot. A last segment such as "example.com" is a host,
                // not a file, so defaultName is kept.
                if(extension != null && 
                   !StringUtil.equalsIgnoreCase(extension, ".com") && !StringUtil.equalsIgnoreCase(extension, ".gov") && !StringUtil.equalsIgnoreCase(extension, ".edu")
                     && !StringUtil.equalsIgnoreCase(extension, ".org") && !StringUtil.equalsIgnoreCase(extension, ".tv") && !StringUtil.equalsIgnoreCase(extension, ".in")
                      && !StringUtil.equalsIgnoreCase(extension, ".au"))
                {
                    defaultName = fileName;
                }
            }
        }
        return defaultName;
    }
	
	
	
    /**
     * Evaluate file extension.
     * First this method tries to evaluate the file extension from the given url.
     * If no file extension can be found in the url, the given defaultExtension is returned.<br/>
     * If defaultExtension is null, or the url ends in a domain suffix, this method returns ".html" extension
     */
    public static String getFileExtensionForUrl(String url, String defaultExtension, Logger logger)
    {
        String extension = (defaultExtension != null)? defaultExtension : ".html";
        if(url != null)
        {
            url = DocumentHelper.stripUrl(url);
            String fileName;
            
            String[] parts = url.split("/");
            if(parts.length > 0)
            {
                fileName = parts[parts.length - 1];
            }
            else
            {
                fileName = url;
            }
            
            int index = fileName.lastIndexOf(".");
            // A last segment with no dot keeps the default, or ".html" when the default is null.
            if(index != -1)
            {
                extension = fileName.substring(index);
                if(extension != null && (StringUtil.equalsIgnoreCase(extension, ".com") || StringUtil.equalsIgnoreCase(extension, ".gov") || StringUtil.equalsIgnoreCase(extension, ".edu")
                        || StringUtil.equalsIgnoreCase(extension, ".org") || StringUtil.equalsIgnoreCase(extension, ".tv") || StringUtil.equalsIgnoreCase(extension, ".in")
                        || StringUtil.equalsIgnoreCase(extension, ".au")))
                {
                    extension = ".html";
                }
            }
        }
        
        // Logs the url after the query string has been stripped.
        logger.debug("DocumentHelper : getFileExtensionForUrl() : url=%s  defaultExt=%s : result.ext=%s",url,defaultExtension,extension);
        
        return extension;
    }
	
	
	/**
	 * Looks up by the raw extension and then by its lower-case form, so "PDF" also finds "pdf".
	 */
	public static String getMimeType(String fileName, Logger logger)
	{
		String mimeType = null;
		if(StringUtil.isNotBlank(fileName))
		{
			// Only the file name is used. A name with no dot gives a null extension, and
			// HashMap.get(null) then returns null.
			String ext = getFileExtension(fileName, null, logger);
			mimeType = mFileMimeTypeMap_.get(ext);
			if(mimeType == null && ext != null)
			{
				mimeType = mFileMimeTypeMap_.get(ext.toLowerCase());
			}
		}
		return mimeType;
	}
	
	
	/**
	 * Cuts at the first "?" only. A "#" fragment with no query stays in the result.
	 */
	public static String stripUrl(String url)
	{
	    if(url != null)
	    {
	        if(url.indexOf("?") != -1)
	        {
	            url = url.substring(0, url.indexOf("?")); 
	        }
	    }
	    return url;
	}
	
	
	//Read Values
    public static String readDocumentId(JSONObject appMetaData,String defaultValue)
    {
        // optString returns the default when the key is absent, and a null object returns
        // defaultValue. The other read* methods follow the same pattern.
        String documentId = defaultValue;
        
        if(appMetaData != null)
        {
            try
            {            
                documentId = appMetaData.optString("docId",documentId);
            }
            catch(Exception e){}
        }
        return documentId;
    }
    
	
    public static String readDocumentRemoteLocation(JSONObject document,String defaultValue)
    {
        String documentUrl = defaultValue;
        
        if(document != null)
        {
            try
            {            
                // Reads the "fileLocation" key that createDocument writes from docLocation.
                documentUrl = document.optString("fileLocation",documentUrl);
            }
            catch(Exception e){}
        }
        return documentUrl;
    }
    
    public static String readName(JSONObject document,String defaultValue)
    {
        String fileName = defaultValue;
        
        if(document !=null)
        {
            try
            {
                // Reads the same "fileName" key as readFileName. Both match the key createDocument
                // writes.
                fileName = document.optString("fileName",fileName);
            }
            catch(Exception e){}
        }
        
        return fileName;
    }
    
	public static String readMimeType(JSONObject appMetaData, String defaultValue)
	{
		String mimeType = defaultValue;

		if (appMetaData != null)
		{
			try
			{
				mimeType = appMetaData.optString("mimeType", mimeType);
			}
			catch (Exception e){}
		}

		return mimeType;
	}

    public static String readDisplayName(JSONObject appMetaData,String defaultValue)
    {
        String displayName = defaultValue;
        
        if(appMetaData != null)
        {
            try
            {            
                displayName = appMetaData.optString("displayName",displayName);
            }
            catch(Exception e){}
        }
        return displayName;
    }
    
    public static String readFileName(JSONObject appMetaData,String defaultValue)
    {
        String fileName = defaultValue;
        if(appMetaData != null)
        {
            try
            {
                fileName = appMetaData.optString("fileName",fileName);
            }
            catch(Exception e){}
        }
        return fileName;
    }
    
    public static boolean readForceDownload(JSONObject metaData,boolean defaultValue)
    {
        boolean forceDownload = defaultValue;
        if(metaData != null)
        {
            try
            {
                // The key comes from a DocumentStore constant rather than a literal.
                forceDownload = metaData.optBoolean(DocumentStore.DOCUMENT_FORCE_DOWNLOAD,forceDownload);
            }
            catch(Exception e){}
        }
        
        return forceDownload;
    }
    
    public static boolean readEnableNavigation(JSONObject metaData,boolean defaultValue)
    {
        boolean enableNavigation = defaultValue;
        try
        {
            if(metaData != null)
            {
                // A nested "config" object takes precedence. If it exists but lacks
                // "enableNavigation", the top-level value is not checked and defaultValue is
                // returned.
                JSONObject documentViewerConfig = metaData.optJSONObject("config");
                if(documentViewerConfig != null)
                {
                    enableNavigation =  documentViewerConfig.optBoolean("enableNavigation",enableNavigation);  
                }
                else
                {                
                    enableNavigation =  metaData.optBoolean("enableNavigation",enableNavigation);
                }
            }
        }
        catch(Exception e){}
        
        return enableNavigation;
    }
    
    public static String readOriginalFileLocation(JSONObject document,String defaultValue)
    {
        String savedLocation = defaultValue;
        if(document != null)
        {
            try
            {
                // Pairs with the "originalFileLocation" key createDocument writes, which is ""
                // when blank.
                savedLocation = document.optString("originalFileLocation",savedLocation);
            }
            catch(Exception e){}
        }
        
        return savedLocation;
    }
    
    
    public static JSONObject createDocument(String appName,String docId,String docLocation,
                                            String originalFileLocation,String originalFilename,
                                            String mimeType,int fileSize,boolean share,
                                            JSONObject appMetaData,String annotationId,String preferences)
                                            throws JSONException
    {
        // A null appMetaData is stored as the text "{}".
        JSONObject tempAppMetaData = ((appMetaData == null)? new JSONObject() : appMetaData);
        JSONObject document = new JSONObject();
        document.put("docId",docId);
        document.put("fileName",originalFilename);
        document.put("fileLocation",docLocation);
        document.put("fileSize",fileSize);
        document.put("application",appName);
        document.put("share",share);
        document.put("jsonLocation","");
        // Stored as JSON text, not as a nested object, so readers must parse it again.
        document.put("appMetadata",tempAppMetaData.toString());
        // Blank optional strings are stored as "" so each key is always present.
        document.put("originalFileLocation",StringUtil.isBlank(originalFileLocation)?"":originalFileLocation);
        document.put("mimeType",StringUtil.isBlank(mimeType)?"":mimeType);
        document.put("annotationId",StringUtil.isBlank(annotationId)?"":annotationId);
        document.put("preferences",StringUtil.isBlank(preferences)?"":preferences);
        
        return document;
        
    }

	/**
	 * Returns an id built from the current time in milliseconds, followed by the last 2 digits
	 * of the current thread id and a 4 digit slot for a serial counter that is unique within
	 * a millisecond (when called from multiple threads of execution).
	 */
	public static long getTimestampID()
	{
		// The result is time×10^6 + (thread id mod 100)×10^4 + serial. For example, time 1000,
		// thread id 1234 and serial 5 give 1,000,000,000 + 340,000 + 5 = 1,000,340,005. A serial
		// of 10,000 or more carries into the thread digits.
		long time = System.currentTimeMillis();
		long t_id = Thread.currentThread().getId() % 100;

		int random = TimestampSuffixSerial.getSerialNumberForMillisecond(time);

		return ((long)Math.pow(10,6)*time + (long)Math.pow(10,4)*t_id + random);
	}

	/**
	 * Keeps one counter for all threads. Access goes through the synchronized class lock.
	 */
	static class TimestampSuffixSerial
	{
		private static long lastTimestamp = 0;
		private static int serialCounter = 0;

		public static synchronized int getSerialNumberForMillisecond(long currentTimestamp)
		{
			// Any change of timestamp resets the counter, including a clock that moves backwards.
			// Calls within the same millisecond get 0, 1, 2, and so on.
			if(currentTimestamp != lastTimestamp)
			{
				lastTimestamp = currentTimestamp;
				serialCounter = 0 ;
			}
			int serialCounterRet = serialCounter ++;

			return serialCounterRet ;
		}
	}
}
