/*
 * Holds one row of the Statistics table: counters for one entitlement covering feeds pulled, files
 * derived from a feed, files ingested by media type and files sent to a serial port.
 * DatabaseServices.getStatisticsByIndex fills every field from the same-named column, and a SQL
 * NULL column reads as 0. The status report sends the counters grouped by entitlementId, as the
 * test row with id 7 and feedsPulledCount 3 shows. The class does no arithmetic; counts change
 * only through the setters.
 */
package org.ap.models;

public class Statistics {
	
	/**
	 * Matches the FeedPreferences row with the same id; rows are read in this id's order.
	 */
	private long entitlementId;
	private long feedsPulledCount;
	private long filesDerivedFromFeedCount;
	private long audioFilesIngestedCount;
	private long photoFilesIngestedCount;
	private long graphicFilesIngestedCount;
	private long videoFilesIngestedCount;
	private long textFilesIngestedCount;
	private long filesSentToSerialPortCount;
	
	public long getEntitlementId() { return entitlementId; }
	
	public void setEntitlementId(long entitlementId) { this.entitlementId = entitlementId; }
	
	public long getFeedsPulledCount() { return feedsPulledCount; }
	
	public void setFeedsPulledCount(long feedsPulledCount) { this.feedsPulledCount = feedsPulledCount; }
	
	public long getFilesDerivedFromFeedCount() { return filesDerivedFromFeedCount; }
	
	public void setFilesDerivedFromFeedCount(long filesDerivedFromFeedCount) { this.filesDerivedFromFeedCount = filesDerivedFromFeedCount; }
	
	public long getAudioFilesIngestedCount() { return audioFilesIngestedCount; }
	
	public void setAudioFilesIngestedCount(long audioFilesIngestedCount) { this.audioFilesIngestedCount = audioFilesIngestedCount; }
	
	public long getPhotoFilesIngestedCount() { return photoFilesIngestedCount; }
	
	public void setPhotoFilesIngestedCount(long photoFilesIngestedCount) { this.photoFilesIngestedCount = photoFilesIngestedCount; }
	
	public long getGraphicFilesIngestedCount() { return graphicFilesIngestedCount; }
	
	public void setGraphicFilesIngestedCount(long graphicFilesIngestedCount) { this.graphicFilesIngestedCount = graphicFilesIngestedCount; }
	
	public long getVideoFilesIngestedCount() { return videoFilesIngestedCount; }
	
	public void setVideoFilesIngestedCount(long videoFilesIngestedCount) { this.videoFilesIngestedCount = videoFilesIngestedCount; }
	
	public long getTextFilesIngestedCount() { return textFilesIngestedCount; }
	
	public void setTextFilesIngestedCount(long textFilesIngestedCount) { this.textFilesIngestedCount = textFilesIngestedCount; }
	
	public long getFilesSentToSerialPortCount() { return filesSentToSerialPortCount; }
	
	public void setFilesSentToSerialPortCount(long filesSentToSerialPortCount) { this.filesSentToSerialPortCount = filesSentToSerialPortCount; }
}
