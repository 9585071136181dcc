/*
 * Talks to the resort's leaderboard cloud service over HTTP: it builds requests for users, groups,
 * memberships, leaderboards, milestones, campaigns and posted ski days, signs each with either the
 * app token or the user token, and hands each response to a per-call callback. One lazily built
 * instance holds the signed-in user, caches of groups and campaigns, and two one-shot callback
 * slots: requestCallback, taken by fetchEndpoint, and pendingCallback, taken by sendRequest.
 * Callers therefore fill a slot immediately before the call that consumes it. When a request fails
 * with an expired token, mapResponseError keeps it as pendingCommand, renews the token, and
 * resendPendingCommand replays it.
 */
package app.core;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.welriria.apis.MapScrollViewController;
import com.welriria.apis.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import com.google.firebase.appcheck.FirebaseAppCheck;
import ee.ActionCallback;
import ui.MapController;
import a3.CompletionCallback;
import net.RequestContext;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.connection.RealCall;
import model.ConfigDictionary;
import model.DateValue;
import model.DataValue;
import model.JsonArray;
import model.NumberValue;
import app.dispatch.ReceiverCallback;
import session.SessionState;

public class CloudApi {

	/**
	 * Static, yet overwritten from ResortApp.apiBaseUrl by every construction. All request URLs
	 * are this prefix plus an endpoint path.
	 */
	public static String baseUrl;
	/**
	 * Points at the same directory as leaderImagesDir.
	 */
	public final File imageCacheDir;

	/**
	 * Each action is prefixed with the package name and sent through ResortApp.broadcastAction, so
	 * listeners must register with these exact strings.
	 */
	public static final String ACTION_LEAD_LOG_POSTED = ResortApp.packageName + ".leadLogPosted";
	public static final String ACTION_LEAD_USER_UPDATED = ResortApp.packageName + ".leadUserUpdated";
	public static final String ACTION_LEADER_SUMMARY = ResortApp.packageName + ".leaderSummary";
	public static final String ACTION_LEADER_IMAGE_LOADED = ResortApp.packageName + ".leaderImageLoaded";
	public static final String ACTION_LEADER_ERROR = ResortApp.packageName + ".leaderError";
	public static final String ACTION_LEADER_GROUPS_UPDATED = ResortApp.packageName + ".leaderGroupsUpdated";
	public static final String ACTION_LEADER_GROUP_MEMBERS_UPDATED = ResortApp.packageName + ".leaderGroupMembersUpdated";
	public static final String ACTION_LEADER_USER_INFO_UPDATED = ResortApp.packageName + ".leaderUserInfoUpdated";
	public static final String ACTION_GROUP_MEMBER_STATUS_CHANGED = ResortApp.packageName + ".groupMemberStatusChanged";
	public static final String ACTION_LEADER_CAMPAIGNS_UPDATED = ResortApp.packageName + ".leaderCampaignsUpdated";
	public static final String ACTION_LEADER_CAMPAIGN_UPDATED = ResortApp.packageName + ".leaderCampaignUpdated";
	public static final String ACTION_LEADER_CAMPAIGN_IMAGE_LOADED = ResortApp.packageName + ".leaderCampaignImageLoaded";

	/**
	 * Created on first use by getInstance.
	 */
	public static CloudApi instance = null;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final ConfigDictionary leaderboardParams = new ConfigDictionary();
	public final File leaderImagesDir, campaignImagesDir;
	/**
	 * A one-shot slot. fetchEndpoint takes it and clears it, so it must be set right before the
	 * fetch it belongs to. A fetch that finds it empty has no callback.
	 */
	public ActionCallback requestCallback;
	public MapController mapController;
	public ConfigDictionary currentUserInfo, selectedGroup, sharingMembership, fallbackInfo;
	public String userExternalId;
	/** The user whose profile loadProfile is loading. */
	public String profileId;
	public int groupId;
	/**
	 * The user's group memberships. findGroupById and syncLocationSharing scan it in order, and
	 * clearSession empties it.
	 */
	public JsonArray groupCache = new JsonArray(5);
	public JsonArray pendingList;
	/**
	 * The auth request in flight. While it is non-null, requestAuth sends nothing.
	 */
	public RealCall activeCall;
	/**
	 * Set before a stored day is posted. flushPendingLog sends nothing more while it is true.
	 */
	public boolean logInFlight;
	/**
	 * A one-shot slot taken and cleared by sendRequest, in the same way requestCallback is used by
	 * fetchEndpoint.
	 */
	public ActionCallback pendingCallback;
	/**
	 * Holds a request that failed with a token error, waiting to be resent. While it is non-null,
	 * a further 401 is reported as Invalid Token instead of starting another renewal.
	 */
	public ConfigDictionary pendingCommand;
	public Date lastLeaderboardFetch;
	public Date lastSummaryFetch;
	public Date lastMilestoneFetch;
	public JsonArray milestoneCache = new JsonArray(5);
	public JsonArray campaignCache = new JsonArray(5);
	public JsonArray additionalProperties;
	public final SessionState sessionState = new SessionState();
	public final MainHandlerTask eventReceiver = new MainHandlerTask(this, 7);

