/*
 * Answers the app's cloud calls from static in-memory maps. Each request goes through handle,
 * which checks the Bearer token against StubServer's tokens and then matches the path to one
 * handler. The handlers share the maps of users, posted days, groups and memberships and one id
 * counter. handle and reset are synchronized on the class, so requests are served one at a time.
 * Leaderboard, milestone and campaign replies are computed on each request from the posted days
 * through rank, row and stat, and milestones and campaigns come from a JSON file per resort.
 * Helpers such as owned and memberOf send their own error and return null, so a caller that gets
 * null only returns.
 */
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's cloud API under /api/v1/ (stubs/, not part of the app): the users of the
 * resort, the days they post and the leaderboard ranked from them, groups with their members and
 * the positions the members share, milestones and campaigns the resort holds. It keeps everything
 * in memory while it runs. Requests carry a token from /api/v1/auth (Bearer); the ones acting for a
 * user need that user's token. Errors are answered as {"error": text} with the texts the app
 * matches. One handler per endpoint.
 */
final class CloudApi {

	/**
	 * Shared Gson instance that error and send use to turn replies into JSON text.
	 */
	private static final Gson GSON = new Gson();

	/** A registered user of the resort. */
	static final class User {
		/**
		 * Key of users and the id that users/ID paths name; createUser demands at least 8
		 * characters.
		 */
		String externalId;
		/**
		 * Numeric id from the shared counter; leaderboard rows expose it instead of the external
		 * id, and profile_image looks users up by it.
		 */
		int urrId;
		String displayName;
		String email;
		/**
		 * Profile picture as base64 text; the empty string means none, which has_profile_image
		 * reports as false.
		 */
		String image = "";
		boolean isPrivate;
		boolean hideEmail;
		/**
		 * Push id stored from pushwoosh_user_id and shown to fellow group members by getGroup.
		 */
		String pushId;
		/**
		 * Last posted position; latitude stays null until postLocation runs, and groupLocations
		 * skips users whose latitude is null.
		 */
		Double latitude;
		Double longitude;
		Date locationDate;
	}

	/** A posted day: its date and the totals of its tracks. */
	static final class Day {
		/**
		 * Parsed from log_date in UTC; rank and milestones filter and order days by it.
		 */
		Date date;
		/**
		 * Sums over the day's tracks, while maxSpeed is the largest speed_max of any track; a
		 * field missing from a track adds 0.
		 */
		double vertical;
		double surface;
		double duration;
		double maxSpeed;
		int tracks;
	}

	static final class Group {
		/**
		 * Taken from the same counter as urr ids and membership ids, so a group id never equals a
		 * membership id.
		 */
		int id;
		String name;
		/**
		 * External id of the creating user; only that user may invite members or delete the group,
		 * and deleting that user removes the group.
		 */
		String owner;
	}

	/** A member of a group: a user, or an invited e-mail address that has no account yet. */
	static final class Membership {
		int id;
		int groupId;
		/**
		 * External id of the member, or null for an invited address with no account yet;
		 * createUser fills it in when an account registers with that address.
		 */
		String user;
		String email;
		/**
		 * Either PENDING_USER_ACCEPTANCE or ACTIVE; updateMembership only ever moves it to ACTIVE.
		 */
		String status;
		/**
		 * Whether the member appears in the group's location list; updateMembership allows true
		 * only while the membership is ACTIVE.
		 */
		boolean sharing;
	}

	/**
	 * Accounts by external id in registration order, which becomes the order of tied leaderboard
	 * rows.
	 */
	static final Map<String, User> users = new LinkedHashMap<>();
	/**
	 * Each user's posted days, keyed by the log_date text as sent rather than by the parsed date.
	 */
	static final Map<String, TreeMap<String, Day>> days = new LinkedHashMap<>();
	/**
	 * Memberships point to their group only through groupId, so removing a group means removing
	 * its memberships as well, as deleteGroup and deleteUser do.
	 */
	static final Map<Integer, Group> groups = new LinkedHashMap<>();
	static final Map<Integer, Membership> memberships = new LinkedHashMap<>();
	/** The invitations the server sent: {to, link}, the link joining the group. */
	static final List<Map<String, String>> outbox = new ArrayList<>();
	/**
	 * Counter for urr ids, group ids and membership ids alike; it starts at 1, so parseInt's -1
	 * for bad input never matches a stored id.
	 */
	private static int nextId = 1;

	/**
	 * The order_by values that leaderboard accepts; the first is the default when order_by is
	 * absent.
	 */
	static final String[] STATS = {"total_distance_vertical", "total_distance_surface", "speed_average", "speed_max",
			"total_days_skied", "total_tracks"};

	private CloudApi() {
	}

	/** Clears what the server holds (tests start from nothing). */
	static synchronized void reset() {
		// Clears the data but leaves nextId, so ids keep rising across resets.
		users.clear();
		days.clear();
		groups.clear();
		memberships.clear();
		outbox.clear();
	}

	/**
	 * Each pattern is used with matches(), so it must cover the whole path after /api/v1/;
	 * group(1) is the user or resort id, and the numeric groups are group and membership ids.
	 */
	private static final Pattern USER = Pattern.compile("users/([^/]+)");
	private static final Pattern USER_PART = Pattern.compile("users/([^/]+)/(\\w+)");
	private static final Pattern GROUPS = Pattern.compile("resorts/([^/]+)/user_groups");
	private static final Pattern GROUP = Pattern.compile("resorts/([^/]+)/user_groups/(\\d+)");
	private static final Pattern LOCATIONS = Pattern.compile("resorts/([^/]+)/user_groups/(\\d+)/locations");
	private static final Pattern BULK_ADD = Pattern.compile("resorts/([^/]+)/user_groups/(\\d+)/user_group_memberships/bulk_add");
	private static final Pattern MEMBERSHIP = Pattern.compile("resorts/([^/]+)/user_groups/(\\d+)/user_group_memberships/(\\d+)");
	private static final Pattern RESORT_PART = Pattern.compile("resorts/([^/]+)/(leaderboard_milestones|leaderboard_campaigns)");

