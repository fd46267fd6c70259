// Stand-in for the servers the agent talks to, which can't be had here: the configuration server,
// the feed server, the content broker and the external-IP services, all on one loopback port.
// Every answer is computed from the request and the data folder. Start it with
//   java -cp target/agent.jar servers.StubServers PORT DATA_FOLDER USER PASSWORD
package servers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServers implements HttpHandler {
	
	final File dataFolder;
	final String user;
	final String password;
	int port;
	
	StubServers(File dataFolder, String user, String password) {
		this.dataFolder = dataFolder.getAbsoluteFile();
		this.user = user;
		this.password = password;
	}
	
	public static HttpServer start(int port, File dataFolder, String user, String password) throws IOException {
		StubServers stubServers = new StubServers(dataFolder, user, password);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", stubServers);
		server.start();
		stubServers.port = server.getAddress().getPort();
		return server;
	}
	
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Stand-in servers on http://localhost:" + server.getAddress().getPort() + "/, data in " + args[1]);
	}
	
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			if (!host.equals("localhost") && !host.equals("127.0.0.1")) {
				// an external-IP lookup that came through this server as the agent's proxy
				send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8), false);
			} else if (path.endsWith("/Service/WFMCXmlService.aspx")) {
				configurationServer(exchange, body);
			} else if (path.endsWith("/GetFeed.aspx")) {
				feedServer(exchange, body);
			} else if (path.startsWith("/media/")) {
				contentBroker(exchange, new File(dataFolder, "feeds/" + path.substring("/media/".length())));
			} else {
				error(exchange, 404, "There is no service at " + path + ".");
			}
		} catch (Exception e) {
			error(exchange, 500, "The stand-in failed: " + e);
		} finally {
			exchange.close();
		}
	}
	
	void configurationServer(HttpExchange exchange, byte[] body) throws Exception {
		Map<String, String> query = parse(String.valueOf(exchange.getRequestURI().getRawQuery()));
		String action = String.valueOf(query.get("action"));
		String agentId = query.get("agentId");
		if (!authorized(exchange, user + ":" + password + (action.equals("getConfig") ? ":" + agentId : ""))) { return; }
		File agentFolder = new File(dataFolder, "agents/" + agentId);
		if (action.equals("getConfig")) {
			String xml = "<configuration agentId=\"" + agentId + "\"><configFilePath>" + agentFolder + "</configFilePath></configuration>";
			send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8), true);
		} else if (action.equals("updateAgentRegistration") || action.equals("updateAgentStatus")) {
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				try (InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(body))) {
					body = inputStream.readAllBytes();
				}
			}
			try {
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			} catch (Exception e) {
				error(exchange, 400, "The posted " + action + " is not XML: " + e.getMessage());
				return;
			}
			agentFolder.mkdirs();
			Files.write(new File(agentFolder, action + ".xml").toPath(), body);
			send(exchange, 200, "text/plain", new byte[0], false);
		} else {
			error(exchange, 400, "The action " + action + " is unknown.");
		}
	}
	
	void feedServer(HttpExchange exchange, byte[] body) throws Exception {
		if (!authorized(exchange, user + ":" + password)) { return; }
		Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
		String idList = form.get("idList");
		long minDateTime = Instant.parse(form.get("minDateTime")).toEpochMilli();
		File[] files = new File(dataFolder, "feeds/" + idList).listFiles();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
		xml.append("<id>urn:feed:" + idList + "</id><title>" + idList + "</title><updated>" + Instant.now() + "</updated>\n");
		Arrays.stream(files == null ? new File[0] : files)
				.filter(file -> file.isFile() && file.lastModified() > minDateTime)
				.sorted(Comparator.comparingLong(File::lastModified))
				.limit(Long.parseLong(form.get("maxItems")))
				.forEach(file -> xml.append("<entry><id>urn:feed:" + idList + ":" + file.getName() + "</id><title>" + file.getName()
						+ "</title><updated>" + Instant.ofEpochMilli(file.lastModified()) + "</updated>"
						+ "<link rel=\"enclosure\" href=\"http://localhost:" + port + "/media/" + idList + "/" + file.getName()
						+ "\" length=\"" + file.length() + "\"/></entry>\n"));
		xml.append("</feed>\n");
		send(exchange, 200, "application/atom+xml", xml.toString().getBytes(StandardCharsets.UTF_8), true);
	}
	
	void contentBroker(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()), false);
		} else {
			error(exchange, 404, "There is no media file " + file.getName() + ".");
		}
	}
	
	boolean authorized(HttpExchange exchange, String credentials) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) { return true; }
		error(exchange, 401, "The user name or password is not correct.");
		return false;
	}
	
	void error(HttpExchange exchange, int responseCode, String friendlyMessage) throws IOException {
		String xml = "<error><errorServer>The stand-in server on port " + port + "</errorServer>"
				+ "<errorType>Request refused</errorType>"
				+ "<errorMessage>" + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " was answered with HTTP " + responseCode + ".</errorMessage>"
				+ "<friendlyMessage>" + friendlyMessage.replace("&", "&amp;").replace("<", "&lt;") + "</friendlyMessage></error>";
		send(exchange, responseCode, "text/xml", xml.getBytes(StandardCharsets.UTF_8), false);
	}
	
	static void send(HttpExchange exchange, int responseCode, String contentType, byte[] bytes, boolean gzip) throws IOException {
		if (gzip) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
				gzipOutputStream.write(bytes);
			}
			bytes = byteArrayOutputStream.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(responseCode, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}
	
	static Map<String, String> parse(String pairs) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : pairs.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			values.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}
}
