/*
 * Holds the settings that steer feed downloads: configuration id, feed server, the folder feeds go
 * under, how feed files and folders are named, and the cancel threshold. The tests show the naming
 * choices. IdDate with Id gives files like feed_5_... in feeds/5, while Name puts a feed in a
 * folder named after its entitlement, such as feeds/Photos.
 */
package org.ap.models;

import java.io.File;

import org.ap.Enums;

public class ApplicationPreferences {
	
	private String configurationId;
	private String feedServer;
	private File feedFilePath;
	private Enums.FeedNamingFormat feedNamingFormat;
	private Enums.FeedFolderStructure feedFolderStructure;
	/**
	 * Parsed with Long.parseLong in main, so a fractional value in the properties file fails at
	 * startup.
	 */
	private long cancelThreshold;
	
	public String getConfigurationId() { return configurationId; }
	
	public void setConfigurationId(String configurationId) { this.configurationId = configurationId; }
	
	public String getFeedServer() { return feedServer; }
	
	public void setFeedServer(String feedServer) { this.feedServer = feedServer; }
	
	public File getFeedFilePath() { return feedFilePath; }
	
	public void setFeedFilePath(File feedFilePath) { this.feedFilePath = feedFilePath; }
	
	public Enums.FeedNamingFormat getFeedNamingFormat() { return feedNamingFormat; }
	
	public void setFeedNamingFormat(Enums.FeedNamingFormat feedNamingFormat) { this.feedNamingFormat = feedNamingFormat; }
	
	public Enums.FeedFolderStructure getFeedFolderStructure() { return feedFolderStructure; }
	
	public void setFeedFolderStructure(Enums.FeedFolderStructure feedFolderStructure) { this.feedFolderStructure = feedFolderStructure; }
	
	public long getCancelThreshold() { return cancelThreshold; }
	
	public void setCancelThreshold(long cancelThreshold) { this.cancelThreshold = cancelThreshold; }
}
