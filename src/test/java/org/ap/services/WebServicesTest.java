/*
 * Exercises WebServices against a local HTTP server started once for the class and against
 * one-shot sockets that send hand-written responses. The class shares one temporary folder, one
 * server and one H2 database, so rows one test inserts stay visible to the others. Each test
 * builds its inputs with the factories below and checks the file produced, the body the server
 * saved, or the exception message. Saved bodies sit under the current WebFeedsAgent uuid, which is
 * what saved reads.
 */
package org.ap.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.ap.Enums;
import org.ap.WebFeedsAgent;
import org.ap.exceptions.ContentLengthException;
import org.ap.exceptions.PopupException;
import org.ap.models.AgentPreferences;
import org.ap.models.AggregateStatistics;
import org.ap.models.ApplicationPreferences;
import org.ap.models.FeedPreferences;
import org.ap.models.LastWarningOrError;
import org.ap.models.MediaReference;
import org.ap.models.Status;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import servers.StubServers;

public class WebServicesTest {
	
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Set in start, shared by every test and stopped after the last one.
	 */
	static HttpServer server;
	static File data;
	static String jdbcUrl;
	
	@BeforeClass
	public static void start() throws Exception {
		data = folder.newFolder("data");
		server = StubServers.start(0, data, "agent", "secret");
		jdbcUrl = "jdbc:h2:" + folder.getRoot() + "/agent";
		// Opens the database once so the schema exists before any test inserts rows or posts
		// status.
		DatabaseServices.open(jdbcUrl);
	}
	
	@AfterClass
	public static void stop() {
		server.stop(0);
	}
	
	/**
	 * Takes the password so one test can send wrong credentials; the server accepts user agent
	 * with password secret, as passed to start.
	 */
	static AgentPreferences agentPreferences(String password) {
		AgentPreferences agentPreferences = new AgentPreferences();
		agentPreferences.setConfigurationServer("http://localhost:" + server.getAddress().getPort() + "/");
		agentPreferences.setAgentName("Test agent");
		agentPreferences.setUserName("agent");
		agentPreferences.setPassword(password);
		return agentPreferences;
	}
	
	/**
	 * IdDate naming and Id folders make saved feeds look like feeds/5/feed_5_..., as the feed test
	 * checks.
	 */
	static ApplicationPreferences applicationPreferences() {
		ApplicationPreferences applicationPreferences = new ApplicationPreferences();
		applicationPreferences.setFeedServer("http://localhost:" + server.getAddress().getPort() + "/");
		applicationPreferences.setFeedFilePath(new File(folder.getRoot(), "feeds"));
		applicationPreferences.setFeedNamingFormat(Enums.FeedNamingFormat.IdDate);
		applicationPreferences.setFeedFolderStructure(Enums.FeedFolderStructure.Id);
		return applicationPreferences;
	}
	
	/**
	 * Reads the body the server saved for an action, such as agents/<uuid>/updateAgentStatus.xml
	 * under data.
	 */
	static String saved(Enums.ConfigServerAction action) throws IOException {
		return Files.readString(new File(data, "agents/" + WebFeedsAgent.getUuid() + "/" + action + ".xml").toPath());
	}
	
	/**
	 * A saved Product feed with up to 10 entries; each test turns on the further options it needs.
	 */
	static FeedPreferences feedPreferences(long entitlementId) {
		FeedPreferences feedPreferences = new FeedPreferences();
		feedPreferences.setEntitlementId(entitlementId);
		feedPreferences.setEntitlementType(Enums.EntitlementType.Product);
		feedPreferences.setMaxEntriesPerFeed(10);
		feedPreferences.setSaveFeed(true);
		return feedPreferences;
	}
	
	static MediaReference mediaReference(URL url) {
		MediaReference mediaReference = new MediaReference();
		mediaReference.setUrl(url);
		return mediaReference;
	}
	
