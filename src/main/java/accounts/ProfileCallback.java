package accounts;

import app.core.AccountManager;
import app.core.CloudApi;
import ee.ActionCallback;
import model.ConfigDictionary;

/**
 * Kind 1: the cloud profile of the signed-in Firebase user was asked for at start-up. A user the
 * cloud does not know yet gets a profile made from the account (uploadProfile creates it); a known
 * one gets the account's display name and e-mail where they differ.
 */
public final class ProfileCallback implements ActionCallback {
	public final CloudApi api;
	public final AccountManager account;
	public final int kind;

	public ProfileCallback(CloudApi api, AccountManager account, int kind) {
		this.api = api;
		this.account = account;
		this.kind = kind;
	}

	@Override
	public void onResult(Object result, Exception error) {
		ConfigDictionary profile = account.profile;
		if (error != null) {
			if (CloudApi.knownErrors.get(9).title.equals(error.getMessage()) && profile != null) {
				api.uploadProfile(profile, false);
			}
			return;
		}
		ConfigDictionary user = (ConfigDictionary) result;
		if (user == null || profile == null) {
			return;
		}
		ConfigDictionary changes = new ConfigDictionary();
		if (!user.optString("display_name").equals(profile.optString("display_name"))) {
			changes.putString(profile.optString("display_name"), "display_name");
		}
		if (!user.optString("email_address").equalsIgnoreCase(profile.optString("email_address"))) {
			changes.putString(profile.optString("email_address"), "email_address");
		}
		if (changes.map.size() > 0) {
			api.updateProfile(changes, null);
		}
	}
}