	/**
	 * With the pattern d MMM, a date formats as, e.g., "5 Mar" in an English locale.
	 */
	public static final SimpleDateFormat //
			dayMonthFormat = new SimpleDateFormat("d MMM");

	/**
	 * Entries are matched by substring of the server's error text, and the first match wins.
	 * Positions also matter: ProfileCallback reads index 9 and handleJoinLink reads index 1, so
	 * reordering breaks them.
	 */
	public static final ArrayList<ErrorEntry> knownErrors = new ArrayList<>(15);

	static {
		knownErrors.add(new ErrorEntry("Name has already been taken", "Cannot Create Group", "A group with that name is already in use."));
		knownErrors.add(new ErrorEntry("trying to mutate a resource", "Cannot Join Group", "The invitation was intended for another user."));
		knownErrors.add(new ErrorEntry("Could not find UserGroup with id", "Cannot Show Group", "The group does not exist."));
		knownErrors.add(new ErrorEntry("No user group found with that id", "Cannot Show Group", "You are not a member."));
		knownErrors.add(new ErrorEntry("Could not find user group membership", "Missing Group Member", "You are not associated with the group."));
		knownErrors.add(new ErrorEntry("Name can't be blank", "Cannot Create Group", "The name is invalid."));
		knownErrors.add(new ErrorEntry("Email address has already been taken", "Cannot Change Email", "The address is in use by another account."));
		knownErrors.add(new ErrorEntry("Invalid external id", "Cannot Access Account", "Account credentials are invalid."));
		knownErrors.add(new ErrorEntry("Display name has already been taken", "Invalid Display Name", "Please go to your account settings and change your display name."));
		knownErrors.add(new ErrorEntry("No UserResortRegistration found with that external_id", "Unknown User", "No account exists for the specified user."));
		knownErrors.add(new ErrorEntry("External id already exists", "Cannot Assign Identifier", "The identifier is already assigned to an account."));
	}

	/**
	 * Splitting on the escaped pipe yields 13 lowercase entries, two of them multi-word phrases.
	 */
	public static final String[] //
			blockedWords = ("shit|piss|fuck|cunt|cocksucker|tits|asshole|nigga|nigger|whore|bitch" +
			"|jesus christ|anonymous").split("\\|");

	public CloudApi() {
		baseUrl = ResortApp.apiBaseUrl;
		// These actions are local broadcasts. The receiver built below gets them once it is
		// registered, after both image directories exist.
		IntentFilter filter = new IntentFilter(".appToForeground");
		filter.addAction(".networkOn");
		if (!ResortApp.resortApi.trackingDisabled)
			filter.addAction(LocationTracker.LOGGING_CHANGED_ACTION);
		// Kind 7 routes the received actions to onAppEvent.
		ReceiverCallback receiver = new ReceiverCallback(this, 7);

		// Every leaderboard query starts from this parameter. Because it is always present,
		// fetchLeaderboard can append its later parameters with an ampersand.
		leaderboardParams.putValue(ResortApp.resortApi.getResortId(), "resort_identifier");
		// A stored user triggers a non-forced token refresh and profile load. Otherwise the
		// session state is cleared.
		// The leaderboard display choice (hide my name) starts from its bundled default.
		AppPreferences.initDefault("leaderboardHideName", "LeaderboardHideName");
		currentUserInfo = (ConfigDictionary) AppPreferences.getStoredXml("currentUserInfo");

		if (currentUserInfo != null) {
			userExternalId = currentUserInfo.getString("external_id");
			// The profile is reloaded from the stored user's external_id. The token check inside
			// loadProfile skips the network when a user token younger than a day is stored.
			loadProfile(userExternalId, new CallbackHandler(this, 0));
		} else {
			// With no stored user, this also drops any stored user token, so isSignedIn is false
			// from the start.
			clearSession();
		}

		// Initialize image cache.
		leaderImagesDir = new File(ResortApp.cacheDir.getPath(), "leaderImages");
		imageCacheDir = leaderImagesDir;
		if (!leaderImagesDir.exists()) {
			leaderImagesDir.mkdir();
		}
		File[] files = leaderImagesDir.listFiles();
		JsonArray fileList = new JsonArray(files.length);
		for (File file : files) {
			ConfigDictionary fileInfo = new ConfigDictionary();
			fileInfo.putValue(file.getPath(), "path");
			fileInfo.putValue(new Date(file.lastModified()), "date");
			fileList.add(fileInfo);
		}
		fileList.sortBy(false, "date");
		// The index starts at the size and is decremented before each test, so entries at index
		// 151 and above are deleted and 151 are kept. For example, 160 files delete indices 159
		// down to 151, which is 9 files. The date sort decides which files those are.
		for (int i = fileList.items.size(); --i > 150;) {
			ConfigDictionary file = (ConfigDictionary) fileList.get(i);
			new File(file.getString("path")).delete();
		}

		campaignImagesDir = new File(ResortApp.cacheDir.getPath(), "campaignImages");
		if (!campaignImagesDir.exists()) {
			campaignImagesDir.mkdir();
		}

		ResortApp.localBroadcaster.registerReceiver(receiver, filter);

		// Delete older campaign images.
		files = campaignImagesDir.listFiles();
		for (File file : files) {
			// 172800000 ms is 48 hours, so campaign images untouched for two days are removed.
			// touchBadgeFiles refreshes the times of badges still in use.
			if (System.currentTimeMillis() > file.lastModified() + 172800000L) {
				file.delete();
			}
		}
	}

