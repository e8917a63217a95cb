/*
 * Answers getName for codes below 256 from an array copied from the parent map on the first
 * lookup, so names added afterwards for those codes are not seen; larger codes go to the parent.
 */
package com.cydara.cueme.workbench.xmlentity;

final class CachedEntityMap extends EntityMap {
	private String [] cache;
	private int cacheSize = 0x100;
	
	@Override
	public final String getName(int code) {
		String ret;
		if (code < cacheSize) {
			String [] e = getCache();
			ret = e[code];
		}else {
			ret = super.getName(code);
		}
		return ret;
	}

	private String[] getCache() {
		if (cache == null) {
			fillCache();
		}
		return cache;
	}

	private void fillCache() {
		cache = new String[cacheSize];
		for (int i = 0, n = cacheSize; i < n; i++) {
			cache[i] = super.getName(i);
		}
	}
}
