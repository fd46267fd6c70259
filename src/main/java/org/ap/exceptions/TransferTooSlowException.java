/*
 * Signals a download cancelled for being slower than the cancel threshold.
 */
package org.ap.exceptions;

public class TransferTooSlowException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public TransferTooSlowException() {
		super("The download was cancelled because it was slower than the cancel threshold.");
	}
}