	// Builds a key seeded from the characters at positions 4 and 7, then swaps them into the key.
	public static String encodeValidation(String userID) {
		// The ID must have at least 8 characters, or charAt(7) throws. The seed is the product of
		// the two character codes. For example, 'a' (97) and 'b' (98) give 9506.
		char index1 = userID.charAt(4), index2 = userID.charAt(7);
		StringBuilder key = ConfigUtils.buildKey(index1 * index2, false);
		// The two sampled characters are placed back swapped: the character from position 7 goes
		// to position 4, and the one from position 4 goes to position 7.
		key.setCharAt(4, index2);
		key.setCharAt(7, index1);
		return key.toString();
	}

	// Turns a failed response into an error; returns null when an expired token is renewed and the
	// command is kept for resending.
	public static Exception mapResponseError(CloudApi api, ConfigDictionary response, int statusCode, String endPoint,
			String body, String method, int authMode, boolean sendMode) {
		String message;
		if (response != null) {
			message = response.getString("error");
		} else {
			// With no response body, the message is empty rather than null, so the fallback at the
			// end reports an empty title.
			message = "";
		}
		if (statusCode == 401) {
			// A command is already waiting on a renewal, so a second 401 fails outright. This
			// keeps one renewal from chaining into another.
			if (api.pendingCommand != null) {
				return ConfigUtils.makeError("Invalid Token", authMode == 2 ? "The User Token is invalid" : "The App Token is invalid");
			}
			if (message != null && (message.contains("INVALID_TOKEN") || message.contains("EXPIRED_TOKEN")
					|| message.contains("MISSING_TOKEN"))) {
				// Endpoint, body, method and sendMode are exactly what resendPendingCommand reads
				// back. sendMode true means a sendRequest call and false means a fetchEndpoint
				// GET.
				ConfigDictionary command = new ConfigDictionary();
				command.putValue(endPoint, "endPoint");
				command.putValue(body, "body");
				command.putValue(method, "method");
				command.putValue(sendMode, "sendMode");
				api.pendingCommand = command;
				// The command is also stored as XML under leadPendingCommand, so it is kept in
				// preferences as well as in the field.
				AppPreferences.putString("leadPendingCommand", command.toXml());
				// authMode 2 is the user-token mode set by fetchEndpoint and sendRequest. It
				// renews the user token, and CompletionCallback kind 21 resends on success. Any
				// other mode renews the app token instead.
				if (authMode == 2) {
					api.refreshAuthToken(api.userExternalId, true, new CompletionCallback(21));
				} else {
					ResortApp.refreshAuthToken(true, new CallbackHandler(api, 1));
				}
				// Null tells the caller that the failure is being handled by a renewal and should
				// not be reported.
				return null;
			}
		}
		// Matching is by substring, so "Could not find UserGroup with id 42" maps to the Cannot
		// Show Group entry.
		for (ErrorEntry entry : knownErrors) {
			if (message != null && message.contains(entry.text)) {
				return ConfigUtils.makeError(entry.title, entry.message);
			}
		}
		// With no error text, the title carries the status, e.g. "Unknown Error [500]", and the
		// endpoint becomes the message.
		return ConfigUtils.makeError(message == null ? String.format("Unknown Error [%d]", statusCode) : message, endPoint);
	}

	public static CloudApi getInstance() {
		if (instance == null) {
			instance = new CloudApi();
		}
		return instance;
	}

	public void touchBadgeFiles(JsonArray campaignList) {
		// Touching a badge's cached file keeps the constructor's 48-hour purge from deleting it
		// while the campaign is still listed.
		for (Object campaign : campaignList.items) {
			String imageURL = ((ConfigDictionary) campaign).getString("badge_image");
			if (imageURL != null) {
				String filename = new File(imageURL).getName();
				// Only the file name of the badge URL is used, so two URLs ending in the same name
				// share one cached file.
				new File(campaignImagesDir + "/" + filename).setLastModified(System.currentTimeMillis());
			}
		}
	}

	public void handleJoinLink(Uri uri, ActionCallback callback) {
		String groupId = uri.getQueryParameter("user_group_id");
		String membershipId = uri.getQueryParameter("user_group_membership_id");
		// The callback must be non-null on every path here, since each path calls it.
		if (userExternalId != null) {
			// Both query values must be usable as single path segments: non-null, non-empty, and
			// neither "." nor "..". They are then URL-encoded before going into the membership
			// path.
			if (isPathSegment(groupId) && isPathSegment(membershipId)) {
				setMembershipActive(Uri.encode(groupId), Uri.encode(membershipId), callback);
			} else {
				ArrayList<ErrorEntry> errors = knownErrors;
				// A malformed link is reported with knownErrors entry 1, "Cannot Join Group".
				callback.onResult(null, ConfigUtils.makeError(errors.get(1).title, errors.get(1).message));
			}
		} else {
			callback.onResult("", ConfigUtils.makeError("Cannot Join Group", "You must be signed in before you can join a group."));
		}
	}

