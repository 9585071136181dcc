/*
 * Stand-in for the access token that Google sign-in hands to the Drive client (stubs/android):
 * the real token comes from Google Play services, which this machine does not have. While the
 * setting "stubs.server" points the app at the stand-in server, the Drive client takes its token
 * from here: the signed-in account's name, which the stand-in server keeps each account's files
 * under.
 */
package standin;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collection;

public final class DriveTokenStandIn extends GoogleAccountCredential {

	public DriveTokenStandIn(Context context, Collection<String> scopes) {
		super(context, "oauth2:" + String.join(" ", scopes));
	}

	@Override
	public String getToken() {
		return "account:" + getSelectedAccountName();
	}
}
