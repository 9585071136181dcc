package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push service's REST calls (stubs/, not part of the app; pushes themselves are
 * not delivered). POST /json/1.3/createMessage {"request": {application, auth, notifications:
 * [{content: {lang: text} or text, link, android_header, ...}]}} stores each notification as a
 * message of that application, sent now. POST /json/1.3/getPushHistory {"request": {auth,
 * searchBy: "applicationCode", value, limitMessages}} answers {"response": {"rows": [{sendDate
 * "yyyy-MM-dd HH:mm:ss", title, content, link}]}}, newest first. Both need an auth token; an
 * application's history starts from data/push/<application>.json.
 */
final class PushService {

	private static final Gson GSON = new Gson();

	/** The messages of each application code, oldest first. */
	static final Map<String, List<JsonObject>> messages = new ConcurrentHashMap<>();

	private PushService() {
	}

	static void createMessage(HttpExchange exchange) throws IOException {
		JsonObject request = request(exchange);
		if (request == null || !request.has("application")) {
			answer(exchange, 210, request == null ? "Access denied" : "Application not found", null);
			return;
		}
		List<JsonObject> stored = history(request.get("application").getAsString());
		JsonArray ids = new JsonArray();
		String sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		for (JsonElement item : request.getAsJsonArray("notifications")) {
			JsonObject notification = item.getAsJsonObject();
			JsonElement content = notification.get("content");
			JsonObject row = new JsonObject();
			row.addProperty("sendDate", sendDate);
			row.addProperty("title", notification.has("android_header") ? notification.get("android_header").getAsString() : "");
			row.addProperty("content", content == null ? "" : content.isJsonObject() ? first(content.getAsJsonObject()) : content.getAsString());
			if (notification.has("link")) {
				row.add("link", notification.get("link"));
			}
			synchronized (stored) {
				stored.add(row);
				ids.add(Integer.toHexString(System.identityHashCode(row)));
			}
		}
		JsonObject response = new JsonObject();
		response.add("Messages", ids);
		answer(exchange, 200, "OK", response);
	}

	static void getPushHistory(HttpExchange exchange) throws IOException {
		JsonObject request = request(exchange);
		if (request == null || !request.has("value")) {
			answer(exchange, 210, request == null ? "Access denied" : "Application not found", null);
			return;
		}
		List<JsonObject> stored = history(request.get("value").getAsString());
		int limit = request.has("limitMessages") ? request.get("limitMessages").getAsInt() : 100;
		JsonArray rows = new JsonArray();
		synchronized (stored) {
			for (int i = stored.size() - 1; i >= 0 && rows.size() < limit; i--) {
				rows.add(stored.get(i));
			}
		}
		JsonObject response = new JsonObject();
		response.add("rows", rows);
		answer(exchange, 200, "OK", response);
	}

	/** The body's "request", or null when it is missing or carries no auth token. */
	private static JsonObject request(HttpExchange exchange) throws IOException {
		JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JsonObject request = body.isJsonObject() ? body.getAsJsonObject().getAsJsonObject("request") : null;
		return request != null && request.has("auth") && !request.get("auth").isJsonNull() ? request : null;
	}

	private static List<JsonObject> history(String application) {
		return messages.computeIfAbsent(application, code -> {
			List<JsonObject> list = new ArrayList<>();
			Path file = StubServer.DATA.resolve("push").resolve(code + ".json");
			try {
				if (code.matches("[\\w.-]+") && Files.isRegularFile(file)) {
					for (JsonElement row : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
						list.add(row.getAsJsonObject());
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return list;
		});
	}

	private static String first(JsonObject content) {
		return content.has("en") ? content.get("en").getAsString()
				: content.entrySet().isEmpty() ? "" : content.entrySet().iterator().next().getValue().getAsString();
	}

	private static void answer(HttpExchange exchange, int code, String message, JsonObject response) throws IOException {
		JsonObject answer = new JsonObject();
		answer.addProperty("status_code", code);
		answer.addProperty("status_message", message);
		answer.add("response", response);
		StubServer.send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}
}
