/* Stand-in for Firebase Authentication's credential (see FirebaseAuth): an e-mail and password. */
package com.google.firebase.auth;

public final class AuthCredential {
	final String email;
	final String password;

	AuthCredential(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public String getProvider() {
		return EmailAuthProvider.PROVIDER_ID;
	}
}
