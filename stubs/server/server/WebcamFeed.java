package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the webcam feed (stubs/, not part of the app): GET /getWebcamFeed?resortId=ID gives
 * the resort's cameras as the feed lists them ([{isActive, name, shortName, staticImageUrl,
 * placeholderUrl, streamingUrl}]) with an ETag, or 304 when If-None-Match carries the current one.
 * POST with the same query replaces the stored feed with the request body. The feed starts from
 * data/webcams/<id>.json; the camera images it names are data files under data/webcams/.
 * data/webcams/live/summit is a live camera's stream for a feed to name (with "m3u8" in its query, which
 * makes the app take it for video): a one-frame Motion-JPEG AVI, as the app's player has no HLS module.
 * The feed's addresses on the cameras' host are given at this server, which holds those files: the
 * app's player fetches a stream itself, not through the setting that points the app's hosts here.
 */
final class WebcamFeed {

	/** The feed of each resort: resort id → JSON text. */
	static final Map<String, String> feeds = new ConcurrentHashMap<>();

	private WebcamFeed() {
	}

	static void handle(HttpExchange exchange) throws IOException {
		String resortId = StubServer.query(exchange).get("resortId");
		Path file = resortId != null && resortId.matches("[\\w.-]+") ? StubServer.DATA.resolve("webcams").resolve(resortId + ".json") : null;
		if (file == null || !Files.isRegularFile(file) && !feeds.containsKey(resortId)) {
			StubServer.send(exchange, 404, "application/json", "{\"error\":\"UNKNOWN_RESORT\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if ("POST".equals(exchange.getRequestMethod())) {
			feeds.put(resortId, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			StubServer.send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String body = feeds.computeIfAbsent(resortId, id -> {
			try {
				return Files.readString(file);
			} catch (IOException e) {
				return "[]";
			}
		}).replace("https://cams.resort.example/", System.getProperty("stubs.server") + "/");
		String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			StubServer.send(exchange, 304, "application/json", new byte[0]);
		} else {
			StubServer.send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
