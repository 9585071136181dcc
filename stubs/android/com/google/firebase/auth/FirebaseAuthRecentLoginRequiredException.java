/* Stand-in for Firebase Authentication's failure when a change needs a fresh sign-in (see FirebaseUser). */
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
	public FirebaseAuthRecentLoginRequiredException() {
		super("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
	}
}
