/*
 * Formats the current system time as year-month-day hours:minutes:seconds.milliseconds text.
 */
package com.evtavik.stbPush.utils;

import java.text.SimpleDateFormat;

public class DateUtil
{
	public static String getCurrentTimeYMDHms_sss()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return sdf.format(System.currentTimeMillis());
	}
}