	// answers one request with the given bytes, then closes the connection
	static URL serveOnce(byte[]... response) throws IOException {
		// A backlog of 1 on the loopback address is enough for the single connection, and port 0
		// takes any free port, which is read back for the URL.
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Closing both sockets after the response is what ends the body of a response without
			// Content-Length.
			try (ServerSocket closing = serverSocket; Socket socket = serverSocket.accept()) {
				// One read takes the request off the socket; the request itself is not checked.
				socket.getInputStream().read(new byte[8192]);
				// The parts are written back to back, so a text header and a binary body can be
				// passed separately.
				for (byte[] bytes : response) { socket.getOutputStream().write(bytes); }
			} catch (IOException ioException) {
				// the test fails on what the client read
			}
		}).start();
		// The path only gives the media its file name; the socket answers any request the same
		// way.
		return new URL("http://localhost:" + serverSocket.getLocalPort() + "/media/1/file.bin");
	}
	
	/**
	 * Compresses text with gzip so a test can send a Content-Encoding: gzip body whose
	 * Content-Length is the compressed size.
	 */
	static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(gzipped)) {
			gzipOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return gzipped.toByteArray();
	}
	
	/**
	 * The server stores the posted registration XML, which must carry the agent name.
	 */
	@Test
	public void registrationIsSavedByTheServer() throws Throwable {
		WebServices.updateAgentRegistration(agentPreferences("secret"));
		assertTrue(saved(Enums.ConfigServerAction.updateAgentRegistration).contains("<agentName>Test agent</agentName>"));
	}
	
	@Test
	public void statusHoldsStatesAndDatabaseRows() throws Throwable {
		// Rows go in through a second connection to the same database, and the status post reads
		// them back through DatabaseServices.
		try (Connection connection = DriverManager.getConnection(jdbcUrl); Statement statement = connection.createStatement()) {
			// entitlementType is given because the row is read with valueOf, and sequenceNumber 42
			// must come back in the status.
			statement.execute("INSERT INTO FeedPreferences (entitlementId, entitlementType, sequenceNumber) VALUES (7, 'SavedSearch', 42)");
			statement.execute("INSERT INTO Statistics (entitlementId, feedsPulledCount) VALUES (7, 3)");
			// The & in the URL checks that the status escapes it to &amp;.
			statement.execute("INSERT INTO Downloads (entitlementId, url) VALUES (7, 'http://localhost/a?b=1&c=2')");
		}
		Status status = new Status();
		status.getStates().add(Status.State.Running);
		status.getStates().add(Status.State.Warning);
		LastWarningOrError lastWarning = new LastWarningOrError();
		// The angle brackets check that the message is escaped, and Date(0) must appear as
		// 1970-01-01T00:00:00Z in UTC.
		lastWarning.setMessage("slow <feed>");
		lastWarning.setDate(new Date(0));
		WebServices.updateAgentStatus(agentPreferences("secret"), applicationPreferences(), new AggregateStatistics(),
				lastWarning, new LastWarningOrError(), status, true);
		String body = saved(Enums.ConfigServerAction.updateAgentStatus);
		// Each state goes out as its own state element.
		assertTrue(body.contains("<state>Running</state>") && body.contains("<state>Warning</state>"));
		// The last warning is sent as attributes with < and > escaped; the empty last error is not
		// checked.
		assertTrue(body.contains("<lastWarning message=\"slow &lt;feed&gt;\" date=\"1970-01-01T00:00:00Z\"/>"));
		assertTrue(body.contains("<feedPreferences id=\"7\">") && body.contains("<sequenceNumber>42</sequenceNumber>"));
		assertTrue(body.contains("<statistics id=\"7\">") && body.contains("<feedsPulledCount>3</feedsPulledCount>"));
		assertTrue(body.contains("<download id=\"7\" url=\"http://localhost/a?b=1&amp;c=2\""));
	}
	
	/**
	 * The returned file is the one the server's response names, here configuration.xml under the
	 * agent's folder, and it holds the configFilePath element.
	 */
	@Test
	public void configurationIsSavedWhereTheServerSays() throws Throwable {
		File configFile = WebServices.getConfiguration(agentPreferences("secret"), applicationPreferences());
		assertEquals(new File(data, "agents/" + WebFeedsAgent.getUuid() + "/configuration.xml"), configFile);
		assertTrue(Files.readString(configFile.toPath()).contains("<configFilePath>"));
	}
	
	/**
	 * A wrong password makes the server answer with an error body whose friendly message leads the
	 * PopupException text.
	 */
	@Test
	public void wrongPasswordGivesTheServersFriendlyMessage() throws Throwable {
		try {
			WebServices.getConfiguration(agentPreferences("wrong"), applicationPreferences());
			fail();
		} catch (PopupException popupException) {
			assertTrue(popupException.getMessage().startsWith("The user name or password is not correct."));
		}
	}
	
	@Test
	public void feedIsSavedByIdAndDateAndTheScriptRuns() throws Throwable {
		// One served file for entitlement 5 gives its feed an entry whose media link points at
		// /media/5/story.txt.
		new File(data, "feeds/5").mkdirs();
		Files.writeString(new File(data, "feeds/5/story.txt").toPath(), "story");
		File script = folder.newFile("script.sh");
		File scriptOutput = new File(folder.getRoot(), "script.out");
		// The script writes its first argument to script.out, so the test can see which path it
		// was given.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" > " + scriptOutput + "\n");
		script.setExecutable(true);
		FeedPreferences feedPreferences = feedPreferences(5);
		// Only feeds with entries are kept, but this one has an entry, so it is still moved to
		// feeds/5.
		feedPreferences.setOnlySaveFeedsThatHaveEntries(true);
		feedPreferences.setRunScript(true);
		feedPreferences.setRunScriptFilePath(script.getPath());
		
		File feedFile = WebServices.getFeed(agentPreferences("secret"), applicationPreferences(), feedPreferences);
		assertEquals(new File(folder.getRoot(), "feeds/5"), feedFile.getParentFile());
		assertTrue(feedFile.getName().startsWith("feed_5_"));
		assertTrue(Files.readString(feedFile.toPath()).contains("/media/5/story.txt"));
		// The script ran and got the saved feed's absolute path; trim drops the newline echo adds.
		assertEquals(feedFile.getAbsolutePath(), Files.readString(scriptOutput.toPath()).trim());
	}
	
	/**
	 * Feed 6 has no served files and so no entries; with the option on it stays in the temporary
	 * directory and no feed folder is created.
	 */
	@Test
	public void feedWithoutEntriesIsNotMovedWhenOnlyFeedsWithEntriesAreSaved() throws Throwable {
		FeedPreferences feedPreferences = feedPreferences(6);
		feedPreferences.setOnlySaveFeedsThatHaveEntries(true);
		File feedFile = WebServices.getFeed(agentPreferences("secret"), applicationPreferences(), feedPreferences);
		assertEquals(FileServices.tempDir, feedFile.getParentFile());
		assertFalse(new File(folder.getRoot(), "feeds/6").exists());
	}
	
	@Test
	public void mediaBytesAreSaved() throws Throwable {
		new File(data, "feeds/8").mkdirs();
		// The bytes include 0 and 255 to show the download is copied byte for byte, not as text.
		byte[] bytes = { 0, 1, 2, (byte) 255 };
		Files.write(new File(data, "feeds/8/photo.jpg").toPath(), bytes);
		URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/media/8/photo.jpg");
		File mediaFile = WebServices.getMedia(agentPreferences("secret"), applicationPreferences(), mediaReference(url), false);
		assertArrayEquals(bytes, Files.readAllBytes(mediaFile.toPath()));
	}
	
	@Test
	public void mediaContentLengthIsChecked() throws Throwable {
		// No Content-Length, and Connection: close, so the body ends when the socket closes.
		byte[] noLength = "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII);
		try {
			// With the last argument false, a response without a length is refused.
			WebServices.getMedia(agentPreferences("secret"), applicationPreferences(), mediaReference(serveOnce(noLength)), false);
			fail();
		} catch (ContentLengthException contentLengthException) {
			// refused without a Content-Length
		}
		// With true the same response is accepted and its three bytes are saved.
		File mediaFile = WebServices.getMedia(agentPreferences("secret"), applicationPreferences(), mediaReference(serveOnce(noLength)), true);
		assertEquals("abc", Files.readString(mediaFile.toPath()));
		
		// Announces 10 bytes but sends 3 and closes, so the mismatch message gives both numbers.
		byte[] wrongLength = "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes(StandardCharsets.US_ASCII);
		try {
			WebServices.getMedia(agentPreferences("secret"), applicationPreferences(), mediaReference(serveOnce(wrongLength)), false);
			fail();
		} catch (ContentLengthException contentLengthException) {
			assertEquals("The server announced 10 bytes but sent 3.", contentLengthException.getMessage());
		}
		
		// With gzip, Content-Length counts the compressed bytes; the check passes on that size
		// while the saved file holds the unzipped text abc.
		byte[] gzipped = gzip("abc");
		byte[] gzippedLength = ("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + gzipped.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		mediaFile = WebServices.getMedia(agentPreferences("secret"), applicationPreferences(), mediaReference(serveOnce(gzippedLength, gzipped)), false);
		assertEquals("abc", Files.readString(mediaFile.toPath()));
	}
	
	@Test
	public void gzippedErrorBodyGivesTheFriendlyMessage() throws Throwable {
		// A 404 with a gzipped error XML body; getMedia unzips it and builds a PopupException from
		// its fields.
		byte[] gzipped = gzip("<error><errorServer>Broker</errorServer><errorType>Missing</errorType>"
				+ "<errorMessage>No file.</errorMessage><friendlyMessage>The photo is gone.</friendlyMessage></error>");
		byte[] header = ("HTTP/1.1 404 Not Found\r\nContent-Encoding: gzip\r\nContent-Length: " + gzipped.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		try {
			WebServices.getMedia(agentPreferences("secret"), applicationPreferences(), mediaReference(serveOnce(header, gzipped)), false);
			fail();
		} catch (PopupException popupException) {
			// The message follows PopupException's layout: friendly text, then errorType, the
			// code, and errorServer with "reports:" before the error message.
			assertEquals("The photo is gone. (Missing, HTTP response code 404: Broker reports: No file.)", popupException.getMessage());
		}
	}
	
	/**
	 * The cases cover a valid loopback address, a part above 255 and an address with only three
	 * parts.
	 */
	@Test
	public void validateIpAddress() {
		assertTrue(WebServices.validateIpAddress("127.0.0.1"));
		assertFalse(WebServices.validateIpAddress("256.0.0.1"));
		assertFalse(WebServices.validateIpAddress("10.0.1"));
	}
}
