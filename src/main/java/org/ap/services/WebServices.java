/*
 * Talks HTTP to a configuration server and a feed server for a polling agent. It registers the
 * agent, reports its status, downloads its configuration, fetches feeds and downloads media, and
 * also finds the external IP address. Each server call takes its credentials from
 * AgentPreferences, sends an HTTP Basic header and a fixed user agent, and applies the shared
 * connect and read timeouts. Downloaded bodies go first to a temp file under FileServices.tempDir;
 * on failure the file is deleted, and on success it is moved or handed back. A response other than
 * 200 is parsed as an XML error document and turned into a PopupException or a plain Exception.
 */
package org.ap.services;

import com.miginfocom.util.Base64;

import gnu.io.CommPortIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jssc.SerialPortList;

import org.ap.Enums;
import org.ap.WebFeedsAgent;
import org.ap.exceptions.ContentLengthException;
import org.ap.exceptions.PopupException;
import org.ap.exceptions.TransferTooSlowException;
import org.ap.models.AgentPreferences;
import org.ap.models.AggregateStatistics;
import org.ap.models.ApplicationPreferences;
import org.ap.models.FeedPreferences;
import org.ap.models.LastWarningOrError;
import org.ap.models.MediaReference;
import org.ap.models.Statistics;
import org.ap.models.Status;
import org.ap.parsers.GetConfigFilePathHandler;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Holds only static members and no instance state; the timeouts, logger and line separator are
 * shared by every call.
 */
public class WebServices {
	
	/**
	 * Shared logger; the request URL, the XML bodies and the response code of each call are logged
	 * at debug level.
	 */
	final static Logger logger = Logger.getLogger(WebServices.class);
	
	/**
	 * Connect timeout of 30,000 ms (30 s), and on the next line a read timeout of 60,000 ms (60
	 * s). The four server calls use both; the IP lookup uses its own 10 s values.
	 */
	final static int CONNECTION_TIMEOUT_IN_MILLIS = 1000 * 30;
	final static int READ_TIMEOUT_IN_MILLIS = 1000 * 60;
	/**
	 * Platform line separator, used both in the generated XML bodies and in log messages, so body
	 * bytes differ between Windows and Unix hosts.
	 */
	final static String LINE_BREAK = System.getProperty("line.separator");
	
	/**
	 * Returns the first answer from the listed lookup URLs that passes validateIpAddress, tried in
	 * array order, or an empty string when none does. A failure of one URL is logged at debug
	 * level and the next one is tried, so this method itself never throws.
	 */
	public static String getExternalIp() {
		// ask public services for the external IP address
		String[] urlStrings = { "http://whatismyip.akamai.com/", "http://whatismyip.org/" };
		// The outer try catches Throwable so that any failure moves on to the next URL: a timeout,
		// an HTTP error, a NullPointerException from trim() on an empty body, or a
		// NumberFormatException from validateIpAddress.
		for (String urlString : urlStrings) {
			try {
				URLConnection urlConnection = null;
				InputStreamReader inputStreamReader = null;
				BufferedReader bufferedReader = null;
				
				// The inner try/finally closes the reader even when the first line is returned
				// early, while the outer catch still logs the failure.
				try {
					urlConnection = new URL(urlString).openConnection();
					urlConnection.setConnectTimeout(1000 * 10);
					urlConnection.setReadTimeout(1000 * 10);
					inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
					bufferedReader = new BufferedReader(inputStreamReader);
					String line = bufferedReader.readLine().trim();
					if (validateIpAddress(line)) { return line; }
				} finally {
					// Closing the BufferedReader also closes the wrapped InputStreamReader and the
					// connection's input stream.
					if (bufferedReader != null) { bufferedReader.close(); }
				}
			} catch (Throwable t) {
				// Logged at debug level only, because a failing service is expected and the loop
				// falls through to the next URL or to the empty result.
				logger.debug(urlString + " reports: " + t.getMessage());
			}
		}
		// Reached only when every URL failed or returned text that is not a dotted quad.
		return "";
	}

