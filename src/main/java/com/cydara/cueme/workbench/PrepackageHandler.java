/*
 * Reads the prepackage.json asset once into cached fields and uses it to look up prepackaged
 * components and applications, copy single files out of the prepackage.zip asset, and unpack
 * resource components onto storage. Lookups first call initialize, which parses the JSON, fills
 * missing impl_version values and records component names, application names and the two Workbench
 * entries. extractPrepackageResource streams prepackage.zip and writes one matching entry to
 * temporary storage; validateApplication and extractPrepackageResources build on it.
 * extractPrepackageResources unzips newer resource components into name_version folders and
 * publishes their paths in extractedResources, so getExtractedResourcePath and
 * cleanupExtractedResources find nothing until a run completes.
 */
package com.cydara.cueme.workbench;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.Base64;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.JarUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrepackageHandler
{	
	private Logger logger = CuemeLogger.getLogger("com.cydara");
	
	private String resourceRoot;
	/**
	 * Parsed prepackage.json, set by initialize. While null, each lookup tries to read the asset
	 * again.
	 */
	private JSONObject prepackageJson = null;
	private String prepackageVersion = null;

	/**
	 * Names from the components array in file order. extractPrepackageResources skips any
	 * component an application lists that is not in here.
	 */
	private List componentNames = new ArrayList();
	private List applicationNames = new ArrayList();

	/**
	 * The next three fields stay null unless initialize finds a component named WorkbenchComponent
	 * or WorkbenchResource, matched case-insensitively.
	 */
	private String workbenchVersion = null;
	private JSONObject workbenchComponent = null;
	private JSONObject workbenchResource = null;

	private static final String componentsKey = "components";
	private static final String applicationsKey = "applications";

	private static final String PREPACKAGE_FILE_NAME = "prepackage.json";
	
	/**
	 * extracting is set around an extraction run. extractLock is held for the whole run, so a
	 * reader that synchronizes on it waits for a run in progress.
	 */
	private boolean extracting = false;
	private Object extractLock = new Object();

	/**
	 * Maps "name_version" keys to the absolute path of the extracted folder. A finished run
	 * replaces the whole table rather than adding to it.
	 */
	private Hashtable extractedResources = new Hashtable();
	
	private void initialize()
	{
		JSONObject prepackage = null;

		if(prepackageJson == null)
		{
			try
			{
				logger.debug("PrepackageDefReader : initialize() : reading prepackage.json...");

				// The asset is read on each attempt until prepackageJson is non-null. A blank file
				// returns below before anything is cached, so the next call retries.
				InputStream is = Application.getContext().getAssets().open(PREPACKAGE_FILE_NAME);
				String data = FileUtils.readFileStringData(is, logger);
				if(StringUtil.isBlankOrNull(data))
				{
					logger.error("PrepackageDefReader : initialize() : *** prepackage.json is missing from application assets ***");
					return;
				}
				prepackage = new JSONObject(data);
				// Must run before the arrays are read so every component carries impl_version. If
				// the JSON has no components array, the exception lands in the catch below, and
				// the parsed object is still cached with empty name lists.
				prepackage = checkImplVersions(prepackage);

				// optString yields an empty string, not null, when "version" is absent.
				prepackageVersion = prepackage.optString("version");

				JSONArray components = prepackage.optJSONArray(componentsKey);

				// A missing components or applications array makes length() throw, which ends
				// reading at the catch below. Names gathered before that point remain.
				for(int i=0; i<components.length(); i++)
				{
					String name = components.optJSONObject(i).optString("name");

					if(name.equalsIgnoreCase("WorkbenchComponent"))
					{
						workbenchComponent = components.optJSONObject(i);
						workbenchVersion = components.optJSONObject(i).optString("version");
					}
					else if(name.equalsIgnoreCase("WorkbenchResource"))
					{
						workbenchResource = components.optJSONObject(i);
						String version = components.optJSONObject(i).optString("version");
					}

					// Workbench entries are added too, so componentNames holds every component
					// name, duplicates included.
					componentNames.add(name);
				}

				JSONArray applications = prepackage.optJSONArray(applicationsKey);

				for(int i=0; i<applications.length(); i++)
				{
					String name = applications.optJSONObject(i).optString("name");
					applicationNames.add(name);
				}
			}
			catch(Exception ex)
			{
				logger.error("PrepackageDefReader : initialize() : reading prepackage.json...exception %s", ex, new Object[0]);
				logger.error(ex);
			}

			logger.debug("PrepackageDefReader : initialize() : reading prepackage.json...done");

			// Whatever was parsed before an exception is cached here, possibly null, and later
			// calls then skip reading.
			prepackageJson = prepackage;
		}
	}

	/**
	 * Returns the WorkbenchComponent version from prepackage.json.
	 *
	 */

	public final String getWorkbenchVersion()
	{
		// Whichever getter runs first triggers the one read of prepackage.json, and later getters
		// reuse the cached fields.
		initialize();
		return workbenchVersion;
	}

	/**
	 * Returns the WorkbenchComponent version from prepackage.json.
	 *
	 */

	private String readWorkbenchVersion()
	{
		// Gives the same value as getWorkbenchVersion.
		initialize();
		return workbenchVersion;
	}

	/**
	 * Returns the WorkbenchComponent entry from prepackage.json.
	 *
	 */
	private JSONObject getWorkbenchComponent()
	{
		initialize();
		// Null when no component is named WorkbenchComponent.
		return workbenchComponent;
	}

	/**
	 * Returns the WorkbenchResource entry from prepackage.json.
	 *
	 */

	private JSONObject getWorkbenchResource()
	{
		initialize();
		// Null when no component is named WorkbenchResource.
		return workbenchResource;
	}

	/**
	 * This to get prepackage json object
	 *
	 */

	public final JSONObject getPrepackageJson()
	{
		initialize();
		// Null when the asset was blank or failed to parse.
		return prepackageJson;
	}

	/**
	 * This to get prepackage version
	 *
	 */

	public final String getPrepackageVersion()
	{
		initialize();
		// Empty when the JSON has no version key. Null when reading failed before that key.
		return prepackageVersion;
	}

	/**
	 * This will check if this prepackage resource exists and
	 * return the component/app obj if exists otherwise null.
	 * The resource can be a component or an application.
	 *
	 */

	public final JSONObject findPrepackagedEntry(String name, String version, boolean isApplication)
	{
		JSONObject ret = null;
		logger.debug("PrepackageDefReader : isPrepackagedResourceExist() : begin : resourceName=%s version=%s isApplication=%s", name, version, isApplication);
		
		initialize();

		// Without parsed JSON the method returns null and logs nothing further.
		if(prepackageJson != null)
		{
			try
			{
				if(isApplication)
				{
					JSONArray applications = prepackageJson.optJSONArray(applicationsKey);

					if(applications != null && applications.length() > 0)
					{
						for(int i=0; i<applications.length(); i++)
						{
							JSONObject e = applications.optJSONObject(i);

							if(e != null)
							{
								String appName = e.optString("name");
								String appVersion = e.optString("version");

								// The name must match case-insensitively, and
								// VersionUtils.compareVersion must report the versions equal. For
								// example, "Maps" with "1.2" finds
								// {"name":"maps","version":"1.2"}. The first such entry wins.
								if(name != null && appName != null && name.equalsIgnoreCase(appName))
								{
									int result = VersionUtils.compareVersion(version, appVersion);

									if(result == 0)
									{
										ret = e;
										break;
									}
								}
							}

						}
					}
				}
				else
				{
					JSONArray components = prepackageJson.optJSONArray(componentsKey);

					if(components != null && components.length() > 0)
					{
						for(int i=0; i<components.length(); i++)
						{
							JSONObject e = components.optJSONObject(i);

							if(e != null)
							{
								String componentName = e.optString("name");
								String componentVersion = e.optString("version");

								if(name != null && componentName != null && name.equalsIgnoreCase(componentName))
								{
									// Same rule as for applications: case-insensitive name plus an
									// exact version match, with the first hit returned.
									int result = VersionUtils.compareVersion(version, componentVersion);

									if(result == 0)
									{
										ret = e;
										break;
									}
								}
							}

						}
					}
				}
			}
			catch(Exception e)
			{
				// A failure during the scan is logged, and the method then returns whatever was
				// found before it, usually null.
				logger.debug("PrepackageDefReader : isPrepackagedResourceExist(): checking resource = %s, version=%s  exception = %s", name, version, e);
				logger.error(e);
			}

			boolean isExist = ret != null;
			logger.debug("PrepackageDefReader : isPrepackagedResourceExist() : end : isExist=%s", isExist);
		}
		return ret;
	}

	/**
	 * This is to extract a prepackage resource from the prepackage.zip asset
	 * into the prepackage temporary storage folder.
	 * The return value is the file path, null otherwise. 
	 * resource includes: jar, zip, png etc and any file that exists in the 
	 * prepackage archive.
	 *
	 */

	public final String extractPrepackageResource(String resource)
	{
		ZipInputStream zin = null;
		InputStream jis = null; 
		String ret = null;
		
		logger.debug("PrepackageDefReader : getPrepackageResource() : begin : resource = %s", resource);
		
		// A blank name returns null without opening the archive, which is how a missing icon_url
		// ends up here.
		if(resource == null || resource.trim().equals(""))
		{
			return ret;
		}

		try
		{
			// The archive is streamed from the start on every call. Asking for several resources
			// means several full scans.
			jis = Application.getContext().getAssets().open("prepackage.zip");
			zin = new ZipInputStream(jis);

			while(true)
			{
				ZipEntry e = zin.getNextEntry();

				if(e == null)
				{
					break;
				}

				// The resource must equal the entry's full path inside the archive, ignoring case.
				// Directory entries never match.
				if(!e.isDirectory() && e.getName().equalsIgnoreCase(resource))
				{
					FileOutputStream out = null;

					try
					{
						logger.debug("PrepackageDefReader : getPrepackageResource() : resource %s found in prepackage. extracting...", e.getName());

						// The file keeps the entry's own name under the temporary storage path and
						// replaces any file already there. An entry name with folders needs those
						// folders to exist, or the open fails.
						File resourceFile = new File(PathUtils.getPrepackageTemporaryStoragePath(), e.getName());

						out = new FileOutputStream(resourceFile);

						byte[] buf = new byte[2048];
						int len;

						// zin.read returns -1 at the end of the current entry, not the whole
						// archive, so only this entry is copied.
						while((len = zin.read(buf)) != -1)
						{
							out.write(buf, 0, len);
						}

						// ret is set only after the whole entry is copied, and the break ends the
						// scan at the first successful copy.
						ret = resourceFile.getPath();

						logger.debug("PrepackageDefReader : getPrepackageResource() : resource %s found in prepackage. extracting...done : %s", e.getName(), ret);
						break;
					}
					catch(Exception ex)
					{
						// A failed copy is only logged. The loop goes on scanning, so a later
						// entry with the same name can still be extracted.
						logger.error("PrepackageDefReader : getPrepackageResource() : failed to unzip prepackage resource : %s  exception %s", resource, ex);
					}
					finally
					{
						if(out != null)
						{
							try{ out.close(); }catch(Exception ex){}
						}
						try{ zin.closeEntry(); }catch(Exception ex){}
					}
				} 
			}
		}
		catch(Exception e)
		{
			logger.error("PrepackageDefReader : getPrepackageResource() : reading prepackage resource exception %s", e, new Object[0]);
			logger.error(e);
		}
		finally
		{
			if(zin != null)
			{
				try{ zin.close(); }catch(Exception e){}
			}
			if(jis != null)
			{
				try
				{ 
					jis.close(); 
				}
				catch(Exception e)
				{
				}
			}
		}
		
		// Non-null only when an entry was fully written. Otherwise the not-found message is logged
		// and null returned.
		if(ret != null)
		{
			return ret;
		}
		
		logger.debug("PrepackageDefReader : getPrepackageResource() : end  : resource = %s not found in prepackage.", resource);

		return null; 
	}

	/**
	 * A valid application has a name and a version. When the icon named by
	 * icon_url is found in the prepackage it is embedded as icon_data.
	 * Throws when the name or version is missing.
	 */

	public final boolean validateApplication(JSONObject appconf) throws Exception
	{
		logger.debug("PrepackageDefReader : validateApplication() : begin");

		// org.json getString throws when the key is missing, so an absent name or version fails
		// here, before the blank check below.
		String name = appconf.getString("name");
		String version = appconf.getString("version");

		if(StringUtil.isBlankOrNull(name) || StringUtil.isBlankOrNull(version))
		{
			logger.debug("PrepackageDefReader: validateApplication :: Either App name or version is blank.");

			throw new Exception("Either App name or version is blank.");
		}
		String icon_url = appconf.optString("icon_url");
		String icon_data_key = "icon_data";

		// A missing icon_url gives an empty string, which extractPrepackageResource answers with
		// null, leading to the warning.
		String tempIconFilePath = extractPrepackageResource(icon_url);

		if(tempIconFilePath == null || !FileUtils.isFileExist(tempIconFilePath))
		{
			logger.warn("PrepackageDefReader: validateApplication() :: ---------------Warning-------------------------");
			logger.warn("PrepackageDefReader: validateApplication() :: Prepackage application icon is missing  : appName=%s icon_url=%s", name, icon_url);
			logger.warn("PrepackageDefReader: validateApplication() :: ---------------Warning-------------------------");
		}
		else
		{
			byte[] iconData = FileUtils.readFile(tempIconFilePath, logger);
			
			if(iconData != null)
			{
				String base64 = Base64.encode(iconData);
				// The icon bytes are always labelled as PNG, whatever the file holds. appconf is
				// changed in place, so the caller sees icon_data.
				appconf.putOpt(icon_data_key, "data:image/png;base64," + base64);
			}
		}

		logger.debug("PrepackageDefReader : validateApplication() : end : isValid=true");

		// Never returns false. An invalid application surfaces only as an exception.
		return true;
	}



	/**
	 * A valid component has a name, a version and an existing zip/jar file;
	 * the jar manifest is validated except for type=CUEME_RESOURCE_MODULE.
	 */

	public final boolean validateComponent(JSONObject compconf, String jarLocation) throws Exception
	{
		logger.debug("PrepackageDefReader : validateComponent() : begin");

		// Missing name or version keys throw from getString. Blank values are rejected by the
		// checks below in this order: name, version, path, file existence.
		String name = compconf.getString("name");
		String version = compconf.getString("version");
		String type = compconf.optString("type");

		if(StringUtil.isBlankOrNull(name))
		{
			throw new Exception("Prepackage Component name is null/empty.");
		}
		if(StringUtil.isBlankOrNull(version))
		{
			throw new Exception("Prepackage Component version is null/empty.");
		}
		if(StringUtil.isBlankOrNull(jarLocation))
		{
			throw new Exception("Prepackage Component zip/jar path is null/empty.");
		}
		
		File f = new File(jarLocation);

		if(!f.exists())
		{
			throw new Exception("Prepakcage component zip/jar file not found at " + jarLocation);
		}

		// Any type other than CUEME_RESOURCE_MODULE, including none, goes through manifest
		// validation. Resource modules only need the file to exist.
		if(StringUtil.isBlankOrNull(type) || !type.equalsIgnoreCase("CUEME_RESOURCE_MODULE"))
		{
			logger.debug("PrepackageDefReader : validateComponent() : validating component/module jar manifest...");
			JarUtils.validateManifest(name, version, f.getPath(), logger);
			logger.debug("PrepackageDefReader : validateComponent() : validating component/module manifest...done");
		}

		logger.debug("PrepackageDefReader : validateComponent() : end : isValid=true");

		return true;
	}

	private JSONObject checkImplVersions(JSONObject prepackage)
	{
		// The array is assumed present. A missing array throws out of this method into
		// initialize's catch.
		JSONArray comps = prepackage.optJSONArray(componentsKey);

		for(int i = 0; i < comps.length(); i++)
		{
			try
			{
				// Each entry is handled in its own try, so an entry that is not an object or lacks
				// "version" is logged and the rest are still filled.
				JSONObject comp = comps.getJSONObject(i);
				String version = comp.getString("version");
				String impl_version = comp.optString("impl_version");

				if(StringUtil.isBlankOrNull(impl_version))
				{
					// For example, {"version":"2.0"} becomes
					// {"version":"2.0","impl_version":"2.0"}. The object is changed in place and
					// returned as the same instance.
					comp.put("impl_version", version);
				}
			}
			catch(Exception e)
			{
				logger.error("checkImplVersion: Unable to read prepackage.json", e, new Object[0]);
			}
		}

		return prepackage;
	}

	private boolean isExtracting()
	{
		logger.debug("PrepackageDefReader : isExtracting() : begin");
		boolean ret = false;
		// Blocks while extractPrepackageResources holds extractLock.
		synchronized(extractLock)
		{
			ret = this.extracting;
		}
		logger.debug("PrepackageDefReader : isExtracting() : end");
		return ret;
	}

	private boolean isResourceExtracted(String resource, String version)
	{
		boolean ret = false;
		
		// Called for its wait on extractLock: a lookup started during an extraction run waits for
		// that run to release the lock.
		boolean extracting = isExtracting();
		
		if(!StringUtil.isBlankOrNull(resource) && !StringUtil.isBlankOrNull(version))
		{
			// Keys are trimmed name, underscore, trimmed version. For example, "Maps" and " 1.2 "
			// give "Maps_1.2", matching what extraction stores for name Maps, version 1.2.
			String key = resource.trim() + "_" + version.trim();
			
			if(extractedResources.containsKey(key))
			{
				ret = true;
			}
		}
		return ret;
	}

	public final String getExtractedResourcePath(String resource, String version)
	{
		boolean extracting = isExtracting();
		
		boolean isExtracted = false;
		
		// Blank name or version gives null without touching the table.
		if(!StringUtil.isBlankOrNull(resource) && !StringUtil.isBlankOrNull(version))
		{
			String key = resource.trim() + "_" + version.trim();
			
			if(extractedResources.containsKey(key))
			{
				isExtracted = true;
			}
		}
		
		String ret = null;
		
		if(isExtracted)
		{
			String key = resource.trim() + "_" + version.trim();
			// The value is the absolute folder path recorded by the last extraction run, or null
			// if that run did not extract this name and version.
			ret = (String) extractedResources.get(key);
		}
		return ret;
	}

	/**
	 * Extracts the resource components referenced by the prepackaged applications
	 * into the prepackage temporary storage directory, when they were not extracted
	 * before or a newer version is packaged.
	 *
	 */
	public final void extractPrepackageResources()
	{
		logger.debug("PrepackageDefReader : extractPrepackageResources() : begin");
		
		initialize();

		// Nothing is extracted and no state changes when the JSON is missing or lists no
		// applications.
		if(prepackageJson == null)
		{
			logger.error("PrepackageDefReader : extractPrepackageResources() : Unable to read prepackage.json.");
		}
		else if(applicationNames == null || applicationNames.isEmpty())
		{
			logger.error("PrepackageDefReader : extractPrepackageResources() : There are no prepckaged applications defined in prepackage.json.");
		}
		else
		{
			this.extracting = true;
			
			// Results go into a local table and replace the field only after the run. Readers
			// never see a half-filled table, and components skipped as already extracted do not
			// appear.
			Hashtable extractedResources = new Hashtable();

			synchronized(extractLock)
			{
				try
				{
					JSONArray apps = prepackageJson.optJSONArray(applicationsKey);

					if(apps != null && apps.length() > 0)
					{
						for(int ia = 0; ia < apps.length(); ia++)
						{
							JSONObject app = apps.optJSONObject(ia);

							if(app == null)
							{
								continue;
							}

							String appName = app.optString("name");
							String appVersion = app.optString("version");
							
							// The application named WorkbenchApplication is skipped, ignoring case
							// and surrounding spaces.
							if(appName != null && appName.trim().equalsIgnoreCase("WorkbenchApplication"))
							{
								continue;
							}

							logger.error("PrepackageDefReader : extractPrepackageResources() : extracting resources for prepackaged application : %s  %s...", appName, appVersion);

							JSONArray components = app.optJSONArray(componentsKey);

							if(JSONUtils.isNotEmpty(components))
							{
								for(int ic = 0; ic < components.length(); ic++)
								{
									// Entries are cast to String. A non-string entry throws here
									// and is caught by the outer catch, which ends the run for all
									// remaining applications.
									String compName = (String) components.get(ic);

									if(!componentNames.contains(compName))
									{
										continue;
									}

									// When several components share the name, the last one in
									// prepackage.json is used, whatever its version.
									JSONObject comp = findComponentEntry(compName, true);

									if(comp == null)
									{
										continue;
									}

									String compVersion = comp.optString("version");
									String compType = comp.optString("type");
									String className = comp.optString("class_name");

									if(!compType.trim().equalsIgnoreCase("CUEME_RESOURCE_MODULE") && !className.trim().toLowerCase().startsWith("resource://"))
									{
										continue;
									}
									
									try
									{
										File dir = new File(PathUtils.getResourcePath());
										
										// The version marker lives in the resource path, while the
										// extracted files go to temporary storage.
										String prevExtractedVersion = readPreviousExtractedVersion(compName, dir);
										
										boolean extract = false;
										
										if(prevExtractedVersion == null || prevExtractedVersion.trim().equals(""))
										{
											logger.debug("PrepackageDefReader : extractPrepackageResources() : FIRST TIME INSTALLATION : Need to extract resourceComponent : %s %s.", compName, compVersion);
											extract = true;
										}
										else
										{
											// Extraction happens only when the packaged version is
											// newer. For example, packaged "1.3" over marker "1.2"
											// extracts, while "1.2" over "1.2", or an older
											// package, is skipped.
											int comparisonResult = VersionUtils.compareVersion(compVersion, prevExtractedVersion);
	
											if(comparisonResult > 0)
											{
												// Need to extract
												logger.debug("PrepackageDefReader : extractPrepackageResources() : UPGRADED VERSION AVAILABLE : Need to extract resourceComponent : %s %s previousVersion=%s", compName, compVersion, prevExtractedVersion);
												extract = true;
											}
											else
											{
												// Already Extracted once, do nothing
												logger.debug("PrepackageDefReader : extractPrepackageResources() : ALREADY EXTRACTED ONCE : Do nothing now!");
											}
										}
										
										if(extract == false)
										{
											continue;
										}
										
										logger.debug("PrepackageDefReader : extractPrepackageResources() : Extracting resourceComponent : %s %s ...", compName, compVersion);
										// A missing url yields null, which
										// extractPrepackageResource returns as null, so the
										// failure branch below logs it.
										String url = comp.optString("url", null);
										String tempPath = extractPrepackageResource(url);
										
										if(tempPath != null)
										{
											String key = compName + "_" + compVersion;
											
											File fl = new File(PathUtils.getPrepackageTemporaryStoragePath(), key);
											
											if(!fl.exists())
											{
												fl.mkdirs();
											}	
	
											// An exception from unzip skips the marker write and
											// the table entry, so the next run tries again.
											boolean extracted = unzip(new File(tempPath), fl);
	
											logger.debug("PrepackageDefReader : extractPrepackageResources() : Extracting resourceComponent : %s %s ...done : success=%s", compName, compVersion, extracted);
	
											if(extracted == true)
											{
												extractedResources.put(key, fl.getAbsolutePath());
											
												// The marker is written only after a successful
												// unzip. A component listed by two applications is
												// extracted once, because the second check finds the
												// new marker.
												writeExtractedVersion(compName, compVersion, dir);
											}
										}
										else
										{
											logger.error("PrepackageDefReader : extractPrepackageResources() : Extracting resourceComponent : %s %s ...failed : resource not found in prepackage.zip", compName, compVersion);
										}
									}
									catch(Exception e)
									{
										logger.error("PrepackageDefReader : extractPrepackageResources() : Extracting resourceComponent : %s %s ...exception %s", compName, compVersion, e);
										logger.error(e);
									}
								}
							}

							logger.error("PrepackageDefReader : extractPrepackageResources() : extracting resources for prepackaged application : %s  %s ...done", appName, appVersion);
						}
					}
				}
				catch(Exception e)
				{
					logger.error("PrepackageDefReader : extractPrepackageResources() : exception %s", e, new Object[0]);
					logger.error(e);
				}
				catch(Error e)
				{
					logger.error("PrepackageDefReader : extractPrepackageResources() : error %s", e, new Object[0]);
					logger.error(e);
				}
				
				logger.debug("PrepackageDefReader : extractPrepackageResources() : extraction done : notifying.");
				// Wakes any threads waiting on extractLock's monitor. It runs after errors too,
				// since both catches fall through to here.
				this.extractLock.notifyAll();
 			}
			
			logger.debug("PrepackageDefReader : extractPrepackageResources() : end");
			
			this.extracting = false;
			this.extractedResources = extractedResources;
		}
	}
	
	private String readPreviousExtractedVersion(String compName, File componentRepositoryPath)
	{
		String retval = null;
 		
		logger.debug("PrepackageDefReader : readPreviousExtractedPrepackageResourceVersion() : begin : name=%s", compName);

		// One marker file per component, named prepackage_resource_<name>.txt, holding JSON such
		// as {"Maps":"1.2"}.
		String fileName = "prepackage_resource_" + compName + ".txt";
		File fl = new File(componentRepositoryPath, fileName);
		
		if(fl.exists())
		{
			FileInputStream fis = null;
			
			try
			{
				fis = new FileInputStream(fl);
				String data = FileUtils.readFileStringData(fis, logger);
				
				if(!StringUtil.isBlankOrNull(data))
				{
					JSONObject json = new JSONObject(data.trim());
					// Returns null when the file is missing, blank, not valid JSON, or has no key
					// for this name. The caller treats all of these as a first installation.
					retval = json.optString(compName, null);
				}
			}
			catch(Exception e)
			{
				logger.error("PrepackageDefReader : readPreviousExtractedPrepackageResourceVersion() : exception : %s" + e);
				logger.error(e);
			}
			finally
			{
				FileUtils.closeQuitely(fis, logger);
			}
		}
		
		logger.debug("PrepackageDefReader : readPreviousExtractedPrepackageResourceVersion() : end : %s  %s ", compName, retval);
		
		return retval;
	}
	
	private String writeExtractedVersion(String compName, String version, File componentRepositoryPath)
	{
		logger.debug("PrepackageDefReader : writeExtractedPrepackageResourceVersion() : begin : %s %s", compName, version);
		
		String fileName = "prepackage_resource_" + compName + ".txt";
		File fl = new File(componentRepositoryPath, fileName);
		
		FileOutputStream fos = null;
		
		try
		{
			JSONObject json = new JSONObject();
			// The file is rewritten with a single key, replacing any earlier version.
			json.put(compName, version);
			
			fos = new FileOutputStream(fl);
			fos.write(json.toString().getBytes());
			fos.flush();
			fos.close();
		}
		catch(Exception e)
		{
			logger.error("PrepackageDefReader : writeExtractedPrepackageResourceVersion() : exception : %s" + e);
			logger.error(e);
		}
		finally
		{
			FileUtils.closeQuitely(fos, logger);
		}
		
		logger.debug("PrepackageDefReader : writeExtractedPrepackageResourceVersion() : end : %s %s", compName, version);
		
		// The result is always null. Write failures are only logged, so the next run sees the old
		// or no marker and extracts again.
		return null; 
	}

	private boolean unzip(File input, File destinationPath) throws Exception
	{
		InputStream in = null;
		logger.debug("PrepackageDefReader : unzip() : begin : input=%s  destination=%s", input, destinationPath);
		ZipFile extractedFile = new ZipFile(input);

		Enumeration<? extends ZipEntry> entries = extractedFile.entries();

		while(entries.hasMoreElements())
		{
			String entryName = null;
			try
			{
				ZipEntry entry = entries.nextElement();
				entryName = entry.getName();

				logger.debug("PrepackageDefReader : unzip() : extracting %s...", entryName);
				// Each entry's relative path is resolved under destinationPath. Directory entries
				// only create folders.
				File unzippedPath = new File(destinationPath, entryName);

				if(entry.isDirectory()) 
				{
					if(!unzippedPath.exists()) 
					{
						unzippedPath.mkdirs();
					}
				}
				else
				{
					if(!unzippedPath.getParentFile().exists()) 
					{
						unzippedPath.getParentFile().mkdirs();
					}
					in = extractedFile.getInputStream(entry);

					// Entries resolving outside the destination folder are skipped
					if(unzippedPath.getCanonicalPath().startsWith(destinationPath.getCanonicalPath())) 
					{
						FileUtils.writeToFile(in, unzippedPath, logger);
					}
					else 
					{
						logger.error("FileUtil unzip :: zip Path Traversal Vulnerability error. for unzipped path %s with parent folder %s", unzippedPath.getCanonicalPath(), destinationPath);
					}

					logger.debug("PrepackageDefReader : unzip() : extracting %s...done", entryName);
				}
			}
			catch(Exception e)
			{
				logger.error("PrepackageDefReader : unzip() : extracting %s...exception %s", entryName, e);
				try{ extractedFile.close(); }catch(Throwable t){}
				// The archive is closed before rethrowing, so the caller's catch handles the
				// failure and no later entries are written.
				throw e;
			}
			finally
			{
				FileUtils.closeQuitely(in, logger);
			}
		}

		try{ extractedFile.close(); }catch(Throwable e){}

		logger.debug("PrepackageDefReader : unzip() : end");

		// Reaching here means every entry was processed, so true is the only value returned.
		// Failures arrive as exceptions.
		return true;
	}

	// Returns the last component entry with the given name, ignoring its version
	private JSONObject findComponentEntry(String name, boolean isApplication)
	{
		initialize();
		
		JSONObject result = null;
		
		JSONArray e = null;
		
		// Relies on prepackageJson being non-null. extractPrepackageResources, its caller here,
		// checks that before the loop.
		e = prepackageJson.optJSONArray(componentsKey);

		if(e != null && e.length() > 0)
		{
			for(int i=0; i<e.length(); i++)
			{
				JSONObject component = e.optJSONObject(i);

				if(component != null)
				{
					String componentName = component.optString("name");
					String componentVersion = component.optString("version");

					if(name != null && componentName != null && name.equalsIgnoreCase(componentName))
					{
						// No break: a later match overwrites an earlier one, so the last entry
						// with the name wins.
						result = component;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Deletes the folders extracted by the resource extraction.
	 *
	 */
	public final boolean cleanupExtractedResources()
	{
		logger.debug("PrepackageDefReader : extractPrepackageResources() : begin");
	
		// Only folders recorded by the last extraction run are deleted. Components skipped as
		// already extracted are left in place.
		if(extractedResources == null || extractedResources.size() <= 0)
		{
			logger.debug("PrepackageDefReader : cleanupExtractedPrepackageResources() : no extracted folders to cleanup.");
		}
		else
		{
			Enumeration enu = extractedResources.keys();
			
			while(enu.hasMoreElements())
			{
				String key = (String) enu.nextElement();
				
				String folderPath = (String) extractedResources.get(key);
				
				if(folderPath == null || folderPath.trim().equals(""))
				{
					continue;
				}
				
				try
				{
					File fl = new File(folderPath);
					
					// Blank or already-removed paths are skipped, and a failed delete is logged
					// without stopping the loop over the other folders.
					if(!fl.exists())
					{
						continue;
					}
					
					logger.debug("PrepackageDefReader : cleanupExtractedPrepackageResources() : deleting %s...", folderPath);
					
					FileUtils.deleteDirectory(fl);
					
					logger.debug("PrepackageDefReader : cleanupExtractedPrepackageResources() : deleting %s...done", folderPath);
 				}
				catch(Exception e)
				{
					logger.error("PrepackageDefReader : cleanupExtractedPrepackageResources() : deleting %s...exception %s", folderPath, e);
				}
			}
		}
		
		logger.debug("PrepackageDefReader : cleanupExtractedPrepackageResources() : end");
	
		// Returns false whether or not folders were deleted. The table itself is left unchanged.
		return false;
	}

}
