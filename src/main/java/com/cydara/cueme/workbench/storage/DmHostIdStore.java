/*
 * Keeps an encrypted host identifier in a workspace file, and moves user data from a sandbox
 * folder into the user base folder once. The key given to the constructor is used both to encrypt
 * on save and to decrypt on read, so a value reads back only under the same key. A marker file
 * guards the migration: when it is present, later calls skip the copy. Failures are logged through
 * the given logger and not thrown, so callers learn of them only through a false or null result.
 */
package com.cydara.cueme.workbench.storage;

import com.cydara.cueme.workbench.xmlentity.CryptoUtils;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.File;

public final class DmHostIdStore {

	private static String QUERIES_XML_FILE = "queries.xml";

	private static String DM_HOST_FILE = "dmhost.dat";

	private static String MIGRATION_DONE_FILE = "user_sandbox_migration_done.dat";
	
	/**
	 * Names skipped during migration, compared ignoring case; the marker file name is listed so
	 * that a marker among the scanned entries is not moved.
	 */
	private static String[] EXCLUDED_FOLDERS = {"dbstore", "temp", "Cookie", "data", MIGRATION_DONE_FILE };

	private byte[] key = null;

	private Logger logger = null;

	public DmHostIdStore(byte[] masterKey, Logger logger) {
		key = masterKey;
		this.logger = logger;
	}

	/**
	 * Saves encrypted DM hostId
	 */
	public final boolean saveDmHostId(String dmHostId) {
		boolean bRet = false;

		try {

			
			// A blank id writes nothing and the method returns false, as it also does when the
			// write reports failure or throws.
			if ( !StringUtil.isBlank(dmHostId) ){
				bRet = FileUtils.writeToFile(PathUtils.getWorkspacePath() + "/" + DM_HOST_FILE, 
						CryptoUtils.encryptText(key, dmHostId) ,logger );
			}
			
		} catch (Exception ex) {
			
			logger.error("ContainerStorage : saveDMHostId() :  exception %s", ex);			
		}

		return bRet;
	}

	/**
	 * Gets DM hostId in decrypted form
	 */
	public final String readDmHostId() {
		String dmHostId = null;
		try {
			
			byte[] data = FileUtils.readFile(PathUtils.getWorkspacePath() + "/" + DM_HOST_FILE
					,logger );
			// When readFile gives no data the result stays null, and an exception during reading
			// or decryption also leaves null.
			if (data != null) {
				dmHostId = CryptoUtils.decryptText(key, data);
			}

		} catch (Exception ex) {
			
			logger.error("ContainerStorage : readDMHostId() :  exception %s", ex);			
		}

		return dmHostId;
	}
	
	
	private static boolean isMigrationDone(){
		return FileUtils.isFileExist(PathUtils.getUserBasePath() + "/" + MIGRATION_DONE_FILE);
	}

	
	/**
	 * Migrate data from user_sandbox
	 * 
	 * @param version - sandbox Version
	 */
	public final boolean migrateUserSandbox(String version) {

		boolean migrated = false;
		
		//check if the sandbox is already migrated
		if ( !FileUtils.isFileExist(PathUtils.getUserSandboxPath() + "/" + MIGRATION_DONE_FILE) ){
			
			try{
				
				File userBasePathFile = new File(PathUtils.getUserBasePath());
				File userSBFile = null;
				if ( userBasePathFile.exists() ){
					// The folder scanned is the parent of the user base path; if the base path
					// does not exist nothing is copied, yet the marker is still written below.
					userSBFile = userBasePathFile.getParentFile();
				}
				

				if ( userSBFile != null ){
					if ( userSBFile.exists() ){

						File[] files = userSBFile.listFiles();
						if ( files != null && files.length > 0 ){

							logger.debug("ContainerStorage : migrateUserSandbox() : Migrating user data...");
							
							String fileName = null;

							for ( int i = 0;i<files.length;i++ ){

								File f = files[i];

								fileName = f.getName();

								try {
								// Each entry is copied into the base folder under the same name
								// and only then deleted, so a copy that throws leaves the source
								// in place; the failure is logged and the loop goes on with the
								// next entry.
								if ( !isExcludedFolder(fileName) ){
									FileUtils.copyFolder(f, new File( userBasePathFile, fileName) ,logger);
									FileUtils.deleteDirectory(f);
								}
								}catch(Exception e ){
									logger.error("ContainerStorage : migrateUserSandbox() : Migrating user data...fileName=%s, exception %s", f.getName(), e);
									logger.error(e);
								}


							}
							
							logger.debug("ContainerStorage : migrateUserSandbox() : Migrating user data...done");


						}
					}
				}
				
				logger.debug("ContainerStorage : migrateUserSandbox() : Migrating user data done. commiting check file...");
				//write to mark migration is done
				FileUtils.writeToFile(PathUtils.getUserSandboxPath() + File.separator + MIGRATION_DONE_FILE, 
						(version != null ? version.getBytes() : "3.500.0.0".getBytes()), logger);

				logger.debug("ContainerStorage : migrateUserSandbox() : Migrating user data done. commiting check file...done");
				
				// True means the pass reached the end, even if single entries failed or no entries
				// were found.
				migrated = true;

			}catch(Exception ex){

				logger.error("ContainerStorage : migrateUserSandbox() : exception %s ", ex);			

				logger.error(ex);
			}
			
	
	
		}else{
			logger.debug("ContainerStorage : migrateUserSandbox() : Migration is already done.");
			
		}


		return migrated;

	}
	
	

	private static boolean isExcludedFolder(String folder){
		
		boolean ret = false;
		
		if ( !StringUtil.isBlank(folder) ){
			if ( EXCLUDED_FOLDERS != null && EXCLUDED_FOLDERS.length > 0 ){
				for ( int i= 0;i<EXCLUDED_FOLDERS.length;i++ ){
					// Blank names are never excluded; for example "TEMP" matches "temp" and is
					// left in place.
					if ( StringUtil.equalsIgnoreCase(EXCLUDED_FOLDERS[i], folder)  ){
						ret = true;
						break;
					}
				}
			}
		}
		
		return ret;
	}
}
