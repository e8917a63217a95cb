package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Checks on component jars before they are installed.
 */
public class JarUtils {

	/**
	 * Integrity check of a component jar: its manifest must name the component
	 * (Bundle-SymbolicName, attributes after ';' ignored) and carry the expected Bundle-Version.
	 * Throws when the jar cannot be read, has no manifest, or either value differs.
	 */
	public static void validateManifest(String name, String version, String jarPath, Logger logger) throws Exception {
		JarFile jarFile = new JarFile(jarPath);
		try {
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				throw new Exception("No manifest in " + jarPath);
			}
			Attributes mainAttribs = manifest.getMainAttributes();
			// Any attributes after ';' in the header are dropped before the name is compared.
			String bundleName = PluginUtils.extractBundleName(mainAttribs.getValue("Bundle-SymbolicName"));
			String bundleVersion = mainAttribs.getValue("Bundle-Version");
			// Trimmed so surrounding whitespace in the manifest does not cause a mismatch.
			bundleName = (bundleName != null) ? bundleName.trim() : null;
			bundleVersion = (bundleVersion != null) ? bundleVersion.trim() : null;
			logger.debug("JarUtils : validateManifest() : jar=%s name=%s version=%s manifest name=%s version=%s",
					jarPath, name, version, bundleName, bundleVersion);
			// name and version must be non-null. A missing header reads as null and so counts as a
			// mismatch.
			if (!name.equals(bundleName) || !version.equals(bundleVersion)) {
				throw new Exception("Manifest mismatch in " + jarPath + " : expected " + name + " " + version
						+ ", found " + bundleName + " " + bundleVersion);
			}
		} finally {
			// Closes the jar on every path, including the throws above.
			jarFile.close();
		}
	}
}
