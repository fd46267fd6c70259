/*
 * Counts one session's warnings and errors; both start at zero, and record in WebFeedsAgent raises
 * them through the setters.
 */
package org.ap.models;

public class AggregateStatistics {
	
	private long warningsCount;
	private long errorsCount;
	
	public long getWarningsCount() { return warningsCount; }
	
	public void setWarningsCount(long warningsCount) { this.warningsCount = warningsCount; }
	
	public long getErrorsCount() { return errorsCount; }
	
	public void setErrorsCount(long errorsCount) { this.errorsCount = errorsCount; }
}
