/*
 * Parses "MM/dd/yyyy hh:mm:ss" text into a Date with a new formatter on each call, logging any
 * failure and returning null.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static Date parseDate(String dateStr,Logger logger){
		Date d = null;
		try{
			
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
			d = sdf.parse(dateStr);
		}catch(Exception e){
			logger.error(e);
		}
		return d;
	}
}
