/*
 * Returns the current local time as a fixed-width 17-digit string, year through milliseconds,
 * which sorts in time order as text.
 */
package com.torrodor.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendStyleHandle {
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.TRADITIONAL_CHINESE);
	
	public String GetTimeString()
	{
		Date dt = new Date(); 
		return formatter.format(dt);
	}
}
