package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Strava's API (stubs/, not part of the app): OAuth for the clients registered in
 * data/strava/clients.json (authorize, token exchange and refresh) and GPX uploads, which are kept
 * with the activity made from them.
 */
final class Strava {

	/** Authorization codes issued by /oauth/mobile/authorize: code → {client_id, scope, athlete}. */
	static final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();

	/** Tokens issued by /oauth/token: access or refresh token → {client_id, scope, athlete, expires_at, kind}. */
	static final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();

	/** Uploads by id, each with its fields, its GPX file and the activity made from it. */
	static final Map<Long, Map<String, Object>> uploads = new ConcurrentHashMap<>();

	private static final AtomicLong ids = new AtomicLong(1000);

	private Strava() {
	}

	/**
	 * GET /oauth/mobile/authorize?client_id=C&redirect_uri=U&response_type=code&scope=S[&athlete=A]:
	 * the athlete (A, else 1) approves a registered client (data/strava/clients.json): a one-time code
	 * is issued and the answer redirects to U with it, as Strava's page does.
	 */
	static void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String redirect = query.get("redirect_uri");
		if (stravaSecret(query.get("client_id")) == null || redirect == null || !"code".equals(query.get("response_type"))) {
			StubServer.send(exchange, 400, "application/json", error("invalid_request"));
			return;
		}
		String code = UUID.randomUUID().toString().replace("-", "");
		Map<String, String> grant = new HashMap<>();
		grant.put("client_id", query.get("client_id"));
		grant.put("scope", query.getOrDefault("scope", "read"));
		grant.put("athlete", query.getOrDefault("athlete", "1"));
		codes.put(code, grant);
		exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "state=&code=" + code
				+ "&scope=" + grant.get("scope"));
		StubServer.send(exchange, 302, "text/plain", new byte[0]);
	}

	/**
	 * POST /oauth/token?client_id=C&client_secret=S&grant_type=authorization_code&code=X, or
	 * grant_type=refresh_token&refresh_token=R: a registered client trades a code (once) or a refresh
	 * token for an access token valid six hours and a new refresh token.
	 */
	static void token(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String client = query.get("client_id");
		String secret = stravaSecret(client);
		if (!"POST".equals(exchange.getRequestMethod())) {
			StubServer.send(exchange, 405, "application/json", error("METHOD_NOT_ALLOWED"));
			return;
		}
		if (secret == null || !secret.equals(query.get("client_secret"))) {
			StubServer.send(exchange, 401, "application/json", error("invalid_client"));
			return;
		}
		Map<String, String> grant = null;
		if ("authorization_code".equals(query.get("grant_type")) && query.get("code") != null) {
			grant = codes.remove(query.get("code"));
		} else if ("refresh_token".equals(query.get("grant_type")) && query.get("refresh_token") != null) {
			Map<String, Object> old = tokens.get(query.get("refresh_token"));
			if (old != null && "refresh".equals(old.get("kind"))) {
				tokens.remove(query.get("refresh_token"));
				grant = new HashMap<>();
				grant.put("client_id", (String) old.get("client_id"));
				grant.put("scope", (String) old.get("scope"));
				grant.put("athlete", (String) old.get("athlete"));
			}
		}
		if (grant == null || !client.equals(grant.get("client_id"))) {
			StubServer.send(exchange, 400, "application/json", error("invalid_grant"));
			return;
		}
		long expiresAt = System.currentTimeMillis() / 1000 + 6 * 3600;
		String access = UUID.randomUUID().toString().replace("-", "");
		String refresh = UUID.randomUUID().toString().replace("-", "");
		for (String token : new String[] { access, refresh }) {
			Map<String, Object> held = new HashMap<>(grant);
			held.put("expires_at", expiresAt);
			held.put("kind", token.equals(access) ? "access" : "refresh");
			tokens.put(token, held);
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("token_type", "Bearer");
		reply.put("access_token", access);
		reply.put("refresh_token", refresh);
		reply.put("expires_at", expiresAt);
		reply.put("expires_in", expiresAt - System.currentTimeMillis() / 1000);
		reply.put("athlete", Map.of("id", Long.parseLong(grant.get("athlete"))));
		StubServer.send(exchange, 200, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * POST /api/v3/uploads (Authorization: Bearer, multipart form: file, data_type, name, sport_type,
	 * trainer, external_id): the file is kept and, when it is a GPX track, made an activity at
	 * once. A second upload of an external id the athlete already posted answers 200 with a
	 * "duplicate of activity" error, as Strava's processing does. GET /api/v3/uploads/ID: that
	 * upload's status.
	 */
	static void uploads(HttpExchange exchange) throws IOException {
		Map<String, Object> token = tokens.get(bearer(exchange));
		if (token == null || !"access".equals(token.get("kind")) || (Long) token.get("expires_at") < System.currentTimeMillis() / 1000) {
			StubServer.send(exchange, 401, "application/json", error("Authorization Error"));
			return;
		}
		String athlete = (String) token.get("athlete");
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(exchange.getRequestMethod())) {
			Map<String, Object> upload = path.matches("/api/v3/uploads/\\d+") ? uploads.get(Long.parseLong(path.substring(16))) : null;
			if (upload == null || !athlete.equals(upload.get("athlete"))) {
				StubServer.send(exchange, 404, "application/json", error("Record Not Found"));
			} else {
				StubServer.send(exchange, 200, "application/json", new Gson().toJson(uploadStatus(upload)).getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod()) || !((String) token.get("scope")).contains("activity:write")) {
			StubServer.send(exchange, "POST".equals(exchange.getRequestMethod()) ? 401 : 405, "application/json", error("Authorization Error"));
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		Map<String, String> form = boundary.find() ? multipart(exchange.getRequestBody().readAllBytes(), boundary.group(1)) : Map.of();
		String file = form.get("file");
		if (file == null || !Arrays.asList("fit", "fit.gz", "tcx", "tcx.gz", "gpx", "gpx.gz").contains(form.get("data_type"))) {
			StubServer.send(exchange, 400, "application/json", error("file and data_type are required"));
			return;
		}
		Map<String, Object> upload = new LinkedHashMap<>(form);
		long id = ids.incrementAndGet();
		upload.put("id", id);
		upload.put("athlete", athlete);
		int status = 201;
		Long duplicate = null;
		for (Map<String, Object> earlier : uploads.values()) {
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
		uploads.put(id, upload);
		StubServer.send(exchange, status, "application/json", new Gson().toJson(uploadStatus(upload)).getBytes(StandardCharsets.UTF_8));
	}

	/** The registered Strava client's secret (data/strava/clients.json), or null for an unknown one. */
	private static String stravaSecret(String clientId) throws IOException {
		Path file = StubServer.DATA.resolve("strava").resolve("clients.json");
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

	/** The request's bearer token, or null. */
	private static String bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
	}

	private static byte[] error(String code) {
		return new Gson().toJson(Map.of("error", code)).getBytes(StandardCharsets.UTF_8);
	}
}
