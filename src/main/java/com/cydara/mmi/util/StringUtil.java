package com.cydara.mmi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static string helpers. Most of them accept null input instead of throwing.
 */
public class StringUtil {

	public static final String EMPTY = "";

	private static boolean entitiesLoaded = false;
	/**
	 * Maps a named entity to its character code as a decimal string. It is filled on the first
	 * call to unescape.
	 */
	private static final Map entityMap = new HashMap();
	
	/**
	 * Convert a delimited string to List
	 * 
	 * @param sVal-
	 *            Delimited String
	 * @param delimeter
	 *            passed to split string
	 * @return List object
	 */
	public static List convertToList(String sVal, String delimeter) {
		List lVal = new ArrayList();
		if (isNotBlank(sVal)) {
			// String.split treats the delimiter as a regular expression and drops trailing empty
			// pieces, so "a,b,," gives [a, b].
			String[] strArry = sVal.split(delimeter);
			for (String cVal : strArry) {
				lVal.add(cVal);
			}
		}
		return lVal;
	}

	/**
	 * Check if this String is empty, if it is empty return defaultValue, else return this string.
	 * @param string the string to check if empty.
	 * @param defaultValue the value to use if the given string is empty.
	 * @return this, if it is not empty, else defaultValue.
	 */
	public static String defaultIfEmpty(String string, String defaultValue) {
		// Only null or length 0 counts as empty here. "  " is returned unchanged.
		return isEmpty( string ) ? defaultValue : string;
	}

	/**
	 * Check if the given string ends with the given value.
	 * 
	 * @param mainStr-
	 *            This is mainString in which we are checking to see if it
	 *            contains the given ending value.
	 * @param endVal-
	 *            This is the value which may be the ending portion of the
	 *            mainString.
	 * @return true if endValue string ends the mainStr string
	 */
	public static final boolean endsWith(String mainStr,String endVal){
		boolean bCheck = false;

		if(mainStr != null){
			// mainStr is trimmed before the check, so "abc " ends with "c". endVal is not trimmed.
			bCheck = mainStr.trim().endsWith(endVal);
		}//end if

		return bCheck;
	}//end endsWith


	/**
	 * Check two strings to see they are both equal. This is a null friendly check.
	 *
	 * @param x the first string to compare
	 * @param y the second string to compare
	 * @return true if they are equal..false if not
	 */
	public static boolean equals(String x, String y) {
		// Two nulls compare equal. A null and a non-null compare unequal.
		return (x==null)? y == null : x.equals(y);
	}

	/**
	 * Check two strings to see they are equal but allow ignore case. This is a null friendly check.
	 *
	 * @param x the first string to compare
	 * @param y the second string to compare
	 * @return true if they are equal..false if not
	 */
	public static boolean equalsIgnoreCase(String x, String y) {
		return (x==null)? y == null : x.equalsIgnoreCase(y);
	}

	/**
	 * Check if given string is blank or not
	 * 
	 * @param sVal-
	 *            String value which is checked for not null and length
	 * @return true if string is blank
	 */
	public static final boolean isBlank(String sVal){
		return !isNotBlank(sVal);
	}//end isBlank


	/**
	 * Check if given string is blank or null or not
	 * 
	 * @param sVal-
	 *            String value which is checked for not null and length
	 * @return true if string is blank or null
	 */
	public static final boolean isBlankOrNull(String sVal){
		boolean bCheck = true;
		if(sVal != null){
			sVal = sVal.trim();
			// After trimming, the literal text "null" in any case also counts as blank, e.g. "
			// NULL ".
			if(sVal.length() > 0 && !sVal.toLowerCase().equals("null")){
				bCheck = false;
			}//end if
		}//end if
		return bCheck;
	}//end isBlankOrNull

	/**
	 * Checks if a String is empty ("") or null.
	 * 
	 * @param string the String to check.
	 * @return true if the String is empty or null, else false.
	 */
	public static boolean isEmpty(String string) {
		return ((string == null) || (string.length() == 0));
	}


	/**
	 * Check if given string is not null and length greater then 0.
	 * 
	 * @param sVal- String value which is checked for not null and length
	 * @return true if string is not blank
	 */
	public static final boolean isNotBlank(String sVal){
		boolean bCheck = false;

		// A whitespace-only string counts as blank.
		if(sVal != null && sVal.trim().length() > 0){
			bCheck = true;
		}

		return bCheck;
	}//end isNotBlank

