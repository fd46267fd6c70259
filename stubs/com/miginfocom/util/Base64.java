// Stand-in for com.miginfocom.util.Base64, which no package registry serves: only the member that
// the agent calls, handing the work to java.util.Base64.
package com.miginfocom.util;

public class Base64 {
	
	public static String encodeToString(byte[] bytes, boolean lineSep) {
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(bytes);
	}
}