	private static boolean isPathSegment(String value) {
		return value != null && !value.isEmpty() && !value.equals(".") && !value.equals("..");
	}

	/**
	 * Ends by calling callback in every path, either at once or after the App Check token arrives
	 * through ControllerReceiver kind 0.
	 */
	public void refreshAuthToken(final String extlID, boolean force, final ActionCallback callback) {
		if (!force) {
			String authToken = AppPreferences.getString("userToken");
			String tokenDateStr = AppPreferences.getString("userTokenDate");
			if (authToken != null && tokenDateStr != null) {
				Date tokenDate = DateParser.parse(tokenDateStr);
				// 86400000 ms is 24 hours. A token stored less than a day ago is reused, and an
				// unparsable date falls through to a renewal.
				if (tokenDate != null && tokenDate.after(new Date(System.currentTimeMillis() - 86400000L))) {
					callback.onResult(null, null);
					return;
				}
			}
		}
		FirebaseAppCheck authManager = FirebaseAppCheck.getInstance();
		// false asks App Check for a cached token if it has one. force above only decides whether
		// the stored user token may be reused.
		authManager.getAppCheckToken(false)
				.addOnCompleteListener(new ControllerReceiver(CloudApi.this, extlID, callback, 0));
	}

	public void requestAuth(String extlID, String signature, final ActionCallback callback) {
		String url;
		Headers accessHeaders;
		String bodyString = "";
		// Only one auth request runs at a time. A call made while another is in flight is dropped
		// without calling its callback.
		if (activeCall == null) {
			url = baseUrl + "auth?app_id=" + ResortApp.resortApi.getResortId() + "&auth_id=" +
				  ResortApp.authId + "&user_external_id=" + extlID;
			Request.Builder request = new Request.Builder();
			request.url(url);
			// Exactly one of three headers is chosen: a supplied signature, a cloud access key, or
			// none. With none, the request is still sent, with an empty body, after the error log.
			if (signature != null) {
				accessHeaders = new Headers.Builder()
						.add("RT-Signature", signature).build();
			} else if (ResortApp.useCloud) {
				StringBuilder token = ConfigUtils.buildKey(0, false);
				// The url variable is reused here to hold the access key. The request URL was
				// already set above, so it is unaffected.
				url = encodeValidation(token.toString());
				accessHeaders = new Headers.Builder()
						.add("RT-AccessKey", url).build();
				// The body carries the unencoded token, and the header carries its
				// encodeValidation form.
				bodyString = "{\"token\":\"" + token + "\"}";
			} else {
				accessHeaders = null;
			}
			RequestBody body = RequestBody.create(bodyString, MediaType.Companion
					.get("application/json;charset=UTF-8"));
			request.method("POST", body);
			if (accessHeaders != null) {
				request.headers(accessHeaders);
			} else {
				Log.e("RTLeaderManager", "Missing required request header for User token.");
			}
			Request authRequest = request.build();
			// Kind 2 passes the auth response to callback.
			ResponseListener auth = new ResponseListener(CloudApi.this, callback, 2);
			activeCall = ResortApp.httpClient.fetchOrNull(authRequest, auth);
		}
	}

	public void clearUser() {
		clearSession();
	}

	public void clearSession() {
		// Order matters: setCurrentUser(null) clears userExternalId first, so the leaderboard
		// refetch below leaves out the user and, with groupId at 0, is signed with the app token.
		milestoneCache.clear();
		campaignCache.clear();
		setCurrentUser(null);
		// Location sharing stops if the user was sharing with a group.
		if (LocationTracker.getInstance().activeShareGroup > 0) {
			LocationTracker.getInstance().startSharing(0);
		}
		if (groupId > 0) {
			groupId = 0;
			fetchLeaderboard();
		}
		groupCache.clear();
		// the lists of groups reload before their next layout binds a row that went
		ResortApp.broadcastAction(ACTION_LEADER_GROUPS_UPDATED);
		// the groups went with the user: nothing more is shared or polled for them
		selectedGroup = null;
		// The tokens are removed last. From here on, isSignedIn returns false.
		AppPreferences.remove("userToken");
		AppPreferences.remove("userTokenDate");
	}

	public boolean resendPendingCommand() {
		// pendingCommand is not cleared here. Until something else clears it, a further 401 yields
		// Invalid Token instead of another renewal.
		if (pendingCommand != null) {
			String endPoint = pendingCommand.getString("endPoint");
			ConfigDictionary body = (ConfigDictionary) ConfigUtils.parse(pendingCommand
					.getString("body"));
			String method = pendingCommand.getString("method");
			// The original callback is not part of the command. The replay takes whatever the
			// pendingCallback or requestCallback slot holds at this moment.
			if (pendingCommand.getBoolean("sendMode")) {
				sendRequest(body, endPoint, method);
			} else {
				fetchEndpoint(endPoint);
			}
			return true;
		}
		return false;
	}