	/**
	 * POSTs a gzipped XML registration document that describes this agent and host, including its
	 * name, runtime, OS, paths and serial ports, to the configuration server. It returns normally
	 * only on HTTP 200. Any other code becomes an exception built from the server's XML error
	 * body.
	 */
	public static void updateAgentRegistration(AgentPreferences agentPreferences) throws Throwable {
		logger.debug("updateAgentRegistration()");
		try {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(agentPreferences.getConfigurationServer()
					+ "Service/WFMCXmlService.aspx"
					+ "?action=" + Enums.ConfigServerAction.updateAgentRegistration.toString());
			
			// The agent id is URL-encoded for the query string. Inside the XML body below it is
			// written raw, and the URL is XML-escaped.
			stringBuilder.append("&agentId="
					+ URLEncoder.encode(WebFeedsAgent.getUuid(), "UTF8"));
			URL url = new URL(stringBuilder.toString());
			logger.debug("HTTP POST url: " + LINE_BREAK + url.toString());
			
			// The body is built in memory in one piece here, unlike updateAgentStatus, which
			// streams a larger body through a temp file.
			StringBuilder postXml = new StringBuilder();
			postXml.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>" + LINE_BREAK);
			postXml.append("<wfmc>" + LINE_BREAK);
			postXml.append("	<header>" + LINE_BREAK);
			postXml.append("		<agentId>" + WebFeedsAgent.getUuid() + "</agentId>" + LINE_BREAK);
			// The URL contains '&' between query parameters, so it has to be escaped to stay
			// well-formed inside the <url> element.
			postXml.append("		<url>" + StringEscapeUtils.escapeXml(url.toString()) + "</url>" + LINE_BREAK);
			postXml.append("		<action>" + Enums.ConfigServerAction.updateAgentRegistration.toString() + "</action>" + LINE_BREAK);
			postXml.append("		<requestDateTime>" + MiscellaneousServices.format(new Date()) + "</requestDateTime>" + LINE_BREAK);
			postXml.append("	</header>" + LINE_BREAK);
			postXml.append("	<body>" + LINE_BREAK);
			postXml.append("		<agentName>" + StringEscapeUtils.escapeXml(agentPreferences.getAgentName()) + "</agentName>" + LINE_BREAK);
			postXml.append("		<agentVersion>3.4</agentVersion>" + LINE_BREAK);
			postXml.append("		<agentBuild>2015101601</agentBuild>" + LINE_BREAK);
			postXml.append("		<databaseBuild>49</databaseBuild>" + LINE_BREAK);
			postXml.append("		<jre>" + System.getProperty("java.version") + "</jre>" + LINE_BREAK);
			postXml.append("		<platform>" + MiscellaneousServices.getOsName() + "</platform>" + LINE_BREAK);
			postXml.append("		<basePath>" + WebFeedsAgent.JAR_FILE_PATH + "</basePath>" + LINE_BREAK);
			postXml.append("		<currentWorkingPath>" + System.getProperty("user.dir") + "</currentWorkingPath>" + LINE_BREAK);
			postXml.append("		<userHomePath>" + System.getProperty("user.home") + "</userHomePath>" + LINE_BREAK);
			postXml.append("		<ports>" + LINE_BREAK);
			// The agent preference picks the serial library used to list ports. The RXTX branch
			// also reports each port's current owner; the jSSC branch always writes an empty
			// owner.
			if (agentPreferences.isUseRxtx()) {
				// use RXTX
				Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
				while (portEnum.hasMoreElements()) {
					CommPortIdentifier commPortIdentifier = portEnum.nextElement();
					// getPortIdentifiers also returns parallel and other port types; only serial
					// ports are listed.
					if (commPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
						postXml.append("			<port name=\"" + commPortIdentifier.getName()
								+ "\" owner=\""
								+ (commPortIdentifier.getCurrentOwner() == null ? "" : commPortIdentifier.getCurrentOwner())
								+ "\"/>" + LINE_BREAK);
					}
				}
			} else {
				// use Java Simple Serial Communication
				try {
					// A failure while listing jSSC ports is only logged. The <ports> element is
					// then left empty or partial and the registration is still sent.
					for (String portName : SerialPortList.getPortNames()) {
						postXml.append("			<port name=\"" + portName + "\" owner=\"\"/>" + LINE_BREAK);
					}
				} catch (Exception e) {
					// Exceptions are logged as warnings and other Throwables, such as a missing
					// native library error, as errors; in both cases the method carries on.
					logger.warn("" + e.getMessage());
				} catch (Throwable t) {
					logger.error("" + t.getMessage());
				}
			}
			postXml.append("		</ports>" + LINE_BREAK);
			postXml.append("	</body>" + LINE_BREAK);
			postXml.append("</wfmc>" + LINE_BREAK);
			logger.debug("HTTP POST xml: " + LINE_BREAK + postXml.toString().trim());
			
			// open the connection
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			
			// set connect timeout to 30 seconds
			httpConnection.setRequestProperty("User-Agent", "WebFeedsAgent 3.4");
			httpConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLIS);
			httpConnection.setReadTimeout(READ_TIMEOUT_IN_MILLIS);
			
			// Content-Encoding declares that the request body is gzipped, which matches the
			// GZIPOutputStream used when sending. Accept-Encoding asks for a gzipped reply.
			httpConnection.setRequestProperty("Content-Encoding", "gzip");
			httpConnection.setRequestProperty("Accept-Encoding", "gzip");
			
			// set username+password
			httpConnection.addRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((agentPreferences.getUserName() + ":" + agentPreferences.getPassword()).getBytes("UTF8"), false));
			httpConnection.setRequestProperty("Content-Language", "en-US");
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConnection.setRequestMethod("POST");
			// The length header is computed from the uncompressed UTF-8 bytes of the XML, not from
			// the gzipped bytes that are actually written.
			httpConnection.setRequestProperty("Content-Length",
					Integer.toString(postXml.toString().getBytes("UTF8").length));
			httpConnection.setUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			
			// send request
			OutputStream outputStream = new GZIPOutputStream(httpConnection.getOutputStream());
			// Closing the GZIP stream writes the gzip trailer; the server would receive an
			// incomplete stream without it.
			outputStream.write(postXml.toString().getBytes("UTF-8"));
			outputStream.flush();
			outputStream.close();
			
