/*
 * Holds one row of the FeedPreferences table: the entitlement being polled, polling bookkeeping
 * and per-feed save options. DatabaseServices fills every field from the same-named column except
 * lastRunHasEntries, which is not loaded from the row. SQL NULL numbers and booleans load as 0 and
 * false, so rows inserted with only a few columns still load.
 */
package org.ap.models;

import org.ap.Enums;

public class FeedPreferences {
	
	/**
	 * Rows are ordered by this id when read by index, and under the Id folder structure the feed
	 * folder is named after it, for example feeds/5.
	 */
	private long entitlementId;
	/**
	 * Under the Name folder structure this becomes the feed folder, for example Photos gives
	 * feeds/Photos.
	 */
	private String entitlementName;
	/**
	 * Read from its column with valueOf, so the stored text must match a constant exactly, such as
	 * Package or SavedSearch.
	 */
	private Enums.EntitlementType entitlementType;
	private long updated;
	private long lastPollingSessionTime;
	/**
	 * Sent back in the status report, as the test row with sequenceNumber 42 shows.
	 */
	private long sequenceNumber;
	private int maxEntriesPerFeed;
	private boolean saveAllAnpaIptcFilings;
	private boolean serialAnpaSemiColon;
	private boolean saveNitfSemiColon;
	private boolean showInlineLinks;
	private boolean saveFeed;
	/**
	 * When set, a feed file without entry elements stays in the temporary directory and is not
	 * moved to its folder, as the tests show.
	 */
	private boolean onlySaveFeedsThatHaveEntries;
	/**
	 * When set, the script at runScriptFilePath runs after the feed is saved and gets the feed
	 * file's absolute path as its first argument, as the test script shows.
	 */
	private boolean runScript;
	private String runScriptFilePath;
	private boolean lastRunHasEntries;
	
	public long getEntitlementId() { return entitlementId; }
	
	public void setEntitlementId(long entitlementId) { this.entitlementId = entitlementId; }
	
	public String getEntitlementName() { return entitlementName; }
	
	public void setEntitlementName(String entitlementName) { this.entitlementName = entitlementName; }
	
	public Enums.EntitlementType getEntitlementType() { return entitlementType; }
	
	public void setEntitlementType(Enums.EntitlementType entitlementType) { this.entitlementType = entitlementType; }
	
	public long getUpdated() { return updated; }
	
	public void setUpdated(long updated) { this.updated = updated; }
	
	public long getLastPollingSessionTime() { return lastPollingSessionTime; }
	
	public void setLastPollingSessionTime(long lastPollingSessionTime) { this.lastPollingSessionTime = lastPollingSessionTime; }
	
	public long getSequenceNumber() { return sequenceNumber; }
	
	public void setSequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; }
	
	public int getMaxEntriesPerFeed() { return maxEntriesPerFeed; }
	
	public void setMaxEntriesPerFeed(int maxEntriesPerFeed) { this.maxEntriesPerFeed = maxEntriesPerFeed; }
	
	public boolean isSaveAllAnpaIptcFilings() { return saveAllAnpaIptcFilings; }
	
	public void setSaveAllAnpaIptcFilings(boolean saveAllAnpaIptcFilings) { this.saveAllAnpaIptcFilings = saveAllAnpaIptcFilings; }
	
	public boolean isSerialAnpaSemiColon() { return serialAnpaSemiColon; }
	
	public void setSerialAnpaSemiColon(boolean serialAnpaSemiColon) { this.serialAnpaSemiColon = serialAnpaSemiColon; }
	
	public boolean isSaveNitfSemiColon() { return saveNitfSemiColon; }
	
	public void setSaveNitfSemiColon(boolean saveNitfSemiColon) { this.saveNitfSemiColon = saveNitfSemiColon; }
	
	public boolean isShowInlineLinks() { return showInlineLinks; }
	
	public void setShowInlineLinks(boolean showInlineLinks) { this.showInlineLinks = showInlineLinks; }
	
	public boolean isSaveFeed() { return saveFeed; }
	
	public void setSaveFeed(boolean saveFeed) { this.saveFeed = saveFeed; }
	
	public boolean isOnlySaveFeedsThatHaveEntries() { return onlySaveFeedsThatHaveEntries; }
	
	public void setOnlySaveFeedsThatHaveEntries(boolean onlySaveFeedsThatHaveEntries) { this.onlySaveFeedsThatHaveEntries = onlySaveFeedsThatHaveEntries; }
	
	public boolean isRunScript() { return runScript; }
	
	public void setRunScript(boolean runScript) { this.runScript = runScript; }
	
	public String getRunScriptFilePath() { return runScriptFilePath; }
	
	public void setRunScriptFilePath(String runScriptFilePath) { this.runScriptFilePath = runScriptFilePath; }
	
	public void setLastRunHasEntries(boolean lastRunHasEntries) { this.lastRunHasEntries = lastRunHasEntries; }
}
