package app.core;

/**
 * The cloud API (leaderboards, groups, profiles) under the name most screens use: the one instance
 * of {@link CloudApi} is a LeaderManager, so either name holds it.
 */
public final class LeaderManager extends CloudApi {

	public static LeaderManager getInstance() {
		if (instance == null) {
			instance = new LeaderManager();
		}
		return (LeaderManager) CloudApi.getInstance();
	}
}