			// check the response
			int responseCode = httpConnection.getResponseCode();
			logger.debug("responseCode from " + url.getHost() + ": " + responseCode);
			// Every path through this block throws. If the four error nodes are all found, a
			// PopupException carries the type, "<server> reports: <message>" and the friendly
			// text. If any is missing, or the body is not XML, a plain Exception is thrown
			// instead.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Document document = XmlServices.getDocument(httpConnection);
				Node errorType = null;
				Node errorServer = null;
				Node errorMessage = null;
				Node friendlyMessage = null;
				try {
					// The nodes are looked up in a fixed order, and the first missing one ends the
					// lookup with an exception whose message names it.
					if (document == null) { throw new Exception("Expected an error message encapsulated in XML."); }
					errorServer = XmlServices.getNode(document, "/error/errorServer");
					if (errorServer == null) { throw new Exception("Expected <errorServer>; found nothing."); }
					errorType = XmlServices.getNode(document, "/error/errorType");
					if (errorType == null) { throw new Exception("Expected <errorType>; found nothing."); }
					errorMessage = XmlServices.getNode(document, "/error/errorMessage");
					if (errorMessage == null) { throw new Exception("Expected <errorMessage>; found nothing."); }
					friendlyMessage = XmlServices.getNode(document, "/error/friendlyMessage");
					if (friendlyMessage == null) { throw new Exception("Expected <friendlyMessage>; found nothing."); }
				} catch (Throwable t) {
					// By the time the catch is reached at least one node is still null, so this
					// check always throws and the PopupException below is only built when all four
					// nodes exist.
					if (errorType == null || errorServer == null || errorMessage == null || friendlyMessage == null) {
						throw new Exception("Unable to properly communicate with the server: " + t.getMessage());
					}
				}
				// The text content is XML-unescaped, so an entity such as &amp; in the server's
				// message appears as '&' in the popup.
				throw new PopupException(StringEscapeUtils.unescapeXml(errorType.getTextContent()),
						StringEscapeUtils.unescapeXml(errorServer.getTextContent()) + " reports: " + StringEscapeUtils.unescapeXml(errorMessage.getTextContent()),
						StringEscapeUtils.unescapeXml(friendlyMessage.getTextContent()));
			}
		} catch (MalformedURLException malformedURLException) {
			// Connection failures are rethrown as new exceptions carrying user-facing messages,
			// and the original exception is dropped. A SocketTimeoutException passes through
			// unchanged. Any other Throwable, including PopupException, leaves the method
			// untouched through the throws clause.
			throw new MalformedURLException("The URL does not appear to be valid.");
		} catch (UnknownHostException unknownHostException) {
			throw new UnknownHostException("Unable to reach WebFeeds Manager (unknown host).");
		} catch (ConnectException connectException) {
			throw new ConnectException("Unable to reach WebFeeds Manager (connection timed out).");
		} catch (SocketTimeoutException socketTimeoutException) {
			throw socketTimeoutException;
		}
	}
	
	/**
	 * Sends a status report to the configuration server: states, last warning and error, counts,
	 * config id, then one entry per feed-preference row and, when updateStatistics is set,
	 * per-entitlement statistics and downloads. The body is streamed into a temp file, gzipped
	 * from that file onto the connection, and the file is deleted in the finally block. Because
	 * the method is static synchronized, concurrent callers run one at a time, locked on the
	 * class.
	 */
	public synchronized static void updateAgentStatus(AgentPreferences agentPreferences,
			ApplicationPreferences applicationPreferences,
			AggregateStatistics aggregateStatistics,
			LastWarningOrError lastWarning,
			LastWarningOrError lastError,
			Status status,
			boolean updateStatistics) throws Throwable {
		logger.debug("updateAgentStatus()");
		
		// Declared outside the try block so that the outer finally can delete the file whatever
		// happens.
		File tempPostFile = null;
		
		try {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(agentPreferences.getConfigurationServer()
					+ "Service/WFMCXmlService.aspx"
					+ "?action=" + Enums.ConfigServerAction.updateAgentStatus.toString());
			
			stringBuilder.append("&agentId=" + URLEncoder.encode(WebFeedsAgent.getUuid(), "UTF8"));
			URL url = new URL(stringBuilder.toString());
			logger.debug("HTTP POST url: " + LINE_BREAK + url);
			
			// the post body is written to a temp file first, then sent gzipped
			logger.debug("WebFeedsAgent-" + Enums.ConfigServerAction.updateAgentStatus.toString() + "-");
			logger.debug(FileServices.tempDir);
			// The temp file lives in FileServices.tempDir with a
			// "WebFeedsAgent-updateAgentStatus-" prefix and an .xml suffix. Its name is made
			// unique by createTempFile.
			tempPostFile = File.createTempFile("WebFeedsAgent-" + Enums.ConfigServerAction.updateAgentStatus.toString() + "-",
					".xml",
					FileServices.tempDir);
			// The body is written in fragments, in this order: header plus status, each
			// feedPreferences row, statistics and downloads when requested, then the closing tags.
			// Changing the order of the blocks changes the XML structure the server receives.
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(tempPostFile);
				{
					StringBuilder postXml = new StringBuilder();
					postXml.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>" + LINE_BREAK);
					postXml.append("<wfmc>" + LINE_BREAK);
					postXml.append("	<header>" + LINE_BREAK);
					postXml.append("		<agentId>" + WebFeedsAgent.getUuid() + "</agentId>" + LINE_BREAK);
					postXml.append("		<url>" + StringEscapeUtils.escapeXml(url.toString()) + "</url>" + LINE_BREAK);
					postXml.append("		<action>" + Enums.ConfigServerAction.updateAgentStatus.toString() + "</action>" + LINE_BREAK);
					postXml.append("		<requestDateTime>" + MiscellaneousServices.format(new Date()) + "</requestDateTime>" + LINE_BREAK);
					postXml.append("	</header>" + LINE_BREAK);
					postXml.append("	<body>" + LINE_BREAK);
					postXml.append("		<states>" + LINE_BREAK);
					// Each state of the Status object becomes its own <state> element, written
					// with its toString() value.
					for (Status.State state : status.getStates()) {
						postXml.append("			<state>" + state.toString() + "</state>" + LINE_BREAK);
					}
					postXml.append("		</states>" + LINE_BREAK);
					// A null message produces an element with empty message and date attributes.
					// Otherwise the message is XML-escaped for use inside a double-quoted
					// attribute.
					if (lastWarning.getMessage() == null) {
						postXml.append("		<lastWarning message=\"\" date=\"\"" + "/>" + LINE_BREAK);
					} else {
						postXml.append("		<lastWarning message=\""
								+ (StringEscapeUtils.escapeXml(lastWarning.getMessage()))
								+ "\"" + " date=\"" + MiscellaneousServices.format(lastWarning.getDate()) + "\"" + "/>" + LINE_BREAK);
					}
					if (lastError.getMessage() == null) {
						postXml.append("		<lastError message=\"\" date=\"\"" + "/>" + LINE_BREAK);
					} else {
						postXml.append("		<lastError message=\""
								+ (StringEscapeUtils.escapeXml(lastError.getMessage()))
								+ "\"" + " date=\"" + MiscellaneousServices.format(lastError.getDate()) + "\"" + "/>" + LINE_BREAK);
					}
					postXml.append("		<warningsCount>" + aggregateStatistics.getWarningsCount() + "</warningsCount>" + LINE_BREAK);
					postXml.append("		<errorsCount>" + aggregateStatistics.getErrorsCount() + "</errorsCount>" + LINE_BREAK);
					// A null configuration id is written as an empty id attribute rather than the
					// text "null".
					postXml.append("		<config id=\"" + (applicationPreferences.getConfigurationId() != null ? applicationPreferences.getConfigurationId() : "") + "\"/>" + LINE_BREAK);
					
					// This first fragment opens <wfmc> and <body> but leaves both open; the
					// closing block further down finishes them.
					fileOutputStream.write(postXml.toString().getBytes("UTF8"));
					logger.debug(LINE_BREAK + postXml.toString().trim());
				}
				{
					// Rows are fetched by index from 0 to totalRows - 1. With 3 rows, indexes 0, 1
					// and 2 are read.
					long totalFeedPreferences = DatabaseServices.getTotalRows(Enums.Table.FeedPreferences);
					logger.debug("totalFeedPreferences: " + totalFeedPreferences);
					for (int i = 0; i < totalFeedPreferences; i++) {
						FeedPreferences feedPreferences = null;
						try {
							// A row that cannot be read is skipped without logging and does not
							// stop the report.
							feedPreferences = DatabaseServices.getFeedPreferencesByIndex(i);
						} catch (Throwable t) {
							continue;
						}
						StringBuilder postXml = new StringBuilder();
						Date updated = new Date();
						// updated and lastPollingSessionTime are stored as epoch milliseconds and
						// are turned into Dates so that MiscellaneousServices.format can render
						// them.
						updated.setTime(feedPreferences.getUpdated());
						Date lastPollingSession = new Date();
						lastPollingSession.setTime(feedPreferences.getLastPollingSessionTime());
						postXml.append("		<feedPreferences id=\"" + feedPreferences.getEntitlementId() + "\">" + LINE_BREAK);
						postXml.append("			<updated>" + MiscellaneousServices.format(updated) + "</updated>" + LINE_BREAK);
						postXml.append("			<sequenceNumber>" + feedPreferences.getSequenceNumber() + "</sequenceNumber>" + LINE_BREAK);
						postXml.append("			<lastPollingSessionTime>" + MiscellaneousServices.format(lastPollingSession) + "</lastPollingSessionTime>" + LINE_BREAK);
						postXml.append("		</feedPreferences>" + LINE_BREAK);
						
						fileOutputStream.write(postXml.toString().getBytes("UTF8"));
						logger.debug(LINE_BREAK + postXml.toString().trim());
					}
				}
				// Statistics and downloads are added only when the caller asks for them; otherwise
				// the report holds just the status and feed preferences.
				if (updateStatistics) {
					{
						long totalStatistics = DatabaseServices.getTotalRows(Enums.Table.Statistics);
						logger.debug("totalStatistics: " + totalStatistics);
						for (int i = 0; i < totalStatistics; i++) {
							Statistics statistics = null;
							try {
								// Read failures are logged, with Exceptions as warnings and other
								// Throwables as errors. The row is then left null, and the null
								// check below skips it.
								statistics = DatabaseServices.getStatisticsByIndex(i);
							} catch (Exception e) {
								statistics = null;
								logger.warn("" + e.getMessage());
							} catch (Throwable t) {
								statistics = null;
								logger.error("" + t.getMessage());
							}
							// A row that is null, whether from a failed read or returned as null
							// by the database layer, adds nothing to the body.
							if (statistics == null) { continue; }
							StringBuilder postXml = new StringBuilder();
							postXml.append("		<statistics id=\"" + statistics.getEntitlementId() + "\">" + LINE_BREAK);
							postXml.append("			<feedsPulledCount>" + statistics.getFeedsPulledCount() + "</feedsPulledCount>" + LINE_BREAK);
							postXml.append("			<filesDerivedFromFeedCount>" + statistics.getFilesDerivedFromFeedCount() + "</filesDerivedFromFeedCount>" + LINE_BREAK);
							postXml.append("			<audioFilesIngestedCount>" + statistics.getAudioFilesIngestedCount() + "</audioFilesIngestedCount>" + LINE_BREAK);
							postXml.append("			<photoFilesIngestedCount>" + statistics.getPhotoFilesIngestedCount() + "</photoFilesIngestedCount>" + LINE_BREAK);
							postXml.append("			<graphicFilesIngestedCount>" + statistics.getGraphicFilesIngestedCount() + "</graphicFilesIngestedCount>" + LINE_BREAK);
							postXml.append("			<videoFilesIngestedCount>" + statistics.getVideoFilesIngestedCount() + "</videoFilesIngestedCount>" + LINE_BREAK);
							postXml.append("			<textFilesIngestedCount>" + statistics.getTextFilesIngestedCount() + "</textFilesIngestedCount>" + LINE_BREAK);
							postXml.append("			<filesSentToSerialPortCount>" + statistics.getFilesSentToSerialPortCount() + "</filesSentToSerialPortCount>" + LINE_BREAK);
							postXml.append("		</statistics>" + LINE_BREAK);
							
							fileOutputStream.write(postXml.toString().getBytes("UTF8"));
							logger.debug(LINE_BREAK + postXml.toString().trim());
						}
					}
					{
						// An empty downloads string means no <downloads> element is written at
						// all. Otherwise the database text is embedded as it is, with no escaping.
						String downloads = DatabaseServices.getDownloads();
						if (!downloads.isEmpty()) {
							StringBuilder postXml = new StringBuilder();
							postXml.append("<downloads>" + LINE_BREAK);
							postXml.append(DatabaseServices.getDownloads());
							postXml.append("</downloads>" + LINE_BREAK);
							
							fileOutputStream.write(postXml.toString().getBytes("UTF8"));
							logger.debug(LINE_BREAK + postXml.toString().trim());
						}
					}
				}
				{
					// Closes the <body> and <wfmc> elements opened in the first fragment.
					StringBuilder postXml = new StringBuilder();
					postXml.append("	</body>" + LINE_BREAK);
					postXml.append("</wfmc>" + LINE_BREAK);
					logger.debug(LINE_BREAK + postXml.toString().trim());
					fileOutputStream.write(postXml.toString().getBytes("UTF8"));
				}
				// The file stream is flushed and closed before the file is read back for sending,
				// so the file length used below includes every fragment.
				fileOutputStream.flush();
			} finally {
				if (fileOutputStream != null) { fileOutputStream.close(); }
			}
			
			// open the connection
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			
			// set connect timeout to 30 seconds
			httpConnection.setRequestProperty("User-Agent", "WebFeedsAgent 3.4");
			httpConnection.setRequestProperty("Content-Encoding", "gzip");
			httpConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLIS);
			httpConnection.setReadTimeout(READ_TIMEOUT_IN_MILLIS);
			
			// set username+password
			httpConnection.addRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((agentPreferences.getUserName() + ":" + agentPreferences.getPassword()).getBytes("UTF8"), false));
			httpConnection.setRequestProperty("Content-Language", "en-US");
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConnection.setRequestMethod("POST");
			// The Content-Length header is the uncompressed size of the temp file on disk, not the
			// number of gzipped bytes that are sent.
			httpConnection.setRequestProperty("Content-Length", Long.toString(tempPostFile.length()));
			httpConnection.setUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			
			// send request
			GZIPOutputStream outputStream = null;
			FileInputStream fileInputStream = null;
			// Copies the file onto the connection through gzip in 4096-byte chunks, so the whole
			// body is never held in memory at once.
			try {
				fileInputStream = new FileInputStream(tempPostFile);
				outputStream = new GZIPOutputStream(httpConnection.getOutputStream());
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				// read returns -1 only at end of file, so the loop ends there; the > -1 test also
				// lets a zero-byte read pass through harmlessly.
				while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) > -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.flush();
			} finally {
				// Both streams are closed on every path. Closing the GZIPOutputStream finishes the
				// gzip trailer and closes the connection's output stream.
				if (fileInputStream != null) { fileInputStream.close(); }
				if (outputStream != null) { outputStream.close(); }
			}
			
			// check the response
			int responseCode = httpConnection.getResponseCode();
			logger.debug("responseCode from " + url.getHost() + ": " + responseCode);
			// Same error handling as in registration: every path out of this block throws, either
			// a PopupException from a complete XML error body or a plain Exception when the body
			// does not match.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Document document = XmlServices.getDocument(httpConnection);
				Node errorType = null;
				Node errorServer = null;
				Node errorMessage = null;
				Node friendlyMessage = null;
				try {
					if (document == null) { throw new Exception("Expected an error message encapsulated in XML."); }
					errorServer = XmlServices.getNode(document, "/error/errorServer");
					if (errorServer == null) { throw new Exception("Expected <errorServer>; found nothing."); }
					errorType = XmlServices.getNode(document, "/error/errorType");
					if (errorType == null) { throw new Exception("Expected <errorType>; found nothing."); }
					errorMessage = XmlServices.getNode(document, "/error/errorMessage");
					if (errorMessage == null) { throw new Exception("Expected <errorMessage>; found nothing."); }
					friendlyMessage = XmlServices.getNode(document, "/error/friendlyMessage");
					if (friendlyMessage == null) { throw new Exception("Expected <friendlyMessage>; found nothing."); }
				} catch (Throwable t) {
					if (errorType == null || errorServer == null || errorMessage == null || friendlyMessage == null) {
						throw new Exception("Unable to properly communicate with the server: " + t.getMessage());
					}
				}
				throw new PopupException(StringEscapeUtils.unescapeXml(errorType.getTextContent()),
						StringEscapeUtils.unescapeXml(errorServer.getTextContent()) + " reports: " + StringEscapeUtils.unescapeXml(errorMessage.getTextContent()),
						StringEscapeUtils.unescapeXml(friendlyMessage.getTextContent()));
			}
		} catch (MalformedURLException malformedURLException) {
			throw new MalformedURLException("The URL does not appear to be valid.");
		} catch (UnknownHostException unknownHostException) {
			throw new UnknownHostException("Unable to reach WebFeeds Manager (unknown host).");
		} catch (ConnectException connectException) {
			throw new ConnectException("Unable to reach WebFeeds Manager (connection timed out).");
		} catch (SocketTimeoutException socketTimeoutException) {
			throw socketTimeoutException;
		} finally {
			// Runs on every outcome, including the HTTP error exceptions, so a status report never
			// leaves its temp file behind.
			FileServices.delete(tempPostFile);
			logger.debug("updateAgentStatus completed.");
		}
	}
	
	/**
	 * Downloads the agent configuration as gzip into a temp file. A SAX pass over that file finds
	 * the directory the document names. The directory is created if needed and the temp file is
	 * moved there as configuration.xml, whose File is returned. On a non-200 reply the temp file
	 * is deleted and an exception is thrown.
	 */
	public static File getConfiguration(AgentPreferences agentPreferences,
			ApplicationPreferences applicationPreferences) throws Throwable {
		
		// The temp file is created before the try block, so a failure here propagates directly and
		// leaves nothing to clean up.
		File tempConfigFile = File.createTempFile("WebFeedsAgent-" + Enums.ConfigServerAction.getConfig.toString() + "-",
				".xml",
				FileServices.tempDir);
		try {
			// compression=gzip in the query goes together with the GZIPInputStream below, which
			// expects a gzip body whatever Content-Encoding the reply declares.
			String configurationUrl = agentPreferences.getConfigurationServer()
					+ "Service/WFMCXmlService.aspx" + "?action=" + Enums.ConfigServerAction.getConfig.toString()
					+ "&agentId=" + URLEncoder.encode(WebFeedsAgent.getUuid(), "UTF8")
					+ "&compression=gzip";
			logger.debug(configurationUrl);
			URL url = new URL(configurationUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			
			httpConnection.setRequestProperty("User-Agent", "WebFeedsAgent 3.4");
			
			httpConnection.setRequestProperty("Content-Encoding", "gzip");
			httpConnection.setRequestProperty("Accept-Encoding", "gzip");
			
			// Unlike the other calls, the Basic credentials here also append ":" and the agent
			// UUID, so the encoded string is user:password:uuid.
			httpConnection.addRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((agentPreferences.getUserName() + ":" + agentPreferences.getPassword() + ":" + WebFeedsAgent.getUuid()).getBytes("UTF8"), false));
			
			httpConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLIS);
			httpConnection.setReadTimeout(READ_TIMEOUT_IN_MILLIS);
			
			// getResponseCode sends this parameterless GET and waits for the status line. A
			// connect failure therefore shows up here as one of the exceptions translated at the
			// bottom of the method.
			int responseCode = httpConnection.getResponseCode();
			logger.debug("responseCode from " + url.getHost() + ": " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// The temp file is deleted before the error body is parsed, because every path out
				// of this block throws.
				FileServices.delete(tempConfigFile);
				Document document = XmlServices.getDocument(httpConnection);
				Node errorType = null;
				Node errorServer = null;
				Node errorMessage = null;
				Node friendlyMessage = null;
				try {
					if (document == null) { throw new Exception("Expected an error message encapsulated in XML."); }
					errorServer = XmlServices.getNode(document, "/error/errorServer");
					if (errorServer == null) { throw new Exception("Expected <errorServer>; found nothing."); }
					errorType = XmlServices.getNode(document, "/error/errorType");
					if (errorType == null) { throw new Exception("Expected <errorType>; found nothing."); }
					errorMessage = XmlServices.getNode(document, "/error/errorMessage");
					if (errorMessage == null) { throw new Exception("Expected <errorMessage>; found nothing."); }
					friendlyMessage = XmlServices.getNode(document, "/error/friendlyMessage");
					if (friendlyMessage == null) { throw new Exception("Expected <friendlyMessage>; found nothing."); }
				} catch (Throwable t) {
					if (errorType == null || errorServer == null || errorMessage == null || friendlyMessage == null) {
						throw new Exception("Unable to properly communicate with the server: " + t.getMessage());
					}
				}
				throw new PopupException(StringEscapeUtils.unescapeXml(errorType.getTextContent()),
						StringEscapeUtils.unescapeXml(errorServer.getTextContent()) + " reports: " + StringEscapeUtils.unescapeXml(errorMessage.getTextContent()),
						StringEscapeUtils.unescapeXml(friendlyMessage.getTextContent()));
			}
			
			// getContentEncoding is only logged; decompression below does not depend on it.
			logger.debug("Content-Encoding: " + httpConnection.getContentEncoding());
			
			GZIPInputStream gzipInputStream = null;
			FileOutputStream fileOutputStream = null;
			
			try {
				// Streams the decompressed body into the temp file in 4096-byte chunks. An
				// interrupt between chunks deletes the partial file and ends the download with
				// InterruptedException.
				gzipInputStream = new GZIPInputStream(httpConnection.getInputStream());
				fileOutputStream = new FileOutputStream(tempConfigFile);
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				while ((bytesRead = gzipInputStream.read(buffer, 0, buffer.length)) > -1) {
					// Thread.interrupted() clears the thread's interrupt flag as it reads it. The
					// InterruptedException thrown next is what tells the caller about the
					// interrupt.
					if (Thread.interrupted()) {
						FileServices.delete(tempConfigFile);
						throw new InterruptedException();
					}
					fileOutputStream.write(buffer, 0, bytesRead);
				}
				fileOutputStream.flush();
			} finally {
				if (gzipInputStream != null) {
					gzipInputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
			
			logger.debug("tempConfigFile: " + tempConfigFile);
			
			XMLReader xmlReader = null;
			FileInputStream fileInputStream = null;
			File configFilePathFromXml = null;
			File configFile = null;
			// The handler gathers the target directory while the SAX parser reads the file; the
			// value is read after parse() returns.
			GetConfigFilePathHandler getConfigFilePathHandler = new GetConfigFilePathHandler();
			try {
				fileInputStream = new FileInputStream(tempConfigFile);
				xmlReader = XMLReaderFactory.createXMLReader();
				// do not resolve external entities from the downloaded document
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlReader.setContentHandler(getConfigFilePathHandler);
				xmlReader.setErrorHandler(getConfigFilePathHandler);
				xmlReader.parse(new InputSource(fileInputStream));
				configFilePathFromXml = getConfigFilePathHandler.getConfigFilePath();
				logger.debug("configFilePathFromXml: " + configFilePathFromXml);
				// mkdirs creates every missing parent directory, and its boolean result is not
				// checked.
				if (!configFilePathFromXml.exists()) {
					configFilePathFromXml.mkdirs();
				}
				configFile = new File(configFilePathFromXml, "configuration.xml");
				logger.debug("configFile: " + configFile);
				// The input stream is closed before the move, so the temp file is no longer held
				// open while it is moved. The close in the finally block covers the paths that
				// throw before this line.
				fileInputStream.close();
				// After the move the temp file no longer exists under its temp name, and the
				// configuration lives at configFile.
				FileServices.move(tempConfigFile, configFile);
			} finally {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			}
			// The success path is the only return; all failures either propagate or are rethrown
			// by the translating catches below.
			return configFile;
		} catch (MalformedURLException malformedURLException) {
			throw new MalformedURLException("The URL does not appear to be valid.");
		} catch (UnknownHostException unknownHostException) {
			throw new UnknownHostException("Unable to reach WebFeeds Manager (unknown host).");
		} catch (ConnectException connectException) {
			throw new ConnectException("Unable to reach WebFeeds Manager (connection timed out).");
		} catch (SocketTimeoutException socketTimeoutException) {
			throw socketTimeoutException;
		}
	}
	
	/**
	 * Requests a feed for one entitlement from the feed server, starting at the entitlement's last
	 * updated time and sequence number, and stores the gzipped reply decompressed in a temp file.
	 * It records on feedPreferences whether the feed had entries. Depending on the save settings
	 * it then either returns the temp file or moves it to a named file, optionally runs a script
	 * on it, and returns that file. On an IOException it deletes the temp file and returns null.
	 */
	public static File getFeed(AgentPreferences agentPreferences,
			ApplicationPreferences applicationPreferences,
			FeedPreferences feedPreferences) throws Throwable {
		
		// feedPreferences.getUpdated() holds epoch milliseconds. It is formatted and sent as
		// minDateTime, so only items from that time on are requested.
		Date date = new Date();
		date.setTime(feedPreferences.getUpdated());
		String minDateTime = MiscellaneousServices.format(date);
		
		// The entitlement id is part of the temp-file prefix, which makes temp feeds identifiable
		// per entitlement.
		File tempFeedFile = File.createTempFile("WebFeedsAgent-getFeed-" + feedPreferences.getEntitlementId() + "-",
				".xml",
				FileServices.tempDir);
		boolean thisfeedHasEntries = false;
		try {
			StringBuilder parameters = new StringBuilder();
			{
				// Two specific entitlement ids, 999999998 and 999999999, are sent as the words
				// "user" and "organization"; every other id is sent as its number.
				long entId = feedPreferences.getEntitlementId();
				if (entId == 999999998l) {
					parameters.append("idList=user");
				} else if (entId == 999999999l) {
					parameters.append("idList=organization");
				} else {
					parameters.append("idList=" + feedPreferences.getEntitlementId());
				}
			}
			parameters.append("&");
			// Product and Package both send idListType=products. A type not listed here adds no
			// idListType pair.
			switch (feedPreferences.getEntitlementType()) {
			case Product:
				parameters.append("idListType=products");
				break;
			case Package:
				parameters.append("idListType=products");
				break;
			case SavedSearch:
				parameters.append("idListType=savedsearches");
				break;
			case OnDemand:
				parameters.append("idListType=ondemand");
				break;
			default:
				break;
			}
			parameters.append("&");
			// The parameters form a URL-encoded-style body that is POSTed below, not a query
			// string. Values are appended without encoding.
			parameters.append("fmt=4");
			
			parameters.append("&");
			parameters.append("maxItems=" + feedPreferences.getMaxEntriesPerFeed());
			
			parameters.append("&");
			parameters.append("minDateTime=" + minDateTime);
			
			parameters.append("&");
			parameters.append("sortOrder=chronological");
			
			parameters.append("&");
			parameters.append("sequenceNumber=" + feedPreferences.getSequenceNumber());
			
			parameters.append("&");
			parameters.append("fullcontent=true");
			
			parameters.append("&");
			parameters.append("showAnpaLinks=true");
			
			parameters.append("&");
			parameters.append("showIptcLinks=true");
			if (feedPreferences.isSaveAllAnpaIptcFilings()) {
				parameters.append("&");
				parameters.append("showAllFilings=true");
			}
			if (feedPreferences.isSerialAnpaSemiColon()) {
				parameters.append("&");
				parameters.append("semicolonANPA=true");
			}
			if (feedPreferences.isSaveNitfSemiColon()) {
				parameters.append("&");
				parameters.append("semicolonNITF=true");
			}
			if (feedPreferences.isShowInlineLinks()) {
				parameters.append("&");
				parameters.append("showInlineLinks=true");
			}
			parameters.append("&");
			parameters.append("showHNewsLinks=true");
			
			parameters.append("&");
			parameters.append("compression=gzip");
			
			parameters.append("&");
			// The external IP comes from WebFeedsAgent, not from getExternalIp in this class, and
			// is sent so the server sees the agent's public address.
			parameters.append("externalIP=" + WebFeedsAgent.getExternalIp());
			
			parameters.append("&");
			parameters.append("clientVersion=3.4");
			
			parameters.append("&");
			parameters.append("id=" + WebFeedsAgent.getUuid());
			
			parameters.append("&");
			parameters.append("configId=" + (applicationPreferences.getConfigurationId() != null ? applicationPreferences.getConfigurationId() : ""));
			
			// The URL has no query string. The "?" in the log line below only shows the request in
			// GET form for readability.
			URL url = new URL(applicationPreferences.getFeedServer() + "AP.Distro.Feed/GetFeed.aspx");
			logger.debug("HTTP GET formulation: " + LINE_BREAK + url.toString() + "?" + parameters.toString());
			
			// open the connection
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			
			// set connect timeout
			httpConnection.setRequestProperty("User-Agent", "WebFeedsAgent 3.4");
			httpConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLIS);
			httpConnection.setReadTimeout(READ_TIMEOUT_IN_MILLIS);
			httpConnection.addRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((agentPreferences.getUserName() + ":" + agentPreferences.getPassword()).getBytes("UTF8"), false));
			httpConnection.setRequestProperty("Content-Language", "en-US");
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The request is a POST with the parameters as its form body. Content-Length is their
			// exact UTF-8 byte count, which matches the uncompressed bytes written next.
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Length",
					Integer.toString(parameters.toString().getBytes("UTF8").length));
			httpConnection.setUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			
			// send request
			OutputStream outputStream = httpConnection.getOutputStream();
			// Unlike the configuration-server calls, this body is sent uncompressed, so the
			// declared length matches what goes on the wire.
			outputStream.write(parameters.toString().getBytes("UTF-8"));
			outputStream.flush();
			outputStream.close();
			
			// check the response
			int responseCode = httpConnection.getResponseCode();
			logger.debug("responseCode from " + url.getHost() + ": " + responseCode);
			// The temp file is deleted first, because every path out of this block throws an
			// exception built from the XML error body.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				FileServices.delete(tempFeedFile);
				Document document = XmlServices.getDocument(httpConnection);
				Node errorType = null;
				Node errorServer = null;
				Node errorMessage = null;
				Node friendlyMessage = null;
				try {
					if (document == null) { throw new Exception("Expected an error message encapsulated in XML."); }
					errorServer = XmlServices.getNode(document, "/error/errorServer");
					if (errorServer == null) { throw new Exception("Expected <errorServer>; found nothing."); }
					errorType = XmlServices.getNode(document, "/error/errorType");
					if (errorType == null) { throw new Exception("Expected <errorType>; found nothing."); }
					errorMessage = XmlServices.getNode(document, "/error/errorMessage");
					if (errorMessage == null) { throw new Exception("Expected <errorMessage>; found nothing."); }
					friendlyMessage = XmlServices.getNode(document, "/error/friendlyMessage");
					if (friendlyMessage == null) { throw new Exception("Expected <friendlyMessage>; found nothing."); }
				} catch (Throwable t) {
					if (errorType == null || errorServer == null || errorMessage == null || friendlyMessage == null) {
						throw new Exception("Unable to properly communicate with the server: " + t.getMessage());
					}
				}
				throw new PopupException(StringEscapeUtils.unescapeXml(errorType.getTextContent()),
						StringEscapeUtils.unescapeXml(errorServer.getTextContent()) + " reports: " + StringEscapeUtils.unescapeXml(errorMessage.getTextContent()),
						StringEscapeUtils.unescapeXml(friendlyMessage.getTextContent()));
			}
			
			GZIPInputStream gzipInputStream = null;
			FileOutputStream fileOutputStream = null;
			
			try {
				// The reply is always read through GZIPInputStream, which the compression=gzip
				// parameter relies on. A body that is not gzip fails here with an IOException, and
				// the method then returns null.
				gzipInputStream = new GZIPInputStream(httpConnection.getInputStream());
				fileOutputStream = new FileOutputStream(tempFeedFile);
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				while ((bytesRead = gzipInputStream.read(buffer, 0, buffer.length)) > -1) {
					if (Thread.interrupted()) {
						FileServices.delete(tempFeedFile);
						throw new InterruptedException();
					}
					fileOutputStream.write(buffer, 0, bytesRead);
				}
				fileOutputStream.flush();
				// The entry check runs only after the whole file has been written. The result is
				// saved on feedPreferences and later decides whether the feed is kept.
				thisfeedHasEntries =  XmlServices.feedHasEntries(tempFeedFile);
				feedPreferences.setLastRunHasEntries(thisfeedHasEntries);
				logger.debug("set the lastrunhasentries =" + thisfeedHasEntries);
			} finally {
				if (gzipInputStream != null) {
					gzipInputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
		} catch (MalformedURLException malformedURLException) {
			FileServices.delete(tempFeedFile);
			throw new Exception("The URL you entered does not appear to be valid.");
		} catch (UnknownHostException unknownHostException) {
			FileServices.delete(tempFeedFile);
			throw new Exception("Unable to reach the feed server (unknown host).");
		} catch (ConnectException connectException) {
			FileServices.delete(tempFeedFile);
			throw new Exception("Unable to reach the feed server (connection timed out).");
		} catch (SocketTimeoutException socketTimeoutException) {
			FileServices.delete(tempFeedFile);
			throw socketTimeoutException;
		} catch (IOException ioException) {
			// Any IOException not handled by the more specific catches above makes the method
			// return null rather than throw, so callers must handle a null File.
			FileServices.delete(tempFeedFile);
			logger.warn("ioException: " + ioException.getMessage());
			return null;
		} catch (SAXException saxException) {
			// A SAXException from feedHasEntries is wrapped in a plain Exception, and the temp
			// file is deleted first.
			FileServices.delete(tempFeedFile);
			throw new Exception("saxException: " + saxException.getMessage());
		}
		// The temp file is returned without moving when saving is off, or when only feeds with
		// entries are kept and this one has none. The caller then owns the temp file.
		if (!feedPreferences.isSaveFeed()||(feedPreferences.isOnlySaveFeedsThatHaveEntries()&&!thisfeedHasEntries)) {
			return tempFeedFile;
		}
		String feedFileName = null;
		File feedFileDirectory = applicationPreferences.getFeedFilePath();
		// The file name uses the current time, not the feed's time. Colons from the formatted date
		// are replaced with dashes so the name is valid on file systems that reject ':'.
		switch (applicationPreferences.getFeedNamingFormat()) {
		case Date:
			feedFileName = "feed_" + MiscellaneousServices.format(new Date()).replace(":", "-") + ".xml";
			break;
		case IdDate:
			feedFileName = "feed_" + feedPreferences.getEntitlementId() + "_" + MiscellaneousServices.format(new Date()).replace(":", "-") + ".xml";
			break;
		default:
			break;
		}
		// The folder structure setting may add a subfolder named by the entitlement id or by the
		// entitlement name under the feed file path.
		switch (applicationPreferences.getFeedFolderStructure()) {
		case Id:
			feedFileDirectory = new File(feedFileDirectory, String.valueOf(feedPreferences.getEntitlementId()));
			break;
		case Name:
			feedFileDirectory = new File(feedFileDirectory, feedPreferences.getEntitlementName());
			break;
		default:
			break;
		}
		// Missing directories, including parents, are created before the move.
		if (!feedFileDirectory.exists()) { feedFileDirectory.mkdirs(); }
		File feedFile = new File(feedFileDirectory, feedFileName);
		FileServices.move(tempFeedFile, feedFile);
		// The script gets the saved file's absolute path as its only argument. The true flag is
		// passed through to FileServices.executeScript unchanged.
		if (feedPreferences.isRunScript() && feedPreferences.getRunScriptFilePath() != null) {
			String[] args = new String[1];
			args[0] = feedFile.getAbsolutePath();
			FileServices.executeScript(feedPreferences.getRunScriptFilePath(), args, true);
		}
		return feedFile;
	}
	
	/**
	 * Downloads one media URL into a temp .bin file and returns it; on any failure the temp file
	 * is deleted and an exception is thrown. The transfer is cancelled when its average rate falls
	 * below the configured threshold after the first minute. A missing Content-Length is tolerated
	 * only when the caller allows it.
	 */
	public static File getMedia(AgentPreferences agentPreferences,
			ApplicationPreferences applicationPreferences,
			MediaReference mediaReference,
			boolean acceptMissingContentLength) throws Throwable {
		
		logger.debug("HTTP GET formulation: " + LINE_BREAK + mediaReference.getUrl().toString());
		
		// Created before the try block, so each catch below can delete it.
		File tempMediaFile = File.createTempFile("WebFeedsAgent-",
				".bin",
				FileServices.tempDir);
		
		try {
			// open the connection
			HttpURLConnection httpConnection = (HttpURLConnection) mediaReference.getUrl().openConnection();
			// This is a plain GET; there are no doOutput or request-method settings, unlike the
			// feed request.
			httpConnection.setRequestProperty("User-Agent", "WebFeedsAgent 3.4");
			httpConnection.addRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((agentPreferences.getUserName() + ":" + agentPreferences.getPassword()).getBytes("UTF8"), false));
			httpConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLIS);
			httpConnection.setReadTimeout(READ_TIMEOUT_IN_MILLIS);
			
			// check the response
			int responseCode = httpConnection.getResponseCode();
			logger.debug("responseCode from " + mediaReference.getUrl().getHost() + ": " + responseCode);
			// When the error body cannot be parsed, PopupException gets only the HTTP status code.
			// When it can, the code is passed along with the three text parts.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				FileServices.delete(tempMediaFile);
				Document document = XmlServices.getDocument(httpConnection);
				Node errorType = null;
				Node errorServer = null;
				Node errorMessage = null;
				Node friendlyMessage = null;
				try {
					if (document == null) { throw new Exception("Expected an error message encapsulated in XML."); }
					errorServer = XmlServices.getNode(document, "/error/errorServer");
					if (errorServer == null) { throw new Exception("Expected <errorServer>; found nothing."); }
					errorType = XmlServices.getNode(document, "/error/errorType");
					if (errorType == null) { throw new Exception("Expected <errorType>; found nothing."); }
					errorMessage = XmlServices.getNode(document, "/error/errorMessage");
					if (errorMessage == null) { throw new Exception("Expected <errorMessage>; found nothing."); }
					friendlyMessage = XmlServices.getNode(document, "/error/friendlyMessage");
					if (friendlyMessage == null) { throw new Exception("Expected <friendlyMessage>; found nothing."); }
				} catch (Throwable t) {
					if (errorType == null || errorServer == null || errorMessage == null || friendlyMessage == null) {
						// Reached whenever any of the four error nodes is missing, so callers can
						// still tell failures apart by HTTP code.
						throw new PopupException(responseCode);
					}
				}
				// The four-argument form also carries responseCode, unlike the
				// configuration-server calls, which omit it.
				throw new PopupException(StringEscapeUtils.unescapeXml(errorType.getTextContent()),
						StringEscapeUtils.unescapeXml(errorServer.getTextContent()) + " reports: " + StringEscapeUtils.unescapeXml(errorMessage.getTextContent()),
						StringEscapeUtils.unescapeXml(friendlyMessage.getTextContent()),
						responseCode);
			}
			
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			// getContentLength returns -1 when the header is absent. Zero or less is treated as
			// missing and throws ContentLengthException unless acceptMissingContentLength is true.
			int contentLength = httpConnection.getContentLength();
			if (contentLength <= 0) {
				if (acceptMissingContentLength) {
					logger.warn("Unable to properly communicate with the server: unable to read expected number of bytes from the server. Attempting to ingest anyway.");
				} else {
					throw new ContentLengthException();
				}
			} else {
				logger.debug("ingesting a " + StringUtilities.getPrettyBytes(contentLength) + " file");
			}
			try {
				inputStream = httpConnection.getInputStream();
				
				// Only a gzip Content-Encoding, compared case-insensitively, wraps the stream for
				// decompression; any other encoding is saved as it is.
				String contentEncoding = httpConnection.getHeaderField("Content-Encoding");
				logger.debug("Content-Encoding: " + contentEncoding);
				if ((contentEncoding != null) && (contentEncoding.toLowerCase().equals("gzip"))) {
					inputStream = new GZIPInputStream(inputStream);
				}
				
				// The file is opened in append mode, but createTempFile always makes an empty
				// file, so writing still starts at byte zero.
				fileOutputStream = new FileOutputStream(tempMediaFile, true);
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				int totalBytesRead = 0;
				// The rate check only starts after 60,000 ms, so short downloads are never
				// cancelled for being slow.
				long startingTimeInMillis = System.currentTimeMillis();
				while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > -1) {
					totalBytesRead += bytesRead;
					long duration = System.currentTimeMillis() - startingTimeInMillis;
					if (duration > 1000 * 60) {
						// The average rate is total bytes divided by elapsed minutes. For example,
						// 3,000,000 bytes after 90,000 ms is 3,000,000 / 1.5, or 2,000,000 bytes
						// per minute; a lower result throws TransferTooSlowException.
						double bytesPerMinute = totalBytesRead / (duration / (1000.0 * 60.0));
						if (bytesPerMinute < applicationPreferences.getCancelThreshold()) { throw new TransferTooSlowException(); }
					}
					// The interrupt flag is checked and cleared once per chunk, and the partial
					// file is deleted before InterruptedException is thrown.
					if (Thread.interrupted()) {
						FileServices.delete(tempMediaFile);
						throw new InterruptedException();
					}
					fileOutputStream.write(buffer, 0, bytesRead);
				}
				fileOutputStream.flush();
				// The byte count is compared only for a non-gzip stream with a known length. When
				// the body is gzipped, Content-Length counts compressed bytes, not the
				// decompressed bytes counted here.
				if (contentLength > 0 && !(inputStream instanceof GZIPInputStream) && totalBytesRead != contentLength) {
					throw new ContentLengthException(contentLength, totalBytesRead);
				}
			} finally {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} catch (ConnectException connectException) {
			// Three connection failures are rethrown with messages for the user. Every other
			// Throwable, including PopupException, ContentLengthException,
			// TransferTooSlowException and InterruptedException, goes through the last catch
			// unchanged after the file is deleted.
			FileServices.delete(tempMediaFile);
			throw new Exception("Unable to reach the content broker (connection timed out).");
		} catch (MalformedURLException malformedURLException) {
			FileServices.delete(tempMediaFile);
			throw new Exception("The URL you entered does not appear to be valid.");
		} catch (UnknownHostException unknownHostException) {
			FileServices.delete(tempMediaFile);
			throw new Exception("Unable to reach the content broker (unknown host).");
		} catch (Throwable t) {
			// This catch is what removes the temp file for the HTTP-error, slow-transfer,
			// length-mismatch and other failures thrown inside the try.
			FileServices.delete(tempMediaFile);
			throw t;
		}
		// On success the caller owns the temp file and is responsible for moving or deleting it.
		return tempMediaFile;
	}
	
	public static boolean validateIpAddress(String ipAddress) {
		// String.split drops trailing empty strings, so "1.2.3.4." still splits into four sections
		// and is accepted.
		String[] sections = ipAddress.split("\\.");
		if (sections.length != 4) { return false; }
		int i = 0;
		for (String section : sections) {
			// A section that is not a number, or is empty as in "1..2.3", makes parseInt throw
			// NumberFormatException instead of returning false. getExternalIp catches that
			// exception.
			i = Integer.parseInt(section);
			if (i < 0 || i > 255) { return false; }
		}
		return true;
	}
}
