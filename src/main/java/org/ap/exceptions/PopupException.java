/*
 * Builds one message from a server error: the friendly text first, then title, optional HTTP code
 * and raw message in parentheses, as in "The photo is gone. (Missing, HTTP response code 404:
 * Broker reports: No file.)".
 */
package org.ap.exceptions;

public class PopupException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public PopupException(String title, String message, String friendlyMessage) {
		super(friendlyMessage + " (" + title + ": " + message + ")");
	}
	
	public PopupException(String title, String message, String friendlyMessage, int responseCode) {
		super(friendlyMessage + " (" + title + ", HTTP response code " + responseCode + ": " + message + ")");
	}
	
	public PopupException(int responseCode) {
		super("The server answered with HTTP response code " + responseCode + " and no readable error message.");
	}
}