	public void attachMapView(MapScrollViewController map) {
		mapController = map;
		// Group locations are fetched only when a group is selected and a map is attached. The
		// path contains user_group, so fetchEndpoint signs it with the user token.
		if (selectedGroup != null && map != null) {
			String endPoint = "resorts/" + ResortApp.resortApi.getResortId() +
							  "/user_groups/" + selectedGroup.getString("group_id") + "/locations";
			fetchEndpoint(endPoint);
		}
	}

	public ConfigDictionary findGroupById(int id) {
		ArrayList c = groupCache.items;
		// A linear scan of the cached groups that returns the first one whose group_id equals id,
		// or null when none does.
		for (int i = 0, size = c.size(); i < size; i++) {
			ConfigDictionary group = (ConfigDictionary) c.get(i);
			if (group.getInt("group_id") == id) {
				return group;
			}
		}
		return null;
	}

	public void setMembershipActive(String groupID, String membershipID, ActionCallback actionCallback) {
		// The callback goes to the PATCH sent below, because sendRequest takes pendingCallback.
		pendingCallback = actionCallback;
		ConfigDictionary statusInfo = new ConfigDictionary();
		statusInfo.putValue("ACTIVE", "status");
		ConfigDictionary body = new ConfigDictionary();
		body.put("user_group_membership", statusInfo);
		String endPoint = "resorts/" + ResortApp.resortApi.getResortId() +
						  "/user_groups/" + groupID + "/user_group_memberships/" + membershipID;
		sendRequest(body, endPoint, "PATCH");
	}


	public void deleteGroupMembership(ConfigDictionary group, String membershipID) {
		// When the deleted membership is the user's own in that group, sharing with that group
		// stops, and the leaderboard leaves the group view before the DELETE is sent.
		if (group.getString("id").equals(membershipID)) {
			int groupID = group.getInt("group_id");
			if (groupID == LocationTracker.getInstance().activeShareGroup) {
				LocationTracker.getInstance().startSharing(0);
			}
			if (groupID == groupId) {
				groupId = 0;
				fetchLeaderboard();
			}
		}
		String endPoint = "resorts/" + ResortApp.resortApi.getResortId() +
						  "/user_groups/" + group.getString("group_id") + "/user_group_memberships/" + membershipID;
		// A null body is sent as an empty string. The path starts with resorts, so no validation
		// header is added.
		sendRequest(null, endPoint, "DELETE");
	}

	public void fetchEndpoint(String endPoint) {
		String url = baseUrl + endPoint;
		Request.Builder request = new Request.Builder();
		request.url(url);
		int resubmit;
		String authToken;
		// Paths containing user_group or /summary use the user token (mode 2), and all others use
		// the app token (mode 1). For example, users/U/user_group_memberships gets the user token,
		// while users/U and resorts/R/leaderboard_milestones get the app token.
		if (!endPoint.contains("user_group") && !endPoint.contains("/summary")) {
			resubmit = 1;
			authToken = AppPreferences.getString("appAuthToken");
		} else {
			resubmit = 2;
			authToken = AppPreferences.getString("userToken");
		}
		request.addHeader("Authorization", "Bearer " + authToken);
		Request authRequest = request.build();
		// The callback slot is taken and cleared before enqueueing, so a fetch started from inside
		// the callback can set its own.
		ActionCallback send = requestCallback;
		requestCallback = null;
		RequestContext callback = new RequestContext();
		callback.api = this;
		callback.callback = send;
		callback.endPoint = endPoint;
		callback.authMode = resubmit;
		ResortApp.httpClient.enqueueCall(authRequest, callback);
	}

	public void fetchGroupDetails(ConfigDictionary group, ActionCallback callback) {
		// A null group sends nothing and never calls the callback.
		if (group != null) {
			requestCallback = callback;
			String endPoint = "resorts/" + ResortApp.resortApi.getResortId() +
							  "/user_groups/" + group.getString("group_id");
			fetchEndpoint(endPoint);
		}
	}

	public void fetchGroupMemberships(ActionCallback callback) {
		if (userExternalId != null) {
			requestCallback = callback;
			String endPoint = "users/" + userExternalId +
							  "/user_group_memberships";
			fetchEndpoint(endPoint);
		} else if (callback != null) {
			// The result is an empty string rather than null, matching the signed-out path of
			// handleJoinLink.
			callback.onResult("", ConfigUtils.makeError("Profile Error", "You must be signed in to manage groups."));
		}
	}

