package com.cydara.mmi.util;

import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base url handling class which all the url handling classes are inherited.
 * This class support handling files. other url request which need to be 
 * overridden for.
 * 
 *
 */
public abstract class UrlHandler implements IURLHandler
{
	/** HTTP response status */
	protected int mStatus_;
	/** file data */
	protected byte[] mResponse_ = null; 	
	/** size of content length */
	protected long mContentLength_ = 0;

	/**
	 * When true, execute reads every byte into mResponse_ and closes the stream. When false, the
	 * open stream is kept in mResponseStream_ and is closed by cleanup().
	 */
	protected boolean mProcessOutput_ = true;

	/** response stream */
	protected InputStream mResponseStream_ = null;

	/** logger instance */
	protected Logger mLogger_ = null;

	protected IResourceEncryptionHandler mEncryptHandler_ = null;

	/** url to fetch */
	protected String mUrl_ = null;

	protected String mClassName_ = null;
	protected IUrlCallback mCallbackHandler_ = null;

	// Custom url protocol names - includes cueme and resource urls.
	 public static boolean isCustomProtocolUrl(String url)
	 {
		 return ResourceUrlHandler.isResourceUrl(url) ||
				 CuemeDataUrlHandler.isCuemeDataUrl(url) ||
				 CuemeSharedUrlHandler.isCuemeSharedUrl(url) ||
				 CuemeTempUrlHandler.isCuemeTempUrl(url);
	 }

	public UrlHandler (IUrlCallback callbackHandler, String url, IResourceEncryptionHandler encryptHandler, Logger logger)
	{
		mLogger_ = logger;
		mCallbackHandler_ = callbackHandler;
		mUrl_ = url;
		mEncryptHandler_ = encryptHandler;
		// The runtime class name is used so that log lines name the subclass.
		mClassName_ = this.getClass().getName();
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#cleanup()
	 */
	@Override
	public void cleanup() 
	{
		FileUtils.closeQuitely(mResponseStream_, mLogger_);
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#execute()
	 */
	@Override
	public void execute()
	{
		String absFilePath = null;
		InputStream inputStream = null;
		File file = null;
		mLogger_.debug("%s: execute :: Writing Data to URL .. %s", mClassName_, mUrl_);

		if (mCallbackHandler_ != null) 
			mCallbackHandler_.requestInitiated();

		try
		{
			//process url
			mUrl_ = modifyUrl(mUrl_);
			if(mEncryptHandler_ != null)
			{
				// The encrypted lookup uses the url without its query and fragment. The plain file
				// lookup below uses the full mUrl_.
				inputStream = mEncryptHandler_.readFile(UrlUtils.removeParameters(mUrl_, mLogger_), null, mLogger_);
			}

			if(inputStream==null)
			{
				mLogger_.debug("Not an encrypted data, %s. So checking for normal data", mUrl_);
                                String basePath = PathUtils.getResourcePath() + File.separator;
                                absFilePath = basePath + ResourceUrlHandler.removeProtocol(mUrl_);
                                file = new File(absFilePath);
                                // The file must resolve inside the resource folder. A path like
                                // "../x" that escapes it is reported as a 404.
                                if (!isInsideFolder(file, new File(basePath)))
                                {
                                	throw new FileNotFoundException(absFilePath);
                                }
                                inputStream = new FileInputStream(file);
			}
		    // Also reached when the encryption handler supplied the stream.
		    mStatus_ = 200;
		}  
		catch (FileNotFoundException fe) 
		{
			mLogger_.error("ERROR : %s : execute() :: %s not exists", mClassName_, mUrl_);
			// A missing file still produces a readable body and continues, so callers receive
			// status 404 and requestCompleted fires.
			mStatus_ = 404;
			byte[] messageBytes = " Error : 404 - FileNotFound".getBytes();
			inputStream = new ByteArrayInputStream(messageBytes);
		}
		catch (Exception e)
		{
			//reading the file failed
			mLogger_.error(e);
			if (mCallbackHandler_ != null) 
				mCallbackHandler_.errorInRequest(e.toString());
			if (mProcessOutput_)
			{
				FileUtils.closeQuitely(inputStream, mLogger_);
			}
			// Any other failure leaves the status and response unset.
			return;
		}

		try 
		{
			// available() is an estimate and may be lower than the full content size.
			mContentLength_ = inputStream.available();
			
			if (mProcessOutput_)
			{
				//Read the complete bytes
				mResponse_ = FileUtils.readBytes(inputStream, mLogger_);
			}
			else 
			{
				mResponseStream_ = inputStream;
			}

			if (mCallbackHandler_ != null) 
				mCallbackHandler_.requestCompleted();

		}
		catch (Exception e)
		{
			mLogger_.error(e);
			//Error in getting response
			if (mCallbackHandler_ != null) 
				mCallbackHandler_.errorInRequest(e.toString());
		}
		finally
		{
			if (mProcessOutput_)
			{
				FileUtils.closeQuitely(inputStream, mLogger_);
			}
		}
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#getContentLength()
	 */
	@Override
	public int getContentLength()
	{
		// The value is narrowed to int.
		return (int)mContentLength_;
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#getContentType()
	 */
	@Override
	public String getContentType()
	{
		mLogger_.debug("%s not implemented",mClassName_);
		return null;
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#getCurrentUrl()
	 */
	@Override
	public String getCurrentUrl()
	{
		//return null for now
		return null;
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#getResponse()
	 */
	@Override
	public byte[] getResponse ()
	{
		return mResponse_;
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#getResponseStream()
	 */
	@Override
	public InputStream getResponseStream ()
	{
		return mResponseStream_;
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#getStatus()
	 */
	@Override
	public int getStatus()
	{
		return mStatus_;
	}

	/**
	 * By default we do nothing. Subclasses will
	 * be able to modify url if needed.
	 * @param url
	 * @return the url after modifying
	 */
	protected String modifyUrl(String url) {
		return url;
	}

	public static boolean isInsideFolder(File file, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath();
		// The trailing separator keeps "/res" from matching "/res2/...".
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}
	
	/**
	 * not implemented need to be overriden
	 */
	@Override
	public void setBinaryData (byte[] data) 
	{
		mLogger_.debug("%s not implemented",mClassName_);
	}

	/**
	 * not implemented need to be overriden
	 */
	@Override
	public void setBinaryStream(InputStream[] binaryStream) {
		mLogger_.debug("%s not implemented",mClassName_);
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#setContentLength(long)
	 */
	@Override
	public void setContentLength(long length) 
	{
		mLogger_.debug("%s not implemented",mClassName_);
	}

	/**
	 * @see com.cydara.mmi.util.IURLHandler#setEncoding(java.lang.String)
	 */
	@Override
	public void setEncoding(String encoding) 
	{
		mLogger_.debug("%s not implemented",mClassName_);
	}
	
	@Override
	public void setProcessOutput(boolean processOutput)
	{
		mProcessOutput_ = processOutput;
	}

}
