/*
 * Runs one polling session from a properties file. It reads the settings, keeps a lasting uuid and
 * opens the database, then registers, fetches the configuration, downloads each feed with its
 * enclosed media, and finally posts the status. Failures go through record, which logs them and
 * updates the static counters, last warning and error, and status states that the final status
 * post sends. A failure in one feed or one media file is a warning and the loop goes on; a failed
 * whole step is an error, but the session still tries the next step. Failures before the shared
 * state is built, such as a missing file or a bad setting, throw out of main, and record must not
 * run before main creates that state.
 */
package org.ap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import org.ap.models.AgentPreferences;
import org.ap.models.AggregateStatistics;
import org.ap.models.ApplicationPreferences;
import org.ap.models.FeedPreferences;
import org.ap.models.LastWarningOrError;
import org.ap.models.MediaReference;
import org.ap.models.Status;
import org.ap.services.DatabaseServices;
import org.ap.services.FileServices;
import org.ap.services.WebServices;
import org.ap.services.XmlServices;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WebFeedsAgent {
	
	final static Logger logger = Logger.getLogger(WebFeedsAgent.class);
	
	final static String LINE_BREAK = System.getProperty("line.separator");
	
	public static final String JAR_FILE_PATH;
	static {
		try {
			// Resolves the code source location (jar or classes directory) to an absolute path; a
			// malformed URI aborts class loading.
			JAR_FILE_PATH = new File(WebFeedsAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		} catch (URISyntaxException uriSyntaxException) {
			throw new ExceptionInInitializerError(uriSyntaxException);
		}
	}
	
	/**
	 * Starts as a random id so getUuid never returns null; main replaces it with the stored or
	 * newly generated one.
	 */
	private static String uuid = UUID.randomUUID().toString();
	/**
	 * Stays empty if the lookup in main found nothing, which the log message checks for.
	 */
	private static String externalIp = "";
	
	/**
	 * Session state that record writes and the final status post reads; it stays null until main
	 * creates it.
	 */
	private static AggregateStatistics aggregateStatistics;
	private static LastWarningOrError lastWarning;
	private static LastWarningOrError lastError;
	private static Status status;
	
	public static String getUuid() { return uuid; }
	
	public static String getExternalIp() { return externalIp; }
	
	public static void main(String[] args) throws Throwable {
		// The first argument, when present, names the properties file; otherwise agent.properties
		// in the working directory is used, and a missing file throws out of main.
		File preferencesFile = new File(args.length > 0 ? args[0] : "agent.properties");
		Properties properties = new Properties();
		try (FileInputStream fileInputStream = new FileInputStream(preferencesFile)) {
			properties.load(fileInputStream);
		}
		// A blank or absent uuid is replaced by a new one and appended to the same file so later
		// runs reuse it; the leading line break keeps it off the end of the last existing line.
		uuid = properties.getProperty("uuid", "").trim();
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			try (FileOutputStream fileOutputStream = new FileOutputStream(preferencesFile, true)) {
				fileOutputStream.write((LINE_BREAK + "uuid=" + uuid + LINE_BREAK).getBytes("UTF8"));
			}
		}
		
		AgentPreferences agentPreferences = new AgentPreferences();
		agentPreferences.setConfigurationServer(properties.getProperty("configurationServer"));
		agentPreferences.setAgentName(properties.getProperty("agentName"));
		agentPreferences.setUserName(properties.getProperty("userName"));
		agentPreferences.setPassword(properties.getProperty("password"));
		// Only the text true, in any case, turns this on; an absent property means false.
		agentPreferences.setUseRxtx(Boolean.parseBoolean(properties.getProperty("useRxtx")));
		ApplicationPreferences applicationPreferences = new ApplicationPreferences();
		applicationPreferences.setConfigurationId(properties.getProperty("configurationId"));
		applicationPreferences.setFeedServer(properties.getProperty("feedServer"));
		// These settings are required: a missing feedFilePath, an enum value not spelled exactly
		// like a constant (such as Date or IdDate), or a non-numeric cancelThreshold throws before
		// the database is opened.
		applicationPreferences.setFeedFilePath(new File(properties.getProperty("feedFilePath")));
		applicationPreferences.setFeedNamingFormat(Enums.FeedNamingFormat.valueOf(properties.getProperty("feedNamingFormat")));
		applicationPreferences.setFeedFolderStructure(Enums.FeedFolderStructure.valueOf(properties.getProperty("feedFolderStructure")));
		applicationPreferences.setCancelThreshold(Long.parseLong(properties.getProperty("cancelThreshold")));
		// Opening also runs the schema script, so it must come before any DatabaseServices query
		// below.
		DatabaseServices.open(properties.getProperty("database"));
		logger.info("Agent " + uuid + " started from " + JAR_FILE_PATH);
		
		aggregateStatistics = new AggregateStatistics();
		lastWarning = new LastWarningOrError();
		lastError = new LastWarningOrError();
		status = new Status();
		// Running is always present; record adds Warning or Error next to it, and the EnumSet
		// keeps each state once however often it is added.
		status.getStates().add(Status.State.Running);
		
		externalIp = WebServices.getExternalIp();
		logger.info("External IP: " + (externalIp.isEmpty() ? "unknown (no service answered)" : externalIp));
		try {
			WebServices.updateAgentRegistration(agentPreferences);
			logger.info("Registered with " + agentPreferences.getConfigurationServer());
		} catch (Throwable t) {
			record(false, "Registration", t);
		}
		try {
			logger.info("Configuration saved as " + WebServices.getConfiguration(agentPreferences, applicationPreferences));
		} catch (Throwable t) {
			record(false, "Configuration", t);
		}
		// Rows are read by position in entitlementId order, and the count is taken once before the
		// loop.
		try {
			long totalFeedPreferences = DatabaseServices.getTotalRows(Enums.Table.FeedPreferences);
			for (int i = 0; i < totalFeedPreferences; i++) {
				FeedPreferences feedPreferences = DatabaseServices.getFeedPreferencesByIndex(i);
				try {
					File feedFile = WebServices.getFeed(agentPreferences, applicationPreferences, feedPreferences);
					// A null file from getFeed skips media handling for this feed and records
					// nothing.
					if (feedFile == null) { continue; }
					logger.info("Feed " + feedPreferences.getEntitlementId() + " saved as " + feedFile);
					for (MediaReference mediaReference : XmlServices.getMediaReferences(feedFile)) {
						try {
							File mediaFile = new File(feedFile.getParentFile(), new File(mediaReference.getUrl().getPath()).getName());
							// Passing false keeps the Content-Length check, which the tests show
							// refuses a response with no length or with a different byte count.
							FileServices.move(WebServices.getMedia(agentPreferences, applicationPreferences, mediaReference, false), mediaFile);
							logger.info("Media " + mediaReference.getUrl() + " saved as " + mediaFile);
						} catch (Throwable t) {
							record(true, "Media " + mediaReference.getUrl(), t);
						}
					}
				} catch (Throwable t) {
					// A failure anywhere in one feed, including parsing its media list, is a
					// warning, and the loop moves on to the next row.
					record(true, "Feed " + feedPreferences.getEntitlementId(), t);
				}
			}
		} catch (Throwable t) {
			// Failing to count or read a row ends the whole feed step as an error.
			record(false, "Feeds", t);
		}
		try {
			// Status is posted last so it carries every warning and error counted above; a failure
			// here is recorded locally but never reaches the server.
			WebServices.updateAgentStatus(agentPreferences, applicationPreferences, aggregateStatistics, lastWarning, lastError, status, true);
			logger.info("Status " + status.getStates() + " posted with " + aggregateStatistics.getWarningsCount() + " warnings and "
					+ aggregateStatistics.getErrorsCount() + " errors");
		} catch (Throwable t) {
			record(false, "Status", t);
		}
	}
	
	/**
	 * Logs "<step> failed: <message>" at WARN or ERROR, stores it with the current time as the
	 * last warning or error, and raises the matching count and state. For example record(true,
	 * "Feed 3", t) with message timeout logs "Feed 3 failed: timeout" and raises warningsCount
	 * from 0 to 1; a null message shows as null.
	 */
	static void record(boolean warning, String step, Throwable t) {
		String message = step + " failed: " + t.getMessage();
		logger.log(warning ? Level.WARN : Level.ERROR, message);
		LastWarningOrError lastWarningOrError = warning ? lastWarning : lastError;
		lastWarningOrError.setMessage(message);
		lastWarningOrError.setDate(new Date());
		if (warning) {
			aggregateStatistics.setWarningsCount(aggregateStatistics.getWarningsCount() + 1);
			status.getStates().add(Status.State.Warning);
		} else {
			aggregateStatistics.setErrorsCount(aggregateStatistics.getErrorsCount() + 1);
			status.getStates().add(Status.State.Error);
		}
	}
}
