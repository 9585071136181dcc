package events;

import parcel.JsonArray;

/** A map that shows the positions the members of the selected group share. */
public interface LocationsListener {
	/** users: one dictionary a member, with its name, updated_at and "rect" on the map. */
	void updateFollowedUsers(JsonArray users);
}
