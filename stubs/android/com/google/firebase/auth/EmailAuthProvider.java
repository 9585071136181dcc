/* Stand-in for Firebase Authentication's e-mail provider (see FirebaseAuth). */
package com.google.firebase.auth;

public final class EmailAuthProvider {
	public static final String PROVIDER_ID = "password";

	private EmailAuthProvider() {
	}

	public static AuthCredential getCredential(String email, String password) {
		return new AuthCredential(email, password);
	}
}
