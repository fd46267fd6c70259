/*
 * Runs one whole agent session against local test servers and checks what it leaves behind. It
 * seeds a served photo and one FeedPreferences row, writes a properties file that points every
 * server at the local one, and runs main. It then checks the saved feed and media, the posted
 * status, the stored uuid and the external IP.
 */
package org.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.ap.services.DatabaseServices;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import servers.StubServers;

public class WebFeedsAgentTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void oneSessionSavesTheFeedAndItsMediaAndPostsTheStatus() throws Throwable {
		File data = folder.newFolder("data");
		// Content for entitlement 3; main later saves it as feeds/Photos/photo.jpg.
		new File(data, "feeds/3").mkdirs();
		Files.writeString(new File(data, "feeds/3/photo.jpg").toPath(), "jpeg");
		HttpServer server = StubServers.start(0, data, "agent", "secret");
		String jdbcUrl = "jdbc:h2:" + folder.getRoot() + "/agent";
		// Opening the database here creates the schema before the row is inserted, and main opens
		// it again.
		DatabaseServices.open(jdbcUrl);
		try (Connection connection = DriverManager.getConnection(jdbcUrl); Statement statement = connection.createStatement()) {
			// entitlementType is required because the row is read back with valueOf.
			statement.execute("INSERT INTO FeedPreferences (entitlementId, entitlementName, entitlementType) VALUES (3, 'Photos', 'Package')");
		}
		String url = "http://localhost:" + server.getAddress().getPort() + "/";
		File preferences = folder.newFile("agent.properties");
		// The Name folder structure puts feed 3 in feeds/Photos, after its entitlementName.
		Files.writeString(preferences.toPath(), String.join("\n", "configurationServer=" + url, "agentName=Test agent",
				"userName=agent", "password=secret", "feedServer=" + url, "feedFilePath=" + folder.getRoot() + "/feeds",
				"feedNamingFormat=Date", "feedFolderStructure=Name", "cancelThreshold=1", "database=" + jdbcUrl));
		// These standard proxy properties send the agent's plain HTTP requests to the local
		// server; they are cleared in finally so later tests connect directly.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			WebFeedsAgent.main(new String[] { preferences.getPath() });
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
		
		String[] saved = new File(folder.getRoot(), "feeds/Photos").list();
		Arrays.sort(saved);
		// Exactly two entries: the feed file, whose feed_ prefix sorts before photo.jpg, and the
		// media file.
		assertEquals(2, saved.length);
		assertTrue(saved[0].startsWith("feed_"));
		assertEquals("jpeg", Files.readString(new File(folder.getRoot(), "feeds/Photos/photo.jpg").toPath()));
		// The local server keeps each posted body at agents/<uuid>/<action>.xml; zero errors means
		// no step of main failed as an error.
		String status = Files.readString(new File(data, "agents/" + WebFeedsAgent.getUuid() + "/updateAgentStatus.xml").toPath());
		assertTrue(status.contains("<errorsCount>0</errorsCount>"));
		// main appended the generated uuid because the properties file had none.
		assertTrue(Files.readString(preferences.toPath()).contains("uuid=" + WebFeedsAgent.getUuid()));
		assertEquals("127.0.0.1", WebFeedsAgent.getExternalIp());
	}
}
