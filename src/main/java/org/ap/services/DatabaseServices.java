/*
 * Wraps one shared JDBC connection that open creates and every other method uses, so open must run
 * first; any query before it fails on the null connection. The feed loop reads rows one at a time.
 * getTotalRows gives the count, and the ByIndex methods fetch row i in entitlementId order through
 * getRowByIndex, mapping columns to FeedPreferences or Statistics. getDownloads renders the
 * Downloads table as XML elements for the status report. Each call opens and closes its own
 * statements and result sets, and the connection stays open.
 */
package org.ap.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.ap.Enums;
import org.ap.models.FeedPreferences;
import org.ap.models.Statistics;
import org.apache.commons.lang3.StringEscapeUtils;

public class DatabaseServices {
	
	final static String LINE_BREAK = System.getProperty("line.separator");
	
	/**
	 * Set by open; a later call to open replaces it.
	 */
	static Connection connection = null;
	
	public static void open(String jdbcUrl) throws SQLException {
		connection = DriverManager.getConnection(jdbcUrl);
		try (Statement statement = connection.createStatement()) {
			// RUNSCRIPT is an H2 command that runs schema.sql from the classpath on every open.
			// The tests open the same database twice, so the script has to run again on tables
			// that already exist.
			statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		}
	}
	
	/**
	 * The enum constant's name is placed in the SQL text because a table name cannot be a bound
	 * parameter.
	 */
	public static long getTotalRows(Enums.Table table) throws SQLException {
		try (Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
			// COUNT(*) always yields exactly one row; next moves onto it before column 1 is read.
			resultSet.next();
			return resultSet.getLong(1);
		}
	}
	
	public static FeedPreferences getFeedPreferencesByIndex(int index) throws SQLException {
		try (PreparedStatement statement = getRowByIndex(Enums.Table.FeedPreferences, index);
				ResultSet resultSet = statement.executeQuery()) {
			// An index at or past the row count gives an empty result, reported as an
			// SQLException; with 3 rows, index 3 fails.
			if (!resultSet.next()) { throw new SQLException("No FeedPreferences at index " + index + "."); }
			FeedPreferences feedPreferences = new FeedPreferences();
			feedPreferences.setEntitlementId(resultSet.getLong("entitlementId"));
			feedPreferences.setEntitlementName(resultSet.getString("entitlementName"));
			// valueOf makes a NULL or unknown entitlementType fail the read with
			// NullPointerException or IllegalArgumentException.
			feedPreferences.setEntitlementType(Enums.EntitlementType.valueOf(resultSet.getString("entitlementType")));
			// getLong and getInt return 0 and getBoolean returns false for SQL NULL, so columns
			// left out on insert load as zero or false.
			feedPreferences.setUpdated(resultSet.getLong("updated"));
			feedPreferences.setLastPollingSessionTime(resultSet.getLong("lastPollingSessionTime"));
			feedPreferences.setSequenceNumber(resultSet.getLong("sequenceNumber"));
			feedPreferences.setMaxEntriesPerFeed(resultSet.getInt("maxEntriesPerFeed"));
			feedPreferences.setSaveAllAnpaIptcFilings(resultSet.getBoolean("saveAllAnpaIptcFilings"));
			feedPreferences.setSerialAnpaSemiColon(resultSet.getBoolean("serialAnpaSemiColon"));
			feedPreferences.setSaveNitfSemiColon(resultSet.getBoolean("saveNitfSemiColon"));
			feedPreferences.setShowInlineLinks(resultSet.getBoolean("showInlineLinks"));
			feedPreferences.setSaveFeed(resultSet.getBoolean("saveFeed"));
			feedPreferences.setOnlySaveFeedsThatHaveEntries(resultSet.getBoolean("onlySaveFeedsThatHaveEntries"));
			feedPreferences.setRunScript(resultSet.getBoolean("runScript"));
			feedPreferences.setRunScriptFilePath(resultSet.getString("runScriptFilePath"));
			return feedPreferences;
		}
	}
	
	public static Statistics getStatisticsByIndex(int index) throws SQLException {
		try (PreparedStatement statement = getRowByIndex(Enums.Table.Statistics, index);
				ResultSet resultSet = statement.executeQuery()) {
			if (!resultSet.next()) { throw new SQLException("No Statistics at index " + index + "."); }
			Statistics statistics = new Statistics();
			statistics.setEntitlementId(resultSet.getLong("entitlementId"));
			statistics.setFeedsPulledCount(resultSet.getLong("feedsPulledCount"));
			statistics.setFilesDerivedFromFeedCount(resultSet.getLong("filesDerivedFromFeedCount"));
			statistics.setAudioFilesIngestedCount(resultSet.getLong("audioFilesIngestedCount"));
			statistics.setPhotoFilesIngestedCount(resultSet.getLong("photoFilesIngestedCount"));
			statistics.setGraphicFilesIngestedCount(resultSet.getLong("graphicFilesIngestedCount"));
			statistics.setVideoFilesIngestedCount(resultSet.getLong("videoFilesIngestedCount"));
			statistics.setTextFilesIngestedCount(resultSet.getLong("textFilesIngestedCount"));
			statistics.setFilesSentToSerialPortCount(resultSet.getLong("filesSentToSerialPortCount"));
			return statistics;
		}
	}
	
	/**
	 * Builds one self-closing download element per row, oldest first, each ending in the platform
	 * line separator; with no rows the result is an empty string.
	 */
	public static String getDownloads() throws SQLException {
		StringBuilder downloads = new StringBuilder();
		try (Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT entitlementId, url, downloaded FROM Downloads ORDER BY downloaded")) {
			while (resultSet.next()) {
				// Only the url is XML-escaped, so a&b becomes a&amp;b; the id is a number and the
				// date comes from format.
				downloads.append("<download id=\"" + resultSet.getLong("entitlementId")
						+ "\" url=\"" + StringEscapeUtils.escapeXml(resultSet.getString("url"))
						+ "\" date=\"" + MiscellaneousServices.format(resultSet.getTimestamp("downloaded")) + "\"/>" + LINE_BREAK);
			}
		}
		return downloads.toString();
	}
	
	/**
	 * Returns an unexecuted statement for one row at offset index in entitlementId order; index 0
	 * is the row with the smallest id. The caller owns it and must close it, which the
	 * try-with-resources in each ByIndex method does.
	 */
	static PreparedStatement getRowByIndex(Enums.Table table, int index) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table + " ORDER BY entitlementId LIMIT 1 OFFSET ?");
		statement.setInt(1, index);
		return statement;
	}
}
