/*
 * Cuts a bundle symbolic name at its first ';', e.g. "a.b;x=y" becomes "a.b". Null passes through.
 */
package com.cydara.mmi.util;

public class PluginUtils {	
	public static String extractBundleName(String symbolicName){
		if(symbolicName!=null && symbolicName.indexOf(";")!=-1){
			symbolicName = symbolicName.substring(0,symbolicName.indexOf(";"));
		}
		return symbolicName;
	}
}