	/**
	 * A null iterator gives null and an empty one gives "". Null elements add nothing, but their
	 * separator is still written, so [a, null, b] gives "a,,b".
	 */
	public static String join(final Iterator iterator, final char separator) {
		// handle null, zero and one elements before building a buffer
		if (iterator == null) {
			return null;
		}
		if (!iterator.hasNext()) {
			return StringUtil.EMPTY;
		}
		final Object first = iterator.next();
		if (!iterator.hasNext()) {
			return Objects.toString(first, StringUtil.EMPTY);
		}
		// two or more elements
		final StringBuilder buf = new StringBuilder(256); // Java default is 16, probably too small
		if (first != null) {
			buf.append(first);
		}
		while (iterator.hasNext()) {
			buf.append(separator);
			final Object obj = iterator.next();
			if (obj != null) {
				buf.append(obj);
			}
		}
		return buf.toString();
	}

	public static String join(final Iterator iterator, final String separator) {
		// handle null, zero and one elements before building a buffer
		if (iterator == null) {
			return null;
		}
		if (!iterator.hasNext()) {
			return StringUtil.EMPTY;
		}
		final Object first = iterator.next();
		if (!iterator.hasNext()) {
			return Objects.toString(first, StringUtil.EMPTY);
		}
		// two or more elements
		final StringBuilder buf = new StringBuilder(256); // Java default is 16, probably too small
		if (first != null) {
			buf.append(first);
		}
		while (iterator.hasNext()) {
			// A null separator joins the elements with nothing between them.
			if (separator != null) {
				buf.append(separator);
			}
			final Object obj = iterator.next();
			if (obj != null) {
				buf.append(obj);
			}
		}
		return buf.toString();
	}	

	/**
	 * Join the elements of given list, using given separator
	 * 
	 * @param list-
	 *            List of Strings
	 * @param separator-
	 *            String used to join elements of List
	 * @return String joined by given separator item string
	 */
	public static String join(List<String> list,String separator){
		// Returns null, not "", for a null or empty list. StringBuffer writes null elements as
		// "null".
		StringBuffer sb = null;

		if (list != null && list.size() > 0) {
			sb = new StringBuffer();
			int max = list.size() - 1;
			for (int i = 0; i < max; i++) {
				sb.append((String)list.get(i)).append(separator);
			}
			sb.append((String)list.get(max));
		}
		return sb != null ? sb.toString() : null;
	}//end join

	/**
	 * Replace all the occurrence of the given string.
	 * 
	 * @param sValue-
	 *            string value used to check and replace occurances
	 * @param subStr-
	 *            sub string to check in sValue
	 * @param replaceWithStr-
	 *            string to use as replacement
	 * @return a string with all occurances of subStr replaced by replaceWithStr
	 */
	public static String replaceAllString(String sValue, String subStr,
			String replaceWithStr) {

		// check to see subStr is in the String sValue
		int index = sValue.indexOf(subStr);

		// if index is -1 then there isn't any string
		// to do a replace with.
		if (index != -1) {
			int startIndex = 0;
			StringBuffer returnValue = new StringBuffer();

			// continue to re-index until all occurrences
			// have been replaced.
			while (index != -1) {
				returnValue.append(sValue.substring(startIndex, index));
				returnValue.append(replaceWithStr);
				// The search resumes after the replaced match, so matches never overlap: ("aaa",
				// "aa", "b") gives "ba".
				startIndex = index + subStr.length();
				index = sValue.indexOf(subStr, startIndex);
			}

			// check to see that the rest of the string is
			// appended
			if (startIndex <= sValue.length()) {
				returnValue.append(sValue.substring(startIndex, sValue.length()));
			}//end if

			sValue = returnValue.toString();
		}

		return sValue;
	}//end replaceAllString


