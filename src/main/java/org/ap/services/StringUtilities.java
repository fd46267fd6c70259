/*
 * Turns a byte count into text with at most one decimal, dividing by 1024 up to TB: 1536 gives 1.5
 * KB and 500 gives 500 bytes.
 */
package org.ap.services;

import java.text.DecimalFormat;

public class StringUtilities {
	
	final static String[] UNITS = { "bytes", "KB", "MB", "GB", "TB" };
	
	public static String getPrettyBytes(long bytes) {
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#").format(value) + " " + UNITS[unit];
	}
}
