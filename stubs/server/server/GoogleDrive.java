package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive's v3 API (stubs/, not part of the app): each account's files, the
 * account being the bearer token's holder (the app's stand-in token names the signed-in account).
 */
final class GoogleDrive {

	/** Each account's files by id ({id, name, mimeType, parents, content}). */
	static final Map<String, Map<String, Map<String, Object>>> files = new ConcurrentHashMap<>();

	/** Open resumable uploads by id ({account, fileId or null, metadata, received bytes}). */
	static final Map<String, Map<String, Object>> uploads = new ConcurrentHashMap<>();

	private static final AtomicLong ids = new AtomicLong(1000);

	/** The bytes each account may keep (Google's free 15 GB, scaled down to 15 MB here); an upload past it is refused. */
	static final long QUOTA = 15L << 20;

	private GoogleDrive() {
	}

	/**
	 * Google Drive v3 files (Authorization: Bearer, the account's own files): GET /drive/v3/files
	 * [?spaces=appDataFolder] lists them; GET /drive/v3/files/ID their metadata, with alt=media (also
	 * under /download/) their content; DELETE /drive/v3/files/ID removes one.
	 */
	static void files(HttpExchange exchange) throws IOException {
		String account = bearer(exchange);
		if (account == null) {
			StubServer.send(exchange, 401, "application/json", driveError(401, "Login Required"));
			return;
		}
		Map<String, Map<String, Object>> files = GoogleDrive.files.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
		String path = exchange.getRequestURI().getPath();
		String method = method(exchange);
		if (path.equals("/drive/v3/files") || path.equals("/drive/v3/files/")) {
			String space = StubServer.query(exchange).getOrDefault("spaces", "drive");
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> file : files.values()) {
				if (((List<?>) file.get("parents")).contains(space) || "drive".equals(space) && !((List<?>) file.get("parents")).contains("appDataFolder")) {
					list.add(driveMetadata(file));
				}
			}
			StubServer.send(exchange, 200, "application/json", new Gson().toJson(Map.of("files", list)).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, Object> file = files.get(path.substring(path.lastIndexOf('/') + 1));
		if (file == null) {
			StubServer.send(exchange, 404, "application/json", driveError(404, "File not found: " + path.substring(path.lastIndexOf('/') + 1)));
		} else if ("DELETE".equals(method)) {
			files.remove(file.get("id"));
			StubServer.send(exchange, 204, "application/json", new byte[0]);
		} else if ("media".equals(StubServer.query(exchange).get("alt"))) {
			StubServer.send(exchange, 200, (String) file.get("mimeType"), (byte[]) file.get("content"));
		} else {
			StubServer.send(exchange, 200, "application/json", new Gson().toJson(driveMetadata(file)).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Google Drive v3 resumable uploads: POST /upload/drive/v3/files?uploadType=resumable (a new
	 * file) or PATCH /upload/drive/v3/files/ID?uploadType=resumable (new content and name for one),
	 * with the metadata as JSON, opens an upload whose address comes back in Location; PUTs to that
	 * address carry the content (Content-Range), and the last one stores the file, unless the
	 * account's files would then pass its quota (403 storageQuotaExceeded).
	 */
	static void upload(HttpExchange exchange) throws IOException {
		String account = bearer(exchange);
		Map<String, String> query = StubServer.query(exchange);
		String path = exchange.getRequestURI().getPath();
		String method = method(exchange);
		if (account == null) {
			StubServer.send(exchange, 401, "application/json", driveError(401, "Login Required"));
			return;
		}
		Map<String, Map<String, Object>> files = GoogleDrive.files.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
		if (query.get("upload_id") == null) {
			String fileId = path.matches("/upload/drive/v3/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
			if (!"resumable".equals(query.get("uploadType")) || !(fileId == null ? "POST" : "PATCH").equals(method)) {
				StubServer.send(exchange, 400, "application/json", driveError(400, "Unsupported upload"));
				return;
			}
			if (fileId != null && !files.containsKey(fileId)) {
				StubServer.send(exchange, 404, "application/json", driveError(404, "File not found: " + fileId));
				return;
			}
			byte[] body = body(exchange);
			Map<String, Object> upload = new HashMap<>();
			upload.put("account", account);
			upload.put("fileId", fileId);
			upload.put("metadata", body.length == 0 ? Map.of() : new Gson().fromJson(new String(body, StandardCharsets.UTF_8), Map.class));
			upload.put("received", new ByteArrayOutputStream());
			String uploadId = UUID.randomUUID().toString();
			uploads.put(uploadId, upload);
			exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + path
					+ "?uploadType=resumable&upload_id=" + uploadId);
			StubServer.send(exchange, 200, "application/json", new byte[0]);
			return;
		}
		Map<String, Object> upload = uploads.get(query.get("upload_id"));
		if (upload == null || !account.equals(upload.get("account")) || !"PUT".equals(method)) {
			StubServer.send(exchange, 404, "application/json", driveError(404, "No such upload"));
			return;
		}
		ByteArrayOutputStream received = (ByteArrayOutputStream) upload.get("received");
		received.write(body(exchange));
		Matcher range = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
		if (range.find() && !"*".equals(range.group(1)) && received.size() < Long.parseLong(range.group(1))) {
			exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
			StubServer.send(exchange, 308, "application/json", new byte[0]);
			return;
		}
		uploads.remove(query.get("upload_id"));
		long used = received.size();
		for (Map<String, Object> other : files.values()) {
			used += Objects.equals(other.get("id"), upload.get("fileId")) ? 0 : ((byte[]) other.get("content")).length;
		}
		if (used > QUOTA) {
			StubServer.send(exchange, 403, "application/json", driveError(403, "The user's Drive storage quota has been exceeded."));
			return;
		}
		Map<?, ?> metadata = (Map<?, ?>) upload.get("metadata");
		Map<String, Object> file = upload.get("fileId") == null ? new HashMap<>() : files.get(upload.get("fileId"));
		if (file == null) {
			StubServer.send(exchange, 404, "application/json", driveError(404, "File not found: " + upload.get("fileId")));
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
		StubServer.send(exchange, 200, "application/json", new Gson().toJson(driveMetadata(file)).getBytes(StandardCharsets.UTF_8));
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

	/** The request body, unzipped when it is sent gzip-encoded. */
	private static byte[] body(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		return body;
	}
}
