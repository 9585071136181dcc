package results;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

import app.core.CloudApi;

/**
 * Kind 6: the leaderboard display choice (leaderboardHideName) was made in the choice list of the
 * group settings; the signed-in user's cloud profile takes it (is_private), and the screen reloads
 * when the updated user comes back.
 */
public final class FragmentResultHandler implements FragmentResultListener {
	public final int kind;

	public FragmentResultHandler(int kind) {
		this.kind = kind;
	}

	@Override
	public void onFragmentResult(String requestKey, Bundle result) {
		CloudApi api = CloudApi.getInstance();
		if (api.isSignedIn()) {
			api.uploadProfile(null, true);
		}
	}
}
