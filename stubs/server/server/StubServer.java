package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the servers the app calls (stubs/, not part of the app): one plain HTTP server on a
 * free localhost port, started by the start command and by tests. Requests reach it through the
 * "stubs.server" system property, which start() sets to its base URL: the app's HTTP client sends
 * every request to that host, keeping path and query. One handler per endpoint; any other path is
 * answered from the resort data files under stubs/server/data/, which a POST may replace (a feed
 * the resort publishes anew).
 */
public final class StubServer {

	/** The resort data files this server holds. */
	static final Path DATA = Paths.get("stubs/server/data");

	/** App tokens issued by /api/v1/auth: token → {app_id, auth_id, user_external_id, expiration}. */
	static final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

	/** The notice dictionary of each resort: resort id → JSON text; starts from data/notices/<id>.json. */
	static final Map<String, String> notices = new ConcurrentHashMap<>();

	/** Data paths whose content was replaced by a POST: path → body. */
	static final Map<String, byte[]> published = new ConcurrentHashMap<>();

	private static HttpServer server;
	private static int inFlight;

	private StubServer() {
	}

	/** Starts the server once, points the app's hosts at it, and returns its base URL. */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			route("/getResortConfig", StubServer::resortConfig);
			route("/api/v1/auth", StubServer::auth);
			route("/api/v1/", CloudApi::handle);
			route("/getNoticeDictionary", StubServer::notice);
			route("/oauth/mobile/authorize", Strava::authorize);
			route("/oauth/token", Strava::token);
			route("/api/v3/uploads", Strava::uploads);
			route("/drive/v3/files", GoogleDrive::files);
			route("/download/drive/v3/files", GoogleDrive::files);
			route("/upload/drive/v3/files", GoogleDrive::upload);
			route("/getWebcamFeed", WebcamFeed::handle);
			route("/api/v1/tickets/", TicketOffice::handle);
			route("/json/1.3/createMessage", PushService::createMessage);
			route("/json/1.3/getPushHistory", PushService::getPushHistory);
			route("/", StubServer::dataFile);
			server.start();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("stubs.server", url);
		return url;
	}

	public static void stop() {
		HttpServer running;
		// The handlers take this lock: stopping waits for them, so it runs outside the lock.
		synchronized (StubServer.class) {
			running = server;
			server = null;
			System.clearProperty("stubs.server");
		}
		if (running != null) {
			running.stop(0);
		}
	}

	/** True while a request is being answered (the start command waits for quiet). */
	public static synchronized boolean busy() {
		return inFlight > 0;
	}

	private static void route(String path, HttpHandler handler) {
		server.createContext(path, exchange -> {
			synchronized (StubServer.class) {
				inFlight++;
			}
			try {
				handler.handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, "application/json", error(e.toString()));
			} finally {
				exchange.close();
				synchronized (StubServer.class) {
					inFlight--;
				}
			}
		});
	}

	/**
	 * GET /getResortConfig?resortId=ID: the remote configuration held for that resort. POST with the
	 * same query replaces it with the request body (the resort publishes a new configuration).
	 */
	static void resortConfig(HttpExchange exchange) throws IOException {
		Path file = resortFile(query(exchange).get("resortId"));
		if (file == null) {
			send(exchange, 404, "application/json", error("UNKNOWN_RESORT"));
		} else if ("POST".equals(exchange.getRequestMethod())) {
			published.put(file.toString(), exchange.getRequestBody().readAllBytes());
			send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
		} else {
			byte[] body = published.get(file.toString());
			send(exchange, 200, "application/json", body != null ? body : Files.readAllBytes(file));
		}
	}

	/**
	 * POST /api/v1/auth?app_id=ID&auth_id=A[&user_external_id=U]: issues an app token for a known
	 * resort, valid 24 hours, when the request carries an RT-Signature (App Check) or an
	 * RT-AccessKey (cloud mode) header.
	 */
	static void auth(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "application/json", error("METHOD_NOT_ALLOWED"));
		} else if (resortFile(query.get("app_id")) == null || query.get("auth_id") == null) {
			send(exchange, 400, "application/json", error("INVALID_APP"));
		} else if (exchange.getRequestHeaders().getFirst("RT-Signature") == null
				&& exchange.getRequestHeaders().getFirst("RT-AccessKey") == null) {
			send(exchange, 401, "application/json", error("MISSING_TOKEN"));
		} else {
			Map<String, String> issued = new LinkedHashMap<>(query);
			issued.put("expiration", iso(new Date(System.currentTimeMillis() + 86400000L)));
			String token = UUID.randomUUID().toString();
			tokens.put(token, issued);
			Map<String, String> reply = new LinkedHashMap<>();
			reply.put("token", token);
			reply.put("expiration", issued.get("expiration"));
			// a user token comes with the account of that user, when the resort knows it
			com.google.gson.JsonObject json = new Gson().toJsonTree(reply).getAsJsonObject();
			synchronized (CloudApi.class) {
				CloudApi.User user = CloudApi.users.get(query.get("user_external_id"));
				if (user != null) {
					json.add("user", CloudApi.json(user));
				}
			}
			send(exchange, 200, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * GET /getNoticeDictionary?resortId=ID: the resort's notice dictionary ({"tile": {...}, "popup": {...}})
	 * with an ETag, or 304 when If-None-Match carries the current one. POST with the same query
	 * replaces the stored dictionary with the request body.
	 */
	static void notice(HttpExchange exchange) throws IOException {
		String resortId = query(exchange).get("resortId");
		if (resortFile(resortId) == null) {
			send(exchange, 404, "application/json", error("UNKNOWN_RESORT"));
			return;
		}
		if ("POST".equals(exchange.getRequestMethod())) {
			notices.put(resortId, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String body = notices.computeIfAbsent(resortId, id -> {
			try {
				Path file = DATA.resolve("notices").resolve(id + ".json");
				return Files.isRegularFile(file) ? Files.readString(file) : "{}";
			} catch (IOException e) {
				return "{}";
			}
		});
		String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			send(exchange, 304, "application/json", new byte[0]);
		} else {
			send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * GET of any other path: the data file at that path under stubs/server/data/ (or what was last
	 * POSTed to that path: a feed the resort publishes anew), with an ETag, or 304 when
	 * If-None-Match carries the current one. POST replaces what the path serves with the body.
	 */
	static void dataFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Path file = DATA.resolve(path).normalize();
		if (!file.startsWith(DATA)) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if ("POST".equals(exchange.getRequestMethod())) {
			published.put(file.toString(), exchange.getRequestBody().readAllBytes());
			send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = published.get(file.toString());
		if (body == null && !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (body == null) {
			body = Files.readAllBytes(file);
		}
		String name = file.getFileName().toString();
		String extension = name.substring(name.lastIndexOf('.') + 1);
		String type = Map.of("json", "application/json", "xml", "text/xml", "plist", "text/xml", "html", "text/html",
				"png", "image/png", "jpg", "image/jpeg").getOrDefault(extension, "text/plain");
		String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			send(exchange, 304, type, new byte[0]);
		} else {
			send(exchange, 200, type, body);
		}
	}

	/** Whether this server holds a resort of that id. */
	static boolean knownResort(String resortId) {
		return resortFile(resortId) != null;
	}

	/** The configuration file of a resort id, or null for an unknown one. */
	private static Path resortFile(String resortId) {
		if (resortId == null || !resortId.matches("[\\w.-]+")) {
			return null;
		}
		Path file = DATA.resolve("resortConfig").resolve(resortId + ".json");
		return Files.isRegularFile(file) ? file : null;
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> map = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static String iso(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static byte[] error(String code) {
		return new Gson().toJson(Map.of("error", code)).getBytes(StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
