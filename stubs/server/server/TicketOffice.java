package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ticket service (stubs/, not part of the app): GET /api/v1/tickets/CODE answers
 * {"ticket": {code, reference, status, product, validity}} for a ticket the office holds, or 404
 * {"error": "UNKNOWN_TICKET"}. POST to the same path with a ticket's fields stores them (a ticket
 * sold, or its status changed), so the next GET answers the new state. The office starts from
 * data/tickets/tickets.json (code → ticket).
 */
final class TicketOffice {

	private static final Gson GSON = new Gson();

	/** The tickets the office holds: code → ticket. */
	static final Map<String, JsonObject> tickets = new ConcurrentHashMap<>();

	private TicketOffice() {
	}

	static void handle(HttpExchange exchange) throws IOException {
		load();
		String code = exchange.getRequestURI().getPath().substring("/api/v1/tickets/".length());
		if ("POST".equals(exchange.getRequestMethod())) {
			JsonObject ticket = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			ticket.addProperty("code", code);
			tickets.put(code, ticket);
		}
		JsonObject ticket = tickets.get(code);
		if (ticket == null) {
			StubServer.send(exchange, 404, "application/json", "{\"error\":\"UNKNOWN_TICKET\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject answer = new JsonObject();
		answer.add("ticket", ticket);
		StubServer.send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static synchronized void load() throws IOException {
		Path file = StubServer.DATA.resolve("tickets").resolve("tickets.json");
		if (tickets.isEmpty() && Files.isRegularFile(file)) {
			for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
				JsonObject ticket = entry.getValue().getAsJsonObject();
				ticket.addProperty("code", entry.getKey());
				tickets.put(entry.getKey(), ticket);
			}
		}
	}
}
