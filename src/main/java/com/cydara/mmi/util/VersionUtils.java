/*
 * Compares two version strings by breaking each into three integer parts (major, minor, patch) and
 * one text part, then comparing them in that order. compareVersion returns a negative, zero or
 * positive int in the manner of Comparable. Any part that is missing or cannot be parsed keeps its
 * default of 0 or "".
 */
package com.cydara.mmi.util;

import java.util.StringTokenizer;

/**
 * Utility class used to compare versions
 * 
 *
 */
public class VersionUtils {
	
    private static Object[] parseVersionParts(String v) 
    {
         String jarExt = ".jar";
         // A trailing ".jar" is removed first so it is not read as a version token; for example,
         // "2.1.jar" parses as 2, 1, 0, "".
         if (v.endsWith(jarExt)) 
        	 v = v.substring(0, v.length() - jarExt.length());             

          //[0] major, [1] minor, [2] patch, [3] extraVersion
          Object[] versionParts = new Object[] { new Integer(0), new Integer(0), new Integer(0), ""};
          String sep = ".";

          StringTokenizer st = new StringTokenizer(v, sep);

          // Tokens after the fourth are ignored, and StringTokenizer skips empty segments, so
          // "1..2" reads as 1, 2, 0, "".
          for (int i = 0; i < versionParts.length && st.hasMoreTokens(); i++)         
          {
              String token = st.nextToken();
              if (i < 3) {
                  // major, minor or patch version
                  try {
                      // A non-numeric token ends parsing, so "1.x.3" gives 1, 0, 0, "".
                      versionParts[i] = new Integer(token);
                  } catch (Exception e) {
                      // invalid version
                      break;
                  }
              }
              else
                // extra version
            	  versionParts[i] = token; 
              
          }
          
          return versionParts;
    }

    public static int compareVersion(String v1, String v2) 
    {
          Object[] v1Parts = parseVersionParts(v1);
          Object[] v2Parts = parseVersionParts(v2);
          
          int result;

          //compare major
          result = ((Integer) v1Parts[0]).compareTo((Integer) v2Parts[0]);
          
          if (result == 0)
          {
              // check minor
              result = ((Integer) v1Parts[1]).compareTo((Integer) v2Parts[1]);
              if (result == 0)
              {
                  // check patch
                  result = ((Integer) v1Parts[2]).compareTo((Integer) v2Parts[2]);
                  // The extra part is compared lexically, so "beta" sorts after "alpha" and "10"
                  // sorts before "9".
                  if (result == 0)
                  {
                      // compare extra version
                      result = ((String) v1Parts[3]).compareTo((String) v2Parts[3]);
                  }
              }
          }        
          
          // result < 0 if v1 < v2
          // result > 0 if v1 > v2
          // result == 0 if v1 == v2
          return result;
    }
}
