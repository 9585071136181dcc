package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the servers the app calls (stubs/, not part of the app): one plain HTTP server on a
 * free localhost port, started by the start command and by tests. Requests reach it through the
 * "stubs.server" system property, which start() sets to its base URL: the app's HTTP client sends
 * every request to that host, keeping path and query. One handler per endpoint; any other GET is
 * answered from the resort data files under stubs/server/data/.
 */
public final class StubServer {

	/** The resort data files this server holds. */
	static final Path DATA = Paths.get("stubs/server/data");

	/** App tokens issued by /api/v1/auth: token → {app_id, auth_id, user_external_id, expiration}. */
	static final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

	/** The notice dictionary of each resort: resort id → JSON text; starts from data/notices/<id>.json. */
	static final Map<String, String> notices = new ConcurrentHashMap<>();

	/** Strava: authorization codes issued by /oauth/mobile/authorize: code → {client_id, scope, athlete}. */
	static final Map<String, Map<String, String>> stravaCodes = new ConcurrentHashMap<>();

	/** Strava: tokens issued by /oauth/token: access or refresh token → {client_id, scope, athlete, expires_at, kind}. */
	static final Map<String, Map<String, Object>> stravaTokens = new ConcurrentHashMap<>();

	/** Strava: uploads by id, each with its fields, its GPX file and the activity made from it. */
	static final Map<Long, Map<String, Object>> stravaUploads = new ConcurrentHashMap<>();

	/** Google Drive: each account's files by id ({id, name, mimeType, parents, content}). */
	static final Map<String, Map<String, Map<String, Object>>> driveFiles = new ConcurrentHashMap<>();

	/** Google Drive: open resumable uploads by id ({account, fileId or null, metadata, received bytes}). */
	static final Map<String, Map<String, Object>> driveUploads = new ConcurrentHashMap<>();

	private static final AtomicLong ids = new AtomicLong(1000);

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
			route("/getNoticeDictionary", StubServer::notice);
			route("/oauth/mobile/authorize", StubServer::stravaAuthorize);
			route("/oauth/token", StubServer::stravaToken);
			route("/api/v3/uploads", StubServer::stravaUploads);
			route("/drive/v3/files", StubServer::driveFiles);
			route("/download/drive/v3/files", StubServer::driveFiles);
			route("/upload/drive/v3/files", StubServer::driveUpload);
			route("/", StubServer::dataFile);
			server.start();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("stubs.server", url);
		return url;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			System.clearProperty("stubs.server");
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