	public void postLeadLog(ConfigDictionary resortDay, boolean overwrite, final ResultCallback callback) {
		// The callback waits in pendingCallback for the POST that flushPendingLog sends. If that
		// call returns without posting, the callback stays in the slot.
		pendingCallback = callback;
		// Enumerate run information.
		JsonArray runTracks = (JsonArray) resortDay.get("logRuns");
		JsonArray tracks = new JsonArray(runTracks.items.size());
		for (Object value : runTracks.items) {
			ConfigDictionary rtRun = (ConfigDictionary) value;
			ConfigDictionary track = new ConfigDictionary();
			// Run start times arrive as NumberValue and pass through DateValue.toDate, so they are
			// formatted the same way as log_date.
			track.putValue(DateParser.format(DateValue.toDate(((NumberValue) rtRun
					.get("trackStartTime")).value)), "start_time");
			track.put("duration", rtRun.get("trackDuration"));
			track.put("distance_vertical", rtRun.get("trackDrop"));
			track.put("distance_surface", rtRun.get("trackDistance"));
			track.put("speed_max", rtRun.get("trackMaxSpeed"));
			ConfigDictionary liftInfo = (ConfigDictionary) rtRun.get("tracklift");
			// Runs without lift information have no lift_identifier.
			if (liftInfo != null) {
				track.put("lift_identifier", liftInfo.get("masterID"));
			}
			tracks.add(track);
		}
		// Build related structures.
		ConfigDictionary data = new ConfigDictionary();
		String dateStr = DateParser.format(((DateValue) resortDay
				.get("logDate")).date);
		data.putValue(dateStr, "log_date");
		data.putValue(ResortApp.resortApi.getResortId(), "resort_identifier");
		ConfigDictionary appVersion = new ConfigDictionary();
		appVersion.putValue(ResortApp.appName, "app_version");
		appVersion.putValue(Build.MODEL, "model");
		appVersion.putValue(Build.VERSION.RELEASE, "system_version");
		data.put("device", appVersion);
		data.put("tracks", tracks);
		ConfigDictionary wrapper = new ConfigDictionary();
		wrapper.put("resort_day", data);
		// force_replace_data is sent only when overwrite is true, and it is never sent as false.
		if (overwrite) {
			wrapper.put("force_replace_data", new NumberValue(true));
		}
		// Persist post information to preferences.
		AppPreferences.putString("leadPendingLog", wrapper.toXml());
		flushPendingLog();
	}

	public void refreshMilestonesAndCampaigns(boolean force) {
		// 3600000 ms is one hour. Without force, a fetch within an hour of lastMilestoneFetch does
		// nothing.
		if (!force && lastMilestoneFetch != null && System.currentTimeMillis() - lastMilestoneFetch.getTime() <= 3600000L) {
			return;
		}
		if (userExternalId != null) {
			String queryURL = "?user_external_id=" + userExternalId;
			String endPoint = "resorts/" + ResortApp.resortApi.getResortId() +
							  "/leaderboard_milestones" + queryURL;
			fetchEndpoint(endPoint);
		}
		if (userExternalId != null) {
			// Campaigns are requested from the first day of the current season.
			String queryURL = "?start_date=" +
							  DateParser.format((Date) ResortApp.resortApi.currentSeason.first) +
							  "&user_external_id=" + userExternalId;
			String endPoint = "resorts/" + ResortApp.resortApi.getResortId() +
							  "/leaderboard_campaigns" + queryURL;
			fetchEndpoint(endPoint);
		}
	}

	public void fetchLeaderboard() {
		StringBuilder endpointBuilder = new StringBuilder();
		endpointBuilder.append("leaderboard");
		ConfigDictionary dict = leaderboardParams;
		String[] keys = dict.allKeys();
		int i = 0;
		for (String key : keys) {
			// The first key gets ? and the rest get &. For example, the result is
			// "leaderboard?resort_identifier=R&user_external_id=U&exclude_profile_image=true&limit=50",
			// plus "&user_group_id=12" when a group is chosen.
			String format = i > 0 ? "&%s=%s" : "?%s=%s";
			endpointBuilder.append(String.format(format, key, dict.getString(key)));
			i++;
		}
		String param;
		param = userExternalId;
		if (param != null) {
			endpointBuilder.append("&user_external_id=" + param);
		}
		endpointBuilder.append("&exclude_profile_image=true&limit=50");
		if (groupId != 0) {
			// With a group ID, the path contains user_group, so fetchEndpoint uses the user token.
			endpointBuilder.append(String.format("&user_group_id=%d", groupId));
		}
		if (additionalProperties != null) {
			// Only the first two entries are sent, as a bracketed list of quoted strings. The
			// array must hold at least two.
			endpointBuilder.append(String.format("&additional_properties=[\"%s\",\"%s\"]", additionalProperties.get(0), additionalProperties.get(1)));
		}

		fetchEndpoint(endpointBuilder.toString());
	}

