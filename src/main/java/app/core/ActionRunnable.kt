/*
 * Applies the outcome of a finished API request to locally cached user and group state. For kind
 * 0, run unpacks the request holder, HTTP method, response body and optional callback from the
 * untyped constructor slots, then branches on the request path. Paths starting with "users"
 * update, reload or clear the current user. Paths starting with "resorts" patch, refetch or drop
 * entries in the API object's group cache. Changes are announced through ResortApp broadcasts, and
 * once the branches finish the callback is invoked and the API's pendingCommand is reset.
 */
package app.core

import android.util.Log
import java.util.regex.Matcher
import model.ConfigDictionary
import model.JsonArray
import ee.ActionCallback

/**
 * kind 0 applies the result of an API request to cached state. Any other kind does nothing.
 */
class ActionRunnable(
    val first: Any?,
    val urlString: String?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // The constructor slots are only cast here, so a caller that passes the wrong
                // types gets a ClassCastException when the runnable executes, not when it is
                // built.
                val apiRequest = first as SendCallback
                val method = second as String?
                val jsonObject = third as ConfigDictionary?
                val apiCallback = fourth as ActionCallback?

                val cloudApi = apiRequest.api

                val path = urlString

                // urlString must be non-null, because the !! throws otherwise; prefixes are
                // matched without a leading slash.
                if (path!!.startsWith("users")) {
                    // resort_days is tested before the method, so any request to such a path
                    // clears the pending lead log whatever its method.
                    if (path.contains("resort_days")) {
                        AppPreferences.remove("leadPendingLog")
                        ResortApp.broadcastAction(CloudApi.ACTION_LEAD_LOG_POSTED)
                    } else if (!path.contains("urr_locations")) {
                        if ("DELETE" == method) {
                            cloudApi.clearUser()
                            AppPreferences.remove("leaderConsentOK")
                        } else if ("PATCH" == method) { // lead user is updated
                            cloudApi.setCurrentUser(jsonObject!!.get("user") as ConfigDictionary?)
                            ResortApp.broadcastAction(CloudApi.ACTION_LEAD_USER_UPDATED)
                        } else {
                            // Any method other than DELETE or PATCH reloads the profile by the
                            // external_id in the response's user dictionary, so the response body
                            // must be non-null here.
                            cloudApi.loadProfile(
                                jsonObject!!.getDictionary("user").getString("external_id"),
                                null
                            )
                        }
                    }
                } else if (path.startsWith("resorts")) {
                    val groupId: String
                    // The first match of ConfigUtils.DIGIT_PATTERN anywhere in the path becomes
                    // the group id, or the empty string when nothing matches.
                    val matcher: Matcher = ConfigUtils.DIGIT_PATTERN.matcher(path)
                    groupId = if (matcher.find(0)) {
                        matcher.group()
                    } else {
                        ""
                    }
                    val group: ConfigDictionary? = when {
                        !groupId.isEmpty() -> {
                            // toInt throws NumberFormatException if the matched text is not a
                            // plain integer or does not fit in an Int.
                            cloudApi.findGroupById(groupId.toInt())
                        }

                        else -> {
                            null
                        }
                    }

                    // group is null either because the path held no id or because the id is not in
                    // the cache. With an id, all memberships are refetched. Without one, the
                    // membership in the response body is added to the cache and then fetched in
                    // detail.
                    if (group == null) {
                        if (!groupId.isEmpty()) {
                            cloudApi.fetchGroupMemberships(
                                null
                            )
                        } else {
                            val userGroup = jsonObject!!.getDictionary("user_group")
                            val memberData: ConfigDictionary? = userGroup
                                .get("user_group_membership") as ConfigDictionary?
                            cloudApi.groupCache.add(memberData)
                            cloudApi.fetchGroupDetails(
                                memberData,
                                null
                            )
                        }
                    } else if (path.contains("user_group_memberships")) {
                        // method must be non-null on this path.
                        if (method!! == "PATCH") {
                            val urgMemberData: ConfigDictionary = jsonObject!!
                                .get("user_group_membership") as ConfigDictionary
                            // put takes the value first and the key second.
                            group.put(
                                urgMemberData.getBoolean("status"),
                                "status"
                            )
                            group.put(
                                urgMemberData.getBoolean("is_sharing_location"),
                                "is_sharing_location"
                            )
                            // The flags are copied onto the group and onto the entry of
                            // leadGroupMembers whose id equals the group's id, and the loop stops
                            // at the first match.
                            if (group.map.containsKey("leadGroupMembers")) {
                                for (member in (group.getArray("leadGroupMembers")).items) {
                                    val groupMember: ConfigDictionary =
                                        member as ConfigDictionary
                                    if (groupMember.getString(
                                            "id"
                                        ) == group.getString("id")
                                    ) {
                                        groupMember.put(
                                            urgMemberData.getBoolean("status"),
                                            "status"
                                        )
                                        groupMember.put(
                                            urgMemberData.getBoolean("is_sharing_location"),
                                            "is_sharing_location"
                                        )
                                        break
                                    }
                                }
                            }
                            ResortApp.broadcastAction(CloudApi.ACTION_GROUP_MEMBER_STATUS_CHANGED)
                        } else if (method == "DELETE") { // something is deleted
                            // An owner's DELETE removes from leadGroupMembers the member whose id
                            // equals the deleted membership's id. For a non-owner, the whole group
                            // is dropped from the cache.
                            if (group.getBoolean("is_owner")) {
                                val urgMemberData: ConfigDictionary = jsonObject!!
                                    .get("user_group_membership") as ConfigDictionary
                                val userGroupMembershipId = urgMemberData.getString("id")
                                var urgMemberToRemove: ConfigDictionary? = null
                                for (member in (group.get("leadGroupMembers") as JsonArray).items) {
                                    val groupMember = member as ConfigDictionary
                                    if (groupMember.getString("id") == userGroupMembershipId) {
                                        urgMemberToRemove = groupMember
                                        break
                                    }
                                }
                                (group.get("leadGroupMembers") as JsonArray)
                                    .remove(urgMemberToRemove)
                                ResortApp.broadcastAction(CloudApi.ACTION_LEADER_GROUP_MEMBERS_UPDATED)
                            } else {
                                cloudApi.groupCache.remove(
                                    group
                                )
                                ResortApp.broadcastAction(CloudApi.ACTION_LEADER_GROUPS_UPDATED)
                            }
                        } else {
                            // Any other method refetches the group's details and, when new_invites
                            // has entries, warns about the first invited user only.
                            cloudApi.fetchGroupDetails(group, null)
                            val newInvites =
                                jsonObject!!.get("new_invites") as JsonArray?

                            if (newInvites != null && newInvites.items.size > 0) {
                                ResortApp.showWarning(
                                    "User Invited",
                                    String.format("New user %s has been invited to sign up.",
                                        newInvites.getString(
                                            0
                                        )
                                    )
                                )
                            }
                        }
                    } else {
                        // This is a resorts path with a cached group and no user_group_memberships
                        // segment, so only DELETE changes state.
                        if (method!! == "DELETE") {
                                cloudApi.groupCache.remove(
                                    group
                                )
                                ResortApp.broadcastAction(CloudApi.ACTION_LEADER_GROUPS_UPDATED)
                        } else {
                            Log.e("Leader", "unKnown action")
                        }
                    }
                }
                // This runs after every branch above, including the ignored urr_locations path,
                // and the callback receives nulls rather than the response.
                apiCallback?.onResult(null, null)
                cloudApi.pendingCommand = null
            }
        }
    }
}
