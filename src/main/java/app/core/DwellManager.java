package app.core;

import model.ConfigDictionary;
import model.JsonArray;

/**
 * Lift rides that LocationTracker detects while tracking in cloud mode: each ride is a dictionary
 * {lift_id, dwellEnter, confidence, time_of_exit}, kept in the order they end.
 */
public final class DwellManager {

    public static final DwellManager INSTANCE = new DwellManager();

    public final JsonArray rides = new JsonArray();

    public void onDwell(ConfigDictionary ride) {
        rides.add(ride);
    }

    /** The last answer about the rides, kept to be applied again once a pending step succeeds. */
    public ConfigDictionary lastResponse;

    /** Records the rides of an answer ({"rides": [...]}) and keeps it as the last one. */
    public void processResponse(ConfigDictionary response) {
        lastResponse = response;
        JsonArray list = response.getArray("rides");
        if (list != null) {
            for (Object ride : list.items) {
                onDwell((ConfigDictionary) ride);
            }
        }
    }
}
