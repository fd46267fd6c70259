/*
 * Signals a refused download: either the server gave no Content-Length, or the bytes received
 * differ from the announced count.
 */
package org.ap.exceptions;

public class ContentLengthException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public ContentLengthException() {
		super("The server did not say how many bytes to expect, so the download was refused.");
	}
	
	public ContentLengthException(int expected, int actual) {
		super("The server announced " + expected + " bytes but sent " + actual + ".");
	}
}
