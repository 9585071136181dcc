/*
 * Runs one of two deferred jobs picked by kind: case 0 applies a server response for a request
 * path to a CloudApi's caches and UI, and case 1 gathers cached track logs whose file date falls
 * in a range. In case 0 the path's prefix and then a substring pick one branch; each branch stores
 * data in CloudApi fields, stamps a fetch time, may show an alert on the host activity, and
 * reports through the callback or an app-wide broadcast. Case 1 appends matching logs to the
 * manager's dayLogs under TrackLogManager.LOCK and posts refresh and load tasks to a Handler. run
 * casts all four fields to types fixed by kind, so callers must pass objects that match it.
 */
package app.core;

import android.os.Handler;

import app.dispatch.BaseMainActivity;
import app.dispatch.MultiActionClickListener;
import app.dispatch.PromptDialogListener;

import com.welriria.SNOWKING.R;

import dialog.AlertBuilder;
import dialog.AlertParams;

import geo.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import model.ConfigDictionary;
import model.StringValue;
import model.JsonArray;

import model.DialogHolder;

import net.RequestContext;

import ee.ActionCallback;
import ui.MapController;

import util.StringUtils;

/**
 * Runs one of several deferred tasks; {@code kind} selects which one and how the
 * four stored objects are interpreted.
 */
public final class DispatchTask2 implements Runnable {

    /**
     * Case 0: the RequestContext whose api field is cast to CloudApi. Case 1: the TrackLogManager
     * whose logCache and dayLogs are read and filled.
     */
    public final Object first;

    /**
     * Case 0: the request path, matched by prefix and substring to pick a branch. Case 1: a
     * DialogHolder whose first field holds the inclusive start Date of the range.
     */
    public final Object second;

    /**
     * Case 0: the parsed response dictionary the branches read from. Case 1: a DialogHolder whose
     * second field holds the inclusive end Date of the range.
     */
    public final Object third;

    /**
     * Case 0: an ActionCallback that may be null; several branches broadcast instead when it is
     * null, and others then drop the result. Case 1: the Handler that receives the posted tasks.
     */
    public final Object fourth;

    /**
     * Values 0 and 1 select a case. Any other value does nothing.
     */
    public final int kind;

