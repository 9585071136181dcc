package ui;

import model.JsonArray;

/**
 * The map page that shows the followed users (CloudApi.mapController): each user dictionary
 * has name, updated_at and rect (a geo.LocatableRect).
 */
public interface MapController {
	void updateFollowedUsers(JsonArray users);
}
