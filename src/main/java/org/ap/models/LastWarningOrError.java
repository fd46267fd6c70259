/*
 * Holds the text and time of the latest warning or error; each record overwrites both, and both
 * are null until the first one.
 */
package org.ap.models;

import java.util.Date;

public class LastWarningOrError {
	
	private String message;
	private Date date;
	
	public String getMessage() { return message; }
	
	public void setMessage(String message) { this.message = message; }
	
	public Date getDate() { return date; }
	
	public void setDate(Date date) { this.date = date; }
}