	/**
	 * Split string on the given delimeter
	 * 
	 * @param sVal-
	 *            String value to process
	 * @param delimeter-
	 *            string delimeter used to split sVal
	 * @return String array with parts of string splitted
	 */
	public static String[] split(String sVal, String delimeter){
		// This empty array is returned on any failure, including a null sVal.
		String[] sReturn = new String[0];

		try {
			//create an arraylist to hold the split values
			List lValues = new ArrayList();

			int start = 0;
			int index = sVal.indexOf(delimeter);

			while (index != -1) {
				//to prevent adding an empty string, check for index
				if(index > start){
					lValues.add(new String(sVal.substring(start,index)));
				}
				start = index+delimeter.length();
				index = sVal.indexOf(delimeter,start);
			}//end while

			lValues.add(new String(sVal.substring(start,sVal.length())));

			sReturn = new String[lValues.size()];
			for(int ii = 0; ii < lValues.size(); ii++){
				sReturn[ii] = lValues.get(ii).toString();
			}//end for
		}catch(Exception e) {/*ignore*/}

		return sReturn;
	}//end split


	/**
	 * Check if given string starts with given substring.
	 * 
	 * @param mainStr-
	 *            This is mainString in which we are checking to see if it
	 *            contains the given starting value.
	 * @param beginVal-
	 *            This is the value which may be the starting portion of the
	 *            mainString.
	 * @return true if beginvValue string begins the mainStr string
	 */
	public static final boolean startsWith(String mainStr,String beginVal){
		boolean bCheck = false;

		if(mainStr != null){
			// mainStr is trimmed before the check. beginVal is not trimmed.
			bCheck = mainStr.trim().startsWith(beginVal);
		}//end if

		return bCheck;
	}//end startsWith

	/**
	 * Return substring b/w the given two substrings in a String(s1).
	 *
	 * @param s1 String - String from which substring is to obtain, s2 and s3.
	 * @param s2 String - start substring b/w which string is to obtain.
	 * @param s3 String - end substring b/w which string is to obtain.
	 * @return String - substring obtained
	 */
	public static String substringBetween(String s1, String s2, String s3) {
		String stringBetween = null;
		if((s1 == null) || (s2 == null) || (s3 == null)) {
			return stringBetween;
		}

		int s2Index = s1.indexOf(s2);
		if (s2Index != -1) {
			// The end marker is searched only after the start marker. ("[a]b]", "[", "]") gives
			// "a".
			int s3Index = s1.indexOf(s3, s2Index + s2.length());

			if (s3Index != -1) {
				stringBetween = s1.substring(s2Index + s2.length(), s3Index);
			}
		}
		return stringBetween;
	}

	/**
	 * Replaces HTML number entities (like &#160;) and the named entities
	 * quot, amp, lt, gt and apos in a string with unicode chars.
	 */
	public static String unescape(String s) {
		String result = s;
		// The map is loaded lazily on first use, with no synchronization.
		if (!entitiesLoaded) {
			entityMap.put("quot", Integer.toString('"'));
			entityMap.put("amp", Integer.toString('&'));
			entityMap.put("lt", Integer.toString('<'));
			entityMap.put("gt", Integer.toString('>'));
			entityMap.put("apos", Integer.toString('\''));
			entitiesLoaded = true;
		}
		if (s != null) {
			StringBuffer buf = new StringBuffer(s.length());
			for (int i = 0; i < s.length(); i++) {
				char current = s.charAt(i);
				if (current == '&') {
					// An '&' with no later ';' is copied literally.
					int semi = s.indexOf(';', i + 1);
					if (semi == -1)
						buf.append(current);
					else {
						String entity = s.substring(i + 1, semi);
						int value = -1;
						if (entity.length() > 1 && entity.charAt(0) == '#') {
							char second = entity.charAt(1);
							// "#x41" is read as hex and "#65" as decimal; both give 'A'.
							try {
								if (second == 'x' || second == 'X') {
									// parse as hex number

									// 16 is radix
									value = Integer.valueOf(entity.substring(2), 16);
								} else {
									// parse as integer number
									value = Integer.parseInt(entity.substring(1));
								}
							} catch (NumberFormatException e) {
								value = -1;
							}
						} else {
							// unknown named entities are kept as they are
							String code = (String) entityMap.get(entity);
							value = code != null ? Integer.parseInt(code) : -1;

						}
						// An unknown named entity is written back as it was, with its '&' and ';'.
						if (value == -1) // &fnord;
						{
							buf.append('&');
							buf.append(entity);
							buf.append(';');
						} else
							buf.append((char) value);
						// Together with the loop's i++, scanning continues just after the ';'.
						i = semi;
					}
				} else {
					buf.append(current);
				}
			}
			result = buf.toString();
		}
		return result;
	}

}