    /**
     * Stores the arguments as given and checks nothing, so a mismatch between kind and the objects
     * passed only shows up as a ClassCastException once run executes.
     */
    public DispatchTask2(Object first, Object second, Object third, Object fourth, int kind){
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                RequestContext request = (RequestContext) this.first;
                String path = (String) this.second;
                ConfigDictionary response = (ConfigDictionary) this.third;
                ActionCallback callback = (ActionCallback) this.fourth;
                // request.owner must be a CloudApi, or this cast throws before any path is
                // examined.
                CloudApi manager = (CloudApi) request.api;
                // The three prefixes are tested in order and only one branch runs; a path that
                // starts with none of them leaves every cache unchanged and calls no callback.
                if (path.startsWith("leaderboard")) {
                    // The whole response dictionary is kept as fallbackInfo, not one entry of it.
                    manager.fallbackInfo = response;
                    manager.lastLeaderboardFetch = new Date();
                    ResortApp.broadcastAction(CloudApi.ACTION_LEADER_SUMMARY);
                } else if (path.startsWith("users")) {
                    // Substring tests run in this order, so a path that contains both "summary"
                    // and "user_group_memberships" takes the summary branch.
                    if (path.contains("summary")) {
                        ConfigDictionary summary = (ConfigDictionary) response.get("user_summary");
                        // With no callback the summary is dropped; this branch never broadcasts.
                        if (callback != null) {
                            callback.onResult(summary, null);
                        }
                    } else if (path.contains("user_group_memberships")) {
                        // The membership list replaces groupCache in place before either pass
                        // below reads groupCache.items.
                        manager.groupCache = (JsonArray) response.get("user_group_memberships");
                        manager.lastSummaryFetch = new Date();
                        ArrayList memberships = manager.groupCache.items;
                        int membershipCount = memberships.size();
                        int index = 0;
                        // First pass: requests details for each membership, and starts location
                        // sharing by group_id only when the membership says it is sharing and the
                        // app is in the foreground.
                        while (index < membershipCount) {
                            ConfigDictionary membership = (ConfigDictionary) memberships.get(index);
                            index += 1;
                            manager.fetchGroupDetails(membership, null);
                            if (membership.getBoolean("is_sharing_location") && ResortApp.inForeground) {
                                LocationTracker.getInstance().startSharing(membership.getInt("group_id"));
                            }
                        }
                        ArrayList pendingMemberships = manager.groupCache.items;
                        int pendingCount = pendingMemberships.size();
                        int pendingIndex = 0;
                        // Second pass: one invitation alert for each membership the user does not
                        // own whose status is PENDING_USER_ACCEPTANCE; each alert is shown under
                        // the same "JoinGroupAlert" tag.
                        while (pendingIndex < pendingCount) {
                            ConfigDictionary membership = (ConfigDictionary) pendingMemberships.get(pendingIndex);
                            pendingIndex += 1;
                            if (!membership.getBoolean("is_owner")
                                    && membership.getString("status").equals("PENDING_USER_ACCEPTANCE")) {
                                BaseMainActivity activity = ResortApp.hostActivity;
                                // With no host activity the invitation is skipped for this
                                // response and nothing retries it here.
                                if (activity != null) {
                                    AlertBuilder builder = new AlertBuilder(activity, R.style.DialogTheme);
                                    builder.params.iconId = R.drawable.ic_dialog_alert;
                                    AlertBuilder titledBuilder = builder.setTitle("Leaderboard Invitation");
                                    String message = StringUtils.concat(
                                            "You have an invitation to join the private leaderboard group \u201c",
                                            membership.getString("group_name"), "\u201d");
                                    AlertParams params = titledBuilder.params;
                                    params.message = message;
                                    // This overwrites the icon set at 108, so the alert shows the
                                    // launcher icon.
                                    params.iconId = R.mipmap.ic_launcher;
                                    // Join and Decline get listeners built from the same manager
                                    // and membership, told apart only by the trailing int.
                                    titledBuilder.setPositiveButton("Join", new InvitationClickListener(manager, membership, 1));
                                    titledBuilder.setNegativeButton("Decline", new InvitationClickListener(manager, membership, 0));
                                    PromptDialogListener notNowListener = new PromptDialogListener(13);
                                    AlertParams neutralParams = titledBuilder.params;
                                    neutralParams.neutralButtonText = "Not Now";
                                    neutralParams.neutralButtonListener = notNowListener;
                                    ResortApp.hostActivity.showAlertDialog(builder.create(), "JoinGroupAlert",
                                            false, false);
                                }
                            }
                        }
                        // Exactly one of the two happens: the callback gets the refreshed
                        // groupCache, or the groups-updated broadcast goes out.
                        if (callback != null) {
                            callback.onResult(manager.groupCache, null);
                        } else {
                            ResortApp.broadcastAction(CloudApi.ACTION_LEADER_GROUPS_UPDATED);
                        }
                    } else if (path.contains("check_display_name")) {
                        // The callback receives a boxed Boolean, not the response dictionary.
                        boolean exists = response.getBoolean("display_name_exists");
                        if (callback != null) {
                            callback.onResult(exists, null);
                        }
                    } else if (path.contains("check_email_address")) {
                        if (callback != null) {
                            callback.onResult(response, null);
                        }
                    } else if (path.contains("check_user_attributes")) {
                        if (callback != null) {
                            callback.onResult(response, null);
                        }
                    } else if (callback != null) {
                        callback.onResult(response.get("user"), null);
                    }
                } else if (path.startsWith("resorts")) {
                    if (path.contains("locations")) {
                        JsonArray locations = (JsonArray) response.get("user_group_memberships");
                        ArrayList locationItems = locations.items;
                        ConfigDictionary selected;
                        // The invite prompt is considered only when exactly one location came back
                        // and its id equals the selected group's id.
                        if (locationItems.size() == 1 && (selected = manager.selectedGroup) != null
                                && selected.getString("id").equals(locations.getDictionary(0).getString("id"))) {
                            // It also needs a host activity to show the alert on and useCloud to
                            // be false.
                            if (ResortApp.hostActivity != null && !ResortApp.useCloud) {
                                ConfigDictionary sharing = manager.sharingMembership;
                                ConfigDictionary current = manager.selectedGroup;
                                // False when exactly one of sharingMembership and selectedGroup is
                                // null, true when both are null, otherwise true only when their
                                // group_id strings are equal; for example group_id "7" on both
                                // gives true.
                                if (sharing == null && current != null || sharing != null && current == null ? false
                                        : sharing == null && current == null ? true
                                        : sharing.getString("group_id").equals(current.getString("group_id"))) {
                                    // sharingMembership is cleared before the invite list is
                                    // built, so it is null whether or not the alert is shown.
                                    manager.sharingMembership = null;
                                    ConfigDictionary group = manager.selectedGroup;
                                    JsonArray groupMembers = (JsonArray) group.get("leadGroupMembers");
                                    // The member count is passed only as the size to start with;
                                    // the list holds just the ids added below.
                                    JsonArray inviteIds = new JsonArray(groupMembers.items.size());
                                    ArrayList memberItems = groupMembers.items;
                                    int memberCount = memberItems.size();
                                    int memberIndex = 0;
                                    while (memberIndex < memberCount) {
                                        ConfigDictionary member = (ConfigDictionary) memberItems.get(memberIndex);
                                        memberIndex += 1;
                                        StringValue pushUserId = (StringValue) member.get("pushwoosh_user_id");
                                        // A member is skipped when it has no push user id or when
                                        // its id equals the group's id.
                                        if (pushUserId != null && !group.getString("id").equals(member.getString("id"))) {
                                            inviteIds.add(pushUserId);
                                        }
                                    }
                                    // The alert appears only when at least one id was collected,
                                    // so a group whose members are all skipped shows nothing.
                                    if (inviteIds.items.size() > 0) {
                                        AlertBuilder builder = new AlertBuilder(ResortApp.hostActivity, R.style.DialogTheme);
                                        builder.params.iconId = R.drawable.ic_dialog_alert;
                                        AlertBuilder titledBuilder = builder.setTitle("Invite Members to Share");
                                        String message = StringUtils.concat(
                                                "You are the first member of group \u201c",
                                                manager.selectedGroup.getString("group_name"), "\u201d to join " +
                                                        "this sharing session. Invite other members to share?");
                                        AlertParams params = titledBuilder.params;
                                        params.message = message;
                                        params.iconId = R.mipmap.ic_launcher;
                                        titledBuilder.setPositiveButton("Invite",
                                                new MultiActionClickListener(manager, inviteIds, 1));
                                        titledBuilder.setNegativeButton("Don't Invite", new PromptDialogListener(12));
                                        ResortApp.hostActivity.showAlertDialog(builder.create(), "ShareGroupAlert",
                                                false, false);
                                    }
                                }
                            }
                        } else if (locationItems.size() > 0) {
                            manager.sharingMembership = null;
                        }
                        MapController mapController = manager.mapController;
                        // With no map controller, the location entries are not decorated,
                        // pendingList keeps its value and no delayed post is made.
                        if (mapController != null) {
                            // manager.locationPoint is one LatLng reused for every location, so each pass
                            // overwrites the coordinates of the previous one. This relies on
                            // boundsFor not keeping a reference to the object it is given.
                            LatLng point = manager.locationPoint;
                            int locationCount = locationItems.size();
                            int locationIndex = 0;
                            while (locationIndex < locationCount) {
                                ConfigDictionary location = (ConfigDictionary) locationItems.get(locationIndex);
                                locationIndex += 1;
                                point.latitude = location.getFloat("latitude");
                                point.longitude = location.getFloat("longitude");
                                // Each location gets a "rect" from the resort API's bounds for its
                                // point and a "name" copied from "display_name", so the map sees
                                // both keys.
                                location.put("rect", ResortApp.resortApi.boundsFor(point));
                                location.put("name", location.get("display_name"));
                            }

                            // pendingList is the same JsonArray object that was read from the
                            // response, so the entries decorated above are shared with it.
                            manager.pendingList = locations;
                            mapController.updateFollowedUsers(locations);
                            // Each locations response schedules eventReceiver 5000 ms later on
                            // mainHandler; this code cancels no earlier post, so several can be
                            // queued.
                            manager.mainHandler.postDelayed(manager.eventReceiver, 5000L);
                        }
                    } else if (path.contains("user_groups")) {
                        ConfigDictionary userGroup = (ConfigDictionary) response.get("user_group");
                        // If the group is not already cached, the response is ignored: its members
                        // are not stored, the callback is not called and nothing is broadcast.
                        ConfigDictionary knownGroup = manager.findGroupById(userGroup.getInt("id"));
                        if (knownGroup != null) {
                            JsonArray groupMembers = userGroup.getArray("user_group_memberships");
                            // The member list is sorted by display_name before it is stored under
                            // "leadGroupMembers" and before the callback or broadcast sees it.
                            groupMembers.sortBy(true, "display_name");
                            knownGroup.put("leadGroupMembers", groupMembers);
                            if (callback != null) {
                                callback.onResult(groupMembers, null);
                            } else {
                                ResortApp.broadcastAction(CloudApi.ACTION_LEADER_GROUP_MEMBERS_UPDATED);
                            }
                        }
                    } else if (path.contains("leaderboard_campaigns")) {
                        // A trailing slash marks a single-campaign path such as
                        // ".../leaderboard_campaigns/12"; without it, as in
                        // ".../leaderboard_campaigns", the whole list is rebuilt.
                        if (path.contains("leaderboard_campaigns/")) {
                            ConfigDictionary campaign = (ConfigDictionary) response.get("leaderboard_campaign");
                            ArrayList cachedCampaigns = manager.milestoneCache.items;
                            int cachedCount = cachedCampaigns.size();
                            int cachedIndex = 0;
                            while (cachedIndex < cachedCount) {
                                ConfigDictionary cached = (ConfigDictionary) cachedCampaigns.get(cachedIndex);
                                cachedIndex += 1;
                                // Only the first cached campaign with a matching id gets the new
                                // "leaderboard"; with no match nothing is broadcast.
                                if (campaign.getInt("id") == cached.getInt("id")) {
                                    cached.put("leaderboard", campaign.get("leaderboard"));
                                    ResortApp.broadcastAction(CloudApi.ACTION_LEADER_CAMPAIGN_UPDATED);
                                    break;
                                }
                            }
                        } else {
                            JsonArray campaigns = (JsonArray) response.get("leaderboard_campaigns");
                            DateFormat format = CloudApi.dayMonthFormat;
                            JsonArray ordered = new JsonArray(campaigns.items.size());
                            ArrayList campaignItems = campaigns.items;
                            if (campaignItems.size() > 0) {
                                // Sorting by end_date first fixes the order of the rows and
                                // decides where each section header lands.
                                campaigns.sortBy(false, "end_date");
                                JsonArray upcoming = new JsonArray(10);
                                int upcomingCount = 0;
                                int activeCount = 0;
                                int completedCount = 0;
                                // Each campaign's state is computed from a fresh now, so campaigns
                                // in one response may be compared against slightly different
                                // times.
                                for (int index = 0; index < campaignItems.size(); index++) {
                                    ConfigDictionary campaign = (ConfigDictionary) campaigns.get(index);
                                    String startText = campaign.getString("start_date");
                                    HashMap values = campaign.map;
                                    Date startDate = DateParser.parse(startText);
                                    Date endDate = DateParser.parse(campaign.getString("end_date"));
                                    Date now = new Date();
                                    // -1 ended, 0 running, 1 not started yet
                                    int state;
                                    // Bounds are inclusive: when now equals the end instant it is
                                    // not after it, so the campaign counts as running.
                                    if (now.after(endDate)) {
                                        state = -1;
                                    } else if (!now.before(startDate) && !now.after(endDate)) {
                                        state = 0;
                                    } else if (now.before(startDate)) {
                                        state = 1;
                                    } else {
                                        state = 2;
                                    }
                                    // Running campaigns and ended campaigns that have a
                                    // user_ranking go into ordered; campaigns not yet started go
                                    // into upcoming; ended campaigns without a ranking are
                                    // dropped.
                                    if (state != 0 && (state != -1 || !values.containsKey("user_ranking"))) {
                                        if (state == 1) {
                                            campaign.putValue(format.format(startDate) + " to " + format.format(endDate),
                                                    "displayDate");
                                            campaign.putValue(state, "subtype");
                                            // The "Coming Soon" header is added once, before the
                                            // first upcoming campaign.
                                            if (upcomingCount == 0) {
                                                ConfigDictionary header = new ConfigDictionary();
                                                header.putValue("Coming Soon", "subgroup");
                                                upcoming.add(header);
                                            }
                                            upcoming.add(campaign);
                                            upcomingCount += 1;
                                        }
                                    } else {
                                        // displayDate reads "Ends <end>" for a running campaign
                                        // and "Ended <end>" for a finished one, using
                                        // dayMonthFormat.
                                        campaign.putValue(String.format(state == 0 ? "Ends %s" : "Ended %s",
                                                format.format(endDate)), "displayDate");
                                        String column = campaign.getString("order_by_column");
                                        // displayValue is formatted by order_by_column; surface
                                        // distance is divided by 1000 before formatDistance, and
                                        // an unknown column leaves it null.
                                        campaign.putValue("total_distance_vertical".equals(column)
                                                ? ConfigUtils.formatVertical(campaign.getFloat("user_metric_count"), true)
                                                : "total_distance_surface".equals(column)
                                                ? ConfigUtils.formatDistance(campaign.getFloat("user_metric_count") / 1000.0F, true)
                                                : "total_days_skied".equals(column)
                                                ? String.format("%d days",
                                                Integer.valueOf(campaign.getInt("user_metric_count")))
                                                : "total_tracks".equals(column)
                                                ? String.format("%d runs",
                                                Integer.valueOf(campaign.getInt("user_metric_count"))) : null,
                                                "displayValue");
                                        // With user_ranking 3 and total_user_count 120 the auxInfo
                                        // is "Rank\n3/120"; a running campaign with no ranking
                                        // gets an empty string.
                                        if (values.containsKey("user_ranking")) {
                                            campaign.putValue(String.format("Rank\n%d/%d",
                                                    Integer.valueOf(campaign.getInt("user_ranking")),
                                                    Integer.valueOf(campaign.getInt("total_user_count"))), "auxInfo");
                                        } else {
                                            campaign.putValue("", "auxInfo");
                                        }
                                        campaign.putValue(state, "subtype");
                                        if (state == 0) {
                                            // Each header is added only at the first campaign of
                                            // its state, so the sort order alone decides whether
                                            // the rows of one state end up together.
                                            if (activeCount == 0) {
                                                ConfigDictionary header = new ConfigDictionary();
                                                header.putValue("In Progress", "subgroup");
                                                ordered.add(header);
                                            }
                                            activeCount += 1;
                                        }
                                        if (state == -1) {
                                            if (completedCount == 0) {
                                                ConfigDictionary header = new ConfigDictionary();
                                                header.putValue("Completed", "subgroup");
                                                ordered.add(header);
                                            }
                                            completedCount += 1;
                                        }
                                        ordered.add(campaign);
                                    }
                                }
                                // Upcoming campaigns, with their header, always follow the running
                                // and ended ones.
                                ordered.items.addAll(upcoming.items);
                            }
                            // The cache is replaced even when the response list is empty, which
                            // leaves an empty milestoneCache.
                            manager.milestoneCache = ordered;
                            manager.touchBadgeFiles(ordered);
                            // Extra value 0 goes with campaign-list updates; the milestones branch
                            // sends 3 on the same action.
                            ResortApp.broadcastWithExtras(CloudApi.ACTION_LEADER_CAMPAIGNS_UPDATED, 0, null);
                            manager.lastMilestoneFetch = new Date();
                        }
                    } else if (path.contains("leaderboard_milestones")) {
                        JsonArray milestones = (JsonArray) response.get("leaderboard_milestones");
                        // Milestones are formatted only when campaignCache is already non-null;
                        // otherwise the raw list is stored and broadcast unchanged.
                        if (manager.campaignCache != null) {
                            ArrayList milestoneItems = milestones.items;
                            int milestoneCount = milestoneItems.size();
                            int milestoneIndex = 0;
                            while (milestoneIndex < milestoneCount) {
                                ConfigDictionary milestone = (ConfigDictionary) milestoneItems.get(milestoneIndex);
                                milestoneIndex += 1;
                                float target = milestone.getFloat("value");
                                float achieved = milestone.getFloat("user_results");
                                // For example, target 10 days and achieved 7 give remaining 3 and
                                // the text "You have 3 days still to go to reach the 10 days
                                // milestone!".
                                float remaining = target - achieved;
                                String column = milestone.getString("order_by_column");
                                String template;
                                String achievedText;
                                String targetText;
                                String remainingText;
                                if ("total_distance_vertical".equals(column)) {
                                    targetText = ConfigUtils.formatVertical(target, true);
                                    achievedText = ConfigUtils.formatVertical(achieved, true);
                                    remainingText = ConfigUtils.formatVertical(remaining, true);
                                    template = "You have %s still to go to reach the %s vertical milestone!";
                                } else if ("total_distance_surface".equals(column)) {
                                    targetText = ConfigUtils.formatDistance(target / 1000.0F, true);
                                    achievedText = ConfigUtils.formatDistance(achieved / 1000.0F, true);
                                    remainingText = ConfigUtils.formatDistance(remaining / 1000.0F, true);
                                    template = "You have %s still to go to reach the %s surface distance milestone!";
                                } else if ("total_days_skied".equals(column)) {
                                    // The singular is used only at exactly 1.0, and the cast
                                    // truncates, so 2.7 shows as "2 days".
                                    targetText = String.format(target != 1.0F ? "%d days" : "%d day",
                                            Integer.valueOf((int) target));
                                    achievedText = String.format(achieved != 1.0F ? "%d days" : "%d day",
                                            Integer.valueOf((int) achieved));
                                    remainingText = String.format(remaining != 1.0F ? "%d days" : "%d day",
                                            Integer.valueOf((int) remaining));
                                    template = "You have %s still to go to reach the %s milestone!";
                                } else if (!"total_tracks".equals(column)) {
                                    template = null;
                                    achievedText = null;
                                    targetText = null;
                                    remainingText = null;
                                } else {
                                    targetText = String.format("%d runs", Integer.valueOf((int) target));
                                    achievedText = String.format("%d runs", Integer.valueOf((int) achieved));
                                    remainingText = String.format("%d runs", Integer.valueOf((int) remaining));
                                    template = "You have %s still to go to reach the %s milestone!";
                                }
                                // At zero or below the milestone counts as reached: an existing
                                // non-empty description is kept, auxInfo becomes the completion
                                // date and displayValue shows the achieved amount.
                                if (remaining <= 0.0F) {
                                    String description = milestone.getString("description");
                                    if (description == null || description.length() == 0) {
                                        milestone.putValue("Congratulations on reaching " + targetText + "!",
                                                "description");
                                    }
                                    milestone.putValue(Boolean.TRUE, "milestoneReached");
                                    milestone.putValue(CloudApi.dayMonthFormat.format(
                                            DateParser.parse(milestone.getString("date_completed"))), "auxInfo");
                                    milestone.putValue(achievedText, "displayValue");
                                } else {
                                    // Not yet reached: the description says what remains, auxInfo
                                    // shows the achieved amount followed by "completed", and
                                    // displayValue shows the target.
                                    milestone.putValue(String.format(template, remainingText, targetText), "description");
                                    milestone.putValue(achievedText + "\ncompleted", "auxInfo");
                                    milestone.putValue(targetText, "displayValue");
                                }
                                // Subtype 3 keeps milestone rows apart from the campaign subtypes
                                // -1, 0 and 1.
                                milestone.putValue(3, "subtype");
                            }

                            manager.touchBadgeFiles(milestones);
                            // Sorting comes after touchBadgeFiles, so the badge step sees the
                            // response order, not the sorted one.
                            milestones.sortBy(false, "order_by_column", "value");
                        }
                        manager.campaignCache = milestones;
                        ResortApp.broadcastWithExtras(CloudApi.ACTION_LEADER_CAMPAIGNS_UPDATED, 3, null);
                        // The milestones branch sets lastMilestoneFetch, the same field the
                        // campaign-list branch sets.
                        manager.lastMilestoneFetch = new Date();
                    }
                }
                break;
            }
            case 1: {
                TrackLogManager manager = (TrackLogManager) this.first;
                DialogHolder rangeStart = (DialogHolder) this.second;
                DialogHolder rangeEnd = (DialogHolder) this.third;
                Handler handler = (Handler) this.fourth;
                ArrayList logFiles = TrackLogManager.trackLogFiles;
                int fileCount = logFiles.size();
                int fileIndex = 0;
                while (fileIndex < fileCount) {
                    String fileName = (String) logFiles.get(fileIndex);
                    fileIndex += 1;
                    Date fileDate = TrackLogManager.parseFileDate(fileName);
                    // A file is taken when its parsed date is neither before the start nor after
                    // the end, so both ends of the range count.
                    if (!((Date) rangeStart.first).after(fileDate) && !((Date) rangeEnd.second).before(fileDate)) {
                        int refresh;
                        // The lock covers only the cache lookup and the append; the handler post
                        // below happens after it is released.
                        synchronized (TrackLogManager.LOCK) {
                            ConfigDictionary log = (ConfigDictionary) manager.logCache.get(fileName);
                            if (log != null) {
                                JsonArray dayLogs = manager.dayLogs;
                                if (dayLogs != null) {
                                    dayLogs.add(log);
                                    // A refresh is posted each time dayLogs reaches an even size,
                                    // such as 2 or 4, so the UI updates after every second log
                                    // appended.
                                    refresh = (manager.dayLogs.items.size() % 2 == 0) ? 1 : 0;
                                } else {
                                    refresh = 0;
                                }
                            } else {
                                refresh = 0;
                            }
                        }
                        if (refresh != 0) {
                            handler.post(new RefreshTask(0));
                        }
                    }
                }
                // DataLoadTask is posted once after the loop even when no file matched; posted to
                // the same handler, it runs after any RefreshTask posted above.
                handler.post(new DataLoadTask(manager, 1));
                break;
            }
        }
    }
}