	public void sendRequest(ConfigDictionary bodyDict, String endPoint, String method) {
		String formattedPath = baseUrl + endPoint;
		MediaType json = MediaType.Companion.get("application/json;charset=UTF-8");
		int resubmit;
		String authToken;
		// A null body dictionary gives a null string, which is sent as an empty body.
		String bodyString = ConfigUtils.toJson(bodyDict);
		Request.Builder request = new Request.Builder();
		request.url(formattedPath);
		request.method(method, RequestBody.create(bodyString == null ? "" : bodyString, json));
		boolean isUsers = endPoint.equals("users");
		// Covers user creation (exactly "users") and overwrite paths. The body must hold
		// user.external_id with at least 8 characters, because encodeValidation reads positions 4
		// and 7.
		if (isUsers || endPoint.contains("allow_overwrite")) {
			ConfigDictionary innerDict = bodyDict.getDictionary("user");
			String realID = innerDict.getString("external_id");
			String validatedID = encodeValidation(realID);
			request.addHeader("RT-Validation", validatedID);
			resubmit = 1;
			authToken = AppPreferences.getString("appAuthToken");
		} else {
			if (endPoint.endsWith("resort_days")) {
				// The key is seeded from the start times of the first and last tracks.
				ConfigDictionary resortDay = bodyDict.getDictionary("resort_day");
				JsonArray trackArray = resortDay.getArray("tracks");
				// The day must hold at least one track. The first track's start_time needs at
				// least 16 characters and the last track's at least 19, or charAt throws. A single
				// track serves as both.
				ConfigDictionary startTrack = trackArray.getDictionary(0);
				ConfigDictionary endTrack = trackArray.getDictionary(trackArray.items.size() - 1);
				String startTimeStr = startTrack.getString("start_time");
				char startHash = startTimeStr.charAt(15);
				char endHash = endTrack.getString("start_time").charAt(18);
				StringBuilder key = ConfigUtils.buildKey(endHash * startHash, true);
				key.setCharAt(4, endHash);
				key.setCharAt(7, startHash);
				request.addHeader("RT-Validation", key.toString());
			} else if (endPoint.startsWith("users") && (method.equals("PATCH") || method.equals("DELETE"))) {
				// The key is derived from the last path component.
				String path = endPoint.substring(endPoint.lastIndexOf('/') + 1);
				String key = encodeValidation(path);
				request.addHeader("RT-Validation", key);
			}
			// Everything outside user creation is signed with the user token.
			resubmit = 2;
			authToken = AppPreferences.getString("userToken");
		}
		request.addHeader("Authorization", "Bearer " + authToken);
		Request authRequest = request.build();
		ActionCallback send = pendingCallback;
		pendingCallback = null;
		// The method and body string go along with the call. These are the same fields
		// mapResponseError keeps in pendingCommand.
		SendCallback callback = new SendCallback(this, endPoint,
				send, method, bodyString, resubmit);
		ResortApp.httpClient.enqueueCall(authRequest, callback);
	}

	public void flushPendingLog() {
		// Does nothing offline or signed out. The stored day stays until a later call finds both
		// conditions met.
		if (!ResortApp.isNetworkAvailable() || !isSignedIn())
			return;
		ConfigDictionary pendingLog = (ConfigDictionary) AppPreferences
				.getStoredXml("leadPendingLog");
		if (pendingLog != null && !logInFlight) {
			logInFlight = true;
			String endPoint = "users/" + userExternalId +
							  "/resort_days";
			// This path ends in resort_days, so sendRequest derives the validation key from the
			// tracks.
			sendRequest(pendingLog, endPoint, "POST");
		}
	}

	public void syncLocationSharing(ConfigDictionary selectedGroup) {
		ArrayList c = groupCache.items;
		for (int i = 0, size = c.size(); i < size; i++) {
			ConfigDictionary group = (ConfigDictionary) c.get(i);
			boolean isChanged;
			// Groups are compared by group_id string. For example, with cache [A sharing, B not
			// sharing] and B selected, A is patched to false and B to true, and B becomes
			// sharingMembership.
			if (group == null && selectedGroup != null || group != null && selectedGroup == null) {
				isChanged = true;
			} else if (group == null && selectedGroup == null) {
				isChanged = false;
			} else {
				isChanged = !group.getString("group_id").equals(selectedGroup.getString("group_id"));
			}
			if (isChanged) {
				// Groups other than the selection are patched only when they are currently
				// sharing.
				if (group.getBoolean("is_sharing_location")) {
					setLocationSharing(group.getString("group_id"), group.getString("id"), false);
				}
			} else if (!group.getBoolean("is_sharing_location")) {
				setLocationSharing(selectedGroup.getString("group_id"), selectedGroup.getString("id"), true);
				sharingMembership = selectedGroup;
			}
		}
		// The selection is stored only after every cached group has been reconciled.
		this.selectedGroup = selectedGroup;
	}

	public void setLocationSharing(String groupID, String id, boolean shared) {
		ConfigDictionary statusInfo = new ConfigDictionary();
		// Status ACTIVE is sent alongside the sharing flag, so the same PATCH also keeps the
		// membership active.
		statusInfo.putValue("ACTIVE", "status");
		statusInfo.putValue(shared, "is_sharing_location");
		ConfigDictionary body = new ConfigDictionary();
		body.put("user_group_membership", statusInfo);
		String endPoint = "resorts/" + ResortApp.resortApi.getResortId() +
						  "/user_groups/" + groupID +
						  "/user_group_memberships/" + id;
		sendRequest(body, endPoint, "PATCH");
	}