	/** Finds the endpoint of a request under /api/v1/ and answers it. */
	static synchronized void handle(HttpExchange exchange) throws IOException {
		// The path must begin with /api/v1/, because the prefix is cut off by its length without a
		// check.
		String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
		String method = exchange.getRequestMethod();
		// Every endpoint, user creation and leaderboard included, needs a valid unexpired token;
		// when token returns null it has already sent the 401.
		Map<String, String> token = token(exchange);
		if (token == null) {
			return;
		}
		Matcher m;
		// The fixed users/... paths are tested before the USER pattern, which would otherwise take
		// check_display_name or check_user_attributes as an external id.
		if (path.equals("leaderboard") && method.equals("GET")) {
			leaderboard(exchange);
		} else if (path.equals("users/check_display_name") && method.equals("GET")) {
			checkDisplayName(exchange);
		} else if (path.equals("users/check_user_attributes") && method.equals("GET")) {
			checkUserAttributes(exchange);
		} else if (path.equals("users") && method.equals("POST")) {
			createUser(exchange);
		} else if ((m = USER_PART.matcher(path)).matches()) {
			userPart(exchange, token, method, m.group(1), m.group(2));
		} else if ((m = USER.matcher(path)).matches()) {
			if (method.equals("GET")) {
				getUser(exchange, m.group(1));
			} else if (method.equals("PATCH")) {
				updateUser(exchange, token, m.group(1));
			} else if (method.equals("DELETE")) {
				deleteUser(exchange, token, m.group(1));
			} else {
				send(exchange, 405, error("Method Not Allowed"));
			}
		} else if (!resortPathKnown(path)) {
			send(exchange, 404, error("Could not find Resort"));
		} else if ((m = BULK_ADD.matcher(path)).matches() && method.equals("POST")) {
			addMembers(exchange, token, Integer.parseInt(m.group(2)));
		} else if ((m = MEMBERSHIP.matcher(path)).matches()) {
			if (method.equals("PATCH")) {
				updateMembership(exchange, token, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			} else if (method.equals("DELETE")) {
				deleteMembership(exchange, token, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			} else {
				send(exchange, 405, error("Method Not Allowed"));
			}
		} else if ((m = LOCATIONS.matcher(path)).matches() && method.equals("GET")) {
			groupLocations(exchange, token, Integer.parseInt(m.group(2)));
		} else if ((m = GROUP.matcher(path)).matches()) {
			if (method.equals("GET")) {
				getGroup(exchange, token, Integer.parseInt(m.group(2)));
			} else if (method.equals("DELETE")) {
				deleteGroup(exchange, token, Integer.parseInt(m.group(2)));
			} else {
				send(exchange, 405, error("Method Not Allowed"));
			}
		} else if (GROUPS.matcher(path).matches() && method.equals("POST")) {
			createGroup(exchange, token);
		} else if ((m = RESORT_PART.matcher(path)).matches() && method.equals("GET")) {
			if (m.group(2).equals("leaderboard_milestones")) {
				milestones(exchange, m.group(1));
			} else {
				campaigns(exchange, m.group(1));
			}
		} else {
			// Reached only for paths under a known resort that match no pattern, or that match a
			// pattern with a method it does not serve.
			send(exchange, 404, error("Not Found"));
		}
	}

	/**
	 * Dispatches users/ID/PART; a known part with the wrong method falls to Not Found, whereas
	 * users/ID answers 405.
	 */
	private static void userPart(HttpExchange exchange, Map<String, String> token, String method, String id, String part)
			throws IOException {
		if (part.equals("profile_image") && method.equals("GET")) {
			profileImage(exchange, id);
		} else if (part.equals("user_group_memberships") && method.equals("GET")) {
			userMemberships(exchange, token, id);
		} else if (part.equals("resort_days") && method.equals("POST")) {
			postResortDay(exchange, token, id);
		} else if (part.equals("urr_locations") && method.equals("POST")) {
			postLocation(exchange, token, id);
		} else {
			send(exchange, 404, error("Not Found"));
		}
	}

	// ---- users ----

	/** GET users/check_display_name?display_name=NAME: whether another account uses the name. */
	static void checkDisplayName(HttpExchange exchange) throws IOException {
		JsonObject reply = new JsonObject();
		// A name counts as taken when any account's stored name equals it trimmed, ignoring case;
		// a missing parameter gives false.
		reply.addProperty("display_name_exists", nameTaken(StubServer.query(exchange).get("display_name"), null));
		send(exchange, 200, reply);
	}

	/** GET users/check_user_attributes?display_name=&email_address=: whether either is in use. */
	static void checkUserAttributes(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		JsonObject reply = new JsonObject();
		reply.addProperty("display_name_exists", nameTaken(query.get("display_name"), null));
		reply.addProperty("email_address_exists", emailTaken(query.get("email_address"), null));
		send(exchange, 200, reply);
	}

	/** POST users {user:{external_id, resort_identifier, display_name, email_address, ...}}: a new account. */
	static void createUser(HttpExchange exchange) throws IOException {
		// The body must be {user:{...}} and the RT-Validation header must be present, though its
		// value is never read.
		JsonObject body = object(body(exchange), "user");
		if (body == null || exchange.getRequestHeaders().getFirst("RT-Validation") == null) {
			send(exchange, 400, error("Bad Request"));
			return;
		}
		String id = string(body, "external_id");
		String name = string(body, "display_name");
		String email = string(body, "email_address");
		// The checks run in this order and only the first failure is reported, so a short id hides
		// a taken name.
		if (id == null || id.length() < 8) {
			send(exchange, 422, error("Invalid external id"));
		} else if (users.containsKey(id)) {
			send(exchange, 422, error("External id already exists"));
		} else if (!StubServer.knownResort(string(body, "resort_identifier"))) {
			send(exchange, 422, error("Invalid resort identifier"));
		} else if (nameTaken(name, null)) {
			send(exchange, 422, error("Display name has already been taken"));
		} else if (emailTaken(email, null)) {
			send(exchange, 422, error("Email address has already been taken"));
		} else {
			User user = new User();
			user.externalId = id;
			user.urrId = nextId++;
			apply(user, body);
			users.put(id, user);
			// invitations sent to this address before the account existed now belong to it
			for (Membership membership : memberships.values()) {
				// Matching ignores case; an account without an e-mail claims nothing, because
				// equalsIgnoreCase(null) is false.
				if (membership.user == null && membership.email.equalsIgnoreCase(user.email)) {
					membership.user = id;
				}
			}
			// Answered with 201 and the same fields that getUser returns.
			send(exchange, 201, wrap("user", json(user)));
		}
	}

	/** GET users/ID: the account of an external id. */
	static void getUser(HttpExchange exchange, String id) throws IOException {
		// Any valid token may read any account; this handler does not check ownership.
		User user = users.get(id);
		if (user == null) {
			send(exchange, 404, error("No UserResortRegistration found with that external_id"));
		} else {
			send(exchange, 200, wrap("user", json(user)));
		}
	}

	/** PATCH users/ID {user:{...}}: the account's own changes (its user token). */
	static void updateUser(HttpExchange exchange, Map<String, String> token, String id) throws IOException {
		// A null here means owned has already sent the 404 or 401.
		User user = owned(exchange, token, id);
		if (user == null) {
			return;
		}
		JsonObject body = object(body(exchange), "user");
		if (body == null) {
			send(exchange, 400, error("Bad Request"));
		} else if (nameTaken(string(body, "display_name"), user)) {
			send(exchange, 422, error("Display name has already been taken"));
		} else if (emailTaken(string(body, "email_address"), user)) {
			send(exchange, 422, error("Email address has already been taken"));
		} else {
			// Only the fields present in the body change; a JSON null leaves a text field as it
			// was.
			apply(user, body);
			send(exchange, 200, wrap("user", json(user)));
		}
	}

	/** DELETE users/ID: the account goes, with its days, its memberships and the groups it owns. */
	static void deleteUser(HttpExchange exchange, Map<String, String> token, String id) throws IOException {
		if (owned(exchange, token, id) == null) {
			return;
		}
		// Groups must be removed before the memberships filter, which also drops every membership
		// whose group no longer exists, such as the members of the groups this user owned.
		users.remove(id);
		days.remove(id);
		groups.values().removeIf(group -> group.owner.equals(id));
		memberships.values().removeIf(membership -> id.equals(membership.user) || !groups.containsKey(membership.groupId));
		send(exchange, 200, new JsonObject());
	}

	/** GET users/URR_ID/profile_image: the picture of a leaderboard row, in base64. */
	static void profileImage(HttpExchange exchange, String urrId) throws IOException {
		for (User user : users.values()) {
			// Matches the urr id as text; an account with an empty image is passed over, so it
			// gets the same 404 as an unknown id.
			if (String.valueOf(user.urrId).equals(urrId) && !user.image.isEmpty()) {
				JsonObject reply = new JsonObject();
				reply.addProperty("profile_image", user.image);
				send(exchange, 200, reply);
				return;
			}
		}
		send(exchange, 404, error("No profile image found"));
	}

	/** GET users/ID/user_group_memberships: the groups of a user, with the state of each membership. */
	static void userMemberships(HttpExchange exchange, Map<String, String> token, String id) throws IOException {
		if (owned(exchange, token, id) == null) {
			return;
		}
		JsonArray list = new JsonArray();
		for (Membership membership : memberships.values()) {
			// Lists pending and active memberships alike, each with its group name and owner flag.
			if (id.equals(membership.user)) {
				list.add(membershipJson(membership));
			}
		}
		send(exchange, 200, wrap("user_group_memberships", list));
	}

	/**
	 * POST users/ID/resort_days {resort_day:{log_date, tracks:[...]}, force_replace_data}: a day of
	 * tracks. A day already posted for that date is kept unless force_replace_data is set.
	 */
	static void postResortDay(HttpExchange exchange, Map<String, String> token, String id) throws IOException {
		if (owned(exchange, token, id) == null) {
			return;
		}
		JsonObject body = body(exchange);
		JsonObject dayJson = object(body, "resort_day");
		// A log_date that date() cannot read, for example 2024-02-30 under non-lenient parsing,
		// leaves date null and ends in 400.
		Date date = dayJson == null ? null : date(string(dayJson, "log_date"));
		JsonArray tracks = dayJson == null || !dayJson.has("tracks") ? null : dayJson.getAsJsonArray("tracks");
		// Returns 400 when resort_day, a readable log_date, a non-empty tracks array or the
		// RT-Validation header is missing.
		if (date == null || tracks == null || tracks.isEmpty() || exchange.getRequestHeaders().getFirst("RT-Validation") == null) {
			send(exchange, 400, error("Bad Request"));
			return;
		}
		String key = string(dayJson, "log_date");
		// Creates the user's map on the first post.
		TreeMap<String, Day> userDays = days.computeIfAbsent(id, k -> new TreeMap<>());
		// A repeated date needs force_replace_data true; the new day then replaces the old one
		// whole rather than adding to it.
		if (userDays.containsKey(key) && !(body.has("force_replace_data") && body.get("force_replace_data").getAsBoolean())) {
			send(exchange, 422, error("Resort day has already been posted for that date"));
			return;
		}
		Day day = new Day();
		day.date = date;
		// Two tracks with distance_vertical 300 and 450 and speed_max 12 and 15 give vertical 750,
		// tracks 2 and maxSpeed 15.
		for (JsonElement element : tracks) {
			JsonObject track = element.getAsJsonObject();
			day.tracks++;
			day.vertical += number(track, "distance_vertical");
			day.surface += number(track, "distance_surface");
			day.duration += number(track, "duration");
			day.maxSpeed = Math.max(day.maxSpeed, number(track, "speed_max"));
		}
		userDays.put(key, day);
		JsonObject reply = new JsonObject();
		reply.addProperty("log_date", key);
		reply.addProperty("total_tracks", day.tracks);
		send(exchange, 201, wrap("resort_day", reply));
	}

	/** POST users/ID/urr_locations {urr_location:{latitude, longitude}}: where the user is now. */
	static void postLocation(HttpExchange exchange, Map<String, String> token, String id) throws IOException {
		User user = owned(exchange, token, id);
		if (user == null) {
			return;
		}
		JsonObject location = object(body(exchange), "urr_location");
		if (location == null || !location.has("latitude") || !location.has("longitude")) {
			send(exchange, 400, error("Bad Request"));
			return;
		}
		// A non-numeric value becomes 0 through number instead of causing a 400.
		user.latitude = number(location, "latitude");
		user.longitude = number(location, "longitude");
		user.locationDate = new Date();
		// Echoes the request's urr_location object as received.
		send(exchange, 201, wrap("urr_location", location));
	}

	// ---- leaderboard ----

	/**
	 * GET leaderboard?resort_identifier=ID&order_by=STAT[&start_date&end_date][&user_external_id]
	 * [&user_group_id][&limit]: the users with days in the range (the members of a group, when asked)
	 * ranked by the statistic, and the asking user's own row.
	 */
	static void leaderboard(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String order = query.getOrDefault("order_by", STATS[0]);
		// Without start_date, days from the epoch onward count; the default end stops one day
		// short of Long.MAX_VALUE so that adding a day below cannot overflow.
		Date start = query.containsKey("start_date") ? date(query.get("start_date")) : new Date(0);
		Date end = query.containsKey("end_date") ? date(query.get("end_date")) : new Date(Long.MAX_VALUE - 86400000L);
		// The resort is checked first, so an unknown resort is reported even when order_by is also
		// bad.
		if (!StubServer.knownResort(query.get("resort_identifier"))) {
			send(exchange, 400, error("Missing or unknown resort_identifier"));
			return;
		}
		// A date that date() cannot read comes back null and is refused here.
		if (!List.of(STATS).contains(order) || start == null || end == null) {
			send(exchange, 400, error("Bad Request"));
			return;
		}
		List<String> candidates = new ArrayList<>(users.keySet());
		if (query.containsKey("user_group_id")) {
			// A non-numeric user_group_id parses to -1, which no group has, so it is answered with
			// 404.
			Group group = groups.get(parseInt(query.get("user_group_id")));
			if (group == null) {
				send(exchange, 404, error("Could not find UserGroup with id " + query.get("user_group_id")));
				return;
			}
			// Only ACTIVE members are ranked; invited members who are still pending are left out.
			candidates.removeIf(id -> membership(group.id, id) == null || !"ACTIVE".equals(membership(group.id, id).status));
		}
		// end_date is inclusive: adding one day makes the bound exclusive, so with end_date
		// 2024-01-31 a day on 2024-01-31 counts and one on 2024-02-01 does not.
		List<JsonObject> ranked = rank(candidates, order, start, new Date(end.getTime() + 86400000L));
		// The default is 50; a negative or unreadable limit is clamped to 0 rows, and a limit past
		// the end gives every row.
		int limit = query.containsKey("limit") ? parseInt(query.get("limit")) : 50;
		JsonObject reply = new JsonObject();
		JsonArray board = new JsonArray();
		for (JsonObject row : ranked.subList(0, Math.min(Math.max(limit, 0), ranked.size()))) {
			board.add(row);
		}
		reply.add("leaderboard", board);
		String me = query.get("user_external_id");
		if (me != null && users.containsKey(me)) {
			JsonObject mine = null;
			// The loop does not stop at the match, because remove is also what strips external_id
			// from every ranked row, board rows included, before they are sent.
			for (JsonObject row : ranked) {
				if (me.equals(row.remove("external_id").getAsString())) {
					mine = row;
				}
			}
			// A user with no days in the range still gets a row, with zero totals from an empty
			// list and no rank.
			reply.add("user", mine != null ? mine : row(users.get(me), new ArrayList<>(), order));
		}
		// Strips external_id when no known user_external_id was given; otherwise the loop above
		// has already removed it.
		for (JsonElement row : board) {
			row.getAsJsonObject().remove("external_id");
		}
		send(exchange, 200, reply);
	}

	/** The rows of the users with days in [start, end), best first, ranked 1, 2, ... (ties share a rank). */
	static List<JsonObject> rank(List<String> ids, String order, Date start, Date end) {
		List<JsonObject> rows = new ArrayList<>();
		for (String id : ids) {
			List<Day> inRange = new ArrayList<>();
			// A user with no posted days is read as an empty map.
			for (Day day : days.getOrDefault(id, new TreeMap<>()).values()) {
				// Keeps days with start <= date < end.
				if (!day.date.before(start) && day.date.before(end)) {
					inRange.add(day);
				}
			}
			// Users with no day in the range get no row, so they take no rank and do not count
			// toward campaign totals.
			if (!inRange.isEmpty()) {
				rows.add(row(users.get(id), inRange, order));
			}
		}
		// Sorts by total, highest first; List.sort is stable, so tied rows keep the order of the
		// ids passed in.
		rows.sort(Comparator.comparingDouble((JsonObject row) -> row.get("total").getAsDouble()).reversed());
		for (int i = 0; i < rows.size(); i++) {
			// Ties compare exact double totals: totals 500, 300, 300 and 100 get ranks 1, 2, 2 and
			// 4.
			boolean tie = i > 0 && rows.get(i).get("total").getAsDouble() == rows.get(i - 1).get("total").getAsDouble();
			rows.get(i).addProperty("rank", tie ? rows.get(i - 1).get("rank").getAsInt() : i + 1);
		}
		return rows;
	}

	/** One leaderboard row: the user's totals over the days, "total" being the ranked one. */
	private static JsonObject row(User user, List<Day> list, String order) {
		double vertical = 0, surface = 0, duration = 0, max = 0;
		int tracks = 0;
		for (Day day : list) {
			vertical += day.vertical;
			surface += day.surface;
			duration += day.duration;
			max = Math.max(max, day.maxSpeed);
			tracks += day.tracks;
		}
		JsonObject row = new JsonObject();
		row.addProperty("external_id", user.externalId);
		row.addProperty("urr_id", user.urrId);
		row.addProperty("display_name", user.displayName);
		row.addProperty("is_private", user.isPrivate);
		row.addProperty("force_hide_display_name", false);
		row.addProperty("has_profile_image", !user.image.isEmpty());
		row.addProperty("total_distance_vertical", vertical);
		row.addProperty("total_distance_surface", surface);
		// Average speed is total surface distance over total duration, so 6000 over 1200 gives 5;
		// zero duration gives 0 instead of dividing by zero.
		row.addProperty("speed_average", duration > 0 ? surface / duration : 0);
		row.addProperty("speed_max", max);
		// Counts the days passed in, so total_days_skied is the number of days in the range.
		row.addProperty("total_days_skied", list.size());
		row.addProperty("total_tracks", tracks);
		// total holds the same value as the column that order names, and rank sorts on it.
		row.add("total", row.get(order));
		return row;
	}

	/**
	 * GET resorts/ID/leaderboard_milestones?user_external_id=U: the resort's milestones
	 * (leaderboard/ID.json) with the user's result and, once reached, the day it was reached.
	 */
	static void milestones(HttpExchange exchange, String resort) throws IOException {
		// A missing user_external_id or an unknown user gives an empty list, so every milestone
		// reports 0 and none is completed.
		List<Day> userDays = new ArrayList<>(days.getOrDefault(StubServer.query(exchange).get("user_external_id"), new TreeMap<>()).values());
		// Sorted by parsed date, because the TreeMap orders days by their log_date text.
		userDays.sort(Comparator.comparing((Day day) -> day.date));
		JsonArray list = new JsonArray();
		for (JsonElement element : held(resort, "milestones")) {
			// Each milestone is copied, so the added fields go on a fresh object.
			JsonObject milestone = element.getAsJsonObject().deepCopy();
			String column = string(milestone, "order_by_column");
			double target = number(milestone, "value");
			List<Day> sofar = new ArrayList<>();
			String completed = null;
			// Walks the days in date order and records the first day whose running total reaches
			// the target: with a target of 5000 vertical and days of 2000, 2500 and 1000, the
			// running totals 2000, 4500 and 5500 complete it on the third day.
			for (Day day : userDays) {
				sofar.add(day);
				if (completed == null && stat(sofar, column) >= target) {
					completed = StubServer.iso(day.date);
				}
			}
			// user_results sums all of the user's days, with no date range.
			milestone.addProperty("user_results", stat(userDays, column));
			if (completed != null) {
				milestone.addProperty("date_completed", completed);
			}
			list.add(milestone);
		}
		send(exchange, 200, wrap("leaderboard_milestones", list));
	}

	/**
	 * GET resorts/ID/leaderboard_campaigns?start_date=D&user_external_id=U: the resort's campaigns
	 * (leaderboard/ID.json) ending on or after D, each with its ranking and the user's place in it.
	 */
	static void campaigns(HttpExchange exchange, String resort) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		// Without start_date every campaign is considered; an unreadable start_date makes from
		// null, so every campaign is skipped.
		Date from = query.containsKey("start_date") ? date(query.get("start_date")) : new Date(0);
		JsonArray list = new JsonArray();
		for (JsonElement element : held(resort, "campaigns")) {
			JsonObject campaign = element.getAsJsonObject().deepCopy();
			Date start = date(string(campaign, "start_date"));
			Date end = date(string(campaign, "end_date"));
			// A campaign whose start or end date cannot be read is left out, as is one ending
			// before from.
			if (start == null || end == null || from == null || end.before(from)) {
				continue;
			}
			// Ranks all users over the campaign's own dates, with the end date inclusive as in
			// leaderboard, by the campaign's order_by_column.
			List<JsonObject> ranked = rank(new ArrayList<>(users.keySet()), string(campaign, "order_by_column"), start,
					new Date(end.getTime() + 86400000L));
			JsonArray board = new JsonArray();
			for (JsonObject row : ranked) {
				// Strips external_id from every row while looking for the asking user;
				// user_metric_count and user_ranking appear only when that user has a row.
				if (row.remove("external_id").getAsString().equals(query.get("user_external_id"))) {
					campaign.add("user_metric_count", row.get("total"));
					campaign.add("user_ranking", row.get("rank"));
				}
				board.add(row);
			}
			// Counts only users with days inside the campaign; the board has no limit.
			campaign.addProperty("total_user_count", ranked.size());
			campaign.add("leaderboard", board);
			list.add(campaign);
		}
		send(exchange, 200, wrap("leaderboard_campaigns", list));
	}

	/**
	 * Running total of one column for milestones: vertical, surface and tracks are summed, and any
	 * other column name counts 1 per day, so total_days_skied counts days.
	 */
	private static double stat(List<Day> list, String column) {
		double total = 0;
		for (Day day : list) {
			total += "total_distance_vertical".equals(column) ? day.vertical
					: "total_distance_surface".equals(column) ? day.surface
					: "total_tracks".equals(column) ? day.tracks : 1;
		}
		return total;
	}

	/** The milestones or campaigns the resort's data file holds (none without the file). */
	private static JsonArray held(String resort, String key) throws IOException {
		// The file is read again on every request, so edits to it show on the next call.
		Path file = StubServer.DATA.resolve("leaderboard").resolve(resort + ".json");
		// A resort name with characters other than letters, digits, underscore, dot or hyphen, or
		// a missing file, gives an empty list.
		if (!resort.matches("[\\w.-]+") || !Files.isRegularFile(file)) {
			return new JsonArray();
		}
		JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		// A file without the key also gives an empty list.
		return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
	}

	// ---- groups ----

	/** POST resorts/ID/user_groups {user_group:{name}}: a new group, its creator the owning member. */
	static void createGroup(HttpExchange exchange, Map<String, String> token) throws IOException {
		// Acts for the token's own user; owned fails here only when the token names no existing
		// account.
		User user = owned(exchange, token, token.get("user_external_id"));
		if (user == null) {
			return;
		}
		JsonObject body = object(body(exchange), "user_group");
		String name = body == null ? null : string(body, "name");
		// A body without user_group gets 400, while a missing or blank name gets 422.
		if (body == null) {
			send(exchange, 400, error("Bad Request"));
			return;
		}
		if (name == null || name.isBlank()) {
			send(exchange, 422, error("Name can't be blank"));
			return;
		}
		// Names are unique over all groups, ignoring case and surrounding spaces; groups do not
		// record their resort, so the check spans every resort.
		for (Group group : groups.values()) {
			if (group.name.equalsIgnoreCase(name.trim())) {
				send(exchange, 422, error("Name has already been taken"));
				return;
			}
		}
		Group group = new Group();
		group.id = nextId++;
		group.name = name.trim();
		group.owner = user.externalId;
		groups.put(group.id, group);
		// The creator gets an ACTIVE membership at once, with location sharing off.
		Membership membership = new Membership();
		membership.id = nextId++;
		membership.groupId = group.id;
		membership.user = user.externalId;
		membership.email = user.email;
		membership.status = "ACTIVE";
		memberships.put(membership.id, membership);
		JsonObject reply = new JsonObject();
		reply.addProperty("id", group.id);
		reply.addProperty("name", group.name);
		reply.add("user_group_membership", membershipJson(membership));
		send(exchange, 201, wrap("user_group", reply));
	}

	/** GET resorts/ID/user_groups/GID: a group the asking user belongs to, with its members. */
	static void getGroup(HttpExchange exchange, Map<String, String> token, int groupId) throws IOException {
		// Any membership counts, a pending one too, because membership does not look at status.
		Group group = memberOf(exchange, token, groupId);
		if (group == null) {
			return;
		}
		JsonArray members = new JsonArray();
		for (Membership membership : memberships.values()) {
			if (membership.groupId == groupId) {
				User user = membership.user != null ? users.get(membership.user) : null;
				JsonObject member = membershipJson(membership);
				// Members with no account are shown by their invited address and a null push id.
				member.addProperty("display_name", user != null ? user.displayName : membership.email);
				member.addProperty("pushwoosh_user_id", user != null ? user.pushId : null);
				members.add(member);
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("id", group.id);
		reply.addProperty("name", group.name);
		reply.add("user_group_memberships", members);
		send(exchange, 200, wrap("user_group", reply));
	}

	/** DELETE resorts/ID/user_groups/GID: the owner ends the group and all its memberships. */
	static void deleteGroup(HttpExchange exchange, Map<String, String> token, int groupId) throws IOException {
		// Non-members get memberOf's 404 before the owner check, so only members ever see the 403.
		Group group = memberOf(exchange, token, groupId);
		if (group == null) {
			return;
		}
		if (!group.owner.equals(token.get("user_external_id"))) {
			send(exchange, 403, error("You are trying to mutate a resource you do not own"));
			return;
		}
		groups.remove(groupId);
		memberships.values().removeIf(membership -> membership.groupId == groupId);
		JsonObject reply = new JsonObject();
		reply.addProperty("id", groupId);
		send(exchange, 200, wrap("user_group", reply));
	}

	/** GET resorts/ID/user_groups/GID/locations: the last positions of the members who share them. */
	static void groupLocations(HttpExchange exchange, Map<String, String> token, int groupId) throws IOException {
		if (memberOf(exchange, token, groupId) == null) {
			return;
		}
		JsonArray list = new JsonArray();
		for (Membership membership : memberships.values()) {
			User user = membership.user != null ? users.get(membership.user) : null;
			// Lists only members who share, have an account and have posted a position; the others
			// are left out rather than sent empty.
			if (membership.groupId == groupId && membership.sharing && user != null && user.latitude != null) {
				JsonObject location = new JsonObject();
				location.addProperty("id", membership.id);
				location.addProperty("display_name", user.displayName);
				location.addProperty("latitude", user.latitude);
				location.addProperty("longitude", user.longitude);
				location.addProperty("updated_at", StubServer.iso(user.locationDate));
				list.add(location);
			}
		}
		send(exchange, 200, wrap("user_group_memberships", list));
	}

	/**
	 * POST resorts/ID/user_groups/GID/user_group_memberships/bulk_add {member_emails:[...]}: the
	 * owner invites people by e-mail. Each gets a pending membership and a message with the link that
	 * joins; the addresses without an account are answered as new_invites.
	 */
	static void addMembers(HttpExchange exchange, Map<String, String> token, int groupId) throws IOException {
		// The checks run in the order membership, body, owner, so a member who is not the owner
		// and sends a bad body gets 400, not 403.
		Group group = memberOf(exchange, token, groupId);
		if (group == null) {
			return;
		}
		JsonObject body = body(exchange);
		if (body == null || !body.has("member_emails") || !body.get("member_emails").isJsonArray()) {
			send(exchange, 400, error("Bad Request"));
			return;
		}
		if (!group.owner.equals(token.get("user_external_id"))) {
			send(exchange, 403, error("You are trying to mutate a resource you do not own"));
			return;
		}
		JsonArray invites = new JsonArray();
		for (JsonElement element : body.getAsJsonArray("member_emails")) {
			// Addresses are trimmed; an empty one is skipped after the duplicate check.
			String email = element.getAsString().trim();
			User user = null;
			// Finds an account with the address, ignoring case; the loop does not stop, so the
			// last match wins.
			for (User candidate : users.values()) {
				if (candidate.email != null && candidate.email.equalsIgnoreCase(email)) {
					user = candidate;
				}
			}
			boolean already = false;
			// An address is skipped when the group already has a membership for it, by address or
			// by the matched account; a repeat within the same request is skipped as well, because
			// the first copy's membership is already stored.
			for (Membership membership : memberships.values()) {
				already |= membership.groupId == groupId && (membership.email.equalsIgnoreCase(email)
						|| user != null && user.externalId.equals(membership.user));
			}
			if (already || email.isEmpty()) {
				continue;
			}
			Membership membership = new Membership();
			membership.id = nextId++;
			membership.groupId = groupId;
			// A known account is linked at once; otherwise createUser links it later, when that
			// address registers.
			membership.user = user != null ? user.externalId : null;
			membership.email = email;
			membership.status = "PENDING_USER_ACCEPTANCE";
			memberships.put(membership.id, membership);
			// Records the invitation in the outbox instead of mailing it, with a link that carries
			// the group id and the new membership id.
			outbox.add(Map.of("to", email, "link", "https://summitapps.example/leaderboard?user_group_id=" + groupId
					+ "&user_group_membership_id=" + membership.id));
			if (user == null) {
				invites.add(email);
			}
		}
		// Answers 201 even when every address was skipped, with an empty new_invites.
		send(exchange, 201, wrap("new_invites", invites));
	}

	/**
	 * PATCH resorts/ID/user_groups/GID/user_group_memberships/MID {user_group_membership:{status,
	 * is_sharing_location}}: the member accepts the invitation or turns sharing on or off.
	 */
	static void updateMembership(HttpExchange exchange, Map<String, String> token, int groupId, int membershipId)
			throws IOException {
		// Checks the group, then that the membership belongs to it, then that the token's user is
		// that member; even the owner cannot change another member's membership.
		Membership membership = memberships.get(membershipId);
		if (!groups.containsKey(groupId)) {
			send(exchange, 404, error("Could not find UserGroup with id " + groupId));
		} else if (membership == null || membership.groupId != groupId) {
			send(exchange, 404, error("Could not find user group membership"));
		} else if (membership.user == null || !membership.user.equals(token.get("user_external_id"))) {
			send(exchange, 403, error("You are trying to mutate a resource you do not own"));
		} else {
			JsonObject body = object(body(exchange), "user_group_membership");
			if (body == null) {
				send(exchange, 400, error("Bad Request"));
				return;
			}
			if (body.has("status")) {
				// Any status other than ACTIVE is ignored, so a membership never goes back to
				// pending.
				membership.status = "ACTIVE".equals(string(body, "status")) ? "ACTIVE" : membership.status;
			}
			if (body.has("is_sharing_location")) {
				// Applied after status, so one request can both accept and turn sharing on;
				// sharing requested while still pending stays false.
				membership.sharing = body.get("is_sharing_location").getAsBoolean() && "ACTIVE".equals(membership.status);
			}
			send(exchange, 200, wrap("user_group_membership", membershipJson(membership)));
		}
	}

	/** DELETE .../user_group_memberships/MID: a member leaves, or the owner removes a member. */
	static void deleteMembership(HttpExchange exchange, Map<String, String> token, int groupId, int membershipId)
			throws IOException {
		Group group = groups.get(groupId);
		Membership membership = memberships.get(membershipId);
		String me = token.get("user_external_id");
		if (group == null) {
			send(exchange, 404, error("Could not find UserGroup with id " + groupId));
		} else if (membership == null || membership.groupId != groupId) {
			send(exchange, 404, error("Could not find user group membership"));
		} else if (!group.owner.equals(me) && !java.util.Objects.equals(membership.user, me)) {
			send(exchange, 403, error("You are trying to mutate a resource you do not own"));
		} else {
			// Replies with the removed membership as it was.
			memberships.remove(membershipId);
			send(exchange, 200, wrap("user_group_membership", membershipJson(membership)));
		}
	}

	// ---- helpers ----

	/** The token the request carries, or null once the 401 that the app renews its token on is sent. */
	private static Map<String, String> token(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		// Bearer plus a space is 7 characters, so a header holding only the prefix counts as
		// missing.
		if (header == null || !header.startsWith("Bearer ") || header.length() <= 7) {
			send(exchange, 401, error("MISSING_TOKEN"));
			return null;
		}
		// The handlers read user_external_id from the map found here, and this method reads its
		// expiration.
		Map<String, String> token = StubServer.tokens.get(header.substring(7));
		if (token == null) {
			send(exchange, 401, error("INVALID_TOKEN"));
			return null;
		}
		// An expiration that cannot be read is treated as expired.
		Date expiration = date(token.get("expiration"));
		if (expiration == null || expiration.before(new Date())) {
			send(exchange, 401, error("EXPIRED_TOKEN"));
			return null;
		}
		return token;
	}

	/** The account id names, when the request carries that account's token; else the error is sent. */
	private static User owned(HttpExchange exchange, Map<String, String> token, String id) throws IOException {
		// An unknown account gets 404 before the token is compared, so a wrong token on an unknown
		// id still gets 404.
		User user = id != null ? users.get(id) : null;
		if (user == null) {
			send(exchange, 404, error("No UserResortRegistration found with that external_id"));
		} else if (!id.equals(token.get("user_external_id"))) {
			// The token must belong to that very account, otherwise 401.
			send(exchange, 401, error("INVALID_TOKEN: the user token belongs to another user"));
			return null;
		}
		return user;
	}

	/** The group, when the asking user is one of its members; else the error is sent. */
	private static Group memberOf(HttpExchange exchange, Map<String, String> token, int groupId) throws IOException {
		// Sends 404 both for an unknown group and for an asker with no membership in it, with
		// different texts.
		Group group = groups.get(groupId);
		if (group == null) {
			send(exchange, 404, error("Could not find UserGroup with id " + groupId));
		} else if (membership(groupId, token.get("user_external_id")) == null) {
			send(exchange, 404, error("No user group found with that id"));
			return null;
		}
		return group;
	}

	/**
	 * First membership of that user in the group, of any status; a null user, such as a token
	 * without user_external_id, gives null.
	 */
	private static Membership membership(int groupId, String user) {
		for (Membership membership : memberships.values()) {
			if (membership.groupId == groupId && user != null && user.equals(membership.user)) {
				return membership;
			}
		}
		return null;
	}

	private static boolean resortPathKnown(String path) {
		// Matches any path with a resort segment, including paths that no endpoint pattern covers.
		Matcher m = Pattern.compile("resorts/([^/]+)/.*").matcher(path);
		return m.matches() && StubServer.knownResort(m.group(1));
	}

	private static boolean nameTaken(String name, User except) {
		for (User user : users.values()) {
			// Compares the trimmed name with each stored name, ignoring case, and skips except so
			// that an account's own name is not counted as taken.
			if (name != null && user != except && name.trim().equalsIgnoreCase(user.displayName)) {
				return true;
			}
		}
		return false;
	}

	private static boolean emailTaken(String email, User except) {
		for (User user : users.values()) {
			// Addresses follow the same rule as names.
			if (email != null && user != except && email.trim().equalsIgnoreCase(user.email)) {
				return true;
			}
		}
		return false;
	}

	/** Takes the fields a user body sets; an empty profile_image removes the picture. */
	private static void apply(User user, JsonObject body) {
		// Missing or JSON-null fields leave a value unchanged; names and addresses are trimmed,
		// and the image is stored as sent.
		if (body.has("display_name") && !body.get("display_name").isJsonNull()) {
			user.displayName = string(body, "display_name").trim();
		}
		if (body.has("email_address") && !body.get("email_address").isJsonNull()) {
			user.email = string(body, "email_address").trim();
		}
		if (body.has("profile_image") && !body.get("profile_image").isJsonNull()) {
			user.image = string(body, "profile_image");
		}
		if (body.has("is_private")) {
			user.isPrivate = body.get("is_private").getAsBoolean();
		}
		if (body.has("hide_public_email_address")) {
			user.hideEmail = body.get("hide_public_email_address").getAsBoolean();
		}
		if (body.has("pushwoosh_user_id") && !body.get("pushwoosh_user_id").isJsonNull()) {
			user.pushId = string(body, "pushwoosh_user_id");
		}
	}

	/**
	 * The user object of getUser, createUser and updateUser; has_profile_image stands in for the
	 * picture, which only profile_image returns.
	 */
	static JsonObject json(User user) {
		JsonObject json = new JsonObject();
		json.addProperty("external_id", user.externalId);
		json.addProperty("urr_id", user.urrId);
		json.addProperty("display_name", user.displayName);
		json.addProperty("email_address", user.email);
		json.addProperty("is_private", user.isPrivate);
		json.addProperty("hide_public_email_address", user.hideEmail);
		json.addProperty("has_profile_image", !user.image.isEmpty());
		json.addProperty("pushwoosh_user_id", user.pushId);
		return json;
	}

	private static JsonObject membershipJson(Membership membership) {
		Group group = groups.get(membership.groupId);
		JsonObject json = new JsonObject();
		json.addProperty("id", membership.id);
		json.addProperty("group_id", membership.groupId);
		json.addProperty("group_name", group != null ? group.name : null);
		// is_owner is true only for the owner's own membership; a membership whose group is gone
		// shows a null group name.
		json.addProperty("is_owner", group != null && group.owner.equals(membership.user));
		json.addProperty("status", membership.status);
		json.addProperty("is_sharing_location", membership.sharing);
		return json;
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		// Reads the whole request body as UTF-8.
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			JsonElement element = JsonParser.parseString(text);
			// Malformed text or a top-level value that is not an object gives null, which callers
			// answer with 400.
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JsonObject object(JsonObject parent, String key) {
		// Null when the parent is null or the key is absent or not an object, so callers can chain
		// body and object without checks in between.
		return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : null;
	}

	private static String string(JsonObject object, String key) {
		// A missing key or JSON null gives null; a number comes back as its text.
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
	}

	private static double number(JsonObject object, String key) {
		try {
			// Missing, null or non-numeric values count as 0, so "abc" gives 0 while the string
			// "12.5" gives 12.5.
			return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsDouble() : 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (RuntimeException e) {
			// -1 stands for unreadable input; no stored id is negative.
			return -1;
		}
	}

	/** An ISO-8601 date-time (with Z or an offset) or a plain day; null for anything else. */
	static Date date(String text) {
		if (text == null) {
			return null;
		}
		// Date-time forms are tried before the plain day because parse reads from the start and
		// may leave text unread, so trying yyyy-MM-dd first would accept a date-time and drop its
		// time; non-lenient parsing refuses dates such as 2024-02-30.
		for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"}) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Every form is read in UTC, so a plain day means its UTC midnight, the boundary that
			// rank compares against.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			format.setLenient(false);
			try {
				return format.parse(text.trim());
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject object = new JsonObject();
		object.add(key, value);
		return object;
	}

	/**
	 * Builds {"error": text}, the shape every failure reply uses.
	 */
	private static JsonObject error(String text) {
		return wrap("error", GSON.toJsonTree(text));
	}

	private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
		// Sent through StubServer with the JSON content type.
		StubServer.send(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}
}
