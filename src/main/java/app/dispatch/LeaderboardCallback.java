package app.dispatch;

import app.core.CloudApi;
import ee.ActionCallback;

/**
 * The outcome of joining a leaderboard group from a link (kind 0: the app's own scheme, kind 1: a
 * web link). A refusal goes to BaseMainActivity.handleSignInResult, which offers sign-in when the
 * user is signed out; a join reloads the user's groups.
 */
public final class LeaderboardCallback implements ActionCallback {
    public final BaseMainActivity activity;
    public final int kind;

    public LeaderboardCallback(BaseMainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, Exception error) {
        if (error != null) {
            activity.handleSignInResult(result, error);
            return;
        }
        CloudApi.getInstance().fetchGroupMemberships(null);
    }
}