	/** GET /getResortConfig?resortId=ID: the remote configuration held for that resort. */
	static void resortConfig(HttpExchange exchange) throws IOException {
		Path file = resortFile(query(exchange).get("resortId"));
		if (file == null) {
			send(exchange, 404, "application/json", error("UNKNOWN_RESORT"));
		} else {
			send(exchange, 200, "application/json", Files.readAllBytes(file));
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
			send(exchange, 200, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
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

	/** GET of any other path: the data file at that path under stubs/server/data/. */
	static void dataFile(HttpExchange exchange) throws IOException {
		Path file = DATA.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getFileName().toString();
		String extension = name.substring(name.lastIndexOf('.') + 1);
		String type = Map.of("json", "application/json", "xml", "text/xml", "plist", "text/xml", "html", "text/html",
				"png", "image/png", "jpg", "image/jpeg").getOrDefault(extension, "text/plain");
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	/**
	 * GET /oauth/mobile/authorize?client_id=C&redirect_uri=U&response_type=code&scope=S[&athlete=A]:
	 * the athlete (A, else 1) approves a registered client (data/strava/clients.json): a one-time code
	 * is issued and the answer redirects to U with it, as Strava's page does.
	 */
	static void stravaAuthorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String redirect = query.get("redirect_uri");
		if (stravaSecret(query.get("client_id")) == null || redirect == null || !"code".equals(query.get("response_type"))) {
			send(exchange, 400, "application/json", error("invalid_request"));
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		Map<String, String> grant = new HashMap<>();
		grant.put("client_id", query.get("client_id"));
		grant.put("scope", query.getOrDefault("scope", "read"));
		grant.put("athlete", query.getOrDefault("athlete", "1"));
		stravaCodes.put(code, grant);
		exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "state=&code=" + code
				+ "&scope=" + grant.get("scope"));
		send(exchange, 302, "text/plain", new byte[0]);
	}

	/**
	 * POST /oauth/token?client_id=C&client_secret=S&grant_type=authorization_code&code=X, or
	 * grant_type=refresh_token&refresh_token=R: a registered client trades a code (once) or a refresh
	 * token for an access token valid six hours and a new refresh token.
	 */
	static void stravaToken(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String client = query.get("client_id");
		String secret = stravaSecret(client);
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "application/json", error("METHOD_NOT_ALLOWED"));
			return;
		}
		if (secret == null || !secret.equals(query.get("client_secret"))) {
			send(exchange, 401, "application/json", error("invalid_client"));
			return;
		}
		Map<String, String> grant = null;
		if ("authorization_code".equals(query.get("grant_type")) && query.get("code") != null) {
			grant = stravaCodes.remove(query.get("code"));
		} else if ("refresh_token".equals(query.get("grant_type")) && query.get("refresh_token") != null) {
			Map<String, Object> old = stravaTokens.get(query.get("refresh_token"));
			if (old != null && "refresh".equals(old.get("kind"))) {
				stravaTokens.remove(query.get("refresh_token"));
				grant = new HashMap<>();
				grant.put("client_id", (String) old.get("client_id"));
				grant.put("scope", (String) old.get("scope"));
				grant.put("athlete", (String) old.get("athlete"));
			}
		}
		if (grant == null || !client.equals(grant.get("client_id"))) {
			send(exchange, 400, "application/json", error("invalid_grant"));
			return;
		}
		long expiresAt = System.currentTimeMillis() / 1000 + 6 * 3600;
		String access = UUID.randomUUID().toString().replace("-", "");
		String refresh = UUID.randomUUID().toString().replace("-", "");
		for (String token : new String[] { access, refresh }) {
			Map<String, Object> held = new HashMap<>(grant);
			held.put("expires_at", expiresAt);
			held.put("kind", token.equals(access) ? "access" : "refresh");
			stravaTokens.put(token, held);
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("token_type", "Bearer");
		reply.put("access_token", access);
		reply.put("refresh_token", refresh);
		reply.put("expires_at", expiresAt);
		reply.put("expires_in", expiresAt - System.currentTimeMillis() / 1000);
		reply.put("athlete", Map.of("id", Long.parseLong(grant.get("athlete"))));
		send(exchange, 200, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * POST /api/v3/uploads (Authorization: Bearer, multipart form: file, data_type, name, sport_type,
	 * trainer, external_id): the file is kept and, when it is a GPX track, made an activity at
	 * once. A second upload of an external id the athlete already posted answers 200 with a
	 * "duplicate of activity" error, as Strava's processing does. GET /api/v3/uploads/ID: that
	 * upload's status.
	 */
	static void stravaUploads(HttpExchange exchange) throws IOException {
		Map<String, Object> token = stravaTokens.get(bearer(exchange));
		if (token == null || !"access".equals(token.get("kind")) || (Long) token.get("expires_at") < System.currentTimeMillis() / 1000) {
			send(exchange, 401, "application/json", error("Authorization Error"));
			return;
		}
		String athlete = (String) token.get("athlete");
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(exchange.getRequestMethod())) {
			Map<String, Object> upload = path.matches("/api/v3/uploads/\\d+") ? stravaUploads.get(Long.parseLong(path.substring(16))) : null;
			if (upload == null || !athlete.equals(upload.get("athlete"))) {
				send(exchange, 404, "application/json", error("Record Not Found"));
			} else {
				send(exchange, 200, "application/json", new Gson().toJson(uploadStatus(upload)).getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod()) || !((String) token.get("scope")).contains("activity:write")) {
			send(exchange, "POST".equals(exchange.getRequestMethod()) ? 401 : 405, "application/json", error("Authorization Error"));
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		Map<String, String> form = boundary.find() ? multipart(body(exchange), boundary.group(1)) : Map.of();
		String file = form.get("file");
		if (file == null || !Arrays.asList("fit", "fit.gz", "tcx", "tcx.gz", "gpx", "gpx.gz").contains(form.get("data_type"))) {
			send(exchange, 400, "application/json", error("file and data_type are required"));
			return;
		}
		Map<String, Object> upload = new LinkedHashMap<>(form);
		long id = ids.incrementAndGet();
		upload.put("id", id);
		upload.put("athlete", athlete);
		int status = 201;
		Long duplicate = null;
		for (Map<String, Object> earlier : stravaUploads.values()) {
			if (athlete.equals(earlier.get("athlete")) && form.get("external_id") != null && form.get("external_id").equals(earlier.get("external_id")) && earlier.get("activity_id") != null) {
				duplicate = (Long) earlier.get("activity_id");
			}
		}
		int points = file.split("<trkpt", -1).length - 1;
		if (duplicate != null) {
			upload.put("error", form.get("external_id") + " duplicate of activity " + duplicate);
			status = 200;
		} else if (!"gpx".equals(form.get("data_type")) || !file.contains("<gpx") || points == 0) {
			upload.put("error", "The file has no track points.");
			status = 200;
		} else {
			upload.put("activity_id", ids.incrementAndGet());
			upload.put("points", points);
		}
		stravaUploads.put(id, upload);
		send(exchange, status, "application/json", new Gson().toJson(uploadStatus(upload)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Google Drive v3 files (Authorization: Bearer, the account's own files): GET /drive/v3/files
	 * [?spaces=appDataFolder] lists them; GET /drive/v3/files/ID their metadata, with alt=media (also
	 * under /download/) their content; DELETE /drive/v3/files/ID removes one.
	 */
	static void driveFiles(HttpExchange exchange) throws IOException {
		String account = bearer(exchange);
		if (account == null) {
			send(exchange, 401, "application/json", driveError(401, "Login Required"));
			return;
		}
		Map<String, Map<String, Object>> files = driveFiles.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
		String path = exchange.getRequestURI().getPath();
		String method = method(exchange);
		if (path.equals("/drive/v3/files") || path.equals("/drive/v3/files/")) {
			String space = query(exchange).getOrDefault("spaces", "drive");
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> file : files.values()) {
				if (((List<?>) file.get("parents")).contains(space) || "drive".equals(space) && !((List<?>) file.get("parents")).contains("appDataFolder")) {
					list.add(driveMetadata(file));
				}
			}
			send(exchange, 200, "application/json", new Gson().toJson(Map.of("files", list)).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, Object> file = files.get(path.substring(path.lastIndexOf('/') + 1));
		if (file == null) {
			send(exchange, 404, "application/json", driveError(404, "File not found: " + path.substring(path.lastIndexOf('/') + 1)));
		} else if ("DELETE".equals(method)) {
			files.remove(file.get("id"));
			send(exchange, 204, "application/json", new byte[0]);
		} else if ("media".equals(query(exchange).get("alt"))) {
			send(exchange, 200, (String) file.get("mimeType"), (byte[]) file.get("content"));
		} else {
			send(exchange, 200, "application/json", new Gson().toJson(driveMetadata(file)).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Google Drive v3 resumable uploads: POST /upload/drive/v3/files?uploadType=resumable (a new
	 * file) or PATCH /upload/drive/v3/files/ID?uploadType=resumable (new content and name for one),
	 * with the metadata as JSON, opens an upload whose address comes back in Location; PUTs to that
	 * address carry the content (Content-Range), and the last one stores the file.
	 */
	static void driveUpload(HttpExchange exchange) throws IOException {
		String account = bearer(exchange);
		Map<String, String> query = query(exchange);
		String path = exchange.getRequestURI().getPath();
		String method = method(exchange);
		if (account == null) {
			send(exchange, 401, "application/json", driveError(401, "Login Required"));
			return;
		}
		Map<String, Map<String, Object>> files = driveFiles.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
		if (query.get("upload_id") == null) {
			String fileId = path.matches("/upload/drive/v3/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
			if (!"resumable".equals(query.get("uploadType")) || !(fileId == null ? "POST" : "PATCH").equals(method)) {
				send(exchange, 400, "application/json", driveError(400, "Unsupported upload"));
				return;
			}
			if (fileId != null && !files.containsKey(fileId)) {
				send(exchange, 404, "application/json", driveError(404, "File not found: " + fileId));
				return;
			}
			byte[] body = body(exchange);
			Map<String, Object> upload = new HashMap<>();
			upload.put("account", account);
			upload.put("fileId", fileId);
			upload.put("metadata", body.length == 0 ? Map.of() : new Gson().fromJson(new String(body, StandardCharsets.UTF_8), Map.class));
			upload.put("received", new ByteArrayOutputStream());
			String uploadId = UUID.randomUUID().toString();
			driveUploads.put(uploadId, upload);
			exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + path
					+ "?uploadType=resumable&upload_id=" + uploadId);
			send(exchange, 200, "application/json", new byte[0]);
			return;
		}
		Map<String, Object> upload = driveUploads.get(query.get("upload_id"));
		if (upload == null || !account.equals(upload.get("account")) || !"PUT".equals(method)) {
			send(exchange, 404, "application/json", driveError(404, "No such upload"));
			return;
		}
		ByteArrayOutputStream received = (ByteArrayOutputStream) upload.get("received");
		received.write(body(exchange));
		Matcher range = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
		if (range.find() && !"*".equals(range.group(1)) && received.size() < Long.parseLong(range.group(1))) {
			exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
			send(exchange, 308, "application/json", new byte[0]);
			return;
		}
		driveUploads.remove(query.get("upload_id"));
		Map<?, ?> metadata = (Map<?, ?>) upload.get("metadata");
		Map<String, Object> file = upload.get("fileId") == null ? new HashMap<>() : files.get(upload.get("fileId"));
		if (file == null) {
			send(exchange, 404, "application/json", driveError(404, "File not found: " + upload.get("fileId")));
			return;
		}
		if (upload.get("fileId") == null) {
			file.put("id", "f" + ids.incrementAndGet());
			file.put("name", "Untitled");
			file.put("mimeType", "application/octet-stream");
			file.put("parents", List.of("root"));
		}
		for (String key : new String[] { "name", "mimeType", "parents" }) {
			if (metadata.get(key) != null && (upload.get("fileId") == null || !"parents".equals(key))) {
				file.put(key, metadata.get(key));
			}
		}
		file.put("content", received.toByteArray());
		files.put((String) file.get("id"), file);
		send(exchange, 200, "application/json", new Gson().toJson(driveMetadata(file)).getBytes(StandardCharsets.UTF_8));
	}

	/** The registered Strava client's secret (data/strava/clients.json), or null for an unknown one. */
	private static String stravaSecret(String clientId) throws IOException {
		Path file = DATA.resolve("strava").resolve("clients.json");
		if (clientId == null || !Files.isRegularFile(file)) {
			return null;
		}
		Object secret = new Gson().fromJson(Files.readString(file), Map.class).get(clientId);
		return secret == null ? null : secret.toString();
	}

	/** An upload as Strava reports it: id, external id, status, error and activity id. */
	private static Map<String, Object> uploadStatus(Map<String, Object> upload) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("id", upload.get("id"));
		reply.put("id_str", String.valueOf(upload.get("id")));
		reply.put("external_id", upload.get("external_id"));
		if (upload.get("error") != null) {
			reply.put("error", upload.get("error"));
			reply.put("status", "There was an error processing your activity.");
		} else {
			reply.put("status", "Your activity is ready.");
			reply.put("activity_id", upload.get("activity_id"));
		}
		return reply;
	}

	/** The fields of a multipart/form-data body by name; a part's value is its text. */
	private static Map<String, String> multipart(byte[] body, String boundary) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String part : new String(body, StandardCharsets.UTF_8).split("--" + Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"?([^\";\r\n]+)\"?").matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
			if (name.find()) {
				String value = part.substring(headersEnd + 4);
				form.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		}
		return form;
	}

	/** A Drive file's metadata as the API returns it. */
	private static Map<String, Object> driveMetadata(Map<String, Object> file) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("kind", "drive#file");
		for (String key : new String[] { "id", "name", "mimeType", "parents" }) {
			reply.put(key, file.get(key));
		}
		reply.put("size", String.valueOf(((byte[]) file.getOrDefault("content", new byte[0])).length));
		return reply;
	}

	private static byte[] driveError(int code, String message) {
		return new Gson().toJson(Map.of("error", Map.of("code", code, "message", message))).getBytes(StandardCharsets.UTF_8);
	}

	/** The request body, unzipped when it is sent gzip-encoded. */
	private static byte[] body(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		return body;
	}

	/** The request's bearer token, or null. */
	private static String bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
	}

	/** The request's method, or the one that X-HTTP-Method-Override names for a POST. */
	private static String method(HttpExchange exchange) {
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		return override != null && "POST".equals(exchange.getRequestMethod()) ? override : exchange.getRequestMethod();
	}

	/** The configuration file of a resort id, or null for an unknown one. */
	private static Path resortFile(String resortId) {
		if (resortId == null || !resortId.matches("[\\w.-]+")) {
			return null;
		}
		Path file = DATA.resolve("resortConfig").resolve(resortId + ".json");
		return Files.isRegularFile(file) ? file : null;
	}

	private static Map<String, String> query(HttpExchange exchange) {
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

	private static String iso(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static byte[] error(String code) {
		return new Gson().toJson(Map.of("error", code)).getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
