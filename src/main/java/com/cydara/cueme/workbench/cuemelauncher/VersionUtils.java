/*
 * Compares version strings of the form major.minor.patch.qualifier, optionally ending in ".jar",
 * with a compareTo-style negative, zero or positive result. Each string is split into three
 * Integers and a String, which are compared in order.
 */
package com.cydara.cueme.workbench.cuemelauncher;

import java.util.StringTokenizer;

/**
 * 
 * Version Utils class to parse and compare version strings.
 * 
 */
public class VersionUtils
{
	public static int compareVersion(final String leftString, final String rightString)
	{
		Object[] left = getVersionElements(leftString);
		Object[] right = getVersionElements(rightString);

		return compareVersion(left, right);
	}

	private static int compareVersion(final Object[] left, final Object[] right)
	{
		// The first three parts compare numerically, so 2.10 is newer than 2.9.
		int result = ((Integer) left[0]).compareTo((Integer) right[0]);
		if (result == 0)
		{
			result = ((Integer) left[1]).compareTo((Integer) right[1]);
			if (result == 0)
			{
				result = ((Integer) left[2]).compareTo((Integer) right[2]);
				if (result == 0)
				{
					// The qualifier compares as text, so "10" sorts before "9" and "" before any
					// qualifier.
					result = (left[3]).toString().compareTo((right[3]).toString());
				}
			}
		}
		return result;
	}

	/**
	 * Missing parts default to 0 and "". A non-numeric token among the first three stops parsing
	 * and leaves the rest at their defaults, and tokens after the fourth are ignored. For example
	 * "1.2.x.beta" gives [1,2,0,""] and "2.10.3.rc1.jar" gives [2,10,3,"rc1"].
	 */
	private static Object[] getVersionElements(final String version)
	{
		final String ver = (version.endsWith(".jar")) ? version.substring(0, version.length() - 4) : version;

		Object[] elements = new Object[] { new Integer(0), new Integer(0), new Integer(0), new String("") };

		int i = 0;
		StringTokenizer t = new StringTokenizer(ver, ".");
		while (t.hasMoreTokens() && i < 4)
		{
			String token = t.nextToken();
			try
			{
				if (i < 3)
				{
					elements[i++] = new Integer(token);
				}
				else
					elements[i++] = token;
				continue;
			}
			catch (Exception e)
			{
			}

			break;
		}

		return elements;

	}

}
