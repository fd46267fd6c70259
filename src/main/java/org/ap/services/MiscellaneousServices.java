/*
 * Formats dates as ISO-8601 text in UTC, so new Date(0) becomes 1970-01-01T00:00:00Z, and reports
 * the OS name with its version.
 */
package org.ap.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MiscellaneousServices {
	
	public static String format(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat.format(date);
	}
	
	public static String getOsName() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}
}
