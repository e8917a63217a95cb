package com.cydara.cueme.workbench.xmlentity;

import com.cydara.cueme.workbench.service.KeyManager;

/**
 * KeySelector.java <br>
 * Package : com.cydara.cueme.workbench.xmlentity </br>
 * 
 * Helper for selecting encryption keys from the KeyManager.
 */
public final class KeySelector {

	/**
	 * Select user data key based on online/offline flag.
	 */
	public static byte[] selectUserDataKey(String isForOnlineUse, KeyManager km) {
		// Only "1", in any case, selects the online key. Any other value selects the offline key,
		// and null throws NullPointerException.
		return isForOnlineUse.equalsIgnoreCase("1")
				? KeyManager.getUserDataOnlineKey()
				: KeyManager.getUserDataOfflineKey();
	}

	public static byte[] getUserDataKey(KeyManager km) {
		// The offline key is preferred. The online key is used only when the offline key is null.
		return KeyManager.getUserDataOfflineKey()!=null?KeyManager.getUserDataOfflineKey():KeyManager.getUserDataOnlineKey();
	}
	
	/**
	 * Select general data key based on online/offline flag.
	 */
	public static byte[] selectDataKey(String isForOnlineUse, KeyManager km) {
		return isForOnlineUse.equalsIgnoreCase("1")
				? KeyManager.getOnlineResourceKey()
				: KeyManager.getDataKey();
	}

	/**
	 * Get offline data key.
	 */
	public static byte[] getDataKey(KeyManager km) {
		return KeyManager.getDataKey();
	}

	/**
	 * Get default data key.
	 */
	public static byte[] getDefaultDataKey(KeyManager km) {
		// This returns the same key as getDataKey.
		return KeyManager.getDataKey();
	}

}