	public void setCurrentUser(ConfigDictionary newUser) {
		currentUserInfo = newUser;
		if (newUser != null) {
			userExternalId = newUser.getString("external_id");
			// The user is stored as XML, and the constructor restores it on the next start.
			AppPreferences.putString("currentUserInfo", newUser.toXml());

			ConfigDictionary hideNameDict = (ConfigDictionary) AppPreferences
					.getStoredXml("leaderboardHideName");
			// is_private is mirrored into the hide-name preference as state 1 or 0. That stored
			// dictionary must exist, and the constructor seeds it with initDefault.
			int state = currentUserInfo.getBoolean("is_private") ? 1 : 0;
			hideNameDict.put("state", new NumberValue(state));
			String data = hideNameDict.toXml();
			AppPreferences.putString("leaderboardHideName", data);
		} else {
			userExternalId = null;
			AppPreferences.remove("currentUserInfo");
		}

		// The broadcast goes out both for a new user and for a cleared one.
		ResortApp.broadcastAction(ACTION_LEAD_USER_UPDATED);
	}

	public void loadProfile(String externalID, final ActionCallback callback) {
		if (externalID != null) {
			// Set before the refresh because CallbackWrapper kind 1 reads profileId to fetch
			// users/ID once the token is ready.
			profileId = externalID;
			refreshAuthToken(externalID, false, new CallbackWrapper(callback, 1));
		} else if (callback != null) {
			callback.onResult(null, ConfigUtils.makeError("Profile Error", "Missing user identifier."));
		}
	}

	public void uploadProfile(ConfigDictionary userInfo, boolean update) {
		// Get the hide name flag from persistent storage.
		ConfigDictionary hideNameDict = (ConfigDictionary) AppPreferences
				.getStoredXml("leaderboardHideName");
		// Create leader user dictionary.
		ConfigDictionary body = new ConfigDictionary();
		// Any state above 0 is sent as is_private true.
		int hideFlag = hideNameDict.getInt("state");
		if (userInfo != null) {
			String image = "";
			DataValue imageValue = (DataValue) userInfo.get("profile_image");
			if (imageValue != null) {
				byte[] rawData = imageValue.bytes;
				Bitmap bitmap;
				if (rawData != null) {
					bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
				} else {
					bitmap = null;
				}
				if (bitmap != null) {
					// The image is scaled to 32×32 and sent as PNG. Flag 2 is Base64.NO_WRAP, so
					// the result is one line. Undecodable data is sent as the encoding of zero
					// bytes.
					bitmap = Bitmap.createScaledBitmap(bitmap, 32, 32, true);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					byte[] imageBytes = out.toByteArray();
					image = Base64.encodeToString(imageBytes, 2);
				} else {
					image = Base64.encodeToString(new byte[0], 2);
				}
			}
			// Delete the profile image file, if it exists.
			if (userExternalId != null) {
				// The cached image for the current user is removed so that a new image is loaded
				// instead of the stale one.
				File oldImage = new File(leaderImagesDir, userExternalId);
				//noinspection ResultOfMethodCallIgnored
				oldImage.delete();
			}
			// Set field values on user dictionary.
			body.putValue(image, "profile_image");
			body.putValue(userInfo.getString("email_address"), "email_address");
			body.putValue(userInfo.getString("display_name"), "display_name");
		}
		// With a null userInfo, only these flags and the push ID are sent. That case works only
		// for an update, since the create path reads userInfo.
		body.put("is_private", new NumberValue(hideFlag > 0));
		body.put("hide_public_email_address", new NumberValue(false));
		String pushID = AppPreferences.getString("pushDeviceID");
		body.putValue(pushID, "pushwoosh_user_id");
		// Create the parent object, add it to the root object, and queue.
		ConfigDictionary wrapper = new ConfigDictionary();
		wrapper.put("user", body);
		if (update) {
			String endPoint = "users/" + userExternalId;
			// The path starts with users and uses PATCH, so sendRequest adds a validation key
			// built from userExternalId.
			sendRequest(wrapper, endPoint, "PATCH");
		} else {
			// Creation posts to exactly "users", where sendRequest builds the validation key from
			// this external_id. The key must therefore be set before the request is sent.
			body.putValue(userInfo.getString("profile_id"), "external_id");
			body.putValue(ResortApp.resortApi.getResortId(), "resort_identifier");
			sendRequest(wrapper, "users", "POST");
		}
	}

	public void updateProfile(ConfigDictionary userInfo, ActionCallback callback) {
		// The callback gets the PATCH result through pendingCallback.
		pendingCallback = callback;
		uploadProfile(userInfo, true);
	}

	public boolean isSignedIn() {
		// Signed in needs both a known user ID and a stored user token. clearSession removes both.
		return userExternalId != null && AppPreferences.getString("userToken") != null;
	}

	/** The point DispatchTask2 reuses while it places each shared location on the map. */
	public final geo.LatLng locationPoint = new geo.LatLng();

	/**
	 * ReceiverCallback kind 7: the app came to the foreground, the network came back or tracking was
	 * switched. A day waiting to be posted goes out, and in the foreground the groups are refreshed.
	 */
	public void onAppEvent(String action) {
		// Safe to call on every event, since it returns at once when offline, signed out, already
		// posting, or when no day is stored.
		flushPendingLog();
		// Groups refresh only for the foreground action, and only when signed in.
		if (".appToForeground".equals(action) && isSignedIn()) {
			fetchGroupMemberships(null);
		}
	}
}
